/*
 * Serves create, read, update and delete of group templates over REST, scoped to an organization.
 * Each verb method branches on isUsingRestDefaults. With it, the first path parameter names one
 * template, or for DELETE a list of them; without it, GET lists all templates and POST creates
 * one. Each operation checks its own permission first, gets GroupTemplateDao from BlFactory, and
 * turns a BoException into a 500 response. buildGroupTemplateFromRequest turns request parameters
 * into a GroupTemplate, and createHtml renders the stored result into dialog patterns, choosing
 * the pattern by the same branch.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.GroupTemplate;

/**
 * This class handles requests to the path GroupTemplate.
 */
public class GroupTemplateRestHandler extends AbstractRestHandler {

    /* -------------------------------------------------------------------------- */
    /*                     abstract methods                                       */
    /* -------------------------------------------------------------------------- */

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPutDelete;
    }

    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // With a path parameter the response is the details of one template; without one, it is a
        // map of all templates of the org.
        if (this.isUsingRestDefaults()) {
            result = getGroupTemplateDetails(getPathParamLong(0), context, connection);
        } else {
            result = getGroupTemplateList(context, connection);
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // POST with an id in the path updates that template and leaves result untouched; POST
        // without one creates a template and answers with its stored form.
        if (this.isUsingRestDefaults()) {
             updateGroupTemplate(getPathParamLong(0), context, connection);
        } else {
            result = createGroupTemplate(context, connection);
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (this.isUsingRestDefaults()) {
            // The first path parameter may hold several ids, and each one is deleted in turn with
            // its own permission check; an exception stops the loop, and this method does not undo
            // earlier deletions.
            Long[] groupTemplateIds = getPathParamLongs(0);
            if (groupTemplateIds != null) {
                for (Long id : groupTemplateIds) {
                    deleteGroupTemplate(id, context, connection);
                }
            }
        } else {
            // A DELETE without ids in the path is rejected as a wrong parameter count.
            throw wrongParameterCount();
        }
    }

    @Override
    public StringBuilder createHtml() {
        // A path with an id renders the details dialog; otherwise the create dialog and the
        // rendered list are returned.
        if (this.isUsingRestDefaults()) {
            return detailsDialogHtml();
        } else {
            return createDialogHtml();
        }
    }
    
    /* -------------------------------------------------------------------------- */
    /*                     REST calls                                             */
    /* -------------------------------------------------------------------------- */
    
    private final Map<String, Object> getGroupTemplateDetails(Long groupTemplateId, RequestContext context, Connection connection)
            throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to view group template details.", 403);
        }

        GroupTemplateDao groupTemplateDao = BlFactory.getInstance(GroupTemplateDao.class);
        // The template is fetched with getOrgIdOrDefault, and its org must then equal the session
        // org; any mismatch ends in a 403.
        GroupTemplate groupTemplate = groupTemplateDao.findById(groupTemplateId, getOrgIdOrDefault(), connection);
        if (!groupTemplate.getOrgId().equals(getSessionOrgId())) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a generic user group of another org.", 403);
        }

        return (toMap(groupTemplate));
    }

    private final Map<String, Object> getGroupTemplateList(RequestContext context, Connection connection) throws SecSignerException, SecResultException, SQLException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to view the list of group templates.", 403);
        }

        GroupTemplateDao groupTemplateDao = BlFactory.getInstance(GroupTemplateDao.class);
        List<GroupTemplate> foundGroupTemplates = groupTemplateDao.findAllByOrgId(getOrgIdOrDefault(), connection);

        Map<String, Object> groupTemplateMap = new LinkedHashMap<>();
        // A LinkedHashMap keeps the order the DAO returned, and each entry is keyed by the id as a
        // string, e.g. id 42 becomes "42".
        foundGroupTemplates.forEach((groupTemplate) -> {
            Map<String, Object> groupTemplateInfoMap = toMap(groupTemplate);
            groupTemplateMap.put(String.valueOf(groupTemplate.getId()), groupTemplateInfoMap);
        });
        return groupTemplateMap;
    }

    private final GroupTemplate buildGroupTemplateFromRequest() {
         GroupTemplate groupTemplate = new GroupTemplate();
         String name = getFirstParamValue("grouptemplatename");
         String description = getFirstParamValue("description");
         String stringId = getFirstParamValue("grouptemplateid");
         // An empty grouptemplateid gives a null id, as create expects; a non-numeric one throws
         // NumberFormatException.
         Long id = StringUtil.isNotEmpty(stringId) ? Long.valueOf(stringId) : null;
         List<Long> genericUserGroupIdsList = this.getParamLongs("genericusergroupids");
        
         groupTemplate.setName(name);
         groupTemplate.setDescription(description);
         groupTemplate.setGenericUserGroupIdsList(genericUserGroupIdsList);
         groupTemplate.setId(id);
         // The org always comes from getOrgIdOrDefault, never from a request parameter.
         groupTemplate.setOrgId(getOrgIdOrDefault());
         return groupTemplate;
    }
    
    private final void updateGroupTemplate(Long groupTemplateId, RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a group template.", 403);
        }

        // This check runs after the permission check, so a caller without the permission gets a
        // 403 even when no id is given.
        if (groupTemplateId == null) {
            throw new SecSignerException("No groupTemplateId was provided.");
        }
        
        GroupTemplate groupTemplate = buildGroupTemplateFromRequest();
        // The id from the path overrides any grouptemplateid sent in the body, so the path decides
        // which template is updated.
        groupTemplate.setId(groupTemplateId);
        try {
            GroupTemplateDao groupTemplateDao = BlFactory.getInstance(GroupTemplateDao.class);
            groupTemplateDao.update(groupTemplate, getOrgIdOrDefault(), connection);
        } catch (BoException ex) {
            throw new SecResultException("Group Template could not be updated: " + ex.getMessage(), 500, ex);
        }
    }
    
    private final Map<String, Object> createGroupTemplate(RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create a group template.", 403);
        }
        
        GroupTemplate groupTemplate = buildGroupTemplateFromRequest();
        try {
            GroupTemplateDao groupTemplateDao = BlFactory.getInstance(GroupTemplateDao.class);
            // The object returned by the DAO is mapped, rather than the one built from the
            // request, so the response reflects what the DAO stored.
            GroupTemplate boClass = groupTemplateDao.create(groupTemplate, getOrgIdOrDefault(), connection);
            return (toMap(boClass));
        } catch (BoException ex) {
            throw new SecResultException("Group template could not be created: " + ex.getMessage(), 500, ex);
        }
    }
    
    private final void deleteGroupTemplate(Long groupTemplateId, RequestContext context, Connection connection) throws SecSignerException, SecResultException, SQLException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete a group template.", 403);
        }

        if (groupTemplateId == null) {
            throw new SecSignerException("No groupTemplateId was provided.");
        }

        // A BoException becomes a 500 with the DAO's message, while an SQLException passes through
        // unchanged.
        try {
            GroupTemplateDao groupTemplateDao = BlFactory.getInstance(GroupTemplateDao.class);
            groupTemplateDao.delete(groupTemplateId, connection);
        } catch (BoException ex) {
            throw new SecResultException("Group template could not be deleted: " + ex.getMessage(), 500, ex);
        }
    }

    /* -------------------------------------------------------------------------- */
    /*                     html                                                   */
    /* -------------------------------------------------------------------------- */
    
    private final StringBuilder createDialogHtml() {
        // Both dialogs start from the same create/update pattern.
        StringBuilder sb = getPatternText("pattern/pattern_grouptemplate_dialog_create_update.html");
        // add result fragment
        sb.append(renderItem(result, "grouptemplate", true));
        return sb;
    }
    
    private final StringBuilder detailsDialogHtml() {
        StringBuilder sb = getPatternText("pattern/pattern_grouptemplate_dialog_create_update.html");
        sb.append(getPatternText("pattern/pattern_grouptemplate_details.html"));
        // Placeholders in both patterns are filled, escaped, from the single template's details in
        // result.
        StringUtil.replaceKeysEscaped(sb, toPlaceholderMap(result));
        return sb;
    }
}
