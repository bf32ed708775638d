// Stand-in for the native face detection core, which can't be had here: the bright pixels of
// the Y plane are taken as the face.
package detector;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralnevio.facesdk.FaceSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import j0.StartModel;
import j0.VerifyRequest;

public class FaceDetector {
    public static final long TIMEOUT_MS = 20000;
    private static final int PASSIVE = 3;
    private static final int HOLD_FRAMES = 3;
    private static final int SECTORS = 8;
    private static final int BRIGHT = 100;

    private final DetectorListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable timeoutTask = this::onTimeout;

    // Also used off the main thread.
    private volatile boolean busy, stopped, ended, completed, released;
    private volatile int generation, frameWidth, frameHeight;
    private volatile byte[] video;
    private volatile StartModel startModel;

    // Session layout, set by startSession.
    private int mode, rotation;
    private float cx, cy, a, b;
    private byte[] key;

    // Detection state, only used on the main thread.
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private int holdFrames, keepFrames, target, targetsDone, faceWidth, faceHeight;
    private byte[] faceFrame;

    public FaceDetector(int mode, DetectorListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public SessionResult startSession(int mode, DetectorParams params) {
        if (released || params.frameWidth <= 0 || params.frameHeight <= 0) return null;
        this.mode = mode;
        frameWidth = params.frameWidth;
        frameHeight = params.frameHeight;
        rotation = ((params.rotation % 360) + 360) % 360;
        boolean swap = rotation % 180 != 0;
        int uw = swap ? frameHeight : frameWidth, uh = swap ? frameWidth : frameHeight;
        cx = uw / 2f;
        cy = uh / 2f;
        a = 0.3f * Math.min(uw, uh);
        b = 1.3f * a;
        clearSession();
        key = new byte[32];
        random.nextBytes(key);
        stopped = false;
        mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
        FaceSdk.getInstance().logger.debug("FaceDetector: session started, mode " + mode);
        return new SessionResult(Arrays.asList(
                new MovementControlParams(new PointF(cx, cy), new PointF(a, b)),
                new MovementControlParams(new PointF(cx, cy), new PointF(1.4f * a, 1.4f * b))), SECTORS);
    }

    public boolean isBusy() {
        return busy;
    }

    public void processFrame(ByteBuffer frame, String params) {
        if (stopped || ended || released || busy || frameWidth == 0) return;
        busy = true;
        int gen = generation, w = frameWidth, h = frameHeight;
        worker.execute(() -> analyze(frame, params, gen, w, h));
    }

    public void stop() {
        stopped = true;
    }

    public void resume() {
        stopped = false;
    }

    public void reset() {
        if (!released) clearSession();
    }

    public void abort() {
        if (released) return;
        endSession();
        // Posted: the caller changes its state after calling abort.
        mainHandler.post(() -> {
            if (!released) listener.onDetectionStopped();
        });
    }

    public void release() {
        released = true;
        endSession();
        worker.shutdownNow();
    }

    public StartModel getStartModel() {
        return startModel;
    }

    public void setStartModel(StartModel startModel) {
        this.startModel = startModel;
    }

    public void completeSession(StartModel startModel) {
        if (released || completed) return;
        completed = true;
        VerifyRequest request = new VerifyRequest();
        if (faceFrame != null) {
            byte[] header = ("P5\n" + faceWidth + " " + faceHeight + "\n255\n").getBytes(StandardCharsets.US_ASCII);
            byte[] pgm = Arrays.copyOf(header, header.length + faceFrame.length);
            System.arraycopy(faceFrame, 0, pgm, header.length, faceFrame.length);
            request.image = Base64.encodeToString(pgm, Base64.NO_WRAP);
        }
        if (key != null) request.publicKey = Base64.encodeToString(key, Base64.NO_WRAP);
        byte[] uploaded = video;
        if (uploaded != null) request.video = Base64.encodeToString(uploaded, Base64.NO_WRAP);
        listener.onFaceDetectionComplete(request, startModel);
    }

    public boolean canUploadVideo() {
        return ended && video == null && !completed;
    }

    public void uploadVideo(byte[] video) {
        if (released) return;
        this.video = video;
        // Read when the post runs, so a start model cleared meanwhile passes as null.
        mainHandler.post(() -> completeSession(this.startModel));
    }

    private void clearSession() {
        generation++;
        mainHandler.removeCallbacks(timeoutTask);
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        holdFrames = keepFrames = target = targetsDone = 0;
        ended = completed = false;
        video = null;
        faceFrame = null;
    }

    private void endSession() {
        ended = true;
        generation++;
        mainHandler.removeCallbacks(timeoutTask);
    }

    private void onTimeout() {
        if (released || ended) return;
        FaceSdk.getInstance().logger.debug("FaceDetector: session timed out");
        endSession();
        listener.onTimeout();
    }

    // Worker: pixel work only; the state machine runs on the main thread.
    private void analyze(ByteBuffer frame, String params, int gen, int w, int h) {
        byte[] data = frame.remaining() < w * h ? null : new byte[frame.remaining()];
        RectF box = data == null ? null : brightBox(frame, data, w, h);
        boolean dark = box == null || lowBrightnessValue(params);
        mainHandler.post(() -> onAnswer(gen, data, box, dark));
    }

    // Copies the frame into data and returns the raw bounding box of the bright luma, or null.
    private static RectF brightBox(ByteBuffer frame, byte[] data, int w, int h) {
        frame.duplicate().get(data);
        int minX = w, minY = -1, maxX = -1, maxY = -1;
        for (int y = 0, row = 0; y < h; y++, row += w) {
            int x0 = 0, x1 = w - 1;
            while (x0 < w && (data[row + x0] & 0xFF) < BRIGHT) x0++;
            if (x0 == w) continue;
            while ((data[row + x1] & 0xFF) < BRIGHT) x1--;
            minX = Math.min(minX, x0);
            maxX = Math.max(maxX, x1);
            if (minY < 0) minY = y;
            maxY = y;
        }
        return maxX < 0 ? null : new RectF(minX, minY, maxX + 1, maxY + 1);
    }

    // BrightnessValue is APEX; below -4 the scene is too dark to judge a face.
    private static boolean lowBrightnessValue(String params) {
        try {
            JSONObject state = new JSONObject(params).optJSONObject("cameraState");
            return state != null && state.optDouble("BrightnessValue", Double.NaN) < -4;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    private void onAnswer(int gen, byte[] data, RectF box, boolean dark) {
        busy = false;
        if (released || ended || gen != generation) return;
        if (data == null) {
            FaceSdk.getInstance().logger.debug("FaceDetector: frame too small");
            endSession();
            listener.onFrameProcessingFailed();
        } else if (stage == ProcessingStage.eFL_ProcessingStage_Normal) {
            onNormalFrame(data, box, dark);
        } else {
            onNearFrame(box);
        }
    }

    private void onNormalFrame(byte[] data, RectF box, boolean dark) {
        if (dark) {
            holdFrames = 0;
            listener.onFaceMessage(FaceMessage.eFL_Message_lowBrightness, 0, 0, null, stage);
            return;
        }
        RectF rect = upright(box);
        float fw = rect.width() / 2;
        boolean offCenter = Math.abs(rect.centerX() - cx) > 0.25f * a || Math.abs(rect.centerY() - cy) > 0.25f * b;
        FaceMessage message = fw < 0.7f * a ? FaceMessage.eFL_Message_MoveCloser
                : fw > 1.3f * a ? FaceMessage.eFL_Message_MoveAway
                : offCenter ? FaceMessage.eFL_Message_FitFaceIntoOval : FaceMessage.eFL_Message_HoldStill;
        holdFrames = message == FaceMessage.eFL_Message_HoldStill ? holdFrames + 1 : 0;
        int gen = generation;
        listener.onFaceMessage(message, (float) holdFrames / HOLD_FRAMES, 0, rect, stage);
        // The listener may have reset or ended the session.
        if (holdFrames < HOLD_FRAMES || gen != generation) return;
        keepFaceFrame(data, box);
        if (mode == PASSIVE) {
            finishDetection();
            return;
        }
        stage = ProcessingStage.eFL_ProcessingStage_Near;
        target = random.nextInt(SECTORS);
        keepFrames = targetsDone = 0;
        // data is already this detector's own copy of the frame.
        listener.onProcessingStageChanged(data, target);
    }

    private void onNearFrame(RectF box) {
        if (box == null) {
            endSession();
            listener.onSessionReset();
            return;
        }
        RectF rect = upright(box);
        double dx = (rect.centerX() - cx) / a, dy = (rect.centerY() - cy) / b;
        // Sectors are counted in sensor coordinates, as the overlay turns them by the sensor's rotation.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) - rotation + 720) % 360;
        FaceMessage message = Math.hypot(dx, dy) < 0.3 ? FaceMessage.eFL_Message_TurnHead
                : (int) (angle / 45) == target ? FaceMessage.eFL_Message_KeepPosition
                : FaceMessage.eFL_Message_FollowTheArrow;
        // Only consecutive frames in the target sector count.
        keepFrames = message == FaceMessage.eFL_Message_KeepPosition ? keepFrames + 1 : 0;
        int gen = generation;
        listener.onFaceMessage(message, (targetsDone + (float) keepFrames / HOLD_FRAMES) / 2, target, rect, stage);
        if (keepFrames < HOLD_FRAMES || gen != generation) return;
        keepFrames = 0;
        if (++targetsDone == 1) {
            target = (target + SECTORS / 2) % SECTORS;
            listener.onTargetSectorChanged(target);
        } else {
            finishDetection();
        }
    }

    private void finishDetection() {
        endSession();
        listener.onDetectionFinished();
        listener.onDetectionCompleted();
    }

    private void keepFaceFrame(byte[] data, RectF box) {
        faceWidth = (int) box.width();
        faceHeight = (int) box.height();
        faceFrame = new byte[faceWidth * faceHeight];
        for (int y = 0; y < faceHeight; y++) {
            System.arraycopy(data, ((int) box.top + y) * frameWidth + (int) box.left, faceFrame, y * faceWidth, faceWidth);
        }
    }

    // Turns a raw rect clockwise by the session rotation.
    private RectF upright(RectF raw) {
        float w = frameWidth, h = frameHeight;
        switch (rotation) {
            case 90:
                return new RectF(h - raw.bottom, raw.left, h - raw.top, raw.right);
            case 180:
                return new RectF(w - raw.right, h - raw.bottom, w - raw.left, h - raw.top);
            case 270:
                return new RectF(raw.top, w - raw.right, raw.bottom, w - raw.left);
            default:
                return new RectF(raw);
        }
    }
}
