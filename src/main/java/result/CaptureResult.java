/*
 * Base result holding one optional exception, written only by subclasses or ResultBuilder.
 */
package result;

import error.FaceCaptureException;

public class CaptureResult {
    protected FaceCaptureException exception;

    public FaceCaptureException getException() {
        return exception;
    }
}
