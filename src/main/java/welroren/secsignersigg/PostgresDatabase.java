/*
 * PostgreSQL dialect of AbstractSqlDatabase. The constructor parses the configured JDBC URL into
 * server, port and database name fields, which getDialectName, getDataSource, createSchema and
 * fillDescription later read. The bind methods map the numeric xType codes to JDBC setters and SQL
 * null types, and setLobAttribute does the reverse step, calling business-object setters through
 * reflection and adapting the value's Java type when the setter rejects it. Error classification
 * relies on SQLState values. The setup methods create the database, user and schema, and the
 * connection hooks set the search path and log TLS status.
 */
package welroren.secsignersigg;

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
import java.sql.Types;
import java.util.Date;

import javax.sql.ConnectionPoolDataSource;

import org.postgresql.ds.PGConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * The connection target is parsed once in the constructor and kept in the fields below; it is not
 * re-read from configuration afterwards.
 */
public class PostgresDatabase extends AbstractSqlDatabase
  {
    /**
     * Host, port and database name come from parseUrl. databaseName stays null when the URL has no
     * path, and createSchema rejects that case.
     */
    private String serverName;
    private int portNumber;
    private String databaseName;
    /**
     * Used by isUniqueViolationError only when the exception carries no SQLState. The field is
     * public and static, so changing it affects every instance.
     */
    public static String duplicateKeyMessage = "duplicate key violates unique constraint";

    /**
     * Create a new PostgreSQL database connection object.
     */
    protected PostgresDatabase(ServerConfig config, RequestContext context, String connectionName,
        String driverName) throws SQLException, MalformedURLException, IOException
      {
        super(config, context, connectionName, driverName, true);
        
        // The URL is looked up in configuration by this object's connection id.
        String url = getConfig().getDbUrlProtocolWithPrefix(getConnectionId());
        // This must run in the constructor, because getDialectName, getDataSource and createSchema
        // all read the fields that parseUrl sets.
        parseUrl(url);
      }
    
    /**
     * Extract all port and server and also database name from the provided JDBC URL.
     * on return the members serverName, portnumber and databaseName are set.
     */
    protected void parseUrl(String jdbcUrl) throws MalformedURLException
      {
        Url parsedUrl = new Url(jdbcUrl);
        serverName = parsedUrl.getHost();
        portNumber = parsedUrl.getPort();
        
        String path = parsedUrl.getPath();
        if (path != null)
          {
            // A path such as "/mydb" yields the database name "mydb". A path without a leading
            // slash is rejected rather than adjusted.
            if (!path.startsWith("/"))
              throw new MalformedURLException("PostgreSQL JDBC URL \""+jdbcUrl+"\" path does not start with '/'.");
            databaseName = path.substring(1);
            Logger.logInfo("JDBC database name = \""+databaseName+"\".");
          }
      }
    
    /**
     * This function returns the JDBC URL prefix for the configured server and port.
     * 
     * @return JDBC URL prefix as string
     */
    @Override
    public String getDialectName()
      { return "jdbc:postgresql://" + serverName + ":" + portNumber + "/"; }
    
    /**
     * This function returns the values part of an UPDATE command.
     * 
     * @return values part of an UPDATE command
     */
    @Override
    public String buildUpdateValues(BusinessObject bo, String id, boolean standardFlag)
      { return "("; }
    
    /**
     * This function returns the values part of an INSERT command.
     * 
     * @return values part of an INSERT command
     */
    @Override
    public String buildInsertValues(BusinessObject bo, String id, boolean standardFlag)
      { return "("; }
    
    /**
     * This function sets the requested attribute to the prepared statement.
     * 
     * @param ps  PreparedStatement instance
     * @param id  parameter counter
     * @param pValue New value of attribute
     * @param xType Type of value
     */
    @Override
    public void bindParameter(PreparedStatement ps, int id, Object pValue, int xType) throws SQLException
      { switch (xType)
          { case 6: // byte array, no Postgres BLOB
              { byte b[] = (byte[]) pValue; // cannot do this twice as stream
                // An empty array goes through bindNull, which sets a BINARY null for type 6,
                // instead of being bound as a zero-length stream.
                if (b.length > 0)
                  ps.setBinaryStream(id, new ByteArrayInputStream(b), b.length);
                else
                  bindNull(ps, id, xType);
                break;
              }
            // The date is bound as a Timestamp so the time of day is kept. pValue must be a
            // java.util.Date, or the cast throws ClassCastException.
            case 5: // date
              { ps.setTimestamp(id, new Timestamp(((Date)pValue).getTime()));
                break;
              }
            // Booleans are written as the integers 1 or 0, matching the INTEGER null that bindNull
            // uses for type 10; setLobAttribute turns Short or Integer values back into Boolean.
            case 10: // boolean
              { ps.setInt(id, ((Boolean)pValue).booleanValue() ? 1 : 0 );
                break;
              }
            // The bytes are Base64 encoded and bound as text, matching the VARCHAR null that
            // bindNull uses for type 12. pValue must be a ByteArray.
            case 12: // byte array stored Base64 encoded
              { byte [] x = ((ByteArray)pValue).getBytes();
                String crypt = new String(Base64Codec.encode(x, false), StandardCharsets.UTF_8);
                logDebug("setObject Base64 encoding byte array col="+id+", in="+HexUtil.toHex(x)+", out="+crypt, 2);
                ps.setString(id, crypt);
                break;
              }
            // Types 7 and 8 both require a BigDecimal value.
            case 7:
            case 8: // BigDecimal.. 
              ps.setBigDecimal(id, (java.math.BigDecimal)pValue);
              break;
            // Any other type code is left to the driver's own mapping of the value's Java class.
            default: // 
              ps.setObject(id, pValue);
              break;
          }
      }
    
    /**
     * This function sets the requested attribute to the prepared statement.
     * 
     * @param ps  PreparedStatement instance
     * @param id  parameter counter
     * @param xType Type of value
     */
    @Override
    public void bindNull(PreparedStatement ps, int id, int xType) throws SQLException
      { switch (xType)
          { case 2:
            case 9:
            // These codes must agree with bindParameter. Type 10 maps to INTEGER because booleans
            // are written as 0 or 1.
            case 10: // boolean
              ps.setNull(id, Types.INTEGER);
              break;
            case 3:
              ps.setNull(id, Types.DOUBLE);
              break;
            case 4:
            case 12: // byte array stored Base64 encoded
              ps.setNull(id, Types.VARCHAR);
              break;
            // Dates are bound as Timestamp in bindParameter, so their null uses the same SQL type.
            case 5: // date
            case 13:
              ps.setNull(id, Types.TIMESTAMP);
              break;
            // BINARY matches the setBinaryStream that bindParameter uses for non-empty arrays of
            // type 6.
            case 6: // byte array, no Postgres BLOB
              ps.setNull(id, Types.BINARY);
              break;
            case 14:
              ps.setNull(id, Types.BIGINT);
              break;
            // Unknown codes fall back to JAVA_OBJECT, the same way bindParameter falls back to
            // setObject.
            default:
              ps.setNull(id, Types.JAVA_OBJECT);
              break;
          }
      }
    
    /**
     * This function stores the data and returns its size in bytes.
     * 
     * @param bo
     *            business object
     * @param method
     *            method of business object
     * @param args
     *            array of arguments
     * @param conn
     *            current database connection
     * @return size of data
     */
    @Override
    public int writeLob(Object bo, Method method, Object[] args, Connection conn)
      { int lobsize = 0;
        // Only a byte[] argument has a measurable size; any other value is still stored but
        // reported as size 0. args[0] must not be null, or the getClass call in the warning throws
        // NullPointerException.
        if (args[0] instanceof byte[])
          lobsize = ((byte[]) args[0]).length;
        else
          Logger.logWarning("Cannot get LOB size. It's not byte[], but " + args[0].getClass().getName());

        // The value is stored through setLobAttribute whatever its type; the returned size counts
        // bytes only.
        setLobAttribute(method, bo, args, conn);
        return lobsize;
      }
    
    /**
     * Invokes method on bo with args, replacing args[0] in place when its Java type does not suit
     * the setter's first parameter. Reflection failures are logged, not thrown.
     */
    @Override
    public void setLobAttribute(Method method, Object bo, Object[] args, Connection conn)
      { Class<?>[] methodParams = method.getParameterTypes();
        if (getDebugLevel() >= 2)
          logDebug("setAttribute: " + method.getName() + " : " + args[0].getClass(), 2);
        // A ByteKey setter receives a Base64 string from the database. It is decoded and wrapped
        // before the call, so args[0] must be a String here.
        if (methodParams[0].equals(ByteKey.class))
          { logDebug("setAttribute Base64 decoding byte array " + method.getName(), 2);
            byte b[] = Base64Codec.decode((String)args[0]);
            args[0] = new ByteKey(b);
          }
        // Only the wrapper Boolean is matched by name; a primitive boolean parameter reports the
        // name "boolean" and takes the general path.
        String type = methodParams[0].getName();
        // Integers stored for booleans are converted so that any value above 0 becomes true and 0
        // or below becomes false; for example, Integer 1 gives true. If args[0] is neither a Short
        // nor an Integer, the setter is not called at all.
        if (type.equals("java.lang.Boolean"))
          { if (args[0] instanceof Short)
              { args[0] = (Short)args[0] > 0 ? true : false;
                try
                  { method.invoke(bo, args); }
                catch (Exception e)
                  { Logger.logException(e); }
              }
            // After the Short branch, args[0] is already a Boolean, so this test fails and the
            // setter is not invoked a second time.
            if (args[0] instanceof Integer)
              { args[0] = (Integer)args[0] > 0 ? true : false;
                try
                  { method.invoke(bo, args); }
                catch (Exception e)
                  { Logger.logException(e); }
              }
          }
        else // everything else
          { try
              { method.invoke(bo, args); }
            catch (IllegalArgumentException e)
              { logDebug("-- trying BigInt/BigDecimal...", 2);
                // The reflective call rejected the argument's type. For BigDecimal, Integer or
                // Long values, one retry is made with a converted value.
                boolean tryToCorrect = true;
                BigDecimal bDec    = null;
                Integer iVal       = null;
                Long lVal          = null;
                
                if (args[0] instanceof BigDecimal) bDec = (BigDecimal)args[0];
                else if (args[0] instanceof Integer) iVal = (Integer)args[0];
                else if (args[0] instanceof Long)    lVal = (Long)args[0];
                
                // convertDecimal and convertInteger receive the setter's parameter type name, so
                // they can pick a matching value.
                if (bDec != null)
                  args[0] = convertDecimal(type, bDec);
                else if (iVal != null)
                  args[0] = convertInteger(type, iVal);
                else if (lVal != null)
                  { if (type.equals("java.lang.Long") || type.equals("long"))
                      args[0] = lVal.longValue();
                  }
                else
                  tryToCorrect = false;
                
                // When a conversion was tried, only a failure of the retry is logged; otherwise
                // the original IllegalArgumentException is logged.
                if (tryToCorrect)
                  try
                    { method.invoke(bo, args); }
                  catch (Exception e2)
                    { Logger.logException(e2); }
                else
                  Logger.logException(e);
              }
            catch (Exception e)
              { Logger.logException(e); }
          }
      }
    
    /**
     * This handles special implementations of batch execution for the
     * driver.
     */
    @Override
    protected void executeBatchChunk(PreparedStatement ps) throws SQLException
      { ps.executeBatch();
        // The whole batch goes to the driver in one executeBatch call; no splitting into smaller
        // chunks happens here.
        logDebug("JDBC: query executed = Batch On Batch Size Module" , 1);
      }
    
    /**
     * This function gets the version number of a database system.
     */
    @Override
    protected String getDbVersion()
      { String dbVersion = null;
        // Any failure, including failure to connect, is logged and yields null instead of an
        // exception.
        try
          { Connection conn = openConnection();
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery("SELECT version()");
            // If several rows come back, all are logged and the last one becomes the result.
            while (rs.next())
              { dbVersion = rs.getString(1);
                Logger.logInfo("DB "+getConnectionId()+" connected: " + dbVersion);
              }
            // we may find the encoding and collation here
            rs = st.executeQuery("show server_encoding");
            while (rs.next())
              Logger.logInfo("DB "+getConnectionId()+" encoding: " + rs.getString(1));
            st.close();
            closeConnection(conn);
          }
        catch (Exception e)
          { Logger.logInfo("WARNING: "+e.getMessage()); }
        return dbVersion;
      }
    
    /**
     * This function checks whether there is a communication problem. For SQL
     * errors following codes are checked: <br>
     * <ul>
     * <li>SQLState class 08 (connection exception)
     * <li>SQL30081N
     * <li>CLI0614E
     * </ul>
     * 
     * @return flag whether there is a communication problem
     */
    @Override
    protected boolean isCommError(Throwable e)
      { if (e instanceof SQLException && ((SQLException) e).getSQLState() != null
            && ((SQLException) e).getSQLState().startsWith("08"))
          return true;
        // SQLState class 08 is checked first. The message search for the driver codes then covers
        // exceptions of any type, including SQLExceptions without a state.
        if (e != null && e.getMessage() != null)
          return e.getMessage().contains("SQL30081N")
              || e.getMessage().contains("CLI0614E");
        // A null exception, or one without a message, is not a communication error.
        return false;
      }
    
    @Override
    public boolean isUniqueViolationError(Exception e)
      { if (null == e) { logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50); return false; }
        // Exceptions that are not SQLExceptions are never treated as unique violations.
        if (!(e instanceof SQLException)) return false;
        SQLException s = (SQLException) e;
          { String status = s.getSQLState();
            int error = s.getErrorCode();
            // When a SQLState is present, only 23505 after trimming counts, and the message is not
            // consulted; for example, " 23505 " matches.
            if (null != status)
              { logAt("UniqueRowViolation Test: " + s.getMessage() + ": SQLStatus= " + status + "; SQLError= " + error, 0, 50);
                return status.trim().equals("23505");
              }
            else  
              { logAt("UniqueRowViolation Test: SQLExc " + e, 0, 50);
                // Without a SQLState, the check falls back to searching the message for
                // duplicateKeyMessage.
                if (null != e.getMessage())
                  return e.getMessage().contains(duplicateKeyMessage);
                logAt("UniqueRowViolation Test: NULL MESSAGE EXCEPTION", 0, 50);
                return false;
              }
          }
      }
    
    @Override
    public boolean isIgnorable(Exception e)
      { if(!(e instanceof SQLException)) return false;
        SQLException s = (SQLException) e;
        String status = s.getSQLState();
        // A missing state is never ignorable. Ignorable states are the two authorization failures,
        // 28000 and 28P01, an unknown database (3D000) and an invalid schema name (3F000).
        if(status == null) return false;
        // password failed
        if ("28000".equals(status)) return true;
        if ("28P01".equals(status)) return true;
        // invalid catalog name
        if ("3D000".equals(status)) return true;
        // invalid schema
        if ("3F000".equals(status)) return true;
        return false;
      }
              
    @Override
    protected String lastIdQuery(String fullName, String column)
      { // PostgreSQL: Using Sequences
        // The schema prefix comes from fullName, and the sequence name is the column argument
        // itself. For example, fullName "app.orders" with column "orders_id_seq" gives SELECT
        // currval('app.orders_id_seq'), and a name without a dot gets no prefix. currval only
        // answers after the sequence was advanced in the same session, so this must run on the
        // connection that did the insert.
        int point = fullName.indexOf('.');
        String schemaPlus = "";
        if (point > -1)
          schemaPlus = fullName.substring(0,point)+".";
        return "SELECT currval('"+schemaPlus+column+"')";
      }
                
    @Override
    protected String adjustScriptLine(String s, String scriptFile, boolean firstOnly)
      { if (firstOnly) return s;
        // When firstOnly is false, each SET statement, matched case-insensitively after trimming,
        // becomes an SQL comment; for example, "set x = 1" becomes "-- set x = 1".
        if (s.trim().toUpperCase().startsWith("SET "))
          s = "-- " + s;
        return s;
      }

    @Override
    public void setAutoCommitMode(Connection conn, boolean mode) throws SQLException
    {
      // Sets the configured schema as search path of this connection
      String setSchem = "SET search_path TO "+getConfig().getDbSchema(getConnectionId()).toUpperCase();
      logAt(setSchem, 1, 20);

      Statement schem = conn.createStatement();
      try
      { schem.execute(setSchem);
      }
      catch (Exception ex)
      { logAt("\""+setSchem+"\" failed: "+ex.getMessage(), 0, 20);
        // The failure is logged and rethrown, and the finally block closes the statement on both
        // paths.
        throw ex;
      }
      finally
      { schem.close();
      }
    }

    @Override
    public ConnectionPoolDataSource getDataSource() throws SQLException
      {
        // Normal PostgreSQL DB Connection (via JDBC)
        PGConnectionPoolDataSource ds = new PGConnectionPoolDataSource();
        // The login timeout is read from configuration for this connection id and applied to the
        // data source.
        int timeout = getConfig().getDbLoginTimeout(getConnectionId());
        ds.setServerName(serverName);
        ds.setPortNumber(portNumber);
        ds.setDatabaseName(databaseName);
        String userName;
        String passwd;
        // An IOException while reading the credentials is logged and rethrown as a SQLException
        // that carries only its message.
        try
        {
          userName = getConfig().getDbUserNameOrFile(getConnectionId());
          passwd = getConfig().getDbPasswordOrFile(getConnectionId());
        }
        catch (IOException e)
        {
          Logger.logException(e);
          throw new SQLException(e.getMessage());
        }
        ds.setUser(userName);
        ds.setPassword(passwd);
        ds.setLoginTimeout(timeout);
        // Each call builds a new data source from the fields set by parseUrl, so the constructor
        // must have completed first.
        return ds;
      }

    @Override
    public boolean isDatabaseEmpty() throws SQLException
    {
      Connection conn = openConnection();
      // This call sets the search path before the counts are taken.
      setAutoCommitMode(conn, true);
      // Counts tables and views outside the system schemas; a count of zero means the database is
      // empty.
      String sql = "SELECT count(*) FROM information_schema.tables WHERE table_schema NOT IN ('pg_catalog', 'information_schema')";
      PreparedStatement ps = conn.prepareStatement(sql);
      logAt("JDBC in "+this.getConnectionId()+": "+sql, 1, 20);
      boolean empty = false;
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        {
          int count = rs.getInt(1);
          Logger.logInfo("The data base with connection ID "+this.getConnectionId()+" contains "+count+" tables or views.");
          empty = count < 1;
          
          sql = "SELECT count(*) FROM information_schema.tables WHERE table_schema IN ('public')";
          ps = conn.prepareStatement(sql);
          logAt("JDBC in "+this.getConnectionId()+": "+sql, 1, 20);
          rs = ps.executeQuery();
          if (rs.next())
          {
            int cPub = rs.getInt(1); // count in Public schema
            // A database whose tables all sit in public, with fewer than 10 of them, also counts
            // as empty. For example, 4 tables all in public gives empty, 12 all in public does
            // not, and 4 with only 3 in public does not.
            if (count == cPub && cPub < 10)
            { Logger.logInfo("All the already existing "+cPub+" tables or views belong to the public schema. Database considered empty.");
              empty = true;
            }
          }
        }
      if (!empty)
        Logger.logInfo("Even with \"autotablecreate=on\" no tables would be created.");
      closeConnection(conn);
      return empty;
    }

    @Override
    public void createSchema(Connection conn) throws SQLException, IOException
    {
      // Creates the database named by the URL path, and rejects a null name before any SQL runs.
      // CREATE DATABASE cannot run inside a transaction block, so conn must be in auto-commit
      // mode.
      if (null == databaseName) throw new IOException("The configured database name to create is null.");
      Logger.logInfo("Creating the PostgreSQL database '"+databaseName+"'.");
      Statement st = conn.createStatement();
      String sql = "CREATE DATABASE "+databaseName;
      Logger.logInfo("JDBC in "+this.getConnectionId()+": "+sql);
      st.execute(sql);
      st.close();
    }

    @Override
    public void importScripts(String pathId, String path, Connection conn) throws SQLException, IOException
    { String userName = getConfig().getDbUserNameOrFile(getConnectionId());
      String passwd   = getConfig().getDbPasswordOrFile(getConnectionId());
      String schema   = getConfig().getDbSchema(getConnectionId()).toUpperCase();
      if (null == schema) throw new IOException("The configured database schema to create is null.");
      if (null == userName) throw new IOException("The configured database user to create is null.");
      if (null == passwd) throw new IOException("The configured password of the database user to create is null.");

      Logger.logInfo("Creating the PostgreSQL database user '"+userName+"'.");
      Statement st = conn.createStatement();
      // Single quotes in the password are doubled so the value stays inside the SQL string
      // literal; for example, it's becomes it''s. The log line shows asterisks instead.
      String sql = "CREATE USER "+userName+" WITH PASSWORD '"+passwd.replace("'", "''")+"'";
      // the password is not logged
      Logger.logInfo("JDBC in "+this.getConnectionId()+": CREATE USER "+userName+" WITH PASSWORD '***'");
      st.execute(sql);
      st.close();

      Logger.logInfo("Creating the PostgreSQL server schema '"+schema+"'.");
      st = conn.createStatement();
      sql = "CREATE SCHEMA "+schema+" AUTHORIZATION "+userName;
      Logger.logInfo("JDBC in "+this.getConnectionId()+": "+sql);
      st.execute(sql);
      st.close();
      
      // Make the new schema the default search path of the new user
      st = conn.createStatement();
      sql = "ALTER USER "+userName+" SET search_path TO "+schema;
      Logger.logInfo("JDBC in "+this.getConnectionId()+": "+sql);
      st.execute(sql);
      st.close();
    }

    @Override
    public int getTimeout()
      { return 3; }
    
    @Override
    public String getDbProductName()
      { return "PostgreSQL"; }
    
    @Override
    protected void fillDescription(DatabaseInfo description)
      {
        // Only the database name is added to the description.
        description.setDatabaseName(databaseName);
      }

    /**
     * Adds the configured "sslmode" to the connection properties.
     */
    @Override
    public void applySslProperties(
        ServerConfig serverSettings, 
        String connectionId, 
        PropertyUtil props)
    { super.applySslProperties(serverSettings, connectionId, props);
      // sslmode is set only when configured and not blank, after the base class has applied its
      // own properties.
      String sslMode = serverSettings.getDbSslMode(connectionId);
      if (null != sslMode && !sslMode.trim().isEmpty())
        props.setProperty("sslmode", sslMode);
    }
    
    /**
     * Logs whether TLS/SSL is used for this connection, if pg_stat_ssl is available.
     */
    @Override
    public void beforeRelease(Connection conn) throws SQLException
    { String sql = "SELECT EXISTS ( SELECT FROM information_schema.tables WHERE table_schema = 'pg_catalog' AND table_name = 'pg_stat_ssl' );";
      // The first query checks whether the pg_stat_ssl view exists, so the second query runs only
      // on servers that have it.
      PreparedStatement ps = conn.prepareStatement(sql);
      logAt("JDBC in "+this.getConnectionId()+": "+sql, 1, 20);
      ResultSet rs = ps.executeQuery();
      boolean ssl = false;
      while (rs.next())
        {
          ssl = rs.getBoolean(1);
        }
      ps.close();
      if (ssl)
        {
          logAt("pg_stat_ssl"+" available, check whether TLS/SSL is used.", 1, 20);
          
          // pg_backend_pid() limits the view to this connection's own backend, so one row is
          // expected.
          sql = "select ssl, version, cipher, bits from pg_stat_ssl where pid = pg_backend_pid();";
          ps = conn.prepareStatement(sql);
          logAt("JDBC in "+this.getConnectionId()+": "+sql, 1, 20);
          rs = ps.executeQuery();
          ssl = false;
          String version = null;
          String cipher = null;
          int bits = 0;
          int count = 0;
          while (rs.next())
            { ssl = rs.getBoolean(1);
              version = rs.getString(2);
              cipher = rs.getString(3);
              bits = rs.getInt(4);
              count ++;
            }
          ps.close();
          // More than one row is reported instead of TLS details. No row leaves ssl false, which
          // logs that TLS is not used.
          if (count > 1)
            logAt("pg_stat_ssl"+" contains more then one row for current pg_backend_pid()", 1, 10);
          else if (ssl)
            logAt("TLS Version: "+version+"  SSL Cipher: "+cipher+" "+bits+" bits.", 1, 20);
          else
            logAt("TLS/SSL not used.", 1, 20);
        }
      else 
        logAt("pg_stat_ssl"+" not available to check whether TLS/SSL is used.", 1, 20);
    } 
 
    @Override
    protected String finishInsertSql(String tableName, String statementSuffix)
    {
      // Builds an insert in which every column takes its default value, with the table name passed
      // through quoteName.
      return "INSERT into " + quoteName(tableName) + " DEFAULT VALUES;";
    }

  }
