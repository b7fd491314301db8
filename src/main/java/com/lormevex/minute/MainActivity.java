/*
 * Main screen that shows recent per-app usage as a heat grid. Each resume registers a receiver for
 * data-migration broadcasts and binds to DataService. Once connected, prepareVisualisation queries
 * usage for the apps ticked in settings on a background task and keeps a progress dialog updated
 * from the latest migration status. On completion it shows the grid, an empty-state layout or an
 * error dialog. Pausing unbinds, unregisters the receiver and drops the service reference, so
 * every resume repeats the whole cycle.
 */
package com.lormevex.minute;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.lormevex.minute.AppUsageScheme.DailyUsageTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends ActionBarActivity {

    /**
     * Holds the result of bindService, later set by the connection callbacks, and decides whether
     * onPause unbinds.
     */
    private boolean mBound = false;
    private DataService dataService;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Holds the last migration action the receiver saw, read by the task's progress updates; it
     * stays null until a broadcast arrives.
     */
    private volatile String migratingStatus;
    private ProgressDialog progressDialog;

    /**
     * Number of ticked, registered apps from the last query. It is written on the background
     * thread in prepareDataSelectedApps and read in onPostExecute to choose the empty-state
     * layout.
     */
    private int selectedApps = 0;

    /**
     * Prepare data for selected (active) apps.
     *
     * @param numberOfDaysDisplayed number of days to query
     * @return the future containing the payload
     */
    private ListenableFuture<List<DailyUsageTable.DailyUsageModel>> prepareDataSelectedApps(final int numberOfDaysDisplayed) {

        final List<ApplicationInfo> registeredApps = AppRegistry.loadRegisteredApplications(this);
        // get all checked apps
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Map<String, ?> all = prefs.getAll();

        ListenableFuture<List<DailyUsageTable.DailyUsageModel>> result = null;

        if (all != null) {
            // Keeps only preference keys whose value equals Boolean true and that appear among the
            // registered applications, so non-boolean preferences and unregistered packages are
            // left out.
            Set<String> keys = Maps.filterKeys(all, new Predicate<String>() {
                @Override
                public boolean apply(String input) {
                    return all.get(input).equals(true) && AppRegistry.isRegistered(input, registeredApps);
                }
            }).keySet();

            List<String> processes = new ArrayList<String>();
            processes.addAll(keys);

            // Without a bound service the caller gets an already completed future holding an empty
            // list, so get() in the task returns at once. selectedApps is still set from the
            // ticked keys.
            if (dataService != null) {
                result = dataService.query(processes, numberOfDaysDisplayed);
            } else {
                SettableFuture<List<DailyUsageTable.DailyUsageModel>> tmp = SettableFuture.create();
                tmp.set(new ArrayList<DailyUsageTable.DailyUsageModel>());
                result = tmp;
            }
            this.selectedApps = keys.size();
        } else {
            SettableFuture<List<DailyUsageTable.DailyUsageModel>> tmp = SettableFuture.create();
            tmp.set(new ArrayList<DailyUsageTable.DailyUsageModel>());
            result = tmp;
            this.selectedApps = 0;
        }
        return result;

    }

    private void prepareVisualisation() {
        final LinearLayout chartLayout = (LinearLayout) findViewById(R.id.chart_layout);
        chartLayout.removeAllViews();

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_container);
        final RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.text_layout);

        // Shows four days in portrait and seven in landscape; the same number sets the grid's
        // column count.
        int numberOfDaysDisplayed = 4;
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfDaysDisplayed = 7;
        }

        this.progressDialog.setMessage(getString(R.string.progress_loading));
        this.progressDialog.show();
        final int numberOfDays = numberOfDaysDisplayed;

        AsyncTask<Void, Void, List<DailyUsageTable.DailyUsageModel>> asyncTask = new AsyncTask<Void, Void, List<DailyUsageTable.DailyUsageModel>>() {
            @Override
            protected List<DailyUsageTable.DailyUsageModel> doInBackground(Void... aVoid) {
                // Each publishProgress call makes onProgressUpdate refresh the dialog text from
                // migratingStatus on the UI thread: before the query, after it is issued and after
                // it finishes.
                publishProgress();
                ListenableFuture<List<DailyUsageTable.DailyUsageModel>> usage = prepareDataSelectedApps(numberOfDays);
                publishProgress();
                List<DailyUsageTable.DailyUsageModel> result = null;
                try {
                    // Blocks this background thread until the future completes. Any failure or
                    // interruption leaves result null, which onPostExecute treats as a retrieval
                    // error.
                    result = usage.get();
                } catch (Exception ignored) {
                }
                publishProgress();
                return result;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                if (AppUsageDataSource.MIGRATION_IN_PROGRESS.equals(MainActivity.this.migratingStatus)) {
                    MainActivity.this.progressDialog.setMessage(getString(R.string.migration_in_progress));
                } else if (AppUsageDataSource.MIGRATION_DONE.equals(MainActivity.this.migratingStatus)) {
                    MainActivity.this.progressDialog.setMessage(getString(R.string.data_retrieval_in_progress));
                    // Removing the sticky broadcast stops a later registerReceiver from
                    // immediately redelivering a finished migration status.
                    MainActivity.this.removeStickyBroadcast(new Intent(AppUsageDataSource.MIGRATION_DONE));
                } else if (AppUsageDataSource.MIGRATION_FAILED.equals(MainActivity.this.migratingStatus)) {
                    MainActivity.this.progressDialog.setMessage(getString(R.string.migration_failed));
                    MainActivity.this.removeStickyBroadcast(new Intent(AppUsageDataSource.MIGRATION_FAILED));
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(final List<DailyUsageTable.DailyUsageModel> result) {
                super.onPostExecute(result);

                // A null result means the query failed. The error dialog is given a runnable that
                // ends the process with System.exit(0).
                if (result == null) {
                    final Runnable quitApp = new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    };
                    DialogHelper.errorDialog(MainActivity.this, getString(R.string.data_retrieval_failed), quitApp).show();
                } else if (MainActivity.this.selectedApps == 0) {
                    scrollView.setVisibility(View.GONE);
                    textLayout.setVisibility(View.VISIBLE);
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.GONE);

                    // HeatGrid takes its size from chartLayout when it is built, so construction
                    // is posted to run later on the UI thread rather than inline.
                    chartLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Map<Integer, Integer>> data = DailyUsageTable.DailyUsageModel.toRawData(result);

                            HeatGrid heatGrid = new HeatGrid(MainActivity.this, chartLayout, GridData.fromUsage(data, numberOfDays, Config.StatsUnitInSeconds));
                            // The view's height is the shape's drawing height, which can exceed
                            // the container's height and lets the scroll view scroll the grid.
                            heatGrid.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    heatGrid.getDrawingHeight()
                            ));
                            chartLayout.addView(heatGrid);
                        }
                    });

                }

                // Runs on every path, including the error and empty-state cases.
                DialogHelper.dismissProgressDialog(MainActivity.this.progressDialog);
            }
        };
        asyncTask.execute();
    }

    private void setupBroadcastReceiver() {
        // listen to broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppUsageDataSource.MIGRATION_IN_PROGRESS);
        filter.addAction(AppUsageDataSource.MIGRATION_DONE);
        filter.addAction(AppUsageDataSource.MIGRATION_FAILED);

        this.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context currentContext, Intent intent) {
                // Only these three actions update the status; any other action leaves it
                // unchanged.
                if (
                        intent.getAction().equals(AppUsageDataSource.MIGRATION_IN_PROGRESS) ||
                        intent.getAction().equals(AppUsageDataSource.MIGRATION_DONE) ||
                        intent.getAction().equals(AppUsageDataSource.MIGRATION_FAILED)
                        ) {
                    MainActivity.this.migratingStatus = intent.getAction();
                }
            }
        };
        // Registered on every resume and unregistered in onPause.
        registerReceiver(this.broadcastReceiver, filter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.progressDialog = DialogHelper.create(this);

        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        Intent dataServiceIntent = new Intent(this, DataService.class);
        // Starting the service as well as binding to it keeps it running after onPause unbinds.
        startService(dataServiceIntent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Returning true marks the settings item as handled; every other item goes to the
                // default handling.
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, DataService.class);
        setupBroadcastReceiver();
        // Each resume binds again and onServiceConnected reloads the chart; prepareVisualisation
        // clears the old views first.
        // Bound from here on, so a pause before onServiceConnected still unbinds.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        // Depends on what bindService returned, so a failed bind is never unbound.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        if (this.broadcastReceiver != null) {
            unregisterReceiver(this.broadcastReceiver);
        }

        // After this, any query falls back to the empty, already completed result until the next
        // connection.
        this.dataService = null;

        // Keeps the progress dialog off screen while the activity is paused; a task still running
        // calls dismissProgressDialog again when it completes.
        DialogHelper.dismissProgressDialog(this.progressDialog);
        super.onPause();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to DataService, cast the IBinder and get the service instance
            MainActivity.this.mBound = true;
            // Assumes the binder is DataService's SurvivalBinder; getService returns the service
            // instance to query.
            DataService.SurvivalBinder binder = (DataService.SurvivalBinder) service;
            MainActivity.this.dataService = binder.getService();

            // Loading starts only after the connection is made, so prepareDataSelectedApps
            // normally sees a non-null dataService.
            prepareVisualisation();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away unexpectedly. Clearing the reference
            // sends later queries to the empty fallback.
            mBound = false;
            MainActivity.this.dataService = null;
        }
    };

}
