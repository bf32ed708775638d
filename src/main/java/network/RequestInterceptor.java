/*
 * It runs after the method and Content-Type are set and before the body is written.
 */
package network;

import java.net.HttpURLConnection;

/**
 * Implemented by the host app: called with each request before it is sent.
 */
public interface RequestInterceptor {
    void intercept(HttpURLConnection connection);
}
