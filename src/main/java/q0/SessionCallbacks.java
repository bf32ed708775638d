/*
 * Two actions a stage processor asks of its activity: restart, or cancel.
 */
package q0;

/**
 * Implemented by the liveness activity for the stage processor's buttons.
 */
public interface SessionCallbacks {
    void restartSession();

    void onCancelButtonClicked();
}
