package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

public class SecSignIdDetailsResource extends UserResource
{
	public static String restBasePath = "/rest/v1/SecSignId";
	private static final String[] resourceNames = {"secsignid",
		"restoration", "groups", "usergroups",
		"fido", "smartcard",
		"password", "devices",
		"person", "idprofile", "shippingaddress", "extdata",
		"status", "statistics", "history",
		"pwdstatistics", "bbs", "totp",
		"password", "certificate",
		"signunits", "sigimages", "usercontingent",
		"dltgraceperiod"};

	private boolean accessGranted;
	private boolean blockMobDevice;
	private boolean canChangeDeviceUnblock;
	private IdProfileConf idProfileConf;
	private UserConfig userConfig;
	
	private static String[] userDetailExtPermissions = new String[] {
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"
	};
	private static String[] userDetailExtPermissionsReduced = new String[] {
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"
	};

	public static String userUrl(Object substitute)
	{
		return restBasePath + "/" + Objects.toString (substitute, "").toLowerCase ();
	}

	@Override
	public boolean requiresConnection(Connection connection)
	{
		boolean post = isPostOrPut () && !isUsingRestDefaults ();
		boolean listUsers = isGet () && isUsingRestDefaults ();
		if (post || listUsers)
		{
			long secsignIdCount = getSecSignIdCount (connection);
			long secsignUserCount = getUserIdCount (connection);

			// use null connection in case of secsign id = 0 and user = 0. won't need it for new admin, new user or list to get the array.
			if (secsignIdCount < 1 && secsignUserCount < 1)
			{
				// no connection needed for QR code creation, the existence check or the TOTP policy
				if ( (listUsers && hasParameter ("createqrcode")) || hasParameter ("exist") || hasParameter ("totpallowed"))
				{
					connectionRequired = false;
				}
				else
				{
					if (post)// create admin
					{
						connectionRequired = false;
					}
				}
			}
			else
			{
				if (listUsers && hasParameter ("totpallowed")) // secsign ids are present, the TOTP policy is answered without connection
				{
					connectionRequired = false;
				}
			}
		}

		return connectionRequired;
	}

	@Override
	public boolean hasLoggedInUser()
	{
		if (session != null)
		{
			return session.isLoggedIn ();
		}

		return false;
	}

	@Override
	protected String[] getInfoParamNames2()
	{
		return resourceNames;
	}

	@Override
	protected void doGet(RequestContext request, Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		if (session != null)
		{
			accessGranted = session.checkAccess (request, connection);
		}

		userConfig = new UserConfigDao (request, getWebService ()).findConfig (getOrgIdOrDefault (), connection);

		if (getUrlParamCount () == 2) // /rest/v1/SecSignId/guid/<GUID>
		{
			SecSignIdBL bl = new SecSignIdBL (request, getWebService ());
			SecSignID[] candidateIds;
			if (getUrlParam (0).equalsIgnoreCase ("guid"))
			{
				candidateIds = bl.getSecSignIdsForExtGuid (getUrlParam (1), getOrgIdOrDefault (), connection);
			}
			else if (getUrlParam (0).equalsIgnoreCase ("eppn"))
			{
				candidateIds = bl.getSecSignIdsForExtEppnShibboleth (getUrlParam (1), getOrgIdOrDefault (), connection);
			}
			else if (getUrlParam (0).equalsIgnoreCase ("extpersonid"))
			{
				candidateIds = bl.getSecSignIdsForExtPersonId (getUrlParam (1), getOrgIdOrDefault (), connection);
			}
			else
			{
				throw unknownParameterError ();
			}
			if (candidateIds == null || candidateIds.length < 1)
			{
				throw new SecResultException (String.format (
						"A SecSign ID could not be found via %s with value %s.", getUrlParam (0), getUrlParam (1)), 404);
			}

			SecSignID userId;
			if (candidateIds.length > 1)
			{
				SecSignID activeId = new UserStatusDao (request, getWebService ()).findActiveSecSignId (candidateIds, connection);
				if (activeId == null)
				{
					throw new SecResultException (String.format (
							"Found %d SecSign IDs via %s with value %s.", candidateIds.length, getUrlParam (0), getUrlParam (1)), 409);
				}
				userId = activeId;
			}
			else
			{
				userId = candidateIds[0];
			}

			Logger.logTrace ("Getting User Details for SecSign ID " + userId.getUserName ());
			result = getUserDetails (userId, request, connection);
		}
		// User name is part of URL path
		else if (getUrlParamCount () == 1)
		{
			result = getSecSignIdDetails (getUrlParam (0), request, connection);
		}
		else if (getUrlParamCount () == 0)
		{
			result = getUserListIfPermitted (request, connection);
		}
		else
		{
			throw wrongParameterCountError ();
		}

	}

	@Override
	protected void doPost(RequestContext request, Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		if (getUserIdCount (connection) < 1 && getSecSignIdCount (connection) < 1)
		{
			if (isUsingRestDefaults ())
			{
				throw wrongParameterCountError ();
			}
			else
			{
				result = createFirstSecSignId (request, connection);
				return;
			}
		}
		if (session == null)
		{
			Logger.logError ("Session is null in processPost of SecSign ID REST request.");
		}
		else
		{
			accessGranted = session.checkAccess (request, connection);
		}

		// Update user?
		if (isUsingRestDefaults ())
		{
			if (getUrlParamCount () == 2 || getUrlParamCount () == 3 || getUrlParamCount () == 4)// check if /rest/v1/SecSignId/guid/<GUID>/lock or find extpersonid (extpersonid/<extpersonid>/password/reset etc....
			{
				if (getUrlParam (0).equalsIgnoreCase ("guid"))
				{
					if (Boolean.parseBoolean (getFirstParam (new String[] {"lock"})))
					{
						updateUserStatusByExtGuid (getUrlParam (1), request, connection);
					}
					else
					{
						throw unknownPostedParameterError ();
					}
				}
				else if (getUrlParam (0).equalsIgnoreCase ("extpersonid"))
				{
					SecSignIdBL bl = new SecSignIdBL (request, getWebService ());
					SecSignID[] candidateIds = bl.getSecSignIdsForExtPersonId (getUrlParam (1), getOrgIdOrDefault (), connection);
					if (candidateIds == null || candidateIds.length < 1)
					{
						throw new SecResultException (String.format ("A SecSign ID could not be found via %s with value %s.", getUrlParam (0), getUrlParam (1)), 404);
					}

					SecSignID userId;
					if (candidateIds.length > 1)
					{
						SecSignID activeId = new UserStatusDao (request, getWebService ()).findActiveSecSignId (candidateIds, connection);
						if (activeId == null)
						{
							throw new SecResultException (String.format ("Found %d SecSign IDs via %s with value %s.", candidateIds.length,
									getUrlParam (0), getUrlParam (1)), 409);
						}
						userId = activeId;
					}
					else
					{
						userId = candidateIds[0];
					}
					processUpdate (userId.getUserName (), request, connection);
				}
				else
				{
					String userName = getUrlParam (0).toLowerCase ();
					String action = getUrlParam (1).toLowerCase ();
					String subAction = getUrlParamCount () == 3 ? getUrlParam (2).toLowerCase () : null;

					switch (action)
					{
						case "status":
							updateUserStatus (userName, request, connection);
							break;
						case "password":
							if (subAction == null)
							{
								result = updatePasswordData (userName, request, connection);
							}
							else
							{
								if ("reset".equals (subAction))
								{
									if ("otp".equalsIgnoreCase (getFirstParam (new String[] {"type"})))
									{
										result = resetPasswordWithTemp (userName, request, connection);
									}
									else
									{
										result = resetPassword (userName, request, connection);
									}
								}
								if ("update".equals (subAction))
								{
									result = updatePasswordData (userName, request, connection);
								}
							}
							break;
						case "extguid":
							updateExtGuid (userName, request, connection);
							break;
						case "extpersonid":
							updateExtPersonId (userName, request, connection);
							break;
						case "extcustomerid":
							updateExtCustomerId (userName, request, connection);
							break;
						case "extdata":
							updateExtData (userName, request, connection);
							break;
						default:
							throw unknownParameterError ();
					}
				}
			}
			else
			{
				processUpdate (getUrlParam (0), request, connection);
			}
		}
		else
		{
			if (hasParameter ("usergroup") || hasParameter ("org"))
			{
				String groupIdStr = getFirstParam (new String[] {"usergroup"});
				Long userGroupId = null;
				if (StringUtil.isNotEmpty (groupIdStr))
				{
					try
					{
						userGroupId = Long.valueOf (groupIdStr);
					}
					catch (NumberFormatException e)
					{
						Logger.logException (e);
						throw new SecResultException ("No valid usergroup id specified: " + e.getMessage (), 400, e);
					}
				}
				Long orgId = null;
				String orgIdStr = getFirstParam (new String[] {"org"});
				if (StringUtil.isNotEmpty (orgIdStr))
				{
					try
					{
						orgId = Long.valueOf (orgIdStr);
					}
					catch (NumberFormatException e)
					{
						Logger.logException (e);
						throw new SecResultException ("No valid org id specified: " + e.getMessage (), 400, e);
					}
				}
				if (userGroupId == null && orgId == null)
				{
					throw new SecResultException ("Neither org id nor usergroup specified for admin/internal user", 400);
				}
				result = deleteUserContact (orgId, userGroupId, request, connection);
			}
			else
			{
				result = listUsers (request, connection);
			}
		}
	}

	private final void processUpdate(String userName, RequestContext request, Connection connection) throws SecResultException, SecSignerException, SQLException
	{
		// the <update> parameter specifies the operation to execute on the user
		String action = getFirstParam (new String[] {"update"});
		if (action == null)
		{
			throw unknownPostedParameterError ();
		}

		switch (action.toLowerCase ())
		{
			case "migration":
				result = migrateSecSignId (userName, request, connection);
				break;

			case "status":
				updateUserStatus (userName, request, connection);
				break;

			case "restoration":
				result = enableRestoration (userName, request, connection);
				break;

			case "groups":
				updateUserRole (userName, request, connection);
				break;

			case "idprofile":
				updateIdProfile (userName, request, connection);
				break;
			case "sendconfirmmail":
				sendConfirmMail (userName, request, connection);
				break;
			case "confirmmail":
				confirmContactData (userName, true, false, false, request, connection);
				break;

			case "sendconfirmsms":
				sendConfirmSms (userName, request, connection);
				break;
			case "confirmmobilephonenr":
				confirmContactData (userName, false, true, false, request, connection);
				break;

			case "voicecallconfirm":
				throw unknownPostedParameterError ();

			case "confirmlandlinenr":
				confirmContactData (userName, false, false, true, request, connection);
				break;

			case "pwd":
				result = updatePasswordData (userName, request, connection);
				break;

			case "pwdreset":
				result = resetPassword (userName, request, connection);
				break;
			case "logintype":
				updateLoginTypeChecked (userName, request, connection);
				break;
			case "loginmethod":
				updateLoginType (userName, request, connection);
				break;
			case "totpsecret":
				changeTotpSecret (userName, request, connection);
				break;
			case "extdata":
				updateExtData (userName, request, connection);
				break;

			case "extguid":
				updateExtGuid (userName, request, connection);
				break;

			case "extloginname":
			case "extusername":
				updateExtLoginName (userName, request, connection);
				break;

			case "extpersonid":
				updateExtPersonId (userName, request, connection);
				break;

			case "extcustomerid":
				updateExtCustomerId (userName, request, connection);
				break;

			case "exteppnshibboleth":
				updateExtEppn (userName, request, connection);
				break;

			case "extemployeeno":
				updateExtEmployeeNumber (userName, request, connection);
				break;
			case "bbs":
				updateBbsAndExportData (userName, request, connection);
				break;
			case "softkey":
				updateSoftKey (userName, request, connection);
				break;
			case "dltgraceperiod":
				updateDeletionGracePeriod (userName, request, connection);
				break;
			default:
				throw unknownPostedParameterError ();
		}
	}

	@Override
	protected void doDelete(RequestContext request, Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		if (session != null)
		{
			accessGranted = session.checkAccess (request, connection);
		}

		// delete specific certificate, of specific SecSign ID
		if (getUrlParamCount () == 3)
		{
			String userName = getStringParam ("SecSignId");
			Long certificateId = getLongParam ("Certificate");

			if (userName == null || certificateId == null)
			{
				throw unknownParameterError ();
			}

			deleteCertificate (userName, certificateId, request, connection);

		}
		else if (getUrlParamCount () == 2) // /rest/v1/SecSignId/guid/<GUID>
		{
			if (getUrlParam (0).equalsIgnoreCase ("guid"))
			{
				deleteByGuid (getUrlParam (1), request, connection);
			}
			else if (getUrlParam (1).equalsIgnoreCase ("softkey"))
			{
				deleteSoftKey (getUrlParam (0), request, connection);
			}
			else
			{
				throw unknownParameterError ();
			}
		}
		else if (getUrlParamCount () == 1)
		{
			String[] userNames = getUrlParamValues (0);
			boolean deletionFromDashboard = false;
			String deletionReason = null;

			if (session != null && session.getLoggedInUserName () != null)
			{
				Logger.logInfo ("DELETE SecSign ID REST request was called by SecSign ID " + session.getLoggedInUserName () + " in the dashboard, so we use the UserConfig behavior.");
				deletionFromDashboard = true;
			}
			if (userNames == null)
			{
				return;
			}
			if (deletionFromDashboard)
			{
				deletionReason = "Deleted in dashboard by user " + session.getLoggedInUserName ();
			}

			progressValue = 0;
			progressMax = userNames.length;

			for (String userName : userNames)
			{
				progressValue++;
				displayUrl = "Deleting user '" + userName + "'";

				if (sentFlag)
				{
					throw new SecResultException ("Deletion of " + userName + " was canceled.", 422);
				}

				deleteUser (userName, request, deletionFromDashboard, deletionReason, connection);
			}
		}
		else
		{
			throw wrongParameterCountError ();
		}
	}

	/**
	 * Request confirmation on mail address contact data
	 */
	private final void sendConfirmMail(String userName, RequestContext request, Connection connection) throws SecResultException
	{
		if (!userName.equalsIgnoreCase (session.getLoggedInUserName ()) && !session.hasPermission ("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", request, connection))
		{
			throw new SecResultException ("User '" + session.getUserName () + "' is not allowed to update idprofile data.", 403);
		}

		try
		{
			if (!getMobileAuthService ().sendAddressConfirmation (userName, getOrgIdOrDefault (), null, connection))
			{
				throw new SecResultException ("Could not sent mail with mail address confirmation code to SecSign ID " + userName, 500);
			}
		}
		catch (AuthSessionException ex)
		{
			Logger.logException (ex);

			if (ex.getErrorCode () == 17)
			{
				throw new SecResultException ("Cannot send mail with mail address confirmation code to SecSign ID: " + ex.getMessage (),
						6500000, new String[] {userName});
			}
			else
			{
				throw new SecResultException ("Cannot send mail with mail address confirmation code to SecSign ID: " + ex.getMessage (),
						500);
			}
		}
	}

	private final void sendConfirmSms(String userName, RequestContext request, Connection connection) throws SecResultException
	{
		try
		{
			InetAddress ipAddress = getClientAddress ();
			String sourceAddress = ipAddress != null ? ipAddress.getHostAddress () : null;
			String language = getRequest ().getLanguage ();

			Logger.logInfo ("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID \'" + userName + "\'.");

			SecSignID secSignId = getSecSignId (userName, request, connection);

			getMobileAuthService ().sendSmsConfirmation (secSignId, true, null, sourceAddress, language, getOrgId2 (), Integer.valueOf (57), connection);
		}
		catch (AuthSessionException ex)
		{
			Logger.logException (ex);

			if (ex.getErrorCode () == 39)
			{
				throw new SecResultException ("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + userName + " since no mobile phone number is known for it: " + ex.getMessage (), 6500002,
						new String[] {userName});
			}
			else
			{
				throw new SecResultException ("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + userName + ": " + ex.getMessage (), 500);
			}
		}
	}

	private final void deleteByGuid(String guid, RequestContext request, Connection connection) throws SecResultException
	{
		if (!session.hasPermission ("welroren.secsignid.rest.v1.SecSignId.deleteSecSignIdForExtGUID", request, connection))
		{
			throw new SecResultException ("User '" + session.getUserName () + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
		}
		SecSignIdBL bl = new SecSignIdBL (request, getWebService ());
		try
		{
			SecSignID[] candidateIds = bl.getSecSignIdsForExtGuid (guid, getOrgIdOrDefault (), connection);
			if (candidateIds == null || candidateIds.length < 1)
			{
				throw new SecResultException ("Did not find a SecSign ID for given GUID", 404);
			}
			if (candidateIds.length > 1)
			{
				throw new SecResultException ("Found " + candidateIds.length + " SecSign IDs via GUID with value " + guid + ".", 409);
			}
			String userName = candidateIds[0].getUserName ();
			Logger.logInfo ("Delete secsign id  '" + userName + "' assigned to GUID '" + guid + "'.");
			getMobileAuthService ().deleteSecSignIdData (userName, getOrgIdOrDefault (), true, false, null, connection);
		}
		catch (SecResultException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Logger.logException (e);
			throw new SecResultException ("SecSignID cannot be deleted via guid: " + e.getMessage (), 500);
		}
	}

	/**
	 * Delete a user with given SecSign ID name (not extern login name).
	 * 
	 * @param fromDashboard delete from the dashboard?
	 * @param reason reason passed on for the deletion, or null
	 */
	private final void deleteUser(String userName, RequestContext request, boolean fromDashboard, String reason, Connection connection) throws SecSignerException, SQLException, SecResultException
	{
		if (!session.hasPermission ("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", request, connection))
		{
			throw new SecResultException ("User '" + session.getUserName () + "' is not allowed to delete a SecSign ID.", 403);
		}
		Logger.logInfo ("Delete secsign id  '" + userName + "'.");

		if (userName.equalsIgnoreCase (session.getLoggedInUserName ()))
		{
			throw new SecResultException ("User '" + session.getUserName () + "' cannot delete herself or himself.", 403);
		}

		try
		{
			getMobileAuthService ().deleteSecSignIdData (userName, getOrgIdOrDefault (), true, fromDashboard, reason, connection);
		}
		catch (AuthSessionException ex)
		{
			Logger.logException (ex);
			throw new SecResultException (ex.getMessage (), ex);
		}
	}

	/**
	 * Returns the list of SecSign IDs if the session user is allowed to get it, either fully or as registration authority admin.
	 */
	private final Map<String, Object> getUserListIfPermitted(RequestContext request, Connection connection) throws SQLException, SecResultException, SecSignerException
	{
		boolean canSeeListItem = false;

		if (!session.hasPermission ("welroren.secsignid.rest.v1.SecSignId.getUserList", request, connection))
		{
			canSeeListItem = session.hasPermission ("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin", request, connection);
			if (!canSeeListItem)
			{
				throw new SecResultException ("User '" + session.getUserName () + "' is not allowed to get the list of SecSign IDs.", 403);
			}
		}

		return getUserList (canSeeListItem, request, connection);
	}
}
