package com.quadavan.callback;

/**
 * The host's global callback: authentication, campaign screens, inline banners and the
 * campaign-details notice in one place.
 */
public interface QuadaVanCallback extends BKAuthCallback, BKActivityCallback, BKBannerAdCallback,
        BKCampaignDetailsLoadedCallback {
}
