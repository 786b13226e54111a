/*
 * Holds one process-wide set of notification style values. A lazily created singleton owns a
 * single StyleConfig, and getInstance fills it with defaults the first time it builds the
 * singleton. createStyle() hands back that same object on every call, and its fields are public
 * and mutable, so a change made by one caller is seen by all. Only some StyleConfig setters store
 * their value. applyStyleDefaults still reaches all eleven public fields through the setters that
 * do.
 */
package com.quadavan.preferences;

import android.graphics.Color;
import android.graphics.Typeface;

public class NotificationStyle {

    /**
     * Set by the first getInstance call and never cleared afterwards.
     */
    private static NotificationStyle instance;
    /**
     * Final, so the singleton exposes exactly one StyleConfig for its whole lifetime.
     */
    private final StyleConfig style = new StyleConfig();

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private NotificationStyle() {

    }

    /**
     * The field is assigned before applyDefaults runs. applyDefaults calls getInstance again,
     * finds it non-null and gets this same instance back, so no second object is built and the
     * calls do not recurse.
     */
    public static NotificationStyle getInstance() {
        if (instance == null) {
            instance = new NotificationStyle();
            applyDefaults();
        }
        return instance;
    }

    /**
     * Calling this later resets every stored field to its default and overwrites earlier changes.
     * If it is the very first call, getInstance applies the defaults once inside it and this line
     * applies them again, with the same result.
     */
    public static void applyDefaults() {
        // Defaults go onto the singleton's StyleConfig, which createStyle() returns.
        getInstance().createStyle().applyStyleDefaults();
    }

    /**
     * Despite the name, nothing is created: writes through the returned object change the shared
     * style.
     */
    public StyleConfig createStyle() {
        return style;
    }

    // Setters without a backing field are no-ops.
    public static class StyleConfig {
        /**
         * A StyleConfig made with new instead of taken from createStyle starts with null
         * typefaces, null strings and zero colors until applyStyleDefaults is called on it.
         */
        public Typeface titleTypeface;
        public Typeface messageTypeface;
        public int backgroundColor;
        public int buttonColor;
        public Typeface buttonTypeface;
        public int cardColor;
        public String headerText;
        public int headerColor;
        public String cancelText;
        public int textColor;
        public int dismissTimeout = 0;

        public void setTextColor(int color) {
            textColor = color;
        }

        public int getButtonColor() {
            return buttonColor;
        }

        public int getCardColor() {
            return cardColor;
        }

        public void setIconColor(int iconColor) {
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public Typeface getButtonTypeface() {
            return buttonTypeface;
        }

        public void setSubtitleColor(int subtitleColor) {
        }

        /**
         * The calls run top to bottom. For example, cancelText ends as "CANCEL" because the
         * earlier setCancelLabel("Cancel") stores nothing. Likewise headerText ends as
         * "ACTIVITIES" while setTitleText("Notifications") is dropped.
         */
        public void applyStyleDefaults() {
            setAnimationDuration(0);
            setToolbarColor(Color.WHITE);
            setTitleText("Notifications");
            setLabelTypeface(Typeface.DEFAULT);
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, which
            // would stop the remaining default calls.
            setSpinnerColor(Color.parseColor("#23A2B3"));
            setCancelLabel("Cancel");
            setShadowSize(0);
            setLoadMoreTypeface(Typeface.DEFAULT);
            setOkColor(Color.parseColor("#23A2B3"));
            setLoadMoreLabel("Load More");
            setProgressColor(0);
            setErrorColor(Color.WHITE);
            setSubtitleTypeface(Typeface.DEFAULT);
            setAccentColor(Color.parseColor("#23A2B3"));
            setTitleTypeface(Typeface.DEFAULT);
            setMessageTypeface(Typeface.DEFAULT);
            setBackgroundColor(Color.parseColor("#F2F2F2"));
            setButtonColor(Color.WHITE);
            setSubtitleColor(Color.parseColor("#000000"));
            setIconColor(Color.parseColor("#BDBDBD"));
            setButtonTypeface(Typeface.DEFAULT);
            setDividerColor(Color.parseColor("#23A2B3"));
            setCardColor(Color.parseColor("#F7F7F7"));
            setHeaderText("ACTIVITIES");
            setHeaderColor(Color.parseColor("#23A2B3"));
            setCancelText("CANCEL");
            setDismissTimeout(0);
            // textColor and buttonColor both end as Color.WHITE after defaults.
            setTextColor(Color.WHITE);

        }

        public void setButtonColor(int buttonColor) {
            this.buttonColor = buttonColor;
        }

        public void setCardColor(int cardColor) {
            this.cardColor = cardColor;
        }

        public void setDividerColor(int dividerColor) {
        }

        public void setToolbarColor(int color) {
        }

        public void setAnimationDuration(int duration) {
        }

        public void setSpinnerColor(int color) {
        }

        public int getHeaderColor() {
            return headerColor;
        }

        public void setShadowSize(int size) {

        }

        public void setSubtitleTypeface(Typeface typeface) {

        }

        public void setCancelLabel(String label) {

        }

        public int getDismissTimeout() {
            return dismissTimeout;
        }

        public void setOkColor(int okColor) {
        }

        public void setMessageTypeface(Typeface typeface) {

            messageTypeface = typeface;

        }

        public void setLoadMoreLabel(String label) {
        }

        public String getCancelText() {
            return cancelText;
        }

        public void setAccentColor(int color) {
        }

        public void setTitleTypeface(Typeface typeface) {

            titleTypeface = typeface;

        }

        public void setCancelText(String label) {
            cancelText = label;
        }

        public int getTextColor() {
            return textColor;
        }

        public void setProgressColor(int progressColor) {
        }

        public void setButtonTypeface(Typeface typeface) {

            buttonTypeface = typeface;

        }

        public void setHeaderText(String headerText) {
            this.headerText = headerText;
        }

        public String getHeaderText() {
            return headerText;
        }

        public void setErrorColor(int color) {
        }

        public void setLabelTypeface(Typeface typeface) {

        }

        public void setTitleText(String label) {

        }

        public Typeface getMessageTypeface() {

            return messageTypeface;

        }

        public void setHeaderColor(int headerColor) {
            this.headerColor = headerColor;
        }

        public void setLoadMoreTypeface(Typeface typeface) {

        }

        public int getBackgroundColor() {

            return backgroundColor;

        }

        /**
         * Stored as given with no range check, so a negative value is kept and returned by
         * getDismissTimeout.
         */
        public void setDismissTimeout(int dismissTimeout) {
            this.dismissTimeout = dismissTimeout;
        }

        public Typeface getTitleTypeface() {

            return titleTypeface;

        }

    }

}
