package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The list is null until setQuestions is called, and the getter hands out the stored list itself
 * rather than a copy.
 */
public class QuestionList implements Serializable {
    private ArrayList<AnswerOption> questions;

    public ArrayList<AnswerOption> getQuestions() {
        return this.questions;
    }

    public void setQuestions(ArrayList<AnswerOption> questions) {
        this.questions = questions;
    }
}
