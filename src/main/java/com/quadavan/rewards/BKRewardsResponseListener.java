package com.quadavan.rewards;

/**
 * Receives the rewards reply body, or an error message when it could not be fetched.
 */
public interface BKRewardsResponseListener {
    /**
     * The body arrives as Object, and the listener casts it to the type it expects.
     */
    void rewardsResponse(Object response);

    void onErrorReceived(String message);
}
