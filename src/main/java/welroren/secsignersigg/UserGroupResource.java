package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SoftSignUserGrp;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Implements the usergroup REST resource of the REST interface version 1.
 */
public class UserGroupResource extends AbstractResourceMapper
{
    /**
     * With a path value, this returns either the details of one group or, for the softkey
     * sub-path, its seals. Without a path value, it returns the list of groups.
     */
    protected @Override void doGet(RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        if(isUsingRestDefaults())
        {
            Long groupId;
            String groupIdOrName = getPathParam(0);
            if(StringUtil.isInteger(groupIdOrName))
            {
                try
                {
                    // Long.decode also accepts hex and octal forms. For example, "0x1F" gives 31
                    // and "010" gives 8. A number outside the long range ends up in the catch and
                    // is answered with 400.
                    groupId = Long.decode(groupIdOrName);
                }
                catch(Exception e)
                {
                    throw new RestException("Usergroup with ID '" + getPathParam(0) + "' could not be found: " +
                                    e.getMessage(), 400, e);
                }
            }
            else
            {
                // A path value that is not an integer is taken as a group name and looked up only
                // within the session organisation.
                UserGroup userGroup = new UserGroupDao(requestContext, getIdentityProvider()).findByNameAndOrg(groupIdOrName,
                                getSessionOrgId(), dbConn);
                if(null == userGroup)
                {
                    throw notFound("UserGroup", groupIdOrName);
                }
                groupId = userGroup.getId();
            }

            // This also covers a group found by name that has no ID.
            if(null == groupId)
            {
                throw notFound("UserGroup", groupIdOrName);
            }

            if(getPathParamCount() == 1)
            {
                result = getUserGroupDetails(groupId, requestContext, dbConn);
            }
            else if(getPathParamCount() == 2)
            {
                if(!"softkey".equalsIgnoreCase(getPathParam(1)))
                {
                    throw unknownParameter();
                }

                // check permission
                if(permissionChecker.hasPermission(
                    "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
                    requestContext, dbConn))
                {
                    Map<String, Object> linkedSeals = new HashMap<>();
                    SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(requestContext, getIdentityProvider());

                    List<SoftSignUnit> allUnits = softSignUnitDao.findSealUnits(getSessionOrgId(), true, dbConn);
                    Long[] linkedUnitIds = new UserGroupDao(requestContext, getIdentityProvider()).findUserIdValues(groupId, dbConn);
                    // Only seals whose user ID value appears among the group's user ID values are
                    // returned. They are keyed by the seal ID as a string.
                    if(linkedUnitIds != null && !allUnits.isEmpty())
                    {
                        List<Long> linkedUnitIdsList = Arrays.asList(linkedUnitIds);

                        for(SoftSignUnit unit : allUnits)
                        {
                            if(linkedUnitIdsList.contains(unit.getUserIdId()))
                            {
                                linkedSeals.put(String.valueOf(unit.getId()), toMap(unit, false));
                            }
                        }
                    }
                    result = linkedSeals;
                }
                else
                {
                    throw new RestException(
                        "User '" + permissionChecker.getUserName() +
                            "' is not allowed to get details of a usergroup.",
                        403);
                }
            }

            // seal data
            Map<String, Object> sealData = getSoftSignSealData(groupId, requestContext, dbConn);
            result.putAll(sealData);
        }
        else
        {
            result = listUserGroups(requestContext, dbConn);
        }
    }

    protected @Override void doPost(RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        if(isUsingRestDefaults())
        {
            // This value is used only to select the IP range branch below.
            String updateParameter = getFirstParamValue(new String[]{"update"});
            Long userGroupId = getPathParamLong(0);
            // The branches are tried in this order, and only the first one that matches runs. A
            // single POST therefore makes only one kind of change, and renaming is the fallback
            // when no other parameter is present.
            if(hasParameter("urlafterlogin")) // set url after login
            {
                String url = getFirstParamValue(new String[]{"urlafterlogin"});
                updateUrlAfterLogin(userGroupId, url, requestContext, dbConn);
            }
            else if(hasParameter("dataprocesses")) // update mapped data processes
            {
                List<Long> dataProcessIds;
                try
                {
                    dataProcessIds = getParamLongs("dataprocesses");
                }
                catch(Exception e)
                {
                    throw new RestException("Cannot get dataprocesses to be updated for usergroup: " + e.getMessage(),
                            400, e);
                }
                updateDataProcessAccess(userGroupId, dataProcessIds, requestContext, dbConn);
            }
            else if(hasParameter("dataitems")) // update mapped data items
            {
                List<Long> dataItemIds;
                try
                {
                    dataItemIds = getParamLongs("dataitems");
                }
                catch(Exception e)
                {
                    throw new RestException("Cannot get dataitems to be updated for usergroup: " + e.getMessage(),
                            400, e);
                }
                updateDataItemAccess(userGroupId, dataItemIds, requestContext, dbConn);
            }
            else if(hasParameter("secsignids")) // add secsign ids or existing user accounts to group
            {
                List<String> userNames;
                try
                {
                    userNames = getParamStrings("secsignids");
                }
                catch(Exception e)
                {
                    throw new RestException("Cannot get SecSignIDs to be updated for usergroup: " + e.getMessage(),
                            400, e);
                }
                addUsersToGroup(userGroupId, userNames, requestContext, dbConn);
            }
            else if(hasParameter("users")) // delete users from a group
            {
                Map<String, Object> userMap = MapHelper.wrapFirstEntry(getParams(), new String[]{"users"});
                String operationName = getFirstParamValue(new String[]{"op"});
                // Removing users requires op=delete (case-insensitive). Any other operation is
                // rejected with 405 before anything changes.
                if(!"delete".equalsIgnoreCase(operationName))
                {
                    throw new RestException("User group shall be updated but specified operation '" + operationName + "' is unknown.",
                                    405);
                }
                removeUsersFromGroup(userGroupId, userMap, requestContext, dbConn);
            }
            else if(hasParameter("extgroups") || hasParameter("extgroupids")) // update mapped external groups
            {
                updateExtUserGroups(userGroupId, requestContext, dbConn);
            }
            else if("ipRanges".equals(updateParameter))
            {
                updateIpRanges(userGroupId, requestContext, dbConn);
            }
            else // rename the usergroup using form data only
            {
                renameUserGroup(userGroupId, requestContext, dbConn);
            }
        }
        else
        {
            // Without a path parameter, updateLinkedSeals is acted on only when its value is
            // "true". Any other value does nothing and does not fall through to creating a group.
            if(hasParameter("updateLinkedSeals"))
            {
                if("true".equalsIgnoreCase(getFirstParamValue(new String[]{"updateLinkedSeals"})))
                    updateLinkedSeals(requestContext, dbConn);
            }
            else
            {
                // Either parameter name can carry the name of the new group.
                String userGroupName = getFirstParamValue(new String[]{"group", "usergroupname"});
                result = createUserGroup(userGroupName, requestContext, dbConn);
            }
        }
    }

    /**
     * Only the form with exactly one path value deletes groups. Every other form is rejected.
     */
    protected @Override void doDelete(RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        if(isUsingRestDefaults())
        {
            if(getPathParamCount() != 1)
            {
                throw wrongParameterCount();
            }
            // Several IDs may be given in the one path value, and they are deleted one after
            // another. The permissions are refreshed once, after the whole loop.
            Long[] groupIds = getPathParamLongs(0);
            if(null != groupIds)
            {
                for(Long groupId : groupIds)
                {
                    deleteUserGroup(groupId, requestContext, dbConn);
                }
            }
            permissionChecker.refreshPermissions();
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    /**
     * (Re-)Set the mapped external user groups for the given user group.
     *
     * @param userGroupId the user group ID
     * @param requestContext the request context
     * @param dbConn the database connection
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    private void updateExtUserGroups(Long userGroupId, RequestContext requestContext,
        Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups",
            requestContext, dbConn))
        {
            throw new RestException(
                "User '" + permissionChecker.getUserName() +
                    "' is not allowed to update ext group mapping.",
                403);
        }

        // get external group names
        List<String> externalGroupNames = getParamStrings("extgroups");
        List<Long> externalGroupIds = getParamLongs("extgroupids");
        // Explicit IDs take precedence over names. A name that matches no external group in the
        // session organisation is dropped without an error.
        if(CollectionUtils.isEmpty(externalGroupIds) && CollectionUtils.isNotEmpty(externalGroupNames))
        {
            ExtUserGroupService extUserGroupService = new ExtUserGroupService(requestContext, getIdentityProvider());

            Long organisationId = getSessionOrgId();

            // Transform group names to group IDs
            externalGroupIds = new ArrayList<>();
            for(String externalGroupName : externalGroupNames)
            {
                ExtUserGroup externalUserGroup = extUserGroupService
                    .findByName(externalGroupName, organisationId, dbConn);
                if(null != externalUserGroup)
                {
                    externalGroupIds.add(externalUserGroup.getId());
                }
            }
        }

        UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(requestContext, getIdentityProvider());
        // The mapping is replaced as a whole: all existing links are deleted first and then
        // recreated. An empty list, or names that all fail to resolve, leaves the group with no
        // external groups.
        extGroupMapDao.deleteByUserGroupId(userGroupId, dbConn);

        if(CollectionUtils.isNotEmpty(externalGroupIds))
        {
            for(Long extGroupId : externalGroupIds)
            {
                extGroupMapDao.createMapping(userGroupId, extGroupId, dbConn);
            }
        }

        // Clear permission cache since mapping of external groups have changed now
        permissionChecker.refreshPermissions();
    }

    /**
     * Updates the URL after login for a user group.
     *
     * @param userGroupId the user group ID.
     * @param url the URL which shall be set after the next login.
     * @param requestContext the request context.
     * @param dbConn the database connection.
     * @throws RestException thrown
     *         when the current permission is not sufficient to update the attribute or
     *         when the group does not exist or
     *         multiple attributes were deleted.
     * @throws SQLException
     * @throws ServiceException
     */
    private void updateUrlAfterLogin(Long userGroupId, String url, RequestContext requestContext,
        Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
            requestContext, dbConn))
        {
            throw new RestException(
                "User '" + permissionChecker.getUserName() +
                    "' is not allowed to update user group attributes.",
                403);
        }

        Long orgId = getSessionOrgId();

        // Check that the user group exists.
        UserGroupDao groupDao = new UserGroupDao(requestContext, getIdentityProvider());
        UserGroup usergroup = groupDao.findByIdAndOrg(userGroupId, orgId, dbConn);
        if(usergroup == null)
        {
            // Throws rest exception to caller with 404 not found status code
            throw notFound("UserGroup", userGroupId);
        }

        UserGroupAttribute attribute = new UserGroupAttribute();
        attribute.setUserGroupID(userGroupId);
        attribute.setAttributeName("UrlAfterLogin");
        UserGroupAttributeDao attrDao =
                new UserGroupAttributeDao(requestContext, getIdentityProvider());

        // A null or empty URL means the attribute is removed. At most one row may exist for each
        // group, and deleting none is not an error.
        if(StringUtil.isNullOrEmpty(url))
        {
            // url is null or empty
            // Delete url if exist
            long deleteCount = attrDao.delete(attribute, dbConn);
            if(deleteCount > 1)
            {
                // Should NOT happen. Error to be thrown.
                throw internalError("Deleted " + deleteCount + " entries for attribute 'UrlAfterLogin' and "
                        + "usergroup with ID '" + userGroupId + "'. Must be none or exactly 1!");
            }
            // else: finished
        }
        else
        {
            // Url is defined and shall be set
            String dbURL = checkUrlAfterLogin(url);
            // The code looks for the row first and then either inserts or updates it, so every
            // group keeps at most one UrlAfterLogin row.
            if(attrDao.findByExample(attribute, dbConn).isEmpty())
            {
                // Insert new attribute when there was none
                UserGroupAttribute newAttr = new UserGroupAttribute();
                newAttr.setUserGroupID(userGroupId);
                newAttr.setAttributeName("UrlAfterLogin");
                newAttr.setAttributeValue(dbURL);
                try
                {
                    attrDao.insert(newAttr, dbConn);
                }
                catch(BoException bo)
                {
                    throw internalError("Cannot insert usergroup attribute 'UrlAfterLogin'", bo);
                }
            }
            else
            {
                // Update existing attribute
                UserGroupAttribute matchAttr = new UserGroupAttribute();
                matchAttr.setUserGroupID(userGroupId);
                matchAttr.setAttributeName("UrlAfterLogin");
                // Only the value is set here. The match object selects the row by group and
                // attribute name.
                UserGroupAttribute updAttr = new UserGroupAttribute();
                updAttr.setAttributeValue(dbURL);
                try
                {
                    attrDao.update(updAttr, matchAttr, dbConn);
                }
                catch(BoException bo)
                {
                    throw internalError("Cannot update usergroup attribute 'UrlAfterLogin'", bo);
                }
            }
        }
    }

    /**
     * Updates a given usergroup by removing a set of users.
     *
     * @param userGroupId the ID of the group
     * @param usersToDelete a map with the users to delete from the group
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * @throws RestException when the permission is missing or a user account is not found
     * @throws SQLException
     * @throws ServiceException
     */
    private void removeUsersFromGroup(Long userGroupId, Map<String, Object> usersToDelete,
        RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Check permissions for this user group.
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers",
            requestContext, dbConn))
        {
            throw new RestException(
                "User '" + permissionChecker.getUserName() +
                    "' is not allowed to update members of user groups.",
                403);
        }

        if(usersToDelete == null)
        {
            return;
        }

        UserIdService userIdService = new UserIdService(requestContext, getIdentityProvider());
        SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
        UserRoleDao userRoleDao = new UserRoleDao(requestContext, getIdentityProvider());
        PinAccountService pinAccountService = new PinAccountService(requestContext, getIdentityProvider());
        Long loggedInUserIdId = getSessionUserIdId();
        // The SysAdmin group is found by name within the session organisation. If no such group
        // exists, the comparison with a null ID is false and no self-removal guard applies.
        boolean bSysAdminGroup = userGroupId.equals(
            new UserGroupDao(requestContext, getIdentityProvider()).findIdByName("SysAdmin", getSessionOrgId(), dbConn));

        List<Long> deletedUsers = new ArrayList<>();
        for(Map.Entry<String, Object> userEntry : usersToDelete.entrySet())
        {
            // The username (ID).
            String user = userEntry.getKey();
            // The value which includes the type of the user
            long type = Long.parseLong((String)userEntry.getValue());
            // User id ID.
            Long userIdIdToDelete;
            // The map value holds the account type as a decimal string. A value that is not a
            // String, or not a number, makes the cast or the parse throw. Type 17 looks up the key
            // as a SecSign ID name. Type 4 and every other type read the key as a numeric ID.
            if(type == 17L)
            {
                userIdIdToDelete = secSignIdBL.getUserIdIdForSecSignId(user, getOrgIdOrDefault(),
                        dbConn);
            }
            else if (type == 4L)
            {
                UserId pinUserId = pinAccountService.getUserIdForPin(Long.valueOf(user), dbConn);
                if(null == pinUserId)
                {
                    throw new RestException(
                        "PIN account '" + user + "' to be deleted from user group not found.", 500);
                }
                checkAccess(pinUserId);
                userIdIdToDelete = pinUserId.getId();
            }
            else
            {
                UserId certificateUserId = userIdService.getById(Long.valueOf(user),
                        dbConn);
                if(null == certificateUserId)
                {
                    throw new RestException(
                        "Certificate account '" + user + "' to be deleted from user group not found.", 500);
                }
                checkAccess(certificateUserId);
                userIdIdToDelete = certificateUserId.getId();
            }
            // Check logged in user against sys admin group
            if(bSysAdminGroup && loggedInUserIdId.equals(userIdIdToDelete)
                && !permissionChecker.isApiSession())
            {
                Logger.warning("The current logged in admin user cannot quit memebership of group " +
                                "SysAdmin itself.");
                logMessage(translate("50011478"));
            }
            else
            {
                // An entry whose account ID could not be resolved is skipped without an error.
                if(userIdIdToDelete == null)
                {
                    // Nothing to do
                    continue;
                }
                UserRole userRole = new UserRole();
                userRole.setUserGroupId(userGroupId);
                userRole.setUserIdId(userIdIdToDelete);
                // The user is recorded before the delete, so the user's cache is cleared even when
                // the delete matched no row.
                deletedUsers.add(userIdIdToDelete);
                long deleteCount = userRoleDao.delete(userRole, dbConn);
                Logger.debug("Deleted " + deleteCount + " user with user type '" + type + "' from group " + userGroupId + ".");
            }
        }

        // Delete cached permission for all users.
        SecAppServerThread.clearPermissionCache(deletedUsers.toArray(new Long[] {}));
    }

    /**
     * Updates a given usergroup by adding a set of users.
     *
     * @param userGroupId the ID of the group
     * @param userNames a list of usernames/userids to be set for the group
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * @throws SQLException
     * @throws ServiceException
     * @throws RestException
     */
    private void addUsersToGroup(Long userGroupId, List<String> userNames,
        RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Check permissions for this user group.
        if(!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers",
                requestContext, dbConn))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() +
                    "' is not allowed to update members of user groups.",
                    403);
        }

        if((userNames == null) || userNames.isEmpty())
        {
            // Nothing to do.
            return;
        }

        // Get the user group name
        UserGroup groupToUpdate = new UserGroupDao(requestContext, getIdentityProvider())
                .findByIdAndOrg(userGroupId, getSessionOrgId(), dbConn);
        // The name is compared without regard to case, so "anonymous" is refused as well.
        if(groupToUpdate.getName().equalsIgnoreCase("Anonymous"))
        {
            throw new RestException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.",
                            403);
        }
        // The group is passed to updateUserRoles by name, not by ID.
        String[] groupNames = new String[] {groupToUpdate.getName()};
        SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
        UserRoleDao userRoleDao = new UserRoleDao(requestContext, getIdentityProvider());
        List<Long> userIds = new ArrayList<>();

        for(String currentSecSignId : userNames)
        {
            long userIdId;
            try
            {
                // Get user id ID
                userIdId = secSignIdBL.getUserIdIdForSecSignId(currentSecSignId,
                    getOrgIdOrDefault(), dbConn);
            }
            catch(ServiceException e)
            {
                Logger.logException(e);
                // User not found.
                throw new RestException("User not found. User groups of secsign id cannot be updated.", 404);
            }
            // Remember the user to be added for deleting his cached permissions afterwards
            userIds.add(userIdId);
            UpdateUserRoleRequest addUserToGroupParams = new UpdateUserRoleRequest();
            addUserToGroupParams.setUserId(userIdId);
            addUserToGroupParams.setRoles(groupNames);
            KeyResponse ksResp;
            try
            {
                ksResp = userRoleDao.updateUserRoles(dbConn, addUserToGroupParams);
            }
            catch(Exception e1)
            {
                Logger.logException(e1);
                throw new RestException("User groups of secsign id cannot be updated: " + e1.getMessage(), 500);
            }
            checkResponse(ksResp);
        }
        permissionChecker.refreshPermissions();

        // The group of the user has changed, so delete the cached permissions
        // for this user
        SecAppServerThread.clearPermissionCache(userIds.toArray(new Long[] {}));
    }

    /**
     * Returns the list of user groups the currently logged in user is allowed to see
     * 
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * @return a map with all visible user group as a map with the usergroup name as key and a further map with the
     *         usergroup properties and the elements "shortdescription" and "usergrouptype".
     * @throws SQLException
     * @throws ServiceException
     * @throws RestException 
     */
    private Map<String, Object> listUserGroups(RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Either of the two permissions is enough to list groups.
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.getGroupList",
            requestContext, dbConn)
                &&
           !permissionChecker.hasPermission(
               "welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin",
               requestContext, dbConn))
        {
            throw new RestException(
                "User '" + permissionChecker.getUserName() +
                    "' is not allowed to get list of groups.",
                403);
        }

        boolean bIncludeCount = false;
        boolean bOrderBy = false;
        Long orgId = getSessionOrgId();

        UserGroupDao groupDao = new UserGroupDao(requestContext, getIdentityProvider());

        List<UserGroup> ugList;

        if(hasParameter("name"))
        {
            UserGroup ugFilter = new UserGroup();
            ugFilter.setOrgId(orgId);
            try
            {
                // The filter is lowercased and wrapped in '%'. For example, "Adm" becomes "%adm%".
                // A missing value gives "%%".
                String filter = StringUtil.lowerOrEmpty(getFirstParamValue(new String[] {"name"}));
                ugFilter.addWhereFunctionPattern("name", 23);
                ugFilter.addCondition("name", 5, '%' + filter + '%');
            }
            catch(BoException e)
            {
                throw internalError("Cannot create pattern to search for usergroups", e);
            }

            ugList = groupDao.findByExample(ugFilter, dbConn);
            if(bIncludeCount)
            {
                groupDao.loadDataItems(ugList, dbConn);
            }
        }
        else if(hasParameter("useridid"))
        {
            // A value that is not numeric throws NumberFormatException out of this method.
            ugList = groupDao.findByUserIdWithOptions(Long.valueOf(getFirstParamValue(new String[] {"useridid"})), bOrderBy, bIncludeCount, dbConn);
        }
        else if(hasParameter("secsignid"))
        {
            SecSignIdBL ssidBL = new SecSignIdBL(requestContext, getIdentityProvider());
            long ssidUserIdId = ssidBL.getUserIdIdForSecSignId(getFirstParamValue(new String[] {"secsignid"}),
                getOrgIdOrDefault(), dbConn);
            ugList = groupDao.findByUserIdWithOptions(Long.valueOf(ssidUserIdId), bOrderBy, bIncludeCount, dbConn);
        }
        else
        {
            ugList = groupDao.findByOrgIdWithItems(orgId, bIncludeCount, dbConn);
        }
        // The result is keyed by group name in a HashMap, so the order is undefined unless
        // sortByColumn is given.
        Map<String, Object> groups = new HashMap<>();
        if(!ugList.isEmpty())
        {
            UserGroupAttributeDao uaDao = new UserGroupAttributeDao(requestContext, getIdentityProvider());
            UserGroupExtGroupMapDao ugemDao = new UserGroupExtGroupMapDao(requestContext, getIdentityProvider());
            for(UserGroup userGroup : ugList)
            {
                // A group from another organisation is logged and left out of the result.
                if(!SoapUtils.equalsNullSafe(userGroup.getOrgId(), orgId))
                {
                    Logger.warning("Got usergroup with org ID '" +
                                    userGroup.getOrgId() + "' which does not match the session org ID '" + orgId + "'");
                }
                else
                {
                    Map<String, Object> gProp = toMap(userGroup, groupDao, ugemDao, dbConn);
                    
                    UserGroupAttribute ugAttribute = uaDao.findAttribute(userGroup.getId(),
                                    "DefaultUserGroupShortDescription", dbConn);
                    // A group without a short-description attribute shows its name and the type
                    // "usergroup". A group with one shows the translated attribute and the type
                    // "defaultusergroup".
                    if(ugAttribute == null)
                    {
                        gProp.put("shortdescription", gProp.get("name"));
                        gProp.put("usergrouptype", "usergroup");
                    }
                    else
                    {
                        gProp.put("shortdescription", translate(ugAttribute.getAttributeValue()));
                        gProp.put("usergrouptype", "defaultusergroup");
                    }
                    
                    groups.put(userGroup.getName(), gProp);
                }
            }
        }
        
        // The parameter only has to be present to switch on sorting. The column defaults to "Name"
        // and is lowercased to match the map keys; for example, "Name" becomes "name".
        if(hasParameter("sortByColumn"))
        {
            String colName = getSortColumn("Name");
            getSortAsc(true);
            
            String name = colName.toLowerCase();
            // A LinkedHashMap keeps the sorted order when the result is returned.
            Map<String, Object> sortedgroups = new LinkedHashMap<>();

            List<String> ugList1 = sortedKeys(groups, name);
            for(String i : ugList1)
            {
                sortedgroups.put(i,groups.get(i));
            }
            return(sortedgroups);
        }
        
        return(groups);
    }

    /**
     * Get usergroup details of a single user group for a given ID
     * 
     * @param userGroupId the usergroup ID
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * 
     * @return a map with the group details and a list of "user" sub maps for all users of the group.
     * @throws SQLException
     * @throws ServiceException
     * @throws RestException 
     */
    private Map<String, Object> getUserGroupDetails(Long userGroupId, RequestContext requestContext,
            Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
            requestContext, dbConn))
        {
            throw new RestException(
                "User '" + permissionChecker.getUserName() +
                    "' is not allowed to get details of a usergroup.",
                403);
        }

        UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(requestContext, getIdentityProvider());
        UserGroupDao groupDao = new UserGroupDao(requestContext, getIdentityProvider());
        // The lookup is restricted to the session organisation, so an ID from another organisation
        // gives 404.
        UserGroup group = groupDao.findByIdAndOrgWithOptions(userGroupId, getSessionOrgId(), true, true, dbConn);
        if(group == null)
        {
            // Throws rest exception to caller with 404 not found status code
            throw new RestException("Usergroup with ID '" + userGroupId + "' could not be found.",
                            404);
        }
        Map<String, Object> groupProperties = toMap(group, groupDao, extGroupMapDao, dbConn);

        // Add "UrlAfterLogin" attribute.
        UserGroupAttributeDao uaDao = new UserGroupAttributeDao(requestContext, getIdentityProvider());
        UserGroupAttribute ugAttribute = uaDao.findAttribute(userGroupId, "UrlAfterLogin", dbConn);
        if(ugAttribute == null)
        {
            // The key is always present, with null when no attribute is stored.
            groupProperties.put("urlafterlogin", null);
        }
        else
        {
            groupProperties.put("urlafterlogin", ugAttribute.getAttributeValue());
        }

        // add the longdescription
        ugAttribute = uaDao.findAttribute(userGroupId, "DefaultUserGroupDescription", dbConn);
        if(ugAttribute == null)
        {
            groupProperties.put("longdescription", null);
        }
        else
        {
            groupProperties.put("longdescription", translate(ugAttribute.getAttributeValue()));
        }

        // Set whether this group is read-only.
        groupProperties.put("readonly", isReadOnly(userGroupId, requestContext, dbConn));

        PersonDao personDao = new PersonDao(requestContext, getIdentityProvider());
        SecSignIdBL ssidBl = new SecSignIdBL(requestContext, getIdentityProvider());
        UserId[] groupUsers = groupDao.findUserIds(userGroupId, dbConn);

        List<Map<String, Object>> users = new ArrayList<>();
        Map<String, Object> secSignIds = new HashMap<>();
        if(groupUsers != null)
        {
            for(UserId userId : groupUsers)
            {
                Map<String, Object> currentUser = toMap(userId);
                currentUser.put("type", userId.getUserIdTypeId());
                currentUser.put("typename", userId.getUserIdType().getDescription());
                // Type 4 members get their PIN data. Type 1 members get their person data when one
                // is linked. All other members are looked up as SecSign IDs.
                if(userId.getUserIdTypeId().intValue() == 4)
                {
                    PinAccountService pinAccountService = new PinAccountService(requestContext, getIdentityProvider());
                    currentUser.put("pin", toMap(pinAccountService.findPinByUserIdId(dbConn, userId.getId())));
                }
                else if (userId.getUserIdTypeId().intValue() == 1)
                {
                    // Check if id has person
                    if (userId.getPersonId() != null)
                    {
                        // No info about who accepted it and when.
                        currentUser.put("person",
                            toMap(personDao.getById(userId.getPersonId(), dbConn), userId.getId(), null));
                    }
                }
                else
                {
                    SecSignID secSignID = ssidBl.getSecSignIdForUserIdId(userId.getId(), dbConn);
                    if(secSignID != null)
                    {
                        IdProfile idProfile = getIdProfile(secSignID, requestContext);
                        currentUser.put("secsignid", secSignID.getUserName());
                        currentUser.put("idprofile", IdProfileDao.toMap(idProfile));
                        // The same map object is put into both the secsignid result and the users
                        // list.
                        secSignIds.put(secSignID.getUserName(), currentUser);
                    }
                }
                users.add(currentUser);
            }
        }

        // if this request is only for secsignids return them
        if(hasParameter("secsignid"))
        {
            return(secSignIds);
        }

        groupProperties.put("users", users);

        // Add mapped external user groups
        List<ExtUserGroup> extGroups = extGroupMapDao.findMappedExtUserGroups(userGroupId, getSessionOrgId(), dbConn);
        if(!extGroups.isEmpty())
        {
            ExtUserGroupService extUserGroupService = new ExtUserGroupService(requestContext, getIdentityProvider());
            Map<String, Map<String, Object>> extGroupsSub = new HashMap<>();
            for(ExtUserGroup extGroup : extGroups)
            {
                Map<String, Object> ugProperties = extUserGroupToMap(extGroup, extUserGroupService, dbConn);
                extGroupsSub.put(extGroup.getName(), ugProperties);
            }
            groupProperties.put("mappedexternalgroups", extGroupsSub);
        }
        else
        {
            groupProperties.put("mappedexternalgroups", null);
        }

        // Add the IP ranges, which are explicitely allowed for the group.
        UserGroupIpRangeDao ugéérDav = new UserGroupIpRangeDao(requestContext, getIdentityProvider());
        UserGroupIpRange ugIpRangeExample = new UserGroupIpRange();
        ugIpRangeExample.setUserGroupId(userGroupId);
        List<UserGroupIpRange> ugIpRanges = ugéérDav.findByExample(ugIpRangeExample, dbConn);
        if(!ugIpRanges.isEmpty())
        {
            Map<String, Map<String, Object>> ipRangesSub = new HashMap<>();
            for(UserGroupIpRange currentUgIpRange : ugIpRanges)
            {
                Map<String, Object> ugIpRangeProperties = ipRangeToMap(currentUgIpRange);
                // IP ranges are keyed by their range string.
                ipRangesSub.put(currentUgIpRange.getIpRange(), ugIpRangeProperties);
            }
            groupProperties.put("ipranges", ipRangesSub);
        }
        else
        {
            groupProperties.put("ipranges", null);
        }

        // The complete lists of data items and data processes are only needed by the HTML view.
        if(isHtml())
        {
            // Add information for all data process elements
            groupProperties.put("alldataitems", buildDataItemMap(requestContext, dbConn));
            groupProperties.put("alldataprocesses", buildDataProcessMap(requestContext, dbConn));
        }

        return(groupProperties);
    }

    /**
     * Gets the seals of the organisation and the seals linked with the given user group.
     * 
     * @param userGroupID
     *            the ID of the user group
     * @param requestContext
     *            the request context
     * @param dbConn
     *            the database connection
     * @return a map with the usable seals, the linked seals and the user group ID
     */
    @NotNull
    private Map<String, Object> getSoftSignSealData(@NotNull Long userGroupID, RequestContext requestContext,
        Connection dbConn) throws ConfigException, SecSignerException, SecResultException
    {
        Objects.requireNonNull(userGroupID, "Given group ID must not be null.");

        // resolve the ID of the actual user group
        Long realUGId = new GenericUserGroupRepository(requestContext, null)
            .lookupGroup(Long.valueOf(1L), userGroupID, getSessionOrgId(),
                dbConn)
            .getId();

        SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(requestContext, null);
        SoftSignUserGrpDao softKeyUserGrpDao = new SoftSignUserGrpDao(requestContext, null);

        // The second argument is false here, whereas the softkey branch of doGet passes true.
        List<SoftSignUnit> allUnits = softSignUnitDao.findSealUnits(getSessionOrgId(), false, dbConn);
        List<SoftSignUserGrp> linkedUnits = softKeyUserGrpDao.findByUserGroupId(realUGId, dbConn);

        // no data
        if(allUnits.isEmpty() && linkedUnits.isEmpty())
            return Collections.emptyMap();

        // create map with all seals
        Map<Long, Map<String, Object>> usableSeals = mapSealsById(allUnits, requestContext);

        // build map with linked seals
        Map<Long, Object> usedSeals = new HashMap<>();
        // add links to results
        // distribute the data and link it with seals
        for(SoftSignUserGrp searchState : linkedUnits)
        {
            // Each link gets its own copy, so the "linked" and "linkID" flags set below appear
            // only in the usable-seal entry.
            Map<String, Object> sealMap = new HashMap<>(usableSeals.get(searchState.getSoftSignUnitId()));
            // save seal id
            sealMap.put("softSignUnitID", searchState.getSoftSignUnitId());
            sealMap.put("main", searchState.getMain());

            // link id for updates
            usedSeals.put(searchState.getId(), sealMap);
            // mark as linked
            usableSeals.get(searchState.getSoftSignUnitId()).put("linked", Boolean.TRUE);
            usableSeals.get(searchState.getSoftSignUnitId()).put("linkID", searchState.getId());

            usableSeals.get(searchState.getSoftSignUnitId()).put("main", searchState.getMain());
        }

        // remove all inactive seals which are not linked from the list
        usableSeals.entrySet().removeIf(
            entry -> (entry.getValue().containsKey("active") && Boolean.FALSE.equals(entry.getValue().get("active")))
                && !(entry.getValue().containsKey("linked")));

        Map<String, Object> data = new HashMap<>();
        data.put("seals", usableSeals);
        data.put("links", usedSeals);
        data.put("usergroupID", realUGId);

        return data;
    }

    /**
     * Maps all seals by it's ID into a map to access them more effective.
     * 
     * @param softKeys
     *            list with seals
     * @return map with data
     */
    private Map<Long, Map<String, Object>> mapSealsById(List<SoftSignUnit> softKeys, RequestContext requestContext)
    {
        Map<Long, Map<String, Object>> map = new HashMap<>();
        for(SoftSignUnit softSignUnit : softKeys)
        {
            Map<String, Object> sealMap = new HashMap<>();
            // put here some "informative" metadata like name in certificate
            try
            {
                // Only an IllegalStateException from reading the seal name falls back to
                // "Unknown". Other exceptions propagate.
                sealMap.put("subject", requestContext.getSoftSignUnitInfo().getSealName(softSignUnit));
            }
            catch(IllegalStateException e)
            {
                Logger.error("Could not parse certificate for seal with ID " + softSignUnit.getId());
                sealMap.put("subject", "Unknown");
            }

            sealMap.put("validnotbefore", softSignUnit.getCertValidNotBefore());
            sealMap.put("validnotafter", softSignUnit.getCertValidNotAfter());
            sealMap.put("active", softSignUnit.isActive());

            map.put(softSignUnit.getId(), sealMap);
        }
        return map;
    }

    /**
     * Build a list with all used keys
     * 
     * @param linkedSeals
     *            map with ID of the unique row as key (so no duplicates possible)
     * @return list with search states
     */
    private List<Map<String, Object>> buildLinkedSealList(@NotNull Map<Long, Object> linkedSeals)
    {
        Objects.requireNonNull(linkedSeals, "Given map must not be null.");

        List<Map<String, Object>> list = new ArrayList<>();
        // The rows follow the map's iteration order, not a defined sort.
        for(Map.Entry<Long, Object> entry : linkedSeals.entrySet())
        {
            Long linkID = entry.getKey();
            Map<String, Object> obj = (Map<String, Object>)entry.getValue();

            Map<String, Object> map = new HashMap<>(obj);

            // Each row carries the link ID, which identifies the link rather than the seal.
            map.put("softSignUserGrpID", linkID);

            list.add(map);
        }
        return list;
    }

    /**
     * Renders the seal table as HTML.
     * 
     * @param useableSeals
     *            data
     * @return builder with data
     */
    private StringBuilder renderSealsHtml(@NotNull List<Map<String, Object>> useableSeals)
    {
        Objects.requireNonNull(useableSeals, "Given list must not be null.");

        StringBuilder html;

        // open listview
        html = new StringBuilder(getPatternText("pattern/pattern_listview_start.html"));

        html.append(getPatternText("pattern/pattern_usergroup_details_seals_listhead.html"));

        StringBuilder listitem = getPatternText("pattern/pattern_usergroup_details_seals_listitem.html");
        for(Map<String, Object> singleSeal : useableSeals)
        {
            // build list
            Map<String, String> innerSealData = new HashMap<>();
            innerSealData.put("%subject%", (String)singleSeal.get("subject"));
            innerSealData.put("%validfrom%", singleSeal.get("validnotbefore").toString());
            innerSealData.put("%validto%", singleSeal.get("validnotafter").toString());
            // A seal is marked as main only when the value is exactly Boolean.TRUE. Null and false
            // are both unchecked.
            innerSealData.put("%checked%", Boolean.TRUE.equals(singleSeal.get("main")) ? "checked" : "");
            innerSealData.put("%details_url%", "/rest/v1/SoftKey/" + singleSeal.get("softSignUnitID"));

            StringBuilder append = new StringBuilder(listitem);
            StringUtil.replaceKeysEscaped(append, innerSealData);
            html.append(append);
        }

        // close listview
        html.append(getPatternText("pattern/pattern_listview_end.html"));

        return html;
    }

    /**
     * Updates all linked seals in the database.
     * 
     * @param requestContext
     *            user context which submitted this request
     * @param dbConn
     *            database connection
     * @throws ServiceException
     *             when no seal data is given or the update failed
     */
    private void updateLinkedSeals(RequestContext requestContext, Connection dbConn)
        throws ConfigException, SecSignerException, SecResultException
    {
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroup", requestContext, dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName()
                + "' is not allowed to update user group.", 403);
        }

        Map<String, Object> form = getParams();

        // Both the linkedSeals form entry and usergroupID must be present. Otherwise the method
        // ends in a ServiceException.
        if(form.containsKey("linkedSeals") && hasParameter("usergroupID"))
        {
            // The form value must already be a map, or the cast fails.
            Map<String, Object> sealData = (Map<String, Object>)form.get("linkedSeals");
            
            Long userGroupId = Long.valueOf(Objects.requireNonNull(getFirstParamValue(new String[] {"usergroupID"})));

            UserGroup userGroup;
            try
            {
                userGroup = new UserGroupDao(requestContext, getIdentityProvider())
                    .findByIdAndOrg(userGroupId, getSessionOrgId(), dbConn);
            }
            catch(SQLException ex)
            {
                throw new ServiceException("Updating linked seals failed: ", ex);
            }
            // The group must exist in the session organisation before any links are saved for it.
            if(userGroup == null)
            {
                throw notFound("UserGroup", userGroupId);
            }
            
            SoftSignUserGrpDao mapDao = new SoftSignUserGrpDao(requestContext, null);

            try
            {
                mapDao.saveSealLinks(sealData, userGroupId, dbConn);
            }
            catch(SecSignerException | SQLException | BoException ex)
            {
                throw new ServiceException("Updating linked seals failed: ", ex);
            }
            return;
        }
        throw new ServiceException("Updating linked seals failed. No seal data provided.");
    }
    

    /**
     * Creates a new user group in the database.
     * 
     * @param userGroupName The name of the new user group.
     * @param requestContext The request context.
     * @param dbConn The database connection.
     * @return a (raw) map wtih all properties of the newly created usergroup.
     * @throws RestException 
     */
    private Map<String, Object> createUserGroup(String userGroupName,
        RequestContext requestContext, Connection dbConn) throws ConfigException, SecSignerException, SecResultException
    {
        if(!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.UserGroup.createUserGroup", requestContext,
                dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName() +
                    "' is not allowed to create user group.", 403);
        }
        UserGroupDao userGroupDao = new UserGroupDao(requestContext, getIdentityProvider());
        try
        {
            // The name is trimmed before it is stored, and creation is limited to the session
            // organisation.
            UserGroup newUserGroup = userGroupDao.createUserGroup(userGroupName.trim(), getSessionOrgId(), dbConn);
            return toMap(newUserGroup, userGroupDao, (ExtUserGroupService) null, dbConn);
        }
        catch(SQLIntegrityConstraintViolationException e)
        {
            Logger.logException(e);
            // A constraint violation gives 400, or 409 when the database reports a unique-key
            // violation. Any other failure gives 500.
            int sc = 400;
            if(userGroupDao.getDbAdapter().isUniqueViolationError(e))
            {
                sc = 409;
            }
            throw new RestException("User group cannot be created: " + e.getMessage(),
                            sc);
        }
        catch(Exception e)
        {
            Logger.logException(e);
            throw new RestException("User group cannot be created: " + e.getMessage(),
                            500);
        }
    }

    /**
     * Renames a given user group using the name given in the form (updates the usergroup object for the user
     * group id given as first parameter.
     *
     * @param userGroupId the ID of the group
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * @throws RestException when there is a problem with the given form data or if permissions may not be used to update
     *                       the given usergroup.
     * @throws ServiceException when there is a problem with the database or the association.
     * @throws SQLException
     */
    private void renameUserGroup(Long userGroupId, RequestContext requestContext, Connection dbConn)
        throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Check permissions for updating a user group.
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroup", requestContext, dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName()
                + "' is not allowed to update user group.", 403);
        }
        // Check new group name.
        String newUserGroupName = getFirstParamValue(new String[] {"usergroupname"});
        if(StringUtil.isNullOrEmpty(newUserGroupName))
        {
            throw new RestException("Usergroup name is null or empty.", 400);
        }

        Logger.info("Update usergroup with ID '" + userGroupId + "' and set new " + "name '"
                + newUserGroupName + "'.");
        UserGroupDao groupDao = new UserGroupDao(requestContext, getIdentityProvider());
        // Check if group exists
        UserGroup oldUserGroup = groupDao.findByIdAndOrg(userGroupId, getSessionOrgId(), dbConn);
        if(oldUserGroup == null)
        {
            throw notFound("UserGroup", userGroupId);
        }
        // The comparison is case-sensitive, so a rename that changes only the case still runs the
        // update.
        if(newUserGroupName.equals(oldUserGroup.getName()))
        {
            // already have the same name, ignore (do NOT throw error here)
            return;
        }
        // The update matches on both ID and organisation, so it cannot change a group in another
        // organisation.
        UserGroup selectExample = new UserGroup();
        selectExample.setId(userGroupId);
        selectExample.setOrgId(getSessionOrgId());

        UserGroup userGroupToUpdate = new UserGroup();
        userGroupToUpdate.setName(newUserGroupName);

        try
        {
            long updateCount = groupDao.update(userGroupToUpdate, selectExample,
                            dbConn);
            // A count of 0 means the group disappeared after the lookup above, and this is
            // answered with 404.
            if(updateCount == 0)
            {
                throw notFound("UserGroup", userGroupId);
            }
            if(updateCount > 1)
            {
                // Should NOT happen. Error to be thrown.
                throw internalError("Updated " + updateCount
                        + " entries in table UserGroup for usergroupid '" + userGroupId
                        + "'. Must be exactly one!");
            }
            // else 1 one record updated, ok.
            // Clear session permission cache.
            permissionChecker.refreshPermissions();
        }
        catch(BoException e)
        {
            throw internalError("Could not update usergroup with ID '"
                            + userGroupId + "'", e);
        }
    }

    /**
     * Updates the mapping of a user group with data items.
     * 
     * @param groupId the ID of the user group.
     * @param newMappedDataItems List of all newly mapped Data Items.
     * @param requestContext the request context.
     * @param dbConn the database connection.
     * @throws RestException if permission is not granted or the update failed.
     * @throws SQLException
     * @throws ServiceException
     */
    private void updateDataItemAccess(Long groupId, List<Long> newMappedDataItems,
            RequestContext requestContext, Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Check permissions for this user group.
        if(!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems", requestContext, dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName() +
                            "' is not allowed to update data items of user group.", 403);
        }
        
        DataItemService dataItemService = new DataItemService(requestContext, getIdentityProvider());
        // The update is computed as a difference. For example, current {1, 2, 3} and new [2, 3, 4]
        // gives add {4} and delete {1}. A null list deletes every current mapping.
        Map<DataItem, ?> currentMappedDataItemsMap = dataItemService.getUserGroupDataItems(groupId, dbConn);

        // Create list of objects to be deleted and added
        List<DataItemAccess> diaToDelete = new ArrayList<>();
        List<DataItemAccess> diaToAdd = new ArrayList<>();
        
        Set<Long> currentMappedDataItemIds = new HashSet<>();
        
        // A null map from the service is treated as no current mappings.
        if(currentMappedDataItemsMap != null)
        {
            for (DataItem currentMappedDataItem : currentMappedDataItemsMap.keySet())
            {
                currentMappedDataItemIds.add(currentMappedDataItem.getId());
            }
        }
        
        Set<Long> newMappedDataItemIds = new HashSet<>();
        
        if(newMappedDataItems != null)
        {
            for(Long newMappedDataItem : newMappedDataItems)
            {
                // Save to create diff later
                newMappedDataItemIds.add(newMappedDataItem);
                // If the data item is not in the current list of mapped data items, add it to toAdd list
                if(!currentMappedDataItemIds.contains(newMappedDataItem))
                {
                    DataItemAccess dia = new DataItemAccess();
                    dia.setUserGroupId(groupId);
                    dia.setDataItemId(newMappedDataItem);
                    diaToAdd.add(dia);
                }
            }
        }
        
        for(Long currentMappedDataItemId : currentMappedDataItemIds)
        {
            if(!newMappedDataItemIds.contains(currentMappedDataItemId))
            {
                DataItemAccess dia = new DataItemAccess();
                dia.setUserGroupId(groupId);
                dia.setDataItemId(currentMappedDataItemId);
                diaToDelete.add(dia);
            }
        }
        
        UserGroupDataItemAccessService userGroupDataItemAccess = new UserGroupDataItemAccessService(requestContext, getIdentityProvider());
        
        UpdateDataItemAccessRequest request = new UpdateDataItemAccessRequest();
        request.setDataItemAccesses(diaToAdd);
        request.setRemovedDataItemAccesses(diaToDelete);
        
        try
        {
            userGroupDataItemAccess.applyChanges(dbConn, request);
        }
        catch(Exception e)
        {
            Logger.logException(e);
            throw new RestException("Could not update data processes for user group", 
                500, e);
        }
    }
    
    /**
     * Updates the mapping of a user group with data processes.
     * 
     * @param userGroupId the ID of the user group.
     * @param newMappedProcessIds the list of all newly mapped data processes.
     * @param requestContext the request context.
     * @param dbConn the database connection.
     * @throws RestException if permission is not granted or the update failed.
     * @throws SQLException
     */
    private void updateDataProcessAccess(Long userGroupId, List<Long> newMappedProcessIds,
            RequestContext requestContext, Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Check permissions for this user group.
        if(!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses", requestContext, dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName() +
                            "' is not allowed to update data processes of user group.", 403);
        }
        
        // A read-only group is rejected before its process mappings are read.
        if(isReadOnly(userGroupId, requestContext, dbConn))
        {
            // This is a default user group whose ProcessAccess links cannot be modified.
            throw new RestException(translate("50012553"), 403);
        }
        
        DataProcessService dps = new DataProcessService(requestContext, getIdentityProvider());
        // For example, current {5, 6} and new [6, 7] gives add {7} and delete {5}. A null list
        // removes every mapping.
        Map<DataProcess, ProcessAccess> mappedProcesses = dps.getUserGroupDataProcesses(userGroupId, dbConn);
        List<DataProcess> currentMappedProcesses = mappedProcesses == null ? null : new ArrayList<>(mappedProcesses.keySet());

        // Create list of objects to be deleted and added
        List<ProcessAccess> paListToDelete = new ArrayList<>();
        List<ProcessAccess> paListToAdd = new ArrayList<>();
        
        Set<Long> currentMappedProcessIds = new HashSet<>();
        
        if(currentMappedProcesses != null)
        {
            for (DataProcess currentMappedProcess : currentMappedProcesses)
            {
                currentMappedProcessIds.add(currentMappedProcess.getId());
            }
        }
        
        Set<Long> newMappedProcessIdSet = new HashSet<>();
        
        if(newMappedProcessIds != null)
        {
            for(Long newMappedDataProcessId : newMappedProcessIds)
            {
                // Save to create diff later
                newMappedProcessIdSet.add(newMappedDataProcessId);
                // If the data process is not in the current list of mapped data processes, add it to toAdd list
                if(!currentMappedProcessIds.contains(newMappedDataProcessId))
                {
                    ProcessAccess processAccess = new ProcessAccess();
                    processAccess.setUserGroupId(userGroupId);
                    processAccess.setDataProcessId(newMappedDataProcessId);
                    paListToAdd.add(processAccess);
                }
            }
        }
        
        for(Long currentMappedProcessId : currentMappedProcessIds)
        {
            if(!newMappedProcessIdSet.contains(currentMappedProcessId))
            {
                ProcessAccess processAccess = new ProcessAccess();
                processAccess.setUserGroupId(userGroupId);
                processAccess.setDataProcessId(currentMappedProcessId);
                paListToDelete.add(processAccess);
            }
        }
        
        ProcessAccessDao pad = new ProcessAccessDao(requestContext, getIdentityProvider());
        
        UpdateProcessAccessRequest updateProcessAccessRequest = new UpdateProcessAccessRequest();
        updateProcessAccessRequest.setProcessAccesses(paListToAdd);
        updateProcessAccessRequest.setRemovedProcessAccesses(paListToDelete);
        
        try
        {
            pad.applyProcessAccesses(dbConn, updateProcessAccessRequest);
        }
        catch(Exception e)
        {
            Logger.logException(e);
            throw new RestException("Could not update data processes for user group", 
                            500, e);
        }
        
        // Delete cached permissions for all users of this group.
        UserGroupDao userGroupDao = new UserGroupDao(requestContext, getIdentityProvider());
        try
        {
            // A failed member lookup does not fail the request, because the process access has
            // already been applied. The cache is then cleared with a null array instead.
            Long[] userIds = userGroupDao.findUserIdValues(userGroupId, dbConn);
            // Delete cached permissions for group members
            SecAppServerThread.clearPermissionCache(userIds);
            // Clear session permission cache.
            permissionChecker.refreshPermissions();
        }
        catch(SQLException e)
        {
            Logger.logExceptionWithMessage(e, "Cannot clear permission cache entries for user group " + "members: "
                            + e.getMessage());
            SecAppServerThread.clearPermissionCache((Long[])null);
        }
    }

    /**
     * Sets the IP ranges which are explicitely allowed to be the source IP when using this user group.
     * 
     * @param userGroupId the ID of the user group
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * @throws RestException when the given parameters were malformed.
     * @throws SQLException
     */
    private void updateIpRanges(Long userGroupId, RequestContext requestContext,
        Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // check permission
        if(!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.UserGroup.updateIpRanges", requestContext, dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName() +
                            "' is not allowed to update the allowed source IP ranges of a user group.", 403);
        }

        // get the different ip_range_spec[n] parameters and summarize them in a set
        Set<String> currentFormParameters = new HashSet<>();
        int i = 0;
        String currentRange;
        // The parameters are read as ip_range_spec0, ip_range_spec1 and so on, and reading stops
        // at the first index that is missing. If a form sends ip_range_spec0, ip_range_spec1 and
        // ip_range_spec3, only the first two are read, and the third is treated as if it had not
        // been sent.
        while(null != (currentRange = getFirstParamValue(new String[] {"ip_range_spec" + (i++)})))
        {
            // Check syntax
            if(null == IpNetwork.parse(currentRange))
            {
                throw new RestException(
                    "The syntax of the entered IP range '" +
                        currentRange + "' is not correct. " +
                        "Examples for valid values are: '127.0.0.1', '::1', '10.3.0.0/16', '203.0.113.0/24'",
                        400);
            }
            currentFormParameters.add(currentRange);
        }

        // now create a set with the previously stored lines
        UserGroupIpRangeDao ugéérDav = new UserGroupIpRangeDao(requestContext, getIdentityProvider());
        UserGroupIpRange ugIpRangeExample = new UserGroupIpRange();
        ugIpRangeExample.setUserGroupId(userGroupId);
        List<UserGroupIpRange> ugIpRanges = ugéérDav.findByExample(ugIpRangeExample, dbConn);
        Set<String> ugIpRangesUnwrapped = new HashSet<>();
        if(!ugIpRanges.isEmpty())
        {
            for(UserGroupIpRange currentUgIpRangeLine : ugIpRanges)
            {
                ugIpRangesUnwrapped.add(currentUgIpRangeLine.getIpRange());
            }
        }

        // insert the given ranges which are not stored yet
        if(CollectionUtils.isNotEmpty(currentFormParameters))
        {
            for(String currentParameter : currentFormParameters)
            {
                if(!ugIpRangesUnwrapped.contains(currentParameter))
                {
                    UserGroupIpRange currentRangeDb = new UserGroupIpRange();
                    currentRangeDb.setUserGroupId(userGroupId);
                    currentRangeDb.setIpRange(currentParameter);
                    try
                    {
                        ugéérDav.insert(currentRangeDb, dbConn);
                    }
                    catch(Exception e)
                    {
                        Logger.logException(e);
                        throw new RestException("Could not insert the UserGroupIpRange" +
                            " with user group ID " + userGroupId +
                            " and IP range '" + currentParameter + "': " + e.getMessage(),
                            500);
                    }
                }
            }
        }

        // delete the stored ranges which are missing in the given form fields
        for(String ugIpRangeUnwrapped : ugIpRangesUnwrapped)
        {
            if(!currentFormParameters.contains(ugIpRangeUnwrapped))
            {
                UserGroupIpRange currentRangeDb = new UserGroupIpRange();
                currentRangeDb.setUserGroupId(userGroupId);
                currentRangeDb.setIpRange(ugIpRangeUnwrapped);
                long deleteCount;
                try
                {
                    deleteCount = ugéérDav.delete(currentRangeDb, dbConn);
                }
                catch(Exception e)
                {
                    Logger.logException(e);
                    throw new RestException("Could not delete the UserGroupIpRange" +
                        " with user group ID " + userGroupId +
                        " and IP range '" + ugIpRangeUnwrapped + "': " + e.getMessage(),
                        500);
                }
                // Each group and range pair must match exactly one row. Any other count fails with
                // 500, and by then the inserts above have already been sent on this connection.
                if(1 != deleteCount)
                {
                    throw new RestException("The deletion of the UserGroupIpRange" +
                        " with user group ID " + userGroupId +
                        " and IP range '" + ugIpRangeUnwrapped + "' has removed " + deleteCount + " database rows" +
                        " instead of 1.",
                        500);
                }
            }
        }

        // Delete cached permissions for all users of this group.
        UserGroupDao userGroupDao = new UserGroupDao(requestContext, getIdentityProvider());
        // The allowed source ranges affect the group's members, so their cached permissions are
        // dropped.
        Long[] userIds = userGroupDao.findUserIdValues(userGroupId, dbConn);
        SecAppServerThread.clearPermissionCache(userIds);
    }

    /**
     * Tells whether the usergroup is a default one and therefore read-only.
     *
     * @param usergroupID The ID of the usergroup in question.
     * @param requestContext The request content.
     * @param dbConnection the database connection.
     *
     * @return {@code true} if the usergroup is a default one and read-only,
     *         {@code false} if not or if the attribute could not be read.
     */
    private static boolean isReadOnly(Long usergroupID, RequestContext requestContext,
        Connection dbConnection)
    {
        // check if the group is marked read only
        UserGroupAttributeDao userGroupAttributeDao =
            new UserGroupAttributeDao(requestContext, null);
        UserGroupAttribute userGroupReadOnlyTag;
        try
        {
            // A missing attribute means the group is not read-only. Only a value of "true", in any
            // case, counts as read-only, so "yes" does not. A read error is logged and also gives
            // false.
            userGroupReadOnlyTag = userGroupAttributeDao.findAttribute(usergroupID, "DefaultUserGroupReadOnly",
                dbConnection);
            if(userGroupReadOnlyTag == null)
                return false;
            return Boolean.parseBoolean(userGroupReadOnlyTag.getAttributeValue());
        }
        catch(SecSignerException | SQLException ex)
        {
            Logger.logException(ex);
        }
        return false;
    }

    /**
     * Deletes a given usergroup. The group must not be the SysAdmin or Anonymous group and not be a default one .
     *
     * @param groupId the ID of the group
     * @param requestContext the RestContext
     * @param dbConn the database connection
     * @throws RestException when the group was read-only
     * @throws SQLException
     * @throws ServiceException
     */
    private void deleteUserGroup(Long groupId, RequestContext requestContext,
        Connection dbConn) throws SQLException, ConfigException, SecSignerException, SecResultException
    {
        // Check permissions for a user group.
        if(!permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", requestContext, dbConn))
        {
            throw new RestException("User '" + permissionChecker.getUserName() +
                            "' is not allowed to delete user group.", 403);
        }

        // Check that group is not SYSADMIN, ANONYMOUS group
        UserGroupDao userGroupDao =
           new UserGroupDao(requestContext, getIdentityProvider());
        UserGroup group = userGroupDao.findByIdAndOrg(groupId, getSessionOrgId(), dbConn);
        // Both protected names are compared without regard to case.
        if(group.getName().equalsIgnoreCase("SysAdmin") ||
           group.getName().equalsIgnoreCase("Anonymous"))
            throw new RestException("Cannot delete usergroup '"+group.getName()+"'.", 403);

        // A group marked read-only cannot be deleted either. The message names the group.
        if(isReadOnly(groupId, requestContext, dbConn))
        {
            Map<String, String> placeHolders = new HashMap<>();
            placeHolders.put("%usergroupname%", group.getName());
            throw new RestException(translate("50012710", placeHolders), 403);
        }
        try
        {
            userGroupDao.deleteUserGroup(groupId, getSessionOrgId(), dbConn);
        }
        catch(Exception e)
        {
            Logger.logException(e);
            throw internalError("Could not delete user group", e);
        }
    }

    
    protected @Override Set<Integer> allowedMethods()
    {
        return(methodsGetPostDelete);
    }
    
    
    public @Override StringBuilder createHtml()
    {
        // With no path value, the list is rendered. Otherwise the details of the one group are
        // rendered.
        if(getPathParamCount() < 1)
        {
            return(renderList());
        }
        
        return(renderDetails());
    }
    
    private StringBuilder renderList()
    {
        StringBuilder html = createListHtml("usergroup");
        // The HTML list is always sorted by name, whatever the sortByColumn parameter says.
        List<String> keys = sortedKeys(result, "name");
        StringBuilder listItemSnippet = getPatternText("pattern/pattern_usergroup_listitem.html");
        for(String key : keys)
        {
            Map<String, String> entry = toReplaceValues((Map<String, Object>)result.get(key));
            StringBuilder listItem = new StringBuilder(listItemSnippet);
            StringUtil.replaceKeysEscaped(listItem, entry);
            html.append(listItem);
        }
        html.append(getPatternText("pattern/pattern_listview_end.html"));

        // A null map gives the base set of replacement values, to which the list pattern and the
        // metadata are added.
        Map<String, String> parameter = toReplaceValues((Map<String, Object>) null);
        parameter.put("%listpattern%", getRequestName().toLowerCase());
        addListMeta(parameter, result);
        StringUtil.replaceKeysWithFlag(html, parameter, true);
        return html;
    }

    private StringBuilder renderDetails()
    {
        // The users are taken out of the result, as the seal entries are below, so that the
        // generic replacement of the result values does not include them.
        List<Map<String, Object>> users = (List<Map<String, Object>>)result.remove("users");
        StringBuilder html;
        html = getPatternText("pattern/pattern_dialog_searchuser.html");
        html.append(getPatternText("pattern/pattern_usergroup_details.html"));

        String groupName = (String)result.get("name");
        // A result without a name renders nothing.
        if(groupName == null)
        {
            return(null);
        }

        // For SysAdmin and Anonymous, the %notadminnoranonymous% section is removed from the page.
        if(groupName.equalsIgnoreCase("SysAdmin") ||
           groupName.equalsIgnoreCase("Anonymous"))
        {
            StringUtil.removeBracketed(html, "%notadminnoranonymous%");
        }

        // check whether group is read-only
        if(getBoolean("readonly", result))
        {
            StringUtil.removeBracketed(html, "%normalusergroup%");
        }
        else
        {
            // remove default read-only warning
            StringUtil.removeBracketed(html, "%defaultusergroup%");
        }

        StringBuilder renderedSeals=null;
        // additional data to be replaced, not here
        Map<String, String> additionalData = new HashMap<>();

        // softkeys allowed?
        if(!result.containsKey("links"))
        {
            // softkeys not enabled, remove html snippet
            StringUtil.removeBracketed(html, "%linkedseal%");
        }
        else
        {
            Map<Long, Object> unitList = (Map<Long, Object>)result.remove("seals");
            // linked seal map
            Map<Long, Object> linksMap = (Map<Long, Object>)result.remove("links");
            // usergroup
            Long usergroupID = (Long)result.remove("usergroupID");

            List<Map<String, Object>> linkList = buildLinkedSealList(linksMap);

            renderedSeals = renderSealsHtml(linkList);

            // usable seals as JSON
            additionalData.put("%usableSeals%", Json.toJson(unitList));

            // This is the ID returned by lookupGroup, which may differ from the requested ID.
            additionalData.put("%usergroupID%", usergroupID.toString());
        }

        StringUtil.replaceKeysEscaped(html, toReplaceValues(result));

        StringBuilder userList;
        // open listview
        userList = new StringBuilder(getPatternText("pattern/pattern_listview_start.html"));

        userList.append(getPatternText("pattern/pattern_usergroup_details_user_listhead.html"));

        if(users != null)
        {
            StringBuilder listItem = getPatternText("pattern/pattern_usergroup_details_user_listitem.html");
            for(Map<String, Object> user : users)
            {
                Map<String, String> entry = new HashMap<>();
                entry.put("%firstname%", "");
                entry.put("%lastname%", "");
                entry.put("%secsignid%", "");
                // The person data takes precedence, and the ID profile is used when there is none.
                Map<String, Object> profile = (Map<String, Object>)user.get("person");
                if(profile == null)
                {
                    profile = (Map<String, Object>)user.get("idprofile");
                }
                addReplaceValues(entry, profile);

                entry.put("%type%", String.valueOf(user.get("type")));

                // The cast relies on the type being stored as a Long by getUserGroupDetails.
                Long userType = (Long)user.get("type");
                if(userType.intValue() == 4)
                {
                    // PIN Account.
                    Map<String, Object> pinMap = (Map<String, Object>)user.get("pin");
                    entry.put("%details_url%", PinAccountResource.userUrl(pinMap.get("id")));
                    entry.put("%typename%", (String)user.get("typename"));
                    entry.put("%firstname%", (String)pinMap.get("name"));
                    entry.put("%id%", String.valueOf(pinMap.get("id")));
                }
                else if(userType.intValue() == 1)
                {
                    entry.put("%details_url%", UserResource.userUrl(user.get("id")));
                    entry.put("%typename%", (String)user.get("typename"));
                    entry.put("%id%", String.valueOf(user.get("id")));
                }
                else
                {
                    entry.put("%details_url%", SecSignIdDetailsResource.userUrl(user.get("secsignid")));
                    entry.put("%typename%", "SecSign ID");
                    if(user.get("secsignid") != null)
                    {
                        entry.put("%secsignid%", (String)user.get("secsignid"));
                        // A SecSign ID member is identified by its name, not by a number.
                        entry.put("%id%", (String)user.get("secsignid"));
                    }
                    else
                    {
                        entry.put("%secsignid%", "");
                        entry.put("%id%", "");
                    }
                }
                StringBuilder append = new StringBuilder(listItem);
                StringUtil.replaceKeysEscaped(append, entry);
                userList.append(append);
            }
        }

        // close listview
        userList.append(getPatternText("pattern/pattern_listview_end.html"));

        Map<String, Object> dataItemList = (Map<String, Object>)result.get("dataprocess");
        StringBuilder dataprocessList = PatternHtmlBuilder.renderTreeListView(this, (Map<String, Object>)result.get("alldataprocesses"),
                                                                dataItemList,"dataprocess", false, true);
        dataItemList = (Map<String, Object>)result.get("dataitem");
        StringBuilder dataItemList2 = PatternHtmlBuilder.renderTreeListView(this, (Map<String, Object>)result.get("alldataitems"),
                                                                dataItemList, "dataitem", false, true);

        StringBuilder extgroupsList = PatternHtmlBuilder.renderExtUserGroups(this,
                                                                (Map<String, Object>)result.get("mappedexternalgroups"));
        StringBuilder iprangesList = PatternHtmlBuilder.renderIpRanges(this,
                                                                (Map<String, Object>)result.get("ipranges"));

        Map<String,String> replacement=new HashMap<>();

        replacement.put("%users%", userList.toString());
        replacement.put("%dataprocesslist%", dataprocessList.toString());
        replacement.put("%dataitemlist%", dataItemList2.toString());
        replacement.put("%extgroupsitem%", extgroupsList.toString());
        replacement.put("%iprangesitem%", iprangesList.toString());
        // The seal placeholders are filled only when the seal section was rendered.
        if(renderedSeals != null)
        {
            replacement.put("%seals%", renderedSeals.toString());
            replacement.putAll(additionalData);
        }
        StringUtil.replaceKeysWithFlag(html, replacement, false);
        return(html);
    }

}
