/*
 * Immutable pair of references. The PointF objects themselves stay mutable and are shared with
 * whoever passed them in.
 */
package detector;

import android.graphics.PointF;

/**
 * An oval area in upright frame coordinates: its center and its half axes.
 */
public class MovementControlParams {
    public final PointF center;
    public final PointF axes;

    public MovementControlParams(PointF center, PointF axes) {
        this.center = center;
        this.axes = axes;
    }
}
