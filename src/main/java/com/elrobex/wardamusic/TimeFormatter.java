/*
 * Turns a millisecond count into a clock string, dropping the fraction of a second.
 */
package com.elrobex.wardamusic;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour
 * on. Callers pass only real positions, never the -1 that means "none".
 */
final class TimeFormatter {
    static String format(int milliseconds) {
        // Integer division truncates, for example 3,725,999 ms becomes 3725 s, which gives 1 hour,
        // 62 % 60 = 2 minutes and 5 seconds, so "1:02:05".
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;

        // Locale.US keeps ASCII digits whatever the device language is.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        // Under one hour the minutes are not padded, so 65,000 ms gives "1:05".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
