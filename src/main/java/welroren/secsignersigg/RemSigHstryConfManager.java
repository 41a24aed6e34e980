/*
 * Loads the single remote-signature-history config of an org, optionally falling back to a built
 * default that is not stored. It also starts or stops the org's history deletion schedule
 * according to that config's deleteAfterDays. findByOrgId always asks for the default, so
 * updateScheduleState always has a config to read. Save goes through saveBoFlagged with
 * ignoreError false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;

public class RemSigHstryConfManager extends BaseDao<RemSigHstryConf> {

	public RemSigHstryConfManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected RemSigHstryConf createBo() {
		return new RemSigHstryConf();
	}

	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException {

		saveBoFlagged(bo, conn, /* ignoreError */ false);
	}

	public RemSigHstryConf findByOrgId(Long orgId, Connection dbConn) throws SecSignerException, SQLException {

		return findByOrgIdWithDefault(orgId, /*useDefault*/ true, dbConn);
	}

	/**
	 * A null orgId throws. No row gives the unsaved default, or null when useDefault is false.
	 * More than one row throws, naming the count.
	 */
	public RemSigHstryConf findByOrgIdWithDefault(Long orgId, boolean useDefault, Connection dbConn) throws SecSignerException, SQLException {

		if (orgId == null)
			throw new SecSignerException("Cannot get remote signature history configuration for an orgid. OrgID is null!");

		RemSigHstryConf crit = new RemSigHstryConf();
		crit.setOrgId(orgId);
		List<RemSigHstryConf> rows = findByExample(crit, dbConn);

		if (rows.isEmpty()) {
			if (useDefault) {
				Logger.logTrace("Did not find an entry in database table RemSigHstryConf for orgid '" + orgId + "'. Using default remote signature history config.");
				return createDefault(orgId);
			}
			Logger.logTrace("Did not find an entry in database table RemSigHstryConf for orgid '" + orgId + "'.");
			return null;
		} else if (rows.size() != 1) {
			throw new SecSignerException("Found " + rows.size() + " entries in database table RemSigHstryConf for orgid '" + orgId + "'. Must be exactly 1.");
		}

		return rows.get(0);
	}

	/**
	 * Builds the config in memory only, with no database access. History is on, every user and
	 * request field is logged, and deletion is off.
	 */
	public static RemSigHstryConf createDefault(Long orgId) {

		RemSigHstryConf result = new RemSigHstryConf();

		result.setOrgId(orgId);

		result.setEnableRemSigHstry(Boolean.TRUE);
		// 0 days means updateScheduleState stops the deletion schedule, since only values above 0
		// start it.
		result.setDeleteAfterDays(0); // Never
		result.setLogUserName(Boolean.TRUE);
		result.setLogUserFirstName(Boolean.TRUE);
		result.setLogUserLastName(Boolean.TRUE);
		result.setLogUserEmailAddr(Boolean.TRUE);
		result.setLogUserDepartment(Boolean.TRUE);
		result.setLogBrowserIpAddr(Boolean.TRUE);
		result.setLogBrwsrUserAgent(Boolean.TRUE);
		result.setLogDocumentName(Boolean.TRUE);
		result.setLogSignatureType(Boolean.TRUE);
		result.setLogMobilePhoneNr(Boolean.TRUE);
		// The pattern ends in an XXX zone offset, so times print with an offset such as +01:00, or
		// Z for UTC.
		result.setUiDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"); // ISO 8601 format
		result.setExportDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"); // ISO 8601 format

		return result;
	}

	public void updateScheduleState(Long orgId, Connection connection) throws SecSignerException, SQLException {

		if(orgId == null)
			throw new SecSignerException("Cannot check whether schedules must be started or stopped. OrgId is null.");

		// findByOrgId falls back to the default, so this is a stored row or the default, never
		// null.
		RemSigHstryConf signHistoryConfig = findByOrgId(orgId, connection);

		OrgScheduleDao schedMgr = new OrgScheduleDao(context, session);
		// The schedule is found by the name of the deletion task for this org. Without such a
		// schedule, nothing is started or stopped.
		OrgSchedule delRemSignHstry = schedMgr.getScheduleByProcess(new RemoteSignatureHistoryDeletionTask().getName(), orgId, connection);
		if(delRemSignHstry != null){
			// For example, 30 days starts the schedule, while 0 or null stops it.
			if(signHistoryConfig.getDeleteAfterDays() != null && signHistoryConfig.getDeleteAfterDays().intValue() > 0)
				schedMgr.startSchedule(delRemSignHstry.getId(), orgId, connection);
			else
				schedMgr.stopSchedule(delRemSignHstry.getId(), orgId, connection);
		}
		// Runs whether or not a deletion schedule was found.
		DefaultOrgSchedule.propagateOrgId(orgId, context);
	}
}
