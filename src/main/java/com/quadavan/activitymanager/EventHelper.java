/*
 * Forwards activity event calls to the SDK. createEvent returns the id from BKSdk.startEvent,
 * which callers later pass to closeEvent or closeEventWithData. It returns null when there is no
 * instance.
 */
package com.quadavan.activitymanager;

import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.utils.BKUtilLogger;

import java.util.HashMap;

/**
 * Static wrappers that skip the SDK calls when no QuadaVan instance exists.
 */
public class EventHelper {

    public static String createEvent(int eventSubType, HashMap<String, Object> eventProperties, boolean isActivityId) {
        String closeId = null;
        if (QuadaVan.getBKInstance() != null) {
            BKUtilLogger.showInfoLog("bk_test", "create event with subtype:" + eventSubType + eventProperties);
            // The type is always BK_EVENT_ACTIVITY, and only the subtype varies between callers.
            closeId = BKSdk.startEvent(BKProperties.BKEventType.BK_EVENT_ACTIVITY, eventSubType,
                    eventProperties, isActivityId);
        }
        return closeId;

    }

    public static void closeEvent(String closeId) {

        QuadaVan bkInstance = QuadaVan.getBKInstance();
        if(bkInstance != null) {
            bkInstance.closeEvent(closeId);
        }
    }

    public static void closeEventWithData(String closeId, HashMap<String, Object> eventProperties) {
        QuadaVan bkInstance = QuadaVan.getBKInstance();
        if(bkInstance != null) {
            // Passes the extra properties along with the id at close time.
            bkInstance.closeEvent(closeId, eventProperties);
        }

    }

}
