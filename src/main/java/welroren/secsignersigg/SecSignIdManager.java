package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The SecSign ID service of the server: the authentication sessions of AuthSessionService and the
 * management of the SecSign IDs, their devices and passwords.
 */
public interface SecSignIdManager extends AuthSessionService
{
	/** @return the user status type of the SecSign ID (2 = locked) */
	public int getUserStatusType(SecSignID secSignId, Connection db) throws AuthSessionException;

	/** @return the mobile device of the SecSign ID with the given device index */
	public MobileDevice getMobileDevice(SecSignID secSignId, long deviceIndex, Connection db) throws AuthSessionException;

	/** @return the mobile devices of the SecSign ID, all of them if deviceIndex is <code>null</code> */
	public MobileDevice[] getMobileDevices(SecSignID secSignId, Long deviceIndex, Connection db) throws AuthSessionException;

	/** @return the SecSign ID with the given name, only an active one if activeOnly is set, or <code>null</code> */
	public SecSignID loadSecSignId(String secSignId, Long orgId, boolean activeOnly, Connection db) throws AuthSessionException;

	/** drops the cached data of the organisation */
	public void invalidateOrg(Long orgId);

	/** @return whether the SecSign ID has any mobile device */
	public default boolean hasMobileDevices(SecSignID secSignId, Connection db) throws AuthSessionException {
		MobileDevice[] devices = getMobileDevices(secSignId, (Long) null, db);
		return devices != null && devices.length > 0;
	}

	/** @return a random password that meets the organisation's password policy of the given type */
	public default String generatePassword(String userName, int policyType, Long orgId, Connection db) throws AuthSessionException {
		return generatePasswordFromPolicy(getPasswordPolicy(orgId, policyType, db));
	}

	/** @return whether the SecSign ID has an active mobile device */
	public boolean hasActiveDevice(SecSignID secSignId, Connection db) throws AuthSessionException;

	/** @return the IDs of the login methods set up for the SecSign ID */
	public Set<Integer> getSetupLoginMethodIds(SecSignID secSignId, boolean ldapUser, Connection db) throws AuthSessionException;

	/** @return the password policy of the given type of the organisation */
	public PinTanAdmin getPasswordPolicy(Long orgId, int policyType, Connection db) throws AuthSessionException;

	/** @return the ID profile of the SecSign ID */
	public IdProfile getIdProfile(SecSignID secSignId, Connection db) throws AuthSessionException;

	/** stores the changed ID profile of the SecSign ID */
	public void updateIdProfile(SecSignID secSignId, InetAddress mobileDeviceAddress, InetAddress clientSignCaCert, String portalUserId,
			InetAddress requestAddress, String reason, IdProfile idProfile, boolean verifyEmail, boolean verifyIdentity, byte[] signatureImage,
			boolean synchronize, Connection db) throws AuthSessionException;

	/** @return the authentication session with the given ID or <code>null</code> */
	public AuthSession getSession(long sessionId, Long orgId);

	/** @return the pending authentication session of the SecSign ID */
	public SessionLookupResult getPendingSession(String secSignId, Long orgId, Connection db) throws AuthSessionException;

	/** @return the ID of the pending authentication session for the device or <code>null</code> */
	public String findPendingSession(String secSignId, long deviceIndex, Long orgId, Connection db) throws AuthSessionException;

	/** @return whether the session was accepted by the device */
	public boolean authenticateSession(long sessionId, InetAddress mobileDeviceAddress, SecSignID secSignId, MobileDevice mobileDevice,
			Connection db) throws AuthSessionException;

	/** @return whether the session was denied by the device */
	public boolean denySession(long sessionId, SecSignID secSignId, MobileDevice mobileDevice, InetAddress mobileDeviceAddress,
			Connection db) throws AuthSessionException;

	/** stores a new authentication token of the device */
	public void storeAuthToken(MobileDevice mobileDevice, byte[] authToken, Connection db) throws AuthSessionException;

	/** locks the SecSign ID */
	public void lockSecSignId(SecSignID secSignId, Long startUserId, Long endUserId, InetAddress address, String reason, boolean notify,
			Connection db) throws AuthSessionException;

	/** locks the SecSign ID for good: it cannot be unlocked again */
	public void lockSecSignIdIrrevocably(SecSignID secSignId, String reason, Long startUserId, Long endUserId, MobileDevice mobileDevice,
			InetAddress address, String httpSessionId, boolean notify, Connection db) throws AuthSessionException;

	/** sends the password letter of the SecSign ID (through the letter service of the settings) */
	public void sendPasswordLetter(SecSignID secSignId, Long startUserId, Long endUserId, boolean resend, boolean notify,
			Connection db) throws AuthSessionException;

	/** exports the user data of the SecSign ID to the letter service of the settings */
	public void exportUserData(SecSignID secSignId, Long startUserId, Long endUserId, boolean activate, boolean notify,
			Connection db) throws ServiceException;

	/** unlocks the SecSign ID */
	public void unlockSecSignId(SecSignID secSignId, Long startUserId, Long endUserId, InetAddress address, String reason, boolean notify,
			Connection db) throws AuthSessionException;

	public void resetConsecutiveFailures(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException;

	public void resetFailureCounters(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException;

	public void incrementFailedLoginCounts(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException;

	public void incrementKeyChangeFailures(SecSignID secSignId, MobileDevice mobileDevice, InetAddress address, Connection db) throws AuthSessionException;

	/** @return the name of the SecSign ID server of the organisation */
	public String getSecSignIdServerName(Long orgId, Connection db) throws AuthSessionException;

	/** @return the app configuration of the organisation */
	public byte[] getConfigBytes(Long orgId, Connection db) throws AuthSessionException;

	/** sets the push notification token on the devices with the given device hash */
	public void updateDeviceToken(Long orgId, int deviceType, byte[] deviceIdHash, byte[] deviceToken, InetAddress address, boolean active,
			Connection db) throws AuthSessionException;

	public void updateDeviceHash(String deviceName, Long orgId, long deviceIndex, byte[] oldDeviceHash, byte[] newDeviceHash, Connection db) throws AuthSessionException;

	/** throws an exception if the user name is not acceptable or already taken */
	public void checkUserNameWithDefaultLength(String userName, Long orgId, Connection db) throws AuthSessionException;

	public String[] findSecSignIDNamesByDeviceHash(byte[] deviceIdHash, Long orgId, Connection db) throws AuthSessionException;

	/** @return the restoration code if restoration was enabled */
	public String setRestorationEnabled(String secSignId, Long orgId, boolean enabled, boolean oauth, String emailAddress, InetAddress address,
			boolean synchronize, Connection db) throws AuthSessionException;

	public AsnMessage validateRestorationCode(String secSignId, Long orgId, String restorationCode, String emailAddress, InetAddress address,
			Connection db) throws AuthSessionException;

	public String getRestorationEmail(String secSignId, Long orgId, String emailAddress, Connection db) throws AuthSessionException;

	public void deleteMobileDevice(String secSignId, long deviceIndex, Long orgId, InetAddress address, boolean notify, Connection db) throws AuthSessionException;

	public void collectUnconfirmedEmails(String secSignId, Long orgId, long deviceIndex, List<String> emails, List<String> sources,
			Connection db) throws AuthSessionException;

	/** checks the ticket of the mail that {@link #sendEmailConfirmation} sent and marks the e-mail address as verified */
	public void validateRestorationCode(String ticket, Long orgId, String remoteUser, InetAddress address, String serverName,
			Connection db) throws AuthSessionException;

	/** @return whether the confirmation email was sent */
	public boolean sendEmailConfirmation(String secSignId, Long orgId, String emailAddress, Connection db) throws AuthSessionException;

	/** Stores the new public key of a mobile device together with its current device data. */
	public void saveNewPublicKey(MobileDevice mobileDevice, InetAddress mobileDeviceAddress, byte[] modulus, byte[] publicExponent, byte[] publicKey,
			int publicKeyType, int deviceTypeId, byte[] deviceIdHash, byte[] deviceToken, String osVersion, String deviceModel, String appVersion,
			boolean newGenerated, Connection db) throws AuthSessionException;

	/** Returns the open Portal sessions of a SecSign ID on one of its mobile devices. */
	public UserRecord[] getPortalSessions(SecSignID secSignId, long deviceIndex, Connection db) throws AuthSessionException;

	/** Closes a Portal session of a SecSign ID and returns its Portal sessions that are still open. */
	public UserRecord[] closePortalSession(SecSignID secSignId, long deviceIndex, String sessionId, Connection db) throws AuthSessionException;

	public void deleteSecSignIdOnDevice(String secSignId, Long orgId, boolean deleteDevices, boolean notify, String reason, Connection db) throws AuthSessionException;

	/** Returns the queue of push notifications to iOS devices. */
	public ApsQueueThread getIosPushQueue();

	/** Returns the queue of push notifications to OS X devices. */
	public ApsQueueThread getMacPushQueue();

	/** Returns the queue of push notifications to Android devices (GCM). */
	public GooglePushNotificationQueue getGcmPushQueue();

	/** Creates a SecSign ID with its first mobile device and returns the index of the device. */
	public long createSecSignId(String userName, String signatureImage, String deviceName, long publicKeyType, InetAddress mobileDeviceAddress,
		int keyId, String deviceModel, int deviceType, String osVersion, int languageId, String createdByApp, Long quotaLimits, IdProfile idProfile,
		boolean mobileLoginEnabled, byte[] publicKey, byte[] signedPublicKey, byte[] deviceIdHash, byte[] deviceToken, int tokenType,
		Boolean savedInTee, boolean verifyEnhancedTargets, boolean createRestorationSupport, boolean oneDevicePerSecSignId,
		String restorationCode, String onboardingPublicKey, boolean synchronize, String registrationInfo, String portalUserId,
		UserOrigin userOrigin, Long orgId, Connection db) throws AuthSessionException;

	/**
	 * Creates a SecSign ID with its profile but without a mobile device, inside the caller's
	 * transaction.
	 *
	 * @param userName name of the new SecSign ID
	 * @param orgId organisation of the SecSign ID
	 * @param idProfile profile of the user
	 * @param active whether the SecSign ID is active at once
	 * @param secret key material, password or picture of the new SecSign ID or <code>null</code>
	 * @param sendMail whether the user is told by mail
	 * @param externalId name of the user at an external directory or identity provider, or <code>null</code>
	 * @param allowLogin whether the SecSign ID may log in
	 * @param creatorId ID of the user who creates the SecSign ID or <code>null</code>
	 * @param origin where the SecSign ID comes from
	 */
	public void createSecSignId(String userName, Long orgId, IdProfile idProfile, boolean active, byte[] secret,
		boolean sendMail, String externalId, boolean allowLogin, Long creatorId, OriginTag origin, Connection db)
		throws AuthSessionException;

	/**
	 * Imports a user, inside the caller's transaction: creates the SecSign ID with its profile, or,
	 * when it exists and updateExisting is set, stores the profile in place of the existing one; the
	 * extended person data goes to the user of the SecSign ID.
	 *
	 * @param importedFrom the file or directory the user comes from
	 * @param fromDirectory whether the user comes from an LDAP directory
	 */
	public void saveSecSignId(String userName, String password, IdProfile idProfile, ExtPersonData[] extendedData,
		boolean active, String importedFrom, boolean fromDirectory, boolean updateExisting, Long creatorId,
		OriginTag origin, Long orgId, Connection db) throws AuthSessionException;

	/** Records that the SecSign ID has used an authentication method (its code) through the given service type (e.g. SAML). */
	public void recordAuthUse(String secSignId, int methodCode, String serviceType, Long orgId, Connection db)
		throws AuthSessionException;

	/**
	 * Creates a random ID of letters and digits that is not in the given set.
	 *
	 * @param existingIds IDs already in use or <code>null</code>
	 * @param length number of characters of the ID
	 * @return the new ID
	 */
	public static String generateUniqueId(Set<String> existingIds, int length) {
		String id;
		do {
			id = randomChars("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", length);
		} while (existingIds != null && existingIds.contains(id));
		return id;
	}

	/**
	 * Creates a random password that meets the password policy: its minimum length, the minimum
	 * counts of digits, lower and upper case letters, the allowed and forbidden characters.
	 *
	 * @param policy the password policy
	 * @return the password
	 */
	public static String generatePasswordFromPolicy(PinTanAdmin policy) {
		boolean numeric = Boolean.TRUE.equals(policy.getNumericPIN());
		String digits = allowedOf(policy, "0123456789", policy.getAllowDigits());
		String lower = numeric ? "" : allowedOf(policy, "abcdefghijklmnopqrstuvwxyz", policy.getAllowLowerCase());
		String upper = numeric ? "" : allowedOf(policy, "ABCDEFGHIJKLMNOPQRSTUVWXYZ", policy.getAllowUpperCase());
		String special = numeric ? "" : allowedOf(policy, "!#$%&*+-=?@_", policy.getAllowSpecialChars());
		String all = digits + lower + upper + special;
		if (all.isEmpty()) {
			throw new IllegalArgumentException("The password policy allows no characters.");
		}
		List<Character> chars = new ArrayList<>();
		addRandom(chars, digits, policy.getMinNumDigits());
		addRandom(chars, lower, policy.getMinNumLowerCase());
		addRandom(chars, upper, policy.getMinNumUpperCase());
		int length = policy.getMinPinLength() != null && policy.getMinPinLength() > 0 ? policy.getMinPinLength() : 8;
		addRandom(chars, all, length - chars.size());
		Collections.shuffle(chars, RequestContext.getRandom());
		StringBuilder password = new StringBuilder();
		for (Character c : chars) {
			password.append(c);
		}
		return password.toString();
	}

	/** @return the characters of the given class that the policy allows */
	private static String allowedOf(PinTanAdmin policy, String charClass, Boolean allowed) {
		if (Boolean.FALSE.equals(allowed)) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (char c : charClass.toCharArray()) {
			boolean inAllowed = policy.getAllowedCharacters() == null || policy.getAllowedCharacters().isEmpty() || policy.getAllowedCharacters().indexOf(c) >= 0;
			boolean forbidden = policy.getForbiddenChars() != null && policy.getForbiddenChars().indexOf(c) >= 0;
			if (inAllowed && !forbidden) {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static void addRandom(List<Character> chars, String charSet, Integer count) {
		if (count != null && count > 0) {
			if (charSet.isEmpty()) {
				throw new IllegalArgumentException("The password policy requires characters it does not allow.");
			}
			for (char c : randomChars(charSet, count).toCharArray()) {
				chars.add(c);
			}
		}
	}

	private static String randomChars(String charSet, int count) {
		SecureRandom random = RequestContext.getRandom();
		StringBuilder result = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			result.append(charSet.charAt(random.nextInt(charSet.length())));
		}
		return result.toString();
	}

	/**
	 * Keeps a signature process so that the mobile app of the signer can reach it under the returned ID.
	 *
	 * @return the ID of the signature process
	 */
	public String registerProcess(SignatureProcessBase process, Long orgId);

	/** @return the signature process registered under the ID for the organisation, or <code>null</code> */
	public SignatureProcessBase findProcess(String processId, Long orgId);

	/** @return whether the new password meets the organisation's password policy of the given type (and differs from the old one) */
	public boolean isPasswordAllowed(String newPassword, String oldPassword, String userName, Long userIdId, int policyType, Long orgId,
			Connection db) throws AuthSessionException;

	/** sends an SMS with a new confirmation code for the mobile phone number of the SecSign ID, using the message with the given id */
	public void sendSmsConfirmationCode(SecSignID secSignId, boolean newCode, String phoneNumber, String clientAddress, String clientInfo,
			Long orgId, Integer messageId, Connection db) throws AuthSessionException;

	/** @return whether the code is the confirmation code that {@link #sendSmsConfirmationCode} sent for the SecSign ID; it is used up then */
	public boolean checkSmsOtp(SecSignID secSignId, String code, String clientAddress, String clientInfo, Long orgId, Connection db)
			throws AuthSessionException;

	/** sends the starter letter (first password) to the user of the SecSign ID */
	public void sendStarterLetter(SecSignID secSignId, Long startUserId, Long endUserId, boolean urgent, boolean notify, Connection db)
			throws AuthSessionException;

	/**
	 * Checks the password of the SecSign ID.
	 *
	 * @param countFailure whether a wrong password counts as a failed login of the SecSign ID
	 * @param lockOnFailures whether the SecSign ID is locked when its failed logins reach the limit of the password policy
	 * @param emptyPasswordAllowed whether a SecSign ID without a password is accepted with no password
	 * @param recordUse whether the check is written to the use history of the SecSign ID
	 * @param failCode HTTP status of the SecResultException thrown for a wrong password, or <code>null</code> to return <code>false</code>
	 * @return whether the password is correct
	 */
	public boolean authenticatePassword(SecSignID secSignId, String password, InetAddress clientAddress, String userAgent,
			boolean countFailure, boolean lockOnFailures, boolean emptyPasswordAllowed, boolean recordUse, Integer failCode,
			Connection db) throws AuthSessionException, SecResultException;

	/** @return the authentication sessions of the organisation that the server keeps */
	public Iterator<AuthSession> getAuthSessions(Long orgId);

	/** @return the authentication session with the given ID; an unknown ID is an AuthSessionException */
	public default AuthSession getAuthSession(long sessionId, Long orgId) throws AuthSessionException {
		AuthSession session = getSession(sessionId, orgId);
		if (session == null) {
			throw new AuthSessionException("There is no authentication session with ID " + sessionId + ".", 5);
		}
		return session;
	}

	/** stores the date of the last successful login of the user */
	public void updateLastLogin(Long userIdId, Date loginDate, Connection db) throws AuthSessionException;

	/** @return whether the TOTP is the current one of the SecSign ID; a used TOTP is refused */
	public boolean verifyTotp(SecSignID secSignId, String totp, String clientAddress, String serviceUrl, String userAgent, Long orgId,
			Connection db) throws AuthSessionException;

	/**
	 * Creates a one-time password for the e-mail address and mails it with the mail template of the given message ID.
	 *
	 * @param keys further values that the mail template replaces, or <code>null</code>
	 * @return the one-time password
	 */
	public String createAndSendEmailOtp(String emailAddress, int messageId, Map<String, String> keys, Long orgId, Connection db)
			throws AuthSessionException;

	/** @return whether a one-time password that has not expired was sent to the e-mail address */
	public boolean isOtpValid(String emailAddress, Long orgId, Connection db) throws AuthSessionException;

	/** @return whether the one-time password is the one sent to the e-mail address; it is used up then */
	public boolean verifyEmailOtp(String emailAddress, String otp, Long orgId, Connection db) throws AuthSessionException;

	/** mails a one-time password for the login of the SecSign ID to the e-mail address */
	public void sendEmailOtp(SecSignID secSignId, String emailAddress, Map<String, String> keys, String clientAddress, String userAgent,
			Long userIdId, Long orgId, Connection db) throws AuthSessionException;

	/** @return whether a one-time password that has not expired was mailed for the login of the SecSign ID */
	public boolean isSecSignIdOtpValid(SecSignID secSignId, Long userIdId, Long orgId, Connection db) throws AuthSessionException;

	/** @return whether the one-time password is the one mailed for the login of the SecSign ID; it is used up then */
	public boolean verifySecSignIdEmailOtp(SecSignID secSignId, String otp, String clientAddress, String userAgent, Long userIdId,
			Long orgId, Connection db) throws AuthSessionException;

	/**
	 * Sends a one-time password by SMS to the phone number for a signature step of a portfolio.
	 *
	 * @param smsText the text of the SMS, in which the key is replaced by the one-time password
	 * @return the one-time password
	 */
	public String sendOtpToPhoneNumber(String phoneNumber, String smsText, String key, Long userIdId, String emailAddress,
			WorkflPortfolio portfolio, WorkflPfStep step, Long orgId, Connection db) throws AuthSessionException;

	/** @return whether the one-time password is the one sent by SMS to the phone number; it is used up then */
	public boolean verifyPhoneSmsOtp(String phoneNumber, String otp, Long orgId, Connection db) throws AuthSessionException;

	/** @return the salted hash of the password, as the SecSign IDs store it, once it meets the password policy of the given type */
	public String encryptPassword(String password, int policyType, Long orgId, Connection db) throws SecSignerException;

	/** throws an exception if the user name does not meet the given user name policy or is already taken */
	public void validateUserName(String userName, PinTanAdmin policy, Long orgId, Connection db) throws AuthSessionException;

	/**
	 * Checks the ticket that was mailed to lock the SecSign ID irrevocably (error code 6: expired).
	 *
	 * @param consume whether the ticket is used up by the check
	 */
	public void checkLockTicket(String secSignId, Long orgId, String ticket, boolean consume) throws AuthSessionException;

	/** mails a ticket to the e-mail address of the SecSign ID with which its user can lock it irrevocably */
	public void createLockTicket(String secSignId, Long orgId, String remoteUser, InetAddress clientAddress, Connection db)
			throws AuthSessionException, SecSignerException;

	/** marks the e-mail address of the SecSign ID's profile as verified or not */
	public void updateEmailAddressVerified(SecSignID secSignId, boolean verified, InetAddress serverAddress, String serverName,
			InetAddress clientAddress, boolean synchronize, Connection db) throws AuthSessionException;

	/**
	 * Issues a certificate of the certificate profile: for the public key of the certificate signing request, or else for a new key
	 * pair that is returned in a PKCS#12 soft key protected by the PIN.
	 *
	 * @param issue whether the certificate is issued although the request does not meet the profile (the grant of an authority);
	 *            with <code>false</code> it is issued only if the request meets the profile
	 * @return the encoded certificate (for a request), or the PIN, the soft key's password, as name and the PKCS#12 soft key as value
	 * @throws SoftRejectException with the reasons why the request does not meet the profile, if <code>issue</code> is <code>false</code>
	 */
	public NamedValue generateCertificate(long certProfileId, String serialNumber, byte[] csr, boolean forceNewKeyPair, String commonName,
			String givenName, String surname, String title, String organisation, String organisationalUnit, String emailAddress,
			String country, String state, String locality, String postalCode, String street, String userPrincipalName, String[] dnsNames,
			byte[][] certificateChain, Date validNotBefore, String ocspUrl, String crlDistributionPoint, String restriction, String pin,
			byte[] issuerPkcs12, String issuerPassword, boolean issue, Long orgId, Connection db)
			throws AuthSessionException, SoftRejectException, ParseException, SecSignerCheckException;

	/**
	 * Stores a soft sign unit: a PKCS#12 soft key, or a certificate alone.
	 *
	 * @param transportPassword password that the soft key is sent with, or <code>null</code>
	 * @param pin PIN of the soft key
	 * @param validateCertificate whether the certificate chain is validated, <code>null</code> for the settings
	 * @param usage what the key is used for (1 signature, 2 authentication, 3 both)
	 * @return the stored soft sign unit
	 */
	public SoftSignUnit createSoftSignUnit(Long certProfileId, byte[] pkcs12, String transportPassword, String pin, String puk,
			byte[] certificate, Long orgId, Long ownerUserId, boolean caCertificate, Boolean validateCertificate, int usage,
			List<?> extAccountNames, String extCustomerId, String subjectEmail, String submitterEmail, String emailText,
			String emailTextSecondPart, String procedureName, Connection db) throws AuthSessionException;

	/** Stores the soft key or certificate that {@link #generateCertificate} returned as a soft sign unit of the user. */
	public default SoftSignUnit createSoftSignUnitFromKey(Long certProfileId, NamedValue key, Long orgId, Long ownerUserId,
			boolean caCertificate, Boolean validateCertificate, String extCustomerId, String subjectEmail, String procedureName,
			Connection db) throws SecSignerException, IOException, ParseException, SecSignerCheckException {
		try {
			return createSoftSignUnit(certProfileId, key.getValue(), null, null, null, key.getEncoded(), orgId, ownerUserId, caCertificate,
					validateCertificate, 1, null, extCustomerId, subjectEmail, null, null, null, procedureName, db);
		} catch (AuthSessionException e) {
			throw new SecSignerException(e.getMessage(), e);
		}
	}
}
