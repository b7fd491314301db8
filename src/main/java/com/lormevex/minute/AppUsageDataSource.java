/*
 * Stores per-package daily usage counts in SQLite and runs every database step as a task on one
 * single-thread executor, so tasks run one at a time in submission order. open must be called
 * first: its task sets the database field, and migrate, retrieveUsageForLastNDays and persist
 * check that field and skip their SQL while it is null. migrate copies counts from an older
 * serialized file into the table once, persist adds new counts onto stored rows, and
 * retrieveUsageForLastNDays reads a day range for a set of packages. close queues the helper close
 * and then stops the executor.
 */
package com.lormevex.minute;

import static com.lormevex.minute.DateTimeHelper.getTodayDayNumber;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.lormevex.minute.AppUsageScheme.DailyUsageTable;
import com.lormevex.minute.AppUsageScheme.DailyUsageTable.DailyUsageModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUsageDataSource {
    /**
     * Receives only the failure of the open task; errors from the other tasks go into their
     * futures.
     */
    private final ExceptionHandler exceptionHandler;
    private final Context context;
    /**
     * Null until the open task succeeds; every task reads it on the worker thread and leaves the
     * database untouched while it is null.
     */
    private volatile SQLiteDatabase database;
    private AppUsageScheme.AppUsageHelper dbHelper;
    /**
     * Keeps database access serialized on one worker thread; with more threads, persist's
     * read-then-update steps could interleave.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    /**
     * Relative name in the app's private files directory, read by loadOldData and deleted by
     * migrate.
     */
    final String OLD_DATA_PATH = "map.ser";

    /**
     * Sticky broadcast actions sent by migrate: IN_PROGRESS while rows are copied, FAILED when the
     * task throws, and DONE whenever the task ends, including after a failure or when nothing
     * needed copying.
     */
    public static final String MIGRATION_IN_PROGRESS = "com.lormevex.minute.migration_in_progress";
    public static final String MIGRATION_DONE = "com.lormevex.minute.migration_done";
    public static final String MIGRATION_FAILED = "com.lormevex.minute.migration_failed";

    public AppUsageDataSource(ExceptionHandler exceptionHandler, Context context) {
        this.exceptionHandler = exceptionHandler;
        this.context = context;
        dbHelper = new AppUsageScheme.AppUsageHelper(context);
    }

    /**
     * Returns at once; the database becomes usable only when the queued open task completes, and
     * any task queued later runs after it.
     */
    public void open() {
        ListenableFuture<SQLiteDatabase> result = new AsyncExecutor<SQLiteDatabase>().call(
                new Callable<SQLiteDatabase>() {
                    public SQLiteDatabase call() throws Exception {
                        return dbHelper.getWritableDatabase();
                    }
                }, service);

        // With the direct executor, addCallback runs the callback on the thread that completes the
        // future, normally the worker, so the field is set before the next queued task starts.
        Futures.addCallback(result, new FutureCallback<SQLiteDatabase>() {
            public void onSuccess(SQLiteDatabase result) {
                AppUsageDataSource.this.database = result;
            }

            public void onFailure(@NonNull Throwable t) {
                AppUsageDataSource.this.exceptionHandler.handleException(t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Queued behind any pending tasks, so writes already submitted finish before the helper
     * closes and the worker thread ends. The returned future is dropped, so close errors are not
     * reported.
     */
    public void close() {
        new AsyncExecutor<Void>().call(
                new Callable<Void>() {
                    public Void call() throws Exception {
                        if (dbHelper != null) {
                            dbHelper.close();
                        }
                        return null;
                    }

                },
                service);
        // shutdown lets queued tasks finish but rejects new ones, so any later persist, migrate or
        // query call on this instance throws a RuntimeException from AsyncExecutor.call.
        service.shutdown();
    }

    /**
     * Reads the Java-serialized map of package name to (day number to usage) from OLD_DATA_PATH,
     * and returns null when the file is missing or cannot be read or deserialized.
     */
    private Map<String, Map<Integer, Integer>> loadOldData() {
        Map<String, Map<Integer, Integer>> map = null;

        // Closer closes every stream registered so far, in reverse order, even when opening the
        // second stream fails.
        Closer closer = Closer.create();
        try {
            FileInputStream fis = closer.register(context.openFileInput(OLD_DATA_PATH));
            ObjectInputStream ois = closer.register(new ObjectInputStream(fis));
            // The generic cast is unchecked, so key and value types are only checked as migrate
            // reads the entries, and a mismatch throws there.
            map = (Map<String, Map<Integer, Integer>>) ois.readObject();
        } catch (Exception ex) {
            // a missing or unreadable file means there is nothing to migrate
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {
            }
        }

        return  map;
    }

    /**
     * Called only from migrate's task, on the worker thread. Returns true when the usage table
     * holds at least one row, and false when the database is null or the query fails.
     */
    private boolean hasEntry() {
        boolean result = false;
        Cursor cursor = null;
        try {
            if (database != null) {
                cursor = database.rawQuery(String.format("select count(*) from %s", DailyUsageTable.TABLE_NAME), null);
                // count(*) yields exactly one row, so moveToFirst lands on it; the isAfterLast
                // guard only matters if the query returned nothing.
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    int count = cursor.getInt(0);
                    result = count != 0;
                }
            }
        } catch (Exception ex) {
            // treated as an empty table
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Runs after any task already queued, including open's, so database is set if open succeeded.
     * The returned future fails with the thrown exception, which the catch below rethrows after
     * announcing the failure.
     */
    public ListenableFuture<Void> migrate() {
        return new AsyncExecutor<Void>().call(
                new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            if (database != null) {
                                try {
                                    Map<String, Map<Integer, Integer>> oldData = loadOldData();
                                    // Copies only when the old file was read and the table is
                                    // still empty, so an existing table is never filled twice from
                                    // the same file.
                                    if (oldData != null && !hasEntry()) {
                                        context.sendStickyBroadcast(new Intent(MIGRATION_IN_PROGRESS));
                                        // All inserts share one transaction.
                                        // setTransactionSuccessful followed by endTransaction
                                        // commits them together, while an exception skips the
                                        // success mark and endTransaction rolls every insert back.
                                        database.beginTransaction();
                                        for (Map.Entry<String, Map<Integer, Integer>> entry : oldData.entrySet()) {
                                            for (Map.Entry<Integer, Integer> pair : entry.getValue().entrySet()) {
                                                DailyUsageModel dailyUsage = new DailyUsageModel(entry.getKey(), pair.getKey(), pair.getValue());
                                                database.insert(AppUsageScheme.DailyUsageTable.TABLE_NAME, null, dailyUsage.asContentValues());
                                            }
                                        }

                                        database.setTransactionSuccessful();
                                    }
                                } finally {
                                    // A transaction is open only when copying started, so this
                                    // check avoids ending one that was never begun.
                                    if (database.inTransaction()){
                                        database.endTransaction();
                                    }
                                    // Reached once database is non-null, whether the copy ran, was
                                    // skipped or threw, so a later migrate finds no file; with a
                                    // null database the file stays for the next attempt.
                                    context.deleteFile(OLD_DATA_PATH);
                                }
                            }
                        } catch (Exception ex) {
                            context.sendStickyBroadcast(new Intent(MIGRATION_FAILED));
                            context.removeStickyBroadcast(new Intent(MIGRATION_IN_PROGRESS));
                            throw ex;
                        } finally {
                            // Runs after the catch, so a failed migration leaves both the FAILED
                            // and DONE sticky broadcasts in place while IN_PROGRESS is removed.
                            context.sendStickyBroadcast(new Intent(MIGRATION_DONE));
                            context.removeStickyBroadcast(new Intent(MIGRATION_IN_PROGRESS));
                        }

                        return null;
                    }
                },
                service);
    }

    /**
     * Returns one row per stored (package, day) inside the window, ordered by package then day,
     * plus a usage-0 row dated today for each requested package that has no stored row. With no
     * open database the list is empty.
     */
    public ListenableFuture<List<DailyUsageModel>> retrieveUsageForLastNDays(
            final List<String> processes, int numberOfDays) {
        final int today = getTodayDayNumber();
        // Rows must have day > startingDay, so the window holds numberOfDays days ending today.
        // With today 19000 and numberOfDays 7, startingDay is 18993 and days 18994 to 19000 match.
        // Both values are fixed on the calling thread at call time.
        final int startingDay = today - numberOfDays;

        return new AsyncExecutor<List<DailyUsageModel>>()
                .call(
                        new Callable<List<DailyUsageModel>>() {
                            public List<DailyUsageModel> call() {
                                List<DailyUsageModel> results = new ArrayList<DailyUsageModel>();
                                // Used as a set: filled with every requested package while the IN
                                // list is built, then emptied of each package that returns a row.
                                final Map<String, Void> cache = Maps.newHashMap();

                                // Iterables.transform is lazy, so the puts into cache happen while
                                // Joiner iterates, before the query runs.
                                String inClauseRange =
                                        "("
                                                + Joiner.on(",")
                                                .join(
                                                        Iterables.transform(
                                                                processes,
                                                                new Function<String, String>() {
                                                                    public String apply(String input) {
                                                                        cache.put(input, null);
                                                                        // Doubling single quotes keeps the name inside its
                                                                        // SQL string literal: a'b becomes 'a''b'.
                                                                        // String.valueOf turns a null entry into the text
                                                                        // null.
                                                                        return String.format("'%s'", String.valueOf(input).replace("'", "''"));
                                                                    }
                                                                }))
                                                + ")";

                                if (database != null) {
                                    Cursor cursor = null;
                                    try {
                                        // Ordering by package then day makes each package's rows
                                        // consecutive, which DailyUsageModel.toRawData relies on
                                        // when it groups them.
                                        cursor =
                                                database.query(
                                                        DailyUsageTable.TABLE_NAME,
                                                        DailyUsageTable.COLUMNS,
                                                        String.format(
                                                                "%s > %d and %s in %s",
                                                                DailyUsageTable.COLUMN_NAME_DAY,
                                                                startingDay,
                                                                DailyUsageTable.COLUMN_NAME_PACKAGE,
                                                                inClauseRange),
                                                        null,
                                                        null,
                                                        null,
                                                        String.format(
                                                                "%s, %s",
                                                                DailyUsageTable.COLUMN_NAME_PACKAGE,
                                                                DailyUsageTable.COLUMN_NAME_DAY));

                                        cursor.moveToFirst();
                                        while (!cursor.isAfterLast()) {
                                            DailyUsageModel dailyUsage = DailyUsageModel.fromCursor(cursor);
                                            cache.remove(dailyUsage.getPackageName());
                                            results.add(dailyUsage);
                                            cursor.moveToNext();
                                        }

                                        // The placeholders come after all stored rows, so callers
                                        // see them at the end of the list.
                                        for (String notUsed : cache.keySet()) {
                                            results.add(new DailyUsageModel(notUsed, today, 0));
                                        }
                                    } finally {
                                        if (cursor != null) {
                                            try {
                                                cursor.close();
                                            } catch (Exception ignored) {}
                                        }
                                    }
                                }

                                return results;
                            }
                        },
                        service);
    }

    /**
     * Adds each model's usage onto the stored row with the same package and day, or inserts a new
     * row. The map key is ignored and the model's own package name is used. The map is read later
     * on the worker thread, so the caller must not change it afterwards.
     */
    public void persist(final Map<String, DailyUsageModel> packageToUsage) {
        new AsyncExecutor<Void>()
                .call(
                        new Callable<Void>() {
                            public Void call() throws Exception {
                                if (database != null) {
                                    Cursor cursor = null;
                                    try {
                                        for (Map.Entry<String, DailyUsageModel> entry :
                                                packageToUsage.entrySet()) {
                                            // The previous entry's cursor is closed here, the
                                            // last one in finally.
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                            cursor =
                                                    database.query(
                                                            DailyUsageTable.TABLE_NAME,
                                                            new String[] {DailyUsageTable._ID, DailyUsageTable.COLUMN_NAME_USAGE},
                                                            String.format(
                                                                    "%s = '%s' and %s = %d",
                                                                    DailyUsageTable.COLUMN_NAME_PACKAGE,
                                                                    String.valueOf(entry.getValue().getPackageName()).replace("'", "''"),
                                                                    DailyUsageTable.COLUMN_NAME_DAY,
                                                                    entry.getValue().getDay()),
                                                            null,
                                                            null,
                                                            null,
                                                            null);

                                            cursor.moveToFirst();
                                            DailyUsageModel dailyUsage = entry.getValue();
                                            if (cursor.isAfterLast()) {
                                                database.insert(
                                                        DailyUsageTable.TABLE_NAME, null, dailyUsage.asContentValues());
                                            } else {
                                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DailyUsageTable._ID));
                                                int usage = cursor.getInt(cursor.getColumnIndexOrThrow(DailyUsageTable.COLUMN_NAME_USAGE));

                                                // Sums old and new counts: a stored usage of 10 plus
                                                // a model usage of 12 writes 22. Only the first
                                                // matching row is read and updated, and each insert
                                                // or update commits on its own because no
                                                // transaction is used.
                                                database.update(
                                                        DailyUsageTable.TABLE_NAME,
                                                        dailyUsage.withUsage(dailyUsage.getUsage() + usage).asContentValues(),
                                                        String.format("%s = %d", DailyUsageTable._ID, id),
                                                        null);
                                            }
                                        }
                                    } finally {
                                        if (cursor != null) {
                                            try {
                                                cursor.close();
                                            } catch (Exception ignored) {}
                                        }
                                    }
                                }

                                return null;
                            }
                        },
                        service);
    }

    /**
     * Runs a Callable on the given executor and completes a SettableFuture with its value or with
     * any Exception it throws, so failures reach callers through the future.
     */
    static class AsyncExecutor<T> {
        public ListenableFuture<T> call(final Callable<T> logic, ExecutorService service) {
            try {
                final SettableFuture<T> futureResult = SettableFuture.create();
                service.execute(
                        new Runnable() {
                            public void run() {
                                try {
                                    T result = logic.call();
                                    futureResult.set(result);
                                } catch (Exception ex) {
                                    futureResult.setException(ex);
                                }
                            }
                        });

                return futureResult;
            } catch (Exception ex) {
                // Reached when execute rejects the task, as it does after close's shutdown.
                throw new RuntimeException(ex);
            }
        }
    }
}
