/*
 * Static device and app descriptors, plus currentCameraId, a public static field that any code may
 * read or write.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceInfo {
    public static String currentCameraId;

    private DeviceInfo() {
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            // Null when the package manager can't find this package; versionName itself may also
            // be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
