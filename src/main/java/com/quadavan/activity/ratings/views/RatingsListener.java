package com.quadavan.activity.ratings.views;

/**
 * Told which way the user answered the store prompt of a rating screen.
 */
public interface RatingsListener {
    /**
     * Called before the store is opened and before the response is stored.
     */
    void onRatingAction(boolean openStore);
}
