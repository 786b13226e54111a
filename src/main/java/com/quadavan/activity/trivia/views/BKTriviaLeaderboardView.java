/*
 * Builds the trivia results screen as one vertical column: a summary block on top, a scrolling
 * table of grades in the middle, and a done button at the bottom. The constructor adds these three
 * in that order, and the table takes whatever height the other two leave. createSummary and
 * createDoneButton are static and package-visible, so they work without an instance. Each text
 * view and the button get a default font, size and colour first, then any SDK-wide UI preferences
 * are laid over them. Tapping the button disables it and reports completion through the
 * TriviaCallback.
 */
package com.quadavan.activity.trivia.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activity.trivia.pojos.AnswerOption;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.custom.fonts.ButtonOpenSansSemiBold;
import com.quadavan.custom.fonts.TextViewOpenSansSemiBold;

/**
 * The trivia result as a table: the title, the user's score and grade, then a header row and one
 * BKLeaderboardOptionsRow per grade (its range and how many users have it, the user's grade
 * highlighted), and a button that leaves the results.
 */
public class BKTriviaLeaderboardView extends LinearLayout {

    public BKTriviaLeaderboardView(Context context, TriviaQuestion triviaQuestion, TriviaCallback callback,
                                   int actionButtonSize) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The summary is added first so it sits above the table.
        addView(createSummary(context, triviaQuestion));

        LinearLayout table = new LinearLayout(context);
        table.setOrientation(VERTICAL);
        int padding = (int) UiUtils.dpToPx(10, context);
        table.setPadding(padding, 0, padding, 0);
        // The row built and bound with a null grade goes first as the header. The grade rows
        // follow in the order getGrades returns them.
        BKLeaderboardOptionsRow header = new BKLeaderboardOptionsRow(context, triviaQuestion, null);
        header.bindData(null);
        table.addView(header);
        // Without a question list only the header row is shown.
        if (triviaQuestion.getQuestionList() != null) {
            for (AnswerOption grade : triviaQuestion.getQuestionList().getGrades()) {
                BKLeaderboardOptionsRow row = new BKLeaderboardOptionsRow(context, triviaQuestion, grade);
                row.bindData(grade);
                table.addView(row);
            }
        }
        ScrollView scrollView = new ScrollView(context);
        // Height 0 with weight 1 gives the scroll view the height left after the summary and the
        // button. The button therefore stays on screen however many grades there are.
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        scrollView.addView(table);
        addView(scrollView);
        // actionButtonSize becomes the button's height in pixels, since LayoutParams takes pixels.
        addView(createDoneButton(context, triviaQuestion, callback, actionButtonSize));
    }

    /**
     * Title, "Score: x/total" and the grade, with the reward when the grade has one.
     */
    static LinearLayout createSummary(Context context, TriviaQuestion triviaQuestion) {
        ScreenMetrics metrics = new ScreenMetrics(context);
        LinearLayout summary = new LinearLayout(context);
        summary.setOrientation(VERTICAL);
        int padding = (int) UiUtils.dpToPx(10, context);
        summary.setPadding(padding, padding, padding, padding);
        // TextUtils.isEmpty treats null and "" alike, so either gives the default title.
        String title = TextUtils.isEmpty(triviaQuestion.getLeaderBoardTitle()) ? "Leaderboard"
                : triviaQuestion.getLeaderBoardTitle();
        summary.addView(createText(context, title, metrics.getBodyMargin(),
                BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_LEADER_BOARD_TITLE_TV));
        String scoreLabel = TextUtils.isEmpty(triviaQuestion.getScoreLabel()) ? "Score" : triviaQuestion.getScoreLabel();
        // With an empty label, a total score of 7 and a max of 10, this reads "Score: 7/10".
        summary.addView(createText(context, scoreLabel + ": " + triviaQuestion.getTotalScore() + "/"
                        + triviaQuestion.getMaxScore(), metrics.getFontMedium(),
                BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_LEADER_BOARD_SCORE_TV));
        // With grade B and alt text "Gold", the line reads "Grade: B (Gold)". With no alt text it
        // reads just "Grade: B".
        String grade = "Grade: " + triviaQuestion.getGrade();
        if (!TextUtils.isEmpty(triviaQuestion.getGradeAltText())) {
            grade = grade + " (" + triviaQuestion.getGradeAltText() + ")";
        }
        summary.addView(createText(context, grade, metrics.getFontMedium(),
                BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_LEADER_BOARD_GRADE_TV));
        return summary;
    }

    /**
     * setTextSize(float) takes scaled pixels, so textSize is in sp.
     */
    private static TextView createText(Context context, String text, int textSize,
                                       BKUIPrefComponents.BKActivityTextViewTypes type) {
        TextView textView = new TextViewOpenSansSemiBold(context);
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(textSize);
        textView.setTextColor(Color.parseColor("#373737"));
        // Preferences are applied after the defaults so they override them. Without uiPreferences
        // the defaults stay.
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(textView, BKActivityTypes.ACTIVITY_TRIVIA, type);
        }
        // The text is set last, after any preferences.
        textView.setText(text);
        return textView;
    }

    /**
     * The button that leaves the results, labelled like the trivia's Continue button.
     */
    static Button createDoneButton(Context context, TriviaQuestion triviaQuestion, final TriviaCallback callback,
                                   int height) {
        Button button = new ButtonOpenSansSemiBold(context);
        button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        button.setText(TextUtils.isEmpty(triviaQuestion.getContinueLabel()) ? "Continue"
                : triviaQuestion.getContinueLabel());
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#50C8FF"));
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForButton(button, BKActivityTypes.ACTIVITY_TRIVIA,
                    BKUIPrefComponents.BKActivityButtonTypes.BKACTIVITY_TRIVIA_CONTINUE_BUTTON);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the callback so a second tap cannot call
                // onComplete again.
                v.setEnabled(false);
                callback.onComplete();
            }
        });
        return button;
    }
}
