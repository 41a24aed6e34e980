/*
 * Data access for mappings between registration authorities and user groups, built on BaseDao with
 * RegAuthForUsrGrp as its business object. Inserts are delegated to saveBoFlagged with the flag
 * false. getMappedGenericUserGroups builds example objects as query conditions and runs them
 * through a GenericUserGroupRepository.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Manager class for registration authorities mapped to user groups
 */
public class RegAuthUserGroupManager extends BaseDao<RegAuthForUsrGrp> {
	public RegAuthUserGroupManager(RequestContext context, DaoConfig secAsThread) {
		super(context, secAsThread);
	}

	@Override
	protected RegAuthForUsrGrp createBo() {
		return new RegAuthForUsrGrp();
	}

	@Override
	public void insert(BusinessObject reg, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(reg, connection, false);
	}

	/**
	 * Returns the generic user groups of the given organisation that are mapped to the given
	 * registration authority.
	 */
	public List<GenericUserGroup> getMappedGenericUserGroups(Long registAuthId, Long orgId, Connection connection) throws SecSignerException, SQLException {
		// Both ids are required; each null is rejected with its own message before any condition
		// is built.
		if (orgId == null) {
			throw new SecSignerException("Cannot get generic mapped user groups since orgId is null.");
		}

		if (registAuthId == null) {
			throw new SecSignerException("Cannot get generic mapped user groups since registAuthId is null.");
		}

		RegAuthForUsrGrp condition2 = new RegAuthForUsrGrp();
		condition2.setGenericUserGroupId(1L);

		// Mappings of this registration authority
		RegAuthForUsrGrp condition = new RegAuthForUsrGrp();
		condition.setRegistAuthId(registAuthId);

		condition.setName("RegAuthForUsrGrp");
		condition.remove(condition2);

		GenericUserGroup ugCond = new GenericUserGroup();
		ugCond.setOrgId(orgId);

		// The mapping condition is linked to the user-group example through its genericUserGroupId
		// field. A BoException from that becomes a SecSignerException naming both ids.
		try {
			ugCond.addCondition("genericUserGroupId", 12, condition);
		} catch (BoException ex) {
			throw new SecSignerException("Cannot get mapped generic user groups for registration authority id '" + registAuthId + "' in org with ID '" + orgId + "': " + ex.getMessage() , ex);
		}

		// Runs the combined example with the given connection and returns the generic user groups
		// of orgId that match it.
		return new GenericUserGroupRepository(context, session).findByExample(ugCond, connection);
	}
}
