/*
 * Callbacks from CameraFragment: each preview frame, whether the camera opened, and readiness.
 */
package camera;

/**
 * Implemented by the activity that hosts a CameraFragment.
 */
public interface CameraListener {
    void onFrame(byte[] data);

    void onCameraOpened(boolean permissionGranted);

    void onCameraReady(boolean reengineOnly);
}
