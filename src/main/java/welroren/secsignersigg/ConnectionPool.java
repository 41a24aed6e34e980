package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.driver.OracleConnection;

import welroren.common.PropertyUtil;

/**
 * Builds a Class containing JDBC connections that can be reused by the
 * application. It will also give the application more than one connection.
 */

public class ConnectionPool {

	/**
	 * The underlying connection pool data source. If set, physical database
	 * connections are fetched from it instead of the DriverManager.
	 */
	private ConnectionPoolDataSource dataSource;

	/*
	 * fields set at construction time
	 */
	private String connectionPoolVersion;

	/** Name of this ConnectionPool for addressing it in the PoolManager */
	private String alias;

	/** Parameter for the DriverManager: The JDBC URL to connect to */
	private String url;

	/** Parameter for the DriverManager: The user name for connecting */
	private String user;

	/** Parameter for the DriverManager: The password for connection */
	private String password;

	/**
	 * Maximum number of live connections.
	 */
	private int maxConnections;

	/**
	 * Idle age limit in seconds. A pooled connection idle for longer is closed
	 * instead of being reused.
	 */
	private int maxIdle;

	/*
	 * Set at construction time; not evaluated by the pool.
	 */
	private int unusedLimit;

	/** Maximum number checkout of a connection fromm the pool */
	private int maxCheckCounter;

	/**
	 * Maximum age of a pooled connection in seconds. if a pooled connection is
	 * checked out again after it's age is older than this limit, it gets closed
	 * instead of being reused
	 */
	private int maxAge;

	/** Default setting for statement caching on JDBC connections */
	private boolean statementCaching;

	/** Size of statement cache for JDBC connections, if activated */
	private int maxCacheSize;

	/**
	 * Size of row prefetch for JDBC connections (currently supported by Oracle
	 * only, will be ignored for all other data base drivers)
	 */
	private int rowPrefetch = -1;

	/*
	 * internal fields.
	 */
	/** The pooled connections */
	private LinkedList<PooledConnection> idleConnections = new LinkedList<>();

	/** The number of pooled connections, regardless of status */
	private int pooledCount;

	/** The number of pooled connections that are supposed to be active */
	private int activeCount;

	/** The number of all connections that have been created */
	private int createdCount;

	/** The number of all connections that have been fetched from pool */
	private int fetchCount;

	/** The number of MT fetchers that are waiting on this connection pool */
	private int waitCount;

	/** The number of MT fetchers currently active on this connection pool */
	private int currentFetchers;

	/**
	 * Counter used to number each created connection
	 */
	private int connectionCounter;

	/**
	 * instrumentation: here the pool stores how the connections have evolved over
	 * time. For each connection, a single String is stored within a HashMap. Each
	 * connection is identified by its description
	 */
	private HashMap<String, String> history = new HashMap<>();
	/**
	 * switch for activating instrumentation. If this is turned off the pool will
	 * not store any history
	 */
	private boolean historyEnabled;

	/**
	 * instrumentation: log the stack of the caller for each traced pool operation
	 */
	private boolean traceStackEnabled;

	/**
	 * While false, getConnection hands out no connection.
	 */
	private boolean active = true;
	
	private ServerConfig asc;
	
	/** Currently issued connections */
	private Collection<PooledConnection> inUse = new HashSet<>();
	
	int warnThreshold; // The count of pooled connections at which the reporting is started.
	int warnStep; // Every warnStep newly added connections will be reported.
	int lastWarnCount; // The last count the warning was given for.

	public ConnectionPool(final String alias, final String url, final String user, final String password,
			final int maxConnections, final int maxIdle, final int unusedLimit, final int maxCheckCounter,
			final int maxAge, final ServerConfig asc) {
		this.alias = alias;
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConnections = maxConnections;
		// Warning starts at two thirds of the maximum, e.g. maxConnections 30 gives (30 << 1) / 3
		// = 20.
		this.warnThreshold = (this.maxConnections << 1) / 3;
		// A warning is repeated every tenth of the maximum, e.g. 30 gives 3. Below 10 connections
		// this is 0, which turns off the stepped warnings in reportUsage.
		this.warnStep = this.maxConnections / 10;
		this.maxIdle = maxIdle;
		this.unusedLimit = unusedLimit;
		this.maxAge = maxAge;
		this.maxCheckCounter = maxCheckCounter;
		this.asc = asc;
		
		// Fixed per pool at construction; any version other than "1.0" makes getConnection use the
		// database's data source.
		this.connectionPoolVersion = asc.getDbConnectionPoolVersion(alias);
	}


	/** Name this ConnectionPool is addressed by (within a PoolManager) */
	public String getAlias() {
		return alias;
	}

	/**
	 * Will calls of the PooledConnection.prepareStatement() be passed to the
	 * underlying connection's cache?
	 */
	public boolean isStatementCaching() {
		return statementCaching;
	}

	/** Sets the default setting for JDBC Connection Statement Caching */
	public void setStatementCaching(boolean statementCaching) {
		this.statementCaching = statementCaching;
	}

	/** For JDBC Statement Caching (if used) */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	/** For JDBC Row Prefetching (Oracle only) */
	public void setRowPrefetch(int rowPrefetch) {
		this.rowPrefetch = rowPrefetch;
	}


	/**
	 * Retrieves a connection from the pool. If all connections are busy, the next
	 * one is returned as soon as it becomes free. Waiting threads are notified
	 * every time a connection is returned to or terminated by the pool.<br>
	 * Also note that the PooledConnection strictly spoken is not MT-capable.
	 * Synchronization of pooled connections is not considered to be the task of
	 * the pool but of the application.
	 */
	public synchronized PooledConnection getConnection(AbstractSqlDatabase db) throws SQLException {
		PooledConnection pooledCon = null;
		if (!active)
			throw new SQLException("SecConnectionPool \"" + alias + "\" is not active.");

		// Incremented before the loop because every path either returns a connection or throws; an
		// exception thrown in the loop leaves currentFetchers too high.
		fetchCount++; // don't return anything below...
		currentFetchers++;
		do {
			if (!idleConnections.isEmpty()) {
				// Idle connections are tried oldest first; each rejected one is terminated, so the
				// loop can empty the idle list and then retry creation on the next pass.
				while (!idleConnections.isEmpty()) {
					// A broken connection is terminated and null is returned
					pooledCon = validateConnection(idleConnections.removeFirst(), db);
					// if is not broken it will return the Connection
					if (null != pooledCon) {
						break;
					}
				}
				if (historyEnabled) {
					if (pooledCon != null) {
						// instrumentation: don't store a trace message for connection that was broken
						// previously
						String knownHash = pooledCon.getDescription();
						String history = this.history.get(pooledCon.getDescription());
						Date fetchDate = new Date(System.currentTimeMillis());
						String addition = new String("\nfetched " + fetchDate);
						this.history.put(knownHash, history + addition);
						Logger.logDump("SecConnectionPool \"" + alias + "\": Fetching *again Connection: " + knownHash);
						if (traceStackEnabled) {
							try {
								throw new Exception("DEBUG Origin of Fetching *again");
							} catch (Exception e) {
								Logger.logException(e);
							}
						}

					}
				}
			} else if (activeCount < maxConnections) {
				// Can't know the exact status of the pooled
				// connections, so if anyone returns a connection,
				// someone might get notified though there is still no
				// free connection.

				if (!connectionPoolVersion.equals("1.0") && dataSource == null) {
					dataSource = db.getDataSource();
				}

				Connection js;

				// get new connection from driver manager
				if (dataSource == null) {
					Logger.logDump("Creating Connection from Driver");
					js = createConnection(db);
				}
				// get new connection from Connection Pool Data Source
				else {
					Logger.logDump("Creating Connection from ConnectionPoolDataSource");
					js = dataSource.getPooledConnection().getConnection();
				}

				// Default row prefetch, Oracle only
				if ((rowPrefetch > 0) && (js instanceof OracleConnection))
					((oracle.jdbc.OracleConnection) js).setDefaultRowPrefetch(rowPrefetch);

				// The order is initSession, afterConnect, then beforeRelease, so a new connection
				// goes through the same release preparation as a returned one.
				db.initSession(js);
				db.afterConnect(js);
				db.beforeRelease(js);

				connectionCounter++;

				// Called before activeCount is incremented; reportUsage counts the connection
				// about to be created as activeCount + 1.
				reportUsage(true, false);
				pooledCon = new PooledConnection(js, this, connectionCounter, true);

				// If DB statement tracing is switched on, the connection's history report is enabled
				if (asc.isDbconTracingStatementExecute())
					pooledCon.enableHistoryReport();

				inUse.add(pooledCon);

				createdCount++;
				// Only new connections raise activeCount; reused idle ones already count as
				// active, so idle connections count against maxConnections.
				activeCount++;

				if (historyEnabled) {
					Date fetchDate = new Date(pooledCon.creationTime);
					String s2 = new String("created " + fetchDate);
					history.put(pooledCon.getDescription(), s2);
					Logger.logDump("SecConnectionPool \"" + alias + "\": Fetched *New* Connection: "
							+ pooledCon.getDescription());
					Logger.logDump("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
					if (traceStackEnabled) {
						try {
							throw new Exception("DEBUG Origin of *New*");
						} catch (Exception e) {
							Logger.logException(e);
						}
					}

				}
			} else {
				/*
				 * throw away connections that have been closed but not returned to the pool
				 */
				if (pruneClosed()) {
					reportUsage(false, true);
					try {
						Logger.logDump("SecConnectionPool \"" + alias + "\": maxConn reached, waiting...");
						waitCount++;
						// An interrupt is swallowed and the loop retries, so a waiting fetcher
						// cannot be cancelled by interrupting it. waitCount is never lowered.
						wait();
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
			}
		} while (null == pooledCon);

		// In any case, set connection specific settings (default ones were once
		// passed on)
		pooledCon.setCacheStatements(this.statementCaching);
		pooledCon.setMaxCacheSize(this.maxCacheSize);
		pooledCon.setLabel(Thread.currentThread().getName());
		// Last access time is the checkout time, which describeInUse reports as "since".
		pooledCon.setLastAccessTime(System.currentTimeMillis());
		currentFetchers--;
		return pooledCon;
	}

	
	private final void reportUsage(boolean toCreate, boolean toWait) {
		String msg = "";
		int nextCount = activeCount + 1;
		// The warning state resets below the threshold so warnings start again after usage drops.
		// Example with a maximum of 30: threshold 20 and step 3 warn at 21, 24 and 27.
		if (nextCount < this.warnThreshold) this.lastWarnCount = 0;
		else if (this.warnThreshold >= 2 && this.warnStep >= 1 && nextCount > this.warnThreshold) {
			if (nextCount >= this.lastWarnCount + this.warnStep) {
				this.lastWarnCount = nextCount;
				msg = activeCount + " connection active.";
				if (toCreate) {
					msg += " Will try to create one connection more.";
				}
				msg += System.lineSeparator();
				msg += describeInUse();
			}
		}
		if (toWait) {
			msg += "Will need to wait... Maximum reached: " + this.maxConnections + " connections allowed."
					+ System.lineSeparator();
			msg += describeInUse();
		}
		if (!msg.isEmpty()) {
			Logger.logWarning(msg);
			if (Thread.currentThread() instanceof SecAppServerThread) {
				SecAppServerThread.applySetting("Too many DB connections open", msg, false);
			}
		}
	}


	public String describeInUse() {
		// The header shows connectionCounter, the number of connections ever created, not the size
		// of inUse.
		StringBuilder sb = new StringBuilder().append(this.connectionCounter);
		sb.append(" connections in use:").append(System.lineSeparator());
		// A sorted set orders the lines and also drops duplicate lines.
		SortedSet<String> lines = new TreeSet<>();
		for (PooledConnection conn : this.inUse) {
			Date d = new Date(conn.getLastAccessTime());
			// A new format is made per entry because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = newDateFormat();
			lines.add("Thread \"" + conn.getLabel() + "\" using \"" + conn.getDescription() + "\" since "
					+ sdf.format(d));
		}
		for (String line : lines) {
			sb.append(line).append(System.lineSeparator());
		}
		return sb.toString();
	}

	/**
	 * Returns an Iterator over the currently issued connections
	 */
	public Iterator<PooledConnection> getConnectionsInUse() {
		return inUse.iterator();
	}


	/**
	 * Iterates through the collection of issued, not yet returned to pool
	 * connections, and removes the first one that is already closed or whose
	 * state can't be read.
	 *
	 * @return True if no such connection was found; the caller then has to wait.
	 */
	private final boolean pruneClosed() {
		Iterator<PooledConnection> it = this.inUse.iterator();
		// Removes at most one connection per call and returns at once, so each pass of the fetch
		// loop drops a single closed connection.
		while (it.hasNext()) {
			PooledConnection conn = it.next();
			try {
				if (conn.isClosed()) {
					Logger.logVerbose("SecConnectionPool \"" + alias
							+ "\": closed Connection still in Pool will be removed: " + conn.getDescription());
					it.remove();
					return false;
				}
			} catch (SQLException e) {
				Logger.logError("SecConnectionPool \"" + alias + "\": Connection will be removed from Pool: "
						+ conn.getDescription());
				it.remove();
				return false;
			}
		}
		return true;
	}

	/**
	 * For performance improvement: To check if the connection in the pool can be
	 * used rather than fetching a new connection
	 *
	 * @return the connection, or null if it can't be used any more
	 */

	private final PooledConnection validateConnection(PooledConnection pooledCon, AbstractSqlDatabase db) {
		PooledConnection rtrn = pooledCon;
		long validateStart = System.nanoTime();
		// Unless the database is busy, the connection is checked by querying the
		// table "SecPKIDBVersion".

		if (!db.isBusy()) {
			try {
				db.executeEmptyQuery(pooledCon.createStatement(), "SecPKIDBVersion");
			} catch (SQLException e1) {
				rtrn = null;
				Logger.logTrace("Connection " + pooledCon
						+ " failed after fetching from Pool and will no longer be used. Exception: " + e1.getMessage());
			}
		}

		long validateEnd = System.nanoTime();
		Logger.logDump("Checking for the presence of Version table took " + ((validateEnd - validateStart) / 1E06)
				+ " miliseconds.");

		if (null != rtrn) {
			// Age of the connection
			long connAge = pooledCon.getAge();
			Logger.logDump("Connection " + pooledCon + " Age: " + connAge / 1000);
			// Every checkout counts as a use, so the use count is raised even if the connection is
			// terminated right afterwards.
			int checkCounter = pooledCon.incrementUseCount();
			Logger.logDump("Connection " + pooledCon + " Check Counter: " + checkCounter);

			// Idle age of the connection
			long ageIdle = pooledCon.getCheckoutDuration();
			Logger.logDump("Connection " + pooledCon + " Age Idle: " + ageIdle);
			// The idle limit is checked first, then age, then use count; only the first limit
			// exceeded is given as the reason. Durations are in ms and the limits in seconds.
			if (ageIdle > 0 && (ageIdle / 1000 > this.maxIdle)) {
				try {
					terminate(" ( ageIdle = " + (ageIdle / 1000) + " Seconds)", pooledCon);
					rtrn = null;
				} catch (SQLException e) {
					rtrn = null;
					Logger.logError("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			} else if (this.maxAge > 0 && (connAge / 1000 > this.maxAge)) {
				try {
					terminate(" ( age = " + (connAge / 1000) + " Seconds)", pooledCon);
					rtrn = null;
				} catch (SQLException e) {
					rtrn = null;
					Logger.logError("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			} else if (this.maxCheckCounter > 0 && (checkCounter > this.maxCheckCounter)) {
				try {
					terminate(" ( checkCounter = " + checkCounter + ")", pooledCon);
					rtrn = null;
				} catch (SQLException e) {
					rtrn = null;
					Logger.logInfo("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			}

			// The Connection seems to be OK but...
			else {
				try {
					if (pooledCon.isClosed()) {
						// An already closed connection is removed from the pool.
						Logger.logDump(
								"SecConnectionPool \"" + alias + "\": remove from pool already closed Connection: "
										+ pooledCon.getDescription());
						rtrn = null;
						// A closed connection is not passed to terminate, so the counters are
						// lowered here instead; only this path lowers pooledCount.
						activeCount--;
						pooledCount--;
					}
				} catch (SQLException e) {
					rtrn = null;
					Logger.logError("SecConnectionPool \"" + alias + "\": " + e.getMessage());
				}
			}
		} else {
			try {
				terminate("Checking for the presence of Version table failed.", pooledCon);
			} catch (SQLException e) {
				Logger.logError("ERROR: SecConnectionPool \"" + alias + "\": " + e.getMessage());
			}
		}

		return rtrn;
	}

	/**
	 * Actually creates a new connection to the database, through the DriverManager
	 * with the specified parameters
	 *
	 * @return the newly created connection
	 */
	final Connection createConnection(AbstractSqlDatabase db) throws SQLException {
		long t = System.currentTimeMillis();

		PropertyUtil props = buildProperties(db, user, password);
		db.applySslProperties(this.asc, this.alias, props);

		Connection conn = DriverManager.getConnection(this.url, props);
		t = System.currentTimeMillis() - t;
		Logger.logDump("SecConnectionPool \"" + alias + "\": Created the new connection \"" + conn.toString()
				+ "\" in " + t + " milli seconds.");
		String message = "It took the JDBC driver " + t + " milli seconds to create a new database connection.";
		// The creation time is logged at higher levels as it grows: over 500 ms as a warning, over
		// 150 as info, over 50 as trace.
		if (t > 500)
			Logger.logWarning(message);
		else if (t > 150)
			Logger.logInfo(message);
		else if (t > 50)
			Logger.logTrace(message);
		return conn;
	}

	/**
	 * Creates a connection, which does not get returned to the pool. Only the
	 * provided JDBC URL, username and password will be different.
	 *
	 * @param jdbcURL  The JDBC URL to connect to
	 * @param db       The database the connection is made for
	 * @param user     The database user name for getting the connection
	 * @param password The password for that user
	 *
	 * @return A non-pooled connection with the given username and password
	 */
	public Connection connectWithUser(String jdbcURL, AbstractSqlDatabase db, String user, String password)
			throws SQLException {
		PropertyUtil props = buildProperties(db, user, password);
		db.applySslProperties(this.asc, this.alias, props);

		Connection conn = DriverManager.getConnection(jdbcURL, props);

		Logger.logVerbose(
				"SecConnectionPool \"" + alias + "\": Created a new connection for user '" + user + "': " + conn.toString());

		return conn;
	}
	
	/**
	 * Creates the properties to construct the database connection with
	 */
	private static PropertyUtil buildProperties(AbstractSqlDatabase db, String user, String password) throws SQLException {
		PropertyUtil props = new PropertyUtil();
		if (user != null) {
			props.setProperty("user", user);
		} else {
			// A null user fails for a database whose supportsGeneratedKeys returns false;
			// otherwise an empty user is sent.
			if (!db.supportsGeneratedKeys()) {
				throw new SQLException("Database Username not set in properties.");
			} else {
				Logger.logWarning("Database Username not set in properties. Setting Username to an empty string." + db.getDialectSuffix());
				props.setProperty("user", "");
			}
		}

		if (password != null) {
			props.setProperty("password", password);
		} else {
			// A null password fails for a database whose supportsSchemaSwitch returns false;
			// otherwise an empty password is sent.
			if (!db.supportsSchemaSwitch()) {
				throw new SQLException("Database Password not set in properties.");
			} else {
				Logger.logWarning("Database Password not set in properties. Setting Password to an empty string." + db.getDialectSuffix());
				props.setProperty("password", "");
			}
		}
		return props;
	}

	/**
	 * Returns an opened connection to the pool.
	 * <p>
	 * Connections that are no longer active are not returned to the pool but
	 * will be closed.
	 */
	public synchronized void returnConnection(PooledConnection pooledCon) throws SQLException {
		// A connection released twice (ClassNotFoundRequest does so) goes back to the pool once.
		if (idleConnections.contains(pooledCon))
			return;
		// Records the end of the checkout, so idle time is measured from now for the next fetch.
		pooledCon.markCheckedOut();

		if (pooledCon.isActive()) {

			// Rollback any transaction pending before returning to pool
			Logger.logDump("SecConnectionPool \"" + alias
					+ "\": rollback pending statements before Return to pool Connection: "
					+ pooledCon.getDescription());
			// Rolling back before reuse keeps a next borrower from seeing or committing the
			// previous borrower's open transaction. A failed rollback leaves the connection
			// inactive, so it is terminated rather than left counted as active.
			try {
				pooledCon.rollback();
			} catch (SQLException e) {
				terminate("Rollback failed", pooledCon);
				throw e;
			}
			// Back in auto-commit mode: DbConnection.getConnection takes a connection that is not as one with a
			// pending transaction, rolls it back and logs it.
			pooledCon.setAutoCommit(true);
			
			// Reset the statement cache of the pooled connection before returning it to pool
			pooledCon.clearStatementCache();
			
			// Added to the end while fetches take from the front, so the idle list is FIFO and all
			// idle connections get reused evenly. The connection stays in inUse.
			idleConnections.addLast(pooledCon); // return to stack
			// instrumentation
			if (historyEnabled) {
				Date fetchDate = new Date(System.currentTimeMillis());
				String s2 = new String("\nreturned " + fetchDate);
				// put replaces the earlier history entry for this connection rather than appending
				// to it.
				history.put(pooledCon.getDescription(), s2);
				Logger.logDump(
						"SecConnectionPool \"" + alias + "\": Return to pool Connection: " + pooledCon.getDescription());
				Logger.logDump("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
				logSessionCount();
				if (traceStackEnabled) {
					try {
						throw new Exception("DEBUG Origin of Return to Pool");
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			}
			// Wakes every waiter; each rechecks the idle list and counters because only one of
			// them can take this connection.
			notifyAll(); // notify the waiting threads that a connection was returned
		} else {
			// connection not active
			terminate("Connection no longer reusable", pooledCon);
		}

	}

	/**
	 * Terminates a PooledConnection instead of returning it to the pool.
	 */
	public synchronized void terminate(String reason, PooledConnection inUseConnection) throws SQLException {
		Logger.logDump("SecConnectionPool \"" + alias + "\": Terminating Connection: "
				+ inUseConnection.getDescription() + " Reason: " + reason);
		// not return this one to the pool but rather close it.
		inUse.remove(inUseConnection);
		activeCount--;
		// instrumentation
		if (historyEnabled) {
			Date fetchDate = new Date(System.currentTimeMillis());
			String s2 = new String("\nreturned " + fetchDate);
			history.put(inUseConnection.getDescription(), s2);
			Logger.logDump("SecConnectionPool \"" + alias + "\": Active Connection: Count: " + activeCount);
			logSessionCount();
			if (traceStackEnabled) {
				try {
					throw new Exception("DEBUG Origin of Terminating");
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}

		// Rolls back any pending modifications of this connection
		String type = asc.getDbType(this.alias);
		// The type is read from settings on every termination.
		try {
			if (!type.isEmpty() || type.startsWith("db2")) {
				inUseConnection.rollback();
			}
		} finally {
			// PCon will not return to the pool, instead it will be closed.
			inUseConnection.getConnection().close();
			// Notify the waiting threads that a connection was terminated
			notifyAll();
		}

	}

	/**
	 * Instrumentation, for tracing the number of sessions and analizing session
	 * leakage. Logs the number of sessions of the pool's user by executing a query
	 * on the table V$SESSION with the configured admin user. Called when history
	 * is enabled.
	 */
	private final void logSessionCount() {

		String type = asc.getDbType(this.alias);
		// The type is read from settings on every call.
		if (!type.isEmpty() || type.equals("oracle")) {

			String adminUser = asc.getDbAdminUser(this.alias);

			if (!adminUser.isEmpty()) {
				String adminPassword = asc.getDbAdminPassword(this.alias);

				String adminStmt = "select count(*) from v$session where username = ?";
				try {
					PropertyUtil props = new PropertyUtil();
					props.setProperty("user", adminUser);
					props.setProperty("password", adminPassword);
					// Opens a separate admin connection on every call; it is not counted by the
					// pool.
					Connection adminCon = DriverManager.getConnection(url, props);
					try {
						PooledConnection adminPpC = new PooledConnection(adminCon, this, connectionCounter, true);
						PreparedStatement p = adminPpC.prepareStatement(adminStmt);
						// The user name is uppercased to match how v$session stores user names.
						p.setString(1, user.toUpperCase());
						ResultSet r = p.executeQuery();
						if (r.next()) {
							int count = r.getInt(1);
							Logger.logDump("Database reports " + count + " Connections for User \"" + this.user + "\".");
						}
					} finally {
						adminCon.close();
					}
				} catch (SQLException e) {
					Logger.logDump("*** Pool Tracing Error *** with Statement \"" + adminStmt + "\" and User \""
							+ adminUser + "\".");
				}
			}
		}
	}

	/**
	 * Rolls back a connection from the pool.
	 */
	public synchronized void rollbackConnection(PooledConnection pooledCon) throws SQLException {
		try {
			// in auto-commit mode (an idle connection) there is nothing to roll back
			if (!pooledCon.getConnection().getAutoCommit())
				pooledCon.getConnection().rollback();
		} catch (SQLException e) {
			pooledCon.setActive(false);
			// A failed rollback marks the connection inactive, so returnConnection later
			// terminates it instead of pooling it.
			if (historyEnabled) {
				Logger.logDump(
						"SecConnectionPool \"" + alias + "\": Error in rollback Connection " + pooledCon.getDescription());
				Logger.logDump("SecConnectionPool \"" + alias + "\": Active Connections: " + activeCount);
			}
			throw e;
		}
	}

	/*
	 * instrumentation
	 */

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * How many connections are currently stored in the pool?
	 */
	public int getPooledCount() {
		return pooledCount;
	}

	/**
	 * Activates instrumentation: the pool keeps a history of its connections.
	 */
	public void enableHistory() {
		historyEnabled = true;
	}

	/**
	 * Returns a String describing opening and closing times of the pooled
	 * connections
	 */
	public String getHistory() {
		return history.toString();
	}

	/**
	 * Gives evidence if historyEnabled is set true
	 */
	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	private static SimpleDateFormat newDateFormat() {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	/**
	 * Return the maximum number of live connections.
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * Returns the number of the currently active connections.
	 */
	public int getActiveCount() {
		return activeCount;
	}


	/**
	 * 
	 * @return The number of current threads that use the Connection Pool
	 */
	public int getFetchCount() {
		// Returns the number of fetchers currently inside getConnection, not the total fetch
		// count.
		return currentFetchers;
	}

	/**
	 * Returns the number of fetchers that waited on this pool for a free connection.
	 */
	public int getWaitingThreadCount() {
		return waitCount;
	}

}
