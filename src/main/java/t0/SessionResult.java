/*
 * Session outcome extending CaptureResult with session id, token, liveness, error and images. The
 * fields are package-private, so only code in t0, such as SessionResultBuilder, can fill them.
 */
package t0;

import android.graphics.Bitmap;

import o0.LivenessStatus;
import p0.SessionError;
import result.CaptureResult;

public class SessionResult extends CaptureResult {
    String sessionId;
    String token;
    /**
     * UNKNOWN until a builder sets it.
     */
    LivenessStatus liveness = LivenessStatus.UNKNOWN;
    SessionError error;
    Bitmap[] images;

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public LivenessStatus getLiveness() {
        return liveness;
    }

    public SessionError getError() {
        return error;
    }

    /**
     * Returns the array itself, shared with the result, not a copy.
     */
    public Bitmap[] getImages() {
        return images;
    }
}
