package com.quadavan.inbox.pojos;

import java.util.ArrayList;

/**
 * One activity (campaign screen) of an inbox message. activityData is the activity's payload, the
 * "data" object that ActivityManager hands to ActivityParser; status 0 means unread. The repeat
 * fields, end date, name and inbox flag are only read when the activity is first stored.
 */
public class InboxActivity {

    private String activityId;
    private String messageId;
    private String campaignId;
    private String activityData;
    /**
     * Boxed, so null until set. A null type makes InboxMessage.getActivityType throw when it
     * unboxes.
     */
    private Integer type;
    /**
     * Boxed like type: null when unset, unlike the int fields below.
     */
    private Integer status;
    /**
     * Starts empty, so getTags returns a list until setTags replaces it. The list is handed out as
     * is, not copied.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private String name;
    private String endDate;
    private int inboxFlag;
    /**
     * Defaults to 1, one showing, unless set otherwise.
     */
    private int repeatCount = 1;
    /**
     * With considerSkip 1 and skipCount 3, three skips count as one showing against repeatCount.
     */
    private int skipCount;
    private int considerSkip;
    private int currentSession;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getActivityData() {
        return activityData;
    }

    public void setActivityData(String activityData) {
        this.activityData = activityData;
    }

    /** The BKActivityTypes code. */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * Replaces the list itself; passing null makes getTags return null.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Epoch seconds after which the activity is no longer shown; null when it has none. */
    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /** 2: a badge that a live rule marks achieved without showing it. */
    public int getInboxFlag() {
        return inboxFlag;
    }

    public void setInboxFlag(int inboxFlag) {
        this.inboxFlag = inboxFlag;
    }

    /** How many times the activity is shown; -1 for no limit. */
    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    /** 1 when skips count towards the repeats (SkipCount skips make one showing). */
    public int getConsiderSkip() {
        return considerSkip;
    }

    public void setConsiderSkip(int considerSkip) {
        this.considerSkip = considerSkip;
    }

    /** 1 when the activity may be shown again in the same session. */
    public int getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(int currentSession) {
        this.currentSession = currentSession;
    }
}
