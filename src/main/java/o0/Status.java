/*
 * Hints and lifecycle steps share one enum, so a switch over Status must handle both kinds.
 */
package o0;

/**
 * Capture hints and liveness steps, both reported to the notification callback.
 */
public enum Status {
    NEW_SESSION,
    PROGRESS,
    FIT_FACE,
    MOVE_CLOSER,
    MOVE_AWAY,
    TURN_HEAD,
    LOW_BRIGHTNESS,
    START,
    PREPARING,
    NEXT_STAGE,
    SECTOR_CHANGED,
    PROCESSING,
    SUCCESS,
    FAILED,
    RETRY
}
