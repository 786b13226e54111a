/*
 * Static helpers for the survey screens. Two of them wrap BKSdk's stored-value calls so that no
 * exception escapes. The other two classify a QuestionType by whether it takes free-form text and
 * whether it allows only one choice.
 */
package com.quadavan.activity.survey;

import com.quadavan.BKSdk;

public class SurveyUtils {

    public static String readValue(String key) {
        // Any exception, runtime ones included, becomes null, so callers must handle null and
        // cannot tell a failure from other null results.
        try {
            return BKSdk.getStoredValue(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean hasFreeForm(QuestionType type) {
        boolean hasForm = false;
        // A null type throws NullPointerException at the switch; every unlisted type leaves the
        // result false.
        switch (type) {
            case Q_SINGLE_SELECTION_WITH_FREE_FORM:
            case Q_MULTIPLE_SELECTION_WITH_FREE_FORM:
                hasForm = true;
        }
        return hasForm;
    }

    public static void removeValue(String key) {
        try {
            BKSdk.removeStoredValue(key);
        } catch (Exception ignored) {
        }
    }

    public static boolean isSingleChoice(QuestionType type) {
        boolean isSingle;
        switch (type) {
            case Q_SINGLE_SELECTION_WITH_FREE_FORM:
            case Q_SINGLE_SELECTION_WITHOUT_FREE_FORM:
                isSingle = true;
                break;
            default:
                isSingle = false;
        }
        return isSingle;
    }

}
