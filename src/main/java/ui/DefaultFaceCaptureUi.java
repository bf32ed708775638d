/*
 * Default capture overlay: onCreateView inflates the layout, binds the hint text, the face frame
 * and the swap, light and close buttons, and sends clicks to the activity's Listener. The activity
 * then drives it through the FaceCaptureUi setters, which dereference these views and so must not
 * run before onCreateView. setOvalRect sizes and places the frame on the detector's oval and moves
 * the hint just below it; onCaptureFinished empties the hint and hides the frame.
 */
package ui;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

/**
 * A hint text, a face frame at the oval, and swap, light and close buttons.
 */
public class DefaultFaceCaptureUi extends FaceCaptureUi {
    private TextView hintText;
    private View faceFrame;
    private Button swapButton;
    private Button lightButton;
    private Button closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.default_face_capture_ui, container, false);
        hintText = root.findViewById(R.id.hint_text);
        faceFrame = root.findViewById(R.id.face_frame);
        swapButton = root.findViewById(R.id.swap_button);
        lightButton = root.findViewById(R.id.light_button);
        closeButton = root.findViewById(R.id.close_button);
        swapButton.setOnClickListener(v -> getListener().onSwapCameraClick());
        closeButton.setOnClickListener(v -> getListener().onCloseClicked());
        lightButton.setOnClickListener(v -> {
            // Asks for the opposite of the listener's current state rather than flipping a local
            // flag, so the listener stays the one source of the light state.
            getListener().onLightToggled(!getListener().isLightEnabled());
            // Reads the state back after the toggle, so the button shows what the listener holds
            // rather than the value that was requested.
            lightButton.setSelected(getListener().isLightEnabled());
        });
        return root;
    }

    @Override
    public void setHint(String hint) {
        hintText.setText(hint);
    }

    @Override
    public void clearHint() {
        hintText.setText("");
    }

    @Override
    public void setFrontCamera(boolean front) {
        swapButton.setSelected(front);
    }

    @Override
    public void setSwapButtonVisibility(int visibility) {
        swapButton.setVisibility(visibility);
    }

    @Override
    public void setLightButtonVisibility(int visibility) {
        lightButton.setVisibility(visibility);
    }

    @Override
    public void setCloseButtonVisibility(int visibility) {
        closeButton.setVisibility(visibility);
    }

    @Override
    public void setOvalRect(RectF rect) {
        // The cast needs the frame's parent to give it margin layout params, else
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) faceFrame.getLayoutParams();
        params.width = (int) rect.width();
        params.height = (int) rect.height();
        // Float coordinates are truncated, not rounded; a left of 175.8 becomes a 175 px margin.
        params.leftMargin = (int) rect.left;
        params.topMargin = (int) rect.top;
        faceFrame.setLayoutParams(params);
        // Puts the hint's top at the oval's bottom in the parent's coordinates, so it follows the
        // oval wherever the frame moves.
        hintText.setY(rect.bottom);
    }

    @Override
    public void setFaceFrameVisible(boolean visible) {
        // INVISIBLE keeps the frame's size and margins in the layout, unlike GONE.
        faceFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCaptureFinished() {
        clearHint();
        setFaceFrameVisible(false);
    }
}
