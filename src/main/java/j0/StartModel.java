/*
 * Parses the service's session answer into a model, or into an error model when parsing fails.
 */
package j0;

import o0.AbortReason;

import org.json.JSONException;
import org.json.JSONObject;

import p0.SessionError;

/**
 * A session opened on the liveness service. json is the service's answer, so the model can be
 * saved and restored as text.
 */
public class StartModel {
    /**
     * These fields stay null in an error model; only error is set.
     */
    public String sessionId;
    public String token;
    public SessionError error;
    public String json;

    public StartModel(SessionError error) {
        this.error = error;
    }

    /**
     * Returns a model carrying an error when the text is not a session.
     */
    public static StartModel fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Both "sessionId" and "token" are required. If either is missing, or the text is
            // empty or not JSON, getString or the constructor throws and the error branch is
            // taken, so "" gives SESSION_START_FAILED.
            StartModel model = new StartModel(null);
            model.sessionId = object.getString("sessionId");
            model.token = object.getString("token");
            model.json = json;
            return model;
        } catch (JSONException e) {
            return new StartModel(new SessionError(AbortReason.SESSION_START_FAILED));
        }
    }
}
