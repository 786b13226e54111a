/*
 * Turns the device's display into fixed layout numbers for the survey screens. The constructor
 * reads the display width once and caches it. Every other getter re-reads the density bucket or
 * the screen-size class from the Context's resources on each call, so those results follow
 * configuration changes while the width does not. Most getters map densityDpi to a constant
 * through a switch whose default branch takes every density not named. The size-class getters
 * first test for a large or extra-large layout, then delegate to one of two density tables.
 */
package com.quadavan.activity.survey;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenMetrics {
    /**
     * Width in pixels captured at construction; it is not refreshed when the display later rotates
     * or resizes.
     */
    private final int screenWidth;
    /**
     * Kept for the instance's whole life so that each getter can read the current resources at
     * call time.
     */
    private final Context context;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public ScreenMetrics(Context context) {
        this.context = context;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // If the window service is unavailable, getMetrics is skipped and the width is read from a
        // DisplayMetrics that was never filled.
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(metrics);

        this.screenWidth = metrics.widthPixels;
    }

    /**
     * Text size for small and normal screens, chosen by getTextSize. Low and medium densities
     * share one value. Densities outside the five named buckets, such as 213 or 280 dpi, fall to
     * the default 18, which is above the XXHIGH value of 16.
     */
    private int getSmallTextSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 11;
            case DisplayMetrics.DENSITY_HIGH:
                return 12;
            case DisplayMetrics.DENSITY_XHIGH:
                return 15;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 16;
            default:
                return 18;
        }
    }

    /**
     * Text size for large screens. There is no XXHIGH case here, so 480 dpi and every unlisted
     * density get 23.
     */
    private int getLargeTextSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 18;
            case DisplayMetrics.DENSITY_HIGH:
                return 19;
            case DisplayMetrics.DENSITY_XHIGH:
                return 21;
            default:
                return 23;
        }
    }

    /**
     * Static and takes the Context directly, so callers need no instance. The default of 14
     * applies to every density not listed, including those above XXHIGH.
     */
    public static int getDensityPadding(Context context) {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 10;
            case DisplayMetrics.DENSITY_XHIGH:
                return 12;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 16;
            default:
                return 14;
        }
    }

    /**
     * Read by getTitleMargin when the screen is below the large size class.
     */
    private int getTitleSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 14;
            case DisplayMetrics.DENSITY_HIGH:
                return 16;
            case DisplayMetrics.DENSITY_XHIGH:
                return 19;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 20;
            default:
                return 22;
        }
    }

    /**
     * Read by getTitleMargin on large and extra-large screens.
     */
    private int getHeadingSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 23;
            case DisplayMetrics.DENSITY_HIGH:
                return 24;
            case DisplayMetrics.DENSITY_XHIGH:
                return 27;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 29;
            default:
                return 31;
        }
    }

    /**
     * Read by getBodyMargin when the screen is below the large size class.
     */
    private int getBodySize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 12;
            case DisplayMetrics.DENSITY_HIGH:
                return 14;
            case DisplayMetrics.DENSITY_XHIGH:
                return 17;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 18;
            default:
                return 20;
        }
    }

    /**
     * Read by getBodyMargin on large and extra-large screens.
     */
    private int getCaptionSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 19;
            case DisplayMetrics.DENSITY_HIGH:
                return 20;
            case DisplayMetrics.DENSITY_XHIGH:
                return 23;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 25;
            default:
                return 27;
        }
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * Low, medium and high share 20. The value then rises by 5 per bucket, reaching 35 for every
     * unlisted density.
     */
    public int getButtonSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 20;
            case DisplayMetrics.DENSITY_XHIGH:
                return 25;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 30;
            default:
                return 35;
        }
    }

    /**
     * Has only two results: 20 up to high density, and 40 for every other density.
     */
    public int getIconSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 20;
            default:
                return 40;
        }
    }

    public int getColumnCount() {
        // Masking screenLayout keeps only the size-class bits, dropping the other flags packed
        // into the same int.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // large and extra-large screens use a single column
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 1;
        }
        // Smaller screens use the density factor as the column count. A medium-density phone gets
        // 10, a high-density one 8, and anything denser 1.
        return getDensityFactor();
    }

    /**
     * Falls as density rises; every density above HIGH, named or not, yields 1.
     */
    public int getDensityFactor() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 10;
            case DisplayMetrics.DENSITY_HIGH:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Holds the same table as getSpacingLarge: 10, then 13 for HIGH and XHIGH, then 15.
     */
    public int getSpacingSmall() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 10;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH:
                return 13;
            default:
                return 15;
        }
    }

    public int getSpacingLarge() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 10;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH:
                return 13;
            default:
                return 15;
        }
    }

    /**
     * Both branches read identical tables, so for a given density the result is the same on every
     * size class; at XHIGH it is 13 either way.
     */
    public int getSpacing() {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return getSpacingLarge();
        }
        return getSpacingSmall();
    }

    public int getMarginSmall() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 10;
            case DisplayMetrics.DENSITY_XHIGH:
                return 13;
            default:
                return 15;
        }
    }

    /**
     * HIGH and XHIGH share 300; every density above them, named or not, gets 400.
     */
    public int getMaxWidth() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 200;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_XHIGH:
                return 300;
            default:
                return 400;
        }
    }

    /**
     * Has only two results: 20 for low and medium densities, and 40 for all others.
     */
    public int getMinHeight() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 20;
            default:
                return 40;
        }
    }

    public int getPadding() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 20;
            default:
                return 50;
        }
    }

    public int getMarginLarge() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 10;
            default:
                return 20;
        }
    }

    /**
     * XXHIGH is the only bucket that gets 50. Unlisted densities, including those above XXHIGH,
     * get 30.
     */
    public int getInsetSize() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 15;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 50;
            default:
                return 30;
        }
    }

    /**
     * Returns a text-size value for use as a margin: the heading size on large screens and the
     * title size otherwise. At XHIGH a large tablet gets 27 and a phone 19.
     */
    public int getTitleMargin() {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return getHeadingSize();
        }
        return getTitleSize();
    }

    /**
     * Uses the same size-class split with the caption and body tables. At HIGH density this gives
     * 20 on large screens and 14 otherwise.
     */
    public int getBodyMargin() {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return getCaptionSize();
        }
        return getBodySize();
    }

    public int getFontSmall() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 12;
            case DisplayMetrics.DENSITY_XHIGH:
                return 17;
            default:
                return 22;
        }
    }

    public int getFontMedium() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return 15;
            default:
                return 17;
        }
    }

    public int getFontLarge() {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                return 12;
            case DisplayMetrics.DENSITY_HIGH:
                return 14;
            case DisplayMetrics.DENSITY_XHIGH:
                return 20;
            default:
                return 22;
        }
    }

    /**
     * Large screens take the medium font value and smaller ones the large font value. At LOW or
     * MEDIUM density a phone therefore gets 12 and a tablet 15.
     */
    public int getLineSpacing() {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return getFontMedium();
        }
        return getFontLarge();
    }

    /**
     * At XXHIGH density a phone gets 16 from the small table, while a tablet gets 23 from the
     * large table's default.
     */
    public int getTextSize() {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return getLargeTextSize();
        }
        return getSmallTextSize();
    }
}
