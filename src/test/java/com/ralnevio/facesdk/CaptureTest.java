/*
 * Robolectric tests that drive the liveness activity end to end through Host. Each starts a
 * session with chosen settings, taps Start, feeds synthetic NV21 frames through the camera's
 * preview callback, and checks hints, status notifications and the single SessionResult delivered.
 * Each frame is an oval of set center, size and luma, so a test chooses values that put the
 * detector into one case. Host idles the main looper after each frame, so an assertion sees the
 * state that frame produced.
 */
package com.ralnevio.facesdk;

import static com.ralnevio.facesdk.Host.A;
import static com.ralnevio.facesdk.Host.B;
import static com.ralnevio.facesdk.Host.H;
import static com.ralnevio.facesdk.Host.W;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import o0.AbortReason;
import o0.LivenessMode;
import o0.LivenessStatus;
import o0.Status;
import o0.UploadMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import t0.SessionResult;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh Host: camera, permission, SDK
     * callbacks and a server that tearDown stops.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.server.stop();
    }

    private SessionResult result() {
        Host.waitUntil(() -> !host.results.isEmpty());
        // Also checks that no second result had arrived by that moment.
        assertEquals(1, host.results.size());
        return (SessionResult) host.results.get(0);
    }

    private void holdFace(byte[] frame) {
        // Three identical frames, the count these tests use to have the detector accept a still
        // face.
        for (int i = 0; i < 3; i++) host.feed(frame);
    }

    /**
     * A face moved from the oval's center toward a sector, as the detector numbers them.
     */
    private static byte[] turnedFace(int sector) {
        // A sector s maps to the middle of its 45-degree slice: sector 0 to 22.5 degrees, sector 2
        // to 112.5.
        double angle = Math.toRadians(sector * 45 + 22.5);
        // The center moves 0.6 of each half axis along that angle, and the face is half the oval's
        // size; sector 0 puts it at (320 + 79, 240 + 42) = (399, 282).
        return Host.face(W / 2 + (int) (0.6 * A * Math.cos(angle)), H / 2 + (int) (0.6 * B * Math.sin(angle)), A / 2, B / 2, 220);
    }

    @Test
    public void framesGuideTheFace() {
        LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.PASSIVE, UploadMode.NOT_UPLOAD));
        host.tapStart();
        // Half axes 48x62, a third of the oval's, read as too far.
        host.feed(Host.face(W / 2, H / 2, A / 3, B / 3, 220));
        assertEquals("Move closer", host.hint());
        // Idles between cases so the hint delay and the oval animation run out before the next
        // frame.
        Host.settle(400);
        // Half axes 288x240, larger than the oval both ways, read as too near.
        host.feed(Host.face(W / 2, H / 2, 2 * A, H / 2, 220));
        assertEquals("Move away", host.hint());
        Host.settle(400);
        // Right size, but the center shifted 72 px right, off the oval.
        host.feed(Host.face(W / 2 + A / 2, H / 2, A, B, 220));
        assertEquals("Fit your face into the oval", host.hint());
        Host.settle(400);
        // Fitting shape, but luma 50 trips the brightness check.
        host.feed(Host.face(W / 2, H / 2, A, B, 50));
        assertEquals("Find a brighter place", host.hint());
        host.feed(Host.fittingFace());
        assertEquals("Hold still", host.hint());
        // Each frame status is followed by PROGRESS; START, PREPARING and NEW_SESSION come before
        // any frame status.
        assertEquals(java.util.Arrays.asList(Status.START, Status.PREPARING, Status.NEW_SESSION, Status.MOVE_CLOSER,
                Status.PROGRESS, Status.MOVE_AWAY, Status.PROGRESS, Status.FIT_FACE, Status.PROGRESS, Status.LOW_BRIGHTNESS,
                Status.PROGRESS), host.notifications);

        // Dropped frames never reach the detector.
        activity.frameIgnored = true;
        // A too-small face would change the hint, so an unchanged hint shows the frame never
        // reached the detector.
        host.feed(Host.face(W / 2, H / 2, A / 3, B / 3, 220));
        assertEquals("Hold still", host.hint());
        activity.frameIgnored = false;

        // A dark camera state (APEX brightness below -4) reaches the detector with the frame.
        Camera camera = host.camera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("exposure-time", "0.1");
        parameters.set("iso", "3200");
        // 0.1 s, ISO 3200 and f/1.8 give Bv ≈ 1.70 + 3.32 - 10 = -4.98.
        parameters.set("aperture", "1.8");
        camera.setParameters(parameters);
        // A bright fitting face still gets the brightness hint, so the decision came from the
        // camera's values, not the pixels.
        host.feed(Host.fittingFace());
        assertEquals("Find a brighter place", host.hint());
    }

    @Test
    public void passiveCheckDeliversPassedResult() {
        LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.PASSIVE, UploadMode.NOT_UPLOAD));
        host.tapStart();
        // Holding a fitting face ends detection and shows the processing view.
        holdFace(Host.fittingFace());
        assertEquals(View.VISIBLE, activity.views.processingView.getVisibility());
        assertEquals("Processing", activity.views.processingLayout.titleText.getText().toString());
        assertEquals("Thank you", activity.views.processingLayout.footerText.getText().toString());
        Host.waitUntil(() -> host.notifications.contains(Status.SUCCESS));
        assertTrue(host.notifications.contains(Status.PROCESSING));
        // SUCCESS is out but nothing has been delivered yet; the result comes only after a delay.
        assertTrue(host.results.isEmpty());
        // A second of idle lets the delayed delivery run.
        Host.settle(1000);
        SessionResult result = result();
        assertEquals(LivenessStatus.PASSED, result.getLiveness());
        assertNull(result.getError());
        // The result carries the session id that the frame processor started with.
        assertEquals(activity.frameProcessor.getStartModel().sessionId, result.getSessionId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activeCheckFollowsTheTargets() {
        LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.ACTIVE, UploadMode.NOT_UPLOAD));
        host.tapStart();
        holdFace(Host.fittingFace());
        // Passing the first stage starts the next and drops frames for a while.
        assertTrue(host.notifications.contains(Status.NEXT_STAGE));
        assertTrue(activity.frameIgnored);
        // After a second of idle, frames reach the detector again.
        Host.settle(1000);
        assertFalse(activity.frameIgnored);
        // A centered half-size face gets the prompt to turn.
        host.feed(Host.face(W / 2, H / 2, A / 2, B / 2, 220));
        assertEquals("Turn your head slowly", host.hint());
        // The target sector is chosen by the activity, so the test reads it instead of assuming
        // one.
        int first = activity.turnHeadSector;
        // A face two sectors off the target, as 3 for target 1, gets the arrow hint.
        host.feed(turnedFace((first + 2) % 8));
        assertEquals("Follow the arrow", host.hint());
        // Holding the target sector passes it; the next target is the opposite sector, 1 then 5.
        holdFace(turnedFace(first));
        assertEquals("Keep this position", host.hint());
        assertTrue(host.notifications.contains(Status.SECTOR_CHANGED));
        assertEquals((first + 4) % 8, activity.turnHeadSector);
        // Reaching the second target completes the active check.
        holdFace(turnedFace(activity.turnHeadSector));
        Host.waitUntil(() -> host.notifications.contains(Status.SUCCESS));
        Host.settle(1000);
        assertEquals(LivenessStatus.PASSED, result().getLiveness());
    }

    @Test
    public void failedCheckOffersRetryUntilAttemptsRunOut() {
        android.content.res.Resources resources = host.app.getResources();
        l0.Settings settings = Host.settings(LivenessMode.PASSIVE, UploadMode.NOT_UPLOAD);
        // Two attempts: the first failure offers retry, the second ends the session.
        settings.setAttemptsCount(2);
        LivenessCaptureActivity activity = host.start(settings);
        host.tapStart();
        // Bright enough for the detector, too dark for the service.
        byte[] dimFace = Host.face(W / 2, H / 2, A, B, 120);
        holdFace(dimFace);
        Host.waitUntil(() -> host.notifications.contains(Status.FAILED));
        assertEquals(View.VISIBLE, activity.views.resultLayout.getVisibility());
        // Two reasons are shown as failure_reasons entries 0 and 1, in that order, joined by a
        // newline.
        assertEquals(resources.getStringArray(R.array.failure_reasons)[0] + "\n" + resources.getStringArray(R.array.failure_reasons)[1],
                ((android.widget.TextView) activity.findViewById(R.id.reasons_text)).getText().toString());
        // Retry starts a new session; the wait lets frames flow again before the next attempt.
        activity.findViewById(R.id.retry_button).performClick();
        assertTrue(host.notifications.contains(Status.RETRY));
        Host.waitUntil(() -> !activity.frameIgnored);
        // The second failure, with no attempts left, delivers FAILED and closes the activity.
        holdFace(dimFace);
        assertEquals(LivenessStatus.FAILED, result().getLiveness());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnFailurePanelDeliversTheResult() {
        LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.PASSIVE, UploadMode.NOT_UPLOAD));
        host.tapStart();
        // Luma 120, as in the retry test, fails the check.
        holdFace(Host.face(W / 2, H / 2, A, B, 120));
        Host.waitUntil(() -> host.notifications.contains(Status.FAILED));
        // Cancel on the failure panel delivers the failed result instead of retrying.
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(LivenessStatus.FAILED, result().getLiveness());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAndBackCancelWithTheStageFrame() {
        // Runs once through back and once through the close button, each with a new activity and
        // cleared results.
        for (boolean back : new boolean[]{true, false}) {
            host.results.clear();
            LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.ACTIVE, UploadMode.NOT_UPLOAD));
            host.tapStart();
            // The session is in its next stage when it is cancelled.
            holdFace(Host.fittingFace());
            if (back) activity.onBackPressed();
            else activity.findViewById(R.id.close_button).performClick();
            SessionResult result = result();
            // Even a cancelled result carries the session id, a token and a full-width, 640 px,
            // image of the stage frame.
            assertEquals(AbortReason.CANCELLED, result.getError().getCode());
            assertEquals(activity.frameProcessor.getStartModel().sessionId, result.getSessionId());
            assertNotNull(result.getToken());
            assertEquals(W, result.getImages()[0].getWidth());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void interruptionsEndTheSession() {
        l0.Settings settings = Host.settings(LivenessMode.ACTIVE, UploadMode.NOT_UPLOAD);
        // One attempt, reused by every session in this test.
        settings.setAttemptsCount(1);
        host.start(settings);
        host.tapStart();
        // Pausing the activity aborts with APPLICATION_INACTIVE.
        host.controller.pause();
        assertEquals(AbortReason.APPLICATION_INACTIVE, result().getError().getCode());

        host.results.clear();
        host.start(settings);
        host.tapStart();
        // Idles for the detector's full timeout without sending any frame.
        Host.settle(detector.FaceDetector.TIMEOUT_MS);
        assertEquals(AbortReason.PROCESSING_TIMEOUT, result().getError().getCode());

        host.results.clear();
        host.start(settings);
        host.tapStart();
        // Only W = 640 bytes, far short of the 460800 of an NV21 frame, so processing fails.
        host.feed(new byte[W]);
        assertEquals(AbortReason.PROCESSING_FRAME_FAILED, result().getError().getCode());

        // A face lost in stage Near restarts the session.
        host.results.clear();
        LivenessCaptureActivity activity = host.start(settings);
        host.tapStart();
        holdFace(Host.fittingFace());
        Host.settle(1000);
        String firstSession = activity.frameProcessor.getStartModel().sessionId;
        host.notifications.clear();
        // A face at luma 0 in the next stage counts as lost.
        host.feed(Host.face(W / 2, H / 2, A, B, 0));
        assertEquals("Let's start again", host.hint());
        // Lets the restart hint's delay pass before the new session starts.
        Host.settle(300);
        Host.waitUntil(() -> !activity.frameIgnored);
        // Only PREPARING and NEW_SESSION follow the clear: no result and no abort status.
        assertEquals(java.util.Arrays.asList(Status.PREPARING, Status.NEW_SESSION), host.notifications);
        assertFalse(firstSession.equals(activity.frameProcessor.getStartModel().sessionId));

        // A turn by 180 degrees reopens the camera and stops the session.
        settings.setOrientations(model.ScreenOrientation.PORTRAIT, model.ScreenOrientation.LANDSCAPE);
        host.start(settings);
        host.tapStart();
        // Rotating the display 180 degrees and then sending a frame aborts the session with
        // APPLICATION_INACTIVE.
        org.robolectric.Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_180);
        host.feed(Host.fittingFace());
        assertEquals(AbortReason.APPLICATION_INACTIVE, result().getError().getCode());
    }

    @Test
    public void videoIsUploadedAsTheModeSays() {
        java.util.List<String> requests = new java.util.ArrayList<>();
        network.NetworkListener listener = (url, code) -> requests.add(url);
        // Every request URL the SDK reports goes into requests; the SDK keeps the listener through
        // a WeakReference.
        FaceSdk.getInstance().listenerRef = new java.lang.ref.WeakReference<>(listener);
        // One fresh session per UploadMode.
        for (UploadMode mode : UploadMode.values()) {
            host.results.clear();
            requests.clear();
            LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.PASSIVE, mode));
            host.tapStart();
            holdFace(Host.fittingFace());
            String session = result().getSessionId();
            // NOT_UPLOAD must leave the server with no video.
            if (mode == UploadMode.NOT_UPLOAD) {
                assertTrue(host.server.videos.isEmpty());
                continue;
            }
            // The server keys uploads by session id.
            Host.waitUntil(() -> host.server.videos.containsKey(session));
            java.nio.ByteBuffer video = java.nio.ByteBuffer.wrap(host.server.videos.get(session));
            // The upload starts with VideoEncoder's header: 640 / 4 = 160, then 480 / 4 = 120.
            assertEquals(W / 4, video.getInt());
            assertEquals(H / 4, video.getInt());
            // A reported URL containing /video must appear in the asynchronous mode and in no
            // other uploading mode.
            assertEquals(mode == UploadMode.ASYNCHRONOUS_UPLOAD, requests.stream().anyMatch(url -> url.contains("/video")));
        }

        // A cancelled session sends none.
        host.server.videos.clear();
        LivenessCaptureActivity activity = host.start(Host.settings(LivenessMode.PASSIVE, UploadMode.ASYNCHRONOUS_UPLOAD));
        host.tapStart();
        // One frame and then close, so the session is cancelled during detection.
        host.feed(Host.fittingFace());
        activity.findViewById(R.id.close_button).performClick();
        Host.waitUntil(() -> host.results.size() > 0);
        // A second of idle gives a pending upload time to arrive before the check.
        Host.settle(1000);
        assertTrue(host.server.videos.isEmpty());
        // Cleared because FaceSdk is a singleton shared by later tests.
        FaceSdk.getInstance().listenerRef = null;
    }
}
