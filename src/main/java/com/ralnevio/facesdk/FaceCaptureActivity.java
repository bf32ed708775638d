/*
 * Runs a camera-based face capture screen. onCreate reads a parcelable configuration from the
 * launching intent, fixes the screen orientation, and adds the camera and UI fragments. It also
 * builds a FaceDetector and an upload client, then observes customization and overlay data.
 * Preview frames reach onFrame, get a JSON camera-state document, and go to the detector; the
 * detector callbacks update the oval, sector and hint views and end the capture. startNewSession
 * sets up the detector from camera geometry, lays out the oval and sector views, and may start
 * video recording whose encoded files are uploaded or queued. Subclasses supply the detector mode,
 * hints, errors, session data and several camera values.
 */
package com.ralnevio.facesdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import camera.BaseCameraActivity;
import camera.CameraFragment;
import camera.CameraListener;
import camera.Localizer;

import com.ralnevio.common.customization.CustomizationApplier;
import com.ralnevio.facesdk.view.FaceAreaView;

import config.FaceCaptureConfiguration;
import config.FaceOverlayData;

import detector.ApiClientBuilder;
import detector.DetectorListener;
import detector.DetectorParams;
import detector.FaceCaptureLayout;
import detector.FaceDetector;
import detector.FaceMessage;
import detector.LivenessApiClient;
import detector.MovementControlParams;
import detector.ProcessingStage;
import detector.SessionResult;

import error.FaceCaptureException;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import model.CameraError;
import o0.Status;
import model.ErrorCode;
import model.ScreenOrientation;

import network.NetworkListener;
import network.RequestInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import res.Dimens;
import res.Ids;
import res.Strings;

import result.CaptureResult;
import result.ResultBuilder;

import ui.DefaultFaceCaptureUi;
import ui.FaceCaptureUi;

import util.BrightnessCalculator;
import util.DeviceInfo;

import video.VideoEncoder;

/**
 * Abstract base that acts as camera, UI and detector listener at once. The abstract hooks at the
 * bottom are filled in by each concrete capture screen.
 */
public abstract class FaceCaptureActivity extends BaseCameraActivity implements CameraListener, FaceCaptureUi.Listener, DetectorListener {
    /**
     * Built in onCreate and stopped by stopDetection. Released on destroy, back press, close click
     * and camera-permission denial.
     */
    protected FaceDetector frameProcessor;
    /**
     * Starts true, so onFrame records frames but feeds none to the detector until this is cleared.
     * stopDetection and onSwapCameraClick set it back to true.
     */
    protected boolean frameIgnored = true;
    /**
     * Limits the "ignoring" log to the first five gated frames in a row; it is reset to 0 once a
     * frame passes the gate.
     */
    protected int ignoredFrameCount = 0;
    protected FaceCaptureConfiguration configuration;
    /**
     * -1 means no camera was chosen. onCreate replaces any out-of-range value with the first front
     * camera found.
     */
    protected int cameraId = -1;
    /**
     * Filled from the Camera API in onCreate and used to wrap the index when swapping cameras.
     */
    protected int cameraCount;
    /**
     * Main-thread handler; onDestroy drops all its pending callbacks.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Screen-light state used when the torch does not apply; isLightEnabled also reports true
     * while the torch is on.
     */
    protected boolean lightEnabled;
    /**
     * Window brightness captured in onResume. It is written back in onPause and handed to the UI
     * when the screen light toggles.
     */
    protected float savedBrightness;
    /**
     * Set by finish(), so a later onResume finishes again instead of resuming capture.
     */
    protected boolean finished;

    /**
     * True while the oval animation runs; onFaceMessage skips hints and overlays until the
     * animation callback clears it.
     */
    boolean processing;
    /**
     * Previous detector message, so each hint is shown only when the message changes;
     * startNewSession resets it to null.
     */
    protected FaceMessage lastMessage;

    FaceCaptureUi uiFragment;
    private LivenessApiClient apiClient;

    /**
     * Maps a video file name to its encoded output path when the upload is deferred. A second
     * entry for the same name replaces the path.
     */
    protected HashMap<String, String> videoQueue;
    /**
     * Display rotation in degrees, used by onFrame to spot a 180-degree flip. onCreate sets it
     * only when the configuration lists orientations.
     */
    private int lastRotation;
    protected int sectorIndex = 1;
    /**
     * True when the configured orientations are not exactly one of portrait or landscape. The
     * screen then follows the device until onDetectionCompleted locks it.
     */
    protected boolean forcedOrientation = false;

    protected FaceCaptureLayout views;

    /**
     * Sector number shown for TurnHead messages in place of the number the detector reports.
     */
    protected int turnHeadSector;

    /**
     * Held in a field so cleanupSession can remove the same observer instance it registered.
     */
    private final Observer<FaceOverlayData> resultObserver = result -> applyResult(result);

    private void applyResult(FaceOverlayData result) {
        views.faceAreaView.update(result);
    }

    /**
     * A non-null document is applied to the top and bottom containers, wiring the swap listener
     * into them; null empties both containers.
     */
    private void applyCustomization(final JSONObject customization) {
        if (customization != null) {
            CustomizationApplier.apply(views.topContainer, views.bottomContainer, customization, swapClickListener);
        } else {
            views.topContainer.removeAllViews();
            views.bottomContainer.removeAllViews();
        }
    }

    /**
     * Converts the Surface rotation constant to degrees; any other value is treated as 0.
     */
    private int getDisplayRotation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * The observer is bound to this activity's lifecycle. If the SDK returns no LiveData, nothing
     * is observed.
     */
    private void observeCustomization() {
        LiveData<JSONObject> liveData = FaceSdk.getInstance().getLiveData().getCustomization();

        if (liveData != null) {
            liveData.observe(this, customization -> applyCustomization(customization));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FaceSdk.getInstance().logger.debug("onCreate in parent activity");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            this.configuration = intent.getParcelableExtra("configuration");
        }

        // Orientation cases: portrait only gives locked portrait, mode 0. Landscape only gives
        // reverse landscape (mode 1) when the display is at 270, else landscape (mode 2). Any
        // other mix leaves orientation unspecified and takes the mode from the current rotation:
        // 270 gives 1, 90 gives 2, anything else 0.
        if (this.configuration != null && this.configuration.getOrientations() != null && this.configuration.getOrientations().length > 0) {
            boolean isLandscape = Arrays.asList(configuration.getOrientations()).contains(ScreenOrientation.LANDSCAPE);
            boolean isPortrait = Arrays.asList(configuration.getOrientations()).contains(ScreenOrientation.PORTRAIT);
            int rotation = getDisplayRotation();
            if (isPortrait && !isLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationMode = 0;
            } else if (!isPortrait && isLandscape) {
                if (rotation == 270) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    orientationMode = 1;
                } else {
                    orientationMode = 2;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                forcedOrientation = true;
                FaceSdk.getInstance().logger.debug("orientation " + rotation);

                if (rotation == 270) {
                    orientationMode = 1;
                } else if (rotation == 90) {
                    orientationMode = 2;
                } else {
                    orientationMode = 0;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // Only this branch records the starting rotation; the default branch keeps
            // lastRotation at 0.
            lastRotation = rotation;
        } else {
            // With no configuration or an empty orientation list, the screen is locked to
            // portrait, mode 0.
            orientationMode = 0;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Inflated after the orientation request; every later step writes into these views.
        views = FaceCaptureLayout.inflate(getLayoutInflater());
        videoQueue = new HashMap<>();

        // On Android 10 and later, the system's forced dark mode is turned off for this window's
        // views, so its colours are not inverted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        }

        setContentView(views.getRoot());

        // The configured camera id is taken first; the info view is hidden when the configuration
        // turns it off.
        if (intent != null && this.configuration != null) {
            this.cameraId = this.configuration.getCameraId();
            if (!this.configuration.isInfoVisible()) {
                views.infoView.setVisibility(View.GONE);
            }
        }

        boolean hasCameraPermission = true;
        boolean hasCamera = true;

        // Both extras default to true, so an intent without them goes on to open the camera.
        if (intent != null) {
            hasCameraPermission = intent.getBooleanExtra("PermissionGranted", true);
            hasCamera = intent.getBooleanExtra("AnyCameraAvailable", true);
        }

        // On a missing permission or camera, the subclass shows the error and onCreate stops
        // before the fragments, detector and client exist. This is why onDestroy checks
        // frameProcessor for null.
        if (!hasCameraPermission) {
            showError(CameraError.CAMERA_NO_PERMISSION);
            return;
        } else if (!hasCamera) {
            showError(CameraError.CAMERA_NOT_AVAILABLE);
            return;
        }

        // Camera 1.0 API
        cameraCount = Camera.getNumberOfCameras();
        // Looks for the first front-facing camera, but only when no id was configured (cameraId is
        // -1). Otherwise nothing matches and firstCameraId stays -1.
        int firstCameraId = -1;
        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (cameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                firstCameraId = i;
                break;
            }
        }

        // Example: with no configured id and a front camera at index 1 of 2, cameraId becomes 1.
        if (cameraId < 0 || cameraId >= cameraCount) {
            cameraId = firstCameraId;
        }

        views.faceAreaView.setBackgroundOverlayTransparent(false);

        // Fragments are first looked up by tag, so after the activity is recreated the existing
        // ones are reused instead of added a second time.
        FragmentManager fm = this.getSupportFragmentManager();
        cameraFragment = (CameraFragment) fm.findFragmentByTag("cameraFragmentTag");
        uiFragment = (FaceCaptureUi) fm.findFragmentByTag("uiTag");
        if (cameraFragment == null) {
            // add the fragment
            cameraFragment = new CameraFragment();
            // The chosen id is published as a string through DeviceInfo and passed to the fragment
            // under the "cameraID" argument.
            DeviceInfo.currentCameraId = String.valueOf(cameraId);
            Bundle bundle = new Bundle();
            bundle.putInt("cameraID", cameraId);
            cameraFragment.setArguments(bundle);
            fm.beginTransaction().add(Ids.cameraContainer, cameraFragment, "cameraFragmentTag").commit();
        }
        // A configured UI class is created through its public no-argument constructor. Any
        // reflection failure is logged, and the default UI is used instead.
        if (uiFragment == null) {
            if (configuration != null && configuration.getUiFragmentClass() != null) {
                try {
                    uiFragment = configuration.getUiFragmentClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    FaceSdk.getInstance().logger.error(e);
                }
            }
            if (uiFragment == null) {
                uiFragment = new DefaultFaceCaptureUi();
            }
            fm.beginTransaction().add(Ids.uiContainer, uiFragment, "uiTag").commit();
        }
        // The detector gets the subclass's mode and the listener from createDetectorListener, not
        // necessarily this activity.
        int detectorMode = this.getDetectorMode();
        DetectorListener detectorListener = createDetectorListener();
        frameProcessor = new FaceDetector(detectorMode, detectorListener);

        cameraFragment.setContinuousFocus(true);

        // Requests a 1280x720 preview; startNewSession later reads the actual frame size back from
        // the fragment.
        cameraFragment.setPreviewSize(1280, 720);

        cameraFragment.setFrameMode(Build.VERSION.SDK_INT >= 26 ? 3 : 4);

        // If the localizer reference has been cleared, get() returns null and textSource becomes
        // null.
        Reference reference = FaceSdk.getInstance().getLocalizerRef();
        if (reference != null) {
            textSource = (Localizer) reference.get();
        }

        // The processing overlay texts are localized once here, before that overlay is ever shown.
        views.processingLayout.titleText.setText(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.processingTitle));
        views.processingLayout.subtitleText.setText(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.processingSubtitle));
        views.processingLayout.messageText.setText(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.processingMessage));
        views.processingLayout.detailText.setText(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.processingDetail));
        views.processingLayout.noteText.setText(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.processingNote));
        views.processingLayout.footerText.setText(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.processingFooter));

        // Draws the sector surface above the other views in the window.
        views.sectorView.setZOrderOnTop(true);

        String serviceUrl = FaceSdk.getInstance().serviceUrl;

        // An intent's serviceUrl extra, when present, replaces the SDK value. A null result then
        // falls back to the fixed default below.
        if (intent != null && intent.hasExtra("serviceUrl")) {
            serviceUrl = intent.getStringExtra("serviceUrl");
        }

        if (serviceUrl == null) {
            serviceUrl = "https://api.example";
        }

        // Interceptor and listener come from SDK references; a cleared reference hands null to the
        // builder.
        ApiClientBuilder builder = new ApiClientBuilder(serviceUrl);

        Reference reference2 = FaceSdk.getInstance().interceptorRef;
        if (reference2 != null)
            builder.setInterceptor((RequestInterceptor) reference2.get());

        reference2 = FaceSdk.getInstance().listenerRef;
        if (reference2 != null)
            builder.setListener((NetworkListener) reference2.get());

        apiClient = builder.build();

        // Subscribed last, after the containers that customization fills exist.
        observeCustomization();
    }

    @Override
    protected void onPause() {
        // Stops the sector view animation and puts back the brightness saved in onResume, undoing
        // any screen-light change.
        FaceSdk.getInstance().logger.debug("onPause in base activity");
        super.onPause();
        views.sectorView.stop();

        // restore brightness
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = savedBrightness;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onResume() {
        FaceSdk.getInstance().logger.debug("onResume in base activity");
        super.onResume();
        // After finish() has run, resuming only finishes again and does not save brightness.
        if (finished) {
            finish();
            return;
        }

        // remember the brightness to restore it in onPause()
        FaceSdk.getInstance().logger.debug("screen brightness");
        savedBrightness = getWindow().getAttributes().screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending handler work before the detector is released, if it was ever created.
        handler.removeCallbacksAndMessages(null);
        if (frameProcessor != null)
            frameProcessor.release();
    }

    /**
     * Final so the finished flag is always set whenever the activity finishes.
     */
    @Override
    public final void finish() {
        super.finish();
        finished = true;
    }

    @Override
    public void onBackPressed() {
        // The SDK is notified first, then the detector is released. Exit code 1 is set, as on
        // close, before completeCapture.
        FaceSdk.getInstance().handleBackPressed(this);
        if (frameProcessor != null)
            frameProcessor.release();
        exitCode = 1;
        completeCapture();
    }

    @Override
    public final boolean isLightEnabled() {
        // Reports the light as on if either the screen-light flag or the camera torch is on.
        return lightEnabled || cameraFragment.isTorchOn();
    }

    /**
     * Gates incoming frames first, so onFrame stops feeding the detector before it stops. Clearing
     * encoderReady makes the next startNewSession skip creating a video encoder.
     */
    protected final void stopDetection() {
        frameIgnored = true;
        frameProcessor.stop();
        encoderReady = false;
    }

    @Override
    public void onCameraOpened(boolean permissionGranted) {
        // On denial the result is delivered and the activity finishes; the button setup below is
        // skipped.
        if (!permissionGranted) {
            finishWithResult(new ResultBuilder()
                    .setException(new FaceCaptureException(ErrorCode.CAMERA_NO_PERMISSION))
                    .build());
            FaceSdk.getInstance().logger.warning("Cannot successfully open camera");
            frameProcessor.release();
            uiFragment.setHint(FaceSdk.getInstance().getLocalizedString(this, textSource, Strings.cameraOpenError));
            return;
        }

        // A back camera without flash gets no swap button.
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK && !cameraFragment.hasFlash()) {
            uiFragment.setSwapButtonVisibility(View.GONE);
        } else {
            // In this branch the configuration flag sets the swap button, and a front camera may
            // then hide it.
            uiFragment.setSwapButtonVisibility(configuration == null || configuration.isSwapButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
            if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                uiFragment.setFrontCamera(true);
                if (shouldHideSwapButton()) {
                    uiFragment.setSwapButtonVisibility(View.INVISIBLE);
                }
            }
        }

        // A null configuration shows both buttons; a disabled flag makes a button invisible but
        // keeps its space.
        uiFragment.setLightButtonVisibility(configuration == null || configuration.isLightButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        uiFragment.setCloseButtonVisibility(configuration == null || configuration.isCloseButtonEnabled() ? View.VISIBLE : View.INVISIBLE);

        // Overlay data is observed only after a successful open; cleanupSession removes this
        // observer.
        FaceSdk.getInstance().getLiveData().getFaceData().observe(this, resultObserver);
    }

    protected abstract void recreateAfterRotate();

    /**
     * Returns true only when the detector returns exactly two areas; otherwise no view is laid out
     * and it returns false.
     */
    protected boolean startNewSession() {
        lastMessage = null;
        showHint(Status.NEW_SESSION);
        FaceSdk.getInstance().logger.debug("Called start new session");

        DetectorParams parameters = new DetectorParams();
        parameters.setFrameWidth(cameraFragment.getFrameWidth());
        parameters.setFrameHeight(cameraFragment.getFrameHeight());
        // Frame rotation for the detector. Front camera with sensor 270 and display 90 gives
        // (270+90)%360 = 0. Back camera with sensor 0 and display 270 gives (0-270+360)%360 = 90;
        // the added 360 keeps the result non-negative.
        parameters.setRotation(cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                (cameraFragment.getSensorOrientation() + getDisplayRotation()) % 360 :
                (cameraFragment.getSensorOrientation() - getDisplayRotation() + 360) % 360);
        parameters.setDeviceName(DeviceInfo.getDeviceName(getApplicationContext()));
        parameters.setAppVersion(DeviceInfo.getAppVersion(getApplicationContext()));
        parameters.setViewAngle(cameraFragment.getViewAngle());
        parameters.setZoomRatio(cameraFragment.getZoomRatio());
        parameters.setExposure(getExposureValue());
        parameters.setIso(getIsoValue());
        parameters.setSaturation(getSaturation());
        parameters.setShutterSpeed(getShutterSpeed());
        parameters.setTargetBrightness(getTargetBrightness());

        SessionResult detectionResult = frameProcessor.startSession(getDetectorMode(), parameters);

        if (detectionResult != null && detectionResult.areas != null && detectionResult.areas.size() == 2) {
            // In portrait (mode 0) the frame is turned against the view, so view height is divided
            // by frame width. Example: a 1080x1920 view with a 1280x720 frame gives refScale
            // 1920/1280 = 1.5 and ovalScale 1080/720 = 1.5.
            float refScale = (float) cameraFragment.getViewHeight() / (orientationMode == 0 ? cameraFragment.getFrameWidth() : cameraFragment.getFrameHeight());
            float ovalScale = (float) cameraFragment.getViewWidth() / (orientationMode == 0 ? cameraFragment.getFrameHeight() : cameraFragment.getFrameWidth());
            views.faceAreaView.setOvalAreas(detectionResult.areas, ovalScale, refScale, cameraFragment.getViewWidth(), cameraFragment.getViewHeight());

            views.faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Normal);
            uiFragment.setOvalRect(views.faceAreaView.getOvalRectF());

            if (detectionResult.areas != null && detectionResult.areas.size() == 2) {
                // The second area gives the sector view's size from its full axes. Example: axes
                // (200,250) at scale 1.5 give width 600 and height 750.
                MovementControlParams movementControlParams = (MovementControlParams) detectionResult.areas.get(1);
                int sectorsCount = detectionResult.sectorCount;
                ViewGroup.LayoutParams params = views.sectorView.getLayoutParams();
                params.height = (int) (movementControlParams.axes.y * 2 * refScale);
                params.width = (int) (movementControlParams.axes.x * 2 * ovalScale);
                views.sectorView.setLayoutParams(params);
                views.sectorView.setNumSectors(sectorsCount);
            } else {
                FaceSdk.getInstance().logger.warning("Cannot set oval size for empty oval area list");
            }

            refScale = (float) cameraFragment.getViewHeight() / (orientationMode == 0 ? cameraFragment.getFrameWidth() : cameraFragment.getFrameHeight());
            ovalScale = (float) cameraFragment.getViewWidth() / (orientationMode == 0 ? cameraFragment.getFrameHeight() : cameraFragment.getFrameWidth());

            if (detectionResult.areas != null && detectionResult.areas.size() == 2) {
                // The first area (face rect) and second area (oval) are mapped to view
                // coordinates; the taller of the two decides the free space.
                MovementControlParams area = (MovementControlParams) detectionResult.areas.get(0);
                RectF rect = FaceAreaView.mapToView(views.faceAreaView, area, ovalScale, refScale, cameraFragment.getViewWidth(), cameraFragment.getViewHeight());

                area = (MovementControlParams) detectionResult.areas.get(1);
                RectF ovalArea = FaceAreaView.mapToView(views.faceAreaView, area, ovalScale, refScale, cameraFragment.getViewWidth(), cameraFragment.getViewHeight());
                float maxH = Math.max(rect.height(), ovalArea.height());
                // Half the free height minus the shift margin. Example: view 1920, maxH 1000,
                // margin 60 gives 400, so the camera layout moves up 400 and the bottom container
                // down 400. A negative value leaves both in place.
                float bottomSpare = (views.faceAreaView.getHeight() - maxH) / 2 - getResources().getDimension(Dimens.layoutShiftMargin);

                if (!(bottomSpare < 0)) {
                    views.cameraLayout.setY(-(float) Math.floor(bottomSpare));
                    views.bottomContainer.setY((float) Math.floor(bottomSpare));
                }
            } else {
                FaceSdk.getInstance().logger.warning("Cannot shift camera layout for empty oval area list");
            }

            views.faceAreaView.initSectors(detectionResult.sectorCount);
            views.faceAreaView.setNumSectors(detectionResult.sectorCount);
            int rotation = cameraFragment.getSensorOrientation();

            // Rotation is passed in quarter turns, so a sensor orientation of 270 becomes 3.
            views.faceAreaView.setRotation(rotation / 90);

            // A VideoEncoder is created only when encoderReady is set; its output path is
            // "FaceVideo" in the app's files directory.
            if (!encoderReady) {
                FaceSdk.getInstance().logger.debug("Video encoder is not initialized");
            } else {
                videoEncoder = new VideoEncoder(
                        this,
                        canEncodeVideo(),
                        new File(getFilesDir(), "FaceVideo").getPath());
                startRecording();
                startVideoEncoding();
            }

            return true;
        }
        return false;
    }

    /**
     * Copies the sector index, file name and encoder into locals, so the finish callback reports
     * this recording even if the fields change later.
     */
    private void startVideoEncoding() {
        FaceSdk.getInstance().logger.debug("Start encoding video");
        final int sectorIndex = this.sectorIndex;
        final String videoFileName = getVideoFileName();
        final VideoEncoder encoder = this.videoEncoder;
        encoder.setOnFinishedListener((outputFormat, outputVideoPath) ->
                onVideoEncoded(encoder, sectorIndex, videoFileName, outputFormat, outputVideoPath));
    }

    /**
     * The output format is not used; the result is forwarded as a non-forced finish.
     */
    private void onVideoEncoded(VideoEncoder encoder, int sectorIndex, String videoFileName, int outputFormat, String outputVideoPath) {
        onEncodingFinished(
                encoder,
                outputVideoPath,
                sectorIndex,
                videoFileName,
                false);
    }

    /**
     * Uploads at once when canEncodeVideo is true, when force is set, or when the queue's entry
     * for this name equals the name. Otherwise the output path is stored under the file name.
     */
    protected void onEncodingFinished(VideoEncoder encoder, String outputFilePath, int sectorIndex, String videoFileName, boolean force) {
        FaceSdk.getInstance().logger.debug("Encoding finished, output file: " + outputFilePath);

        String prevVideoFileName = videoQueue.get(videoFileName);

        if (canEncodeVideo() || (prevVideoFileName != null && prevVideoFileName.equals(videoFileName)) || force) {
            sendLivenessVideo(encoder, outputFilePath, videoFileName, sectorIndex);
        } else {
            FaceSdk.getInstance().logger.debug("Put video to queue");
            videoQueue.put(videoFileName, outputFilePath);
        }
    }

    /**
     * A missing output file is skipped without an upload; otherwise the file goes up with the
     * encoder's frame size and the subclass's session token.
     */
    protected void sendLivenessVideo(VideoEncoder encoder, String outputFilePath, String videoFileName, int sectorIndex) {
        FaceSdk.getInstance().logger.debug("Send liveness video");
        File outputFile = new File(outputFilePath);
        if (!outputFile.exists()) {
            return;
        }

        String sessionToken = getSessionToken();

        apiClient.uploadVideo(outputFile, encoder.getWidth(), encoder.getHeight(), videoFileName, sessionToken, sectorIndex);
    }

    /**
     * While an oval animation runs, only progress and the current sector change; the hint and
     * lastMessage stay as they were.
     */
    public final void onFaceMessage(
            FaceMessage message,
            float progress,
            int number,
            RectF rect,
            ProcessingStage processingStage) {

        // skip while the oval is being updated
        if (!this.processing) {
            String status = "";

            if (message != null) {
                // Leaving low brightness hides its warning. Leaving any listed guidance message
                // shows the PROGRESS hint before the new message's own hint.
                if ((lastMessage != message) && (lastMessage == FaceMessage.eFL_Message_lowBrightness))
                    views.faceAreaView.hideBrightnessWarning();
                if ((lastMessage != message) && (lastMessage == FaceMessage.eFL_Message_FitFaceIntoOval || lastMessage == FaceMessage.eFL_Message_FollowTheArrow || lastMessage == FaceMessage.eFL_Message_MoveAway || lastMessage == FaceMessage.eFL_Message_MoveCloser || lastMessage == FaceMessage.eFL_Message_lowBrightness))
                    showHint(Status.PROGRESS);

                // Arrow messages use the detector's number, TurnHead uses turnHeadSector, and the
                // rest use 0. followArrow tells the sector view which kind it is drawing.
                int sectorNum = 0;
                boolean followArrow = false;

                // This first switch only picks the localized hint text; messages not listed leave
                // it empty.
                switch (message) {
                    case eFL_Message_FitFaceIntoOval:
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.fitFaceHint);
                        break;
                    case eFL_Message_FollowTheArrow:
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.arrowHint);
                        sectorNum = number;
                        followArrow = true;
                        break;
                    case eFL_Message_MoveCloser:
                        if (lastMessage != message)
                            showHint(Status.MOVE_CLOSER);
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.moveCloserHint);
                        break;
                    case eFL_Message_MoveAway:
                        if (lastMessage != message)
                            showHint(Status.MOVE_AWAY);
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.moveAwayHint);
                        break;
                    case eFL_Message_KeepPosition:
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.positionHint);
                        break;
                    case eFL_Message_HoldStill:
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.holdHint);
                        break;
                    case eFL_Message_TurnHead:
                        if (lastMessage != message)
                            showHint(Status.TURN_HEAD);
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.turnHeadHint);
                        sectorNum = turnHeadSector;
                        break;
                    case eFL_Message_lowBrightness:
                        status = FaceSdk.getInstance().getLocalizedString(getApplicationContext(), textSource, Strings.lowBrightnessHint);
                        break;
                    default:
                        break;
                }
                // The second switch drives the overlays. The default branch covers all other
                // messages: hold-still animates only for HoldStill, and the sectors are hidden and
                // reset.
                switch (message) {
                    case eFL_Message_FitFaceIntoOval:
                        if (lastMessage != message)
                            showHint(Status.FIT_FACE);
                        // The oval is animated only with a rect and in the normal stage. Otherwise
                        // the oval stays where it was.
                        if (rect != null && processingStage == ProcessingStage.eFL_ProcessingStage_Normal)
                            updateOval(rect, message);
                        break;
                    case eFL_Message_FollowTheArrow:
                    case eFL_Message_TurnHead:
                        views.faceAreaView.showSectors();
                        views.sectorView.showSector(sectorNum, followArrow);
                        break;
                    case eFL_Message_MoveCloser:
                    case eFL_Message_MoveAway:
                        if (processingStage == ProcessingStage.eFL_ProcessingStage_Normal)
                            updateOval(rect, message);
                        break;
                    case eFL_Message_lowBrightness:
                        if (lastMessage != message)
                            showHint(Status.LOW_BRIGHTNESS);
                        views.faceAreaView.showBrightnessWarning();
                        break;
                    default:
                        if (message == FaceMessage.eFL_Message_HoldStill)
                            views.faceAreaView.startHoldStill();
                        else
                            views.faceAreaView.stopHoldStill();
                        views.faceAreaView.hideSectors();
                        views.sectorView.reset();
                }
            }

            // A null message is also recorded as lastMessage, and the hint is cleared to an empty
            // string.
            lastMessage = message;
            uiFragment.setHint(status);
        }

        // Progress and sector are updated on every callback, including during oval animation.
        views.faceAreaView.setProgress(progress);
        views.faceAreaView.setCurrSector(number);
    }

    @Override
    public void onSwapCameraClick() {
        FaceSdk.getInstance().logger.debug("Click on swap button in parent activity");

        // reset ui
        uiFragment.setFrontCamera(false);
        // The light is turned off before the switch, so the torch or screen light does not carry
        // over to the next camera.
        setLightEnabled(false);

        // switch to the previous camera
        --this.cameraId;
        if (this.cameraId < 0) {
            this.cameraId = this.cameraCount - 1;
        }

        // Frames are gated while the camera switches, so none from the old or half-opened camera
        // reach the detector.
        frameIgnored = true;
        cameraFragment.switchCamera(this.cameraId);

    }

    @Override
    public void onCloseClicked() {
        FaceSdk.getInstance().logger.debug("Called click on close button in parent activity");
        // Exit code 1 marks a user cancel, as on back press, before the detector is released.
        this.exitCode = 1;

        if (frameProcessor != null) {
            frameProcessor.release();
        }

        completeCapture();
    }

    @Override
    public void onDetectionStopped() {
        // Detection is stopped before the capture completes, so no further frames reach the
        // detector.
        stopDetection();
        completeCapture();
    }

    @Override
    public void onDetectionCompleted() {
        // When the screen follows the device, it is locked here so the processing screen does not
        // rotate.
        if (forcedOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        FaceSdk.getInstance().logger.debug("Face detection completed");

        views.faceAreaView.hideBrightnessWarning();

        views.sectorView.stop();
        views.faceAreaView.setFaceHoldStill(false);

        stopDetection();

        // Hides the hint and controls and shows the processing view before the capture completes.
        views.hintView.setVisibility(View.INVISIBLE);
        views.controlsView.setVisibility(View.INVISIBLE);
        views.processingView.setVisibility(View.VISIBLE);
        completeCapture();
    }

    @Override
    public final void onLightToggled(boolean enabled) {
        setLightEnabled(enabled);
    }

    /**
     * The UI is told and the overlay observer removed before the result is delivered; the activity
     * finishes last.
     */
    protected final void finishWithResult(CaptureResult result) {
        FaceSdk.getInstance().logger.debug("Notify client and finish activity");
        cleanupSession();
        FaceSdk.getInstance().deliverResult(result);
        finish();
    }

    @Override
    public final void onFrame(byte[] data) {
        int rotation = getDisplayRotation();
        // Only a 180-degree flip, such as 90 to 270, is handled here: the camera is reopened and
        // the subclass rebuilds. A 90-degree change such as 0 to 90 does not match.
        if (Math.abs(lastRotation - rotation) == 180) {
            FaceSdk.getInstance().logger.debug("recreate activity after rotate");
            cameraFragment.switchCamera(cameraFragment.getOpenCameraId());
            recreateAfterRotate();
            lastRotation = rotation;
            return;
        }

        // Every frame is recorded before the gate, so video recording goes on while detection is
        // paused.
        recordFrame(data);

        if (frameIgnored) {
            if (ignoredFrameCount++ < 5) {
                FaceSdk.getInstance().logger.debug("onFrame: Preview frame when completed already, ignoring");
            }
            return;
        }

        ignoredFrameCount = 0;

        // Frames arriving while the detector is busy, or that cannot be converted, are dropped,
        // not queued.
        if (frameProcessor.isBusy() || cameraFragment.convertFrame(data) == null)
            return;

        FaceSdk.getInstance().logger.debug("onFrame: put frame to Face Detector Module");

        // The frame passed on is converted from Arrays.copyOf(data), a separate array from the one
        // the camera delivered.
        ByteBuffer frame = cameraFragment.convertFrame(Arrays.copyOf(data, data.length));

        Float exp = cameraFragment.getExposureTime();
        Integer iso = cameraFragment.getIso();
        Float brightness = cameraFragment.getAperture();

        // Holds ExposureTime, ISO and a computed BrightnessValue; org.json leaves out any key
        // whose value is null. On a JSON error stateStr stays null and the camera state is left
        // out.
        JSONObject cameraState = new JSONObject();
        String stateStr = null;

        try {
            cameraState.put("ExposureTime", exp);
            cameraState.put("ISO", iso);
            cameraState.put("BrightnessValue", BrightnessCalculator.calculate(exp, iso, brightness));
            stateStr = cameraState.toString();
        } catch (JSONException e) {
            FaceSdk.getInstance().logger.error(e);
        }

        String deviceOrientation = getDeviceOrientationJson();

        // Builds {"cameraState":{...},"deviceOrientation":{...}}, leaving out either part when
        // absent. A malformed orientation string throws, and whatever was already added is still
        // sent.
        JSONObject detectorParams = new JSONObject();
        try {
            if (stateStr != null) {
                detectorParams.put("cameraState", new JSONObject(stateStr));
            }

            if (deviceOrientation != null) {
                detectorParams.put("deviceOrientation", new JSONObject(deviceOrientation));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        frameProcessor.processFrame(frame, detectorParams.toString());
    }

    protected abstract int getDetectorMode();

    protected void cleanupSession() {
        // The UI check guards against a UI fragment that was never created; the observer removal
        // matches the one added in onCameraOpened.
        if (uiFragment != null) {
            uiFragment.onCaptureFinished();
        }
        FaceSdk.getInstance().getLiveData().getFaceData().removeObserver(resultObserver);
    }

    protected abstract void showHint(Status hint);

    protected abstract DetectorListener createDetectorListener();

    protected abstract void showError(CameraError error);

    protected abstract Float getTargetBrightness();

    protected abstract String getDeviceOrientationJson();

    protected abstract String getVideoFileName();

    protected abstract String getSessionToken();

    protected abstract Float getSaturation();

    protected abstract Float getExposureValue();

    protected abstract Integer getIsoValue();

    protected abstract boolean shouldHideSwapButton();

    protected abstract Integer getShutterSpeed();

    protected abstract boolean canEncodeVideo();

    private void updateOval(RectF rect, FaceMessage message) {
        // processing takes animateOval's return value, and the end callback clears it. A false
        // return means messages are never suspended.
        processing = views.faceAreaView.animateOval(rect, message, view -> processing = false);
    }

    private void setLightEnabled(boolean lightEnabled) {
        // Without a flash, or on the front camera, the screen acts as the light: the flag is
        // stored, the saved brightness is sent to the UI, and the overlay takes the face area's
        // colour. Otherwise only the torch toggles and lightEnabled stays unchanged.
        if (!cameraFragment.hasFlash() || cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.lightEnabled = lightEnabled;
            uiFragment.applyScreenBrightness(this.savedBrightness);
            views.faceAreaView.setLightState(lightEnabled);
            views.overlayView.setBackgroundColor(views.faceAreaView.getOverlayColor());
        } else {
            cameraFragment.setTorchEnabled(lightEnabled);
        }
    }

    /**
     * Built at field initialization with this activity and passed to every customization applied
     * to the containers.
     */
    private final View.OnClickListener swapClickListener =
            new CustomizationClickListener(this);
}
