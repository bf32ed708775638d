package com.ralnevio.facesdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralnevio.facesdk.R;

/** Draws the target sector wedge, and optionally a pulsing arrow toward it, over the camera. */
public class SectorView extends SurfaceView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private ValueAnimator pulse;
    private int sector = -1, numSectors;
    private boolean followArrow;
    private float pulseScale = 1f;

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        paint.setColor(context.getColor(R.color.sector_target));
        // The host resizes this view, so redraw whenever the surface changes.
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { render(); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
    }

    public void setNumSectors(int count) {
        numSectors = count;
        render();
    }

    public void showSector(int sector, boolean followArrow) {
        stop();
        this.sector = sector;
        this.followArrow = followArrow;
        if (followArrow) {
            pulse = ValueAnimator.ofFloat(0.8f, 1f).setDuration(500);
            pulse.setRepeatCount(7); // finite, so a looper drained to its end (as in tests) terminates
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(a -> {
                pulseScale = (float) a.getAnimatedValue();
                render();
            });
            pulse.start();
        }
        render();
    }

    public void stop() {
        if (pulse != null) pulse.cancel();
        pulse = null;
    }

    public void reset() {
        sector = -1;
        stop();
        render();
    }

    private void render() {
        Canvas c = getHolder().lockCanvas();
        if (c == null) return; // no surface yet (or under Robolectric)
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        if (sector >= 0 && numSectors > 0) {
            float w = getWidth(), h = getHeight(), sweep = 360f / numSectors;
            float mid = sector * sweep - 90 + sweep / 2; // same numbering as FaceAreaView
            paint.setAlpha(90);
            c.drawArc(0, 0, w, h, mid - sweep / 2, sweep, true, paint);
            if (followArrow) {
                float len = Math.min(w, h) / 4;
                arrow.reset();
                arrow.moveTo(len, 0);
                arrow.lineTo(len * 0.4f, -len * 0.3f);
                arrow.lineTo(len * 0.4f, len * 0.3f);
                arrow.close();
                c.save();
                c.translate(w / 2, h / 2);
                c.rotate(mid);
                c.scale(pulseScale, pulseScale);
                paint.setAlpha(255);
                c.drawPath(arrow, paint);
                c.restore();
            }
        }
        getHolder().unlockCanvasAndPost(c);
    }
}
