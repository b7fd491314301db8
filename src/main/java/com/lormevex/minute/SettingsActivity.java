/*
 * Shows the settings fragment as the whole screen and, once its transaction has run, has the
 * fragment list the registered apps.
 */
package com.lormevex.minute;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsFragment settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
        // The fragment must have loaded its preferences before the app list can go below them.
        getFragmentManager().executePendingTransactions();
        // Runs on every onCreate, so each new fragment instance builds its own list.
        settingsFragment.addRegisteredApps();
    }
}
