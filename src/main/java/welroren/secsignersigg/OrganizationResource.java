/*
 * Lists, reads, creates, updates and deletes organizations through a REST resource that answers
 * GET, POST and DELETE. A GET from a session whose org is not the first org always returns that
 * org's own details. Otherwise it returns the details of the org id in the path, or the whole
 * list. Creating an org validates the parameters, inserts the Org and its OrgConfig, seeds per-org
 * defaults, then sets up and activates an admin SecSignID in the new org. After that the org cache
 * is refreshed. createHtml reads the "orgid" key in the result to choose between the details
 * template and the list template.
 */
package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class OrganizationResource extends RestRequest
{
	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		// A session whose org is not the first org ignores the path and only ever sees its own
		// org.
		if(!OrgDao.isFirstOrgId(getSessionOrgId(), ctx, con)){
			// Check: ctx welroren.secsignid.rest.v1.Organization.getOrganizationDetails
			result = getOrganizationDetails(getSessionOrgId(), ctx, con);
		}
		else if(isUsingRestDefaults()) {
			// Check: ctx welroren.secsignid.rest.v1.Organization.getOrganizationDetails
			result = getOrganizationDetails(getPathParamLong(0), ctx, con);
		}
		else {
			// Check: ctx welroren.secsignid.rest.v1.Organization.getOrganizationList
			result = listOrganizations(ctx, con);
		}
	}
	
	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		// Create or update organization

		checkFirstOrg(ctx, con);
		// When isUsingRestDefaults holds, path parameter 0 is the id of the org to update;
		// otherwise a new org is created and returned.
		if(isUsingRestDefaults()) {
			// Update organization
			updateOrganization(getPathParamLong(0), ctx, con);
			// Return empty (default)
		}
		else {
			// Create new organization
			Org org = createOrganization(ctx, con);
			// The map from toMap(Org) includes "orgid", so the HTML view shows the details page
			// for the new org.
			result = toMap(org);
		}
	}
	
	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		checkFirstOrg(ctx, con);
		// Delete organization
		if(getPathParamCount() == 1) {
			deleteOrganization(getPathParamLong(0), ctx, con);
			// Return empty (default)
		}
		else {
			throw wrongParameterCount();
		}
	}
	
	private final Map<String, Object> listOrganizations(RequestContext ctx, Connection con) throws SecResultException, SQLException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Organization.getOrganizationList", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to get list of known organizations.", 403);
		}

		OrgDao orgDao = new OrgDao(ctx, null);
		Map<Long, Org> orgList = orgDao.getOrgMapById(con);
		
		// Each entry's key is the org id as a string, so id 7 becomes "7". No duplicate keys can
		// occur because the source map is already keyed by id.
		if(orgList.isEmpty())
			return Collections.emptyMap();
		else
			return orgList.entrySet().stream().collect(Collectors.toMap(e -> String.valueOf(e.getKey()), e -> toMap(e.getValue())));
	}
	
	private final Map<String, Object> getOrganizationDetails(Long orgId, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to get details of an organization.", 403);
		}

		OrgDao orgDao = new OrgDao(ctx, getRequestInfo());
		Org org = orgDao.getOrg(orgId, con);
		Map<String, Object> mp = toMap(org);

		OrgConfigDao orgConfigDao = new OrgConfigDao(ctx, getRequestInfo());
		OrgConfig orgConfig = orgConfigDao.getOrgConfig(orgId, con);
		// Any key found in both maps takes the config's value, because the config map is added
		// last.
		mp.putAll(toMap(orgConfig));
		
		return mp;
	}
	
	private final Org createOrganization(RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Organization.createOrganization", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to create new organization.", 403);
		}
		
		String sid = getFirstParamValue("secsignid");
		String email = getFirstParamValue("email");
		String firstName = getFirstParamValue("firstname");
		String lastName = getFirstParamValue("lastname");
		
		// Checks run in a fixed order, so a request missing several fields reports the first one,
		// starting with the SecSign ID.
		if(StringUtil.isNullOrEmpty(sid)) {
			throw new SecResultException("Cannot create new organization. SecSign ID user name of administrator is null or empty.", 400);
		}
		if(StringUtil.isNullOrEmpty(firstName)) {
			throw new SecResultException("Cannot create new organization. First name of administrator is null or empty.", 400);
		}
		if(StringUtil.isNullOrEmpty(lastName)) {
			throw new SecResultException("Cannot create new organization. Last name of administrator is null or empty.", 400);
		}
		if(StringUtil.isNullOrEmpty(email)) {
			throw new SecResultException("Cannot create new organization. Email address of administrator is null or empty.", 400);
		}
		if(StringUtil.isNullOrEmpty(getFirstParamValue("baseurl"))) {
			throw new SecResultException("Cannot create new organization. Base URL is null or empty.", 400);
		}
		if(!getFirstParamValue("baseurl").startsWith("https://")) {
			throw new SecResultException("Cannot create new organization. Base URL must start with 'https://'.", 400);
		}

		// Create Org
		
		OrgDao orgDao = new OrgDao(ctx, getRequestInfo());
		// A null id means creation, so buildOrg treats any existing org with this short name as a
		// conflict.
		Org org = buildOrg(null, ctx, con);
		UserGroup orgDefaultUserGroup;
		try {
			orgDefaultUserGroup = orgDao.createOrg(org, (UserId) null, con);
		} 
		catch (SQLException | SecSignerException | BoException e) {
			// Any failure from createOrg becomes a 400 that carries the underlying message.
			throw new SecResultException("Organization could not be created: " + e.getMessage(), 400);
		}

		// The new id is read back from the Org object after createOrg; if it is still null, the
		// request ends with a 500 before any defaults are seeded.
		Long orgId = org.getOrgId();
		if(orgId == null) {
			throw new SecResultException("Organization could not be created. Id of new created org is null.", 500);
		}
		
		// Create OrgConfig
		{
			// Only the base URL and org id are stored here; the default-seeding calls that follow
			// all take this same orgId.
			OrgConfig orgConfig = buildOrgConfig(orgId, ctx, con);
			
			OrgConfigDao orgConfigDao = new OrgConfigDao(ctx, getRequestInfo());
			try {
				orgConfigDao.saveOrgConfig(orgConfig, con);
			} catch(SQLException | BoException | SecSignerException | MalformedURLException e) {
				Logger.exception(e);
				throw internalError("Cannot insert OrgConfig with OrgId '" + orgId + "': " + e);
			}
		}
		
		// Create Default OrgSchedule
		DefaultOrgSchedule.checkDefaultSchedules(orgId, ctx, con);
		
		// Create User Groups in new org
		DefaultUserGroup.checkDefaultUserGroupsForOrg(orgId, ctx, con);
		
		// Create default sign up config for new org
		SignUpConfigChecker.checkSignUpConfigsForOrg(orgId, ctx, con);
		
		// Create default SAML Attribute names for new org
		SamlAttributeDefaults.ensureOrgSamlAttributes(orgId, ctx, con);
		
		// Create default settings for SAML IDP Config
		SamlSettingsChecker.checkSamlSettingsForOrg(orgId, ctx, con);
		
		// Create default email groups and email placeholders
		DefaultEmailGroup.checkPatternsForOrg(orgId, ctx, con);

		// Create default workflow presets and role mapping configs
		WorkflowPresetDefaults.checkOrgPresets(orgId, ctx, con);
		
		// Create and activate new admin SecSignID
		{
			// The admin's org id comes from the default user group returned by createOrg, not from
			// org.getOrgId().
			Long newOrgId = orgDefaultUserGroup.getOrgId();
			Long sessionUserId = getSessionUserIdId();
			boolean isAdmin = true;
			
			// Create user profile
			IdProfile adminProfile = new IdProfile();
			adminProfile.setFirstName(firstName);
			adminProfile.setLastName(lastName);
			adminProfile.setEmailAddress(email);
			adminProfile.setDepartment(null);
			
			try {
				String profilePicPath = null;
				byte[] profilePicBytes = null;
				OriginTag originTag = new OriginTag(SessionOrigin.OTHER, "First user of a newly created org");
				// The account is created with no profile picture, with the session user as the
				// creator, and with an origin tag that marks it as the first user of a new org.
				getMobileAuthService().createSecSignId(sid, newOrgId, adminProfile, true, profilePicBytes, false, profilePicPath, isAdmin, sessionUserId, originTag, con);
			}
			catch(AuthSessionException e) {
				throw internalError("Cannot create new admin secsign id user for new org", e);
			}
			Logger.info("Created SecSign ID with username '" + sid + "' in Org with ID '" + newOrgId + "'.");

			// Set password for SecSignID
			// Set LoginType and send creation email
			
			// Add SysAdmin (user) to SysAdmin (user group)
			
			SecSignID secsignId = loadSecSignId(sid, newOrgId, true, ctx, con);
			
			UserGroupDao userGroupDao = new UserGroupDao(ctx, getRequestInfo());
			UserRoleDao userRoleDao = new UserRoleDao(ctx, getRequestInfo());
			SecSignIdBL secsignIdBl = new SecSignIdBL(ctx, getRequestInfo());
			
			// The SysAdmin group is created only when a lookup by name finds none in the new org.
			if(userGroupDao.findIdByName("SysAdmin", newOrgId, con) == null) {
				Logger.warn("The org with ID '" + newOrgId + "' does not have a SysAdmin usergroup. Create a new group.");
				try {
					userGroupDao.createUserGroup("SysAdmin", newOrgId, con);
				}
				catch (BoException | SecSignerException | SQLException e) {
					throw new SecResultException("Cannot create SysAdmin group in org with ID '" + newOrgId + "': " + e.getMessage(), 500, e);
				}
			}
			
			try {
				userRoleDao.addUserToSysAdminGroup(secsignId.getUserIdId(), con);
			} catch (SecSignerException | SQLException | BoException e) {
				throw new SecResultException("Cannot add user to SysAdmin group in org with ID '" + newOrgId + "': " + e.getMessage(), 500, e);
			}
			
			try {
				// Login type 2 is set first, and generatePassword below is called with the same
				// type 2.
				secsignIdBl.updateLoginType(secsignId, 2, con);
			}
			catch(AuthSessionException e) {
				throw internalError("Cannot update login type of SecSignID '" + sid + "'", e);
			}
			// The password is generated with the new org's id, where the admin ID was created.
			String generatedPassword;
			try {
				generatedPassword = getMobileAuthService().generatePassword(sid, 2, newOrgId, con);
			}
			catch(AuthSessionException e) {
				throw internalError("Cannot generate a password for SecSignID '" + sid + "'", e);
			}
			// Set password for sysadmin
			try {
				// Any failure to store the password is logged and turned into a 500, so no email
				// goes out with a password that was not saved.
				secsignIdBl.setInitialPassword(secsignId, generatedPassword, con);
			} catch(Exception e) {
				Logger.exception(e);
				throw new SecResultException("The password cannot be updated for '" + sid + "' to sent an email: " + e.getMessage(), 500);
			}
			// Email failures do not abort creation: they are logged and added to the response
			// messages, and the org and admin remain in place.
			try {
				// Send system login and profile creation email to org admin
				Map<String, String> overrideStdFields = new HashMap<>();
				overrideStdFields.put("SECSIGNID", sid);
				overrideStdFields.put("USER_NAME", sid);
				overrideStdFields.put("USER_PASSWORD", generatedPassword);
				overrideStdFields.put("ID_SERVER_URL", OrgConfigDao.getBaseUrl(orgId));
				overrideStdFields.put("ID_SERVER_SERVICE_NAME", getServiceName(orgId, con));
				overrideStdFields.put("DASHBOARD_LOGIN_URL", UrlBuilder.buildUrl(orgId, DashboardRequests.loginPath()));
				// The placeholders set above replace the template's standard fields, including the
				// generated password and the dashboard login URL.
				EmailPatternUtils.create(9, newOrgId)
					.addParameters(overrideStdFields)
					.addRecipient(secsignId)
					.send(con);
			}
			catch(Exception e) {
				Logger.error(e, "Cannot send email to SecSign ID '" + sid + "': " + e.getMessage());
				logMessage("Cannot send email to SecSign ID '" + sid + "'. " +
					"Wrong email address in users profile? " +
					"(Original error message: " + e.getMessage() + ").");
			}
			
			// Activate new SecSignID in new org
			
			Long newOrgAdminId = getSessionUserIdId();
			// Both the unlocking admin id and the workflow instance id passed to unlockSecSignId
			// are the session user's id.
			Long workflowInstId = getSessionUserIdId();
			try {
				getMobileAuthService().unlockSecSignId(secsignId, newOrgAdminId, workflowInstId, null, "Activate admin secsign id of new org", isAdmin, con);
			} catch(AuthSessionException e) {
				throw internalError("Cannot activate new admin secsign id user for new org", e);
			}
		}
		
		// The cache is refreshed only after every step has succeeded; a failure partway through
		// skips it.
		OrgDao.refreshCache(ctx, con);
		
		return org;
	}
	
	private final void updateOrganization(Long orgId, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Organization.updateOrganization", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to update organization.", 403);
		}
		
		if(StringUtil.isNullOrEmpty(getFirstParamValue("baseurl"))) {
			throw new SecResultException("Cannot update organization. Base URL is null or empty.", 400);
		}
		if(!getFirstParamValue("baseurl").startsWith("https://")) {
			throw new SecResultException("Cannot update organization. Base URL must start with 'https://'.", 400);
		}
		
		OrgDao orgDao = new OrgDao(ctx, getRequestInfo());
		Org org = buildOrg(orgId, ctx, con);
		// A filter Org holding only the id selects the row that updateBo changes.
		Org filterOrg = new Org();
		filterOrg.setOrgId(orgId);
		
		try {
			orgDao.updateBo(org, filterOrg, con);
		} catch (BoException e) {
			Logger.exception(e);
			throw internalError("Cannot update organization with ID '" + orgId + "'.");
		}

		{
			OrgConfig orgConfig = buildOrgConfig(orgId, ctx, con);
			
			OrgConfigDao orgConfigDao = new OrgConfigDao(ctx, getRequestInfo());
			try {
				orgConfigDao.saveOrgConfig(orgConfig, con);
			} catch(SQLException | BoException | SecSignerException | MalformedURLException e) {
				Logger.exception(e);
				throw internalError("Cannot update OrgConfig with OrgId '" + orgId + "': " + e.getMessage());
			}
		}
		
		OrgDao.refreshCache(ctx, con);
		// Refreshing the org cache and resetting the theme's config makes later reads use the new
		// base URL.
		ctx.getOrgTheme(orgId).resetOrgConfig(con);
	}
	
	private final void deleteOrganization(Long orgId, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Organization.deleteOrganization", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to delete organization.", 403);
		}

		Long firstOrg = new OrgDao(ctx, null).getFirstOrgId(con);
		// The first org's id is looked up on each call and can never be deleted, whatever the
		// caller's permissions.
		if(orgId.equals(firstOrg)) {
			throw new SecResultException("You can't delete the first org", 403);
		}

		OrgDao orgDao = new OrgDao(ctx, getRequestInfo());
		try {
			orgDao.deleteOrg(orgId, con);
			// The hostname cache is refreshed right after the delete, inside the same try, so a
			// BoException from either step gives the same internal error.
			OrgConfigDao.refreshHostnameCache(ctx, con);
		} catch (BoException e) {
			Logger.exception(e);
			throw internalError("Cannot delete organization with ID '" + orgId + "'.");
		}
	}
	
	private final Org buildOrg(Long orgId, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException
	{
		String tag = getFirstParamValue("shortname");
		if(StringUtil.isNullOrEmpty(tag)) {
			throw new SecResultException("Cannot create new organization. Org short name is empty.", 400);
		}
		else {
			OrgDao orgDao = new OrgDao(ctx, getRequestInfo());
			Org org = new Org();
			org.setShortName(tag);
			// A name no org uses is free; only a used name has an owner to compare.
			if(orgId != null && orgDao.existsShortName(tag, con)) {
				Long existingId = orgDao.getOrgIdByShortName(con, tag);
				if(existingId.equals(orgId) == false) {
					throw new SecResultException("Another organization (OrgId " + existingId + ") with that name already exists", 409);
				}
			}
			else if(orgDao.existsShortName(tag, con)) {
				throw new SecResultException("An organization with that short name already exists", 409);
			}
		}
		
		String name = getFirstParamValue("name");
		String ltaConnectionId = getFirstParamValue("ltaconnectionid");
		
		// The returned Org carries the name and the "ltaconnectionid" value, plus the short name
		// that was checked above.
		Org org = new Org();
		org.setShortName(tag);
		org.setName(name);
		org.setShortName4(ltaConnectionId);
		return org;
	}
	
	private final OrgConfig buildOrgConfig(Long orgId, RequestContext ctx, Connection con)
	{
		// Only the org id and base URL are filled in, so saveOrgConfig gets a config that carries
		// just these two values.
		String baseUrl = getFirstParamValue("baseurl");
		
		OrgConfig orgConfig = new OrgConfig();
		orgConfig.setOrgId(orgId);
		orgConfig.setBaseUrl(baseUrl);
		return orgConfig;
	}
	
	private static Map<String, Object> toMap(Org org)
	{
		Map<String, Object> mp = RestRequest.toMap(org);
		// "orgid" is always put here, which is the key createHtml uses to pick the details view.
		mp.put("orgid", org.getOrgId());
		mp.put("baseurl", OrgConfigDao.findBaseUrl(org.getOrgId()));
		return mp;
	}

	private static Map<String, Object> toMap(OrgConfig orgConfig)
	{
		return RestRequest.toMap(orgConfig);
	}

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}
	
	@Override
	public StringBuilder createHtml()
	{
		StringBuilder additionalContent;
		// List results are keyed by numeric id strings, so only a single-org result contains
		// "orgid".
		if(result.containsKey("orgid"))
			additionalContent = buildOrgDetailsHtml();
		else
			additionalContent = buildOrgListHtml();
		
		return additionalContent;
	}
	
	private final StringBuilder buildOrgListHtml()
	{
		StringBuilder htmlView = createListHtml("org");
		
		// Row order comes from sortedKeys, which uses each entry's "shortname" value.
		List<String> rpk1 = sortedKeys(result, "shortname");

		// Get users org ID
		Long orgId = getSessionOrgId();
		
		StringBuilder entityHtml = getPatternText("pattern/pattern_org_listitem.html");
		for(String pk1 : rpk1)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> el = (Map<String, Object>) result.get(pk1);
			// Besides the entry's own placeholders, "%issessionorg%" is set to "true" only for the
			// row whose "id" equals the session's org id.
			Map<String, String> mp = toPlaceholderMap(el);
			
			// Check if this entry is for the current session organization
			mp.put("%issessionorg%", String.valueOf(((Long) el.get("id")).equals(orgId)));
			
			// Each row works on a copy, so filling in placeholders never changes the template used
			// for the next row.
			StringBuilder entityHtmlSb = new StringBuilder(entityHtml);
			StringUtil.replaceKeysEscaped(entityHtmlSb, mp);
			htmlView.append(entityHtmlSb);
		}
		
		// The closing pattern is added after the loop, so an empty result still gives a complete
		// list view.
		htmlView.append(getPatternText("pattern/pattern_listview_end.html"));
		
		return htmlView;
	}
	
	private final StringBuilder buildOrgDetailsHtml()
	{
		StringBuilder htmlView = getPatternText("pattern/pattern_org_details.html");
		
		// The admin-creation pattern is appended before the placeholders are replaced, so its
		// placeholders are filled from the same result map.
		htmlView.append(getPatternText("pattern/pattern_secsignid_create_admin_secsignid.html"));
		
		StringUtil.replaceKeysEscaped(htmlView, toPlaceholderMap(result));
		
		return htmlView;
	}
}
