package com.quadavan.activitymanager;

import android.content.ContentValues;

import com.quadavan.callback.BKBannerAdCallback;

import java.util.ArrayList;

/**
 * Receives the stored activity rows that a load found, with the placement or tag key and the ad
 * callback that the request came with.
 */
public interface BannerAdDataListener {
    void onActivitiesLoaded(boolean found, ArrayList<ContentValues> activities, String activityKey, BKBannerAdCallback bannerAdCallback);
}
