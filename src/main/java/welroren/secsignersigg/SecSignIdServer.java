package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

/**
 * Web server that handles the connections and sessions of the SecSign ID Server interface.
 */
public class SecSignIdServer extends TlsWebServer {

	/** Contains all information about all sessions */
	private SessionStore sessionManager;

	/** A list with IP networks (v4/6) which are allowed to access the service or empty if everybody is allowed */
	private LinkedList<IpNetwork> ipRestrictions;

	/**
	 * Opens the server socket on the SecSign ID port and starts the session monitor, which expires
	 * old sessions once a minute.
	 */
	public SecSignIdServer(boolean securityManagerEnabled) throws SecSignerException {
		super(securityManagerEnabled);
		this.sessionManager = new SessionStore();
		RequestContext.setSessionStore(this.sessionManager);
		this.ipRestrictions = new LinkedList<>();
		SessionMonitor monitor = new SessionMonitor();
		monitor.server = this;
		monitor.intervalSeconds = 60;
		monitor.setDaemon(true);
		monitor.start();
	}

	/** @return Version of the server. */
	public static String getVersion() {
		return "14.1.0";
	}

	/**
	 * Creates a new connection that hosts several sessions.
	 *
	 * @param socket Socket that the connection should be based on (counts as one connection).
	 *
	 * @return New connection instance.
	 */
	@Override
	protected WebConnection createConnection(Socket socket) {
		// Portal server connections are used when the server runs as portal server.
		SecSignIdServerConnection connection;
		// The choice is made per connection from the current request context, so one server
		// instance can hand out both connection kinds over its lifetime.
		if (usesPortalConnections()) connection = new PortalServerConnection(this, socket);
		else connection = new SecSignIdServerConnection(this, socket);
		Logger.logTrace("Create new " + connection.getDescription() + " (open connections: " + getConnectionCount() + ", active sessions: " + sessionManager.countAllActiveSessions() + ")");
		// Clears the thread's request context after creating the connection, so state set while
		// choosing the connection type is not carried into later work on this thread.
		RequestContext.clearCurrent();

		return (connection);
	}

	/** @return Whether connections are handled as portal server connections. */
	public static boolean usesPortalConnections() {
		// True only when the current context's service is a DocumentFolderService; every other
		// service, including one that is absent, gives plain SecSign ID connections.
		return (RequestContext.getInstance().getService() instanceof DocumentFolderService);
	}

	/**
	 * Retrieves the digest stored in this session manager, needed to calculate server session IDs.
	 *
	 * @return the digest.
	 */
	@NotNull
	final String getSessionIdsDigest() {
		return sessionManager.sessionIdsDigest();
	}

	/**
	 * Creates a unique new ID for the use with session IDs, etc.
	 *
	 * @return Unique ID to be used within the web server.
	 */
	@NotNull
	static String createUniqueId() {
		// Always passes null and a length of 32 to the shared generator, so every ID made here
		// follows the same rules.
		return SecSignIdManager.generateUniqueId(null, 32);
	}

	/**
	 * Looks up a session by its ID.
	 *
	 * @param inputString Session ID.
	 * @param relatedOrg	Related organisation.
	 *
	 * @return Session found or <code>null</code>.
	 */
	public ServerSession loadFromCustomLayout(String inputString, Long relatedOrg) {
		// Despite the name, this is the plain lookup by session ID scoped to an organisation, and
		// it returns null when nothing matches.
		return (sessionManager.getSession(inputString, relatedOrg));
	}

	/**
	 * Lists all existing sessions of a given type.
	 *
	 * @param userId		SecSign username.
	 * @param sessionType Type of session to list.
	 * @param orgId Organization ID to search in.
	 * @param clz the specific type of sessions to matchs.
	 * 
	 * @return List of sessions. 
	 */
	@NotNull
	public <T extends ServerSession>  List<T> findSessions(final String userId, final int sessionType, final Long orgId, Class<T> clz) {
		return (sessionManager.getActiveSessionsByType(userId, sessionType, orgId, clz));
	}

	public ServerSession findSessionById(final long authSessionId, final int sessionType, final Long orgId) throws SecSignerException {
		return (sessionManager.findByAuthSession(authSessionId, sessionType, orgId));
	}

	final Iterator<ServerSession> sessionIterator(Long orgId) throws SecResultException {
		// Rejects a null organisation up front, because the filter in SessionIterator calls equals
		// on orgId and would otherwise fail later inside a stream.
		if (orgId == null) throw new SecResultException("Cannot get session iterator. OrgID is null.");

		// The iterator works on a filtered copy, so sessions added or removed after this call are
		// not seen, and remove is not supported.
		return new SessionIterator(sessionManager.getSessions(orgId), orgId);
	}

	public List<ServerSession> listSessions(int sessionType, Long orgId) {
		return sessionManager.getSessionsByType(sessionType, orgId);
	}

	/**
	 * The only place where sessions are allocated; every new session gets the current digest and
	 * is registered with the store while the store's lock is held.
	 */
	final ServerSession createSession(String identity, SmartcardRenewalSession smartcardRenewalSession, SoftkeyDownloadData softkeyDownloadData, InetAddress clientAddress, HttpRequest request, int sessionType, Long orgId) throws SecResultException {
		//*** This method is the central point where sessions are allocated. ***//
		// Adapt user ID if necessary.
		if (isCaseInsensitiveType(sessionType) && (identity != null)) {
			// Lower-casing makes lookups by identity case-insensitive for every type except 6 and
			// 24, whose identities keep their case exactly.
			identity = identity.toLowerCase();
		}
		String userAgent = request.getUserAgent();
		// Read for every type but only passed on to the portal types 4 and 5; it may be null when
		// the header is absent.
		String[] referrerIds = request.getHeaderValues("secsign-portal-referrer-id");
		String referrerId = referrerIds == null ? null : referrerIds[0];

		// Create new session.
		ServerSession session;
		// Session creation must be synchronized
		synchronized (sessionManager) {
			String sessionIdsDigest = getSessionIdsDigest();

			switch (sessionType) {
				case 2:
					session = new OidcSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 3:
					session = new SamlServerSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 4:
					session = new PortalSession(sessionIdsDigest, identity, clientAddress, userAgent, referrerId, orgId);
					break;
				case 5:
					// This constructor takes orgId twice, and it is also the only one that takes
					// the identity before the organisation.
					session = new ExtLinkPortalSession(sessionIdsDigest, identity, orgId, clientAddress, userAgent, referrerId, orgId);
					break;
				case 6:
					session = new ExternalSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 7:
					session = new ExternalUserLinkRequest(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 8:
					session = new TokenSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 9:
					session = new AuthSessionRequest(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 10:
					// Type 10 is the only type built without an identity, so the identity adapted
					// above is dropped here.
					session = new ExternalValSession(sessionIdsDigest, clientAddress, userAgent, orgId);
					break;
				case 11:
					session = new SignUpSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 12:
					session = new OnBoardingQrSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 13:
					// Types 13 and 22 are built from the passed renewal or download data rather
					// than the identity; the other types ignore those two arguments.
					session = new SmartcardRenewalServerSession(sessionIdsDigest, smartcardRenewalSession, clientAddress, userAgent, orgId);
					break;
				case 14:
					session = new SecSignLoginSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 15:
					session = new PasswordResetSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 16:
					session = new EnrollmentSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 17:
					session = new InstallerConnection(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 18:
					session = new LegacyServerSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 20:
					session = new OidcLoginSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 21:
					session = new EidServerSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 22:
					session = new SoftkeyDownloadSession(sessionIdsDigest, softkeyDownloadData, clientAddress, userAgent, orgId);
					break;
				case 23:
					session = new Type23Session(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				case 24:
					session = new StepSignerSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
					break;
				// Every unlisted number, including 1 and 19, falls back to a portal server
				// session, so a mistyped type still yields a session instead of an error.
				default:
					// Create a new portal server session.
					session = new PortalServerSession(sessionIdsDigest, identity, clientAddress, userAgent, orgId);
			}
			sessionManager.addSession(session);
		}
		// Logged outside the lock, so the active-session count may already include sessions
		// created by other threads in the meantime.
		Logger.logInfo("Created new " + session.getSessionTypeName() + " with ID '" + session.getIdentifier() + "' for '" + identity + "'. Overall active sessions: " + sessionManager.countActiveSessions(orgId) + " in org with ID '" + orgId + "'");

		return (session);
	}

	private final boolean isCaseInsensitiveType(int sessionType) {
		// Types 6 and 24 keep the caller's case; every other type is lower-cased in createSession.
		return (sessionType != 6 && (sessionType != 24));
	}

	/** {@inheritDoc} */
	@Override
	protected int readPort(ServerConfig settings) {
		return (settings.getSecSignIdPort());
	}

	/** {@inheritDoc} */
	@Override
	protected String readBindAddress(ServerConfig settings) {
		return (settings.getSecSignIdBindAddress());
	}

	/** {@inheritDoc} */
	@Override
	protected int readMaxConnections(ServerConfig settings) {
		return (settings.getSecSignIdMaxConnections());
	}

	/**
	 * Collect all active web requests to displays a list.
	 *
	 * @return A list of all active web sessions.
	 */
	public List<SecSignWebRequest> getAllConnectionSessions() {
		List<SecSignWebRequest> list = new ArrayList<SecSignWebRequest>();

		Iterator<WebConnection> iterator = super.getConnectionIterator();
		while (iterator.hasNext()) {
			// Every connection of this server is a SecSignIdServerConnection, since createConnection
			// only creates that class or its portal subclass; its requests are web requests.
			for (WebServerRequest request : iterator.next().getActiveRequests()) {
				if (request instanceof SecSignWebRequest) {
					list.add((SecSignWebRequest) request);
				}
			}
		}

		return (list);
	}

	/**
	 * Reports an human-understandable name of the server to be included in a log file.
	 *
	 * @return human-friendly name
	 */
	@Override
	public String getServerName() {
		return ("SecSignIDServer");
	}

	/**
	 * Reports whether a client IP address is allowed.
	 *
	 * @param	address Address to check.
	 *
	 * @return	Whether the address is allowed.
	 */
	public boolean isAddressAllowed(InetAddress address) {
		// Trivial case?
		if (null == address) {
			// A missing address is always denied, even when no restrictions are configured.
			return (false);
		} else if (ipRestrictions.isEmpty()) {
			// An empty restriction list means open access, so clearing the list allows every
			// address rather than none.
			return (true);
		}

		boolean r = false;
		// Access is granted as soon as any one network matches; the order of the list only affects
		// how many checks are made.
		for (IpNetwork value : ipRestrictions) {
			r = value.matches(address);
			if (r) break;
		}

		return (r);
	}

	private class SessionIterator implements Iterator<ServerSession> {
		private final List<ServerSession> sessions;
		private final Iterator<ServerSession> iterator;

		SessionIterator(Collection<ServerSession> sessions, Long orgId) {
			// Keeps only sessions whose organisation equals orgId; sessions with a null
			// organisation never match.
			this.sessions = sessions.stream().filter(sess -> orgId.equals(sess.getOrgId())).collect(Collectors.toList());
			iterator = this.sessions.iterator();
		}

		@Override public boolean hasNext() {
			return (iterator.hasNext());
		}

		@Override public ServerSession next() {
			return (iterator.next());
		}
	}

    /**
     * A worker which continuously polls the SecSign ID servers for commands planned for the SecSign ID Portal.
     */
    private class SessionCommandPoller extends Thread {
    	/** Instance of the parent server */
		SecSignIdServer server;

		/**
		 * Runs with no exit path: finished is never set, and errors only lead to another poll.
		 */
		@Override
		public void run() {
  		// Setup
        boolean finished = false;
        RequestContext context = RequestContext.getInstance();
        SecPKIApiIntern api = context.getApi();
        String lastError = null;
        // The first request sends -1, then each request returns the timestamp of the previous
        // response.
        long lastUpdate = -1;
        UserRecord[] users = null;

    		while (!finished) {
    			// Assemble a request that also transmits the information back to the SecSign ID servers what the server is currently handling
	    		GetSecSignIdSessionCommandRequest request = new GetSecSignIdSessionCommandRequest();
	    		request.setUserRecords(users);
	    		request.setLastUpdate(lastUpdate);
	    		request.setLastError(lastError);

	    		// Fetch a session command (and send that information about our own sessions)
	    		PendingSessionsResponse pendingSessions;
	    		try {
	    			// Each request carries the user records and error from the previous round, so
	    			// results are reported one poll late.
	    			pendingSessions = api.getSecSignIDSessionCommand(request, true);
	    		} catch (SecPKIApiException e) {
	    			Logger.logError("Failed to poll the SecSign ID Server to get his next session related command: " + e.getMessage());
	    			Logger.logException(e);
	    			try {
	    				// The 5000 ms pause stops a failing API from being polled in a tight loop;
	    				// an interrupt only shortens this one pause.
	    				Thread.sleep(5000);
	    			} catch (InterruptedException e1) {
	    				Logger.logWarning("Interrupted while waiting after an error when polling the SecSign ID Server to get his next session related command: " + e1.getMessage());
	    				Logger.logException(e1);
	    			}
	    			// Next try
	    			continue;
	    		}
	    		lastUpdate = pendingSessions.getTimestamp();
	    		// Reset the users and error reported with the next request
	    		users = null;
	    		// The records and error are cleared only after a successful poll, so a failed call
	    		// resends the previous round's data.
	    		lastError = null;

	    		// Identify the session target
	    		String[] identities = pendingSessions.getSessionIds();
	    		if ((null == identities) || (identities.length < 1)) {
	    			// Nothing happened - maybe a keep-alive
	    			Logger.logTrace("Keep-alive session command received from the SecSign ID server.");
	    			// An empty ID list leaves users and lastError null, so the next request
	    			// reports nothing.
	    			continue;
	    		}
	    		Logger.logVerbose("Received a session command on behalf of the SecSign IDs " + Arrays.toString(identities) + "\".");
	    		Connection conn = null;
	    		try {
				conn = context.openConnection();
	    			
	    			Long orgId = null;
	    			// Reads the organisation from the outgoing request and not from the response;
	    			// a short name takes precedence over a numeric ID.
	    			if (request.getOrgShortName() != null) {
	    				orgId = OrgDao.findOrgIdByShortName(request.getOrgShortName(), context, conn);
	    			}
	    			if (orgId == null && request.getOrgId() != null) {
	    				orgId = request.getOrgId();
	    			}
	    			if (orgId == null) {
	    				orgId = OrgDao.getFirstOrgIdOrLoad(context, conn);
	    			}
	    			
	    			// Ending any session?
	    			String sessionId = pendingSessions.getServiceName();
	    			if (null != sessionId) {
	    				Logger.logTrace("Ending the session " + sessionId + " of any of the SecSign IDs " + Arrays.toString(identities) + " as ordered by the SecSign ID Server.");
	    				// The session is ended only if its user identity exactly matches one of
	    				// the listed identities; otherwise lastError is set and reported on the
	    				// next poll.
	    				ServerSession session = server.loadFromCustomLayout(sessionId, orgId);
	    				if (session == null) {
		    				lastError = "Cannot close the session " + sessionId + " since it does not exist.";
	    					Logger.logError(lastError);
	    				} else {
		    				// Ending a session - is it part of a session of the SecSign IDs defined in the request?
		    				boolean identitySessionFound = false;
		    				// The loop stops at the first matching identity, so the session is
		    				// ended at most once.
		    				for (int i = 0; (i < identities.length) && (!identitySessionFound); i++) {
		    					if (identities[i].equals(session.getUserIdentity())) {
		    						identitySessionFound = true;
		    						Logger.logInfo("Ending the session " + sessionId + " of the SecSign ID \"" + identities[i] + "\" as ordered by the SecSign ID Server.");
		    						// End the session of the given session ID.
		    						session.end();
		    					}
		    				}
		    				if (!identitySessionFound) {
		    	    			lastError = "Cannot close the session " + sessionId + " since it does not belong to any the specified SecSign IDs " + Arrays.toString(identities) + ".";
		    	    			Logger.logError(lastError);
		    				}
	    				}
	    			}

	    			// Statistics are collected only when no end command failed in this round, so
	    			// an error and user records are never sent together.
	    			if (null == lastError) {
	    				// Establish connection statistics
	    				CountryBl countryBl = new CountryBl(context, null);
	    				CountryWhoIsIPBl lookupTable = new CountryWhoIsIPBl(context, null);

	    				// Cycle through all SecSignIDs and count the relevant sessions
		    			LinkedList<UserRecord> userList = new LinkedList<UserRecord>();
		    			for (String identity : identities) {
		    				Set<String> sessionIdsOfUser = server.sessionManager.getSessionIds(identity, orgId);
		    				
		    				int activeSessions = 0;
			    			if (null != sessionIdsOfUser) {
			    				for (String sessionIdOfUser : sessionIdsOfUser) {
			    					ServerSession session = server.loadFromCustomLayout(sessionIdOfUser, orgId);
			    					if (session == null) {
			    						Logger.logError("Session ID " + sessionIdOfUser + " found in the map of SecSign ID \"" + identity + "\" is missing in the session map.");
			    						continue;
			    					}
									if (session.isActive()) {
										// Conversion of IP address to country
										long countryId = -1;
										try {
											countryId = lookupTable.getCountryIdByAddress(session.getClientAddress(), conn);
										} catch (SQLException e) {
											Logger.logExceptionWithMessage(e, "Could not convert connection address to country: " + e.getMessage());
										}
										String countryName = ((countryId > 0)?countryBl.getCountryName(countryId, conn):"somewhere");
										Logger.logTrace("Session with ID " + sessionIdOfUser + " reported back to SecSign ID Server is probably of a browser in " + countryName + ".");
										
										// Yes, active! Add it to the result list.
										UserRecord user = new UserRecord();
										// Each record describes exactly one active session, so a
										// user with three active sessions yields three records.
										user.setNumber(1);
										user.setIssuer(session.getUserIdentity());

										// Include when the session was being used last.
										user.setVersion(session.getLastAccessTime());

										// Report back the browser identified from the user agent
										user.setPhone(HttpMessage.identifyBrowser(session.getUserAgent()));

										// The ID of the session in the Portal
										user.setName(sessionIdOfUser);

										// Report back the IP address as lookup field
										user.setSubject(session.getClientAddress().getHostAddress());

										// Report back the country in which the client is living
										user.setEmail(countryName);

										// Report back the current status of the associated auth session, if there is any. 
										AuthSession authSession = session.getAuthSession();
										if (null != authSession) {
											user.setStatus(authSession.getState());
										}
										
										// Collect all data.
										userList.add(user);
										activeSessions++;
									} else {
										Logger.logTrace("Session ID " + sessionIdOfUser + " of SecSign ID \"" + identity + "\" not reported back to the SecSign ID Server since the session is not active any more.");
									}
			    				}
			    			}
		    				Logger.logTrace("Found " + activeSessions + " active sessions of SecSign ID \"" + identity + "\".");
		    			}
		    			// Transform into raw array that will be part of the response
		    			users = userList.toArray(new UserRecord[]{});
	    			}
					
	    			// Commits even though only lookups were made, so the connection's transaction
	    			// is closed before it is released.
	    			context.commit(conn);
	    		} catch (Exception e) {
	    			Logger.logException(e);
	    			String errorMessage = "Could not prepare information about a client's session to report it back to the SecSign ID servers: " + e.getMessage() + ".";
	    			Logger.logError(errorMessage);
	    			// The peer receives only this generic text; the detailed message goes to the
	    			// log and the administrator.
	    			lastError = "Database error during session query.";

	    			// Notify administrator
	    			context.notifyAdministrator("SecSign ID Portal session query failed", errorMessage, false);

	    			// Roll back the transaction
	    			context.rollback(conn, e);
	    		} finally {
	    			// Runs in every case, including when getConnection threw and conn is still
	    			// null.
	    			context.releaseConnection(conn);
	    		}
    		}
		}
    }

    /**
     * A worker which periodically expires old sessions and prunes the stored aliases.
     */
    private class SessionMonitor extends Thread {
    	/** Instance of the parent server */
		SecSignIdServer server;

		/** Interval between two consecutive checks for old sessions (in seconds) */
		private long intervalSeconds;

		@Override
		public void run() {
    		// Continue to run until interrupted?
    		boolean finished = false;

    		// Continuously expire old sessions
    		while (!finished) {
				try {
					// Wait once for a check
					Thread.sleep(intervalSeconds * 1000);
				} catch (InterruptedException e) {
					Logger.logTrace("Session Monitor Thread has been interrupted.");
					finished = true;
				}

				// Only proceed when the thread had not been interrupted.
				if (!finished) {
    				// State old sessions as closed and remove them from the associative maps.
    				server.sessionManager.expireSessions();
    				// Prune the stored aliases to prevent permanent use of resources
    				server.sessionManager.pruneAliases();
				}
    		}
		}
    }
}
