/*
 * Base screen for the SDK's activities. It reports lifecycle events through EventHelper, requests
 * queued badges one at a time, and tells the host's callback which activity closed when the screen
 * is destroyed, adding a trivia summary when one is available. sendActivityTaken must run before
 * sendActivityEvent or dismissActivity, because those two close the event whose key it stores.
 * onCreate registers a local receiver that finishes the screen on a "removetutorial" broadcast.
 * onDestroy builds the summary, notifies at most one callback, then unregisters that receiver.
 */
package com.quadavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.activitymanager.EventHelper;
import com.quadavan.callback.BKActivityCallback;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BKAbsActivity extends BKBaseActivity {

	private BroadcastReceiver finishReceiver;
	/**
	 * onDestroy fills the summary map only when this is non-null and the model has trivia;
	 * otherwise the callback gets an empty map.
	 */
	public JSONObject responseJson = null;
	String closeId;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Touches outside the window's decor view are swallowed
		Rect r = new Rect();
		// The hit rect is read again on every touch, so it follows changes in the window's size.
		// Returning false marks the event as not handled.
		getWindow().getDecorView().getHitRect(r);
		if (r.contains((int) ev.getX(), (int) ev.getY())) {
			return super.dispatchTouchEvent(ev);
		} else {
			return false;
		}
	}


	/**
	 * Closes the event whose key sendActivityTaken stored; until that has run, closeId is
	 * still null.
	 */
	protected void sendActivityEvent(HashMap<String, Object> dictData) {
		EventHelper.closeEventWithData(closeId, dictData);
	}

	protected void dismissActivity() {
		// Uses the same key as sendActivityEvent but closes the event without extra data.
		EventHelper.closeEvent(closeId);
	}

	protected void sendActivityRequested(HashMap<String, Object> dictData) {
		EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_REQUESTED.getValue(), dictData, false);
	}

	// Requests the next pending badge (moving on to the following one on error) and persists the remaining set
	protected void processPendingBadges()
	{
		BKSdk bkSdk = BKSdk.getInstance();
		int size = bkSdk.pendingBadges.size();
		// With nothing pending it returns before writing preferences, so the stored set keeps its
		// last written contents.
		if(size == 0)
			return;
		String activityKey = bkSdk.pendingBadges.iterator().next();
		// Removed before the request: its selection, off the main thread, skips pending keys.
		bkSdk.pendingBadges.remove(activityKey);

		QuadaVan.getBKInstance().getActivity(activityKey, new BKActivityCallback() {
			@Override
			public void onActivityCreated(BKActivityTypes activityTypes)
			{

			}
			@Override
			public void onActivityError(int errorCode)
			{
				// On failure the next key is tried. The chain ends once the set is empty, because
				// each call removes one key before it requests.
				processPendingBadges();
			}
			@Override
			public void quadaVanActivityPerformedActionWithParams(BKActivityTypes activityTypes, Map<String, Object> data)
			{

			}
			@Override
			public void onActivityDestroyed(BKActivityTypes activityTypes, HashMap<String, Object> data)
			{

			}
		});
		// The set written to preferences is a fresh copy of the keys still pending at this point.
		HashSet<String> set = new HashSet<>(BKSdk.getInstance().pendingBadges);
		AppPreferences.getInstance(getApplicationContext()).putStringSet("PendingBadges", set);

	}

	protected void sendActivityTaken(HashMap<String, Object> dictData) {
		// This is the only create call here that passes true and keeps the returned key; the
		// requested and skipped events discard theirs.
		closeId = EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_TAKEN.getValue(), dictData, true);
	}

	protected void sendActivitySkipped(HashMap<String, Object> dictData) {
		EventHelper.createEvent(BKProperties.BKEventSubType.BK_SEVENT_ACTIVITY_SKIPPED.getValue(), dictData, false);
		BKUtilLogger.showInfoLog("bk_test", "Created skip event");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The weak reference lets the receiver point at the screen without keeping it alive, and
		// onDestroy unregisters it.
		finishReceiver = new FinishReceiver(new WeakReference<>(this));
		final IntentFilter intentFilter = new IntentFilter(getPackageName() + ".removetutorial");
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
	}

	/** Closes the screen it was registered for, when a "removetutorial" broadcast asks. */
	protected static final class FinishReceiver extends BroadcastReceiver {
		private final WeakReference<BKAbsActivity> reference;

		public FinishReceiver(WeakReference<BKAbsActivity> reference) {
			this.reference = reference;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// This is null once the screen has been collected, and then the broadcast is ignored.
			BKAbsActivity activity = reference.get();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		HashMap<String,Object> actionData = new HashMap<String, Object>();
		// Each JSON block below has its own try. A failure leaves that object partly filled but
		// still added to the map, and the later blocks still run.
		if(responseJson!=null && activityModel.getTrivia()!=null)
		{
			JSONObject campaignData = new JSONObject();
			try
			{
				campaignData.put("id", activityModel.getCampaignId());
				campaignData.put("name", activityModel.getActivityName());

				JSONObject campaignMetaData = new JSONObject();
				String campaignOn = "SEGMENT";

				// A rule id wins: ruleId "r1" gives LiveRule even when a journey id is set. With
				// no rule id, a non-empty jeId or jid gives JOURNEY, and all three empty leaves
				// SEGMENT.
				if (!TextUtils.isEmpty(activityModel.getRuleId()))
				{
					campaignOn = "LiveRule";
				}
				else if (!(TextUtils.isEmpty(activityModel.getJeId()) && TextUtils.isEmpty(activityModel.getJid())))
				{
					campaignOn = "JOURNEY";
				}
				campaignMetaData.put("campaignOn", campaignOn);
				campaignMetaData.put("ruleId", activityModel.getRuleId());
				campaignData.put("campaign_meta", campaignMetaData);
			}
			catch (JSONException e)
			{

			}
			actionData.put("campaignData",campaignData);

			JSONObject activityData = new JSONObject();
			try
			{
				activityData.put("id", activityModel.getActivityId());
				activityData.put("type", BKActivityTypes.ACTIVITY_TRIVIA.getValue());
				JSONObject activityMeta = new JSONObject();
				activityMeta.put("tags", new JSONArray(activityModel.getTags()));
				activityData.put("activity_meta", activityMeta);
			}
			catch (Exception e)
			{

			}
			actionData.put("activityData",activityData);

			JSONObject activityResponse = new JSONObject();
			try
			{
				TriviaQuestion triviaQuestion = activityModel.getTrivia();
				activityResponse.put("score",triviaQuestion.getTotalScore());
				activityResponse.put("grade",triviaQuestion.getGrade());
			}
			catch (Exception e)
			{
			}
			actionData.put("activity_response",activityResponse);

			JSONObject userData = new JSONObject();
			try
			{
				userData.put("appuid", BKSdk.getInstance().appUid);
				userData.put("userId",QuadaVan.getBKInstance().getUserId(BKAbsActivity.this));
			}
			catch (JSONException e)
			{

			}
			actionData.put("userData",userData);
			actionData.put("version",1);

		}

		// The SDK-level callback takes precedence, so when both are set only it is told about the
		// close. With neither set, activityOpen is left unchanged.
		if(BKSdk.getInstance().activityCallback != null)
		{
			// The activity type arrives as an int under "ActivityType" inside the "bundle" extra,
			// and BKActivityTypes.parse turns it back into the type.
			int ordinal = this.getIntent().getBundleExtra("bundle").getInt("ActivityType");
			BKSdk.getInstance().activityOpen = false;
			BKSdk.getInstance().activityCallback.onActivityDestroyed(BKActivityTypes.parse(ordinal),actionData);
		}
		else if(QuadaVan.getBKInstance().getQuadaVanCallback() != null)
		{
			int ordinal = this.getIntent().getBundleExtra("bundle").getInt("ActivityType");
			QuadaVan.getBKInstance().getQuadaVanCallback().onActivityDestroyed(BKActivityTypes.parse(ordinal),actionData);
			BKSdk.getInstance().activityOpen = false;
		}

		// This runs last, and the null check stops a second pass from unregistering twice.
		if (finishReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
	}
}
