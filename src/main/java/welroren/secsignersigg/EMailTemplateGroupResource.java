/*
 * Serves REST requests on e-mail template groups and their patterns. GET lists groups (all of the
 * session org, the session user's accessible ones, or those of a given user, optionally filtered
 * by type) or returns one group with its patterns and linked generic user groups; POST creates a
 * group by copying an existing one, or updates a group's fields, its generic group links or its
 * patterns; DELETE removes a group. Each operation checks two permissions: one covering every
 * group, and one limited to groups that isGroupAccessible confirms for the session user. The
 * handlers store their map in the inherited result field, which createHtml renders afterwards. The
 * patternHelper field is set by getGroupDetails and read by renderDetailsPage, so the details HTML
 * relies on getGroupDetails having run in the same request.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.mobile.bo.GenericUserGroup;

public class EMailTemplateGroupResource extends RestRequest{

    static String restPath = "/rest/v1/EMailTemplateGroup";
    
    // Helper classes
    private EMailTemplateResource patternHelper;
    
    /**
     * Dispatches on the number of path parameters: two or four give a type-filtered group list,
     * optionally for one user; one gives a single group's details; zero lists every group the
     * caller may see, with no type filter; any other count throws the error built by
     * wrongParameterCount().
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException{
        
        if (getPathParamCount()==2 || getPathParamCount()==4){
            // The type is first read as a numeric id; only when that yields null is it read as a
            // GroupKind name and converted with getValue().
            Long pttrnTypeId = this.getPathParamLong("EMailGroupTypeId");

            if (pttrnTypeId==null){
                String sPattern = this.getPathParam("EMailGroupType");
                // Enum.valueOf throws IllegalArgumentException for a name that is no GroupKind
                // constant, and NullPointerException when the name is null.
                final EMailGroupTypeDao.GroupKind eType = EMailGroupTypeDao.GroupKind.valueOf(sPattern);
                pttrnTypeId = (long) eType.getValue();
            }

            // A user parameter switches to the per-user list, whose permission rule differs: the
            // caller may always read their own list.
            Long userId = this.getPathParamLong("User");

            if (userId!=null){
                // Get the e-mail group list for the given user
                this.result = getGroupListForUser(userId, pttrnTypeId, requestContext, con);
            }
            else{
                // Get the e-mail group list for the given user or all email groups that can be accessed directly
                this.result = getGroupList(pttrnTypeId, requestContext, con);
            }
        }
        else if (getPathParamCount()==1){
            // Get details (including all e-mail patterns): /EMailTemplateGroup/{id}

            Long groupId = this.getPathParamLong(0);

            // A null id is not rejected here; getGroupDetails answers it with 400, but only after
            // its permission checks pass.
            this.result = getGroupDetails(groupId, requestContext, con);
        }
        else if (getPathParamCount()==0){
            // Get all pattern groups accessible by the current user
            this.result = getGroupList(null, requestContext, con);
        }
        else
            throw wrongParameterCount();
    }
    
    /**
     * One path parameter updates that group; none creates a new group copied from the group named
     * by the emailgroupid request parameter.
     */
    @Override
    protected void doPost(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException{
        if (getPathParamCount()==1){
            // Update group
            Long groupId = getPathParamLong(0);
            
            this.result = updateGroup(groupId, requestContext, con);
        }
        else if (getPathParamCount()==0){
            // Create new group
            this.result = createGroup(requestContext, con);
        }
        else
            throw this.wrongParameterCountError();
    }
    
    /**
     * The only accepted form carries the group id; nothing is assigned to result on success.
     */
    @Override
    protected void doDelete(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException{
        if (getPathParamCount()==1){
            Long groupId = getPathParamLong(0);
            
            // Delete group
            deleteGroup(groupId, requestContext, con);
        }
        else
            throw this.wrongParameterCountError();
    }

    /**
     * Get list of e-mail pattern groups for a given user.
     */
    private Map<String, Object> getGroupListForUser(Long userId, Long pttrnTypeId, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{

        /* Permission checks */
        if (userId != null && userId.equals(getSessionUserIdId())){
            /* User is allowed to get its own group list */
        }
        else if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", requestContext, con)){
            /* User is allowed to get all group list */
        }
        else{
            // Reached when the requested user is null or another user and the caller lacks the
            // list-all permission.
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of email groups.", 403);
        }

        // Passes true as getAll even when the caller only reads their own list; buildGroupList
        // forwards it only on the per-user DAO path.
        return buildGroupList(userId, pttrnTypeId, true, requestContext, con);
    }
    
    /**
     * Returns the list of e-mail pattern groups that the current user is
     * allowed to access.
     */
    private Map<String, Object> getGroupList(Long pttrnTypeId, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{
        /* Permission checks */
        boolean getAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", requestContext, con);
        // The two flags are independent; a caller may hold both, in which case the list-all branch
        // below wins.
        boolean getAccessible = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", requestContext, con);
        
        if (getAll || getAccessible){
            /* User is allowed to get list */
        }
        else{
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of email groups.", 403);
        }
        
        /* Get group list */
        if (getAll){
            // A null user id makes buildGroupList list every group of the session org for the
            // type, rather than the groups reachable by one user.
            return buildGroupList((Long) null, pttrnTypeId, true, requestContext, con);
        }
        else if (getAccessible){
            // Without the list-all permission the list is limited to the session user's groups,
            // with getAll set to false for the DAO.
            return buildGroupList(getSessionUserIdId(), pttrnTypeId, false, requestContext, con);
        }
        else{
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of email groups.", 403);
        }
    }

    /**
     * Builds an insertion-ordered map from group id (as a string) to that group's map plus a
     * numofemailpattern count. A non-null userId lists groups reachable by that user, otherwise
     * every group of the session org; pttrnTypeId may be null, as the zero-parameter GET passes.
     */
    private Map<String, Object> buildGroupList(Long userId, Long pttrnTypeId, boolean getAll, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{
        
        /* Now, get group list from database */
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        List<EMailGroup> list;
        
        if (userId != null){
            try {
                // A BoException from the per-user lookup becomes an internal error naming the
                // user; listByType is not wrapped the same way.
                list = BlFactory.getInstance(EMailGroupDao.class).listForUser(userId, getSessionOrgId(), pttrnTypeId, getAll, getSession(), con);
            } catch (BoException ex) {
                throw internalError("Could not get email pattern groups which are accessible by user with ID '" + userId + "'", ex);
            }
        }
        else{
            list = BlFactory.getInstance(EMailGroupDao.class).listByType(getSessionOrgId(), pttrnTypeId, con);
        }

        // An empty list returns the empty map straight away, without fetching the pattern manager.
        if (list.isEmpty()){
            return result;
        }

        final EMailPatternManager patternManager = BlFactory.getInstance(EMailPatternManager.class);

        // The loop variable is a group despite its name; each entry costs one map build plus one
        // pattern query.
        for (EMailGroup role : list){
            // Groups with type id 3 are dropped for callers who are not system administrators;
            // isSysAdmin is asked again for each such group.
            if (role.getEMailGroupTypeId().intValue() == 3){
                if (!permissionChecker.isSysAdmin(requestContext, con)){
                    // Groups of type 3 are only listed for admins
                    continue;
                }
            }

            Map<String, Object> map = EMailGroupDao.getEMailGroupMap(role, getLanguage(), requestContext, con);

            // Count the email patterns of the group, filtered by pattern type
            EMailPattern filter = new EMailPattern();
            // The count filter matches patterns of the session org that belong to this group.
            filter.setOrgId(getSessionOrgId());
            filter.setEMailGroupId(role.getId());

            // Define exclusion filter
            EMailPattern filterGroup = new EMailPattern();
            // The value used in the extra condition below is taken from this second pattern
            // object, which serves only to carry it.
            filterGroup.setEMailPttrnTypeId(Integer.valueOf(1));
            // If adding the condition fails, the exception is only logged and the count then runs
            // with the org and group filter alone.
            try {
                filter.addCondition("eMailPttrnTypeId", 11, filterGroup.getEMailPttrnTypeId());
            } catch (BoException ex) {
                Logger.logException(ex);
            }
            
            // The count is the size of the full result list, so all matching patterns are loaded
            // to get it; for example 5 matching patterns give numofemailpattern 5 as a long.
            long count = patternManager.findByExample(filter, con).size();
            
            map.put("numofemailpattern", count);

            // Keys are id strings, so two entries with the same id would leave only the later one.
            result.put(role.getId().toString(), map);
        }

        return result;
    }
    
    /**
     * Checks the details permissions, loads the group within the session org, adds whether the
     * caller may edit it, then appends its templates in the request language and its generic user
     * groups. A missing permission (403) is reported before a null id (400).
     */
    private Map<String, Object> getGroupDetails(final Long groupId, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{
        /* Permission checks */
        boolean getAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails", requestContext, con);
        boolean getAccessible = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails", requestContext, con);

        if (getAll || getAccessible){
            /* User is allowed to get details */
        }
        else{
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of an email group", 403);
        }
        
        if (groupId == null){
            throw new SecResultException("Cannot get details for email group. Email group id is null.", 400);
        }

        // Restricting the lookup to the session org keeps groups of other orgs out of reach by id.
        final EMailGroup group = BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(groupId, getSessionOrgId(), con);
        
        final boolean isAllowed;
        // isAllowed is false only when the caller holds just the accessible-details permission and
        // the group is not accessible to them; with the all-details permission it is true without
        // any accessibility query.
        if (getAll==false && getAccessible==true){
            if (isGroupAccessible(this.getSessionUserId(), group, false, requestContext, con)){
                isAllowed = true;
            }
            else{
                isAllowed = false;
            }
        }
        else{
            isAllowed = true;
        }

        // The update-all permission sets userCanEdit directly; otherwise the update-accessible
        // permission counts only together with isAllowed. Since isAllowed is true whenever the
        // all-details permission is held, such a caller with update-accessible rights gets true
        // without an accessibility query.
        boolean update = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", requestContext, con);
        
        if (update == false){
            // Determine permission to edit group details if user is not allowed by default
            update = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", requestContext, con);
            
            // User is only allowed to edit the group details if the group is
            // accessible.
            update = update && isAllowed;
        }

        // Without the all-details permission, an inaccessible group is refused with status 400,
        // not 403.
        if (!getAll){
            if (!getAccessible){
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of an email group", 403);
            }
            else if (isAllowed==false){
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of the particular email group", 400);
            }
        }

        /* Get E-Mail group details second */
        Map<String, Object> result = EMailGroupDao.getEMailGroupMap(group, getLanguage(), requestContext, con);

        // Add permission to edit the e-mail group itself
        result.put("userCanEdit", update);

        // REST part: e-mail patterns, those of the group in the request's language, listed by the
        // template resource of this request
        patternHelper = create(EMailTemplateResource.class, this);
        Map<String, Object> list = patternHelper.listTemplates(groupId, null, getLanguage(), requestContext, con);
        // A null or empty template map is stored as null with a count of 0, which
        // renderDetailsPage turns into an empty pattern list.
        if (CollectionUtils.isEmpty(list)){
            result.put("emailpattern", null);
            result.put("numofemailpattern", 0);
        }
        else{
            result.put("emailpattern", list);
            result.put("numofemailpattern", list.size());
        }

        // REST part: generic user groups
        final Long orgId = this.getSessionOrgId();
        // Each mapping row is resolved to its generic user group; one group from another org
        // aborts the whole request with an internal error.
        List<EMailGroupUserGrps> listMapping = BlFactory.getInstance(EMailGroupUserGrpsManager.class).getMappings(groupId, con);
        if (!listMapping.isEmpty()){
            // A HashMap, so the generic groups come out in no defined order, unlike the templates.
            Map<String, Object> genericGroups = new HashMap<String, Object>();

            for (EMailGroupUserGrps grp : listMapping){
                GenericUserGroup genericUserGroup = BlFactory.getInstance(GenericUserGroupRepository.class).getById(grp.getGenericUserGroupId(), con);

                if (!genericUserGroup.getOrgId().equals(orgId)){
                    throw internalError("Cannot get workflow context details as it is linked to another group of a different org.");
                }

                Map<String, Object> genericUserGroupMap = toMap(genericUserGroup,con);
                genericGroups.put(genericUserGroup.getId().toString(), genericUserGroupMap);
            }
            
            result.put("genericgroups", genericGroups);
        }
        else{
            // No mappings yields null rather than an empty map.
            result.put("genericgroups", null);
        }
        
        return result;
    }
    
    /**
     * Asks the group DAO whether the user can reach the group, with the third flag fixed to false
     * and sub-groups included only on request; requestContext is not passed on.
     */
    private boolean isGroupAccessible(Long userId, EMailGroup group,
            boolean includeSubGroup, RequestContext requestContext, Connection con) throws SecSignerException, SQLException{
        final EMailGroupDao dao = BlFactory.getInstance(EMailGroupDao.class);
        
        return dao.isAccessibleByUser(userId, group.getId(), false, includeSubGroup,
                    getSessionOrgId(), getSession(), con);
    }

    /**
     * Follows the same two-permission pattern as the details lookup, using the delete permissions,
     * then deletes the group by id within the session org.
     */
    private void deleteGroup(final Long groupId, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{
        /* Permission checks */
        boolean getAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup", requestContext, con);
        boolean getAccessible = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup", requestContext, con);
        
        if (getAll || getAccessible){
            /* User is allowed to delete */
        }
        else{
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an email group", 403);
        }
        
        if (groupId == null){
            throw new SecResultException("Cannot delete email group. Email group id is null.", 400);
        }

        // The loaded group serves only the accessibility check below.
        final EMailGroup group = BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(groupId, getSessionOrgId(), con);
        
        final boolean isAllowed;
        if (getAll==false && getAccessible==true){
            if (isGroupAccessible(this.getSessionUserId(), group, false, requestContext, con)){
                isAllowed = true;
            }
            else{
                isAllowed = false;
            }
        }
        else{
            isAllowed = true;
        }
        
        // Callers with only the delete-accessible permission are refused with 400 for groups they
        // cannot reach.
        if (!getAll){
            if (!getAccessible){
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an email group", 403);
            }
            else{
                if (isAllowed){
                    /* Deleting the e-mail group is allowed */
                }
                else{
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete this particular email group", 400);
                }     
            }
        }

        Logger.logInfo("Delete email group with ID '" + groupId + "'.");
        
        /* Delete e-mail group */
        BlFactory.getInstance(EMailGroupDao.class).deleteEMailGroup(groupId, this.getSessionOrgId(), false, con);
    }
    
    /**
     * Creates a group from a template group: the new group takes the template's org and type, the
     * request's name, short name, description and sender fields, and receives copies of all of the
     * template's patterns. Permission is checked against the template, since the new group does
     * not exist yet.
     */
    private Map<String, Object> createGroup(RequestContext requestContext, Connection con)
            throws SecResultException, SecSignerException, SQLException{
        /* Permission checks */
        boolean createAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup", requestContext, con);
        boolean createAccessible = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup", requestContext, con);
        
        if (createAll || createAccessible){
            /* User is allowed to create */
        }
        else{
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create an email group", 403);
        }
        
        // This id names the template group, not the group being created.
        Long groupId = getParamLong(new String[]{"emailgroupid"});
        if (groupId == null){
            throw new SecResultException("Cannot create email group. No email group id was set as original.", 400);
        }

        // The template is looked up within the session org, so groups of other orgs cannot serve
        // as templates.
        final EMailGroup group = BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(groupId, getSessionOrgId(), con);
        
        final boolean isAllowed;
        if (createAll==false && createAccessible==true){
            if (isGroupAccessible(this.getSessionUserId(), group, false, requestContext, con)){
                isAllowed = true;
            }
            else{
                isAllowed = false;
            }
        }
        else{
            isAllowed = true;
        }
        
        // A caller with only create-accessible rights may copy only groups they can reach; others
        // get 400.
        if (!createAll){
            if (!createAccessible){
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create an email group", 403);
            }
            else{
                if (isAllowed){
                    /* Using the e-mail group as a template is allowed */
                }
                else{
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to use this particular email group as a template for a new email group", 400);
                }
            }
        }

        /* Parse request parameters for the new e-mail group */
        String name = getFirstParamValue(new String[]{"name"});
        // Name and short name are required, each answered with 400 when null or empty; the
        // remaining three fields may be empty.
        if (StringUtil.isNullOrEmpty(name)){
            throw new SecResultException("Cannot update email group. Email group name is empty.", 400);
        }
        
        String shortName = getFirstParamValue(new String[]{"shortname"});
        if (StringUtil.isNullOrEmpty(shortName)){
            throw new SecResultException("Cannot update email group. Email group short name is empty.", 400);
        }

        String descr = getFirstParamValue(new String[]{"description"});
        String senderAddress = getFirstParamValue(new String[]{"senderaddress"});
        String senderSms = getFirstParamValue(new String[]{"sendersms"});

        EMailGroup newGroup = new EMailGroup();
        // Org and type come from the template, never from request parameters.
        newGroup.setOrgId(group.getOrgId());
        newGroup.setEMailGroupTypeId(group.getEMailGroupTypeId());

        newGroup.setName(name);
        newGroup.setShortName(shortName);
        newGroup.setDescription(descr);
        newGroup.setSenderAddress(senderAddress);
        newGroup.setSenderSms(senderSms);

        // Stamped with the session user and the current time, as updateGroup and resetPatterns do
        // too.
        newGroup.setTertiaryId(this.getSessionUserId());
        newGroup.setEndDate(new Date());

        // A copy is never made the default group, even when its template is.
        newGroup.setDefaultEMailGroup(Boolean.FALSE);

        try {
            BlFactory.getInstance(EMailGroupDao.class).save(newGroup, con);
        } catch (BoException ex) {
            throw internalError("Could not update email group with ID '" + groupId + "'", ex);
        }
        
        // Reading the id right after save relies on save having set it on newGroup.
        Long newGroupId = newGroup.getId();

        // Copy the patterns of the original group into the new group
        final EMailPatternManager patternManager = BlFactory.getInstance(EMailPatternManager.class);
        // The loaded pattern objects themselves are repointed at the new group and have their ids
        // cleared; they are not cloned first.
        List<EMailPattern> patterns = patternManager.findPatternsByGroup(group.getId(), getSessionOrgId(), con);
        if (!patterns.isEmpty()) {
            for (EMailPattern pattern : patterns){
                pattern.setEMailGroupId(newGroupId);
                pattern.setId(null);
            }

            try {
                patternManager.saveAll(patterns, con);
            } catch (BoException ex) {
                throw internalError("Cannot copy email pattern into new email group with ID '" + newGroupId + "'", ex);
            }
        }

        // The response is the new group's map, without the pattern count or pattern list.
        return EMailGroupDao.getEMailGroupMap(newGroup, this.getLanguage(), requestContext, con);
    }

    /**
     * Checks the update permissions as the details lookup does, then handles one of three request
     * forms: a genericgroupids parameter replaces the group's generic user group links, otherwise
     * a reset parameter reloads its patterns, otherwise the group fields are updated. Each
     * sub-resource returns its own map and skips the field update.
     */
    private Map<String, Object> updateGroup(final Long groupId, RequestContext requestContext, Connection con)
            throws SecResultException, SecSignerException, SQLException{
        /* Permission checks */
        boolean updateAll = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", requestContext, con);
        boolean updateAccessible = permissionChecker.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", requestContext, con);
        
        if (updateAll || updateAccessible){
            /* User is allowed to update */
        }
        else{
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update an email group", 403);
        }
        
        if (groupId == null){
            throw new SecResultException("Cannot update email group. Email group id is null.", 400);
        }

        // Loaded before the update, so its map below still holds the old field values until
        // applyGroupValues overwrites them.
        final EMailGroup group = BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(groupId, getSessionOrgId(), con);
        
        final boolean isAllowed;
        // Check if the group is accessible by the session user
        if (updateAll==false && updateAccessible==true){
            if (isGroupAccessible(this.getSessionUserId(), group, false, requestContext, con)){
                isAllowed = true;
            }
            else{
                isAllowed = false;
            }
        }
        else{
            isAllowed = true;
        }
        
        // Callers with only update-accessible rights are refused with 400 for groups they cannot
        // reach.
        if (!updateAll){
            if (!updateAccessible){
                throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update an email group", 403);
            }
            else{
                if (isAllowed){
                    /* The user is allowed to update this particular email group */
                }
                else{
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get update this particular email group", 400);
                }
            }
        }
        
        // Handle sub-resources: generic user groups
        if (hasParameter("genericgroupids")){
            return updateGenericGroups(groupId, requestContext, con);
        }
        
        // Handle sub-resources: reset
        if (hasParameter("reset")){
            return resetPatterns(groupId, requestContext, con);
        }

        /* Parse request parameters and update e-mail group fields (patterns are NOT updated) */
        String name = getFirstParamValue(new String[]{"name"});
        if (StringUtil.isNullOrEmpty(name)){
            throw new SecResultException("Cannot update email group. Email group name is empty.", 400);
        }
        
        String shortName = getFirstParamValue(new String[]{"shortname"});
        if (StringUtil.isNullOrEmpty(shortName)){
            throw new SecResultException("Cannot update email group. Email group short name is empty.", 400);
        }
        
        // Each optional field left empty adds its attribute name here; for example no description
        // and no sendersms gives [description, senderSms], which is handed to
        // setUpdateNullAttributes below.
        List<String> adaptableList = new ArrayList<String>(2);

        String descr = getFirstParamValue(new String[]{"description"});
        if (StringUtil.isNullOrEmpty(descr)){
            adaptableList.add("description");
        }
        
        String senderAddress = getFirstParamValue(new String[]{"senderaddress"});
        if (StringUtil.isNullOrEmpty(senderAddress)){
            adaptableList.add("senderAddress");
        }
        
        String senderSms = getFirstParamValue(new String[]{"sendersms"});
        if (StringUtil.isNullOrEmpty(senderSms)){
            adaptableList.add("senderSms");
        }

        // keyGroup carries only the id as the match key; saveGroup carries the new values, so org
        // and type are not part of the update.
        EMailGroup keyGroup = new EMailGroup();
        keyGroup.setId(groupId);
        
        EMailGroup saveGroup = new EMailGroup();

        saveGroup.setName(name);
        saveGroup.setShortName(shortName);
        saveGroup.setDescription(descr);
        saveGroup.setSenderAddress(senderAddress);
        saveGroup.setSenderSms(senderSms);

        saveGroup.setTertiaryId(this.getSessionUserId());
        saveGroup.setEndDate(new Date());

        // Skipped when all three optional fields are filled.
        if (!adaptableList.isEmpty())
            saveGroup.setUpdateNullAttributes(adaptableList.toArray(new String[0]));

        long count;
        try {
            count = BlFactory.getInstance(EMailGroupDao.class).update(saveGroup, keyGroup, con);
        } catch (BoException ex) {
            throw internalError("Could not update email group with ID '" + groupId + "'", ex);
        }

        // Only counts above 1 raise an error; a count of 0 passes through.
        if (count > 1)
            throw internalError("Updated " + count + " entries of email groups in database. Must have been exactly 1!");

        // The old map gets the five edited fields overwritten, so the response shows the new
        // values without reloading the group.
        Map<String, Object> result = EMailGroupDao.getEMailGroupMap(group, this.getLanguage(), requestContext, con);
        
        // Apply the updated values to the result map
        applyGroupValues(result, saveGroup);

        return result;
    }

    /**
     * Puts the values of a group just saved over those of its stored version in the group's map.
     */
    private static void applyGroupValues(Map<String, Object> result, EMailGroup saved){
        // Values are put as saved, so a field sent empty appears here as whatever the parameter
        // lookup returned.
        result.put("name", saved.getName());
        result.put("shortname", saved.getShortName());
        result.put("description", saved.getDescription());
        result.put("senderaddress", saved.getSenderAddress());
        result.put("sendersms", saved.getSenderSms());
    }
    
    /**
     * Replaces every generic user group link of the group: all existing mappings are deleted
     * first, then one is created per id in the request, so a missing or empty list leaves the
     * group with none and a repeated id is passed to createMapping again.
     */
    private Map<String, Object> updateGenericGroups(Long groupId, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{
        List<Long> genericGroupsId = this.getParamLongs("genericgroupids");
        
        // Update the generic groups for a particular e-mail group
        EMailGroupUserGrpsManager grpManager = BlFactory.getInstance(EMailGroupUserGrpsManager.class);
        
        // Clean up
        grpManager.deleteByEmailGroupId(groupId, con);
        
        if (CollectionUtils.isNotEmpty(genericGroupsId)){
            for (Long genericGroupId : genericGroupsId){
                grpManager.createMapping(groupId, genericGroupId, con);
            }
        }

        // The cast picks the Long[] parameter for the null argument.
        updateDirectory((Long[])null);
        
        // The response comes from getGroupDetails, which checks the details permissions again; a
        // caller lacking them gets 403 although the mappings have already been changed.
        return getGroupDetails(groupId, requestContext, con);
    }
    
    /**
     * Walks every pattern of the group: patterns without a type or language are deleted, the
     * others get subject, body, description and old-format flag from the first default pattern
     * loaded for their type and language, plus the current time and session user. Patterns with no
     * default are left as they are.
     */
    private Map<String, Object> resetPatterns(Long groupId, RequestContext requestContext, Connection con)
            throws SecResultException, SQLException, SecSignerException{
        EMailGroup group =
                BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(groupId, getSessionOrgId(), con);

        Date now = new Date();
        Long personId = this.getSessionUserId();

        final EMailPatternManager patternManager = BlFactory.getInstance(EMailPatternManager.class);
        // Loaded with no type filter, so every pattern of the group in the session org is visited.
        List<EMailPattern> list = patternManager.findPatternsInGroup(groupId, null, false, getSessionOrgId(), con);
        for (EMailPattern pattern : list){

            // Patterns having empty type or language will be removed
            if ((pattern.getEMailPttrnTypeId() == null) || (pattern.getLanguageId() == null)){
                Logger.logTrace("Delete email pattern " + pattern + " because email pattern type or language id is null.");

                try {
                    patternManager.delete(pattern, con);
                } catch (SecSignerException ex) {
                    throw internalError("Cannot delete email pattern " + pattern, ex);
                }

                continue;
            }

            // The language id is passed as an int; a null was excluded above.
            List<EMailPattern> listFromFile = DefaultEmailGroup.loadPatterns(pattern.getEMailPttrnTypeId(), pattern.getLanguageId().intValue(),
                        group.getId(), group.getOrgId(), con);
            // No default for this type and language leaves the pattern untouched.
            if (listFromFile.isEmpty())
                continue;
            
            Logger.logTrace("Reset email pattern " + pattern + " and update with values loaded from server jar.");

            // Just use the first pattern element
            EMailPattern filePattern = listFromFile.get(0);
            
            // Reset this pattern and sets all values
            EMailPattern emailKeyPattern = new EMailPattern();
            // Matched by id only; the new-value object leaves type, language and group unset, so
            // they are not part of the update.
            emailKeyPattern.setId(pattern.getId());

            EMailPattern emailPattern = new EMailPattern();
            emailPattern.setSubject(filePattern.getSubject());
            emailPattern.setEmailBody(filePattern.getEmailBody());
            emailPattern.setDescription(filePattern.getDescription());
            emailPattern.setOldFormat(filePattern.getOldFormat());

            emailPattern.setEndDate(now);
            emailPattern.setTertiaryId(personId);

            // Perform the update on the database
            try {
                long count = patternManager.update(emailPattern, emailKeyPattern, con);

                // Anything other than exactly one updated row, including zero, is turned into an
                // internal error.
                if (count != 1)
                    throw internalError("Updated " + count + " email pattern in database. Must be exactly 1.");
            } catch (BoException | SecSignerException | SQLException ex) {
                throw internalError("Could not update email pattern in database", ex);
            }
        }
        
        // Returns the group map only, without patterns, built from the group as loaded before the
        // reset.
        return EMailGroupDao.getEMailGroupMap(group, getLanguage(), requestContext, con);
    }

    /**
     * When isUsingRestDefaults holds, renders the details page, which expects the map built by
     * getGroupDetails; otherwise renders result through the generic emailgroup template.
     */
    @Override
    public StringBuilder createHtml(){
        if (isUsingRestDefaults()){
            return renderDetailsPage();
        }
        else{
            return renderGroupPage();
        }
    }
    private StringBuilder renderGroupPage(){
        return renderTemplate(this.result, "emailgroup", true);
    }

    /**
     * Fills the group details page: the generic group section is rendered only when userCanEdit is
     * exactly true, so null or false give an empty snippet; the pattern section is empty when
     * emailpattern is null. Both snippets are then put into the page with the group's own
     * placeholder values.
     */
    private StringBuilder renderDetailsPage(){
        StringBuilder bfr = getPatternText("pattern/pattern_emailgroup_details.html");

        // Two list will be rendered: list for generic groups and list for patterns
        StringBuilder htmlGenUsrGrpItems;
        
        if (SoapUtils.isExactlyTrue((Boolean) this.result.get("userCanEdit"))){
            htmlGenUsrGrpItems = PatternHtmlBuilder.renderGenericGroups(this, (Map<String, Object>)this.result.get("genericgroups"));
            
            // Render headings
            Map<String, String> headerMap = new HashMap<String, String>();
            // The two heading placeholders are replaced inside the snippet before it is put into
            // the page.
            headerMap.put("%genUserGroupListHeader%", this.translate("50011875"));
            headerMap.put("%assignGenUserGroupHeader%", this.translate("50010799"));
            StringUtil.replaceKeysWithFlag(htmlGenUsrGrpItems, headerMap, false);
        }
        else{
            // Use an empty HTML snippet
            htmlGenUsrGrpItems = new StringBuilder();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> emailPatterns = (Map<String, Object>)this.result.get("emailpattern");
        StringBuilder htmlPatterns;
        // patternHelper is only used when patterns exist, which is also the case in which
        // getGroupDetails set it.
        if (emailPatterns==null){
            htmlPatterns = new StringBuilder();
        }
        else{
            // Use a list of patterns (summary)
            htmlPatterns = patternHelper.buildTemplateList(emailPatterns.values(), true);
        }
        
        /* Render list for patterns and generic groups */
        // Build the replacement map for the page
        Map<String,String> keyWords = buildReplacements(this.result);
        // These two entries overwrite any same-named keys that buildReplacements produced.
        keyWords.put("%emailpatternlist%", htmlPatterns.toString());
        keyWords.put("%genericgroupsitem%", htmlGenUsrGrpItems.toString());
        
        StringUtil.replaceKeysWithFlag(bfr, keyWords, false);
        
        return bfr;
    }

    @Override
    protected Set<Integer> allowedMethods(){
        return methodsGetPostDelete;
    }
}
