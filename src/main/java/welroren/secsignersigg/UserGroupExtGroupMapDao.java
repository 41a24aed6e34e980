/*
 * Maintains the mapping rows that tie local user groups to external user groups, working through
 * query-by-example on UsrGrpExtGrpMap and on the lookups for the two group types. createMapping
 * checks that both groups exist and share an org before saving a row. The find methods read
 * mappings from either side, or join through them to the mapped groups of one org. The delete
 * methods remove the rows that match the IDs given. Each method works on the caller's connection,
 * and missing required IDs are reported as SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;

public class UserGroupExtGroupMapDao extends AbstractEntityBl<UsrGrpExtGrpMap> {

    /**
     * The request context and session go to the parent, and createMapping and the find methods
     * reuse them to build UserGroupDao and ExtUserGroupService.
     */
    public UserGroupExtGroupMapDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected UsrGrpExtGrpMap createBo() {
        return new UsrGrpExtGrpMap();
    }

    /**
     * Checks run in order: both IDs non-null, the local group found, the external group found,
     * then the org match. The first failure throws and nothing is saved.
     */
    public void createMapping(Long userGroupId, Long extUserGroupId, Connection connection) throws SecSignerException, SQLException {
        if (userGroupId == null)
            throw new SecSignerException("Cannot create mapping between local usergroup and external user group. Local usergroup id is null.");

        if (extUserGroupId == null)
            throw new SecSignerException("Cannot create mapping between local usergroup and external user group. External usergroup id is null.");

        UserGroup userGroup = new UserGroupDao(context, session).getById(userGroupId, connection);
        if (userGroup == null)
            throw new SecSignerException("Cannot create mapping between local usergroup and external user group. Local usergroup with id '" + userGroupId + "' not found.");

        ExtUserGroup extUserGroup = new ExtUserGroupService(context, session).getById(extUserGroupId, connection);
        if (extUserGroup == null)
            throw new SecSignerException("Cannot create mapping between local usergroup and external user group. External usergroup with id '" + extUserGroupId + "' not found.");

        // The local group's org ID must be non-null and equal the external group's getUserGroupId
        // value, the same field findMappedExtUserGroups sets to the org ID to filter by org.
        if (userGroup.getOrgId() == null || !userGroup.getOrgId().equals(extUserGroup.getUserGroupId()))
            throw new SecSignerException("Cannot create mapping between local usergroup and external user group. The org of local usergroup is different than the org of the external usergroup.");

        UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
        usrGrpExtGrpMap.setExtUserGroupId(extUserGroupId);
        usrGrpExtGrpMap.setUserGroupId(userGroupId);
        // A BoException from save is rethrown as SecSignerException with the original as cause.
        try {
            save(usrGrpExtGrpMap, connection);
        } catch (BoException e) {
            throw new SecSignerException("Cannot insert mapping between local usergroup and external user group: " + e.getMessage(), e);
        }
    }

    @NotNull
    public List<UsrGrpExtGrpMap> findByExtUserGroupId(Long extUserGroupId, Connection connection) throws SecSignerException, SQLException {
        // Returns every row for the external group, one per mapped local group, and an empty list
        // when there are none.
        if (extUserGroupId == null)
            throw new SecSignerException("Cannot get mappings between local usergroup and external user group. External usergroup id is null.");

        UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
        usrGrpExtGrpMap.setExtUserGroupId(extUserGroupId);
        return findByExample(usrGrpExtGrpMap, connection);
    }

    public List<Long> findUserGroupIds(Long extUserGroupId, Connection connection) throws SecSignerException, SQLException {
        List<UsrGrpExtGrpMap> mappings = findByExtUserGroupId(extUserGroupId, connection);
        // An ID with no mappings yields null rather than an empty list, so callers must test for
        // null; a null ID throws from findByExtUserGroupId.
        if (mappings.isEmpty())
            return null;

        return mappings.stream().map(UsrGrpExtGrpMap::getUserGroupId).collect(Collectors.toList());
    }

    public List<Long> findExtUserGroupIds(Long userGroupId, Connection connection) throws SecSignerException, SQLException {
        List<UsrGrpExtGrpMap> mappings = findByUserGroupId(userGroupId, connection);
        // Same contract as findUserGroupIds, keyed by the local group: null for no mappings,
        // SecSignerException for a null ID.
        if (mappings.isEmpty())
            return null;

        return mappings.stream().map(UsrGrpExtGrpMap::getExtUserGroupId).collect(Collectors.toList());
    }

    @NotNull
    public List<UsrGrpExtGrpMap> findByUserGroupId(Long userGroupId, Connection connection) throws SecSignerException, SQLException {
        if (userGroupId == null)
            throw new SecSignerException("Cannot get mappings between local usergroup and external user group. Local usergroup id is null.");

        UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
        usrGrpExtGrpMap.setUserGroupId(userGroupId);
        return findByExample(usrGrpExtGrpMap, connection);
    }

    @NotNull
    public List<UserGroup> findMappedUserGroups(Long extUserGroupId, Long orgId, Connection connection) throws SecSignerException, SQLException {
        // Both IDs are checked before any condition is built, the org ID first.
        if (orgId == null)
            throw new SecSignerException("Cannot get mapped local user groups. OrgId is null.");

        if (extUserGroupId == null)
            throw new SecSignerException("Cannot get mapped local user groups. External usergroup id is null.");

        // sub-condition on the mapping table: user group ids mapped to the given external user group
        UsrGrpExtGrpMap ignore = new UsrGrpExtGrpMap();
        ignore.setUserGroupId(1L);

        UsrGrpExtGrpMap compare = new UsrGrpExtGrpMap();
        compare.setExtUserGroupId(extUserGroupId);
        compare.setName("UsrGrpExtGrpMap");
        compare.remove(ignore);

        // The result is the user groups of the given org whose userGroupId meets the sub-condition
        // built from compare, read through UserGroupDao on the caller's connection.
        UserGroup userGroup = new UserGroup();
        userGroup.setOrgId(orgId);
        try {
            // A BoException while the condition is added is wrapped in a SecSignerException that
            // names both IDs.
            userGroup.addCondition("userGroupId", 12, compare);
        } catch (BoException e) {
            throw new SecSignerException("Cannot get mapped usergroups for ext group id '" + extUserGroupId +
                    "' in org with ID '" + orgId + "': " + e.getMessage(), e);
        }

        return new UserGroupDao(context, session).findByExample(userGroup, connection);
    }

    public List<ExtUserGroup> findMappedExtUserGroups(Long userGroupId, Long orgId, Connection connection) throws SecSignerException, SQLException {
        if (orgId == null)
            throw new SecSignerException("Cannot get mapped external user groups. OrgId is null.");

        if (userGroupId == null)
            throw new SecSignerException("Cannot get mapped external user groups. Local usergroup id is null.");

        // sub-condition on the mapping table: external user group ids mapped to the given local user group
        UsrGrpExtGrpMap ignore = new UsrGrpExtGrpMap();
        ignore.setExtUserGroupId(1L);

        UsrGrpExtGrpMap compare = new UsrGrpExtGrpMap();
        compare.setUserGroupId(userGroupId);
        compare.setName("UsrGrpExtGrpMap");
        compare.remove(ignore);

        // External groups are limited to the org by setting the org ID through setUserGroupId.
        // They are then matched on extUserGroupId against the mapping rows of the local group.
        ExtUserGroup eug = new ExtUserGroup();
        eug.setUserGroupId(orgId);
        try {
            eug.addCondition("extUserGroupId", 12, compare);
        } catch (BoException e) {
            throw new SecSignerException("Cannot get mapped usergroups for local user group id '" + userGroupId +
                    "' in org with ID '" + orgId + "': " + e.getMessage(), e);
        }

        return new ExtUserGroupService(context, session).findByExample(eug, connection);
    }

    /**
     * Removes every mapping of the external group, whatever local group it points to.
     */
    public void deleteByExtUserGroupId(Long extUserGroupId, Connection connection) throws SecSignerException, SQLException {
        if (extUserGroupId == null)
            throw new SecSignerException("Cannot delete mapping between local usergroup and external user group. External usergroup id is null.");

        UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
        usrGrpExtGrpMap.setExtUserGroupId(extUserGroupId);
        // delete returns the number of rows removed, which is logged at trace; zero rows is not an
        // error.
        long updated = delete(usrGrpExtGrpMap, connection);
        Logger.trace("Deleted " + updated + " mappings for external usergroup id with ID '" + extUserGroupId + "'.");
    }

    public void deleteMapping(Long extUserGroupId, Long userGroupId, Connection connection) throws SecSignerException, SQLException {
        if (extUserGroupId == null)
            throw new SecSignerException("Cannot delete mapping between local usergroup and external user group. External usergroup id is null.");

        // Only the external ID is checked for null; the local ID goes onto the example as given.
        UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
        usrGrpExtGrpMap.setExtUserGroupId(extUserGroupId);
        usrGrpExtGrpMap.setUserGroupId(userGroupId);
        long updated = delete(usrGrpExtGrpMap, connection);
        Logger.trace("Deleted " + updated + " mappings for external usergroup id with ID '" + extUserGroupId + "'.");
    }

    public void deleteByUserGroupId(Long userGroupId, Connection connection) throws SecSignerException, SQLException {
        if (userGroupId == null)
            throw new SecSignerException("Cannot delete mapping between local usergroup and external user group. Local usergroup id is null.");

        UsrGrpExtGrpMap usrGrpExtGrpMap = new UsrGrpExtGrpMap();
        // Removes every mapping of the local group and logs the count at trace.
        usrGrpExtGrpMap.setUserGroupId(userGroupId);
        long updated = delete(usrGrpExtGrpMap, connection);
        Logger.trace("Deleted " + updated + " mappings for local usergroup id with ID '" + userGroupId + "'.");
    }

}
