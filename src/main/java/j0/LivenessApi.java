/*
 * Contract for the liveness service. startSession answers a listener set at creation, verify
 * answers the one given to setResultListener, and release stops further requests.
 */
package j0;

import android.content.Context;

import java.lang.ref.WeakReference;

import o0.LivenessMode;

import org.json.JSONObject;

/**
 * The liveness service. Answers reach the listeners on the main thread.
 */
public interface LivenessApi {
    void startSession(String token, LivenessMode mode, JSONObject deviceInfo, JSONObject appInfo);

    void verify(Context context, VerifyRequest request);

    void release();

    void setConnectionSettings(ConnectionSettings settings);

    void setResultListener(WeakReference<ResultListener> listener);
}
