/*
 * Looks up certificate service managers by ID or by organisation, and updates them. findByOrgId
 * also loads each manager's sign unit through a SoftSignUnitDao built from this DAO's context and
 * session, on the same connection the caller passed in.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertServiceMgr;

public class CertServiceMgrDao
extends BaseDao <CertServiceMgr> {

	
	public CertServiceMgrDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	public CertServiceMgr findServiceMgr(Long serviceMgrId, Connection con)
	throws SQLException, SecSignerException {
		return getById(serviceMgrId, con);
	}
	
	
	/**
	 * With onlyActive false the active flag stays unset and does not filter, so active and
	 * inactive managers are both returned.
	 */
	public List<CertServiceMgr> findServiceMgrsByOrg(Long orgId, boolean onlyActive, Connection con)
	throws SQLException {
		CertServiceMgr condition = new CertServiceMgr();
		condition.setOrgId(orgId);
		if (onlyActive) {
			condition.setActive(true);
		}
		return findByExample(condition, con);
	}

	
	/**
	 * The managers of an organisation as findServiceMgrsByOrg finds them, each with its sign unit.
	 */
	public List<CertServiceMgr> findByOrgId(Long orgId, boolean onlyActive, Connection con)
	throws SQLException, SecSignerException {
		List<CertServiceMgr> found = findServiceMgrsByOrg(orgId, onlyActive, con);
		SoftSignUnitDao unitDao = new SoftSignUnitDao(context, session);
		// Managers without a sign unit ID are left without a sign unit. The list is filled in
		// place and returned.
		for (CertServiceMgr csm : found) {
			if (csm.getSignUnitId() != null) {
				csm.setSignUnit(unitDao.findById(csm.getSignUnitId(), con));
			}
		}
		return found;
	}

	/** Writes the set attributes of values to the managers that match where. */
	public long updateServiceMgr(CertServiceMgr values, CertServiceMgr where, Connection con)
	throws SQLException, ServiceException, DatabaseException {
		return updateBo(values, where, con);
	}

	@Override
	protected CertServiceMgr createBo() {
		return new CertServiceMgr();
	}
	
}
