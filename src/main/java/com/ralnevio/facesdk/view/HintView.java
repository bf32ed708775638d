/*
 * Fades its own alpha from 1 to 0.4 and back over 600 ms as a hint pulse; stop restores full
 * opacity.
 */
package com.ralnevio.facesdk.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HintView extends FrameLayout {
    private final ObjectAnimator pulse = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0.4f, 1f).setDuration(600);

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One repeat, so each restart plays the pulse twice.
        pulse.setRepeatCount(1);
    }

    public void restart() {
        pulse.start();
    }

    public void stop() {
        pulse.cancel();
        setAlpha(1f);
    }
}
