/*
 * Connects to an embedded Apache Derby database and supplies the Derby-specific SQL pieces,
 * error-state checks, pooled data source and zip backup/restore that the Db2Dialect base class
 * calls. The constructor first probes the configured URL with the stored user and password; if
 * Derby reports the database missing, it creates the database, registers the user, creates the
 * schema and imports the init scripts before calling initialize. When the probe reports the
 * database locked, initialize is skipped entirely. backupDatabase records the database directory
 * and zip file in fields that recoverManually later reads, so recovery only has something to
 * restore after a successful backup.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;

import welroren.common.PropertyUtil;

/**
 * Wrapper for the embedded ApacheDerby database.
 * 
 */
public class DerbyDatabase extends Db2Dialect {
    /**
     * Database directory taken from the URL by backupDatabase and reused by recoverManually as the
     * directory to delete and unzip into.
     */
    private String dbDirectory;
    /**
     * Zip written by the last backupDatabase call; null before any backup or after a failed one,
     * which makes recoverManually log and return.
     */
    private File backupFile;

    /**
     * @param settings The ServerConfig
     * @param secService The service instance, may be null
     * @param connectionId The connection ID
     * @param connType The connection type
     */
    public DerbyDatabase(ServerConfig settings, RequestContext secService, String connectionId,
            String connType) throws SQLException, MalformedURLException, IOException {
        super(settings, secService, connectionId, connType, false);
        autoIdType = 2;

        String dbUrl = settings.getDbUrlProtocol(connectionId);
        String dbUser = settings.getDbUserName(connectionId);

        // An empty or missing password is rejected as well as an IOException, so the rest of the
        // constructor always has a non-empty password.
        String dbPassword;
        try {
            dbPassword = settings.getDbPasswordOrFile(connectionId);
            if (null == dbPassword || dbPassword.isEmpty()) {
                throw new SQLException("DB passwort could not be retrieved from the properties file.");
            }
        } catch (IOException e) {
            throw new SQLException("DB passwort could not be retrieved from the properties file: " + e.getMessage());
        }

        // Probe outcome flags: existsDb false selects the creation branch, inUsedAndLocked true
        // skips initialize.
        boolean existsDb = true;
        boolean inUsedAndLocked = false;

        // The same properties object carries the credentials for the probe and, with create added,
        // for the creating connection.
        PropertyUtil props = new PropertyUtil();
        try {
            Logger.logInfo("load derby-db driver");

            props.setProperty("user", dbUser);
            props.setProperty("password", dbPassword);

            // A connect, commit and close round trip only tests whether the database can be
            // opened; nothing is kept open.
            Connection conn = DriverManager.getConnection(dbUrl, props);
            conn.commit();
            conn.close();
            Logger.logInfo("found database " + dbUrl);
        } catch (SQLException e) {
            // Per the log text, the database is held by another process; the flag makes the
            // constructor finish without initialize.
            if (e.getSQLState().equals("XJ040")) {
                Logger.logError(e.getMessage());
                Logger.logError("database is in use. please shutdown every process that is accessing the derby-db "
                        + dbUrl);
                inUsedAndLocked = true;

                SQLException nestedE = e.getNextException();
                // The chained exception is checked for the library-version cause to log its
                // message as well.
                if (nestedE != null && nestedE.getSQLState().equals("XCL47")) {
                    Logger.logError("database could not be started cause of wrong library version:");
                    Logger.logError(nestedE.getMessage());
                }
            } else if (e.getSQLState().equals("XJ004")) {
                Logger.logError(e.getMessage());
                Logger.logInfo("database " + dbUrl + " could not be found");
                existsDb = false;
            } else {
                Logger.logError(e.getSQLState() + " - " + e.getMessage());
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        if (!existsDb) {
            Logger.logInfo("A derby database couldn't be found, will create a new db-instance.");
            // Derby's create attribute makes the next connect build the database if it does not
            // exist.
            props.setProperty("create", "true");

            Connection conn = DriverManager.getConnection(dbUrl, props);
            conn.setAutoCommit(false);

            // register the user and its password as a database property
            String sql = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)";
            Logger.logInfo("JDBC in " + getConnectionId() + ": " + sql);
            PreparedStatement userStmt = conn.prepareCall(sql);
            // Setting derby.user.<name> stores the password for that user as a Derby database
            // property.
            userStmt.setString(1, "derby.user." + dbUser);
            userStmt.setString(2, dbPassword);
            userStmt.execute();
            userStmt.close();

            // "CREATE SCHEMA <schemaName> AUTHORIZATION <userName1>"
            String schemaName = getConfig().getDbSchema(getConnectionId()).toUpperCase();
            Statement stmt = conn.createStatement();
            sql = "CREATE SCHEMA " + schemaName + " AUTHORIZATION " + dbUser;
            Logger.logInfo("JDBC in " + getConnectionId() + ": " + sql);
            stmt.execute(sql);
            stmt.close();

            // Autocommit is switched on before the scripts run, so each imported statement is
            // committed on its own.
            setAutoCommitMode(conn, true);
            try {
                importInitScripts(conn); // import data
            } catch (Exception e) {
                Logger.logException(e);
                // An import failure aborts construction as an SQLException carrying the cause's
                // message.
                throw new SQLException("Derby database init scripts could not be imported: " + e.getMessage());
            }
            conn.commit();
            conn.close();

            props.remove("create");
            props.setProperty("user", dbUser);
            props.setProperty("password", dbPassword);

            // Without a service, construction fails unless test database creation is configured,
            // in which case the new database is left uninitialized.
            if (null == secService) {
                if (!settings.isTestDatabaseCreation()) {
                    throw new SQLException("Skipping ConJDBC.initDriver() because secService == null.");
                }
            } else {
                super.initialize(settings, secService, connectionId, connType);
            }

        } else if (!inUsedAndLocked) {
            // Existing, unlocked database: initialize directly. A locked one reaches neither call.
            super.initialize(settings, secService, connectionId, connType);
        }

    }

    @Override
    protected boolean isAutoUpdateAllowed() {
        return true;
    }

    /**
     * Dump database state as a backup archive. Zip the database directory.
     * 
     * @param dumpFiles Names of files to dump; the first one qualifies the zip file name.
     * @param backupDir Directory the zip file is written to.
     * @return True_on_success.
     */
    @Override
    protected boolean backupDatabase(String[] dumpFiles, String backupDir) {
        // Drops the first 11 characters, the length of the jdbc:derby: prefix, leaving the
        // database path.
        dbDirectory = getConfig().getDbUrlProtocol(getConnectionId()).substring(11);
        // Only the first dump file name is used, as the zip name qualifier; an empty array throws
        // ArrayIndexOutOfBoundsException.
        backupFile = writeBackupZip(dbDirectory, backupDir, dumpFiles[0]);
        return null != backupFile;
    }

    /**
     * Restores the database directory from the zip file written by backupDatabase().
     */
    @Override
    protected void recoverManually() {
        // Without a written backup the database directory is left as it is.
        if (null == backupFile) {
            Logger.logError("DB recovery failed: no backup file was written.");
            return;
        }
        // The existing database directory is removed with its contents before unzipping.
        deleteRecursively(new File(dbDirectory));
        if (ZipArchive.unzipFile(backupFile, dbDirectory)) {
            Logger.logInfo("Successfully recovered DB from file '" + backupFile.getAbsolutePath() + "'.");
        } else {
            Logger.logError("DB recovery from file '" + backupFile.getAbsolutePath() + "' failed. You're in trouble.");
        }
    }

    private static boolean deleteRecursively(File file) {
        // Symbolic links are not followed, so only the link itself is deleted; listFiles returns
        // null for plain files, skipping the loop.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The return value reflects only this entry's delete; failures of children are not
        // reported upward.
        return file.delete();
    }

    private static File writeBackupZip(String dbDirectory, String backupDir, String fileQualifier) {
        File dbDir = new File(dbDirectory);
        if (!dbDir.exists()) {
            Logger.logError("Cannot write DB backup to zip file: '" + dbDirectory + "' does not exist.");
            return null;
        }
        if (!dbDir.isDirectory()) {
            Logger.logError("Cannot write DB backup to zip file: '" + dbDirectory + "' is not a directory.");
            return null;
        }
        // For qualifier "nightly" this is backupDir/derbyDB_nightly.zip.
        File zipFile = new File(backupDir, "derbyDB_" + fileQualifier + ".zip");
        Logger.logInfo("Trying to write DB backup to zip file '" + zipFile.getAbsolutePath() + "'.");

        // The file is returned only if createZipFile reports success.
        if (!ZipArchive.createZipFile(dbDir, zipFile)) {
            Logger.logError("Writing DB backup to zip file '" + zipFile.getAbsolutePath() + "' failed.");
            return null;
        }
        return zipFile;
    }

    @Override
    public boolean isUniqueViolationError(Exception ex) {
        // True only for an SQLException whose trimmed SQL state is 23505; null or non-SQL
        // exceptions give false.
        String sqlStatus = null;
        if (null == ex) {
            logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
        } else if (ex instanceof SQLException) {
            SQLException sqlEx = (SQLException) ex;
            sqlStatus = sqlEx.getSQLState();
            logAt("UniqueRowViolation Test: " + sqlEx.getMessage() + ": SQLStatus= " + sqlStatus, 0, 50);
            if (sqlStatus != null) {
                return sqlStatus.trim().equals("23505");
            }
        }
        return false;
    }

    @Override
    public boolean isRetryable(Exception ex) {
        // Same check as isUniqueViolationError, but true only for the trimmed state 23503.
        String sqlStatus = null;
        if (null == ex) {
            logAt("UniqueRowViolation Test: NULL EXCEPTION", 0, 50);
        } else if (ex instanceof SQLException) {
            SQLException sqlEx = (SQLException) ex;
            sqlStatus = sqlEx.getSQLState();
            logAt("UniqueRowViolation Test: " + sqlEx.getMessage() + ": SQLStatus= " + sqlStatus, 0, 50);
            if (sqlStatus != null) {
                return sqlStatus.trim().equals("23503");
            }
        }
        return false;
    }

    @Override
    protected String lastIdQuery(String tableName, String idColumn) {
        // Table and column are ignored: IDENTITY_VAL_LOCAL returns the last identity value
        // generated on the current connection.
        return "SELECT IDENTITY_VAL_LOCAL() from sysibm.sysdummy1";
    }

    @Override
    public String quoteName(String columnName) {
        // The name is uppercased before being passed to wrapColumnList with double quotes as both
        // delimiters.
        return wrapColumnList(columnName.toUpperCase(), "\"", "\"");
    }

    @Override
    protected boolean isStripNewlines() {
        return true;
    }

    // "jdbc:derby:$derbyDatabasePath/$derbyDatabaseName"
    @Override
    protected void parseUrl(String url) {
        String key = "jdbc:derby:";
        // Takes everything after the first jdbc:derby:, e.g. jdbc:derby:/data/sigdb gives
        // /data/sigdb.
        databaseName = url.substring(url.indexOf(key) + key.length());
    }

    /**
     * Not supported for Derby.
     * 
     * @throws IllegalStateException always
     */
    @Override
    public String getJdbcUrlWithoutDatabaseName() {
        throw new IllegalStateException("getJdbcUrlWithoutDatabaseName() must not be called for Derby.");
    }

    /**
     * Creates a new ConnectionPoolDataSource instance, using the current settings and returns it.
     * 
     * @return A new ConnectionPoolDataSource instance.
     */
    @Override
    public ConnectionPoolDataSource getDataSource() throws SQLException {
        EmbeddedConnectionPoolDataSource ds = new EmbeddedConnectionPoolDataSource();

        // The prefixed URL form is parsed here, while the constructor connects with
        // getDbUrlProtocol.
        String dbUrl = getConfig().getDbUrlProtocolWithPrefix(getConnectionId());
        getConfig().getDbDriverType(getConnectionId());
        int loginTimeout = getConfig().getDbLoginTimeout(getConnectionId());

        String dbUser;
        String dbPassword;
        try {
            // get username from properties file
            dbUser = getConfig().getDbUserNameOrFile(getConnectionId());
            // get pwd from properties file
            dbPassword = getConfig().getDbPasswordOrFile(getConnectionId());
        } catch (IOException e1) {
            Logger.logException(e1);
            throw new SQLException(e1.getMessage());
        }

        // parseUrl fills databaseName, which the data source uses next, so it must run first.
        parseUrl(dbUrl);

        ds.setDatabaseName(databaseName);
        ds.setUser(dbUser);
        ds.setPassword(dbPassword);
        ds.setLoginTimeout(loginTimeout);

        return ds;
    }

    @Override
    public boolean isDatabaseEmpty() {
        return false;
    }

    /**
     * Retrieves the version of the DBMS that we're connected to.
     * 
     * @return The version string (product name and product version) or NULL if it cannot be
     *         retrieved.
     */
    @Override
    protected String getDbVersion() {
        String dbVersion = null;
        try {
            // Any failure here, including in afterConnect, is logged as a warning and yields null.
            Connection conn = openConnection();
            DatabaseMetaData dbMeta = conn.getMetaData();
            String dbProductName = dbMeta.getDatabaseProductName();
            String dbProductVersion = dbMeta.getDatabaseProductVersion();
            dbVersion = dbProductName + " " + dbProductVersion;

            Logger.logInfo("DB " + getConnectionId() + " connected : " + dbVersion);
            afterConnect(conn);
        } catch (Exception e) {
            Logger.logWarning("WARNING: " + e.getMessage());
        }
        return (dbVersion);
    }

    @Override
    public int getTimeout() {
        return 6;
    }

    @Override
    public String getDbProductName() {
        return ("Apache Derby");
    }

    @Override
    protected String qualifySchema(String _schema, String _table) {
        // The schema argument is dropped; the table name is returned unqualified.
        return _table;
    }

    @Override
    protected String buildExtDataInsert(String tableName) {
        StringBuffer sb = new StringBuffer(512);

        // For table SIG this yields "insert into SIG." followed by the quoted SigExtData name and
        // "( extData ) values ( ?)".
        sb.append("insert into ") //
                .append(tableName) //
                .append(".").append(quoteName("SigExtData")).append(" ( extData ) values ( ?)");

        return sb.toString();
    }

    @Override
    protected ResultSet fetchAutoId(String tableName, String key, Connection conn, String query, PreparedStatement stmt,
            ResultSet rs) throws SQLException {
        // The passed result set, key, table and connection are not used; the query is simply run
        // on stmt.
        rs = executeLoggedQuery(stmt, query);
        return rs;
    }

    @Override
    protected String getQuoteStart() {
        // Empty start and end quote strings mean names are emitted without quote characters.
        return "";
    }

    @Override
    protected String getQuoteEnd() {
        return "";
    }

    @Override
    protected String mapScriptName(String inputName) {
        // Script names are used unchanged.
        String mappedName = inputName;
        return (mappedName);
    }

    @Override
    protected String finishInsertSql(String string, String autoIdName) {
        // Table "sig" with any autoIdName gives "INSERT INTO SIG VALUES DEFAULT"; autoIdName is
        // ignored.
        return "INSERT INTO " + string.toUpperCase() + " VALUES DEFAULT";
    }
}
