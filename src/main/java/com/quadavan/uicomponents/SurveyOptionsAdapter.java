/*
 * A ListView adapter for a choice question. Row 0 shows the question text and rows 1 to n show one
 * BKSurveyOptionsResponseRow per option. Selection is stored in each OptionData's hidden flag.
 * Rows are given this adapter, and onOptionToggled keeps the question's answered flag in step. For
 * single choice it clears the other options, and for multiple choice it keeps a running count.
 * Every toggle then calls the callback's onResponseReceived.
 */
package com.quadavan.uicomponents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.SurveyUtils;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activity.survey.views.BKSurveyOptionsResponseRow;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.utils.BKUtilLogger;

public class SurveyOptionsAdapter extends BaseAdapter implements
        View.OnClickListener {

    private final OptionSelectedCallback callback;
    private final QuestionData question;
    /**
     * The option count is fixed at construction, so options added later get no row.
     */
    private int optionCount = 0;
    private boolean showLastDivider = false;
    /**
     * Counts options whose hidden flag is true. It is changed only in the multiple-choice branch
     * of onOptionToggled.
     */
    private int selectedCount = 0;
    private final ScreenMetrics displayHelper;
    private final SurveyData displaySettings;

    public SurveyOptionsAdapter(Context context, QuestionData question, OptionSelectedCallback callback,
                                SurveyData displaySettings) {
        this.displayHelper = new ScreenMetrics(context);

        this.question = question;
        // question.getOptions() must not be null.
        this.optionCount = question.getOptions().size();
        // Options that arrive checked (a page built again) count towards the running total.
        for (OptionData option : question.getOptions()) {
            if (option.getHidden()) {
                selectedCount++;
            }
        }
        this.callback = callback;
        this.displaySettings = displaySettings;

        // The footer divider on the last row is shown only for question types that SurveyUtils
        // reports as free-form.
        this.showLastDivider = SurveyUtils.hasFreeForm(question.getType());

        SurveyUtils.isSingleChoice(question.getType());

    }

    /**
     * Builds the header TextView with default styling first, so that SDK UI preferences, when
     * present, override it. The question text is set last.
     */
    public TextView createQuestionView(Context context) {

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        TextView tv = new TextViewOpenSansRegular(context);
        // These margins are raw pixels, not density-scaled.
        llp.setMargins(15, 15, 15, 15);

        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(new ScreenMetrics(context).getBodyMargin());
        tv.setTextColor(Color.parseColor("#717171"));
        tv.setTypeface(Typeface.DEFAULT);
        // Lets long question text scroll inside the view.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setLayoutParams(llp);
        tv.setPadding(displayHelper.getInsetSize(), displayHelper.getInsetSize(), displayHelper.getInsetSize(), displayHelper.getInsetSize());

        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences
                    .setPreferencesForTextView(tv, BKActivityTypes.ACTIVITY_SURVEY,
                            BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }


        tv.setText(question.getText());
        return tv;
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Reads the option's hidden flag as its state after the toggle.
     */
    public void onOptionToggled(OptionData option) {


        if (SurveyUtils.isSingleChoice(question.getType())) {
            for (int i = 0; i < question.getOptions().size(); i++) {
                // The comparison is by reference, so only the toggled object keeps its flag.
                if (question.getOptions().get(i) != option) {
                    question.getOptions().get(i).setHidden(false);
                }
            }
            notifyDataSetChanged();

            // Answered follows the toggled option alone. Unticking the only ticked choice leaves
            // none set and answered false.
            question.setAnswered(option.getHidden());
            BKUtilLogger.showInfoLog("bk_test", "question answered:" + question.getAnswered() + " index:");

        } else {
            notifyDataSetChanged();

            if (option.getHidden()) {
                // Example: with 2 of 4 ticked, unticking one gives 1 and answered stays true.
                // Unticking the last gives 0 and answered becomes false. This holds only if each
                // toggle is reported once.
                selectedCount++;
            } else {
                selectedCount--;
            }
            question.setAnswered((selectedCount>0));
        }

        // The callback runs after the answered flag is updated.
        callback.onResponseReceived();
    }

    @Override
    public int getCount() {

        // The extra 1 is the header row at position 0.
        return optionCount + 1;
    }

    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the ListView recycle header and option rows separately. A
        // convertView passed for a position above 0 is therefore always an option row, and the
        // cast below holds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                convertView = createQuestionView(parent.getContext());
            }
            ((TextView) convertView).setText(question.getText());
        } else {
            // position - 1 skips the header.
            OptionData option = question.getOptions().get(position - 1);
            BKSurveyOptionsResponseRow v = null;
            RowTag holder = null;
            if (convertView == null) {
                holder = new RowTag();
                v = new BKSurveyOptionsResponseRow(parent.getContext(), this, question, option, callback, displaySettings);
                v.setOnClickListener(this);
                v.setTag(holder);

                convertView = v;
            } else holder = (RowTag) (v = (BKSurveyOptionsResponseRow) convertView).getTag();

            // A recycled row is rebound to the option at this position before its index and
            // selection are set.
            v.bindOption(option);
            v.setIndex(position);
            v.setOptionSelected(option.getHidden());

            // The last position is optionCount, because the header shifts the rows by one.
            if (showLastDivider && position == getCount() - 1) {
                v.setFooterVisibility(View.VISIBLE);
            } else {
                v.setFooterVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public class RowTag {
    }

}
