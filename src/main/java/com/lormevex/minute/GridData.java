/*
 * Builds the per-app, per-day usage table that the heat grid draws, and maps a usage count to one
 * of nine colour levels. fromUsage turns each app's day-number-to-count map into a list with one
 * entry per shown day, oldest first, and passes it with the day headers and cell unit through
 * Builder. The private constructor keeps immutable copies of the header list and the map. Severity
 * picks a level from a raw count and resolves its colour resource against a Context.
 */
package com.lormevex.minute;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridData {
    private List<String> headers;
    private Map<String, List<Integer>> content;
    private int unitInSeconds;

    /**
     * The header list and the outer map are copied into Guava immutable collections, so later
     * changes to the builder's or caller's collections do not reach the grid. Guava rejects null
     * headers, keys or values here.
     */
    private GridData(List<String> headers, Map<String, List<Integer>> content, int unitInSeconds) {
        this.headers = ImmutableList.copyOf(headers);
        this.content = ImmutableMap.copyOf(content);
        this.unitInSeconds = unitInSeconds;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public Map<String, List<Integer>> getContent() {
        return content;
    }

    public int getUnitInSeconds() {
        return unitInSeconds;
    }

    /**
     * Returns a grid constructed from usage scheme
     * @param usage       usage scheme
     * @param daysToShow  last number of days to show in the grid
     * @param unitSeconds unit in seconds for each cell on the grid
     * @return grid
     */
    public static GridData fromUsage(Map<String, Map<Integer, Integer>> usage, final int daysToShow, final int unitSeconds) {
        int today = DateTimeHelper.getTodayDayNumber();

        List<String> headers = DateTimeHelper.getLastNDays(daysToShow);
        Map<String, List<Integer>> content = Maps.newHashMap();

        for (Map.Entry<String, Map<Integer, Integer>> entry : usage.entrySet()) {
            List<Integer> dailyUsage = new ArrayList<Integer>();
            // Walks the daysToShow day numbers ending at today, inclusive. With today = 100 and
            // daysToShow = 4 it reads days 97, 98, 99 and 100, so each list has daysToShow entries
            // in ascending day order. A day with no entry counts as 0, and a daysToShow of 0 gives
            // empty lists.
            for (int day = today - daysToShow + 1; day <= today; ++day) {
                Integer dayUsage = entry.getValue().get(day);
                if (dayUsage == null) {
                    dailyUsage.add(0);
                } else {
                    dailyUsage.add(entry.getValue().get(day));
                }
            }
            content.put(entry.getKey(), dailyUsage);
        }

        return new GridData.Builder(headers, content, unitSeconds).build();
    }

    /**
     * Keeps the caller's collections by reference; the copy happens only when build calls the
     * constructor.
     */
    public static class Builder {

        private List<String> headers;
        private Map<String, List<Integer>> content;
        private int unitInSeconds;

        public Builder(List<String> headers, Map<String, List<Integer>> content, int unitInSeconds) {
            this.headers = headers;
            this.content = content;
            this.unitInSeconds = unitInSeconds;
        }

        public GridData build() {
            return new GridData(headers, content, unitInSeconds);
        }

    }

    public static enum Severity {

        ONE(R.color.one),
        TWO(R.color.two),
        THREE(R.color.three),
        FOUR(R.color.four),
        FIVE(R.color.five),
        SIX(R.color.six),
        SEVEN(R.color.seven),
        EIGHT(R.color.eight),
        NINE(R.color.nine),
        ;

        final int resourceId;

        private Severity(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getValue(Context context) {
            return context.getResources().getColor(resourceId);
        }

        /**
         * Integer-divides the count by 12 and returns the first band the quotient is below: 0
         * gives ONE, 60 gives 5 and so THREE, and 1500 gives 125 and so NINE. Negative counts also
         * fall into ONE.
         */
        public static Severity fromUsage(int usage) {
            int minutes = usage / 12;

            return minutes < 1 ? ONE :
                   minutes < 5 ? TWO :
                   minutes < 10 ? THREE :
                   minutes < 20 ? FOUR :
                   minutes < 40 ? FIVE :
                   minutes < 60 ? SIX :
                   minutes < 90 ? SEVEN :
                   minutes < 120 ? EIGHT : NINE
            ;
        }

    }

}
