/*
 * Validates certificates for signature checks. A per-organisation chain validator rebuilds the
 * path from the certificate to a trust anchor. Each certificate in that chain except the anchor is
 * then checked for revocation by OCSP, by CRL, by one with fallback to the other, or not at all;
 * the method is resolved per call, per trusted CA and per organisation. verifySignature and
 * validate both lead into validateChain, which calls checkOcsp and checkCrl for each chain
 * position and records results and messages on the CertStatusRequest, throwing ServiceException
 * with a status number on failure. Three caches back the work (finished requests, raw OCSP
 * responses, and a static org/CA check-type map shared by all instances), and a thread started in
 * the constructor prunes them every 10 seconds.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Manages the certificate validation requests
 */
public class CertificateValidator {
	/**
	 * Map key that stands for the default organisation in chainValidators when a caller passes a
	 * null orgID; reload maps this key back to null.
	 */
	private Long defaultOrgId = -1L;
	/**
	 * Chain validators per organisation ID, reused until older than the configured limit; reads
	 * and writes go through synchronized methods, and reload swaps in a new map.
	 */
	private HashMap<Long, CertificateChainValidator> chainValidators = new HashMap<Long, CertificateChainValidator>();
	/**
	 * Static, so every instance shares it, and every access synchronizes on the map itself. Holds
	 * the resolved revocation check type per organisation and trusted CA, each entry stamped with
	 * a start date so the cleaner thread drops it after 30 seconds.
	 */
	private static HashMap<OrgCacheKey,OrgCACheckConf> orgCheckConfs = new HashMap<OrgCacheKey,OrgCACheckConf>();
	/**
	 * Successful requests keyed by their encoded form, guarded by synchronizing on the map; the
	 * cleaner removes entries whose isCacheValid returns false.
	 */
	private HashMap<ByteArray,CertStatusRequest> resultCache;
	/**
	 * DER bytes of OCSP responses with status 0 per certificate; the cleaner drops those produced
	 * longer ago than the OCSP cache time limit, and clearOcspCache or reset empties it.
	 */
	private HashMap<CertificateBase, byte[]> ocspCache = new HashMap<CertificateBase, byte[]>();
	/**
	 * Written only through setRevocationType and emptied by reload.
	 */
	private HashMap<CertificateBase, Integer> revocationTypes = new HashMap<CertificateBase, Integer>();
	/**
	 * Supplies the chain validator age limit and the system default revocation check type.
	 */
	private ServerConfig systemConfig;
	private RequestContext settings;
	/**
	 * One OcspChecker serves all requests; reload replaces its responder URL map in place rather
	 * than the object.
	 */
	private OcspChecker pathValidator;
	
	/**
	 * creates the certificate validator
	 */
	public CertificateValidator (ServerConfig config, RequestContext settings, Connection con) {
		// The ResultCacheCleaner constructor reads settings, so settings must be assigned before
		// the thread is created.
		this.systemConfig = config;
		this.settings = settings;
		// Must be set before the cleaner thread starts, because its loop locks and iterates this
		// map on every pass.
		this.resultCache = new HashMap<ByteArray,CertStatusRequest>();
		
		//start the ResultCacheCleaner
		new ResultCacheCleaner().start();
		
		// Loads the OCSP responder URL map from the database; a failure is only logged and
		// construction continues.
		TrustedCaCertService service = new TrustedCaCertService(settings, null);
		MappingResponse resp = null;
		try {
			resp = service.getOcspUrlMap(con);
		} catch (Exception e) {
			Logger.logException(e);
		}
		//create shared single instance of the OCSPvalidator
		this.pathValidator = new OcspChecker(resp.getMapping(), 
				settings.getSessionCache(), 
				settings.getMinVersion(),
				settings.getMaxVersion(),
				settings.getSettings());
								
		Logger.logInfo("Certificate validation initialized. Ready to process requests.");
	}
	
	/**
	 * reloads the certificate store
	 */
	public synchronized void reload(Connection con) {
		// Clears stored revocation types and the shared org check-type cache so database changes
		// take effect on the next request; the OCSP and result caches are kept.
		revocationTypes.clear();
		synchronized (orgCheckConfs)  {
			orgCheckConfs.clear();
		}
		// The iterator is taken over the old map's keys before the field is replaced, so the loop
		// below rebuilds exactly the organisations that had validators, with getChainValidator
		// filling the new, empty map.
		Iterator iter = chainValidators.keySet().iterator();
		this.chainValidators = new HashMap<Long, CertificateChainValidator>();
		
		// also reload OCSP responder URL map
		TrustedCaCertService service = new TrustedCaCertService(settings, null);
		try {
			// Refreshes the responder URLs on the shared OcspChecker; if loading fails the
			// previous mapping stays in use and the error is logged.
			MappingResponse response = service.getOcspUrlMap(con);
			this.pathValidator.setResponderUrls(response.getMapping());
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		while (iter.hasNext()) {
			Long orgID = (Long) iter.next();
			// The default organisation is stored under -1, so it is rebuilt by passing null, which
			// makes loadCaCertStore receive null just as on its first load.
			if (orgID.equals(this.defaultOrgId)) {
				this.getChainValidator(null, con);
			} else {
				this.getChainValidator(orgID, con);
			}
		}
	}
	
	/**
	 * Returns the single OcspChecker shared by every request of this validator.
	 */
	public OcspChecker getPathValidator () {
		return this.pathValidator;
	}
	
	/**
	 * returns the X509 certificate chain validator object for this orgID
	 */
	public synchronized CertificateChainValidator getChainValidator (Long orgID, Connection con) { 
	    //orgID == null means that we take the default org id
	    Long OrgIDUsed = (orgID != null) ? orgID : this.defaultOrgId;
		//org name for log messages
		String orgName = OrgDao.findShortNameByOrgId(OrgIDUsed, this.settings, con);
		// Cache hit: the stored validator is returned unless it has aged past the limit, in which
		// case it is removed and a fresh one is built below.
		if (this.chainValidators.containsKey(OrgIDUsed)) {
			CertificateChainValidator val =
				this.chainValidators.get(OrgIDUsed);
			// The limit is in seconds, as the log text states; for example with 3600, a validator
			// built two hours ago is discarded and reloaded from the database.
			int limit = this.systemConfig.getCertChainValidatorCacheTimeLimit();
			if (!val.isOlderThan(limit)) {
				Logger.logTrace("Using already initialized certificate " +
				"chain validator for org '" + orgName + "'.");
				return val;	
			} else {
				Logger.logTrace("Discarding the already initialized " +
				"certificate chain validator for org '" + orgName + "' " +
				"because it is older than the configured " + limit + " " +
				"seconds.");
				this.chainValidators.remove(OrgIDUsed);
			}
		}
		
		// Looks the organisation name up a second time, solely for this log line.
		Logger.logTrace("Loading trusted CA and root certificates for org " + OrgDao.findShortNameByOrgId(OrgIDUsed, this.settings, con));
		// Receives the caller's orgID, which may be null, not the -1 key used for caching; a null
		// store from a failed load is handed on to the constructor as is.
		CaCertStore certStore = loadCaCertStore(con, this.settings, orgID);

		// The new validator is cached under the resolved key, so later calls for a null orgID and
		// for -1 share it.
		CertificateChainValidator validator = new CertificateChainValidator(certStore);
		chainValidators.put(OrgIDUsed, validator);
		Logger.logTrace("Trusted CA and root certificates loaded for org '" + orgName + "'.");
		return validator;
	}
	
	/**
	 * Returns the trusted CA store for the organisation, or null when the service finds none or
	 * throws; exceptions are logged and not rethrown.
	 */
	private static CaCertStore loadCaCertStore (Connection con, RequestContext requestContext, Long orgId) {
		CaCertStore certStore = null;
		TrustedCaCertService trustedCaService = new TrustedCaCertService(requestContext, null);
		
		try {
			certStore = trustedCaService.loadCaCache(con, true, orgId);
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logWarning("Cannot load trusted certificates from data base: " + e.getMessage());
		}
		
	    if (null != certStore) {
			Logger.logTrace("Found " + certStore.size() + " trusted CA certificate issuers in data base for orgID=" + orgId);
	    } else {
	    	Logger.logWarning("Did not find any trusted CA certificates in data base for orgID " + orgId);
	    }
	    
		return certStore;
	}

	/**
	 * Checks whether the data for the certificate sent is signed correctly under the DateToCheck date.
	 * @param requestedType The type of the requested certificate revokation check of the SigNature. 
	 	   It could be null internally which implies that the revocation check type shall be determined.
	 * @param orgID organisation ID to use for determining the typ of revocation check and for finding a certificate issuer.
	 * @throws ServiceException
	 */
	public void verifySignature(CertStatusRequest request, Date dateToCheck, CertificateChainValidator validator, boolean strict, 
			Integer requestedType, Long orgID, Connection con) throws ServiceException {
		// Verifies the PKCS#7 signature first and only then the signer certificate chain and its
		// revocation status.
		Logger.logTrace("Verifying signature");
		
		// Selects which signer of the signed data is verified and whose certificates are read.
		int signerInfoIndex = request.getSignerInfoIndex();
		//Checks the signing certificate of the PKCS#7 signature
		boolean signOk = false;
		String state = "Signature of PKCS#7 signed data could not be verified. ";
		X509Cert[] certs = null;
		
		try {
			boolean chainMaySucceedLaterChain = true;
			SignatureContainer doc = request.getSignedData();
			// Verification runs at dateToCheck against the given validator; any exception leaves
			// signOk false and its message is appended to state.
			signOk = doc.verifySignature(
					signerInfoIndex, dateToCheck, validator, strict, 
					chainMaySucceedLaterChain, null);
			// The certificates embedded for this signer are passed on so that validateChain can
			// use them as intermediates.
			certs = doc.getCertificates(signerInfoIndex);
		}
		catch (Exception e) {
			state = state + e.getMessage();
		}
		
		// Status 315 covers both a false result and an exception during verification.
		if (!signOk) 
			throw new ServiceException(315, state);
		
		// skipChainValidation is false, so a cached earlier result for the same request may be
		// reused.
		this.validateChain(request, false, requestedType, certs, orgID, con);
	}
	
	/**
	 * this method should be invoked when certificates, that don't come from a signature are to be checked
	 */
	public void validate (CertStatusRequest request, Long orgID, Connection con) throws ServiceException {
		// No embedded certificates and no requested check type, so the revocation method is
		// resolved from configuration.
		this.validateChain(request, false, null, null, orgID, con);
	}
	
	/**
	 * Checks a certificate's validity status.
	 * When a certificate shall be checked that comes from a signature, then the affiliated signature information shall be given.
	 * @param skipChainValidation If set, no previous check result is taken from the result cache.
	 * @param requestedType The type of the requested certificate revokation check of the SigNature. 
	 	   It could be null internally which implies that the revocation check type shall be determined.
	 * @param signingCertificates The certificates supplied with the signature, may be null.
	 * @param orgID organisation who's TSPs shall be used to check the certificate status
	 * @throws ServiceException in case the certificate is inacceptable
	 */
	public void validateChain(CertStatusRequest request, boolean skipChainValidation, Integer requestedType, 
			X509Cert[] signingCertificates, Long orgID, Connection con) throws ServiceException {
		// Set from configuration first for the leaf and reset per CA position inside the
		// revocation loop.
		int rchk;	// Revocation check type
		CertificateBase cert = request.getCertificate();
		
		//log request
		logCheck(cert, 0, request, false);
		
		if (Logger.getInstance().getMaxLogType() >= 60)
			Logger.logDump(request.toString());
		
		//check whether we already have a non-repudiation bit set if required
		if (request.isRequireNonRepudiation() && cert instanceof X509Cert) {
			boolean nonRepudiation = false;
			CertificateExtension[] extensions = 
				cert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD));
			if (extensions != null) {
				if (extensions.length != 1) {
					String message = "The certificate contains several key usage extensions.";
					request.setResultMessage(message);
					throw new ServiceException(323, message);
				}
				KeyUsage keyUsage = (KeyUsage) extensions[0];
				nonRepudiation = keyUsage.isNonRepudiation();
			}

			if (!nonRepudiation) {
				String message = "The certificate cannot be used for non-repudiation signatures.";
				request.setResultMessage(message);
				throw new ServiceException(323, message);
			}
		}
		
		// Runs before the chain is built, so a missing profession admission fails with 327 before
		// any database or network work.
		checkProfession(request);
		
		CertificateChainValidator chainValidator;
		try {
			// Any failure to obtain the validator is reported with status 302.
			chainValidator = getChainValidator(orgID, con);
		} catch (Exception e) {
			Logger.logError("Cannot load all trusted certificates."
					+ " Please check the property file and the certificate files. "
					+ e.getMessage());
			throw new ServiceException(302, e.getMessage());
		}
		List messages = new ArrayList();
		ArrayList warnings = new ArrayList();
		
		//rebuild the chain using the CA caches and CRLs and check it
		List certChain = new ArrayList();
		// Adds the certificates supplied with the signature so intermediates missing from the
		// trusted store can complete the path; null is passed when called from validate.
		chainValidator.addCaCerts(signingCertificates);
		
		// Fills messages, warnings and certChain; below, certChain is read with the checked
		// certificate at index 0, each issuer at the next index and the trust anchor last.
		int valid = chainValidator.validate(cert, request.getDateToCheck(), 
				       messages, warnings, certChain, null, request.isAllowPseudonym(), 
					   request.isCacheEnabled(), false, false);

		// Only 1 means success; -2 selects status 325 and every other value 304.
		boolean success = 1 == valid;
		
		//add all the messages which should be displayed
		CollectionUtils.addAllTo(messages, request.getResultMessages());
		
		if (! success) {
			String state = "Certificate chain could not be validated: ";
			
			Logger.logError(state);
			
			for (Iterator iterMessages = messages.iterator(); iterMessages.hasNext(); ) {
				String messageToShow = (String)iterMessages.next();
				Logger.logError(messageToShow);
			}
			
			// The validator's last message is appended to the result message, while the thrown
			// exception carries only the fixed text.
			request.setResultMessage(state + (String) messages.get(messages.size() - 1));
			
			//if the chain is expired only, then we return a different error code than if the signature chain is broken
			int intStatus = 304;
			
			if (-2 == valid)
				intStatus = 325;
			
			throw new ServiceException(intStatus, state);
		}
		String state = "Certificate chain validated up to a trust anchor: "
			+ "Certificate signatures and validity periods ok. "
			+ "Revocation check begins.";
		Logger.logTrace(state);
		request.addResultMessage(state);

		// The rebuilt chain is stored on the request so a later cache hit can copy it back.
		CertificateBase[] chainTmp = (CertificateBase[])certChain.toArray(new CertificateBase[0]);
		request.setCertChain(chainTmp);
		// Compares the supplied certificates with the rebuilt chain and records whether every
		// intermediate came from the caller.
		request.setResultMessage(SignatureVerifier.allIntermediatesPresent(signingCertificates, certChain)
			? "All intermediate certificates were supplied." : "Not all intermediate certificates were supplied.");
		
		//We already got the correct OCSP response as extension in the request
		Map ocspResponses = request.getOcspResponses();
		// Client-supplied OCSP responses are keyed by the serial number of the checked
		// certificate.
		OcspResponse clientSuppliedOcspResp = null == ocspResponses 
					? null
					: (OcspResponse) ocspResponses.get(cert.getSerialNumber());
		
		// A client OCSP response forces OCSP (0) whatever the caller requested.
		if (null != clientSuppliedOcspResp) {
			// The OCSP check is mandatory then
			requestedType = 0;
			Logger.logTrace("Revocation check type method changed to OCSP since there is " + 
					"a client supplied OCSP response.");
		}
		
		Map crlResponses = request.getResponseMap();
		SignedRevocationList clientSuppliedCRL = null == crlResponses 
					? null
					: (SignedRevocationList) crlResponses.get(cert.getIssuer());
					
		// Checked after the OCSP case, so when both a client OCSP response and a client CRL for
		// the issuer exist, the CRL (1) wins.
		if (null != clientSuppliedCRL) {
			// The CRL check is mandatory then
			requestedType = 1;
			Logger.logTrace("Revocation check type method changed to CRL since there is a client supplied CRL.");
		}
		
		// ID of the trust anchor that ends the chain; it selects per-CA configuration for the
		// leaf.
		Long rootID = SignatureVerifier.getTrustedCaId(cert, certChain);

		// The certificate-checked flag is set only when this ID is greater than 10000.
		boolean rpCrtStatusChk = rootID.longValue() > 10000L;
		request.setCertificateChecked(rpCrtStatusChk);
		
		// Method for index 0; positions further up the chain are resolved again inside the loop.
		rchk = resolveRevocationMethod(requestedType, rootID, orgID, con);
		
		/**
		 * look for a locally cached result of a certificate check
		 */
		ByteArray reqCode = null;
		
		// With a client OCSP response, reqCode stays null, so the result cache is neither read nor
		// written for this request.
		if (null == clientSuppliedOcspResp) {
		
			try {
				// If encoding fails, reqCode stays null; the lookup then finds nothing because
				// null is never stored as a key.
				reqCode = request.getEncodedData();
			} catch (Exception ex) {
				Logger.logWarning("Cannot use certificate check result cache: " + ex);
			}
			
			if (! skipChainValidation) {
				CertStatusRequest previousRequest;
				
				synchronized (this.resultCache) {
					previousRequest = this.resultCache.get(reqCode);
				}
				
				// A hit counts only if matchesRequest accepts it for the resolved method; its
				// check date, extensions, request type, messages and chain are copied and the
				// method returns without any revocation check.
				if ((previousRequest != null) && (request.matchesRequest(previousRequest, rchk))) {
					//reuse previous results
					request.setCheckDate(previousRequest.getCheckDate());
					request.setExtensions(previousRequest.getExtensions());
					request.setRequestType(previousRequest.getRequestType());	
					
					//copy the result Messages from the previous request
					CollectionUtils.addAllTo(previousRequest.getResultMessages(), request.getResultMessages());
					request.setCertChain(previousRequest.getCertChain());
					
					Logger.logInfo("Used previous certificate check from cache. Certificate ok.");
					
					return;
				}
			}
		}
		
		//checking the certificate against the cached CRLs and within online CRL request or alternatively using OCSP
		for (int i=0; i < certChain.size() -1; i++) {
			logCheck((CertificateBase) certChain.get(i), i, request, true);
			
			Date baseDate;
			
			//for every CA in the chain
			if (i > 0) {
				// For a CA at position i, the date checked is the notBefore of the certificate it
				// issued at i-1, so the CA is checked as of when that certificate became valid.
				CertificateBase checkCA = (CertificateBase) certChain.get(i-1);
				
				// the check type may differ for the trusted CA that issued this CA certificate
				rchk = resolveRevocationMethod(requestedType, 
						((X509Cert) certChain.get(i+1)).getValidationTime(), 
						orgID, con);
				
				baseDate = checkCA.getNotBefore();
			} else	
				baseDate = request.getDateToCheck();
			
			Logger.logTrace("Revocation will be checked for the date: " + baseDate);
			
			// Codes: 0 OCSP, 1 CRL, 2 OCSP then CRL, 4 no check, 5 CRL then OCSP; any other value
			// fails.
			switch (rchk) {
			case 0 : { // OCSP
				Logger.logTrace("Using OCSP for certificate validation");
				
				// Only the leaf's method is recorded as the request's check type.
				if (i == 0) {
					request.setCheckType(0);
				}
				
				checkOcsp(request, baseDate, certChain, i, orgID, con);
			} break;
			
			case 1 : { // CRL
				Logger.logTrace("Using CRL for certificate validation");
				
				if (i == 0) {
					request.setCheckType(1);
				}
				
				try {
					checkCrl(request, baseDate, certChain, i, orgID, con);
				} catch (ServiceException e) {
					// Status 317 means revoked and checkCrl has already set its message; other
					// failures get the prefixed message. Both are rethrown.
					if (317 != e.getStatus()) {
						Logger.logWarning("Cannot use CRL due to : " + e);
						
						String message = "Check of certificate revocation list failed: ";
						message += e.getMessage();
						request.setResultMessage(message);
					}
					throw e;
				}
			} break;
			
			case 2 : { // OCSP with fallback to CRL
				Logger.logTrace("Using OCSP for certificate validation. If OCSP is not available then fallback to CRL.");
				
				if (i == 0) {
					request.setCheckType(0);
				}
				//try OCSP check first
				try {
					checkOcsp(request, baseDate, certChain, i, orgID, con);
				} catch (ServiceException e) {
					// Statuses 308 and 319 propagate at once; any other OCSP failure falls back to
					// CRL.
					if ((308 == e.getStatus()) ||
						(319 == e.getStatus())) {
						
						throw e;
					} else {
							//no OCSP check possible
							String message = "Cannot use OCSP due to: " + e;
							
							Logger.logWarning(message);
							request.addResultMessage(message);
							
							String fallbackMessage = "Fallback to CRL check";
							Logger.logWarning(fallbackMessage);
							request.addResultMessage(fallbackMessage);
							
							// After the fallback the leaf's recorded check type becomes CRL.
							if (i == 0) {
								request.setCheckType(1);
							}
							
							try {
								checkCrl(request, baseDate, certChain, i, orgID, con);
							} catch (ServiceException f) {
								if (317 != e.getStatus())
									Logger.logWarning("Cannot use CRL due to: " + e);
								
								// The final message combines the OCSP failure and the CRL failure
								// text.
								message += " " + f.getMessage();
								
								// When the CRL failure carries a code, its status and code are
								// used; otherwise the status of the original OCSP failure is kept.
								Integer statusCode = f.getCode();
								
								request.setResultMessage(message);
								
								if (null != statusCode)
									throw new ServiceException(f.getStatus(), message, statusCode.intValue());
								else
									throw new ServiceException(e.getStatus(), message);
							}
					}
				}
		
			} break;
			
			// Only a warning; the loop continues and the request can still succeed and be cached.
			case 4 : { // no revocation check
				String message = "OCSP and CRL check disabled. Certificate is not checked for revocation.";
				Logger.logWarning(message);
				request.setResultMessage(message);
				
				if (i == 0) {
					request.setCheckType(4);
				}
			} break;
			
			case 5 : { // CRL with fallback to OCSP
				Logger.logTrace("Using CRL for certificate validation. If no up-to-date CRL is available then fallback to OCSP.");
				
				if (i == 0) {
					request.setCheckType(1);
				}
				//try CRL check first
				try {
					checkCrl(request, baseDate, certChain, i, orgID, con);
				} catch (ServiceException e) {
					// A revocation found in the CRL propagates without trying OCSP; any other CRL
					// failure falls back to OCSP.
					if (317 == e.getStatus()) {
						//was revoked
						throw e;
					} else {
						//no CRL check possible
						String message = "Cannot use CRL due to: " + e;
						Logger.logWarning(message);
						request.addResultMessage(message);
						
						String fallbackMessage = "Fallback to OCSP check";
						Logger.logWarning(fallbackMessage);
						request.addResultMessage(fallbackMessage);
						
						// After the fallback the leaf's recorded check type becomes OCSP.
						if (i == 0) {
							request.setCheckType(0);
						}
						
						try {
							checkOcsp(request, baseDate, certChain, i, orgID, con);
						} catch (ServiceException f) {
							String fullMessage = message + " " + f.getMessage();
							
							Integer statusCode = f.getCode();	
							// The stored result message joins the CRL failure with whatever
							// checkOcsp last set, while the thrown exception carries the OCSP
							// failure text.
							request.setResultMessage(message + " " + request.getResultMessage());
							
							if (null != statusCode)
								throw new ServiceException(f.getStatus(), fullMessage, statusCode.intValue());
							else
								throw new ServiceException(f.getStatus(), fullMessage);
						}
					}
				}
			} break;
			
			// Thrown without a status number; for the leaf, check type 4 is recorded first.
			default:	{ //just in case
					String message = "Found unknown method for certificate revocation check.";
					Logger.logError(message);
					request.setResultMessage(message);
					
					if (i == 0) {
						request.setCheckType(4);
					}
					
					throw new ServiceException(message);
			}
			}
		}
		
		// Reached only when every position passed, since each failure throws; the request object
		// itself is stored as the cached result.
		if ( (null != reqCode)) {
			synchronized (this.resultCache) {
				try {
					this.resultCache.put(reqCode, request);
				} catch (Exception ex) {
					Logger.logWarning("Certificate validation: Cannot add DSMS check result to cache: " + ex);
				}
			}
		}
	}
	
	/**
	 * Makes sure that the certificate is allowed to be used for a given profession if so requested
	 * @param request	certificate check request with information about the required profession
	 * @throws ServiceException	the certificate could not be used for the professions requested.
	 */
	private final void checkProfession (CertStatusRequest request) throws ServiceException {
		// First check if a profession is required
		String prof = request.getAltOcspUrl();
		// The required profession OID comes from getAltOcspUrl; null means no profession is
		// required and the check is skipped.
		if (null != prof) {
			// Then we have to look for an admission structure
			boolean found = false;
			// Only critical extensions under this identifier are searched; with none, found stays
			// false and 327 is thrown.
			CertificateExtension[] exts = request.getCertificate().getCriticalExtensions(
								ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_3));
			if (null != exts) {
				// Loop through all critical admission extensions
				for (CertificateExtension fa : exts) {
					Admission[] admissionsArray = ((Admissions) fa).getAdmissions();
					if (null != admissionsArray) {
						// We parse the queried OID, so that we later can use it in a binary match
						ObjectIdentifier oid = null;
						try {
							// Parsed once per admission array, so an invalid OID is reported only
							// if the certificate has admissions; otherwise the not-found message
							// is used.
							oid = new ObjectIdentifier(prof);
						} catch (Exception ex) {
							String message = "The required profession OID "
									+ prof + " is no valid OID: " + ex.getMessage();
							request.setResultMessage(message);
							throw new ServiceException(327, message);
						}
						// Now we have an array of admissions
						for (Admission s : admissionsArray) {
							ProfessionInfo[] profsArray = s.getProfessionInfos();
							if (null != profsArray) {
								// Over all ProfessionInfo elements
								for (ProfessionInfo info : profsArray) {
									ObjectIdentifier[] oids = info.getProfessionOids();
									if (null != oids) {
										// Compare the DER bytes of the requested OID with the supplied
										for (ObjectIdentifier oid1 : oids)
											if (oid1.matchesDer(oid.getContent())) {
												// We got a match
												found = true;
												// The break leaves only the innermost OID loop; the
												// outer loops keep running, but found stays true.
												break;
											}
									}
								}
							}
						}
					}
				}
			}
			// Both an absent admission and a non-matching one end here with status 327.
			if (!found) {
				String message = "The certificate does not contain an admission for the required profession OID " + prof + ".";
				request.setResultMessage(message);
				throw new ServiceException(327, message);
			}
		}
	}
	
	/**
	 * Builds one line naming the certificate, serial number and issuer, writes it to the trace log
	 * and appends it to the request's result messages.
	 */
	private static void logCheck (CertificateBase cert, int ind, CertStatusRequest req, boolean rev) {
		StringBuffer message;
		String msg;
		
		// rev marks revocation checks; only they get the chain index appended.
		if (rev)
			msg = "Revocation ";
		else
			msg = "Certificate path ";
			
		if (cert instanceof X509Cert) {
			X509Cert x509Cert = (X509Cert) cert;
			
			message = new StringBuffer(msg);
			message.append("check for X.509 certificate" + " of ");
				
			DistinguishedName subject = x509Cert.getSubject();
			message.append(subject.toDisplayString());
			message.append(" with serialnumber ");
			message.append(cert.getSerialNumber()).append(" issued by ");
			message.append(cert.getIssuer().toDisplayString()).append(".");
		} else {
			message = new StringBuffer(msg);
			message.append("check for certificate with serialnumber ");
			message.append(cert.getSerialNumber()).append(" issued by ");
			message.append(cert.getIssuer().toDisplayString()).append(".");
		}
		
		if (rev) {
			message.append(" Index in certificate chain = ").append(ind).append(".");
		}
		
		Logger.logTrace(message.toString());
		req.addResultMessage(message.toString());
	}
	
	/**
	 * tries to derive the requested revocation check type of any available configuration 
	 * in the database
	 */
	private final int resolveRevocationMethod (Integer requested, Long trustedCaID, Long orgID, Connection con) {
		// Precedence: an explicit type; then a cached entry for org and CA; then a single
		// OrgCACheckConf row for org and CA; then the org's SecPKIAdmin type; then the system
		// default. For example, org 7 with CA 3 and no CA row but org type 1 returns 1 and caches
		// (7,3) as 1.
		if (null != requested)
			return requested.intValue();
		
		Logger.logTrace("No revocation status check type specified by the caller.");
		
		Integer requestedType = null;

		// Without an orgID, neither the cache nor the database is consulted and the system default
		// applies.
		if (null != orgID) {
			Logger.logTrace("Will look for a differing revocation check type "
					+ "for orgID=" + orgID + ", trustedCA=" + trustedCaID);
			OrgCACheckConf conf;
			
			synchronized (orgCheckConfs) {
				// A hit can also be a cached empty result, in which case requestedType stays null
				// and the org-level lookup below runs again.
				conf = orgCheckConfs.get(new OrgCacheKey(
						orgID, trustedCaID));
			}
			if (null != conf) {
				// we found it in the cache
				if (null != conf.getCertStatChkTypeId()) {
					requestedType = conf.getCertStatChkTypeId().intValue();
					Logger.logVerbose("Will use revocation check type "
							+ requestedType + " for orgID=" + orgID
							+ ", trustedCA=" + trustedCaID + ". "
							+ "Check type was found in cache.");
				} else {
					Logger.logVerbose("No differing revocation check type for "
							+ "orgID=" + orgID + ", trustedCA=" + trustedCaID
							+ ". " + "Check type info was found in cache.");
				}
			} else if (null != trustedCaID) {
				OrgCACheckConfManager man = new OrgCACheckConfManager(settings,
						null);
				OrgCACheckConf cfg = new OrgCACheckConf();
				cfg.setTrustedCaId(Long.valueOf(trustedCaID.longValue()));
				cfg.setOrgId(orgID);
				try {
					List resultList = man.findByExample(cfg, con);
					if (!resultList.isEmpty()) {
						// More than one row is logged as an error and none is used, so the
						// org-level type applies.
						if (resultList.size() != 1) {
							Logger.logError("Search for a differing "
									+ "revocation check type with orgID="
									+ orgID
									+ " trustedCA="
									+ trustedCaID
									+ " returned "
									+ resultList.size()
									+ " values. "
									+ "-> using default "
									+ "revocation check type of this org.");
						} else {
							requestedType = ((OrgCACheckConf) resultList.get(0))
									.getCertStatChkTypeId().intValue();
							Logger.logInfo("Will use differing "
									+ "revocation check type " + requestedType
									+ " for orgID=" + orgID + ", "
									+ "trustedCA=" + trustedCaID);
						}
					}
				} catch (Exception ex) {
					Logger.logException(ex);
					Logger.logWarning("Could not load OrgCaCheckConf "
							+ "-> using default revocation check "
							+ "type of this org: " + ex);
				}
			}
			// Reached after a CA-specific miss and also when the cached entry has no type.
			if (null == requestedType) {
				// No differing check type found, so load the check type of this org
				Logger.logTrace("Will load revocation check type from data "
						+ "base for org " + OrgDao.findShortNameByOrgId(orgID, this.settings, con));
				SecPKIAdminDao adminMan = new SecPKIAdminDao(settings, null);
				SecPKIAdmin cfg = new SecPKIAdmin();
				cfg.setOrgId(orgID);
				cfg.setCertStatChkTypeId(null);

				try {
					List resultList = adminMan.findByExample(cfg, con);
					// The first row's type is used; a null type leaves requestedType null.
					if (!resultList.isEmpty()) {
						Long reqCrtChkType = ((SecPKIAdmin) resultList.get(0))
								.getCertStatChkTypeId();
						requestedType = null == reqCrtChkType ? null
								: Integer.valueOf(reqCrtChkType.intValue());
						Logger.logTrace("Found certificate revocation checktype "
								+ requestedType);
					}
				} catch (Exception ex) {
					Logger.logException(ex);
					Logger.logWarning("Could not load SecPKIAdmin -> using "
							+ "default revocation check type: " + ex);
				}
			}

			// Now add it to the cache
			synchronized (orgCheckConfs) {
				// The final org-level result, null included, is cached under org and CA, so
				// repeated calls skip the database until the cleaner removes the entry after 30
				// seconds.
				OrgCACheckConf cacheEntry = new OrgCACheckConf();
				cacheEntry.setStartDate(new Date());
				cacheEntry.setCertStatChkTypeId(null == requestedType ? null : Long
						.valueOf(requestedType.longValue()));
				orgCheckConfs.put(new OrgCacheKey(orgID, trustedCaID), cacheEntry);
			}
		}
		
		// Also used when the org has no type configured or the lookups failed.
		if (null == requestedType) {
			requestedType = this.systemConfig.getCertDefaultCheckType();
			Logger.logTrace("No revocation check type configured for org "
					+ OrgDao.findShortNameByOrgId(orgID, this.settings, con)
					+ ". Will use default certificate status "
					+ "checktype " + requestedType);
		}
		
		return requestedType.intValue();
	}

	/**
	 * Checks one chain position via OCSP. A caller-supplied response is preferred, then a cached
	 * one, and a fresh request is sent only if neither validates; missing OCSP URLs and responder
	 * chain failures are tolerated for CA certificates only.
	 */
	private final void checkOcsp (CertStatusRequest request, Date baseDate, List<CertificateBase> certChain, 
			int chainIndex, Long orgId, Connection con) throws ServiceException {
		// Receives the response data and notes; the finally block attaches it to the request.
		OcspResult ocspResult = new OcspResult();
		ocspResult.setThisUpdate(baseDate);
		CertificateChainValidator validator;
		try {
			validator = getChainValidator(orgId, con);
		} catch (Exception e) {
			Logger.logException(e);
			String state = "Cannot use certificate chain validator : " + e.getMessage();
			request.setResultMessage(state);
			throw new ServiceException(state);
		}
		CertificateBase cert = certChain.get(chainIndex);
		// The issuer is always the next chain entry, which exists because the loop stops before
		// the trust anchor.
		X509Cert issuer = (X509Cert) certChain.get(chainIndex+1);
		
		// We already got the correct OCSP response as extension in the request
		Map ocspResponses = request.getOcspResponses();
		
		// A caller-supplied response takes precedence over the cache.
		OcspResponse ocspResponse = null == ocspResponses 
				? null
				: (OcspResponse) ocspResponses.get(cert.getSerialNumber());
				
		String ocspUrlOverride = request.getOcspUrl();
		
		boolean defaultResponder = request.isForceDefaultOcsp();
		
		if (null == ocspResponse) {
			byte[] resp;
			
			synchronized (this.ocspCache) {
				// Cached bytes are keyed by certificate; if they cannot be parsed the error is
				// logged and a fresh request follows.
				resp = this.ocspCache.get(cert);
			}
			
			if (null != resp) {
				try {
					ocspResponse = new OcspResponse(resp);
					
					Logger.logTrace("Using the OCSP response" 
							+ (ocspResponse.getResponderName() != null ? " of " + ocspResponse.getResponderName().toDisplayString() : "")  
							+ " produced at " + ocspResponse.getProducedAt() 
							+ " from the cache instead of sending a new OCSP request.");
				} catch (Exception e) {
					Logger.logException(e);
					Logger.logError("Cannot parse the OCSP response from cache: " + e);
				}
			}
		}
			
		else
			Logger.logVerbose("Using the OCSP response supplied by the caller.");
		
		try {
			// Mark if the path validation was successful, so that we can avoid
			// the following OCSP request
			boolean pathValidationSucceeded = false;

			
			// A response that verifies avoids the network request; a verification failure is
			// logged and falls through to a fresh request.
			if (null != ocspResponse)
				try {
					this.pathValidator.verifyResponse(cert, issuer, ocspResponse, ocspResult, validator, null, true);
					pathValidationSucceeded = true;
				} catch (Exception ex) {
					Logger.logError("Validation of the OCSP response "
							+ "supplied by the client or found in the document "
							+ "failed: " + ex.getMessage());
					Logger.logVerbose("Will try to get a fresh OCSP response "
							+ "from the trustcenter instead.");
					Logger.logException(ex);
				}
			
			if (!pathValidationSucceeded) {
				boolean sscertAsOcspResponder = request.isOcspVerified();
				// Sends a new OCSP request, using the request's URL override and default-responder
				// flag.
				this.pathValidator.checkCertificate(cert, issuer, sscertAsOcspResponder, ocspResult, ocspUrlOverride, defaultResponder, validator);
				// Only responses with status 0 are cached, so other results are fetched again next
				// time.
				if (0 == ocspResult.getStatus())
					synchronized (this.ocspCache) {
						this.ocspCache.put(cert, ocspResult.getResponseBytes());
					}
			}
			
		} catch (SecSignerException e) {
			boolean fin = false, ign = false;
			String stateOCSP = e.getMessage();
		   
			// Status 316, raised when there is no OCSP URL, is tolerated for CA certificates
			// (index above 0); for the leaf it is rethrown.
			if (e.getStatus() == 316) {
				if (chainIndex > 0) {
					fin = true;
					String subjectString;
					if (cert instanceof X509Cert) {
						X509Cert cert3 = (X509Cert)cert;
						subjectString = cert3.getSubject().toDisplayString();
					} else {
						subjectString = "issuer=" + cert.getIssuer().toDisplayString() + ", SN=" + cert.getSerialNumber();
					}
					stateOCSP = "Revocation check of CA certificate " + subjectString + " skipped since there is no OCSP URL in the certificate.";
					Logger.logWarning(stateOCSP);
				}
			} else if (e.getStatus() == 311 && chainIndex > 0) {
				ign = true;
				String subjectString;
				if (cert instanceof X509Cert) {
					X509Cert cert3 = (X509Cert)cert;
					subjectString = cert3.getSubject().toDisplayString();
				} else {
					subjectString = "issuer=" + cert.getIssuer().toDisplayString() + ", SN=" + cert.getSerialNumber();
				}
				stateOCSP = "Revocation check of CA certificate " + subjectString + 
					" skipped since the certificate chain of the OCSP response could not be valided: " + e.getMessage();
				Logger.logWarning(stateOCSP);
			}
            
			// The result message is set in every error case, including the tolerated ones that
			// return.
			request.setResultMessage(stateOCSP);
			if (!fin && !ign) {
				// The OCSP checker reports its failures as SecSignerException with the status.
				throw (e instanceof ServiceException) ? (ServiceException) e : new ServiceException(e.getStatus(), e.getMessage());
			} else {
				return;
			}
		} finally {
			// Runs after success, tolerated skips and errors alike, attaching any response bytes
			// and notes to the request.
			if (null != ocspResult.getResponseBytes())
				request.addExtension(ocspResult);
			
			/**
			 * retrieve the notes from the OCSP data structure
			 */
			List notes = ocspResult.getNotes();
			if (null != notes)
				CollectionUtils.addAllTo(notes, request.getResultMessages());
		}
	}
	
	/**
	 * Turns the CRL result into a verdict. A listed certificate counts as revoked (317) unless its
	 * invalidity date is on or after the checked date; for example, invalidity on day 10 and base
	 * date day 5 only sets a message.
	 */
	private final void checkCrl (CertStatusRequest request, Date baseDate, List<CertificateBase> certChain, 
			int chainIndex, Long orgId, Connection con) throws ServiceException {
		if (isCrlRevoked(request, baseDate, certChain, chainIndex, orgId, con)) {
			Date invDate = request.getRequestType().getInvalidityDate();
			boolean isRevoked;
			
			// A missing invalidity date or a missing base date counts as revoked.
			if (invDate == null)
				isRevoked = true;
			else if (baseDate == null)
				isRevoked = true;
			else
				isRevoked = invDate.before(baseDate);
			
			if (isRevoked) {
				String state = "Certificate found in certificate revocation list: "
					+ "Certificate revoked.";
				
				Logger.logInfo(state);
				request.setResultMessage(state);
				
				throw new ServiceException(317, state);
	
			} else {
				String state = "Certificate found in certificate revocation list, "
					+"but the certificate's revocation date is after the checked date.";
				Logger.logInfo(state);
				request.setResultMessage(state);
			}
		} else {
			String state = "Certificate not listed in certificate revocation list. Certificate valid.";
			Logger.logTrace(state);
			request.setResultMessage(state);
		}
	}

	/**
	 * Returns whether the certificate at chainIndex is listed, using a CRL supplied by the caller
	 * for its issuer if present, otherwise the CRL importer, which may download missing CRLs once
	 * and retry.
	 */
	private final boolean isCrlRevoked (CertStatusRequest request, Date baseDate, List<CertificateBase> certChain, 
			int chainIndex, Long orgId, Connection con) 
		throws ServiceException {
		CertificateBase cert = certChain.get(chainIndex);
		Map crls = request.getResponseMap();
		SignedRevocationList clientSuppliedCRL = null == crls 
				? null
				: (SignedRevocationList) crls.get(cert.getIssuer());
		
		CrlImporter importer = new CrlImporter(settings, null);
		
		try
		{	
			if (null != clientSuppliedCRL) {
				Logger.logVerbose("Using the CRL supplied by the caller.");
				CertStatusInfo sinfo = new CertStatusInfo();
				// A new CertStatusInfo becomes the request's type, which checkCrl reads the
				// invalidity date from.
				request.setRequestType(sinfo);
				RevocationList clientCRL = clientSuppliedCRL.getTbsList();
				
				sinfo.setThisUpdate(clientCRL.getThisUpdate());
				sinfo.setNextUpdate(clientCRL.getNextUpdate());
				Logger.logTrace("The CRLs thisUpdate=" + clientCRL.getThisUpdate() + 
						" and nextUpdate=" + clientCRL.getNextUpdate());
				
				Logger.logTrace("CRL check shall " 
						+ (request.isReturnCompleteCrl() ? "" : "not") 
						+ " return the complete client supplied CRL.");
				
				// The full encoded CRL is attached only when the request asks for it.
				if (request.isReturnCompleteCrl())
					sinfo.setExtension(clientSuppliedCRL.getEncoded());
				
				// The CRL must still be current for the checked date: with nextUpdate on day 5 and
				// base date day 6, status 4017 is thrown. A null base date skips this check.
				if (null != baseDate && baseDate.after(clientCRL.getNextUpdate())) {
					throw new ServiceException(4017,
							"Cannot use the client supplied CRL since its nextUpdate is " 
							+ clientCRL.getNextUpdate() + " whereas the date to check for is later: " + baseDate);
				}
				
				//verify CRL signature
				CertificateChainValidator validator;
				try {
					validator = getChainValidator(orgId, con);
				} catch (Exception e) {
					Logger.logException(e);
					String state = "Cannot use certificate chain validator for client-supplied CRL check: " + e.getMessage();
					request.setResultMessage(state);
					throw new ServiceException(state);
				}
				
				// The CRL signature is verified against the organisation's trusted CAs before any
				// entry is trusted.
				importer.verifyCrlSignature(clientSuppliedCRL, validator, null, null, null, con);
				
				List revoked;
				try {
					revoked = clientCRL.getRevokedList();
				} catch (ParseException e) {
					Logger.logException(e);
					throw new ServiceException("Cannot read the list of revoked certificates in the client supplied CRL: " + e);
				}
				
				// Starts as the CRL issuer; an entry carrying the extension below changes it for
				// that entry and all later ones.
				DistinguishedName currentIssuer = clientCRL.getIssuer();
			
				for (Iterator iterRevoked = revoked.iterator(); iterRevoked.hasNext(); ) {
					RevokedCertEntry entry = (RevokedCertEntry) iterRevoked.next();
					
					CertificateIssuer ci = (CertificateIssuer)entry.findExtension(ObjectIdentifier.fromDer(ObjectIdentifier.HOLD_INSTRUCTION));
					if(ci != null)
						currentIssuer = ci.getCrlIssuerName();
					
					// A match needs both the serial number and the current issuer to be equal.
					if (cert.getSerialNumber().equals(entry.getSerialNumber())) {
						if(cert.getIssuer().equals(currentIssuer)) {
							Logger.logInfo("Checked certificate is revoked on " + entry.getRevocationDate() + " according to the client supplied CRL.");
							sinfo.setInvalidityDate(entry.getRevocationDate());
							
							// The reason is read with getSkipCerts from the extension found under
							// this identifier, and is 0 when it is absent.
							InhibitAnyPolicy reasonCode 
								= (InhibitAnyPolicy) entry.findExtension(ObjectIdentifier.fromDer(ObjectIdentifier.CERT_POLICIES));
							
							Long requestedReason;
							if (reasonCode != null){
								Logger.logInfo("Revocation reason code = " + reasonCode.getSkipCerts());
								requestedReason = Long.valueOf(reasonCode.getSkipCerts());
							} else {
								requestedReason = Long.valueOf(0);
							}
							
							sinfo.setRevocationReason(requestedReason);
							
							return true;
						}
					}
				}
				return false;
			} 
			
			boolean isRevoked;
			try {
				// Without a client CRL, the importer checks stored CRLs and throws CrlUrlException
				// listing URLs when one is missing.
				isRevoked = importer.checkRevocation(request, certChain, chainIndex, orgId, con);
			} catch (CrlUrlException e) {
				Logger.logWarning(e.getMessage());
				List crlUrlsMissing = e.getCrlUrls();
				
				/**
				 * try to download the CRLs
				 */
				boolean downloadSuccess = false;
				
				if (null != crlUrlsMissing) {
					// URLs are tried in order and the first successful download stops the loop.
					for (Iterator crlUrlIter = crlUrlsMissing.iterator(); crlUrlIter.hasNext(); ) {
						//trying to download the CRL
						String crlUrl = (String) crlUrlIter.next();
						
						String message = "Will download the missing CRL from " + crlUrl;
						Logger.logInfo(message);
						
						// We retrieve the TrustedCaURL identifier for this URL
						Long trustedCaUrlID = null;
						
						String trustedCaName;
						
						Long trustedCaID = null;
						
						// The trusted CA ID comes from getValidationTime of the next chain entry;
						// at the last position there is none and the CA stays unknown.
						if (certChain.size() > chainIndex+1) {
							//then I'm not the trust anchor
							X509Cert trustAnchor = (X509Cert) certChain.get(chainIndex+1);
							
							trustedCaID = trustAnchor.getValidationTime();
						}
							
						if (null == trustedCaID) {
							//then CRL from an unknown trusted CA needs to be downloaded
							trustedCaName = "unknown trusted CA";
						} else {
							//then the trusted CA needs to be known
							TrustedCA cfg = new TrustedCA();
							cfg.setId(trustedCaID);
							
							List list = (new TrustedCAManager(settings, null)).findByExample(cfg, con);
							
							// Anything other than exactly one TrustedCA aborts with an exception
							// instead of trying the next URL.
							if (1 != list.size()) {
								throw new ServiceException("Cannot download the "
										+ "missing CRL from " + crlUrl + " since "
										+ "the TrustedCA with ID " + trustedCaID
										+ " does not exist in the database");
							}
							
							TrustedCA trustCa = (TrustedCA) list.get(0);
							
							trustedCaName = trustCa.getName();
							
							Logger.logTrace("CRL: Will download the missing CRL for the "
									+ "trustcenter '" + trustedCaName + "'.");
							
							TrustedCAURL urlCfg = new TrustedCAURL();
							urlCfg.setTrustedCAId(trustedCaID);
							urlCfg.setUrl(crlUrl);
							TrustedCaUrlDao man = new TrustedCaUrlDao(settings, null);
							List depList = man.findByExample(urlCfg, con);
							
							// An existing URL record is reused; otherwise it is inserted with type
							// 0 and the new ID taken from the inserted object.
							if (! depList.isEmpty()) {
								TrustedCAURL url = (TrustedCAURL) depList.get(0);
								trustedCaUrlID = url.getId();
							} else {
								//needs to be inserted
								Logger.logInfo("The CRL URL '" + crlUrl + "' for the "
										+ "trustcenter '" + trustedCaName + "' is not "
										+ "known in the database yet and will be added.");
								urlCfg.setTrustedCAURLTypeId(Long.valueOf(0L));
								man.insert(urlCfg, con);
								trustedCaUrlID = urlCfg.getId();
							}
						}
						
						try {
							importer.downloadFromUrl(orgId, new Url(crlUrl), trustedCaName, trustedCaUrlID, con);
							Logger.logVerbose("The download of the missing CRL "
									+ "from " + crlUrl + " was successful.");
							downloadSuccess = true;
							break;
						} catch (Exception f) {
							Logger.logException(f);
							Logger.logError("The download of the missing CRL "
									+ "from " + crlUrl + " has failed: " + f.getMessage());
						}
					}
				}
				
				// After a download the check runs once more; a second CrlUrlException then goes to
				// the generic handler below.
				if (downloadSuccess) {
					// Let's try checking that CRL now again
					Logger.logTrace("Check the certificate using a CRL again "
							+ "because the CRL download was successful.");
					isRevoked = importer.checkRevocation(request, certChain, chainIndex, orgId, con);
				} else {
					Logger.logError("The download of the missing CRL from "
							+ crlUrlsMissing + " has failed. Hence, the CRL check fails.");
					// When no download succeeds, the original CrlUrlException is rethrown.
					throw e;
				}
			}
			
			//CRL check done and not revoked
			if (!isRevoked)
				return false;
			Logger.logTrace("Certificate is revoked.");
			
			//is revoked
			return true;
		} catch (ServiceException e) {
			// ServiceExceptions pass through unchanged so their status (such as 4017) survives;
			// any other exception is wrapped without a status number.
			throw e;
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("Certificate validation: CRL could not be checked: " + e.getMessage());
			throw new ServiceException(e.toString());
		}
	}
	
	/**
	 * stores a requested revocationType for a certificate
	 */
	public void setRevocationType (CertificateBase cert, Integer type) {
		// Entries are keyed by certificate equality and stay until reload clears the map.
		this.revocationTypes.put(cert, type);
	}
	
	/**
	 * returns the revocationType stored for the certificate
	 */
	public Integer getRevocationType (CertificateBase cert) {
		return this.revocationTypes.get(cert);
	}
	
	/**
	 * clears the OCSP response cache
	 */
	public void clearOcspCache () {
		// Same effect as reset.
		synchronized (this.ocspCache) {
			this.ocspCache.clear();
		}
	}
	
	/**
	 * Static: empties the check-type cache shared by every instance.
	 */
	public static void clearOrgCheckCache () {
		synchronized (orgCheckConfs) {
			orgCheckConfs.clear();
		}
	}
	
	/**
	 * This class is responsible for clearing the result, OCSP response and check type caches from time to time
	 */
	class ResultCacheCleaner extends Thread {
		/**
		 * In seconds, as run multiplies it by 1000.
		 */
		private long ocspCacheTimeLimit;
		
		public ResultCacheCleaner () {
			// Read once when the thread is created; later setting changes are not seen.
			this.ocspCacheTimeLimit = settings.getSettings().getOcspCacheTimeLimit();
		}
		
		@Override
		public void run () {
			// The loop has no exit; an interrupted sleep is only logged and the pass runs early.
			for (;;) {
				try {
					Thread.sleep(10000); //every 10 seconds
				} catch (Exception e) {
					Logger.logWarning("Certificate validation: Result cache cleanup thread interrupted.");
				}
				
				//check the result cache
				synchronized (resultCache) {
					Iterator iter = resultCache.entrySet().iterator();
					
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						CertStatusRequest val = (CertStatusRequest) entry.getValue();
						
						//if it's no longer valid, then remove it
						if (! val.isCacheValid())
							iter.remove();
					}
				}
				
				// Check obsolete cache entries of the OCSP response cache
				
				Date limit = new Date(new Date().getTime() - 1000l*this.ocspCacheTimeLimit);
				synchronized (ocspCache) {
					Iterator iter = ocspCache.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						byte[] encoded = (byte[]) entry.getValue();
						try {
							OcspResponse resp = new OcspResponse(encoded);
							if (resp.getProducedAt().before(limit))
								iter.remove();
						} catch (Exception e) {
							Logger.logException(e);
							Logger.logError("Cannot parse the OCSP response from cache to clean-up: " + e);
							// An unparsable cache entry is removed
							iter.remove();
						}
					}
				}
				
				synchronized (orgCheckConfs) {
					Iterator iter = orgCheckConfs.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						OrgCACheckConf cfg = (OrgCACheckConf) entry.getValue();
						// entries older than 30 seconds are removed
						if (System.currentTimeMillis() - cfg.getStartDate().getTime() > 30000) {
							iter.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Forgets the OCSP responses fetched so far, so that the next checks ask the responders again.
	 */
	public void reset() {
		// Same effect as clearOcspCache; caller-supplied responses are unaffected because they are
		// never stored here.
		synchronized (this.ocspCache) {
			this.ocspCache.clear();
		}
	}
}
