/*
 * Lists trivia question types with their integer codes; nameForValue maps a code back to its
 * constant's name.
 */
package com.quadavan.activity.trivia;

public enum QuestionType {

    Q_SINGLE_SELECTION_WITHOUT_FREE_FORM(3),
    Q_IMAGE_BASED_QUESTION(12),
    Q_ANSWER_CONTAINS_IMAGE(13),
    Q_IMAGE_IN_BOTH_QUESTION_AND_ANSWER(14);

    private final int value;

    QuestionType(int newValue) {
        value = newValue;
    }

    public static String nameForValue(int value) {
        for (QuestionType type : values()) {
            if (value == type.value) {
                return type.name();
            }
        }
        // A code that matches no constant, such as 0, gives null rather than throwing.
        return null;
    }

    public int getValue() {
        return value;
    }
}
