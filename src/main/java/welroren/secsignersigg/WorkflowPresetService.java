package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Service for workflow preset rows. Lookups are limited to an organization.
 */
public class WorkflowPresetService extends BaseDao<WorkflowPreset> {
    /**
     * Create business logic for {@link WorkflowPreset} service.
     *
     * @param context The request context.
     * @param session The app server session.
     */
    public WorkflowPresetService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflowPreset createBo() {
        return new WorkflowPreset();
    }

    /**
     * Returns a preset with given ID.
     *
     * @param wflPresetId preset ID
     * @param orgId       organization ID
     * @return found preset; <code>null</code>, if none
     * @throws SecSignerException DB query failed.
     * @throws SQLException       DB query failed.
     */
    public WorkflowPreset findPresetById(Long wflPresetId, Long orgId, Connection connection) throws SecSignerException, SQLException {
        if (wflPresetId == null) {
            throw new SecSignerException("Cannot get workflow preset by ID. WorkflowPresetID is null.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot get workflow preset by ID. OrgId is null.");
        }

        WorkflowPreset qbePreset = new WorkflowPreset();
        qbePreset.setId(wflPresetId);
        qbePreset.setOrgId(orgId);

        // The org ID is matched together with the preset ID, so an ID from another org yields
        // null.
        List<WorkflowPreset> presets = findByExample(qbePreset, connection);
        if (presets.isEmpty()) {
            return null;
        }

        if (presets.size() > 1) {
            throw new SecSignerException("Found " + presets.size() + " workflow preset entries in database with ID '" + wflPresetId + "'. Must be exactly 1!");
        }
        return presets.get(0);
    }

    /**
     * Find first item with given name.
     *
     * @param presetName presetName. Cannot be <code>null</code> or empty.
     * @param orgId      orgId. Cannot be <code>null</code>.
     * @return preset;<code>null</code>, if it could not be found.
     * @throws SecSignerException DB query failed.
     * @throws SQLException       DB query failed.
     */
    public WorkflowPreset findPresetByName(String presetName, Long orgId, Connection connection) throws SecSignerException, SQLException {
        // An empty name is rejected too, unlike findContextByName.
        if (StringUtil.isNullOrEmpty(presetName)) {
            throw new SecSignerException("Cannot get workflow preset by name. WorkflowPresetName is null or empty.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot get workflow preset by ID. OrgId is null.");
        }

        WorkflowPreset qbePreset = new WorkflowPreset();
        qbePreset.setShortName(presetName);
        qbePreset.setOrgId(orgId);

        List<WorkflowPreset> presets = findByExample(qbePreset, connection);
        if (presets.isEmpty()) {
            return null;
        }
        // Duplicate names are only logged; the first row wins.
        if (presets.size() > 1) {
            Logger.logTrace("Found " + presets.size() + " workflow preset entries in database with name '" + presetName + "'.");
        }

        return presets.get(0);
    }

    /**
     * Returns presets that are assigned to user.
     *
     * @param userId           user ID
     * @param signPresets      set true to get only presets that are used to start a signing process
     * @param viewPresets      set true to get only views instead of doing a track after upload
     * @param orgId            org ID
     * @param identifiedSession app server
     * @param connection       DB-Connection,
     * @return workflow presets assigned to user
     * @throws SecSignerException             Logical error.
     * @throws BoException                    Query could not be build.
     * @throws SQLException                   Query failed.
     * @throws AttributeNotFoundException     Query could not be build.
     * @throws DisallowedAttributeException   Query could not be build.
     */
    public List<WorkflowPreset> findPresetsForUser(Long userId, Boolean signPresets, Boolean viewPresets, Long orgId, IdentifiedSession identifiedSession, Connection connection) throws SQLException, SecSignerException, BoException, AttributeNotFoundException, DisallowedAttributeException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get a list of presets for a user in an organization. Org ID is null.");
        }
        if (userId == null) {
            throw new SecSignerException("Cannot get a list of presets for a user in an organization. UserID ID is null.");
        }

        // The first query finds the org's presets through the type 13 group link, sorted by menu
        // index.
        WorkflowPreset qbePset = buildPresetQuery(signPresets, viewPresets, orgId);

        List<WorkflowPreset> presetList = findByExample(qbePset, connection);

        // retrieve all workflow presets linked to one of the generic groups the user is a member of:
        DirectoryServiceManager mgr = DirectoryServiceManager.create(identifiedSession, orgId).enableAllServices();
        List<Long> userGroupIdList = mgr.getGroupIdsForUser(userId, connection, false);

        // A user in no generic group gets only the first list.
        if (userGroupIdList.isEmpty()) {
            return presetList;
        }

        WflPresetGrps qbeExistingLink = new WflPresetGrps();
        qbeExistingLink.setWorkflowPresetId(1L);

        WflPresetGrps qbeNotExistingLink = new WflPresetGrps();
        qbeNotExistingLink.setName("WflPresetGrps");
        qbeNotExistingLink.remove(qbeExistingLink);
        qbeNotExistingLink.addCondition("genericUserGroupId", 12, userGroupIdList);

        WorkflowPreset qbePreset = new WorkflowPreset();
        qbePreset.setOrgId(orgId);
        // The same sign and view filters as in the first query apply, so both lists agree on them.
        if (signPresets != null) {
            qbePreset.setDirectSignature(signPresets);
        }
        if (viewPresets != null) {
            qbePreset.setActive(viewPresets);
        }
        qbePreset.addCondition("workflowPresetId", 12, qbeNotExistingLink);
        qbePreset.setCode("MenuItemIndex ASC");

        List<WorkflowPreset> presetList2 = findByExample(qbePreset, connection);

        // When one list is empty the other is returned as is. The order is otherwise group-linked
        // presets first, and duplicates stay.
        if (presetList2.isEmpty()) {
            return presetList;
        }

        if (!presetList.isEmpty()) {
            List<WorkflowPreset> result = new ArrayList<>(presetList2);
            result.addAll(presetList);
            return result;
        }

        return presetList2;
    }

    /**
     * Builds a query to select workflow presets for given org ID, linked to workflow preset groups with pattern
     * type 13.
     *
     * @param signPresets set true to get only presets that are used to start a signing process,null for not to use this
     *                    condition
     * @param viewPresets set true to get only views instead of doing a track after upload,null for not to use this
     *                    condition
     * @param orgId       org ID
     * @return query bo
     */
    @NotNull
    private static WorkflowPreset buildPresetQuery(Boolean signPresets, Boolean viewPresets, Long orgId) throws BoException {
        WorkflowPreset qbePset = new WorkflowPreset();
        qbePset.setName("WorkflowPreset");
        qbePset.setOrgId(orgId);

        if (signPresets != null) {
            qbePset.setDirectSignature(signPresets);
        }

        if (viewPresets != null) {
            qbePset.setActive(viewPresets);
        }

        //------------------------------------------------------------------------------------------------------------
        // A) condition on the linked workflow preset groups

        Long workflPresetId_attribCd = 1L;

        WflPresetGrps qbeWflPresetGrps = new WflPresetGrps();
        qbeWflPresetGrps.setWorkflowPresetId(workflPresetId_attribCd);

        WflPresetGrps anotherWflPresetGrps = new WflPresetGrps();
        anotherWflPresetGrps.setName("WflPresetGrps");
        anotherWflPresetGrps.remove(qbeWflPresetGrps);

        qbePset.addCondition("WorkflowPresetId", 13, anotherWflPresetGrps);


        //------------------------------------------------------------------------------------------------------------
        // B) this adds order by clause: order by 'MenuItemIndex' ASC

        qbePset.setCode("MenuItemIndex ASC");
        return qbePset;
    }

    /**
     * Delete workflow preset operation.
     *
     * @param presetId workflow preset id
     * @throws SecSignerException DB query failed.
     * @throws SQLException       DB query failed.
     */
    public void deletePreset(Long presetId, Connection connection) throws SecSignerException, SQLException {
        if (presetId == null) {
            throw new SecSignerException("Cannot delete workflow preset. Given workflow preset id is null.");
        }

        //1 delete from wflPresetGrps:
        WorkflowPresetGroupDao WfPresetGrpsDao = new WorkflowPresetGroupDao(context, session);

        WflPresetGrps qbeWfPresetGrps = new WflPresetGrps();
        qbeWfPresetGrps.setWorkflowPresetId(presetId);
        // The pattern matches on preset ID only, so every group link of the preset is affected.
        WfPresetGrpsDao.insertBo(qbeWfPresetGrps, connection);

        //2 finally, delete preset:
        WorkflowPreset preset2delete = new WorkflowPreset();
        preset2delete.setId(presetId);
        long numRowsDeleted = insertBo(preset2delete, connection);
        // A zero count just means the preset did not exist, which is only logged.
        if (numRowsDeleted > 1) {
            throw new SecSignerException("Deleted " + numRowsDeleted + " workflow presets with ID '" + presetId + "'. Only 1 workflow preset should have existed with that ID.");
        }
        Logger.logTrace("Deleted " + numRowsDeleted + " workflow preset(s).");
    }

    /**
     * Returns true ONLY if there are real differences between the given two objects. This method only compares a few
     * attributes.
     *
     * @param lhs     {@link WorkflowPreset} object
     * @param rhs     {@link WorkflowPreset} object
     * @return <code>true</code> if param objects really contain the different properties.
     */
    public static boolean isChanged(WorkflowPreset lhs, WorkflowPreset rhs) {
        // Only the allowed action type and the direct signature flag are compared; other fields
        // never count as a change.
        if (!SoapUtils.equalsNullSafe((Object) lhs.getAllowedActTypeId(), (Object) rhs.getAllowedActTypeId())) {
            return true;
        }
        // need to avoid NullPointerExceptions here:
        return SoapUtils.isExactlyTrue(lhs.getDirectSignature()) != SoapUtils.isExactlyTrue(rhs.getDirectSignature());
    }

    /**
     * If given {@link WorkflowPreset#getServerDefault()} return <code>true</code> then the given text parameter will
     * be evaluated. When a preset has this flag set, the value is just a language specific key.
     *
     * @param preset  workflow preset bo
     * @param text    preset text
     * @param locale related to client locale
     * @return if text is available, returns the evaluated string. Returns given text parameter otherwise.
     */
    public static String formatTemplate(WorkflowPreset preset, String text, String locale) {
        // a key must have at least 8 symbols
        if (!preset.getServerDefault()) {
            // not a key
            return text;
        }

        // Text shorter than 8 characters is returned unchanged.
        if (text == null || text.length() < 8) {
            return text;
        }

        // load the template:
        OrgTheme template = RequestContext.getInstance().getOrgTheme(preset.getOrgId());
        // The org's template replaces the key for the given locale.
        StringBuilder espCmd = new StringBuilder(text);
        return template.translateBuilder(espCmd, locale).toString();
    }

    /**
     * Returns true only if given preset is used for an adhoc worfklow process.
     *
     * @param preset preset bo
     */
    public static boolean isAdhocPreset(WorkflowPreset preset) {
        // getShortName is called on the preset, so a null name throws once the server default flag
        // is true.
        return SoapUtils.isExactlyTrue(preset.getServerDefault())
                && preset.getShortName().equals("AdhocSignatureWorkflowPreset");
    }
}
