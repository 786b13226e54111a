package com.quadavan.utils;

import com.quadavan.BKSdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The device id and the SDK's clock.
 */
public final class DeviceIdProvider {

    private DeviceIdProvider() {
    }

    /**
     * Now, in epoch milliseconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getDeviceId() {
        // Needs BKSdk to already hold a context.
        return DeviceInfo.getAndroidId(BKSdk.getContext());
    }

    /**
     * Local midnight at the start of today, in epoch milliseconds.
     */
    public static long getTodayStart() {
        return startOfDay(0);
    }

    public static long getYesterdayStart() {
        return startOfDay(-1);
    }

    /**
     * The time fields are zeroed before the day shift. The shift rolls across months and years: on
     * 1 March, -1 gives midnight of the last day of February. Around a daylight-saving change a
     * day can be 23 or 25 hours, so the gap between yesterday and today is not always 86,400,000
     * ms.
     */
    private static long startOfDay(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCurrentTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTimeInMillis();
    }

    /**
     * The inbox's date-header text, e.g. "12 Dec 2026".
     */
    public static String formatDate(Date date) {
        // A new formatter is made on every call. The month abbreviation follows the device locale.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
    }
}
