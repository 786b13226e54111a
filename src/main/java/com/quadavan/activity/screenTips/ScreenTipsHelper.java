package com.quadavan.activity.screenTips;

import com.quadavan.activity.screenTips.views.ScreenTipPopup;

/**
 * Keeps the screen tip popup that is showing, so that closing its screen takes it down too.
 */
public class ScreenTipsHelper {

    private static ScreenTipPopup current;

    public static void setCurrent(ScreenTipPopup popup) {
        current = popup;
    }

    /**
     * Forgets the current popup and dismisses it if it is still showing.
     */
    public static void reset() {
        ScreenTipPopup popup = current;
        // Cleared before dismiss, because dismissing runs the popup's dismiss listener, which also
        // sets current to null.
        current = null;
        if (popup != null) {
            popup.dismiss();
        }
    }
}
