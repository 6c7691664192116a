/*
 * Formats timestamps and durations as text through the shared instance().
 */
package com.daldavia.general;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFunctions {
    protected static final DateFunctions INSTANCE = new DateFunctions();

    public static DateFunctions instance() {
        return INSTANCE;
    }

    public String formatDateTime(Date date) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe. The
        // default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /**
     * For example 3723004 gives "1h 2m 3s 4ms".
     */
    public String formatDurationLong(long millis) {
        // Hours do not roll over into days: 90061001 gives "25h 1m 1s 1ms".
        return String.format("%dh %dm %ds %dms", millis / 3600000L, (millis / 60000L) % 60, (millis / 1000L) % 60, millis % 1000);
    }
}
