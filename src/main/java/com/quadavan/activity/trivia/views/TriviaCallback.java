package com.quadavan.activity.trivia.views;

/**
 * Told when the trivia is over: the results are left or the thank-you card has gone. The host
 * then sends the result and closes the screen.
 */
public interface TriviaCallback {
    /**
     * The leaderboard button disables itself first, so one tap calls this once.
     */
    void onComplete();
}
