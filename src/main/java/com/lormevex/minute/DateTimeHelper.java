/*
 * Day numbers and weekday labels for the current local date.
 */
package com.lormevex.minute;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateTimeHelper {
    private static final String[] weekDays =
            new String[] {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private static DateTimeZone getDefaultTimeZone() {
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    /**
     * Counts whole days from the local date of the epoch instant to today, both in the default
     * zone.
     */
    public static int getTodayDayNumber() {
        final LocalDate dayStart = new LocalDate(0);
        final LocalDate now = new LocalDate();

        return Days.daysBetween(dayStart, now).getDays();
    }

    /**
     * Returns n labels, oldest first, ending in TODAY: n = 3 on a Wednesday gives MON, TUE, TODAY,
     * and n of 1 or less gives only TODAY.
     */
    public static List<String> getLastNDays(int n) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();

        for (int i = 1; i < n; ++i) {
            DateTime day = new DateTime(getDefaultTimeZone()).minusDays(n - i);
            builder.add(weekDays[day.getDayOfWeek() - 1]);
        }

        builder.add("TODAY");
        return builder.build();
    }
}
