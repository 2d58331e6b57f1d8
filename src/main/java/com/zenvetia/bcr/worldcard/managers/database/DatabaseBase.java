/*
 * Keeps one DBHelper and one SQLiteDatabase in static fields shared by every subclass, so all
 * table classes work through the same mSQL connection. openDatabase builds them lazily.
 * closeDatabase releases both and clears the fields, so a later open rebuilds them. Both methods
 * only log failures, so after openDatabase a caller still has to check mSQL for null, as the
 * subclasses do.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvetia.bcr.worldcard.models.database.DBHelper;

/**
 * Base class holding the shared WorldCard database connection.
 *
 */
public class DatabaseBase {
    protected static final String TAG = "DBManager";
    private static DBHelper mDBHelper = null;
    protected static SQLiteDatabase mSQL = null;

    public static void closeDatabase() {
        Log.d(TAG, "closeDatabase");
        try {
            if (mSQL != null) {
                mSQL.close();
                mSQL = null;
            }
            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.d(TAG, "SQLiteException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    public static void openDatabase(Context context) {
        Log.d(TAG, "openDatabase");
        try {
            if (mDBHelper == null) {
                mDBHelper = new DBHelper(context);
            }
            // This also replaces a handle that was closed elsewhere; the subclasses insert, update
            // and delete through this same handle.
            if (mSQL == null || !mSQL.isOpen()) {
                mSQL = mDBHelper.getReadableDatabase();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG, "IllegalStateException: " + e.getMessage());
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.d(TAG, "SQLiteException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns an empty string when the column is absent, instead of throwing.
     */
    public static String getStringByColumnName(Cursor cur, String name) {
        String value = "";

        int nameIdx = cur.getColumnIndex(name);
        if (nameIdx >= 0) {
            value = cur.getString(nameIdx);
        }

        return value;
    }

    /**
     * Returns 0 when the column is absent, which a caller cannot tell apart from a stored 0.
     */
    public static int getIntByColumnName(Cursor cur, String name) {
        int value = 0;

        int nameIdx = cur.getColumnIndex(name);
        if (nameIdx >= 0) {
            value = cur.getInt(nameIdx);
        }
        return value;
    }
}
