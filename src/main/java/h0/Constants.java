/*
 * Holds string resource ids for two capture hints, and the two positions within a failure reason
 * entry.
 */
package h0;

import com.ralnevio.facesdk.R;

public final class Constants {
    public static final int HINT_RESTART = R.string.hint_restart;
    public static final int HINT_SESSION_STARTED = R.string.hint_session_started;
    /**
     * Indexes into the failure reason texts.
     */
    public static final int FAILURE_REASON = 0;
    /**
     * The advice text sits right after the reason text.
     */
    public static final int FAILURE_ADVICE = 1;

    private Constants() {
    }
}
