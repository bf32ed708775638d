/*
 * Host hook invoked with a Notification for each capture step.
 */
package k0;

import s0.Notification;

/**
 * Implemented by the host app: told each step of a liveness capture.
 */
public interface Callback {
    void onNotification(Notification notification);
}
