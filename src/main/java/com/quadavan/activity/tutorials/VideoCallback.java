package com.quadavan.activity.tutorials;

/**
 * Told by a tutorial video page about its playback, so the tutorial can show the progress bar and
 * the action buttons.
 */
public interface VideoCallback {
    /** The playback state: 0 started, 1 completed. */
    void onPositionChanged(int position);

    /** The length of the video, in the unit onProgress uses. */
    void onDurationReady(long duration);

    /**
     * The current playback position, in the same unit as the duration sent to onDurationReady.
     */
    void onProgress(long currentPosition);

    /** The video is played again. */
    void onStart();

    void onEnd();

    /** The unit's progress type; 1 shows the progress bar. */
    void onStateChanged(int state);

    /**
     * Receives the unit's progress bar colors as strings.
     */
    void onColorsReceived(String progressBackgroundColor, String progressTintColor);
}
