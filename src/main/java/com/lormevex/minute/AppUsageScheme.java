/*
 * Defines the SQLite layout for daily usage counts: one table with an id, package, day number and
 * usage column. It also holds the immutable row model and the open helper that creates the table
 * on first open. AppUsageDataSource reads models from cursors and turns them into ContentValues,
 * and toRawData regroups a query result into nested maps.
 */
package com.lormevex.minute;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public final class AppUsageScheme {
    public static final String INTEGER_TYPE = "INTEGER";
    public static final String TEXT_TYPE = "TEXT";

    public static abstract class DailyUsageTable implements BaseColumns {
        public static final String TABLE_NAME = "daily_usage";
        public static final String COLUMN_NAME_PACKAGE = "package";
        public static final String COLUMN_NAME_DAY = "day";
        public static final String COLUMN_NAME_USAGE = "usage";
        /**
         * Leaves out _ID, so cursors built with it can feed fromCursor but carry no row id.
         */
        public static final String[] COLUMNS = { COLUMN_NAME_PACKAGE, COLUMN_NAME_DAY, COLUMN_NAME_USAGE };

        /**
         * No unique constraint covers package and day; persist keeps one row per pair only by
         * looking a row up before inserting.
         */
        private static final String SQL_CREATE_DAILY_USAGE =
                String.format("CREATE TABLE %s ( %s %s PRIMARY KEY, %s %s, %s %s, %s %s )",
                               TABLE_NAME, _ID, INTEGER_TYPE, COLUMN_NAME_PACKAGE,
                               TEXT_TYPE, COLUMN_NAME_DAY, INTEGER_TYPE, COLUMN_NAME_USAGE, INTEGER_TYPE);

        /**
         * Immutable: increment and withUsage return new instances. day is a DateTimeHelper day
         * number, and usage counts samples taken every Config.StatsUnitInSeconds seconds, so a
         * usage of 12 is about a minute.
         */
        public static class DailyUsageModel {
            private final String packageName;
            private final int day;
            private final int usage;

            public DailyUsageModel(String packageName, int day, int usage) {
                this.packageName = packageName;
                this.day = day;
                this.usage = usage;
            }

            public String getPackageName() {
                return packageName;
            }

            public int getDay() {
                return day;
            }

            public int getUsage() {
                return usage;
            }

            public ContentValues asContentValues() {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_PACKAGE, packageName);
                values.put(COLUMN_NAME_DAY, day);
                values.put(COLUMN_NAME_USAGE, usage);

                return values;
            }

            public DailyUsageModel increment() {
                return new DailyUsageModel(getPackageName(), getDay(), getUsage() + 1);
            }

            public DailyUsageModel withUsage(int usage) {
                return new DailyUsageModel(getPackageName(), getDay(), usage);
            }

            /**
             * Groups runs of consecutive models with the same package into day-to-usage maps, so
             * the list must be ordered by package, as retrieveUsageForLastNDays returns it.
             * [(a,1,5),(a,2,3),(b,1,7)] gives {a={1=5,2=3}, b={1=7}}. If a package came back in a
             * later run, that run's map would replace the earlier one, and a repeated day keeps
             * its last usage.
             */
            public static Map<String, Map<Integer, Integer>> toRawData(List<DailyUsageModel> usages) {
                Map<String, Map<Integer, Integer>> result = Maps.newHashMap();
                int i = 0;
                while (i < usages.size()) {
                    DailyUsageModel first = usages.get(i);

                    DailyUsageModel current = first;
                    Map<Integer, Integer> dayUsages = Maps.newHashMap();

                    while (current != null && current.packageName.equals(first.packageName)) {
                        dayUsages.put(current.day, current.usage);

                        ++ i;
                        if (i < usages.size()) {
                            current = usages.get(i);
                        } else {
                            current = null;
                        }
                    }

                    result.put(first.packageName, dayUsages);
                }

                return result;
            }

            /**
             * Reads the current row by column name; a cursor missing one of the three columns
             * throws IllegalArgumentException.
             */
            public static DailyUsageModel fromCursor(Cursor cursor) {
                return new DailyUsageModel(cursor.getString(cursor.getColumnIndexOrThrow(AppUsageScheme.DailyUsageTable.COLUMN_NAME_PACKAGE)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(AppUsageScheme.DailyUsageTable.COLUMN_NAME_DAY)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(AppUsageScheme.DailyUsageTable.COLUMN_NAME_USAGE)));
            }
        }
    }

    public static class AppUsageHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "AppUsage.db";

        public AppUsageHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * SQLiteOpenHelper calls onCreate only when the database has no schema yet, on the first
         * getWritableDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(DailyUsageTable.SQL_CREATE_DAILY_USAGE);
        }

        /**
         * Called only when DATABASE_VERSION exceeds the version stored in the database; it does
         * nothing, so the table stays as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }
}
