/*
 * Serves the organisation's profile configuration over GET and POST. GET without a path segment
 * returns the stored configuration of the session organisation; with one segment it returns the
 * configuration for a user, merged with the workflow configuration; more segments are rejected.
 * POST replaces the stored row: it deletes the organisation's entry, builds a new one with all
 * fields true, applies request parameters through setters matched by lower-cased name, and inserts
 * it. Every path works on the organisation id of the session.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfileConf;
import welroren.workflow.bo.WorkflowConf;

public class ProfileConfigurationLoader extends RestRequest {

	@Override
	protected Set<Integer> allowedMethods() {
		// DELETE is not in this set and doDelete rejects it.
		return methodsGetPost;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// The number of path segments chooses the branch: one for a user, none for the
		// organisation.
		if (getPathParamCount() == 1) {
			// Getting the profile configuration for a given user:
			result = loadConfigurationFor(getPathParam(0), requestContext, conn);
		} else if (getPathParamCount() == 0) {
			// get profile configuration for customer
			result = loadConfiguration(requestContext, conn);
		} else {
			throw unknownParameter();
		}
	}
	
	@Override
	protected void doPost(RequestContext requestContext, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// POST accepts no path segments; the configuration comes from the request parameters.
		if (hasUrlParams()) {
			throw unknownParameter();
		}
		result = saveConfiguration(requestContext, conn);
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}
	
	/**
	 * Instead of loading the user profile settings for a specific user, you can get the user profile settings for the organization you work for.
	 */
	private final Map<String, Object> loadConfiguration(RequestContext requestContext, Connection conn) throws SecResultException, SQLException, SecSignerException {
		
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", requestContext, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to "
					+ "get user profile configuration.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		Long orgId = getSessionOrgId();
		IdProfileConfDao pcd = new IdProfileConfDao(requestContext, getIdentityProvider());
		IdProfileConf pc = pcd.findByOrgId(orgId, conn);
		return toMap(pc);
	}

	/**
	 * Get configuration for loading user profiles. You can load all user profile settings for a user you can administer.
	 */
	private final Map<String, Object> loadConfigurationFor(String personId, RequestContext requestContext, Connection conn) throws SecResultException, SQLException, SecSignerException {
		
		// Reading one's own configuration needs no permission; the user name comparison ignores
		// case.
		if (!personId.equalsIgnoreCase(permissionChecker.getUserName())) {
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", requestContext, conn)) {
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to "
						+ "get user profile configuration.", HttpURLConnection.HTTP_FORBIDDEN);
			}
		}
		
		// Holders of the update permission get a freshly built default configuration for the
		// organisation, with no database read and no workflow settings.
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", requestContext, conn)) {
			IdProfileConf defaultProfile = IdProfileConfDao.createDefault(getSessionOrgId());
			return toMap(defaultProfile);
		}
		
		Long orgId = getSessionOrgId();
		if (orgId == null) {
			throw new SecResultException("Cannot get profile configuration. OrgId is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		
		IdProfileConfDao pcd = new IdProfileConfDao(requestContext, getIdentityProvider());
		
		IdProfileConf pc = pcd.findByOrgId(orgId, conn);
		WorkflowConf wc = WorkflowConfService.findConfig(orgId, conn);
		
		// The profile and workflow configurations are combined into one map for the client.
		Map<String, Object> result = MapHelper.merge(toMap(pc), toMap(wc));

		// Workflow settings are added last, so they overwrite any key of the same name from the
		// merged map.
		result.putAll(wc.getSettings());
		return result;
	}

	/**
	 * Replaces the profile configuration of the organization. All fields are set to true first and then
	 * overwritten by the values given in the request.
	 */
	private final Map<String, Object> saveConfiguration(RequestContext requestContext, Connection conn) throws SecResultException, SQLException, SecSignerException {
		
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration", requestContext, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to "
					+ "update user profile configuration.", HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		Logger.logInfo("Update idprofile configuration.");
		
		Long orgId = getSessionOrgId();
		if (orgId == null) {
			throw new SecResultException("Cannot update profile configuration. OrgId is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		// Delete old entry
		IdProfileConfDao pcd = new IdProfileConfDao(requestContext, getIdentityProvider());
		// The existing configuration of the organisation is removed first, so the insert below
		// replaces it.
		IdProfileConf objectToDelete = new IdProfileConf();
		objectToDelete.setOrgId(orgId);
		pcd.delete(objectToDelete, conn);

		// Insert new one
		IdProfileConf objectToInsert = new IdProfileConf();
		objectToInsert.setOrgId(orgId);
		objectToInsert.setDateChanged(new Date());
		objectToInsert.setModifiedBy(getSessionUserIdId());

		// Every field starts as true, so any field not named in the request stays true.
		objectToInsert.setAllFieldsTrue();
		
		Map<String, Object> upd = getParams();
		Map<String, Method> setters = BaseDao.getSetterMethods(objectToInsert);

		for (String paramKey : upd.keySet()) {

			// Keys are lower-cased to match the setter map. The value is read with the key as
			// sent in the request.
			String key = paramKey.toLowerCase();
			Method m = setters.get(key);
			// Parameters without a matching setter are skipped silently.
			if (m == null) {
				continue;
			}

			try {
				Object value = upd.get(paramKey);
				// Long values for fields whose name starts with "index" are converted to Integer;
				// for example a value 3 sent for an index field arrives as Long and is passed as
				// Integer 3.
				if (value.getClass() == Long.class && key.startsWith("index")) {
					m.invoke(objectToInsert, SoapUtils.asInteger(value));
				} else {
					m.invoke(objectToInsert, value);
				}
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecResultException("Invalid value for profile configuration field '" + paramKey + "'.",
						HttpURLConnection.HTTP_BAD_REQUEST, e);
			}
		}

		try {
			pcd.insert(objectToInsert, conn);
		} catch (BoException e) {
			Logger.logExceptionWithMessage(e, "Cannot insert new configuration into table IdProfileConf");
			throw new SecResultException("Cannot insert entry configuration into table IdProfileConf: " + e.getMessage(), 
					HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
		
		// The returned map shows the configuration as inserted, including the defaults.
		return toMap(objectToInsert);
	}

	@Override
	public StringBuilder createHtml() {
		// This resource produces no HTML.
		return null;
	}

}
