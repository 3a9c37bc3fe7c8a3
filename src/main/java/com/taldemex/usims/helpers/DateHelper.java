/*
 * Turns dates into display text in the device locale and parses the server's timestamp format,
 * giving empty text or null where a date is missing or unreadable instead of throwing.
 */
package com.taldemex.usims.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    // The server's date format, as NotificationStore and ActiveBundleListAdapter parse it.
    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static String dateToString(Date date) {
        return formatDateToString(date, "dd-MM-yyyy");
    }

    public static String formatDateToString(Date date, String pattern) {
        // A null date gives empty text, so callers can put the result straight into a view.
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Parsing uses Locale.US so digits and the zone offset read the same on any device; a null,
     * malformed or differently shaped string is caught and gives null.
     */
    public static Date fromStringToDate(String text) {
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
