package com.quadavan.callback;

import com.quadavan.activitymanager.BKActivityTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the host about a campaign screen: shown, closed, failed (-1 not found, -2 already read),
 * or an action the user took on it (e.g. {"deepLink": ...}).
 */
public interface BKActivityCallback {
    /**
     * Called once the screen for activityType is shown.
     */
    void onActivityCreated(BKActivityTypes activityType);

    void onActivityDestroyed(BKActivityTypes activityType, HashMap<String, Object> actionData);

    /**
     * errorCode is one of the negative codes listed above.
     */
    void onActivityError(int errorCode);

    void quadaVanActivityPerformedActionWithParams(BKActivityTypes activityType, Map<String, Object> params);
}
