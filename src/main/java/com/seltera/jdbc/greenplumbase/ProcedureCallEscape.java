package com.seltera.jdbc.greenplumbase;

import java.util.List;

/**
 * A procedure call escape: {call name(arguments)} (8209) or {? = call name(arguments)} (8210).
 */
public class ProcedureCallEscape {

    private final int callType;
    private final StringBuilder procedureName;
    private final List<StringBuilder> arguments;

    public ProcedureCallEscape(final int callType, final StringBuilder procedureName, final List<StringBuilder> arguments) {
        this.callType = callType;
        this.procedureName = procedureName;
        this.arguments = arguments;
    }

    public Object getProcedureName() {
        return procedureName;
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    /**
     * Returns argument i (1-based), trimmed, or null when it is absent.
     */
    public StringBuilder getArgument(final int i) {
        return i >= 1 && i <= arguments.size() ? arguments.get(i - 1) : null;
    }

    public int getCallType() {
        return callType;
    }
}
