/*
 * Re-exports the camera, UI and fragment container view ids as constants in package res.
 */
package res;

import com.ralnevio.facesdk.R;

public final class Ids {
    public static final int cameraContainer = R.id.camera_container;
    public static final int uiContainer = R.id.ui_container;
    public static final int FRAGMENT_CONTAINER = R.id.fragment_container;

    private Ids() {
    }
}
