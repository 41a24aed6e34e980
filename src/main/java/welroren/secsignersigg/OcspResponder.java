/*
 * Answers one OCSP request sent over HTTP, all inside the constructor. It first checks the HTTP
 * method, Content-Type, Content-Length and caller address, then parses the DER request. Depending
 * on a server setting, it either returns a pre-produced response stored in the database or signs a
 * fresh one with the organisation's OCSP soft sign unit, taking the status from the certificate
 * owner's latest user status. A parse failure or a request count other than one yields
 * malformedRequest, and any exception while processing yields internalError; both are still sent
 * as HTTP 200, while HTTP-level rejects get a 500 page from writeErrorResponse and a thrown
 * exception.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserStatus;

/**
 * An object of this class handles an HTTP request received with
 * HTTP method = POST, Content-Type = ocsp-request and Content-Length.
 */
public class OcspResponder
{

	/**
	 * This constructor reads the OCSP request, answers it either with the pre-produced OCSP response
	 * stored in the database or with a freshly signed one, and writes the response to outputStream.
	 * @param inputStream here the DER encoded OCSP request is retrieved.
	 * @param outputStream here the DER encoded OCSP response is written to.
	 * @throws IOException 
	 * @throws SecSignerException 
	 */
	public OcspResponder( InputStream inputStream,  OutputStream outputStream, InetAddress incomingAddress, Set<InetAddress> allowHvOcspAddr, RequestContext context, final Connection connection ) throws IOException, SecSignerException
	{
		// Start time for the elapsed-time trace written after the response has been sent.
		long connectTime = System.currentTimeMillis();
		final ServerConfig settings = context.getSettings();
		final String orgName = settings.getOcspResponderOrg();
		// Chooses the branch: true signs a fresh response per request, false only serves responses
		// already stored in the database.
		final boolean genFresh = settings.isOcspResponderGenFresh();
		final RequestContext reqCon = RequestContext.getInstance();
		// The organisation id found from the configured short name is used later to pick the
		// active sign units and the certificate chain validator.
		final Long orgId = OrgDao.findOrgIdByShortName(orgName, reqCon, connection);
		OcspRequest ocspReq = null;
		byte[] ocspRespDer = null;
		// the sign unit of a fresh response, closed when the request ends in an error
		SignUnit signUnit = null;
		// These two flags decide which OCSP error response replaces ocspRespDer at the end;
		// invalidRequest is checked first.
		boolean invalidRequest = false;
		boolean internalError = false;
		// Only the headers are parsed here; the body is read afterwards from the same inputStream,
		// so this must come first.
		HttpRequest httpReq = new HttpRequest(inputStream);
		// Forwarded-For and Host are only logged; the address check below uses incomingAddress
		// alone.
		String[] forwardedForIPs = httpReq.getForwardedFor();
		if (null != forwardedForIPs)
		{
			Logger.logVerbose("OCSP request via HTTP contains X-Forwarded-For header: "+ Arrays.toString(forwardedForIPs));
		}
		String host = httpReq.getHost();
		if (null != host)
		{
			Logger.logVerbose("OCSP request via HTTP contains Host header: "+ host);
		}
		// method code 3 denotes POST
		if (httpReq.getMethodCode() != 3)
		{
			String errMsg = "HTTP POST expected.";
			// HTTP-level rejects send a plain 500 page and then throw, so no OCSP-encoded answer
			// is produced for them.
			writeErrorResponse(outputStream, errMsg);
			throw new IOException(errMsg);
		}
		String contentType = httpReq.getContentType();
		if (null == contentType)
		{
			String errMsg = "No Content-Type header found in HTTP request.";
			writeErrorResponse(outputStream, errMsg);
			throw new IOException(errMsg);
		}
		if (!"application/ocsp-request".equalsIgnoreCase(contentType))
		{
			String errMsg = "Expected a HTTP POST with Content-Type application/ocsp-request.";
			writeErrorResponse(outputStream, errMsg);
			throw new IOException(errMsg);
		}
		long contentLength = httpReq.getContentLength();
		// A zero or negative length, which is what an absent header gives here, is rejected
		// because the body is read by its declared length.
		if (contentLength < 1)
		{
			String errMsg = "Missing Content-Length header in OCSP over HTTP request.";
			writeErrorResponse(outputStream, errMsg);
			throw new IOException(errMsg);
		}
		// 102400 = 100 × 1024 bytes; a longer request throws without writing anything to
		// outputStream.
		final int maxLen = 102400;
		if( contentLength > maxLen )
		{
			throw new SecSignerException( "OCSP request is longer than 100 KB." );
		}
		// The cast to int cannot overflow, since contentLength is between 1 and 102400 at this
		// point.
		ByteArrayOutputStream ocspRequestStream = new ByteArrayOutputStream( (int) contentLength );
		// The declared length is passed as the limit so that reading stops at the end of the body.
		StreamUtils.copyStreamLimited(inputStream, ocspRequestStream, contentLength );
		byte[] ocspRequestBA = ocspRequestStream.toByteArray();
		// A null allowHvOcspAddr skips the list check; otherwise the address must be in the set,
		// and the context must allow it in both cases. The non-short-circuit & evaluates both
		// sides but gives the same result as &&. The body has already been read when this check
		// runs.
		boolean allowAddr = (null == allowHvOcspAddr || allowHvOcspAddr.contains(incomingAddress)) & context.isAddressAllowed( incomingAddress );
		if( !allowAddr)
		{
			String errMsg = "Your IP address is not allowed to request OCSP responses.";
			writeErrorResponse(outputStream, errMsg);
			throw new IOException(errMsg);
		}
		// read the OCSP request
		try
		{
			// A parse failure is not thrown on; it only sets invalidRequest so that a
			// malformedRequest response is sent.
			ocspReq = new OcspRequest( new ByteArrayInputStream( ocspRequestBA ) );
		}
		catch( Exception e )
		{
			invalidRequest = true;
			Logger.logWarning("Cannot parse the received OCSP request: "+ e );
			Logger.logException( e );
		}
		// handle the  OCSP request and compute an OCSP response
		if( !invalidRequest )
		{
			try
			{
				// Handling RequestorName field
				Asn1Object requestorName = ocspReq.getRequestorName();
				// Handling OcspRequest extensions
				final boolean retrieveCertIfAllowed = ocspReq.isRetrieveIfAllowed(); 
				if( retrieveCertIfAllowed )
				{
					Logger.logTrace( "Certificate retrieval was requested but will be ignored. All OCSP responses are pre-produced." );
				}
				// Exactly one single request is served; for example, a request with 2 entries gets
				// malformedRequest.
				int reqCnt = ocspReq.getRequestCount();
				if( reqCnt != 1 )
				{
					invalidRequest = true;
					Logger.logError( "Received an OCSP request containing " + reqCnt + " single requests." + " Only 1 is allowed." );
				}
				else
				{
					OcspCertId ocpsCertId = ocspReq.getRequest( 0 );
					Logger.logTrace("Processing OCSP request for " + ocpsCertId.toString() );
					final OcspResponseImporter responseImporter = new OcspResponseImporter( context, null );
					// Yields the database id of the issuer named in the CertID, or null if none
					// matches. The second argument is true only in stored-response mode.
					Long ocspCertIDIssuerId = OcspResponseImporter.findIssuerId( ocpsCertId, !genFresh, connection );
					if( genFresh )
					{
						final ActiveSoftSignDao activeSoftSignDao = new ActiveSoftSignDao( context, null );
						ActiveSoftSign activeSoftSign = null;
						try
						{
							// A lookup failure is turned into a SecSignerException, so the outer
							// catch answers with internalError.
							activeSoftSign = activeSoftSignDao.findActiveSignUnits( orgId, connection );
						}
						catch( Exception e )
						{
							throw new SecSignerException( "Could not query the active soft sign unit to sign OCSP responses in the data base: "+ e.getMessage() );
						}
						// A null id means no OCSP sign unit is configured, and the else branch
						// further down throws.
						Long signUnitId = activeSoftSign.getOcspSignUnit();
						if( null != signUnitId )
						{
							final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao( context, null );
							SoftSignUnit softSignUnitTemplate = new SoftSignUnit();
							softSignUnitTemplate.setId( signUnitId );
							List<SoftSignUnit> foundOcspSignUnitEntries;
							try
							{
								foundOcspSignUnitEntries = softSignUnitDao.findByExample( softSignUnitTemplate, connection );
							}
							catch( Exception e )
							{
								Logger.logException( e );
								throw new SecSignerException( "SoftSignUnit to sign OCSP responses could not be found" );
							}
							// Exactly one sign unit row must match the configured id; both zero
							// and several rows fail the request.
							int ocspCount = foundOcspSignUnitEntries.size();
							if( 0 == ocspCount )
							{
								throw new SecSignerException( "Could not find the OCSP signing SignUnit with ID "+ signUnitId + " in the database.");
							}
							if( 1 < ocspCount )
							{
								throw new SecSignerException( "Found "+ ocspCount + " OCSP signing SignUnits with ID " + signUnitId + " in the database.");
							}
							SoftSignUnit softSignUnit = foundOcspSignUnitEntries.get( 0 );
							Boolean active = softSignUnit.getActive();
							// Only an explicit FALSE rejects the unit; a null active flag lets it
							// pass.
							if( Boolean.FALSE.equals(active) )
							{
								throw new SecSignerException( "Cannot create the OCSP response since the selected Sign unit with ID " + softSignUnit.getId() + " is not active.");
							}
							SignUnitManager signUnitService = context.getSignUnitManager();
							// Kept in the outer variable so that the outer catch can close the
							// unit if any later step throws.
							signUnit = signUnitService.initialiseSoftSignUnit( softSignUnit, connection );
							if( null == signUnit )
							{
								throw new SecSignerException( "Cannot create the OCSP response since no active Sign unit with ID "+ softSignUnit.getId() + " was found.");
							}
							// Create the response and return it
							Sha256Digest messageDigest = new Sha256Digest();
							// certificate status: 2 is unknown
							int crtStatus = 2;
							Date revocationTime = null;
							byte[] certDer = null;
							// An unknown issuer still gets a signed response, with status unknown
							// and no certificate hash.
							if( null == ocspCertIDIssuerId )
							{
								// No issuer with the right hash was found in OcspCertIDIssuer 
								crtStatus = 2;
							}
							else
							{
								BigInteger serialNumberBigInt = ocpsCertId.getSerialNumber();
								UserCertificateManager userCertificateManager = new UserCertificateManager( context, null );
								UserCertificate userCertificateTemplate = new UserCertificate();
								// The serial number is matched as a base-10 string together with
								// the issuer id; for example, serial 0x1F is looked up as "31".
								userCertificateTemplate.setSerialNumber( serialNumberBigInt.toString( 10 ) );
								userCertificateTemplate.setOcspCertIDIssuerId( ocspCertIDIssuerId );
								List<UserCertificate> foundUserCertEntries;
								try
								{
									foundUserCertEntries = userCertificateManager.findByExample( userCertificateTemplate, connection );
								}
								catch( Exception e )
								{
									Logger.logException( e );
									throw new SecSignerException( "The database look-up of a UserCertificate matching the OCSP request " + ocpsCertId + " failed: " + e.getMessage() );
								}
								int size = foundUserCertEntries.size();
								Logger.logTrace( "Found " + size + " user certificates matching the OCSP request " + ocpsCertId );
								// Several matches make the request fail with internalError, while
								// no match gives status unknown.
								if( 1 < size )
								{
									throw new SecSignerException("Found " + size + " UserCertificate entries in the database for CertID=" + ocpsCertId);
								}
								if( 1 > size )
								{
									crtStatus = 2;
									Logger.logWarning( "Received an OCSP request for an unknown certificate serial number of a known issuer. CertId=" + ocpsCertId );
								}
								else
								{
									UserCertificate foundUserCertificate = foundUserCertEntries.get( 0 );
									// certDer is set only on this path, and it later turns on the
									// certificate hash and issuer key fields.
									certDer = foundUserCertificate.getCertificate();
									UserCrtBelongsTo userCrtBelongsToTemplate = new UserCrtBelongsTo();
									userCrtBelongsToTemplate.setHashCertificate( foundUserCertificate.getId() );
									// The certificate's database id is used as the template key,
									// and exactly one owning user must be found.
									List<UserCrtBelongsTo> foundUserCertBelongToEntries = userCertificateManager.findByExample( userCrtBelongsToTemplate, connection );
									int userCnt = foundUserCertBelongToEntries.size();
									if( userCnt < 1 )
									{
										throw new SecSignerException("Cannot answer the OCSP request " + ocpsCertId + ", because no UserID for it is known in the data base.");
									}
									if( userCnt > 1 )
									{
										throw new SecSignerException("Cannot answer the OCSP request " + ocpsCertId + ", because there are " + userCnt + " different UserIDs for it in the data base." + " Hence, no unique status can be returned.");
									}
									Long userId = foundUserCertBelongToEntries.get( 0 ).getUserIdId();
									UserStatusDao userStatusDao = new UserStatusDao( context, null );
									UserStatus userStatus = userStatusDao.getLastUserStatus( connection, userId );
									// The owner's latest status sets the certificate status: 0 →
									// unknown, 1 → good, 2 → revoked with the status change date
									// as revocation time. Any other value throws, which gives
									// internalError.
									final int userStatusTypeId = userStatus.getUserStatusTypeId().intValue();
									// map the user status to the certificate status
									switch( userStatusTypeId )
									{
									case 0:
										crtStatus = 2;
										break;
									case 1:
										crtStatus = 0;
										break;
									case 2:
										// revoked since the last status change
										crtStatus = 1;
										revocationTime = userStatus.getStatusChangeDate();
										break;
									default:
										throw new SecSignerException("Cannot answer the OCSP request " + ocpsCertId + ", because the associated UserID has the state " + userStatus.getUserStatusTypeId().intValue() );
									}
								}
							}
							Date producedAtDate = new Date();
							Date thisUpdate = new Date();
							// Left null, so the response carries no nextUpdate field.
							Date nextUpdate = null;
							// Fixed to true and passed both to the response (for its signature
							// algorithm) and to signData, so the two agree.
							final boolean pssPadding = true;
							// The formatted date is used only in the verbose log line.
							DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
							String revocationTimeStr = revocationTime == null ? "not yet" : dateFormat.format(revocationTime);
							Logger.logVerbose( "Creating a fresh OCSP response with PSS padding=" + pssPadding+ " for CertID " + ocpsCertId + ", producedAtDate=" + producedAtDate + ", thisUpdate=" + thisUpdate + ", nextUpdate=" + nextUpdate + " with status " + CertStatus.statusName(crtStatus) + ", revoked at: " + revocationTimeStr + "." );
							OcspResponse ocspResponse;
							try
							{
								CertStatus certStatus = new CertStatus();
								certStatus.setThisUpdate( new AsnTime(thisUpdate, false) );
								if( null != nextUpdate )
								{
									certStatus.setNextUpdate( new AsnTime(nextUpdate, false) );
								}
								certStatus.setCertId( ocpsCertId );
								certStatus.setStatus( crtStatus );
								if( revocationTime != null )
								{
									certStatus.setRevocationTime( revocationTime );
								}
								if( null != certDer )
								{
									// The SHA-256 of the stored certificate DER is added together
									// with its algorithm identifier (SHA-256 OID, NULL
									// parameters).
									Sha256Digest sha256 = new Sha256Digest();
									sha256.update( certDer );
									byte[] certHashSha256 = sha256.doFinal();
									certStatus.setCertHash( certHashSha256 );
									AlgorithmIdentifier certHashAlgId = new AlgorithmIdentifier( sha256.getOid(), AsnNull.INSTANCE );
									certStatus.setCertHashAlgorithm( certHashAlgId );
									CertificateChainValidator ccv;
									try
									{
										ccv = reqCon.getCertificateValidator( connection ).getChainValidator( orgId, connection );
									}
									catch( Exception e )
									{
										Logger.logException(e);
										throw new SecSignerException("Could not get a certificate chain validator to find the issuer of the certificate for which an OCSP response shall be signed: " + e.getMessage() );
									}
									CertificateBase cert = new X509Cert( certDer );
									// The chain is validated at the earlier of notAfter and now. A
									// certificate still valid is checked as of now; an expired one
									// is checked at its expiry time.
									Date validationTime = cert.getNotAfter();
									Date now = new Date();
									if( validationTime.after(now) )
									{
										validationTime = now;
									}
									List<String> errors = new ArrayList<String>();
									List<String> warnings = new ArrayList<String>();
									List<CertificateBase> chain = new ArrayList<CertificateBase>();
									final boolean saveCert = true;
									final boolean saveCrl = true;
									boolean transaction = false;
									// A result of 1 counts as success. Certificates and CRLs met
									// during validation are saved, and errors, warnings and chain
									// are filled in.
									final int res = ccv.validate( cert, validationTime, errors, warnings, chain, null, saveCert, saveCrl, transaction, null, false );
									if( 1 != res )
									{
										String certErr = "Cannot sign a fresh OCSP response for the certificate with SN=" + cert.getSerialNumber().toString( 10 ) + " issued by " + cert.getIssuer().toDisplayString() + " since the certificate chain validation failed: " +( errors.isEmpty() ? "" : errors.get( 0 ) );
										Logger.logError( "Certificate to generate a fresh OCSP response for, with validation error: "+ cert );
										RequestContext.getInstance().recordRejected( certDer, certErr );
										throw new ChainValidationException( certErr, null );
									}
									// The issuer is taken from index 1 of the returned chain, so
									// fewer than two entries means no issuer is known.
									if( chain.size() < 2 )
									{
										String certErr = "Cannot sign a fresh OCSP response for the certificate with SN=" + cert.getSerialNumber().toString( 10 ) + " issued by " + cert.getIssuer().toDisplayString() + " since the certificate chain validator did not return an issuer certificate for it.";
										Logger.logError( "Certificate to generate a fresh OCSP response for, without issuer certificate: "+ cert );
										RequestContext.getInstance().recordRejected( certDer, certErr );
										throw new ChainValidationException( certErr, null );
									}
									// The issuer entry is re-decoded as an X509Cert to get its
									// encoded public key for the response.
									X509Cert issuerCert = new X509Cert( chain.get( 1 ).getEncoded() );
									certStatus.setIssuerKey( issuerCert.getEncodedPublicKey() );
								}
								final X509Cert signerCert = signUnit.getSigningCert();
								ocspResponse = new OcspResponse( signerCert, pssPadding, producedAtDate, null, new CertStatus[]{certStatus}, requestorName, messageDigest );
							}
							catch( Exception e )
							{
								Logger.logException( e );
								throw new SecSignerException( "Cannot create the fresh OCSP response: " + e.getMessage() );
							}
							byte[] tbsHash;
							try
							{
								// Hash of the response data to be signed. The same Sha256Digest
								// and a DigestInfo encoding of this hash are handed to signData.
								tbsHash = ocspResponse.computeTbsHash();
								// Sign the TBSResponseData structure
								byte[] signature;
								final boolean decodePkcs1 = false;
								final boolean useCache = false;
								signature = signUnit.signData( tbsHash, RsaPadding.encodeDigestInfo( tbsHash, messageDigest ), messageDigest, pssPadding, decodePkcs1, null, useCache );
								Logger.logVerbose( "Closing the temporary sign unit " + signUnit + " since the OCSP response has been signed." );
								// The sign unit is created for this one request and is closed as
								// soon as the signature exists.
								signUnit.close();
								ocspResponse.setSignature( signature );
								ocspRespDer = ocspResponse.getEncoded();
								// We will check the signature 
								OcspResponse parsedOcspResponse;
								// The encoded response is parsed back and its signature checked,
								// so a response that fails verification becomes internalError
								// instead of being sent.
								parsedOcspResponse = new OcspResponse( ocspRespDer );
								final boolean valid = parsedOcspResponse.verify( (X509Cert) null );
								if( !valid )
								{
									throw new SecSignerException("The generated and signed OCSP response could not be verified.");
								}
							}
							catch( Exception e )
							{
								Logger.logException(e);
								throw new SecSignerException("Could not sign the OCSP response: " + e.getMessage() );
							}
						}
						else
						{
							throw new SecSignerException( "A SignUnit needs to be selected first to sign OCSP responses." );
						}
					}
					else
					{
						// Stored responses are already signed, so a requestor name in the request
						// cannot be reflected and is only logged.
						if( null != requestorName )
						{
							Logger.logTrace( "Nonce " + HexUtil.toHex(requestorName.getContent())	+ " in the received OCSP request will be ignored. All OCSP responses are pre-produced." );
						}
						CertOcspResp certOcspRespTemplate = new CertOcspResp();
						certOcspRespTemplate.setOcspCertIdIssuerId( ocspCertIDIssuerId );
						BigInteger serialNnumberBigInt = ocpsCertId.getSerialNumber();
						// The stored response is found by issuer id plus the base-10 serial
						// number, the same key the fresh path uses.
						certOcspRespTemplate.setCertSerialNumber( serialNnumberBigInt.toString( 10 ) );
						final List<CertOcspResp> foundOcspRespEntries;
						try
						{
							foundOcspRespEntries = responseImporter.findByExample( certOcspRespTemplate, connection );
						}
						catch( Exception e )
						{
							Logger.logException( e );
							throw new SecSignerException( "Failed to look up the CertOcspResp in the database: " + e.getMessage() );
						}
						int size = foundOcspRespEntries.size();
						// Stored mode cannot sign an unknown status, so both duplicates and a
						// missing entry fail the request with internalError.
						if( 1 < size )
						{
							throw new SecSignerException( "Found " + size + " CertOcspResp entries in the database for CertID=" + ocpsCertId );
						}
						else if( 1 > size )
						{
							// no corresponding certificate was found, so the response will be internalError
							throw new SecSignerException( "Received an OCSP request for an unknown certificate serial number. Will response with the status internalError since we cannot produce a signed responses with the correct status Unknown here. CertId=" + ocpsCertId );
						}
						else
						{
							// a corresponding OCSP response was found
							CertOcspResp foundOcspRespEntry = foundOcspRespEntries.get( 0 );
							ocspRespDer = foundOcspRespEntry.getOcspResp();
							// A registry entry without stored DER is treated like a missing entry.
							if( null == ocspRespDer )
							{
								throw new SecSignerException( "Received an OCSP request for certificate that exists in the registry but for which there is no pre-produced OCSP response in the database. Will response with the status internalError since we cannot produce a signed responses with the correct status Unknown here. CertId=" + ocpsCertId );
							}
						}
					}
				}
			}
			catch( Exception e )
			{
				// Any exception from the processing above ends as an internalError response
				// instead of propagating.
				internalError = true;
				Logger.logWarning( "Failed to process the OCSP request: " + e );
				Logger.logException( e );
				if( null != signUnit )
				{
					// The unit of this request is closed, so that its clearance thread stops checking it.
					signUnit.close();
				}
			}
		}
		// malformedRequest takes precedence over internalError. Otherwise ocspRespDer must already
		// hold the fresh or stored DER.
		if( invalidRequest )
		{
			OcspResponse ocspResponse = new OcspResponse( OcspResponse.MALFORMED_REQUEST );
			ocspRespDer = ocspResponse.getEncoded();
		}
		else if( internalError )
		{
			OcspResponse ocspResponse = new OcspResponse( OcspResponse.INTERNAL_ERROR );
			ocspRespDer = ocspResponse.getEncoded();
		}
		else if( null == ocspRespDer )
		{
			// Each successful path above sets ocspRespDer; this throws instead of writing a
			// response without a body.
			throw new SecSignerException("ocspRespDer is null which should not have happened in the OCSP responder.");
		}
		// OCSP-level errors are still sent with HTTP 200; the OCSP status inside the DER carries
		// the outcome. Content-Length is the DER byte count.
		outputStream.write("HTTP/1.1 200 OK\r\n".getBytes( StandardCharsets.UTF_8 ) );
		outputStream.write("Connection: close\r\n".getBytes( StandardCharsets.UTF_8 ) );
		outputStream.write("Content-Type: application/ocsp-response\r\n".getBytes( StandardCharsets.UTF_8 ) );
		outputStream.write(("Content-Length: " + ocspRespDer.length+ "\r\n").getBytes( StandardCharsets.UTF_8 ) );
		outputStream.write("\r\n".getBytes( StandardCharsets.UTF_8 ) );
		outputStream.write( ocspRespDer );
		long millis = System.currentTimeMillis();
		// The elapsed time covers everything from the start of the constructor to the last byte
		// written.
		long delta = (millis - connectTime );
		Logger.logTrace("OCSP request in "+ delta+ " ms processed");
	}

	/**
	 * Writes an error response to the HTTP stream.
	 */
	private static void writeErrorResponse(OutputStream out, String errMsg)
	throws IOException
	{
		// No Content-Length is written, so the closed connection marks the end of the HTML body.
		out.write("HTTP/1.1 500 OCSP request could not be proceessed.\r\n".getBytes( StandardCharsets.UTF_8 ) );
		out.write("Connection: close\r\n".getBytes( StandardCharsets.UTF_8 ) );
		// One write holds the Content-Type header, the blank line that ends the headers, and the
		// opening HTML tags.
		out.write("Content-Type: text/html\r\n\r\n<HTML><BODY>\r\n".getBytes( StandardCharsets.UTF_8 ) );
		out.write((errMsg + "\r\n</BODY></HTML>").getBytes( StandardCharsets.UTF_8 ) );
	}	
}
