/*
 * Reads installed applications from the PackageManager and keeps those that have a launch intent,
 * checks a package name against such a list, and maps a process name to its application label.
 * isRegistered takes the list that loadRegisteredApplications returns and compares package names
 * only. getTitle stands on its own and returns the name it was given whenever no label can be
 * found.
 */
package com.lormevex.minute;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class AppRegistry {
    /**
     * Returns a new mutable list. A null context throws NullPointerException from checkNotNull,
     * and a context without a PackageManager gives an empty list.
     */
    public static List<ApplicationInfo> loadRegisteredApplications(final Context context) {
        Preconditions.checkNotNull(context);

        List<ApplicationInfo> registeredApplicationsInfo;

        if (context.getPackageManager() != null) {
            List<ApplicationInfo> installedApplications =
                    context.getPackageManager().getInstalledApplications(
                            PackageManager.GET_META_DATA);
            registeredApplicationsInfo =
                    Lists.newArrayList(
                            Iterables.filter(
                                    installedApplications,
                                    new Predicate<ApplicationInfo>() {
                                        @Override
                                        public boolean apply(ApplicationInfo applicationInfo) {
                                            // Makes one launch-intent lookup per installed
                                            // application, so the cost grows with the number of
                                            // installed packages.
                                            return context
                                                    .getPackageManager()
                                                    .getLaunchIntentForPackage(applicationInfo.packageName)
                                                            != null;
                                        }
                                    }));
        } else {
            registeredApplicationsInfo = Lists.newArrayList();
        }
        return registeredApplicationsInfo;
    }

    /**
     * Scans the list linearly and stops at the first entry whose package name equals packageName;
     * an empty list gives false.
     */
    public static boolean isRegistered(
            final String packageName, List<ApplicationInfo> registeredApplications) {
        return Iterables.tryFind(
                        registeredApplications,
                        new Predicate<ApplicationInfo>() {
                            @Override
                            public boolean apply(ApplicationInfo input) {
                                return input.packageName.equals(packageName);
                            }
                        })
                .isPresent();
    }

    public static String getTitle(String processName, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Uses the process name as a package name; a name with no matching package makes
                // this call throw, and the catch below returns the name unchanged.
                ApplicationInfo ai = packageManager.getApplicationInfo(processName, PackageManager.GET_META_DATA);
                if (ai != null) {
                    CharSequence title = ai.loadLabel(packageManager);

                    if (title != null) {
                        return title.toString();
                    }
                }
            }
        } catch (Exception ex){
            // fall back to the raw name
        }

        return processName;
    }
}
