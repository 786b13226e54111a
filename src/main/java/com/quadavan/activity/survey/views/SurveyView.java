/*
 * Builds and drives the survey popup. createLayout gathers the starting questions into pages,
 * makes one pager page per question and adds a bottom bar whose two buttons route clicks to
 * onClick. Answers come back through onResponseReceived. Every answer or page change reruns
 * updateButtons, which works out the Previous visibility, the Next or Submit label, the enabled
 * state and the slide indicator from the current page. nextQuestionIndex and showNext are the
 * hooks a subclass overrides to choose a different page order; the base class walks the questions
 * in order.
 */
package com.quadavan.activity.survey.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.survey.Orientation;
import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activity.survey.views.surveywithimage.BKSurveyImagesResponseView;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.apirequests.SurveyRequest;
import com.quadavan.baseclass.BKActivityLayout;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.ButtonOpenSansSemiBold;
import com.quadavan.custom.fonts.EditTextOpenSansRegular;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.custom.fonts.TextViewOpenSansSemiBold;
import com.quadavan.database.operations.ActivityResponseOperations;
import com.quadavan.uicomponents.BKUIViewPager;
import com.quadavan.uicomponents.SurveyOptionsAdapter;
import com.quadavan.uicomponents.SurveyRatingAdapter;
import com.quadavan.uicomponents.SurveyTextWatcher;
import com.quadavan.uicomponents.ViewListPagerAdapter;
import com.quadavan.utils.AppPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The survey screen: a BKActivityLayout popup with the title, one pager page per question (its
 * view chosen by the question type), page dots and Previous / Next-or-Submit. Next stays disabled
 * while a required question is unanswered. Submit stores the response through
 * ActivityResponseOperations, has ApiRequest.send upload it, shows the thank-you message (if any)
 * and then calls the listener's onHide; the close button calls onShow.
 */
public class SurveyView implements OptionSelectedCallback, View.OnClickListener {

    /**
     * How long, in milliseconds, the thank-you message stays up before the listener is told to
     * hide the screen.
     */
    private static final long THANK_YOU_MILLIS = 1500;

    protected final Context context;
    protected final ActivityData activityData;
    protected final SurveyData survey;
    protected final Orientation orientation;
    protected final SurveyListener listener;
    protected final ScreenMetrics metrics;
    /** The questions in pager order; also the survey's activeQuestions. */
    protected final ArrayList<QuestionData> pages = new ArrayList<>();
    /**
     * Set in createLayout, together with viewPager, pagerAdapter and the two buttons; methods that
     * use them must not run before createLayout.
     */
    protected BKActivityLayout activityLayout;
    protected BKUIViewPager viewPager;
    protected ViewListPagerAdapter pagerAdapter;
    private Button previousButton;
    private Button nextButton;

    public SurveyView(Context context, ActivityData activityData, Orientation orientation, SurveyListener listener) {
        this.context = context;
        this.activityData = activityData;
        this.survey = activityData.getSurvey();
        this.orientation = orientation;
        this.listener = listener;
        this.metrics = new ScreenMetrics(context);
        // The survey is handed this list object, which stays empty until createLayout fills it.
        survey.setActiveQuestions(pages);
    }

    /** The questions the pager starts with: all of them. */
    protected ArrayList<QuestionData> getInitialQuestions() {
        return survey.getQuestions();
    }

    public RelativeLayout createLayout(Context context) {
        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activityLayout = new BKActivityLayout(context, BKActivityTypes.ACTIVITY_SURVEY, listener, activityData);
        activityLayout.setTitleText(createTitleView(), null);

        // Pager page i shows pages.get(i). updateButtons and nextQuestionIndex rely on this when
        // they map the current item back to a question.
        pages.addAll(getInitialQuestions());
        View[] views = new View[pages.size()];
        for (int i = 0; i < views.length; i++) {
            views[i] = createQuestionView(pages.get(i));
        }
        viewPager = new BKUIViewPager(context, orientation == Orientation.O_VERTICAL, true);
        viewPager.setId(R.id.SURVEY_VIEW_ID_CENTER);
        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pagerAdapter = new ViewListPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        // Pages change only through the buttons, so the button state follows the page.
        viewPager.setPagingEnabled(false);
        activityLayout.setDescriptionView(viewPager, false);
        activityLayout.setBottomView(createBottomBar(context));
        // The indicator starts on the first slide; updateButtons below moves it to the current
        // question's index.
        activityLayout.setSlideLayout(0);
        activityLayout.setSkipVisibility(true);
        rootLayout.addView(activityLayout);
        // This must run last because it needs the viewPager and the buttons made by
        // createBottomBar above. With no questions it returns without touching them, so Next keeps
        // no label.
        updateButtons();
        return rootLayout;
    }

    private TextView createTitleView() {
        TextView titleView = new TextViewOpenSansSemiBold(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(params);
        int padding = metrics.getMarginSmall();
        // The right padding keeps the text clear of the close button.
        titleView.setPadding(padding * 2, padding * 2, metrics.getButtonSize() + padding, padding * 2);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(metrics.getBodyMargin());
        titleView.setTextColor(Color.WHITE);
        // Long titles are cut to three lines, which keeps the header at a bounded height.
        titleView.setMaxLines(3);
        titleView.setText(survey.getTitle());
        // The preferences are applied after the defaults, so any style they set wins.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(titleView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_HEADER_TV);
        }
        return titleView;
    }

    private TextView createQuestionText(QuestionData question) {
        TextView textView = new TextViewOpenSansRegular(context);
        textView.setGravity(Gravity.CENTER);
        int padding = metrics.getInsetSize();
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(metrics.getBodyMargin());
        textView.setTextColor(Color.parseColor("#717171"));
        textView.setText(question.getText());
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(textView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV);
        }
        return textView;
    }

    /** The page of one question, through the adapter or view of its type. */
    protected View createQuestionView(QuestionData question) {
        // Selection questions get a ListView with SurveyOptionsAdapter, image questions their own
        // view and text questions an editable box. Every other type falls to the default branch.
        switch (question.getType()) {
            case Q_MULTIPLE_SELECTION_WITHOUT_FREE_FORM:
            case Q_SINGLE_SELECTION_WITHOUT_FREE_FORM:
            case Q_MULTIPLE_SELECTION_WITH_FREE_FORM:
            case Q_SINGLE_SELECTION_WITH_FREE_FORM:
                ListView listView = new ListView(context);
                listView.setDivider(null);
                listView.setItemsCanFocus(true);
                listView.setAdapter(new SurveyOptionsAdapter(context, question, this, survey));
                return listView;
            case Q_IMAGE_BASED_QUESTION:
            case Q_ANSWER_CONTAINS_IMAGE:
            case Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER:
                return new BKSurveyImagesResponseView(context, question, this, survey, activityData);
            case Q_TEXT:
                return createTextPage(question);
            default:
                // Rating, emoji, NPS and slider questions: the question above one row per option.
                LinearLayout page = new LinearLayout(context);
                page.setOrientation(LinearLayout.VERTICAL);
                page.addView(createQuestionText(question));
                RecyclerView recyclerView = new RecyclerView(context);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Both slider types share SurveySliderAdapter, and the remaining types go to
                // SurveyRatingAdapter. Each adapter gets this view as its callback, so answers
                // reach onResponseReceived.
                boolean slider = question.getType() == QuestionType.Q_SLIDER_RATING
                        || question.getType() == QuestionType.Q_MULTIPLE_SLIDER;
                recyclerView.setAdapter(slider ? new SurveySliderAdapter(question, this)
                        : new SurveyRatingAdapter(question, this));
                page.addView(recyclerView);
                return page;
        }
    }

    private View createTextPage(QuestionData question) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(createQuestionText(question));
        EditText editText = new EditTextOpenSansRegular(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = metrics.getMarginSmall();
        params.setMargins(margin * 2, margin, margin * 2, margin);
        editText.setLayoutParams(params);
        editText.setMinLines(3);
        editText.setGravity(Gravity.START | Gravity.TOP);
        editText.setBackgroundResource(R.drawable.rounded_corners_edittext);
        editText.setPadding(margin, margin, margin, margin);
        editText.setHint(question.getDescription());
        // Restores any text already stored on the question, so a rebuilt page shows the earlier
        // answer.
        editText.setText(question.getAnswerText());
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForEditText(editText, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityEditTextTypes.BKACTIVITY_SURVEY_EDIT_TEXT);
        }
        editText.addTextChangedListener(new SurveyTextWatcher(question, null, 3));
        // This watcher is added after SurveyTextWatcher, so on each edit it runs second and
        // rechecks the Next button once that watcher has run.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onResponseReceived();
            }
        });
        page.addView(editText);
        return page;
    }

    private View createBottomBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An empty custom label falls back to the fixed English text.
        previousButton = createButton(context,
                TextUtils.isEmpty(survey.previousLabel) ? "Previous" : survey.previousLabel,
                BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SURVEY_PREVIOUS_BUTTON);
        // The label starts empty; updateButtons sets it to Next or Submit once the current page is
        // known.
        nextButton = createButton(context, "",
                BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SURVEY_NEXT_BUTTON);
        bar.addView(previousButton);
        bar.addView(nextButton);
        return bar;
    }

    private Button createButton(Context context, String label, BKUIPrefComponents.BKActivityButtonTypes type) {
        Button button = new ButtonOpenSansSemiBold(context);
        // Zero width with weight 1 splits the bar's width equally between the two buttons.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        button.setText(label);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setTextSize(metrics.getTitleMargin());
        button.setTextColor(Color.parseColor("#4A90E2"));
        button.setBackgroundColor(Color.TRANSPARENT);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_SURVEY, type);
        }
        // Both buttons share this view as their listener, and onClick tells them apart by
        // identity.
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Index in the survey's questions of the question after the current page, or -1 when the
     * current page is the last one (Next submits).
     */
    protected int nextQuestionIndex() {
        // The current page is looked up in the full question list, so the result is a survey
        // index, not a pager index. With three questions and the third on screen, index is 3 and
        // -1 is returned.
        int index = survey.getQuestions().indexOf(pages.get(viewPager.getCurrentItem())) + 1;
        return index < survey.getQuestions().size() ? index : -1;
    }

    /** Moves to the page after the current one. */
    protected void showNext() {
        // This assumes the next page is already in the pager; the base class adds every question
        // at the start.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Previous shows from the second page on. Next reads Submit on the last page and is disabled
     * while the current question is required and unanswered.
     */
    protected void updateButtons() {
        // There is nothing to show when the survey has no questions, and without this guard
        // pages.get would throw.
        if (pages.isEmpty()) {
            return;
        }
        int current = viewPager.getCurrentItem();
        QuestionData question = pages.get(current);
        previousButton.setVisibility(current > 0 ? View.VISIBLE : View.GONE);
        // Uses the same test as onClick, so the label reads Submit exactly when a click would
        // submit.
        boolean last = nextQuestionIndex() < 0;
        String next = TextUtils.isEmpty(survey.nextLabel) ? "Next" : survey.nextLabel;
        String submit = TextUtils.isEmpty(survey.submitLabel) ? "Submit" : survey.submitLabel;
        nextButton.setText(last ? submit : next);
        // An optional question always lets the user move on; a required one only once it is marked
        // answered. A disabled button is also dimmed to 40% opacity.
        boolean enabled = !question.isRequired() || question.getAnswered();
        nextButton.setEnabled(enabled);
        nextButton.setAlpha(enabled ? 1f : 0.4f);
        // The indicator follows the question's position in the whole survey. This can differ from
        // the pager position when pages holds only some of the questions.
        activityLayout.setSlideLayout(survey.getQuestions().indexOf(question));
    }

    @Override
    public void onResponseReceived() {
        updateButtons();
    }

    @Override
    public void onClick(View view) {
        if (view == previousButton) {
            // Previous is hidden on the first page, so this never goes below item 0.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else if (view == nextButton) {
            if (nextQuestionIndex() < 0) {
                // Returns before updateButtons because the screen is closing.
                submit();
                return;
            }
            showNext();
        }
        // Runs after either button, so the labels and enabled state match the page now shown.
        updateButtons();
    }

    /**
     * Stores the response for ApiRequest.send to upload, then shows the thank-you message for a
     * moment (when there is one) and ends the screen as completed.
     */
    private void submit() {
        survey.setSubmitted(true);
        JSONObject response = new SurveyRequest().buildResponseJson(activityData);
        // When no response can be built, nothing is stored or sent, but the screen still closes
        // below.
        if (response != null) {
            // The response is first saved locally with the session event id from app preferences,
            // and ApiRequest.send then uploads it.
            new ActivityResponseOperations(context).insertActivityResponse(response.toString(),
                    AppPreferences.getInstance(context).getString("Session_Event_ID", ""), -1, null);
            new ApiRequest(context).send();
        }
        // With no thank-you message, the screen hides at once.
        if (TextUtils.isEmpty(survey.getMessage())) {
            listener.onHide();
            return;
        }
        TextView thanks = new TextViewOpenSansRegular(context);
        thanks.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        thanks.setGravity(Gravity.CENTER);
        int padding = metrics.getInsetSize();
        thanks.setPadding(padding, padding, padding, padding);
        thanks.setTextSize(metrics.getBodyMargin());
        thanks.setTextColor(Color.parseColor("#717171"));
        thanks.setText(survey.getMessage());
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(thanks, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_THANK_YOU_TV);
        }
        activityLayout.setThanksView(thanks, false, true, false, false);
        // onHide is posted to the main looper, so it runs on the UI thread THANK_YOU_MILLIS later,
        // after the message has been on screen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onHide();
            }
        }, THANK_YOU_MILLIS);
    }
}
