/*
 * Shows a single plain survey on a full-screen layout, with a static list of active ids letting
 * only one run at a time across instances. onCreate sets up the layout, reports creation as a
 * survey, and calls loadSurvey. loadSurvey reads the data from the intent bundle and turns the
 * screen away while another survey is listed. Otherwise it registers the id, adds the view and
 * sends requested and taken events. The listener closes the screen: onShow sends a skip, frees the
 * id and clears the queue; onHide stores completion and sends the event; onDestroy frees the id
 * again and clears the queue.
 */
package com.quadavan.activitymanager;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.activity.survey.Orientation;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.survey.views.SurveyView;
import com.quadavan.utils.BKUtilLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class BKSurveyActivity extends BKAbsActivity {
	private RelativeLayout container;
	private int activityType;
	private String activityId = "";
	private String campaignId = "";
	private int allUsers;
	/**
	 * Ids of the surveys currently shown; a new survey is not displayed while
	 * this list is not empty.
	 */
	private static final ArrayList<String> activeActivityIds = new ArrayList<String>();

	private void loadSurvey(Context context) {
		Bundle bundle = getIntent().getBundleExtra("bundle");
		// Sets both the local and the inherited activityModel that the listener checks.
		ActivityData mActivityModel = activityModel = (ActivityData) bundle.getSerializable("activity");
		getIntent().getStringExtra("actTag");


		if (mActivityModel != null) {
			activityId = mActivityModel.getActivityId();
			campaignId = mActivityModel.getCampaignId();
			allUsers = mActivityModel.getAllUsersFlag();
		} else {
			BKUtilLogger.showDebugLog("bk_test", "activity data null");
			// With no data onShow sends no skip, since activityModel is null, and activityId is
			// still empty when it frees its id.
			surveyCallback.onShow();
			return;
		}

		RelativeLayout surveyLayout = null;

		if (activeActivityIds.size() > 0) {
			BKUtilLogger.showInfoLog("bk_test", "Activity finished due to same activity ID:" + activityId);
			// This instance holds neither the id nor the screen slot: its onDestroy frees none.
			activityId = "";
			activityModel = null;
			finish();
			return;
		}

		// Freed by onShow and again by onDestroy; removing an id no longer listed does nothing.
		activeActivityIds.add(mActivityModel.getActivityId());
		BKUtilLogger.showDebugLog("bk_test", "activity list size::" + activeActivityIds.size());
		activityType = bundle.getInt("ActivityType");
		// By code; every type except ACTIVITY_SURVEY adds no view but is still tracked.
		BKActivityTypes bkActivityType = BKActivityTypes.parse(activityType);
		// A type code parse does not know gives null here.
		switch (bkActivityType) {
			case ACTIVITY_SURVEY:
				surveyLayout = new SurveyView(this, mActivityModel, Orientation.O_HORIZONTAL,
						surveyCallback).createLayout(this);
				container.addView(surveyLayout);
				break;
		}
		// Params are built fresh for each event.
		sendActivityRequested(buildParams());
		sendActivityTaken(buildParams());
	}

	/**
	 * Unlike BKActivity's version, it adds no jeId or msgId, so it does not read activityModel.
	 */
	private HashMap<String, Object> buildParams() {
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("campaignId", campaignId);
		eventParams.put("activityId", activityId);
		eventParams.put("allUsers", Integer.valueOf(allUsers));
		eventParams.put("activityType", activityType);
		return eventParams;

	}

	/**
	 * Listener which notifies the activity regarding the survey state whether it
	 * is hidden/shown which in-turn closes the current activity.
	 */
	final SurveyListener surveyCallback = new SurveyListener() {
		@Override
		public void onShow() {
			// Closed before it is submitted: skipped.
			if (activityModel != null) {
				sendActivitySkipped(buildParams());
			}
			dismissActivity();
			finish();
			activeActivityIds.remove(activityId);
			BKSdk.getInstance().activityQueue.clear();
		}

		@Override
		public void onHide() {
			// Stores completion and sends the event; freeing the id and clearing the queue are
			// left to onDestroy.
			new ActivityStatusStore(BKSurveyActivity.this).updateStatus(activityId, campaignId, true);
			sendActivityEvent(buildParams());
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout();
		if (BKSdk.getInstance().activityCallback != null) {
			// Creation is always reported as a survey, whatever type the bundle holds.
			BKSdk.getInstance().activityCallback.onActivityCreated(BKActivityTypes.ACTIVITY_SURVEY);
		} else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
			QuadaVan.getBKInstance().getQuadaVanCallback()
					.onActivityCreated(BKActivityTypes.ACTIVITY_SURVEY);
		}

		loadSurvey(this);
	}

	protected void setupLayout() {
		container = new RelativeLayout(this);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(containerParams);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(container);
	}

	/**
	 * When user presses BACK key do not propagate the event to activity below.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, so the slot is freed even after onHide.
		activeActivityIds.remove(activityId);
		BKSdk.getInstance().activityQueue.clear();
		processPendingBadges();
	}

}
