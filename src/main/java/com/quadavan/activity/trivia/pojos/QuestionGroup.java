/*
 * Serializable holder for one question inside a trivia activity; TriviaQuestion keeps these in its
 * groups list. It holds the id, text and images, the response items, the type, points, the
 * ResultCounts settings, an attempt counter, a timer length and flags for enabled, answered,
 * correct, required and submitted. No method checks or derives anything: each accessor reads or
 * writes one field, and three setters drop their argument.
 */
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
    /**
     * Starts at 0 and changes only through setAttemptCount; nothing here increments it.
     */
    private int attemptCount = 0;
    /**
     * Groups start enabled. correct, answered, required and submitted start false.
     */
    private boolean enabled = true;
    private boolean correct;
    /**
     * items, type, points and counts start null; getPoints unboxing an unset value throws.
     */
    private ArrayList<ResponseItem> items;
    private QuestionType type;
    private Integer points;
    private ResultCounts counts;
    private boolean answered;
    /**
     * Both image fields start as "" rather than null. questionImage is set in the constructor and
     * questionImageUrl at its declaration, so a group with no image reads an empty string.
     */
    private String questionImage;
    private boolean required;
    private boolean submitted;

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

    public boolean isAnswered() {
        return this.answered;
    }

    public boolean isCorrect() {
        return this.correct;
    }

    public boolean isRequired() {
        return this.required;
    }

    public boolean isSubmitted() {
        return this.submitted;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Integer getPoints() {
        return this.points;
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

    public void setPoints(Integer points) {
        this.points = points;
    }

    /**
     * The body is empty: the value is discarded and nothing can read it back.
     */
    public void setPlaceholder(String placeholder) {

    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getItems.
     */
    public void setItems(ArrayList<ResponseItem> items2) {
        this.items = items2;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public ResultCounts getCounts() {
        return this.counts;
    }

    public void setTimerSeconds(int timerSeconds) {
        this.timerSeconds = timerSeconds;
    }

    /**
     * Passing null replaces the "" default, so getQuestionText can then return null.
     */
    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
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

    /**
     * The body is empty; no dirty state is stored.
     */
    public void setDirty(boolean dirty) {
    }

    public String getQuestionId() {
        return this.questionId;
    }

    public void setQuestionImageUrl(String questionImageUrl) {
        this.questionImageUrl = questionImageUrl;
    }

    /**
     * The body is empty; no focus state is stored.
     */
    public void setFocused(boolean focused) {
    }

    public String getQuestionImage() {
        return this.questionImage;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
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
