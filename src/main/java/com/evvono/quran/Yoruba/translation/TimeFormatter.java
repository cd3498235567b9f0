/*
 * Static formatting for what the screens show: playback times and durations as clock text, and
 * download sizes as progress units and human-readable text.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Times as the screens show them ("m:ss", "h:mm:ss") and download sizes and progress units. */
public final class TimeFormatter {
    private TimeFormatter() { }

    /** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time is 0:00. */
    public static String formatTime(int millis) {
        // Negatives clamp to 0 before the division drops the milliseconds: 59999 ms is 59 s, shown
        // as "0:59".
        return formatSeconds(Math.max(0, millis) / 1000L);
    }

    /** A length in seconds (an episode's duration) as formatTime shows it. */
    public static String formatLength(int seconds) {
        return formatSeconds(Math.max(0, seconds));
    }

    /**
     * For 3725 s: hours 1, minutes 3725 / 60 = 62, 62 % 60 = 2, seconds 5, giving "1:02:05";
     * Locale.US keeps the digits ASCII whatever the default locale.
     */
    private static String formatSeconds(long total) {
        final long hours = total / 3600;
        final long minutes = total / 60 % 60;
        final long seconds = total % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** Bytes in progress bar units (KiB), so that files past 2 GiB still fit an int bar. */
    public static int toProgressUnits(long bytes) {
        // Negatives clamp to 0; 3 GiB (3221225472 bytes) becomes 3145728, and the cap to
        // Integer.MAX_VALUE keeps the cast from wrapping.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, bytes) / 1024L);
    }

    /** Fills a format with two sizes, such as "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        // Formatter.formatFileSize gives sizes such as "1.5 MB" in the context's locale, and both
        // fill the format's two arguments in order.
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a format with one size, such as "Downloading %1$s". */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }
}
