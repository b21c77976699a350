package com.seltera.jdbc.greenplumbase;

import java.util.ArrayList;

/**
 * The columns of a result, numbered from 1.
 */
public class ColumnList {

    private final ArrayList<BaseColumn> columns = new ArrayList<BaseColumn>();

    public ColumnList() {
    }

    public void add(final BaseColumn column) {
        columns.add(column);
    }

    public BaseColumn get(final int index) {
        return columns.get(index - 1);
    }

    public int size() {
        return columns.size();
    }

    /**
     * Returns the 1-based index of the first column whose label matches, ignoring case, or 0.
     */
    public int findColumn(final String label) {
        for (int i = 0; i < columns.size(); ++i) {
            final BaseColumn column = columns.get(i);
            final String name = column.columnLabel != null ? column.columnLabel : column.columnName;
            if (name != null && name.equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        return 0;
    }
}
