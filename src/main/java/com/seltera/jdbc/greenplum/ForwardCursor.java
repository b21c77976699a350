package com.seltera.jdbc.greenplum;

/**
 * A row fetcher for forward-only results: it keeps no rows, so only next moves the position.
 */
public class ForwardCursor extends GreenplumRowFetcher {

    ForwardCursor() {
    }

    @Override
    public int getScrollType() {
        return 1;
    }
}
