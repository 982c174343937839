/*
 * Formats times for display: epoch seconds as a 24-hour clock, second counts as localized day,
 * hour and minute text, and today's UTC date as an eight-digit day-month-year string.
 */
package com.lorranix.ngplayer.time;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtil {

    public static String formatClockTime(long epochTime) {

        Locale locale = Locale.getDefault();
        Calendar calendar = Calendar.getInstance(locale);
        // The input is in seconds; multiplying by 1000 gives the milliseconds Calendar expects.
        calendar.setTimeInMillis(epochTime * 1000);

        CharSequence date = DateFormat.format("HH:mm", calendar);

        return date.toString();

    }

    public static String formatDuration(long duration) {

        // For example, 90061 seconds gives days 1, minutes 1501 % 60 = 1 and hours 25 % 24 = 1.
        // Leftover seconds are dropped.
        long days = duration / 86400;
        long minutes = (duration / 60) % 60;
        long hours = (duration / 3600) % 24;

        StringBuilder durationBuilder = new StringBuilder();

        if (days != 0) {
            durationBuilder.append(IPTVApplication.getContext().getString(R.string.time_days, days)).append(" ");
        }

        if (hours != 0) {
            durationBuilder.append(IPTVApplication.getContext().getString(R.string.time_hours, hours)).append(" ");
        }

        if (minutes != 0) {
            durationBuilder.append(IPTVApplication.getContext().getString(R.string.time_minutes, minutes));
        }

        // Reached when every unit is zero, as for durations from 0 to 59 seconds.
        if (TextUtils.isEmpty(durationBuilder.toString())) {
            durationBuilder.append(IPTVApplication.getContext().getString(R.string.time_less_than_one_minute));
        }

        return durationBuilder.toString();

    }

    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
        // Uses UTC, so near midnight the result can differ from the device's local date.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        String currentDate = sdf.format(date);

        return currentDate;
    }

}
