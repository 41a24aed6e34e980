/*
 * Runs a plain-socket HTTP server thread. It opens a server socket from the configured port and
 * bind address and accepts connections in an endless loop. Each connection goes to its own
 * WebConnection thread and is tracked in a set that a daemon monitor prunes every few seconds.
 * Subclasses swap the socket handling through the protected open, accept, read and naming hooks,
 * which the constructor already calls. Static helpers load files for responses, looking first in
 * an organization's custom theme, then in the priority server root and last in the server JAR.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class WebServer extends Thread {

	private ServerSocket serverSocket;

	private String bindAddress;

	protected int port;

	/**
	 * Guarded by synchronizing on the set itself: the accept loop adds, the monitor removes and
	 * getRequests reads, all under that lock.
	 */
	protected HashSet<WebConnection> connections;
	protected int maxConnections;
	protected int monitorWaitMillis;

	private ConnectionMonitor connectionMonitor;

	/**
	 * The server thread is a daemon by default, so it does not keep the JVM alive on its own.
	 */
	public WebServer(final boolean securityManagerEnabled) throws SecSignerException {
		this(securityManagerEnabled, true);
	}

	protected WebServer(final boolean securityManagerEnabled, final boolean daemon) throws SecSignerException {
		
		setDaemon(daemon);
		setPriority(Thread.MIN_PRIORITY);
		setName("HTTPd-" + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
		final ServerConfig pFilter = getConfig();
		this.connections = new HashSet<>();
		// These overridable reads and openServerSocket run before any subclass constructor body,
		// so subclass fields still hold their defaults at this point.
		this.maxConnections = readMaxConnections(pFilter);
		this.monitorWaitMillis = 5_000;
		Logger.logInfo(getServerName() + ": maximalAllowedConnections=" + this.maxConnections);
		Logger.logInfo(getServerName() + ": connectionMonitorWait=" + this.monitorWaitMillis);
		this.port = readPort(pFilter);
		Logger.logInfo(getServerName() + ": port=" + this.port);
		openServerSocket(this.port, securityManagerEnabled);
		
	}

	/**
	 * start() is routed through startServer, so the connection monitor always starts before the
	 * accept thread.
	 */
	@Override
	public synchronized void start() {

		startServer();
	}

	public synchronized void startServer() {
		Logger.logInfo(getName() + ": Starting the " + getServerName() + " connection monitor.");
		this.connectionMonitor = new ConnectionMonitor();
		this.connectionMonitor.setName("ConnectionMonitor-" + ThreadNameUtil.getThreadName(this.connectionMonitor) + ">" + ThreadNameUtil.getCurrentThreadName());
		this.connectionMonitor.setDaemon(true);
		this.connectionMonitor.start();
		super.start();
		try {
			// The logged address is the local host's, which need not be the bind address; a lookup
			// failure only skips the banner.
			String ip = InetAddress.getLocalHost().getHostAddress();
			Logger.logInfo("\n" + "===============================================================================\n\n" 
							+ "    " + getServerName() + " started successfully at "
							+ (isSecure() ? "https" : "http") + "://" + ip + ":" + this.port + "\n" 
							+ "    bound to " + (this.bindAddress == null ? "ALL" : this.bindAddress) + " server interfaces on port " + this.port + "\n"
							+ "\n===============================================================================\n");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	protected boolean isSecure() {
		return false;
	}

	@Override
	public final void run() {
		Logger.logInfo("The web server is listening.");
		while (true) {
			Socket socket = null;
			try {
				// isSecure() decides whether a subclass accepts a TLS socket or a plain one.
				socket = acceptSocket(isSecure());
				final InetAddress inetaddr = socket.getInetAddress();
				Logger.logDebug("Incoming HTTP request from host address '" + inetaddr.getHostAddress() + "' from port " + socket.getPort() + ".");


				// A rejection throws here, so the catch below closes the socket and no
				// WebConnection is created.
				checkConnectionLimit();


				WebConnection connection = createConnection(socket);
				// The add is synchronized on the set, the same lock the monitor holds while it
				// iterates.
				synchronized (this.connections) {
					this.connections.add(connection);
				}
				// The connection is in the set before its thread starts, so the monitor can always
				// find and prune it.
				connection.start();
			} catch (Exception e) {
				Logger.logError("The web server could not accept a connection: " + e.getMessage());
				Logger.logException(e);

				if (null != socket) {


					try {
						socket.close();
					} catch (IOException eio) {
						Logger.logWarning("The web server could not close the socket which has caused an exception in accept(): " + eio.getMessage());
						Logger.logException(eio);
					}
				}

				// After a failure, the monitor's pruning runs at once on this thread to free slots
				// for the next accept, and a 10 ms pause follows.
				this.connectionMonitor.checkConnections();

				try {
					sleep(10L);
				} catch (InterruptedException eIa) {
					Logger.logWarning("Interrupted while waiting before the next web server socket accept: " + eIa.getMessage());
				}
			}
		}
	}

	protected void openServerSocket(int port_, boolean securityManagerEnabled) throws SecSignerException {
		try {
			this.bindAddress = readBindAddress(getConfig());
			if (this.bindAddress == null) {
				this.serverSocket = new ServerSocket(port_);
			} else {
				this.serverSocket = new ServerSocket(port_, 0, InetAddress.getByName(this.bindAddress));
			}
			
			ServerSocketRegistry.register(this.serverSocket, getServerName());

		} catch (Exception exception) {
			throw new SecSignerException("Could not start the web server : " + exception.getMessage());
		}
	}

	protected Socket acceptSocket(boolean securityManagerEnabled) throws IOException {
		return this.serverSocket.accept();
	}

	protected WebConnection createConnection(Socket socket) {
		Logger.logDump("Create new WebServer-connection-object (current active connections: " + getConnectionCount() + ")");
		return new WebConnection(this, socket);
	}

	protected int getConnectionCount() {
		return this.connections.size();
	}

	protected Iterator<WebConnection> getConnectionIterator() {
		return this.connections.iterator();
	}

	protected void checkConnectionLimit() throws SocketException {
		int localConnectionCount = getConnectionCount();
		// A value of 0 or less disables the limit. The check is strict: with a maximum of 10, a
		// new connection is still accepted at a count of 10, and only a count of 11 or more
		// refuses the next one.
		if (this.maxConnections > 0 && localConnectionCount > this.maxConnections) {
			throw new SocketException("" + "Webserver is busy. Number of current open connections (" + localConnectionCount + ") exceeds " + "the allowed maximum of " + this.maxConnections + " connections. Will terminate the new connection.");
		}
	}

	protected static ServerConfig getConfig() {
		return RequestContext.getInstance().getSettings();
	}

	protected int readMaxConnections(ServerConfig pFilter) {
		return pFilter.getWebServerMaxConnections();
	}

	protected int readPort(ServerConfig pFilter) {
		return pFilter.getWebServerPort();
	}

	protected String readBindAddress(ServerConfig pFilter) {
		return pFilter.getWebServerAddress();
	}

	public String getServerName() {
		return "WebServer";
	}

	public static DocumentContent loadResource(final String fileName, final Long organizationId, final boolean throwIfNotExists) throws IOException {
		return loadResourceInternal(fileName, organizationId, throwIfNotExists, true);
	}

	private static DocumentContent loadResourceInternal(final String fileName_, final Long organizationId, final boolean throwIfNotExists, final boolean prefixWithSecSignIdPath) throws IOException {
		// A null name fails at once, and a leading slash is dropped, so "/css/a.css" is looked up
		// as "css/a.css".
		Objects.requireNonNull(fileName_, "Requested HTTP file name is null");

		String fileName = fileName_;

		if (fileName.startsWith("/")) {
			
			fileName = fileName.substring(1);
			
		}
		
		// A source that gives null falls through to the next one; the first hit wins.
		DocumentContent retVal = loadFromCustomLayout(fileName, organizationId);
		if (retVal != null) {

			return retVal;

		}

		retVal = loadFromPriorityRoot(fileName);
		if (retVal != null) {

			return retVal;

		}

		// Example: with the prefix, "css/a.css" is read from the JAR resource
		// "www/secsignid/css/a.css", while the returned content keeps the unprefixed name.
		String serverJarFileName = (prefixWithSecSignIdPath? "www/secsignid/" : "") + fileName;

		Logger.logTrace("Load file '" + serverJarFileName + "' from 'Server JAR'.");

		byte[] jarContent = FileUtils.readResource(serverJarFileName);
		retVal = jarContent == null ? null : new DocumentContent(jarContent, fileName);

		// throwIfNotExists matters only after all three sources have missed; otherwise null is
		// returned.
		if ((retVal == null) && (throwIfNotExists)) {

			throw new IOException("Requested file '" + fileName + "' does not exist in the server's JAR.");

		}

		return retVal;

	}

	public static List<DocumentContent> loadResources(final Long organizationId, final boolean prefixWithSecSignIdPath, final String... fileNames) throws IOException {
		// Missing files are skipped without an error, so the list can be shorter than fileNames
		// but keeps their order.
		List<DocumentContent> retVal = new ArrayList<>(fileNames.length);

		for (final String fileName : fileNames) {

			final DocumentContent lServerJarContent = loadResourceInternal(fileName, organizationId, false, prefixWithSecSignIdPath);
			if (lServerJarContent != null) {

				retVal.add(lServerJarContent);

			}

		}
		return retVal;
	}

	private static DocumentContent loadFromCustomLayout(final String fileName_, final Long organizationId) {
		
		final RequestContext lRequestContext = RequestContext.getInstance();
		
		// Without an organization, or when its theme has no custom layout, the caller moves on to
		// the priority root.
		if (organizationId != null) {

			final OrgTheme lCustomLayout = lRequestContext.getOrgTheme(organizationId);

			if (lCustomLayout.hasCustomTheme()) {
				
				Logger.logTrace("Load file '" + fileName_ + "' from 'Custom Layout ZIP'.");
				
				return lCustomLayout.getCustomTheme().loadResource(fileName_);
				
			}

		}

		return null;

	}

	public static boolean isWithinServerRoot(String fileName) throws SecSignerException {

		// Both paths are made absolute and normalized, so "a/../../x" resolves to a place outside
		// the working directory and is rejected.
		Path pathAbsolute = Paths.get(new File(fileName).getAbsoluteFile().toURI()).normalize(); 
		Path pathBase = Paths.get(new File(System.getProperty("user.dir")).getAbsoluteFile().toURI()).normalize();

		// The method either returns true or throws; it never returns false.
		if (!pathAbsolute.startsWith(pathBase)) {

			Logger.logError("Requested file '" + pathAbsolute + "' is not a child of server root path.");

			throw new SecSignerException("Requested file '" + fileName + "' cannot be loaded due to violated permissions");

		}

		return true;
	}

	protected static DocumentContent loadFromPriorityRoot(String fileName) throws IOException {

		Path pathAbsolute = resolvePriorityPath(fileName);

		if (pathAbsolute != null) {

			File fileToLoad = pathAbsolute.toFile();

			// Directories and files that no longer exist are skipped, so the caller goes on to try
			// the JAR.
			if (fileToLoad.exists() && fileToLoad.isFile()) {

				return new DocumentContent(FileUtil.readFileBytes(fileToLoad), fileToLoad.lastModified(), null, fileName, null, null);

			}

		}

		return null;
	}

	protected static Path resolvePriorityPath(String fileName) {

		// The priority root is consulted only when the legacy-auth-disabled setting is true and a
		// root is configured.
		if (!RequestContext.getInstance().getSettings().isLegacyAuthDisabled()) {

			return null;

		}

		String priorityServerRoot = RequestContext.getInstance().getSettings().getPriorityServerRoot();

		if (priorityServerRoot == null) {

			return null;
			
		}

		// Root and name are joined as plain strings. Root "/srv/www/" with "css/a.css" gives
		// /srv/www/css/a.css, while a root without the trailing slash gives /srv/wwwcss/a.css,
		// which the startsWith check below rejects.
		File fileToLoadX = new File(priorityServerRoot + fileName);
		Path pathAbsolute = Paths.get(fileToLoadX.getAbsoluteFile().toURI()).normalize(); 
		Path pathBase = Paths.get(new File(priorityServerRoot).getAbsoluteFile().toURI()).normalize();

		// Path.startsWith compares whole name elements after normalization, so ".." segments
		// cannot step above the root.
		if (!pathAbsolute.startsWith(pathBase)) {

			Logger.logError("Requested file '" + pathAbsolute + "' is not a child of server root path '" + pathBase + "'.");
			return null;

		} else if (!fileToLoadX.exists()) {

			Logger.logWarning("Requested file '" + fileName + "' does not exist in server priority root: '" + pathBase + "'.");
			return null;

		} 


		return pathAbsolute;
	}

	class ConnectionMonitor extends Thread {

		@Override
		public void run() {
			boolean loop = true;
			while (loop) {
				try {
					// Sleeps 5000 ms between sweeps with the default wait; an interrupt ends the
					// loop without a final sweep.
					Thread.sleep(WebServer.this.monitorWaitMillis);
				} catch (InterruptedException eIa) {
					Logger.logTrace("Webserver connection monitor thread has been interrupted.");
					loop = false;
				}
				if (loop) {
					checkConnections();
				}
			}
		}

		/**
		 * Also called from the accept loop's error path, so both threads rely on the set's lock.
		 */
		protected void checkConnections() {
			try {
				synchronized (WebServer.this.connections) {
					Iterator<WebConnection> iterator = WebServer.this.connections.iterator();
					while (iterator.hasNext()) {
						WebConnection connection = iterator.next();
						// Closing is idempotent, so a connection that already closed itself is
						// simply removed from the set.
						if (connection != null && (connection.isClosed() || connection.isOutputClosed())) {
							connection.close();
							iterator.remove();
						}
					}
				}
			} catch (ConcurrentModificationException eCme) {
				Logger.logTrace("Webserver connection monitor run interrupted by a concurrent modification of the connection set: " + eCme.getMessage());
			} catch (Exception e) {
				Logger.logError("Webserver connection monitor exception: " + e.getMessage());
				Logger.logException(e);
			}
		}
	}

	/** Returns the requests that the connections of this server handle at the moment. */
	public List<SecSignWebRequest> getRequests() {
		List<SecSignWebRequest> requests = new ArrayList<>();
		synchronized (this.connections) {
			for (WebConnection connection : this.connections) {
				// Each queue is copied before iterating, because pool threads add and remove
				// requests while this runs.
				for (WebServerRequest request : new ArrayList<>(connection.getActiveRequests())) {
					if (request instanceof SecSignWebRequest) {
						requests.add((SecSignWebRequest) request);
					}
				}
			}
		}
		return requests;
	}
}
