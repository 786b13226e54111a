/*
 * A RecyclerView adapter for a rating question, with one BKSurveyRatingResponseRow per option.
 * Rows are built with the first option and then bound by index to their own option and position.
 */
package com.quadavan.uicomponents;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;
import com.quadavan.activity.survey.views.BKSurveyRatingResponseRow;
import com.quadavan.callback.OptionSelectedCallback;

public class SurveyRatingAdapter extends
        RecyclerView.Adapter<SurveyRatingAdapter.RatingViewHolder> {
    private final OptionSelectedCallback callback;
    private final QuestionData question;
    /**
     * Stays 0 when reading the options throws, so the list shows no rows.
     */
    private int optionCount = 0;

    public class RatingViewHolder extends RecyclerView.ViewHolder {

        private BKSurveyRatingResponseRow row;

        public RatingViewHolder(BKSurveyRatingResponseRow itemView) {
            super(itemView);
            this.row = itemView;
        }

        void bind(OptionData option, int index) {
            row.setOption(option);
            row.setIndex(index);
        }
    }

    public SurveyRatingAdapter(QuestionData q, OptionSelectedCallback callback) {
        this.question = q;
        this.callback = callback;

        try {
            this.optionCount = question.getOptions().size();
        } catch (Exception ex) {
            // options missing
        }
    }

    @Override
    public int getItemCount() {
        return optionCount;
    }

    @Override
    public RatingViewHolder onCreateViewHolder(ViewGroup parent, int index) {
        // Every row is created with option 0, or with null when the options cannot be read.
        // onBindViewHolder then sets the real option.
        OptionData option = null;
        try {
            option = question.getOptions().get(0);
        } catch (Exception ex) {
            // options missing
        }

        BKSurveyRatingResponseRow row = new BKSurveyRatingResponseRow(
                parent.getContext(), question, option, callback);

        RatingViewHolder holder = new RatingViewHolder(row);
        return holder;
    }

    @Override
    public void onBindViewHolder(RatingViewHolder holder, int index) {
        // The options list is read live, and the index must stay below the count taken at
        // construction.
        holder.bind(this.question.getOptions().get(index), index);
    }

}
