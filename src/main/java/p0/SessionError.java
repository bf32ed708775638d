/*
 * Immutable wrapper for the AbortReason that ended or prevented a session.
 */
package p0;

import o0.AbortReason;

public class SessionError {
    private final AbortReason code;

    public SessionError(AbortReason code) {
        this.code = code;
    }

    public AbortReason getCode() {
        return code;
    }
}
