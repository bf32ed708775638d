/*
 * Fills one SessionResult in place and hands back that same instance from build. setError and
 * setData both write the error field, so whichever runs last wins.
 */
package t0;

import android.graphics.Bitmap;

import o0.LivenessStatus;
import p0.SessionError;

public class SessionResultBuilder {
    private final SessionResult result = new SessionResult();

    public SessionResultBuilder setError(SessionError error) {
        result.error = error;
        return this;
    }

    public SessionResultBuilder setLiveness(LivenessStatus liveness) {
        result.liveness = liveness;
        return this;
    }

    /**
     * Overwrites all four fields together, including an error set earlier through setError.
     */
    public SessionResultBuilder setData(String token, String sessionId, SessionError error, Bitmap[] images) {
        result.token = token;
        result.sessionId = sessionId;
        result.error = error;
        result.images = images;
        return this;
    }

    public SessionResult build() {
        return result;
    }
}
