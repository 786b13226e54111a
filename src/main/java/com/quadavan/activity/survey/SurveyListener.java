/*
 * Callback interface with one method for showing and one for hiding.
 */
package com.quadavan.activity.survey;

public interface SurveyListener {
    void onShow();

    void onHide();
}
