/*
 * Static helpers for activity screens: converting dp to pixels, sizing screens and dialogs from
 * display metrics with tablet-dependent caps, turning a database row of ContentValues into an
 * ActivityInfo, and opening the dialer for a phone number taken from a redirection.
 */
package com.quadavan.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.activitymanager.pojo.ActivityInfo;
import com.quadavan.utils.BKUtilLogger;

public class ActivityUtils {

    /**
     * Scales by densityDpi over the 160 dpi baseline; at 480 dpi, 288 dp gives 864 px.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The percent argument is reused as the result, and 0 means 80 percent. With a 1080 px wide
     * screen, 50 gives 540 and 0 gives 864; integer division truncates fractions.
     */
    public static int getScreenSizePx(boolean isWidth, int widthPercent, Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Without a WindowManager the metrics stay as freshly constructed and the result is
        // computed from them.
        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        if (isWidth) {
            if (widthPercent != 0) {
                widthPercent = displaymetrics.widthPixels * widthPercent / 100;
            } else {
                widthPercent = (int) (displaymetrics.widthPixels * 0.8);
            }
        } else {
            if (widthPercent != 0) {
                widthPercent = displaymetrics.heightPixels * widthPercent / 100;
            } else {
                widthPercent = (int) (displaymetrics.heightPixels * 0.8);
            }
        }
        return widthPercent;
    }

    /**
     * Like getScreenSizePx but capped: width at 400 dp on tablets and 288 dp on phones, height at
     * a per-facet limit; for height the caller's percent is ignored.
     */
    public static int getDialogSizePx(boolean isWidth, int widthPercent, Context context, int facetType) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        if (isWidth) {
            if (widthPercent != 0) {
                widthPercent = displaymetrics.widthPixels * widthPercent / 100;
            } else {
                widthPercent = (int) (displaymetrics.widthPixels * 0.8);
            }
            // On a 1080 px, 480 dpi phone at 0 percent, 864 px is not above the 288 dp cap of 864
            // px, so 864 is kept.
            int maxWidthPx = (int) (isTablet(context) ? ActivityUtils.dpToPx(400, context) : ActivityUtils.dpToPx(288, context));
            if (widthPercent > maxWidthPx) {
                widthPercent = maxWidthPx;
            }
        } else {
            // the height percentage depends only on the facet type
            int px;
            // Facet types 2, 3 and 9 share 55 percent and 450/370 dp; 6 and 10 share 50 percent
            // and 300/260 dp; 5 takes 50 percent and 350/290 dp; any other type takes 60 percent
            // and 450/400 dp (tablet/phone).
            switch (facetType) {
                case 5:
                    px = (int) (isTablet(context) ? ActivityUtils.dpToPx(350, context) : ActivityUtils.dpToPx(290, context));
                    widthPercent = 50;
                    break;
                case 6:
                    px = (int) (isTablet(context) ? ActivityUtils.dpToPx(300, context) : ActivityUtils.dpToPx(260, context));
                    widthPercent = 50;
                    break;
                case 2:
                case 3:
                    px = (int) (isTablet(context) ? ActivityUtils.dpToPx(450, context) : ActivityUtils.dpToPx(370, context));
                    widthPercent = 55;
                    break;
                case 9:
                    px = (int) (isTablet(context) ? ActivityUtils.dpToPx(450, context) : ActivityUtils.dpToPx(370, context));
                    widthPercent = 55;
                    break;
                case 10:
                    px = (int) (isTablet(context) ? ActivityUtils.dpToPx(300, context) : ActivityUtils.dpToPx(260, context));
                    widthPercent = 50;
                    break;
                default:
                    px = (int) (isTablet(context) ? ActivityUtils.dpToPx(450, context) : ActivityUtils.dpToPx(400, context));
                    widthPercent = 60;
                    break;
            }
            if (widthPercent != 0) {
                widthPercent = displaymetrics.heightPixels * widthPercent / 100;
            } else {
                widthPercent = (int) (displaymetrics.heightPixels * 0.8);
            }

            // Example: facet 5 on a 2000 px tall, 480 dpi phone gives 1000 px, capped to 290 dp,
            // which is 870 px.
            if (widthPercent > px) {
                widthPercent = px;
            }
        }
        return widthPercent;
    }

    /**
     * Raw display width or height in pixels, with no percentage or cap.
     */
    public static int getScreenDimension(boolean isWidth, Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        if (isWidth) {
            return displaymetrics.widthPixels;
        } else {
            return displaymetrics.heightPixels;
        }

    }

    /**
     * ActID, CampaignID, ActivityData and ActType are read with get().toString(), so a missing one
     * throws NullPointerException; the other keys use getAsString and become null when absent.
     */
    public static ActivityInfo toActivityPojo(ContentValues objMap) {
        ActivityInfo objActivityInfo = new ActivityInfo();
        objActivityInfo.setActivityId(objMap.get("ActID").toString());
        objActivityInfo.setCampaignId(objMap.get("CampaignID").toString());
        objActivityInfo.setJsonData(objMap.get("ActivityData").toString());
        objActivityInfo.setMessageId(objMap.getAsString("MessageID"));
        objActivityInfo.setJeId(objMap.getAsString("JeID"));
        objActivityInfo.setRuleId(objMap.getAsString("ruleId"));
        objActivityInfo.setActivityName(objMap.getAsString("ActName"));
        // ActType may be stored as a number or a string; it is parsed from its text, and a
        // non-numeric value throws NumberFormatException.
        objActivityInfo.setActivityType(BKActivityTypes.parse(Integer.parseInt(objMap.get("ActType").toString())));

        // getAsInteger returns null for a missing key, and unboxing it would then throw if
        // setAllUsersFlag takes an int.
        objActivityInfo.setAllUsersFlag(objMap.getAsInteger("allUsers"));
        objActivityInfo.setJourneyId(objMap.getAsString("journeyId"));
        objActivityInfo.setTag(objMap.getAsString("ActTag"));

        return objActivityInfo;
    }

    /**
     * Check if the device's screen is a tablet size (large or bigger)
     *
     * @param context the Application context
     * @return true if it is tab; false otherwise
     */
    public static boolean isTablet(Context context) {

        // Masks screenLayout down to its size bits, so both large and xlarge screens count as
        // tablets.
        int screenSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }


    private static boolean isPhoneNumber(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    /**
     * Returns true only once the dial screen has been started; an empty, non-matching or
     * undialable number is logged and returns false.
     */
    public static boolean callPhoneNumber(String number, Context context) {
        if (TextUtils.isEmpty(number)) {
            BKUtilLogger.showErrorLog("bk", "Invalid contact specified in redirection, should not be empty");
            return false;
        }
        number = number.trim();

        try {
            number = number.replaceAll("\\s", "");
        } catch (Exception e) {
        }

        if (number.contains("tel://")) {
            number = number.substring(6);
        }
        if (isPhoneNumber(number)) {
            PackageManager manager = context.getPackageManager();
            // Devices without telephony cannot dial, so the number is logged instead.
            boolean hasTelephonySystemService = manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (hasTelephonySystemService) {
                try {
                    String uri = "tel://" + number;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    // NEW_TASK is needed because the context may not be an Activity, such as the
                    // application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    BKUtilLogger.showErrorLog("bk", "Activity not found to call:" + number, e);
                }
            } else {
                BKUtilLogger.showErrorLog("bk", "system feature telephony manager not available, unable to call:" + number);

            }
        } else {
            BKUtilLogger.showErrorLog("bk", "Invalid contact specified in redirection, unable to call:" + number);

        }
        return false;
    }

}
