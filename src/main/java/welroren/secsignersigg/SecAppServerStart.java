package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the application server: reads the settings file named on the command line, opens the
 * configured databases and starts the servers the settings ask for.
 * <p>
 * Usage: SecAppServerStart &lt;settings file&gt;
 * </p>
 */
public class SecAppServerStart {

	/** Connection ID of the server's main database. */
	static final String MAIN_DATABASE = "secpkidb";

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: SecAppServerStart <settings file>");
			System.exit(1);
		}
		List<Thread> servers;
		try {
			servers = start(args[0]);
		} catch (Exception e) {
			Logger.logError("The application server could not start: " + e.getMessage());
			Logger.logException(e);
			System.exit(2);
			return;
		}
		// The web servers run as daemon threads, so the main thread keeps the process alive.
		for (Thread server : servers) {
			try {
				server.join();
			} catch (InterruptedException e) {
				Logger.logWarning("The application server was interrupted: " + e.getMessage());
				return;
			}
		}
	}

	/**
	 * Loads the settings, opens the databases and starts the servers.
	 *
	 * @param configFile the settings file
	 * @return the started server threads
	 */
	public static List<Thread> start(String configFile) throws Exception {
		ConfigLoader.setConfigFile(configFile);
		RequestContext context = RequestContext.getInstance();
		ServerConfig settings = context.getSettings();

		boolean database = !context.isNoDatabase();
		if (database) {
			openDatabases(context, settings);
		}

		List<Thread> servers = new ArrayList<>();
		if (!database) {
			// Without a database only the setup wizard answers on the web server port.
			servers.add(new SetupWizardServer());
		} else {
			if (settings.getWebServerPort() > 0) {
				servers.add(new WebServer(false));
			}
			if (settings.getWebServerTlsPort() > 0) {
				servers.add(new TlsWebServer(true));
			}
			if (settings.getSecSignIdPort() > 0) {
				servers.add(new SecSignIdServer(true));
			}
			if (settings.getSmtpPort() > 0) {
				servers.add(new SmtpServer(settings.getSmtpPort(), settings.getSmtpListenBacklog(),
						settings.getSmtpBindAddress(), 0, settings.getSmtpDomain(), context, null));
			}
		}
		if (servers.isEmpty()) {
			throw new ServiceException("The settings ask for no server: set secwebserver.port.");
		}
		for (Thread server : servers) {
			server.start();
		}
		return servers;
	}

	/**
	 * Opens the main database and those of the LTA connection IDs, creates the tables of an empty
	 * main database from its init scripts when autotablecreate is on, and checks the schema.
	 */
	static void openDatabases(RequestContext context, ServerConfig settings) throws SQLException {
		List<String> connectionIds = new ArrayList<>();
		connectionIds.add(MAIN_DATABASE);
		for (String id : settings.getLtaConnectionIds()) {
			connectionIds.add(id);
		}
		for (String id : connectionIds) {
			if (context.getDatabase(id) == null) {
				throw new SQLException("The database of connection ID \"" + id + "\" could not be opened.");
			}
		}

		AbstractSqlDatabase db = context.getDatabase();
		if (settings.isAutoTableCreate(MAIN_DATABASE) && isEmptyOrCreated(db, settings)) {
			Logger.logInfo("Creating the tables of connection ID " + MAIN_DATABASE + ".");
			Connection con = db.openConnection();
			try {
				db.importInitScripts(con);
				con.commit();
			} finally {
				db.closeConnection(con);
			}
		}

		Connection con = db.openConnection();
		try {
			BaseDao.checkAllSchemas(context, db, con);
		} catch (SQLException e) {
			// The tables of the jobs that are shipped exist; the others are only reported.
			Logger.logWarning(e.getMessage());
		} finally {
			db.closeConnection(con);
		}
	}

	/**
	 * Returns whether the database holds no tables; a database that cannot be reached is created
	 * by the configured user, and is then empty.
	 */
	private static boolean isEmptyOrCreated(AbstractSqlDatabase db, ServerConfig settings) throws SQLException {
		try {
			return db.isDatabaseEmpty();
		} catch (SQLException e) {
			Logger.logInfo("The database of connection ID " + MAIN_DATABASE + " cannot be reached (" + e.getMessage()
					+ "), it will be created.");
		}
		try (Connection admin = db.connectAdmin(settings.getDbUserNameOrFile(MAIN_DATABASE),
				settings.getDbPasswordOrFile(MAIN_DATABASE))) {
			db.createSchema(admin);
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), e);
		}
		return true;
	}
}
