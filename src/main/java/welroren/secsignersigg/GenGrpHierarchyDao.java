package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Business logic to get parents of generic user group configuration
 * from table "GenGrpHierarchy".
 */
public class GenGrpHierarchyDao
extends AbstractEntityBl<GenGrpHierarchy>
{
  public GenGrpHierarchyDao(RequestContext context, DaoConfig session)
  {
    super(context, session);
  }

  /*
   * (non-Javadoc)
   * @see welroren.secsignersigg.BusinessLogic#createBo()
   */
  @Override
  protected GenGrpHierarchy createBo()
  {
    return new GenGrpHierarchy();
  }

  /**
   * Reads the parent user groups for the given user group ids.
   * @param referenceUserGroupIds -
   * @param orgId -
   * @param conn -
   * @return -
   * @throws SQLException -
   * @throws SecSignerException -
   */
  public List<UserGroup> getParentUserGroups(List<Long> referenceUserGroupIds, Long orgId, Connection conn)
      throws SQLException,
      SecSignerException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot get parent user groups. OrgId is null.");
    }

    GenericUserGroupRepository repo = new GenericUserGroupRepository(context, session);

    // 1. Map the reference user group ids to generic user groups
    List<GenericUserGroup> genericGrps = repo.findByReferenceIds(referenceUserGroupIds, orgId, conn);

    // No generic groups means there is nothing to look up, so the IN condition below is never
    // built from an empty list.
    if (genericGrps.isEmpty())
    {
      return Collections.emptyList();
    }

    List<Long> genericUserGrpIds = getIdList(genericGrps);

    // 2. Read all parents of the generic user group ids (table GenGrpHierarchy)
    GenGrpHierarchy wherePattern = new GenGrpHierarchy();
    try
    {
      // Operator 12 matches every row whose child is one of the collected generic group IDs.
      wherePattern.addCondition("genericUserGrpId",
          12,
          genericUserGrpIds);
    }
    catch (BoException ex)
    {
      throw new SecSignerException("Cannot set pattern condition for genericUserGrpId in table GenGrpHierarchy: " + ex.getMessage(), ex);
    }

    List<GenGrpHierarchy> parentHierarchyNodes = findByExample(wherePattern, conn);

    if (parentHierarchyNodes.isEmpty())
    {
      return Collections.emptyList();
    }

    // 3. Collect the distinct parent ids
    List<Long> parentIDs = parentHierarchyNodes.stream()
                                               .map(GenGrpHierarchy::getParentGenUsrGrpId)
                                               .distinct()
                                               .collect(Collectors.toList());

    // 4. Read user groups which refer to parents
    return repo.findUserGroups(parentIDs, orgId, conn);
  }

  public void deleteMappingsForGroup(Long genericUserGroupId, Connection conn)
      throws SecSignerException,
      SQLException
  {
    if (genericUserGroupId == null)
    {
      throw new SecSignerException("Cannot delete generic user group mapping. Generic UserGroups ID is null.");
    }

    // delete mappings for the given user group ID
    GenGrpHierarchy hierachyPattern = new GenGrpHierarchy();
    hierachyPattern.setGenericUserGroupId(genericUserGroupId);

    // Removes both the rows where the group is a child and, below, the rows where it is a parent,
    // so no row points to a deleted group.
    delete(hierachyPattern, conn);

    // delete parent mappings for the given user group ID
    hierachyPattern = new GenGrpHierarchy();
    hierachyPattern.setParentGenUsrGrpId(genericUserGroupId);

    delete(hierachyPattern, conn);
  }

  /**
   * Synchronizes table GenGrpHierarchy with the workflow preset groups: deletes the existing
   * entries and inserts the missing mappings.
   * @param conn
   * @throws SQLException
   * @throws SecSignerException
   */
  public void syncPresetGroups(Connection conn) throws SQLException, SecSignerException
  {  
    // load all of db table GenGrpHierarchy
    List<GenGrpHierarchy> allGenHierarchy = readAllBos(conn);
    // get all preset groups from table WflPresetGrps
    WorkflowPresetGroupDao wflPresGrpService = new WorkflowPresetGroupDao(context, session);
    List<WflPresetGrps> allPresGrps = wflPresGrpService.readAllBos(conn);
    
    if(CollectionUtils.isEmpty(allGenHierarchy) && CollectionUtils.isEmpty(allPresGrps))
    {
      return;
    }
    
    if(CollectionUtils.isEmpty(allGenHierarchy) && CollectionUtils.isNotEmpty(allPresGrps))
    {
      insertMissingMappings(allPresGrps, conn);
      return;
    }
    
    if(CollectionUtils.isNotEmpty(allGenHierarchy) && CollectionUtils.isEmpty(allPresGrps))
    {
      deleteMappings(allGenHierarchy, conn);
      return;
    }
    
    // A full rebuild: all existing mappings are deleted and then built again from the preset
    // groups.
    deleteMappings(allGenHierarchy, conn);
    
    insertMissingMappings(allPresGrps, conn);
  }

  /**
   * Inserts a GenGrpHierarchy entry for each preset group whose generic user group differs
   * from the generic user group of the preset's product.
   * @param list
   * @param conn
   * @throws SecSignerException
   * @throws SQLException
   */
  private final void insertMissingMappings(List<WflPresetGrps> list, Connection conn)
      throws SecSignerException,
      SQLException
  {
    WorkflowPresetService service = new WorkflowPresetService(context, session);
    UserGroupDao userGrpDao = new UserGroupDao(context, session);
    GenericUserGroupRepository grpRepo = new GenericUserGroupRepository(context, session);
    // A HashSet drops duplicates only if GenGrpHierarchy defines equals and hashCode; otherwise
    // every new object counts as distinct.
    Set<BusinessObject> objSet = new HashSet<BusinessObject>();

    Long userId = getSessionOrgId();
    
    for(WflPresetGrps presetGrp: list)
    {
      WorkflowPreset preset = service.findPresetById(presetGrp.getWorkflowPresetId(), userId, conn);
      if(preset == null)
      {
        continue;
      }
      
      Product pro = resolvePresetTarget(preset);
      if(pro == null)
      {
        continue;
      }

      Long userGrpId = userGrpDao.findIdByName(pro.getUserGroupName(), preset.getOrgId(), conn);
      // genUsrGr is used without a null check, so a missing group throws a NullPointerException.
      GenericUserGroup genUsrGr = grpRepo.findGroup(Long.valueOf(1), userGrpId, preset.getOrgId(), conn);
      if(!SoapUtils.equalsNullSafe(presetGrp.getGenericUserGroupId(), genUsrGr.getGenericUserGroupId()))
      {
        GenGrpHierarchy newObj = new GenGrpHierarchy();
        newObj.setGenericUserGroupId(presetGrp.getGenericUserGroupId());
        newObj.setParentGenUsrGrpId(genUsrGr.getGenericUserGroupId());
        Logger.logInfo("Insert " + newObj + " entry into GenGrpHierarchy.");
        objSet.add(newObj);
      }
    }
    
    if(CollectionUtils.isNotEmpty(objSet))
    {
      try
      {
        saveAll(new ArrayList<BusinessObject>(objSet), conn);
        // Clears the cached group hierarchy of the org so the new hierarchy is seen; this happens
        // only when something was inserted.
        context.getDirectoryServiceManager(getSessionOrgId()).clearCaches();
      }
      catch (BoException e)
      {
        throw new SecSignerException("Cannot insert entry into GenGrpHierarchy: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Delete all mappings of the user groups of the given mappings.
   * @param allGenHierarchy
   * @param conn
   * @throws SecSignerException
   * @throws SQLException
   */
  private final void deleteMappings(List<GenGrpHierarchy> allGenHierarchy, Connection conn)
      throws SecSignerException,
      SQLException
  {
    // Deletes by child group, which removes every mapping of those groups, including ones that
    // were not loaded.
    Set<Long> userGrps = allGenHierarchy.stream().map(GenGrpHierarchy::getGenericUserGroupId).collect(Collectors.toSet());
    
    GenGrpHierarchy where = new GenGrpHierarchy();
    try
    {
      where.addCondition("genericUserGrpId", 12, userGrps);
      long deletedEntries = delete(where, conn);
      Logger.logInfo("Deleted " + deletedEntries + " entries from GenGrpHierarchy.");
      context.getDirectoryServiceManager(getSessionOrgId()).clearCaches();
    }
    catch(BoException bx)
    {
      throw new SecSignerException("Cannot delete entries in GenGrpHierarchy: " + bx.getMessage(), bx);
    }
  }

  /**
   * Returns the product of the allowed action type for a direct signature preset,
   * else the signature portal user preset.
   * @param presetFromDb
   * @return
   */
  public static Product resolvePresetTarget(WorkflowPreset presetFromDb)
  {
    if(presetFromDb != null 
      && SoapUtils.isExactlyTrue(presetFromDb.getDirectSignature()) 
      && (presetFromDb.getAllowedActTypeId() != null))
    {
      // May return null if no product matches; callers skip such presets.
      return Product.findByMethod(WorkflActionTypeDao.getClassName(presetFromDb.getAllowedActTypeId().intValue()));
    }
    else
    {
      // A null preset also falls back to this default.
      return new SignaturePortalUserPreset();
    }
  }
}
