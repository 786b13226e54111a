/*
 * Holds one parsed activity as a Serializable bean. It has payload slots for ads, badges, custom
 * web content, in-app messages, mini games, polls, ratings, screen tips, surveys, trivia and
 * tutorials, next to the ids and flags that identify and track the activity. ActivityManager gets
 * the object from ActivityParser and then sets jeId, ruleId, name and tags itself. It then hands
 * the object either to a banner pager or, through a Bundle, to the screen it launches. Because it
 * travels as Serializable, every non-null field it holds must also be serializable when the Bundle
 * is written out.
 */
package com.quadavan.activitymanager;

import com.quadavan.activity.ads.pojos.AdsData;
import com.quadavan.activity.badges.BadgesData;
import com.quadavan.activity.customactivity.pojo.CustomActivity;
import com.quadavan.activity.inappmessage.pojos.InAppMessageData;
import com.quadavan.activity.minigames.pojo.MiniGameConfig;
import com.quadavan.activity.opinionpoll.pojos.OpinionPollData;
import com.quadavan.activity.ratings.pojos.RatingsData;
import com.quadavan.activity.screenTips.pojos.ScreenTipsData;
import com.quadavan.activity.survey.pojos.SurveyData;
import com.quadavan.activity.trivia.pojos.TriviaQuestion;
import com.quadavan.activity.tutorials.TutorialConfig;

import java.io.Serializable;

public class ActivityData implements Serializable {
    /**
     * The three ad types (banner, custom and full-screen) share this payload kind. parseActivity
     * takes their data from the activity folder's ads.txt when that file exists and carries the
     * activity id under activityId rather than id.
     */
    private AdsData ads;
    private BadgesData badges;
    private CustomActivity customActivity;
    /**
     * The ruleId is set after parsing from ActivityInfo's rule id, not from the payload.
     */
    private String ruleId;
    private InAppMessageData inAppMessage;
    private MiniGameConfig minigames;
    private OpinionPollData opinionPoll;
    private RatingsData ratings;
    private ScreenTipsData screenTips;
    private SurveyData survey;
    /**
     * Holds the text form of the payload's tags JSON array, for example ["a","b"]. parseActivity
     * sets it after ActivityParser runs. When the payload has no tags array, the value is left as
     * the parser set it.
     */
    private String tags;
    private TriviaQuestion trivia;
    private TutorialConfig tutorials;
    /**
     * The jeId is always overwritten with the jeId passed to parseActivity after a
     * successful parse.
     */
    private String jeId;
    /**
     * Starts false, which is the same as the Java default that completed gets.
     */
    private boolean hidden = false;
    private boolean completed;
    /**
     * Reflects the activityType value in the wrapper JSON that ActivityManager builds.
     * showActivity takes the type it routes on from the cached ActivityInfo, not from this field.
     */
    private BKActivityTypes activityType;
    /**
     * These are filled from the payload by ActivityParser. Their JSON source is id (activityId
     * in an ad), campaignId, messageId and allUsersFlag.
     */
    private String activityId;
    /**
     * Set from the campaignId argument of parseActivity, which every branch writes into the
     * payload. Together with activityId it makes up the combined key used in BKSdk's selected and
     * pending sets.
     */
    private String campaignId;
    private String messageId;
    /**
     * The name holds ActivityInfo's activity name, set in parseActivity. The intent's actTag extra
     * carries its tag instead.
     */
    private String activityName;
    /**
     * The flag is copied from the allUsersFlag passed into parseActivity.
     */
    private int allUsersFlag;
    /**
     * The journeyId argument of parseActivity is written into the payload under the jid key. When
     * a tutorials.txt file replaces the payload, that key is not carried over.
     */
    private String jid;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public CustomActivity getCustomActivity() {
        return customActivity;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public InAppMessageData getInAppMessage() {
        return inAppMessage;
    }

    public String getJeId() {
        return jeId;
    }

    public String getJid() {
        return jid;
    }

    public String getMessageId() {
        return messageId;
    }

    public MiniGameConfig getMinigames() {
        return minigames;
    }

    public OpinionPollData getOpinionPoll() {
        return opinionPoll;
    }

    public RatingsData getRatings() {
        return ratings;
    }

    public String getRuleId() {
        return ruleId;
    }

    public ScreenTipsData getScreenTips() {
        return screenTips;
    }

    public SurveyData getSurvey() {
        return survey;
    }

    public String getTags() {
        return tags;
    }

    public TriviaQuestion getTrivia() {
        return trivia;
    }

    public TutorialConfig getTutorials() {
        return tutorials;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setAllUsersFlag(int allUsersFlag) {
        this.allUsersFlag = allUsersFlag;
    }

    public void setAds(AdsData ads) {
        this.ads = ads;
    }

    public void setBadges(BadgesData badges) {
        this.badges = badges;
    }

    public void setCustomActivity(CustomActivity customActivity) {
        this.customActivity = customActivity;
    }

    public void setInAppMessage(InAppMessageData inAppMessage) {
        this.inAppMessage = inAppMessage;
    }

    public void setMinigames(MiniGameConfig minigames) {
        this.minigames = minigames;
    }

    public void setOpinionPoll(OpinionPollData opinionPoll) {
        this.opinionPoll = opinionPoll;
    }

    public void setRatings(RatingsData ratings) {
        this.ratings = ratings;
    }

    public void setScreenTips(ScreenTipsData screenTips) {
        this.screenTips = screenTips;
    }

    public void setSurvey(SurveyData survey) {
        this.survey = survey;
    }

    public void setTrivia(TriviaQuestion trivia) {
        this.trivia = trivia;
    }

    public void setTutorials(TutorialConfig tutorials) {
        this.tutorials = tutorials;
    }

    public void setActivityType(BKActivityTypes activityType) {
        this.activityType = activityType;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public BKActivityTypes getActivityType() {
        return activityType;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public AdsData getAds() {
        return ads;
    }

    /**
     * The parameter is called tag, but parseActivity passes ActivityInfo's activity name here, not
     * its tag.
     */
    public void setActivityName(String tag) {
        this.activityName = tag;
    }

    public int getAllUsersFlag() {
        return allUsersFlag;
    }

    public void setJeId(String jeId) {
        this.jeId = jeId;
    }

    public BadgesData getBadges() {
        return badges;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getCampaignId() {
        return campaignId;
    }
}
