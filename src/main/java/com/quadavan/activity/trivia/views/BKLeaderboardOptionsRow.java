/*
 * Builds and fills one row of a trivia leaderboard: a small color indicator on the left and,
 * beside it, a horizontal pair of text views holding a score range and a user count, all wrapped
 * in a vertical container. The constructor creates the three child views first. createContainer
 * then builds the container and calls createContentLayout to place those views, so both builders
 * rely on the views already existing. bindData later reuses the same views to show either a header
 * row or one answer option, and its styling depends on whether setGradeColor has supplied an
 * indicator color beforehand.
 */
package com.quadavan.activity.trivia.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.BKUIPrefComponents.BKBGColors;
import com.quadavan.R;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activity.trivia.pojos.AnswerOption;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.utils.BKUtilLogger;

public class BKLeaderboardOptionsRow extends LinearLayout {
	/**
	 * Question supplying the header labels and the grade that bindData compares each option
	 * against.
	 */
	private final TriviaQuestion rowData;
	private RelativeLayout contentLayout;
	private LinearLayout rowContainer;

	private final TextView scoreView;
	private final TextView usersView;
	private final ImageView scoreColorView;

	private final ScreenMetrics sizes;

	/**
	 * Indicator color for the row. When null, bindData hides the indicator and draws a bordered
	 * row, and only a null value lets the matching-grade highlight apply.
	 */
	private Integer gradeColor;

	public BKLeaderboardOptionsRow(final Context context, TriviaQuestion optionData, final AnswerOption newOption) {
		super(context);
		sizes = new ScreenMetrics(context);
		this.rowData = optionData;
		// 10 dp margins are shared by the indicator and the score text, and 12 dp is the
		// indicator's square size.
		int padding = (int) UiUtils.dpToPx(10, context);
		int colorIndicatorSize = (int) UiUtils.dpToPx(12, context);
		scoreColorView = new ImageView(context);
		// The id is required because createContentLayout anchors the score details RIGHT_OF this
		// view.
		scoreColorView.setId(R.id.LEADER_BOARD_SCORE_COLOR_VIEW);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(colorIndicatorSize, colorIndicatorSize);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		lp1.setMargins(padding, padding, 0, padding);

		scoreColorView.setLayoutParams(lp1);

		scoreView = new TextViewOpenSansRegular(context);
		scoreView.setId(R.id.LEADER_BOARD_SCORE_VIEW);
		// Zero width with weights 0.65 and 0.35 splits the remaining width of the details row, so
		// about 65% goes to the score text and 35% to the user count.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.weight = 0.65f;
		lp2.gravity = Gravity.CENTER_VERTICAL;
		lp2.setMargins(padding, padding, 0, padding);

		scoreView.setLayoutParams(lp2);
		scoreView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		scoreView.setTextSize(sizes.getFontMedium());
		scoreView.setTextColor(Color.parseColor("#373737"));

		usersView = new TextViewOpenSansRegular(context);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp3.weight = 0.35f;
		UiUtils.dpToPx(20, context);
		lp3.setMargins(0, padding, 0, padding);

		usersView.setLayoutParams(lp3);
		usersView.setGravity(Gravity.CENTER);
		usersView.setTextSize(sizes.getFontMedium());
		usersView.setTextColor(Color.parseColor("#373737"));
		// This must come after all three child views exist, since createContainer and
		// createContentLayout add them to the hierarchy.
		addView(createContainer());
	}

	/**
	 * Stores the RelativeLayout in contentLayout, which bindData later recolors. The details row
	 * is placed to the right of the indicator by its id.
	 */
	public RelativeLayout createContentLayout() {
		final Context context = getContext();
		contentLayout = new RelativeLayout(context);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.addView(scoreColorView);

		LinearLayout scoreDetailsLayout = new LinearLayout(context);
		scoreDetailsLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, scoreColorView.getId());
		scoreDetailsLayout.setLayoutParams(lp);

		scoreDetailsLayout.addView(scoreView);
		scoreDetailsLayout.addView(usersView);
		contentLayout.addView(scoreDetailsLayout);
		contentLayout.setLayoutParams(layoutParams);
		return contentLayout;
	}

	/**
	 * Relies on rowContainer and contentLayout built during construction. setGradeColor must be
	 * called before this, since both styling branches read gradeColor.
	 */
	public void bindData(AnswerOption rowObject) {
		Context context = usersView.getContext();
		UiUtils.dpToPx(10, context);
		int payloadPadding = (int) UiUtils.dpToPx(5, context);
		int colorIndicatorPadding = (int) UiUtils.dpToPx(2, context);

		// A null option renders the header row
		if (rowObject == null) {
			String feedback;

			// Header labels come from the question's grade and response labels, with fixed
			// fallbacks when either is null or empty.
			feedback = TextUtils.isEmpty(rowData.getGradeLabel()) ? "Grade Range" : rowData.getGradeLabel();
			scoreView.setText(feedback);

			String explanation = TextUtils.isEmpty(rowData.getResponseLabel()) ? "Users" : rowData.getResponseLabel();
			usersView.setText(explanation);

			((LinearLayout.LayoutParams) rowContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
			// Together with the margin reset above, the header sits flush with no border or fill.
			rowContainer.setBackgroundColor(Color.TRANSPARENT);

		} else {

			// Both grades are upper-cased and trimmed before a case-insensitive match, so " expert
			// " and "EXPERT" count as equal. Both getGrade values must be non-null.
			String category = rowObject.getGrade().toUpperCase().trim();
			if (category.equalsIgnoreCase(rowData.getGrade().toUpperCase().trim()) && gradeColor == null) {
				// The option matching the question's grade gets a highlight fill defaulting to
				// #f08e9b, which the trivia grade-color preference may replace. Rows with an
				// indicator color always get white instead.
				BKBGColors colors = new BKBGColors();
				colors.setColor(Color.parseColor("#f08e9b"));
				if (BKSdk.getInstance().uiPreferences != null) {
					BKSdk.getInstance().uiPreferences.setPreferencesForUIColor(colors, BKActivityTypes.ACTIVITY_TRIVIA,
							BKUIPrefComponents.BKActivityColorTypes.BKACTIVITY_TRIVIA_GRADE_COLOR);
				} else {
					BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : trivia  activity - BKACTIVITY_TRIVIA_GRADE_COLOR.");
				}
				contentLayout.setBackgroundColor(colors.getColor());
			} else {
				
				contentLayout.setBackgroundColor(Color.WHITE);
			}
			// Without an indicator color the row is a bordered box with 5 dp vertical margins.
			// With one, the indicator shows in that color, the row is transparent with a 2 dp top
			// gap, and the score uses sizes.getTextSize() instead of the medium font.
			if (gradeColor == null) {
				scoreView.setTextSize(sizes.getFontMedium());
				scoreColorView.setVisibility(View.GONE);
				rowContainer.setBackgroundResource(R.drawable.layout_border);
				((LinearLayout.LayoutParams) rowContainer.getLayoutParams()).setMargins(0, payloadPadding, 0, payloadPadding);

			} else {
				rowContainer.setBackgroundColor(Color.TRANSPARENT);
				scoreView.setTextSize(sizes.getTextSize());
				scoreColorView.setVisibility(View.VISIBLE);
				scoreColorView.setBackgroundColor(gradeColor);
				((LinearLayout.LayoutParams) rowContainer.getLayoutParams()).setMargins(0, colorIndicatorPadding, 0, 0);


			}


			// Falls back to the upper-cased category when the answer text is empty. For example,
			// text "Expert", minimum 2 and maximum 3 give "Expert - (2 - 3)".
			String optionText = !TextUtils.isEmpty(rowObject.getAnswerText()) ? rowObject.getAnswerText() : category;
			scoreView.setText(String.format("%1$s - (%2$s - %3$s)", optionText, rowObject.getMinScore(),
					rowObject.getMaxScore()));
			// getCount must be non-null or this throws.
			usersView.setText(rowObject.getCount().toString());
		}
	}

	public LinearLayout createContainer() {
		final Context context = getContext();
		rowContainer = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		int padding = (int) UiUtils.dpToPx(5, context);
		layoutParams.setMargins(0, padding, 0, padding);
		rowContainer.setOrientation(LinearLayout.VERTICAL);
		rowContainer.setLayoutParams(layoutParams);

		rowContainer.addView(createContentLayout());
		return rowContainer;
	}

	public Integer getGradeColor() {
		return gradeColor;
	}

	public void setGradeColor(Integer gradeColor) {
		this.gradeColor = gradeColor;
	}

	/**
	 * The index is stored as the tag of the inner container, not of this row view.
	 */
	public void setIndex(int index) {
		rowContainer.setTag(index);
	}

}
