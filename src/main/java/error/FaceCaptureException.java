/*
 * Checked exception carrying an ErrorCode; its message is the code's constant name, e.g.
 * CAMERA_NO_PERMISSION.
 */
package error;

import model.ErrorCode;

public class FaceCaptureException extends Exception {
    public final ErrorCode errorCode;

    public FaceCaptureException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }
}
