/*
 * Keeps the database name and folder in the app-private "ba_sqlite" preferences and builds the
 * database file path from them.
 */
package com.ba.sqlite.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ba.sqlite.config.DbConfig;

import java.io.File;

/**
 * Remembers the database name and the folder given to openOrCreate.
 */
public class MySharedPreUtil {

    private static final String PREFS_NAME = "ba_sqlite";
    private static final String KEY_DB_NAME = "dbName";
    private static final String KEY_DB_PATH = "dbPath";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getDbName(Context context) {
        return prefs(context).getString(KEY_DB_NAME, DbConfig.DB_NAME_DEFAULT);
    }

    public static void setDbName(Context context, String dbName) {
        // apply writes in the background, but a get in this process sees the new value at once.
        prefs(context).edit().putString(KEY_DB_NAME, dbName).apply();
    }

    public static void setDbPath(Context context, String dbPath) {
        prefs(context).edit().putString(KEY_DB_PATH, dbPath).apply();
    }

    /**
     * The database file: inside the stored folder when one was given, else where SQLiteOpenHelper
     * keeps it.
     */
    public static String getDbPath(Context context, String dbName) {
        String folder = prefs(context).getString(KEY_DB_PATH, "");
        // An empty string means no folder, whether nothing was stored or an empty folder was
        // stored.
        if (TextUtils.isEmpty(folder)) {
            return context.getDatabasePath(dbName).getPath();
        }
        // For example, folder F and name notes.db give F/notes.db.
        return new File(folder, dbName).getPath();
    }
}
