/*
 * Static ad helpers: one builds the key of an inline ad view from its type and placement, the
 * other builds the params map recorded with an ad's displayed and clicked events.
 */
package com.quadavan.activity.ads;

import com.quadavan.activity.ads.pojos.AdInfo;
import com.quadavan.activity.ads.pojos.AdResponse;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;

import java.util.HashMap;

public class AdUtils {

    /**
     * The key of an inline ad view: its type code and placement, e.g. "2_home".
     */
    public static String getUniqueActivityId(BKActivityTypes activityType, String placementId) {
        // A null placementId gives "2_null" for type 2, since string concatenation prints null.
        return activityType.getValue() + "_" + placementId;
    }

    /**
     * The params of a displayed or clicked event of one ad, as BKBannerPagerView builds them.
     */
    static HashMap<String, Object> buildEventParams(ActivityData activityData, AdInfo adInfo, String impressionId) {
        AdResponse adResponse = activityData.getAds().getAdResponse();
        HashMap<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("campaignId", adResponse.getCampaignId());
        eventData.put("activityId", adResponse.getActivityId());
        eventData.put("activityType", activityData.getActivityType().getValue());
        eventData.put("adUnitId", activityData.getAds().getAdUnitId());
        eventData.put("adId", adInfo.getAdId());
        eventData.put("adType", adInfo.getAdType());
        // reT and reAc hold the redirection type's code and the redirect action as stored on the
        // ad.
        eventData.put("reT", adInfo.getRedirectionType().getValue());
        eventData.put("reAc", adInfo.getRedirectAction());
        // Null when the interstitial was shown with analytics off; HashMap keeps the key with a
        // null value.
        eventData.put("impressionId", impressionId);
        eventData.put("mediaType", adInfo.getMediaType().getValue());
        eventData.put("allUsers", activityData.getAllUsersFlag());
        return eventData;
    }
}
