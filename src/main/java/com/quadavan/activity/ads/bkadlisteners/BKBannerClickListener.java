/*
 * Callback for a tap on a banner, receiving the tapped ad's info.
 */
package com.quadavan.activity.ads.bkadlisteners;

import com.quadavan.activity.ads.pojos.AdInfo;

public interface BKBannerClickListener {
    void onBannerClicked(AdInfo adInfo);
}
