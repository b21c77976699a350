package com.seltera.greenplumutil;

/**
 * Checked failure of a byte/char store or charset operation.
 */
public class UtilException extends Exception {

    public UtilException(final String message) {
        super(message);
    }

    public UtilException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
