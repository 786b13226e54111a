/*
 * Besides plain setters and getters for ids, type, tag, the all-users flag and raw JSON, the class
 * offers a static helper. That helper re-parses the stored JSON on each call to pull out its
 * localeCode member.
 */
package com.quadavan.activitymanager.pojo;

import com.quadavan.activitymanager.BKActivityTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * holds the information of an activity
 */
public class ActivityInfo {

    private int allUsersFlag;
    /**
     * Identifiers are kept exactly as set, and nothing here validates or parses them.
     */
    private String campaignId, activityId, tag, jeId, journeyId, messageId, ruleId, activityName, jsonData;
    private BKActivityTypes activityType;

/**
 * For jsonData {"localeCode":"fr"} this returns "fr". When the JSON has no localeCode it returns
 * an empty string, the default of optString. When the text cannot be parsed as JSON it prints the
 * error and returns null.
 */
public static String getLocaleCode(ActivityInfo actInfo) {
    String jsonData = actInfo.getJsonData();
    try {
        JSONObject actJsonData = new JSONObject(jsonData);
        String localCode = actJsonData.optString("localeCode");
        return localCode;
    } catch (JSONException e) {
        e.printStackTrace();
    }
    return null;
}


    public String getJsonData() {
        return jsonData;
    }

    public void setAllUsersFlag(int allUsersFlag) {
        this.allUsersFlag = allUsersFlag;
    }

    public void setActivityType(BKActivityTypes bkActivityTypes) {
        activityType = bkActivityTypes;
    }

    /**
     * jsonData property used for save activity's json content
     */
    public void setJsonData(String aString) {
        jsonData = aString;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String str) {
        activityId = str;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String str) {
        tag = str;
    }

    public BKActivityTypes getActivityType() {
        return activityType;
    }

    public void setCampaignId(String str) {
        campaignId = str;
    }

    public int getAllUsersFlag() {
        return allUsersFlag;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setActivityName(String str) {
        activityName = str;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setJeId(String str) {
        jeId = str;
    }

    public void setJourneyId(String str) {
        journeyId = str;
    }

    public String getJeId() {
        return jeId;
    }

    public void setMessageId(String str) {
        messageId = str;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public void setRuleId(String str) {
        ruleId = str;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getRuleId() {
        return ruleId;
    }

}
