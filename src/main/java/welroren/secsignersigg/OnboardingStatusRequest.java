/*
 * Reports and advances the onboarding of one SecSign ID over REST, allowing only GET and POST. A
 * GET with exactly one path parameter returns the state map. A POST checks the session's
 * permission to start onboarding and authenticates the posted password for the ID. In REST-default
 * mode it also replaces the initial password, then commits and returns the new state. Both routes
 * end in getOnboardingState, which checks two more permissions and delegates to
 * buildOnboardingStatus.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class OnboardingStatusRequest extends RestRequest implements RequestMarker {

	@Override
	protected void doGet(RequestContext context, Connection connection) throws SecResultException {
		// The single path parameter is the SecSign ID; any other count is rejected before the
		// permission checks in getOnboardingState run.
		if (getPathParamCount() == 1) {
			String soughtId = getPathParam(0);
			result = getOnboardingState(soughtId, context, connection);
		} else  {
			throw wrongParameterCount();
		} 
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws java.sql.SQLException, SecSignerException, SecResultException {
		if(!session.hasDataProcess("welroren.secsignid.rest.v2.OnBoarding.startOnBoarding", context, connection)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to trigger onboarding process of a secsign id.", 403);
		}

		String soughtId, password;
		// In REST-default mode the ID comes from the path and the current password from oldpwd;
		// otherwise both come from the secsignid and password parameters.
		if(isUsingRestDefaults()) {
			soughtId = getPathParam(0);
			password = getFirstParamValue("oldpwd");
		} else {
			soughtId = getFirstParamValue("secsignid");
			password = getFirstParamValue("password");
		}
		SecSignID secsignId = getSecSignId(soughtId, false, context, connection);
		// An unknown ID gets the same 401 message as a wrong password, so the response does not
		// show whether the ID exists.
		if(secsignId == null)
			throw new SecResultException("Password is not correct for SecSign ID '" + soughtId + "'.", 401);
	
		boolean valid;
		try {
			valid = getMobileAuthService().authenticatePassword(secsignId, password, getClientAddress(), getRequest().getUserAgent(), false, false, false, false, 401, connection);
		} 
		catch (SecResultException e) {
			throw e;
		} 
		catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("Password is not correct for SecSign ID '" + soughtId + "'.", 401);
		}
		if(!valid)
			throw new SecResultException("Password is not correct for SecSign ID '" + soughtId + "'.", 401);

		if(isUsingRestDefaults()) {
			// A resetPassword of FALSE means the initial password was already replaced; null or
			// TRUE lets the reset go on.
			if(Boolean.FALSE.equals(secsignId.getResetPassword())) {
				throw new SecResultException("Cannot reset inital password. Because it was already reset for SecSign ID '"+soughtId+"'.", 403);
			}
			try {
				// An active device only causes a warning; the password change still proceeds.
				if(getMobileAuthService().hasActiveDevice(secsignId, connection)) {
					Logger.logWarning("Change password in onboarding process for SecSign ID '"+soughtId+"' even the user is already onboarded and has restored the ID on a device.");
				}
			} catch (AuthSessionException e) {
				Logger.logException(e);
				throw new SecResultException("Cannot start onboarding process for SecSign ID '"+soughtId+"': " + e.getMessage(), 500, e);
			}

			String oldPwd = getFirstParamValue("oldpwd");
			String newPwd = getFirstParamValue("newpwd");
			// Both the old and the new password must be posted before the password is updated.
			if(oldPwd == null || newPwd == null) {
				throw new SecResultException("Cannot reset inital password. Unknown data was posted.", 400);
			}
			SecSignIdStatusServlet servlet = instantiate(SecSignIdStatusServlet.class, this); 
			servlet.updatePassword(secsignId, context, connection);
		}
		// Changes are committed before the response state is built from the ID.
		context.commit(connection);
		result = getOnboardingState(soughtId, context, connection);
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	protected Map<String, Object> getOnboardingState (String id, RequestContext context, Connection connection) throws SecResultException {
		// Both the state permission and the QR-code permission are required, since a pending state
		// also carries the restore info.
		if(!session.hasDataProcess("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState", context, connection)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get state of onboarding process of a secsign id.", 403);
		}
		if(!session.hasDataProcess("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode", context, connection)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get state of onboarding process of a secsign id.", 403);
		}
		return buildOnboardingStatus(id, false, context, connection);
	}
	
	/**
	 * forceQr adds the restore info even when the status is not pending.
	 */
	protected Map<String, Object> buildOnboardingStatus(String id, boolean forceQr, RequestContext context, Connection connection) throws SecResultException {
		SecSignID secsignId = getSecSignId(id, false, context, connection);
		if(secsignId == null)
			throw new SecResultException("Password is not correct for SecSign ID '"+id+"'.", 401);

		// The ID counts as still using its default password unless resetPassword is explicitly
		// FALSE.
		boolean usingDefaultPw = (secsignId.getResetPassword() == null || secsignId.getResetPassword().booleanValue());
		boolean restored;
		String status;
		try {
			restored = getMobileAuthService().hasActiveDevice(secsignId, connection);
			// The default password takes precedence over the device state: resetPassword null with
			// an active device still gives ONBOARDING_NOT_INITED, FALSE without an active device
			// gives ONBOARDING_PENDING, and FALSE with one gives ONBOARDING_FINISHED.
			if(usingDefaultPw) {
				status = "ONBOARDING_NOT_INITED";
			} else if(!restored) {
				status = "ONBOARDING_PENDING";
			} else {
				status = "ONBOARDING_FINISHED";
			}
		} catch (AuthSessionException e) {
			Logger.logException(e);
			throw new SecResultException("Cannot get state of onboarding process for SecSign ID '"+id+"': " + e.getMessage(), 500, e);
		}
		
		Map<String, Object> status5 = new HashMap<>();
		status5.put("status", status);
		// resetpwd carries the raw flag, which may be null.
		status5.put("resetpwd", secsignId.getResetPassword());
		status5.put("hasdevice", restored);
		if(forceQr || status.equals("ONBOARDING_PENDING")) {
			// Restore entries go into the same map, so a key shared with status, resetpwd or
			// hasdevice would be replaced.
			status5.putAll(getRestoreInfo(secsignId, context, connection));
		}
		return status5;
	}
	
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPost;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

}
