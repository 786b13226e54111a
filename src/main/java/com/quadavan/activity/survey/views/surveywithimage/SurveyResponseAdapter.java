/*
 * Shows one survey question's options in a RecyclerView, one row per option, and turns a choice
 * into a single-choice answer on the question. onCreateViewHolder builds either an image-response
 * row or an image-option row, chosen by the question's type, and wraps it in the matching holder.
 * onBindViewHolder passes each option and its position to that holder. Rows are given the adapter
 * itself. selectOption changes the shared option objects in place, redraws every row, marks the
 * question answered and then tells the callback.
 */
package com.quadavan.activity.survey.views.surveywithimage;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activitymanager.ActivityData;
import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.utils.BKUtilLogger;

public class SurveyResponseAdapter extends RecyclerView.Adapter {

    private final OptionSelectedCallback callback;

    private final QuestionData question;

    /**
     * Taken once from the option list in the constructor, so options added to or removed from that
     * list afterwards are not counted.
     */
    private int itemCount;

    private final SurveyData surveyData;

    private final ActivityData controller;

    public SurveyResponseAdapter(QuestionData question, OptionSelectedCallback callback, SurveyData surveyData, ActivityData controller) {
        this.question = question;
        this.itemCount = question.getOptions().size();
        this.callback = callback;
        this.surveyData = surveyData;
        this.controller = controller;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, the question's type code, so all rows in one list
        // share one holder class.
        return question.getType().getCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        OptionData data = question.getOptions().get(i);
        // The holder class is picked here by trivia QuestionType values 13 and 14, while
        // onCreateViewHolder picked it by survey QuestionType codes. The cast holds only when both
        // choices give the same class for a view type.
        if (viewHolder.getItemViewType() == com.quadavan.activity.trivia.QuestionType.Q_ANSWER_CONTAINS_IMAGE.getValue() || viewHolder.getItemViewType() == com.quadavan.activity.trivia.QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER.getValue()) {
            ((ImageResponseViewHolder) viewHolder).bind(data, i);
        } else {
            ((ImageOptionViewHolder) viewHolder).bind(data, i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        // Image-answer types get a row built with the survey data and controller; every other type
        // gets an option row that is also handed the question.
        if (viewType == QuestionType.Q_ANSWER_CONTAINS_IMAGE.getCode() || viewType == QuestionType.Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER.getCode()) {
            BKSurveyResponseImageRow row = new BKSurveyResponseImageRow(viewGroup.getContext(), this, surveyData, controller);
            holder = new ImageResponseViewHolder(row);
        } else {
            BKSurveyImageOptionsResponseRow row = new BKSurveyImageOptionsResponseRow(viewGroup.getContext(), this, question, surveyData);
            holder = new ImageOptionViewHolder(row);
        }
        return holder;
    }

    /**
     * The chosen option keeps the flags it already has, and its hidden flag becomes the question's
     * answered state. Options are compared by reference, so a distinct object with equal content
     * is still reset.
     */
    public void selectOption(OptionData data) {
        // Reset every option other than the chosen one before refreshing the list
        for (int j = 0; j < question.getOptions().size(); j++) {
            OptionData option = question.getOptions().get(j);
            if (option != data) {
                option.setHidden(false);
                option.setSelected(false);
            }
        }
        // Redraws after the reset so each row rebinds with the cleared flags; the callback fires
        // last, once answered has been set.
        notifyDataSetChanged();
        question.setAnswered(data.getHidden());
        BKUtilLogger.showInfoLog("bk_test", "question answered:" + question.getAnswered() + " index:");
        callback.onResponseReceived();
    }

    public class ImageOptionViewHolder extends RecyclerView.ViewHolder {

        private BKSurveyImageOptionsResponseRow row;

        public ImageOptionViewHolder(BKSurveyImageOptionsResponseRow row) {
            super(row);
            this.row = row;
        }

        /**
         * bind runs a second time after setIndex, so the last bind happens with the row already
         * holding this position.
         */
        void bind(OptionData option, int index) {
            this.row.bind(option);
            this.row.setIndex(index);
            this.row.bind(option);
        }
    }

    public class ImageResponseViewHolder extends RecyclerView.ViewHolder {

        private BKSurveyResponseImageRow row;

        public ImageResponseViewHolder(BKSurveyResponseImageRow row) {
            super(row);
            this.row = row;
        }


        /**
         * Same order as the option holder: bind, then setIndex, then bind again with the index in
         * place.
         */
        void bind(OptionData option, int index) {
            this.row.bind(option);
            this.row.setIndex(index);
            this.row.bind(option);
        }
    }
}
