/*
 * DAO for the links between a SAML service provider and the external LDAP directories it uses for
 * login. Reads return the linked directory IDs. Writes insert a link row for the provider and then
 * save one directory ID after another on the same object.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import welroren.secsignid.saml.SamlSpExtLdapDir;

public class SamlLdapDirDao extends BaseDao<SamlSpExtLdapDir> {

	public SamlLdapDirDao(RequestContext context, DaoConfig serverThread) {
		
		super(context, serverThread);
		
	}

	@Override
	protected SamlSpExtLdapDir createBo() {
		
		return new SamlSpExtLdapDir();
		
	}

	public Long[] getLdapDirIds(Long samlServiceProvId, Connection connection) throws SecSignerException {
		
		SamlSpExtLdapDir samlSpExtLdapDir = new SamlSpExtLdapDir();
		samlSpExtLdapDir.setSamlServiceProvId(samlServiceProvId);
		List<SamlSpExtLdapDir> ldapDirs;
		try {
			// Query by example: only the provider ID is set, so every link row of that provider
			// matches.
			ldapDirs = findByExample(samlSpExtLdapDir, connection);
		} catch (SQLException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Could not query the LDAPs for the SAML service provider having ID "
							+ samlServiceProvId + " from the database: " + e.getMessage());
		}
		List<Long> ldapDirIds = new LinkedList<>();
		
		// With no rows an empty array is returned; otherwise the IDs keep the query's order.
		if (ldapDirs.isEmpty()) {
			return new Long[] {};
		}
		
		for (SamlSpExtLdapDir samlSpAuthMethod : ldapDirs) {
			ldapDirIds.add(samlSpAuthMethod.getExtLdapDirId());
		}
		
		return ldapDirIds.toArray(new Long[] {});
	}

	public void setLoginLdapDirs(Long samlServiceProvId, Connection connection, Long... extLdapDirIds)
			throws BoException, SecSignerException, SQLException {
		
		SamlSpExtLdapDir samlSpExtLdapDir = new SamlSpExtLdapDir();
		samlSpExtLdapDir.setSamlServiceProvId(samlServiceProvId);
		insertBo(samlSpExtLdapDir, connection);
		
		// With no IDs passed, only the insert happens. A null entry leaves the previous entry's ID
		// on the object and sets only the selected attributes to extLdapDirId before saving.
		for (Long extLdapDirId : extLdapDirIds) {
			if (extLdapDirId == null) {
				samlSpExtLdapDir.setSelectedAttributes(new String[] {
					"extLdapDirId"
				});
			} else {
				samlSpExtLdapDir.setExtLdapDirId(extLdapDirId);
			}
			save(samlSpExtLdapDir, connection);
			Logger.logDump("Set extLDAP '" + extLdapDirId + "' as a login userdirectory for SAML SP '" + samlServiceProvId + "'");
		}
		
	}

}
