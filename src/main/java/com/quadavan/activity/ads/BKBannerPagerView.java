/*
 * Shows the banner ads of one campaign inside a view pager that the user cannot swipe, rotating
 * them with a chain of one-shot timers, each running for the current ad's duration in seconds.
 * After construction, initAds must be called. It builds the pager, hands the view to the ad
 * callback, registers it with the SDK and starts rotation, or reports error -4 when there are no
 * ads. Each page selection makes a fresh impression id when analytics are enabled and logs a
 * displayed event with logNow false. A click on a banner goes to AdClickHandler with the current
 * impression id, and stopAds cancels rotation and removes the view from its parent.
 */
package com.quadavan.activity.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.activity.ads.bkadlisteners.BKBannerClickListener;
import com.quadavan.activity.ads.pojos.ActivityViewInfo;
import com.quadavan.activity.ads.pojos.AdsData;
import com.quadavan.activity.ads.pojos.AdInfo;
import com.quadavan.activity.ads.pojos.AdResponse;
import com.quadavan.activity.ads.views.BannerPagerAdapter;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.callback.BKBannerAdCallback;
import com.quadavan.uicomponents.BKUIViewPager;
import com.quadavan.utils.BKUtilLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BKBannerPagerView extends RelativeLayout {

    private RelativeLayout container = null;
    private BKUIViewPager viewPager = null;
    private AdsData campaign = null;
    private List<AdInfo> ads = null;
    private CountDownTimer rotationTimer = null;
    private BKBannerAdCallback adCallback = null;
    /**
     * Impression id of the ad now shown, replaced on each displayed event and read by
     * handleBannerClick.
     */
    private String impressionId = null;

    /**
     * Updated by the page change listener, not directly by advanceToNextAd; prevAdIndex is only
     * logged.
     */
    private int currentAdIndex = 0;
    private int prevAdIndex = -1;

    private final ActivityData activityInfo;
    private String placementId;

    /**
     * Listener on view pager page change event
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Each page selection counts as one display: it records the index and logs a new
            // displayed event.
            currentAdIndex = position;
            sendAdChangedEvent();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * The one-second tick does nothing; only onFinish matters. Each timer replaces itself with a
     * new one, so rotation continues until stopAds cancels the latest timer held in rotationTimer.
     */
    private CountDownTimer startRotationTimer(final long delayInMillis) {
        CountDownTimer rotationTimerTemp = new CountDownTimer(delayInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // display next ad and start next rotation timer.
                BKUtilLogger.showInfoLog("bk_test",
                        "Ads onFinish: " + currentAdIndex);
                advanceToNextAd();
                // Reads the duration of the newly selected ad, relying on the page change listener
                // to have set currentAdIndex; a duration of 5 gives a 5000 ms delay.
                long delay = ads.get(currentAdIndex).getDuration() * 1000;
                BKBannerPagerView.this.rotationTimer = startRotationTimer(delay);
            }

        };
        rotationTimerTemp.start();
        return rotationTimerTemp;
    }

    /**
     * Returns a random UUID only when the campaign's ad response has analytics enabled, otherwise
     * null, which is then sent as the event's impressionId.
     */
    private String generateImpressionId(AdInfo adInfo) {
        String impressionId = null;
        //Check if analytics attribute is set for ad response.
        if (campaign.getAdResponse().isAnalyticsEnabled()) {
            impressionId = UUID.randomUUID().toString();
        }
        return impressionId;
    }

    /**
     * map used while adding display item view and then this map object is passed for logging event 'Ad Displayed'
     *
     * @param indexToDisplay index of the ad in {@link #ads}
     * @param impressionId   impression id of the display, or null
     */
    private HashMap<String, Object> buildDisplayedEventMap(int indexToDisplay, String impressionId) {
        AdInfo adInfo = this.ads.get(indexToDisplay);
        String adUnitId = this.campaign.getAdUnitId();
        AdResponse campaignAdResponse = this.campaign.getAdResponse();

        // get event map for io event data.
        final HashMap<String, Object> eventDataMap = new HashMap<String, Object>();
        eventDataMap.put("campaignId", campaignAdResponse.getCampaignId());
        eventDataMap.put("activityId", campaignAdResponse.getActivityId());
        eventDataMap.put("activityType", activityInfo.getActivityType().getValue());
        eventDataMap.put("adUnitId", adUnitId);
        eventDataMap.put("adId", adInfo.getAdId());
        eventDataMap.put("adType", adInfo.getAdType());
        eventDataMap.put("reT", adInfo.getRedirectionType().getValue());
        eventDataMap.put("reAc", adInfo.getRedirectAction());
        eventDataMap.put("impressionId", impressionId);
        eventDataMap.put("mediaType", adInfo.getMediaType().getValue());
        eventDataMap.put("allUsers", activityInfo.getAllUsersFlag());
        return eventDataMap;
    }

    /**
     * Listener on banner click event
     */
    private final BKBannerClickListener clickListener = new BKBannerClickListener() {
        @Override
        public void onBannerClicked(AdInfo bannerAdInfo) {
            BKBannerPagerView.this.handleBannerClick(bannerAdInfo);
        }
    };

    /**
     * Registers this view with the SDK in two places: bannerViews keyed by the activity type and
     * placement id, and activityViews with its type, ad unit and placement ids.
     */
    private void registerBannerView() {
        String uniqueActivityId = AdUtils.getUniqueActivityId(activityInfo.getActivityType(), placementId);
        BKSdk.getInstance().bannerViews.put(uniqueActivityId, BKBannerPagerView.this);
        ActivityViewInfo activityViewObj = new ActivityViewInfo();
        activityViewObj.setView(BKBannerPagerView.this);
        activityViewObj.setActivityType(activityInfo.getActivityType());
        activityViewObj.setAdUnitId(campaign.getAdUnitId());
        ArrayList<String> pids = campaign.getAdResponse().getPlacementIds();
        // A view with no placement id adds an empty id to the campaign's list when the list does
        // not already hold one; placementId is never null here because initAds replaces null with
        // an empty string.
        if (!pids.contains("") && placementId.equals("")) {
            pids.add("");
        }
        activityViewObj.setPlacementIds(campaign.getAdResponse().getPlacementIds());
        BKSdk.getInstance().activityViews.add(activityViewObj);
    }

    /**
     * Initialized with the instance, before the constructor body runs.
     */
    private final AdEventTracker eventSender = new AdEventTracker();

    /**
     * Full-size transparent container that centers the view pager; it is stored in container for
     * showAds.
     */
    private RelativeLayout createContainer() {
        this.container = new RelativeLayout(getContext());
        this.container.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams adsExternalContainerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        this.container.setGravity(Gravity.CENTER);
        this.container.setLayoutParams(adsExternalContainerParams);
        return this.container;
    }

    /**
     * The ad passed to AdClickHandler is the clicked one, with the impression id of the displayed
     * event of the ad shown.
     */
    private synchronized void handleBannerClick(AdInfo banner) {
        if (campaign == null) {
            return;
        }
        // show landing page, send events
        new AdClickHandler(getContext(), banner,
                activityInfo, campaign.getAdUnitId(), impressionId);
    }

    private void sendAdChangedEvent() {
        BKUtilLogger.showInfoLog("bk_test",
                "Ads createNonTimedEvent: mPrevAdIndex: " + prevAdIndex + "  mCurrentAdIndex: " + currentAdIndex);

        // A new impression id is made for each display, so the click handler gets the id of the
        // latest one.
        impressionId = generateImpressionId(this.ads.get(this.currentAdIndex));
        HashMap<String, Object> displayedEventMap = this.buildDisplayedEventMap(this.currentAdIndex, impressionId);
        // false means the displayed event is queued rather than logged at once.
        sendAdDisplayedEvent(displayedEventMap, false);

    }

    private BKUIViewPager createViewPager() {

        BannerPagerAdapter viewPagerAdapter = new BannerPagerAdapter(getContext(), campaign, clickListener);
        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        this.viewPager = new BKUIViewPager(getContext(), false, false);
        this.viewPager.setAdapter(viewPagerAdapter);
        this.viewPager.setOffscreenPageLimit(1);
        // Swiping is off, so pages change only through advanceToNextAd.
        this.viewPager.setPagingEnabled(false);
        // The listener is added after this initial setCurrentItem, so the first ad's displayed
        // event comes from startAdRotation rather than from the listener.
        this.viewPager.setCurrentItem(this.currentAdIndex, false);
        this.viewPager.bringToFront();
        this.viewPager.setVisibility(View.VISIBLE);
        this.viewPager.setLayoutParams(viewPagerParams);
        // pageChangeListener fires the displayed events for later pages.
        this.viewPager.addOnPageChangeListener(pageChangeListener);

        return this.viewPager;
    }

    private void showAds() {

        // add ads view.
        this.container.addView(createViewPager());

        if (adCallback != null) {
            // The banner view goes to the callback passed to initAds, or else to the SDK-wide
            // callback.
            adCallback.getBannerView(this, this.placementId);
        } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
            QuadaVan.getBKInstance().getQuadaVanCallback().getBannerView(this, this.placementId);
        }
        registerBannerView();

        if (ads.size() == 1) {
            BKUtilLogger.showDebugLog("bk_test", "Ads ads size:" + this.ads.size());
        }

        BKUtilLogger.showInfoLog("bk_test",
                "Ads startAdRotation : initAds");
        // Starts with the first ad's displayed event and timer; with one ad the timer still runs
        // and selects index 0 again.
        startAdRotation();

    }

    private void advanceToNextAd() {
        // show next ad; the page change listener updates the current index
        prevAdIndex = currentAdIndex;
        int nextAdIndex;
        // Wraps to the first ad after the last; with 3 ads, index 2 goes to 0.
        if (currentAdIndex == ads.size() - 1) {
            nextAdIndex = 0;
        } else {
            nextAdIndex = currentAdIndex + 1;
        }
        viewPager.setCurrentItem(nextAdIndex, false);
    }

    /**
     * Logs the banner displayed event {@link BKProperties.BKEventSubType#BK_SEVENT_ACTIVITY_AD_DISPLAYED}.
     *
     * @param logNow true, if event should be logged instantly. false, if event should be queued.
     */
    public String sendAdDisplayedEvent(final HashMap<String, Object> eventDataMap, boolean logNow) {
        BKUtilLogger.showInfoLog("bk_test",
                "Ads createAdDisplayedEvent " + currentAdIndex);
        if (this.eventSender != null) {
            return this.eventSender.logEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_AD_DISPLAYED.getValue(), eventDataMap, logNow);
        }
        return "";

    }


    /**
     * Shows the ads of this unit, or reports an error when there are none.
     *
     * @param callback receives the banner view and error callbacks of this ad unit.
     */
    public void initAds(BKBannerAdCallback callback, String pid) {
        // A null or empty pid becomes an empty string, so later code can call equals on it.
        this.adCallback = callback;
        this.placementId = pid;
        if (TextUtils.isEmpty(pid)) {
            this.placementId = "";
        }
        if (campaign != null && ads != null && ads.size() != 0) {
            showAds();
        } else {
            if (this.adCallback != null) {
                // Error -4 is reported when the campaign has no ads, to the given callback or else
                // the SDK-wide one.
                this.adCallback.onErrorOccurred(-4);
            } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
                QuadaVan.getBKInstance().getQuadaVanCallback().onErrorOccurred(-4);
            }
        }
    }

    /**
     * start ad rotation
     */
    public void startAdRotation() {
        this.sendAdChangedEvent();
        // Uses the first ad's duration because the pager starts at index 0.
        long delay = ads.get(0).getDuration() * 1000;
        rotationTimer = startRotationTimer(delay);
    }

    public void stopAds() {
        BKUtilLogger.showInfoLog("bk_test",
                "Ads Stopping ad with AdUnitId: " + campaign.adUnitId);
        // stop ad rotation.
        if (rotationTimer != null) {
            rotationTimer.cancel();
        }

        // Removing itself from its parent takes the banner off screen; this only happens when the
        // view is attached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * @param context      Context of app using ads module.ui
     * @param activityInfo activity holding the ads to show
     */
    public BKBannerPagerView(Context context, final ActivityData activityInfo) {
        // The ads are read from the activity here, but nothing is shown until initAds.
        super(context);
        this.campaign = activityInfo.getAds();
        this.ads = this.campaign.getAdResponse().getAds();
        this.activityInfo = activityInfo;
        this.addView(createContainer());

    }

}
