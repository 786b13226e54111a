package com.quadavan.activity.ads.pojos;

import java.io.Serializable;

/**
 * An ad campaign: the ad unit it fills and its ads.
 */
public class AdsData implements Serializable {
    /**
     * Public as well as exposed through getAdUnitId. Being final, it cannot be reassigned after
     * construction.
     */
    public final String adUnitId;
    private final AdResponse adResponse;

    public AdsData(String adUnitId, AdResponse adResponse) {
        this.adUnitId = adUnitId;
        this.adResponse = adResponse;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }
}
