package com.quadavan.activity.screenTips;

import android.content.Context;

import com.quadavan.activity.screenTips.pojos.ScreenTipsData;
import com.quadavan.activity.screenTips.views.ScreenTipPopup;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activitymanager.ActivityData;

/**
 * Picks the tip of a screen-tips activity that belongs to the requested tag.
 */
public class ScreenTipsView {

    private final Context context;
    private final ScreenTipsData screenTips;
    private final SurveyListener closeListener;

    public ScreenTipsView(Context context, ActivityData activityData, SurveyListener closeListener) {
        this.context = context;
        this.screenTips = activityData.getScreenTips();
        this.closeListener = closeListener;
    }

    /**
     * The popup of the first tip whose tag equals actTag, or null when none does.
     */
    public ScreenTipPopup createPopup(String actTag) {
        // A missing payload or tag gives null, the same as no match, so callers must check for
        // null before showing.
        if (screenTips != null && actTag != null) {
            for (ScreenTipsData.Tip tip : screenTips.tips) {
                // Calling equals on actTag keeps a null tip tag from throwing; the match is exact,
                // and only the first of several tips with the same tag is ever used.
                if (actTag.equals(tip.tag)) {
                    return new ScreenTipPopup(context, tip, closeListener);
                }
            }
        }
        return null;
    }
}
