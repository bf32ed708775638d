/*
 * Optional screens that Settings.setSkipSteps can leave out.
 */
package o0;

public enum Step {
    ONBOARDING_STEP,
    SUCCESS_STEP
}
