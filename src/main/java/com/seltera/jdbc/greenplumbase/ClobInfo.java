package com.seltera.jdbc.greenplumbase;

/**
 * A character large object spooled by a row fetcher.
 */
public class ClobInfo {
}
