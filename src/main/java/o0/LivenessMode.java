/*
 * Liveness check modes; Settings defaults to ACTIVE.
 */
package o0;

public enum LivenessMode {
    ACTIVE,
    PASSIVE
}
