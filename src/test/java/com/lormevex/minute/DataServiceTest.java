/*
 * Runs the real data service under Robolectric. The first test feeds it a made-up process list and
 * screen broadcasts, then reads back the counts it writes. The second test checks that a
 * serialized map.ser is moved once into an empty table.
 */
package com.lormevex.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lormevex.minute.AppUsageScheme.DailyUsageTable.DailyUsageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final int today = DateTimeHelper.getTodayDayNumber();

    /**
     * A process whose package list holds just its own name, at the given importance.
     */
    private static RunningAppProcessInfo process(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, new String[] {name});
        info.importance = importance;
        return info;
    }

    private void runProcesses(RunningAppProcessInfo... processes) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole process list that the service sees on its next sample.
        shadowOf(am).setProcesses(List.of(processes));
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs any receiver for the broadcast before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countsForegroundProcessesIntoTheirRowsExceptWhileTheScreenIsOff() throws Exception {
        // Today's row for org.fore starts at 100, so counting shows up as an increase over a
        // stored value.
        new AppUsageScheme.AppUsageHelper(app).getWritableDatabase().insert(
                AppUsageScheme.DailyUsageTable.TABLE_NAME, null,
                new DailyUsageModel("org.fore", today, 100).asContentValues());
        runProcesses(process("org.fore", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("org.back", RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        DataService service = Host.startService().get();
        // Sleeps one stats unit plus a second, so at least one sample falls while the screen is
        // on.
        Thread.sleep(TimeUnit.SECONDS.toMillis(Config.StatsUnitInSeconds) + 1000);

        screen(Intent.ACTION_SCREEN_OFF);
        // Foreground while the screen is off, so it must never be counted.
        runProcesses(process("org.dark", RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        Thread.sleep(TimeUnit.SECONDS.toMillis(Config.StatsUnitInSeconds) + 1000);
        runProcesses(process("org.fore", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process("org.back", RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        screen(Intent.ACTION_SCREEN_ON);

        // The first write comes 60 seconds after sampling starts again.
        List<String> packages = List.of("org.back", "org.dark", "org.fore");
        Map<String, Map<Integer, Integer>> usage = DailyUsageModel.toRawData(service.query(packages, 1).get());
        // Polls every second until org.fore's count leaves 100, and fails after 90 seconds.
        for (long end = System.currentTimeMillis() + 90000; usage.get("org.fore").get(today) == 100; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(1000);
            usage = DailyUsageModel.toRawData(service.query(packages, 1).get());
        }

        // Only org.fore was counted: once before the screen went off and about twelve times after
        // it came on.
        assertEquals(Map.of(today, 0), usage.get("org.back"));
        assertEquals(Map.of(today, 0), usage.get("org.dark"));
        int fore = usage.get("org.fore").get(today);
        // The range 112 to 114 allows for one sample more or less around the expected 13.
        assertTrue(String.valueOf(fore), fore >= 100 + 12 && fore <= 100 + 14);
    }

    @Test
    public void migratesMapSerOnceIntoAnEmptyTable() throws Exception {
        Map<Integer, Integer> a = new HashMap<Integer, Integer>();
        a.put(today - 2, 3);
        a.put(today, 5);
        Map<Integer, Integer> b = new HashMap<Integer, Integer>();
        b.put(today - 1, 7);
        Map<String, Map<Integer, Integer>> old = new HashMap<String, Map<Integer, Integer>>();
        old.put("org.a", a);
        old.put("org.b", b);
        // Mode 0 is MODE_PRIVATE; the file name is the one that migration reads.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("map.ser", 0))) {
            out.writeObject(old);
        }

        DataService service = Host.startService().get();
        List<DailyUsageModel> rows = service.query(List.of("org.a", "org.b"), 7).get();

        // Every old day comes back unchanged, so both apps and all three of their days were
        // migrated.
        assertEquals(old, DailyUsageModel.toRawData(rows));
        assertFalse(app.getFileStreamPath("map.ser").exists());
        // With a null receiver, registerReceiver returns the current sticky intent, so a non-null
        // result means MIGRATION_DONE was broadcast as sticky.
        assertNotNull(app.registerReceiver(null, new IntentFilter(AppUsageDataSource.MIGRATION_DONE)));
    }
}
