/*
 * Starts the main screen with no app checked and then with a broken database, checking the empty
 * state and the error dialog.
 */
package com.lormevex.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSettingsItemAndEmptyStateWhenNoAppIsChecked() {
        // No preference is set, so no app is checked.
        MainActivity main = Host.startMain().get();

        assertEquals("Settings", shadowOf(main).getOptionsMenu().findItem(R.id.action_settings).getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scroll_container).getVisibility());
    }

    @Test
    public void failedQueryShowsTheErrorDialog() {
        SQLiteDatabase db = new AppUsageScheme.AppUsageHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Without the usage table, every query fails.
        db.execSQL("DROP TABLE " + AppUsageScheme.DailyUsageTable.TABLE_NAME);
        db.close();

        // startMain still returns, because the progress dialog closes even when the query fails.
        MainActivity main = Host.startMain().get();

        // The latest dialog is the error dialog, not the progress spinner.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.data_retrieval_failed), shadowOf(dialog).getMessage());
    }
}
