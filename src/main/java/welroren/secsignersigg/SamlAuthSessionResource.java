package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Handler for URI /rest/v1/SAMLAuthSession .
 * 
 */
public class SamlAuthSessionResource extends RestRequest
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doGet(final RequestContext context, final Connection connection) throws RestException
	{ 
		// Check that there's a session.
		if (session == null)
		{
			throw new RestException("Cannot query the SAML authentication state since there is no session based on a cookie.", 404);
		}

		// Make sure we have the REST defaults.
		if (isUsingRestDefaults() == false)
		{
			throw wrongParameterCount();
		}
		
		// The cast assumes every session reaching this endpoint is a SamlServerSession; any other
		// session type fails here with a ClassCastException, not with a RestException.
		final SamlServerSession samlSession = (SamlServerSession)session;
		
		final SamlAuthRequest samlRequest = samlSession.getProvider();
		
		final AuthSession authSession = session.getAuthSession();
		if (authSession == null)
		{
			throw new RestException("Cannot query the SAML authentication state since there is no authentication session.", 404);
		}
		final String idParam = getPathParam(0);
		// The path id must parse as a long, or parseLong throws NumberFormatException. A numeric
		// id that differs from the session's own auth session is refused with 404, so a caller can
		// only query the session tied to its cookie.
		if (authSession.getId() != Long.parseLong(idParam))
		{
			throw new RestException("Cannot query the SAML authentication state since the given authentication session id in url does not match the authentication session.", 404);
		}
				
		// Query the state of the authentication session.
				
		TransactionStatusResponse iamResponse;
		try
		{
			
			// Any failure of the state query is logged and reported to the client as 404, with the
			// cause's message appended.
			iamResponse = getMobileAuthService().getSessionState(authSession.getId(), getSessionOrgId());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			
			throw new RestException("Cannot get the state of SAML authentication session '"+authSession+"': "+e.getMessage(), 404, e);
		}

		final int status = iamResponse.getStatus();
		result = new HashMap<String, Object>();
		// Defaults to an empty string, so the response always carries a non-null
		// "secsignidusername" even when the service returns no status text.
		String userName = "";
		if (iamResponse.getStatusText()!=null){
			userName = iamResponse.getStatusText();
		}
		
		// Of the listed states, only status 3 triggers any work below. The others, and any
		// unlisted state, go straight to building the response.
		if ((status == 3) ||
				(status == 2) ||
				(status == 4) ||
				(status == 5) ||
				(status == 6) ||
				(status == 8))
		{
			if (status == 3){
				
				// link the SecSign ID to the LDAP user if required
				if (samlRequest.isLdapLinkRequired()){
					// link to ldap user
					try
					{
						// LDAP linking happens before the session flags are changed. If linking
						// fails, the request aborts and the session keeps its previous flags.
						samlSession.getProvider().linkToLdapUser(userName, context, getIdentityProvider(), connection);
					}
					catch (BoException | SecSignerException | SQLException e)
					{
						Logger.logException(e);
						String msg= "Could not link the existing secSignID: "+ userName +" with the LDAP user: " + samlSession.getProviderName();
						
						Logger.logError(msg + ": " +e.getMessage());
						throw new RestException(msg);
					}
				}
				
				// set session flag
				
				if (samlSession.isAuthenticated()){
					// While the attempt count differs from the provider's limit, the session stays
					// authenticated. Once the limit is reached, the authenticated flag is cleared,
					// the count is copied into the provider, and the session is overridden.
					if (samlSession.getAttemptCount() != samlRequest.getAttemptLimit()){
						result.put("changeAuthMethod", Boolean.TRUE);
					} else {
						result.put("changeAuthMethod", Boolean.FALSE);
						samlSession.setAuthenticated(false);
						samlRequest.setAttemptCount(samlSession.getAttemptCount());
						
						samlSession.setSessionOverride(true);
					}
				} else{
					samlSession.setSessionOverride(true);
				}
				
				// get the username of the secsignId
				String secSignIdUserName = iamResponse.getStatusText();
				
				if (null != secSignIdUserName){
					// The status text is logged and stored as the alias's real user name only when
					// it is present.
					Logger.logInfo("The actual user name of the SAML SecSign ID alias '"+session.getAuthSession().getSecSignId()+"' is '"+secSignIdUserName+"'.");
					session.getAuthSession().setSecSignId(secSignIdUserName);
				}
			}
		}

		// All is good, the transaction is still pending, or it just terminated
		// as needed, or the user is now marked as being (still) authenticated.
		// Inform the user about the outcome.		
		
		// The raw numeric state is returned unchanged, so clients must interpret the same state
		// codes.
		result.put("authsessionstate", status);
		result.put("secsignidusername", userName);
		
	}
	
	 /** {@inheritDoc} */
    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException{
    	// Check that there's a session.
		if (session == null)
		{
			throw new RestException("Cannot query the SAML authentication state since there is no session based on a cookie.", 404);
		}
		// Make sure we do NOT have the REST defaults.
		if (isUsingRestDefaults())
		{
			throw wrongParameterCount();
		}
		
		// Get the username from the HTTP request body.
		String username = getFirstParamValue(new String[]{"secsignid"});
		
			
		// Get the password from the HTTP request body.
		final String password = getFirstParamValue(new String[]{"password"});
		
		// Get the otp from the HTTP request body.
		final String otp = getFirstParamValue(new String[]{"otp"});
		
		// Get the type from the HTTP request body.
		final String type = getFirstParamValue(new String[]{"type"});
		// Any "type" value, even an empty string, switches the request to the FIDO path.
		boolean fido = false;
		if (type != null){
			fido = true;
		}

		boolean success = false;

		// A user name is mandatory, plus at least one of password, OTP, or FIDO type. Otherwise
		// the request is rejected with 400.
		if ((null == username) || ((password == null) && (otp == null) && (fido == false)))
		{
			throw new RestException("Password is wrong", 400);
		}

		if ((session instanceof SamlServerSession) == true)
		{
			final SamlServerSession samlSession = (SamlServerSession)session;
			
			final SamlAuthRequest samlRequest = samlSession.getProvider();
			
			// Without an OTP, the request only proceeds if the provider allows FIDO.
			if ((otp == null) && (samlRequest.isFidoEnabled() == false))
			{
				throw new RestException("Password is wrong", 400);
			}
			if ((samlRequest.isOtpRequired() == true) && (otp == null))
			{
				throw new RestException("OTP is wrong", 400);
			}
		
			// Check the one-time password.
			if (samlRequest.isOtpRequired() == true)
			{
				if ((null == otp) || otp.isEmpty())
				{
					throw new RestException(CertificateMessages.getMessageForLanguage(getLocale(), 50004031), 500);
				}
						
				// get secsignID
				 SecSignID secsignId = getSecSignId(username, context, connection);
				
				// Try TOTP
				if (samlRequest.isTotpEnabled() == true)
				{
					try
					{	
						String serverBaseUrl = getServerBaseUrl();
						// The base URL is cut to its first 255 characters before it is passed to
						// TOTP validation.
						if (serverBaseUrl.length() > 255){
							serverBaseUrl = serverBaseUrl.substring(0, 255);
						}
	
						InetAddress remoteHostAddress = getRemoteAddress();
						// When the remote address is unknown, null is passed as the remote token
						// instead of failing.
						String remoteToken = remoteHostAddress != null ? remoteHostAddress.getHostAddress() : null;
						 String userAgent = getRequest().getUserAgent();
						 success = getMobileAuthService().verifyTotp(secsignId, otp, remoteToken, serverBaseUrl, userAgent, getOrgIdOrDefault(), connection);
						 // After a successful TOTP check, the entered name is replaced by the
						 // SecSign ID's own user name. The response and the LDAP link then use
						 // that name.
						 if (success){
	   							// use the user name of the SecSign ID
	   							username = secsignId.getUserName();
	   							
	   						}
					}
					catch (Exception e)
					{
						Logger.logExceptionWithMessage(e, "Cannot validate TOTP: " + e.getMessage());
						throw new RestException(e.getMessage(), 500);
					}
				}
	
				if ((success == false) && (samlRequest.isMailOtpEnabled() == true))
				{
					// get email address to which the transcription code should be send to
					SecSignIdBL sls2Bl = new SecSignIdBL(context, getIdentityProvider());
					
					String emailAddress= null;
					
					// With an attempt count of 4 on an authenticated session, the address comes
					// from the session's eID response rather than from the stored profile.
					if (samlSession.isAuthenticated() && samlSession.getAttemptCount() == 4){
						//eId used -> as we want to validate now the user entered email, we have to take the email entered in the login.
						emailAddress = samlSession.getEidResponse();
					} else {
						// here you enter anyway the mail
						emailAddress = sls2Bl.getEmailAddress(secsignId, connection);
					}
					
					// Check the mail based TOTP.
					try
					{		
						// This assignment runs only when no TOTP check succeeded, so a valid
						// TOTP result is kept.
						success = getMobileAuthService().verifyEmailOtp(emailAddress, otp, getSessionOrgId(), connection);
					}
					catch (AuthSessionException | RestException e)
					{
						Logger.logExceptionWithMessage(e, "Cannot validate Mail-OTP: " + e.getMessage());
						throw new RestException(e.getMessage(), 500);
					}
					
					if (success){
						
						if (samlSession.isAuthenticated()){
							if (samlSession.getAttemptCount() != 4){
								result.put("changeAuthMethod", Boolean.TRUE);
							} else {
								result.put("changeAuthMethod", Boolean.FALSE);
								samlSession.setAuthenticated(false);
								
								try
								{
									// The profile's email is updated only after a successful mail
									// OTP on an authenticated session whose attempt count is 4.
									sls2Bl.updateEmail(secsignId, emailAddress, connection);
								}
								catch (BoException e)
								{
									String msg = "Cannot assign email adress to SecSignId profile! - " + e.getMessage();
									Logger.logExceptionWithMessage(e, msg);
									throw new RestException(msg, 500);
								}
							}
						} 
						
						
					}
					
					
				}
			} else if (samlRequest.isFidoEnabled() == true){
				
				// FIDO is used only when no OTP is required, so OTP takes precedence when a
				// provider enables both.
				success = completeFidoStep(context, connection, username);
				
			} 
			
			// The user name is put into the result before the success check, so it reflects any
			// replacement made by TOTP.
			result.put("secsignidusername", username);
			
			if (success == true)
			{
				
				if (samlRequest.isLdapLinkRequired()){
					// link to ldap user
					try
					{
						samlRequest.linkToLdapUser(username, context, getIdentityProvider(), connection);
					}
					catch (BoException | SecSignerException | SQLException e)
					{
						Logger.logException(e);
						String msg= "Could not link the existing secSignID: "+ username +" with the LDAP user: " + samlSession.getProviderName();
						Logger.logError(msg + ": " +e.getMessage());
						// Unlike the GET path, a linking failure here is rethrown as an
						// SQLException carrying only the message.
						throw new SQLException(msg);
					}
				}
				
				// set session flag
				
				if (samlSession.isAuthenticated()){
					if (samlSession.getAttemptCount() != samlRequest.getAttemptLimit()){
						result.put("changeAuthMethod", Boolean.TRUE);
					} else {
						result.put("changeAuthMethod", Boolean.FALSE);
						samlSession.setAuthenticated(false);
						samlRequest.setAttemptCount(samlSession.getAttemptCount());
						
						samlSession.setSessionOverride(true);
					}
				} else{
					samlSession.setSessionOverride(true);
				}
					
				result.put("success", Boolean.TRUE);
			
			}
			else
			{
				// Every unsuccessful check ends in 401 with a localized message, whichever method
				// was used.
				throw new RestException(CertificateMessages.getMessageForLanguage(getLocale(), 50004020), 401);
			}
		} 
		else{
			Logger.logError("rest/v1/SAMLAuthSession was called without using a SAMLSession.");
			throw new RestException("Internal error. Please restart the login process.", 400);
		}
			
        
    }

	/**
	 * @param context the request context
	 * @param connection the database connection
	 * @param username the entered SecSign ID
	 * @return a boolean value indicating if the FIDO step was successful.
	 * @throws RestException
	 */
	private final boolean completeFidoStep(final RequestContext context,
			final Connection connection, String username)
			throws SecResultException
	{
		// get secsignID
		final SecSignID secsignId = getSecSignId(username, context, connection);
		
		// The "type" value selects the ceremony ("authenticate" or "register"), compared
		// case-insensitively.
		final String fido = getFirstParamValue(new String[]{"type"});
		
		if ("authenticate".equalsIgnoreCase(fido)){
		
			// read the authentication data returned by the client
			final String credentialId = getFirstParamValue(new String[]{"credentialId"});
			
			final String clientDataJSON = getFirstParamValue(new String[]{"clientDataJSON"});
			
			final String authenticatorDataB64 = getFirstParamValue(new String[]{"authenticatorDataBase64"});
			
			final String signatureB64 = getFirstParamValue(new String[]{"signatureBase64"});
				
			final String userHandle = getFirstParamValue(new String[]{"userHandleBase64"});
			
			// The user handle is optional. The other four values are required, and if any is
			// missing the process is finished and false is returned without an error.
			if (credentialId == null || clientDataJSON == null || authenticatorDataB64 == null || signatureB64 == null){
				afterProcess(context, connection);
				return false;
			}
			
			try
			{
				// Any exception from the ceremony is logged and replaced by a generic
				// RestException, so the client never sees the cause.
				FidoCeremonyService.finishAuthentication(secsignId, credentialId, clientDataJSON, authenticatorDataB64, signatureB64, userHandle, 
						new FidoCredentialService(
												context, 
												getIdentityProvider()),
												connection);
				return true;
				
			}
			catch (Exception e)
			{
				String msg = "Could not complete FIDO authentication.";
				Logger.logException(e);
				throw new RestException(msg);
			}
			
		} else if ("register".equalsIgnoreCase(fido)){
			
			final String credentialId = getFirstParamValue(new String[]{"credentialId"});
			
			final String clientDataJSON = getFirstParamValue(new String[]{"clientDataJSON"});
			
			final String attestDataB64 = getFirstParamValue(new String[]{"attestationObjectBase64"});
			
			if (credentialId == null || clientDataJSON == null || attestDataB64 == null){
				afterProcess(context, connection);
				return false;
			}
			
			try
			{
				FidoCeremonyService.finishRegistration(secsignId, credentialId, clientDataJSON, attestDataB64, 
						new FidoCredentialService(
												context,
												getIdentityProvider()),
												connection);
				return true;
				
			}
			catch (Exception e)
			{
				String msg = "Could not complete FIDO registration.";
				Logger.logException(e);
				throw new RestException(msg);
			}
		} else {
			// finish process
			afterProcess(context, connection);
		}
		// Reached only for an unknown type, after afterProcess has run.
		return false;

	}
			
    /** {@inheritDoc} */
    @Override
    protected void doDelete(RequestContext context, Connection connection) throws RestException{
            throw methodNotAllowed();
    }

    /** {@inheritDoc} */
    @Override
    protected Set<Integer> allowedMethods(){
            return methodsGetPost;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder createHtml()
	{
		throw new IllegalStateException("SAMLAuthSession REST call does not have an HTML template.");
    }


}
