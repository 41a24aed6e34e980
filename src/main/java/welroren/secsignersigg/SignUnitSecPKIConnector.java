package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import welroren.bo.SecSignature;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.WorkflowConf;

class SignUnitSecPKIConnector {
	private RequestContext     serverContext;
	private HashTreeArchiver   signatureArchive;
	private SecSignatureService signatureDao;
	private UserStatusDao      userDao;
	private Long               orgId;
	private SignUnit           signUnit;
	/** Map to cache the userID of the certificate of signUnit. */
	private HashMap<CertificateBase,Long[]> userIdCache;

	protected SignUnitSecPKIConnector(SignUnit signUnit, Connection connection) throws SignerException {
		userIdCache = new HashMap<CertificateBase,Long[]>();
		this.signUnit = signUnit;
		this.serverContext = RequestContext.getInstance();
		this.signatureDao = new SecSignatureService(this.serverContext, null);
		this.userDao = new UserStatusDao(this.serverContext, null);
		this.signatureArchive = new HashTreeArchiver(this.serverContext, null);

		String orgShortName = this.serverContext.getSettings().getKeysOrgShortName();
		// A null short name falls back to the first organization in the database. A failed lookup
		// returns null, which the constructor turns into a SignerException.
		this.orgId = lookupOrgId(orgShortName, connection);
		if (null == this.orgId)
			throw new SignerException(false, (null == orgShortName) ?
				"No org in database" : 
				"'welroren.keys.orgshortname' in the properties file has the value '" +
					orgShortName + "'. An organization with this name does not exist.");
	}

	private final Long lookupOrgId(String orgShortName, Connection connection)
	{
		Long orgId = null;
		try{
			if (null == orgShortName) {
				orgId = new OrgDao(this.serverContext, null).getFirstOrgId(connection);
				Logger.logTrace("No org short name specified in 'welroren.keys.orgshortname' in the properties "
					+"file. Using first org from data base.");
			} else
				orgId = OrgDao.findOrgIdByShortName(orgShortName, this.serverContext, connection);
		} catch(Exception ex){
			Logger.logError("Cannot get organization for SignUnitSecPKIConnector from data base. " + ex.getMessage());
			Logger.logException(ex);
		} // try-catch
		return orgId;
	}

	protected AltCertificateParser[] getAttributeCertificates(X509Cert signCert, Connection connection) {
		List<AltCertificateParser> resultList = new ArrayList<AltCertificateParser>();
		if (null == signCert)
			Logger.logWarning("Cannot look for attribute certificates, since the specified signature certificate is null.");
		else {
			Logger.logTrace("Will look for attribute certificates of the smart card in " 
				+signUnit+" in the database.");
			DbOperations dbOp = this.serverContext.getDbOperations();
			// Without a caller's connection and without a connection manager, the lookup is
			// skipped and an empty array is returned.
			if (null == connection && null == dbOp)
				Logger.logWarning("Cannot look for attribute certificates, since the DB connection manager is null.");
			else {
				Connection dbConnection = null;
				try{
					UserCertificate signCert1 = new UserCertificate();
					signCert1.setCertificate(signCert.getEncoded());
					signCert1.setCertificateTypeId(1L);
					PemUtils.computeCertificateId(signCert1);
					if(null == connection)  dbConnection = dbOp.openConnection();

					UserCertificateManager mgr = new UserCertificateManager(this.serverContext, null);
					RelatedUserCertificateRequest request = new RelatedUserCertificateRequest();
					request.setUserCertificate(signCert1);
					// 3 is passed as the relation ID of the certificates to search for. 1 above is
					// the certificate type ID of the signature certificate.
					request.setRelatedId(Integer.valueOf(3));
					UserCertificateListResponse response = mgr.searchTargetCertificates(request,
						(null == connection) ? dbConnection : connection);
					if(null != dbConnection)  dbConnection.commit();

					// A missing response or a non-zero status code is only logged, and the method
					// returns an empty array. It never throws, because every exception is caught
					// and logged.
					if(null==response || response.getStatusCode() != 0) {
						// A CA flag on the signature certificate is taken as a sign that an
						// external attribute certificate limits liability. Missing one is then
						// worth a warning rather than a trace.
						if(signCert.isCaCertificate())
							Logger.logWarning("No attribute certificate for the smart card in " +  signUnit
								+ " was found in the data base although the certificate indicates that the "
								+"liability is limited by an external attribute certificate. "
								+"No attribute certificate will be added to the signatures.");
						else
							Logger.logTrace("No attribute certificate for the smart card in " + signUnit
								+ " was found in the data base. So none will be added to the signatures.");
					} else {
						List<UserCertificate> certs = response.getCertificates();
						int certCount = (null == certs) ? 0 : certs.size();
						for(int i=0; i<certCount; i++) {
							UserCertificate attrCert = certs.get(i);
							AltCertificateParser ac = new AltCertificateParser(attrCert.getCertificate());
							Logger.logTrace("The attribute certificate with the following content will be included "
								+ "in all signatures of "+signUnit+": \""+ac.getAttributesString()+"\".");
							resultList.add(ac);
						}
					}
				}catch(Exception ex){
					Logger.logError("Cannot get attribute certs for signature certificate in " + signUnit 
						+ " from data base: " + ex.getMessage());
					Logger.logException(ex);
					if(null != dbConnection)
						try{
							Logger.logError("Rollback getAttributeCerts due to: "+ex.getMessage());
							dbOp.handleError(dbConnection, ex);
						} catch(SQLException sqle) {
							Logger.logException(sqle);
							Logger.logError("Rollback getAttributeCerts failed due to: " + sqle.getMessage());
						}
				} finally{
					try{
						if(null != dbConnection)
							dbOp.closeConnection(dbConnection);
					} catch(Exception ex){
						Logger.logError("Cannot close DB connection after looking for attribute certs for signature "
							+"card in "+signUnit);
						Logger.logException(ex);
					} // try-catch
			  } // try-catch-finally
		  } // if-else
	  } // if-else
		// The array is never null and may be empty. Certificates that parsed before an exception
		// are still returned.
		return resultList.toArray(new AltCertificateParser[0]);
	}
	
	/**
	 * Checks the status of a signing certificate and whether an associated user ID was revoked,
	 * then packs the outcome into a SignUnitCertificateCheckResult. A connection is opened, committed and
	 * closed here only when conn is null. A caller's connection is used but never committed or
	 * closed.
	 */
	protected SignUnitCertificateCheckResult checkCertificate(CertificateBase cert, boolean isLongTermSignature, Connection conn) throws SignerException {
		// Check the certificate status.
		Date notAfter = cert.getNotAfter();
		byte[] cert0 = cert.getEncoded();
		String signerName = "SN=" + cert.getSerialNumber();
		// Only a X509Cert counts as a non-CA certificate and adds its subject to the signer
		// name. Any other CertificateBase is reported as a CA certificate.
		boolean isCaCert = true;
		if(cert instanceof X509Cert) {
			isCaCert = false;
			signerName += ", subject=" + ((X509Cert)cert).getSubject().getRdnString();
		}
		signerName += ", issuer=" + cert.getIssuer().getRdnString();
			
		int status = 0;
		Connection connection0 = null;
		OcspResult[] ocspResults = null;
		CertStatusRequest certStatusRequest = new CertStatusRequest(cert);
		try{
			certStatusRequest.setRequireNonRepudiation(false);
			// A long-term signature passes null as the required validity check time, and any other
			// signature passes 4. That value goes straight to checkStatus.
			Integer requiredValidityCheckTimeMillis = (isLongTermSignature) ? null 
				: Integer.valueOf(4);

			// connection0 stays null when the caller passes a connection. Every commit, rollback
			// and close below is guarded by that null check, so the caller keeps ownership of its
			// own connection.
			if(null==conn)  connection0 = this.serverContext.getDbOperations().openConnection();
			Connection dbConnection = (null==conn) ? connection0 : conn;
			
			// Find the user IDs associated with the certificate.
			Long[] userIDs = findUserIdsForCertificate(cert, null, dbConnection);
			// Check the certificate
			serverContext.getCertificateValidator(dbConnection).validateChain(certStatusRequest, 
				false, requiredValidityCheckTimeMillis, null, this.orgId, dbConnection);
			// A user ID whose last status type is 2 makes the certificate unusable. The
			// SecSignerException thrown here has no mapped status, so it reaches the default
			// branch of the switch and is rethrown.
			if(null != userIDs) {
				for(Long userId : userIDs)
					if(2 == this.userDao.getLastUserStatus(dbConnection, userId)
						.getUserStatusTypeId().intValue()) {
						throw new SecSignerException("Certificate of "+signUnit
							+", issuer="+cert.getIssuer().getRdnString()+", SN="+cert.getSerialNumber()
							+" cannot be used for signature, because the associated userID "+userId
							+" was revoked.");
					}
			}
				
			if(null!=connection0)  connection0.commit();
		} catch (SecSignerException ex0) {
			// The certificate check failed.
			Logger.logWarning("Validity check of certificate for "+signUnit+" failed: " + ex0);
			// Rollback
			if(null != connection0)
				try{
					Logger.logError("Rollback checkCertificate due to: "+ex0.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, ex0);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback checkCertificate failed due to: " + sqle.getMessage());
				}
			
			// Known failure statuses of the check become result statuses, and the method returns
			// normally: 304 and 325 give 1, 308 gives 3, 319 gives 2. Every other status is
			// rethrown as SignerException with the same status code.
			switch(ex0.getStatus()) {
				case 304:
				case 325:
					status = 1;
					break;
				case 308:
					status = 3;
					break;
				case 319:
					status = 2;
					break;
				default:
					throw new SignerException(ex0.getStatus(), false, ex0.getMessage());
			}
		} catch (Exception ex0) {
			Logger.logException(ex0);
			// Rollback
			if(null != connection0)
				try{
					Logger.logError("Rollback checkCertificate due to: "+ex0.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, ex0);
				} catch(SQLException sqle){
					Logger.logException(sqle);
					Logger.logError("Rollback checkCertificate failed due to: "+sqle.getMessage());
				}
			// Non-signer exceptions, including database errors, are all reported as status 304.
			// Unlike a SecSignerException carrying 304, they are thrown and not turned into a
			// result.
			throw new SignerException(304, false, 
				ex0.getMessage());
		} finally{
			try{
				if(null != connection0)
					this.serverContext.getDbOperations().closeConnection(connection0);
			} catch(Exception ex1){
				Logger.logError("Cannot close DB connection after validating certificate for signature"
					+" card in "+signUnit);
				Logger.logException(ex1);
			}
		}
		
		// Status 0 means the certificate check threw nothing. It becomes 7 unless an OCSP result
		// or status info below refines it. Statuses 1 to 3 set in the catch block are kept as they
		// are.
		byte[] ocspResponse = null;
		if (status == 0) {
			status = 7;
			CertStatusInfo stat = certStatusRequest.getRequestType();
			ocspResults = certStatusRequest.getExtensions();
			if(null != ocspResults && ocspResults.length > 0) {
				OcspResult extension = ocspResults[0];
				ocspResponse = extension.getResponseBytes();
				// Only the first OCSP extension is read. OCSP status 0 gives 4, status 1 gives 3.
				// Any other value leaves 7 with the response bytes still attached.
				switch(extension.getStatus()) {
					case 0:
						status = 4;
						break;
					case 1:
						status = 3;
						// For a revoked certificate, notAfter is replaced by the revocation time
						// when one is given. The result then carries the moment validity ended,
						// not the certificate's own expiry.
						Date revocTime = extension.getRevocationTime();
						if(null != revocTime)
							notAfter = revocTime;
						break;
				} // switch(extension.getStatus())
			} else if (stat != null){
				Date revocationDate = stat.getInvalidityDate();
				if(revocationDate != null) {
					notAfter = revocationDate;
					status = 5;
				} else {
				    status = 6;
				}
			} // if-else
		} // if (status == 0)
		
		return new SignUnitCertificateCheckResult(notAfter, cert0, ocspResponse, signerName, isCaCert, status);
	} // method checkCertificate()
	
	/** 
	 * This method checks if a UserId associated with a certificate of this sign unit is locked, that is if the
	 * most recently set UserStatusType of that UserId is the id for user locking. 
	 * If no userID is associated with the certificate, false is returned.
	 * 
	 * @param cert  the certificate to use
	 * @param conn  the database connection to use. It must not be null.
	 * @return  true if and only if the specified certificate is associated with a UserId which is locked.
	 * @throws SignerException  if the lock status cannot be checked.
	 */
	public boolean isCertsUserIdLocked(X509Cert cert, Connection conn) throws SignerException
	{
		// The caller must supply the connection, since this method never opens one.
		if(null == conn)  throw new NullPointerException("Database connection is null to check if the UserId of "
			+"the sign unit is locked.");
		// Find the user IDs associated with the certificate.
		try{
			Long[] userIDs = null;
			if(cert != null) {
				// Cached IDs are looked up first. A failed or empty lookup is never cached, so it
				// is retried on every call.
				userIDs = this.userIdCache.get(cert);
				if(null == userIDs)  userIDs = findUserIds(cert, null, conn);
				if(null != userIDs)  this.userIdCache.put(cert, userIDs);
			}
			if(null != userIDs) {
				for(Long userId : userIDs)
					if(2 == this.userDao.getLastUserStatus(conn, userId)
						.getUserStatusTypeId().intValue()) {
						Logger.logWarning("Certificate of "+signUnit
							+", subject="+cert.getIssuer().getRdnString()+", SN="+cert.getSerialNumber()
							+" cannot be used for signature, because the associated userID "+userId
							+" was locked.");
						return true;
					}
			}
			Logger.logTrace("SignUnitSecPKIConnector.isCertsUserIDLocked() o");
		} catch (Exception ex0) {
			Logger.logWarning("Lock-status check of certificate for "+signUnit+" failed: " + ex0);
			throw new SignerException(false, ex0.getMessage());
		}
		return false;
	}
	
	/** 
	 * Stores the over-signature and its hash in the signature archive if isUserEnabled is set.
	 * Otherwise, nothing is done.
	 * 
	 * @return the result of the signature archive, or null if nothing was stored.
	 * @throws SecSignerException  if storing the data failed in the database.
	 */
	protected long[]
	saveDocumentAndSigHashForOverSignature(byte[] overSig, byte[] overHash, byte[][] trees, byte[] msgText,
			boolean del, boolean isUserEnabled) throws SecSignerException {
		long[] result = null; 
		// When the user is not enabled, no connection is opened, and null is returned.
		if(isUserEnabled) {
			Connection connection0 = null;
			try{
				connection0 = this.serverContext.getDbOperations().openConnection();
				result = this.signatureArchive.storeSignatures(overSig, false, overHash,
					trees, msgText, false, this.orgId, del, connection0, true);
				connection0.commit();
			} catch(Exception ex0) {
				Logger.logException(ex0);
				// Rollback
				try{
					Logger.logError("Rollback saveDocumentAndSigHashForOverSignature due to: "+ex0.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, ex0);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback saveDocumentAndSigHashForOverSignature failed due to: "+sqle.getMessage());
				}
				throw new SecSignerException("Could not store the file signature hash in the signature archive: "
					+ex0.getMessage());
			}finally {
				try{
					// When openConnection throws, connection0 is still null at this point, and it
					// is passed to handleError and closeConnection as null.
					this.serverContext.getDbOperations().closeConnection(connection0);
				} catch(Exception ex1){
					Logger.logError("Cannot close DB connection after looking for an organization "
						+"in data base in " + signUnit);
					Logger.logException(ex1);
				}
			}// try-catch-finally
		} // if(enabled)
		return result;
	}
	
	protected void storeDocAndSig(byte[] sig, byte[] signedDocument, long[] timeStamp, String docName)
	throws SecSignerException {
		// Store the signature and the signed document in the database.
		Connection connection0 = null;
		try{
			connection0 = this.serverContext.getDbOperations().openConnection();
			Logger.logTrace("Will store the sign unit's signature and the signed document in the data base.");
			
			SecSignature secSignature = new SecSignature();
			// PDF and XML signatures embed the signed document, so the separate document is
			// dropped. PDF is tested first, so a PDF is never also stored as XML.
			boolean isPdf = StringUtil.isPdf(sig);
			boolean isXml = StringUtil.isXml(sig, null);
			if(isPdf){
				signedDocument = null; // The signed document is contained in the signature.
				Logger.logInfo("The signed PDF document will be stored in the signature field.");
			} else if(isXml) {
				signedDocument = null; // The signed document is contained in the signature.
				Logger.logInfo("The signed XML document will be stored in the signature field.");
			}
			Integer dataTypeId = SecSignerConstants.SIGNDATATYPE_BINARY;
			// Signature type IDs: 7 by default, 9 for PDF, 8 for XML. The data type follows the
			// same choice.
			int signatureTypeId = 7;
			if(isPdf){
				dataTypeId = SecSignerConstants.SIGNDATATYPE_PDF;
				signatureTypeId = 9;
			} // if(isPdf){
			else if(isXml) {
				dataTypeId = SecSignerConstants.SIGNDATATYPE_XML;
				signatureTypeId = 8;
			}
			secSignature.setSignData(signedDocument);
			secSignature.setSignature(sig);
			secSignature.setSignatureTypeId(Long.valueOf(signatureTypeId)); 
			secSignature.setSignDataTypeId((long)dataTypeId);
			secSignature.setDescription(docName);
			// orgId is stored as the document timestamp type ID.
			secSignature.setDocTimestampTypeId(this.orgId);
			if(null != timeStamp) {
				// Only the first element of timeStamp is stored, as the transaction number. An
				// empty array throws here and rolls back the insert.
				secSignature.setTransactionNumber(timeStamp[0]);  
			}
			this.signatureDao.insertSecSignature(secSignature, true, this.orgId, connection0);
			connection0.commit();
		} catch(Exception ex0) {
			Logger.logException(ex0);
			// Rollback
			try{
				Logger.logError("Rollback storeDocAndSig due to: "+ex0.getMessage());
				this.serverContext.getDbOperations().handleError(connection0, ex0);
			} catch(SQLException sqle) {
				Logger.logException(sqle);
				Logger.logError("Rollback storeDocAndSig failed due to: "+sqle.getMessage());
			}
			throw new SecSignerException("Could not store the sign unit's signature and document in the data base: "
				+ex0.getMessage());
		}finally {
			try{
				this.serverContext.getDbOperations().closeConnection(connection0);
			} catch(Exception ex1){
				Logger.logError("Cannot close DB connection after storeDocAndSig() of " + signUnit);
				Logger.logException(ex1);
			}
		}
	} // storeDocAndSig()
	
	public CertificateChainValidator getCertificateChainValidator(Long userID, Connection pConnection) {
		Connection connection0 = null;
		CertificateChainValidator cv = null;
		try{
			// A connection is opened only when none is passed in. In that case it is committed and
			// closed here; a caller's connection is left alone.
			if(null == pConnection)
				connection0 = this.serverContext.getDbOperations().openConnection();
			cv = this.serverContext.getCertificateValidator((null == pConnection)
				? connection0 : pConnection).getChainValidator(userID, (null == pConnection)
				? connection0 : pConnection);
			if(null != connection0)
				connection0.commit();
		} catch(Exception e) {
			Logger.logWarning("Could not get cert chain validator: "+e);
			// Rollback
			if(null != connection0)
				try{
					Logger.logError("Rollback getCertificateChainValidator due to: "+e.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, e);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback getCertificateChainValidator failed due to: "+sqle.getMessage());
				}
		} finally {
			try{
				if(null != connection0)
					this.serverContext.getDbOperations().closeConnection(connection0);
			} catch(Exception ex1){
				Logger.logError("Cannot close DB connection after getting cert chain validator "
						+ "for " + signUnit);
				Logger.logException(ex1);
			}
		}
		// Null means the validator could not be created. The error is only logged.
		return cv;
	} // getCertificateChainValidator()
	
	public OcspChecker getOcspValidator(Connection pConnection) {
		try{
			// pConnection is passed unchanged and may be null. Any failure yields null.
			return this.serverContext.getCertificateValidator(pConnection).getPathValidator();
		} catch(Exception e){
			Logger.logWarning("Could not get OCSP validator: "+e);
			return null;
		} // try-catch
	} // getOcspValidator()

	/** This method checks if the specified certificate is associated with a certain UserId or, if a userGroupId
	 * is given, with a UserId which is member of that user group. The UserIds known for the certificate are
	 * cached.
	 * @param target  the certificate for which to look up all UserIDs known in the database. It is first looked
	 * 		up in a hash map, so that the database need not be read each time.
	 * @param requestedUserId  the specific userId for which to ask whether it is assigned to this certificate or 
	 * 		not. This is used only if requestedUserGroupId is null.
	 * @param requestedUserGroupId  the UserGroupId for which to ask whether a UserId of this certificate is
	 * 		a member of it.
	 * @return true if both requested IDs are null, or if the certificate is associated with the requested
	 * 		UserId or with a member of the requested user group. Otherwise, or if the check fails, false is
	 * 		returned. */
	public boolean 
	isSignUnitSuitableForRequest(X509Cert target, Long requestedUserId, Long requestedUserGroupId) {
		// With neither a user nor a group requested, any sign unit matches, and no database access
		// happens.
		if(null == requestedUserId && null == requestedUserGroupId) return true;
		// Special case: no specific user <-> ANY user is ok 
		Long[] targetIDs = this.userIdCache.get(target);
		// With a null connection, findUserIds opens, commits and closes its own connection.
		if(null == targetIDs) targetIDs = findUserIds(target, (Long)null, (Connection)null); // may return null
		// A certificate with no known user ID never matches a specific user or group. Because null
		// is not cached, the lookup is repeated on the next request.
		if(null == targetIDs) {
			Logger.logDump(this.signUnit+" is not suitable for the signature request, since it does not contain "
				+"a userID but a certain userID or userGroup is required.");
			return false;
		} else this.userIdCache.put(target, targetIDs);
		// Check if the calling user is associated with that certificate:
		if(null != requestedUserGroupId) {
			// This strong test requires a database access:
			boolean result = false;
			Connection connection0 = null;
			try {
				connection0 = this.serverContext.getDbOperations().openConnection();
				// Find the UserRole table entry.
				UserRoleDao userRoleService = new UserRoleDao(this.serverContext, null);
				for(Long userId : targetIDs) {
					UserRole userRole = new UserRole();
					userRole.setUserIdId(userId);
					userRole.setUserGroupId(requestedUserGroupId);
					// The first target user ID with at least one membership in the group decides
					// the result, and the loop stops.
					if(0 < userRoleService.countBo(userRole, connection0)){
						result = true;
						Logger.logTrace(this.signUnit+" is suitable for the signature request, since it contains"
							+" userID "+userId+" which is member of user group "+requestedUserGroupId);
						// Debug mode dumps the whole UserRole table. A null table is thrown as
						// SQLException, which rolls back and makes this method return false even
						// though a membership was found.
						if(this.serverContext.getSettings().isServerSignatureUserRoleDebug()) {
							List<UserRole> urs = userRoleService.findByExample(new UserRole(), connection0);
							if(null == urs) throw new SQLException("Table UserRole appears to be empty.");
							Logger.logTrace("");
							Logger.logTrace("Content of table UserRole:");
							for(UserRole ur : urs)
								Logger.logTrace("UserId "+ur.getUserIdId()+" is a member of user group "
									+ur.getUserGroupId());
							Logger.logTrace("");
						} // if-debug
						break;
					}
				} // for()
				connection0.commit();
				if(!result)
					Logger.logDump(this.signUnit+" is not suitable for the signature request, since it does not contain"
						+" a userID which is member of user group "+requestedUserGroupId);
			} catch(Exception e) {
				Logger.logError("Cannot check the membership of the signature certificate in "
					+this.signUnit+" in user group "+requestedUserGroupId);
				Logger.logException(e);
				try{
					Logger.logError("Rollback isSignUnitSuitableForRequest due to: "+e.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, e);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback isSignUnitSuitableForRequest failed due to: "+sqle.getMessage());
				}
				// Any database failure counts as not suitable, not as an error.
				return false;
			} finally{
				try{
					this.serverContext.getDbOperations().closeConnection(connection0);
				} catch(Exception ex1){
					Logger.logError("Cannot close DB connection checking the membership of the signature certificate in  "+
						this.signUnit+" in user group "+requestedUserGroupId);
					Logger.logException(ex1);
				}
			}// try-catch-finally
			return result;
		} else {
			for(Long userId : targetIDs){
				// The IDs are compared with equals. A null requestedUserId can only reach this
				// branch when the group is set, so it never gets here.
				if(userId.equals(requestedUserId)){
					Logger.logTrace(this.signUnit+" is suitable for the signature request, since it contains"
						+" userID "+userId);
					return true;
				}
			}
			Logger.logDump(this.signUnit+" is not suitable for the signature request, since it does not contain"
				+" the required userID "+requestedUserId+".");
			return false;
		} // if-else
	} // isSignUnitSuitableForRequest()
	
	public int getPdfSignatureEstimatedByteLength(Long userId) throws SecSignerException
	{
		// Find the estimated PAdES signature size from the workflow configuration file in the database.
		Connection connection0 = null;
		try {
			connection0 = this.serverContext.getDbOperations().openConnection();
			WorkflowConf cachedWC = WorkflowConfService.findConfig(userId, connection0);
			// The read is committed before the default config is used. A missing config falls back
			// to the default values for this user.
			if(null != connection0) connection0.commit();
			if(null == cachedWC)
				cachedWC = WorkflowConfService.createDefaultConfig(userId);
			return cachedWC.getSignaturePdfEstSigByteLen();
		} catch (Exception ex0) {
			String errMsg = "Could not read the workflow configuration from the database "+
				"to find the estimated PAdES signature size for "+this.signUnit+".";
			Logger.logError(errMsg);
			Logger.logException(ex0);
			// Rollback
			if(null != connection0)
				try{
					Logger.logError("Rollback getPdfSignatureEstimatedByteLength "
						+ "due to: "+ex0.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, ex0);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback getPdfSignatureEstimatedByteLength failed due to: "
						+sqle.getMessage());
				}
			throw new SecSignerException(errMsg);
		} finally {
			if(null != connection0)
				try{
					this.serverContext.getDbOperations().closeConnection(connection0);
				} catch(Exception ex1){
					Logger.logError("Cannot close DB connection after reading the workflow "+
						"configuration from the database to find the estimated PAdES signature size for "
						+ "" + signUnit + ".");
					Logger.logException(ex1);
				}
		}
	}
	
	/** Looks in the database for the user IDs matching the specified certificate. If there is none or if the
	 * lookup fails then null is returned. */
	private final Long[] findUserIds(X509Cert target, Long requestedUserGroupId, Connection connection)
	{
		Logger.logTrace("Will look for a UserID matching the signature certificates of the smart card in " 
			+signUnit+" in the database.");
		Connection connection0 = null;
		try{
			if(null == connection)
				connection0 = this.serverContext.getDbOperations().openConnection();

			UserCertificateManager mgr = new UserCertificateManager(this.serverContext, null);
			Long[] result = null;
			try {
				result = mgr.findUserIdsForCertificate(target, signUnit.toString(), requestedUserGroupId, 
				   (null == connection) ? connection0 : connection);
			} catch (SecSignerException ex0) {
				// Status 1013 means no user ID matches the certificate. It is logged and yields
				// null, while any other status goes to the outer catch and also yields null.
				if(ex0.getStatus() == 1013)
					Logger.logInfo("There is no UserID matching the signature certificates "
						+"of the smart card in "+signUnit+" in the database.");
				else throw ex0;
			}
			if(null != connection0)
				connection0.commit();
			return result;
		} catch(Exception e) {
			Logger.logError("Cannot get a UserID for signature certificate in " + this.signUnit 
				+ " from data base.");
			Logger.logException(e);
			if(null != connection0)
				try{
					Logger.logError("Rollback isSignUnitSuitableForRequest due to: "+e.getMessage());
					this.serverContext.getDbOperations().handleError(connection0, e);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback isSignUnitSuitableForRequest failed due to: "
						+sqle.getMessage());
				}
		} finally{
			if(null != connection0)
				try{
					this.serverContext.getDbOperations().closeConnection(connection0);
				} catch(Exception ex1){
					Logger.logError("Cannot close DB connection after looking for a UserID "
					+ "for signature card in " + signUnit);
					Logger.logException(ex1);
				}// try-catch
		} // try-catch-finally
		// Reached only after an exception, so a failed lookup looks the same to callers as a
		// missing user ID.
		return null;
	} // method findUserIds()
	
	/** Returns the cached user IDs of the specified certificate or looks them up in the database and caches
	 * them. Returns null if the certificate is no X509Cert or if no user ID is found. */
	private final Long[] findUserIdsForCertificate(CertificateBase cert, Long requestedUserGroupId, Connection connection)
	{
		Long[] result = null;
		// A plain CertificateBase is never looked up, since user IDs are resolved only for
		// X509Cert, and null is returned.
		if(cert instanceof X509Cert) {
			result = this.userIdCache.get(cert);
			if(null == result)  result = findUserIds((X509Cert) cert, requestedUserGroupId, connection);
			if(null != result)  this.userIdCache.put(cert, result);
		}
		return result;
	} // method findUserIdsForCertificate()
	
	/** This method is called when a smart card is inserted into this unit. If no user ID is associated with
	 * the signature certificate of that card, a new user ID is created for this card.
	 * @param card  the smartcard to read the certificates from.
	 * @param callback  not used.
	 * @param pConnection  the database connection to use. If null, a new connection is opened.
	 * @throws SecSignerException  if the user ID could not be looked up or created.
	 */
	public void smartCardInserted(AbstractCard card, SignerStatusCallback callback, Connection pConnection) throws SecSignerException {
		// Find the smart card signature user ID.
		byte[] signCert = null;
		X509Cert signCertObj = null;
		try {
			signCert = card.getCertificate();
			signCertObj = new X509Cert(signCert);
		} catch (Exception e){
			Logger.logError("Cannot create a UserID for the inserted smartcard since not its "
				+"signature certificate cannot be read: "+e.getMessage());
			Logger.logException(e);
			return;
		}
		// The first certificate read from the card is treated as the signature certificate. A read
		// or parse failure only logs and returns, without throwing.
		if(null == signCert){
			Logger.logError("Cannot create a UserID for the inserted smartcard since it does not have a "
				+"signature certificate.");
			return;
		}
		
		Connection connection0 = null;
		DbOperations dbOp = this.serverContext.getDbOperations();
		if(null == pConnection && null == dbOp) {
			Logger.logWarning("Cannot create a UserID for the inserted smartcard since the DB connection "
				+"manager is null.");
			return;
		}
		try{
			if(null == pConnection)
				connection0 = dbOp.openConnection();
			// Find userID for the signing card's certificate.
			Long[] userIDs = findUserIdsForCertificate(signCertObj, this.orgId, 
				(null == pConnection) ? connection0 : pConnection);
			// A user ID is created only when none exists, so inserting the same card again leaves
			// the existing user ID untouched.
			if(null == userIDs || userIDs.length <= 0) {
				// Create a user ID with this card.
				Logger.logVerbose("Will create a UserID for the inserted smart card of "
					+ signCertObj.getSubjectShortName()+".");
				byte[] authCert = null;
				byte[] encCert = null;
				try{
					authCert = card.getPublicKey();
					if(card instanceof ResponseSource)
						encCert = ((ResponseSource)card).getData();
				} catch (Exception e){
					Logger.logException(e);
					throw new IOException("Cannot create a UserID for the inserted smartcard "
						+"since not its authentication or encryption certificate cannot be read: "
						+e.getMessage());
				}
				
				String firstName = signCertObj.getSubject().getGivenName();
				String lastName = signCertObj.getSubject().getSurname();
				String name = signCertObj.getSubject().getCommonName();
				InsertUserRequest iur = new InsertUserRequest();
				// The user record is inserted as inactive, while the UserStatus attribute is set
				// to active.
				iur.setActive(false);
				iur.setCertificate(signCert);
				iur.setSigningCert(authCert);
				iur.setEncryptionCert(encCert);
				iur.setOrgId(this.orgId);
				List<KeyValuePair> attList = new LinkedList<KeyValuePair>();
				attList.add(new KeyValuePair("UserStatus", "active"));
				if(!StringUtil.isNullOrEmpty(firstName))
					attList.add(new KeyValuePair("Vorname", firstName));
				// When the certificate has no surname, the common name is used for the Nachname
				// attribute instead. When both are empty, the attribute is left out.
				if(!StringUtil.isNullOrEmpty(lastName=(null==lastName) ? name : lastName))
					attList.add(new KeyValuePair("Nachname", lastName));
				iur.setAttributes(attList.toArray(new KeyValuePair[0]));
				UserIdService userIdService = new UserIdService(this.serverContext, null);
				UserPinResponse ur = userIdService.prepareInsertUser(iur, false, false, 
					(null == pConnection) ? connection0 : pConnection);
				// A null response is taken as success, and the transaction is still committed.
				if(null != ur) {
					if(0 != ur.getStatusCode())
						throw new IOException("Failed to create a UserID for the inserted smart card. "
							+ "Status=" + ur.getStatusCode() + ": " + ur.getStatusMsg());
					UserId newUserId = ur.getUser();
					Logger.logInfo("Created the UserID "+newUserId+" for the inserted smart card.");
				} // if(null != ur)
				// Only a connection opened here is committed. With a caller's connection, the new
				// user ID stays uncommitted until the caller commits.
				if(null != connection0)
					connection0.commit();
			} // if(no user found)
		} catch(Exception e) {
			String errMsg = "Failed to create a UserID for the inserted smart card in " 
				+ this.signUnit+": " + e.getMessage();
			Logger.logError(errMsg);
			Logger.logException(e);
			// Rollback
			if(null != connection0)
				try{
					Logger.logError("Rollback smartCardInserted due to: "+e.getMessage());
					dbOp.handleError(connection0, e);
				} catch(SQLException sqle) {
					Logger.logException(sqle);
					Logger.logError("Rollback smartCardInserted failed due to: "+sqle.getMessage());
				}
			
			throw new SecSignerException(errMsg);
		} finally{
			try{
				if(null != connection0)
					dbOp.closeConnection(connection0);
			} catch(Exception ex1){
				Logger.logError("Cannot close DB connection after smartCardInserted for"
					+" signature card in " + signUnit);
				Logger.logException(ex1);
			}
		}
	} // method smartCardInserted()

	protected byte[] requestRemoteSignature(byte[] toBeSignedDocument, HashAlgorithm digest, boolean pssPadding, 
		String description, Integer userId, Integer userGroupId, boolean allowPseudonym) throws SignerException
	{
		SecPKIApiIntern api = this.serverContext.getSecPkiApi();
		if(null == api)
			throw new SignerException(false, "No SecPKI API available. Cannot send signature requests "
				+"to a remote SecPKI server. Please configure welroren.secappserver.0 and "
				+"welroren.secappserverport.0 in the properties file of this SecPKI Server.");
		// Generate the signature at the remote SecPKI.
		ServerConfig properties0 = this.serverContext.getSettings();
		String secPKIName = properties0.getRemoteSigAccountName();
		String secPKIPass = properties0.getRemoteSigPassword();
		String orgShortName = properties0.getRemoteSigOrgShortName();
		ReqSign signatureRequest = new ReqSign();
		// Only the to-be-signed document goes to the remote server. No timestamp is requested, and
		// the remote side waits up to 60 seconds for a card and PIN.
		signatureRequest.setTransferCompleteDocuments(false);
		signatureRequest.setIncludeToBeSignedData(false);
		signatureRequest.setGenerateTimestamp(false);
		signatureRequest.setWaitForCardAndPin(true);
		signatureRequest.setWaitForCardAndPinTimeoutSeconds(60);
		signatureRequest.setUserId(userId);
		signatureRequest.setUserGroupId(userGroupId);
		signatureRequest.setAllowPseudonym(allowPseudonym);

		// Exactly one document is sent, so only the first returned signature is read.
		DocumentSig[] docSigs = new DocumentSig[1];
		signatureRequest.setDocumentSig(docSigs);
		docSigs[0] = new DocumentSig();
		docSigs[0].setDocument(toBeSignedDocument);
		docSigs[0].setDescription(description);
		docSigs[0].setSignatureFormatType(0);
		docSigs[0].setPssPadding(pssPadding);
		docSigs[0].setDocHashAlgName(digest.getDigestName());
		
		signatureRequest.setApplicationPINAuthentication(secPKIName, secPKIPass, orgShortName);
		SignatureResponse signatureResponse;
		try {
			signatureResponse = api.sign(signatureRequest);
		} catch (SecPKIApiException e) {
			Logger.logException(e);
			throw new SignerException(false, "Signature request could not be sent to the remote SecPKI server: "
				+e.getMessage());
		}
		Logger.logVerbose("Status of signature at remote SecPKI: " + signatureResponse.getStatusCode() + " "
			+signatureResponse.getStatusMsg());
		// Any non-zero remote status is a failure. A successful response is assumed to contain at
		// least one document signature.
		if(signatureResponse.getStatusCode() != 0)
			throw new SignerException(false, "Signature at remote SecPKI failed: " + signatureResponse.getStatusCode() 
				+" " + signatureResponse.getStatusMsg());
		return signatureResponse.getSignatures()[0].getSignature();
	}
} // class SignUnitSecPKIConnector
