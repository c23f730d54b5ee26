// Stand-in for the Microsoft JDBC Driver for SQL Server (mssql-jdbc): no SQL Server can be had here.
// It takes jdbc:sqlserver: URLs and hands the work to an in-memory H2 database in its MSSQLServer
// mode, one database per server address and databaseName, kept for the life of the JVM like a
// server's. Nothing is contacted over the network; user, password and the other URL properties are
// not checked. SQL passes to H2 as sent, except two T-SQL batches that H2 lacks, which are
// rewritten: "IF OBJECT_ID(...) IS NULL BEGIN CREATE TABLE ... END;" becomes
// "CREATE TABLE IF NOT EXISTS ..." (without NONCLUSTERED), and the prepared
// "BEGIN TRANSACTION; UPDATE ...; IF @@ROWCOUNT = 0 BEGIN INSERT ...; END COMMIT TRANSACTION;" runs
// its UPDATE, then its INSERT only when the UPDATE changed no row, in one H2 transaction, with the
// parameters bound in the batch's order; its update count is the count of the statement that wrote.
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQLServerDriver implements Driver {
    private static final String PREFIX = "jdbc:sqlserver:";
    private static final Pattern CREATE_IF_MISSING = Pattern.compile(
            "IF OBJECT_ID\\(N'[^']*', N'U'\\) IS NULL\\s+BEGIN\\s+CREATE TABLE (.*?);\\s*END;", Pattern.DOTALL);
    private static final Pattern UPDATE_ELSE_INSERT = Pattern.compile(
            "\\s*BEGIN TRANSACTION;\\s*(UPDATE .*?);\\s*IF @@ROWCOUNT = 0\\s+BEGIN\\s+INSERT (?:INTO )?(.*?);\\s*END\\s+COMMIT TRANSACTION;\\s*",
            Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split(";");
        String database = parts[0];
        for (String part : parts) {
            String lower = part.toLowerCase();
            if (lower.startsWith("databasename=") || lower.startsWith("database=")) {
                database += "/" + part.substring(part.indexOf('=') + 1);
            }
        }
        String h2Url = "jdbc:h2:mem:" + database.replaceAll("[^A-Za-z0-9]", "_")
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1"
                + ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo";
        Connection h2 = new org.h2.Driver().connect(h2Url, new Properties());
        return proxy(Connection.class, (method, args) -> {
            if (method.getName().equals("createStatement") && args == null) {
                Statement statement = h2.createStatement();
                return proxy(Statement.class, (m, a) -> {
                    if (a != null && a.length > 0 && a[0] instanceof String) {
                        a[0] = rewriteCreateIfMissing((String) a[0]);
                    }
                    return m.invoke(statement, a);
                });
            }
            if (method.getName().equals("prepareStatement") && args.length == 1) {
                Matcher upsert = UPDATE_ELSE_INSERT.matcher((String) args[0]);
                if (upsert.matches()) {
                    return updateElseInsert(h2, upsert.group(1), "INSERT INTO " + upsert.group(2));
                }
            }
            return method.invoke(h2, args);
        });
    }

    private static String rewriteCreateIfMissing(String sql) {
        Matcher matcher = CREATE_IF_MISSING.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String table = matcher.group(1).replace(" NONCLUSTERED", "");
            matcher.appendReplacement(out, Matcher.quoteReplacement("CREATE TABLE IF NOT EXISTS " + table + ";"));
        }
        return matcher.appendTail(out).toString();
    }

    /**
     * A prepared statement that keeps the parameters set on it and, on executeUpdate, runs the
     * UPDATE with the first ones and, when it changed no row, the INSERT with the rest.
     */
    private static PreparedStatement updateElseInsert(Connection h2, String update, String insert) {
        Map<Integer, Object[]> parameters = new TreeMap<>();
        int updateParameterCount = update.length() - update.replace("?", "").length();
        return proxy(PreparedStatement.class, (method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(parameters, args);
            }
            if (method.getName().startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                parameters.put((Integer) args[0], new Object[] {method, args});
                return null;
            }
            if (method.getName().equals("close")) {
                return null;
            }
            if (!method.getName().equals("executeUpdate") || args != null) {
                throw new SQLFeatureNotSupportedException(method.getName() + " on the UPDATE ... IF @@ROWCOUNT = 0 INSERT batch");
            }
            boolean autoCommit = h2.getAutoCommit();
            h2.setAutoCommit(false);
            try (PreparedStatement updating = h2.prepareStatement(update);
                 PreparedStatement inserting = h2.prepareStatement(insert)) {
                bind(updating, parameters, 0, updateParameterCount);
                int count = updating.executeUpdate();
                if (count == 0) {
                    bind(inserting, parameters, updateParameterCount, Integer.MAX_VALUE);
                    count = inserting.executeUpdate();
                }
                h2.commit();
                return count;
            } catch (SQLException e) {
                h2.rollback();
                throw e;
            } finally {
                h2.setAutoCommit(autoCommit);
            }
        });
    }

    /**
     * Sets the kept parameters numbered from offset + 1 to offset + count on the statement, as 1 on.
     */
    private static void bind(PreparedStatement statement, Map<Integer, Object[]> parameters, int offset, int count) throws Exception {
        for (Map.Entry<Integer, Object[]> parameter : parameters.entrySet()) {
            int index = parameter.getKey() - offset;
            if (index >= 1 && index <= count) {
                Object[] args = ((Object[]) parameter.getValue()[1]).clone();
                args[0] = index;
                ((Method) parameter.getValue()[0]).invoke(statement, args);
            }
        }
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            try {
                return handler.handle(method, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 12;
    }

    @Override
    public int getMinorVersion() {
        return 8;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
