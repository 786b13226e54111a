package com.quadavan.activity.tutorials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A swipe tutorial: its units (pages), its action buttons, how it closes and where its files are.
 * Filled by TutorialRequest; the page reached and the video position are kept while it shows.
 */
public class TutorialConfig implements Serializable {
    /**
     * These start empty rather than null until TutorialRequest fills them.
     */
    String activityId = "";
    String campaignId = "";
    String folderPath = "";
    /** 1 countdown then close button, 2 no close button, 3 closes itself after the duration. */
    int type;
    /** Corner of the close button: 1 top right, 2 top left, 3 bottom left, 4 bottom right. */
    int position;
    /**
     * In seconds, as parsed from closeDelay and duration.
     */
    int closeDelaySeconds;
    int durationSeconds;
    boolean fullScreen;
    /** 2: tapping a page closes the tutorial. */
    int displayMode;
    String buttonColor = "";
    String buttonTextColor = "";
    boolean verticalLayout;
    /** 1: the buttons stay visible while a video plays. */
    int bottomMode;
    /** 0: the buttons always show on the last unit. */
    int bottomVisibility;
    String videoFileName = "";
    /** 0: the video plays as soon as it is ready. */
    int videoOptions;
    /**
     * Units and items keep the payload order.
     */
    ArrayList<TutorialUnit> units = new ArrayList<>();
    ArrayList<TutorialItem> items = new ArrayList<>();
    /**
     * inboxVariables are added first, then localizedVariables, so a key in both ends with the
     * localized value.
     */
    HashMap<String, Object> placeholders = new HashMap<>();
    /**
     * Runtime state, not from the payload; it is serialized with the rest.
     */
    private int currentPage;
    private int maxPosition;
    private int playbackPosition;

    public String getActivityId() {
        return activityId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public int getCloseDelaySeconds() {
        return closeDelaySeconds;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public boolean isVerticalLayout() {
        return verticalLayout;
    }

    public int getBottomMode() {
        return bottomMode;
    }

    public int getBottomVisibility() {
        return bottomVisibility;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public int getVideoOptions() {
        return videoOptions;
    }

    public List<TutorialUnit> getUnits() {
        return units;
    }

    public List<TutorialItem> getItems() {
        return items;
    }

    /** "@key" to value, from the message's inbox and localized variables. */
    public Map<String, Object> getPlaceholders() {
        return placeholders;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /** The furthest page reached. */
    public int getMaxPosition() {
        return maxPosition;
    }

    /**
     * Stored as given; keeping it the furthest page is up to the caller.
     */
    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
    }

    public void setPlaybackPosition(int playbackPosition) {
        this.playbackPosition = playbackPosition;
    }
}
