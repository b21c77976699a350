package com.seltera.jdbc.greenplumbase;

import java.util.List;

/**
 * A scalar function escape {fn name(arguments)}; the function id is the index of the name in the
 * JDBC function list, or -1 for a name not in it.
 */
public class ScalarFunctionEscape {

    private static final String[] NAMES = ("ABS ACOS ASCII ASIN ATAN ATAN2 BIT_LENGTH CEILING CHAR"
        + " CHAR_LENGTH CHARACTER_LENGTH CONCAT CONVERT COS COT CURDATE CURRENT_DATE CURRENT_TIME"
        + " CURRENT_TIMESTAMP CURTIME DATABASE DAYNAME DAYOFMONTH DAYOFWEEK DAYOFYEAR DEGREES DIFFERENCE"
        + " EXP EXTRACT FLOOR HOUR IFNULL INSERT LCASE LEFT LENGTH LOCATE LOG LOG10 LTRIM MINUTE MOD"
        + " MONTH MONTHNAME NOW OCTET_LENGTH PI POSITION POWER QUARTER RADIANS RAND REPEAT REPLACE RIGHT"
        + " ROUND RTRIM SECOND SIGN SIN SOUNDEX SPACE SQRT SUBSTRING TAN TIMESTAMPADD TIMESTAMPDIFF"
        + " TRUNCATE UCASE USER WEEK YEAR ATANH COSH SINH TANH").split(" ");

    private final int functionId;
    private final List<StringBuilder> arguments;

    public ScalarFunctionEscape(final String name, final List<StringBuilder> arguments) {
        int id = NAMES.length - 1;
        while (id >= 0 && !NAMES[id].equalsIgnoreCase(name)) {
            --id;
        }
        this.functionId = id;
        this.arguments = arguments;
    }

    public int getFunctionId() {
        return functionId;
    }

    /**
     * Returns argument i (1-based), trimmed and already translated, or null when it is absent.
     */
    public StringBuilder getArgument(final int i) {
        return i >= 1 && i <= arguments.size() ? arguments.get(i - 1) : null;
    }
}
