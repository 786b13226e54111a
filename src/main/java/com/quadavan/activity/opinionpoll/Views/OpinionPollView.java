/*
 * Runs a poll in two phases on one card. createLayout fills the card with the question and option
 * buttons; a vote clears it and refills it with results. The vote is applied to the in-memory poll
 * before anything else, so the stored response and the percentages both include it. createLayout
 * has to run first, because it creates the card that the other methods fill.
 */
package com.quadavan.activity.opinionpoll.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activity.opinionpoll.pojos.OpinionPollData;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.apirequests.ApiRequest;
import com.quadavan.apirequests.OpinionPollRequest;
import com.quadavan.database.operations.ActivityResponseOperations;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The poll screen: the question with one button per option. A tap is the vote: it is stored as
 * the response, which ApiRequest.send uploads, and the screen turns to the share of each option,
 * counting the new vote. Done ends through onHide; the close button before the vote ends through
 * onShow.
 */
public class OpinionPollView {

    private final ActivityData activityData;
    private final OpinionPollData pollData;
    private final SurveyListener surveyListener;
    private LinearLayout card;

    public OpinionPollView(Context context, ActivityData activityData, SurveyListener surveyListener) {
        this.activityData = activityData;
        // pollData is the same object that activityData holds, so fields set on it here are seen
        // by anything that later reads activityData.
        this.pollData = activityData.getOpinionPoll();
        this.surveyListener = surveyListener;
    }

    public RelativeLayout createLayout(Context context) {
        // The card is kept as a field because vote and showResults later clear and refill it from
        // button callbacks.
        card = new LinearLayout(context);
        RelativeLayout root = UiUtils.createDimmedCardLayout(context, card);
        showQuestion(context);
        return root;
    }

    private void showQuestion(final Context context) {
        UiUtils.addCloseButton(context, card, v -> surveyListener.onShow(), BKActivityTypes.ACTIVITY_OPINION_POLL);
        card.addView(UiUtils.createCardText(context, pollData.question, 18, BKActivityTypes.ACTIVITY_OPINION_POLL, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV));
        for (final OpinionPollData.Option option : pollData.options) {
            Button button = new Button(context);
            button.setText(option.text);
            button.setAllCaps(false);
            // Tapping an option votes at once; there is no separate submit step.
            button.setOnClickListener(v -> vote(context, option));
            card.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void vote(Context context, OpinionPollData.Option option) {
        // These two writes come first, so both the response built next and the counts shown
        // afterwards include this vote.
        pollData.votedOptionId = option.id;
        option.count++;
        JSONObject response = new OpinionPollRequest().buildResponseJson(activityData);
        // When no response JSON is built, nothing is stored or uploaded, but the results still
        // show.
        if (response != null) {
            new ActivityResponseOperations(context).insertActivityResponse(response.toString(),
                    AppPreferences.getInstance(context).getString("Session_Event_ID", ""), -1, null);
            new ApiRequest(context).send();
        }
        // The results replace the question whatever happened with the storing and upload above.
        showResults(context);
    }

    /**
     * One row per option: its text with its share of all votes in whole percent, and a bar of that
     * length in the host's bar graph colours (or a plain blue). The voted option is bold.
     */
    private void showResults(Context context) {
        // Clearing also removes the close button, so after a vote only Done ends the screen.
        card.removeAllViews();
        card.addView(UiUtils.createCardText(context, pollData.resultTitle, 18, BKActivityTypes.ACTIVITY_OPINION_POLL, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_HEADER_TV));
        List<Integer> colors = new ArrayList<>();
        // Without UI preferences the colour list stays empty, and every bar uses the default blue.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForGraphColor(BKUIPrefComponents.BKGraphType.BKACTIVITY_BAR_GRAPH,
                    colors, BKActivityTypes.ACTIVITY_OPINION_POLL);
        }
        int total = 0;
        for (OpinionPollData.Option option : pollData.options) {
            total += option.count;
        }
        for (int i = 0; i < pollData.options.size(); i++) {
            OpinionPollData.Option option = pollData.options.get(i);
            // Each share is rounded on its own. Counts 2 and 1 give 67% and 33%, but three options
            // with 1 vote each give 33% apiece, 99% in all. A total of 0 gives 0% for every
            // option.
            int share = total == 0 ? 0 : Math.round(option.count * 100f / total);
            TextView label = UiUtils.createCardText(context, option.text + "  " + share + "%", 15,
                    BKActivityTypes.ACTIVITY_OPINION_POLL, BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_OPTION_TV);
            label.setGravity(Gravity.START);
            // The match is by id, so the bold row is the option just voted for.
            if (option.id.equals(pollData.votedOptionId)) {
                label.setTypeface(label.getTypeface(), Typeface.BOLD);
            }
            card.addView(label);
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(share);
            // Colours repeat by row index: with 2 colours, rows 0, 1 and 2 take colours 0, 1 and
            // 0.
            bar.setProgressTintList(ColorStateList.valueOf(colors.isEmpty() ? 0xFF458BBA : colors.get(i % colors.size())));
            card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) ActivityUtils.dpToPx(12, context)));
        }
        Button done = new Button(context);
        done.setText(pollData.doneButton);
        // The Done button takes the host's submit-button style when UI preferences exist.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(done, BKActivityTypes.ACTIVITY_OPINION_POLL,
                    BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_SUBMIT_BUTTON);
        }
        done.setOnClickListener(v -> surveyListener.onHide());
        card.addView(done);
    }
}
