package com.quadavan.callback;

/**
 * Reports the outcome of the SDK's authentication with its backend.
 */
public interface BKAuthCallback {
    void onAuthenticationSuccess();

    /**
     * message describes the failure; success carries no data.
     */
    void onAuthenticationError(String message);
}
