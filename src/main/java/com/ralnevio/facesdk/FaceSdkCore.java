/*
 * Shared capture state that FaceSdk inherits: who receives the result, whether a capture is
 * running, its settings and its session id.
 */
package com.ralnevio.facesdk;

import callback.CompletionCallback;

import l0.Settings;

import result.CaptureResult;

/**
 * The state of the running capture: who gets its result, and its session.
 */
public class FaceSdkCore {
    public CompletionCallback completionCallback;
    public boolean active;
    public Settings currentSession;
    public String sessionId;

    /**
     * Hands the result to the completion callback once, then clears the capture's state.
     */
    public void deliverResult(CaptureResult result) {
        // Read into a local, so a null callback still clears the state; a second call finds the
        // callback null and delivers nothing.
        CompletionCallback callback = completionCallback;
        if (callback != null) {
            callback.onCompleted(result);
        }
        completionCallback = null;
        active = false;
        currentSession = null;
        resetSession();
    }

    public void resetSession() {
        sessionId = null;
    }
}
