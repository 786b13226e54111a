package com.quadavan.core.log;

import com.quadavan.utils.BKUtilLogger;

/**
 * Log lines of the SDK's core parts, written through BKUtilLogger (so only when debug logging is
 * on).
 */
public final class CoreLogger {

    private static final String TAG = "bk_core";

    private CoreLogger() {
    }

    public static void debug(String message) {
        BKUtilLogger.showDebugLog(TAG, message);
    }

    /**
     * Same as debug: both write at debug level with the same tag.
     */
    public static void log(String message) {
        BKUtilLogger.showDebugLog(TAG, message);
    }

    public static void info(String message) {
        BKUtilLogger.showInfoLog(TAG, message);
    }

    public static void error(String message) {
        BKUtilLogger.showErrorLog(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        BKUtilLogger.showErrorLog(TAG, message, throwable);
    }
}
