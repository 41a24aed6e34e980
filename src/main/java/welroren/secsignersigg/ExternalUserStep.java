/*
 * Serves an organisation's external users over REST. GET returns one user's data by path id, or
 * all users of the session's organisation, and DELETE removes the data of one or more users. Every
 * action first checks its own data-process permission on the session and fails with 403 when that
 * permission is missing. Users are converted with toMap. Deletion also resets the user data and
 * remote signature accounts held in the organisation's external-user sessions.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.ExternalUser;

public class ExternalUserStep  extends WorkflowServiceBase {

	@Override
	protected void doGet(RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, RestException
	{

		// The number of path parameters picks the operation, and result is replaced by the
		// returned map.
		if (getPathParamCount() == 1) {
			// Get external user data by id.
			Map<String,Object> extualData = getExternalUserDetails(getPathParamLong(0), serviceContext, connection);
			result = extualData;
		}
		else if (getPathParamCount() == 0) {
			// Get list of external users of org.
			Map<String,Object> extualData = getExternalUserList(serviceContext, connection);
			result = extualData;
		}
		else {
			throw wrongParameterCount();
		}		
	}
	
	/**
	 * POST is allowed but does nothing and leaves result unchanged.
	 */
	@Override
	protected void doPost(RequestContext services, Connection connection) {}
	
	@Override
	protected void doDelete(RequestContext serviceContext, Connection connection) throws SQLException, SecSignerException, RestException
	{
		if (getPathParamCount() == 1) {
			// DELETE all data concerning external user
			Long[] externalUserId = getPathParamLongs(0);
			deleteUserData(externalUserId, serviceContext, connection);
		}
		else {
			throw wrongParameterCount();
		}
	}
	
	/**
	 * This method returns all data available concerning the external user identified 
	 * by the given externalUserId.
	 * 
	 */
	private final Map<String,Object> getExternalUserDetails(final Long externalUserId, RequestContext serviceContext,
															Connection connection) throws RestException, SQLException, SecSignerException
	{

		if (!this.session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails", serviceContext, connection)
		) throw new RestException("User '" + this.session.getUserDisplayName() + "' is not allowed to get details of an external user."
				, 403);

		final ExternalUserDao externalUserDao = new ExternalUserDao(serviceContext, getIdentityProvider());
		ExternalUser extualData = externalUserDao.getById(externalUserId, connection);
		return toMap(extualData);
	}

	private final Map<String, Object> getExternalUserList(RequestContext serviceContext, Connection connection)
			throws RestException
			, SQLException
			, SecSignerException
	{
		if (!this.session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList", serviceContext, connection)
		) throw new RestException("User '" + this.session.getUserDisplayName() + "' is not allowed to get list of external user."
				, 403);

		final ExternalUserDao externalUserDao = new ExternalUserDao(serviceContext, getIdentityProvider());
		// The list is limited to the session's organisation and keyed by the user id as a string,
		// so each user appears once.
		final List<ExternalUser> userList =  externalUserDao.findByOrgId(getSessionOrgId(), connection);
		final Map<String, Object> userMap = new HashMap<>();
		for (var user : userList) {
			userMap.put(user.getId().toString(), toMap(user));
		}
		return userMap;
	}

	private final void deleteUserData(Long[] externalUserIds, RequestContext serviceContext, Connection connection) throws RestException, SecSignerException, SQLException
	{
		if (!this.session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData", serviceContext, connection)
		) throw new RestException("User '" + this.session.getUserDisplayName() + "' is not allowed to delete adat of external user."
				, 403);

		// The permission check runs before the null check, so a caller without permission gets 403
		// even when no ids are given.
		if (externalUserIds == null) return;
		final Long orgId = getSessionOrgId();
		final RemSigProvAccntBo remSigProvAccntDao = new RemSigProvAccntBo(serviceContext, getIdentityProvider());
		final ExternalUserDao externalUserDao = new ExternalUserDao(serviceContext, getIdentityProvider());
		for (Long externalUserId : externalUserIds) {
			final ExternalUser extUser = externalUserDao.getById(externalUserId, connection);
			// Remote signature provider accounts are removed before the user data, both within the
			// session's organisation.
			remSigProvAccntDao.deleteExternalAccountsForUser(extUser.getId(), orgId, connection);
			externalUserDao.deleteUserDataById(extUser.getId(), orgId, connection);
		}
		// Session type 6: sessions of external users
		for (ServerSession session : serviceContext.getSessionStore().getSessionsByType(6, orgId)) {
			session.resetSessionUserData();
			session.clearRemoteSigAccounts();
		}
	}
	
	@Override
	public Set<Integer> allowedMethods()
	{
		return methodsGetPostPutDelete;
	}
	
	@Override
	public StringBuilder createHtml()
	{
		// With default REST parameters no HTML is rendered; otherwise result is shown as a map
		// list view named externaluser.
		if (isUsingRestDefaults()) return null;
		return PatternHtmlBuilder.renderMapListView(this, this.result, "externaluser", true);
	}
}
