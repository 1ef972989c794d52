package com.galravex.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TimeUtils {
    /** How long a stored order stays worth querying. */
    public static final long ORDER_VALID_MS = 24L * 60 * 60 * 1000;

    private TimeUtils() {
    }

    /**
     * Whether time ("yyyy-MM-dd HH:mm:ss") lies within ORDER_VALID_MS before now (same format);
     * false when either can't be read.
     */
    public static boolean judgmentDate(String time, String now) {
        if (time == null || now == null) {
            return false;
        }
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Both strings
        // are read in the default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            long age = f.parse(now).getTime() - f.parse(time).getTime();
            // An age from 0 up to 24 h inclusive counts. A time later than now, which gives a
            // negative age, does not.
            return age >= 0 && age <= ORDER_VALID_MS;
        } catch (ParseException e) {
            return false;
        }
    }
}
