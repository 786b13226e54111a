package com.quadavan.callback;

import android.view.View;

/**
 * Hands an inline banner view to the host for its placement, or reports an error (-4: no ad).
 */
public interface BKBannerAdCallback {
    /**
     * placementId tells the host which placement the view fills.
     */
    void getBannerView(View bannerView, String placementId);

    void onErrorOccurred(int errorCode);
}
