package com.ba.sqlite.db;

import java.util.List;

/**
 * Result of query: the rows as a list of column maps, and the row count of the whole table.
 */
public class DbResultList extends DbResult {
    List data;
    /**
     * Can exceed the size of data, because it counts the whole table.
     */
    long totalCount;

    public List getData() {
        return data;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
