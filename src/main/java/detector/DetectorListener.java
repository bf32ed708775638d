/*
 * Callbacks through which the face detector reports hints with progress and face bounds, sector
 * and stage changes, and how a session ends. It extends ApiCallback, so the same listener also
 * receives the finished verification request.
 */
package detector;

import android.graphics.RectF;

import j0.ApiCallback;

/**
 * Gets the FaceDetector's answers, always on the main thread.
 */
public interface DetectorListener extends ApiCallback {
    void onFaceMessage(FaceMessage message, float progress, int number, RectF rect, ProcessingStage processingStage);

    void onDetectionCompleted();

    void onDetectionStopped();

    void onDetectionFinished();

    void onTimeout();

    void onSessionReset();

    void onFrameProcessingFailed();

    void onTargetSectorChanged(int sector);

    void onProcessingStageChanged(byte[] lastImageFrame, int turnHeadSector);
}
