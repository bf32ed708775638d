/*
 * A process-wide singleton that holds the host's settings and callbacks and launches the liveness
 * screen. startLiveness records the completion callback and the session in the inherited
 * FaceSdkCore fields before starting LivenessCaptureActivity, so deliverResult can hand over the
 * result later. The activity gets the settings, the service URL and a snapshot of camera
 * permission and availability as intent extras. LiveDataHolder and Customization hold observable
 * values through which the screen's views can be restyled.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.lifecycle.MutableLiveData;

import callback.CompletionCallback;

import camera.Localizer;

import config.FaceOverlayData;

import e0.Logger;

import j0.ConnectionSettings;

import java.lang.ref.Reference;

import k0.Callback;

import l0.OnboardingStyle;
import l0.Settings;

import network.NetworkListener;
import network.RequestInterceptor;

import org.json.JSONObject;

/**
 * The SDK's entry point: the host registers its callbacks here and starts the liveness screen.
 */
public class FaceSdk extends FaceSdkCore {
    /**
     * Created eagerly, so getInstance never returns null and every caller shares the same fields.
     */
    private static final FaceSdk INSTANCE = new FaceSdk();

    public final Logger logger = new Logger();
    public String serviceUrl;
    public Reference<RequestInterceptor> interceptorRef;
    public Reference<NetworkListener> listenerRef;
    public Reference<Localizer> localizerRef;
    public ConnectionSettings connectionSettings = new ConnectionSettings();
    public Callback notificationCallback;
    private final LiveDataHolder liveData = new LiveDataHolder();
    private final Customization customization = new Customization();

    public static FaceSdk getInstance() {
        return INSTANCE;
    }

    public LiveDataHolder getLiveData() {
        return liveData;
    }

    public Customization getCustomization() {
        return customization;
    }

    public Reference<Localizer> getLocalizerRef() {
        return localizerRef;
    }

    /**
     * The localizer's text, or the string resource when there is none.
     */
    public String getLocalizedString(Context context, Localizer localizer, int stringId) {
        // A null localizer, or one that returns null for this id, falls back to the app's string
        // resource.
        String text = localizer == null ? null : localizer.getLocalizedString(stringId);
        return text != null ? text : context.getString(stringId);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void handleBackPressed(Activity activity) {
        // Only finishes the activity; no result is delivered here.
        activity.finish();
    }

    public void startLiveness(Context context, Settings settings, CompletionCallback callback) {
        completionCallback = callback;
        // Set before the activity starts, so the capture counts as active from launch;
        // deliverResult clears it again.
        active = true;
        currentSession = settings;
        Intent intent = new Intent(context, LivenessCaptureActivity.class)
                .putExtra("configuration", settings)
                .putExtra("serviceUrl", serviceUrl)
                .putExtra("PermissionGranted", context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                .putExtra("AnyCameraAvailable", Camera.getNumberOfCameras() > 0);
        // A context that isn't an activity, such as the application context, can only start an
        // activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class LiveDataHolder {
        private final MutableLiveData<JSONObject> customization = new MutableLiveData<>();
        private final MutableLiveData<FaceOverlayData> faceData = new MutableLiveData<>();

        public MutableLiveData<JSONObject> getCustomization() {
            return customization;
        }

        public MutableLiveData<FaceOverlayData> getFaceData() {
            return faceData;
        }
    }

    public static class Customization {
        /**
         * Starts with a default OnboardingStyle, so observers don't first see null.
         */
        private final MutableLiveData<OnboardingStyle> onboardingStyle = new MutableLiveData<>(new OnboardingStyle());

        public MutableLiveData<OnboardingStyle> getOnboardingStyle() {
            return onboardingStyle;
        }
    }
}
