/*
 * Ties the camera fragment to a VideoEncoder. startRecording sizes the encoder from the fragment's
 * chosen frame, recordFrame feeds it preview bytes, and completeCapture or stopProcessing end it.
 * exitCode, state and uploadEnabled must hold their final values when completeCapture runs,
 * because together they decide whether the recording is finished or cancelled. Every ending path,
 * like onCameraReady, sets encoderReady. Subclasses supply the face-size and brightness limits and
 * the upload mode.
 */
package camera;

import androidx.fragment.app.FragmentActivity;

import com.ralnevio.facesdk.FaceSdk;

import video.VideoEncoder;

/**
 * Holds the camera fragment and the session's recording.
 */
public abstract class BaseCameraActivity extends FragmentActivity {
    /**
     * 0 portrait, 1 reverse landscape, 2 landscape.
     */
    protected int orientationMode;
    protected CameraFragment cameraFragment;
    protected Localizer textSource;
    /**
     * 0 while the capture runs, 1 once the user left it: its recording is then dropped.
     */
    protected int exitCode;
    /**
     * 0 ready, 2 timed out, 3 aborted: an aborted session's recording is dropped.
     */
    protected int state;
    protected boolean uploadEnabled;
    protected boolean encoderReady;
    protected VideoEncoder videoEncoder;

    protected void startRecording() {
        // Needs videoEncoder set and the camera already open: the frame size stays 0 until the
        // fragment has picked a preview size.
        videoEncoder.start(cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
    }

    protected void recordFrame(byte[] data) {
        if (videoEncoder != null) {
            videoEncoder.addFrame(data);
        }
    }

    /**
     * Finishes the recording, and so its upload, unless the capture was left or aborted or
     * uploads are off; then it is dropped.
     */
    protected void completeCapture() {
        if (videoEncoder != null) {
            // For example, exitCode 0 with uploads on and state 2 (timed out) finishes; state 3,
            // exitCode 1 or uploads off cancels.
            if (exitCode == 0 && uploadEnabled && state != 3) {
                videoEncoder.finish();
            } else {
                videoEncoder.cancel();
            }
        }
        encoderReady = true;
    }

    protected void stopProcessing() {
        // Cancels whatever exitCode, state or the upload setting say.
        if (videoEncoder != null) {
            videoEncoder.cancel();
        }
        encoderReady = true;
    }

    public void onCameraReady(boolean reengineOnly) {
        encoderReady = true;
    }

    public void onTimeout() {
        // A timed-out session keeps its recording.
        completeCapture();
    }

    public void onSessionReset() {
        FaceSdk.getInstance().logger.debug("Detector session reset");
    }

    public void onDetectionFinished() {
        FaceSdk.getInstance().logger.debug("Detection finished");
    }

    protected abstract boolean isSynchronousUpload();

    protected abstract Integer getMinFaceSize();

    protected abstract Integer getMaxFaceSize();

    protected abstract Float getMinBrightness();

    protected abstract Float getMaxBrightness();
}
