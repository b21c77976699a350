package com.seltera.jdbc.greenplumbase;

import java.sql.BatchUpdateException;

/**
 * A batch that can not run, with the update counts of the entries done before it.
 */
public class GreenplumException extends BatchUpdateException {

    public GreenplumException(final String reason, final int[] updateCounts) {
        super(reason, updateCounts);
    }
}
