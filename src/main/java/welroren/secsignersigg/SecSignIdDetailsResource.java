/*
 * Serves REST requests on SecSignID user records. doGet, doPost and doDelete choose a branch from
 * the path parameter count and the request parameters, then call helpers that read or change
 * profiles, status, passwords, external attributes, TOTP secrets, soft keys and migrations.
 * getSecSignIdDetails builds detail reads section by section, each section gated by its own
 * permission. getUserList pages the user list and can restrict it to registration-authority
 * groups. Many writes become shadow entries instead of direct updates. Handlers leave output in
 * the inherited result map and in instance fields that renderList and renderDetails later turn
 * into HTML, so a GET handler must run first.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;
import java.util.Arrays;
import java.util.Date;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatusHistory;
import java.util.ArrayList;
import java.util.Collection;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.LinkedList;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.PersonDataType;
import java.text.ParseException;
import java.util.stream.Collectors;
import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.user.bo.UserRole;
import java.util.Collections;
import welroren.mobile.bo.GrpLoginMethod;

/**
 * Extends UserResource and uses its inherited request state: session, permissionChecker, result,
 * progress, progressMax, nameOverride, canceled and connectionRequired are read and written here
 * but declared elsewhere. Handlers store per-request values such as accessGranted, userConfig and
 * the device block flags in instance fields. The render methods read those fields afterwards.
 */
public class SecSignIdDetailsResource extends UserResource
{
	/**
	 * Public and mutable. userUrl builds item paths from its current value, so changing it at
	 * runtime changes every URL built after that.
	 */
	public static String restBasePath = "/rest/v1/SecSignId";
	/**
	 * Section names returned by getInfoParamNames. getSecSignIdDetails asks useInfoParam and
	 * hasInfoParam about these same names when it decides which detail sections to build.
	 */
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

	/**
	 * True when the session user is a system admin. It is set from session.isSysAdmin at the start
	 * of doGet and doDelete, and in doPost after the empty-system check. getSecSignIdDetails uses
	 * it to skip its final 403. renderDetails uses it to decide the password section and the admin
	 * notice.
	 */
	private boolean accessGranted;
	/**
	 * Set in getSecSignIdDetails whenever the devices section is selected: true with either the
	 * general device update permission or the individual block permission. renderDetails writes it
	 * into the device list template. It stays false when the devices section is not selected.
	 */
	private boolean blockMobDevice;
	/**
	 * Companion of blockMobDevice for unblocking: true with the general device update permission
	 * or the individual unblock permission. It is filled at the same point and read at the same
	 * place as blockMobDevice.
	 */
	private boolean canChangeDeviceUnblock;
	/**
	 * Profile display configuration that renderDetails uses to decide which sections appear and in
	 * which order. When it is still null at that point, renderDetails replaces it with
	 * IdProfileConfDao.createDefault for the session org.
	 */
	private IdProfileConf idProfileConf;
	/**
	 * Org user configuration loaded by doGet before any branch runs. getSecSignIdDetails checks
	 * its user contingent switch, and both render methods copy its deletion settings into template
	 * placeholders, so all of these readers depend on doGet having run.
	 */
	private UserConfig userConfig;
	
	/**
	 * Holding any single one of these permissions lets a caller past the first gate of
	 * getSecSignIdDetails without full detail rights. Together they also open the extdata section
	 * and keep the extended data flag in profileConfSet.
	 */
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
	/**
	 * The same list without the personal data permission. It is used only for the ext person data
	 * display flag, so a caller who holds only the personal data permission does not keep that
	 * flag on.
	 */
	private static String[] userDetailExtPermissionsReduced = new String[] {
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"
	};

	/**
	 * Builds the item path for a user ID. The substitute is turned into text, null becomes an
	 * empty string, and the result is lower-cased. Example: "Alice" gives
	 * "/rest/v1/SecSignId/alice", and null gives "/rest/v1/SecSignId/".
	 */
	public static String userUrl(Object substitute)
	{
		return restBasePath + "/" + Objects.toString (substitute, "").toLowerCase ();
	}

	/**
	 * Decides whether the request needs a database connection by clearing the inherited
	 * connectionRequired flag in a few cases; the two counts below still read through the
	 * connection passed in. post covers POST or PUT requests that do not use the REST defaults,
	 * which are the create branches of doPost. listUsers covers a GET that uses the REST defaults.
	 */
	@Override
	public boolean requiresConnection(Connection connection)
	{
		boolean post = isPostOrPut () && !isUsingRestDefaults ();
		boolean listUsers = isGet () && isUsingRestDefaults ();
		if (post || listUsers)
		{
			// Both counts are taken because an empty system has neither user IDs nor certificate
			// users. doPost checks the same condition before it allows createFirstSecSignId.
			long secsignIdCount = countSecSignIds (connection);
			long secsignUserCount = countCertificateUsers (connection);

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

		// If no branch applied, the inherited flag is returned with whatever value it already had.
		return connectionRequired;
	}

	@Override
	public boolean isAuthenticated()
	{
		// Without a session nobody is logged in, so the request is reported as unauthenticated
		// instead of failing on a null session.
		if (session != null)
		{
			return session.isLoggedIn ();
		}

		return false;
	}

	@Override
	protected String[] getInfoParamNames()
	{
		return resourceNames;
	}

	/**
	 * Routes a GET by the number of path parameters. Two mean a lookup by external key, one means
	 * a named user's details or one of the special queries, and zero means the paged list. Any
	 * other count is rejected.
	 */
	@Override
	protected void doGet(RequestContext request, Connection connection) throws SQLException, SecSignerException, SecResultException, ConfigException
	{
		// accessGranted must be set before the detail code runs, because getSecSignIdDetails reads
		// it in its final permission check.
		if (session != null)
		{
			accessGranted = session.isSysAdmin(request, connection);
		}

		// Loaded before branching so that the detail code and the render methods find the org user
		// configuration in place, whichever branch is taken.
		userConfig = new UserConfigDao (request, getIdentityProvider ()).findConfig (getOrgIdOrDefault (), connection);

		if (getPathParamCount() == 2) // /rest/v1/SecSignId/guid/<GUID>
		{
			SecSignIdBL bl = new SecSignIdBL (request, getIdentityProvider ());
			SecSignID[] candidateIds;
			// The first path segment names the key type and is compared ignoring case: guid, eppn
			// or extpersonid. The second segment is the key value. Example: /guid/1234 looks up
			// the IDs whose external GUID is 1234.
			if (getPathParam(0).equalsIgnoreCase ("guid"))
			{
				candidateIds = bl.getSecSignIdsForExtGuid (getPathParam(1), getOrgIdOrDefault (), connection);
			}
			else if (getPathParam(0).equalsIgnoreCase ("eppn"))
			{
				candidateIds = bl.getSecSignIdsForExtEppnShibboleth (getPathParam(1), getOrgIdOrDefault (), connection);
			}
			else if (getPathParam(0).equalsIgnoreCase ("extpersonid"))
			{
				candidateIds = bl.getSecSignIdsForExtPersonId (getPathParam(1), getOrgIdOrDefault (), connection);
			}
			else
			{
				throw unknownParameter();
			}
			// A key with no matching ID gives 404, with the key type and value in the message.
			if (candidateIds == null || candidateIds.length < 1)
			{
				throw new SecResultException (String.format (
						"A SecSign ID could not be found via %s with value %s.", getPathParam(0), getPathParam(1)), 404);
			}

			SecSignID userId;
			// One key can match several IDs. In that case the single active one is taken; if
			// findActiveSecSignId finds none, the request fails with 409 and reports the match
			// count. Example: three IDs share a GUID and one of them is active, so that one is
			// returned.
			if (candidateIds.length > 1)
			{
				SecSignID activeId = new UserStatusDao (request, getIdentityProvider ()).findActiveSecSignId (candidateIds, connection);
				if (activeId == null)
				{
					throw new SecResultException (String.format (
							"Found %d SecSign IDs via %s with value %s.", candidateIds.length, getPathParam(0), getPathParam(1)), 409);
				}
				userId = activeId;
			}
			else
			{
				userId = candidateIds[0];
			}

			Logger.logTrace ("Getting User Details for SecSign ID " + userId.getUserName ());
			// The details go into the inherited result map, which renderDetails reads later.
			result = getUserDetails (userId, request, connection);
		}
		// User name is part of URL path
		else if (getPathParamCount() == 1)
		{
			// The single path segment is the user name. getSecSignIdDetails(String) also answers
			// the exist, createqrcode and totpallowed queries on this path.
			result = getSecSignIdDetails (getPathParam(0), request, connection);
		}
		else if (getPathParamCount() == 0)
		{
			// Without path segments the list is returned. It is restricted to
			// registration-authority groups when the caller holds only the reduced list
			// permission.
			result = getUserListIfPermitted (request, connection);
		}
		else
		{
			throw wrongParameterCount();
		}

	}

	/**
	 * Routes a POST. An empty system only accepts creation of the first ID. Otherwise, requests
	 * that use the REST defaults update an existing user. Requests that do not use them create
	 * either an admin user (when usergroup or org is given) or a plain user.
	 */
	@Override
	protected void doPost(RequestContext request, Connection connection) throws SQLException, SecSignerException, SecResultException, ConfigException
	{
		// Runs before any session check, so on a system with no user IDs and no certificate users
		// the first ID can be created without a session. A request using the REST defaults is
		// refused here because there is no user yet to update.
		if (countCertificateUsers (connection) < 1 && countSecSignIds (connection) < 1)
		{
			if (isUsingRestDefaults ())
			{
				throw wrongParameterCount();
			}
			else
			{
				result = createFirstSecSignId (request, connection);
				return;
			}
		}
		// A missing session is only logged. accessGranted keeps its previous value, and the
		// permission checks in the called methods decide.
		if (session == null)
		{
			Logger.logError ("Session is null in processPost of SecSign ID REST request.");
		}
		else
		{
			accessGranted = session.isSysAdmin(request, connection);
		}

		// Update user?
		if (isUsingRestDefaults ())
		{
			if (getPathParamCount() == 2 || getPathParamCount() == 3 || getPathParamCount() == 4)// check if /rest/v1/SecSignId/guid/<GUID>/lock or find extpersonid (extpersonid/<extpersonid>/password/reset etc....
			{
				// For a GUID path only lock=true is accepted. A missing value from
				// getFirstParamValue parses as false, so every other request gets
				// unknownPostedParameter.
				if (getPathParam(0).equalsIgnoreCase ("guid"))
				{
					if (Boolean.parseBoolean (getFirstParamValue (new String[] {"lock"})))
					{
						updateUserStatusByExtGuid (getPathParam(1), request, connection);
					}
					else
					{
						throw unknownPostedParameter();
					}
				}
				else if (getPathParam(0).equalsIgnoreCase ("extpersonid"))
				{
					// Same lookup as the extpersonid case of doGet: 404 without a match, the
					// single active ID among several, and 409 if none of them is active. The
					// chosen ID's name then goes to processUpdate, which reads the update
					// parameter.
					SecSignIdBL bl = new SecSignIdBL (request, getIdentityProvider ());
					SecSignID[] candidateIds = bl.getSecSignIdsForExtPersonId (getPathParam(1), getOrgIdOrDefault (), connection);
					if (candidateIds == null || candidateIds.length < 1)
					{
						throw new SecResultException (String.format ("A SecSign ID could not be found via %s with value %s.", getPathParam(0), getPathParam(1)), 404);
					}

					SecSignID userId;
					if (candidateIds.length > 1)
					{
						SecSignID activeId = new UserStatusDao (request, getIdentityProvider ()).findActiveSecSignId (candidateIds, connection);
						if (activeId == null)
						{
							throw new SecResultException (String.format ("Found %d SecSign IDs via %s with value %s.", candidateIds.length,
									getPathParam(0), getPathParam(1)), 409);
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
					// Otherwise the first segment is the user name and the second is the action,
					// both lower-cased. A third segment becomes the sub-action only when there are
					// exactly three segments, so with four segments subAction stays null.
					String userName = getPathParam(0).toLowerCase ();
					String action = getPathParam(1).toLowerCase ();
					String subAction = getPathParamCount() == 3 ? getPathParam(2).toLowerCase () : null;

					switch (action)
					{
						case "status":
							updateUserStatus (userName, request, connection);
							break;
						case "password":
							// password without a sub-action updates the password. reset with
							// type=otp (ignoring case) sets a generated temporary password; other
							// reset types go through resetPassword. update does the same as no
							// sub-action. Any other sub-action leaves result unchanged.
							if (subAction == null)
							{
								result = updatePasswordData (userName, request, connection);
							}
							else
							{
								if ("reset".equals (subAction))
								{
									if ("otp".equalsIgnoreCase (getFirstParamValue (new String[] {"type"})))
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
							throw unknownParameter();
					}
				}
			}
			else
			{
				// With any other path parameter count, the first segment is taken as the user name
				// and the update parameter picks the operation.
				processUpdate (getPathParam(0), request, connection);
			}
		}
		else
		{
			// Without the REST defaults the request creates users. usergroup or org present means
			// an admin user through deleteUserContact; otherwise a plain user is created through
			// listUsers.
			if (hasParameter ("usergroup") || hasParameter ("org"))
			{
				String groupIdStr = getFirstParamValue (new String[] {"usergroup"});
				Long userGroupId = null;
				if (StringUtil.isNotEmpty (groupIdStr))
				{
					try
					{
						// Numbers are parsed with Long.valueOf. A non-numeric value such as
						// usergroup=abc ends the request with 400 before anything is created.
						userGroupId = Long.valueOf (groupIdStr);
					}
					catch (NumberFormatException e)
					{
						Logger.logException (e);
						throw new SecResultException ("No valid usergroup id specified: " + e.getMessage (), 400, e);
					}
				}
				Long orgId = null;
				String orgIdStr = getFirstParamValue (new String[] {"org"});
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
				// Both parameters can be present but empty, for example org= with no value. That
				// leaves both ids null and gives 400.
				if (userGroupId == null && orgId == null)
				{
					throw new SecResultException ("Neither org id nor usergroup specified for admin/internal user", 400);
				}
				result = deleteUserContact (orgId, userGroupId, request, connection);
			}
			else
			{
				// listUsers creates a single user from the secsignid parameter; it does not return
				// a list.
				result = listUsers (request, connection);
			}
		}
	}

	/**
	 * Dispatches an update of one user by the update request parameter. The switch compares the
	 * lower-cased value, so Status and status are the same. Each case checks its own permission
	 * inside the called method.
	 */
	private final void processUpdate(String userName, RequestContext request, Connection connection) throws SecResultException, SecSignerException, SQLException, ConfigException
	{
		// the <update> parameter specifies the operation to execute on the user
		String action = getFirstParamValue (new String[] {"update"});
		// A request without the update parameter is rejected before any lookup.
		if (action == null)
		{
			throw unknownPostedParameter();
		}

		switch (action.toLowerCase ())
		{
			case "migration":
				result = migrateSecSignIdFromRequest (userName, request, connection);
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
			// The three confirm cases share confirmContactData and differ only in which of the
			// three verification flags is true.
			case "confirmmail":
				confirmContactData (userName, true, false, false, request, connection);
				break;

			case "sendconfirmsms":
				sendConfirmSms (userName, request, connection);
				break;
			case "confirmmobilephonenr":
				confirmContactData (userName, false, true, false, request, connection);
				break;

			// voicecallconfirm is listed but always rejected, like an unknown value.
			case "voicecallconfirm":
				throw unknownPostedParameter();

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

			// extloginname and extusername are two spellings of the same update.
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
				throw unknownPostedParameter();
		}
	}

	/**
	 * Routes a DELETE. Three path segments delete one certificate. Two segments delete by GUID or
	 * delete a soft key. One segment deletes a list of users. Any other count is rejected.
	 */
	@Override
	protected void doDelete(RequestContext request, Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		if (session != null)
		{
			accessGranted = session.isSysAdmin(request, connection);
		}

		// delete specific certificate, of specific SecSign ID
		if (getPathParamCount() == 3)
		{
			// The user name and certificate id come from the request parameters SecSignId and
			// Certificate, not from the path segments. Both must be present.
			String userName = getFirstParamValue("SecSignId");
			Long certificateId = getParamLong("Certificate");

			if (userName == null || certificateId == null)
			{
				throw unknownParameter();
			}

			deleteCertificate (userName, certificateId, request, connection);

		}
		else if (getPathParamCount() == 2) // /rest/v1/SecSignId/guid/<GUID>
		{
			// A first segment of guid deletes by external GUID. Otherwise a second segment of
			// softkey deletes the soft keys of the user named in the first segment.
			if (getPathParam(0).equalsIgnoreCase ("guid"))
			{
				deleteByGuid (getPathParam(1), request, connection);
			}
			else if (getPathParam(1).equalsIgnoreCase ("softkey"))
			{
				deleteSoftKey (getPathParam(0), request, connection);
			}
			else
			{
				throw unknownParameter();
			}
		}
		else if (getPathParamCount() == 1)
		{
			// The single segment can hold several user names; getPathParamList returns them as an
			// array.
			String[] userNames = getPathParamList (0);
			boolean deletionFromDashboard = false;
			String deletionReason = null;

			// A session with a known permission checker user marks the deletion as coming from the
			// dashboard. That flag, together with a reason naming the user, is passed on to the
			// delete service.
			if (session != null && permissionChecker.getUserName () != null)
			{
				Logger.logInfo ("DELETE SecSign ID REST request was called by SecSign ID " + permissionChecker.getUserName () + " in the dashboard, so we use the UserConfig behavior.");
				deletionFromDashboard = true;
			}
			// No names means nothing to delete, so the method returns without touching progress.
			if (userNames == null)
			{
				return;
			}
			if (deletionFromDashboard)
			{
				deletionReason = "Deleted in dashboard by user " + permissionChecker.getUserName ();
			}

			// progress and progressMax report how far the loop has come. canceled is checked
			// before each user, so deletions already done stay done. Example: with three names and
			// a cancel after the first, the second raises 422 and the first stays deleted.
			progress = 0;
			progressMax = userNames.length;

			for (String userName : userNames)
			{
				progress++;
				nameOverride = "Deleting user '" + userName + "'";

				if (canceled)
				{
					throw new SecResultException ("Deletion of " + userName + " was canceled.", 422);
				}

				deleteUser (userName, request, deletionFromDashboard, deletionReason, connection);
			}
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	/**
	 * Request confirmation on mail address contact data
	 */
	private final void sendConfirmMail(String userName, RequestContext request, Connection connection) throws SecResultException
	{
		// The owner of the ID can always request the mail; anyone else needs the permission to
		// update profile data. The user name comparison ignores case.
		if (!userName.equalsIgnoreCase (permissionChecker.getUserName ()) && !permissionChecker.hasPermission ("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", request, connection))
		{
			throw new SecResultException ("User '" + permissionChecker.getUserName () + "' is not allowed to update idprofile data.", 403);
		}

		try
		{
			// A false result from the service means no mail was sent, which is reported as 500.
			if (!getMobileAuthService ().sendEmailConfirmation (userName, getOrgIdOrDefault (), null, connection))
			{
				throw new SecResultException ("Could not sent mail with mail address confirmation code to SecSign ID " + userName, 500);
			}
		}
		catch (AuthSessionException ex)
		{
			Logger.logException (ex);

			// Service error code 17 is passed on as result code 6500000 with the user name as
			// message parameter. Every other service error becomes 500.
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
		if (!userName.equalsIgnoreCase (permissionChecker.getUserName ()) && !permissionChecker.hasPermission ("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", request, connection))
		{
			throw new SecResultException ("User '" + permissionChecker.getUserName () + "' is not allowed to update idprofile data.", 403);
		}

		try
		{
			// The client address can be unknown, in which case a null source address is passed to
			// the SMS service.
			InetAddress ipAddress = getClientAddress ();
			String sourceAddress = ipAddress != null ? ipAddress.getHostAddress () : null;
			String language = getLanguage ();

			Logger.logInfo ("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID \'" + userName + "\'.");

			SecSignID secSignId = getSecSignId (userName, request, connection);

			// Uses the session org, whereas sendConfirmMail uses getOrgIdOrDefault. The fixed
			// value 57 and the true flag are passed through unchanged.
			getMobileAuthService ().sendSmsConfirmationCode (secSignId, true, null, sourceAddress, language, getSessionOrgId (), Integer.valueOf (57), connection);
		}
		catch (AuthSessionException ex)
		{
			Logger.logException (ex);

			// Service error code 39 becomes result code 6500002 with the user name. Other errors
			// become 500.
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

	/**
	 * Deletes the single ID bound to an external GUID. Unlike the GUID lookups in doGet, several
	 * matches are not narrowed down to an active one: any count above one gives 409.
	 */
	private final void deleteByGuid(String guid, RequestContext request, Connection connection) throws SecResultException
	{
		if (!permissionChecker.hasPermission ("welroren.secsignid.rest.v1.SecSignId.deleteSecSignIdForExtGUID", request, connection))
		{
			throw new SecResultException ("User '" + permissionChecker.getUserName () + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
		}
		SecSignIdBL bl = new SecSignIdBL (request, getIdentityProvider ());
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
			getMobileAuthService ().deleteSecSignIdOnDevice (userName, getOrgIdOrDefault (), true, false, null, connection);
		}
		catch (SecResultException e)
		{
			// Result exceptions are rethrown unchanged so their 404 and 409 codes survive. Every
			// other failure, including service errors, becomes 500.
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
		// The permission is checked before the self-deletion rule, so a caller without the delete
		// permission gets the permission error even for their own name.
		if (!permissionChecker.hasPermission ("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", request, connection))
		{
			throw new SecResultException ("User '" + permissionChecker.getUserName () + "' is not allowed to delete a SecSign ID.", 403);
		}
		Logger.logInfo ("Delete secsign id  '" + userName + "'.");

		// Names are compared ignoring case, so a session user cannot delete their own ID under any
		// spelling.
		if (userName.equalsIgnoreCase (permissionChecker.getUserName ()))
		{
			throw new SecResultException ("User '" + permissionChecker.getUserName () + "' cannot delete herself or himself.", 403);
		}

		try
		{
			// The mobile auth service does the deletion. The dashboard flag and reason from
			// doDelete are passed along, and service errors keep their message in the result
			// exception.
			getMobileAuthService ().deleteSecSignIdOnDevice (userName, getOrgIdOrDefault (), true, fromDashboard, reason, connection);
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
		// canSeeListItem ends up true only for a caller who lacks the full list permission but
		// holds the registration-authority variant. getUserList then limits the result to users
		// that this caller's RA admin groups can reach. Callers with the full permission pass
		// false and see every user of the org.
		boolean canSeeListItem = false;

		if (!permissionChecker.hasPermission ("welroren.secsignid.rest.v1.SecSignId.getUserList", request, connection))
		{
			canSeeListItem = permissionChecker.hasPermission ("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin", request, connection);
			if (!canSeeListItem)
			{
				throw new SecResultException ("User '" + permissionChecker.getUserName () + "' is not allowed to get the list of SecSign IDs.", 403);
			}
		}

		return getUserList (canSeeListItem, request, connection);
	}

	/*
 * REST Resource class for UserId or SecSign ID details.
 */

 
  final Map<String, Object> getUserList(final boolean adminAccessOnly, final RequestContext context,
    final Connection connection) throws SQLException, SecResultException, SecSignerException {
    // Builds one page of the user list for the session org. Filters come from the status, name,
    // mobilephonenrset and sigimagesset parameters. Rows are fetched up to the end of the
    // requested page, counted separately when the page is full, and filtered for RA access when
    // adminAccessOnly is set. They are returned in a map keyed by lower-cased user name, together
    // with paging and permission entries. The start time feeds the closing log line.
    final long start = System.currentTimeMillis();
    Logger.logInfo("Get list of all SecSign ID users.");

    final Map<String, Object> userList = new LinkedHashMap<String, Object>();

    // Paging and sorting come from the inherited request helpers. Without parameters the list is
    // sorted by DateCreated, newest first.
    Long limitMinIndex = getResultListStartIndex();
    final Long limitMaxLen = getResultListMaxLen();
    final String sortField = getSortColumn("DateCreated");
    final boolean ascending = getSortAsc(false);

    final StringBuilder filterLoggingBuilder = new StringBuilder();

    Long userStatusTypeId = null;
    String value = StringUtil.trimToNull(getFirstParamValue(new String[] {"status"}));
    if (value != null) {
      // Long.decode also accepts hexadecimal and octal forms, so status=0x2 means 2 and status=010
      // means 8.
      userStatusTypeId = Long.decode(value);
      filterLoggingBuilder.append("'").append("status")
          .append("=").append(userStatusTypeId).append("'");
    }

    String pattern = StringUtil.trimToNull(getFirstParamValue(new String[] {"name"}));
    if (pattern != null) {
      // The name pattern is URL-decoded and lower-cased before addSearchPatterns spreads it over
      // the inherited userFieldNames.
      pattern = StringUtil.urlDecodeUtf8(pattern).toLowerCase();
      filterLoggingBuilder.append("'").append("name")
          .append("=").append(pattern).append("'");
    }
    
    String mobilephonenrset = StringUtil.trimToNull(getFirstParamValue(new String[] {"mobilephonenrset"}));
    Boolean mobilePhoneNrSet = null;
    if (mobilephonenrset != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; every other value filters
      // for IDs without a mobile number.
      mobilePhoneNrSet = Boolean.valueOf(mobilephonenrset);
      filterLoggingBuilder.append("'").append("mobilephonenrset")
          .append("=").append(mobilePhoneNrSet).append("'");
    }
    
    String sigImages = StringUtil.trimToNull(getFirstParamValue(new String[] {"sigimagesset"}));
    Long sigImagesFilter = null;
    if (sigImages != null) {
      // The signature image filter is decoded the same way as status. Only the values 1 to 4 add a
      // condition further down.
      sigImagesFilter = Long.decode(sigImages);
      filterLoggingBuilder.append("'").append("sigimagesset")
          .append("=").append(sigImagesFilter).append("'");
    }

    final Long orgId = this.getSessionOrgId();
    final SecSignIdUseSearch secSignIdDao = new SecSignIdUseSearch(context, getIdentityProvider());
    final AllSecSignIDUse match = new AllSecSignIDUse();
    match.setOrgId(orgId);
    List<GenericUserGroup> raAdminUserGroups = null;
    final Map<Long, DirectoryUserGroup> userGroups;
    // In RA mode the query is first limited to users from the RA LDAP directories. Then the
    // session user's admin groups and all directory groups are loaded. Directory groups are keyed
    // by their generic group reference id so each admin group can be looked up in the row loop;
    // groups without a reference id stay out of the map.
    if (adminAccessOnly) {
      limitToRaLdapDirectories(match, connection);
      
      final RegistAuthManager regAuthManager = new RegistAuthManager(context, null);
      try {
        raAdminUserGroups = regAuthManager.findUserGroupsForRegAuth(this.getSessionUserIdId(), this.getSessionOrgId(),
                this.session, connection);
      } catch (final Exception e) {
        Logger.logException(e);
        // Any failure here becomes a 500 result, because the RA filter in the row loop needs the
        // group list.
        throw new SecResultException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: " + e.getMessage(), 500);
      }
      Logger.logVerbose("The session user is allowed to find members of the usergroups: " + raAdminUserGroups);
      
      Set<DirectoryUserGroup> directoryServiceGroups;
      try {
        directoryServiceGroups = DirectoryServiceManager.create(this.session, this.getSessionOrgId()).enableAllServices().getGenericGroups(connection, true);
      } catch (final SecSignerException e) {
        throw new SecResultException("Could not instantiate the directory services to check if found SecSign IDs are members of a user group "
                + "to which the registration authority has access to whose admin group the current user belongs: " + e.getMessage(), 500);
      }
      userGroups = new HashMap<>();
      for (final DirectoryUserGroup userGroup : directoryServiceGroups) {
        userGroup.getReferenceId().ifPresent(
                (groupId) -> userGroups.put(groupId, userGroup));
      }
    } else {
      userGroups = null;
    }
    if (userStatusTypeId != null) {
      match.setUserStatusTypeId(userStatusTypeId);
    }
    try {
      // All filter construction sits in one try block. Any failure while adding conditions becomes
      // a 500 result with the cause attached.
      if (pattern != null) {
        SecSignIdUseSearch.addSearchPatterns(pattern, userFieldNames, match);
      }
      if (mobilePhoneNrSet != null) {
    	  // The operator passed to addSort on the mobilPhoneNr column is 2 when a mobile number
    	  // must be set and 1 when it must be missing.
    	  int sqlOperator = 2;
    	  if (!mobilePhoneNrSet.booleanValue()) {
    		  sqlOperator = 1;
    	  }
    	  match.addSort("mobilPhoneNr", sqlOperator);
      }
      if (sigImagesFilter != null) {
    	// query to check if the userId has SigImg or not
  		final SigImg relatedSigImg = new SigImg();
  		// sigImg describes a nested select over the SigImg table whose result is the value set of
  		// the userIdId condition.
  		relatedSigImg.setUserIdId(Long.valueOf(1L));
  		final SigImg sigImg = new SigImg();
  		sigImg.setSelectTemplate(relatedSigImg);
  		sigImg.setName("SigImg");
  		
  		// Values 1 and 2 use condition operator 13. Values 3 and 4 use operator 12, the same one
  		// limitToRaLdapDirectories uses for its IN conditions. Values 2 and 4 also add SigImg as a
  		// sort attribute and set the fixed flag. Any other value adds no condition at all.
  		switch (sigImagesFilter.intValue()) {
  		case 1:
  			match.addCondition("userIdId", 13, sigImg);
  			break;
  		case 2:
  			sigImg.addSortAttributes(new String[]{"SigImg"});
  			sigImg.setFixed(Boolean.TRUE);
  			match.addCondition("userIdId", 13, sigImg);
  			break;
  		case 3:
  			match.addCondition("userIdId", 12, sigImg);
  			break;
  		case 4:
  			sigImg.addSortAttributes(new String[]{"SigImg"});
  			sigImg.setFixed(Boolean.TRUE);
  			match.addCondition("userIdId", 12, sigImg);
  			break;
  		default:
  			break;
  		}
      }
    } catch (final Exception e) {
      throw new SecResultException("Could not create filter pattern for secsign id list: " + e.getMessage(), 500, e);
    }

    // Produces a clause such as "DateCreated DESC"; the sort field is trimmed first.
    match.setOrderBy(sortField.trim() + ' ' + (ascending ? "ASC" : "DESC"));
    // Rows are fetched from the start, and the page start is skipped in Java later, so the fetch
    // limit is start plus length. Example: start 40 and length 20 fetch 60 rows, and progressMax
    // becomes 60. Without a length the progress range is a fixed 100.
    if (null != limitMaxLen) {
      long futureSize = limitMaxLen.longValue();
      if (null != limitMinIndex) {
        futureSize += limitMinIndex.longValue();
      }
      match.setMaxBoNr(futureSize);
      this.progressMax = futureSize;
    } else {
      this.progressMax = 100l;
    }
    this.progress = 0l;
    this.nameOverride = "Query database for matching SecSign IDs";
    long queryStart = System.currentTimeMillis();
    final List<AllSecSignIDUse> secSignIDs = secSignIdDao.findByExample(match, connection);
    Logger.logTrace("Found " + secSignIDs.size() + " SecSignIDs in database with filter " +
        filterLoggingBuilder + " in " + (System.currentTimeMillis() - queryStart) + "ms.");

    // With no rows the empty map is returned at once, without the count and permission entries
    // that isResultCountRequested would add.
    if (secSignIDs.isEmpty()) {
      return userList;
    }

    this.progressMax = secSignIDs.size();
    this.nameOverride = "Query database for number of matching SecSign IDs";

    long allRetDataSecSignIDEntry;
    // When the fetch reached its limit there can be more rows. The same filter is then counted
    // again with the fetch limit set to 0 and no order, giving the total that the log and
    // overallResultCount report. A failing count falls back to the fetched size. Otherwise the
    // fetched size is the total.
    if (null != limitMaxLen && limitMaxLen.longValue() <= secSignIDs.size()) {
      match.setMaxBoNr(0l);
      match.setOrderBy(null);
      try {
        allRetDataSecSignIDEntry = secSignIdDao.countBo(match, connection);
      } catch (final Exception e) {
        Logger.logException(e);
        allRetDataSecSignIDEntry = secSignIDs.size();
      }
      Logger.logTrace("The query for SecSignIDs has " + allRetDataSecSignIDEntry +
        " results but only the first " + limitMaxLen + " will be returned.");
    } else {
      allRetDataSecSignIDEntry = secSignIDs.size();
    }

    long startIndex = 0l;
    if (null != limitMinIndex) {
      // A start beyond the total moves to the start of the last page. Example: 95 results, page
      // size 20 and start 200 give (95 / 20) * 20 = 80. Without a length the inherited
      // maxListLength is the page size. A negative start becomes 0.
      if (limitMinIndex.longValue() > allRetDataSecSignIDEntry) {
        long pageSize = (limitMaxLen == null) ? maxListLength : limitMaxLen.longValue();
        limitMinIndex = ((allRetDataSecSignIDEntry / pageSize) * pageSize);
      } else if (limitMinIndex.longValue() < 0l) {
        limitMinIndex = 0l;
      }
      startIndex = limitMinIndex.longValue();
    }

    long entryNr = 0l;
    long nrReturned = 0l;
    for (final AllSecSignIDUse secSignID : secSignIDs) {
      // Rows before startIndex are skipped but still counted in entryNr. progress only advances
      // for rows at or past the start.
      if (entryNr >= startIndex) {
        final String userName = secSignID.getUserName();
        this.progress += 1l;

        boolean foundInRaUserGroups = false;
        // For RA callers the user must belong to at least one of the admin's groups. An admin
        // group without a matching directory group stops the whole request with 500. The search
        // stops at the first group that contains the user.
        if (adminAccessOnly) {
          for (final GenericUserGroup adminUserGroup : raAdminUserGroups) {
            final DirectoryUserGroup directoryServiceGroup = userGroups.get(adminUserGroup.getReferenceId());
            if (null == directoryServiceGroup) {
              throw new SecResultException("Could not check if the matching local user '" + userName
                      + "', '" + secSignID.getEmailAddress() + " is member of the generic user group "
                      + adminUserGroup.getReferenceId()
                      + " since there is no directory service group for it.", 500);
            }
            
            if (directoryServiceGroup.checkMembership(userName, null, connection)) {
              foundInRaUserGroups = true;
              break;
            } 
          }
        }
        // Users outside the RA groups are logged and left out. nrReturned counts only the users
        // added to the list.
        if (!foundInRaUserGroups && adminAccessOnly) {
          Logger.logTrace("The matching local user '" +
                  userName + "', '" + secSignID.getEmailAddress() +
                  "' is not member of any user group which the session user's registration authority" +
                  " admin group can access and will not be presented to him.");
        } else {
          this.nameOverride = "Create response for " + userName;
          // Each entry holds the name, a status map built from a UserStatus that carries only the
          // status type, and an idprofile map of list columns. lastlogindatetime is the last login
          // in milliseconds, or 0 when there was no login.
          final Map<String, Object> user = new HashMap<String, Object>();
          user.put("name", userName);

          final UserStatus status = new UserStatus();
          status.setUserStatusTypeId(secSignID.getUserStatusTypeId());
          user.put("status", toMap(status, context, connection, false));

          final Map<String, Object> profile = new HashMap<String, Object>();
          profile.put("firstname", secSignID.getFirstName());
          profile.put("lastname", secSignID.getLastName());
          profile.put("emailaddress", secSignID.getEmailAddress());
          profile.put("mobilphonenr", secSignID.getMobilPhoneNr());
          profile.put("datecreated", secSignID.getDateCreated());
          profile.put("lastlogindate", secSignID.getLastLoginDate());
          profile.put("useridid", secSignID.getUserIdId());
          if (secSignID.getLastLoginDate() != null) {
            profile.put("lastlogindatetime", secSignID.getLastLoginDate().getTime());
          } else {
            profile.put("lastlogindatetime", 0);
          }
          user.put("idprofile", profile);
          // Keys are lower-cased user names, so the shadow loops below can find entries by name
          // regardless of case.
          userList.put(userName.toLowerCase(), user);
          nrReturned++;
        }
      }
      entryNr++;
      // Progress is logged every 200 rows visited.
      if (entryNr % 200l == 0l) {
        Logger.logTrace("So far " + nrReturned + " SecSignIDs search results match the query.");
      }
    }

    // Shadow data is looked up only when a four-eyes rule is active for one of the status methods.
    // Status shadows are attached under status.shadow. ID shadows are attached under the entry's
    // own shadow key, and only when their test-account flag is exactly true. Only users on the
    // current page receive shadows; renderList reads both to flag pending changes.
    if (isAnyFourEyesActive(userStatusMethods, context, connection)) {
      final UserStatusShadowDao statusShadowDao = new UserStatusShadowDao(context, getIdentityProvider());

      final List<UserStatusShadow> statusShadows = statusShadowDao.getShadowsByOrgId(orgId, connection);
      for (final UserStatusShadow statusShadow : statusShadows) {
        final SecSignID secSignId = statusShadow.getAffectedSecSignId();
        if (secSignId != null) {
          final Map<String, Object> user = (Map<String, Object>) userList.get(secSignId.getUserName().toLowerCase());
          if (user != null) {
            ((Map<String, Object>) user.get("status"))
                .put("shadow", toMap(statusShadow));
          }
        }
      }

      final List<SecSignIDShadow> secSignIdShadows = (new SecSignIDShadowDao(context, getIdentityProvider())).findByOrgId(orgId, connection);
      for (final SecSignIDShadow secSignIdShadow : secSignIdShadows) {
        final String secSignIdName = secSignIdShadow.getUserName();
        if (SoapUtils.isExactlyTrue(secSignIdShadow.getIsTestAccount())) {
          final Map<String, Object> user = (Map<String, Object>) userList.get(secSignIdName.toLowerCase());
          if (user != null) {
            user.put("shadow", toMap(secSignIdShadow));
          }
        }
      }
    }
    Logger.logTrace("Overall " + nrReturned + " SecSign IDs search results match the query.");

    // The paging and permission entries share the map with the user entries. renderList tells them
    // apart because only user entries are HashMaps. The general status update permission implies
    // both the block and the unblock flag.
    if (isResultCountRequested()) {
      userList.put("overallResultCount", allRetDataSecSignIDEntry);
      userList.put("resultListMaxLen", limitMaxLen);
      userList.put("resultListStartIndex", limitMinIndex);
      final boolean updateStatus = this.permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", context, connection);
      final boolean canBlockStatus = updateStatus || this.permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", context, connection);
      final boolean canUnblockStatus = updateStatus || this.permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", context, connection);
      userList.put("blockSecSignID", canBlockStatus);
      userList.put("unblockSecSignID", canUnblockStatus);
    }
    final long time = System.currentTimeMillis() - start;
    Logger.logInfo("REST '" + getRequestName() + "/getUserList' (" + allRetDataSecSignIDEntry + " secsignids) in " + time + " milliseconds processed.");
    return userList;
  }

  /**
   * Decides whether the RA admin in the session can see this ID. First, the ID's userIdId must
   * match once in the RA LDAP directory query: more than one match is an error, and none means no
   * access. Then the same group membership check as in getUserList runs. getSecSignIdDetails calls
   * this only as the last fallback before its 403.
   */
  private final boolean isAccessibleByRaAdmin(final SecSignID secSignID, final Connection connection)
          throws SecSignerException, SQLException {
    Objects.requireNonNull(secSignID, "The SecSign ID to check for access by the registration authority admin is null.");
    
    // check if the userId is in an LDAP directory of the admin's registration authorities
    final Long orgId = this.getSessionOrgId();
    // Uses RequestContext.getInstance for the search, since no context parameter is passed in.
    final SecSignIdUseSearch secSignIdDao = new SecSignIdUseSearch(RequestContext.getInstance(), getIdentityProvider());
    final AllSecSignIDUse match = new AllSecSignIDUse();
    match.setOrgId(orgId);
    match.setUserIdId(secSignID.getUserIdId());
    this.limitToRaLdapDirectories(match, connection);
    // countBo runs the query with the userIdId and the directory limits combined, so any count
    // above 1 is treated as an error.
    final long matchCount = secSignIdDao.countBo(match, connection);
    
    if (matchCount > 1) {
      throw new SecSignerException("Found " + matchCount + " SecSign IDs for userId " +
              secSignID.getUserIdId() + " to check for access by the registration authority admin" +
              " instead of 0 or 1.");
    }
    
    if (matchCount < 1) {
      Logger.logVerbose("The userId " + secSignID.getUserIdId() + " is not accessible by the registration" +
              " authority admin according to the database check.");
      return false;
    }
      
    // look up the user groups whose members the session user may administer
    final RegistAuthManager regAuthManager = new RegistAuthManager(RequestContext.getInstance(), getIdentityProvider());
    List<GenericUserGroup> userGroups;
    try {
      userGroups = regAuthManager.findUserGroupsForRegAuth(this.getSessionUserIdId(), this.getSessionOrgId(),
              this.session, connection);
    } catch (final Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not look up the usergroups for whose members the session user is allowed"
              + " to issue certificates: " + e.getMessage());
    }
    Logger.logVerbose("The session user is allowed to access members of the usergroups: " + userGroups);

    // check if user is a member of the relevant usergroups
    final Set<DirectoryUserGroup> directoryServiceGroups = DirectoryServiceManager.create(this.session, this.getSessionOrgId())
            .enableAllServices()
            .getGenericGroups(connection, true);
    // Directory groups are keyed by generic group reference id so that each RA admin group can be
    // matched; groups without a reference id are skipped.
    final Map<Long, DirectoryUserGroup> havingGroups = new HashMap<>();
    for (final DirectoryUserGroup directoryServiceGroup : directoryServiceGroups) {
      directoryServiceGroup.getReferenceId().ifPresent(
              (groupId) -> havingGroups.put(groupId, directoryServiceGroup));
    }
    boolean foundInRaUserGroups = false;

    // An admin group with no directory group makes the check impossible and throws. Otherwise the
    // first group that contains the user's name ends the search with true.
    for (final GenericUserGroup userGroup : userGroups) {
      final DirectoryUserGroup directoryServiceGroup = havingGroups.get(userGroup.getReferenceId());
      if (null == directoryServiceGroup) {
        throw new SecSignerException("Could not check if the SecSign ID '" +
                secSignID.getUserName() + "', is member of the generic user group "
                + userGroup.getReferenceId() + " since there is no directory service group for it.");
      }
            
      if (directoryServiceGroup.checkMembership(secSignID.getUserName(), null, connection)) {
        foundInRaUserGroups = true;
        break;
      } 
    }
    
    if (!foundInRaUserGroups) {
      Logger.logTrace("The SecSign ID '" +
              secSignID.getUserName() + "', ' is not member of any user group which the session user's registration authority" +
              " admin group can access.");
    } 
    return foundInRaUserGroups;
 }

  /**
   * Adds a condition to match that keeps only users whose extldapdirid belongs to an LDAP
   * directory linked to a registration authority whose admin group the session user is in, as the
   * log text says. The condition is built from three nested selects: the session user's groups,
   * the registration authorities with those admin groups, and the directories linked to them.
   */
  private final void limitToRaLdapDirectories(final AllSecSignIDUse match, final Connection connection) throws SecSignerException {
    final Long userId = this.getSessionUserIdId();
    Logger.logVerbose("Get only user's who came from the LDAP directories assigned to a registration authority"
            + " of whose administrator's usergroup the userId " + userId + " is member.");
    final Long orgId = this.getSessionOrgId();
    final DirectoryServiceManager directoryService = RequestContext.getInstance().getDirectoryServiceManager(orgId);
    final boolean withoutNested = false;
    final List<DirectoryUserGroup> groupsOfUser = directoryService.getGroupsForUserId(userId, connection, withoutNested);
    final Set<Long> groupIds = new HashSet<>();
    
    for (final DirectoryUserGroup groupOfUser : groupsOfUser) {
      Logger.logTrace("RA LDAP search limit: The userId " + userId + " is member of the group " + groupOfUser + ".");
      if (groupOfUser.getReferenceId().isPresent()) {
        groupIds.add(groupOfUser.getReferenceId().get());
      } else {
        Logger.logError("RA LDAP search limit: The userId " + userId + " is member of the group " + groupOfUser + " which lacks a generic user group ID.");
      }
    }
    
    // An empty group set is replaced by the single entry -1, so the IN condition always gets at
    // least one value.
    if (groupIds.isEmpty()) {
      groupIds.add(Long.valueOf(-1));
    }
    
    final RegistAuth regAuthMatch = new RegistAuth();
    try {
      // Operator 12 is used for all three IN conditions here, as the error messages call them.
      regAuthMatch.addCondition("adminUserGroupID", 12, groupIds);
    } catch (final BoException e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot set pattern IN condition for "
              + "adminUserGroupID" + " to find smartcard profiles for userIdId '" + userId
              + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
    

    // Each nested select gets a select template: a fresh object with a single attribute set. Here
    // it is Id on RegistAuth; further down it is ExtLdapDirId on RegAuthExtLdapDr.
    final RegistAuth registAuth = new RegistAuth();
    registAuth.setId(Long.valueOf(1l));
    regAuthMatch.setTableNameForNestedSelect("RegistAuth");
    regAuthMatch.setSelectTemplate(registAuth);

    final RegAuthExtLdapDr regAuthExtLdapDr = new RegAuthExtLdapDr();
    try {
      regAuthExtLdapDr.addCondition("REGISTAUTHID", 12, regAuthMatch);
    } catch (final BoException e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot set pattern IN condition for registAuthId to find SecSign IDs in the"
              + " LDAP directories of the registration authorities in whose admin user groups the"
              + " userIdId '" + userId + "' in org with ID '" + orgId + " is member': " + e.getMessage(), e);
    }
    
    final RegAuthExtLdapDr extLdapDr = new RegAuthExtLdapDr();
    extLdapDr.setExtLdapDirId(Long.valueOf(1l));
    regAuthExtLdapDr.setName("RegAuthExtLdapDr");
    regAuthExtLdapDr.setSelectTemplate(extLdapDr);
    try {
      // The outer condition ties match's extldapdirid to the RegAuthExtLdapDr select, which is in
      // turn limited by the RegistAuth select.
      match.addCondition("extldapdirid", 12, regAuthExtLdapDr);
    } catch (final Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Cannot set pattern IN condition for extldapdirid to find SecSign IDs in the"
              + " LDAP directories of the registration authorities in whose admin user groups the"
              + " userIdId '" + userId + "' in org with ID '" + orgId + " is member': " + e.getMessage(), e);
    }
  }
  
  

  /**
   * Handles GET with one path segment. The exist, createqrcode and totpallowed parameters answer
   * special queries before any detail lookup, in that order of priority. Otherwise the named ID is
   * loaded and its details are built by the SecSignID overload.
   */
  private final Map<String, Object> getSecSignIdDetails(final String secSignId, final RequestContext context, final Connection connection)
      throws SQLException, SecResultException, SecSignerException, ConfigException {

    boolean canDisplaySecSignIdDetails = false;
    // canDisplaySecSignIdDetails is true when a permission checker exists and the caller either
    // asks about their own name or holds the detail permission. Without a checker it stays false.
    if (this.permissionChecker != null) {
      final boolean isOtherThanSessionUser = !secSignId.equalsIgnoreCase(this.permissionChecker.getUserName());
      canDisplaySecSignIdDetails = !(isOtherThanSessionUser &&
              !this.permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", context, connection));
    }

    if (this.hasParameter("exist")) {
      // With no permission checker on an empty system, the answer is "does not exist" without a
      // database lookup.
      boolean loggingInIsAllowed = false;
      if (this.permissionChecker == null) {
        loggingInIsAllowed = ((countSecSignIds(connection) < 1) && (this.countCertificateUsers(connection) < 1));
      }
      if (loggingInIsAllowed) {
        final Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("secsignid", secSignId);
        ret.put("exist", Boolean.FALSE);
        return ret;
      }
      // Otherwise the caller needs detail rights or the separate existence-check permission, or
      // gets 403.
      if (canDisplaySecSignIdDetails ||
              this.permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.checkSecSignExists", context, connection)) {
      
        return this.checkSecSignIdExists(secSignId, context, connection);
      } else {
        throw new SecResultException("User is not allowed to check whether SecSign ID '" + secSignId + "' exists.", 403);
      }
    } else if (this.hasParameter("createqrcode")) {
      return this.getAppCreationQrCode(secSignId, this.getOrgIdOrDefault(), context, connection);
    } else if (this.hasParameter("totpallowed")) {
      return this.getTotpAllowed(secSignId, context, connection);
    }
    final SecSignID secSignIdBo = getSecSignId(secSignId, context, connection);
    final UserId userIdBo = getUserId(secSignIdBo.getUserIdId(), false, context, connection);
    // The ID must exist and belong to the session org. An ID of another org gives the same 404 as
    // a missing one.
    if (userIdBo == null || !userIdBo.getOrgId().equals(this.getSessionOrgId())) {
      throw new SecResultException("No SecSign ID '" + secSignId + "'", 404);
    }
    return this.getUserDetails(secSignIdBo, context, connection);
  }
    /**
     * Display flags computed at the end of getSecSignIdDetails(SecSignID). Every field starts as
     * shown and is then overlaid with the org's index values and status bar flag. After that the
     * flags are either replaced by the org configuration or narrowed for a user viewing their own
     * details.
     */
    private IdProfileConf profileConfSet;

    /**
     * Returns the details of the SecSign ID; SecSignIdStatusServlet hands them on unchanged.
     */
    Map<String, Object> getUserDetails(SecSignID id, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException, ConfigException {
        // The single entry point for detail maps in this class: doGet's key lookup,
        // getSecSignIdDetails(String), applyRestoration and getUserDetailsById all come through
        // here.
        return getSecSignIdDetails(id, rc, con);
    }
    
    /**
     * Builds the detail map for one ID: an outer map with one entry keyed by user name, whose
     * value maps section names to section data. A section is added only when it is selected and
     * the caller may see it; an explicitly requested but forbidden section fails with 403. At the
     * end, profileConfSet is recomputed.
     */
    final Map<String, Object> getSecSignIdDetails(SecSignID id, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException, ConfigException {
        boolean allSecSignId, doGetUserDetails, blnValidForGet;
        Map<String, Object> res, res_sec_sign_id;
        IdProfileConf pflC;

        // doGetUserDetails is the general detail right, allSecSignId is true when the caller views
        // their own ID, and blnValidForGet combines the two. Most sections accept either.
        // Password, restoration, person and shipping address need the general right or their own
        // data process.
        doGetUserDetails = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetails", rc, con);
        allSecSignId = id.getUserName().equalsIgnoreCase(session.getUserIdentity());
        blnValidForGet = doGetUserDetails || allSecSignId;

        // A caller with neither right can still continue when holding any of the ext detail
        // permissions, so that the extdata section can be served. All other callers get 403 here.
        if (!blnValidForGet && !permissionChecker.hasAnyPermission(userDetailExtPermissions, rc, con)) {
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get any details of a SecSign ID.", 403);
        }

        res = new HashMap<String, Object>();
        res_sec_sign_id = new HashMap<String, Object>();
        
        // The base secsignid section needs the general right or ownership; ext-only callers never
        // get it.
        if (useInfoParam("secsignid") && blnValidForGet) {
        	
        	//personenfelder
            Map<String, Object> sec_sign_id_filed = toMap(id);

            // Pending shadow data of the ID is shown only to callers who may reset passwords or
            // migrate IDs. A lookup error whose status is 2 is ignored and leaves the section
            // without shadow data; any other error ends the request.
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, con) || permissionChecker.hasPermission(
            		"welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",
            		rc, con)) {

            	SecSignIDShadowDao shdwDao = new SecSignIDShadowDao(rc, getIdentityProvider());
                try {
                    SecSignIDShadow shdw = shdwDao.findFirstByIdAndOrg(id.getId(), getSessionOrgId(), con);
                    if(shdw != null) {
                    	Map<String, Object> shdw_fields = toMap(shdw);
                        shdw_fields.put("shadowactiontype", shdw.getShadowActionType());
                        sec_sign_id_filed.put("shadow", shdw_fields);
                    }
                } 
                catch (SecSignerException sse) {
                    if ( sse.getStatus() != 2)
                        throw sse;
                }                
            }

            // The allowed login method ids are stored both as a comma list and as localized names.
            // Example: ids 3 and 5 give the Arrays.toString text "[3, 5]", which stripBoundary is
            // given the bracket characters for, leaving "3, 5". With no methods, both values are
            // empty strings.
            Integer[] loginTypeIds = getAllowedLoginMethods(id.getUserName(), rc, con);
            sec_sign_id_filed.put("loginmethodids", StringUtil.stripBoundary(Arrays.toString(loginTypeIds), '[', ']'));
            
            String[] loginTypeLocalized = new String[loginTypeIds.length];
            for (int i = 0; i < loginTypeIds.length; ++i) {
                loginTypeLocalized[i] = LoginType.getLoginTypeDescription(loginTypeIds[i]);
            }            
            sec_sign_id_filed.put("loginmethodsnames", String.join(", ", loginTypeLocalized));
                       
            res_sec_sign_id.put("secsignid", sec_sign_id_filed);
        }

        //password
        if (useInfoParam("password")) {
            // Every section follows the same pattern. useInfoParam selects it and a right admits
            // it. A missing right fails the request only when hasInfoParam also reports the
            // section; otherwise the section is left out. Password details need the general right
            // or the password data process; owning the ID is not enough.
            if (doGetUserDetails || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
            		rc, con)) {

                Map<String, Object> pw = new HashMap<String, Object>();
                pw.put("ldaplogin", session.hasLdapDir());
                pw.put("oidclogin", ServerSession.isExternalSession(session));
                pw.put("iscurrentsecsignid", allSecSignId);
                res_sec_sign_id.put("password", pw);
            }
            else {
                if (hasInfoParam("password"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get password details of secsign id user.", 403);
                
            }
        }

        //wiederherstellung
        if (useInfoParam("restoration")) {
            // Before the restoration data is read, AccessTokenRestResource checks the accesstoken
            // parameter for this ID.
            if (doGetUserDetails || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", rc, con)) {
                AccessTokenRestResource.checkAccessToken(id, "SecSignIdDevice", getFirstParamValue(new String[]{"accesstoken"}), session, con);
                res_sec_sign_id.put("restoration", getRestoreInfo(id, rc, con));
            }
            else {
                if (hasInfoParam("restoration")) {
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get restoration details of secsign id user.", 403);
                }
            }
        }

        //totp
        if (useInfoParam("totp")) {
            // The TOTP data is the QR code map built by TotpRest. Owning the ID is enough to see
            // it.
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", rc, con))
                res_sec_sign_id.put("totp", TotpRest.buildTotpQrCodeMap(id, rc, con));
            else {
                if (hasInfoParam("totp"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get TOTP details of secsign id user.", 403);
            }
        }

        //benutzergruppen
        if (useInfoParam("groups") || useInfoParam("usergroups")) {
            // Both groups and usergroups select this section, which is always stored under groups.
            // Only an explicit groups request leads to 403.
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", rc, con))
                res_sec_sign_id.put("groups", getUserGroups(id, rc, con));
            else {
                if (hasInfoParam("groups"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get usergroups details of secsign id user.", 403);
            }
        }

        //mobile devices
        if (useInfoParam("devices")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices", rc, con))
                res_sec_sign_id.put("devices", getMobileDevices(id, rc, con));
            else {
                if (hasInfoParam("devices"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get devices details of secsign id user.", 403);
            }

            //permissions to block/unblock devices
            boolean canBlock = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", rc, con);
            // The block flags are computed whenever the devices section is selected, even when the
            // device list itself was left out, and are kept in fields for renderDetails. The
            // general device update permission grants both blocking and unblocking.
            boolean canBlockIndividual = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", rc, con);
            boolean canUnblockIndividual = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", rc, con);
            
            blockMobDevice = canBlock || canBlockIndividual;
            canChangeDeviceUnblock = canBlock || canUnblockIndividual;
        }

        //user contingent
        if(useInfoParam("usercontingent") && userConfig.getEnableUserContngnt()) {
            // Built only when the org user configuration enables contingents. That check reads
            // userConfig, which doGet loads.
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", rc, con))
                res_sec_sign_id.put("usercontingent", getUserContingentData(id, rc, con));
            else {
                if (hasInfoParam("usercontingent"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get user contingent details of secsign id user.", 403);
            }
        }

        //personen- und kontaktdaten (person and contact data)
        if (useInfoParam("person")) {
            // Person and contact data need the general right or their own data process; owning the
            // ID is not enough.
            if (doGetUserDetails || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
            		rc, con)) {

                res_sec_sign_id.put("person", getContactAndPersonData(id, rc, con));
            }
            else {
                if (hasInfoParam("person"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get person data of secsign id user.", 403);
            }
        }

        //id profil
        if (useInfoParam("idprofile")) {
            // The profile map is extended with three flags: whether the session uses an LDAP
            // directory, whether it is an external session, and whether the ID is the caller's
            // own.
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", rc, con)) {
                Map<String, Object> prof = getProfileData(id, rc, con);
                prof.put("ldapprofile", session.hasLdapDir());
                prof.put("oidcprofile", ServerSession.isExternalSession(session));
                prof.put("iscurrentsecsignid", allSecSignId);
                res_sec_sign_id.put("idprofile", prof);
            }
            else {
                if (hasInfoParam("idprofile"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get idprofile data of secsign id user.", 403);
            }
        }

        //Shipping addresses
        if(useInfoParam("shippingaddress")) {
            // Shipping addresses need the general right or their own data process; owning the ID
            // is not enough.
            if(doGetUserDetails || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress",
            		rc, con))
            	res_sec_sign_id.put("shippingaddress",getShippingAddresses(id,
                		rc, con));
            else if (hasInfoParam("shippingaddress"))
                throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get shippding address data of secsign id user.", 403);    	
        }
        
        //status
        if (useInfoParam("status")) {
            if (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", rc, con)) {
               res_sec_sign_id.put("status", getUserStatus(id, rc, con));
            }
            else {
                if (hasInfoParam("status"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get status of secsign id user.", 403);
            }
        }

        //externe id daten
        if (useInfoParam("extdata")) {
            // eDio and docuSignExtUsrnm are 1 when the caller may see the matching ext user name.
            // The section is built when either is 1, with the general right, or with any ext
            // detail permission. getExtPersonData then decides field by field what is included.
            int eDio, docuSignExtUsrnm;
            Pair<Map<String,Object>, String>  extData;

            eDio = (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                    rc, con)) ? 1 : 0;

            docuSignExtUsrnm = (blnValidForGet || session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
                    rc, con)) ? 1 : 0;
            if ((doGetUserDetails || permissionChecker.hasAnyPermission(userDetailExtPermissions,rc, con)) || eDio == 1 || docuSignExtUsrnm == 1) {
                extData = getExtPersonData(id, rc, con);
                // The pair's key is the field map and its value is the GUID list text. The GUIDs
                // go into a separate extguidmap entry that renderDetails reads.
                res_sec_sign_id.put("extdata", extData.getKey());

                Map<String,Object> extGuidMap = new HashMap<>();
                extGuidMap.put("extguids", extData.getValue());
                res_sec_sign_id.put("extguidmap", extGuidMap);
            }
            else {
                if (hasInfoParam("extdata"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of external person data id user.", 403);
            }
        }

        //remote signatur konten (remote signature modules)
        if (useInfoParam("remsigaccounts")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                    		rc, con)) {
                    		
                res_sec_sign_id.put("remsigaccounts", getRemoteSignatureAccounts(id, rc, con));
            }
            else {
                if (hasInfoParam("remsigaccounts"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of remote signature accounts of user.", 403);
            }
        }

        //zertifikate (certificates)
        if (useInfoParam("certificate")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
                    rc, con)) {

                // Certificates are looked up by the ID's userIdId, not by the ID itself.
                res_sec_sign_id.put("certificate", getCertificates(id.getUserIdId(), rc, con));
            }
            else {
                if (hasInfoParam("certificate"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of certificates of user.", 403);
            }
        }

        //bbsdatum
        if (useInfoParam("bbs")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport",
            		rc, con)) {

                res_sec_sign_id.put("bbs", getBbsData(id, rc, con));
            }
            else {
                if (hasInfoParam("bbs"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details bbs dates of user.", 403);
            }
        }

        //statistics (freezecount, blockcount)
        if (useInfoParam("statistics")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
            		rc, con)) {
            	
                res_sec_sign_id.put("statistics", getUserStatistics(id, rc, con));
            }
            else {
                if (hasInfoParam("statistics"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get statistics of user.", 403);
            }
        }

        //password statistics
        if (hasInfoParam("pwdstatistics")) {
            
        	// This section and history are built only when hasInfoParam reports them, not when
        	// useInfoParam merely selects them.
        	if (blnValidForGet || session.hasDataProcess(
        			"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
        			rc, con)) {
            	
            	res_sec_sign_id.put("pwdstatistics", getPasswordStatistics(id, rc, con));
            }
            else {
                if (hasInfoParam("pwdstatistics"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get password statistics of user.", 403);
            }            
        }

        //history
        if (hasInfoParam("history")) {
            if (blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getHistory",
            		rc, con)){
            	
                res_sec_sign_id.put("history", getHistory(id, rc, con));
            }
            else {
                if (hasInfoParam("history"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get history of user.", 403);                
            }            
        }

        //signature images
        if (useInfoParam("sigimages")) {
            // Signature images are stored under sigimglist rather than under the section name.
            if(blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
            		rc, con))
                res_sec_sign_id.put("sigimglist", getSignatureImages(id.getUserIdId(), rc, con));
            else {
                if (hasInfoParam("sigimages"))
                    throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of signature images of user.", 403);                    
            }
        }

        //check for dlt grace period settings and data:
        if(useInfoParam("dltgraceperiod")) {
            // The grace period section checks a data process name from the v2 API.
            if(blnValidForGet || session.hasDataProcess(
            		"welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
            		rc, con)) {
            	res_sec_sign_id.put("dltgraceperiod", getDeletionGracePeriod(id, rc, con));
            }
            else if (hasInfoParam("dltgraceperiod"))
                throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get deletion grace period details of secsign id user.", 403);
        }

        // If no section was produced, and the caller is neither owner nor detail reader nor system
        // admin, the RA access check decides. Because of short-circuiting, that database and
        // directory check runs only in this last case. An RA admin with access gets an entry with
        // an empty section map.
        if (MapHelper.isEmpty(res_sec_sign_id) && !blnValidForGet && !accessGranted && !isAccessibleByRaAdmin(id, con))
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get details of secsign id user.", 403);            
        
        //add the user details to the result, keyed by the user name
        res.put(id.getUserName(), res_sec_sign_id);
        
        // profileConfSet starts with every field shown and takes the index values and status bar
        // flag from the org configuration. One of the two rules below then applies.
        IdProfileConfDao pC = new IdProfileConfDao(rc, getIdentityProvider());
        pflC = pC.findByOrgId(getSessionOrgId(), con);
        profileConfSet = new IdProfileConf();
        profileConfSet.setAllFieldsTrue();
        profileConfSet.copyIndexValues(pflC);
        profileConfSet.setShowUserStatusBar(pflC.getShowUserStatusBar()); // is not an index value...
        // When the configuration hides elements even for admins, all of its values replace the
        // defaults, so permissions no longer matter.
        if (SoapUtils.isExactlyTrue(pflC.getHideElemsForAdmin())) {
            // Replace all field values by the ones from the config:
            BaseDao.copyValuesExcluding(pflC, profileConfSet, null);
        }
        else {
            // Show a field if the configuration allows this, or if
            // the currently logged in user has the appropriate permission.
            if (getPathParamCount() >= 1) {
                // Otherwise fields are turned off only when the first path segment is the session
                // user's own identity. Each field the configuration hides then stays hidden unless
                // the user holds the matching data process; viewing another user keeps every field
                // shown. Example: certificates hidden in the configuration and no certificate
                // process give showCertificates false.
                if (SoapUtils.equalsNonNull(session.getUserIdentity(), getPathParam(0))) {
                    
                    if (!pflC.getShowCertificates() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", rc, con)) {
                        profileConfSet.setShowCertificates(false);
                    }
                    if (!pflC.getShowSigImages() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", rc, con)) {
                        profileConfSet.setShowSigImages(false);
                    }
                    if (!pflC.getShowTOTPInDetails() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", rc, con)) {
                        profileConfSet.setShowTOTPInDetails(false);
                    }
                    if (!pflC.getShowFidoInDetails() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", rc, con)) {
                        profileConfSet.setShowFidoInDetails(false);
                    }
                    if (!pflC.getShowSmartcard() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards", rc, con)) {
                        profileConfSet.setShowSmartcard(false);
                    }
                    if (!pflC.getShowUserContgnt() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", rc, con)) {
                        profileConfSet.setShowUserContgnt(false);
                    }
                    if (!pflC.getShowTSPQuota() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", rc, con)) {
                        profileConfSet.setShowTSPQuota(false);
                    }
                    if (!pflC.getShowRemSigAccnts() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts", rc, con)) {
                        profileConfSet.setShowRemSigAccnts(false);
                    }
                    if (!pflC.getShowDevices() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",rc, con)) {
                        profileConfSet.setShowDevices(false);
                    }
                    if (!pflC.getShowUserGroups() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", rc, con)) {
                        profileConfSet.setShowUserGroups(false);
                    }
                    // The ext person data flag uses the reduced permission list and the extended
                    // data flag the full list, so the two differ only in the personal data
                    // permission.
                    if (!pflC.getShowExtPersonData() &&
                            !permissionChecker.hasAnyPermission(userDetailExtPermissionsReduced, rc, con)) {
                        profileConfSet.setShowExtPersonData(false);
                    }
                    if (!pflC.getShowExtendedData() &&
                            !permissionChecker.hasAnyPermission(userDetailExtPermissions, rc, con)) {
                        profileConfSet.setShowExtendedData(false);
                    }
                    if (!pflC.getShowUserStatus() &&
                            !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", rc, con)) {
                        profileConfSet.setShowUserStatus(false);
                    }
                    // History stays visible when the user holds either the history or the
                    // statistics process, because both are shown in the history section.
                    if (!pflC.getShowHistory() && 
                    			!(session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getHistory", rc, con) || 
                    			  session.hasDataProcess(
                    					  "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", rc, con) )) {
                    	
                        profileConfSet.setShowHistory(false);
                    }
                    if (!pflC.getShowPassword() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", rc, con)) {
                    	profileConfSet.setShowPassword(false);
                        
                    }
                    if (!pflC.getShowRestoration() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", rc, con)) {
                        
                    	profileConfSet.setShowRestoration(false);
                    }
                    if (!pflC.getShowProfileData() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", rc, con)) {
                    	
                        profileConfSet.setShowProfileData(false);
                    }
                    if (!pflC.getShowPersonData() && 
                    			!session.hasDataProcess(
                    					"welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact", rc, con)) {
             
                        profileConfSet.setShowPersonData(false);
                    }
                }
            }
        }        

        return res;
    }
	
    /**
     * Returns the remote signature accounts of the ID's user in the session org, keyed by account
     * id in the order findAccountsByUserId gives them. Each entry also carries the provider type
     * name.
     */
    private final Map<String, Object> getRemoteSignatureAccounts (SecSignID id, RequestContext rc, Connection con) throws SecSignerException, SQLException{
        Logger.logInfo("Get remote signature accounts of secsign id '" + id + "'");
		RemSigProvAccntBo bo;
		List<RemSigProvAccnt> accounts;
		Map<String, Object> result;
		Map<String,Object> accountDetails;
		
		bo = new RemSigProvAccntBo(rc, getIdentityProvider());
		accounts = bo.findAccountsByUserId(id.getUserIdId(), getSessionOrgId(), con);
		result = new LinkedHashMap<String, Object>();
		
		for(RemSigProvAccnt a : accounts) {
			accountDetails = toMap(a);
			accountDetails.put("remsigprovidername", RemSigProvTypeBo.getTypeName(a.getRemSigProvTypeId()));
			result.put(a.getId().toString(), accountDetails);
		}
		return result;
	}
		
    /**
     * Collects status counters and last-event dates for the ID from the status history, the last
     * login use, the latest transaction and the latest denied use. Status types 1, 2 and 4 fill
     * the activation, block and freeze keys respectively.
     */
    private final Map<String, Object> getUserStatistics(SecSignID id, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {
        Logger.logInfo("Get user statistics of secsign id '" + id + "'");
        Map<String, Object> res = new HashMap<String, Object>();
        Map<String, Object> lastLogin;
        long startTime, stopTime, freezeCount, blockCount;
        boolean notFoundLastUnfreezeDate;
        SecSignIDUse sU;
        SecSignIdUseBL secSignIdUseBO;
        TransRelHstry tK;
        TransRelHstryBl bo;
        UserStatusHistoryDao usr;
        UserStatusHistory s;
        UserStatus u, uLstSt;
        UserStatusDao uD;
        Date lastFreezeDate, lastBlockDate, lastActivateDate;
        String baseUrl;
        
        startTime = System.currentTimeMillis();

        usr = new UserStatusHistoryDao(rc, getIdentityProvider());
        uD = new UserStatusDao(rc, getIdentityProvider());
        notFoundLastUnfreezeDate = false;

        lastFreezeDate = id.getLastFreezeDate();
        res.put("lastfrozendate", lastFreezeDate);
        // Without a freeze date there is nothing to have ended. Otherwise the first activation
        // after the freeze is the unfreeze date. A failed lookup stores the error message as the
        // value, and no match is filled in later with the last activation date.
        if (lastFreezeDate == null)
            res.put("lastunfrozen", null);
        else {
            try {
                u = usr.getFirstUserStatusOfTypeAfter(1, lastFreezeDate, con,
                        id.getUserIdId());
                if (u != null)
                    res.put("lastunfrozen", u.getStatusChangeDate());
                else
                    notFoundLastUnfreezeDate = true;
            }
            catch(Exception e) {
                Logger.logException(e);
                res.put("lastunfrozen", e.getMessage());
            }
        }

        // The current status is required to complete the counters, so a null status gives 500.
        uLstSt = uD.getLastUserStatus(con,
                id.getUserIdId());
        if (uLstSt == null) {
            throw new SecResultException("Could not get last user status. Last user status is null", 500);
        }
        res.put("pwdfailedcount", uLstSt.getPinErrorCount());

        // The frozen count is the number of history rows of type 4, plus one if the current status
        // is of type 4. Example: two such rows and a user who is frozen now give 3.
        s = new UserStatusHistory();
        s.setUserIdId(id.getUserIdId());
        s.setUserStatusTypeId(4L);
        freezeCount = usr.countBo(s, con);
        if (uLstSt.getUserStatusTypeId() == 4)
            ++freezeCount;
        res.put("frozencount", freezeCount);

        s = new UserStatusHistory();
        s.setUserIdId(id.getUserIdId());
        s.setUserStatusTypeId(2L);
        // The block count works the same way. The last block date is the current status change
        // date when the user is blocked now, otherwise the latest type 2 history row, otherwise
        // null.
        blockCount = usr.countBo(s, con);
        lastBlockDate = null;
        if (uLstSt.getUserStatusTypeId() == 2) {
            ++blockCount;
            lastBlockDate = uLstSt.getStatusChangeDate();
        }
        else {
            u = usr.getLastUserStatusOfType(2, con,
                    id.getUserIdId());
            if (u != null)
                lastBlockDate = u.getStatusChangeDate();
        }
        res.put("blockcount", blockCount);
        res.put("lastblockdate", lastBlockDate);

        // The last activation date follows the same rule for type 1. It also serves as the
        // unfreeze date when no activation after the freeze was found.
        lastActivateDate = null;
        if (uLstSt.getUserStatusTypeId() == 1)
            lastActivateDate = uLstSt.getStatusChangeDate();
        else {
            u = usr.getLastUserStatusOfType(1, con,
                    id.getUserIdId());
            if (u != null)
                lastActivateDate = u.getStatusChangeDate();
        }
        res.put("lastactivatedate", lastActivateDate);
        if (notFoundLastUnfreezeDate) {
            res.put("lastunfrozen", lastActivateDate);
        }

        secSignIdUseBO = new SecSignIdUseBL(rc, getIdentityProvider());
        baseUrl = null;
        // A base URL is passed only when a user portal session looks at its own ID; in every other
        // case findLastLoginUse gets null.
        if (isUserPortalRequest()) {
            if (id.getUserName().equalsIgnoreCase(session.getUserIdentity()))
                baseUrl = OrgConfigDao.getBaseUrl(getOrgId());
        }
        sU = secSignIdUseBO.findLastLoginUse(id.getId(), baseUrl,
                con);
        lastLogin = new HashMap<String, Object>();
        if (sU != null) {
            lastLogin.put("lastlogin", sU.getDateCreated());
            String laLideAddress = sU.getServiceStatedAddr();
            if(StringUtil.isNotEmpty(laLideAddress) && !laLideAddress.startsWith("http://") && !laLideAddress.startsWith("https://")) {
                laLideAddress = "https://" + laLideAddress;
            }
            lastLogin.put("lastloginaddr", laLideAddress);
            lastLogin.put("lastloginplugin", sU.getPluginName());
            lastLogin.put("lastloginservice", sU.getServiceType());
        }
        else {
            lastLogin.put("lastlogin", null);
            lastLogin.put("lastloginaddr", null);
            lastLogin.put("lastloginplugin", null);
            lastLogin.put("lastloginservice", null);
        }
        res.putAll(lastLogin);

        bo = new TransRelHstryBl(rc, getIdentityProvider());
        tK = bo.findLatestByUserId(id.getUserIdId(),
                con);
        if (tK != null)
            res.put("lasttransactiondate", tK.getDateCreated());
        else
            res.put("lasttransactiondate", null);

        // Uses of type 4 give the last denied date, which is null when there are none.
        sU = secSignIdUseBO.findLatestUseOfType(id.getId(), 4,
                con);
        if (sU != null)
            res.put("lastdenieddate", sU.getDateCreated());
        else
            res.put("lastdenieddate", null);

        stopTime = System.currentTimeMillis();
        Logger.logTrace("User statistics for '" + id.getUserName() + "' took " + (stopTime - startTime) + "ms.");

        return res;
    }
    
	/**
	 * Resolves the name to its ID and returns that ID's password statistics map.
	 */
	protected Map<String, Object> getUserDetailsByName(String userName, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException, ConfigException {

		Map<String, Object> res;

		SecSignID secSignId = getSecSignId(userName, rc, con);
		res = getPasswordStatistics(secSignId, rc, con);

		return res;
	}

	/**
	 * 
	 * Get password statistics data.
	 * 
	 * @return The user's status, external IDs and the authentication statistics of the user's devices.
	 * @throws SecResultException 
	 * @throws SQLException 
	 */
	private final Map<String, Object> getPasswordStatistics(SecSignID secSignID, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException, ConfigException {
		
		// Builds an ordered map with the ID name, email, external person and customer ids, the
		// current status, per-device authentication counters, and the device with the latest auth
		// token update.
		Logger.logInfo("Get password statistics data of secsign id '" + secSignID + "'");

		Map<String, Object> dataMap = new LinkedHashMap<String, Object> ();
		
		UserStatusDao userSD = new UserStatusDao(ctx, getIdentityProvider()); 
		UserStatus userStatus = userSD.getLastUserStatus(conn, secSignID.getUserIdId());
		IdProfile idProfile = getIdProfile(secSignID, ctx); 

		dataMap.put("secsignid", secSignID.getUserName());
		dataMap.put("email", idProfile.getEmailAddress());

		Person person = getPerson(secSignID.getUserIdId(), ctx, conn);
		ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(ctx, getIdentityProvider());
		List<ExtPersonData> extPersonDataList = null;
		// Type 14 holds the external person id and type 15 the customer id; updateExtAttribute
		// maps the same ids to extpersonid and extcustomerid. No value gives null, and more than
		// one value ends the request with an exception.
		extPersonDataList = extPersonDataDao.findByPersonAndType(person.getId(), 14, conn);
		if (!extPersonDataList.isEmpty()) {
			if (extPersonDataList.size() <= 1) {
				dataMap.put("extpersonid", extPersonDataList.get(0).getContent());
			} else {
				throw new SecSignerException("Cannot return user details password statistics since the user has " + extPersonDataList.size() + " external person IDs instead of 1.");
			}
		} else {
			dataMap.put("extpersonid", null);
		}
		extPersonDataList = extPersonDataDao.findByPersonAndType(person.getId(), 15, conn);
		if (!extPersonDataList.isEmpty()) {
			if (extPersonDataList.size() <= 1) {
				dataMap.put("extcustomerid", extPersonDataList.get(0).getContent());
			} else {
				throw new SecSignerException("Cannot return user details password statistics since the user has " + extPersonDataList.size() + " external customer IDs instead of 1.");
			}
		} else {
			dataMap.put("extcustomerid", null);
		}
		
		Long statusTypeId = userStatus.getUserStatusTypeId();
		dataMap.put("useridid", userStatus.getUserIdId());
		dataMap.put("statustypeid", statusTypeId);
		dataMap.put("statuschangedescr", userStatus.getStatusDescription());
		dataMap.put("statuschangedate", userStatus.getStatusChangeDate());
		dataMap.put("statuschangedby", userStatus.getModifiedBy());
		String statusText = null;
		// The text form is looked up only when the status has a type id.
		if (null != statusTypeId) {
			statusText = UserStatus.getUserStatusAsString(statusTypeId.intValue());
		}
		dataMap.put("statustext", statusText);
		
		dataMap.put("loginerrorcount", userStatus.getPinErrorCount());

		PinTanAdminDao pinTanAdminBL = new PinTanAdminDao(ctx, getIdentityProvider());
		PinTanAdmin pinTanAdmin = pinTanAdminBL.getPolicy(conn, 4, getSessionOrgId());
		
		// Policy type 4 supplies the lock limits. When the policy leaves them unset, the fixed
		// values 10 and 30 apply.
		int limitConsecAuthFails = ( (null != pinTanAdmin.getPinLockLimit())	? pinTanAdmin.getPinLockLimit().intValue() 			: 10 );		// Limit of consecutive unsuccessful authentication attempts per device.
		int limitOverallAuthFails = ( (null != pinTanAdmin.getPinLockLimitOver()) 	? pinTanAdmin.getPinLockLimitOver().intValue()	: 30 );	// Limit of overall unsuccessfull authentication attempts per device.

		dataMap.put("maxoverallauthfailures", limitOverallAuthFails);
		dataMap.put("maxconsecauthfailures", limitConsecAuthFails);

		// Find mobile devices.
		MobileDeviceDao mobileDeviceBL = new MobileDeviceDao(ctx, getIdentityProvider());
		List<MobileDevice> devices = null;
		Map<String, Object> lastUsedDevice = null;
		List<Map<String, Object>> devicesData = new ArrayList<Map<String, Object>> ();
		// Failures while loading the devices are only logged. The result then has an empty device
		// list and no last used device.
		try {
			devices = mobileDeviceBL.findBySecSignId(secSignID.getId(), conn);
		} catch (SecSignerException e) {
			Logger.logError("Cannot get list of devices for SecSign ID: " + e);
			Logger.logException(e);
		} catch (SQLException e) {
			Logger.logError("Cannot get list of devices for SecSign ID: " + e);
			Logger.logException(e);
		}
		if (!CollectionUtils.isNotEmpty((Collection) devices)) {
			// No device at all found.
		} else {
			Date latestAuthTokenUpdateDate = null;
			for (MobileDevice device : devices) {
				Map<String, Object> deviceData = new HashMap<String, Object>();
				deviceData.put("devicename", device.getDeviceName());
				deviceData.put("osversion", device.getOsVersion());
				deviceData.put("devicetype", MobileDeviceType.deviceTypeName(device.getMobileDeviceTypeId().intValue()));
				deviceData.put("savedintee", device.getSavedInTEE());
				deviceData.put("authtokenupdatedate", device.getAuthTokenUpdateDate());
				// Remaining attempts are the smaller headroom of the two limits. Example: limits
				// 10 and 30 with 3 consecutive and 25 overall failures give min(7, 5) = 5. The
				// value goes negative once a counter passes its limit.
				deviceData.put("remainingattempts", Math.min(limitConsecAuthFails - device.getConsecAuthFails().intValue(), limitOverallAuthFails - device.getOverallAuthFails().intValue()));
				deviceData.put("consecauthfails", device.getConsecAuthFails());
				deviceData.put("overallauthfails", device.getOverallAuthFails());
				// The last used device is the one with the latest auth token update. The first
				// device is always taken as a starting point, even with a null date. While the
				// stored date is null the next device replaces it; after that, only a strictly
				// later non-null date does.
				if (null == latestAuthTokenUpdateDate) {
					latestAuthTokenUpdateDate = device.getAuthTokenUpdateDate();
					lastUsedDevice = deviceData;
				} else if ((null != device.getAuthTokenUpdateDate()) && (latestAuthTokenUpdateDate.before(device.getAuthTokenUpdateDate()))) {
					latestAuthTokenUpdateDate = device.getAuthTokenUpdateDate();
					lastUsedDevice = deviceData;
				}
				devicesData.add(deviceData);
			}
		}
		dataMap.put("devices", devicesData);
		dataMap.put("lastuseddevice", lastUsedDevice);

		return dataMap;
	}

	/**
	 * 
	 * Get BBS data.
	 * 
	 * @return The BBS export dates of the SecSign ID's profile.
	 * @throws SecResultException 
	 */
	private final Map<String, Object> getBbsData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SecResultException {
		
		// Returns the two BBS export dates from the ID profile, each null when unset.
		Logger.logInfo("Get BBS export data of secsign id '" + secSignID + "'");

		IdProfile idProfile = getIdProfile(secSignID, ctx); 

		Map<String, Object> dataMap = new HashMap<String, Object> ();
		dataMap.put("bbsdate1", idProfile.getBbsExportDate1());
		dataMap.put("bbsdate2", idProfile.getBbsExportDate2());

		return dataMap;
	}

	/**
	 * 
	 * Get Ext Person Data of a SecSign ID.
	 * @param secSignID
	 * 
	 * @return The ext person data the caller may see, and the list of external GUIDs as a string.
	 * @throws SecResultException if the ext person data cannot be read
	 */
	private final Pair<Map<String, Object>, String> getExtPersonData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SecResultException {
		// Collects the external identifiers of the ID's person that the caller may see, adding a
		// flag per identifier when a shadow update is waiting for approval. The GUIDs are returned
		// as a separate text list. Each identifier type has its own permission, and accessAll
		// stands in for all of them.
		Logger.logInfo("Get ext person data of SecSign ID '" + secSignID + "'");
		
		// Check user-oriented access of this operation.
		boolean accessAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", ctx, conn); 
		// accessAll comes from the ext personal data permission or the general detail permission.
		// It unlocks every identifier and the full ext data listing.
		if (!accessAll) {
			accessAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", ctx, conn); 
		}

		// The owner of the SecSign ID may also get the ext user name.
		boolean accessAllforMNO = false;
		// accessAllforMNO also becomes true for the owner, but it is checked only for the ext user
		// name, so owners see their own user name and nothing else through it.
		if (accessAll) {
			accessAllforMNO = true;
		} else {
			if (!secSignID.getUserName().equalsIgnoreCase(permissionChecker.getUserName())) {
			} else {
				accessAllforMNO = true;
			}
		}

		ExtPersonDataDao extPersonDataBL = new ExtPersonDataDao(ctx, getIdentityProvider());
		ExtPersDatShadowDao extPersonDataShadowDao = new ExtPersDatShadowDao(ctx, getIdentityProvider());
		List<ExtPersonData> extPersonDataList = null;

		try {
			Map<String, Object> dataMap = new HashMap<String, Object> ();
			Integer persoanDataTypeNo = null;
			
			Person person = getPerson(secSignID.getUserIdId(), ctx, conn);
			
			// GUIDs are collected separately and returned as the second value.
			ArrayList<String> guidCollector = new ArrayList<String>(); 
			// A user without a person gets an empty map and the text "[]" from the empty GUID
			// list.
			if (person == null) {
				// a user without a person has no external data
				return new Pair<Map<String, Object>, String>(dataMap, guidCollector.toString());
			}
			// Type 11 holds GUIDs. Each non-null GUID is XML-escaped and wrapped in double quotes
			// before ArrayList.toString joins them, so two GUIDs a and b give ["a", "b"].
			if (accessAll || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", ctx, conn)) {
				persoanDataTypeNo = new Integer(11);
				extPersonDataList = extPersonDataBL.findByPersonAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					for (ExtPersonData extPersonData : extPersonDataList) {
						String extGUID = extPersonData.getContent();
						if (null != extGUID) {
							guidCollector.add("\"" + StringUtil.escapeXmlAttribute(extGUID) + "\"");
						}
					}
					// With four-eyes active for GUID updates, only one GUID is supported. A single
					// GUID with a pending shadow sets extguidshadow, and several GUIDs end the
					// request.
					if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", ctx, conn)) {
						if (extPersonDataList.size() <= 1) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getSessionOrgId(), conn)) {
									dataMap.put("extguidshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								// A lookup error with code 2 is ignored and means no shadow flag;
								// other codes are rethrown.
								if (e.getCode() != 2)
									throw e;
							}
						} else {
							throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
						}
					}
				}
			}
			
			// Person id (type 14), customer id (15), ext user name (12), eppn (16) and employee
			// number (17) follow one pattern. At most one value is allowed and it is stored under
			// its key. When four-eyes is active for that update, a pending shadow adds a second
			// key ending in shadow.
			if (accessAll || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", ctx, conn)) {
				persoanDataTypeNo = new Integer(14);
				extPersonDataList = extPersonDataBL.findByPersonAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extpersonid", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getSessionOrgId(), conn)) {
									dataMap.put("extpersonidshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external person IDs instead of 1.");
					}
				}
			}

			if (accessAll || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", ctx, conn)) {
				persoanDataTypeNo = new Integer(15);
				extPersonDataList = extPersonDataBL.findByPersonAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extcustomerid", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getSessionOrgId(), conn)) {
									dataMap.put("extcustomeridshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external customer IDs instead of 1.");
					}
				}
			}

			// The ext user name is the only identifier gated by accessAllforMNO, so the owner sees
			// it without any ext permission.
			if (accessAllforMNO || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", ctx, conn)) {
				persoanDataTypeNo = new Integer(12);
				extPersonDataList = extPersonDataBL.findByPersonAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extusername", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getSessionOrgId(), conn)) {
									dataMap.put("extusernameshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external user names instead of 1.");
					}
				}
			}

			if (accessAll || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN", ctx, conn)) {
				persoanDataTypeNo = new Integer(16);
				extPersonDataList = extPersonDataBL.findByPersonAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("exteppnshibboleth", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getSessionOrgId(), conn)) {
									dataMap.put("exteppnshibbolethshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external Shibboleth IDs instead of 1.");
					}
				}
			}

			if (accessAll || permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber", ctx, conn)) {
				persoanDataTypeNo = new Integer(17);
				extPersonDataList = extPersonDataBL.findByPersonAndType(person.getId(), persoanDataTypeNo.intValue(), conn);
				if (!extPersonDataList.isEmpty()) {
					if (extPersonDataList.size() <= 1) {
						dataMap.put("extemployeeno", extPersonDataList.get(0).getContent());
						if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", ctx, conn)) {
							try {
								if (null != extPersonDataShadowDao.findFirstByExtPersonDataId(extPersonDataList.get(0).getId(), getSessionOrgId(), conn)) {
									dataMap.put("extemployeenoshadow", Boolean.TRUE);
								}
							} catch (SecSignerException e) {
								if (e.getCode() != 2)
									throw e;
							}
						}
					} else {
						throw new SecSignerException("Cannot return user details since the user has " + extPersonDataList.size() + " external employee numbers instead of 1.");
					}
				}
			}
			
			// All extPersonData:
			if (accessAll) {
    			// Callers with full access also get every ext data entry, keyed by type name.
    			// Entries with empty content are skipped, and the default attributes plus
    			// ContentName and PersonDataTypeName are left out of each map. Two entries with
    			// the same type name keep only the later one.
    			extPersonDataList = extPersonDataBL.findByPersonId(person.getId(), conn);
    			Map<String, Map<String, Object>> extPersonDataListInResponse = new HashMap<String, Map<String, Object>>();
    			if (!(null == extPersonDataList)) {
    				String[] excludedAttributes = ArrayUtils.concat(new ExtPersonData().defAttributes(), new String[] {"ContentName", "PersonDataTypeName"});
    				for (ExtPersonData extPersonData : extPersonDataList) {
    					if (StringUtil.isNullOrEmpty(extPersonData.getContent())) {
    						continue;
    					}
    					extPersonDataListInResponse.put(extPersonData.getPersonDataTypeName(), toMap(extPersonData, excludedAttributes, false, true));
    				}
    			}
    			dataMap.put("extpersondata", extPersonDataListInResponse);
            }

			return new Pair<Map<String, Object>, String> (dataMap, guidCollector.toString());
			
		} catch (Exception e) {
			// Every failure in the block, including the "more than one value" exceptions thrown
			// above, is reported as 404.
			Logger.logException(e);
			throw new SecResultException("Did not find ExtPersonData entry in database", 404);
		}
	}

	/**
	 * 
	 * Get user status of a user identified by username.
	 * @param username
	 * 
	 * @return A map with the user status.
	 * @throws SQLException 
	 * @throws SecResultException 
	 */
	protected Map<String, Object> getUserStatusByName(String username, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// Resolves the name through getSecSignId and returns the status map of that ID.
		SecSignID secSignID = getSecSignId(username, ctx, conn);

		return getUserStatus(secSignID, ctx, conn);
	}

	/**
	 * 
	 * Get user status of a user.
	 * @param secSignID
	 * 
	 * @return A map with the user status.
	 * @throws SQLException 
	 */
	private final Map<String, Object> getUserStatus(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		// Delegates to the inherited status map builder by userIdId, with its flag set to true.
		Logger.logInfo("Get user status of secsign id '" + secSignID + "'");
		return getUserStatus(secSignID.getUserIdId(), true, ctx, conn);
	}

	/**
	 * 
	 * Get contact and person table of a user.
	 * @param secSignID
	 * 
	 * @return A map with entries for contact and person table data.
	 * @throws SQLException
	 * @throws SecResultException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> getContactAndPersonData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException, ConfigException {
		Logger.logInfo("Get contact and person table of secsign id '" + secSignID + "'");
		
		Person person = getPerson(secSignID.getUserIdId(), ctx, conn);
		
		// The map is built from the person and the userIdId. Pending shadow data is added only
		// when four-eyes is active for one of the person data methods.
		Map<String, Object> map = toMap(person, secSignID.getUserIdId(), conn);
		if (isAnyFourEyesActive(RestMethodNames.userPersonDataMethods, ctx, conn)) {
			addShadowData(map, ctx, conn);
		}
		return map;
	}

	/**
	 * Returns the ID profile as a map. When four-eyes is active for a profile method, the pending
	 * profile shadow is added under shadow with its action type. A lookup error with code 2 counts
	 * as no shadow.
	 */
	private final Map<String, Object> getProfileData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		IdProfile idProfile = getIdProfile(secSignID, ctx);
		Map<String, Object> returnMap = IdProfileDao.toMap(idProfile);
		
		if (isAnyFourEyesActive(RestMethodNames.userIdProfileMethods, ctx, conn)) {
			IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao(ctx, getIdentityProvider());
			try {
				IdProfileShadow idProfileShadow = idProfileShadowDao.findFirstByUserIdAndOrgId(secSignID.getUserIdId(), getSessionOrgId(), conn);
				if (null != idProfileShadow) {
					Map<String, Object> shadowMap = toMap(idProfileShadow);
					shadowMap.put("shadowactiontype", idProfileShadow.getShadowActionType());
					returnMap.put("shadow", shadowMap);
				}
			} catch (SecSignerException e) {
				if (e.getCode() != 2)
					throw e;
			}
		}
		return returnMap;
	}

	/**
	 * The end date is the begin date plus the duration in days, using DateUtils.addDays; if either
	 * part is missing, the end is an empty string. Example: begin date D with duration 30 gives D
	 * plus 30 days. The shadow is included only for the two action types that
	 * updateDeletionGracePeriod writes: 22 for a set period and 23 for a removal.
	 */
	private final Map<String, Object> getDeletionGracePeriod(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		Map<String, Object> map = new HashMap<String, Object> ();
		
		map.put("dltgraceperiodbegin", secSignID.getDltGracePeriodDate());
		map.put("dltgraceperiodduration", secSignID.getDltGracePeriodDuration());
		if (null == secSignID.getDltGracePeriodDate() || null == secSignID.getDltGracePeriodDuration()) {
			map.put("dltgraceperiodend", "");
		} else {
			map.put("dltgraceperiodend", DateUtils.addDays(secSignID.getDltGracePeriodDate(), secSignID.getDltGracePeriodDuration().intValue()));
		}
		if (isFourEyesActive("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", ctx, conn)) {
			SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao(ctx, getIdentityProvider());
			try {
				SecSignIDShadow shadow = secSignIDShadowDao.findFirstByIdAndOrg(secSignID.getId(), getSessionOrgId(), conn);
				if ((null != shadow) && (ActionType.ACTION_TYPE_22.equals(shadow.getShadowActionType()) || ActionType.ACTION_TYPE_23.equals(shadow.getShadowActionType()))) {
					Map<String, Object> shadowMap = toMap(shadow);
					shadowMap.put("shadowactiontype", shadow.getShadowActionType());
					map.put("shadow", shadowMap);
				}
			} catch (SecSignerException e) {
				if (e.getCode() != 2)
					throw e;
			}
		}
		return map;
	}

	/**
	 * Describes the user's contingent for the UI in one of four shapes: contingent admin,
	 * confirmed member, pending invitation (marked by invitationpending), or none (only a path).
	 * renderUserContingent picks its template from these keys.
	 */
	private final Map<String, Object> getUserContingentData(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
		UserContingentDao cntrDao = new UserContingentDao(RequestContext.getInstance(), getIdentityProvider());
		UsrCntngntAssignDao assignDao = new UsrCntngntAssignDao(RequestContext.getInstance(), getIdentityProvider());
		// check if user is wanting user details of another user
		Boolean otherUser = false;
		// otherUser is true when a session ID exists and differs from the viewed ID. It switches
		// the link path to the assign page, naming the contingent manager or, without a
		// contingent, the viewed user.
		if (permissionChecker.getSessionSecSignId() != null) {
			SecSignID currentSecSignID = permissionChecker.getSessionSecSignId();
			if (!currentSecSignID.getId().equals(secSignID.getId())) {
				otherUser = true;
			}
		}

		Boolean admin = false;
		UserContingent cntr = null;
		String contingentUser = null;

		// A user who administers a contingent is its manager. Otherwise an assignment decides, and
		// only a confirmed assignment gives the contingent's values.
		cntr = cntrDao.findContingentByAdmin(secSignID.getUserIdId(), conn);
		if (cntr != null) {
			admin = true;
			contingentUser = secSignID.getUserName();
		} else {
			UsrCntngntAssign assign = assignDao.getAssignByUserId(secSignID.getUserIdId(), conn);
			if (assign != null && assign.getConfirmed()) {
				cntr = cntrDao.getById(assign.getUserContingentId(), conn);
				contingentUser = findSecSignIdByUserId(cntr.getAdmin(), ctx, conn).getUserName();
			} else if (assign != null && !assign.getConfirmed()) {
				contingentUser = findSecSignIdByUserId(cntrDao.getById(assign.getUserContingentId(), conn).getAdmin(), ctx, conn).getUserName();
				Map<String, Object> contingentMap = new HashMap<String, Object> ();
				contingentMap.put("invitationpending", Boolean.TRUE);
				contingentMap.put("path", "/");
				if (otherUser) {
					contingentMap.put("path", "/Assign?username=" + contingentUser);
				}
				contingentMap.put("usercontingentmanager", String.format(translate("60000201"), contingentUser));
				return contingentMap;
			}
		}
		if (cntr == null) {
			Map<String, Object> contingentMap = new HashMap<String, Object> ();
			contingentMap.put("path", "/");
			if (otherUser) {
				contingentMap.put("path", "/Assign?username=" + secSignID.getUserName());
			}
			return contingentMap;
		}
		Map<String, Object> contingentMap = new HashMap<String, Object> ();
		contingentMap.put("path", "/");
		// Admins link to /Manage, and viewing someone else overrides that with the assign path.
		// Example: a confirmed member viewed by another user gets /Assign?username= followed by
		// the contingent admin's name.
		if (admin) {
			contingentMap.put("path", "/Manage");
		}
		if (otherUser) {
			contingentMap.put("path", "/Assign?username=" + contingentUser);
		}

		// Quota values are stored as strings because renderUserContingent casts them to String
		// when filling the template.
		contingentMap.put("usercontingentmanager", contingentUser);
		contingentMap.put("simpleSig", cntr.getSimpleSig().toString());
		contingentMap.put("advancedSig", cntr.getAdvancedSig().toString());
		contingentMap.put("advancedSeal", cntr.getAdvancedSeal().toString());
		contingentMap.put("qualifiedSealId", cntr.getQualifiedSealId().toString());
		contingentMap.put("qualifiedSig", cntr.getQualifiedSig().toString());
		contingentMap.put("qualifiedSeal", cntr.getQualifiedSeal().toString());
		contingentMap.put("simpleRmtSig", cntr.getSimpleRmtSig().toString());
		contingentMap.put("advancedRmtSig", cntr.getAdvancedRmtSig().toString());
		contingentMap.put("qualifiedRmtSig", cntr.getQualifiedRmtSig().toString());
		contingentMap.put("qualifiedRmtSeal", cntr.getQualifiedRmtSeal().toString());
		contingentMap.put("identification", cntr.getIdentification().toString());

		return contingentMap;
	}

	/**
	 * Returns the ID's devices keyed by device id text. When four-eyes is active for a device
	 * method, pending device shadows are attached to their device maps under shadow. Auth service
	 * and SecSigner errors are only logged and leave the map as far as it got.
	 */
	private final Map<String, Object> getMobileDevices(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecResultException {
		Logger.logInfo("Get mobile devices of secsign id '" + secSignID + "'");
		
		Map<String, Object> deviceMap = new HashMap<String, Object> ();
		
    	try {
			MobileDevice[] devices = getMobileAuthService().getMobileDevices(secSignID, (Long) null, conn);

	    	if (null != devices) {
				List<Long> devIds = null;
	    		boolean accessShadow = isAnyFourEyesActive(mobileDeviceMethods, ctx, conn); 
	    		// devIds is created only when shadows are needed; otherwise it stays null and is
	    		// never touched.
	    		if (accessShadow) {
	    			devIds = new ArrayList<Long> ();
	    		}
	    		
	    		for (MobileDevice device : devices) {
	    			Map<String, Object> d = toMap(device);
	    			if (accessShadow) {
		    			devIds.add(device.getId());
	    			}
	    			deviceMap.put(device.getId().toString(), d);
				}

	    		// Get shadow data
	    		if (accessShadow && (!devIds.isEmpty())) {
	    			MobDeviceShadowDao mobDeviceShadowDao = new MobDeviceShadowDao(ctx, getIdentityProvider());
	    			List<MobDeviceShadow> mobileDeviceShadows = mobDeviceShadowDao.findShadowsByDeviceIds(devIds, getSessionOrgId(), conn);
	    			if (!mobileDeviceShadows.isEmpty()) {
	    				Map<Long, Object> mapShadowsByDeviceIds = new HashMap<Long, Object> ();
	    				for (MobDeviceShadow shadow : mobileDeviceShadows) {
							mapShadowsByDeviceIds.put(shadow.getMobileDeviceId(), shadow);
						}
	    				// Shadows are matched by looking up each device map's id entry in the map
	    				// keyed by mobile device id.
	    				for (Map<String, Object> d : (Collection<Map<String, Object>>) (Collection<?>) deviceMap.values()) {
		    				if (null != mapShadowsByDeviceIds.get(d.get("id"))) {
		    					d.put("shadow", mapShadowsByDeviceIds.get(d.get("id")));
		    				}
		    			}
	    			}
	    		}
			}
		} catch (AuthSessionException e) {
			Logger.logException(e);
		} catch (SecSignerException e) {
			Logger.logException(e);
		}
		
		return deviceMap;
	}

	/**
	 * Finds the ID for the given user id and returns its detail map through getUserDetails.
	 */
	private final Map<String, Object> getUserDetailsById(Long userId, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException, ConfigException {
		return getUserDetails(findSecSignIdByUserId(userId, ctx, conn), ctx, conn);
	}

	/**
	 * Returns the user's groups keyed by group name; a second group with the same name replaces
	 * the first.
	 */
	private final Map<String, Object> getUserGroups(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, ConfigException {
		Logger.logInfo("Get user groups of secsign id '" + secSignID + "'");
		
		Map<String, Object> groupMap = new HashMap<String, Object> ();

		UserGroupDao userGroupDao = new UserGroupDao(ctx, getIdentityProvider());
		
		UserGroupExtGroupMapDao userGroupExtGroupMapDao = new UserGroupExtGroupMapDao(ctx, getIdentityProvider());
		
		List<UserGroup> userGroupList = userGroupDao.findByUserIdWithOptions(secSignID.getUserIdId(), false, true, conn);

		for (UserGroup userGroup : userGroupList) {
			Map<String, Object> userGroupMap = toMap(userGroup, userGroupDao, userGroupExtGroupMapDao, conn);
			groupMap.put(userGroup.getName(), userGroupMap);
		}
		
		return groupMap;
	}

	/**
	 * On a fresh system with no IDs and no mobile devices, the QR code data is created without
	 * permission or existence checks. Otherwise the caller needs the QR code permission (or gets
	 * 403), and the name must still be free (or the request gets 409). The email parameter goes
	 * into the creation data.
	 */
	protected Map<String, Object> getAppCreationQrCode(String username, Long ttl, RequestContext ctx, Connection conn) throws SecResultException {
		
		boolean newSystem = (( countSecSignIds(conn) < 1L ) && (countMobileDevices(conn) < 1L ));
		
		// A new system without SecSign IDs and devices skips the permission and existence checks.
		if (!newSystem) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode", ctx, conn)) {
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get app creation qr code.", 403);		
			}

			Map<String, Object> userMap = checkSecSignIdExists(username, ctx, conn);
			Boolean exists = (Boolean) userMap.get("exist");
			if (exists) {
				throw new SecResultException("User '" + username + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
			}
		}

		return createAppCreationData(username, getFirstParamValue(new String[]{"email"}), ttl, ctx, conn);
	}

	/**
	 * TOTP counts as allowed when the ID has a non-empty TOTP secret. The answer carries the name
	 * as given in the request.
	 */
	private final Map<String, Object> getTotpAllowed(String username, RequestContext ctx, Connection conn) throws SecResultException {
		SecSignID secSignID = getSecSignId(username, ctx, conn);
		
		boolean totpAllowed = StringUtil.isNotEmpty(secSignID.getTotpSecret());
		Logger.logVerbose("TOTP is " + (totpAllowed ? "" : "NOT ") + "allowed for SecSign ID '" + username + "'.");
		
		Map<String, Object> totpMap = new HashMap<String, Object> ();
		totpMap.put("secsignid", username);
		totpMap.put("totpallowed", totpAllowed);
		return totpMap;
	}
	
	/**
	 * Returns the use history, limited by the timespan parameter in days when it is present. A
	 * positive span is negated so it points into the past, and an unreadable value keeps -14.
	 * Example: timespan=7 and timespan=-7 both give a cut-off seven days ago.
	 */
	private final Map<String, Object> getHistory(SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		Logger.logInfo("Get history of secsign id '" + secSignID + "'");

		// Without a timespan parameter the history of all uses is returned.
		Date cutOffDate = null;
		if (hasParameter("timespan")) {
	        int timeSpan = -14;	
			try {
				timeSpan = Integer.parseInt(getFirstParamValue(new String[] { "timespan" }));
				if (timeSpan > 0) {
					timeSpan = -1 * timeSpan;
				}
			} catch (Exception e) {
				Logger.logError("Could not decode specified timespan '" + getFirstParamValue(new String[] { "timespan" }) + "'. Using -14 as default.");
			}
			cutOffDate = DateUtils.daysFromNow(timeSpan);
		}

		return getHistorySince(cutOffDate, secSignID, ctx, conn);
	}

	/**
	 * Turns the uses into a map keyed by use id, plus a statistics entry with the login count, the
	 * last login date and the start of the statistics period.
	 */
	private final Map<String, Object> getHistorySince(Date cutOffDate, SecSignID secSignID, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {

		SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(ctx, getIdentityProvider());
		long start = System.currentTimeMillis();
		List<SecSignIDUse> usesList = secSignIdUseBL.findUsesOfAllTypes(secSignID.getId(), cutOffDate, conn);
		long end = System.currentTimeMillis();
		Logger.logTrace("History for '" + secSignID.getUserName() + "' took " + (end - start) + "ms.");

		Map<String, Object> usesMap = new HashMap<String, Object> ();

		int logincount = 0;
		Date lastlogindate = null;
		Date oldestUseMet = null;


		if (!usesList.isEmpty()) {
			for (SecSignIDUse use : usesList) {
				usesMap.put(use.getId().toString(), toMap(use));
	
				Date useTimestamp = use.getDateCreated();
				Long useType = use.getSecSignIDUseTypeId();
				// Uses of type 3 or 28 count as logins, and the latest of them is the last login
				// date. The oldest use of any type is tracked separately.
				if ((useType == 3) || (useType == 28)) {
					logincount++;
					if ((null == lastlogindate) || (useTimestamp.after(lastlogindate))) {
						lastlogindate = useTimestamp;
					}
				}
				if ((null == oldestUseMet) || (useTimestamp.before(oldestUseMet))) {
					oldestUseMet = useTimestamp;
				}
			}
		} else {
			// An empty result with a cut-off is retried once without it, so a user who was
			// inactive in the period still gets a last login date. The retry cannot loop because
			// its cut-off is null.
			if (null != cutOffDate) {
				// No records found for given cut-off date. Get at least the last log-in date.
				return getHistorySince(null, secSignID, ctx, conn);
			} else {
				// No records have been found despite the cut-off date has been null. Returning plain usesMap.
			}
		}

		// stattime is the cut-off, or the oldest use found when no cut-off was given. With no uses
		// at all it is null.
		if (null == cutOffDate) {
			cutOffDate = oldestUseMet;
		}
		
		Map<String, Object> statisticsMap = new HashMap<String, Object> ();
		statisticsMap.put("logincount", logincount);
		statisticsMap.put("lastlogindate", lastlogindate);
		statisticsMap.put("stattime", cutOffDate);

		usesMap.put("statistics", statisticsMap);

        return usesMap;
	}
	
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
		// Integer.parseInt throws for a missing or non-numeric status parameter, before any
		// permission check.
		final int newUserStatusId = Integer.parseInt(getFirstParamValue(new String [] { "status" }));
		final String justification = StringUtil.normalize( getFirstParamValue(new String [] { "justification" }));
		
		// checks if the permission for a general change of the user status
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateUserStatus", rc, con ))
			{
			// ... if not, checks if an unblock is supposed to be done
			if ( newUserStatusId == 1 &&
				 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", rc, con ))
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update secsign id status.", 403);

			// ... or a block?
			else if ( newUserStatusId == 2 &&
				      !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.blockSecSignID", rc, con ))
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update secsign id status.", 403);

			// ... any other status but an irrecoverable lock (checked below) needs the general permission
			else if ( newUserStatusId != 1 && newUserStatusId != 2 && newUserStatusId != 3 )
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update secsign id status.", 403);
			}

		// Example: a caller with only the block permission may set status 2 and is refused status
		// 1. For status 3 the next check still requires lockIrrevocably; status 3 always needs
		// that permission, even for holders of the general one.
		Logger.logInfo("Update user status for secsignid  '" + username + "' to " + UserStatus.getUserStatusAsString(newUserStatusId) + ".");
		
		// checks if the user tries to lock an account irrecovably
		if ( newUserStatusId == 3 &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to lock a secsign id irrecovably.", 403);			

		// gets the secsign id of the user
		final SecSignID secSignId = getSecSignId(username, rc, con);
		
		// gets the old user status of the user
		final UserStatusDao statusDao = new UserStatusDao( rc, getIdentityProvider() );
		// The previous status is passed to changeUserStatus together with the new status id and
		// the justification.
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
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update status (to lock) of a SecSign ID via an extern guid.", 403);

		// Only callers with the GUID lock permission get here. The GUID must name exactly one ID:
		// none gives 404, several give 409, and unlike doGet no active ID is chosen.
		Logger.logInfo("Update user status for a secsignid with guid '" + extGuid + "'.");

		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getIdentityProvider() );
		try
		{
			// gets the secsignids for the given guid and the orgId
			SecSignID [] secsignids = secSignIdBl.getSecSignIdsForExtGuid(extGuid, getOrgIdOrDefault(), con );
			if (( secsignids == null ) || ( secsignids.length < 1 ))
				throw new SecResultException("Did not find a SecSign ID for given GUID", 404);

			if ( secsignids.length > 1 )
				throw new SecResultException("Found " + secsignids.length + " SecSign IDs via GUID with value " + extGuid + ".", 409);

			Logger.logInfo("Found secsignid '" + secsignids[0].getUserName() + "' for guid '" + extGuid + "'.");

			// Locks the ID through the mobile auth service, with the session user as actor and a
			// fixed reason text.
			getMobileAuthService().lockSecSignId(secsignids[0], getSessionUserIdId(), null, null,
					"user locked via an external guid", true, con );
		}
		catch( SecResultException ex )
		{
			// Result exceptions keep their codes; other failures become 500.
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
			final UserStatusDao statusDao = new UserStatusDao( rc, getIdentityProvider() );
			// A self caller is activated directly: status 1 is applied with the session user as
			// both actors, and all pending status shadows of the user are removed.
			final UserStatus oldUserStatus = statusDao.getLastUserStatus(con, thisSecSignId.getUserIdId());

			final boolean isExportToBBS = false;
			final Long currentUserId = getSessionUserIdId();
			applyUserStatus( thisSecSignId.getUserIdId(), thisSecSignId, oldUserStatus,
					1, "intern user", currentUserId, currentUserId,
					isExportToBBS, rc, con);

			// ... deletes all user status shadow entries of this user
			final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao( rc, getIdentityProvider() );
			userStatusShadowDao.deleteShadowsByUserIdAndOrg(thisSecSignId.getUserIdId(), getSessionOrgId(), con);
		}

		// no, user cannot handle itself, so force settlement of 4-Eyes-Principle?
		else
		{
			// Otherwise the active users of the org are counted, but only for callers with the
			// general status permission; for everyone else userCount stays -1.
			long userCount = -1L;
			if ( permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", rc, con) )
			{
				SecSignIdUseSearch secSignIdUseSearch = new SecSignIdUseSearch( rc, getIdentityProvider() );

				try
				{
					final AllSecSignIDUse allSecSignIDUseForSearch = new AllSecSignIDUse();
					allSecSignIDUseForSearch.setUserStatusTypeId(1L);
					allSecSignIDUseForSearch.setOrgId(getSessionOrgId());
					userCount = secSignIdUseSearch.countBo(allSecSignIDUseForSearch, con);

				}
				catch( Exception e)
				{
					Logger.logExceptionWithMessage( e, "Cannot check number of SecSign ID user in system: " + e.getMessage() );
					throw new SecResultException("Cannot check number of SecSign ID user in system: " + e.getMessage(), 500, e );
				}
			}

			// With that permission and at least two active users, the user is set to status 6,
			// whose reason text calls it "to be activated". In every other case, such as when only
			// one user is active, activation is applied directly. deleteUserContact passes
			// isAnotherOrg as the self-caller flag.
			if ( permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", rc, con) &&
				 ( userCount >= 2))
			{
				// ... sets the user status to be activated
				changeUserStatus( thisSecSignId.getUserIdId(), thisSecSignId, null,
						6, "Changed status to 'to be activated' because of 4 eyes principle", rc, con);
			}
			else
			{
				// gets the last user status from the database
				final UserStatusDao sDao = new UserStatusDao( rc, getIdentityProvider() );
				final UserStatus oldUserStatus = sDao.getLastUserStatus( con, thisSecSignId.getUserIdId() );

				final boolean isExportToBBS = false;
				final Long currentUserId = getSessionUserIdId();
				applyUserStatus( thisSecSignId.getUserIdId(), thisSecSignId, oldUserStatus,
						1, "intern user", currentUserId, currentUserId, isExportToBBS, rc, con);

				// deletes all user status shadow entries of this user
				final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao( rc, getIdentityProvider() );
				userStatusShadowDao.deleteShadowsByUserIdAndOrg(thisSecSignId.getUserIdId(), getSessionOrgId(), con);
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		// Owners can enable restoration for their own ID; others need the permission.
		if ( !username.equalsIgnoreCase( permissionChecker.getUserName() ) &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.enableRestoration", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to enable restoration for a secsign id.", 403);

		// gets the SecSignId from the user name
		final SecSignID secsignid = getSecSignId(username, rc, con);
		
		// The true flag makes the result include the full detail map of the ID.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		// The access token is checked for the ID before any parameter is used. enable is false
		// unless the parameter parses as true.
		AccessTokenRestResource.checkAccessToken(
				secsignid, "SecSignIdDevice", getFirstParamValue(new String [] { "accesstoken" }), session, con);

		final String restoreCode = getFirstParamValue( new String [] { "restorecode" } );
		final String email = getFirstParamValue( new String [] { "email" } );
		final boolean enable = Boolean.parseBoolean( getFirstParamValue(new String [] { "enable" }) );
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		// Shared by setRestoration and createSecSignIdWithProfile. The email step runs only when
		// storeEmail is set; the service call always runs.
		if ( isRestore )
			Logger.logInfo( "Enable restoration for secsignid '" + secsignid + "'." );
		else
			Logger.logInfo( "Disable restoration for secsignid '" + secsignid + "'." );

		
		// The email is stored only when requested, non-empty and different (ignoring case) from
		// the profile's address; it is then marked unverified. createSecSignIdWithProfile passes
		// false here because it has already written the profile.
		if ( storeEmail )
		{
			if ( !StringUtil.isNullOrEmpty( email ))
			{
				// gets the id profile dao of the given request context
				final IdProfileDao idProfileDao = new IdProfileDao( rc, getIdentityProvider() );

				// get the user id profile
				final IdProfile userToUpdate = getIdProfile( secsignid.getUserName(), true, rc, con );
				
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
			// ignoreChecks is true. The service returns the restore code, which is set on the
			// in-memory object together with the temp account flag; this method does not save
			// either.
			final String retcode = getMobileAuthService().setRestorationEnabled( secsignid.getUserName(), orgId, isRestore,
					ignoreChecks, restoreCode, null, true, con );

			// store restore code
			secsignid.setRestoreCode( retcode );
			secsignid.setIsTempAccount( Boolean.TRUE );

			// gets the user details to return them
			final Map<String, Object> result;
			// The restore code is added at the top level of the result. When details are returned,
			// it sits next to the user-name entry of the detail map.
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

			// Service errors default to result code 9000000. Error code 17 is mapped to 6500000 as
			// in sendConfirmMail, with the user name as parameter.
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
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update secsign id usergroups.", 403);

		// The caller needs the role permission. The group data then comes from the request and is
		// applied by the inherited updateUserGroups.
		Logger.logInfo("Update user role for secsignid  '" + username + "'.");
		
		// gets the secsign id of the user
		final SecSignID secSignId = getSecSignId(username, rc, con);

		updateUserGroups( secSignId.getUserIdId(), rc, con );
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
		throws SecResultException, SQLException, SecSignerException
	{
		// Owners can change their own login methods; others need the login type permission.
		if ( !username.equalsIgnoreCase( permissionChecker.getUserName() ) &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateLoginType", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update login type.", 403);
		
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
        throws SQLException, SecResultException, SecSignerException
    {
        // Replaces the user's login-method groups with those of the selected methods and keeps
        // every other group. Example: current groups {Staff, PwdLogin}, login-method groups
        // {PwdLogin, OtpLogin}, and a selection giving {OtpLogin} result in {Staff, OtpLogin}.
        Logger.logInfo( "Update user login method for SecSign ID '" + userName + "'." );

        final List<Long> loginMethodIdList = getParamLongs( "loginmethodselection" );

        /**
         * Here we get the user group names depending on the login methods.
         * Then we have a list of corresponding user groups.
         */
        final List<String> allowedUgList = new LinkedList<>();

        UserGroupLoginBl gugl = new UserGroupLoginBl( rc );

        // Each selected method id adds the names of all groups bound to it in the session org; the
        // set below removes duplicates.
        for ( Long methodId : loginMethodIdList )
        {
            for ( UserGroup group : gugl.getUserGroupsByLoginType( getIdentityProvider(), getSessionOrgId(), con, methodId ) )
            {
                allowedUgList.add( group.getName() );
            }
        }


        /**
         * Get the currently assigned user groups of the user.
         */
        final UserGroupDao gdao = new UserGroupDao( rc, getIdentityProvider() );
        final SecSignID secSignID = getSecSignId( userName, rc, con );

        Set<String> curGroupSet = new HashSet<>();

        try
        {
            final List<UserGroup> ugList = gdao.findByUserIdWithOptions( secSignID.getUserIdId(), false, false, con );
            for ( UserGroup group : ugList )
            {
                // Groups without a name and the Anonymous group are dropped, so writing the set
                // back removes the user from them.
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

        List<UserGroup> allUgMap = gugl.getAllUserGroups( getIdentityProvider(), getSessionOrgId(), con );
        // The groups from getAllUserGroups are removed from the current set before the selected
        // ones are added, so only groups outside that list survive unchanged.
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
            // An empty set is not written, so a user whose only groups were login-method groups
            // keeps them when no method is selected.
            super.setUserGroups(secSignID.getUserIdId(), new ArrayList<>( curGroupSet ), false, rc, con );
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
		// Owners can change their own login type; others need the login type permission.
		if ( !username.equalsIgnoreCase( permissionChecker.getUserName() ) &&
			 !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateLoginType", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update login type.", 403);
		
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
		String userLoginTypeString = getFirstParamValue( new String [] { "logintype", "userlogintype" } );
		// Reads logintype, falling back to userlogintype. An empty value gives 400, and so does a
		// value that is not an integer.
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

		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getIdentityProvider() );
		// The ID is loaded with the extra true flag of getSecSignId before the business layer
		// changes the login type. Service errors are rethrown as SecSignerException.
		final SecSignID secSignID = getSecSignId(username, true, rc, con);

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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		// checks if the permission for ext data update is given
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtData", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update extended data.", 403);

		// gets the relevant parameters
		String personDataName = getFirstParamValue( new String [] { "extdatatype" } );
		// extdata can carry several values. null means the parameter is missing, which leads to
		// deletion of the stored data below.
		String [] data = getParameterValues( "extdata" );

		// checks if the ext data type was given
		if ( StringUtil.isNullOrEmpty(personDataName) )
			throw new SecResultException("Cannot update ext data for for secsignid '" + username + "'. No ext data type was given.", 400 );

		// A qualified name is reduced to the type description. Example: ExtPersonData.Department
		// becomes Department.
		if ( personDataName.startsWith( "ExtPersonData." ))
			personDataName = personDataName.substring( "ExtPersonData.".length() );

		Logger.logInfo("Update user ext data '" + personDataName + "' for secsignid '" + username + "'.");
		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getIdentityProvider() );
		final SecSignID secSignID = getSecSignId(username, rc, con);

		// gets the person data type of the ext data
		PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao( rc, getIdentityProvider() );
		// The type is found by its description; an unknown description gives notFound.
		final PersonDataType personDataType = personDataTypeDao.findByDescription(personDataName, con);
		if ( personDataType == null )
			throw notFound( "personDataType", (Object) personDataName );

		int personDataTypeId = personDataType.getId().intValue();
		// Types accepted by isIdInRange go through updateExtAttributeValues with its shadow
		// handling. Other types are written directly to the ext person data table after every
		// value has been validated.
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
				// All values are validated before the first write, so one invalid value stops the
				// update before this method changes anything.
				for( String sngExtData : data )
					validatePersonData(secSignID.getUserIdId(), personDataType, sngExtData, rc, con);

				try
				{
					secSignIdBl.updateExtPersonDataValues(username, getOrgIdOrDefault(), personDataTypeId, data, con);
				}
				catch( BoException boEx )
				{
					Logger.logExceptionWithMessage( boEx, "Cannot update ext data '" + personDataName + "': " + boEx.getMessage());
					throw internalError( "Cannot update ext '" + personDataName + "'", boEx );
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
		// Returns null for a null or empty list, otherwise an array copy of the list.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update external signme login name.", 403);
		
		// Type 12 selects the ext user name in updateExtAttribute.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtGUID", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update external guid.", 403);
		
		// Type 11 selects the external GUID in updateExtAttribute.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update person id.", 403);
		
		// Type 14 selects the external person id in updateExtAttribute.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update customer id.", 403);
		
		// Type 15 selects the external customer id in updateExtAttribute.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update external eppn.", 403);
		
		// Type 16 selects the eppn in updateExtAttribute.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", rc, con ))
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update external employee number.", 403);
		
		// Type 17 selects the employee number in updateExtAttribute.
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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		// gets the extended attribute
		String extAttrParamName = null;
		// Maps the type id to the request parameter that holds its values: 11 extguid, 12
		// extusername, 14 extpersonid, 15 extcustomerid, 16 exteppnshibboleth, 17 extemployeeno.
		// Any other id is rejected. A parameter with no values leads to deletion in
		// updateExtAttributeValues.
		switch( extAttrId )
		{
			case 11: 			 extAttrParamName = "extguid"; break;
			case 12: 			 extAttrParamName = "extusername"; break;
			case 14: 			 extAttrParamName = "extpersonid"; break;
			case 15: 			 extAttrParamName = "extcustomerid"; break;
			case 16:			 extAttrParamName = "exteppnshibboleth"; break;			
			case 17: 	         extAttrParamName = "extemployeeno"; break;
			default: throw unknownPostedParameter();
		}

		// gets the new ext attribute values
		final String [] extAttributeValue = getParameterValues( extAttrParamName );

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
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		final String extAttrName;
		final String permissionForUpdate;
		// Each supported type id gets a display name for messages and the permission that routes
		// the update into the shadow table.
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

			default: throw unknownPostedParameter();
		}

		// Holders of the type's update permission produce shadow entries for approval instead of
		// changing the data. The public update methods already require that permission, so they
		// always take that route. The direct route serves updateExtData callers who lack it.
		Logger.logInfo("Update user external '" + extAttrName + "' for secsignid '" + username + "'.");
		final SecSignIdBL secSignIdBl = new SecSignIdBL( rc, getIdentityProvider() );
		// importPersonData runs right after this lookup for every route and returns the type,
		// whose unique-value flag matters for the conflict check.
		final SecSignID secSignID = getSecSignId(username, rc, con);

		// gets the person data type
		final PersonDataType personDataType = importPersonData(secSignID.getUserIdId(),
				extAttrId, extAttributeValues, rc, con);

		// first check if we need to store the personal data in shadow
		if ( permissionChecker.hasPermission(permissionForUpdate, rc, con) )
		{
			// checks if another user already has a shadow entry with one of the values which waits for confirmation
			final ExtPersDatShadowDao extPerDatShadowDao = new ExtPersDatShadowDao(rc, getIdentityProvider());
			// For unique types, each value is checked against pending shadows of other users, and
			// a value already waiting for another user gives 409. The user's own pending value is
			// not a conflict.
			if ( ArrayUtils.isNotEmpty( extAttributeValues ) && personDataType.getUniqueValue() )
			{
				for( String oneExtAttributeValue : extAttributeValues )
				{
					final SecSignID foundSecSignId = extPerDatShadowDao.findSecSignIdByContent( oneExtAttributeValue, extAttrId, getSessionOrgId(), con );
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
					// A shadow needs an existing row to refer to, so a missing row is created with
					// empty content after checkAccess on the user's record.
					final UserIdService userIdService = new UserIdService( rc, getIdentityProvider() );
					final UserId userId = userIdService.findUserId(secSignID.getUserIdId(), con);
					checkAccess( userId );

					// creates the person data element with an empty value
					final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao( rc, getIdentityProvider() );
					extPersonDataForUser = extPersonDataDao.replaceContent(
												userId.getPersonId(), Long.valueOf(extAttrId),
												new String [] { "" },
												getSessionOrgId(), con );
				}

				// stores the new values as shadow entries for a later update
				if ( ArrayUtils.isNotEmpty( extAttributeValues ))
				{
					// One shadow is stored per value. No values means a single shadow with null
					// content, which is recorded as a deletion.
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
				throw internalError("Cannot store ext person data of SecSignID '" + username + "' in shadow table", boEx);
			}
		}

		// delete all ext attributes
		else if ( ArrayUtils.isEmpty( extAttributeValues ))
			secSignIdBl.deleteExtPersonData(username, getOrgIdOrDefault(), extAttrId, con);

		// updates the ext attributes
		else
		{
			// The direct route replaces the values; when there were none, the type's data was
			// deleted just above. Business layer errors become 500.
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

		// A change to the caller's own data refreshes the session permissions; a change to another
		// user pushes that user's record to the directory.
		if(permissionChecker.getUserName().equalsIgnoreCase(username))
			permissionChecker.refreshPermissions();
		else
		{
			final SecSignID usr = getSecSignId(username, rc, con);
			updateDirectory(new Long[] {usr.getUserIdId()});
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
		// Copies the ext person data into a shadow owned by the session user and org, stamped with
		// the current time. Null content is recorded with ACTION_TYPE_3 and any value with
		// ACTION_TYPE_2.
		final ExtPersDatShadowDao extPersDatShadowDao = new ExtPersDatShadowDao(
				RequestContext.getInstance(), getIdentityProvider());
		final ExtPersDatShadow extPersDatShadow = extPersDatShadowDao.createShadow( extPersonData );

		// sets the shadow specific parameters of the person data
		extPersDatShadow.setShadowCreatedBy( getSessionUserIdId() );
		extPersDatShadow.setShadowOrgId( getSessionOrgId() );
		extPersDatShadow.setShadowDateCreated( new Date() );

		if ( null == personDataContent )
		{
			extPersDatShadow.setShadowActionType( ActionType.ACTION_TYPE_3 );
			extPersDatShadow.setContent(null);
		}
		else
		{
			// sets the shadow specific parameters for the update operation
			extPersDatShadow.setShadowActionType( ActionType.ACTION_TYPE_2 );
			extPersDatShadow.setContent(personDataContent);
		}

		// stores the shadow entry
		try
		{
			extPersDatShadowDao.insert( extPersDatShadow, con );
		}
		catch( SQLIntegrityConstraintViolationException cvEx )
		{
			// A unique constraint violation means another shadow for the same data is waiting,
			// which is reported as 409.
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
        throws SecResultException, SQLException, SecSignerException, ConfigException
    {
        // Requires the BBS update permission. The change is stored as a profile shadow with both
        // export dates set to null and ACTION_TYPE_3, waiting for approval. A pending shadow of
        // the same profile gives 409. The returned map is always empty.
        if ( !permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", rc, con ) )
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update bbs data and export data.", 403);
        }

        final Map<String, Object> data = new HashMap<String, Object>();

        // checks if the change is stored in the shadow table first
        if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", rc, con))
        {
            Logger.logTrace( "Store idprofile for secsignid '" + userName + "' in shadow database table." );

            // gets the id profile of the user
            IdProfile idProfile = getIdProfile( userName, false, rc, con );

            // creates a shadow entry of the id profile
            final IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao(rc, getIdentityProvider());
            final IdProfileShadow idProfileShadow = idProfileShadowDao.createShadow( idProfile );
            idProfileShadow.setShadowOrgId( getSessionOrgId() );
            idProfileShadow.setShadowCreatedBy( getSessionUserIdId() );
            idProfileShadow.setShadowDateCreated( new Date() );
            idProfileShadow.setShadowActionType( ActionType.ACTION_TYPE_3 );

            // resets the export date
            idProfileShadow.setBbsExportDate1( null );
            idProfileShadow.setBbsExportDate2( null );

            try
            {
                // stores the shadow entry
                idProfileShadowDao.insert( idProfileShadow, con );
            }
            catch( BoException loEx )
            {
                Logger.logException(loEx);
                throw internalError("Cannot store id profile of SecSignID '" + userName + "' in shadow table for BBS export date update", loEx);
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
            reactivateInBbs(secSignID, getSessionUserIdId(), null, rc, con);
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
		// Clears both export dates of the profile selected by userIdId, using
		// setUpdateNullAttributes.
		selectIdProfile.setUserIdId( secSignID.getUserIdId() );

		final IdProfile newIdProfile = new IdProfile();
		newIdProfile.setUpdateNullAttributes( new String [] { "bbsExportDate1", "bbsExportDate2" } );
		final IdProfileDao idProfileDao = new IdProfileDao(rc, getIdentityProvider());
		try {
			idProfileDao.update( newIdProfile, selectIdProfile, con );
		}
		catch( BoException loEx )
		{
			Logger.logExceptionWithMessage( loEx, "Cannot set bss export dates to null: " + loEx.getMessage());
			throw internalError("Cannot set BBS export dates to null", loEx);
		}

		// Needs the first BBS URL from the server settings. Without it the request fails with 500
		// after the dates have already been cleared.
		final String urlString = rc.getSettings().getBbsUrl1();
		Logger.logTrace( "User data shall be exported to BBS system '" + urlString + "' to (re-)activate user '" + secSignID + "'.");

		// checks if this server is not able to send data to the BBS
		if ( urlString == null )
			throw new SecResultException( "Cannot export data to BBS because no url for BBS was specified in properties.", 500 );

		try
		{
			// The starter letter is sent through the mobile auth service with the triggering user
			// and the optional second user.
			getMobileAuthService().sendStarterLetter( secSignID, userId, secondUserId, true, false, con );
		}
		catch( AuthSessionException authEx )
		{
			Logger.logException( authEx );
			throw internalError( "The starter letter cannot be sent for '" + secSignID.getUserName() + "'", authEx );
		}
	}

	/*
 * <p>
 * Provides access to user detail data for REST APIs.
 * </p>
 */

	/**
	 * Update password data of a secsignid.
	 * 
	 * @param rc POST request context to use
	 * @return the result of the password update
	 * @throws RestException on error
	 * @throws ServiceException on error
	 */
	protected Map<String, Object> updatePasswordData(final String secsignid, final RequestContext rc, final Connection conn) throws SecResultException, ServiceException {
		// Owners can change their own password; others need either the verified or the unverified
		// password permission. updatePassword then decides whether the old password is checked.
		if(!secsignid.equalsIgnoreCase(permissionChecker.getUserName()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", rc, conn)
				&& !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update password data.", 403);
		}
		return updatePassword(getSecSignId(secsignid, rc, conn), rc, conn);
	}

	/**
	 * Reset password for a secsignid.
	 * 
	 * @param rc POST request context to use
	 * @return an empty map
	 * @throws RestException on error
	 * @throws SQLException on error
	 */
	protected Map<String, Object> resetPassword(final String secsignid, final RequestContext rc, final Connection conn) throws SecResultException, SQLException, ServiceException {

		final HashMap<String, Object> ret = new HashMap<>();

		// The reset permission is required. The reset is stored as an ID shadow with
		// ACTION_TYPE_2, the reset flag, and a newly generated password of policy type 2 filled in
		// by fillFromSecSignId, so it takes effect only after approval. The returned map stays
		// empty.
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update password data.", 403);
		}

		final SecSignIdBL bl = new SecSignIdBL(rc, getIdentityProvider());
		final SecSignID sid = getSecSignId(secsignid, rc, conn);
		final ServerConfig appSettings = rc.getSettings();
		final Long orgId = getOrgId();
		if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, conn)) {
			Logger.logTrace("Store password reset of secsignid '" + secsignid + "' in shadow database table.");
			final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(rc, getIdentityProvider());
			final SecSignIDShadow shadow = shadowDao.createShadow(sid);
			shadow.setShadowCreatedBy(getSessionUserIdId());
			shadow.setShadowDateCreated(new Date());
			shadow.setShadowActionType(ActionType.ACTION_TYPE_2);
			shadow.setResetPassword(Boolean.TRUE);

			final String newPwd = generatePassword(sid.getUserName(), 2, orgId, conn);
			try {
				SecSignIDShadowDao.fillFromSecSignId(shadow, newPwd);
				shadowDao.save(shadow, conn);
			} catch(Exception e1) {
				Logger.logException(e1);
				throw internalError("Cannot store reset password in secsign id shadow table", e1);
			}
		} else {
			if(appSettings.getBbsUrl2() != null) {
				try {
					getMobileAuthService().sendPasswordLetter(sid, getSessionUserIdId(), null, false, false, conn);
				} catch(AuthSessionException mdnfe) {
					Logger.logException(mdnfe);
					throw internalError("The password letter cannot be sent for '" + sid.getUserName() + "'", mdnfe);
				}
			} else {
				final String newPwd = generatePassword(sid.getUserName(), 2, orgId, conn);
				try {
					bl.setInitialPassword(sid, newPwd, conn);
				} catch(Exception e1) {
					Logger.logException(e1);
					throw internalError("The password cannot be reset for '" + sid.getUserName() + "'", e1);
				}
			}
		}

		return ret;
	}

	/**
	 * Reset password for a secsignid to a generated temporary password,
	 * which is optionally sent by e-mail.
	 * 
	 * @param rc POST request context to use
	 * @return Map with new password and status
	 * @throws RestException on error
	 * @throws ServiceException on error
	 */
	protected Map<String, Object> resetPasswordWithTemp(final String secsignid, final RequestContext rc, final Connection conn) throws SecResultException, ServiceException {

		// Needs the reset permission. Unlike resetPassword, the new password is set at once, with
		// no shadow step, and is returned to the caller.
		Logger.logTrace("SecSign ID (POST) reset user password with temporary password");

		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update password data.", 403);
		}

		final Map<String, Object> ret = new HashMap<>();
		final SecSignIdBL bl = new SecSignIdBL(rc, getIdentityProvider());
		final SecSignID sid = getSecSignId(secsignid, rc, conn);
		final Long orgId = getOrgId();
		// A generated password of policy type 2 is set immediately. A failure is recorded as
		// status failed rather than thrown, and the method continues.
		final String newPwd = generatePassword(sid.getUserName(), 2, orgId, conn);
		Logger.logTrace("temporary password generated");
		try {
			bl.setInitialPassword(sid, newPwd, conn);
		} catch(Exception e1) {
			Logger.logException(e1);
			Logger.logError("The password cannot be reset for '" + sid.getUserName() + "'");
			ret.put("status", "failed");
			ret.put("msg", "An unexcepted error appeared while setting the initial password");
		}

		Logger.logTrace(getFirstParamValue(new String[] { "action" }));
		// With action=sendmail, the password is mailed using pattern 9. A mail failure returns
		// status failed together with the password, so the caller can pass it on.
		if("sendmail".equals(getFirstParamValue(new String[] { "action" }))) {
			Logger.logTrace("Send email with temporary password");
			// Send initial password email
			final Map<String, String> extraEmailParamMap = new HashMap<String, String>();
			extraEmailParamMap.put("SECSIGNID", secsignid);
			extraEmailParamMap.put("USER_NAME", secsignid);
			extraEmailParamMap.put("USER_PASSWORD", newPwd);
			try {
				EmailPatternUtils.create(9, getOrgId()).addRecipient(sid).addParameters(extraEmailParamMap).send(conn);
			} catch(Exception e) {
				Logger.logExceptionWithMessage(e, "Cannot send email to SecSign ID '" + secsignid + "': " + e.getMessage());
				logMessage("Cannot send email to SecSign ID '" + secsignid + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
				ret.put("status", "failed");
				ret.put("msg", "sending email failed");
				ret.put("pwd", newPwd);
			}
		}

		// Without a recorded failure, the result is success with the password. After a failed set
		// without sendmail, the result has status failed and no password.
		if(!ret.containsKey("status")) {
			ret.put("status", "success");
			ret.put("pwd", newPwd);
		}

		return ret;
	}

	/**
	 * Update password of a secsignid.
	 * 
	 * @param rc POST request context to use
	 * @return the restoration data if requested, else an empty map
	 * @throws RestException on error
	 * @throws ServiceException on error
	 */
	protected Map<String, Object> updatePassword(final SecSignID sid, final RequestContext rc, final Connection conn) throws SecResultException, ServiceException {
		final String secSignId = sid.getUserName();
		Logger.logInfo("Update user password for secsignid  '" + secSignId + "'.");
		final String oldPwd = getFirstParamValue(new String[] { "oldpwd" });
		final String newPwd = getFirstParamValue(new String[] { "newpwd" });

		// Setting for unverified password update for admin interface
		// If set to unverified no checking of old password is being done
		boolean checkOldPwd = false;
		// The old password is checked unless the caller holds the unverified update permission.
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", rc, conn)) {
			checkOldPwd = true;
		} else {
			checkOldPwd = false;
		}

		boolean forceNewUserPassword = Boolean.parseBoolean(getFirstParamValue(new String[] { "sendrestoration" }));

		// Don't check the old password if the user sets a password for the first time
		if(checkOldPwd && sid.getUserName().equalsIgnoreCase(permissionChecker.getUserName())) {
			// When the owner sets a password for the first time, both the stored password and the
			// salt decode to null, and the old password check is skipped.
			final byte[] ePwdBytes = Base64Codec.decode(sid.getPassword());
			final byte[] saltBytes = Base64Codec.decode(sid.getSalt());
			if(ePwdBytes == null && saltBytes == null) { // in this case the password hasn't been entered yet
				checkOldPwd = false;
				Logger.logTrace("There is no old password set in the db as the user sets the password for the first time.");
			}
		}

		final SecSignIdBL bl = new SecSignIdBL(rc, getIdentityProvider());
		boolean oldPwdVerified = false;
		// A failing verification service counts as a wrong old password, which gives 400 below.
		if(checkOldPwd) {
			try {
				oldPwdVerified = bl.verifyPassword(sid, oldPwd, true, conn);
			} catch(AuthSessionException me) {
				Logger.logExceptionWithMessage(me, "Cannot validate password of user: " + me.getMessage());
				oldPwdVerified = false;
			}
		} else {
			oldPwdVerified = true;
			Logger.logTrace("Won't check the old password of the user.");
		}

		final Map<String, Object> ret = new HashMap<>();
		if(oldPwdVerified) {
			if(StringUtil.isNullOrEmpty(newPwd)) {
				throw new RestException("Cannot update user password. New password is null or empty.", 400);
			}
			if(isPasswordAllowed(newPwd, oldPwd, sid.getUserName(), null, 2, getOrgId(), conn)) {
				// resetPwd defaults to false for the owner and for system admins, and to true for
				// any other caller, so a password set by such a caller has to be changed. An
				// explicit resetpwd parameter overrides the default. Example: a manager without
				// admin rights setting another user's password gets true.
				boolean resetPwd = secSignId.equalsIgnoreCase(permissionChecker.getUserName()) ? false : permissionChecker.isSysAdmin(RequestContext.getInstance(), conn) ? false : true;
				if(hasParameter("resetpwd")) {
					resetPwd = Boolean.parseBoolean(getFirstParamValue(new String[] { "resetpwd" }));
				}
				try {
					bl.updatePassword(sid, newPwd, resetPwd, conn);
				} catch(Exception e1) {
					Logger.logException(e1);
					throw new RestException("The password cannot be updated for '" + sid.getUserName() + "': " + e1.getMessage(), 500);
				}

				// With TOTP clock drift 1 or 3 and sendrestoration=true, the restoration data must
				// hold a restore code of exactly 8 characters, otherwise 404. The data is then
				// returned.
				final int totpClockDrift = sid.getTotpClockDrift();

				if(totpClockDrift == 1 || totpClockDrift == 3) {
					if(forceNewUserPassword) {
						final Map<String, Object> restorationMap = getRestoreInfo(sid, rc, conn);
						if(restorationMap.get("restorecode") == null || ((CharSequence)restorationMap.get("restorecode")).length() != 8) {
							throw new RestException("The password cannot be updated because restoration is not enabled for '" + sid.getUserName() + "'", 404);
						} else {
							ret.putAll(restorationMap);
						}
					}
				}
			}
		} else {
			throw new RestException("The old password for '" + sid.getUserName() + "' is not correct", 400);
		}

		return ret;
	}

	/**
	 * Sets the password of a secsignid if it meets the password policy.
	 *
	 * @throws RestException if the password cannot be updated
	 */
	private final void setPassword(final SecSignID sid, final String newPwd, final boolean encrypted, final int pwdType, final RequestContext rc, final Connection conn)
			throws SecResultException {
		// Sets the password only when it passes the policy of the given type; a rejected password
		// leaves the ID unchanged. Any exception, including from the policy check, becomes 500.
		Logger.logInfo("Set user password for secsignid '" + sid.getUserName() + "'.");
		try {
			if(getMobileAuthService().isPasswordAllowed(newPwd, null, sid.getUserName(), null, pwdType, getOrgIdOrDefault(), conn)) {
				final SecSignIdBL bl = new SecSignIdBL(rc, getIdentityProvider());
				bl.setInitialPassword(sid, newPwd, conn);
			}
		} catch(Exception e1) {
			Logger.logException(e1);
			throw new RestException("The password cannot be updated for '" + sid.getUserName() + "': " + e1.getMessage(), 500);
		}
	}

	/**
	 * Update deletion grace period information for a SecSign ID.
	 * 
	 * @param secSignId the name (id) of the SecSign ID
	 * @param rc the request context of the current request
	 * @param conn a database connection
	 * @throws RestException if the periods cannot be set due to permission issues or failed operation
	 */
	private final void updateDeletionGracePeriod(final String secSignId, final RequestContext rc, final Connection conn) throws SecResultException, SecSignerException, SQLException {
		// The v2 update permission is required before any parsing.
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update deletion grace period.", 403);
		}
		
		Logger.logInfo("Update deletion grace period for SecSign ID '" + secSignId + "'.");
		final SecSignID sid = getSecSignId(secSignId, rc, conn);
		
		// An empty or missing begin date removes the period with a null duration. A begin date
		// requires a duration that Long.valueOf can parse, so a missing duration gives 400.
		final String dltGracePeriodBegin = getFirstParamValue(new String[] { "dltgraceperiodbegin" });
		final String dltGracePeriodDuration = getFirstParamValue(new String[] { "dltgraceperiodduration" });

		Date parsedDltGracePeriodBegin = null;
		Long parsedDltGracePeriodDuration = null;
		
		if (null != dltGracePeriodBegin && !dltGracePeriodBegin.isEmpty()) {
		
			try {
				parsedDltGracePeriodBegin = parseDate(dltGracePeriodBegin);
			} catch (ParseException aParseExc) {
				throw new RestException("Could not parse the specified Deletion Grace Period Begin Date: " + aParseExc.getMessage(), 400);
			}
			
			try {
				parsedDltGracePeriodDuration = Long.valueOf(dltGracePeriodDuration);
			} catch (NumberFormatException aParseExc) {
				throw new RestException("Could not parse the specified Deletion Grace Period Duration: " + aParseExc.getMessage(), 400);
			}
			
			Logger.logInfo("Setting deletion grace period for user to begin at " + parsedDltGracePeriodBegin + " with duration of " + parsedDltGracePeriodDuration);
		} else {
			Logger.logInfo("Removing deletion grace period for user.");
		}

		// With four-eyes active (the caller's permission was already checked at the start), the
		// change becomes an ID shadow with ACTION_TYPE_22 for a set period or ACTION_TYPE_23 for a
		// removal; getDeletionGracePeriod shows these. Otherwise the business layer updates the ID
		// directly.
		if(isFourEyesActive("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", rc, conn) && permissionChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", rc, conn)) {
			Logger.logTrace("Store updated deletion grace period of secsignid '" + secSignId + "' in shadow database table.");
			final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(rc, getIdentityProvider());
			final SecSignIDShadow shadow = shadowDao.createShadow(sid);
			shadow.setShadowCreatedBy(getSessionUserIdId());
			shadow.setShadowDateCreated(new Date());
			if(parsedDltGracePeriodBegin == null) {
				shadow.setShadowActionType(ActionType.ACTION_TYPE_23);
			} else {
				shadow.setShadowActionType(ActionType.ACTION_TYPE_22);	
			}
			
			shadow.setDltGracePeriodDate(parsedDltGracePeriodBegin);
			shadow.setDltGracePeriodDuration(parsedDltGracePeriodDuration);
			
			try {
				shadowDao.save(shadow, conn);
			} catch(Exception sce) {
				Logger.logException(sce);
				throw internalError("Cannot store deletion grace period in secsign id shadow table", sce);
			}
		} else {
			final SecSignIdBL bl = new SecSignIdBL(rc, getIdentityProvider());
			try {
				bl.updateGracePeriod(sid.getId(), parsedDltGracePeriodBegin, parsedDltGracePeriodDuration, conn);
			} catch (BoException | ServiceException | SQLException aSQLExc) {
				Logger.logException(aSQLExc);
				Logger.logError("Can't update the grace period of the SecSign ID: " + aSQLExc.getMessage());
				throw new RestException("Can't update the grace period of the SecSign ID: " + aSQLExc.getMessage(), 500);
			}
		}
	}
	
	/**
	 * Update IdProfile of a secsignid.
	 * 
	 * @param secSignId SecSignId
	 * @param rc POST request context to use
	 * @param conn the database connection to use
	 * @throws RestException on error
	 * @throws SQLException on database errors
	 * @throws ServiceException on service errors
	 */
	private final void updateIdProfile(final String secSignId, final RequestContext rc, final Connection conn) throws SecResultException, SQLException, SecSignerException {
		// Owners can edit their own profile; others need the profile update permission.
		if(!secSignId.equalsIgnoreCase(permissionChecker.getUserName()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", rc, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update idprofile data.", 403);
		}
		Logger.logInfo("Update ID profile for SecSign ID '" + secSignId + "'.");
		final SecSignID sid = getSecSignId(secSignId, rc, conn);
		final IdProfileDao dao = new IdProfileDao(rc, getIdentityProvider());
		// A case-insensitive set passed to createIdProfile. Its remaining entries are later
		// written as attributes to set to null, so names that differ only in case, such as title
		// and Title, mean the same attribute.
		final Set<String> emptyAttributes = CollectionUtils.caseInsensitiveSet((List<String>) null);
		final IdProfile oldIdProfile = dao.findBySecSignId(sid, conn);
		final IdProfile newIdProfile = createIdProfile(emptyAttributes);
		// The new profile takes the old userIdId. restrictProfileUpdate applies only to owners who
		// lack the update permission.
		newIdProfile.setUserIdId(oldIdProfile.getUserIdId());
		if(secSignId.equalsIgnoreCase(permissionChecker.getUserName()) && !permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", rc, conn)) {
			restrictProfileUpdate(secSignId, oldIdProfile, newIdProfile, emptyAttributes, rc, conn);
		}
		// The duplicate check runs only when the org's configuration asks for it on profile
		// updates.
		final DuplCheckConfDao conf = new DuplCheckConfDao(rc, getIdentityProvider());
		if(conf.isProfileUpdate(getOrgId(), conn)) {
			conf.checkDuplicate(newIdProfile, sid.getUserIdId(), getOrgId(), conn);
		}
		if(!emptyAttributes.isEmpty()) {
			newIdProfile.setUpdateNullAttributes(emptyAttributes.toArray(new String[0]));
		}
		final boolean sendPwdLetter = Boolean.parseBoolean(getFirstParamValue(new String[] { "checkbbs" }));

		// /////////////// handle email address changes
		final String oldEmail = oldIdProfile.getEmailAddress();
		String newEmail = getFirstParamValue(new String[] { "email" });

		// A new email must contain none of ; < > and exactly one @. Example: a@b@c is refused with
		// 400.
		if(newEmail != null && !newEmail.isEmpty()) {
			// check whether the new email address is a valid e-mail and only one
			// e-mail is given

			if(newEmail.contains(";") || newEmail.contains("<") || newEmail.contains(">")) {
				Logger.logError("New e-mail address is not valid \"" + newEmail + "\"");
				throw new RestException("This e-mail address is not valid.", 400);
			}

			if(newEmail.chars().filter(ch -> ch == '@').count() != 1) {
				Logger.logError("New e-mail address is not valid \"" + newEmail + "\"");
				throw new RestException("The e-mail address is not valid.", 400);
			}
		}

		final boolean forceEmailVerified = Boolean.parseBoolean(getFirstParamValue(new String[] { "verifiedemail" }));

		// An email counts as changed when it is non-empty, differs ignoring case, and is not
		// forced verified. A changed address is unverified. An unchanged or forced address keeps
		// the old flag or becomes verified. No address means unverified.
		final boolean changedEmailAddress = !StringUtil.isNullOrEmpty(newEmail) && !newEmail.equalsIgnoreCase(oldEmail) && !forceEmailVerified;

		if(changedEmailAddress) {
			// mark the new e-mail address as unverified
			newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
		} else {
			if(newEmail != null && !newEmail.isEmpty()) {
				// user with permissions can set an e-mail address without the need for verification
				if(forceEmailVerified) {
					newIdProfile.setEmailAddressVerifd(Boolean.TRUE);
				} else {
					newIdProfile.setEmailAddressVerifd(oldIdProfile.getEmailAddressVerifd());
				}
			} else {
				// user doesn't want to set an e-mail address
				newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
			}
		}

		// //////////////// handle mobile phone nr changes and trigger sending SMS
		final String oldMobileNr = oldIdProfile.getMobilPhoneNr();
		final CountryDialingInfo mobilePhoneNrInfo = getPhoneNumber("mobilephonenr");
		// Numbers are compared by their sort keys, and a missing number becomes an empty string.
		// An SMS is due only when the new number is non-empty and differs from the old one.
		final String newMobileNr = mobilePhoneNrInfo != null ? mobilePhoneNrInfo.getSortKey() : "";

		final boolean changedMobileNumber = !PhoneNumberParser.equalsPhoneNumbers(newMobileNr, oldMobileNr);

		boolean sendSMSWithConfirmationCode = (!StringUtil.isNullOrEmpty(newMobileNr) && changedMobileNumber);

		// if SMS needs to get sent, mobile nr is not verified
		if(sendSMSWithConfirmationCode) {
			newIdProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
		} else if(StringUtil.isNullOrEmpty(newMobileNr)) {
			newIdProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
		}

		final String oldLandlineNr = oldIdProfile.getLandlineNr();
		final CountryDialingInfo landlineNrInfo = getPhoneNumber("landlinenr");
		final String newLandlineNr = landlineNrInfo != null ? landlineNrInfo.getSortKey() : "";

		// A changed or empty landline is marked verified. An unchanged landline leaves the flag
		// unset in the new profile.
		final boolean changedLandlineNr = (!StringUtil.isNullOrEmpty(newLandlineNr) && !PhoneNumberParser.equalsPhoneNumbers(newLandlineNr, oldLandlineNr));
		if(changedLandlineNr || StringUtil.isNullOrEmpty(newLandlineNr)) {
			// if landline number is not even given, set Landline as verified (only mobile nr needs verification)
			newIdProfile.setLandlineNrVerifd(Boolean.TRUE);
		}

		// Holders of the update permission do not change the profile directly. Each field the
		// request left null, and did not ask to clear, takes its old value, so the shadow holds a
		// complete profile for approval.
		if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", rc, conn)) {
			// set all fields which are not empty in the given idProfile
			// and that would be empty in newIdProfile to their
			// existing value from use directly in order because other-
			// wise they would be overwritten with null.

			if(newIdProfile.getTitle() == null && !emptyAttributes.contains("title")) {
				newIdProfile.setTitle(oldIdProfile.getTitle());
			}

			if(newIdProfile.getNobilityTitle() == null && !emptyAttributes.contains("NobilityTitle")) {
				newIdProfile.setNobilityTitle(oldIdProfile.getNobilityTitle());
			}

			if(newIdProfile.getFirstName() == null && !emptyAttributes.contains("FirstName")) {
				newIdProfile.setFirstName(oldIdProfile.getFirstName());
			}

			if(newIdProfile.getMiddleName() == null && !emptyAttributes.contains("MiddleName")) {
				newIdProfile.setMiddleName(oldIdProfile.getMiddleName());
			}

			if(newIdProfile.getLastName() == null && !emptyAttributes.contains("LastName")) {
				newIdProfile.setLastName(oldIdProfile.getLastName());
			}

			if(newIdProfile.getBirthDate() == null && !emptyAttributes.contains("BirthDate")) {
				newIdProfile.setBirthDate(oldIdProfile.getBirthDate());
			}

			if(newIdProfile.getBirthPlace() == null && !emptyAttributes.contains("BirthPlace")) {
				newIdProfile.setBirthPlace(oldIdProfile.getBirthPlace());
			}

			if(newIdProfile.getBirthCountry() == null && !emptyAttributes.contains("BirthCountry")) {
				newIdProfile.setBirthCountry(oldIdProfile.getBirthCountry());
			}

			if(newIdProfile.getEmailAddress() == null && !emptyAttributes.contains("EmailAddress")) {
				newIdProfile.setEmailAddress(oldIdProfile.getEmailAddress());
			}

			if(newIdProfile.getMobilPhoneNr() == null && !emptyAttributes.contains("MobilPhoneNr")) {
				newIdProfile.setMobilPhoneNr(oldIdProfile.getMobilPhoneNr());
			}

			if(newIdProfile.getSalutation() == null && !emptyAttributes.contains("Salutation")) {
				newIdProfile.setSalutation(oldIdProfile.getSalutation());
			}

			if(newIdProfile.getMailSalutation() == null && !emptyAttributes.contains("MailSalutation")) {
				newIdProfile.setMailSalutation(oldIdProfile.getMailSalutation());
			}

			if(newIdProfile.getLanguage() == null && !emptyAttributes.contains("Language")) {
				newIdProfile.setLanguage(oldIdProfile.getLanguage());
			}

			if(newIdProfile.getPosition() == null && !emptyAttributes.contains("Position")) {
				newIdProfile.setPosition(oldIdProfile.getPosition());
			}

			if(newIdProfile.getDepartment() == null && !emptyAttributes.contains("Department")) {
				newIdProfile.setDepartment(oldIdProfile.getDepartment());
			}

			if(newIdProfile.getCompanyName() == null && !emptyAttributes.contains("CompanyName")) {
				newIdProfile.setCompanyName(oldIdProfile.getCompanyName());
			}

			if(newIdProfile.getCo() == null && !emptyAttributes.contains("Co")) {
				newIdProfile.setCo(oldIdProfile.getCo());
			}

			if(newIdProfile.getAttrAddition1() == null && !emptyAttributes.contains("AttrAddition1")) {
				newIdProfile.setAddress1(oldIdProfile.getAttrAddition1());
			}

			if(newIdProfile.getAttrAddition2() == null && !emptyAttributes.contains("AttrAddition2")) {
				newIdProfile.setAddress2(oldIdProfile.getAttrAddition2());
			}

			if(newIdProfile.getAddress1() == null && !emptyAttributes.contains("Address1")) {
				newIdProfile.setAddress1(oldIdProfile.getAddress1());
			}

			if(newIdProfile.getAddress2() == null && !emptyAttributes.contains("Address2")) {
				newIdProfile.setAddress2(oldIdProfile.getAddress2());
			}

			if(newIdProfile.getCity() == null && !emptyAttributes.contains("City")) {
				newIdProfile.setCity(oldIdProfile.getCity());
			}

			if(newIdProfile.getState() == null && !emptyAttributes.contains("State")) {
				newIdProfile.setState(oldIdProfile.getState());
			}

			if(newIdProfile.getZipCode() == null && !emptyAttributes.contains("ZipCode")) {
				newIdProfile.setZipCode(oldIdProfile.getZipCode());
			}

			if(newIdProfile.getCountry() == null && !emptyAttributes.contains("Country")) {
				newIdProfile.setCountry(oldIdProfile.getCountry());
			}

			if(newIdProfile.getUserPrincipalName() == null && !emptyAttributes.contains("userPrincipalName")) {
				newIdProfile.setUserPrincipalName(oldIdProfile.getUserPrincipalName());
			}

			if(newIdProfile.getAdObjectGUID() == null && !emptyAttributes.contains("adObjectGuid")) {
				newIdProfile.setAdObjectGUID(oldIdProfile.getAdObjectGUID());
			}

			if(newIdProfile.getAdObjectSid() == null && !emptyAttributes.contains("adObjectSid")) {
				newIdProfile.setAdObjectSid(oldIdProfile.getAdObjectSid());
			}

			// store data into shadow table
			Logger.logTrace("Store idprofile for secsignid '" + secSignId + "' in shadow database table.");
			final IdProfileShadowDao shadowDao = new IdProfileShadowDao(rc, getIdentityProvider());
			final IdProfileShadow shadow = shadowDao.createShadow(newIdProfile);
			shadow.setShadowCreatedBy(getSessionUserIdId());
			shadow.setShadowOrgId(getOrgId());
			shadow.setShadowDateCreated(new Date());
			// The shadow action is ACTION_TYPE_21 when checkbbs and sendpwdletter are both true,
			// otherwise ACTION_TYPE_2. A pending shadow for the same profile gives 409.
			if(sendPwdLetter && Boolean.parseBoolean(getFirstParamValue(new String[] { "sendpwdletter" }))) {
				shadow.setShadowActionType(ActionType.ACTION_TYPE_21);
			} else {
				shadow.setShadowActionType(ActionType.ACTION_TYPE_2);
			}

			try {
				shadowDao.save(shadow, conn);
			} catch(BoException de) {
				Logger.logException(de);
				throw internalError("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", de);
			} catch(SQLIntegrityConstraintViolationException sce) {
				Logger.logException(sce);
				throw new RestException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409);
			}
		} else {
			// Callers without the permission update the profile directly. If the mobile number
			// changed and the caller holds the mobile number permission, the new number goes into
			// an ACTION_TYPE_20 shadow instead.
			if(changedMobileNumber && permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", rc, conn)) {

				// store the mobile phone number change into shadow table
				Logger.logTrace("Store idprofile for secsignid '" + secSignId + "' in shadow database table for mobile phone number change.");
				final IdProfileShadowDao shadowDao = new IdProfileShadowDao(rc, getIdentityProvider());
				final IdProfileShadow shadow = new IdProfileShadow();
				shadow.setShadowDateCreated(new Date());
				shadow.setUserIdId(newIdProfile.getUserIdId());
				shadow.setShadowCreatedBy(getSessionUserIdId());
				shadow.setShadowOrgId(getOrgId());
				shadow.setMobilPhoneNr(newIdProfile.getMobilPhoneNr());
				shadow.setShadowActionType(ActionType.ACTION_TYPE_20);

				try {
					shadowDao.save(shadow, conn);
				} catch(BoException de) {
					Logger.logException(de);
					throw internalError("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", de);
				} catch(SQLIntegrityConstraintViolationException sce) {
					Logger.logException(sce);
					throw new RestException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409);
				}

				// mobile phone number update is put into different database
				// table so don't update it in the idprofiles database table
				newIdProfile.setMobilPhoneNr(oldIdProfile.getMobilPhoneNr());
				// The direct update keeps the old number, and removing MobilPhoneNr from the null
				// list stops it from clearing that number.
				emptyAttributes.remove("MobilPhoneNr");
			}

			try {
				final IdProfile searchProfile = new IdProfile();
				searchProfile.setUserIdId(sid.getUserIdId());
				// The update selects the profile by userIdId. Confirmation mail, SMS and password
				// letter follow only after the update succeeds.
				dao.update(newIdProfile, searchProfile, conn);

				// do actions if emailAddress or mobilephonenr has changed:
				// send new email/sms for confirmation
				if(changedEmailAddress) {
					Logger.logInfo("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + secSignId + "'.");

					boolean confirmationEmailSent = false;
					try {
						confirmationEmailSent = getMobileAuthService().sendEmailConfirmation(secSignId, getOrgIdOrDefault(), newIdProfile.getEmailAddress(), conn);
					} catch(AuthSessionException mdnfe) {
						throw internalError("Sending the e-mail with the confirmation code to SecSign ID '" + secSignId + "' failed: " + mdnfe.getMessage(), mdnfe);
					}

					// A false result from the mail service is reported as 500, after the profile
					// has already been updated.
					if(!confirmationEmailSent) {
						throw new RestException("Could not send e-mail with the e-mail address confirmation code to SecSign ID '" + secSignId + "'", 500);
					}
				}

				if(sendSMSWithConfirmationCode) {
					// The SMS is skipped for callers who may confirm mobile numbers themselves.
					if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", rc, conn)) {
						// get client informationn
						final InetAddress clientAddr = getClientAddress();
						final String clientIP = clientAddr != null ? clientAddr.getHostAddress() : null;
						final String clientUserAgent = getRequest().getUserAgent();

						Logger.logInfo("Will send an SMS with a confirmation code for the updated mobile phone number of SecSign ID '" + secSignId + "'.");
						try {
							getMobileAuthService().sendSmsConfirmationCode(sid, true, null, clientIP, clientUserAgent, getOrgId(), Integer.valueOf(57), conn);
						} catch(AuthSessionException mdnfe) {
							Logger.logException(mdnfe);
							throw internalError("Sending the SMS with the confirmation code to SecSign ID '" + secSignId + "' failed: " + mdnfe.getMessage(), mdnfe);
						}
					}
				}

				// send job to BBS system if sendpwdletter parameter is set
				if(sendPwdLetter && Boolean.parseBoolean(getFirstParamValue(new String[] { "sendpwdletter" }))) {
					// The password letter needs the second BBS URL; without it the request fails
					// with 500.
					final ServerConfig appsettings = rc.getSettings();
					final String bbsurl2 = appsettings.getBbsUrl2();

					Logger.logTrace("User is sent a password letter to BBS system '" + bbsurl2 + "' because of an user profile update of user '" + sid + "'.");
					if(bbsurl2 == null) {
						throw new RestException("Cannot export data to BBS because no url for BBS was specified in properties.", 500);
					}

					// Send starter letter
					try {
						getMobileAuthService().sendPasswordLetter(sid, getSessionUserIdId(), getSessionUserIdId(), false, false, conn);
					} catch(AuthSessionException mdnfe) {
						Logger.logException(mdnfe);
						throw internalError("The starter letter cannot be sent for '" + sid.getUserName() + "'", mdnfe);
					}
				}
			} catch(BoException de) {
				Logger.logException(de);
				throw internalError("Cannot update the ID profile of SecSignID '" + secSignId + "': " + de.getMessage(), de);
			}
		}

		// Same follow-up as updateExtAttributeValues: the caller's own change refreshes their
		// permissions, and another user's record is pushed to the directory.
		if(secSignId.equalsIgnoreCase(permissionChecker.getUserName())) {
			permissionChecker.refreshPermissions();
		} else {
			updateDirectory(new Long[] { sid.getUserIdId() });
		}
	}

	/**
	 * Replaces a user's soft key with the uploaded softkey file. The owner can always do this;
	 * others need the permission. The file must be non-empty and the pin header present, otherwise
	 * 405. The puk is always null.
	 */
	@SuppressWarnings("unused")
	private final void updateSoftKey(String secSignId, RequestContext requestContext, Connection connection) throws SecResultException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getUserName())) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to update softkey.", 403);
			}
		}
		Logger.logInfo("Update softkey for SecSign ID '"+secSignId+"'.");
		SecSignID secSignID = getSecSignId(secSignId, requestContext, connection);
		DocumentContent softKey = getRequest().getFile("softkey");
		if (softKey == null || (softKey.getSize()<1)) {
			throw new RestException("No softkey uploaded.", 405);
		}
		byte[] softkeyBytes = softKey.getContent();
		String pin = getHeaderValue(new String[] {"pin"});
		String puk = null;
		if (pin == null) {
			throw new RestException("No softkey encryption password specified in update request.", 405);
		}

		Long secSignIdId = secSignID.getUserIdId();
		Long organizationId = getSessionOrgId();
		// Creates the soft sign unit for the user in the session org. The value 1 and the many
		// null arguments are passed unchanged, and any failure becomes an internal error.
		try {
			getMobileAuthService().createSoftSignUnit(
					null,
					softkeyBytes,
					null,
					pin,
					puk,
					null,
					organizationId,
					secSignIdId,
					false,
					null,
					1,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					connection);
		} catch (final Exception e) {
			Logger.logException(e);
			throw internalError("Cannot update user softkey", e);
		}
	}
	
	
	/**
	 * Owners, or holders of the delete permission, remove all soft keys of the user through the
	 * inherited deleteSoftKeysOfUser.
	 */
	@SuppressWarnings("unused")
	private final void deleteSoftKey(String secSignId, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getUserName())) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to delete softkey.", 403);
			}
		}
		Logger.logInfo("Delete softkey for SecSign ID '"+secSignId+"'.");
		SecSignID secSignID = getSecSignId(secSignId, requestContext, connection);
		deleteSoftKeysOfUser(secSignID.getUserIdId(), requestContext, connection);
	}
	
	
	/**
	 * Uses the same soft key delete permission as deleteSoftKey and removes one certificate, with
	 * its soft key, by id.
	 */
	@SuppressWarnings("unused")
	private final void deleteCertificate(String secSignId, Long certificateId, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getUserName())) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to delete certificate or softkey.", 403);
			}
		}
		Logger.logInfo("Delete certificate with ID '"+certificateId+"' for SecSign ID '"+secSignId+"'.");
		SecSignID secSignID = getSecSignId(secSignId, requestContext, connection);
		deleteCertificateAndSoftKey(secSignID.getUserIdId(), certificateId, requestContext, connection);
	}
	
	
	/**
	 * For every field whose edit flag is exactly false, an attempted change throws. An unchanged
	 * value is dropped from the update: the field is set to null in the new profile and removed
	 * from the null-attribute set, so the stored value stays. Example: title is not editable, and
	 * old Dr with new Dr leaves the title out, while new Prof fails. Without an org configuration
	 * nothing is restricted.
	 */
	private final void restrictProfileUpdate(final String secSignId, final IdProfile existingProfile, final IdProfile newProfile, final Set<String> updatedAttributes, RequestContext requestContext, Connection connection)
			throws SecResultException, SecSignerException, SQLException {
		final IdProfileConfDao idProfileConfDao = new IdProfileConfDao(requestContext, getIdentityProvider());
		final IdProfileConf idProfileConf = idProfileConfDao.findByOrgId(getSessionOrgId(), connection);
		
		if (idProfileConf != null) {
			if (SoapUtils.isExactlyFalse(idProfileConf.getTitleEdit())) {
				if (!StringUtil.isEqual(existingProfile.getTitle(),newProfile.getTitle())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'title'.");
				}
				else {
					newProfile.setTitle(null);
					updatedAttributes.remove("title");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getNobilityTitlEdit())) {
				if (!StringUtil.isEqual(existingProfile.getNobilityTitle(),newProfile.getNobilityTitle())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'NobilityTitle'.");
				}
				else {
					newProfile.setNobilityTitle(null);
					updatedAttributes.remove("NobilityTitle");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getLanguageEdit())) {
				// Language is compared only when both values are present, and then ignoring case.
				// Otherwise the value sent is simply ignored.
				final String language1 = existingProfile.getLanguage();
				final String language2 = newProfile.getLanguage();
					//user is not allowed to change the user profile language. Language cannot be edited.
				if (language1 != null && language2 != null && !language1.equalsIgnoreCase(language2)) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'language'.");
				}
				else {
					newProfile.setLanguage(null);
						//the provided value is ignored.
					updatedAttributes.remove("language");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getFirstNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getFirstName(),newProfile.getFirstName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'firstname'.");
				}
				else {
					newProfile.setFirstName(null);
					updatedAttributes.remove("FirstName");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getMiddleNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getMiddleName(),newProfile.getMiddleName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'middlename'.");
				}
				else {
					newProfile.setMiddleName(null);
					updatedAttributes.remove("MiddleName");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getLastNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getLastName(),newProfile.getLastName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'lastname'.");
				}
				else {
					newProfile.setLastName(null);
					updatedAttributes.remove("LastName");
				}
			}
			// A birth date counts as changed when both dates are set and differ, or when only the
			// new one is set. Clearing an existing date is ignored rather than refused.
			if (SoapUtils.isExactlyFalse(idProfileConf.getBirthDateEdit())) {
				final Date date1 = existingProfile.getBirthDate();
				final Date date2 = newProfile.getBirthDate();
				if (date1 != null && date2 != null) {
					if (date1.compareTo(date2) != 0) {
						throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthdate'.");
					}
				}
				else if (date1 == null && date2 != null) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthdate'.");
				}
				newProfile.setBirthDate(null);
				updatedAttributes.remove("BirthDate");
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getBirthPlaceEdit())) {
				if (!StringUtil.isEqual(existingProfile.getBirthPlace(),newProfile.getBirthPlace())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthplace'.");
				}
				else {
					newProfile.setBirthPlace(null);
					updatedAttributes.remove("BirthPlace");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getBirthCountryEdit())) {
				if (!StringUtil.isEqual(existingProfile.getBirthCountry(),newProfile.getBirthCountry())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'birthcountry'.");
				}
				else {
					newProfile.setBirthCountry(null);
					updatedAttributes.remove("BirthCountry");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getEmailAddressEdit())) {
				if (!StringUtil.isEqual(existingProfile.getEmailAddress(),newProfile.getEmailAddress())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'emailaddress'.");
				}
				else {
					newProfile.setEmailAddress(null);
					updatedAttributes.remove("EmailAddress");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getMobilPhoneNrEdit())) {
				if (!StringUtil.isEqual(existingProfile.getMobilPhoneNr(),newProfile.getMobilPhoneNr())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'mobilephonenr'.");
				}
				else {
					newProfile.setMobilPhoneNr(null);
					updatedAttributes.remove("MobilPhoneNr");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getLandlineNrEdit())) {
				if (!StringUtil.isEqual(existingProfile.getLandlineNr(),newProfile.getLandlineNr())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'landlinenr'.");
				}
				else {
					newProfile.setLandlineNr(null);
					updatedAttributes.remove("LandlineNr");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getPositionEdit())) {
				if (!StringUtil.isEqual(existingProfile.getPosition(),newProfile.getPosition())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'position'.");
				}
				else {
					newProfile.setPosition(null);
					updatedAttributes.remove("Position");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getDepartmentEdit())) {
				if (!StringUtil.isEqual(existingProfile.getDepartment(),newProfile.getDepartment())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'department'.");
				}
				else {
					newProfile.setDepartment(null);
					updatedAttributes.remove("Department");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getUpnEdit())) {
				if (!StringUtil.isEqual(existingProfile.getUserPrincipalName(),newProfile.getUserPrincipalName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'userPrincipalName'.");
				}
				else {
					newProfile.setUserPrincipalName(null);
					updatedAttributes.remove("upn");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getAdGuidEdit())) {
				if (!StringUtil.isEqual(existingProfile.getAdObjectGUID(),newProfile.getAdObjectGUID())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'AD object GUID'.");
				}
				else {
					newProfile.setAdObjectGUID(null);
					updatedAttributes.remove("adguid");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getAdSidEdit())) {
				if (!StringUtil.isEqual(existingProfile.getAdObjectSid(),newProfile.getAdObjectSid())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'AD object SID'.");
				}
				else {
					newProfile.setAdObjectSid(null);
					updatedAttributes.remove("adsid");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getCompanyNameEdit())) {
				if (!StringUtil.isEqual(existingProfile.getCompanyName(),newProfile.getCompanyName())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'companyname'.");
				}
				else {
					newProfile.setCompanyName(null);
					updatedAttributes.remove("CompanyName");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getSalutationEdit())) {
				if (!StringUtil.isEqual(existingProfile.getSalutation(),newProfile.getSalutation())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'salutation'.");
				}
				else {
					newProfile.setSalutation(null);
					updatedAttributes.remove("Salutation");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getMailSalutEdit())) {
				if (!StringUtil.isEqual(existingProfile.getMailSalutation(),newProfile.getMailSalutation())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'mailsalutation'.");
				}
				else {
					newProfile.setMailSalutation(null);
					updatedAttributes.remove("MailSalutation");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getAddress1Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAddress1(),newProfile.getAddress1())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'adress1'.");
				}
				else {
					newProfile.setAddress1(null);
					updatedAttributes.remove("Address1");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getAddress2Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAddress2(),newProfile.getAddress2())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'address2'.");
				}
				else {
					newProfile.setAddress2(null);
					updatedAttributes.remove("Address2");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getCoEdit())) {
				if (!StringUtil.isEqual(existingProfile.getCo(),newProfile.getCo())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'co'.");
				}
				else {
					newProfile.setCo(null);
					updatedAttributes.remove("Co");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getAttrAddition1Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAttrAddition1(),newProfile.getAttrAddition1())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'attraddition1'.");
				}
				else {
					newProfile.setAttrAddition1(null);
					updatedAttributes.remove("AttrAddition1");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getAttrAddition2Edit())) {
				if (!StringUtil.isEqual(existingProfile.getAttrAddition2(),newProfile.getAttrAddition2())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'attraddition2'.");
				}
				else {
					newProfile.setAttrAddition2(null);
					updatedAttributes.remove("AttrAddition2");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getCityEdit())) {
				if (!StringUtil.isEqual(existingProfile.getCity(),newProfile.getCity())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'city'.");
				}
				else {
					newProfile.setCity(null);
					updatedAttributes.remove("City");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getZipCodeEdit())) {
				if (!StringUtil.isEqual(existingProfile.getZipCode(),newProfile.getZipCode())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'zip code'.");
				}
				else {
					newProfile.setZipCode(null);
					updatedAttributes.remove("ZipCode");
				}
			}
			if (SoapUtils.isExactlyFalse(idProfileConf.getStateEdit())) {
				if (!StringUtil.isEqual(existingProfile.getState(),newProfile.getState())) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'state'.");
				}
				else {
					newProfile.setState(null);
					updatedAttributes.remove("State");
				}
			}
			// Country follows the language rule: it is compared ignoring case, and only when both
			// values are present.
			if (SoapUtils.isExactlyFalse(idProfileConf.getCountryEdit())) {
				final String country1 = existingProfile.getCountry();
				final String country2 = newProfile.getCountry();
					//user is not allowed to change the user profile country. Country cannot be edited.
				if (country1 != null && country2 != null && !country1.equalsIgnoreCase(country2)) {
					throw new RestException("Cannot update id profile of SecSignID '"+secSignId+"' because the user is not allowed to edit field 'country'.");
				}
				else {
					newProfile.setCountry(null);
						//the provided value is ignored.
					updatedAttributes.remove("Country");
				}
			}
		}
	}
	
	/**
	 * Marks the requested contact data of the user as verified. Each requested kind needs its own
	 * confirm permission. Only the requested flags are set in the update object, so the others
	 * keep their stored values.
	 */
	private final void confirmContactData(String secSignId, boolean verifyEmailAddress, boolean verifyMobilePhoneNumber, boolean verifyLanlineNumber, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
		StringBuilder confirmationTypeAccumulator = new StringBuilder();
		IdProfile updatedProfileData = new IdProfile();
		if (verifyEmailAddress) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			confirmationTypeAccumulator.append("e-mail address ");
			updatedProfileData.setEmailAddressVerifd(Boolean.TRUE);
		}
		if (verifyMobilePhoneNumber) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			confirmationTypeAccumulator.append("mobile phone number ");
			updatedProfileData.setMobilPhoneNrVerifd(Boolean.TRUE);
		}
		if (verifyLanlineNumber) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber", requestContext, connection)) {
				throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			confirmationTypeAccumulator.append("landline number ");
			updatedProfileData.setLandlineNrVerifd(Boolean.TRUE);
		}
		Logger.logInfo("Setting the " + confirmationTypeAccumulator + " as confirmed for SecSign ID  '" + secSignId + "'.");
		SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
		// The user is found by name in getOrgIdOrDefault, and the profile row is selected by its
		// userIdId.
		long secSignIdId = secSignIdBL.getUserIdIdForSecSignId(secSignId, getOrgIdOrDefault(), connection);
		IdProfileDao idProfileDao = new IdProfileDao(requestContext, getIdentityProvider());
		IdProfile updateConstraintProfile = new IdProfile();
		updateConstraintProfile.setUserIdId(secSignIdId);
		long rowsUpdated;
		try {
			rowsUpdated = idProfileDao.update(updatedProfileData, updateConstraintProfile, connection);
		} catch (BoException e) {
			Logger.logException(e);
			throw new RestException("Could not update the ID profile of the SecSign ID '" + secSignId + "': " + e.getMessage(), e);
		}
		// Exactly one profile row must change. A count of 0, for example when there is no profile
		// row, gives an error.
		if (1L != rowsUpdated) {
			throw new RestException("The update of the ID profile of the SecSign ID '" + secSignId + "' updated " + rowsUpdated
					+ " rows instead of 1.");
		}
	}
	
	
	/**
	 * Owners can change their own TOTP secret; others need the permission.
	 */
	private final void changeTotpSecret(String secSignId, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
		if (!secSignId.equalsIgnoreCase(permissionChecker.getUserName()) &&
			!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret", requestContext, connection)) {
			throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to update the TOTP shared secret.", 403);
		}
		updateTotpSecret(secSignId, requestContext, connection);
	}
	
	
	/**
	 * Sets, generates or clears the TOTP secret of an ID from request headers. A supplied or
	 * generated secret is stored Base64-encoded, and no secret clears the column. The update must
	 * change exactly one row.
	 */
	public void updateTotpSecret(String secSignId, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
		Logger.logInfo("Updating the TOTP shared secret of the SecSign ID '" + secSignId + "'.");
		byte[] totpSecretBytes = parseTotpSecret(secSignId);
		SecSignID existingSecSignID = getSecSignId(secSignId, true, requestContext, connection);
		SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
		SecSignID constraintSecrigSignID = new SecSignID();
		constraintSecrigSignID.setId(existingSecSignID.getId());
		SecSignID newSecSignID = new SecSignID();
		if (null == totpSecretBytes) {
			// without a secret the TOTP secret column is reset
			newSecSignID.setSelectedAttributes(new String[] {"totpSecret"});
		}
		else {
			newSecSignID.setTotpSecret(Base64Codec.encode(totpSecretBytes));
		}
		long rowsUpdated;
		try {
			rowsUpdated = secSignIdBL.updateObjectChecked(newSecSignID, constraintSecrigSignID, connection);
		} catch (BoException e) {
			Logger.logException(e);
			throw new RestException("Failed to update the shared TOTP secret of SecSignID '" + secSignId + "': " + e.getMessage(), 500, e);
		}
		if (1L != rowsUpdated) {
			throw new RestException("The update of the shared TOTP secret of SecSignID '" + secSignId
					+ "' changed " + rowsUpdated + " rows in the database instead of 1.", 500);
		}
	}
	
	/**
	 * Reads the secret from the totpsecrethex header, or generates one when generatetotpsecret is
	 * true. Both together give 500; neither gives null.
	 */
	private final byte[] parseTotpSecret(String secSignId) throws SecResultException {
		byte[] totpSecretBytes = null;
		boolean generateSecret = Boolean.parseBoolean(getHeaderValue(new String[] {"generatetotpsecret"}));
		String totpSecretHex = getHeaderValue(new String[] {"totpsecrethex"});
		if (StringUtil.isNotEmpty(totpSecretHex)) {
			Logger.logVerbose("Storing the supplied TOTP shared secret for the SecSign ID user " + secSignId);
			if (generateSecret) {
				throw new RestException(
						"Either a TOTP shared secret can be supplied or the server can be asked to generate one. Both at the same time is not possible.",
						500);
			}
			try {
				// The supplied text is tried as Base32 first and as hexadecimal second. The
				// standard Base32 alphabet has no 0, 1, 8 or 9, so a hex string using those
				// digits, like the example in the message below, can only be read as hex. Both 32
				// Base32 characters and 40 hex characters decode to 20 bytes.
				totpSecretBytes = new Base32Decoder().decode(totpSecretHex);
			} catch (IllegalArgumentException e) {
				Logger.logVerbose("The supplied TOTP shared secret for the SecSign ID user " + secSignId
						+ " is not in Base32 format. Will try hexadecimal format.");
				try {
					totpSecretBytes = HexUtil.fromHex(totpSecretHex);
				} catch (IllegalArgumentException e1) {
					throw new RestException("The supplied TOTP shared secret for new SecSign ID user " + secSignId
							+ " is neither in Base32 format nor a in hexadecimal format. Example for the expected format of an SHA-1 shared secret: 01349030F57C88F4DD2D1549B71D6C76948AC860.",
							500);
				}
			}
			// Only a 20-byte secret, the SHA-1 key size, or an empty one is accepted.
			if (totpSecretBytes.length != 20 && totpSecretBytes.length != 0) {
				throw new RestException("The supplied TOTP shared secret for the new SecSign ID user " + secSignId + " is "
						+ totpSecretBytes.length + " bytes long. It must be 20 bytes long for SHA-1.", 500);
			}
		}
		if (generateSecret) {
			Logger.logVerbose("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + secSignId);
			// A generated secret is 20 random bytes from the request context's random source.
			totpSecretBytes = new byte[20];
			RequestContext.getRandom().nextBytes(totpSecretBytes);
		}
		return totpSecretBytes;
	}
	
	@SuppressWarnings("unused")
	private final Map<String, Object> migrateSecSignIdFromRequest(String secSignId, RequestContext requestContext, Connection connection)
			throws SecResultException, SecSignerException, SQLException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection)) {
			throw new RestException("User '" + this.permissionChecker.getUserName() + "' is not allowed to migrate secsignid.", 403);
		}
		// The new name comes from the secsignid header.
		String newSecSignId = getHeaderValue(new String[] {"secsignid"});
		return migrateOrStoreShadow(secSignId, newSecSignId, requestContext, connection);
	}
	
	// Stores the migration in the shadow table when it needs approval, otherwise migrates directly.
	private final Map<String, Object> migrateOrStoreShadow(String oldSecSignId, String newSecSignId, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {
		// Both names are lower-cased before any lookup. With four-eyes active, the migration is
		// only recorded: the new name must not exist as an ID or be the target of another pending
		// migration, and a shadow with the migration flag and the new name is saved. Otherwise
		// migrateSecSignId runs at once with a null session org.
		oldSecSignId = oldSecSignId.toLowerCase();
		newSecSignId = newSecSignId.toLowerCase();
		if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", requestContext, connection)) {
			Logger.logTrace("Store secsign id migration of secsignid '" + oldSecSignId + "' in shadow database table.");
			SecSignID existingSecSignID = getSecSignId(oldSecSignId, requestContext, connection);
			SecSignID newSecSignID = getSecSignId(newSecSignId, false, requestContext, connection);
			if (newSecSignID != null) {
				throw new RestException("Cannot migrate SecSignID '" + oldSecSignId + "' to '" + newSecSignId + "' because another user already exists with the name '" + newSecSignId + "'.", 400);
			}
			SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao(requestContext, getIdentityProvider());
			SecSignIDShadow secSignIDShadowCriterias = new SecSignIDShadow();
			secSignIDShadowCriterias.setNewSecSignId(newSecSignId);
			long numOfShadowEntries = secSignIDShadowDao.countBo(secSignIDShadowCriterias, connection);
			if (numOfShadowEntries > 0L) {
				throw new RestException("Cannot migrate SecSignID '" + oldSecSignId + "' to '" + newSecSignId + "' because the new user name is already in use for another migration to be confirmed", 400);
			}
			SecSignIDShadow secSignIDShadow = secSignIDShadowDao.createShadow(existingSecSignID);
			secSignIDShadow.setShadowCreatedBy(getSessionUserIdId());
			secSignIDShadow.setShadowActionType(ActionType.ACTION_TYPE_2);
			secSignIDShadow.setShadowDateCreated(new Date());
			secSignIDShadow.setMigration(Boolean.TRUE);
			secSignIDShadow.setNewSecSignId(newSecSignId);
			try {
				secSignIDShadowDao.save(secSignIDShadow, connection);
			} catch (SQLIntegrityConstraintViolationException e) {
				Logger.logException(e);
				// A constraint violation means another migration or password reset for the ID is
				// pending, which is reported as 409.
				throw new RestException("Cannot migrate SecSignID '" + oldSecSignId
						+ "' because another migration or password reset needs to be confirmed first", 409);
			} catch (Exception e) {
				Logger.logException(e);
				throw internalError("Cannot store reset password in secsign id shadow table", e);
			}
			return new HashMap<String, Object>();
		}
		return migrateSecSignId(oldSecSignId, newSecSignId, getSessionUserIdId(), null, requestContext, connection);
	}

    /**
     * Moves a user's data to a new ID and locks the old one. The steps run in order: create the
     * new ID from the old profile; copy profile, person, contacts and ext data; carry over the
     * to-be-activated status and group memberships; lock the old ID irrevocably; clear its status
     * shadows; log a migration use.
     */
    protected Map<String, Object> migrateSecSignId(String oldUserName, String newUserName, Long sessionUserId, Long sessionOrgId,
                    RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException
    {
        Map<String, Object> result;
        
        // Names are compared ignoring case, and equal names give 400 before anything is created.
        if (oldUserName.equalsIgnoreCase(newUserName))
        {
            throw new SecResultException("Old and new SecSign ID username are equal. Cannot migrate SecSign ID.", 400);
        }
        UserIdService userIdService = new UserIdService(context, getIdentityProvider());
        SecSignID oldSecSignID = getSecSignId(oldUserName, context, conn);
        UserId oldUserId = userIdService.findUserId(oldSecSignID.getUserIdId(), conn);

        // The idProfile of the old user will be migrated and replace the created profile.
        IdProfileDao idProfileDao = new IdProfileDao(context, getIdentityProvider());
        IdProfile idProfile = idProfileDao.findByUserIdId(oldSecSignID.getUserIdId(), conn);

        String extGuid = null;
        byte[] totpSecret  = null;
        // No GUID and no TOTP secret are carried over to the new ID; the origin tag records the
        // old name.
        OriginTag origin = new OriginTag(SessionOrigin.OTHER, "Acme migration from: " + oldUserName);
        // Create migrated secsignid with default config values
        result = createSecSignIdWithProfile(newUserName, oldUserId.getOrgId(), totpSecret, idProfile, extGuid, origin, context, conn);


        // Migrate IdProfile
        SecSignID newSecSignID = getSecSignId(newUserName, context, conn);
        // Id and userIdId are cleared so that the update copies only the profile fields onto the
        // row selected by the new userIdId.
        idProfile.setId(null);
        idProfile.setUserIdId(null);
        IdProfile tempIdProfile = new IdProfile();
        tempIdProfile.setUserIdId(newSecSignID.getUserIdId());
        try
        {
            idProfileDao.update(idProfile, tempIdProfile, conn);
        }
        catch (BoException e)
        {
            Logger.logException(e);
            throw internalError("Cannot update profile of migrated secsign id", e);
        }

        // Delete old shadow ID profile
        IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao(context, getIdentityProvider());
        // Shadow rows are removed for the session org returned by getSessionOrgId, which may differ from
        // the old user's org used for creation.
        long deletedIdProfileShadowEntries = idProfileShadowDao.deleteByUserIdAndOrgId(oldSecSignID.getUserIdId(), getSessionOrgId(), conn);
        Logger.logTrace("Deleted " + deletedIdProfileShadowEntries + " user profile shadow entries.");


        // Migrate person data
        UserId newUserId = userIdService.findUserId(newSecSignID.getUserIdId(), conn);
        PersonDao personDao = new PersonDao(context, getIdentityProvider());
        Person oldPerson = personDao.getPersonWithContacts(conn, oldUserId.getPersonId(), false);
        // The old person's id is cleared so that its fields are copied onto the new person,
        // selected by id.
        oldPerson.setId(null);

        Person tempPerson = new Person();
        tempPerson.setId(newUserId.getPersonId());
        try
        {
            personDao.update(oldPerson, tempPerson, conn);
        }
        catch (BoException e)
        {
            Logger.logException(e);
            throw internalError("Cannot update person of migrated secsign id", e);
        }

        // Delete old shadow person
        PersonShadowManager personShadowManager = new PersonShadowManager(context, getIdentityProvider());
        long deletedPersonShadowEntries = personShadowManager.deleteShadowsForPerson(oldUserId.getPersonId(), getSessionOrgId(), conn);
        Logger.logTrace("Deleted " + deletedPersonShadowEntries + " user person shadow entries.");



        // Migrate contact(s)
        ContactBl contactBl = new ContactBl(context, getIdentityProvider());
        List<Contact> oldUserContacts = contactBl.getContactsByPersonId(oldUserId.getPersonId(), conn);
        // Contacts are replaced only when the old person has any. The new person's contacts are
        // deleted first, then each old contact is inserted under the new person with a fresh id.
        if (!oldUserContacts.isEmpty())
        {
            // Delete new contact
            Contact tempContact = new Contact();
            tempContact.setPersonId(newUserId.getPersonId());
            contactBl.delete(tempContact, conn);

            // Insert old contact
            for (Contact oldContact : oldUserContacts)
            {
                oldContact.setId((Long) null);
                oldContact.setPersonId(newUserId.getPersonId());
                try
                {
                    contactBl.insert(oldContact, conn);
                }
                catch (BoException e)
                {
                    Logger.logException(e);
                    throw internalError("Cannot insert new contact for migrated secsign id", e);
                }
            }
        }

        // Delete old shadow contact
        ContactShadowBl contactShadowBl = new ContactShadowBl(context, getIdentityProvider());
        long deletedShadowContacts = contactShadowBl.deleteByPerson(oldUserId.getPersonId(), getSessionOrgId(), conn);
        Logger.logTrace("Deleted " + deletedShadowContacts + " user contact shadow entries.");



        // Migrate other user data
        Long currentOrgId = getSessionOrgId();
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(context,  getIdentityProvider());
        ExtPersonDataDao dao = new ExtPersonDataDao(context,  getIdentityProvider());
        ExtPersonData entry = new ExtPersonData();
        entry.setPersonId(oldUserId.getPersonId());
        List<ExtPersonData> dataEntries = dao.findByExample(entry, conn);
        boolean backupFailed = false;
        // Each ext data entry is copied to the new person, and a failed copy stops the migration.
        // The old entry is then moved to a backup type named "Migration Backup: " plus the type
        // description, which is created when missing, and the original is deleted. Example: a
        // Department entry ends up as Migration Backup: Department on the old person.
        for (ExtPersonData ent : dataEntries)
        {
            try
            {
                dao.replaceContent(newUserId.getPersonId(), ent.getPersonDataTypeId(), new String[] { ent.getContent() }, currentOrgId, conn);
            }
            catch (BoException e)
            {
                Logger.logException(e);
                throw internalError("Cannot update ext person data with type '" + ent.getPersonDataTypeId() + "' of migrated secsign id", e);
            }

            try
            {
                // Make backup of old user data
                PersonDataType entType = personDataTypeDao.getById(ent.getPersonDataTypeId(), conn);
                String entryDescr = entType != null ? entType.getDescription() : null;
                // Without a stored description, the type id's built-in text form is used.
                if (entryDescr == null) { entryDescr = PersonDataType.getPersonDataTypeAsString(ent.getPersonDataTypeId().intValue()); }

                // Check if this type exist and create a new one if doesn't
                Long backupPersonDataTypeId = personDataTypeDao.findIdByDescription(conn, "Migration Backup: "+ entryDescr);
                if(backupPersonDataTypeId == null)
                {
                    PersonDataType backupEntry = new PersonDataType();
                    backupEntry.setDescription("Migration Backup: " + entryDescr);
                    backupEntry.setCreatedBy(this.getSessionUserIdId());
                    
                    personDataTypeDao.createType(backupEntry, currentOrgId, conn);
                    backupPersonDataTypeId = backupEntry.getId();
                }
                dao.replaceContent(ent.getPersonId(), backupPersonDataTypeId, new String[] {ent.getContent()}, currentOrgId, conn);


                // Delete old Data
                dao.delete(ent, conn);
            }
            catch (Exception e)
            {
                Logger.logError("Backup of ext person data type '" + ent.getDescription() + "' failed: "+ e.getMessage());
                Logger.logException(e);
                // A failed backup is only remembered here. After the loop, all remaining ext data
                // of the old person is deleted.
                backupFailed = true;
            }
        }

        // Delete old shadow ext person data
        ExtPersDatShadowDao extPersDatShadowDao = new ExtPersDatShadowDao(context, getIdentityProvider());
        long deletedExtPersDatShadowEntries = extPersDatShadowDao.deleteByPersonId(oldUserId.getPersonId(), getSessionOrgId(), conn);
        Logger.logTrace("Deleted " + deletedExtPersDatShadowEntries + " ext person data shadow entries.");

 
        // Delete old ext person data objects, if creation of backup for them has failed
        if (backupFailed)
        {
            Logger.logTrace("Backup of ext person data failed. Delete all ext person data entries of migrated SecSignID '" + oldUserName + "'.");
            entry = new ExtPersonData();
            entry.setPersonId(oldUserId.getPersonId());
            long deletedExtPersonData = dao.delete(entry, conn);
            Logger.logTrace("Deleted " + deletedExtPersonData + " ext person data entries.");
        }

        // If the old SecSignID has a status of type 6, set the new SecSignID to 'to be activated'
        UserStatusHistoryDao userStatusHistoryDao = new UserStatusHistoryDao(context, getIdentityProvider());
        // If the old user ever had status 6, the new user gets status 6 as well.
        if (userStatusHistoryDao.getLastUserStatusOfType(6, conn, oldUserId.getId()) != null)
        {
            changeUserStatus(newUserId.getId(), newSecSignID, null, 6, "Changed status to 'to be activated' because of migration", context, conn);
        }

        // Add new SecSignID to groups of old SecSignID
        UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());
        List<UserGroup> oldUserGroups  = userGroupDao.findByUserIdWithOptions(oldUserId.getId(), false, false, conn);
        // Memberships are copied one at a time. addUserToGroup skips unnamed and Anonymous groups
        // and ignores memberships that already exist.
        for (UserGroup group : oldUserGroups)
        {
            addUserToGroup(group, newUserId.getId(), context, conn);
        }


        // Lock SecSignId
        InetAddress originAddress = getClientAddress();
        String userAgentString = getRequest().getUserAgent();
        try
        {
            String logIndecent = "User '" + oldUserName + "' was migrated to new user '" + newUserName + "'.";
            // The old ID is locked with the given session user and org; migrateOrStoreShadow
            // passes a null org.
            getMobileAuthService().lockSecSignIdIrrevocably(oldSecSignID, logIndecent, sessionUserId, sessionOrgId, null, originAddress, userAgentString, true, conn);
        }
        catch (AuthSessionException e)
        {
            Logger.logException(e);
            throw internalError("Cannot lock SecSignID '" + oldUserName + "'", e);
        }
        // Delete Status Shadow
        UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(context, getIdentityProvider());
        long deletedUserStatusShadowEntries = userStatusShadowDao.deleteShadowsByUserIdAndOrg(oldSecSignID.getUserIdId(), getSessionOrgId(), conn);
        Logger.logTrace("Deleted " + deletedUserStatusShadowEntries + " user status shadow entries.");


        //log the migration of a SecSignId in statistics
        SecSignIdUseBL bl = new SecSignIdUseBL(context, null);
        SecSignIDUse secSignIdUse = new SecSignIDUse();
        secSignIdUse.setSecSignIdId(newSecSignID.getId());
        secSignIdUse.setSecSignIDUseTypeId(33L); //Use Type Migrated
        try
        {
            bl.insert(secSignIdUse, conn);
        }
        catch (Exception e)
        {
            throw internalError("Could not log the migration of a SecSignID in the database", e);
        }

        // Return the SecSignId data (name) of the newly created user.
        return result;
    }

    /**
     * A group of another org requires org access through the request context, otherwise 403.
     * Unnamed groups and the Anonymous group are skipped with a warning.
     */
    private final void addUserToGroup(UserGroup reference, Long userIdId, RequestContext context,
                                      Connection conn) throws SQLException, SecResultException, SecSignerException
    {
        // Get organization
        Long orgId = getSessionOrgId();
        if (!SoapUtils.equalsNullSafe(reference.getOrgId(), orgId))
        {
            // The user should be added to a group in another org. Only sessions that can access other orgs may do this.
            if (!context.hasOrgAccess(reference.getOrgId(), conn))
            {
                throw new SecResultException("User will be added to a group in another org. Usergroup org '" + reference.getOrgId() + "' and session org '" + orgId + "'.", 403);
            }
            Logger.logInfo("User will be added to a group in another org. Usergroup org '" + reference.getOrgId() + "' and session org '" + orgId + "'.");
        }
        
        if (reference.getName() == null)
        {
            Logger.logWarning("Found a group with no groupname. Group has ID :" + reference.getId());
            return;
        }

        // User cannot be inserted into the anonymous group.
        if (reference.getName().equalsIgnoreCase("Anonymous"))
        {
            Logger.logWarning("Cannot insert a user into the anonymous group, since this group represents users that are anonymous. Will skip the group.");
            return;
        }

        // Set the basic properties of the user role object
        UserRole role = new UserRole();
        role.setUserGroup(reference);
        role.setUserIdId(userIdId);

        UserRoleDao roleDao = new UserRoleDao(context, getIdentityProvider());
        try
        {
            roleDao.insert(role, conn);

        }
        catch (SQLException e)
        {
            // A unique violation means the user already belongs to the group and is ignored. Other
            // SQL errors propagate.
            if (roleDao.getDbAdapter().isUniqueViolationError(e))
            {
                // user is already member of current user group. Ignore and continue with next group.
                Logger.logInfo("UserID " + userIdId + " is already member of user group " + reference.getName());
                return;
            }
            throw e;
        }
        catch (BoException e)
        {
            Logger.logException(e);
            throw internalError("Cannot update user group membership of user.", e);
        }
    }


    private final Map<String, Object> listUsers(RequestContext context, Connection conn) throws SecResultException
    {
        // Needs the create permission. Creates one user from the secsignid and extguid parameters
        // in the session org, with a TOTP secret from the headers and a dashboard origin that
        // names the creator.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignId", context, conn))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create secsignid.", 403);
        }

        String userName = getFirstParamValue("secsignid");
        String extGuid = getFirstParamValue("extguid");
        byte[] totpSecret  = parseTotpSecret(userName);
        OriginTag origin = new OriginTag(SessionOrigin.DASHBOARD, "The user was created by: " + permissionChecker.getUserName());

        return createSecSignIdWithProfile(userName, this.getSessionOrgId(), totpSecret, null, extGuid, origin, context, conn);
    }

 
    // Create a new SecSignId
    private final Map<String, Object> deleteUserContact(Long currentOrgId, Long sysAdminUserGroupId,
                                                  RequestContext context, Connection conn) throws SecResultException, SQLException, SecSignerException
    {
        // Throw an exception if the user has no permission to create a new secsighn id (to the current org).
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", context, conn))
        {
            // Creating an admin user needs its own permission. A missing org falls back to the
            // session org.
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create secsignid and set the new secsign id as admin.", 403);
        }

        // The current organization should be used if no organization is given with the request.
        if(null == currentOrgId) { currentOrgId =  this.getSessionOrgId(); }

        // Check if user should be created in another organization
        boolean isAnotherOrg = !currentOrgId.equals(this.getSessionOrgId());
        // Throw an exception if the user has no permission to create a new secsighn id in the different organization.
        if(isAnotherOrg)
        {
            // A target org other than the session org needs an additional permission.
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg", context, conn))
            {
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create secsignid in another org and set the new secsign id as admin.", 403);
            }
        }

        // Creates the user, adds it to the given group and, for another org, to that org's
        // SysAdmin group. It then sets the login type when one is given, sets an initial password,
        // mails it, and activates the user.
        String userName = getFirstParamValue("secsignid");
        String extGuid = getFirstParamValue("extguid");

        byte[] totpSecret  = null;

        OriginTag origin = new OriginTag(SessionOrigin.OTHER, "User was created with a usergroup/userrole. (Acme)");

        Map<String, Object> result = createSecSignIdWithProfile(userName, currentOrgId, totpSecret, null, extGuid, origin, context, conn);

        Logger.logTrace("Update user '" + userName + "' and set characteristics for 'intern' users by assign to usergroup with ID '" + sysAdminUserGroupId + "'.");

        SecSignID secSignID = this.getSecSignId(userName, context, conn);
        UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());
        UserRoleDao userRoleDao = new UserRoleDao(context, getIdentityProvider());

        // Add user to a group (if applicable and this ID is given with request)
        if (null != sysAdminUserGroupId)
        {
            UserGroup sysAdminGroup;
            try
            {
                // The group must exist in the target org: a lookup failure gives 500 and no group
                // gives 400.
                sysAdminGroup  = userGroupDao.findByIdAndOrg(sysAdminUserGroupId, currentOrgId, conn);
            }
            catch (Exception e)
            {
                Logger.logException(e);
                throw new SecResultException("No usergroup found with id '" + sysAdminUserGroupId + "': " + e.getMessage(), 500, e);
            }

            if (sysAdminGroup == null)
            {
                throw new SecResultException("No usergroup found with id '" + sysAdminUserGroupId + "'.", 400);
            }

            // Logs and continues if the user is already member of the group.
            addUserToGroup(sysAdminGroup, secSignID.getUserIdId(), context, conn);
        }


        // Check if there is a 'SysAdmin' group in the given org.
        if(isAnotherOrg)
        {
            UserGroup sysAdminGroup;
            // A target org without a SysAdmin group gets one before the user is added to it.
            if (null == userGroupDao.findIdByName("SysAdmin", currentOrgId, conn))
            {
                Logger.logWarning("The org with ID '" + currentOrgId + "' does not have a SysAdmin usergroup. Create a new group.");
                // Create new group 'SysAdmin' in other org.
                sysAdminGroup = new UserGroup();
                sysAdminGroup.setOrgId(currentOrgId);
                sysAdminGroup.setName("SysAdmin");
                try
                {
                    userGroupDao.insert(sysAdminGroup, conn);
                }
                catch (BoException | SecSignerException | SQLException e)
                {
                    throw new SecResultException("Cannot create SysAdmin group in org with ID '" + currentOrgId + "': " + e.getMessage(), 500, e);
                }
            }

            // Add user to SysAdminGroup of the given org.
            try
            {
                userRoleDao.addUserToSysAdminGroup(secSignID.getUserIdId(), conn);
            }
            catch (SecSignerException | SQLException | BoException e)
            {
                throw new SecResultException("Cannot add user to SysAdmin group in org with ID '" + currentOrgId + "': " + e.getMessage(), 500, e);
            }
        }

        if (this.hasParameter("logintype") || this.hasParameter("userlogintype"))
        {
            updateLoginTypeValue(userName, context, conn);
        }

        SecSignIdBL secSignIdBl = new SecSignIdBL(context, getIdentityProvider());

        // In SecSignID Service the SysAdmin must set an initial password (generated in SS ID serv.) and
        // send this password to newly created SecSignID (by eMail).
        Logger.logTrace("User will be sent an email with generated password to activate user '" + secSignID + "'.");

        // A given newuserpwd is used as is; otherwise a password of policy type 2 is generated.
        // Neither is checked against the policy here.
        String initialPassword = getFirstParamValue("newuserpwd");

        // Generate a password if there's no password given with request
        if (StringUtil.isNotEmpty(initialPassword))
        {
            // A new password is given with the request. Set Password for the new SecSignID.
            // Do not check if the password is allowed.
        }
        else
        {
            // User admin hasn't given a password. Generate a new initial password for the new SecSignID.
            // Do not check if the generated password is allowed.
            initialPassword = generatePassword(userName, 2, getSessionOrgId(), conn);
        }

        // Set initial password for the new SecSignID if a password is in secsignid activation email.
        try
        {
            secSignIdBl.setInitialPassword(secSignID, initialPassword, conn);
        }
        catch (Exception e)
        {
            // Update password was not possible.
            Logger.logException(e);
            throw new SecResultException("The password cannot be updated for '" + userName + "' to sent an email: " +
                                         e.getMessage(), 500);
        }


        // Send activation email to user
        try
        {
            // The activation mail uses pattern 11 with the password. A mail failure is only logged
            // and recorded in the message log, so the user is still activated.
            EmailPatternUtils.create(11, currentOrgId)
                .addRecipient(secSignID)
                .addParameter("SECSIGNID", userName)
                .addParameter("USER_NAME", userName)
                .addParameter("USER_PASSWORD", initialPassword)
                .send(conn);
        }
        catch(Exception ex)
        {
            Logger.logExceptionWithMessage(ex, "Cannot send email to SecSign ID '" + userName + "': " + ex.getMessage());
            String errorMessage = "Cannot send email to SecSign ID '" + userName + "'. Wrong email address in users profile? (Original error message: " + ex.getMessage() + ").";
            logMessage(errorMessage);
        }

        // Activate the new SecSignID
        activateSecSignId(secSignID, isAnotherOrg, context, conn);

        return result;
    }

    // Create a new SecSignId with the given parameters
    private final Map<String, Object> createSecSignIdWithProfile(String secSignId,
                                                                  Long currentOrgId,
                                                                  byte[] totpSecret,
                                                                  IdProfile templateProfile,
                                                                  String extGuid,
                                                                  OriginTag origin,
                                                                  RequestContext ctx,
                                                                  Connection conn) throws SecResultException
    {
        // Creates one user and applies everything the request carries: profile, shipping address,
        // external ids, groups, password, restoration and the creation mail. Failures are turned
        // into result codes: JSON and auth service errors give 400, everything else 500.
        try
        {
            // The name must be non-empty and is stored lower-cased. A missing org falls back to
            // getOrgIdOrDefault.
            if (StringUtil.isNullOrEmpty(secSignId))
            {
                throw new SecResultException("Cannot create a SecSignID with empty username.", 400);
            }

            // Use lower case letters for the new user name.
            String newUserName = secSignId.toLowerCase();

            // Ensure that the lower case user name is not empty
            if (StringUtil.isNullOrEmpty(newUserName))
            {
                throw new SecResultException("Cannot create a SecSignID with empty username.", 400);
            }

            // Check if current org is set.
            if (null == currentOrgId)
            {
                Logger.logTrace("Org ID of new user is null. Get the session/hostname org ID.");
                currentOrgId = getOrgIdOrDefault();
            }

            // firstUser is decided before creation, from the counts of certificate users and
            // account admins. It later controls the reset flag and the mail rule.
            boolean firstUser = (countCertificateUsers(conn) < 1 && countAccountAdmins(conn) < 1);

            Logger.logInfo("Create" + (firstUser ? " the first" : "") + " secsign id with new name '" + newUserName +  "'.");

            // Get ID profile with default values.
            IdProfile newProfile = templateProfile;
            // Without a template, a default profile is created. The duplicate check runs against
            // the target org before anything is written.
            if (null == newProfile) { newProfile = createIdProfile((Collection<String>) null); }


            DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(ctx, getIdentityProvider());
            duplCheckConfDao.checkDuplicate(newProfile, null, currentOrgId, conn);

            // Create new SecSignID with profile
            boolean pendingFlag = false;
            Long creatorUserIdId = getSessionUserIdId();

            // The service creates the ID with the profile. The profile is then written again onto
            // the row of the new userIdId.
            getMobileAuthService().createSecSignId(newUserName, currentOrgId, newProfile, pendingFlag, totpSecret, false, extGuid, true, creatorUserIdId, origin, conn);

            Logger.logInfo("Created SecSign ID with username '" + newUserName +  "'.");

            Map<String, Object> result = new HashMap<>();
            result.put("secsignid", newUserName);

            // Get User ID record of newly created SecSignID.
            SecSignID secSignID = this.getSecSignId(newUserName, ctx, conn);

            // Set ID profile of newly created SecSignID
            IdProfileDao idProfileDao = new IdProfileDao(ctx, getIdentityProvider());
            IdProfile tempNewProfile = new IdProfile();
            tempNewProfile.setUserIdId(secSignID.getUserIdId());
            idProfileDao.update(newProfile, tempNewProfile, conn);

            // Create shipping address if given with request.
            JsonObject jsonObject = getRequest().getJsonBody();
            // A shipping address from the JSON body is stored only when address1, zip or city is
            // non-empty. An existing contact of ContactType.TYPE_2 is updated; otherwise a new one
            // is inserted. The country code is resolved to an id.
            if (jsonObject != null && jsonObject.hasKey("shippingaddress"))
            {
                JsonObject shippingAddress = jsonObject.getObject("shippingaddress");
                String co = shippingAddress.getString("co");
                String address1 = shippingAddress.getString("address1");
                String address2 = shippingAddress.getString("address2");
                String zip = shippingAddress.getString("zip");
                String city = shippingAddress.getString("city");
                String countryCode = shippingAddress.getString("country");

                if (StringUtil.isNotEmpty(address1) || StringUtil.isNotEmpty(zip) || StringUtil.isNotEmpty(city))
                {
                    UserIdService userIdService = new UserIdService(ctx, getIdentityProvider());

                    // Get person of newly created SecSign ID
                    Person newPerson = getPerson(secSignID.getUserIdId(), ctx, conn);


                    // Create contact for newly created SecSignID
                    ContactBl cBl = new ContactBl(ctx, getIdentityProvider());
                    Contact contact = newPerson.getContact(ContactType.TYPE_2);

                    if (contact == null)
                    {
                        contact = new Contact();
                        contact.setPerson(newPerson);
                        contact.setContactTypeId(ContactType.TYPE_2);
                    }

                    // Data from request body
                    contact.setCo(co);
                    contact.setAddress1(address1);
                    contact.setAddress2(address2);
                    contact.setZipCode(zip);
                    contact.setCity(city);

                    // Get ID of country
                    contact.setContactId(userIdService.getCountryId(countryCode, conn));

                    // Insert contact if it is a new contact or update the existing contact.
                    if (null == contact.getId())
                    {
                        cBl.insert(contact, conn);
                        Logger.logTrace("Inserted contact " + contact + " for SecSignID '" + newUserName + "'");
                    }
                    else
                    {
                        cBl.update(contact, conn);
                        Logger.logTrace("Updated contact " + contact + " for SecSignID '" + newUserName + "'");
                    }
                }
            }

            String extPersonId = getFirstParamValue("extpersonid");
            SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getIdentityProvider());
            // Each external id parameter is first imported and then written as the single value of
            // its type: 14 person id, 15 customer id, 16 eppn, 17 employee number.
            if (extPersonId != null)
            {
                importPersonData(secSignID.getUserIdId(), 14, new String[] { extPersonId }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 14, new String[] { extPersonId }, conn);
            }

            String extCustomerId = getFirstParamValue("extcustomerid");
            if (extCustomerId != null)
            {
                importPersonData(secSignID.getUserIdId(), 15, new String[] { extCustomerId }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 15, new String[] { extCustomerId }, conn);
            }

            String extEppnShibboleth = getFirstParamValue("exteppnshibboleth");
            if(extEppnShibboleth != null)
            {
                importPersonData(secSignID.getUserIdId(), 16, new String[] { extEppnShibboleth }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 16,new String[] { extEppnShibboleth }, conn);
            }

            String extEmployeeNo = getFirstParamValue("extemployeeno");
            if(extEmployeeNo != null)
            {
                importPersonData(secSignID.getUserIdId(), 17, new String[] { extEmployeeNo }, ctx, conn);
                secSignIdBl.updateExtPersonDataValues(newUserName, getOrgIdOrDefault(), 17,new String[] { extEmployeeNo }, conn);
            }

            // ADD usergroup to the newly created user
            if (this.hasParameter("groupsToAdd"))
            {
                // groupsToAdd values are trimmed and empty ones dropped; nothing is set when none
                // remain.
                List<String> groupsToAdd = Arrays.stream(getParameterValues("groupsToAdd"))
                                .map(String::trim)
                                .filter(StringUtil::isNotEmpty)
                                .collect(Collectors.toList());
                if(!groupsToAdd.isEmpty())
                {
                    setUserGroups(secSignID.getUserIdId(), groupsToAdd, true, ctx, conn);
                }
            }
            
            // ADD usergroups to the newly created user according to their loginMethods
            if(this.hasParameter("loginMethod"))
            {
                // Each loginMethod id adds the groups bound to that login type in the session org.
                List<String> groupsFromLoginTypes = new LinkedList<>();
                List<Long> loginMethod = getParamLongs("loginMethod");
                UserGroupLoginBl userGroupLoginBl = new UserGroupLoginBl(ctx);
                
                for(Long loginType : loginMethod)
                {
                    List<UserGroup> userGroups =  userGroupLoginBl.getUserGroupsByLoginType(getIdentityProvider(), getSessionOrgId(), conn, loginType);
                    for(UserGroup currUserGroup : userGroups)
                    {
                        groupsFromLoginTypes.add(currUserGroup.getName());
                    }
                }
                if(!groupsFromLoginTypes.isEmpty())
                {
                    super.setUserGroups(secSignID.getUserIdId(), groupsFromLoginTypes, true, ctx, conn);
                }
            }

            String newPassword = getFirstParamValue("newpwd");
            String generatePasswordStr = getFirstParamValue("generatepwd");
            boolean generatePassword = Boolean.parseBoolean(generatePasswordStr);
            boolean pwdMustBeChanged = false;
            int hashAlgorithm = 
                            2;
            
            // generatepwd=true without newpwd generates a password that must be changed later. Any
            // password must pass the policy, otherwise 400. After setPassword the login type
            // becomes 2.
            if (generatePassword && StringUtil.isNullOrEmpty(newPassword))
            {
                newPassword = generatePassword(newUserName, hashAlgorithm, currentOrgId, conn);
                pwdMustBeChanged = true;
            }
            
            if (StringUtil.isNotEmpty(newPassword))
            {
                // check if password is allowed and throw exception if it is not
                if(!getMobileAuthService().isPasswordAllowed(newPassword, null,  secSignID.getUserName(), secSignID.getUserIdId(), 2, getSessionOrgId(), conn))
                {
                    Logger.logTrace("The password for the new user '" + secSignID.getUserName() + "' is not allowed according to password policy. Creation will be aborted!");
                    throw new SecResultException("The password of the new user is not allowed according to the current Password-Policy!", 400);
                }
                
                setPassword(secSignID, newPassword, pwdMustBeChanged, hashAlgorithm, ctx, conn);
                
                try
                {
                    secSignIdBl.updateLoginType(secSignID, Integer.valueOf(2), conn);
                }
                catch (AuthSessionException e)
                {
                    // Update of the login type failed.
                    throw internalError("Cannot update login type of SecSignID '" + newUserName + "'", e);
                }
            }
            
            // Disable reset password flag for the first super admin account 
            if (firstUser && StringUtil.isNotEmpty(newPassword))
            {
                // For the first user with a password, the reset flag is cleared so the first admin
                // is not asked to change it. A failure is only logged.
                SecSignID toChangeResetPwdFlag = new SecSignID();
                toChangeResetPwdFlag.setUserIdId(secSignID.getUserIdId());
                
                SecSignID newSecSignID = new SecSignID();
                newSecSignID.setResetPassword(false);
                
                try
                {
                    secSignIdBl.updateObjectChecked(newSecSignID, toChangeResetPwdFlag, conn);
                }
                catch (Exception e)
                {
                    Logger.logExceptionWithMessage(e, "Failed to disable the password reset flag for the freshly created super admin.");
                }
            }
            
            UserConfig config = new UserConfigDao(ctx, getIdentityProvider()).findConfig(currentOrgId, conn);

            String restoreCode = getFirstParamValue("restorecode");
            // The first user gets the creation mail when the server setting says so. Later users
            // get it when the org configuration asks for it, or when there is a password and no
            // restore code; suppressmail=true turns it off. Example: a later user with newpwd and
            // no restore code gets the mail.
            boolean sendCreationMail = firstUser
                            ? ctx.getSettings().isUserActivationMailSend()
                            : SoapUtils.isExactlyTrue(config.getSendCreatedMail())
                                    || (StringUtil.isNullOrEmpty(restoreCode) && !StringUtil.isNullOrEmpty(newPassword));
            if (!firstUser && hasParameter("suppressmail") && Boolean.parseBoolean(getFirstParamValue("suppressmail")))
            {
                sendCreationMail = false;
            }
            
            boolean hasEmailAddress = !StringUtil.isNullOrEmpty(newProfile.getEmailAddress());
            
            // Restoration is enabled when the configuration asks for it, a restore code is given,
            // or the profile has an email. The restoration result, including the details and the
            // restore code, is merged into the result.
            if (SoapUtils.isExactlyTrue(config.getActivateRestoratn())
                    || !StringUtil.isNullOrEmpty(restoreCode)
                    || hasEmailAddress)
            {
                String reason = "";
                if (SoapUtils.isExactlyTrue(config.getActivateRestoratn()))
                {
                    reason = " because automatically activation restoration is enabled by user config for org '" + config.getOrgId() + "'.";
                }
                else if (newProfile.getEmailAddress() != null)
                {
                    reason = " because an email address (" + newProfile.getEmailAddress() + ") is found in user profile.";
                }
                Logger.logInfo("Activating Restoration and Updating ID Profile for " + newUserName + reason);
                // Automatically activate restoration
                result.putAll(applyRestoration(secSignID, newProfile.getEmailAddress(), restoreCode, true, false, true, ctx, conn));
            }

            // Send the creation email if enabled and the profile has an email address
            if (sendCreationMail && StringUtil.isNotEmpty(newProfile.getEmailAddress()))
            {
                // Create a user OTP and create a new one if it is already used.
                // This may happen for users that are created simultaneously by different SysAdmins.
                String userOtp = ""; // temporal initialization
                boolean userOtpCreated =  false;
                UserIdOtpDao userIdOtpDao = new UserIdOtpDao(ctx, getIdentityProvider());
                String newUserEmailAddress = null; // temporal initialization
                // The OTP is 21 random bytes, Base64-encoded to 28 characters. The loop draws new
                // ones until saveOtpIfUnused accepts one; the OTP becomes a parameter of the login
                // URL in the mail.
                while(!userOtpCreated)
                {
                    int nonceLen = 21;
                    byte[] nonce = OidcTokenManager.generateRandomBytes(nonceLen);
                    userOtp = Base64Codec.encode(nonce);
                    // Get email address of the new SecSignID
                    newUserEmailAddress = new SecSignIdBL(ctx, getIdentityProvider()).getEmailAddress(secSignID, conn);
                    userOtpCreated = userIdOtpDao.saveOtpIfUnused(userOtp, secSignID.getUserIdId(),
                            Long.valueOf(1L), currentOrgId, newUserEmailAddress, null, conn);
                }

                Map<String, String> mailingTags = new HashMap<>();
                mailingTags.put("SECSIGNID", newUserName);
                mailingTags.put("USER_NAME", newUserName);
                mailingTags.put("USER_PASSWORD",  newPassword);
                // Set URL of the ID Server

                mailingTags.put("ID_SERVER_SERVICE_NAME", getServiceName(getOrgIdOrDefault(), conn));
                mailingTags.put("ID_SERVER_URL", UrlBuilder.forOrg(getSessionOrgId())
                                                                .appendPath(DashboardRequests.loginPath())
                                                                .addParam("otp", userOtp)
                                                                .build());

                try
                {
                    EmailPatternUtils.create(9, currentOrgId)
                                    .addRecipient(secSignID)
                                    .addParameters(mailingTags)
                                    .send(conn);
                }
                catch(Exception ex)
                {
                    // A mail failure is logged and recorded in the message log; the creation
                    // itself still succeeds.
                    Logger.logExceptionWithMessage(ex, "Cannot send email to SecSign ID '" + newUserName + "': " + ex.getMessage());
                    String errorMessage = "Cannot send email to SecSign ID '" + newUserName + "'. Wrong email address in users profile? (Original error message: " + ex.getMessage() + ").";
                    logMessage(errorMessage);
                }
            }

            Logger.logInfo("Successfully created the SecSign ID '"+ newUserName +"'.");

            // Return the SecSignId data (name) of the newly created user.
            return result;
        }
        catch (JsonException e)
        {
            Logger.logException(e);
            throw new SecResultException("SecSign ID shall be created but posted json data could not be parsed: " + e.getMessage(), 400);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            int statusCode = (e instanceof AuthSessionException) ? 400 : 500;
            throw new SecResultException("SecSign ID cannot be created: " + e.getMessage(), statusCode);
        }
    }



    /**
     * This method creates the first SecSign id on the server
     *
     * @param ctx request context of the current service call
     * @param conn db datatbase connection
     * @return a map with the name of the new secsign id
     * @throws SecSignerException
     * @throws SQLException
     * @throws SecResultException
     */
    private final Map<String, Object> createFirstSecSignId(RequestContext ctx,
                                                           Connection conn) throws SecResultException, SQLException,
                                                                            SecSignerException
    {
        // Return the secsignid of the newly created user.
        // secsignid provided initially as parameter

        String userName = getFirstParamValue("secsignid");
        // Creates the first ID in getOrgIdOrDefault without a template profile. When the logintype
        // parameter is given, the login type is set afterwards. A result exception first clears
        // the number counts of SecSignWebRequest, then propagates.
        String extGuid = getFirstParamValue("extguid");

        try
        {
            Map<String, Object> result = createSecSignIdWithProfile(userName, getOrgIdOrDefault(), null, null , extGuid, new OriginTag(SessionOrigin.OTHER, "First user in SecSign ID server"), ctx, conn);
            // Set the default login type for the SecSignID
            if (this.hasParameter("logintype"))
            {
                updateLoginTypeValue(userName, ctx, conn);
            }
            
            return result;
        }
        catch (SecResultException e)
        {
            // Clear leftovers when the creation of the secsignid fails
            SecSignWebRequest.clearNumberCounts();
            throw e;
        }
    }

	/*
 * REST-Interface for SecSignID operations
 */

    /** Keys of the detail sections. */
    private static final String[] DETAIL_KEYS = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard",
            "password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics",
            "history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages",
            "usercontingent", "dltgraceperiod"};

    /// Overrides
    ///////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
	@Override
    protected StringBuilder renderList() {
        // Renders the list page from the map built by getUserList. The create dialogs, list
        // dialogs and list pattern come first, then a header, one row per user entry, and the end
        // pattern.
        StringBuilder html = new StringBuilder();

        html.append(getPatternText("pattern/pattern_secsignid_create_admin_secsignid.html"));
		html.append(getPatternText("pattern/pattern_secsignid_create_secsignid.html"));
        html.append(getPatternText("pattern/pattern_secsignid_list_dialogs.html"));

        // load list view
        html.append(getPatternText("pattern/pattern_secsignid_list.html"));

        // replace the tags
        Map<String, String> params = toParams(null);
        // overallResultCount is present only when getUserList added paging entries; otherwise the
        // meta placeholder shows 0.
        Object value = result.get("overallResultCount");
        if (value == null) {
            params.put("%meta%", "0");
        }
        else {
            params.put("%meta%", String.valueOf(value));
        }
        putUserConfig(params, userConfig);

        Map<String, String> lParams = toParams(null);
        lParams.put("%listpattern%", getRequestName().toLowerCase());
        lParams.put("%name-pattern%", "");

        Map<String, String> filterParams = new HashMap<>();
        filterParams.put("%statusvalue%", "0");
        filterParams.put("%datefrom%", "");
        filterParams.put("%dateuntil%", "");

        if (hasParameter("status")) {
            filterParams.put("%statusvalue%", getFirstParamValue(new String[] { "status" }));
        }

        if (hasParameter("datefrom")) {
            filterParams.put("%datefrom%", getFirstParamValue(new String[] { "datefrom" }));
        }

        if (hasParameter("dateuntil")) {
            filterParams.put("%dateuntil%", getFirstParamValue(new String[] { "dateuntil" }));
        }

        if (hasParameter("name")) {
            // The characters <, >, /, ' and " are stripped from the name before it is echoed into
            // the template.
            lParams.put("%name-pattern%", getFirstParamValue(new String[] { "name" }).replaceAll("[<>/'\"]", ""));
        }

        putParams(lParams, result);

        lParams.put("%block-secsignid-value%", String.valueOf(result.get("blockSecSignID")));
        lParams.put("%unblock-secsignid-value%", String.valueOf(result.get("unblockSecSignID")));

        // build rows
        html.append(getPatternText("pattern/pattern_listview_start.html"));
        html.append(getPatternText("pattern/pattern_secsignid_listhead.html"));

        // With an empty result the empty-list pattern is shown. Paging entries alone make the
        // result non-empty.
        if (result.isEmpty()) {
            html.append(getPatternText("pattern/pattern_listview_empty.html"));
            StringUtil.replaceKeysEscaped(html, params);
        }
        else {
            StringUtil.replaceKeysEscaped(html, params);

            List<String> keys = new ArrayList<>(result.keySet());
            final StringBuilder row = getPatternText("pattern/pattern_secsignid_listitem.html");
            
            for (String key : keys) {
                Object obj = result.get(key);
                // Only HashMap values are user entries; the paging counts and permission flags
                // stored beside them are skipped.
                if (obj instanceof HashMap) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    String secSignId = (String) map.get("name");
                    Map<String, String> innerParams = toParams((Map<String, Object>) map.get("idprofile"));
                    innerParams.put("%secsignid%", secSignId);
                    innerParams.put("%details_url%", getResourcePath() + "/" + StringUtil.urlEncodeUtf8(secSignId));
                    innerParams.put("%itemresturl%", getResourcePath() + "/" + (StringUtil.urlEncodeUtf8(secSignId)));
                    Map<String, Object> statusMap = (Map<String, Object>) map.get("status");
                    putParams(innerParams, statusMap);
                    // A row is flagged as having a pending change when either the status shadow or
                    // the ID shadow was attached by getUserList.
                    innerParams.put("%shadowuserstatus%", Boolean.toString(statusMap.get("shadow") != null || map.get("shadow") != null));

                    final StringBuilder item = new StringBuilder(row);
                    StringUtil.replaceKeysEscaped(item, innerParams);
                    html.append(item);
                }
            }
        }

        html.append(getPatternText("pattern/pattern_listview_end.html"));
        // lParams are substituted with replaceKeysWithFlag and its false flag, unlike the escaped
        // substitutions used for the user data.
        StringUtil.replaceKeysWithFlag(html, lParams, false);
        StringUtil.replaceKeysEscaped(html, filterParams);

        return html;
    }

    /**
     * Renders the detail page of the single user in result. Each section's template is filled from
     * its section map, or left empty when idProfileConf hides the section or the data is missing.
     * The sections are appended in the configured order and then filled with status and profile
     * placeholders.
     */
    @SuppressWarnings("unchecked")
	@Override
    protected StringBuilder renderDetails() {
        StringBuilder html = getPatternText("pattern/pattern_secsignid_details_functions.html").append(getPatternText("pattern/pattern_secsignid_details.html"));
        final HashMap<String, String>	functionsMap = new HashMap<>();
        putUserConfig(functionsMap, userConfig);

        List<String> keys = new ArrayList<>(result.keySet());

        // get the details
        Object obj;
        Map currentMap;
        Map<String, String> innerMap;
        StringBuilder item;

        if (keys.isEmpty()) {
            return html;
        }

        List<Object> allValues = new ArrayList<>(result.values());
        // The first key is the user name and its value the section map that getSecSignIdDetails
        // produced.
        String secSignId = keys.get(0);

        // get first element (identified by id)
        obj = allValues.get(0);

        if (!(obj instanceof Map)) {
            return html;
        }

        Map<String, Object> map = (Map<String, Object>) obj;
        Map<?, ?> secSignID = (Map<?, ?>) map.get("secsignid");
        Map<?, ?> secSignIDshadow = (Map<?, ?>) (secSignID != null ? secSignID.get("shadow") : null);
        Map<?, ?> userStatus = (Map<?, ?>) map.get("status");
        Map<?, ?> idProfile = (Map<?, ?>) map.get("idprofile");
        Map<?, ?> idProfileShadow = (Map<?, ?>) (idProfile != null ? idProfile.get("shadow") : null);
        Map<?, ?> extUserData = (Map<?, ?>) map.get("extdata");
        Map<?, ?> extPersData = (Map<?, ?>) map.get("extguidmap");
        // Pending password reset, test account and BBS export changes are read from the shadow
        // maps attached to the secsignid and idprofile sections.
        boolean shadowPassword = secSignIDshadow != null && Boolean.TRUE.equals(secSignIDshadow.get("resetpassword"));
        boolean shadowSecSignID = secSignIDshadow != null && Boolean.TRUE.equals(secSignIDshadow.get("istestaccount"));
        boolean shadowBBSExport = idProfileShadow != null && (ActionType.ACTION_TYPE_3.equals(idProfileShadow.get("shadowactiontype")));

        // generate the individual sections with the data
        Map<String, String> lItemData = toParams(userStatus);

        // Add a flag to indicate that the selected SecSign ID has a shadow status.
        boolean shadowUserStatus = userStatus != null && userStatus.get("shadow") != null;
        // The flag and the shadow's status type id let the template mark a pending status change.
        lItemData.put("%shadowuserstatus%", Boolean.toString(shadowUserStatus));

        // Add the status typeid of the status shadow.
        if (shadowUserStatus) {
            lItemData.put("%shadowuserstatustypeid%", String.valueOf(((Map<?, ?>) userStatus.get("shadow")).get("statustypeid")));
        }
        else {
            lItemData.put("%shadowuserstatustypeid%", "");
        }

        lItemData.put("%shadowsecsignid%", Boolean.toString(shadowSecSignID));
        putParams(lItemData, idProfile);
        lItemData.putAll(functionsMap);

        // Without a configuration a default for the session org is used, so every show flag below
        // can be read.
        if (idProfileConf==null) {
        	idProfileConf = IdProfileConfDao.createDefault(getSessionOrgId());
        }
        
        // generate profile data list
        if (!idProfileConf.getShowProfileData()) {
        	// A hidden or missing section becomes an empty builder rather than null, so the
        	// ordering step below can append it without checks.
        	item = new StringBuilder();
		} else {
		    if (idProfile == null) {
		        item = new StringBuilder();
		    }
		    else {
		        innerMap = toParams(idProfile);
		
		        // email verified
		        Boolean emailverified = (Boolean) idProfile.get("emailverified");
		        innerMap.put("%emailverified%", Boolean.toString(Boolean.TRUE.equals(emailverified)));
		        innerMap.put("%shadowprofile%", Boolean.toString(idProfile.get("shadow") != null));
		        innerMap.putAll(selectParams(extUserData,	new String[] { "extpersonid", "extcustomerid" }));
		
		        item = getPatternText("pattern/pattern_details_idprofile_dialog.html");
		        item.append(getPatternText("pattern/pattern_details_idprofile_item.html"));
		        StringUtil.replaceKeysEscaped(item, innerMap);
		    }
		}
        
        StringBuilder persondata;
        if(!idProfileConf.getShowPersonData()) {
        	persondata = new StringBuilder();
        }
        else { 
        	currentMap = (Map<String, String>) map.get("person");
	        persondata = (currentMap == null) ? new StringBuilder() : renderPerson(currentMap, true, ContactType.TYPE_2);
        }

	    // generate device list
	    StringBuilder deviceList;
	    if(!idProfileConf.getShowDevices()) {
	    	deviceList = new StringBuilder();
	    }
	    else {
		    currentMap = (Map<String, String>) map.get("devices");
		    if (currentMap == null) {
		        deviceList = new StringBuilder();
		    }
		    else {
		        deviceList = renderDevices(currentMap);	        	
		
		        innerMap = new HashMap<>();
		        innerMap.put("%block-mob-device-value%", Boolean.toString(this.blockMobDevice));
		        innerMap.put("%unblock-mob-device-value%", Boolean.toString(this.canChangeDeviceUnblock));
		        StringUtil.replaceKeysEscaped(deviceList, innerMap);
		    }
	    }
		    
	    StringBuilder userContingent;
	    if (!this.userConfig.getEnableUserContngnt()) {
	    	userContingent = new StringBuilder();
	    }
    	else {
	        currentMap = (Map<String, String>) map.get("usercontingent");
	        if (currentMap == null) {
	        	userContingent = new StringBuilder();
	        }
	        else {
	        	userContingent = this.renderUserContingent(currentMap);
	        }
    	}

		// statistics / history section (optional)
        StringBuilder statisticsList;
        if(!idProfileConf.getShowHistory()) {
        	statisticsList = new StringBuilder();
        }
        else {
	        currentMap = (Map<String, String>) map.get("statistics");
	        if (currentMap == null) {
	            statisticsList = new StringBuilder();
	        }
	        else {
	            statisticsList = getPatternText("pattern/pattern_details_statistics_history.html");
	            statisticsList.append(getPatternText("pattern/pattern_details_statistics_item.html"));
	
	            innerMap = toParams(secSignID);
	            putParams(innerMap, currentMap);
	            putParams(innerMap, userStatus);
	
	            StringUtil.replaceKeysEscaped(statisticsList, innerMap);
	        }
	    }

	    // restoration section (optional)
	    StringBuilder restorationList;
	    if(!idProfileConf.getShowRestoration()) {
	    	restorationList = new StringBuilder();
	    }
	    else {
	        currentMap = (Map<String, String>) map.get("restoration");
	        if (currentMap == null) {
	            restorationList = new StringBuilder();
	        }
	        else {
	            restorationList = getPatternText("pattern/pattern_details_restoration_item.html");
	
	            innerMap = toParams(currentMap);
	            putParams(innerMap, secSignID);
	            putParams(innerMap, idProfile);
	
	            StringUtil.replaceKeysEscaped(restorationList, innerMap);
	        }
	    }
	    
	    String userGroupName = permissionChecker.getUserGroupName();
	    boolean isSuperAdmin = permissionChecker.isSuperAdmin();
	    boolean isOrgAdmin = permissionChecker.isOrgAdmin();
	    boolean isSuperOrOrgAdmin = false;
	    // A caller with a user group name, or who is a super or org admin, counts as an admin
	    // here.
	    if(userGroupName != null || isSuperAdmin == true || isOrgAdmin == true) {
	    	isSuperOrOrgAdmin = true;
	    }
	    
		// password section (optional)
        StringBuilder pwdList;
        // The password section is left out when the configuration hides it, when the password
        // section was not selected, or when an admin in that sense is not a system admin.
        if(!idProfileConf.getShowPassword() || useInfoParam("password")==false || (isSuperOrOrgAdmin && !this.accessGranted)) {
        	pwdList = new StringBuilder();
        }
        else {
	        pwdList = getPatternText("pattern/pattern_details_password_item.html");
	        Map<String, String> pwdParams = toParams(secSignID);
	
	        pwdParams.put("%shadowpassword%", Boolean.toString(shadowPassword));
	        pwdParams.put("%shadowbbsexport%", Boolean.toString(shadowBBSExport));
	        putParams(pwdParams, (Map<String, String>) map.get("bbs"));
	        putParams(pwdParams, (Map<String, String>) map.get("password"));
	        putParams(pwdParams, idProfile);
	
	        // notify the admin when the password belongs to another user
	        if (secSignID != null) {
	            Long useridid = (Long) secSignID.get("useridid");
	            Long secSignerUserId = permissionChecker.getCurrentUser().getId();
	            // The admin notice is true when a system admin views an ID whose userIdId differs
	            // from the current user's id.
	            Map<String, Object> params = Collections.singletonMap("admin-notice-for-pwdchange", (Object) (this.accessGranted && !secSignerUserId.equals(useridid)));
	            putParams(pwdParams, params);
	        }
	
	        StringUtil.replaceKeysEscaped(pwdList, pwdParams);
        }
        
        // totpindetails section (optional)
        StringBuilder totpList;
        if(!idProfileConf.getShowTOTPInDetails()) {
        	totpList = new StringBuilder();
        }
        else {
	        currentMap = (Map<String, String>) map.get("totp");
	        if (currentMap == null) {
	            totpList = new StringBuilder();
	        }
	        else {
	            totpList = getPatternText("pattern/pattern_details_totp_item.html");
	
	            innerMap = toParams(currentMap);
	            putParams(innerMap, secSignID);
	
	            StringUtil.replaceKeysEscaped(totpList, innerMap);
	        }
		}
        
        // fidoindetails section (optional)
        StringBuilder fidoList;
        if(!idProfileConf.getShowFidoInDetails()) {
			fidoList = new StringBuilder();
        }
        else {
	        // load snippet
        	if(useInfoParam("fido")==false) {
            	fidoList = new StringBuilder();
        	} else {
		        final StringBuilder itemSnippet = getPatternText("pattern/pattern_details_fido_item.html");
		        final Map<String, String> allTags = new HashMap<>();
		        allTags.put("%secsignid%", secSignId);
		        StringUtil.replaceKeysEscaped(itemSnippet, allTags);
		        fidoList = itemSnippet;
        	}
        }

        // smartcard section (optional)
        StringBuilder smartcardList;
        if(!idProfileConf.getShowSmartcard()) {
			smartcardList = new StringBuilder();
        }
        else {
	        // load snippet
        	if(useInfoParam("smartcard")==false) {
        		smartcardList = new StringBuilder();
        	} else {
		        final StringBuilder itemSnippet = getPatternText("pattern/pattern_details_smartcard_item.html");
		        final Map<String, String> allTags = new HashMap<>();
		        allTags.put("%secsignid%", secSignId);
		        StringUtil.replaceKeysEscaped(itemSnippet, allTags);
		        smartcardList = itemSnippet;
        	}
        }
        
        // sigimages section (optional)
        StringBuilder sigannotimagesList;
        if(!idProfileConf.getShowSigImages()) {
			sigannotimagesList = new StringBuilder();
        }
        else {
	        // load snippet
	        if(useInfoParam("sigimages")==false) {
	        	sigannotimagesList = new StringBuilder();
	        } else {
		        final StringBuilder itemSnippet = getPatternText("pattern/pattern_details_sig_annot_images_item.html");
		        sigannotimagesList = itemSnippet;
	        }
        }

        // timestampquota section (optional)
        StringBuilder timestampquotaList;
        if(!idProfileConf.getShowTSPQuota()) {
        	timestampquotaList = new StringBuilder();
        } else {
	        if(useInfoParam("timestampquota")==false) {
		    	timestampquotaList = new StringBuilder();
	        } else {
		        // load snippet
		        final StringBuilder itemSnippet = getPatternText("pattern/pattern_details_timestampquota_item.html");
		
		        final Map<String, String> allTags = new HashMap<>();
		
		        allTags.put("%secsignid%", secSignId);
		
		        StringUtil.replaceKeysEscaped(itemSnippet, allTags);
		        timestampquotaList = itemSnippet;
	        }
        }

        // extended person data section (optional)
        StringBuilder extendedPersonData;

		if (!idProfileConf.getShowExtPersonData()) {
			extendedPersonData = new StringBuilder();
		} else {
			if (extUserData == null) {
				extendedPersonData = new StringBuilder();
			} else {
				final StringBuilder itemSnippet = getPatternText("pattern/pattern_details_externguid_item.html");
				
				Map<String, String> combinedExtPersonData = selectParams(extUserData, extPersonFieldTypes.keySet().toArray(new String[0]));
				StringUtil.replaceKeysEscaped(itemSnippet, combinedExtPersonData);

				// load the map of the extended external guids
				Map<String, String> extGuidsMap = selectParams(extPersData, new String[] { "extguids" });
				StringUtil.replaceKeysWithFlag(itemSnippet, extGuidsMap, false);
				
				extendedPersonData = itemSnippet;
			}

		}
		
		// extened data section (optional)
		StringBuilder extendedData;
		if(!idProfileConf.getShowExtendedData()) {
			extendedData = new StringBuilder();
		} else {
			if (extUserData == null) {
				extendedData = new StringBuilder();
			}
			else {
				Map<String, Object> extPersDataMap = (Map<String, Object>) extUserData.get("extpersondata");
				extendedData = this.renderExtData(extPersDataMap);
			}			
		}

		// remsigaccounts section (optional)
		StringBuilder remSigAccntsList;
		if(!idProfileConf.getShowRemSigAccnts()) {
			remSigAccntsList = new StringBuilder();
		} else {
			currentMap = (Map<String, String>) map.get("remsigaccounts");
	        if (currentMap == null) {
	        	remSigAccntsList = new StringBuilder();
	        } else {
		        remSigAccntsList = this.renderRemSigAccounts(currentMap);
		        innerMap = toParams(secSignID);
		        StringUtil.replaceKeysEscaped(remSigAccntsList, innerMap);
	        }
		}

		// user groups section (optional)
		StringBuilder userGroupsList;
		if(!idProfileConf.getShowUserGroups()) {
			userGroupsList = new StringBuilder();
		} else {
			currentMap = (Map<String, String>) map.get("groups");
	        if (currentMap == null) {
	        	userGroupsList = new StringBuilder();
	        } else {
	        	userGroupsList = PatternHtmlBuilder.renderUserGroups(this, currentMap);
	        }
		}

		// userstatusbar section (optional)
		StringBuilder userStatusBar;
		if(!idProfileConf.getShowUserStatusBar()) {
			userStatusBar = new StringBuilder();
		} else {
			userStatusBar = getPatternText("pattern/pattern_details_userstatusbar_item.html");
		}
		
		// userstatus section (optional)
		StringBuilder userStatus_;
		if(!idProfileConf.getShowUserStatus()) {
			userStatus_ = new StringBuilder();
		} else {
			if (userStatus == null) {
				userStatus_ = new StringBuilder();
		    } else {
		    	userStatus_ = renderItem((Map<String, Object>) userStatus, "details_userstatus", false);
		    	innerMap = toParams(secSignID);
		    	StringUtil.replaceKeysEscaped(userStatus_, innerMap);			
		    }
		}

        // usercerts section (optional)
        StringBuilder certList;
        if (!idProfileConf.getShowCertificates()) {
        	certList = new StringBuilder();
        } else {
	        currentMap = (Map<String, String>) map.get("certificate");
	        certList = PatternHtmlBuilder.renderCerts(this, currentMap);
        }
        
		// dltgraceperio section (optional)
        StringBuilder dltgraceperiodList;
        if(!idProfileConf.getShowDltGracePerio()) {
        	dltgraceperiodList = new StringBuilder();
        } else {
	        currentMap = (Map<String, String>) map.get("dltgraceperiod");
	        if (currentMap == null) {
	        	dltgraceperiodList = new StringBuilder();
	        } 
	        else {
	        	dltgraceperiodList = getPatternText("pattern/pattern_details_dltgraceperiod_item.html");
	
	        	innerMap = toParams(currentMap);
	        	innerMap.put("%shadowdltgraceperiod%", Boolean.toString(currentMap.get("shadow") != null));
	            putParams(innerMap, secSignID);
	            
	        	StringUtil.replaceKeysEscaped(dltgraceperiodList, innerMap);	
	        }
		}

        Map<String, StringBuilder> idProfileTabItems = new HashMap<>();
        idProfileTabItems.put("profiledata", item);
        idProfileTabItems.put("persondata", persondata);
        idProfileTabItems.put("devices", deviceList);
        idProfileTabItems.put("usercontingent", userContingent);
        idProfileTabItems.put("restoration", restorationList);
        idProfileTabItems.put("password", pwdList);
        idProfileTabItems.put("totpindetails", totpList);
        idProfileTabItems.put("fidoindetails", fidoList);
        idProfileTabItems.put("smartcard", smartcardList);
        idProfileTabItems.put("tspquota", timestampquotaList);
        idProfileTabItems.put("extpersondata", extendedPersonData);
        idProfileTabItems.put("extendeddata", extendedData);
        idProfileTabItems.put("remsigaccnts", remSigAccntsList);
        idProfileTabItems.put("history", statisticsList);
        idProfileTabItems.put("userstatus", userStatus_);
        idProfileTabItems.put("userstatusbar", userStatusBar);
        idProfileTabItems.put("usergroups", userGroupsList);
        idProfileTabItems.put("certificates", certList);
        idProfileTabItems.put("sigimages", sigannotimagesList);
        idProfileTabItems.put("dltgraceperio", dltgraceperiodList);
        
        // Sections are appended in ascending order of their index values in idProfileConf. A name
        // in the index map without a rendered section is only logged, and a section missing from
        // the index map is not shown at all.
        idProfileConf
        .getIndexMap()
        .entrySet()
        .stream()
        .sorted(Map.Entry.comparingByValue())
        .map(Map.Entry::getKey)
        .forEach(fieldName -> {
        	if(idProfileTabItems.get(fieldName)!=null) html.append(idProfileTabItems.get(fieldName));
        	else Logger.logTrace("Did not find a rendered item for '" + fieldName + "'.");
        });
        
        // Status, profile and deletion settings placeholders are filled once over the whole page,
        // after every section has been appended.
        StringUtil.replaceKeysEscaped(html, lItemData);

        RequestContext requestContext = RequestContext.getInstance();
        Map<String, String> specialParams = toParams(null);
        ServerConfig settings = requestContext.getSettings();
        if (settings.getExtUserDirDataExportPmpUrl() != null) {
            specialParams.put("%pmpurl%", settings.getExtUserDirDataExportPmpUrl());
        }
        else {
            specialParams.put("%pmpurl%", "http://pmp.example/");
        }

        specialParams.put("%extcassystem%", requestContext.getSettings().getExtUserDirDataImportCasUrl());
        // internuser is true when the ext data includes an employee number.
        specialParams.put("%internuser%", Boolean.toString(extUserData != null && extUserData.get("extemployeeno") != null));
        StringUtil.replaceKeysWithFlag(html, specialParams, false);

        return html;
    }

    /**
     * Wraps the ext data items between the list start and end patterns.
     */
    private final StringBuilder renderExtData(Map<String, Object> extPersDataMap) {
        StringBuilder html = getPatternText("pattern/pattern_details_extdata_list.html");
        html.append(renderItem(extPersDataMap, "extdata", false));
        html.append(getPatternText("pattern/pattern_details_extdata_list_end.html"));

        return html;
    }


	/**
	 * Wraps the remote signature accounts between the list start and end patterns.
	 */
	private final StringBuilder renderRemSigAccounts(Map<String, Object> remSigAMap) {
        StringBuilder html = getPatternText("pattern/pattern_details_remsigaccounts_list.html");
        html.append(renderItem(remSigAMap, "remsigaccounts_profile", false));
        html.append(getPatternText("pattern/pattern_details_remsigaccounts_list_end.html"));

        return html;
    }

	/**
	 * Wraps the device items between the list start and end patterns; the block flags are filled
	 * in by the caller.
	 */
	private final StringBuilder renderDevices(Map<String, Object> deviceMap) {
        StringBuilder html = getPatternText("pattern/pattern_details_devices_list.html");
        html.append(renderItem(deviceMap, "devices", false));
        html.append(getPatternText("pattern/pattern_details_devices_list_end.html"));

        return html;
    }

    private final StringBuilder renderUserContingent(Map<String, Object> userContingMap) {
    	StringBuilder snippet;
    	// A pending invitation shows the not-confirmed template with the manager text. A map
    	// without simpleSig, meaning no contingent, shows the not-assigned template with only the
    	// path. Otherwise all quota values fill the contingent template. Paths are appended to
    	// /rest/v2/UserContingent.
    	if(userContingMap.containsKey("invitationpending")) {
    		snippet = getPatternText("pattern/pattern_details_usercontingent_notconfirmed_item.html");
    		HashMap<String, String> contingent = new HashMap<>();
            contingent.put("%usercontingentpath%", "/rest/v2/UserContingent"+userContingMap.get("path"));
            contingent.put("%usercontingentmanager%", (String) userContingMap.get("usercontingentmanager"));
            StringUtil.replaceKeysWithFlag(snippet, contingent, true);
    	}
    	else if(!userContingMap.containsKey("simpleSig")) {
    		snippet = getPatternText("pattern/pattern_details_usercontingent_notassigned_item.html");
    		HashMap<String, String> contingent = new HashMap<>();
            contingent.put("%usercontingentpath%", "/rest/v2/UserContingent"+userContingMap.get("path"));
            StringUtil.replaceKeysWithFlag(snippet, contingent, true);
    	}
    	else {
    		snippet = getPatternText("pattern/pattern_details_usercontingent_item.html");
    		HashMap<String, String> contingent = new HashMap<>();
            contingent.put("%usercontingentpath%", "/rest/v2/UserContingent"+userContingMap.get("path"));
            contingent.put("%usercontingentmanager%", (String) userContingMap.get("usercontingentmanager"));
            contingent.put("%simpleSig%", (String) userContingMap.get("simpleSig"));
			contingent.put("%advancedSig%", (String) userContingMap.get("advancedSig"));
            contingent.put("%advancedSeal%", (String) userContingMap.get("advancedSeal"));
            contingent.put("%qualifiedSealId%", (String) userContingMap.get("qualifiedSealId"));
            contingent.put("%qualifiedSig%", (String) userContingMap.get("qualifiedSig"));
            contingent.put("%qualifiedSeal%", (String) userContingMap.get("qualifiedSeal"));
			contingent.put("%simpleRmtSig%", (String) userContingMap.get("simpleRmtSig"));
            contingent.put("%advancedRmtSig%", (String) userContingMap.get("advancedRmtSig"));
            contingent.put("%qualifiedRmtSig%", (String) userContingMap.get("qualifiedRmtSig"));
            contingent.put("%qualifiedRmtSeal%", (String) userContingMap.get("qualifiedRmtSeal"));
            contingent.put("%identification%", (String) userContingMap.get("identification"));
            StringUtil.replaceKeysWithFlag(snippet, contingent, true);
    	}        	
        return snippet;
    }

	/**
	 * Returns the login type ids of the methods the user's groups allow in the DASHBOARD context.
	 * A null name or a lookup failure gives an empty array, so the details still render.
	 */
	private final Integer[] getAllowedLoginMethods(final String secsignId, RequestContext requestContext, Connection con) {
		Logger.logTrace("Login: looking up the allowed login methods for: " + secsignId);
		List<Integer> methodList = new ArrayList<>();

		if (secsignId != null) {
			try {
				final UserGroupLoginBl ugl = new UserGroupLoginBl(requestContext);
				final List<GrpLoginMethod> methods = ugl.getGroupLoginMethods("DASHBOARD", secsignId, null, session, getIdentityProvider(), getSessionOrgId(), con);
				for (final GrpLoginMethod method : methods) {
					methodList.add(Integer.valueOf(method.getLoginTypeId().intValue()));
				}
			} catch (SecSignerException | SQLException e) {
				Logger.logError("Failed to get login methods for the user '" + secsignId + "':" + e.getLocalizedMessage());
				Logger.logException(e);
			}
		}

		return methodList.toArray(new Integer[0]);
	}
    
    /**
     * Does nothing when either argument is null, so the render methods also work while userConfig
     * has not been loaded.
     */
    private static void putUserConfig(final Map<String, String> target, final UserConfig userConfig) {
    	if (userConfig==null || target==null) return;
    	
    	target.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
    	target.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
    	target.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
    	target.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
    	target.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
    	target.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
    	target.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
    	target.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
    	target.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
    	target.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
    	target.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
    	target.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
    	target.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
    	target.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
    	target.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
    }

	/**
	 * @return the data values as template replace values, see {@link #addReplaceValues(Map, Map)}
	 */
	private Map<String, String> toParams(final Map<?, ?> values) {
		// Converts data values to template placeholders by calling putParams without an existing
		// target.
		return putParams(null, values);
	}

	/**
	 * Adds the data values to the template replace values and returns them.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> putParams(final Map<String, String> params, final Map<?, ?> values) {
		// Delegates to the inherited addReplaceValues, which fills and returns the target map.
		return addReplaceValues(params, (Map<String, Object>) values);
	}

	/**
	 * @return the replace values of only those data values whose names are given
	 */
	private Map<String, String> selectParams(final Map<?, ?> values, final String[] names) {
		// Copies only the names present in values, so absent names produce no placeholder at all;
		// a null values map gives an empty selection.
		final Map<String, Object> selected = new HashMap<>();
		if (values != null) {
			for (final String name : names) {
				if (values.containsKey(name)) {
					selected.put(name, values.get(name));
				}
			}
		}
		return toParams(selected);
	}

	/**
	 * @return true when the four eyes principle is configured for the data process in the request's organisation
	 */
	private boolean isFourEyesActive(final String dataProcess, final RequestContext ctx, final Connection conn)
			throws SQLException, SecSignerException {
		// Four-eyes is configured per data process and org. The session org is used, not the org
		// of the user being changed.
		return new FourEyesPrincipalConfDao(ctx, getIdentityProvider()).isDataProcessActive(dataProcess, getSessionOrgId(), conn);
	}

	/**
	 * @return true when the four eyes principle is configured for one of the data processes
	 */
	private boolean isAnyFourEyesActive(final String[] dataProcesses, final RequestContext ctx, final Connection conn)
			throws SQLException, SecSignerException {
		// Stops at the first active process, so later processes are not queried.
		for (final String dataProcess : dataProcesses) {
			if (isFourEyesActive(dataProcess, ctx, conn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the first value of the first of the request headers that is present, or null
	 */
	private String getHeaderValue(final String[] headerNames) {
		// Header names are tried in the given order. The first one with at least one value wins,
		// and only its first value is returned.
		for (final String headerName : headerNames) {
			final String[] values = request.getHeaderValues(headerName);
			if (values != null && values.length > 0) {
				return values[0];
			}
		}
		return null;
	}

	/**
	 * @return a new password that meets the organisation's password policy of the given type
	 */
	private String generatePassword(final String userName, final int policyType, final Long orgId, final Connection conn)
			throws SecResultException {
		// Auth service errors become internal errors naming the user.
		try {
			return getMobileAuthService().generatePassword(userName, policyType, orgId, conn);
		} catch (final AuthSessionException e) {
			throw internalError("Cannot generate a password for '" + userName + "'", e);
		}
	}

	/**
	 * @return whether the new password meets the organisation's password policy of the given type
	 */
	private boolean isPasswordAllowed(final String newPassword, final String oldPassword, final String userName, final Long userIdId,
			final int policyType, final Long orgId, final Connection conn) throws SecResultException {
		// Auth service errors become internal errors naming the user, so a failing policy check
		// never counts as "not allowed".
		try {
			return getMobileAuthService().isPasswordAllowed(newPassword, oldPassword, userName, userIdId, policyType, orgId, conn);
		} catch (final AuthSessionException e) {
			throw internalError("Cannot check the password policy for '" + userName + "'", e);
		}
	}

	/**
	 * @return the shipping addresses of the SecSign ID's person, its contacts of type 2, by contact id
	 */
	private Map<String, Object> getShippingAddresses(final SecSignID id, final RequestContext rc, final Connection con)
			throws SQLException, ConfigException, SecResultException, SecSignerException {
		// Only contacts of ContactType.TYPE_2 count. A user without a person, or without contacts,
		// gets an empty map.
		final Map<String, Object> addresses = new HashMap<String, Object>();
		// a user without a person has no addresses
		final Person person = getPerson(id.getUserIdId(), rc, con);
		final Contact[] contacts = person == null ? null : person.getContacts();
		if (contacts != null) {
			for (final Contact contact : contacts) {
				if (ContactType.TYPE_2.equals(contact.getContactTypeId())) {
					addresses.put(String.valueOf(contact.getId()), toMap(contact, con));
				}
			}
		}
		return addresses;
	}

	/**
	 * @return the signature images of the user, by image id
	 */
	private Map<String, Object> getSignatureImages(final Long userIdId, final RequestContext rc, final Connection con)
			throws SecSignerException, SQLException {
		// Images are keyed by their id text and converted by SigImgService.toMap.
		final Map<String, Object> images = new HashMap<String, Object>();
		for (final SigImg sigImg : new SigImgService(rc, getIdentityProvider()).getSignatureImagesByUser(userIdId, con)) {
			images.put(String.valueOf(sigImg.getId()), SigImgService.toMap(sigImg));
		}
		return images;
	}

	/**
	 * @return whether the request comes from a session of the user portal
	 */
	private boolean isUserPortalRequest() {
		// True only for a session whose type is 4; getUserStatistics uses this to decide whether
		// to pass a base URL.
		return session != null && session.getSessionType() == 4;
	}
}
