package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;
import java.util.ArrayList;

import com.quadavan.activity.trivia.QuestionType;

/**
 * One question group inside a trivia question. questionId and questionText are public and can be
 * changed without the setters.
 */
public class QuestionGroup implements Serializable {
    public String questionId = "";
    public String questionText = "";
    private int attemptCount = 0;
    /**
     * Groups start enabled. visible, valid, required and skippable start false.
     */
    private boolean enabled = true;
    private boolean visible;
    /**
     * items, type, weight and counts start null; getWeight unboxing an unset value throws.
     */
    private ArrayList<ResponseItem> items;
    private QuestionType type;
    private Integer weight;
    private ResultCounts counts;
    private boolean valid;
    private String questionImage;
    private boolean required;
    private boolean skippable;

    private String questionImageUrl = "";
    /**
     * The question's timer length in seconds; it stays 0 when the activity has no timer settings.
     */
    private int timerSeconds;

    public QuestionGroup() {
        this.questionImage = "";
    }
    public ArrayList<ResponseItem> getItems() {
        return this.items;
    }

    public QuestionType getType() {
        return this.type;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isRequired() {
        return this.required;
    }

    public boolean isSkippable() {
        return this.skippable;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Integer getWeight() {
        return this.weight;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public void setCounts(ResultCounts counts) {
        this.counts = counts;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    /**
     * This setter, setDirty and setFocused discard their argument; no state changes.
     */
    public void setPlaceholder(String placeholder) {

    }

    public void setItems(ArrayList<ResponseItem> items2) {
        this.items = items2;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public ResultCounts getCounts() {
        return this.counts;
    }

    public void setTimerSeconds(int timerSeconds) {
        this.timerSeconds = timerSeconds;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getAttemptCount() {
        return this.attemptCount;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getQuestionText() {
        return this.questionText;
    }

    public void setQuestionImage(String questionImage) {
        this.questionImage = questionImage;
    }

    public void setDirty(boolean dirty) {
    }

    public String getQuestionId() {
        return this.questionId;
    }

    public void setQuestionImageUrl(String questionImageUrl) {
        this.questionImageUrl = questionImageUrl;
    }

    public void setFocused(boolean focused) {
    }

    public String getQuestionImage() {
        return this.questionImage;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public String getQuestionImageUrl() {
        return this.questionImageUrl;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTimerSeconds() {
        return this.timerSeconds;
    }
}
