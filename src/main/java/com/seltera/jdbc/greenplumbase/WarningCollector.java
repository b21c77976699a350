/*
 * Turns server notices into SQLWarnings through the ErrorFactory and keeps them as one chain
 * headed by the first warning, since setNextWarning appends to the chain's end; clearWarnings
 * drops the whole chain, and every method locks the collector.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.SQLWarning;

/**
 * Gathers the warnings (server notices) of one statement.
 */
public class WarningCollector {

    private final ErrorFactory errors;
    private SQLWarning warnings;

    public WarningCollector(final ErrorFactory errors) {
        this.errors = errors;
    }

    public synchronized void addWarning(final int code, final String[] args) {
        final SQLWarning warning = errors.createWarning(code, args);
        if (warnings == null) {
            warnings = warning;
        }
        else {
            warnings.setNextWarning(warning);
        }
    }

    public synchronized SQLWarning getWarnings() {
        return warnings;
    }

    public synchronized void clearWarnings() {
        warnings = null;
    }
}
