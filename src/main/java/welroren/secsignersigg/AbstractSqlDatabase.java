package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * Base of the SQL dialects. One instance stands for one configured connection ID: it reads the
 * connection's settings, opens and returns pooled connections through its DbConnection, builds
 * the DAOs' statements and binds their values. The dialects override the hooks where their
 * database differs from standard SQL.
 */
public abstract class AbstractSqlDatabase implements ConnectionOwner, DbOperations {

	/** Type codes of bindParameter and bindNull, as the dialects switch on them. */
	public static final int TYPE_STRING = 4;
	public static final int TYPE_DATE = 5;
	public static final int TYPE_BYTES = 6;

	private final ServerConfig config;
	private final RequestContext context;
	private final String connectionId;
	private final String dbType;
	private DbConnection dbConnection;
	private boolean busy;

	/**
	 * The connection's "nolock" setting: the dialects then read locked or dirty-read objects
	 * without waiting for locks.
	 */
	protected boolean configFlag;

	/**
	 * @param config the server settings that hold the connection's properties
	 * @param context the request context, may be null
	 * @param connectionId the connection ID, the prefix of the connection's properties
	 * @param dbType the configured database type
	 * @param initialize whether the connection pool is set up now; a dialect that passes false
	 *            calls initialize() itself once its database exists
	 */
	protected AbstractSqlDatabase(ServerConfig config, RequestContext context, String connectionId, String dbType,
			boolean initialize) throws SQLException, MalformedURLException, IOException {
		this.config = config;
		this.context = context;
		this.connectionId = connectionId;
		this.dbType = dbType;
		// This is read in the constructor, so it is set even when a dialect passes initialize
		// false and calls initialize() later.
		this.configFlag = config.isDbNoLock(connectionId);
		if (initialize)
			initialize(config, context, connectionId, dbType);
	}

	/**
	 * Registers the connection pool of this connection ID and logs the database version.
	 */
	protected void initialize(ServerConfig settings, RequestContext ctx, String connId, String type)
			throws SQLException {
		logAt("JDBC " + connId + ": initializing " + getClass().getSimpleName() + " for type " + type, 1, 20);
		dbConnection = new DbConnection(this);
		dbConnection.configure(settings, connId);
		String version = getDbVersion();
		// A null version skips the check. An unsupported version only logs a warning and the pool
		// stays in use.
		if (version != null && !isVersionAllowed(version))
			Logger.logWarning("JDBC " + connId + ": database version " + version + " is not supported.");
	}

	/**
	 * Creates the dialect of the connection's configured DBType, the types that ConnectionManager
	 * loads drivers for. A DB2 type naming "zos" or "as400" gets that platform's dialect, any
	 * other "db2..." type the one for Linux, UNIX and Windows.
	 */
	public static AbstractSqlDatabase create(ServerConfig settings, RequestContext ctx, String connectionId)
			throws SQLException, MalformedURLException, IOException {
		String type = settings.getDbType(connectionId);
		if (type == null)
			throw new SQLException("No DBType configured for connection ID \"" + connectionId + "\".");
		// Trimmed and lower-cased, so " Oracle " selects the "oracle" dialect.
		type = type.trim().toLowerCase();
		switch (type) {
		case "derby":
			return new DerbyDatabase(settings, ctx, connectionId, type);
		case "mariadb":
			return new MariaDbDatabase(settings, ctx, connectionId, type);
		case "mysql":
			return new MySqlDialect(settings, ctx, connectionId, type);
		case "oracle":
			return new OracleDatabase(settings, ctx, connectionId, type);
		case "postgresql":
			return new PostgresDatabase(settings, ctx, connectionId, type);
		case "sqlserver":
			return new SqlServerDialect(settings, ctx, connectionId, type);
		case "sybase":
			return new SybaseDialect(settings, ctx, connectionId, type);
		default:
			// The zos and as400 checks must come before the plain "db2" prefix, or every DB2 type
			// would get the LUW dialect; "db2zos" gives Db2ZosDialect, "db2" gives Db2LuwDialect.
			if (type.startsWith("db2") && type.contains("zos"))
				return new Db2ZosDialect(settings, ctx, connectionId, type);
			if (type.startsWith("db2") && type.contains("as400"))
				return new Db2As400Dialect(settings, ctx, connectionId, type);
			if (type.startsWith("db2"))
				return new Db2LuwDialect(settings, ctx, connectionId, type);
			throw new SQLException("Unknown DBType \"" + type + "\" for connection ID \"" + connectionId + "\".");
		}
	}

	public String getConnectionId() {
		return connectionId;
	}

	public ServerConfig getConfig() {
		return config;
	}

	protected RequestContext getContext() {
		return context;
	}

	/**
	 * @return the JDBC debug level of the settings; 0 logs only the level-0 messages
	 */
	public int getDebugLevel() {
		return config.getJdbcDebugLevel(0);
	}

	/**
	 * Logs the message with the given Logger level if the JDBC debug level reaches debugLevel.
	 */
	public void logAt(String message, int debugLevel, int logLevel) {
		if (getDebugLevel() >= debugLevel)
			Logger.logAt("JDBC " + connectionId + ": " + message, logLevel);
	}

	/**
	 * Logs a debug message if the JDBC debug level reaches debugLevel.
	 */
	public void logDebug(String message, int debugLevel) {
		if (getDebugLevel() >= debugLevel)
			Logger.logDebug("JDBC " + connectionId + ": " + message);
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * While busy, e.g. during a table import, the pool skips its validation query.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	// ------------------------------------------------------------------ connections

	/**
	 * @return a pooled connection with auto commit off
	 */
	public PooledConnection openConnection() throws SQLException {
		// A missing connection becomes an SQLException, so callers never get null.
		PooledConnection con = dbConnection.getConnection();
		if (con == null)
			throw new SQLException("No connection for connection ID " + connectionId);
		return con;
	}

	/**
	 * Returns the connection to its pool.
	 */
	public void closeConnection(Connection con) {
		dbConnection.releaseConnection(con);
	}

	/**
	 * Rolls back the connection after the error; a communication error discards the connection.
	 */
	@Override
	public void handleError(Connection con, Throwable e) {
		// A throwable that is no Exception is always logged. An ignorable exception is not logged,
		// but its connection is still rolled back.
		if (!(e instanceof Exception) || !isIgnorable((Exception) e))
			Logger.logException(e);
		if (con == null)
			return;
		try {
			con.rollback();
		} catch (SQLException re) {
			Logger.logError("JDBC " + connectionId + ": rollback failed: " + re.getMessage());
		}
		// The rollback is tried first. Only a pooled connection can be discarded here.
		if (isCommError(e) && con instanceof PooledConnection)
			((PooledConnection) con).destroy();
	}

	/**
	 * @return whether the configured user cannot log in
	 */
	public boolean isInvalidCredentials() {
		try (Connection con = ((PooledConnection) connectUser(config.getDbUserNameOrFile(connectionId),
				config.getDbPasswordOrFile(connectionId))).getConnection()) {
			// The connection is opened and closed at once. Any SQLException or IOException, a
			// network failure included, is reported as invalid credentials.
			return false;
		} catch (SQLException | IOException e) {
			logAt("login check: " + e.getMessage(), 0, 20);
			return true;
		}
	}

	/**
	 * @return an unpooled connection of the given user to this connection's URL
	 */
	public Connection connectUser(String user, String password) throws SQLException {
		return ConnectionManager.getInstance().getConnectionWithCredentials(config.getDbUrlProtocolWithPrefix(connectionId),
				this, user, password);
	}

	/**
	 * @return an unpooled connection of the given administrator to the server without a
	 *         database name, for creating the schema
	 */
	public Connection connectAdmin(String user, String password) throws SQLException {
		return ConnectionManager.getInstance().getConnectionWithCredentials(getJdbcUrlWithoutDatabaseName(), this, user,
				password);
	}

	/**
	 * Runs the validation query of the pool.
	 */
	public void executeEmptyQuery(Statement stmt, String tableName) throws SQLException {
		try {
			// "WHERE 1 = 0" returns no rows, so this only proves the table can be read. The
			// finally closes the caller's statement whether or not the query fails.
			stmt.executeQuery("SELECT COUNT(*) FROM " + quoteName(tableName) + " WHERE 1 = 0").close();
		} finally {
			stmt.close();
		}
	}

	protected ResultSet executeLoggedQuery(Statement stmt, String sql) throws SQLException {
		logAt(sql, 1, 20);
		return stmt.executeQuery(sql);
	}

	protected void executeStatementSql(Connection con, Statement stmt, String sql) throws SQLException {
		logAt(sql, 1, 20);
		stmt.execute(sql);
	}

	// ------------------------------------------------------------------ dialect hooks

	public abstract String getDialectName();

	public abstract String getDbProductName();

	public abstract ConnectionPoolDataSource getDataSource() throws SQLException;

	public abstract boolean isDatabaseEmpty() throws SQLException;

	protected abstract String getDbVersion();

	public int getTimeout() {
		return 0;
	}

	public int getDbTypeCode() {
		return 0;
	}

	public String getDialectSuffix() {
		return "";
	}

	public String getJdbcUrlWithoutDatabaseName() {
		String url = config.getDbUrlProtocolWithPrefix(connectionId);
		int slash = url.lastIndexOf('/');
		return slash > url.indexOf("//") + 1 ? url.substring(0, slash + 1) : url;
	}

	public boolean supportsGeneratedKeys() {
		return true;
	}

	public boolean supportsSchemaSwitch() {
		return true;
	}

	protected boolean isVersionAllowed(String dbVersion) {
		return true;
	}

	protected boolean isAutoUpdateAllowed() {
		return true;
	}

	protected void fillDescription(DatabaseInfo info) {
		info.setSchemaName(config.getDbSchema(connectionId));
	}

	/**
	 * Adds the driver's TLS properties of the connection; each dialect names its own.
	 */
	public void applySslProperties(ServerConfig settings, String connId, PropertyUtil props) {
	}

	public void afterConnect(Connection con) {
	}

	public void initSession(Connection con) {
	}

	public void beforeRelease(Connection con) throws SQLException {
	}

	public void setAutoCommitMode(Connection con, boolean mode) throws SQLException {
	}

	protected boolean isCommError(Throwable e) {
		return e instanceof java.sql.SQLNonTransientConnectionException;
	}

	public boolean isUniqueViolationError(Exception e) {
		// 23505 is the standard SQLState for a unique constraint violation.
		return e instanceof SQLException && "23505".equals(((SQLException) e).getSQLState());
	}

	protected boolean isIgnorable(Exception e) {
		return false;
	}

	public boolean isRetryable(Exception e) {
		return false;
	}

	public void createSchema(Connection con) throws SQLException, IOException {
		throw new SQLException(getDbProductName() + ": creating the schema is not supported.");
	}

	public void importScripts(String first, String second, Connection con) throws SQLException, IOException {
		throw new SQLException(getDbProductName() + ": importing scripts for a new user is not supported.");
	}

	public void dropTable(String tableName, Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			executeStatementSql(con, st, "DROP TABLE " + quoteName(tableName));
		}
	}

	public void renameTable(String tableName, String newName, Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			executeStatementSql(con, st, "ALTER TABLE " + quoteName(tableName) + " RENAME TO " + quoteName(newName));
		}
	}

	protected void onTableCheck(String tableName, Connection con) {
	}

	protected boolean hasExtraColumn(String tableName, String columnName) {
		return false;
	}

	protected void recoverManually() {
	}

	protected boolean backupDatabase(String[] dumpFiles, String backupDir) {
		return false;
	}

	// ------------------------------------------------------------------ names

	/**
	 * Quotes a name or a comma-separated list of names; standard SQL leaves them unquoted.
	 */
	public String quoteName(String name) {
		return name;
	}

	protected String getQuoteStart() {
		return "\"";
	}

	protected String getQuoteEnd() {
		return "\"";
	}

	public String toUpperCaseName(String name) {
		return name == null ? null : name.toUpperCase();
	}

	/**
	 * @return the name between the two quote strings
	 */
	protected String enclose(String name, String open, String close) {
		return open + name + close;
	}

	/**
	 * Encloses each name of a comma-separated list; "*" and names already enclosed stay.
	 */
	protected String wrapColumnList(String names, String open, String close) {
		StringBuilder sb = new StringBuilder();
		for (String n : names.split(",")) {
			String t = n.trim();
			if (sb.length() > 0)
				sb.append(", ");
			// "a, \"b\", *" becomes "\"a\", \"b\", *" with quote strings of '"'. The names are
			// trimmed and joined again with ", ".
			sb.append(t.equals("*") || t.startsWith(open) ? t : enclose(t, open, close));
		}
		return sb.toString();
	}

	/**
	 * @return the quoted id column of the object
	 */
	protected String resolveIdName(BusinessObject bo, String tableName) {
		return quoteName(bo.getIdName());
	}

	protected String mapColumnName(String tableName, String columnName) {
		return columnName;
	}

	protected String qualifySchema(String schema, String table) {
		return schema == null || schema.isEmpty() ? table : schema + "." + table;
	}

	protected String qualifyIfBo(String qualifiedEntityName, Object bo) {
		return quoteName(qualifiedEntityName);
	}

	protected String prefixSpace(String key) {
		return " " + key;
	}

	// ------------------------------------------------------------------ statements

	protected String readOnlyClause(BusinessObject bo) {
		return "";
	}

	protected String buildExtraClause(BusinessObject bo) {
		return "";
	}

	/**
	 * Appends the offset and the row limit of a select (rowOffset, rowLimit) in standard SQL, as
	 * PostgreSQL, Oracle, Derby and DB2 take them; 0 leaves either out.
	 */
	protected StringBuilder appendPaging(BusinessObject bo, StringBuilder sb) {
		// An offset of 20 and a limit of 10 give " OFFSET 20 ROWS FETCH FIRST 10 ROWS ONLY".
		// Standard SQL requires OFFSET before FETCH.
		if (rowOffset(bo) > 0)
			sb.append(" OFFSET ").append(rowOffset(bo)).append(" ROWS");
		if (rowLimit(bo) > 0)
			sb.append(" FETCH FIRST ").append(rowLimit(bo)).append(" ROWS ONLY");
		return sb;
	}

	/**
	 * @return the row limit of a select: the one given by setModifiedTime, else by setMaxBoNr; 0
	 *         for none
	 */
	protected static long rowLimit(BusinessObject bo) {
		// A positive modified time wins over maxBoNr. When both are 0 there is no limit.
		return bo.getModifiedTime() > 0 ? bo.getModifiedTime() : bo.getMaxBoNr();
	}

	/**
	 * @return the offset of a select: BusinessObject's revision; 0 where the object's class gives
	 *         getRevision an attribute of its own (a document's form instance, a data item's revision)
	 */
	protected static long rowOffset(BusinessObject bo) {
		Method revision = BoMethodCache.getGetters(bo).get("revision");
		// Only a getter declared by BusinessObject itself counts. A subclass that overrides
		// getRevision keeps its revision from being read as an offset.
		return revision != null && revision.getDeclaringClass() == BusinessObject.class ? bo.getRevision() : 0;
	}

	public String buildInsertValues(BusinessObject bo, String tableName, boolean autoId) {
		return "(";
	}

	public String buildUpdateValues(BusinessObject bo, String tableName, boolean autoId) {
		return "(";
	}

	protected String adjustInsertSql(String sql, Object bo, String tableName, boolean autoId) {
		return sql;
	}

	protected String finishInsertSql(String tableName, String suffix) {
		return "INSERT INTO " + quoteName(tableName) + " DEFAULT VALUES";
	}

	protected String lastIdQuery(String tableName, String idColumn) {
		return "SELECT MAX(" + quoteName(idColumn) + ") FROM " + quoteName(tableName);
	}

	protected String buildExtDataInsert(String schema) {
		return "INSERT INTO " + qualifySchema(schema, quoteName("SigExtData")) + " ( extData ) values ( ?)";
	}

	/**
	 * Runs the insert and reads the new id with the dialect's lastIdQuery.
	 */
	public long insertWithAutoId(Object bo, PreparedStatement stmt, String tableName, String idName, String seqName,
			Connection conn) throws SQLException, SecSignerException {
		stmt.executeUpdate();
		// JDBC's getLong returns 0 for SQL NULL, so MAX over an empty table yields id 0. Only a
		// result without any row throws.
		try (Statement st = conn.createStatement(); ResultSet rs = executeLoggedQuery(st, lastIdQuery(tableName, seqName))) {
			if (!rs.next())
				throw new SecSignerException("No id generated for " + tableName);
			return rs.getLong(1);
		}
	}

	protected ResultSet executeInsertWithAutoId(PreparedStatement stmt, String sql, Object bo) throws SQLException {
		stmt.executeUpdate();
		return stmt.getGeneratedKeys();
	}

	protected ResultSet fetchAutoId(String tableName, String idName, Connection conn, String query,
			PreparedStatement stmt, ResultSet rs) throws SQLException {
		return conn.createStatement().executeQuery(lastIdQuery(tableName, idName));
	}

	protected void addValue(List<Object> values, Object value) {
		values.add(value);
	}

	protected void addBatchEntry(PreparedStatement stmt, int index, int count) throws SQLException {
		stmt.addBatch();
	}

	protected void executeBatchChunk(PreparedStatement stmt) throws SQLException {
		stmt.executeBatch();
	}

	protected long executeBatchCount(PreparedStatement stmt, String name, int count) throws SQLException {
		long sum = 0;
		// Negative counts such as SUCCESS_NO_INFO and EXECUTE_FAILED are counted as 0 rows.
		for (int n : stmt.executeBatch())
			sum += Math.max(n, 0);
		return sum;
	}

	protected void afterStatement(String sql, Connection con) throws SQLException {
	}

	protected void reportMissingAttribute(Object bo, String column) {
		logAt("Column " + column + " has no attribute in " + bo.getClass().getName(), 0, 10);
	}

	/**
	 * Binds a value by the type code of its attribute.
	 */
	public void bindParameter(PreparedStatement ps, int index, Object value, int type) throws SQLException {
		// java.sql.Date is a java.util.Date but no Timestamp, so it is bound as a Timestamp too.
		// The milliseconds are kept.
		if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp))
			ps.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) value).getTime()));
		else
			ps.setObject(index, value);
	}

	public void bindNull(PreparedStatement ps, int index, int type) throws SQLException {
		// Only TYPE_DATE binds a TIMESTAMP null. Every other type code binds a VARCHAR null.
		ps.setNull(index, type == TYPE_DATE ? java.sql.Types.TIMESTAMP : java.sql.Types.VARCHAR);
	}

	/**
	 * @return the size of the LOB that is set on the object
	 */
	public int writeLob(Object bo, Method setter, Object[] args, Connection conn) {
		setLobAttribute(setter, bo, args, conn);
		// Only a byte[] reports its length. Any other LOB value reports 0.
		return args[0] instanceof byte[] ? ((byte[]) args[0]).length : 0;
	}

	public void setLobAttribute(Method setter, Object bo, Object[] args, Connection conn) {
		try {
			setter.invoke(bo, args);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Converts a NUMERIC value to the setter's parameter type.
	 */
	protected Object convertDecimal(String type, BigDecimal value) {
		switch (type) {
		case "java.lang.Long":
		case "long":
			// longValue drops the fraction, and a value beyond the long range keeps only its
			// low-order bits.
			return value.longValue();
		case "java.lang.Integer":
		case "int":
			return value.intValue();
		case "java.lang.Short":
		case "short":
			return value.shortValue();
		case "java.lang.Double":
		case "double":
			return value.doubleValue();
		case "java.lang.Boolean":
		case "boolean":
			// Only a positive value is true. 0 and negative values give false.
			return value.signum() > 0;
		default:
			return value;
		}
	}

	/**
	 * Converts an INTEGER value to the setter's parameter type.
	 */
	protected Object convertInteger(String type, Integer value) {
		return convertDecimal(type, BigDecimal.valueOf(value.longValue()));
	}

	// ------------------------------------------------------------------ ConnectionOwner

	/**
	 * Prepares through the pool's statement cache where the connection is pooled.
	 */
	protected PreparedStatement createStatement(Connection con, String sql, boolean update) throws SQLException {
		logAt(sql, 1, 20);
		if (con instanceof PooledConnection)
			return ((PooledConnection) con).prepareCachedStatement(sql, !update, this);
		return createPreparedStatement(con, sql, update);
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con, String sql, boolean update) throws SQLException {
		return con.prepareStatement(sql);
	}

	@Override
	public StringBuilder buildSelectHeader(Object bo) {
		// The column list is quoted as a whole; quoteName takes a comma-separated list.
		return new StringBuilder("SELECT ").append(quoteName(String.join(", ", ((BusinessObject) bo).defAttributes())));
	}

	@Override
	public PreparedStatement prepareByIdStatement(StringBuilder query, Object value, String field, Connection conn)
			throws SQLException {
		query.append(" WHERE ").append(quoteName(field)).append(" = ?");
		PreparedStatement ps = createStatement(conn, query.toString(), false);
		ps.setObject(1, value);
		return ps;
	}

	@Override
	public PreparedStatement prepareWithTable(StringBuilder query, BusinessObject bo, String[] attributes,
			Connection conn, String tableName) throws SQLException {
		return prepare(query, bo, attributes, conn, true);
	}

	/**
	 * Appends the conditions and, for a row select (not an aggregate), the object's order.
	 */
	private PreparedStatement prepare(StringBuilder query, BusinessObject bo, String[] attributes, Connection conn,
			boolean ordered) throws SQLException {
		List<Object> where = appendConditions(query, bo, attributes);
		// An aggregate gets no ORDER BY and no paging. An offset on its single result row would
		// skip that row.
		if (ordered)
			appendPaging(bo, appendOrder(query, bo));
		PreparedStatement ps = createStatement(conn, query.toString(), false);
		// The values are bound from index 1 in the order in which their conditions were appended.
		bindValues(ps, 1, where);
		return ps;
	}

	@Override
	public PreparedStatement prepareFromNames(String query, BusinessObject bo, String[] attributes, Connection conn,
			String tableName) throws SQLException {
		return createStatement(conn, query, false);
	}

	/**
	 * Fills the object's attributes from the current row; the dialect's setLobAttribute converts
	 * the driver's value to the setter's type.
	 */
	@Override
	public void fillObject(BusinessObject bo, ResultSet row) throws SQLException {
		Map<String, Method> setters = BoMethodCache.getSetters(bo);
		ResultSetMetaData md = row.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String column = md.getColumnLabel(i);
			// Setters are keyed by lower-case name, so the case of the column label does not
			// matter.
			Method setter = setters.get(column.toLowerCase());
			// A ScopeKey's fields are set before the id handling, so a column that matches such a
			// field never reaches setId.
			Field field = bo instanceof ScopeKey ? field(bo, column) : null;
			if (field != null) {
				try {
					field.set(bo, row.getObject(i));
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					throw new SQLException("Cannot set " + field.getName() + " of " + bo.getClass().getName() + ": " + e, e);
				}
				continue;
			}
			// the id also when the object has a setter of its own for the id column (SoftSignUnit)
			if (column.equalsIgnoreCase(bo.getIdName()) && row.getObject(i) instanceof Number) {
				bo.setId(((Number) row.getObject(i)).longValue());
				if (setter == null)
					continue;
			}
			if (setter == null) {
				reportMissingAttribute(bo, column);
				continue;
			}
			Object value = row.getObject(i);
			// SQL NULL leaves the attribute at the value the new object was created with.
			if (value != null)
				setLobAttribute(setter, bo, new Object[] { value }, null);
		}
	}

	@Override
	public long countRows(BusinessObject bo, String tableName, String[] attributes, Connection conn)
			throws SQLException {
		Number n = aggregate("COUNT(*)", bo, tableName, attributes, conn);
		// An aggregate without a row, or SUM over no rows, counts as 0.
		return n == null ? 0 : n.longValue();
	}

	@Override
	public long sumColumn(BusinessObject bo, String field, String tableName, String[] attributes, Connection conn)
			throws SQLException {
		Number n = aggregate("SUM(" + quoteName(field) + ")", bo, tableName, attributes, conn);
		return n == null ? 0 : n.longValue();
	}

	@Override
	public Long maxColumn(BusinessObject bo, String tableName, String[] attributes, String field, Connection conn)
			throws SQLException {
		Number n = aggregate("MAX(" + quoteName(field) + ")", bo, tableName, attributes, conn);
		// MAX over no rows stays null rather than 0, so the caller can tell an empty match from a
		// maximum of 0.
		return n == null ? null : n.longValue();
	}

	private Number aggregate(String function, BusinessObject bo, String tableName, String[] attributes,
			Connection conn) throws SQLException {
		StringBuilder query = new StringBuilder("SELECT ").append(function).append(" FROM ")
				.append(qualifyIfBo(tableName, bo));
		try (PreparedStatement ps = prepare(query, bo, attributes, conn, false);
				ResultSet rs = ps.executeQuery()) {
			return rs.next() ? (Number) rs.getObject(1) : null;
		}
	}

	// ------------------------------------------------------------------ DbOperations

	/**
	 * @return the bind type code of an attribute class, as bindParameter and bindNull switch on it
	 */
	protected static int typeCode(Class<?> c) {
		if (c == String.class)
			return TYPE_STRING;
		if (java.util.Date.class.isAssignableFrom(c))
			return TYPE_DATE;
		if (c == byte[].class)
			return TYPE_BYTES;
		if (c == BigDecimal.class)
			return 7;
		if (c == Boolean.class || c == boolean.class)
			return 10;
		if (ByteArray.class.isAssignableFrom(c))
			return 12;
		if (c == Long.class || c == long.class)
			return 14;
		if (c == Integer.class || c == int.class || c == Short.class || c == short.class)
			return 2;
		if (c == Double.class || c == double.class || c == Float.class || c == float.class)
			return 3;
		// Any class not listed here, such as Object, gets type code 0.
		return 0;
	}

	/** The fields of the business object classes by lower-case name. */
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

	/**
	 * @return the attribute's getter or, where the object has none, its field of that name (not of
	 *         a primitive type, whose value is never missing); null if it has neither
	 */
	private static AccessibleObject getter(BusinessObject bo, String attribute) {
		Method getter = BoMethodCache.getGetters(bo).get(attribute.toLowerCase());
		// the accessors of a ScopeKey are slots, not attributes: a field of the attribute's name wins
		Field field = field(bo, attribute);
		// A getter wins unless the object is a ScopeKey that has a field of that name. Without a
		// getter the field is returned, which may be null.
		return getter != null && !(bo instanceof ScopeKey && field != null) ? getter : field;
	}

	private static Field field(BusinessObject bo, String attribute) {
		// Built once per class. Superclasses are walked after the class, so putIfAbsent lets a
		// subclass field hide a superclass field of the same lower-case name. Static and primitive
		// fields are left out, as are fields that cannot be made accessible.
		return FIELDS.computeIfAbsent(bo.getClass(), c -> {
			Map<String, Field> fields = new HashMap<>();
			for (Class<?> k = c; k != null; k = k.getSuperclass())
				for (Field f : k.getDeclaredFields())
					if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && f.trySetAccessible())
						fields.putIfAbsent(f.getName().toLowerCase(), f);
			return fields;
		}).get(attribute.toLowerCase());
	}

	private static Object valueOf(BusinessObject bo, AccessibleObject getter) throws SQLException {
		try {
			// Any failure, including an exception thrown inside the getter, becomes an
			// SQLException that names the member and the class.
			return getter instanceof Method ? ((Method) getter).invoke(bo) : ((Field) getter).get(bo);
		} catch (Exception e) {
			throw new SQLException("Cannot read " + ((Member) getter).getName() + " of " + bo.getClass().getName() + ": " + e, e);
		}
	}

	/**
	 * Binds the value, or SQL NULL of the getter's type.
	 */
	private void bind(PreparedStatement ps, int index, Object value, AccessibleObject getter) throws SQLException {
		// A null is bound by the declared type, a value by its runtime class. An Object attribute
		// that holds a Long is therefore bound as a Long.
		Class<?> type = getter instanceof Method ? ((Method) getter).getReturnType() : ((Field) getter).getType();
		if (value == null)
			bindNull(ps, index, typeCode(type));
		else
			bindParameter(ps, index, value, typeCode(value.getClass()));
	}

	/**
	 * Appends the conditions of the object, and of the patterns ANDed to it: "a = ?" for every
	 * attribute with a value, or the operator that the pattern's condition on it carries (LIKE, NOT
	 * LIKE, <, BETWEEN, ...) with the pattern's function around the column (LOWER, UPPER); "a IN
	 * (?, ?)" or "a IN (SELECT ...)" for the list or pattern of an IN or NOT IN condition; and the
	 * id if that is set but not among the attributes. A name is a condition like any other value: a
	 * nested pattern names its table with setTableNameForNestedSelect. Returns the values to bind, in order.
	 */
	private List<Object> appendConditions(StringBuilder sql, BusinessObject bo, String[] attributes)
			throws SQLException {
		List<Object> values = new ArrayList<>();
		// The one-element array carries the connective across nested calls: the first condition
		// gets " WHERE ", every later one " AND ".
		appendConditions(sql, bo, attributes, values, new String[] { " WHERE " });
		return values;
	}

	private void appendConditions(StringBuilder sql, BusinessObject bo, String[] attributes, List<Object> values,
			String[] connective) throws SQLException {
		List<BusinessObject> links = alternativesOf(bo);
		if (links.isEmpty()) {
			appendOwnConditions(sql, bo, attributes, values, connective);
			return;
		}
		// a pattern with links (addLink) or OR patterns (removeLink) keeps the rows that it or one
		// of them matches; one without any condition adds no alternative
		StringJoiner any = new StringJoiner(" OR ");
		// Index -1 stands for the pattern itself, then each alternative follows. With a = 1 on the
		// pattern and b = 2 on one link this gives " WHERE ((a = ?) OR (b = ?))".
		for (int i = -1; i < links.size(); i++) {
			BusinessObject alternative = i < 0 ? bo : links.get(i);
			StringBuilder part = new StringBuilder();
			// An alternative that has links of its own is expanded recursively into a nested OR
			// group.
			if (i < 0 || alternativesOf(alternative).isEmpty())
				appendOwnConditions(part, alternative, i < 0 ? attributes : alternative.defAttributes(), values,
						new String[] { "" });
			else
				appendConditions(part, alternative, alternative.defAttributes(), values, new String[] { "" });
			if (part.length() > 0)
				any.add("(" + part + ")");
		}
		// When no part had a condition nothing is appended and the connective stays unchanged.
		if (any.length() > 0) {
			sql.append(connective[0]).append("(").append(any).append(")");
			connective[0] = " AND ";
		}
	}

	/**
	 * @return the links (addLink) and the OR patterns (removeLink) of a pattern, in this order
	 */
	private static List<BusinessObject> alternativesOf(BusinessObject bo) {
		List<BusinessObject> alternatives = new ArrayList<>();
		// only a pattern with conditions has links
		if (bo.getExtraValues() != null) {
			if (bo.getAssociations() != null)
				alternatives.addAll(bo.getAssociations());
			if (bo.getLinkedObjects() != null)
				alternatives.addAll(bo.getLinkedObjects());
		}
		return alternatives;
	}

	private void appendOwnConditions(StringBuilder sql, BusinessObject bo, String[] attributes, List<Object> values,
			String[] connective) throws SQLException {
		// only a pattern with conditions has extra values and operators
		boolean pattern = bo.getExtraValues() != null;
		String idName = bo.getIdName();
		boolean idListed = false;
		for (String attribute : attributes) {
			// Compared case-insensitively, so "ID" in the list counts as the id "id".
			idListed |= attribute.equalsIgnoreCase(idName);
			AccessibleObject g = getter(bo, attribute);
			Object value = g == null ? null : valueOf(bo, g);
			if (value != null)
				appendCondition(sql, bo, attribute, pattern ? operatorOf(bo, attribute) : 0, value, values, connective);
		}
		// The id is added only when it is not among the attributes, so it is never bound twice.
		if (!idListed && bo.getId() != null)
			appendCondition(sql, bo, idName, pattern ? operatorOf(bo, idName) : 0, bo.getId(), values, connective);
		if (!pattern)
			return;
		// its IS NULL (setSortAttributes, addSort(a, 1), setUpdateNullAttributes) and IS NOT NULL
		// attributes (addSortAttributes, addSort(a, 2)); a name that is no attribute is left out
		for (String[] names : new String[][] { bo.getUpdateNullAttributes(), bo.getSortAttributes() })
			for (String attribute : names != null ? names : new String[0]) {
				if (getter(bo, attribute) == null)
					continue;
				sql.append(connective[0]).append(quoteName(attribute)).append(names == bo.getSortAttributes() ? " IS NOT NULL" : " IS NULL");
				connective[0] = " AND ";
			}
		for (Map.Entry<String, Object> in : bo.getExtraValues().entrySet())
			appendCondition(sql, bo, in.getKey(), operatorOf(bo, in.getKey()) == 13 ? 13 : 12, in.getValue(), values,
					connective);
		if (bo.getInverseLinks() != null)
			for (BusinessObject and : bo.getInverseLinks())
				appendConditions(sql, and, and.defAttributes(), values, connective);
		// an inner join (addRelation) keeps the rows whose left attributes match the right
		// attributes of a row of the joined pattern
		for (int i = 0; bo.getRelations() != null && i < bo.getRelations().size(); i++) {
			// The relations, pairs and search values are index-aligned lists; relation i joins on
			// pair i. With pair {a, b} this gives "(a, b) IN (SELECT ...)".
			sql.append(connective[0]).append("(").append(quoteName(String.join(", ", bo.getPairs().get(i))))
					.append(") IN (").append(buildSelect(bo.getRelations().get(i), Arrays.asList(bo.getSearchValues().get(i)), values))
					.append(")");
			connective[0] = " AND ";
		}
	}

	/**
	 * Appends " ORDER BY" with the order that the object was given (setOrderBy, else setCode, e.g.
	 * "a DESC, b"): each name that is one of the object's attributes or its id, quoted as in the
	 * conditions, with ASC or DESC; any other item is left out.
	 */
	private StringBuilder appendOrder(StringBuilder sql, BusinessObject bo) {
		// the field that setCode sets: a document's getCode is its stored file name
		String order = StringUtil.isNullOrEmpty(bo.getOrderBy()) ? bo.code : bo.getOrderBy();
		if (StringUtil.isNullOrEmpty(order))
			return sql;
		List<String> attributes = new ArrayList<>(Arrays.asList(bo.defAttributes()));
		attributes.add(bo.getIdName());
		String connective = " ORDER BY ";
		for (String item : order.split(",")) {
			String[] words = item.trim().split("\\s+");
			// The attribute is matched case-insensitively but written with its declared spelling,
			// so "NAME desc" becomes "name DESC".
			String attribute = attributes.stream().filter(words[0]::equalsIgnoreCase).findFirst().orElse(null);
			// Only attribute names followed by at most ASC or DESC reach the SQL. Any other item
			// is logged and dropped.
			if (attribute == null || words.length > 2 || words.length == 2 && !words[1].matches("(?i)ASC|DESC")) {
				logAt("Order item left out: " + item, 1, 10);
				continue;
			}
			sql.append(connective).append(quoteName(attribute)).append(words.length == 2 ? " " + words[1].toUpperCase() : "");
			connective = ", ";
		}
		return sql;
	}

	/**
	 * @return the operator code of the pattern's condition on the attribute, 0 (=) if it has none
	 */
	private static int operatorOf(BusinessObject bo, String attribute) {
		try {
			// The id's operator is stored under "id", whatever the id column is named.
			return bo.getAttributeIndex(attribute.equalsIgnoreCase(bo.getIdName()) ? "id" : attribute);
		} catch (AttributeNotFoundException e) {
			return 0;
		}
	}

	private void appendCondition(StringBuilder sql, BusinessObject bo, String attribute, int operator, Object value,
			List<Object> values, String[] connective) throws SQLException {
		String function = bo.getExtraValues() == null ? null : bo.getAliases().get(attribute.toUpperCase());
		// The alias holds the function with its opening parenthesis and only ")" is added: "
		// LOWER(" with attribute name gives "LOWER(name)".
		String column = function == null ? quoteName(attribute) : function.trim() + quoteName(attribute) + ")";
		String in = operator == 13 ? " NOT IN (" : " IN (";
		sql.append(connective[0]);
		// The connective is moved on before the branches, so the empty-list case also counts as a
		// condition.
		connective[0] = " AND ";
		if (value instanceof BusinessObject) {
			sql.append(column).append(in).append(buildSubquery((BusinessObject) value, values)).append(")");
		} else if (value instanceof Collection) {
			Collection<?> list = (Collection<?>) value;
			if (list.isEmpty()) {
				// nothing is in an empty list
				sql.append(operator == 13 ? "1 = 1" : "1 = 0");
				return;
			}
			// One placeholder per element: three elements give "IN (?, ?, ?)", and the elements
			// are bound in iteration order.
			sql.append(column).append(in).append(String.join(", ", Collections.nCopies(list.size(), "?"))).append(")");
			values.addAll(list);
		} else if (operator == 12 || operator == 13) {
			sql.append(column).append(in).append("?)");
			values.add(value);
		} else {
			String op = QbePattern.getOperatorName(operator);
			// An operator name with "<attribute>" gets the column put in its place; any other
			// operator name follows the column. A value is bound only when the operator name
			// contains "?".
			sql.append(op.contains("<attribute>") ? op.replace("<attribute>", column) : column + op);
			if (op.contains("?"))
				values.add(value);
			if (operator == 10) {
				// BETWEEN takes its upper bound from the second pattern
				BusinessObject second = bo.getSecondPattern();
				AccessibleObject g = second == null ? null : getter(second, attribute);
				// Without a second pattern, or without that attribute on it, the same value is
				// used as the upper bound, so BETWEEN v AND v.
				values.add(g == null ? value : valueOf(second, g));
			}
		}
	}

	/**
	 * Builds "SELECT c FROM table WHERE ..." for the pattern of an IN condition: the columns are
	 * those that its select template (BusinessObject.remove) has a value for, else its id.
	 */
	private String buildSubquery(BusinessObject sub, List<Object> values) throws SQLException {
		Set<String> columns = new LinkedHashSet<>();
		BusinessObject template = sub.getRootObject();
		if (template != null) {
			for (String attribute : template.defAttributes()) {
				AccessibleObject g = getter(template, attribute);
				if (g != null && valueOf(template, g) != null)
					columns.add(attribute);
			}
			// The id is selected only from a single-key template whose id is set.
			if (template.isSingleKey() && template.getId() != null)
				columns.add(template.getIdName());
		}
		// With no column from the template the subquery selects the id column.
		if (columns.isEmpty())
			columns.add(sub.getIdName());
		return buildSelect(sub, columns, values);
	}

	/**
	 * Builds "SELECT columns FROM table WHERE ..." with the conditions of the pattern.
	 */
	private String buildSelect(BusinessObject sub, Collection<String> columns, List<Object> values) throws SQLException {
		String table = sub.getTableNameForNestedSelect() != null ? sub.getTableNameForNestedSelect()
				: sub.getClass().getSimpleName();
		String schema = config.getDbSchema(connectionId);
		StringBuilder sql = new StringBuilder("SELECT ").append(quoteName(String.join(", ", columns))).append(" FROM ")
				.append(quoteName(StringUtil.isNullOrEmpty(schema) ? table : schema + "." + table));
		// The subquery's values go into the outer list in place, so its placeholders line up with
		// those of the enclosing statement.
		appendConditions(sql, sub, sub.defAttributes(), values, new String[] { " WHERE " });
		return sql.toString();
	}

	private void bindValues(PreparedStatement ps, int start, List<Object> values) throws SQLException {
		int i = start;
		for (Object value : values)
			bindParameter(ps, i++, value, typeCode(value.getClass()));
	}

	private int bindAll(PreparedStatement ps, int start, BusinessObject bo, List<AccessibleObject> getters)
			throws SQLException {
		int i = start;
		for (AccessibleObject g : getters)
			bind(ps, i++, valueOf(bo, g), g);
		// Returns the next free index, where updateObject binds the id.
		return i;
	}

	/**
	 * Inserts the object's attributes that have a value. An object without an id, or whose id is
	 * not among them, gets the id that the database generates for its id column.
	 */
	@Override
	public <T extends BusinessObject> void insertObject(T bo, String tableName, String[] paramCols, String[] colTypes,
			boolean singleKey, Connection con) throws SecSignerException, SQLException {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<AccessibleObject> used = new ArrayList<>();
		for (String attribute : paramCols) {
			AccessibleObject g = getter(bo, attribute);
			// Attributes without a value are left out of the insert, so the column defaults apply
			// to them.
			if (g == null || valueOf(bo, g) == null)
				continue;
			cols.append(used.isEmpty() ? "" : ", ").append(quoteName(attribute));
			marks.append(used.isEmpty() ? "?" : ", ?");
			used.add(g);
		}
		String table = quoteName(tableName);
		// With no value at all, the dialect's default-values insert is used.
		String sql = used.isEmpty() ? finishInsertSql(tableName, null)
				: "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
		String idName = bo.getIdName();
		// A key is read back only for a one-column id on a dialect with generated keys, and only
		// if the id is null or not listed. An object with id 5 and "id" in paramCols is inserted
		// with 5 and no key is read.
		boolean autoId = idName != null && idName.indexOf(',') < 0 && supportsGeneratedKeys()
				&& (bo.getId() == null || Arrays.stream(paramCols).noneMatch(idName::equalsIgnoreCase));
		logAt(sql, 1, 20);
		try (PreparedStatement ps = autoId ? con.prepareStatement(sql, new String[] { toGeneratedKeyName(idName) })
				: con.prepareStatement(sql)) {
			bindAll(ps, 1, bo, used);
			ps.executeUpdate();
			if (autoId) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					// If the driver returns no key the object's id stays as it was.
					if (keys.next())
						bo.setId(keys.getLong(1));
				}
			}
		}
	}

	/**
	 * @return the id column name as the driver expects it for generated keys
	 */
	protected String toGeneratedKeyName(String idName) {
		return idName.toLowerCase();
	}

	/**
	 * Updates the row with the object's id: the set attributes get the object's values, null
	 * included.
	 */
	@Override
	public <T extends BusinessObject> int updateObject(T bo, String tableName, String[] paramCols, String[] setCols,
			Connection con) throws SecSignerException, SQLException {
		String idName = bo.getIdName();
		// An object without an id is refused, since the WHERE clause needs one.
		if (bo.getId() == null)
			throw new SecSignerException("Cannot update " + bo.getClass().getSimpleName() + " without an id.");
		StringBuilder sql = new StringBuilder("UPDATE ").append(quoteName(tableName)).append(" SET ");
		List<AccessibleObject> set = new ArrayList<>();
		for (String attribute : setCols) {
			AccessibleObject g = getter(bo, attribute);
			// The id column is never part of SET.
			if (g == null || attribute.equalsIgnoreCase(idName))
				continue;
			sql.append(set.isEmpty() ? "" : ", ").append(quoteName(attribute)).append(" = ?");
			set.add(g);
		}
		// With nothing to set no statement runs and 0 rows are reported.
		if (set.isEmpty())
			return 0;
		sql.append(" WHERE ").append(quoteName(idName)).append(" = ?");
		logAt(sql.toString(), 1, 20);
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			int next = bindAll(ps, 1, bo, set);
			// The id is bound with type code 14, the code of Long.
			bindParameter(ps, next, bo.getId(), 14);
			return ps.executeUpdate();
		}
	}

	/**
	 * Writes the values object to the rows that match the where object, as BaseDao's update and
	 * the DAOs' updateWhere(values, where) ask: the values object's attributes that have a value
	 * are written, and those that it names as selected or update-null attributes, null included.
	 * The values object is the one that BaseDao gives the modification fields. A where object
	 * without values matches every row (LicenceCounters writes its one row so).
	 */
	@Override
	public <T extends BusinessObject> int updateKeyedObject(T values, T where, String tableName, String[] selectCols,
			String[] setCols, String[] colNames, String[] colValues, Connection con)
			throws SecSignerException, SQLException {
		StringBuilder sql = new StringBuilder("UPDATE ").append(quoteName(tableName)).append(" SET ");
		List<AccessibleObject> set = new ArrayList<>();
		// the attributes by lower-case name, and those written even when null
		Map<String, String> attributes = new java.util.LinkedHashMap<>();
		Set<String> listed = new java.util.HashSet<>();
		// The set columns come first in their order. putIfAbsent keeps the first spelling of a
		// name that appears twice in any case.
		for (String attribute : setCols)
			attributes.putIfAbsent(attribute.toLowerCase(), attribute);
		for (String[] names : new String[][] { values.getSelectedAttributes(), values.getUpdateNullAttributes() })
			for (String attribute : names == null ? new String[0] : names) {
				attributes.putIfAbsent(attribute.toLowerCase(), attribute);
				listed.add(attribute.toLowerCase());
			}
		for (String attribute : attributes.values()) {
			AccessibleObject g = getter(values, attribute);
			// Selected and update-null attributes are written even when null. Any other attribute
			// only when it has a value.
			if (g == null || (!listed.contains(attribute.toLowerCase()) && valueOf(values, g) == null))
				continue;
			sql.append(set.isEmpty() ? "" : ", ").append(quoteName(attribute)).append(" = ?");
			set.add(g);
		}
		if (set.isEmpty())
			return 0;
		// The conditions follow SET, so their values are bound after the set values. A where
		// object without values adds no WHERE at all.
		List<Object> conditions = appendConditions(sql, where, selectCols);
		logAt(sql.toString(), 1, 20);
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			int next = bindAll(ps, 1, values, set);
			bindValues(ps, next, conditions);
			return ps.executeUpdate();
		}
	}

	@Override
	public long batchUpdate(Iterator<? extends BusinessObject> bos, Iterator<? extends BusinessObject> oldbos,
			BaseDao<? extends BusinessObject> action, String tableName, String[] colNames, String[] colTypes,
			String[] selColNames, String[] selColTypes, Connection con, int batchSize)
			throws SecSignerException, SQLException, LengthLimitException {
		long count = 0;
		// Objects are paired in order. Iteration stops at the end of the shorter iterator, and the
		// rest of the longer one is not written.
		while (bos.hasNext() && oldbos.hasNext())
			count += updateKeyedObject(bos.next(), oldbos.next(), tableName, selColNames, colNames, null, null, con);
		return count;
	}

	/**
	 * Deletes the rows that match the attributes with a value; an object without any value would
	 * match every row and is refused.
	 */
	@Override
	public <T extends BusinessObject> int deleteObject(T bo, String tableName, String[] paramCols, Connection con)
			throws SecSignerException, SQLException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(quoteName(tableName));
		List<Object> where = appendConditions(sql, bo, paramCols);
		// This checks the bound values, not the clause. A delete whose conditions bind nothing,
		// such as IS NULL or an empty IN list, is refused as well.
		if (where.isEmpty())
			throw new SecSignerException("Refusing to delete every row of " + tableName + ".");
		logAt(sql.toString(), 1, 20);
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			bindValues(ps, 1, where);
			return ps.executeUpdate();
		}
	}

	@Override
	public int deleteBatch(Iterator<? extends BusinessObject> bos, String tableName, Connection con, int batchSize)
			throws SecSignerException {
		int count = 0;
		try {
			while (bos.hasNext()) {
				BusinessObject bo = bos.next();
				count += deleteObject(bo, tableName, bo.defAttributes(), con);
			}
		} catch (SQLException e) {
			// Rows deleted before the failure are not rolled back here.
			throw new SecSignerException("Deleting from " + tableName + " failed: " + e.getMessage(), e);
		}
		return count;
	}

	@Override
	public void batchWrite(Iterator<? extends BusinessObject> bos, BaseDao<? extends BusinessObject> action,
			String tableName, String[] colNames, String[] colTypes, boolean singleKey, Connection con, int batchSize)
			throws SecSignerException, SQLException, LengthLimitException {
		while (bos.hasNext())
			insertObject(bos.next(), tableName, colNames, colTypes, singleKey, con);
	}

	/**
	 * Reads the current row and all rows after it into new objects of the pattern's class.
	 */
	@Override
	public <T extends BusinessObject> List<T> readObjects(T bo, ResultSet rs) throws SecSignerException {
		List<T> result = new ArrayList<>();
		try {
			// The result set must already stand on a row: the first row is read before rs.next()
			// is called.
			do {
				result.add(newRow(bo, rs));
			} while (rs.next());
		} catch (SQLException e) {
			throw new SecSignerException("Reading " + bo.getClass().getSimpleName() + " rows failed: " + e.getMessage(), e);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private <T extends BusinessObject> T newRow(T bo, ResultSet rs) throws SQLException {
		T row;
		try {
			// The class needs a no-argument constructor that can be called from here. Otherwise
			// the row fails with an SQLException.
			row = (T) bo.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new SQLException("Cannot create " + bo.getClass().getName() + ": " + e, e);
		}
		fillObject(row, rs);
		return row;
	}

	/**
	 * Selects the given columns of the rows that match the pattern's where-attributes that have a
	 * value; without where-attributes all of the pattern's attributes are matched.
	 */
	@Override
	public <T extends BusinessObject> List<T> selectObjects(T bo, String tableName, String[] whereAttributes,
			String[] columns, Connection con) throws SQLException {
		List<T> result = new ArrayList<>();
		forEachRow(bo, tableName, whereAttributes, columns, con, row -> result.add(row));
		return result;
	}

	/**
	 * Hands each row that matches the pattern to the action; the table is named after the
	 * object's class, as in the connection's schema.
	 */
	@Override
	public <T extends BusinessObject> void forEachObject(T bo, java.util.function.Consumer<T> action, Connection con)
			throws SQLException {
		forEachRow(bo, bo.getClass().getSimpleName(), null, bo.defAttributes(), con, action);
	}

	private <T extends BusinessObject> void forEachRow(T bo, String tableName, String[] whereAttributes,
			String[] columns, Connection con, java.util.function.Consumer<T> action) throws SQLException {
		// The id of a persistent object with a one-column id is read too, when its attributes do not name
		// it, single-key or not (a view identified by its base table's id, a type).
		String idName = bo.getIdName();
		// The columns array is copied, so the caller's array is not changed by adding the id.
		if (bo.isPersistent() && idName.indexOf(',') < 0 && Arrays.stream(columns).noneMatch(idName::equalsIgnoreCase)) {
			columns = Arrays.copyOf(columns, columns.length + 1);
			columns[columns.length - 1] = idName;
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(quoteName(String.join(", ", columns))).append(" FROM ")
				.append(qualifyIfBo(tableName, bo));
		List<Object> where = appendConditions(sql, bo, whereAttributes != null ? whereAttributes : bo.defAttributes());
		appendPaging(bo, appendOrder(sql, bo));
		// The dialect's read-only clause comes after ORDER BY and paging.
		sql.append(readOnlyClause(bo));
		logAt(sql.toString(), 1, 20);
		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			bindValues(ps, 1, where);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					action.accept(newRow(bo, rs));
			}
		}
	}

	/**
	 * @return whether the object's table can be read
	 */
	@Override
	public boolean existsObject(BusinessObject bo, String tableName, Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeQuery("SELECT * FROM " + quoteName(tableName) + " WHERE 1 = 0").close();
			return true;
		} catch (SQLException e) {
			logAt("table " + tableName + ": " + e.getMessage(), 0, 10);
			// Some databases refuse further statements in a transaction after an error, so the
			// failed probe is rolled back unless auto commit is on.
			if (!con.getAutoCommit())
				con.rollback();
			return false;
		}
	}

	/**
	 * Logs the tables of the configured schema that no DAO has checked.
	 *
	 * @return whether every table of the schema was checked
	 */
	@Override
	public boolean checkTable(java.util.HashSet<String> tables, String label, Connection con) {
		boolean all = true;
		String schema = config.getDbSchema(connectionId);
		// The schema is passed in the dialect's case to match the metadata. A null schema lists
		// the tables of every schema.
		try (ResultSet rs = con.getMetaData().getTables(null, schema == null ? null : toUpperCaseName(schema), null,
				new String[] { "TABLE" })) {
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME");
				// The checked table names are expected in upper case.
				if (!tables.contains(table.toUpperCase())) {
					logAt(label + ": table " + table + " is not checked by any DAO", 0, 10);
					all = false;
				}
			}
		} catch (SQLException e) {
			logAt(label + ": cannot list the tables: " + e.getMessage(), 0, 0);
			return false;
		}
		return all;
	}

	// ------------------------------------------------------------------ scripts

	protected String mapScriptName(String scriptName) {
		return scriptName;
	}

	protected String adjustScriptLine(String line, String scriptName, boolean firstOnly) {
		return line;
	}

	protected boolean isSkippedStatement(String sql) {
		return false;
	}

	protected boolean isCascadeStatement(String sql) {
		return false;
	}

	protected boolean isStripNewlines() {
		return false;
	}

	/**
	 * Runs the SQL scripts of the configured init script folder, in name order, on the
	 * connection. Statements end with ';' at the end of a line; lines starting with "--" are
	 * comments. The caller commits.
	 */
	public void importInitScripts(Connection con) throws SQLException {
		String dir = config.getDbInitScriptDir(connectionId);
		// listFiles returns null for a missing folder or one that is no directory, and a null
		// folder setting gives null too. An empty folder runs nothing and raises no error.
		File[] scripts = dir == null ? null : new File(dir).listFiles((d, n) -> n.toLowerCase().endsWith(".sql"));
		if (scripts == null)
			throw new SQLException("No init scripts found in \"" + dir + "\" for connection ID " + connectionId);
		// Files sort by path name, so "001_a.sql" runs before "002_b.sql".
		Arrays.sort(scripts);
		boolean first = true;
		for (File script : scripts) {
			File mapped = new File(script.getParentFile(), mapScriptName(script.getName()));
			// A script whose name the dialect maps to another existing file is skipped in favour
			// of that file.
			if (!mapped.equals(script) && mapped.exists())
				continue;
			runScript(script, first, con);
			// Only the first script that actually runs gets first set to true.
			first = false;
		}
	}

	private void runScript(File script, boolean first, Connection con) throws SQLException {
		logAt("importing " + script, 0, 20);
		StringBuilder sql = new StringBuilder();
		try (BufferedReader in = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8);
				Statement st = con.createStatement()) {
			for (String line; (line = in.readLine()) != null;) {
				line = adjustScriptLine(line, script.getName(), first);
				// A null from adjustScriptLine drops the line. Only whole-line comments are
				// recognised.
				if (line == null || line.trim().startsWith("--") || line.trim().isEmpty())
					continue;
				// Lines are joined with a newline, or with a space for a dialect that strips
				// newlines.
				sql.append(sql.length() > 0 ? (isStripNewlines() ? " " : "\n") : "").append(line);
				if (line.trim().endsWith(";")) {
					String stmt = sql.substring(0, sql.lastIndexOf(";")).trim();
					// Text at the end of the file with no closing ';' is never executed.
					sql.setLength(0);
					if (!isSkippedStatement(stmt)) {
						executeStatementSql(con, st, stmt);
						afterStatement(stmt, con);
					}
				}
			}
		} catch (IOException e) {
			throw new SQLException("Cannot read " + script + ": " + e.getMessage(), e);
		}
	}

	/** Rolls the transaction of a connection back after the error that is given as the cause. */
	public void rollback(Connection con, Throwable cause) throws SQLException {
		Logger.logTrace("Rolling back after: " + (cause == null ? null : cause.getMessage()));
		// JDBC's rollback throws in auto-commit mode, so such a connection is left alone.
		if (con != null && !con.getAutoCommit()) {
			con.rollback();
		}
	}
}
