/*
 * Declares the styling contract for the SDK's activity screens. An implementation is asked to
 * style each widget, given the activity type and a role enum that says which part of the screen
 * the widget fills. Small holder classes carry bitmaps or a colour between caller and
 * implementation, and each role enum wraps a fixed int code. Every method takes an activity type,
 * so one implementation can style each type differently.
 */
package com.quadavan;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavan.activitymanager.BKActivityTypes;

import java.util.List;

public interface BKUIPrefComponents {

	/**
	 * Holds the selected and unselected rating images. The fields are public and also have
	 * accessors, so both routes reach the same state.
	 */
	public class BKUIRating {

		public Bitmap getSelectedRating() {
			return selectedRating;
		}

		public void setSelectedRating(Bitmap selectedRating) {
			this.selectedRating = selectedRating;
		}

		public Bitmap getUnSelectedRating() {
			return unSelectedRating;
		}

		public void setUnSelectedRating(Bitmap unSelectedRating) {
			this.unSelectedRating = unSelectedRating;
		}

		public Bitmap selectedRating;
		public Bitmap unSelectedRating;
	}

	/**
	 * Same shape as BKUIRating, for check boxes. setCheckBoxRadioSelectorResource receives one of
	 * these along with an isCheckBox flag.
	 */
	public class BKUICheckBox {

		public Bitmap getSelectedCheckBox() {
			return selectedCheckBox;
		}

		public void setSelectedCheckBox(Bitmap selectedCheckBox) {
			this.selectedCheckBox = selectedCheckBox;
		}

		public Bitmap getUnselectedCheckBox() {
			return unselectedCheckBox;
		}

		public void setUnselectedCheckBox(Bitmap unselectedCheckBox) {
			this.unselectedCheckBox = unselectedCheckBox;
		}

		public Bitmap selectedCheckBox;
		public Bitmap unselectedCheckBox;
	}

	/**
	 * Mutable holder for one int colour, passed to setPreferencesForUIColor. Because that method
	 * returns void, this object is the way a chosen colour can reach the caller. color starts at
	 * 0.
	 */
	public class BKBGColors {

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int color;
	}

	/**
	 * Codes skip 5, so ordinal and value differ from BKACTIVITY_RATING_LIKE_CAPTION_TV onward: its
	 * ordinal is 5 but its value is 6.
	 */
	enum BKActivityTextViewTypes {
		BKACTIVITY_QUESTION_TV(0), BKACTIVITY_OPTION_TV(1), BKACTIVITY_SURVEY_DESC_TV(2), BKACTIVITY_HEADER_TV(
				3), BKACTIVITY_QUESTION_OPTION_TV(4), BKACTIVITY_RATING_LIKE_CAPTION_TV(
				6), BKACTIVITY_RATING_DISLIKE_CAPTION_TV(7), BKACTIVITY_THANK_YOU_TV(
				8), BKACTIVITY_THANK_YOU_APPSTORE_HINT(9), BKACTIVITY_SEPARATOR_LABEL(
				10), BKACTIVITY_LABEL_TYPE_TUTORIAL_BOTTOM_TEXT(11), BKACTIVITY_TRIVIA_DESC_TV(
				12), BKACTIVITY_SLIDE_MAX_TV(
				13), BKACTIVITY_SLIDE_MIN_TV(14), BKACTIVITY_SLIDE_TEXT_TV(15), BKACTIVITY_SCORE_TV(
				16), BKACTIVITY_LEADER_BOARD_SCORE_TV(
				17), BKACTIVITY_LEADER_BOARD_GRADE_TV(18), BKACTIVITY_LEGEND_TV(19), BKACTIVITY_LEADER_BOARD_SCORE_VALUE_TV(
				20), BKACTIVITY_LEADER_BOARD_GRADE_VALUE_TV(
				21), BKACTIVITY_SLIDE_MAX_LABEL_TV(22), BKACTIVITY_SLIDE_MIN_LABEL_TV(23), BKACTIVITY_TUTORIAL_SKIP_TV(
				24), BKACTIVITY_TUTORIAL_VIDEO_TV(25), BKACTIVITY_LEADER_BOARD_TITLE_TV(
				26), BKACTIVITY_NPS_MIN_LABEL_TV(
				27), BKACTIVITY_NPS_MAX_LABEL_TV(28),BKACTIVITY_NPS_OPTION_TV(29);

		private final int value;

		BKActivityTextViewTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Codes run from 0 to 15 with no gaps, so here value equals ordinal.
	 */
	enum BKActivityColorTypes {
		BKACTIVITY_BG_COLOR(0), BKACTIVITY_SURVEY_HEADER_COLOR(1), BKACTIVITY_BOTTOM_COLOR(2), BKACTIVITY_TRIVIA_HEADER_COLOR(
				3), BKACTIVITY_TRIVIA_GRADE_COLOR(4), BKACTIVITY_SURVEY_PAGINATION_COLOR(
				5), BKACTIVITY_PAGINATION_ANSWERED_COLOR(
				6), BKACTIVITY_PAGINATION_DEFAULT_COLOR(7), BKACTIVITY_PAGINATION_BORDER_COLOR(
				8), BKACTIVITY_XAXIS_TEXT_COLOR_COLOR(9), BKACTIVITY_YAXIS_TEXT_COLOR_COLOR(10), BKACTIVITY_XAXIS_COLOR(
				11), BKACTIVITY_YAXIS_COLOR(12), BKACTIVITY_TRIVIA_TITLE_COLOR(13), BKACTIVITY_OPTION_SEPARATOR_COLOR(
				14), BKACTIVITY_OPTION_SEPARATOR_STROKE_COLOR(15);

		private final int value;

		BKActivityColorTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Codes skip 4, 5 and 8. BKACTIVITY_RATING_YES_BUTTON has ordinal 4 but value 6, and
	 * BKACTIVITY_TRIVIA_CONTINUE_BUTTON has ordinal 6 but value 9.
	 */
	enum BKActivityButtonTypes {
		// Survery Buttons
		BKACTIVITY_SURVEY_NEXT_BUTTON(0), BKACTIVITY_SURVEY_PREVIOUS_BUTTON(
				1), BKACTIVITY_SURVEY_CONTINUE_BUTTON(2), BKACTIVITY_SUBMIT_BUTTON(
				3), BKACTIVITY_RATING_YES_BUTTON(6), BKACTIVITY_RATING_NO_BUTTON(
				7), BKACTIVITY_TRIVIA_CONTINUE_BUTTON(
				9), BKACTIVITY_TRIVIA_NEXT_BUTTON(10), BKACTIVITY_TRIVIA_PREVIOUS_BUTTON(11);

		private final int value;

		BKActivityButtonTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKGraphType {
		BKACTIVITY_BAR_GRAPH(0), BKACTIVITY_PIE_GRAPH(1);

		private final int value;

		BKGraphType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * This enum's single constant, with code 0, has the same name as the only constant of the
	 * linear-layout enum, so only the enum type tells the two apart.
	 */
	enum BKActivityRelativeLayoutTypes {
		BKACTIVITY_BACKGROUND_IMAGE(0);

		private final int value;

		BKActivityRelativeLayoutTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKActivityLinearLayoutTypes {
		BKACTIVITY_BACKGROUND_IMAGE(0);

		private final int value;

		BKActivityLinearLayoutTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKActivityEditTextTypes {
		BKACTIVITY_RATING_EDIT_TEXT(0), BKACTIVITY_SURVEY_EDIT_TEXT(1), BKACTIVITY_SURVEY_SKIP_EDIT_TEXT(2);

		private final int value;

		BKActivityEditTextTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKViewType {
		BKACTIVITY_PAGINATION_VIEW(0), BKACTIVITY_BUTTON_SECTION_VIEW(1);

		private final int value;

		BKViewType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKActivityImageButtonTypes {
		BKACTIVITY_SKIP_BUTTON(0);

		private final int value;

		BKActivityImageButtonTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Codes run from 0 to 4 in declaration order, so value equals ordinal here.
	 */
	enum BKActivityImageViewType {
		BKACTIVITY_PORTRAIT_LOGO(0), BKACTIVITY_LANDSCAPE_LOGO(1), BKACTIVITY_ADS_DEFAULT_IMAGE(
				2), BACTIVITY_RATING_LIKE_BUTTON(
				3), BACTIVITY_RATING_DISLIKE_BUTTON(4);

		private final int value;

		BKActivityImageViewType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKActivitySeekBarTypes {
		BKACTIVITY_SEEKBAR(0);

		private final int value;

		BKActivitySeekBarTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	enum BKActivityRatingTypes {
		/**
		 * Selects the rating art. setRatingSelectorResource takes it together with two bitmap
		 * lists, one for the on state and one for the off state.
		 */
		BKACTIVITY_STAR_RATING(0), BKACTIVITY_EMOJI_RATING(1);

		private final int value;

		BKActivityRatingTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	void setRatingSelectorResource(List<Bitmap> onSelection, List<Bitmap> offSelection,
								   BKActivityTypes activityTypes, BKActivityRatingTypes ratingTypes);

	void setCheckBoxRadioSelectorResource(BKUICheckBox imageSelector, final BKActivityTypes activityTypes,
										  boolean isCheckBox);

	void setPreferencesForUIColor(final BKBGColors bgColor, BKActivityTypes activityTypes,
								  BKActivityColorTypes colorTypes);

	void setPreferencesForTextView(final TextView textview, BKActivityTypes activityTypes,
								   BKActivityTextViewTypes tvTypes);

	void setPreferencesForButton(final Button button, BKActivityTypes activityTypes, BKActivityButtonTypes buttonTypes);

	void setPreferencesForImageView(final ImageView imageView, BKActivityTypes activityTypes,
									BKActivityImageViewType iTypes);

	void setPreferencesForLinearLayout(final LinearLayout linearLayout, BKActivityTypes activityTypes,
									   BKActivityLinearLayoutTypes linearLayoutTypes);

	void setPreferencesForEditText(final EditText editText, BKActivityTypes activityTypes,
								   BKActivityEditTextTypes editTextTypes);

	/**
	 * Only the relative-layout hook takes a gradient flag; the other layout hooks have no such
	 * switch.
	 */
	void setPreferencesForRelativeLayout(final RelativeLayout relativeLayout, BKActivityTypes activityTypes,
										 BKActivityRelativeLayoutTypes layoutTypes, boolean gradient);

	void setPreferencesForSeekBar(final SeekBar seekBar, BKActivityTypes activityTypes,
								  BKActivitySeekBarTypes seekBarTypes);

	/**
	 * graphColor is a list the implementation receives for the given graph type. With a void
	 * return, colours can reach the caller only through changes to that list.
	 */
	void setPreferencesForGraphColor(BKGraphType graphType, List<Integer> graphColor, BKActivityTypes activityTypes);

	/**
	 * This is the only hook that returns a value: an int chosen per activity type and BKViewType.
	 * All the others return void and act on the objects passed in.
	 */
	int getPositionPercentageFromBottom(BKActivityTypes activityTypes, BKViewType bkViewType);

	/**
	 * Unlike the other widget hooks, this takes no role enum, so every separator within one
	 * activity type gets the same inputs.
	 */
	void setPreferencesForOptionsSeparatorView(View separatorView, BKActivityTypes activityTypes);

	void setPreferencesForImageButton(ImageButton imageButton, BKActivityTypes activityTypes,
									  BKActivityImageButtonTypes imageButtonTypes);
}
