/*
 * Wraps one driver JDBC connection for a connection pool: most calls pass straight through to it,
 * while prepared statements go through a per-connection cache and close() is refused in favour of
 * returnToPool(). A cache hit removes the statement from the cache, so it has one user at a time,
 * and it re-enters the cache only through cacheStatement, which enforces maxCacheSize by evicting
 * the entry inserted earliest. commit() and clearStatementCache() close every cached driver
 * statement. recordStatement builds a timestamped SQL history that returnToPool() can log and
 * always resets. The JDBC 4 and 4.1 methods reach the driver by reflection, and the driver's own
 * SQLExceptions are rethrown unchanged.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A SQLConnection implementation that represents a pooled database
 * connection. Calling close() directly is rejected; returnToPool() hands
 * the connection back to its pool.
 *
 */
public class PooledConnection implements Connection, DatabaseTransaction {

    /**
     * The driver connection that every delegating method forwards to; getConnection exposes it
     * without any pool bookkeeping.
     */
    private Connection connection;

    /**
     * Set once in the constructor; getAge measures from it.
     */
    long creationTime;
    /**
     * Starts at 1 so the first use is already counted; the first incrementUseCount call returns 2.
     */
    private int useCount = 1;

    private String description;

    private ConnectionPool pool;

    /**
     * Chooses the route in returnToPool: true hands the connection back to the pool, false
     * terminates it. destroy() forces it to false.
     */
    private boolean pooled;

    private String label;

    private long lastAccessTime;
    /**
     * Zero until markCheckedOut is first called, so getCheckoutDuration before then returns the
     * whole current epoch time in milliseconds.
     */
    private long checkoutTime;

    private boolean valid = true;

    private boolean active = true;

    /**
     * LinkedHashMap keeps insertion order, and that order is the eviction order in cacheStatement.
     * The map object also serves as the lock for every cache access.
     */
    private LinkedHashMap<PreparedStatementKey, CachedPreparedStatement> statementCache;
    private boolean cacheStatements;

    /**
     * Zero or less means the cache has no size limit; see cacheStatement.
     */
    int maxCacheSize;

    private boolean reportHistory;
    /**
     * Holds the SQL most recently passed to a prepare or nativeSQL call until recordStatement
     * clears it, so a non-null value means SQL that has not been recorded yet.
     */
    private String lastSql;

    /**
     * Kept parallel to statementHistory: recordStatement appends to both lists together, so the
     * same index pairs a time with its SQL.
     */
    private ArrayList<Long> statementTimes;
    private ArrayList<String> statementHistory;

    public PooledConnection(Connection con, ConnectionPool pool, int id, boolean pooled) {
        this.connection = con;
        this.creationTime = System.currentTimeMillis();
        this.lastAccessTime = creationTime;
        // Keeps only the text after the last dot of the driver's toString. For example, id 7 and
        // "org.db.DriverConn@1a2b" give "7 - DriverConn@1a2b". With no dot, lastIndexOf returns
        // -1, so the +1 starts at 0 and the whole string is kept.
        this.description = "" + id + " - " + con.toString().substring(con.toString().lastIndexOf('.') + 1);
        this.pool = pool;
        this.pooled = pooled;

        // Both the cache and the history must exist before any prepare or recordStatement call,
        // because those methods use them without null checks.
        initStatementCache();
        initHistory();
    }

    public String getDescription() {
        return description;
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql);
        // The lookup and the removal both happen under the lock held in takeFromCache, which
        // returns null when no entry is cached. A cache hit skips the driver; a miss prepares a
        // fresh driver statement wrapped so
        // it can be offered back to the cache later.
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            // Every miss is wrapped, even when caching is off. The flag passed in records whether
            // the wrapper may be offered back to the cache.
            PreparedStatement stmt = connection.prepareStatement(sql);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    /**
     * Like prepareStatement, but the caller-supplied creator builds the driver statement from the
     * raw connection. The cacheable flag reaches only the creator; the wrapper's cache flag still
     * comes from this connection's setting.
     */
    public PreparedStatement prepareCachedStatement(String sql, boolean cacheable, ConnectionOwner creator) throws SQLException {

        lastSql = sql;

        PreparedStatementKey key = new PreparedStatementKey(sql);
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            PreparedStatement stmt = creator.createPreparedStatement(connection, sql, cacheable);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        lastSql = sql;
        // Callable statements are never cached and are returned unwrapped.
        return connection.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException {
        lastSql = sql;
        return connection.nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    /**
     * The commit runs first, so if it throws, the cache is left intact. After a successful commit,
     * every cached driver statement is closed and the map is replaced with an empty one.
     */
    public void commit() throws SQLException {
        Logger.logDump("SecConnection: Commit Connection " + getDescription());

        connection.commit();
        clearStatementCache();
    }

    /**
     * Unlike commit, this does not touch the driver directly or clear the statement cache. The
     * pool performs the rollback on this wrapper.
     */
    public void rollback() throws SQLException {

        Logger.logDump("SecConnection: Rollback Connection " + getDescription());
        pool.rollbackConnection(this);

    }

    /**
     * Always throws, and logs the exception first so misuse shows up in the log even if the caller
     * swallows it. The driver connection stays open.
     */
    public void close() throws SQLException {
        SQLException e = new SQLException(
                "Do not call Connection.close() directly! Use SecAppServerThread.closeConnection() instead.");
        Logger.logException(e);
        throw e;
    }

    /**
     * History is logged only when reporting was enabled. It is then reset before the connection
     * leaves, so the next user starts with an empty history.
     */
    public void returnToPool() throws SQLException {

        if (isReportHistory()) {
            logHistory();
        }
        initHistory();

        // An unpooled connection is never reused; the pool ends it with a reason text instead.
        if (pooled) {
            pool.returnConnection(this);
        } else {
            pool.terminate("Closed as Unpooled Connection", this);
        }
    }

    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return connection.getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        connection.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        connection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException {
        return connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return connection.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        connection.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return connection.createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        lastSql = sql;
        // The result set options go into the key together with the SQL, so the same SQL prepared
        // with different options is looked up separately.
        PreparedStatementKey key = new PreparedStatementKey(sql, resultSetType, resultSetConcurrency);
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            PreparedStatement stmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        lastSql = sql;
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return connection.getTypeMap();
    }

    public void setTypeMap(Map map) throws SQLException {
        connection.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException {
        connection.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException {
        return connection.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return connection.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        connection.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        connection.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            PreparedStatement stmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency,
                    resultSetHoldability);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        // Passes straight through without caching, like the other prepareCall overloads.
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, autoGeneratedKeys);
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            PreparedStatement stmt = connection.prepareStatement(sql, autoGeneratedKeys);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
        lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, columnIndexes);
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            PreparedStatement stmt = connection.prepareStatement(sql, columnIndexes);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
        lastSql = sql;
        PreparedStatementKey key = new PreparedStatementKey(sql, columnNames);
        PreparedStatement cached = cacheStatements ? takeFromCache(key) : null;
        if (cached != null) {
            return cached;
        } else {
            PreparedStatement stmt = connection.prepareStatement(sql, columnNames);
            return new CachedPreparedStatement(this, key, stmt, cacheStatements);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public long getAge() {
        return System.currentTimeMillis() - creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int incrementUseCount() {
        useCount++;
        return useCount;
    }

    //// JDBC4
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        try {
            // The method is looked up by name on the driver's runtime class on every call. A
            // missing method, an access failure or a wrong result type all land in the generic
            // catch below.
            Method m = connection.getClass().getMethod("createArrayOf", String.class, Object[].class);
            Object[] params = {typeName, elements};
            return (Array) m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            // InvocationTargetException wraps whatever the driver threw. A driver SQLException is
            // rethrown as is, so callers see the driver's SQL state and error code; any other
            // cause is wrapped with its text only.
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                // This throw leaves the method directly: an exception thrown inside one catch
                // clause is not caught by a later catch clause of the same try.
                throw (SQLException) ex;
            }
            throw new SQLException("createArrayOf threw: " + exc);
        } catch (Exception e) {
            // Also reached by a ClassCastException on the returned value, because the cast sits
            // inside the try.
            throw new SQLException("createArrayOf only available in JDK 1.6: " + e);
        }
    }

    public Blob createBlob() throws SQLException {
        try {
            Method m = connection.getClass().getMethod("createBlob");
            // Same reflective pattern as createArrayOf: driver SQLExceptions pass through
            // unchanged, and everything else becomes a new SQLException.
            return (Blob) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("createBlob threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("createBlob only available in JDK 1.6: " + e);
        }
    }

    public Clob createClob() throws SQLException {
        try {
            Method m = connection.getClass().getMethod("createClob");
            return (Clob) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("createClob threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("createClob only available in JDK 1.6: " + e);
        }
    }

    public NClob createNClob() throws SQLException {
        try {
            Method m = connection.getClass().getMethod("createNClob");
            return (NClob) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("createNClob threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("createNClob only available in JDK 1.6: " + e);
        }
    }

    public SQLXML createSQLXML() throws SQLException {
        try {
            Method m = connection.getClass().getMethod("createSQLXML");
            return (SQLXML) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("createSQLXML threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("createSQLXML only available in JDK 1.6: " + e);
        }
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        try {
            Method m = connection.getClass().getMethod("createStruct", String.class, Object[].class);
            Object[] params = {typeName, attributes};
            return (Struct) m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("createStruct threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("createStruct only available in JDK 1.6: " + e);
        }
    }

    public Properties getClientInfo() throws SQLException {
        try {
            // Same reflective pattern. The driver's Properties object is returned as received.
            Method m = connection.getClass().getMethod("getClientInfo");
            return (Properties) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("getClientInfo threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("getClientInfo only available in JDK 1.6: " + e);
        }
    }

    public String getClientInfo(String name) throws SQLException {
        try {
            // Same reflective pattern; the String cast on the result runs inside the try.
            Method m = connection.getClass().getMethod("getClientInfo", String.class);
            Object[] params = {name};
            return (String) m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("getClientInfo(name) threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("getClientInfo(name) only available in JDK 1.6: " + e);
        }
    }

    public boolean isValid(int timeout) throws SQLException {
        try {
            Method m = connection.getClass().getMethod("isValid", int.class);
            // timeout is autoboxed into the argument array, and Method.invoke unboxes it for the
            // int parameter.
            Object[] params = {timeout};
            // A null result would make the unboxing throw a NullPointerException inside the try,
            // which the generic catch turns into an SQLException.
            return (Boolean) m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("isValid() threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("isValid() only available in JDK 1.6: " + e);
        }
    }

    /**
     * The interface allows only SQLClientInfoException here. A driver SQLException of any other
     * kind is therefore wrapped rather than rethrown, with a null map of failed properties.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            Method m = connection.getClass().getMethod("setClientInfo", Properties.class);
            Object[] params = {properties};
            m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLClientInfoException) {
                throw (SQLClientInfoException) ex;
            }
            throw new SQLClientInfoException("setClientInfo() threw: " + exc, null);
        } catch (Exception e) {
            throw new SQLClientInfoException("setClientInfo() only available in JDK 1.6: " + e, null);
        }
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            // Same pattern as the Properties overload: only an SQLClientInfoException from the
            // driver passes through unchanged.
            Method m = connection.getClass().getMethod("setClientInfo", String.class, String.class);
            Object[] params = {name, value};
            m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLClientInfoException) {
                throw (SQLClientInfoException) ex;
            }
            throw new SQLClientInfoException("setClientInfo(name) threw: " + exc, null);
        } catch (Exception e) {
            throw new SQLClientInfoException("setClientInfo(name) only available in JDK 1.6: " + e, null);
        }
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        try {
            // Asks the driver connection, so the answer describes what the driver wraps, not this
            // pooled wrapper.
            Method m = connection.getClass().getMethod("isWrapperFor", Class.class);
            Object[] params = {iface};
            return (Boolean) m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("isWrapperFor threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("isWrapperFor only available in JDK 1.6: " + e);
        }
    }

    public Object unwrap(Class iface) throws SQLException {
        try {
            Method m = connection.getClass().getMethod("unwrap", Class.class);
            Object[] params = {iface};
            // The unwrap is done by the driver connection, so unwrapping to this wrapper's own
            // class depends on the driver.
            return m.invoke(connection, params);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("unwrap threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("unwrap only available in JDK 1.6: " + e);
        }
    }

    /////// JDK 1.7:
    public void abort(Executor executor) throws SQLException {
        try {
            // abort goes straight to the driver and leaves the pool's view of this connection
            // unchanged.
            Method m = connection.getClass().getMethod("abort", Executor.class);
            m.invoke(connection, executor); // pass on as parameter object
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("abort threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("abort only available in JDK 1.7: " + e);
        }
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        try {
            Method m = connection.getClass().getMethod("setNetworkTimeout", Executor.class, int.class);
            // The varargs form of invoke receives the executor and the boxed int directly; invoke
            // unboxes the int for the primitive parameter.
            m.invoke(connection, executor, milliseconds);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("setNetworkTimeout threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("setNetworkTimeout only available in JDK 1.7: " + e);
        }
    }

    public int getNetworkTimeout() throws SQLException {
        try {
            Method m = connection.getClass().getMethod("getNetworkTimeout");
            // The Integer cast and its unboxing happen inside the try, so an unexpected result
            // type ends in the generic SQLException.
            return (Integer) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("getNetworkTimeout threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("getNetworkTimeout only available in JDK 1.7: " + e);
        }
    }

    public String getSchema() throws SQLException {
        try {
            Method m = connection.getClass().getMethod("getSchema");
            // Same reflective pattern as getNetworkTimeout, with a String result.
            return (String) m.invoke(connection);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("getSchema threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("getSchema only available in JDK 1.7: " + e);
        }
    }

    public void setSchema(String schema) throws SQLException {
        try {
            Method m = connection.getClass().getMethod("setSchema", String.class);
            // A single argument goes to the varargs invoke, so no array has to be built.
            m.invoke(connection, schema);
        } catch (InvocationTargetException exc) {
            Throwable ex = exc.getCause();
            if (ex instanceof SQLException) {
                throw (SQLException) ex;
            }
            throw new SQLException("setSchema threw: " + exc);
        } catch (Exception e) {
            throw new SQLException("setSchema only available in JDK 1.7: " + e);
        }
    }

    @Override
    public String toString() {
        // Combines this wrapper's identity string with the driver connection's own text, so log
        // lines can tell two wrappers apart even when both show the same driver text.
        return super.toString() + " - " + connection.toString();
    }

    public void markCheckedOut() {
        checkoutTime = System.currentTimeMillis();
    }

    /**
     * Measured from the last markCheckedOut call, so it is meaningful only after one.
     */
    public long getCheckoutDuration() {
        return System.currentTimeMillis() - checkoutTime;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Turning caching off leaves the current map as it is. Statements already cached stay open,
     * and both cacheStatement and clearStatementCache then do nothing.
     */
    public void setCacheStatements(boolean cache) {
        this.cacheStatements = cache;
    }

    public void setMaxCacheSize(int maxStatementCacheSize) {
        this.maxCacheSize = maxStatementCacheSize;
    }

    /**
     * A statement is offered back here when its user is done with it; it is kept only while
     * caching is on, otherwise the caller still owns it. Parameters are cleared first so the next
     * user of the same SQL never sees old bindings. If an equal key is already cached, the offered
     * statement is not stored, and its driver statement is closed unless it is the cached one
     * itself (closed twice).
     */
    public void cacheStatement(PreparedStatementKey key, CachedPreparedStatement internalStatement) throws SQLException {
        // Offers made while caching is off change nothing here; the wrapper and its driver
        // statement are left to the caller.
        if (cacheStatements) {
            synchronized (statementCache) {
                // Runs before the key check, so even an offered statement that is about to be
                // closed has its bindings cleared.
                internalStatement.clearParameters();
                if (!statementCache.containsKey(key)) {
                    // The == test assumes the map only grows one entry at a time through this
                    // method. For example, with maxCacheSize 3 and three entries, the entry
                    // inserted first is evicted and closed before the new one goes in, leaving
                    // three.
                    if (maxCacheSize > 0 && statementCache.size() == maxCacheSize) {
                        // remove eldest Statement
                        Object eldestKey = statementCache.keySet().iterator().next();
                        Logger.logTrace("Statement Cache max reached. Removing: " + eldestKey.toString());
                        CachedPreparedStatement eldestStatement = statementCache.get(eldestKey);
                        statementCache.remove(eldestKey);
                        // Removed from the map before its driver statement is closed, so no later
                        // lookup can return a closed statement.
                        eldestStatement.closeDelegate();
                    }
                    statementCache.put(key, internalStatement);
                    Logger.logDump(statementCache.size() + " SecPreparedStatement in Cache. Put Key: " + key.toString());
                } else if (statementCache.get(key) != internalStatement) {
                    internalStatement.closeDelegate();
                }
            }
        }
    }

    public ConnectionPool getPool() {
        return pool;
    }

    /**
     * Closes every cached driver statement under the lock, then swaps in a new empty map. The new
     * map also becomes the lock object for later cache calls.
     */
    final void clearStatementCache() throws SQLException {
        if (cacheStatements) {
            synchronized (statementCache) {
                Iterator<CachedPreparedStatement> iter = statementCache.values().iterator();
                while (iter.hasNext()) {
                    iter.next().closeDelegate();
                }
            }
            initStatementCache();
        }
    }

    private final void initStatementCache() {
        statementCache = new LinkedHashMap<PreparedStatementKey, CachedPreparedStatement>();
    }

    /**
     * The statement is removed from the cache, not copied, so two callers asking for the same SQL
     * never share one statement object; the second one finds no entry, gets null, and prepares a
     * new one. It goes back into the cache only through cacheStatement.
     */
    private final PreparedStatement takeFromCache(PreparedStatementKey key) {
        synchronized (statementCache) {
            // remove returns the entry or null in one step under the lock, so no other thread can
            // take the same statement between the lookup and the removal.
            CachedPreparedStatement preparedStatement = statementCache.remove(key);
            if (preparedStatement == null) {
                return null;
            }
            Logger.logDump(statementCache.size() + " SecPreparedStatement in Cache. Remove: " + key.toString());
            // Called only on a hit; a miss returns before anything is logged.
            preparedStatement.logFetched();
            return preparedStatement;
        }
    }

    private final void initHistory() {
        statementTimes = new ArrayList<Long>();
        statementHistory = new ArrayList<String>();
    }

    /**
     * Package-private and called from outside this class. Each call adds one timestamp and one SQL
     * string, keeping the two lists the same length.
     */
    final void recordStatement(String sql) {
        statementTimes.add(System.currentTimeMillis());
        statementHistory.add(sql);
        lastSql = null;
    }

    /**
     * An empty history gives an empty string, so nothing is logged for a connection that recorded
     * no statements.
     */
    private final void logHistory() {
        String logInfo = historyText();
        if (!logInfo.isEmpty()) {
            Logger.logInfo("SQL statements history for Connection " + getDescription() + ":" + logInfo);
        }
    }

    private final String historyText() {
        return formatHistory("                        HH.mm.ss.SSS");
    }

    /**
     * Walks both lists in step, so each timestamp is printed with the SQL recorded at the same
     * position. Every entry starts with a newline, so the result appends cleanly after a log
     * prefix, and empty history gives "".
     */
    public String formatHistory(String dateTimeFormat) {
        Iterator<Long> itTimeStamps = statementTimes.iterator();
        Iterator<String> itStatements = statementHistory.iterator();
        StringBuilder sb = new StringBuilder();
        while (itTimeStamps.hasNext()) {
            Long timeStamp = itTimeStamps.next();
            // A new formatter is built for every entry. It formats in the JVM's default time zone,
            // and the Long is accepted because format takes an Object that is a Number.
            String stringStamp = new SimpleDateFormat(dateTimeFormat).format(timeStamp);
            String stmt = itStatements.next();
            sb.append("\n");
            sb.append(stringStamp);
            sb.append(" ");
            sb.append(stmt);
        }
        return sb.toString();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLastAccessTime(long time) {
        this.lastAccessTime = time;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * Disables caching and unpooled status for good, so a later returnToPool terminates the
     * connection instead of returning it. It neither closes the cached statements nor closes the
     * driver connection.
     */
    public void destroy() {
        this.cacheStatements = false;
        this.statementCache = null;
        this.pooled = false;
    }

    final String getLastSql() {
        return lastSql;
    }

    /**
     * There is no way to turn reporting off again: once enabled, every later returnToPool logs the
     * history before resetting it.
     */
    public void enableHistoryReport() {
        reportHistory = true;
    }

    public boolean isReportHistory() {
        return reportHistory;
    }
}
