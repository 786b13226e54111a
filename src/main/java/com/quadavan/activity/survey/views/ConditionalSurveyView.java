package com.quadavan.activity.survey.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.quadavan.BKSdk;
import com.quadavan.activity.survey.Orientation;
import com.quadavan.activity.survey.SurveyListener;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.ruleengine.RuleEngine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A survey whose next question comes from the rule engine: BKSdk.surveyRules are handed to
 * RuleEngine.setSurveyRules, and each answer {"questionId","optionIds"} goes to
 * evaluateSurveyResponse, which names the next question ("" or no engine: the next one in order;
 * an id that is not in the survey: submit). Pages are added as the answers lead; an answer that
 * leads elsewhere drops the pages after it. Only the questions shown are reported.
 */
public class ConditionalSurveyView extends SurveyView {

    public ConditionalSurveyView(Context context, ActivityData activityData, Orientation orientation,
                                 SurveyListener listener) {
        super(context, activityData, orientation, listener);
        RuleEngine ruleEngine = BKSdk.getInstance().ruleEngine;
        if (ruleEngine != null) {
            // The rules are handed over once, when the view is built. With no engine, questions
            // follow survey order.
            ruleEngine.setSurveyRules(BKSdk.getInstance().surveyRules);
        }
    }

    @Override
    protected ArrayList<QuestionData> getInitialQuestions() {
        ArrayList<QuestionData> first = new ArrayList<>();
        // An empty survey gives no pages, and updateButtons then does nothing.
        if (!survey.getQuestions().isEmpty()) {
            first.add(survey.getQuestions().get(0));
        }
        return first;
    }

    @Override
    public RelativeLayout createLayout(Context context) {
        RelativeLayout layout = super.createLayout(context);
        // The number of pages is not known in advance, so there are no page dots.
        activityLayout.setDescriptionVisible(false);
        return layout;
    }

    @Override
    protected int nextQuestionIndex() {
        QuestionData question = pages.get(viewPager.getCurrentItem());
        String next = null;
        RuleEngine ruleEngine = BKSdk.getInstance().ruleEngine;
        if (ruleEngine != null) {
            next = ruleEngine.evaluateSurveyResponse(buildAnswer(question));
        }
        // Both a null and an empty result fall back to the next question in survey order.
        if (TextUtils.isEmpty(next)) {
            return super.nextQuestionIndex();
        }
        for (int i = 0; i < survey.getQuestions().size(); i++) {
            if (next.equals(survey.getQuestions().get(i).getQuestionId())) {
                return i;
            }
        }
        // An id that is not in the survey gives -1, which makes Next submit.
        return -1;
    }

    private String buildAnswer(QuestionData question) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("questionId", question.getQuestionId());
            JSONArray optionIds = new JSONArray();
            for (OptionData option : question.getOptions()) {
                // Only options whose getHidden() is true go into optionIds.
                if (option.getHidden()) {
                    optionIds.put(option.getOptionId());
                }
            }
            answer.put("optionIds", optionIds);
        } catch (JSONException e) {
        }
        return answer.toString();
    }

    @Override
    protected void showNext() {
        int current = viewPager.getCurrentItem();
        // This is reached only when nextQuestionIndex() was not -1. The engine is asked again here
        // and again in updateButtons, so it must give the same answer for the same response.
        QuestionData next = survey.getQuestions().get(nextQuestionIndex());
        // The next page is kept only if it is the same question object. Otherwise the later pages
        // are dropped. For example, with pages [Q1, Q3, Q5] on page 0 and an answer that now leads
        // to Q2, the pages become [Q1, Q2].
        if (pages.size() <= current + 1 || pages.get(current + 1) != next) {
            // pages is the survey's activeQuestions, so the dropped questions are no longer
            // reported.
            while (pages.size() > current + 1) {
                pages.remove(pages.size() - 1);
            }
            pagerAdapter.truncateAfter(viewPager, current);
            pages.add(next);
            pagerAdapter.addView(createQuestionView(next));
        }
        viewPager.setCurrentItem(current + 1);
    }
}
