package util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server writes them ("17 Dec 2024 04:01:00 GMT") and as the app shows them.
 */
public class DateUtils {

    public static final String SERVER_FORMAT = "dd MMM yyyy HH:mm:ss 'GMT'";

    private static SimpleDateFormat serverFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** Server text for a time in milliseconds; null stays null. */
    public static String formatDate(Long millis) {
        return millis == null ? null : serverFormat().format(new Date(millis));
    }

    /** Milliseconds of a server date; null when the text is null or not a date. */
    public static Long parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return serverFormat().parse(text).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date for display, in the device's language, e.g. "March 14, 2020". */
    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }
}
