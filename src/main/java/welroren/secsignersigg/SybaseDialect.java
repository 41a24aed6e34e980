package welroren.secsignersigg;

import com.sybase.jdbc4.jdbc.SybConnection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class SybaseDialect extends SqlServerDialect {

    private String host;
    private int port2;
    private String databaseName2;

    /**
     * Constructor. Passes its arguments to the superclass.
     *
     * @throws java.sql.SQLException Could not read from prop. set.
     * @throws java.net.MalformedURLException Could not parse the URL.
     * @throws java.io.IOException Could not read from prop. set.
     */
    protected SybaseDialect(
            ServerConfig props, RequestContext logger, String jdbcUrl,
                           String dbUserName)
            throws SQLException, MalformedURLException, IOException {
        super(props, logger, jdbcUrl, dbUserName);
    }

    /**
     * Override to add brackets
     */
    @Override
    public String quoteName(String tableName) {

        // Only the first '.' splits the name. The schema prefix keeps its dot and its case, and
        // only the part after it is upper-cased and bracketed.
        int delimAt = tableName.indexOf('.');   // check for schema prefix.
        if (delimAt == -1) {
            return wrapColumnList(tableName.toUpperCase(), "[", "]");
        } else {
            String schemaName = tableName.substring(0, delimAt + 1);
            return schemaName + wrapColumnList(tableName.substring(delimAt + 1).toUpperCase(), "[", "]");
        }
    }

    /**
     * Parse the URL to extract host, port and database name.
     * @param url The JDBC URL.
     * @throws MalformedURLException When an attribute is not of the form property=value.
     */
    @Override
    protected void parseUrl(String url) throws MalformedURLException {
        // With ":" and "/" as delimiters, "jdbc:sybase:Tds:dbhost:5000/databaseName=x" yields host
        // "dbhost", port 5000 and the attribute string "databaseName=x". Tokens after that one are
        // ignored, a missing token throws NoSuchElementException and a non-numeric port throws
        // NumberFormatException.
        StringTokenizer st = new StringTokenizer(url, ":/");
        st.nextToken();   // "jdbc"
        st.nextToken();   // "sybase"
        st.nextToken();   // "Tds"
        host = st.nextToken();
        port2 = Integer.valueOf(st.nextToken());
        String attrString = st.hasMoreTokens() ? st.nextToken() : null;

        if (attrString != null) {
            StringTokenizer attributes = new StringTokenizer(attrString, ";");
            while (attributes.hasMoreTokens()) {
                String attrPair = attributes.nextToken();
                int equalsAt = attrPair.indexOf('=');
                if (equalsAt < 0) {
                    throw new MalformedURLException("Property \"" + attrPair + "\" has to be of the form \"property=value\"");
                } else {
                    String key = attrPair.substring(0, equalsAt);
                    // Keys match case-insensitively; when both are given, the last one in the
                    // string wins.
                    if ("databaseName".equalsIgnoreCase(key) || "database".equalsIgnoreCase(key))
                    {
                        databaseName2 = attrPair.substring(equalsAt + 1);
                        Logger.logInfo("JDBC database name = \"" + databaseName2 + "\".");
                    }
                }
            }
        }
    }

    @Override
    public String getDialectName() {
        // host and port2 are set only by parseUrl, so this value depends on that having run first.
        return "jdbc:sybase:Tds:" + host + ":" + port2;
    }


    @Override
    public boolean isUniqueViolationError(Exception ex) {

        if (null == ex) {
            logAt("UniqueRowViolation Test: NULL EXCEPTION",0, 50);
            return false;
        }

        if (ex instanceof java.sql.SQLException) {
            String stateText=null;
            int SQLError=0;
            java.sql.SQLException sqlx = (java.sql.SQLException) ex;

            stateText = sqlx.getSQLState();
            SQLError = sqlx.getErrorCode();
            logAt("UniqueRowViolation Test: "+sqlx.getMessage()+": SQLStatus= "+ stateText+"; SQLError= "+SQLError,0, 50);
            if (null == stateText) {
                return (false);
            }
            stateText = stateText.trim();

            // Only these SQLState and vendor error code pairs count as a unique violation; any
            // other combination, a null state or a non-SQL exception returns false.
            if (stateText.equals("23000")
                && ((SQLError == 2627) || SQLError == 2601)
            ) {
                return true;
            }
            if (stateText.equals("S0001")
                    && (SQLError == 2601)) {
                return true;
            }
            if (stateText.equals("S0003")
                    && (SQLError == 2601)) {
                return true;
            }
        }
        return (false);
    }

    @Override
    protected String getDbVersion() {
        Connection con;
        String release=null;
        try {
            con = openConnection();
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select @@version");
            while (rs.next()) {
                release = rs.getString(1);
                Logger.logInfo("DB " + getConnectionId() + " connected : " + release);
            }
            stmt.close();
            closeConnection(con);
        } catch (Exception ex) {
            Logger.logInfo("WARNING: "+ex.getMessage());
        }
        return (release);
    }

    /**
     * Checks whether the database contains any user tables.
     * @throws SQLException When database cannot be accessed.
     * @return True when database is empty (i. e. no table is present).
     */
    @Override
    public boolean isDatabaseEmpty() throws SQLException {

        Connection con;
        boolean empty = false;

        con = openConnection();
        // This runs the default-schema check with noError set to true, so a schema mismatch throws
        // here before any tables are counted.
        setAutoCommitMode(con, true);

        //  Sybase select to see if tables do exist
        String tablesSql =  "SELECT count(*) FROM sysobjects WHERE type = 'U'";
        PreparedStatement pst = con.prepareStatement(tablesSql);
        Logger.logInfo("JDBC in " + getConnectionId() + ": " + tablesSql);
        ResultSet rs = pst.executeQuery();
        if (rs.next()) {
            int tables = rs.getInt(1);
            Logger.logInfo("The data base with connection ID " + getConnectionId() + " contains " + tables + " tables.");
            // empty stays false when the count query returns no row.
            empty = (tables < 1);
        }

        if (!empty) {
            Logger.logInfo("Even with \"autotablecreate=on\" no tables would be created.");
        }
        closeConnection(con);
        return (empty);

    }

    @Override
    public void createSchema(Connection con) {
    }

    @Override
    public void importScripts(String path, String sqlprops, Connection con) {
    }

    @Override
    public int getTimeout() {
        return 3000;
    }

    @Override
    public String getDbProductName() {
        return "Sybase";
    }

    @Override
    public String toUpperCaseName(String name) {
        return(name);
    }

    @Override
    protected PreparedStatement createStatement(Connection con, String sql, boolean update)
            throws SQLException {
        PreparedStatement pst;

        if (update) {
            pst = ((PooledConnection) con).prepareCachedStatement(sql, false, this);
        } else {
            pst = ((PooledConnection) con).prepareCachedStatement(sql, true, this);
        }
        return pst;
    }

    @Override
    public PreparedStatement createPreparedStatement(
            Connection con, String sql, boolean update)
            throws SQLException {

        // con must be a SybConnection itself, or the cast throws ClassCastException. The update
        // flag is not used here.
        return ((SybConnection) con).prepareStatement(sql, false);
    }

    /**
     * @param name Column for which this query should return the next sequence value.
     * @param tableName Table for which this query should return the next sequence value.
     * @return A query for the last inserted ID.
     */
    @Override
    protected String lastIdQuery(String name, String tableName) {
        // The name and tableName arguments are ignored. @@IDENTITY reports the last identity value
        // on this connection, so it has to run on the connection that did the insert.
        return "SELECT @@IDENTITY"; // Sybase SQL
    }


    /**
     * Fill the persistent object with the the values read from the database.
     * The method first casts from the class of the actual input parameter
     * to the class that the method to be invoked expects.
     */
    @Override
    public void setLobAttribute(Method method, Object wrapper, Object []params,
                             Connection con) {

        // Conversions replace params[0] in place, so the caller's array also sees the converted
        // value.
        Class []partypes = method.getParameterTypes();

        int level = 2;

        if (getDebugLevel() >= level) {
            logDebug("setAttribute: "+method.getName()+
                        " supplied param type=" + params[0].getClass() +
                        " needed param type=" +  partypes[0],
                 level);
        }
        // handle type mappings that are database specific.
        if (partypes[0].equals(java.util.Date.class)) {
            Object d = params[0];
            
            // check also for Sybase proprietary type com.sybase.jdbc4.tds.SybTimestamp
            if (d.getClass().getName().equals("com.sybase.jdbc4.tds.SybTimestamp")) {
                try {
                    java.util.Date date = (java.util.Date) params[0];
                    // convert to standard Java Date
                    params[0] = new java.util.Date (date.getTime());
                } catch (Exception e) {
                    Logger.logError("Could not convert an instance of com.sybase.jdbc4.tds.SybTimestamp to java.sql.Timestamp: "+e.getMessage());
                    Logger.logException(e);
                }
            } else {                
                // check for DATETIMEOFFSET returned by a String instead of an Object
                if (d instanceof java.lang.String) {
                    logDebug("setAttribute Date with DATETIMEOFFSET String " + method.getName(), 2);

                    // convert from the format "yyyy-MM-dd HH:mm:ss.SSSSSSS +01:00" to a java date
                    SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
                    // the pattern "Z" does not accept a colon in the time zone offset,
                    // so we need reformating
                    String formatedDate = (String)params[0];
                    try {
                        // kill ":" in time zone substring of dateTimeOffset =  last 3 chars of DATETIMEOFFSET(7)
                        // e.g. 2017-05-11 17:36:43.4013162 +02:00 -> +02:00 -> +0200
                        int insertPos = formatedDate.length()-3;
                        // only the first three fraction digits (milliseconds) are kept for the SSS pattern
                        int fraction = formatedDate.indexOf('.') + 4;
                        // Example for "2017-05-11 17:36:43.4013162 +02:00" (34 chars): '.' is at
                        // 19, so fraction = 23 and the head is "2017-05-11 17:36:43.401"; the
                        // space after it is at 27 and insertPos = 31 is the offset colon, giving
                        // "2017-05-11 17:36:43.401 +0200". The input needs a '.' with at least
                        // three digits after it and a space before the offset; other shapes fail
                        // inside substring rather than in parse.
                        String timestamp = formatedDate.substring(0,fraction) + formatedDate.substring(formatedDate.indexOf(' ', fraction),insertPos) + formatedDate.substring(insertPos+1);
                        params[0] = dfm.parse(timestamp);
                    } catch (java.text.ParseException pe) {
                        Logger.logException(pe);
                    }
                }
            }
        } else if (partypes[0].equals(ByteKey.class)) {
            logDebug("setAttribute Base64 decoding byte array " + method.getName(), 2);
            byte[] Key = Base64Codec.decode((String)params[0]);
            params[0] = new ByteKey(Key);
        } else if (partypes[0].equals(Boolean.class)) {
            // database driver may return a number for a Boolean column
            if (params[0] instanceof Short) {
                logDebug("setAttribute Boolean with Short " + method.getName(), 2);
                // Only positive values map to true; zero and negatives become false.
                params[0] = (((Short)params[0]).intValue() > 0 );
            } else if (params[0] instanceof Integer) {
                logDebug("setAttribute Boolean with Integer " + method.getName(), 2);
                params[0] = (((Integer)params[0]).intValue() > 0 );
            }

        } else if (partypes[0].equals(Long.class)) {
            // database driver may return an Integer for a Long attribute
            if (params[0] instanceof Integer) {
                logDebug("setAttribute converting Integer to Long " + method.getName(), 2);
                params[0] = (Long) (((Integer)params[0]).longValue() );
            }
        }
        try {
            method.invoke(wrapper, params);
        } catch (IllegalArgumentException e) {
            // On an argument type mismatch the call is retried once, after converting a BigDecimal
            // or Integer to the declared parameter type. Other failures are only logged and never
            // rethrown.
            logDebug ("-- trying BigInt/BigDecimal...", 2);
            String className = partypes[0].getName();
            boolean converted = false;
            if (params[0] instanceof BigDecimal) {
                converted = true;
                params[0] = convertDecimal(className, (BigDecimal)(params[0]) );
            } else if (params[0] instanceof Integer) {
                converted = true;
                params[0] = convertInteger(className, (Integer)params[0]);
            }
            if (converted == true) {
                try {
                        method.invoke(wrapper, params);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            } else {
                Logger.logException(e);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Checks that the default schema of the current user is the schema configured for this connection ID.
     * @param con a database connection from the connection pool.
     * @param noError true when a mismatch shall throw an SQLException
     * @throws SQLException when the default schema differs and noError is true, or the query fails.
     */
    @Override
    public void setAutoCommitMode(Connection con, boolean noError)
            throws SQLException {

        String expectedSchema = getConfig().getDbSchema(getConnectionId());
        String testStmt = "sp_help SECPKIDBVERSION";
        logAt(testStmt, 1, 20);
        Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(testStmt);
        while (rs.next()) {
            String actualSchema = rs.getString(2);
            Logger.logDump("Default Schema for current user = "+actualSchema);
            // Every row returned by sp_help is checked. A mismatch throws only when noError is
            // true; otherwise it is just logged.
            if (!actualSchema.equals(expectedSchema)) {
                String msg = "Default Schema for current user different from Schema set in "+
                         getConnectionId() + " = " + expectedSchema +
                         " - Please change default Schema";
                logAt(msg, 1, 50);
                if (noError)  {
                    throw new SQLException(msg);
                }
            }
        }
    }

    @Override
    protected void executeStatementSql(Connection con, Statement stmt, String sql)
            throws SQLException {

        boolean commitRequired = false;
        String lowercaseSql = sql.toLowerCase();

        // Matching needs a space on both sides, so "alter table t drop column c" matches and
        // "alter table t drop constraint k" does not. A statement that begins with "drop" has no
        // leading space and is not matched.
        if (lowercaseSql.contains(" drop ") && !lowercaseSql.contains(" constraint ")) {
            commitRequired = true;
        }

        // The commit before ends any pending work so it is not joined with the drop; the commit
        // after makes the drop itself permanent.
        if (commitRequired) {
            con.commit();
        }
        stmt.execute(sql);

        if (commitRequired) {
            con.commit();
        }
    }

    @Override
    public void afterConnect(Connection con) {
    }

}
