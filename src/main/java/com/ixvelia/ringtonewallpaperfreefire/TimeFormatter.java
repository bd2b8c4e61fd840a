/*
 * Turns milliseconds into minutes and seconds by integer division, so 65999 still gives "1:05";
 * minutes do not roll into hours, and 3600000 gives "60:00".
 */
package com.ixvelia.ringtonewallpaperfreefire;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss" for the seek bar labels, for example 65000 gives
 * "1:05". A negative time reads "0:00".
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        int seconds = (millis > 0) ? (millis / 1000) : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
