/*
 * Holds two JWT claim sets: a short-term one that sets the session timeout, and a long-term one
 * that can be renewed. Each can be bound only once. For a joint authorization the session also
 * holds sub auth sessions. checkJointAuthState polls them, decides on denied, authenticated,
 * invalid or pending, caches a final decision, cancels sub sessions that no longer matter and
 * notifies their users' devices. On authentication it records the confirmers' person ids, which
 * the next forced renewLongTermPayload moves into the renewed claims, so that call must come after
 * the check.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

public class TokenSession extends OidcSession {
	/**
	 * Bound once by bindShortTermPayload; its exp minus iat becomes the session timeout.
	 */
	private JwtClaims shortTermPayload;
	private JwtClaims longTermPayload;
	/**
	 * Sub sessions of a joint authorization; null or empty for a plain session, in which case
	 * getAuthSession falls back to the inherited one.
	 */
	private List<AuthSession> authSessions;
	/**
	 * Set once the joint decision is final (4, 3 or 8) and returned unchanged by later checks;
	 * pending is never cached.
	 */
	private Integer jointState;
	/**
	 * Person ids of the confirmers, filled only when the joint state becomes authenticated;
	 * renewLongTermPayload consumes entries from the front.
	 */
	private List<String> personIds;

	public TokenSession(String clientId, String redirectUri, InetAddress ipAddress, String nonce, Long orgId) {
		super(clientId, redirectUri, ipAddress, nonce, orgId);
	}

	@Override
	public int getSessionType() {
		return 8;
	}

	public void bindShortTermPayload(JwtClaims payload) throws SecResultException {
		if (shortTermPayload != null) {
			throw new SecResultException(
					"Cannot bind the short term token payload to session. A short term token payload already exists!");
		} else {
			shortTermPayload = payload;
			// The timeout is the token lifetime in seconds, so iat 1000 and exp 1300 give 300; a
			// missing claim makes parseLong fail on the text "null".
			timeoutSeconds = Long.parseLong(String.valueOf(shortTermPayload.get("exp")))
					- Long.parseLong(String.valueOf(shortTermPayload.get("iat")));
		}
	}

	public JwtClaims getShortTermPayload() {
		// Returns copy() of the stored claims rather than the stored object.
		return (shortTermPayload == null) ? null : shortTermPayload.copy();
	}

	public String getShortTermNonce() {
		if (shortTermPayload == null || shortTermPayload.get("nonce") == null) {
			return null;
		}
		return String.valueOf(shortTermPayload.get("nonce"));
	}

	public long getExpiration() {
		if (shortTermPayload == null || shortTermPayload.get("exp") == null) {
			// Zero stands for no expiration, both without a payload and after clearExpiration.
			return 0l;
		}
		return Long.parseLong(String.valueOf(shortTermPayload.get("exp")));
	}

	public void clearExpiration() {
		if (shortTermPayload != null) {
			// Changes the stored payload itself, unlike edits made on what the getters return.
			shortTermPayload.setExpiration(0l);
		}
	}

	public void bindLongTermPayload(JwtClaims payload) throws SecResultException {
		if (longTermPayload != null) {
			throw new SecResultException("Cannot bind the long term token payload to session. A long term token "
					+ "payload already exists!");
		}
		longTermPayload = payload;
	}

	public JwtClaims renewLongTermPayload(boolean forceRenew) {
		if (longTermPayload == null) {
			return null;
		}
		// Return a copy of the longTermPayload. On renewal the issue and
		// expiration date are updated so the caller gets an up-to-date time.
		// (Also the personId is taken from the first entry of the list and
		// the remaining entries become the additionalPersonIds.)
		final JwtClaims retval = longTermPayload.copy();
		if (forceRenew) {
			// The renewed token keeps its original lifetime but starts now. With iat 1000, exp
			// 4600 and a current time of 9000 seconds, the copy gets iat 9000 and exp 12600.
			final long requestedLifetime = Long
					.parseLong(String.valueOf(retval.get("exp")))
					- Long.parseLong(String.valueOf(retval.get("iat")));
			final long iat = System.currentTimeMillis()/ 1000L;
			retval.setIssuedAt(iat);
			retval.setExpiration(iat + requestedLifetime);
		}
		// Each forced renewal removes the first person id from the shared list and sets the rest
		// as additionalPersonIds. With ids A, B and C, the first call yields personId A with B and
		// C as additional ids; the next call yields B with C.
		if (forceRenew && personIds != null && !personIds.isEmpty()) {
			retval.set("personId", personIds.get(0));
			personIds.remove(0);
			retval.set("additionalPersonIds", personIds);
		}
		return retval;
	}

	public List<AuthSession> getAuthSessions() {
		return authSessions;
	}

	public void setAuthSessions(List<AuthSession> authSessions) {
		this.authSessions = authSessions;
		// Each sub session is stamped with this session's identifier; a null list throws
		// NullPointerException here.
		for (AuthSession s : this.authSessions) {
			s.setIdentifier(getIdentifier());
		}
	}

	public boolean hasAuthSessions() {
		return getAuthSessions() != null && !getAuthSessions().isEmpty();
	}

	@Override
	public AuthSession getAuthSession() {
		// With joint sessions the first sub session is returned.
		if (hasAuthSessions()) {
			// For a joint session the first sub session stands in for the whole.
			return getAuthSessions().get(0);
		}
		return super.getAuthSession();
	}

	/**
	 * Get the status of a JointPOA session.
	 * Checks the status of the single sessions.
	 * @return 4 (denied) if one of the sub sessions is denied,
	 * 3 (authenticated) if at least two sub sessions are confirmed,
	 * 8 (invalid) if more than (#participants - 2) sub sessions are in an error state,
	 * 1 (pending) otherwise
	 * @throws SecResultException if a sub session state cannot be read or a sub session cannot be cancelled
	 */
	public synchronized int checkJointAuthState(Connection conn) throws SecResultException {
		Logger.logTrace("Checking joint auth session state for PSD2 Server Session " + getIdentifier());
		// A final decision is returned without polling the sub sessions again, so cancellations
		// and notifications happen only once. The method is synchronized, so a second caller waits
		// and then sees the cached state.
		if (jointState != null) {
			Logger.logTrace("joint auth session state was already set to "
					+ TransactionStatusResponse.describeStatus(jointState));
			return jointState.intValue();
		}
		SecSignIdManager m = (SecSignIdManager) RequestContext.getInstance()
				.getService();
		List<AuthSession> confirmers = new LinkedList<AuthSession>();
		List<AuthSession> others = new LinkedList<AuthSession>();
		int confirmationCount = 0;
		int denialCount = 0;
		int invalidCount = 0;
		// Requires sub sessions to be set; each one is queried through the service, and a failed
		// query aborts the whole check.
		for (AuthSession session : getAuthSessions()) {
			TransactionStatusResponse response;
			int sessionStatus;
			try {
				response = m.getSessionState(
						session.getId(), getOrgId());
			} catch (AuthSessionException e) {
				Logger.logException(e);
				throw new SecResultException(
						"Could not get the authsession state for the session "
								+ session.getId() + ": " + e.getMessage(), e);
			}
			sessionStatus = response.getStatus();
			String secSignIdName = response.getStatusText();
			Logger.logTrace("Got auth session state "
					+ TransactionStatusResponse.describeStatus(response.getStatus())
					+ " '" + sessionStatus + "' of auth session '"
					+ session.getId() + "' for SecSign ID user '"
					+ secSignIdName + "'.");
			if (response.getStatus() == 3) {
				// found positive signature
				confirmationCount++;
				confirmers.add(session);
			} else if (response.getStatus() == 4) {
				// denied
				denialCount++;
			} else {
				// others collects every session that neither confirmed nor denied, including
				// pending ones, so they can be cancelled once the result is final; only states
				// other than 7 and pending count as invalid.
				others.add(session);
				// all states except 7 and 1 (pending) count as errors
				if (response.getStatus() != 7
						&& response.getStatus() != 1) {
					invalidCount++;
				}
			}
		}
		// the joint state is final if
		// - two positives or one negative exist
		// - too many authsessions are invalid
		int returnState;
		// A single denial outranks confirmations; because it is checked first, one denial plus two
		// confirmations still gives 4.
		if (denialCount >= 1) {
			returnState = 4;
			jointState = Integer.valueOf(returnState);
			Logger.logTrace("This is a JointPOA with "
					+ denialCount + " denials out of "
					+  getAuthSessions().size() +
					" participants -> The transaction is denied.");
		} else if (confirmationCount >= 2) {
			returnState = 3;
			jointState = Integer.valueOf(returnState);
			Logger.logTrace("This is a JointPOA with "
					+ confirmationCount + " confirmations out of "
					+  getAuthSessions().size() +
					" participants -> The transaction is authenticated.");
		} else if (invalidCount > getAuthSessions().size() - 2) {
			returnState = 8;
			jointState = Integer.valueOf(returnState);
			Logger.logTrace("This is a JointPOA with "
					+ invalidCount + " error states out of "
					+  getAuthSessions().size() +
					" participants. Confirmation not possible anymore " +
					"-> The transaction is invalid.");
		} else {
			Logger.logTrace("This is a JointPOA with "
					+ confirmationCount + " confirmations and "
					+ denialCount + " denials out of "
					+  getAuthSessions().size() +
					" participants -> The transaction is pending.");
			returnState = 1;
		}

		if (returnState == 3) {
			// Collect the person IDs of all confirmers
			personIds = new LinkedList<String>();
			final SecSignIdBL bl = new SecSignIdBL(RequestContext.getInstance(), null);
			for (AuthSession session : confirmers) {
				try {
					ExtPersonData persData = bl.getExtPersonDataForSecSignId(
							session.getSecSignId(),
							getOrgId(),
							14L,
							conn
					);
					// Person ids come from the external person data of each confirmer's SecSign
					// ID. If any lookup fails the check throws, but jointState is already set, so
					// a later call returns 3 without repeating this lookup.
					personIds.add(persData.getContent());
				} catch (Exception e) {
					Logger.logException(e);
					throw new SecResultException(
							"Could not get the personId of the confirmer SecSign ID"
									+ session.getSecSignId() + ": "
									+ e.getMessage(), e);
				}
			}
		}

		if (returnState == 3
				|| returnState == 4) {
			// On a final accept or deny, every session in others is cancelled and its user gets an
			// info push. A failed push is only logged, but a failed lookup or cancel throws.
			final SecSignIdBL bl = new SecSignIdBL(RequestContext.getInstance(), null);
			List<SecSignID> othersSecSignIDs = new LinkedList<SecSignID>();
			for (AuthSession session : others) {
				try {
					othersSecSignIDs.add(
							bl.getSecSignIdForUsername(
									session.getSecSignId(),
									session.getOrgId(),
									true, conn
							)
					);
					m.cancelSession(
							session.getId(),
							null, "SecSign ID REST",
							getOrgId(), conn);
				} catch (Exception e) {
					Logger.logException(e);
					throw new SecResultException(
							"Can't cancel AuthSession "
									+ session.getId() + " because it does not exist", e);
				}
			}
			try {
				sendInfoPushNotifications(othersSecSignIDs, conn);
			} catch (Exception e) {
				Logger.logException(e);
				Logger.logError("Can't send push notification to non-participants of jointPOA");
			}
		}
		if (returnState == 8) {
			// On invalid, only the sessions in others are cancelled and no push is sent.
			for (AuthSession session : others) {
				try {
					// Cancel all sub sessions in invalid state.
					m.cancelSession(
							session.getId(),
							null, "SecSign ID REST",
							getOrgId(), conn);
				} catch (Exception e) {
					Logger.logException(e);
					throw new SecResultException(
							"Can't cancel AuthSession "
									+ session.getId() + " because it does not exist", e);
				}
			}
		}
		return returnState;
	}

	/**
	 * Send an info push notification to all mobile devices of the given SecSign IDs.
	 *
	 * @param receiver SecSign IDs messages will be sent to.
	 * @param conn current database connection
	 * @throws AuthSessionException if the mobile devices of a SecSign ID
	 *                              cannot be read
	 */
	private static void sendInfoPushNotifications(List<SecSignID> receiver, Connection conn)
			throws AuthSessionException {
		SecSignIdManager m = (SecSignIdManager) RequestContext.getInstance()
				.getService();
		// All notifications share one expiry, 300 seconds from now.
		Date expiration = DateUtils.secondsFromNow(60 * 5);

		for (SecSignID ssId : receiver) {
			MobileDevice mobDevices[] = m.getMobileDevices(ssId, (Long) null, conn);
			if (null != mobDevices) {
				// Tokens are tracked per SecSign ID, so two devices of one ID that share a token
				// get a single push; devices of different IDs are not compared.
				Set<ByteKey> sentTokens = new HashSet<ByteKey>();
				for (MobileDevice mobDevice : mobDevices) {
					int deviceType = mobDevice.getMobileDeviceTypeId()
							.intValue();
					long mobDeviceIndex = mobDevice.getDeviceIndex();

					String text = "The requested 2nd factor was authorized by another person in meantime.";
					// The German text is chosen when the device's language matches the id looked
					// up for "de"; every other language gets the English text.
					if (mobDevice.getLanguageId() != null &&
							mobDevice.getLanguageId().intValue() == LanguageDao.getLanguageId("de")) {
						text = "Der angeforderte 2. Faktor wurde zwischenzeitlich von einer anderen Person autorisiert.";
					}
					InfoPushRequest infoPush = new InfoPushRequest(ssId, mobDeviceIndex, expiration, text);
					if (mobDevice.getDeviceToken() == null) {
						Logger.logInfo("Didn't send info push notification for "
								+ ssId
								+ " because the devicetoken is null (deviceType="
								+ deviceType + ", mobDeviceIndex="
								+ mobDeviceIndex + ")");
					} else if (sentTokens.contains(mobDevice.getDeviceToken())) {
						Logger.logInfo("Didn't send info push notification for "
								+ ssId
								+ " because the devicetoken already "
								+ "received a notification (deviceType="
								+ deviceType
								+ ", mobDeviceIndex="
								+ mobDeviceIndex
								+ ")");
					} else {
						// Device types 1, 3 and 2 go to the iOS, OS X and GCM queues; any other
						// type is skipped without a log entry.
						if (deviceType == 1) {
							Logger.logVerbose("Adding info push notification to iOS APS queue. (SecSignID="
									+ ssId + ", mobDeviceIndex="
									+ mobDeviceIndex + ")");
							m.getIosPushQueue().enqueue(infoPush);
						} else if (deviceType == 3) {
							Logger.logVerbose("Adding info push notification to OS X APS queue. (SecSignID="
									+ ssId + ", mobDeviceIndex="
									+ mobDeviceIndex + ")");
							m.getMacPushQueue().enqueue(infoPush);
						} else if (deviceType == 2) {
							Logger.logVerbose("Adding info push notification to GCM queue. (SecSignID="
									+ ssId + ", mobDeviceIndex="
									+ mobDeviceIndex + ")");
							m.getGcmPushQueue().enqueue(infoPush);
						}
					}
					// The token is recorded even when it was null or skipped, so later devices
					// with the same token are skipped too.
					sentTokens.add(mobDevice.getDeviceToken());
				}
			}
		}
	}

}
