package com.quadavan.push;

import android.content.Context;
import android.os.Bundle;

import com.quadavan.QuadaVan;
import com.quadavan.core.log.CoreLogger;
import com.quadavan.core.util.CoreUtils;
import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.push.internal.PushNotificationBuilder;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles incoming push payloads and the pool of pending notifications.
 */
public class NotificationDispatcher
{

    public static PushHandler pushHandler;
    /**
     * Keyed by the payload's "bk" string, it is not synchronized and is shared by all callers.
     */
    public static HashMap<String, Bundle> notificationPool = new LinkedHashMap<String, Bundle>();

    public static void showPooledNotification(Context context)
    {
        BKUtilLogger.showInfoLog("bk_test", "handlePushNotification showNotificationFromPool");
        if (notificationPool != null && !notificationPool.isEmpty())
        {
            // The oldest entry is shown first (insertion order); it is not removed here.
            Map.Entry<String, Bundle> entry = notificationPool.entrySet().iterator().next();
            if (entry != null)
            {
                QuadaVan.getBKInstance().buildEnhancedPushNotification(context, entry.getValue(), true);
                // A null "bk" value is logged as "null".
                BKUtilLogger.showInfoLog("bk_test", "handlePushNotification showNotificationFromPool value : " + entry.getValue().getString("bk"));
            }
        }
    }

    /**
     * Processes the push payload. Pooled payloads and payloads received while the app is in background are shown
     * right away; otherwise the payload is passed to the foreground push handler.
     */
    public static void handlePush(Context context, Bundle payload, boolean isFromPooled)
    {
        if (payload == null)
        {
            CoreLogger.error("Invalid parameters in enhanced push notification");
            return;
        }

        // A payload with no "bk" key is dropped, since the pool is keyed by that value; a pooled
        // one leaves the pool (under its null key) so that the next one is shown.
        if (!payload.containsKey("bk"))
        {
            CoreLogger.error("bundle doesnot have bk key");
            if (isFromPooled)
            {
                removeFromPool(payload);
                showPooledNotification(context);
            }
            return;
        }

        // Recorded for the push-status sync, which reports it (pushIsLocal 1 for a pooled push).
        new AnalyticsOperations(context).insertPushRecord(payload.getString("bk"), payload.containsKey("isLocal") ? 1 : 0, -1, null);

        if (isFromPooled)
        {
            showNotification(payload, context);
        }
        else if (CoreUtils.isAppInForeground(context))
        {
            // the app is in foreground
            CoreLogger.info("app foreground");
            // pushHandler must be assigned before a foreground push arrives, or this throws
            // NullPointerException.
            pushHandler.onForegroundPush(context, payload);
        }
        else
        {
            showNotification(payload, context);
        }

    }

    /**
     * Removes the push payload from the pool
     */
    public static void removeFromPool(Bundle payload)
    {
        if (notificationPool != null && !notificationPool.isEmpty())
        {
            // payload must not be null when the pool is non-empty; a missing "bk" key removes the
            // null key.
            String val = payload.getString("bk");
            BKUtilLogger.showInfoLog("bk_test", "handlePushNotification removeNotificationDataFromPool valaue : " + val);
            notificationPool.remove(val);
        }
    }

    /**
     * Shows notification immediately
     */
    private static void showNotification(Bundle payload, Context context)
    {
        if (payload.containsKey("bundle_url") && payload.containsKey("fileName"))
        {
            String fileName = payload.getString("fileName");
            String bundleUrl = payload.getString("bundle_url");
            // The storage permission is checked only when the URL is non-blank; a blank URL still
            // goes to showActivityNotification.
            if (bundleUrl != null && !bundleUrl.trim().equals(""))
            {

                if (UiUtils.requiresStoragePermission(context) && !CoreUtils.hasStoragePermission(context))
                {
                    CoreLogger.error("Permission denied: please provide sdcard permissions to display push with images");
                    // The push is dropped; the pool moves on to its next entry.
                    removeFromPool(payload);
                    showPooledNotification(context);
                    return;
                }
            }

            new PushNotificationBuilder(context, payload).showActivityNotification(fileName, bundleUrl);
        }
        else
        {
            new PushNotificationBuilder(context, payload).showSimpleNotification(payload, context,null,null);
        }
    }

}
