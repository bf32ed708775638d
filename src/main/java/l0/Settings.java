/*
 * Parcelable liveness configuration that extends FaceCaptureConfiguration with a retry limit, host
 * device settings, a StageProcessor class, steps to skip, a token, the liveness mode and the
 * upload mode. It crosses component boundaries by writing its fields after the superclass's and
 * reading them back in exactly the same order. The defaults are ACTIVE mode, asynchronous upload
 * and no skipped steps.
 */
package l0;

import android.os.Bundle;
import android.os.Parcel;

import config.FaceCaptureConfiguration;

import o0.LivenessMode;
import o0.Step;
import o0.UploadMode;

import q0.StageProcessor;

/**
 * The liveness capture's configuration.
 */
public class Settings extends FaceCaptureConfiguration {
    /**
     * 0 or less means no limit on retries.
     */
    private int attemptsCount;
    /**
     * Stays null unless set; SdkUtils.applyDeviceSettings ignores a null bundle.
     */
    private Bundle deviceSettings;
    /**
     * Stores a class rather than an instance, so it can travel in the Parcel as a Serializable; it
     * is null unless set.
     */
    private Class<? extends StageProcessor> stageProcessorClass;
    /**
     * Defaults to an empty array rather than null.
     */
    private Step[] skipSteps = new Step[0];
    private String token;
    private LivenessMode livenessType = LivenessMode.ACTIVE;
    private UploadMode uploadMode = UploadMode.ASYNCHRONOUS_UPLOAD;

    public Settings() {
    }

    /**
     * The casts are unchecked because readSerializable returns a plain Serializable.
     */
    @SuppressWarnings("unchecked")
    protected Settings(Parcel in) {
        // The superclass reads its fields first, mirroring writeToParcel. Adding a field means
        // writing and reading it at the same position in both methods, or every later field is
        // misread.
        super(in);
        attemptsCount = in.readInt();
        // The bundle needs a class loader to rebuild any custom values stored in it.
        deviceSettings = in.readBundle(getClass().getClassLoader());
        stageProcessorClass = (Class<? extends StageProcessor>) in.readSerializable();
        skipSteps = (Step[]) in.readSerializable();
        token = in.readString();
        livenessType = (LivenessMode) in.readSerializable();
        uploadMode = (UploadMode) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(attemptsCount);
        dest.writeBundle(deviceSettings);
        dest.writeSerializable(stageProcessorClass);
        dest.writeSerializable(skipSteps);
        dest.writeString(token);
        dest.writeSerializable(livenessType);
        dest.writeSerializable(uploadMode);
    }

    /**
     * The Parcelable framework finds the rebuild factory through this exact field name.
     */
    public static final Creator<Settings> CREATOR = new Creator<Settings>() {
        @Override
        public Settings createFromParcel(Parcel in) {
            return new Settings(in);
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };

    public int getAttemptsCount() {
        return attemptsCount;
    }

    public void setAttemptsCount(int attemptsCount) {
        this.attemptsCount = attemptsCount;
    }

    public Bundle getDeviceSettings() {
        return deviceSettings;
    }

    public void setDeviceSettings(Bundle deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    public Class<? extends StageProcessor> getStageProcessorClass() {
        return stageProcessorClass;
    }

    public void setStageProcessorClass(Class<? extends StageProcessor> stageProcessorClass) {
        this.stageProcessorClass = stageProcessorClass;
    }

    public Step[] getSkipSteps() {
        return skipSteps;
    }

    /**
     * As a varargs method, setSkipSteps() with no arguments stores an empty array; the array is
     * kept as passed.
     */
    public void setSkipSteps(Step... skipSteps) {
        this.skipSteps = skipSteps;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public LivenessMode getLivenessType() {
        return livenessType;
    }

    public void setLivenessType(LivenessMode livenessType) {
        this.livenessType = livenessType;
    }

    public UploadMode getUploadMode() {
        return uploadMode;
    }

    public void setUploadMode(UploadMode uploadMode) {
        this.uploadMode = uploadMode;
    }
}
