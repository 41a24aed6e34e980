package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Checks the rights of the user of a request's session. A right is the name of a data process,
 * such as "welroren.secsignid.rest.v1.UserGroup.getUserGroupList"; the user has it when one of
 * the user's groups allows that data process. The groups are read once per request.
 */
public class PermissionChecker {

    /** Session attribute that keeps the values of a CSV import between its requests. */
    private static final String CSV_VALUES = "csvValues";

    /**
     * Null when there is no session; every accessor then returns null or false, and hasPermission
     * denies every right.
     */
    private final ServerSession session;

    /** The user groups of the session user with their rights, read by the first permission check. */
    private UserId userWithGroups;

    public PermissionChecker(ServerSession session) {
        this.session = session;
    }

    /**
     * @return the user of the session, or null when the session has none
     */
    public UserId getCurrentUser() {
        return session != null ? session.getUserId() : null;
    }

    /**
     * @return the login name of the session user, or null without a session
     */
    public String getUserName() {
        return session != null ? session.getLoginName() : null;
    }

    /**
     * @return the display name of the session user, or null without a session
     */
    public String getUserDisplayName() {
        return session != null ? session.getUserDisplayName() : null;
    }

    /**
     * @return true when the request came with an access token (a token session) of the API
     */
    public boolean isApiSession() {
        return session != null && session.getSessionType() == 8;
    }

    public boolean isCurrentUser(Long userIdId) {
        UserId user = getCurrentUser();
        // Compares the Long values with equals, not ==, so equal IDs match even when they are
        // different objects. A null argument or a user without an ID gives false.
        return user != null && userIdId != null && userIdId.equals(user.getId());
    }

    public boolean isCurrentUserName(String userName) {
        // The case is ignored. A null argument gives false, and so does a session without a login
        // name, because equalsIgnoreCase(null) is false.
        return userName != null && userName.equalsIgnoreCase(getUserName());
    }

    /**
     * @param dataProcess the name of the data process
     * @return true when a group of the session user allows the data process
     */
    public boolean hasPermission(String dataProcess, RequestContext context, Connection conn) {
        UserId user = getCurrentUser();
        // A request without a user, a user without an ID or a null data process is denied before
        // any groups are read.
        if (user == null || user.getId() == null || dataProcess == null) {
            return false;
        }
        // The groups are read only by the first check and reused until refreshPermissions. A
        // failed read leaves the field null, so the next check tries again.
        if (userWithGroups == null) {
            try {
                userWithGroups = loadGroupsWithRights(user, context, conn);
            } catch (SQLException | SecSignerException e) {
                Logger.logExceptionWithMessage(e, "Cannot read the user groups of user " + user.getId());
                // A database or read failure denies the right rather than passing the exception to
                // the caller.
                return false;
            }
        }
        boolean allowed = userWithGroups != null && userWithGroups.isDataProcessAllowed(dataProcess);
        if (!allowed) {
            Logger.logTrace("User '" + getUserName() + "' has no right for " + dataProcess);
        }
        return allowed;
    }

    /**
     * Reads the groups of the user, the anonymous group included, each with the data processes
     * it allows.
     */
    private static UserId loadGroupsWithRights(UserId user, RequestContext context, Connection conn)
            throws SQLException, SecSignerException {
        UserGroupDao groupDao = new UserGroupDao(context, null);
        List<UserGroup> groups = new ArrayList<>();
        for (UserGroup group : groupDao.findByUserIdWithOptions(user.getId(), true, false, conn)) {
            // A group without its own organisation is read under the user's organisation.
            Long orgId = group.getOrgId() != null ? group.getOrgId() : user.getOrgId();
            UserGroup withRights = groupDao.findByIdAndOrgWithOptions(group.getId(), orgId, true, false, conn);
            // A group that is not found under that organisation grants nothing and is left out.
            if (withRights != null) {
                groups.add(withRights);
            }
        }
        // The result carries only the user ID and the groups with their rights, not the user's
        // other data.
        UserId result = new UserId();
        result.setId(user.getId());
        result.setUserGroups(groups.toArray(new UserGroup[0]));
        return result;
    }

    /**
     * @return true when the session user has at least one of the rights
     */
    public boolean hasAnyPermission(String[] dataProcesses, RequestContext context, Connection conn) {
        if (dataProcesses != null) {
            for (String dataProcess : dataProcesses) {
                // Stops at the first right the user has. A null or empty array gives false. Each
                // denied right logs a trace line.
                if (hasPermission(dataProcess, context, conn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads the user groups again at the next permission check. */
    public void refreshPermissions() {
        // Call this after the user's group membership or the groups' rights have changed within
        // the same request.
        userWithGroups = null;
    }

    public <T> T getAttribute(String key) {
        return session != null ? session.<T>getAttribute(key) : null;
    }

    public void setAttribute(String key, Object value) {
        if (session != null) {
            session.putAttribute(key, value);
        }
    }

    public void removeAttribute(String key) {
        if (session != null) {
            session.removeAttribute(key);
        }
    }

    public boolean hasAttribute(String key) {
        // A stored null counts as no attribute.
        return getAttribute(key) != null;
    }

    public Map<String, Object> getCsvValues() {
        return getAttribute(CSV_VALUES);
    }

    public void setCsvValues(Map<String, Object> values) {
        setAttribute(CSV_VALUES, values);
    }

    public void clearCsvValues() {
        removeAttribute(CSV_VALUES);
    }

    /**
     * @return true: a bulk signature needs the data process right of bulk signatures in every
     *         session
     */
    public boolean isBulkSignatureRightRequired() {
        return true;
    }

    /**
     * @return true when the request has a session user, whose data may be processed; sessions
     *         without a user (anonymous requests) process no user data
     */
    public boolean isDataProcessAllowed() {
        return getCurrentUser() != null;
    }

    /**
     * @return true when the request has a session of an organisation, whose LDAP directories can
     *         then be looked up
     */
    public boolean isLdapAvailable() {
        return session != null && session.getOrgId() != null;
    }

    /**
     * @return the SecSign ID the session user logged in with, or null
     */
    public SecSignID getSessionSecSignId() {
        return session != null ? session.getSecSignId() : null;
    }

    /**
     * @return the LDAP directory the session user logged in at, or null for a local login
     */
    public ExtLdapDir getLdapDirectory() {
        return session != null ? session.getLdapDir() : null;
    }

    /**
     * @return the ID of the LDAP directory the session user logged in at, or null for a local login
     */
    public Long getLdapServerId() {
        ExtLdapDir dir = getLdapDirectory();
        return dir != null ? dir.getId() : null;
    }

    /**
     * @return true when the client of the session authenticates itself with a PIN (an API client)
     */
    public boolean isPinAccount() {
        return session != null && session.hasPin();
    }

    /**
     * @return true when the session user is in the SysAdmin group
     */
    public boolean isSysAdmin(RequestContext context, Connection conn) {
        return session != null && session.isSysAdmin(context, conn);
    }

    /**
     * @return true when the session user is the super administrator the server settings name,
     *         by user ID or by SecSign ID
     */
    public boolean isSuperAdmin() {
        ServerConfig settings = RequestContext.getInstance().getSettings();
        UserId user = getCurrentUser();
        // && binds tighter than ||, so either a matching user ID or a matching login name is
        // enough. The name comparison ignores case.
        return user != null && user.getId() != null && user.getId().longValue() == settings.getSuperAdminUserId()
                || getUserName() != null && getUserName().equalsIgnoreCase(settings.getSuperAdminSecSignId());
    }

    /**
     * @return "SysAdmin", the group that makes the session user an administrator of the
     *         organisation, when the user is in it, otherwise null
     */
    public String getUserGroupName() {
        return isOrgAdmin() ? "SysAdmin" : null;
    }

    /**
     * @return true when the session user is in the SysAdmin group, read with the connection of
     *         the current request
     */
    public boolean isOrgAdmin() {
        RequestContext context = RequestContext.getInstance();
        // The connection is the one stored as an attribute of the current request context.
        return isSysAdmin(context, context.getAttribute(Connection.class));
    }
}
