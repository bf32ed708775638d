/*
 * Mutable holder for a session's frame size and rotation, device and app names, and optional
 * camera readings. The fields are package-private, so detector code reads them directly and
 * callers outside the package fill them through the setters.
 */
package detector;

/**
 * The camera and device values a detector session is started with.
 */
public class DetectorParams {
    int frameWidth;
    int frameHeight;
    int rotation;
    String deviceName;
    String appVersion;
    /**
     * These fields are boxed, so a value that is never set stays null, while the int fields above
     * default to 0.
     */
    Float viewAngle;
    Float zoomRatio;
    Float exposure;
    Integer iso;
    Float saturation;
    Integer shutterSpeed;
    Float targetBrightness;

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setViewAngle(Float viewAngle) {
        this.viewAngle = viewAngle;
    }

    public void setZoomRatio(Float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public void setExposure(Float exposure) {
        this.exposure = exposure;
    }

    public void setIso(Integer iso) {
        this.iso = iso;
    }

    public void setSaturation(Float saturation) {
        this.saturation = saturation;
    }

    public void setShutterSpeed(Integer shutterSpeed) {
        this.shutterSpeed = shutterSpeed;
    }

    public void setTargetBrightness(Float targetBrightness) {
        this.targetBrightness = targetBrightness;
    }
}
