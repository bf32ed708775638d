/*
 * Draws a single pie wedge on its own SurfaceView to mark the sector to turn toward. Every change
 * repaints at once through render, which clears the surface and draws only when a sector is set
 * and the count is positive. A call made before the surface exists is dropped, not queued.
 */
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
        // The translucent format keeps an alpha channel, so cleared pixels stay see-through.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        paint.setColor(context.getColor(R.color.sector_target));
    }

    public void setNumSectors(int count) {
        numSectors = count;
        render(true);
    }

    /**
     * The sector to turn toward: brighter while the face must follow the arrow to it.
     */
    public void showSector(int sector, boolean followArrow) {
        this.sector = sector;
        // Alpha 200 of 255 while following the arrow, 90 otherwise.
        paint.setAlpha(followArrow ? 200 : 90);
        render(true);
    }

    /**
     * Clears the surface but keeps the sector for the next showSector.
     */
    public void stop() {
        render(false);
    }

    public void reset() {
        sector = -1;
        render(false);
    }

    private void render(boolean visible) {
        Canvas c = getHolder().lockCanvas();
        if (c == null) return; // no surface yet (or under Robolectric)
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        // With 4 sectors each wedge spans 90°: sector 1 runs from 90° to 180°, from 6 to 9
        // o'clock, drawn from the centre.
        float sweep = 360f / numSectors; // as the detector numbers them, from 3 o'clock clockwise
        if (visible && sector >= 0 && numSectors > 0) c.drawArc(0, 0, getWidth(), getHeight(), sector * sweep, sweep, true, paint);
        getHolder().unlockCanvasAndPost(c);
    }
}
