package com.ralrelia.choosefile.utils;

import com.ralrelia.choosefile.model.Mulu;

import java.util.Comparator;

/**
 * Orders chooser entries by "time" (last modified) or "size"; any other sort type means time.
 */
public class SortComparator implements Comparator<Mulu> {

    public enum SortEnum {
        ASC, DESC
    }

    private final String sortType;
    private final SortEnum sortEnum;

    public SortComparator(String sortType, SortEnum sortEnum) {
        this.sortType = sortType;
        this.sortEnum = sortEnum;
    }

    @Override
    public int compare(Mulu a, Mulu b) {
        // Entries with equal keys keep their listing order, since Collections.sort is stable.
        int res = "size".equals(sortType)
                ? Long.compare(a.getSize(), b.getSize())
                : Long.compare(a.getTimestamp(), b.getTimestamp());
        // A null sortEnum sorts ascending. Negating is fine because Long.compare only returns -1,
        // 0 or 1.
        return sortEnum == SortEnum.DESC ? -res : res;
    }
}
