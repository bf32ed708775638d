/*
 * An immutable pair of colour ints, for the oval outline and the area around it, that
 * FaceAreaView.update applies.
 */
package config;

/**
 * Colours a host posts to restyle the face overlay.
 */
public class FaceOverlayData {
    public final int ovalColor;
    public final int overlayColor;

    public FaceOverlayData(int ovalColor, int overlayColor) {
        this.ovalColor = ovalColor;
        this.overlayColor = overlayColor;
    }
}
