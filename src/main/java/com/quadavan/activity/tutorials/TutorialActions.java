package com.quadavan.activity.tutorials;

import com.quadavan.BKProperties;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.activitymanager.EventHelper;

import java.util.HashMap;

/**
 * Records how a swipe tutorial ended: an action (a button, a tap on a page, the end of its
 * duration) as a responded event with the action's value, the close button as a skipped event.
 * Both carry the furthest page reached.
 */
public class TutorialActions {

    /**
     * maxPosition is read when the event is built, so it is the page reached at that moment.
     */
    private static HashMap<String, Object> buildParams(TutorialConfig config, ActivityData data) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("campaignId", config.getCampaignId());
        params.put("activityId", config.getActivityId());
        params.put("allUsers", data.getAllUsersFlag());
        params.put("jeId", data.getJeId());
        params.put("msgId", data.getMessageId());
        params.put("activityType", BKActivityTypes.ACTIVITY_TUTORIAL.getValue());
        params.put("maxPosition", config.getMaxPosition());
        return params;
    }

    public static void performTutorialAction(TutorialConfig config, String actionValue, ActivityData data) {
        HashMap<String, Object> params = buildParams(config, data);
        // Only the responded event carries actionValue.
        params.put("actionValue", actionValue);
        EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_RESPONDED.getValue(), params, false);
    }

    /**
     * A close is recorded with the shared fields only, without actionValue.
     */
    public static void finishAction(TutorialConfig config, ActivityData data) {
        EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_SKIPPED.getValue(),
                buildParams(config, data), false);
    }
}
