/*
 * The call comes from the request's worker thread, with -1 when no response arrived.
 */
package network;

/**
 * Implemented by the host app: told each request's URL and response code.
 */
public interface NetworkListener {
    void onResponse(String url, int responseCode);
}
