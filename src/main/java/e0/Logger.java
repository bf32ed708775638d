/*
 * Thin wrapper over android.util.Log that writes every level under one fixed tag; error() logs the
 * throwable's text and its stack trace.
 */
package e0;

import android.util.Log;

public class Logger {
    private static final String TAG = "FaceSDK";

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void warning(String message) {
        Log.w(TAG, message);
    }

    public void error(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
