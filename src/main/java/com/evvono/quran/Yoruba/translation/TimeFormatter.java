package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public final class TimeFormatter {
    public static String formatTime(int millis) { return ""; }
    public static String formatLength(int seconds) { return ""; }
    public static int toProgressUnits(long bytes) { return 0; }
}
