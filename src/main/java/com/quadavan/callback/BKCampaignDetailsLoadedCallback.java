package com.quadavan.callback;

/**
 * Called once the campaign details (the inbox) have been loaded after start-up.
 */
public interface BKCampaignDetailsLoadedCallback {
    /**
     * Carries no data; it only signals that loading finished.
     */
    void quadavanCampaignDetailsLoaded();
}
