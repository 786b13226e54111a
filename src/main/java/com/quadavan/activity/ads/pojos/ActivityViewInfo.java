package com.quadavan.activity.ads.pojos;

import android.view.View;

import com.quadavan.activitymanager.BKActivityTypes;

import java.util.ArrayList;

/**
 * An inline ad view handed to the host, with the ad unit and placements it shows.
 */
public class ActivityViewInfo {
    private View view;
    private BKActivityTypes activityType;
    private String adUnitId;
    private ArrayList<String> placementIds;

    public void setView(View view) {
        this.view = view;
    }

    public void setActivityType(BKActivityTypes activityType) {
        this.activityType = activityType;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setPlacementIds(ArrayList<String> placementIds) {
        // The list is stored as passed, not copied, so later changes to it show through.
        this.placementIds = placementIds;
    }
}
