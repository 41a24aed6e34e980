/*
 * Links workflow presets to generic user groups. createMapping rejects null ids and loads the
 * preset and the group on the caller's connection. It requires their orgs to match and skips the
 * insert when the same pair is already counted. Otherwise it inserts through the overridden
 * insert, which saves with the flag set to false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * SecSigner specific business logic for WflPresetGrps
 *
 */
public class WorkflowPresetGroupDao extends BaseDao<WflPresetGrps> {

	public WorkflowPresetGroupDao(RequestContext rc, DaoConfig s) {
		super(rc, s);
	}

	@Override
	protected WflPresetGrps createBo() {
		return new WflPresetGrps();
	}
	
	/**
	 * Every insert on this DAO, including the one in createMapping, goes through saveBoFlagged
	 * with the flag set to false.
	 */
	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		super.saveBoFlagged(bo, conn, false);
	}
	
	/**
	 * Maps a workflow preset to a generic usergroup.
	 */
	public void createMapping(Long workflowPresetId, Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException {
		
		if (workflowPresetId == null) {
			throw new SecSignerException("Cannot create mapping between between workflow preset and generic usergroup. Procuration abbreviation id is null.");
		}
		
		if (genericUserGroupId == null) {
			throw new SecSignerException("Cannot create mapping between between workflow preset and generic usergroup. Generic usergroup id is null.");
		}
		
		// A null result from either lookup becomes a SecSignerException that names the missing id.
		WorkflowPreset localProcure = new WorkflowPresetService(context, session).getById(workflowPresetId, conn);
		if(localProcure == null) {
			throw new SecSignerException("Cannot create mapping between between workflow preset and generic usergroup. Procuration abbreviation with id '"+workflowPresetId+"' not found.");
		}
		
		GenericUserGroup externalUG = new GenericUserGroupRepository(context, session).getById(genericUserGroupId, conn);
		if(externalUG == null) {
			throw new SecSignerException("Cannot create mapping between between workflow preset and generic usergroup. Generic usergroup with id '"+genericUserGroupId+"' not found.");
		}
		
		// A preset with no org fails even when the group has none as well. Preset org 4 and group
		// org 4 pass, while 4 and 6 fail.
		if(localProcure.getOrgId() == null || !localProcure.getOrgId().equals(externalUG.getOrgId())) {
			throw new SecSignerException("Cannot create mapping between between workflow preset and generic usergroup. The org of local usergroup is different than the org of the external usergroup.");
		}
		
		WflPresetGrps presetGrps = new WflPresetGrps();
		presetGrps.setWorkflowPresetId(workflowPresetId);
		presetGrps.setGenericUserGroupId(genericUserGroupId);
		// Counting the exact preset-and-group pair first makes repeated calls harmless: a second
		// call with the same two ids returns without inserting.
		long count = this.countBo(presetGrps, conn);
		if(count>0) {
			return;
		}
		
		// Only a BoException from insert is wrapped. An SQLException reaches the caller unchanged.
		try {
			insert(presetGrps, conn);
		}
		catch(BoException e) {
			throw new SecSignerException("Cannot insert mapping between workflow preset and generic usergroup: "+e.getMessage(), e);
		}
	}
	
	public void deleteMapping(Long genericUserGroupsId, Connection conn) throws SecSignerException, SQLException {
		// A null group id throws before any example is built.
		if(genericUserGroupsId == null) {
			throw new SecSignerException("Cannot delete generic user group mapping. Generic UserGroups ID is null.");
		}
		WflPresetGrps wpg = new WflPresetGrps();
		wpg.setGenericUserGroupId(genericUserGroupsId);
		this.insertBo(wpg, conn);
	}
}
