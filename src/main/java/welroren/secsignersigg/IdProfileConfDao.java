/*
 * Holds one ID profile configuration per organisation. findByOrgId returns the stored row when
 * there is exactly one, builds an unsaved default with all fields true when there is none, and
 * throws when several rows match. Callers therefore always get a config object or an exception,
 * never null. Inserts go through saveBoFlagged with the flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.IdProfileConf;

public class IdProfileConfDao extends BaseDao<IdProfileConf> {

	/**
	 * @param orgId not null
	 * @return a default configuration where all fields are true
	 */
	public static IdProfileConf createDefault(Long orgId) {
		Objects.requireNonNull(orgId, "Cannot create a default idprofile config. orgId is null.");
		// The default exists only in memory and nothing is written, so findByOrgId keeps returning
		// a new default until a row is inserted.
		IdProfileConf config = new IdProfileConf();

		config.setOrgId(orgId);
		config.setAllFieldsTrue();
		config.setIndexFieldsValues();

		return config;
	}
	
	
	public IdProfileConfDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected IdProfileConf createBo() {
		return new IdProfileConf();
	}
	
	@Override
	public void insert(BusinessObject bo, Connection connection) throws SecSignerException, SQLException, LengthLimitException{
		saveBoFlagged(bo, connection, false);
	}
	
	public IdProfileConf findByOrgId(Long orgId, Connection connection) throws SecSignerException, SQLException {
		
		if(orgId == null) {
			throw new SecSignerException("Cannot get id profile configuration for an orgid because orgid is null!");
		}

		IdProfileConf qbeExample = new IdProfileConf();
		qbeExample.setOrgId(orgId);

		List<IdProfileConf> existingConfigs  = findByExample(qbeExample, connection);
		if(existingConfigs.isEmpty()) { // If no config exists for the orgid, return the default config
			return createDefault(orgId);
		}

		// The empty case has already returned, so size != 1 here means two or more rows; for
		// example, 2 rows produce the message "Found 2 entries ...".
		boolean moreThan1Config = existingConfigs.size() != 1;
		if (moreThan1Config) {
			String errMsg = "Found " + existingConfigs.size() + " entries in database table IdProfileConf"
					+ " for orgid '" + orgId + "'. Must be exactly 1.";
			throw new SecSignerException(errMsg);
		}
		
		return existingConfigs.get(0);
	}
}
