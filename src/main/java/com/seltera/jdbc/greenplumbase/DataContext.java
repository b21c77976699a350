package com.seltera.jdbc.greenplumbase;

/**
 * Something a value can be bound to: it gives the value its connection.
 */
public interface DataContext {

    BaseConnection getBaseConnection();
}
