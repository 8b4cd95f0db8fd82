package com.ixlerel.dev2092.app59576;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour; unknown (negative) is "0:00".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Truncates, so 59 999 ms shows "0:59", never "1:00".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // 3 723 000 ms is 3723 s and gives "1:02:03".
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
