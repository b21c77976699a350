package com.seltera.jdbc.greenplumbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Navigation over the rows a subclass reads one at a time with fetchRow. With scroll type 1 only
 * the live row of the source is available and the position only moves forward; otherwise every
 * fetched row is kept as copies of its values, so that any position can be reached again.
 * currentRow is 0 before the first row, 1 to rowCount on a row, rowCount + 1 after the last.
 */
public abstract class BaseRowFetcher implements RowFetcher {

    private static final ErrorFactory ERRORS = new ErrorFactory();
    protected int currentRow;
    private final ArrayList<BaseValue[]> rows = new ArrayList<BaseValue[]>();
    private int columnCount;
    private int maxRows;
    private int rowCount;
    private boolean exhausted;

    /**
     * Returns the value object of column col for the row fetchRow read last.
     */
    public abstract BaseValue getFieldInfo(int col, int row) throws SQLException;

    /**
     * Reads the next row from the source; false when there are no more rows.
     */
    public abstract boolean fetchRow(int row) throws SQLException;

    public abstract void clearBuffer() throws SQLException;

    public abstract BlobInfo readBlobInfo(RandomAccessFile dataStream) throws SQLException, IOException;

    public abstract ClobInfo readClobInfo(RandomAccessFile dataStream) throws SQLException, IOException;

    public abstract void writeBlobInfo(RandomAccessFile dataStream, BlobInfo blob) throws SQLException, IOException;

    public abstract void writeClobInfo(RandomAccessFile dataStream, ClobInfo clob) throws SQLException, IOException;

    @Override
    public void setColumnCount(final int n) {
        columnCount = n;
    }

    /**
     * Holds the statement's row limit, 0 for none, and hands it on to setMaxRows.
     */
    @Override
    public final void limitRows(final int max) {
        maxRows = max;
        setMaxRows(max);
    }

    /**
     * Told the row limit, which the base already holds.
     */
    public void setMaxRows(final int max) {
    }

    /**
     * Asked before fetching row number row once it lies past the limit; true ends the rows.
     */
    protected boolean isRowLimitReached(final int row) throws SQLException {
        return true;
    }

    private boolean fetchNext() throws SQLException {
        if (exhausted) {
            return false;
        }
        final int row = rowCount + 1;
        if (maxRows > 0 && row > maxRows && isRowLimitReached(row) || !fetchRow(row)) {
            exhausted = true;
            return false;
        }
        if (getScrollType() != 1) {
            final BaseValue[] values = new BaseValue[columnCount];
            for (int c = 1; c <= columnCount; ++c) {
                values[c - 1] = getFieldInfo(c, row).copy();
            }
            rows.add(values);
        }
        rowCount = row;
        return true;
    }

    private void requireScroll() throws SQLException {
        if (getScrollType() == 1) {
            throw ERRORS.createException(8011);
        }
    }

    @Override
    public boolean next() throws SQLException {
        if (currentRow < rowCount) {
            ++currentRow;
            return true;
        }
        if (currentRow > rowCount) {
            return false;
        }
        final boolean found = fetchNext();
        currentRow = rowCount + (found ? 0 : 1);
        return found;
    }

    @Override
    public boolean previous() throws SQLException {
        requireScroll();
        if (currentRow > 0) {
            --currentRow;
        }
        return currentRow > 0;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        requireScroll();
        if (row < 0) {
            while (fetchNext()) {
            }
            row = Math.max(rowCount + 1 + row, 0);
        }
        else {
            while (rowCount < row && fetchNext()) {
            }
        }
        currentRow = Math.min(row, rowCount + 1);
        return currentRow > 0 && currentRow <= rowCount;
    }

    @Override
    public boolean relative(final int rows) throws SQLException {
        requireScroll();
        final int target = currentRow + rows;
        if (target <= 0) {
            currentRow = 0;
            return false;
        }
        return absolute(target);
    }

    @Override
    public void beforeFirst() throws SQLException {
        requireScroll();
        currentRow = 0;
    }

    @Override
    public void afterLast() throws SQLException {
        requireScroll();
        while (fetchNext()) {
        }
        currentRow = rowCount + 1;
    }

    @Override
    public boolean first() throws SQLException {
        return absolute(1);
    }

    @Override
    public boolean last() throws SQLException {
        return absolute(-1);
    }

    @Override
    public int getRow() throws SQLException {
        return currentRow <= rowCount ? currentRow : 0;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return currentRow == 0 && (rowCount > 0 || fetchNext());
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return currentRow > rowCount && rowCount > 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        return currentRow == 1 && rowCount > 0;
    }

    /**
     * Looks one row ahead; with scroll type 1 that would overwrite the current row, so it is
     * only answered there once the source is exhausted.
     */
    @Override
    public boolean isLast() throws SQLException {
        if (currentRow < 1 || currentRow != rowCount) {
            return false;
        }
        if (exhausted) {
            return true;
        }
        requireScroll();
        return !fetchNext();
    }

    @Override
    public BaseValue getValue(final int column) throws SQLException {
        if (currentRow < 1 || currentRow > rowCount) {
            throw ERRORS.createException(8010);
        }
        return getScrollType() == 1 ? getFieldInfo(column, currentRow) : rows.get(currentRow - 1)[column - 1];
    }

    /**
     * Marks the fetch finished: no more rows are read from the source.
     */
    @Override
    public void skipToEnd() throws SQLException {
        exhausted = true;
    }

    /**
     * Drops the kept rows and returns to the state of a new fetcher.
     */
    @Override
    public void closeRows() {
        rows.clear();
        currentRow = 0;
        rowCount = 0;
        exhausted = false;
    }
}
