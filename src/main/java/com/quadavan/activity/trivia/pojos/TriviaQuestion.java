/*
 * Carries one trivia activity's settings, content and results. These cover its texts and button
 * labels, colours for right and wrong answers, timer and layout flags, the QuestionGroup list,
 * AnswerOption grades inside a QuestionList, scores, and the current position while answering. The
 * thank-you message, the description and the submit, previous and next labels are stored in fields
 * inherited from SurveyData rather than in its own. No method computes anything: each accessor
 * reads or writes one field, and setRewardUser and setNote drop their argument.
 */
package com.quadavan.activity.trivia.pojos;

import java.io.Serializable;
import java.util.ArrayList;

import com.quadavan.activity.survey.pojos.SurveyData;

import org.json.JSONObject;

/**
 * Extends SurveyData, so the same object can be passed where survey data is expected. String
 * fields default to "" except tag, questionText, scoreLabel, responseLabel, gradeLabel,
 * descImage and imagePath, which default to null.
 */
public class TriviaQuestion extends SurveyData implements Serializable {
    private String leaderBoardType = "";
    private String tag;
    private String correctAnswerColor = "";
    private String wrongAnswerColor = "";
    /**
     * The three score fields are primitive ints starting at 0, unlike AnswerOption's boxed scores,
     * so reading them never throws.
     */
    private int totalScore = 0;
    private int maxScore = 0;
    private int points = 0;
    private String grade = "";
    private String gradeAltText = "";
    private boolean resultsShown = false;
    private int responseTime;
    private boolean responseMandatory;

    /**
     * Stored as given; the setter keeps the caller's JSONObject, so later changes to that object
     * show through getJsonPayload.
     */
    private JSONObject jsonPayload;
    private String descImageUrl = "";
    /**
     * Null until setSelectedIndexes. The setter keeps the caller's array, so writing into that
     * array changes what getSelectedIndexes returns.
     */
    private int[] selectedIndexes;
    /**
     * Both timer flags start false. Nothing here ties perQuestionTimer to timerEnabled, so either
     * can be set without the other.
     */
    private boolean timerEnabled = false;
    private boolean perQuestionTimer = false;
    private ArrayList<QuestionGroup> groups;
    private String questionText;
    /**
     * Kept separately from each QuestionGroup's own timerSeconds; setting one never changes the
     * other.
     */
    private int timerSeconds = 0;
    private String scoreLabel;
    private String responseLabel;
    private String gradeLabel;
    private String descImage;
    private String imagePath;
    /**
     * Null until setQuestionList; the QuestionList's own grades list is also null until its
     * setGrades runs.
     */
    private QuestionList questionList;
    private String continueLabel = "";
    private String leaderBoardTitle = "";
    private String linkedActionTag = "";
    private boolean allowSkip;
    private boolean fullScreen;
    private boolean floatButton;
    private boolean tabletLayout;
    /**
     * True while the questions are being answered: set when they are shown, cleared on submit.
     */
    private boolean inProgress;
    /**
     * Starts at 0. Nothing here bounds it by the size of groups, so code indexing groups with it
     * must check the range itself.
     */
    private int currentIndex;

    /**
     * Only responseTime is set here, and to 0. Every other field keeps its declared default, so
     * groups, questionList, jsonPayload and selectedIndexes stay null until set.
     */
    public TriviaQuestion() {
        this.responseTime = 0;
    }

    public int getResponseTime() {
        return this.responseTime;
    }

    /**
     * The body is empty: the argument is dropped and no field records it.
     */
    public void setRewardUser(boolean rewardUser) {
    }

    public void setScoreLabel(String scoreLabel) {
        this.scoreLabel = scoreLabel;
    }

    public String getCorrectAnswerColor() {
        return this.correctAnswerColor;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public int getPoints() {
        return this.points;
    }

    public void setWrongAnswerColor(String wrongAnswerColor) {
        this.wrongAnswerColor = wrongAnswerColor;
    }

    public String getDescImage() {
        return this.descImage;
    }

    public String getDescImageUrl() {
        return this.descImageUrl;
    }

    public String getGradeLabel() {
        return this.gradeLabel;
    }

    public String getGrade() {
        return this.grade;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public int[] getSelectedIndexes() {
        return this.selectedIndexes;
    }

    public String getLeaderBoardType() {
        return this.leaderBoardType;
    }

    public int getMaxScore() {
        return this.maxScore;
    }

    public String getResponseLabel() {
        return this.responseLabel;
    }

    public boolean isResponseMandatory() {
        return this.responseMandatory;
    }

    public JSONObject getJsonPayload() {
        return this.jsonPayload;
    }

    public String getGradeAltText() {
        return this.gradeAltText;
    }

    public String getScoreLabel() {
        return this.scoreLabel;
    }

    public int getTimerSeconds() {
        return this.timerSeconds;
    }

    public String getQuestionText() {
        return this.questionText;
    }

    public int getTotalScore() {
        return this.totalScore;
    }

    /**
     * Returns the stored list itself, null until setGroups. Adding to or removing from it changes
     * this object's groups.
     */
    public ArrayList<QuestionGroup> getGroups() {
        return this.groups;
    }

    public String getWrongAnswerColor() {
        return this.wrongAnswerColor;
    }

    public boolean isResultsShown() {
        return this.resultsShown;
    }

    public boolean isTimerEnabled() {
        return this.timerEnabled;
    }

    public boolean isPerQuestionTimer() {
        return this.perQuestionTimer;
    }

    public void setQuestionList(QuestionList list) {
        this.questionList = list;
    }

    public void setJsonPayload(JSONObject jsonPayload) {
        this.jsonPayload = jsonPayload;
    }

    public void setSelectedIndexes(int[] selectedIndex) {
        this.selectedIndexes = selectedIndex;
    }

    public void setResponseTime(int responseTime) {
        this.responseTime = responseTime;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setGroups(ArrayList<QuestionGroup> list) {
        this.groups = list;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public void setTimerSeconds(int timerSeconds) {
        this.timerSeconds = timerSeconds;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public void setResultsShown(boolean resultsShown) {
        this.resultsShown = resultsShown;
    }

    public void setResponseMandatory(boolean responseMandatory) {
        this.responseMandatory = responseMandatory;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCorrectAnswerColor(String correctAnswerColor) {
        this.correctAnswerColor = correctAnswerColor;
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    public void setDescImage(String descImage) {
        this.descImage = descImage;
    }

    public void setPerQuestionTimer(boolean perQuestionTimer) {
        this.perQuestionTimer = perQuestionTimer;
    }

    public void setDescImageUrl(String descImageUrl) {
        this.descImageUrl = descImageUrl;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setGradeLabel(String gradeLabel) {
        this.gradeLabel = gradeLabel;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setLeaderBoardType(String leaderBoardType) {
        this.leaderBoardType = leaderBoardType;
    }

    /**
     * The body is empty; the note is not kept anywhere.
     */
    public void setNote(String note) {

    }

    public String getTag() {
        return this.tag;
    }

    public void setResponseLabel(String responseLabel) {
        this.responseLabel = responseLabel;
    }

    public QuestionList getQuestionList() {
        return this.questionList;
    }

    public void setGradeAltText(String gradeAltText) {
        this.gradeAltText = gradeAltText;
    }

    /**
     * The thank-you text and the intro description are kept in SurveyData's message and caption,
     * the submit, previous and next labels in its label fields.
     */
    public void setThankYouMessage(String thankYouMessage) {
        setMessage(thankYouMessage);
    }

    public String getThankYouMessage() {
        return getMessage();
    }

    public void setDescription(String description) {
        setCaption(description);
    }

    public String getDescription() {
        return getCaption();
    }

    /**
     * Unlike the submit, previous and next labels, the continue label lives in this class's own
     * field, which starts as "".
     */
    public void setContinueButton(String label) {
        this.continueLabel = label;
    }

    public String getContinueLabel() {
        return this.continueLabel;
    }

    /**
     * Pairs with getSubmitLabel; the setter and getter use different names for the same inherited
     * submitLabel field.
     */
    public void setTqButton(String label) {
        this.submitLabel = label;
    }

    public String getSubmitLabel() {
        return this.submitLabel;
    }

    /**
     * Pairs with getPreviousLabel, and setNextButton pairs with getNextLabel, both through
     * inherited fields.
     */
    public void setPrevButton(String label) {
        this.previousLabel = label;
    }

    public String getPreviousLabel() {
        return this.previousLabel;
    }

    public void setNextButton(String label) {
        this.nextLabel = label;
    }

    public String getNextLabel() {
        return this.nextLabel;
    }

    public void setLeaderBoardTitle(String leaderBoardTitle) {
        this.leaderBoardTitle = leaderBoardTitle;
    }

    public String getLeaderBoardTitle() {
        return this.leaderBoardTitle;
    }

    public void setLinkedActionTag(String linkedActionTag) {
        this.linkedActionTag = linkedActionTag;
    }

    /**
     * Tag of the activity opened after this one, "" when none.
     */
    public String getLinkedActionTag() {
        return this.linkedActionTag;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    /**
     * Returns allowSkip. No isAllowSkip exists, so this is the reader for setAllowSkip.
     */
    public boolean isSkipVisible() {
        return this.allowSkip;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    /**
     * Floating buttons are rounded and padded, so the bottom bar is made taller for them.
     */
    public void setFloatButton(boolean floatButton) {
        this.floatButton = floatButton;
    }

    /**
     * Reads the floatButton flag written by setFloatButton; no getter carries the floatButton
     * name.
     */
    public boolean isRounded() {
        return this.floatButton;
    }

    public void setTabletLayout(boolean tabletLayout) {
        this.tabletLayout = tabletLayout;
    }

    public boolean isTabletLayout() {
        return this.tabletLayout;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public boolean isInProgress() {
        return this.inProgress;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }
}
