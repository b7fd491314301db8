/*
 * Draws the main screen's grid onto a recording canvas and compares what was drawn with the stored
 * usage, in portrait for four days and in landscape for seven. Cells are told apart by the fill
 * color of their rounded rectangle and by the label drawn after it.
 */
package com.lormevex.minute;

import static org.junit.Assert.assertEquals;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.lormevex.minute.AppUsageScheme.DailyUsageTable;
import com.lormevex.minute.AppUsageScheme.DailyUsageTable.DailyUsageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Three apps installed, two checked, usage stored for one of them over the last week. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeatGridTest {
    private static void storeUsage() {
        Application app = RuntimeEnvironment.getApplication();
        // Zebra is installed first yet is drawn after Alpha; Other is left unchecked and is never
        // drawn.
        Host.install("org.zebra", "Zebra", true);
        Host.install("org.alpha", "Alpha", true);
        Host.install("org.other", "Other", true);
        // A checked app is stored as a true boolean under its package name in the default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("org.zebra", true).putBoolean("org.alpha", true).commit();
        int today = DateTimeHelper.getTodayDayNumber();
        SQLiteDatabase db = new AppUsageScheme.AppUsageHelper(app).getWritableDatabase();
        // Day and usage pairs for org.alpha only; at 12 units a minute, 300 is 25 minutes and 800
        // is about 66 minutes.
        for (int[] row : new int[][] {{today, 300}, {today - 1, 800}, {today - 6, 12}, {today - 7, 24}}) {
            db.insert(DailyUsageTable.TABLE_NAME, null,
                    new DailyUsageModel("org.alpha", row[0], row[1]).asContentValues());
        }
        db.close();
    }

    /**
     * What the main screen's grid draws: the headers, then each row's title and its cells, a cell
     * as its severity and label.
     */
    private static List<String> drawnGrid() {
        storeUsage();
        final MainActivity main = Host.startMain().get();
        LinearLayout chart = (LinearLayout) main.findViewById(R.id.chart_layout);
        // The grid is the chart's only child.
        assertEquals(1, chart.getChildCount());
        final List<String> drawn = new ArrayList<String>();
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.getChildAt(0).draw(new Canvas(bitmap) {
            private String cell = "";

            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                for (GridData.Severity severity : GridData.Severity.values()) {
                    // The last severity whose color matches wins; a rectangle of any other color
                    // leaves cell as it was.
                    if (severity.getValue(main) == paint.getColor()) {
                        cell = severity.name() + " ";
                    }
                }
                super.drawRoundRect(rect, rx, ry, paint);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                assertEquals(text + " is drawn filled, not as an outline", Paint.Style.FILL, paint.getStyle());
                // Headers and titles have no rectangle before them, so they are recorded as text
                // alone; an empty cell label leaves just the severity name.
                drawn.add((cell + text).trim());
                cell = "";
                super.drawText(text, x, y, paint);
            }
        });
        return drawn;
    }

    @Test
    public void portraitShowsFourDaysOfTheCheckedAppsByLabel() {
        List<String> expected = new ArrayList<String>(DateTimeHelper.getLastNDays(4));
        // Alpha over today-3 to today: two days with no usage, then 800 as SEVEN with 1h+6m and
        // 300 as FIVE with 25m. Zebra has no usage at all.
        expected.addAll(List.of("Alpha", "ONE", "ONE", "SEVEN 1h+6m", "FIVE 25m", "Zebra", "ONE", "ONE", "ONE", "ONE"));
        assertEquals(expected, drawnGrid());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSevenDays() {
        List<String> expected = new ArrayList<String>(DateTimeHelper.getLastNDays(7));
        // Seven days reach today-6, whose 12 units make one minute and so TWO; today-7 stays
        // outside the window.
        expected.addAll(List.of("Alpha", "TWO 1m", "ONE", "ONE", "ONE", "ONE", "SEVEN 1h+6m", "FIVE 25m"));
        expected.addAll(List.of("Zebra", "ONE", "ONE", "ONE", "ONE", "ONE", "ONE", "ONE"));
        assertEquals(expected, drawnGrid());
    }
}
