/*
 * Settings screen that loads its static preferences from XML and, when addRegisteredApps is
 * called, appends one checkbox per registered application under the monitored-apps category. A
 * background task sorts the apps by label, fetches their icons and creates the checkboxes, then
 * hands them to the UI thread to attach. A progress dialog stays up until the task ends. A flag
 * stops the list from being added twice for the same fragment instance. Each checkbox's key is the
 * package name, the same key MainActivity reads back from the default shared preferences.
 */
package com.lormevex.minute;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Set once the checkboxes have been queued; the background task reads it to skip a repeat
     * population.
     */
    private AtomicBoolean appsPopulated = new AtomicBoolean(false);
    private ProgressDialog progressDialog;
    private static String TAG = SettingsFragment.class.getName();

    public SettingsFragment() {
        // empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Created here and reused by every addRegisteredApps call; onDestroy dismisses it.
        this.progressDialog = DialogHelper.create(getActivity());
    }

    @Override
    public void onDestroy() {
        DialogHelper.dismissProgressDialog(this.progressDialog);
        super.onDestroy();
    }

    /**
     * Adds the registered applications to the application settings.
     */
    public synchronized void addRegisteredApps() {
        // The activity is captured on the calling thread and is null when the fragment is not
        // attached; in that case the task only logs a warning. synchronized covers only starting
        // the task, because the populated check runs later on the background thread.
        final Activity container = this.getActivity();

        // Shown before the task starts and dismissed in onPostExecute on every path, including
        // when the apps were already added.
        progressDialog.show();

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                if (container != null) {
                    if (!appsPopulated.get()) {
                        List<ApplicationInfo> applicationsInformation = AppRegistry.loadRegisteredApplications(container);
                        final PackageManager pm = container.getPackageManager();
                        if (!applicationsInformation.isEmpty()) {
                            // sort results alphabetically
                            Collections.sort(applicationsInformation, new Comparator<ApplicationInfo>() {
                                @Override
                                public int compare(ApplicationInfo appInfo1, ApplicationInfo appInfo2) {
                                    // Compares display labels ignoring case; both labels are
                                    // loaded from the package manager on every comparison.
                                    return appInfo1.loadLabel(pm).toString().compareToIgnoreCase(appInfo2.loadLabel(pm).toString());
                                }
                            });
                        }

                        // put the app list below info messages
                        final PreferenceCategory category = (PreferenceCategory) findPreference("pref_monitoredApp_key");
                        final List<CheckBoxPreference> checkBoxes = Lists.newArrayList();

                        Map<String, Drawable> iconMap = Maps.newHashMap();
                        boolean iconFetchMode = true;

                        // Icons are loaded in a separate pass. If loading fails for any app, the
                        // whole map is discarded and every checkbox is created without an icon.
                        try {
                            for (ApplicationInfo info : applicationsInformation) {
                                iconMap.put(info.packageName, info.loadIcon(pm));
                            }
                        } catch (Exception e) {
                            iconFetchMode = false;
                            iconMap = null;
                        }

                        for (ApplicationInfo appInfo : applicationsInformation) {

                            CheckBoxPreference cpref = new CheckBoxPreference(container);
                            // The package name is the preference key, so the checked state is
                            // stored under that name.
                            cpref.setKey(appInfo.packageName);
                            if (iconFetchMode) {
                                cpref.setIcon(iconMap.get(appInfo.packageName));
                            }
                            cpref.setTitle(appInfo.loadLabel(pm));
                            cpref.setChecked(false);
                            checkBoxes.add(cpref);
                        }
                        // The hierarchy and its list belong to the UI thread, which adds the
                        // checkboxes before onPostExecute runs.
                        container.runOnUiThread(new Runnable() {
                            public void run() {
                                // Integer.MAX_VALUE orders the category after any sibling
                                // preference with a lower order.
                                category.setOrder(Integer.MAX_VALUE);
                                for (CheckBoxPreference cpref : checkBoxes) {
                                    category.addPreference(cpref);
                                }
                            }
                        });
                        // Set only after every checkbox has been queued for adding.
                        appsPopulated.getAndSet(true);
                    }
                } else {
                    Log.w(TAG, "Package manager is null");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void results) {
                super.onPostExecute(results);

                DialogHelper.dismissProgressDialog(progressDialog);
            }

        };
        task.execute();
    }
}
