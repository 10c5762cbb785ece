package com.ba.sqlite.db;

/**
 * Reply of a Database operation, serialized by fastjson as the JS result: ok stays true and msg
 * keeps its success text unless a step sets an error.
 */
public class DbResult {
    /**
     * fastjson serializes through the getters, so a new field needs a getter before it reaches the
     * JS result.
     */
    boolean ok = true;
    String msg = "success";
    String dbName;
    String tableName;
    String action;

    public DbResult() {
    }

    public DbResult(String dbName, String action) {
        this.dbName = dbName;
        this.action = action;
    }

    /**
     * Chains to the two-argument constructor, so dbName and action are set the same way in both.
     */
    public DbResult(String dbName, String tableName, String action) {
        this(dbName, action);
        this.tableName = tableName;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
