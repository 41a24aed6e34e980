/*
 * Adapts the shared database layer to Microsoft SQL Server. The constructor parses the configured
 * JDBC URL into server, port, database name and select method, and getDataSource and
 * getDialectName read these fields later. Outgoing values pass through bindParameter and bindNull,
 * which map numeric type codes to JDBC types. Incoming values pass through setLobAttribute, which
 * converts driver values such as DateTimeOffset, Base64 strings and small integers to each
 * setter's parameter type. SQL text is rewritten for SQL Server: bracket quoting, OFFSET/FETCH
 * paging, IDENTITY_INSERT wrapping, NOLOCK hints and GO separators in scripts. Other methods
 * create the database, login, user and schema during setup.
 */
package welroren.secsignersigg;

import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement;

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
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.sql.ConnectionPoolDataSource;

import microsoft.sql.DateTimeOffset;

public class SqlServerDialect extends AbstractSqlDatabase
{	
    private String databaseName;
    private String serverName;
    private int port;
    private String selectMethod;

    protected SqlServerDialect(ServerConfig appServerSettings, RequestContext requestContext, String logName, String userName) throws SQLException, MalformedURLException, IOException
    {
    	super(appServerSettings, requestContext, logName, userName, true);

    	// parseUrl must run after the super constructor, because getConfig and getConnectionId
    	// come from it; the fields it fills stay null or zero until then.
    	String uriString = getConfig().getDbUrlProtocolWithPrefix(getConnectionId());
    	parseUrl(uriString);
    }
    
	@Override
	public String buildUpdateValues(BusinessObject businessObject, String aStatement, boolean constraintUnput) 
	{
		StringBuilder sB = new StringBuilder();
	    sB.append("(");								
		return sB.toString();
	}

	@Override
	public String buildInsertValues(BusinessObject businessObject, String aStatement, boolean constraintUnput)
	{
		StringBuilder sB = new StringBuilder();
	    sB.append("(");								
		return sB.toString();
	}

	@Override
	protected void executeBatchChunk(PreparedStatement statement) throws SQLException {
	    // The whole queued batch goes to the server in a single call; the caller decides how many
	    // rows make up a chunk.
	    statement.executeBatch();
	    logDebug("JDBC: query executed = Batch On Batch Size Module", 1);
	}

	@Override
	protected String getDbVersion()
	{
		// Stays null if the connection or the first query fails; the exception is only logged, so
		// callers must accept a null version.
		String dbVersion = null;
		try
		{
			Connection connection = openConnection();
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("select convert(varchar(100), SERVERPROPERTY('ProductVersion')), convert(varchar(100), SERVERPROPERTY('productlevel')), convert(varchar(100), SERVERPROPERTY('edition'))");
			
			while (rs.next())
			{ 
				// If the version query returns more than one row, each row overwrites the last, so
				// the final row wins.
				dbVersion = rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3);
				Logger.info("DB " + getConnectionId() + " connected : " + dbVersion);
			}
			
			rs = statement.executeQuery("exec sp_helpsort");

		    while (rs.next())
		    {
			   String s = rs.getString(1);
			   
			   if (null == s || s.trim().isEmpty())
			   {
				   // This replaces rs with the collation result and reads it to the end, so the
				   // outer loop also ends after this fallback.
				   rs = statement.executeQuery("SELECT SERVERPROPERTY ('Collation')");
				   while (rs.next()) { s = rs.getString(1); }
			   }
			   
		       Logger.info("DB " + getConnectionId() + " encoding: " + s);
		    }
		    
			rs = statement.executeQuery("dbcc useroptions");
			
			// The blank string pads each option name to a width of 26 characters so the logged
			// values line up; longer names get no padding.
			String blanks = "                          ";
			while (rs.next())
			{
				String s = rs.getString(1);
				String blank = "";
				if (s.length() < blanks.length()) blank = blanks.substring(s.length());
				Logger.info("DB " + getConnectionId() + " dbcc useroptions: " + s + blank + " = " + rs.getString(2));
			}
		    
		    statement.close();
			closeConnection(connection);
		}
		catch (Exception e)
		{
			Logger.info("WARNING: " + e.getMessage());
		}
		return dbVersion;
	}

	@Override
	public void bindNull(PreparedStatement statement, int parameterIndex, int dateType) throws SQLException
	{
    	logDebug("setNull, col: " + parameterIndex + " dataType: " + dateType, 2);
		// Each type code picks the SQL type that the driver receives for a NULL; any code not
		// listed falls back to JAVA_OBJECT.
		switch (dateType)
		{
			case 2:
			case 9:
				statement.setNull(parameterIndex, Types.INTEGER);
				break;
			case 3:
				statement.setNull(parameterIndex, Types.DOUBLE);
				break;
			case 4:
			case 12:
				statement.setNull(parameterIndex, Types.VARCHAR);
				break;
			case 5:
				statement.setNull(parameterIndex, Types.TIMESTAMP);
				break;
			case 6:
				statement.setNull(parameterIndex, Types.LONGVARBINARY);
				break;
			case 10:
				statement.setNull(parameterIndex, Types.SMALLINT);
				break;
			case 14:
				statement.setNull(parameterIndex, Types.BIGINT);
				break;
			default:
				statement.setNull(parameterIndex, Types.JAVA_OBJECT);
		}
	}


    @Override
    public String quoteName(String name)
    {
        // Wraps the name in square brackets, SQL Server's identifier quoting, e.g. order becomes
        // [order].
        return enclose(name, "[", "]");
    }
	
	@Override
	public void bindParameter(PreparedStatement preStm, int nr, Object param, int dataTypeId) throws SQLException, SQLServerException
	{
		switch (dataTypeId)
		{
	        case 5:
	          // Type code 5 expects a java.util.Date; any other class makes this cast throw
	          // ClassCastException.
	          java.util.Date aDate = (java.util.Date)param;
	          Timestamp aTimeStamp = new Timestamp(aDate.getTime());
	          
	          GregorianCalendar pCalendar = new GregorianCalendar();
	          pCalendar.setTime(aDate);
	          // The total UTC offset is turned into minutes for DateTimeOffset, e.g. a zone offset
	          // of 3600000 ms plus a DST offset of 3600000 ms gives 7200000 / 60000 = 120.
	          int minuteOffset = (pCalendar.get(Calendar.ZONE_OFFSET)+pCalendar.get(Calendar.DST_OFFSET))/(1000*60);

	          DateTimeOffset offset = DateTimeOffset.valueOf(aTimeStamp, minuteOffset);
	          SQLServerPreparedStatement statement;
	          // setDateTimeOffset exists only on the driver's own statement, so a
	          // CachedPreparedStatement is unwrapped through getDelegate; any other wrapper fails
	          // the cast.
	          if (preStm instanceof SQLServerPreparedStatement)
	          {
	        	  statement = (SQLServerPreparedStatement)preStm;  
	          }
	          else
	          {
	        	  statement = (SQLServerPreparedStatement)((CachedPreparedStatement)preStm).getDelegate();
	        	  
	          }
	          statement.setDateTimeOffset(nr, offset);
	          break;
	        case 6:
	        	byte [] bytes = (byte[])param;
	            InputStream inputStream = new ByteArrayInputStream(bytes);
	        	// The stream length is passed so the driver can send the bytes without measuring
	        	// the stream first.
	        	preStm.setBinaryStream(nr, inputStream, bytes.length);	  
	            break;
	        case 7:
	        case 8:
	          preStm.setBigDecimal(nr, (BigDecimal)param);
	          break;
	        case 10:
	        	// Boolean values are stored as the integers 1 and 0.
	        	preStm.setInt(nr, ((Boolean)param) ? 1 : 0);
	        	break;
	        case 12:
	            byte[] bytes2 = ((ByteArray)param).getBytes();
	            // Bytes are stored as a Base64 string; setLobAttribute decodes such strings again
	            // when the setter takes a ByteKey.
	            String b64String = new String(Base64Codec.encode(bytes2, false), StandardCharsets.UTF_8);
	        	logDebug("setObject Base64 encoding byte array col=" + nr + ", in=" + HexUtil.toHex(bytes2) + ", out=" + b64String, 2);		            	
	            preStm.setString(nr, b64String);
	            break;
	    	default:
	          preStm.setObject(nr, param);
      		}
	}

	@Override
	public void setLobAttribute(Method setMethod, Object parName, Object[] parObject, Connection connection)
	{
		// The value in parObject[0] is first converted to the setter's first parameter type, then
		// setMethod is invoked on parName.
		Class[] params = setMethod.getParameterTypes();
       	if (getDebugLevel() >= 2) logDebug("setAttribute: " + setMethod.getName() + ";"
       																		+ " supplied param type=" + parObject[0].getClass() + ";"
       																		+ " needed param type=" + params[0], 2);
		if (params[0].equals(java.util.Date.class))
		{
			Object dto = parObject[0];
			Class cl = dto.getClass();
            // Checks the class by name and calls getTimestamp through reflection; if this fails,
            // the error is logged and the original value is passed on.
            if (cl.getName().equals("microsoft.sql.DateTimeOffset"))
        	{
                try
                {
                   Method method = cl.getMethod("getTimestamp") ;
                   parObject[0] = method.invoke(dto);
                }
                catch (Exception e)
                {  
                   Logger.error("Could not convert an instance of microsoft.sql.DateTimeOffset to java.sql.Timestamp: " + e.getMessage());
                   Logger.exception(e);
                }
       		}
			else if (dto instanceof String)
			{
				logDebug("setAttribute Date with DATETIMEOFFSET String " + setMethod.getName(), 2);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
				String input = ((String)parObject[0]);
				
				try
				{
					// For an input such as "...ss.1234567 +01:00", length points at the colon of
					// the offset. The pieces are the text up to three fraction digits, then "
					// +01", then "00", which gives "...ss.123 +0100" to match the Z pattern.
					int length = input.length()-3;
					// Only the first three fraction digits (milliseconds) are kept for the SSS pattern.
					int fraction = input.indexOf('.') + 4;
					// On a ParseException the original string stays in parObject[0], so the invoke
					// below will probably fail and go into the retry path.
					parObject[0] = simpleDateFormat.parse(input.substring(0, fraction) + input.substring(input.indexOf(' ', fraction), length) + input.substring(length+1));
				}
				catch (ParseException e)
				{
					Logger.exception(e);
				}
			}
		}
		else if (params[0].equals(ByteKey.class))
		{
			logDebug("setAttribute Base64 decoding byte array " + setMethod.getName(), 2);
			byte[] encrypted = Base64Codec.decode((String) parObject[0]);            			
			parObject[0] = new ByteKey(encrypted);
		}
		else if (params[0].equals(Boolean.class))
		{
			if (parObject[0] instanceof Short)
			{
				logDebug("setAttribute Boolean with Short " + setMethod.getName(), 2);
				// Any positive number maps to true; zero and negative numbers map to false.
				parObject[0] = ((Short) parObject[0]) > 0;
			}
			else if (parObject[0] instanceof Integer)
			{
				logDebug("setAttribute Boolean with Integer " + setMethod.getName(), 2);
				parObject[0] = ((Integer) parObject[0]) > 0;
			}
		}
		else if (params[0].equals(Long.class) && parObject[0] instanceof Integer)
		{
			logDebug("setAttribute converting Integer to Long " + setMethod.getName(), 2);
			// Widening conversions are done by hand, because reflection does not unbox an Integer
			// or Short into a Long or Integer parameter.
			parObject[0] = ((Integer) parObject[0]).longValue();
		}
		else if (params[0].equals(Long.class) && parObject[0] instanceof Short)
		{
			logDebug("setAttribute converting Short to Long " + setMethod.getName(), 2);
			parObject[0] = ((Short) parObject[0]).longValue();
		}
		else if (params[0].equals(Integer.class) && parObject[0] instanceof Short)
		{
			logDebug("setAttribute converting Short to Integer " + setMethod.getName(), 2);
			parObject[0] = ((Short) parObject[0]).intValue();
		}
		
		try
		{
			// An IllegalArgumentException means the value still does not fit the setter, so the
			// numeric fallback below is tried once.
			setMethod.invoke(parName, parObject);
		}
		catch (IllegalArgumentException e1)
		{
			// retry with the value converted to the setter's parameter type
			
			logDebug("-- trying BigInt/BigDecimal...", 2);
			boolean Ok = true;
    		String type = params[0].getName();
    		
    		if (parObject[0] instanceof BigDecimal)
    		{ 
    			BigDecimal val = (BigDecimal)parObject[0];
    			// convertDecimal receives the setter's parameter class name, so the value is
    			// converted to whatever numeric type the setter declares.
    			parObject[0] = convertDecimal(type, val);
    		}
    		else if (parObject[0] instanceof Integer)
    		{
    			parObject[0] = convertInteger(type, (Integer)parObject[0]);
    		}
    		else
    		{
    			// Values other than BigDecimal or Integer cannot be converted here, so the
    			// original error is logged instead of retried.
    			Ok = false;
    		}

    		if (Ok)
    		{
    			try
    			{
    				setMethod.invoke(parName, parObject);
    			}
    			catch (Exception e3)
    			{
    				Logger.exception(e3);
    			}
    		}
    		else
			{
				Logger.exception(e1);
			}
		}
		catch (Exception e2)
		{
        	// Any other reflection failure is logged and not rethrown, so the object keeps its
        	// previous attribute value.
        	Logger.exception(e2);
		}
	}
	
    protected void parseUrl(String url) throws MalformedURLException
    {
          // The host and port come from the URL, and the path carries semicolon-separated
          // settings, e.g. "databaseName=app;selectMethod=cursor" sets both fields.
          Url parsedUrl = new Url(url);
          serverName = parsedUrl.getHost();
          port = parsedUrl.getPort();

          String params = parsedUrl.getPath();
          if (params != null)
          {
            StringTokenizer st = new StringTokenizer(params, ";");

            while (st.hasMoreTokens())
            {
              String parameter = st.nextToken();
              int equalPos = parameter.indexOf('=');
              // A setting without '=' rejects the whole URL, which fails the constructor.
              if (equalPos < 0) throw new MalformedURLException("Property \"" + parameter + "\" has to be of the form \"property=value\"");
              String property = parameter.substring(0, equalPos);
              String value = parameter.substring(equalPos + 1);

              // Property names match without regard to case; unknown properties are skipped
              // without a message.
              if ("databaseName".equalsIgnoreCase(property) || "database".equalsIgnoreCase(property))
              {
                databaseName = value;
                Logger.info("JDBC database name = \"" + databaseName + "\".");
              }
              else if ("selectMethod".equalsIgnoreCase(property))
              {
                selectMethod = value;
                Logger.info("JDBC select method = \"" + selectMethod + "\".");
              }
            }
          }
        }
    
    @Override
	public String getDialectName()
	{
			// Builds the name from the parsed host and port; port is 0 if the URL gave no valid
			// port.
			return "jdbc:sqlserver://" + serverName + ":" + port;
	}
    
	@Override
	public boolean isUniqueViolationError(Exception e)
	{
		if (null == e)
		{
			logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
			return false;
		}
		
		if (!(e instanceof SQLException)) return false;
		
		SQLException sqlException = (SQLException)e;

		// 2627: unique constraint violated, 2601: duplicate key in unique index
		String sqlstatus = sqlException.getSQLState();
		int sqlError = sqlException.getErrorCode();
		logAt("UniqueRowViolation Test: " + sqlException.getMessage() + ": SQLStatus= " + sqlstatus + "; SQLError= " + sqlError, 0, 50);

		// With no SQL state nothing counts as a duplicate, even when the error code matches.
		if (null == sqlstatus) return false;
		
		// State 23000 accepts both error codes, while S0001 and S0003 accept only 2601.
		return (sqlstatus.trim().equals("23000") && ((sqlError == 2627) || (sqlError == 2601))) 
						|| (sqlstatus.trim().equals("S0001") && (sqlError == 2601)) 
						|| (sqlstatus.trim().equals("S0003") && (sqlError == 2601));
	}
	
	@Override
	protected boolean isIgnorable(Exception e)
	{
		// Only these two error codes are treated as ignorable; every other exception, including
		// non-SQL ones, is not.
		if (!(e instanceof SQLException)) return false;
		
		SQLException sqlException = (SQLException)e;

		// 18456: login failed, 4060: cannot open the requested database
		return (sqlException.getErrorCode() == 18456)
						|| (sqlException.getErrorCode() == 4060);
	}	

	@Override
	public void afterConnect(Connection connection)
	{
    	try
		{
			Statement st = connection.createStatement();
		    // With implicit transactions on, every statement opens a transaction that stays open
		    // until a COMMIT; afterStatement supplies that COMMIT during script runs.
		    st.execute("SET IMPLICIT_TRANSACTIONS ON");
		    
		    if (getConfig().isDbXactAbortSuspended(getConnectionId()))
		    {
			    logAt("JDBC: Suspend Session TRANSACTION_ABORT (set it to OFF)", 1, 20);
			    Statement abortSt = connection.createStatement();
			    // Turning XACT_ABORT off means a failing statement does not roll back the whole
			    // transaction; this depends on a per-connection config flag.
			    abortSt.execute("SET XACT_ABORT OFF");
			    abortSt.close();
		    }
	    
			ResultSet rs = st.executeQuery("dbcc useroptions");
			
			String blanks = "                       ";
			while (rs.next())
			{
				String s = rs.getString(1);
				String blank = "";
				if (s.length() < blanks.length()) blank = blanks.substring(s.length());
				Logger.debug("DB " + getConnectionId() + " (initConnection) dbcc useroptions: " + s + blank + " = " + rs.getString(2));
			}
		    st.close();
		}
		catch (SQLException e)
		{
			// Setup failures are only logged, so the connection is still used even if the session
			// options were not applied.
			logAt(e.getMessage(), 0, 0);
		}
	}

	@Override
	protected String lastIdQuery(String tableName, String idColumnName)
	{
		// Table and column are ignored; @@IDENTITY returns the last identity value produced in the
		// session, whatever table it came from.
		return "SELECT @@IDENTITY";
	}

	@Override
	protected String adjustInsertSql(String sqlStm, Object bo, String tableName, boolean constraintInput)
	{
    	logDebug("Build SQL Insert Statement, add Insert Enabler to: " + sqlStm, 2);
    		
		if (!(bo instanceof BusinessObject))
		{
			// Callers get null, not the original SQL, when the object is not a BusinessObject.
			return null;
		}

		BusinessObject businessObject = (BusinessObject)bo;
		
		// A persistent object already carries its id, so IDENTITY_INSERT is switched on around the
		// insert to let an explicit value into the identity column, then switched off again.
		if(!constraintInput && businessObject.isPersistent())
		{
			String identityOn = "SET IDENTITY_INSERT " + quoteName(tableName) + " ON\r\n";
			String identityOff = "SET IDENTITY_INSERT " + quoteName(tableName) + " OFF\r\n";				
			return identityOn + " " + sqlStm + "\r\n" + identityOff;
		}
	
		return sqlStm;
	}

	@Override
	protected String adjustScriptLine(String line, String scriptName, boolean isTransactional)
	{
		// Lines from scripts whose names contain "_to_10.172" that start with these two statements
		// are returned unchanged, ahead of the separator handling.
		if (scriptName.contains("_to_10.172") && (line.trim().toUpperCase().startsWith("INSERT INTO USERSTATUSHISTORY") || line.trim().toUpperCase().startsWith("DELETE USERSTATUS"))) return line;
		
		// SQL Server Statement separator
		String upper = line.trim().toUpperCase();
		
		if (upper.endsWith("GO"))
		{
			if (upper.startsWith("GO"))
			{
				// A line that is only a GO separator is turned into a comment.
				return "-- " + line;
			}
			// Removes the last three characters, the trailing GO and the character before it, and
			// ends with a semicolon, e.g. "select 1 GO" becomes "select 1;".
			return line.trim().substring(0, line.trim().length()-3) + ";";
		}
		else if (upper.startsWith("BEGIN TRAN") || upper.startsWith("COMMIT TRAN"))
		{
			// Explicit transaction statements are commented out, since commits are issued per
			// statement in afterStatement.
			return "--" + line;
		}
		else if ((upper.startsWith("SET DATEFORMAT") || upper.startsWith("SET IDENTITY_INSERT")) && !upper.endsWith(";"))
		{
			return line + ";";
		}
		
		return line;
	}

	@Override
	public void setAutoCommitMode(Connection cont, boolean ensureSchema) throws SQLException
	{		
		// Compares the session's default schema with the configured one; a null configured schema
		// always counts as a mismatch.
		String schema = getConfig().getDbSchema(getConnectionId());
		String ds = "SELECT SCHEMA_NAME()";
		logAt(ds, 1, 20);
		Statement ps = cont.createStatement();
		ResultSet rs = ps.executeQuery(ds);

		while (rs.next())
		{
			String defaultSchema = rs.getString(1);
			Logger.debug("Default Schema for current user = " + defaultSchema);
		
			if (!defaultSchema.equals(schema))
			{
				String msg = "Default Schema for current user different from Schema set in " + getConnectionId() + " = " + schema + " - Please change default Schema";
				logAt(msg, 1, 50);
				// A mismatch throws only when ensureSchema is true; otherwise it is only logged.
				if (ensureSchema) throw new SQLException(msg);
			}
		}
	}
	
	@Override
	public ConnectionPoolDataSource getDataSource() throws SQLException
	{
		SQLServerConnectionPoolDataSource ds = new SQLServerConnectionPoolDataSource();
		int waitTime = getConfig().getDbLoginTimeout(getConnectionId());
		
		try
		{
			String userName = getConfig().getDbUserNameOrFile(getConnectionId());
			String password = getConfig().getDbPasswordOrFile(getConnectionId());
			
			ds.setUser(userName);
			ds.setPassword(password);
			ds.setServerName(serverName);
			// A port of zero or less leaves the driver's default port in place.
			if (port > 0) ds.setPortNumber(port);
			ds.setDatabaseName(databaseName);
			ds.setLoginTimeout(waitTime);
			
			return ds;
		}
		catch (Exception fe)
		{
			Logger.exception(fe);
			// Only the message is kept; the original exception is logged above but not attached as
			// the cause.
			throw new SQLException(fe.getMessage());
		}
	}
	
	@Override
	public boolean isDatabaseEmpty() throws SQLException
	{
		boolean doCreate = false;
		
		Connection con = openConnection();
		
		// Passing true makes a schema mismatch throw here, before any tables are counted.
		setAutoCommitMode(con, true); 
		
		String sql = "SELECT count(*) FROM information_schema.tables";
		PreparedStatement statement = con.prepareStatement(sql);
		Logger.info("JDBC in " + getConnectionId() + ": " + sql);
	    ResultSet resultSet = statement.executeQuery();
		
		if (resultSet.next())
		{
			int tableCount = resultSet.getInt(1);			
			Logger.info("The data base with connection ID " + getConnectionId() + " contains " + tableCount + " tables.");			
			// True only when information_schema lists no tables at all; if there is no row, the
			// result stays false.
			doCreate = (tableCount < 1);
		}
		
		if (!doCreate) Logger.info("Even with \"autotablecreate=on\" no tables would be created.");			
		
		closeConnection(con);	
		
		return doCreate;
	}

	@Override
	public void createSchema(Connection con) throws SQLException, IOException
	{
	    // Despite the method name, this issues CREATE DATABASE with the name parsed from the URL.
	    if (null == databaseName) throw new IOException("The configured database name to create is null.");			
		
	    Logger.info("Creating the SQL server database '" + databaseName + "'.");     
        Statement st = con.createStatement();
        
	    String sql = "CREATE DATABASE " + databaseName;
	    Logger.info("JDBC in " + getConnectionId() + ": " + sql);
	    st.execute(sql);
	    
	    st.close();
	}

	@Override
	public void importScripts(String scriptPath, String scriptNamePattern, Connection con) throws SQLException, IOException
	{
	    String user = getConfig().getDbUserNameOrFile(getConnectionId());
	    String pw = getConfig().getDbPasswordOrFile(getConnectionId());
	    String schema = getConfig().getDbSchema(getConnectionId());
	    
        if (null == schema) throw new IOException("The configured schema name to create is null.");			
	    if (null == user) throw new IOException("The configured database user to create is null.");
	    if (null == pw) throw new IOException("The configured password of the database user to create is null.");

	    Logger.info("Creating the login for the SQL server database user '" + user + "'.");
        Statement st = con.createStatement();
	    // The password is embedded as a literal with its quotes doubled; the log line below masks
	    // it.
	    String sql = "CREATE LOGIN " + user + " WITH PASSWORD = '" + escapeLiteral(pw) + "'";
	    Logger.info("JDBC in " + getConnectionId() + ": " + "CREATE LOGIN " + user + " WITH PASSWORD = '***'");
	    st.execute(sql);
	    st.close();
	    
        Logger.info("Creating the SQL server database user '" + user + "'.");
        st = con.createStatement();
	    // The order matters: the user needs the login created above, and the schema below needs
	    // this user as its owner.
	    sql = "CREATE USER " + user + " FOR LOGIN " + user + " WITH DEFAULT_SCHEMA = " + schema;
	    Logger.info("JDBC in " + getConnectionId() + ": " + sql);
	    st.execute(sql);
	    st.close();
	    
	    Logger.info("Creating the SQL server schema '" + schema + "'.");
	    st = con.createStatement();
	    sql = "CREATE SCHEMA " + schema + " AUTHORIZATION " + user;
	    Logger.info("JDBC in " + getConnectionId() + ": " + sql);
	    st.execute(sql);
	    st.close();
	    
	    st = con.createStatement();
	    // CONTROL is granted on the current database, so the new user can run the imported
	    // scripts.
	    sql = "GRANT CONTROL TO " + user;
	    Logger.info("JDBC in " + getConnectionId() + ": " + sql);
	    st.execute(sql);
	    st.close();
	}

	@Override
	public int getTimeout()
	{
		return 4;
	}

	@Override
	public String getDbProductName()
	{
		return "Microsoft SQL Server 2012, 2014";
	}
	
	@Override
	protected void fillDescription(DatabaseInfo info)
	{
		info.setDatabaseName(databaseName);
	}

	@Override
	protected boolean isSkippedStatement(String sqlStm)
	{
		// Exact prefix match after trimming: only this one copy statement, in this spelling and
		// case, is skipped.
		return sqlStm.trim().startsWith("insert into [SecSignature] (secSignatureId, [extData]) select secSignatureId, [extData] from [SecSignature] where [extData] is not null");
	}
	
	@Override
	protected void afterStatement(String sqlStatement, Connection con) throws SQLException
	{
		// SET statements and lone semicolons get no COMMIT; every other statement is committed
		// right away, because the session runs with implicit transactions.
		if (!sqlStatement.trim().toUpperCase().startsWith("SET ") && !sqlStatement.trim().equals(";"))
		{
		    Statement statement = con.createStatement();
	    	executeStatementSql(con, statement, "COMMIT");
			statement.close();
		}
    }
	
	@Override
    public void renameTable(String tableName, String subscriptionName, Connection con) throws SQLException
    {
    	try (Statement st = con.createStatement())
        {
            // Both names are placed in N'...' literals after escapeLiteral doubles their quotes.
            String query = "exec sp_reinitsubscription @publication = N'" + escapeLiteral(tableName)
                    + "', @subscriber = N'" + escapeLiteral(subscriptionName) + "', @invalidate_snapshot = 1";
            st.execute(query);
        }
    }

	@Override
	public void dropTable(String tableName, Connection connection) throws SQLException
	{
		try (Statement statement = connection.createStatement())
        {
            // The table name is passed as a publication name to sp_startpublication_snapshot.
            statement.execute("exec sp_startpublication_snapshot @publication = '" + escapeLiteral(tableName) + "'");
        }
	}

	// doubles single quotes so the value stays inside a SQL string literal
	private static String escapeLiteral(String value)
	{
		// Null passes through unchanged; e.g. it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected StringBuilder appendPaging(BusinessObject bo, StringBuilder sb) 
	{
		// As in the other dialects, the revision carries the paging offset and the modified time or
		// the max BO number the page size.
		long offset = rowOffset(bo);
		long topN = rowLimit(bo);
		String order = "";
		
		// FETCH needs ORDER BY and OFFSET, so OFFSET 0 is used when only a row limit is set

		if (sb.indexOf("ORDER") < 0)
		{
			// Only adds ORDER BY when the SQL has none, using the id column, because OFFSET is not
			// allowed without an ORDER BY.
			order = " ORDER BY " + bo.getIdName();
		}
		
		// E.g. offset 20 and limit 10 give " ORDER BY id OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY";
		// offset 0 and limit 10 give " ORDER BY id OFFSET 0 ROWS FETCH NEXT 10 ROWS ONLY"; with
		// neither value set, nothing is appended.
		if (offset > 0)
		{
			sb.append(order).append(" OFFSET ").append(offset).append(" ROWS");
		}
		
		if (topN > 0)
		{
			if (0 == offset) sb.append(order).append(" OFFSET 0 ROWS");
			sb.append(" FETCH NEXT ").append(topN).append(" ROWS ONLY");
		}   
			
		return sb;
	}

	@Override
	protected String qualifyIfBo(String qualifiedEntityName, Object bo)
	{
		String ret = super.qualifyIfBo(qualifiedEntityName, bo);
		
		if (bo instanceof BusinessObject)
		{
			BusinessObject businessObject = (BusinessObject)bo;
			// The NOLOCK table hint is added only when the inherited configFlag is set and the
			// object asks for it.
			if (configFlag && businessObject.isNoLock()) return ret + " WITH (nolock) ";
		}
		
		return ret;
	}
	
	@Override
	protected String finishInsertSql(String tableName, String valuesWhere)
	{
	    // valuesWhere is ignored; the insert relies entirely on column defaults and identity
	    // values.
	    return "INSERT " + tableName + " DEFAULT VALUES";
	}

	@Override
	public boolean supportsGeneratedKeys()
 	{
 		return true;
 	}

	@Override
	public boolean supportsSchemaSwitch()
	{
    	return true;
	}

	@Override
	public String getDialectSuffix()
	{
		return " Check for integrated security parameters in URLProtocol and for the presence of the correct DLL in windowsauthpath or Windows DLL path.";
	}

	@Override
	protected boolean isCascadeStatement(String sqlStatement)
	{
		// Case-insensitive prefix test after trimming, so only statements that begin with MERGE
		// count as cascading.
		return sqlStatement.trim().toUpperCase().startsWith("MERGE");
	}
}
