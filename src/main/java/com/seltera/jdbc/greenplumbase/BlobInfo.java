package com.seltera.jdbc.greenplumbase;

/**
 * A binary large object spooled by a row fetcher.
 */
public class BlobInfo {
}
