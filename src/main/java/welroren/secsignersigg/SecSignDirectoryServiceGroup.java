/*
 * Represents a group stored in the server's own database, whose external id is the numeric id of a
 * local user group. The group can find or create the generic group that references it, list its
 * users with their profiles, and check membership through user roles. Every method that parses the
 * external id with Long.valueOf needs that id to be numeric.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Implementation based on local usergroups, not generic usergroups. A directory service group is for instance a local user group in case of SecSign ID Server.
 * Other directory service groups are given to other systems like LDAP and are represented as generic user groups.
 *
 */
public class SecSignDirectoryServiceGroup extends AbstractDirectoryServiceGroup {

    public SecSignDirectoryServiceGroup(DirectoryGroupSource directoryService, String groupId, String groupName, Long genericGroupId) {
        super(directoryService, groupId, groupName, genericGroupId, 1L);
    }

    @Override
    public String toString() {
        return "SecSignDirectoryServiceGroup [directoryService=" + getService() + ", groupId=" + getExternalId() + ", groupName=" + getName() + "]";
    }

    @Override
    public Long getUserGroupId(Connection connection) throws SecSignerException {
        //Finds the generic user group referencing this group, or creates it

        GenericUserGroupRepository repo = new GenericUserGroupRepository(RequestContext.getInstance(), null);

        // The example matches generic groups of type 1 in this group's org that reference this
        // group; a non-numeric external id throws NumberFormatException here, outside the try.
        GenericUserGroup example = new GenericUserGroup();
        example.setOrgId(this.getService().getId());
        example.setGenUserGroupTypeId(1L);
        example.setReferenceId(Long.valueOf(this.getExternalId()));

        try {
            List<GenericUserGroup> exampleResult = repo.findByExample(example, connection);
            // When nothing matches, the example itself is saved with this group's name, and the id
            // that save leaves on it is returned.
            if (exampleResult.isEmpty()) {
                example.setName(this.getName());
                repo.save(example, connection);
                return example.getId();
            } else {
                // Duplicates are tolerated: a warning is logged and the first row's id is used.
                if (exampleResult.size() > 1) {
                    Logger.logWarning("More than one generic user groups were found which reference this group: " + this);
                }
                return exampleResult.get(0).getId();
            }
        } catch (SQLException | BoException e) {
            throw new SecSignerException("Error while fetching/creating underlying GenericUserGroup for " + this, e);
        }

    }

    @Override
    public List<? extends DirectoryUser> fetchUsers(Connection connection) throws SecSignerException {
        try {
            UserGroupDao repo = new UserGroupDao(RequestContext.getInstance(), null);
            Long[] userIds = repo.findUserIdValues(Long.valueOf(this.getExternalId()), connection);

            List<DirectoryUser> users = new ArrayList<>();

            // A null id array gives an empty list.
            if (userIds != null) {
                SecSignIdBL secSignId = new SecSignIdBL(RequestContext.getInstance(), null);
                for (Long userId : userIds) {
                    SecSignID secSignId2 = secSignId.getSecSignIdForUserIdId(userId, connection);
                    // User ids without a SecSignID are logged and skipped instead of failing the
                    // whole list.
                    if (secSignId2 == null) {
                        Logger.logVerbose("Did not find a secsign id for useridid " + userId);
                    } else {
                        IdProfileDao idprofileRepo = new IdProfileDao(RequestContext.getInstance(), null);
                        IdProfile idProfile = idprofileRepo.findByUserIdId(userId, connection);
                        // The profile is looked up by user id first, then by SecSignID; if both
                        // miss, the user is still added with a null profile.
                        if (idProfile == null) {
                            idProfile = idprofileRepo.findBySecSignId(secSignId2, connection);
                        }
                        users.add(new SecSignDirectoryServiceUser(this.getService(), userId, idProfile));
                    }
                }
            }
            return users;

        } catch (NumberFormatException | SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while getting all users of group " + this, e);
        }
    }

    @Override
    protected boolean isUserMember(String userName, String dn, Connection connection) throws SecSignerException {
        // A group named Anonymous, in any letter case, holds every user without a database lookup.
        if (this.getName().equalsIgnoreCase("Anonymous")) {
            return true;
        }

        UserRoleDao userRoleDao = new UserRoleDao(RequestContext.getInstance(), null);
        try {
            // Checks role membership from the parsed group id, the user name and the org id of the
            // owning service.
            return userRoleDao.isMemberBySecSignId(Long.valueOf(this.getExternalId()), userName, this.getService().getId(), connection, false);
        } catch (NumberFormatException | SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while checking if user " + userName + " is a member of group " + this, e);
        }
    }

    public Long getGroupId() {
        // Parses the raw groupId field; a non-numeric value throws NumberFormatException.
        return Long.valueOf(this.groupId);
    }
}
