/*
 * Reads a result set row by row from the protocol stream of one bound prepared statement. bind
 * must run before any fetch, because it supplies the statement's column descriptors and stream.
 * fetchRow reads one message per call and decodes 'D' rows into those shared columns. It sets
 * finished once an error, a completion or an 's' message ends the rows, after which it reads
 * nothing more. skipToEnd drains the remaining messages without decoding them.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplum.wireprotocol.ResponseReader;
import com.seltera.jdbc.greenplumbase.BaseRowFetcher;
import com.seltera.jdbc.greenplumbase.BaseValue;
import com.seltera.jdbc.greenplumbase.BlobInfo;
import com.seltera.jdbc.greenplumbase.ClobInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class GreenplumRowFetcher extends BaseRowFetcher
{
	private	static String footprint = "$Revision: #7 $";

	protected StatementInfo[] columns;

	GreenplumPreparedStatement statement;
	ResponseReader stream;
	private boolean finished;


	GreenplumRowFetcher ()
	{
		// Starts the inherited row position at 0.
		super.currentRow = 0;
	}

	public void bind ( GreenplumPreparedStatement statement )
	{
		this.columns = statement.columns;
		this.statement = statement;
		this.finished = false;
		this.stream = this.statement.protocolStream;
	}


	@Override
	public BaseValue getFieldInfo ( int col, int row ) throws SQLException
	{
		// col is 1-based and row is ignored; the value object comes from the column's columnInfo.
		return columns [ col-1 ].columnInfo;
	}

	@Override
	public boolean fetchRow ( int row ) throws SQLException
	{
		if ( finished )
			return false;

		byte		messageType;
		// notice messages are skipped
		while ( ( messageType = stream.readHeader ( ) ) == 'N' )
				stream.readWarning ( );

		switch ( messageType )
		{
			case 'D':
				stream.readColumnData ( columns );
				return true;

			case 'E':
			{
				// finished is set before the error is thrown, so later fetchRow calls return false
				// instead of reading past the failed response.
				finished = true;
				statement.state = 1;
				throw stream.readError ( );
			}
			case 'C':
				finished = true;
				stream.parseUpdateCount ( );

				// When the next message is 'Z', it is consumed here, the transaction is finished
				// and the statement returns to state 1. Otherwise the stream is left at that next
				// message.
				if ( stream.peekByte ( ) == 'Z' )
				{
					stream.readTypeOrError ( );
					stream.finishTransaction ( );

					statement.state = 1;
				}
				return false;

			case 's':
				finished = true;		
				return false;
			
			default :
				throw new SQLException ( "Unexpected message type:" + messageType );
		}
	}

	@Override
	public int getScrollType ( )
	{
		return 2;
	}

	@Override
	public void closeRows ( )
	{
		super.closeRows ( );
	}

	@Override
	public void skipToEnd () throws SQLException
	{
		if ( !finished )
		{
			boolean hasRow = true;
			// The first header is read before the loop. Each 'N' or 'D' body is skipped and the
			// next header read. The loop ends after skipping the body of the first 'C', 's' or
			// 'E', so an error found here is discarded rather than thrown.
			byte messageType = stream.readHeader ( );
			while ( hasRow )
			{
				switch ( messageType )
				{
					case 'C':
					case 's':
					case 'E':
						stream.skipRemaining ( );
						hasRow = false;
						break;

					case 'N':
					case 'D':
						stream.skipRemaining ( );
						messageType = stream.readHeader ( );
						break;

					default :
						throw new SQLException ( "Unexpected message type:" + messageType );

				}
			}
		}
		finished = true;
		super.skipToEnd ( );
	}

	@Override
	public void setMaxRows(int maxLimit)
	{
		return;
	}

	@Override
	protected boolean isRowLimitReached(int row) throws SQLException
	{
		return true;
	}

	@Override
	public void clearBuffer ( ) throws SQLException
    {
        return;
    }

	@Override
	public BlobInfo readBlobInfo ( RandomAccessFile dataStream )
		throws SQLException, IOException
	{
		return null;
	}

	@Override
	public ClobInfo readClobInfo ( RandomAccessFile dataStream )
		throws SQLException, IOException
	{
		return null;
	}

	@Override
	public void writeBlobInfo ( RandomAccessFile dataStream, BlobInfo blob )
		throws SQLException, IOException
	{
	}

	@Override
	public void writeClobInfo ( RandomAccessFile dataStream, ClobInfo clob )
		throws SQLException, IOException
	{
	}
}
