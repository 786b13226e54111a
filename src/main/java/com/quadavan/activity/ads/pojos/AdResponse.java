package com.quadavan.activity.ads.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ads of one campaign with the ids their events carry and the placements they may fill.
 */
public class AdResponse implements Serializable {
    private final String campaignId;
    private final String activityId;
    private final boolean analyticsEnabled;
    private final ArrayList<String> placementIds;
    private final ArrayList<AdInfo> ads;

    /**
     * The lists are kept by reference, not copied, so later changes made through the caller's
     * lists show through getPlacementIds and getAds.
     */
    public AdResponse(String campaignId, String activityId, boolean analyticsEnabled,
                      ArrayList<String> placementIds, ArrayList<AdInfo> ads) {
        this.campaignId = campaignId;
        this.activityId = activityId;
        this.analyticsEnabled = analyticsEnabled;
        this.placementIds = placementIds;
        this.ads = ads;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getActivityId() {
        return activityId;
    }

    /** When true each displayed or clicked ad gets an impression id. */
    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public ArrayList<String> getPlacementIds() {
        return placementIds;
    }

    /**
     * The same list the constructor got. BannerPagerAdapter reads its size as the page count.
     */
    public ArrayList<AdInfo> getAds() {
        return ads;
    }
}
