package com.ralnevio.facesdk;

import callback.CompletionCallback;

import l0.Settings;

/**
 * The state of the running capture: who gets its result, and its session.
 */
public class FaceSdkCore {
    public CompletionCallback completionCallback;
    public boolean active;
    public Settings currentSession;
    public String sessionId;

    public void resetSession() {
        sessionId = null;
    }
}
