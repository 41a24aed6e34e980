package welroren.secsignersigg;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages a synchronized, MT-safe collection of named connection pools. Gives
 * the same pool for the same connection name
 * <p>
 * MT-safety is only assured for high-level operations like adding pools.
 * DataSources and ConnectionPools will be used concurrently once they are
 * created.
 * </p>
 */
public class ConnectionManager {

    /* singleton housekeeping variables */
    private static ConnectionManager instance;

    /** singleton accessing function */
    public static synchronized ConnectionManager getInstance() {
        // Muss ich synchronized machen?
        if (instance == null) {
            // The tracing flag is read once, when the first caller builds the singleton; later
            // changes to the setting have no effect on this instance.
            boolean debug = RequestContext.getInstance().getSettings().isDbconTracing();
            instance = new ConnectionManager(debug);
        }
        // The null check and assignment are synchronized on the class, so only one instance is
        // ever built.
        return instance;
    }

    boolean debug = false;

    /**
     * Keyed by ConnectionPool.getAlias(). Only putPool synchronizes on this map, so reads in
     * getPool and getPools may run concurrently with a put.
     */
    protected HashMap<String, ConnectionPool> pools = new HashMap<>(); // String -> ConnectionPool

    private ConnectionManager(boolean debug) {
        this.debug = debug;
    }

    /** ***************************** JDBC init *********************************************** */

    /**
     * This method loads the JDBC driver, registers the connection pool and tests
     * a connection.
     */

    protected void initPool(String jdbcConnId, DbConnection dbConnection, ServerConfig asc) throws SQLException {

        if (debug) {
            // for debugging via JTAPI or sth. similar
        }

        // Every failure in driver loading or pool registration is only logged below, so this
        // method always goes on to the test connection.
        Logger.logInfo("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId + "\".");
        try {
            String poolType = asc.getDbConnectionPoolVersion(jdbcConnId);
            // Only pool version "1.0" loads a driver class here; any other version skips straight
            // to registerPool, and the pool then fetches connections from the database's data
            // source.
            if (poolType.equals("1.0")) {
                if (asc.isDbconDriverManagerLogStream())
                    DriverManager.setLogWriter(new PrintWriter(System.out));


                String jdbcClass = null;
                // The type is trimmed and lowercased, so " Oracle " matches "oracle". A null type
                // throws here and is caught and logged like a missing driver.
                String dbType = asc.getDbType(jdbcConnId).trim().toLowerCase();
                // Any type starting with "db2" matches, e.g. "db2" or "db2udb"; all other types
                // must match exactly.
                if (dbType.startsWith("db2")) {
                    jdbcClass = ("com.ibm.db2.jcc.DB2Driver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);

                    int jdbcDriverType = asc.getDbDriverType(jdbcConnId);
                    // Driver type 2 or 3 replaces the default driver class chosen above; any other
                    // value keeps the default.
                    if (jdbcDriverType == 2) {
                        jdbcClass = ("COM.ibm.db2.jdbc.app.DB2Driver");
                        Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                                + "\": trying " + jdbcClass);
                    } else if (jdbcDriverType == 3) {
                        jdbcClass = ("COM.ibm.db2.jdbc.net.DB2Driver");
                        Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                                + "\": trying " + jdbcClass);
                    }
                } else if (dbType.equals("derby")) {
                    jdbcClass = ("org.apache.derby.jdbc.EmbeddedDriver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                } else if (dbType.equals("mariadb")) {
                    jdbcClass = ("org.mariadb.jdbc.Driver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                } else if (dbType.equals("mysql")) {
                    jdbcClass = ("com.mysql.cj.jdbc.Driver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                } else if (dbType.equals("oracle")) {
                    jdbcClass = ("oracle.jdbc.driver.OracleDriver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                } else if (dbType.equals("postgresql")) {
                    jdbcClass = ("org.postgresql.Driver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                } else if (dbType.equals("sqlserver")) {
                    jdbcClass = ("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                } else if (dbType.equals("sybase")) {
                    jdbcClass = ("com.sybase.jdbc4.jdbc.SybDriver");
                    Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                            + "\": trying " + jdbcClass);
                }
                // An unrecognized type ends up in the catch block below, so registerPool is
                // skipped and the test connection reports the failure instead.
                if (null == jdbcClass) {
                    throw new SQLException("Unknown DBType.");
                }
                Logger.logTrace("JDBC SCM connection pool manager init for connection ID \"" + jdbcConnId
                        + "\": trying Class.forName(" + jdbcClass + ")");
                // Loading the class is what registers the driver with DriverManager, so it must
                // happen before any pool creates a connection.
                Class.forName(jdbcClass);
                int loginTimeout = asc.getDbLoginTimeout(jdbcConnId);
                // The login timeout is global to DriverManager, so the last pool initialized sets
                // it for all pools.
                DriverManager.setLoginTimeout(loginTimeout);
            }
            registerPool(jdbcConnId, asc);
        } catch (Exception e) {
            Logger.logError("JDBC driver for connection ID \"" + jdbcConnId
                    + "\" could not be loaded. Please ensure that the class path contains the JDBC JAR supplied by the data base manufacturer. "
                    + e.getMessage());
            Logger.logException(e);
        }
        // Runs even when registration failed above; that failure then surfaces here as an
        // SQLException from the test.
        testConnection(jdbcConnId, dbConnection);
    }

    /**
     * The same as {@link #addPool}, but reads the required parameters from the
     * application server settings.
     */
    public void registerPool(String id, ServerConfig asc) throws IOException {

        String jdbcURL = asc.getDbUrlProtocolWithPrefix(id);
        Logger.logInfo("JDBC SCM connect to: " + jdbcURL);
        String user = asc.getDbUserNameOrFile(id);
        String password = asc.getDbPasswordOrFile(id);
        int maxConn = asc.getDbMaxConn(id);
        int idleTimeout = asc.getDbIdleTimeout(id);
        int checkoutTimeout = asc.getDbCheckoutTimeout(id);
        int connectionTimeLimit = asc.getDbConnectionTimeLimit(id);
        int maxCheckout = asc.getDbMaxCheckout(id);
        boolean cacheStatements = asc.isDbCacheStatements(id);
        int maxCacheSize = asc.getDbMaxStatementCache(id);
        int rowPrefetch = asc.getDbPreFetchSize(id);
        boolean tracing = asc.isDbconTracing();


        // The checkout timeout goes into the pool's unusedLimit and connectionTimeLimit becomes
        // maxAge; the order of these arguments must match the addPool signature.
        addPool(id, jdbcURL, user, password, maxConn, idleTimeout, checkoutTimeout, connectionTimeLimit, maxCheckout,
                rowPrefetch, cacheStatements, maxCacheSize, tracing, asc);


    }

    /**
     * Adds a new ConnectionPool to the pool manager (with statement caching etc.).
     *
     * @param name               The symbolic name of the pool, used to look it up
     *                           when a connection is requested.
     * @param jdbcURL            The JDBC URL to connect to. See the JDBC
     *                           documentation of your data source for help.
     * @param user               The user name for connecting to your database.
     * @param password           The password for connecting to your database.
     * @param maxConn            The maximum number of live connections. If no
     *                           further connection is available and the pool can't
     *                           create more connections without exceeding this
     *                           number, the caller waits until a connection is
     *                           returned.
     * @param maxIdle            The idle age limit in seconds. Pooled connections
     *                           idle for longer are closed instead of being reused.
     * @param unusedLimit        Passed on to the pool.
     * @param maxAge             The maximum age of a connection in seconds. After
     *                           that the connection gets closed. 0 means no limit.
     * @param maxCheckCounter    The maximum number of checkouts of a connection
     *                           from the pool. After this number of uses the
     *                           connection gets closed. 0 means no limit.
     * @param rowPrefetch        The default row prefetch for Oracle connections.
     * @param lastStatementCache Default setting for statement caching.
     * @param maxCacheSize       Determines how many different SQL statements the
     *                           cache will store.
     * @param historyEnabled     If set true, the pool will keep a history of the
     *                           connection, how often it was fetched, etc.
     * @param asc                The application server settings.
     */

    public void addPool(String name, String jdbcURL, String user, String password, int maxConn, int maxIdle,
                        int unusedLimit, int maxAge, int maxCheckCounter, int rowPrefetch, boolean lastStatementCache,
                        int maxCacheSize, boolean historyEnabled, ServerConfig asc) {

        // The constructor takes maxCheckCounter before maxAge, the reverse of this method's
        // parameter order.
        ConnectionPool pool = new ConnectionPool(name, jdbcURL, user, password, maxConn, maxIdle, unusedLimit,
                maxCheckCounter, maxAge, asc);
        pool.setStatementCaching(lastStatementCache);
        pool.setMaxCacheSize(maxCacheSize);
        pool.setRowPrefetch(rowPrefetch);
        if (historyEnabled) {
            pool.enableHistory();
        }
        putPool(pool);
    }

    /**
     * Internal: synchronized putting of a pool into the pool manager's HashMap
     */
    private synchronized final void putPool(ConnectionPool pool) {
        // Registering the same alias again replaces the earlier pool; connections already handed
        // out keep referring to the old one.
        pools.put(pool.getAlias(), pool);
    }

    /**
     * Makes a test connection. It is opened and immediately returned to the pool.
     * This procedure does also bring the JDBC parameters into the log.
     */
    public static boolean testConnection(String jdbcConnectionId, DbConnection dbConnection) throws SQLException {
        try {
            PooledConnection conn = dbConnection.getConnection();
            Logger.logTrace("JDBC SCM Init - test connection obtained");
            DatabaseMetaData dmd = conn.getMetaData();
            Logger.logInfo("JDBC SCM " + jdbcConnectionId + " driver name: " + dmd.getDriverName());
            Logger.logInfo("JDBC SCM " + jdbcConnectionId + " driver version: " + dmd.getDriverVersion());
            int maxConns = dmd.getMaxConnections();
            Logger.logInfo("JDBC SCM " + jdbcConnectionId + " driver max connections: "
                    + (maxConns == 0 ? "unlimited" : String.valueOf(maxConns)));
            Logger.logInfo("JDBC SCM " + jdbcConnectionId + " driver default transaction isolation: "
                    + dmd.getDefaultTransactionIsolation());
            Logger.logInfo("JDBC SCM " + jdbcConnectionId + " driver max Index Length: " + dmd.getMaxIndexLength());

            // The test connection is returned to its pool, so it stays available as the first idle
            // connection.
            conn.returnToPool();
            Logger.logTrace("JDBC SCM " + jdbcConnectionId + " Init - test connection closed");
            // This is the URL form that getConnection accepts to look up this pool by its ID.
            String urlTest = "jdbc:welroren:pool:" + jdbcConnectionId;
            Logger.logInfo("JDBC SCM " + jdbcConnectionId + " tested OK, returned to connection pool: " + urlTest);
            return true;
        } catch (SQLException e1) {
            Logger.logException(e1);
            Logger.logError("JDBC SCM SQLException test connection: " + e1);
            // The new exception keeps the SQL state and vendor code of the original, so callers
            // can still tell failure causes apart.
            throw new SQLException("Test of data base connection identifier \"" + jdbcConnectionId
                    + "\" not successful: " + e1.getMessage(), e1.getSQLState(), e1.getErrorCode());
        }
    }

    /**
     * Gets the pool with the given name.
     *
     * @param alias The name of the pool, case sensitive.
     * @throws SQLException if no pool with this name exists.
     */

    public ConnectionPool getPool(String alias) throws SQLException {
        ConnectionPool pool = pools.get(alias);
        // A null alias also ends here, since HashMap.get(null) returns null when no such key
        // exists.
        if (pool == null)
            throw new SQLException("SecConnectionPool for alias \"" + alias + "\" not found.");

        return pool;
    }

    /**
     * This is a convenience method for calling a connection from the appropriate
     * connection pool. The URL has to start with "jdbc:welroren:pool:", the
     * rest is the name of the pool from which the connection will be returned.
     *
     * @param url One of the URLs with the prefix "jdbc:welroren:pool:".
     * @return the connection, or null if the URL has a different prefix.
     */
    public PooledConnection getConnection(String url, AbstractSqlDatabase db) throws SQLException {
        // Other URLs are not for this manager, so null is returned instead of throwing, letting
        // the caller try another source.
        if (!url.startsWith("jdbc:welroren:pool:")) {
            return null;
        }

        // check if a pool name is given
        if (url.length() == "jdbc:welroren:pool:".length()) {
            throw new SQLException("Invalid URL: " + url + " -- No alias given");
        }

        String alias = url.substring("jdbc:welroren:pool:".length());

        if (debug) {
            Logger.logDump("SecConnectionPool \"" + alias + "\": SecConnectionManager: getConnection()");
        }

        return getPool(alias).getConnection(db);
    }


    /**
     * Creates a new connection with the given credentials, using the settings of
     * the pool of the database's connection ID.
     *
     * @param url      The JDBC URL to connect to
     * @param db       The database whose connection ID selects the pool
     * @param user     Database connection User name to be used for over riding the one specified at pool configuration
     * @param password Database connection password to be used for over riding the one specified at pool
     *                 configuration
     * @return a PooledConnection wrapping the newly created connection, which does not belong to any pool
     * @throws SQLException if the pool is not found or the connection can't be created.
     */
    public PooledConnection getConnectionWithCredentials(String url, AbstractSqlDatabase db, String user,
                                                         String password) throws SQLException {
        String alias = db.getConnectionId();
        Logger.logVerbose("SecConnectionManager: getConnection() for database ID " + alias + " with JDBC URL " + url
                + " for user '" + user + "'.");
        ConnectionPool pool = getPool(alias);
        Connection conn = pool.connectWithUser(url, db, user, password);
        // A null pool and counter 0 mark this connection as unpooled; it is created fresh for the
        // given user and not taken from the idle list.
        return new PooledConnection(conn, null, 0, false);
    }

    /*
     * history
     */
    /**
     * Returns an Iterator for all ConnectionPool objects
     */
    public Iterator<ConnectionPool> getPools() {
        return pools.values().iterator();
    }

    /**
     * Returns a String describing the current pooling status, if instrumentation is
     * activated.
     */
    public String getPoolStatus() {
        String status = "";
        // Builds the text by string concatenation; returns an empty string when no pool exists or
        // no history was recorded.
        for (Iterator<ConnectionPool> it = getPools(); it.hasNext(); ) {
            ConnectionPool p = it.next();
            status += p.getHistory();
        }
        return status;
    }

}
