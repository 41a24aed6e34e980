/*
 * Keeps, for one external LDAP directory in an org, the set of user groups assigned automatically.
 * Rows are keyed by directory id and org id: findAutoGroups reads them, and replaceAutoGroups
 * swaps the whole set by deleting and then inserting.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtLdapAutoGroup;

public class ExtLdapAutoGroupService extends BaseDao<ExtLdapAutoGroup> {

    public ExtLdapAutoGroupService(RequestContext c, DaoConfig session) {
        super(c, session);
    }
    
    @Override
    protected ExtLdapAutoGroup createBo() {
        return new ExtLdapAutoGroup();
    }
    
    public List<ExtLdapAutoGroup> findAutoGroups(Long ldapDirId, Long orgId, Connection con) throws BoException, SQLException {
    	if(orgId == null) {
    		throw new BoException("No orgID given");
    	}
    	if (ldapDirId == null) {
    		throw new BoException("No extLdapDirID given");
    	}
    	ExtLdapAutoGroup t = new ExtLdapAutoGroup();
		t.setExtLdapDirId(ldapDirId);
		t.setOrgId(orgId);
		return findByExample(t, con);
    }

    /**
     * Replaces rather than merges: rows for this directory and org are deleted, then one row is
     * inserted per group id. Duplicate ids in the array therefore give duplicate rows, and an
     * empty array leaves no auto groups.
     */
    public void replaceAutoGroups(Long[] autoGroups, Long ldapDirId, Long orgId, Connection con) throws BoException, SecSignerException, SQLException {
    	if(orgId == null) {
    		throw new BoException("No orgID given");
    	}
    	if (ldapDirId == null) {
    		throw new BoException("No providerID given");
    	}
    	// delete old entries
		ExtLdapAutoGroup t = new ExtLdapAutoGroup();
		t.setExtLdapDirId(ldapDirId);
		t.setOrgId(orgId);
		deleteByBo(t, con);
		if(autoGroups == null) {
			throw new BoException("No autoGroups given");
		}
		// create new entries
		for(Long autoGroup : autoGroups) {
			t = new ExtLdapAutoGroup();
			t.setExtLdapDirId(ldapDirId);
			t.setGenericUserGroupId(autoGroup);
			t.setOrgId(orgId);
			insert(t, con);
		}
    }

}
