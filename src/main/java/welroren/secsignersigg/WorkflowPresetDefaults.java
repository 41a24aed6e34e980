/*
 * Keeps the catalogue of server-default workflow presets and synchronises it into each org's
 * stored presets. checkAllOrgPresets first deletes stored server defaults that match no catalogued
 * name, then for each org loads its user groups and workflow config once and runs checkPreset for
 * every catalogue entry; checkOrgPresets does the same for one org without deleting. checkPreset
 * looks a preset up by short name, then by fallback name. A missing preset is built from all-false
 * flags plus the subclass's applyDefaults, inserted, and mapped to user groups holding every
 * required data process right. An existing one is rebuilt in update mode and rewritten only when
 * it differs.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Containing the choice of default presets.
 */
public abstract class WorkflowPresetDefaults {
   /**
    * The request context is not used; the service always comes from BlFactory.
    */
   private static WorkflowPresetService getPresetService(final RequestContext requestContext) {
      return BlFactory.getInstance(WorkflowPresetService.class);
   }

   /**
    * Returns fresh instances on every call, in the order the check runs them; both names of each
    * entry also decide which stored presets deleteObsoletePresets keeps.
    */
   private static Collection<WorkflowPresetDefaults> getDefaultPresets() {
      return Arrays.asList(
            new AdhocSignaturePreset()
            , new TimestampWorkflowPreset()
            , new SimpleSignatureWorkflowPreset()
            , new AdvancedSignaturePreset()
            , new QualifiedSignaturePreset()
            , new SealSignaturePreset()
            , new SimpleRemoteSignatureWorkflowPreset()
            , new AdvancedRemoteSignaturePreset()
            , new QualifiedRemoteSignaturePreset()
            , new RemoteSealPreset()
            , new BulkSignaturePreset()
            , new DirectSignatureVerificationPreset()
            , new DirectTimestampPreset()
            , new DirectSimpleSignaturePreset()
            , new DirectAdvancedSignaturePreset()
            , new DirectQualifiedSignaturePreset()
            , new DirectSealSignaturePreset()
            , new DirectSimpleRemoteSignaturePreset()
            , new DirectAdvancedRemoteSignaturePreset()
            , new DirectQualifiedRemoteSignaturePreset()
            , new DirectRemoteSealPreset()
      );
   }

   /**
    * Checks the default workflow presets of all orgs and creates the non-existing ones.
    * Also updates existing workflow presets if needed to the new defaults.
    *
    * @param requestContext The RequestContext object.
    * @param conn The database connection.
    * @throws SQLException When a database error occurs.
    * @throws SecSignerException When a process error occurs.
    */
   public static void checkAllOrgPresets(final RequestContext requestContext, final Connection conn) throws SQLException, SecSignerException {
      // Get all orgs
      final Long[] orgIds = new OrgDao(requestContext, null).getAllOrgIds(conn);
      // With no org at all, the method returns before deleting anything.
      if (orgIds == null || orgIds.length < 1) {
         Logger.logTrace("Cannot check default workflow presets because no Org exists");
         return;
      }
      final UserGroupDao userGroupDao = new UserGroupDao(requestContext, null);
      final Collection<WorkflowPresetDefaults> presets = getDefaultPresets();
      // Runs once for all orgs, before the per-org loop, so presets dropped from the catalogue are
      // gone before any create or update.
      deleteObsoletePresets(presets, requestContext, conn);
      for (final Long orgId : orgIds) {
         Logger.logVerbose("Check workflow presets for Org " + orgId);
         final long startTime = System.currentTimeMillis();
         // Groups and config are loaded once per org and shared by every preset checked for that
         // org.
         final List<UserGroup> groups = userGroupDao.findByOrgIdWithItems(orgId, false, conn);
         final WorkflowConf conf = WorkflowConfService.findConfig(orgId, conn);
         for (final WorkflowPresetDefaults d : presets) {
            checkPreset(d, orgId, groups, conf, requestContext, conn);
         }
         Logger.logVerbose("Workflow preset check for Org " + orgId + " took " + (System.currentTimeMillis() - startTime) + " ms.");
      }

      // Drops the per-org caches filled by createPreset, so the next check starts with empty ones.
      presetCacheByOrg.clear();
   }

   /**
    * Checks the default workflow presets of an org and creates the non-existing ones.
    * Also updates existing workflow presets if needed to the new defaults.
    *
    * @param orgId The ID of the org to check.
    * @param requestContext The RequestContext object.
    * @param conn The database connection.
    * @throws SQLException When a database error occurs.
    * @throws SecSignerException When a process error occurs.
    */
   public static void checkOrgPresets(final Long orgId, final RequestContext requestContext, final Connection conn) throws SQLException, SecSignerException {
      // A null org id is the only case rejected; this single-org path never deletes obsolete
      // presets.
      if(orgId == null) {
         Logger.logTrace("Cannot check default workflow presets because no Org exists");
         return;
      }

      final List<UserGroup> groups = new UserGroupDao(requestContext, null).findByOrgIdWithItems(orgId, false, conn);
      final WorkflowConf conf = WorkflowConfService.findConfig(orgId, conn);
      for (final WorkflowPresetDefaults d : getDefaultPresets()) {
         checkPreset(d, orgId, groups, conf, requestContext, conn);
      }

      // Clears the caches for all orgs, not only this one.
      presetCacheByOrg.clear();
   }

   private static void checkPreset(final WorkflowPresetDefaults d, final Long orgId, final List<UserGroup> groups, final WorkflowConf conf, final RequestContext requestContext, final Connection conn) throws SecSignerException, SQLException {
      // A null result means neither the preset name nor the fallback name was found as a server
      // default in this org.
      final WorkflowPreset preset = d.findExistingPreset(orgId, requestContext, conn);
      if (preset == null) {
         Logger.logTrace("Default workflow preset with name " + d.presetName + " does not exists in Org with ID '" + orgId + "'.");
         d.createPreset(orgId, groups, conf, requestContext, conn);
      } else {
         Logger.logTrace("Default workflow preset with name '" + d.presetName + "' exists in Org with ID '" + orgId + "'. Updating to new default values if needed.");
         d.updatePreset(preset, orgId, conf, requestContext, conn);
      }
   }

   /**
    * Primary short name, used for lookup, storage and the obsolete-preset check.
    */
   private String presetName;
   /**
    * Second lookup key and obsolete-preset name; buildPreset also stores it as the localized name.
    */
   private String fallbackPresetName;
   /**
    * Stored as the preset's info text.
    */
   private String description;
   /**
    * Stored as the preset's menu item name.
    */
   private String presetType;

   protected WorkflowPresetDefaults(final String presetName, final String fallbackPresetName, final String description, final String presetType) {
      this.presetName = presetName;
      this.fallbackPresetName = fallbackPresetName;
      this.description = description;
      this.presetType = presetType;
   }

   /**
    * Called by buildPreset after every display flag has been set to false; update is true when the
    * result is only compared with, and partly written over, a stored preset.
    */
   protected abstract void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update);

   /**
    * A method that applies the action type to the set of given preset.
    *
    * @param conf param to access the flags
    * @param preset This is the preset that needs to be applied.
    * @param update Directs whether the flags need to be set as null or not.
    * @param type type of a action
    */
   protected void applyActionType(final WorkflowConf conf, final WorkflowPreset preset, final boolean update, final WorkflActionType.Type type) {
      preset.setAllowedActTypeId(type.getId());
      if (update) {
         clearFlags(preset);
         preset.setShowActTermination(null);
      } else {
         resetFlags(preset);
      }
   }

   /**
    * Returns the list of required data process rights for this workflow preset to be
    * set for a user or usergroup to be available.
    *
    * @return Empty list
    */
   public List<String> getRequiredDataProcesses() {
      return Collections.emptyList();
   }

   /**
    * Set all common flags to false.
    * @param preset The preset for which the flags have to be set.
    */
   protected static void resetFlags(final WorkflowPreset preset) {
      preset.setActive(false);
      preset.setShowMenuItem(false);
   }

   /**
    * Set all common flags to null.
    * @param preset The preset for which the flags have to be set to null.
    */
   protected static void clearFlags(final WorkflowPreset preset) {
      preset.setActive(null);
      preset.setShowMenuItem(null);
   }

   /**
    * Matches on org, short name and the server-default flag; a preset stored under the fallback
    * name is found only by the second query and then renamed by updatePreset because its short
    * name differs.
    */
   private final WorkflowPreset findExistingPreset(final Long orgId, final RequestContext req, final Connection conn) throws SQLException {
      final WorkflowPreset selector = new WorkflowPreset();
      selector.setOrgId(orgId);
      selector.setShortName(this.presetName);
      selector.setServerDefault(true);
      List<WorkflowPreset> presets = getPresetService(req).findByExample(selector, conn);
      if (presets.isEmpty()) {
         selector.setShortName(this.fallbackPresetName);
         presets = getPresetService(req).findByExample(selector, conn);
         if (presets.isEmpty()) {
            return null;
         }
      }

      // If several presets match, the first one in the list is used.
      return presets.get(0);
   }

   /**
    * Inserts a new preset, then maps it to every user group that holds all of its required data
    * process rights.
    */
   private final void createPreset(final Long orgId, final List<UserGroup> userGroups, final WorkflowConf conf, final RequestContext req, final Connection conn) throws SecSignerException, SQLException {
      Logger.logTrace("Creating default workflow preset with name '" + this.presetName + "' in Org with ID '" + orgId + '\'');
      final WorkflowPreset preset = this.buildPreset(orgId, conf, false);
      try {
         getPresetService(req).insert(preset, conn);
      } catch (final BoException e) {
         // Wraps the insert failure and stops before any group mapping is written.
         throw new SecSignerException("Cannot insert new default workflow preset: " + e.getMessage(), e);
      }

      // Enable user groups that have access to the preset's required dataprocesses
      final List<String> dps = this.getRequiredDataProcesses();
      if (CollectionUtils.isEmpty(dps)) {
         return;
      }
      if (CollectionUtils.isEmpty(userGroups)) {
         return;
      }
      // One cache map per org, created on first use and passed to every access right check for
      // that org.
      final HashMap<String, BusinessObject> cache = presetCacheByOrg.computeIfAbsent(orgId, k -> new HashMap<>());
      final DataProcessService dpService = new DataProcessService(req, null);
      final UserGroupDao userGroupDao = new UserGroupDao(req, null);
      final GenericUserGroupRepository groupRepo = new GenericUserGroupRepository(req, null);
      final WorkflowPresetGroupDao workflowPresetGroupDao = new WorkflowPresetGroupDao(req, null);
      // A group qualifies only if it has every required right; the first missing one ends its
      // check, so for StandardPreset's two names a group with only the workflow-start right is
      // skipped.
      for (final UserGroup userGroup : userGroups) {
         boolean matchesAllDataProcesses = true;
         for (final String dp : dps) {
            boolean hasDpRight;
            try {
               // The dotted name is resolved to a DataProcess through the shared dataProcessCache,
               // and the rights check also uses this org's cache map.
               hasDpRight = userGroupDao.hasAccessRight(userGroup,
                     (DataProcess) dpService.resolveDotComName(dp, dataProcessCache, conn), null, cache, conn);
            } catch (final BoException e) {
               throw new SecSignerException("Cannot check data process right '" + dp
                     + "' for default workflow preset '" + presetName + "' for org with ID '" + orgId + "': "
                     + e.getMessage(), e);
            }
            if (!hasDpRight) {
               matchesAllDataProcesses = false;
               break;
            }
         }
         if (!matchesAllDataProcesses) {
            continue;
         }

         // The mapping needs the generic group for the same id and org; when none is found, the
         // group gets no mapping even though it has the rights.
         final GenericUserGroup genericUserGroup = groupRepo.findGroup(null, userGroup.getId(), orgId, conn);
         if (genericUserGroup != null) {
            // Reads the id from the preset object passed to insert.
            workflowPresetGroupDao.createMapping(preset.getId(), genericUserGroup.getId(), conn);
         }
      }
   }

   /**
    * Builds the baseline with every display flag false, then lets applyDefaults override it;
    * allowBulkSign and allowedActTypeId are not in the baseline and are only set by applyDefaults.
    */
   private final WorkflowPreset buildPreset(final Long orgId, final WorkflowConf conf, final boolean update) {
      final WorkflowPreset preset = new WorkflowPreset();
      preset.setOrgId(orgId);
      preset.setServerDefault(true);
      // DirectPreset sets this back to true inside applyDefaults, which runs later.
      preset.setDirectSignature(false);
      preset.setShortName(this.presetName);
      preset.setLocalizedName(this.fallbackPresetName);
      preset.setInfoText(this.description);
      preset.setActive(false);
      preset.setShowMenuItem(false);
      preset.setMenuItemName(this.presetType);
      // The type id is always zero for these presets.
      preset.setTypeId(0L);
      preset.setShowTabAdvanced(false);
      preset.setShowTabAuth(false);
      preset.setShowTabRestriction(false);
      preset.setShowTabSignerEmail(false);
      preset.setShowTabSigPage(false);
      preset.setShowTabFormRequest(false);
      preset.setShowTabUpload(false);
      preset.setShowTabProfile(false);
      preset.setShowTabProcuration(false);
      preset.setAllowTypeSelect(false);
      preset.setAllowName(false);
      preset.setShowMntOrderSigner(false);
      preset.setShowPosEditSigner(false);
      preset.setShowName(false);
      preset.setShowEmailTemplates(false);
      preset.setShowSealSettings(false);
      preset.setShowInformSettings(false);
      preset.setShowManager(false);
      preset.setShowNote(false);
      preset.setShowActTermination(false);
      preset.setShowBulkSignOnly(false);
      // Must run last so subclass values replace the baseline above.
      this.applyDefaults(conf, preset, update);

      return preset;
   }

   /**
    * Compares a rebuilt preset with the stored one and writes only the identifying fields when
    * anything differs.
    */
   private final void updatePreset(final WorkflowPreset preset, final Long orgId, final WorkflowConf conf, final RequestContext req, final Connection conn) throws SecSignerException, SQLException {
      final WorkflowPreset updated = buildPreset(orgId, conf, true);

      // The short name, localized name and allowed action type are checked on top of isChanged, so
      // a preset found by its fallback name or given a new action type is always rewritten.
      if (WorkflowPresetService.isChanged(updated, preset) || !SoapUtils.equalsNullSafe(updated.getShortName(), preset.getShortName()) || !SoapUtils.equalsNullSafe(updated.getLocalizedName(), preset.getLocalizedName()) || !SoapUtils.equalsNullSafe((Object) updated.getAllowedActTypeId(), (Object) preset.getAllowedActTypeId())) {
         Logger.logTrace("Updating default workflow preset '" + this.presetName + "' in Org with ID '" + orgId + "'.");
         final WorkflowPreset selector = new WorkflowPreset();
         selector.setId(preset.getId());
         // Only these fields are given values; the display flags built above feed the change check
         // but are not carried into this update.
         final WorkflowPreset values = new WorkflowPreset();
         values.setShortName(updated.getShortName());
         values.setLocalizedName(updated.getLocalizedName());
         values.setInfoText(updated.getInfoText());
         values.setMenuItemName(updated.getMenuItemName());
         values.setServerDefault(true);
         values.setAllowedActTypeId(updated.getAllowedActTypeId());
         // Names the allowed action type column among the null attributes to update, which matters
         // when the rebuilt value is null, as in BulkSignaturePreset.
         values.setUpdateNullAttributes(new String[]{"allowedacttypeid"});

         try {
            getPresetService(req).updateBo(values, selector, conn);
         } catch (final DatabaseException e) {
            throw new SecSignerException("Cannot update default workflow preset: " + e.getMessage(), e);
         }
      }
   }

   /**
    * No org is set on the selector, so stored server-default presets are matched without regard to
    * org.
    */
   private static void deleteObsoletePresets(final Collection<WorkflowPresetDefaults> presets, final RequestContext req
         , final Connection conn) throws SQLException, SecSignerException {
      final WorkflowPreset selector = new WorkflowPreset();
      // Get the default workflow presets by supplying the correct flags.
      selector.setServerDefault(true);
      final List<WorkflowPreset> existing = getPresetService(req).findByExample(selector, conn);
      // Both names of each entry are kept, so a stored preset that still carries its fallback name
      // is not deleted.
      final Set<String> presetNames = presets.stream().flatMap(p -> Stream.of(p.presetName, p.fallbackPresetName)).collect(Collectors.toSet());
      for (final WorkflowPreset e : existing) {
         if (presetNames.contains(e.getShortName())) {
            continue;
         }
         // Any server-default preset whose short name is in neither set of names is deleted.
         Logger.logTrace("Deleting default preset with name '" + e.getShortName() + "' and ID '" + e.getId() + "' as it doesn't exist in code anymore.");
         getPresetService(req).deletePreset(e.getId(), conn);
      }
   }

   /**
    * Per-org maps handed to the access right checks in createPreset and cleared at the end of each
    * check run.
    */
   private static HashMap<Long, HashMap<String, BusinessObject>> presetCacheByOrg = new HashMap<>();
   /**
    * Shared by all orgs for resolving dotted data process names in createPreset; the check methods
    * do not clear it.
    */
   private static Map<String, BusinessObject> dataProcessCache = new HashMap<>();

}
