/*
 * Runs a plain query with no selection arguments, grouping, having or ordering, so rows come in
 * whatever order SQLite returns.
 */
package com.app.sqlwrapper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQL_DataBaseWrapper {

    /** Rows of table with the columns in the given order; an empty where selects every row. */
    public static Cursor GetValues(SQLiteDatabase db, String[] columns, String where, String table) {
        return db.query(table, columns, where == null || where.isEmpty() ? null : where, null, null, null, null);
    }
}
