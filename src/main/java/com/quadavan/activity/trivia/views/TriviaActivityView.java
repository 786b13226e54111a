/*
 * Builds and runs a trivia quiz screen from the activity's trivia session. The constructor reads
 * labels and modes, starts a grades request, and builds one option view per question group inside
 * a pager that cannot be swiped. createView then places the header, the centre area (an optional
 * description with Continue, then the pager) and the bottom bar into a BKTriviaActivityLayout, and
 * restores any saved progress. Navigation runs through onClick and onPageSelected, which share
 * answeredCount, button states, the timers and the session's score. The last step calls
 * submitTrivia, which stops timers, adds points, builds the response JSON and shows thanks, a
 * leaderboard or a chart. createView must follow the constructor, because most helpers use
 * activityLayout, which is only assigned there.
 */
package com.quadavan.activity.trivia.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.survey.Orientation;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.trivia.pojos.QuestionGroup;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activity.trivia.pojos.ResponseItem;
import com.quadavan.activity.trivia.pojos.QuestionList;
import com.quadavan.activity.trivia.pojos.AnswerOption;
import com.quadavan.activity.trivia.ChartType;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.TriviaJsonParser;
import com.quadavan.apirequests.ApiRequestBuilder;
import com.quadavan.baseclass.BKActivityLayout;
import com.quadavan.baseclass.RoundedRelativeLayout;
import com.quadavan.BKSdk;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.ButtonOpenSansSemiBold;
import com.quadavan.custom.fonts.RoundedButtonOpenSansSemiBold;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.custom.fonts.TextViewOpenSansSemiBold;
import com.quadavan.networking.NetworkManager;
import com.quadavan.networking.ResponseListener;
import com.quadavan.uicomponents.BKUIViewPager;
import com.quadavan.uicomponents.ViewListPagerAdapter;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.NetworkUtils;
import com.quadavan.inbox.InboxManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Listens to clicks on every button it builds, because createButton registers this as each
 * listener, and to page changes of its own pager.
 */
public class TriviaActivityView implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private RelativeLayout rootLayout;
    private RelativeLayout pagerContainer;
    private LinearLayout continueLayout;
    private BKUIViewPager viewPager;
    private LinearLayout nextLayout;
    private LinearLayout submitLayout;
    private LinearLayout previousLayout;
    private Button nextButton;
    private Button submitButton;
    private Button bottomNextButton;
    private TextView messageView;
    /**
     * One view per question group, at the same index as questions and as the pager page; a slot
     * stays null when createOptionView returns null for a group without a type.
     */
    private View[] optionViews;
    private final TextView scoreView;
    private final TextView headerView;
    /**
     * Taken from the session; when null, the constructor builds no option views and no pager.
     */
    private final ArrayList<QuestionGroup> questions;
    /**
     * Holds the state the quiz carries between screens: the current index, the in-progress and
     * results-shown flags, total score, pending points and timer settings.
     */
    private final TriviaQuestion triviaSession;
    private final SurveyListener surveyOptions;
    private BKTriviaActivityLayout activityLayout;
    /**
     * Tracks how far the user has moved: onPageSelected resets it to the page position,
     * advanceQuestion adds one and goToPreviousQuestion subtracts one. advanceQuestion compares it
     * with optionViews.length to pick the submit label and to finish the quiz.
     */
    private int answeredCount = 0;
    private String nextLabel;
    private String submitLabel;
    private final ActivityData activityConfig;
    private String continueLabel;
    private String previousLabel;
    private View spacerView;
    private Button previousButton;
    private final ScreenMetrics screenDimensions;
    private String scoreLabel;
    private Context context;
    /**
     * Captured in createButton after UI preferences are applied, so Previous can get its styled
     * colour back after it has been greyed out.
     */
    private int previousTextColor = Color.BLACK;
    /**
     * Comes from isResponseMandatory; when true, Next and Submit stay disabled until the current
     * group is answered.
     */
    private boolean answerFirstMode = false;
    /**
     * Set only by setupTimer when each question has its own countdown; it hides Previous and makes
     * advanceQuestion start a new countdown.
     */
    private boolean questionTimerEnabled;
    /**
     * Whole-quiz countdown; stays null unless the session uses one overall time limit.
     */
    private CountDownTimer overallTimer = null;
    /**
     * Countdown for the current question; replaced each time restartQuestionTimer runs.
     */
    private CountDownTimer questionTimer = null;
    private RelativeLayout descriptionLayout;

    /**
     * Passed to every option view. Each received response re-evaluates the buttons: in
     * answer-first mode they follow the answered state of the group on the current page, otherwise
     * they are simply enabled.
     */
    final OptionSelectedCallback optionSelectedCallback = new OptionSelectedCallback() {
        @Override
        public void onResponseReceived() {
            // With one group only the Submit bar exists, so Submit is toggled instead of the two
            // Next buttons.
            boolean singleQuestion = questions.size() == 1;
            if (answerFirstMode) {
                if (!questions.get(viewPager.getCurrentItem()).isAnswered()) {
                    if (singleQuestion) {
                        disableSubmitButton();
                    } else {
                        disableNextButton();
                        disableBottomNextButton();
                    }
                } else {
                    if (singleQuestion) {
                        enableSubmitButton();
                    } else {
                        enableNextButton();
                        enableBottomNextButton();
                    }
                }
            } else {
                if (singleQuestion) {
                    enableSubmitButton();
                } else {
                    enableNextButton();
                    enableBottomNextButton();
                }
            }
        }
    };
    /**
     * Given to the leaderboard and graph views so that closing a result screen leads to the
     * thank-you message or straight to exit.
     */
    TriviaCallback completionCallback = new TriviaCallback() {
        @Override
        public void onComplete() {
            showThanksOrExit(context);
        }
    };
    /**
     * Supplied by the caller and invoked when the quiz screen is finished.
     */
    private TriviaCallback exitCallback;

    public TriviaActivityView(Context context, ActivityData activityConfig, Orientation orientation, SurveyListener options, TriviaCallback callback) {
        this.activityConfig = activityConfig;
        this.triviaSession = activityConfig.getTrivia();
        // Set first, because the margins below, the button heights and the layout heights all read
        // isTabletLayout.
        triviaSession.setTabletLayout(ActivityUtils.isTablet(context));
        this.surveyOptions = options;
        this.exitCallback = callback;
        this.screenDimensions = new ScreenMetrics(context);
        this.questions = triviaSession.getGroups();
        // TextUtils.isEmpty is true for null and "", so a missing label falls back to the English
        // default.
        nextLabel = TextUtils.isEmpty(triviaSession.getNextLabel()) ? "Next" : triviaSession.getNextLabel();
        submitLabel = TextUtils.isEmpty(triviaSession.getSubmitLabel()) ? "Submit" : triviaSession.getSubmitLabel();
        continueLabel = TextUtils.isEmpty(triviaSession.getContinueLabel()) ? "Continue" : triviaSession.getContinueLabel();
        previousLabel = TextUtils.isEmpty(triviaSession.getPreviousLabel()) ? "Previous" : triviaSession.getPreviousLabel();
        scoreLabel = TextUtils.isEmpty(triviaSession.getScoreLabel()) ? "Score" : triviaSession.getScoreLabel();
        answerFirstMode = triviaSession.isResponseMandatory();

        // Runs after the tablet flag is set, because a phone in landscape forces hasLogic to true.
        applyOrientationSettings(context);

        this.context = context;

        // Asynchronous; on success the parsed grades are stored on the session, where showResults
        // reads them later.
        fetchGrades(context);

        scoreView = new TextViewOpenSansSemiBold(context);
        scoreView.setId(R.id.TRIVIA_SCORE_VIEW);
        RelativeLayout.LayoutParams scoreLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scoreLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Pixel values of 10, 15, 20 and 80 dp, converted once for the margins of the score and
        // header views.
        int dp10 = (int) UiUtils.dpToPx(10, context);
        int dp15 = (int) UiUtils.dpToPx(15, context);
        int dp20 = (int) UiUtils.dpToPx(20, context);
        int dp80 = (int) UiUtils.dpToPx(80, context);


        // Tablets keep an 80 dp right margin on the score, phones 15 dp.
        if (!triviaSession.isTabletLayout()) {
            scoreLp.setMargins(dp10, dp20, dp15, dp20);
        } else {
            scoreLp.setMargins(dp10, dp20, dp80, dp20);

        }

        // Anchored to the end edge, so showQuestionLayout can place the header to the left of it
        // by its id.
        scoreLp.addRule(RelativeLayout.ALIGN_PARENT_END);

        scoreView.setLayoutParams(scoreLp);
        scoreView.setGravity(Gravity.RIGHT);
        // The text size is taken from the body margin metric of ScreenMetrics.
        scoreView.setTextSize(screenDimensions.getBodyMargin());
        scoreView.setTextColor(Color.parseColor("#E42E46"));

        // UI preferences, when present, are applied after the defaults so they can override colour
        // and font.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(scoreView, BKActivityTypes
                    .ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_SCORE_TV);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : "
                    + "BKACTIVITY_SCORE_TV");
        }
        // Until showQuestionLayout moves it left of the score, the header stays centred and shows
        // the quiz's question text.
        headerView = new TextViewOpenSansSemiBold(context);
        RelativeLayout.LayoutParams headerLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!triviaSession.isTabletLayout()) {
            headerLp.setMargins(dp15, dp20, dp15, dp20);

        } else {
            headerLp.setMargins(dp15, dp20, dp80, dp20);
        }
        headerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerLp.addRule(RelativeLayout.CENTER_VERTICAL);
        headerView.setLayoutParams(headerLp);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextSize(screenDimensions.getBodyMargin());
        headerView.setTextColor(Color.WHITE);
        headerView.setText(triviaSession.getQuestionText());
        // Limited to three lines so a long title cannot push the score out of the header row.
        headerView.setMaxLines(3);

        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(headerView, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_HEADER_TV);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "Can't apply UI customization : " + "BKACTIVITY_HEADER_TV");
        }

        if (questions != null) {
            int count = questions.size();
            optionViews = new View[count];
            for (int i = 0; i < count; i++) {
                QuestionGroup group = questions.get(i);
                // A null result leaves the slot empty and only logs an error; the array is passed
                // to the pager as it is.
                View optionView = createOptionView(group, context);
                if (optionView != null) {
                    optionViews[i] = optionView;
                } else {
                    BKUtilLogger.showErrorLog("bk_test", "Trivia view null");
                }
            }

            // The pager exists only when questions is non-null; later code reads viewPager and
            // expects it to be set.
            viewPager = createViewPager(orientation, optionViews, context);
        }
    }

    /**
     * Builds the single Submit button used when the quiz has exactly one group. It starts hidden;
     * createBottomBar shows it at once when there is no description, and otherwise showQuestions
     * does.
     */
    private LinearLayout createSubmitLayout(String submitLabel, final Context context) {
        submitLayout = new LinearLayout(context);
        submitLayout.setVisibility(View.GONE);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        submitLayout.setOrientation(LinearLayout.HORIZONTAL);
        submitLayout.setGravity(Gravity.CENTER_VERTICAL);

        submitLayout.setLayoutParams(containerLayoutParams);
        submitButton = createButton(R.id.SURVEY_BUTTON_SUBMIT_FINAL, submitLabel,
                2, false, context);
        submitButton.setId(R.id.SURVEY_BUTTON_SUBMIT_FINAL);
        submitButton.setBackgroundColor(Color.parseColor("#4A90E2"));
        submitButton.setTextColor(Color.WHITE);

        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(submitButton, BKActivityTypes.ACTIVITY_TRIVIA,
                    BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SUBMIT_BUTTON);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        ColorStateList colorStateList = submitButton.getTextColors();
        if (colorStateList != null) {
            colorStateList.getDefaultColor();
        }

        // In answer-first mode Submit starts greyed out until optionSelectedCallback or
        // onPageSelected sees an answer.
        if (answerFirstMode) {
            disableSubmitButton();
        } else {
            enableSubmitButton();
        }

        submitLayout.addView(submitButton);

        return submitLayout;
    }

    /**
     * Builds the description stage shown before the questions. It holds the description text and
     * then the image, each added only when present, inside a scroll view. Its height comes from
     * getContentHeight on tablets and from getDefaultHeight on phones.
     */
    private RelativeLayout createQuestionLayout(Context context) {
        RelativeLayout.LayoutParams lp;
        View userView;
        activityLayout.setDescriptionVisible(false);
        descriptionLayout = new RelativeLayout(context);
        descriptionLayout.setGravity(Gravity.CENTER);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Tablets use the density-based share of the screen from computeViewHeight; phones use 45%
        // of the height in portrait or 40% in landscape.
        int heightForLargeView = triviaSession.isTabletLayout() ? getContentHeight(false, context) : getDefaultHeight(false, context);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightForLargeView);
        if (triviaSession.isTabletLayout()) {
            lp.addRule(RelativeLayout.START_OF);
        }
        descriptionLayout.setLayoutParams(lp);

        LinearLayout descriptionContent = new LinearLayout(context);
        // The padding is in raw pixels, not dp.
        descriptionContent.setPadding(40, 0, 40, 0);
        descriptionContent.setOrientation(LinearLayout.VERTICAL);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        descriptionContent.setLayoutParams(lp);

        if (!TextUtils.isEmpty(triviaSession.getDescription())) {
            userView = createDescriptionView(context);
            descriptionContent.addView(userView);
        }
        if (!TextUtils.isEmpty(triviaSession.getDescImage())) {

            userView = createImageView(context);
            descriptionContent.addView(userView);
        }
        scrollView.addView(descriptionContent);
        descriptionLayout.addView(scrollView);

        return descriptionLayout;

    }

    /**
     * Greyed out and unclickable; the null check is needed because the bottom Next bar only exists
     * when the quiz has more than one group.
     */
    private void disableBottomNextButton() {
        if (bottomNextButton != null) {
            bottomNextButton.setSelected(false);
            bottomNextButton.setBackgroundColor(Color.LTGRAY);
            bottomNextButton.setClickable(false);
        }
    }

    /**
     * submitButton is null when the quiz has more than one group, so the check keeps this harmless
     * there.
     */
    private void disableSubmitButton() {
        if (submitButton != null) {
            submitButton.setSelected(false);
            submitButton.setBackgroundColor(Color.LTGRAY);
            submitButton.setClickable(false);
        }
    }


    /**
     * Builds the closing message panel. It is as tall as BKActivityLayout.computeLayoutHeight,
     * shows the session's thank-you text, and uses the string resource when that text is empty.
     */
    private View createThankYouView(Context context) {
        RelativeLayout.LayoutParams lp;
        RelativeLayout alert = new RoundedRelativeLayout(context);
        int actualAlertHeight = BKActivityLayout.computeLayoutHeight(false, context);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actualAlertHeight);
        alert.setLayoutParams(lp);
        alert.setGravity(Gravity.CENTER);
        TextView label = new TextViewOpenSansRegular(context);
        int padding = 15;
        label.setPadding(padding, padding, padding, padding);
        label.setTextColor(Color.parseColor("#717171"));
        label.setLayoutParams(lp);
        alert.setBackgroundResource(R.drawable.rounded_corners_blue);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(screenDimensions.getBodyMargin());


        // With UI preferences present, the inner layout goes back to its default style before the
        // thank-you text style is applied.
        if (BKSdk.getInstance().uiPreferences != null) {
            activityLayout.setInnerLayoutStyleToDefault();
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(label, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_THANK_YOU_TV);
        }

        // An empty thank-you message never reaches this view, because showThanksOrExit exits first
        // in that case; the default string is only a fallback.
        if (activityConfig.getTrivia().getThankYouMessage().isEmpty()) {
            label.setText(R.string.thank_you_label);
        } else {
            label.setText(activityConfig.getTrivia().getThankYouMessage());
        }
        alert.addView(label);
        return alert;
    }

    /**
     * Makes the top Next button active and blue, then applies the preferences again so a
     * customised style replaces the default colour.
     */
    private void enableNextButton() {
        if (nextButton != null) {
            nextButton.setClickable(true);
            nextButton.setSelected(true);
            nextButton.setBackgroundColor(Color.parseColor("#50C8FF"));

            if (BKSdk.getInstance().uiPreferences != null) {
                BKSdk.getInstance().uiPreferences.setPreferencesForButton(nextButton, BKActivityTypes.ACTIVITY_TRIVIA,
                        BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_NEXT_BUTTON);
            } else {
                BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
            }
        }
    }

    /**
     * The bottom Next button is only driven on page 0, by onPageSelected and
     * optionSelectedCallback.
     */
    private void enableBottomNextButton() {
        if (bottomNextButton != null) {
            bottomNextButton.setSelected(true);
            bottomNextButton.setBackgroundColor(Color.parseColor("#50C8FF"));
            if (BKSdk.getInstance().uiPreferences != null) {
                BKSdk.getInstance().uiPreferences.setPreferencesForButton(bottomNextButton, BKActivityTypes.ACTIVITY_TRIVIA,
                        BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_NEXT_BUTTON);
            } else {
                BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
            }
            bottomNextButton.setClickable(true);
        }
    }

    /**
     * Builds the description label. It takes the description text, centred with a 15 dp top
     * margin.
     */
    private TextView createDescriptionView(Context context) {
        ViewGroup.LayoutParams lp;
        int margin = (int) UiUtils.dpToPx(15, context);
        TextView label = new com.quadavan.custom.fonts.TextViewOpenSansRegular(context);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) lp).setMargins(0, margin, 0, 0);
        label.setLayoutParams(lp);
        label.setTextColor(Color.parseColor("#717171"));
        label.setTextSize(screenDimensions.getBodyMargin());
        label.setGravity(Gravity.CENTER);

        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(label, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_TRIVIA_DESC_TV);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }
        // When the preferences give the label a plain colour background, the whole description
        // container takes the same colour.
        ColorDrawable colorDrawable = (ColorDrawable) label.getBackground();
        if (colorDrawable != null) {
            descriptionLayout.setBackgroundColor(colorDrawable.getColor());
        }

        label.setText(triviaSession.getDescription());
        return label;
    }

    private void enableSubmitButton() {
        if (submitButton != null) {
            submitButton.setClickable(true);
            submitButton.setSelected(true);
            submitButton.setBackgroundColor(Color.parseColor("#50C8FF"));

            if (BKSdk.getInstance().uiPreferences != null) {
                BKSdk.getInstance().uiPreferences.setPreferencesForButton(submitButton, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SUBMIT_BUTTON);
            } else {
                BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
            }
        }
    }

    /**
     * Undoes one advanceQuestion step. The top Next label goes back to nextLabel because
     * advanceQuestion switches it to the submit label on the last page.
     */
    private void goToPreviousQuestion() {
        nextButton.setText(nextLabel);
        // Nothing happens at count zero, so the first page cannot move back.
        if (answeredCount > 0) {
            answeredCount--;
            // Back on the first page the bottom Next bar is shown again; on later pages Previous
            // keeps its active colour.
            if (answeredCount == 0) {
                nextLayout.setVisibility(View.VISIBLE);
            } else {
                previousButton.setSelected(true);
                previousButton.setTextColor(previousTextColor);
            }

            if (viewPager != null) {

                // The saved index is updated together with the page so that applyInitialState can
                // restore it; onPageSelected then sets answeredCount to the new position.
                int idx = viewPager.getCurrentItem() - 1;
                triviaSession.setCurrentIndex(idx);
                viewPager.setCurrentItem(idx);
            }
        }
    }

    /**
     * Asks the server for the trivia config of this campaign and activity and stores the grades
     * part of the answer on the session. It only runs when the network can be used.
     */
    private void fetchGrades(Context context) {
        if (NetworkUtils.canUseNetwork(context)) {

            try {
                BKActivityTypes activityItem;
                activityItem = BKActivityTypes.ACTIVITY_TRIVIA;
                int activityType = activityItem.getValue();
                ApiRequestBuilder builder = new ApiRequestBuilder(context);
                ResponseListener listener = new ResponseListener() {
                    @Override
                    public void onResponse(int requestId, String requestName, int responseCode,
                                           Object response, String tag) {
                        // Only response code 0 is parsed; the "data" → "grades" object becomes the
                        // session's QuestionList. Any parse error is ignored, which leaves the
                        // earlier list in place.
                        if (responseCode == 0) {
                            try {
                                String trackerData = response.toString();
                                JSONObject responseJSON = new JSONObject(trackerData);
                                JSONObject dataJson = responseJSON.getJSONObject("data");
                                JSONObject gradesJson = dataJson.getJSONObject("grades");
                                QuestionList questionList = new TriviaJsonParser().parseGrades(gradesJson);
                                triviaSession.setQuestionList(questionList);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                };
                NetworkManager.execute(builder.buildConfigRequest(String.valueOf(activityType), "", activityConfig.getCampaignId(), activityConfig.getActivityId()), listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the row shown from the second page on: Previous, a spacer and the top Next button.
     * The row starts hidden, and Previous starts grey because createButton greys it.
     */
    private LinearLayout createNavigationLayout(Context context) {
        ViewGroup.LayoutParams lp;
        previousLayout = new LinearLayout(context);
        previousLayout.setVisibility(View.GONE);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_VERTICAL;
        previousLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Previous and Next each have weight 1. A per-question timer lowers the sum to 1 and hides
        // the spacer because Previous is hidden.
        previousLayout.setWeightSum(2);
        previousLayout.setGravity(Gravity.CENTER_VERTICAL);
        previousLayout.setLayoutParams(lp);

        previousButton = createButton(R.id.TRIVIA_SUBMIT_BUTTON_PREVIOUS, previousLabel,
                1, true, context);
        spacerView = new View(context);
        // The spacer is a 2 px gap, widened to the button size for rounded buttons.
        lp = new RelativeLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
        if (triviaSession.isRounded()) {
            ((ViewGroup.LayoutParams) lp).width = screenDimensions.getButtonSize();
        }
        spacerView.setLayoutParams(lp);
        spacerView.setBackgroundColor(Color.TRANSPARENT);
        nextButton = createButton(R.id.TRIVIA_SUBMIT_BUTTON_NEXT, nextLabel, 1, false, context);
        // The initial Next state follows answer-first mode; it is left as createButton set it,
        // already disabled, when there are no questions.
        if (questions != null && questions.size() > 0) {
            if (answerFirstMode) {
                disableNextButton();
            } else {
                enableNextButton();
            }
        }

        previousLayout.addView(previousButton);
        previousLayout.addView(spacerView);
        previousLayout.addView(nextButton);
        return previousLayout;
    }

    /**
     * Acts only on a group that has an answer but has not been submitted and is still
     * enabled. It clears every item and withdraws the pending points.
     */
    private void resetUnsubmittedQuestion() {
        if (questions != null && questions.size() > 0) {
            // Always reads the group on the page now shown, so from onPageSelected this is the
            // page just reached.
            QuestionGroup group = questions.get(viewPager.getCurrentItem());
            if (group.isAnswered() && group.isEnabled() && !group.isSubmitted()) {
                ArrayList<ResponseItem> responses = group.getItems();
                for (int i = 0; i < responses.size(); i++) {
                    ResponseItem responseItem = responses.get(i);
                    responseItem.setFlagged(false);
                    responseItem.setSelected(false);
                }
                group.setAnswered(false);
                // Example: a total of 20 with 10 pending points becomes 10. updateScore adds
                // pending points and then zeroes them, so this only subtracts what the group still
                // holds.
                triviaSession.setTotalScore(triviaSession.getTotalScore() - triviaSession.getPoints());
                // The cast expects the slot to hold the BKTriviaOptionsResponseView built by
                // createOptionView.
                BKTriviaOptionsResponseView optionView = (BKTriviaOptionsResponseView)
                        optionViews[viewPager.getCurrentItem()];
                optionView.reset();
            }
        }
    }

    /**
     * Runs only with the per-question timer, where each question has its own countdown.
     */
    private void restartQuestionTimer() {
        if (questionTimerEnabled) {
            // For example, a timer of 30 seconds gives a 30000 ms countdown.
            long timeInterval = triviaSession.getGroups().get(viewPager.getCurrentItem()).getTimerSeconds() * 1000;
            // The new countdown replaces the field. advanceQuestion moves the pager first, and
            // onPageSelected cancels the old countdown through stopQuestionTimer.
            questionTimer = startQuestionTimer(timeInterval);
        }
    }

    // Height share of the screen depends on the density bucket, the orientation and the skip button.
    private int computeViewHeight(Context context, DisplayMetrics displayMetrics) {
        double screenHeight = 0.0;
        // Low and medium share one bucket and high, xhigh and xxhigh another; every other density
        // uses the default case.
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                // A visible skip button in portrait leaves less room, for example 0.60 instead of
                // 0.70 at low or medium density.
                if (triviaSession.isSkipVisible() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenHeight = (displayMetrics.heightPixels * 0.60);
                } else {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        screenHeight = (displayMetrics.heightPixels * 0.70);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        screenHeight = (displayMetrics.heightPixels * 0.63);
                    } else {
                        // An undefined orientation uses 0.78.
                        screenHeight = (displayMetrics.heightPixels * 0.78);
                    }
                }
                break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
                if (triviaSession.isSkipVisible() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenHeight = (displayMetrics.heightPixels * 0.69);
                } else {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        screenHeight = (displayMetrics.heightPixels * 0.78);
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        screenHeight = (displayMetrics.heightPixels * 0.73);
                    } else {
                        screenHeight = (displayMetrics.heightPixels * 0.78);
                    }
                }
                break;
            default:
                if (triviaSession.isSkipVisible() && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenHeight = (displayMetrics.heightPixels * 0.68);
                } else {
                    screenHeight = (displayMetrics.heightPixels * 0.78);
                }
                break;
        }
        return (int) screenHeight;

    }

    /**
     * While the quiz is in progress, the saved page is restored. Otherwise a session whose results
     * were shown goes straight to them again.
     */
    private void applyInitialState(Context context) {
        boolean inProgress = triviaSession.isInProgress();
        if (inProgress) {
            // A quiz with a description resumes past the description stage, straight onto the
            // questions.
            if (!triviaSession.getDescription().isEmpty() || !TextUtils.isEmpty(triviaSession.getDescImage())) {
                showQuestions();
            }
            // The pager jumps to the saved page first.
            viewPager.setCurrentItem(triviaSession.getCurrentIndex(), true);
            if (triviaSession.getCurrentIndex() > 0) {
                // For a saved index above zero, the pager steps back one page and the normal
                // advance runs from there. This also restores the Next labels, the Previous bar
                // and the timer. Example: a saved index of 3 goes to page 2 and then moves forward
                // to 3, after the one second reveal if page 2 holds an unsubmitted answer.
                viewPager.setCurrentItem(triviaSession.getCurrentIndex() - 1, true);
                moveToNextQuestion(context);
            }
        } else {
            // A session that is not in progress and never showed results keeps the normal start
            // screen.
            boolean resultsShown = triviaSession.isResultsShown();
            if (resultsShown) {
                showResults(context);
            }
        }
    }

    /**
     * Moves pending points into the total and clears them, so a second call adds nothing. Then it
     * refreshes the score text and the slide indicator for the current page.
     */
    private void updateScore() {
        triviaSession.setTotalScore(triviaSession.getTotalScore() + triviaSession.getPoints());
        triviaSession.setPoints(0);
        // %3$s is the label and %1$S / %2$S are total and maximum in upper case. Example: "Score",
        // 30 and 50 give "Score:30/50".
        final String scoreString = String.format("%3$s:%1$S/%2$S", triviaSession.getTotalScore(),
                triviaSession.getMaxScore(), scoreLabel);
        scoreView.setText(scoreString);
        activityLayout.setScoreData(scoreString);
        activityLayout.setSlideLayout(viewPager.getCurrentItem());
    }

    /**
     * Returns the full width in pixels, or the density-based height share; if there is no window
     * manager, the metrics stay zero and the result is 0.
     */
    private int getContentHeight(boolean isWidth, Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return isWidth ? displayMetrics.widthPixels : computeViewHeight(context, displayMetrics);
    }

    /**
     * hasLogic starts from the session's completed value and is forced to true on a phone in
     * landscape.
     */
    private void applyOrientationSettings(Context context) {
        triviaSession.setHasLogic(triviaSession.getCompleted());
        int orientation = context.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape && !triviaSession.isTabletLayout()) {
            triviaSession.setHasLogic(true);
        }
    }

    /**
     * Counts down once a second and shows the whole seconds left; for example 89 999 ms left shows
     * 89. When the time runs out the whole quiz is submitted.
     */
    private CountDownTimer startOverallTimer(long time) {
        CountDownTimer cTimer;
        cTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                activityLayout.setOverallTimerValue((int) (millisUntilFinished / 1000));
            }

            public void onFinish() {
                submitTrivia(context);
            }
        };
        cTimer.start();
        return cTimer;
    }

    /**
     * Returns null for a group without a type; every typed group gets a
     * BKTriviaOptionsResponseView wired to optionSelectedCallback.
     */
    private View createOptionView(QuestionGroup group, Context context) {
        if (group.getType() == null) {
            return null;
        }

        BKTriviaOptionsResponseView responseView = new BKTriviaOptionsResponseView(context,
                group, optionSelectedCallback, triviaSession,
                activityConfig);
        return responseView;
    }

    /**
     * Timers run only when the session enables them, and the score is hidden then. Per-question
     * timers time each question; the others get one overall limit in seconds.
     */
    private void setupTimer() {
        // Called from showQuestionLayout, so timing starts when the questions become visible, not
        // when the screen is built.
        boolean timerEnabled = triviaSession.isTimerEnabled();
        if (timerEnabled) {
            scoreView.setVisibility(View.GONE);
            activityLayout.setTimerViewVisibility();
            boolean perQuestionTimer = triviaSession.isPerQuestionTimer();
            if (perQuestionTimer) {
                try {
                    // previousLayout and spacerView are null in a single-question quiz, and also
                    // when this runs from createCenterLayout before the bottom bar exists; the
                    // empty catch absorbs that.
                    previousLayout.setWeightSum(1);
                    spacerView.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                questionTimerEnabled = true;
                restartQuestionTimer();
            } else {
                // Session time is in seconds, so for example 120 becomes a 120000 ms countdown.
                overallTimer = startOverallTimer(triviaSession.getTimerSeconds() * 1000);
                // Shows the full time before the first tick arrives.
                activityLayout.setOverallTimerValue(triviaSession.getTimerSeconds());
            }
        }
    }

    /**
     * Builds each bar button: the rounded or plain font variant, a zero width with weight 1 so
     * buttons in a row share the width, and a height that is a share of the layout height (phones)
     * or of the bottom height (tablets). Every button reports clicks to onClick.
     */
    private Button createButton(int id, String label, int orientation, boolean isPrevious, Context context) {
        Button button;
        boolean rounded = triviaSession.isRounded();
        if (rounded) {
            button = new RoundedButtonOpenSansSemiBold(context);
        } else {
            button = new ButtonOpenSansSemiBold(context);
        }
        LinearLayout.LayoutParams linearLayParem;
        if (triviaSession != null && !triviaSession.isTabletLayout()) {
            // Example: a share of 0.1 of a 1600 px layout height gives a 160 px tall button.
            int buttonlayoutHeight = (int) ((activityLayout.getBottomLayoutHeightPer()) * BKActivityLayout.computeLayoutHeight(false, context));
            linearLayParem = new LinearLayout.LayoutParams(0, buttonlayoutHeight);
        } else {
            int buttonlayoutHeight = (int) ((activityLayout.getBottomLayoutHeightPer()) * BKActivityLayout.computeBottomHeight(false, context));
            linearLayParem = new LinearLayout.LayoutParams(0, buttonlayoutHeight);
        }

        button.setId(id);
        button.setTextSize(screenDimensions.getTitleMargin());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextColor(Color.WHITE);
        linearLayParem.weight = 1;
        button.setText(label);

        button.setBackgroundColor(Color.parseColor("#50C8FF"));
        button.setTextColor(Color.parseColor("#FFFFFF"));

        try {

            // Continue is recognised by the id passed in; createContinueLayout only changes it
            // afterwards.
            if (id == R.id.SURVEY_BUTTON_CONTINUE) {

                BKUtilLogger.showDebugLog("bk_test", " setButtonProperties text continue: " + label);
                if (BKSdk.getInstance().uiPreferences != null) {
                    BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_CONTINUE_BUTTON);
                } else {
                    BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
                }
            } else if (isPrevious) {
                if (BKSdk.getInstance().uiPreferences != null) {
                    BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_PREVIOUS_BUTTON);
                } else {
                    BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
                }
                // The styled text colour is kept in previousTextColor before Previous is greyed,
                // so that advanceQuestion can restore it.
                ColorStateList tc = button.getTextColors();
                previousTextColor = tc.getDefaultColor();
                button.setSelected(false);
                button.setTextColor(Color.GRAY);
            } else {
                if (BKSdk.getInstance().uiPreferences != null) {
                    BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_TRIVIA, BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_NEXT_BUTTON);
                } else {
                    BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
                }
                // Every other button starts in the disabled look; callers such as
                // createSubmitLayout and createNavigationLayout then set their real state.
                disableNextButton();
            }
        } catch (Exception e) {
            BKUtilLogger.showErrorLog("bk_test", "Exception", e);
        }

        button.setOnClickListener(this);
        button.setLayoutParams(linearLayParem);
        return button;
    }

    /**
     * The keyboard is only closed while an input is accepting text, using the root layout's window
     * token.
     */
    private void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isAcceptingText = inputManager.isAcceptingText();
        if (isAcceptingText) {
            inputManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        }
    }


    /**
     * Builds the full-width Continue bar shown under the description.
     */
    private LinearLayout createContinueLayout(String continueLabel, Context context) {
        continueLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        continueLayout.setOrientation(LinearLayout.HORIZONTAL);

        if (!triviaSession.isTabletLayout()) {
            continueLayout.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            continueLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        continueLayout.setLayoutParams(lp);
        int flags = LinearLayout.HORIZONTAL;
        // Created under SURVEY_BUTTON_CONTINUE so createButton applies the continue style, then
        // given TRIVIA_BUTTON_CONTINUE, the id that onClick handles.
        Button button = createButton(R.id.SURVEY_BUTTON_CONTINUE, continueLabel, flags, false, context);
        button.setId(R.id.TRIVIA_BUTTON_CONTINUE);

        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_TRIVIA,
                    BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_CONTINUE_BUTTON);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        continueLayout.addView(button);

        return continueLayout;
    }

    /**
     * Starts the question stage. It moves the header left of the score, shows the pager, marks the
     * session as in progress, starts any timer and shows the score.
     */
    private void showQuestionLayout() {
        ViewGroup.LayoutParams lp;
        int paddingDp = 0;
        int paddingDp1 = 15;
        // The 15 dp left margin uses dp; the 20 and 10 values are raw pixels.
        int paddingPixel1 = (int) UiUtils.dpToPx(paddingDp1, headerView.getContext());

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!triviaSession.isTabletLayout()) {
            ((RelativeLayout.LayoutParams) lp).setMargins(paddingPixel1, 20, 10, 20);
        } else {
            ((RelativeLayout.LayoutParams) lp).setMargins(paddingPixel1, paddingDp, 10, paddingDp);
        }
        ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.LEFT_OF, scoreView.getId());
        ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.CENTER_VERTICAL);
        headerView.setLayoutParams(lp);
        headerView.setGravity(Gravity.LEFT);
        pagerContainer.setVisibility(View.VISIBLE);
        // From here a reopened screen resumes the saved page through applyInitialState.
        triviaSession.setInProgress(true);
        setupTimer();
        updateScore();
    }

    private BKTriviaLeaderboardView createLeaderboardView(Context context, int actionButtonSize) {
        BKTriviaLeaderboardView leaderboardView = new BKTriviaLeaderboardView(context, triviaSession,
                completionCallback, actionButtonSize);
        return leaderboardView;
    }

    /**
     * Uses a darker grey than the other disable methods, but the same unclickable, unselected
     * state.
     */
    private void disableNextButton() {
        if (nextButton != null) {
            nextButton.setSelected(false);
            nextButton.setBackgroundColor(Color.GRAY);
            nextButton.setClickable(false);
        }
    }

    /**
     * Handles the bottom Next button and a question timer that runs out. An answered, enabled and
     * unsubmitted group is revealed before the move; any other group advances at once.
     */
    private void moveToNextQuestion(final Context context) {
        if (questions != null && questions.size() > 0) {
            final QuestionGroup group = questions.get(viewPager.getCurrentItem());
            if (group.isAnswered() && group.isEnabled() && !group.isSubmitted()) {
                // The bottom Next button is blocked during the 1 second delay, so a second tap
                // cannot queue another advance; onPageSelected unblocks it.
                bottomNextButton.setClickable(false);
                stopQuestionTimer();
                // The answer stays revealed for 1 second before the question is marked submitted
                // and disabled, and the pager moves on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        group.setSubmitted(true);
                        group.setEnabled(false);
                        showNextLayout(context);
                    }
                }, 1000L);
            } else {
                // Unanswered or already submitted groups skip the reveal; a timed-out question
                // with no answer also moves on immediately.
                showNextLayout(context);
            }
        } else {
            showNextLayout(context);
        }
    }

    /**
     * The vertical flag chosen from the orientation is the first constructor argument of
     * BKUIViewPager.
     */
    private BKUIViewPager createViewPager(Orientation orientation, View[] views, Context context) {

        switch (orientation) {

            case O_HORIZONTAL:
                viewPager = new BKUIViewPager(context, false, true);
                break;

            case O_VERTICAL:
                viewPager = new BKUIViewPager(context, true, true);
                break;

        }

        ViewListPagerAdapter pagerAdapter = new ViewListPagerAdapter(views);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT,
                ViewPager.LayoutParams.MATCH_PARENT);
        viewPager.setAdapter(pagerAdapter);
        // Paging is disabled so pages only change through the buttons and timers, which keep
        // answeredCount and the timers in step with the page.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPagingEnabled(false);
        viewPager.setCurrentItem(0);
        viewPager.setLayoutParams(lp);
        viewPager.addOnPageChangeListener(this);
        return viewPager;
    }

    /**
     * Also reveals the answer of an answered group and records the question's completion time, even
     * when no timer was running.
     */
    private void stopQuestionTimer() {
        if (questionTimer != null) {
            questionTimer.cancel();
        }

        // Reads the page now shown, so when it is called from onPageSelected this is the new page.
        boolean answered = questions.get(viewPager.getCurrentItem()).isAnswered();


        if (answered) {
            BKTriviaOptionsResponseView optionView = (BKTriviaOptionsResponseView)
                    optionViews[viewPager.getCurrentItem()];
            optionView.showAnswer();
        }

        QuestionGroup quesGroup = triviaSession.getGroups().get(viewPager.getCurrentItem());
        // The completion time is recorded on every call, including calls from onPageSelected.
        activityLayout.setQuesLevelCompletionTime(quesGroup);
    }

    /**
     * Runs on Continue, and from applyInitialState when a session with a description resumes.
     */
    private void showQuestions() {
        descriptionLayout.setVisibility(View.GONE);
        continueLayout.setVisibility(View.GONE);
        activityLayout.setDescriptionVisible(true);
        showQuestionLayout();
        // One group shows the Submit bar; several show the bottom Next bar for page 0.
        if (questions.size() == 1) {
            submitLayout.setVisibility(View.VISIBLE);
        } else {
            nextLayout.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Counts one more page passed and moves the pager forward. With the per-question
     * timer Previous stays hidden.
     */
    private void advanceQuestion(Context context) {
        // Called after a Next press or a reveal delay. The visibility lines repeat showNextLayout
        // so that a direct call from onClick gets the same bar.
        answeredCount++;

        nextLayout.setVisibility(View.GONE);
        previousLayout.setVisibility(View.VISIBLE);
        previousButton.setVisibility(questionTimerEnabled ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setSelected(true);
        previousButton.setTextColor(previousTextColor);

        if (viewPager != null) {
            if (answeredCount == 1) {
                previousLayout.setVisibility(View.VISIBLE);
            }

            // Example: with 4 groups, leaving page 2 makes the count 3, so the last page's button
            // reads the submit label; pressing it there makes the count 4 and submits instead of
            // moving.
            if (answeredCount == optionViews.length - 1) {
                nextButton.setText(submitLabel);
                if (BKSdk.getInstance().uiPreferences != null) {
                    BKSdk.getInstance().uiPreferences.setPreferencesForButton(nextButton, BKActivityTypes.ACTIVITY_TRIVIA,
                            BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SUBMIT_BUTTON);
                } else {
                    BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
                }
            }
            if (answeredCount == optionViews.length) {
                submitTrivia(context);
                return;
            }

            // The new index is saved on the session before the page moves, so a resume can restore
            // it.
            int idx = viewPager.getCurrentItem() + 1;
            triviaSession.setCurrentIndex(idx);
            viewPager.setCurrentItem(idx);
            restartQuestionTimer();
        }
    }

    /**
     * Moves the view 45 px left over 350 ms and keeps it there; when it ends, animateSlideIn moves
     * the root layout off to the right.
     */
    private void animateSlideOut(final View view) {
        final View slideView = view;
        TranslateAnimation slideout = new TranslateAnimation(0, -45, 0, 0);
        slideView.setAnimation(slideout);
        Animation.AnimationListener slideoutListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                animateSlideIn(rootLayout);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        };

        slideout.setAnimationListener(slideoutListener);
        slideout.setDuration(350);
        slideout.setFillAfter(true);
        slideView.startAnimation(slideout);
    }

    /**
     * Wraps the pager in a container that stays hidden until showQuestionLayout. Phones get a
     * fixed share of the height and tablets fill the parent.
     */
    private RelativeLayout createPagerContainer(Context context) {
        pagerContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp;
        int heightForLargeView = getDefaultHeight(false, context);
        lp = triviaSession.isTabletLayout() ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT) : new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightForLargeView);
        pagerContainer.setVisibility(View.GONE);
        // A view can only have one parent, so the pager is detached from any earlier container
        // before it is added.
        if (viewPager.getParent() != null) {
            ((ViewGroup) viewPager.getParent()).removeView(viewPager);
        }
        pagerContainer.addView(viewPager);
        pagerContainer.setLayoutParams(lp);
        return pagerContainer;
    }

    /**
     * Example: a portrait screen 1920 px high gives 1920 × 0.45 = 864; the width mode returns 80%
     * of the screen width.
     */
    private int getDefaultHeight(boolean isWidth, Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }
        double defaultHeight = 0.0d;
        if (isWidth) {
            defaultHeight = displayMetrics.widthPixels * 0.8;
        } else {
            int orientation = context.getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                BKUtilLogger.showInfoLog("bk_test", "orientation SRV portrait:");
                defaultHeight = displayMetrics.heightPixels * 0.45;

            } else {
                BKUtilLogger.showInfoLog("bk_test", "orientation SRV landscape:");
                defaultHeight = displayMetrics.heightPixels * 0.4;
            }
        }

        return (int) defaultHeight;

    }

    /**
     * Ends the quiz from the Submit button, the last Next, or a timer running out. It stops the
     * timers and records their times, adds pending points, reveals the current answer, builds the
     * response and shows results. The context must be an Activity, because showResultsOnUiThread
     * casts it.
     */
    private void submitTrivia(Context context) {
        if (overallTimer != null) {
            overallTimer.cancel();
            activityLayout.setOverallCompletionTime();
        }

        if (questionTimer != null) {
            questionTimer.cancel();
            QuestionGroup group = triviaSession.getGroups().get(viewPager.getCurrentItem());
            activityLayout.setQuesLevelCompletionTime(group);
        }

        // Runs before stopQuestionTimer and finishAndReport, so the last question's points are in
        // the total that is reported and shown.
        updateScore();

        // In answer-first mode Submit is made unclickable so a second tap cannot submit again; in
        // a multi-question quiz submitButton is null and the catch absorbs that.
        if (answerFirstMode) {
            try {
                submitButton.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        stopQuestionTimer();
        finishAndReport(context);

        triviaSession.getLeaderBoardType();
        // Clearing the flag means a reopened screen goes to results instead of resuming the
        // questions.
        triviaSession.setInProgress(false);
        showResultsOnUiThread(context);
    }

    /**
     * Each tick shows the seconds left for the group on the current page.
     */
    private CountDownTimer startQuestionTimer(long time) {
        CountDownTimer cTimer;
        cTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                QuestionGroup group = triviaSession.getGroups().get(viewPager.getCurrentItem());
                activityLayout.setQuesLevelTimerValue((int) (millisUntilFinished / 1000), group);
            }

            public void onFinish() {
                if (questionTimer != null) {
                    questionTimer.cancel();
                }
                QuestionGroup group = triviaSession.getGroups().get(viewPager.getCurrentItem());
                activityLayout.setQuesLevelCompletionTime(group);
                // A single question has only the Submit bar: its time running out submits the quiz.
                if (questions.size() == 1) {
                    submitTrivia(context);
                } else {
                    moveToNextQuestion(context);
                }
            }
        };
        cTimer.start();
        return cTimer;
    }

    /**
     * Adds one to the grade whose label matches the session grade, ignoring case. Errors here
     * do not stop the result view.
     */
    private void showResults(Context context) {
        // The resultsShown flag makes applyInitialState go straight to results the next time this
        // activity is shown outside a running quiz.
        triviaSession.setResultsShown(true);
        try {
            // The grade list arrives from fetchGrades; it stays null if that request did not
            // succeed yet, and then no count changes.
            QuestionList quesList = triviaSession.getQuestionList();
            if (quesList != null) {
                for (AnswerOption question : quesList.getGrades()) {
                    if (question.getGrade().toLowerCase().equalsIgnoreCase(triviaSession.getGrade().toLowerCase())) {
                        int count = question.getCount();
                        question.setCount(count + 1);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String reportOption = triviaSession.getLeaderBoardType();
        Resources r = this.context.getResources();
        int orientation = this.context.getResources().getConfiguration().orientation;
        int actionButtonSize;
        // The result views are built with the action button height from the dimension resource.
        actionButtonSize = (int) r.getDimension(R.dimen.bk_action_button_height);
        // The type selects the result: "none" leaves through thanks or exit, tabular_form shows
        // the leaderboard, and anything else is taken as a chart type.
        if (reportOption.equalsIgnoreCase(ChartType.none.name())) {
            showThanksOrExit(context);
        } else if (reportOption.equalsIgnoreCase(ChartType.tabular_form.name())) {
            BKTriviaLeaderboardView leaderboardView = createLeaderboardView(context, actionButtonSize);
            activityLayout.setLeaderBoardView(leaderboardView, false);
        } else {
            // Enum valueOf is case-sensitive. Here the type must equal a ChartType constant name
            // exactly, unlike the case-insensitive checks above; otherwise it throws
            // IllegalArgumentException.
            BKTriviaGraphView graphView = new BKTriviaGraphView(context, ChartType.valueOf(reportOption).getValue(),
                    triviaSession, completionCallback, activityLayout, actionButtonSize);
            activityLayout.setLeaderBoardView(graphView, false);
            graphView.render();
        }
    }

    /**
     * Builds the centre column. With no description and no image it holds only the pager and
     * starts the question stage at once; otherwise the description comes first and the pager waits
     * for Continue.
     */
    private LinearLayout createCenterLayout(Context context) {

        RelativeLayout.LayoutParams lp;
        LinearLayout centralLayout = new LinearLayout(context);
        centralLayout.setOrientation(LinearLayout.VERTICAL);
        centralLayout.setId(R.id.SURVEY_VIEW_ID_CENTER);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centralLayout.setLayoutParams(lp);
        if (triviaSession.getDescription().isEmpty() && TextUtils.isEmpty(triviaSession.getDescImage())) {
            View pagerView = createPagerContainer(context);
            centralLayout.addView(pagerView);
            showQuestionLayout();
        } else {
            RelativeLayout questionLayout = createQuestionLayout(context);
            View pagerView = createPagerContainer(context);
            centralLayout.addView(questionLayout);
            centralLayout.addView(pagerView);
        }
        return centralLayout;
    }

    /**
     * Posts showResults to the Activity's UI thread.
     */
    private void showResultsOnUiThread(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResults(context);
            }
        });
    }

    /**
     * Builds the bottom Next bar used on the first page; it starts hidden. Its button goes to
     * moveToNextQuestion, which reveals an answer before moving on.
     */
    private LinearLayout createNextLayout(String nextLabel, Context context) {
        ViewGroup.LayoutParams lp;
        nextLayout = new LinearLayout(context);
        nextLayout.setVisibility(View.GONE);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nextLayout.setOrientation(LinearLayout.HORIZONTAL);

        if (!triviaSession.isTabletLayout()) {
            nextLayout.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            nextLayout.setGravity(Gravity.CENTER_VERTICAL);
        }
        nextLayout.setLayoutParams(lp);
        bottomNextButton = createButton(R.id.TRIVIA_BUTTON_NEXT_LAYOUT, nextLabel, LinearLayout
                .HORIZONTAL, false, context);
        bottomNextButton.setId(R.id.TRIVIA_BUTTON_NEXT_LAYOUT);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(bottomNextButton, BKActivityTypes.ACTIVITY_TRIVIA,
                    BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_NEXT_BUTTON);
        } else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        // The initial state follows answer-first mode; with no questions it keeps the disabled
        // look from createButton.
        if (questions != null && questions.size() > 0) {
            if (answerFirstMode) {
                disableBottomNextButton();
            } else {
                enableBottomNextButton();
            }
        }

        nextLayout.addView(bottomNextButton);
        return nextLayout;
    }

    /**
     * With an empty thank-you message the screen exits at once. Otherwise the message is shown for
     * 800 ms, then slides out over 350 ms and in over 700 ms before the exit callback, about 1.85
     * s in all.
     */
    private void showThanksOrExit(Context context) {
        if (activityConfig.getTrivia().getThankYouMessage().isEmpty()) {
            exitCallback.onComplete();
        } else {
            View view = createThankYouView(context);
            activityLayout.setDescriptionView(view, true);
            activityLayout.setThanksView(view, true, true, false, false);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    animateSlideOut(rootLayout);
                }
            }, 800);

        }
    }

    /**
     * Hides the message view when one exists, then passes the activity data to
     * TriviaJsonParser.buildResponseJson.
     */
    private void finishAndReport(Context context) {
        if (messageView != null) {
            messageView.setVisibility(View.INVISIBLE);
        }
        TriviaJsonParser jsonParser = new TriviaJsonParser();
        jsonParser.buildResponseJson(activityConfig);
    }

    /**
     * Slides the view from 45 px left to a full screen width right over 700 ms and keeps it there;
     * the exit callback runs when the slide ends.
     */
    private void animateSlideIn(final View view) {
        ScreenMetrics metrics = new ScreenMetrics(view.getContext());
        TranslateAnimation rightSwipe = new TranslateAnimation(-45, metrics.getScreenWidth(), 0, 0);
        view.setAnimation(rightSwipe);
        Animation.AnimationListener slideinListener = new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                exitCallback.onComplete();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

        };
        rightSwipe.setAnimationListener(slideinListener);
        rightSwipe.setDuration(700);
        rightSwipe.setFillAfter(true);
        view.startAnimation(rightSwipe);
    }

    /**
     * Used by moveToNextQuestion: it swaps the bottom Next bar for the Previous/Next row, then
     * advances.
     */
    private void showNextLayout(Context context) {
        nextLayout.setVisibility(View.GONE);
        previousLayout.setVisibility(View.VISIBLE);
        previousButton.setVisibility(questionTimerEnabled ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        advanceQuestion(context);
    }

    /**
     * Public entry point that builds the whole screen. activityLayout must exist before the centre
     * and bottom parts, because createButton and the show methods use it. applyInitialState runs
     * last because it needs the pager and both bars.
     */
    public RelativeLayout createView(Context context) {
        rootLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rl);
        BKActivityTypes activityName = activityConfig.getActivityType();

        activityLayout = new BKTriviaActivityLayout(context, activityName, surveyOptions, activityConfig);
        activityLayout.setTitleText(headerView, scoreView);
        // The slide indicator starts on the first page and is updated by updateScore after each
        // move.
        activityLayout.setSlideLayout(0);
        View centralView = createCenterLayout(context);
        activityLayout.setDescriptionView(centralView, false);
        View bottomView = createBottomBar(context);
        activityLayout.setBottomView(bottomView);
        activityLayout.setSkipVisibility(triviaSession.isSkipVisible());

        rootLayout.addView(activityLayout);
        applyInitialState(context);

        return rootLayout;
    }

    /**
     * Prefers a local file at tag/descImage and otherwise loads the source from getDescImageUrl.
     */
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        int i = (int) UiUtils.dpToPx(15, context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, i, 0, i);
        imageView.setLayoutParams(layoutParams);

        // The file lookup key is the activity id, trimmed by trimAfterDash.
        InboxManager.getInboxFile(context, InboxManager.trimAfterDash(activityConfig.getActivityId()));


        String filePath = triviaSession.getTag() + File.separator + triviaSession.getDescImage();
        File file = new File(filePath);
        boolean exists = file.exists();

        if (exists) {
            UiUtils.loadImage(context, "file://" + filePath, imageView);
        } else {
            UiUtils.loadImage(context, triviaSession.getDescImageUrl(), imageView);
        }
        return imageView;
    }


    @Override
    public void onClick(View v) {
        // Each button built by createButton is dispatched here by its id.
        int id = v.getId();
        // Top Next button. Unlike moveToNextQuestion, it disables the group at once and only marks
        // it submitted after the one second reveal.
        if (id == R.id.TRIVIA_SUBMIT_BUTTON_NEXT) {
            hideKeyboard(v.getContext());
            if (questions != null && questions.size() > 0) {
                final QuestionGroup group = questions.get(viewPager.getCurrentItem());
                if (group.isAnswered() && group.isEnabled() && !group.isSubmitted()) {
                    // The button is blocked during the reveal delay to prevent a double advance;
                    // onPageSelected unblocks it.
                    nextButton.setClickable(false);
                    group.setEnabled(false);
                    BKUtilLogger.showInfoLog("bk_test", "TRIVIA_SUBMIT_BUTTON_NEXT showAnswer");
                    stopQuestionTimer();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BKUtilLogger.showInfoLog("bk_test", "TRIVIA_SUBMIT_BUTTON_NEXT");
                            group.setSubmitted(true);
                            advanceQuestion(v.getContext());
                        }
                    }, 1000L);
                } else {
                    advanceQuestion(v.getContext());
                }
            } else {
                advanceQuestion(v.getContext());
            }
        } else if (id == R.id.SURVEY_BUTTON_SUBMIT_FINAL) {
            // A single-question quiz ends here.
            submitTrivia(v.getContext());
        } else if (id == R.id.TRIVIA_BUTTON_CONTINUE) {
            // Continue leaves the description stage and shows the first question's controls.
            showQuestions();
        } else if (id == R.id.TRIVIA_SUBMIT_BUTTON_PREVIOUS) {
            hideKeyboard(v.getContext());
            BKUtilLogger.showInfoLog("bk_test", "TRIVIA_SUBMIT_BUTTON_NEXT resetQuestionIfItIsNotSubmitted");

            // Before going back, an unsubmitted answer on the current page is cleared and its
            // pending points are taken off the total.
            resetUnsubmittedQuestion();
            goToPreviousQuestion();
        } else if (id == R.id.TRIVIA_BUTTON_NEXT_LAYOUT) {
            moveToNextQuestion(v.getContext());
        }
    }

    /**
     * In answer-first mode, button state follows whether the group is answered. Page 0 uses the
     * bottom Next button, later pages the top one, and a single question uses Submit.
     */
    @Override
    public void onPageSelected(int position) {
        // Keeps the counter equal to the page, whichever path moved the pager.
        answeredCount = position;
        // A page reached with an answer that was never submitted starts clean again.
        resetUnsubmittedQuestion();
        QuestionGroup group = questions.get(position);
        if (answerFirstMode) {
            if (group.isAnswered()) {
                if (questions.size() == 1) {
                    enableSubmitButton();
                } else {
                    if (position == 0) {
                        enableBottomNextButton();
                    } else {
                        enableNextButton();
                    }
                }
            } else {
                if (questions.size() == 1) {
                    disableSubmitButton();
                } else {
                    if (position == 0) {
                        disableBottomNextButton();
                    } else {
                        disableNextButton();
                    }
                }
            }
        } else {
            if (questions.size() == 1) {
                enableSubmitButton();
            } else {
                if (position == 0) {
                    enableBottomNextButton();
                } else {
                    enableNextButton();
                }
            }
        }
        // Refreshes the score line and the slide indicator for the new page.
        updateScore();
        // Cancels the countdown still running and, if the new page is already answered, reveals
        // its answer.
        stopQuestionTimer();
    }

    /**
     * Builds the bottom bar. Its content depends on whether a description or image exists and on
     * whether there is one group or several. Without a description the question controls are
     * visible at once; with one, only Continue is visible until showQuestions.
     */
    public RelativeLayout createBottomBar(Context mContext) {
        RelativeLayout bottomLayout = new RelativeLayout(mContext);
        ViewGroup.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        bottomLayout.setLayoutParams(rl);
        bottomLayout.setId(R.id.TRIVIA_VIEW_ID_BOTTOM_BAR);
        ((RelativeLayout.LayoutParams) rl).addRule(RelativeLayout.BELOW, R.id
                .TRIVIA_VIEW_ID_CENTER);

        RelativeLayout submitBar = new RelativeLayout(mContext);
        submitBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        boolean rounded = triviaSession.isRounded();
        // Rounded buttons get padding of one button size on every side; otherwise only a 2 px top
        // gap.
        if (rounded) {
            int pad = screenDimensions.getButtonSize();
            submitBar.setPadding(pad, pad, pad, pad);
        } else {
            submitBar.setPadding(0, 2, 0, 0);
        }
        submitBar.setId(R.id.TRIVIA_BOTTOM_BAR);
        View navLayout;
        if (triviaSession.getDescription().isEmpty() && TextUtils.isEmpty(triviaSession.getDescImage())) {
            if (questions.size() == 1) {
                navLayout = createSubmitLayout(submitLabel, mContext);
                submitBar.addView(navLayout);
                submitLayout.setVisibility(View.VISIBLE);
            } else {
                navLayout = createNavigationLayout(mContext);
                submitBar.addView(navLayout);
                View nextButtonLayout = createNextLayout(nextLabel, mContext);
                submitBar.addView(nextButtonLayout);
                // Both the navigation row and the bottom Next bar are visible here; in a
                // RelativeLayout without rules they overlap, and the later child, the bottom Next
                // bar, is drawn on top.
                nextButtonLayout.setVisibility(View.VISIBLE);
                previousLayout.setVisibility(View.VISIBLE);
            }
        } else {
            View contLayout = createContinueLayout(continueLabel, mContext);
            submitBar.addView(contLayout);
            if (questions.size() == 1) {
                navLayout = createSubmitLayout(submitLabel, mContext);
                submitBar.addView(navLayout);
            } else {
                navLayout = createNavigationLayout(mContext);
                submitBar.addView(navLayout);
                View nextButtonLayout = createNextLayout(nextLabel, mContext);
                submitBar.addView(nextButtonLayout);
            }
        }
        bottomLayout.addView(submitBar);
        return bottomLayout;
    }

    /**
     * Required by ViewPager.OnPageChangeListener; scrolling needs no handling because paging is
     * disabled.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Required by the listener interface; scroll state changes are not used.
     */
    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
