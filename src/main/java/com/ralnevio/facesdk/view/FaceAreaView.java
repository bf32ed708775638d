/*
 * Draws the face-guide overlay: a tinted area with an oval hole, the oval's outline, a progress
 * arc, a brightness-warning ring and, when shown, a ring of sectors around the near oval. Callers
 * supply oval areas as MovementControlParams through setOvalAreas and change state through setters
 * that each invalidate, so onDraw rebuilds everything from the fields every time. The processing
 * stage picks which area forms the oval. animateOval briefly pulls the oval halfway toward another
 * rectangle and back, then calls back. reset clears per-attempt state but keeps colours, areas,
 * sector count, rotation and light state.
 */
package com.ralnevio.facesdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevio.facesdk.R;

import java.util.List;
import java.util.function.Consumer;

import config.FaceOverlayData;
import detector.FaceMessage;
import detector.MovementControlParams;
import detector.ProcessingStage;

public class FaceAreaView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Converts the dp stroke widths and insets into pixels.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private ValueAnimator ovalAnim;
    private List<MovementControlParams> areas;
    private float ovalScale, refScale, progress, animShift;
    /**
     * Sector indices run from 0 to numSectors-1; -1 in currSector or targetSector means none is
     * highlighted.
     */
    private int frameWidth, frameHeight, overlayColor, ovalColor, numSectors, currSector = -1, targetSector = -1, quarterTurns;
    private boolean transparent, warning, sectorsShown, holdStill, faceHoldStill, lightOn;
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    /**
     * getOvalRectF blends the oval toward animTarget by animShift; an animShift of 0 draws the
     * plain oval.
     */
    private RectF animTarget;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        initialize(); // onDraw may run before the host calls it
    }

    public void initialize() {
        update(new FaceOverlayData(color(R.color.oval), color(R.color.overlay)));
    }

    private int color(int id) {
        return getContext().getColor(id);
    }

    public void update(FaceOverlayData data) {
        ovalColor = data.ovalColor;
        overlayColor = data.overlayColor;
        invalidate();
    }

    public void setBackgroundOverlayTransparent(boolean transparent) {
        this.transparent = transparent;
        invalidate();
    }

    public void showBrightnessWarning() {
        warning = true;
        invalidate();
    }

    public void hideBrightnessWarning() {
        warning = false;
        invalidate();
    }

    public void showSectors() {
        sectorsShown = true;
        invalidate();
    }

    public void hideSectors() {
        sectorsShown = false;
        invalidate();
    }

    public void startHoldStill() {
        holdStill = true;
        invalidate();
    }

    public void stopHoldStill() {
        holdStill = false;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setCurrSector(int sector) {
        currSector = sector;
        invalidate();
    }

    public void setTargetSector(int sector) {
        targetSector = sector;
        invalidate();
    }

    public void setFaceHoldStill(boolean holdStill) {
        faceHoldStill = holdStill;
        invalidate();
    }

    public void setStage(ProcessingStage stage) {
        this.stage = stage;
        invalidate();
    }

    public void setNumSectors(int count) {
        numSectors = count;
        invalidate();
    }

    public void setLightState(boolean on) {
        lightOn = on;
        invalidate();
    }

    public int getOverlayColor() {
        // In light mode a fixed light overlay colour replaces the colour set through update.
        return lightOn ? color(R.color.overlay_light) : overlayColor;
    }

    public void restartSectorAnimation() {
        invalidate();
    }

    // Sensor orientation turns the frame, and sector 0 with it.
    public void setRotation(int quarterTurns) {
        // Each quarter turn adds 90° to every sector's start angle: with 1, sector 0 starts at 6
        // o'clock instead of 3.
        this.quarterTurns = quarterTurns;
        invalidate();
    }

    public void setOvalAreas(List<MovementControlParams> areas, float ovalScale, float refScale, int viewWidth, int viewHeight) {
        this.areas = areas;
        this.ovalScale = ovalScale;
        this.refScale = refScale;
        // The oval coordinates live in an area of this size, centred in the view; mapToView uses
        // the size difference as an offset.
        frameWidth = viewWidth;
        frameHeight = viewHeight;
        invalidate();
    }

    public void initSectors(int count) {
        currSector = targetSector = -1;
        setNumSectors(count);
    }

    public static RectF mapToView(FaceAreaView view, MovementControlParams p, float ovalScale, float refScale, int viewWidth, int viewHeight) {
        // X is scaled by ovalScale and Y by refScale. For example, center (100,200), axes (50,80),
        // scales 2 and 1.5, a 1080×1920 view and a 1000×1800 area give offsets 40 and 60, a centre
        // of (240,360) and the rect (140,240,340,480).
        float cx = p.center.x * ovalScale + (view.getWidth() - viewWidth) / 2f;
        float cy = p.center.y * refScale + (view.getHeight() - viewHeight) / 2f;
        float ax = p.axes.x * ovalScale, ay = p.axes.y * refScale;
        return new RectF(cx - ax, cy - ay, cx + ax, cy + ay);
    }

    public RectF getOvalRectF() {
        if (areas == null || areas.isEmpty()) return new RectF();
        // The near stage uses the second area when there is one, and the first area otherwise.
        int i = stage == ProcessingStage.eFL_ProcessingStage_Near && areas.size() > 1 ? 1 : 0;
        RectF r = mapToView(this, areas.get(i), ovalScale, refScale, frameWidth, frameHeight);
        RectF t = animTarget;
        float s = animShift;
        // Each edge moves the fraction s of the way to the target: a left edge of 100 with a
        // target of 200 at s 0.5 becomes 150.
        if (t != null) r.set(r.left + (t.left - r.left) * s, r.top + (t.top - r.top) * s,
                r.right + (t.right - r.right) * s, r.bottom + (t.bottom - r.bottom) * s);
        return r;
    }

    public boolean animateOval(RectF rect, FaceMessage message, Consumer<View> onEnd) {
        if (rect == null || areas == null || areas.isEmpty()) return false;
        // Any earlier animation is ended rather than cancelled, so its onEnd still runs before the
        // new target is set.
        stop();
        float dx = (getWidth() - frameWidth) / 2f, dy = (getHeight() - frameHeight) / 2f;
        // The target is scaled and centred the same way mapToView treats an area.
        animTarget = new RectF(rect.left * ovalScale + dx, rect.top * refScale + dy,
                rect.right * ovalScale + dx, rect.bottom * refScale + dy);
        // The shift rises to 0.5 and falls back to 0 over 300 ms, so the oval moves halfway toward
        // the target and returns.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 0.5f, 0f).setDuration(300);
        anim.addUpdateListener(a -> {
            animShift = (float) a.getAnimatedValue();
            invalidate();
            // Fires onEnd only on the final frame and only for the animation that is still
            // current.
            if (a.getAnimatedFraction() == 1 && ovalAnim == a) {
                ovalAnim = null; // so stop() cannot replay this frame and call back twice
                onEnd.accept(this);
            }
        });
        ovalAnim = anim;
        anim.start();
        return true;
    }

    public void stop() {
        if (ovalAnim != null) ovalAnim.end(); // unlike cancel(), puts the oval back
    }

    public void reset() {
        stop();
        progress = 0;
        // Colours, areas, sector count, rotation, transparency and light state survive a reset.
        sectorsShown = holdStill = faceHoldStill = warning = false;
        currSector = targetSector = -1;
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF oval = getOvalRectF();
        if (!transparent) {
            path.reset();
            path.setFillType(Path.FillType.INVERSE_EVEN_ODD); // everything outside the oval
            path.addOval(oval, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getOverlayColor());
            canvas.drawPath(path, paint);
        }
        // With no areas the rect is empty, so only the overlay is drawn.
        if (oval.isEmpty()) return;
        paint.setStyle(Paint.Style.STROKE);
        // The base outline is 3 dp; either hold flag switches it to the hold colour.
        arc(canvas, oval, 0, 360, 3, holdStill || faceHoldStill ? color(R.color.oval_hold) : ovalColor);
        // The arc starts at 12 o'clock: progress 0.25 sweeps 90° to 3 o'clock.
        if (progress > 0) arc(canvas, oval, -90, 360 * progress, 5, color(R.color.progress));
        // The warning ring sits 8 dp outside the oval; outset grows oval in place, which is why
        // this is oval's last use.
        if (warning) arc(canvas, outset(oval, 8), 0, 360, 4, color(R.color.brightness_warning));
        // Sectors ring the second (near) area, so at least two areas are needed.
        if (!sectorsShown || numSectors <= 0 || areas.size() < 2) return;
        RectF r = outset(mapToView(this, areas.get(1), ovalScale, refScale, frameWidth, frameHeight), 12);
        // With 8 sectors each spans 45°; sector 3 is drawn from 137°, sweeping 41°, which leaves a
        // 4° gap between neighbours.
        float sweep = 360f / numSectors;
        for (int i = 0; i < numSectors; i++) {
            // The target colour wins when an index is both target and current; the current sector
            // is drawn at 5 dp and the others at 6 dp.
            int id = i == targetSector ? R.color.sector_target : i == currSector ? R.color.progress : R.color.sector;
            // As the detector numbers them: sector 0 starts at 3 o'clock, clockwise.
            arc(canvas, r, i * sweep + quarterTurns * 90 + 2, sweep - 4, id == R.color.progress ? 5 : 6, color(id));
        }
    }

    private void arc(Canvas canvas, RectF r, float start, float sweep, int dp, int color) {
        // Stroke width is given in dp and scaled by display density.
        paint.setStrokeWidth(dp * density);
        paint.setColor(color);
        canvas.drawArc(r, start, sweep, false, paint);
    }

    private RectF outset(RectF r, int dp) {
        // A negative inset grows the rectangle on every side and changes the argument itself.
        r.inset(-dp * density, -dp * density);
        return r;
    }
}
