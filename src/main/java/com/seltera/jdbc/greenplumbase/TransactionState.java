package com.seltera.jdbc.greenplumbase;

/**
 * The transaction status the server reported with its last ReadyForQuery.
 */
public class TransactionState {

    public boolean idle = true;
}
