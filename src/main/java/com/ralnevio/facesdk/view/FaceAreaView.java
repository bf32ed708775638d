package com.ralnevio.facesdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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

/** Dimmed overlay with an oval hole, its outline, a progress arc and the sector marks. */
public class FaceAreaView extends View {
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ovalPaint = stroke(3), progressPaint = stroke(5), warningPaint = stroke(4);
    private final Paint sectorPaint = stroke(6), targetPaint = stroke(6);
    private final Path path = new Path();
    private final ValueAnimator blink = ValueAnimator.ofFloat(1f, 0f, 1f).setDuration(400);
    private ValueAnimator ovalAnim;
    private List<MovementControlParams> areas;
    private float ovalScale, refScale, progress, animShift;
    private int frameWidth, frameHeight, overlayColor, lightColor, ovalColor, holdColor;
    private int numSectors, currSector = -1, targetSector = -1, quarterTurns;
    private boolean transparent, warning, sectorsShown, holdStill, faceHoldStill, lightOn, blinkLit = true;
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;
    private RectF animTarget;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        blink.setRepeatCount(3);
        blink.addUpdateListener(a -> {
            blinkLit = (float) a.getAnimatedValue() > 0.5f;
            invalidate();
        });
        // Colours are loaded here too so onDraw is safe before the host calls initialize().
        initialize();
    }

    private Paint stroke(float dp) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(dp * getResources().getDisplayMetrics().density);
        return p;
    }

    public void initialize() {
        Context c = getContext();
        overlayColor = c.getColor(R.color.overlay);
        lightColor = c.getColor(R.color.overlay_light);
        ovalColor = c.getColor(R.color.oval);
        holdColor = c.getColor(R.color.oval_hold);
        progressPaint.setColor(c.getColor(R.color.progress));
        warningPaint.setColor(c.getColor(R.color.brightness_warning));
        sectorPaint.setColor(c.getColor(R.color.sector));
        targetPaint.setColor(c.getColor(R.color.sector_target));
        invalidate();
    }

    public void update(FaceOverlayData data) {
        ovalColor = data.ovalColor;
        overlayColor = data.overlayColor;
        invalidate();
    }

    public void setBackgroundOverlayTransparent(boolean transparent) { this.transparent = transparent; invalidate(); }
    public void showBrightnessWarning() { warning = true; invalidate(); }
    public void hideBrightnessWarning() { warning = false; invalidate(); }
    public void showSectors() { sectorsShown = true; invalidate(); }
    public void hideSectors() { sectorsShown = false; invalidate(); }
    public void startHoldStill() { holdStill = true; invalidate(); }
    public void stopHoldStill() { holdStill = false; invalidate(); }
    public void setProgress(float progress) { this.progress = progress; invalidate(); }
    public void setCurrSector(int sector) { currSector = sector; invalidate(); }
    public void setTargetSector(int sector) { targetSector = sector; invalidate(); }
    public void setFaceHoldStill(boolean holdStill) { faceHoldStill = holdStill; invalidate(); }
    public void setStage(ProcessingStage stage) { this.stage = stage; invalidate(); }
    public void setNumSectors(int count) { numSectors = count; invalidate(); }
    public void setLightState(boolean on) { lightOn = on; invalidate(); }
    public int getOverlayColor() { return lightOn ? lightColor : overlayColor; }

    /** Sensor orientation turns the frame, so sector 0 moves by the same quarter turns. */
    public void setRotation(int quarterTurns) { this.quarterTurns = quarterTurns; invalidate(); }

    public void setOvalAreas(List<MovementControlParams> areas, float ovalScale, float refScale, int viewWidth, int viewHeight) {
        this.areas = areas;
        this.ovalScale = ovalScale;
        this.refScale = refScale;
        frameWidth = viewWidth;
        frameHeight = viewHeight;
        invalidate();
    }

    public void initSectors(int count) {
        numSectors = count;
        currSector = targetSector = -1;
        blink.end();
        invalidate();
    }

    public void restartSectorAnimation() {
        blink.end();
        blink.start();
    }

    public static RectF mapToView(FaceAreaView view, MovementControlParams p, float ovalScale, float refScale, int viewWidth, int viewHeight) {
        float cx = p.center.x * ovalScale + (view.getWidth() - viewWidth) / 2f;
        float cy = p.center.y * refScale + (view.getHeight() - viewHeight) / 2f;
        float ax = p.axes.x * ovalScale, ay = p.axes.y * refScale;
        return new RectF(cx - ax, cy - ay, cx + ax, cy + ay);
    }

    public RectF getOvalRectF() {
        if (areas == null || areas.isEmpty()) return new RectF();
        boolean near = stage == ProcessingStage.eFL_ProcessingStage_Near && areas.size() > 1;
        RectF r = mapToView(this, areas.get(near ? 1 : 0), ovalScale, refScale, frameWidth, frameHeight);
        RectF t = animTarget;
        float s = animShift;
        if (t != null) r.set(r.left + (t.left - r.left) * s, r.top + (t.top - r.top) * s,
                r.right + (t.right - r.right) * s, r.bottom + (t.bottom - r.bottom) * s);
        return r;
    }

    public boolean animateOval(RectF rect, FaceMessage message, Consumer<View> onEnd) {
        // The nudge looks the same whatever message prompted it.
        if (rect == null || areas == null || areas.isEmpty()) return false;
        float dx = (getWidth() - frameWidth) / 2f, dy = (getHeight() - frameHeight) / 2f;
        animTarget = new RectF(rect.left * ovalScale + dx, rect.top * refScale + dy,
                rect.right * ovalScale + dx, rect.bottom * refScale + dy);
        if (ovalAnim != null) ovalAnim.cancel();
        ovalAnim = ValueAnimator.ofFloat(0f, 0.5f, 0f).setDuration(300);
        ovalAnim.addUpdateListener(a -> {
            animShift = (float) a.getAnimatedValue();
            invalidate();
        });
        ovalAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onEnd.accept(FaceAreaView.this);
            }
        });
        ovalAnim.start();
        return true;
    }

    public void stop() {
        // end() rather than cancel() leaves the oval in place and the target lit.
        if (ovalAnim != null) ovalAnim.end();
        blink.end();
        invalidate();
    }

    public void reset() {
        stop();
        progress = 0;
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
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addOval(oval, Path.Direction.CW);
            overlayPaint.setColor(getOverlayColor());
            canvas.drawPath(path, overlayPaint);
        }
        if (oval.isEmpty()) return;
        ovalPaint.setColor(holdStill || faceHoldStill ? holdColor : ovalColor);
        canvas.drawOval(oval, ovalPaint);
        if (progress > 0) canvas.drawArc(oval, -90, 360 * progress, false, progressPaint);
        if (warning) {
            float d = warningPaint.getStrokeWidth() * 2;
            oval.inset(-d, -d);
            canvas.drawOval(oval, warningPaint);
        }
        if (sectorsShown && numSectors > 0 && areas.size() > 1) drawSectors(canvas);
    }

    private void drawSectors(Canvas canvas) {
        RectF r = mapToView(this, areas.get(1), ovalScale, refScale, frameWidth, frameHeight);
        float d = sectorPaint.getStrokeWidth() * 2;
        r.inset(-d, -d); // just outside the movement-control oval
        float sweep = 360f / numSectors;
        for (int i = 0; i < numSectors; i++) {
            Paint p = i == targetSector && blinkLit ? targetPaint : i == currSector ? progressPaint : sectorPaint;
            // Sector 0 starts at the top and numbering runs clockwise.
            canvas.drawArc(r, i * sweep + quarterTurns * 90 - 90 + 2, sweep - 4, false, p);
        }
    }
}
