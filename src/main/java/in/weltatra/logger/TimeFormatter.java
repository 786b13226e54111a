/*
 * Formats a millisecond epoch time with a SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm:ss",
 * using the English locale and the device's default time zone.
 */
package in.weltatra.logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {
    public static String formatTime(long timestamp, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return simpleDateFormat.format(calendar.getTime());
    }
}
