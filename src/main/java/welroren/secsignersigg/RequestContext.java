package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.Schedule;
import welroren.common.PropertyUtil;

/**
 * The context of the application server and of the request that the current thread processes.
 *
 * One context holds the server's settings, databases, random source and organisation themes;
 * {@link #getInstance()} hands it to every thread. Between {@link #beginRequest()} and
 * {@link #finishRequest()} a thread keeps the objects of its request as attributes.
 */
public class RequestContext implements TlsSessionCacheHolder, SignerService
{
	/**
	 * Volatile so the unsynchronized first read in getInstance sees a fully built context once
	 * another thread has set it.
	 */
	private static volatile RequestContext instance;

	/** The attributes of the request the current thread processes. */
	private static final ThreadLocal<Map<Class<?>, Object>> requestAttributes = new ThreadLocal<>();

	/**
	 * One generator for the whole process; the TLS session cache and the TLS server keys both
	 * build their random sources on it.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** Connection ID of the server's main database. */
	private static final String MAIN_DATABASE = "secpkidb";

	/**
	 * setConfiguration replaces it as a whole, so a reader sees either the old or the new
	 * settings, never a mix. Volatile makes the double check in getSettings work.
	 */
	private volatile ServerConfig settings;
	private final Map<String, AbstractSqlDatabase> databases = new ConcurrentHashMap<>();
	private final Map<Long, OrgTheme> orgThemes = new ConcurrentHashMap<>();
	/**
	 * These fields are created on first use and are read and written only inside synchronized
	 * methods of this object, so they need no volatile.
	 */
	private TlsClientSessionCache tlsSessionCache;
	private CertificateValidator certificateValidator;
	private DatabaseLogger auditLogger;
	private ComponentHolder componentHolder;
	private DateUtil2 licence;
	/** The service this server offers: the SecSign ID service, its remote client or the portal's document service. */
	private volatile Object service;
	/** The sessions of the portal desktop and API clients, created with their first connection. */
	private PortalSessionService portalSessions;
	/** The sign units with which the server signs by itself. */
	private volatile SignUnitManager signUnitManager;
	/** Time of the last mail to the administrator, for the minimum interval between such mails. */
	private long lastAdminMail;
	/** The threads that run the schedules on this server, by schedule ID. */
	private final Map<Long, ScheduleThread> scheduleThreads = new ConcurrentHashMap<>();
	private IdentityManager identityManager;
	private OAuthClient oauthClient;
	private StaticTlsServer tlsServer;
	private ResourceJar resourceJar;
	private final MetricsRegistry metrics = new MetricsRegistry();
	private DirectoryService directoryService;
	/** Whether the server is in maintenance mode: it serves only clients on its own host then. */
	private volatile boolean maintenanceMode;
	/** Set when the server releases its resources at its stop. */
	private volatile boolean stopped;

	/** Returns the context of the server; it is created on first use. */
	public static RequestContext getInstance()
	{
		// Reads the volatile field once; after creation no caller takes the lock.
		RequestContext ctx = instance;
		if (ctx == null) {
			synchronized (RequestContext.class) {
				if (instance == null) {
					instance = new RequestContext();
				}
				ctx = instance;
			}
		}
		return ctx;
	}

	/** The instances the current thread binds for its services, e.g. its database connection. */
	@SuppressWarnings("rawtypes")
	private static final ThreadLocal<InstanceRegistry> boundInstances = ThreadLocal.withInitial(InstanceRegistry::new);

	/** Starts a request on the current thread: its attributes begin empty. */
	public void beginRequest()
	{
		// Replaces any map left on this thread, so attributes of an earlier request are dropped,
		// including the cached service scope and resolver.
		requestAttributes.set(new HashMap<>());
	}

	/** Ends the request of the current thread and drops its attributes. */
	public static void finishRequest()
	{
		// A pooled thread would otherwise carry these attributes into the next request it serves.
		requestAttributes.remove();
	}

	/** Drops the request data of the current thread, as at the end of a request. */
	public static void clearCurrent()
	{
		finishRequest();
	}

	/** Keeps an object of the current request under its class. */
	public <T> void setAttribute(Class<T> key, Object value)
	{
		Map<Class<?>, Object> attributes = requestAttributes.get();
		if (attributes == null) {
			// A thread that sets an attribute without beginRequest starts a request here; its
			// attributes then last until finishRequest.
			beginRequest();
			attributes = requestAttributes.get();
		}
		attributes.put(key, value);
	}

	/** Returns the object of the current request kept under a class, or {@code null}. */
	public <T> T getAttribute(Class<T> key)
	{
		Map<Class<?>, Object> attributes = requestAttributes.get();
		// setAttribute accepts any object, so a value stored under a class it is not an instance
		// of makes this cast throw ClassCastException.
		return attributes == null ? null : key.cast(attributes.get(key));
	}

	/** Sets the server's settings from the loaded configuration. */
	public void setConfiguration(PropertyUtil configuration)
	{
		this.settings = new ServerConfig(configuration);
	}

	/** Returns the server's settings, loading the configuration if none is set yet. */
	public ServerConfig getSettings()
	{
		// Double-checked: once the settings are set, later calls skip the lock.
		if (settings == null) {
			synchronized (this) {
				if (settings == null) {
					try {
						setConfiguration(ConfigLoader.getConfiguration());
					}
					catch (IOException e) {
						// settings stays null after this, so the next call tries to load the
						// configuration again.
						throw new IllegalStateException("Cannot load the server configuration: " + e.getMessage(), e);
					}
				}
			}
		}
		return settings;
	}

	/** Returns the id of this server among the servers that share the database. */
	public long getServerId()
	{
		return getSettings().getServerId();
	}

	/** Makes sure the server's context exists with its settings loaded. */
	public static void ensureInitialized()
	{
		getInstance().getSettings();
	}

	/** Returns the log levels stored for a server, {@code null} if none are stored. */
	public welroren.log.bo.SecPKILogLevel loadLogLevel(Connection conn, long serverId) throws SQLException
	{
		welroren.log.bo.SecPKILogLevel example = new welroren.log.bo.SecPKILogLevel();
		example.setSecPKIServerId(serverId);
		List<welroren.log.bo.SecPKILogLevel> found = new SecPKILogLevelStorage(this, null).findByExample(example, conn);
		// With several stored rows, only the first one returned is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/** Lets the running server log up to the highest log level of the given levels. */
	public void setLogLevel(welroren.log.bo.SecPKILogLevel level)
	{
		// Without a maximum level the logger keeps its current limit.
		if (level.getMaxLogLevel() != null) {
			Logger.getInstance().setMaxLogType(level.getMaxLogLevel(), true);
		}
	}

	/** Returns the host of the server's proxy, or {@code null} without a proxy. */
	public String getProxyHost()
	{
		return getSettings().getProxyServerName(-1);
	}

	/** Returns the port of the server's proxy, -1 if none is set. */
	public int getProxyPort()
	{
		return getSettings().getProxyServerPort(-1);
	}

	/** Returns the user and password for the server's proxy, or {@code null} if it needs none. */
	public PasswordAuthentication getProxyCredentials()
	{
		String user = getSettings().getProxyUserName(-1);
		// Without a user name no credentials are returned, even if a password is set.
		if (user == null) {
			return null;
		}
		String password = getSettings().getProxyPassword(-1);
		// A user without a password gets an empty array rather than null.
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}

	/** Returns the service this server offers, as its start set it, or {@code null}. */
	public Object getService()
	{
		return service;
	}

	public void setService(Object service)
	{
		this.service = service;
	}

	/** Returns the service of the SecSign ID authentication sessions, or {@code null} if this server offers none. */
	public AuthSessionService getAuthSessionService()
	{
		// The volatile field is read once, so the type test and the cast apply to the same object
		// even if setService runs meanwhile.
		Object s = service;
		return s instanceof AuthSessionService ? (AuthSessionService) s : null;
	}

	/** Returns the client of the remote SecSign ID server this server works for, or {@code null} if it offers a service of its own. */
	public welroren.secpki.api.SecPKIApiIntern getApi()
	{
		Object s = service;
		return s instanceof welroren.secpki.api.SecPKIApiIntern ? (welroren.secpki.api.SecPKIApiIntern) s : null;
	}

	/** Returns the local SecSign ID service, or {@code null} if this server offers none. */
	public SecSignIdManager getSecSignIdManager()
	{
		Object s = service;
		return s instanceof SecSignIdManager ? (SecSignIdManager) s : null;
	}

	/** Returns the sign units of the signature server, or {@code null} if this server offers none. */
	public SignUnitManager getSignUnitManager()
	{
		return signUnitManager;
	}

	/** Sets the sign units of the signature server that the start loaded. */
	public void setSignUnitManager(SignUnitManager signUnitManager)
	{
		this.signUnitManager = signUnitManager;
	}

	/** The signature service's TLS sessions: those of the server's outgoing connections. */
	@Override
	public TlsClientSessionCache getSignerConfig()
	{
		return getTlsSessionCache();
	}

	/** The signature service's timeout: the server's socket timeout in milliseconds. */
	@Override
	public int getTimeout()
	{
		return getSettings().getSocketTimeoutMillis();
	}

	/** The signature service's attempts: those of the main database. */
	@Override
	public int getRetries()
	{
		return getSettings().getDbMaxAttempts(MAIN_DATABASE);
	}

	/** The signature service's key holder: the server's resource JAR. */
	@Override
	public ResourceJar getSigningKey()
	{
		return getResourceJar();
	}

	/** Returns the certificate chain of the server's TLS key, read from the certificate files that the settings name. */
	@Override
	public List<byte[]> getCertificateChain()
	{
		List<byte[]> chain = new ArrayList<>();
		// The chain ends at the first index with no file name. A file that cannot be read is
		// logged and left out, and later files are still read, so the chain may lack a link.
		for (int i = 0; getSettings().getTlsServerCertFileName(0, i) != null; i++) {
			try (java.io.InputStream in = new java.io.FileInputStream(getSettings().getTlsServerCertFileName(0, i))) {
				chain.add(java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
			}
			catch (IOException | java.security.cert.CertificateException e) {
				Logger.logError("Cannot read the TLS server certificate " + getSettings().getTlsServerCertFileName(0, i) + ": " + e.getMessage());
			}
		}
		return chain;
	}

	/**
	 * Runs the plug-ins of the signature server for new signatures: the licence counts each signer
	 * and refuses signatures beyond its limits.
	 */
	@Override
	public void submitSignature(SignedData signedData, Long userId, Long contingentId, String secSignId) throws SecSignerException
	{
		try {
			LicenceCounters.getInstance().recordSignedData(signedData, userId, contingentId, secSignId);
		}
		catch (IllegalStateException e) {
			// without a valid licence no signature is counted
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/** Returns the server's licence, loaded on first use from the file that the settings name; without one, all features are refused. */
	public synchronized DateUtil2 getLicence()
	{
		if (licence == null) {
			licence = DateUtil2.load(getSettings().getLicenceFilePath());
		}
		return licence;
	}

	/** Returns the TLS session cache that the server's outgoing connections share; it is created on first use. */
	public synchronized TlsClientSessionCache getTlsSessionCache()
	{
		if (tlsSessionCache == null) {
			try {
				tlsSessionCache = new TlsClientSessionCache(new SecureRandomSource(random));
			}
			catch (SecSignerException e) {
				throw new IllegalStateException("Cannot seed the TLS random source: " + e.getMessage(), e);
			}
		}
		return tlsSessionCache;
	}

	/** Returns the keys and certificate chains of the server's own TLS sockets, loaded from the settings on first use; TLS sessions last an hour. */
	public synchronized StaticTlsServer getTlsServer()
	{
		if (tlsServer == null) {
			try {
				// 3600 seconds is the hour that TLS sessions last.
				tlsServer = new StaticTlsServer(this, new SecureRandomSource(random), 3600L);
			}
			catch (SecSignerException e) {
				throw new IllegalStateException("Cannot set up the TLS server keys: " + e.getMessage(), e);
			}
		}
		return tlsServer;
	}

	public synchronized void setTlsServer(StaticTlsServer tlsServer)
	{
		this.tlsServer = tlsServer;
	}

	/** The name of the service that the SecPKI socket servers answer for, as their start logs it. */
	public String getServiceName()
	{
		return "SecPKI";
	}

	/** The forwarder of TLS connections to other hosts by their server name; none is configured, so every connection is served here. */
	public TlsForwarder getTlsForwarder()
	{
		return null;
	}

	/** Creates the thread that reads and answers the SecPKI requests of an unencrypted connection; the base URL is the address its WSDL names. */
	public Thread createPlainRequestThread(java.net.Socket socket, byte[] peerCert, String baseUrl)
	{
		return new SecAppServerThread(socket, baseUrl);
	}

	/** Creates the thread that reads and answers the SecPKI requests of a TLS connection; the thread reads the client's certificate from the socket. */
	public Thread createTlsRequestThread(java.net.Socket socket, byte[] peerCert, String baseUrl)
	{
		return new SecAppServerThread(socket, baseUrl);
	}

	/** Creates the thread that reads and answers the requests of a mobile device's TLS connection: the session of the SecSign ID service that this server offers. */
	public Thread createMobileRequestThread(java.net.Socket socket, byte[] peerCert) throws ServiceException
	{
		if (service instanceof DocumentFolderService) {
			// the portal's document service serves the portal desktop and API clients on this port
			synchronized (this) {
				if (portalSessions == null) {
					portalSessions = new PortalSessionService(this, (DocumentFolderService) service);
				}
			}
			// the organisation whose base URL names the address the client connected to, else the first
			return new ConnectionRequestHandler(portalSessions, socket,
					OrgConfigDao.getOrgIdByHostname(socket.getLocalAddress().getHostAddress()));
		}
		AuthSessionService sessions = getAuthSessionService();
		Thread thread = sessions == null ? null : sessions.openSession(socket);
		// A server without an authentication service and a session that opens no thread both end
		// here.
		if (thread == null) {
			throw new ServiceException("This server serves no mobile device connections.");
		}
		return thread;
	}

	/** Returns the validator of certificates and their status; it is created on first use with the trusted CAs read through the connection. */
	@Override
	public TlsClientSessionCache getSessionCache()
	{
		return getTlsSessionCache();
	}

	/** The lowest TLS minor version of outgoing connections, from the settings. */
	@Override
	public int getMinVersion()
	{
		return getSettings().getTlsMinVersionMinor();
	}

	/** The highest TLS minor version of outgoing connections, from the settings. */
	@Override
	public int getMaxVersion()
	{
		return getSettings().getTlsMaxVersionMinor();
	}

	/** Returns the server's resource JAR, the SecSigner binary with the card drivers and PDF resources; it is read on first use and is null if it cannot be read. */
	public synchronized ResourceJar getResourceJar()
	{
		if (resourceJar == null) {
			try {
				// After a failed read resourceJar stays null, so every later call tries again and
				// logs again.
				resourceJar = new ResourceJar("SecSigner.jar");
			}
			catch (IOException e) {
				Logger.logWarning("Cannot read the resource JAR SecSigner.jar: " + e.getMessage());
			}
		}
		return resourceJar;
	}

	/** Returns the certificate validator of the server, which keeps the chain validators of the organizations; it is created on first use. */
	public synchronized CertificateValidator getCertificateValidator(Connection con)
	{
		if (certificateValidator == null) {
			// Only the first caller's connection is used; later calls get the existing validator,
			// and their connection is ignored.
			certificateValidator = new CertificateValidator(getSettings(), this, con);
		}
		return certificateValidator;
	}

	/** Returns the server's log, which also stores audit entries in the database; it is created on first use. */
	public synchronized DatabaseLogger getAuditLogger()
	{
		if (auditLogger == null) {
			auditLogger = new DatabaseLogger(this);
		}
		return auditLogger;
	}

	/** Returns the reader of the users' identities; it is created on first use. */
	public synchronized IdentityManager getIdentityManager()
	{
		if (identityManager == null) {
			identityManager = new IdentityManager(this);
		}
		return identityManager;
	}

	/** Returns the client of the external OAuth user directory, or {@code null} if no token endpoint is configured. */
	public synchronized OAuthClient getOAuthClient()
	{
		// Without an endpoint nothing is cached, so the setting is checked again on every call and
		// an endpoint configured later takes effect.
		if (oauthClient == null && getSettings().getExtUserDirOauthTokenEndpointUrl() != null) {
			oauthClient = new OAuthClient(this);
		}
		return oauthClient;
	}

	/** Logs a refused login with a certificate; the certificate is named by its SHA-256 hash. */
	public void logCertificateLogin(byte[] certificate, String message)
	{
		String hash;
		try {
			hash = certificate == null ? "none" : HexUtil.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(certificate));
		}
		catch (java.security.NoSuchAlgorithmException e) {
			hash = "unknown";
		}
		Logger.logWarning("Certificate login refused (certificate SHA-256 " + hash + "): " + message);
	}

	/** Drops the instances the current thread bound for its services. */
	public void flush()
	{
		// The next access builds a fresh, empty registry through withInitial.
		boundInstances.remove();
	}

	/** Binds an instance that the services created for the current thread get injected, e.g. its connection. */
	@SuppressWarnings("unchecked")
	public <T> void bindConnection(Class<T> type, T instance)
	{
		boundInstances.get().register(type, instance);
	}

	/**
	 * Returns the service that makes sure a user has the sign unit his groups require; it gets this
	 * context and the instances the current thread bound injected.
	 */
	@SuppressWarnings("unchecked")
	public UserSignUnitChecker getSignUnitChecker() throws SecResultException
	{
		InstanceRegistry<Object> scope = boundInstances.get();
		// Registers this context in the thread's registry on every call; the registration lasts
		// until flush.
		scope.register((Class<Object>) (Class<?>) RequestContext.class, this);
		return new DependencyResolver("welroren.secsignersigg", scope).resolve(UserSignUnitChecker.class);
	}

	/** Returns the request times the server records for its metrics. */
	public MetricsRegistry getMetrics()
	{
		return metrics;
	}

	/** Returns the directory services of the organisations; it is created on first use. */
	public synchronized DirectoryService getDirectoryService()
	{
		if (directoryService == null) {
			directoryService = new DirectoryService();
		}
		return directoryService;
	}

	/** Returns the directory services of an organisation. */
	public DirectoryServiceManager getDirectoryServiceManager(Long orgId)
	{
		return getDirectoryService().getManager(orgId);
	}

	/** Returns whether the server runs: it has not released its resources for its stop. */
	public boolean isRunning()
	{
		return !stopped;
	}

	public boolean isMaintenanceMode()
	{
		return maintenanceMode;
	}

	public void setMaintenanceMode(boolean maintenanceMode)
	{
		this.maintenanceMode = maintenanceMode;
	}

	/**
	 * Mails a notice to the administrator that the admin mail settings name (their user name is the
	 * recipient, their password field the sender). Unless {@code always}, a notice within the minimum
	 * interval (secappserver.mail.admin.minimuminterval, seconds) after the last one is only logged.
	 */
	public void notifyAdministrator(String subject, String text, boolean always)
	{
		// Taken before the lock, so the interval is measured from the moment each caller arrived.
		long now = System.currentTimeMillis();
		synchronized (this) {
			// The interval is in seconds and is multiplied as a long, e.g. 300 gives 300000 ms.
			// The check and the update share one lock, so two threads cannot both pass within one
			// interval.
			if (!always && now - lastAdminMail < getSettings().getMailAdminMinimumInterval() * 1000L) {
				Logger.logInfo("Administrator not mailed, the last mail is too recent: " + subject);
				return;
			}
			// Set before the mail settings are checked, so a notice that then cannot be sent still
			// starts a new interval; a notice sent with always does too.
			lastAdminMail = now;
		}
		MailSettings conf = getComponentHolder().getMailSettings();
		if (conf == null || !Boolean.TRUE.equals(conf.getSendErrorMail()) || conf.getToAddress() == null) {
			Logger.logWarning("Cannot mail the administrator, no admin mail settings: " + subject);
			return;
		}
		// A missing minimum interval gives 0, which is passed as both timeouts of the mail call.
		int timeout = conf.getMinInterval() == null ? 0 : conf.getMinInterval();
		try {
			MailSender.sendMail(text, null, conf.getToAddress(), null, conf.getFromAddress(), subject, null,
					conf.getHostPort(), getTlsSessionCache(), timeout, timeout);
		}
		catch (SecSignerException e) {
			Logger.logError("Could not mail the administrator about '" + subject + "': " + e.getMessage());
		}
	}

	/** Returns the holder of the server's component settings, such as the administrator mail settings. */
	public synchronized ComponentHolder getComponentHolder()
	{
		if (componentHolder == null) {
			componentHolder = new ComponentHolder();
		}
		return componentHolder;
	}

	/** Returns the portfolio service of the current request. */
	public PortfolioService getPortfolioService()
	{
		return getService(PortfolioService.class);
	}

	/** Returns the service of the current request that invalidates documents and portfolios. */
	public PortfolioSigningFlow getInvalidationService()
	{
		return getService(PortfolioSigningFlow.class);
	}

	/** Returns the service of the current request that records the history of portfolios. */
	/** Returns the web request that the current thread handles, or {@code null} outside a request. */
	public SecSignWebRequest getRequestData()
	{
		return getAttribute(SecSignWebRequest.class);
	}

	public HistoryRecorder getHistoryService()
	{
		return getService(HistoryRecorder.class);
	}

	/** Returns the workflow step service of the current request. */
	public WorkflowStepService getStepService()
	{
		return getService(WorkflowStepService.class);
	}

	/** Returns the service of the current request that reads the ID profiles, profile data and names of users. */
	public IdProfileService getUserService()
	{
		return getService(IdProfileService.class);
	}

	/** Returns the service of the current request that finds SecSign IDs. */
	public SecSignIdProvider getSecSignIDService() throws SecResultException
	{
		return getService(SecSignIdProvider.class);
	}

	/** Returns the service of the current request that finds the directory groups of a SecSign ID. */
	public UserGroupIdProvider getGenericUserGroupService() throws SecResultException
	{
		return getService(UserGroupIdProvider.class);
	}

	/** Returns the service of the current request that reads user groups. */
	public UserGroupProvider getUserGroupService()
	{
		return getService(UserGroupProvider.class);
	}

	/** Returns the service of the current request that finds the serial numbers (user IDs) of external users. */
	public UserIdLookupService getSerialNumberService()
	{
		return getService(UserIdLookupService.class);
	}

	/** Returns the server's random source. */
	public static SecureRandom getRandom()
	{
		return random;
	}

	/** Returns whether the server runs without a database: no DBType is configured for its main database. */
	public boolean isNoDatabase()
	{
		return getSettings().getDbType(MAIN_DATABASE) == null;
	}

	/**
	 * Returns the database of a connection ID, as "secpkidb" or "portaldb"; it is created from the
	 * connection's settings on first use.
	 *
	 * @return the database, or {@code null} if it is not configured or cannot be created
	 */
	public AbstractSqlDatabase getDatabase(String connectionId)
	{
		// ConcurrentHashMap stores no entry when the function returns null, so an unconfigured or
		// failed connection ID is tried again on the next call. A null connectionId throws
		// NullPointerException.
		return databases.computeIfAbsent(connectionId, id -> {
			if (getSettings().getDbType(id) == null) {
				return null;
			}
			try {
				return AbstractSqlDatabase.create(getSettings(), this, id);
			}
			catch (SQLException | IOException e) {
				Logger.logError("Cannot set up the database of connection ID '" + id + "': " + e.getMessage());
				return null;
			}
		});
	}

	/** Returns the main database of the server. */
	public AbstractSqlDatabase getDatabase()
	{
		return getDatabase(MAIN_DATABASE);
	}

	/**
	 * Checks the databases of the server that are set up: with <code>credentials</code> whether
	 * their user cannot log in, otherwise whether they hold no tables.
	 *
	 * @return the databases that fail the check, or {@code null} if none does
	 */
	public DatabaseInfo[] checkDatabases(boolean credentials) throws SQLException
	{
		// Creates the main database if needed; other connection IDs are checked only once some
		// call has requested them.
		getDatabase();
		List<DatabaseInfo> failed = new ArrayList<>();
		for (AbstractSqlDatabase database : databases.values()) {
			if (credentials ? database.isInvalidCredentials() : database.isDatabaseEmpty()) {
				DatabaseInfo info = new DatabaseInfo();
				info.setName(database.getConnectionId());
				info.setLabel(database.getDbProductName());
				info.setSchemaName(getSettings().getDbSchema(database.getConnectionId()));
				failed.add(info);
			}
		}
		// With no failures the result is null, not an empty array.
		return failed.isEmpty() ? null : failed.toArray(new DatabaseInfo[0]);
	}

	/** Returns the database operations of the main database. */
	public DbOperations getDbOperations()
	{
		// null when the main database is not configured or cannot be created.
		return getDatabase();
	}

	/** Opens a connection to the main database. */
	public Connection openConnection() throws SQLException
	{
		AbstractSqlDatabase database = getDatabase();
		if (database == null) {
			throw new SQLException("The server has no database.");
		}
		return database.openConnection();
	}

	/** Gives a connection opened by {@link #openConnection()} back. */
	public void releaseConnection(Connection conn)
	{
		AbstractSqlDatabase database = getDatabase();
		// A null connection or a missing database makes this do nothing.
		if (conn != null && database != null) {
			database.closeConnection(conn);
		}
	}

	public void commit(Connection conn) throws SQLException
	{
		// Under auto-commit every statement is already committed and JDBC's commit would throw, so
		// the call is skipped.
		if (conn != null && !conn.getAutoCommit()) {
			conn.commit();
		}
	}

	/** Rolls the transaction of a connection back after an error; a failed rollback is only logged. */
	public void rollback(Connection conn, Throwable cause)
	{
		if (cause != null) {
			Logger.logException(cause);
		}
		try {
			// Skipped under auto-commit for the same reason as in commit.
			if (conn != null && !conn.getAutoCommit()) {
				conn.rollback();
			}
		}
		catch (SQLException e) {
			Logger.logError("Rollback failed: " + e.getMessage());
		}
	}

	/** Returns the theme of an organisation. */
	public OrgTheme getOrgTheme(Long orgId)
	{
		// Themes are created once per ID and kept for the life of the server; a null orgId throws,
		// since ConcurrentHashMap takes no null keys.
		return orgThemes.computeIfAbsent(orgId, OrgTheme::new);
	}

	/**
	 * Returns whether a client address may use the server; the server config lists no addresses to
	 * block. In maintenance mode only the server's own host is served.
	 */
	public boolean isAddressAllowed(InetAddress address)
	{
		// A null address is always refused.
		return address != null && (!maintenanceMode || address.isLoopbackAddress());
	}

	/**
	 * Returns whether a client may send serialized Java objects: one on the server's own host or one
	 * whose address the settings list.
	 */
	public boolean isSerializedClientAllowed(InetAddress address)
	{
		if (address == null) {
			return false;
		}
		if (address.isLoopbackAddress()) {
			return true;
		}
		// An entry must equal the textual address that getHostAddress gives; host names and ranges
		// never match.
		for (String allowed : getSettings().getJavaSerializedClientAddresses()) {
			if (allowed.equals(address.getHostAddress())) {
				return true;
			}
		}
		return false;
	}

	/** Releases the resources of the current request at its end; the server's databases stay open. */
	public static void releaseResources()
	{
		finishRequest();
	}

	/** Returns the locale of the current request as its request set it, else the server's default locale. */
	/**
	 * Mails a text through the server's mail settings.
	 *
	 * @return true, if the mail could be sent; false, if an error occurred that is already logged.
	 */
	public boolean sendEmail(String to, String subject, String text, String from, ContentItem[] attachments)
		throws SecSignerException
	{
		MailSettings conf = getComponentHolder().getMailSettings();
		if (conf == null) {
			Logger.logWarning("Cannot send the mail, no mail settings: " + subject);
			return false;
		}
		int timeout = conf.getMinInterval() == null ? 0 : conf.getMinInterval();
		// Unlike notifyAdministrator, this sends whenever mail settings exist; the error-mail flag
		// and the configured recipient are not consulted.
		return MailSender.sendMail(text, null, to, null, from, subject, attachments, conf.getHostPort(),
				getTlsSessionCache(), timeout, timeout);
	}

	/**
	 * Starts the thread that runs a schedule in its periods. A thread that already runs the
	 * schedule is left running.
	 */
	public void startScheduleThread(Schedule schedule, PeriodSet periods, Connection conn) throws ServiceException
	{
		// Locking the map makes the check and the put one step, so only one thread is created per
		// schedule ID.
		synchronized (scheduleThreads) {
			if (!scheduleThreads.containsKey(schedule.getId())) {
				scheduleThreads.put(schedule.getId(), new ScheduleThread(this, schedule, periods, schedule.getName(), false));
			}
		}
	}

	/** Returns the names of the schedules whose threads run on this server. */
	public String[] getRunningScheduleNames()
	{
		return scheduleThreads.values().stream().map(thread -> thread.getSchedule().getName()).toArray(String[]::new);
	}

	/** Stops the thread that runs a schedule, if one runs on this server. */
	public void stopScheduleThread(long scheduleId, Long orgId, Connection conn)
	{
		ScheduleThread thread = scheduleThreads.remove(Long.valueOf(scheduleId));
		if (thread != null) {
			Logger.logInfo("Stopping the thread of schedule " + scheduleId + " of org " + orgId + ".");
			thread.stop();
		}
	}

	/** Returns the locale of the request the current thread processes, or else the server's default locale. */
	public Locale getLocale()
	{
		Locale locale = getAttribute(Locale.class);
		return locale != null ? locale : Locale.getDefault();
	}

	/**
	 * Returns the service of a type for the current request. The service classes of this package
	 * ({@link ServiceComponent}) are created on first use, with their dependencies taken from this
	 * context and from the objects the request keeps as attributes (its connection and session).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <T> T getService(Class<T> type)
	{
		InstanceRegistry scope = getAttribute(InstanceRegistry.class);
		DependencyResolver resolver = getAttribute(DependencyResolver.class);
		try {
			// Scope and resolver are kept per request. If either is missing, both are made anew,
			// so they always belong together.
			if (scope == null || resolver == null) {
				scope = new InstanceRegistry();
				scope.register(RequestContext.class, this);
				resolver = new DependencyResolver(RequestContext.class.getPackage().getName(), scope);
				setAttribute(InstanceRegistry.class, scope);
				setAttribute(DependencyResolver.class, resolver);
			}
			// Attributes set since the last call join the scope. One already registered is not
			// replaced, so a value changed after the first call does not reach the services. The
			// map is never null here, because setAttribute creates it.
			for (Map.Entry<Class<?>, Object> attribute : requestAttributes.get().entrySet()) {
				if (scope.get(attribute.getKey()) == null) {
					scope.register(attribute.getKey(), attribute.getValue());
				}
			}
			return resolver.resolve(type);
		}
		catch (SecResultException e) {
			// The checked resolver error becomes unchecked, so callers of getService need no
			// catch.
			throw new IllegalStateException("Cannot create the service " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the store of the portfolio meta data of the current request. */
	public MetaDataStore getMetaDataService()
	{
		return getService(MetaDataStore.class);
	}

	/** Returns the hasher of workflow documents of the current request. */
	public DocumentHasher getDocumentHasher()
	{
		return getService(DocumentHasher.class);
	}
	/** Loads the server configuration again, so that changed settings apply without a restart. */
	public void refresh()
	{
		try {
			// Only the settings object is replaced; databases, TLS objects and other parts already
			// built from the earlier settings keep those settings.
			setConfiguration(ConfigLoader.getConfiguration());
		}
		catch (IOException e) {
			Logger.logError("Cannot reload the server configuration, the loaded one stays in use: " + e.getMessage());
		}
	}

	/** Returns the portal service of the documents and folders, or {@code null} if this server offers none. */
	public DocumentFolderService getDocumentService()
	{
		Object s = service;
		return s instanceof DocumentFolderService ? (DocumentFolderService) s : null;
	}

	/** Returns the store of the portal folders, the portal service, or {@code null} if this server offers none. */
	public DocumentFolderStore getFolderStore()
	{
		return getDocumentService();
	}

	/** The sessions of the web server of this process, registered when the server starts. */
	private static volatile SessionStore sessionStore;

	/** Registers the sessions of the web server. */
	public static void setSessionStore(SessionStore store)
	{
		sessionStore = store;
	}

	/** Returns the sessions of the web server, or {@code null} before it has started. */
	public SessionStore getSessionStore()
	{
		return sessionStore;
	}

	/** The client of the SecPKI server, created on first use. */
	private welroren.secpki.api.SecPKIApiIntern secPkiApi;

	/** Returns the client of the SecPKI server configured in secpki.properties, or {@code null} if none is configured. */
	public synchronized welroren.secpki.api.SecPKIApiIntern getSecPkiApi()
	{
		if (secPkiApi == null) {
			try {
				secPkiApi = new welroren.secpki.api.SecPKIApi();
			}
			catch (welroren.secpki.api.SecPKIApiException e) {
				Logger.logWarning("No SecPKI server can be reached: " + e.getMessage());
			}
		}
		return secPkiApi;
	}

	/** Logs a certificate that could not be parsed; the certificate is named by its SHA-256 hash. */
	public void recordUnparseableCertificate(byte[] certificate, String message)
	{
		String hash;
		try {
			hash = certificate == null ? "none" : HexUtil.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(certificate));
		}
		catch (java.security.NoSuchAlgorithmException e) {
			hash = "unknown";
		}
		Logger.logWarning("Unparseable certificate (SHA-256 " + hash + "): " + message);
	}

	/** Returns the policy that tells which documents of an ended portfolio its participants get. */
	public PortfolioStepPolicy getDownloadPolicy()
	{
		return getService(PortfolioStepPolicy.class);
	}

	/** Returns the provider of the style sheets of e-mail groups. */
	public EmailGroupCssProvider getEmailGroupStyles()
	{
		return getService(EmailGroupCssProvider.class);
	}

	/** Returns the checker of the data access rights of the current request. */
	public DataAccessChecker getAccessChecker()
	{
		return getService(DataAccessChecker.class);
	}

	/** Returns the provider of the directory user groups of SecSign IDs of the current request. */
	public UserGroupIdProvider getGroupService()
	{
		return getService(UserGroupIdProvider.class);
	}

	/** Returns the provider of the names and validity of seals (soft sign units) of the current request. */
	public SealInfoProvider getSoftSignUnitInfo()
	{
		return getService(SealInfoProvider.class);
	}

	/** Returns the checker of the rights of the session user of the current request. */
	public PermissionChecker getPermissionChecker()
	{
		PermissionChecker checker = getAttribute(PermissionChecker.class);
		// Built once per request from the session attribute present at that moment; a session set
		// later does not reach this checker.
		if (checker == null) {
			checker = new PermissionChecker(getAttribute(ServerSession.class));
			setAttribute(PermissionChecker.class, checker);
		}
		return checker;
	}

	/**
	 * Called by the portal when a request has stored new content (a sent message, uploaded files).
	 * Nothing in this server caches portal content across requests, so the change is only logged.
	 */
	public static void onContentChanged()
	{
		Logger.logTrace("The portal content was changed by the current request.");
	}

	/** Returns the service of the current request that reads the email templates of workflows. */
	public EmailTemplateService getEmailTemplates()
	{
		return getService(EmailTemplateService.class);
	}

	/** Returns the thread cache of the portfolio steps. */
	public PortfolioStepCache getStepCache()
	{
		// A new wrapper on each call is enough, because the steps live in the CacheManager thread
		// cache, not in this object.
		return new PortfolioStepCache(this);
	}

	/** Logs a certificate that was rejected since it failed its validation; the certificate is named by its SHA-256 hash. */
	public void recordRejected(byte[] certificate, String message)
	{
		String hash;
		try {
			hash = certificate == null ? "none" : HexUtil.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(certificate));
		}
		catch (java.security.NoSuchAlgorithmException e) {
			hash = "unknown";
		}
		Logger.logWarning("Rejected certificate (SHA-256 " + hash + "): " + message);
	}

	/**
	 * Returns whether the session user of the current request may work on an organisation: the
	 * session belongs to it, or its user is in the SysAdmin group.
	 */
	public boolean hasOrgAccess(Long orgId, Connection conn)
	{
		ServerSession session = getAttribute(ServerSession.class);
		// Without a session, access is refused. Objects.equals lets a null orgId match a session
		// whose orgId is null.
		return session != null && (java.util.Objects.equals(session.getOrgId(), orgId) || session.isSysAdmin(this, conn));
	}

	/**
	 * Returns the service that reads and stores the mail settings of the session's organisation:
	 * the SMTP sign, signature check and inbox settings and the administrator's mail settings.
	 */
	public SigningConfig getMailConfigManager()
	{
		return getService(SigningConfig.class);
	}

	/** The stored mail settings of each organisation, by organisation ID. */
	private final Map<Long, ComponentHolder> orgComponents = new ConcurrentHashMap<>();

	/**
	 * Returns the mail settings of an organisation as the mail configuration service last read
	 * them from the database: at the start and after each change.
	 */
	public ComponentHolder forOrgId(Long orgId)
	{
		// The holder starts empty on the first request for an organisation; a null orgId throws,
		// since ConcurrentHashMap takes no null keys.
		return orgComponents.computeIfAbsent(orgId, id -> new ComponentHolder());
	}

	/**
	 * Returns the stored settings of the organisation whose mails the SMTP servers handle, the
	 * first organisation, or {@code null} while they are not loaded.
	 */
	private ComponentHolder smtpOrgComponents()
	{
		Long orgId = OrgDao.getCachedFirstOrgId();
		// null both before the first organisation is known and before settings for it were stored
		// through forOrgId.
		return orgId == null ? null : orgComponents.get(orgId);
	}

	/** Hands the stored SMTP sign settings to the SMTP servers, which read them from the component holder. */
	public void flushSmtpSignConfig()
	{
		ComponentHolder stored = smtpOrgComponents();
		if (stored != null) {
			// Without stored settings, the server's holder keeps what it has.
			getComponentHolder().setSignConfig(stored.getSignConfig());
		}
	}

	/** Hands the stored signature check settings to the SMTP servers. */
	public void flushSmtpCheckConfig()
	{
		ComponentHolder stored = smtpOrgComponents();
		if (stored != null) {
			getComponentHolder().setSignatureFormat(stored.getSignatureFormat());
		}
	}

	/** Hands the stored inbox settings to the SMTP servers. */
	public void flushSmtpInboxConfig()
	{
		ComponentHolder stored = smtpOrgComponents();
		if (stored != null) {
			getComponentHolder().setListSettings(stored.getListSettings());
		}
	}

	/** Hands the stored administrator mail settings to the server's mail senders. */
	public void flushMailAdminConfig()
	{
		ComponentHolder stored = smtpOrgComponents();
		if (stored != null) {
			getComponentHolder().setMailSettings(stored.getMailSettings());
		}
	}
}
