/*
 * An immutable holder of a SQLite JDBC connection string and a flag saying whether missing tables
 * should be created.
 */
package com.gallenia.modules.common;

public class SqlitePersistenceProviderDefinition {
    private final String connectionString;
    private final boolean createTableIfMissing;

    public SqlitePersistenceProviderDefinition(String conString, boolean createTable) {
        this.connectionString = conString;
        this.createTableIfMissing = createTable;
    }
    public String getConnectionString() {
        return connectionString;
    }

    public boolean isCreateTableIfMissing() {
        return createTableIfMissing;
    }
}
