package com.quadavan.callback;

/**
 * Called by an option view when the selected answer changes.
 */
public interface OptionSelectedCallback {
    /**
     * Carries no answer; it only signals that the selection changed.
     */
    void onResponseReceived();
}
