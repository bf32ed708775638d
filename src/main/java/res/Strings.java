/*
 * Re-exports string resource ids for the processing texts, the positioning and brightness hints,
 * and the camera-open error, so code outside the R class names them through one holder. Each
 * constant is a resource id, not text, so it has to be resolved through a Context or Resources
 * before it can be shown.
 */
package res;

import com.ralnevio.facesdk.R;

public final class Strings {
    public static final int processingTitle = R.string.processing_title;
    public static final int processingSubtitle = R.string.processing_subtitle;
    public static final int processingMessage = R.string.processing_message;
    public static final int processingDetail = R.string.processing_detail;
    public static final int processingNote = R.string.processing_note;
    public static final int processingFooter = R.string.processing_footer;
    public static final int fitFaceHint = R.string.hint_fit_face;
    public static final int arrowHint = R.string.hint_arrow;
    public static final int moveCloserHint = R.string.hint_move_closer;
    public static final int moveAwayHint = R.string.hint_move_away;
    public static final int positionHint = R.string.hint_position;
    public static final int holdHint = R.string.hint_hold;
    public static final int turnHeadHint = R.string.hint_turn_head;
    public static final int lowBrightnessHint = R.string.hint_low_brightness;
    public static final int cameraOpenError = R.string.camera_open_error;

    /**
     * Private so the holder is never instantiated.
     */
    private Strings() {
    }
}
