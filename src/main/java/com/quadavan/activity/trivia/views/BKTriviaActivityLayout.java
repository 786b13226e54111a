/*
 * Lays out the trivia screen on the shared activity layout: an inner layout holding a title area
 * (a colored bar over a hidden timer), a header that later carries pagination dots, a description
 * area and a bottom bar. triviaData's full-screen flag picks either a popup sized from popup
 * dimensions, rounded on API 16 and up and animated in, or a full-width screen, so setActivityData
 * must store triviaData before the builders run. Colors come from the SDK's UI preferences when
 * present; otherwise defaults stay and an error is logged. Public setters then drive the timer,
 * score, pagination dots and the switch to a leaderboard.
 */
package com.quadavan.activity.trivia.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.BKUIPrefComponents.BKActivityColorTypes;
import com.quadavan.BKUIPrefComponents.BKBGColors;
import com.quadavan.R;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.trivia.pojos.QuestionGroup;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.baseclass.BKActivityLayout;
import com.quadavan.baseclass.RoundedRelativeLayout;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;

import java.util.List;

public class BKTriviaActivityLayout extends BKActivityLayout {

	private LinearLayout titleLayout;
	private RelativeLayout timerLayout;
	private TextView scoreView;
	private TextView timerProgressView;

	private ProgressBar timerProgressBar;
	private TriviaQuestion triviaData;

	public BKTriviaActivityLayout(Context context) {
		super(context);
	}
	public BKTriviaActivityLayout(Context mContext, BKActivityTypes activityType, SurveyListener surveyListener, ActivityData activityData) {
		super(mContext, activityType, surveyListener, activityData);
	}

	// Height of the trivia popup as a share of the screen height, depending on orientation
	public static int getLayoutHeight(Context context) {
		WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();

		// Without a window manager the metrics stay at their zero defaults, so heightPixels is 0
		// and the method returns 0.
		if (windowService != null) {
			windowService.getDefaultDisplay().getMetrics(metrics);
		}

		double percentHeight;
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			percentHeight = 0.70;
		} else {
			percentHeight = 0.60;
		}
		// For example, a screen 1920 px tall in portrait gives 1344, and 1080 px in landscape
		// gives 648. The cast truncates any fraction.
		int triviaHeight = (int) (metrics.heightPixels * percentHeight);

		return triviaHeight;

	}

	private View createTimerLayout() {
		timerLayout = new RelativeLayout(activityContext);
		timerLayout.setContentDescription("timerLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.ID_BOTTOM_LAYOUT);
		timerLayout.setId(R.id.ID_TIMER_LAYOUT);
		timerLayout.setGravity(Gravity.CENTER);
		timerLayout.setLayoutParams(params);
		View view = LayoutInflater.from(activityContext).inflate(R.layout.trivia_timer_view, null);
		timerLayout.addView(view);
		scoreView = (TextView) view.findViewById(R.id.score_view);
		timerProgressView = (TextView) view.findViewById(R.id.timer_progress_tv);
		timerProgressBar = (ProgressBar) view.findViewById(R.id.timer_pb);

		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForTextView(scoreView, BKActivityTypes.ACTIVITY_TRIVIA,
					BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_SCORE_TV);
		} else {
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : BKACTIVITY_SCORE_TV");
		}
		timerLayout.setVisibility(View.GONE);
		return timerLayout;
	}

	private View createTitleLayout() {
		titleLayout = new LinearLayout(activityContext);
		titleLayout.setId(R.id.TRIVIA_TITLE_LAYOUT);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		titleBarLayout = new RelativeLayout(activityContext);
		titleBarLayout.setContentDescription("titleLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleBarLayout.setLayoutParams(params);
		titleBarLayout.setBackgroundColor(Color.parseColor("#50C8FF"));
		BKBGColors colors = new BKBGColors();
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(colors, BKActivityTypes.ACTIVITY_TRIVIA,
					BKUIPrefComponents.BKActivityColorTypes.BKACTIVITY_TRIVIA_TITLE_COLOR);
			titleBarLayout.setBackgroundColor(colors.getColor());
		} else {
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : Trivia activity - header bg color.");
		}
		titleBarLayout.setGravity(Gravity.CENTER_VERTICAL);
		titleLayout.addView(titleBarLayout);
		titleLayout.addView(createTimerLayout());
		return titleLayout;
	}

	@Override
	protected void setActivityData(ActivityData data) {
		triviaData = data.getTrivia();
	}

	/**
	 * The bar takes 0.20 of the height for popups, and 0.08 (portrait) or 0.13 (landscape) for
	 * full screen. Each value is multiplied by 1.6 when rounded, so a rounded popup gets 0.32.
	 * triviaData is dereferenced directly, so setActivityData must have run.
	 */
	@Override
	public double getBottomLayoutHeightPer() {
		double bottomlayoutheight = 0.20;
		if (triviaData.isFullScreen()) {
			if (activityContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				bottomlayoutheight = 0.08;

			} else {
				bottomlayoutheight = 0.13;

			}
		}
		return triviaData.isRounded() ? bottomlayoutheight * 1.6 : bottomlayoutheight;
	}

	@Override
	protected RelativeLayout createBottomLayout() {
		bottomLayout = new RelativeLayout(activityContext);
		bottomLayout.setContentDescription("bottomLayout");
		RelativeLayout.LayoutParams params;
		// Popups are sized from popup dimensions and full screen from screen dimensions. The
		// height is the fraction above times that height, so 0.20 of a 1000 px popup is 200 px.
		if (triviaData != null && !triviaData.isFullScreen()) {
			params = new RelativeLayout.LayoutParams(getPopupDimension(true, activityContext),
					(int) (getBottomLayoutHeightPer() * getPopupDimension(false, activityContext)));
		} else {
			params = new RelativeLayout.LayoutParams(getScreenDimension(true, getContext()),
					(int) (getBottomLayoutHeightPer() * getScreenDimension(false, getContext())));
		}
		// Pinned to the parent bottom, with an id that the header layout anchors ABOVE.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setId(R.id.ID_BOTTOM_LAYOUT);
		bottomLayout.setLayoutParams(params);
		// Turning off clipping lets child views draw past the bar's bounds.
		bottomLayout.setClipChildren(false);
		BKBGColors colors = new BKBGColors();
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(colors, BKActivityTypes.ACTIVITY_TRIVIA,
					BKUIPrefComponents.BKActivityColorTypes.BKACTIVITY_BOTTOM_COLOR);
		} else {
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : Survey activity - bottom bg color.");
		}
		bottomLayout.setBackgroundColor(colors.getColor()); 
		return bottomLayout;
	}

	@Override
	protected ImageButton createCloseButton() {
		closeButton = new ImageButton(activityContext);
		closeButton.setContentDescription("closeButton");
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both modes pin the button to the top right. Popups also place it to the right of the
		// inner layout's id.
		if(triviaData != null && !triviaData.isFullScreen()){
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imageParams.addRule(RelativeLayout.RIGHT_OF, R.id.ID_INNER_LAYOUT);
		}else{
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		closeButton.setId(R.id.ID_CLOSE_BUTTON);
		closeButton.setImageResource(R.drawable.close_button);
		closeButton.setBackgroundColor(Color.TRANSPARENT);

		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForImageButton(closeButton, BKActivityTypes.ACTIVITY_TRIVIA,
					BKUIPrefComponents.BKActivityImageButtonTypes.BKACTIVITY_SKIP_BUTTON);
		} else {
			BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
		}

		closeButton.setLayoutParams(imageParams);
		// Closing is handed to the listener held by the shared activity layout.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activityListener.onCloseClicked();
			}
		});
		return closeButton;
	}

	@Override
	protected RelativeLayout createDescriptionLayout() {
		descriptionLayout = new RelativeLayout(activityContext);
		descriptionLayout.setContentDescription("descriptionLayout-Trivia");
		RelativeLayout.LayoutParams params;
		if (triviaData != null && !triviaData.isFullScreen()) {
			params = new RelativeLayout.LayoutParams(getPopupDimension(true, activityContext),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			params = new RelativeLayout.LayoutParams(getScreenDimension(true, activityContext),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// These margins are 15 raw pixels, not dp, so the gap changes with screen density.
		params.setMargins(0, 15, 0, 15);
		// Stacks the description between the title layout and the header, which itself sits above
		// the bottom bar.
		params.addRule(RelativeLayout.BELOW, R.id.TRIVIA_TITLE_LAYOUT);
		params.addRule(RelativeLayout.ABOVE, R.id.ID_HEADER_LAYOUT);
		descriptionLayout.setId(R.id.ID_DESCRIPTION_LAYOUT);
		descriptionLayout.setLayoutParams(params);
		return descriptionLayout;
	}

	@Override
	protected RelativeLayout createHeaderLayout() {
		// setSlideLayout later clears this layout and refills it with pagination dots.
		headerLayout = new RelativeLayout(activityContext);
		headerLayout.setContentDescription("headerLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.ID_BOTTOM_LAYOUT);
		headerLayout.setId(R.id.ID_HEADER_LAYOUT);
		headerLayout.setGravity(Gravity.CENTER);
		headerLayout.setLayoutParams(params);
		// This is the default fill, replaced by the trivia header-color preference when
		// preferences exist.
		headerLayout.setBackgroundColor(Color.parseColor("#50C7FF"));

		BKBGColors colors = new BKBGColors();
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(colors, BKActivityTypes.ACTIVITY_TRIVIA,
					BKUIPrefComponents.BKActivityColorTypes.BKACTIVITY_TRIVIA_HEADER_COLOR);
			headerLayout.setBackgroundColor(colors.getColor());

		} else {
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : Trivia activity - header bg color.");
		}
		return headerLayout;
	}

	@SuppressLint("NewApi")
	@Override
	protected RelativeLayout createInnerLayout() {
		// Every path replaces this instance except a popup on API levels below 16, which keeps it.
		innerLayout = new RelativeLayout(activityContext);
		RelativeLayout.LayoutParams params;
		if (triviaData != null && !triviaData.isFullScreen()) {
			if (Build.VERSION.SDK_INT >= 16) {
				innerLayout = new RoundedRelativeLayout(getContext());
			}
			params = new RelativeLayout.LayoutParams(getPopupDimension(true, getContext()),
					getLayoutHeight(getContext()));
			// Popup height comes from getLayoutHeight, 70% or 60% of the screen by orientation.
			// The entry animation starts as soon as the layout is created.
			innerLayout.startAnimation(getEntryAnimation());
		} else {
			innerLayout = new RelativeLayout(getContext());
			params = new RelativeLayout.LayoutParams(getScreenDimension(true, getContext()),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		innerLayout.setContentDescription("innerLayout");
		innerLayout.setId(R.id.ID_INNER_LAYOUT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		innerLayout.setLayoutParams(params);
		// The four children refer to each other by id: the description sits below the title and
		// above the header, the header sits above the bottom bar, and the bottom bar is at the
		// parent bottom.
		innerLayout.addView(createTitleLayout());
		innerLayout.addView(createHeaderLayout());
		innerLayout.addView(createDescriptionLayout());
		innerLayout.addView(createBottomLayout());
		innerLayout.setClipChildren(false);
		innerLayout.setClipToPadding(false);
		innerLayout.setBackgroundColor(Color.WHITE);

		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForRelativeLayout(innerLayout, BKActivityTypes.ACTIVITY_TRIVIA,
					BKUIPrefComponents.BKActivityRelativeLayoutTypes.BKACTIVITY_BACKGROUND_IMAGE, triviaData.isFullScreen());
		} else {
			BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
		}

		return innerLayout;
	}

	@Override
	public void setDescriptionView(View view, boolean isAddPaginationLayout) {
		// With pagination, every child of the inner layout is removed and only the description
		// layout is re-added before the shared layout handles the view.
		if (isAddPaginationLayout) {
			innerLayout.removeAllViews();
			innerLayout.addView(descriptionLayout);
		}
		super.setDescriptionView(view, isAddPaginationLayout);
	}

	@Override
	public void setLeaderBoardView(View view, boolean isLeaderBoardRefreshed) {
		// After the shared layout installs the leaderboard, the description area is set to the
		// height from getLayoutHeight, and the title and timer are hidden if they were built.
		super.setLeaderBoardView(view, isLeaderBoardRefreshed);
		RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) descriptionLayout.getLayoutParams());
		params.height = getLayoutHeight(activityContext);
		descriptionLayout.setLayoutParams(params);
		if (timerLayout != null)
			timerLayout.setVisibility(View.GONE);
		if (titleLayout != null)
			titleLayout.setVisibility(View.GONE);

	}

	/**
	 * Response time is the budget minus the seconds shown in the timer text, so it reflects the
	 * last timer setter. For example, a 60 s budget with text "45" gives 15. Any exception, such
	 * as non-numeric text, leaves the response time unchanged.
	 */
	public void setOverallCompletionTime() {
		try {
			triviaData.setResponseTime(triviaData.getTimerSeconds() - Integer.parseInt(timerProgressView.getText().toString()));
		} catch (Exception e) {
		}
	}

	/**
	 * Progress is the elapsed share in percent, using integer division: a 60 s budget with 41 s
	 * left gives 19*100/60 = 31. A zero budget throws before setProgress, so neither the bar nor
	 * the text changes.
	 */
	public void setOverallTimerValue(int timer) {
		try {
			int progress = (triviaData.getTimerSeconds() - timer) * 100 / triviaData.getTimerSeconds();
			timerProgressBar.setProgress(progress);
			timerProgressView.setText(String.valueOf(timer));
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the text written by setQuesLevelTimerValue, so the result depends on that text still
	 * showing this group's remaining seconds.
	 */
	public void setQuesLevelCompletionTime(QuestionGroup itemObj) {
		try {
			// Per-question values use the group's timerSeconds as that question's time budget,
			// following the same arithmetic as the overall case.
			itemObj.setAttemptCount(itemObj.getTimerSeconds() - Integer.parseInt(timerProgressView.getText().toString()));
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the same percentage as setOverallTimerValue, but against this group's timerSeconds. For
	 * example, 30 s with 10 left gives 20*100/30 = 66.
	 */
	public void setQuesLevelTimerValue(int timer, QuestionGroup itemObj) {
		try {
			int progress = (itemObj.getTimerSeconds() - timer) * 100 / itemObj.getTimerSeconds();
			timerProgressBar.setProgress(progress);
			timerProgressView.setText(String.valueOf(timer));
		} catch (Exception e) {
		}
	}

	/**
	 * createTimerLayout leaves timerLayout hidden, and it exists only after the title layout has
	 * been built.
	 */
	public void setTimerViewVisibility() {
		timerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The score view sits inside the timer layout, so it appears only while that layout is
	 * visible.
	 */
	public void setScoreData(String scoreText) {
		scoreView.setText(scoreText);
	}

	/**
	 * Rebuilds the header as a row of dots, one per question group, removing any earlier dots
	 * first. The dot at position is drawn selected, and a position outside the group range selects
	 * none.
	 */
	@Override
	public void setSlideLayout(int position) {
		headerLayout.removeAllViews();
		headerLayout.setBackgroundColor(Color.WHITE);
		BKBGColors colors = new BKBGColors();
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(colors, BKActivityTypes.ACTIVITY_TRIVIA, BKActivityColorTypes.BKACTIVITY_TRIVIA_HEADER_COLOR);
			headerLayout.setBackgroundColor(colors.getColor());
		} else {
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : Trivia activity - header bg color.");
		}

		BKBGColors bkbgColors = new BKBGColors();
		BKActivityTypes bkActivityTypes = BKActivityTypes.ACTIVITY_TRIVIA;
		// One BKBGColors object receives both lookups, so each color is read right after its own
		// lookup. Without preferences, the dots fall back to gray with a blue border.
		int borderColor, intcolor;
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(bkbgColors, bkActivityTypes,
					BKActivityColorTypes.BKACTIVITY_PAGINATION_BORDER_COLOR);
			borderColor = bkbgColors.getColor();
			BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(bkbgColors, bkActivityTypes,
					BKActivityColorTypes.BKACTIVITY_PAGINATION_DEFAULT_COLOR);
			intcolor = bkbgColors.getColor();
		} else {
			intcolor = Color.GRAY;
			borderColor = Color.BLUE;
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : Trivia activity - pagination dots bg color.");
		}

		LinearLayout paginationLayout = new LinearLayout(getContext());
		paginationLayout.setContentDescription("slideLayoutParent");
		// These sizes are raw pixels: a 15 px strip with 25 px above and 10 px below, holding dots
		// of 45 x 15 px with 5 px gaps on each side.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 15);
		layoutParams.setMargins(0, 25, 0, 10);
		paginationLayout.setLayoutParams(layoutParams);
		paginationLayout.setOrientation(LinearLayout.HORIZONTAL);
		paginationLayout.setGravity(Gravity.CENTER);
		 List<QuestionGroup>  groups = triviaData.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			QuestionGroup questionGroup = groups.get(i);
			boolean isSelected = (position == i);
			LinearLayout.LayoutParams paginationParams = new LinearLayout.LayoutParams(45, 15);
			paginationParams.setMargins(5, 0, 5, 0);
			ImageView pagerView = new ImageView(getContext());
			pagerView.setLayoutParams(paginationParams);

			if (questionGroup.isAnswered()) {
				// Answered groups use the answer colors from the trivia data, the correct-answer one
				// when correct and the wrong-answer one otherwise, with the
				// answer reveal's defaults when missing or not a color. Unanswered groups use the
				// pagination preference colors.
				pagerView.setImageDrawable(UiUtils.createRoundedRectDrawable(questionGroup.isCorrect() ? BKTriviaOptionsResponseView.parseColor(triviaData.getCorrectAnswerColor(), "#2ECC71") : BKTriviaOptionsResponseView.parseColor(triviaData.getWrongAnswerColor(), "#E74C3C"), Color.BLUE, isSelected));
			} else {
				pagerView.setImageDrawable(UiUtils.createRoundedRectDrawable(intcolor, borderColor, isSelected));

			}
			paginationLayout.addView(pagerView);
		}

		paginationLayout.setClickable(false);
		headerLayout.addView(paginationLayout);
	}

}
