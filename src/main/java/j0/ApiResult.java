/*
 * Immutable answer to one verification: the session result, whether it is final, and the failure
 * reason indexes. The array is stored and returned as given, not copied.
 */
package j0;

import t0.SessionResult;

public class ApiResult {
    private final SessionResult result;
    private final boolean isFinal;
    private final int[] failureReasons;

    public ApiResult(SessionResult result, boolean isFinal, int[] failureReasons) {
        this.result = result;
        this.isFinal = isFinal;
        this.failureReasons = failureReasons;
    }

    public SessionResult getResult() {
        return result;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /**
     * Indexes into the failure reason texts.
     */
    public int[] getFailureReasons() {
        return failureReasons;
    }
}
