/*
 * Receives a verification's ApiResult; LivenessApiClient calls it on the main thread.
 */
package j0;

public interface ResultListener {
    void onResult(ApiResult result);
}
