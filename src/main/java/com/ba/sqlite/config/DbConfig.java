package com.ba.sqlite.config;

public class DbConfig {

    /**
     * Default database file name, used while no name has been stored.
     */
    public static final String DB_NAME_DEFAULT = "ba_db.db";

}
