/*
 * Runs one face-liveness check from start to finish. It shows an onboarding screen, asks the
 * liveness service to start a session, and drives face detection through the base capture
 * activity. It then sends the verify request and turns the answer into a success, retry or failure
 * screen. Start answers come in through faceListener and verify answers through resultListener.
 * Shared state (pendingResult, processingActive, captureActive, resumed, pendingStart) decides
 * which path a pause, timeout, cancel or back press takes. Detection only starts once both the
 * start model has arrived and the camera is ready, in whichever order those two happen. Each
 * status change is reported to the SDK's notification callback, and the final SessionResult goes
 * to FaceSdk.deliverResult before the activity finishes.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.Observer;

import e0.SdkUtils;
import e0.Logger;

import h0.Constants;
import res.Ids;

import j0.VerifyRequest;
import j0.FaceListener;
import j0.LivenessApi;
import j0.LivenessApiFactory;
import j0.ApiCallback;
import j0.ApiResult;
import detector.DetectorListener;
import detector.ProcessingStage;
import j0.ResultListener;
import j0.StartModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o0.AbortReason;
import model.CameraError;
import o0.ColorKey;
import o0.ImageKey;
import o0.LivenessMode;
import o0.LivenessStatus;
import o0.Status;
import o0.Step;
import o0.TextKey;
import o0.UploadMode;

import org.json.JSONException;
import org.json.JSONObject;

import p0.SessionError;

import q0.SessionCallbacks;
import q0.StageProcessor;
import q0.DefaultStageProcessor;

import e0.FileUtils;
import e0.BitmapUtils;

import video.VideoEncoder;

import k0.Callback;

import l0.OnboardingStyle;
import l0.Settings;

import s0.Notification;

import t0.SessionResult;
import t0.SessionResultBuilder;

/**
 * Serves as its own detector listener, sensor listener, session callback target and API callback
 * target, so detector, sensor and service events all land in the methods below.
 */
public final class LivenessCaptureActivity extends FaceCaptureActivity implements SensorEventListener, SessionCallbacks, ApiCallback {

    /**
     * Bundle key for the start model's JSON; onSaveInstanceState writes it and onCreate reads it
     * back through StartModel.fromJson.
     */
    private static final String LIVENESS_START_MODEL = "liveness_Start_Model";

    /**
     * Latest accelerometer reading (three axes); onSensorChanged overwrites it and combines it
     * with the magnetometer array.
     */
    private final float[] accelerometerValues = new float[3];

    private final float[] magnetometerValues = new float[3];

    /**
     * Yaw, pitch and roll in radians as filled by SensorManager.getOrientation;
     * getDeviceOrientationJson turns them into degrees.
     */
    private final float[] orientationAngles = new float[3];

    /**
     * Session handed back by the service or restored from saved state; when it has a session id,
     * onStartClicked reuses it instead of asking for a new one.
     */
    private StartModel startModel;

    /**
     * Built in onCreate and released in onDestroy; stays null if onCreate returned early because
     * permission or camera extras were false.
     */
    LivenessApi livenessApi;

    private SensorManager sensorManager;

    /**
     * Fragment placed in the container that draws the processing, success and failure screens; a
     * custom class from settings replaces the default one.
     */
    private StageProcessor stageProcessor;

    /**
     * Records that a session became ready before the camera did; onCameraReady consumes it and
     * starts detection.
     */
    private boolean pendingStart;

    /**
     * True from onCameraReady until onPause; it decides whether a session starts now or is
     * deferred through pendingStart.
     */
    private boolean resumed;

    /**
     * Set once a verify request is sent, and cleared by cancel and by the failure screen;
     * onLivenessApiResult drops any answer that arrives while it is false.
     */
    private boolean captureActive;

    /**
     * True while a detection session runs. It gates the inactive and timeout results in onPause,
     * stopOnPause and onTimeout.
     */
    private boolean processingActive;

    /**
     * Latest session result. resetDefaults clears it, and the verify answer or prepareResultAndRun
     * fills it. Each notifyClient call passes it along.
     */
    private SessionResult pendingResult;

    /**
     * Frame saved at the last stage change; prepareResultAndRun decodes it into the result image,
     * and null means the result carries no image.
     */
    private byte[] lastFrame;

    // The service holds its listeners weakly; these keep them alive until the answers arrive.
    private FaceListener faceListener;

    private ResultListener resultListener;

    @Override
    protected final boolean startNewSession() {
        throw null;
    }

    /**
     * Reads turnHeadSector for the log before overwriting it, so the message shows both the old
     * and the new sector, then restarts the sector and hint animations for the new target.
     */
    public final void onTargetSectorChanged(final int sector) {
        this.views.faceAreaView.restartSectorAnimation();
        this.views.hintView.restart();
        FaceSdk.getInstance().logger.log("Target sectore changed from " + this.turnHeadSector + " to " + sector);
        this.turnHeadSector = sector;
        this.views.faceAreaView.setTargetSector(sector);
        this.lastMessage = null;
        notifyClient(Status.SECTOR_CHANGED, pendingResult);
    }

    @Override
    protected final void onEncodingFinished(final VideoEncoder encoder, final String outputFilePath, final int sectorIndex, final String videoFileName, final boolean force) {
        // Drops the caller's force flag: force is true exactly when the finishing encoder is not
        // the current videoEncoder, such as one left over from an earlier attempt.
        super.onEncodingFinished(encoder, outputFilePath, sectorIndex, videoFileName, encoder != videoEncoder);
    }

    @Override
    protected final boolean shouldHideSwapButton() {
        return true;
    }

    @Override
    protected final DetectorListener createDetectorListener() {
        // Returning this routes detector events such as onDetectionFinished, onTimeout and
        // onProcessingStageChanged back into this activity.
        return this;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // The null check covers the early return in onCreate, where livenessApi is never created.
        if (livenessApi != null) livenessApi.release();
    }

    /**
     * Not a pure query: each call uses up one attempt by incrementing sectorIndex before
     * comparing. With an attempts count of 2 and sectorIndex at 0, the calls return true, true,
     * false; a count of zero or less allows unlimited retries.
     */
    private boolean canRetry() {
        sectorIndex++;
        int maxRetry = ((Settings) this.configuration).getAttemptsCount();
        boolean result = maxRetry <= 0 || sectorIndex <= maxRetry;
        FaceSdk.getInstance().logger.log("Do user has ability to retry: " + result);
        return result;
    }

    public final void onCancelButtonClicked() {
        FaceSdk.getInstance().logger.log("Click on cancel button in liveness activity");
        this.cancelProcess();
        super.onCloseClicked();
    }

    @Override
    public final void onCloseClicked() {
        FaceSdk.getInstance().logger.log("Click on close button in liveness activity");
        this.cancelProcess();
        super.onCloseClicked();
    }

    @Override
    public final void onCameraReady(final boolean reengineOnly) {
        super.onCameraReady(reengineOnly);
        resumed = true;
        // Both conditions must hold: a start model must already be set, otherwise the service
        // answer will start the session through onSessionStarted later.
        if (this.pendingStart && frameProcessor.getStartModel() != null) {
            this.startLivenessSession();
            this.pendingStart = false;
        }
    }

    @Override
    protected final void showError(final CameraError error) {
        // Only CAMERA_NOT_AVAILABLE maps to its own reason; every other camera error is reported
        // as a missing permission.
        AbortReason reason = error == CameraError.CAMERA_NOT_AVAILABLE ? AbortReason.CAMERA_NOT_AVAILABLE : AbortReason.CAMERA_NO_PERMISSION;
        // The error result is stored as pendingResult, then the session is cleaned up, the result
        // delivered and the activity finished, in that order.
        SessionResult result = this.pendingResult = new SessionResultBuilder().setError(
                new SessionError(reason)
        ).build();
        this.cleanupSession();
        FaceSdk.getInstance().deliverResult(result);
        this.finish();
    }

    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = this.getIntent();
        String url = FaceSdk.getInstance().serviceUrl;
        if (intent != null) {
            // An intent's serviceUrl extra, when present, replaces the SDK-wide URL. A null then
            // falls back to the default below.
            if (intent.hasExtra("serviceUrl")) url = intent.getStringExtra("serviceUrl");
            // Either extra being false ends onCreate here, before the sensor manager, livenessApi
            // and stage processor exist; both extras default to true when absent.
            if (!intent.getBooleanExtra("PermissionGranted", true)
                    || !intent.getBooleanExtra("AnyCameraAvailable", true)) {
                return;
            }
        }
        // Used when neither the SDK nor the intent supplied a URL.
        if (url == null) url = "https://faceapi.vendor.example";

        // Restores the start model after recreation so onStartClicked can continue the same server
        // session.
        if (bundle != null) {
            String strStartModel = bundle.getString(LIVENESS_START_MODEL);
            if (strStartModel != null && !strStartModel.isEmpty()) {
                this.startModel = StartModel.fromJson(strStartModel);
            }
        }
        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // The lambda is kept in faceListener because the factory receives only a weak reference;
        // each start answer goes to onSessionStarted.
        this.livenessApi = LivenessApiFactory.create(url, FaceSdk.getInstance().connectionSettings, new WeakReference<>(faceListener = result -> {
            this.onSessionStarted(result);
        }));
        this.cameraFragment.setPreviewSize(1280, 960);
        SdkUtils.applyDeviceSettings(this.getApplicationContext(), ((Settings) this.configuration).getDeviceSettings());
        this.setupOnboarding();
        // A configured stage processor class is created through its public no-argument
        // constructor; any reflective failure is only logged, and the default processor is used
        // below instead.
        if (((Settings) this.configuration).getStageProcessorClass() != null) {
            try {
                this.stageProcessor = ((Settings) this.configuration).getStageProcessorClass().getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                     InvocationTargetException e) {
                FaceSdk.getInstance().logger.error(e);
            }
        }
        if (this.stageProcessor == null) this.stageProcessor = new DefaultStageProcessor();

        // replace rather than add, so the container holds exactly one stage processor fragment.
        getSupportFragmentManager().beginTransaction().replace(
                Ids.FRAGMENT_CONTAINER,
                this.stageProcessor
        ).commit();
        views.faceAreaView.initialize();
    }

    @Override
    protected final void recreateAfterRotate() {
        // With uploading enabled the detector module is aborted, otherwise only detection is
        // stopped; either way an active session is then ended as inactive by stopOnPause.
        if (uploadEnabled) {
            FaceSdk.getInstance().logger.log("Abort face detector module");
            frameProcessor.abort();
        } else {
            this.stopDetection();
        }
        state = 3;
        this.stopOnPause();
        this.stopProcessing();
    }

    @Override
    protected final void cleanupSession() {
        super.cleanupSession();
        // Base cleanup runs first, then the stage processor is released; stageProcessor can still
        // be null if onCreate returned early.
        if (this.stageProcessor != null) this.stageProcessor.release();
    }

    /**
     * Runs each time the onboarding style emits, so a style change while the screen is visible
     * repaints it; the three message labels share one text key and one colour.
     */
    private void applyOnboardingStyle(OnboardingStyle style) {
        this.views.onboarding.getRoot().setBackgroundColor(style.getColor(ColorKey.ONBOARDING_SCREEN_BACKGROUND, this.getResources()));
        style.applyButtonImage(this.views.onboarding.closeButton, this.getResources(), ImageKey.ONBOARDING_SCREEN_CLOSE_BUTTON);
        style.applyBackgroundColor(this.views.onboarding.startButton, this.getResources(), ColorKey.ONBOARDING_SCREEN_START_BUTTON_BACKGROUND);
        this.views.onboarding.startButton.setTextColor(style.getColor(ColorKey.ONBOARDING_SCREEN_START_BUTTON_TITLE, this.getResources()));
        style.applyButtonText(TextKey.ONBOARDING_SCREEN_START_BUTTON, this, this.views.onboarding.startButton);
        style.applyLabelText(TextKey.ONBOARDING_SCREEN_TITLE_LABEL, this, this.views.onboarding.titleLabel);
        style.applyLabelText(TextKey.ONBOARDING_SCREEN_SUBTITLE_LABEL, this, this.views.onboarding.subtitleLabel);
        style.applyLabelText(TextKey.ONBOARDING_SCREEN_MESSAGE_LABELS, this, this.views.onboarding.firstMessageLabel);
        style.applyLabelText(TextKey.ONBOARDING_SCREEN_MESSAGE_LABELS, this, this.views.onboarding.secondMessageLabel);
        style.applyLabelText(TextKey.ONBOARDING_SCREEN_MESSAGE_LABELS, this, this.views.onboarding.thirdMessageLabel);
        this.views.onboarding.titleLabel.setTextColor(style.getColor(ColorKey.ONBOARDING_SCREEN_TITLE_LABEL_TEXT, this.getResources()));
        int subtitleColor = style.getColor(ColorKey.ONBOARDING_SCREEN_SUBTITLE_LABEL_TEXT, this.getResources());
        this.views.onboarding.subtitleLabel.setTextColor(subtitleColor);
        final int messageColor = style.getColor(ColorKey.ONBOARDING_SCREEN_MESSAGE_LABELS_TEXT, this.getResources());
        this.views.onboarding.firstMessageLabel.setTextColor(messageColor);
        this.views.onboarding.secondMessageLabel.setTextColor(messageColor);
        this.views.onboarding.thirdMessageLabel.setTextColor(messageColor);
        style.applyImage(this.views.onboarding.illuminationImage, getResources(), ImageKey.ONBOARDING_SCREEN_ILLUMINATION);
        style.applyImage(this.views.onboarding.accessoriesImage, getResources(), ImageKey.ONBOARDING_SCREEN_ACCESSORIES);
        style.applyImage(this.views.onboarding.cameraLevelImage, getResources(), ImageKey.ONBOARDING_SCREEN_CAMERA_LEVEL);
    }

    private void setupOnboarding() {
        // The skip list is checked for the onboarding step; when present, the start button is
        // clicked below right after the screen is shown.
        boolean skipOnboarding = Arrays.asList(((Settings) this.configuration).getSkipSteps()).contains(Step.ONBOARDING_STEP);
        SharedPreferences prefs = this.getSharedPreferences("FaceSDK", MODE_PRIVATE);
        Observer<OnboardingStyle> observer = this::applyOnboardingStyle;
        // Writes go_button_state as true the first time it is found unset.
        if (!prefs.getBoolean("go_button_state", false)) {
            prefs.edit().putBoolean("go_button_state", true).apply();
        }
        // Observes with the activity as lifecycle owner; the close and start handlers also remove
        // the observer explicitly once the screen is dismissed.
        FaceSdk.getInstance().getCustomization().getOnboardingStyle().observe(this, observer);
        this.views.onboarding.getRoot().setVisibility(View.VISIBLE);
        this.views.onboarding.getRoot().setOnClickListener(LivenessCaptureActivity::ignoreClick);
        this.views.onboarding.closeButton.setOnClickListener(v -> this.onCloseButtonClicked(observer, v));
        this.views.onboarding.startButton.setOnClickListener(v -> this.onStartClicked(observer, v));
        if (skipOnboarding) {
            this.views.onboarding.startButton.performClick();
        }
    }

    // Swallows clicks so they do not reach the views under the onboarding screen
    private static void ignoreClick(View v) {
    }

    /**
     * Stops style updates before closing, which cancels the session through onCloseClicked.
     */
    private void onCloseButtonClicked(Observer<OnboardingStyle> observer, View v) {
        FaceSdk.getInstance().getCustomization().getOnboardingStyle().removeObserver(observer);
        onCloseClicked();
    }

    /**
     * Hides onboarding and either reuses a restored session id or calls prepareSession, whose
     * answer later arrives in onSessionStarted.
     */
    private void onStartClicked(Observer<OnboardingStyle> observer, View v) {
        notifyClient(Status.START, pendingResult);
        this.views.onboarding.getRoot().setVisibility(View.INVISIBLE);
        FaceSdk.getInstance().getCustomization().getOnboardingStyle().removeObserver(observer);
        if (startModel != null && startModel.sessionId != null) {
            // The restored model goes to the frame processor first, because onCameraReady only
            // starts a deferred session once a start model is set.
            frameProcessor.setStartModel(startModel);
            if (resumed) this.startLivenessSession();
            else pendingStart = true;
        } else {
            this.prepareSession();
        }
    }

    /**
     * Runs on the handler after prepareResultAndRun has stored a PROCESSING_TIMEOUT result. It
     * shows the retry screen while attempts remain; otherwise it delivers that stored result.
     */
    private void showTimeoutResult() {
        if (this.canRetry()) {
            FaceSdk.getInstance().logger.log("Show result by timeout");
            showFailedResult(new int[]{Constants.FAILURE_REASON, Constants.FAILURE_ADVICE});
        } else {
            notifyResult(this.pendingResult);
        }
    }

    /**
     * Only acts while processing is active: it stops the animations, then builds an
     * APPLICATION_INACTIVE result off the main thread before showing it.
     */
    private void stopOnPause() {
        if (!processingActive) return;
        FaceSdk.getInstance().logger.log("Stop liveness by pause in background");
        this.views.faceAreaView.stop();
        this.views.hintView.stop();
        this.runInBackground(AbortReason.APPLICATION_INACTIVE, () -> {
            this.showInactiveResultAgain();
        });
    }

    private void showInactiveResultAgain() {
        if (this.canRetry()) {
            FaceSdk.getInstance().logger.log("Show result by application inactive");
            showFailedResult(new int[]{Constants.FAILURE_REASON, Constants.FAILURE_ADVICE});
        } else {
            this.notifyResult(this.pendingResult);
        }
    }

    @Override
    public final void onTimeout() {
        FaceSdk.getInstance().logger.log("timeout from Core");
        // state is set before calling super, and abortOperation below runs even when processing
        // was not active, so the session is completed in both cases.
        state = 2;
        super.onTimeout();
        if (this.processingActive) {
            FaceSdk.getInstance().logger.log("Stop liveness");
            this.views.faceAreaView.stop();
            this.views.hintView.stop();
            this.runInBackground(AbortReason.PROCESSING_TIMEOUT, () -> {
                this.showTimeoutResult();
            });
        }
        abortOperation(frameProcessor.getStartModel());
    }

    /**
     * Posted with a delay from onSessionReset; it asks the service for a fresh session and
     * switches the layouts back from the result view to the camera view.
     */
    private void resetToReady() {
        state = 0;
        this.prepareSession();
        views.cameraLayout.setVisibility(View.VISIBLE);
        views.hintLayout.setVisibility(View.VISIBLE);
        views.resultLayout.setVisibility(View.INVISIBLE);
        if (views != null) views.faceAreaView.invalidate();
    }

    @Override
    public final void onSessionReset() {
        super.onSessionReset();
        views.faceAreaView.reset();
        uiFragment.clearHint();
        uiFragment.setHint(FaceSdk.getInstance().getLocalizedString(this.getApplicationContext(), textSource, Constants.HINT_RESTART));
        // The detector is aborted and the start model cleared, so frames are not tied to the old
        // session while resetToReady waits 300 ms to request a new one.
        frameProcessor.abort();
        state = 3;
        this.stopProcessing();
        frameProcessor.setStartModel(null);
        this.handler.postDelayed(this::resetToReady, 300L);
    }

    private void showInactiveResult() {
        if (this.canRetry()) {
            FaceSdk.getInstance().logger.log("Show result by application inactive");
            this.showFailedResult(new int[]{Constants.FAILURE_REASON, Constants.FAILURE_ADVICE});
        } else {
            this.notifyResult(this.pendingResult);
        }
    }

    @Override
    public final void onDetectionFinished() {
        super.onDetectionFinished();
        FaceSdk.getInstance().logger.log("face detection finished");
        uiFragment.clearHint();
        notifyClient(Status.PROCESSING, pendingResult);
        this.stageProcessor.showProcessing();
        StartModel startModel = frameProcessor.getStartModel();
        // The session is completed here unless upload is synchronous and video upload is possible;
        // abortOperation uses the same test.
        if (((Settings) this.configuration).getUploadMode() != UploadMode.SYNCHRONOUS_UPLOAD || !frameProcessor.canUploadVideo()) {
            frameProcessor.completeSession(startModel);
        }
    }

    @Override
    public final void onFrameProcessingFailed() {
        // The result carries only the PROCESSING_FRAME_FAILED error; notifyResult delivers it and
        // finishes, since its liveness is not PASSED.
        notifyResult(new SessionResultBuilder().setError(new SessionError(AbortReason.PROCESSING_FRAME_FAILED)).build());
    }

    @Override
    protected final void showHint(Status hintMsg) {
        notifyClient(hintMsg, pendingResult);
    }

    /**
     * A null start model means no server session exists, so nothing is sent. Otherwise the session
     * id and token are copied into the request and a result listener is registered before verify
     * is called.
     */
    public final void onFaceDetectionComplete(VerifyRequest params, StartModel startModel) {
        if (startModel == null) {
            FaceSdk.getInstance().logger.log("Skip completion, liveness session is not started");
            return;
        }
        FaceSdk.getInstance().logger.log("face detection complete, public key: " + params.publicKey);
        // Set before verify so that onLivenessApiResult accepts the answer; a cancel or failure
        // screen in between clears it again.
        captureActive = true;
        this.livenessApi.setConnectionSettings(FaceSdk.getInstance().connectionSettings);
        // The listener is kept in a field because livenessApi holds only a weak reference to it.
        this.livenessApi.setResultListener(new WeakReference<>(resultListener = result -> {
            this.onLivenessApiResult(params, result);
        }));
        params.sessionId = startModel.sessionId;
        params.token = startModel.token;
        this.livenessApi.verify(this.getApplicationContext(), params);
    }

    /**
     * A start answer carrying an error is delivered as the final result. Otherwise the model is
     * stored both here and in the frame processor, and the session starts now or waits for
     * onCameraReady.
     */
    private void onSessionStarted(StartModel result) {
        SessionError error = result.error;
        if (error != null) {
            this.notifyResult(new SessionResultBuilder().setError(error).build());
            return;
        }
        frameProcessor.setStartModel(this.startModel = result);
        FaceSdk.getInstance().setSessionId(result.sessionId);
        if (!resumed) pendingStart = true;
        else startLivenessSession();
    }

    private void startLivenessSession() {
        // Clears pendingResult and lastFrame before the base session starts, so nothing from a
        // previous attempt leaks into the new one.
        this.resetDefaults();
        boolean hasSession = super.startNewSession();
        // If the base class cannot start a session, a SESSION_START_FAILED result is delivered and
        // the activity finishes.
        if (!hasSession) {
            SessionResult result = new SessionResultBuilder().setError(new SessionError(AbortReason.SESSION_START_FAILED)).build();
            this.cleanupSession();
            FaceSdk.getInstance().deliverResult(result);
            this.finish();
            return;
        }
        frameIgnored = false;
        this.processingActive = true;
        uiFragment.setHint(FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Constants.HINT_SESSION_STARTED));
    }

    private void resetDefaults() {
        FaceSdk.getInstance().logger.log("Set up default values");
        // Uploading counts as enabled for every mode except NOT_UPLOAD, including asynchronous
        // upload.
        uploadEnabled = ((Settings) this.configuration).getUploadMode() != UploadMode.NOT_UPLOAD;
        frameProcessor.reset();
        pendingResult = null;
        lastFrame = null;
    }

    private void onLivenessApiResult(VerifyRequest params, ApiResult result) {
        FaceSdk.getInstance().logger.log("Liveness api callback called");
        // processingActive is cleared even when the answer is then ignored because captureActive
        // is false.
        processingActive = false;
        if (!captureActive) return;
        String sessionId = result.getResult().getSessionId();
        // If videoQueue already maps this session id to a file, the video is sent now; otherwise
        // an entry with the session id as both key and value is stored.
        String videoFileName = videoQueue.get(sessionId);
        if (videoFileName != null) {
            sendLivenessVideo(videoEncoder, videoFileName, sessionId, sectorIndex);
        } else {
            videoQueue.put(sessionId, sessionId);
        }
        FaceSdk.getInstance().logger.log("Ready to send video: " + sessionId);
        // The video handling above still runs even if the activity has already finished; only the
        // UI steps below are skipped.
        if (finished) {
            FaceSdk.getInstance().logger.log("Activity has already finished");
            return;
        }
        if (params.image == null) {
            FaceSdk.getInstance().logger.log("Base64 image is null");
            return;
        }
        this.pendingResult = result.getResult();
        if (forcedOrientation) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Short-circuit order matters: canRetry, which uses up an attempt, is only called for a
        // non-final result.
        if (result.isFinal() || !this.canRetry()) {
            this.notifyResult(this.pendingResult);
        } else {
            this.showFailedResult(result.getFailureReasons());
        }
    }

    private void runInBackground(AbortReason reason, Runnable runnable) {
        // Each call creates a new single-thread executor, so the result bitmap is built off the
        // calling thread; it is shut down once that task has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            this.prepareResultAndRun(reason, runnable);
        });
        executor.shutdown();
    }

    /**
     * Reports RETRY, returns the UI from the result view to the camera view and requests a new
     * session through prepareSession.
     */
    public final void restartSession() {
        notifyClient(Status.RETRY, pendingResult);
        FaceSdk.getInstance().logger.log("Restart liveness session");
        this.state = 0;
        this.uiFragment.setFaceFrameVisible(true);
        this.views.faceAreaView.reset();
        this.uiFragment.clearHint();
        this.uiFragment.setHint(FaceSdk.getInstance().getLocalizedString(this.getApplicationContext(), textSource, Constants.HINT_RESTART));
        this.prepareSession();
        this.views.cameraLayout.setVisibility(View.VISIBLE);
        this.views.hintLayout.setVisibility(View.VISIBLE);
        this.views.resultLayout.setVisibility(View.INVISIBLE);
        if (views != null) views.faceAreaView.invalidate();
    }

    /**
     * Stops the animations and completes the session under the same upload condition as
     * onDetectionFinished.
     */
    public final void abortOperation(StartModel startModel) {
        FaceSdk.getInstance().logger.log("Abort operation called");
        this.views.faceAreaView.stop();
        this.views.hintView.stop();
        if (((Settings) this.configuration).getUploadMode() != UploadMode.SYNCHRONOUS_UPLOAD || !frameProcessor.canUploadVideo()) {
            frameProcessor.completeSession(startModel);
        }
    }

    private void notifyResult(SessionResult result) {
        // A null or late result is only logged, so repeated cancel and timeout paths cannot
        // deliver twice after finishing.
        if (finished) {
            FaceSdk.getInstance().logger.log("Notify with results to already finished activity");
            return;
        }
        if (result == null) {
            FaceSdk.getInstance().logger.log("Notify with null response");
            return;
        }
        Logger logger = FaceSdk.getInstance().logger;
        SessionError error = result.getError();
        logger.log("Notify with results, liveness: " + result.getLiveness() + ", error: " + (error == null ? "no error" : error.getCode()));
        // A result that is not PASSED, or a skipped success step, is delivered at once. A PASSED
        // result first shows the success screen and is delivered after 1 s.
        if (result.getLiveness() != LivenessStatus.PASSED || Arrays.asList(((Settings) this.configuration).getSkipSteps()).contains(Step.SUCCESS_STEP)) {
            this.cleanupSession();
            FaceSdk.getInstance().deliverResult(result);
            this.finish();
        } else {
            this.stageProcessor.showSuccess();
            notifyClient(Status.SUCCESS, result);
            // new Handler() binds to the calling thread's Looper, so this branch must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(() -> {
                this.finishWithResult(result);
            }, 1000L);
        }
    }

    /**
     * Reads pendingResult when it runs, so it sees the result prepareResultAndRun has just built.
     */
    private void finishWithStoredResult() {
        this.notifyResult(pendingResult);
    }

    /**
     * Posted one second after a stage change; frames are processed again from then on.
     */
    private void resumeFrameProcessing() {
        this.frameIgnored = false;
        this.frameProcessor.resume();
    }

    /**
     * Delivers without cleanup or finish; on the back-button path, onBackPressed does the cleanup.
     */
    private void notifyStoredResult() {
        FaceSdk.getInstance().deliverResult(pendingResult);
    }

    private void cancelByBackButton() {
        FaceSdk.getInstance().logger.log("Cancel process by back button");
        this.captureActive = false;
        this.processingActive = false;
        // An existing result is delivered as is; otherwise a CANCELLED result is built in the
        // background and delivered from the handler.
        if (pendingResult != null) {
            FaceSdk.getInstance().deliverResult(pendingResult);
        } else {
            this.runInBackground(AbortReason.CANCELLED, () -> {
                this.notifyStoredResult();
            });
        }
    }

    private void cancelProcess() {
        FaceSdk.getInstance().logger.log("Cancel process");
        this.captureActive = false;
        this.processingActive = false;
        // An existing result goes through notifyResult, so a PASSED one still shows the success
        // screen; with none, a CANCELLED result is built first.
        SessionResult result = this.pendingResult;
        if (result != null) {
            this.notifyResult(result);
        } else {
            this.runInBackground(AbortReason.CANCELLED, () -> {
                this.finishWithStoredResult();
            });
        }
        // The detector is aborted right after the result request, whether that request ran now or
        // was handed to the background thread.
        this.frameProcessor.abort();
    }

    @Override
    public final void onBackPressed() {
        // super.onBackPressed runs before the cancel, and cleanupSession runs at once, while a
        // CANCELLED result may still be built later on the background thread.
        super.onBackPressed();
        this.cancelByBackButton();
        cleanupSession();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        resumed = false;
        // Sensors are always unregistered on pause; onResume registers them again.
        if (this.sensorManager != null) this.sensorManager.unregisterListener(this);
        if (!processingActive) return;
        FaceSdk.getInstance().logger.log("Called onPause activity");
        // Detection is aborted and processingActive cleared before the inactive result is built,
        // so the detector and a later pause see no active session.
        state = 3;
        if (processingActive) {
            FaceSdk.getInstance().logger.log("Abort face detector module, pause activity");
            frameProcessor.abort();
            processingActive = false;
            FaceSdk.getInstance().logger.log("Stop liveness by pause in background");
            this.views.faceAreaView.stop();
            this.views.hintView.stop();
            this.runInBackground(AbortReason.APPLICATION_INACTIVE, () -> {
                this.showInactiveResult();
            });
        }
        this.stopProcessing();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The sensor manager is null when onCreate returned early; each sensor is registered only
        // if the device has it.
        if (this.sensorManager == null) return;
        Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null)
            this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        Sensor magneticField = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticField != null)
            this.sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FaceSdk.getInstance().logger.log("onSaveInstanceState = " + this.getVideoFileName());
        if (this.startModel != null) {
            // Only the raw JSON is stored; onCreate rebuilds the model from it, and a model
            // without JSON is not saved.
            String savedStartModel = this.startModel.json;
            if (savedStartModel != null) {
                outState.putSerializable(LIVENESS_START_MODEL, savedStartModel);
            }
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only the first three values of each event are kept, one array per sensor type.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, this.accelerometerValues, 0, this.accelerometerValues.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, this.magnetometerValues, 0, this.magnetometerValues.length);
        }
        float[] rotationMatrix = new float[9];
        // Orientation is recomputed on every event from the most recent reading of each sensor.
        SensorManager.getRotationMatrix(rotationMatrix, null, this.accelerometerValues, this.magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, this.orientationAngles);
    }

    /**
     * Converts radians to degrees, with pitch negated: a stored pitch of -π/6 is written as 30.
     * JSONObject.put throws for NaN or infinite doubles, and in that case null is returned.
     */
    @Override
    protected final String getDeviceOrientationJson() {
        if (this.orientationAngles == null) return null;
        JSONObject json = new JSONObject();
        String result = null;
        try {
            json.put("yaw", Math.toDegrees(this.orientationAngles[0]));
            json.put("pitch", -Math.toDegrees(this.orientationAngles[1]));
            json.put("roll", Math.toDegrees(this.orientationAngles[2]));
            result = json.toString();
        } catch (JSONException e) {
            FaceSdk.getInstance().logger.error(e);
        }
        return result;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected final String getSessionToken() {
        // A token from settings takes precedence; the start model's token is used only when
        // settings give none.
        String settingsToken = ((Settings) this.configuration).getToken();
        StartModel startModel = this.frameProcessor.getStartModel();
        if (settingsToken != null) return settingsToken;
        else return startModel == null ? null : startModel.token;
    }

    /**
     * This and the other camera and face-size overrides below supply no value (null).
     */
    @Override
    protected final Integer getMaxFaceSize() {
        return null;
    }

    @Override
    protected final Float getMinBrightness() {
        return null;
    }

    @Override
    protected final Float getMaxBrightness() {
        return null;
    }

    @Override
    protected final int getDetectorMode() {
        // Passive liveness selects detector mode 3; every other liveness type selects mode 1.
        return ((Settings) this.configuration).getLivenessType() == LivenessMode.PASSIVE ? 3 : 1;
    }

    @Override
    protected final Float getTargetBrightness() {
        return null;
    }

    @Override
    protected final Integer getMinFaceSize() {
        return null;
    }

    @Override
    protected final Float getSaturation() {
        return null;
    }

    @Override
    protected final Float getExposureValue() {
        return null;
    }

    @Override
    protected final Integer getIsoValue() {
        return null;
    }

    @Override
    protected final Integer getShutterSpeed() {
        return null;
    }

    /**
     * Sync mode sends the video at once; async mode queues it until the verify answer.
     */
    @Override
    protected final boolean canEncodeVideo() {
        return isSynchronousUpload();
    }

    @Override
    protected final String getVideoFileName() {
        // The session id doubles as the video file name; it is null until a start model is set.
        return frameProcessor.getStartModel() != null ? frameProcessor.getStartModel().sessionId : null;
    }

    @Override
    protected final boolean isSynchronousUpload() {
        return ((Settings) this.configuration).getUploadMode() == UploadMode.SYNCHRONOUS_UPLOAD;
    }

    /**
     * Saves the frame for result images, switches the face area to the near stage and ignores
     * frames for one second before resumeFrameProcessing turns them back on.
     */
    public final void onProcessingStageChanged(byte[] lastImageFrame, int turnHeadSector) {

        FaceSdk.getInstance().logger.log("Processing state changed");
        this.views.faceAreaView.setFaceHoldStill(false);
        this.turnHeadSector = turnHeadSector;
        this.views.faceAreaView.setTargetSector(turnHeadSector);
        FaceSdk.getInstance().logger.log("Moved to new stage");
        notifyClient(Status.NEXT_STAGE, pendingResult);
        lastFrame = lastImageFrame;
        this.views.faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        uiFragment.clearHint();
        uiFragment.setFaceFrameVisible(false);
        frameIgnored = true;
        this.handler.postDelayed(this::resumeFrameProcessing, 1000L);
    }

    private void prepareSession() {
        notifyClient(Status.PREPARING, pendingResult);
        // The old start model is cleared before the request, so no frame is tied to a stale
        // session while the answer, handled by onSessionStarted, is pending.
        frameProcessor.setStartModel(null);
        livenessApi.startSession(this.getSessionToken(), ((Settings) this.configuration).getLivenessType(), SdkUtils.getDeviceInfo(this.getApplicationContext()), SdkUtils.getAppInfo(this.getApplicationContext()));
    }

    /**
     * Does nothing once the activity has finished. Clearing captureActive makes a late verify
     * answer be ignored while the failure screen is up.
     */
    private void showFailedResult(int[] reasons) {
        if (finished) {
            FaceSdk.getInstance().logger.log("Skip show liveness results when activity has finished");
        } else {
            notifyClient(Status.FAILED, pendingResult);
            captureActive = false;
            stageProcessor.showFailure(reasons);
            views.cameraLayout.setVisibility(View.INVISIBLE);
            views.hintLayout.setVisibility(View.INVISIBLE);
            views.resultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the executor thread and reads the whole file into memory before handing the bytes to
     * the frame processor.
     */
    private void uploadVideoFile(File file) {
        byte[] fileData = FileUtils.readBytes(file);
        frameProcessor.uploadVideo(fileData);
    }

    @Override
    protected final void sendLivenessVideo(VideoEncoder encoder, String outputFilePath, String videoFileName, int sectorIndex) {
        File file = new File(outputFilePath);
        // Nothing is sent when the encoded file is absent.
        if (!file.exists()) return;
        // Synchronous mode with upload possible sends the bytes through the frame processor on a
        // new thread; otherwise the base class handles the file.
        if (((Settings) this.configuration).getUploadMode() == UploadMode.SYNCHRONOUS_UPLOAD && frameProcessor.canUploadVideo()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                this.uploadVideoFile(file);
            });
            executor.shutdown();
        } else {
            super.sendLivenessVideo(encoder, outputFilePath, videoFileName, sectorIndex);
        }
    }

    /**
     * Runs on the executor thread. It decodes lastFrame at the camera frame size and rotates it by
     * the sensor orientation, so a 1280x960 frame rotated 90 becomes 960x1280. The result is
     * stored in pendingResult, and then the follow-up is posted to the handler's thread.
     */
    private void prepareResultAndRun(AbortReason reason, Runnable runnable) {
        SessionResultBuilder builder = new SessionResultBuilder();
        String token = getSessionToken();
        String videoFileName = getVideoFileName();
        SessionError sessionError = new SessionError(reason);
        Bitmap[] bitmaps;
        byte[] frame = this.lastFrame;
        if (frame == null) {
            bitmaps = null;
        } else {
            int width = this.cameraFragment.getFrameWidth();
            int height = this.cameraFragment.getFrameHeight();
            int orientation = this.cameraFragment.getSensorOrientation();
            Bitmap bitmap = BitmapUtils.decodeFrame(frame, width, height);
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmaps = new Bitmap[1];
            bitmaps[0] = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        this.pendingResult = builder.setData(token, videoFileName, sessionError, bitmaps).build();
        this.handler.post(runnable);
    }

    /**
     * Used for a PASSED result after the success delay: cleanup first, then delivery, then finish.
     */
    private void finishWithResult(SessionResult result) {
        this.cleanupSession();
        FaceSdk.getInstance().deliverResult(result);
        this.finish();
    }

    /**
     * Static, so it reads only SDK-wide state; with no callback set, the status is only logged.
     */
    protected static void notifyClient(Status status, SessionResult results) {
        FaceSdk.getInstance().logger.log("NotifyClient " + status);
        Notification notification = new Notification.Builder().set(status, results).build();
        FaceSdk sdk = FaceSdk.getInstance();
        sdk.logger.log("Notify client with notification: status=" + notification.getStatus());
        Callback listener = sdk.notificationCallback;
        if (listener != null) listener.onNotification(notification);
    }
}
