/*
 * Reads a server's replies for one protocol connection from a message-framed input buffer and
 * turns them into strings, errors, warnings, parameter and column metadata, and update counts. A
 * caller gets the shared writer from openWriter, which first drains whatever reply is still
 * unread. It then calls beginRead to become the connection's activeReader and read from the shared
 * input buffer. When another reader needs the connection first, the active reader's
 * readAllMessages copies its pending replies up to 'Z' into a private spare buffer, and later
 * reads come from that copy. The finish methods read the status byte after 'Z', drop the copy,
 * release activeReader and update the connection's transaction idle flag.
 */
package com.seltera.jdbc.greenplum.wireprotocol;

import com.seltera.greenplumutil.ByteConverter;
import com.seltera.greenplumutil.UtilException;
import com.seltera.jdbc.greenplum.GreenplumImplConnection;
import com.seltera.jdbc.greenplum.StatementInfo;
import com.seltera.jdbc.greenplum.TypeInfo;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.ParameterMetadata;
import com.seltera.jdbc.greenplumbase.ParameterSet;
import com.seltera.jdbc.greenplumbase.WarningCollector;

import java.sql.SQLException;

public class ResponseReader
{
    /**
     * Shared per-connection state: the writer, the live input buffer, the activeReader slot, the
     * owning connection, exception factory and charset converter.
     */
    ProtocolConnection context;
    /**
     * Created on first use by readAllMessages; while buffer points at it, reads come from the
     * copied replies instead of the stream.
     */
    private BufferedRowData spareBuffer;
    private MessageWriter writer;
    /**
     * Current read source, either context.inputBuffer or spareBuffer; the finish methods always
     * point it back at the live input.
     */
    private RowData buffer;
    private WarningCollector errorHandler;
    /**
     * Grown on demand by readStringBytes to at least msgLength bytes and reused; holds a string
     * that ran past the buffered bytes.
     */
    byte[] scratch;
    public byte msgType;
    /**
     * Body length of the current message: the header's length field minus its own four bytes, set
     * by readHeader and readTypeOrError.
     */
    int msgLength;
    /**
     * Cleared by readWarning, readError and every finish method once the server has answered.
     */
    public boolean cancelled;
    /**
     * Set by readError and reset by beginRead; finishTransaction chains follow-up exceptions onto
     * it.
     */
    SQLException lastError;

    /**
     * Caches the writer and input buffer from context; spareBuffer stays null until
     * readAllMessages first needs it.
     */
    public ResponseReader(final ProtocolConnection context, final WarningCollector errorHandler) {
        this.context = context;
        this.writer = context.writer;
        this.buffer = context.inputBuffer;
        this.errorHandler = errorHandler;
    }

    /**
     * Before a new request, pending connection work is flushed and any unread reply is dealt with.
     * If this reader is active, its remaining messages are discarded through skipToEnd. If another
     * reader is active, that reader's replies are copied aside with readAllMessages so it can
     * still consume them later.
     */
    public MessageWriter openWriter(final char request) throws SQLException {
        if (this.context.connection.hasPending) {
            this.context.connection.flushPending();
        }
        if (this.context.activeReader != null) {
            if (this.context.activeReader == this) {
                this.skipToEnd();
            }
            else {
                this.context.activeReader.readAllMessages();
            }
        }
        // A reader still reading copied replies drops them and returns to the live input before
        // its new reply arrives.
        if (this.buffer == this.spareBuffer) {
            this.spareBuffer.clear();
            this.buffer = this.context.inputBuffer;
        }
        this.writer.startMessage(request);
        return this.writer;
    }
    
    
    /**
     * Flushing sends the request, and claiming activeReader tells any later openWriter that this
     * reply is unread and must be buffered.
     */
    public RowData beginRead() throws SQLException {
        this.writer.flush();
        this.context.activeReader = this;
        this.buffer.reset();
        this.lastError = null;
        return this.buffer;
    }
    
    /**
     * Gives up the connection without reading anything; unread messages stay in the buffer.
     */
    public void release() throws SQLException {
        this.context.activeReader = null;
    }
    
    /**
     * On the live buffer, reads headers and discards bodies until the 'Z' message, then finishes
     * the command. If an error passed by, finishCommand is used, which skips the
     * onTransactionActive call that finishSimpleCommand can make. On the spare buffer, the copied
     * replies are simply dropped.
     */
    public void skipToEnd() throws SQLException {
        if (this.buffer != this.spareBuffer) {
            boolean hadError = false;
            // Skip messages until 'Z' (ready for query); 'E' marks an error on the way
            while (true) {
                final byte msg = this.readHeader();
                if (msg == 90) {
                    if (hadError) {
                        this.finishCommand();
                    }
                    else {
                        this.finishSimpleCommand();
                    }
                    return;
                }
                if (msg == 69) {
                    hadError = true;
                }
                // readHeader has already consumed the five header bytes, so skipping msgLength
                // lands exactly on the next message.
                this.buffer.skip(this.msgLength);
            }
        }
        else {
            this.spareBuffer.clear();
        }
    }
    
    /**
     * Copies every unread message of the live reply, header included, into the spare buffer until
     * the 'Z' message, then switches this reader to the copy and frees the connection. The spare
     * buffer is reused and cleared if it already exists.
     */
    public void readAllMessages() throws SQLException {
        if (this.spareBuffer == null) {
            this.spareBuffer = new BufferedRowData(this.context);
        }
        else {
            this.spareBuffer.clear();
        }
        try {
            byte b = this.msgType;
            int readyStatus = -1;
            boolean eof = false;
            // Copy every pending message into the spare buffer up to and including 'Z'
            while (!eof) {
                // Six buffered bytes let the type, the four length bytes and, for a 'Z' message,
                // its status byte be peeked without moving position.
                int available = this.buffer.limit - this.buffer.position;
                if (available < 6) {
                    this.buffer.fill(6 - available);
                }
                int pos = this.buffer.position;
                b = this.buffer.bytes[pos++];
                // Big-endian 32-bit length that counts itself; for bytes 0,0,0,5 the length is 5,
                // so readBytes copies 1 + 5 = 6 bytes: type byte, length and one body byte.
                final int length = (this.buffer.bytes[pos++] & 0xFF) << 24 | (this.buffer.bytes[pos++] & 0xFF) << 16 | (this.buffer.bytes[pos++] & 0xFF) << 8 | (this.buffer.bytes[pos++] & 0xFF);
                this.spareBuffer.append(this.buffer.readBytes(1 + length));
                if (b == 90) {
                    eof = true;
                    readyStatus = (this.buffer.bytes[pos++] & 0xFF);
                }
            }
            // From here on this reader reads from the copy, and the connection is free for the
            // reader that called openWriter.
            this.buffer = this.spareBuffer;
            this.context.activeReader = null;
            // Status 84 marks the connection non-idle here; onTransactionActive is called now
            // because finishSimpleCommand skips that call when its status comes from the spare
            // buffer.
            if (readyStatus == 84) {
                this.context.connection.transactionState.idle = false;
                if (this.context.transactionErrorMode == 2) {
                    this.context.connection.onTransactionActive();
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a SQLException from fill, is rewrapped as error 6001 carrying
            // the original message.
            throw this.context.exceptions.createException(6001, new String[] { e.getMessage() });
        }
        
    }
    
    /**
     * Used when no zero terminator is among the buffered bytes. The partial string is moved to the
     * start of scratch, the buffer is emptied, and more stream bytes are read into scratch until a
     * zero byte shows up. Because scratch starts at the string's first byte, the returned index of
     * the zero equals the string length.
     */
    private final int readStringBytes() throws SQLException {
        if (this.scratch == null || this.scratch.length < this.msgLength) {
            this.scratch = new byte[this.msgLength];
        }
        System.arraycopy(this.buffer.bytes, this.buffer.position, this.scratch, 0, this.buffer.limit - this.buffer.position);
        int startSize = this.buffer.limit - this.buffer.position;
        this.buffer.limit = 0;
        this.buffer.position = 0;
        int zeroIndex = -1;
        while (zeroIndex == -1) {
            int amountToRead;
            // Each read is capped both by the buffer array size and by the room left in scratch.
            if (this.buffer.bytes.length < this.scratch.length - startSize) {
                amountToRead = this.buffer.bytes.length;
            }
            else {
                amountToRead = this.scratch.length - startSize;
            }
            final int count = this.buffer.read(this.scratch, startSize, amountToRead);
            final int lastSize = startSize;
            startSize += count;
            for (int i = lastSize; i < startSize; ++i) {
                if (this.scratch[i] == 0) {
                    zeroIndex = i;
                    break;
                }
            }
        }
        // Bytes read past the terminator go back into the buffer
        if (zeroIndex < startSize) {
            final int countRemaining = startSize - zeroIndex - 1;
            System.arraycopy(this.scratch, zeroIndex + 1, this.buffer.bytes, 0, countRemaining);
            this.buffer.position = 0;
            this.buffer.limit = countRemaining;
        }
        return zeroIndex;
    }
    
    /**
     * Scans buffered bytes for the zero terminator. If found, decodes in place and moves position
     * just past it; for 'a','b',0 starting at position 10, i is 12, length 2 and the new position
     * 13. Otherwise readStringBytes pulls the rest from the stream and scratch is decoded. The
     * terminator is never part of the result.
     */
    public final String readString() throws SQLException {
        int pos = this.buffer.position;
        int i = -1;
        while (pos < this.buffer.limit && i < 0) {
            if (this.buffer.bytes[pos] == 0) {
                i = pos;
            }
            pos++;
        }
        int length = 0;
        String value = null;
        try {
            int offset = 0;
            byte[] buf = null;
            if (i == -1) {
                length = this.readStringBytes();
                buf = this.scratch;
                offset = 0;
            }
            else {
                length = i - this.buffer.position;
                buf = this.buffer.bytes;
                offset = this.buffer.position;
                this.buffer.position = i + 1;
            }
            value = this.context.charsetConverter.decode(buf, offset, length);
            return value;
        }
        catch (UtilException e) {
            // Charset decoding failures surface as error 6001.
            throw this.context.exceptions.createException(6001, new String[] { e.getMessage() });
        }
    }
    
    /**
     * Consumes the next zero-terminated string like readString but compares its raw bytes with
     * each candidate instead of decoding. Returns the index of the first candidate equal in length
     * and every byte, or -1; the string is consumed either way, and an empty candidate matches an
     * empty string.
     */
    public final int indexOfMatch(final byte[][] values) throws SQLException {
        int pos = this.buffer.position;
        int i = -1;
        while (pos < this.buffer.limit && i < 0) {
            if (this.buffer.bytes[pos] == 0) {
                i = pos;
            }
            pos++;
        }
        int length = 0;
        byte[] buf = null;
        int offset = 0;
        if (i == -1) {
            length = this.readStringBytes();
            buf = this.scratch;
            offset = 0;
        }
        else {
            length = i - this.buffer.position;
            buf = this.buffer.bytes;
            offset = this.buffer.position;
            this.buffer.position = i + 1;
        }
        for (int k = 0; k < values.length; ++k) {
            final byte[] curVal = values[k];
            if (curVal.length == length) {
                boolean matched = true;
                for (int j = 0; j < length; ++j) {
                    if (curVal[j] != buf[offset + j]) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    return k;
                }
            }
        }
        return -1;
    }
    
    /**
     * Advances past the next zero byte, calling fill(1) whenever the buffered bytes run out;
     * nothing is decoded. The loop ends only through the return or an exception from fill.
     */
    public final void skipString() throws SQLException {
        for (int i = -1; i == -1; this.buffer.fill(1)) {
            while (this.buffer.position < this.buffer.limit) {
                if (this.buffer.bytes[this.buffer.position++] == 0) {
                    return;
                }
            }
        }
    }
    
    /**
     * Discards msgLength bytes, so it is only correct before any of the current body has been
     * read, since msgLength is not reduced as fields are consumed.
     */
    public void skipRemaining() throws SQLException {
        this.buffer.skip(this.msgLength);
    }
    
    /**
     * Returns the next byte without consuming it; if nothing is buffered and fill(1) fails, 0 is
     * returned instead of an exception, which ends readColumnMetadata's row loop.
     */
    public byte peekByte() throws SQLException {
        byte value = 0;
        boolean haveByte = true;
        if (this.buffer.position >= this.buffer.limit) {
            try {
                this.buffer.fill(1);
            }
            catch (Exception e) {
                haveByte = false;
            }
        }
        if (haveByte) {
            value = this.buffer.bytes[this.buffer.position];
        }
        return value;
    }
    
    /**
     * Reads the five-byte header. Type 69 has its body parsed and the error thrown. Type 78 has
     * its body parsed into a warning and the type is still returned, so callers must not skip
     * msgLength again for it.
     */
    public byte readTypeOrError() throws SQLException {
        this.msgType = this.buffer.readByte();
        this.msgLength = this.buffer.readInt() - 4;
        if (this.msgType == 69) {
            throw this.readError();
        }
        if (this.msgType == 78) {
            this.readWarning();
        }
        return this.msgType;
    }
    
    /**
     * Same header read without reacting to the type, so skipToEnd and readColumnMetadata can walk
     * past an error message without throwing.
     */
    public byte readHeader() throws SQLException {
        this.msgType = this.buffer.readByte();
        this.msgLength = this.buffer.readInt() - 4;
        return this.msgType;
    }
    
    /**
     * The body is a list of fields, each a type byte and a zero-terminated string, ended by a zero
     * type byte. Field 77 text plus ". " and then field 72 text form the message: "x" and "y" give
     * "x. y". Field 67 is kept in sqlState but not passed on; every other field is skipped.
     */
    public void readWarning() throws SQLException {
        this.cancelled = false;
        byte errorSubType = this.buffer.readByte();
        String detailedMessage = "";
        String sqlState = "";
        while (errorSubType != 0) {
            switch (errorSubType) {
                case 77: {
                    detailedMessage += this.readString();
                    detailedMessage += ". ";
                    break;
                }
                case 72: {
                    detailedMessage += this.readString();
                    break;
                }
                case 67: {
                    sqlState = this.readString();
                    break;
                }
                case 83: {
                    this.skipString();
                    break;
                }
                default: {
                    this.skipString();
                    break;
                }
            }
            errorSubType = this.buffer.readByte();
        }
        this.errorHandler.addWarning(6001, new String[] { detailedMessage });
    }
    
    /**
     * Parses the same field list as readWarning, builds error 6001 with the message and SQL state,
     * stores it in lastError and returns it for the caller to throw.
     */
    public SQLException readError() throws SQLException {
        this.cancelled = false;
        byte errorSubType = this.buffer.readByte();
        String detailedMessage = "";
        String sqlState = "";
        while (errorSubType != 0) {
            switch (errorSubType) {
                case 77: {
                    detailedMessage += this.readString();
                    detailedMessage += ". ";
                    break;
                }
                case 72: {
                    detailedMessage += this.readString();
                    break;
                }
                case 67: {
                    sqlState = this.readString();
                    break;
                }
                case 83: {
                    this.skipString();
                    break;
                }
                default: {
                    this.skipString();
                    break;
                }
            }
            errorSubType = this.buffer.readByte();
        }
        // State 57P01, compared case-insensitively, is reported as 08S01.
        if ("57P01".equalsIgnoreCase(sqlState)) {
            sqlState = "08S01";
        }
        this.lastError = this.context.exceptions.createException(6001, new String[] { detailedMessage }, sqlState, 0);
        // Only on the live buffer: if the next message is 'Z', its header and status are consumed
        // through finishTransaction so the connection ends ready and failed-transaction handling
        // runs; a fill failure just skips this. On the spare buffer the 'Z' stays for later
        // reading.
        if (this.buffer != this.spareBuffer) {
            boolean haveByte = true;
            if (this.buffer.position >= this.buffer.limit) {
                try {
                    this.buffer.fill(1);
                }
                catch (Exception e) {
                    haveByte = false;
                }
            }
            if (haveByte && this.buffer.bytes[this.buffer.position] == 90) {
                this.readTypeOrError();
                this.finishTransaction();
            }
        }
        return this.lastError;
    }
    
    /**
     * Reads a count and then one type oid per parameter, looks each up and copies its type details
     * into new metadata. With hasResultParam, slot 0 is left for the result, so parameter i lands
     * in slot i + 1. Every entry gets nullable 2 and mode 1.
     */
    public void readFieldDescriptions(final GreenplumImplConnection connection, final ParameterSet fields, final boolean hasResultParam) throws SQLException {
        final short count = this.buffer.readShort();
        int j = hasResultParam ? 1 : 0;
        for (int i = 0; i < count; ++i) {
            final ParameterMetadata field = new ParameterMetadata();
            field.typeOid = this.buffer.readInt();
            final TypeInfo type = connection.lookupType(field.typeOid, -1, -1, 2, -1);
            field.sqlType = type.sqlType;
            field.precision = type.precision;
            field.scale = type.scale;
            field.typeName = type.typeName;
            field.displaySize = type.displaySize;
            field.typeAttributes = type.typeAttributes;
            field.nullable = 2;
            field.mode = 1;
            field.typeClass = BaseValue.classifyType(field.sqlType);
            fields.setMetadata(j++, field);
        }
    }
    
    /**
     * Expects a message header already read whose body starts with a two-byte count; the rest of
     * that body is skipped. Each following 68 message is one row whose values are text, each after
     * a four-byte length, where zero or less means null and leaves the target unchanged. bytesRead
     * counts consumed body bytes so the rest can be skipped: an unmatched row with a 40-byte body
     * and values of 3 and 1 bytes reads 2+4+3+4+1 = 14 and skips 26.
     */
    public StatementInfo[] readColumnMetadata(final boolean use8xVersion, final StatementInfo[] columns, final int missingColumns) throws SQLException {
        int tableOid = 0;
        int columnNumber = 0;
        int bytesRead = 0;
        int foundColumns = 0;
        byte[] stringBuffer = new byte[256];
        bytesRead += 2;
        this.buffer.readShort();
        this.buffer.skip(this.msgLength - bytesRead);
        // Each 'D' row describes one column: table oid, column number, then its text attributes
        while (68 == this.peekByte()) {
            bytesRead = 0;
            this.readHeader();
            bytesRead += 2;
            this.buffer.readShort();
            int length = this.buffer.readInt();
            bytesRead += 4;
            if (length > 0) {
                stringBuffer = this.readField(stringBuffer, length);
                bytesRead += length;
                tableOid = Integer.parseInt(ByteConverter.asString(stringBuffer, length));
            }
            length = this.buffer.readInt();
            bytesRead += 4;
            if (length > 0) {
                stringBuffer = this.readField(stringBuffer, length);
                bytesRead += length;
                columnNumber = Integer.parseInt(ByteConverter.asString(stringBuffer, length));
            }
            // Only the first column with this table oid and column number takes the row's
            // remaining seven values: schema, table, column name (also used as label), one ignored
            // value, not-null flag, default expression and persistence. With no match they stay
            // unread and the final skip drops them.
            for (int i = 0; i < columns.length; ++i) {
                if (tableOid == columns[i].tableOid && columnNumber == columns[i].columnIndex) {
                    ++foundColumns;
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                        columns[i].schemaName = ByteConverter.asString(stringBuffer, length);
                    }
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                        columns[i].tableName = ByteConverter.asString(stringBuffer, length);
                    }
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                        final String nameUnquoted = ByteConverter.asString(stringBuffer, length);
                        columns[i].columnName = (columns[i].columnLabel = nameUnquoted);
                    }
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                    }
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                        final String isNotNull = ByteConverter.asString(stringBuffer, length);
                        // Text "f" sets nullable to 1; any other text sets 0.
                        columns[i].nullable = isNotNull.equals("f") ? 1 : 0;
                    }
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                        final String expr = ByteConverter.asString(stringBuffer, length);
                        // a serial default reads nextval('sequence'::regclass)
                        if (use8xVersion) {
                            // With use8xVersion a default of exactly "identity" also counts as
                            // auto-increment.
                            columns[i].autoIncrement = expr.equals("identity") || expr.startsWith("nextval(");
                        }
                        else {
                            columns[i].autoIncrement = expr.startsWith("nextval(");
                        }
                    }
                    length = this.buffer.readInt();
                    bytesRead += 4;
                    if (length > 0) {
                        stringBuffer = this.readField(stringBuffer, length);
                        bytesRead += length;
                        final String persistence = ByteConverter.asString(stringBuffer, length);
                        // Only "u" marks the column unlogged; any other non-null value clears it.
                        if (persistence.equals("u")) {
                            columns[i].unlogged = true;
                        }
                        else {
                            columns[i].unlogged = false;
                        }
                    }
                    break;
                }
            }
            this.buffer.skip(this.msgLength - bytesRead);
        }
        // Columns not matched directly take their values from an earlier column of the same table and number
        if (foundColumns + missingColumns != columns.length) {
            for (int i = 0; i < columns.length; ++i) {
                if (columns[i].tableName.length() > 0) {
                    for (int j = i + 1; j < columns.length; ++j) {
                        if (columns[j].tableOid == columns[i].tableOid && columns[j].columnIndex == columns[i].columnIndex) {
                            columns[j].catalogName = columns[i].catalogName;
                            columns[j].schemaName = columns[i].schemaName;
                            columns[j].tableName = columns[i].tableName;
                            columns[j].columnLabel = (columns[j].columnName = columns[i].columnName);
                            columns[j].nullable = columns[i].nullable;
                            columns[j].autoIncrement = columns[i].autoIncrement;
                            columns[j].unlogged = columns[i].unlogged;
                        }
                    }
                }
            }
        }
        // Consumes the rest of the reply through 'Z' and finishes the command before the columns
        // are returned.
        this.skipToEnd();
        return columns;
    }
    
    /**
     * Reads a count, then per column its name, table oid, column number, type oid, length and type
     * modifier; the trailing two-byte format code is skipped. The format comes from formatForType
     * when useResultFormats is set, otherwise 0. initFrom runs only after all these fields are
     * filled.
     */
    public StatementInfo[] readColumnDescriptions(final GreenplumImplConnection connection, final boolean useResultFormats) throws SQLException {
        final short count = this.buffer.readShort();
        final StatementInfo[] columns = new StatementInfo[count];
        for (int i = 0; i < count; ++i) {
            final StatementInfo column = new StatementInfo();
            column.columnName = (column.columnLabel = this.readString());
            column.tableOid = this.buffer.readInt();
            column.columnIndex = this.buffer.readShort();
            column.typeOid = this.buffer.readInt();
            column.length = this.buffer.readShort();
            column.typeModifier = this.buffer.readInt();
            this.buffer.skip(2);
            if (useResultFormats) {
                column.format = (short)GreenplumImplConnection.formatForType(column.typeOid);
            }
            else {
                column.format = 0;
            }
            column.initFrom(connection);
            columns[i] = column;
        }
        return columns;
    }
    
    /**
     * Reads a column count and lets each column's resultMeta read its own value; columns must have
     * at least that many entries.
     */
    public void readColumnData(final StatementInfo[] columns) throws SQLException {
        final short numColumns = this.buffer.readShort();
        for (int i = 0; i < numColumns; ++i) {
            columns[i].resultMeta.readFrom(this.buffer);
        }
    }
    
    /**
     * Reads the status byte that follows a 'Z' header already consumed. The copy is cleared with
     * errors ignored, buffer returns to the live input and activeReader is released if held by
     * this reader. Status 73 sets idle, 84 clears it, and any other status leaves it as is.
     */
    public void finishCommand() throws SQLException {
        this.cancelled = false;
        final byte status = this.buffer.readByte();
        if (this.spareBuffer != null) {
            try {
                this.spareBuffer.clear();
            }
            catch (Exception ex) {}
        }
        this.buffer = this.context.inputBuffer;
        if (this.context.activeReader == this) {
            this.context.activeReader = null;
        }
        if (status == 73) {
            this.context.connection.transactionState.idle = true;
        }
        else if (status == 84) {
            this.context.connection.transactionState.idle = false;
        }
    }
    
    /**
     * Same as finishCommand, except that status 84 in transactionErrorMode 2 also calls
     * onTransactionActive when the status came from the live buffer; buffer is reset last so that
     * check can still tell.
     */
    public void finishSimpleCommand() throws SQLException {
        this.cancelled = false;
        final byte status = this.buffer.readByte();
        if (this.spareBuffer != null) {
            try {
                this.spareBuffer.clear();
            }
            catch (Exception ex) {}
        }
        if (this.context.activeReader == this) {
            this.context.activeReader = null;
        }
        if (status == 73) {
            this.context.connection.transactionState.idle = true;
        }
        else if (status == 84) {
            this.context.connection.transactionState.idle = false;
            if (this.buffer != this.spareBuffer && this.context.transactionErrorMode == 2) {
                this.context.connection.onTransactionActive();
            }
        }
        this.buffer = this.context.inputBuffer;
    }

    /**
     * Status 69 handles a failed transaction by transactionErrorMode: mode 1 runs ROLLBACK and
     * chains error 7005 onto lastError, mode 2 calls onTransactionFailed and chains 7006.
     * lastError must already be set, as readError does before calling here. It is saved and
     * restored around the call so the chained exception lands on the error read by readError.
     */
    public void finishTransaction() throws SQLException {
        this.cancelled = false;
        final byte status = this.buffer.readByte();
        if (this.spareBuffer != null) {
            try {
                this.spareBuffer.clear();
            }
            catch (Exception ex) {}
        }
        if (this.context.activeReader == this) {
            this.context.activeReader = null;
        }
        if (status == 73) {
            this.context.connection.transactionState.idle = true;
        }
        else if (status == 69) {
            if (this.context.transactionErrorMode == 1) {
                final SQLException saveError = this.lastError;
                this.context.connection.executeInternal("ROLLBACK");
                final SQLException newException = this.context.exceptions.createException(7005);
                this.lastError = saveError;
                this.lastError.setNextException(newException);
            }
            else if (this.context.transactionErrorMode == 2) {
                final SQLException saveError = this.lastError;
                this.context.connection.onTransactionFailed();
                final SQLException newException = this.context.exceptions.createException(7006);
                this.lastError = saveError;
                this.lastError.setNextException(newException);
            }
        }
        else if (status == 84 && this.buffer != this.spareBuffer && this.context.transactionErrorMode == 2) {
            this.context.connection.onTransactionActive();
        }
        this.buffer = this.context.inputBuffer;
    }
    
    // Reads the row count from a command tag ("INSERT oid n", "DELETE n", "UPDATE n")
    public final int parseUpdateCount() throws SQLException {
        // Fills until the whole tag body is buffered so the fixed-offset byte checks below stay
        // within the data read.
        if (this.buffer.position + this.msgLength >= this.buffer.limit) {
            this.buffer.fill(this.msgLength - (this.buffer.limit - this.buffer.position));
        }
        final byte[] buf = this.buffer.bytes;
        final int curPos = this.buffer.position;
        // For an INSERT tag, skips "INSERT " and then the oid up to the next space, leaving
        // position on the row count.
        if (buf[curPos] == 73 && buf[curPos + 1] == 78 && buf[curPos + 2] == 83 && buf[curPos + 3] == 69 && buf[curPos + 4] == 82 && buf[curPos + 5] == 84 && buf[curPos + 6] == 32) {
            this.buffer.position += 7;
            while (buf[this.buffer.position++] != 32) {}
        }
        else if (buf[curPos] == 68 && buf[curPos + 1] == 69 && buf[curPos + 2] == 76 && buf[curPos + 3] == 69 && buf[curPos + 4] == 84 && buf[curPos + 5] == 69 && buf[curPos + 6] == 32) {
            this.buffer.position += 7;
        }
        else if (buf[curPos] == 85 && buf[curPos + 1] == 80 && buf[curPos + 2] == 68 && buf[curPos + 3] == 65 && buf[curPos + 4] == 84 && buf[curPos + 5] == 69 && buf[curPos + 6] == 32) {
            this.buffer.position += 7;
        }
        else {
            // A SELECT tag is skipped and gives -1; a BEGIN tag followed by its zero terminator
            // clears beginPending and gives -1; any other tag is skipped and gives 0.
            if (buf[curPos] == 83 && buf[curPos + 1] == 69 && buf[curPos + 2] == 76 && buf[curPos + 3] == 69 && buf[curPos + 4] == 67 && buf[curPos + 5] == 84) {
                this.buffer.position += this.msgLength;
                return -1;
            }
            if (buf[curPos] == 66 && buf[curPos + 1] == 69 && buf[curPos + 2] == 71 && buf[curPos + 3] == 73 && buf[curPos + 4] == 78 && buf[curPos + 5] == 0) {
                this.buffer.position += 6;
                this.context.beginPending = false;
                return -1;
            }
            this.buffer.position += this.msgLength;
            return 0;
        }
        // Decimal digits are accumulated up to the zero terminator, which is then consumed:
        // "DELETE 42" gives 4, then 4 * 10 + 2 = 42.
        int updateCount = 0;
        while (buf[this.buffer.position] != 0) {
            updateCount = updateCount * 10 + (buf[this.buffer.position] - 48);
            ++this.buffer.position;
        }
        ++this.buffer.position;
        return updateCount;
    }
    
    /**
     * Body length of the message whose header was read last, excluding the four length bytes.
     */
    public int getMessageLength() {
        return this.msgLength;
    }

    /**
     * Reuses dest when it holds at least length bytes and otherwise allocates an exact-size array,
     * so callers must keep the returned array; readFully reads exactly length bytes.
     */
    private byte[] readField(final byte[] dest, final int length) throws SQLException {
        final byte[] target = (length > dest.length) ? new byte[length] : dest;
        this.buffer.readFully(target, 0, length);
        return target;
    }
}
