package com.ba.sqlite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database file kept in the app's database folder; tables are made later by
 * createTable, so creating or upgrading the file adds nothing.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * The version passed here is the one a stored file is compared against. Raising it calls
     * onUpgrade, which leaves existing tables as they are.
     */
    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * A version change neither drops nor migrates any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
