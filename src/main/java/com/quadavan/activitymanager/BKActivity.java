/*
 * Hosts one SDK activity on a full-screen layout. onCreate reads the type code and activity data
 * from the launching intent's bundle, picks theme and orientation, and notifies the SDK callback
 * or else the app callback. loadActivity then adds the matching view to the container or starts a
 * separate web screen. The shared survey listener closes the screen: onShow sends a skip for
 * surveys, onHide stores completion and sends the event, and both clear the SDK activity queue.
 * Requested and taken events are guarded by the data's hidden flag, badges only update stored
 * status, and tutorial time left and video position survive recreation through saved state.
 */
package com.quadavan.activitymanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.quadavan.BKAbsActivity;
import com.quadavan.BKSdk;
import com.quadavan.QuadaVan;
import com.quadavan.R;
import com.quadavan.activity.badges.BadgesView;
import com.quadavan.activity.customactivity.BKCustomWebActivity;
import com.quadavan.activity.customactivity.pojo.CustomActivity;
import com.quadavan.activity.inappmessage.pojos.InAppMessageData;
import com.quadavan.activity.inappmessage.views.InAppMessageView;
import com.quadavan.activity.minigames.BKMiniGamesWebActivity;
import com.quadavan.activity.minigames.pojo.MiniGameConfig;
import com.quadavan.activity.opinionpoll.Views.OpinionPollView;
import com.quadavan.activity.ratings.RatingsViewBuilder;
import com.quadavan.activity.ratings.views.RatingsListener;
import com.quadavan.activity.survey.Orientation;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.survey.views.ConditionalSurveyView;
import com.quadavan.activity.survey.views.SurveyView;
import com.quadavan.activity.trivia.views.TriviaActivityView;
import com.quadavan.activity.trivia.views.TriviaCallback;
import com.quadavan.activity.tutorials.swipetutorials.BKSwipeTutorialView;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.database.DatabaseListener;
import com.quadavan.inbox.InboxManager;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BKActivity extends BKAbsActivity implements DatabaseListener {
	private RelativeLayout container;
	private int activityType;
	private String activityId = "";
	private String campaignId = "";
	private int allUsers;
	/**
	 * Set only for tutorials; onSaveInstanceState reads the remaining time and video position from
	 * it.
	 */
	private BKSwipeTutorialView tutorialView;
	/**
	 * Video position restored from saved state and handed to the tutorial view; 0 on a fresh
	 * start.
	 */
	private int videoSeconds;
	/**
	 * Set only for badges; buildParams adds it to event params when it is non-empty.
	 */
	private String localeCode = "";

	private void loadActivity(final Context context) throws IOException, JSONException {


		// Same bundle onCreate read; the data goes into the inherited activityModel that the
		// listeners and buildParams use.
		Bundle bundle = getIntent().getBundleExtra("bundle");
		activityModel = (ActivityData) bundle.getSerializable("activity");
		getIntent().getStringExtra("actTag");

		if (activityModel != null) {
			activityId = activityModel.getActivityId();
			campaignId = activityModel.getCampaignId();
			allUsers = activityModel.getAllUsersFlag();
			BKUtilLogger.showDebugLog("bk_test", "mActivityModel list size::" + BKSdk.getInstance().activityQueue.size());
		} else {
			BKUtilLogger.showErrorLog("bk_test", "mActivityModel data null");
			// With no data, onShow closes the screen and clears the queue without sending a skip,
			// since activityModel is null.
			surveyCallback.onShow();
			return;

		}
		BKUtilLogger.showDebugLog("bk_test", "mActivityModel loaded id:" + activityId);
		activityType = bundle.getInt("ActivityType");
		// By code, as onCreate reports it: codes skip 6 and ACTIVITY_ANY is 20, so ordinals differ.
		BKActivityTypes bkActivityType = BKActivityTypes.parse(activityType);
		switch (bkActivityType) {
			case ACTIVITY_SURVEY:
				RelativeLayout surveyLayout = null;

				// Conditional surveys need the SDK's survey rules; without them error -1 goes to
				// the SDK callback, or else the app callback, and the screen closes before any
				// event is sent.
				if(activityModel.getSurvey().getHasLogic()){
					if (BKSdk.getInstance().surveyRules == null) {
						BKUtilLogger.showDebugLog("bk_test", "Rules not loaded for conditional survey");
						if (BKSdk.getInstance().activityCallback != null) {
							BKSdk.getInstance().activityCallback.onActivityError(-1);
						} else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
							QuadaVan.getBKInstance().getQuadaVanCallback().onActivityError(-1);
						}
						finish();
						return;
					}
					surveyLayout = new ConditionalSurveyView(this, activityModel, Orientation.O_HORIZONTAL, surveyCallback)
							.createLayout(this);
				}else{
					surveyLayout = new SurveyView(this, activityModel, Orientation.O_HORIZONTAL, surveyCallback)
							.createLayout(this);
				}

				container.addView(surveyLayout);
				break;
			case ACTIVITY_TRIVIA:
				RelativeLayout triviaLayout = new TriviaActivityView(this, activityModel,
						Orientation.O_HORIZONTAL, surveyCallback, triviaCallback).createView(this);
				container.addView(triviaLayout);
				break;
			case ACTIVITY_RATINGS:
				RatingsViewBuilder ratingsView = new RatingsViewBuilder(this, activityModel, surveyCallback);
				ratingsView.setRatingsListener(ratingsCallback);
				RelativeLayout layout = ratingsView.createLayout(context);
				container.addView(layout);
				break;
			case ACTIVITY_OPINION_POLL:
				RelativeLayout opinionPollLayout = new OpinionPollView(this, activityModel, surveyCallback)
						.createLayout(this);
				container.addView(opinionPollLayout);
				break;
			case ACTIVITY_IN_APP_MESSAGE:
				View bkMessageView = new InAppMessageView(this, activityModel, surveyCallback)
						.createView(context);
				container.addView(bkMessageView);
				break;
			case ACTIVITY_TUTORIAL:
				// Gets the saved time left (-1 on a fresh start) and the saved video position to
				// resume from.
				tutorialView = new BKSwipeTutorialView(this, activityModel, surveyCallback, millisRemaining, videoSeconds);
				container.addView(tutorialView.createView());
				break;
			case ACTIVITY_BADGES:
				localeCode = activityModel.getBadges().getLocaleCode();
				BadgesView bkBadgesView = new BadgesView(this, activityModel, surveyCallback);
				container.addView(bkBadgesView.createView(context));
				break;
			case ACTIVITY_WEB_COMPONENT:
				CustomActivity bkCustomActionModel = activityModel.getCustomActivity();
				if (bkCustomActionModel != null) {
					// Web components and mini games open their own screen with this intent's
					// extras plus the url; this screen is not finished and still sends its events
					// below.
					openCustomWeb(bkCustomActionModel.getUrl());
				} else {
					BKUtilLogger.showDebugLog("bk_test", "bkCustomActionModel is null, it should not happen");
					// Returning here skips both the status update and the events.
					return;
				}
				break;
			case ACTIVITY_MINI_GAMES:
				MiniGameConfig mgConfig= activityModel.getMinigames();
				if (mgConfig != null) {
					openMiniGame(mgConfig.getGameUrl());
				} else {
					BKUtilLogger.showDebugLog("bk_test", "bkMiniGamesActionModel is null, it should not happen");
					return;
				}
				break;
			default:
				break;
		}
		// Badges only update stored status here; other types send requested and taken, then mark
		// the data hidden, which the check at entry guards against.
		if (bkActivityType == BKActivityTypes.ACTIVITY_BADGES) {
			new ActivityStatusStore(context).updateStatusInDb(activityModel.getActivityId(), activityModel.getCampaignId());
		} else if (!activityModel.isHidden()) {
			HashMap<String, Object> params = buildParams(context);
			sendActivityRequested(params);
			sendActivityTaken(params);
			activityModel.setHidden(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Logs only: neither super nor finish is called, so back does not close this screen.
		Log.i("onBackPressed", "onBackPressed");
	};

	private void openCustomWeb(String string) {
		Bundle b = new Bundle();
		b.putString("url", string);
		Intent i = new Intent(this, BKCustomWebActivity.class);
		// Copies every extra of this intent, bundle included, then adds the url on top.
		i.putExtras(getIntent());
		i.putExtras(b);
		startActivity(i);
	}

	private void openMiniGame(String string) {
		Bundle b = new Bundle();
		b.putString("url", string);
		Intent i = new Intent(this, BKMiniGamesWebActivity.class);
		i.putExtras(getIntent());
		i.putExtras(b);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			// Values written by onSaveInstanceState for a tutorial; on a fresh start
			// millisRemaining keeps -1.
			millisRemaining = savedInstanceState.getLong("millisRemaining");
			videoSeconds = savedInstanceState.getInt("videoSeconds");

		}
		// Type and data are read before super.onCreate so setTheme runs before the window is
		// built, where it still applies.
		final Bundle bundle = getIntent().getBundleExtra("bundle");
		int activityType = bundle.getInt("ActivityType");
		final ActivityData mActivityModel = (ActivityData) bundle.getSerializable("activity");
		if (mActivityModel != null && activityType == BKActivityTypes.ACTIVITY_IN_APP_MESSAGE.getValue()){
			InAppMessageData inApp = mActivityModel.getInAppMessage().getMessageData();
			if (inApp != null) {
				int rendertype = inApp.getRenderType();
				int displayType = inApp.getDisplayType();
				// In-app messages get the transparent theme only for render type 8 with display
				// type 1; screen tips always get it.
				if(rendertype == 8 && displayType == 1){
					setTheme(R.style.Theme_FulTransparent);
				}
			}
		}

		if (mActivityModel != null && activityType ==BKActivityTypes.ACTIVITY_SCREEN_TIPS.getValue()){
			setTheme(R.style.Theme_FulTransparent);
		}

		super.onCreate(savedInstanceState);

		// Types that build their own view keep the manifest orientation; the rest lock to the
		// current one.
		setOrientationForActivity(activityType);

		setupLayout();

		// Created is reported to the SDK callback if set, otherwise to the app callback; parse
		// gives null for an unknown code.
		if (BKSdk.getInstance().activityCallback != null) {
			BKSdk.getInstance().activityCallback.onActivityCreated(
					BKActivityTypes.parse(activityType));
		} else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
			QuadaVan.getBKInstance().getQuadaVanCallback().onActivityCreated(
					BKActivityTypes.parse(activityType));
		}
		// IO and JSON failures while loading are reported as -4 and close the screen.
		try {
			loadActivity(this);
		} catch (IOException e) {
			BKUtilLogger.showErrorLog("bk_test", "IOException===");
			closeOnLoadError();
		} catch (JSONException e) {
			BKUtilLogger.showErrorLog("bk_test", "JSONException===");
			closeOnLoadError();
		}
	}

	/** Content that can't be loaded is reported (-4, as for an unparsable activity) and the screen closes. */
	private void closeOnLoadError() {
		if (BKSdk.getInstance().activityCallback != null) {
			BKSdk.getInstance().activityCallback.onActivityError(-4);
		} else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
			QuadaVan.getBKInstance().getQuadaVanCallback().onActivityError(-4);
		}
		finish();
	}

	private void setOrientationForActivity(int activityType) {
		if (activityType != BKActivityTypes.ACTIVITY_SURVEY
				.getValue() && activityType != BKActivityTypes.ACTIVITY_TRIVIA
				.getValue() && activityType != BKActivityTypes.ACTIVITY_RATINGS.getValue()
				&& activityType != BKActivityTypes.ACTIVITY_TUTORIAL.getValue() && activityType != BKActivityTypes.ACTIVITY_OPINION_POLL.getValue() && activityType != BKActivityTypes.ACTIVITY_IN_APP_MESSAGE.getValue() &&activityType != BKActivityTypes.ACTIVITY_BADGES.getValue()) {
			// Of the types loadActivity builds, only web components and mini games reach this
			// lock; example: a device held in landscape keeps landscape for a mini game.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Params for every event from this screen; the fields come from loadActivity, and jeId and
	 * msgId need activityModel to be non-null.
	 */
	private HashMap<String, Object> buildParams(Context context) {
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("campaignId", campaignId);
		eventParams.put("activityId", activityId);
		eventParams.put("allUsers", Integer.valueOf(allUsers));
		eventParams.put("jeId", activityModel.getJeId());
		eventParams.put("msgId", activityModel.getMessageId());
		eventParams.put("activityType", activityType);
		if (activityType == BKActivityTypes.ACTIVITY_BADGES.getValue() && !TextUtils.isEmpty(localeCode)) {
			eventParams.put("localeCode", localeCode);

		}
		return eventParams;

	}


	/**
	 * Listener which notifies the activity regarding the survey state whether it
	 * is hidden/shown which in-turn closes the current activity.
	 */
	final SurveyListener surveyCallback = new SurveyListener() {
		@Override
		public void onShow() {
			// A survey closed before it is submitted is skipped.
			if (activityModel != null && activityModel.getSurvey() != null) {
				sendActivitySkipped(buildParams(BKActivity.this));
			}
			dismissActivity();
			// Empties the SDK's activity queue whether or not a skip was sent.
			BKSdk.getInstance().activityQueue.clear();
			finish();
		}

		// Marks the activity completed before notifying and closing. The taken event is closed
		// with the data first, since a closed event takes no more data.
		@Override
		public void onHide() {
			new ActivityStatusStore(BKActivity.this).updateStatus(activityId, campaignId, true);
			sendActivityEvent(buildParams(BKActivity.this));
			dismissActivity();
			BKSdk.getInstance().activityQueue.clear();
			finish();
		}
	};

	private void setupLayout() {
		container = new RelativeLayout(this);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(containerParams);
		// requestWindowFeature has to come before setContentView, which Android rejects otherwise.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(container);
	}

	TriviaCallback triviaCallback = new TriviaCallback() {
		@Override
		public void onComplete() {
			// Submits the trivia payload, keeps it in the inherited responseJson, and records
			// status with false before closing through onShow.
			JSONObject triviaData = activityModel.getTrivia().getJsonPayload();
			new ApiRequest(BKActivity.this).submitTriviaResult(triviaData);
			responseJson = triviaData;
			new ActivityStatusStore(BKActivity.this).updateStatus(activityId, campaignId, false);
			surveyCallback.onShow();
			String linkedActionTag = activityModel.getTrivia().getLinkedActionTag();
			// A linked action tag opens the activity named by concatStrings from the tag and
			// campaign id, after the queue is cleared and the showing flag reset.
			if (!TextUtils.isEmpty(linkedActionTag)) {
				BKSdk.getInstance().activityQueue.clear();
				BKSdk.getInstance().isActivityShowing = false;
				InboxManager.createInstance(BKActivity.this).openActivity(
						UiUtils.concatStrings(linkedActionTag, activityModel.getCampaignId()));
			}
		}

	};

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
	protected void onStop() {
		super.onStop();
		// The SDK showing flag is reset on stop and again on destroy.
		BKSdk.getInstance().isActivityShowing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BKSdk.getInstance().isActivityShowing = false;
		processPendingBadges();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only tutorials save state; onCreate reads these keys back.
		if(tutorialView != null) {
			outState.putLong("millisRemaining", tutorialView.getRemainingTime());
			outState.putInt("videoSeconds", tutorialView.getVideoCurrentPosition());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	protected void onPause() {
		super.onPause();


	}
/**
 * Tutorial time left: -1 until restored from saved state, then passed to the tutorial view.
 */
private long millisRemaining = -1;
	private RatingsListener ratingsCallback = new RatingsListener() {

		@Override
		public void onRatingAction(boolean button) {
			HashMap<String, Object> params = buildParams(BKActivity.this);
			// Ratings send an event with openStore "Yes" or "No" for the button chosen, and the
			// screen stays open.
			params.put("openStore", button ? "Yes" : "No");
			sendActivityEvent(params);
		}
	};

}
