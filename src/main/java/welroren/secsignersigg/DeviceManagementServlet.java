/*
 * Serves device management for a SecSign ID over REST. GET DeviceList and POST GetDeviceList
 * return the account's mobile devices, but only after a password token and a permission are
 * checked. POST ChangePassword and POST DeleteDevice check a permission first. ChangePassword then
 * either changes the password at once or starts a 2FA auth session that carries the change, and
 * DeleteDevice always starts such a session. Each handler reads its inputs through the inherited
 * parameter getters and writes its answer to the inherited result map, or ends the request by
 * throwing SecResultException with an HTTP status. The static validatePasswordToken can also be
 * called on its own, while findLastLogin is used only while building the device list.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * <table border=1 cellspacing="0" cellpadding="5">
 * <tr><th>Method</th><th>Path</th></tr>
 * <tr><td>GET</th><td>[action]<br>
 * <table border=0>
 * <tr><th>Action</th><th>Parameters</th><th>Result</th></tr>
 * <tr><td valign=top>[GET: DeviceList]</td>
 * 		<td valign=top>
 * 			<table border=0>
 * 			<tr><td>secsignid</td><td>= secsignid of the user</td></tr>
 * 			<tr><td>passwordtoken</td><td>= password token issued for the secsignid</td></tr>
 * 			</table>
 * 		</td>
 * 		<td valign=top>
 * 			<table border=0>
 * 			<tr><td>Name</td><td>= text, free text</td></tr>
 * 			<tr><td>Index</td><td>= number</td></tr>
 * 			<tr><td>Created</td><td>= date</td></tr>
 * 			<tr><td>Type</td><td>= device type</td></tr>
 * 			<tr><td>Hash</td><td>= string</td></tr>
 * 			<tr><td>LastLogin</td><td>= date, 0 if unknown</td></tr>
 * 			</table>
 * 		</td>
 * 	</tr>
 * </table>
 * </td></tr>
 * <tr><td>POST</td><td>[action]<br>
 * <table border=0>
 * <tr><th>Action</th><th>Body</th><th>Result</th></tr>
 * <tr><td valign=top>[POST: ChangePassword]</td>
 * 		<td valign=top>
 * 			<table border=0>
 * 			<tr><td>secsignid</td><td>= secsignid of the user</td></tr>
 * 			<tr><td>oldpassword</td><td>= password as string</td></tr>
 * 			<tr><td>newpassword</td><td>= password as string</td></tr>
 * 			<tr><td>isreset</td><td>= boolean, set if the server required a password reset</td></tr>
 * 			<tr><td>language</td><td>= string, en or de</td></tr>
 * 			</table>
 * 		</td>
 * 		<td valign=top>
 * 			if isreset == true<br>
 * 			the password is changed directly, otherwise a 2FA auth session is started
 * 		</td>
 * 	</tr>
 * <tr><td valign=top>[POST: GetDeviceList]</td>
 * 		<td valign=top>
 * 			<table border=0>
 * 			<tr><td>secsignid</td><td>= secsignid of the user</td></tr>
 * 			<tr><td>passwordtoken</td><td>= password token issued for the secsignid</td></tr>
 * 			</table>
 * 		</td>
 * 		<td valign=top>
 * 			<table border=0>
 * 			<tr><td>Name</td><td>= text, free text</td></tr>
 * 			<tr><td>Index</td><td>= number</td></tr>
 * 			<tr><td>Created</td><td>= date</td></tr>
 * 			<tr><td>Type</td><td>= device type</td></tr>
 * 			<tr><td>Hash</td><td>= string</td></tr>
 * 			<tr><td>LastLogin</td><td>= date, 0 if unknown</td></tr>
 * 			</table>
 * 		</td>
 * 	</tr>
 * <tr><td valign=top>[POST: DeleteDevice]</td>
 * 		<td valign=top>
 * 			<table border=0>
 * 			<tr><td>secsignid</td><td>= secsignid of the user</td></tr>
 * 			<tr><td>devicehash</td><td>= hash of the device</td></tr>
 * 			<tr><td>language</td><td>= string, en or de</td></tr>
 * 			</table>
 * 		</td>
 * 		<td valign=top>
 * 			information about the started 2FA auth session
 * 		</td>
 * 	</tr>
 * </table>
 * </td></tr></table>
 */
public class DeviceManagementServlet extends RestRequest {
                
	/**
	 * GET, POST and DELETE pass this method filter; a DELETE request is then answered by doDelete
	 * with the exception from methodNotAllowed().
	 */
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(final RequestContext ctx, final Connection connection) throws SQLException, SecResultException {
		// Only the REST-defaults path layout is served. The first path segment names the action
		// and is matched ignoring case; any other action or layout yields 400.
		if(isUsingRestDefaults()) {
			final String action = getPathParam(0);
			if(action.equalsIgnoreCase("DeviceList")) {
				listDevices(ctx, connection);
			}
			else throw new SecResultException("Unknown Parameters", HttpServletResponse.SC_BAD_REQUEST);
		}
		else throw new SecResultException("Unknown Parameters", HttpServletResponse.SC_BAD_REQUEST);
	}
	
	/**
	 * Shared by GET DeviceList and POST GetDeviceList, so both return the same result. The order
	 * matters: the ID is resolved first, then the password token must be present and valid for
	 * that ID, and only then is the caller's permission checked, so a missing token answers 400
	 * before any 403. On success result gets 'devicelist', a list of maps with Name, Index,
	 * Created, Type, Hash and LastLogin, one map per distinct device hash.
	 */
	private final void listDevices(final RequestContext ctx, final Connection connection) throws SecResultException, SQLException {
		final SecSignID id = resolveSecSignId(getFirstParamValue("secsignid"), true, ctx, connection);
		final String passwordToken = getFirstParamValue("passwordtoken");
		// A missing token is rejected here. validatePasswordToken throws on every other failure,
		// so reaching the trace line means the token passed all of its checks.
		if(passwordToken == null) throw new SecResultException("Passwordtoken is not set", HttpServletResponse.SC_BAD_REQUEST);
		else validatePasswordToken(passwordToken, id);
		Logger.logTrace("PasswordToken for SecSignID " + id.getUserName() + " is valid.");
	//permission check
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SDK.getDeviceList", ctx, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the mobile device list of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
		}
	//list devices
		try {
			final MobileDevice[] devices = getMobileAuthService().getMobileDevices(id, (Long) null, connection);
			Logger.logTrace("Got " + devices.length + " MobileDevices for SecSignID " + id.getUserName());
			// keep only the device with the highest index per device hash
			final Map<Object, MobileDevice> filteredDevices = new HashMap<Object, MobileDevice>();
			for(final MobileDevice device:devices) {
				// Example: hash A seen with index 1 and then index 3, plus hash B with index 2,
				// leaves A at 3 and B at 2. A later device with an equal index does not replace
				// the cached one, because the test is strictly less than.
				if(filteredDevices.containsKey(device.getDeviceIdHash())) {
					final MobileDevice cached = filteredDevices.get(device.getDeviceIdHash());
					if(cached.getDeviceIndex() < device.getDeviceIndex()) filteredDevices.put(device.getDeviceIdHash(), device);
				}
				else filteredDevices.put(device.getDeviceIdHash(), device);
			}
			final List<MobileDevice> mobileDevices = new ArrayList<MobileDevice>(filteredDevices.values());
			// HashMap order is arbitrary, so the survivors are sorted by device index in ascending
			// order; for the example above the output is B (2) and then A (3).
			mobileDevices.sort(Comparator.comparing(MobileDevice::getDeviceIndex));
			
			// One usage lookup object serves every device in the loop below.
			final SecSignIdUseBL secSignIdUseBl = new SecSignIdUseBL(ctx, getIdentityProvider());
			
			final List<Map<String, Object>> devicePublicList = new ArrayList<Map<String, Object>>();
			for(final MobileDevice device:mobileDevices) {
				final Map<String, Object> d = new HashMap<String, Object>();
				d.put("Name", device.getDeviceName());
				d.put("Index", device.getDeviceIndex());
				d.put("Created", device.getDateCreated());
				d.put("Type", device.getMobileDeviceTypeId());
				// The device id hash is hex-encoded from its bytes. DeleteDevice decodes its
				// devicehash parameter with HexUtil.fromHex, the counterpart of this encoding.
				d.put("Hash", HexUtil.toHex(device.getDeviceIdHash().getBytes()));
				// One usage lookup runs per listed device. When none is found the number 0 is sent
				// instead of a date, as the class table documents.
				final Date lastLoginDate = findLastLogin(secSignIdUseBl, id.getId(), device.getDeviceIndex(), connection);
				d.put("LastLogin", lastLoginDate != null ? lastLoginDate:0);
				devicePublicList.add(d);
			}
			Logger.logTrace("Returning filtered list with " + mobileDevices.size() + " MobileDevices for SecSignID " + id.getUserName());
			// Adds to the existing result map rather than replacing it, unlike the POST actions
			// that assign result = r.
			result.put("devicelist", devicePublicList);
		}
		catch(final AuthSessionException e) {
			Logger.logException(e);
			throw new SecResultException("Can't get mobile devices for SecSign ID " + id.getUserName() + ": " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	@Override
	protected void doPost(final RequestContext ctx, final Connection connection) throws SQLException, SecSignerException, SecResultException {
		// Same dispatch rule as doGet, but with three POST actions; GetDeviceList shares
		// listDevices with GET DeviceList.
		if(isUsingRestDefaults()) {
			final String action = getPathParam(0);
			if (action.equalsIgnoreCase("GetDeviceList")) {
				listDevices(ctx, connection);
			}
			else if (action.equalsIgnoreCase("ChangePassword")) {
				// ChangePassword checks the permission before resolving the ID, whereas
				// listDevices checks it after the token.
				if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SDK.changePassword", ctx, connection)) {
					throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to change the password of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
				}
				
				final SecSignID id = resolveSecSignId(getFirstParamValue("secsignid"), true, ctx, connection);
				final String oldPassword = getFirstParamValue("oldpassword");
				final String newPassword = getFirstParamValue("newpassword");
				// isreset defaults to false when absent, and language defaults to en.
				boolean isReset = false;
				if(hasParameter("isreset")) {
					isReset = getBooleanParameter("isreset");
				}
				String language = getFirstParamValue("language");
				if(language == null) language = "en";
				
			//check old password
				final boolean oldPasswordCorrect;
				// The old password must authenticate before anything else happens. A
				// SecResultException from authenticatePassword keeps its own status; any other
				// exception is logged and reported as the same 401 as a wrong password.
				try {
					oldPasswordCorrect = getMobileAuthService().authenticatePassword(id, oldPassword, getClientAddress(), getRequest().getUserAgent(), false, false, false, false, HttpServletResponse.SC_UNAUTHORIZED, connection);
				}
				catch(final SecResultException e) {
					throw e;
				}
				catch(final Exception e) {
					Logger.logException(e);
					throw new SecResultException("Password is not correct for SecSign ID '" + id.getUserName() + "'.", HttpServletResponse.SC_UNAUTHORIZED);
				}
				if(!oldPasswordCorrect) throw new SecResultException("Password is not correct for SecSign ID '" + id.getUserName() + "'.", HttpServletResponse.SC_UNAUTHORIZED);

				// A direct change without 2FA needs both isreset=true from the client and the ID's
				// resetPassword flag set to true. A null flag counts as not set and gives 403.
				// When isreset is false the flag is not consulted at all.
				if(isReset && (id.getResetPassword() == null || !id.getResetPassword())) {
					Logger.logWarning("Client sents isreset=true but the resetpassword flag on the SecSign ID " + id.getUserName() + " is not actually set. This is not allowed.");
					throw new SecResultException("Client wants to change the password without 2FA but this is only allowed if the password reset was required by the server", HttpServletResponse.SC_FORBIDDEN);
				}
				else {
				//check password compliance
					final boolean passwordAllowed;
					try {
						// The new password is checked against the policy together with the old
						// password and the user name. A failing check becomes 500, and a rejected
						// password becomes 400 in the else branch below.
						passwordAllowed = getMobileAuthService().isPasswordAllowed(newPassword, oldPassword, id.getUserName(), null, 2, getOrgConfig(), connection);
					}
					catch(final AuthSessionException e) {
						throw new SecResultException("Cannot check the password policy: " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
					}
					if(passwordAllowed) {
					//if isreset -> change the password
						if(isReset) {
							Logger.logTrace("Old password is correct and new password matches the password policy. Will set the new password for SecSign ID " + id.getUserName() + " because this a required password change by the server.");
							try {
								// Reset path: the password is stored at once, any failure is
								// logged and reported as 500, and result is not touched.
								new SecSignIdBL(ctx, null).updatePassword(id, newPassword, false, connection);
							}
							catch(AuthSessionException | SecSignerException | SQLException e) {
								Logger.logException(e);
								throw new SecResultException("Could not update the user password: " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							}
						}
						else {
							Logger.logTrace("Old password is correct and new password matches the password policy. Will start a 2FA auth session for SecSign ID " + id.getUserName() + " to confirm the password change.");
							// Confirmation path: a fresh map r holds secsignid, servicename and
							// serviceaddress, plus whatever addAuthSession puts into it, and
							// replaces result at the end.
							String serviceName = "SecSign ID Server";
							String serviceAddress = OrgConfigDao.getBaseUrl(getOrgId());
							
							final Map<String, Object> r = new HashMap<String, Object>();
							r.put("secsignid", id.getUserName());
							r.put("servicename", serviceName);
							r.put("serviceaddress", serviceAddress);
							
							AuthMessage authMessage = null;
							// Only en and de produce a message. Any other language value leaves
							// authMessage null, and that null is passed on to requestAuthSession.
							if(language.equals("en")) authMessage = new AuthMessage("Please confirm password change.", "Please confirm the password change for \"" + id.getUserName() + "\".", null);
							else if(language.equals("de")) authMessage = new AuthMessage("Bitte bestätigen Sie die Passwortänderung.", "Bitte bestätigen Sie die Änderung vom Passwort für \"" + id.getUserName() + "\".", null);
							
							final List authActions = new ArrayList(1);
							// The new password travels inside the ChangePasswordAction attached to
							// the session; this branch does not store it itself.
							authActions.add(new ChangePasswordAction(newPassword));
							try {
								addAuthSession(r, requestAuthSession(id.getUserName(), serviceName, serviceAddress, "SecSign ID REST", serviceName, false, true, false, authMessage, 0, null, authActions, connection));
							}
							catch(final SecResultException e) {
								// A SecResultException with code 2000006 does not fail the
								// request. It is put into r under 'exception', and r is still
								// returned; any other code propagates.
								if(e.getCode() == 2000006) {
									r.put("exception", e);
								}
								else throw e;
							}
							result = r;
						}
					}
					else throw new SecResultException("The new password does not match the password policy for SecSign ID '" + id.getUserName() + "'.", HttpServletResponse.SC_BAD_REQUEST);
				}	
			}
			else if (action.equalsIgnoreCase("DeleteDevice")) {
				// Like ChangePassword, DeleteDevice checks the permission first. It then needs
				// devicehash and answers 400 if it is missing.
				if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SDK.deleteDevice", ctx, connection)) {
					throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete the mobile device of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
				}
				
				final SecSignID id = resolveSecSignId(getFirstParamValue("secsignid"), true, ctx, connection);
				final String devicehash = getFirstParamValue("devicehash");
				if(devicehash == null) throw new SecResultException("DeviceHash is null", HttpServletResponse.SC_BAD_REQUEST);
				
				String language = getFirstParamValue("language");
				if(language == null) language = "en";
				
				final MobileDeviceDao deviceDao = new MobileDeviceDao(ctx, null);
				final List<?> devices;
				try {
					// The hex devicehash is decoded and looked up for this SecSign ID only. An
					// AuthSessionException from the lookup gives 500, and an empty match list
					// gives 403.
					devices = deviceDao.findByDeviceHash(id.getId(), HexUtil.fromHex(devicehash), connection);
				}
				catch(final AuthSessionException e) {
					Logger.logException(e);
					throw new SecResultException("Can't check device hash", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				if(devices.isEmpty()) throw new SecResultException("There are no devices with the DeviceHash " + devicehash, HttpServletResponse.SC_FORBIDDEN);
				
				Logger.logTrace("Received request to delete " + devices.size() + " MobileDevices with deviceHash " + devicehash + ". Will start a 2FA auth session for SecSign ID " + id.getUserName() + " to confirm the device deletion.");
				
				String serviceName = "SecSign ID Server";
				String serviceAddress = OrgConfigDao.getBaseUrl(getOrgId());
				
				final Map<String, Object> r = new HashMap<String, Object>();
				r.put("secsignid", id.getUserName());
				r.put("servicename", serviceName);
				r.put("serviceaddress", serviceAddress);
				
				AuthMessage authMessage = null;
				if(language.equals("en")) authMessage = new AuthMessage("Please confirm device deletion.", "Please confirm the deletion of devices for \"" + id.getUserName() + "\".", null);
				else if(language.equals("de")) authMessage = new AuthMessage("Bitte bestätigen Sie die Gerätelöschung.", "Bitte bestätigen Sie die Löschung von Geräten für \"" + id.getUserName() + "\".", null);
				
				final List authActions = new ArrayList(1);
				// The action keeps the hex string as received, not the decoded bytes. Nothing is
				// deleted in this method; it only starts the auth session that carries the action.
				authActions.add(new DeleteDeviceByHashAction(devicehash));
				try {
					addAuthSession(r, requestAuthSession(id.getUserName(), serviceName, serviceAddress, "SecSign ID REST", serviceName, false, true, false, authMessage, 0, null, authActions, connection));
				}
				catch(final SecResultException e) {
					// Same handling of code 2000006 as in ChangePassword: the exception is stored
					// under 'exception' in r, and r is still returned.
					if(e.getCode() == 2000006) {
						r.put("exception", e);
					}
					else throw e;
				}
				result = r;
			}
			else throw new SecResultException("Unknown Parameters", HttpServletResponse.SC_BAD_REQUEST);
		}
		else throw new SecResultException("Unknown Parameters", HttpServletResponse.SC_BAD_REQUEST);
	}

	@Override
	protected void doDelete(final RequestContext ctx, final Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}
	
	@Override
	public StringBuilder createHtml() {
		return null;
	}
	
	/**
	 * Helper function that verifies the password token with its own logic.
	 * Throws errors instead of returning true/false to explain what's wrong.
	 * 
	 * @param token
	 * @param id
	 */
	public static void validatePasswordToken(final String token, final SecSignID id) throws SecResultException {
		// Checks run in a fixed order, and the first failure throws 400. The order is: parse,
		// verification by JwtUtil.verifyToken, the password-token claim, the secsignid claim
		// against the ID's user name ignoring case, and finally the issue time against the ID's
		// token invalidation date.
		final JwtParser idToken;
		
		try {
			idToken = new JwtParser(token);
		}
		catch(final java.text.ParseException e) {
			Logger.logExceptionWithMessage(e, "Cannot parse the token: " + e.getMessage());
			throw new SecResultException("The token is not parsable: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
		}
		
		try {
			if(!JwtUtil.verifyToken(idToken)) {
				Logger.logError("The token is not valid.");
				throw new SecResultException("The token is not valid", HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		catch(final java.text.ParseException e) {
			Logger.logExceptionWithMessage(e, "Cannot verify the token: " + e.getMessage());
			throw new SecResultException("The token is not valid: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
		}
	
		// Boolean.parseBoolean is true only for the text true, in any letter case; a missing claim
		// or any other value fails.
		if(!Boolean.parseBoolean(idToken.getClaim("password-token"))) {
			throw new SecResultException("The token is not a password token", HttpServletResponse.SC_BAD_REQUEST);
		}
		
		if(!id.getUserName().equalsIgnoreCase(idToken.getClaim("secsignid"))) {
			throw new SecResultException("The token is for another user (Token-User: " + idToken.getClaim("secsignid") + ", Request-User: " + id.getUserName() + ").", HttpServletResponse.SC_BAD_REQUEST);
		}

		// With no invalidation date set, any issue time is accepted. iat is read as epoch seconds,
		// so an iat of 90 becomes 90000 ms after the epoch. A token issued strictly before the
		// stored date is rejected, and one issued at exactly that instant passes because before()
		// is strict.
		if(id.getPwdTknInvalidDate() != null) {
			final Date invalidIfIssuedBeforeDate = id.getPwdTknInvalidDate();
			final Date iat = Date.from(Instant.ofEpochSecond(Long.parseLong(idToken.getClaim("iat"))));
			if(iat.before(invalidIfIssuedBeforeDate)) {
				final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
				throw new SecResultException("The token is not valid because pwd tokens older than " + sdf.format(invalidIfIssuedBeforeDate) + " are invalid and this token was issued at " + sdf.format(iat), HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		
	}

	/**
	 * @return the date of the newest login (use type 3) of the SecSign ID with the device of the index, or null
	 */
	private static Date findLastLogin(final SecSignIdUseBL secSignIdUseBl, final Long secSignIdId, final Long deviceIndex,
			final Connection connection) throws SQLException {
		// The example object is the query: SecSignID, usage type 3 and device index select the
		// rows, and the string set as code and the value set as modified time travel in the same
		// object. The creation date of the first returned use is the answer, and an empty list
		// yields null.
		final SecSignIDUse pattern = new SecSignIDUse();
		pattern.setSecSignIdId(secSignIdId);
		pattern.setSecSignIDUseTypeId(3L);
		pattern.setDeviceIndex(deviceIndex);
		pattern.setCode("dateCreated DESC");
		pattern.setModifiedTime(1);
		final List<SecSignIDUse> uses = secSignIdUseBl.findByExample(pattern, connection);
		return uses.isEmpty() ? null : uses.get(0).getDateCreated();
	}
}
