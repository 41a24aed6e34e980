/*
 * Manages OpenID Connect ID Token claims that belong to the session's organisation, exposed as a
 * REST resource with an HTML rendering. GET either returns one claim's details or lists all claims
 * of the org keyed by id. POST either updates a claim from request parameters or creates a new
 * one. DELETE removes each given id, refusing claims that are still referenced. Each operation
 * first checks its own named permission and answers 403 on failure, and returned data goes into
 * the inherited result field, which createHtml later renders as a list or detail dialog.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.user.bo.PersonDataType;

public class OidcIdTokenClaimResource extends RestRequest {

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// When isUsingRestDefaults is true, the first path parameter is read as the claim id;
			// otherwise the whole org's list is returned.
			result = getIdTokenClaimDetails(getPathParamLong(0), context, conn);
		} else {
			result = listIdTokenClaims(context, conn);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// Updating returns nothing, so result is not assigned on this branch.
			updateIdTokenClaim(getPathParamLong(0), context, conn);
		} else {
			result = createIdTokenClaim(context, conn);				
		}
	}

    @Override
    protected void doDelete(RequestContext context, Connection conn)
            throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            // A null id array deletes nothing. An exception for one id ends the loop, so ids after
            // it are not processed while earlier ones are already deleted.
            Long[] ids = getPathParamLongs(0);
            if (ids != null) {
                for (Long id : ids) {
                    deleteIdTokenClaim(id, context, conn);
                }
            }
        } else {
            throw wrongParameterCount();
        }
    }

	private void updateIdTokenClaim(Long claimId, RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to update an OpenID Connect ID Token claim.",
					403);
		}
		// Passing true makes buildIdTokenClaim record which optional parameters were absent, as
		// the claim's selected attributes.
		OidcTokenAttrib tokenAttribute = buildIdTokenClaim(true);
		// The where condition pairs the claim id with the session org id, so only a row of the
		// caller's org matches the update.
		OidcTokenAttrib whereCond = new OidcTokenAttrib();
		whereCond.setId(claimId);
		whereCond.setOrgId(getSessionOrgId());
		OidcTokenAttribDao dao = new OidcTokenAttribDao(context, getIdentityProvider());
		try {
			dao.updateBo(tokenAttribute, whereCond, conn);
		} catch (BoException e) {
			throw new SecResultException("OpenID Connect ID Token claim could not be updated: " + e.getMessage(),
					500, e);
		}
	}
	
	private void deleteIdTokenClaim(Long claimId, RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim", context, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to delete an OpenID Connect ID Token claim.",
                    403);
        }
		Logger.logInfo("Deleting OpenID Connect ID Token claim with ID '" + claimId + "'.");
        try {
        	OidcIdTokenDao tokenDao = new OidcIdTokenDao(context, getIdentityProvider());
        	OidcAttrClient cond = new OidcAttrClient();
        	cond.setOidcTokenAttribId(claimId);
        	// A claim still referenced by any client attribute row is refused with 403 before the
        	// claim itself is even loaded.
        	if (tokenDao.countBo(cond, conn) > 0L) {
        		throw new SecResultException("The OpenID Connect ID Token claim is in use. Therefore it cannot be deleted",
        				403);
        	}
            OidcTokenAttribDao dao = new OidcTokenAttribDao(context, getIdentityProvider());
            OidcTokenAttrib token = dao.getById(claimId, conn);
            // A claim from another org is rejected with 403 rather than deleted.
            if (token != null && !getSessionOrgId().equals(token.getOrgId())) {
                throw new SecResultException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to delete an OpenID Connect ID Token claim of another org.",
                        403);
            }
			dao.deleteByBo(token, conn);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecResultException("The OpenID Connect ID Token claim cannot be deleted: " + e.getMessage(),
					500, e);
		}
	}

	private Map<String, Object> getIdTokenClaimDetails(Long claimId, RequestContext context, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		if (! permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to get details of an OpenID Connect ID Token claim.",
					403);
		}
		OidcTokenAttribDao dao = new OidcTokenAttribDao(context, getIdentityProvider());
		OidcTokenAttrib claim = dao.getById(claimId, conn);
		// A claim of a different org yields 403, not its data.
		if (claim.getOrgId().equals(getSessionOrgId())) {
			return toClaimMap(claim, SamlResponseAttribResource.getPersonDataTypes(getSessionOrgId(), conn));
		} else {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to get details of an OpenID Connect ID Token claim of another org.",
					403);
		}
	}

	private Map<String, Object> createIdTokenClaim(RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		if (! permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to create an OpenID Connect ID Token claim.",
					403);
		}
		OidcTokenAttrib tokenAttribute = buildIdTokenClaim(true);
		OidcTokenAttribDao dao = new OidcTokenAttribDao(context, getIdentityProvider());
		try {
			dao.insert(tokenAttribute, conn);
			return toClaimMap(tokenAttribute, SamlResponseAttribResource.getPersonDataTypes(getSessionOrgId(), conn));
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecResultException("OpenID Connect ID Token claim could not be created: " + e.getMessage(),
					500, e);
		}
	}

	/**
	 * Builds an unsaved claim from request parameters for the session org. The name is required
	 * and a null or empty name gives 400. srcattrname and fixedattrname are optional and are
	 * copied as given, even when null.
	 */
	private OidcTokenAttrib buildIdTokenClaim(boolean selectMissingAttributes) throws SecResultException {
		String name = getFirstParamValue("name");
		if (StringUtil.isNullOrEmpty(name)) {
			throw new SecResultException("No name for OpenID Connect ID Token claim given.", 400);
		}
		String srcAttrName = getFirstParamValue("srcattrname");
		String valueParam = getFirstParamValue("fixedattrname");
		OidcTokenAttrib tokenAttribute = new OidcTokenAttrib();
		tokenAttribute.setOrgId(getSessionOrgId());
		tokenAttribute.setName(name);
		tokenAttribute.setSourceAttrName(srcAttrName);
		tokenAttribute.setFixedAttrValue(valueParam);
		if (selectMissingAttributes) {
			List<String> missingAttributes = new ArrayList<>();
			// Only null counts as missing, so an empty string is kept as a value. For example,
			// sending only srcattrname gives the selected attributes ["FixedAttrValue"]. Sending
			// both leaves the selected attributes unset.
			if (srcAttrName == null) {
				missingAttributes.add("SourceAttrName");
			}
			if (valueParam == null) {
				missingAttributes.add("FixedAttrValue");
			}
			if (!missingAttributes.isEmpty()) {
				tokenAttribute.setSelectedAttributes(missingAttributes.toArray(new String[0]));
			}
		}
		return tokenAttribute;
	}
	
	private Map<String, Object> listIdTokenClaims(RequestContext context, Connection conn) throws SQLException, SecResultException {
		if (! permissionChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName()
					+ "' is not allowed to the get list of OpenID Connect ID Token claims.",
					403);
		}
		// The result maps each claim id, as a string, to its claim map, and an org with no claims
		// gives an empty map.
		Map<String, Object> resultMap = new HashMap<>();
		OidcTokenAttribDao dao = new OidcTokenAttribDao(context, getIdentityProvider());
		OidcTokenAttrib cond = new OidcTokenAttrib();
		cond.setOrgId(getSessionOrgId());
		List<OidcTokenAttrib> claims = dao.findByExample(cond, conn);
		// Person data types are loaded once for the whole list instead of once per claim.
		Map<Long, PersonDataType> personDataTypes = SamlResponseAttribResource.getPersonDataTypes(getSessionOrgId(), conn);
		for (OidcTokenAttrib claim : claims) {
			Map<String, Object> claimMap = toClaimMap(claim, personDataTypes);
			resultMap.put(String.valueOf(claim.getId()), claimMap);
		}
		return resultMap;
	}
	
	/**
	 * Extends the base map with the source attribute name and the fixed value, plus a constant
	 * directory label. The output key is "fixedattrvalue", while the request parameter read in
	 * buildIdTokenClaim is "fixedattrname".
	 */
	private static Map<String, Object> toClaimMap(OidcTokenAttrib claim,
			Map<Long, PersonDataType> personDataTypes) {
		Map<String, Object> claimMap = toBaseMap(claim);
		claimMap.put("srcattrname", claim.getSourceAttrName());
		claimMap.put("fixedattrvalue", claim.getFixedAttrValue());
		claimMap.put("extldapdirurl", "SecSign ID Server");
		return claimMap;
	}

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	public StringBuilder createHtml() {
		// The detail dialog is chosen under the same isUsingRestDefaults condition that made doGet
		// fetch a single claim.
		if (isUsingRestDefaults()) {
			return detailsDialog();
		}
		return createDialog();		
	}

	/**
	 * Appends the list view to the creation form template and then blanks the form placeholders,
	 * giving an empty create form above the existing claims.
	 */
	private StringBuilder createDialog() {
		StringBuilder tmp = getPatternText("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
		tmp.append(renderMapListView(result, "oidc_idtoken_claim", true));
		Map<String, Object> valuesMap = new HashMap<>();
		valuesMap.put("%fixedattrvalue%", "");
		valuesMap.put("%srcattrname%", "");
		valuesMap.put("%name%", "");
		// Replacement runs after the append, so placeholders in both the template and the rendered
		// list view are replaced.
		StringUtil.replaceKeysEscaped(tmp, valuesMap);
		return tmp;
	}
	
	private StringBuilder detailsDialog() {
		// The creation form and the details pattern are joined first, so the values from result
		// fill placeholders in both.
		StringBuilder tmp = getPatternText("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
		tmp.append(getPatternText("pattern/pattern_oidc_idtoken_claim_details.html"));
		StringUtil.replaceKeysEscaped(tmp, toReplaceValues(result));
		return tmp;
	}
	
}
