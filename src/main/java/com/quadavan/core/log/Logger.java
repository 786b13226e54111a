package com.quadavan.core.log;

import android.util.Log;

/**
 * Messages for the host developer about misuse of the SDK (e.g. a call before it was started).
 * They are logged whether or not debug logging is on.
 */
public final class Logger {

    private static final String TAG = "QuadaVan";

    private Logger() {
    }

    public static void logMessage(String message) {
        // String.valueOf makes a null message log as the text "null" rather than fail.
        Log.w(TAG, String.valueOf(message));
    }
}
