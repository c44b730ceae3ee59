package com.mivorio.dev137436.app444986;

import java.util.Locale;

/**
 * Formats a play position
 */
final class TimeFormat
{
    /**
     * @param millis The position in milliseconds
     * @return m:ss, or h:mm:ss from one hour
     */
    static String format(int millis)
    {
        // Integer division drops the part second. So 3,599,999 ms shows as 59:59, and 3,600,000 ms
        // as 1:00:00.
        final int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
