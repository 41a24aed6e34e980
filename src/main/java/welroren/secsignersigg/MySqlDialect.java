package welroren.secsignersigg;

import com.mysql.cj.jdbc.MysqlConnectionPoolDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import javax.sql.ConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * Database access and services for MySQL.
 */
public class MySqlDialect extends AbstractSqlDatabase {
  /** The database name of the connected database. */
  private String databaseName; // Only the name without leading '/'.
  /** The host name of the connected database. */
  private String host;
  /** The port number of the connected database. */
  private int port;
  /** The target SQL mode for new sessions. */
  private String sqlMode;

  protected MySqlDialect(ServerConfig settings, RequestContext reqc, String connectionId, String schemaType)
      throws SQLException, MalformedURLException, IOException {
    super(settings, reqc, connectionId, schemaType, true);
    // The JDBC URL must be parsed before verifySchemaName, which compares the configured schema
    // against the database name taken from that URL.
    parseJdbcUrl(getConfig().getDbUrlProtocolWithPrefix(getConnectionId())); // NOTE: May throw an exception!
    // Construction fails unless the configured schema equals the database name from the URL
    // exactly, case included.
    verifySchemaName(settings, connectionId);
  }

  /**
   * Verify if the configured {@link ServerConfig#getDbSchema(String)} is <b>identical</b> to the data base name
   * determined from the configured JDBC URL, the URL has been analyzed on construction. If they are unequal an
   * exception will be thrown!
   * @param settings The service settings.
   * @param connectionId The name, identification, of the used connection.
   * @throws SQLException when the configured schema name is null or not identical to the JDBC data base name.
   */
  private final void verifySchemaName(ServerConfig settings, String connectionId) throws SQLException {
    String schemaName = settings.getDbSchema(connectionId);
    // A null schema is rejected even when the URL has no path and databaseName is null as well.
    if (schemaName == null || !schemaName.equals(databaseName)) {
      throw new SQLException("The configured mysql database name \""
          + databaseName + "\" is not identical to the configured schema \""
          + schemaName + "\" for connection ID \""
          + connectionId + "\".");
    }
  }

  /**
   * @see AbstractSqlDatabase#buildUpdateValues(BusinessObject, String, boolean)
   */
  @Override
  public String buildUpdateValues (final BusinessObject bo, final String idName, final boolean last) {
    // Only the last call emits the quoted ID column name, so the ID becomes the first column
    // inside the opening parenthesis.
    if (last) {
      // We must quote the ID attribute name!
      return "(`" + resolveIdName(bo, idName) + "`,";
    } else
      return "(";
  }

  /**
   * @see AbstractSqlDatabase#buildInsertValues(BusinessObject, String, boolean)
   */
  @Override
  public String buildInsertValues (final BusinessObject bo, final String idName, final boolean last) {
    String values = "(";
    // NULL is sent for the ID column so that MySQL assigns the auto-increment value, which
    // lastIdQuery later reads back.
    if (last)
      values += "NULL" + ","; // or unquoted 'null'
    return values;
  }

  /**
   * Names without a dot are upper-cased and quoted with backticks. For names with a dot the part before the first
   * dot is passed through {@link #toUpperCaseName(String)} and the rest is quoted recursively.
   *
   * @see AbstractSqlDatabase#quoteName(java.lang.String)
   */
  @Override
  public String quoteName (final String s) {
    // Only the part after the first dot is quoted. For "s.tab.col" the result is "s." followed by
    // the quoted form of "tab.col", which recurses again.
    if (!s.contains(".")) {
      // The name is upper-cased before quoting, so quoted identifiers are always in upper case.
      // Table names can be case sensitive on some MySQL servers.
      return wrapColumnList(s.toUpperCase(), "`","`");
    } else {
      int dot = s.indexOf('.');
      String retval = toUpperCaseName(s.substring(0, dot)) + ".";
      return retval + quoteName(s.substring(dot+1));
    }
  }
  
  /**
   * Names are kept as given.
   */
  @Override
  public String toUpperCaseName(String s) {
    return s;
  }
  
  /**
   * MySQL needs the keyword AS for column aliases in the SELECT list.
   * 
   * @see AbstractSqlDatabase#prefixSpace(java.lang.String)
   */
  @Override
  protected String prefixSpace (final String key) {
    // The leading space is part of the result, so callers append it directly after the column
    // expression.
    return " AS " + quoteName(key);
  } // prefixSpace()
  
  /**
   * Bind a value according to its type code. Byte array objects are bound as Base64 encoded strings, empty binary
   * values as NULL.
   * 
   * @see AbstractSqlDatabase#bindParameter(java.sql.PreparedStatement, int, java.lang.Object, int)
   */
  @Override
  public void bindParameter(final PreparedStatement pstmt, final int col, final Object value, final int jdbcType)
      throws SQLException {
    switch (jdbcType) {
    case 5:
      // Type code 5 expects a java.util.Date. A null value here throws NullPointerException, so
      // nulls must go through bindNull instead.
      pstmt.setTimestamp(col, new Timestamp(((Date) value).getTime()));
      break;
    case 6:
      byte[] baData = (byte[])value;
      // A zero-length array is stored as SQL NULL, not as an empty binary value, so an empty array
      // does not survive a round trip.
      if (baData.length > 0) {
        pstmt.setBinaryStream(col, new ByteArrayInputStream(baData), baData.length);
      } else
        bindNull(pstmt, col, jdbcType);
      break;
    case 10:
      // Booleans are stored as 1 or 0 in an integer column. setLobAttribute turns values above 0
      // back into true when reading.
      pstmt.setInt(col, ((Boolean)value) ? 1 : 0);
      break;
    case 7:
    case 8:
      pstmt.setBigDecimal(col, (BigDecimal)value);
      break;
    case 12:
      {
        ByteArray ba = (ByteArray) value;
        byte[] ma  = ba.getBytes();
        // The bytes are stored as Base64 text without line breaks, matching the string that
        // setLobAttribute decodes for ByteKey setters.
        String b64 = new String(Base64Codec.encode(ma, false), StandardCharsets.UTF_8);
        // The hex dump is built even when the debug level suppresses the message.
        logDebug("setObject Base64 encoding byte array col="+col+", in="+HexUtil.toHex(ma)+", out="+b64, 2);
        pstmt.setString(col, b64);
      }
      break;
    default:
      pstmt.setObject(col, value);
    }
  }
  
  /**
   * Bind the SQL type for calling {@link PreparedStatement#setNull(int, int)}.
   * 
   * @see AbstractSqlDatabase#bindNull(PreparedStatement, int, int)
   */
  @Override
  public void bindNull(final PreparedStatement pstmt, final int col, final int jdbcType)
    throws SQLException {
    switch (jdbcType) {
      // Each type code maps to a java.sql.Types value that the MySQL driver accepts in setNull.
      // Unknown codes fall back to JAVA_OBJECT.
      case 4:
      case 12:
        pstmt.setNull(col, java.sql.Types.VARCHAR);
        break;
      case 5:
      case 13:
          pstmt.setNull(col, java.sql.Types.TIMESTAMP);
        break;
      case 3:
        pstmt.setNull(col, java.sql.Types.DOUBLE);
        break;
      case 2:
      case 9:
      case 10:
        pstmt.setNull(col, java.sql.Types.INTEGER);
        break;
      case 14:
        pstmt.setNull(col, java.sql.Types.BIGINT);
        break;
      case 6:
        pstmt.setNull(col, java.sql.Types.BINARY);
        break;
      default:
        pstmt.setNull(col, java.sql.Types.JAVA_OBJECT);
    }
  } // bindNull()

  /**
   * @see AbstractSqlDatabase#writeLob(java.lang.Object, java.lang.reflect.Method, java.lang.Object[],
   *   java.sql.Connection)
   */
  @Override
  public int writeLob(Object methodInstance, Method method, Object[] args, Connection conn) {
    int size = 0;
    // Only byte arrays report a size. For any other value the size stays 0, but the value is still
    // set. A null args[0] throws NullPointerException when the warning is built.
    if (args[0] instanceof byte[]) {
      size = ((byte[]) args[0]).length;
    } // if
    else
      Logger.logWarning("Cannot get LOB size. It's not byte[], but " + args[0].getClass().getName());
    // Set LOB value.
    setLobAttribute(method, methodInstance, args, conn);
    return size;
  } // writeLob()
  
  /**
   * Set an attribute by calling the given setter, converting the argument where the parameter type needs it.
   * Errors are logged, not thrown.
   * @param me The method to call.
   * @param methodInstance The object instance for \p me calls.
   * @param args The arguments for the call.
   * @param conn The connection in use.
   */
  @Override
  public void setLobAttribute(Method me, Object methodInstance, Object[] args, Connection conn) {
    if (getDebugLevel() >= 2)
      logDebug("setAttribute: " + me.getName() + " : " + args[0].getClass(), 2);
    Class<?>[] c = me.getParameterTypes();

    // Base64 encoded byte array key.
    if (c[0].equals(ByteKey.class)) {
      logDebug("setAttribute Base64 decoding byte array " + me.getName(), 2);
      byte[] b = Base64Codec.decode((String)args[0]);
      args[0] = new ByteKey(b);
    }

    String attrClass;
    attrClass = c[0].getName();
    // MySQL returns booleans as numbers, so Short and Integer values are turned into Boolean: any
    // value above 0 is true, and 0 or a negative value is false.
    if (attrClass.equals("java.lang.Boolean")) {
      if (args[0] instanceof java.lang.Short) {
        args[0] = ((int) (Short) args[0] > 0);
        try {
          me.invoke(methodInstance, args);
        } catch (Exception e) {Logger.logException(e);}
      } else if (args[0] instanceof java.lang.Integer) {
        args[0] = (((Integer) args[0]).intValue() > 0);
        try {
          me.invoke(methodInstance, args);
        } catch (Exception e) {Logger.logException(e);}
      } else {
        try {
          me.invoke(methodInstance, args);
        } catch (Exception e) {Logger.logException(e);}
      }
    } else if (attrClass.equals("java.util.Date")) {
      // LocalDateTime values are converted to Timestamp, which is a java.util.Date, so the Date
      // setter accepts them.
      if (args[0] instanceof java.time.LocalDateTime) {
        args[0] = java.sql.Timestamp.valueOf((LocalDateTime)args[0]);          
        try {
          me.invoke(methodInstance, args);
        } catch (Exception e) {Logger.logException(e);}
      } else if (args[0] instanceof java.sql.Timestamp) {
        try {
          me.invoke(methodInstance, args);
        } catch (Exception e) {Logger.logException(e);}
      } else {
        try {
          me.invoke(methodInstance, args);
        } catch (Exception e) {Logger.logException(e);}
      }
    } else {
      try {
        me.invoke(methodInstance, args);
      } catch (IllegalArgumentException iae) {
        logDebug("-- trying BigInt/BigDecimal...", 2);
        boolean retry = true;
        if (args[0] instanceof BigDecimal)
          args[0] = convertDecimal(attrClass, (BigDecimal)args[0]);
        else if (args[0] instanceof Integer)
          args[0] = convertInteger(attrClass, (Integer)args[0]);
        else
          retry = false;
        if (retry) {
          try {
            me.invoke(methodInstance, args);
          } catch (Exception e) {
            Logger.logException(e);
          }
        } else
          Logger.logException(iae);
      } catch (Exception e) {
        Logger.logException(e);
      }
    } // else
  } // setLobAttribute()
  
  /** 
   * Execute the batch of the statement.
   * @see AbstractSqlDatabase#executeBatchChunk(PreparedStatement)
   */
  @Override
  protected void executeBatchChunk(PreparedStatement p) throws SQLException {
    p.executeBatch();
    logDebug("JDBC: query executed = Batch On Batch Size Module", 1);
  }
  
  /**
   * @see welroren.secsignersigg.AbstractSqlDatabase#getDbVersion()
   */
  @Override
  protected String getDbVersion() {
    String retval = null;
    try {
      // The statement and connection are released only on success. On an exception the method logs
      // a warning and returns null, or the version if it was already read.
      Connection jdbcConn = openConnection();
      Statement stat = jdbcConn.createStatement();
      ResultSet result = stat.executeQuery("SELECT version()");
      // If several rows come back, the last version string is the one returned.
      while (result.next()) {
        retval = result.getString(1);
        Logger.logInfo("DB " + getConnectionId() + " connected: " + retval);
      }
      result = stat.executeQuery("SELECT user();");
      while (result.next()) {
        Logger.logInfo("DB " + getConnectionId() + " user: " + result.getString(1));
      }
      result = stat.executeQuery("SELECT database();");
      while (result.next()) {
        Logger.logInfo("DB " + getConnectionId() + " schema/database: " + result.getString(1));
      }
      
      result = stat.executeQuery("SHOW VARIABLES LIKE 'character_set_server';");
      while (result.next()) {
          Logger.logInfo("DB " + getConnectionId() + " encoding: " + result.getString(1) + " = " + result.getString(2));
      }
      result = stat.executeQuery("SHOW VARIABLES LIKE 'collation_server';");
      while (result.next()) {
          Logger.logInfo("DB " + getConnectionId() + " collation: " + result.getString(1) + " = " + result.getString(2));
      }
      result = stat.executeQuery("SELECT @@global.sql_mode;");
      while (result.next()) {
          Logger.logInfo("DB " + getConnectionId() + " GLOBAL SQL_MODE: " + result.getString(1));
      }

      stat.close();
      closeConnection(jdbcConn);
    } catch (Exception e) {
      Logger.logInfo("WARNING: " + e.getMessage());
    }
    return retval;
  }
  
  /**
   * @see welroren.secsignersigg.AbstractSqlDatabase#isCommError(java.lang.Throwable)
   */
  @Override
  protected boolean isCommError(Throwable t) {
    if ((t instanceof SQLException)) {
      SQLException sqle = (SQLException)t;
      String sqlErrorStatus = sqle.getSQLState();
      int sqlErrorCode = sqle.getErrorCode();
      logDebug("CommError Test: SQLStatus= " + sqlErrorStatus + "; SQLError= " + sqlErrorCode, 1);
      if (sqlErrorStatus != null) {
        // Only SQL state 08S01 combined with error codes 1157 to 1161 counts as a communication
        // error.
        return (sqlErrorStatus.trim().equals("08S01") && (sqlErrorCode >= 1157 && sqlErrorCode <= 1161));
      }
    }
    return false;
  }

  /**
   * Parse the JDBC URL, to determine host, port and database name. Host and port are used by
   * {@link #getDialectName()}.
   * @param jdbcUrl The configured JDBC URL, should start with {@code jdbc:mysql://}.
   * @throws MalformedURLException when the JDBC URL cannot be parsed or its path does not start with '/'.
   */
  protected void parseJdbcUrl(String jdbcUrl) throws MalformedURLException {
    // When the URL has no path, databaseName stays null, and verifySchemaName then rejects any
    // schema.
    Url url = new Url(jdbcUrl);
    host = url.getHost();
    port = url.getPort();
    String path = url.getPath();
    if (path != null) {
      if (!path.startsWith("/"))
        throw new MalformedURLException("MySQL JDBC URL \"" + jdbcUrl + "\" path does not start with '/'.");
      databaseName = path.substring(1);
      Logger.logInfo("JDBC database name = \"" + databaseName + "\".");
    }
  }

  @Override
  public String getDialectName() {
    return "jdbc:mysql://" + host + ":" + port + "/";
  }

  @Override
  public boolean isUniqueViolationError(final Exception e) {
    if (null == e) {
      logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
    } else if (e instanceof SQLException) {
      final SQLException sqle = (SQLException) e;
      final String sqlErrorStatus = sqle.getSQLState();
      final int sqlErrorCode = sqle.getErrorCode(); 
      logAt("UniqueRowViolation Test: " + sqle.getMessage() + ": SQLStatus= " + sqlErrorStatus + "; SQLError= "+sqlErrorCode, 0, 50);
      if (sqlErrorStatus != null) {
        // Error codes 1022, 1062 and 1169 under SQL state 23000 are the MySQL duplicate-key
        // errors. Other integrity errors in state 23000 return false.
        return (sqlErrorStatus.trim().equals("23000")
                && (sqlErrorCode == 1022 || sqlErrorCode == 1062 || sqlErrorCode == 1169));
      }
    }
    return false;
  }
  
  /**
   * @see welroren.secsignersigg.AbstractSqlDatabase#isIgnorable(java.lang.Exception)
   */
  @Override
  public boolean isIgnorable(Exception e) {
    if (!(e instanceof SQLException)) {
      return false;
    } else {
      final SQLException sqle = (SQLException) e;
      return sqle.getErrorCode() == 1045; // Access denied for user '<User>'@'<host>' (using password: YES)
    }
  }

  @Override
  public void afterConnect(final Connection connection) {
    try {
      Statement stat = connection.createStatement();
      logAt("JDBC: Setting Session SQL_MODE: " + sqlMode, 1, 20);
      // sqlMode is set by initSession. If that has not run yet, the value is null and the
      // statement fails, which is only logged.
      stat.executeUpdate("SET SQL_MODE = " + sqlMode);
      stat.close();
    } catch(SQLException e) {
      logAt(e.getMessage(), 0, 0);
    }
  }
  
  @Override
  public void initSession(final Connection connection) {
    try {
      final String mode = getConfig().getDbMysqlSessionSqlMode(getConnectionId());
      // The strict modes are always appended, so configured modes can add to them but never remove
      // them.
      final String required = "STRICT_TRANS_TABLES,STRICT_ALL_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_VALUE_ON_ZERO";
      // The configured mode is placed inside the quotes unescaped. A null mode throws
      // NullPointerException at the isEmpty check. Example: "ANSI" gives
      // 'ANSI,STRICT_TRANS_TABLES,…'.
      sqlMode = "'" + mode;
      if (!mode.isEmpty())
        sqlMode += ",";
      sqlMode += required;
      sqlMode += "'";
      logAt("JDBC: Setting Session SQL_MODE: " + sqlMode, 1, 20);
      final Statement stat = connection.createStatement();
      stat.executeUpdate("SET SQL_MODE = " + sqlMode);
      stat.close();
    } catch(SQLException e) {
      logAt(e.getMessage(), 0, 0);
    }
  }
  
  /**
   * Log the SQL mode of the current session.
   */
  public void logSessionSqlMode(Connection connection) {
    try {
      Statement stat = connection.createStatement();
      ResultSet result = stat.executeQuery("SELECT @@session.sql_mode");
      while (result.next()) {
        String sm = result.getString(1);
        logAt("JDBC: Current Session SQL_MODE: " + sm, 1, 60);
      }
      stat.close();
    } catch (SQLException e) {
      Logger.logInfo("WARNING: " + e.getMessage());
    }
  }
  
  /**
   * Return the query for the last auto-increment ID of the connection.
   * 
   * @see AbstractSqlDatabase#lastIdQuery(java.lang.String, java.lang.String)
   */
  @Override
  protected String lastIdQuery(String tableName, String idField) {
    return "SELECT LAST_INSERT_ID()";
  }

  /**
   * The <i>use</i> statement is commented out. From a <i>SET SQL_MODE</i> line the value
   * {@code NO_BACKSLASH_ESCAPES} is removed, if present.
   * @see AbstractSqlDatabase#adjustScriptLine(java.lang.String, java.lang.String, boolean)
   */
  @Override
  protected String adjustScriptLine(final String line, final String initId, final boolean ignoreNonDataScript) {
    String uc = line.trim().toUpperCase();
    if (uc.startsWith("USE ")) {
      return "-- " + line;
    } else if (uc.startsWith("SET SQL_MODE")) {
      String retval = line;
      final String b = "NO_BACKSLASH_ESCAPES";
      // Removing the token also drops one comma before it. "a,NO_BACKSLASH_ESCAPES" becomes "a". A
      // comma after the token is left in place.
      final int ni = line.indexOf(b);
      if (ni > -1) {
        String t = line.substring(0, ni).trim();
        if (t.endsWith(","))
          t = t.substring(0, t.length()-1);
        retval = t + line.substring(ni+b.length());
      }
      return retval;
    }
    return line; 
  }
  /**
   * Switch the given {@link Connection} to the configured schema with a <i>USE</i> statement. The auto-commit mode
   * is not changed.
   * @param jdbcConn The Connection.
   * @param mode The desired mode, not used.
   * @throws SQLException when the statement fails.
   */
  @Override
  public void setAutoCommitMode(final Connection jdbcConn, boolean mode) throws SQLException {
    // Despite its name, this method selects the schema and never changes auto-commit.
    final String stmt = "USE " + getConfig().getDbSchema(getConnectionId()); 
    logAt(stmt, 1, 20);
    Statement st = jdbcConn.createStatement();
    try {
      st.execute(stmt);
    } finally {
      st.close();
    }
  }

  /**
   * @see welroren.secsignersigg.AbstractSqlDatabase#getDataSource()
   */
  @Override
  public ConnectionPoolDataSource getDataSource() throws SQLException {
    MysqlConnectionPoolDataSource ds = new MysqlConnectionPoolDataSource();
    String jdbcUrl   = getConfig().getDbUrlProtocolWithPrefix(getConnectionId());
    int loginTimeout = getConfig().getDbLoginTimeout(getConnectionId());
    String userName, password;
    try {
      userName = getConfig().getDbUserNameOrFile(getConnectionId());
      password = getConfig().getDbPasswordOrFile(getConnectionId());
    } catch (IOException e) {
      Logger.logException(e);
      throw new SQLException(e.getMessage());
    }
    ds.setURL(jdbcUrl);
    ds.setUser(userName);
    ds.setPassword(password);
    ds.setLoginTimeout(loginTimeout);
    return ds;
  }

  @Override
  public boolean isDatabaseEmpty() throws SQLException {
    Connection conn = this.openConnection();
    setAutoCommitMode(conn, true);
    String q = "SHOW TABLES";
    PreparedStatement ps = conn.prepareStatement(q);
    Logger.logInfo("JDBC in " + getConnectionId() + ": " + q);
    ResultSet rs = ps.executeQuery();
    int n = 0;
    while (rs.next()) {
      // The value is read only to step through the rows. Only the row count is used.
      rs.getString(1);
      n++;
    }
    Logger.logInfo("The data base with connection ID " + getConnectionId() + " contains "+n+" tables.");
    // The result is true only when the schema has no tables at all.
    boolean retval = n < 1;
    if (!retval)
      Logger.logInfo("Even with \"autotablecreate=on\" no tables would be created.");
    // If the query throws, the connection is not closed.
    this.closeConnection(conn);
    return retval;
  }

  @Override
  public void createSchema(Connection conn) throws SQLException, IOException {
    String dbName = getConfig().getDbSchema(getConnectionId());
    if (null == dbName)
      throw new IOException("The configured database/schema to create is null.");
    // Create the database.
    Logger.logInfo("Creating the mysql database '" + dbName + "'.");
    Statement stat = conn.createStatement();
    // The schema name from configuration is inserted into the statement as is, without quoting.
    String q = "CREATE DATABASE " + dbName;
    Logger.logInfo("JDBC in " + getConnectionId() + ": " + q);
    stat.execute(q);
    stat.close();
  }

  // Create the configured database user and grant it all rights on the schema.
  @Override
  public void importScripts(String export10Dir, String export10DDLEncoding, Connection jdbcConn)
      throws SQLException, IOException {
    String userName = getConfig().getDbUserNameOrFile(getConnectionId());
    String password = getConfig().getDbPasswordOrFile(getConnectionId());
    String dbName   = getConfig().getDbSchema(getConnectionId());
    if (null == dbName)
      throw new IOException("The configured database/schema to create is null.");
    if (null == userName)
      throw new IOException("The configured database user to create is null.");
    if (null == password)
      throw new IOException("The configured password of the database user to create is null.");
    // Create user.
    Logger.logInfo("Creating the mysql database user '" + userName + "'.");
    Statement stat = jdbcConn.createStatement();
    // The user name and password are inserted directly into the SQL text. The user is granted
    // access from any host.
    String q = "CREATE USER " + userName + " IDENTIFIED BY '" + password + "'";
    // The password is not written to the log.
    Logger.logInfo("JDBC in " + getConnectionId() + ": " + "CREATE USER " + userName + " IDENTIFIED BY '***'");
    stat.execute(q);
    stat.close();
    // Grant permissions for user.
    stat = jdbcConn.createStatement();
    q = "GRANT ALL ON " + dbName + ".* TO '" + userName + "'@\"%\"";
    Logger.logInfo("JDBC in " + getConnectionId() + ": " + q);
    stat.execute(q);
    stat.close();
  }

  /**
   * @return 7 for MySQL.
   */
  @Override
  public int getDbTypeCode() {
    return 7;
  }
  
  @Override
  public String getDbProductName() {
    return "MySQL";
  }  
  
  /**
   * Store the database name in the description.
   * @see welroren.secsignersigg.AbstractSqlDatabase#fillDescription(welroren.secsignersigg.DatabaseInfo)
   */
  @Override
  protected void fillDescription(DatabaseInfo info) {
    info.setSchemaName(databaseName);
  }

  @Override
  protected boolean isSkippedStatement(String sql) {
    sql = sql.trim();
    // The statement is matched by an exact, case-sensitive prefix after trimming.
    if (sql.startsWith("insert into SECSIGNATURE select * from SECSIGNATURE where EXTDATA is not null")) {
      // This statement is not run on MySQL.
      return true;
    }
    return false;
  }
  
  /**
   * In table {@code PERSUSRIDSECSIGNID} the column USERNAME is mapped to SECSIGNID.
   * @see AbstractSqlDatabase#mapColumnName(java.lang.String, java.lang.String)
   */
  @Override
  protected String mapColumnName(String t, String c) {
    if (t != null) {
      // Map Schema.Table PERSUSRIDSECSIGNID.USERNAME to PERSUSRIDSECSIGNID.SECSIGNID.
      String onlyName = t;
      int dot = t.indexOf('.');
      if (dot > -1)
        onlyName = t.substring(dot+1); 
      // The table is matched by its name after the first dot, ignoring case. A null column name
      // throws NullPointerException when the table name is not null.
      if (onlyName.equalsIgnoreCase("PERSUSRIDSECSIGNID") && c.equalsIgnoreCase("USERNAME")) {
        c = "SECSIGNID";
      }
    }
    return c;
  }

  @Override
  public void applySslProperties(final ServerConfig config, final String connectionId, final PropertyUtil driverProps) {
    super.applySslProperties(config, connectionId, driverProps);
    final String mODE = config.getDbSslMode(connectionId);
    // sslMode is set only when the configured value has text, so otherwise the driver default
    // applies.
    if (mODE != null && ! mODE.trim().isEmpty())
      driverProps.setProperty("sslMode", mODE);
  }

  @Override
  public void beforeRelease(final Connection connection) throws SQLException {
    PreparedStatement stat = connection.prepareStatement("SHOW STATUS LIKE 'Ssl_version';");
    ResultSet res = stat.executeQuery();
    String sqlXCurrentSsl = null;
    String sqlXCurrentCipher = null;
    int cnt = 0;
    while (res.next()) {
      sqlXCurrentSsl = res.getString(2); // "TLSv1.2"
      cnt++;
    }
    stat.close();
    // When more than one Ssl_version row appears, the cipher query is skipped and cnt keeps that
    // count, so the second check also fails.
    if (cnt > 1) {
      logAt("SHOW STATUS contains more then one Ssl_version for current session", 1, 10);
    } else {
      cnt = 0;
      stat = connection.prepareStatement("SHOW STATUS LIKE 'Ssl_cipher';");
      res  = stat.executeQuery();
      while (res.next()) {
        sqlXCurrentCipher = res.getString(2); // e.g. "ECDHE-RSA-DES-CBC3-SHA"
        cnt++;
      }
    }
    if (cnt > 1) {
      logAt("SHOW STATUS contains more then one Ssl_cipher for current session", 1, 10);
    } else {
      boolean isSSLInUse = sqlXCurrentSsl != null && ! sqlXCurrentSsl.trim().isEmpty();
      // The cipher check adds nothing, so TLS counts as in use exactly when Ssl_version has text.
      if (isSSLInUse || sqlXCurrentCipher != null && isSSLInUse) {
        logAt("TLS Version: " + sqlXCurrentSsl + "  SSL Cipher: " + sqlXCurrentCipher, 1, 20);
      } else {
        logAt("TLS/SSL not used.", 1, 20);          
      }
    }
    stat.close();
  }

  /**
   * Include paging.
   * @see welroren.secsignersigg.AbstractSqlDatabase#appendPaging(welroren.secsignersigg.BusinessObject, java.lang.StringBuilder)
   */
  @Override
  protected StringBuilder appendPaging(BusinessObject keybean, StringBuilder q) {
    // The revision carries the paging offset and the modified time or the max BO number the page
    // size. A value of 0 or less leaves the clause out.
    final long offset = rowOffset(keybean);
    final long size   = rowLimit(keybean);
    if (size > 0) {
      q.append(" LIMIT ").append(size);
    }
    if (offset > 0) {
      q.append(" OFFSET ").append(offset);
    }
    return q;
  }

  /**
   * MySQL needs no extra clause here.
   */
  @Override
  protected String buildExtraClause(BusinessObject BO) {
    return "";
  }

  /**
   * The insert statement is used unchanged.
   * @see welroren.secsignersigg.AbstractSqlDatabase#finishInsertSql(java.lang.String, java.lang.String)
   */
  @Override
  protected String finishInsertSql(String autoInc, String sql) {
    return sql;
  }
  
}
