/*
 * Registers itself with DriverManager when the class loads and turns a matching URL into a
 * GreenplumImplConnection, returning that connection's baseConnection. connect splits the host,
 * port and database out of the text after the prefix and copies the caller's properties.
 * getPropertyInfo describes the six supported properties from two parallel arrays.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.ErrorFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver entry point. It accepts URLs of the form
 * {@code jdbc:seltera:greenplum://host[:port][/database]} (port 5432 when absent).
 */
public class GreenplumDriver implements Driver {
    private static final String PREFIX = "jdbc:seltera:greenplum://";
    /**
     * PROPERTIES and DESCRIPTIONS are matched by index, and getPropertyInfo relies on user sitting
     * at 0 and TransactionErrorMode at 4.
     */
    private static final String[] PROPERTIES = { "user", "password", "BatchMechanism", "ExtendedMetadata", "TransactionErrorMode", "SendParameterTypes" };
    private static final String[] DESCRIPTIONS = {
        "User name to log in with",
        "Password of the user",
        "MultiRowInsert sends an INSERT batch as multi-row inserts; any other non-empty value sends one insert per batch entry",
        "Extended metadata of result set columns",
        "On an error inside a transaction: 0 leaves the transaction to the application, 1 rolls it back, 2 rolls back to a savepoint set before each statement",
        "Declares the parameter types in the Parse message"
    };

    static {
        try {
            // A registration failure makes class initialization fail.
            DriverManager.registerDriver(new GreenplumDriver());
        }
        catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returns null for a URL of another driver, as the Driver contract asks, so
            // DriverManager can try the others.
            return null;
        }
        int slash = url.indexOf('/', PREFIX.length());
        String address = url.substring(PREFIX.length(), slash < 0 ? url.length() : slash);
        int colon = address.indexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = 5432;
        if (colon >= 0) {
            String digits = address.substring(colon + 1);
            // Accepts one to five digits only; an empty or non-numeric port becomes -1 and, like
            // 99999, fails the range check below with error 8016 naming the URL.
            port = digits.matches("[0-9]{1,5}") ? Integer.parseInt(digits) : -1;
        }
        if (host.isEmpty() || port < 1 || port > 65535) {
            throw new ErrorFactory().createException(8016, new String[] { url });
        }
        Properties props = new Properties();
        if (info != null) {
            // stringPropertyNames also lists the defaults of info, so those are copied as plain
            // entries too.
            for (String name : info.stringPropertyNames()) {
                props.setProperty(name, info.getProperty(name));
            }
        }
        return new GreenplumImplConnection(host, port, slash < 0 ? "" : url.substring(slash + 1), props).baseConnection;
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        if (url == null) {
            throw new ErrorFactory().createException(8016, new String[] { "null" });
        }
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTIES.length];
        for (int i = 0; i < PROPERTIES.length; i++) {
            result[i] = new DriverPropertyInfo(PROPERTIES[i], info == null ? null : info.getProperty(PROPERTIES[i]));
            result[i].description = DESCRIPTIONS[i];
        }
        // user is marked required, and TransactionErrorMode offers its three allowed values.
        result[0].required = true;
        result[4].choices = new String[] { "0", "1", "2" };
        return result;
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // The cast throws ClassCastException if the factory returns another exception type for
        // code 8014.
        throw (SQLFeatureNotSupportedException) new ErrorFactory().createException(8014, new String[] { "getParentLogger" });
    }
}
