package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * Data access for user-to-group memberships, including the rules for who may change SysAdmin
 * membership.
 */
public class UserRoleDao extends AbstractEntityBl<UserRole>
{
    public UserRoleDao(RequestContext context, DaoConfig serverThread)
    {
        super(context, serverThread);
    }

    @Override
    protected UserRole createBo() 
    {
        return new UserRole();
    }

    /**
     * Returns true if the UserRole relates to the user group "SysAdmin".
     */
    private static boolean isSysAdminRole(UserGroupDao userGroupDao, UserRole ur, Connection con) throws SecSignerException, SQLException
    {
        // The group attached to the role is used when present; otherwise it is loaded by its ID,
        // which then must be set.
        final UserGroup ugCurr;
        final UserGroup ugJoined = ur.getUserGroup();
        if (null == ugJoined)
        {
            final Long ugIdId = ur.getUserGroupId();
            if (null == ugIdId)
                throw new SecSignerException("Neither a user group nor a user group ID has been provided with 'reqUpdateUserRole'.");
            
            ugCurr = userGroupDao.getById(ugIdId, con);
        }
        else
            ugCurr = ugJoined;
        
        // The name check ignores case, so "sysadmin" also counts as the SysAdmin group.
        return ugCurr.getName().equalsIgnoreCase("SysAdmin");
    }
    
    /**
     * Only the group ID is set on the probe, so the user ID argument has no effect on the result.
     */
    public List<UserRole> findUserRoles(Long userGroupIdId, Long userIdId, Connection con) throws SQLException
    {
        UserRole ur = new UserRole();
        ur.setUserGroupId(userGroupIdId);
        return findByExample(ur, con);
    }
    
    /**
     * Check wether the administrator wishes to change the role relation to the user group "SysAdmin".
     * If necessary, wether this administrator is himself a SysAdmin.
     */
    private final void checkSysAdminChange(UserGroupDao userGroupDao, UserRole ur, Connection con) throws SecSignerException, SQLException
    {
        // Only changes that touch the SysAdmin group need the caller to be a SysAdmin; every other
        // group passes here.
        if (!isSysAdminRole(userGroupDao, ur, con))
            return;
        
        // A missing server thread, session user or user ID leaves the caller with no groups, so a
        // SysAdmin change is then refused.
        final UserId sessUserId = session == null ? null : session.getUserId();
        final Long sessUserIdId = sessUserId == null ? null : sessUserId.getId();
        final List<UserGroup> sessUserGroups = sessUserIdId == null ? null : userGroupDao.findByUserId(sessUserIdId, con);
        
        boolean bIsSysAdmin = false;
        if (null != sessUserGroups)
        {
            for (UserGroup sessUG : sessUserGroups)
            {
                bIsSysAdmin = sessUG.getName().equalsIgnoreCase("SysAdmin");
                if (bIsSysAdmin)
                    break;
            }
        }
        
        if (!bIsSysAdmin)
            throw new SecSignerException("SysAdmin group membership may only be altered by another SysAdmin member.");
    }
    
    /**
     * Resolves the given user group names to their IDs.
     * @param roles The user groups desired.
     * @param orgId The organisation the user groups must be found in.
     * @return A pair with the user group IDs and the status why the user group IDs could not be found.
     */
    private final Pair<Long[], KeyResponse> resolveGroupIds(final String[] roles, Long orgId, Connection con) throws SQLException
    {
        final KeyResponse keyrespRoles = new KeyResponse();
        // With no names given, the result carries null IDs and an untouched status, which the
        // caller treats as success.
        if (roles == null)
            return new Pair<Long[], KeyResponse>(null, keyrespRoles);
        
        final UserGroupDao userGroupDao = BlFactory.getInstance(UserGroupDao.class);

        if (orgId == null)
        {
            // Fall back to the organisation of the session.
            Logger.logTrace("OrgId missing in request data ReqUpdateUserRole. Will check secSession.");
            orgId = session.getSessionOrgId();
        }
        
        // Check the names of the user groups for existance and return the IDs.
        final Long[] roleIds = new Long[roles.length];
        for (int i=0; i<roles.length; ++i)
        {
            String role = roles[i];
            if (null == role)
            {
                final String errText = "Desired user group name '" + i + "' in update-user-role-request is null.";
                keyrespRoles.setStatusCode(105);
                keyrespRoles.setStatusMsg(errText);
                Logger.logError(errText);
                return new Pair<Long[], KeyResponse>(null, keyrespRoles);
            }
            
            if (role.equalsIgnoreCase("Anonymous"))
            {
                final String errText = "Cannot insert a user into the anonymous group, since this group represents users that are anonymous.";
                keyrespRoles.setStatusCode(114);
                keyrespRoles.setStatusMsg(errText);
                Logger.logError(errText);
                return new Pair<Long[], KeyResponse>(null, keyrespRoles);
            }
            
            final UserGroup ug = new UserGroup();
            ug.setName(role);
            ug.setOrgId(orgId);
            final List<UserGroup> ugFoundList = userGroupDao.findByExample(ug, con);
            // A name must match exactly one group in the organisation; zero matches and more than
            // one match are both rejected.
            if (ugFoundList.size() != 1)
            {
                final String errText = "Desired user group name '" + role + "' in update-user-role-request does not exist in orgID " + orgId;
                keyrespRoles.setStatusCode(105);
                keyrespRoles.setStatusMsg(errText);
                Logger.logError(errText);
                return new Pair<Long[], KeyResponse>(null, keyrespRoles);
            }
            
            final UserGroup ugFound = ugFoundList.get(0);
            roleIds[i] = ugFound.getId();
        }

        return new Pair<Long[], KeyResponse>(roleIds, keyrespRoles);
    }
    
    /**
     * Checks IDs given directly: each must be non-null, must not be the Anonymous group, and must
     * belong to the organisation. The first failure is returned.
     */
    private final KeyResponse validateGroupIds(final Long[] roleIds, Long orgId, Connection con) throws SQLException, SecSignerException
    {
        final KeyResponse keyrespRoleIds = new KeyResponse();
        if (roleIds == null)
            return keyrespRoleIds;
        
        final UserGroupDao userGroupDao = BlFactory.getInstance(UserGroupDao.class);

        if (orgId == null)
        {
            // Fall back to the organisation of the session.
            Logger.logTrace("OrgId missing in request data ReqUpdateUserRole. Will check secSession.");
            orgId = session.getSessionOrgId();
        }

        final UserGroup ugAnon = new UserGroup();
        ugAnon.setName("Anonymous");
        // The Anonymous group is looked up by name alone, across all organisations, and the first
        // match is taken; an empty result throws.
        final List<UserGroup> ugsAnon = userGroupDao.findByExample(ugAnon, con);
        final UserGroup ugsAnonFound = ugsAnon.get(0);

        // Collect the IDs of the user groups of the organisation.
        final UserGroup ugOrg = new UserGroup();
        ugOrg.setOrgId(orgId);
        final Set<Long> orgGroupIds = new HashSet<Long>();
        for (UserGroup ugInOrg : userGroupDao.findByExample(ugOrg, con))
            orgGroupIds.add(ugInOrg.getId());

        // Check the IDs of the user groups for validity.
        for (Long roleId : roleIds)
        {
            if (null == roleId)
            {
                final String errText = "Desired user group id '" + roleId + "' in update-user-role-request is null.";
                keyrespRoleIds.setStatusCode(105);
                keyrespRoleIds.setStatusMsg(errText);
                Logger.logError(errText);
                return keyrespRoleIds;
            }
            
            if (roleId.equals(ugsAnonFound.getId()))
            {
                final String errText = "Cannot insert a user into the anonymous group, since this group represents users that are anonymous.";
                keyrespRoleIds.setStatusCode(114);
                keyrespRoleIds.setStatusMsg(errText);
                Logger.logError(errText);
                return keyrespRoleIds;
            }

            final List<UserGroup> ugList = userGroupDao.findByIdAndName(roleId, (String) null, con);
            // An ID is accepted only if it exists and also belongs to the organisation's groups,
            // so IDs from other organisations are rejected.
            if (ugList.size() != 1 || !orgGroupIds.contains(roleId))
            {
                final String errText = "Desired user group id '" + roleId + "' in update-user-role-request does not exist in orgID " + orgId;
                keyrespRoleIds.setStatusCode(105);
                keyrespRoleIds.setStatusMsg(errText);
                Logger.logError(errText);
                return keyrespRoleIds;
            }
        }

        return keyrespRoleIds;
    }
    
    /**
     * Process the "reqUpdateUserRole" command
     */
    public KeyResponse updateUserRoles(Connection con, UpdateUserRoleRequest request) throws SecSignerException, SQLException, LengthLimitException
    {
        final KeyResponse keyrespRolesFound = new KeyResponse();
        final String[] roles = request.getRoles();
        final Long[] roleIds = request.getRoleIds();
        
        // Exit if no user groups are given.
        if (roleIds == null && roles == null)
        {
            final String errText = "Missing list of desired user group names/ids in update-user-role-request";
            keyrespRolesFound.setStatusCode(105);
            keyrespRolesFound.setStatusMsg(errText);
            Logger.logError(errText);
            return keyrespRolesFound;
        }

        // Check the names for existance and return the IDs.
        final Pair<Long[], KeyResponse> resolvePair = resolveGroupIds(roles, request.getOrgId(), con);
        final KeyResponse keyrespResolveRoles = resolvePair.getValue(); 
        // -1 is the untouched status of a fresh response and means names and IDs passed the
        // checks; any other code is returned to the caller as is.
        if (keyrespResolveRoles.getStatusCode() != -1)
            return keyrespResolveRoles;
        final Long[] resolvedRoleIds = resolvePair.getKey();
        
        // Check the IDs for validity.
        final KeyResponse keyrespValidate = validateGroupIds(roleIds, request.getOrgId(), con);
        if (keyrespValidate.getStatusCode() != -1)
            return keyrespValidate;
        
        // Copy all role IDs into a single set, filtering duplicates.
        final HashSet<Long> userGroupIdIdsRequested = new HashSet<Long>();
        if (roleIds != null)
            Collections.addAll(userGroupIdIdsRequested, roleIds);
        if (resolvedRoleIds != null)
            Collections.addAll(userGroupIdIdsRequested, resolvedRoleIds);
        
        final Long userIdId = request.getUserId();
        UserRole urAll = new UserRole();
        urAll.setUserIdId(userIdId);

        // Check the actual roles of the user, note the roles to remove and the still required user groups
        final Set<Long> userGroupIdIdsToAdd = new HashSet<Long>(userGroupIdIdsRequested);
        final Set<Long> userGroupIdIdsToRemove = new HashSet<Long>();
        List<UserRole> rolesCurrent = findByExample(urAll, con);
        for (UserRole roleCurr : rolesCurrent)
        {
            final Long userGroupIdId = roleCurr.getUserGroupId();
            // Groups the user already has are dropped from the add set, so unchanged memberships
            // are neither deleted nor inserted again.
            if (userGroupIdIdsRequested.contains(userGroupIdId))
                userGroupIdIdsToAdd.remove(userGroupIdId);
            else
                userGroupIdIdsToRemove.add(userGroupIdId);
        }

        
        final UserGroupDao userGroupDao = BlFactory.getInstance(UserGroupDao.class);
        final UserRoleDao userRoleDao = new UserRoleDao(context, session);
        for (Long userGroupIdIdToRemove : userGroupIdIdsToRemove)
        {
            final UserRole ur = new UserRole();
            ur.setUserIdId(userIdId);
            ur.setUserGroupId(userGroupIdIdToRemove);

            // The SysAdmin check runs per group right before each write, so a refusal can leave
            // earlier removals already applied on this connection.
            checkSysAdminChange(userGroupDao, ur, con);
            userRoleDao.delete(ur, con);
            
            String logMsg = "Removed userId " + userIdId + " from userGroup " + ur.getUserGroupId();
            
            // Audit event 2001 records a removal and 2000 records an insertion.
            getSettings().logEventFull(con, request.getOrgId(), 2001, logMsg, userIdId,
                    "userid", 0L, null);
        }

        for (Long userGroupIdIdToAdd : userGroupIdIdsToAdd)
        {
            final UserRole ur = new UserRole();
            ur.setUserIdId(userIdId);
            ur.setUserGroupId(userGroupIdIdToAdd);

            checkSysAdminChange(userGroupDao, ur, con);
            saveBoFlagged(ur, con, ur.isSingleKey());
            
            String logMsg = "Inserted userId " + userIdId + " into userGroup " + ur.getUserGroupId();
            
            getSettings().logEventFull(con, request.getOrgId(), 2000, logMsg, userIdId,
                    "userid", 0L, null);
        }

        
        // Determine response
        final KeyResponse kr = keyrespValidate;
        kr.setStatusMsg("OK");
        kr.setStatusCode(0);
        return kr;
    }
    
    /**
     * Adds the given user group to the given userIdId.
     * 
     * @param userIdId UserId
     * @param userGroupId UserGroupID to be added to the user
     * @param orgId The org
     */
    public KeyResponse addGroupToUser(Long userIdId, Long userGroupId, Long orgId, Connection con) throws SQLException, SecSignerException
    {
        // Retrieve existing groups...
        final UserGroupDao userGroupDao = new UserGroupDao(context, session); 
        // The new group is added by name to the user's current names, and the full list is sent
        // through updateUserRoles, so existing groups are kept. A current group not found in the
        // organisation fails the whole request.
        final String[] existingGroups = userGroupDao.findNames(userIdId, orgId, false, con); 

        // Find name of new group...
        final UserGroup ugNewGroup = userGroupDao.getById(userGroupId, con);
        final String newGroup = ugNewGroup.getName();

        // Copy existing and new groups incl. newGroup
        final String[] allGroups = Arrays.copyOf(existingGroups, existingGroups.length + 1);
        allGroups[existingGroups.length] = newGroup;
        
        // Set new group as the only additional group.
        final UpdateUserRoleRequest uurRequest = new UpdateUserRoleRequest();
        uurRequest.setUserId(userIdId.longValue());
        uurRequest.setRoles(allGroups);
        uurRequest.setOrgId(orgId);
        
        // Send the request.
        try
        {
            return updateUserRoles(con, uurRequest);
        } catch (BoException e)
        {
            final String errText = e.getMessage();
            throw new SecSignerException(errText, e);
        }
    }
    
    /**
     * Adds the user to the single SysAdmin group of the user's own organisation; finding none or
     * several such groups throws.
     */
    public void addUserToSysAdminGroup(Long userIdId, Connection con) throws SecSignerException, SQLException, LengthLimitException
    {
        final UserGroupDao userGroupDao = new UserGroupDao(context, session);

        // 1. Find ID of SysAdmin group ...
        final UserIdService userIdService = new UserIdService(context, session);
        final UserId userId = userIdService.findUserId(userIdId, con);
        
        UserGroup ug = new UserGroup();
        ug.setName("SysAdmin");
        ug.setOrgId(userId.getOrgId());
        final List<UserGroup> ugList = userGroupDao.findByExample(ug, con);
        if (ugList.isEmpty())
            throw new SecSignerException("User group SysAdmin of organization " + userId.getOrgId() + " not found.");
        if (ugList.size() != 1)
            throw new SecSignerException("Found " + ugList.size() + " " + "SysAdmin" + " user groups of organization " + userId.getOrgId());
        ug = ugList.get(0);
        Logger.logInfo("Including userID " + userIdId + " into SysAdmin user group " + ug.getId());
            
        // 2. Insert user into SysAdmin user group
        final UserRole ur = new UserRole();
        ur.setUserGroupId(ug.getId());
        ur.setUserIdId(userIdId);
        try
        {
            saveBoFlagged(ur, con, ur.isSingleKey());
        }
        catch (SQLException se)
        {
            // duplicate check
            if (isSqlRetryable(se))
                Logger.logInfo("UserID " + userIdId + " is already member of user group " + ug.getId());
            else
                throw se;
        }
    }
    
    /**
     * Determines wether a user is a member of a certain user group (User role).
     * @param userGroupId User group DBId.
     * @param secSignId The SecSign-ID of the user that we want to check.
     * @param orgId The organisation ID of the SecSign-ID.
     * @param con The connection.
     * @param bPerm If true and userId cannot be determined this method throws an exception.
     * @return True if SecSign-ID could be determined and is member of this group. Exception on error.
     * @throws SecSignerException Information why SecSign-ID cannot be determined or is not a member. 
     */
    public boolean isMemberBySecSignId(Long userGroupId, String secSignId, Long orgId, Connection con, boolean bPerm) throws SQLException, SecSignerException
    {
        if (userGroupId == null)
        {
            if (bPerm)
                throw new SecSignerException("Cannot check userrole for SecSignID. UserGroupId is null.");
            else
                return false;
        }

        if (secSignId == null)
        {
            if (bPerm)
                throw new SecSignerException("Cannot check userrole for SecSignID. SecSignId is null.");
            else
                return false;
        }
        
        final SecSignIdBL secSignIdBl = new SecSignIdBL(context, session);
        SecSignID sid = secSignIdBl.getSecSignIdForUsername(secSignId, orgId, bPerm, con);
        if (sid == null)
        {
            if (bPerm)
                throw new SecSignerException("SecSignId " + secSignId + " could not be found when checking wether they are a member of " + userGroupId);
            else
                return false;
        }
        return isMember(sid.getUserIdId(), userGroupId, con);
    }
    
    public boolean isMember(Long userIdId, Long userGroupId, Connection con) throws SecSignerException, SQLException
    {
        if (userGroupId == null)
        {
            throw new SecSignerException("Cannot check userrole. UserGroupId is null.");
        }
        if (userIdId == null)
        {
            throw new SecSignerException("Cannot check userrole. UserIdId is null.");
        }

        UserRole ur = new UserRole();
        ur.setUserGroupId(userGroupId);
        ur.setUserIdId(userIdId);
        // Any count above zero counts as membership, so duplicate rows still give true.
        final long isMember = countBo(ur, con);        
        return isMember > 0;
    }
    
}
