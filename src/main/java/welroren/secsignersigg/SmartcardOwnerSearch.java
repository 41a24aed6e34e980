package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.IdProfile;

/**
 * This class searches for users for which a smartcard can be created.
 */
public abstract class SmartcardOwnerSearch extends RestRequest
{
	/** The attributes of the local users that the sought name is matched against: the user name alone ... */
	private static final String[] ALL_STATUS_IDS = {"userName"};
	/** ... or also the first and last name and the e-mail address. */
	private static final String[] DEFAULT_STATUS_IDS = {"userName", "firstName", "lastName", "emailAddress"};

	/**
	 * 
	 * @return the token that was given to the servlet to start the web-based renew process of a smartcard
	 */
	protected String getRenewalAuthCode() 
	{
		// A value from the parsed parameters takes precedence; the raw servlet request parameter
		// is only a fallback when that lookup returns null.
		String result = getFirstParamValue("renewalAuthCode");
		if(null == result)
			result = getRequest().getStringParameter("renewalAuthCode");
		return result;
	}
	
	/**
	 * 
	 * @return the token that was given to the servlet to start the web-based SoftKey download
	 */
	protected String getSoftkeyDownloadAuthCode() 
	{
		// As with the renewal code, the parsed parameter wins and the raw request parameter is
		// only consulted when it is null.
		String result = getFirstParamValue("softkeyDownloadAuthCode");
		if(null == result)
			result = getRequest().getStringParameter("softkeyDownloadAuthCode");
		return result;
	}

	@Override
	public boolean isAuthenticated()
	{
		// A null session always counts as not logged in, whatever its type would have been.
		if(session != null) {
			// these session types count as logged in without a regular login
			if(session.getSessionType() == 13 || session.getSessionType() == 22)
					return true;
			return session.isLoggedIn();
		}
		return false;
	}
	
	
	/**
	 * Recreate the session for the web-based smartcard renewal or Soft-Key download
	 * from the authentication code passed with the request.
	 *
	 * @param context A database request context
	 * @param connection A database connection Object
	 * @throws SecResultException
	 */
	protected void loginByAuthCode(RequestContext context, Connection connection) throws SecResultException {
		// Both codes are read, but the renewal code wins: the SoftKey code is only looked at when
		// no renewal code was passed.
		final String renewalCode = getRenewalAuthCode();
		final String keyCode = getSoftkeyDownloadAuthCode();
		if(renewalCode != null) {
			if(session != null) {
				// A renewal session for a different code is dropped and rebuilt from the new code,
				// while any other kind of existing session aborts with 409 instead of being
				// replaced.
				if(session instanceof SmartcardRenewalServerSession) {
					SmartcardRenewalServerSession renewSession = (SmartcardRenewalServerSession)session;
					if(!renewSession.getLabel().equals(renewalCode)) {
						session = null;
					}
				} else {
					throw new SecResultException("You must logout first to process the external smartcard renewal request", 409, getFullPath());
				}
			}
			if(session == null) {
				// Only reached with no usable session, so a matching renewal session is reused and
				// not resolved again from the token store.
				session = startSession(TokenGenerator.getInstance().lookUpTicket(renewalCode, connection));
			}
		} else if(keyCode != null) {
			if(session != null) {
				// Mirrors the renewal branch: a session with another ticket is discarded, any
				// other session type is rejected with 409.
				if(session instanceof SoftkeyDownloadSession) {
					SoftkeyDownloadSession keySession = (SoftkeyDownloadSession)session;
					if(!keySession.getTicket().equals(keyCode)) {
						session = null;
					}
				} else {
					throw new SecResultException("You must logout first to process the external sotkey download request", 409, getFullPath());
				}
			}
			if(session == null) {
				session = startSession(SoftkeyDownloadTicketStore.getInstance().resolveSession(keyCode, connection));
			}
		}
	}

	/**
	 * Look for users that match a search key in the local database and in the LDAP directories
	 * in which the session user may search.
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 */
	protected Map<String, Object> searchSmartcardOwners(RequestContext context, Connection connection) throws SecResultException {
		String soughtName = getFirstParamValue("name");
		// An empty or missing search name yields an empty result without touching the database or
		// LDAP.
		if(StringUtil.isNullOrEmpty(soughtName)) {
			return new HashMap<String, Object>();
		}
		String column = getFirstParamValue("sortByColumn");
		boolean sortDefault = StringUtil.isNullOrEmpty(column);
		// A missing parameter gives null, which is treated as false when passed on below.
		Boolean disableCheck = //whether users disabled in the Active Directory are rejected
				getBooleanParameter("forbidRevokedLdapUser");

		RegistAuthManager ravm = new RegistAuthManager(context, null);
		List<Long> ldapList;
		try
		{
			ldapList =	ravm.findLdapDirectoriesForRegAuth(getSessionUserIdId(), getSessionOrgId(), session, connection);
		} 
		catch (Exception e)
		{
			throw new SecResultException("Could not look up the LDAP directories in which the registration authorities of whose administrator user groups the session user is member may search: " + e.getMessage(), 500);
		}

		Logger.logTrace("The session user may search in the following LDAP directories to issue certificates: " + ldapList);
		
		// A session user without any LDAP directory is rejected with 400 even when matching local
		// users exist, so the local database is never searched alone from here.
		if(null != ldapList && !ldapList.isEmpty()) {
			// Exact username and user-id matching, and group filtering, are always on for this
			// entry point; only sorting and the disabled check come from the request.
			Map<String, Object> resultMap = collectSmartcardOwners(soughtName, true, true, column, sortDefault, Boolean.TRUE.equals(disableCheck), true, context, ldapList, connection);
			return resultMap; 
		} else {
			throw new SecResultException("Cannot search the intended smartcard owner '" + soughtName + "' since the current user is not assigned to the administrator user group of any registration auhority that may search at any LDAP server.", 400);
		}
	}

	/**
	 * Search both the local database and the given LDAP directories for candidate users for which a smartcard will be generated.
	 * 
	 * @param soughtName
	 * @param exactUsername
	 * @param exactUserId
	 * @param column
	 * @param sortDefault
	 * @param disableCheck
	 * @param filterGroups
	 * @param context
	 * @param ldapList
	 * @param connection
	 * @return
	 * @throws SecResultException
	 */
	protected Map<String, Object> collectSmartcardOwners(String soughtName, boolean exactUsername, boolean exactUserId, String column,
			boolean sortDefault, boolean disableCheck, boolean filterGroups, RequestContext context, List<Long> ldapList, Connection connection) throws SecResultException {
		
		// Results are keyed by username, so an LDAP hit with the same username as a local hit
		// replaces the local entry; insertion order is kept for the unsorted case.
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		List<GenericUserGroup> userGroups = null;

		RegistAuthManager ravm = new RegistAuthManager(context, null);
		final Map<Long, DirectoryUserGroup> groupMap;
		//If the session user is allowed to create and issue certificates only to members of certain user groups, only users from those allowed lists will be selected.
		if(filterGroups) {
			try
			{
				userGroups =	ravm.findUserGroupsForRegAuth(getSessionUserIdId(), getSessionOrgId(), session, connection);
			} 
			catch (Exception e)
			{
				Logger.logException(e);
				throw new SecResultException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: " + e.getMessage(), 500);
			}
			Logger.logVerbose("The session user is allowed to issue certificates to members of the usergroups: " + userGroups);

		
			Set<DirectoryUserGroup> directoryGroups;
			try
			{
				directoryGroups = DirectoryServiceManager.create(session, getSessionOrgId()).enableAllServices().getGenericGroups(connection, true);
			} 
			catch (SecSignerException e)
			{
				throw new SecResultException("Could not instantiate the directory services to search users to issue certificates for them: " + e.getMessage(), 500);
			}
			// Directory groups without a reference ID are left out of the map; a generic group
			// that maps to such a group then fails the membership check below with 500.
			groupMap = new HashMap<Long, DirectoryUserGroup>();
			for(final DirectoryUserGroup udug : directoryGroups)
				udug.getReferenceId().ifPresent((id) -> groupMap.put(id, udug));
		} else {
			groupMap = null;
		}
		
		
		
		SecSignIdUseSearch userSearch = new SecSignIdUseSearch(context, getIdentityProvider());

		IdProfileDao profDao = new IdProfileDao(context, getIdentityProvider());
		try
		{
			// At most 150 local users are fetched; exact username matching widens the search to
			// all statuses instead of the default ones.
			List<AllSecSignIDUse> userIds = userSearch.searchAllUsers(soughtName, exactUserId, exactUsername? ALL_STATUS_IDS : DEFAULT_STATUS_IDS, column, true, 150L, getSessionOrgId(), connection);
			for(final AllSecSignIDUse sidu : userIds) {
				final String soughtUsername = sidu.getUserName();
				
				boolean sessionUserMayCreateSmartcardsForUser = false;
				// One membership match is enough; a single generic group without a matching
				// directory group aborts the whole search rather than skipping that group.
				if(filterGroups) {
					//Check if the current user is member of one of user groups whose members the session user is allowed to issue smartcards to.
					fill_loop:
					for(GenericUserGroup sgug : userGroups) {
						DirectoryUserGroup dirGroup = groupMap.get(sgug.getReferenceId());
						if(null != dirGroup) 
						{
							if(dirGroup.checkMembership(soughtUsername, null, connection)) {
								sessionUserMayCreateSmartcardsForUser = true;
								break fill_loop;
							}
						}
						else {
							// This exception is wrapped by the catch below into a server error, so
							// callers see the wrapped message, not a plain 500.
							throw new SecResultException("Could not check if the matching local user '" + soughtUsername + "', '" + sidu.getEmailAddress() + " is member of the generic user group " + sgug.getReferenceId() + " since there is no directory service group for it.", 500);
						}
					}
				} else {
					sessionUserMayCreateSmartcardsForUser = true;
				}
				// With filterGroups false the flag is always true, so the second operand only
				// restates that filtering is on.
				if(!sessionUserMayCreateSmartcardsForUser && filterGroups) {
					Logger.logTrace("The matching local user '" + soughtUsername + "', '" + sidu.getEmailAddress() + "' is not member of any user group for which the session user can issue certificates and will not be presented to him.");
					continue;
				}
				// The profile is assumed to exist; a null result would fail inside the surrounding
				// try and surface as a server error.
				IdProfile prof = profDao.findByUserIdId(sidu.getUserIdId(), connection);
				//We have found a local user whom we may present to the session user as a suggestion to create a smartcard for him.
				Map<String, Object> userJson = UserSearchHandler.buildUserEntry(false, soughtUsername, prof.getFirstName() + " " + prof.getLastName(), prof);
				
				resultMap.put(sidu.getUserName(), userJson);
				Logger.logTrace("Found matching user '" + soughtUsername + "', '" + prof.getFirstName() + "', '" + prof.getLastName() + "', '" + sidu.getEmailAddress() + "' in SecPKI's database to create a smartcard for the user.");
			}
		}
		catch (Exception e)
		{
			// Any failure while checking local users, including group lookups, ends the whole
			// search before the LDAP directories are queried.
			throw internalError("Cannot search for SecSign ID '"+soughtName+"' in the database to create a smartcard for the user: " + e.getMessage(), e);
		}

		
		for(Long ldapID : ldapList)
		{
			// A null list means the connector could not be obtained; that directory is skipped and
			// the search continues with the next one.
			List<OAuthUserData> udList = searchLdapUsersForOwner(soughtName, ldapID, exactUsername, context, connection);
			if(udList != null)
			{
				for(OAuthUserData fullUd : udList)
				{
					// The disabled check uses each found user's name; a disabled user is left out
					// of the result.
					if(disableCheck) {
						String foundUsername = LdapConnector.firstAttribute(fullUd.getClaims().get(fullUd.getLoginName()), fullUd.getLoginName());
						if(isUserDisabledInActiveDirectory(foundUsername, ldapID, connection)) {
							Logger.logTrace("A smartcard for the owner username '" + foundUsername + "' cannot be issued since the user is disabled in the Active Directory. The user will not be presented.");
							continue;
						} else {
							Logger.logTrace("The intended smartcard owner's username '" + foundUsername + "' is not disabled in the Active Directory. So a certificate can be issued for him.");
						}
					}

					IdProfile prof = fullUd.getProfile();
					String attName = fullUd.getLoginName();
					Map<String, List<String>> attClaims = fullUd.getClaims();
					// The login-name attribute names which claim holds the username; the attribute
					// name itself is passed as the fallback argument.
					String soughtUsername = LdapConnector.firstAttribute(attClaims.get(attName), attName);

					String ldapUserName = LdapConnector.firstAttribute(attClaims.get("distinguishedName"), "DN");
					
					boolean sessionUserMayCreateSmartcardsForUser = false;
					if(filterGroups) {
						//Check if the current LDAP user is member of one of user groups whose members the session user is allowed to issue smartcards to.
						fill_loop:
						for(GenericUserGroup sgug : userGroups) {
							DirectoryUserGroup dirGroup = groupMap.get(sgug.getReferenceId());
							if(null != dirGroup) 
							{
								try
								{
									if(dirGroup.checkMembership(soughtUsername, ldapUserName, connection)) {
										sessionUserMayCreateSmartcardsForUser = true;
										break fill_loop;
									}
									//Otherwise: Just try next group.
								}
								catch (Exception e)
								{
									Logger.logException(e);
									throw new SecResultException("Could not check if the matching LDAP user '" + soughtUsername + "', '" + prof.getEmailAddress() + " is member of the generic user group " + sgug.getReferenceId() + ": " + e.getMessage(), 500);
								}
							}
							else {
								throw new SecResultException("Could not check if the matching LDAP user '" + soughtUsername + "', '" + prof.getEmailAddress() + " is member of the generic user group " + sgug.getReferenceId() + " since there is no directory service group for it.", 500);
							}
						}
					} else {
						sessionUserMayCreateSmartcardsForUser = true;
					}
					if(!sessionUserMayCreateSmartcardsForUser && filterGroups) {
						Logger.logTrace("The matching LDAP user '" + soughtUsername + "', '" + prof.getEmailAddress() + "' is not member of any user group for which the session user can issue certificates and will not be presented to him.");
						continue;
					}
					Map<String, Object> jsonObj = UserSearchHandler.buildUserEntry(true, soughtUsername, LdapConnector.firstAttribute(attClaims.get("cn"), "cn"), prof);
					// Same username as an earlier hit, local or from another directory, overwrites
					// that entry.
					resultMap.put(soughtUsername, jsonObj);
					Logger.info("Found matching user '" + soughtUsername + "', '" + prof.getFirstName() + "', '" + prof.getLastName() + "', '" + prof.getEmailAddress() + "' at the LDAP server with ID " + ldapID + " to create a smartcard for the user.");
				}
			}
		}

		
		Map<String, Object> returnMap;
		try
		{
			// Without a sort column the results are ranked against the sought name; with one, the
			// order from the searches is kept.
			if (sortDefault)
				returnMap = UserSearchHandler.sortResults(soughtName, (Map<String, Map<String, Object>>) (Map<String, ?>) resultMap);
			else
				returnMap = new LinkedHashMap<String, Object>(resultMap);
			return returnMap;
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw internalError("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
		}
	}

	protected List<OAuthUserData> searchLdapUsersForOwner(String soughtName, Long ldapID, boolean exactName, RequestContext context, Connection connection) throws SecResultException {
		LdapConnector ldapCon;
		try
		{
			ldapCon = getLdapConnector(ldapID, connection);
		}
		catch (Exception e)
		{
			// Connector failures are logged and turned into null so one unreachable directory does
			// not stop the search over the others.
			Logger.logError("Could not get LDAP connectors to look up a user starting with '" + soughtName + "' to create a smartcard for him: " + e.getMessage());
			Logger.logException(e);
			return null;
		}
		if(null == ldapCon) return null;
		
		Logger.info("Looking for users whose username, first name, last name or e-mail address starts with '" + soughtName + "' at the LDAP server at " + ldapCon.getServerUrl() + " to create a smartcard for them.");

		try
		{
			// Unlike connector lookup, a failing query aborts the whole search with a server
			// error.
			return ldapCon.queryUsers(soughtName, exactName);
		} 
		catch (Exception e)
		{
			Logger.logException(e);
			throw internalError("Cannot search for SecSign ID '"+soughtName+"' at an LDAP server to create a smartcard for the user: " + e.getMessage(), e);
		}
	}

	/**
	 * Find the connector with the given ID, or null if the ID is null
	 * @param ldapID
	 * @param connection
	 * @return
	 * @throws SecResultException
	 */
	private final LdapConnector getLdapConnector(Long ldapID, Connection connection) throws SecResultException {
		LdapConnector ldapCon= null;
		
		ExtLdapDirService ldapService = new ExtLdapDirService(RequestContext.getInstance(), this.getIdentityProvider());
		// The directory service is built before the null check, even though a null ID returns
		// without using it.
		if(ldapID == null) {
			return null;
		} else {
			try
			{
				ldapCon = ldapService.getConnectorById(ldapID, this.getSessionOrgId(), true, connection);
				// 5: permission to read user profile data
				boolean hasPermission = this.isLdapConfiguredForUseCase(ldapCon.getExtLdapDirId(), 5, connection);
				if(!hasPermission) {
					Logger.logWarning("The LDAP connector of this session is not configured to read user profile data.");
				}
			} 
			catch (Exception e)
			{
				Logger.logException(e);
				throw internalError("Could not get LDAP connectors to get profile data: " + e.getMessage(), e);
			}
		}
		return ldapCon;
	}
	
	/**
	 * Check if the user is disabled in the Active Directory, since smartcards cannot be issued for such users.
	 * @param uid
	 * @param ldapID
	 * @param connection
	 * @return
	 * @throws SecResultException
	 */
	public boolean isUserDisabledInActiveDirectory(String uid, Long ldapID, Connection connection) throws SecResultException {
		LdapConnector ldapCon;
		try
		{
			ldapCon = getLdapConnector(ldapID, connection);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw internalError("Could not get LDAP connectors to check if the user " + uid + " is disabled in the Active Directory: " + e.getMessage(), e);
		}
		// Unlike the user search, a missing connector here is an error, because the disabled state
		// cannot be decided without it.
		if(null == ldapCon) throw internalError("The LDAP connectors to check if the user " + uid + " is disabled in the Active Directory is null.");
		try
		{
			return ldapCon.isAccountDisabled(uid);
		} catch (SecSignerException e)
		{
			Logger.logException(e);
			throw internalError("Could not check at the LDAP server whether the user " + uid + " is disabled in the Active Directory: " + e.getMessage(), e);
		}
	}

	/**
	 * Get the details of a smartcard profile together with its assigned certificate profiles.
	 * @param context
	 * @param connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException 
	 */
	protected Map<String, Object> getSmartcardProfileDetails(Long smartcardProfileId, boolean excplitlyAllowed, RequestContext context, Connection connection) throws SecResultException, SQLException, SecSignerException 
	{
		// A caller-granted permission skips both the data-process and the profile authorization
		// checks.
		if(excplitlyAllowed) {
			Logger.logVerbose("The current session user has presented a valid smartcard renewal ticket and is therefore allowed to request details about the smartcard profile with ID " + smartcardProfileId + " belonging to his own smartcard.");
		} else {
			// Holding the data process grants access to any profile; otherwise the user must be
			// authorized for this particular profile.
			if(!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails", context, connection)) {
				SmartcardProfileService smartCardProfServ = new SmartcardProfileService(context, this.getIdentityProvider());
				try {
					if(!smartCardProfServ.isAuthorizedForProfile(smartcardProfileId, session.getUserId().getUserIdId(), this.getSessionOrgId(), session, connection)) {
						throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get the details of a smartcard profile.", 403);
					}
				} catch (Exception e) {
					Logger.logException(e);
					String errorString = "Could not check if the user '" + session.getUserDisplayName() + "' is allowed to get the details of a smartcard profile.";
					Logger.logError(errorString + ": " + e.getMessage());
					throw new SecResultException(errorString, 500);
				}
			}
		}
		// The parameter count is checked only after authorization, so an unauthorized caller gets
		// the access error first.
		if(getPathParamCount() > 1)
			throw wrongParameterCount();
		
		Map<String, Object> smProf;
		SmartcardProfile smartcardProfile;
		SmartcardProfileService smartcardProfileService = new SmartcardProfileService(context, getIdentityProvider());


		try {
			smartcardProfile = smartcardProfileService.getById(smartcardProfileId, connection);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("SmartcardProfile with ID " + smartcardProfileId + " could not be found", 404);
		}

		SmartCardCertProfDao smartcardCertProfDao = new SmartCardCertProfDao(context, getIdentityProvider());

		SmartCrdCertProf scp2 = new SmartCrdCertProf();
		scp2.setSmartcardProfileId(smartcardProfileId);
		List<SmartCrdCertProf> scp2List;
		try
		{
			scp2List = smartcardCertProfDao.findByExample(scp2, connection);
		} 
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecResultException("Certificate profiles assigned to the smartcard profile with ID " + smartcardProfileId + " could not be found", 404);
		}
		smProf = toMap(smartcardProfile);
		RegAuthPinLetter rapv = null;
		if(smartcardProfile.getRegAuthPinLetterId() != null) {
			RegAuthPinLetterService rapService = new RegAuthPinLetterService(context, this.getIdentityProvider());

			rapv = rapService.getPinLetterForOrg(smartcardProfile.getRegAuthPinLetterId(), smartcardProfile.getOrgId(), connection);
		}

		// Done even when no PIN letter is assigned, in which case a null letter is converted.
		smProf.putAll(toMap(rapv));

		
		List<CertProfile> cprofiles_;
		try{
			cprofiles_ = smartcardCertProfDao.getMappedCertProfiles(smartcardProfileId, getSessionOrgId(), connection);
		} 
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecResultException("Assigned certificate profiles of the smartcard profile with ID " + smartcardProfileId + " could not be found", 404);
		}
		//create a hash-map so you dont have to run through all assignments n^2 times
		Map<Long, CertProfile> cprofiles = new HashMap<Long, CertProfile>();
		for(CertProfile cprofile : cprofiles_)
			cprofiles.put(cprofile.getId(), cprofile);

		// Entries are keyed "0", "1", ... in the order the assignment query returns them; an
		// assignment whose certificate profile is missing is still listed, just without name and
		// details.
		if(!scp2List.isEmpty())
		{
			CertProfile cprof;
			Map<String, Object> mapProf;
			Map<String, Object> certProfilesMap = new HashMap<String, Object>();
			int index = 0;
			for(SmartCrdCertProf scp : scp2List)
			{
				mapProf = toMap(scp);
				cprof = cprofiles.get(scp.getCertProfileId());
				if(null == cprof) {
					Logger.logError("Missing CertProfile with ID " + scp.getCertProfileId() + " to fill the list assigned to smartcard profile with ID " + smartcardProfileId);
				}
				else
				{
					mapProf.put("certprofilename", cprof.getProfileName());
					mapProf.put("certprofiledetails", toMap(cprof, null));
				}
				certProfilesMap.put(Integer.toString(index++), mapProf);
			}
			smProf.put("sccertprofiles", certProfilesMap);
		}
		else
			smProf.put("sccertprofiles", null);
		
		return smProf;
	}

		
}
