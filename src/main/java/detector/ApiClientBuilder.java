/*
 * Collects the service URL and an optional interceptor and listener, then passes itself to
 * LivenessApiClient, which reads these package-private fields; each setter returns the builder for
 * chaining.
 */
package detector;

import network.NetworkListener;
import network.RequestInterceptor;

public class ApiClientBuilder {
    final String url;
    RequestInterceptor interceptor;
    NetworkListener listener;

    public ApiClientBuilder(String url) {
        this.url = url;
    }

    public ApiClientBuilder setInterceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public ApiClientBuilder setListener(NetworkListener listener) {
        this.listener = listener;
        return this;
    }

    public LivenessApiClient build() {
        return new LivenessApiClient(this);
    }
}
