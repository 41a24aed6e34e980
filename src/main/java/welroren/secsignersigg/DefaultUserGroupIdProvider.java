/*
 * Finds the directory groups of a SecSignID's user through LDAP and AZUREAD directory services for
 * a given organization and turns them into group IDs. getUserGroupIds passes the session's
 * organization to getUserGroups and collects each group's getUserGroupId into a set, so duplicate
 * IDs collapse into one.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

@ServiceComponent
public class DefaultUserGroupIdProvider implements UserGroupIdProvider {

    @InjectDependency
    private Connection connection;

    @InjectDependency
    private ServerSession configuration;

    @Override
    public Set<Long> getUserGroupIds(SecSignID secSignID) throws SecSignerException {
        List<? extends DirectoryUserGroup> groups = getUserGroups(secSignID, configuration.getOrgId());
        Set<Long> userGroupIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(groups)) {
            for (var genericUserGroup : groups) {
                userGroupIds.add(genericUserGroup.getUserGroupId(connection));
            }
        }
        return userGroupIds;
    }

    /**
     * Returns null, not an empty list, when the SecSignID is null or the directory query throws;
     * the failure is only logged. getUserGroupIds treats that null like an empty list.
     */
    @Override
    public List<? extends DirectoryUserGroup> getUserGroups(SecSignID secSignID, Long orgId) {
        if (secSignID != null) {
            try {
                return DirectoryServiceManager.create(configuration, orgId)
                    .enableServicesOfType(DirectoryServiceType.LDAP, 14)
                    .enableServiceType(DirectoryServiceType.AZUREAD)
                    .getGroupsForUser(secSignID.getUserName(), null, connection, false);
            } catch (Exception e) {
                Logger.logError("Cannot get generic user group ids to check for portfolios the user need to sign.");
                Logger.logException(e);
            }
        }
        return null;
    }
}
