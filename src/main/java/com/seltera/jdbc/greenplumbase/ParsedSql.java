/*
 * Finds the ? markers of an SQL text while skipping quoted strings, quoted identifiers, dollar
 * quotes and comments, and guesses the statement kind from its first word. Each marker can be
 * replaced, and the text with its replacements is rebuilt on demand and cached until the next
 * replacement. A batch form holds a list of entries and forwards the getters to the current entry,
 * which nextBatchEntry advances in a cycle. An insert whose markers all sit in one VALUES group
 * can be widened to several rows.
 */
package com.seltera.jdbc.greenplumbase;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An SQL text with its {@code ?} parameter markers and its statement type (1 returns rows,
 * 2 other, 3 procedure call, 4 insert), or the list of entries of a statement batch.
 */
public class ParsedSql {

    private final String sql;
    private final int statementType;
    /**
     * Character index of each marker in sql, in text order; markers holds the text put in its
     * place, "?" by default.
     */
    private final int[] positions;
    private final String[] markers;
    private final List<ParsedSql> entries;
    /**
     * Stays -1 until the first nextBatchEntry; entry() reads it as entry 0.
     */
    private int current = -1;
    private String text;

    public ParsedSql(final String sql) {
        this(sql, classify(sql));
    }

    public ParsedSql(final String sql, final int statementType) {
        this.sql = sql;
        this.statementType = statementType;
        this.entries = null;
        int[] found = new int[8];
        int count = 0;
        for (int i = 0; i < sql.length(); ) {
            // Markers inside quotes or comments are not counted: in "a = '?' AND b = ?" only the
            // second one is.
            final int next = skipQuoted(sql, i);
            if (next > i) {
                i = next;
                continue;
            }
            if (sql.charAt(i) == '?') {
                if (count == found.length) {
                    found = Arrays.copyOf(found, count * 2);
                }
                found[count++] = i;
            }
            ++i;
        }
        this.positions = Arrays.copyOf(found, count);
        this.markers = new String[count];
        Arrays.fill(markers, "?");
    }

    public ParsedSql(final List<ParsedSql> batchEntries) {
        this.sql = "";
        this.statementType = 2;
        this.positions = new int[0];
        this.markers = new String[0];
        this.entries = batchEntries;
    }

    private ParsedSql entry() {
        return entries == null || entries.isEmpty() ? this : entries.get(Math.max(current, 0));
    }

    public String getSql() {
        final ParsedSql entry = entry();
        if (entry != this) {
            return entry.getSql();
        }
        if (positions.length == 0) {
            return sql;
        }
        if (text == null) {
            final StringBuilder sb = new StringBuilder(sql.length() + positions.length * 4);
            int last = 0;
            for (int k = 0; k < positions.length; ++k) {
                // With markers "$1" and "$2", "a = ? AND b = ?" becomes "a = $1 AND b = $2".
                sb.append(sql, last, positions[k]).append(markers[k]);
                last = positions[k] + 1;
            }
            text = sb.append(sql, last, sql.length()).toString();
        }
        return text;
    }

    public int getParameterCount() {
        return entry().positions.length;
    }

    public int getStatementType() {
        return entry().statementType;
    }

    public void setParameterMarker(final int index, final String marker) {
        final ParsedSql entry = entry();
        entry.markers[index] = marker;
        // Clearing the cached text makes the next getSql rebuild it.
        entry.text = null;
    }

    public int getBatchCount() {
        return entries == null ? 1 : entries.size();
    }

    public void nextBatchEntry() {
        if (entries != null && !entries.isEmpty()) {
            // The first call moves -1 to 0; with 3 entries the order is 0, 1, 2, 0.
            current = (current + 1) % entries.size();
        }
    }

    /**
     * Repeats the parenthesised group after VALUES rows times, or returns null when the statement
     * is not an insert whose markers all lie in that single group.
     */
    public String buildMultiRowInsert(final int rows) {
        if (statementType != 4 || entries != null || rows < 1) {
            return null;
        }
        final int n = sql.length();
        int open = -1;
        for (int i = 0, depth = 0; i < n && open < 0; ) {
            final int next = skipQuoted(sql, i);
            final char c = sql.charAt(i);
            if (next > i) {
                i = next;
            }
            else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < n && isIdentifierPart(sql.charAt(end))) {
                    ++end;
                }
                // Only a whole word VALUES outside parentheses counts, so a column named MYVALUES
                // or a VALUES inside a parenthesised subquery is passed over; after spaces or
                // comments it must be followed by an opening parenthesis.
                if (depth == 0 && end - i == 6 && sql.regionMatches(true, i, "VALUES", 0, 6)) {
                    open = skipSpace(sql, end);
                    if (open >= n || sql.charAt(open) != '(') {
                        return null;
                    }
                }
                i = end;
            }
            else {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                ++i;
            }
        }
        if (open < 0) {
            return null;
        }
        int close = open + 1;
        // Depth counting, with quotes skipped, finds the parenthesis that closes the group.
        for (int depth = 1; close < n; ) {
            final int next = skipQuoted(sql, close);
            if (next > close) {
                close = next;
                continue;
            }
            final char c = sql.charAt(close);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0) {
                break;
            }
            ++close;
        }
        if (close >= n) {
            return null;
        }
        for (final int position : positions) {
            // A marker outside the group would not be repeated with it, so such statements are
            // left alone.
            if (position < open || position > close) {
                return null;
            }
        }
        final int after = skipSpace(sql, close + 1);
        // A comma after the group means the statement already lists several rows.
        if (after < n && sql.charAt(after) == ',') {
            return null;
        }
        final StringBuilder sb = new StringBuilder(sql.length() + (close - open + 2) * rows);
        sb.append(sql, 0, open);
        for (int r = 0; r < rows; ++r) {
            if (r > 0) {
                sb.append(',');
            }
            // With rows 3, "INSERT INTO t VALUES (?, ?)" becomes "INSERT INTO t VALUES (?, ?),(?,
            // ?),(?, ?)"; the raw text is copied, not the replaced markers.
            sb.append(sql, open, close + 1);
        }
        return sb.append(sql, close + 1, n).toString();
    }

    private static int classify(final String sql) {
        // Leading spaces, comments and opening parentheses are skipped so that "(SELECT ...)"
        // counts as a query; an empty or unknown first word gives 2.
        int i = skipSpace(sql, 0);
        while (i < sql.length() && sql.charAt(i) == '(') {
            i = skipSpace(sql, i + 1);
        }
        int end = i;
        while (end < sql.length() && isIdentifierPart(sql.charAt(end))) {
            ++end;
        }
        switch (sql.substring(i, end).toUpperCase(Locale.ROOT)) {
            case "SELECT":
            case "WITH":
            case "VALUES":
            case "SHOW":
            case "TABLE":
            case "EXPLAIN":
                return 1;
            case "INSERT":
                return 4;
            default:
                return 2;
        }
    }

    private static boolean isIdentifierPart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static int skipSpace(final String sql, int i) {
        while (i < sql.length()) {
            final char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                ++i;
            }
            else if ((c == '-' || c == '/') && skipQuoted(sql, i) > i) {
                i = skipQuoted(sql, i);
            }
            else {
                break;
            }
        }
        return i;
    }

    /**
     * When a quoted string or identifier, a dollar-quoted string or a comment starts at i, returns
     * the index just after it (the text length when it is not closed); otherwise returns i.
     */
    static int skipQuoted(final String sql, int i) {
        final int n = sql.length();
        final char c = sql.charAt(i);
        final char next = i + 1 < n ? sql.charAt(i + 1) : 0;
        final boolean wordBefore = i > 0 && isIdentifierPart(sql.charAt(i - 1));
        if (c == '\'') {
            // Backslash escapes apply only when a lone E or e stands right before the quote, as in
            // E'it\'s'; NAME' does not count.
            final boolean escapes = wordBefore && (sql.charAt(i - 1) == 'E' || sql.charAt(i - 1) == 'e')
                && (i < 2 || !isIdentifierPart(sql.charAt(i - 2)));
            for (++i; i < n; ++i) {
                final char d = sql.charAt(i);
                if (d == '\\' && escapes) {
                    ++i;
                }
                else if (d == '\'') {
                    // A doubled quote is part of the string, so 'it''s' ends after its last quote.
                    if (i + 1 >= n || sql.charAt(i + 1) != '\'') {
                        return i + 1;
                    }
                    ++i;
                }
            }
            return n;
        }
        if (c == '"') {
            final int end = sql.indexOf('"', i + 1);
            return end < 0 ? n : end + 1;
        }
        if (c == '-' && next == '-') {
            while (i < n && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                ++i;
            }
            // The line end itself is not consumed.
            return i;
        }
        if (c == '/' && next == '*') {
            int depth = 1;
            for (i += 2; i < n && depth > 0; ) {
                if (sql.startsWith("/*", i)) {
                    ++depth;
                    i += 2;
                }
                else if (sql.startsWith("*/", i)) {
                    --depth;
                    i += 2;
                }
                else {
                    ++i;
                }
            }
            return i;
        }
        // A dollar quote may not follow an identifier character or start with a digit, so a$b and
        // $1 are not quotes.
        if (c == '$' && !wordBefore && !Character.isDigit(next)) {
            int end = i + 1;
            while (end < n && sql.charAt(end) != '$' && isIdentifierPart(sql.charAt(end))) {
                ++end;
            }
            if (end < n && sql.charAt(end) == '$') {
                final int close = sql.indexOf(sql.substring(i, end + 1), end + 1);
                // The end is the closing tag's index plus the tag length: for $$x$$ the tag $$
                // closes at 3, giving 3 + 2 = 5.
                return close < 0 ? n : close + end + 1 - i;
            }
        }
        return i;
    }
}
