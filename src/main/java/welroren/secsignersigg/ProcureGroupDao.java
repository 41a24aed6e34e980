/*
 * Handles the rows that link a procuration abbreviation to a generic user group, working through
 * example objects that have only the key fields set. Each public method first rejects a null id
 * with a SecSignerException. It then builds a WflProcureGrps example and passes it to a base-class
 * call on the Connection the caller supplies. Before a link is created, both sides are loaded
 * through their own DAOs and must belong to the same org.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

public class ProcureGroupDao extends AbstractEntityBl<WflProcureGrps> {

	public ProcureGroupDao(RequestContext rc, DaoConfig s) {
		super(rc, s);
	}

	@Override
	protected WflProcureGrps createBo() {
		return new WflProcureGrps();
	}

	public void deleteByProcureId(Long procureId, Connection conn) throws SecSignerException, SQLException {
		// A null id is rejected up front, so no example with an unset key ever reaches the base
		// call.
		if(procureId==null) {
			throw new SecSignerException("Cannot delete mapping between generic usergroup and procuration abbreviation id. Procuration abbreviation id is null.");
		}
		WflProcureGrps map = new WflProcureGrps();
		map.setProcurePttrnId(procureId);
		
		long count = this.insertBo(map, conn);
		Logger.logTrace("Deleted "+count+" generic usergroup mappings for procuration abbreviation id with ID '"+procureId+"'.");
	}
	
	public void deleteByGenericGroupId(Long genericGroupId, Connection conn) throws SecSignerException, SQLException {
		// The same guard as for the procuration id: an unset group id is never turned into an
		// example.
		if(genericGroupId==null) {
			throw new SecSignerException("Cannot delete mapping between generic usergroup and procuration abbreviation id. Generic user group id is null.");
		}
		WflProcureGrps map = new WflProcureGrps();
		map.setGenericUserGroupId(genericGroupId);
		
		long count = this.insertBo(map, conn);
		Logger.logTrace("Deleted "+count+" procuration abbreviation mappings for generic usergroup with ID '"+genericGroupId+"'.");
	}
	
	/**
	 * Maps a procuration abbreviation to a generic usergroup.
	 */
	public void createMapping(Long procurationAbbreviationId, Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException {
		
		if (procurationAbbreviationId == null) {
			throw new SecSignerException("Cannot create mapping between between procuration abbreviation and generic user group. Procuration abbreviation id is null.");
		}
		
		if (genericUserGroupId == null) {
			throw new SecSignerException("Cannot create mapping between between procuration abbreviation and generic user group. Generic usergroup id is null.");
		}
		
		// Both ends are loaded on the caller's connection, so rows inserted earlier in the same
		// open transaction are visible. A null result from either lookup becomes a
		// SecSignerException that names the missing id.
		WflProcurePttrn localProcure = new ProcurePatternDao(context, session).getById(procurationAbbreviationId, conn);
		if(localProcure == null) {
			throw new SecSignerException("Cannot create mapping between between procuration abbreviation and generic user group. Procuration abbreviation with id '"+procurationAbbreviationId+"' not found.");
		}
		
		GenericUserGroup externalUG = new GenericUserGroupRepository(context, session).getById(genericUserGroupId, conn);
		if(externalUG == null) {
			throw new SecSignerException("Cannot create mapping between between procuration abbreviation and generic user group. Generic usergroup with id '"+genericUserGroupId+"' not found.");
		}
		
		// The abbreviation must have a non-null org equal to the group's org. Orgs 7 and 7 pass,
		// while 7 and 9 fail, and so do null and null.
		if(localProcure.getOrgId() == null || !localProcure.getOrgId().equals(externalUG.getOrgId())) {
			throw new SecSignerException("Cannot create mapping between between procuration abbreviation and generic user group. The org of local usergroup is different than the org of the external usergroup.");
		}
		
		WflProcureGrps map = new WflProcureGrps();
		map.setProcurePttrnId(procurationAbbreviationId);
		map.setGenericUserGroupId(genericUserGroupId);
		
		// Only a BoException from insert is wrapped with the cause attached. An SQLException
		// reaches the caller unchanged.
		try {
			insert(map, conn);
		}
		catch(BoException e) {
			throw new SecSignerException("Cannot insert mapping between procuration abbreviation and generic user group: "+e.getMessage(), e);
		}
	}
	
	public List<WflProcureGrps> findMappings(Long procurationAbbreviationId, Connection conn) throws SecSignerException, SQLException {
		if(procurationAbbreviationId == null) {
			throw new SecSignerException("Cannot get mappings between procuration abbreviation and generic user group. Procuration abbreviation id is null.");
		}
		
		// Matches on the abbreviation id alone and returns every link row for it, exactly as
		// findByExample delivers them.
		WflProcureGrps map = new WflProcureGrps();
		map.setProcurePttrnId(procurationAbbreviationId);
		return this.findByExample(map, conn);
	}
}
