package com.quadavan.analytics;

/**
 * Told when an EventDispatcher has finished, whatever the outcome.
 */
interface DispatchCompleteListener {
    /**
     * Called once per dispatch, before the host's BKDispatchCallback, whether it succeeded or
     * failed.
     */
    void onDispatchComplete();
}
