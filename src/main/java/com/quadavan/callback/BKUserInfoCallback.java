package com.quadavan.callback;

/**
 * Called when the user info given to the SDK has been uploaded, or failed to.
 */
public interface BKUserInfoCallback {
    /**
     * isSuccess is false when the upload did not succeed.
     */
    void onUserInfoUploaded(boolean isSuccess);
}
