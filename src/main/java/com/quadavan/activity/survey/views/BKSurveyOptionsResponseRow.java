/*
 * Builds every view of the row once in the constructor and only rebinds them afterwards. The
 * adapter reuses rows: it calls bindOption to point the row and its option text watcher at another
 * option, setIndex to tag the row, setOptionSelected to draw the checked state and
 * setFooterVisibility to show the comment field. A tap on the inner layout flips the option's
 * hidden and selected flags and reports the option to adapter.onOptionToggled; the row does not
 * redraw itself, since the checkbox only changes in setOptionSelected. The comment field's watcher
 * stays bound to the question the row was built for.
 */
package com.quadavan.activity.survey.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.SurveyUtils;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.EditTextOpenSansRegular;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.uicomponents.SurveyOptionsAdapter;
import com.quadavan.uicomponents.SurveyTextWatcher;
import com.quadavan.utils.DrawableUtils;
import com.quadavan.utils.TextViewUtils;
import com.quadavan.utils.UiUtils;

/**
 * One option row of a selection question (ListView row of SurveyOptionsAdapter): a checkbox or
 * radio with the option's label, the option's own text field when it asks for an explanation,
 * and on the last row of a free-form question the comment field. The option's hidden flag is its
 * checked state.
 */
public class BKSurveyOptionsResponseRow extends LinearLayout {

    private final QuestionData question;
    private final SurveyOptionsAdapter adapter;
    private final LinearLayout clickLayout;
    private final CheckBox checkBox;
    private final TextView labelView;
    private final EditText optionEditText;
    private final EditText commentEditText;
    private final SurveyTextWatcher optionWatcher;
    /**
     * Replaced by bindOption; the click listener reads this field at tap time, so a recycled row
     * toggles the option it currently shows.
     */
    private OptionData option;

    public BKSurveyOptionsResponseRow(Context context, SurveyOptionsAdapter adapter, QuestionData question,
                                      OptionData option, OptionSelectedCallback callback, SurveyData settings) {
        super(context);
        this.adapter = adapter;
        this.question = question;
        this.option = option;
        ScreenMetrics metrics = new ScreenMetrics(context);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int margin = metrics.getMarginSmall();

        // The row itself gets the adapter's click listener, so taps are taken by this inner layout.
        clickLayout = new LinearLayout(context);
        clickLayout.setOrientation(HORIZONTAL);
        clickLayout.setGravity(Gravity.CENTER_VERTICAL);
        clickLayout.setPadding(margin, margin, margin, margin);
        LayoutParams clickParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Only half the margin above and below, so two neighbouring rows are one full margin
        // apart.
        clickParams.setMargins(margin, margin / 2, margin, margin / 2);
        clickLayout.setLayoutParams(clickParams);

        checkBox = new CheckBox(context);
        // Neither clickable nor focusable, so taps reach clickLayout and the checkbox state comes
        // only from setOptionSelected.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        // Single-choice questions get the single-select drawable; every other type gets the
        // multi-select one.
        checkBox.setButtonDrawable(SurveyUtils.isSingleChoice(question.getType())
                ? DrawableUtils.createSingleSelectDrawable(context, false, BKActivityTypes.ACTIVITY_SURVEY)
                : DrawableUtils.createMultiSelectDrawable(context, true));
        clickLayout.addView(checkBox);

        labelView = new TextViewOpenSansRegular(context);
        labelView.setTextSize(metrics.getBodyMargin());
        labelView.setTextColor(Color.parseColor("#797979"));
        labelView.setPadding(margin, 0, margin, 0);
        // Width 0 with weight 1 lets the label take all the width left beside the checkbox.
        labelView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(labelView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_OPTION_TV);
        }
        clickLayout.addView(labelView);
        clickLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: an unchecked option (hidden false) becomes hidden true and selected
                // true; a second tap sets both back to false.
                boolean checked = !BKSurveyOptionsResponseRow.this.option.getHidden();
                BKSurveyOptionsResponseRow.this.option.setHidden(checked);
                BKSurveyOptionsResponseRow.this.option.setSelected(checked);
                BKSurveyOptionsResponseRow.this.adapter.onOptionToggled(BKSurveyOptionsResponseRow.this.option);
            }
        });
        addView(clickLayout);

        optionEditText = createEditText(context, margin);
        // This watcher is kept in a field because bindOption must move it to each new option; the
        // comment watcher below is never rebound.
        optionWatcher = new SurveyTextWatcher(question, option, 1);
        optionEditText.addTextChangedListener(optionWatcher);
        addView(optionEditText);

        commentEditText = createEditText(context, margin);
        // The question's description serves as the comment hint and stays the same for every
        // option row of the question.
        commentEditText.setHint(question.getDescription());
        commentEditText.setMinLines(2);
        commentEditText.addTextChangedListener(new SurveyTextWatcher(question, null, 2));
        addView(commentEditText);
    }

    /**
     * Both fields start GONE and accept at most 140 characters; setOptionSelected and
     * setFooterVisibility decide when they appear.
     */
    private EditText createEditText(Context context, int margin) {
        EditText editText = new EditTextOpenSansRegular(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, margin);
        editText.setLayoutParams(params);
        TextViewUtils.setMaxLength(editText, 140);
        editText.setGravity(Gravity.START | Gravity.TOP);
        editText.setHintTextColor(Color.parseColor("#B1B1B1"));
        editText.setTextColor(Color.parseColor("#717171"));
        editText.setVisibility(GONE);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForEditText(editText, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityEditTextTypes.BKACTIVITY_SURVEY_EDIT_TEXT);
        }
        return editText;
    }

    /** Rows are recycled, so everything shown is set again from the option. */
    public void bindOption(OptionData option) {
        this.option = option;
        // The watcher is moved before the texts are set, so edits caused by setText go to the new
        // option.
        optionWatcher.setOption(option);
        labelView.setText(option.getLabel());
        optionEditText.setHint(option.getHint());
        setTextIfChanged(optionEditText, option.getValue());
        // Every row of the question shows the same question answer text in its comment field.
        setTextIfChanged(commentEditText, question.getAnswerText());
    }

    private static void setTextIfChanged(EditText editText, String text) {
        // The current text is trimmed before comparing: a field holding "abc " with value "abc" is
        // left alone, which keeps the cursor and spares the watcher a needless change.
        if (!editText.getText().toString().trim().equals(text)) {
            editText.setText(text);
        }
    }

    public void setIndex(int index) {
        // The index is stored on clickLayout, not on the row itself.
        clickLayout.setTag(index);
    }

    /** Checkbox, background and the option's own text field follow the checked state. */
    public void setOptionSelected(boolean selected) {
        checkBox.setChecked(selected);
        clickLayout.setBackground(UiUtils.createRectDrawable(Color.WHITE,
                Color.parseColor(selected ? "#50C8FF" : "#E6E6E6"), true, BKActivityTypes.ACTIVITY_SURVEY));
        // The option's own field shows only when the option is both selected and exclusive;
        // unselecting hides it again.
        optionEditText.setVisibility(selected && option.getExclusive() ? VISIBLE : GONE);
    }

    /**
     * Only the caller decides which row shows the comment field; the row never changes it itself.
     */
    public void setFooterVisibility(int visibility) {
        commentEditText.setVisibility(visibility);
    }
}
