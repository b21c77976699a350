/*
 * Rewrites JDBC escape clauses, given as parse trees, into PostgreSQL-style SQL text. Procedure
 * calls become SELECT * FROM queries, and scalar functions become native functions, casts or
 * EXTRACT and epoch arithmetic. Date, time and timestamp literals get typed prefixes. Every
 * translate method takes its output builder from prepareBuffer, which returns one builder per
 * translator and clears it on reuse, so a result must be turned into a String before the next
 * translation starts. When a statement is attached, procedure-call translation also records the
 * procedure name, the return-value flag and per-argument resolved flags on that prepared
 * statement.
 */
package com.seltera.jdbc.greenplum;

import com.seltera.jdbc.greenplumbase.BaseEscapeTranslator;
import com.seltera.jdbc.greenplumbase.LiteralEscape;
import com.seltera.jdbc.greenplumbase.ProcedureCallEscape;
import com.seltera.jdbc.greenplumbase.ScalarFunctionEscape;

import java.sql.SQLException;

public class GreenplumEscapeTranslator extends BaseEscapeTranslator
{
	private	static String footprint = "$Revision: #9 $";


	/**
	 * Only classes 8208 and 8212 give width 1; every other class, listed or not, gives 2.
	 */
	@Override
	public int getEscapeWidth ( int escapeTokenClass )
	{
		switch ( escapeTokenClass )
		{
			case 8193 :
			case 8194 :
			case 8196 :
				return 2;

			case 8200 :
				return 2;

			case 8208 :
				return 1;
			case 8209 :
			case 8210 :
				return 2;
			case 8212 :
				return 1;

			default :
				return 2;
		}
	}






	/**
	 * Builder shared by all translate calls of this translator; it stays null until the first
	 * prepareBuffer call.
	 */
	StringBuilder buffer;
	/**
	 * Creates the builder on first use: from the owning connection when a statement is attached,
	 * or as a private 1024-character builder otherwise. Later calls keep the same builder and
	 * truncate it to length 0, so any earlier result must already have been taken with toString.
	 */
	private final StringBuilder prepareBuffer ( )
	{
		if ( buffer == null )
		{
			if ( statement == null )
			{
				buffer = new StringBuilder ( 1024 );			
			}
			else
			{
				buffer = ( (GreenplumImplConnection) statement.baseConnection ).getStringBuilder ( );
			}
		}
		else
		{
			buffer.setLength ( 0 );
		}
		return buffer;
	}



	/**
	 * Builds SELECT * FROM name(arg1,arg2,...), prefixed with "? " for a return-value call.
	 * Example: a return-value call of p with arguments ? and 5 becomes "? SELECT * FROM p(?,5)",
	 * and on an attached statement the flags become [false, false, true]. With no arguments the
	 * text is "SELECT * FROM p()".
	 */
	@Override
	public String translateProcedureCall ( ProcedureCallEscape pParseTree )
	{
		String					literal;
		boolean[]				outMap				= null;

		StringBuilder	buffer	= prepareBuffer ( );
		int						argCount			= pParseTree.getArgumentCount ( );
		
		if ( statement != null )
		{
			// Statement bookkeeping runs only when a statement is attached; with none, outMap
			// stays null and only the SQL text is produced.
			literal = pParseTree.getProcedureName ( ).toString ( );
			( (GreenplumPreparedStatement) statement ).procedureName = literal;
			// Slot 0 holds the return value; slots 1 to argCount match the arguments by their
			// 1-based position.
			outMap = ( (GreenplumPreparedStatement) statement ).allocateResolvedFlags ( argCount + 1 );

			// a call with a return value placeholder ("? = call ...")
			if ( pParseTree.getCallType ( ) == 8210 )
			{
				buffer.append ( "? " );
				( (GreenplumPreparedStatement) statement ).hasResultParam = true;
				outMap[0] = false;
			}
			else
				outMap[0] = true;
		}

		buffer.append ( "SELECT * FROM " );

		buffer.append ( pParseTree.getProcedureName ( ) );
		buffer.append ( '(' );

		// An argument is marked resolved when its text does not start with '?', so placeholders
		// stay unresolved. An empty argument text would make charAt(0) throw
		// StringIndexOutOfBoundsException.
		for ( int i = 1; i <= argCount; i++ )
		{
			literal = pParseTree.getArgument ( i ).toString ( );
			if ( outMap != null )
				outMap[i] = literal.charAt ( 0 ) != '?';

			buffer.append ( literal );
			if ( i != argCount )
				buffer.append ( ',' );
		}
		buffer.append ( ")" );
		return buffer.toString ( );

	}

	
	/**
	 * Maps the function id to SQL text. Most cases return a concatenated string at once. POSITION
	 * with an offset, the take-from-end substring, the timestamp add and difference cases and
	 * CONVERT build into the shared builder instead, then leave the switch and return its
	 * toString. Ids with no rewrite raise error 7003 naming the escape form.
	 */
	@Override
	public String translateScalarFunction ( ScalarFunctionEscape pParseTree ) throws SQLException
	{
		StringBuilder	builder = prepareBuffer ( );
		switch ( pParseTree.getFunctionId () )
		{
			case 0 :			return "ABS(" + pParseTree.getArgument ( 1 ) + ')';
			case 1 :		return "ACOS(" + pParseTree.getArgument ( 1 ) + ')';
			case 3 :		return "ASIN(" + pParseTree.getArgument ( 1 ) + ')';
			case 4 :		return "ATAN(" + pParseTree.getArgument ( 1 ) + ')';
			case 5 :		return "ATAN2(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ')';
			// CEILING and FLOOR results are cast to INTEGER.
			case 7 :		return "CEILING(" + pParseTree.getArgument ( 1 ) + ")::INTEGER";
			case 13 :			return "COS(" + pParseTree.getArgument ( 1 ) + ')';
			case 14 :			return "COT(" + pParseTree.getArgument ( 1 ) + ')';
			case 27 :			return "EXP(" + pParseTree.getArgument ( 1 ) + ')';
			case 29 :		return "FLOOR(" + pParseTree.getArgument ( 1 ) + ")::INTEGER";
			case 38 :			return "LOG(" + pParseTree.getArgument ( 1 ) + ')';
			case 41 :			return "MOD(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ')';
			// Only the seedless form is translated; a seed argument raises 7003.
			case 51 :		
				if ( pParseTree.getArgument ( 1 ) == null )
					return "RANDOM()";
				else
					throw exceptions.createException ( 7003, new String[] { "RAND(seed)" } );
			case 55 :		return "ROUND(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ')';
			case 58 :		return "SIGN(" + pParseTree.getArgument ( 1 ) + ')';
			case 59 :			return "SIN(" + pParseTree.getArgument ( 1 ) + ')';
			case 62 :		return "SQRT(" + pParseTree.getArgument ( 1 ) + ')';
			case 25 :		return "DEGREES(" + pParseTree.getArgument ( 1 ) + ')';
			case 64 :			return "TAN(" + pParseTree.getArgument ( 1 ) + ')';
			case 50 :		return "RADIANS(" + pParseTree.getArgument ( 1 ) + ')';
			case 48 :		return "POWER(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ')';
			case 46 :			return "PI()";
			case 67 :	return "TRUNC(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ')';
			case 37 :		return "LN(" + pParseTree.getArgument ( 1 ) + ')';

			case 72 :		throw exceptions.createException ( 7003, new String[] { "ATANH(exp)" } );
			case 73 :		throw exceptions.createException ( 7003, new String[] { "COSH(exp)" } );
			case 74 :		throw exceptions.createException ( 7003, new String[] { "SINH(exp)" } );
			case 75 :		throw exceptions.createException ( 7003, new String[] { "TANH(exp)" } );

			case 2 :			return "ASCII(" + pParseTree.getArgument ( 1 )	+ ')';
			case 8 :			return "CHR(" + pParseTree.getArgument ( 1 ) 		+ ')';
			case 6 :		return "BIT_LENGTH(" + pParseTree.getArgument ( 1 ) + ')';
			case 9 :	
			case 10 :	return "CHAR_LENGTH(" + pParseTree.getArgument ( 1 ) + ')';
			case 63 :		return "SUBSTR(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ',' + pParseTree.getArgument ( 3 ) + ')';
			case 11 :			return "(" + pParseTree.getArgument ( 1 ) + "||" + pParseTree.getArgument ( 2 ) + ')';
			case 31 :			return "COALESCE(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument ( 2 ) + ')';
			case 26 :		throw exceptions.createException ( 7003, new String[] { "DIFFERENCE(expr1, expr2)" } );
			// The arguments are reordered: argument 4 goes after PLACING, argument 2 is the FROM
			// start and argument 3 the FOR length, so s,2,3,'x' gives OVERLAY(s PLACING 'x' FROM 2
			// FOR 3).
			case 32 :			return "OVERLAY(" + pParseTree.getArgument ( 1 ) + " PLACING " + pParseTree.getArgument ( 4 )
					+ " FROM " + pParseTree.getArgument ( 2 ) + " FOR " + pParseTree.getArgument ( 3 ) + ')';
			case 33 :			return "LOWER(" + pParseTree.getArgument ( 1 ) + ')';
			case 34 :			return "SUBSTRING(" + pParseTree.getArgument ( 1 ) + " FOR " + pParseTree.getArgument ( 2 ) + ')';
			// Trailing blanks are trimmed before LENGTH, so they are not counted.
			case 35 :			return "LENGTH(RTRIM(" + pParseTree.getArgument ( 1 ) + "))";
			case 36 :		
				builder.append ( "POSITION(" );
				builder.append ( pParseTree.getArgument ( 1 ) );
				builder.append ( " IN " );

				// With a start offset, the search runs on the substring from that offset, and the
				// found position is mapped back into the full string. For example, a match at
				// position 2 of SUBSTRING(s FROM 4) yields 2-1+4 = 5.
				StringBuilder offset = pParseTree.getArgument ( 3 );
				if ( offset == null )
				{
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( ')' );
				}
				else
				{
					builder.append ( " SUBSTRING(" );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( " FROM " );
					builder.append ( offset );
					builder.append ( "))-1+" );
					builder.append ( offset );
				}
				break;
			case 47 :			return "POSITION(" + pParseTree.getArgument ( 1 ) + ')';

			case 39 :			return "LTRIM(" + pParseTree.getArgument ( 1 ) + ')';
			case 45 :	return "OCTET_LENGTH(" + pParseTree.getArgument ( 1 ) + ')';
			case 52 :			return "REPEAT(" + pParseTree.getArgument ( 1 ) + ',' + pParseTree.getArgument( 2 ) + ')';
			case 53 :			return "REPLACE(" + pParseTree.getArgument ( 1 ) + ','
					+ pParseTree.getArgument ( 2 ) + ',' + pParseTree.getArgument ( 3 ) + ')';
			// Takes the last n characters, where one is the string and two the count. For 'abcde'
			// and 2, it starts at LENGTH-2+1 = 4 and takes 2 characters, giving 'de'.
			case 54 :			
				String one = pParseTree.getArgument ( 1 ).toString ( );
				String two = pParseTree.getArgument ( 2 ).toString ( );
				builder.append ( "SUBSTRING(" );
				builder.append ( one );
				builder.append ( " FROM (LENGTH(" );
				builder.append ( one );
				builder.append ( ")-" );
				builder.append ( two );
				builder.append ( "+1) FOR " );
				builder.append ( pParseTree.getArgument ( 2 ) );
				builder.append ( ")" );
				break;

			case 56 :			return "RTRIM(" + pParseTree.getArgument ( 1 ) + ')';
			case 60 :			throw exceptions.createException ( 7003, new String[] { "SOUNDEX(exp)" } );
			case 61 :			return "REPEAT(' '," + pParseTree.getArgument ( 1 ) + ')';
			case 68 :			return "UPPER(" + pParseTree.getArgument ( 1 ) + ')';


			case 15 :
			case 16 :		return "CURRENT_DATE";

			case 17 :
			case 19 :	return "LOCALTIME";
			case 18 :
			case 44 :				return "LOCALTIMESTAMP";
			case 20 :				return "CURRENT_DATABASE()";
			case 69 :				return "USER";
			// TO_CHAR with 'Day' pads the name to a fixed width, and RTRIM strips that padding.
			case 21 :				return "RTRIM(TO_CHAR(" + pParseTree.getArgument ( 1 ) + ","+'\''+"Day"+'\''+"))";
			case 22 :			return "EXTRACT(DAY FROM " + pParseTree.getArgument ( 1 ) + ")";
			// EXTRACT(DOW ...) counts from 0, so adding 1 gives the range 1 to 7.
			case 23 :			return "EXTRACT(DOW FROM " + pParseTree.getArgument ( 1 ) + ")+1";
			case 24 :			return "EXTRACT(DOY FROM " + pParseTree.getArgument ( 1 ) + ")";
			case 28 :			return "EXTRACT(" + pParseTree.getArgument ( 1 ) + ')';
			case 30 :			return "EXTRACT(HOUR FROM " + pParseTree.getArgument ( 1 ) + ')';
			case 40 :			return "EXTRACT(MINUTE FROM " + pParseTree.getArgument ( 1 ) + ')';
			case 42 :			return "EXTRACT(MONTH FROM " + pParseTree.getArgument ( 1 ) + ')';
			case 43 :			return "RTRIM(TO_CHAR(" + pParseTree.getArgument ( 1 ) + "," + "'Month'))";
			case 49 :			return "EXTRACT(QUARTER FROM " + pParseTree.getArgument ( 1 ) + ")";
			case 57 :			return "EXTRACT(SECOND FROM " + pParseTree.getArgument ( 1 ) + ')';
			case 70 :			return "EXTRACT(WEEK FROM " + pParseTree.getArgument ( 1 ) + ')';
			case 71 :			return "EXTRACT(YEAR FROM " + pParseTree.getArgument ( 1 ) + ')';


			case 65 : 
			case 66 :
				// one is the variable declared in an earlier case, since switch cases share one
				// scope; it is assigned fresh here. SQL_TSI_FRAC_SECOND becomes MICROSECONDS. Any
				// other keyword loses its first 8 characters, so SQL_TSI_HOUR gives HOUR; a
				// keyword shorter than 8 characters makes substring throw.
				one = pParseTree.getArgument ( 1 ).toString ( );
				String tag;
				if ( one.equals ( "SQL_TSI_FRAC_SECOND" ) )
					tag = "MICROSECONDS";
				else
					tag = one.substring ( 8 );
				
				// timestamp addition; everything below is the difference
				if ( pParseTree.getFunctionId () == 65 )
				{	
					// Builds (CAST(count || ' UNIT' as interval)+timestamp), so count 5 with DAY
					// and timestamp t gives (CAST(5 || ' DAY' as interval)+t). For MICROSECONDS
					// the count is first divided by 1000 inside extra parentheses.
					if ( tag.equals ( "MICROSECONDS" ) )
						builder.append ( "(CAST(((" );
					else
						builder.append ( "(CAST(" );
					builder.append ( pParseTree.getArgument ( 2 ) );
					if ( tag.equals ( "MICROSECONDS" ) )
						builder.append ( ")/1000) || ' " );
					else
						builder.append ( " || ' " );
					builder.append ( tag );
					builder.append ( "' as interval)+" );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ')' );
					break;
				}

				// Each difference is argument 3 minus argument 2. YEAR, QUARTER and MONTH compare
				// calendar fields only. From month 11 of one year to month 2 of the next, MONTH
				// gives (1)*12 + 2 - 11 = 3, whatever the days within those months.
				if ( tag.equals ("YEAR" ) )
				{
					builder.append ( "((EXTRACT(YEAR FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") - EXTRACT(YEAR FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( "))::INTEGER) " );
				}
				else if ( tag.equals ( "QUARTER" ) )
				{
					builder.append ( "(((EXTRACT(YEAR FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") - EXTRACT(YEAR FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( "))*4 + EXTRACT(QUARTER FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") - EXTRACT(QUARTER FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( "))::INTEGER) " );	
				}
				else if ( tag.equals ( "MONTH" ) )
				{
					builder.append ( "(((EXTRACT(YEAR FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") - EXTRACT(YEAR FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( "))*12 + EXTRACT(MONTH FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") - EXTRACT(MONTH FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( "))::INTEGER) " );
				}
				else if ( tag.equals ( "SECOND" ) )
				{
					// SECOND, MINUTE, HOUR and DAY floor each timestamp's epoch seconds to whole
					// units before subtracting, so they count unit boundaries crossed. For
					// example, epochs 59 and 61 give floor(61/60) - floor(59/60) = 1 minute.
					// SECOND casts to BIGINT and the others to INTEGER.
					builder.append ( "(FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ")) - FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( ")))::BIGINT " );
				}
				else if ( tag.equals ( "MICROSECONDS" ) )
				{
					// The epoch-second difference is scaled by 1,000,000,000, and .3 is added
					// before the cast truncates it to BIGINT.
					builder.append ( "(((EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") - EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( "))*1000000000 + .3)::BIGINT) " );
				}
				else if ( tag.equals ( "MINUTE" ) )
				{
					builder.append ( "((FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") / 60) - FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( ") / 60))::INTEGER) " );
				}
				else if ( tag.equals ( "HOUR" ) )
				{
					builder.append ( "((FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") / 3600) - FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( ") / 3600))::INTEGER) " );
				}
				else if ( tag.equals ( "DAY" ) )
				{
					builder.append ( "((FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 3 ) );
					builder.append ( ") / 86400) - FLOOR(EXTRACT (EPOCH FROM " );
					builder.append ( pParseTree.getArgument ( 2 ) );
					builder.append ( ") / 86400))::INTEGER) " );
				}
				else 
					if ( tag.equals ( "WEEK" ) )
						throw exceptions.createException ( 7003, new String[] { "TIMESTAMPDIFF(SQL_TSI_WEEK, TS1, TS2)" } );
				break;


			// CONVERT uppercases the type argument, drops an optional SQL_ prefix, maps the rest
			// to a native type name and emits value::TYPE. For example, sql_char becomes CHAR and
			// yields value::CHARACTER. An unmapped type such as SQL_FLOAT raises 7003 quoting the
			// uppercased name.
			case 12 :
			{
				String sqlType = pParseTree.getArgument ( 2 ).toString ( );
				sqlType = sqlType.toUpperCase ( );
				String coltag;
				if ( sqlType.startsWith ( "SQL_" ) )
					coltag = sqlType.substring ( 4 );
				else
					coltag = sqlType;

				String strColType = null;

				if ( coltag.equals ( "BIGINT" ) ) strColType = "BIGINT";
				else if ( coltag.equals ( "BIT" ) ) strColType = "BIT";
				else if ( coltag.equals ( "CHAR" ) ) strColType = "CHARACTER";
				else if ( coltag.equals ( "DECIMAL" ) ) strColType = "NUMERIC";
				else if ( coltag.equals ( "DOUBLE" ) ) strColType = "DOUBLE PRECISION";
				else if ( coltag.equals ( "INTEGER" ) ) strColType = "INTEGER";
				else if ( coltag.equals ( "LONGVARCHAR" ) ) strColType = "TEXT";
				else if ( coltag.equals ( "NUMERIC" ) ) strColType = "NUMERIC";
				else if ( coltag.equals ( "REAL" ) ) strColType = "REAL";
				else if ( coltag.equals ( "SMALLINT" ) ) strColType = "SMALLINT";
				else if ( coltag.equals ( "DATE" ) ) strColType = "DATE";
				else if ( coltag.equals ( "TIME" ) ) strColType = "TIME";
				else if ( coltag.equals ( "TIMESTAMP" ) ) strColType = "TIMESTAMP";
				else if ( coltag.equals ( "VARBINARY" ) ) strColType = "BYTEA";
				else if ( coltag.equals ( "VARCHAR" ) ) strColType = "VARCHAR";

				if ( strColType == null )
					throw exceptions.createException ( 7003, new String[] { "CONVERT(value_exp, " + sqlType + ")" } );

				builder.append ( pParseTree.getArgument ( 1 ) );
				builder.append ( "::" );
				builder.append ( strColType );
				break;
			}

			default :
				break;
		}
		return builder.toString ( );
	
	}

	
	/**
	 * Types 8193, 8194 and 8196 get the prefix TIME, DATE or TIMESTAMP plus an opening quote, and
	 * a closing quote is always appended. For type 8194 and value v, the result is DATE 'v'.
	 */
	@Override
	public String translateLiteral ( LiteralEscape pParseTree )
	{
		StringBuilder	buffer = prepareBuffer ( );
		switch ( pParseTree.getLiteralType ( ) )
		{
			case 8193 :
				buffer.append  ( "TIME '" );
				break;
			case 8194 :
				buffer.append ( "DATE '" ); 
				break;
			case 8196 :
				buffer.append ( "TIMESTAMP '" );
				break;
			default :
				break;
		}
		buffer.append ( pParseTree.getValue ( ) );
		buffer.append ( '\'' );

		return buffer.toString ( );
	}



}
