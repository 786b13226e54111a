package com.quadavan.push.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.quadavan.pushnotifications.PushDataHandler;

/**
 * Receives a tap on a push notification or one of its buttons (sent on by
 * BKPushRedirectionActivity): removes the notification, opens the tapped action, or the app when
 * there is none or nothing handles it, and tracks the tap, which also opens the inbox activity
 * that bk_mdata names.
 */
public class EnhancedPushListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // No extras: nothing is cancelled, opened or tracked.
        if (extras == null) {
            return;
        }
        // A missing notifId cancels id 0.
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notifId", 0));

        Intent open = null;
        String action = intent.getStringExtra("action");
        if (!TextUtils.isEmpty(action)) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
            // An action no installed app can view falls back to launching this app.
            if (open.resolveActivity(context.getPackageManager()) == null) {
                open = null;
            }
        }
        if (open == null) {
            open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        if (open != null) {
            // Needed to start an activity from a receiver's context.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("appData", intent.getStringExtra("appData"));
            context.startActivity(open);
        }

        // Tracking runs after any activity start, and also when the app has no launch intent.
        new PushDataHandler().handlePushBundle(extras, context);
    }
}
