/*
 * Builds a LivenessApiClient for a base URL and sets its connection settings and FaceListener
 * before returning it, so no request can be made before both are in place.
 */
package j0;

import java.lang.ref.WeakReference;

import detector.ApiClientBuilder;
import detector.LivenessApiClient;

public final class LivenessApiFactory {
    private LivenessApiFactory() {
    }

    public static LivenessApi create(String url, ConnectionSettings settings, WeakReference<FaceListener> faceListener) {
        LivenessApiClient client = new ApiClientBuilder(url).build();
        client.setConnectionSettings(settings);
        client.setFaceListener(faceListener);
        return client;
    }
}
