/*
 * Supplies what the tests share: a started data service bound to the app, fake installed packages,
 * and a main activity started up to the end of its loading. Loading counts as ended once a
 * progress dialog has been shown and none is still showing, so startMain and waitForDialogs rely
 * on the app showing such a dialog each time it loads.
 */
package com.lormevex.minute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Android's part that Robolectric leaves out: startService creates and starts the real
 * DataService, and bindService hands its binder to MainActivity.
 */
class Host {
    static ServiceController<DataService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        ServiceController<DataService> service =
                Robolectric.buildService(DataService.class).create().startCommand(0, 1);
        // Any later bindService for DataService receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataService.class), service.get().onBind(null));
        return service;
    }

    /** Installs an app, with a launcher entry or without one. */
    static void install(String packageName, String label, boolean launcher) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the app is listed under.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // A launcher entry is a .Main activity with the MAIN action and the LAUNCHER category,
        // which makes the app show up as launchable.
        if (launcher) {
            ComponentName activity = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(activity);
            pm.addIntentFilterForActivity(activity, filter);
        }
    }

    /** Starts the launcher activity as the phone would and waits until its loading has ended. */
    static ActivityController<MainActivity> startMain() {
        // The service must be registered before MainActivity binds to it during create.
        startService();
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        waitForDialogs();
        return main;
    }

    /** Idles the main looper until a progress dialog has shown and every one is gone again. */
    static void waitForDialogs() {
        // Gives up after 20 seconds and fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = false;
            boolean busy = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // shown counts any progress dialog shown so far, even one already dismissed.
                shown |= dialog instanceof ProgressDialog;
                busy |= dialog instanceof ProgressDialog && dialog.isShowing();
            }
            if (shown && !busy) {
                // One more idle runs the work posted while the dialog was closing.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                // Short sleeps let background threads finish between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("loading did not end");
    }
}
