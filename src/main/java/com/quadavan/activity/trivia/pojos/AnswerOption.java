package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;

/**
 * All numeric fields are boxed and start as null, so unboxing an unset position, id or score
 * throws NullPointerException.
 */
public class AnswerOption implements Serializable {
    private String answerText;
    private String altText;
    private String imageUrl;
    private Integer position;
    private Integer id;
    private Integer score;

    private String label;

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

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getPosition() {
        return this.position;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public Integer getId() {
        return this.id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLabel() {
        return this.label;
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
