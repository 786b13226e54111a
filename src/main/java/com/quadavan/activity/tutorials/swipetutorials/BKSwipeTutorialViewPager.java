/*
 * Builds the container the swipe tutorial is laid out in: a full-size ViewPager with a fixed id, a
 * row of action buttons from the config items, and a row of page dots whose ids are their page
 * indices. The constructor adds the pager before building the bottom views, so the buttons and
 * dots draw over it. BKSwipeTutorialView finds the pager and dot row through getPagerId and
 * getBottomLayoutId, and drives the button row's visibility through setCurrentIndex,
 * updateBottomVisibility and setButtonsVisible. Every action button runs the tutorial action,
 * stores status false and calls surveyCallback.onShow.
 */
package com.quadavan.activity.tutorials.swipetutorials;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.QuadaVan;
import com.quadavan.R;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activity.tutorials.TutorialActions;
import com.quadavan.activity.tutorials.TutorialClickHandler;
import com.quadavan.activity.tutorials.TutorialConfig;
import com.quadavan.activity.tutorials.TutorialItem;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.ActivityStatusStore;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.StringChecks;

import java.util.HashMap;
import java.util.List;

public class BKSwipeTutorialViewPager extends RelativeLayout {
	private TutorialClickHandler shaderClickHandler;
	private float topOffset;
	private float leftOffset;
	private RelativeLayout bottomContainer;
	private final TutorialConfig tutorialConfig;
	private ActivityData activityData;
	private final SurveyListener surveyCallback;
	private int currentIndex;

	public BKSwipeTutorialViewPager(Context context, int length, ActivityData activityData,
			SurveyListener surveyCallback) {
		super(context);
		tutorialConfig = activityData.getTutorials();
		this.activityData = activityData;
		this.surveyCallback = surveyCallback;
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		initLayout();
		this.addView(createPager());
		buildBottomViews();
	}

	/**
	 * Turns a percentage of screen height into pixels. For example, with a 2000 px screen and 10
	 * percent it gives 200. If lMargin plus the shift would reach the screen size, the shift is
	 * cut to screenSize minus lMargin: a height of 150 at 95 percent gives 1900, which is cut to
	 * 1850.
	 */
	private int computeDotMargin(int lMargin, int percentTobeShifted) {
		int screenSize;
		if (tutorialConfig.isFullScreen()) {
			screenSize = ActivityUtils.getScreenSizePx(false, 85, getContext());
		} else {
			screenSize = ActivityUtils.getScreenDimension(false, getContext());
		}
		int shift = (int) (screenSize * 0.01 * percentTobeShifted);
		// keep the shifted view inside the screen
		if (lMargin + shift >= screenSize) {
			shift = screenSize - lMargin;
		}
		return shift;
	}

	@SuppressLint("ResourceAsColor")
	private void buildBottomViews() {
		Context context = getContext();
		int slideViewHeight = 20;
		slideViewHeight = (int) UiUtils.dpToPx(slideViewHeight, context);
		// One height is shared by the row container and each button so they line up.
		int height = com.quadavan.utils.UiUtils.getButtonHeight(context, tutorialConfig.isVerticalLayout());

		bottomContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomContainer.setLayoutParams(layoutParams);

		List<TutorialItem> items = tutorialConfig.getItems();
		int count = items.size();

		LinearLayout actionLinearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		actionLinearLayout.setLayoutParams(linearLayoutParams);
		actionLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		actionLinearLayout.setGravity(Gravity.CENTER);
		actionLinearLayout.setId(R.id.TUTORIAL_BOTTOM_BUTTON_LAYOUT_ID);
		// With weightSum equal to the count and weight 1 each, zero-width buttons split the row
		// evenly; an empty item list leaves the row empty.
		actionLinearLayout.setWeightSum(count);

		for (int i = 0; i < count; i++) {
			final TutorialItem item = items.get(i);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
			params.weight = 1f;

			Button button = new Button(context);
			button.setLayoutParams(params);
			button.setText(item.getText());
			button.setMaxLines(2);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setTextSize(item.getTextSize());
			applyTextStyle(button, item);
			String color = item.getColor();
			// Only hex colors are applied. Style type 1 gets a rounded 40 px rectangle, other
			// types a flat color, and an invalid color keeps the default button background.
			if (StringChecks.isHexColor(color)) {
				if (item.getStyleType() == 1) {
					GradientDrawable bShape = new GradientDrawable();
					bShape.setShape(GradientDrawable.RECTANGLE);
					bShape.setCornerRadius(40);
					bShape.setStroke(2, Color.TRANSPARENT);
					bShape.setColor(Color.parseColor(color));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						button.setBackground(bShape);
					} else {
						button.setBackgroundDrawable(bShape);
					}
				} else {
					button.setBackgroundColor(Color.parseColor(color));
				}
			} else {
				BKUtilLogger.showErrorLog("bk", "Invalid hexcode");
			}
			// Text color skips the hex check, so Color.parseColor throws if the item's text color
			// is not a valid color string.
			button.setTextColor(Color.parseColor((item.getTextColor())));
			String link = item.getLink();
			if (link.isEmpty()) {
				link = "";
			}
			// Placeholders are resolved once, when the button is built, and the result is captured
			// for the click handler.
			final String resolvedLink = com.quadavan.utils.UiUtils.replacePlaceholders(link, tutorialConfig.getPlaceholders());
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deeplinks go to the SDK action listener when one is set, otherwise to the
					// QuadaVan callback. The tutorial action runs in every case.
					if (item.getActionType().equals("deeplink")) {
						HashMap<String, Object> map = new HashMap<>();
						map.put("deepLink", resolvedLink);
						if (BKSdk.getInstance().activityCallback != null) {
							BKSdk.getInstance().activityCallback.quadaVanActivityPerformedActionWithParams(
									BKActivityTypes.ACTIVITY_TUTORIAL, map);
						} else if (QuadaVan.getBKInstance().getQuadaVanCallback() != null) {
							QuadaVan.getBKInstance().getQuadaVanCallback()
									.quadaVanActivityPerformedActionWithParams(BKActivityTypes.ACTIVITY_TUTORIAL,
											map);
						}
					}
					TutorialActions.performTutorialAction(tutorialConfig, item.getActionValue(), activityData);
					BKUtilLogger.showDebugLog("bk_test", "maxposition234: " + tutorialConfig.getMaxPosition());
					ActivityStatusStore statusStore = new ActivityStatusStore(context);
					// Item buttons record false; the close button in BKSwipeTutorialView records
					// true.
					statusStore.updateStatus(tutorialConfig.getActivityId(), tutorialConfig.getCampaignId(), false);
					surveyCallback.onShow();
				}
			});
			actionLinearLayout.addView(button);
		}

		bottomContainer.addView(actionLinearLayout);
		if (BKSdk.getInstance().uiPreferences != null) {
			int lMargin = 0;
			// A nonzero percentage from UI preferences becomes the row's bottom margin, with the
			// button height as the clamp base; 0 keeps no margin and logs.
			lMargin = BKSdk.getInstance().uiPreferences.getPositionPercentageFromBottom(
					BKActivityTypes.ACTIVITY_TUTORIAL, BKUIPrefComponents.BKViewType.BKACTIVITY_BUTTON_SECTION_VIEW);
			if (lMargin != 0) {
				lMargin = computeDotMargin(height, lMargin);
				// layoutParams is the same object already set on bottomContainer, so the new
				// margin applies at the next layout.
				layoutParams.bottomMargin = lMargin;
			} else {
				BKUtilLogger.showErrorLog("bk_test", "Please provide >0 to apply customization");
			}
		}
		this.addView(bottomContainer);

		// These dot sizes are raw pixels, not dp, unlike slideViewHeight.
		int dotsLayoutHeight = 20;
		int dotMinHeight = 20;
		int dotMinWidth = 30;
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setContentDescription("slideLayoutParent");
		RelativeLayout.LayoutParams slideLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dotsLayoutHeight);
		slideLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.setLayoutParams(slideLayoutParams);

		LinearLayout dotLinearlayout = new LinearLayout(context);
		RelativeLayout.LayoutParams dotLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dotsLayoutHeight);
		dotLinearlayout.setLayoutParams(dotLayoutParams);
		dotLinearlayout.setOrientation(LinearLayout.HORIZONTAL);
		dotLinearlayout.setGravity(Gravity.CENTER);
		dotLinearlayout.setId(getBottomLayoutId());
		int size = tutorialConfig.getUnits().size();
		for (int i = 0; i < size; i++) {
			RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(dotMinWidth, dotsLayoutHeight);
			ImageView dot = new ImageView(context);
			dot.setImageResource(R.drawable.dot_unselected);
			// The id is the page index, which is how BKSwipeTutorialView's updateDots and
			// selectDot find each dot within this row.
			dot.setId(i);
			dot.setLayoutParams(dotParams);

			dotLinearlayout.addView(dot);
			// A single page still lays out its dot but hides it.
			if (size == 1) {
				dot.setVisibility(INVISIBLE);
			}
		}
		dotLinearlayout.setClickable(false);
		relativeLayout.addView(dotLinearlayout);

		// By default the dots sit above the button row plus a 20 dp gap; for example, a 150 px row
		// at a 3x density gives 150 + 60 = 210 px.
		int defaultBottomMargin = slideViewHeight + height;
		slideLayoutParams.bottomMargin = defaultBottomMargin;
		if (BKSdk.getInstance().uiPreferences != null) {
			int lMargin = 0;
			lMargin = BKSdk.getInstance().uiPreferences.getPositionPercentageFromBottom(
					BKActivityTypes.ACTIVITY_TUTORIAL, BKUIPrefComponents.BKViewType.BKACTIVITY_PAGINATION_VIEW);
			if (lMargin != 0) {
				// A custom percentage replaces the default margin entirely, clamped against the 20
				// px dot height.
				lMargin = computeDotMargin(dotMinHeight, lMargin);
				slideLayoutParams.bottomMargin = lMargin;
			} else {
				BKUtilLogger.showErrorLog("bk_test", "Please provide >0 to apply customization");
			}
		}
		this.addView(relativeLayout);

	}

	/**
	 * Bold and italic each call setTypeface, so when both are set the italic face replaces the
	 * bold one. Underline replaces the text with a span over its full length.
	 */
	private void applyTextStyle(Button button, final TutorialItem item) {
		if (item.isBold() == 1) {
			button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		if (item.isItalic() == 1) {
			button.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}
		if (item.isUnderlined() == 1) {
			String text = item.getText();
			SpannableString spannableString = new SpannableString(text);
			spannableString.setSpan(new UnderlineSpan(), 0, text.length(), 0);
			button.setText(spannableString);
		}
	}

	private ViewPager createPager() {
		ViewPager viewpager = new ViewPager(getContext());
		// BKSwipeTutorialView looks the pager up by this id to attach its adapter.
		viewpager.setId(getPagerId());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(END_OF);
		viewpager.setLayoutParams(params);
		return viewpager;
	}

	private void initLayout() {
		FrameLayout frameLayout = new FrameLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		frameLayout.setLayoutParams(params);
		frameLayout.addView(createPager());
	}

	/**
	 * Hiding uses GONE, so the row also stops taking space.
	 */
	public void setButtonsVisible(boolean visible) {
		bottomContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getBottomLayoutId() {
		return R.id.TUTORIAL_BOTTOM_SLIDE_LAYOUT_ID;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getPagerId() {
		return R.id.TUTORIAL_PAGER_LAYOUT_ID;
	}

	/**
	 * A 260 x 60 px strip moved by the offsets, with 90 px added to the top; clicks go to
	 * shaderClickHandler only when one is set.
	 */
	@SuppressLint("ResourceAsColor")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LinearLayout getShaderView() {
		LinearLayout circleShader = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(260, 60);
		circleShader.setLayoutParams(params);
		circleShader.setTranslationX(leftOffset);
		circleShader.setTranslationY(topOffset + 90);
		circleShader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shaderClickHandler != null) {
					shaderClickHandler.handleClick();
				}
			}
		});
		return circleShader;
	}

	public void updateBottomVisibility() {
		// Bottom mode 1 shows the button row; any other value removes it with GONE.
		if (tutorialConfig.getBottomMode() == 1) {
			bottomContainer.setVisibility(View.VISIBLE);
		} else {
			bottomContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Before the last unit the row is hidden. From the last unit on, bottom visibility 0 shows it,
	 * and any other value defers to the bottom mode. For example, with 3 units, index 1 hides the
	 * row and index 2 applies the config.
	 */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		// bottomContainer is null until buildBottomViews runs in the constructor.
		if (bottomContainer != null) {
			if (tutorialConfig.getUnits().size() - 1 <= currentIndex) {
				int bottomMode = tutorialConfig != null ? tutorialConfig.getBottomVisibility() : 0;
				if (bottomMode == 0) {
					bottomContainer.setVisibility(View.VISIBLE);
				} else {
					updateBottomVisibility();
				}

			} else {
				bottomContainer.setVisibility(View.GONE);
			}
		}
	}
}
