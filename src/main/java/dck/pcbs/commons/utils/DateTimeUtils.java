/*
 * Parses and formats dates with a new SimpleDateFormat on each call, using the JVM's default time
 * zone and locale.
 */
package dck.pcbs.commons.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    public static Date getDateFromString(String pattern, String text) {
        try {
            // The parser is lenient by default, so an out-of-range field such as month 13 rolls
            // over instead of failing. Only text that can't be parsed from its start raises the
            // exception.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text + " is not a date of the form " + pattern, e);
        }
    }

    public static String dateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The current date and time in the pattern.
     */
    public static String getDateTime(String pattern) {
        return dateFormat(new Date(), pattern);
    }

    /**
     * e.g. ("yyyyMMddHHmmss", "HHmmss", "20261201093015") gives "093015".
     */
    public static String strDateConverter(String fromPattern, String toPattern, String text) {
        return dateFormat(getDateFromString(fromPattern, text), toPattern);
    }

    public static Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
