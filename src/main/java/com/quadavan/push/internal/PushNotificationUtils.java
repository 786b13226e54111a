package com.quadavan.push.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadavan.core.util.CoreUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids, titles and delete intents shared by the push notification builders.
 */
final class PushNotificationUtils {

    /**
     * Each call gives a new request code, so no two delete intents share one and
     * FLAG_UPDATE_CURRENT never overwrites another notification's notificationId extra.
     */
    private static final AtomicInteger REQUEST_CODES = new AtomicInteger();
    // Varies with the start time so a restarted process does not replace the notifications it
    // posted before.
    private static final AtomicInteger NOTIFICATION_IDS =
            new AtomicInteger(100 + (int) (System.currentTimeMillis() / 1000 % 1000000) * 10);

    private PushNotificationUtils() {
    }

    static int nextRequestCode() {
        return REQUEST_CODES.incrementAndGet();
    }

    static int nextNotificationId() {
        // Ids start one above the seed. For example, a process started at second 1,700,000,123
        // seeds 100 + 123 * 10 = 1330, so its first id is 1331.
        return NOTIFICATION_IDS.incrementAndGet();
    }

    /**
     * The push's "title", or the app name when the push has none.
     */
    static String getTitle(Bundle bundle, Context context) {
        String title = bundle.getString("title");
        // A null or empty title both fall back to the app name.
        return TextUtils.isEmpty(title) ? CoreUtils.getAppName(context) : title;
    }

    /**
     * The small icon used when the host's PushHandler picks none: the app icon.
     */
    static int getDefaultIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        // An icon of 0 means the application declares none, so the system's default app icon is
        // used.
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    /**
     * A broadcast to GifNotificationDeleteReceiver, sent when the notification is dismissed.
     */
    static PendingIntent createDeleteIntent(String action, int notificationId, Context context) {
        Intent intent = new Intent(context, GifNotificationDeleteReceiver.class);
        intent.setAction(action);
        intent.putExtra("notificationId", notificationId);
        // The request code is new each time, since these intents differ only in their extras.
        return PendingIntent.getBroadcast(context, nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
