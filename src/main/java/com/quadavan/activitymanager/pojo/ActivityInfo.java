package com.quadavan.activitymanager.pojo;

import com.quadavan.activitymanager.BKActivityTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * holds the information of an activity
 */
public class ActivityInfo {

    private int priority;
    private String campaignId, activityId, name, description, title, imageUrl, buttonText, trackingId, jsonData;
    private BKActivityTypes activityType;

/**
 * Returns the "localeCode" of the stored JSON, an empty string if the key is absent, and null if
 * the JSON cannot be parsed.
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

    public void setPriority(int priority) {
        this.priority = priority;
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

    public String getName() {
        return name;
    }

    public void setName(String str) {
        name = str;
    }

    public BKActivityTypes getActivityType() {
        return activityType;
    }

    public void setCampaignId(String str) {
        campaignId = str;
    }

    public int getPriority() {
        return priority;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setTrackingId(String str) {
        trackingId = str;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setDescription(String str) {
        description = str;
    }

    public void setTitle(String str) {
        title = str;
    }

    public String getDescription() {
        return description;
    }

    public void setImageUrl(String str) {
        imageUrl = str;
    }

    public String getTitle() {
        return title;
    }

    public void setButtonText(String str) {
        buttonText = str;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

}
