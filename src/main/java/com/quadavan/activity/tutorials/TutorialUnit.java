package com.quadavan.activity.tutorials;

import java.io.Serializable;

/**
 * One page of a swipe tutorial: an image (unit type 0) or the tutorial's video. Filled by
 * TutorialRequest.
 */
public class TutorialUnit implements Serializable {
    /**
     * Type 0 marks an image page; the video fields below apply to the other page type.
     */
    int unitType;
    /**
     * String fields start as "" rather than null, so a value that TutorialRequest leaves unset
     * reads as empty.
     */
    String value = "";
    String imageFileName = "";
    String imageUrl = "";
    boolean gif;
    String endImagePath = "";
    /**
     * Both ints start at 0, which is not the value 1 that turns on the repeat button or the
     * progress bar.
     */
    int playbackMode;
    int progressType;
    String progressBackgroundColor = "";
    String progressTintColor = "";

    public int getUnitType() {
        return unitType;
    }

    public String getValue() {
        return value;
    }

    /** Image file in the tutorial's folder. */
    public String getImageFileName() {
        return imageFileName;
    }

    /** Used when the image file is not in the folder. */
    public String getImageUrl() {
        return imageUrl;
    }

    /** True for an animated image. */
    public boolean isGif() {
        return gif;
    }

    /** Full path of the image shown when the video has ended, "" for none. */
    public String getEndImagePath() {
        return endImagePath;
    }

    /** Playback mode of the video: 1 offers a repeat button when it has ended. */
    public int getPlaybackMode() {
        return playbackMode;
    }

    /** 1 shows a progress bar while the video plays. */
    public int getProgressType() {
        return progressType;
    }

    public String getProgressBackgroundColor() {
        return progressBackgroundColor;
    }

    public String getProgressTintColor() {
        return progressTintColor;
    }
}
