/*
 * Shows an ad's redirect URL in a full-screen WebView. onCreate reads the campaign, activity and
 * ad details from the launching intent, loads the URL and logs an ad-clicked event. onDestroy ends
 * that event using the record id kept from logging, then blanks and destroys the WebView.
 */
package com.quadavan.activity.ads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadavan.BKBaseActivity;
import com.quadavan.BKProperties;
import com.quadavan.activity.ads.pojos.AdInfo;

import java.util.HashMap;

public class BKAdsWebActivity extends BKBaseActivity {
    private String impressionId = "";
    private String adUnitId = "";
    private String activityId = "";
    private String campaignId = "";
    private int activityType;
    private int allUsers;
    private WebView webView = null;
    private AdEventTracker adEventTracker = null;
    private AdInfo adInfo = null;
    /**
     * Record id returned when the click event was logged; onDestroy passes it to endEvent.
     */
    private String eventRecordId = null;

    private void sendAdClickedEvent() {
        HashMap<String, Object> eventDataMap = buildAdEventParams();
        eventRecordId = this.adEventTracker.logEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_AD_CLICKED.getValue(),
                eventDataMap, true);
    }

    private HashMap<String, Object> buildAdEventParams() {
        HashMap<String, Object> eventDataMap = new HashMap<String, Object>();
        eventDataMap.put("campaignId", this.campaignId);
        eventDataMap.put("activityId", this.activityId);
        eventDataMap.put("activityType", this.activityType);
        eventDataMap.put("adUnitId", this.adUnitId);
        eventDataMap.put("adId", this.adInfo.getAdId());
        eventDataMap.put("adType", this.adInfo.getAdType());
        eventDataMap.put("reT", this.adInfo.getRedirectionType().getValue());
        eventDataMap.put("reAc", this.adInfo.getRedirectAction());
        eventDataMap.put("impressionId", impressionId);
        eventDataMap.put("mediaType", this.adInfo.getMediaType().getValue());
        eventDataMap.put("allUsers", this.allUsers);
        return eventDataMap;
    }

    /**
     * Extras are read only when the intent carries a from key; otherwise every field keeps its
     * default and adInfo stays null.
     */
    private void readIntentExtras() {
        this.adEventTracker = new AdEventTracker();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("from")) {
                impressionId = extras.getString("impressionId");
                adUnitId = extras.getString("adUnitId");
                activityId = extras.getString("activityId");
                campaignId = extras.getString("campaignId");
                activityType = extras.getInt("activityType");
                allUsers = extras.getInt("allUsers");
                this.adInfo = (AdInfo) extras.getSerializable("adInfo");
            }
        }
    }

    private void setupWebView() {
        this.webView = new WebView(this);
        this.webView.setWebViewClient(new AdWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        try {
            // The redirect action is used as the URL after trimming surrounding spaces.
            this.webView.loadUrl(this.adInfo.getRedirectAction().trim());

        } catch (Exception e) {
        }

    }

    /**
     * readIntentExtras must run first because setupWebView and the click event read adInfo;
     * setContentView attaches the WebView, which onDestroy relies on when it removes it from its
     * parent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setupWebView();
        setContentView(this.webView);
        sendAdClickedEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.adEventTracker.endEvent(this.eventRecordId);
        // Loading about:blank replaces the ad page, and the WebView is detached from its parent
        // before destroy() is called on it.
        this.webView.loadUrl("about:blank");
        ((ViewGroup) this.webView.getParent()).removeView(this.webView);
        this.webView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page loading stops when the activity leaves the foreground.
        this.webView.stopLoading();
    }

    private class AdWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every link followed inside the ad is loaded in this same WebView; returning true tells
         * the WebView the navigation was handled here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
