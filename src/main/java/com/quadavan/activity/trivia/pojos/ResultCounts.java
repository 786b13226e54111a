package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;

/**
 * Every count is a boxed Integer and starts null, so arithmetic on an unset count throws
 * NullPointerException. Nothing checks that the parts add up to totalCount.
 */
public class ResultCounts implements Serializable {
    private Integer totalCount;
    private Integer skipCount;
    private Integer wrongCount;
    private Integer partialCount;
    private Integer correctCount;
    private String label;

    public Integer getCorrectCount() {
        return this.correctCount;
    }

    public void setCorrectCount(Integer correctCount) {
        this.correctCount = correctCount;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setSkipCount(Integer skipCount) {
        this.skipCount = skipCount;
    }

    public Integer getSkipCount() {
        return this.skipCount;
    }

    public void setWrongCount(Integer wrongCount) {
        this.wrongCount = wrongCount;
    }

    public Integer getWrongCount() {
        return this.wrongCount;
    }

    public void setPartialCount(Integer partialCount) {
        this.partialCount = partialCount;
    }

    public Integer getPartialCount() {
        return this.partialCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getTotalCount() {
        return this.totalCount;
    }
}
