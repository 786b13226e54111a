/*
 * Builds one rated row in the constructor, choosing from the question type either a row of score
 * views or a rating bar. Both inputs lead to answer, which writes the score into the current
 * option, marks the whole question answered, refreshes the score highlight and tells the callback.
 * When the row is reused, setOption points it at another option and restores the shown rating or
 * highlight from that option's score. Only one of ratingBar and npsViews is ever in use for a
 * given row.
 */
package com.quadavan.activity.survey.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.utils.UiUtils;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.uicomponents.BKUIAbsRatingBar;

import java.util.ArrayList;
import java.util.List;

/**
 * One rated option (RecyclerView row of SurveyRatingAdapter): the option's label above five stars
 * (types 4, 7), five emojis (types 8, 9) or the scores 0 to 10 (NPS, type 15). A choice becomes
 * the option's score and marks the question answered.
 */
public class BKSurveyRatingResponseRow extends LinearLayout {


    private final QuestionData question;
    private final OptionSelectedCallback callback;
    private final TextView labelView;
    /**
     * Stays null on NPS rows, which is why setOption checks it.
     */
    private BKUIAbsRatingBar ratingBar;
    /**
     * Empty on bar rows, so showNpsScore does nothing there.
     */
    private final List<TextView> npsViews = new ArrayList<>();
    private OptionData option;

    public BKSurveyRatingResponseRow(Context context, QuestionData question, OptionData option,
                                     OptionSelectedCallback callback) {
        super(context);
        this.question = question;
        this.option = option;
        this.callback = callback;
        ScreenMetrics metrics = new ScreenMetrics(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int margin = metrics.getMarginSmall();
        setPadding(margin, margin, margin, margin);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        labelView = new TextViewOpenSansRegular(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTextSize(metrics.getBodyMargin());
        labelView.setTextColor(Color.parseColor("#797979"));
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(labelView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_OPTION_TV);
        }
        addView(labelView);

        // Only Q_NPS_RATING gets the score row; every other type gets a bar, emoji or star as
        // isEmoji decides.
        if (question.getType() == QuestionType.Q_NPS_RATING) {
            addView(createNpsRow(context));
        } else {
            ratingBar = UiUtils.createRatingBar(context, BKActivityTypes.ACTIVITY_SURVEY, isEmoji(), 36);
            ratingBar.setOnRatingBarChangeListener(new BKUIAbsRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(BKUIAbsRatingBar bar, float rating, boolean fromUser) {
                    // Only user changes count, so the setRating call in setOption does not record
                    // an answer.
                    if (fromUser) {
                        answer(rating);
                    }
                }
            });
            addView(ratingBar);
        }
    }

    private boolean isEmoji() {
        return question.getType() == QuestionType.Q_EMOJI_RATING || question.getType() == QuestionType.Q_MULTIPLE_EMOJI;
    }

    /**
     * Called with a float for bar ratings and an int from 0 to 10 for scores.
     */
    private void answer(float score) {
        option.setScore(score);
        // The flag belongs to the question, so rating one option marks the question answered for
        // every row of it.
        question.setAnswered(true);
        showNpsScore();
        callback.onResponseReceived();
    }

    private View createNpsRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = (int) ActivityUtils.dpToPx(6, context);
        // Eleven views, 0 to 10, added in order, so each view's index in npsViews equals its
        // score.
        for (int score = 0; score <= 10; score++) {
            TextView scoreView = new TextViewOpenSansRegular(context);
            scoreView.setText(String.valueOf(score));
            scoreView.setGravity(Gravity.CENTER);
            scoreView.setPadding(0, padding, 0, padding);
            // Width 0 with weight 1 gives all eleven views the same share of the row.
            scoreView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if (BKSdk.getInstance().uiPreferences != null) {
                BKSdk.getInstance().uiPreferences.setPreferencesForTextView(scoreView, BKActivityTypes.ACTIVITY_SURVEY,
                        BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_NPS_OPTION_TV);
            }
            // A per-iteration copy, since the click listener cannot capture the changing loop
            // variable.
            final int value = score;
            scoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(value);
                }
            });
            npsViews.add(scoreView);
            row.addView(scoreView);
        }
        return row;
    }

    /** Highlights the chosen NPS score, if the question is answered. */
    private void showNpsScore() {
        for (int score = 0; score < npsViews.size(); score++) {
            // The score is truncated to an int and compared with each index: a score of 7
            // highlights the eighth view, and an unanswered question highlights none.
            boolean chosen = question.getAnswered() && (int) option.getScore() == score;
            npsViews.get(score).setBackgroundColor(chosen ? Color.parseColor("#50C8FF") : Color.parseColor("#F2F2F2"));
            npsViews.get(score).setTextColor(chosen ? Color.WHITE : Color.parseColor("#717171"));
        }
    }

    public void setOption(OptionData option) {
        this.option = option;
        labelView.setText(option.getLabel());
        // An empty label is hidden so it takes no space above the input.
        labelView.setVisibility(option.getLabel().isEmpty() ? GONE : VISIBLE);
        // Scores above 0 show as they are; with no score a star bar shows 0.
        if (ratingBar != null) {
            // An emoji bar shows nothing chosen at -1 (at 0 every emoji is coloured).
            ratingBar.setRating(option.getScore() > 0 ? option.getScore() : (isEmoji() ? -1 : 0));
        }
        // Restores the highlight from the newly bound option when the row is reused.
        showNpsScore();
    }

    public void setIndex(int index) {
        // The index is stored on the whole row, not on an inner view.
        setTag(index);
    }
}
