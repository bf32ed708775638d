/*
 * Lets the host restyle the onboarding screen through three enum-keyed maps. Each apply method
 * changes a view only when the host supplied a value, while getColor falls back to the key's
 * default color resource.
 */
package l0;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

import o0.ColorKey;
import o0.ImageKey;
import o0.TextKey;

/**
 * The host's colours, images and texts for the onboarding screen. A key left out keeps the
 * screen's default.
 */
public class OnboardingStyle {
    /**
     * EnumMap keeps entries in constant order and does not accept null keys.
     */
    public final Map<ColorKey, Integer> colors = new EnumMap<>(ColorKey.class);
    public final Map<ImageKey, Bitmap> images = new EnumMap<>(ImageKey.class);
    public final Map<TextKey, String> texts = new EnumMap<>(TextKey.class);

    public int getColor(ColorKey key, Resources resources) {
        Integer color = colors.get(key);
        // The host's color wins. Otherwise the key's default resource is read with no theme.
        return color != null ? color : resources.getColor(key.defaultResource, null);
    }

    public void applyBackgroundColor(View view, Resources resources, ColorKey key) {
        // Uses containsKey, so an unset key leaves the view's layout background untouched rather
        // than applying the default.
        if (colors.containsKey(key)) view.setBackgroundColor(getColor(key, resources));
    }

    public void applyImage(ImageView view, Resources resources, ImageKey key) {
        Bitmap image = images.get(key);
        if (image != null) view.setImageDrawable(new BitmapDrawable(resources, image));
    }

    public void applyButtonImage(ImageButton button, Resources resources, ImageKey key) {
        // An ImageButton is an ImageView, so the image rules are shared.
        applyImage(button, resources, key);
    }

    public void applyLabelText(TextKey key, Context context, TextView label) {
        String text = texts.get(key);
        if (text != null) label.setText(text);
    }

    public void applyButtonText(TextKey key, Context context, Button button) {
        // A Button is a TextView, so it reuses the label logic.
        applyLabelText(key, context, button);
    }
}
