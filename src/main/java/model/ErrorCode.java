/*
 * Codes carried by FaceCaptureException.
 */
package model;

public enum ErrorCode {
    CAMERA_NO_PERMISSION
}
