/*
 * Builds one selectable row of an image-survey option list: a coloured container holding the
 * option label and a check box, a single-line text field under it for exclusive options, and a
 * multi-line comment field below. The constructor builds every view once through createRootLayout,
 * createClickLayout and getCheckBox, and bind then fills them for whichever option the recycler
 * assigns. An option's hidden flag serves as its selected state: a tap flips hidden and selected
 * together and reports the option to SurveyResponseAdapter.selectOption. bind reads hidden to set
 * the check mark, the container colour and the text field's visibility, and it has to run before
 * the first tap because the click handler reads option.
 */
package com.quadavan.activity.survey.views.surveywithimage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.custom.fonts.EditTextOpenSansRegular;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.uicomponents.SurveyTextWatcher;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.DrawableUtils;
import com.quadavan.utils.TextViewUtils;
import com.quadavan.utils.UiUtils;

public class BKSurveyImageOptionsResponseRow extends LinearLayout {

    private final ScreenMetrics config;
    private final QuestionData question;
    /**
     * Adapter that receives every tap through selectOption, after the option's flags have changed.
     */
    private final SurveyResponseAdapter listener;
    private final SurveyData settings;
    private LinearLayout rootLayout;
    /**
     * Single watcher on optionEditText, created during construction. bind points it at the row's
     * current option with setOption, so one watcher serves each option the row shows.
     */
    private SurveyTextWatcher textWatcher;
    private CheckBox checkBox;
    private EditText optionEditText;
    private EditText commentEditText;
    private String optionText;
    private TextView optionTextView;
    private LinearLayout checkBoxContainer;
    /**
     * Null from construction until the first bind.
     */
    private OptionData option;

    public BKSurveyImageOptionsResponseRow(Context context, SurveyResponseAdapter listener, QuestionData question,
                                           SurveyData surveyData) {
        super(context);
        this.listener = listener;
        this.question = question;
        config = new ScreenMetrics(context);
        this.settings = surveyData;
        // Runs after question and settings are assigned, because getCheckBox reads
        // settings.getHasLogic() and question.getDescription() while building.
        addView(createRootLayout());

    }

    /**
     * The backgroundResource argument is used as the field's layout height: WRAP_CONTENT for the
     * option field and a ScreenMetrics width for the comment field. margin is applied above and
     * below with 10 px on each side, and input is capped at 140 characters.
     */
    private EditText createEditText(int visibility, boolean isSingleLine, String hint, int backgroundResource,
                                    int margin) {
        LinearLayout.LayoutParams commentEditTextParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                backgroundResource);
        commentEditTextParam.setMargins(10, margin, 10, margin);
        EditText commentEditText = new EditTextOpenSansRegular(getContext());
        TextViewUtils.setMaxLength(commentEditText, 140);
        commentEditText.setVisibility(visibility);
        commentEditText.setGravity(Gravity.START | Gravity.TOP);
        commentEditText.setTextSize(new ScreenMetrics(getContext()).getTextSize());
        commentEditText.setHint(hint);
        commentEditText.setId(R.id.SURVEY_EDIT_VIEW);
        commentEditText.setSingleLine(isSingleLine);
        commentEditText.setBackgroundResource(R.drawable.rounded_corners_edittext);
        commentEditText.setCursorVisible(true);
        commentEditText.setLayoutParams(commentEditTextParam);
        commentEditText.setHintTextColor(Color.parseColor("#B1B1B1"));
        commentEditText.setTextColor(Color.parseColor("#717171"));
        return commentEditText;
    }

    private StateListDrawable getImageResourceID() {
        StateListDrawable stateListDrawable = null;
        // Both multiple-selection types get the multi-select check drawable, and every other type
        // gets the single-select one.
        boolean selectionRes = question.getType() == QuestionType.Q_MULTIPLE_SELECTION_WITH_FREE_FORM
                || question.getType() == QuestionType.Q_MULTIPLE_SELECTION_WITHOUT_FREE_FORM;
        if (selectionRes) {
            stateListDrawable = DrawableUtils.createMultiSelectDrawable(getContext(), true);
        }
        else {
            stateListDrawable = DrawableUtils.createSingleSelectDrawable(getContext(), false, BKActivityTypes.ACTIVITY_SURVEY);
        }
        return stateListDrawable;
    }

    public LinearLayout createClickLayout() {
        LinearLayout clickLayout = new LinearLayout(getContext());
        clickLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        clickLayout.addView(getCheckBox());
        clickLayout.setLayoutParams(params);
        clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the stored state rather than from the check box, which is not
                // clickable. selected is set to the same value, so both flags agree after a tap.
                boolean isChecked = !option.getHidden();
                BKUtilLogger.showDebugLog("bk_test", " checkbox isChecked after click ==" + isChecked);
                option.setHidden(isChecked);
                option.setSelected(isChecked);
                if (option.getHidden()) {
                    BKUtilLogger.showDebugLog("bk_test",
                            " checkbox visibility ==" + option.getExclusive());
                    // On selection, an exclusive option opens its text field and asks for the soft
                    // keyboard. Deselecting hides the field again when the adapter rebinds the row.
                    if (option.getExclusive()) {
                        optionEditText.setVisibility(VISIBLE);
                        optionEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(optionEditText, InputMethodManager.SHOW_IMPLICIT);

                        }
                    }
                }
                // Called on both selection and deselection, after the flags change, so the adapter
                // sees the new state.
                listener.selectOption(option);
            }
        });
        return clickLayout;
    }

    public void bind(OptionData optionData) {
        option = optionData;
        // Retargeted before setText below, so the text change that setText fires reaches a watcher
        // that already holds the new option.
        if (textWatcher != null)
            textWatcher.setOption(option);
        checkBox.setChecked(option.getHidden());
        optionText = optionData.getLabel();
        optionTextView.setText(optionText);
        boolean canEnableEditText = option.getExclusive();
        optionEditText.setText(option.getValue());
        // Shown only for an exclusive option that is currently selected. An unselected exclusive
        // option, or any non-exclusive one, gets GONE, which also hides a field a recycled row
        // showed for its previous option.
        optionEditText.setVisibility(canEnableEditText && option.getHidden() ? VISIBLE : GONE);

        // The comment field holds question-level text, so every row of the question shows the same
        // value.
        commentEditText.setText(question.getAnswerText());

        // setBackground needs API 16, and below it the container keeps the background it had. One
        // colour marks a selected option and another an unselected one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            checkBoxContainer.setBackground(UiUtils.createRectDrawable(0,
                    Color.parseColor(option.getHidden() ? "#50C8FF" : "#E6E6E6"), true, BKActivityTypes.ACTIVITY_SURVEY));
        }
    }


    /**
     * Assigns rootLayout, which setIndex tags later.
     */
    public LinearLayout createRootLayout() {
        Context context = getContext();
        rootLayout = new LinearLayout(context);
        LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(rowLayoutParams);
        rootLayout.addView(createClickLayout());
        return rootLayout;
    }

    /**
     * Builds the row's inner views and assigns checkBoxContainer, checkBox, optionTextView,
     * optionEditText, textWatcher and commentEditText, all of which bind uses. Surveys with logic
     * get fixed 20 px margins around the container, and others use the ScreenMetrics small margin.
     */
    public View getCheckBox() {
        checkBoxContainer = new LinearLayout(getContext());
        LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (!settings.getHasLogic()) {
            checkBoxParams.setMargins(config.getMarginSmall(), config.getMarginSmall(), config.getMarginSmall(),
                    config.getMarginSmall());
        }
        else {
            checkBoxParams.setMargins(20, 20, 20, 20);
        }
        checkBoxContainer.setOrientation(LinearLayout.VERTICAL);
        checkBoxContainer.setLayoutParams(checkBoxParams);

        LinearLayout checkLayout = new LinearLayout(getContext());
        LayoutParams optionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        checkLayout.setOrientation(LinearLayout.VERTICAL);
        checkLayout.setLayoutParams(optionParams);

        float density = getResources().getDisplayMetrics().density;

        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        if (!settings.getHasLogic()) {
            relativeLayoutParams.setMargins(30, 20, 30, 20);
        }
        else {
            relativeLayoutParams.setMargins(40, 25, 40, 25);
        }
        relativeLayout.setLayoutParams(relativeLayoutParams);

        RelativeLayout.LayoutParams checkBoxLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        checkBoxLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        else {
            checkBoxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        checkBoxLayoutParams.setMargins(10, 0, 10, 0);

        checkBox = new CheckBox(getContext());
        checkBox.setId(R.id.SURVEY_OPTION_CHECKBOX);
        // Not clickable, so taps fall through to the click layout's listener and the box only
        // mirrors option.getHidden().
        checkBox.setClickable(false);
        checkBox.setLayoutParams(checkBoxLayoutParams);
        checkBox.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // option is still null during construction, so the box starts unchecked until bind.
        checkBox.setChecked(option != null ? option.getHidden() : false);
        // For example, density 2.0 and getColumnCount() 3 add (int)(6.0 + 0.8) = 6 px to the left
        // spacing.
        checkBox.setPadding(config.getSpacing() + (int) (config.getColumnCount() * density + 0.8f),
                config.getSpacing(), config.getSpacing(), config.getSpacing());
        checkBox.setTextColor(Color.BLACK);
        checkBox.setButtonDrawable(getImageResourceID()); // set the image

        optionTextView = new TextViewOpenSansRegular(getContext());
        RelativeLayout.LayoutParams optionTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            optionTextParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        else {
            optionTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        // Needs the check box id set above, so the label ends before the box while also aligning
        // to the parent's start edge.
        optionTextParams.addRule(RelativeLayout.LEFT_OF, checkBox.getId());
        optionTextParams.setMargins(10, 0, 10, 0);

        optionTextView.setLayoutParams(optionTextParams);
        // optionText is still null here, and bind sets the label.
        optionTextView.setText(optionText);
        optionTextView.setPadding(config.getSpacing() + (int) (config.getColumnCount() * density + 0.8f),
                config.getSpacing(), config.getSpacing(), config.getSpacing());
        optionTextView.setTextSize(new ScreenMetrics(getContext()).getBodyMargin());
        Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
        optionTextView.setTypeface(type);
        optionTextView.setEllipsize(TextUtils.TruncateAt.END);
        optionTextView.setGravity(Gravity.CENTER_VERTICAL);
        optionTextView.setTextColor(Color.parseColor("#797979"));
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(optionTextView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_OPTION_TV);
        }
        // When preferences exist, this style is applied after the option style above.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(optionTextView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_OPTION_TV);
        }
        else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        relativeLayout.addView(checkBox);
        relativeLayout.addView(optionTextView);

        // Starts GONE, and bind shows it for a selected exclusive option.
        optionEditText = createEditText(GONE, true, null, LayoutParams.WRAP_CONTENT, 5);
        if (textWatcher == null)
            textWatcher = new SurveyTextWatcher(null, null, 1);
        optionEditText.addTextChangedListener(textWatcher);

        int editTextHeight = new ScreenMetrics(getContext()).getMaxWidth();
        commentEditText = createEditText(GONE, false, question.getDescription(), editTextHeight,
                new ScreenMetrics(getContext()).getMarginLarge());

        commentEditText.setPadding(10, 0, 10, 0);
        // This watcher receives the question and the option field as it is now, which is null
        // during construction, and bind does not replace it.
        commentEditText.addTextChangedListener(new SurveyTextWatcher(question, option, 2));

        commentEditText.setBackgroundColor(Color.parseColor("#F2F2F2"));
        commentEditText.setTextColor(Color.parseColor("#B8B8B8"));
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForEditText(commentEditText, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityEditTextTypes.BKACTIVITY_SURVEY_EDIT_TEXT);
        }
        else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization : Survey Edit text view");
        }
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForEditText(optionEditText, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityEditTextTypes.BKACTIVITY_SURVEY_EDIT_TEXT);
        }
        else {
            BKUtilLogger.showErrorLog("bk_test",
                    "can't apply UI customization : Survey Edit text for options");
        }
        // The option text field sits inside the coloured container under the label row. The
        // comment field is added outside the container, below it.
        checkBoxContainer.addView(relativeLayout);
        checkBoxContainer.addView(optionEditText);


        checkLayout.addView(checkBoxContainer);
        checkLayout.addView(commentEditText);


        return checkLayout;
    }

    @SuppressWarnings("unused")
    public void setIndex(int index) {
        // Tags the root layout with the adapter position.
        rootLayout.setTag(index);
    }

}
