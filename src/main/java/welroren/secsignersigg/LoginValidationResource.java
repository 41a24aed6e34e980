/*
 * Checks a user's password over REST and reports the outcome as the boolean "pwdcorrect" in the
 * shared result map. doPost collects the username, password, organization id and an optional LDAP
 * server id, then calls checkPassword. checkPassword either picks one LDAP connector or uses the
 * local user table to verify the password, and for LDAP it may also require group membership. If a
 * local user record exists and session touching is on, it then updates the last login time and
 * writes a usage entry through logAuthentication. GET and DELETE requests end in methodNotAllowed.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

public class LoginValidationResource extends RestRequest
{
	@Override
	protected void doGet( RequestContext requestContext, Connection conn ) throws SecResultException
	{
		throw methodNotAllowed();
	}


	@Override
	protected void doPost( RequestContext requestContext, Connection conn ) throws SecResultException
	{
		String username;
		// With exactly one path parameter the username comes from the URL. With any other count,
		// zero or several, it falls back to the "secsignid" request parameter.
		if( getPathParamCount() == 1)
		{
			username = getPathParam(0);
			Logger.logTrace( "Try to validate password/login user '" + username + "' specified in REST url." );
		}
		else
		{
			username = getFirstParamValue( new String[] { "secsignid" } );
			Logger.logTrace( "Try to validate password/login user '" + username + "' specified in request parameter." );
		}
		Long orgId;
		// Without a user session the organization id comes from getOrgId3 instead of getSessionOrgId.
		if( permissionChecker != null )
		{
			orgId = getSessionOrgId();
		}
		else
		{
			orgId = getOrgId();
		}

		// pwdcorrect is preset to false so that the early returns for a missing username or
		// password still leave a definite answer next to the error text.
		result.put( "pwdcorrect", Boolean.FALSE );
		if( StringUtil.isNullOrEmpty( username ) )
		{
			Logger.logError( "Could not validate user password as no username is given for request " + getResourcePath() );
			result.put( "error", "No username/SecSign ID given." );
			return;
		}

		String password = getFirstParamValue( new String[] { "password" } );
		if( StringUtil.isNullOrEmpty( password ) )
		{
			Logger.logError( "Could not validate user password as no password is given for request " + getResourcePath() );
			// A missing password is reported with the same text as a wrong one.
			result.put( "error", "The entered password is wrong." );
			return;
		}

		// If an LDAP server ID is given, use that LDAP server to validate the password.
		String ldapServerIdString = getFirstParamValue( new String[] { "ldapserverid" } );

		// An absent or empty ldapserverid becomes null, which lets checkPassword search LDAP
		// servers by use case. A non-numeric value makes Long.valueOf throw before any check runs.
		// The fixed flags select the REST use case, skip session LDAP pinning and always record
		// the attempt.
		boolean pwCorrect = checkPassword( username, password, orgId, false, false, StringUtil.isNullOrEmpty( ldapServerIdString ) ? null : Long.valueOf( ldapServerIdString ), true, requestContext, conn );
		result.put( "pwdcorrect", pwCorrect );
	}


	/**
	 * Returns true only when the password is verified and, on the LDAP path, any configured group
	 * check passes. LDAP lookup problems return false at once. Errors during verification and
	 * logging are logged and turned into false or ignored rather than rethrown.
	 */
	public boolean checkPassword( String username, String password, Long orgId, boolean dashboardLogin, boolean autoLogoutDisabled, Long ldapServerId, boolean touchSessionEnabled, RequestContext requestContext, Connection conn ) throws SecResultException
	{
		// The time is taken once so that touchSession and the usage log entry carry the same
		// timestamp.
		Date lastLoginTime = new Date();

		boolean check4Ldap = true;
		boolean pwResult = false;
		// For a session that authenticated through an LDAP directory with autoLogoutDisabled, the
		// session's server decides: no server id in the session means the local table is used, and
		// a different requested id fails. Otherwise the session's id replaces the parameter.
		// Example: session server 5 and requested 7 gives false; requested null uses 5.
		if( autoLogoutDisabled && permissionChecker != null && permissionChecker.getLdapDirectory() != null )
		{
			if( permissionChecker.getLdapServerId() == null )
			{
				check4Ldap = false;
			}
			else
			{
				if( ldapServerId != null && !ldapServerId.equals( permissionChecker.getLdapServerId() ) )
				{
					Logger.logError( "The user session authenticated as LDAP server with ID '" + permissionChecker.getLdapServerId() + "' but user password now shall be checked using LDAP server with ID '" + ldapServerId + "'." );
					return false;
				}
				ldapServerId = permissionChecker.getLdapServerId();
			}
		}
		SecSignIdManager mobileAuthService = getMobileAuthService();

		LdapConnector ldapConnector = null;
		if( check4Ldap )
		{
			// The use-case code is 3 for dashboard logins and 10 otherwise. The matching name is
			// only used in log text.
			int ldapUseCase = dashboardLogin ? 3 : 10;
			String useCaseName = dashboardLogin ? "dashboard-login" : "REST-login";

			ExtLdapDirService extLdapdirService = new ExtLdapDirService( requestContext, null );
			if( null != ldapServerId )
			{
				Logger.logTrace( "Using the specified LDAP server with ID " + ldapServerId + " to check the given user's password." );
				try
				{
					ldapConnector = extLdapdirService.getConnectorById( ldapServerId, orgId, true, conn );
				}
				catch( Exception e )
				{
					Logger.logError( "Could not look up the specified LDAP server with ID " + ldapServerId + " to check the given user's password: " + e.getMessage() );
					Logger.logException( e );
					return false;
				}
				// If an LDAP server ID is specified, it must be usable in this use case
				try
				{
					// A server that is named explicitly must also be enabled for this use case.
					// Otherwise the result is false, with no fallback to the local table.
					if( !isLdapConfiguredForUseCase( ldapConnector.getExtLdapDirId(), ldapUseCase, conn ) )
					{
						Logger.logError( "The specified LDAP server with ID " + ldapServerId + " is not configured for the use case " + useCaseName + " to check the given user's password." );
						return false;
					}
				}
				catch( Exception e )
				{
					Logger.logError( "Could not check if the specified LDAP server with ID " + ldapServerId + " is configured for the use case " + useCaseName + " to check the given user's password: " + e.getMessage() );
					Logger.logException( e );
					return false;
				}
			}
			else
			{
				Logger.logTrace( "Looking up an LDAP server for the use case " + useCaseName + " to check the given user's password." );
				List connList;
				try
				{
					connList = extLdapdirService.getConnectorsForUseCase( ldapUseCase, orgId, conn );
				}
				catch( Exception e )
				{
					Logger.logError( "Could not look up an LDAP server for the use case " + useCaseName + " to check the given user's password: " + e.getMessage() );
					Logger.logException( e );
					return false;
				}
				// Only a single match is used. Zero matches fall through to the local table, and
				// two or more are ambiguous and return false. Example: two servers and no
				// ldapserverid gives false.
				int connCount = null == connList ? 0 : connList.size();
				if( connCount < 1 )
				{
					Logger.logTrace( "No LDAP server configured for the use case " + useCaseName + ". Will check the given user's password with the local database." );
				}
				else if( connCount > 1 )
				{
					Logger.logError( connCount + " LDAP servers configured for the use case " + useCaseName + ". A specific LDAP server ID needs to be specified in the request to check the given user's password then." );
					return false;
				}
				else
				{
					ldapConnector = (LdapConnector) connList.get( 0 );
				}
			}
		}
		SecSignID secSignIdBo = null;
		// Local path. An unknown username returns false without any log entry. If the auth service
		// is null, pwResult stays false but the user record is kept, so a failure event can still
		// be recorded below.
		if( ldapConnector == null )
		{
			// check using builtin users table
			try
			{
				secSignIdBo = getSecSignId( username, false, requestContext, conn );
				if( secSignIdBo == null )
				{
					Logger.logError( "No SecSignID with username '" + username + "' to verify password for request " + getResourcePath() );
					return false;
				}
				if( mobileAuthService != null )
				{
					pwResult = mobileAuthService.authenticatePassword( secSignIdBo, password, getClientAddress(), getRequest().getUserAgent(), false, false, false, true, null, conn );
				}
				else
				{
					Logger.logError( "Cannot verify password of user '" + username + "' as MobileAuthenticationService instance is null." );
				}
			}
			catch( Exception e )
			{
				Logger.logError( "Cannot verify password of user '" + username + "': " + e.getMessage() );
				Logger.logException( e );
			}
		}
		else
		{
			String remoteUserId = username;
			// check using ldap
			try
			{
				// validatePassword returns the user's DN on success and signals failure by
				// throwing, so reaching the next line means the password was accepted.
				String userDn = ldapConnector.validatePassword( remoteUserId, password );
				Logger.logTrace( "LDAP password of user '" + remoteUserId + "' is correct." );
				pwResult = true;
				// check groups as well
				String[] authGroupList = ldapConnector.getGroupSearchAttributes();
				// Groups are checked only when the connector lists group search attributes. An
				// exception from isUserInGroups is logged and counts as not a member, which turns
				// pwResult back to false.
				if( authGroupList != null && authGroupList.length > 0 )
				{
					boolean isGroup = false;
					try
					{
						isGroup = ldapConnector.isUserInGroups( remoteUserId, userDn, authGroupList );
					}
					catch( SecSignerException e )
					{
						Logger.logException( e );
					}
					if( !isGroup )
					{
						Logger.logWarning( "The ldap login was successful for PasswordAuthenticator, but user is not a member if LDAP user groups " + Arrays.toString( authGroupList ) + ". Therefor cannot login user '" + remoteUserId + "'" );
						pwResult = false;
					}
				}
			}
			catch( Exception e )
			{
				Logger.logError( "LDAP password of user '" + remoteUserId + "' is not correct: " + e.getMessage() );
				Logger.logException( e );
				pwResult = false;
			}
			try
			{
				// The local record is fetched whatever the LDAP outcome, only for the bookkeeping
				// below. An LDAP user without a local record gets no last-login update and no log
				// entry.
				secSignIdBo = getSecSignId( remoteUserId, false, requestContext, conn );
			}
			catch( Exception e )
			{
				Logger.logException( e );
			}
		}

		// Update last login and add an authentications table entry, if session touching is enabled
		if( secSignIdBo != null )
		{
			// The last login time is written whether or not the password was correct.
			if( touchSessionEnabled )
			{
				if( mobileAuthService != null )
				{
					try
					{
						mobileAuthService.touchSession( secSignIdBo.getUserIdId(), lastLoginTime, conn );
					}
					catch( AuthSessionException e )
					{
						Logger.logError( "Cannot update user last login field in database: " + e.getMessage() );
					}
				}
				else
				{
					Logger.logError( "Cannot update last login info of user '" + username + "' as MobileAuthenticationService instance is null." );
				}
				// Table entry
				try
				{
					// select type of message
					int eventcode;
					// Event code 28 is stored for a correct password and 29 for a wrong one.
					if( pwResult )
					{
						eventcode = 28;
					}
					else
					{
						eventcode = 29;
					}
					logAuthentication( secSignIdBo, lastLoginTime, eventcode, requestContext, conn );
				}
				catch( Exception e )
				{
					Logger.logExceptionWithMessage( e, "Could not update the secsign id use table: " + e.getMessage() );
				}
			}
		}
		return pwResult;
	}


	@Override
	protected void doDelete( RequestContext requestContext, Connection conn ) throws SecResultException
	{
		throw methodNotAllowed();
	}


	/**
	 * Builds one usage record from the shared timestamp, the organization base URL, the client
	 * address and the user agent, and inserts it. The same client address fills both the service
	 * and browser IP fields. Any failure becomes a SecResultException with status 500.
	 */
	private final void logAuthentication( SecSignID secSignIdBo, Date lastLoginTime, int type, RequestContext requestContext, Connection conn ) throws SecResultException
	{
		SecSignIdUseBL sigUseBL = new SecSignIdUseBL( requestContext, getIdentityProvider() );
		sigUseBL.setTimestamp( lastLoginTime );
		String service = OrgConfigDao.getBaseUrl(getOrgIdOrDefault());
		// Caps the stored URL at 255 characters. Example: a 300-character base URL keeps its first
		// 255.
		if( service.length() > 255 )
		{
			service = service.substring( 0, 255 );
		}

		try
		{
			InetAddress ipAddr = getClientAddress();
			InetAddress remoteAddr = ipAddr;

			String userAgent = getRequest().getUserAgent();

			SecSignIDUse logUse = new SecSignIDUse();
			logUse.setSecSignIdId( secSignIdBo.getId() );
			logUse.setSecSignIDUseTypeId( Long.valueOf( type ) );
			logUse.setServiceIpAddr( ipAddr == null ? null : ipAddr.getHostAddress() );
			logUse.setServiceStatedAddr( service );
			logUse.setServiceType( "SecSign ID REST" );
			logUse.setPluginName( "SecSign ID Server" );
			logUse.setBrowserIpAddr( remoteAddr == null ? null : remoteAddr.getHostAddress() );
			logUse.setBrowserUserAgent( userAgent );

			sigUseBL.insert( logUse, conn );
		}
		catch( BoException e )
		{
			String errMsg = "Could not log the new authentication session / login attempt in the database: " + e.getMessage();
			Logger.logExceptionWithMessage( e, errMsg + ": " + e.getMessage() + " " + e.getErrorMessage() );
			throw new SecResultException( errMsg, 500 );
		}
		catch( Exception e )
		{
			throw new SecResultException( "Could not log the new authentication session / login attempt in the database: " + e.getMessage(), 500 );
		}
	}


	@Override
	public StringBuilder createHtml()
	{
		// This resource has no HTML view.
		return null;
	}


	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}
}
