/*
 * Turns a push payload bundle into one tracking event and, optionally, an inbox lookup. The
 * campaign and message ids come from the JSON string under "bkMetadata". A tapped button records a
 * button click, and any other push records a receipt. An "activity" value of 1 then asks
 * InboxManager for that message. A null bundle, missing or empty metadata, or unparsable JSON
 * leads to no event.
 */
package com.quadavan.pushnotifications;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadavan.BKProperties;
import com.quadavan.activity.JsonHelper;
import com.quadavan.BKSdk;
import com.quadavan.inbox.InboxManager;
import com.quadavan.utils.BKUtilLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDataHandler {


    public void handlePushBundle(Bundle data, Context context) {
        if (data != null) {
            String rawData = null;
            if (data.containsKey("bk")) {
                rawData = data.getString("bk");
            }
            if (data.containsKey("bkMetadata")) {
                String metaData = data.getString("bkMetadata");

                // Null or empty metadata skips tracking and the inbox step entirely.
                if (!TextUtils.isEmpty(metaData)) {
                    try {
                        // Malformed metadata throws here, before any event or inbox call, and is
                        // only printed.
                        JSONObject metaDataJson = new JSONObject(metaData);
                        String campaignId = JsonHelper.getStringOnly(metaDataJson, "cid");
                        String messageId = JsonHelper.getStringOnly(metaDataJson, "msgId");
                        boolean isLocal = false;
                        // Only the key's presence counts; its value, even false, is never read.
                        if (data.containsKey("isLocal")) {
                            isLocal = true;
                        }

                        // A non-empty buttonId means a button on the push was tapped, so a button
                        // click is tracked instead of a receipt, never both.
                        if (data.containsKey("buttonId") && !TextUtils.isEmpty(data.getString("buttonId"))) {
                            trackButtonClick(campaignId, messageId, data.getString("buttonId"), isLocal);
                        } else {
                            trackPushReceived(campaignId, messageId, isLocal);
                        }

                        int openInbox = JsonHelper.getIntValue(metaDataJson, "activity");
                        // Only exactly 1 opens the inbox; any other value, including a missing
                        // key's result from getIntValue, does nothing.
                        if (openInbox == 1) {
                            openInbox(context, messageId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else {
            BKUtilLogger.showErrorLog("bk_test", "handle Push data null");
        }

    }

    public void openInbox(Context context, String MessageId) {
        InboxManager.createInstance(context).retrievePushMessage(context, MessageId);
    }

    /**
     * Builds a map of cid, msgId and isLocal and sends it as an activity event with the
     * push-received subtype; the trailing false is passed through unchanged.
     */
    public void trackPushReceived(String campaignId, String messageId, boolean local) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("cid", campaignId);
        data.put("msgId", messageId);
        data.put("isLocal", local);
        BKSdk.trackEvent(BKProperties.BKEventType.BK_EVENT_ACTIVITY,
                BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_PUSH_RECEIVED.getValue(), data,false);

        BKUtilLogger.showDebugLog("bk_test", "eventId: data:" + data);
    }

    /**
     * Same map as trackPushReceived plus buttonId, sent with the same event type and subtype; the
     * id returned by trackEvent is only logged.
     */
    public void trackButtonClick(String campaignId,String messageId,String buttonId,boolean local) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("cid", campaignId);
        data.put("msgId", messageId);
        data.put("buttonId", buttonId);
        data.put("isLocal", local);
        int eventId = BKSdk.trackEvent(BKProperties.BKEventType.BK_EVENT_ACTIVITY,
                BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_PUSH_RECEIVED.getValue(), data,false);

        BKUtilLogger.showDebugLog("bk_test", "eventId:" + eventId + " data:" + data);
    }

}
