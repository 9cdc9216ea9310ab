/*
 * Formats epoch-millisecond timestamps as text in the default time zone with Chinese locale
 * symbols; Logger uses the yyyy-MM-dd form to name its daily files.
 */
package payment.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateFormatUtil {
    public static String formatDate(long j) {
        return formatDateWithPattern(j, "yyyy-MM-dd");
    }

    public static String formatDateWithPattern(long j, String str) {
        return new SimpleDateFormat(str, Locale.CHINA).format(new Date(j));
    }
}
