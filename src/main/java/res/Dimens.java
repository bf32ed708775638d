/*
 * Re-exports one dimension resource id as a constant in package res.
 */
package res;

import com.ralnevio.facesdk.R;

public final class Dimens {
    public static final int layoutShiftMargin = R.dimen.layout_shift_margin;

    private Dimens() {
    }
}
