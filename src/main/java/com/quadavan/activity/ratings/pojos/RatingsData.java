package com.quadavan.activity.ratings.pojos;

import java.io.Serializable;

/**
 * The rating payload. ratingType 0 draws stars, 1 emojis. A rating at or above storeRating (when
 * storeRating is above 0) asks the user to rate the app on its store page.
 */
public class RatingsData implements Serializable {

    public String title = "";
    public String question = "";
    /**
     * Only 1 draws emojis; 0 or any other value draws stars.
     */
    public int ratingType;
    public String feedbackHint = "";
    public String submitButton = "";
    public int storeRating;
    public String storeMessage = "";
    public String yesButton = "";
    public String noButton = "";
    /**
     * The user's answer, set by the rating screen before the response is built.
     */
    public int rating;
    public String feedback = "";
    /**
     * True only after the user answers yes on the store prompt; it stays false when the prompt is
     * never shown.
     */
    public boolean openStore;
}
