package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserGroup;

/**
 * REST service for OpenID Connect clients.
 */

public class OidcClientRest extends RestRequest {
	
	@Override
	protected Set<Integer> allowedMethods(){
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException, ConfigException {
		if(isUsingRestDefaults()){
			// The literal "recreateSecret" in the first URL slot takes priority over reading that
			// slot as a numeric client id.
			if (getPathParam(0).equals("recreateSecret")) {
				result = createNewSecret();			
			} else {
				result = getClientDetails(getPathParamLong(0), ctx, con);
			}		
		}else{
			result = listClients(ctx, con);
		}

	}

	/**
	 * With a client id in the URL this updates the client, otherwise it creates a new OIDC client.
	 */
	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
		if(isUsingRestDefaults()){
			result = updateClient(getPathParamLong(0), ctx, con);
		} else {
			result = createClient(ctx, con);
		}
	}
	
	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		if(isUsingRestDefaults()){
			Long[] ids = getUrlParamAsLongArray(0);
			// A null id array ends the request without error and without deleting anything.
			if(ids!=null) {
				// Each id is checked and deleted on its own, so a permission or org failure on a
				// later id leaves the earlier ids already deleted.
				for(Long id : ids) {
					deleteClient(id, ctx, con);
				}
			}
		}else{
			// Without at least one id in the URL there is nothing to delete, so a bare collection
			// delete is rejected instead of silently doing nothing.
			throw wrongParameterCount();
		}
	}

	
	private final Map<String, Object> updateClient(Long oidcClientId, RequestContext ctx, Connection con) throws SecResultException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", ctx, con) == false) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update an OpenID Connect client.", 403);
		}
		// The org check runs before any group or claim rows are touched, so a client of another
		// org is never modified.
		checkClientOrg(oidcClientId, ctx, con);
		try {
			List<String> ignoreFields = new ArrayList<String>();
			// get the n:m assigned user groups
			// unless the add parameter is set, all existing user group assignments are replaced
			Set<String> groups = new HashSet<String>(getParamStrings("groups"));
			// Group assignments are replaced unless "add" is "true" (any case); a missing or other
			// value means replace.
			Boolean deleteOtherUserGroups = !Boolean.valueOf(getFirstParamValue("add"));
			OidcClientUsrGroupDao ocugdao = new OidcClientUsrGroupDao(ctx, getIdentityProvider());
			UserGroupDao ugdao = new UserGroupDao(ctx, getIdentityProvider());
			Long orgId = getSessionOrgId();
			// 1. get old group names for this client
			try {
				// In add mode the existing group names are merged into the requested set, so the
				// delete-all and reinsert below keep them. The set also drops duplicate names.
				if (!deleteOtherUserGroups) {
					OidcClientUsrGroup ousg = new OidcClientUsrGroup();
					ousg.setOidcClientId(oidcClientId);
					for (OidcClientUsrGroup z : ocugdao.findByExample(ousg, con)) {
						groups.add(ugdao.findByIdAndOrg(z.getUserGroupId(), orgId, con).getName());
					}
				}
			} catch (SecSignerException e2) {
				Logger.logExceptionWithMessage(e2, "Cannot get usergroups of OpenID Connect client with id '" + oidcClientId + "' :" + e2.getMessage());
				throw new SecResultException("User groups of OpenID Connect client cannot be updated: " + e2.getMessage(), 500);
			}
			// 2. delete all user group relations
			OidcClientUsrGroup ousg = new OidcClientUsrGroup();
			ousg.setOidcClientId(oidcClientId);
			// All relations are removed first and rebuilt from the set, so an empty "groups" list
			// in replace mode leaves the client with no groups.
			ocugdao.delete(ousg, con);
			// 3. create new user group relations
			for (String n : groups) {
				Long ugid = ugdao.findIdByName(n, orgId, con);
				OidcClientUsrGroup clientGroupMapping = new OidcClientUsrGroup();
				clientGroupMapping.setOidcClientId(oidcClientId);
				clientGroupMapping.setUserGroupId(ugid);
				ocugdao.insert(clientGroupMapping, con);
			}
			OidcClient client = new OidcClient();
			client.setId(oidcClientId);
			if (hasParameter("groups")) {
				// if we update a client, we need this list
				// if we update groups, nothing else changes
				if (hasParameter("update") == true && getFirstParamValue("update").equals("groups")) {
					return toMap(client);
				}
			}

			// now update the client itself

			String clientId = getFirstParamValue("clientid");
			String redirectUri = getFirstParamValue("redirecturi");
			String secret = null;
			String loginDescription = getFirstParamValue("logindescription");
			Long tokenEndAuthUserId = null;

			// A missing secret is tolerated, and the trace message expects token endpoint
			// authentication via a user instead.
			try {
				secret = getFirstParamValue("secret");
			} catch (Exception ee) {
				// not found, will use EU
				Logger.logTrace("secret not found, will use enduser");
			}

			// A missing or non-numeric user id falls back to secret authentication.
			try {
				tokenEndAuthUserId = Long.valueOf(getFirstParamValue("tokenendauthuserid"));
			} catch (Exception ee) {
				// not found, will use secret
				Logger.logTrace("tokenEndAuthUserId not found, will use secret");
			}

			OidcClient oldClient = new OidcClient();
			oldClient.setId(oidcClientId);

			OidcClient newClient = new OidcClient();
			newClient.setClientId(clientId);
			newClient.setRedirectUri(redirectUri);

			// Exactly one authentication mode is stored: either the given secret with user id 0,
			// or an empty secret with the given user id. Zero is the "no user" marker that
			// getClientDetails also checks.
			if (tokenEndAuthUserId == null) {
				newClient.setSecret(secret);
				newClient.setTokenEndAuthUserId(Long.valueOf(0));
			} else {
				newClient.setSecret("");
				newClient.setTokenEndAuthUserId(tokenEndAuthUserId);
			}

			newClient.setLoginDescription(loginDescription);
			if (hasParameter("loginLogo")) {
				String logo64 = getFirstParamValue("loginLogo");
				// An empty logo value leaves the stored logo as is, because the field is excluded
				// from the update.
				if(StringUtil.isNullOrEmpty(logo64)) {
					ignoreFields.add("loginLogo");
				}
				else {
					// whitelist image formats
					byte[] logo = ImageUtils.fromDataUri(logo64);
					// The logo is refused only when both image checks fail; passing either one is
					// enough.
					if (!ImageUtils.isImageOfType(logo, 1, 3) && !StringUtil.isSvg(logo, null)) {
						throw new SecResultException("Uploaded base64 OIDC client login logo is of an unsupported type.", 400);
					}
					newClient.setLoginLogo(logo);
				}
			} else {
				// Without a loginLogo parameter the stored logo is kept.
				ignoreFields.add("loginLogo");
			}
			if(!ignoreFields.isEmpty()) {
				newClient.setIgnoreFields(ignoreFields.toArray(new String[0]));
			}
			
			new OidcClientDao(ctx, getIdentityProvider()).update(newClient, oldClient, con);

			// set ID Token claims

			List<Long> tokenClaimIDs = getParamLongs("oidcidtokenclaim");

			OidcIdTokenDao oidcIdTokenDao = new OidcIdTokenDao(ctx, getIdentityProvider());
			OidcAttrClient oAttrClient = new OidcAttrClient();
			oAttrClient.setOidcClientId(oidcClientId);
			// ID Token claims are always fully replaced, so an empty list removes every claim of
			// the client.
			long deletedAttributesNr = oidcIdTokenDao.delete(oAttrClient, con);
			Logger.logTrace("Deleted " + deletedAttributesNr + " entries in table OidcAttrClient.");

			for (Long id : tokenClaimIDs) {
				OidcAttrClient attrClient = new OidcAttrClient();
				attrClient.setOidcTokenAttribId(id);
				attrClient.setOidcClientId(oidcClientId);
				oidcIdTokenDao.insert(attrClient, con);
			}

			// return updated client

			OidcClient retClient = newClient;
			// The returned data is built from the request values, not reread from the database, so
			// unchanged stored fields such as the logo may not match it.
			retClient.setId(oidcClientId);

			return toMap(retClient);
		} catch (Exception e) {
			Logger.logException(e);
			// Every failure, including the 400 for an unsupported logo, is turned into a 400 with
			// a "created" message even though this path updates.
			throw new SecResultException("OpenID Connect client could not be created: " + e.getMessage(), 400);
		}
	}
	
	/**
	 * Deletes an OpenID Connect client together with its ID Token claims and user group relations.
	 * 
	 * @param oidcClientId
	 * @param ctx
	 * @param con
	 * @throws SecSignerException
	 * @throws SQLException
	 * @throws SecResultException
	 */
	private final void deleteClient(Long oidcClientId, RequestContext ctx, Connection con) throws SecSignerException, SQLException, SecResultException{
		// Check permission to delete OIDC client
		if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient", ctx, con) == false){
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an OpenID Connect client.", 
							403);
		}
		checkClientOrg(oidcClientId, ctx, con);


		OidcIdTokenDao oidcIdTokenDao = new OidcIdTokenDao(ctx, getIdentityProvider());

		// delete ID Token claims of client
		OidcAttrClient attrClient = new OidcAttrClient();
		attrClient.setOidcClientId(oidcClientId);
		// Claim and group rows go before the client row, so no relation row is left pointing at a
		// deleted client.
		long deletedAttributesNr = oidcIdTokenDao.delete(attrClient, con);
		Logger.logTrace("Deleted " + deletedAttributesNr + " entries in table OidcAttrClient.");

		// delete user group relations of this client
		OidcClientUsrGroupDao ocugdao = new OidcClientUsrGroupDao(ctx, getIdentityProvider());
		OidcClientUsrGroup ousg = new OidcClientUsrGroup();
		ousg.setOidcClientId(oidcClientId);
		long deletedTableUgrowsCount = ocugdao.delete(ousg, con);
		Logger.logTrace("Deleted " + deletedTableUgrowsCount + " entries in table OidcClientUserGroup.");

		// delete the client itself
		OidcClientDao oidcClientDao = new OidcClientDao(ctx, getIdentityProvider());
		OidcClient oidcClient = new OidcClient();
		oidcClient.setId(oidcClientId);
		long deletedTableClientRowsCount = oidcClientDao.delete(oidcClient, con);
		// Anything other than exactly one deleted client row is reported as a server error after
		// the relation rows have already been deleted.
		if (deletedTableClientRowsCount != 1) {
			throw new SecResultException("Deleted " + deletedTableClientRowsCount + " OpenID Connect clients from database. Should have been exactly 1.",
					500);
		}
		Logger.logTrace("Deleted " + deletedTableClientRowsCount + " entry in table OidcClient.");
	}
	
	/**
	 * Makes sure that the OpenID Connect client belongs to the org of the current admin.
	 */
	private final void checkClientOrg(Long oidcClientId, RequestContext ctx, Connection con) throws SecResultException {
		OidcClient storedClient;
		try {
			storedClient = new OidcClientDao(ctx, getIdentityProvider()).getById(oidcClientId, con);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("OpenID Connect client with id '" + oidcClientId + "' could not be read: " + e.getMessage(), 500);
		}
		// A missing client yields the same 403 as a client of another org, so callers cannot tell
		// the two apart.
		if (storedClient == null || !getSessionOrgId().equals(storedClient.getOrgId())) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to modify an OpenID Connect client of another org.", 
							403);
		}
	}

	/**
	 * Get the details of one OpenID Connect client
	 * 
	 * @param oidcClientId
	 * 			Id of the OpenID Connect client.
	 * @param ctx
	 *            Request context
	 * @param con
	 *            Database connection
	 * @return client details
	 */
	private final Map<String, Object> getClientDetails(Long oidcClientId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException, SignerException, ConfigException {
		
		// Check permission to get OIDC client
		if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails", ctx, con) == false){
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of an OpenID Connect client.", 
							403);
		}

		// 1. Get details of client from Dao
		OidcClientDao oidcClientDao = new OidcClientDao(ctx, getIdentityProvider());
		OidcClient oidcClient = oidcClientDao.getById(oidcClientId, con);
		
		// 2. check orgId
		if(!oidcClient.getOrgId().equals(getSessionOrgId())){
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the details of an OpenID Connect client of another org.", 
							403);
		}

		// 3. Get user groups of client from Dao
		OidcClientUsrGroupDao ocugdao = new OidcClientUsrGroupDao(ctx, getIdentityProvider());
		OidcClientUsrGroup ousg = new OidcClientUsrGroup();
		ousg.setOidcClientId(oidcClientId);
		List<OidcClientUsrGroup> mappings = ocugdao.findByExample(ousg, con);

		// 4. prepare usergroup infos
		Map<String, Object> groups = new HashMap<String, Object>();
		if (!mappings.isEmpty()) {
			// resolve user group names 
			UserGroupDao ugdao = new UserGroupDao(ctx, getIdentityProvider());
			UserGroupExtGroupMapDao ugegdao = new UserGroupExtGroupMapDao(ctx, getIdentityProvider());

			for (OidcClientUsrGroup ocug : mappings) {
				UserGroup ug = ugdao.getById(ocug.getUserGroupId(), con);
				
				// Need to get, in this case all, the details of the user group
				Map<String, Object> userGroupData = toMap(ug, ugdao, ugegdao, con); 
				// Groups are keyed by name, so two mappings to groups with the same name keep only
				// the last one.
				groups.put(ug.getName(), userGroupData);
			}

		}

		// check for query parameter of user groups
		if (hasParameter("groups")) {
			return groups;
		}

		// 5. Map OIDC client to Rest Data Format
		Map<String, Object> details = toMap(oidcClient);
		details.put("groups", groups);

		// 7. Get the ID Token claim ids of client from Dao
		OidcIdTokenDao oidcIdTokenDao = new OidcIdTokenDao(ctx, getIdentityProvider());
		OidcAttrClient oidcAttrClient = new OidcAttrClient();
		oidcAttrClient.setOidcClientId(oidcClientId);
		List<OidcAttrClient> idTokenClaimIds = oidcIdTokenDao.findByExample(oidcAttrClient, con);
		// An empty claim list is sent as null, and buildDetailsPage relies on that null check.
		details.put("oidcidtokenclaimids", idTokenClaimIds.isEmpty() ? null : idTokenClaimIds);

		// 8. Get the ID Token claims of client from Dao
		Map<Long, String> personDataTypeMap = SamlResponseAttribResource.getPersonDataTypeMap(getSessionOrgId(), con);
		details.put("personDataTypeMap", personDataTypeMap);

		OidcTokenAttribDao oidc = new OidcTokenAttribDao(ctx, getIdentityProvider());
		// A failure to load claims is only logged, so the page is still shown without the claim
		// list.
		try {
			Object attrs[] = oidc.findByIdAndClient(oidcClientId, getSessionOrgId(), con);
			details.put("oidcidtokenclaim", attrs);
		} catch(BoException e) {
			Logger.logError("Could not retrieve the configured ID Token claims for the OpenID Connect client with ID " + oidcClientId);
			Logger.logException(e);
		}
		
		// 9. resolve token end-point authentication user
		final Long tokenEndAuthUserId = oidcClient.getTokenEndAuthUserId();
		// A null or 0 user id means the client authenticates with its secret.
		if (tokenEndAuthUserId == null || tokenEndAuthUserId.longValue() == 0) {
			// if not, make sure the secret is set such that a new one can be
			// generated
			details.put("secret", (String) details.get("secret"));
			details.put("tokenendauthusername", "0");
		}
		else {
			// the client authenticates at the token endpoint with a  user and its PIN
			// get details of the user
			PinAccountService pinService = new PinAccountService(ctx, null);
			Pin pin = new Pin();
			pin.setUserIdId(tokenEndAuthUserId);

			// 9.1 count checks
			List<Pin> pinList = pinService.findByExample(pin, con);
			int counter = pinList.size();
			// The token endpoint user must own exactly one PIN account. Zero or several accounts
			// abort the whole request.
			if (1 != counter) {
				throw new SignerException(2, false,
						"Found " + counter + " PIN accounts associated with the User ID " + tokenEndAuthUserId + " authorized for the OIDC token endpoint.");

			}
			Pin toPin = pinList.get(0);

			// 9.2 setting the data
			details.put("tokenendauthusername", toPin.getExtAccountName() + " (ID: " + tokenEndAuthUserId + ")");
		}
		
		// 10. add information about logo existence and its content
		if(null != oidcClient.getLoginLogo()){
			String logo64 = Base64Codec.encode(oidcClient.getLoginLogo());
			details.put("loginLogo", logo64);
			details.put("isLoginLogoSet", Boolean.TRUE);
		}
		else{
			details.put("isLoginLogoSet", Boolean.FALSE);
			details.put("loginLogo", null);
		}
		
		return details;

	}

    /**
     * Create an OIDC client
     * 
     * @param ctx Request context
     * @param con Database connection
     * @return result
     * @throws SecResultException
     */
	private final Map<String, Object> createClient(RequestContext ctx, Connection con) throws SecResultException {
		if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.createOidcClient", ctx, con) == false) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create an OpenID Connect client.", 403);
		}
		try {

			// client information
			String clientId = getFirstParamValue("clientid");
			String redirectUri = getFirstParamValue("redirecturi");
			String secret = getFirstParamValue("secret");
			String loginDescription = getFirstParamValue("logindescription");

			// create OIDC client
			OidcClient client = new OidcClient();
			client.setClientId(clientId);
			client.setRedirectUri(redirectUri);
			client.setOrgId(getSessionOrgId()); // org is taken from current admin
			client.setSecret(secret);
			client.setLoginDescription(loginDescription);
			if (hasParameter("loginLogo")) {
				String logo64 = getFirstParamValue("loginLogo");
				// whitelist image formats
				if(!StringUtil.isNullOrEmpty(logo64)) {
					byte[] logo = ImageUtils.fromDataUri(logo64);
					if (!ImageUtils.isImageOfType(logo, 1, 3) && !StringUtil.isSvg(logo, null)) {
						throw new SecResultException("Uploaded base64 OIDC client login logo is of an unsupported type.", 400);
					}
					client.setLoginLogo(logo);
				}
			}
			client.setTokenEndAuthUserId(Long.valueOf(0));

			// persist OIDC client
			OidcClientDao oidcClientDao = new OidcClientDao(ctx, getIdentityProvider());
			oidcClientDao.insert(client, con);

			OidcIdTokenDao oidcIdTokenDao = new OidcIdTokenDao(ctx, getIdentityProvider());

			// parse ID Token claims
			List<Long> tokenClaimIDs = getParamLongs("oidcidtokenclaim"); 

			// persist attributes
			for (Long id : tokenClaimIDs) {
				OidcAttrClient attrClient = new OidcAttrClient();
				attrClient.setOidcTokenAttribId(id);
				attrClient.setOidcClientId(client.getId());
				oidcIdTokenDao.insert(attrClient, con);
			}

			return toMap(client);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("OpenID Connect client could not be created: " + e.getMessage(), 400);
		}
	}

	/**
	 * Return list of all (configured) OpenID Connect clients 
	 * @param ctx
	 * @param con
	 * @return
	 */
	private final Map<String,Object> listClients(RequestContext ctx, Connection con) throws SecResultException, SQLException{
		// Check permission to get list of OIDC clients
		if(permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", ctx, con) == false){
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the list of configured OpenID Connect clients.", 
							403);
		}

		Map<String,Object> clients = new HashMap<String,Object>();
		
		OidcClientDao oidcClientDao = new OidcClientDao(ctx, getIdentityProvider());
		OidcClient oidcClientFilter = new OidcClient();
		oidcClientFilter.setOrgId(getSessionOrgId());
		List<OidcClient> oidcClients = oidcClientDao.findByExample(oidcClientFilter, con);
		
		for(OidcClient oidc: oidcClients){
			Map<String, Object> zw = toMap(oidc);
			clients.put(String.valueOf(oidc.getId()), zw);
		}
		
		return clients;
	}
	
	@Override
	public StringBuilder createHtml(){
		if(getPathParamCount() < 1){
			return buildCreatePage();
		}
		return buildDetailsPage();
	}

	/**
	 * Render the details page of the configuration template. This page shows all information about 
	 * a single OIDC client.

	 * @return Details page of the OIDC Client
	 */
	private final StringBuilder buildDetailsPage(){
		
		StringBuilder html = null;
		html = getPatternText("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html"); 
		html.append(getPatternText("pattern/pattern_oidc_client_dialog_create_update.html"));
		html.append(getPatternText("pattern/pattern_oidc_client_details.html"));

		// This page assumes result came from getClientDetails without the "groups" parameter,
		// because it reads "groups", "oidcidtokenclaim" and "personDataTypeMap" from it.
		Map<String,String> replacer = toReplaceValues(result);
		
		// Get the assigned idTokenClaims
		List<OidcAttrClient> oidcAttrList = (List<OidcAttrClient>) result.get("oidcidtokenclaimids");
		Long listIds[] = new Long[0];
		if (oidcAttrList != null) {
			listIds = new Long[oidcAttrList.size()];
			int idx = 0;
			for (OidcAttrClient client : oidcAttrList) {
				listIds[idx++] = client.getOidcTokenAttribId();
			}
		}
		replacer.put("%oidcidtokenclaimids%", Arrays.toString(listIds));
		replacer.put("%metaurl%", getServerBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
		replacer.put("%authendpoint%", getServerBaseUrl() + "/OpenID_Authorize");
		replacer.put("%tokenendpoint%", getServerBaseUrl() + "/OpenID_Token");
		replacer.put("%jwksendpoint%", getServerBaseUrl() + "/OpenID_JWKS_JSON");
		replacer.put("%userinfoendpoint%", getServerBaseUrl() + "/OpenID_UserInfo");
		replacer.put("%endsessionendpoint%",  getServerBaseUrl() + "/OpenID_EndSession");
		replacer.put("%issuer%",  getServerBaseUrl() + "/OpenID_Token");
		// prepare ID Token claims
		OidcTokenAttrib idTokenClaims[] = (OidcTokenAttrib[]) result.get("oidcidtokenclaim");
		StringBuilder outputClaims = new StringBuilder();
		Map<Long, String> map = (Map<Long, String>) result.get("personDataTypeMap");
		if (null == map) {
			Logger.logWarning("personDataTypeMap is null. Will not be able to resolve the description of ExtPersonData entries of this person in the OIDC client details.");
		}
		// Only if there are attributes
		if (idTokenClaims != null) {
			// Names and custom values are HTML-escaped before they go into the page. The claim
			// name itself is escaped as well.
			String localType = " " + translate("50011149");
			outputClaims.append("<ul>");
			for (OidcTokenAttrib t : idTokenClaims) {
				outputClaims.append("<li>");
				outputClaims.append(StringUtil.escapeHtml(t.getName()));
				outputClaims.append(" \u2192 ");
				if( (t.getSourceAttrName() != null) ){
					// ExtPersonData! 
					outputClaims.append(StringUtil.escapeHtml(t.getSourceAttrName())).append(localType).append(" SecSign ID Server");
				} else {
					// customClaimValue
					String cleaned = StringUtil.escapeHtml(t.getFixedAttrValue());
					outputClaims.append("\"" + cleaned + "\"");
				}
				outputClaims.append("</li>");
			}
			outputClaims.append("</ul>");
		}
		
		// prepare user groups
		@SuppressWarnings("unchecked")
		Map<String, Object> userGroups = (Map<String, Object>) result.get("groups");
		String groups = "";
		// Builds a comma-separated list of group names, for example "a,b" for the groups a and b.
		// HashMap order makes the order unspecified.
		for (String s : userGroups.keySet()) {
			if (groups.isEmpty()) {
				groups += s;
			} else {
				groups += ',' + s;
			}
		}
		replacer.put("%groups%", groups);

		// Show the user groups assigned to this client
		StringBuilder outputUserGroupItem = PatternHtmlBuilder.renderUserGroups(this, (Map<String, Object>) result.get("groups"));

		// now write the dynamic content into the html
		Map<String, String> textfields = new HashMap<String, String>();
		textfields.put("%oidcidtokenclaims%", outputClaims.toString());
		textfields.put("%groupsitem%", outputUserGroupItem.toString());
		// Text fields are filled in before placeholders, so placeholder markers inside the
		// inserted claim or group HTML may be replaced as well.
		StringUtil.replaceKeysWithFlag(html, textfields, false);
		StringUtil.replaceKeys(html, replacer);
		return html;
	}

	/**
	 * Builds the page for creating an OpenID-Connect client
	 * @return the page for creating an OpenID-Connect client
	 */
	private final StringBuilder buildCreatePage() {
		StringBuilder html = null;
		html = getPatternText("pattern/pattern_oidc_client_dialog_create_update.html");
		html.append(renderMapListView(result, "oidc_client", true));
		Map<String,String> replacer = new HashMap<String,String>();
		replacer.put("%metaurl%", getServerBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
		replacer.put("%authendpoint%", getServerBaseUrl() + "/OpenID_Authorize");
		replacer.put("%tokenendpoint%", getServerBaseUrl() + "/OpenID_Token");
		replacer.put("%jwksendpoint%", getServerBaseUrl() + "/OpenID_JWKS_JSON");
		replacer.put("%userinfoendpoint%", getServerBaseUrl() + "/OpenID_UserInfo");
		replacer.put("%endsessionendpoint%",  getServerBaseUrl() + "/OpenID_EndSession");
		replacer.put("%issuer%", getServerBaseUrl() + "/OpenID_Token");
		replacer.put("%groups%", "");
		replacer.put("%secret%", "");
		replacer.put("%clientid%", "");
		replacer.put("%redirecturi%", "");
		// "0" matches the value getClientDetails uses for clients without a token endpoint user.
		replacer.put("%tokenendauthusername%", "0");
		StringUtil.replaceKeys(html, replacer);
		return html;
	}
	
	/**
	 * Creates a new secret for OpenID Connect clients. This REST call just generates
	 * a new string that can be used as secret. The client is still registered 
	 * with its old secret in the database until the secret is updated.
	 *  
	 * @return map with the new secret under the key newSecret
	 */
	private final Map<String, Object> createNewSecret() {
		// DB is not checked for uniqueness of secret
		PinTanAdmin secretPolicy = PinTanAdminDao.createDefaultPolicy(0, getSessionOrgId());
		secretPolicy.setAllowSpecialChars(Boolean.FALSE);
		secretPolicy.setMinPinLength(32);
		secretPolicy.setMaxPinLength(32);
		String secret = SecSignIdManager.generatePasswordFromPolicy(secretPolicy);
		Map<String, Object> map = new HashMap<>();
		map.put("newSecret", secret);
		return map;
	}

}
