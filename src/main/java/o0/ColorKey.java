/*
 * Onboarding color slots. Each one carries the color resource used when the host sets no color for
 * it.
 */
package o0;

import com.ralnevio.facesdk.R;

public enum ColorKey {
    ONBOARDING_SCREEN_BACKGROUND(R.color.onboarding_background),
    ONBOARDING_SCREEN_START_BUTTON_BACKGROUND(R.color.onboarding_start_button_background),
    ONBOARDING_SCREEN_START_BUTTON_TITLE(R.color.onboarding_start_button_title),
    ONBOARDING_SCREEN_TITLE_LABEL_TEXT(R.color.onboarding_title_text),
    ONBOARDING_SCREEN_SUBTITLE_LABEL_TEXT(R.color.onboarding_subtitle_text),
    ONBOARDING_SCREEN_MESSAGE_LABELS_TEXT(R.color.onboarding_message_text);

    /**
     * Read by OnboardingStyle.getColor as the fallback for this key.
     */
    public final int defaultResource;

    ColorKey(int defaultResource) {
        this.defaultResource = defaultResource;
    }
}
