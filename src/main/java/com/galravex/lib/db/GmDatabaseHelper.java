package com.galravex.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galravex.lib.SDKContextHolder;

/**
 * The SDK's one SQLite database (unfinished pay orders, cached statistics and APM events). Each
 * *Sql class creates its own table with CREATE TABLE IF NOT EXISTS before first use.
 */
public class GmDatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "gm_sdk.db";
    private static GmDatabaseHelper sInstance;

    private GmDatabaseHelper(Context context) {
        // Version 1, with an empty onCreate and onUpgrade: the tables come from the *Sql classes,
        // so raising the version alone changes no schema.
        super(context, DB_NAME, null, 1);
    }

    /** The open database; the SDK must have been pre-initialised (it needs the application context). */
    public static synchronized SQLiteDatabase getDatabase() {
        // Lazy and synchronized, so there is one helper per process. After closeDatabase, the next
        // call opens a fresh helper.
        if (sInstance == null) {
            sInstance = new GmDatabaseHelper(SDKContextHolder.getApplicationContext());
        }
        return sInstance.getWritableDatabase();
    }

    public static synchronized void closeDatabase() {
        if (sInstance != null) {
            // Closing also closes the database handles returned earlier; holders must call
            // getDatabase again.
            sInstance.close();
            sInstance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
