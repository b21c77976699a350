/*
 * Describes one result column. The wire-level fields are set first, then initFrom looks up
 * typeOid, typeModifier, length and format on the connection. It copies the resulting SQL type
 * metadata and value object into the inherited column fields. It also keeps the value object cast
 * as a RowReadable and captures the connection's current statement text for getStatementText.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseColumn;
import com.seltera.jdbc.greenplumbase.BaseValue;

public class StatementInfo extends BaseColumn
{
	private	static String footprint = "$Revision: #7 $";

	public int				tableOid;
	public short			columnIndex;
	public int				typeOid;
	public int				typeModifier;
	public int				length;
	public short			format;
	public BaseValue		columnInfo;
	public RowReadable	resultMeta;
	public String 			statementText;

	public void initFrom ( GreenplumImplConnection connection )
	{
		TypeInfo	typeInfo = connection.lookupType ( typeOid, typeModifier, length, 2, format );

		sqlType		= typeInfo.sqlType; 
		typeName 		= typeInfo.typeName; 
		precision 		= typeInfo.precision;
		scale	= typeInfo.scale; 
		displaySize 	= typeInfo.displaySize; 
		caseSensitive			= typeInfo.caseSensitive;
		searchable 	= typeInfo.searchable;
        signed	= typeInfo.signed;
		currency 		= typeInfo.currency;

		columnInfo = typeInfo.columnInfo;
		// The cast throws ClassCastException if the looked-up value object is not a RowReadable.
		resultMeta = (RowReadable) columnInfo;
		
		statementText = connection.statementText;
	}

	@Override
	public String getStatementText ( )
	{
		return statementText;
	}
}
