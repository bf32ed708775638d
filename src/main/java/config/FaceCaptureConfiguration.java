/*
 * Parcelable settings for the capture screen: allowed orientations, camera id, info visibility, a
 * custom UI fragment class and which of the swap, light and close buttons show. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, so a new field
 * goes into both at the same position. Orientations and the UI class travel as serializables,
 * booleans as ints of 1 or 0.
 */
package config;

import android.os.Parcel;
import android.os.Parcelable;

import model.ScreenOrientation;

import ui.FaceCaptureUi;

/**
 * What the host sets for the capture screen. It travels to the activity as the "configuration"
 * intent extra.
 */
public class FaceCaptureConfiguration implements Parcelable {
    /**
     * Null unless set; setOrientations with no arguments stores an empty array instead.
     */
    private ScreenOrientation[] orientations;
    /**
     * -1 lets the activity pick the first front camera.
     */
    private int cameraId = -1;
    private boolean infoVisible = true;
    /**
     * Null unless the host supplies its own UI fragment class.
     */
    private Class<? extends FaceCaptureUi> uiFragmentClass;
    private boolean swapButtonEnabled = true;
    private boolean lightButtonEnabled = true;
    private boolean closeButtonEnabled = true;

    public FaceCaptureConfiguration() {
    }

    @SuppressWarnings("unchecked")
    protected FaceCaptureConfiguration(Parcel in) {
        orientations = (ScreenOrientation[]) in.readSerializable();
        cameraId = in.readInt();
        // Any non-zero int reads as true.
        infoVisible = in.readInt() != 0;
        uiFragmentClass = (Class<? extends FaceCaptureUi>) in.readSerializable();
        swapButtonEnabled = in.readInt() != 0;
        lightButtonEnabled = in.readInt() != 0;
        closeButtonEnabled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(orientations);
        dest.writeInt(cameraId);
        dest.writeInt(infoVisible ? 1 : 0);
        dest.writeSerializable(uiFragmentClass);
        dest.writeInt(swapButtonEnabled ? 1 : 0);
        dest.writeInt(lightButtonEnabled ? 1 : 0);
        dest.writeInt(closeButtonEnabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires this to rebuild the object on the receiving side.
     */
    public static final Creator<FaceCaptureConfiguration> CREATOR = new Creator<FaceCaptureConfiguration>() {
        @Override
        public FaceCaptureConfiguration createFromParcel(Parcel in) {
            return new FaceCaptureConfiguration(in);
        }

        @Override
        public FaceCaptureConfiguration[] newArray(int size) {
            return new FaceCaptureConfiguration[size];
        }
    };

    public ScreenOrientation[] getOrientations() {
        return orientations;
    }

    public void setOrientations(ScreenOrientation... orientations) {
        // Stores the caller's array itself, so later changes to that array show here.
        this.orientations = orientations;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public boolean isInfoVisible() {
        return infoVisible;
    }

    public void setInfoVisible(boolean infoVisible) {
        this.infoVisible = infoVisible;
    }

    public Class<? extends FaceCaptureUi> getUiFragmentClass() {
        return uiFragmentClass;
    }

    public void setUiFragmentClass(Class<? extends FaceCaptureUi> uiFragmentClass) {
        this.uiFragmentClass = uiFragmentClass;
    }

    public boolean isSwapButtonEnabled() {
        return swapButtonEnabled;
    }

    public void setSwapButtonEnabled(boolean swapButtonEnabled) {
        this.swapButtonEnabled = swapButtonEnabled;
    }

    public boolean isLightButtonEnabled() {
        return lightButtonEnabled;
    }

    public void setLightButtonEnabled(boolean lightButtonEnabled) {
        this.lightButtonEnabled = lightButtonEnabled;
    }

    public boolean isCloseButtonEnabled() {
        return closeButtonEnabled;
    }

    public void setCloseButtonEnabled(boolean closeButtonEnabled) {
        this.closeButtonEnabled = closeButtonEnabled;
    }
}
