/*
 * Checks TimeUtil's two text formats: the wall-clock time of epoch seconds in the JVM's default
 * zone, and durations in days, hours and minutes.
 */
package com.lorranix.ngplayer;

import com.lorranix.ngplayer.time.TimeUtil;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class TimeUtilTest extends AppTestBase {

    @Test
    public void clockTimeIsTheLocalTwentyFourHourTimeOfEpochSeconds() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally even when an assertion fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // 59 seconds past 13:05 still shows 13:05: seconds are cut off, not rounded.
            assertEquals("13:05", TimeUtil.formatClockTime(13 * 3600 + 5 * 60 + 59));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("05:30", TimeUtil.formatClockTime(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void durationsNameTheirDaysHoursAndMinutesOrLessThanAMinute() {
        assertEquals("1 d 1 h 1 min", TimeUtil.formatDuration(86400 + 3600 + 60 + 1));
        // Zero hours are left out rather than shown as 0 h.
        assertEquals("2 d 2 min", TimeUtil.formatDuration(2 * 86400 + 120));
        assertEquals("1 h 59 min", TimeUtil.formatDuration(3600 + 59 * 60 + 59));
        assertEquals("less than a minute", TimeUtil.formatDuration(59));
        assertEquals("less than a minute", TimeUtil.formatDuration(0));
    }
}
