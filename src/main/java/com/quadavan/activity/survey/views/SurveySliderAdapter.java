/*
 * Supplies the rows of a slider question to a RecyclerView, one row per option of a single
 * QuestionData. The constructor caches the option count. onCreateViewHolder builds a
 * BKSurveySliderResponseRow from the question, the first option and the callback. onBindViewHolder
 * hands the option at each position to the holder, which may seed a starting score before binding
 * the row and tagging it with its index.
 */
package com.quadavan.activity.survey.views;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadavan.callback.OptionSelectedCallback;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;

public class SurveySliderAdapter extends RecyclerView.Adapter<SurveySliderAdapter.SurveySliderViewHolder> {
    private final OptionSelectedCallback callback;
    private final QuestionData question;
    /**
     * Stays 0 when the question or its option list can't be read, so the list shows no rows
     * instead of failing.
     */
    private int itemCount = 0;

    public SurveySliderAdapter(QuestionData question, OptionSelectedCallback callback) {
        this.question = question;
        try {
            // Read once here, so options added or removed afterwards don't change getItemCount.
            this.itemCount = question.getOptions().size();
        } catch (Exception e) {
            // do nothing

        }
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public SurveySliderAdapter.SurveySliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        OptionData optionsData = null;
        try {
            // Every new row gets the first option, or null when the list is empty. The option for
            // its own position arrives later through bind.
            optionsData = question.getOptions().get(0);
        } catch (Exception e) {
        }

        BKSurveySliderResponseRow textBasedRow = new BKSurveySliderResponseRow(parent.getContext(), question,
                optionsData, callback);
        SurveySliderAdapter.SurveySliderViewHolder textBasedOptionViewHolder = new SurveySliderAdapter.SurveySliderViewHolder(
                textBasedRow);
        return textBasedOptionViewHolder;
    }

    @Override
    public void onBindViewHolder(SurveySliderAdapter.SurveySliderViewHolder holder, final int position) {
        holder.bind(question.getOptions().get(position), position);
    }

    public class SurveySliderViewHolder extends RecyclerView.ViewHolder {


        private BKSurveySliderResponseRow row;

        public SurveySliderViewHolder(BKSurveySliderResponseRow row) {
            super(row);
            this.row = row;
        }

        void bind(OptionData optionData, int index) {
            try {
                // an unset score starts in the middle of the range; a 0 the user chose stays
                if (!question.getAnswered() && (int) optionData.getScore() == 0) {
                    // For example, position 0 and weight 10 give a starting score of 5.
                    optionData.setScore((optionData.getPosition()+optionData.getWeight())/2);
                }
            } catch (Exception e) {
            }
            row.bind(optionData);
            // Records the adapter position on the row after its content is bound.
            row.setIndex(index);
        }
    }
}
