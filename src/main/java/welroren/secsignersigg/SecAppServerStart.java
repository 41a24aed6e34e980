package welroren.secsignersigg;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import welroren.bo.Schedule;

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
		// Exit code 1 means wrong usage; 2 means the start failed.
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
			// Never reached, but it lets the compiler treat servers as assigned after the catch.
			return;
		}
		// The web servers run as daemon threads, so the main thread keeps the process alive.
		for (Thread server : servers) {
			// Threads are joined in list order; an interrupt ends the wait for all remaining ones.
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
		// The file must be named before getConfiguration reads the settings.
		ConfigLoader.setConfigFile(configFile);
		RequestContext context = RequestContext.getInstance();
		context.setConfiguration(ConfigLoader.getConfiguration());
		ServerConfig settings = context.getSettings();

		boolean database = !context.isNoDatabase();
		if (database) {
			openDatabases(context, settings);
		}

		List<Thread> servers = new ArrayList<>();
		// With no database, none of the configured ports are opened, only the setup wizard.
		if (!database) {
			// Without a database only the setup wizard answers on the web server port.
			servers.add(new SetupWizardServer());
		} else {
			// A port of 0 or below switches its server off; the same rule holds for every port
			// below.
			if (settings.getWebServerPort() > 0) {
				servers.add(new WebServer(false));
			}
			if (settings.getWebServerTlsPort() > 0) {
				servers.add(new TlsWebServer(true));
			}
			if (settings.isSecSignIdPortalConnectionActive()) {
				// The portal's document service answers the portal connections on the SecSign ID
				// port; it authenticates through the SecSign ID server that secpki.properties names.
				DocumentFolderService portal = new DocumentFolderService(context,
						new RemoteAuthSessionService(context), settings.getStorageLocationType());
				context.setService(portal);
				portal.startTransferSync();
				// the approved starters, whose shares the portal desktop port pools, and how many it needs
				StarterKeyShare.registerStarterKeys(settings.getApprovedStarters());
				StarterKeyShare.setThreshold(settings.getRequiredShares());
			} else {
				// The local SecSign ID service keeps the authentication sessions and the SecSign IDs.
				LocalSecSignIdManager secSignIdService = new LocalSecSignIdManager(context);
				context.setService(secSignIdService);
				if (settings.isSchedulerEnabled()) {
					secSignIdService.startOrgSchedules();
				}
				// the clean-ups of its data: expired access tokens, old test accounts and, where the licence has FIDO,
				// unfinished FIDO registrations
				new AccessTokenCleanupThread().start();
				new TestAccountCleanupThread(context).start();
				if (context.getLicence().isFidoEnabled()) {
					new FidoMaintenanceThread().start();
				}
			}
			if (settings.isSchedulerEnabled()) {
				startSchedules(context);
			}
			loadSignUnits(context);
			// the stored mail settings: the SMTP servers sign, check and forward with them
			try {
				MailConfigService.loadStoredSettings(context);
			} catch (SQLException | SecSignerException | SecResultException | BoException e) {
				// as a table that does not match its business object: logged, the other jobs run
				Logger.logError("The stored mail settings could not be loaded, the defaults apply: " + e.getMessage());
			}
			// The counters are created only when no instance exists, so counters already in place
			// are kept.
			if (LicenceCounters.getInstance() == null) {
				// counts the licensed operations and writes the counts to the database
				new LicenceCounters();
			}
			ServerHolder.setContext(context);
			// the organisations' base URLs, which the SecSign ID server's and the portal desktop's logins use
			Connection con = context.openConnection();
			// The connection is released even when the refresh fails.
			try {
				OrgConfigDao.refreshHostnameCache(context, con);
			} finally {
				context.releaseConnection(con);
			}
			if (settings.getSecSignIdPort() > 0) {
				servers.add(new SecSignIdServer(true));
			}
			// The SMTP servers' modes: 1 signs, 2 checks signatures, 3 stores mails in inboxes.
			if (settings.getSmtpPort() > 0) {
				servers.add(new SmtpServer(settings.getSmtpPort(), settings.getSmtpListenBacklog(),
						settings.getSmtpBindAddress(), 1, settings.getSmtpDomain(), context, null));
				// signs the mails that the signing server queued and forwards them to the relay
				servers.add(new EmailQueueSigner(context));
			}
			if (settings.getSigCheckPort() > 0) {
				servers.add(new SmtpServer(settings.getSigCheckPort(), settings.getSigCheckListenBacklog(),
						settings.getSigCheckBindAddress(), 2, settings.getSigCheckDomain(), context, null));
			}
			if (settings.getInboxPort() > 0) {
				servers.add(new SmtpServer(settings.getInboxPort(), settings.getInboxListenBacklog(),
						settings.getInboxBindAddress(), 3, settings.getInboxDomain(), context, null));
			}
			// The OCSP responder answers OCSP requests over HTTP, from the clients the settings allow (all when none).
			if (settings.getOcspResponderPort() > 0) {
				servers.add(new OcspServer(settings.getOcspResponderPort(), settings.getOcspResponderListenBacklog(),
						settings.getOcspResponderBindAddress(), context, ocspClients(settings)));
			}
			// The SecPKI socket servers answer the SecPKI requests (SOAP or serialized objects) of the clients.
			if (settings.getPlainPort() > 0) {
				servers.add(new PlainServer(settings.getPlainPort(), settings.getListenBacklog(),
						settings.getBindAddress(), context));
			}
			if (settings.getTlsPort() > 0) {
				// Only the URL falls back to localhost; the socket still gets the unset bind
				// address.
				String host = settings.getBindAddress() == null ? "localhost" : settings.getBindAddress();
				servers.add(new TlsSecServiceThread(context, context.getTlsServer(), settings.getTlsPort(),
						settings.getListenBacklog(), settings.getBindAddress(),
						"https://" + host + ":" + settings.getTlsPort() + "/"));
			}
			// The mobile service answers the SecSign ID app's requests (GZIP-compressed DER messages) over TLS.
			if (settings.getMobilePort() > 0) {
				servers.add(new TlsMobileServiceThread(context, context.getTlsServer(), settings.getMobilePort(),
						settings.getListenBacklog(), settings.getBindAddress()));
			}
			// The RADIUS proxy answers the Access-Requests of its clients (UDP) with the SecSign ID log-in of the user.
			if (settings.getRadiusPort() > 0) {
				String host = settings.getRadiusBindAddress();
				// The UDP socket is bound now, so a port already in use fails the start before any
				// thread runs. A null address binds all local addresses.
				servers.add(new RadiusServer(settings).listen(new DatagramSocket(settings.getRadiusPort(),
						host == null ? null : InetAddress.getByName(host))));
			}
			// SecCardAdmin's REST API, which the dashboard's pages call for smart card initialisations, renewals and PIN letters.
			if (settings.getCardAdminRestPort() > 0) {
				// Unlike the other servers, a null bind address here goes through
				// InetAddress.getByName, which returns the loopback address, so the port then
				// listens only locally. The socket is bound now, before any thread starts.
				servers.add(new RestServerThread(new ServerSocket(settings.getCardAdminRestPort(), settings.getListenBacklog(),
						InetAddress.getByName(settings.getBindAddress())), settings.getDebugDir(), settings.isSoapCopyToDebugDir()));
			}
			// The timestamp server answers RFC 3161 requests over TLS with the timestamps of the forward
			// timestamp server (oversig.timestampserver.url), for the users with a timestamp quota.
			if (settings.getTimestampPort() > 0) {
				servers.add(new TlsTimestampServiceThread(context, context.getTlsServer(), settings.getTimestampPort(),
						settings.getTimestampListenBacklog(), settings.getTimestampBindAddress(), timestampClients(settings)));
			}
		}
		// Thrown only after the databases were opened and checked.
		if (servers.isEmpty()) {
			throw new ServiceException("The settings ask for no server: set secwebserver.port.");
		}
		// Threads start only after every server was built, so a failure while building them starts
		// none.
		for (Thread server : servers) {
			server.start();
		}
		return servers;
	}

	/**
	 * The addresses of the clients that may ask the OCSP responder (secappserver.ocspresponder.client.allowed.N),
	 * or null when none is named.
	 */
	static HashSet<InetAddress> ocspClients(ServerConfig settings) throws UnknownHostException {
		// A null result means every client may ask. The list ends at the first missing index: with
		// allowed.0, allowed.1 and allowed.3, only the first two count. A name that does not
		// resolve fails the start, and duplicates collapse into one entry.
		if (settings.getOcspResponderClientAllowed(0) == null) {
			return null;
		}
		HashSet<InetAddress> clients = new HashSet<>();
		for (int i = 0; settings.getOcspResponderClientAllowed(i) != null; i++) {
			clients.add(InetAddress.getByName(settings.getOcspResponderClientAllowed(i).trim()));
		}
		return clients;
	}

	/**
	 * The addresses of the clients that may ask the timestamp server (secappserver.timestamp.client.allowed.N),
	 * or null when none is named.
	 */
	static HashSet<InetAddress> timestampClients(ServerConfig settings) throws UnknownHostException {
		// Same rules as ocspClients: null allows every client, and the first gap ends the list.
		if (settings.getTimestampClientAllowed(0) == null) {
			return null;
		}
		HashSet<InetAddress> clients = new HashSet<>();
		for (int i = 0; settings.getTimestampClientAllowed(i) != null; i++) {
			clients.add(InetAddress.getByName(settings.getTimestampClientAllowed(i).trim()));
		}
		return clients;
	}

	/**
	 * Starts the schedules, as the settings ask (secappserver.scheduler): each organization gets its
	 * built-in schedules in the database, and the active schedules their threads.
	 */
	static void startSchedules(RequestContext context) throws SQLException {
		Connection con = context.openConnection();
		try {
			DefaultOrgSchedule.checkAllDefaultSchedules(context, con);
			// The built-in schedules are committed before the active ones are read, so the query
			// finds them and they stay even if a later step fails.
			context.commit(con);
			Schedule active = new Schedule();
			active.setActive(Boolean.TRUE);
			ScheduleDao dao = new ScheduleDao(context, null);
			for (Schedule schedule : dao.findByExample(active, con)) {
				// A schedule switched off here stays active in the database.
				if (!context.getSettings().isClassFeatureEnabled(schedule.getServerProcess())) {
					Logger.logInfo("The schedule '" + schedule.getName() + "' is switched off on this server.");
					continue;
				}
				try {
					PeriodSet periods = dao.randomizePeriods(schedule, con);
					if (periods == null) {
						Logger.logWarning("The schedule '" + schedule.getName() + "' has no periods.");
					} else {
						context.startScheduleThread(schedule, periods, con);
					}
				} catch (SecSignerException e) {
					Logger.logError("The schedule '" + schedule.getName() + "' cannot start: " + e.getMessage());
				}
			}
			// Commits what the loop wrote on this connection.
			context.commit(con);
		} finally {
			context.releaseConnection(con);
		}
	}

	/**
	 * Loads the sign units with which the server signs by itself (time stamps, OCSP answers, SAML
	 * assertions); without them the server runs on and those signatures fail.
	 */
	static void loadSignUnits(RequestContext context) throws SQLException {
		SignUnitManager signUnits = new SignUnitManager(context);
		Connection con = context.openConnection();
		try {
			signUnits.initialize(con);
			// The manager is set only after it loaded; on failure the context keeps none.
			context.setSignUnitManager(signUnits);
		} catch (SignerException e) {
			Logger.logError("The sign units of the server could not be loaded: " + e.getMessage());
		} finally {
			context.releaseConnection(con);
		}
	}

	/**
	 * Opens the main database and those of the LTA connection IDs, creates the tables of an empty
	 * main database from its init scripts when autotablecreate is on, checks the schema, and creates
	 * or repairs the defaults of every organization (user groups, generic groups, sign-up
	 * configurations, workflow presets) and, where the licence allows them, its default e-mail
	 * groups with their built-in templates.
	 */
	static void openDatabases(RequestContext context, ServerConfig settings) throws SQLException {
		List<String> connectionIds = new ArrayList<>();
		connectionIds.add(MAIN_DATABASE);
		for (String id : settings.getLtaConnectionIds()) {
			connectionIds.add(id);
		}
		if (settings.isSecSignIdPortalConnectionActive()) {
			connectionIds.add("portaldb");
		}
		// Every connection ID must open before any table is created; one missing database aborts
		// the start.
		for (String id : connectionIds) {
			if (context.getDatabase(id) == null) {
				throw new SQLException("The database of connection ID \"" + id + "\" could not be opened.");
			}
		}

		for (String id : new String[] { MAIN_DATABASE, "portaldb" }) {
			// portaldb is looked at only when the portal connection added it to the list.
			AbstractSqlDatabase db = connectionIds.contains(id) ? context.getDatabase(id) : null;
			// Tables are created only in an empty database, so the init scripts never run over
			// existing data.
			if (db != null && settings.isAutoTableCreate(id) && db.isDatabaseEmpty()) {
				Logger.logInfo("Creating the tables of connection ID " + id + ".");
				// The busy flag is cleared in the finally block even when the import fails.
				db.setBusy(true);
				Connection con = db.openConnection();
				try {
					db.importInitScripts(con);
					con.commit();
				} finally {
					db.closeConnection(con);
					db.setBusy(false);
				}
			}
		}

		AbstractSqlDatabase db = context.getDatabase();

		Connection con = db.openConnection();
		try {
			BaseDao.checkAllSchemas(context, db, con);
		} catch (SQLException e) {
			// A table that does not match its business object is logged; the jobs of the others run.
			Logger.logError(e.getMessage());
		} finally {
			db.closeConnection(con);
		}

		// The default user groups, the generic groups of the local and external groups, the sign-up
		// configurations and the default workflow presets of every organization are created or repaired.
		con = db.openConnection();
		try {
			// The four checks share one transaction: a failure in any of them rolls back all four.
			DefaultUserGroup.checkDefaultUserGroups(context, con);
			GenericUserGroupChecker.checkGenericUserGroups(context, con);
			SignUpConfigChecker.checkDefaultSignUpConfigs(context, con);
			WorkflowPresetDefaults.checkAllOrgPresets(context, con);
			con.commit();
		} catch (SQLException | SecSignerException e) {
			// The start goes on without the defaults; the next start checks them again.
			Logger.logError("The defaults of the organizations could not be checked: " + e.getMessage());
			db.rollback(con, e);
		} finally {
			db.closeConnection(con);
		}

		// The default e-mail groups of every organization and their built-in templates, where the licence
		// allows them, in a transaction of their own: the check logs its own failures.
		con = db.openConnection();
		try {
			// Only SQLException is caught; any other exception ends the start after the connection
			// is closed.
			DefaultEmailGroup.checkAllPatterns(context, con);
			con.commit();
		} catch (SQLException e) {
			Logger.logError("The default e-mail templates of the organizations could not be checked: " + e.getMessage());
			db.rollback(con, e);
		} finally {
			db.closeConnection(con);
		}
	}
}
