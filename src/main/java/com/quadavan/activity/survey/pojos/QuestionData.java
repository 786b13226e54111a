/*
 * Holds one survey question with its options and the user's answer, and tracks whether a required
 * question's answer has changed. Each setAnswered call runs checkChanged. That check snapshots the
 * current answer into a private baseline and compares it with the previous snapshot; the baseline
 * is scores, flagged option indices, a single index or text, depending on the question type. A
 * difference on a required question sets the changed flag, which stays set until
 * setChanged(false). clone deep-copies the option list, so a copy can be edited without touching
 * the original.
 */
package com.quadavan.activity.survey.pojos;

import com.quadavan.activity.survey.QuestionType;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class QuestionData implements Serializable, Cloneable {

    public QuestionType type;
    public String questionId = "";
    public ArrayList<OptionData> options;
    public String text = "";
    public String answerText = "";
    public String description = "";
    public String placeholder = "";
    public int rating = 0;
    public boolean multiple = false;
    public int sortOrder = 0;

    private String tag = "";
    /**
     * Only raised by setAnswered; nothing here lowers it except setChanged.
     */
    private boolean changed;
    private boolean answered;
    private boolean required;
    /**
     * Baseline for single-selection and image types: the index of the first flagged option, or
     * null if no option is flagged or no check has run yet.
     */
    private Integer lastSelectedIndex;
    /**
     * Baseline shared by two branches. For rating types it holds the previous truncated scores;
     * for multiple selection it holds the previous flagged indices. Null until the first check.
     */
    private ArrayList<Integer> selectedIndices = null;
    /**
     * Baseline for text questions; null means no text has been recorded yet.
     */
    private String previousText = null;

    public QuestionType getType() {
        return type;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean getAnswered() {
        return answered;
    }

    public boolean getMultiple() {
        return multiple;
    }

    public int getRating() {
        return rating;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setOptions(ArrayList<OptionData> options) {
        this.options = options;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAnswered(boolean answered) {
        // checkChanged must run before answered is stored. It moves the baseline forward on every
        // call, even when it returns false.
        if (checkChanged(answered))
            this.changed = true;
        this.answered = answered;
    }

    /**
     * Compares the current answer with the one recorded at the previous call
     * and records the current one.
     *
     * @param answered
     * @return boolean true if the question is required and its answer differs from the recorded one
     */
    private boolean checkChanged(boolean answered) {
        boolean result = false;
        // getType() must be non-null, because a switch on a null enum throws NullPointerException.
        // Q_UNKNOWN and other unlisted types report no change.
        switch (getType()) {
            case Q_RATING:
            case Q_RATING_MULTIPLE:
            case Q_SLIDER_RATING:
            case Q_MULTIPLE_SLIDER:
            case Q_EMOJI_RATING:
            case Q_MULTIPLE_EMOJI:
            case Q_NPS_RATING:
                // Rating types need a non-null options list, unlike the other branches, which
                // check for null. The first call counts as a change. Later calls compare scores
                // position by position: a previous [4, 2] against a current [4, 3] is a change.
                int score;
                ArrayList<Integer> answerList = new ArrayList<Integer>();
                for (int opt = 0; opt < options.size(); opt++) {
                    score = (int) options.get(opt).getScore();
                    answerList.add(score);
                }
                result = true;
                if (selectedIndices != null) {
                    result = false;
                    for (int index = 0; index < selectedIndices.size(); index++) {
                        if (selectedIndices.get(index) != answerList.get(index)) {
                            result = true;
                            break;
                        }
                    }
                }
                // The new scores become the baseline whether or not they differed.
                selectedIndices = answerList;
                break;
            case Q_MULTIPLE_SELECTION_WITHOUT_FREE_FORM:
            case Q_MULTIPLE_SELECTION_WITH_FREE_FORM:
                if (options != null) {
                    boolean status = false;
                    ArrayList<Integer> answerIndices = new ArrayList<Integer>();
                    // Collects the positions of options whose hidden flag is set: flags [false,
                    // true, true] give [1, 2].
                    for (int opt = 0; opt < options.size(); opt++) {
                        if (options.get(opt).hidden)
                            answerIndices.add(opt);
                    }
                    // With equal sizes and unique positions, finding every current position in the
                    // baseline means the two sets match, so order does not matter: [2, 1] against
                    // [1, 2] is no change.
                    if (selectedIndices != null && selectedIndices.size() == answerIndices.size()) {
                        for (Integer index : answerIndices) {
                            boolean isSelected = false;
                            for (Integer selectedIndex : selectedIndices) {
                                if (selectedIndex == index) {
                                    isSelected = true;
                                    break;
                                }
                            }
                            if (isSelected == false) {
                                status = true;
                                break;
                            }
                        }
                    } else if (selectedIndices == null) {
                        if (answerIndices.size() > 0) {
                            status = true;
                        }
                    } else {
                        status = true;
                    }
                    if(status) {
                        result = true;
                    }
                    selectedIndices = answerIndices;
                }
                break;
            // Text questions compare the answer text. The first call counts as a change, and later
            // calls count only if the text has changed.
            case Q_TEXT:
                // If answerText is null on the first call, previousText stays null, so the next
                // call is again treated as the first.
                if (previousText == null) {
                    result = true;
                    previousText = answerText;
                } else {
                    if (previousText.equals(answerText)) {
                        result = false;
                    } else {
                        previousText = answerText;
                        result = true;
                    }
                }
                break;
            case Q_SINGLE_SELECTION_WITHOUT_FREE_FORM:
            case Q_SINGLE_SELECTION_WITH_FREE_FORM:
            case Q_IMAGE_BASED_QUESTION:
            case Q_ANSWER_CONTAINS_IMAGE:
            case Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER:
                if (options != null) {
                    Integer current = null;
                    // Only the first flagged option counts; any later flagged options are ignored.
                    for (int opt = 0; opt < options.size(); opt++) {
                        if (options.get(opt).hidden) {
                            current = opt;
                            break;
                        }
                    }
                    // With no flagged option, both indices stay null and every call reports a
                    // change, so options [false, false] seen twice in a row still give true.
                    result = (lastSelectedIndex == null || lastSelectedIndex != current);
                    lastSelectedIndex = current;
                }
                break;
            default:
                break;
        }
        // Only required questions report a change, yet the baselines above are updated for
        // optional questions too.
        if (required) {
            return result;
        }
        return false;
    }

    public ArrayList<OptionData> getOptions() {
        return options;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getText() {
        return text;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so selectedIndices starts out shared with the
        // original. checkChanged only replaces that list and never mutates it, so the sharing does
        // not carry edits between copies.
        QuestionData cloneQuestionData = (QuestionData) super.clone();
        // The option list is rebuilt from cloned options, so changing a copy's options leaves the
        // original's untouched; a null list stays null.
        if (this.options != null) {
            cloneQuestionData.options = new ArrayList<OptionData>();
            Iterator<OptionData> iterator = options.iterator();
            while (iterator.hasNext()) {
                OptionData optionData = iterator.next();
                cloneQuestionData.options.add((OptionData) optionData.clone());
            }
        }
        return cloneQuestionData;
    }
}
