package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * Delegate class responsible to open / close connections to any database
 *
 */
public class DbConnection {

    /**
     * Stays null until configure() runs; getConnectionFor, registerConnection and fetchConnection
     * read it, so configure must be called first.
     */
    private ServerConfig props;
    /**
     * Keys are con.toString(). registerConnection adds them and releaseConnection removes them, so
     * removal only matches if toString() stays the same while the connection is held.
     */
    private Set<String> activeKeys = new HashSet<String>();
    /**
     * Stays null with the no-argument constructor, and every method here that reads the owner then
     * throws NullPointerException.
     */
    private AbstractSqlDatabase owner;

    /**
     * Constructor without owner.
     */
    public DbConnection() {
        // default
    }

    /**
     * Constructor.
     * @param owner The database class that gets the delegate.
     */
    public DbConnection(AbstractSqlDatabase owner) {
        this.owner = owner;
        // A null owner fails here with NullPointerException.
        this.owner.logDebug("JDBC: DBConnection created for " + this.owner.getClass().getName(), 1);
    }

    /**
     * Initialize configuration of this connection and register it with the connection manager.
     * @param props The property set to read the configuration from.
     * @param pmClassName Name under which the configuration is read and the connection is registered.
     * @throws SQLException Could not get connection information from the property set.
     */
    public void configure(ServerConfig props, String pmClassName)
                    throws SQLException {

        this.props = props;

        // Lowercased and trimmed before every lookup and before pool registration, so " MyDb" and
        // "mydb" read the same settings.
        pmClassName = pmClassName.toLowerCase().trim();

        // Connection Pool version is logged only if it is not 1.0
        String poolVersion = props.getDbConnectionPoolVersion(pmClassName);
        if (!poolVersion.equals("1.0")) {
           Logger.logInfo(pmClassName + ".ConnectionPoolVersion=" + poolVersion);
        }

       
        // Log the connection parameters.
        String protocol = props.getDbUrlProtocol(pmClassName);
        Logger.logInfo("JDBC: "+pmClassName + ".URLProtocol=" + protocol);

        String schema = props.getDbSchema(pmClassName);
        Logger.logInfo("JDBC: "+pmClassName + ".Schema=" + schema);

        String user = props.getDbUserName(pmClassName);
        Logger.logInfo("JDBC: "+pmClassName + ".UserName=" + user);

        // Called only after props is stored and logged, and it registers this delegate with the
        // singleton manager.
        ConnectionManager.getInstance().initPool(pmClassName, this, props);
    }

    /**
     * Get a pooled connection for the owner's connection ID with auto commit switched off.
     * @return The connection, or null if a pending transaction could not be rolled back.
     * @throws SQLException When no connection could be obtained.
     */
    public PooledConnection getConnection() throws SQLException {
    
        // With a null connection this only writes the tracing dump and adds nothing to activeKeys.
        registerConnection(null, null);                // In case of debugging, log active connections before the fetch
            
        // The pool URL uses the lowercased ID, but fetchConnection reads the attempt settings
        // under the ID as given.
        String protocol = "jdbc:welroren:pool:" + owner.getConnectionId().toLowerCase();
        PooledConnection con = fetchConnection( owner.getConnectionId(), protocol );
                
        if (null != con) {
            // check that no transaction is pending - otherwise rollback
            
            if (!con.getAutoCommit()) {
                // A pooled connection with auto commit already off may still hold another caller's
                // transaction, so the owner's error handling runs before reuse.
                try {
                    // rollback due to autocommit problem
                    owner.handleError(con, new Exception("Rollback due to: DBConnection found connnection with setAutoCommit \"false\"."));
                    con.setAutoCommit(true);
                    
                } catch (SQLException e) {
                    // On failure this returns null instead of throwing, so callers must check for
                    // null.
                    con = null;
                    Logger.logException(e);
                    Logger.logError("Rollback failed due to: " + e.getMessage());                    
                }
            }
            if (null != con) {
                // Every connection handed out has auto commit off; the caller has to commit or
                // roll back.
                con.setAutoCommit(false);

                // The false is passed as the owner's second argument; in SybaseDialect that means
                // a schema mismatch is only logged.
                owner.setAutoCommitMode(con, false);
            }
        }                
              
        return con;
    }

    /**
     * Get a connection using the owner's URL protocol with prefix.
     *
     * @param pool An exactly specified pool.
     * @param url A URL to be used to open a connection.
     * @return The connection.
     * @throws SQLException Some error has occurred when retrieving the connection.
     */
    public PooledConnection getConnectionFor(String pool, String url) throws SQLException {
        // Reads props, so configure() must have run.
        String protocol = props.getDbUrlProtocolWithPrefix(owner.getConnectionId());
        return ConnectionManager.getInstance().getConnectionWithCredentials(protocol, this.owner, pool, url);
    }

    /**
     * Get a connection using the owner's dialect name.
     * @param pool The pool.
     * @param url DB connection URL.
     * @return A PooledConnection instance.
     * @throws SQLException When the connection could not be obtained.
     */
    public PooledConnection getPooledConnection(String pool, String url) throws SQLException {
        // The dialect name is the manager key; for SybaseDialect it is
        // "jdbc:sybase:Tds:<host>:<port>".
        return ConnectionManager.getInstance().getConnectionWithCredentials(
            owner.getDialectName(), this.owner, pool, url);
    }

    /**
     * Release the connection and make it available for use again
     * @param con A previously allocated connection.
     */
    public void releaseConnection(Connection con) {
        if (null != con) {
            // The cast on the next line means any Connection not from this pool throws
            // ClassCastException, which is not caught.
            activeKeys.remove(con.toString());

            try {
                ((PooledConnection) con).returnToPool();
            } catch (SQLException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Closes a PreparedStatement, falling back to a plain close if the cached close fails.
     * @param pst The PreparedStatement
     */
    public static void closeStatement(PreparedStatement pst) {
        if (pst != null) {
            // Only an SQLException from the cached close leads to the plain close; anything other
            // than a CachedPreparedStatement throws ClassCastException first.
            try {
                // Close the cached statement (after being returned to the pool)
                ((CachedPreparedStatement) pst).close();
            } catch (SQLException e) {
                Logger.logException(e);

                Logger.logDump("DBConnection: PreparedStatement is not SecPreparedStatement or due to some error cannot be returned to Pool: " + pst.getClass());

                try { 
                    pst.close();                
                } catch (SQLException ex) {
                    Logger.logTrace("DBConnection: Prepared Statement close failed.");
                }
            }           
        }
    }

    /**
     * Returns the connection manager singleton.
     * @return The ConnectionManager instance.
     */
    public static ConnectionManager getPoolManager() {
        return ConnectionManager.getInstance();
    }
    
    /**
     * Records a fetched connection and, if connection tracing is on, logs the idle connection count of each pool.
     *
     * @param con The fetched connection. OK to be NULL.
     * @param pl The connection manager the connection was obtained from, or NULL.
     */
    public void registerConnection (PooledConnection con,
                                     ConnectionManager pl) {
        if (con != null ) {
            activeKeys.add(con.toString());
            // The dump is only written when a connection is passed without a manager;
            // fetchConnection always passes one.
            if (null == pl) {
                Logger.logDump("Fetched Connection: " + con);
            }

            if (owner instanceof MySqlDialect) {
                ((MySqlDialect)owner).logSessionSqlMode(con);
            }
        }

        // log non-active connection counts of SecConnectionPool 's
        if (props.isDbconTracing())
        {
            Iterator<ConnectionPool> pools = ConnectionManager.getInstance().getPools();
            while (pools.hasNext()) {
                ConnectionPool currentPool = pools.next();
                Logger.logDump("SecConnectionPool \""+ currentPool.getAlias() +
                         "\": Non-active (waiting in Pool) Connection: Count: " +
                         currentPool.getPooledCount());
            }

        }
    }

    /**
     * Fetch a connection from the connection pool, retrying up to the configured number of attempts.
     *
     * @param drvClassName Name to read the attempt settings for.
     * @param protocol JDBC connection protocol URL.
     * @return The connection.
     * @throws SQLException When no connection could be obtained.
     */
    public PooledConnection fetchConnection (String drvClassName,
                   String protocol) throws SQLException {
        ConnectionManager pl = ConnectionManager.getInstance();
        PooledConnection con = null;

        // Example: 3 attempts with a 5000 ms pause gives up to 2 sleeps (10 s) before the last
        // error is rethrown.
        int nAttempts = props.getDbMaxAttempts(drvClassName);
        long waitTime = props.getDbAttemptPause(drvClassName);
        boolean opened = false;
        // With nAttempts below 1 no attempt is made and null is returned.
        for (int i = 1; false == opened && i <= nAttempts; i++) {
            try {
                con = pl.getConnection(protocol, this.owner);
                registerConnection (con, pl);   // Log all active connections.
                opened = true;
            } catch (SQLException e) {
                Logger.logInfo(e.getMessage());
                // Errors the owner marks as ignorable are rethrown at once without retrying.
                if (owner.isIgnorable(e)) {
                    Logger.logWarning("Invalid database user name or password: " + e.getMessage());
                    throw e;
                } else if (nAttempts > 1) {
                    Logger.logWarning("Get Connection failed. Attempt " + i +
                            " / " + nAttempts + " : " + e);                    
                    if (i < nAttempts) {
                        // Integer division: a 1500 ms pause is logged as "1 seconds".
                        Logger.logWarning("Get Connection failed. Sleeping " + waitTime / 1000 + " seconds before next attempt.");
                        try {
                            Thread.sleep(waitTime);
                        } catch (InterruptedException ex) {                           
                            // The interrupt is logged and swallowed and the retry loop goes on;
                            // the thread's interrupted flag is left cleared.
                            Logger.logException(ex);
                        }
                    } else {
                        Logger.logError("Get Connection failed. Giving up after " + nAttempts + " attempts.");
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }

        return con;
    }

    /**
     * @param url The pool URL.
     * @return Whether the pool is empty; false if it cannot be found.
     */
    public static boolean isPoolEmpty(String url) {

        try {
            // An SQLException from the lookup also yields false, so false does not prove the pool
            // holds connections.
            return ConnectionManager.getInstance().getPool(url).getPooledCount() == 0;
        } catch (SQLException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * @param url The pool URL.
     * @param suspended Value passed to the pool's setActive().
     */
    public static void setPoolActive(String url, boolean suspended) {
        try {
            // The flag goes unchanged to setActive.
            ConnectionManager.getInstance().getPool(url).setActive(suspended);
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

}
