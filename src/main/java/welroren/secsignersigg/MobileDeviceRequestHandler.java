package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.AppUpdateMsg;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;

/**
 * The request handler for SecSignID App requests.
 */
public class MobileDeviceRequestHandler extends MobileThread {

	/**
	 * The secsignid of the requesting client.
	 */
	private SecSignID secSignId;

	/**
	 * The index of the requesting mobile device.
	 */
	private Long deviceIndex;
	/**
	 * The protocol version the client uses.
	 */
	private int protocolVersion;

	/**
	 * The secSignIdServer serving this session
	 */
	private SecSignIdManager secSignIdServer;

	/**
	 * The saved state, in case the incoming challenge response did not provide a
	 * valid session ID.
	 */
	private PendingRequest pendingAuth;

	/**
	 * Message type IDs refused with result code 101 before any processing; null when none are
	 * configured.
	 */
	private Set<Long> blockedMsgIds;

	/**
	 * All lookups in this handler are scoped to this organisation, including the map of pending
	 * challenges.
	 */
	private Long orgId;
	/**
	 * Null when the message came over a plain socket. It decides whether authenticateClient keeps
	 * the connection open, which address getRequestAddress returns, and whether testUserId can
	 * start an eID session.
	 */
	private SecSignWebRequest webRequest;

	/** The challenges sent to mobile devices and not answered yet, per organisation; an answer may come on another connection. */
	private static final Map<Long, Map<ByteKey, PendingRequest>> pendingRequests = new HashMap<>();

	/** Returns the unanswered challenges of an organisation; callers lock on the returned map to check and change sessions together. */
	private static Map<ByteKey, PendingRequest> pendingRequestsOf(Long orgId) {
		// A HashMap is not safe for concurrent computeIfAbsent, so the outer map is locked while
		// the per-organisation map is created or fetched.
		synchronized (pendingRequests) {
			// Each per-organisation map is synchronized for single get, put and remove calls. A
			// check followed by a change still needs a lock on the map itself.
			return pendingRequests.computeIfAbsent(orgId, id -> java.util.Collections.synchronizedMap(new HashMap<>()));
		}
	}

	/**
	 * Creates a new request handler for mobile device requests.
	 * 
	 * @param secSignIdServer
	 *            the parent secSignIdServer
	 * @param requestSocket
	 *            the socket representing the mobile device request.
	 * @param orgId
	 *            The organization ID of the organization associated with the
	 *            requesting mobile device.
	 * @param webRequest
	 *            the web server request, used to start an eID identification
	 */
	public MobileDeviceRequestHandler(SecSignIdManager secSignIdServer, Socket requestSocket, Long orgId, SecSignWebRequest webRequest) {
		super(requestSocket, null);
		this.secSignIdServer = secSignIdServer;
		this.orgId = orgId;
		this.webRequest = webRequest;
		// The blocked IDs are read once per handler. Later changes to the settings reach only new
		// handlers, and null means nothing is blocked.
		blockedMsgIds = RequestContext.getInstance().getSettings().getBlockedMsgIds();
	}

	/**
	 * Reads in a binary request and constructs the corresponding message object.
	 * 
	 * @param typeId
	 *            the type ID of the incoming message
	 * @param versionNo
	 *            the version number of the incoming message
	 * @param in
	 *            the ASN.1 sequence to read the incoming message from.
	 * @return the constructed message object.
	 */
	@Override
	public AsnMessage handleMessage(int typeId, int versionNo, Sequence in) throws ParseException {
		// Message versions 0 and 1 are accepted; anything higher is rejected before any object is
		// built.
		if (versionNo > 1) {
			throw new ParseException("Unsupported message version " + versionNo, 0);
		}
		
		AsnMessage req;
		switch (typeId) {
		case 0:
			req = new ResultCodeResponse(typeId, versionNo);
			break;
		case 1:
			req = new ChallengeRequest(typeId, versionNo);
			break;
		case 2:
			req = new SignedChallengeRequest(typeId, versionNo);
			break;
		case 11:
			req = new DeviceRegistrationRequest(typeId, versionNo);
			break;
		case 15:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 17:
			req = new UserLoginInfo(typeId, versionNo);
			break;
		case 19:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 21:
			req = new UserDataMessage(typeId, versionNo);
			break;
		case 22:
			req = new KeyRegistrationInfo(typeId, versionNo);
			break;
		case 23:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 25:
			req = new LocaleMessage(typeId, versionNo);
			break;
		case 27:
			req = new DeviceInfo(typeId, versionNo);
			break;
		case 28:
			req = new ServiceMessageTwo(typeId, versionNo);
			break;
		case 30:
			req = new SessionOsVersionRequest(typeId, versionNo);
			break;
		case 31:
			req = new SessionNumberRequest(typeId, versionNo);
			break;
		case 36:
			req = new TypedRequestA(typeId, versionNo);
			break;
		case 38:
			req = new SessionIdRequest(typeId, versionNo);
			break;
		case 39:
			req = new DeviceIdHashMessage(typeId, versionNo);
			break;
		case 42:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 44:
			req = new ServiceMessageOne(typeId, versionNo);
			break;
		case 46:
			req = new RestorationInfo(typeId, versionNo);
			break;
		case 48:
			req = new SetEnabledRequest(typeId, versionNo);
			break;
		case 50:
			req = new DeviceDeleteRequest(typeId, versionNo);
			break;
		case 52:
			req = new KeyRegistrationRequest(typeId, versionNo);
			break;
		case 54:
			req = new SigningPermissionRequest(typeId, versionNo);
			break;
		case 56:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 58:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 60:
			req = new DeviceAuthRequest(typeId, versionNo);
			break;
		case 61:
			req = new PendingSessionCheckRequest(typeId, versionNo);
			break;
		case 63:
			req = new DeviceTokenRequest(typeId, versionNo);
			break;
		case 65:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 67:
			req = new SimpleMessage(typeId, versionNo);
			break;
		case 68:
			req = new DeviceChangeInfo(typeId, versionNo);
			break;
		case 69:
			req = new SessionDeviceAuthRequest(typeId, versionNo);
			break;
		case 70:
			req = new AcknowledgeResponse(typeId, versionNo);
			break;
		case 71:
			req = new UserDeviceAuthRequest(typeId, versionNo);
			break;
		case 72:
			req = new ClaimListMessage(typeId, versionNo);
			break;
		//
		// SecSign ID Server Authentication session messages
		//
		case 5000:
			req = new ServiceEndpoint(typeId, versionNo);
			break;
		case 5002:
			req = new AuthSessionIdMessage(typeId, versionNo);
			break;
		case 5006:
			req = new AuthSessionIdMessage(typeId, versionNo);
			break;
		// Unknown type IDs fail here, before any parsing, so processRequest never sees them.
		default:
			throw new ParseException("Unknown mobile device message type ID " + typeId, 0);
		}
		// A parse failure is thrown out of this method as ParseException.
		req.parse(in);
		return req;
	}

	/**
	 * Processes the incoming request object and sends the corresponding reply to
	 * the client.
	 * 
	 * @throws ServiceException
	 *             if an error occurs while processing the incoming request and
	 *             sending the reply.
	 */
	@Override
	public boolean processRequest(AsnMessage req) throws ServiceException {
		// First of all make sure that the message is instance of SecSignIDMsg
		// and contains the appropriate version number.
		if (!(req instanceof ClientInfo)) {
			// The field keeps its value between messages handled by this instance, so it is
			// cleared before the early reply.
			protocolVersion = 0;
			Logger.logError("Message is not a subclass of 'SecSignIDMsg' but '" + req.getClass() + "'!");
			sendResultCode(1);
			return true;
		}
		
		protocolVersion = ((ClientInfo) req).getVersionNumber();
		// Versions below 65536 are rejected. The same number is sent as the minimum version in
		// getServerInformation and testUserId; keep the three in step.
		if (protocolVersion < 65536) {
			Logger.logError("Unsupported SecSignIDMsg version " + protocolVersion + "!");
			sendResultCode(3);
			return true;
		}
		
		Logger.logTrace("Received a SecSign ID App message of type '" + req.getTypeCode() + "' (" + AuthSessionStateNames.getMsgTypeName(req.getTypeCode()) + ").");
		
		/* Code for checking if this is a blocked message type. */
		if (blockedMsgIds != null && blockedMsgIds.contains((long) req.getTypeCode())) {
			Logger.logWarning("Message of Type " + req.getTypeCode() + " will be blocked because this is configured in the secappserver.mobile.blocked.msgid.x properties.");
			sendResultCode(101);
			return true;
		}
		
		/* Code for blocking the client's messages in case of maintenance mode. */
		if (!getServerContext().isAddressAllowed(getRemoteAddress())) {
			Logger.logError("Message of class '" + req.getClass() + "' from client " + getRemoteAddress() + " will not be processed during maintenance mode!");
			sendResultCode(100);
			return true;
		}

		// All work of one request runs in this one transaction, committed after the handler
		// returns. Handlers that reply with an error and then throw cause a rollback, but their
		// reply is already sent.
		long startTimeMs = System.currentTimeMillis();
		Connection db = null;
		try {
			db = getSecPKIConnection();
			db.setAutoCommit(false);

			// Returned to the caller. Only the authentication path can change it.
			boolean needFlush = true;

			switch (req.getTypeCode()) {
			case 2:
				Logger.logInfo("Processing mobile device CRAM response message.");
				handleChallengeResponse((SignedChallengeRequest) req, db);
				break;

			case 11:
				Logger.logInfo("Processing mobile device register device message.");
				createAccount((DeviceRegistrationRequest) req, db);
				break;

			case 12:
			case 13:
			case 21:
			case 30:
			case 31:
			case 36:
			case 38:
			case 42:
			case 44:
			case 48:
			case 50:
			case 52:
			case 54:
			case 58:
			case 65:
			case 70:
			case 72:
				Logger.logInfo("Processing mobile device account access message.");

				// This is a SecSignID Messages, meaning authentication is
				// needed
				needFlush = authenticateClient((AbstractUserRequest) req, db);
				break;

			case 15:
				Logger.logInfo("Processing mobile device get server information message.");

				// First of all send an update message the app is outdated
				if (!sendAppUpdateIfNeeded((ClientInfo) req, db)) {
					getServerInformation(db);
				}
				break;

			case 17:
				Logger.logInfo("Processing mobile device test user ID message.");

				// First of all send an update message the app is outdated
				if (!sendAppUpdateIfNeeded((ClientInfo) req, db)) {
					testUserId((UserLoginInfo) req, db);
				}
				break;

			// These types check for an app update before asking for authentication. Type 28 is the
			// only one that passes false as the last argument of getMatchingRule.
			case 19:
			case 22:
			case 23:
			case 28:
				Logger.logInfo("Processing mobile device account access message (checking for update msg)");

				// First of all send an update message the app is outdated
				if (!sendAppUpdateIfNeeded((ClientInfo) req, db)) {
					// This is a SecSignID Messages, meaning authentication is
					// needed
					needFlush = authenticateClient((AbstractUserRequest) req, db);
				}
				break;

			case 25:
				Logger.logInfo("Processing mobile device get identity info message");
				getIdentityInfo((LocaleMessage) req, db);
				break;

			case 27:
				Logger.logInfo("Processing mobile device update device token message");
				// Updates the device token
				updateDeviceToken((DeviceInfo) req, db);
				break;

			case 39:
				Logger.logTrace("Processing mobile device get-IDs-with-open-portal-sessions message.");
				getOpenPortalSessionIds((DeviceIdHashMessage) req, db);
				break;

			case 46:
				Logger.logTrace("Processing mobile device validate-restoration-code message.");
				validateRestorationCode((RestorationInfo) req, db);
				break;

			case 56:
				Logger.logTrace("Processing mobile device get-signing-ca message.");
				getCaList(db);
				break;

			case 60:
				Logger.logInfo("Processing mobile device authenticate session no cr message.");
				// Authenticate session with authToken
				authenticateSessionNoCr((DeviceAuthRequest) req, db);
				break;

			case 61:
				Logger.logInfo("Processing mobile device check for pending session message.");
				checkPendingSession((PendingSessionCheckRequest) req, db);
				break;

			case 63:
				Logger.logInfo("Processing mobile device check for unconfirmed email addresses message.");
				checkUnconfirmedEmails((DeviceTokenRequest) req, db);
				break;

			case 67:
				Logger.logInfo("Processing mobile device get app update notification message.");
				sendAppUpdateIfNeeded((ClientInfo) req, db);
				break;

			case 68:
				Logger.logInfo("Processing mobile device update device hash message");
				// Updates the device hash
				updateDeviceHash((DeviceChangeInfo) req, db);
				break;

			case 69:
				Logger.logInfo("Processing mobile device deny session no cr message.");
				// Deny session with authToken
				denySessionNoCr((SessionDeviceAuthRequest) req, db);
				break;

			case 71:
				Logger.logInfo("Processing mobile device delete secsignid no cr message.");
				// Delete SecSign ID with authToken
				deleteSecSignIdNoCr((UserDeviceAuthRequest) req, db);
				break;

			//
			// SecSign ID Server Authentication session messages
			//
			case 5000:
				Logger.logInfo("Processing mobile device 'request auth session' message");
				requestAuthSession((ServiceEndpoint) req, db);
				break;

			case 5002:
				Logger.logInfo("Processing mobile device 'get auth session state' message");
				getAuthSessionState((AuthSessionIdMessage) req);
				break;

			case 5006:
				Logger.logInfo("Processing mobile device 'cancel auth session' message");
				cancelAuthSession((AuthSessionIdMessage) req, db);
				break;

			default:
				Logger.logError("Unknown mobile message id: " + req.getTypeCode());
				sendResultCode(1);
				break;
			}

			// Handlers that send an error code and return normally are committed here as well.
			db.commit();

			long duration_ms = System.currentTimeMillis() - startTimeMs;
			Logger.logInfo("Mobile device request in " + duration_ms + " milliseconds processed.");

			return needFlush;
		} catch (Exception e) {
			Logger.logException(e);
			// Rollback the transaction
			Logger.logError("Rollback mobile device request due to: " + e.getMessage());
			try {
				getServerContext().rollback(db, e);
			} catch (Exception e1) {
				Logger.logException(e1);
				Logger.logError("Rollback mobile device request failed due to: " + e1.getMessage());
			}
			throw new ServiceException("Mobile request failed: " + e.getMessage(), e);
		} finally {
			closeConnections();
			LdapConnector.closeAllConnections();
		}
	}

	/**
	 * Checks if a the SecSignIdApp is outdated by parsing the mobile OS type, OS
	 * version and the app build in the incomming request. If that does not
	 * contain all nessecary info it will send a success result to the app if the
	 * typecode of the message is GetAppUpdateMsg.
	 * 
	 * @param clientInfo
	 *            The client info object containing the infos.
	 * @param db
	 *            The database connection to search for rules.
	 * @return True if a response has been sent, else false.
	 */
	private final boolean sendAppUpdateIfNeeded(ClientInfo clientInfo, Connection db) {
		// All four metadata values must be present and positive. Without them no rule can match.
		if (clientInfo.getAppBuildNumber() <= 0 || clientInfo.getOsVersionType() <= 0 || clientInfo.getOsType() <= 0 || clientInfo.getLanguage() == null) {
			Logger.logTrace("No matching app update msg rule found because the msg is missing the needed metadata.");
			// Type 67 asks explicitly for an update message, so it always gets a reply, here 0.
			if (clientInfo.getTypeCode() == 67) {
				sendResultCode(0);
				return true;
			}
			// No metaInfo, no update message is possible.
			return false;
		}

		// This will now search for matching rules if the app is too old to be
		// talked to or a matching rule that tells the user to update the app.
		Logger.logTrace("Checking for App Update Msg to send to the app if it's too old or the OS is too old. AppBuild:" + clientInfo.getAppBuildNumber() + " OSVersion:" + AppUpdateMsgDao.formatVersion((int) clientInfo.getOsVersionType()) + " OSType:" + MobileDeviceType.deviceTypeName((int) clientInfo.getOsType()) + " Lang:" + clientInfo.getLanguage());
		int languageId = LanguageDao.getLanguageId(clientInfo.getLanguage());
		AppUpdateMsg appUpdateMsg = new AppUpdateMsgDao(getServerContext(), null).getMatchingRule(Long.valueOf(clientInfo.getOsType()), Long.valueOf(clientInfo.getOsVersionType()), Long.valueOf(clientInfo.getAppBuildNumber()), Long.valueOf(languageId), clientInfo.getTypeCode() != 28, db);
		if (appUpdateMsg != null) {
			Logger.logTrace("Found a matching app update msg rule: " + appUpdateMsg);
			sendResult(3, appUpdateMsg.getMsgTextAsString(), 1);
			return true;
		} else {
			Logger.logTrace("No matching app update msg rule found");
			// App explicitly requested an update message even though there are
			// none for this app build.
			if (clientInfo.getTypeCode() == 67) {
				sendResultCode(0);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Called after a request has been processed, used for cleaning up the
	 * temporary SessionEntry object.
	 */
	@Override
	public void cleanUp() {
		// Only this handler's pointer is cleared. The shared entry in pendingRequests stays until
		// a response names its challenge.
		pendingAuth = null;
	}

	//
	// SecSign ID Server Session methods
	//

	/**
	 * Requests a fresh IDAuth session to sign in with.
	 * @param msg the request message input
	 * @param db the database connection
	 * @throws AuthSessionException when an error occurs or the request is invalid
	 */
	private final void requestAuthSession(ServiceEndpoint msg, Connection db) throws AuthSessionException {
		AuthSessionInfo response = new AuthSessionInfo(0);
		
		try {
			SessionLookupResult lookupResult = secSignIdServer.requestAuthSession(msg.getSecSignId(), orgId, msg.getServiceName(), getRemoteAddress(), msg.getServiceName(), msg.getServiceAddress(), getRemoteAddress(), "SecSign ID Api", "SecSign ID Api", 
					true, true, false, null, 0, null, null, db);
			// On error throw exception
			if (lookupResult.isError()) {
				String logMsg = lookupResult.getErrorMessage();
				Logger.logError(logMsg);
				sendResultMessage(22, logMsg);
				throw new AuthSessionException(logMsg, 22);
			}
			// Get the actual queued request
			AuthSession pendingSessionRq = lookupResult.getSession();
			Logger.logInfo("SecSign ID authentication session '" + pendingSessionRq.getId() + "' created for '" + msg.getSecSignId() + "' which will expire at " + pendingSessionRq.getExpirationDate() + ".");
			response.setExpirationDate(pendingSessionRq.getExpirationDate());
			response.setAuthSessionId(pendingSessionRq.getId());
			response.setPassIcons(pendingSessionRq.getPassIconData());
		} catch (AuthSessionException e) {
			int status = e.getErrorCode();
			Logger.logError("Could not create an ID Server authentication session for the SecSign ID '" + msg.getSecSignId() + "': " + e.getMessage() + ", status = " + status);
			sendResultMessage(status, e.getMessage());

			throw e;
		}

		writeResult(response);
	}

	/**
	 * Provides a copy of the current status of the {@link AuthSession} for querying the client.
	 * @param msg the id refrence to the session
	 * @throws AuthSessionException if the session state could not be queried.
	 */
	private final void getAuthSessionState(AuthSessionIdMessage msg) throws AuthSessionException {
		AuthSessionStateMessage response = new AuthSessionStateMessage();
		try {
			final TransactionStatusResponse sessionState = secSignIdServer.getSessionState(msg.getAuthSessionId(), orgId);
			
			// The status text of the session state carries the user name, and it is sent as the
			// SecSign ID user name.
			int stateFromEvent = sessionState.getStatus(); 
			String realUserNameFromEvent = sessionState.getStatusText();
			
			Logger.logInfo("SecSign ID authentication session state " + stateFromEvent + " for session ID " + msg.getAuthSessionId() + ", real user name is " + realUserNameFromEvent);
			response.setAuthSessionState(stateFromEvent);
			response.setSecSignIdUserName(realUserNameFromEvent);
			
		} catch (AuthSessionException e) {
			int status = e.getErrorCode();
			Logger.logError("Could not query the authentication session state for the ID Server auth session " + msg.getAuthSessionId() + "': " + e.getMessage() + ", status = " + status);
			sendResultMessage(status, e.getMessage());
			throw e;
		}

		writeResult(response);
	}

	/** Returns the address of the client of the web request that carried the message, or else the socket's peer address. */
	private InetAddress getRequestAddress() {
		// Profile updates record the address of the web client when there is one, else the socket
		// peer.
		return webRequest != null ? webRequest.getClientAddress() : getRemoteAddress();
	}

	/**
	 * Request the cancelation of an existing {@link AuthSession} requested by the client.
	 * @param msg the id refrence to the session
	 * @param db the current db connection
	 * @throws AuthSessionException if the session could not be canceled.
	 */
	private final void cancelAuthSession(AuthSessionIdMessage msg, Connection db) throws AuthSessionException {
		ResultCodeResponse response = new ResultCodeResponse(0);
		try {
			secSignIdServer.cancelAuthSession(msg.getAuthSessionId(), getRemoteAddress(), "SecSign ID Api", orgId, db);
			Logger.logInfo("Canceled the ID Server authentication session with ID " + msg.getAuthSessionId() + ".");			
		} catch (AuthSessionException e) {
			int status = e.getErrorCode();
			Logger.logError("Could not release the authentication session for the"
					+ "ID Server  auth session " + msg.getAuthSessionId() + "': " + e.getMessage() + ", status = " + status);
			sendResultMessage(status, e.getMessage());
			throw e;
		}
		
		writeResult(response);
	}

	//
	// SecSign ID Server StartSession / CRAM authentication messages
	//

	/**
	 * Finds the SecSign ID assigned to the specified account identifier, checks
	 * its status and the status of the mobile device, generates a session
	 * identifier and sends a challenge to the mobile device.
	 * 
	 * @param msg
	 *            user / device authentication request
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws ServiceException
	 *             if the client could not be authenticated
	 * @throws AuthSessionException
	 *             if an error response message already has been sent to the
	 *             client
	 */
	public boolean authenticateClient(AbstractUserRequest msg, Connection db) throws SecSignerException, AuthSessionException {

		String secSignIdUserName = msg.getUserId();
		int clientKeyId = msg.getKeyId();
		long deviceIdx = msg.getDeviceIndex();
		Logger.logInfo("Authenticating client for the SecSign ID '" + secSignIdUserName + "', device index " + deviceIdx);

		try {
			// Only active IDs are looked up. An unknown name throws with code 2, which is mapped
			// to 21 below.
			SecSignID secSignId = findSecSignId(secSignIdUserName, true, db);
			int userStatus = secSignIdServer.getUserStatusType(secSignId, db);
			// Active, PIN change or locked while exchanging the key
			if ((userStatus == 1) || (userStatus == 4) || ((userStatus == 2 && msg.getTypeCode() == 22))) {
				MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignId, deviceIdx, db);

				// The device checks run in this order: inactive device, key-ID mismatch,
				// key-change failure limit. Each one replies, writes an audit entry and returns
				// before any challenge is stored.
				if (SoapUtils.isNotTrue(mobileDevice.getActive())) {
					writeResult(new RemainingAttemptsResponse(101));
					Logger.logInfo("Mobile device of identity account is not active!");
					getAuditService().logAction(db, 3350L, "Access to the SecSign ID '" + secSignId.getUserName() + "' denied. " + "Mobile device with device index " + mobileDevice.getDeviceIndex() + " of identity account is not active.", this.orgId);
					return true;
				}

				// Key IDs are compared as int values.
				if (mobileDevice.getKeyId().intValue() != clientKeyId) {
					writeResult(new RemainingAttemptsResponse(7));
					Logger.logInfo("Key ID delivered by the client does not match the key ID of the identity account!");
					getAuditService().logAction(db, 3350L, "Access to the SecSign ID '" + secSignId.getUserName() + "' denied. " + "The key ID of the client (" + clientKeyId + ") does not match the key ID of the mobile device (" + mobileDevice.getKeyId().intValue() + ") for " + "device index " + mobileDevice.getDeviceIndex(), this.orgId);
					return true;
				}

				// Get the organizations password policy to overcome the static
				// configuration limits.
				PinTanAdmin pwdPolicy = secSignIdServer.getPasswordPolicy(orgId, 4, db);
				// Without a policy value the limit is 5; saveNewPublicKey and
				// handleFailedKeyExchange use the same default. Keep them in step. The limit
				// blocks every account-access message, not only key changes. Example: with the
				// default, a device with 5 stored key-change failures is refused here.
				int maxFailures = pwdPolicy.getPinLockLimitKeyE() != null ? pwdPolicy.getPinLockLimitKeyE().intValue() : 5;
				
				// reject client authentication if max. number of attempts is reached
				if (mobileDevice.getKeyChngAuthFails().intValue() >= maxFailures) {
					Logger.logInfo("Cannot authenticate client because the device has exceeded number of failed key exchange auth attempts:" + mobileDevice.getKeyChngAuthFails());
					writeResult(new RemainingAttemptsResponse(101));
					getAuditService().logAction(db, 3350L, "Access to the SecSign ID '" + secSignId.getUserName() + "' denied. " + "Mobile device with device index " + mobileDevice.getDeviceIndex() + " has exceeded number of failed key exchange auth attemps (" + mobileDevice.getKeyChngAuthFails() + ").", this.orgId);
					return true;
				}

				// generate a 256 bit session identifier (32 bytes)
				Random secureRandom = RequestContext.getRandom();
				// These 32 random bytes serve as the session ID the device echoes back. They are
				// the key in pendingRequests.
				byte[] challenge = new byte[32];
				secureRandom.nextBytes(challenge);

				// The challenge is stored before it is sent, so a response on another connection
				// can already find it. The field copy serves a response on this connection that
				// carries no session ID.
				PendingRequest pendingAuth = new PendingRequest(challenge, secSignId, mobileDevice, msg);
				pendingRequestsOf(orgId).put(
						new ByteKey(challenge), pendingAuth);
				this.pendingAuth = pendingAuth;
				sendChallenge(pendingAuth);

				// if not HTTP do not keep receive req connection open
				return (this.webRequest != null);
			} else {
				int errorCode;
				String logMsg;

				// Status 2 becomes 23, status 3 becomes 24, and every other inactive status
				// becomes 305.
				switch (userStatus) {
				case 2:
					errorCode = 23;
					logMsg = "The SecSign ID is locked.";
					break;
				case 3:
					errorCode = 24;
					logMsg = "The SecSign ID is irrecoverably locked.";
					break;
				default:
					errorCode = 305;
					logMsg = "The SecSign ID is not active. (UserStatusType: " + userStatus + ")";
				}

				Logger.logInfo("The SecSign ID is not active!");
				writeResult(new RemainingAttemptsResponse(errorCode));
				getAuditService().logAction(db, 3350L, "Access to the SecSign ID '" + secSignId.getUserName() + "' denied. " + logMsg, this.orgId);
				return true;
			}
		} catch (AuthSessionException e) {
			Logger.logError("Client authentication aborted, due to: " + e.getMessage());

			// Map the MobileDevice object error code to an ASN.1 message status
			// code and pass it to the mobile device.
			int status;
			// Code 2 comes from findSecSignId when the name is unknown and becomes 21; all others
			// become -1. The reply is sent first and then the exception is rethrown, so
			// processRequest rolls back.
			if (e.getErrorCode() == 2) {
				status = 21;
			} else {
				status = -1;
			}

			sendResultCode(status);

			throw e;
		}
	}

	/**
	 * Sends a challenge to the mobile device to be signed. The primary caller of
	 * this method is {@link #authenticateClient}.
	 * 
	 * @param pendingAuth
	 *            the saved state of the pending authentication attempt.
	 * 
	 * @throws AuthSessionException
	 *             if an error response message already has been sent to the
	 *             client
	 */
	public void sendChallenge(PendingRequest pendingAuth) throws AuthSessionException {
		// create a random challenge of 128 bytes
		Random secureRandom = RequestContext.getRandom();
		// The device signs these bytes. handleChallengeResponse hashes them with SHA-256 and
		// compares the result against the signature, so they must be stored before the challenge
		// goes out.
		byte[] response = new byte[128];
		secureRandom.nextBytes(response);
		pendingAuth.setResponse(response);

		Logger.logTrace("Sending a challenge to the mobile device with key ID " + pendingAuth.getMobileDevice().getKeyId() + ", device index " + pendingAuth.getMobileDevice().getDeviceIndex() + " of SecSign ID '" + pendingAuth.getSecSignId().getUserName() + "'.");
		// Both values go to the device: the 32-byte session ID to echo back and the 128 bytes to
		// sign.
		writeResult(new ChallengeRequest(pendingAuth.getData(), response));
	}

	/**
	 * Checks if a signed challenge corresponds to a generated challenge message
	 * and the corresponding public key that should have been used by the client
	 * to sign the challenge.
	 * 
	 * @param respMsg
	 *            challenge response
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void handleChallengeResponse(SignedChallengeRequest respMsg, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Challenge response received. Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");

		byte[] sessionIdBytes = respMsg.getChallengeResponseSessionId();
		// A response that carries the 32-byte session ID is looked up in the shared
		// per-organisation map, so it can arrive on a different connection than the challenge.
		// Without a session ID only this handler's own pendingAuth field is used. A session ID
		// that is not in the map yields null, even when the field is set.
		ByteKey sessionId = sessionIdBytes == null ? null : new ByteKey(sessionIdBytes);
		final PendingRequest pendingAuthentication = sessionId == null ? pendingAuth :
				pendingRequestsOf(orgId).get(sessionId);

		// Remove state from cache before inspecting the status.
		if (sessionId != null) {
			pendingRequestsOf(orgId).remove(sessionId);
		}

		if (pendingAuthentication != null) {
			MobileDevice mobileDevice = pendingAuthentication.getMobileDevice();

			byte[] signedData = respMsg.getSignedChallenge();
			// These fields identify the caller for the dispatched handlers, which test secSignId
			// != null and use deviceIndex.
			secSignId = pendingAuthentication.getSecSignId();
			deviceIndex = mobileDevice.getDeviceIndex();

			// Log the request.
			SecSignIdUseBL useDao = new SecSignIdUseBL(getServerContext(), null);
			SecSignIDUse logEntry = new SecSignIDUse();
			logEntry.setSecSignIdId(secSignId.getId());
			logEntry.setAsn1MessageTypeId(Long.valueOf(24L));
			logEntry.setMobileIpAddr(mobileDeviceAddress.getHostAddress());
			logEntry.setDeviceIndex(deviceIndex);
			logEntry.setPinUserIdId(Long.valueOf(pendingAuthentication.getChannel().getTypeCode()));

			// The use entry is written before verification, so failed attempts are recorded too.
			// If the insert fails, the method throws before any reply is written.
			try {
				useDao.insert(logEntry, db);
			} catch (Exception e) {
				throw new AuthSessionException("Could not log the challenge response in the database: " + e.getMessage(), 10);
			}

			// calculate the hash of the challenge
			Sha256Digest hashFac = new Sha256Digest();
			hashFac.update(pendingAuthentication.getResponse());
			byte[] originalData = hashFac.doFinal();

			// Public key type 1 is RSA (modulus and public exponent), 2 is ECC P-256.
			if (mobileDevice.getPublicKeyTypeId().longValue() == 1L && verifyRsaSignature(signedData, originalData, mobileDevice.getModulus(), mobileDevice.getPublicExponent())
					|| mobileDevice.getPublicKeyTypeId().longValue() == 2L && verifyEccSignature(signedData, originalData, mobileDevice.getEccPublicKey())) {
				Logger.logTrace("Client sucessfully authenticated.");

				// Reset fail counts if any of them > 0
				if (mobileDevice.getConsecAuthFails().intValue() > 0) {
					secSignIdServer.resetConsecutiveFailures(secSignId, mobileDevice, mobileDeviceAddress, db);
				}

				// The stored original request is what gets processed. The signed response only
				// proves possession of the key.
				dispatchAuthenticatedMessage((AsnMessage) pendingAuthentication.getChannel(), db);
				return;
			}

			String deviceData = " MobileDevice[DeviceModel:" + mobileDevice.getDeviceModel() + ",TypeId:" + mobileDevice.getMobileDeviceTypeId() + ",DateCreated:" + mobileDevice.getDateCreated() + ",ConsecAuthFails:" + mobileDevice.getConsecAuthFails() + ",OverallAuthFails:" + mobileDevice.getOverallAuthFails() + ",KeyChngAuthFails:" + mobileDevice.getKeyChngAuthFails() + ",publicKeyTypeId:" + mobileDevice.getPublicKeyTypeId() + ",deviceIndex:" + mobileDevice.getDeviceIndex() + ",savedInTEE:" + mobileDevice.getSavedInTEE() + ",osVersion:" + mobileDevice.getOsVersion() + ",appBuild:" + mobileDevice.getAppBuild() + "]";
			// Failures of a key-change request (type 22) count against the key-change limit; all
			// other failures count against the login limits.
			if (pendingAuthentication.getChannel().getTypeCode() == 22) {
				Logger.logError("Verification of signed challenge for key change failed. Wrong pwd provided by '" + secSignId + "'?" + deviceData);

				// handle failed by key exchange authentication
				handleFailedKeyExchange(secSignId, mobileDevice, "Verification of signed challenge for key change failed.", db);
			} else {
				Logger.logError("Verification of signed challenge failed. Wrong pwd provided by '" + secSignId + "'?" + deviceData);

				// handle failed authentication
				handleFailedAuth(secSignId, mobileDevice, "Verification of signed challenge failed.", db);
			}
		} else {
			// No reply is written for an unknown or already used challenge.
			Logger.logError("Unexpected challenge response received!");
		}
	}

	/**
	 * Dispatches messages from the specified authenticated client to the
	 * appropriate methods to process them.
	 * 
	 * @param requestMsg
	 *            request message object
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message already has been sent to the
	 *             client
	 */
	public void dispatchAuthenticatedMessage(AsnMessage requestMsg, Connection db)
			throws AuthSessionException {
		switch (requestMsg.getTypeCode()) {
		case 19:
			Logger.logTrace("Processing authenticated mobile device get-account-info message.");
			getAccountInfo(db);
			break;

		case 21:
			Logger.logTrace("Processing authenticated mobile device save-account-info message.");
			saveAccountInfo((UserDataMessage) requestMsg, db);
			break;

		case 22:
			Logger.logTrace("Processing authenticated mobile device save-new-public-key message.");
			saveNewPublicKey((KeyRegistrationInfo) requestMsg, db);
			break;

		case 23:
			Logger.logTrace("Processing authenticated mobile device verify-private-key message.");
			verifyPrivateKey();
			break;

		case 28:
			Logger.logTrace("Processing authenticated mobile device get-pending-session message.");
			getPendingSession((ServiceMessageTwo) requestMsg, db);
			break;

		case 30:
			Logger.logTrace("Processing authenticated mobile device authenticate-session message.");
			authenticateSession((SessionOsVersionRequest) requestMsg, db);
			break;

		case 31:
			Logger.logTrace("Processing authenticated mobile device deny-session message.");
			denySession((SessionNumberRequest) requestMsg, db);
			break;

		case 36:
			Logger.logTrace("Processing authenticated mobile device get-portal-sessions message.");
			getPortalSessions((TypedRequestA) requestMsg, db);
			break;

		case 38:
			Logger.logTrace("Processing authenticated mobile device close-portal-session message.");
			closePortalSession((SessionIdRequest) requestMsg, db);
			break;

		case 42:
			Logger.logTrace("Processing authenticated mobile device get-restoration-code message.");
			getRestorationCode();
			break;

		case 44:
			Logger.logTrace("Processing authenticated mobile device get-devices-of-ID message.");
			getDevicesOfId((ServiceMessageOne) requestMsg, db);
			break;

		case 48:
			Logger.logTrace("Processing authenticated mobile device enable-restoration message.");
			enableRestoration((SetEnabledRequest) requestMsg, db);
			break;

		case 50:
			Logger.logTrace("Processing authenticated mobile device delete-mobile-device message.");
			deleteMobileDevice((DeviceDeleteRequest) requestMsg, db);
			break;

		case 52:
			Logger.logTrace("Processing authenticated mobile device request-certificate message.");
			requestCertificate((KeyRegistrationRequest) requestMsg, db);
			break;

		case 54:
			Logger.logTrace("Processing authenticated mobile device get-signing-permission message.");
			getSigningPermission();
			break;

		case 58:
			Logger.logTrace("Processing authenticated mobile device get-portal-profile message.");
			getPortalProfile(db);
			break;

		case 65:
			Logger.logTrace("Processing authenticated mobile device resend-confirm-email message.");
			resendConfirmEmail(db);
			break;

		case 70:
			Logger.logTrace("Processing authenticated mobile device delete-secsignid message.");
			deleteSecSignId((AcknowledgeResponse) requestMsg, db);
			break;

		case 72:
			Logger.logTrace("Processing authenticated mobile device request-oids-authorization message.");
			requestOidcAuthorizationCode((ClaimListMessage) requestMsg, db);
			break;

		default:
			Logger.logError("Unknown message id: " + requestMsg.getTypeCode());
			sendResultCode(1);
			break;
		}
	}

	/**
	 * Takes care of handling a failed authentication attempt. This method will
	 * send an appropriate message to the mobile device reporting the
	 * authentication failure, lock the SecSign ID if there was a certain number
	 * of failed authentication attempts, etc.
	 * 
	 * @param secSignId
	 *            SecSignID object
	 * @param mobileDevice
	 *            MobileDevice object
	 * @param reason
	 *            description of the reason for the failed authentication
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error occurs while handling the failed attempt
	 */
	protected void handleFailedAuth(SecSignID secSignId, MobileDevice mobileDevice, String reason, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Failed authentication of mobile device with address " + mobileDeviceAddress.getHostAddress() + ".");

		// Get the organizations password policy to overcome the static
		// configuration limits.
		PinTanAdmin pwdPolicy = secSignIdServer.getPasswordPolicy(orgId, 4, db);
		int maxLocalFailures = pwdPolicy.getPinLockLimit() != null ? pwdPolicy.getPinLockLimit().intValue() : 10;
		int maxOverallFailures = pwdPolicy.getPinLockLimitOver() != null ? pwdPolicy.getPinLockLimitOver().intValue() : 30;
		// Worked numbers: limit 10 with 7 consecutive failures gives 10 - 7 = 3, and the decrement
		// below gives 2. The current failure is not stored yet, so it is counted by hand. With 9
		// stored failures the result is 0 and the ID is locked on this attempt.
		int continousRemaining = maxLocalFailures - mobileDevice.getConsecAuthFails().intValue();
		int overallRemaining = maxOverallFailures - mobileDevice.getOverallAuthFails().intValue();

		continousRemaining--;
		overallRemaining--;

		// The reply reports the smaller of the two budgets. Example: continuous 2 and overall 1
		// report 1.
		int remainingAttempts = Math.min(continousRemaining, overallRemaining);

		// Always inform the customer about a failed attempt.
		try {
			getAuditService().logAction(
					db,
					3350L,
					"Access to the SecSign ID '" + secSignId.getUserName() + "' denied:" + reason + " Remaining attempts: " + Integer.valueOf(remainingAttempts) + " Overall: " + Integer.valueOf(overallRemaining) + " Continuous: " + Integer.valueOf(continousRemaining),
					this.orgId);
		} catch (Exception e) {
			throw new AuthSessionException("Could not insert log message into DB, due to " + e.getMessage(), 10);
		}

		// Send a message about remaining attempts.
		if (continousRemaining <= 0 || overallRemaining <= 0) {
			// Lock the SecSign ID ...
			secSignIdServer.lockSecSignId(
					secSignId,
					null, null,
					mobileDeviceAddress,
					"Locked by SecSign ID Server because to many failed login attempts.",
					true, db);

			// ... and give the correct reason to the mobile device.
			RemainingAttemptsResponse result;
			// When both budgets run out at once, the continuous limit is reported (8). Code 9
			// means only the overall limit was reached.
			if (continousRemaining <= 0) {
				result = new RemainingAttemptsResponse(8, 0);
			} else {
				result = new RemainingAttemptsResponse(9, 0);
			}
			
			writeResult(result);
		} else {
			secSignIdServer.incrementFailedLoginCounts(secSignId, mobileDevice, mobileDeviceAddress, db);
			writeResult(new RemainingAttemptsResponse(5, remainingAttempts));
		}
	}

	/**
	 * Takes care of handling a failed authentication by key exchange attempt.
	 * This method will send an appropriate message to the mobile device
	 * reporting the authentication failure, lock the SecSign ID if there was a
	 * certain number of failed key exchange attempts, etc.
	 * 
	 * @param secSignId
	 *            SecSignID object
	 * @param static_mobileDevice
	 *            MobileDevice object static reference
	 * @param reason
	 *            description of the reason for the failed authentication
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error occurs while handling the failed attempt
	 */
	protected void handleFailedKeyExchange(SecSignID secSignId, MobileDevice static_mobileDevice, String reason, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Failed key exchange authentication for SecSign ID '" + secSignId.getUserName() + "'. Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");

		// get updated object of mobile device to have the correct KeyChngAuthFails counter
		MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignId, static_mobileDevice.getDeviceIndex().longValue(), db);

		// Get the organizations password policy to overcome the static
		// configuration limits.
		PinTanAdmin pwdPolicy = secSignIdServer.getPasswordPolicy(orgId, 4, db);
		// Worked numbers: with the default limit 5 and 4 stored key-change failures, 5 - 4 = 1,
		// and the decrement below gives 0, so this attempt locks the ID. The reload above supplies
		// the fresh counter this subtraction needs.
		int overallRemaining = (pwdPolicy.getPinLockLimitKeyE() != null ? pwdPolicy.getPinLockLimitKeyE().intValue() : 5) - mobileDevice.getKeyChngAuthFails().intValue();
		overallRemaining--;

		// Always inform the customer about a failed attempt.
		try {
			getAuditService().logAction(
					db,
					3350L,
					"Access to the SecSign ID '" + secSignId.getUserName() + "' denied:" + reason + "Remaining attempts: " + Integer.valueOf(overallRemaining),
					this.orgId);
		} catch (Exception e) {
			throw new AuthSessionException("Could not insert log message into DB, due to " + e.getMessage(), 10);
		}

		// Send a message about remaining attempts.
		if (overallRemaining <= 0) {
			// Lock the SecSign ID ...
			secSignIdServer.lockSecSignId(secSignId, null, null, mobileDeviceAddress, null, true, db);
			
			// Unlike handleFailedAuth, the key-change counter is incremented in both branches,
			// including when the ID is locked.
			secSignIdServer.incrementKeyChangeFailures(secSignId, static_mobileDevice, mobileDeviceAddress, db);

			// ... and give the correct reason to the mobile device.
			writeResult(new RemainingAttemptsResponse(10, 0));
		} else {
			secSignIdServer.incrementKeyChangeFailures(secSignId, static_mobileDevice, mobileDeviceAddress, db);
			writeResult(new RemainingAttemptsResponse(5, overallRemaining));
		}
	}

	//
	// SecSign ID Server Account creation messages
	//

	/**
	 * Creates a SecSign ID account. The SecSign ID data is taken from the
	 * specified request message.
	 * 
	 * @param msg
	 *            the create account request message with the SecSign ID data.
	 * @param db
	 *            the database connection to use
	 */
	private final void createAccount(DeviceRegistrationRequest msg, Connection db) throws SQLException, SecSignerException, ParseException, RestException, AuthSessionException {
		String userName = msg.getUserId();
		// The external or onboarding password arrives in the unique-device-name field of the
		// message.
		String externalPassword = msg.getUniqueDeviceName();
		byte[] publicKey = msg.getPublicKey();
		byte[] signedPublicKey = msg.getSignedPublicKey();
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logInfo("Creating a SecSign ID account for user ID '" + msg.getUserId() + "' requested from mobile device with address " + mobileDeviceAddress.getHostAddress() + ".");
		String onboardingPublicKey = null;
		
		OAuthClient oauthClient = getServerContext().getOAuthClient();
		List<LdapConnector> connectors = null;
		// Connectors are loaded only when at least one directory is active; null selects the mode
		// without LDAP. Active directories with no connector for use case 1 give an empty list,
		// which is answered with -1 below.
		if (!new ExtLdapDirService(getServerContext(), null).listActiveDirectories(this.orgId, db).isEmpty()) {
			connectors = new ExtLdapDirService(getServerContext(), null).getConnectorsForUseCase(1, this.orgId, db);
		}
	
		OnBoardingQrSession onBoardingRequest = null;
	
		// validate the temporary on boarding password if an OAuth client is configured
		if (null != oauthClient) {
			if (externalPassword == null) {
				Logger.logError("The user's temporary on boarding password / OAuth password is required to create a SecSign ID for him.");
				sendResultCode(301);
				return;
			}
			
			// Without a device label this is a new onboarding that needs a matching onboarding
			// session. With a label the session check is skipped.
			if (msg.getDeviceLabel() == null) {
				
				// The loop looks only at the first session: it stops after one pass whether the
				// password matched or not.
				List<OnBoardingQrSession> onboardingSessions = getServerContext().getSessionStore().getActiveSessionsByType(userName, 12, orgId, OnBoardingQrSession.class);
				
				boolean noSessions = onboardingSessions.isEmpty();
				if (!noSessions) {
					Logger.logTrace("Found " + onboardingSessions.size() + " Sessions for userID " + userName);
					// only the first session is checked
					for (OnBoardingQrSession onBSession : onboardingSessions) {
						onBoardingRequest = onBSession;
						Logger.logTrace("Found an Temp Pass onboarding session for SecSignID " +  
								onBoardingRequest.getSecSignId());
						// Check if provided password is correct
						if (externalPassword.equals(onBoardingRequest.getPassword())) {
							Logger.logVerbose("User's temporary on boarding password is correct.");
							// The pairing secret of the matched session is passed on to
							// createSecSignId.
							onboardingPublicKey = onBoardingRequest.getPairingSecret();
						} else {
							Logger.logWarning("User's temporary on boarding password is not correct.");
							sendResultCode(300);
							return;
						}
						break;
					}
				}
				
				// Stop if no onboarding session can be found for this userName with provided password
				if (noSessions || onBoardingRequest == null) {
					Logger.logError("Did not find onboarding session of a user with the Name '" + userName + "'.");
					sendResultCode(300);
					return;
				}
				
			} else {
				Logger.logVerbose("Restoring old ID");
			}
	
		} else if (null != connectors) {
			// if LDAP Connectors were configured, we need exactly one LDAP
			// connector to validate the password and to check group inclusion
			if (connectors.size() == 1) {
				LdapConnector connector = connectors.get(0);
	
				// validate password at external LDAP system
				if (externalPassword == null) {
					Logger.logError("The user's external LDAP password is required to create a SecSign ID for him.");
					sendResultCode(301);
					return;
				}
	
				try {
					// Validate password - throws an exception in case of error
					connector.validatePassword(userName, externalPassword);
					Logger.logVerbose("User's external LDAP password is correct during SecSign ID creation.");
				} catch (ServiceException e) {
					Logger.logError("Validation of the user's LDAP password during a SecSign ID creation failed." + e.getMessage());
					Logger.logException(e);
					sendResultCode(300);
					return;
				}
	
				ExtLdapUseCaseService ldapUseCaseSvc = new ExtLdapUseCaseService(getServerContext(), null);
				// Group membership is enforced only when the directory suits use case 6 and group
				// attributes are configured; otherwise a valid password is enough.
				if (ldapUseCaseSvc.isSuitableForUseCase(connector.getExtLdapDirId(), 6, db)) {
					String[] nestedGroupAttribs = connector.getNestedGroupAttributes();
	
					if (nestedGroupAttribs != null) {
						Logger.logTrace("Will only create the SecSign ID if the user is member of one of the groups '" + Arrays.toString(nestedGroupAttribs) + "' at the LDAP server '" + connector.getServerUrl() + "'.");
	
						boolean isMemberOfGroup = false;
	
						// Membership in any one group is enough. A lookup error for one group is
						// logged and the next group is tried; if every lookup fails, the reply is
						// 304.
						for (String group : nestedGroupAttribs) {
							try {
								isMemberOfGroup = connector.isUserInGroup(userName, null, group);
	
								if (isMemberOfGroup) {
									Logger.logTrace("The SecSign ID '" + userName + "' is member of group '" + group + "' at the LDAP server '" + connector.getServerUrl() + "'.");
									break;
								}
							} catch (Exception e) {
								Logger.logExceptionWithMessage(e, "Could not check if the user is member of the group '" + group + "' at the LDAP server '" + connector.getServerUrl() + "': " + e.getMessage());
							}
						}
	
						if (!isMemberOfGroup) {
							Logger.logError("Will not create a SecSign ID for the LDAP user '" + userName + "' since the user is not member of one of the required groups '" + Arrays.toString(nestedGroupAttribs) + "' at the LDAP server '" + connector.getServerUrl() + "'.");
							sendResultCode(304);
							return;
						}
					}
				}
			} else {
				Logger.logError("Found " + connectors.size() + " LDAP connectors for the use case SecSign ID creation. Only one is supported.");
				sendResultCode(-1);
				return;
			}
		} else {
			// A password sent when no external system is configured is rejected (302), not
			// ignored.
			if (externalPassword != null) {
				Logger.logError("The user's external password has been given for SecSign ID creation although the SecSign ID server is not configured to use an external OAuth nor LDAP server.");
				sendResultCode(302);
				return;
			}
		}
	
		try {
	
			UserConfig orgCfg = new UserConfigDao(getServerContext(), null).findConfig(this.orgId, db);
			
			PersonalUserData s2UserData = msg.getUserData();
			IdProfile idProfile = new IdProfile();
			idProfile.setFirstName( s2UserData.getFirstName() );
			idProfile.setLastName( s2UserData.getFamilyName() );
			idProfile.setEmailAddress( s2UserData.getEmailAddress() );
			idProfile.setDepartment( s2UserData.getUnusedText() );
			
			boolean isMobileLoginEnabled = false;
			String signature_image = null;
			String deviceName = msg.getDeviceLabel();
			Long quotaLimits = null;
			boolean isSynchronize = true;
			boolean automatically_verify_enhanced_targets = true;
			boolean automatically_create_restoration_support = false;
			
			boolean isOneDeviceSecSignIDAllowed = orgCfg.getOneMobDevicePerUsr();
			
			// This block applies only to new onboardings; a request with a device label passes.
			if (orgCfg.getBlockOnMobDevices() && deviceName == null) {
				Logger.logWarning("Cannot create a SecSign ID account for User ID '" + userName + 
						"' (Key ID = " + Integer.valueOf(msg.getKeyId()) + ") because option 'blockonmobiledevices' " +
						"is on!");
				sendResultCode(101);
				return;
			}
			
			// Create the SecSign ID
			final UserOrigin userOrigin = new UserOrigin(SessionOrigin.APP, msg.getDeviceType());
			final int languageId = LanguageDao.getLanguageId(msg.getLanguage());
			long deviceIndex = secSignIdServer.createSecSignId(
					userName, signature_image, deviceName, 
					msg.getPublicKeyType(), mobileDeviceAddress, msg.getKeyId(), msg.getDeviceModel(), 
					msg.getDeviceType(), msg.getOsVersion(), languageId, msg.getCreatedByApp(), 
					quotaLimits, idProfile,
					isMobileLoginEnabled, publicKey, signedPublicKey, msg.getDeviceIdHash(), msg.getDeviceToken(),
					msg.getTokenType(), msg.getSavedInTee(), automatically_verify_enhanced_targets,
					automatically_create_restoration_support, isOneDeviceSecSignIDAllowed, null, onboardingPublicKey, isSynchronize,
					msg.getRegistrationInfo(), null, userOrigin, orgId, db);
			Logger.logTrace("Account for User ID '" + userName + "' (Key ID = " + Integer.valueOf(msg.getKeyId()) + " DeviceIndex=" + deviceIndex + ") created.");
			
			// An empty address is only warned about. It is still non-null, so it counts as a sent
			// address below and replaces the profile address.
			if (msg.getEmailAddress() != null && msg.getEmailAddress().isEmpty()) {
				Logger.logWarning("Email Address is set in CreateAccountMsg but empty.");
			}
			
			if (msg.getEmailAddress() == null && Boolean.TRUE.equals(msg.getActivateRestore())) {
				Logger.logWarning("Email Address is not set in CreateAccountMsg but activateRestore is set to true. This combination is not possible.");
			}
			
			String restorationCode = null;
			// The profile and restoration step runs when the organisation activates restoration
			// automatically or the app sent an address.
			if (orgCfg.getActivateRestoratn() || msg.getEmailAddress() != null) {
				String logReason = "";
				if (orgCfg.getActivateRestoratn()) {
					logReason = " because automatically activation restoration is enabled by user config for org '" + orgCfg.getOrgId() + "'.";
				} else if (msg.getEmailAddress() != null) {
					logReason = " because the app has sent an email address (" + msg.getEmailAddress() + ") to the server.";
				}
				Logger.logTrace("Activating Restoration and Updating ID Profile for " + userName + logReason);
				SecSignID foundSecSignIdObj = findSecSignId(msg.getUserId(), true, db);
				IdProfile modileAppIdProfile = secSignIdServer.getIdProfile(foundSecSignIdObj, db);
				if (modileAppIdProfile == null) {
					Logger.logError("Could not get account/profile information.");
					sendResultCode(-1);
				} else {
					Logger.logTrace("Updating ID Profile for email address '" + (msg.getEmailAddress() != null ? msg.getEmailAddress() : modileAppIdProfile.getEmailAddress()) + "'");
					modileAppIdProfile.setEmailAddress(msg.getEmailAddress() != null ? msg.getEmailAddress() : modileAppIdProfile.getEmailAddress());
					InetAddress client_sign_ca_cert = null;
					String portal_user_id = null;
					InetAddress requestAddress = getRequestAddress();
					secSignIdServer.updateIdProfile(foundSecSignIdObj, mobileDeviceAddress, client_sign_ca_cert, portal_user_id, requestAddress, 
							"SecSign App", modileAppIdProfile, isMobileLoginEnabled, true, null, isSynchronize, db);
					
					// Inside this block either auto-activation is on or the app sent an address.
					// With auto-activation off the address is therefore non-null, and the test
					// reduces to this: skip when a device label was sent or activateRestore is
					// FALSE. A null activateRestore counts as yes and is never unboxed here,
					// because the && short-circuits. With auto-activation on, restoration is
					// always activated, even when a device label was sent.
					if (!orgCfg.getActivateRestoratn()
							&& (deviceName != null || (msg.getEmailAddress() == null || msg.getActivateRestore() != null) && (msg.getEmailAddress() == null || !msg.getActivateRestore()))) {
						if (deviceName != null) {
							Logger.logTrace("Restoration already activated for " + userName + ", only updating user profile.");
						} else {
							Logger.logTrace("Not Activating Restoration for " + userName + ", only updating user profile.");
						}
					} else {
						Logger.logTrace("Activating Restoration for " + userName);
						
						// Generate and return a valid restoration code
						restorationCode = secSignIdServer.setRestorationEnabled(userName, this.orgId, true, null != oauthClient, null, mobileDeviceAddress, isSynchronize, db);
					}
				}
			}
			
			// Successfully created the SecSignID with the given name.
			DeviceRestoreRequest response = new DeviceRestoreRequest(0, deviceIndex);
			response.setRestoreCode(restorationCode);
						
			SecSignID secSignId = findSecSignId(msg.getUserId(), true, db);
			MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignId, deviceIndex, db);
			
			// This 32-byte token is stored for the new device and returned to the app. The
			// messages that carry an auth token instead of a challenge response check it with
			// isAuthTokenValid.
			byte[] authToken = new byte[32];
			RequestContext.getRandom().nextBytes(authToken);
			secSignIdServer.storeAuthToken(mobileDevice, authToken, db);
			
			response.setAuthToken(authToken);
	
			// add users to all WebAccess groups
			// - dont add the user if he has logged in with an AccessPass
			boolean hasOnlyAccessPass = false;
			UserGroupLoginBl grpLoginBl = new UserGroupLoginBl(getServerContext());
			List<String> securedGroups = new LinkedList<>();
			List<UserGroup> userGroups = grpLoginBl.getUserGroupsByLoginType(null, orgId, db, Long.valueOf(1));
			List<GrpLoginMethod> methodList = grpLoginBl.getGroupLoginMethods("DASHBOARD", userName, null, null, this, orgId, db);
			for (GrpLoginMethod loginMet : methodList) {
				if (1 == loginMet.getLoginTypeId().intValue() || 3 == loginMet.getLoginTypeId().intValue()) {
					hasOnlyAccessPass = true;
					break;
				}
			}
			for (UserGroup userGrp : userGroups) {
				securedGroups.add(userGrp.getName());
			}
			
			// Append Groups
			if (!securedGroups.isEmpty() && !hasOnlyAccessPass) {
				final Long userId = secSignId.getUserIdId();
				String[] current = new UserGroupDao(getServerContext(), null).findNames(userId, this.orgId, false, db);
				// The group names of login type 1 are appended to the user's current groups.
				// Example: current ["a","b"] and secured ["c"] give ["a","b","c"]. Names already
				// present are not filtered out.
				String[] grps = Arrays.copyOf(current, current.length + securedGroups.size());
				for (int i = 0; i < securedGroups.size(); i++) {
					String groupName = securedGroups.get(i);
					grps[current.length + i] = groupName;
				}
	
				UpdateUserRoleRequest addToGroupReq = new UpdateUserRoleRequest();
				addToGroupReq.setUserId(userId.longValue());
				addToGroupReq.setRoles(grps);
				addToGroupReq.setOrgId(orgId);
				
				UserRoleDao accessGrpAdder = new UserRoleDao(getServerContext(), null);
				try {
					accessGrpAdder.updateUserRoles(db, addToGroupReq);
				} catch (Exception e) {
					String err = "Failed to assign the new SecSign ID to the usergroups for accessPass-only logins!";
					Logger.logError(err);
					Logger.logExceptionWithMessage(e, err);
					sendResultCode(-1);
					return;
				}
			}
	
			// Complete SAML Federation user linking
			SamlUserLink ls = SamlUserLink.find(userName, orgId, getServerContext());
			if (ls != null) {
				if (ls.getProvider() != null) {
					try {
						ls.getProvider().linkUser(userName, getServerContext(), null, db);
					} catch (DatabaseException | ServiceException | SQLException e) {
						Logger.logException(e);
						final String message = "Could not link the new secSignID: " + userName + "' with the LDAP user '" + ls.getProviderName() + "'";
						Logger.logError(message + ": " + e.getMessage());
						throw new RestException(message);
					}
				} else {
					String message = "Could not link the new secSignID '" + userName + "' with the LDAP user '" + ls.getProviderName() + "'. No SamlUtility found.";
					Logger.logError(message);
					throw new RestException(message);
				}
			}
			
			// Check if an eID identification is required
			SecSignID createdSecSignId = findSecSignId(msg.getUserId(), false, db);
			if (isEidIdentRequired(createdSecSignId, db)) {
				Logger.logInfo("An eID identification is required for this user");
				String sessionId = msg.getTcTokenUrl();
				if (sessionId == null) {
					throw new AuthSessionException("The SecSign ID app has sent no TC Token URL for the required eID ident.", 14);
				}
				// extract requested sessionId from tcTokenURL
				java.net.URL tcUrl;
				try {
					tcUrl = new java.net.URL(sessionId);
				} catch (MalformedURLException e) {
					Logger.logException(e);
					throw new RestException("Can't get Server Session from TC Token URL for the required eID flow.");
				}
				// The first query parameter starting with "eidSessionId" or "state" wins, in query
				// order, and its value after the first "=" is the session ID. Example:
				// "a=1&state=xyz" gives "xyz".
				String queries[] = tcUrl.getQuery().split("&");
				String sessionEqualityTerm = null;
				for (String queryEquality : queries) {
					if (queryEquality.startsWith("eidSessionId")) {
						sessionEqualityTerm = queryEquality;
						break;
					}
					if (queryEquality.startsWith("state")) {
						sessionEqualityTerm = queryEquality;
						break;
					}
				}
				if (sessionEqualityTerm == null) {
					throw new AuthSessionException("The SecSign ID app has sent no valid TC Token URL for the required eID ident.", 14);
				}
				String eidSessionId = sessionEqualityTerm.split("=")[1];
				ServerSession baseSession = RequestContext.getInstance().getSessionStore().getSession(eidSessionId, this.orgId);
				if (baseSession == null) {
					throw new AuthSessionException("Session " + eidSessionId + " does not exist.", 14);
				}
	
				if (!(baseSession instanceof EidServerSession)) {
					throw new AuthSessionException("Session " + eidSessionId + " is not of type EidServerSession but " + baseSession.getClass(), 14);
				}
	
				EidServerSession currentSession = (EidServerSession) baseSession;
				// Check that it is the correct UserName
				if (!currentSession.getUserIdentity().equalsIgnoreCase(msg.getUserId())) {
					throw new AuthSessionException("Session " + eidSessionId + " has username " + currentSession.getUserIdentity() + " but the CreateAccountMsg contains username " + msg.getUserId(), 14);
				}
	
				// Check that the requested eid status is successful
				if (currentSession.getState() != EidSessionState.SUCCESSFUL) {
					throw new AuthSessionException("Session " + eidSessionId + " has state " + currentSession.getState() + " but should be successful instead.", 14);
				}
	
				EidData eidData = currentSession.getIdentityAttributes();
				// Check that required eID Attributes are set
				if (eidData.getFamilyNames() == null || eidData.getGivenNames() == null) {
					throw new AuthSessionException("The required attributes are not set in the eID response.", 14);
				}
	
				// save current eIDServerSession data to Profile.
				InetAddress client_sign_ca_cert = null;
				String portal_user_id = null;
				InetAddress requestAddress = getRequestAddress();
				IdProfile eidProfile = secSignIdServer.getIdProfile(createdSecSignId, db);
				eidProfile.setFirstName(eidData.getGivenNames());
				eidProfile.setLastName(eidData.getFamilyNames());
				// Marking the profile as verified makes isEidIdentRequired return false for this
				// ID from now on.
				eidProfile.setIdentityVerified(Boolean.TRUE);
				secSignIdServer.updateIdProfile(createdSecSignId, mobileDeviceAddress, client_sign_ca_cert, portal_user_id, requestAddress, 
						"SecSign App", eidProfile, false, false, null, isSynchronize, db);
			}
			
			writeResult(response);
			
		} catch (AuthSessionException e) {
			Logger.logError("Creating a new account failed due to: " + e.getMessage());
	
			// Map the AuthSessionException to a MessageStatus error
			int status;
			// AuthSessionException codes map to app result codes; eID errors (code 14) and all
			// unlisted codes become -1.
			switch (e.getErrorCode()) {
			case 1:
				status = 20;
				break;
			case 21:
				status = 5;
				break;
			case 29:
				status = 103;
				break;
			case 30:
				status = 105;
				break;
			case 31:
				status = 106;
				break;
			case 35:
				status = 40;
				break;
			default:
				status = -1;
				break;
			}
			sendResultCode(status);
			throw e;
		}
	
		// call the registration callback for on boarding with temp pass
		if (onBoardingRequest != null) {
			SecSignID secSignId = findSecSignId(msg.getUserId(), false, db);
			if (secSignId != null) {
				final MobileDevice[] devices = secSignIdServer.getMobileDevices(secSignId, (Long) null, db);
				String hash_ID = "";
				if (devices != null && devices.length > 0) {
					hash_ID = Base64Codec.encode(Base64Codec.decode(devices[0].getDeviceIdHash().getBytes()));
				}
								
				sendRegistrationCallback(onBoardingRequest.getPairingSecret(), onBoardingRequest.getPairingUrl(), hash_ID);
			}
		}
	}

	/**
	 * Posts the user ID and device ID of a newly registered device to the
	 * callback URL in a separate thread.
	 */
	private final void sendRegistrationCallback(final String userId, final String callbackUrl, final String deviceId) {
		if (callbackUrl != null) {
			new Thread() {
				@Override
				public void run() {
					setName("SecSignID-RegistrationCallback-" + ThreadNameUtil.getThreadName(this));
					try {
						Map body = new HashMap<>();
						body.put("userId", userId);
						body.put("deviceId", deviceId);
						
						String jsonData = Json.toJson(body, false, false);
						byte[] data = jsonData.getBytes();
						
						Map headers = new HashMap<>();
						headers.put("Accept", "application/json");
	
						int maxRetries = 3;
						int connectTimeout = Integer.MAX_VALUE;
						
						SecureRandomSource random = new SecureRandomSource(RequestContext.getRandom());
						TlsClientSessionCache httpClient = new TlsClientSessionCache(random);
						
						// A web server port above 0 enables TLS client authentication for the
						// callback.
						final boolean tlsClientAuth = getServerContext().getSettings().getWebServerPort() > 0; 
						if (tlsClientAuth) {
							httpClient.setHandler(getServerContext().getTlsServer().getTicketDecryptor(null));
						}
						
						Logger.logTrace("Calling SecSign ID Registration Callback with URL " + callbackUrl + " and request body " + jsonData + " and " + (tlsClientAuth ? "" : "no ") + "TLS client authentication");
						
						SocketHttpConnection conn = new SocketHttpConnection(
								callbackUrl, 
								"POST", 
								httpClient, 
								maxRetries, 
								connectTimeout, 
								null, 
								true, 
								10 * 1000, 
								headers, 
								data, 
								"application/json", 
								false);
						
						conn.sendRequest();
						DocumentContent response = conn.getResponse(false);
						int statusCode = conn.getStatusCode();
						// Only status 200 counts as success; any other code is logged as an error,
						// and nothing is reported back to the app, which has already received its
						// reply.
						if (statusCode == 200) {
							Logger.logTrace("Successfully called registration callback");
						} else {
							Logger.logError("Registration Callback returned error code " + statusCode + " with Result: " + new String(response.getContent(), StandardCharsets.UTF_8));
						}
					
					} catch (Exception e) {
						Logger.logException(e);
						Logger.logError("There was an error calling the registration callback: " + e.getMessage());
					}
				}
			}.start();
		}
	}
	
	/** 
	 * Sends a http post request to the callback url of an authentication request.
	 * Will call the authentication callback only if the request carries a transaction ID and a callback URL.
	 * @param authRequest A queued request
	 */
	private final void sendAuthenticationCallback(final AuthSession authRequest) {
		// The callback runs only when the session carries exactly four parameters: [0] the
		// TransactionId key name, [1] its value, [2] the CallbackURL key name and [3] the URL. Any
		// other shape is silently skipped.
		if (authRequest != null && authRequest.getParameters() != null && authRequest.getParameters().size() == 4
				&& ((String) authRequest.getParameters().get(0)).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId")
				&& ((String) authRequest.getParameters().get(2)).equals("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL")) {
			// The callback runs on its own thread, so the app's reply does not wait for the remote
			// endpoint. Failures are only logged.
			new Thread() {
				@Override
				public void run() {
					setName("SecSignID-AuthenticationCallback-" + ThreadNameUtil.getThreadName(this));
					final String callbackUrl = (String) authRequest.getParameters().get(3);
					if (callbackUrl != null) {
						try {							
							Map headers = new HashMap<>();
							headers.put("Accept", "application/json");
		
							int maxRetries = 3;
							int connectTimeout = Integer.MAX_VALUE;
							
							SecureRandomSource random = new SecureRandomSource(RequestContext.getRandom());
							TlsClientSessionCache httpClient = new TlsClientSessionCache(random);
							
							final boolean tlsClientAuth = getServerContext().getSettings().getWebServerPort() > 0; 
							if (tlsClientAuth) {
								httpClient.setHandler(getServerContext().getTlsServer().getTicketDecryptor(null));
							}
							
							Logger.logTrace("Calling SecSign ID Authentication Callback with URL " + callbackUrl + " and " + (tlsClientAuth ? "" : "no ") + "TLS client authentication");
							SocketHttpConnection conn = new SocketHttpConnection(
									callbackUrl, 
									"POST", 
									httpClient, 
									maxRetries, 
									connectTimeout, 
									null, 
									true, 
									10 * 1000, 
									headers, 
									null, 
									"application/json", 
									false);
							
							conn.sendRequest();
							DocumentContent response = conn.getResponse(false);
							final int statusCode = conn.getStatusCode();
							// Only status 200 counts as success; any other code, 2xx included, is
							// logged as an error.
							if (statusCode == 200) {
								Logger.logTrace("Successfully called authentication callback");
							} else {
								Logger.logError("Authentication Callback returned error code " + statusCode + " with Result: " + new String(response.getContent(), StandardCharsets.UTF_8));
							}
						
						} catch (Exception e) {
							Logger.logException(e);
							Logger.logError("There was an error calling the authentication callback: " + e.getMessage());
						}
					} else {
						Logger.logTrace("AuthSession has no callbackUrl set, wont call the authentication callback");
					}
				}
			}.start();					
		}
	}
	
	/**
	 * Sends information about a pending session to the mobile device.
	 * @param msg the get pending session request message
	 * @param db the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getPendingSession(ServiceMessageTwo msg, Connection db) throws AuthSessionException {
		if (secSignId != null) {
			SessionLookupResult result = secSignIdServer.getPendingSession(secSignId.getUserName(), this.orgId, db);
			final AuthSession pendingSession = result.getSession();
			// A failed lookup is answered with the status message in a PriorityCodeMessage, not
			// with a result code.
			if (result.isError()) {
				PriorityCodeMessage pendingSessionInfo = new PriorityCodeMessage();
				pendingSessionInfo.setPriorityCode(result.getStatusMessage());
				writeResult(pendingSessionInfo);
			} else if (pendingSession != null) {
				Logger.logTrace("State of session " + pendingSession.getId() + " is "
						+ AuthSessionStateNames.getSessionStateName(pendingSession.getState()));
				boolean isSessionPending;
				synchronized (pendingRequestsOf(orgId)) {
					isSessionPending = pendingSession.isInState(1, 7) || pendingSession.getState() == 7;
				}
				if (isSessionPending) {
					try {
						PassCreationMessage pcMsg = new PassCreationMessage(0, pendingSession);						
						pcMsg.setPassIconPngData(pendingSession.getPassIconData());
						// The three decoy icons follow the pass icon cyclically. Example: icon
						// index 2 with 5 icons gives decoys 3, 4 and 0. They all differ from the
						// pass icon only while the icon count is at least 4; with 3 icons the
						// third decoy equals the pass icon.
						int idxIcon = (pendingSession.getIconIndex() + 1) % AuthSession.getIconCount();
						pcMsg.setOtherIcon1PngData(AuthSession.getIcon(idxIcon));
						idxIcon = (idxIcon + 1) % AuthSession.getIconCount();
						pcMsg.setOtherIcon2PngData(AuthSession.getIcon(idxIcon));
						pcMsg.setOtherIcon3PngData(AuthSession.getIcon((idxIcon + 1) % AuthSession.getIconCount()));
						pcMsg.setServiceName(pendingSession.getServiceName() == null ? "" : pendingSession.getServiceName());
						pcMsg.setServiceAddress(pendingSession.getServiceAddress() == null ? "" : pendingSession.getServiceAddress().getHostAddress());
						pcMsg.setTransactionMetaInfo(pendingSession.getTransactionMetaInfo());
						
						ConfirmationDialog confirmationDialog = pendingSession.getConfirmationDialog();
						
						// If a confirmationDialog was found, translate it to the language of the request
						if (confirmationDialog != null) {
							// A confirmation dialog overrides the texts in the request's language.
							// Its transaction ID is used, else its service address; its pass icon
							// is used if present. The service address field then gets the dialog's
							// service name.
							int languageId = LanguageDao.getLanguageId(msg.getLanguage());
							if (confirmationDialog.getTransactionId(languageId) != null) {
								pcMsg.setTransactionId(confirmationDialog.getTransactionId(languageId));
							} else if (confirmationDialog.getServiceAddress(languageId) != null) {
								pcMsg.setTransactionId(confirmationDialog.getServiceAddress(languageId));
							}
							if (confirmationDialog.getPassIconData(languageId) != null) {
								pcMsg.setPassIconPngData(confirmationDialog.getPassIconData(languageId));
							}
							
							pcMsg.setServiceAddress(confirmationDialog.getServiceName());
						}
						
						// Each fetch of a pending session stores a fresh token for the
						// authenticated device. Approving, denying or checking without a challenge
						// response must then present this token.
						MobileDevice device = secSignIdServer.getMobileDevice(secSignId, this.deviceIndex.longValue(), db);
						// create a new auth token and store it for the device
						byte[] authToken = new byte[32];
						RequestContext.getRandom().nextBytes(authToken);
						secSignIdServer.storeAuthToken(device, authToken, db);
						pcMsg.setAuthToken(authToken);
						
						writeResult(pcMsg);
					} catch (IOException ex) {
						// Icons that cannot be loaded lead to -1 instead of the pass data.
						sendResultCode(-1);
						Logger.logTrace("Could not load pass icon data.");
					}
				} else {
					sendResultCode(22);
					Logger.logTrace("No session pending for SecSign ID '" + secSignId.getUserName() + "'.");
				}
			} else {
				sendResultCode(22);
				Logger.logTrace("No session pending for SecSign ID '" + secSignId.getUserName() + "'.");
			}
		} else {
			sendResultCode(21);
			Logger.logTrace("No SecSign ID '" + secSignId.getUserName() + "' found.");
		}
	}

	//
	// SecSign ID Server account access messages
	//

	/**
	 * Finds and approves the specified authentication session using the auth token of the device.
	 * @param req the authenticate session request message
	 * @param db database connection for current user
	 * @throws AuthSessionException thrown if an error happens while updating the auth session.
	 */
	private final void authenticateSessionNoCr(DeviceAuthRequest req, Connection db) throws AuthSessionException {
		try {
			long sessionNo = req.getSessionId();
			AuthSession pendingSession = secSignIdServer.getSession(sessionNo, this.orgId);
			// A missing session or token throws code 10, so the app gets -1.
			if (pendingSession == null || req.getAuthToken() == null) {
				throw new AuthSessionException("AuthSession or AuthToken is null", 10);
			}
	
			SecSignID secSignID = findSecSignId(req.getUserId(), true, db);
			MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignID, req.getDeviceIndex(), db);
			int status;
			// The session's SecSign ID is compared with the request's user ID ignoring case, and
			// the device's auth token must be valid. Either failure gives 34, so the app cannot
			// tell which one failed.
			if ((pendingSession.getSecSignId().equalsIgnoreCase(req.getUserId())) && AuthSessionService.isAuthTokenValid(mobileDevice, req.getAuthToken())) {
				InetAddress mobileDeviceAddress = getRemoteAddress();
				Logger.logInfo("Authenticating session " + Long.valueOf(sessionNo) + " for " + pendingSession.getSecSignId() + "'. " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");
	
				if (secSignIdServer.authenticateSession(sessionNo, mobileDeviceAddress, secSignID, mobileDevice, db)) {
					status = 0;
					
					// Store os version
					String currentOSVersion = req.getOsVersion();
					if (currentOSVersion != null) {
						final MobileDeviceDao mobileDds = new MobileDeviceDao(getServerContext(), null);
						final MobileDevice filerMobDev = new MobileDevice();
						filerMobDev.setAuthTokenUpdateDate(mobileDevice.getAuthTokenUpdateDate());
						
						final MobileDevice updateMobDev = new MobileDevice();
						updateMobDev.setOsVersion(currentOSVersion);
						
						// Only positive build numbers and known language IDs are stored. With no
						// OS version in the request, nothing about the device is updated.
						if (req.getAppBuildNumber() > 0L) {
							updateMobDev.setAppBuild(Long.valueOf(req.getAppBuildNumber()));
						}
						int languageId = LanguageDao.getLanguageId(req.getLanguage());
						if (languageId > 0) {
							updateMobDev.setLanguageId(Long.valueOf(languageId));
						}
						try {
							mobileDds.update(updateMobDev, filerMobDev, db);
						} catch (Exception e) {
							Logger.logException(e);
							throw new AuthSessionException(
								"Data base error when storing the os version for the SecSign ID with the name '"
									+ mobileDevice.getSecSignId().getUserName() + "': " + e.getMessage(),
								10);
						}
					}
				} else {
					Logger.logTrace("Could not authenticate the auth session");
					status = sessionResultCode(pendingSession);
				}
			} else {
				status = 34;
			}
			
			sendResultCode(status);
			
			Logger.logTrace("Session authentication result code = " + ResultCodeResponse.errorMessage(status) + "(" + status + ")");
			
			// The callback fires for every outcome, including denials and failures, once the
			// result code has been sent.
			sendAuthenticationCallback(pendingSession);
			
		} catch (AuthSessionException e) {
			Logger.logError("Could not authenticate session, due to: " + e.getMessage());
			int status;
			// Code 5 means no SecSign ID was found for the session and maps to 30; all others map
			// to -1.
			if (e.getErrorCode() == 5) {
				// No SecsignID found for Session detected
				status = 30;
			} else {
				status = -1;
			}
			sendResultCode(status);
			throw e;
		}
	}

	/**
	 * Finds and approves the specified authentication session for the
	 * authenticated SecSign ID.
	 * @param req the authenticate session request message
	 * @param db database connection for current user
	 * @throws AuthSessionException thrown if an error happens while updating the auth session.
	 */
	private final void authenticateSession(SessionOsVersionRequest req, Connection db) throws AuthSessionException {
		try {
			long sessionNumber = req.getSessionId();
			AuthSession pendingSession = secSignIdServer.getSession(sessionNumber, this.orgId);
			int status;
			// A missing session is reported as 30 through sessionResultCode.
			if (pendingSession == null) {
				status = sessionResultCode(pendingSession);
			} else if (pendingSession.getSecSignId().equals(this.secSignId.getUserName())) {
				InetAddress mobileDeviceAddress = getRemoteAddress();
				Logger.logInfo("Authenticating session " + Long.valueOf(sessionNumber) + " for " + pendingSession.getSecSignId() + "'. " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");
	
				MobileDevice mobileDevice = secSignIdServer.getMobileDevice(this.secSignId, this.deviceIndex.longValue(), db);
				
				if (secSignIdServer.authenticateSession(sessionNumber, mobileDeviceAddress, this.secSignId, mobileDevice, db)) {
					status = 0;
					
					// Store os version
					String currentOSVersion = req.getOsVersion();
					if (currentOSVersion != null) {
						final MobileDeviceDao mobileDds = new MobileDeviceDao(getServerContext(), null);
						final MobileDevice filerMobDev = new MobileDevice();
						filerMobDev.setAuthTokenUpdateDate(mobileDevice.getAuthTokenUpdateDate());
						
						final MobileDevice updateMobDev = new MobileDevice();
						updateMobDev.setOsVersion(currentOSVersion);
						// Only positive build numbers and known language IDs are stored. With no
						// OS version in the request, nothing about the device is updated.
						if (req.getAppBuildNumber() > 0L) {
							updateMobDev.setAppBuild(Long.valueOf(req.getAppBuildNumber()));
						}
						int languageId = LanguageDao.getLanguageId(req.getLanguage());
						if (languageId > 0) {
							updateMobDev.setLanguageId(Long.valueOf(languageId));
						}
						
						try {
							mobileDds.update(updateMobDev, filerMobDev, db);
						} catch (Exception e) {
							Logger.logException(e);
							throw new AuthSessionException(
								"Data base error when storing the os version for the SecSign ID with the name '"
									+ mobileDevice.getSecSignId().getUserName() + "': " + e.getMessage(),
								10);
						}
					}
				} else {
					Logger.logTrace("Could not authenticate the auth session");
					status = sessionResultCode(pendingSession);
				}
			} else {
				status = 34;
			}
			sendResultCode(status);
			Logger.logTrace("Session authentication result code = " + ResultCodeResponse.errorMessage(status) + "(" + status + ")");
			
			// The callback fires for every outcome once the result code has been sent.
			sendAuthenticationCallback(pendingSession);
			
		} catch (AuthSessionException e) {
			Logger.logError("Could not authenticate session, due to: " + e.getMessage());
			int status;
			if (e.getErrorCode() == 5) {
				// No SecsignID found for Session detected
				status = 30;
			} else {
				status = -1;
			}
			sendResultCode(status);
			throw e;
		}
	}

	/**
	 * Denies the specified session using the auth token of the device.
	 * 
	 * @param request
	 *            deny session request message
	 * @param db
	 *            the database connection to use
	 * @throws AuthSessionException
	 *             if an error occurs while updating the session status.
	 */
	private final void denySessionNoCr(SessionDeviceAuthRequest request, Connection db) throws AuthSessionException {
		// get mobile device's address
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Mobile device with address " + mobileDeviceAddress.getHostAddress() + " denied a session.");
	
		try {
			long authSessionId = request.getSessionId();
			AuthSession pendingSession = secSignIdServer.getSession(authSessionId, this.orgId);
			
			// A missing session or token throws code 10, so the app gets -1.
			if (pendingSession == null || request.getAuthToken() == null) {
				throw new AuthSessionException("AuthSession or AuthToken is null", 10);
			}
			
			SecSignID secSignID = findSecSignId(request.getUserId(), true, db);
			MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignID, request.getDeviceIndex(), db);
			int status;
			// The session's SecSign ID is compared with the request's user ID ignoring case, and
			// the token must be valid. Either failure gives 34.
			if ((pendingSession.getSecSignId().equalsIgnoreCase(request.getUserId())) && AuthSessionService.isAuthTokenValid(mobileDevice, request.getAuthToken())) {
				Logger.logInfo("Denying session " + authSessionId + " for " + pendingSession.getSecSignId() + "'.");
	
				if (secSignIdServer.denySession(authSessionId, secSignID, mobileDevice, mobileDeviceAddress, db)) {
					status = 0;
				} else {
					Logger.logTrace("Could not deny the auth session");
					status = sessionResultCode(pendingSession);
				}
			} else {
				status = 34;
			}
			sendResultCode(status);
			Logger.logTrace("Session denial result code = " + ResultCodeResponse.errorMessage(status) + "(" + status + ")");
			
			// The callback fires for every outcome once the result code has been sent.
			sendAuthenticationCallback(pendingSession);
			
		} catch (AuthSessionException e) {
			Logger.logError("Could not deny session, due to: " + e.getMessage());
			int status;
			if (e.getErrorCode() == 5) {
				// No SecsignID found for Session detected
				status = 30;
			} else {
				status = -1;
			}
			sendResultCode(status);
			throw e;
		}
	}

	/**
	 * Denies the specified session for the authenticated SecSign ID.
	 * 
	 * @param req
	 *            session number request message
	 * @param db
	 *            the database connection to use
	 * @throws AuthSessionException
	 *             if an error occurs while updating the session status.
	 */
	private final void denySession(SessionNumberRequest req, Connection db) throws AuthSessionException {
		// get mobile device's address
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Mobile device with address " + mobileDeviceAddress.getHostAddress() + " denied a session.");

		try {
			long authSessionId = req.getSessionId();
			AuthSession pendingSession = secSignIdServer.getSession(authSessionId, this.orgId);
			int status;
			if (pendingSession == null) {
				status = sessionResultCode(pendingSession);
			} else if (pendingSession.getSecSignId().equals(secSignId.getUserName())) {
				Logger.logInfo("Denying session " + authSessionId + " for " + pendingSession.getSecSignId() + "'.");
	
				MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignId, this.deviceIndex.longValue(), db);
				if (secSignIdServer.denySession(authSessionId, secSignId, mobileDevice, mobileDeviceAddress, db)) {
					status = 0;
				} else {
					Logger.logTrace("Could not deny the auth session");
					status = sessionResultCode(pendingSession);
				}
			} else {
				status = 34;
			}
			sendResultCode(status);
			Logger.logTrace("Session denial result code = " + ResultCodeResponse.errorMessage(status) + "(" + status + ")");
			
			sendAuthenticationCallback(pendingSession);
			
		} catch (AuthSessionException e) {
			Logger.logError("Could not deny session, due to: " + e.getMessage());
			int status;
			if (e.getErrorCode() == 5) {
				// No SecsignID found for Session detected
				status = 30;
			} else {
				status = -1;
			}
			sendResultCode(status);
			throw e;
		}

	}

	/**
	 * Maps the state of a session that could not be processed to a result code.
	 */
	private static int sessionResultCode(AuthSession pendingSession) {
		// No session maps to 30. States 2 and 3 map to 31, 5 to 32, 6 to 33, and every other state
		// to 36.
		if (pendingSession == null) {
			return 30;
		}

		switch (pendingSession.getState()) {
		case 2:
		case 3:
			return 31;
		case 5:
			return 32;
		case 6:
			return 33;
		default:
			return 36;
		}
	}

	/**
	 * Sends the personal data of the authenticated SecSign ID.
	 * 
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getAccountInfo(Connection db) throws AuthSessionException {
		if (secSignId != null) {
			UserDataContainer response = new UserDataContainer(0);

			IdProfile modileAppIdProfile = secSignIdServer.getIdProfile(secSignId, db);
			if (modileAppIdProfile == null) {
				Logger.logError("Could not get account/profile information.");
				sendResultCode(-1);
			} else {
				Integer apiversion = 1000;
				response.setUserData(new PersonalUserData(apiversion, modileAppIdProfile.getFirstName(), modileAppIdProfile.getLastName(), modileAppIdProfile.getEmailAddress(), modileAppIdProfile.getDepartment()));
				writeResult(response);
			}
		} else {
			sendResultCode(21);
		}
	}

	/**
	 * Updates the personal data and the signature image of the authenticated
	 * SecSign ID with the specified ones.
	 * 
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void saveAccountInfo(UserDataMessage sai, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Change personal data of a SecSign ID. " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");

		if (secSignId != null) {
			try {
				InetAddress client_sign_ca_cert = null;
				String portal_user_id = null;
				InetAddress requestAddress = getRequestAddress();
				PersonalUserData s2UserData = sai.getUserData();
				IdProfile modileAppIdProfile = new IdProfile();
				modileAppIdProfile.setFirstName( s2UserData.getFirstName() );
				modileAppIdProfile.setLastName( s2UserData.getFamilyName() );
				modileAppIdProfile.setEmailAddress( s2UserData.getEmailAddress() );
				modileAppIdProfile.setDepartment( s2UserData.getUnusedText() );

				byte[] signature_image = s2UserData.getSignatureImage();
				
				secSignIdServer.updateIdProfile(secSignId, mobileDeviceAddress, client_sign_ca_cert, portal_user_id, requestAddress, 
						"SecSign App", modileAppIdProfile, false, false, signature_image, true, db);
				sendResultCode(0);
			} catch (AuthSessionException e) {
				Logger.logTrace("Could not update the personal information of the SecSign ID: " + e.getMessage());
				sendResultCode(-1);
				throw e;
			}
		} else {
			sendResultCode(21);
		}
	}

	/**
	 * Verifies the signature of a new public key and stores it for the mobile
	 * device of the authenticated SecSign ID.
	 * 
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void saveNewPublicKey(KeyRegistrationInfo msg, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		
		Logger.logTrace("Change the public key of a SecSign ID. " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");

		if (secSignId != null) {
			int deviceTypeId = (int) msg.getOsType();
			byte[] publicKey = msg.getPublicKey();
			byte[] signedPublicKey = msg.getSignedPublicKey();
			byte[] deviceIdHash = msg.getDeviceIdHash();
			byte[] deviceToken = msg.getDeviceToken();
			long mobileDeviceIndex = msg.getDeviceIndex();

			byte[] modulus = null;
			byte[] publicExponent = null;

			if (publicKey == null) {
				Logger.logError("The public key is null.");
				sendResultCode(5);
				return;
			}

			// only if this is a RSA public key we need to decode the public
			// key.
			if (msg.getPublicKeyType() == 1L) {
				try {
					// Parse the ASN.1 encoded RSA public key
					Sequence derPublicKey = (Sequence) DerParser.parseDer(publicKey);
					AsnInteger asn1BigModulusInt = (AsnInteger) derPublicKey.getElement(0);
					AsnInteger asn1BigPublicExponentInt = (AsnInteger) derPublicKey.getElement(1);
					modulus = asn1BigModulusInt.toBigInteger().toByteArray();
					publicExponent = asn1BigPublicExponentInt.toBigInteger().toByteArray();
				} catch (Exception e) {
					Logger.logError("Could not decode public key of message: " + e.getMessage());
					sendResultCode(5);
					return;
				}
			}
			// calculate the hash of the public key
			Sha256Digest hashFac = new Sha256Digest();
			hashFac.update(publicKey);
			byte[] digest = hashFac.doFinal();

			// The new key must sign the SHA-256 hash of its own encoding, which proves possession.
			// For ECC the raw key bytes are used as the encoded point; other key types fail and
			// get 5.
			if (msg.getPublicKeyType() == 1L && verifyRsaSignature(signedPublicKey, digest, modulus, publicExponent)
					|| msg.getPublicKeyType() == 2L && verifyEccSignature(signedPublicKey, digest, publicKey)) {
				Logger.logTrace("Public key signature successfully verified.");
				try {
					boolean new_generated = true;
					
					MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignId, mobileDeviceIndex, db);

					// Get the organizations password policy to overcome the static
					// configuration limits.
					PinTanAdmin pwdPolicy = secSignIdServer.getPasswordPolicy(orgId, 4, db);
					int maxFailures = pwdPolicy.getPinLockLimitKeyE() != null ? pwdPolicy.getPinLockLimitKeyE().intValue() : 5;

					// The key-change limit is checked again against the stored counter; at the
					// limit the key is not saved and the reply is 10, the same as a lock in
					// handleFailedKeyExchange.
					if (mobileDevice.getKeyChngAuthFails().intValue() < maxFailures) {
						secSignIdServer.saveNewPublicKey(mobileDevice, mobileDeviceAddress, modulus, publicExponent, publicKey, (int) msg.getPublicKeyType(), deviceTypeId, deviceIdHash, deviceToken, msg.getOsVersion(), msg.getDeviceModel(), String.valueOf(msg.getAppBuildNumber()), new_generated, db);

						// Unlock the SecSign ID if it is locked
						if (secSignIdServer.getUserStatusType(secSignId, db) == 2) {
							secSignIdServer.unlockSecSignId(secSignId, null, null, mobileDeviceAddress, null, new_generated, db);
						}
						// Reset fail counts if any of them > 0
						if (mobileDevice.getConsecAuthFails().intValue() > 0 || mobileDevice.getOverallAuthFails().intValue() > 0 || mobileDevice.getKeyChngAuthFails().intValue() > 0) {
							secSignIdServer.resetFailureCounters(secSignId, mobileDevice, mobileDeviceAddress, db);						
						}

						sendResultCode(0);
						return;
					}

					// reject the key exchange if max. number of attempts is reached
					Logger.logError("Key exchange failed because of exceeded key exchange attempt:" + mobileDevice.getKeyChngAuthFails());
					writeResult(new RemainingAttemptsResponse(10, 0));
					return;
				} catch (AuthSessionException e) {
					Logger.logException(e);
					Logger.logError("Could not update the public key: " + e.getMessage());
					sendResultCode(-1);
					throw e;
				}
			}
			Logger.logError("Verification of public key signature failed.");
			sendResultCode(5);
			return;
		}
		sendResultCode(21);
	}

	/**
	 * Sends information about the status of a SecSign ID and one of its mobile
	 * devices.
	 */
	private final void getIdentityInfo(LocaleMessage msg, Connection db) throws AuthSessionException, IOException {
		int status = 0;
		
		String secSignIdName = msg.getUserId();
		long mobileDeviceIndex = msg.getDeviceIndex();
		try {
			String secSignIdServerName = secSignIdServer.getSecSignIdServerName(orgId, db);
			
			// find SecSign ID with that name
			SecSignID secSignId = findSecSignId(msg.getUserId(), true, db);
			int userStatus = secSignIdServer.getUserStatusType(secSignId, db);
			
			// check if mobile device still exists
			if (userStatus != 3) {
				MobileDevice mobDev = secSignIdServer.getMobileDevice(secSignId, mobileDeviceIndex, db);
				if (mobDev != null) {
					if (mobDev.getKeyId().intValue() != msg.getKeyId()) {
						status = 7;
					}
				} else {
					status = -1;
				}
			}
			UserStatusInfo response = new UserStatusInfo(secSignIdName, status, userStatus, secSignIdServerName, Url.getLocalIp());

			// find auth session for client and check if the session has been
			// pushed yet
			AuthSession orgToken = this.secSignIdServer.getPendingSession(secSignId.getUserName(), this.orgId, db).getSession();
			// The expiry is added only for a session in state 1.
			if (orgToken != null && orgToken.getState() == 1) {
				response.setTicketExpiry(orgToken.getExpirationDate());
			}

			// send response
			writeResult(response);
		} catch (AuthSessionException e) {
			Logger.logError("Could not get information about the identity '" + secSignIdName + "', due to " + e.getMessage());
			Logger.logException(e);

			// Map the AuthSessionException to a MessageStatus error
			int errStatus;
			if (e.getErrorCode() == 2) {
				errStatus = 21;
			} else {
				errStatus = -1;
			}

			sendResultCode(errStatus);

			throw e;
		}

	}

	/**
	 * Updates the push notification device token on the devices with the
	 * device hash of the request.
	 * 
	 * @param deviceInfoReq
	 *            device information data with device token
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if the device token could not be updated
	 */
	private final void updateDeviceToken(DeviceInfo deviceInfoReq, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Updating push notification device token " + HexUtil.toHex(deviceInfoReq.getDeviceToken()) + " on the devices with the device hash " + HexUtil.toHex(deviceInfoReq.getDeviceIdHash()) + ". " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");
	
		secSignIdServer.updateDeviceToken(
				this.orgId, deviceInfoReq.getDeviceType(),
				deviceInfoReq.getDeviceIdHash(), deviceInfoReq.getDeviceToken(),
				mobileDeviceAddress, true,
				db);
		sendResultCode(0);
	}

	/**
	 * Updates the device hash of the specified mobile device
	 * @param deviceChangeInfoReq the request with the old and the new device hash
	 * @param db the database connection to use
	 * @throws AuthSessionException if the device hash could not be updated
	 */
	private final void updateDeviceHash(DeviceChangeInfo deviceChangeInfoReq, Connection db) throws AuthSessionException {
		InetAddress mobileDeviceAddress = getRemoteAddress();
		Logger.logTrace("Updating device hash to: " + HexUtil.toHex(deviceChangeInfoReq.getNewDeviceHash()) + " on the device with the old device hash: " + HexUtil.toHex(deviceChangeInfoReq.getOldDeviceHash()) + " for SecSignID " + deviceChangeInfoReq.getNewDeviceName() + " and deviceIndex " + deviceChangeInfoReq.getDeviceIndex() + ". " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");
		
		secSignIdServer.updateDeviceHash(deviceChangeInfoReq.getNewDeviceName(), this.orgId, deviceChangeInfoReq.getDeviceIndex(), deviceChangeInfoReq.getOldDeviceHash(), deviceChangeInfoReq.getNewDeviceHash(), db);
		// send response message
		sendResultCode(0);
	}

	/**
	 * Sends information about the server to the mobile device: the server name,
	 * the protocol version, the local IP, the configuration and the password
	 * policy.
	 * 
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getServerInformation(Connection db) throws AuthSessionException, IOException {
		String secSignIdServerName = secSignIdServer.getSecSignIdServerName(orgId, db);
		// 65536 is the minimum protocol version the app is told; processRequest rejects anything
		// lower.
		ServerInfoMessage response = new ServerInfoMessage(secSignIdServerName, 65536, Url.getLocalIp());
		
		byte[] cfgBytes = secSignIdServer.getConfigBytes(orgId, db);
		if (cfgBytes != null) {
			response.getServerInfo().setConfigBytes(cfgBytes);
		}
		
		// Add password policy to inform about limits and order
		try {
			PinTanAdmin pwdPolicy = secSignIdServer.getPasswordPolicy(orgId, 4, db);
			response.getServerInfo().setPinTanAdmin(pwdPolicy);
		} catch (Exception e) {
			Logger.logException(e);
			// If the password policy cannot be read, the reply is 303 instead of the server
			// information.
			sendResultCode(303);
			return;
		}
				
		writeResult(response);
	}

	/**
	 * Asks the SecSign ID Server if the specified user ID was already assigned
	 * to an account or is not acceptable.
	 * 
	 * @param msg
	 *            contains the user ID to test.
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void testUserId(UserLoginInfo msg, Connection db) throws SQLException, SecSignerException, AuthSessionException, ParseException, IOException {
		String userName = msg.getUserId();
		String externalPassword = msg.getPassword();
	
		OAuthClient oauthClient = getServerContext().getOAuthClient();
		List<LdapConnector> connectors = null;
		if (!new ExtLdapDirService(getServerContext(), null).listActiveDirectories(this.orgId, db).isEmpty()) {
			connectors = new ExtLdapDirService(getServerContext(), null).getConnectorsForUseCase(1, this.orgId, db);
		}
	
		if (null != oauthClient) {
			Logger.logTrace("Testing password of UserID '" + userName + "' for TempPasswordAppOnboarding/OAuthConnector flow.");
			
			if (externalPassword == null) {
				Logger.logError("The user's temporary on boarding password or external OAuth restore password is required to create a SecSign ID for him.");
				sendResultCode(301);
				return;
			}
	
			// Get pending QR-Code session and compare password in session object
			List<OnBoardingQrSession> onboardingSessions = getServerContext().getSessionStore().getActiveSessionsByType(userName, 12, orgId, OnBoardingQrSession.class);
			
			boolean noSessions = onboardingSessions.isEmpty();
			OnBoardingQrSession foundSession = null;
			if (!noSessions) {
				Logger.logTrace("Found " + onboardingSessions.size() + " Sessions for userID " + userName);
				// only the first session is checked
				for (OnBoardingQrSession onboardingSession : onboardingSessions) {
					foundSession = onboardingSession;
					Logger.logTrace("Found an Temp Pass onboarding session for SecSignID " + onboardingSession.getSecSignId());
					// Check if provided password is correct
					if (!externalPassword.equals(onboardingSession.getPassword())) {
						Logger.logWarning("User's temporary on boarding password is not correct.");
						sendResultCode(300);
						return;
					}
					Logger.logVerbose("User's temporary on boarding password is correct.");
					break;
				}
			}
	
			if (noSessions || foundSession == null) {
				Logger.logVerbose("Did not find an onboarding server session of a user with the username '" + userName + "' during onboarding. Will check external OAuth server instead.");
				try {
					oauthClient.fetchUserEmail(userName, externalPassword);
					Logger.logVerbose("User's external OAuth password is correct.");
				} catch (Exception e) {
					Logger.logWarning("Validation of the user's external OAuth password to create a SecSign ID failed: " + e.getMessage());
					Logger.logException(e);
					sendResultCode(300);
					return;
				}
			}
		} else if (null != connectors) {
			Logger.logTrace("Testing password of UserID '" + userName + "' for LDAPConnector flow.");
			// if LDAP Connectors were configured, we need exactly one LDAP
			// connector to validate the password and to check group inclusion
			if (connectors.size() == 1) {
				LdapConnector connector = connectors.get(0);
	
				if (externalPassword == null) {
					throw new AuthSessionException("The user's LDAP password is required to create a SecSign ID for him.", 32);
				}
	
				try {
					// Validate password - throws an exception in case of error
					connector.validatePassword(userName, externalPassword);
					Logger.logVerbose("User's external LDAP password is correct.");
				} catch (ServiceException e) {
					Logger.logError("Validation of the user's LDAP password to create a SecSign ID failed." + e.getMessage());
					Logger.logException(e);
					sendResultCode(300);
					return;
				}
	
				ExtLdapUseCaseService ldapUseCaseSvc = new ExtLdapUseCaseService(getServerContext(), null);
				if (ldapUseCaseSvc.isSuitableForUseCase(connector.getExtLdapDirId(), 6, db)) {
					String[] nestedGroupAttribs = connector.getNestedGroupAttributes();
	
					if (nestedGroupAttribs != null) {
						Logger.logTrace("Will only create the SecSign ID if the user is member of one of the groups '" + Arrays.toString(nestedGroupAttribs) + "' at the LDAP server '" + connector.getServerUrl() + "'.");
	
						boolean isMemberOfGroup = false;
	
						for (String group : nestedGroupAttribs) {
							try {
								isMemberOfGroup = connector.isUserInGroup(userName, null, group);
	
								if (isMemberOfGroup) {
									Logger.logTrace("The SecSign ID '" + userName + "' is member of group '" + group + "' at the LDAP server '" + connector.getServerUrl() + "'.");
									break;
								}
							} catch (Exception e) {
								Logger.logExceptionWithMessage(e, "Could not check if the user is member of the group '" + group + "' at the LDAP server '" + connector.getServerUrl() + "': " + e.getMessage());
							}
						}
	
						if (!isMemberOfGroup) {
							Logger.logError("Will not create a SecSign ID for the LDAP user '" + userName + "' since the user is not member of one of the required groups '" + Arrays.toString(nestedGroupAttribs) + "' at the LDAP server '" + connector.getServerUrl() + "'.");
							sendResultCode(304);
							return;
						}
					}
				}
			} else {
				Logger.logError("Found " + connectors.size() + " LDAP connectors for the use case SecSign ID creation to check if a SecSign ID exists. Only one is supported.");
				sendResultCode(-1);
				return;
			}
		} else {
			if (externalPassword != null) {
				Logger.logError("The user's external OAuth password has been given although the SecSign ID server is not configured to use an external OAuth or LDAP server.");
				sendResultCode(302);
				return;
			}
		}
		
		// an unacceptable username is reported as existing
		boolean exists;
		try {
			secSignIdServer.checkUserNameWithDefaultLength(userName, orgId, db);
			exists = false;
		} catch (Exception e) {
			Logger.logWarning("The chosen username is not acceptable: " + e.getMessage());
			exists = true;
		}
		
		// The lookup runs even for unacceptable names. Its result also feeds the eID check below,
		// and a null ID falls back to the global setting.
		SecSignID secSignId = findSecSignId(userName, false, db);
		exists |= secSignId != null;
		
		String serverName = secSignIdServer.getSecSignIdServerName(orgId, db);
		// This must stay equal to the minimum version enforced in processRequest.
		int minVersion = 65536;
		String serverAddr = Url.getLocalIp();
		
		byte[] cfgBytes = secSignIdServer.getConfigBytes(orgId, db);
		
		Logger.logTrace("Username '" + userName + "' " + (exists ? "exists" : "doesn't exist"));
		UserIdExistsResponse response = new UserIdExistsResponse(exists, serverName, minVersion, serverAddr);
		if (cfgBytes != null) {
			response.getServerInfo().setConfigBytes(cfgBytes);
		}
		
		// Add password policy to inform about limits and order
		try {
			PinTanAdmin pwdPolicy = secSignIdServer.getPasswordPolicy(orgId, 4, db);
			response.getServerInfo().setPinTanAdmin(pwdPolicy);
		} catch (Exception e) {
			Logger.logException(e);
			sendResultCode(303);
			return;
		}
		
		// Check if an eID identification is required
		if (isEidIdentRequired(secSignId, db)) {
			Logger.logInfo("An eID identification is required for this user");
			// Creating the eID session needs the web request. A request over a plain socket gets
			// -1 instead of the URL.
			if (webRequest == null) {
				Logger.logError("Can't request eID ident during SecSign ID registration because the webserver request is null.");
				sendResultCode(-1);
				return;
			}
			AuthRequestBuilder reqBuilder = new AuthRequestBuilder().setGivenNames(true)
					.setFamilyNames(true);
			try {
				String tcTokenUrl = EidWizardPage.getTcTokenUrl(
						EidWizardPage.createEidSession(
								webRequest,
								userName,
								reqBuilder,
								"/",
								null, 
								db), 
						orgId, db);
				Logger.logInfo("Sending eID TC Token URL " + tcTokenUrl + " to mobile app to request an identification by the user");
				response.setUserName(tcTokenUrl);
			} catch (SecResultException e1) {
				Logger.logException(e1);
				Logger.logError("Can't create eID ident server session during SecSign ID registration: " + e1);
				sendResultCode(-1);
				return;
			}

		}
		
		writeResult(response);
	}
	
	/**
	 * Checks if an eID identification is required for the specified SecSign ID.
	 * It is not required if the ID profile is already marked as identified.
	 */
	private boolean isEidIdentRequired(SecSignID secSignId, Connection db) throws AuthSessionException {
		// The global setting applies unless the profile is already marked as identity-verified;
		// for a null ID the setting is returned as is.
		boolean isEnabled = RequestContext.getInstance().getSettings().isMobileRequireEidIdentInSecSignApp();
		if (secSignId != null) {
			Boolean identityVerified = secSignIdServer.getIdProfile(secSignId, db).getIdentityVerified();
			if (identityVerified != null && identityVerified) {
				isEnabled = false;
				Logger.logInfo("An eID identification is required for this user but it is already marked as identified in the IDProfile so this step is skipped.");
			}
		}
		return isEnabled;
	}

	/**
	 * Confirms a successful challenge response authentication.
	 */
	private final void verifyPrivateKey() {
		sendResultCode(0);
	}

	public static boolean verifyRsaSignature(byte[] signedData, byte[] challengeHash, byte[] modulus, byte[] publicExponent) {
		// The sign-magnitude constructor reads the bytes as unsigned. The extra leading zero that
		// toByteArray adds in saveNewPublicKey and requestCertificate therefore does not change
		// the value.
		BigInteger bigModulus = new BigInteger(1, modulus);
		BigInteger bigPublicExponent = new BigInteger(1, publicExponent);
	
		// validate the signed challenge.
		byte[] verifiedSignedChallenge = new BigInteger(1, signedData).modPow(bigPublicExponent, bigModulus).toByteArray();
		
		// Moduli under 1024 bits are refused even when the signature would match.
		if (bigModulus.bitLength() < 1024) {
			Logger.logError("Signature not accepted because the modulus length of the key is only " + bigModulus.bitLength() + " bits.");
			return false;
		}
		
		byte[] verifiedChallenge;
		// If the padding yields more than 32 bytes, it is parsed again in the
		// alternative mode.
		try {
			verifiedChallenge = RsaPadding.extractDigestBytes(verifiedSignedChallenge, false, null);
			
			// A SHA-256 digest is 32 bytes. A longer result from the first mode is parsed again in
			// the second mode before the comparison.
			if (verifiedChallenge != null && verifiedChallenge.length > 32) {
				verifiedChallenge = RsaPadding.extractDigestBytes(verifiedSignedChallenge, true, null);
			}
		} catch (ParseException e) {
			Logger.logWarning("Padding check of signed challenge failed: " + e.getMessage() + ". User may have entered a wrong PIN. Decrypted challenge = " + HexUtil.toHex(verifiedSignedChallenge) + ". Challenge that should have been signed = " + HexUtil.toHex(challengeHash));
			return false;
		}
	
		// A failed parse that returns null compares unequal here, so it is rejected like a wrong
		// digest.
		if (!Arrays.equals(challengeHash, verifiedChallenge)) {
			Logger.logError("Comparison of signed challenge failed: " + HexUtil.toHex(challengeHash) + " != " + HexUtil.toHex(verifiedChallenge));
			return false;
		}
		
		return true;
	}

	public static boolean verifyEccSignature(byte[] signedChallenge, byte[] unsignedData, byte[] encodedPublicKey) {
		try {
			EcdsaVerifier ecDsaVerifier = new EcdsaVerifier(new P256Curve());
			EcParameters params = new EcParameters(new P256Curve(), encodedPublicKey);
			// The signature is a DER SEQUENCE. unsignedData is the SHA-256 hash computed by the
			// caller, and the key is the encoded point on P-256. Only ParseException is turned
			// into false; other exceptions reach the caller.
			return ecDsaVerifier.verify((Sequence) DerParser.parseDer(signedChallenge), unsignedData, params);
		} catch (ParseException e) {
			Logger.logWarning("Parsing of signed ECC SecP256r1 challenge failed: " + e.getMessage() + ". Signed Data = " + HexUtil.toHex(signedChallenge) + ". Original Data = " + HexUtil.toHex(unsignedData) + ". ECC Pub Key = " + HexUtil.toHex(encodedPublicKey));
			return false;
		}
	}

	/**
	 * Sends the names of the SecSign IDs that match the specified device ID hash
	 * and which have an open Portal session.
	 * 
	 * @param msg
	 *            the get SecSign IDs with open Portal sessions request message.
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getOpenPortalSessionIds(DeviceIdHashMessage msg, Connection db) throws AuthSessionException {
		byte[] deviceIdHash = msg.getDeviceIdHash();

		if (null == deviceIdHash) {
			Logger.logError("Device ID hash in get-IDs-with-open-Portal-sessions-msg is null.");
			sendResultCode(6);
		}

		String[] secSignIds;
		try {
			secSignIds = secSignIdServer.findSecSignIDNamesByDeviceHash(deviceIdHash, this.orgId, db);
		} catch (AuthSessionException e) {
			Logger.logError("Could not get the SecSign IDs with open Portal sessions on the mobile device with device ID hash " + HexUtil.toHex(deviceIdHash) + ": " + e.getMessage());
			sendResultCode(-1);
			throw e;
		}

		writeResult(new OpenPortalSessionsMessage(0, secSignIds));
	}

	/**
	 * Sends information about the currently open Portal sessions of the
	 * authenticated SecSign ID to the mobile device.
	 * 
	 * @param msg
	 *            the get portal sessions request message.
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getPortalSessions(TypedRequestA msg, Connection db) throws AuthSessionException {
		if (secSignId != null) {
			long deviceIndex = msg.getDeviceIndex();
			UserRecord[] openPortalSessions;
			try {
				openPortalSessions = secSignIdServer.getPortalSessions(secSignId, deviceIndex, db);
			} catch (AuthSessionException e) {
				Logger.logError("Could not get the Portal sessions of SecSign ID \"" + secSignId.getUserName() + "\", device index " + deviceIndex + ": " + e.getMessage());
				sendResultCode(-1);
				throw e;
			}
			writeResult(new SecSignIdSessionList(0, toPortalSessionMsgs(openPortalSessions)));
		} else {
			sendResultCode(21);
		}
	}

	/**
	 * Closes the specified Portal session and returns information about the
	 * Portal sessions that are still open.
	 * 
	 * @param msg
	 *            the request message containing the session ID.
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void closePortalSession(SessionIdRequest msg, Connection db) throws AuthSessionException {
		if (secSignId != null) {
			String sessionId = msg.getSessionId();
			long deviceIndex = msg.getDeviceIndex();
	
			Logger.logInfo("Closing Portal session " + sessionId + " for \"" + secSignId.getUserName() + "\", device index " + deviceIndex);
	
			if (null == sessionId) {
				sendResultCode(36);
			} else {
				UserRecord[] openPortalSessions;
				try {
					openPortalSessions = secSignIdServer.closePortalSession(secSignId, deviceIndex, sessionId, db);
				} catch (AuthSessionException e) {
					Logger.logError("Could not close a Portal session due to: " + e.getMessage());
					sendResultCode(-1);
					throw e;
				}
				writeResult(new SecSignIdSessionList(0, toPortalSessionMsgs(openPortalSessions)));
			}
		} else {
			sendResultCode(21);
		}
	}

	/**
	 * Converts an array of {@link UserRecord} objects of open Portal sessions to an array
	 * of {@link SecSignIdSession2} objects.
	 * 
	 * @param portalSessions
	 *            an array of UserRecord objects.
	 * 
	 * @return an array of SecSignIdSession2 objects.
	 */
	private static SecSignIdSession2[] toPortalSessionMsgs(UserRecord[] portalSessions) {
		// Null input gives null; an empty array gives an empty array.
		SecSignIdSession2[] portalSessionMsgs = (portalSessions == null ? null : new SecSignIdSession2[portalSessions.length]);
		if (null != portalSessions) {
			for (int i = 0; i < portalSessions.length; i++) {
				portalSessionMsgs[i] = new SecSignIdSession2(portalSessions[i]);
			}
		}
		return portalSessionMsgs;
	}

	/**
	 * Retrieves the restoration code of the authenticated SecSign ID and sends
	 * it to the mobile device.
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getRestorationCode() throws AuthSessionException {
		if (secSignId != null) {
			String restoreCode = secSignId.getPassword();
			// The restoration code is held in the password field of the SecSign ID; null or empty
			// gives 106.
			if (null != restoreCode && !restoreCode.isEmpty()) {
				writeResult(new RestorationCodeRequest(0, restoreCode));
			} else {
				sendResultCode(106);
			}
		} else {
			sendResultCode(21);
		}
	}

	/**
	 * Activates or deactivates restoration for the current user.
	 * 
	 * @param msg
	 *            the enable flag
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void enableRestoration(SetEnabledRequest msg, Connection db) throws AuthSessionException {
		boolean isOn = msg.getEnable();
		InetAddress mobileDeviceAddress = getRemoteAddress();

		// SecSign ID checked in auth request
		if (secSignId == null) {
			sendResultCode(21);
		}
		try {
			boolean isOAuthActivation = false;
			
			// generate valid restoration code if restoration is enabled
			String qrCode = secSignIdServer.setRestorationEnabled(
					secSignId.getUserName(), this.orgId, isOn, isOAuthActivation, null, mobileDeviceAddress, true, db);

			// send the generated code to the mobile device
			writeResult(new DeviceNameRequest(0, qrCode));
			return;
		} catch (AuthSessionException e) {
			Logger.logException(e);
			Logger.logError("Could not " + (isOn ? "en" : "dis") + "able restoration for SecSign ID '" + secSignId.getUserName() + "', due to " + e.getMessage());

			// Map the AuthSessionException to a MessageStatus error
			int status;
			// Code 2 maps to 21, 17 to 104, and all others to -1.
			switch (e.getErrorCode()) {
			case 2:
				status = 21;
				break;
			case 17:
				status = 104;
				break;
			default:
				status = -1;
				break;
			}

			sendResultCode(status);

			throw e;
		}
	}

	/**
	 * Validates a user's restoration code that has been entered in the
	 * mobile device.
	 * 
	 * @param msg
	 *            the validate restoration code request message.
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void validateRestorationCode(RestorationInfo msg, Connection db) throws SQLException, SecSignerException, AuthSessionException, ParseException {
		String userName = msg.getSecSignId();
		String externalPassword = msg.getPassword();
		String qrCode = msg.getRestorationCode();
		InetAddress mobileDeviceAddress = getRemoteAddress();
		String oauthEmailAddress = null;
		OAuthClient oauthClient = getServerContext().getOAuthClient();
	
		List<LdapConnector> connectors = null;
		if (!new ExtLdapDirService(getServerContext(), null).listActiveDirectories(this.orgId, db).isEmpty()) {
			connectors = new ExtLdapDirService(getServerContext(), null).getConnectorsForUseCase(1, this.orgId, db);
		}
	
		// validate password at external OAuth system if an OAuth client is configured
		// ... and get the user's e-mail address from the OAuth server
		if (null != oauthClient) {
			if (externalPassword == null) {
				Logger.logError("The user's external OAuth password is required to query the user's e-mail address at the external OAuth server.");
				sendResultCode(301);
				return;
			}
			
			try {
				oauthEmailAddress = oauthClient.fetchUserEmail(userName, externalPassword);
				Logger.logVerbose("User's oAuth password is correct. The user's e-mail address reported by the external OAuth server is " + oauthEmailAddress);
			} catch (Exception e) {
				Logger.logError("Query of the user's e-mail address at the external OAuth server has failed." + e.getMessage());
				Logger.logException(e);
				sendResultCode(300);
				return;
			}
		} else if (null != connectors) {
			// if LDAP Connectors were configured, we need exactly one LDAP
			// connector to validate the password.
			if (connectors.size() == 1) {
				LdapConnector connector = connectors.get(0);
				Logger.logTrace("Validating the password of UserID '" + userName + "' for LDAPConnector flow to restore the SecSign ID.");
	
				if (externalPassword == null) {
					throw new AuthSessionException("The user's LDAP password is required to restore a SecSign ID for him.", 32);
				}
	
				try {
					// Validate password - throws an exception in case of error
					connector.validatePassword(userName, externalPassword);
					Logger.logVerbose("User's external LDAP password for restoration is correct.");
				} catch (ServiceException e) {
					Logger.logError("Validation of the user's LDAP password to restore a SecSign ID failed." + e.getMessage());
					Logger.logException(e);
					sendResultCode(300);
					return;
				}
			} else {
				Logger.logError("Found " + connectors.size() + " LDAP connectors for the use case SecSign ID creation to validate a restoration code. Only one is supported.");
				sendResultCode(-1);
				return;
			}
		} else {
			if (externalPassword != null) {
				Logger.logError("The user's external OAuth password has been given for SecSign ID restoration code validation although the SecSign ID server is not configured to use an external OAuth server.");
				sendResultCode(302);
				return;
			}
		}
	
		try {
			writeResult(secSignIdServer.validateRestorationCode(userName, this.orgId, qrCode, oauthEmailAddress, mobileDeviceAddress, db));
			return;
		} catch (AuthSessionException e) {
			Logger.logError("Could not validate the restoration code of SecSign ID '" + userName + "', due to " + e.getMessage());
	
			int status;
			switch (e.getErrorCode()) {
			case 2:
				status = 21;
				break;
			case 17:
				status = 104;
				break;
			case 29:
				status = 103;
				break;
			case 31:
				status = 106;
				break;
			case 36:
				status = 108;
				break;
			case 39:
				status = 109;
				break;
			case 40:
				status = 110;
				break;
			default:
				status = -1;
				break;
			}
	
			// Send a status code to the mobile device to inform it about the
			// error, together with the restoration e-mail address or the
			// mobile phone number if available.
			try {
				ResultCodeResponse resultResp = new ResultCodeResponse(status);
				// For 108 the restoration e-mail goes in the e-mail field. For 110 the same field
				// carries the profile's mobile phone number.
				if (status == 108) {
					resultResp.setEmailAddress(secSignIdServer.getRestorationEmail(userName, orgId, oauthEmailAddress, db));
				} else if (status == 110) {
					SecSignID secSignId = findSecSignId(userName, true, db);
					IdProfile profile = secSignIdServer.getIdProfile(secSignId, db);
					if (profile != null) {
						resultResp.setEmailAddress(profile.getMobilPhoneNr());
					}
				}
				writeResult(resultResp);
			} catch (AuthSessionException e1) {
				Logger.logException(e1);
				Logger.logError("Could not return result code to client. " + e1.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Sends information about the mobile devices of the authenticated SecSign ID.
	 * @param msg the get devices request message.
	 * @param db the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void getDevicesOfId(ServiceMessageOne msg, Connection db) throws AuthSessionException {
		String secSignIdName = msg.getUserId();
		
		try {
			if (secSignId != null) {
				MobileDevice[] devices = secSignIdServer.getMobileDevices(secSignId, (Long) null, db);
				int count = devices == null ? 0 : devices.length;
				
				Logger.logVerbose("Returning information about " + count + " mobile devices corresponding to SecSign ID " + secSignId.getUserName());
				writeResult(new DeviceListResponse2(0, devices));
			} else {
				sendResultCode(21);
			}
			return;
		} catch (AuthSessionException e) {
			Logger.logException(e);
			Logger.logError("Could not get information about the mobile devices of the identity '" + secSignIdName + "', due to " + e.getMessage());
	
			int status;
			if (e.getErrorCode() == 2) {
				status = 21;
			} else {
				status = -1;
			}
	
			sendResultCode(status);
			throw e;
		}
	}

	/**
	 * Deletes the specified mobile device of the authenticated SecSign ID.
	 * The caller is allowed to delete a mobile device, except its own.
	 * 
	 * @param req
	 *            delete device request message.
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client
	 */
	private final void deleteMobileDevice(DeviceDeleteRequest req, Connection db) throws AuthSessionException {
		String secSignIdName = req.getUserId();
		long deviceIndexToDelete = req.getDeviceIndexToDelete();
	
		try {
			if (secSignId != null) {
				long deviceIndex = req.getDeviceIndex();
				
				// if the user tries to delete its own mobile device, then abort
				if (deviceIndex == deviceIndexToDelete) {
					Logger.logError("Deletion of mobile device with index " + deviceIndex + " rejected since the caller " + secSignId + " requested the deletion of the device which he authenticated this request with.");
					sendResultCode(107);
				} else {
					// delete the device
					InetAddress mobileDeviceAddress = getRemoteAddress();
					secSignIdServer.deleteMobileDevice(secSignId.getUserName(), deviceIndexToDelete, this.orgId, mobileDeviceAddress, true, db);
					Logger.logVerbose("Removed the mobile device with index " + deviceIndexToDelete + " of SecSign ID " + secSignId.getUserName() + ".");
					
					MobileDevice[] deviceInfo = secSignIdServer.getMobileDevices(secSignId, (Long) null, db);
					int count = deviceInfo == null ? 0 : deviceInfo.length;
					
					Logger.logVerbose("Returning information about " + count + " mobile devices corresponding to SecSign ID " + secSignId.getUserName());
					writeResult(new DeviceListResponse2(0, deviceInfo));
				}
			} else {
				sendResultCode(21);
			}
			return;
		} catch (AuthSessionException e) {
			Logger.logException(e);
			Logger.logError("Could not delete the mobile device with index " + deviceIndexToDelete + " of the SecSign ID '" + secSignIdName + "', due to " + e.getMessage());
	
			int status;
			if (e.getErrorCode() == 2) {
				status = 21;
			} else {
				status = -1;
			}
	
			sendResultCode(status);
			throw e;
		}
	}

	/**
	 * Creates a signing certificate for the public key of the request, signs it
	 * with the configured server key, stores it for the user and sends it to
	 * the mobile device.
	 * 
	 * @param msg
	 *            the request certificate request message.
	 * @param db
	 *            the database connection to use
	 * 
	 * @throws AuthSessionException
	 *             if an error response message has been sent to the client or if
	 *             there has been a database error
	 */
	private final void requestCertificate(KeyRegistrationRequest msg, Connection db) throws AuthSessionException {
		String userName = msg.getUserId();
	
		try {
			if (secSignId == null) {
				sendResultCode(21);
				return;
			}
			// Only RSA keys are handled here. The key must sign the SHA-256 hash of its own DER
			// encoding.
			byte[] clientPublicKey = msg.getPublicKey();
			byte[] clientPublicSignature = msg.getSignedPublicKey();
			byte[] modulus;
			byte[] publicExponent;
	
			try {
				// Parse the ASN.1 encoded RSA public key
				Sequence derPublicKey = (Sequence) DerParser.parseDer(clientPublicKey);
				AsnInteger asn1BigModulusInt = (AsnInteger) derPublicKey.getElement(0);
				AsnInteger asn1BigPublicExponentInt = (AsnInteger) derPublicKey.getElement(1);
				modulus = asn1BigModulusInt.toBigInteger().toByteArray();
				publicExponent = asn1BigPublicExponentInt.toBigInteger().toByteArray();
			} catch (Exception e) {
				Logger.logError("Could not decode public key of message: " + e.getMessage());
				Logger.logException(e);
				sendResultCode(-1);
				return;
			}
	
			Sha256Digest hashFac = new Sha256Digest();
			hashFac.update(clientPublicKey);
			if (!verifyRsaSignature(clientPublicSignature, hashFac.doFinal(), modulus, publicExponent)) {
				Logger.logError("Verification of public key signature failed.");
				sendResultCode(-1);
				return;
			}
			Logger.logTrace("Public key signature successfully verified.");
	
			// load the server certificate and key from the server config.
			ServerConfig serverConfig = getServerContext().getSettings();
			CertificateBase serverCert;
			RsaPrivateKey serverKey;
	
			// The certificate and key files are read on every request; a missing name or
			// unreadable file gives 200.
			try {
				if (serverConfig.getMobileSignatureApiCertFile() == null) {
					throw new Exception("No certificate filename is set in properties.");
				}
	
				if (serverConfig.getMobileSignatureApiKeyFile() == null) {
					throw new Exception("No private key filename is set in properties.");
				}
	
				byte[] binSigningKeyFile = FileUtil.readFileBytes(serverConfig.getMobileSignatureApiKeyFile());
				byte[] binCertFile = FileUtil.readFileBytes(serverConfig.getMobileSignatureApiCertFile());
				String signingKeyFilePwd = serverConfig.getMobileSignatureApiPrivKeyPassword();
	
				serverCert = new X509Cert(binCertFile);
				serverKey = (RsaPrivateKey) PrivateKeyInfoCrypto.parseKeyData(PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(binSigningKeyFile), signingKeyFilePwd));
			} catch (Exception e) {
				Logger.logError("There was an error reading the server certificate to sign the user certificate for " + "the SecSign ID '" + secSignId + "', due to " + e.getMessage());
				Logger.logException(e);
				sendResultCode(200);
				return;
			}
	
			if (serverConfig.isMobileSignatureApiUpdatePortalProfile()) {
				Logger.logTrace("Updating Portal Profile");
				final IdProfileDao contactSvc = new IdProfileDao(getServerContext(), null);
				// filter for the profile of the user
				IdProfile newContactData = new IdProfile();
				newContactData.setUserIdId(secSignId.getUserIdId());
				List<String> updateNullAttributes = new ArrayList<>();
				
				IdProfile contactData = new IdProfile();
				if (msg.getCountry() != null) {
					updateNullAttributes.add("country");
					contactData.setCountry(msg.getCountry());
				}
				if (msg.getEmailAddress() != null) {
					updateNullAttributes.add("emailAddress");
					contactData.setEmailAddress(msg.getEmailAddress());
				}
				if (msg.getCity() != null) {
					updateNullAttributes.add("city");
					contactData.setCity(msg.getCity());
				}
				if (msg.getCompanyName() != null) {
					updateNullAttributes.add("companyName");
					contactData.setCompanyName(msg.getCompanyName());
				}
				if (msg.getState() != null) {
					updateNullAttributes.add("state");
					contactData.setState(msg.getState());
				}
				if (msg.getTitle() != null) {
					updateNullAttributes.add("title");
					contactData.setTitle(msg.getTitle());
				}
				if (msg.getFirstName() != null) {
					updateNullAttributes.add("firstName");
					contactData.setFirstName(msg.getFirstName());
				}
				if (msg.getMiddleName() != null) {
					updateNullAttributes.add("middleName");
					contactData.setMiddleName(msg.getMiddleName());
				}
				if (msg.getLastName() != null) {
					updateNullAttributes.add("lastName");
					contactData.setLastName(msg.getLastName());
				}
				
				contactData.setUpdateNullAttributes(updateNullAttributes.toArray(new String[updateNullAttributes.size()]));
	
				try {
					IdProfile oldContact = contactSvc.findBySecSignId(secSignId, db);
	
					// Reset the flag if the contact data got another email address
					String oldEmail = oldContact != null ? oldContact.getEmailAddress() : null;
					String newEmail = msg.getEmailAddress();
					// The verified flag is cleared whenever the new address differs from the
					// stored one, including a change to or from none.
					if (oldEmail != null && !oldEmail.equals(newEmail) || newEmail != null && !newEmail.equals(oldEmail)) {
						contactData.setEmailAddressVerifd(Boolean.FALSE);
					}
	
					contactSvc.update(contactData, newContactData, db);
	
					Logger.logTrace("Personal data of SecSign ID '" + secSignId.getUserName() + "' updated.");
				} catch (Exception e) {
					Logger.logException(e);
					throw new AuthSessionException("Data base error when updating the personal data of the SecSign ID with the ID " + secSignId.getId() + ": " + e.getMessage(), 10);
				}
			}
	
			DistinguishedName contactData = new DistinguishedName();
	
			// The subject comes either from the stored portal profile or from the fields of the
			// message, depending on the configuration.
			if (serverConfig.isMobileSignatureApiUsePortalProfile()) {
				Logger.logTrace("Using Portal Profile Data for Certificate Generation");
	
				try {
					Long userIdId = secSignId.getUserIdId();
					if (userIdId == null) {
						throw new AuthSessionException("UserIdId is null", 10);
					}
					contactData = new IdProfileDao(getServerContext(), this).toContactData(userIdId.longValue(), db);
				} catch (Exception e) {
					Logger.logException(e);
					sendResultCode(-1);
					return;
				}
			} else {
				Logger.logTrace("Using User Supplied Data for Certificate Generation");
	
				if (msg.getCommonName() != null) {
					contactData.setCommonName(msg.getCommonName());
				}
				if (msg.getCountry() != null) {
					contactData.setCountry(msg.getCountry());
				}
				if (msg.getEmailAddress() != null) {
					contactData.setUserId(msg.getEmailAddress());
				}
				if (msg.getCity() != null) {
					contactData.setLocality(msg.getCity());
				}
				if (msg.getOrganizationalUnit() != null) {
					contactData.setOrganizationalUnit(msg.getOrganizationalUnit());
				}
				if (msg.getCompanyName() != null) {
					contactData.setOrganization(msg.getCompanyName());
				}
				if (msg.getState() != null) {
					contactData.setState(msg.getState());
				}
				if (msg.getTitle() != null) {
					contactData.setInitials(msg.getTitle());
				}
				if (msg.getFirstName() != null) {
					contactData.setTitle(msg.getFirstName());
				}
				if (msg.getLastName() != null) {
					contactData.setSerialNumber(msg.getLastName());
				}
			}
	
			Logger.logTrace("Creating Signing Cert for " + contactData.toString());
	
			// The validity period in months is taken from the server config
			final GregorianCalendar hoch = new GregorianCalendar();
			hoch.add(Calendar.MONTH, serverConfig.getMobileSignatureApiValidityPeriod());
	
			CertificateBase clientCert2;
			try {
				// Create and sign the user certificate
				clientCert2 = CertificateHelper.issueCertificate(
						modulus, publicExponent, serverKey,
						serverCert, contactData, new Date(), hoch.getTime(), true);
			} catch (Exception e) {
				Logger.logError("There was an error signing the user certificate for the SecSign ID '" + secSignId + "', due to " + e.getMessage());
				Logger.logException(e);
				sendResultCode(-1);
				return;
			}
	
			// save client certificate in database
			try {
				db.setAutoCommit(false);
	
				Long userIdId = secSignId.getUserIdId();
				if (userIdId == null) {
					throw new AuthSessionException("UserIdId is null", 10);
				}
				final UserIdService userIdDaoBl = new UserIdService(getServerContext(), this);
				if (null == userIdDaoBl.findUserId(userIdId, db)) {
					throw new AuthSessionException("No SecPKI user with ID " + userIdId + " found in data base.", 10);
				}
	
				final boolean no_key_change = false;
				final Boolean forceSendSms = null;
				boolean revoked = false;
				boolean isSrvActvtn = true;
				UpdateUserCertRequest selfUpdate = new UpdateUserCertRequest();
				selfUpdate.setUserIdId(Integer.valueOf(userIdId.intValue()));
				selfUpdate.setCertificate(clientCert2.getEncoded());
				selfUpdate.setKeyUsage(Integer.valueOf(1));
				selfUpdate.setRevoked(revoked);
				selfUpdate.setRenewed(isSrvActvtn);

				userIdDaoBl.updateCertificate(selfUpdate, no_key_change, forceSendSms, db);
	
				db.commit();
			} catch (Exception e) {
				try {
					Logger.logException(e);
					Logger.logError("Rollback Save Cert due to: " + e.getMessage());
					getServerContext().getDbOperations().handleError(db, e);
				} catch (SQLException e1) {
					Logger.logException(e1);
					Logger.logError("Rollback Save Cert failed due to: " + e1.getMessage());
				}
				sendResultCode(-1);
				return;
			} finally {
				closeConnections();
			}
	
			writeResult(new CertificateRequest(0, clientCert2.getEncoded()));
			return;
		} catch (AuthSessionException e) {
			Logger.logException(e);
			Logger.logError("Could not create certificate for the SecSign ID '" + userName + "', due to " + e.getMessage());
	
			int status;
			if (e.getErrorCode() == 2) {
				status = 21;
			} else {
				status = -1;
			}
	
			sendResultCode(status);
			throw e;
		}
	}

	/**
	 * Grants the mobile device permission to sign a document.
	 */
	private final void getSigningPermission() throws AuthSessionException {
		if (secSignId != null) {
			Logger.logTrace("Granting " + secSignId + " permission to sign a document.");
			writeResult(new PermissionGranted(0, true));
		} else {
			sendResultCode(21);
		}
	}

	/**
	 * Delivers the list of CA Certificates to use for Signature Validation.
	 * @param db database connection
	 */
	private final void getCaList(Connection db) throws AuthSessionException {
		Logger.logTrace("Getting CA list");
		
		ServerConfig config = getServerContext().getSettings();
		
		List<byte[]> caCertList = new LinkedList<>();
		
		if (config.isMobileSignatureApiUseCaFromDb()) {
			Logger.logTrace("Getting CA list for OrgId " + this.orgId);
			try {
				Iterator entryIter = new TrustedCaCertService(getServerContext(), this).loadCaCache(db, true, null).getCaCertsView().entries();
				while (entryIter.hasNext()) {
					for (CertificateBase certifiacteInTrust : (CertificateBase[]) ((Map.Entry) entryIter.next()).getValue()) {
						// Only CA certificates with key cert sign usage and the basic constraints CA flag are added
						boolean hasCertSignKeyUsage = false;
						CertificateExtension keyUsageExtensions[] = certifiacteInTrust.getExtensions(
								ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));
						if (keyUsageExtensions != null 
								&& 1 == keyUsageExtensions.length 
								&& ((KeyUsage) keyUsageExtensions[0]).isKeyCertSign()) {
							hasCertSignKeyUsage = true;
						}
						boolean hasBasicCaExt = false;
						CertificateExtension bcExtensions[] = certifiacteInTrust.getExtensions(
								ObjectIdentifier.fromDer(ObjectIdentifier.NAME_CONSTRAINTS));
						if (bcExtensions != null 
								&& 1 == bcExtensions.length 
								&& ((BasicConstraints) bcExtensions[0]).isCa()) {
							hasBasicCaExt = true;
						}
						// A trusted certificate is sent only when all three tests pass; errors
						// while reading the database list are logged and the file list is still
						// sent.
						if (((X509Cert) certifiacteInTrust).getCaPathLength() > -1 && hasCertSignKeyUsage && hasBasicCaExt) {
							caCertList.add(certifiacteInTrust.getEncoded());
						}
					}
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}
		
		// count the configured CA certificate files
		int numberOfCaFiles = -1;
		// The CA files are counted by probing indices from 0 until the first missing one. Example:
		// files at 0 and 1 but not 2 give 2. A gap in the numbering ends the count, and later
		// indices are ignored.
		do {
			numberOfCaFiles++;
		} while (config.getMobileSignatureApiCaCertFile(numberOfCaFiles) != null);
		
		// The signing certificate, when configured, takes the extra last slot. Example: two CA
		// files plus the signing certificate make numberOfCaFiles 3, and index 2 reads the signing
		// certificate.
		if (config.getMobileSignatureApiCertFile() != null) {
			numberOfCaFiles++;
		}
		
		try {
			// Reply order is database CAs first, then configured CA files by index, then the
			// signing certificate last.
			for (int i = 0; i < numberOfCaFiles; i++) {
				if (config.getMobileSignatureApiCertFile() != null && i == numberOfCaFiles - 1) {
					// the signing certificate is added as the last entry
					caCertList.add(FileUtil.readFileBytes(config.getMobileSignatureApiCertFile()));
				} else {
					caCertList.add(FileUtil.readFileBytes(config.getMobileSignatureApiCaCertFile(i)));
				}
			}
						
			// Zero files is an error (200) even when certificates were collected from the database
			// above. No list is sent in that case.
			if (numberOfCaFiles == 0) {
				throw new Exception("No certificate filename is set in properties.");
			}
		} catch (Exception e) {
			Logger.logError("There was an error reading the CA certificates for the SecSign ID '" + secSignId + "', due to " + e.getMessage());
			Logger.logException(e);
			sendResultCode(200);
			return;
		}
		
		byte[][] caCertArray = caCertList.toArray(new byte[0][]);
		
		writeResult(new CaCertificateList(0, caCertArray));
	}
	
	/**
	 * Sends the portal profile of the authenticated mobile device.
	 * @param db database connection
	 */
	private final void getPortalProfile(Connection db) throws AuthSessionException {
	
		if (secSignId != null) {
			Logger.logTrace("Getting Portal Profile for " + secSignId + ".");
			PortalProfileResponse response = new PortalProfileResponse(0);
	
			try {
				db.setAutoCommit(false);
		
				if (secSignId.getUserIdId() == null) {
					throw new AuthSessionException("UserIdId is null", 10);
				}
				// retrieve the current profile
				IdProfile contactData = new IdProfileDao(getServerContext(), this).findBySecSignId(secSignId, db);
				
				// The profile fields travel in response fields with unrelated names; the app has
				// to read them by this mapping.
				response.setServiceName(contactData.getFirstName());
				response.setClientVersion(contactData.getLastName());
				response.setServiceAddress(contactData.getMiddleName());
				response.setUserId(contactData.getTitle());
				response.setEmailAddress(contactData.getEmailAddress());
				response.setClientPlatform(contactData.getCompanyName());
				response.setDeviceId(contactData.getAddress1());
				response.setDeviceModel(contactData.getAddress2());
				response.setOsVersion(contactData.getCity());
				response.setAppVersion(contactData.getZipCode());
				response.setLocale(contactData.getState());
				response.setTimeZone(contactData.getCountry());
				
				SigImg signatureMap = new SigImgService(getServerContext(), this).getNewestByUser(secSignId.getUserIdId(), db);
				
				if (signatureMap != null) {
					response.setCertificate(signatureMap.getSigImg());
				}
	
				db.commit();
	
			} catch (Exception e) {
				try {
					Logger.logException(e);
					Logger.logError("Rollback Get Portal Profile due to: " + e.getMessage());
					getServerContext().getDbOperations().handleError(db, e);
				} catch (SQLException e1) {
					Logger.logException(e1);
					Logger.logError("Rollback Get Portal Profile failed due to: " + e1.getMessage());
				}
				sendResultCode(-1);
				return;
			} finally {
				closeConnections();
			}
	
			writeResult(response);
			return;
		}
		sendResultCode(21);
	}

	/**
	 * Checks if there is a pending authentication session for the specified
	 * user and mobile device. The auth token of the request is validated first;
	 * a pending session is returned only if the token is valid.
	 * 
	 * @param msg
	 *            request message containing user ID, device index and auth token
	 * @param db
	 *            database connection to use
	 * 
	 * @throws AuthSessionException if the check failed
	 */
	private final void checkPendingSession(PendingSessionCheckRequest msg, Connection db) throws AuthSessionException {
		int statusCode = -1;
		try {
			
			// A missing user ID or an unknown ID is answered with -1 and no session number.
			if (msg.getUserId() == null || msg.getUserId().isEmpty()) {
				Logger.logWarning("Can't check for pending session because secsignid is null");
				writeResult(new PendingSessionRequest(statusCode, null));
				return;
			}
			
			// get the SecSignID
			SecSignID secSignID = findSecSignId(msg.getUserId(), false, db);

			if (secSignID == null) {
				Logger.logWarning("Can't check for pending session because SecSignID " + msg.getUserId() + " does not exist.");
				writeResult(new PendingSessionRequest(statusCode, null));
				return;
			}
				
			// get mobile device
			MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignID, msg.getDeviceIndex(), db);
						
			String sessionNumber = null;
			int resultCode;
			if (AuthSessionService.isAuthTokenValid(mobileDevice, msg.getAuthToken())) {
				InetAddress mobileDeviceAddress = getRemoteAddress();
				Logger.logInfo("Checking for pending session for '" + msg.getUserId() + "' (deviceIndex " + msg.getDeviceIndex() + "). " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");
				resultCode = 0;
				// The lookup uses the lower-cased user ID, and it happens only after the token has
				// been checked.
				sessionNumber = secSignIdServer.findPendingSession(msg.getUserId().toLowerCase(), msg.getDeviceIndex(), this.orgId, db);
			} else {
				resultCode = 101;
				Logger.logWarning("Can't check for pending session for '" + msg.getUserId() + "' (deviceIndex " + msg.getDeviceIndex() + ") because the authToken is not valid (" + HexUtil.toHex(msg.getAuthToken()) + ").");
			}
			
			writeResult(new PendingSessionRequest(resultCode, sessionNumber));
			return;
		} catch (AuthSessionException e) {
			Logger.logError("Could not check for a pending session, due to: " + e.getMessage());
			
			writeResult(new PendingSessionRequest(-1, null));
			
			throw e;
		}
	}

	/**
	 * Sends the unconfirmed e-mail addresses of the specified SecSign ID if the
	 * auth token of the request is valid.
	 */
	private final void checkUnconfirmedEmails(DeviceTokenRequest msg, Connection db) throws AuthSessionException {

		try {
			// get the SecSignID
			SecSignID secSignID = findSecSignId(msg.getUserId(), true, db);
			
			// get mobile device
			MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignID, msg.getDeviceIndex(), db);

			String[] unconfirmedEmails = null;
			String[] unconfirmedEmailSources = null;
			int statusCode;
			
			// An invalid token gives 101 with empty lists. On success the two arrays run in
			// parallel: the entry at each position is an address and its source.
			if (AuthSessionService.isAuthTokenValid(mobileDevice, msg.getAuthToken())) {
				InetAddress mobileDeviceAddress = getRemoteAddress();
				Logger.logInfo("Checking for unconfirmed email addresses for '" + msg.getUserId() + "' (deviceIndex " + msg.getDeviceIndex() + "). " + "Mobile device address " + mobileDeviceAddress.getHostAddress() + ".");
				statusCode = 0;
				List<String> unconfirmedEmailsList = new ArrayList<>();
				List<String> unconfirmedEmailSourcesList = new ArrayList<>();
				secSignIdServer.collectUnconfirmedEmails(msg.getUserId().toLowerCase(), this.orgId, msg.getDeviceIndex(), unconfirmedEmailsList, unconfirmedEmailSourcesList, db);
				Logger.logInfo("Found " + unconfirmedEmailsList.size() + " unconfirmed email addresses.");
				
				unconfirmedEmails = unconfirmedEmailsList.toArray(new String[unconfirmedEmailsList.size()]);
				unconfirmedEmailSources = unconfirmedEmailSourcesList.toArray(new String[unconfirmedEmailSourcesList.size()]); 
				
			} else {
				statusCode = 101;
				Logger.logWarning("Can't check for unconfirmed email addresses for '" + msg.getUserId() + "' (deviceIndex " + msg.getDeviceIndex() + ") because the authToken is not valid (" + HexUtil.toHex(msg.getAuthToken()) + ").");
			}
			
			writeResult(new SecSignIdList(statusCode, unconfirmedEmails, unconfirmedEmailSources));
			return;
		} catch (AuthSessionException e) {
			Logger.logError("Could not check for unconfirmed email addresses, due to: " + e.getMessage());
			
			writeResult(new SecSignIdList(-1, null, null));
			throw e;
		}
	}

	private final void resendConfirmEmail(Connection db) throws AuthSessionException {

		// SecSign ID checked in auth request
		if (secSignId != null) {
			Logger.logTrace("Resending confirm email for " + secSignId + ".");
			ResultCodeResponse response = new ResultCodeResponse(0);
			
			try {
				secSignIdServer.sendEmailConfirmation(secSignId.getUserName(), orgId, null, db);
				writeResult(response);
			} catch (AuthSessionException e) {
				Logger.logError("Could not resend confirm email, due to: " + e.getMessage());
				
				writeResult(new ResultCodeResponse(-1));
				
				throw e;
			}
		} else {
			sendResultCode(21);
		}
	}
	
	private final void deleteSecSignId(AcknowledgeResponse msg, Connection db) throws AuthSessionException {
	
		String secSignIdName = msg.getUserId();
		long deviceIndex = msg.getDeviceIndex();
		
		try {
			if (secSignId != null) {
				MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignId, deviceIndex, db);
			
				deleteSecSignIdAndDevice(secSignId, mobileDevice, db);
				
				// send result code
				sendResultCode(0);
			} else {
				sendResultCode(21);
			}
		} catch (AuthSessionException e) {
			Logger.logException(e);
			Logger.logError("Could not delete the SecSign ID '" + secSignIdName + "', due to " + e.getMessage());

			int status;
			if (e.getErrorCode() == 2) {
				status = 21;
			} else {
				status = -1;
			}

			sendResultCode(status);
			throw e;
		} catch (ServiceException | SQLException e) {
			Logger.logException(e);
			Logger.logError("Could not delete the SecSign ID '" + secSignIdName + "', due to " + e.getMessage());

			sendResultCode(-1);
		}
	}

	private final void deleteSecSignIdNoCr(UserDeviceAuthRequest msg, Connection db) throws AuthSessionException {
		try {
			if (msg.getAuthToken() == null) {
				throw new AuthSessionException("AuthToken is null", 10);
			}
	
			// get the SecSignID
			SecSignID secSignID = findSecSignId(msg.getUserId(), true, db);
			
			// get mobile device
			MobileDevice mobileDevice = secSignIdServer.getMobileDevice(secSignID, msg.getDeviceIndex(), db);
			
			// An invalid token gives -1; nothing is deleted.
			if (AuthSessionService.isAuthTokenValid(mobileDevice, msg.getAuthToken())) {
				deleteSecSignIdAndDevice(secSignID, mobileDevice, db);
				// send result code
				sendResultCode(0);
			} else {
				Logger.logTrace("Auth Token not valid for SecSign ID " + msg.getUserId());
				sendResultCode(-1);
			}
		} catch (AuthSessionException e) {
			Logger.logException(e);
			Logger.logError("Could not delete the SecSign ID '" + msg.getUserId() + "', due to " + e.getMessage());
	
			int status;
			if (e.getErrorCode() == 2) {
				status = 21;
			} else {
				status = -1;
			}
	
			sendResultCode(status);
			throw e;
		} catch (ServiceException | SQLException e) {
			Logger.logException(e);
			Logger.logError("Could not delete the SecSign ID '" + msg.getUserId() + "', due to " + e.getMessage());

			sendResultCode(-1);
		}
	}
	
	/**
	 * Executes the deletion behavior of the user config for the specified
	 * SecSign ID on behalf of a SecSignID App request. SecSign IDs that are
	 * member of the SysAdmin group are not deleted.
	 * 
	 * @param secSignID the SecSign ID which has to be deleted
	 * @param mobileDevice the mobile device that requested the deletion
	 * @param db database connection instance
	 * 
	 * @throws AuthSessionException if the SecSign ID is member of the SysAdmin group or could not be deleted
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	public void deleteSecSignIdAndDevice(SecSignID secSignID, MobileDevice mobileDevice, Connection db)
			throws AuthSessionException, ServiceException, SQLException {
		
		boolean isSysAdminSecSignId = false;
		try {
			final UserIdService useridBl = new UserIdService(RequestContext.getInstance(), null);
			isSysAdminSecSignId = useridBl.isSysAdminUser(useridBl.findUserId(secSignID.getUserIdId(), db), db);
		} catch (Exception e) {
			Logger.logError("Could not check whether the userId is member of the SysAdmin SysAdmin group: " + e.getMessage());
			Logger.logException(e);
		}
		
		// IDs in the SysAdmin group are refused with code 37, which callers send to the app as -1.
		if (isSysAdminSecSignId) {
			throw new AuthSessionException("Will not delete the SecSignID '" + secSignID.getUserName() + "' because it is member of the SysAdmin group.", 37);
		}
		
		String deviceData = " MobileDevice[DeviceModel:" + mobileDevice.getDeviceModel() + 
				",TypeId:" + mobileDevice.getMobileDeviceTypeId() + 
				",DateCreated:" + mobileDevice.getDateCreated() + 
				",ConsecAuthFails:" + mobileDevice.getConsecAuthFails() + 
				",OverallAuthFails:" + mobileDevice.getOverallAuthFails() + 
				",KeyChngAuthFails:" + mobileDevice.getKeyChngAuthFails() + 
				",publicKeyTypeId:" + mobileDevice.getPublicKeyTypeId() + 
				",deviceIndex:" + mobileDevice.getDeviceIndex() +
				",savedInTEE:" + mobileDevice.getSavedInTEE() +
				",osVersion:" + mobileDevice.getOsVersion() +
				",appBuild:" + mobileDevice.getAppBuild() +
				"]";
		
		secSignIdServer.deleteSecSignIdOnDevice(secSignID.getUserName(), this.orgId, true, true, "Deleted on MobileDevice " + mobileDevice.getDeviceModel(), db);
		
		Logger.logVerbose("Executed Deletion Behavior for the SecSign ID " + secSignID.getUserName() + " according to the UserConfig. " +
				"The deletion was requested from " + deviceData + " with mobile device address " + getRemoteAddress().getHostAddress());
	}
	
	/**
	 * Requests an Authorization code for an OID Connect login.
	 * @param req OIDC message containing a list of Claims to be released
	 * 
	 * @throws AuthSessionException if the authorization code could not be generated 
	 */
	private final void requestOidcAuthorizationCode(ClaimListMessage req, Connection db) throws AuthSessionException {
	
		if (this.secSignId != null) {
			List claims = req.getClaims();
			Logger.logInfo("A OIDC Authorization Code was requested for SecSign ID " + this.secSignId.getUserName() + " and the claims " + CollectionUtils.join(claims, ","));
			
			// Get the OpenID Connect client data from the database
			String openidClientId = null;
			OidcClientDao openIdClientDao = new OidcClientDao(RequestContext.getInstance(), null);
			OidcClient oidcClient;
			try {
				oidcClient = openIdClientDao.findByClientId(openidClientId, db);
			} catch (Exception e) {
				Logger.logException(e);
				throw new AuthSessionException("Could not find a configured OpenID Connect client having the 'clientId' '" + openidClientId + "'.", 37);
			}
	
			// check if the SecSign ID of the current user is allowed to log into
			// the requested OpenID Connect client.
			Logger.logTrace("Check permissions of SecSignID '" + this.secSignId.getUserName() + "' to generate an OAuth authorization code.");
			OidcClientUsrGroupDao clientUsrGrpDao = new OidcClientUsrGroupDao(RequestContext.getInstance(), null);
			try {
				if (!clientUsrGrpDao.isAllowedBySecSignId(oidcClient.getId().longValue(), this.secSignId.getUserName(), this.secSignId.getOrgId(), db)) {
					throw new AuthSessionException("The SecSign ID '" + this.secSignId.getUserName() + "' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + oidcClient.getId() + ".", 37); 
				}
			} catch (SecSignerException e) {
				throw new AuthSessionException("Could not check in the database if the SecSign ID '" + this.secSignId.getUserName() + "' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + oidcClient.getId() + ".", 37);
			}
			
			Boolean savedInTee = secSignIdServer.getMobileDevice(this.secSignId, req.getDeviceIndex(), db).getSavedInTEE();
			
			// Generate server session with the authorization code to be sent to the SecSignID app.
			OAuthSession oAuthSession = OidcTokenManager.getInstance().createOAuthSession(this.secSignId.getUserName(), null, null, oidcClient, savedInTee, null);
			String redirectUri = oidcClient.getRedirectUri();
	
			// the authorization code is not written to the log
			Logger.logInfo("SecSign ID " + this.secSignId.getUserName() + " has authenticated. Sending Redirect URL '" + redirectUri + "' with the authorization code as specified in the OpenID Connect Authorize request.");
			AuthorizationRedirectRequest response = new AuthorizationRedirectRequest(0); 
			response.setAuthorizationCode(oAuthSession.getAuthCodeToken().getValue());
			response.setRedirectUrl(redirectUri);
			writeResult(response);
		} else {
			sendResultCode(21);
			Logger.logTrace("No SecSign ID '" + this.secSignId.getUserName() + "' found.");
		}
	}

	/**
	 * Finds the SecSign ID with the specified name in the organization of this handler.
	 * @param userName the name of the SecSign ID
	 * @param findActiveUsers whether only active SecSign IDs are searched
	 * @param db the database connection to use
	 * @return SecSignID of interest
	 * @throws AuthSessionException with error code 2 if the SecSign ID can not be found, else 10
	 */
	private final SecSignID findSecSignId(String userName, boolean findActiveUsers, Connection db) throws AuthSessionException {
		final SecSignIdBL secSignIdDao = new SecSignIdBL(getServerContext(), null);
		try {
			return secSignIdDao.getSecSignIdForUsername(userName, this.orgId, findActiveUsers, db);
		} catch (SQLException | SecSignerException e) {
			Logger.logException(e);
			int errorCode = 10;
			// Only a SecSignerException with status 2 becomes code 2 (not found); everything else
			// is code 10. With findActiveUsers false, callers treat a null result as not found.
			if (e instanceof SecSignerException && ((SecSignerException) e).getStatus() == 2) {
				errorCode = 2;
			}
			throw new AuthSessionException(e.getMessage(), errorCode);
		}
	}
	
}
