package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SoftSignUnitHist;

/**
 * Data access for the history of status changes of soft sign units (soft keys).
 */
public class SoftSignUnitHistStore extends BaseDao<SoftSignUnitHist> {

	public SoftSignUnitHistStore(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SoftSignUnitHist createBo() {
		return new SoftSignUnitHist();
	}

	/**
	 * Records a status change of a soft sign unit.
	 *
	 * @param revocReasonTypeId the revocation reason of a deactivation, or null
	 * @param description why the status changed
	 */
	public void saveHistory(Long softSignUnitId, Long orgId, Long triggerUserId, boolean active, Long revocReasonTypeId,
			String description, Connection con) throws ServiceException, SecSignerException, SQLException, BoException {
		SoftSignUnitHist entry = createBo();
		entry.setSoftSignUnitId(softSignUnitId);
		entry.setOrgId(orgId);
		entry.setTriggerUserId(triggerUserId);
		entry.setActive(Boolean.valueOf(active));
		entry.setRevocReasonTypeId(revocReasonTypeId);
		entry.setDescription(description);
		insert(entry, con);
	}
}
