/*
 * Fills one CaptureResult in place; build returns that same instance every time, so a later
 * setException also changes results already built.
 */
package result;

import error.FaceCaptureException;

public class ResultBuilder {
    private final CaptureResult result = new CaptureResult();

    public ResultBuilder setException(FaceCaptureException exception) {
        result.exception = exception;
        return this;
    }

    public CaptureResult build() {
        return result;
    }
}
