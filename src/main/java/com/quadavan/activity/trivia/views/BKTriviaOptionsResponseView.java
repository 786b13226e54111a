/*
 * Renders one question group of a trivia as a scrolling column: an optional question image, the
 * question text, then a tappable row for each ResponseItem. The items, rows and labels lists are
 * index-aligned, so row i and label i belong to item i; refreshRows and showAnswer rely on that. A
 * tap runs onOptionTapped, which changes selection on the shared ResponseItem objects, rescores,
 * recolours the rows and notifies the OptionSelectedCallback. Scoring writes its result into the
 * QuestionGroup and the TriviaQuestion rather than into the view. showAnswer and reset change only
 * label colours and row backgrounds.
 */
package com.quadavan.activity.trivia.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.trivia.QuestionType;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activity.trivia.pojos.QuestionGroup;
import com.quadavan.activity.trivia.pojos.ResponseItem;
import com.quadavan.activity.trivia.pojos.ResultCounts;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;

import java.io.File;
import java.util.ArrayList;

/**
 * One trivia question: its image (types 12 and 14), its text and one row per option, with an
 * image in each row for types 13 and 14. A tap selects an option, one at a time or, for question
 * settings of type 2, up to max_options of them, and scores the answer into the group (valid,
 * visible = correct, weight = points) and into the session's pending points. Taps are ignored once
 * the group is submitted (disabled).
 */
public class BKTriviaOptionsResponseView extends LinearLayout {

    /**
     * Background of a selected row. Unselected rows use the border drawable instead.
     */
    private static final int SELECTED_COLOR = Color.parseColor("#DCEBFA");
    /**
     * Default label colour, which reset restores.
     */
    private static final int TEXT_COLOR = Color.parseColor("#373737");

    private final QuestionGroup group;
    private final OptionSelectedCallback callback;
    private final TriviaQuestion triviaQuestion;
    /**
     * Never null. A group without items gets an empty list, so the view shows only the question
     * and every loop runs zero times.
     */
    private final ArrayList<ResponseItem> items;
    /**
     * Filled by createOptionRow in item order, so index i here matches items.get(i).
     */
    private final ArrayList<LinearLayout> rows = new ArrayList<>();
    private final ArrayList<TextView> labels = new ArrayList<>();

    public BKTriviaOptionsResponseView(Context context, QuestionGroup group, OptionSelectedCallback callback,
                                       TriviaQuestion triviaQuestion, ActivityData activityData) {
        super(context);
        this.group = group;
        this.callback = callback;
        this.triviaQuestion = triviaQuestion;
        this.items = group.getItems() != null ? group.getItems() : new ArrayList<ResponseItem>();
        setOrientation(VERTICAL);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        int padding = (int) UiUtils.dpToPx(15, context);
        content.setPadding(padding, padding / 2, padding, padding / 2);
        QuestionType type = group.getType();
        // Only the two question-image types show an image. It is skipped when createImage finds
        // neither a file nor a URL.
        if (type == QuestionType.Q_IMAGE_BASED_QUESTION || type == QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER) {
            ImageView questionImage = createImage(group.getQuestionImage(), group.getQuestionImageUrl(), 120);
            if (questionImage != null) {
                content.addView(questionImage);
            }
        }
        content.addView(createQuestionView());
        boolean optionImages = type == QuestionType.Q_ANSWER_CONTAINS_IMAGE
                || type == QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER;
        // Rows are built in item order, which keeps rows and labels aligned with items.
        for (int i = 0; i < items.size(); i++) {
            content.addView(createOptionRow(i, optionImages));
        }

        NestedScrollView scrollView = new NestedScrollView(context);
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // fillViewport stretches the content to at least the viewport height.
        scrollView.setFillViewport(true);
        scrollView.addView(content);
        addView(scrollView);
        // Run after all rows exist so that items already marked selected show highlighted from the
        // start.
        refreshRows();
    }

    private TextView createQuestionView() {
        TextView questionView = new TextViewOpenSansRegular(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, (int) UiUtils.dpToPx(10, getContext()));
        questionView.setLayoutParams(params);
        questionView.setGravity(Gravity.CENTER);
        questionView.setTextSize(new ScreenMetrics(getContext()).getBodyMargin());
        questionView.setTextColor(Color.BLACK);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(questionView, BKActivityTypes.ACTIVITY_TRIVIA,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV);
        }
        questionView.setText(group.getQuestionText());
        return questionView;
    }

    /**
     * index is final so the click listener can capture it and map a tap back to its item.
     */
    private LinearLayout createOptionRow(final int index, boolean withImage) {
        Context context = getContext();
        ResponseItem item = items.get(index);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int margin = (int) UiUtils.dpToPx(5, context);
        int padding = (int) UiUtils.dpToPx(10, context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, margin, 0, margin);
        row.setLayoutParams(params);
        row.setPadding(padding, padding, padding, padding);
        if (withImage) {
            ImageView optionImage = createImage(item.getOptionImage(), item.getOptionImageUrl(), 60);
            if (optionImage != null) {
                row.addView(optionImage);
            }
        }
        TextView label = new TextViewOpenSansRegular(context);
        // Width 0 with weight 1 gives the label the row's width left after the option image.
        LayoutParams labelParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        labelParams.setMargins(padding, 0, 0, 0);
        label.setLayoutParams(labelParams);
        label.setTextSize(new ScreenMetrics(context).getFontMedium());
        label.setTextColor(TEXT_COLOR);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(label, BKActivityTypes.ACTIVITY_TRIVIA,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_OPTION_TV);
        }
        label.setText(item.getLabel());
        row.addView(label);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionTapped(index);
            }
        });
        // Appended here, so the alignment with items holds only while rows are created in index
        // order.
        rows.add(row);
        labels.add(label);
        return row;
    }

    /**
     * The image is the file in the activity folder when it is there, else the URL; null when the
     * payload gives neither.
     */
    private ImageView createImage(String fileName, String url, int heightDp) {
        String source = null;
        // The question's tag is used as the folder the file name is joined to.
        File file = new File(triviaQuestion.getTag() + File.separator + fileName);
        // A local file wins over the URL, but only when a file name is given and that file exists.
        if (!TextUtils.isEmpty(fileName) && file.exists()) {
            source = "file://" + file.getAbsolutePath();
        } else if (!TextUtils.isEmpty(url)) {
            source = url;
        }
        if (source == null) {
            return null;
        }
        ImageView imageView = new ImageView(getContext());
        int height = (int) UiUtils.dpToPx(heightDp, getContext());
        // Sizes above 100 dp span the full width. Smaller ones get a square box. For example, the
        // 120 dp question image is full width and 120 dp tall, and a 60 dp option image is 60 by
        // 60 dp.
        LayoutParams params = new LayoutParams(heightDp > 100 ? LayoutParams.MATCH_PARENT : height, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, 0, 0, (int) UiUtils.dpToPx(10, getContext()));
        imageView.setLayoutParams(params);
        // adjustViewBounds with FIT_CENTER keeps the image's aspect ratio inside that box.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        UiUtils.loadImage(getContext(), source, imageView);
        return imageView;
    }

    private boolean isMultiSelect() {
        ResultCounts settings = group.getCounts();
        // Selection type 2 means multiple choice. Null counts or any other type means single
        // choice.
        return settings != null && settings.getSelectionType() == 2;
    }

    private void onOptionTapped(int index) {
        // Once the group is disabled, a tap changes nothing, rescores nothing and notifies no one.
        if (!group.isEnabled()) {
            return;
        }
        ResponseItem tapped = items.get(index);
        if (isMultiSelect()) {
            int maxOptions = group.getCounts().getMaxOptions();
            // The cap blocks only adding an option; deselecting always works. A maxOptions of 0 or
            // less means no cap. For example, with max 2 and two picked, tapping a third does
            // nothing, while tapping a picked one clears it.
            if (!tapped.getSelected() && maxOptions > 0 && countSelected() >= maxOptions) {
                return;
            }
            select(tapped, !tapped.getSelected());
        } else {
            // Single choice leaves exactly the tapped item selected. Tapping the already-selected
            // item keeps it selected.
            for (ResponseItem item : items) {
                select(item, item == tapped);
            }
        }
        // Scoring runs before the callback so the group already holds the new result when the
        // callback is notified.
        score();
        refreshRows();
        callback.onResponseReceived();
    }

    private void select(ResponseItem item, boolean selected) {
        item.setSelected(selected);
        // selected and flagged are always set together.
        item.setFlagged(selected);
    }

    private int countSelected() {
        int count = 0;
        for (ResponseItem item : items) {
            if (item.getSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Single choice: the picked option's points, correct when the option is. Multiple choice:
     * correct when exactly the correct options are picked; score_type 1 gives score_value for a
     * correct answer, score_type 2 the points of each correct option picked.
     */
    private void score() {
        boolean multi = isMultiSelect();
        boolean answered = countSelected() > 0;
        // correct starts equal to answered, so a question with nothing picked is never correct.
        boolean correct = answered;
        int points = 0;
        for (ResponseItem item : items) {
            // In multiple choice, any item whose selection differs from its correctness makes the
            // answer wrong, whether a correct option was missed or a wrong one picked. In single
            // choice, only a picked wrong item does.
            if (multi ? item.getSelected() != item.isCorrect() : item.getSelected() && !item.isCorrect()) {
                correct = false;
            }
            // Single choice counts the picked item's points even when it is wrong. Multiple choice
            // counts only correctly picked items. For example, with A correct (3 points), B
            // correct (4) and C wrong (1), picking A and C is wrong and sums 3.
            if (item.getSelected() && (!multi || item.isCorrect())) {
                points += item.getPoints();
            }
        }
        // Score type 1 replaces the sum with score_value for a correct answer and 0 otherwise. Any
        // other type keeps the sum.
        if (multi && group.getCounts().getScoreType() == 1) {
            points = correct ? group.getCounts().getScoreValue() : 0;
        }
        group.setAnswered(answered);
        group.setCorrect(correct);
        group.setPoints(points);
        // The value is set, not added, so each tap replaces the previous points.
        triviaQuestion.setPoints(points);
    }

    private void refreshRows() {
        for (int i = 0; i < rows.size(); i++) {
            // The row background follows the item's current selection.
            if (items.get(i).getSelected()) {
                rows.get(i).setBackgroundColor(SELECTED_COLOR);
            } else {
                rows.get(i).setBackgroundResource(R.drawable.layout_border);
            }
        }
    }

    /**
     * Clears the selection marks; the items themselves are cleared by the caller.
     */
    public void reset() {
        for (TextView label : labels) {
            label.setTextColor(TEXT_COLOR);
        }
        // refreshRows reads the items as they are now, so rows lose their highlight only if the
        // items were cleared before this call.
        refreshRows();
    }

    /**
     * Shows the correct options in the correct-answer colour and the wrongly picked ones in the
     * wrong-answer colour.
     */
    public void showAnswer() {
        // Null or malformed colour strings fall back to these defaults through parseColor.
        int correctColor = parseColor(triviaQuestion.getCorrectAnswerColor(), "#2ECC71");
        int wrongColor = parseColor(triviaQuestion.getWrongAnswerColor(), "#E74C3C");
        for (int i = 0; i < items.size(); i++) {
            ResponseItem item = items.get(i);
            // Correct options are coloured whether picked or not. Wrong options that were not
            // picked keep their colour.
            if (item.isCorrect()) {
                labels.get(i).setTextColor(correctColor);
            } else if (item.getSelected()) {
                labels.get(i).setTextColor(wrongColor);
            }
        }
    }

    static int parseColor(String color, String defaultColor) {
        // Any exception from parsing, such as a null or malformed string, falls through to
        // defaultColor, which must itself parse.
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.parseColor(defaultColor);
        }
    }
}
