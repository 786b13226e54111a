package com.quadavan.activity.minigames.pojo;

import java.io.Serializable;

/**
 * A mini game: the page that runs it, the loading and result screen's look and texts, and the
 * payload (with its sectors) that the page reads through the bridge.
 */
public class MiniGameConfig implements Serializable {
    public String gameUrl;
    public String iconUrl;
    public String backgroundImageUrl;
    /** With '#', e.g. "#1e5a8a". */
    public String backgroundColor;
    /** Hex digits without '#', e.g. "ffffff". */
    public String textColor;
    /**
     * When false the game is windowed, and only then does cornerType apply.
     */
    public boolean fullScreen;
    public boolean skipEnabled;
    /** 1 gives a windowed game rounded corners. */
    public int cornerType;
    /** 1 shows the reward message before a reached card limit is reported. */
    public int limitMode;
    /**
     * Unlike most fields, this one is also set through setSectorLimitType after construction.
     */
    public boolean sectorLimitType;
    public String completionMessage;
    public String rewardMessage;
    public String progressMessage;
    public String achievedTitle;
    /**
     * The payload is private; it is read and written only through getPayload and setPayload.
     */
    private String payload;
    private boolean started;
    private boolean timedOut;

    public String getGameUrl() {
        return gameUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isSkipEnabled() {
        return skipEnabled;
    }

    public int getCornerType() {
        return cornerType;
    }

    public int getLimitMode() {
        return limitMode;
    }

    public boolean isSectorLimitType() {
        return sectorLimitType;
    }

    public void setSectorLimitType(boolean sectorLimitType) {
        this.sectorLimitType = sectorLimitType;
    }

    public String getCompletionMessage() {
        return completionMessage;
    }

    public String getRewardMessage() {
        return rewardMessage;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public String getAchievedTitle() {
        return achievedTitle;
    }

    /** The game's JSON, as the page gets it from AndroidHandler.getPayload(). */
    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * started and timedOut have setters only; this class has no getters for them.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /** Set when the page has not reported ready within 5 seconds. */
    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }
}
