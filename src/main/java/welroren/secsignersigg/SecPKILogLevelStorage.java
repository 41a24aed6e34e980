/*
 * Stores SecPKILogLevel objects through the generic BaseDao. Before each save it checks the
 * object's type.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.log.bo.SecPKILogLevel;

/**
 * Application logic used to handle stored data of class SecPKILogLevel
 */
public class SecPKILogLevelStorage extends BaseDao<SecPKILogLevel> {

	public SecPKILogLevelStorage(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}
	
	@Override
	protected SecPKILogLevel createBo() {
		return new SecPKILogLevel();
	}
	
	@Override
	public void save(BusinessObject bo, Connection conn) throws BoException, SecSignerException, SQLException, LengthLimitException {
		// validateLogLevel either returns true or throws, so save either stores the object or
		// throws SecSignerException.
		if (SecPKILogLevelStorage.validateLogLevel(bo, conn))
			super.save(bo, conn);
	}

	/**
	 * Any object that is not a SecPKILogLevel, null included, fails the instanceof test and causes
	 * an exception.
	 */
	public static boolean validateLogLevel(BusinessObject bo, Connection conn) throws SecSignerException {
		// verify object type
		
		if ( !(bo instanceof SecPKILogLevel) ) {
			throw new SecSignerException("Object provided is not an instance of SecPKILogLevel.");
		}
		
		return true;
	}
	
}
