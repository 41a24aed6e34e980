/*
 * Reads and writes CertificateConf rows keyed by organisation id on a connection the caller
 * supplies. Every lookup goes through findByExample with a filter object on which only setOrgId
 * was called, and an org id must match at most one row; two or more matches raise
 * SecSignerException. findByOrgId can fall back to an unsaved default object, while updateByOrgId
 * first inserts an empty row when none exists and then updates through the same filter.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertificateConf;

/**
 * Just does simple database manipulations, no security checks.
 */
public class CertificateConfDao extends BaseDao<CertificateConf> {

	public CertificateConfDao(RequestContext rc, DaoConfig appThread) {
		super(rc, appThread);
	}
	
	@Override
	protected CertificateConf createBo() {
		return new CertificateConf();
	}
		
	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
		saveBoFlagged(bo, conn, false);
	}

	public CertificateConf getByOrgId(Long anOrgId, Connection conn) throws SecSignerException, SQLException {
		// Passes true, so a missing row yields an unsaved object from newForOrgId instead of null;
		// a later save or update is needed to persist it.
		return findByOrgId(anOrgId, true, conn);
	}
	
	/**
	 * Outcome by match count: 0 gives either a new default object or null, depending on
	 * createDefaultIfNotFound; 1 gives the stored row; 2 or more throw. A null id is rejected
	 * before any query runs.
	 */
	public CertificateConf findByOrgId(Long anOrgId, boolean createDefaultIfNotFound, Connection conn) throws SecSignerException, SQLException {
		if (anOrgId == null) {
			throw new SecSignerException("Cannot get certificate configuration for an orgid. OrgID is null!");
		}
		CertificateConf ccf = new CertificateConf();
		ccf.setOrgId(anOrgId);
		// ccf doubles as the query filter and, on the default path, is replaced by a fresh object.
		List<CertificateConf> lst = findByExample(ccf, conn);
		if (lst.isEmpty()) {
			if (createDefaultIfNotFound) {
				Logger.logTrace("Did not find an entry in database table CertificateConf for orgid '" + anOrgId + "'. Using default certificate config.");
				ccf = newForOrgId(anOrgId);
			} else {
				ccf = null;
				Logger.logTrace("Did not find an entry in database table CertificateConf for orgid '" + anOrgId + "'.");
			}
		} else if (lst.size() ==1 ) {
			ccf = lst.get(0);
		} else {
			throw new SecSignerException("Found " + lst.size() + " entries in database table CertificateConf for orgid '" + anOrgId + "'. Must be exactly 1.");
		}
		return ccf;
	}
		
	public void updateByOrgId(CertificateConf newData, Long anOrgId, Connection conn) throws SecSignerException, SQLException {
		if (anOrgId == null) {
			throw new SecSignerException("Cannot update certificate configuration. OrgId is null.");
		}
		if (newData == null) {
			throw new SecSignerException("Cannot update certificate configuration. Certificate config is null.");
		}
		
		CertificateConf filter = new CertificateConf();
		filter.setOrgId(anOrgId);
		List<CertificateConf> lst = findByExample(filter, conn);

		// Inserting an empty row first guarantees that the update below has exactly one row to
		// change; when exactly one row already matches, nothing is inserted.
		if (lst.isEmpty()) {
			// create new entry with default (empty) values
			CertificateConf ccf = CertificateConfDao.newForOrgId(anOrgId);
			try {
				save(ccf, conn);
			} catch (BoException e) {
				throw new SecSignerException("Cannot insert certificate config for org id " + anOrgId, e);
			}
		} else if (lst.size() > 1) {
			throw new SecSignerException("Cannot update certificate configuration. Found " +
					lst.size() + " entries for org id " + anOrgId + " in database. Must be exactly 1.");
		}
		
		// Update table with new values
		try {
			// Writes newData to the rows selected by filter. A BoException is wrapped in
			// SecSignerException carrying the org id, just as for the insert above.
			update(newData, filter, conn);
		} catch (BoException e) {
			throw new SecSignerException("Cannot update certificate config for org id " + anOrgId, e);
		}
	}

	/** Create a new certificate config object for a given org id. */
	public static CertificateConf newForOrgId(Long anOrgId) {
		// The object is only built, not saved.
		CertificateConf certConf = new CertificateConf();
		certConf.setOrgId(anOrgId);
		return certConf;
	}
}
