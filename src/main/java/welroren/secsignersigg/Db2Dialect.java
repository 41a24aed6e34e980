package welroren.secsignersigg;

import com.ibm.db2.jcc.DB2ConnectionPoolDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.sql.ConnectionPoolDataSource;

/**
 * The <code>Db2Dialect</code> class implements the IBM DB/2 dialect.
 */
public abstract class Db2Dialect extends AbstractSqlDatabase {
	/**
	 * The configured auto ID type: SEQUENCE or IDENTITY_COLUMN.
	 */
	protected int autoIdType = SEQUENCE;// By default SEQUENCE is used as AutoId
	protected String databaseName;

	/**
	 * These constants are the only values autoIdType holds once the constructor finishes.
	 */
	private static final int SEQUENCE = 1;
	private static final int AUTO_IDENTITY_COLUMN = 2;
	private String serverName;
	private int portNumber;

	/**
	 * DB/2 Specific constructor that allows parsing the Jdbc URL and reads the
	 * configured auto ID type.
	 * 
	 * @param settings
	 *            the settings the configuration is read from
	 * @param ctx
	 *            the request context
	 * @param dbFactory
	 *            the database factory whose auto ID type is read
	 * @param propertySet
	 *            the property set passed to the base class
	 * @throws SQLException
	 *             if the configured auto ID type is unknown
	 * @throws IOException
	 */
	protected Db2Dialect(ServerConfig settings, RequestContext ctx,
			String dbFactory, String propertySet) throws SQLException,
			MalformedURLException, IOException {
		// The five-argument constructor runs first, so the URL is already parsed when the auto ID
		// type is read; an unknown type aborts construction.
		this(settings, ctx, dbFactory, propertySet, true);
		String autoIdValue = settings.getDbAutoIdType(dbFactory);
		Logger.logInfo("JDBC " + dbFactory + " AutoId: " + autoIdValue);
		setAutoIdType(autoIdValue);
	}

	protected Db2Dialect(ServerConfig settings, RequestContext ctx,
			String dbFactory, String propertySet, boolean loadconfig)
			throws SQLException, MalformedURLException, IOException {
		super(settings, ctx, dbFactory, propertySet, loadconfig);
		// Parse server, port and database name from the configured JDBC URL
		String jdbcUrl = getConfig().getDbUrlProtocolWithPrefix(
				getConnectionId());

		parseUrl(jdbcUrl);
	}

	protected void parseUrl(String jdbcUrl) throws MalformedURLException {
		// The url has the general form
		// jdbc:db2://db.example:50000/SAMPLEDB
		
		// Without "//" the database name follows the last colon
		if(!jdbcUrl.contains("//")) {
			// Example: "jdbc:db2:SAMPLEDB" has its last colon at index 8, giving database name
			// "SAMPLEDB"; serverName and portNumber stay unset.
			int lastCol = jdbcUrl.lastIndexOf(':');
			// A colon at index 0 or none at all leaves databaseName null and only logs a warning.
			if (lastCol > 0) {
				databaseName = jdbcUrl.substring(lastCol + 1);
				Logger.logInfo("JDBC DB2 Connect database name = \"" + databaseName + "\".");
			} else {
				Logger.logWarning("No database name found in DB/2 JDBC URL \"" + jdbcUrl + "\".");
			}
		} else {
			Url url = new Url(jdbcUrl);
			serverName = url.getHost();
			portNumber = url.getPort();
			String path = url.getPath();
			// A null path leaves databaseName unset without any error.
			if (path != null) {
				if (path.startsWith("/")) {
					// The leading '/' is dropped, so "/SAMPLEDB" becomes "SAMPLEDB".
					databaseName = path.substring(1);
					Logger.logInfo("JDBC database name = \""
							+ databaseName + "\".");
				} else {
					throw new MalformedURLException("DB/2 JDBC URL \""
							+ jdbcUrl + "\" path does not start with '/'.");
				}
			}
		}
	}

	private final void setAutoIdType(String autoIdType) throws SQLException {
		// Matching is exact and case sensitive; a null value throws a NullPointerException rather
		// than the SQLException below.
		if (autoIdType.equals("SEQUENCE")) {
			this.autoIdType = SEQUENCE;
		} else if (autoIdType.equals("IDENTITY_COLUMN")) {
			this.autoIdType = AUTO_IDENTITY_COLUMN;
		} else {
			throw new SQLException("Unknown Auto-Id type in "
					+ getConnectionId() + ": " + autoIdType + " found in the properties file.");
		}
	}

	@Override
	public String getDialectName() {
		return "jdbc:db2://" + serverName + ":" + portNumber;
	}

	@Override
	protected String readOnlyClause(BusinessObject bo) {
		// retrieve of locked object
		if (!configFlag || !bo.isLocked())
			return " FOR READ ONLY";
		else
			return " FOR READ ONLY" + " WITH UR";
	}

	@Override
	public String buildUpdateValues(
			BusinessObject bo, String tableName, boolean isMandator) {
		// Under IDENTITY_COLUMN the ID column is left out of the value list because DB/2 generates
		// it.
		if (isMandator && autoIdType == SEQUENCE)
			return "(" + resolveIdName(bo, tableName) + ",";
		else
			return "(";
	}

	@Override
	public String buildInsertValues(
			BusinessObject bo, String tableName, boolean isUpdInsert) {
		String values = "(";
		if (isUpdInsert && autoIdType == SEQUENCE) {
			// Under SEQUENCE the ID comes from a sequence named like the table, e.g. "(NEXTVAL FOR
			// ORDERS," for table ORDERS.
			values += "NEXTVAL FOR " + tableName + ",";
		}
		return values;
	}

	/**
	 * Binds the value to stmt at the place
	 * 
	 * @param stmt
	 *            the PreparedStatement
	 * @param oneBasedColNumber
	 *            int column number within stmt
	 * @param value
	 *            Object the Java object (entity) thats value is to be stored.
	 * @param javaType
	 *            int the column type code
	 */
	@Override
	public void bindParameter(PreparedStatement stmt, int oneBasedColNumber,
			Object value, int javaType) throws SQLException {
		switch (javaType) {
		case 6: // binary data
			// The type codes are the column type codes of the base class; a value that does not
			// match the expected Java class fails with a ClassCastException.
			byte[] buf = (byte[]) value;
			// The stream length is the full array length, so a null array fails here.
			stmt.setBinaryStream(oneBasedColNumber, new ByteArrayInputStream(
					buf), buf.length);
			break;
		case 5: // date as timestamp
			java.sql.Timestamp tmst = null;
			// Only milliseconds since the epoch are carried over into the timestamp.
			tmst = new java.sql.Timestamp(((java.util.Date) value).getTime());
			stmt.setTimestamp(oneBasedColNumber, tmst);
			break;
		case 7:
		case 8: // decimal numbers
			BigDecimal bd = (BigDecimal) value;
			stmt.setBigDecimal(oneBasedColNumber, bd);
			break;
		case 12: // byte array stored as Base64 text
			ByteArray baVarChar = (ByteArray) value;
			byte[] altArr = baVarChar.getBytes();
			// The Base64 text is bound as a string, so the column must be a character column wide
			// enough for the encoded length (about 4/3 of the byte count).
			String altVarChar = new String ( Base64Codec.encode ( altArr, false ), StandardCharsets.UTF_8 );
			logDebug ( "setObject Base64 encoding byte array col=" + oneBasedColNumber + ", in=" + HexUtil.toHex ( altArr ) + ", out=" + altVarChar, 2 );
			stmt.setString( oneBasedColNumber, altVarChar);
			break;
		default:
			stmt.setObject(oneBasedColNumber, value);
			break;
		}
	}

	/**
	 * Binds the NULL value to stmt at the place
	 * 
	 * @param stmt
	 *            the PreparedStatement
	 * @param oneBasedColNumber
	 *            int column number within stmt
	 * @param javaType
	 *            int the column type code
	 */
	@Override
	public void bindNull(PreparedStatement stmt, int oneBasedColNumber,
			int javaType) throws SQLException {
		switch (javaType) {
		// Codes 4 and 12 both map to VARCHAR because Base64 byte arrays are stored as text.
		case 4:
		case 12:
			stmt.setNull(oneBasedColNumber, java.sql.Types.VARCHAR);
			break;
		case 3:
			stmt.setNull(oneBasedColNumber, java.sql.Types.DOUBLE);
			break;
		case 2:
		case 9:
		case 10:
			stmt.setNull(oneBasedColNumber, java.sql.Types.INTEGER);
			break;
		case 14:
			stmt.setNull(oneBasedColNumber, java.sql.Types.BIGINT);
			break;
		case 5:
		case 13:
			stmt.setNull(oneBasedColNumber, java.sql.Types.TIMESTAMP);
			break;
		case 6:
			stmt.setNull(oneBasedColNumber, java.sql.Types.BLOB);
			break;
		default:
			// Unlisted type codes fall back to JAVA_OBJECT.
			stmt.setNull(oneBasedColNumber, java.sql.Types.JAVA_OBJECT);
		}
	}

	@Override
	public int writeLob(Object o, Method m, Object params[], Connection conn) {
		Blob lob = (Blob) params[0];
		byte[] ba = null;
		int length = 0;
		try {
			// The cast truncates BLOBs longer than Integer.MAX_VALUE bytes.
			length = (int) lob.length();
			logDebug("-- BLOB length: " + length, 2);
			// An empty BLOB, or one that fails to read, passes null to the setter.
			if (length > 0)
				ba = lob.getBytes(1, length);
		} catch (Exception e) {
			Logger.logException(e);
		}
		// The Blob in params is replaced by its bytes before the setter is called.
		params[0] = ba;
		try {
			m.invoke(o, params);
		} catch (Exception e) {
			Logger.logInfo("Error on setting LOB-attribute: " + m.getName()
					+ " in " + o.getClass().getName());
		}
		// Returns the length read even when the setter call failed.
		return length;
	}

	/**
	 * The method creates the sql for insert into table
	 * 
	 * @param idName
	 *            as resolved by
	 *            {@link #resolveIdName(BusinessObject, String)}
	 * @param originalSql
	 *            the SQL-Statement as created with SQL INSERT ...
	 * @return SQL SELECT xy FROM FINAL TABLE ( INSERT ...)
	 */
	@Override
	protected String qualifySchema(String idName, String originalSql) {
		logDebug("Build SQL Insert Statement, add return id to: " + originalSql, 2);
		StringBuilder sb_stmt = new StringBuilder();
		// Wrapping the insert in FINAL TABLE lets one statement both insert the row and return the
		// generated ID.
		sb_stmt.append ( "SELECT " ).append( idName );
		sb_stmt.append ( " FROM FINAL TABLE ( " ).append( originalSql ).append( " )" );
		return sb_stmt.toString();
	}

	/**
	 * DB/2 Specific method: Sets attribute 'param' for method 'm' using setter
	 * method of object 'o'. Once a Java Big Decimal class is found, the
	 * conversion is based on the objects attribute (getter/setter)
	 * 
	 * @param m
	 *            the setxy() method (Java)
	 * @param o
	 *            the businessObject
	 * @param params
	 *            list of method parameters to pass to 'm' (always single)
	 */
	@Override
	public void setLobAttribute(Method m, Object o, Object params[], Connection conn) {
		if ( getDebugLevel() >= 2 ) {
			logDebug ( "setAttribute: " + m.getName() + " : " + params[0].getClass() + " = " + params[0], 2 );
		}
		boolean success = false;
		Class<?>[] paTypes = m.getParameterTypes();
		// ByteKey values are stored as Base64 text
		if ( paTypes[0].equals(ByteKey.class) ) {
			String baStr = (String) params[0];
			logDebug ( "setAttribute Base64 decoding byte array " + m.getName(), 2 );
			byte[] arr = Base64Codec.decode( baStr );
			params[0] = new ByteKey ( arr );
		}
		try {
			logDebug("-- first invoke...", 2);
			// The first try passes the value unchanged; only an IllegalArgumentException triggers
			// a numeric conversion to the setter's parameter type.
			m.invoke(o, params);
		} catch (IllegalArgumentException iae) {
			logDebug("-- trying BigInt/BigDecimal...", 2);
			if (params[0] instanceof BigDecimal) {
				BigDecimal dec = (BigDecimal) params[0];
				String clazz = paTypes[0].getName();
				params[0] = convertDecimal(clazz, dec);
				success = true;
			} else if (params[0] instanceof Integer) {
				logDebug("-- trying Integer...", 2);
				String clazz = paTypes[0].getName();
				params[0] = convertInteger(clazz, (Integer) params[0]);
				success = true;
			}
			// Only BigDecimal and Integer values get a second attempt; other mismatches are logged
			// and the attribute stays unset.
			if (success) {
				try {
					m.invoke(o, params);
				} catch (Exception ex) {
					logDebug("-- success but failed scond invoke", 2);
					Logger.logException(ex);
				}
			} else {
				logDebug("-- no success", 2);
				Logger.logException(iae);
			}
		} catch (Exception ex1) {
			logDebug("-- set Attribute - other exceptions", 2);
			Logger.logException(ex1);
		}
		logDebug("-- set Attribute finished", 2);
	}

	@Override
	protected void executeBatchChunk(PreparedStatement stmt) throws SQLException {
		stmt.executeBatch();
		logDebug("JDBC: query executed = Batch On Batch Size Module", 1);
	}

	@Override
	protected String getDbVersion() {
		Connection conn = null;
		ResultSet resset = null;
		String sql = null;
		String version = null;
		// This query is only expected to work on LUW; a failure just logs a warning and leaves the
		// version null.
		try {
			conn = openConnection();
			final Statement stmt = conn.createStatement();
			sql = "SELECT service_level, fixpack_num FROM TABLE (sysproc.env_get_inst_info())";
			Logger.logInfo("Trying to fetch Version, only guaranteed to work on LUW: " + sql);
			resset = stmt.executeQuery(sql);
			// With several rows the last one wins.
			while (resset.next()) {
				// all fine
				version = resset.getString(1) + " / Fixpack " + resset.getString(2);
				Logger.logInfo("DB " + getConnectionId() + " connected : " + version);
			}
			stmt.close();
		} catch (Exception ex) {
			Logger.logInfo("WARNING (not possible to obtain service level): " + ex.getMessage());
		}
		// The connection is reused for the code set query and closed only in this finally block,
		// so it stays open if openConnection succeeded.
		if (conn != null) {
			try {
				final Statement stmt = conn.createStatement();
				resset = stmt.executeQuery("SELECT NAME,VALUE FROM SYSIBMADM.DBCFG WHERE NAME LIKE 'codeset'");
				while (resset.next()) {
					Logger.logInfo("DB " + getConnectionId() + " encoding " + resset.getString(1) + ": " + resset.getString(2));
				}
				stmt.close();
			} catch (Exception ex) {
				Logger.logInfo("WARNING (not possible to obtain code set): " + ex.getMessage());
			} finally {
				closeConnection ( conn );
			}
		}
		return version;
	}

	@Override
	protected boolean isCommError(Throwable tw) {
		if (tw != null && tw.getMessage() != null) {
			// Detection relies solely on these message codes appearing in the exception text.
			return (tw.getMessage().contains("SQL30081N") || tw.getMessage().contains("CLI0614E"));
		}
		return false;
	}

	@Override
	protected void reportMissingAttribute(Object businessObject, String colName) {
		// ROW_ID has no matching attribute and is skipped without reporting.
		if (!colName.equalsIgnoreCase("ROW_ID")) {
			String msg = "No attribute found in " + businessObject.getClass().getName() + " matching column " + colName;
			Logger.logError(msg);
			Logger.logException(new Exception(msg));
		}
		return;
	}

	/**
	 * Checks some DB specific stuff Checks for given SQL Exption and errors if
	 * an object in the database already exists
	 * 
	 * @param ex
	 * @return boolean
	 */
	@Override
	public boolean isUniqueViolationError(Exception ex) {
		if (null == ex) {
			logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
		} else if (ex instanceof SQLException) {
			logAt("UniqueRowViolation Test: Exception = " + ex, 0, 50);
			SQLException top = (SQLException) ex;
			String sqlStatus = top.getSQLState();
			int sqlError = top.getErrorCode();
			logAt("UniqueRowViolation Test: SQLStatus= " + sqlStatus + "; SQLError= " + sqlError, 0, 50);
			// SQL state 23505 together with error code -803, on the top exception or a nested one,
			// counts as a unique violation.
			if (sqlStatus != null && sqlStatus.trim().equals("23505") && sqlError == -803){
				return true;
			}else{
				// The nested chain is walked and its states and codes are checked as well.
				SQLException nested = ((SQLException) ex).getNextException();
				while (sqlError == 0 && nested != null) {
					logAt("UniqueRowViolation Test: nested Exception = " + nested, 0, 50);
					sqlError = nested.getErrorCode();
					logAt("UniqueRowViolation Test: nested SQLError= " + sqlError, 0, 50);
					nested = nested.getNextException();
				}
				while (sqlStatus == null && nested != null) {
					logAt("UniqueRowViolation Test: nested Exception = " + nested, 0, 50);
					sqlStatus = nested.getSQLState();
					logAt("UniqueRowViolation Test: nested SQLStatus= " + sqlStatus, 0, 50);
					nested = nested.getNextException();
				}
				if (sqlStatus != null && sqlStatus.trim().equals("23505") && sqlError == -803) {
					return true;
				}
				for (nested = top.getNextException(); nested != null; nested = nested.getNextException()) {
					if (nested.getSQLState() != null && nested.getSQLState().trim().equals("23505") && nested.getErrorCode() == -803) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tests the given SQL error for error patterns that should be ignored in a
	 * log.
	 */
	@Override
	public boolean isIgnorable(Exception ex) {
		if (!(ex instanceof SQLException)) {
			return false;
		}
		SQLException se = (SQLException) ex;
		// Code 20157 with state 08004 is logged separately but handled like every other 08004.
		if ("08004".equals(se.getSQLState()) && 20157 == se.getErrorCode()) {
			logDebug("Database is in Unquiesced mode", 0);
		}
		// Every exception with state 08004 or 28000 is treated as ignorable, whatever its error
		// code.
		return "08004".equals(se.getSQLState()) || "28000".equals(se.getSQLState());
	}

	/**
	 * Modifies the given line of an SQL script: REORG statements are
	 * commented out, all other lines are returned unchanged.
	 * 
	 * @param line
	 *            the SQL statement to be modified
	 * @return the statement string
	 */
	@Override
	protected String adjustScriptLine(String line, String script, boolean isNewInstall) {
		// Match is case insensitive and ignores leading blanks, e.g. "  reorg table X" is
		// commented out too.
		if (line.trim().toUpperCase().startsWith("REORG ")) {
			return "-- " + line;
		}
		return line;
	}

	@Override
	public void setAutoCommitMode(Connection jdbc, boolean mode) throws SQLException {
		// Switch to the configured default schema
		String defaultSchema = getConfig().getDbSchema(this.getConnectionId());
		// Despite its name this method only sets the session schema; the mode argument is not
		// used.
		String sql_stmt = "set schema " + defaultSchema;
		logAt(sql_stmt, 1, 20);
		PreparedStatement stmt;
		if (jdbc instanceof PooledConnection) {
			stmt = jdbc.prepareStatement(sql_stmt);
		} else
			stmt = jdbc.prepareStatement(sql_stmt);
		try {
			stmt.execute();
		} finally {
			stmt.close();
		}
	}

	@Override
	protected boolean hasExtraColumn(String tabName, String columnName) {
		// add "ROW_ID" specific case to avoid confusion for the outcome of
		// "SELECT * FROM table"
		if (columnName.equals("ROW_ID")) {
			Logger.logDump("skipColumnName: " + tabName + " ; column=" + columnName + " SKIP");
			return true;
		} else {
			Logger.logDump("skipColumnName: " + tabName + " ; column=" + columnName + " DO NOT SKIP (should not have been tested?)");
			return false;
		}
	}

	@Override
	public ConnectionPoolDataSource getDataSource() throws SQLException {
		DB2ConnectionPoolDataSource cpds = new com.ibm.db2.jcc.DB2ConnectionPoolDataSource();
		// Server and port come from the parsed URL, so they are unset for URLs without "//".
		String server = serverName, db = databaseName, user, pass;
		int port = portNumber;

		int driverType = getConfig().getDbDriverType(this.getConnectionId());
		int timeout = getConfig().getDbLoginTimeout(this.getConnectionId());
		try {
			user = getConfig().getDbUserNameOrFile(getConnectionId());
			pass = getConfig().getDbPasswordOrFile(getConnectionId());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new SQLException(ioe.getMessage());
		}
		cpds.setServerName(server);
		cpds.setPortNumber(port);
		cpds.setDatabaseName(db);
		cpds.setDriverType(driverType);
		cpds.setUser(user);
		cpds.setPassword(pass);
		cpds.setLoginTimeout(timeout);
		return cpds;
	}

	/**
	 * Checks whether the data base is empty or not. Or more specific does it
	 * lacks SecPKI data object related tables.
	 * 
	 * @throws SQLException
	 *             if the data base cannot be queried.
	 */
	@Override
	public boolean isDatabaseEmpty() throws SQLException {
		boolean empty = false;
		Connection conn = this.openConnection();
		this.setAutoCommitMode(conn, true);
		String schema = getConfig().getDbSchema(getConnectionId()).toUpperCase();
		// The schema is upper cased because the SYSCAT catalog stores unquoted names in upper
		// case.
		String sql = "SELECT COUNT(*) FROM SYSCAT.TABLES WHERE TABSCHEMA = '" + schema + "'";
		String safetyLine = "Even with \"autotablecreate=on\" no tables would be created.";

		PreparedStatement stmt = conn.prepareStatement(sql);

		Logger.logInfo("JDBC in " + getConnectionId() + ": " + sql);
		ResultSet check = stmt.executeQuery();
		if (check.next()) {
			int count = check.getInt(1);
			String message = "The data base with connection ID " + getConnectionId() + " contains " + count + " tables.";
			Logger.logInfo(message);
			// Empty means no tables at all in the schema; a query without rows also leaves it
			// false.
			empty = count < 1;
		}
		if (!empty) {
			Logger.logInfo(safetyLine);
		}
		// The connection is not closed if the query throws.
		this.closeConnection(conn);
		return empty;
	}

	/**
	 * A DB/2 data base cannot be created here.
	 * 
	 * @throws IOException
	 *             always.
	 */
	@Override
	public void createSchema(Connection conn) throws IOException {
		String safetyLine = "A DB/2 database can only be created in DB/2's own tools. SecPKI cannot create it.";
		throw new IOException(safetyLine);
	}

	/**
	 * A DB/2 user cannot be created here.
	 * 
	 * @param schema
	 *            String the name of the schema
	 * @param user
	 *            String the data base user
	 * @throws IOException
	 *             always.
	 */
	@Override
	public void importScripts(String schema, String user, Connection conn) throws IOException {
		String safetyLine = "A DB/2 user can only be created at the OS level. SecPKI cannot create it.";
		throw new IOException(safetyLine);
	}

	@Override
	protected void fillDescription(DatabaseInfo info) {
		info.setDatabaseName(databaseName); // as most basic identification
	}

	@Override
	protected void addValue(List<Object> values, Object value) {
		if (value instanceof Date)
			value = new java.sql.Timestamp(((Date) value).getTime());
		values.add(value);
	}

	@Override
	protected String buildExtDataInsert(String tabPrefix) {
		// As in qualifySchema, FINAL TABLE returns the generated sigExtDataId from the insert
		// itself.
		return "SELECT sigExtDataId FROM FINAL TABLE ( insert into " + tabPrefix + "." + quoteName( "SigExtData" ) + " ( extData ) values ( ?) )";
	}

	/**
	 * {@inheritDoc}
	 * DB2 does differentiate between LUW, zOS and AS400
	 */
	@Override
	protected String mapScriptName(String scriptName) {
	    switch ( scriptName ) {
	        case "db2luw": return "db2/luw";
			case "db2as400": return "db2/AS400";
			case "db2zos": return "db2/zos";
		}
		// Unknown script names map to an empty path.
		return "";
	}

	@Override
	protected ResultSet fetchAutoId(String objectType, String idName,
			Connection jdbc, String tabName, PreparedStatement stmt, ResultSet idGen)
			throws SQLException {
		// The ID is already in the ResultSet produced by the FINAL TABLE insert, so no extra query
		// is needed.
		return idGen;
	}

	@Override
	protected StringBuilder appendPaging(BusinessObject bo, StringBuilder sb) {
		String sql = sb.toString();
		String readonly = "FOR READ ONLY";
		if (sql.trim().endsWith(readonly)) {
			// FOR READ ONLY must follow the paging clause, so it is removed, paging appended, then
			// it is added back.
			sb.replace(sql.indexOf(readonly), sb.length(), "");
			super.appendPaging(bo, sb);
			return sb.append(" ").append(readonly);
		} else {
			return super.appendPaging(bo, sb);
		}
	}

	@Override
	protected String finishInsertSql(String quotedName,
			String selectedIdNames) {
		// Inserts a row consisting only of default values, letting DB/2 fill the generated ID.
		return "INSERT into " + quoteName( quotedName ) + " VALUES(DEFAULT)";
	}
}
