package com.ralnevio.facesdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Hint area that briefly pulses its alpha to draw the eye. */
public class HintView extends FrameLayout {
    private ValueAnimator pulse;

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void restart() {
        stop();
        pulse = ValueAnimator.ofFloat(1f, 0.4f, 1f).setDuration(600);
        pulse.setRepeatCount(1);
        pulse.addUpdateListener(a -> setAlpha((float) a.getAnimatedValue()));
        pulse.start();
    }

    public void stop() {
        if (pulse != null) pulse.cancel();
        pulse = null;
        setAlpha(1f);
    }
}
