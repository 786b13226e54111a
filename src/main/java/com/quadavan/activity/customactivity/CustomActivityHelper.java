package com.quadavan.activity.customactivity;

import android.content.Context;

import com.quadavan.BKProperties;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.activitymanager.EventHelper;

import java.util.HashMap;

/**
 * Events of the web screens (web components, mini games): requested when shown, taken at the
 * user's first action after the start, responded with a reward, skipped.
 */
public class CustomActivityHelper {
    /** The params of the screen started last, until its first user action sends "taken". */
    private static HashMap<String, Object> startedParams;

    /**
     * Builds a new map on every call, so callers may add keys without affecting other events.
     */
    public static HashMap<String, Object> buildParams(ActivityData activityData, int activityType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("campaignId", activityData.getCampaignId());
        params.put("activityId", activityData.getActivityId());
        params.put("allUsers", activityData.getAllUsersFlag());
        params.put("jeId", activityData.getJeId());
        params.put("msgId", activityData.getMessageId());
        params.put("activityType", activityType);
        return params;
    }

    public static void trackImpression(HashMap<String, Object> params) {
        EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_REQUESTED.getValue(), params, false);
    }

    /**
     * Replaces the params of any earlier screen that was never taken, so only the latest screen
     * can send taken.
     */
    public static synchronized void trackStart(HashMap<String, Object> params) {
        startedParams = params;
    }

    /** The first action after trackStart records the screen as taken. */
    public static synchronized void onUserAction() {
        if (startedParams != null) {
            EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_TAKEN.getValue(), startedParams, false);
            // Cleared so that further touches on the same screen send nothing more.
            startedParams = null;
        }
    }

    public static void trackReward(HashMap<String, Object> params) {
        EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_RESPONDED.getValue(), params, false);
    }

    /** A skip is recorded and counted against the activity's skip count. */
    public static void trackSkip(Context context, HashMap<String, Object> params) {
        EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_SKIPPED.getValue(), params, false);
        // The ids are read back from params and cast to String, so they must be under activityId
        // and campaignId, the way buildParams puts them.
        new ActivityStatusStore(context).updateStatus((String) params.get("activityId"),
                (String) params.get("campaignId"), true);
    }
}
