/*
 * Turns a playback position in milliseconds into clock text.
 */
package com.alnolor.abuchaarwitutnnet;

import java.util.Locale;

final class TimeFormatter {
    /**
     * m:ss, or h:mm:ss from one hour on; negative values give 0:00. For example, 61000 gives
     * "1:01" and 3723000 gives "1:02:03".
     */
    static String format(int milliseconds) {
        // Rounds down to whole seconds, so 1999 ms shows as "0:01".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
