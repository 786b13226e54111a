package com.quadavan.callback;

/**
 * Called when an event dispatch has finished.
 */
public interface BKDispatchCallback {
    /**
     * isSuccess is false when the dispatch did not go through.
     */
    void onDispatchComplete(boolean isSuccess);
}
