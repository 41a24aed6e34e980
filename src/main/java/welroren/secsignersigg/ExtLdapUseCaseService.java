/*
 * Data access for the rows that link an external LDAP directory to use-case type ids, plus a
 * count-based check of whether a directory serves a given use case.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtLdapUseCase;

public class ExtLdapUseCaseService extends BaseDao<ExtLdapUseCase> {

    public ExtLdapUseCaseService(RequestContext c, DaoConfig session) {
        super(c, session);
    }
    
    /**
     * Counts the rows that match both the directory id and the use-case type; any count above zero
     * means suitable. A null directory id is rejected before querying, and any exception from
     * counting is logged and rethrown as SecSignerException.
     */
    public boolean isSuitableForUseCase(Long extLdapDirID, int useCase, Connection myConn) throws SecSignerException {
    	if(extLdapDirID == null) {
			throw new SecSignerException("Cannot check if the LDAP connector is suitable"
					+ " for the use case '" + useCase + "'"
					+ " since the extLdapDirID is null.");
    	}
    	ExtLdapUseCase filterUseCase = new ExtLdapUseCase();
    	filterUseCase.setLdapUseCaseTypeId(Long.valueOf(useCase));
    	filterUseCase.setExtLdapDirId(extLdapDirID);
    	long count;
    	try {
    		count = countBo(filterUseCase, myConn);
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new SecSignerException("Cannot check if the LDAP connector '" + extLdapDirID 
					+ "' is suitable for the use case '" + useCase
					+ "': " + ex.getMessage());
		}
    	boolean result = count > 0L;
    	Logger.logTrace("The LDAP connector '" + extLdapDirID
    			+ "' is " + (result ? "" : "not ") + "suitable for the use case '" + useCase + "'.");
    	return result;
    }
    
    @Override
    protected ExtLdapUseCase createBo() {
        return new ExtLdapUseCase();
    }
    
    /**
     * Inserts go through saveBoFlagged with flag false, as in EidConfigService.
     */
    @Override
    public void insert(BusinessObject b, Connection myConn) throws SecSignerException, LengthLimitException, SQLException {
        super.saveBoFlagged(b, myConn, false);
    }

}
