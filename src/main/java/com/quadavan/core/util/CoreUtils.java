/*
 * Device and app checks that the SDK makes before showing campaign screens, plus a
 * storage-permission check and the app label. The foreground test scans the running processes for
 * the app's own main process at foreground importance.
 */
package com.quadavan.core.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.List;

public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * True when the host app's process is the one the user is looking at.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no activity manager or no process list, the app counts as not in the foreground.
        if (activityManager == null)
            return false;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null)
            return false;
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so separately named
            // processes of the app never make this true.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName))
                return true;
        }
        return false;
    }

    /**
     * A campaign screen is only started while the app is in the foreground.
     */
    public static boolean canShowActivity(Context context) {
        return isAppInForeground(context);
    }

    public static boolean hasStoragePermission(Context context) {
        // Only the write-storage permission is checked; a granted write permission is what this
        // returns true for.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The host app's label.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
    }
}
