/*
 * Renders a trivia result screen, stacked vertically: a score summary, a chart of user counts per
 * grade, a legend row per grade and a done button. render reads the grades from the trivia
 * question and gives each grade one colour, which the chart and that grade's legend row share. The
 * inner ChartView draws a pie for chart type 2 and bars for any other type, from the same counts.
 * The summary and the done button come from BKTriviaLeaderboardView helpers, and the callback and
 * button size are passed through to the button.
 */
package com.quadavan.activity.trivia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activity.trivia.pojos.AnswerOption;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.BKActivityTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The trivia result as a chart of how many users have each grade: bars (chart type 1) or a pie
 * (chart type 2), with the user's score and grade above and a legend of grade rows below.
 */
public class BKTriviaGraphView extends LinearLayout {

    /**
     * Fallback palette, used when the UI preferences supply no graph colours; grades past its six
     * entries reuse it from the start.
     */
    private static final int[] DEFAULT_COLORS = {Color.parseColor("#4A90E2"), Color.parseColor("#2ECC71"),
            Color.parseColor("#F5A623"), Color.parseColor("#E74C3C"), Color.parseColor("#9B59B6"),
            Color.parseColor("#1ABC9C")};

    private final int chartType;
    private final TriviaQuestion triviaQuestion;
    private final TriviaCallback callback;
    /**
     * Kept only to size the done button built in render.
     */
    private final int actionButtonSize;

    public BKTriviaGraphView(Context context, int chartType, TriviaQuestion triviaQuestion, TriviaCallback callback,
                             BKTriviaActivityLayout activityLayout, int actionButtonSize) {
        super(context);
        this.chartType = chartType;
        this.triviaQuestion = triviaQuestion;
        this.callback = callback;
        this.actionButtonSize = actionButtonSize;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the summary, the chart, the legend and the button from the grade counts as they are
     * now.
     */
    public void render() {
        Context context = getContext();
        // Clears earlier content, so render can run again with fresh counts without stacking
        // duplicate views.
        removeAllViews();
        // A question with no question list gives no grades: the chart stays empty and only the
        // header row is added below it.
        List<AnswerOption> grades = triviaQuestion.getQuestionList() != null
                ? triviaQuestion.getQuestionList().getGrades() : new ArrayList<AnswerOption>();
        List<Integer> colors = new ArrayList<>();
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForGraphColor(chartType == 2
                    ? BKUIPrefComponents.BKGraphType.BKACTIVITY_PIE_GRAPH
                    : BKUIPrefComponents.BKGraphType.BKACTIVITY_BAR_GRAPH, colors, BKActivityTypes.ACTIVITY_TRIVIA);
        }
        int[] gradeColors = new int[grades.size()];
        for (int i = 0; i < gradeColors.length; i++) {
            // Colours cycle by index. With three preference colours, grade 4 gets colors.get(1);
            // with no preference colours, grade 7 gets DEFAULT_COLORS[1].
            gradeColors[i] = colors.isEmpty() ? DEFAULT_COLORS[i % DEFAULT_COLORS.length] : colors.get(i % colors.size());
        }

        addView(BKTriviaLeaderboardView.createSummary(context, triviaQuestion));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        int padding = (int) UiUtils.dpToPx(10, context);
        content.setPadding(padding, 0, padding, 0);
        ChartView chart = new ChartView(context, chartType, grades, gradeColors);
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) UiUtils.dpToPx(160, context)));
        content.addView(chart);
        // A row bound with null serves as the legend header above the grade rows.
        BKLeaderboardOptionsRow header = new BKLeaderboardOptionsRow(context, triviaQuestion, null);
        header.bindData(null);
        content.addView(header);
        for (int i = 0; i < grades.size(); i++) {
            BKLeaderboardOptionsRow row = new BKLeaderboardOptionsRow(context, triviaQuestion, grades.get(i));
            // Each legend row gets the same colour as its bar or slice, matched by index.
            row.setGradeColor(gradeColors[i]);
            row.setIndex(i);
            row.bindData(grades.get(i));
            content.addView(row);
        }
        ScrollView scrollView = new ScrollView(context);
        // Zero height with weight 1 lets the scrolling chart and legend take the space left
        // between the summary and the done button.
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        scrollView.addView(content);
        addView(scrollView);
        addView(BKTriviaLeaderboardView.createDoneButton(context, triviaQuestion, callback, actionButtonSize));
    }

    /**
     * Draws the counts: one bar per grade scaled to the largest count, with the count above and
     * the label below, or one pie slice per grade sized by its share of all users.
     */
    private static class ChartView extends View {
        private final int chartType;
        private final List<AnswerOption> grades;
        private final int[] colors;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ChartView(Context context, int chartType, List<AnswerOption> grades, int[] colors) {
            super(context);
            this.chartType = chartType;
            this.grades = grades;
            this.colors = colors;
            paint.setTextSize(UiUtils.dpToPx(12, context));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * A missing count is treated as zero.
         */
        private int count(int i) {
            Integer count = grades.get(i).getCount();
            return count == null ? 0 : count;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int total = 0;
            int max = 0;
            for (int i = 0; i < grades.size(); i++) {
                total += count(i);
                max = Math.max(max, count(i));
            }
            float width = getWidth();
            float height = getHeight();
            // One text line's height is 1.5 times the text size and is reserved for labels, so
            // 12px text reserves 18px.
            float textHeight = paint.getTextSize() * 1.5f;
            if (chartType == 2) {
                // The pie fills the shorter side, less a third of a text line. In a 400 by 160
                // view with 18px lines, the radius is 80 - 6 = 74.
                float radius = Math.min(width, height) / 2 - textHeight / 3;
                RectF oval = new RectF(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius);
                // With no users at all, a plain grey circle is drawn instead of dividing by a zero
                // total.
                if (total == 0) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawOval(oval, paint);
                    return;
                }
                // Canvas angles start at three o'clock and run clockwise, so -90 puts the first
                // slice at the top. Counts of 1 and 3 give sweeps of 90 and 270 degrees.
                float start = -90;
                for (int i = 0; i < grades.size(); i++) {
                    float sweep = 360f * count(i) / total;
                    paint.setColor(colors[i]);
                    canvas.drawArc(oval, start, sweep, true, paint);
                    start += sweep;
                }
                return;
            }
            if (grades.isEmpty()) {
                return;
            }
            float slot = width / grades.size();
            // One text line is kept above the tallest bar for its count, and one below the
            // baseline for the grade label.
            float barArea = height - 2 * textHeight;
            paint.setColor(Color.GRAY);
            canvas.drawLine(0, height - textHeight, width, height - textHeight, paint);
            for (int i = 0; i < grades.size(); i++) {
                // Bars scale to the largest count, so the tallest bar fills barArea; when max is
                // 0, every bar is flat.
                float barHeight = max == 0 ? 0 : barArea * count(i) / max;
                // Each bar is half a slot wide and centred in its slot: width 400 with 4 grades
                // gives 100-pixel slots and a first bar from 25 to 75.
                float left = slot * i + slot / 4;
                float bottom = height - textHeight;
                paint.setColor(colors[i]);
                canvas.drawRect(left, bottom - barHeight, left + slot / 2, bottom, paint);
                paint.setColor(Color.DKGRAY);
                // The count sits a quarter line above the bar's top and is centred on the slot
                // because the paint is centre-aligned.
                canvas.drawText(String.valueOf(count(i)), slot * i + slot / 2, bottom - barHeight - textHeight / 4, paint);
                canvas.drawText(grades.get(i).getGrade(), slot * i + slot / 2, height - textHeight / 4, paint);
            }
        }
    }
}
