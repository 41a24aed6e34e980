/*
 * Stores and reads, per organisation, one ActiveSoftSign row that names the sign unit ID used for
 * each signing purpose. saveSignUnits finds that row by org ID with findByExample, then updates it
 * in place or inserts a new one. findActiveSignUnits reads the row back, and when none exists it
 * returns an empty object that carries only the org ID. Both methods expect at most one row per
 * org and throw a SecSignerException when they find more.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.ActiveSoftSign;

public class ActiveSoftSignDao
extends BaseDao <ActiveSoftSign> {

	
	public ActiveSoftSignDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}
	
	
	/**
	 * Any of the six unit IDs may be null. A null is written into the row as it is and only skips
	 * its log line below. The org ID is required because it is the only key used to find the row.
	 */
	public void saveSignUnits(Long rootSignUnitId, Long crlSignUnitId, Long ocspSignUnitId, Long trustListSignUnitId,
			Long timestampSignUnitId, Long certExportSignUnitId, Long orgId, Connection con) throws SecSignerException, SQLException, BoException {
		
		if (null == orgId) {
			throw new SecSignerException("Cannot insert or update active sign unit list. Org ID is null.");
		}
		
		ActiveSoftSign activeSignUnits = new ActiveSoftSign();
		activeSignUnits.setOrgId(orgId);
		activeSignUnits.setRootSignUnit(rootSignUnitId);
		activeSignUnits.setCrlSignUnit(crlSignUnitId);
		activeSignUnits.setOcspSignUnit(ocspSignUnitId);
		activeSignUnits.setTrustListSignUnit(trustListSignUnitId);
		activeSignUnits.setTimestampSignUnit(timestampSignUnitId);
		activeSignUnits.setCertExportSignUnit(certExportSignUnitId);
		
		if (null != rootSignUnitId) {
			Logger.logVerbose("Selecting the SignUnit with ID " + rootSignUnitId
					+ " to sign the certificates of the OCSP signer, the CRL signer, and the timestamp signer.");
		}
		if (null != crlSignUnitId) {
			Logger.logVerbose("Selecting the SignUnit with ID " + crlSignUnitId + " to sign CRLs.");
		}
		if (null != ocspSignUnitId) {
			Logger.logVerbose("Selecting the SignUnit with ID " + ocspSignUnitId + " to sign OCSP responses.");
		}
		if (null != trustListSignUnitId) {
			Logger.logVerbose("Selecting the SignUnit with ID " + trustListSignUnitId + " to sign eIDAS Trusted Lists.");
		}
		if (null != timestampSignUnitId) {
			Logger.logVerbose("Selecting the SignUnit with ID " + timestampSignUnitId + " to sign timestamps.");
		}
		if (null != certExportSignUnitId) {
			Logger.logVerbose("Selecting the SignUnit with ID " + certExportSignUnitId + " to sign certificate and OCSP responses export ZIP files.");
		}
		
		ActiveSoftSign condition = new ActiveSoftSign();
		condition.setOrgId(orgId);
		
		// The probe carries only the org ID, so the lookup matches every row of that org.
		List<ActiveSoftSign> found = findByExample(condition, con);
		
		if (!found.isEmpty()) {
			// update the existing row
			ActiveSoftSign toUpdate = new ActiveSoftSign();
			toUpdate.setOrgId(orgId);
			// The new values come from activeSignUnits, and the where clause holds only the org
			// ID. If any count other than exactly one row changes, for example two rows for the
			// same org, it is turned into an exception.
			long n = updateBo(activeSignUnits, toUpdate, con);
			if (1 != n) {
				throw new SecSignerException("The update in table ActiveSoftSign has changed "
						+ n + " rows.");
			}
		}
		else {
			// create a new row
			activeSignUnits.setOrgId(orgId);
			Logger.logTrace("Creating the row in table ActiveSoftSign.");
			save(activeSignUnits, con);
		}
	}
	
	
	/**
	 * This never returns null. With no row, the result is a new object with only the org ID set,
	 * so every unit ID reads as null. Two or more rows throw instead of one being picked.
	 */
	public ActiveSoftSign findActiveSignUnits(Long orgId, Connection con)
			throws SecSignerException, SQLException {
		
		if (null == orgId) {
			throw new SecSignerException("Cannot got active signunits for org. Org ID is null.");
		}

		ActiveSoftSign condition = new ActiveSoftSign();
		condition.setOrgId(orgId);
		
		List<ActiveSoftSign> found = findByExample(condition, con);
		
		if (!found.isEmpty()) {
			if (1 == found.size()) {
				return found.get(0);
			}
			throw new SecSignerException("Found more than one row in table ActiveSoftSign to read.");
		}
		else {
			ActiveSoftSign res = new ActiveSoftSign();
			res.setOrgId(orgId);
			return res;
		}
		
	}

	
	@Override
	protected ActiveSoftSign createBo() {
		return new ActiveSoftSign();
	}

	
	@Override
	public void save(BusinessObject bo, Connection con)
	throws SecSignerException, SQLException, LengthLimitException {
		// The object's own attribute definitions serve as both attribute lists for saveBoWith.
		saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), false, con);
	}


	@Override
	protected void insertBatchChunked(List<? extends BusinessObject> list, boolean all, int max, Connection con)
			throws BoException, SecSignerException, SQLException {
		// Batch inserts go through insertBatchChecked with the same list, flag and chunk size,
		// plus false as its last argument.
		insertBatchChecked(list, all, max, con, false);
	}

}
