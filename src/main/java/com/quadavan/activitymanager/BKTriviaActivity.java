/*
 * Hosts one trivia screen built from the ActivityData passed in the launching intent's "bundle"
 * extra. onCreate builds an empty full-screen root and notifies whichever creation callback is
 * registered. loadActivityFromIntent then admits the activity only while the process-wide list of
 * active ids is empty, adds the trivia view, and sends the requested and taken tracking events.
 * The view reports back through triviaListener and surveyListener. surveyListener.onShow is the
 * close path: it finishes, frees the id slot and clears the SDK queue. onDestroy repeats that
 * cleanup.
 */
package com.quadavan.activitymanager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.activity.survey.Orientation;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.trivia.views.TriviaActivityView;
import com.quadavan.activity.trivia.views.TriviaCallback;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.inbox.InboxManager;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BKTriviaActivity extends BKAbsActivity {
    /**
     * Static, so it is shared by every instance in the process, and it holds at most one id
     * because loadActivityFromIntent adds only when the list is empty.
     */
    private static final ArrayList<String> activeActivityIds = new ArrayList<>();
    final SurveyListener surveyListener = new SurveyListener() {
        @Override
        public void onShow() {
            // This runs on null data, after trivia completion and from the view. onDestroy removes
            // the id again, and List.remove on an absent value just returns false.
            dismissActivity();
            finish();
            activeActivityIds.remove(activityId);
            BKSdk.getInstance().activityQueue.clear();
        }

        @Override
        public void onHide() {
            // onHide marks the activity as completed through the status store and records
            // completion before finishing.
            new ActivityStatusStore(BKTriviaActivity.this).updateStatus(activityId, campaignId, true);
            // Params are built at call time, so they carry the ids that loadActivityFromIntent
            // set.
            sendActivityEvent(buildTrackingParams());
            finish();
        }
    };
    private int allUsers;

    private int activityType;
    private String activityId = "";
    private String campaignId = "";
    private RelativeLayout rootLayout;
    private ActivityData activityData;
    TriviaCallback triviaListener = new TriviaCallback() {

        @Override
        public void onComplete() {
            // responseJson is not declared here, so it is a field inherited from BKAbsActivity.
            responseJson = activityData.getTrivia().getJsonPayload();
            new ApiRequest(BKTriviaActivity.this).submitTriviaResult(responseJson);
            // Passes false where onHide passes true for the same id and campaign.
            new ActivityStatusStore(BKTriviaActivity.this).updateStatus(activityId, campaignId, false);
            final String tags = activityData.getTrivia().getLinkedActionTag();
            // A follow-up is opened only for a non-empty tag, keyed by the tag joined with the
            // campaign id.
            if (!TextUtils.isEmpty(tags)) {
                InboxManager.createInstance(BKTriviaActivity.this).openActivity(UiUtils.concatStrings(tags, activityData.getCampaignId()));
            }
            // Reuses the close path to finish, free the id and clear the queue.
            surveyListener.onShow();
        }

    };

    private void loadActivityFromIntent(Context context) {
        // The intent is expected to carry a "bundle" extra; the next line dereferences it
        // directly.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // Sets both this class's field and the base-class activityModel.
        activityModel = activityData = (ActivityData) bundle.getSerializable("activity");
        String actTag = getIntent().getStringExtra("actTag");

        if (activityData == null) {
            BKUtilLogger.showDebugLog("bk_test", "activity data null");
            // The ids are still empty strings here, so the close path removes "" from the list.
            surveyListener.onShow();
            return;
        }
        activityId = activityData.getActivityId();
        campaignId = activityData.getCampaignId();
        allUsers = activityData.getAllUsersFlag();

        // Example: first launch, list [] gets "A" added and setup goes on; a second launch while
        // "A" shows sees ["A"] and finishes.
        if (activeActivityIds.isEmpty() || activeActivityIds.size() <= 0) {
            activeActivityIds.add(activityData.getActivityId());
            BKUtilLogger.showDebugLog("bk_test", "activity list size::" + activeActivityIds.size());
        } else {
            /*
             * Activity already in progress this activity ID is finished.
             */
            BKUtilLogger.showInfoLog("bk_test", "Activity finished due to same activity ID:" + activityId);
            // This instance holds neither the id nor the screen slot: its onDestroy frees none.
            activityId = "";
            activityModel = null;
            finish();
            return;
        }
        activityType = bundle.getInt("ActivityType");
        // By code, as BKActivity reads it.
        BKActivityTypes actType = BKActivityTypes.parse(activityType);

        // Only ACTIVITY_TRIVIA adds a view; other types leave the root empty but still send both
        // tracking events.
        switch (actType) {
            case ACTIVITY_TRIVIA: {

                RelativeLayout triviaView = new TriviaActivityView(this, activityData, Orientation.O_HORIZONTAL, surveyListener, triviaListener).createView(this);
                // rootLayout comes from initLayout, so onCreate must call initLayout before this
                // method.
                rootLayout.addView(triviaView);
                break;
            }
            default:
                break;
        }
        sendActivityRequested(buildTrackingParams());
        sendActivityTaken(buildTrackingParams());

    }

    private HashMap<String, Object> buildTrackingParams() {
        HashMap<String, Object> actParams = new HashMap<String, Object>();
        actParams.put("campaignId", campaignId);
        actParams.put("activityId", activityId);
        actParams.put("allUsers", allUsers);
        actParams.put("activityType", activityType);
        return actParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        if (BKSdk.getInstance().activityCallback != null) {
            // The SDK callback takes priority over the QuadaVan one.
            BKSdk.getInstance().activityCallback.onActivityCreated(BKActivityTypes.ACTIVITY_TRIVIA );
        } else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
            QuadaVan.getBKInstance().getQuadaVanCallback()
                    .onActivityCreated(BKActivityTypes.ACTIVITY_TRIVIA );
        }

        loadActivityFromIntent(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activeActivityIds.remove(activityId);
        BKSdk.getInstance().activityQueue.clear();
        processPendingBadges();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true without reaching super, so it is consumed and cannot dismiss the
        // screen; other keys go to super.
        return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event);
    }

    protected void initLayout() {
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rootLayout.setLayoutParams(params);
        // Android requires requestWindowFeature before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootLayout);

    }
}
