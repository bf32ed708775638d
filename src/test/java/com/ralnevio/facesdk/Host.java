/*
 * Makes a Robolectric app act as a host of the SDK. The constructor registers one front camera,
 * grants camera permission, points the SDK at a local LivenessServer and collects notification
 * statuses. start launches the activity that startLiveness asks for and collects its results, and
 * tapStart, feed, settle and waitUntil step the main looper so a test sees each action's effect.
 * face and fittingFace build NV21 buffers of known shape and brightness.
 */
package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import camera.CameraFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import l0.Settings;

import o0.Status;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import result.CaptureResult;

import server.LivenessServer;

/**
 * The host app's part: the stand-in service, the callbacks on FaceSdk, a front camera, and the
 * liveness screen started as a host starts it.
 */
class Host {
    // Robolectric's camera offers 640x480 as the preview size nearest the screen's 1280x960.
    static final int W = 640;
    static final int H = 480;
    // The detector's oval half axes for that frame.
    static final int A = 144;
    static final int B = 187;

    final LivenessServer server = new LivenessServer();
    /**
     * Filled on the main looper by the SDK callbacks; tests clear them between sessions.
     */
    final List<Status> notifications = new ArrayList<>();
    final List<CaptureResult> results = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both refer to the last started activity; each start replaces them.
     */
    ActivityController<LivenessCaptureActivity> controller;
    LivenessCaptureActivity activity;

    Host() {
        // Robolectric's camera info is static, so it is cleared first and only camera 0, facing
        // front, exists.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FaceSdk sdk = FaceSdk.getInstance();
        // These are fields of the singleton, so they outlive this Host, and each new Host
        // overwrites them.
        sdk.serviceUrl = server.url();
        sdk.notificationCallback = n -> notifications.add(n.getStatus());
    }

    LivenessCaptureActivity start(Settings settings) {
        FaceSdk.getInstance().startLiveness(app, settings, results::add);
        // Under Robolectric, startLiveness only records the intent; taking it here builds the
        // activity with the same extras.
        return start(shadowOf(app).getNextStartedActivity());
    }

    LivenessCaptureActivity start(Intent intent) {
        controller = Robolectric.buildActivity(LivenessCaptureActivity.class, intent).create();
        // As on a device, an activity that finishes in onCreate goes on to no other step.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        activity = controller.get();
        return activity;
    }

    /**
     * Taps Start and waits for the detector session.
     */
    void tapStart() {
        activity.views.onboarding.startButton.performClick();
        // frameIgnored turning false marks the detector session as ready.
        waitUntil(() -> !activity.frameIgnored);
    }

    /**
     * Sends a frame through the camera's preview callback and waits for the detector's answer.
     */
    void feed(byte[] frame) {
        // Calls the activity's preview callback directly on this thread.
        shadowOf(camera()).invokePreviewCallback(frame);
        // Looper idling lets the processor's answer arrive; not busy means it has been handled.
        waitUntil(() -> !activity.frameProcessor.isBusy());
    }

    /**
     * Lets the oval animation and short delays run out.
     */
    static void settle(long millis) {
        // Moves the paused main looper's clock on and runs every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    String hint() {
        return ((android.widget.TextView) activity.findViewById(R.id.hint_text)).getText().toString();
    }

    static Settings settings(o0.LivenessMode mode, o0.UploadMode upload) {
        Settings settings = new Settings();
        settings.setLivenessType(mode);
        settings.setUploadMode(upload);
        return settings;
    }

    Camera camera() {
        try {
            Field field = CameraFragment.class.getDeclaredField("camera");
            field.setAccessible(true);
            // Reads the private camera field of the fragment tagged cameraFragmentTag.
            return (Camera) field.get(activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag"));
        } catch (ReflectiveOperationException e) {
            // Turned into AssertionError so the tests need no throws clauses.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; ten seconds at most.
     */
    static void waitUntil(BooleanSupplier condition) {
        // A ten-second deadline in real time, while each pass also moves the looper clock on by 10
        // ms.
        long end = System.currentTimeMillis() + 10000;
        do {
            settle(10);
            if (condition.getAsBoolean()) return;
            try {
                // A short real sleep lets background threads, such as network or encoding, make
                // progress between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }

    /**
     * An NV21 frame with a bright oval face of the given luma on a dark background.
     */
    static byte[] face(int cx, int cy, int rx, int ry, int luma) {
        // NV21 size: W*H luma bytes plus an interleaved chroma plane of half that, 640*480*3/2 =
        // 460800.
        byte[] frame = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double dx = (x - cx) / (double) rx, dy = (y - cy) / (double) ry;
                // Pixels with dx² + dy² ≤ 1 lie inside the ellipse and get the face luma, the rest
                // 10; the byte keeps the low 8 bits, so 220 reads back as 220 unsigned.
                frame[y * W + x] = (byte) (dx * dx + dy * dy <= 1 ? luma : 10);
            }
        }
        // 128 in both chroma channels is neutral, so the frame is grey.
        java.util.Arrays.fill(frame, W * H, frame.length, (byte) 128);
        return frame;
    }

    /**
     * A face that fits the detector's oval.
     */
    static byte[] fittingFace() {
        // Centered with half axes A and B, exactly the oval.
        return face(W / 2, H / 2, A, B, 220);
    }
}
