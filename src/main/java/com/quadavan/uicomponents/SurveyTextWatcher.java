/*
 * Copies an edit field's trimmed text into the survey model after each change. For Q_TEXT
 * questions it also marks the question answered when the text is non-empty. inputType 1 stores the
 * text as the option's value. inputType 2 and 3 store it as the question's answer text. Any other
 * value stores nothing.
 */
package com.quadavan.uicomponents;

import android.text.Editable;
import android.text.TextWatcher;

import com.quadavan.activity.survey.QuestionType;
import com.quadavan.activity.survey.pojos.OptionData;
import com.quadavan.activity.survey.pojos.QuestionData;

public class SurveyTextWatcher implements TextWatcher {
    private OptionData option;
    private final QuestionData question;
    private final int inputType;

    public SurveyTextWatcher(QuestionData q, OptionData option, int inputType) {
        this.option = option;
        this.question = q;
        this.inputType = inputType;
    }

    /**
     * Lets the same watcher follow a different option. Only case 1 reads it.
     */
    public void setOption(OptionData option) {
        this.option = option;
    }

    @Override
	public void afterTextChanged(Editable s) {

		// Trimming turns "  ok " into "ok", and input of only spaces counts as empty, so the
		// question is not answered.
		String value = s.toString().trim();
		if (question != null
                && question.getType() == QuestionType.Q_TEXT) {
			// for text questions, answered means non-empty input
			if (value.length() > 0) {
				((QuestionData) question).setAnswered(true);
			} else {
				((QuestionData) question).setAnswered(false);
			}
		}

		switch (inputType) {
		case 1:
			// Case 1 requires a non-null option.
			this.option.setValue(value);
			break;

		case 2:
			if (question != null) {
				// Cases 2 and 3 store the text as the question's answer text.
				this.question.setAnswerText(value);
			}
			break;
		case 3:
			if (question != null) {
				this.question.setAnswerText(value);
			}
			break;
		}
	}

	/**
	 * Only afterTextChanged does any work, and the other two callbacks are empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

        /*
         * (non-Javadoc)
         *
         * @see
         * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
         * int, int)
         */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
