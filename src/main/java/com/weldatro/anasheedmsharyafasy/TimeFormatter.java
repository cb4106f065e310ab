/*
 * Formats a playback time given in milliseconds as a clock-style string for display.
 */
package com.weldatro.anasheedmsharyafasy;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on: 61000 gives "1:01", 3661000 "1:01:01".
     */
    public static String format(int millisecs) {
        // Negative input counts as 0 and leftover milliseconds are dropped: -500 gives "0:00", and
        // 59999 gives "0:59".
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps Latin digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
