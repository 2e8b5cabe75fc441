/*
 * Formats a millisecond duration as a clock string.
 */
package com.selmenia.library.toolkit;

import java.util.Locale;

public class DateUtil {

    /**
     * Milliseconds as "HH:mm:ss", e.g. 3725000 gives "01:02:05".
     */
    public static String millisecondsConvertToHMS(long milliseconds) {
        long seconds = milliseconds / 1000;
        // Hours do not wrap at 24 and leftover milliseconds are dropped, e.g. 90061000 gives
        // 25:01:01. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
