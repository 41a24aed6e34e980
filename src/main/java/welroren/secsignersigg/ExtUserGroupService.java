package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.OidcIdentityProv;

/**
 * Service for external user groups, backed by LDAP directories or OIDC identity providers. The
 * shown queries use type ID 1 for LDAP and 2 for OIDC.
 */
public class ExtUserGroupService extends BaseDao<ExtUserGroup> {

    public ExtUserGroupService(RequestContext aContext, DaoConfig session) {
        super(aContext, session);
    }

    @Override
    protected ExtUserGroup createBo() {
        return new ExtUserGroup();
    }

    /**
     * Checks via an external provider-service, if a given user is in an external usergroup.
     *
     * @param aUserName User name which is checked for membership
     * @param aExtGroup external group in within the user should be tested, must have an exitingId.
     * @param aOrgId Org id of the external source.
     * @param aConnection Database connection
     * @return true if the user is in the external group
     * @throws SecSignerException if any problem occurs.
     * @throws SQLException on database problems
     */
    @Deprecated
    public boolean checkMembership(String aUserName, ExtUserGroup aExtGroup, Long aOrgId, Connection aConnection) throws SecSignerException, SQLException {
        // Declared final so each branch below must assign it exactly once or leave by return or
        // exception.
        final boolean isMember;

        if (aExtGroup.isLdapDir()) {
            // The provider ID selects which LDAP directory config is used. The org ID passed to
            // getConnector scopes that lookup.
            Long providerId = aExtGroup.getExtUserGroupProvId();
            ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, session);
            LdapConnector ldapConnector = extLdapDirService.getConnector(providerId, aOrgId, aConnection);

            try {
                // The second argument is passed as null, so only the user name and the group name
                // identify the membership query.
                isMember = ldapConnector.isUserInGroup(aUserName, null, aExtGroup.getName());
            } catch (Exception e) {
                Logger.logException(e);
                // Any LDAP failure, checked or unchecked, becomes a SecSignerException that names
                // the user and group. The original stack trace only goes to the log.
                throw new SecSignerException("Could not check at the LDAP server whether '" + aUserName + "' is member of the user group '" + aExtGroup.getName() + "': " + e.getMessage());
            }
        } else if (aExtGroup.isOidcIdentityProv()) {
            Long providerId = aExtGroup.getExtUserGroupProvId();
            final OidcIdentityProviderDao oidcIdentityProviderDao = new OidcIdentityProviderDao(context,session);
            final OidcIdentityProv provider = oidcIdentityProviderDao.getById(providerId, aConnection);
            // The check demands exactly TRUE, so a null active flag counts as inactive and the
            // provider is refused.
            if (!SoapUtils.isExactlyTrue(provider.getActive())) {
                throw new SecSignerException("The OIDC identity provider with ID '" + providerId + "' is not active.");
            }
            final boolean useJdkUrlConnection = context.getSettings().isUseJdkUrlConnection();
            // Endpoint, client ID and secret come from the stored provider, while the scope comes
            // from the request context. The fifth constructor argument is passed as null.
            final GraphApiClient graphApiClient = new GraphApiClient(provider.getTokenUrl(), context.getTlsSessionCache(), provider.getClientId(), provider.getClientSecret(), null, useJdkUrlConnection);
            final String groupId;
            try {
                try {
                    // The group name must first be resolved to a provider-side group ID, because
                    // the membership query below takes that ID rather than the name.
                    groupId = graphApiClient.getGroupIdByName(aExtGroup.getName());
                }
                catch (GroupNotFoundException e) {
                    Logger.logException(e);
                    // error code 2 is treated as "not a member"
                    if (e.getCode() == 2)
                        return false;
                    else {
                        throw new SecSignerException("Error while getting groupid for group " + aExtGroup.getName(), e);
                    }
                }
                // The ParseException handler also covers this call, so a response that cannot be
                // parsed here is wrapped in the same way.
                isMember = graphApiClient.isUserMemberOfGroup(aUserName, groupId);
            }
            catch (ParseException e) {
                throw new SecSignerException("Could not parse graph API response", e);
            }

        } else {
            // A group that is neither LDAP nor OIDC never matches any user and raises no error.
            isMember = false;
        }
        return isMember;
    }

    /**
     * Find given external group in internal table.
     *
     * @param aGroupTypeId Id of the external group type
     * @param aGroupProviderId Id of the external group provider
     * @param aGroupName Name of the external group
     * @param aConnection Database connection
     * @return Found group or null if none exists
     * @throws SecSignerException on database problems
     */
    public ExtUserGroup findExtUserGroup(Long aGroupTypeId, Long aGroupProviderId, String aGroupName, Connection aConnection) throws SecSignerException {
        // An example object used for search: only the fields set here filter the query.
        ExtUserGroup extUserGroup = new ExtUserGroup();
        extUserGroup.setExtUserGroupTypeId(aGroupTypeId);
        extUserGroup.setExtUserGroupProvId(aGroupProviderId);
        extUserGroup.setName(aGroupName);

        try {
            List<ExtUserGroup> extUserGroupList = findByExample(extUserGroup, aConnection);
            if (extUserGroupList.isEmpty()) {
                return null;
            } else if (extUserGroupList.size() > 1) {
                // Duplicates are tolerated and the first row is returned, so the result depends on
                // the order of the search results.
                Logger.logWarning("More than one external user group was found which references this group: " + aGroupName + " with type: " + aGroupTypeId + " with external provider id: " + aGroupProviderId);
            }
            return extUserGroupList.get(0);
        } catch (SQLException e) {
            // The message mentions creating even though only a lookup happens here.
            // getOrCreateExtUserGroup also reaches this through its find step.
            throw new SecSignerException("Error while fetching/creating underlying ExternalUserGroup for group " + aGroupName, e);
        }
    }

    /**
     * Get the determined external user group by provider ID and type ID or creates it if not exists.
     *
     * @param aGroupTypeId Id of the external group type
     * @param aGroupProviderId Id of the external group provider
     * @param aGroupName Name of the external group
     * @param aOrgId Org ID of the external group provider
     * @param aConnection Database connection
     * @return Given external group
     * @throws BoException if the group can not be created
     * @throws SQLException on database problems
     * @throws SecSignerException if the group has to be created and the org ID is null, or on database problems
     */
    public ExtUserGroup getOrCreateExtUserGroup(Long aGroupTypeId, Long aGroupProviderId, String aGroupName, Long aOrgId, Connection aConnection) throws SecSignerException, BoException, SQLException {
        // Find, then insert, with nothing shown that makes the two steps atomic. Concurrent calls
        // can each insert a row, and findExtUserGroup then warns about duplicates.
        ExtUserGroup extUserGroup = findExtUserGroup(aGroupTypeId, aGroupProviderId, aGroupName, aConnection);

        // Create new ExtUserGroup because not yet exists
        if (extUserGroup == null) {
            // The org ID is checked only when a new row must be created. An existing group is
            // returned even when aOrgId is null.
            if (aOrgId == null) {
                throw new SecSignerException("Cannot create external user group. Org ID is null.");
            }
            extUserGroup = new ExtUserGroup();
            // The org ID is stored in the userGroupId field. The org-based lookups below filter on
            // that same field.
            extUserGroup.setUserGroupId(aOrgId);
            extUserGroup.setName(aGroupName);
            extUserGroup.setExtUserGroupTypeId(aGroupTypeId);
            extUserGroup.setExtUserGroupProvId(aGroupProviderId);
            save(extUserGroup, aConnection);
            Logger.logTrace("New external user group " + extUserGroup.getName() + " was created implicitly");
        }
        return extUserGroup;
    }

    /**
     * Get the determine external user group and its dependencies.
     *
     * @param aExtUserGroupId Id of the external user group
     * @param aWithMembers   If the member list should be loaded
     * @param aConnection    Database connection
     * @return Given external user group
     * @throws SecSignerException if the extUserGroupId is null
     */
    public ExtUserGroup loadExtUserGroup(Long aExtUserGroupId, boolean aWithMembers, Connection aConnection) throws SecSignerException, SQLException {
        if (aExtUserGroupId == null) {
            throw new SecSignerException("Cannot get ext user group. ExtUserGroupId is null.");
        }

        // Returns null for an unknown ID, and the member list is then skipped, not reported as an
        // error.
        ExtUserGroup extUserGroup = getById(aExtUserGroupId, aConnection);
        if (extUserGroup != null && aWithMembers) {
            extUserGroup.setMemberIds(new UserGroupExtGroupMapDao(context, session).findUserGroupIds(aExtUserGroupId, aConnection));
        }
        return extUserGroup;
    }

    /**
     * Find the first match for a group name and its dependencies.
     * @param aExtGroupName  the group identified by its name
     * @param aOrgId         the predetermined org
     * @return extUserGroup   the external user group if found, else null.
     */
    public ExtUserGroup findByName(String aExtGroupName, Long aOrgId, Connection aConnection) throws SecSignerException, SQLException {
        // A null provider leaves the provider filter unset, so groups of every provider in the org
        // match.
        return findByNameAndProvider(aExtGroupName, null, aOrgId, aConnection);
    }

    /**
     * Find the first match for a group name and its dependencies.
     *
     * @param aExtGroupName  the group identified by its name
     * @param aExtGroupProvId the provider id, may be null
     * @param aOrgId         the predetermined org
     * @return extUserGroup   the external user group if found, else null.
     */
    public ExtUserGroup findByNameAndProvider(String aExtGroupName, Long aExtGroupProvId, Long aOrgId, Connection aConnection) throws SecSignerException, SQLException {
        if (aOrgId == null) {
            throw new SecSignerException("Cannot get ext user group. OrgId is null.");
        }
        // An empty name is rejected too. Otherwise the example object would filter on org only and
        // return any group.
        if (StringUtil.isNullOrEmpty(aExtGroupName)) {
            throw new SecSignerException("Cannot get ext user group. Ext usergroup name is null or empty.");
        }
        ExtUserGroup extUserGroup = new ExtUserGroup();
        extUserGroup.setUserGroupId(aOrgId);
        extUserGroup.setName(aExtGroupName);
        // Setting the provider only when it is non-null keeps "any provider" as the meaning of
        // null.
        if (aExtGroupProvId != null)
            extUserGroup.setExtUserGroupProvId(aExtGroupProvId);

        List<ExtUserGroup> matchingExtUserGroups = findByExample(extUserGroup, aConnection);
        if (matchingExtUserGroups.isEmpty()) {
            return null;
        }
        if (matchingExtUserGroups.size() > 1) {
            // The warning names the provider, which is "null" when none was given, and suggests
            // passing it to remove the ambiguity.
            Logger.logWarning("Found " + matchingExtUserGroups.size() + " entries for external " +
                    "user group name '" + aExtGroupName + "' and ext usergroup provider '" + aExtGroupProvId + "'. " +
                    "Will return the first found external user group. Use the external provider ID to specify the request.");
        }
        return matchingExtUserGroups.get(0);
    }

    /**
     * Lists all external groups of an org of any type. The org ID is matched through the
     * userGroupId field, as in getOrCreateExtUserGroup.
     */
    public List<ExtUserGroup> listByOrg(Long aOrgId, Connection aConnection) throws SQLException, SecSignerException {
        if (aOrgId == null) {
            throw new SecSignerException("Cannot get list of ext user group. OrgId is null.");
        }
        ExtUserGroup extUserGroup = new ExtUserGroup();
        extUserGroup.setUserGroupId(aOrgId);

        return findByExample(extUserGroup, aConnection);
    }

    /**
     *  List all external LDAP groups for a given LDAP provider ID.
     *
     * @param aLdapProviderId external LDAP provider ID (=external usergroup provider ID)
     * @return list of external LDAP groups
     * @throws SQLException on database problems
     * @throws SecSignerException if the aLdapProviderId is null
     */
    public List<ExtUserGroup> listLdapGroups(Long aLdapProviderId, Connection aConnection) throws SQLException, SecSignerException {
        if (aLdapProviderId == null) {
            throw new SecSignerException("Cannot get list of ext user groups. Provider ID is null.");
        }
        ExtUserGroup extUserGroup = new ExtUserGroup();
        extUserGroup.setExtUserGroupProvId(aLdapProviderId);
        // Type ID 1 is the LDAP type, matching ExtUserGroupTypeService.typeName.
        extUserGroup.setExtUserGroupTypeId(Long.valueOf(1L));
        return findByExample(extUserGroup, aConnection);
    }

    /**
     * List all external OIDC groups for a given OIDC provider ID.
     *
     * @param aOidcProviderId external OIDC provider ID (= external usergroup provider ID)
     * @return list of external OIDC groups
     * @throws SQLException on database problems
     * @throws SecSignerException if the aOidcProviderId is null
     */
    public List<ExtUserGroup> listOidcGroups(Long aOidcProviderId, Connection aConnection) throws SQLException, SecSignerException {
        if (aOidcProviderId == null) {
            throw new SecSignerException("Cannot get list of ext user groups. Provider ID is null.");
        }
        ExtUserGroup extUserGroup = new ExtUserGroup();
        extUserGroup.setExtUserGroupProvId(aOidcProviderId);
        // Type ID 2 is the OIDC type, shown by ExtUserGroupTypeService.typeName as "Azure AD".
        extUserGroup.setExtUserGroupTypeId(Long.valueOf(2L));
        return findByExample(extUserGroup, aConnection);
    }

    /**
     * Get the provider-BO of the provided external usergroup.
     *
     * @param aExtUserGroup extern usergroup
     * @param aConnection database connection
     * @return corresponding ExtUserGroupProvider
     * @throws SQLException on database problems
     * @throws SecSignerException if an unknown ext usergroup type id is given
     */
    public ExtUserGroupProvider getGroupProvider(ExtUserGroup aExtUserGroup, Connection aConnection) throws SQLException, SecSignerException {
        // Both branches look the provider up by getExtUserGroupProvId2 but with different
        // services. The type ID decides which table the provider ID refers to.
        if (aExtUserGroup.getExtUserGroupTypeId().intValue() == 1) {
            return new ExtLdapDirService(context, session).getById(aExtUserGroup.getExtUserGroupProvId(), aConnection);
        } else if (aExtUserGroup.getExtUserGroupTypeId().intValue() == 2) {
            return new OidcIdentityProviderDao(context, session).getById(aExtUserGroup.getExtUserGroupProvId(), aConnection);
        } else {
            throw new SecSignerException("Unknown ext usergroup type id " + aExtUserGroup.getExtUserGroupTypeId());
        }
    }

    /**
     * These overrides only delegate to the superclass. They add no behaviour.
     */
    @Override
    public void save(BusinessObject aBo, Connection aConnection) throws BoException, SecSignerException, SQLException, LengthLimitException {
        super.save(aBo, aConnection);
    }

    @Override
    public long update(BusinessObject aOldBo, BusinessObject aNewBo, Connection aConnection) throws SecSignerException, SQLException, BoException, LengthLimitException {
        return super.update(aOldBo, aNewBo, aConnection);
    }

    @Override
    public void deleteByBo(BusinessObject aBo, Connection aConnection) throws LengthLimitException, SecSignerException, SQLException {
        super.deleteByBo(aBo, aConnection);
    }
}
