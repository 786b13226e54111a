/*
 * Every method checks BKSdk.debugLogEnabled at call time before writing to android.util.Log, so
 * turning the flag on or off takes effect with the next call. Methods given a tag pass it through,
 * while showExceptionLog, devD and devV use the fixed tag "bk".
 */
package com.quadavan.utils;

import android.util.Log;

import com.quadavan.BKSdk;

/**
 * The SDK's log output. Nothing is logged unless the host turned on the "bkDebugLogger" launch
 * option (BKSdk.debugLogEnabled).
 */
public final class BKUtilLogger {

    private static final String TAG = "bk";

    private BKUtilLogger() {
    }

    public static void showDebugLog(String tag, String message) {
        // String.valueOf writes a null message as the text "null".
        if (BKSdk.debugLogEnabled)
            Log.d(tag, String.valueOf(message));
    }

    public static void showInfoLog(String tag, String message) {
        if (BKSdk.debugLogEnabled)
            Log.i(tag, String.valueOf(message));
    }

    public static void showErrorLog(String tag, String message) {
        if (BKSdk.debugLogEnabled)
            Log.e(tag, String.valueOf(message));
    }

    public static void showErrorLog(String tag, String message, Throwable throwable) {
        if (BKSdk.debugLogEnabled)
            Log.e(tag, String.valueOf(message), throwable);
    }

    public static void showExceptionLog(Throwable throwable) {
        if (BKSdk.debugLogEnabled)
            Log.e(TAG, "Exception", throwable);
    }

    /**
     * Goes through showDebugLog, so it shares that method's flag check and debug level.
     */
    public static void devD(String message) {
        showDebugLog(TAG, message);
    }

    public static void devV(String message) {
        if (BKSdk.debugLogEnabled)
            Log.v(TAG, String.valueOf(message));
    }
}
