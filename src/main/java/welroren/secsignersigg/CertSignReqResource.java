package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.cryptolib.SoftKey;
import welroren.mobile.bo.SecSignID;

/**
 * REST resource for certificate signing requests: GET reads one request or the list, POST updates,
 * issues or rejects one, and DELETE is refused.
 */
public class CertSignReqResource extends RestRequest {

	@Override
	protected void doGet(RequestContext requestContext, java.sql.Connection connection) throws SecResultException{
		if (isUsingRestDefaults()) {
			// Read the details of one single certificate sign request.
			result = getRequestDetails(getPathParamLong(0), requestContext, connection);
		}
		else {
			// Read the list of all certificate sign requests.
			result = getRequestList(requestContext, connection);
		}
	}

	@Override
	protected void doPost(RequestContext requestContext, java.sql.Connection connection) throws java.sql.SQLException,SecSignerException,SecResultException{
		if (isUsingRestDefaults()) {
			// Update a certificate sign request.
			if (getPathParamCount() == 1) result = authorizeRequest(getPathParamLong(0), requestContext, connection);
			// Issue the certificate of a certificate sign request.
			else if ((getPathParamCount() == 2) && (getPathParam(1).equalsIgnoreCase("Authorize"))) {
				result = issueCertificate(getPathParamLong(0), requestContext, connection);
			}
			// Reject a certificate sign request with the posted reason.
			else if ((getPathParamCount() == 2) && (getPathParam(1).equalsIgnoreCase("Reject"))) {
				// A null reason is refused before any lookup, so no request is deleted without a
				// text for the rejection note.
				Long certSignReqId = getPathParamLong(0);
				String rejectReason = getPostedValue(new String[]{"csr_reject_reason"});
				if (rejectReason == null) {
					throw new SecResultException("The CSR could not rejected since no reason has been specified why the request shall be rejected.",400);
				}
				result = rejectRequest(certSignReqId, rejectReason, requestContext, connection);
			}
			else throw wrongParameterCount();
		}
		else throw wrongParameterCount();
	}

	@Override
	protected void doDelete(RequestContext requestContext, java.sql.Connection connection) throws SecResultException{
		// Deleting is not supported.
		throw methodNotAllowed();
	}

	/**
	 * Updates the stored request from the posted data and returns its refreshed details; exactly
	 * one database row must change, otherwise the call fails with status 500.
	 */
	private final java.util.Map<String,Object> authorizeRequest(Long certSignReqId, RequestContext requestContext,
			java.sql.Connection conn) throws SecResultException,SecSignerException,java.sql.SQLException {
		// Check if the user has the permission to update the certificate signing requests.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", requestContext, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update a certificate profile.", 403);
		}

		try {
			CertSignReqDao csrDao = new CertSignReqDao(requestContext, getIdentityProvider());
			CertSignReq requestSearch = new CertSignReq();
			requestSearch.setId(certSignReqId);

			Logger.logInfo("Updating the certificate signing request to authorize with ID " + certSignReqId + ".");

			// Names of the attributes that shall be set to null.
			List<String> nullAttributes = new LinkedList<String>();
			// Attributes collected here are the ones to be set to null; they are passed as
			// selected attributes only when the list is not empty.
			CertSignReq request = buildRequestFromData(true, nullAttributes);
			if (!nullAttributes.isEmpty()) {
				request.setSelectedAttributes(nullAttributes.toArray(new String[0]));
			}
			// The search object carries only the ID, so the update is matched by ID alone.
			long result = csrDao.update(request, requestSearch, conn);
			if (1L != result) {
				throw new SecResultException("The database update of certificate signing request to authorize "
						+ certSignReqId + " has changed " + result + " database rows instead of 1.", 500);
			}
		}
		catch (BoException bo) {
			Logger.logException(bo);
			throw new SecResultException("A certificate signing request to authorize shall be updated but a database error occured: " + bo.getMessage(), 500);
		}

		// Return the updated details.
		return getRequestDetails(certSignReqId, requestContext, conn);
	}

	/**
	 * Issues the certificate for a stored request, mails it to the submitter, deletes the request
	 * and creates the soft sign unit; the returned map is always empty.
	 */
	private final java.util.Map<String,Object> issueCertificate(Long certSignReqId, RequestContext requestContext, java.sql.Connection connection) throws SecResultException,SecSignerException {
		// Check if the user has the permission to create a certificate for a request that violates the profile requirements.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits", requestContext, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create a certificate for a request that does not fulfill the standard requirements of the certificate profile.", 403);
		}

		CertSignReqDao csrDao = new CertSignReqDao(requestContext, getIdentityProvider());
		CertSignReq request  = null;
		try {
			request = csrDao.getById(certSignReqId, connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Certificate signing request (CSR) to authorize with ID "+certSignReqId+" could not be read from the database: "+e.getMessage(), 404);
		}
		if (null == request) {
			throw new SecResultException("Certificate signing request (CSR) to authorize with ID "+certSignReqId+" could not be found in the database.", 404);
		}

		// Prepare handler for certificate authorization at the SecSignID service.
		SecSignIdManager secSignIdManager = getMobileAuthService();

		// Whether a new key pair shall be generated, as stored in the request.
		boolean forceNewKeyPair = request.getGenerateNewKeyPair();

		// Generate a password for the soft sign unit only if a new key pair is generated.
		String softKeyPassword;
		try {
		softKeyPassword = forceNewKeyPair ? secSignIdManager.generatePassword(null, 3, getSessionOrgId(), connection) : null;
		}
		catch (AuthSessionException e) {
			throw new SecResultException("No password for the soft sign unit of the CSR could be generated: " + e.getMessage(), 500, e);
		}

		// Retrieve the certificate profile from the database.
		Long certProfileId = request.getCertProfileId();
		CertProfileDao certProfileQuery = new CertProfileDao(requestContext, null);
		CertProfile certProfile  = null;
		try {
			certProfile = certProfileQuery.getById(certProfileId, connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("CertProfile with ID "+certProfileId+" specified in the authorize-soft-key request could not be found. Hence, no certificate can be created with it.", 500);
		}

		// Prepare the delivery of the initial password.
		int softKeySendModeId = certProfile.getPasswordSendModeId().intValue();
		String softKeySendModeParam = null;
		CertificateCredentials softKeyPasswordInfo = certProfileQuery.createInitPasswordDelivery(softKeySendModeId, getSessionUserIdId(), softKeySendModeParam, secSignIdManager, connection);
		// Retrieve the details about the generated initial password.
		String initPassword = softKeyPasswordInfo.getFirst();
		String initPwdIdentifier = softKeyPasswordInfo.getSecond();
		String initPwdMailAddress = softKeyPasswordInfo.getThird();

		byte[] csr = request.getCsr();
		// the start that the queue stored with the request, or now
		Date dateBegin = null != request.getCertValidNotBefore() ? request.getCertValidNotBefore() : new Date();
		Long orgId = getSessionOrgId();

		// The flag <code>true</code> performs the actual authorization here.
		byte[] authCert = null;
		byte[] createdPkcs12softkey = null;
		String softKeyUser = null;
		try {
			String modifiedOrgId = null;
			String modifiedTransId = null;
			String dateChanged = null;
			byte[][] certificateChain = (byte[][]) null;
			// The flag true makes this call actually issue the certificate, unlike the checking
			// call in getRequestDetails.
			NamedValue softKeyCreated = secSignIdManager.generateCertificate(request.getCertProfileId(), null, csr,
					forceNewKeyPair, null, null, null, null, null, null, softKeySendModeParam, null,
					null, null, null, null, null, null, certificateChain, dateBegin, dateChanged, modifiedTransId, modifiedOrgId,
					softKeyPassword, createdPkcs12softkey, softKeyUser, true, orgId, connection);
			// Either the encoded certificate or the PKCS#12 soft key is later used to find the
			// subject name for the mail.
			authCert = softKeyCreated.getEncoded();
			createdPkcs12softkey = softKeyCreated.getValue();
			softKeyUser = softKeyCreated.getName();
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("A certificate for the certificate signing request to authorize with ID "+certSignReqId+" could not be generated: "+e.getMessage(), 500);
		}

		String secSignIdUserName = null;
		ContentItem certFileTransfer = null;
		// Prepare a file for mailing the authorized certificate in case a certificate has been created successfully.
		if (null != authCert) {
			CertificateChainValidator certChainValidator;
			try {
				certChainValidator = requestContext.getCertificateValidator(connection).getChainValidator(orgId, connection);
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecSignerException("Cannot get a certificate chain validator to validate the generated certificate just authorized: "+e);
			}
			try {
				SignedData certChainContainer = new SignedData(null,null);
				X509Cert signingCert = new X509Cert(authCert);
				// If the certificate chain cannot be validated then keep only the certificate itself
				// in the container and log a warning. Otherwise add all certificates which were built
				// during the chain validation to the container.
				List<CertificateBase> certChain = new ArrayList<CertificateBase>();
				// Only a result of 1 counts as a validated chain; any other value sends the
				// certificate alone in the attachment.
				if (1 != certChainValidator.validate(signingCert, new Date(), null, null, certChain,
						null,true,true,false,false)) {
					Logger.logWarning("Could not validate the certificate chain of the certificate just generated. "
							+ "The p7b e-mail attachment file will contain the generated certificate itself only.");
					certChainContainer.addTimestamp((CertificateBase) signingCert,0);
				}
				else {
					for (CertificateBase scrChainCert : certChain) {
						certChainContainer.addTimestamp(scrChainCert,0);
					}
				}
				// The attachment is the PEM-encoded container named after the certificate's
				// display name with the extension ".p7b".
				String fileName = signingCert.getSubjectShortName() + ".p7b";
				byte[] fileContent = PemUtils.encodePem(certChainContainer.getEncoded(),8).getBytes(StandardCharsets.UTF_8);
				certFileTransfer = new ContentItem(fileName,fileContent);
				// Determine details about the generated user account in order to include them in the mail.
				secSignIdUserName = signingCert.getSubject().getCommonName();
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecSignerException("Cannot prepare a certificate chain file (p7b) containing the authorized certificate just generated: "+e);
			}
		}
		else if (null != createdPkcs12softkey) {
			try {
				// Determine details about the generated user account in order to include them in the mail.
				secSignIdUserName = new SoftKeyReader(new SoftKey(createdPkcs12softkey,(byte[][]) null),softKeyUser,new Random()).getSignatureCert().getSubject().getCommonName();
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecSignerException("Cannot parse the PKCS#12 softtoken containing the authorized certificate just generated: "+e);
			}
		}

		// The certificate has been generated successfully, so throw away the certificate signing request.
		// If the deletion failed throw an exception so that the client knows that something went wrong.
		Logger.logInfo("Deleting the certificate signing request with ID " + certSignReqId + " from the database since the requested certificate has been issued.");
		// The request is deleted before the mail and the soft sign unit are done, so a later
		// failure leaves no request to retry with.
		deleteRequest(certSignReqId, requestContext, connection);

		// Send the issued certificate to the submitter if an e-mail address is known.
		String recipmailaddr = request.getSubmitterEmail();
		if (null != recipmailaddr) {
			Logger.logInfo("Sending the issued certificate for '" +
					secSignIdUserName + "' to the request submitter at " + recipmailaddr + ".");
			// Determine details about the mail to be sent.
			RegistAuthManager regAuthBo = new RegistAuthManager(requestContext, null);
			RegistAuth processedRegAuth = null;
			try {
				processedRegAuth = regAuthBo.findRegAuthForCertProfile(certProfileId, connection);
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecResultException("Could look up a registration authority that can use the CertProfile"
							+ " with ID " + certProfileId + "."
							+ " Hence, could not send the issued certificate to the request submitter at " + recipmailaddr + ".", 500);
			}
			// Without a registration authority for the profile the template group is null.
			Long iNotifyMailGroupId = processedRegAuth == null ? null : processedRegAuth.getEMailGroupId();
			Logger.logVerbose("Will use the e-mail template group with ID "+iNotifyMailGroupId+" as selected in the registration authority with ID "+(processedRegAuth == null ? null : processedRegAuth.getId())+" to send the issued certificate to the request submitter.");

			// The client language selects both the date format of the tag and the mail language.
			String requestLang = RequestContext.getInstance().getLocale().getLanguage();
			Map<String,String> tags = new HashMap<String,String>();
			tags.put("CERT_REQUEST_DATE",
					DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG, new Locale(requestLang)).format(request.getStartDate()));
			tags.put("SUBJECT_NAME", secSignIdUserName);
			try {
				EmailBuilder mh = EmailPatternUtils.create(54, orgId)
						.addParameters(tags)
						.setReferenceId(iNotifyMailGroupId)
						.addAttachment(certFileTransfer);
				// A known submitter user ID takes precedence over the stored e-mail address as
				// recipient.
				if (request.getSubmitterUserId() != null) {
					mh.addRecipient(getUserId(request.getSubmitterUserId(), requestContext, connection));
				} else {
					mh.addRecipient(recipmailaddr);
				}
				// A failed send aborts issuing here, before the soft sign unit is created, unlike
				// in rejectRequest where it is only logged.
				if (!mh.send(requestLang, connection)) {
					throw new SecSignerException("E-mail with subject: '"+mh.getBuiltEntry().getName()+"' failed.");
				}
			}
			catch(Exception e) {
				throw new SecSignerException("Could not send the issued certificate to the request submitter at " + recipmailaddr + ": " + e.getMessage());
			}
		}

		// Create the soft sign unit for the issued certificate.
		Long secSignUserId = request.getSubmitterUserId();
		try {
			secSignIdManager.createSoftSignUnit(certProfileId, createdPkcs12softkey, initPwdMailAddress, softKeyPassword,
					null, authCert, orgId, secSignUserId, false, null,
					softKeySendModeId, new ArrayList<>(), null, softKeySendModeParam, request.getSubmitterEmail(),
					initPassword, initPwdIdentifier, request.getProcedureName(), connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("A softkey for the certificate signing request to authorize with ID "+certSignReqId+" could not be created: "+e.getMessage(), 500);
		}

		// Should succeed now.
		return new HashMap<String,Object>();
	}

	/**
	 * Rejects a request: notifies the submitter with the reason if an address is stored, then
	 * deletes the request.
	 */
	private final java.util.Map<String,Object> rejectRequest(Long certSignReqId, String rejectReason, RequestContext requestContext, java.sql.Connection connection) throws SecResultException {
		// Check if the user has the permission to reject a certificate signing request.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", requestContext, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a certificate signing request to authorize.", 403);
		}

		// Read the certificate request info from the database.
		CertSignReqDao csrDao = new CertSignReqDao(requestContext, getIdentityProvider());
		CertSignReq request  = null;
		try {
			request = csrDao.getById(certSignReqId, connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Certificate signing request (CSR) to reject with ID "+certSignReqId+" could not be read from the database: "+e.getMessage(), 404);
		}
		if (null == request) {
			throw new SecResultException("Certificate signing request (CSR) to reject with ID "+certSignReqId+" could not be found in the database.", 404);
		}

		// The CSR will be thrown away now. Thus, its request details need to be retrieved at first
		// to enable an informational notification to be sent to the requestor (if the e-mail address has been specified).
		Long reqOrgId = getSessionOrgId();
		String certRequestSbj;
		try {
			// The subject is read before deletion because the note needs it and the CSR bytes are
			// gone afterwards.
			CertificationRequest csr = new CertificationRequest(request.getCsr());
			certRequestSbj = csr.getSubject().getCommonName();
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("The rejected certificate signing request with ID "+certSignReqId+" could not be parsed: "+e.getMessage(), 500);
		}

		// Send an information to the submitter about the CR rejection including the reason text.
		String recipmailaddr = request.getSubmitterEmail();
		if (null != recipmailaddr) {
			Logger.logInfo("Sending a note about the rejected certificate request for '"
					+ certRequestSbj + "' to the request submitter at " + recipmailaddr + ".");
			// Determine details about the mail to be sent from the registration authority
			// which is responsible for the given certificate profile.
			Long regAuthCertProfileId = request.getCertProfileId();
			RegistAuthManager regAuthBo = new RegistAuthManager(requestContext, null);
			RegistAuth processedRegAuth = null;
			try {
				processedRegAuth = regAuthBo.findRegAuthForCertProfile(regAuthCertProfileId, connection);
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecResultException("Could look up a registration authority that can use the CertProfile"
							+ " with ID " + regAuthCertProfileId + "."
							+ " Hence, could not send a note about the rejected certificate to the request submitter at " + recipmailaddr + ".", 500);
			}
			Long iNotifyMailGroupId = processedRegAuth == null ? null : processedRegAuth.getEMailGroupId();
			Logger.logVerbose("Will use the e-mail template group with ID "+iNotifyMailGroupId+" as selected in the registration authority with ID "+(processedRegAuth == null ? null : processedRegAuth.getId())+" to send a note about the rejected certificate to the request submitter.");

			String requestLang = RequestContext.getInstance().getLocale().getLanguage();
			Map<String,String> tags = new HashMap<String,String>();
			tags.put("CERT_REQUEST_DATE",
					DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG, new Locale(requestLang)).format(request.getStartDate()));
			tags.put("SUBJECT_NAME", certRequestSbj);
			tags.put("CERT_REQUEST_REJECT_REASON", rejectReason);
			try {
				EmailBuilder mh = EmailPatternUtils.create(67, reqOrgId)
						.addParameters(tags)
						.setReferenceId(iNotifyMailGroupId);
				if (request.getSubmitterUserId() != null) {
					mh.addRecipient(getUserId(request.getSubmitterUserId(), requestContext, connection));
				} else {
					mh.addRecipient(recipmailaddr);
				}
				// Mail failures are only logged, so the request is deleted even if the note could
				// not be sent.
				if (!mh.send(requestLang, connection)) {
					Logger.logWarning("E-mail about certificate request rejection with subject: '"
							+ mh.getBuiltEntry().getName() + "' failed.");
				}
			}
			catch(Exception e) {
				// Just log the error here.
				Logger.logWarning("Could not send a note about the rejected certificate request to the request submitter at " + recipmailaddr + ": " + e.getMessage());
			}
		}

		// Finally delete the rejected certificate sign request.
		deleteRequest(certSignReqId, requestContext, connection);

		// Should succeed now.
		return new HashMap<String,Object>();
	}

	/**
	 * Deletes by ID only; any row count other than 1, including 0 for an unknown ID, fails with
	 * status 500.
	 */
	private final void deleteRequest(Long certSignReqId, RequestContext requestContext, java.sql.Connection connection) throws SecResultException {
		Logger.logInfo("Deleting certificate signing request to authorize with ID " + certSignReqId + ".");

		// Set up a dummy certificate signing request by
		// just setting the record ID.
		CertSignReqDao csrDao = new CertSignReqDao(requestContext, getIdentityProvider());
		CertSignReq dummyRequest = new CertSignReq();
		dummyRequest.setId(certSignReqId);

		long result = 0;
		try {
			// Delete the certificate signings request whose ID has been selected above.
			result = csrDao.delete(dummyRequest, connection);
		}
		catch (Exception ex) {
			Logger.logException(ex);
			throw new SecResultException("Certificate signing requests to authorize with ID " + certSignReqId + " cannot be deleted: " + ex.getMessage(), 500 ,ex);
		}

		if (1L != result) {
			throw new SecResultException("The deletion of the certificate signing requests to authorize with ID " + certSignReqId
					+ " has removed " + result + " database rows instead of 1.", 500);
		}
	}

	/**
	 * Read the details of a single certificate signing request.
	 */
	private final java.util.Map<String,Object> getRequestDetails(Long certSignReqId, RequestContext requestContext, java.sql.Connection connection) throws SecResultException {
		// Check if the user has the permission to read the details of the certificate signing request.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", requestContext, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of a certificate signing request to authorize.", 403);
		}

		// Check the number of parameters.
		if (getPathParamCount() > 1) throw wrongParameterCount();

		// Get the request with the specified ID from the database.
		CertSignReqDao csrDao = new CertSignReqDao(requestContext, getIdentityProvider());
		CertSignReq request = null;
		try {
			request = csrDao.getById(certSignReqId, connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Certificate signing request to authorize with ID "+certSignReqId+" could not be read from the database: "+e.getMessage(), 404);
		}
		if (null == request) {
			throw new SecResultException("Certificate signing request to authorize with ID "+certSignReqId+" could not be found in the database.", 404);
		}
		Map<String,Object> certsignreqDetails = toDetailMap(request);

		// Attach the "reason for violation" field (if present).
		byte[] violationReason = request.getViolationReason();
		// The violation reason is stored as bytes and returned as UTF-8 text.
		if (null != violationReason) {
			certsignreqDetails.put("reason_for_violation",
				new String(violationReason, StandardCharsets.UTF_8));
		}

		// Determine the name of the certificate profile that shall be used for certificate generation.
		Long certProfileId = request.getCertProfileId();
		CertProfileDao certProfileQuery = new CertProfileDao(requestContext, getIdentityProvider());
		CertProfile certProfile = null;
		try {
			 certProfile = certProfileQuery.getById(certProfileId, connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("The certificate profile of the certificate signing request to authorize with ID "+certSignReqId+" could not be read from the database: "+e.getMessage(), 404);
		}
		if (null == certProfile) {
			throw new SecResultException("The certificate profile of the certificate signing request to authorize with ID "+certSignReqId+" could not be found in the database.", 404);
		}
		certsignreqDetails.put("certprofname", certProfile.getProfileName());

		// Determine the SecSignID user name of the certificate signing request.
		SecSignIdBL mobileIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
		try {
			Long submitterUserId = request.getSubmitterUserId();
			SecSignID secSignId = mobileIdBL.getSecSignIdForUserIdId(submitterUserId, connection);
			if (null!=secSignId) certsignreqDetails.put("submittersecsignid", secSignId.getUserName());
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("The submitter details of the certificate profile of the certificate signing request to authorize with ID "+certSignReqId+" could not be read from the database: "+e.getMessage(), 404);
		}

		// Parse the standard information from CSR bytes.
		SecSignIdManager secSignIdManager = getMobileAuthService();
		byte[] csr = request.getCsr();
		// the start that the queue stored with the request, or now
		Date dateBegin = null != request.getCertValidNotBefore() ? request.getCertValidNotBefore() : new Date();
		try {
			CertificationRequest csrInfo = new CertificationRequest(request.getCsr());
			certsignreqDetails.put("csrtext",csrInfo.toString());
			// No soft key is created here actually.
			// So, also set all other parameters to null.
			String softKeyUser = null;
			byte[] createdPkcs12softkey = null;
			String softKeyPassword = null;
			String modifiedOrgId = null;
			String modifiedTransId = null;
			String dateChanged = null;
			byte[][] providedCertificateChain = (byte[][]) null;
			// The flag <code>false</code> only checks the request without
			// performing the actual authorization in contrast to
			// generateCertificate() in issueCertificate().
			secSignIdManager.generateCertificate(request.getCertProfileId(), null,
					csr, false, null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, providedCertificateChain, dateBegin, dateChanged, modifiedTransId,
					modifiedOrgId, softKeyPassword, createdPkcs12softkey, softKeyUser, false, getSessionOrgId(), connection);
		}
		// Extract the reasons why the CSR was rejected.
		// NOTE: Do not throw an exception, consume it within the catch block
		// to attach a proper message to the details.
		// The number of the reason should be added as prefix, counting from 1.
		catch(SoftRejectException sre) {
			Logger.logException(sre);
			// Retrieve the reject reasons if present.
			java.util.List<String> errorDescs = sre.getRejectReasons();
			if (null != errorDescs) {
				StringBuilder errorDesc = new StringBuilder();
				// Reasons are numbered from 1, one per line, for example "1) first\n2) second\n".
				for (int i=0;i<errorDescs.size();i++) {
					String rejectReason = errorDescs.get(i);
					errorDesc.append((i+1)).append(")").append(" ").append(rejectReason).append("\n");
					Logger.logWarning("Reason why the CSR was rejected: "+rejectReason);
				}
				// Attach the single reasons to the result-layout.
				certsignreqDetails.put("allrejectreasons", errorDesc.toString());
			}
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("The certificate signing request to authorize with ID "+certSignReqId+" could not be parsed: "+e.getMessage(), 404);
		}

		// Return the map with the details of the certificate signing request.
		return certsignreqDetails;
	}

	/**
	 * Get a list of certificate sign request. /certsignreq: Get a full list of all certificate sign request which the user has the permission to approve.
	 */
	private final java.util.Map<String,Object> getRequestList(RequestContext requestContext, java.sql.Connection connection) throws SecResultException {
		// Check if the user has the permission to get the list of certification sign requests.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", requestContext, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the list of certificate signing requests to approve.", 403);
		}

		// Set up the result map.
		java.util.Map<String,Object> result = new HashMap<String, Object>();

		// Get the handler to retrieve information about the submitting SecSignIDs.
		SecSignIdBL mobileIdBL = new SecSignIdBL(requestContext, getIdentityProvider());

		// Get the queued requests with their details by simply querying the database.
		CertSignReqDao csrDao = new CertSignReqDao(requestContext, getIdentityProvider());
		Long sessionUserId = getSessionUserIdId();
		// Without a session user no profile query can be built, so the call fails with status 403.
		if (null == sessionUserId) {
			throw new SecResultException("Cannot build the list of certificate signing requests since the current session has no userId.", 403);
		}
		List<CertSignReq> certsignreqs = null;
		CertSignReq certsignreq = new CertSignReq();
		try {
			// Query the requests of the certificate profiles available to the session user.
			certsignreq.addCondition("certProfileId",12,
					CertProfileDao.buildCertProfileQuery(sessionUserId, getSessionOrgId(), connection));
			certsignreqs = csrDao.findByExample(certsignreq, connection);
		}
		catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Could not query the list of the certificate signing requests from the database: "+e.getMessage(), 500);
		}
		for (CertSignReq csr : certsignreqs) {
			Map<String,Object> certsignreqDetails = toDetailMap(csr);

			// Determine the SecSignID user name of the certificate signing request.
			try {
				Long submitterUserId = csr.getSubmitterUserId();
				SecSignID secSignId = mobileIdBL.getSecSignIdForUserIdId(submitterUserId, connection);
				if (null!=secSignId) certsignreqDetails.put("submittersecsignid", secSignId.getUserName());
			}
			catch(Exception e) {
				Logger.logException(e);
				throw new SecResultException("The submitter details of the certificate signing request to authorize with ID "+csr.getId()+" could not be read from the database for the list: "+e.getMessage(), 404);
			}

			// Add the details map of the current certificate signing request to the list.
			result.put(String.valueOf(csr.getId()), certsignreqDetails);
		}

		return result;
	}

	/**
	 * Map a certificate signing request to its result fields.
	 */
	private final static Map<String,Object> toDetailMap(CertSignReq entry) {
		return toMap((BusinessObject) entry);
	}

	@Override
	public StringBuilder createHtml() {
		if (isUsingRestDefaults()) {
			// Create the dialog page for updating a single certificate signing request.
			return buildDialogUpdatePage();
		}
		else {
			// Create the HTML page.
			return buildPageHtml();
		}
	}

	@Override
	protected java.util.Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	/**
	 * Create a CertSignReq business object from the passed POST-data set.
	 */
	private final CertSignReq buildRequestFromData(boolean useCsrDetailAttributes, java.util.List<String> nullAttributes) {
		Objects.requireNonNull(nullAttributes,"createCertSignReqFromRequestData() nullAttributes is null.");
		CertSignReq templateCsr = new CertSignReq();

		// The e-mail address for optional e-mail notification.
		templateCsr.setSubmitterEmail(getPostedValue(new String[]{"submitteremail"}));

		// Return the template CSR object.
		return templateCsr;
	}

	/**
	 * Create the HTML page of the certificate signing requests.
	 */
	private final StringBuilder buildPageHtml() {
		// The placeholders are replaced after rendering, so the template must contain them
		// literally.
		StringBuilder html = renderTemplate(result, "certsignreq", true);
		Map<String,String> replacements = new HashMap<>();
		replacements.put("%baseurl%", OrgConfigDao.getBaseUrl(getOrgIdOrDefault()));
		replacements.put("%secpkiaccesstoken%", getSession().getToken());
		StringUtil.replaceKeysWithFlag(html, replacements, false);
		return html;
	}

	/**
	 * Create the dialog to update a single certificate signing request.
	 */
	private final StringBuilder buildDialogUpdatePage() {
		StringBuilder html = getPatternText("pattern/pattern_certsignreq_dialog_update.html");
		html.append(getPatternText("pattern/pattern_certsignreq_details.html"));
		StringUtil.replaceKeysWithFlag(html, buildReplacements(result), false);
		return html;
	}
}
