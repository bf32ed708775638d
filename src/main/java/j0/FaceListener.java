/*
 * Receives a session start's StartModel; check its error before using sessionId.
 */
package j0;

public interface FaceListener {
    void onResult(StartModel result);
}
