package com.quadavan.push.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.quadavan.R;

/**
 * The one notification channel of the SDK's pushes (API 26+).
 */
final class NotificationChannelHelper {

    /**
     * One channel for every push. Its name is a string resource, so it follows the device
     * language.
     */
    private static final Pair<String, Integer> CHANNEL = new Pair<String, Integer>("bk_push_channel",
            R.string.bk_push_channel_name);

    private NotificationChannelHelper() {
    }

    /**
     * The channel id (first) and the string resource of its name (second).
     */
    static Pair<String, Integer> getChannel() {
        return CHANNEL;
    }

    /**
     * Creates the channel if needed and puts the builder on it.
     */
    static void configure(Context context, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only once. Android keeps an existing channel's settings, so later name or
            // importance changes here do not apply.
            if (manager != null && manager.getNotificationChannel(CHANNEL.first) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL.first,
                        context.getString(CHANNEL.second), NotificationManager.IMPORTANCE_HIGH));
            }
        }
        // Set on all API levels; below 26 NotificationCompat ignores it.
        builder.setChannelId(CHANNEL.first);
    }
}
