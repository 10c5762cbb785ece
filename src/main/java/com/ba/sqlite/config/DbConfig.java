package com.ba.sqlite.config;

public class DbConfig {

    /**
     * Default database file name; only a constant here, nothing in these files reads it.
     */
    public static final String DB_NAME_DEFAULT = "ba_db.db";

}
