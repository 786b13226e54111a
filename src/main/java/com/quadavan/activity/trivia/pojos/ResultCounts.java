/*
 * Plain serializable settings holder for one trivia question, attached to a QuestionGroup through
 * setCounts. It holds selection type, score type, score value, scoring logic, a maximum option
 * count and an options-exhaust string. Nothing here checks ranges or ties the values together.
 */
package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;

/**
 * A question's question_settings. Every number is a boxed Integer and starts null, so
 * arithmetic on an unset one throws NullPointerException.
 */
public class ResultCounts implements Serializable {
    private Integer selectionType;
    private Integer scoreType;
    private Integer scoreValue;
    private Integer scoringLogic;
    private Integer maxOptions;
    /**
     * Unlike the other settings this one is a String; it also starts null.
     */
    private String optionsExhaust;

    /**
     * Returned boxed; comparing it with a primitive int unboxes it and throws while it is unset.
     */
    public Integer getMaxOptions() {
        return this.maxOptions;
    }

    public void setMaxOptions(Integer maxOptions) {
        this.maxOptions = maxOptions;
    }

    public void setOptionsExhaust(String optionsExhaust) {
        this.optionsExhaust = optionsExhaust;
    }

    public String getOptionsExhaust() {
        return this.optionsExhaust;
    }

    public void setScoreType(Integer scoreType) {
        this.scoreType = scoreType;
    }

    public Integer getScoreType() {
        return this.scoreType;
    }

    public void setScoreValue(Integer scoreValue) {
        this.scoreValue = scoreValue;
    }

    public Integer getScoreValue() {
        return this.scoreValue;
    }

    public void setScoringLogic(Integer scoringLogic) {
        this.scoringLogic = scoringLogic;
    }

    public Integer getScoringLogic() {
        return this.scoringLogic;
    }

    public void setSelectionType(Integer selectionType) {
        this.selectionType = selectionType;
    }

    public Integer getSelectionType() {
        return this.selectionType;
    }
}
