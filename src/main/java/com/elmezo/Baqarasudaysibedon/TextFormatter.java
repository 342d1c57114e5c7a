/*
 * Formats durations and byte counts for display. Millisecond and second counts become clock
 * strings, and sizes go through the platform's file-size formatter into a format string the caller
 * supplies.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and byte counts as the player screens show them.
 */
public final class TextFormatter {
    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00". */
    public static String formatMillis(int millis) {
        // Integer division drops the remainder, so 65999 ms gives 65 s and then "1:05".
        return formatSeconds(millis / 1000);
    }

    /** Seconds in the same form as formatMillis. */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 only so they can sit under the hours: 3725 s gives 1, 2 and 5, and so
        // "1:02:05". Without hours, minutes are taken as they are.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** format takes the two sizes in order, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, progress),
                Formatter.formatFileSize(context, total));
    }

    /** format takes the one size, e.g. "Downloading %1$s". */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Truncates toward zero, so 2047 bytes gives 1.
        return (int) (bytes / 1024);
    }
}
