/*
 * Opens a protocol session in the constructor: it sends the startup message, answers clear-text or
 * MD5 password requests, and records the server version, backend key and
 * standard_conforming_strings. In manual-commit mode BEGIN is not sent at once. needBegin and the
 * inherited hasPending flag make flushPending attach BEGIN to the next message, and an owed
 * savepoint runs as its own query before that message. executeInternal, commit and rollback each
 * send one simple query and read to ReadyForQuery, which also rearms needBegin once the server
 * reports idle. lookupType, typeOidFor and the two format methods map between type oids, JDBC
 * types and value classes.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplum.wireprotocol.MessageWriter;
import com.seltera.jdbc.greenplum.wireprotocol.ProtocolConnection;
import com.seltera.jdbc.greenplum.wireprotocol.ResponseReader;
import com.seltera.jdbc.greenplum.wireprotocol.RowData;
import com.seltera.jdbc.greenplumbase.BaseConnection;
import com.seltera.jdbc.greenplumbase.BaseEscapeTranslator;
import com.seltera.jdbc.greenplumbase.BaseImplStatement;
import com.seltera.jdbc.greenplumbase.ConnectionHolder;
import com.seltera.jdbc.greenplumbase.ErrorFactory;
import com.seltera.jdbc.greenplumbase.WarningCollector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * A connection to a Greenplum server: startup and authentication, the type table, and the
 * transaction handling that rides on the protocol (a deferred BEGIN, and savepoints for
 * TransactionErrorMode 2).
 */
public class GreenplumImplConnection extends ConnectionHolder {

    /** ParameterStatus names read at startup; index 2 is also tracked while statements run. */
    static final byte[][] trackedParameterNames = {
        "server_version".getBytes(StandardCharsets.US_ASCII),
        "client_encoding".getBytes(StandardCharsets.US_ASCII),
        "standard_conforming_strings".getBytes(StandardCharsets.US_ASCII) };

    /**
     * The one savepoint name used by flushPending and onTransactionFailed.
     */
    private static final String SAVEPOINT = "GP_TX_SAVEPOINT";

    public final String host;
    public final int port;
    public ProtocolConnection protocolConnection;
    public int serverVersion;
    public int backendProcessId;
    public int backendSecretKey;
    public boolean sendParameterTypes;
    public boolean extendedMetadata;
    public boolean multiRowInsertEnabled;
    public boolean standardConformingStrings;
    public int transactionErrorMode;
    public int lobChunkSize = 65536;
    private final String database;
    private final String user;
    private final WarningCollector warnings;
    private final StringBuilder builder = new StringBuilder(1024);
    private int statementId;
    private boolean autoCommit = true;
    /**
     * Set once the named statement B holding BEGIN exists on this session, so setAutoCommit(false)
     * parses it only once.
     */
    private boolean beginParsed;
    /**
     * Set when a transaction must be opened before the next statement; cleared when flushPending
     * hands it to the protocol connection.
     */
    private boolean needBegin;
    /**
     * savepointOwed means a SAVEPOINT must run before the next statement; savepointSet means one
     * exists in the current transaction, so a failure rolls back only to it.
     */
    private boolean savepointOwed;
    private boolean savepointSet;
    private boolean closed;

    public GreenplumImplConnection(final String host, final int port, final String database, final Properties properties)
        throws SQLException {
        this.host = host;
        this.port = port;
        this.database = database;
        this.errors = new ErrorFactory();
        this.properties = properties;
        // A missing user becomes an empty name, which is sent in the startup message and hashed
        // with the password.
        this.user = properties.getProperty("user", "");
        // parseBoolean is true only for "true" in any letter case; a missing property reads as
        // false.
        this.extendedMetadata = Boolean.parseBoolean(properties.getProperty("ExtendedMetadata"));
        this.sendParameterTypes = Boolean.parseBoolean(properties.getProperty("SendParameterTypes"));
        final String mode = properties.getProperty("TransactionErrorMode", "0");
        // Allows exactly one digit, 0, 1 or 2; values such as "01" or " 1" are rejected with error
        // 8017 naming the value and the property.
        if (!mode.matches("[012]")) {
            throw errors.createException(8017, new String[] { mode, "TransactionErrorMode" });
        }
        this.transactionErrorMode = Integer.parseInt(mode);
        this.warnings = new WarningCollector(errors);
        this.baseConnection = new BaseConnection(this);
        this.protocolConnection = new ProtocolConnection(this);
        // A failed startup shuts the socket down before rethrowing, because the caller never
        // receives an object it could close.
        try {
            startup(properties.getProperty("password"));
        }
        catch (final SQLException e) {
            protocolConnection.shutdown();
            throw e;
        }
        // Set after startup because it depends on the server version read there; a major version
        // of 8 or above enables it.
        this.multiRowInsertEnabled = serverVersion >= 8;
    }

    private static void writeParameter(final MessageWriter message, final String name, final String value) throws SQLException {
        message.writeCString(name);
        message.writeCString(value);
    }

    private void startup(final String password) throws SQLException {
        final ResponseReader reader = new ResponseReader(protocolConnection, warnings);
        final MessageWriter message = reader.openWriter('\0');
        // Protocol version 3.0: the major number sits in the high 16 bits (3 << 16).
        message.writeInt(196608);
        writeParameter(message, "user", user);
        if (database.length() > 0) {
            writeParameter(message, "database", database);
        }
        // Fixes the server's text encoding and date output style for this session.
        writeParameter(message, "client_encoding", "UTF8");
        writeParameter(message, "DateStyle", "ISO");
        // A zero byte ends the list of name/value pairs.
        message.writeZeroByte();
        final RowData row = reader.beginRead();
        // Loops over messages until ReadyForQuery ('Z'). Authentication requests ('R') can arrive
        // more than once, for example an MD5 challenge followed by the success code 0.
        while (true) {
            switch (reader.readTypeOrError()) {
                case 'R':
                    authenticate(reader, row, password);
                    break;
                case 'S':
                    final int index = reader.indexOfMatch(trackedParameterNames);
                    if (index == 0) {
                        // Keeps only the leading digits: "8.3.23" gives 8.
                        serverVersion = Integer.parseInt(reader.readString().replaceAll("^(\\d+).*$", "$1"));
                    }
                    else if (index == 2) {
                        // Only the exact value on makes it true.
                        standardConformingStrings = reader.readString().equals("on");
                    }
                    else {
                        reader.skipString();
                    }
                    break;
                case 'K':
                    // BackendKeyData carries the process id and then the secret key, read in that
                    // order.
                    backendProcessId = row.readInt();
                    backendSecretKey = row.readInt();
                    break;
                case 'Z':
                    reader.finishSimpleCommand();
                    return;
                case 'N':
                    break;
                default:
                    // Any other message is skipped whole.
                    reader.skipRemaining();
                    break;
            }
        }
    }

    private void authenticate(final ResponseReader reader, final RowData row, final String password) throws SQLException {
        // Code 0 means success, 3 asks for the clear-text password and 5 for an MD5 hash with a
        // 4-byte salt, as in the PostgreSQL protocol; any other code fails with error 8002, and a
        // missing password with 8003.
        final int method = row.readInt();
        if (method == 0) {
            return;
        }
        if (method != 3 && method != 5) {
            throw errors.createException(8002, new String[] { String.valueOf(method) });
        }
        if (password == null) {
            throw errors.createException(8003);
        }
        String response = password;
        if (method == 5) {
            final byte[] salt = row.readBytes(4);
            final String inner = md5Hex(password.getBytes(StandardCharsets.UTF_8), user.getBytes(StandardCharsets.UTF_8));
            // The response is "md5" + md5hex(md5hex(password + user) + salt); the inner hex is
            // hashed as ASCII text, not as raw digest bytes.
            response = "md5" + md5Hex(inner.getBytes(StandardCharsets.US_ASCII), salt);
        }
        // The challenge is released before the password message is opened; beginRead sends it, and
        // the startup loop reads the server's answer, normally code 0.
        reader.release();
        reader.openWriter('p').writeCString(response);
        reader.beginRead();
    }

    private String md5Hex(final byte[] first, final byte[] second) throws SQLException {
        try {
            // first and second are hashed as one input, and each digest byte becomes two lowercase
            // hex digits; the mask turns byte -1 into ff, giving 32 characters in all.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(first);
            final StringBuilder hex = new StringBuilder(32);
            for (final byte b : digest.digest(second)) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        }
        catch (final NoSuchAlgorithmException e) {
            throw errors.convert(e);
        }
    }

    /**
     * Sends what the writer holds and reads the replies up to ReadyForQuery, discarding rows; an
     * ErrorResponse is thrown.
     */
    private static void readUntilReady(final ResponseReader reader) throws SQLException {
        reader.beginRead();
        byte type;
        // Notices ('N') are not skipped; every other message before ReadyForQuery is.
        while ((type = reader.readTypeOrError()) != 'Z') {
            if (type != 'N') {
                reader.skipRemaining();
            }
        }
        reader.finishSimpleCommand();
    }

    /**
     * Runs one simple query up to ReadyForQuery, discarding its rows.
     */
    public void executeInternal(final String sql) throws SQLException {
        final ResponseReader reader = new ResponseReader(protocolConnection, warnings);
        reader.openWriter('Q').writeCString(sql);
        readUntilReady(reader);
        // After COMMIT or ROLLBACK in manual-commit mode the server is idle, so the next statement
        // must again be preceded by BEGIN.
        if (!autoCommit && transactionState.idle) {
            needBegin = true;
            hasPending = true;
        }
    }

    /**
     * Sends what the transaction owes before the next message: the BEGIN rides in front of it,
     * a savepoint runs on its own.
     */
    public void flushPending() throws SQLException {
        hasPending = false;
        // Only one owed item is settled per call, BEGIN before the savepoint, and a new
        // transaction starts with no savepoint.
        if (needBegin) {
            needBegin = false;
            savepointSet = false;
            // The protocol connection sends BEGIN ahead of its next message instead of in a round
            // trip of its own.
            protocolConnection.beginPending = true;
        }
        else if (savepointOwed) {
            executeInternal("SAVEPOINT " + SAVEPOINT);
            savepointSet = true;
            savepointOwed = false;
            // Cleared again because executeInternal can set it.
            hasPending = false;
        }
    }

    public void onTransactionActive() {
        // In manual-commit mode an active transaction owes a savepoint, which flushPending sets
        // before the next statement.
        if (!autoCommit) {
            savepointOwed = true;
            hasPending = true;
        }
    }

    public void onTransactionFailed() throws SQLException {
        savepointOwed = false;
        hasPending = false;
        // With a savepoint, only the work since it is undone and the transaction continues.
        // Otherwise the whole transaction is rolled back, and executeInternal, seeing idle, rearms
        // BEGIN.
        executeInternal(savepointSet ? "ROLLBACK TO SAVEPOINT " + SAVEPOINT : "ROLLBACK");
    }

    @Override
    public void setAutoCommit(final boolean on) throws SQLException {
        if (on == autoCommit) {
            return;
        }
        if (on) {
            // Switching on commits the open transaction first; while needBegin is still set no
            // transaction was opened, so commit sends nothing.
            commit();
            needBegin = false;
            hasPending = false;
            autoCommit = true;
            return;
        }
        // Parses BEGIN once as the named statement B with no parameter types, followed by Sync,
        // and waits for ReadyForQuery; later switches reuse it.
        if (!beginParsed) {
            final ResponseReader reader = new ResponseReader(protocolConnection, warnings);
            final MessageWriter message = reader.openWriter('P');
            message.writeCString("B");
            message.writeCString("BEGIN");
            message.writeShort(0);
            message.writeTypeHeader('S');
            readUntilReady(reader);
            beginParsed = true;
        }
        autoCommit = false;
        // BEGIN is deferred until the next statement flushes pending work.
        needBegin = true;
        hasPending = true;
    }

    @Override
    public void commit() throws SQLException {
        endTransaction("COMMIT");
    }

    @Override
    public void rollback() throws SQLException {
        endTransaction("ROLLBACK");
    }

    private void endTransaction(final String sql) throws SQLException {
        // There is nothing to end in auto-commit mode, or while BEGIN is still deferred, because
        // the server then has no open transaction.
        if (autoCommit || needBegin) {
            return;
        }
        // An owed savepoint is dropped because the transaction it belongs to is ending; after the
        // query executeInternal sees idle and rearms BEGIN.
        savepointOwed = false;
        hasPending = false;
        executeInternal(sql);
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        hasPending = false;
        try {
            final ResponseReader reader = new ResponseReader(protocolConnection, warnings);
            // Sends Terminate, which beginRead flushes; any error, for instance from a server that
            // is already gone, is ignored.
            reader.openWriter('X');
            reader.beginRead();
        }
        catch (final SQLException e) {
            // the server may already be gone; the socket is closed either way
        }
        finally {
            protocolConnection.shutdown();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public BaseImplStatement createImplStatement() {
        return new GreenplumPreparedStatement(this);
    }

    @Override
    public BaseEscapeTranslator createEscapeTranslator() {
        return new GreenplumEscapeTranslator();
    }

    /** The connection's builder, emptied. */
    @Override
    public StringBuilder getStringBuilder() {
        // The builder is shared, so a caller must be done with it before the next call empties it.
        builder.setLength(0);
        return builder;
    }

    int nextStatementId() {
        // Starts at 1 and grows by one per call on this connection.
        return ++statementId;
    }

    /** The Bind format of a parameter: binary for the types whose MessageWriter writer sends binary. */
    static byte formatCodeFor(final int typeOid) {
        // These are bytea, int8, int2, int4, float4 and float8, by the names lookupType gives
        // these oids; every other oid is sent as text (0).
        switch (typeOid) {
            case 17:
            case 20:
            case 21:
            case 23:
            case 700:
            case 701:
                return 1;
            default:
                return 0;
        }
    }

    /** The format asked for a result column: binary only where a value class reads binary. */
    public static int formatForType(final int typeOid) {
        // Only int4 and bytea, which lookupType reads with RowCountValue and BinaryStreamValue
        // when format is 1.
        return typeOid == 23 || typeOid == 17 ? 1 : 0;
    }

    static int typeOidFor(final int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return 16;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return 17;
            case Types.BIGINT:
                return 20;
            case Types.TINYINT:
            case Types.SMALLINT:
                return 21;
            case Types.INTEGER:
                return 23;
            case Types.REAL:
                return 700;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 701;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return 1043;
            case Types.DATE:
                return 1082;
            case Types.TIME:
                return 1083;
            case Types.TIMESTAMP:
                return 1114;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 1700;
            default:
                // An oid of 0 leaves the parameter type unspecified, for the server to infer.
                return 0;
        }
    }

    /**
     * Describes a column or parameter of the given type. The type modifier (atttypmod) gives
     * precision and length; format 1 asks for a value class that reads the binary form.
     */
    public TypeInfo lookupType(final int typeOid, final int typeModifier, final int length, final int nullability, final int format) {
        // For length-bound types the modifier counts a 4-byte header: varchar(10) arrives as 14
        // and gives 10, while -1 or anything up to 4 gives 0.
        final int declared = typeModifier > 4 ? typeModifier - 4 : 0;
        // At least 16, so a length of -1 still gives the value classes a usable size.
        final int size = Math.max(length, 16);
        final TypeInfo type;
        switch (typeOid) {
            case 16:
                type = new TypeInfo(Types.BOOLEAN, "bool", 1, 1, new BooleanValue(this));
                break;
            case 17:
                type = new TypeInfo(Types.BINARY, "bytea", Integer.MAX_VALUE, Integer.MAX_VALUE,
                    format == 1 ? new BinaryStreamValue(this) : new HexBinaryStreamValue(this, 166));
                break;
            case 18:
                type = new TypeInfo(Types.CHAR, "char", 1, 1, new TextValue(this, size));
                break;
            case 19:
                type = new TypeInfo(Types.VARCHAR, "name", 63, 63, new TextValue(this, 64));
                break;
            case 20:
                type = new TypeInfo(Types.BIGINT, "int8", 19, 20, new Int8Value(this, 20));
                break;
            case 21:
                type = new TypeInfo(Types.SMALLINT, "int2", 5, 6, new IntegerTextValue(this, 6));
                break;
            case 23:
                type = new TypeInfo(Types.INTEGER, "int4", 10, 11, format == 1 ? new RowCountValue(this) : new IntegerTextValue(this, 11));
                break;
            case 25:
                type = new TypeInfo(Types.LONGVARCHAR, "text", Integer.MAX_VALUE, Integer.MAX_VALUE, new ReaderBackedValue(this, 164));
                break;
            case 700:
                type = new TypeInfo(Types.REAL, "float4", 8, 15, new TextValue(this, 16));
                break;
            case 701:
                type = new TypeInfo(Types.DOUBLE, "float8", 17, 25, new TextValue(this, 25));
                break;
            case 790:
                type = new TypeInfo(Types.DECIMAL, "money", 19, 21, new MoneyValue(this));
                type.scale = 2;
                type.currency = true;
                break;
            case 1042:
                type = new TypeInfo(Types.CHAR, "bpchar", declared, declared, new TextValue(this, Math.max(declared, size)));
                break;
            case 1043:
                // An unbounded varchar (declared 0) reports Integer.MAX_VALUE for both sizes.
                type = new TypeInfo(Types.VARCHAR, "varchar", declared == 0 ? Integer.MAX_VALUE : declared,
                    declared == 0 ? Integer.MAX_VALUE : declared, new TextValue(this, size));
                break;
            case 1082:
                type = new TypeInfo(Types.DATE, "date", 10, 10, new DateValue(this, 10));
                break;
            case 1083:
                type = new TypeInfo(Types.TIME, "time", 15, 15, new TextValue(this, 15));
                break;
            case 1114:
                type = new TypeInfo(Types.TIMESTAMP, "timestamp", 26, 26, new TextValue(this, 26));
                break;
            case 1184:
                type = new TypeInfo(Types.TIMESTAMP, "timestamptz", 32, 32, new TextValue(this, 32));
                break;
            case 1266:
                type = new TypeInfo(Types.TIME, "timetz", 21, 21, new TextValue(this, 21));
                break;
            case 1560:
                // For bit the modifier is the bit count itself, with no 4-byte offset: bit(8)
                // gives 8.
                type = new TypeInfo(Types.BIT, "bit", typeModifier, typeModifier, new BitStringValue(this, Math.max(typeModifier, 1)));
                break;
            case 1562:
                type = new TypeInfo(Types.OTHER, "varbit", typeModifier, typeModifier, new BitLobValue(this, 167));
                break;
            case 1700:
                // numeric(p,s) has declared (p << 16) | s: numeric(10,2) arrives as 655366, giving
                // declared 655362, the sizes 10 and 12 and a scale of 2. An unconstrained numeric
                // gives 0 and the fixed 131089.
                type = new TypeInfo(Types.NUMERIC, "numeric", declared >> 16, declared == 0 ? 131089 : (declared >> 16) + 2,
                    new TextValue(this, size));
                type.scale = declared & 0xFFFF;
                break;
            default:
                type = new TypeInfo(Types.OTHER, typeOid == 2950 ? "uuid" : "unknown", Integer.MAX_VALUE, Integer.MAX_VALUE,
                    new ObjectValue(this));
                break;
        }
        // signed covers only the numeric and money oids, and caseSensitive only the character
        // oids.
        type.signed = typeOid == 20 || typeOid == 21 || typeOid == 23 || typeOid == 700 || typeOid == 701 || typeOid == 790
            || typeOid == 1700;
        type.caseSensitive = typeOid == 18 || typeOid == 19 || typeOid == 25 || typeOid == 1042 || typeOid == 1043;
        return type;
    }
}
