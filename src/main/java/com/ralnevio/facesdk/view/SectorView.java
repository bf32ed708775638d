package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.ralnevio.facesdk.R;

public class SectorView extends SurfaceView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int sector = -1, numSectors;

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        paint.setColor(context.getColor(R.color.sector_target));
        paint.setAlpha(90);
    }

    public void setNumSectors(int count) { numSectors = count; render(); }
    public void showSector(int sector, boolean followArrow) { this.sector = sector; render(); }
    public void stop() { } // nothing animates any more
    public void reset() { sector = -1; render(); }

    private void render() {
        Canvas c = getHolder().lockCanvas();
        if (c == null) return; // no surface yet (or under Robolectric)
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        float sweep = 360f / numSectors; // same numbering as FaceAreaView
        if (sector >= 0 && numSectors > 0) c.drawArc(0, 0, getWidth(), getHeight(), sector * sweep - 90, sweep, true, paint);
        getHolder().unlockCanvasAndPost(c);
    }
}
