package com.quadavan.core.log;

import com.quadavan.utils.BKUtilLogger;

/**
 * Log lines of the SDK's file helpers, written through BKUtilLogger.
 */
public final class SdkLogger {

    /**
     * A tag of its own, so file-helper lines can be filtered apart from bk_core.
     */
    private static final String TAG = "bk_sdk";

    private SdkLogger() {
    }

    public static void debug(String message) {
        BKUtilLogger.showDebugLog(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        BKUtilLogger.showErrorLog(TAG, message, throwable);
    }
}
