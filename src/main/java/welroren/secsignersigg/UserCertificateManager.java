/*
 * Stores user certificates and their links to user ids, and uses them to find a certificate's
 * signers, check their access rights and warn about expiring certificates. Certificate rows are
 * keyed by the hash from PemUtils.computeCertificateId, and UserCrtBelongsTo rows tie that hash to
 * a userId and an organisation, so most lookups go from certificate hash through link rows to
 * userIds, or the other way round. registerUserCertificate parses the certificate and fills
 * derived fields, can validate its chain to record the issuer for OCSP, and writes the certificate
 * before its link row. findUserIdsForCertificate, searchTargetCertificates and
 * getAttributeCertificates build on the hash lookups, while sendExpirationWarnings spaces out
 * warning mails using the inform count and date kept in the link rows.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.bo.OrgSchedule;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.bo.TrustedCACerts;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * DAO for UserCertificate rows; helper DAOs and services are created per call from the inherited
 * context and session, so methods share no state beyond those two.
 */
public class UserCertificateManager extends BaseDao<UserCertificate> {

	public UserCertificateManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected UserCertificate createBo() {
		return new UserCertificate();
	}

	/**
	 * Array form of getUserCertificatesByCertHash that turns "nothing found" into an exception
	 * with status 2, which findUserIdsForCertificate catches as a plain miss.
	 */
	public UserCertificate[] getUserCertificatesArrayByCertHash(Long hash, Long orgId, Connection con) 
			throws SQLException, SecSignerException {
		List<UserCertificate> userCertificates = getUserCertificatesByCertHash(hash, orgId, con);
		// The list built below is never null, but both null and empty are reported with the same
		// status 2 so callers have a single not-found case.
		if (userCertificates == null) {
			throw new SecSignerException(2,
					"UserCertificate not found in DB");
		} else if(userCertificates.isEmpty()) {
			throw new SecSignerException(2,
					"UserCertificate not found in DB");
		} else {
			return userCertificates.toArray(new UserCertificate[0]);
		}
	}

	/**
	 * Returns one entry per pair of certificate and linked userId, optionally limited to one
	 * organisation; an unknown hash gives an empty list, not null.
	 */
	public List<UserCertificate> getUserCertificatesByCertHash(Long hashCertificate, Long orgId, Connection con)
			throws SQLException, SecSignerException {
		List<UserCertificate> userCertificates = new ArrayList<UserCertificate>();
		UserCertificate uc = new UserCertificate();
		uc.setId(hashCertificate);
		// The certificate id is its hash, so the example query matches rows by that key only.
		List<UserCertificate> userCertificatesDb = findByExample(uc, con);

		if( ! userCertificatesDb.isEmpty()) {
			// get all Information about them
			UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);

			for(UserCertificate userCertificatesDb1 : userCertificatesDb) {
				// Each UserCrtBelongsTo row for this hash yields one UserId; a null list means the
				// certificate has no links and adds nothing.
				List<UserId> uidList = findAssociatedList(new UserId(), 
						userCertificatesDb1.getHashCertificate(), null, null, userCrtBelongsToDao, "hashCertificate", con);
				if(null != uidList)
					for(UserId uidfromDB : uidList) {
						// process UserCertificates and push them
						UserCertificate uci;
						try {
							// A separate clone per userId is needed because each entry gets its
							// own UserId attached below; adding the same object would leave every
							// entry holding the last UserId set.
							uci = (UserCertificate)userCertificatesDb1.clone();
						}
						catch(CloneNotSupportedException e) {
							// Clone failure becomes a SecSignerException without status 2, so
							// callers do not mistake it for "not found".
							throw new SecSignerException(e.getMessage());
						}
						uci.setUserId(uidfromDB);
						// Example: a certificate linked to users in orgs 10 and 20 yields two
						// entries with orgId null, but only the org 10 entry with orgId 10.
						if(null != orgId) {
							if(uidfromDB.getOrgId().equals(orgId)) {
								userCertificates.add(uci);
								Logger.logTrace("Return getUserCertificatesByCertHash["+userCertificates.size()+"]" +
										" for userIdId="+uci.getUserId().getId() + " and orgId="+uci.getUserId().getOrgId());
							}
						} else {
							userCertificates.add(uci);
							Logger.logTrace("Return getUserCertificatesByCertHash["+userCertificates.size()+"]" +
									" for UserIdId="+uci.getUserId().getId());
						}
					}	
			}
		}  
		return userCertificates;
	}

	public List<UserCertificate> getUserCertificatesByUserId(Connection con, Long userIdId) throws SQLException {
		// Passing null for type and uniqueId disables both filters, so every certificate linked to
		// the userId is returned.
		return getUserCertificatesByUserIdTypeAndUniqueId(con, userIdId, null, null);
	}

	public List<UserCertificate> getUserCertificatesByUserIdAndType(Connection con, Long userIdId, Integer certificateType) 
			throws SQLException {
		// Only the uniqueId filter is disabled here.
		return getUserCertificatesByUserIdTypeAndUniqueId(con, userIdId, certificateType, null);
	}

	/**
	 * Loads every certificate linked to the userId through UserCrtBelongsTo and filters in memory
	 * by type and uniqueId; a null filter accepts all values, and the result is an empty list when
	 * nothing matches.
	 */
	public List<UserCertificate> getUserCertificatesByUserIdTypeAndUniqueId(Connection con, Long userIdId, Integer certificateType, String uniqueId) 
			throws SQLException {
		// The userId is the join key of the association lookup, so a null id is rejected up front
		// rather than turning into an unfiltered query.
		if (null == userIdId)
			throw new SQLException("userIdId 'null' not allowed in getUserIdUserCertificates.");

		List<UserCertificate> userCertificates = new ArrayList<UserCertificate>();
		UserCertificate userCertificate = new UserCertificate();
		UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);
		// the certificates whose hash UserCrtBelongsTo links to the userId
		List<UserCertificate> userCertificatesDb = findAssociatedList(userCertificate, userIdId, "hashCertificate", null,
				userCrtBelongsToDao, "userIdId", con);

		if (null != userCertificatesDb) {
			for(UserCertificate userCertificateDb : userCertificatesDb) {
				// Example: type 3 with uniqueId null keeps every type 3 certificate of the user;
				// type null with uniqueId "x" keeps certificates of any type whose unique
				// identifier equals "x".
				if (null != certificateType) {
					// Types are compared by int value because the stored type and the filter use
					// different wrapper types.
					if (userCertificateDb.getCertificateTypeId().intValue() == certificateType.intValue()
							&& (uniqueId == null || uniqueId.equals(userCertificateDb.getUniqueIdentifier()))) {
						userCertificates.add(userCertificateDb);
						Logger.logDump("Return getUserIdUserCertificates["+userCertificates.size()
							+"]-serialNumber: "+userCertificateDb.getSerialNumber());
					}
				}
				else
					if (uniqueId == null || uniqueId.equals(userCertificateDb.getUniqueIdentifier())) {
						userCertificates.add(userCertificateDb);
						Logger.logDump("Return getUserIdUserCertificates["+userCertificates.size()
							+"]-serialNumber: "+userCertificateDb.getSerialNumber());
					}
			}
		}
		return userCertificates;
	}

	/**
	 * Registers a user certificate and links it to its userId in UserCrtBelongsTo.

	 * @param userCertificate The certificate to insert. The userIdId and the certificate need to be set.
	 * @param fillCertificateData If true the certificate chain is validated and the issuer of the
	 * 				certificate is registered to answer OCSP requests about the certificate later.
	 * @param connection The connection to the DB.
	 * @throws SQLException
	 * @throws LengthLimitException
	 * @throws SecSignerException
	 */
	public void registerUserCertificate(UserCertificate userCertificate, 
			boolean fillCertificateData, Connection connection) 
					throws SQLException, 
					LengthLimitException,
					SecSignerException {

		// create hash
		PemUtils.computeCertificateId(userCertificate);
		// Parsing fills serial number, validity dates and issuer name into userCertificate before
		// it is saved, and its result supplies the issuer name and chain input below.
		CertificateBase certificate = parseCertificate(userCertificate);
		
		// Compute the hash of the issuer's DER encoding.
		byte[] publicKeyDer = certificate.getIssuer().getEncoded();
		DigestCalculator calc = new DigestCalculator();
		calc.update(publicKeyDer);
		byte[] hashDer = calc.doFinal();
		// Packs the first four digest bytes big-endian into an int; for bytes 0x12 0x34 0x56 0x78
		// the result is 0x12345678. The first byte needs no mask because shifting it by 24 pushes
		// its sign extension out of the int.
		Integer hash = ((hashDer[0] << 24) | ((hashDer[1] & 255) << 16) | ((hashDer[2] & 255) << 8) | (hashDer[3] & 255));
		userCertificate.setHashIssuer(hash);
		
		TrustedCACerts trustedCACertCrl= new TrustedCACerts();
		// The issuer hash is matched against the HashSubject of TrustedCACerts, together with
		// trustedCAId 1. The first match supplies the trustedCAId; with no match the certificate
		// keeps whatever trustedCAId it already had.
		trustedCACertCrl.setStatus(hash);
		trustedCACertCrl.setTrustedCAId(1L);
		TrustedCaCertService tCACertService = new TrustedCaCertService(context, session);
		List<TrustedCACerts> trustedCACertsList = tCACertService.findByExample(trustedCACertCrl, connection);
		if (!trustedCACertsList.isEmpty()) 
			userCertificate.setTrustedCAId(trustedCACertsList.get(0).getTrustedCAId());

		UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);
		
		UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
		userCrtBelongsTo.setHashCertificate(userCertificate.getHashCertificate());
		userCrtBelongsTo.setUserIdId(userCertificate.getUserIdId());
		// The inform count starts at zero; sendExpirationWarnings raises it each time it sends a
		// warning for this link.
		userCrtBelongsTo.setInformCount(0L);
		UserId userId = new UserIdService(context, session).findUserId(userCertificate.getUserIdId(), connection);
		// The link row takes the organisation of the owning userId, which is what the orgId filter
		// of getUserCertificatesByCertHash and the per-organisation expiry search later match on.
		userCrtBelongsTo.setOrgId(userId.getOrgId());
		
		// Validate the certificate chain to register the issuer of the certificate, so that
		// OCSP requests about the user certificate can be answered later.
		if(fillCertificateData) {
			CertificateChainValidator chainValidator;
			try {
				// Any failure to obtain the organisation's chain validator aborts registration
				// before anything is written.
				chainValidator = RequestContext.getInstance()
						.getCertificateValidator(connection).getChainValidator(userId.getOrgId(), connection);
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecSignerException("Could not get a certificate chain validator to find the issuer of the new user certificate to prepare answering OCSP requests about it later: " + e.getMessage());
			}

			// Validation time is the earlier of expiry and the present: an already expired
			// certificate is checked as of its notAfter instant, a still valid one as of now, so
			// expired certificates can still be registered.
			Date now = certificate.getNotAfter();
			Date nowNow = new Date();
			if(now.after(nowNow))
				now = nowNow;
			List<String> chainValidationMessages = new ArrayList<String>();
			ArrayList<String> certificateChainWarnings = new ArrayList<String>();
			List<CertificateBase> certificateChain = new ArrayList<CertificateBase>();
			
			int validationResult = chainValidator.validate(
					certificate,
					now,
					chainValidationMessages,
					certificateChainWarnings,
					certificateChain,
					null,
					true,
					true,
					false,
					null,
					false);
			
			// Only result 1 is accepted; any other result records the certificate with the first
			// validation message, if any, and throws.
			if (1 != validationResult) {
				String message = "Cannot store a reference to the issuer's public key hash in preparation to answer OCSP " +
						"requests later about the user certificate with SN=" + certificate.getSerialNumber().toString(10) +
						" issued by " + certificate.getIssuer().toDisplayString() + " since the certificate chain validation failed: " +
						(chainValidationMessages.isEmpty() ? "" : chainValidationMessages.get(0));
				Logger.logError("New user certificate with validation error: " + certificate);
				// Failures here happen before the save at the end of the method, so a rejected
				// certificate leaves no UserCertificate or link row behind.
				RequestContext.getInstance().recordUnparseableCertificate(userCertificate.getCertificate(), message);
				throw new SecSignerException(message);
			}
			
			X509Cert issuersCertificate;
			// Index 0 of the returned chain is the certificate itself and index 1 its issuer; a
			// one-element chain is accepted only when that element equals the certificate, meaning
			// it is its own issuer.
			if(certificateChain.size() > 1)
				issuersCertificate = (X509Cert) certificateChain.get(1);
			else if(certificateChain.size() == 1) {
				issuersCertificate = (X509Cert) certificateChain.get(0);
				if(! certificate.equals(issuersCertificate)) {
					String message = "Cannot store a reference to the issuer's public key hash in preparation to answer OCSP " +
							"requests later about the user certificate with SN=" + certificate.getSerialNumber().toString(10) +
							" issued by " + certificate.getIssuer().toDisplayString() + " since the certificate chain validator " +
							"returned a chain of just one certificate which is not identical to the certificate itself.";
					Logger.logError("New user certificate without root issuer certificate: " + certificate);
					RequestContext.getInstance().recordUnparseableCertificate(userCertificate.getCertificate(), message);
					throw new SecSignerException(message);
				}
			}
			else {
				String message = "Cannot store a reference to the issuer's public key hash in preparation to answer OCSP " +
						"requests later about the user certificate with SN=" + certificate.getSerialNumber().toString(10) +
						" issued by " + certificate.getIssuer().toDisplayString() + " since the certificate chain validator " +
						"did not return an issuer certificate for it.";
				Logger.logError("New user certificate without issuer certificate: " + certificate);
				RequestContext.getInstance().recordUnparseableCertificate(userCertificate.getCertificate(), message);
				throw new SecSignerException(message);
			}
			
			OcspCertIDIssuerDao ocspCertIDIssuerDao = new OcspCertIDIssuerDao(context, session);
			try {
				// Stores the id of the issuer's OcspCertIDIssuer row, created if missing, so OCSP
				// requests for this certificate can later be mapped to its issuer.
				userCertificate.setOcspCertIDIssuerId(ocspCertIDIssuerDao.getOrCreateIssuerId(issuersCertificate, connection));
			}
			catch(BoException e) {
				Logger.logException(e);
				throw new SecSignerException("Could not find or create the entry in the table OcspCertIDIssuer for the " +
						"issuer of the new user certificate with SN=" + certificate.getSerialNumber().toString(10) +
						" issued by " + certificate.getIssuer().toDisplayString() + ": " + e.getMessage());
			}
		}

		// register UserCertificate
		saveBoFlagged(userCertificate, connection, false);
		userCrtBelongsToDao.insert(userCrtBelongsTo, connection);
	}

	/**
	 * Based on the certificate data on DER format in the userCertificate,
	 * tries to parse the certificate data and fills in the list attributes values. 
	 * <p>The fields "serialNumber", "issuerCommonName", "validNotAfter" and "validNotBefore"
	 * will be overwritten, for certificates other than attribute certificates also "subjectCommonName".
	 */
	public static CertificateBase parseCertificate(UserCertificate userCertificate) throws SecSignerException {
		// A missing type becomes -1 and therefore takes the X.509 branch; only type 3 uses
		// AltCertificateParser, which is why the subject common name is set for X.509 certificates
		// only.
		int certificateTypeId = null == userCertificate.getCertificateTypeId() ? -1 : userCertificate.getCertificateTypeId().intValue();
		CertificateBase certificate;
		try {
			if(3 == certificateTypeId)
				certificate = new AltCertificateParser(userCertificate.getCertificate());
			else {
				X509Cert certificateCasted = new X509Cert(userCertificate.getCertificate());
				userCertificate.setSubjectCommonName(certificateCasted.getSubject().getCommonName());
				certificate = certificateCasted;
			}
		}
		catch(Exception e) {
			Logger.logException(e);
			// Any parse failure, whatever its type, is reported as a SecSignerException carrying
			// the original exception text.
			throw new SecSignerException("insertUserCert: Cannot parse certificate: " + e);
		}
		
		// The serial number is stored in its decimal string form.
		userCertificate.setSerialNumber(certificate.getSerialNumber().toString());
		userCertificate.setValidNotAfter(certificate.getNotAfter());
		userCertificate.setValidNotBefore(certificate.getNotBefore());
		userCertificate.setIssuerCommonName(certificate.getIssuer().getCommonName());
		
		return certificate;
	}

	/**
	 * Looks up the user certificate of the request in the DB and returns all certificates
	 * of the requested type that belong to the same userIds.
	 * <p>The hash value of the user certificate is computed before the search.
	 */
	public UserCertificateListResponse searchTargetCertificates(RelatedUserCertificateRequest request, Connection con) {
		// Status codes used here: 105 for a missing input, 202 when the source or target
		// certificates are not found or the lookup throws, and 0 with the certificate list on
		// success.
		UserCertificateListResponse response = new UserCertificateListResponse();
		UserCertificate userCertificate = request.getUserCertificate();
		String errorMsg;
		if (null == userCertificate) {
			errorMsg = "missing usercertificate in request"; 
			response.setStatusCode(105);
			response.setStatusMsg(errorMsg);
			Logger.logTrace(errorMsg);
			return response;
		}
		Integer requestedCertTypeId = request.getRelatedId();
		// With no target type the response gets status 105 and skips the search, but unlike the
		// missing-certificate case it falls through to the common return below.
		if (null == requestedCertTypeId) {
			errorMsg = "missing targetUserCertTypeId in request"; 
			response.setStatusCode(105);
			response.setStatusMsg(errorMsg);
			Logger.logTrace(errorMsg);
		}
		else {
			// Compute the certificate hash.
			PemUtils.computeCertificateId(userCertificate);
			
			try {
				List<UserCertificate> userCertificates = getUserCertificatesByCertHash(userCertificate.getHashCertificate(), (Long)null, con);
				// Folds the empty result into null so a single branch below handles "not found".
				if(null != userCertificates && userCertificates.isEmpty())
					userCertificates = null;
				
				if(null == userCertificates) {
					errorMsg = "user certificate not found"; 
					response.setStatusCode(202);
					response.setStatusMsg(errorMsg);
					Logger.logTrace(errorMsg);
				}
				else {
					// The same certificate can be linked to several userIds, one entry each, and
					// the type search runs for every one of them.
					if(userCertificates.size() > 1) {
						Logger.logTrace("User certificate found " + userCertificates.size() + " times. Probably it belongs to several organisations.");
					}
					List<UserCertificate> certificateList = new ArrayList<UserCertificate>();
					for(UserCertificate userCert  : userCertificates) {
						// get all certificates of the requested type for the userId
						List<UserCertificate> userCertificatesByUserId = getUserCertificatesByUserIdAndType(con, userCert.getUserIdId(), requestedCertTypeId);
						if(null != userCertificatesByUserId) {
							for(int j = 0; j < userCertificatesByUserId.size(); j++) {
								UserCertificate ucertificate = userCertificatesByUserId.get(j);
								boolean found = false;
								// Duplicates are detected by comparing the full DER bytes, so a
								// certificate reached through two userIds appears once. Example:
								// users A and B both linked to attribute certificate X yield a
								// list with X a single time.
								for(int k = 0; k < certificateList.size(); k++) {
									if(Arrays.equals(certificateList.get(k).getCertificate(), ucertificate.getCertificate())) {
										found = true;
									}
								}
								if(!found) {
									certificateList.add(ucertificate);
								}
							}
						}
					}
					if (certificateList.isEmpty()) {
						errorMsg = "target user certificate not found"; 
						response.setStatusCode(202);
						response.setStatusMsg(errorMsg);
						Logger.logTrace(errorMsg);
					}
					else {
						response.setCertificates(certificateList);
						response.setStatusCode(0);
						response.setStatusMsg("OK");
					}
				}
			}
			catch(Exception e) {
				Logger.logException(e);
				errorMsg = "user certificate not found: " + e; 
				response.setStatusCode(202);
				response.setStatusMsg(errorMsg);
				Logger.logInfo(errorMsg);
			}
		}
		
		return response;
	}
	
	/**
	 * Looks for a certificate matching the signing certificate in the DB
	 * to return the userIdIds of all users whose certificate is equal to hashing userCert. 
	 * @param userCert The qualified certificate of the signer.
	 * @param signerName
	 * @param orgId
	 * @param con
	 * @return null if no user is found, otherwise the userIdIds of the users with that certificate.
	 * @throws SecSignerException
	 */
	public Long[] findUserIdsForCertificate(X509Cert userCert, 
			String signerName, 
			Long orgId, 
			Connection con) 
					throws SecSignerException {
		Long[] userIdIds = null;
		try {
			List<Long> userIdIdsTmp = null;
			UserCertificate userCertificate = new UserCertificate();
			// The signer certificate is first looked up as type 1; the hash is computed on this
			// temporary object.
			userCertificate.setCertificate(userCert.getEncoded());
			userCertificate.setCertificateTypeId(1L);
			PemUtils.computeCertificateId(userCertificate);

			UserCertificate[] userCertificates = null;
			try {
				userCertificates = getUserCertificatesArrayByCertHash(
						userCertificate.getHashCertificate(), orgId, con);
			} catch (SecSignerException e) {
				// Status 2 only means the hash is unknown, so it leads to the type 2 search below;
				// any other status propagates.
				if(e.getStatus() != 2)
					throw e;
			}
			// Each match contributes its userId, so a certificate linked to three users yields
			// three ids.
			if(null != userCertificates) {
				userIdIds = new Long[userCertificates.length];
				for(int i = 0; i < userCertificates.length; i++)
					userIdIds[i] = userCertificates[i].getUserIdId();
			}
			else {
				// Possibly qualified certificate and end certificate are separate. Look for the end certificate
				// and check that only the qualified certificate was issued to the signer.
	
				userCertificate = new UserCertificate();
				userCertificate.setCertificate(userCert.getEncoded());
				// Second attempt: the same certificate bytes looked up as type 2.
				userCertificate.setCertificateTypeId(2L);
				PemUtils.computeCertificateId(userCertificate);
	
				try {
					userCertificates = getUserCertificatesArrayByCertHash(
							userCertificate.getHashCertificate(), orgId, con);
					if(null == userCertificates)
						return userIdIds;
		
					userIdIdsTmp = new ArrayList<Long>();
					// A userId qualifies only when it has no type 1 certificate at all; users
					// holding one are skipped because a signer could not be mapped to a single
					// signing certificate.
					for(UserCertificate uc : userCertificates) {
						Long userIdIdTmp = uc.getUserIdId();
						List<UserCertificate> userIdCertsTmp = getUserCertificatesByUserIdAndType(
								con, userIdIdTmp, Integer.valueOf(1));
						// Use the userId only if no end certificate belongs to it. Otherwise
						// nobody could be decide which signing certificate is appropriate.
						if(null == userIdCertsTmp || userIdCertsTmp.isEmpty())
							userIdIdsTmp.add(userIdIdTmp);
					}
					// If every candidate was skipped the method returns null, just as when no
					// certificate was found.
					if(! userIdIdsTmp.isEmpty())
						userIdIds = userIdIdsTmp.toArray(new Long[0]);
				}
				catch(SecSignerException e1) {
					if(e1.getStatus() != 2)
						throw e1;
				}
			}
		}
		catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException(1013, "Error when looking for a userID of " + signerName + ": " + e);
		}
		return userIdIds;
	}

	/**
	 * Throws unless the user may use the named process. A verified flag already set in
	 * signatureSettings skips all database checks; otherwise the result of the login and process
	 * checks is written back into signatureSettings so a later call with the same settings does
	 * not repeat them.
	 */
	public void checkAccessRights(long userIdId, String signerName,
			SignatureSettings signatureSettings, String frictionlessProcessName, Connection con) throws SecSignerException {

		boolean isVerified = false;
		if (null != signatureSettings)
			isVerified = signatureSettings.isVerified();

		ResPINAuthentication resPINAuthentication;
		if (isVerified)
			resPINAuthentication = signatureSettings.getPinAuthentication();
		else {
			UserIdService userIdService = new UserIdService(context, session);
			try {
				UserId userId = userIdService.loadUserIdWithGroups(con, userIdId, false);
				// A non-null PIN authentication result is treated as a refusal of the login; the
				// process access check only runs when it is null.
				resPINAuthentication = userIdService.checkLoginAllowed(con, userId.getId(), false);
				if (null != signatureSettings)
					signatureSettings.setPinAuthentication(resPINAuthentication);
				if (null == resPINAuthentication) {
					isVerified = userIdService.checkProcessAccess(userId, frictionlessProcessName, false, null, con).isSuccessful();
					if (null != signatureSettings)
						signatureSettings.setVerified(isVerified);
				}
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecSignerException(2003,
						"Error when checking the access rights of " + signerName + " to " + frictionlessProcessName + ": " + e);
			}
		}
		// Refusals carry status 1014 with the PIN authentication message when login was refused,
		// and status 2003 when login passed but the process check failed.
		if (!isVerified) {
			if (null != resPINAuthentication) {
				throw new SecSignerException(1014, "Der SecPKI-Zugang des Signaturzertifikatinhaber ist gesperrt. Der Inhaber ist " + signerName + ". Message: " + resPINAuthentication.getStatusMsg());
			} else {
				throw new SecSignerException(2003, System.lineSeparator() + "Der Signaturzertifikatinhaber hat keine ausreichenden Rechte in SecPKI. Der Inhaber ist " + signerName);
			}
		} else {
			Logger.logTrace(signerName + " is allowed to access data process " + frictionlessProcessName);
		}
	}

	/**
	 * Same caching scheme as checkAccessRights, but checks access to a data item and reports the
	 * outcome as a boolean instead of throwing; database errors still propagate.
	 */
	public boolean hasAccessRights(long userIdId, String signerName,
				SignatureSettings signatureSettings, String dataProcessName, Connection con) throws SQLException,
				SecSignerException {
		boolean isVerified = false;

		if (null != signatureSettings)
			isVerified = signatureSettings.isVerified();
		if (!isVerified) {
			UserIdService userIdService = new UserIdService(context, session);
			UserId userId = userIdService.loadUserIdWithGroups(con, userIdId, false);
			ResPINAuthentication resPINAuthentication = userIdService.checkLoginAllowed(con, userId.getId(), false);
			if (null != signatureSettings)
				signatureSettings.setPinAuthentication(resPINAuthentication);
			// A refused login leaves isVerified false without querying the data item service, and
			// only the PIN result is cached.
			if (null == resPINAuthentication) {
				CheckDataItemAccessRequest checkDataItemAccessRequest = new CheckDataItemAccessRequest();
				checkDataItemAccessRequest.setUserId((int)userIdId);
				checkDataItemAccessRequest.setDataItemId(dataProcessName);
				DataItemService dataItemService = new DataItemService(context, session);
				TextResponse checkDataItemAccessResponse = dataItemService.checkAccess(con, checkDataItemAccessRequest);
				// Status 0 from the data item service is the only value counted as access granted.
				isVerified = checkDataItemAccessResponse.getStatusCode() == 0;
				if (null != signatureSettings)
					signatureSettings.setVerified(isVerified);
			}
		}

		return isVerified;
	}

	/**
	 * Returns the attribute certificates stored for the users of the given certificate,
	 * or null if none are found.
	 * 
	 * @throws IOException
	 * @throws ParseException 
	 */
	public AltCertificateParser[] getAttributeCertificates(X509Cert userCert, Connection con)
			throws IOException, ParseException {
		// Returns null when the search status is not 0, so callers must handle null, never an
		// empty array.
		AltCertificateParser[] attributeCertificates = null;

		// If the signing certificate belongs to a user, associated attribute certificates are searched too.
		Logger.logTrace("Will look for an attribute certificate of the signer in the database.");
		
		UserCertificate userCertificate = new UserCertificate();
		userCertificate.setCertificate(userCert.getEncoded());
		userCertificate.setCertificateTypeId(1L);
		// The hash is computed here, and searchTargetCertificates computes it again on the same
		// object before searching.
		PemUtils.computeCertificateId(userCertificate);
		RelatedUserCertificateRequest userAttrCertReq = new RelatedUserCertificateRequest();
		userAttrCertReq.setUserCertificate(userCertificate);
		// Related type 3 makes searchTargetCertificates return the attribute certificates of every
		// user linked to the signer certificate.
		userAttrCertReq.setRelatedId(Integer.valueOf(3));
		UserCertificateListResponse userAttrCertRes = searchTargetCertificates(userAttrCertReq, con);
		if(userAttrCertRes.getStatusCode() == 0) {
			List<UserCertificate> attrUserCertsTmp = userAttrCertRes.getCertificates();
			
			attributeCertificates = new AltCertificateParser[attrUserCertsTmp.size()];
			for(int i = 0; i < attrUserCertsTmp.size(); ++i) {
				UserCertificate user = attrUserCertsTmp.get(i);
				// Each stored attribute certificate is reparsed from its bytes; a parse failure
				// stops the whole method with the thrown exception.
				attributeCertificates[i] = new AltCertificateParser(user.getCertificate());
			}
		}
		
		return attributeCertificates;
	}

	/**
	 * Performs an SQL-update for all entries in UserCertificate
	 * with TrustedCAId=oldTrustedCAId provided in pairs of {oldTrustedCAId, newTrustedCAId}.
	 * 
	 * @throws LengthLimitException 
	 * @throws SecSignerException 
	 * @throws SQLException 
	 */
	public void updateTrustedCAIds(Integer[][] trustedCAIds, Connection connection) 
			throws SQLException, SecSignerException, LengthLimitException {
		// A null array means no updates; each row is a pair {old, new}. Example: {{5, 7}} moves
		// all certificates with TrustedCAId 5 to 7.
		int size = null == trustedCAIds ? 0 : trustedCAIds.length;
		// Pairs run in array order on the same connection, so {{1, 2}, {2, 3}} first moves rows
		// from 1 to 2 and then those same rows on to 3.
		for(int i = 0; i < size; ++i) {
			UserCertificate userCertificate = new UserCertificate();
			userCertificate.setTrustedCAId((long)trustedCAIds[i][0].intValue());
			
			List<UserCertificate> userCertificates = findByExample(userCertificate, connection);
			
			for(UserCertificate uc : userCertificates) {
				uc.setTrustedCAId((long)trustedCAIds[i][1].intValue());
				updateBoDefault(uc, connection);
			}
		}
	}

	/**
	 * Replaces all UserCertificate hash codes of 4 bytes with 8 bytes hashes.
	 * @param connection
	 * @throws SecSignerException 
	 * @throws SQLException 
	 * @throws BoException 
	 */
	public void convertHashesToEightBytes(Connection connection) throws SQLException, SecSignerException, BoException {
		// Check whether the replacement is required already. A maximum hash that fits into
		// a Java int means that only 4 bytes hashes are stored.
		Long maxHash = maxColumn(new UserCertificate(), "hashCertificate", connection);
		Logger.logInfo("Maximum hashCertificate in UserCertificate is " + maxHash + ".");
		// A null maximum, meaning no rows, or one above Integer.MAX_VALUE skips the conversion;
		// only when every stored hash fits into an int are all rows rehashed.
		if(null == maxHash || maxHash > Integer.MAX_VALUE)
			Logger.logInfo("This system uses 8 byte long UserCertificate hashes already. No conversion from 4 bytes to 8 bytes necessary.");
		else {
			List<UserCertificate> userCertificates = readAllBos(connection);
	        if(null == userCertificates)
	        	return;

	        UserCrtBelongsToDao userBelongsToDao = new UserCrtBelongsToDao(context, session);
	        // For each certificate the link rows are removed, the certificate key changed and the
	        // links put back with the new hash, so no link row is left pointing at the old hash.
	        for(UserCertificate userCertificate : userCertificates) {
				Long oldHash = userCertificate.getHashCertificate();
				UserCrtBelongsTo userBelongsTo = new UserCrtBelongsTo();
				userBelongsTo.setHashCertificate(oldHash);
				List<UserCrtBelongsTo> belongsTos = userBelongsToDao.findByExample(userBelongsTo, connection);
				if(! belongsTos.isEmpty()) {
					long deleted = userBelongsToDao.delete(userBelongsTo, connection);
					// The deletion must remove exactly the link rows found before; any other count
					// aborts the conversion.
					if(deleted != belongsTos.size())
						throw new SecSignerException("The deletion of the UserCrtBelongsTo entries during the replacement of the old 4 bytes hash with the new 8 bytes hash of UserCertificate " +
								oldHash + " has deleted " + deleted + " rows instead of " + belongsTos.size() + ".");
				}

				UserCertificate userCertificateId = new UserCertificate();
				userCertificateId.setId(oldHash);
				// Recomputes the hash on the loaded row, which now holds the new value while
				// userCertificateId still holds the old key for the WHERE part of the update.
				PemUtils.computeCertificateId(userCertificate);
				Long newHash = userCertificate.getHashCertificate();
				UserCertificate newUserCertificateId = new UserCertificate();
				newUserCertificateId.setId(newHash);
				Logger.logInfo("Will replace the 4 bytes hash of UserCertificate " + oldHash + " with the 8 bytes hash " + newHash + ".");
				// Changes the key from oldHash to newHash; exactly one row must be affected,
				// otherwise the conversion stops with an exception.
				long updated = update(newUserCertificateId, userCertificateId, connection);
				if(1L != updated)
					throw new SecSignerException("The replacement of the old 4 bytes hash with the new 8 bytes hash of UserCertificate " +
							oldHash + " has updated " + updated + " rows instead of 1.");
				for(UserCrtBelongsTo belongsTo : belongsTos) {
					belongsTo.setHashCertificate(newHash);
					// Reinserted links restart their warning count at zero.
					belongsTo.setInformCount(0L);
					userBelongsToDao.insert(belongsTo, connection);
				}
			}
	        Logger.logInfo("Finished the replacement of all 4 bytes hashes of UserCertificate entries with 8 bytes hashes.");
		}
	}

	/** Returns true if the signature portal certificate expiration warning is enabled. */
	public boolean isExpirationWarningEnabled() {
		// Both licence flags must be set; otherwise the reason is logged and false is returned.
		boolean enabled = context.getLicence().hasCertWarning() && context.getLicence().isSignaturePortalEnabled();
		if(!enabled)
			Logger.logInfo("Signature Portal certificate expiration warning thread not started, because it is disabled in the licence.");
		return enabled;
	}

	/** For an organisation, searches all certificates from the signature portal that are expiring soon
	 * and sends a warning message to the certificate's owner (WorkflowConf.SecSignerCertExpirationWarning). */
	public void sendExpirationWarnings(OrgSchedule orgSchedule, Connection connection) throws SecSignerException, SQLException, BoException {
		// Warns owners of expiring certificates of one organisation. Nothing happens without a
		// workflow configuration or when the warning period in days is zero or less.
		Long orgId = orgSchedule.getOrgId();
		
		WorkflowConfService confService = new WorkflowConfService(context, session);
		WorkflowConf conf;
		conf = confService.getConfigWithOverrides(orgId, connection);
		if(null == conf)
			return;
		
		int valueInt;
		valueInt = conf.getSecSignerCertExpirationWarning();
		if(valueInt > 0) {
			int maxCount = conf.getSecSignerCertExpirationWarningMaxCount();
			// At least one warning is allowed, so the spacing division below never divides by
			// zero.
			if(maxCount < 1)
				maxCount = 1;
			Date warningDate = DateUtils.daysFromNow(valueInt);
			Date now = new Date(); 
			Logger.logVerbose(
					"Checking signature portal user certificates expiring between " + now + " and " + warningDate);
			
			UserCertificate uc = new UserCertificate();
			// The query selects type 1 certificates from source 2, limited by two conditions on
			// validNotAfter relative to now and to the date valueInt days ahead.
			uc.setCertificateTypeId(1L);
			uc.setUserCertSourceId(2L);
			uc.addCondition("validNotAfter", 7, now);
			uc.addCondition("validNotAfter", 9, warningDate);
			
			List<UserCertificate> userCertificates = findByExample(uc, connection);
			if(!userCertificates.isEmpty()) {
				UserIdService userIdService = new UserIdService(context, session);
				UserCrtBelongsToDao belongsToDao = new UserCrtBelongsToDao(context, session);
				for(UserCertificate userCertificate : userCertificates) {
					UserCrtBelongsTo belongsTo = new UserCrtBelongsTo();
					belongsTo.setHashCertificate(userCertificate.getId());
					belongsTo.setOrgId(orgId);
					// Only links of this organisation are read, further limited by a condition on
					// informCount against maxCount.
					belongsTo.addCondition("informCount", 8, Long.valueOf(maxCount)); 
					List<UserCrtBelongsTo> belongsTos = belongsToDao.findByExample(belongsTo, connection);
					for(UserCrtBelongsTo belongsTo1 : belongsTos) {
						boolean isInforming = false;
						Date lastInformDate = belongsTo1.getLastInformDate();
						// A link that was never warned is warned at once, whatever its count.
						if(lastInformDate == null)
							isInforming = true;
						else if(belongsTo1.getInformCount() < maxCount) {
							// Later warnings are spaced valueInt / maxCount days apart using
							// integer division. Example: 30 days and 3 warnings gives 10 days; 10
							// days and 3 warnings gives 3 days; 5 days and 10 warnings gives 0
							// days, so each run sends one until the count is reached.
							Date nextDate = DateUtils.addDays(lastInformDate, valueInt / maxCount);
							if(nextDate.before(now))
								isInforming = true;
						}
						if(isInforming) {
							// Send a notification mail about the expiring signature portal certificate.
							UserId userId = userIdService.findUserId(belongsTo1.getUserIdId(), connection);
							// The mail is sent before the link row is updated, so a send failure
							// throws and leaves the count and date unchanged.
							sendExpirationWarning(conf, userCertificate, userId, connection);
							
							// Update the count of warning mails and the date of the last mail in the
							// UserCrtBelongsTo row, so that we can see how often a user was already
							// warned.
							
							UserCrtBelongsTo belongsTo2 = new UserCrtBelongsTo();
							// The hash, organisation and userId select the link row to update.
							belongsTo2.setHashCertificate(belongsTo1.getHashCertificate());
							belongsTo2.setOrgId(belongsTo1.getOrgId());
							belongsTo2.setUserIdId(belongsTo1.getUserIdId());
							
							UserCrtBelongsTo belongsTo3 = new UserCrtBelongsTo();
							belongsTo3.setLastInformDate(now);
							// Stores the current run time and raises the count by one, which
							// controls both the count limit and the spacing of the next warning.
							belongsTo3.setInformCount(belongsTo1.getInformCount() + 1L);
							
							belongsToDao.update(belongsTo3, belongsTo2, connection);
						}
					}
				}
			}
		}
	}

	/** Sends an email about an expiring signature portal certificate. */
	private final void sendExpirationWarning(WorkflowConf conf, UserCertificate userCertificate, UserId userId, Connection connection)
			throws SecSignerException {
		
		// Determine the name, email address and the user's preferred language.
		
		String firstName = null;
		// User id type 1 takes name and email from the Person row, type 17 from the IdProfile,
		// which also supplies the language; any other type sends nothing.
		String lastName = null;
		String emailAddress = null;
		int languageId = 0;
		
		if(userId.getUserIdTypeId().longValue() == 1L) {
			PersonDao personDao = new PersonDao(context, session);
			try {
				Person person = personDao.loadPerson(connection, userId.getPersonId(), false);
				firstName = person.getFirstName();
				lastName = person.getLastName();
				emailAddress = person.getEmail();
			} catch (SQLException | SecSignerException e) {
				// A failed lookup is only logged; the missing email address then stops the mail
				// below.
				Logger.logException(e);
			}
		}
		else if(userId.getUserIdTypeId().longValue() == 17L) {
			IdProfileDao idProfileDao = new IdProfileDao(context, session);
			try {
				IdProfile idProfile = idProfileDao.findByUserIdId(userId.getId(), connection);
				firstName = idProfile.getFirstName();
				lastName = idProfile.getLastName();
				emailAddress = idProfile.getEmailAddress();
				
				languageId = LanguageDao.getLanguageId(idProfile.getLanguage());
			} catch (SecSignerException e) {
				Logger.logException(e);
			}
		}
		else
			return;
		
		// Without an email address the user is skipped with a warning instead of failing the whole
		// run.
		if(StringUtil.isNullOrEmpty(emailAddress)) {
			Logger.logWarning("Cannot inform user " + userId + 
					" about user certificate expiration as no email address is known.");
			return;
		}
		
		// When no usable language came from the profile, the context locale's language is used,
		// and a positive getSigOverlayCount value from the configuration replaces it.
		if(languageId < 1) {
			languageId = LanguageDao.getLanguageId(context.getLocale().getLanguage());
			if(null != conf.getSigOverlayCount()) {
				int value = conf.getSigOverlayCount();
				if(value > 0)
					languageId = value;
			}
		}

		Date expirationDate = userCertificate.getValidNotAfter();
		String certificateIssuer = userCertificate.getIssuerCommonName();
		
		try {
			// The issuer name is reread from the certificate bytes; if parsing fails the stored
			// issuer common name is kept.
			X509Cert certificateInfo = new X509Cert(userCertificate.getCertificate());
			certificateIssuer = certificateInfo.getIssuerCommonName();
		}
		catch(java.text.ParseException | IOException e) {
			Logger.logException(e);
		}
		
		String languageCode = LanguageDao.getLanguageCode(languageId);
		// The expiry date is formatted with medium date and time style in the mail's language.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.forLanguageTag(languageCode));
		String expirationDateStr = dateFormat.format(expirationDate);
		
		// Prepare the mail text.
		Map<String, String> tags = new HashMap<String, String>(); 
		// These placeholders are replaced in the mail text of email pattern 47 for the user's
		// organisation.
		tags.put("%FIRSTNAME%", firstName);
		tags.put("%LASTNAME%", lastName);
		tags.put("%CERTIFICATE_ISSUER%", certificateIssuer);
		tags.put("%EXPIRATION_DATE%", expirationDateStr);
		
		// Send the mail.
		try {
			EmailPatternUtils.create(
					47, userId.getOrgId())
					.addRecipient(userId)
					.addParameters(tags)
					.send(
						languageCode,
						connection);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Could not send the warning about an expired signature portal certificate to '" +
							emailAddress + "': " + e.getMessage(), e);
		}
	}

}
