/*
 * Builds and runs a swipeable tutorial screen. The constructor creates a BKSwipeTutorialViewPager,
 * looks up its inner ViewPager and dot row by id, and creates a TutorialPagerAdapter whose video
 * callbacks drive a progress bar. createView wraps the pager in a root layout. For config type 1
 * it also adds a countdown that later gives way to a close button, and for type 3 it schedules an
 * automatic finish. The page listener keeps the TutorialConfig page fields, the dot images and the
 * pager's current index in step. remainingMillis is shared between the countdown and
 * getRemainingTime.
 */
package com.quadavan.activity.tutorials.swipetutorials;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activity.tutorials.TutorialActions;
import com.quadavan.activity.tutorials.TutorialConfig;
import com.quadavan.activity.tutorials.TutorialUnit;
import com.quadavan.activity.tutorials.VideoCallback;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.baseclass.BKActivityLayout;
import com.quadavan.utils.BKUtilLogger;

public class BKSwipeTutorialView extends RelativeLayout {
	private final LinearLayout dotsLayout;
	private final BKSwipeTutorialViewPager viewPager;
	private final ViewPager pager;
	/**
	 * Page index minus one, set on each page selection; it starts at the pager's initial item and
	 * is compared with scroll positions to choose how dots are swapped.
	 */
	public int selectedPosition;
	private final TutorialPagerAdapter adapter;
	private final TutorialConfig tutorialConfig;
	private final ActivityData activityData;
	String lastSelectedValue;
	protected ImageButton closeButtonView;
	private TextView timerText;
	private long totalDurationMillis;
	private final SurveyListener surveyCallback;
	/**
	 * -1 means use the configured close delay, 0 means the countdown is already over, and any
	 * other value is the time left in whole seconds.
	 */
	private long remainingMillis;
	private int currentPage;
	/**
	 * Set when a scroll state change happens on the last page, and cleared again on the next
	 * scroll callback.
	 */
	private boolean atLastPage;

	public BKSwipeTutorialView(final Context context, ActivityData activityData, SurveyListener surveyCallback, long remainingMillis, int seekPosition) {
		super(context);
		this.activityData = activityData;
		this.surveyCallback = surveyCallback;
		this.remainingMillis = remainingMillis;
		// The casts here and below need the context to be a FragmentActivity; in windowed mode a
		// transparent decor view lets whatever is behind show around the layout.
		if (!activityData.getTutorials().isFullScreen()) {
			Window window = ((FragmentActivity) context).getWindow();
			View decorView = window.getDecorView();
			decorView.setBackgroundColor(Color.TRANSPARENT);
		}
		viewPager = new BKSwipeTutorialViewPager(context, activityData.getTutorials().getUnits().size(), activityData,
				surveyCallback);
		// No adapter is attached yet (that happens in setupPager), so getCurrentItem gives the
		// ViewPager's initial item, 0.
		pager = viewPager.findViewById(viewPager.getPagerId());
		selectedPosition = pager.getCurrentItem();
		viewPager.setCurrentIndex(pager.getCurrentItem());
		BKUtilLogger.showDebugLog("bk_test", "pager position:" + selectedPosition);
		dotsLayout = viewPager.findViewById(viewPager.getBottomLayoutId());

		FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
		adapter = new TutorialPagerAdapter(fm, activityData.getTutorials(), seekPosition, activityData);
		// Attached before any page is built, so every video event from the adapter's pages reaches
		// tutorialCallback.
		adapter.setVideoCallback(tutorialCallback);
		tutorialConfig = activityData.getTutorials();
	}

	/**
	 * Counts down in one-second ticks, with the timer shown and the close button hidden, and
	 * resetCountdown swaps them back at the end. A stored remainingMillis takes precedence over
	 * durationMillis unless it is -1. A value of 0 reveals the close button at once and returns
	 * null.
	 */
	private CountDownTimer startCountdown(long durationMillis) {
		long countdownMillis = remainingMillis;
		if (countdownMillis == -1) {
			countdownMillis = durationMillis;
		}
		if (countdownMillis == 0) {
			resetCountdown();
			return null;
		}
		if (timerText != null) {
			timerText.setEnabled(false);
			closeButton.setEnabled(false);
			closeButton.setVisibility(INVISIBLE);
			timerText.setVisibility(VISIBLE);
		}
		CountDownTimer countDownTimer = new CountDownTimer(countdownMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (timerText != null) {
					timerText.setText("" + millisUntilFinished / 1000);
				}
				// Truncated to whole seconds so a value read through getRemainingTime restarts on
				// a second boundary; for example 4300 ms left shows "4" and stores 4000.
				remainingMillis = 1000 * (millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				resetCountdown();
			}
		};
		countDownTimer.start();
		return countDownTimer;
	}

	/**
	 * Position codes are 1 top-right, 2 top-left, 3 bottom-left and 4 bottom-right; any other
	 * value adds no corner rule, so only RIGHT_OF applies.
	 */
	private TextView createTimerView(int position, final TutorialConfig tutorialConfig) {
		Context context = getContext();
		int margin = (int) UiUtils.dpToPx(5, context);
		TextView timerView = new TextView(context);

		LayoutParams layoutParams = new LayoutParams((int) UiUtils.dpToPx(32, context), (int) UiUtils.dpToPx(32, context));
		layoutParams.setMargins(margin, margin, margin, margin);
		if (position == 1) {
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
			layoutParams.addRule(ALIGN_PARENT_TOP);
		} else if (position == 2) {
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.addRule(ALIGN_PARENT_TOP);
		} else if (position == 3) {
			layoutParams.addRule(ALIGN_PARENT_LEFT);
			layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		} else if (position == 4) {
			layoutParams.addRule(ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
		}
		layoutParams.addRule(RIGHT_OF, R.id.IAM_ID_MAIN_LAYOUT);
		timerView.setId(R.id.IAM_ID_CLOSE_BUTTON);
		timerView.setLayoutParams(layoutParams);
		timerView.setBackgroundResource(R.drawable.skip_circle_shape);
		// The cast holds only while skip_circle_shape inflates to a GradientDrawable;
		// Color.parseColor throws IllegalArgumentException on an unparseable config color.
		GradientDrawable drawable = (GradientDrawable) timerView.getBackground();
		drawable.setColor(Color.parseColor(tutorialConfig.getButtonColor()));
		timerView.setTextColor(Color.parseColor(tutorialConfig.getButtonTextColor()));
		timerView.setGravity(Gravity.CENTER);
		return timerView;
	}

	/**
	 * Finishes the tutorial after getDurationSeconds, unless it was closed or its activity
	 * destroyed before; the Handler is bound to the looper of the calling thread. The delay is
	 * computed in int arithmetic before being widened to long.
	 */
	private void scheduleAutoFinish() {
		TutorialConfig cfg = activityData.getTutorials();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!((Activity) getContext()).isFinishing() && !((Activity) getContext()).isDestroyed()) {
					finishTutorial();
				}

			}
		}, cfg.getDurationSeconds() * 1000);
	}

	/**
	 * Dot views carry their page index as id. When both indices are 0, selecting and then clearing
	 * the same dot would leave it unselected, so only the selection is applied.
	 */
	private void updateDots(int prev, int current) {
		if (prev == 0 && current == 0) {
			ImageView newDot = dotsLayout.findViewById(current);
			newDot.setImageResource(R.drawable.dot_selected);
		} else {
			ImageView newDot = dotsLayout.findViewById(current);
			newDot.setImageResource(R.drawable.dot_selected);
			ImageView oldDot = dotsLayout.findViewById(prev);
			oldDot.setImageResource(R.drawable.dot_unselected);
		}
	}

	protected final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int i) {
			// Records the current page and the highest page reached in the shared config, so both
			// outlive this view.
			tutorialConfig.setCurrentPage(i);
			if (i > tutorialConfig.getMaxPosition()) {
				tutorialConfig.setMaxPosition(i);
			}
			currentPage = i;

			// For example, selecting page 2 gives selectedPosition 1 and currentIndex 2;
			// currentIndex is what the close button uses to pick its unit.
			selectedPosition = currentPage - 1;
			currentIndex = currentPage;
			// Lets the pager view show or hide its button row depending on whether this is the
			// last unit.
			viewPager.setCurrentIndex(currentIndex);
		}

		boolean handledLast;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Both helpers select the dot at currentPage and clear the one at selectedPosition. On
			// the first scroll both are 0, so updateDots' zero case applies. After page 0 is
			// selected, selectedPosition is -1 and no dot is touched.
			if (selectedPosition >= 0) {
				if (position > selectedPosition) {
					selectDot(currentPage, selectedPosition);
				} else {
					updateDots(currentPage, selectedPosition);
				}
			}
			// Every path clears atLastPage; handledLast becomes true only the first time a scroll
			// reports the last page after a state change.
			if (atLastPage && position == currentPage && !handledLast) {
				atLastPage = false;
				handledLast = true;
			} else {
				atLastPage = false;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// adapter.getCount() - 1 is the index of the last page.
			if (currentPage == adapter.getCount() - 1) {
				atLastPage = true;
			}
		}
	};

	/**
	 * Runs the tutorial's default action with an empty value, records the status as false,
	 * then closes the host Activity through the survey callback, like the buttons do.
	 */
	private void finishTutorial() {
		TutorialConfig tutorialConfig = this.activityData.getTutorials();
		TutorialActions.performTutorialAction(tutorialConfig, "", activityData);
		ActivityStatusStore statusStore = new ActivityStatusStore(getContext());
		statusStore.updateStatus(tutorialConfig.getActivityId(), tutorialConfig.getCampaignId(), false);
		surveyCallback.onShow();
	}

	private VideoCallback tutorialCallback = new VideoCallback() {
		@Override
		public void onPositionChanged(int position) {
			// Keeps the latest playback position in the shared config.
			tutorialConfig.setPlaybackPosition(position);
		}

		@Override
		public void onDurationReady(long durationMillis) {
			// Stored as the divisor for the progress percentage below.
			totalDurationMillis = durationMillis;

		}

		@Override
		public void onProgress(final long currentPositionMillis) {
			if (progressBar != null) {
				progressBar.post(new Runnable() {
					public void run() {
						try {
							// For example, 30000 ms of 120000 gives 25. While the duration is
							// still 0, the division throws ArithmeticException, which is caught,
							// and that update is skipped.
							final int progress = (int) ((currentPositionMillis * 100) / totalDurationMillis);
							progressBar.setProgress(progress);
						} catch (Exception e) {
							// ignore
						}
					}
				});
			}

		}

		@Override
		public void onStart() {
			// Visibility of the button row follows the config's bottom mode once playback starts.
			viewPager.updateBottomVisibility();
		}

		@Override
		public void onEnd() {
			viewPager.setButtonsVisible(true);
			if (progressBar != null) {
				progressBar.setVisibility(INVISIBLE);
			}
		}

		@Override
		public void onStateChanged(int state) {
			if (progressBar != null) {
				// State 1 shows the bar; every other state removes it from layout with GONE.
				switch (state) {
				case 1:
					progressBar.setVisibility(View.VISIBLE);
					break;
				default:
					progressBar.setVisibility(View.GONE);
					break;
				}
			}
		}

		@Override
		public void onColorsReceived(String progressBackgroundColor, String progressTintColor) {
			if (progressBar != null) {
				int color = Color.parseColor(progressTintColor);
				// Eight values give x and y radii of 5 px for each of the four corners.
				float[] radius = {5, 5, 5, 5, 5, 5, 5, 5};
				ShapeDrawable bgShape = new ShapeDrawable(new RoundRectShape(radius, null, null));
				bgShape.getPaint().setColor(color);
				// The tint shape is clipped horizontally from the left by the drawable level, so
				// the filled width follows setProgress.
				ClipDrawable progressDrawable = new ClipDrawable(bgShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
				progressBar.setProgressDrawable(progressDrawable);

				ShapeDrawable progressShape = new ShapeDrawable(new RoundRectShape(radius, null, null));
				progressShape.getPaint().setColor(Color.parseColor(progressBackgroundColor));
				progressBar.setBackgroundDrawable(progressShape);

			}
		}

	};

	/**
	 * Unlike updateDots, this has no case for equal indices, so passing the same index twice
	 * leaves that dot unselected.
	 */
	private void selectDot(int newPosition, int oldPosition) {

		ImageView newDot = dotsLayout.findViewById(newPosition);
		newDot.setImageResource(R.drawable.dot_selected);
		ImageView oldDot = dotsLayout.findViewById(oldPosition);
		oldDot.setImageResource(R.drawable.dot_unselected);

	}

	/**
	 * Setting remainingMillis to 0 makes getRemainingTime report 0, so a view rebuilt with that
	 * value shows the close button at once.
	 */
	private void resetCountdown() {
		remainingMillis = 0;
		timerText.setText("");
		timerText.setEnabled(false);
		closeButton.setEnabled(true);
		closeButton.setVisibility(View.VISIBLE);
		timerText.setVisibility(INVISIBLE);
	}

	public long getRemainingTime() {
		// Rounds down to whole seconds; integer division turns -1 into 0 as well.
		return remainingMillis == 0 ? 0 : 1000 * (remainingMillis / 1000);
	}

	public int getVideoCurrentPosition() {
		return adapter.getCurrentVideoPosition();
	}

	/**
	 * A horizontal bar 10 dp tall, aligned to the bottom and raised by a quarter of the layout
	 * dimension plus a 5 dp margin; FILL_PARENT is the older name for MATCH_PARENT.
	 */
	protected ProgressBar getVideoDurationSeekBar() {
		ProgressBar seekBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				(int) UiUtils.dpToPx(10, getContext()));
		int margin = (int) UiUtils.dpToPx(5, getContext());
		layoutParams.setMargins(margin, 0, margin,
				(int) (BKActivityLayout.getLayoutDimension(false, getContext()) * 0.25) + margin);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		seekBar.setLayoutParams(layoutParams);
		return seekBar;
	}

	protected ImageButton closeButton;
	private int currentIndex;
	private ProgressBar progressBar;

	/**
	 * Uses the same corner codes as createTimerView. The click reads the unit at currentIndex,
	 * which stays 0 until a page is selected, runs finishAction and stores status true, while
	 * other exits store false.
	 */
	protected ImageButton createCloseButton(int closeButtonPosition, final TutorialConfig tutorialConfig) {
		closeButton = new ImageButton(getContext());
		closeButton.setContentDescription("closeButton");
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		if (closeButtonPosition == 1) {
			lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else if (closeButtonPosition == 2) {
			lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else if (closeButtonPosition == 3) {
			lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (closeButtonPosition == 4) {
			lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		lParams.addRule(RelativeLayout.RIGHT_OF, R.id.IAM_ID_MAIN_LAYOUT);
		closeButton.setLayoutParams(lParams);
		closeButton.setId(R.id.TUTORIAL_CLOSE_BUTTON_ID);
		closeButton.setImageResource(R.drawable.close_button);
		closeButton.setBackgroundColor(Color.TRANSPARENT);

		// Without UI preferences the button keeps its default drawable and transparent background,
		// and an error is logged.
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForImageButton(closeButton, BKActivityTypes.ACTIVITY_TUTORIAL,
					BKUIPrefComponents.BKActivityImageButtonTypes.BKACTIVITY_SKIP_BUTTON);
		} else {
			BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization: Survey close button");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TutorialUnit tutorialUnit = BKSwipeTutorialView.this.tutorialConfig.getUnits().get(currentIndex);
				lastSelectedValue = tutorialUnit.getValue();
				TutorialActions.finishAction(tutorialConfig, activityData);
				ActivityStatusStore statusStore = new ActivityStatusStore(getContext());
				statusStore.updateStatus(tutorialConfig.getActivityId(), tutorialConfig.getCampaignId(), true);
				surveyCallback.onShow();

			}
		});
		return closeButton;
	}

	public View createView() {
		Context context = getContext();

		RelativeLayout tutorialLayout = new RelativeLayout(context);

		RelativeLayout.LayoutParams lParams;
		TutorialConfig tutorialConfig = activityData.getTutorials();
		// In full screen the size comes from ActivityUtils in pixels; otherwise the layout fills
		// its parent.
		if (tutorialConfig.isFullScreen()) {
			int layoutHeight = ActivityUtils.getScreenSizePx(false, 85, context);
			int layoutWidth = ActivityUtils.getScreenSizePx(true, 0, context);
			lParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		} else {
			lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		tutorialLayout.setLayoutParams(lParams);
		tutorialLayout.setId(R.id.IAM_ID_MAIN_LAYOUT);
		tutorialLayout.addView(setupPager());

		progressBar = getVideoDurationSeekBar();
		progressBar.setVisibility(GONE);
		// Type 1 adds the timer and close button, type 2 adds nothing extra, type 3 finishes on
		// its own, and other values get neither.
		if (tutorialConfig.getType() == 1) {
			timerText = createTimerView(tutorialConfig.getPosition(), tutorialConfig);
			int closeButtonPosition = tutorialConfig.getPosition();

			closeButtonView = createCloseButton(closeButtonPosition, tutorialConfig);
			// Runs after timerText and closeButton exist, because startCountdown toggles their
			// visibility.
			startCountdown(tutorialConfig.getCloseDelaySeconds() * 1000);
			tutorialLayout.addView(timerText);
			tutorialLayout.addView(closeButtonView);
		} else if (tutorialConfig.getType() == 2) {

		} else if (tutorialConfig.getType() == 3) {
			scheduleAutoFinish();
		}

		// Added after the pager so the bar draws on top of it.
		tutorialLayout.addView(progressBar);
		tutorialLayout.setId(R.id.BK_TUTORIAL_ROOT);
		// The tag lets code holding only the root view reach this object.
		tutorialLayout.setTag(R.id.BK_TUTORIAL_TAG, BKSwipeTutorialView.this);
		return tutorialLayout;
	}

	/**
	 * Must run once, from createView; a second call would add the page listener again. It returns
	 * the wrapper view, not the inner ViewPager.
	 */
	public View setupPager() {
		BKUtilLogger.showDebugLog("bk_test", "adapter set");
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(pageChangeListener);
		return viewPager;
	}

}
