/*
 * Server-free unit tests of ParsedSql. They cover finding parameter markers outside literals and
 * comments, rewriting those markers, classifying statement types, building multi-row inserts, and
 * stepping through a batch of parsed statements.
 */
package com.seltera.jdbc.greenplumbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ParsedSqlTest {

    @Test
    void markersLieOutsideQuotesAndComments() {
        // Question marks inside quoted strings with doubled quotes, quoted identifiers, $$ and $a$
        // dollar quotes, E-string escapes, line comments and nested block comments are not
        // markers. That leaves exactly two markers.
        final ParsedSql sql = new ParsedSql("select '?''?', \"?\", $$?$$, $a$ ? $a$, E'\\'?', ? -- ?\n"
            + " /* ? /* ? */ ? */ from t where a = ?");
        assertEquals(2, sql.getParameterCount());
        sql.setParameterMarker(0, "$1");
        sql.setParameterMarker(1, "$2");
        assertEquals("select '?''?', \"?\", $$?$$, $a$ ? $a$, E'\\'?', $1 -- ?\n /* ? /* ? */ ? */ from t where a = $2", sql.getSql());
    }

    @Test
    void typesBatchesAndMultiRowInserts() {
        // A leading comment and an opening parenthesis still classify as type 1, as a WITH query
        // does. UPDATE gives 2 and INSERT gives 4.
        assertEquals(1, new ParsedSql(" /* c */ (select 1)").getStatementType());
        assertEquals(1, new ParsedSql("with x as (select 1) select * from x").getStatementType());
        assertEquals(2, new ParsedSql("update t set a = ?").getStatementType());
        final ParsedSql insert = new ParsedSql("INSERT INTO t (a, b) VALUES (?, now()) RETURNING a");
        assertEquals(4, insert.getStatementType());
        // The VALUES group is repeated with a comma for each row, and the RETURNING clause is kept
        // once at the end.
        assertEquals("INSERT INTO t (a, b) VALUES (?, now()),(?, now()) RETURNING a", insert.buildMultiRowInsert(2));
        // The result is null when there is no VALUES list, or when the VALUES list already has
        // several rows.
        assertNull(new ParsedSql("insert into t select ?").buildMultiRowInsert(2));
        assertNull(new ParsedSql("insert into t values (?), (?)").buildMultiRowInsert(2));
        final ParsedSql batch = new ParsedSql(Arrays.asList(new ParsedSql("delete from t"), new ParsedSql("select 1")));
        assertEquals(2, batch.getBatchCount());
        // Each nextBatchEntry call advances to the next entry, and getSql and getStatementType
        // then describe that entry.
        batch.nextBatchEntry();
        assertEquals("delete from t", batch.getSql());
        batch.nextBatchEntry();
        assertEquals(1, batch.getStatementType());
    }
}
