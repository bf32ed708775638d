/*
 * Robolectric tests of the capture screen beyond onboarding. They cover what happens when camera
 * permission or a camera is missing, settings that hide controls or name custom classes, the light
 * button, and overlay and layout customization pushed live through the SDK's LiveData. They also
 * cover how the requested orientation is chosen and how a session is reused after the activity is
 * recreated. Every test drives LivenessCaptureActivity through its own Host and reads results,
 * notifications and the hint from it. tearDown stops the Host's server and clears the localizer
 * reference on the FaceSdk singleton, so a localizer set in one test never answers in another.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import camera.CameraFragment;

import config.FaceOverlayData;

import error.FaceCaptureException;

import l0.Settings;

import model.ErrorCode;
import model.ScreenOrientation;

import o0.AbortReason;
import o0.Status;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import q0.DefaultStageProcessor;
import q0.StageProcessor;

import t0.SessionResult;

import ui.DefaultFaceCaptureUi;
import ui.FaceCaptureUi;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.server.stop();
        FaceSdk.getInstance().localizerRef = null;
    }

    /**
     * Adds nothing to DefaultFaceCaptureUi; its own type only lets the test see that the class
     * named in the settings was the one instantiated.
     */
    public static class CustomUi extends DefaultFaceCaptureUi {
    }

    @Test
    public void missingCameraOrPermissionEndsTheCapture() throws Exception {
        // With the camera permission denied, the capture must end with CAMERA_NO_PERMISSION.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.start(new Settings());
        assertEquals(AbortReason.CAMERA_NO_PERMISSION, ((SessionResult) host.results.get(0)).getError().getCode());

        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        // Permission is granted now, but with the camera info cleared no camera exists, which must
        // give CAMERA_NOT_AVAILABLE. results is cleared so each check reads only the newest
        // launch.
        ShadowCamera.clearCameraInfo();
        host.results.clear();
        host.start(new Settings());
        assertEquals(AbortReason.CAMERA_NOT_AVAILABLE, ((SessionResult) host.results.get(0)).getError().getCode());

        // Only a back camera, and no camera chosen: there is no camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        host.results.clear();
        LivenessCaptureActivity activity = host.start(new Settings());
        // The failure to open the camera must produce exactly one result. The screen must then
        // show the failure in its hint and finish.
        assertEquals(1, host.results.size());
        FaceCaptureException exception = host.results.get(0).getException();
        // The exception carries a model.ErrorCode, a separate enum from the AbortReason codes
        // checked above.
        assertEquals(ErrorCode.CAMERA_NO_PERMISSION, exception.errorCode);
        assertEquals("The camera could not be opened", host.hint());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsAndCustomizationApply() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Registers camera id 1; the swap checks below expect id 1 to be open after the first swap
        // and 0 after the second.
        ShadowCamera.addCameraInfo(1, back);
        // Returns "Localized" only for hint_session_started and null for any other id. The hint
        // check after Start therefore shows the started hint went through the localizer. FaceSdk
        // holds it only through a WeakReference, which tearDown sets to null.
        camera.Localizer localizer = id -> id == R.string.hint_session_started ? "Localized" : null;
        FaceSdk.getInstance().localizerRef = new java.lang.ref.WeakReference<>(localizer);
        Settings settings = new Settings();
        settings.setInfoVisible(false);
        settings.setCloseButtonEnabled(false);
        settings.setUiFragmentClass(CustomUi.class);
        // The settings name StageProcessor itself, yet the fragment found in fragment_container
        // must be a DefaultStageProcessor.
        settings.setStageProcessorClass(StageProcessor.class);
        LivenessCaptureActivity activity = host.start(settings);
        host.tapStart();
        assertEquals("Localized", host.hint());
        assertTrue(activity.uiFragment instanceof CustomUi);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DefaultStageProcessor);
        // The hidden info view must be GONE, taking no space. The close and swap buttons must be
        // INVISIBLE, keeping their place in the layout.
        assertEquals(View.GONE, activity.views.infoView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.close_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.swap_button).getVisibility());

        // The first click raises the window brightness to full and gives the overlay view the face
        // area's overlay color. The second click puts back the brightness saved in
        // savedBrightness, so the button acts as a toggle.
        activity.findViewById(R.id.light_button).performClick();
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        int light = activity.views.faceAreaView.getOverlayColor();
        assertEquals(light, ((android.graphics.drawable.ColorDrawable) activity.views.overlayView.getBackground()).getColor());
        activity.findViewById(R.id.light_button).performClick();
        assertEquals(activity.savedBrightness, activity.getWindow().getAttributes().screenBrightness, 0);

        // The second argument of FaceOverlayData is the one that must become the face area's
        // overlay color, straight after setValue.
        FaceSdk.getInstance().getLiveData().getFaceData().setValue(new FaceOverlayData(0xFFFF0000, 0x80FF0000));
        assertEquals(0x80FF0000, activity.views.faceAreaView.getOverlayColor());

        // Customization JSON builds views at run time. The "top" label becomes the first child of
        // topContainer. The "bottom" swapButton entry becomes a clickable child of bottomContainer
        // that swaps the camera just as the built-in swap_button does.
        FaceSdk.getInstance().getLiveData().getCustomization().setValue(
                new JSONObject("{\"top\":[{\"label\":\"Hi\"}],\"bottom\":[{\"swapButton\":\"Swap\"}]}"));
        assertEquals("Hi", ((android.widget.TextView) activity.views.topContainer.getChildAt(0)).getText().toString());
        ViewGroup bottom = activity.views.bottomContainer;
        bottom.getChildAt(0).performClick();
        // The camera fragment is looked up by its tag to read which camera id is open.
        CameraFragment cameraFragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
        assertEquals(1, cameraFragment.getOpenCameraId());
        activity.findViewById(R.id.swap_button).performClick();
        assertEquals(0, cameraFragment.getOpenCameraId());
        // A null customization must remove the built views from both containers. bottom still
        // refers to the same container read before.
        FaceSdk.getInstance().getLiveData().getCustomization().setValue(null);
        assertEquals(0, activity.views.topContainer.getChildCount());
        assertEquals(0, bottom.getChildCount());
    }

    @Test
    public void orientationsAndSavedSession() {
        Settings settings = new Settings();
        settings.setOrientations(ScreenOrientation.PORTRAIT);
        // One allowed orientation is requested as is. An empty list falls back to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.start(settings).getRequestedOrientation());
        settings.setOrientations(ScreenOrientation.LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.start(settings).getRequestedOrientation());
        settings.setOrientations();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.start(settings).getRequestedOrientation());
        org.robolectric.shadows.ShadowDisplay display = shadowOf(host.app.getSystemService(android.view.WindowManager.class).getDefaultDisplay());
        // With the display turned to ROTATION_270 and only landscape allowed, the screen asks for
        // reverse landscape, following the side the device is on.
        display.setRotation(Surface.ROTATION_270);
        settings.setOrientations(ScreenOrientation.LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, host.start(settings).getRequestedOrientation());
        display.setRotation(Surface.ROTATION_0);
        // Allowing both orientations leaves the orientation unspecified at launch.
        settings.setOrientations(ScreenOrientation.PORTRAIT, ScreenOrientation.LANDSCAPE);
        settings.setLivenessType(o0.LivenessMode.PASSIVE);
        LivenessCaptureActivity activity = host.start(settings);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        host.tapStart();
        String session = activity.frameProcessor.getStartModel().sessionId;

        // Recreated with its saved state, the screen reuses the service's session.
        activity = host.activity = host.controller.recreate().get();
        // Notifications are cleared so the comparison below sees only the recreated screen. It
        // must send START and NEW_SESSION with no PREPARING between them, and keep the saved
        // session id.
        host.notifications.clear();
        host.tapStart();
        assertEquals(session, activity.frameProcessor.getStartModel().sessionId);
        assertEquals(java.util.Arrays.asList(Status.START, Status.NEW_SESSION), host.notifications);
        // After three frames from Host.fittingFace the orientation that was left open at launch
        // must be LOCKED.
        for (int i = 0; i < 3; i++) host.feed(Host.fittingFace());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
    }
}
