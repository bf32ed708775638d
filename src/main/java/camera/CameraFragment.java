/*
 * Runs the device camera through the Camera 1 API inside a TextureView: onResume opens it, and
 * onPause or destruction of the surface closes it. openCamera picks the supported preview size
 * closest to the requested one, primes a set of callback buffers and starts the preview if the
 * surface is already available; otherwise onSurfaceTextureAvailable starts it. Each frame goes to
 * the hosting activity, which must implement CameraListener, and its buffer is then handed back to
 * the camera. Setters for preview size, focus and buffer count take effect at the next open.
 */
package camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralnevio.facesdk.FaceSdk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera preview on the Camera 1 API. The camera id comes from the "cameraID" argument; each
 * preview frame goes to the activity's CameraListener.
 */
public class CameraFragment extends Fragment implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private Camera camera;
    /**
     * -1 until a camera opens; after that, onResume reopens this id instead of the argument, so a
     * switched camera survives a pause.
     */
    private int openCameraId = -1;
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    /**
     * Requested size; frameWidth and frameHeight hold the size actually chosen from the supported
     * list.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private int frameWidth;
    private int frameHeight;
    private boolean continuousFocus;
    /**
     * How many preview buffers the camera cycles through.
     */
    private int frameMode = 3;
    private boolean torchOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textureView = new TextureView(requireContext());
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera(openCameraId >= 0 ? openCameraId : requireArguments().getInt("cameraID"));
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    private CameraListener listener() {
        // Throws ClassCastException if the hosting activity does not implement CameraListener.
        return (CameraListener) requireActivity();
    }

    private void openCamera(int id) {
        try {
            camera = Camera.open(id);
            Camera.getCameraInfo(id, info);
        } catch (RuntimeException e) {
            FaceSdk.getInstance().logger.error(e);
            camera = null;
            listener().onCameraOpened(false);
            return;
        }
        openCameraId = id;
        Camera.Parameters parameters = camera.getParameters();
        frameWidth = previewWidth;
        frameHeight = previewHeight;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Distance is the area difference plus the width difference, in long to avoid int
        // overflow. For a 1280×720 request, 1280×720 scores 0, 960×960 scores 320 (same area,
        // other width) and 1280×960 scores 307200. If the camera lists no sizes, the requested
        // size is kept.
        long best = Long.MAX_VALUE;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            long distance = Math.abs((long) size.width * size.height - (long) previewWidth * previewHeight)
                    + Math.abs(size.width - previewWidth);
            if (distance < best) {
                best = distance;
                frameWidth = size.width;
                frameHeight = size.height;
            }
        }
        parameters.setPreviewSize(frameWidth, frameHeight);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (continuousFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        // Each buffer holds one frame at 12 bits per pixel, so 1280×720 gives 1,382,400 bytes.
        for (int i = 0; i < frameMode; i++) {
            camera.addCallbackBuffer(new byte[frameWidth * frameHeight * 3 / 2]);
        }
        camera.setPreviewCallbackWithBuffer(this);
        // If the surface isn't ready yet, onSurfaceTextureAvailable starts the preview once it is.
        if (textureView != null && textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        }
        listener().onCameraOpened(true);
        listener().onCameraReady(false);
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            FaceSdk.getInstance().logger.error(e);
        }
    }

    private void closeCamera() {
        if (camera == null) return;
        // The callback is removed before stopping, so no frame arrives for a released camera.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // The flash setting goes with the released camera.
        torchOn = false;
    }

    public void switchCamera(int id) {
        closeCamera();
        // If this open fails, the previous camera stays closed and openCameraId still names it.
        openCamera(id);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The listener must use or copy the bytes before returning, because the same array goes
        // straight back to the camera to be refilled.
        listener().onFrame(data);
        // The buffer goes back to the camera for a next frame.
        camera.addCallbackBuffer(data);
    }

    /**
     * Null while no camera is open.
     */
    public ByteBuffer convertFrame(byte[] data) {
        // ByteBuffer.wrap shares the array instead of copying it, so the result reads the buffer
        // the camera later refills.
        return camera == null || data == null ? null : ByteBuffer.wrap(data);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) startPreview(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setContinuousFocus(boolean continuousFocus) {
        this.continuousFocus = continuousFocus;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setFrameMode(int frameMode) {
        this.frameMode = frameMode;
    }

    public int getOpenCameraId() {
        return openCameraId;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getSensorOrientation() {
        return info.orientation;
    }

    public int getCameraFacing() {
        return info.facing;
    }

    public int getViewWidth() {
        // 0 before onCreateView and before the view is laid out.
        return textureView == null ? 0 : textureView.getWidth();
    }

    public int getViewHeight() {
        return textureView == null ? 0 : textureView.getHeight();
    }

    public boolean hasFlash() {
        // False while no camera is open or when the camera lacks torch mode.
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void setTorchEnabled(boolean enabled) {
        // While no camera is open this does nothing, and torchOn stays as it was.
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        torchOn = enabled;
    }

    public Float getViewAngle() {
        return number("horizontal-view-angle");
    }

    /**
     * The zoom ratio now in use; "zoom-ratios" lists them in hundredths.
     */
    public Float getZoomRatio() {
        String ratios = camera == null ? null : camera.getParameters().get("zoom-ratios");
        Float zoom = number("zoom");
        if (ratios == null || zoom == null) return null;
        // "zoom" is an index into that list: with zoom-ratios "100,150,200" and zoom 1, the result
        // is 150 / 100 = 1.5.
        return Float.parseFloat(ratios.split(",")[zoom.intValue()]) / 100f;
    }

    /**
     * In seconds, where the camera reports it.
     */
    public Float getExposureTime() {
        return number("exposure-time");
    }

    public Integer getIso() {
        Float iso = number("iso");
        // A fractional value is truncated.
        return iso == null ? null : iso.intValue();
    }

    public Float getAperture() {
        return number("aperture");
    }

    /**
     * A numeric camera parameter, null when the camera doesn't report it.
     */
    private Float number(String key) {
        String value = camera == null ? null : camera.getParameters().get(key);
        try {
            // A value that is not a number also yields null instead of throwing.
            return value == null ? null : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
