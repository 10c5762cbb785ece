package com.ba.sqlite.db;

/**
 * One column of createTable, e.g. {"name":"age","type":"int","isId":false,"isAuto":false,"notNull":true}.
 */
public class TableOption {
    /**
     * The fields are public so fastjson can fill them from each column's JSON.
     */
    public String name;
    public String type;
    public boolean isId;
    public boolean isAuto;
    public boolean notNull;
}
