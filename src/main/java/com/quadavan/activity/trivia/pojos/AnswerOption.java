package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;

/**
 * All numeric fields are boxed and start as null, so unboxing an unset maxScore, minScore or score
 * throws NullPointerException.
 */
public class AnswerOption implements Serializable {
    private String answerText;
    private String altText;
    private String imageUrl;
    private Integer maxScore;
    private Integer minScore;
    private Integer score;

    private String grade;

    public Integer getScore() {
        return this.score;
    }

    public void setScore(Integer score) {
        this.score = score;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGrade() {
        return this.grade;
    }

    public String getAltText() {
        return this.altText;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other);
    }
}
