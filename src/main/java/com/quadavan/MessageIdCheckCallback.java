/*
 * Checks whether pushes returned by the status upload are already stored locally. It collects
 * stored messageIds, then looks for the first returned "bk" id not among them. If there is one,
 * AuthManager resends local push statuses with isRequired true. count is fixed at construction to
 * the returned array's length.
 */
package com.quadavan;

import android.content.ContentValues;

import com.quadavan.database.DatabaseCallback;
import com.quadavan.utils.BKUtilLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageIdCheckCallback implements DatabaseCallback {
    final int count;
    final JSONArray events;
    final EventsResponseCallback eventsCallback;

    MessageIdCheckCallback(EventsResponseCallback eventsCallback, int count, JSONArray events) {
        this.eventsCallback = eventsCallback;
        this.count = count;
        this.events = events;
    }

    @Override
    public void onResult(ArrayList<ContentValues> result, byte status, int token) {
        boolean sendEvents = false;
        ArrayList<String> importedPushMessages = new ArrayList<>();

        // An empty push table comes back as null: then no returned message is stored.
        for (ContentValues localPush : result == null ? new ArrayList<ContentValues>() : result) {
            importedPushMessages.add((localPush.get("messageIds")
                    .toString()));
        }

        // Statuses are sent again once a returned message is not stored locally yet
        for (int index = 0; index < count; index++) {
            try {
                JSONObject object = new JSONObject(events.getString(index));
                String messageId = object.getString("bk");
                if (!importedPushMessages.contains(messageId)) {
                    sendEvents = true;
                }
                if (sendEvents) {
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (sendEvents) {
            eventsCallback.authManager.sendLocalPushStatuses(eventsCallback.context, true);
        }
        BKUtilLogger.showInfoLog("bk_test", "1pushpayload handlePushNotification:" + count);
    }
}
