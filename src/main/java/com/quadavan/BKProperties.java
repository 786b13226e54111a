/*
 * Shared constants for the SDK. Enums map event kinds, packet layouts and event subtypes to fixed
 * int codes, and further constants give event-time selectors, setting names, page-view kinds and
 * attribution fields. Callers pass getValue() results rather than ordinals; for example,
 * BK_SEVENT_ACTIVITY_TAKEN gives 121 to EventHelper.createEvent.
 */
package com.quadavan;

public interface BKProperties {
    enum BKEventType {
        BK_EVENT_SESSION(1), BK_EVENT_IN_APP_PURCHASE(2), BK_EVENT_HEATMAP(3), BK_EVENT_LOCATION(4), BK_EVENT_PAGEVIEW(
                5), BK_EVENT_SYSTEM(6), BK_EVENT_ACTIVITY(7), BK_EVENT_CUSTOM(8), BK_EVENT_ADS(9);

        private final int value;

        BKEventType(int value) {
            this.value = value;
        }

        /**
         * This is a linear scan over the constants. A code with no match, such as 0 or 10, returns
         * null instead of throwing, so the caller has to check for null.
         */
        public static BKEventType parse(int code) {
            for (BKEventType it : values()) {
                if (it.getValue() == code) {
                    //Found
                    return it;
                }
            }
            //Not found
            return null;
        }

        public int getValue() {
            return this.value;
        }
    }

    enum BKPacketType {
        /**
         * Codes run from 1 to 4. There is no parse method, so the codes are read only through
         * getValue().
         */
        APPID_OWNERID_SESSIONID(1), SESSIONID_USERID_APPID(2), OWNERID_APPID_USERID(3), OWNERID_SESSIONID_USERID(4);

        private final int value;

        BKPacketType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    /**
     * Codes are sparse, with gaps such as 103, 107 to 111, 118, 119, 129 and 141 to 190, so
     * ordinal() and getValue() differ and neither can index an array.
     */
    enum BKEventSubType {

        /**
         * This shares code 8 with BKEventType.BK_EVENT_CUSTOM. BK_EVENT_IN_APP_PURCHASE and
         * BK_EVENT_LOCATION reuse names from that enum but with different codes: 139 and 191 here,
         * 2 and 4 there.
         */
        BK_EVENT_CUSTOM(8),

        // Sessions
        BK_EVENT_SESSION_STARTED(100), BK_EVENT_SESSION_INTERRUPTED(101), BK_EVENT_SESSION_COMPLETED(102),

        // Attribution
        BK_EVENT_ATTRIBUTION(104),

        // App Install
        BK_EVENT_APP_INSTALL(105),

        // App Launch
        BK_EVENT_APP_LAUNCH(106),

        // Pageview Native
        BK_EVENT_PAGEVIEW_NATIVE(112),

        // Pageview Web
        BK_EVENT_PAGEVIEW_WEB(113),

        // Crash
        BK_EVENT_CRASH(114),

        // out of memory errors
        BK_EVENT_OOM(115),

        // social share
        BK_EVENT_SOCIAL_SHARE(116),

        // social comment
        BK_EVENT_SOCIAL_COMMENT(117),

        // Activity requested
        BK_SEVENT_ACTIVITY_REQUESTED(120),

        //Activity Taken
        BK_SEVENT_ACTIVITY_TAKEN(121),

        //Activity Responded
        BK_SEVENT_ACTIVITY_RESPONDED(122),

        //Activity push received
        BK_SEVENT_ACTIVITY_PUSH_RECEIVED(123),

        //Activity skipped
        BK_SEVENT_ACTIVITY_SKIPPED(124),

        //Actvity dont show again
        BK_SEVENT_ACTIVITY_DONT_SHOW_AGAIN(125),

        //Activity ad displayed
        BK_SEVENT_ACTIVITY_AD_DISPLAYED(126),

        //Activity ad clicked
        BK_SEVENT_ACTIVITY_AD_CLICKED(127),

        // Local Push Received
        BK_EVENT_LOCAL_PUSH_RECEIVED(128),

        // Heatmap gestures
        BK_EVENT_HEATMAP_TAP(130), BK_EVENT_HEATMAP_DOUBLE_TAP(131), BK_EVENT_HEATMAP_TRIPLE_TAP(
                132), BK_EVENT_HEATMAP_LONG_TAP(133), BK_EVENT_HEATMAP_PINCH(134), BK_EVENT_HEATMAP_SWIPE(
                135), BK_EVENT_HEATMAP_CUSTOM_GESTURE(136),

        // Banner
        BK_EVENT_BANNER_DISPLAYED(137),
        BK_EVENT_BANNER_UNIT_CLICKED(138),

        //in apps
        BK_EVENT_IN_APP_PURCHASE(139),

        //tutorial skipped slide
        BK_EVENT_TUTORIAL_MAX_SLIDE(140),

        // Location event
        BK_EVENT_LOCATION(191);

        private final int value;

        BKEventSubType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    // Event Time type
    interface BKEventTimeType {
        /**
         * These are plain int constants rather than an enum, so the compiler does not limit values
         * to these three.
         */
        int BK_ALL_EVENTS = 0;
        int BK_EVENT_LATEST = 1;
        int BK_EVENT_OLDEST = 2;
    }

    /**
     * Values do not always match the constant names; for example, BK_USE_EXTERNAL_STORAGE is
     * "bkStorageAppMemory". Search by value when tracing where one is used.
     */
    String BK_USE_CELLULAR_DATA = "bkUseCellularData";
    String BK_APPLICATION_ID = "bkApplicationID";
    String BK_APPLICATION_OWNER_ID = "bkApplicationOwnerID";
    String BK_ENABLE_DEBUG_LOGS = "bkDebugLogger";
    String BK_INIT_INSIDE_SDK = "bkInitHappensDueToSDKOperation";
    String BK_USE_EXTERNAL_STORAGE = "bkStorageAppMemory";
    String BK_EXCEPTION_HANDLER = "bkExceptionHandler";
    String BK_FETCH_LOCATION = "bkFetchLocation";
    String BK_APPLICATION_LAUNCH_OPTIONS = "bkApplicationLaunchOptions";

    interface BKPageViewEvent {
        String WEB = "pageViewWeb";
        String NATIVE = "pageViewNative";
    }

    interface BKAttributionEventType {
        String BK_ATTRIBUTION_SOURCE = "attributionSource";
        String BK_NETWORK = "Network";
        String BK_CAMPAIGN = "Campaign";
        String BK_ADGROUP = "Adgroup";
        String BK_CREATIVE = "Creative";
        String BK_CLICKLABEL = "ClickLabel";
        String BK_ADID = "Adid";
        String BK_TRACKERNAME = "TrackerName";
        String BK_TRACKERTOKEN = "TrackerToken";
        /**
         * The three utm keys are lower case with underscores, unlike the capitalised keys above.
         */
        String BK_UTM_SOURCE = "utm_source";
        String BK_UTM_MEDIUM = "utm_medium";
        String BK_UTM_CAMPAIGN = "utm_campaign";

    }
}
