package com.quadavan.inbox.pojos;

import java.util.ArrayList;

/**
 * One inbox message: a campaign's text, date (epoch seconds, as text) and status, with its
 * activities. The activity getters (getActivityId, getActivityType, getTriggerData) read the first
 * activity, the one a message opens.
 */
public class InboxMessage {

    private String messageId;
    private String title;
    /**
     * Epoch seconds kept as text. As strings they only order right at equal length, e.g. "999"
     * sorts after "1000".
     */
    private String date;
    private Integer status;
    private String campaignId;
    private String ruleId;
    private String journeyId;
    private String jeId;
    /**
     * An int, so 0 until set.
     */
    private int allUsersFlag;
    private String triviaId;
    /**
     * Starts empty. The activity getters below throw IndexOutOfBoundsException until an activity
     * is added.
     */
    private ArrayList<InboxActivity> activities = new ArrayList<>();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /** The live rule that shows the message's activities. */
    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public void setJourneyId(String journeyId) {
        this.journeyId = journeyId;
    }

    /** The journey element (step) id. */
    public String getJeId() {
        return jeId;
    }

    public void setJeId(String jeId) {
        this.jeId = jeId;
    }

    public int getAllUsersFlag() {
        return allUsersFlag;
    }

    public void setAllUsersFlag(int allUsersFlag) {
        this.allUsersFlag = allUsersFlag;
    }

    /** Set on a reward: its activity id, campaign id and the id of the message it came with. */
    public String getTriviaId() {
        return triviaId;
    }

    public void setTriviaId(String triviaId) {
        this.triviaId = triviaId;
    }

    public ArrayList<InboxActivity> getActivities() {
        return activities;
    }

    public void setActivities(ArrayList<InboxActivity> activities) {
        // Replaces the list; with null or an empty list the activity getters throw.
        this.activities = activities;
    }

    public String getActivityId() {
        return activities.get(0).getActivityId();
    }

    public int getActivityType() {
        // Unboxes the first activity's Integer type: a null type throws NullPointerException.
        return activities.get(0).getType();
    }

    /** The first activity's payload. */
    public String getTriggerData() {
        return activities.get(0).getActivityData();
    }
}
