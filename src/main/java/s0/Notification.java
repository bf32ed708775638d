/*
 * Pairs a status with a session result; the fields are written only through the nested Builder.
 * Builder mutates a single instance, so each build call returns the same object, and set
 * overwrites both fields together.
 */
package s0;

import o0.Status;
import t0.SessionResult;

public class Notification {
    private Status status;
    private SessionResult result;

    public Status getStatus() {
        return status;
    }

    public SessionResult getResult() {
        return result;
    }

    public static class Builder {
        private final Notification notification = new Notification();

        public Builder set(Status status, SessionResult result) {
            notification.status = status;
            notification.result = result;
            return this;
        }

        public Notification build() {
            return notification;
        }
    }
}
