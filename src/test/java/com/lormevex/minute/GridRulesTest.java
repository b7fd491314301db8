/*
 * Checks the plain rules behind the grid: the day headers, which stored days become cells, the
 * minute bounds of each severity, and how rows are grouped per package.
 */
package com.lormevex.minute;

import static org.junit.Assert.assertEquals;

import com.lormevex.minute.AppUsageScheme.DailyUsageTable.DailyUsageModel;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class GridRulesTest {
    @Test
    public void lastNDaysEndWithTodayAfterTheWeekdaysBefore() {
        assertEquals(List.of("TODAY"), DateTimeHelper.getLastNDays(1));
        // Zero asks for no days yet still gives today.
        assertEquals(List.of("TODAY"), DateTimeHelper.getLastNDays(0));
        LocalDate today = LocalDate.now();
        assertEquals(
                List.of(today.minusDays(2).getDayOfWeek().name().substring(0, 3),
                        today.minusDays(1).getDayOfWeek().name().substring(0, 3), "TODAY"),
                DateTimeHelper.getLastNDays(3));
    }

    @Test
    public void gridRowsCoverTheShownDaysOldestFirstWithZeroForMissingDays() {
        int today = DateTimeHelper.getTodayDayNumber();
        GridData grid = GridData.fromUsage(
                Map.of("a", Map.of(today - 4, 5, today - 3, 7, today, 9), "b", Map.<Integer, Integer>of()), 4, 5);

        assertEquals(4, grid.getHeaders().size());
        assertEquals(List.of(7, 0, 0, 9), grid.getContent().get("a"));
        assertEquals(List.of(0, 0, 0, 0), grid.getContent().get("b"));
    }

    @Test
    public void severityStepsAtEachMinuteBound() {
        int[] minutes = {1, 5, 10, 20, 40, 60, 90, 120};
        GridData.Severity[] severities = GridData.Severity.values();
        for (int i = 0; i < minutes.length; ++i) {
            // At 12 usage units per minute, 11 is still the first severity and 12 is the second;
            // the 8 bounds step through at least 9 severities in order.
            assertEquals(severities[i], GridData.Severity.fromUsage(minutes[i] * 12 - 1));
            assertEquals(severities[i + 1], GridData.Severity.fromUsage(minutes[i] * 12));
        }
    }

    @Test
    public void rawDataGroupsSortedRowsByPackage() {
        assertEquals(
                Map.of("a", Map.of(1, 3, 2, 5), "b", Map.of(2, 1)),
                DailyUsageModel.toRawData(List.of(
                        new DailyUsageModel("a", 1, 3), new DailyUsageModel("a", 2, 5), new DailyUsageModel("b", 2, 1))));
    }
}
