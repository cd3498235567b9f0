/*
 * Checks TimeFormatter's clock text and progress units at their boundary values.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    /** The screens' times stay under an hour; the hours form starts at one hour. */
    @Test
    public void showsMinutesUnderAnHourAndHoursFromOneHourOn() {
        // 3_599_999 ms is 59 min 59.999 s; the part of a second is dropped.
        assertEquals("59:59", TimeFormatter.formatTime(3_599_999));
        assertEquals("1:00:00", TimeFormatter.formatTime(3_600_000));
    }

    @Test
    public void progressUnitsKeepTheRatioOfFilesPastTwoGigabytes() {
        // 3L << 30 is 3221225472, past Integer.MAX_VALUE; it maps to 3 << 20, which is 3145728,
        // one 1024th, and its half maps to half of that.
        long total = 3L << 30;
        assertEquals(TimeFormatter.toProgressUnits(total) / 2, TimeFormatter.toProgressUnits(total / 2));
        assertEquals(3 << 20, TimeFormatter.toProgressUnits(total));
    }
}
