package com.quadavan;

import android.content.Context;

import com.quadavan.utils.BKUtilLogger;

/**
 * Works out, after the journeys are updated, the next step of each journey of the app.
 */
public class JourneyRulesEngine {

    private final Context context;

    public JourneyRulesEngine(Context context) {
        this.context = context;
    }

    public void processJourneys(String appId) {
        // The returned next steps are only logged; nothing here acts on them.
        String next = BKSdk.getInstance().journeyEngine.processJourneys(appId);
        BKUtilLogger.showInfoLog("bk_test", "journey steps for " + context.getPackageName() + ": " + next);
    }
}
