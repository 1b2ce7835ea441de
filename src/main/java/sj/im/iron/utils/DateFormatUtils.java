/*
 * Renders epoch milliseconds as month-day and 24-hour time with no year, using the device's
 * default time zone.
 */
package sj.im.iron.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtils {

    public static String format(long date){
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return dateFormat.format(new Date(date));
    }
}
