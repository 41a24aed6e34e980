package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflowConf;

/**
 * Answers GET searches for workflow participants. It merges SecSign IDs, local and external
 * groups, directory users and external e-mail signers into one result map, then exposes it as
 * searchResults.
 */
public class UserSearchHandler extends WorkflowServiceBase {
    
    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }
    
    /**
     * These typeid values go into every result record so clients can tell the entry kinds apart.
     * User and external user entries share the username key space with group names.
     */
    static int userTypeId = 1;
    static int groupTypeId = 2;
    private static int emailTypeId = 3;
    static int extUserTypeId = 1001;
    private static int extGroupTypeId = 1000;
    
    /** The columns of the SecSign IDs that the search key is looked for in. */
    private static final String[] userSearchTypes = {"userName", "firstName", "lastName", "emailAddress"};
    /** The columns of the external signers that the search key is looked for in. */
    private static final String[] externalSearchTypes = {"firstName", "lastName", "emailAddress"};
    
    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException, ConfigException {
        // Check the URL parameters.
        if (getPathParamCount() != 1)
            throw wrongParameterCount();
        // A missing or empty search key ends the request before any source is queried, so nothing
        // is assigned to searchResults.
        String key = getFirstParamValue("name");
        if (StringUtil.isNullOrEmpty(key))
            return;
        Long portfolioId = getParamLong("portfolioid");
        Long workflowStepId = getParamLong("workflowstepid");
        // The single URL path parameter lists the requested sources, separated by '+' or space.
        // Each token is matched case-insensitively, so "secsignid+usergroup" selects two sources.
        String[] types = StringUtil.splitOnAnyChar(getPathParam(0), new char[] {'+', ' '});
        String sortByColumn = getFirstParamValue("sortByColumn");
        // The sort column is concatenated into an ORDER BY text further down. Only letters,
        // digits, '_' and '.' pass; anything else is rejected with 400 before any query runs.
        if (!StringUtil.isNullOrEmpty(sortByColumn) && !isColumnName(sortByColumn))
            throw new SecResultException("Invalid sort column '" + sortByColumn + "'", 400);
        
        // Results are re-sorted by match position only when no sort column was given. With a
        // column, the order produced by the database queries is kept.
        boolean sortNow = StringUtil.isNullOrEmpty(sortByColumn);
        
        // Insertion order is kept for the unsorted case. A later source that puts the same key
        // replaces the earlier record.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        
        // If user contingents are active in this organization, we will only return users that can be assigned to the
        // current contingent.
        boolean anyTypesAllowed = UserConfigDao.isEnableUserContngnt(getSessionOrgId());
        if (anyTypesAllowed) {
            // User contingents are enabled: only return users of the same user contingent.
            Logger.logTrace("User contingents are enabled. Workflow participant search will only return users of the same user contingent");
        }
        
        // Search for SecSign IDs if requested. With user contingents enabled, only users of the same contingent are
        // returned.
        if (containsIgnoreCase(types, "SecSignId")) {
            // Each source is authorized separately, with its own data operation name. A denial
            // throws and aborts the whole request, including sources already searched.
            authorizeSearch("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile", portfolioId,
                    workflowStepId, requestContext, connection);
            SecSignIdUseSearch userSearch = new SecSignIdUseSearch(requestContext, getIdentityProvider());
            IdProfileDao idProfileDao = new IdProfileDao(requestContext, getIdentityProvider());
            try {
                // Search for the users records.
                List<AllSecSignIDUse> users =
                        userSearch.searchUsers(key, true, userSearchTypes, sortByColumn, true, Long.valueOf(150L),
                                getSessionOrgId(), connection);
                
                if (anyTypesAllowed) {
                    // User contingents are enabled: only return users of the same user contingent.
                    if (!users.isEmpty()) {
                        // The contingent filter is applied after the 150-row limit, so fewer than
                        // 150 matches can remain even if more contingent users exist.
                        List<Long> idsOfUsersOfContingent =
                                new UsrCntngntAssignDao(requestContext, getIdentityProvider()).getUserIdsByContingent(
                                        getSessionUserIdId(), connection);
                        // A null or empty contingent list leaves an empty set, which filters out
                        // every user.
                        if (CollectionUtils.isEmpty(idsOfUsersOfContingent))
                            idsOfUsersOfContingent = new ArrayList<>();
                        final Set<Long> suspectUserIds = new HashSet<>(idsOfUsersOfContingent);
                        users = users.stream().filter(u -> suspectUserIds.contains(u.getUserIdId())).collect(
                                Collectors.toList());
                    }
                }
                
                // Get the user's IdProfile for each matching user.
                for (AllSecSignIDUse user : users) {
                    boolean isExtUser = false;
                    String userName = user.getUserName();
                    
                    // TODO database access in a loop
                    IdProfile idProfile = idProfileDao.findByUserIdId(user.getUserIdId(), connection);
                    Map<String, Object> userRecord =
                            buildUserEntry(isExtUser, userName, idProfile.getFirstName() + ' ' + idProfile.getLastName(),
                                    idProfile);
                    // The key is the username exactly as stored, not lowercased. Entries from
                    // other sources with different case become separate keys.
                    result.put(user.getUserName(), userRecord);
                    
                    Logger.logTrace("Found matching user '" + userName + "', '" + idProfile.getFirstName() + "', '" +
                            idProfile.getLastName() + "', '" + user.getEmailAddress() + "' in SecPKI's database.");
                }
            } catch (Exception e) {
                // Any failure here aborts the request. The directory-based group and user lookups
                // below only log their failures and continue.
                throw internalError("Cannot search for SecSign ID in database table AllSecSignIDUse", e);
            } // catch
        } // if( SecSign ID/SecPKI registered users are explicitly searched for )
        
        // If user contingents are enabled in this organization, only SecSign IDs are searched for.
        if (!anyTypesAllowed) {
            // Search for local user-groups (directly in database table UserGroup).
            if (containsIgnoreCase(types, "UserGroup")) {
                authorizeSearch("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups", portfolioId,
                        workflowStepId, requestContext, connection);
                try {
                    WorkflowConf protocolConf = getWorkflowConf(getSessionOrgId(), requestContext, connection);
                    // Group search runs only when the organization's workflow configuration allows
                    // substitutes; otherwise the branch adds nothing.
                    if (protocolConf.getAllowSubstitutes()) {
                        String lowerKey = key.toLowerCase();
                        // Search for the user records.
                        UserGroup userGroupToSearch = new UserGroup();
                        userGroupToSearch.addWhereFunctionPattern("name", 23);
                        // The key is lowercased and wrapped in '%' so the pattern matches anywhere
                        // in the name. For example, "ab" becomes "%ab%".
                        userGroupToSearch.addCondition("name", 5, '%' + lowerKey + '%');
                        userGroupToSearch.setTableNameForNestedSelect("UserGroup");
                        userGroupToSearch.setOrgId(getSessionOrgId());
                        if (!StringUtil.isNullOrEmpty(sortByColumn)) {
                            userGroupToSearch.setOrderBy(sortByColumn + " ASC");
                        }
                        List<UserGroup> localUserGroups =
                                new UserGroupDao(requestContext, getIdentityProvider()).findByExample(userGroupToSearch,
                                        connection);
                        for (UserGroup userGroup : localUserGroups) {
                            Map<String, Object> record = buildGroupEntry(false, userGroup.getName());
                            result.put(userGroup.getName(), record);
                        }
                        
                    } // if( substitution is allowed )
                } catch (Exception e) {
                    throw internalError("Cannot search for local usergroups in database table UserGroup", e);
                } // catch
            } // if( local user-groups are explicitly searched for )
            
            if (containsIgnoreCase(types, "ExternUserGroup")) {
                authorizeSearch("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
                        portfolioId, workflowStepId, requestContext, connection);
                WorkflowConf protocolConf = getWorkflowConf(getSessionOrgId(), requestContext, connection);
                if (protocolConf.getAllowSubstitutes()) {
                    // Search for Azure AD or LDAP user-groups.
                    try {
                        DirectoryServiceManager directoryServiceManager =
                                DirectoryServiceManager.create(session, getSessionOrgId());
                        // LDAP services are enabled only for use case 14, and Azure AD is enabled
                        // as well. The groups are looked up by the search key.
                        List<DirectoryUserGroup> directoryGroups =
                                directoryServiceManager.enableServicesOfType(DirectoryServiceType.LDAP,
                                        Integer.valueOf(14)).enableServiceType(
                                                DirectoryServiceType.AZUREAD).findGroupsByUser(key, connection, false);
                        
                        for (DirectoryUserGroup directoryGroup : directoryGroups) {
                            Map<String, Object> result2 = buildGroupEntry(true, directoryGroup.getName());
                            result.put(directoryGroup.getName(), result2);
                        } // for( matching group names )
                    } catch (Exception e) {
                        // The error is only logged, so the ExtUserGroup table search below still
                        // runs.
                        Logger.logException(e);
                    } // catch( user groups at AD/AAD? )
                    
                    // Search for LDAP user-groups (directly in database table ExtUserGroup).
                    try {
                        String lowerKey = key.toLowerCase();
                        // Search for the user records.
                        ExtUserGroup userGroupToSearch = new ExtUserGroup();
                        userGroupToSearch.addWhereFunctionPattern("name", 23);
                        userGroupToSearch.addCondition("name", 5, '%' + lowerKey + '%');
                        userGroupToSearch.setTableNameForNestedSelect("ExtUserGroup");
                        userGroupToSearch.setUserGroupId(getSessionOrgId());
                        if (!StringUtil.isNullOrEmpty(sortByColumn)) {
                            userGroupToSearch.setCode(sortByColumn + " ASC");
                        }
                        List<ExtUserGroup> userGroups =
                                new ExtUserGroupService(requestContext, getIdentityProvider()).findByExample(
                                        userGroupToSearch, connection);
                        
                        for (ExtUserGroup userGroup : userGroups) {
                            Map<String, Object> record = buildGroupEntry(true, userGroup.getName());
                            result.put(userGroup.getName(), record);
                        } // for( local user records )
                    } catch (Exception e) {
                        // The error is only logged; groups found so far stay in the result.
                        Logger.logException(e);
                    }
                } // if( substitution is allowed )
            } // if( external user-groups are explicitly searched for )
        } // if( this organization does not use user contingents )
        
        // Search for external users in Azure AD or at the LDAP server.
        if (!anyTypesAllowed && containsIgnoreCase(types, "Extern")) {
            authorizeSearch("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
                    portfolioId, workflowStepId, requestContext, connection);
            // Sessions of external users who signed in through Azure AD search via their Graph
            // client instead of LDAP.
            if (session instanceof ExternalUserLinkRequest) {
                /*
                 * This was a search request from an external user who logged in through an Azure AD account.
                 */
                try {
                    GraphApiClient graphApiClient = ((ExternalUserLinkRequest) session).getGraphClient();
                    Logger.logInfo(
                            "Looking for e-mail addresses of users starting with '" + key + "' in Azure.");
                    String[] emailAddresses = graphApiClient.searchUserEmails(key);
                    Logger.logInfo("E-mail addresses of users starting with '" + key + "': " +
                            Arrays.asList(emailAddresses));
                    if (emailAddresses != null) {
                        for (String emailAddress : emailAddresses) {
                            // Empty addresses are skipped. So are addresses already present under
                            // their lowercased form, so an earlier entry under that key wins.
                            if (!StringUtil.isNullOrEmpty(emailAddress) &&
                                    !result.containsKey(emailAddress.toLowerCase())) {
                                boolean isExt = true;
                                String username = emailAddress;
                                String cn = null;
                                IdProfile profile = new IdProfile();
                                profile.setEmailAddress(emailAddress);
                                Map<String, Object> userRecord = buildUserEntry(isExt, username, cn, profile);
                                // Azure entries are keyed by the lowercased address, while the
                                // stored username keeps the original case.
                                result.put(emailAddress.toLowerCase(), userRecord);
                            } // if( found valid e-mail address )
                        } // for( matching e-mail addresses )
                    } // if( some matching e-mail addresses were returned )
                } catch (Exception e) {
                    Logger.logException(e);
                } // catch( Azure lookups )
            } else if (session != null) {
                /*
                 * Look up user profiles at the LDAP server of this session's domain.
                 */
                try {
                    ExtLdapDir extLdapDir = session.getLdapDir();
                    if (null == extLdapDir) {
                        Logger.logTrace(
                                "This session has no LDAP connection. Hence, cannot look up users at an LDAP server.");
                    } else {
                        boolean didGetConnectors = false;
                        LdapConnector ldapConnector = null;
                        try {
                            ldapConnector =
                                    new ExtLdapDirService(requestContext, getIdentityProvider()).getConnectorById(
                                            extLdapDir.getId(), getSessionOrgId(), true, connection);
                            // The LDAP server is queried only when use case 14 or 3 is enabled for
                            // its directory. Any lookup error leaves this false, so the search is
                            // skipped.
                            didGetConnectors =
                                    new ExtLdapUseCaseService(requestContext, getIdentityProvider()).isSuitableForUseCase(ldapConnector.getExtLdapDirId(), 14, connection) ||
                                            new ExtLdapUseCaseService(requestContext, getIdentityProvider()).isSuitableForUseCase(ldapConnector.getExtLdapDirId(), 3, connection);
                        } catch (Exception e) {
                            Logger.logError("Could not get LDAP connectors to look up a user starting with '" + key +
                                    "': " + e.getMessage());
                            Logger.logException(e);
                        } // catch( LDAP or DB exceptions )
                        if (didGetConnectors && ldapConnector != null) {
                            Logger.logInfo(
                                    "Looking for users whose username, first name, last name or e-mail address starts with '" +
                                            key + "' at the LDAP server at " + ldapConnector.getServerUrl());
                            
                            // The account name attribute falls back to sAMAccountName when the
                            // directory does not configure one.
                            String defaultUserNameAttribute = extLdapDir.getAttrAccountName();
                            if (StringUtil.isNullOrEmpty(defaultUserNameAttribute))
                                defaultUserNameAttribute = "sAMAccountName";
                            boolean isExternalUser = true;
                            
                            // See whether the name of the base group that we should query user records from differs from the default one.
                            String userBaseGroupValue = extLdapDir.getUseCaseValue(14);
                            if (StringUtil.isNotEmpty(userBaseGroupValue)) {
                                // Use case 14 may list several bases separated by ';'. Each base
                                // is queried in turn, so "ou=a;ou=b" runs two queries.
                                String[] defaultBaseArr = userBaseGroupValue.split(";");
                                for (String userBase : defaultBaseArr) {
                                    // Query the user records in each configured base.
                                    for (OAuthUserData oAuthUserData : ldapConnector.queryUsersInBase(key, userBase,
                                            isExternalUser, false)) {
                                        boolean foundUserProfile = true;
                                        IdProfile profile = oAuthUserData.getProfile();
                                        Map<String, List<String>> oAuthClaims = oAuthUserData.getClaims();
                                        String username =
                                                LdapConnector.firstAttribute(oAuthClaims.get(defaultUserNameAttribute),
                                                        defaultUserNameAttribute);
                                        String cn = LdapConnector.firstAttribute(oAuthClaims.get("cn"), "cn");
                                        Map<String, Object> userRecord =
                                                buildUserEntry(foundUserProfile, username, cn, profile);
                                        // An existing record under the lowercased username with
                                        // the same AD object GUID is removed. The new record is
                                        // then stored under the username as returned by LDAP.
                                        Map<String, Object> oldUserRecord = result.get(username.toLowerCase());
                                        if (oldUserRecord != null && SoapUtils.equalsNonNull(
                                                oldUserRecord.get("adobjectguid"), profile.getAdObjectGUID())) {
                                            // Remove the old user record.
                                            result.remove(username.toLowerCase());
                                        }
                                        result.put(username, userRecord);
                                        Logger.logInfo(
                                                "Found matching user '" + username + "', '" + profile.getFirstName() +
                                                        "', '" + profile.getLastName() + "', '" +
                                                        profile.getEmailAddress() + "' at the LDAP server.");
                                    } // for( search each given base )
                                } // for( given base group values )
                            } // if( there is a custom base group to query user records from )
                            else {
                                // Without configured bases, the connector's default query options
                                // decide where to search.
                                for (OAuthUserData oAuthUserData : ldapConnector.queryUsersWithOptions(key,
                                        isExternalUser, false)) {
                                    boolean foundUserProfile = true;
                                    IdProfile profile = oAuthUserData.getProfile();
                                    Map<String, List<String>> oAuthClaims = oAuthUserData.getClaims();
                                    String username =
                                            LdapConnector.firstAttribute(oAuthClaims.get(defaultUserNameAttribute),
                                                    defaultUserNameAttribute);
                                    String cn = LdapConnector.firstAttribute(oAuthClaims.get("cn"), "cn");
                                    Map<String, Object> userRecord =
                                            buildUserEntry(foundUserProfile, username, cn, profile);
                                    Map<String, Object> oldUserRecord = result.get(username.toLowerCase());
                                    if (oldUserRecord != null && SoapUtils.equalsNonNull(
                                            oldUserRecord.get("adobjectguid"), profile.getAdObjectGUID())) {
                                        // Remove the old user record.
                                        result.remove(username.toLowerCase());
                                    }
                                    result.put(username, userRecord);
                                    Logger.logInfo("Found matching user '" + username + "', '" + profile.getFirstName() +
                                            "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() +
                                            "' at the LDAP server.");
                                } // for( matching user records )
                            } // else( use the generic/default base group to query user records from )
                            
                        } else
                            Logger.logTrace("This session's LDAP server is not configured to look up users.");
                    } // else( this session has an associated LDAP server to query )
                } // try( looking up LDAP user profiles for this user session )
                catch (Exception e) {
                    Logger.logException(e);
                } // catch( LDAP lookups )
            } // else( look up users at the LDAP server )
        } // if( external user accounts are explicitly searched for )
        
        if (!anyTypesAllowed && containsIgnoreCase(types, "ExternMailAddress")) {
            authorizeSearch("welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
                    portfolioId, workflowStepId, requestContext, connection);
            WorkflowConf protocolConf = getWorkflowConf(getSessionOrgId(), requestContext, connection);
            // External signers are searched only when external user search and placeholders are
            // both allowed and external users are not anonymized.
            if (protocolConf.getBooleanSetting("allow_search_external_user") &&
                    protocolConf.getAllowPlaceHolder() && !protocolConf.isAnonymizeExternalUser()) {
                ExternalUserDao userDao = new ExternalUserDao(requestContext, getIdentityProvider());
                try {
                    // Search for the user records.
                    List<ExternalUser> users =
                            userDao.searchUsers(key, externalSearchTypes, sortByColumn, true, Long.valueOf(150L),
                                    getSessionOrgId(), connection);
                    
                    // Build the user records.
                    for (ExternalUser user : users) {
                        Map<String, Object> userRecord = buildExternalUserEntry(user);
                        result.put(user.getEmailAddress(), userRecord);
                        
                        Logger.logTrace(
                                "Found matching external signer '" + user.getEmailAddress() + "', '" +
                                        user.getFirstName() + "', '" + user.getLastName() + "', '" +
                                        user.getEmailAddress() + "' in SecPKI's database.");
                    } // foreach( matching users )
                    
                } catch (Exception e) {
                    throw internalError("Cannot search for SecSign ID in database table AllSecSignIDUse", e);
                } // catch
            } // if( searching external users is allowed )
        } // if( external user e-mail address(es) are explicitly searched for )
        
        // Sort the query results unless a sort column was given.
        try {
            // A failed sort inside sortResults is logged there and the order is kept. Errors
            // raised here, such as from building the map, become a server error.
            if (sortNow)
                this.result = sortResults(key, result);
            else {
                this.result = new LinkedHashMap<>(result);
            }
        } catch (Exception e) {
            Logger.logException(e);
            throw internalError("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
        } // catch( matching items not comparable? )
    }
    
    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }
    
    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException {
        throw methodNotAllowed();
    }
    
    /**
     * Checks the data operation against the given portfolio and workflow step when a portfolio id
     * is present. Otherwise it checks the session's general rights and throws 403 if they are
     * missing.
     */
    private final void authorizeSearch(String fullQualifiedDataOperationName, Long portfolioId, Long workflowStepId,
            RequestContext requestContext, Connection connection) throws SecResultException, SQLException {
        if (portfolioId != null) {
            // This was a portfolio specific search request! So, check this session's access to the given portfolio!
            checkPortfolioAccess(getPortfolio(portfolioId, requestContext, connection), workflowStepId,
                    fullQualifiedDataOperationName, false, true, requestContext, connection);
        } else {
            // No portfolio id! Just check this session's general access rights!
            if (!session.hasDataProcess(fullQualifiedDataOperationName, requestContext, connection)) {
                throw new SecResultException(
                        "User '" + session.getUserDisplayName() + "' is now allowed to search for users'", 403);
            } // if( the session is not allowed to search for users )
        }
    }
    
    /**
     * Accepts only letters, digits, '_' and '.'. An empty name passes, but callers reach this only
     * with non-empty values.
     */
    private static boolean isColumnName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
                return false;
        }
        return true;
    }
    
    /**
     * Returns false for a null array; null elements are skipped.
     */
    private static boolean containsIgnoreCase(String[] types, String type) {
        if (types == null)
            return false;
        for (String current : types) {
            if (current != null && current.equalsIgnoreCase(type))
                return true;
        } // for( all given types )
        return false;
    }
    
    
    /**
     * Starts from the profile's map and overwrites cn, username and emailaddress. idProfile must
     * not be null, because its e-mail address is always read.
     */
    static public Map<String, Object> buildUserEntry(boolean isExtUser, String username, String cn, IdProfile idProfile) {
        Map<String, Object> userRecord = IdProfileDao.toMap(idProfile);
        userRecord.put("cn", cn);
        userRecord.put("username", username);
        userRecord.put("emailaddress", idProfile.getEmailAddress());
        if (isExtUser) {
            userRecord.put("type", "extuser");
            userRecord.put("typeid", extUserTypeId);
        } else {
            userRecord.put("type", "user");
            userRecord.put("typeid", userTypeId);
        } // else
        return userRecord;
    }
    
    /**
     * External signers use their e-mail address as username and carry emailTypeId.
     */
    private static Map<String, Object> buildExternalUserEntry(ExternalUser user) {
        Map<String, Object> userRecord = new HashMap<>();
        userRecord.put("username", user.getEmailAddress());
        userRecord.put("firstname", user.getFirstName());
        userRecord.put("lastname", user.getLastName());
        userRecord.put("emailaddress", user.getEmailAddress());
        userRecord.put("mobilephonenr", user.getMobilePhoneNr());
        userRecord.put("companyname", user.getCompanyName());
        
        userRecord.put("type", "extemailaddress");
        userRecord.put("typeid", emailTypeId);
        return userRecord;
    }
    
    /**
     * Group records have a "name" key but no "username" key; sortResults relies on this to choose
     * the key.
     */
    private static Map<String, Object> buildGroupEntry(boolean isExtGroup, String name) {
        Map<String, Object> record = new HashMap<>();
        
        // Add the name.
        record.put("name", name);
        
        // Add the type and its id, depending on whether the usergroup is external or local.
        if (isExtGroup) {
            record.put("type", "extgroup");
            record.put("typeid", extGroupTypeId);
        } else {
            record.put("type", "group");
            record.put("typeid", groupTypeId);
        }
        return record;
    }
    
    /**
     * <p>
     * Sorts the given user and group records with a {@link MatchPositionComparator} for the given key. Sorting errors
     * are logged and the records are kept in their previous order.
     * </p>
     * 
     * @param key
     *        The portion of names which should have matches within the result map.
     * @param result
     *        The result map.
     * @return A new <code>{@link Map}&lt;String,Object&gt;</code> holding the sorted records, keyed by the group name or,
     *         for users, by the username.
     */
    public static Map<String, Object> sortResults(String key, Map<String, Map<String, Object>> result) {
        // Records are keyed by "name" for groups and "username" for users. Two records with the
        // same key collapse into one, and the later one in sorted order wins.
        Map<String, Object> sortedResults = new LinkedHashMap<>();
        List<Map<String, Object>> unsorted = new ArrayList<>(result.values());
        try {
            // If the comparator throws, the list keeps the insertion order of the result map.
            unsorted.sort(new MatchPositionComparator(key));
        } catch (Exception e) {
            Logger.logException(e);
        }
        
        for (Map<String, Object> userRecord : unsorted) {
            if (userRecord.get("name") != null) {
                sortedResults.put((String) userRecord.get("name"), userRecord);
            } else {
                sortedResults.put((String) userRecord.get("username"), userRecord);
            }
        }
        return sortedResults;
    }
    
    @Override
    public StringBuilder createHtml() {
        return null;
    } // createHtml()
    
}
