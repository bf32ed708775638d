/*
 * Abstract overlay fragment: the capture activity drives it through the setters, and it calls back
 * through the Listener that the same activity implements. applyScreenBrightness reads the light
 * state from that listener and writes the window's brightness, so it should run again after each
 * toggle.
 */
package ui;

import android.graphics.RectF;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

/**
 * The controls over the camera. A host may give its own subclass in the configuration.
 */
public abstract class FaceCaptureUi extends Fragment {

    /**
     * Implemented by the capture activity.
     */
    public interface Listener {
        void onSwapCameraClick();

        void onCloseClicked();

        void onLightToggled(boolean enabled);

        boolean isLightEnabled();
    }

    public abstract void setHint(String hint);

    public abstract void clearHint();

    public abstract void setFrontCamera(boolean front);

    public abstract void setSwapButtonVisibility(int visibility);

    public abstract void setLightButtonVisibility(int visibility);

    public abstract void setCloseButtonVisibility(int visibility);

    public abstract void setOvalRect(RectF rect);

    public abstract void setFaceFrameVisible(boolean visible);

    public abstract void onCaptureFinished();

    protected Listener getListener() {
        // Throws when the fragment is detached or the activity doesn't implement Listener.
        return (Listener) requireActivity();
    }

    /**
     * Full brightness while the light is on, else the brightness saved before.
     */
    public void applyScreenBrightness(float savedBrightness) {
        WindowManager.LayoutParams params = requireActivity().getWindow().getAttributes();
        // 1f is full brightness; savedBrightness goes back unchanged, so -1
        // (BRIGHTNESS_OVERRIDE_NONE) returns the window to the user's setting.
        params.screenBrightness = getListener().isLightEnabled() ? 1f : savedBrightness;
        // Changes to the attributes take effect only once they are written back here.
        requireActivity().getWindow().setAttributes(params);
    }
}
