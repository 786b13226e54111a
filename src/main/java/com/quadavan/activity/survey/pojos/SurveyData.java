/*
 * Holds one survey's settings, texts and questions as a serialisable bean. It only stores values:
 * no method reads one field to compute another. Setters keep the caller's list objects rather than
 * copies, so later changes to those lists show through the getters. Public fields such as
 * submitted and message can be changed directly as well as through their accessors.
 */
package com.quadavan.activity.survey.pojos;

import java.io.Serializable;
import java.util.ArrayList;

public class SurveyData implements Serializable {

    /**
     * Private fields without an initialiser start as null, false or 0, unlike the public text
     * fields below, which start as empty strings.
     */
    private String language;
    private String title;
    private String subtitle;
    private int version;
    private boolean finished;
    private boolean enabled;
    private boolean hasLogic;
    private boolean shown;
    private boolean completed;
    private String url;
    private String name;
    /**
     * Two question lists are stored independently; nothing here keeps activeQuestions in step with
     * questions.
     */
    public ArrayList<QuestionData> questions;
    public ArrayList<QuestionData> activeQuestions;
    /**
     * Public and also exposed through getSubmitted and setSubmitted, so both paths change the same
     * flag.
     */
    public boolean submitted = false;
    public String message = "";
    public String footer = "";
    public String caption = "";
    /** Button labels from the payload; empty means the screen's default. */
    public String nextLabel = "";
    public String previousLabel = "";
    public String submitLabel = "";

    public boolean getShown() {
        return shown;
    }

    public String getTitle() {
        return title;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getFinished() {
        return finished;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Stores the given list itself, so a later change to it by the caller is visible through
     * getActiveQuestions.
     */
    public void setActiveQuestions(ArrayList<QuestionData> activeQuestions) {
        this.activeQuestions = activeQuestions;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean getSubmitted() {
        return submitted;
    }

    public ArrayList<QuestionData> getActiveQuestions() {
        return activeQuestions;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Keeps the caller's list object; no copy is made and null is stored as given.
     */
    public void setQuestions(ArrayList<QuestionData> questions) {
        this.questions = questions;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getUrl() {
        return url;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getVersion() {
        return version;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setHasLogic(boolean hasLogic) {
        this.hasLogic = hasLogic;
    }

    public String getMessage() {
        return message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getCaption() {
        return caption;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public String getLanguage() {
        return language;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public boolean getCompleted() {
        return completed;
    }

    public String getName() {
        return name;
    }

    public ArrayList<QuestionData> getQuestions() {
        return questions;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public boolean getHasLogic() {
        return hasLogic;
    }

}
