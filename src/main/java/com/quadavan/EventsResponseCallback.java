/*
 * Handles the reply to the push-status upload sent by AuthManager.sendPendingEvents. On success it
 * marks each sent message synced, with task id 4 routing results back to AuthManager.onResult. It
 * then reads the server's "data" pushes, starts a check of them against stored pushes through
 * MessageIdCheckCallback, and pools each push as a local notification before showing the pool. The
 * work scheduler is created on both outcomes.
 */
package com.quadavan;

import android.content.Context;
import android.os.Bundle;

import com.quadavan.core.util.BundleUtils;
import com.quadavan.networking.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.push.NotificationDispatcher;

/**
 * Handles the push-status upload. A status of 0 means success: every sent message is marked
 * synced, and the returned pushes are shown locally.
 */
class EventsResponseCallback implements ResponseListener {
    final Context context;
    final AuthManager authManager;
    final JSONArray events;
    final AnalyticsOperations operations;

    EventsResponseCallback(AuthManager authManager, JSONArray events, AnalyticsOperations operations, Context context) {
        this.authManager = authManager;
        this.events = events;
        this.operations = operations;
        this.context = context;
    }

    @Override
    public void onResponse(int requestType, String url, int status, Object response, String tag) {
        QuadaVan bkInstance = QuadaVan.getBKInstance();
        if (status == 0) {
            for (int markIndex = 0; markIndex < events.length(); ++markIndex) {
                try {
                    JSONObject event = events.getJSONObject(markIndex);
                    String messageId = event.optString("messageId");
                    // optString yields "" when an entry lacks messageId. An entry that is not an
                    // object is skipped.
                    authManager.dataOperations.markPushSynced(messageId, 4, authManager);
                } catch (JSONException e) {
                }
            }

            try {
                JSONObject jsonObject = new JSONObject(response.toString());
                // A body without "data", or one that is not JSON, throws here. The exception is
                // caught below, so no notifications are shown, but the scheduler is still created.
                JSONArray arrEvents = jsonObject.getJSONArray("data");

                if (null != arrEvents) {
                    int count = arrEvents.length();
                    if (count > 0) {
                        // The stored-push query runs asynchronously while the loop below pools
                        // notifications, so its check does not delay them.
                        operations.queryAllPushes(-1,
                                new MessageIdCheckCallback(this, count, arrEvents));

                        for (int index = 0; index < count; index++) {
                            try {
                                Bundle extras = BundleUtils.jsonToBundle(arrEvents.getString(index));
                                extras.putBoolean("isLocal", true);
                                // Pool entries are keyed by the push's "bk" field. A later entry
                                // with the same id replaces the earlier one.
                                String messageId = extras.getString("bk");
                                NotificationDispatcher.notificationPool.put(messageId, extras);
                            } catch (JSONException e1) {
                            }
                        }
                        NotificationDispatcher.showPooledNotification(context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bkInstance.createWorkScheduler();
        } else {
            bkInstance.createWorkScheduler();
        }
    }
}
