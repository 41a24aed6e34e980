/*
 * Implements the SecSign ID service inside the server itself. Authentication sessions, signature
 * processes and one-time codes live only in concurrent in-memory maps, while SecSign IDs,
 * statuses, profiles, devices, uses and soft sign units are read and written through DAO and BL
 * objects on the caller's JDBC connection. requestAuthSession stores a pending session (state 1)
 * and pushes to the devices; findPendingSession moves it to 7; authenticateSession or denySession
 * answers it with 3 or 4; getSessionState reports the state. Whenever a session is looked at,
 * expire turns a pending or fetched one past its time into 2. Database failures become
 * AuthSessionException, mostly with code 10.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The local SecSign ID service of the server: it keeps the authentication sessions that services
 * request and the mobile devices answer, and manages the SecSign IDs, their devices, passwords and
 * one-time passwords in the server's database.
 */
public class LocalSecSignIdManager implements SecSignIdManager
{
	/** Seconds an authentication session waits for the answer of the mobile device. */
	static final int AUTH_SESSION_TIMEOUT_SECONDS = 300;

	/** Seconds a one-time password stays valid if the password policy sets no validity. */
	static final int OTP_VALIDITY_SECONDS = 600;

	/** Milliseconds between the runs of the built-in schedules of the organisations. */
	static final long ORG_SCHEDULE_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

	/** Seconds an answered authentication session is kept before it is dropped. */
	private static final long ENDED_SESSION_KEEP_MILLIS = 600_000L;

	/** The user ID type of SecSign IDs. */
	private static final long SECSIGN_ID_USER_TYPE = 17L;

	/**
	 * Source of connections, settings, the random generator, the session store and the sign unit
	 * manager for every operation; it is the only constructor argument.
	 */
	private final RequestContext context;
	/**
	 * Authentication sessions by their random positive id; requestAuthSession adds them and only
	 * dropEndedSessions removes them, once their expiration date lies more than
	 * ENDED_SESSION_KEEP_MILLIS in the past, whatever their state.
	 */
	private final Map<Long, AuthSession> sessions = new ConcurrentHashMap<>();
	/**
	 * Signature processes by the id registerProcess generates; expired ones are purged at each
	 * registration and close clears them all.
	 */
	private final Map<String, SignatureProcessBase> processes = new ConcurrentHashMap<>();
	/** The one-time passwords sent by e-mail or SMS and the lock tickets, by kind, organisation and address. */
	private final Map<String, OneTimeCode> codes = new ConcurrentHashMap<>();
	/** The SecSign ID server names of the organisations, as read from their settings. */
	private final Map<Long, String> serverNames = new ConcurrentHashMap<>();
	/**
	 * Created and started on the first call of getIosPushQueue; the synchronized getter guards the
	 * lazy creation.
	 */
	private ApsQueueThread iosPushQueue;
	/**
	 * Created and started on the first call of getMacPushQueue, under the same monitor as the
	 * other queues.
	 */
	private ApsQueueThread macPushQueue;
	/**
	 * Created and started on the first call of getGcmPushQueue, under the same monitor as the
	 * other queues.
	 */
	private GooglePushNotificationQueue gcmPushQueue;
	/**
	 * Set by close and read by the schedule thread without a lock, hence volatile; nothing sets it
	 * back to false.
	 */
	private volatile boolean closed;

	/** A one-time password or ticket with its end of validity. */
	private static final class OneTimeCode
	{
		/**
		 * The code or ticket as handed out; lookups compare it with equals, and only consume trims
		 * the offered value first.
		 */
		final String value;
		/**
		 * Absolute end of validity in epoch milliseconds, fixed once at construction.
		 */
		final long expiry;

		/**
		 * Validity counts from construction: 600 seconds puts the expiry 600000 ms after the
		 * current time.
		 */
		OneTimeCode(String value, long validitySeconds)
		{
			this.value = value;
			// validitySeconds is a long, so the product with 1000L is long arithmetic and large
			// validities do not wrap around int.
			this.expiry = System.currentTimeMillis() + validitySeconds * 1000L;
		}

		/**
		 * Strictly before the expiry instant; at the expiry millisecond itself the code already
		 * counts as expired.
		 */
		boolean isValid()
		{
			return System.currentTimeMillis() < expiry;
		}
	}

	/**
	 * Only keeps the context; startOrgSchedules and the queue getters start the threads
	 * separately.
	 */
	public LocalSecSignIdManager(RequestContext context)
	{
		this.context = context;
		Logger.logInfo("The local SecSign ID service keeps the authentication sessions of this server.");
	}

	// ------------------------------------------------------------------
	// authentication sessions
	// ------------------------------------------------------------------

	/**
	 * Starts the thread that runs the active built-in schedules of the organisations (DefaultOrgSchedule)
	 * now and then once a day.
	 */
	public void startOrgSchedules()
	{
		// Runs the schedules once right away, then sleeps a day between runs; closed is checked
		// only before each run, so after close the thread ends once its current sleep is over.
		Thread thread = new Thread(() -> {
			while (!closed) {
				Connection con = null;
				try {
					// A fresh connection per run; the finally releases it on every path, also with
					// con still null when opening failed.
					con = context.openConnection();
					DefaultOrgSchedule.runActiveSchedules(null, null, context, con);
				} catch (SQLException e) {
					// A database error is logged and the loop carries on to the next day's run.
					Logger.logError("Cannot run the schedules of the organisations: " + e.getMessage());
				} finally {
					context.releaseConnection(con);
				}
				try {
					Thread.sleep(ORG_SCHEDULE_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					// An interrupt ends the thread at once, whether or not close was called.
					return;
				}
			}
		}, "OrgSchedules");
		// Daemon, so this thread never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close()
	{
		// Set first so the schedule thread stops at its next loop check.
		closed = true;
		for (AuthSession session : sessions.values()) {
			// Sessions matching isInState(1, 2) or in the fetched state 7 are set to state 5;
			// answered and canceled sessions keep theirs, and all stay in the map.
			if (session.isInState(1, 2) || session.getState() == 7) {
				session.setState(5);
			}
		}
		// Registered signature processes are dropped, so findProcess returns null for every
		// earlier id afterwards.
		processes.clear();
	}

	@Override
	public MobileThread openSession(Socket connection)
	{
		// Each mobile connection gets its own handler bound to this manager; the two null
		// arguments are passed as given.
		return new MobileDeviceRequestHandler(this, connection, null, null);
	}

	@Override
	public SessionLookupResult requestAuthSession(String secSignId, Long orgId, String mobileContext, InetAddress browserAddress,
			String serviceName, String displayName, InetAddress serviceAddress, String requestToken, String language,
			boolean requireConfirm, boolean allowAnonymous, boolean fake, AuthMessage message, int mode, List<String> options,
			List<SecSignAction> actions, Connection db) throws AuthSessionException
	{
		Logger.logInfo("Requesting an authentication session for SecSign ID '" + secSignId + "'.");
		// Loaded without the active-only filter so that locked IDs can be told apart below with
		// their own error codes.
		SecSignID id = loadSecSignId(secSignId, orgId, false, db);
		if (id == null) {
			throw new AuthSessionException("There is no SecSign ID '" + secSignId + "'.", 2);
		}
		// Status 3 (irrecoverably locked) gives code 18; any status other than 1, including 0 for
		// a user without a status row, gives code 11.
		int status = getUserStatusType(id, db);
		if (status == 3) {
			throw new AuthSessionException("The SecSign ID '" + secSignId + "' is irrecoverably locked.", 18);
		}
		if (status != 1) {
			throw new AuthSessionException("The SecSign ID '" + secSignId + "' is locked.", 11);
		}
		// A fake session skips the device check; a real one without an active device returns a
		// result without a session and with true as second argument, instead of throwing.
		if (!fake && !hasActiveDevice(id, db)) {
			return new SessionLookupResult(null, true, "The SecSign ID '" + secSignId + "' has no active mobile device.", null);
		}
		// Housekeeping before adding: timed-out sessions are expired and old ones removed, which
		// keeps abandoned sessions from piling up.
		dropEndedSessions();
		long sessionId;
		do {
			// Masking the sign bit keeps the id non-negative, e.g. a draw of -5 becomes
			// Long.MAX_VALUE - 4; zero and ids already in the map are drawn again.
			sessionId = RequestContext.getRandom().nextLong() & Long.MAX_VALUE;
		} while (sessionId == 0 || sessions.containsKey(sessionId));
		// The icon follows from the id, e.g. id 1003 with 10 icons picks icon 3; floorMod keeps
		// the index in range.
		int iconIndex = (int) Math.floorMod(sessionId, (long) AuthSession.getIconCount());
		byte[] icon;
		try {
			icon = AuthSession.getIcon(iconIndex);
		} catch (java.io.IOException e) {
			// A missing icon is only logged, and the session is created without one rather than
			// failing the request.
			Logger.logError(e.getMessage());
			icon = null;
		}
		// Starts in state 1; the last argument is the timeout in seconds, mode minutes for a
		// positive mode (mode 2 gives 120), otherwise AUTH_SESSION_TIMEOUT_SECONDS, i.e. 300.
		AuthSession session = new AuthSession(orgId, sessionId, 1, serviceName, displayName, serviceAddress, requestToken,
				id.getUserName(), false, fake, mobileContext, browserAddress, icon, requireConfirm,
				mode > 0 ? mode * 60 : AUTH_SESSION_TIMEOUT_SECONDS);
		if (message != null) {
			session.setAuthMessage(message);
		}
		session.setMode(mode);
		session.setOptions(options);
		session.setActions(actions);
		// Stored before the push goes out, so a device reacting to the notification already finds
		// the session.
		sessions.put(sessionId, session);
		if (!fake) {
			// Fake sessions notify no device; an exception from notifyDevices reaches the caller
			// with the session already stored.
			notifyDevices(id, serviceName, session.getExpirationDate(), db);
		}
		return new SessionLookupResult(session, false, null, null);
	}

	/** Sends a login push notification to each active mobile device of the SecSign ID that has a device token. */
	private void notifyDevices(SecSignID id, String serviceName, Date expiration, Connection db) throws AuthSessionException
	{
		// All devices are read; inactive ones and those without a push token or a type are skipped
		// below.
		MobileDevice[] devices = getMobileDevices(id, (Long) null, db);
		for (MobileDevice device : devices) {
			if (!Boolean.TRUE.equals(device.getActive()) || device.getDeviceToken() == null || device.getMobileDeviceTypeId() == null) {
				continue;
			}
			LoginPushRequest push = new LoginPushRequest(id, device.getDeviceIndex(), serviceName, expiration);
			// Type 1 goes to the iOS queue, 2 to the Google queue and 3 to the mac queue, each
			// started on first use; other types are only logged.
			switch (device.getMobileDeviceTypeId().intValue()) {
			case 1:
				getIosPushQueue().enqueue(push);
				break;
			case 2:
				getGcmPushQueue().enqueue(push);
				break;
			case 3:
				getMacPushQueue().enqueue(push);
				break;
			default:
				Logger.logVerbose("No push notification for device type " + device.getMobileDeviceTypeId() + ".");
			}
		}
	}

	/** Marks the pending sessions that timed out as expired and drops the sessions that ended long ago. */
	private void dropEndedSessions()
	{
		// One timestamp for the whole pass.
		long now = System.currentTimeMillis();
		// Removing through the iterator of a ConcurrentHashMap view is allowed while other threads
		// change the map and raises no ConcurrentModificationException.
		for (Iterator<AuthSession> it = sessions.values().iterator(); it.hasNext();) {
			AuthSession session = it.next();
			expire(session);
			// Removal depends only on the expiration date, not the state: a session expiring at
			// time T is dropped on the first pass after T + 600000 ms, even if it was accepted.
			if (session.getExpirationDate().getTime() + ENDED_SESSION_KEEP_MILLIS < now) {
				it.remove();
			}
		}
	}

	/** Sets a pending or fetched session whose time is up to expired. */
	private static void expire(AuthSession session)
	{
		// Locks the session so the check and the set cannot interleave with answers or cancels,
		// which test the state under the same lock.
		synchronized (session) {
			// Only pending (1) and fetched (7) sessions change; answered, canceled and closed ones
			// keep their state after their time is up.
			if ((session.getState() == 1 || session.getState() == 7) && session.getExpirationDate().before(new Date())) {
				session.setState(2);
			}
		}
	}

	@Override
	public AuthSession getSession(long sessionId, Long orgId)
	{
		AuthSession session = sessions.get(sessionId);
		// An org mismatch reads as not found; a null org on either side matches any.
		if (session == null || (orgId != null && session.getOrgId() != null && !orgId.equals(session.getOrgId()))) {
			return null;
		}
		// Expired on read, so callers see state 2 once the time is up even if no housekeeping ran.
		expire(session);
		return session;
	}

	@Override
	public Iterator<AuthSession> getAuthSessions(Long orgId)
	{
		// Cleans up first, so the list holds no sessions past their keep time.
		dropEndedSessions();
		List<AuthSession> result = new ArrayList<>();
		for (AuthSession session : sessions.values()) {
			// A null org lists every session; otherwise only exact matches, so sessions without an
			// org are left out.
			if (orgId == null || orgId.equals(session.getOrgId())) {
				result.add(session);
			}
		}
		// A snapshot: later changes to the map do not show in the returned iterator.
		return result.iterator();
	}

	@Override
	public TransactionStatusResponse getSessionState(long sessionId, Long orgId) throws AuthSessionException
	{
		AuthSession session = getAuthSession(sessionId, orgId);
		TransactionStatusResponse response = new TransactionStatusResponse();
		response.setStatus(session.getState());
		// The status text carries the session's SecSign ID name, not a description of the state.
		response.setStatusText(session.getSecSignId());
		return response;
	}

	@Override
	public boolean cancelAuthSession(long sessionId, InetAddress connectorAddress, String requestToken, Long orgId, Connection db)
			throws AuthSessionException
	{
		AuthSession session = getAuthSession(sessionId, orgId);
		// Under the session lock so that a device answer and a cancel cannot both take effect.
		synchronized (session) {
			// Only pending (1) or fetched (7) sessions can be canceled; others give false, e.g.
			// one already accepted.
			if (session.getState() != 1 && session.getState() != 7) {
				Logger.logVerbose("The authentication session " + sessionId + " is not pending and is not canceled.");
				return false;
			}
			// State 6 marks a canceled session.
			session.setState(6);
		}
		Logger.logVerbose("Authentication session with ID \"" + sessionId + "\" canceled.");
		return true;
	}

	@Override
	public boolean cancelSession(long sessionId, InetAddress connectorAddress, String customerId, Long orgId, Connection db)
			throws AuthSessionException
	{
		// Delegates with the customer ID in the request token position.
		return cancelAuthSession(sessionId, connectorAddress, customerId, orgId, db);
	}

	@Override
	public SessionLookupResult getPendingSession(String secSignId, Long orgId, Connection db) throws AuthSessionException
	{
		AuthSession newest = null;
		// Expires each session on the way so that a timed-out one is never returned.
		for (AuthSession session : sessions.values()) {
			expire(session);
			// Of the pending or fetched sessions of the name (ignoring case) and org, the latest
			// created wins, e.g. sessions created at 100 and 250 give the one at 250.
			if ((session.getState() == 1 || session.getState() == 7) && session.getSecSignId().equalsIgnoreCase(secSignId)
					&& (orgId == null || orgId.equals(session.getOrgId()))
					&& (newest == null || session.getCreationTime() > newest.getCreationTime())) {
				newest = session;
			}
		}
		// A result with a null session means none is pending.
		return new SessionLookupResult(newest, false, null, null);
	}

	@Override
	public String findPendingSession(String secSignId, long deviceIndex, Long orgId, Connection db) throws AuthSessionException
	{
		AuthSession session = getPendingSession(secSignId, orgId, db).getSession();
		if (session == null) {
			return null;
		}
		// Moving 1 to 7 under the lock records the fetch; a session already at 7 stays there, so a
		// second fetch returns the same id.
		synchronized (session) {
			if (session.getState() == 1) {
				// the device has fetched the session; it now answers it
				session.setState(7);
			}
		}
		// The id is returned as decimal text.
		return Long.toString(session.getId());
	}

	@Override
	public boolean authenticateSession(long sessionId, InetAddress mobileDeviceAddress, SecSignID secSignId, MobileDevice mobileDevice,
			Connection db) throws AuthSessionException
	{
		// An unknown id throws code 5; a session of another SecSign ID yields false.
		AuthSession session = answerableSession(sessionId, secSignId);
		if (session == null) {
			return false;
		}
		// Taken before the lock so the same instant goes into the session and the last-login date.
		Date now = new Date();
		synchronized (session) {
			// Checked again under the lock: after an expiry, a cancel or an earlier answer the
			// accept is refused.
			if (session.getState() != 1 && session.getState() != 7) {
				return false;
			}
			// State 3 records the acceptance with its date and the device's address.
			session.setState(3);
			session.setAuthenticationDate(now);
			session.setMobileDeviceAddress(mobileDeviceAddress);
		}
		// The database writes run after the lock is released; if they fail the session still stays
		// accepted.
		updateLastLogin(secSignId.getUserIdId(), now, db);
		recordUse(secSignId, 3L, session, mobileDevice, mobileDeviceAddress, db);
		Logger.logInfo("Authentication session " + sessionId + " of SecSign ID '" + secSignId.getUserName() + "' accepted.");
		return true;
	}

	@Override
	public boolean denySession(long sessionId, SecSignID secSignId, MobileDevice mobileDevice, InetAddress mobileDeviceAddress,
			Connection db) throws AuthSessionException
	{
		// Same ownership and existence rules as authenticateSession.
		AuthSession session = answerableSession(sessionId, secSignId);
		if (session == null) {
			return false;
		}
		synchronized (session) {
			if (session.getState() != 1 && session.getState() != 7) {
				return false;
			}
			// State 4 records the denial; unlike an accept, no authentication date is set.
			session.setState(4);
			session.setMobileDeviceAddress(mobileDeviceAddress);
		}
		// Logged as use type 4, matching the state, as an accept logs type 3.
		recordUse(secSignId, 4L, session, mobileDevice, mobileDeviceAddress, db);
		Logger.logInfo("Authentication session " + sessionId + " of SecSign ID '" + secSignId.getUserName() + "' denied.");
		return true;
	}

	/** @return the session if it belongs to the SecSign ID, else <code>null</code> */
	private AuthSession answerableSession(long sessionId, SecSignID secSignId) throws AuthSessionException
	{
		// Unknown ids throw code 5 instead of returning null, so a false from the callers means a
		// wrong owner or a state that allows no answer.
		AuthSession session = sessions.get(sessionId);
		if (session == null) {
			throw new AuthSessionException("There is no authentication session with ID " + sessionId + ".", 5);
		}
		// Expiring first makes the callers' state check see 2 for a session whose time is up.
		expire(session);
		// Ownership is by user name, compared ignoring case; a null ID never owns a session.
		if (secSignId == null || !session.getSecSignId().equalsIgnoreCase(secSignId.getUserName())) {
			Logger.logWarning("The authentication session " + sessionId + " does not belong to the SecSign ID '"
					+ (secSignId == null ? null : secSignId.getUserName()) + "'.");
			return null;
		}
		return session;
	}

	/** Writes a use of the SecSign ID with a session to its history. */
	private void recordUse(SecSignID secSignId, long useType, AuthSession session, MobileDevice device, InetAddress deviceAddress, Connection db)
			throws AuthSessionException
	{
		SecSignIDUse use = new SecSignIDUse();
		use.setSecSignIdId(secSignId.getId());
		use.setSecSignIDUseTypeId(useType);
		use.setServiceType(session.getServiceName());
		// Each address is stored as its textual IP; a missing address or device leaves that column
		// null.
		use.setServiceStatedAddr(session.getServiceAddress() == null ? null : session.getServiceAddress().getHostAddress());
		use.setBrowserIpAddr(session.getBrowserAddress() == null ? null : session.getBrowserAddress().getHostAddress());
		use.setMobileIpAddr(deviceAddress == null ? null : deviceAddress.getHostAddress());
		use.setDeviceIndex(device == null ? null : device.getDeviceIndex());
		// Links the history entry to the in-memory session id.
		use.setAuthSessionId(session.getId());
		logUse(use, db);
	}

	private void logUse(SecSignIDUse use, Connection db) throws AuthSessionException
	{
		// The creation date is set here for every use written, replacing any value the caller set.
		use.setDateCreated(new Date());
		try {
			// A new BL object per write on the caller's connection; any of the caught failures
			// becomes code 10 with the cause kept.
			new SecSignIdUseBL(context, null).insert(use, db);
		} catch (SecSignerException | SQLException | BoException e) {
			throw new AuthSessionException("Could not log the use of the SecSign ID in the database: " + e.getMessage(), 10, e);
		}
	}

	@Override
	public void touchSession(Long orgId, Date date, Connection db)
	{
		// Serves only to expire and drop sessions of all organisations.
		dropEndedSessions();
	}

	@Override
	public String getOrgToken(Long orgId, String orgName, Connection db)
	{
		// the sessions of this server need no token of their organisation
		return null;
	}

	@Override
	public boolean validateSecSignId(String secSignId, Long orgId, Connection db) throws AuthSessionException
	{
		// True for any existing ID, locked or not, since the active-only filter is off.
		return loadSecSignId(secSignId, orgId, false, db) != null;
	}

	@Override
	public String registerProcess(SignatureProcessBase process, Long orgId)
	{
		// Purges expired processes first so the map holds only live ones plus the new one.
		processes.values().removeIf(SignatureProcessBase::isExpired);
		String id = SecSignIdManager.generateUniqueId(processes.keySet(), 32);
		processes.put(id, process);
		return id;
	}

	@Override
	public SignatureProcessBase findProcess(String processId, Long orgId)
	{
		// A null id or an org mismatch reads as not found; a process or caller without an org
		// matches any.
		SignatureProcessBase process = processId == null ? null : processes.get(processId);
		if (process == null || (orgId != null && process.getOrgId() != null && !orgId.equals(process.getOrgId()))) {
			return null;
		}
		return process;
	}

	// ------------------------------------------------------------------
	// SecSign IDs
	// ------------------------------------------------------------------

	private SecSignIdBL secSignIdBL()
	{
		// A new BL object per call, built from the context.
		return new SecSignIdBL(context, null);
	}

	@Override
	public SecSignID loadSecSignId(String secSignId, Long orgId, boolean activeOnly, Connection db) throws AuthSessionException
	{
		// Null or empty names return null without a database query.
		if (StringUtil.isNullOrEmpty(secSignId)) {
			return null;
		}
		SecSignID id;
		try {
			// Names are trimmed and lowercased before the lookup, e.g. ' User1 ' finds 'user1'.
			id = secSignIdBL().getSecSignIdForUsername(secSignId.trim().toLowerCase(), orgId, false, db);
		} catch (SQLException | SecSignerException e) {
			throw new AuthSessionException("database error when looking for the SecSign ID '" + secSignId + "': " + e.getMessage(), 10, e);
		}
		// With activeOnly an ID whose last status is not 1 reads as absent; without it locked IDs
		// are returned too.
		if (id != null && activeOnly && getUserStatusType(id, db) != 1) {
			return null;
		}
		return id;
	}

	private SecSignID requireSecSignId(String secSignId, Long orgId, Connection db) throws AuthSessionException
	{
		// Same lookup, but a missing ID throws code 2, the code requestAuthSession uses as well.
		SecSignID id = loadSecSignId(secSignId, orgId, false, db);
		if (id == null) {
			throw new AuthSessionException("There is no SecSign ID '" + secSignId + "'.", 2);
		}
		return id;
	}

	private UserStatus lastStatus(SecSignID secSignId, Connection db) throws AuthSessionException
	{
		try {
			// The latest status row of the user, or null when there is none.
			return new UserStatusDao(context, null).getLastUserStatus(db, secSignId.getUserIdId());
		} catch (SQLException | SecSignerException e) {
			throw new AuthSessionException("Data base error when checking the state of the SecSign ID with the name '"
					+ secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
	}

	@Override
	public int getUserStatusType(SecSignID secSignId, Connection db) throws AuthSessionException
	{
		UserStatus status = lastStatus(secSignId, db);
		// 0 stands for no status row or no type; requestAuthSession therefore treats such an ID as
		// locked, while verifyTotp lets it through.
		return status == null || status.getUserStatusTypeId() == null ? 0 : status.getUserStatusTypeId().intValue();
	}

	/** Sets the user status of the SecSign ID; the old status goes to the history. */
	private void changeStatus(SecSignID secSignId, long statusType, String reason, Long modifiedBy, Connection db) throws AuthSessionException
	{
		// Without a status row a new one is created with the type; otherwise applyUserStatus moves
		// the current one to the new type.
		UserStatus status = lastStatus(secSignId, db);
		UserStatusDao dao = new UserStatusDao(context, null);
		try {
			if (status == null) {
				UserStatus created = dao.createUserStatus(secSignId.getUserIdId(), statusType, reason, null, db);
				created.setModifiedBy(modifiedBy);
			} else {
				dao.applyUserStatus(db, status, statusType, reason, modifiedBy, null);
			}
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Cannot change the status of the SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
		// Mirrors the new type into the user's overview row; if that update fails, the status
		// change above is already written.
		AllSecSignIDUse values = new AllSecSignIDUse();
		values.setUserStatusTypeId(statusType);
		updateSummary(secSignId.getUserIdId(), values, db);
	}

	@Override
	public void lockSecSignId(SecSignID secSignId, Long startUserId, Long endUserId, InetAddress address, String reason, boolean notify,
			Connection db) throws AuthSessionException
	{
		// Irrecoverably locked IDs throw code 18; an ID already at 2 is left alone, so locking
		// twice writes no second status.
		int status = getUserStatusType(secSignId, db);
		if (status == 3) {
			throw new AuthSessionException("SecSign ID is irrecoverably locked!", 18);
		}
		if (status != 2) {
			changeStatus(secSignId, 2L, reason == null ? "Locked" : reason, startUserId, db);
		}
		Logger.logInfo("SecSign ID '" + secSignId.getUserName() + "' locked" + (address == null ? "" : " from " + address.getHostAddress()) + ".");
	}

	@Override
	public void lockSecSignIdIrrevocably(SecSignID secSignId, String reason, Long startUserId, Long endUserId, MobileDevice mobileDevice,
			InetAddress address, String httpSessionId, boolean notify, Connection db) throws AuthSessionException
	{
		// Status 3 is written only if not there yet, so a repeated call writes no new status.
		if (getUserStatusType(secSignId, db) != 3) {
			changeStatus(secSignId, 3L, reason == null ? "Locked irrecoverably" : reason, startUserId, db);
		}
		// Pending and fetched sessions of the ID are set to canceled, so its device can no longer
		// accept them.
		for (AuthSession session : sessions.values()) {
			if (session.getSecSignId().equalsIgnoreCase(secSignId.getUserName()) && (session.getState() == 1 || session.getState() == 7)) {
				session.setState(6);
			}
		}
		Logger.logInfo("SecSign ID '" + secSignId.getUserName() + "' locked irrecoverably.");
	}

	@Override
	public void unlockSecSignId(SecSignID secSignId, Long startUserId, Long endUserId, InetAddress address, String reason, boolean notify,
			Connection db) throws AuthSessionException
	{
		// Status 3 cannot be lifted here (code 18); any other status than 1 becomes 1, including 6
		// from an inactive creation and 0 without a status row.
		int status = getUserStatusType(secSignId, db);
		if (status == 3) {
			throw new AuthSessionException("SecSign ID is irrecoverably locked!", 18);
		}
		if (status != 1) {
			changeStatus(secSignId, 1L, reason == null ? "Unlocked" : reason, startUserId, db);
		}
	}

	@Override
	public void checkUserNameWithDefaultLength(String userName, Long orgId, Connection db) throws AuthSessionException
	{
		// Length limits come from password policy type 4.
		validateUserName(userName, getPasswordPolicy(orgId, 4, db), orgId, db);
	}

	@Override
	public void validateUserName(String userName, PinTanAdmin policy, Long orgId, Connection db) throws AuthSessionException
	{
		// Rejects empty names and names with leading or trailing whitespace by comparing with the
		// trimmed form; code 40.
		if (StringUtil.isNullOrEmpty(userName) || !userName.equals(userName.trim())) {
			throw new AuthSessionException("The user name '" + userName + "' is empty or starts or ends with blanks.", 40);
		}
		// Without a policy or limits the length must be 1 to 255; a maximum of 0 or less also
		// falls back to 255, so min 3 and max 0 allow 3 to 255 characters.
		int min = policy != null && policy.getAccountMinLength() != null ? policy.getAccountMinLength() : 1;
		int max = policy != null && policy.getAccountMaxLength() != null && policy.getAccountMaxLength() > 0 ? policy.getAccountMaxLength() : 255;
		if (userName.length() < min || userName.length() > max) {
			throw new AuthSessionException("The user name '" + userName + "' must have " + min + " to " + max + " characters.", 40);
		}
		// Any whitespace or control character inside the name fails, e.g. 'a b' or an embedded
		// tab.
		for (char c : userName.toCharArray()) {
			if (Character.isWhitespace(c) || Character.isISOControl(c)) {
				throw new AuthSessionException("The user name '" + userName + "' must not contain blanks.", 40);
			}
		}
		// Uniqueness is checked last with the lowercasing lookup, so 'User1' clashes with a stored
		// 'user1'; code 20.
		if (loadSecSignId(userName, orgId, false, db) != null) {
			throw new AuthSessionException("The SecSign ID '" + userName + "' already exists.", 20);
		}
	}

	@Override
	public void createSecSignId(String userName, Long orgId, IdProfile idProfile, boolean active, byte[] secret, boolean sendMail,
			String externalId, boolean allowLogin, Long creatorId, OriginTag origin, Connection db) throws AuthSessionException
	{
		// The secret bytes are read as a UTF-8 password; without an origin both origin fields stay
		// null.
		SecSignID id = insertSecSignId(userName, orgId, idProfile, active, secret == null ? null : new String(secret, StandardCharsets.UTF_8),
				origin == null ? null : origin.getOriginId(), origin == null ? null : origin.getValue(), creatorId, db);
		// The confirmation goes out only on request and when the profile has an address; a mail
		// failure throws after the ID is already stored.
		if (sendMail && idProfile != null && StringUtil.isNotEmpty(idProfile.getEmailAddress())) {
			sendEmailConfirmation(id.getUserName(), orgId, idProfile.getEmailAddress(), db);
		}
	}

	@Override
	public void saveSecSignId(String userName, String password, IdProfile idProfile, ExtPersonData[] extendedData,
			boolean active, String importedFrom, boolean fromDirectory, boolean updateExisting, Long creatorId,
			OriginTag origin, Long orgId, Connection db) throws AuthSessionException
	{
		SecSignID id = loadSecSignId(userName, orgId, false, db);
		// An existing ID is an error (code 20) unless updateExisting lets its profile and extended
		// data be updated.
		if (id != null && !updateExisting) {
			throw new AuthSessionException("The SecSign ID '" + userName + "' already exists.", 20);
		}
		try {
			if (id == null) {
				// New IDs take the same path as createSecSignId, with name check and licence
				// limit.
				id = insertSecSignId(userName, orgId, idProfile, active, password, origin == null ? null : origin.getOriginId(),
						origin == null ? null : origin.getValue(), creatorId, db);
			} else if (idProfile != null) {
				IdProfileDao profiles = new IdProfileDao(context, null);
				// The stored profile decides between insert and update; its id is copied into the
				// given object so the update hits that row.
				IdProfile stored = profiles.findByUserIdId(id.getUserIdId(), db);
				idProfile.setUserIdId(id.getUserIdId());
				if (stored == null) {
					profiles.insert(idProfile, db);
				} else {
					idProfile.setId(stored.getId());
					profiles.update(idProfile, stored, db);
				}
			}
			// Extended person data is imported for new and existing IDs alike; null or an empty
			// array skips it.
			if (extendedData != null && extendedData.length > 0) {
				new ExtPersonDataDao(context, null).importFields(extendedData, id.getUserIdId(), orgId, db);
			}
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Could not import the SecSign ID '" + userName + "' from " + importedFrom + ": " + e.getMessage(), 10, e);
		}
		Logger.logInfo("Imported the SecSign ID '" + id.getUserName() + "' from " + importedFrom + (fromDirectory ? " (directory)." : "."));
	}

	/** Inserts the user, its status, the SecSign ID and its profile; the user name and the licence's user limit are checked first. */
	private SecSignID insertSecSignId(String userName, Long orgId, IdProfile idProfile, boolean active, String password, Long originTypeId,
			String originDetail, Long creatorId, Connection db) throws AuthSessionException
	{
		// Trimmed and lowercased before validation, so the checked and the stored name have the
		// same form.
		String name = userName == null ? null : userName.trim().toLowerCase();
		checkUserNameWithDefaultLength(name, orgId, db);
		try {
			UserId user = new UserId();
			user.setOrgId(orgId);
			user.setUserIdTypeId(SECSIGN_ID_USER_TYPE);
			UserIdService users = new UserIdService(context, null);
			// The licence limit is checked before the user row is inserted.
			users.checkLicenceLimit(db);
			users.insert(user, db);
			// Status 1 for an active ID, 6 for one created inactive; unlockSecSignId later turns 6
			// into 1.
			new UserStatusDao(context, null).createUserStatus(user.getId(), active ? 1L : 6L, "Created", null, db);

			// Without a password the ID is created with none set.
			SecSignID id = password == null ? new SecSignID() : SecSignIdBL.createWithPassword(password);
			id.setUserName(name);
			id.setUserIdId(user.getId());
			id.setOrgId(orgId);
			SecSignID samePriorityCode = new SecSignID();
			// Draws priority codes until findByExample finds no ID with the same one; the probe
			// object carries only that code.
			do {
				samePriorityCode.setPriorityCode(SecSignIdManager.generateUniqueId(null, 10));
			} while (!secSignIdBL().findByExample(samePriorityCode, db).isEmpty());
			id.setPriorityCode(samePriorityCode.getPriorityCode());
			id.setIsTestAccount(Boolean.FALSE);
			id.setFreezeCount(0);
			id.setCancelCount(0);
			// A random icon index from 0 to the icon count minus 1.
			id.setPassIconIndex(RequestContext.getRandom().nextInt(AuthSession.getIconCount()));
			id.setUserOriginTypeId(originTypeId);
			id.setUserOriginDetail(originDetail);
			secSignIdBL().insert(id, db);

			// The caller's profile object is used and bound to the new user; without one an empty
			// profile row is still created.
			IdProfile profile = idProfile == null ? new IdProfile() : idProfile;
			profile.setUserIdId(user.getId());
			new IdProfileDao(context, null).insert(profile, db);

			// Starts the user's overview row with the name, status and contact fields that
			// updateSummary later keeps current.
			AllSecSignIDUse summary = new AllSecSignIDUse();
			summary.setOrgId(orgId);
			summary.setUserIdId(user.getId());
			summary.setUserName(name);
			summary.setUserStatusTypeId(active ? 1L : 6L);
			summary.setEmailAddress(profile.getEmailAddress());
			summary.setFirstName(profile.getFirstName());
			summary.setLastName(profile.getLastName());
			summary.setMobilPhoneNr(profile.getMobilPhoneNr());
			summary.setDateCreated(new Date());
			new SecSignIdUseSearch(context, null).insert(summary, db);
			Logger.logInfo("Created SecSign ID '" + name + "'" + (creatorId == null ? "" : " by user " + creatorId) + ".");
			return id;
		} catch (SQLException | SecSignerException | BoException | IllegalStateException e) {
			throw new AuthSessionException("Could not create the SecSign ID '" + name + "': " + e.getMessage(), 10, e);
		}
	}

	@Override
	public long createSecSignId(String userName, String signatureImage, String deviceName, long publicKeyType, InetAddress mobileDeviceAddress,
			int keyId, String deviceModel, int deviceType, String osVersion, int languageId, String createdByApp, Long quotaLimits,
			IdProfile idProfile, boolean mobileLoginEnabled, byte[] publicKey, byte[] signedPublicKey, byte[] deviceIdHash, byte[] deviceToken,
			int tokenType, Boolean savedInTee, boolean verifyEnhancedTargets, boolean createRestorationSupport, boolean oneDevicePerSecSignId,
			String restorationCode, String onboardingPublicKey, boolean synchronize, String registrationInfo, String portalUserId,
			UserOrigin userOrigin, Long orgId, Connection db) throws AuthSessionException
	{
		// A new name creates an active ID; an existing one gets another device unless
		// oneDevicePerSecSignId is set and it already has any device, active or not (code 20).
		SecSignID id = loadSecSignId(userName, orgId, false, db);
		if (id == null) {
			id = insertSecSignId(userName, orgId, idProfile, true, null, userOrigin == null ? null : userOrigin.getOriginTypeId(),
					registrationInfo, null, db);
		} else if (oneDevicePerSecSignId && getMobileDevices(id, (Long) null, db).length > 0) {
			throw new AuthSessionException("The SecSign ID '" + userName + "' already has a mobile device.", 20);
		}
		MobileDeviceDao dao = new MobileDeviceDao(context, null);
		long deviceIndex = 0;
		// The new index is one above the highest one, e.g. devices 1 and 3 give 4 and a first
		// device gets 1; gaps are not reused.
		for (MobileDevice device : getMobileDevices(id, (Long) null, db)) {
			deviceIndex = Math.max(deviceIndex, device.getDeviceIndex());
		}
		deviceIndex++;
		MobileDevice device = new MobileDevice();
		device.setSecSignIdId(id.getId());
		device.setDeviceIndex(deviceIndex);
		device.setDeviceName(deviceName);
		device.setActive(Boolean.TRUE);
		device.setMobileDeviceTypeId((long) deviceType);
		device.setPublicKeyTypeId(publicKeyType);
		// Key type 1 is RSA and stored as modulus and exponent; any other type is stored as its
		// raw bytes in the ECC column.
		if (publicKeyType == 1L) {
			try {
				RsaPublicKeyParts key = RsaPublicKeyParts.parse(publicKey);
				device.setModulus(key.modulus);
				device.setPublicExponent(key.exponent);
			} catch (ParseException e) {
				// An unreadable RSA key throws code 14 and stores no device, while an ID created
				// above remains.
				throw new AuthSessionException("The public key of the mobile device cannot be read: " + e.getMessage(), 14, e);
			}
		} else {
			device.setEccPublicKey(publicKey);
		}
		device.setKeyId((long) keyId);
		device.setDeviceModel(deviceModel);
		device.setOsVersion(osVersion);
		device.setLanguageId((long) languageId);
		device.setCreatedByApp(createdByApp);
		device.setSavedInTEE(savedInTee);
		// Hash and token are wrapped in ByteKey; the token date is set only when a token is given.
		device.setDeviceIdHash(deviceIdHash == null ? null : new ByteKey(deviceIdHash));
		device.setDeviceToken(deviceToken == null ? null : new ByteKey(deviceToken));
		device.setTokenUpdateDate(deviceToken == null ? null : new Date());
		device.setCreatedFromIp(mobileDeviceAddress == null ? null : mobileDeviceAddress.getHostAddress());
		// All three failure counters start at 0.
		device.setConsecAuthFails(0);
		device.setOverallAuthFails(0);
		device.setKeyChngAuthFails(0);
		device.setDateCreated(new Date());
		try {
			dao.insert(device, db);
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Could not store the mobile device of the SecSign ID '" + userName + "': " + e.getMessage(), 10, e);
		}
		// Restoration support stores a fresh restore code for the ID; the code returned by
		// setRestorationEnabled is not passed back here.
		if (createRestorationSupport) {
			setRestorationEnabled(id.getUserName(), orgId, true, false, null, mobileDeviceAddress, synchronize, db);
		}
		// The index of the new device, one-based.
		return deviceIndex;
	}

	/** The modulus and exponent of an RSA public key in its DER form (a SubjectPublicKeyInfo or an RSAPublicKey). */
	private static final class RsaPublicKeyParts
	{
		/**
		 * Values in BigInteger.toByteArray form, so a leading zero byte appears when the top bit
		 * of the number is set.
		 */
		final byte[] modulus;
		final byte[] exponent;

		private RsaPublicKeyParts(byte[] modulus, byte[] exponent)
		{
			this.modulus = modulus;
			this.exponent = exponent;
		}

		static RsaPublicKeyParts parse(byte[] der) throws ParseException
		{
			try {
				// First tries the X.509 SubjectPublicKeyInfo form through the JCA key factory.
				java.security.spec.X509EncodedKeySpec spec = new java.security.spec.X509EncodedKeySpec(der);
				java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey)
						java.security.KeyFactory.getInstance("RSA").generatePublic(spec);
				return new RsaPublicKeyParts(key.getModulus().toByteArray(), key.getPublicExponent().toByteArray());
			} catch (Exception e) {
				// On any failure the bytes are read as a bare RSAPublicKey: a SEQUENCE whose
				// element 0 is the modulus and element 1 the public exponent.
				Sequence sequence = (Sequence) DerParser.parseDer(der);
				return new RsaPublicKeyParts(((AsnInteger) sequence.getElement(0)).toBigInteger().toByteArray(),
						((AsnInteger) sequence.getElement(1)).toBigInteger().toByteArray());
			}
		}
	}

	@Override
	public void recordAuthUse(String secSignId, int methodCode, String serviceType, Long orgId, Connection db) throws AuthSessionException
	{
		// Throws code 2 for an unknown ID; the method code is stored as the use type.
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		SecSignIDUse use = new SecSignIDUse();
		use.setSecSignIdId(id.getId());
		use.setSecSignIDUseTypeId((long) methodCode);
		use.setServiceType(serviceType);
		logUse(use, db);
	}

	@Override
	public void updateLastLogin(Long userIdId, Date loginDate, Connection db) throws AuthSessionException
	{
		AllSecSignIDUse values = new AllSecSignIDUse();
		// The overview gets the date first; if that fails nothing is done to the status.
		values.setLastLoginDate(loginDate);
		updateSummary(userIdId, values, db);
		try {
			UserStatusDao dao = new UserStatusDao(context, null);
			UserStatus status = dao.getLastUserStatus(db, userIdId);
			// recordUserStatus with the success flag is called only when the status shows password
			// errors, so plain logins write nothing here.
			if (status != null && status.getPinErrorCount() != null && status.getPinErrorCount() > 0) {
				dao.recordUserStatus(db, status, "Logged in", null, true);
			}
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Could not store the login of user " + userIdId + ": " + e.getMessage(), 10, e);
		}
	}

	/** Writes the values to the row of the user in the overview of the SecSign IDs (AllSecSignIDUse). */
	private void updateSummary(Long userIdId, AllSecSignIDUse values, Connection db) throws AuthSessionException
	{
		// Only the user id is set in the example object that selects the row to update.
		AllSecSignIDUse where = new AllSecSignIDUse();
		where.setUserIdId(userIdId);
		try {
			new SecSignIdUseSearch(context, null).updateBo(values, where, db);
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Cannot update the overview of user " + userIdId + ": " + e.getMessage(), 10, e);
		}
	}

	@Override
	public IdProfile getIdProfile(SecSignID secSignId, Connection db) throws AuthSessionException
	{
		try {
			// Only SecSignerException is wrapped, with code 10.
			return new IdProfileDao(context, null).findBySecSignId(secSignId, db);
		} catch (SecSignerException e) {
			throw new AuthSessionException("Cannot read the profile of the SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
	}

	@Override
	public void updateIdProfile(SecSignID secSignId, InetAddress mobileDeviceAddress, InetAddress clientSignCaCert, String portalUserId,
			InetAddress requestAddress, String reason, IdProfile idProfile, boolean verifyEmail, boolean verifyIdentity, byte[] signatureImage,
			boolean synchronize, Connection db) throws AuthSessionException
	{
		IdProfileDao dao = new IdProfileDao(context, null);
		// The stored profile decides between insert and update and supplies the old e-mail address
		// for comparison.
		IdProfile old = getIdProfile(secSignId, db);
		IdProfile where = new IdProfile();
		where.setUserIdId(secSignId.getUserIdId());
		where.setSecSignId(secSignId);
		// The caller's object is bound to the ID's user before it is written.
		idProfile.setUserIdId(secSignId.getUserIdId());
		try {
			if (old == null) {
				dao.insert(idProfile, db);
			} else {
				// A changed address, compared ignoring case, marks the address unverified; a new
				// null address compares as the text 'null' and so counts as changed.
				if (old.getEmailAddress() != null && !old.getEmailAddress().equalsIgnoreCase(String.valueOf(idProfile.getEmailAddress()))) {
					idProfile.setEmailAddressVerifd(Boolean.FALSE);
				}
				dao.update(idProfile, where, db);
			}
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Data base error when updating the personal data of the SecSign ID with the ID "
					+ secSignId.getId() + ": " + e.getMessage(), 10, e);
		}
		// A confirmation is mailed only on request and when the new address is not marked
		// verified, e.g. right after it changed.
		if (verifyEmail && StringUtil.isNotEmpty(idProfile.getEmailAddress()) && !Boolean.TRUE.equals(idProfile.getEmailAddressVerifd())) {
			sendEmailConfirmation(secSignId.getUserName(), secSignId.getOrgId(), idProfile.getEmailAddress(), db);
		}
		Logger.logInfo("Updated the profile of SecSign ID '" + secSignId.getUserName() + "'" + (reason == null ? "" : ": " + reason) + ".");
	}

	@Override
	public void updateEmailAddressVerified(SecSignID secSignId, boolean verified, InetAddress serverAddress, String serverName,
			InetAddress clientAddress, boolean synchronize, Connection db) throws AuthSessionException
	{
		// Only the verified flag is set, so the update writes nothing else.
		IdProfile values = new IdProfile();
		values.setEmailAddressVerifd(verified);
		IdProfile where = new IdProfile();
		where.setUserIdId(secSignId.getUserIdId());
		where.setSecSignId(secSignId);
		try {
			new IdProfileDao(context, null).update(values, where, db);
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Cannot mark the e-mail address of the SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
	}

	@Override
	public void invalidateOrg(Long orgId)
	{
		// The next getSecSignIdServerName call for the org reads the settings again.
		serverNames.remove(orgId);
	}

	@Override
	public String getSecSignIdServerName(Long orgId, Connection db) throws AuthSessionException
	{
		// A null org is cached under -1 since ConcurrentHashMap allows no null keys; every org
		// gets the same settings value, read once until invalidated.
		return serverNames.computeIfAbsent(orgId == null ? Long.valueOf(-1L) : orgId, id -> context.getSettings().getMobileServiceName());
	}

	@Override
	public byte[] getConfigBytes(Long orgId, Connection db) throws AuthSessionException
	{
		// this server stores no configuration of the app for the organisations
		return null;
	}

	@Override
	public PinTanAdmin getPasswordPolicy(Long orgId, int policyType, Connection db) throws AuthSessionException
	{
		try {
			// Only SQLException is wrapped, with code 10.
			return new PinTanAdminDao(context, null).getPolicy(db, policyType, orgId);
		} catch (SQLException e) {
			throw new AuthSessionException("Cannot read the password policy of type " + policyType + ": " + e.getMessage(), 10, e);
		}
	}

	@Override
	public boolean isPasswordAllowed(String newPassword, String oldPassword, String userName, Long userIdId, int policyType, Long orgId,
			Connection db) throws AuthSessionException
	{
		// Null passwords and passwords equal to the old one are refused outright.
		if (newPassword == null || newPassword.equals(oldPassword)) {
			return false;
		}
		PinTanAdmin policy = getPasswordPolicy(orgId, policyType, db);
		// Length bounds; a maximum of 0 or less means no upper bound, so min 8 and max 0 accept a
		// password of 20 characters.
		if (policy.getMinPinLength() != null && newPassword.length() < policy.getMinPinLength()) {
			return false;
		}
		if (policy.getMaxPinLength() != null && policy.getMaxPinLength() > 0 && newPassword.length() > policy.getMaxPinLength()) {
			return false;
		}
		// With forbidName the password may not contain the user name anywhere, ignoring case:
		// 'xUser1!' fails for 'user1'.
		if (Boolean.TRUE.equals(policy.getForbidName()) && userName != null && newPassword.toLowerCase().contains(userName.toLowerCase())) {
			return false;
		}
		int digits = 0, lower = 0, upper = 0, letters = 0;
		for (char c : newPassword.toCharArray()) {
			// Every character is a digit, lower case, upper case or else special; letters without
			// case, such as many CJK characters, count as special but still as letters below.
			boolean digit = Character.isDigit(c), low = Character.isLowerCase(c), up = Character.isUpperCase(c);
			boolean special = !digit && !low && !up;
			// A character fails when its class is disallowed by an explicit FALSE (null allows),
			// when a numeric PIN is required and it is no digit, when an allowed set exists
			// without it, or when it is in the forbidden set.
			if ((digit && Boolean.FALSE.equals(policy.getAllowDigits())) || (low && Boolean.FALSE.equals(policy.getAllowLowerCase()))
					|| (up && Boolean.FALSE.equals(policy.getAllowUpperCase())) || (special && Boolean.FALSE.equals(policy.getAllowSpecialChars()))
					|| (!digit && Boolean.TRUE.equals(policy.getNumericPIN()))
					|| (StringUtil.isNotEmpty(policy.getAllowedCharacters()) && policy.getAllowedCharacters().indexOf(c) < 0)
					|| (policy.getForbiddenChars() != null && policy.getForbiddenChars().indexOf(c) >= 0)) {
				return false;
			}
			// Counts feed the minimums checked after the loop.
			digits += digit ? 1 : 0;
			lower += low ? 1 : 0;
			upper += up ? 1 : 0;
			letters += Character.isLetter(c) ? 1 : 0;
		}
		// Minimums apply once every character passed; 'abc12' with at least 2 digits and 1 upper
		// case fails on the upper case.
		return atLeast(digits, policy.getMinNumDigits()) && atLeast(lower, policy.getMinNumLowerCase())
				&& atLeast(upper, policy.getMinNumUpperCase()) && atLeast(letters, policy.getMinNumCharacters());
	}

	private static boolean atLeast(int count, Integer minimum)
	{
		// A null minimum sets no requirement.
		return minimum == null || count >= minimum;
	}

	@Override
	public String encryptPassword(String password, int policyType, Long orgId, Connection db) throws SecSignerException
	{
		try {
			// Checked with no old password and no user name, so forbidName never applies here.
			if (!isPasswordAllowed(password, null, null, null, policyType, orgId, db)) {
				throw new SecSignerException("The password does not meet the password policy.");
			}
		} catch (AuthSessionException e) {
			// Rethrown as SecSignerException, keeping message and cause.
			throw new SecSignerException(e.getMessage(), e);
		}
		SecSignID hashed = SecSignIdBL.createWithPassword(password);
		// The stored form is the salt, a colon and the password value that createWithPassword
		// produced.
		return hashed.getSalt() + ":" + hashed.getPassword();
	}

	@Override
	public boolean authenticatePassword(SecSignID secSignId, String password, InetAddress clientAddress, String userAgent,
			boolean countFailure, boolean lockOnFailures, boolean emptyPasswordAllowed, boolean recordUse, Integer failCode,
			Connection db) throws AuthSessionException, SecResultException
	{
		boolean valid = secSignIdBL().verifyPassword(secSignId, password, emptyPasswordAllowed, db);
		// Without an ID nothing is counted or logged; only the failCode exception below can still
		// apply.
		if (secSignId != null) {
			UserStatus status = lastStatus(secSignId, db);
			try {
				UserStatusDao dao = new UserStatusDao(context, null);
				// A correct password after earlier errors records a success, as updateLastLogin
				// does after a login.
				if (valid && status != null && status.getPinErrorCount() != null && status.getPinErrorCount() > 0) {
					dao.recordUserStatus(db, status, "Password correct", null, true);
				} else if (!valid && countFailure && status != null && status.getUserStatusTypeId() != null
						&& status.getUserStatusTypeId() == 1L) {
					dao.recordUserStatus(db, status, "Wrong password", null, false);
					PinTanAdmin policy = getPasswordPolicy(secSignId.getOrgId(), 2, db);
					// The count comes from the status read before this failure was recorded, plus
					// one: 2 earlier errors make this the third.
					int failures = (status.getPinErrorCount() == null ? 0 : status.getPinErrorCount()) + 1;
					// With a limit of 3 the third wrong password locks the ID; a limit of 0 or
					// none never locks; policy type 2 supplies the limit.
					if (lockOnFailures && policy.getPinLockLimit() != null && policy.getPinLockLimit() > 0 && failures >= policy.getPinLockLimit()) {
						lockSecSignId(secSignId, null, null, clientAddress, "Locked after " + failures + " wrong passwords.", true, db);
					}
				}
			} catch (SQLException | SecSignerException | BoException e) {
				throw new AuthSessionException("Could not count the password check of '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
			}
			// Only correct passwords are written to the history, as use type 28.
			if (recordUse && valid) {
				SecSignIDUse use = new SecSignIDUse();
				use.setSecSignIdId(secSignId.getId());
				use.setSecSignIDUseTypeId(28L);
				use.setServiceType("Password");
				use.setBrowserIpAddr(clientAddress == null ? null : clientAddress.getHostAddress());
				use.setBrowserUserAgent(userAgent);
				logUse(use, db);
			}
		}
		// With a failCode a wrong password throws instead of returning false.
		if (!valid && failCode != null) {
			throw new SecResultException("Password is not correct for SecSign ID '" + (secSignId == null ? null : secSignId.getUserName()) + "'.",
					failCode);
		}
		return valid;
	}

	@Override
	public boolean verifyTotp(SecSignID secSignId, String totp, String clientAddress, String serviceUrl, String userAgent, Long orgId,
			Connection db) throws AuthSessionException
	{
		// Locked (2) and irrecoverably locked (3) IDs throw; any other status, including 0 and 6,
		// goes on to the check.
		int status = getUserStatusType(secSignId, db);
		if (status == 2) {
			throw new AuthSessionException("SecSign ID is locked!", 11);
		}
		if (status == 3) {
			throw new AuthSessionException("SecSign ID is irrecoverably locked!", 18);
		}
		// The stored secret is Base64 text.
		byte[] secret = secSignId.getTotpSecret() == null ? null : Base64Codec.decode(secSignId.getTotpSecret());
		boolean valid = false;
		if (secret != null && totp != null) {
			// the TOTPs of the 30 second steps around now, as far as the settings allow the clocks to drift
			long now = System.currentTimeMillis() / 1000L / 30L;
			int drift = context.getSettings().getTotpWindowSteps();
			// With a window of 1 the steps now - 1, now and now + 1 are tried until one matches
			// the trimmed code, six digits each.
			for (long t = now - drift; t <= now + drift && !valid; ++t) {
				valid = Hotp.generateHotp(secret, t, 6).equals(totp.trim());
			}
		}
		try {
			// A matching code counts only if saveOtpIfUnused stores it as its first use; a second
			// use inside the window is refused.
			if (valid && !new UserIdOtpDao(context, null).saveOtpIfUnused(totp.trim(), secSignId.getUserIdId(), null, orgId, null, null, db)) {
				Logger.logWarning("The TOTP of SecSign ID '" + secSignId.getUserName() + "' was used before.");
				valid = false;
			}
			if (valid) {
				// The licence counter grows only for successful TOTP logins.
				LicenceCounters.getInstance().recordTotpLogin();
			}
		} catch (SQLException | SecSignerException | LengthLimitException e) {
			// Failures here carry code 37 instead of the usual 10.
			throw new AuthSessionException("Could not approve the TOTP log-in: " + e.getMessage(), 37, e);
		}
		// Every attempt with a readable status is logged, use type 35 for success and 36 for
		// failure.
		SecSignIDUse use = new SecSignIDUse();
		use.setSecSignIdId(secSignId.getId());
		use.setSecSignIDUseTypeId(valid ? 35L : 36L);
		use.setServiceType("SecSign ID REST");
		use.setServiceStatedAddr(serviceUrl);
		use.setBrowserIpAddr(clientAddress);
		use.setBrowserUserAgent(userAgent);
		logUse(use, db);
		if (valid) {
			// The last login is updated only on success.
			updateLastLogin(secSignId.getUserIdId(), new Date(), db);
		}
		return valid;
	}

	@Override
	public Set<Integer> getSetupLoginMethodIds(SecSignID secSignId, boolean ldapUser, Connection db) throws AuthSessionException
	{
		Set<Integer> result = new HashSet<>();
		// An LDAP user counts as having a password even without a stored one.
		boolean password = ldapUser || secSignId.getPassword() != null;
		boolean device = hasActiveDevice(secSignId, db);
		// Two-step needs an active device; the password methods need a password, two-factor also a
		// device, mail OTP a profile address and TOTP a stored secret.
		if (device) {
			result.add(LoginMethod.TWO_STEP.getValue());
		}
		if (password) {
			result.add(LoginMethod.PASSWORD.getValue());
			if (device) {
				result.add(LoginMethod.TWO_FACTOR.getValue());
			}
			IdProfile profile = getIdProfile(secSignId, db);
			if (profile != null && StringUtil.isNotEmpty(profile.getEmailAddress())) {
				result.add(LoginMethod.MAIL_OTP_WITH_PW.getValue());
			}
			if (StringUtil.isNotEmpty(secSignId.getTotpSecret())) {
				result.add(LoginMethod.TOTP_WITH_PW.getValue());
			}
		}
		FidoCredential pattern = new FidoCredential();
		pattern.setSecSignIdId(secSignId.getId());
		try {
			// Any FIDO credential adds FIDO, and FIDO with password when a password counts.
			if (!new FidoCredentialService(context, null).findByExample(pattern, db).isEmpty()) {
				result.add(LoginMethod.FIDO.getValue());
				if (password) {
					result.add(LoginMethod.FIDO_WITH_PW.getValue());
				}
			}
		} catch (SQLException e) {
			throw new AuthSessionException("Cannot read the FIDO credentials of '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
		return result;
	}

	// ------------------------------------------------------------------
	// mobile devices
	// ------------------------------------------------------------------

	@Override
	public MobileDevice[] getMobileDevices(SecSignID secSignId, Long deviceIndex, Connection db) throws AuthSessionException
	{
		List<MobileDevice> devices;
		try {
			// All devices of the ID are read, then filtered here by index when one is given.
			devices = new MobileDeviceDao(context, null).findBySecSignId(secSignId.getId(), db);
		} catch (SecSignerException | SQLException e) {
			throw new AuthSessionException("Cannot read the mobile devices of the SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
		List<MobileDevice> result = new ArrayList<>();
		for (MobileDevice device : devices) {
			if (deviceIndex == null || deviceIndex.equals(device.getDeviceIndex())) {
				// Each returned device is linked to the given ID object.
				device.setSecSignId(secSignId);
				result.add(device);
			}
		}
		// Never null; an empty array when nothing matches.
		return result.toArray(new MobileDevice[0]);
	}

	@Override
	public MobileDevice getMobileDevice(SecSignID secSignId, long deviceIndex, Connection db) throws AuthSessionException
	{
		MobileDevice[] devices = getMobileDevices(secSignId, deviceIndex, db);
		// The first match, or null.
		return devices.length == 0 ? null : devices[0];
	}

	@Override
	public boolean hasActiveDevice(SecSignID secSignId, Connection db) throws AuthSessionException
	{
		for (MobileDevice device : getMobileDevices(secSignId, (Long) null, db)) {
			// Only an explicit TRUE counts; a null active flag is inactive.
			if (Boolean.TRUE.equals(device.getActive())) {
				return true;
			}
		}
		return false;
	}

	/** Writes the values to the stored device. */
	private void updateDevice(MobileDevice device, MobileDevice values, Connection db) throws AuthSessionException
	{
		// Selects the row by the device's database id; values holds the fields to change.
		MobileDevice where = new MobileDevice();
		where.setId(device.getId());
		try {
			new MobileDeviceDao(context, null).updateBo(values, where, db);
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Cannot update the mobile device " + device.getDeviceIndex() + ": " + e.getMessage(), 10, e);
		}
	}

	@Override
	public void storeAuthToken(MobileDevice mobileDevice, byte[] authToken, Connection db) throws AuthSessionException
	{
		// A null token is refused with code 10 before any write.
		if (authToken == null) {
			throw new AuthSessionException("AuthToken is null", 10);
		}
		MobileDevice values = new MobileDevice();
		values.setAuthToken(new ByteKey(authToken));
		values.setAuthTokenUpdateDate(new Date());
		updateDevice(mobileDevice, values, db);
		// The caller's object is updated only after the write succeeded.
		mobileDevice.setAuthToken(values.getAuthToken());
		mobileDevice.setAuthTokenUpdateDate(values.getAuthTokenUpdateDate());
	}

	private void setFailures(MobileDevice device, Integer consecutive, Integer overall, Integer keyChange, Connection db) throws AuthSessionException
	{
		// A null counter leaves that column as it is.
		MobileDevice values = new MobileDevice();
		values.setConsecAuthFails(consecutive);
		values.setOverallAuthFails(overall);
		values.setKeyChngAuthFails(keyChange);
		updateDevice(device, values, db);
		// Only the counters given are copied into the caller's object, after the database write.
		if (consecutive != null) {
			device.setConsecAuthFails(consecutive);
		}
		if (overall != null) {
			device.setOverallAuthFails(overall);
		}
		if (keyChange != null) {
			device.setKeyChngAuthFails(keyChange);
		}
	}

	private static int count(Integer value)
	{
		// A counter that was never set reads as 0.
		return value == null ? 0 : value;
	}

	@Override
	public void resetConsecutiveFailures(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException
	{
		// Only the consecutive count goes back to 0; the overall count stays.
		setFailures(mobileDevice, 0, null, null, db);
	}

	@Override
	public void resetFailureCounters(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException
	{
		// All three counters go back to 0.
		setFailures(mobileDevice, 0, 0, 0, db);
	}

	@Override
	public void incrementFailedLoginCounts(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException
	{
		// Consecutive and overall failures both grow by one from the object's values, e.g. 2 and 7
		// become 3 and 8; the key change counter is untouched.
		setFailures(mobileDevice, count(mobileDevice.getConsecAuthFails()) + 1, count(mobileDevice.getOverallAuthFails()) + 1, null, db);
	}

	@Override
	public void incrementKeyChangeFailures(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException
	{
		// Only the key change counter grows, by one from the object's value.
		setFailures(mobileDevice, null, null, count(mobileDevice.getKeyChngAuthFails()) + 1, db);
	}

	@Override
	public void updateDeviceToken(Long orgId, int deviceType, byte[] deviceIdHash, byte[] deviceToken, InetAddress address, boolean active,
			Connection db) throws AuthSessionException
	{
		// An inactive update stores a null token.
		new MobileDeviceDao(context, null).updatePushToken(deviceType, deviceIdHash, active ? deviceToken : null, db);
	}

	@Override
	public void updateDeviceHash(String deviceName, Long orgId, long deviceIndex, byte[] oldDeviceHash, byte[] newDeviceHash, Connection db)
			throws AuthSessionException
	{
		// The first argument is looked up as a SecSign ID name.
		SecSignID id = requireSecSignId(deviceName, orgId, db);
		MobileDevice device = getMobileDevice(id, deviceIndex, db);
		// Code 10 when the device is missing, or when an old hash is given, a hash is stored and
		// the two differ; otherwise the new hash is written.
		if (device == null || (oldDeviceHash != null && device.getDeviceIdHash() != null
				&& device.getDeviceIdHash().compareTo(new ByteKey(oldDeviceHash)) != 0)) {
			throw new AuthSessionException("Can't check device hash", 10);
		}
		MobileDevice values = new MobileDevice();
		values.setDeviceIdHash(new ByteKey(newDeviceHash));
		updateDevice(device, values, db);
	}

	@Override
	public String[] findSecSignIDNamesByDeviceHash(byte[] deviceIdHash, Long orgId, Connection db) throws AuthSessionException
	{
		long[] ids = new MobileDeviceDao(context, null).findIdsByDeviceHash(deviceIdHash, orgId, db);
		// A TreeSet sorts the names and drops duplicates when several devices of one ID share the
		// hash.
		Set<String> names = new java.util.TreeSet<>();
		try {
			for (long id : ids) {
				SecSignID secSignId = secSignIdBL().getById(id, db);
				// IDs that no longer exist are skipped.
				if (secSignId != null) {
					names.add(secSignId.getUserName());
				}
			}
		} catch (SQLException | ServiceException e) {
			throw new AuthSessionException("database error when retrieving the SecSign ID of a device hash : " + e.getMessage(), 10, e);
		}
		return names.toArray(new String[0]);
	}

	@Override
	public void saveNewPublicKey(MobileDevice mobileDevice, InetAddress mobileDeviceAddress, byte[] modulus, byte[] publicExponent,
			byte[] publicKey, int publicKeyType, int deviceTypeId, byte[] deviceIdHash, byte[] deviceToken, String osVersion,
			String deviceModel, String appVersion, boolean newGenerated, Connection db) throws AuthSessionException
	{
		MobileDevice values = new MobileDevice();
		values.setModulus(modulus);
		values.setPublicExponent(publicExponent);
		values.setEccPublicKey(publicKey);
		values.setPublicKeyTypeId((long) publicKeyType);
		values.setMobileDeviceTypeId((long) deviceTypeId);
		values.setDeviceIdHash(deviceIdHash == null ? null : new ByteKey(deviceIdHash));
		values.setDeviceToken(deviceToken == null ? null : new ByteKey(deviceToken));
		values.setOsVersion(osVersion);
		values.setDeviceModel(deviceModel);
		values.setCreatedByApp(appVersion);
		// A new key resets the key change failure count and reactivates the device.
		values.setKeyChngAuthFails(0);
		values.setActive(Boolean.TRUE);
		updateDevice(mobileDevice, values, db);
		Logger.logInfo("Stored the " + (newGenerated ? "new " : "") + "public key of mobile device " + mobileDevice.getDeviceIndex() + ".");
	}

	@Override
	public void deleteMobileDevice(String secSignId, long deviceIndex, Long orgId, InetAddress address, boolean notify, Connection db)
			throws AuthSessionException
	{
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		try {
			// Zero deleted rows means there is no device with that index, code 6.
			if (new MobileDeviceDao(context, null).deleteByDeviceIndex(id.getId(), deviceIndex, db) == 0) {
				throw new AuthSessionException("The SecSign ID '" + secSignId + "' has no mobile device " + deviceIndex + ".", 6);
			}
		} catch (SecSignerException | SQLException e) {
			throw new AuthSessionException("Can't delete MobileDevice with index " + deviceIndex + ": " + e.getMessage(), 10, e);
		}
	}

	@Override
	public void deleteSecSignIdOnDevice(String secSignId, Long orgId, boolean deleteDevices, boolean notify, String reason, Connection db)
			throws AuthSessionException
	{
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		try {
			// Devices go first, only on request; deleteAccordingToUserConfig decides what happens
			// to the ID itself.
			if (deleteDevices) {
				new MobileDeviceDao(context, null).deleteBySecSignId(id.getId(), db);
			}
			secSignIdBL().deleteAccordingToUserConfig(id, reason, db);
		} catch (SecSignerException | SQLException | BoException e) {
			throw new AuthSessionException("Could not delete the SecSign ID '" + secSignId + "': " + e.getMessage(), 10, e);
		}
		Logger.logInfo("Deleted SecSign ID '" + secSignId + "'" + (reason == null ? "" : ": " + reason) + ".");
	}

	@Override
	public UserRecord[] getPortalSessions(SecSignID secSignId, long deviceIndex, Connection db) throws AuthSessionException
	{
		SessionStore store = context.getSessionStore();
		List<UserRecord> result = new ArrayList<>();
		// Without a session store or an org on the ID the result is an empty array.
		if (store != null && secSignId.getOrgId() != null) {
			for (ServerSession session : store.getSessions(secSignId.getOrgId())) {
				// Only active sessions whose user identity equals the name, ignoring case.
				if (session.isActive() && secSignId.getUserName().equalsIgnoreCase(session.getUserIdentity())) {
					UserRecord record = new UserRecord();
					// UserRecord's fields carry session data: name the session id, subject the
					// session type, issuer the client IP, number the creation and version the last
					// access time.
					record.setName(session.getIdentifier());
					record.setSubject(session.getSessionTypeName());
					record.setIssuer(session.getClientAddress() == null ? null : session.getClientAddress().getHostAddress());
					record.setNumber(session.getCreationTime());
					record.setVersion(session.getLastAccessTime());
					record.setStatus(session.getStatus());
					result.add(record);
				}
			}
		}
		return result.toArray(new UserRecord[0]);
	}

	@Override
	public UserRecord[] closePortalSession(SecSignID secSignId, long deviceIndex, String sessionId, Connection db) throws AuthSessionException
	{
		SessionStore store = context.getSessionStore();
		// Without a store or an org there is no session to look up.
		ServerSession session = store == null || secSignId.getOrgId() == null ? null : store.getSession(sessionId, secSignId.getOrgId());
		// A session is ended only if it belongs to the same user; either way the remaining
		// sessions are returned.
		if (session != null && secSignId.getUserName().equalsIgnoreCase(session.getUserIdentity())) {
			session.end();
		}
		return getPortalSessions(secSignId, deviceIndex, db);
	}

	@Override
	public synchronized ApsQueueThread getIosPushQueue()
	{
		// Synchronized, so concurrent first calls create and start a single queue.
		if (iosPushQueue == null) {
			iosPushQueue = new ApsQueueThread(this, context, false);
			iosPushQueue.start();
		}
		return iosPushQueue;
	}

	@Override
	public synchronized ApsQueueThread getMacPushQueue()
	{
		if (macPushQueue == null) {
			// The same queue class as for iOS, created with true as last argument.
			macPushQueue = new ApsQueueThread(this, context, true);
			macPushQueue.start();
		}
		return macPushQueue;
	}

	@Override
	public synchronized GooglePushNotificationQueue getGcmPushQueue()
	{
		if (gcmPushQueue == null) {
			// Started at once, like the other queues, before it is handed out.
			gcmPushQueue = new GooglePushNotificationQueue(this, context);
			gcmPushQueue.start();
		}
		return gcmPushQueue;
	}

	// ------------------------------------------------------------------
	// restoration and e-mail confirmation
	// ------------------------------------------------------------------

	@Override
	public String setRestorationEnabled(String secSignId, Long orgId, boolean enabled, boolean oauth, String emailAddress, InetAddress address,
			boolean synchronize, Connection db) throws AuthSessionException
	{
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		// Each enable draws a new code that replaces any earlier one; disabling sets none.
		String code = enabled ? SecSignIdManager.generateUniqueId(null, 16) : null;
		SecSignID values = new SecSignID();
		values.setRestoreCode(code);
		values.setRestoreStartDate(enabled ? new Date() : null);
		if (!enabled) {
			// Names the two attributes whose null values the update is to write when disabling.
			values.setUpdateNullAttributes(new String[] { "restoreCode", "restoreStartDate" });
		}
		SecSignID where = new SecSignID();
		where.setId(id.getId());
		try {
			secSignIdBL().updateBo(values, where, db);
		} catch (SQLException | SecSignerException | BoException e) {
			throw new AuthSessionException("Cannot store the restoration code of '" + secSignId + "': " + e.getMessage(), 10, e);
		}
		// Null when disabled.
		return code;
	}

	@Override
	public AsnMessage validateRestorationCode(String secSignId, Long orgId, String restorationCode, String emailAddress, InetAddress address,
			Connection db) throws AuthSessionException
	{
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		// No stored code gives 31; a different code gives 29, compared exactly and
		// case-sensitively.
		if (StringUtil.isNullOrEmpty(id.getRestoreCode())) {
			throw new AuthSessionException("The SecSign ID '" + secSignId + "' has no restoration code.", 31);
		}
		if (!id.getRestoreCode().equals(restorationCode)) {
			throw new AuthSessionException("The restoration code of the SecSign ID '" + secSignId + "' is wrong.", 29);
		}
		Logger.logInfo("The restoration code of SecSign ID '" + secSignId + "' is valid.");
		// Result code 0 for a valid restoration code.
		return new ResultCodeResponse(0);
	}

	@Override
	public String getRestorationEmail(String secSignId, Long orgId, String emailAddress, Connection db) throws AuthSessionException
	{
		// A given address wins without any lookup, even for an unknown ID.
		if (StringUtil.isNotEmpty(emailAddress)) {
			return emailAddress;
		}
		IdProfile profile = getIdProfile(requireSecSignId(secSignId, orgId, db), db);
		if (profile == null || StringUtil.isNullOrEmpty(profile.getEmailAddress())) {
			// No profile address gives code 17.
			throw new AuthSessionException("The SecSign ID '" + secSignId + "' has no e-mail address.", 17);
		}
		return profile.getEmailAddress();
	}

	@Override
	public void collectUnconfirmedEmails(String secSignId, Long orgId, long deviceIndex, List<String> emails, List<String> sources,
			Connection db) throws AuthSessionException
	{
		IdProfile profile = getIdProfile(requireSecSignId(secSignId, orgId, db), db);
		// Only the profile address is a source; 'profile' is added with it so the two lists stay
		// parallel.
		if (profile != null && StringUtil.isNotEmpty(profile.getEmailAddress()) && !Boolean.TRUE.equals(profile.getEmailAddressVerifd())) {
			emails.add(profile.getEmailAddress());
			sources.add("profile");
		}
	}

	@Override
	public boolean sendEmailConfirmation(String secSignId, Long orgId, String emailAddress, Connection db) throws AuthSessionException
	{
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		// Falls back to the profile address, with code 17 when there is none.
		String address = emailAddress != null ? emailAddress : getRestorationEmail(secSignId, orgId, null, db);
		String ticket = SecSignIdManager.generateUniqueId(null, 32);
		// One ticket per ID and org: a new mail replaces the earlier ticket, which then no longer
		// validates.
		codes.put(key("confirm", orgId, id.getUserName()), new OneTimeCode(ticket, context.getSettings().getEmailConfirmTicketTimeoutSeconds()));
		Map<String, String> values = new HashMap<>();
		values.put("CONFIRMATION_LINK", OrgConfigDao.getBaseUrl(orgId) + "/rest/v2/SecSignLock/EmailConfirmation?V=" + ticket);
		values.put("EMAIL_ADDRESS", address);
		values.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", context.getSettings().getEmailConfirmTicketTimeoutSeconds() + " s");
		// Mails pattern type 1 and returns whether sending succeeded.
		return mail(1, id, address, values, orgId, db);
	}

	@Override
	public void validateRestorationCode(String ticket, Long orgId, String remoteUser, InetAddress address, String serverName,
			Connection db) throws AuthSessionException
	{
		// The prefix 'confirm/<org>/' selects the org's confirmation tickets; the rest of each key
		// is the lowercased user name.
		String prefix = key("confirm", orgId, null);
		for (Map.Entry<String, OneTimeCode> entry : codes.entrySet()) {
			// Only the caller whose remove returns the entry proceeds, so a ticket confirms once;
			// it is used up even when it turns out to be expired.
			if (entry.getKey().startsWith(prefix) && entry.getValue().value.equals(ticket) && codes.remove(entry.getKey()) != null) {
				if (!entry.getValue().isValid()) {
					throw new AuthSessionException("The e-mail confirmation ticket has expired.", 6);
				}
				// The user name is taken from the key behind the prefix.
				SecSignID id = requireSecSignId(entry.getKey().substring(prefix.length()), orgId, db);
				updateEmailAddressVerified(id, true, null, serverName, address, false, db);
				return;
			}
		}
		// No matching ticket gives code 5.
		throw new AuthSessionException("The e-mail confirmation ticket is not valid.", 5);
	}

	/** Mails the pattern of the type to the address with the values and the names of the SecSign ID. */
	private boolean mail(int patternType, SecSignID secSignId, String address, Map<String, String> values, Long orgId, Connection db)
			throws AuthSessionException
	{
		// A copy, so the caller's map is never changed.
		Map<String, String> parameters = values == null ? new HashMap<>() : new HashMap<>(values);
		if (secSignId != null) {
			parameters.put("SECSIGNID", secSignId.getUserName());
			parameters.put("USER_NAME", secSignId.getUserName());
		}
		try {
			// A null org falls back to the first organisation.
			EmailBuilder mail = new EmailBuilder(orgId == null ? OrgDao.getFirstOrgIdOrLoad(context, db) : orgId, patternType).addParameters(parameters);
			if (secSignId != null) {
				mail.addRecipient(secSignId, address);
			} else {
				mail.addRecipient(address);
			}
			// Returns whether sending succeeded; a SecSignerException becomes code 36.
			return mail.send(db);
		} catch (SecSignerException e) {
			throw new AuthSessionException("Cannot send the e-mail to " + address + ": " + e.getMessage(), 36, e);
		}
	}

	private static String key(String kind, Long orgId, String address)
	{
		// key("sms", 7, "Abc") is "sms/7/abc"; addresses are lowercased so look-ups ignore case,
		// and a null org appears as "null".
		return kind + '/' + orgId + '/' + (address == null ? "" : address.toLowerCase());
	}

	@Override
	public void createLockTicket(String secSignId, Long orgId, String remoteUser, InetAddress clientAddress, Connection db)
			throws AuthSessionException, SecSignerException
	{
		SecSignID id = requireSecSignId(secSignId, orgId, db);
		// The lock mail goes to the profile address; without one code 17 is thrown before any
		// ticket is stored.
		String address = getRestorationEmail(secSignId, orgId, null, db);
		int timeout = context.getSettings().getEmailConfirmTicketTimeoutSeconds();
		String ticket = SecSignIdManager.generateUniqueId(null, 32);
		// A new ticket replaces the earlier one of the ID.
		codes.put(key("lock", orgId, id.getUserName()), new OneTimeCode(ticket, timeout));
		Map<String, String> values = new HashMap<>();
		values.put("LOCK_TICKET_LINK", OrgConfigDao.getBaseUrl(orgId) + "/rest/v2/SecSignLock/Lock?SecSignId=" + id.getUserName() + "&V=" + ticket);
		values.put("LOCK_TICKET_TIMEOUT_SECONDS", Integer.toString(timeout));
		// A false from mail gives code 16; the ticket stays stored.
		if (!mail(2, id, address, values, orgId, db)) {
			throw new AuthSessionException("The lock ticket could not be mailed to the SecSign ID '" + secSignId + "'.", 16);
		}
	}

	@Override
	public void checkLockTicket(String secSignId, Long orgId, String ticket, boolean consume) throws AuthSessionException
	{
		// The key lowercases the name, so the ticket matches whatever case the caller uses.
		String key = key("lock", orgId, secSignId);
		OneTimeCode code = codes.get(key);
		// A wrong ticket leaves the stored one in place; an expired one is removed on sight.
		if (code == null || ticket == null || !code.value.equals(ticket)) {
			throw new AuthSessionException("The lock ticket of the SecSign ID '" + secSignId + "' is not valid.", 5);
		}
		if (!code.isValid()) {
			codes.remove(key);
			throw new AuthSessionException("The lock ticket of the SecSign ID '" + secSignId + "' has expired.", 6);
		}
		// Without consume the ticket stays usable until it expires.
		if (consume) {
			codes.remove(key);
		}
	}

	// ------------------------------------------------------------------
	// one-time passwords
	// ------------------------------------------------------------------

	/** @return the seconds a one-time password of the organisation stays valid */
	private int otpValiditySeconds(Long orgId, Connection db) throws AuthSessionException
	{
		// Validity from policy type 2; 0, a negative value or none fall back to 600 seconds.
		Integer seconds = getPasswordPolicy(orgId, 2, db).getOtpValiditySeconds();
		return seconds != null && seconds > 0 ? seconds : OTP_VALIDITY_SECONDS;
	}

	private String newOtp(String kind, Long orgId, String address, Connection db) throws AuthSessionException
	{
		// Six digits with leading zeros, e.g. 4711 becomes '004711'.
		String otp = String.format("%06d", RequestContext.getRandom().nextInt(1_000_000));
		// Replaces any pending code of the same kind and address.
		codes.put(key(kind, orgId, address), new OneTimeCode(otp, otpValiditySeconds(orgId, db)));
		return otp;
	}

	private boolean isPending(String kind, Long orgId, String address)
	{
		OneTimeCode code = codes.get(key(kind, orgId, address));
		// Pending means stored and not yet expired.
		return code != null && code.isValid();
	}

	/** @return whether the one-time password is the pending one; it is used up when it is */
	private boolean consume(String kind, Long orgId, String address, String otp)
	{
		String key = key(kind, orgId, address);
		OneTimeCode code = codes.get(key);
		// The offered code is trimmed; a wrong code leaves the stored one, so several tries are
		// possible within its validity.
		if (code == null || otp == null || !code.isValid() || !code.value.equals(otp.trim())) {
			return false;
		}
		// remove(key, code) removes only this very entry, so of two concurrent correct tries only
		// one gets true, and a code replaced meanwhile stays.
		return codes.remove(key, code);
	}

	@Override
	public String createAndSendEmailOtp(String emailAddress, int messageId, Map<String, String> keys, Long orgId, Connection db)
			throws AuthSessionException
	{
		// No address gives code 17.
		if (StringUtil.isNullOrEmpty(emailAddress)) {
			throw new AuthSessionException("There is no e-mail address to send the one-time password to.", 17);
		}
		String otp = newOtp("mail", orgId, emailAddress, db);
		Map<String, String> values = keys == null ? new HashMap<>() : new HashMap<>(keys);
		// OTP always overrides a caller's value; EMAIL_ADDRESS is set only when the caller gave
		// none.
		values.put("OTP", otp);
		values.putIfAbsent("EMAIL_ADDRESS", emailAddress);
		// Mailed without an ID; a failed mail throws code 36 while the code stays stored.
		if (!mail(messageId, null, emailAddress, values, orgId, db)) {
			throw new AuthSessionException("The one-time password could not be mailed to " + emailAddress + ".", 36);
		}
		return otp;
	}

	@Override
	public boolean isOtpValid(String emailAddress, Long orgId, Connection db) throws AuthSessionException
	{
		// Mail codes are keyed by the address, lowercased.
		return isPending("mail", orgId, emailAddress);
	}

	@Override
	public boolean verifyEmailOtp(String emailAddress, String otp, Long orgId, Connection db) throws AuthSessionException
	{
		// Uses up the code on success.
		return consume("mail", orgId, emailAddress, otp);
	}

	@Override
	public void sendEmailOtp(SecSignID secSignId, String emailAddress, Map<String, String> keys, String clientAddress, String userAgent,
			Long userIdId, Long orgId, Connection db) throws AuthSessionException
	{
		// Login codes are keyed by the ID name rather than the address, so checking them needs no
		// address.
		String otp = newOtp("login", orgId, secSignId.getUserName(), db);
		Map<String, String> values = keys == null ? new HashMap<>() : new HashMap<>(keys);
		values.put("OTP", otp);
		// Pattern type 68 carries the login code.
		if (!mail(68, secSignId, emailAddress, values, orgId, db)) {
			throw new AuthSessionException("The one-time password could not be mailed to " + emailAddress + ".", 36);
		}
		Logger.logInfo("Mailed a login one-time password of SecSign ID '" + secSignId.getUserName() + "' requested from " + clientAddress + ".");
	}

	@Override
	public boolean isSecSignIdOtpValid(SecSignID secSignId, Long userIdId, Long orgId, Connection db) throws AuthSessionException
	{
		return isPending("login", orgId, secSignId.getUserName());
	}

	@Override
	public boolean verifySecSignIdEmailOtp(SecSignID secSignId, String otp, String clientAddress, String userAgent, Long userIdId, Long orgId,
			Connection db) throws AuthSessionException
	{
		// A correct code is used up and logged as use type 31, with the last login updated.
		boolean valid = consume("login", orgId, secSignId.getUserName(), otp);
		if (valid) {
			SecSignIDUse use = new SecSignIDUse();
			use.setSecSignIdId(secSignId.getId());
			use.setSecSignIDUseTypeId(31L);
			use.setServiceType("Mail OTP");
			use.setBrowserIpAddr(clientAddress);
			use.setBrowserUserAgent(userAgent);
			logUse(use, db);
			updateLastLogin(userIdId, new Date(), db);
		}
		return valid;
	}

	/** Sends the text of the SMS pattern with the one-time password to the phone number. */
	private void sms(String phoneNumber, String text, Long orgId, Connection db) throws AuthSessionException
	{
		try {
			// A SecSignerException becomes code 36.
			SmsSender.sendSms(new SmsMessage(phoneNumber, text), orgId, null, db);
		} catch (SecSignerException e) {
			throw new AuthSessionException("Cannot send the SMS to " + phoneNumber + ": " + e.getMessage(), 36, e);
		}
	}

	/** @return the text of the SMS pattern with the values replaced */
	private String smsText(int patternType, Map<String, String> values, Long orgId, Connection db) throws AuthSessionException
	{
		AccessFlags flags = new AccessFlags();
		try {
			// The SMS text is built with the mail pattern builder and taken from its getReason().
			return EmailPatternUtils.buildEmailPattern(new Signer2(), patternType, flags, new HashMap<>(values), null, orgId, context, db).getReason();
		} catch (SecSignerException e) {
			throw new AuthSessionException("Cannot build the SMS text: " + e.getMessage(), 36, e);
		}
	}

	@Override
	public String sendOtpToPhoneNumber(String phoneNumber, String smsText, String key, Long userIdId, String emailAddress,
			WorkflPortfolio portfolio, WorkflPfStep step, Long orgId, Connection db) throws AuthSessionException
	{
		if (StringUtil.isNullOrEmpty(phoneNumber)) {
			// No phone number gives code 17.
			throw new AuthSessionException("There is no phone number to send the one-time password to.", 17);
		}
		String otp = newOtp("sms", orgId, phoneNumber, db);
		// Without a text the SMS is just the code; with a text but no key the code follows after a
		// blank; with a key every occurrence is replaced, e.g. 'Code: #' with key '#' and 123456
		// gives 'Code: 123456'.
		sms(phoneNumber, smsText == null ? otp : key == null ? smsText + " " + otp : smsText.replace(key, otp), orgId, db);
		Logger.logInfo("Sent a one-time password by SMS" + (portfolio == null ? "" : " for portfolio " + portfolio.getId()) + ".");
		return otp;
	}

	@Override
	public boolean verifyPhoneSmsOtp(String phoneNumber, String otp, Long orgId, Connection db) throws AuthSessionException
	{
		return consume("sms", orgId, phoneNumber, otp);
	}

	@Override
	public void sendSmsConfirmationCode(SecSignID secSignId, boolean newCode, String phoneNumber, String clientAddress, String clientInfo,
			Long orgId, Integer messageId, Connection db) throws AuthSessionException
	{
		// The kind includes the user name, so codes of different IDs to the same phone stay apart.
		String kind = "smsconfirm/" + secSignId.getUserName();
		OneTimeCode pending = codes.get(key(kind, orgId, phoneNumber));
		// Unless a new code is demanded, a still valid pending code is sent again.
		String otp = !newCode && pending != null && pending.isValid() ? pending.value : newOtp(kind, orgId, phoneNumber, db);
		Map<String, String> values = new HashMap<>();
		values.put("OTP", otp);
		values.put("SECSIGNID", secSignId.getUserName());
		values.put("USER_NAME", secSignId.getUserName());
		// Pattern type 57 unless a message id is given.
		sms(phoneNumber, smsText(messageId == null ? 57 : messageId, values, orgId, db), orgId, db);
	}

	@Override
	public boolean checkSmsOtp(SecSignID secSignId, String code, String clientAddress, String clientInfo, Long orgId, Connection db)
			throws AuthSessionException
	{
		IdProfile profile = getIdProfile(secSignId, db);
		// The prefix ends after the org, since the empty address adds nothing, so a code sent to
		// any phone number of this ID and org matches.
		String prefix = key("smsconfirm/" + secSignId.getUserName(), orgId, "");
		for (Map.Entry<String, OneTimeCode> entry : codes.entrySet()) {
			// The offered code is compared untrimmed; expired codes never match.
			if (entry.getKey().startsWith(prefix) && entry.getValue().isValid() && entry.getValue().value.equals(code)) {
				// A matching code is used up.
				codes.remove(entry.getKey());
				return true;
			}
		}
		Logger.logWarning("Wrong SMS confirmation code for SecSign ID '" + secSignId.getUserName() + "'"
				+ (profile == null ? "" : " with phone " + profile.getMobilPhoneNr()) + ".");
		return false;
	}

	// ------------------------------------------------------------------
	// certificates and soft sign units
	// ------------------------------------------------------------------

	@Override
	public NamedValue generateCertificate(long certProfileId, String serialNumber, byte[] csr, boolean forceNewKeyPair, String commonName,
			String givenName, String surname, String title, String organisation, String organisationalUnit, String emailAddress,
			String country, String state, String locality, String postalCode, String street, String userPrincipalName, String[] dnsNames,
			byte[][] certificateChain, Date validNotBefore, String ocspUrl, String crlDistributionPoint, String restriction, String pin,
			byte[] issuerPkcs12, String issuerPassword, boolean issue, Long orgId, Connection db)
			throws AuthSessionException, SoftRejectException, ParseException, SecSignerCheckException
	{
		CertProfile profile;
		try {
			// A read failure gives code 10, a missing profile code 14.
			profile = new CertProfileDao(context, null).getById(certProfileId, db);
		} catch (SQLException | ServiceException e) {
			throw new AuthSessionException("Cannot read the certificate profile with ID " + certProfileId + ": " + e.getMessage(), 10, e);
		}
		if (profile == null) {
			throw new AuthSessionException("CertProfile with ID " + certProfileId + " does not exist.", 14);
		}
		// Key size from the profile, 2048 bits by default.
		int keyBits = profile.getRsaKeyBits() == null ? 2048 : profile.getRsaKeyBits().intValue();
		CertificationRequest request = null;
		List<String> reasons = new ArrayList<>();
		// CSR problems are collected as reasons rather than thrown; only an unreadable CSR throws,
		// as a ParseException.
		if (csr != null) {
			try {
				request = new CertificationRequest(csr);
				if (!request.verifySignature()) {
					reasons.add("The signature of the certificate signing request is not valid.");
				}
			} catch (java.io.IOException | VerificationException e) {
				throw new ParseException("The certificate signing request cannot be read: " + e.getMessage(), 0);
			}
			if (request.getModulus() == null) {
				reasons.add("The certificate signing request holds no RSA key.");
			} else if (request.getKeySize() < keyBits) {
				reasons.add("The key of the certificate signing request has " + request.getKeySize() + " bits, the profile requires " + keyBits + ".");
			}
		} else if (StringUtil.isNullOrEmpty(pin)) {
			reasons.add("A PIN is required to protect the new key.");
		}
		// Unless issue is set, any reason ends the request with a SoftRejectException listing
		// them; with issue the certificate is made anyway.
		if (!reasons.isEmpty() && !issue) {
			throw new SoftRejectException("The request does not meet the certificate profile '" + profile.getProfileName() + "'.", reasons, false, csr);
		}
		// The CSR's subject is used as it is only when no common name is given; otherwise a new
		// name is built from the arguments with the profile's values as fallback.
		DistinguishedName subject = request != null && commonName == null ? request.getSubject() : new DistinguishedName();
		if (request == null || commonName != null) {
			subject.setCommonName(commonName != null ? commonName : profile.getCommonNameVal());
			setIfGiven(subject::setGivenName, givenName, profile.getGivenNameVal());
			setIfGiven(subject::setSurname, surname, profile.getSurNameVal());
			setIfGiven(subject::setTitle, title, profile.getTitleVal());
			setIfGiven(subject::setOrganization, organisation, profile.getOrgNameVal());
			setIfGiven(subject::setOrganizationalUnit, organisationalUnit, profile.getOrgUnitNameVal());
			setIfGiven(subject::setEmailAddress, emailAddress, profile.getSanRfc822NameVal());
			setIfGiven(subject::setCountry, country, profile.getCountryNameVal());
			setIfGiven(subject::setState, state, profile.getStateOrProvinceVal());
			setIfGiven(subject::setLocality, locality, profile.getLocalityNameVal());
			setIfGiven(subject::setPostalCode, postalCode, profile.getPostalCodeVal());
			setIfGiven(subject::setStreet, street, profile.getStreetAddressVal());
			// The serial number has no profile fallback.
			setIfGiven(subject::setSerialNumber, serialNumber, null);
		}
		try {
			RsaKeyPair keyPair = null;
			byte[] modulus;
			byte[] exponent;
			// A new key pair when there is no CSR or a new one is forced; otherwise the CSR's
			// public key is certified.
			if (request == null || forceNewKeyPair) {
				keyPair = new RsaKeyGenerator(keyBits, new SecureRandomSource(RequestContext.getRandom())).generate();
				modulus = keyPair.getPublicKey().getModulus().toByteArray();
				exponent = keyPair.getPublicKey().getPublicExponent().toByteArray();
			} else {
				modulus = request.getModulus();
				exponent = request.getPublicExponent();
			}
			RsaPrivateKey2 issuerKey;
			X509Cert issuerCert;
			// Issuer order: the given PKCS#12, then the org's root CA unit, then the new key
			// itself; a CSR without an org CA gives code 14.
			if (issuerPkcs12 != null) {
				Pkcs12Keystore issuer = new Pkcs12Keystore(new java.io.ByteArrayInputStream(issuerPkcs12), issuerPassword);
				issuerKey = (RsaPrivateKey2) issuer.getSignatureEntry();
				issuerCert = issuer.getSignatureChains()[0];
			} else {
				SoftSignUnit ca = findOrgCa(orgId, db);
				if (ca != null) {
					Pkcs12Keystore issuer = new Pkcs12Keystore(new java.io.ByteArrayInputStream(ca.getKey()), ca.getEncrPasswordDecrypted());
					issuerKey = (RsaPrivateKey2) issuer.getSignatureEntry();
					issuerCert = new X509Cert(ca.getCert());
				} else if (keyPair != null) {
					// without a CA of the organisation the new key certifies itself
					issuerKey = keyPair.getPrivateKey();
					// A null issuer certificate makes the certificate self-issued, with the
					// subject as issuer.
					issuerCert = null;
				} else {
					throw new AuthSessionException("The organisation " + orgId + " has no CA to certify the request.", 14);
				}
			}
			Date notBefore = validNotBefore != null ? validNotBefore : new Date();
			// Validity from the profile, 365 days by default.
			long days = profile.getValidDays() == null ? 365L : profile.getValidDays();
			X509Cert cert = new X509Cert(new Sha256Digest());
			cert.setSubject(subject);
			cert.setIssuer(issuerCert == null ? subject : issuerCert.getSubject());
			// 16 random bytes read as a positive number, so the serial has at most 128 bits and is
			// never negative.
			byte[] serial = new byte[16];
			RequestContext.getRandom().nextBytes(serial);
			cert.setSerialNumber(new BigInteger(1, serial));
			cert.setNotBefore(notBefore);
			// 365 days add 31536000000 ms to the start.
			cert.setNotAfter(new Date(notBefore.getTime() + days * 86_400_000L));
			cert.setRsaPublicKey(modulus, exponent);
			// A CA profile gets basic constraints and a different set of key usage flags than an
			// end entity.
			boolean ca = Boolean.TRUE.equals(profile.getBasicConstraintsCa());
			if (ca) {
				cert.addExtension(new BasicConstraints(true, null));
				cert.addExtension(new KeyUsage(false, false, false, false, false, true, true));
			} else {
				cert.addExtension(new KeyUsage(true, true, false, false, false, false, false));
			}
			// Modulus length in bytes, rounded up: a 2047-bit modulus gives 256.
			int length = (issuerKey.getModulus().bitLength() + 7) / 8;
			// Signs by applying the private key operation to the PKCS#1 block type 1 padding of
			// the DigestInfo over the to-be-signed bytes.
			cert.setSignature(issuerKey.decrypt(RsaPadding.padPkcs1(RsaPadding.encodeDigestInfo(cert.getEncodedTbs()), length, (byte) 1)));
			byte[] encoded = cert.getEncoded();
			Logger.logInfo("Issued a certificate of profile " + certProfileId + " for '" + subject + "'.");
			// With the CSR's key the caller gets the certificate only; with a new key pair, the
			// PIN and a PKCS#12 protected by it.
			if (keyPair == null) {
				return new NamedValue(encoded);
			}
			Pkcs12Keystore softKey = new Pkcs12Keystore(new X509Cert[] { new X509Cert(encoded) }, null, null, keyPair.getPrivateKey(), null, null);
			return new NamedValue(pin, softKey.toPkcs12Bytes(pin));
		} catch (java.io.IOException | SecSignerException | SQLException e) {
			throw new AuthSessionException("Cannot issue the certificate of profile " + certProfileId + ": " + e.getMessage(), 10, e);
		}
	}

	private static void setIfGiven(java.util.function.Consumer<String> setter, String value, String profileValue)
	{
		// The argument wins over the profile value; when both are empty nothing is set.
		String v = StringUtil.isNotEmpty(value) ? value : profileValue;
		if (StringUtil.isNotEmpty(v)) {
			setter.accept(v);
		}
	}

	/** @return the active root CA soft sign unit of the organisation, or <code>null</code> */
	private SoftSignUnit findOrgCa(Long orgId, Connection db) throws SecSignerException, SQLException
	{
		// Without an org there is no CA to find.
		if (orgId == null) {
			return null;
		}
		ActiveSoftSign active = new ActiveSoftSignDao(context, null).findActiveSignUnits(orgId, db);
		// Null when the org has no active units or no root unit among them.
		return active == null || active.getRootSignUnit() == null ? null : new SoftSignUnitDao(context, null).findById(active.getRootSignUnit(), db);
	}

	@Override
	public SoftSignUnit createSoftSignUnit(Long certProfileId, byte[] pkcs12, String transportPassword, String pin, String puk,
			byte[] certificate, Long orgId, Long ownerUserId, boolean caCertificate, Boolean validateCertificate, int usage,
			List<?> extAccountNames, String extCustomerId, String subjectEmail, String submitterEmail, String emailText,
			String emailTextSecondPart, String procedureName, Connection db) throws AuthSessionException
	{
		// Neither a soft key nor a certificate gives code 14.
		if (pkcs12 == null && certificate == null) {
			throw new AuthSessionException("A soft sign unit needs a soft key or a certificate.", 14);
		}
		try {
			byte[] certBytes = certificate;
			// Without a certificate it is taken from the first chain of the PKCS#12, opened with
			// the PIN.
			if (certBytes == null) {
				Pkcs12Keystore softKey = new Pkcs12Keystore(new java.io.ByteArrayInputStream(pkcs12), pin);
				certBytes = softKey.getSignatureChains()[0].getEncoded();
			}
			X509Cert cert = new X509Cert(certBytes);
			SoftSignUnit unit = new SoftSignUnit();
			unit.setOrgId(orgId);
			unit.setUserIdId(ownerUserId);
			unit.setCertProfileId(certProfileId);
			unit.setKey(pkcs12);
			unit.setCert(certBytes);
			unit.setHolder(cert.getSubjectShortName());
			unit.setCertOwnerEmail(subjectEmail);
			unit.setCertValidNotBefore(cert.getNotBefore());
			unit.setCertValidNotAfter(cert.getNotAfter());
			unit.setIsSeal(cert.isSealCertificate());
			unit.setProcedureName(procedureName);
			unit.setActive(Boolean.TRUE);
			unit.setActivationDate(new Date());
			// A transport password marks the unit's password as initial.
			unit.setAuthPwdIsInitial(transportPassword != null);
			if (pin != null) {
				// the server opens the key with its PIN (a unit of no user it uses by itself; a user's signs the user's mails)
				unit.setEncrPasswordMaster(pin, false);
				if (ownerUserId != null) {
					unit.setAuthPassword(SoftSignUnitDao.hashPassword(pin));
					unit.setAuthPwdDateChanged(new Date());
				}
			} else {
				// no key to open: the unit keeps the password that its callers hand in to send it with, or none
				unit.setEncrPassword(transportPassword == null ? "" : transportPassword);
			}
			new SoftSignUnitDao(context, null).saveNew(unit, db);
			// checked once it has its id, in the transaction of its insert: a refused chain stores nothing (a certificate alone is no
			// sign unit to load)
			SignUnitManager signUnits = context.getSignUnitManager();
			// Validation runs when asked for explicitly, or when unspecified for a non-CA unit
			// with the setting on; it needs a soft key and a sign unit manager.
			if (signUnits != null && pkcs12 != null && (Boolean.TRUE.equals(validateCertificate)
					|| (validateCertificate == null && !caCertificate && context.getSettings().isSecSignerApiValidateCertChain()))) {
				// built only for that check: closed, as a refused one is, so that its sign thread and clearance checks end
				signUnits.loadSoftSignUnit(unit, true, db).close();
			}
			// The initial password is mailed with pattern 14 only when both a subject address and
			// a transport password are given; the mail result is not checked.
			if (StringUtil.isNotEmpty(subjectEmail) && StringUtil.isNotEmpty(transportPassword)) {
				Map<String, String> values = new HashMap<>();
				values.put("LASTNAME", cert.getSubjectShortName());
				values.put("SUBJECT_SURNAME", cert.getSubjectShortName());
				values.put("INITIAL_PASSWORD", transportPassword);
				mail(14, null, subjectEmail, values, orgId, db);
			}
			Logger.logInfo("Stored the soft sign unit " + unit.getId() + " of '" + unit.getHolder() + "'.");
			return unit;
		} catch (java.io.IOException | ParseException | SecSignerException | SecSignerCheckException | SQLException | BoException e) {
			throw new AuthSessionException("Cannot store the soft sign unit: " + e.getMessage(), 10, e);
		}
	}

	// ------------------------------------------------------------------
	// letters
	// ------------------------------------------------------------------

	/** Sets a new password for the SecSign ID and mails it with the pattern of the type; the user must change it at the next login. */
	private void mailNewPassword(SecSignID secSignId, int patternType, Connection db) throws AuthSessionException
	{
		// A generated password under policy type 2.
		String password = generatePassword(secSignId.getUserName(), 2, secSignId.getOrgId(), db);
		try {
			// Set before mailing, so a mail failure leaves the new password in place.
			secSignIdBL().setInitialPassword(secSignId, password, db);
		} catch (SecSignerException | SQLException e) {
			throw new AuthSessionException("Could not set the password of '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
		Map<String, String> values = new HashMap<>();
		values.put("USER_PASSWORD", password);
		values.put("ID_SERVER_URL", OrgConfigDao.getBaseUrl(secSignId.getOrgId()));
		values.put("ID_SERVER_SERVICE_NAME", getSecSignIdServerName(secSignId.getOrgId(), db));
		// Mailed to the profile address, code 17 without one and code 36 when sending fails.
		if (!mail(patternType, secSignId, getRestorationEmail(secSignId.getUserName(), secSignId.getOrgId(), null, db), values, secSignId.getOrgId(), db)) {
			throw new AuthSessionException("The password letter of '" + secSignId.getUserName() + "' could not be mailed.", 36);
		}
	}

	@Override
	public void sendPasswordLetter(SecSignID secSignId, Long startUserId, Long endUserId, boolean resend, boolean notify, Connection db)
			throws AuthSessionException
	{
		// Pattern type 11 for the password letter.
		mailNewPassword(secSignId, 11, db);
	}

	@Override
	public void sendStarterLetter(SecSignID secSignId, Long startUserId, Long endUserId, boolean urgent, boolean notify, Connection db)
			throws AuthSessionException
	{
		// Pattern type 9 for the starter letter.
		mailNewPassword(secSignId, 9, db);
	}

	@Override
	public void exportUserData(SecSignID secSignId, Long startUserId, Long endUserId, boolean activate, boolean notify, Connection db)
			throws ServiceException
	{
		try {
			// Activation happens before the letter, so a failed mail leaves the ID unlocked.
			if (activate) {
				unlockSecSignId(secSignId, startUserId, endUserId, null, "Activated with the export of the user data", notify, db);
			}
			mailNewPassword(secSignId, 9, db);
		} catch (AuthSessionException e) {
			// Every AuthSessionException is rethrown as ServiceException, keeping message and
			// cause.
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
