/*
 * Runs one SQL statement against a Greenplum server over the PostgreSQL extended-query and
 * simple-query protocols. prepare rewrites the parameter markers to $n and, for every statement
 * type but 3, sends Parse, Describe and Sync at once. execute sends Bind and Execute for the first
 * parameter set, or sends a plain Query when prepare never ran. readResponses is the shared
 * reader: it consumes backend messages and records the outcome in state, which processResults,
 * closeStatement and the row fetchers then read. executeBatch sends one Bind/Execute pair per
 * parameter set, or joins the batch SQL with semicolons, and collects one update count per
 * command. initialize must run before any protocol call, because it creates protocolStream.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.greenplumutil.StringChars;
import com.seltera.jdbc.greenplum.wireprotocol.MessageWriter;
import com.seltera.jdbc.greenplum.wireprotocol.ProtocolConnection;
import com.seltera.jdbc.greenplum.wireprotocol.ResponseReader;
import com.seltera.jdbc.greenplumbase.BaseImplStatement;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ColumnList;
import com.seltera.jdbc.greenplumbase.ConnectionHolder;
import com.seltera.jdbc.greenplumbase.GreenplumException;
import com.seltera.jdbc.greenplumbase.LobReader;
import com.seltera.jdbc.greenplumbase.ParameterMetadata;
import com.seltera.jdbc.greenplumbase.ParameterSet;
import com.seltera.jdbc.greenplumbase.ParameterSlot;
import com.seltera.jdbc.greenplumbase.ParsedSql;
import com.seltera.jdbc.greenplumbase.RowFetcher;
import com.seltera.jdbc.greenplumbase.SizedInputStream;
import com.seltera.jdbc.greenplumbase.WarningCollector;

import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GreenplumPreparedStatement extends BaseImplStatement
{

    private static String footprint = "$Revision: #24 $";
    private GreenplumImplConnection connection;
    /**
     * Taken from the connection in the constructor; cancel opens a separate channel and never uses
     * this one.
     */
    ProtocolConnection protocolChannel;
    /**
     * Null until initialize runs; every send and read in this class goes through it.
     */
    ResponseReader protocolStream;
    public String statementName;
    private boolean prepared;
    /**
     * Set only when ParseComplete arrives after prepare has run. It makes execute skip a second
     * Parse and makes closeStatement send DEALLOCATE.
     */
    private boolean serverPrepared;
    public boolean hasResultParam;
    public String procedureName;
    /**
     * Holds 0 while a command is in flight and 1 when nothing is pending (the constructor's value,
     * and the value after ReadyForQuery or an error). Holds 2 when rows are ready to fetch and 3
     * when an update count is waiting.
     */
    public int state;
    /**
     * Cleared by execute, so only the first data row after it fills the output parameters and any
     * later rows are skipped.
     */
    private boolean outputsFilled;
    /**
     * Set while sending Parse when the first parameter set has an output slot or a result
     * parameter. While it is set, BindComplete does not hand rows to a fetcher.
     */
    private boolean hasOutputs;
    private int updateCount;
    public StatementInfo[] columns;
    /**
     * Result-format shorts for Bind, built once from columns. Each code sits in the low byte of a
     * big-endian 16-bit value.
     */
    private byte[] resultFormats;
    private byte[] paramFormats;
    /**
     * Null except after executeBatch; while it is set, processResults reports 3 without reading
     * anything.
     */
    private int[] updateCounts;
    /**
     * Parameter count that paramFormats was last built for, leaving out the result parameter.
     */
    private int typedParamCount;
    /**
     * One flag per parameter; resolveProcedureParameters fills metadata only for entries that are
     * false.
     */
    boolean[] paramResolved;

    GreenplumPreparedStatement(final GreenplumImplConnection connection) {
        // Starting at -1 makes the first writeBindValues call with any non-negative count build
        // paramFormats.
        this.typedParamCount = -1;
        this.connection = connection;
        this.protocolChannel = connection.protocolConnection;
        // Starting at 1 lets processResults report no result and lets closeStatement drain nothing
        // before any execute.
        this.state = 1;
    }

    @Override
    public void initialize(final ConnectionHolder connection, final WarningCollector owner) {
        super.initialize(connection, owner);
        // Created here rather than in the constructor because it needs the warning collector
        // passed to initialize.
        this.protocolStream = new ResponseReader(this.protocolChannel, owner);
    }

    final boolean[] allocateResolvedFlags(final int n) {
        // Must be called before resolveProcedureParameters, which reads the length of this array.
        return this.paramResolved = new boolean[n];
    }

    private final void sendParseMessage(final ParameterSet parameterSet) throws SQLException {
        // Parse carries the statement name, the SQL text, a declared parameter count and one type
        // oid per declared parameter. Only statement type 3 declares types; every other type sends
        // a count of 0, which leaves parameter typing to the server.
        final MessageWriter message = this.protocolStream.openWriter('P');
        message.writeCString(this.statementName);
        message.writeCString(super.parsedSql.getSql());
        final int k = super.parsedSql.getParameterCount();
        int n = 0;
        if (super.parsedSql.getStatementType() == 3) {
            // The result parameter gets no marker in the SQL, so one fewer type is declared and
            // the loop starts at index 1. Because the result is itself an output, hasOutputs is
            // set.
            if (this.hasResultParam) {
                n = 1;
                message.writeShort(k - 1);
                this.hasOutputs = true;
            }
            else {
                message.writeShort(k);
            }
            // Types come from the first parameter set only; every later set in a batch is bound
            // against the same statement.
            for (final ParameterSet firstSet = super.parameterSets.get(0); n < k; ++n) {
                boolean hasInput = false;
                boolean hasOutput = false;
                if (firstSet.inputs[n] != null) {
                    hasInput = true;
                }
                if (firstSet.outputs[n] != null) {
                    hasOutput = true;
                    this.hasOutputs = true;
                }
                if (hasOutput && !hasInput) {
                    // output-only parameters are declared with the void type oid
                    message.writeInt(2278);
                }
                else {
                    int typeOid;
                    // Order of precedence: metadata already set on the parameter, then a type
                    // derived from the input's SQL type when sendParameterTypes is on, otherwise
                    // 0, which asks the server to infer the type.
                    final ParameterMetadata metadata = firstSet.getMetadata(n);
                    if (metadata != null) {
                        typeOid = metadata.typeOid;
                    }
                    else if (this.connection.sendParameterTypes) {
                        typeOid = GreenplumImplConnection.typeOidFor(firstSet.inputs[n].sqlType);
                    }
                    else {
                        typeOid = 0;
                    }
                    message.writeInt(typeOid);
                }
            }
        }
        else {
            message.writeShort(0);
        }
        // Describe with 'S' (83) asks the server for the statement's parameter and row
        // descriptions, which readResponses stores. Sync then closes the exchange, so the reply
        // ends in ReadyForQuery.
        message.writeTypeHeader('D');
        message.writeByte((byte)83);
        message.writeCString(this.statementName);
        message.writeTypeHeader('S');
        // Responses are read at once, so a Parse error is thrown from the prepare or execute call
        // that sent it.
        this.protocolStream.beginRead();
        this.readResponses(parameterSet);
    }

    @Override
    public void prepare(final ParameterSet parameterSet) throws SQLException {
        this.prepared = true;
        // The name is unique per connection because it draws a new id each time, which lets
        // several prepared statements coexist on one session.
        this.statementName = "PS" + this.connection.nextStatementId();
        int n = 0;
        // Example: with a result parameter and three markers, marker 0 becomes empty and markers 1
        // and 2 become $1 and $2; without one, markers 0, 1 and 2 become $1, $2 and $3.
        if (this.hasResultParam) {
            super.parsedSql.setParameterMarker(0, "");
            n = 1;
        }
        final int k = super.parsedSql.getParameterCount();
        int i = 1;
        while (n < k) {
            super.parsedSql.setParameterMarker(n, "$" + i++);
            ++n;
        }
        // For statement type 3, Parse is sent later by execute, which calls sendParseMessage while
        // serverPrepared is still false.
        if (super.parsedSql.getStatementType() == 3) {
            return;
        }
        this.sendParseMessage(parameterSet);
    }

    @Override
    public void execute() throws SQLException {
        // Clearing updateCounts keeps processResults from reporting a previous batch's counts for
        // this execution.
        this.state = 0;
        this.updateCounts = null;
        if (this.prepared) {
            if (!this.serverPrepared) {
                this.sendParseMessage(super.parameterSets.get(0));
            }
            this.state = 0;
            // Bind layout: the empty unnamed portal, the statement name, the parameter formats and
            // values, then the result formats.
            final MessageWriter message = this.protocolStream.openWriter('B');
            message.writeZeroByte();
            message.writeCString(this.statementName);
            this.writeBindValues(message, super.parameterSets.get(0));
            // Without column descriptions, a result-format count of 0 tells the server to use text
            // for every column.
            if (this.columns == null) {
                message.writeZeroShort();
            }
            else {
                final int length = this.columns.length;
                if (this.resultFormats == null) {
                    // Example: three columns give six bytes, with the format codes at indices 1, 3
                    // and 5 and zero high bytes. The array is reused on later executions.
                    this.resultFormats = new byte[length << 1];
                    for (int i = 0; i < length; ++i) {
                        this.resultFormats[(i << 1) + 1] = (byte)this.columns[i].format;
                    }
                }
                message.writeShort(length);
                message.writeBytes(this.resultFormats, 0, this.resultFormats.length);
            }
            // Execute runs the unnamed portal with maxRows as the row limit (0 means no limit in
            // the protocol), and Sync ends the exchange.
            message.writeTypeHeader('E');
            message.writeZeroByte();
            message.writeInt(super.maxRows);
            message.writeTypeHeader('S');
        }
        else {
            // An unprepared statement goes out as one simple Query with its SQL unchanged.
            this.protocolStream.openWriter('Q').writeCString(super.parsedSql.getSql());
        }
        this.outputsFilled = false;
        // Only sends here; the replies are consumed later by processResults or a row fetcher.
        this.protocolStream.beginRead();
    }

    @Override
    public int processResults() throws SQLException {
        // State 1 means ReadyForQuery or an error was already consumed, so nothing is read.
        if (this.state == 1) {
            return 1;
        }
        if (this.updateCounts == null) {
            ParameterSet parameterSet = null;
            if (super.parameterSets != null) {
                parameterSet = super.parameterSets.get(0);
            }
            // Reads until rows are ready (2), a count arrives (3) or the reply ends (1).
            this.readResponses(parameterSet);
            if (this.state == 1) {
                return 1;
            }
            // Copied before the ReadyForQuery check so the caller still sees 2 or 3 for this
            // result. If ReadyForQuery ('Z', 90) is already next, it is consumed and the next call
            // returns 1 without reading.
            final int state = this.state;
            if (this.protocolStream.peekByte() == 90) {
                this.protocolStream.readTypeOrError();
                this.protocolStream.finishTransaction();
                this.state = 1;
            }
            return state;
        }
        return 3;
    }

    @Override
    public ColumnList getResultColumns(final ColumnList columns) throws SQLException {
        // Any non-zero cursorType returns the caller's list unchanged.
        if (super.cursorType != 0) {
            return columns;
        }
        if (this.columns != null) {
            // Extended metadata replaces columns with catalog-enriched descriptions before the
            // list is built.
            if (this.connection.extendedMetadata && this.columns.length > 0) {
                this.fetchTableMetadata(super.parsedSql);
            }
            // A new list is built, and the list passed in is not used on this path.
            final ColumnList resultColumns = new ColumnList();
            for (int i = 0; i < this.columns.length; ++i) {
                resultColumns.add(this.columns[i]);
            }
            return resultColumns;
        }
        return null;
    }

    /**
     * Runs one simple query over pg_class, pg_attribute, pg_type, pg_attrdef and pg_constraint
     * through its own ResponseReader on the same channel. The table filter gets one OR term per
     * run of equal positive table oids: only consecutive repeats collapse, so tables A, B, A give
     * three terms. When no column has a positive table oid, nothing is sent and columns stays
     * unchanged.
     */
    public void fetchTableMetadata(final ParsedSql parsedSql) throws SQLException {
        final ResponseReader responseReader = new ResponseReader(this.protocolChannel, super.context);
        int lastOid = 0;
        int oidCount = 0;
        int n = 0;
        int missingColumns = 0;
        final StringBuilder sb = new StringBuilder(4096);
        sb.append("select c.oid,a.attnum,n.nspname,c.relname,a.attname,t.typname,a.attnotnull,d.adsrc,r.contype from ((((pg_catalog.pg_class c inner join pg_catalog.pg_namespace n on n.oid=c.relnamespace and (");
        for (int i = 0; i < this.columns.length; ++i) {
            if (lastOid != this.columns[i].tableOid && this.columns[i].tableOid > 0) {
                lastOid = this.columns[i].tableOid;
                if (oidCount > 0) {
                    sb.append(" or ");
                }
                ++oidCount;
                sb.append("c.oid=");
                sb.append(this.columns[i].tableOid);
            }
        }
        if (oidCount > 0) {
            sb.append(")) inner join pg_catalog.pg_attribute a on (not a.attisdropped) and ");
            final String lowerSql = parsedSql.getSql().toLowerCase();
            final int fromIndex = lowerSql.indexOf("from");
            final int starIndex = lowerSql.indexOf("*");
            // If a '*' appears before the first "from" in the lowercased SQL, every user column
            // (attnum>0) is selected. Otherwise each result column adds its own attnum term.
            if (starIndex > 0 && fromIndex > starIndex) {
                sb.append("a.attnum>0");
            }
            else {
                sb.append("(");
                int columnCount = 0;
                for (int l = 0; l < this.columns.length; ++l) {
                    if (this.columns[l].columnIndex == 0) {
                        // Columns with attnum 0 are counted and passed to readColumnMetadata.
                        ++missingColumns;
                    }
                    if (columnCount > 0) {
                        sb.append(" or ");
                    }
                    ++columnCount;
                    sb.append("a.attnum=");
                    sb.append(Short.toString(this.columns[l].columnIndex));
                }
                sb.append(")");
            }
            sb.append(" and a.attrelid=c.oid) inner join pg_catalog.pg_type t on t.oid=a.atttypid) left outer join pg_attrdef d on a.atthasdef and d.adrelid=a.attrelid and d.adnum=a.attnum)");
            sb.append(" left outer join pg_constraint r on r.conrelid=a.attrelid and r.conkey=array[a.attnum]");
            responseReader.openWriter('Q').writeCString(sb.toString());
            this.outputsFilled = false;
            responseReader.beginRead();
            // Only a RowDescription ('T', 84) as the first reply leads to reading metadata rows;
            // any other first reply is skipped to the end.
            if (84 == responseReader.readHeader()) {
                this.columns = responseReader.readColumnMetadata(this.connection.multiRowInsertEnabled, this.columns, missingColumns);
            }
            else {
                responseReader.skipToEnd();
            }
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return this.updateCount;
    }

    @Override
    public void closeStatement() throws SQLException {
        // States 2 and 3 leave unread replies on the connection. Skipping them first keeps those
        // replies apart from the reply to DEALLOCATE.
        if (this.state != 0 && this.state != 1) {
            this.protocolStream.skipToEnd();
        }
        if (this.serverPrepared) {
            // Only a statement the server confirmed with ParseComplete is deallocated; its name is
            // double-quoted.
            this.connection.executeInternal("DEALLOCATE \"" + this.statementName + "\"");
        }
        this.closeLobs();
    }

    /**
     * Releases, through LobReader, every column whose type code is 166 or 172. An SQLException
     * ends the loop and is swallowed, so close paths never throw from here.
     */
    public void closeLobs() {
        if (this.columns == null) {
            return;
        }
        try {
            for (int length = this.columns.length, i = 0; i < length; ++i) {
                if (this.columns[i] != null) {
                    final int typeCode = this.columns[i].columnInfo.getTypeCode();
                    if (typeCode == 166 || typeCode == 172) {
                        ((LobReader)this.columns[i].columnInfo).release();
                    }
                }
            }
        }
        catch (SQLException ex) {}
    }

    @Override
    public void cancel() throws SQLException {
        // The cancel request travels on a new channel because the protocol accepts it only as the
        // first message of a separate connection.
        final ProtocolConnection cancelChannel = new ProtocolConnection(this.connection);
        final ResponseReader responseReader = new ResponseReader(cancelChannel, super.context);
        final MessageWriter message = responseReader.openWriter('\0');
        // cancel request code followed by the backend key data
        message.writeInt(80877102);
        // The backend process id and secret key identify the session whose running command should
        // stop.
        message.writeInt(this.connection.backendProcessId);
        message.writeInt(this.connection.backendSecretKey);
        responseReader.beginRead();
        // readResponses checks this flag on the next RowDescription and then throws with SQL state
        // HY008.
        this.protocolStream.cancelled = true;
        cancelChannel.shutdown();
    }

    @Override
    public void clearResults() throws SQLException {
        this.protocolStream.skipToEnd();
    }

    @Override
    public ColumnList getOutputColumns() throws SQLException {
        return null;
    }

    @Override
    public boolean usesNativeBatch() {
        // A native batch is used whenever multi-row insert is not chosen.
        return !this.usesMultiRowInsert();
    }

    @Override
    public boolean usesMultiRowInsert() {
        // Multi-row insert applies only to statement type 4 with more than one parameter set. A
        // non-empty BatchMechanism property then decides, case-insensitively matching
        // "MultiRowInsert"; otherwise the connection default applies.
        if (super.parsedSql.getStatementType() != 4) {
            return false;
        }
        if (super.parameterSets.size() <= 1) {
            return false;
        }
        final String mechanism;
        if ((mechanism = super.baseConnection.properties.getProperty("BatchMechanism")) != null && mechanism.length() != 0) {
            return mechanism.equalsIgnoreCase("MultiRowInsert");
        }
        return this.connection.multiRowInsertEnabled;
    }

    @Override
    public int getMaxParameterCount() {
        // This is the largest signed 16-bit value, the type writeShort uses for the parameter
        // counts sent in Parse and Bind.
        return 32767;
    }

    @Override
    public boolean returnsBatchUpdateCounts() {
        return true;
    }

    @Override
    public void executeBatch() throws SQLException, BatchUpdateException {
        final ResponseReader protocolStream = this.protocolStream;
        this.state = 0;
        // Read before sending, because it decides whether an earlier BindComplete and
        // CommandComplete must be consumed before the batch counts.
        final boolean deferredBind = this.protocolChannel.beginPending;
        int size;
        if (super.parameterSets != null) {
            // Both batch forms reject statement type 1 with message 6053 before anything is sent.
            if (super.parsedSql.getStatementType() == 1) {
                throw new GreenplumException(this.connection.errors.getMessage(6053), new int[0]);
            }
            size = super.parameterSets.size();
            final MessageWriter message = protocolStream.openWriter('B');
            for (int j = 0; j < size; ++j) {
                message.writeZeroByte();
                message.writeCString(this.statementName);
                // Each entry binds the unnamed portal to the same statement and uses a
                // result-format count of 0.
                this.writeBindValues(message, super.parameterSets.get(j));
                message.writeZeroShort();
                message.writeTypeHeader('E');
                message.writeZeroByte();
                // Execute with a limit of 0 returns every row; the count comes from
                // CommandComplete.
                message.writeInt(0);
                // The first Bind header comes from openWriter, and later headers are written only
                // between entries. Each set therefore gets one Bind and one Execute, and a single
                // Sync closes them all.
                if (j != size - 1) {
                    message.writeTypeHeader('B');
                }
            }
            message.writeTypeHeader('S');
        }
        else {
            // Without parameter sets, each batch entry's SQL is appended in turn; example: entries
            // a, b, c become "a;b;c" in one Query.
            size = super.parsedSql.getBatchCount();
            final StringBuilder builder = this.connection.getStringBuilder();
            for (int k = 0; k < size; ++k) {
                super.parsedSql.nextBatchEntry();
                final String sql = super.parsedSql.getSql();
                if (super.parsedSql.getStatementType() == 1) {
                    throw new GreenplumException(this.connection.errors.getMessage(6053), new int[0]);
                }
                builder.append(StringChars.getChars(sql), StringChars.getOffset(sql), sql.length());
                if (k != size - 1) {
                    builder.append(';');
                }
            }
            this.protocolStream.openWriter('Q').writeCString(builder.toString());
        }
        this.protocolStream.beginRead();
        // With beginPending set, a leading BindComplete ('2', 50) followed by CommandComplete
        // ('C', 67) is consumed, and its count is dropped before the batch counts are collected.
        if (deferredBind && protocolStream.readHeader() == 50 && protocolStream.readHeader() == 67) {
            protocolStream.parseUpdateCount();
        }
        final int[] updateCounts = new int[size];
        int n = 0;
        SQLException error = null;
        boolean done = false;
        while (!done) {
            switch (protocolStream.readHeader()) {
                case 67: {
                    // Counts beyond size are skipped; example: size 2 and three CommandCompletes
                    // keep the first two.
                    if (n < size) {
                        updateCounts[n++] = protocolStream.parseUpdateCount();
                        continue;
                    }
                    protocolStream.skipRemaining();
                    continue;
                }
                case 69: {
                    // An error stops the loop at once and leaves the remaining replies unread.
                    error = this.protocolStream.readError();
                    done = true;
                    continue;
                }
                case 78: {
                    this.protocolStream.readWarning();
                    continue;
                }
                case 90: {
                    protocolStream.finishSimpleCommand();
                    done = true;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // On success, the counts are kept for getBatchUpdateCounts and processResults.
        if (error == null) {
            this.updateCounts = updateCounts;
        }
        else {
            // Sized to the n commands that completed before the error. Its entries stay zero,
            // because the counts already read are not copied into it.
            this.updateCounts = new int[n];
            throw new BatchUpdateException(error.getMessage() + " The entire batch operation was rolled back.", error.getSQLState(), error.getErrorCode(), this.updateCounts);
        }
    }

    @Override
    public int[] getBatchUpdateCounts() throws SQLException {
        return this.updateCounts;
    }

    @Override
    public RowFetcher createRowFetcher(final int scrollType) throws SQLException {
        GreenplumRowFetcher fetcher;
        // scrollType 1 gets a ForwardCursor; every other value gets the plain fetcher.
        if (scrollType == 1) {
            fetcher = new ForwardCursor();
        }
        else {
            fetcher = new GreenplumRowFetcher();
        }
        fetcher.bind(this);
        return fetcher;
    }

    @Override
    public RowFetcher createDefaultRowFetcher() throws SQLException {
        final GreenplumRowFetcher fetcher = new GreenplumRowFetcher();
        fetcher.bind(this);
        return fetcher;
    }

    @Override
    public int getResultMode() {
        // cursorType 0 maps to mode 0, and every other cursor type maps to mode 1.
        if (super.cursorType == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public String getAlternateName() {
        return null;
    }

    /**
     * Finds the 1-based first row of the single procedure-column group with at least n rows, where
     * a group is a run of rows whose ordinal (column 7) keeps rising. Returns 0 for no rows and -1
     * when no group qualifies; throws 7002 when two groups qualify. Example: ordinals 0,1,2,0,1
     * with n=3 close groups of 3 and 2 rows, so the result is 1; with n=2 both groups qualify and
     * it throws.
     */
    final int findTargetRow(final ResultSet resultSet, final int n) throws SQLException {
        int rowCount = 0;
        // The rows are counted first so an empty set returns early; beforeFirst then rewinds,
        // which needs a scrollable result set.
        while (resultSet.next()) {
            ++rowCount;
        }
        if (rowCount == 0) {
            return 0;
        }
        resultSet.beforeFirst();
        int result = -1;
        int previousOrdinal = -1;
        int ordinal = 0;
        int rowNumber = 0;
        int groupStart = 1;
        int groupCount = 0;
        int typeOid = 0;
        boolean hasRow = true;
        while (hasRow) {
            // When the rows run out, hasRow turns false and the last group is closed by the else
            // branch.
            if (hasRow = resultSet.next()) {
                ++rowNumber;
                ordinal = resultSet.getInt(7);
                typeOid = resultSet.getInt(6);
            }
            if (ordinal > previousOrdinal && hasRow) {
                // A refcursor row (type 1790, column 6) counts toward its group only at ordinal 0.
                if (typeOid == 1790) {
                    if (ordinal == 0) {
                        ++groupCount;
                    }
                }
                else {
                    ++groupCount;
                }
            }
            else {
                // A group closes when the ordinal stops rising or the rows end. The next group
                // starts at the current row with a count of 1.
                if (groupCount >= n) {
                    if (result != -1) {
                        throw this.connection.errors.createException(7002, new String[] { this.procedureName });
                    }
                    result = groupStart;
                }
                groupCount = 1;
                groupStart = rowNumber;
            }
            previousOrdinal = ordinal;
        }
        return result;
    }

    @Override
    public void resolveProcedureParameters(final ParameterSet parameterSet) throws SQLException {
        // Skipped once the server has described the parameters, and when no procedure name is set.
        if (this.serverPrepared) {
            return;
        }
        if (this.procedureName == null) {
            return;
        }
        ResultSet set = null;
        PreparedStatement statement = null;
        try {
            // Splits the name into schema and name parts; the schema placeholder is bound only
            // when a schema is present.
            final String[] name = CursorSqlBuilder.schemaAndName(this.procedureName);
            final String query = CursorSqlBuilder.buildProcedureColumnsQuery(this.connection, name[0], name[1], null);
            // A scroll-insensitive, read-only result set lets findTargetRow rewind and lets
            // absolute jump to the chosen group.
            statement = this.connection.baseConnection.prepareStatement(query, 1004, 1007);
            int index = 1;
            if (name[0] != null) {
                statement.setString(index++, name[0]);
            }
            statement.setString(index, name[1]);
            set = statement.executeQuery();
            // A target of 0 or -1 leaves every parameter unresolved without an error.
            final int target = this.findTargetRow(set, this.paramResolved.length);
            if (target <= 0) {
                return;
            }
            boolean absolute = set.absolute(target);
            int n = 0;
            // Walks one catalog row per parameter, starting at the target row.
            for (int i = 0; i < this.paramResolved.length; ++i) {
                int typeOid = set.getInt(6);
                if (i != 0) {
                    // skip refcursor rows
                    while (absolute && typeOid == 1790) {
                        if (!(absolute = set.next())) {
                            break;
                        }
                        typeOid = set.getInt(6);
                    }
                }
                // Only unresolved parameters get metadata, stored at n, which counts those alone.
                // Example: flags {true,false,false} put the second and third rows' types at
                // positions 0 and 1.
                if (!this.paramResolved[i]) {
                    if (!absolute) {
                        // Running out of rows stops resolving, and the remaining parameters keep
                        // no metadata.
                        return;
                    }
                    // Precision, scale, name and SQL type come from the connection's type lookup
                    // for this oid.
                    final TypeInfo typeInfo = this.connection.lookupType(typeOid, -1, -1, 2, -1);
                    final ParameterMetadata metadata = new ParameterMetadata();
                    metadata.typeOid = typeOid;
                    metadata.sqlType = typeInfo.sqlType;
                    metadata.precision = typeInfo.precision;
                    metadata.scale = typeInfo.scale;
                    metadata.typeName = typeInfo.typeName;
                    metadata.nullable = 0;
                    metadata.encoding = this.protocolChannel.getEncoding();
                    metadata.mode = 1;
                    metadata.columnType = set.getInt(5);
                    metadata.typeClass = BaseValue.classifyType(metadata.sqlType);
                    parameterSet.setMetadata(n, metadata);
                    ++n;
                }
                // Advances past every row, whether or not its parameter needed metadata.
                absolute = set.next();
            }
        }
        finally {
            // Closed in finally so an early return or exception still frees the catalog query.
            if (set != null) {
                set.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    @Override
    public void prepareForSql(final ParsedSql parsedSql) throws SQLException {
        // Reset before the base class runs so the new SQL starts without output handling. LOBs
        // from the previous columns are then released.
        this.hasOutputs = false;
        super.prepareForSql(parsedSql);
        this.closeLobs();
    }

    @Override
    public void attachConnection(final ConnectionHolder connectionHolder) {
    }

    @Override
    public void bindRowFetcher(final RowFetcher fetcher) throws SQLException {
        ((GreenplumRowFetcher)fetcher).bind(this);
    }

    /**
     * Loops over backend messages until one sets a state and returns, or an error throws. Messages
     * that need no action are skipped. ParameterStatus, notices and ParameterDescription are
     * handled inline and reading continues.
     */
    public void readResponses(final ParameterSet parameterSet) throws SQLException {
        final ResponseReader reader = this.protocolStream;
        byte messageType = this.protocolStream.readHeader();
        boolean parseComplete = false;
        while (true) {
            handled: {
                switch (messageType) {
                    case 49: {
                        // ParseComplete ('1') marks the statement as server-prepared only if
                        // prepare ran.
                        parseComplete = true;
                        if (this.prepared) {
                            this.serverPrepared = true;
                        }
                        break handled;
                    }
                    case 50: {
                        // Once BindComplete arrives, with columns described, no outputs and no
                        // pending begin, rows follow, so state 2 returns control to a fetcher.
                        // With outputs, the data row is consumed below instead.
                        if (!this.protocolChannel.beginPending && this.columns != null && !this.hasOutputs) {
                            if (this.protocolStream.peekByte() == 69) {
                                this.protocolStream.readTypeOrError();
                                break;
                            }
                            this.state = 2;
                            return;
                        }
                        break handled;
                    }
                    case 67: {
                        // A count of -1 from parseUpdateCount keeps reading; any other value ends
                        // with state 3.
                        this.updateCount = reader.parseUpdateCount();
                        if (this.updateCount == -1) {
                            break handled;
                        }
                        this.state = 3;
                        return;
                    }
                    case 68: {
                        // DataRow ('D') leaves the switch and reaches the output handling below
                        // it.
                        break;
                    }
                    case 69: {
                        // State 1 is set before throwing, so closeStatement will not try to drain
                        // replies for this statement.
                        this.state = 1;
                        throw this.protocolStream.readError();
                    }
                    case 78: {
                        this.protocolStream.readWarning();
                        break handled;
                    }
                    case 83: {
                        // When the reported parameter matches entry 2 of trackedParameterNames,
                        // "on" and "off" update standardConformingStrings and other values leave
                        // it as it is. Any other parameter's value is skipped.
                        if (2 == this.protocolStream.indexOfMatch(GreenplumImplConnection.trackedParameterNames)) {
                            final String setting = this.protocolStream.readString();
                            if (setting.equals("on")) {
                                this.connection.standardConformingStrings = true;
                                break handled;
                            }
                            if (setting.equals("off")) {
                                this.connection.standardConformingStrings = false;
                            }
                            break handled;
                        }
                        reader.skipString();
                        break handled;
                    }
                    case 84: {
                        // A RowDescription after ParseComplete is the Describe reply, so it is
                        // stored and reading continues.
                        if (parseComplete) {
                            this.columns = reader.readColumnDescriptions(this.connection, super.parsedSql.getStatementType() != 3);
                            break handled;
                        }
                        if (reader.cancelled) {
                            // After a cancel, the description is read and the rest of the reply
                            // skipped before throwing 6078 with SQL state HY008.
                            this.columns = reader.readColumnDescriptions(this.connection, super.parsedSql.getStatementType() != 3);
                            reader.skipToEnd();
                            throw this.connection.errors.createExceptionWithState(6078, "HY008");
                        }
                        // A RowDescription that follows neither ParseComplete nor a cancel means
                        // rows are arriving, so state 2 returns.
                        this.columns = reader.readColumnDescriptions(this.connection, false);
                        this.state = 2;
                        return;
                    }
                    case 90: {
                        // ReadyForQuery ('Z') ends the reply, leaving nothing pending.
                        reader.finishSimpleCommand();
                        this.state = 1;
                        return;
                    }
                    case 116: {
                        reader.readFieldDescriptions(this.connection, parameterSet, this.hasResultParam);
                        break handled;
                    }
                    default: {
                        break handled;
                    }
                }
                // data row: fills the output parameters once, otherwise it is skipped
                if (this.hasOutputs && super.parameterSets != null && !this.outputsFilled) {
                    // Output slots take columns in order. Example: outputs in slots 0 and 2
                    // receive columns 0 and 1.
                    reader.readColumnData(this.columns);
                    final ParameterSet outputSet = super.parameterSets.get(0);
                    final int count = outputSet.size();
                    int n = 0;
                    for (int i = 0; i < count; ++i) {
                        final ParameterSlot slot = outputSet.outputs[i];
                        if (slot != null) {
                            slot.setOutputValue(this.columns[n++].columnInfo);
                        }
                    }
                    this.outputsFilled = true;
                }
                else {
                    // Skips the rest of any message left unhandled above, including data rows once
                    // the outputs are filled.
                    reader.skipRemaining();
                }
            }
            messageType = reader.readHeader();
        }
    }

    /**
     * Writes the parameter part of a Bind message: format codes, then values, both leaving out the
     * result parameter. Every bound parameter must already have metadata, because its typeOid is
     * read without a null check.
     */
    private final void writeBindValues(final MessageWriter messageWriter, final ParameterSet parameterSet) throws SQLException {
        final int count = parameterSet.size();
        final int firstIndex = this.hasResultParam ? 1 : 0;
        // paramFormats is rebuilt only when the count changes. Example: two parameters give four
        // bytes with codes at indices 1 and 3.
        if (this.typedParamCount != count - firstIndex) {
            this.typedParamCount = count - firstIndex;
            this.paramFormats = new byte[this.typedParamCount << 1];
            int position = 0;
            for (int i = firstIndex; i < count; ++i) {
                this.paramFormats[(position << 1) + 1] = GreenplumImplConnection.formatCodeFor(parameterSet.getMetadata(i).typeOid);
                ++position;
            }
        }
        // The count is written twice: once before the format codes and once before the values.
        messageWriter.writeShort(this.typedParamCount);
        if (this.typedParamCount > 0) {
            messageWriter.writeBytes(this.paramFormats, 0, this.paramFormats.length);
        }
        messageWriter.writeShort(this.typedParamCount);
        for (int j = firstIndex; j < count; ++j) {
            final ParameterSlot slot = parameterSet.inputs[j];
            BaseValue value = null;
            if (slot != null) {
                value = slot.getValue();
            }
            // An empty slot and a SQL NULL both go out as a null length.
            if (value == null || value.isNull()) {
                messageWriter.writeNullLength();
            }
            else {
                final int typeCode = value.getTypeCode();
                // The choice is made on the declared type oid and then on the value's type code.
                // Each branch falls back to the value's string form when no specific writer
                // matches.
                switch (parameterSet.getMetadata(j).typeOid) {
                    case 16: {
                        if (typeCode == 9 || typeCode == 1 || typeCode == 3 || typeCode == 4 || typeCode == 5 || typeCode == 6 || typeCode == 7 || typeCode == 8) {
                            messageWriter.writeBooleanValue(value.getBoolean(this.connection.errors));
                            break;
                        }
                        messageWriter.writeStringValue(value.getString(-1, this.connection.errors));
                        break;
                    }
                    case 17: {
                        if (typeCode == 14) {
                            // A stream whose length is known is sent as it is; otherwise the whole
                            // value is read into a byte array first.
                            final InputStream stream = value.getBinaryStream(-1, this.connection.baseConnection, this.connection.errors, false);
                            long length = -1L;
                            if (stream instanceof SizedInputStream) {
                                length = ((SizedInputStream)stream).getLength();
                            }
                            if (length == -1L) {
                                messageWriter.writeByteArrayValue(value.getBytes(-1, null, this.connection.errors));
                                break;
                            }
                            messageWriter.writeStreamValue(stream, length);
                            break;
                        }
                        else {
                            messageWriter.writeByteArrayValue(value.getBytes(-1, null, this.connection.errors));
                            break;
                        }
                    }
                    case 20: {
                        messageWriter.writeLongValue(value.getLong(this.connection.errors));
                        break;
                    }
                    case 21: {
                        messageWriter.writeShortValue(value.getShort(this.connection.errors));
                        break;
                    }
                    case 23: {
                        messageWriter.writeIntValue(value.getInt(this.connection.errors));
                        break;
                    }
                    case 1700: {
                        if (typeCode == 9 || typeCode == 1 || typeCode == 3 || typeCode == 4 || typeCode == 5) {
                            messageWriter.writeLongText(value.getLong(this.connection.errors));
                            break;
                        }
                        messageWriter.writeStringValue(value.getString(-1, this.connection.errors));
                        break;
                    }
                    case 700: {
                        messageWriter.writeFloatValue(value.getFloat(this.connection.errors));
                        break;
                    }
                    case 701: {
                        messageWriter.writeDoubleValue(value.getDouble(this.connection.errors));
                        break;
                    }
                    case 1266:
                    case 1083: {
                        if (typeCode == 12) {
                            messageWriter.writeTimeValue(value.getTime(-9999, this.connection.errors));
                            break;
                        }
                        if (typeCode == 13) {
                            messageWriter.writeIntervalText(value.getParsedType(-9999, this.connection.errors));
                            break;
                        }
                        messageWriter.writeStringValue(value.getString(-1, this.connection.errors));
                        break;
                    }
                    case 1184:
                    case 1114: {
                        if (typeCode == 12) {
                            messageWriter.writeTimeText(value.getTime(-9999, this.connection.errors));
                            break;
                        }
                        if (typeCode == 11) {
                            messageWriter.writeDateText(value.getDate(-9999, this.connection.errors));
                            break;
                        }
                        if (typeCode == 13) {
                            messageWriter.writeTimestampText(value.getParsedType(-9999, this.connection.errors));
                            break;
                        }
                        messageWriter.writeStringValue(value.getString(-1, this.connection.errors));
                        break;
                    }
                    case 1082: {
                        if (typeCode == 11) {
                            messageWriter.writeDateValue(value.getDate(-9999, this.connection.errors));
                            break;
                        }
                        if (typeCode == 13) {
                            messageWriter.writeDateValue(value.getParsedType(-9999, this.connection.errors));
                            break;
                        }
                        messageWriter.writeStringValue(value.getString(-1, this.connection.errors));
                        break;
                    }
                    case 1560:
                    case 1562: {
                        if (typeCode == 2 || typeCode == 14 || typeCode == 19) {
                            messageWriter.writeBitString(value.getBytes(-1, null, this.connection.errors));
                            break;
                        }
                        if (typeCode == 9) {
                            messageWriter.writeBooleanText(value.getBoolean(this.connection.errors));
                            break;
                        }
                        messageWriter.writeStringValue(value.getString(-1, this.connection.errors));
                        break;
                    }
                    default: {
                        // Any other type is sent as text in the channel's encoding.
                        messageWriter.writeStringParameter(value.getString(-1, this.connection.errors), this.protocolChannel.getEncoding());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getStatementName() {
        return this.statementName;
    }

    @Override
    public void setStatementName(final String statementName) {
        this.statementName = statementName;
    }
}
