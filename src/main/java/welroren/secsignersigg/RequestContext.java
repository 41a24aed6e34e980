package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.common.PropertyUtil;

/**
 * The context of the application server and of the request that the current thread processes.
 *
 * One context holds the server's settings, databases, random source and organisation themes;
 * {@link #getInstance()} hands it to every thread. Between {@link #beginRequest()} and
 * {@link #finishRequest()} a thread keeps the objects of its request as attributes.
 */
public class RequestContext
{
	private static volatile RequestContext instance;

	/** The attributes of the request the current thread processes. */
	private static final ThreadLocal<Map<Class<?>, Object>> requestAttributes = new ThreadLocal<>();

	private static final SecureRandom random = new SecureRandom();

	/** Connection ID of the server's main database. */
	private static final String MAIN_DATABASE = "secpkidb";

	private volatile ServerConfig settings;
	private final Map<String, AbstractSqlDatabase> databases = new ConcurrentHashMap<>();
	private final Map<Long, OrgTheme> orgThemes = new ConcurrentHashMap<>();
	private TlsSessionCache2 tlsSessionCache;
	private DatabaseLogger auditLogger;
	private ComponentHolder componentHolder;
	private DateUtil2 licence;
	/** The service this server offers: the SecSign ID service, its remote client or the portal's document service. */
	private volatile Object service;
	/** Time of the last mail to the administrator, for the minimum interval between such mails. */
	private long lastAdminMail;

	/** Returns the context of the server; it is created on first use. */
	public static RequestContext getInstance()
	{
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

	/** Starts a request on the current thread: its attributes begin empty. */
	public void beginRequest()
	{
		requestAttributes.set(new HashMap<>());
	}

	/** Ends the request of the current thread and drops its attributes. */
	public static void finishRequest()
	{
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
			beginRequest();
			attributes = requestAttributes.get();
		}
		attributes.put(key, value);
	}

	/** Returns the object of the current request kept under a class, or {@code null}. */
	public <T> T getAttribute(Class<T> key)
	{
		Map<Class<?>, Object> attributes = requestAttributes.get();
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
		if (settings == null) {
			synchronized (this) {
				if (settings == null) {
					try {
						setConfiguration(ConfigLoader.getConfiguration());
					}
					catch (IOException e) {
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
		if (user == null) {
			return null;
		}
		String password = getSettings().getProxyPassword(-1);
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
		Object s = service;
		return s instanceof AuthSessionService ? (AuthSessionService) s : null;
	}

	/** Returns the local SecSign ID service, or {@code null} if this server offers none. */
	public SecSignIdManager getSecSignIdManager()
	{
		Object s = service;
		return s instanceof SecSignIdManager ? (SecSignIdManager) s : null;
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
	public synchronized TlsSessionCache2 getTlsSessionCache()
	{
		if (tlsSessionCache == null) {
			try {
				tlsSessionCache = new TlsSessionCache2(new SecureRandomSource(random));
			}
			catch (SecSignerException e) {
				throw new IllegalStateException("Cannot seed the TLS random source: " + e.getMessage(), e);
			}
		}
		return tlsSessionCache;
	}

	/** Returns the server's log, which also stores audit entries in the database; it is created on first use. */
	public synchronized DatabaseLogger getAuditLogger()
	{
		if (auditLogger == null) {
			auditLogger = new DatabaseLogger(this);
		}
		return auditLogger;
	}

	/**
	 * Mails a notice to the administrator that the admin mail settings name (their user name is the
	 * recipient, their password field the sender). Unless {@code always}, a notice within the minimum
	 * interval (secappserver.mail.admin.minimuminterval, seconds) after the last one is only logged.
	 */
	public void notifyAdministrator(String subject, String text, boolean always)
	{
		long now = System.currentTimeMillis();
		synchronized (this) {
			if (!always && now - lastAdminMail < getSettings().getMailAdminMinimumInterval() * 1000L) {
				Logger.logInfo("Administrator not mailed, the last mail is too recent: " + subject);
				return;
			}
			lastAdminMail = now;
		}
		MailSettings conf = getComponentHolder().getMailSettings();
		if (conf == null || !Boolean.TRUE.equals(conf.getEnabled()) || conf.getUsername() == null) {
			Logger.logWarning("Cannot mail the administrator, no admin mail settings: " + subject);
			return;
		}
		int timeout = conf.getTimeoutSeconds() == null ? 0 : conf.getTimeoutSeconds();
		try {
			MailSender.sendMail(text, null, conf.getUsername(), null, conf.getPassword(), subject, null,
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

	/** Returns the database operations of the main database. */
	public DbOperations getDbOperations()
	{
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
		if (conn != null && database != null) {
			database.closeConnection(conn);
		}
	}

	public void commit(Connection conn) throws SQLException
	{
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
		return orgThemes.computeIfAbsent(orgId, OrgTheme::new);
	}

	/** Returns whether a client address may use the server; the server config lists no addresses to block. */
	public boolean isAddressAllowed(InetAddress address)
	{
		return address != null;
	}

	/** Releases the databases of the server at its stop. */
	public static void releaseResources()
	{
		RequestContext ctx = instance;
		if (ctx != null) {
			ctx.databases.clear();
			ctx.orgThemes.clear();
		}
		finishRequest();
	}

	private CertificateValidator certificateValidator;

	/** Returns the certificate validator of the server; it is created from the settings on first use. */
	public synchronized CertificateValidator getCertificateValidator(Connection con)
	{
		if (certificateValidator == null) {
			certificateValidator = new CertificateValidator(getSettings(), this, con);
		}
		return certificateValidator;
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
}
