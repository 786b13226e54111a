package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The list is null until setGrades is called, and the getter hands out the stored list itself
 * rather than a copy.
 */
public class QuestionList implements Serializable {
    private ArrayList<AnswerOption> grades;

    public ArrayList<AnswerOption> getGrades() {
        return this.grades;
    }

    public void setGrades(ArrayList<AnswerOption> grades) {
        this.grades = grades;
    }
}
