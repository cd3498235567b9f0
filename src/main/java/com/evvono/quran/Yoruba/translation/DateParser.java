/*
 * Tries each pattern of a fixed list in order against the trimmed text and returns the first date
 * that consumes the whole string. The RFC 822 forms come before the ISO forms, and the longer
 * forms come before their shorter prefixes.
 */
package com.evvono.quran.Yoruba.translation;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of podcast feeds: RFC 822 pubDates ("Tue, 10 Jun 2025 04:00:00 GMT", with or
 * without day name and seconds, zone as name or offset) and ISO 8601 dates and times.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy", "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"
    };

    private DateParser() { }

    /** The date a feed gives, or null when the text has none of the known forms. */
    public static Date parse(String date) {
        if (date == null) return null;
        final String text = date.trim();
        for (String pattern : PATTERNS) {
            final SimpleDateFormat format;
            try {
                format = new SimpleDateFormat(pattern, Locale.US);
            } catch (IllegalArgumentException e) {
                continue; // 'X' (ISO zones) is known from API 24 on
            }
            // Patterns without a zone read as UTC, so "2025-06-10" gives midnight UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields such as day 32 instead of rolling them
            // over.
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date result = format.parse(text, position);
            // The end check rejects partial matches: for "10 Jun 2025 extra", the pattern "d MMM
            // yyyy" stops at index 11 of 17, so that pattern fails and the method returns null.
            if (result != null && position.getIndex() == text.length()) return result;
        }
        return null;
    }
}
