/*
 * Fragment the activity steps through processing, success or failure, then release; subclasses
 * reach the activity's buttons' actions only through getCallbacks.
 */
package q0;

import androidx.fragment.app.Fragment;

/**
 * Shows the stages after detection. A host may give its own subclass in the settings.
 */
public abstract class StageProcessor extends Fragment {
    public abstract void showProcessing();

    public abstract void showSuccess();

    /**
     * The reasons are indexes into R.array.failure_reasons.
     */
    public abstract void showFailure(int[] reasons);

    public abstract void release();

    protected SessionCallbacks getCallbacks() {
        // requireActivity throws when detached, and the cast throws unless the activity implements
        // SessionCallbacks.
        return (SessionCallbacks) requireActivity();
    }
}
