/*
 * Common parent for the SDK's screens. It holds the activity model, frees the screen's selection
 * slot on destroy, and listens for a package-scoped close-all broadcast only while resumed.
 */
package com.quadavan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadavan.activitymanager.ActivityData;
import com.quadavan.utils.UiUtils;

import java.lang.ref.WeakReference;

public abstract class BKBaseActivity extends FragmentActivity {

	private BroadcastReceiver closeAllReceiver;
	public ActivityData activityModel;

	/**
	 * The action includes the package name, for example "com.example.app.BKCloseAllActivities", so
	 * senders and receivers in one app build the same string.
	 */
	public static String getCloseAllActivitiesAction(Context context) {
		return context.getPackageName() + ".BKCloseAllActivities";
	}

	public ActivityData getActivityData() {
		return activityModel;
	}

	// Finishes the activity when the close-all broadcast arrives
	private static final class CloseAllReceiver extends BroadcastReceiver {

		private final WeakReference<BKBaseActivity> activityRef;

		public CloseAllReceiver(WeakReference<BKBaseActivity> reference) {

			activityRef = reference;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// The action is compared again even though the filter already limits it. The weak
			// reference yields null once the screen has been collected.
			if (intent.getAction().equals(getCloseAllActivitiesAction(context))) {
				final Activity activity = activityRef.get();
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Frees this screen's slot in selectedActivities (ActID + campaign id, as ActivityManager adds
	 * it), so the next full-screen activity can be selected.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activityModel != null) {
			BKSdk.getInstance().selectedActivities.remove(
					UiUtils.concatStrings(activityModel.getActivityId(), activityModel.getCampaignId()));
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Paired with onResume, so the receiver exists only between resume and pause, and a paused
		// screen ignores close-all.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAllReceiver);
		closeAllReceiver = null;
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (closeAllReceiver != null) {
			closeAllReceiver = null;
		}

		// A new receiver is created on every resume because onPause discards the previous one.
		closeAllReceiver = new CloseAllReceiver(new WeakReference<BKBaseActivity>(this));
		LocalBroadcastManager.getInstance(this).registerReceiver(closeAllReceiver,
				new IntentFilter(getCloseAllActivitiesAction(this)));
	}
}
