/*
 * Host-side hook that FaceSdkCore.deliverResult calls with the finished CaptureResult.
 */
package callback;

import result.CaptureResult;

/**
 * Implemented by the host app: gets the one result of a capture.
 */
public interface CompletionCallback {
    void onCompleted(CaptureResult result);
}
