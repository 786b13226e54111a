/*
 * Hosts a web component in a WebView and turns page navigation and touches into activity events.
 * onCreate reads the activity from the launching intent's bundle and builds the layout. It then
 * tells one host callback that the screen was created, sends the requested event, and arms the
 * taken event before loading the page. The first touch-down on the page sends the taken event
 * through CustomActivityHelper. The close button records a manual skip, and a "closed=true"
 * navigation stores the activity status with false instead.
 */
package com.quadavan.activity.customactivity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.R;
import com.quadavan.activity.customactivity.pojo.CustomActivity;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.activitymanager.BKActivityTypes;

import java.util.HashMap;

/**
 * A web component: its page in a full-screen WebView. The page finishes it by navigating to
 * "bksdk://close?closed=true", which counts as completed; the close button (when skipping is
 * allowed) counts as a skip.
 */
public class BKCustomWebActivity extends BKAbsActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        activityModel = (ActivityData) bundle.getSerializable("activity");
        // Without an activity or its web component there is nothing to show, so the screen closes
        // at once.
        if (activityModel == null || activityModel.getCustomActivity() == null) {
            finish();
            return;
        }
        CustomActivity component = activityModel.getCustomActivity();
        setContentView(createLayout(component));
        // Only one host callback hears of the creation: the BKSdk one when it is set, otherwise
        // the QuadaVan one.
        if (BKSdk.getInstance().activityCallback != null) {
            BKSdk.getInstance().activityCallback.onActivityCreated(BKActivityTypes.ACTIVITY_WEB_COMPONENT);
        } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
            QuadaVan.getBKInstance().getQuadaVanCallback().onActivityCreated(BKActivityTypes.ACTIVITY_WEB_COMPONENT);
        }
        // Each buildParams call makes a fresh map, so the impression event and the pending taken
        // event do not share one.
        CustomActivityHelper.trackImpression(buildParams());
        CustomActivityHelper.trackStart(buildParams());
        // The page loads last, so the taken event is already armed when the page first appears.
        webView.loadUrl(component.getUrl());
    }

    private HashMap<String, Object> buildParams() {
        return CustomActivityHelper.buildParams(activityModel, BKActivityTypes.ACTIVITY_WEB_COMPONENT.getValue());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private RelativeLayout createLayout(CustomActivity component) {
        RelativeLayout container = new RelativeLayout(this);
        container.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);
        // The page's scripts and web storage work only with these two settings on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new ComponentClient());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the down stroke counts. Returning false lets the WebView still handle the
                // touch, so taps and scrolls reach the page.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CustomActivityHelper.onUserAction();
                }
                return false;
            }
        });
        container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // When skipping is not allowed there is no close control, and the page has to close the
        // screen itself.
        if (component.isSkipEnabled()) {
            ImageButton closeButton = new ImageButton(this);
            closeButton.setId(R.id.IAM_ID_CLOSE_BUTTON);
            closeButton.setImageResource(R.drawable.close_button);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setContentDescription("close");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap<String, Object> params = buildParams();
                    // skipType MANUAL marks this skip as the user's own close, added on top of the
                    // common params.
                    params.put("skipType", SkipType.MANUAL.getValue());
                    // trackSkip passes true to ActivityStatusStore.updateStatus; the navigation
                    // close in ComponentClient passes false.
                    CustomActivityHelper.trackSkip(BKCustomWebActivity.this, params);
                    finish();
                }
            });
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.addView(closeButton, closeParams);
        }
        return container;
    }

    @Override
    public void onBackPressed() {
        // Back only steps back inside the page, so the screen closes through its own controls.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        processPendingBadges();
        if (webView != null) {
            // Loading a blank page replaces the component's page, so its scripts stop once the
            // screen is gone.
            webView.loadUrl("about:blank");
        }
    }

    private class ComponentClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL starting with bksdk is kept out of the WebView. Only one whose closed
            // parameter is exactly "true" ends the screen; any other such URL is ignored.
            if (url.startsWith("bksdk")) {
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                if ("true".equals(sanitizer.getValue("closed"))) {
                    new ActivityStatusStore(BKCustomWebActivity.this)
                            .updateStatus(activityModel.getActivityId(), activityModel.getCampaignId(), false);
                    finish();
                }
            } else {
                // Other links load in this same WebView rather than an outside browser. Returning
                // true tells the WebView the URL was handled here.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
