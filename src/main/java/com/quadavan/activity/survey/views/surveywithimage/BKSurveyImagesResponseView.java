/*
 * Builds the whole content for one image-survey question inside a nested scroll view: an optional
 * question image, the question text, and a RecyclerView of options driven by
 * SurveyResponseAdapter. Everything is built once in the constructor. The question type decides
 * whether the image appears and whether options sit in a grid or in a single-column list. The
 * callback and activity data are passed through to the adapter, and settings also goes to it and
 * decides the list's side padding.
 */
package com.quadavan.activity.survey.views.surveywithimage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.survey.ScreenMetrics;
import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activity.trivia.UiUtils;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.custom.fonts.TextViewOpenSansRegular;
import com.quadavan.utils.BKUtilLogger;

import org.xmlpull.v1.XmlPullParser;

public class BKSurveyImagesResponseView extends LinearLayout {

    private final ScreenMetrics config;
    private final QuestionData question;
    private final OptionSelectedCallback callback;
    private final SurveyData settings;
    private final ActivityData activityListener;

    public BKSurveyImagesResponseView(Context context, QuestionData question, OptionSelectedCallback callback,
                                      SurveyData settings, ActivityData activityData) {
        super(context);
        this.question = question;
        this.callback = callback;
        config = new ScreenMetrics(context);
        this.settings = settings;
        this.activityListener = activityData;
        // The scroll view's attributes come from an XML resource. If parsing fails, the attribute
        // set is null and the view uses its defaults. The parser is closed once they are read.
        AttributeSet attributes = getAttributeSet();
        NestedScrollView scrollView = new NestedScrollView(getContext(), attributes);
        if (attributes instanceof XmlResourceParser) ((XmlResourceParser) attributes).close();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(params);
        scrollView.setNestedScrollingEnabled(true);
        scrollView.addView(createContentLayout());
        addView(scrollView);
    }

    private void loadImage(ImageView imageView, String url) {
        UiUtils.loadImage(getContext(), url, imageView);
    }

    /**
     * Reads the attributes of the first element in the custom_trivia_nested_scroll_view XML
     * resource. Any exception is printed and gives null.
     */
    private AttributeSet getAttributeSet() {
        try {
            XmlPullParser parser = getResources().getXml(R.xml.custom_trivia_nested_scroll_view);
            // next() leaves the start of the document and nextTag() skips whitespace to the first
            // start tag, so the attribute set describes that element.
            parser.next();
            parser.nextTag();
            return Xml.asAttributeSet(parser);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A full-width image 100 dp tall with 20 px side margins, whose URL comes from
     * question.getTag().
     */
    public ImageView createImageView() {
        Context context = getContext();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) UiUtils.dpToPx(100, context));
        layoutParams.setMargins(20, 0, 20, 10);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(layoutParams);
        String imageUrl = question.getTag();
        loadImage(imageView, imageUrl);

        return imageView;
    }

    /**
     * Centred question text that can scroll within its own view when long. The SDK's UI
     * preferences, when present, are applied over these defaults before the text is set.
     */
    public TextView createQuestionView() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int loginPadding = (int) UiUtils.dpToPx(5, getContext());
        layoutParams.setMargins(loginPadding, 0, loginPadding, 0);

        TextView questionTextView = new TextViewOpenSansRegular(getContext());
        questionTextView.setGravity(Gravity.CENTER);
        questionTextView.setTextSize(new ScreenMetrics(getContext()).getBodyMargin());
        questionTextView.setTextColor(Color.parseColor("#000000"));
        questionTextView.setTypeface(Typeface.DEFAULT);
        questionTextView.setMovementMethod(new ScrollingMovementMethod());
        questionTextView.setLayoutParams(layoutParams);
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(questionTextView, BKActivityTypes.ACTIVITY_SURVEY,
                    BKUIPrefComponents.BKActivityTextViewTypes.BKACTIVITY_QUESTION_TV);
        }
        else {
            BKUtilLogger.showErrorLog("bk_test", "can't apply UI customization");
        }

        String questionText = question.getText();
        questionTextView.setText(questionText);

        return questionTextView;
    }

    /**
     * Stacks the top block, with the image and then the question text, above the options list
     * inside one vertical layout that can take focus in touch mode.
     */
    public LinearLayout createContentLayout() {
        LinearLayout contentLayout = new LinearLayout(getContext());
        LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setFocusableInTouchMode(true);
        rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        rowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout top = new LinearLayout(getContext());
        top.setOrientation(LinearLayout.VERTICAL);
        LayoutParams topLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        top.setLayoutParams(topLayoutParams);
        // The image appears only for image-based questions and for questions with images in both
        // question and answers.
        if (question.getType().getCode() == QuestionType.Q_IMAGE_BASED_QUESTION.getCode()
                || question.getType().getCode() == QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER.getCode()) {
            top.addView(createImageView());
        }
        top.addView(createQuestionView());
        contentLayout.addView(top);
        contentLayout.addView(createOptionsView());
        contentLayout.setLayoutParams(rowLayoutParams);
        return contentLayout;
    }

    public View createOptionsView() {
        Context context = getContext();
        RecyclerView optionsListView = new RecyclerView(context);
        // Questions whose answers carry images use a grid with 2 columns in portrait and a
        // width-based count in landscape.
        if (question.getType().getCode() == QuestionType.Q_ANSWER_CONTAINS_IMAGE.getCode()
                || question.getType().getCode() == QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER.getCode()) {
            int spanCount = 2;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // For example, a 1920px-wide screen at density 3 (150dp = 450px) gives floor(4.27)
                // = 4 columns. A screen narrower than 150dp, or an empty option list, gives 0
                // here, which is raised to 1, as GridLayoutManager rejects a span count below 1.
                spanCount = (int) Math.floor(config.getScreenWidth() / UiUtils.dpToPx(150, context));
                // Capped at the option count, so 3 options on a screen that fits 4 columns give 3
                // columns.
                if (spanCount > question.getOptions().size()) {
                    spanCount = question.getOptions().size();
                }
                spanCount = Math.max(spanCount, 1);
            }

            optionsListView.setLayoutManager(new GridLayoutManager(context, spanCount));
        }
        else {
            // All other question types show their options one per row.
            optionsListView.setLayoutManager(new LinearLayoutManager(context));
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        optionsListView.setLayoutParams(params);
        // The adapter gets the same question, callback, settings and activity data this view
        // received.
        SurveyResponseAdapter contestResponseAdapter = new SurveyResponseAdapter(question, callback, settings,
                activityListener);
        optionsListView.setAdapter(contestResponseAdapter);
        // Surveys with logic inset the list by the button size on the left and right only.
        if (settings.getHasLogic()) {
            int buttonSize = config.getButtonSize();
            optionsListView.setPadding(buttonSize, 0, buttonSize, 0);
        }
        return optionsListView;
    }
}
