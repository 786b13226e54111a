/*
 * Plain serializable holder for one answer or grade entry: text and alt text, a reward type, a
 * grade string, boxed minimum and maximum scores and a count. QuestionList keeps a list of these.
 */
package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;

/**
 * All numeric fields are boxed and start as null, so unboxing an unset maxScore, minScore or count
 * throws NullPointerException.
 */
public class AnswerOption implements Serializable {
    private String answerText;
    private String altText;
    private String rewardType;
    private Integer maxScore;
    private Integer minScore;
    private Integer count;

    private String grade;

    public Integer getCount() {
        return this.count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public String getAnswerText() {
        return this.answerText;
    }

    public void setMaxScore(Integer maxScore) {
        this.maxScore = maxScore;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public Integer getMaxScore() {
        return this.maxScore;
    }

    public void setMinScore(Integer minScore) {
        this.minScore = minScore;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public Integer getMinScore() {
        return this.minScore;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getGrade() {
        return this.grade;
    }

    public String getAltText() {
        return this.altText;
    }

    public String getRewardType() {
        return this.rewardType;
    }

    @Override
    public boolean equals(Object other) {
        // Delegates to Object.equals, so two instances are equal only when they are the same
        // object, whatever their fields hold. hashCode is not overridden, so the two stay
        // consistent.
        return super.equals(other);
    }
}
