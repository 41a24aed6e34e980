package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Methods to get generic user groups and group login methods by login type and to
 * assign login methods to groups.
 */
public class UserGroupLoginBl {
    /**
     * The request context of the business logic.
     */
    private RequestContext context;

    /**
     * Constructs the BL with the request context.
     *
     * @param context The request context of the business logic.
     */
    public UserGroupLoginBl(RequestContext context) {
        this.context = context;
    }

    /**
     * Gets all GroupLoginMethods for a specific use case.
     *
     * @param usecase   The use case.
     * @param userName  The domain name of the user.
     * @param ipAddress The IP address from which the request came.
     * @param session   The session which is used for the access.
     * @param appThread The serverThread which is used.
     * @param orgId     The organization id to which the users belong.
     * @param con       The database connection to use.
     * @return All login methods for all groups.
     * @throws SecSignerException In case of an error.
     * @throws SQLException       In case of an SQL error.
     */
    @NotNull
    public List<GrpLoginMethod> getGroupLoginMethods(String usecase, String userName, InetAddress ipAddress, IdentifiedSession session, SecAppServerThread appThread, Long orgId, Connection con) throws SecSignerException, SQLException {
        GrpLoginMethodRepository repo = new GrpLoginMethodRepository(context, appThread);

        // Get all user group IP address ranges
        UserGroupIpRange ugIpRange = new UserGroupIpRange();
        // The DAO is built with no server thread, unlike the repositories in this class.
        UserGroupIpRangeDao ipRangeDao = new UserGroupIpRangeDao(context, null);
        // An empty example object carries no conditions, so every IP range row of every group is
        // loaded and handed to the repository to filter.
        List<UserGroupIpRange> ipRanges = ipRangeDao.findByExample(ugIpRange, con);
        try {
            // Only SQL and BO errors from the repository are wrapped here; an SQLException from
            // loading the IP ranges above propagates unwrapped.
            return repo.findAllowedMethods(usecase, userName, ipAddress, ipRanges, session, orgId, con);
        } catch (SQLException | BoException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Error while getting all group login methods for usecase description " + usecase + " and username " + userName + " Reason: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Gets all usergroups, which are connected to a specific login type.
     *
     * @param appThread The server thread which is used.
     * @param orgId     The organization id to which the users belong.
     * @param con       The database connection to use.
     * @param loginId   The id of the login type.
     * @return All Usergroups for this login type
     * @throws SQLException In case of an SQL error.
     */
    @NotNull
    public List<UserGroup> getUserGroupsByLoginType(SecAppServerThread appThread, Long orgId, Connection con, Long loginId) throws SQLException {
        GenericUserGroupRepository gug = new GenericUserGroupRepository(context, appThread);
        List<GenericUserGroup> groups = gug.findByLoginType(loginId, orgId, con);
        UserGroupDao ugd = new UserGroupDao(context, appThread);
        UserGroup ugQuery = new UserGroup();
        Long ugId;
        // Only the first generic group found for the login type is used; any further matches are
        // ignored.
        if (!groups.isEmpty()) {
            GenericUserGroup gGroup = groups.get(0);
            if (gGroup != null) {
                ugId = gGroup.getReferenceId();
                // Restricting by both ID and organization keeps a group of another organization
                // from matching the same reference ID.
                ugQuery.setId(ugId);
                ugQuery.setOrgId(orgId);
            } else {
                Logger.logTrace("No generic usergroup found for login type '" + loginId + "' in org with ID '" + orgId + "'.");
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
        // Reached only when a reference ID was set on the query; every other path has already
        // returned an empty list.
        List<UserGroup> ug = ugd.findByExample(ugQuery, con);

        // Both empty outcomes return an immutable empty list, so callers must not add to the
        // result.
        if (ug.isEmpty()) {
            Logger.logTrace("No usergroup with ID '" + ugId + "' for login type '" + loginId + "' in org with ID '" + orgId + "'.");
            return Collections.emptyList();
        } else {
            Logger.logTrace("Got usergroup with ID '" + ugId + "' for login type '" + loginId + "' in org with ID '" + orgId + "'.");
        }
        return ug;
    }

    /**
     * Gets all usergroups, which are connected to any login type.
     *
     * @param appThread The server thread which is used.
     * @param orgId     The organization id to which the users belong.
     * @param con       The database connection to use.
     * @return All usergroups for all login types.
     * @throws SQLException In case of an SQL error.
     */
    public List<UserGroup> getAllUserGroups(SecAppServerThread appThread, Long orgId, Connection con) throws SQLException {
        // The set removes groups linked to several login types, which relies on the equality
        // defined by UserGroup. The order of the returned list is not defined.
        Set<UserGroup> uset = new HashSet<>();
        for (LoginMethod lm : LoginMethod.values()) {
            // Runs one lookup per login method value, each contributing at most the first generic
            // group's user group.
            uset.addAll(getUserGroupsByLoginType(appThread, orgId, con, Long.valueOf(lm.getValue())));
        }
        return new ArrayList<>(uset);
    }

    /**
     * Links a generic usergroup with group login methods.
     *
     * @param gug      The generic usergroup to link.
     * @param loginIds The ids of the login types to which the group will be linked.
     * @param usecase  The use case.
     * @param appThread The server thread which is used.
     * @param con       The database connection to use.
     * @throws SecSignerException In case of an error.
     */
    public void linkGenericUserGroup(GenericUserGroup gug, List<Long> loginIds, String usecase, SecAppServerThread appThread, Connection con) throws SecSignerException {
        GrpLoginMethodRepository repo = new GrpLoginMethodRepository(context, appThread);
        try {
            repo.assignLoginMethods(gug, loginIds, usecase, con);
        } catch (SQLException | BoException ex) {
            Logger.logException(ex);
            // No separator is placed before the group in the message text.
            throw new SecSignerException("Error while linking the generic user group" + gug + " to group login methods for login type ids " + loginIds + " Reason: " + ex.getLocalizedMessage(), ex);
        }
    }
}
