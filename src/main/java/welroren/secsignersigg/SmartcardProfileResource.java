/*
 * Handles REST requests on smartcard profiles and renders their HTML pages. GET lists profiles,
 * filtered by a keyword in the first path parameter, or searches smartcard owners, or shows one
 * profile by ID. POST with an ID updates a profile's status or data, POST without one creates a
 * profile, and DELETE removes profiles after their certificate profile links. Listing also fills
 * ldapServerOptions, which buildEditPage inserts later, so the edit page shows LDAP options only
 * after getSmartcardProfileList ran in the same instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;

/**
 * The REST resource to list, create and manage smartcard profiles.
 */
public class SmartcardProfileResource extends SmartcardOwnerSearch {

	/**
	 * HTML &lt;select&gt;/&lt;/select&gt; options for LDAP servers, used for importing
	 * smartcard owners. Filled when the smartcard profile list is retrieved.
	 */
	private String ldapServerOptions;

    @Override
    protected void doGet(RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {
        if(isUsingRestDefaults()) {
            // The first path parameter is compared case-insensitively with the three keywords; any
            // other value is parsed as a profile ID.
            if(getPathParam(0).equalsIgnoreCase("ActiveAssignedToUserOnly")) {
                // ActiveAssignedToUserOnly requests the assigned list with activeOnly false, while
                // ActiveOnly requests the full list with activeOnly true.
                result = getSmartcardProfileList(false, true, reqinit, dbc);
            } else if(getPathParam(0).equalsIgnoreCase("ActiveOnly")) {
                result = getSmartcardProfileList(true, false, reqinit, dbc);
            } else if(getPathParam(0).equalsIgnoreCase("SecSignId")) {
                result = searchSmartcardOwners(reqinit, dbc);
            } else {
                result = getSmartcardProfileDetails(
                        getPathParamLong(0),
                        false,
                        reqinit,
                        dbc);
            }
        } else {
            result = getSmartcardProfileList(false, false, reqinit, dbc);
        }
    }
    
    
    @Override
    protected void doPost(
            RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {

        // With path parameters the first one is the ID of the profile to update; without them the
        // POST creates a profile.
        if(isUsingRestDefaults()) {
            result = updateSmartcardProfile(
                    getPathParamLong(0),
                    reqinit,
                    dbc);
        } else {
            result = createSmartcardProfile(reqinit, dbc);
        }
    }
    
    
    @Override
    protected void doDelete(
            RequestContext reqinit, Connection dbc) throws SecResultException {

        if(isUsingRestDefaults()) {
            // The first path parameter is parsed into the array of profile IDs to delete.
            deleteSmartcardProfiles(getPathParamLongs(0), reqinit, dbc);
        } else {
            throw wrongParameterCount();
        }
    }


    
    /**
     * Updates either the status or the data of a smartcard profile.
     *
     * @param smartcardProfileId The smartcard profile ID
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @return the updated smartcard profile
     */
    private final Map<String,Object> updateSmartcardProfile(
            Long smartcardProfileId,
            RequestContext reqinit,
            Connection dbc)  throws SecResultException, SecSignerException, SQLException {

        // One update permission covers both the status change and the data change.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update a smartcard profile.",
                    403);
        }

        try {
            final SmartcardProfileService serviceSCR = new SmartcardProfileService(reqinit, getDatabaseConfig());
            
            // The key carries only the ID and selects the row to update.
            final SmartcardProfile[] keys = new SmartcardProfile[1];
            keys[0] = new SmartcardProfile();
            keys[0].setId(smartcardProfileId);
            
            // The request parameter update=status, in any letter case, selects a status-only
            // change. Any other value, or no such parameter, updates the profile data.
            if("status".equalsIgnoreCase(getFirstParamValue(new String[]{"update"}))) {
                Logger.info("Updating the status of smartcard profile with ID " + smartcardProfileId + ".");
                
                // Only the exact string "1" means active, so "true" and "0" both mean inactive.
                final boolean updateStatus = getFirstParamValue(new String[] {"status"}).equals("1");
                final SmartcardProfile scpRetrieved = serviceSCR.getById(smartcardProfileId, dbc);
                
                // The row is written only when the requested state differs from the stored one. A
                // null stored flag counts as inactive, so requesting "0" for such a profile writes
                // nothing.
                if(updateStatus != Boolean.TRUE.equals(scpRetrieved.getActive())) {
                    // The data object carries only the active flag.
                    final SmartcardProfile rdDataTO = new SmartcardProfile();
                    rdDataTO.setActive(Boolean.valueOf(updateStatus));

                    final long count = serviceSCR.update(rdDataTO, keys[0], dbc);
                    if ( 1 != count ) {
                        throw new SecResultException(
                                "The database update of the status of smartcard profile " + smartcardProfileId + " has changed " + count + " database rows instead of 1.",
                                500);
                    }
                }
            } else {
                Logger.info("Updating the smartcard profile with ID " + smartcardProfileId + ".");
                final List<String> nullAttributes = new LinkedList<>();
    
                // In update mode a missing regauthpinletter is recorded in nullAttributes instead
                // of being set on the profile.
                final SmartcardProfile scd = buildSmartcardProfile(true, nullAttributes);
    
                if (!nullAttributes.isEmpty()) {
                    scd.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));
                }
    
                // Exactly one row must change; any other count is reported as 500.
                final long count = serviceSCR.update(scd, keys[0], dbc);
                if (1 != count) {
                    throw new SecResultException(
                            "The database update of smartcard profile " + smartcardProfileId + " has changed " + count + " database rows instead of 1.",
                            500);
                }
            } 
        } catch (BoException be) {
            Logger.exception(be);
            throw new SecResultException("A certificate profile shall be updated but a database error occured: " + be.getMessage(), 500);
        }
        // The response comes from getSmartcardProfileDetails for the same ID once the update has
        // finished.
        return getSmartcardProfileDetails(smartcardProfileId, false, reqinit, dbc);
    }
    
    /**
     * Creates a smartcard profile.
     *
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @return the created smartcard profile
     *
     * @throws SecResultException
     */
    private final Map<String,Object> createSmartcardProfile(
            RequestContext reqinit,
            Connection dbc) throws SecResultException {

        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to create a smartcard profile.",
                    403);
        }

        // Create mode sets the organisation and marks the profile active, and needs no
        // null-attribute list.
        final SmartcardProfile scd = buildSmartcardProfile(false, null);

        Logger.info("Creating the smartcard profile '" + scd.getProfileName() + "'.");

        final SmartcardProfileService serviceSCD = new SmartcardProfileService(reqinit, getDatabaseConfig());

        try {
            // Every exception from the insert becomes 400, with its message appended.
            serviceSCD.insert(scd, dbc);
        } catch (Exception e) {
            Logger.exception(e);
            throw new SecResultException("Smartcard profile could not be created: " + e.getMessage(), 400);
        }

        // The response is the object built from the request, not a stored row read back.
        return toMap(scd); 
    }
    
    /**
     * Deletes smartcard profiles.
     *
     * @param smartcardProfileIds The smartcard profile IDs
     * @param reqinit the request context information
     * @param dbc the database connection
     *
     * @throws SecResultException
     */
    private final void deleteSmartcardProfiles(
            Long[] smartcardProfileIds,
            RequestContext reqinit,
            Connection dbc) throws SecResultException {

        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to delete a smartcard profile.",
                    403);
        }

        // A null ID array returns without deleting anything, but only after the permission check,
        // so an unauthorised caller still gets 403.
        if(smartcardProfileIds == null ) {
            return;
        }

        final SmartcardProfileService serviceSCD = new SmartcardProfileService(reqinit, getDatabaseConfig());
        final SmartCardCertProfDao      serviceSCCP = new SmartCardCertProfDao(reqinit, getDatabaseConfig());

        // Profiles are deleted one at a time, and the first failure stops the loop before later
        // IDs are processed.
        for(Long smartcardProfileId : smartcardProfileIds) {            
            Logger.info("Deleting smartcard profile " + smartcardProfileId + ".");

            final SmartcardProfile key = new SmartcardProfile();
            key.setId(smartcardProfileId);

            final welroren.ca.certmanage.bo.SmartCrdCertProf scKey = new SmartCrdCertProf();
            // This link key sets only the smartcard profile ID and is used to delete that
            // profile's links.
            scKey.setSmartcardProfileId(smartcardProfileId);

            final long count;

            try {
                // first delete all mappings of the smartcard profile to certificate profiles
                serviceSCCP.deleteByBo(scKey, dbc);

                // The row count of the link deletion is not checked, so a profile without links
                // passes, while the profile delete itself must remove exactly one row.
                count = serviceSCD.delete(key, dbc);
            } catch (Exception e) {
                Logger.exception(e);
                throw new SecResultException(
                        "Smartcard profile " + smartcardProfileId + " cannot be deleted: " + e.getMessage(),
                        500,
                        e);
            }


            if (1 != count) {
                throw new SecResultException(
                        "The deletion of smartcard profile " + smartcardProfileId + " has removed " + count + " database rows instead of 1.",
                        500);
            }
        }
    }

    
    /**
     * Lists the smartcard profiles and collects the LDAP server options for the import dialog.
     *
     * @param activeOnly Whether only active profiles shall be listed
     * @param assignedToUserOnly Whether only profiles assigned to the current user shall be listed
     * @param reqinit the request context information
     * @param dbc the database connection
     * @return map of smartcard profiles by their ID
     * @throws SecSignerException
     */
    private final Map<String,Object> getSmartcardProfileList(
            boolean activeOnly,
            boolean assignedToUserOnly,
            RequestContext reqinit,
            Connection dbc) throws SQLException, SecSignerException, SecResultException {

		// Holding the all-list permission lifts the restriction to profiles assigned to the
		// caller.
		boolean noCtAceessFilter = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList",reqinit,dbc);
		// Without the all-list permission the request is narrowed to the caller's own profiles
		// rather than refused, so a plain GET from such a user returns only assigned profiles.
		if(!noCtAceessFilter && !assignedToUserOnly) {
		    assignedToUserOnly = true;
		    Logger.warn("Will reduce the scope of the smartcard profile search to only those assigned to "
		            + "the current user as the user does not have the permission to view all.");
		}
		
        // Every narrowed request then needs the per-user permission, so a user with neither
        // permission gets 403 here.
        if(assignedToUserOnly) {
            if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser",reqinit,dbc)) {
                throw new SecResultException(
                        "User '" + permissionChecker.getUserName() + "' is not allowed to get list of smartcard profiles.",
                        403);
            }
		} else {
            if(!noCtAceessFilter) {
                throw new SecResultException(
                        "User '" + permissionChecker.getUserName() + "' is not allowed to get list of smartcard profiles.",
                        403);
            }
        }

		final long smartcardRetrievalCommenced = System.currentTimeMillis();
        final Map<String, Object> smartcardRecords = new HashMap<>();

        // The caller's SecSignID supplies the user ID for the assignment filter.
        final SecSignID user = getSecSignId(permissionChecker.getUserName(), reqinit, dbc);
		final SmartcardProfileService serviceSCD = new SmartcardProfileService(reqinit, getDatabaseConfig());

		// The active filter is passed only for unrestricted lists, so activeOnly true combined
		// with assignedToUserOnly true still sends false.
		final List<SmartcardProfile> smartcardRecordsRetrieved =
		        serviceSCD.getSmartcardProfiles(user.getUserIdId(),
		                getOrgId(),
                        activeOnly && !assignedToUserOnly,
                        assignedToUserOnly,
			            session,
			            dbc);

		// Entries are keyed by the profile ID as a string, for example "42", and a later profile
		// with the same ID replaces an earlier one.
		for(SmartcardProfile type : smartcardRecordsRetrieved) {
			Map<String, Object> map = toMap(type);
			smartcardRecords.put(String.valueOf(type.getId()), map);
		}

        // Failures while loading LDAP connectors are only logged. The profile list is still
        // returned and the options string ends up empty.
        List<LdapConnector> ldapServers = null;
        try {
            final ExtLdapDirService serviceLDAPSettings = new ExtLdapDirService(reqinit, null);
            ldapServers = serviceLDAPSettings.getConnectorsForUseCase(5, getOrgId(), dbc);
        } catch(Exception e) {
            Logger.exception(e);
        }

        final StringBuilder buildServerList = new StringBuilder();
        if( null != ldapServers && !ldapServers.isEmpty() ) {
	        for( final LdapConnector server : ldapServers ) {
	            // The option label is the server name, or the server URL when the name is null or
	            // empty.
	            String serverListEntry = server.getServerName();
	            if( StringUtil.isNullOrEmpty(serverListEntry)) {
	                serverListEntry = server.getServerUrl();
	            }

	            final ExtLdapDir serverData = server.getLdapDir();            
	            
	            // A server without an ExtLdapDir has no ID to use as the option value, so it is
	            // skipped with an error log.
	            if( null  == serverData ) {
	                Logger.error("Cannot add the LDAP server " + serverListEntry + " to the list in the smartcard import dialog since its ExtLdapDir is null");
	                continue;
	            }
	            
	            // For example, directory ID 3 named Main gives <option value="3">Main</option>.
	            buildServerList.append("<option value=\"" + serverData.getId() + "\">" + serverListEntry + "</option>");
	        }
	    }

        // The field is overwritten on every listing and stays null if no list has been fetched,
        // which is the value buildEditPage then inserts.
        ldapServerOptions = buildServerList.toString();

        final long timeStamp = System.currentTimeMillis() - smartcardRetrievalCommenced;
        Logger.info("Smartcard profile list (REST '" + getResourcePath() + "') in " + timeStamp + " milliseconds generated.");
        
        return smartcardRecords;
    }
    /**
     * Creates a smartcard profile with data from the request.
     * @param isUpdate Whether the profile is built for an update
     * @param nullAttributes Will be filled with list of attributes that have not been set, required for an update
     * @return the smartcard profile
     */
    private final SmartcardProfile buildSmartcardProfile(
            final boolean isUpdate,
            final List<String> nullAttributes) {

        final SmartcardProfile scd = new SmartcardProfile();
        
        // Only updates need the list, because only they record a missing pin letter ID; creates
        // pass null.
        if(isUpdate) {
            Objects.requireNonNull(
                    nullAttributes,
                    "createSmartcardProfileFromRequestData() nullAttributes is null.");
        } else {
            // New profiles get the caller's organisation and start out active, while updates leave
            // both fields unset.
            scd.setOrgId( getOrgId() );
            scd.setActive( Boolean.TRUE);
        }
        
        scd.setProfileName( getFirstParamValue(new String[] {"profilename"}) );
        scd.setTokenLabel( getFirstParamValue(new String[] {"tokenlabel"}) );
        scd.setDefaultSecOficrPin( getFirstParamValue(new String[] {"defaultsecoficrpin"}) );
        
        scd.setUserPinLength( getParamLong(new String[] {"userpinlen"}) );
        scd.setTokenLabel( getFirstParamValue(new String[] {"tokenlabel"}) );
        scd.setGenRandomUserPin( getBooleanParameter(new String[] {"genrandomuserpin"}) );
        Long regAuthPinLetterId = getParamLong(new String[] {"regauthpinletter"});
        
        // For an update, a missing regauthpinletter is named as RegAuthPinLetterId in
        // nullAttributes instead of being set. For a create the value is set even when it is null.
        if( isUpdate && regAuthPinLetterId == null) {
            nullAttributes.add("RegAuthPinLetterId");
        } else {
            scd.setRegAuthPinLetterId(regAuthPinLetterId);
        }


        return scd;
    }

    @Override
    public StringBuilder createHtml() {
        // Default REST path parameters lead to the details page of one profile; otherwise the list
        // and edit page is built.
        if(isUsingRestDefaults()) {
            return buildDetailsPage();
        } else {
            return buildEditPage();
        }
    }
    
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }


    /**
     * Creates the page containing the create smartcard profile pattern
     *
     * @return HTML page code of the smartcard profile dialog
     */
    private final StringBuilder buildEditPage() {

        // The page is assembled in order: the create/update dialog, then the init tab, then the
        // profile list rendered from result.
        final StringBuilder page = getPatternText("pattern/pattern_smartcardprofile_dialog_create_update.html");

        final StringBuilder tabHTML = getPatternText("pattern/pattern_smartcard_dialog_init.html");
        page.append(tabHTML);

        page.append(
                renderMapListView(
                        result,
                        "smartcardprofile",
                        true));
        
        final Map<String,String> dataValues = new HashMap<>();
        // The LDAP options come from the listing done earlier by this instance; all three
        // placeholders are replaced across the whole assembled page.
        dataValues.put("%baseurl%", OrgConfigDao.getBaseUrl(getOrgId()));
        dataValues.put("%secpkiaccesstoken%", getSession().getToken());
        dataValues.put("%ldapserverurls%", ldapServerOptions);

        StringUtil.replaceKeysWithFlag(page, dataValues, false);
        
        return page;
    }

    

    /**
     * Creates the page containing the smartcard profile details.
     *
     * @return HTML page code of the smartcard profile details
     */
    private final StringBuilder buildDetailsPage() {

        final StringBuilder page = getPatternText("pattern/pattern_smartcardprofile_dialog_create_update.html");

        page.append(getPatternText("pattern/pattern_smartcardprofile_details.html"));

        // The certificate profile links are taken from the "sccertprofiles" entry of the details
        // result, which is cast to a map without checking.
        page.append(buildCertProfileList((Map<String,Object>) result.get("sccertprofiles")));

        StringUtil.replaceKeysWithFlag(page, toReplacementMap(result), false);
        
        return page;
    }


    /**
     * The rendered link list is placed between an opening and a closing pattern fragment, in that
     * order.
     */
    private final StringBuilder buildCertProfileList(final Map<String,Object> scdCertProfiles) {

        final StringBuilder certProfilesList = getPatternText("pattern/pattern_details_smartcardprofile_certprofile_list.html");

        
        certProfilesList.append(
                renderMapListView(
                        scdCertProfiles,
                        "smartcard_certprofile",
                        true));
        
        final StringBuilder certProfilesListEnding = 
                getPatternText("pattern/pattern_details_smartcardprofile_certprofile_list_end.html");

        certProfilesList.append(certProfilesListEnding);
        
        return certProfilesList;
    }
}
