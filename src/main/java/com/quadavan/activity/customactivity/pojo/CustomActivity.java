package com.quadavan.activity.customactivity.pojo;

import java.io.Serializable;

/**
 * A web component: the page it shows and whether it may be closed before it is done.
 */
public class CustomActivity implements Serializable {
    private final String url;
    private final boolean skipEnabled;

    /**
     * skipEnabled decides whether BKCustomWebActivity adds its close button.
     */
    public CustomActivity(String url, boolean skipEnabled) {
        this.url = url;
        this.skipEnabled = skipEnabled;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSkipEnabled() {
        return skipEnabled;
    }
}
