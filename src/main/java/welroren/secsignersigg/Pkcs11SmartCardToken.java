/*
 * Wraps a PKCS#11 token behind the signature-token interface. A factory picks the concrete class,
 * and the constructor reads PIN length limits and opens read-only sessions on the signature slot
 * and, when one exists, the authentication slot. Signing, certificate reading, decryption and
 * random generation all run on those stored session handles, and a negative handle makes most of
 * them throw. Token initialisation, officer PIN change, key-pair generation with a signed CSR, and
 * certificate writing each open their own read/write session, log in, and close it in a finally
 * block. The first two also close the signature session beforehand and reopen the sessions only
 * when they succeed.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import welroren.smartcard.pkcs11.P11KeyGenRes;
import welroren.smartcard.pkcs11.Pkcs11KeyInfo;
import welroren.smartcard.pkcs11.Pkcs11TokenInfo;
import welroren.user.bo.IdProfile;

public class Pkcs11SmartCardToken extends AbstractCard implements SignatureToken
{
	/**
	 * Reader through which every PKCS#11 call of this class is made. It supplies the slot ids and
	 * takes the session handles.
	 */
	private Pkcs11Reader card;
	
	/**
	 * These fields are static, so every instance sees the limits read by the most recently
	 * constructed token. The authentication limits keep their earlier values when that token has
	 * no authentication slot.
	 */
	private static int sigPinMinLength, sigPinMaxLength, authPinMinLength, authPinMaxLength;
	
	/**
	 * A value of -1 means no open session. Methods test for a negative handle before use, and
	 * openSessions leaves a handle unchanged when opening fails.
	 */
	private long signatureSessionHandle = -1, authSessionHandle = -1;
	/**
	 * Index into the certificate list, set by getPublicKey and used by sign and transmit. It stays
	 * 0 until getPublicKey has run.
	 */
	private int certificateIndex;
	
	/**
	 * Set only by feed and accept. Nothing in this class clears it, not even releaseSession.
	 */
	private boolean authenticated;
	
	/**
	 * Static, and overwritten with the token label by each constructor call, so all instances
	 * report the label of the last token opened.
	 */
	public static String displayName = "PKCS#11 card";
		
	/**
	 * Chooses the subclass by comparing the signature slot's token label to a fixed name, ignoring
	 * case. Any other label gets the generic token.
	 */
	public static Pkcs11SmartCardToken open(Pkcs11Reader reader, SmartCardConnection channel) throws SecSignerException
	{
		if ("Bayern PKI".equalsIgnoreCase(reader.getTokenInfo(reader.getSignatureSlotId()).getLabel())) {
			return new BayernPkiCardToken(reader, channel);
		} else {
			return new Pkcs11SmartCardToken(reader, channel);
		}
	}
	
	protected Pkcs11SmartCardToken(Pkcs11Reader card, SmartCardConnection channel) throws SecSignerException
	{
		super(channel);
		this.card = card;
		
		long sigSlotId = card.getSignatureSlotId();
		long authSlotId = card.getAuthenticationSlotId();
		
		sigPinMinLength = card.getMinPinLength(sigSlotId);
		sigPinMaxLength = card.getMaxPinLength(sigSlotId);
		
		// A negative authentication slot id means the token has no separate authentication slot.
		// In that case every authentication operation below falls back to the signature session.
		if ( 0 <= authSlotId )
		{
			authPinMinLength = card.getMinPinLength(authSlotId);
			authPinMaxLength = card.getMaxPinLength(authSlotId);
		}
		
		Pkcs11TokenInfo tokenInfo = card.getTokenInfo(sigSlotId);
		
		Logger.logInfo("Opening a session to the PKCS#11 token label='"
			+ tokenInfo.getLabel() + "', manufacturerID='"
			+ tokenInfo.getManufacturerID() + "', model ='"
			+ tokenInfo.getModel() + "', serialNumber="
			+ HexUtil.toHex(tokenInfo.getSerialNumber()) + ", flags="
			+ Long.toHexString(tokenInfo.getFlags()) + ", ulMaxSessionCount="
			+ tokenInfo.getUlMaxSessionCount() + ", ulSessionCount="
			+ tokenInfo.getUlSessionCount() + ", ulMaxRwSessionCount="
			+ tokenInfo.getUlMaxRwSessionCount() + ", ulRwSessionCount="
			+ tokenInfo.getUlRwSessionCount() + ", ulMaxPinLen="
			+ tokenInfo.getUlMaxPinLen() + ", ulMinPinLen="
			+ tokenInfo.getUlMinPinLen() + ", ulTotalPublicMemory="
			+ tokenInfo.getUlTotalPublicMemory() + ", ulFreePublicMemory="
			+ tokenInfo.getUlFreePublicMemory() + ", ulTotalPrivateMemory="
			+ tokenInfo.getUlTotalPrivateMemory() + ", ulFreePrivateMemory="
			+ tokenInfo.getUlFreePrivateMemory() + ", hardwareVersion="
			+ tokenInfo.getHardwareVersionMajor() + "."
			+ tokenInfo.getHardwareVersionMinor() + ", firmwareVersionMajor="
			+ tokenInfo.getFirmwareVersionMajor() + "."
			+ tokenInfo.getFirmwareVersionMinor() + "', utcTime='"
			+ tokenInfo.getUtcTime() + "'.");
		
		// Assigned before openSessions, so the label is recorded even if no session can be opened.
		Pkcs11SmartCardToken.displayName = tokenInfo.getLabel();
		
		// Session failures are only logged here, so construction succeeds with handles of -1 and
		// later operations throw instead.
		openSessions();
	}

	
	/**
	 * Opens the sessions to the slots while remembering their handles.
	 */
	private final void openSessions()
	{
		// Both sessions are opened read-only. Exceptions are caught per slot, so a failure on one
		// slot does not stop the other from opening.
		long sigSlotId = card.getSignatureSlotId();
		long authSlotId = card.getAuthenticationSlotId();
		
		boolean sessionReadOnly = true;
		
		try
		{
			signatureSessionHandle = card.openSession(sigSlotId, sessionReadOnly);
		}
		catch (Exception e)
		{
			Logger.logError("Could not open a session for the PKCS#11 signature slot ID "
				+ sigSlotId + ": " + e.getMessage());
			Logger.logException(e);
		}
		
		if ( 0 <= authSlotId )
		{
			try
			{
				authSessionHandle = card.openSession(authSlotId, sessionReadOnly);
			}
			catch (Exception e)
			{
				Logger.logError("Could not open a session for the PKCS#11 authentication slot ID "
					+ authSlotId + ": " + e.getMessage());
				Logger.logException(e);
			}
		}
	}
	
	public Pkcs11TokenInfo getTokenInfo() throws SecSignerException
	{
		long sigSlotId = card.getSignatureSlotId();
		return card.getTokenInfo(sigSlotId);
	}
	
	@Override
	public String getSerialNumber()
	{
		// Reports the reader information string as the serial number, not the token serial from
		// getTokenInfo.
		return card.getReaderInfo();
	}
	
	public byte[] toPinBytes(String pin)
	{
		return card.getSmartcardGuid(pin);
	}
	
	/**
	 * Initializes the smart card.
	 * 
	 * @param soPin the security officer's PIN (SO = Security Officer)
	 * @param userPin the normal user's PIN
	 * @param label the new label for the token
	 * 
	 * @throws SecSignerException if the initialization fails
	 */
	public void initializeToken(String soPin, String userPin, String label)
		throws SecSignerException
	{
		// PKCS#11 refuses to initialise a token while a session on it is open, so the stored
		// signature session is closed and marked -1 first.
		if (signatureSessionHandle >= 0)
		{
			Logger.logInfo("Closing the session for the PKCS#11 signature slot.");
			card.closeSession(signatureSessionHandle);
			signatureSessionHandle = -1;
		}
		
		long slotId = card.getSignatureSlotId();
		
		if (0 > slotId) throw new SecSignerException(
			"PKCS#11 signature slot not found. Cannot open a session to initialize the token.");
		
		byte[] soPinBytes = soPin.getBytes(StandardCharsets.UTF_8);
		byte[] userPinBytes = userPin.getBytes(StandardCharsets.UTF_8);
		byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
		// PKCS#11 token labels are exactly 32 bytes padded with blanks. For example, "Demo"
		// becomes its 4 bytes followed by 28 spaces, and a label longer than 32 bytes is cut at
		// 32.
		byte[] token32bytesLabel = new byte[32];
		Arrays.fill(token32bytesLabel, (byte)' ');
		System.arraycopy(labelBytes, 0, token32bytesLabel, 0,
			Math.min(labelBytes.length, token32bytesLabel.length));
				
		Logger.logInfo("Initializing the token in PKCS#11 slot " + slotId
			+ " with the new label '" + label + "'.");
		card.initToken(slotId, soPinBytes, token32bytesLabel);
		
		Logger.logInfo("Open R/W session.");
		
		boolean sessionReadOnly = false;
		// A read/write session is needed because the officer login and the user PIN setup both
		// write to the token.
		long sessionHandle = card.openSession(slotId, sessionReadOnly);
		
		try
		{
			Logger.logInfo("Login as security officer.");
			// The boolean selects the security officer rather than the normal user.
			card.login(sessionHandle, true, soPinBytes);
			Logger.logInfo("Init normal user's PIN");
			card.initPin(sessionHandle, userPinBytes);
			
			Logger.logInfo("Logout of the token initialization session.");
			card.logout(sessionHandle);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("PKCS#11 token initialization failed: " + e.getMessage());
		}
		finally
		{
			Logger.logInfo("Close the token initialization session.");
			// Runs on both success and failure. If an exception escapes, openSessions below is
			// skipped and the signature handle stays -1 until reopenSignatureSession or a new
			// token.
			card.closeSession(sessionHandle);
		}
		
		openSessions();
	}
	
	/**
	 * Changes the security officer's PIN.
	 * 
	 * @param oldSoPin the current security officer's PIN
	 * @param newSoPin the new security officer's PIN
	 * 
	 * @throws SecSignerException if the PIN change fails
	 */
	public void changeOfficerPin(String oldSoPin, String newSoPin)
		throws SecSignerException
	{
		// The stored session is closed here for the same reason as in initializeToken, and it is
		// reopened by openSessions only on success.
		if (signatureSessionHandle >= 0)
		{
			Logger.logInfo("Closing the session for the PKCS#11 signature slot.");
			card.closeSession(signatureSessionHandle);
			signatureSessionHandle = -1;
		}
		
		long slotId = card.getSignatureSlotId();
		
		if (0 > slotId) throw new SecSignerException(
			"PKCS#11 signature slot not found. Cannot open a session to change the security officer's PIN.");
		
		byte[] oldSoPinBytes = oldSoPin.getBytes(StandardCharsets.UTF_8);
		byte[] newSoPinBytes = newSoPin.getBytes(StandardCharsets.UTF_8);
				
		Logger.logInfo("Open R/W session to change the security officer's PIN.");
		
		boolean sessionReadOnly = false;
		long sessionHandle = card.openSession(slotId, sessionReadOnly);
		
		try
		{
			Logger.logInfo("Login as security officer.");
			// The old PIN is used twice: once to log in as security officer and again as the
			// current value that setPin replaces.
			card.login(sessionHandle, true, oldSoPinBytes);
			
			Logger.logInfo("Change the security officer's PIN");
			card.setPin(sessionHandle, oldSoPinBytes, newSoPinBytes);
			
			Logger.logInfo("Logout of the PIN changing session.");
			card.logout(sessionHandle);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException(
				"PKCS#11 security officer's PIN change failed: " + e.getMessage());
		}
		finally
		{
			Logger.logInfo("Close the PIN changing session.");
			card.closeSession(sessionHandle);
		}
		
		openSessions();
	}
	
	/**
	 * Generates a keypair.
	 * 
	 * @param pin the normal user's PIN
	 * @param ecCurveOid the OID of the ECC curve to use or <code>null</code> for an RSA key
	 * @param rsaModulusLength the bit length of the RSA key to use or <code>null</code> if an ECC key
	 * @param label the label for the key
	 * @param cardToken the profile with information about the user for the certificate
	 * 
	 * @return the generation response
	 * 
	 * @throws SecSignerException if the key generation fails
	 */
	public P11KeyGenRes generateKeyPair(String pin, String ecCurveOid,
		Long rsaModulusLength, String label, IdProfile cardToken) throws SecSignerException
	{
		// Exactly one key type must be given. A non-empty curve OID selects EC, while a non-null
		// modulus length selects RSA.
		if (null == rsaModulusLength && StringUtil.isNullOrEmpty(ecCurveOid))
			throw new SecSignerException("ECC curve OID and RSA key length are both null. Hence, cannot generate a key pair at the token.");
		
		if (null != rsaModulusLength && !StringUtil.isNullOrEmpty(ecCurveOid))
			throw new SecSignerException("ECC curve OID and RSA key length are both set at the same time. Hence, cannot generate a key pair at the token.");
		
		EcCurve ecCurve;
		byte[] encEcCurveOid;
		
		if (!StringUtil.isNullOrEmpty(ecCurveOid))
		{
			ObjectIdentifier ecCurveOidX509;
			try
			{
				ecCurveOidX509 = ObjectIdentifier.fromString(ecCurveOid);
				ecCurve = EcCurve.fromOid(ecCurveOidX509);
			}
			catch (ParseException e)
			{
				Logger.logException(e);
				throw new SecSignerException(
					"Could not initialize the elliptic curve to generate a key for it"
					+ " with the PKCS#11 card: " + e.getMessage());
			}
			// The DER encoding of the curve OID is what the reader receives as the EC domain
			// parameters.
			encEcCurveOid = ecCurveOidX509.getEncoded();
		}
		else // RSA key pair
		{
			encEcCurveOid = null;
			ecCurve = null;
		}

		Random rand = new Random();
		// Eight random bytes form the key-pair id. It is returned to the caller so that
		// writeCertificate can attach the certificate to the same key.
		byte[] id = new byte[8];
		rand.nextBytes(id);
		
		long slotId = card.getSignatureSlotId();
		
		if (0 > slotId) throw new SecSignerException(
			"PKCS#11 signature slot not found. Cannot open a session to generate a key.");
				
		Logger.logInfo("Open R/W session for key generation.");
		
		long sessionHandle = card.openSession(slotId, false);
		
		Logger.logInfo("Login as normal user.");
		byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
		
		String csr;
		
		try
		{
			card.login(sessionHandle, false, pinBytes);
			
			byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
			
			Logger.logInfo("Generate a key pair with ID " + HexUtil.toHex(id)
				+ ", EC curve OID=" + ecCurveOid + ", RSA key length=" + rsaModulusLength);
			
			Pkcs11KeyInfo keyInfo = card.generateKeyPair(sessionHandle, encEcCurveOid,
				rsaModulusLength == null ? -1 : rsaModulusLength.intValue(), id, labelBytes);
			
			byte[] pubKeyBytes;
			
			// For EC keys the token returns the public point wrapped in a DER OCTET STRING, so it
			// is unwrapped to the raw point. RSA public keys are used as returned, as the modulus.
			if (rsaModulusLength == null)
			{
				try
				{
					pubKeyBytes = ((OctetString)DerParser.parseDer(
						keyInfo.getPubKey())).getValue();
				}
				catch (Exception e)
				{
					Logger.logException(e);
					throw new SecSignerException("Could not DER decode the generated"
						+ " public key: " + e.getMessage());
				}
			}
			else pubKeyBytes = keyInfo.getPubKey();
			
			try
			{
				// The CSR is signed on the token with the new private key inside this same
				// logged-in session, so it must run before the logout.
				csr = createCsr(ecCurve, pubKeyBytes, cardToken, sessionHandle, keyInfo.getPrivKeyHandle());
			}
			catch (Exception e)
			{
				Logger.logException(e);
				throw new SecSignerException(
					"Could not create a certificate signing request"
					+ " for the generated key pair: " + e.getMessage());
			}
			
			Logger.logInfo("Logout of the key generation PKCS#11 session.");
			card.logout(sessionHandle);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException(
				"PKCS#11 key generation failed: " + e.getMessage());
		}
		finally
		{
			Logger.logInfo("Close the key generation PKCS#11 session.");
			card.closeSession(sessionHandle);
		}
		
		Logger.logInfo("Key pair and CSR generated.");
		
		return new P11KeyGenRes(id, csr);
	}
	
	/**
	 * Writes the certificate to the smart card.
	 * 
	 * @param pin the user PIN to login
	 * @param certDer the DER-encoded certificate to write
	 * @param id the ID of the corresponding key pair
	 * @param label the label of the certificate
	 * 
	 * @throws SecSignerException if writing the certificate fails
	 */
	public void writeCertificate(String pin, byte[] certDer, byte[] id, String label)
		throws SecSignerException
	{
		byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
		
		byte[] subjectDer, issuerDer, serialNumber;
		
		try
		{
			// The certificate is parsed before any session is opened, so an unreadable certificate
			// fails without touching the token.
			X509Cert cert = new X509Cert(certDer);
			
			subjectDer = cert.getSubject().getEncoded();
			issuerDer = cert.getIssuer().getEncoded();
			// BigInteger.toByteArray gives the minimal two's-complement form. It includes a
			// leading zero byte when the top bit of the serial is set.
			serialNumber = cert.getSerialNumber().toByteArray();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("Could not read the certificate"
				+ " file for the generated key pair: " + e.getMessage());
		}
		
		Logger.logInfo("Writing the certificate with the label '" + label + "' to the USB-token and assigning it to the key with ID " + HexUtil.toHex(id));
		
		long slotId = card.getSignatureSlotId();
		
		if (0 > slotId) throw new SecSignerException(
			"PKCS#11 signature slot not found. Cannot open a session to write a certificate to the USB token.");
		
		Logger.logInfo("Open R/W session to write a certificate to the USB token.");
		
		long sessionHandle = card.openSession(slotId, false);
		
		try
		{
			Logger.logInfo("Login as normal user.");
			byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
			card.login(sessionHandle, false, pinBytes);
			
			// Stores the certificate with the given id and label. Matching the id from
			// generateKeyPair is what links it to that key pair.
			card.createCertObject(sessionHandle, certDer, subjectDer,
				issuerDer, labelBytes, id, serialNumber);
			
			Logger.logInfo("Logout of the certificate writing PKCS#11 session.");
			card.logout(sessionHandle);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException(
				"Could not write the generated certificate to the smartcard: "
				+ e.getMessage());
		}
		finally
		{
			Logger.logInfo("Close the certificate writing PKCS#11 session.");
			card.closeSession(sessionHandle);
		}
	}
	
	/**
	 * Builds a PKCS#10 request for the public key and has the token sign it with privKeyHandle.
	 * The result is returned in PEM form, and every failure is reported as a ParseException.
	 */
	private final String createCsr(EcCurve ecCurve, byte[] pubKey,
		IdProfile cardToken, long sessionHandle, long privKeyHandle) throws ParseException
	{
		Logger.logInfo("Generating a certificate signing request.");
		
		EcParameters ecParams;
		byte[] exponent, modulus;
		
		// A non-null curve selects EC parameters built from the public point. Otherwise the public
		// key bytes are the RSA modulus, paired with the fixed exponent.
		if (null != ecCurve)
		{
			ecParams = new EcParameters(ecCurve, pubKey);
			exponent = null;
			modulus = null;
		}
		else
		{
			ecParams = null;
			exponent = new byte[] { (byte)0x01, (byte)0x00, (byte)0x01 }; // F4 = 65537d
			modulus = pubKey;
		}
		
		DistinguishedName subject = new DistinguishedName();
		
		// First and last name are required and form the common name as "first last". Every other
		// subject field is optional and is set only when non-null.
		if (null != cardToken.getFirstName() && null != cardToken.getLastName())
		{
			subject.setCommonName(cardToken.getFirstName() + " "
				+ cardToken.getLastName());
			subject.setGivenName(cardToken.getFirstName());
			subject.setSurname(cardToken.getLastName());
		}
		else throw new ParseException("Cannot create a certificate signing"
			+ " request since first name or last name are null.", 0);
		
		if (null != cardToken.getCompanyName())
			subject.setOrganization(cardToken.getCompanyName());
		
		if (null != cardToken.getCountry())
			subject.setCountry(cardToken.getCountry());
		
		if (null != cardToken.getState())
			subject.setState(cardToken.getState());
		
		if (null != cardToken.getZipCode())
			subject.setPostalCode(cardToken.getZipCode());
		
		if (null != cardToken.getCity())
			subject.setLocality(cardToken.getCity());
		
		if (null != cardToken.getTitle())
			subject.setTitle(cardToken.getTitle());
		
		if (null != cardToken.getDepartment())
			subject.setOrganizationalUnit(cardToken.getDepartment());
		
		if (null != cardToken.getAddress1())
			subject.setStreet(cardToken.getAddress1());
		
		Sha256Digest digest = new Sha256Digest();
		
		CertificationRequest csr;
		
		csr = new CertificationRequest(subject, digest, modulus, exponent, ecParams);
		
		String email = cardToken.getEmailAddress();
		String upn = cardToken.getUserPrincipalName();
		
		ArrayList<String> oids = new ArrayList<String>(0);
		
		CertificateExtension keyUsage = null;
		CertificateExtension pbqValue = null;
		String idBstValue = null;
		
		// The registration-info extension is added when an email address or user principal name is
		// present.
		if (null != email || upn != null || (oids != null && !oids.isEmpty()))
		{
			byte[][] encCertPolicyIds = null;
			csr.addExtension(new CmpRegistrationInfo(
				oids.toArray(new String[0]), encCertPolicyIds, email, upn));
		}
		
		if (null != keyUsage) csr.addExtension(keyUsage);
		
		if (null != pbqValue)
			csr.addExtension(pbqValue);
		
		if (null != idBstValue)
			csr.addExtension(new TextValue(idBstValue));
		
		byte[] pkcs10;

		try
		{
			// Only the digest of the to-be-signed part is sent to the token, not the whole
			// request.
			byte[] digestResult = csr.computeTbsDigest();
			
			// EC keys sign the bare SHA-256 digest. RSA keys sign the digest wrapped in a
			// DigestInfo structure, and the two key types are passed different flag constants.
			byte[] signature = card.sign(sessionHandle, (null != ecCurve) ?
				Pkcs11Reader.FLAGS_MASK : Pkcs11Reader.DEFAULT_LOGIN_FLAG,
				(null != ecCurve) ?  digestResult :
				RsaPadding.encodeDigestInfo(digestResult, digest), privKeyHandle);
			
			// The token returns an ECDSA signature as r followed by s in equal halves. For
			// example, a 64-byte result gives a 32-byte r and a 32-byte s, which are re-encoded as
			// a DER sequence of two integers for the CSR.
			if (null != ecCurve)
			{
				int signLen = signature.length;
				
				if (signLen % 2 != 0)
					throw new ParseException("The certificate request signature"
						+ " from the PKCS#11 card has returned an odd length: "
						+ signLen, 0);
	
				Sequence sequence = new Sequence(true);
	
				byte[] theR = new byte[signLen / 2];
				System.arraycopy(signature, 0, theR, 0, signLen / 2);
				BigInteger r = new BigInteger(1, theR);
				sequence.addElement(new AsnInteger(r));
	
				byte[] theS = new byte[signLen / 2];
				System.arraycopy(signature, signLen / 2, theS, 0, signLen / 2);
				BigInteger s = new BigInteger(1, theS);
				sequence.addElement(new AsnInteger(s));
				
				// The verification result is only logged. The CSR receives the signature whether
				// or not it verified.
				EcdsaVerifier verifier = new EcdsaVerifier(ecCurve);
				
				boolean verified = verifier.verify(
					sequence, digestResult, ecParams);
				
				Logger.logInfo("Smartcard's CSR ECC signature verified "
					+ verified);
	
				csr.setSignature(sequence.getEncoded());
			}
			else csr.setSignature(signature);

			pkcs10 = csr.getEncoded();
		}
		catch (Exception saex)
		{
			Logger.logException(saex);
			throw new ParseException("Could not sign the certificate"
				+ " request with subject " + subject + " for another CA: "
				+ saex.getMessage(), 0);
		}

		return PemUtils.encodePem(pkcs10, 1);
	}
	
	@Override
	public byte[] signHash(byte[] certificateDer, byte[] dataToSign,
		HashAlgorithm digestAlgorithm, boolean pinPadEntry, byte[] pinBytes)
			throws SecSignerException
	{
		// Logs in with the given PIN first, then signs without a second login, because
		// signMultiple is false.
		setSecret(pinBytes);
		return signInternal(certificateDer, dataToSign, digestAlgorithm,
			pinPadEntry, false, (SecretDialog)null);
	}

	@Override
	public byte[] signDocument(byte[] certificateDer, byte[] dataToSign,
		HashAlgorithm digestAlgorithm, boolean pinPadEntry, SecretDialog progress) throws SecSignerException
	{
		// Passes signMultiple as true, so signInternal logs in again with a null PIN before
		// signing.
		return signInternal(certificateDer, dataToSign, digestAlgorithm,
			pinPadEntry, true, progress);
	}

	public byte[] signInternal(byte[] certificateDer, byte[] hash,
		HashAlgorithm digestAlgorithm, boolean pinPadEntry,
		boolean signMultiple, SecretDialog progress) throws SecSignerException
	{
		if (signatureSessionHandle < 0)
			throw new SecSignerException("Cannot sign since no session"
				+ " for the PKCS#11 signature slot is open.");
		
		if (signMultiple) loginSignatureSession(progress);
		
		X509Cert cert;
		try {
			cert = new X509Cert(getCertificate());
		}
		catch (Exception e) {
			throw new SecSignerException("Cannot parse the signature certificate"
				+ " to check the PKCS#11 signature: " + e.getMessage());
		}
		
		// The check below treats the signature certificate as an RSA certificate and uses its
		// modulus and public exponent.
		BigInteger modulus = new BigInteger(1, cert.getRsaModulus());
		BigInteger exponent = new BigInteger(1, cert.getRsaPublicExponent());
		
		byte[] signature = null;
		
		// Tries key indexes 0 to 9. Each signature is raised to the public exponent modulo the
		// modulus, and the loop stops at the first one whose result has valid PKCS#1 padding. If
		// none match, the signature from index 9 is returned.
		for (int keyIndex = 0; keyIndex < 10; ++keyIndex)
		{
			Logger.logInfo("PKCS#11 signing with key index " + keyIndex);
			signature = card.signWithKey(signatureSessionHandle, hash, keyIndex);
			
			BigInteger signatureRep = new BigInteger(1, signature);
			BigInteger decryptedSignatureRep = signatureRep.modPow(exponent, modulus);
			byte[] decryptedSignature = decryptedSignatureRep.toByteArray();
			
			boolean padCheckOk = false;
			
			try
			{
				RsaPadding.extractDigestBytes(decryptedSignature, false, null);
				padCheckOk = true;
			}
			catch (ParseException e)
			{
				Logger.logError("Padding check of signed challenge failed: "
					+ e.getMessage() + ". Decrypted signature = "
					+ HexUtil.toHex(decryptedSignature)
					+ ". Hash that should have been signed = "
					+ HexUtil.toHex(hash));
			}
			
			if (padCheckOk) break;
		}

		return signature;
	}
	
	@Override
	public byte[] sign(byte[] challenge) throws SecSignerException
	{
		// Uses the authentication session when one exists, otherwise the signature session. The
		// key index comes from the last getPublicKey call.
		long theSessionHandle = 0 > authSessionHandle ? signatureSessionHandle : authSessionHandle;
		
		if (theSessionHandle < 0)
			throw new SecSignerException("Cannot sign with the authentication"
				+ " key since no session for the PKCS#11 slot is open.");

		return card.signWithKey(theSessionHandle, challenge, certificateIndex);
	}
	
	/**
	 * Verifies the card PIN
	 * 
	 * @param pin the PIN
	 */
	@Override
	public void setSecret(byte[] pin) throws SecSignerException
	{
		if (signatureSessionHandle < 0)
			throw new SecSignerException("Cannot verify signature PIN"
				+ " since no session for the PKCS#11 signature slot is open.");
		
		// Logs in as the normal user on the signature session with the given PIN bytes.
		card.login(signatureSessionHandle, false, pin);
	}
	
	public void loginSignatureSession(SecretDialog progress) throws SecSignerException
	{
		// Logs in with a null PIN. Unlike setSecret, this method does not check the handle first.
		card.login(signatureSessionHandle, false, null);
	}
	
	public void reopenSignatureSession() throws SecSignerException
	{
		if (signatureSessionHandle >= 0) card.closeSession(signatureSessionHandle);
		
		boolean sessionReadOnly = true;
		
		// Replaces the stored handle even when the old session was already gone. An exception from
		// openSession leaves the old handle value in place.
		signatureSessionHandle = card.openSession(card.getSignatureSlotId(), sessionReadOnly);
	}
	
	@Override
	public void feed(byte[] pin) throws SecSignerException
	{
		// Without an authentication slot session, the PIN is verified on the signature session
		// instead. The flag is set only when the login call does not throw.
		if ( 0 > authSessionHandle )
		{
			setSecret(pin);
		}
		else
		{
			if (authSessionHandle < 0)
				throw new SecSignerException("Cannot verify the authentication PIN"
					+ " since no session for the PKCS#11 authentication slot is open.");
			
			card.login(authSessionHandle, false, pin);
		}
		
		authenticated = true;
	}
	
	@Override
	public boolean accept(SecretDialog progress) throws SecSignerException
	{
		// Same slot choice as feed, but the login uses a null PIN.
		if ( 0 > authSessionHandle )
		{
			loginSignatureSession(progress);
		}
		else
		{
			if (authSessionHandle < 0)
				throw new SecSignerException("Cannot verify the authentication PIN"
					+ " since no session for the PKCS#11 authentication slot is open.");
			
			card.login(authSessionHandle, false, null);
		}
		
		authenticated = true;
		
		return true;
	}

	@Override
	public boolean canProceed() {
		return authenticated;
	}

	@Override
	public byte[] getCertificate() throws SecSignerException
	{
		if (signatureSessionHandle < 0)
			throw new SecSignerException("Cannot read the signature certificate"
				+ " since no session for the PKCS#11 signature slot is open.");
	
		// Picks the certificate with the non-repudiation usage, falling back as
		// findCertificateIndex describes.
		byte[][] certArray = card.getCertificates(signatureSessionHandle, Pkcs11Reader.CONTEXT_LOGIN_TYPE);
		
		int sigCertIndex = findCertificateIndex(certArray, true, false, false);
		
		return certArray[sigCertIndex];
	}

	@Override
	public byte[] getPublicKey() throws SecSignerException
	{
		long theSessionHandle = 0 > authSessionHandle ? signatureSessionHandle : authSessionHandle;
		
		if (theSessionHandle < 0)
			throw new SecSignerException("Cannot read the authentication certificate"
				+ " since no session for the PKCS#11 signature slot is open.");
		
		byte[][] certArray = card.getCertificates(theSessionHandle, Pkcs11Reader.CONTEXT_LOGIN_TYPE);
		
		// Stores the chosen index, so later sign and transmit calls use the key of this
		// certificate.
		certificateIndex = findCertificateIndex(certArray, false, true, false);
		
		return certArray[certificateIndex];
	}
	
	/**
	 * Returns the first non-CA certificate with a requested usage bit. For example, for [CA,
	 * digitalSignature-only, nonRepudiation] with only the non-repudiation check, it returns 2.
	 * For [CA, digitalSignature-only] it returns the fallback 1. Otherwise it returns 0, and an
	 * empty list also yields 0, so callers indexing with it throw an out-of-bounds exception.
	 */
	private static int findCertificateIndex(byte[][] certArray,
		boolean checkNonRepudiation, boolean checkDigitalSignature, boolean checkEncipherment)
	{
		int alternateCertIndex = -1;
		
		for (int i = 0; i < certArray.length; ++i)
		{
			boolean isCaCert = false;
			boolean digitalSignature = false;
			boolean nonRepudiation = false;
			boolean keyEncipherment = false;
			
			try
			{
				X509Cert cert = new X509Cert(certArray[i]);
				
				// The first extension found for each identifier is cast, to basic constraints here
				// and to key usage below. Any exception leaves all flags false and the certificate
				// counts as non-CA with no usages.
				CertificateExtension[] extensions =
					cert.getExtensions(ObjectIdentifier.fromDer(
						ObjectIdentifier.NAME_CONSTRAINTS));
				
				if (null != extensions)
				{
					BasicConstraints basicConstraints =
						(BasicConstraints)extensions[0];
					isCaCert = basicConstraints.isCa();
				}
				
				extensions =
					cert.getExtensions(ObjectIdentifier.fromDer(
						ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD));
				
				if (null != extensions)
				{
					KeyUsage keyUsage =
						(KeyUsage)extensions[0];
					digitalSignature = keyUsage.isDigitalSignature();
					nonRepudiation = keyUsage.isNonRepudiation();
					keyEncipherment = keyUsage.isKeyEncipherment();
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
				Logger.logInfo("PKCS#11 cert invalid " + i);
			}
			
			if (!isCaCert)
			{
				if ((checkNonRepudiation && nonRepudiation)
					|| (checkDigitalSignature && digitalSignature)
					|| (checkEncipherment && keyEncipherment)) return i;
				else if (alternateCertIndex < 0 && digitalSignature)
					alternateCertIndex = i;
			}
		}
		
		// The fallback to a digital-signature certificate applies only when non-repudiation was
		// requested.
		if (checkNonRepudiation && alternateCertIndex >= 0) return alternateCertIndex;

		Logger.logWarning("No EEcert with matching key usage flags in list of " + certArray.length);

		return 0;
	}
	
	@Override
	public byte[] transmit(byte[] dataToDecrypt) throws SecSignerException
	{
		long theSessionHandle = 0 > authSessionHandle ? signatureSessionHandle : authSessionHandle;
		
		if (theSessionHandle < 0)
			throw new SecSignerException(
				"Cannot decrypt since no session for the PKCS#11 signature slot is open.");
		
		// Decrypts with the same session choice and key index as sign.
		return card.decrypt(theSessionHandle, dataToDecrypt, certificateIndex);
	}
	
	@Override
	public void setPin(byte[] oldPin, byte[] newPin) throws SecSignerException
	{
		throw new SecSignerException("PIN change1 not supported yet");
	}
	
	@Override
	public void submit(byte[] oldPin, byte[] newPin) throws SecSignerException
	{
		throw new SecSignerException("PIN change2 not supported yet");
	}
	
	@Override
	public void cancel() throws SecSignerException
	{
		throw new SecSignerException("PIN change3 not supported yet");
	}
	
	@Override
	public boolean isWaiting()
	{
		return false;
	}

	@Override
	public void verify(byte[] oldPin, byte[] newPin) throws SecSignerException
	{
		throw new SecSignerException(CertificateMessages.getMessage(13000063));
	}

	@Override
	public void reset() throws SecSignerException
	{
		throw new SecSignerException(CertificateMessages.getMessage(13000063));
	}
	
	@Override
	public boolean isDone()
	{
		return false;
	}
	
	@Override
	public boolean isFailed()
	{
		return true;
	}
	
	@Override
	public String getState()
	{
		return "Verschlüsselungs-PIN";
	}
	
	@Override
	public byte[] readFile(int length) throws SecSignerException
	{
		if (signatureSessionHandle < 0)
			throw new SecSignerException(
				"Cannot get random numbers since no session for the PKCS#11"
				+ " signature slot is open.");
		
		// Returns exactly length random bytes from the token, so a negative length throws
		// NegativeArraySizeException before the token is called.
		byte[] random = new byte[length];
		card.generateRandom(signatureSessionHandle, random);
		
		return random;
	}
	
	@Override
	public void selectApplication() throws SecSignerException
	{
		// Only reads the certificate, so it throws when no signature session is open.
		getCertificate(); // pro forma
	}
	
	@Override
	public int getKeyLength()
	{
		// Returns the minimum signature PIN length read in the constructor.
		return sigPinMinLength;
	}

	@Override
	public int getHashLength()
	{
		// Returns the maximum signature PIN length.
		return sigPinMaxLength;
	}

	@Override
	public int getProgress()
	{
		// Returns the minimum authentication PIN length, or the last value stored when this token
		// has no authentication slot.
		return authPinMinLength;
	}

	@Override
	public int getRetries()
	{
		// Returns the maximum authentication PIN length, with the same fallback as getProgress.
		return authPinMaxLength;
	}

	@Override
	public void initialize() throws SecSignerException
	{
		throw new SecSignerException(603,
			"PIN change4 not supported yet");
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}
	
	@Override
	public String getProductName()
	{
		return displayName;
	}

	/**
	 * PKCS#11 does not tell how many wrong PIN entries the token allows.
	 * @return -1
	 */
	@Override
	public int getPinMaxRetries()
	{
		return -1;
	}
	
	@Override
	public void releaseSession() throws SecSignerException
	{
		// Each open handle is closed and reset to -1, so calling this twice is harmless. It then
		// releases the connection through the superclass.
		if (signatureSessionHandle >= 0)
		{
			Logger.logInfo("Closing the session for the PKCS#11 signature slot (close).");
			card.closeSession(signatureSessionHandle);
			signatureSessionHandle = -1;
		}
		
		if (authSessionHandle >= 0)
		{
			Logger.logInfo("Closing the session for the PKCS#11 authentication slot.");
			card.closeSession(authSessionHandle);
			authSessionHandle = -1;
		}
		
		super.releaseSession();
	}
}
