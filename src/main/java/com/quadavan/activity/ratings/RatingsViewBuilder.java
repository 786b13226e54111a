/*
 * Builds the rating card and swaps its pages inside one LinearLayout. createLayout makes the card,
 * wraps it in the dimmed root and fills it with the rating page; each later page clears the card
 * and refills it. The answers the user gives (rating, feedback, openStore) are written into
 * ratingsData before complete builds the response JSON from activityData. createLayout must run
 * before any page method, since the card only exists from then on; setRatingsListener is optional.
 */
package com.quadavan.activity.ratings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.ratings.pojos.RatingsData;
import com.quadavan.activity.ratings.views.RatingsListener;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.apirequests.RatingsRequest;
import com.quadavan.database.operations.ActivityResponseOperations;
import com.quadavan.uicomponents.BKUIAbsRatingBar;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;


import org.json.JSONObject;

/**
 * Builds the rating screen: a star or emoji bar with an optional feedback field, then, for a high
 * enough rating, a prompt to rate the app on its store page. Submitting stores the response and
 * ends through onHide; the close button ends through onShow.
 */
public class RatingsViewBuilder {

    /**
     * The response JSON in complete is built from this object, not from ratingsData.
     */
    private final ActivityData activityData;
    /**
     * The object activityData.getRatings() returned when the builder was made; the screen writes
     * the user's answers into it.
     */
    private final RatingsData ratingsData;
    private final SurveyListener surveyListener;
    /**
     * May stay null, in which case nobody is told about the store answer.
     */
    private RatingsListener ratingsListener;
    /**
     * Made in createLayout; showRatingPage and showStorePage both clear it with removeAllViews
     * before adding their own views.
     */
    private LinearLayout card;

    /**
     * The context passed here is not kept; the pages use the one passed to createLayout.
     */
    public RatingsViewBuilder(Context context, ActivityData activityData, SurveyListener surveyListener) {
        this.activityData = activityData;
        this.ratingsData = activityData.getRatings();
        this.surveyListener = surveyListener;
    }

    public void setRatingsListener(RatingsListener ratingsListener) {
        this.ratingsListener = ratingsListener;
    }

    /**
     * Returns the dimmed root that holds the card, with the rating page already added to the card.
     */
    public RelativeLayout createLayout(Context context) {
        card = new LinearLayout(context);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout root = UiUtils.createDimmedCardLayout(context, card);
        showRatingPage(context);
        return root;
    }

    private void showRatingPage(final Context context) {
        card.removeAllViews();
        // Closing here ends through onShow without building or storing any response.
        UiUtils.addCloseButton(context, card, v -> surveyListener.onShow(), BKActivityTypes.ACTIVITY_RATINGS);
        BKUIPrefComponents prefs = BKSdk.getInstance().uiPreferences;
        card.addView(UiUtils.createCardText(context, ratingsData.title, 20, BKActivityTypes.ACTIVITY_RATINGS, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_HEADER_TV));
        card.addView(UiUtils.createCardText(context, ratingsData.question, 16, BKActivityTypes.ACTIVITY_RATINGS, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV));
        // ratingType 1 gives the emoji bar; any other value gives stars.
        final BKUIAbsRatingBar ratingBar = UiUtils.createRatingBar(context, BKActivityTypes.ACTIVITY_RATINGS,
                ratingsData.ratingType == 1, 40);
        card.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final EditText feedback = new EditText(context);
        // With an empty hint the field is never added, but its empty text is still read on submit,
        // so feedback becomes "".
        if (!TextUtils.isEmpty(ratingsData.feedbackHint)) {
            feedback.setHint(ratingsData.feedbackHint);
            if (prefs != null) {
                prefs.setPreferencesForEditText(feedback, BKActivityTypes.ACTIVITY_RATINGS,
                        BKUIPrefComponents.BKActivityEditTextTypes.BKACTIVITY_RATING_EDIT_TEXT);
            }
            card.addView(feedback, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final Button submit = createButton(context, ratingsData.submitButton,
                BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SUBMIT_BUTTON);
        // Nothing can be submitted before the user has picked a rating.
        submit.setEnabled(false);
        // The listener ignores fromUser, so any change of rating toggles the button: a rating back
        // at 0 disables it again.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> submit.setEnabled(rating > 0));
        submit.setOnClickListener(v -> {
            // The cast drops any fraction, e.g. 3.5 becomes 3, and that truncated value is
            // compared with storeRating below.
            ratingsData.rating = (int) ratingBar.getRating();
            ratingsData.feedback = feedback.getText().toString();
            // Example: with storeRating 4, a rating of 4 or 5 leads to the store page and 3
            // completes at once; with storeRating 0 the store page never appears.
            if (ratingsData.storeRating > 0 && ratingsData.rating >= ratingsData.storeRating) {
                showStorePage(context);
            } else {
                complete(context);
            }
        });
        card.addView(submit);
    }

    /**
     * This page has no close button, so it ends only through the yes or no button.
     */
    private void showStorePage(final Context context) {
        card.removeAllViews();
        card.addView(UiUtils.createCardText(context, ratingsData.storeMessage, 18,
                BKActivityTypes.ACTIVITY_RATINGS, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_THANK_YOU_APPSTORE_HINT));
        Button yes = createButton(context, ratingsData.yesButton,
                BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_RATING_YES_BUTTON);
        yes.setOnClickListener(v -> onStoreAnswer(context, true));
        card.addView(yes);
        Button no = createButton(context, ratingsData.noButton,
                BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_RATING_NO_BUTTON);
        no.setOnClickListener(v -> onStoreAnswer(context, false));
        card.addView(no);
    }

    private void onStoreAnswer(Context context, boolean openStore) {
        // Set before complete so the built response can carry the store answer.
        ratingsData.openStore = openStore;
        if (ratingsListener != null) {
            ratingsListener.onRatingAction(openStore);
        }
        if (openStore) {
            // Points the store app at this app's own package; FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work when the context is not an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                BKUtilLogger.showErrorLog("bk_test", "No store app to open " + intent.getData());
            }
        }
        complete(context);
    }

    /**
     * Stores the response and has ApiRequest.send upload the stored ones, then ends the screen as
     * completed.
     */
    private void complete(Context context) {
        // If no JSON is built, nothing is stored or sent, but onHide below still ends the screen.
        JSONObject response = new RatingsRequest().buildResponseJson(activityData);
        if (response != null) {
            new ActivityResponseOperations(context).insertActivityResponse(response.toString(),
                    AppPreferences.getInstance(context).getString("Session_Event_ID", ""), -1, null);
            new ApiRequest(context).send();
        }
        // Every submit path, with or without the store page, passes through here, so onHide runs
        // exactly once per submission.
        surveyListener.onHide();
    }

    /**
     * Buttons get the host's styling only when uiPreferences is set; otherwise they keep the
     * platform look.
     */
    private Button createButton(Context context, String text, BKUIPrefComponents.BKActivityButtonTypes type) {
        Button button = new Button(context);
        button.setText(text);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_RATINGS, type);
        }
        return button;
    }
}
