/*
 * Adapts the DB2 dialect to DB2 on System i, mainly in how inserts return generated IDs. The
 * insert SQL is left as is rather than wrapped in a FINAL TABLE select. executeInsertWithAutoId
 * runs it and hands back whatever result set the driver returns, or null. fetchAutoId then gets
 * the ID by running a query instead of reusing idGen. The empty-database check looks for the
 * SecPKIDBVersion table rather than counting catalog tables.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Db2As400Dialect extends Db2Dialect {
	protected Db2As400Dialect(ServerConfig settings, RequestContext ctx,
			String dbFactory, String propertySet) throws SQLException, MalformedURLException, IOException {
		super(settings, ctx, dbFactory, propertySet);
	}

	@Override
	protected String qualifySchema(String idName, String sql) {
		// Unlike the parent, this does not wrap the insert in SELECT id FROM FINAL TABLE ( ... ),
		// and idName is ignored, so the insert itself returns no ID column.
		logDebug("entered AS400 buildSQLInsertInSelect, stmt=" + sql, 2);
		return sql;
	}

	@Override
	protected ResultSet executeInsertWithAutoId(PreparedStatement so, String sql, Object object) throws SQLException {
		logDebug("entered AS400 executeInsert", 2);
		ResultSet rs = null;
		BusinessObject bo = (BusinessObject) object;
		// The active flag only changes the debug message; both branches execute the statement the
		// same way.
		if (bo.isActive()) {
			logDebug("insert with retrieveval from Auto ID ", 2);
		} else {
			logDebug("insert with without retrieval from Auto ID ", 2);
		}
		try {
			// execute() returns true only when the first result is a ResultSet. Otherwise the
			// update count is logged and null is returned.
			if (so.execute()){
				rs = so.getResultSet();
				logDebug("JDBC: Insert executed. ResultSet returned ", 1);
			}else{
				int uc=so.getUpdateCount();
				logDebug("JDBC: Insert executed. Effected "+uc+" rows.", 1);
			}
		} catch ( SQLException ex ) {
			// The failing SQL is logged before the same exception is rethrown, so callers still
			// see the original error.
			logAt("JDBC: Insert with AutoId failed: " + sql, 0, 20);
			throw ex;
		}
		return rs;
	}

	@Override
	protected String lastIdQuery(String schemaName, String idName) {
		// Both arguments are ignored; IDENTITY_VAL_LOCAL() gives the identity value most recently
		// assigned in the current session, read through the one-row sysdummy1 table.
		return "SELECT IDENTITY_VAL_LOCAL() from sysibm.sysdummy1";
	}

	@Override
	public int getTimeout() {
		return 400;
	}

	@Override
	public String getDbProductName() {
		return "DB2 UDB for System i";
	}

	@Override
	protected ResultSet fetchAutoId(String objectType, String idName,
			Connection jdbc, String tabName, PreparedStatement stmt, ResultSet idGen)
		throws SQLException {
		// The parent returns idGen unchanged; here idGen is ignored and the ID comes from running
		// stmt.
		return executeLoggedQuery ( stmt, tabName );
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
		String schema = getConfig().getDbSchema(getConnectionId()).toUpperCase();
		// The presence of this version table in the upper-cased schema decides the result, not a
		// count of catalog tables.
		String sql = "SELECT * FROM " + schema + ".SecPKIDBVersion";
		String safetyLine = "Even with \"autotablecreate=on\" no tables would be created.";

		PreparedStatement stmt = conn.prepareStatement(sql);

		Logger.logInfo("JDBC in " + getConnectionId() + ": " + sql);
		try {
			ResultSet check = stmt.executeQuery();
			if (check.next()) {
				String message = "The data base with connection ID " + getConnectionId() + 
						" contains at least one table and DDL Version Information.";
				Logger.logInfo(message);
			}
		} catch (Exception ex) {
			String message = "The data base with connection ID " + getConnectionId() + 
					" contains no tables or no DDL Version Information.";
			Logger.logInfo(message);
			Logger.logException(ex);
			empty = true;
		}
		if (!empty) {
			Logger.logInfo(safetyLine);
		}
		this.closeConnection(conn);
		return empty;
	}

}
