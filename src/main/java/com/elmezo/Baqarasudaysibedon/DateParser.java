/*
 * Tries each pattern in turn with a new strict US-locale formatter set to UTC and returns the
 * first date that takes up the whole text. A form must match the text fully to win, and a shorter
 * form never accepts a prefix of a longer text.
 */
package com.elmezo.Baqarasudaysibedon;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates of podcast feeds: RSS's RFC 822 form ("Tue, 01 Dec 2026 08:00:00 +0000") and
 * ISO 8601 ("2026-12-01T08:00:00Z", "2026-12-01").
 */
public final class DateParser
{
    private static final String[] PATTERNS = {
        // RFC 822, with and without the day of the week and the seconds
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm Z",
        // ISO 8601, with or without fractions of a second, or a date alone (UTC)
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd"
    };

    /**
     * Returns the date the text gives, or null when it is in none of the forms.
     */
    public static Date parse(String text)
    {
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing refuses out-of-range fields, such as day 32, rather than rolling them
            // into the next month.
            format.setLenient(false);
            // Only the date-only form lacks a zone, so "2026-12-01" is read as midnight UTC; the
            // other forms keep the offset they carry.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            // This overload returns null instead of throwing and leaves the position where reading
            // stopped. For example, "2026-12-01x" against "yyyy-MM-dd" stops at index 10 of 11 and
            // is turned down, so with no other match the method returns null.
            Date date = format.parse(text, position);
            // The whole text must be the date
            if (date != null && position.getIndex() == text.length())
            {
                return date;
            }
        }
        return null;
    }
}
