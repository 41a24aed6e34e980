/*
 * Serves groups kept in the server's own database as a directory source for one org, held as
 * serviceId. Name and prefix searches query local user groups by example and wrap each row. Each
 * wrapped group is linked to its matching generic group from the manager's groupsByReferenceId
 * map. Membership listing instead walks the org's generic groups of type 1 and asks the repository
 * whether the user's SecSignID belongs to each one. Groups from this source report no hierarchy,
 * and createSingletonList wraps one instance in a list.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Extends the abstract class {@link AbstractDirectoryService} for "local" groups (created within SecSign ID Server), for which it is checked
 * whether a user is a member of a group.
 *
 */
public class SecSignDirectoryService extends AbstractDirectoryService {

    public SecSignDirectoryService(DirectoryServiceManager context, Long orgId, IdentifiedSession session) {
        super(context, orgId, session);
    }

    public static List<? extends DirectoryGroupSource> createSingletonList(DirectoryServiceManager context, Connection connection, Long orgId, IdentifiedSession session) {
        return Collections.singletonList(new SecSignDirectoryService(context, orgId, session));
    }

    @Override
    public DirectoryServiceType getGroupType() {
        return DirectoryServiceType.SECSIGNIDSERVER;
    }

    @Override
    public int hashCode() {
        // Every instance hashes the same constant name, which keeps hashing consistent with
        // equals, since equals compares only group types.
        return this.getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AbstractDirectoryService)) {
            return false;
        }
        // Any two instances of this class are equal regardless of org, because only the group type
        // is compared.
        return SoapUtils.equalsNonNull(((DirectoryGroupSource) o).getGroupType(), this.getGroupType());
    }

    @Override
    public List<? extends DirectoryUserGroup> findGroupsByUser(String searchString, Connection connection, boolean throwOnError) throws SecSignerException {
        try {
            UserGroup example = new UserGroup();
            example.setOrgId(this.serviceId);
            // The trailing % turns the search string into a name prefix pattern, e.g. "Adm"
            // becomes "Adm%"; a null string becomes "null%".
            example.addCondition("name", 5, searchString + "%");
            return findGroupsByExample(example, connection);
        } catch (BoException e) {
            throw new SecSignerException("Error while getting all user groups beginning with '" + searchString + "'", e);
        }
    }

    @Override
    public List<? extends DirectoryUserGroup> findGroupsByName(String groupName, Connection connection, boolean throwOnError) throws SecSignerException {
        UserGroup example = new UserGroup();
        example.setOrgId(this.serviceId);
        example.setName(groupName);
        return findGroupsByExample(example, connection);
    }

    private final List<? extends DirectoryUserGroup> findGroupsByExample(UserGroup example, Connection connection) throws SecSignerException {
        // Callers set the org from serviceId; a null org id is refused before any query runs.
        if (example.getOrgId() == null) {
            throw new SecSignerException("Cannot get all user groups by example. Org ID in example is null.");
        }
        UserGroupDao repository = new UserGroupDao(RequestContext.getInstance(), null);
        try {
            List<UserGroup> groups = repository.findByExample(example, connection);
            return groups.stream().map(this::wrapGroup).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new SecSignerException("Error while getting all user groups by example of '" + example + "'", e);
        }
    }

    protected DirectoryUserGroup wrapGroup(UserGroup userGroup) {
        // Looks in the manager map for a group of this source type whose group id equals the local
        // group id. The cast assumes each such group is a SecSignDirectoryServiceGroup, and when
        // several match, any one of them is taken.
        Optional<DirectoryUserGroup> genericGroupForThisGroup
                = context.groupsByReferenceId.values().stream().filter(group -> group.getService().getGroupType() == DirectoryServiceType.SECSIGNIDSERVER && ((SecSignDirectoryServiceGroup) group).getGroupId().equals(userGroup.getId())).findAny();

        Long genericUserGroupId = null;

        // Without a match the group is still returned after a warning, with a null generic group
        // id.
        if (!genericGroupForThisGroup.isPresent()) {
            Logger.logWarning("Expected that a generic user group already exists, but no was found for local user group " + userGroup.getId());
        } else {
            // getReferenceId().get() throws NoSuchElementException if the matched group carries no
            // reference id.
            genericUserGroupId = genericGroupForThisGroup.get().getReferenceId().get();
        }
        return new SecSignDirectoryServiceGroup(this, userGroup.getId().toString(), userGroup.getName(), genericUserGroupId);
    }

    @Override
    public List<? extends DirectoryUserGroup> listGroupsMatching(String userName, String dn, Predicate<DirectoryUserGroup> nameFilter,
            boolean fetchUsers, Connection connection, boolean throwOnError) throws SecSignerException {

        try {
            GenericUserGroupRepository repo = new GenericUserGroupRepository(RequestContext.getInstance(), null);

            GenericUserGroup example = new GenericUserGroup();
            example.setGenUserGroupTypeId(1L);
            example.setOrgId(this.serviceId);

            List<GenericUserGroup> groups = repo.findByExample(example, connection);
            List<DirectoryUserGroup> result = new ArrayList<>();
            // With no generic groups the user is never looked up, so an unknown user yields an
            // empty list here even when throwOnError is set.
            if (!groups.isEmpty()) {
                SecSignID secsignId = new SecSignIdBL(RequestContext.getInstance(), null).getSecSignIdForUsername(userName, this.serviceId, throwOnError, connection);
                // An unknown user throws when throwOnError is set; otherwise it is logged and the
                // result stays empty.
                if (secsignId == null) {
                    String msg = "SecSignId '" + userName + "' could not be found when checking whether they are a member of a generic usergroup.";
                    if (throwOnError) {
                        throw new SecSignerException(msg);
                    }
                    Logger.logVerbose(msg);
                } else {
                    for (GenericUserGroup group : groups) {
                        if (repo.isMember(secsignId, group, this.serviceId, connection, throwOnError)) {
                            // Each wrapped group uses the generic group's reference id as its
                            // group id.
                            result.add(new SecSignDirectoryServiceGroup(this, group.getReferenceId().toString(), group.getName(), group.getGenericUserGroupId()));
                        }
                    }
                }
            }
            return result;

        } catch (SQLException e) {
            throw new SecSignerException("Error while getting all generic user groups for user " + userName, e);
        }
    }

    @Override
    public String getName() {
        return "SecSignDirectoryService";
    }

    @Override
    public Set<? extends DirectoryUserGroup> getGenericGroups(Connection connection, boolean throwOnError) throws SecSignerException {
        // Loads generic groups of type 1 and wraps each one as listGroupsMatching does, keyed by
        // reference id.
        return loadGenericGroups(1L, group -> new SecSignDirectoryServiceGroup(this, group.getReferenceId().toString(), group.getName(), group.getGenericUserGroupId()), connection, throwOnError);
    }

    @Override
    public Map<Long, Set<Long>> getGroupHierarchy(Connection connection, boolean throwOnError) {
        return Collections.emptyMap();
    }

    @Override
    public boolean isInIpRange(String userName, String dn, Set<DirectoryUserGroup> directoryUserGroups, InetAddress ip, List<UserGroupIpRange> allIpRanges,
            Connection connection, boolean throwOnError) {
        // Returns true at the first group that holds the user and allows the IP; memberships
        // blocked by IP are only traced, and an empty set gives false.
        for (DirectoryUserGroup group : directoryUserGroups) {
            if (group.checkMembership(userName, dn, connection)) {
                if (!group.isIpAllowed(ip, allIpRanges)) {
                    Logger.logTrace("User " + userName + ", userGroup " + group.getExternalId() + ", org " + this.serviceId + " would have been a member of the group, but will be ignored because of the client's IP address.");
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public SecSignDirectoryService clone() {
        return new SecSignDirectoryService(context, serviceId, config);
    }

    @Override
    public Long getProviderId() {
        return 1L;
    }

}
