/*
 * Tests the usage data source against a real database: which rows retrieval returns, how
 * persisting adds to a day, and when migration from the old serialized file is skipped. Rows are
 * turned into package/days before today/usage strings, so expectations read as offsets from today.
 */
package com.lormevex.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.lormevex.minute.AppUsageScheme.DailyUsageTable.DailyUsageModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUsageDataSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final int today = DateTimeHelper.getTodayDayNumber();
    private AppUsageDataSource source;

    @Before
    public void open() {
        // Errors passed to the callback are ignored in these tests.
        source = new AppUsageDataSource(ex -> { }, app);
        source.open();
    }

    /** Each row as package/days before today/usage. */
    private List<String> rows(List<String> packages, int days) throws Exception {
        List<String> rows = new ArrayList<String>();
        // get blocks until the retrieval has finished.
        for (DailyUsageModel row : source.retrieveUsageForLastNDays(packages, days).get()) {
            rows.add(row.getPackageName() + "/" + (today - row.getDay()) + "/" + row.getUsage());
        }
        return rows;
    }

    private void persist(String packageName, int daysBefore, int usage) {
        // A one-entry map persists a single day for a single app.
        source.persist(Map.of(packageName, new DailyUsageModel(packageName, today - daysBefore, usage)));
    }

    @Test
    public void retrievalKeepsTheLastDaysOfTheAskedAppsAndAZeroRowForAnAppWithNone() throws Exception {
        persist("a", 4, 1);
        persist("a", 3, 2);
        persist("a", 0, 3);
        persist("c", 0, 4);

        // With 4 days the window is today-3 to today: a's row from 4 days back is dropped, c is
        // not asked for, and b has no rows, so it gets a zero row for today.
        assertEquals(List.of("a/3/2", "a/0/3", "b/0/0"), rows(List.of("a", "b"), 4));
    }

    @Test
    public void persistAddsToTheRowOfTheSameDayOrInsertsOne() throws Exception {
        persist("a", 0, 12);
        persist("a", 0, 3);
        persist("a", 1, 5);

        // The two writes to today add up, 12 + 3 = 15, while yesterday's 5 gets a row of its own.
        assertEquals(List.of("a/1/5", "a/0/15"), rows(List.of("a"), 2));
    }

    private void writeOldData(Object data) throws Exception {
        // Java serialization into the file the source reads its old data from.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                app.getFileStreamPath(source.OLD_DATA_PATH)))) {
            out.writeObject(data);
        }
    }

    @Test
    public void migrationSkipsACorruptFileAndATableThatHasRows() throws Exception {
        writeOldData("not a map");
        // A file that does not hold a map is skipped and still deleted; a's only row is the zero
        // row that retrieval adds.
        source.migrate().get();
        assertEquals(List.of("a/0/0"), rows(List.of("a"), 7));
        assertFalse(app.getFileStreamPath(source.OLD_DATA_PATH).exists());

        persist("b", 0, 1);
        Map<Integer, Integer> days = new HashMap<Integer, Integer>();
        days.put(today, 9);
        Map<String, Map<Integer, Integer>> old = new HashMap<String, Map<Integer, Integer>>();
        old.put("a", days);
        writeOldData(old);
        // The table already holds b's row, so a's old 9 for today is not migrated.
        source.migrate().get();
        assertEquals(List.of("a/0/0"), rows(List.of("a"), 7));
    }
}
