/*
 * DAO for the authentication methods attached to a SAML service provider, reading them by example
 * and saving through saveBoFlagged.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secsignid.saml.SamlSpAuthMethod;

public class SamlSpAuthMethodDao extends BaseDao<SamlSpAuthMethod> {

	public SamlSpAuthMethodDao(RequestContext context, DaoConfig serverThread) {
		
		super(context, serverThread);
		
	}

	@Override
	protected SamlSpAuthMethod createBo() {
		
		return new SamlSpAuthMethod();
		
	}

	@NotNull
	public List<SamlSpAuthMethod> findAuthMethods(Long samlServiceProvId, Connection connection) throws SecSignerException {
		
		SamlSpAuthMethod samlSpAuthMethod = new SamlSpAuthMethod();
		// The provider ID goes into the login type ID field, which is the filter the example query
		// matches on.
		samlSpAuthMethod.setLoginTypeId(samlServiceProvId);
		try {
			return findByExample(samlSpAuthMethod, connection);
		} catch (SQLException e) {
			// SQL failures are logged and rethrown as SecSignerException naming the provider ID.
			Logger.logException(e);
			throw new SecSignerException(
					"Could not query the authorization methods for the SAML service provider having ID "
							+ samlServiceProvId + " from the database: " + e.getMessage());
		}
		
	}
	
	/**
	 * Any save called on this DAO runs saveBoFlagged with the flag false.
	 */
	@Override
	public void save(BusinessObject bo, Connection connection)
			throws SecSignerException, SQLException, LengthLimitException {
		
		saveBoFlagged(bo, connection, false);
		
	}

}
