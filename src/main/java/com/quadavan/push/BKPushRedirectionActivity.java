/*
 * Turns a notification's pending intent into a broadcast. onCreate copies a fixed set of extras
 * onto a new explicit intent and then finishes the activity. A layoutType of "animated-msg"
 * selects AnimatedLayoutListener. Any other value, or a missing one, selects EnhancedPushListener.
 */
package com.quadavan.push;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.quadavan.push.internal.AnimatedLayoutListener;
import com.quadavan.push.internal.EnhancedPushListener;
import com.quadavan.utils.BKUtilLogger;

/**
 * Pending-intent target for push notification actions. It forwards the notification extras as a broadcast
 * to the matching listener and finishes.
 */
@Keep
public class BKPushRedirectionActivity extends FragmentActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any exception, including one from super.onCreate, ends onCreate silently, and finish is
        // then not reached.
        try
        {

            super.onCreate(savedInstanceState);

            Intent inIntent = getIntent();

            // A null intent returns without calling finish, unlike the empty-extras case below.
            if (inIntent == null)
            {
                return;
            }

            if (inIntent.getExtras() == null)
            {
                BKUtilLogger.showErrorLog("bk_test", "bk Push pending intent is killing as bundle is empty ");
                finish();
                return;
            }

            String notificationBundle = inIntent.getStringExtra("bundle");
            // Defaults to 0 when absent. It is forwarded under both "notifId" and
            // "notificationId".
            int notifId = inIntent.getIntExtra("notifId", 0);
            String appData = inIntent.getStringExtra("appData");
            String action = inIntent.getStringExtra("action");
            String buttonId = inIntent.getStringExtra("buttonId");
            String bkMetadata = inIntent.getStringExtra("bkMetadata");
            String actIdDirName = inIntent.getStringExtra("actIdDirName");
            String layoutType = inIntent.getStringExtra("layoutType");
            Intent i;
            // The null check comes first, so a missing layoutType falls to EnhancedPushListener
            // rather than throwing.
            if (layoutType != null && layoutType.equals("animated-msg"))
            {
                i = new Intent(this, AnimatedLayoutListener.class);

            }else{
                i = new Intent(this, EnhancedPushListener.class);
            }

            i.putExtra("appData", appData);
            i.putExtra("action", action);
            i.putExtra("bundle", notificationBundle);
            i.putExtra("notifId", notifId);
            i.putExtra("notificationId", notifId);
            i.putExtra("actIdDirName", actIdDirName);
            i.putExtra("bkMetadata", bkMetadata);
            i.putExtra("buttonId", buttonId);
            i.putExtra("layoutType", layoutType);
            // Only the key's presence is checked, so an "isLocal" extra of false is still
            // forwarded as true.
            if (inIntent.hasExtra("isLocal"))
            {
                i.putExtra("isLocal", true);
            }
            // The intent names a component class, so only that receiver gets the broadcast.
            sendBroadcast(i);
            finish();
        }
        catch (Exception ex)
        {
        }
    }
}
