/*
 * Builds one slider row for a single survey option: a label, the current value, a seek bar and min
 * and max end labels, stacked vertically. The constructor builds the views once and bind fills
 * them from an option, so one row can be rebound to other options. Only user drags change the
 * option. A drag sets the option's score from the bar position, marks the question answered and
 * tells the callback, which lets the survey recheck its Next button.
 */
package com.quadavan.activity.survey.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;

/**
 * One slider option (RecyclerView row of SurveySliderAdapter): the option's label and chosen
 * value above a seek bar running from the option's position (min) to its weight (max), with both
 * ends labelled. Moving it sets the option's score and marks the question answered.
 */
public class BKSurveySliderResponseRow extends LinearLayout {

    private final QuestionData question;
    private final OptionSelectedCallback callback;
    private final TextView labelView;
    private final TextView valueView;
    private final TextView minView;
    private final TextView maxView;
    private final SeekBar seekBar;
    /**
     * Not final because bind swaps in whichever option the row now shows; the listener reads this
     * field, so drags update the most recently bound option.
     */
    private OptionData option;

    public BKSurveySliderResponseRow(Context context, QuestionData question, OptionData option,
                                     OptionSelectedCallback callback) {
        super(context);
        this.question = question;
        this.option = option;
        this.callback = callback;
        ScreenMetrics metrics = new ScreenMetrics(context);
        setOrientation(VERTICAL);
        int margin = metrics.getMarginSmall();
        setPadding(margin, margin, margin, margin);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        labelView = createText(context, Gravity.CENTER, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_OPTION_TV);
        addView(labelView);
        valueView = createText(context, Gravity.CENTER, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_SLIDE_TEXT_TV);
        // This is set after createText, so the fixed colour replaces both the default grey and any
        // colour the UI preferences applied.
        valueView.setTextColor(Color.parseColor("#50C8FF"));
        addView(valueView);

        seekBar = new SeekBar(context);
        seekBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Styling is optional: with no UI preferences set, the seek bar keeps the platform's
        // default look.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForSeekBar(seekBar, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivitySeekBarTypes.BKACTIVITY_SEEKBAR);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // bind calls setProgress, which also fires this listener. Skipping changes the
                // user did not make keeps a rebind from marking the question answered or changing
                // its score.
                if (!fromUser) {
                    return;
                }
                // Progress counts from zero while the range starts at the option's position, so
                // the position is added back: position 1 and progress 4 give score 5.
                BKSurveySliderResponseRow.this.option.setScore(BKSurveySliderResponseRow.this.option.getPosition() + progress);
                showValue();
                BKSurveySliderResponseRow.this.question.setAnswered(true);
                BKSurveySliderResponseRow.this.callback.onResponseReceived();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addView(seekBar);

        RelativeLayout ends = new RelativeLayout(context);
        ends.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        minView = createText(context, Gravity.START, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_SLIDE_MIN_TV);
        RelativeLayout.LayoutParams minParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The two end labels sit at opposite edges of the full-width RelativeLayout: min on the
        // left, under the bar's start, and max on the right.
        minParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        minView.setLayoutParams(minParams);
        ends.addView(minView);
        maxView = createText(context, Gravity.END, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_SLIDE_MAX_TV);
        RelativeLayout.LayoutParams maxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        maxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        maxView.setLayoutParams(maxParams);
        ends.addView(maxView);
        addView(ends);
    }

    private TextView createText(Context context, int gravity, BKUIPrefComponents.BKActivityTextViewTypes type) {
        TextView textView = new TextViewOpenSansRegular(context);
        textView.setGravity(gravity);
        // The defaults for size and colour are set first, so the UI preferences applied next can
        // override them.
        textView.setTextSize(new ScreenMetrics(context).getBodyMargin());
        textView.setTextColor(Color.parseColor("#797979"));
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(textView, BKActivityTypes.ACTIVITY_SURVEY, type);
        }
        return textView;
    }

    private void showValue() {
        valueView.setText(String.valueOf((int) option.getScore()));
    }

    public void bind(OptionData option) {
        this.option = option;
        labelView.setText(option.getLabel());
        labelView.setVisibility(option.getLabel().isEmpty() ? GONE : VISIBLE);
        minView.setText(String.valueOf(option.getPosition()));
        maxView.setText(String.valueOf(option.getWeight()));
        // The bar spans weight minus position steps, so position 1 and weight 10 give max 9. A
        // weight below the position is clamped to an empty range of 0.
        seekBar.setMax(Math.max(0, option.getWeight() - option.getPosition()));
        // This reverses the listener's mapping, so score 5 with position 1 puts the thumb at 4.
        // Because fromUser is false here, the listener leaves the option untouched.
        seekBar.setProgress((int) option.getScore() - option.getPosition());
        showValue();
    }

    /**
     * Stores the row's index as its view tag, as an Integer.
     */
    public void setIndex(int index) {
        setTag(index);
    }
}
