package com.quadavan.activitymanager;

import android.content.ContentValues;

import com.quadavan.callback.BKBannerAdCallback;

import java.util.ArrayList;

/**
 * Receives banner ad rows for one campaign along with the callback that is to get them.
 */
public interface BannerAdDataListener {
    void deliverBannerAds(boolean isAllUsers, ArrayList<ContentValues> dataSet, String campaignId, BKBannerAdCallback bkBannerAdCallback);
}
