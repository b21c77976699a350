/*
 * Rewrites the JDBC escape clauses in an SQL text in a single scan, leaving quoted spans
 * untouched. copy() walks the text and recurses at each '{', so inner escapes are translated
 * before the outer one sees its body. translateEscape() then maps the body's keyword to a numeric
 * token class and hands literal, scalar-function and call-style escapes to the abstract methods a
 * subclass implements. getEscapeWidth() lets the subclass mark a class whose text passes through
 * without those calls. translate() also records whether a call-style escape was handed on, which
 * hasProcedureCall() reports until the next translate().
 */
package com.seltera.jdbc.greenplumbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replaces the JDBC escapes of an SQL text ({d}, {t}, {ts}, {fn}, {oj}, {call}, {? = call},
 * {escape}) by the server syntax that the subclass produces for each of them.
 */
public abstract class BaseEscapeTranslator {

    public BaseImplStatement statement;
    /**
     * Must be set before translate() meets a malformed escape, since invalid() and the
     * unknown-function error both use it.
     */
    public ErrorFactory exceptions;
    /**
     * Set by the default branch of translateEscape and reset at the start of each translate().
     */
    private boolean procedureCall;

    public BaseEscapeTranslator() {
    }

    public abstract int getEscapeWidth(int escapeTokenClass);

    public abstract String translateProcedureCall(ProcedureCallEscape call);

    public abstract String translateScalarFunction(ScalarFunctionEscape function) throws SQLException;

    public abstract String translateLiteral(LiteralEscape literal);

    public String translate(final String sql) throws SQLException {
        // Resetting first keeps a call seen in an earlier text from being reported for this one; a
        // text without '{' is returned unchanged.
        procedureCall = false;
        if (sql.indexOf('{') < 0) {
            return sql;
        }
        final StringBuilder out = new StringBuilder(sql.length() + 32);
        copy(sql, 0, out, false);
        return out.toString();
    }

    public boolean hasProcedureCall() {
        return procedureCall;
    }

    /**
     * Copies sql from i to out, translating escapes; inside an escape it stops at the closing
     * brace and returns its index (the text length when there is none).
     */
    private int copy(final String sql, int i, final StringBuilder out, final boolean nested) throws SQLException {
        while (i < sql.length()) {
            // A result above i marks a quoted span, which is copied as is so braces inside quotes
            // never open or close an escape.
            final int next = ParsedSql.skipQuoted(sql, i);
            final char c = sql.charAt(i);
            if (next > i) {
                out.append(sql, i, next);
                i = next;
            }
            else if (c == '{') {
                final StringBuilder body = new StringBuilder();
                // The recursion translates nested escapes into body first, so "{fn ucase({fn
                // lcase('a')})}" gives the outer escape an already translated argument.
                final int end = copy(sql, i + 1, body, true);
                // Reaching the end of the text means the '{' at i was never closed, which raises
                // error 8019 with the rest of the text.
                if (end >= sql.length()) {
                    throw invalid(sql.substring(i));
                }
                // The trimmed body drives the translation; the original braced text is kept only
                // for error messages.
                out.append(translateEscape(body.toString().trim(), sql.substring(i, end + 1)));
                i = end + 1;
            }
            else if (c == '}' && nested) {
                return i;
            }
            else {
                out.append(c);
                ++i;
            }
        }
        return i;
    }

    private String translateEscape(final String body, final String text) throws SQLException {
        int i;
        final int tokenClass;
        // Accepts "? = call name(...)" with any blanks around '='; a missing '=' or a word other
        // than call raises error 8019.
        if (body.startsWith("?")) {
            i = skipBlank(body, 1);
            if (i >= body.length() || body.charAt(i) != '=') {
                throw invalid(text);
            }
            i = skipBlank(body, i + 1);
            final int end = wordEnd(body, i);
            if (!body.substring(i, end).equalsIgnoreCase("call")) {
                throw invalid(text);
            }
            tokenClass = 8210;
            i = end;
        }
        else {
            i = wordEnd(body, 0);
            tokenClass = tokenClass(body.substring(0, i).toLowerCase(Locale.ROOT));
        }
        final String rest = body.substring(i).trim();
        // Class 0 is an unknown keyword, such as "{xyz ...}", and raises error 8019 with the
        // braced text.
        if (tokenClass == 0) {
            throw invalid(text);
        }
        // At width 1 the escape is only unwrapped: "{oj a left join b on x}" becomes "a left join
        // b on x", while the escape class keeps its whole body, keyword included.
        if (getEscapeWidth(tokenClass) == 1) {
            return tokenClass == 8212 ? body : rest;
        }
        switch (tokenClass) {
            case 8193:
            case 8194:
            case 8196:
                // Time, date and timestamp literals must be one quoted string; the quotes are
                // stripped before translateLiteral sees the value.
                if (rest.length() < 2 || rest.charAt(0) != '\'' || rest.charAt(rest.length() - 1) != '\'') {
                    throw invalid(text);
                }
                return translateLiteral(new LiteralEscape(tokenClass, rest.substring(1, rest.length() - 1)));
            case 8200: {
                final int end = wordEnd(rest, 0);
                final String name = rest.substring(0, end);
                if (name.isEmpty()) {
                    throw invalid(text);
                }
                final ScalarFunctionEscape function = new ScalarFunctionEscape(name, arguments(rest.substring(end), text));
                // A negative function id means the name is not a known scalar function, reported
                // as error 7003 with the name.
                if (function.getFunctionId() < 0) {
                    throw exceptions.createException(7003, new String[] { name });
                }
                return translateScalarFunction(function);
            }
            // Any other class, including oj, call and the ? = call form, is treated as a procedure
            // call here.
            default: {
                int end = 0;
                while (end < rest.length() && rest.charAt(end) != '(') {
                    // Math.max forces progress of at least one character, and quoted spans are
                    // skipped so a '(' inside quotes does not end the name.
                    end = Math.max(end + 1, ParsedSql.skipQuoted(rest, end));
                }
                final String name = rest.substring(0, end).trim();
                if (name.isEmpty()) {
                    throw invalid(text);
                }
                final List<StringBuilder> arguments = arguments(rest.substring(end), text);
                // The flag is set only after the arguments parse, so an invalid call escape leaves
                // it as it was.
                procedureCall = true;
                return translateProcedureCall(new ProcedureCallEscape(tokenClass, new StringBuilder(name), arguments));
            }
        }
    }

    /**
     * Splits "(a, b, ...)" on its top-level commas; an empty text means no arguments.
     */
    private List<StringBuilder> arguments(final String text, final String escape) throws SQLException {
        final List<StringBuilder> arguments = new ArrayList<StringBuilder>();
        final String list = text.trim();
        if (list.isEmpty()) {
            return arguments;
        }
        // For "(a, f(b, c), 'x,y')" the commas inside f(...) and inside the quotes are skipped,
        // which yields a, f(b, c) and 'x,y'; "()" yields no arguments.
        final int end = list.length() - 1;
        if (list.charAt(0) != '(' || list.charAt(end) != ')') {
            throw invalid(escape);
        }
        int from = 1;
        int depth = 0;
        int i = 1;
        while (i < end && depth >= 0) {
            final int next = ParsedSql.skipQuoted(list, i);
            final char c = list.charAt(i);
            if (next > i) {
                i = next;
                continue;
            }
            if (c == ',' && depth == 0) {
                arguments.add(new StringBuilder(list.substring(from, i).trim()));
                from = i + 1;
            }
            // Depth is updated after the comma test, and a ')' at depth 0 drops it to -1 and ends
            // the loop early; for "(a)b)" the loop stops at index 3 instead of 4.
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            ++i;
        }
        final String last = list.substring(from, end).trim();
        // Rejects an early close, unbalanced parentheses and a trailing comma such as "(a,)";
        // empty middle arguments such as "(,a)" are caught by the loop below.
        if (i != end || depth != 0 || last.isEmpty() && !arguments.isEmpty()) {
            throw invalid(escape);
        }
        if (!last.isEmpty()) {
            arguments.add(new StringBuilder(last));
        }
        for (final StringBuilder argument : arguments) {
            if (argument.length() == 0) {
                throw invalid(escape);
            }
        }
        return arguments;
    }

    /**
     * The keyword arrives lowercased with Locale.ROOT, so "{FN ...}" and "{Call ...}" map like
     * their lowercase forms.
     */
    private static int tokenClass(final String keyword) {
        switch (keyword) {
            case "t":
                return 8193;
            case "d":
                return 8194;
            case "ts":
                return 8196;
            case "fn":
                return 8200;
            case "oj":
                return 8208;
            case "call":
                return 8209;
            case "escape":
                return 8212;
            default:
                return 0;
        }
    }

    private static int wordEnd(final String s, int i) {
        // Words are letters, digits and underscores, so a name such as "my_proc2" ends at the
        // first '(' or blank.
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
            ++i;
        }
        return i;
    }

    private static int skipBlank(final String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            ++i;
        }
        return i;
    }

    private SQLException invalid(final String text) {
        return exceptions.createException(8019, new String[] { text });
    }
}
