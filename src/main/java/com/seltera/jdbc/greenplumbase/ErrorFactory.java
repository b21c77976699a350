/*
 * Turns numeric message codes into SQLExceptions and SQLWarnings by looking up a SQLState and a
 * message pattern in one static table. Arguments fill the pattern's placeholders, and codes
 * missing from the table fall back to a generic "Error <code>." with state HY000. Code 8014 gives
 * SQLFeatureNotSupportedException, and convert wraps any other exception as code 6001 with the
 * original kept as its cause.
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.text.MessageFormat;

/**
 * Builds the driver's exceptions and warnings from message codes.
 */
public class ErrorFactory {

    /**
     * Each row is {code, SQLState, MessageFormat pattern}; {0} and {1} are the placeholders filled
     * by getMessage.
     */
    private static final Object[][] MESSAGES = {
        { 1018, "08006", "The connection to the server failed while writing." },
        { 1019, "08006", "The connection to the server failed while reading: {0}" },
        { 6001, "HY000", "{0}" },
        { 6008, "22021", "A character above 0xFF can not be sent in single-byte text." },
        { 6024, "22018", "The value can not be converted to the requested type." },
        { 6053, "HY000", "A batch can not contain a statement that returns rows." },
        { 6078, "HY008", "The statement was cancelled." },
        { 6104, "22003", "The value is out of range for the requested type." },
        { 7002, "42725", "More than one overload of procedure {0} matches the call." },
        { 7003, "0A000", "The escape function {0} is not supported." },
        { 7005, "40000", "The transaction was rolled back after an error." },
        { 7006, "40000", "The transaction was rolled back to the last savepoint after an error." },
        { 8001, "08001", "Could not connect to {0}: {1}" },
        { 8002, "28000", "The authentication method {0} is not supported." },
        { 8003, "28P01", "The server asked for a password, but none was given." },
        { 8004, "08003", "The connection is closed." },
        { 8005, "HY010", "The statement is closed." },
        { 8006, "HY010", "The result set is closed." },
        { 8007, "22023", "The column index {0} is out of range." },
        { 8008, "42703", "The column {0} was not found." },
        { 8009, "22023", "The parameter index {0} is out of range." },
        { 8010, "24000", "There is no current row." },
        { 8011, "24000", "The operation needs a scrollable result set." },
        { 8012, "02000", "The statement returned no result set." },
        { 8013, "0100E", "The statement returned a result set where none was expected." },
        { 8014, "0A000", "{0} is not supported." },
        { 8015, "07009", "Parameter {0} is not registered as an OUT parameter." },
        { 8016, "08001", "The URL {0} is not valid." },
        { 8017, "22023", "The value {0} of property {1} is not valid." },
        { 8018, "25000", "Auto-commit is on, so there is no transaction to {0}." },
        { 8019, "42601", "The escape {0} is not valid." } };

    /**
     * A linear scan, returning a fresh default entry for an unknown code, so no lookup returns
     * null.
     */
    private static Object[] find(final int code) {
        for (final Object[] entry : MESSAGES) {
            if ((Integer) entry[0] == code) {
                return entry;
            }
        }
        return new Object[] { code, "HY000", "Error " + code + "." };
    }

    public String getMessage(final int code) {
        return getMessage(code, null);
    }

    public String getMessage(final int code, final String[] args) {
        final String pattern = (String) find(code)[2];
        // With no arguments the placeholders are simply removed: 8007 gives "The column index  is
        // out of range.". With arguments, apostrophes are doubled first because MessageFormat
        // treats a single quote as a quoting character and would drop it.
        return args == null ? pattern.replace("{0}", "").replace("{1}", "")
            : new MessageFormat(pattern.replace("'", "''")).format(args);
    }

    public SQLException createException(final int code) {
        return createException(code, null);
    }

    public SQLException createException(final int code, final String[] args) {
        return createException(code, args, null, code);
    }

    public SQLException createException(final int code, final String[] args, final String sqlState, final int vendorCode) {
        // A null or empty state falls back to the table's state, so createExceptionWithState(6104,
        // "22007") reports 22007 while createException(6104) reports 22003.
        final String state = sqlState == null || sqlState.length() == 0 ? (String) find(code)[1] : sqlState;
        if (code == 8014) {
            return new SQLFeatureNotSupportedException(getMessage(code, args), state, vendorCode);
        }
        return new SQLException(getMessage(code, args), state, vendorCode);
    }

    public SQLException createExceptionWithState(final int code, final String sqlState) {
        return createException(code, null, sqlState, code);
    }

    public SQLException convert(final Exception e) {
        // SQLExceptions pass through unchanged; anything else becomes 6001 with its message, or
        // its toString when the message is null.
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        final SQLException result = createException(6001, new String[] { e.getMessage() == null ? e.toString() : e.getMessage() });
        result.initCause(e);
        return result;
    }

    public SQLWarning createWarning(final int code, final String[] args) {
        // Warnings always take the table's state and use the code as the vendor code.
        return new SQLWarning(getMessage(code, args), (String) find(code)[1], code);
    }
}
