/*
 * Upload choices; Settings defaults to ASYNCHRONOUS_UPLOAD.
 */
package o0;

public enum UploadMode {
    NOT_UPLOAD,
    SYNCHRONOUS_UPLOAD,
    ASYNCHRONOUS_UPLOAD
}
