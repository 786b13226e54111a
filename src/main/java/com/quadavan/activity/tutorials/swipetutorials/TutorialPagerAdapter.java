/*
 * Supplies one page fragment per tutorial unit and caches each by position, so a position always
 * gets the same fragment back. Each fragment receives the whole config and its index as arguments
 * and builds an image or video page from them in onCreateView. The video callback, seek position
 * and activity data are static fields, because the static nested fragment can only read shared
 * state. A fragment's page takes whatever values those fields hold when its view is created.
 * getCurrentVideoPosition reads the playback position from the video page that getItem handed out
 * most recently.
 */
package com.quadavan.activity.tutorials.swipetutorials;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quadavan.BKSdk;
import com.quadavan.R;
import com.quadavan.activity.tutorials.TutorialActions;
import com.quadavan.activity.tutorials.TutorialConfig;
import com.quadavan.activity.tutorials.TutorialUnit;
import com.quadavan.activity.tutorials.VideoCallback;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.utils.BKUtilLogger;

import java.io.File;
import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Fragments already built, keyed by page position, so later getItem calls return the cached
	 * fragment instead of a new one.
	 */
	private final SparseArray<Fragment> fragments;
	private final TutorialConfig tutorial;
	/**
	 * The video page most recently handed out by getItem; stays null until one is, and
	 * getCurrentVideoPosition reads from it.
	 */
	private TutorialFragment currentVideoFragment;
	/**
	 * Static so the fragments can read it when their views are created; a fragment whose view
	 * already exists keeps the value it read then.
	 */
	private static VideoCallback videoCallback = null;
	/**
	 * The saved video position in milliseconds, where the video pages start. Static and
	 * overwritten by each constructor; fragments built afterwards use the last value given.
	 */
	private static int seekPosition = 0;
	/**
	 * Static for the same reason; onClick passes it to the tutorial action.
	 */
	public static ActivityData activityModel = null;

	public TutorialPagerAdapter(FragmentManager fragmentManager, TutorialConfig tutorial, int seekPosition, ActivityData model) {
		super(fragmentManager);
		this.tutorial = tutorial;
		this.seekPosition = seekPosition;
		activityModel = model;
		BKUtilLogger.showErrorLog("BKTutorialPagerAdapter", "BKTutorialPagerAdapter contrsuctor");
		fragments = new SparseArray<Fragment>();
	}

	@Override
	public int getCount() {
		return tutorial.getUnits().size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = fragments.get(position);
		if (fragment == null) {
			Bundle args = new Bundle();
			// onCreateView reads the config and this index back from these arguments, since the
			// fragment holds no other link to the adapter.
			args.putSerializable("tutorial", tutorial);
			args.putInt("position", position);
			fragment = new TutorialFragment();
			fragment.setArguments(args);
			fragments.put(position, fragment);
		}
		TutorialUnit tutorialUnit = tutorial.getUnits().get(position);
		// unit type 0 is an image page, any other type is a video page
		if (tutorialUnit != null && tutorialUnit.getUnitType() != 0) {
			currentVideoFragment = (TutorialFragment) fragment;
		}
		return fragment;
	}

	public static final class TutorialFragment extends Fragment implements View.OnClickListener {

		BKSwipeTutorialFragmentView tutorialView = null;
		TutorialConfig tutorial = null;
		TutorialUnit tutorialUnit = null;
		List<TutorialUnit> tutorialUnits = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (container != null) {
				// The page starts at the shared static seek position; with no container no view is
				// made and onCreateView returns null.
				tutorialView = new BKSwipeTutorialFragmentView(container.getContext(), seekPosition);
			}
			Bundle data = getArguments();
			tutorial = (TutorialConfig) data.getSerializable("tutorial");
			int position = data.getInt("position");
			if (tutorial != null) {
				tutorialUnits = tutorial.getUnits();
			}
			if (tutorialUnits != null) {
				tutorialUnit = tutorialUnits.get(position);

			}
			int unit = 0;
			if (tutorialUnit != null) {
				unit = tutorialUnit.getUnitType();
			}
			if (tutorialView != null) {
				tutorialView.setVideoCallback(videoCallback);
				tutorialView.setTutorialUnit(tutorialUnit);
				if (unit == 0) {
					String imgFileName = "";
					if (tutorial != null) {
						imgFileName = tutorial.getFolderPath();
					}
					// Example: folder path "tut" and image "p1.png" give "tut/p1.png" on Android;
					// with no config the path starts with the separator alone.
					imgFileName = imgFileName + File.separator;
					if (tutorialUnit != null) {
						imgFileName = imgFileName + tutorialUnit.getImageFileName();
					}
					tutorialView.showImageWithClick(imgFileName, tutorialUnit.isGif(), this);
				} else {
					String videoFileName = "";
					// With no video file name, an empty path is passed to showVideo.
					if (!TextUtils.isEmpty(tutorial.getVideoFileName())) {
						videoFileName = tutorial.getFolderPath() + File.separator + tutorial.getVideoFileName();
					}
					tutorialView.showVideo(videoFileName, tutorialUnit.getPlaybackMode(), tutorialUnit.getEndImagePath(), tutorial.getVideoOptions());
				}
			}
			// display mode 2 closes the tutorial when the page is tapped
			if (tutorial != null && tutorial.getDisplayMode() == 2) {
				tutorialView.setOnClickListener(this);
			}
			return tutorialView;
		}

		@Override
		public void onClick(View view) {
			Activity activity = getActivity();
			// Runs the tutorial action, records the status with the flag false (a hidden survey
			// passes true), and closes the screen; the SDK queue is cleared both before and after
			// finish.
			if (activity != null && tutorial != null && tutorial.getDisplayMode() == 2) {
				TutorialActions.performTutorialAction(tutorial, "", activityModel);
				BKSdk.getInstance().activityQueue.clear();
				new ActivityStatusStore(getContext()).updateStatus(tutorial.getActivityId(), tutorial.getCampaignId(), false);
				activity.finish();
				BKSdk.getInstance().activityQueue.clear();
			}
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onPause() {
			super.onPause();
			// Logs only when this page holds the video view; nothing is paused here.
			if (tutorialView.findViewById(R.id.TUTORIAL_VIDEO_VIEW_ID) != null) {
				BKUtilLogger.showInfoLog("bk_test", "video page : onPause");
			}
		}

	}

	public void setVideoCallback(VideoCallback videoCallback) {

		// Writes the static field, so it applies to every adapter and to fragments whose views are
		// created afterwards.
		this.videoCallback = videoCallback;
	}

	public int getCurrentVideoPosition() {

		// Returns 0 until getItem has handed out a video page.
		if (currentVideoFragment == null) {
			return 0;
		} else {
			return currentVideoFragment.tutorialView.getVideoCurrentPosition();
		}
	}

}
