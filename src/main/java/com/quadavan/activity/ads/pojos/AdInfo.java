package com.quadavan.activity.ads.pojos;

import java.io.Serializable;

/**
 * One ad of a campaign: its media, how long it stays before the next one, and where a click goes.
 */
public class AdInfo implements Serializable {

    /** What a click opens: the landing page, a deep link, or the dialer. */
    public enum RedirectionType {
        /**
         * parse matches these numbers, not the ordinals, so constants may be reordered, but
         * changing a number changes what parse returns for it.
         */
        NONE(0), LANDING_PAGE(1), DEEP_LINK(2), CALL(3);

        private final int value;

        RedirectionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** An unknown value gives NONE. */
        public static RedirectionType parse(int value) {
            // A linear scan over four constants. For example, parse(5) or parse(-1) finds no match
            // and falls through to NONE.
            for (RedirectionType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /** Images and animated GIFs are both drawn by Glide. */
    public enum MediaType {
        IMAGE(1), GIF(2);

        private final int value;

        MediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** An unknown value gives IMAGE. */
        public static MediaType parse(int value) {
            // Only 2 maps to GIF. 0, 1 and every other number give IMAGE.
            return value == GIF.value ? GIF : IMAGE;
        }
    }

    private final String adId;
    private final String adType;
    private final int duration;
    private final String mediaUrl;
    private final MediaType mediaType;
    private final RedirectionType redirectionType;
    private final String redirectAction;

    /**
     * Arguments are stored as given. A null enum or string stays null.
     */
    public AdInfo(String adId, String adType, int duration, String mediaUrl, MediaType mediaType,
                  RedirectionType redirectionType, String redirectAction) {
        this.adId = adId;
        this.adType = adType;
        this.duration = duration;
        this.mediaUrl = mediaUrl;
        this.mediaType = mediaType;
        this.redirectionType = redirectionType;
        this.redirectAction = redirectAction;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdType() {
        return adType;
    }

    /** Seconds this ad stays before the banner rotates. */
    public int getDuration() {
        return duration;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public RedirectionType getRedirectionType() {
        return redirectionType;
    }

    /** The landing page URL, deep link or phone number, as the redirection type says. */
    public String getRedirectAction() {
        return redirectAction;
    }
}
