/*
 * Installs itself as the default uncaught-exception handler, keeping whichever handler was there
 * before. When a thread dies, it turns the exception into a crash event (thread, exception class,
 * message, stack trace) filed under the current session id. It waits up to two seconds for the
 * database to report back, then always passes the exception to the earlier handler.
 */
package com.quadavan.crash;

import android.content.ContentValues;
import android.content.Context;

import com.quadavan.BKProperties;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.DeviceIdProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Records an uncaught exception as a crash event of the running session, then hands it on to the
 * handler that was installed before.
 */
public class BKCrashAnalyser implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private BKCrashAnalyser(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    public static void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling install again does not wrap the analyser around itself, so the crash is recorded
        // once.
        if (!(current instanceof BKCrashAnalyser)) {
            // Storing the application context keeps the handler from holding on to an activity for
            // the life of the process.
            Thread.setDefaultUncaughtExceptionHandler(new BKCrashAnalyser(context.getApplicationContext(), current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            JSONObject params = new JSONObject();
            params.put("thread", thread.getName());
            params.put("exception", throwable.getClass().getName());
            params.put("message", String.valueOf(throwable.getMessage()));
            params.put("trace", trace.toString());
            // With no session stored, the event is filed under an empty session id.
            String sessionId = AppPreferences.getInstance(context).getString("Session_Event_ID", "");
            final CountDownLatch stored = new CountDownLatch(1);
            // The crash details sit under "param1" of the event's JSON. The latch is released
            // whatever status the insert reports.
            new AnalyticsOperations(context).insertEvent(UUID.randomUUID().toString(),
                    BKProperties.BKEventType.BK_EVENT_SYSTEM.getValue(), BKProperties.BKEventSubType.BK_EVENT_CRASH.getValue(),
                    new JSONObject().put("param1", params).toString(), sessionId, DeviceIdProvider.getCurrentTime(), false,
                    -1, new DatabaseCallback() {
                        @Override
                        public void onResult(ArrayList<ContentValues> rows, byte status, int token) {
                            stored.countDown();
                        }
                    });
            // the process may end right after, so the row is given a moment to be written
            stored.await(2, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        // With no earlier handler, nothing further is done here once the event is recorded.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
