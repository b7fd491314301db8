/*
 * Follows the settings flow from the main screen's menu: the fragment lists launchable apps,
 * checking two of them stores their preferences, and the main screen then shows the grid. A second
 * test holds the loading task back to show that checkboxes appear only once the main looper runs.
 */
package com.lormevex.minute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsListsLaunchableAppsByLabelAndTheMainScreenShowsTheCheckedOnes() {
        Host.install("org.zebra", "Zebra", true);
        Host.install("org.alpha", "alpha", true);
        // Without a launcher entry, this package must not be listed.
        Host.install("org.service", "Background", false);
        ActivityController<MainActivity> main = Host.startMain();

        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping main mirrors leaving it for settings, so the later restart takes it
        // through its return path.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Settings also shows a progress dialog while it loads the apps.
        Host.waitForDialogs();

        SettingsFragment fragment =
                (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // pref_monitoredApp_key is the category that the app checkboxes go into.
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference("pref_monitoredApp_key");
        // The titles are sorted without regard to case, since lowercase alpha comes before Minute
        // and Zebra.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < category.getPreferenceCount(); ++i) {
            titles.add(category.getPreference(i).getTitle().toString());
            assertNotNull(category.getPreference(i).getIcon());
        }
        // Minute itself has a launcher entry too.
        assertEquals(List.of("alpha", "Minute", "Zebra"), titles);

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (String key : new String[] {"org.zebra", "org.alpha"}) {
            CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(key);
            for (int i = 0; i < list.getAdapter().getCount(); ++i) {
                // Each checkbox is matched by identity to find its row, which is then clicked as a
                // user would.
                if (list.getAdapter().getItem(i) == box) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // Only alpha is asserted, but both clicks ran the same way.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("org.alpha", false));

        // Returning to main reloads it, and with apps checked the grid replaces the empty text.
        main.restart().resume();
        Host.waitForDialogs();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.scroll_container).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.text_layout).getVisibility());
    }

    @Test
    public void checkboxesAreAddedOnTheUiThreadOnly() throws Exception {
        Host.install("org.alpha", "alpha", true);
        final List<Runnable> background = new ArrayList<Runnable>();
        // AsyncTask work is queued instead of run, so the test decides which thread runs it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceCategory category = (PreferenceCategory) ((SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("pref_monitoredApp_key");

        // The first queued task loads the apps; it runs on a plain thread, away from the main
        // looper.
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        // Finishing the background work adds nothing yet; the checkboxes wait for the main looper.
        assertEquals(0, category.getPreferenceCount());
        Host.waitForDialogs();
        // Two entries: alpha and Minute itself.
        assertEquals(2, category.getPreferenceCount());
    }
}
