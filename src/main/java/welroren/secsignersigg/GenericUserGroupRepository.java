/*
 * Maps generic user groups onto the groups they stand for and keeps their dependent data in step.
 * A generic group points at a local user group (type id 1) or, for other types, an external group,
 * within one org. Lookups build an example GenericUserGroup and pass it to the inherited
 * findByExample, using addCondition for id lists. findOrCreateGroup and the delete methods call
 * findGroup first to resolve a reference id. deleteGroup clears the dependent tables before it
 * removes the group row and rebuilds the directory group hierarchy. Callers pass the Connection,
 * so transaction scope is theirs.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;

public class GenericUserGroupRepository extends BaseDao<GenericUserGroup>
{
	public GenericUserGroupRepository(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected GenericUserGroup createBo()
	{
		return new GenericUserGroup();
	}
	
	/**
	 * Type-one groups are checked through UserRoleDao by user id. Other types load the external
	 * group and check membership by user name, but only when the external group's org matches
	 * orgId. Every failure inside the try, including that org mismatch, reaches the catch. There
	 * it is logged, then either rethrown wrapped when throwOnError is true, or logged as a warning
	 * and answered with false.
	 */
	@Deprecated
	public boolean isMember(SecSignID pid, GenericUserGroup group, Long orgId, Connection conn, boolean throwOnError) throws SecSignerException {
			try
			{
				if (group.isTypeOne())
				{
					UserRoleDao userRoleDao = new UserRoleDao(context, session);
					return userRoleDao.isMember(pid.getUserIdId(), group.getReferenceId(), conn);
				}
				else
				{
					ExtUserGroupService service = new ExtUserGroupService(context, session);
					ExtUserGroup extGroup = service.getById(group.getReferenceId(), conn);
					
					// equals is called on the stored org id, so a null orgId argument counts as a
					// mismatch.
					if (!extGroup.getOrgId().equals(orgId))
						throw new SecSignerException("Cannot check if user is member of external group. Org ID is different.");
					
					return service.checkMembership(pid.getUserName(), extGroup, orgId, conn);
				}
			}
			catch (Exception e)
			{
				String message = "Could not check if user is member of group '" + group + "': " + e.getMessage();
				Logger.logException(e);
				if (throwOnError) throw new SecSignerException(message, e);
				else Logger.logWarning(message);
				return false;
			}
	}
	
	/**
	 * Queries by example on type, reference id and org id together. Returns null when nothing
	 * matches. When several rows match, a warning is logged and the first row from findByExample
	 * is returned, so callers get a single group even if duplicates exist.
	 */
	public GenericUserGroup findGroup(Long groupTypeId, Long referenceId, Long orgId, Connection conn) throws SecSignerException {
	    
	    GenericUserGroup genericUserGroup = new GenericUserGroup();
		genericUserGroup.setGenUserGroupTypeId(groupTypeId);
		genericUserGroup.setReferenceId(referenceId);
		genericUserGroup.setOrgId(orgId);
		List<GenericUserGroup> groups;
	    try {
			groups = findByExample(genericUserGroup, conn);
		} catch (SQLException e) {
		    throw new SecSignerException("Error while fetching/creating underlying GenericUserGroup for "+this, e); 
		}
	    
	    if (CollectionUtils.isEmpty(groups))
	        return null;
	    
	    if (groups.size()>1)
	        Logger.logWarning("More than one generic user group was found which references this the group: "+referenceId+" with type: "+groupTypeId);
		    
	    return groups.get(0);
	}
	
	/**
	 * Returns the existing group for this type, reference and org, or saves a new one. name is
	 * used only on creation; an existing group keeps its stored name.
	 */
	public GenericUserGroup findOrCreateGroup(Long groupTypeId, Long referenceId, String name, Long orgId, Connection conn) throws SecSignerException, SQLException, LengthLimitException, BoException {
		GenericUserGroup group = findGroup(groupTypeId, referenceId, orgId, conn);
	    if (group==null) {
			group = new GenericUserGroup();
			group.setOrgId(orgId);
			group.setName(name);
			group.setGenUserGroupTypeId(groupTypeId);
			group.setReferenceId(referenceId);
			save(group, conn);
	    }
	    
	    return group;
	}

	public GenericUserGroup lookupGroup(Long groupTypeId, Long referenceId, Long orgId, Connection conn) throws SecSignerException 
    {
        return findGroup(groupTypeId, referenceId, orgId, conn);
    }

	
	/**
	 * For type-one groups the reference id is read as a UserGroup id; any other type is read as an
	 * external group id. The result comes back as the shared BusinessObject type, so callers that
	 * need specifics must cast.
	 */
	public BusinessObject getReferencedGroup(GenericUserGroup genericUserGroup, Connection conn) throws SQLException, SecSignerException {
	    BusinessObject referencedGroup;

	    if(genericUserGroup.isTypeOne()) {
	    	UserGroupDao userGroupDao = new UserGroupDao(context, session);
	        referencedGroup = userGroupDao.getById(genericUserGroup.getReferenceId(), conn);
	    }
	    else {
			ExtUserGroupService service = new ExtUserGroupService(context, session);
	    	referencedGroup = service.getById(genericUserGroup.getReferenceId(), conn);
	    }
	    
	    return referencedGroup;
    }
	

	/**
	 * Loads the generic group by its own id, then resolves it through the overload above.
	 */
	public BusinessObject getReferencedGroup(Long genericUserGroupId, Connection conn) throws SQLException, SecSignerException {
	    GenericUserGroup genericUserGroup = getById(genericUserGroupId, conn);
	    return getReferencedGroup(genericUserGroup, conn);
	}
	
	/**
	 * Wraps one local user group id in a one-element list; the rules of findByReferenceIds apply.
	 */
	public List<GenericUserGroup> findByReferenceId(Long userGroupId, Long orgId, Connection conn) throws SQLException, SecSignerException {
        return findByReferenceIds(CollectionUtils.listOf(userGroupId), orgId, conn);
    }
	
	/**
	 * Finds type-one generic groups in orgId whose reference id is in userGroupIds. A null orgId
	 * throws before anything else, and an empty list returns an empty list without a query. One id
	 * is set as a plain referenceId field; two or more go through addCondition as a list
	 * condition, and its BoException is wrapped in SecSignerException.
	 */
	@NotNull
    public List<GenericUserGroup> findByReferenceIds(List<Long> userGroupIds, Long orgId, Connection conn) throws SQLException, SecSignerException {

		if (orgId == null)
			throw new SecSignerException("Cannot find user groups by user group id list. OrgId is null.");
		
	    if (CollectionUtils.isEmpty(userGroupIds))
	        return Collections.emptyList();
	    
	    final GenericUserGroup genericUserGroup = new GenericUserGroup();
	    genericUserGroup.setGenUserGroupTypeId(1L);
	    genericUserGroup.setOrgId(orgId);
	    
	    if (CollectionUtils.size(userGroupIds) == 1) 
	    	genericUserGroup.setReferenceId(userGroupIds.get(0));
	    else
		    try
			{
				genericUserGroup.addCondition("referenceId", Types.VARCHAR, userGroupIds);
			}
			catch (BoException ex)
			{
				throw new SecSignerException("Cannot set pattern condition for referenceId in table GenericUserGroup: " + ex.getMessage(), ex);
			}
	    
	    return findByExample(genericUserGroup, conn);
	}
	
	/**
	 * Login-type groups are matched by a fixed name for each login type id from 1 to 7 within
	 * orgId. An id outside 1..7 leaves the name unset, so the example carries only orgId.
	 * loginTypeId must not be null, because it is unboxed for the switch.
	 */
	@NotNull
	public List<GenericUserGroup> findByLoginType(Long loginTypeId, Long orgId, Connection conn) throws SQLException
	{
		
		final GenericUserGroup genericUserGroup = new GenericUserGroup();
		genericUserGroup.setOrgId(orgId);
		switch(loginTypeId.intValue())
		{
			case 1 : {
				genericUserGroup.setName("Login with AccessPass");
				break;
			}
				case 2 : {
					genericUserGroup.setName("Login with Password");
					break;
				}
				case 3 : {
					genericUserGroup.setName("Login with Password and AccessPass");
					break;
				}
				case 4 : {
					genericUserGroup.setName("Login with Password and MailOtp");
					break;
				}
				case 5 : {
					genericUserGroup.setName("Login with Password and TOTP");
					break;
				}
				case 6 : {
					genericUserGroup.setName("Login with Password and Fido");
					break;
				}
				case 7 : {
					genericUserGroup.setName("Login with Fido");
					break;
				}
			}
		return findByExample(genericUserGroup, conn);
	}

	/**
	 * A null id throws before anything is deleted. Rows in every dependent table below are removed
	 * first and the generic group row last, so none of those tables is left holding the id of a
	 * removed group.
	 */
	public void deleteGroup(Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
        if(genericUserGroupId == null)
        	throw new SecSignerException("Cannot delete generic usergroup. Generic usergroup id is null.");
        
        //Delete all entries from task : ProcureGroup
		ProcureGroupDao procureGroupDao = new ProcureGroupDao(context, session);
		procureGroupDao.deleteByGenericGroupId(genericUserGroupId, conn);
		
		WflContextGrpsDao wflContextGrpsDao = new WflContextGrpsDao(context, session);
		wflContextGrpsDao.deleteByGroupId(genericUserGroupId, conn);
		
		EMailGroupUserGrpsManager eMailGroupUserGrpsManager = new EMailGroupUserGrpsManager(context, session);
		eMailGroupUserGrpsManager.deleteByGenericUserGroupId(genericUserGroupId, conn);
    
		//Delete from WorkflPresetGrp
		WorkflowPresetGroupDao workflPresetGrpDao = new WorkflowPresetGroupDao(context, session);  
		workflPresetGrpDao.deleteMapping(genericUserGroupId, conn);
		
		//Delete from WorkflAccess
		WorkflAccess workflAccess = new WorkflAccess();
		workflAccess.setUserId(genericUserGroupId);
		WorkflAccessDao workflAccessDao = new WorkflAccessDao(context, session);
		workflAccessDao.delete(workflAccess, conn);
		
		//Delete from WorkflAdmin
		WorkflAdmin workflAdmin = new WorkflAdmin();
		workflAdmin.setUserId(genericUserGroupId);
		WorkflAdminDao workflAdminDao = new WorkflAdminDao(context, session);
		workflAdminDao.delete(workflAdmin, conn);
	
		GenGrpHierarchyDao genGrpHierarchyDao = new GenGrpHierarchyDao(context, session);
		genGrpHierarchyDao.deleteMappingsForGroup(genericUserGroupId, conn);
		
		GroupTemplateGenericUserGroupDao groupTemplateGenericUserGroupDao = new GroupTemplateGenericUserGroupDao(context, session);
		groupTemplateGenericUserGroupDao.deleteByGenericUserGroupId(genericUserGroupId, conn);
		
		//Delete all entries from task : GenericUserGroup
		GenericUserGroup genericUserGroup = new GenericUserGroup();
		genericUserGroup.setId(genericUserGroupId);
		// Deleted by example with only the id set.
		deleteByBo(genericUserGroup, conn);
		
		// Runs after the row delete so the rebuilt hierarchy no longer includes this group; it
		// uses the session's org rather than an org from the caller.
		DirectoryServiceManager manager = context.getDirectoryServiceManager(getSessionOrgId());
		manager.rebuildGroupHierarchy(conn, true);
	}
	
    /**
     * Resolves the type-one generic group for a local user group id and deletes it with its
     * dependents. If no generic group references the id, nothing happens.
     */
    public void deleteLocalGroup(Long userGroupId, Long orgId, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
       if(userGroupId == null)
          throw new SecSignerException("Cannot delete generic usergroup. Local usergroup id is null.");
       
       GenericUserGroup genericUserGroup = findGroup(1L, userGroupId, orgId, conn);
       if(genericUserGroup != null)
       {
    	   deleteGroup(genericUserGroup.getId(), conn);
       }
    }

    /**
     * Same as deleteLocalGroup, but with type id 2 for an external group id.
     */
    public void deleteExternalGroup(Long extOrgGroupId, Long orgId, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
    	if(extOrgGroupId == null)
    		throw new SecSignerException("Cannot delete generic usergroup. External usergroup id is null."); 
    				
    	GenericUserGroup genericUserGroup = findGroup(2L, extOrgGroupId, orgId, conn);
    	if(genericUserGroup != null)
        {
     	    deleteGroup(genericUserGroup.getId(), conn);
        }
    }

    /**
     * Throws on a null id and when no referenced group is found, so a missing group never comes
     * back as null.
     */
    public String getReferencedGroupName(Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException {
        if(genericUserGroupId == null)
        	throw new SecSignerException("Cannot get name of referenced usergroup. Generic usergroup id is null.");
        
    	BusinessObject refObj = getReferencedGroup(genericUserGroupId, conn);
        if (refObj == null)
        	throw new SecSignerException("Did not find referenced group of generic usergroup with ID '" + genericUserGroupId + "'.");
        
        return refObj.getName();
    }
	
    /**
     * Returns all User Groups belonging to the list of Generic User Groups
     * 
     * @param genericUserGroupIds List of Generic User Group IDs
     * @param orgId The Org ID
     * @param conn The database connection
     * @return The list of UserGroups
     * @throws SecSignerException Will be thrown on failure
     * @throws SQLException Will be thrown on failure
     */
    public List<UserGroup> findUserGroups(List<Long> genericUserGroupIds, Long orgId, Connection conn) throws SecSignerException, SQLException {
        
        // An empty list returns without querying.
        if (CollectionUtils.isEmpty(genericUserGroupIds))
            return Collections.emptyList();

        final GenericUserGroup genericUserGroup = new GenericUserGroup();
        genericUserGroup.setGenUserGroupTypeId(1L);
        genericUserGroup.setOrgId(orgId);

        // First query: type-one generic groups in orgId whose id is in the list; ids of other
        // types are dropped by the type filter.
        try {
            genericUserGroup.addCondition("genericUserGroupId", Types.VARCHAR, genericUserGroupIds);
        } catch (BoException ex) {
            throw new SecSignerException("Cannot set pattern condition for genericUserGroupId in table GenericUserGroup: " + ex.getMessage(), ex);
        }

        List<GenericUserGroup> genericUserGroups = findByExample(genericUserGroup, conn);
        if (genericUserGroups.isEmpty())
            return Collections.emptyList();

        // Reference ids are deduplicated before the second query. For example, generic groups 10
        // and 11 that both point at user group 5 yield [5], so that UserGroup is fetched once.
        List<Long> userGroupIds = genericUserGroups.stream().map(GenericUserGroup::getReferenceId).distinct().collect(Collectors.toList());
        UserGroupDao userGroupDao = new UserGroupDao(context, session);
        UserGroup userGroup = new UserGroup();
        userGroup.setOrgId(orgId);
        try {
            userGroup.addCondition("userGroupId", Types.VARCHAR, userGroupIds);
        } catch (BoException ex) {
            throw new SecSignerException("Cannot set pattern condition for userGroupId in table UserGroup: " + ex.getMessage(), ex);
        }

        return userGroupDao.findByExample(userGroup, conn);
    }
	
	/**
	 * This override and the two below pass straight through to BaseDao.
	 */
	@Override
	public void save(BusinessObject bo, Connection conn) throws BoException, LengthLimitException, SecSignerException, SQLException
	{
		super.save(bo, conn);
	}
	
	@Override
	public long update(BusinessObject cond, BusinessObject bo, Connection conn) throws SecSignerException, SQLException, BoException, LengthLimitException
	{
		return super.update(cond, bo, conn);
	}
	
	@Override
	public void deleteByBo(BusinessObject bo, Connection conn) throws LengthLimitException, SecSignerException, SQLException
	{
		super.deleteByBo(bo, conn);
	}
}
