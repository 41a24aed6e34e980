/*
 * Manages an organization's SAML identity providers over REST. GET lists providers, lists only
 * their names, returns one provider together with its auto-assigned user groups, or tests a
 * metadata URL. POST creates a provider, updates one fully, or only switches its active flag.
 * DELETE removes providers by id. Each operation first checks a named permission and throws a 403
 * SecResultException when it is missing. Responses go into the inherited result field, which
 * createHtml later turns into a page, using the autoGroups field filled by the single-provider
 * GET. Auto groups arrive and leave as group reference ids, which create and update translate to
 * internal group ids before saving.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;

/**
 * REST handler, which handles the managing of SAML identity providers.
 */
public class SamlIdentityProviderHandler extends IdentityProvRestHandler
{
	/**
	 * Maps a group reference id, as a string, to the group name. It is rebuilt by
	 * getIdentityProvider and read again by buildConfigHtml. It is therefore state shared between
	 * the single-provider GET and the HTML rendering of that request.
	 */
	private Map<String, Object> autoGroups;

	@Override
	protected Set<Integer> allowedMethods() {
		// GET, POST and DELETE are the accepted methods.
		return methodsGetPostDelete;
	}
	
	@Override
	protected void doGet( RequestContext aRequestContext, Connection aDBConnection )
	throws SQLException, SecSignerException, SecResultException {
		// In the REST-default form exactly one path parameter is expected. It is either the
		// literal "TestMetadata" (any case) or a numeric provider id. Any other count is rejected.
		if ( isUsingRestDefaults() ) {
			if ( getPathParamCount() == 1 ) {
				if ( getPathParam(0).equalsIgnoreCase( "TestMetadata" ) ) { // Test Meta-Data URL avaliability
					result = testMetadataUrl(aRequestContext, aDBConnection);
				} else {
					Long lValue = null;
					try {
						// A value such as "abc" fails here and is reported as a 400
						// SecSignerException, after the raw value is logged.
						lValue = getPathParamLong( 0 );
					} catch ( NumberFormatException nfe ) {
						final String sMessage = "Could not convert parameter to numeric during an identity provider get request.";
						Logger.logExceptionWithMessage(nfe, "The value for '" + getPathParam( 0 ) + "' is not numeric (" + getPathParam( 0 ) + "): " + nfe.getMessage() );
						throw new SecSignerException(400, sMessage );
					}
					result = getIdentityProvider(lValue, aRequestContext, aDBConnection );
				}
			} else {
				throw unknownParameter();
			}
		} else {
			// Without path parameters, the "names" parameter chooses between a compact id-to-name
			// map and the full details of every provider.
			if ( hasParameter("names")) {
				result = getIdentityProviderNames(aRequestContext, aDBConnection);
			} else {
				result = getIdentityProviders( aRequestContext, aDBConnection );
			}
		}
	}
		
	/**
	 * Get all identity providers of the organization.
	 * 
	 * @param aRequestContext
	 * @param aDBConnection
	 * @return List of identity providers.
	 * @throws SecResultException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> getIdentityProviders( RequestContext aRequestContext, Connection aDBConnection )
			throws SecResultException, SecSignerException {
		// Listing requires the list permission. getIdentityProviderNames checks the same
		// permission.
		if ( ! permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", aRequestContext, aDBConnection ) ) {
			final String message = "User '" + permissionChecker.getUserName() + "' is not allowed to get list of identity providers." ;
			throw new SecResultException(message, 403);
		}	
		
		final SamlIdentityProvDao SpDao = new SamlIdentityProvDao(aRequestContext, getIdentityProvider() );
		final List<SamlIdentityProv>  idpList = SpDao.findByOrgId(  getOrgId(), aDBConnection );
		
		// Keys are the provider ids as strings, e.g. id 7 becomes "7", each mapped to its full
		// SAML map. An organization without providers yields an empty map.
		Map<String, Object> getResult = new HashMap<>();	
		for (SamlIdentityProv idp: idpList)   {
			getResult.put(String.valueOf(idp.getId()), toSamlMap(idp));
		}
		return getResult;
	}

	/**
	 * Get identity provider names.
	 * 
	 * @param aRequestContext
	 * @param aDBConnection
	 * @return List of identity provider names.
	 * @throws SecResultException
	 * @throws SecSignerException
	 */
	private final Map<String, Object> getIdentityProviderNames(RequestContext aRequestContext, Connection aDBConnection)
			throws SecResultException, SecSignerException {
		if ( ! permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", aRequestContext, aDBConnection ) ) {
			final String message = "User '" + permissionChecker.getUserName() + "' is not allowed to get the identity provider names" ;
			throw new SecResultException(message, 403);
		}	
		
		final SamlIdentityProvDao SpDao = new SamlIdentityProvDao(aRequestContext, getIdentityProvider() );
		final List<SamlIdentityProv>  idpList = SpDao.findByOrgId(  getOrgId(), aDBConnection );

		Map<String, Object> getResult = new HashMap<>();	
		
		for (SamlIdentityProv idp: idpList) {
			// Only the name is returned per id, e.g. {"7": "Corporate IdP"}.
			getResult.put(String.valueOf(idp.getId()), idp.getName());
		}
		return getResult;
	}
	
	/**
	 * Test params to test the metadata-url.
	 * 
	 * @param aRequestContext
	 * @param aDBConnection
	 * @return Map<String, Object> Getresult 
	 * @throws SecResultException 
	 */
	private final Map<String, Object> testMetadataUrl(RequestContext aRequestContext, Connection aDBConnection) throws SecResultException {
		// Testing a URL requires the update permission, not the read permission.
		if ( ! permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", aRequestContext, aDBConnection )) {
			final String sMessage = "User '" + permissionChecker.getUserName() + "' is not allowed to update the SAML identity providers and test a metadata URL";
			throw new SecResultException( sMessage, 403 );
		}
																
		// Read metadata url param
		String fetchURL = getFirstParamValue(new String[]{"metadataurl"});	
		Logger.logTrace("Testing SAML Metadata URL " + fetchURL);
		
		// Try to fetch the metadata
		if (fetchURL != null && !fetchURL.isEmpty()) {
			try {
				SamlIdpMetadata metaData = SamlMetadataCache.loadMetadata(fetchURL,  true);
				Map<String, Object> getResult = new HashMap<>();
				// The response carries only the single sign-on URL read from the fetched metadata.
				getResult.put("ssourl", metaData.getSingleSignOnUrl());
				return getResult;
			} catch(Exception e) {
				// Any failure while loading or reading the metadata becomes a 400 carrying the
				// original message.
				throw new SecResultException( "There was an error testing the Metadata URL: " + e.getMessage(), 400 );
			}
		} else {
			throw new SecResultException("The metadata URL is not set", 400);
		}
	}



	/**
	 * Get SAML identity provider object with ID aId from database, and write info to result.
	 * @param aId
	 * @param aRequestContext
	 * @param aDBConnection
	 * @throws SecResultException
	 * @throws SQLException
	 */
	protected Map<String, Object> getIdentityProvider( Long aId, RequestContext aRequestContext, Connection aDBConnection ) throws SecResultException,SQLException {
		if ( ! permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", aRequestContext, aDBConnection ) ) {
			final String message = "User '" + permissionChecker.getUserName() + "' is not allowed to get the identity provider with id '"+aId+"'" ;
			throw new SecResultException(message, 403);
		}
		try {
			final SamlIdentityProvDao identityProvDao = new SamlIdentityProvDao( aRequestContext, getIdentityProvider() );
			final SamlIdentityProv identityProv = identityProvDao.findById( aId, aDBConnection );
			Map<String, Object> getResult = new HashMap<>();
			// When no provider is found the map stays empty. The auto group entries below are
			// still added, so an unknown id yields a map holding only those entries.
			if (identityProv != null) {
				getResult = toSamlMap(identityProv);
			} 
		
			final SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao( aRequestContext, getIdentityProvider() );
			try {
				// Reset on every call so groups from an earlier lookup never leak into this one.
				autoGroups = new HashMap<>();
				StringBuilder sbAutoGroupNames = new StringBuilder();
				final List<SamlAutoGroup> samlAutoGroupList = samlAutoGroupDao.findByProviderAndOrg(aId, getOrgId(), aDBConnection);
				if (!samlAutoGroupList.isEmpty()) {
					final GenericUserGroupRepository groupRepository = new GenericUserGroupRepository( aRequestContext, getIdentityProvider() );
					for (SamlAutoGroup autogrp : samlAutoGroupList) {
						// map key: id, map value: group name
						Long groupId = autogrp.getGenericUserGroupId();
						// The name comes from getReferencedGroupName. The map key is the group's
						// reference id, the same kind of id that create and update accept in
						// autoGroupSAML.
						String groupName = groupRepository.getReferencedGroupName(groupId, aDBConnection);
						GenericUserGroup g = groupRepository.getById(groupId, aDBConnection);
						autoGroups.put(String.valueOf(g.getReferenceId()), groupName);
					
						// Builds a comma-separated list without a leading comma, e.g. "Admins"
						// then "Admins,Sales".
						if (sbAutoGroupNames.length() == 0) {
							sbAutoGroupNames.append(groupName);
						} else {
							sbAutoGroupNames.append("," + groupName);				
						}
					}
				} 
				getResult.put("autogroup", autoGroups);
				// The StringBuilder itself is stored, not its string.
				getResult.put("autogroupString", sbAutoGroupNames);
			} catch (Exception e) {
				// Both autogroup keys are put only after the loop, so on any failure neither key
				// is present. The autoGroups field may still hold the groups read before the
				// failure.
				Logger.logError("Error updating auto groups for SAML IdP " + aId);
				Logger.logException(e);
			}
			return getResult;
			
		} catch ( SecSignerException e ) {
			// Only a SecSignerException from the outer block, the provider DAO or its lookup,
			// becomes a not-found error. Failures in the group block are caught above.
			throw notFound("SamlIdentityProv" , aId );
		}
	}

	@Override
	protected void doPost(RequestContext aRequestContext, Connection aDBConnection) throws SecSignerException, SecResultException {
		// One numeric path parameter means update of that id. No path parameter means create.
		if ( isUsingRestDefaults() ) {
			if ( getPathParamCount() == 1 ) {
				Long id = null;
				try {
					id = getPathParamLong( 0 );
				} catch ( NumberFormatException nfe ) {
					final String sMessage = "Could not convert parameter to numeric during an identity provider post request.";
					Logger.logExceptionWithMessage(nfe, "The value for '" + getPathParam( 0 ) +
							"' is not numeric (" + getPathParam( 0 ) + "): " + nfe.getMessage() );
					// A non-numeric id is reported as 400, as in doGet.
					throw new SecSignerException(400, sMessage );
				}
				result = updateIdentityProvider(id, aRequestContext, aDBConnection);
			} else {
				throw unknownParameter();
			}
		} else {
			result = createIdentityProvider(aDBConnection);
		}
	}

	/**
	 * Create a new instance of identityProvider.
	 * @param aDBConnection
	 * @throws SecResultException
	 */
	private final Map<String, Object> createIdentityProvider(Connection aDBConnection) throws SecResultException {
		// doPost does not pass its context here, so this method takes RequestContext.getInstance()
		// for the permission check and the DAOs.
		if (! permissionChecker.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", RequestContext.getInstance(), aDBConnection)) {
			final String message = "User '" + permissionChecker.getUserName() + "' is not allowed to create a identity provider." ;
			throw new SecResultException(message, 403);
		}		
		final SamlIdentityProvDao identityProvDao = new SamlIdentityProvDao(RequestContext.getInstance(), getIdentityProvider());
		
		SamlIdentityProv idp;
		try {
			final String nameSaml = getFirstParamValue(new String[]{"nameSAML"}); 
			final String ssoServiceUrl = getFirstParamValue(new String[]{"ssoServiceUrl"}); 
			final String nameIdPolicy = getFirstParamValue(new String[]{"nameIdPolicy"}); 
			// Boolean.valueOf yields true only for "true" in any case. A missing parameter or any
			// other text gives false.
			final Boolean assertConsAttr = Boolean.valueOf(getFirstParamValue(new String[]{"assertConsAttr"})); 
			final Boolean forceAuthn = Boolean.valueOf(getFirstParamValue(new String[]{"forceAuthn"})); 
			final Boolean isPassive = Boolean.valueOf(getFirstParamValue(new String[]{"isPassive"})); 
			final String postLoginUri= getFirstParamValue(new String[]{"postLoginUri"}); 
			final String logoutUri = getFirstParamValue(new String[]{"logoutUri"}); 
			final Boolean active = Boolean.valueOf(getFirstParamValue(new String[]{"active"})); 
			final String attrForUsername = getFirstParamValue(new String[]{"attrForUsername"}); 
			final String attrForLastName = getFirstParamValue(new String[]{"attrForLastName"}); 
			final String attrForFirstName = getFirstParamValue(new String[]{"attrForFirstName"}); 
			final String attrForEmail = getFirstParamValue(new String[]{"attrForEmail"}); 
			final String attrForCountry = getFirstParamValue(new String[]{"attrForCountry"}); 
			final String attrForState = getFirstParamValue(new String[]{"attrForState"}); 
			final String attrForLocation = getFirstParamValue(new String[]{"attrForLocation"}); 
			final String attrForDepartmnt = getFirstParamValue(new String[]{"attrForDepartmnt"}); 
			final String attrForCompany = getFirstParamValue(new String[]{"attrForCompany"}); 
			final String attrForPosition = getFirstParamValue(new String[]{"attrForPosition"}); 
			final String attrForUserPrincipalName = getFirstParamValue(new String[]{"attrForUserPrincipalName"}); 
			final String attrForAdGuid = getFirstParamValue(new String[]{"attrForAdGuid"}); 
			final String attrForAdSid =  getFirstParamValue(new String[]{"attrForAdSid"}); 
			final String metadataUrl = getFirstParamValue(new String[]{"metadataUrl"}); 
			final GenericUserGroupRepository groupRepository =  new GenericUserGroupRepository( RequestContext.getInstance(), getIdentityProvider() );
		
			String[] autoGroup = getParameterValues("autoGroupSAML");
			// A request without autoGroupSAML is treated as an empty group list.
			if (autoGroup == null) autoGroup = new String[0];
			Long[] currentGroupIds = new Long[autoGroup.length];
			
			// Each submitted reference id is parsed and resolved to the internal group id. A
			// non-numeric value or a failed lookup throws here, before the provider is written,
			// and ends in the 500 below.
			for (int i=0; i < autoGroup.length; i++) {
				Long refId = Long.valueOf(autoGroup[i]);
				GenericUserGroup gug = groupRepository.findGroup(Long.valueOf(1), refId, getOrgId(), aDBConnection);
				currentGroupIds[i] = gug.getId();
			}
			
			idp = identityProvDao.createIdentityProvider(getOrgId(),
					nameSaml,
					ssoServiceUrl,
					nameIdPolicy,
					assertConsAttr,
					forceAuthn,
					isPassive,
					postLoginUri,
					logoutUri,
					active,
					attrForUsername,
					attrForLastName,
					attrForFirstName,
					attrForEmail,
					attrForCountry,
					attrForState,
					attrForLocation,
					attrForDepartmnt,
					attrForCompany,
					attrForPosition,
					attrForUserPrincipalName,
					attrForAdGuid,
					attrForAdSid,
					metadataUrl,
					aDBConnection);
			
			/* Create auto groups */
			final SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao( RequestContext.getInstance(), getIdentityProvider() );
			// Auto groups are saved under the id of the newly created provider, so this must run
			// after createIdentityProvider.
			samlAutoGroupDao.saveAutoGroups(currentGroupIds,
					idp.getId(),
					getOrgId(),
					aDBConnection);
		} catch ( Exception e ) {
			Logger.logException(e);		
			final String message = "SAML identity provider could not be created by user '" + permissionChecker.getUserName() + "' " + e.getMessage() ;
			// Every failure, including parse and lookup errors, is reported as 500 with the user
			// name and the original message.
			throw new SecResultException(message, 500);
		}
		// idp is always assigned here, because the catch block always throws.
		return toSamlMap(idp );
	}
	
	

	/**
	 * Update SAML identity provider configuration.
	 * @param aId
	 * @param aRequestContext
	 * @param aDBConnection
	 * @throws SecResultException
	 */
	private final Map<String, Object> updateIdentityProvider(final Long aId, RequestContext aRequestContext, Connection aDBConnection) throws SecResultException {
		if ( ! permissionChecker.hasPermission( "welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", aRequestContext, aDBConnection )) {
			final String sMessage = "User '" + permissionChecker.getUserName() + "' is not allowed to update the identity provider with id '"+aId+"'";
			throw new SecResultException( sMessage, 403 );
		}

		final SamlIdentityProvDao identityProvDao = new SamlIdentityProvDao(aRequestContext, getIdentityProvider() );

		// update=status selects a path that only switches the active flag. Every other request
		// performs the full update below.
		String status = getFirstParamValue(new String[]{"update"});
		if ("status".equals(status)) {
			// Only "1" activates. Any other value deactivates.
			Boolean setAsActive = getFirstParamValue(new String[]{"status"}).equals("1");
		
			SamlIdentityProv identityProv;
			try {
				identityProv = identityProvDao.setActive(setAsActive, aId, aDBConnection);
			} catch ( Exception e ) {
				Logger.logException(e);
				final String message = "State of SAML Identity provider could not be updated by user '" + permissionChecker.getUserName() + "' " + e.getMessage() ;
				throw new SecResultException( message, 500 );
			}
			return toSamlMap(identityProv);
		} else {
			// This path never reads the "active" parameter and does not pass one on, so the active
			// flag is left to setActive.
			SamlIdentityProv identityProv = null;
			try {

				final String nameSaml = getFirstParamValue(new String[]{"nameSAML"}); 
				final String ssoServiceUrl = getFirstParamValue(new String[]{"ssoServiceUrl"}); 
				final String nameIdPolicy = getFirstParamValue(new String[]{"nameIdPolicy"}); 
				final Boolean assertConsAttr = Boolean.valueOf(getFirstParamValue(new String[]{"assertConsAttr"})); 
				final Boolean forceAuthn = Boolean.valueOf(getFirstParamValue(new String[]{"forceAuthn"})); 
				final Boolean isPassive = Boolean.valueOf(getFirstParamValue(new String[]{"isPassive"})); 
				final String postLoginUri= getFirstParamValue(new String[]{"postLoginUri"}); 
				final String logoutUri = getFirstParamValue(new String[]{"logoutUri"}); 
				final String attrForUsername = getFirstParamValue(new String[]{"attrForUsername"}); 
				final String attrForLastName = getFirstParamValue(new String[]{"attrForLastName"}); 
				final String attrForFirstName = getFirstParamValue(new String[]{"attrForFirstName"}); 
				final String attrForEmail = getFirstParamValue(new String[]{"attrForEmail"}); 
				final String attrForCountry = getFirstParamValue(new String[]{"attrForCountry"}); 
				final String attrForState = getFirstParamValue(new String[]{"attrForState"}); 
				final String attrForLocation = getFirstParamValue(new String[]{"attrForLocation"}); 
				final String attrForDepartmnt = getFirstParamValue(new String[]{"attrForDepartmnt"}); 
				final String attrForCompany = getFirstParamValue(new String[]{"attrForCompany"}); 
				final String attrForPosition = getFirstParamValue(new String[]{"attrForPosition"}); 
				final String attrForUserPrincipalName = getFirstParamValue(new String[]{"attrForUserPrincipalName"}); 
				final String attrForAdGuid = getFirstParamValue(new String[]{"attrForAdGuid"}); 
				final String attrForAdSid =  getFirstParamValue(new String[]{"attrForAdSid"}); 
				final String metadataUrl = getFirstParamValue(new String[]{"metadataUrl"}); 
				final GenericUserGroupRepository groupRepository =  new GenericUserGroupRepository( aRequestContext, getIdentityProvider() );
		
				String[] autoGroup = getParameterValues("autoGroupSAML");
				// Reference ids are resolved to internal group ids as in createIdentityProvider,
				// before the provider row is updated.
				Long[] currentGroupIds = new Long[autoGroup.length];
			
				for (int i=0; i < autoGroup.length; i++) {
					Long refId = Long.valueOf(autoGroup[i]);
					GenericUserGroup gug = groupRepository.findGroup(Long.valueOf(1), refId, getOrgId(), aDBConnection);
					currentGroupIds[i] = gug.getId();
				}

				// aId and the organization id are passed together with the submitted fields.
				identityProv = identityProvDao.updateIdentityProvider(getOrgId(),
						nameSaml,
						ssoServiceUrl,
						nameIdPolicy,
						assertConsAttr,
						forceAuthn,
						isPassive,
						postLoginUri,
						logoutUri,
						attrForUsername,
						attrForLastName,
						attrForFirstName,
						attrForEmail,
						attrForCountry,
						attrForState,
						attrForLocation,
						attrForDepartmnt,
						attrForCompany,
						attrForPosition,
						attrForUserPrincipalName,
						attrForAdGuid,
						attrForAdSid,
						aId,
						metadataUrl,
						aDBConnection);
			
				/* Create auto groups */
				final SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao( aRequestContext, getIdentityProvider() );
				// The submitted groups are saved for the updated provider id.
				samlAutoGroupDao.saveAutoGroups(currentGroupIds,
						aId,
						getOrgId(),
						aDBConnection);

			} catch ( Exception e ) {
				Logger.logException(e);
				final String message = "Saml Identity provider could not be updated by user '" + permissionChecker.getUserName() + "' " + e.getMessage() ;
				// Any failure is reported as 500 with the user name and the original message.
				throw new SecResultException(message, 500);
			}
			return toSamlMap(identityProv);
		}
	}
	
	
	@Override
	protected void doDelete(RequestContext aRequestContext, Connection aDBConnection) throws SQLException, SecSignerException, SecResultException {
		if ( isUsingRestDefaults() ) {
			if ( getPathParamCount() == 1 ) {
				Long[] ids;
				try {
					// The single path parameter is parsed into an array of provider ids. A
					// non-numeric value is reported as 400.
					ids = getUrlParamAsLongArray( 0 );
				} catch ( NumberFormatException nfe ) {
					final String sMessage = "Could not convert parameter to numeric during an identity provider delete request.";
					Logger.logExceptionWithMessage(nfe, "The value for '" + getPathParam( 0 ) +
							"' is not numeric (" + getPathParam( 0 ) + "): " + nfe.getMessage() );
					throw new SecSignerException(400, sMessage );
				}
				// A null id array ends the request with nothing deleted and no error.
				if ( ids == null )
					return;
				
				final SamlIdentityProvDao identityProviderDao = new SamlIdentityProvDao(aRequestContext, getIdentityProvider() );
				for ( Long id : ids ) {
					// Ids that match no provider are skipped silently. The others are deleted one
					// at a time in the given order.
					if (identityProviderDao.findById(id, aDBConnection) != null ) {
						deleteSamlIdentityProvider ( id, aRequestContext, aDBConnection );
					}
				}
			} else {
				throw wrongParameterCount();
			}
		} else {
			// Both the wrong path count and the plain collection form end with the same
			// parameter-count error.
			throw wrongParameterCount();
		}
	}

	/**
	 * Get HTML output of get, if there is only one parameter.
	 */
	@Override
	public StringBuilder createHtml() {
		// Only the single-parameter form, a provider detail view, is rendered as HTML. Other
		// requests get null.
		if ( getPathParamCount() == 1 ) 
			return buildConfigHtml();
		return null;
	}
	
	/**
	 * Prepare config HTML (view existing SAML idp's). 
	 * @return HTML StringBuilder
	 */
	private final StringBuilder buildConfigHtml() {	
		StringBuilder html = getPatternText("pattern/pattern_saml_identityprov_details.html"); // super template
		html.append(getPatternText("pattern/pattern_saml_identityprov_dialog_create_update.html"));
		// The placeholders come from the result map, so the single-provider GET must have filled
		// result before rendering.
		final Map<String, String> values = toPlaceholderMap(result);
		addPlaceholders(values);
		// Uses the autoGroups field from the same request's getIdentityProvider call, serialized
		// to JSON.
		values.put("%autogroup%", Json.toJson(autoGroups, false, false));
		StringUtil.replaceKeysEscaped( html, values );
		// The provider id is read back from the %id% placeholder, so result must hold a numeric
		// id. The extra parameters are replaced only after the escaped values.
		final Map<String, String> extraParams = getExtraParams(Long.valueOf(values.get("%id%"))); //take id
		StringUtil.replaceKeysWithFlag( html, extraParams, false );

		return html;
	}
	
	/**
	 * Creates extra params, SamlLoginAttributes
	 * @param aId
	 * @return extraParams, extra html block
	 */
	private static Map<String, String> getExtraParams(final Long aId) {
		final SamlResponse prs = SamlIdentityBroker.removeResponse(aId);
		final Map<String, String> extraParams = new HashMap<>(1);
		if ( prs != null ) {
			// Uses the attributes of the SamlResponse stored for this provider id. Without one,
			// the placeholder becomes the empty JSON object "{}".
			extraParams.put("%test-login-attributes%", prs.getAttributes());
		} else {
			extraParams.put("%test-login-attributes%", "{}");
		}
		return extraParams;
	}
	
	/**
	 * Addes placeholders.
	 * @param aValues
	 */
	private final void addPlaceholders(Map<String, String> aValues) {
		// These URLs are built from the server base URL. The entity id is the base URL itself.
		aValues.put("%samlurl%", getServerBaseUrl() + "SamlIdentityBrokerLogin/");
		aValues.put("%entityid%", getServerBaseUrl()); // entityID -> server base URL
		if (aValues.containsKey("%name%")) { 
			// The redirect URI is added only when result supplied a provider name.
			aValues.put("%redirecturi%", SamlIdentityBroker.getAssertionConsumerUrl(getOrgId(), aValues.get("%name%")));
		}
		aValues.put("%metaurl%", getServerBaseUrl() + "SamlServiceProviderMeta/");
		// Marks the shared create/update dialog as being in update mode.
		aValues.put("%isUpdate%", "true");
	}
}
