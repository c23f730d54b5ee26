package com.gallenia.modules.common;

/**
 * Represents all the options needed to configure a
 * MssqlPersistenceProvider.
 * <p>
 * @see MssqlPersistenceProvider
 * </p>
 */
public class MssqlPersistenceProviderDefinition {
    /**
     * Values are kept exactly as given. Neither field is validated here, so a null or malformed
     * connection string is not detected by this class.
     */
    private final String connectionString;
    private final boolean createTableIfMissing;

    /**
     * Creates an instance of the {@link MssqlPersistenceProviderDefinition} class.
     *
     * @param conString Standard JDBC format connection string for MS SQL Server connection.
     * @param createTable boolean to automatically create the tables required for the SOSS MSSQL persistence extension.
     */
    public MssqlPersistenceProviderDefinition(String conString, boolean createTable) {
        connectionString = conString;
        createTableIfMissing = createTable;
    }

    /**
     * Gets the full JDBC-style connection string for the MSSQL connection.
     * @return string
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Returns a boolean indicating whether SQL tables should be created on MSSQL start up, should the SOSS extension determine that they don't yet exist.
     *
     * @return boolean
     */
    public boolean isCreateTableIfMissing() {
        return createTableIfMissing;
    }
}
