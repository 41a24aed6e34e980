package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

public class SecSignIdDetailsResource
	extends UserResource
{
	private final static String []  resourceNames = {
		"secsignid", "restoration", "groups", "usergroups",
		"fido", "smartcard", "password", "devices",
		"person", "idprofile", "shippingaddress", "extdata", "status",
		"statistics", "history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits",
		"sigimages", "usercontingent", "dltgraceperiod"
	};

	private boolean accessGranted;
	
	/**
	 * Updates the user status of a SecSign ID user
	 * @param username - The SecSign user name
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateUserStatus( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		final int newUserStatusId = Integer.parseInt(getParameter(new String [] { "status" }));
		final String justification = StringUtil.normalize( getParameter(new String [] { "justification" }));
		
		// checks if the permission for a general change of the user status
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateUserStatus", rc, con ))
			{
			// ... if not, checks if an unblock is supposed to be done
			if ( newUserStatusId == 1 &&
				 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", rc, con ))
				throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update secsign id status.", 403);

			// ... or a block?
			else if ( newUserStatusId == 2 &&
				      !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.blockSecSignID", rc, con ))
				throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update secsign id status.", 403);
			}

		Logger.logInfo("Update user status for secsignid  '" + username + "' to " + UserStatus.getUserStatusAsString(newUserStatusId) + ".");
		
		// checks if the user tries to lock an account irrecovably
		if ( newUserStatusId == 3 &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to lock a secsign id irrecovably.", 403);			

		// gets the secsign id of the user
		final SecSignID secSignId = getSecSignId(username, rc, con);
		
		// gets the old user status of the user
		final UserStatusDao statusDao = new UserStatusDao( rc, getResourceNames() );
		final UserStatus oldUserStatus = statusDao.getLastUserStatus(con, secSignId.getUserIdId());

		// changes the user status
		changeUserStatus( secSignId.getUserIdId(), secSignId, oldUserStatus, newUserStatusId,
				justification, rc, con);
	}


	/**
	 * Locks a SecSign ID user found via an external guid.
	 * @param extGuid - The external guid of the user
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 */
	private final void updateUserStatusByExtGuid( final String extGuid, final RequestContext rc, final Connection con )
		throws SecResultException
	{
		// checks if the permission for a change of the user status via an ext guid is given
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update status (to lock) of a SecSign ID via an extern guid.", 403);

		Logger.logInfo("Update user status for a secsignid with guid '" + extGuid + "'.");

		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getResourceNames() );
		try
		{
			// gets the secsignids for the given guid and the orgId
			SecSignID [] secsignids = secSignIdBl.getSecSignIdsForExtGuid(extGuid, getOrgIdOrDefault(), con );
			if (( secsignids == null ) || ( secsignids.length < 1 ))
				throw new SecResultException("Did not find a SecSign ID for given GUID", 404);

			if ( secsignids.length > 1 )
				throw new SecResultException("Found " + secsignids.length + " SecSign IDs via GUID with value " + extGuid + ".", 409);

			Logger.logInfo("Found secsignid '" + secsignids[0].getUserName() + "' for guid '" + extGuid + "'.");

			getMobileAuthService().lockSecSignId(secsignids[0], getSessionUserId(), null, null,
					"user locked via an external guid", true, con );
		}
		catch( SecResultException ex )
		{
			throw ex;
		}
		catch( Exception ex )
		{
			Logger.logException( ex );
			throw new SecResultException("User status of secsign id cannot be updated: " + ex.getMessage(), 500);
		}
	}


	/**
	 * Activates a secsign id user.
	 * @param thisSecSignId The SecSign ID object of the user
	 * @param isSelfCaller - Flag indicates that the user itself called this method in order to activate itself
	 * @param rc The request context
	 * @param con The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final void activateSecSignId(final SecSignID thisSecSignId, final boolean isSelfCaller,
													     final RequestContext  rc, final Connection con)
		throws SecResultException, SQLException, SecSignerException
	{
		// does the caller is the user itself which should be activated?
		if ( isSelfCaller == true )
		{
			// gets the last user status from the database
			final UserStatusDao statusDao = new UserStatusDao( rc, getResourceNames() );
			final UserStatus oldUserStatus = statusDao.getLastUserStatus(con, thisSecSignId.getUserIdId());

			final boolean isExportToBBS = false;
			final Long currentUserId = getSessionUserId();
			changeUserStatusWithExport( thisSecSignId.getUserIdId(), thisSecSignId, oldUserStatus,
					1, "intern user", currentUserId, currentUserId,
					isExportToBBS, rc, con);

			// ... deletes all user status shadow entries of this user
			final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao( rc, getResourceNames() );
			userStatusShadowDao.deleteShadowsByOrgId(thisSecSignId.getUserIdId(), getAccessGranted(), con);
		}

		// no, user cannot handle itself, so force settlement of 4-Eyes-Principle?
		else
		{
			long userCount = -1L;
			if ( isPermitted("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", rc, con) )
			{
				SecSignIdUseSearch secSignIdUseSearch = new SecSignIdUseSearch( rc, getResourceNames() );

				try
				{
					final AllSecSignIDUse allSecSignIDUseForSearch = new AllSecSignIDUse();
					allSecSignIDUseForSearch.setUserStatusTypeId(1L);
					allSecSignIDUseForSearch.setOrgId(getAccessGranted());
					userCount = secSignIdUseSearch.countSecSignIdUses(allSecSignIDUseForSearch, con);

				}
				catch( Exception e)
				{
					Logger.logExceptionWithMessage( e, "Cannot check number of SecSign ID user in system: " + e.getMessage() );
					throw new SecResultException("Cannot check number of SecSign ID user in system: " + e.getMessage(), 500, e );
				}
			}

			if ( isPermitted("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", rc, con) &&
				 ( userCount >= 2))
			{
				// ... sets the user status to be activated
				changeUserStatus( thisSecSignId.getUserIdId(), thisSecSignId, null,
						6, "Changed status to 'to be activated' because of 4 eyes principle", rc, con);
			}
			else
			{
				// gets the last user status from the database
				final UserStatusDao sDao = new UserStatusDao( rc, getResourceNames() );
				final UserStatus oldUserStatus = sDao.getLastUserStatus( con, thisSecSignId.getUserIdId() );

				final boolean isExportToBBS = false;
				final Long currentUserId = getSessionUserId();
				changeUserStatusWithExport( thisSecSignId.getUserIdId(), thisSecSignId, oldUserStatus,
						1, "intern user", currentUserId, currentUserId, isExportToBBS, rc, con);

				// deletes all user status shadow entries of this user
				final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao( rc, getResourceNames() );
				userStatusShadowDao.deleteShadowsByOrgId(thisSecSignId.getUserIdId(), getAccessGranted(), con);
			}
		}
	}
	
	
	/**
	 * Enables restoration for a user.
	 * 
	 * @param username - The username
	 * @param rc - The request context
	 * @param con - The database connection
	 * 
	 * @return The restoration information (restore code)
	 * @throws SecResultException
	 */
	private final Map<String, Object> enableRestoration( final String username, final RequestContext rc, final Connection con)
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !username.equalsIgnoreCase( permissionChecker.getCurrentUserName() ) &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.enableRestoration", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to enable restoration for a secsign id.", 403);

		// gets the SecSignId from the user name
		final SecSignID secsignid = getSecSignId(username, rc, con);
		
		return setRestoration(secsignid, true, rc, con);
	}


	/**
	 * Enables or disables restoration of a secsign id
	 * @param secsignid - The SecSign ID object
	 * @param returnUserDetails - Flag indicates that the user details should be returned
	 * @param rc - The request object
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> setRestoration(final SecSignID secsignid, final boolean returnUserDetails, final RequestContext rc, final Connection con)
		throws SecResultException, SQLException, SecSignerException
	{
		AccessTokenRestResource.checkAccessToken(
				secsignid, "SecSignIdDevice", getParameter(new String [] { "accesstoken" }), permissionChecker, con);

		final String restoreCode = getParameter( new String [] { "restorecode" } );
		final String email = getParameter( new String [] { "email" } );
		final boolean enable = Boolean.parseBoolean( getParameter(new String [] { "enable" }) );
		return applyRestoration(secsignid, email, restoreCode, enable, true, returnUserDetails, rc, con);
	}	


	/**
	 * Internal method. Enables or disables restoration for a SecSign ID user.
	 * @param secsignid - The secsign id object of the user
	 * @param email - The email address to store in the id profile
	 * @param restoreCode - The restore code
	 * @param isRestore - Flag indicates that restoration is supposed to be enabled
	 * @param storeEmail - Flag indicates that the email address should be stored
	 * @param returnUserDetails - Flag indicates that the user details should be returned
	 * @param rc - The request context
	 * @param con - The database connection
	 * @return A map which contains restore data
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> applyRestoration(
			SecSignID secsignid, final String email, final String restoreCode,
			final boolean isRestore, final boolean storeEmail, final boolean returnUserDetails,
			final RequestContext rc, final Connection con)
		throws SecResultException, SQLException, SecSignerException
	{
		if ( isRestore )
			Logger.logInfo( "Enable restoration for secsignid '" + secsignid + "'." );
		else
			Logger.logInfo( "Disable restoration for secsignid '" + secsignid + "'." );

		
		if ( storeEmail )
		{
			if ( !StringUtil.isNullOrEmpty( email ))
			{
				// gets the id profile dao of the given request context
				final IdProfileDao idProfileDao = new IdProfileDao( rc, getResourceNames() );

				// get the user id profile
				final IdProfile userToUpdate = isAccessibleByRaAdmin( secsignid.getUserName(), true, rc, con );
				
				// checks if the given email address needs to be set in id profile
				if ( !StringUtil.equalsIgnoreCaseNullSafe(userToUpdate.getEmailAddress(), email ))
				{
					// creates an empty id profile with just the needed parts
					final IdProfile idProfileForSearch = new IdProfile();
					idProfileForSearch.setUserIdId( secsignid.getUserIdId() );
		
					// ... creates a new id profile with the new email data
					final IdProfile newIdProfile = new IdProfile();
					newIdProfile.setEmailAddress( email );
					newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
	
					// ... and updates the email address
					try
					{
						idProfileDao.update( newIdProfile, idProfileForSearch, con );
					}
					catch( BoException loEx )
					{
						throw new SecResultException( "Cannot update id profile of SecSignID '" + secsignid.getUserName() + "': " + loEx.getMessage(), loEx );
					}				
				}
			}
		}
		
		try
		{
			final boolean ignoreChecks = true;
			Long orgId = secsignid.getOrgId();
			final String retcode = getMobileAuthService().changeRestoration( secsignid.getUserName(), orgId, isRestore,
					ignoreChecks, restoreCode, null, true, con );

			// store restore code
			secsignid.setRestoreCode( retcode );
			secsignid.setIsTempAccount( Boolean.TRUE );

			// gets the user details to return them
			final Map<String, Object> result;
			if ( returnUserDetails )
				result = getUserDetails(secsignid, rc, con);
			else
				result = new HashMap<String, Object>();
			
			result.put( "restorecode", retcode );
			return result;
		}
		catch(AuthSessionException authEx)
		{
			Logger.logException(authEx);

			int errorId = 9000000;
			String []  errorParams = null;

			// maps restore user without a email address in database
			if (authEx.getErrorCode() == 17)
			{
				errorId = 6500000;
				errorParams = new String []  { secsignid.getUserName() };
			}

			throw new SecResultException(authEx.getMessage(), errorId, errorParams, authEx);
		}
	}


	/**
	 * Updates the user role of a SecSign ID user
	 * @param username - The SecSign user name
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateUserRole( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		// checks if the permission for a change of the user role is given
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateUserRole", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update secsign id usergroups.", 403);

		Logger.logInfo("Update user role for secsignid  '" + username + "'.");
		
		// gets the secsign id of the user
		final SecSignID secSignId = getSecSignId(username, rc, con);

		updateUserRoles( secSignId.getUserIdId(), rc, con );
	}


	/**
	 * This method allows to update the login methods of a SecSign ID.
	 * @param username - The SecSign user name
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 */
	private final void updateLoginType( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException
	{
		if ( !username.equalsIgnoreCase( permissionChecker.getCurrentUserName() ) &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateLoginType", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update login type.", 403);
		
		updateLoginMethods(username, rc, con);
	}	
	
	
    /**
     * Changes the login methods of the user.
     *
     * @param userName - The user name
     * @param rc - The request context
     * @param con - The database connection
     *
     * @throws SQLException
     */
    private final void updateLoginMethods( final String userName, final RequestContext rc, final Connection con)
        throws SQLException, SecResultException
    {
        Logger.logInfo( "Update user login method for SecSign ID '" + userName + "'." );

        final List<Long> loginMethodIdList = getParameterList( "loginmethodselection" );

        /**
         * Here we get the user group names depending on the login methods.
         * Then we have a list of corresponding user groups.
         */
        final List<String> allowedUgList = new LinkedList<>();

        UserGroupLoginBl gugl = new UserGroupLoginBl( rc );

        for ( Long methodId : loginMethodIdList )
        {
            for ( UserGroup group : gugl.getUserGroupsByLoginType( getResourceNames(), getAccessGranted(), con, methodId ) )
            {
                allowedUgList.add( group.getName() );
            }
        }


        /**
         * Get the currently assigned user groups of the user.
         */
        final UserGroupDao gdao = new UserGroupDao( rc, getResourceNames() );
        final SecSignID secSignID = getSecSignId( userName, rc, con );

        Set<String> curGroupSet = new HashSet<>();

        try
        {
            final List<UserGroup> ugList = gdao.findByUserIdWithOptions( secSignID.getUserIdId(), false, false, con );
            for ( UserGroup group : ugList )
            {
                if ( group.getName() == null || group.getName().equalsIgnoreCase("Anonymous") )
                {
                    Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member." );
                    continue;
                }
                curGroupSet.add( group.getName() );
            }
        }
        catch( SecSignerException e )
        {
            Logger.logExceptionWithMessage( e, "Cannot get usergroups of user with id '" + secSignID.getUserIdId() + "' :" + e.getMessage() );
            throw new SecResultException("User groups of user cannot be updated: " + e.getMessage(), 500 );
        }

        /**
         * Create a list of all user groups.
         */
        List<String> allUserGroups = new LinkedList<>();

        List<UserGroup> allUgMap = gugl.getAllUserGroups( getResourceNames(), getAccessGranted(), con );
        if (!allUgMap.isEmpty())
        {
            for (UserGroup group : allUgMap)
            {
                allUserGroups.add( group.getName() );
            }
        }

        /**
         * Create a list of user groups that should remain unaffected.
         */
        allUserGroups.forEach( curGroupSet::remove );

        /**
         * Merge the unaffected user groups with the allowed ones in the new login methods set.
         */
        curGroupSet.addAll( allowedUgList );

        /**
         * Assign the new user group set to the user.
         */
        if ( CollectionUtils.isNotEmpty( curGroupSet ))
        {
            super.updateUserGroups(secSignID.getUserIdId(), new ArrayList<>( curGroupSet ), false, rc, con );
        }
    }

	
	/**
	 * This method allows to update the login type of a SecSign ID.
	 * @param username - The SecSign user name
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final void updateLoginTypeChecked( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !username.equalsIgnoreCase( permissionChecker.getCurrentUserName() ) &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateLoginType", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update login type.", 403);
		
		updateLoginTypeValue(username, rc, con);
	}
	
	
	/**
	 * This method allows to update the login type of a SecSign ID
	 * @param username - The SecSign user name
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final void updateLoginTypeValue( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		Logger.logInfo("Update user login type for SecSign ID '" + username + "'.");

		// gets the given parameter
		String userLoginTypeString = getParameter( new String [] { "logintype", "userlogintype" } );
		if ( StringUtil.isNullOrEmpty( userLoginTypeString ))
			throw new SecResultException("Cannot update login type as no login type was specified for SecSignID '" + username + "'.", 400 );

		// parses the login type string to integer value
		Integer oldUserLoginType = null;
		try
		{
			oldUserLoginType = Integer.valueOf( userLoginTypeString );
		}
		catch( NumberFormatException nfEx )
		{
			throw new SecResultException( "Cannot parse login type (" + userLoginTypeString + ") of SecSignID '" + username + "': " + nfEx.getMessage(), 400, nfEx );
		}

		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getResourceNames() );
		final SecSignID secSignID = findSecSignId(username, true, rc, con);

		try
		{
			secSignIdBl.updateLoginType(secSignID, oldUserLoginType, con);
		}
		catch(AuthSessionException authEx)
		{
			throw new SecSignerException( "Cannot update login type of SecSignID '" + username + "'", authEx );
		}
	}
	

	/**
	 * Updates the extended data of a SecSign ID
	 * @param username - The SecSign user name
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final void updateExtData( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		// checks if the permission for ext data update is given
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtData", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update extended data.", 403);

		// gets the relevant parameters
		String personDataName = getParameter( new String [] { "extdatatype" } );
		String [] data = toStringArray(getParameterValues( "extdata" ));

		// checks if the ext data type was given
		if ( StringUtil.isNullOrEmpty(personDataName) )
			throw new SecResultException("Cannot update ext data for for secsignid '" + username + "'. No ext data type was given.", 400 );

		if ( personDataName.startsWith( "ExtPersonData." ))
			personDataName = personDataName.substring( "ExtPersonData.".length() );

		Logger.logInfo("Update user ext data '" + personDataName + "' for secsignid '" + username + "'.");
		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getResourceNames() );
		final SecSignID secSignID = getSecSignId(username, rc, con);

		// gets the person data type of the ext data
		PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao( rc, getResourceNames() );
		final PersonDataType personDataType = personDataTypeDao.findIdOrCreate(personDataName, con);
		if ( personDataType == null )
			throw itemNotFoundError( "personDataType", (Object) personDataName );

		int personDataTypeId = personDataType.getId().intValue();
		if ( PersonDataTypeDao.isIdInRange( personDataType.getId() ))
			updateExtAttributeValues(username, personDataTypeId, data, rc, con);

		// no, so this can be handled in the ext person data table
		else
		{
			// checks if no data was given
			if ( data == null )
				secSignIdBl.deleteExtPersonData(username, getOrgIdOrDefault(), personDataTypeId, con);

			else
			{
				for( String sngExtData : data )
					checkExtDataValue(secSignID.getUserIdId(), personDataType, sngExtData, rc, con);

				try
				{
					secSignIdBl.updateExtPersonDataValues(username, getOrgIdOrDefault(), personDataTypeId, data, con);
				}
				catch( BoException boEx )
				{
					Logger.logExceptionWithMessage( boEx, "Cannot update ext data '" + personDataName + "': " + boEx.getMessage());
					throw serverErrorWithCause( "Cannot update ext '" + personDataName + "'", boEx );
				}
			}
		}
	}
	

	/**
	 * Changes a string list to a string array.
	 * @param theStrings - The string list
	 * @return The corresponding string array or null if the list is empty
	 */
	private static String [] toStringArray(final List<String> theStrings)
	{
		if ( !CollectionUtils.isNotEmpty( theStrings ))
			return null;

		final ArrayList<String> finalStringList = new ArrayList<String>(theStrings);
		return finalStringList.toArray(new String [] {});
	}


	/**
	 * Stores the new external login name in the database
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtLoginName( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update external signme login name.", 403);
		
		updateExtAttribute(username, 12, rc, con);
	}	

	
	/**
	 * Stores the new external guid in the database
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtGuid( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtGUID", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update external guid.", 403);
		
		updateExtAttribute(username, 11, rc, con);
	}
	
	
	/**
	 * Stores the new external person id in the database
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtPersonId( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update person id.", 403);
		
		updateExtAttribute(username, 14, rc, con);
	}	

	
	/**
	 * Stores the new external customer id in the database
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtCustomerId( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update customer id.", 403);
		
		updateExtAttribute(username, 15, rc, con);
	}	
	
	
	/**
	 * Stores the new external eppn shibboleth in the database
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtEppn( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update external eppn.", 403);
		
		updateExtAttribute(username, 16, rc, con);
	}	
	
	
	/**
	 * Stores the new external employee number in the database
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtEmployeeNumber( final String username, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update external employee number.", 403);
		
		updateExtAttribute(username, 17, rc, con);
	}
	
	
	/**
	 * Stores an ext attribute in the database
	 * @username - The username of the user
	 * @extAttrId - The ext attribute id
	 * @rc - The request context
	 * @con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void updateExtAttribute( final String username, final int extAttrId, final RequestContext rc, final Connection con )
		throws SecResultException, SQLException, SecSignerException
	{
		// gets the extended attribute
		String extAttrParamName = null;
		switch( extAttrId )
		{
			case 11: 			 extAttrParamName = "extguid"; break;
			case 12: 			 extAttrParamName = "extusername"; break;
			case 14: 			 extAttrParamName = "extpersonid"; break;
			case 15: 			 extAttrParamName = "extcustomerid"; break;
			case 16:			 extAttrParamName = "exteppnshibboleth"; break;			
			case 17: 	         extAttrParamName = "extemployeeno"; break;
			default: throw unknownPostedParameterError();
		}

		// gets the new ext attribute values
		final String [] extAttributeValue = toStringArray(getParameterValues( extAttrParamName ));

		// updates the extended attribute
		updateExtAttributeValues(username, extAttrId, extAttributeValue, rc, con);
	}
	

	/**
     * Updates the user's external attribute values in the database.
     *
	 * @param username - The user name
	 * @param extAttrId - The ext attribute id
	 * @param extAttributeValues - The new values of the ext attribute
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	private final void updateExtAttributeValues( final String username, final int extAttrId, final String [] extAttributeValues,
			final RequestContext rc, final Connection con)
		throws SecResultException, SQLException, SecSignerException
	{
		final String extAttrName;
		final String permissionForUpdate;
		switch( extAttrId )
		{
			case 11:           extAttrName = "guid"; permissionForUpdate = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID"; break;

			case 12:           extAttrName = "user/login name";
							   permissionForUpdate = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
							   break;

			case 14:           extAttrName = "person id"; permissionForUpdate = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId"; break;
			case 15:           extAttrName = "customer id"; permissionForUpdate = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId"; break;

			case 16:           extAttrName = "eppn shibboleth";
							   permissionForUpdate = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
							   break;

			case 17:           extAttrName = "employee number";
							   permissionForUpdate = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
							   break;

			default: throw unknownPostedParameterError();
		}

		Logger.logInfo("Update user external '" + extAttrName + "' for secsignid '" + username + "'.");
		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getResourceNames() );
		final SecSignID secSignID = getSecSignId(username, rc, con);

		// gets the person data type
		final PersonDataType personDataType = getPersonDataType(secSignID.getUserIdId(),
				extAttrId, extAttributeValues, rc, con);

		// first check if we need to store the personal data in shadow
		if ( isPermitted(permissionForUpdate, rc, con) )
		{
			// checks if another user already has a shadow entry with one of the values which waits for confirmation
			final ExtPersDatShadowDao extPerDatShadowDao = new ExtPersDatShadowDao(rc, getResourceNames());
			if ( ArrayUtils.isNotEmpty( extAttributeValues ) && personDataType.getUniqueValue() )
			{
				for( String oneExtAttributeValue : extAttributeValues )
				{
					final SecSignID foundSecSignId = extPerDatShadowDao.findSecSignIdByContent( oneExtAttributeValue, extAttrId, getAccessGranted(), con );
					if (( foundSecSignId != null ) &&
						!foundSecSignId.getUserName().equalsIgnoreCase( username ))
						throw new SecResultException("Cannot update SecSignID because ext " + extAttrName +
								" shadow entry '" + oneExtAttributeValue + "' already exists and waits for confirmation.", 409);
				}
			}

			try
			{
				// gets the person data of the user
				ExtPersonData extPersonDataForUser = secSignIdBl.getExtPersonDataForSecSignId(username, getOrgIdOrDefault(), (long) extAttrId, con);

				// checks if no person data is available
				if ( extPersonDataForUser == null )
				{
					final UserIdService userIdService = new UserIdService( rc, getResourceNames() );
					final UserId userId = userIdService.findByUserId(secSignID.getUserIdId(), con);
					validateUserId( userId );

					// creates the person data element with an empty value
					final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao( rc, getResourceNames() );
					extPersonDataForUser = extPersonDataDao.replaceContent(
												userId.getPersonId(), Long.valueOf(extAttrId),
												new String [] { "" },
												getAccessGranted(), con );
				}

				// stores the new values as shadow entries for a later update
				if ( ArrayUtils.isNotEmpty( extAttributeValues ))
				{
					for( String oneExtAttributeValue : extAttributeValues )
						storeExtPersonDataShadow( oneExtAttributeValue, extPersonDataForUser, username, con );
				}

				// ... no, the user wants to delete the content of the ext attribute
				else
				{
					// ... stores a null value
					storeExtPersonDataShadow( null, extPersonDataForUser, username, con );
				}
			}
			catch( BoException boEx )
			{
				Logger.logException( boEx );
				throw serverErrorWithCause("Cannot store ext person data of SecSignID '" + username + "' in shadow table", boEx);
			}
		}

		// delete all ext attributes
		else if ( ArrayUtils.isEmpty( extAttributeValues ))
			secSignIdBl.deleteExtPersonData(username, getOrgIdOrDefault(), extAttrId, con);

		// updates the ext attributes
		else
		{
			try
			{
				secSignIdBl.updateExtPersonDataValues(username, getOrgIdOrDefault(), extAttrId, extAttributeValues, con);
			}
			catch( BoException boEx )
			{
				Logger.logExceptionWithMessage( boEx, "Cannot update ext " + extAttrName + ": " + boEx.getMessage());
				throw new SecResultException( "Cannot update ext " + extAttrName + ": " + boEx.getMessage(), 500, boEx );
			}
		}

		if(permissionChecker.getCurrentUserName().equalsIgnoreCase(username))
			activateSession();
		else
		{
			final SecSignID usr = getSecSignId(username, rc, con);
			deleteUsers(new Long[] {usr.getUserIdId()});
		}
	}


	/**
	 * Stores a shadow entry for a person data element (either ExtAttribute or ExtPersonData)
	 * @param personDataContent - The content of the person data
	 * @param extPersonData - The person data object
	 * @param username - The username of the user
	 * @param con - The database connection
	 * 
	 * @throws SecResultException
	 * @throws BoException
	 * @throws SecSignerException
	 * @throws SQLException
	 * @throws LengthLimitException
	 */
	private final void storeExtPersonDataShadow(final String personDataContent,
			                                    final ExtPersonData extPersonData, final String username,
			                                    final Connection con)
		throws SecResultException, BoException, SecSignerException, SQLException, LengthLimitException
	{
		final ExtPersDatShadowDao extPersDatShadowDao = new ExtPersDatShadowDao(
				RequestContext.getCurrent(), getResourceNames());
		final ExtPersDatShadow extPersDatShadow = extPersDatShadowDao.createShadow( extPersonData );

		// sets the shadow specific parameters of the person data
		extPersDatShadow.setShadowCreatedBy( getSessionUserId() );
		extPersDatShadow.setShadowOrgId( getAccessGranted() );
		extPersDatShadow.setShadowDateCreated( new Date() );

		if ( null == personDataContent )
		{
			extPersDatShadow.setShadowActionType( ActionType.ACTION_TYPE_DELETE );
			extPersDatShadow.setContent(null);
		}
		else
		{
			// sets the shadow specific parameters for the update operation
			extPersDatShadow.setShadowActionType( ActionType.ACTION_TYPE_UPDATE );
			extPersDatShadow.setContent(personDataContent);
		}

		// stores the shadow entry
		try
		{
			extPersDatShadowDao.insertShadow( extPersDatShadow, con );
		}
		catch( SQLIntegrityConstraintViolationException cvEx )
		{
			Logger.logException(cvEx);
			throw new SecResultException("Cannot update ext person data of SecSignID '" + username + "' because another update needs to be confirmed first", 409);
		}
	}
	

    /**
     * Updates the user's bbs and export data settings in the database.
     *
     * @param userName - The user name
     * @param rc - The context of the request
     * @param con - The database connection
     *
     * @return An empty map
     * @throws SecResultException
     * @throws SQLException
     * @throws SecSignerException
     */
    protected Map<String, Object> updateBbsAndExportData( final String userName, final RequestContext rc, final Connection con)
        throws SecResultException, SQLException, SecSignerException
    {
        if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", rc, con ) )
        {
            throw new SecResultException("User '" + permissionChecker.getCurrentUser() + "' is not allowed to update bbs data and export data.", 403);
        }

        final Map<String, Object> data = new HashMap<String, Object>();

        // checks if the change is stored in the shadow table first
        if (isPermitted("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", rc, con))
        {
            Logger.logTrace( "Store idprofile for secsignid '" + userName + "' in shadow database table." );

            // gets the id profile of the user
            IdProfile idProfile = isAccessibleByRaAdmin( userName, false, rc, con );

            // creates a shadow entry of the id profile
            final IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao(rc, getResourceNames());
            final IdProfileShadow idProfileShadow = idProfileShadowDao.createShadow( idProfile );
            idProfileShadow.setShadowOrgId( getAccessGranted() );
            idProfileShadow.setShadowCreatedBy( getSessionUserId() );
            idProfileShadow.setShadowDateCreated( new Date() );
            idProfileShadow.setShadowActionType( ActionType.ACTION_TYPE_DELETE );

            // resets the export date
            idProfileShadow.setBbsExportDate1( null );
            idProfileShadow.setBbsExportDate2( null );

            try
            {
                // stores the shadow entry
                idProfileShadowDao.insertShadow( idProfileShadow, con );
            }
            catch( BoException loEx )
            {
                Logger.logException(loEx);
                throw serverErrorWithCause("Cannot store id profile of SecSignID '" + userName + "' in shadow table for BBS export date update", loEx);
            }
            catch( SQLIntegrityConstraintViolationException cvEx )
            {
                Logger.logException(cvEx);
                throw new SecResultException("Cannot update id profile of SecSignID '" + userName + "' because another update needs to be confirmed first", 409);
            }
        }

        // otherwise the user is reactivated in the BBS directly
        else
        {
            final SecSignID secSignID = getSecSignId(userName, rc, con);
            reactivateInBbs(secSignID, getSessionUserId(), null, rc, con);
        }

        return data;
    }


	/**
	 * Resets the BBS export dates and exports a user to the BBS system
	 * @param secSignID - The SecSign ID object of the user
	 * @param userId - The id of the user who triggers the export
	 * @param secondUserId - A second user id, may be null
	 * @param rc - The request context
	 * @param con - The database connection
	 * @throws SecResultException
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	protected void reactivateInBbs(final SecSignID secSignID, final Long userId, final Long secondUserId,
						  		   final RequestContext rc, final Connection con)
		throws SecResultException, SQLException, SecSignerException
	{
		// sets the bbs export dates to null
		final IdProfile selectIdProfile = new IdProfile();
		selectIdProfile.setUserIdId( secSignID.getUserIdId() );

		final IdProfile newIdProfile = new IdProfile();
		newIdProfile.setUpdateNullAttributes( new String [] { "bbsExportDate1", "bbsExportDate2" } );
		final IdProfileDao idProfileDao = new IdProfileDao(rc, getResourceNames());
		try {
			idProfileDao.update( newIdProfile, selectIdProfile, con );
		}
		catch( BoException loEx )
		{
			Logger.logExceptionWithMessage( loEx, "Cannot set bss export dates to null: " + loEx.getMessage());
			throw serverErrorWithCause("Cannot set BBS export dates to null", loEx);
		}

		final String urlString = rc.getProperties().getBbsUrl();
		Logger.logTrace( "User data shall be exported to BBS system '" + urlString + "' to (re-)activate user '" + secSignID + "'.");

		// checks if this server is not able to send data to the BBS
		if ( urlString == null )
			throw new SecResultException( "Cannot export data to BBS because no url for BBS was specified in properties.", 500 );

		try
		{
			getMobileAuthService().sendStarterLetter( secSignID, userId, secondUserId, true, false, con );
		}
		catch( AuthSessionException authEx )
		{
			Logger.logException( authEx );
			throw serverErrorWithCause( "The starter letter cannot be sent for '" + secSignID.getUserName() + "'", authEx );
		}
	}

}
