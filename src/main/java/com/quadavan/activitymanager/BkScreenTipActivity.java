/*
 * Shows a screen tip popup over an empty full-screen activity, using ActivityData from the
 * intent's "bundle" extra. onCreate reads the type and data before super.onCreate so it can switch
 * to a transparent theme, then notifies the registered creation callback and builds the popup
 * through ScreenTipsView. closeListener.onShow is the close path: it runs on null data, when no
 * popup can be built, and from the popup. It resets ScreenTipsHelper, finishes and clears the SDK
 * queue. onStop and onDestroy both clear isScreenTipShowing.
 */
package com.quadavan.activitymanager;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.R;
import com.quadavan.activity.screenTips.ScreenTipsHelper;
import com.quadavan.activity.screenTips.ScreenTipsView;
import com.quadavan.activity.screenTips.views.ScreenTipPopup;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.utils.BKUtilLogger;

public class BkScreenTipActivity extends BKAbsActivity {
    /**
     * onHide is empty, so hide events from the popup change nothing here.
     */
    final SurveyListener closeListener = new SurveyListener() {
        @Override
        public void onShow() {
            ScreenTipsHelper.reset();
            finish();
            BKSdk.getInstance().activityQueue.clear();
        }

        @Override
        public void onHide() {
        }
    };

    private void showScreenTip(Context context, ActivityData activityData, String actTag) {
        ScreenTipPopup screenTipsView = new ScreenTipsView(context, activityData,
                closeListener).createPopup(actTag);
        // A null popup closes at once rather than leaving an empty window open.
        if (screenTipsView == null) {
            closeListener.onShow();
        } else {
            screenTipsView.show();
        }
    }

    private void loadActivityFromIntent(Context context) {
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // Unlike the trivia screen, there is no active-id check, so a new launch is not rejected
        // here.
        ActivityData activityData = (ActivityData) bundle.getSerializable("activity");
        String actTag = getIntent().getStringExtra("actTag");

        if (activityData == null) {
            BKUtilLogger.showDebugLog("bk_test", "activity data null");
            closeListener.onShow();
            return;
        }
        BKUtilLogger.showDebugLog("bk_test", "activity list size::" + BKSdk.getInstance().activityQueue.size());
        showScreenTip(context, activityData, actTag);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BKUtilLogger.showDebugLog("bk_test", "STip onCreate: " + savedInstanceState);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        int activityType = bundle.getInt("ActivityType");
        activityModel = (ActivityData) bundle.getSerializable("activity");
        // The theme must be set before super.onCreate to apply; it is used only when data is
        // present and the type value matches ACTIVITY_SCREEN_TIPS.
        if (activityModel != null && activityType == BKActivityTypes.ACTIVITY_SCREEN_TIPS.getValue()) {
            setTheme(R.style.Theme_FulTransparent);
        }

        super.onCreate(savedInstanceState);
        initLayout();

        if (BKSdk.getInstance().activityCallback != null) {
            // The reported type comes from the bundle value rather than a fixed constant.
            BKSdk.getInstance().activityCallback.onActivityCreated(BKActivityTypes.parse(activityType));
        } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
            QuadaVan.getBKInstance().getQuadaVanCallback()
                    .onActivityCreated(BKActivityTypes.parse(activityType));
        }

        loadActivityFromIntent(this);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Clears the queue even when the close path already did, covering a destroy that skipped
        // onShow.
        BKSdk.getInstance().activityQueue.clear();
        BKSdk.getInstance().isScreenTipShowing = false;
        processPendingBadges();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        BKUtilLogger.showDebugLog("bk_test", "STip onSaveInstanceState: " + outState);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared at stop too, since stop can come well before destroy.
        BKSdk.getInstance().isScreenTipShowing = false;
    }

    protected void initLayout() {
        RelativeLayout rlLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rlLayout.setLayoutParams(params);
        // requestWindowFeature must precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rlLayout);

    }

}
