/*
 * Stores which generic user groups are assigned automatically for an OIDC provider within an
 * organization. Rows are keyed by provider id plus org id, and saveAutoGroups replaces the whole
 * set for that pair by deleting before inserting.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAutoGroup;

public class OidcAutoGroupDao extends BaseDao<OidcAutoGroup> {
	public OidcAutoGroupDao(RequestContext context, DaoConfig session) {
		super(context,session);
	}

	@Override
	protected OidcAutoGroup createBo() {
		return new OidcAutoGroup();
	}

	@NotNull
	public List<OidcAutoGroup> findAutoGroups(Long oidcProviderId,Long orgId,Connection connection) throws BoException, SQLException {
		if (orgId == null) throw new BoException("No orgID given");
		if (oidcProviderId == null) throw new BoException("No providerID given");
		OidcAutoGroup search = new OidcAutoGroup();
		search.setOidcProviderId(oidcProviderId);
		search.setOrgId(orgId);
		return findByExample(search,connection);
	}

	public void saveAutoGroups(Long[] autoGroups, Long oidcProviderId, Long orgId, Connection connection) throws BoException, SecSignerException, SQLException {
		if (orgId == null) throw new BoException("No orgID given");
		if (oidcProviderId == null) throw new BoException("No providerID given");
		OidcAutoGroup delete = new OidcAutoGroup();
		delete.setOidcProviderId(oidcProviderId);
		delete.setOrgId(orgId);
		// The delete runs before the null check on autoGroups, so a null array removes the
		// existing rows and then throws, while an empty array just clears them.
		deleteByBo(delete,connection);

		if (autoGroups != null) {
			// Duplicate ids in the array are each saved as a row of their own.
			for (Long autoGroupId : autoGroups) {
				OidcAutoGroup newAutoGroup = new OidcAutoGroup();
				newAutoGroup.setOidcProviderId(oidcProviderId);
				newAutoGroup.setGenericUserGroupId(autoGroupId);
				newAutoGroup.setOrgId(orgId);
				save(newAutoGroup, connection);
			}
		} else {
			throw new BoException("No autoGroups given");
		}
	}

	/**
	 * Only the provider id is checked; orgId goes into the delete criteria as given.
	 */
	public void deleteAutoGroups(Long oidcProviderId, Long orgId, Connection connection) throws BoException, SecSignerException, SQLException {
		if (oidcProviderId == null) throw new BoException("No providerID given");
		OidcAutoGroup delete = new OidcAutoGroup();
		delete.setOidcProviderId(oidcProviderId);
		delete.setOrgId(orgId);
		deleteByBo(delete,connection);
	}
}
