/*
 * Receives the verification request and its started session once face detection completes.
 */
package j0;

public interface ApiCallback {
    void onFaceDetectionComplete(VerifyRequest params, StartModel startModel);
}
