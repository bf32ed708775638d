/*
 * Forwards taps on a customization swap button to the capture activity's onSwapCameraClick,
 * holding that activity for its own lifetime.
 */
package com.ralnevio.facesdk;

import android.view.View;

/**
 * The swap button of a host's customization.
 */
class CustomizationClickListener implements View.OnClickListener {
    private final FaceCaptureActivity activity;

    CustomizationClickListener(FaceCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onSwapCameraClick();
    }
}
