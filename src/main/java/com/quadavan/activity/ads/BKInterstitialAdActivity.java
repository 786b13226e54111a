/*
 * Shows one full-screen ad image with a close button, for the campaign passed in the intent's
 * "bundle" extra. onCreate checks the data, picks the first ad, builds the layout, tells the host
 * and logs the displayed event. Every exit goes through close.
 */
package com.quadavan.activity.ads;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKProperties;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.R;
import com.quadavan.activity.ads.pojos.AdInfo;
import com.quadavan.activity.ads.pojos.AdResponse;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.utils.UiUtils;

import java.util.UUID;

/**
 * The full-screen ad: the campaign's first ad over the whole screen, recorded as displayed. A tap
 * goes where the ad redirects and closes the ad, as the close button does; either counts as
 * showing it once.
 */
public class BKInterstitialAdActivity extends BKAbsActivity {
    /**
     * Shared by the layout code and the click handler.
     */
    private AdInfo adInfo;
    /**
     * Stays null when analytics is off, so the events then carry a null impressionId.
     */
    private String impressionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android accepts window features only before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        activityModel = (ActivityData) bundle.getSerializable("activity");
        // A missing model, a missing ads section or an empty ad list finishes the screen before
        // anything is shown or logged.
        if (activityModel == null || activityModel.getAds() == null
                || activityModel.getAds().getAdResponse().getAds().isEmpty()) {
            finish();
            return;
        }
        AdResponse adResponse = activityModel.getAds().getAdResponse();
        adInfo = adResponse.getAds().get(0);
        if (adResponse.isAnalyticsEnabled()) {
            impressionId = UUID.randomUUID().toString();
        }
        setContentView(createLayout());
        // The per-request callback set by QuadaVan.getActivity takes priority; the global callback
        // is used only when it is null.
        if (BKSdk.getInstance().activityCallback != null) {
            BKSdk.getInstance().activityCallback.onActivityCreated(activityModel.getActivityType());
        } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
            QuadaVan.getBKInstance().getQuadaVanCallback().onActivityCreated(activityModel.getActivityType());
        }
        new AdEventTracker().logEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_AD_DISPLAYED.getValue(),
                AdUtils.buildEventParams(activityModel, adInfo, impressionId), false);
    }

    private RelativeLayout createLayout() {
        RelativeLayout container = new RelativeLayout(this);
        container.setBackgroundColor(Color.BLACK);
        ImageView adView = new ImageView(this);
        adView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        adView.setContentDescription(adInfo.getAdId());
        // Without a media URL nothing is loaded, and only the black background and close button
        // show.
        if (adInfo.getMediaUrl() != null && !adInfo.getMediaUrl().isEmpty()) {
            UiUtils.loadImageUri(this, adInfo.getMediaUrl(), adView, false);
        }
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AdClickHandler(BKInterstitialAdActivity.this, adInfo, activityModel,
                        activityModel.getAds().getAdUnitId(), impressionId);
                close();
            }
        });
        container.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        ImageButton closeButton = new ImageButton(this);
        closeButton.setId(R.id.IAM_ID_CLOSE_BUTTON);
        closeButton.setImageResource(R.drawable.close_button);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription("close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Added after the image, so it is drawn above it in the top-right corner.
        container.addView(closeButton, closeParams);
        return container;
    }

    private void close() {
        // Stored before finish, so every way out records the status.
        new ActivityStatusStore(this).updateStatus(activityModel.getActivityId(), activityModel.getCampaignId(), true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through close instead of the default handling, so it records the status too.
        close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the early finish in onCreate.
        processPendingBadges();
    }
}
