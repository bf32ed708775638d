/*
 * Rebuilds two containers from a customization JSON object, turning each item of the top and
 * bottom arrays into a text label or a camera-swap button wired to the given listener.
 */
package com.ralnevio.common.customization;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the top and bottom containers from {"top":[...],"bottom":[...]}: an item {"label":"text"}
 * is a text, {"swapButton":"text"} a button that swaps the camera.
 */
public final class CustomizationApplier {
    private CustomizationApplier() {
    }

    public static void apply(ViewGroup top, ViewGroup bottom, JSONObject customization, View.OnClickListener swapListener) {
        fill(top, customization.optJSONArray("top"), swapListener);
        fill(bottom, customization.optJSONArray("bottom"), swapListener);
    }

    private static void fill(ViewGroup container, JSONArray items, View.OnClickListener swapListener) {
        // Clearing first makes repeated calls replace views rather than append them; a missing
        // array leaves the container empty.
        container.removeAllViews();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that aren't JSON objects are skipped.
            if (item == null) continue;
            // swapButton is checked first, so an item with both keys becomes a button; an item
            // with neither key is skipped.
            if (item.has("swapButton")) {
                Button button = new Button(container.getContext());
                button.setText(item.optString("swapButton"));
                button.setOnClickListener(swapListener);
                container.addView(button);
            } else if (item.has("label")) {
                TextView label = new TextView(container.getContext());
                label.setText(item.optString("label"));
                container.addView(label);
            }
        }
    }
}
