/*
 * Handles an ad click entirely inside its constructor: it picks the action by the ad's redirection
 * type, then records the clicked event unless a landing page was opened.
 */
package com.quadavan.activity.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quadavan.BKProperties;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.ads.pojos.AdInfo;
import com.quadavan.activity.ads.pojos.AdResponse;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.utils.BKUtilLogger;

/**
 * Handles a click on an ad: a landing page opens in BKAdsWebActivity, which records the clicked
 * event itself; a deep link or a phone number opens the app or dialer they name, and the clicked
 * event is recorded here.
 */
public class AdClickHandler {

    public AdClickHandler(Context context, AdInfo adInfo, ActivityData activityData, String adUnitId,
                          String impressionId) {
        AdResponse adResponse = activityData.getAds().getAdResponse();
        // A null action becomes "", and surrounding spaces are trimmed before it is used as a URI
        // or number; the event params keep the untrimmed value.
        String action = adInfo.getRedirectAction() == null ? "" : adInfo.getRedirectAction().trim();
        switch (adInfo.getRedirectionType()) {
            case LANDING_PAGE:
                Intent intent = new Intent(context, BKAdsWebActivity.class);
                // NEW_TASK is needed because the context passed in need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from", activityData.getActivityType().name());
                intent.putExtra("impressionId", impressionId);
                intent.putExtra("adUnitId", adUnitId);
                intent.putExtra("activityId", adResponse.getActivityId());
                intent.putExtra("campaignId", adResponse.getCampaignId());
                intent.putExtra("activityType", activityData.getActivityType().getValue());
                intent.putExtra("allUsers", activityData.getAllUsersFlag());
                intent.putExtra("adInfo", adInfo);
                context.startActivity(intent);
                // Returning here also skips the event call below.
                return;
            case DEEP_LINK:
                try {
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(view);
                } catch (ActivityNotFoundException e) {
                    BKUtilLogger.showErrorLog("bk_test", "No app for the ad's deep link " + action);
                }
                break;
            case CALL:
                ActivityUtils.callPhoneNumber(action, context);
                break;
            // Any other redirection type opens nothing but still records the click.
            default:
                break;
        }
        // keepOpen false ends the event at once, so no id needs keeping.
        new AdEventTracker().logEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_AD_CLICKED.getValue(),
                AdUtils.buildEventParams(activityData, adInfo, impressionId), false);
    }
}
