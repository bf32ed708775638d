/*
 * Builds the device and app JSON sent when a session starts, and copies host settings into private
 * preferences.
 */
package e0;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.ralnevio.facesdk.FaceSdk;

import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceInfo;

public final class SdkUtils {
    private SdkUtils() {
    }

    /**
     * The result holds "name", "os" and "sdk". If a put fails, the keys added before it are still
     * returned.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("name", DeviceInfo.getDeviceName(context));
            info.put("os", "Android " + Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            FaceSdk.getInstance().logger.error(e);
        }
        return info;
    }

    /**
     * The result holds "package" and "version", and has the same partial-result behaviour on
     * failure.
     */
    public static JSONObject getAppInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("package", context.getPackageName());
            info.put("version", DeviceInfo.getAppVersion(context));
        } catch (JSONException e) {
            FaceSdk.getInstance().logger.error(e);
        }
        return info;
    }

    /**
     * Stores the host's device settings in the "FaceSDK" preferences, as text.
     */
    public static void applyDeviceSettings(Context context, Bundle settings) {
        // A null bundle changes nothing. Keys present in the preferences but absent from the
        // bundle are kept, not removed.
        if (settings == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("FaceSDK", Context.MODE_PRIVATE).edit();
        for (String key : settings.keySet()) {
            // Every value is stored through String.valueOf, so 5 becomes "5" and a null value
            // becomes "null"; readers must parse them back.
            editor.putString(key, String.valueOf(settings.get(key)));
        }
        // apply() writes to disk asynchronously, while the in-memory preferences reflect the
        // change at once.
        editor.apply();
    }
}
