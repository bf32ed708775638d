/*
 * The verdict parsed from the service's "liveness" text by exact name.
 */
package o0;

public enum LivenessStatus {
    PASSED,
    FAILED,
    UNKNOWN
}
