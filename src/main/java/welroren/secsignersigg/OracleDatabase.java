/*
 * Oracle-specific behaviour for the SQL layer of AbstractSqlDatabase. It builds the openings of
 * insert value lists around schema-qualified sequences, binds values and nulls by numeric type
 * code, and turns Oracle date, time and Base64 values back into arguments for business object
 * setters. Batches use the statement-level batching of OraclePreparedStatement: addBatchEntry
 * queues rows and executeBatchCount sends them. Errors are classified by ORA codes in their
 * messages. The class also creates the database user, moves sequences up to the table maxima, sets
 * the session schema and checks the server version banner. The constructor refuses configurations
 * whose user and schema differ.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.sql.BLOB;
import oracle.sql.DATE;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMPTZ;

import welroren.common.PropertyUtil;

/**
 * Oracle dialect implementation for SecSigner.
 */
public class OracleDatabase extends AbstractSqlDatabase  {

	
	//-------------------------------------------------------------------------

	
	protected OracleDatabase(ServerConfig config,
			RequestContext request,
			String connectionName,
			String superUser)
	throws SQLException, MalformedURLException, IOException {
		// The user/schema check is a static call inside the super() argument list because nothing
		// may run before super. It either throws SQLException or passes true on to the base
		// constructor.
		super(config, request, connectionName, superUser, OracleDatabase.verifySchemaUser (config, connectionName));
	}

	
	/**
	 * Both schema and user must be configured and equal ignoring case. User "sig" with schema
	 * "SIG" passes, while "sig" with "app" throws a message naming the connection ID. An
	 * IOException while reading the user becomes an SQLException carrying its message.
	 */
	private static boolean verifySchemaUser (
			ServerConfig config,
			String connectionName)
	throws SQLException {
		// Check schema name versus user name:
		String schema = config.getDbSchema(connectionName);
		if (null == schema) { throw new SQLException("Could not get the Oracle schema. Check properties file.");	}
		String user = null;
		try { user = config.getDbUserNameOrFile(connectionName); }
		catch (IOException e) { throw new SQLException("Could not get the Oracle database user: " + e.getMessage()); }
		if (null == user) { throw new SQLException("Could not get the Oracle user. Check properties file.");	}
		if (!user.equalsIgnoreCase(schema)) {
			throw new SQLException(
					"The configured Oracle database user \""
					+ user
					+ "\" is not identical to the configured schema \""
					+ schema
					+ "\" for connection ID \""
					+ connectionName
					+ "\".");
		}
		return true;
	}

	
	//-------------------------------------------------------------------------

	
	@Override
	public String getDialectName () {
		// The dialect name is the configured URL protocol with prefix for this connection, the
		// same string getDataSource uses as the JDBC URL.
		return getConfig().getDbUrlProtocolWithPrefix(getConnectionId());
	}

	
	//-------------------------------------------------------------------------

	
	/**
	 * Build the update values section.
	 * 
	 * Opens the values() section and adds the resolved ID name
	 * if the table has an auto ID.
	 *
	 * @param bo The business object
	 * @param tbName The table name
	 * @param hasAutoId Whether the table has an auto ID column
	 * @return The opening of the values section
	 */
	@Override
	public String buildUpdateValues(
			BusinessObject bo,
			String tbName,
			boolean hasAutoId
			) {
		// With an auto ID the list starts with the resolved ID name and a trailing comma, so the
		// caller can append the remaining values directly.
		if (hasAutoId) {
			return "(" + resolveIdName(bo, tbName) + ",";
		}
		else
			return "(";
	}
	
	
	/*
	 * Opens the values() section of an insert statement.
	 * Performs some Oracle specifics like explicit qualification of
	 * autoID sequence names with the schema.
	 * @param bo The business object
	 * @param tbName The table name
	 * @param hasAutoId Whether the table has an auto ID column
	 * @return The opening of the values section
	 */
	@Override
	public String buildInsertValues(
			BusinessObject bo,
			String tbName,
			boolean hasAutoId) {
		String content = "(";
		
		// The sequence is qualified with the upper-case schema and named after the table plus
		// "ID". For schema "sig" and table "Doc" it becomes "SIG.DocID.NEXTVAL".
		String schema = toUpperCaseName(getConfig().getDbSchema(getConnectionId()));
		
		if (hasAutoId) {
			content += schema + "." + tbName + "ID" + ".NEXTVAL" + ","; // Use the sequence for the auto ID column
		}
		// Without an auto ID only "(" is returned, the same as buildUpdateValues.
		return content;
	}

	
	/**
	 * Oracle specific LOB retrieval.
	 *
	 * LOBs are passed as array of bytes to the setter.
	 * @param object The business object
	 * @param getter The setter of the LOB attribute
	 * @param objArray The object array
	 * @param conn type Connection
	 * @return The number of retrieved bytes as <code>int</code>
	 */
	@Override
	public int writeLob(Object object, Method getter, Object [] objArray, Connection conn) {
		// The fetched BLOB arrives in objArray[0]. The same array later serves as the argument
		// list of the method passed as getter, which is invoked as a setter, so slot 0 is
		// overwritten with the bytes.
		BLOB bBlob = (BLOB) objArray[0];
		byte [] bdata = null;
		int num = 0;
		try {
			// The BLOB length is narrowed to int. A zero-length BLOB leaves bdata null, so the
			// attribute is set to null rather than to an empty array.
			num = (int) bBlob.length();
			logDebug("-- BLOB length: " + num, 2);
			if (num > 0) {
				bdata = new byte[num];
				try (InputStream stream = bBlob.binaryStreamValue()) {
					// A single read call may return fewer bytes than requested, so readNBytes
					// reads on until the array is full or the stream ends.
					stream.readNBytes(bdata, 0, bdata.length);
				}
			}
		}
		catch (java.lang.Exception e) {
			// Read errors are only logged. The setter still runs below with whatever bdata holds
			// at that point.
			Logger.logException (e);
		}
		objArray[0] = bdata;
		try {
			// A failing setter is logged at info level and does not propagate. The return value is
			// always the length read before, here num.
			getter.invoke(object, objArray);
		}
		catch (java.lang.Exception e) {
			Logger.logInfo ("Error on setting LOB-attribute: " + getter.getName() + " in " + object.getClass().getName());
		}
		return num;
	}

	
	/**
	 * Reports a missing Oracle sequence as SecSignerException.
	 */
	@Override
    public long insertWithAutoId(
			Object bo,
			PreparedStatement pStatement,
			String tbName,
			String id,
			String seqName,
			Connection conn)
            throws SQLException, SecSignerException {
        // Only SQLExceptions whose message contains ORA-02289 become a SecSignerException naming
        // seqName. Every other SQLException is rethrown unchanged.
        try {
        	return super.insertWithAutoId(bo, pStatement, tbName, id, seqName, conn);
        }
        catch (SQLException x) {
        	if (x.getMessage().contains("ORA-02289")) {
                String message = "Sequence " + seqName + " is missing in " +
                        "Oracle database.";
                throw new SecSignerException(message);
            } else {
                throw x;
            }
        }
    }
	
	
	//-------------------------------------------------------------------------

	
	@Override
	public void bindParameter (
			PreparedStatement pStatement,
			int idx,
			Object value,
			int type)
	throws SQLException {
		OraclePreparedStatement opStatement = null;
		// The type code chooses the binding. Code 5 expects a java.util.Date and binds
		// TIMESTAMPTZ, 6 a byte[] as a binary stream, 7 any value wrapped in NUMBER, 12 a
		// ByteArray as a Base64 string and 8 a BigDecimal; all others go through setObject.
		switch (type) {
		case 5:
			Date dt = (Date) value;
			logDebug("-- creating java sql Timestamp for Date: " + dt.getTime(), 2);
			// The Date's epoch milliseconds become a Timestamp, and the statement's own connection
			// is then used to build the TIMESTAMPTZ from it.
			Timestamp tstamp = new Timestamp(dt.getTime());
			logDebug("-- creating oracle sql TIMESTAMPTZ for java sql Timestamp: " + tstamp, 2);
			TIMESTAMPTZ tsz = new TIMESTAMPTZ(pStatement.getConnection(), tstamp);
			// setTIMESTAMPTZ exists only on OraclePreparedStatement, so a CachedPreparedStatement
			// is unwrapped to its delegate. Any other statement class fails the cast.
			if (pStatement instanceof OraclePreparedStatement) {
				opStatement = (OraclePreparedStatement) pStatement;
			} else {
				opStatement = (OraclePreparedStatement) ((CachedPreparedStatement)
			    		pStatement).getDelegate();
			}
			logDebug("-- setting TIMESTAMPTZ with oracle sql TIMESTAMPTZ with date: " + tsz.dateValue(pStatement.getConnection()) + " " + tsz.getTimeZone(), 2);
			opStatement.setTIMESTAMPTZ(idx, tsz);
			break;
		case 6:
			byte[] blobData = (byte[]) value;
			// The declared stream length is the array length, so exactly blobData.length bytes are
			// bound; an empty array binds zero bytes.
			InputStream is = new ByteArrayInputStream(blobData);
			pStatement.setBinaryStream(idx, is, blobData.length);
			break;
		// store as Oracle NUMBER:
		case 7:
			NUMBER nmb = new NUMBER(value);
			if (pStatement instanceof OraclePreparedStatement) {
				opStatement = (OraclePreparedStatement) pStatement;
			} else {
				opStatement = (OraclePreparedStatement) ((CachedPreparedStatement)
			    		pStatement).getDelegate();
			}
			opStatement.setNUMBER(idx, nmb);
			break;
		// byte arrays are stored as String using Base64 codec:
		case 12:
			ByteArray bArr = (ByteArray) value;
			byte[] bytes = bArr.getBytes();
			String bStr = new String(Base64Codec.encode(bytes, false),
					StandardCharsets.UTF_8);
			// The hex dump is built only when the debug level is exactly 2.
			if (getDebugLevel() == 2) {
				logDebug("setObject Base64 encoding byte array col=" + idx + ", in=" + HexUtil.toHex(bytes) + ", out=" + bStr, 2);
			}
			pStatement.setString(idx, bStr);
			break;
		case 8:
			pStatement.setBigDecimal(idx, (BigDecimal)value);
			break;
		default:
			pStatement.setObject (idx, value);
			break;
		}
	}

	
	/**
	 * Nulls use the same type codes as bindParameter. Codes 2, 9 and 10 map to INTEGER, 3 to
	 * DOUBLE, 4 and 12 to VARCHAR (12 because ByteArray values are stored as strings), 5 to DATE,
	 * 6 to BLOB, 13 to TIMESTAMP, 14 to BIGINT, and 7 and 8 to NUMERIC; anything else maps to
	 * JAVA_OBJECT.
	 */
	@Override
	public void bindNull (
			PreparedStatement pStatement,
			int idx,
			int type)
	throws SQLException {
		switch (type) {
		case 2:
		case 9:
		case 10:
			pStatement.setNull (idx, Types.INTEGER);
			break;
		case 3:
			pStatement.setNull (idx, Types.DOUBLE);
			break;
		case 4:
		case 12:
			pStatement.setNull (idx, Types.VARCHAR);
			break;
		case 5:
			pStatement.setNull (idx, Types.DATE);
			break;
		case 6:
			pStatement.setNull (idx, Types.BLOB);
			break;
		case 13:
			pStatement.setNull (idx, Types.TIMESTAMP);
			break;
		case 14:
			pStatement.setNull (idx, Types.BIGINT);
			break;
		case 7:
		case 8:
			pStatement.setNull (idx, Types.NUMERIC);
			break;
		default:
			pStatement.setNull (idx, Types.JAVA_OBJECT);
			break;
		}
	}

	
	/**
	 * Set an object within the business object
	 * @param method The method
	 * @param obj The business object
	 * @param objArray An array of argument for the setter method
	 * @param conn optional connection instance if required to complete the operation
	 */
	@Override
	public void setLobAttribute(Method method, Object obj, Object [] objArray, Connection conn) {
		// The driver value in objArray[0] is first converted in place according to its runtime
		// class, then adapted to the setter's first parameter type, and finally the setter is
		// invoked. objArray[0] must not be null, since its class is read in the switch below.
		if (getDebugLevel() >= 2) {
			logDebug("setAttribute: " + method.getName() + " : " + objArray[0].getClass() + " = " + objArray[0], 2);
		}
		// The switch is on the class name string, so values of unlisted classes, such as String or
		// BigDecimal, pass through it unchanged.
		String paramType = objArray[0].getClass().getName();
		Class[] parameters = method.getParameterTypes();
		Method conversion = null;
		switch (paramType) {
		case "oracle.sql.DATE":
			logDebug("setAttribute converting oracle.sql.DATE to java.sql.Date " + method.getName(), 2);
			oracle.sql.DATE oDate = (DATE)objArray[0];
			try {
				Class oDateClass = oDate.getClass();
				Class [] argClasses = new Class [0];
				byte[] dbytes = null;
				// The conversion runs through reflection. getBytes() yields the raw bytes and
				// toDate(byte[]) turns them into the date value; if getBytes fails, the slot
				// becomes null and toDate is skipped.
				conversion = oDateClass.getMethod("getBytes", argClasses);
				try {
					dbytes = (byte[])conversion.invoke (oDate);
				} catch (java.lang.Exception e) {
					objArray[0] = null;
				}
				if (dbytes != null) {
					argClasses = new Class[]{byte[].class};
					conversion = oDateClass.getMethod("toDate", argClasses);
					Object [] methodArgs = new Object[1];
					methodArgs[0] = dbytes;
					objArray[0] = conversion.invoke(oDate, methodArgs);
				}
			}
			catch (java.lang.Exception e) {
				logAt("Oracle DATE conversion failed." + e.getMessage(), 0, 0);
				Logger.logException(e);
			}
			break;
		case "oracle.sql.TIMESTAMP":
			logDebug("setAttribute converting oracle.sql.TIMESTAMP to java.sql.Date " + method.getName(), 2);
			Object tstamp = objArray[0];
			try {
				Class stampClass = tstamp.getClass();
				Class [] argClasses = new Class [0];
				byte[] stampBytes = null;
				conversion = stampClass.getMethod("getBytes", argClasses);
				try {
					stampBytes = (byte[])conversion.invoke (tstamp);
				} catch (java.lang.Exception e) {
					objArray[0] = null;
				}
				if (stampBytes != null) {
					// Either branch calls toTimestamp(byte[]), so a TIMESTAMP value becomes a
					// java.sql.Timestamp whatever the parameter type is.
					if (parameters[0].equals(java.sql.Timestamp.class)) {
						argClasses = new Class[]{byte[].class};
						conversion = stampClass.getMethod("toTimestamp", argClasses);
						Object [] methodArgs = new Object[1];
						methodArgs[0] = stampBytes;
						objArray[0] = conversion.invoke(tstamp, methodArgs);
					} else {
						argClasses = new Class[]{byte[].class};
						conversion = stampClass.getMethod("toTimestamp", argClasses);
						Object [] methodArgs = new Object[1];
						methodArgs[0] = stampBytes;
						objArray[0] = conversion.invoke(tstamp, methodArgs);
					}
				}
			}
			catch (java.lang.Exception e) {
				logAt("Oracle TIMESTAMP conversion failed." + e.getMessage(), 0, 0);
				Logger.logException(e);
			}
			break;
		case "oracle.sql.TIMESTAMPTZ":
			logDebug("setAttribute converting oracle.sql.TIMESTAMPTZ to java.sql.Timestamp " + method.getName(), 2);
			Object stamp = objArray[0];
			try {
				Class stampClass = stamp.getClass();
				Class [] argClasses = new Class [0];
				byte[] stampBytes = null;
				conversion = stampClass.getMethod("getBytes", argClasses);
				try {
					stampBytes = (byte[])conversion.invoke (stamp);
				} catch (java.lang.Exception e) {
					objArray[0] = null;
				}
				if (stampBytes != null) {
					// TIMESTAMPTZ conversions take the conn argument along with the bytes. A
					// Timestamp parameter gets toTimestamp, a java.util.Date parameter gets
					// toDate, and any other type falls back to toTimestamp.
					if (parameters[0].equals(java.sql.Timestamp.class)) {
						argClasses = new Class[]{Connection.class, byte[].class};
						conversion = stampClass.getMethod("toTimestamp", argClasses);
						Object [] methodArgs = new Object[2];
						methodArgs[0] = conn;
						methodArgs[1] = stampBytes;
						objArray[0] = conversion.invoke(stamp, methodArgs);
					} else if (parameters[0].equals(Date.class)) {
						argClasses = new Class[]{Connection.class, byte[].class};
						conversion = stampClass.getMethod("toDate", argClasses);
						Object [] methodArgs = new Object[2];
						methodArgs[0] = conn;
						methodArgs[1] = stampBytes;
						objArray[0] = conversion.invoke(stamp, methodArgs);
					} else {
						argClasses = new Class[]{Connection.class, byte[].class};
						conversion = stampClass.getMethod("toTimestamp", argClasses);
						Object [] methodArgs = new Object[2];
						methodArgs[0] = conn;
						methodArgs[1] = stampBytes;
						objArray[0] = conversion.invoke(stamp, methodArgs);
					}
				}
			}
			catch (java.lang.Exception e) {
				logAt("Oracle TIMESTAMPTZ conversion failed." + e.getMessage(), 0, 0);
				Logger.logException(e);
			}
			break;
		}
		// byte arrays arrive as Base64 encoded String:
		if (parameters[0].equals(ByteKey.class)) {
			logDebug("setAttribute Base64 decoding byte array " + method.getName(), 2);
			byte[] bytes = Base64Codec.decode((String)objArray[0]);
			objArray[0] = new ByteKey(bytes);
		}
		// String and java.util.Date parameters are passed as they stand. BigDecimal values are
		// narrowed by convertDecimal to the parameter's type name. Every other case, including
		// ByteKey, is logged as a missing conversion at level 2.
		String pType = parameters[0].getName();
		boolean processed = false;
		if (pType.equals("java.lang.String")) {
			logDebug("-- trying String...", 2);
			processed = true;
		} else if (pType.equals("java.util.Date")) {
			logDebug("-- trying converted Date...", 2);
			processed = true;
		} else {
			logDebug("-- trying BigInt/BigDecimal...", 2);
			if (objArray[0] instanceof BigDecimal) {
				objArray[0] = convertDecimal(pType, (BigDecimal)objArray[0]);
				processed = true;
			}
		}
		// Both paths invoke the setter; processed only changes what gets logged. Invocation
		// failures are logged and never rethrown.
		if (processed) {
			try {
				method.invoke (obj, objArray);
			}
			catch (java.lang.Exception e) {
				logAt("***** setAttribute conversion success but failed invoke", 0, 0);
				Logger.logException(e);
			}
		} else {
			logAt("***** Missing setAttribute conversion for paramType=" + pType + " with objArray[0]=" + objArray[0].getClass().getName(), 2, 10);
			try {
				logAt("***** Trying implicit conversion", 2, 10);
				method.invoke (obj, objArray);
			}
			catch (java.lang.Exception e) {
				logAt("***** Conversion not found and failed invoke", 0, 0);
				Logger.logException(e);
			}
		}
	}


	/**
	 * The first entry (j == 0) sets the batch value to n on the Oracle statement. Each later
	 * executeUpdate hands one row to the driver's own batching, and rows still queued at the end
	 * are sent by sendBatch in executeBatchCount.
	 */
	@Override
	protected void addBatchEntry (
			PreparedStatement pstmt,
			int j,
			int n
			) throws SQLException {
		OraclePreparedStatement op;
		if (pstmt instanceof OraclePreparedStatement) {
			op = (OraclePreparedStatement) pstmt;
		}
		else {
			op = (OraclePreparedStatement) ((CachedPreparedStatement)pstmt).getDelegate();
		}
		if (j ==0) {
			try {
				op.setExecuteBatch(n);
			} 
			catch (SQLException e) {
				logAt("JDBC: setExecuteBatch failed. i = 0 n = " + n, 0, 0);
				throw e;
			}
		}
		try {
			int l = op.executeUpdate();
			logDebug("JDBC: Add Batch executed. Effected " + l + " rows.", 1);
		} 
		catch (SQLException e) {
			logAt("JDBC: AddBatch failed. i = " + j + " n = " + n, 0, 0);
			throw e;
		}
	}


	/**
	 * Left empty because rows leave through the driver's batching and through executeBatchCount,
	 * so no sending per chunk is done here.
	 */
	@Override
	protected void executeBatchChunk (
			PreparedStatement pstmt
			) {
	}


	/**
	 * sendBatch sends the rows still queued, and its int result is returned as the count. Errors
	 * are logged and rethrown.
	 */
	@Override
	protected long executeBatchCount (
			PreparedStatement pstmt,
			String simpleName,
			int recCount
			) throws SQLException {
		OraclePreparedStatement op;
		if (pstmt instanceof OraclePreparedStatement) {
			op = (OraclePreparedStatement) pstmt;
		}
		else {
			op = (OraclePreparedStatement) ((CachedPreparedStatement)pstmt).getDelegate();
		}
		try {
			int i = op.sendBatch();
			logDebug("JDBC: " +  "query" + " executed" + " = " + "Batch sent", 0);
			return i;
		}
		catch (SQLException e) {
			logAt("JDBC: Batch send failed", 0, 0);
			throw e;
		}
	}


	/**
	 * Reads the version banner from SYS.V_$VERSION and logs every row of v$nls_parameters. Any
	 * exception is logged as a warning, and whatever was read so far, possibly null, is returned.
	 */
	@Override
	protected String getDbVersion() {
		String dbVersion = null;
		try {
			Connection conn = openConnection();
			Statement stmt = conn.createStatement();
			ResultSet resultSet = stmt.executeQuery("select * from SYS.V_$VERSION");
			ResultSetMetaData  resultSetMetaData = resultSet.getMetaData();
			String field = "BANNER";
			int colCount = resultSetMetaData.getColumnCount();
			// Column indexes are 1-based. BANNER_FULL is used when present and BANNER otherwise.
			for (int I = 0; I < colCount; I++) {
				String fname = resultSetMetaData.getColumnName(I + 1);
				if (fname.equalsIgnoreCase("BANNER_FULL")) {
					field = "BANNER_FULL";
					break;
				}
			}
			// Each row overwrites dbVersion, so the value of the last row is returned.
			while (resultSet.next()) {
				dbVersion = resultSet.getString(field);
				Logger.logInfo("DB " + getConnectionId() + " connected: " + dbVersion);
			}
			resultSet = stmt.executeQuery("select * from v$nls_parameters");
			while (resultSet.next()) {
				Logger.logInfo("DB " + getConnectionId() + " encoding " + resultSet.getString(1) + ": " + resultSet.getString(2));
			}
			resultSet.close();
			stmt.close();
			closeConnection(conn);
		}
		catch (Exception ex) {
			Logger.logInfo("WARNING: " + ex.getMessage());
		}
		return dbVersion;
	}


	/**
	 * A message containing ORA-03113 or ORA-03114 counts as a communication error. A null
	 * exception or a null message gives false.
	 */
	@Override
	protected boolean isCommError (
			Throwable ex
			) {
		if (ex != null && ex.getMessage() != null) {
			return (ex.getMessage().contains("ORA-03113") || ex.getMessage().contains("ORA-03114"));
		}
		else {
			return false;
		}
	}

	
	/**
	 * Only a message containing ORA-00001 gives true. A null exception or a null message is logged
	 * and gives false.
	 */
	@Override
	// Check if given exception text is a duplicate key error    
	public boolean isUniqueViolationError (
			Exception ex
			) {
		if (null == ex) {
			logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
		}
		else {
			logAt("UniqueRowViolation Test: SQLExc " + ex, 0, 50);
			if (null != ex.getMessage()) {
				return ex.getMessage().contains("ORA-00001");
			}
			else {
				logAt("UniqueRowViolation Test: NULL MESSAGE EXCEPTION", 0, 50);
			}
		}
		return false;
	}


	/**
	 * Retry is decided solely by ORA-02292 appearing in the message, with the same null handling
	 * as isUniqueViolationError.
	 */
	@Override
	public boolean isRetryable (
			Exception ex
			) {
		if (null == ex) {
			logAt("IntegrityConstraintViolation Test: NULL EXCEPTION", 0, 20);
		}
		else {
			logAt("IntegrityConstraintViolation Test: SQLExc " + ex, 0, 20);
			if (null != ex.getMessage()) {
				return ex.getMessage().contains("ORA-02292");
			}
			else {
				logAt("IntegrityConstraintViolation Test: NULL MESSAGE EXCEPTION", 0, 20);
			}
		}
		return false;
	}    

	
	/**
	 * True when the message contains ORA-01017. ex must not be null, because getMessage is called
	 * on it directly.
	 */
	@Override
	public boolean isIgnorable (
			 Exception ex
	 ) {
		String message = ex.getMessage();
		return message != null && message.contains("ORA-01017");
	}

	
	/**
	 * CURRVAL only holds a value in a session that has already drawn NEXTVAL from the sequence, as
	 * the insert built by buildInsertValues does.
	 */
	@Override
	protected String lastIdQuery (
			String tbName,
			String seqName
			) {
		return "SELECT " + seqName + ".CURRVAL FROM dual";
	}
	
	
	/**
	 * Scripts not flagged isWelroRen are filtered line by line on the trimmed, upper-cased text.
	 * SPOOL, PROMPT and SET commands, QUIT, a lone "/" and ALTER SESSION SET CURRENT_SCHEMA become
	 * comments by prefixing "-- ", so "  set echo on" becomes "--   set echo on".
	 */
	@Override
	protected String adjustScriptLine (
			String line,
			String scriptName,
			boolean isWelroRen
			) {
		if (isWelroRen) {
			return line;
		}
		String lu = line.trim().toUpperCase();
		if (	lu.startsWith("SPOOL ")
			||	lu.startsWith("PROMPT ")
			||	lu.startsWith("SET ")
			||	lu.equals("/")
			||	lu.startsWith("QUIT")
			||	lu.startsWith("ALTER SESSION SET CURRENT_SCHEMA")) {
			return "-- " + line;
		}
		return line;
	}

	
	/**
	 * Sets only the session schema, quoted and upper-cased, so schema "sig" gives ALTER SESSION
	 * SET CURRENT_SCHEMA = "SIG". The statement is closed in finally even when execute fails.
	 */
	@Override
	public void setAutoCommitMode (
			Connection conn,
			boolean oldAutoCommit
			) throws SQLException {
		// explicitly set CURRENT_SCHEMA of the session
		String sql = "ALTER SESSION SET CURRENT_SCHEMA = \"" + getConfig().getDbSchema(getConnectionId()).toUpperCase() + "\"";
		logAt(sql, 1, 20);
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	
	/**
	 * Each call builds a new pool data source from the configured URL, login timeout, user and
	 * password. An IOException while reading the credentials becomes an SQLException with the same
	 * message.
	 */
	@Override
	public ConnectionPoolDataSource getDataSource() throws SQLException {

		OracleConnectionPoolDataSource dataSource = new OracleConnectionPoolDataSource();

		String dbUrl = getConfig().getDbUrlProtocolWithPrefix(getConnectionId());
		int loginTimeout = getConfig().getDbLoginTimeout(getConnectionId());
		String dbUser = null;
		String dbPassword = null;

		try {
			dbUser = getConfig().getDbUserNameOrFile(getConnectionId());
			dbPassword = getConfig().getDbPasswordOrFile(getConnectionId());
		} catch (IOException ex) {
            Logger.logException (ex);
 			throw new SQLException (ex.getMessage());
		}

		dataSource.setURL (dbUrl);
		dataSource.setUser (dbUser);
		dataSource.setPassword (dbPassword);
		dataSource.setLoginTimeout (loginTimeout);
		
		return dataSource;
	}


	/**
	 * setAutoCommitMode runs first so the session schema is set. The database counts as empty only
	 * when the TABS count is below 1; a result with no row leaves it non-empty.
	 */
	@Override
	public boolean isDatabaseEmpty() throws SQLException {
		boolean isEmpty = false;
		String sql;
		PreparedStatement pstmt;
		ResultSet rslt;
		Connection dbc = openConnection();
		setAutoCommitMode(dbc, true);
		sql = "SELECT COUNT(*) FROM TABS";
		pstmt = dbc.prepareStatement(sql);
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + sql);
		rslt = pstmt.executeQuery ();
		if (rslt.next()) {
			int result = rslt.getInt(1);
			Logger.logInfo("The data base with connection ID " + getConnectionId() + " contains " + result + " tables.");
			isEmpty = result < 1;
		}
		if (!isEmpty) {
			Logger.logInfo("Even with \"autotablecreate=on\" no tables would be created.");
		}
		closeConnection (dbc);
		return isEmpty;
	}


	/**
	 * Left empty because the user, and with it the schema, is created in importScripts.
	 */
	@Override
	public void createSchema(Connection dbc) {
		// nothing to do, done in importScripts():
	}


	/**
	 * Creates the configured user with the given default and temporary tablespaces. It then grants
	 * CONNECT, RESOURCE, CREATE VIEW and UNLIMITED TABLESPACE and sets all roles as default,
	 * logging each statement. dbc must have the privileges to do this. Any failing statement stops
	 * the sequence with an SQLException.
	 */
	@Override
	public void importScripts(String tablespace, String tempspace, Connection dbc) throws SQLException, IOException {
		
		String dbUser;
		String dbPass;
		Statement stmt;
		String createUserSql;
		String grantSql;
		String alterUserSql;

		dbUser = getConfig().getDbUserNameOrFile(getConnectionId());
		dbPass = getConfig().getDbPasswordOrFile(getConnectionId());		

		if (null == dbUser) {
			throw new IOException("The configured database user to create is null.");
		}
		if (null == dbPass) {
			throw new IOException("The configured password of the database user to create is null.");
		}
		if (null == tablespace) {
			throw new IOException("Missing the default table space name in the request.");
		} else {
			tablespace = tablespace.toUpperCase();
		}
		if (null == tempspace) {
			throw new IOException("Missing the temporary table space name in the request.");
		} else {
			tempspace = tempspace.toUpperCase();
		}
		// Tablespace names are placed between double quotes in CREATE USER, so a quote inside a
		// name would end the identifier early; such names are refused.
		if (tablespace.indexOf('"') >= 0 || tempspace.indexOf('"') >= 0) {
			throw new IOException("Table space names must not contain double quotes.");
		}
		
		Logger.logInfo("Creating the Oracle database user '" + dbUser + "' with default table space '" + tablespace + "' and temporary tablespace '" + tempspace + "'.");
		
		stmt = dbc.createStatement();
		createUserSql = "CREATE USER " + dbUser + " IDENTIFIED BY \"" + dbPass + 
				"\" DEFAULT TABLESPACE \"" + tablespace +
				"\" TEMPORARY TABLESPACE \"" + tempspace + 
				"\" PROFILE DEFAULT ACCOUNT UNLOCK";
		// the password is masked in the log
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + createUserSql.replace("\"" + dbPass + "\"", "\"***\""));
		stmt.execute (createUserSql);
		stmt.close();
		
		stmt = dbc.createStatement();
		grantSql = "GRANT CONNECT TO " + dbUser;
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + grantSql);
		stmt.execute (grantSql);
		stmt.close();

		stmt = dbc.createStatement();
		grantSql = "GRANT RESOURCE TO " + dbUser;
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + grantSql);
		stmt.execute (grantSql);
		stmt.close();

		stmt = dbc.createStatement();
		grantSql = "GRANT CREATE VIEW TO " + dbUser;
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + grantSql);
		stmt.execute (grantSql);
		stmt.close();

		stmt = dbc.createStatement();
		grantSql = "GRANT UNLIMITED TABLESPACE TO " + dbUser;
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + grantSql);
		stmt.execute (grantSql);
		stmt.close();

		stmt = dbc.createStatement();
		alterUserSql = "ALTER USER " + dbUser + " DEFAULT ROLE ALL";
		Logger.logInfo("JDBC in " + getConnectionId() + ": " + alterUserSql);
		stmt.execute (alterUserSql);
		stmt.close();
	}


	/**
	 * A fixed value for every connection; the configuration is not consulted.
	 */
	@Override
	public int getTimeout() {
		return 1000;
	}
	

	@Override
	public String getDbProductName()  {
		return "Oracle 10 or 11";
	}
	
	
	@Override
	protected void fillDescription (DatabaseInfo dbInfo) {
	}

	
	/**
	 * The table is qualified with schema, but the sequence sigExtDataId is not, so Oracle resolves
	 * it against the session's current schema, which setAutoCommitMode sets.
	 */
	@Override
	protected String buildExtDataInsert(String schema) {
		return "insert into " + schema + "." + quoteName("SigExtData") + " ( sigExtDataId, extData ) values ( sigExtDataId.NEXTVAL" + ", ?)";
	}


	/**
	 * Keeps an ID sequence from falling behind its table. The sequence and the ID column are both
	 * named after the table name plus "ID". If the sequence's last_number is below the column
	 * maximum, nextval is drawn until it reaches that maximum. Errors are only logged.
	 */
	@Override
	protected void onTableCheck (
			String tableName,
			Connection dbc
			) {
		try {
			long last = 0;
			boolean found = false;
			// indexOf gives -1 when there is no dot, so substring(0) keeps the whole name.
			// "SIG.Doc" gives DocID, looked up as DOCID.
			int p = tableName.indexOf('.');
			String seqName = tableName.substring(p + 1) + "ID";
			String sql = "select last_number from user_sequences where sequence_name = '" + seqName.toUpperCase() + "'";
			Logger.logDump("JDBC in " + getConnectionId() + ": " + sql);
			PreparedStatement pstmt = dbc.prepareStatement(sql);
			ResultSet rslt = pstmt.executeQuery(sql);
			while (rslt.next()) {
				found = true;
				last = rslt.getLong(1);
				Logger.logDump("JDBC in " + getConnectionId() + ": last " + seqName + " = " + last);
			}
			if (found) {
				sql = "select max(" + seqName + ") from " + tableName;
				Logger.logDump("JDBC in " + getConnectionId() + ": " + sql);
				pstmt = dbc.prepareStatement(sql);
				rslt = pstmt.executeQuery(sql);
				long max = 0;
				while (rslt.next()) {
					max = rslt.getLong(1);
					Logger.logDump("JDBC in " + getConnectionId() + ": max(" + seqName + ") = " + max);
				}
				if (last < max) {
					long next = 0;
					sql = "select " + seqName + ".nextval from dual";
					Logger.logDump("JDBC in " + getConnectionId() + ": " + sql);
					pstmt = dbc.prepareStatement(sql);
					Logger.logInfo("JDBC in " + getConnectionId() + ": will increase Sequence " + seqName + " from " + last + " to " + max);
					// Each query draws one value. If nextval returns 6, 7, then 8 and max is 8,
					// the loop stops after three queries.
					do {
						rslt = pstmt.executeQuery(sql);
						while (rslt.next()) {
							next = rslt.getLong(1);
						}
					} while (next < max);
					Logger.logInfo("JDBC in " + getConnectionId() + ": increased Sequence " + seqName + " to " + max);
				}
			}
			rslt.close();
			pstmt.close();
		} catch (SQLException e) {
			Logger.logException(e);
		}
	}

		
	/**
	 * After the base settings, Oracle network properties are added only for non-blank values. Type
	 * lists and authentication services are wrapped as "( ... )", so encryption types "AES256"
	 * become "( AES256 )", while levels are passed as they stand.
	 */
	@Override
	public void applySslProperties (
			ServerConfig settings,
			String dbCallName,
			PropertyUtil props
			) {
		super.applySslProperties(settings, dbCallName, props);
		String encrStr = settings.getDbSslEncryptionLevel(dbCallName);
		String encrTyp = settings.getDbSslEncryptionTypes(dbCallName);
		String checkStr = settings.getDbSslChecksumLevel(dbCallName);
		String checkTyp = settings.getDbSslChecksumTypes(dbCallName);
		String authSrv = settings.getDbSslAuthenticationServices(dbCallName);
		if (encrStr != null && !encrStr.trim().isEmpty()) {
			props.setProperty("oracle.net.encryption_client", encrStr);
		}
		if (encrTyp != null && !encrTyp.trim().isEmpty()) {
			props.setProperty("oracle.net.encryption_types_client", "( " + encrTyp + " )");
		}
		if (checkStr != null && !checkStr.trim().isEmpty()) {
			props.setProperty("oracle.net.crypto_checksum_client", checkStr);
		}
		if (checkTyp != null && !checkTyp.trim().isEmpty()) {
			props.setProperty("oracle.net.crypto_checksum_types_client", "( " + checkTyp + " )");
		}
		if (authSrv != null && !authSrv.trim().isEmpty()) {
			props.setProperty("oracle.net.authentication_services", "( " + authSrv + " )");
		}
	}


	/**
	 * dbc itself must be an OracleConnection, since no wrapper is unwrapped here. The method only
	 * logs the negotiated encryption and integrity algorithms.
	 */
	@Override
	public void beforeRelease(
			Connection dbc
			) throws SQLException {
		OracleConnection oc = (OracleConnection) dbc;
		logAt("SSL Encryption algorithm: " + oc.getEncryptionAlgorithmName(), 1, 20);
		logAt("SSL Data integrity algorithm: " + oc.getDataIntegrityAlgorithmName(), 1, 20);
	}
	

	@Override
	protected boolean isVersionAllowed (String dbVersion) {
		boolean allowed = true;
		int minMaj = 12;
		int minMin = 1;
		int minPat = 0;
		int minBld = 2;
		String verPrefix = "Release ";
		int verStart = dbVersion.indexOf(verPrefix);
		if (verStart == -1) {
			verPrefix = "Version ";
			verStart = dbVersion.indexOf(verPrefix);
		}
		int verDot = dbVersion.indexOf('.', verStart);
		// Returns true only when neither prefix is found and the string has no dot at all.
		if (verStart == -1 && verDot == -1) return true; // can't check due to unknown string format
		int maj = Integer.valueOf(dbVersion.substring(verStart + verPrefix.length(), verDot)).intValue();
		if (maj < minMaj) {
			allowed = false;
		} else {
			// Only an equal component moves on to the next one. With major 12 and no second dot,
			// allowed stays true.
			if (maj == minMaj) {
				int verDot2 = dbVersion.indexOf('.', verDot + 1);
				if (verDot2 != -1) {
					int min = Integer.valueOf(dbVersion.substring(verDot + 1, verDot2)).intValue();
					if (min < minMin) {
						allowed = false;
					} else {
						if (min == minMin) {
							int verDot3 = dbVersion.indexOf('.', verDot2 + 1);
							int pat = Integer.valueOf(dbVersion.substring(verDot2 + 1, verDot3)).intValue();
							if (pat < minPat) {
								allowed = false;
							} else {
								if (pat == minPat) {
									int verDot4 = dbVersion.indexOf('.', verDot3 + 1);
									if (-1 == verDot4) {
										verDot4 = dbVersion.indexOf(' ', verDot3 + 1);
									}
									// The build number ends at the next dot or, if there is none,
									// at the next space.
									int bld = Integer.valueOf(dbVersion.substring(verDot3 + 1, verDot4)).intValue();
									if (bld < minBld) {
										allowed = false;
									}
								}
							}
						}
					}
				}
			}
		}
		if (!allowed) {
			logAt("Lowest Oracle Version supported is 12.2.0.3 (= 19c). Lowest Version that might still work is " + minMaj + "." + minMin + "." + minPat + "." + minBld, 0, 20);
		}
		return allowed;
	}
	
	
	/**
	 * Oracle inserts always use the insertReturn form instead of the plain insert.
	 */
	@Override
	protected String finishInsertSql (String insert, String insertReturn) {
		return insertReturn;
	}
	
}
