package com.quadavan.activity.ads;

import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.activitymanager.EventHelper;

import java.util.HashMap;

/**
 * Records ad events (type BK_EVENT_ADS), as EventHelper does for the other screens.
 */
public class AdEventTracker {

    /**
     * @param keepOpen true leaves the event open until {@link #endEvent(String)}; false ends it at once.
     * @return the id that ends the event, or null when the SDK is not set up
     */
    public String logEvent(int eventSubType, HashMap<String, Object> eventData, boolean keepOpen) {
        // The type is fixed to BK_EVENT_ADS, so callers choose only the subtype.
        return BKSdk.startEvent(BKProperties.BKEventType.BK_EVENT_ADS, eventSubType, eventData, keepOpen);
    }

    /**
     * Ends an event opened with keepOpen true, using the id that logEvent returned.
     */
    public void endEvent(String eventId) {
        EventHelper.closeEvent(eventId);
    }
}
