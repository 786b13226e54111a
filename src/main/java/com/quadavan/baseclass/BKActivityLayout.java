package com.quadavan.baseclass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.BKUIPrefComponents.BKActivityColorTypes;
import com.quadavan.BKUIPrefComponents.BKBGColors;
import com.quadavan.R;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;

/**
 * Frame of a campaign screen: an inner layout (popup or full screen) holding, top to bottom, the
 * title bar, the description layout (the screen's content), the header layout (page dots) and the
 * bottom layout (buttons), plus a close button over the inner layout's top-right corner. The
 * default parts make the survey popup; subclasses (trivia) override the create methods.
 */
public class BKActivityLayout extends RelativeLayout {

	/** Told when the close button is tapped. */
	public interface ActivityListener {
		void onCloseClicked();
	}

	protected Context activityContext;
	protected BKActivityTypes activityType;
	protected RelativeLayout innerLayout;
	protected RelativeLayout titleBarLayout;
	protected RelativeLayout headerLayout;
	protected RelativeLayout descriptionLayout;
	protected RelativeLayout bottomLayout;
	protected ImageButton closeButton;
	protected ActivityListener activityListener;
	/** Number of page dots drawn by setSlideLayout: the survey's question count. */
	protected int slideCount;

	/**
	 * Builds no parts. innerLayout, titleBarLayout and the other layouts stay null until a
	 * subclass creates them, and the setters below fail before then.
	 */
	public BKActivityLayout(Context context) {
		super(context);
		activityContext = context;
	}

	/**
	 * Builds the whole frame. setActivityData runs first, so the create methods can read the data.
	 * Closing calls the listener's onShow, which dismisses the screen.
	 */
	public BKActivityLayout(Context context, BKActivityTypes activityType, final SurveyListener surveyListener,
							ActivityData activityData) {
		super(context);
		activityContext = context;
		this.activityType = activityType;
		// Closing goes through surveyListener.onShow. With a null listener the close button does
		// nothing.
		activityListener = new ActivityListener() {
			@Override
			public void onCloseClicked() {
				if (surveyListener != null) {
					surveyListener.onShow();
				}
			}
		};
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// This runs inside the superclass constructor, so a subclass override of this or of a
		// create method runs before the subclass's own field initializers.
		setActivityData(activityData);
		addView(createInnerLayout());
		// Added after the inner layout so it is drawn above it.
		addView(createCloseButton());
	}

	/** Screen width or height in pixels. */
	public static int getScreenDimension(boolean isWidth, Context context) {
		return ActivityUtils.getScreenDimension(isWidth, context);
	}

	/**
	 * Popup width or height in pixels: 90% of the width and 70% of the height in portrait, 60% of
	 * each in landscape.
	 */
	public static int getPopupDimension(boolean isWidth, Context context) {
		boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Example: a 1080x1920 portrait screen gives 972x1344. The same screen in landscape
		// (1920x1080) gives 1152x648.
		double share = isWidth ? (portrait ? 0.90 : 0.60) : (portrait ? 0.70 : 0.60);
		return (int) (getScreenDimension(isWidth, context) * share);
	}

	/** Width or height of the screen layout (the popup) in pixels. */
	public static int computeLayoutHeight(boolean isWidth, Context context) {
		// Despite the name, this returns the width when isWidth is true.
		return getPopupDimension(isWidth, context);
	}

	/** Same as computeLayoutHeight. */
	public static int getLayoutDimension(boolean isWidth, Context context) {
		return getPopupDimension(isWidth, context);
	}

	/** Dialog-sized width or height, capped at a fixed dp size (larger on tablets). */
	public static int computeBottomHeight(boolean isWidth, Context context) {
		return ActivityUtils.getDialogSizePx(isWidth, 0, context, 0);
	}

	protected Animation getEntryAnimation() {
		ScaleAnimation animation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		return animation;
	}

	protected void setActivityData(ActivityData data) {
		// Only a survey with a question list sets the count. Otherwise it keeps its value, 0 for a
		// new layout, and setSlideLayout draws no dots.
		if (data != null && data.getSurvey() != null && data.getSurvey().getQuestions() != null) {
			slideCount = data.getSurvey().getQuestions().size();
		}
	}

	/** Share of the layout height taken by the bottom layout. */
	public double getBottomLayoutHeightPer() {
		return 0.15;
	}

	private int getColor(BKActivityColorTypes colorType, int defaultColor) {
		// With no UI preferences, the default colour is used and an error line is logged on every
		// call.
		if (BKSdk.getInstance().uiPreferences == null) {
			BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : " + colorType);
			return defaultColor;
		}
		// The default is set first, so it is what comes back when the preferences leave the colour
		// unchanged.
		BKBGColors colors = new BKBGColors();
		colors.setColor(defaultColor);
		BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(colors, activityType, colorType);
		return colors.getColor();
	}

	protected RelativeLayout createInnerLayout() {
		innerLayout = new RoundedRelativeLayout(activityContext);
		innerLayout.setContentDescription("innerLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPopupDimension(true, activityContext),
				getPopupDimension(false, activityContext));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		innerLayout.setId(R.id.ID_INNER_LAYOUT);
		innerLayout.setLayoutParams(params);
		innerLayout.setBackgroundColor(Color.WHITE);

		titleBarLayout = new RelativeLayout(activityContext);
		titleBarLayout.setContentDescription("titleLayout");
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBarLayout.setId(R.id.ID_TITLE_LAYOUT);
		titleBarLayout.setLayoutParams(titleParams);
		titleBarLayout.setGravity(Gravity.CENTER_VERTICAL);
		titleBarLayout.setBackgroundColor(getColor(BKActivityColorTypes.BKACTIVITY_SURVEY_HEADER_COLOR,
				Color.parseColor("#50C8FF")));

		innerLayout.addView(titleBarLayout);
		innerLayout.addView(createBottomLayout());
		innerLayout.addView(createHeaderLayout());
		// Child order sets drawing order: the description layout, added last, draws above the
		// others where they overlap.
		innerLayout.addView(createDescriptionLayout());
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForRelativeLayout(innerLayout, activityType,
					BKUIPrefComponents.BKActivityRelativeLayoutTypes.BKACTIVITY_BACKGROUND_IMAGE, false);
		}
		innerLayout.startAnimation(getEntryAnimation());
		return innerLayout;
	}

	protected RelativeLayout createBottomLayout() {
		bottomLayout = new RelativeLayout(activityContext);
		bottomLayout.setContentDescription("bottomLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (getBottomLayoutHeightPer() * getPopupDimension(false, activityContext)));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setId(R.id.ID_BOTTOM_LAYOUT);
		bottomLayout.setLayoutParams(params);
		bottomLayout.setBackgroundColor(getColor(BKActivityColorTypes.BKACTIVITY_BOTTOM_COLOR, Color.parseColor("#F2F2F2")));
		return bottomLayout;
	}

	/** The page-dot row, just above the bottom layout. */
	protected RelativeLayout createHeaderLayout() {
		headerLayout = new RelativeLayout(activityContext);
		headerLayout.setContentDescription("headerLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.ID_BOTTOM_LAYOUT);
		headerLayout.setId(R.id.ID_HEADER_LAYOUT);
		headerLayout.setGravity(Gravity.CENTER);
		headerLayout.setLayoutParams(params);
		return headerLayout;
	}

	/** The content area between the title bar and the page dots. */
	protected RelativeLayout createDescriptionLayout() {
		descriptionLayout = new RelativeLayout(activityContext);
		descriptionLayout.setContentDescription("descriptionLayout");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Fills what the title bar and page dots leave. When the dots are GONE, RelativeLayout
		// follows their own ABOVE rule, so the content reaches down to the bottom layout.
		params.addRule(RelativeLayout.BELOW, R.id.ID_TITLE_LAYOUT);
		params.addRule(RelativeLayout.ABOVE, R.id.ID_HEADER_LAYOUT);
		descriptionLayout.setId(R.id.ID_DESCRIPTION_LAYOUT);
		descriptionLayout.setLayoutParams(params);
		return descriptionLayout;
	}

	/** The close button sits over the inner layout's top-right corner. */
	protected ImageButton createCloseButton() {
		closeButton = new ImageButton(activityContext);
		closeButton.setContentDescription("closeButton");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Aligned to the inner layout's top and right edges, so the button overlaps the popup
		// corner rather than sitting outside it.
		params.addRule(RelativeLayout.ALIGN_TOP, R.id.ID_INNER_LAYOUT);
		params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ID_INNER_LAYOUT);
		closeButton.setId(R.id.ID_CLOSE_BUTTON);
		closeButton.setImageResource(R.drawable.close_button);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		if (BKSdk.getInstance().uiPreferences != null) {
			BKSdk.getInstance().uiPreferences.setPreferencesForImageButton(closeButton, activityType,
					BKUIPrefComponents.BKActivityImageButtonTypes.BKACTIVITY_SKIP_BUTTON);
		}
		closeButton.setLayoutParams(params);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the four-argument constructor sets activityListener. A subclass using the
				// one-argument constructor must set it before the button is tapped.
				activityListener.onCloseClicked();
			}
		});
		return closeButton;
	}

	private static void detach(View view) {
		// addView throws IllegalStateException for a view that already has a parent, so the view
		// is removed from any earlier one first.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** Puts the header text, and the score text when given, into the title bar. */
	public void setTitleText(TextView headerView, TextView scoreView) {
		// Clears earlier title views. Passing both as null leaves the bar empty.
		titleBarLayout.removeAllViews();
		if (scoreView != null) {
			detach(scoreView);
			titleBarLayout.addView(scoreView);
		}
		if (headerView != null) {
			detach(headerView);
			titleBarLayout.addView(headerView);
		}
	}

	/** Makes the view the content of the description layout. */
	public void setDescriptionView(View view, boolean isAddPaginationLayout) {
		// Showing the current content again does nothing, so the view is not removed and re-added.
		if (view.getParent() == descriptionLayout) {
			return;
		}
		descriptionLayout.removeAllViews();
		detach(view);
		descriptionLayout.addView(view);
	}

	/** The leaderboard replaces the content; it has its own button, so dots and bottom hide. */
	public void setLeaderBoardView(View view, boolean isLeaderBoardRefreshed) {
		setDescriptionView(view, false);
		// Nothing here shows them again; setThanksView and setDescriptionVisible can.
		headerLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the thank-you view as the content and sets which parts of the frame stay visible.
	 */
	public void setThanksView(View view, boolean hideTitle, boolean hideBottom, boolean showPagination,
							  boolean showClose) {
		setDescriptionView(view, false);
		titleBarLayout.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
		bottomLayout.setVisibility(hideBottom ? View.GONE : View.VISIBLE);
		headerLayout.setVisibility(showPagination ? View.VISIBLE : View.GONE);
		setSkipVisibility(showClose);
	}

	public void setBottomView(View view) {
		bottomLayout.removeAllViews();
		detach(view);
		bottomLayout.addView(view);
	}

	public void setSkipVisibility(boolean visible) {
		closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Shows or hides the page dots (hidden while an intro page is shown). */
	public void setDescriptionVisible(boolean visible) {
		headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Drops a background image set by the UI preferences, back to plain white. */
	public void setInnerLayoutStyleToDefault() {
		// Setting a colour replaces the background drawable, which drops any image.
		innerLayout.setBackgroundColor(Color.WHITE);
	}

	/** Rebuilds the page dots, one per page, with the dot at position selected. */
	public void setSlideLayout(int position) {
		// slideCount fixes the number of dots. A position outside 0..slideCount-1 leaves every dot
		// unselected.
		headerLayout.removeAllViews();
		int selectedColor = getColor(BKActivityColorTypes.BKACTIVITY_SURVEY_PAGINATION_COLOR, Color.parseColor("#50C8FF"));
		int defaultColor = getColor(BKActivityColorTypes.BKACTIVITY_PAGINATION_DEFAULT_COLOR, Color.LTGRAY);
		LinearLayout dots = new LinearLayout(activityContext);
		dots.setOrientation(LinearLayout.HORIZONTAL);
		dots.setGravity(Gravity.CENTER);
		// Each dot takes 8 dp plus a 4 dp margin on each side, 16 dp in all.
		int size = (int) ActivityUtils.dpToPx(8, activityContext);
		int margin = (int) ActivityUtils.dpToPx(4, activityContext);
		dots.setPadding(0, margin, 0, margin);
		for (int i = 0; i < slideCount; i++) {
			View dot = new View(activityContext);
			LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(size, size);
			dotParams.setMargins(margin, 0, margin, 0);
			dot.setLayoutParams(dotParams);
			dot.setBackground(UiUtils.createCircleDrawable(i == position ? selectedColor : defaultColor, selectedColor, true));
			dots.addView(dot);
		}
		headerLayout.addView(dots);
	}
}
