/*
 * Adapts the DB2 dialect to DB2 for z/OS, where tables are set up by hand. isDatabaseEmpty always
 * reports false and importInitScripts always throws, asking for the scripts to be run manually.
 * The timeout and product name are fixed values, and the product name is built into that error
 * message.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Db2ZosDialect extends Db2Dialect {

	protected Db2ZosDialect(ServerConfig settings, RequestContext ctx,
			String dbFactory, String propertySet) throws SQLException, MalformedURLException, IOException {
		super( settings, ctx, dbFactory, propertySet );
	}

	/**
	 * Tables on z/OS are only created manually, so the data base is never
	 * reported as empty.
	 * 
	 * @return always false
	 */
	@Override
	public boolean isDatabaseEmpty() {
		// No query is made, so automatic table creation driven by an empty database never starts
		// here.
		return false;
	}
	
	@Override
	public void importInitScripts(Connection jdbc) throws SQLException {
		String safetyLine = "Please run the SQL scripts to create tables for " 
				+ getDbProductName() + " manually.";
		// Always throws. With the product name below, the message reads "Please run the SQL
		// scripts to create tables for DB2 for z/OS manually."
		throw new SQLException(safetyLine);
	}
	
	@Override
	public int getTimeout() {
		return 2;
	}

	@Override
	public String getDbProductName() {
		return "DB2 for z/OS";
	}
	
	
	@Override
	protected String getDbVersion() {
		Connection conn = null;
		ResultSet resset = null;
		String version = null;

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
}
