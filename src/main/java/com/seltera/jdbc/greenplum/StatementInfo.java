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
		TypeInfo	gpCols = connection.lookupType ( typeOid, typeModifier, length, 2, format );

		sqlType		= gpCols.sqlType; 
		typeName 		= gpCols.typeName; 
		precision 		= gpCols.precision;
		scale	= gpCols.scale; 
		displaySize 	= gpCols.displaySize; 
		caseSensitive			= gpCols.caseSensitive;
		searchable 	= gpCols.searchable;
        signed	= gpCols.signed;
		currency 		= gpCols.currency;

		columnInfo = gpCols.columnInfo;
		resultMeta = (RowReadable) columnInfo;
		
		statementText = connection.statementText;
	}

	@Override
	public String getStatementText ( )
	{
		return statementText;
	}
}
