/*
 * Declares the app's SQLite file and creates its two tables. SQLiteOpenHelper calls onCreate only
 * when the file does not exist yet, so a schema change here reaches an existing database only
 * through the version number.
 */
package com.app.sqlwrapper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: the local stat objects and the records of written report files. */
public class SQL_DataBaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "viewer.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_STAT_OBJECTS = "table_stat_objects";
    public static final String TABLE_REPORT_FILES = "table_report_files";

    public SQL_DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite fills _id. stat_lat and stat_lon are TEXT columns, so coordinates are stored as
        // strings.
        db.execSQL("CREATE TABLE " + TABLE_STAT_OBJECTS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "stat_id INTEGER, stat_type INTEGER, stat_code TEXT, stat_name TEXT, "
                + "stat_pic TEXT, stat_lat TEXT, stat_lon TEXT)");
        // Holds one row per written report file, with its period and trackers stored as text; the
        // report tests count these rows.
        db.execSQL("CREATE TABLE " + TABLE_REPORT_FILES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "report_id INTEGER, report_name TEXT, file_path TEXT, "
                + "begin_date TEXT, end_date TEXT, trackers TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
