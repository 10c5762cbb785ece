/*
 * Result of a raw query, carrying the rows as a JSON string.
 */
package com.ba.sqlite.db;

public class DbResultData extends DbResult{
    String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
