package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Manages the mapping rows between email groups and generic user groups.
 */
public class EMailGroupUserGrpsManager extends AbstractEntityBl<EMailGroupUserGrps> {

	public EMailGroupUserGrpsManager(RequestContext context, DaoConfig secSignerThread) {
		super(context, secSignerThread);
	}

	@Override
	protected EMailGroupUserGrps createBo() {
		return new EMailGroupUserGrps();
	}

	/**
	 * Delete relation from emailGroup To GenericUserGroups
	 *
	 * @param emailGroupId
	 * @param conn
	 *            The SQL connection.
	 * @throws SecSignerException
	 *             The email group id is null or the mappings could not be
	 *             deleted.
	 * @throws SQLException
	 *             A database error occurred.
	 */
	public void deleteByEmailGroupId(Long emailGroupId, Connection conn) throws SecSignerException, SQLException {
		// A null ID would leave the example empty and delete every mapping, so it is rejected.
		if (emailGroupId == null)
			throw new SecSignerException(
					"Cannot delete mapping between generic usergroup and email group id. Email group id is null.");

		EMailGroupUserGrps emailGroupUserGrp = new EMailGroupUserGrps();
		emailGroupUserGrp.setEMailGroupId(emailGroupId);
		// Deleting zero rows is not an error; the count is only logged.
		long nrDeleted = delete(emailGroupUserGrp, conn);
		Logger.logTrace("Deleted " + nrDeleted + " generic usergroup mappings for email group id with ID '" + emailGroupId + "'.");
	}

	/**
	 * Delete relation from GenericUserGroup to emailgroups
	 *
	 * @param genericUserGroupId
	 * @param conn
	 *            The SQL connection.
	 * @throws SecSignerException
	 *             The generic user group id is null or the mappings could not
	 *             be deleted.
	 * @throws SQLException
	 *             A database error occurred.
	 */
	public void deleteByGenericUserGroupId(Long genericUserGroupId, Connection conn) throws SecSignerException, SQLException {
		// A null ID would leave the example empty and delete every mapping, so it is rejected.
		if (genericUserGroupId == null)
			throw new SecSignerException(
					"Cannot delete mapping between generic usergroup and email group id. Generic user group id is null.");

		EMailGroupUserGrps emailGroupUserGrp = new EMailGroupUserGrps();
		emailGroupUserGrp.setGenericUserGroupId(genericUserGroupId);
		long nrDeleted = delete(emailGroupUserGrp, conn);
		Logger.logTrace("Deleted " + nrDeleted + " email group mappings for generic usergroup with ID '" + genericUserGroupId + "'.");
	}

	/**
	 * For one Emailgroup add one GenericUserGroup
	 *
	 * @param emailGroupId
	 * @param genericUserGroupId
	 * @param conn
	 *            The SQL connection.
	 * @throws SecSignerException
	 *             An id is null, a group was not found, the groups belong to
	 *             different orgs or the mapping could not be inserted.
	 * @throws SQLException
	 *             A database error occurred.
	 */
	public void createMapping(Long emailGroupId, Long genericUserGroupId, Connection conn)
			throws SecSignerException, SQLException {
		if (emailGroupId == null)
			throw new SecSignerException(
					"Cannot create mapping between between email group and generic user group. Email group id is null.");
		if (genericUserGroupId == null)
			throw new SecSignerException(
					"Cannot create mapping between between email group and generic user group. Generic usergroup id is null.");

		EMailGroupDao egManager = new EMailGroupDao(context, session);
		EMailGroup emailGroup = egManager.getById(emailGroupId, conn);
		if (emailGroup == null)
			throw new SecSignerException(
					"Cannot create mapping between between email group and generic user group. Email group with id '"+emailGroupId+"' not found.");

		GenericUserGroupRepository ugManager = new GenericUserGroupRepository(context, session);
		GenericUserGroup userGroup = ugManager.getById(genericUserGroupId, conn);
		if (userGroup == null)
			throw new SecSignerException(
					"Cannot create mapping between between email group and generic user group. Generic usergroup with id '"+genericUserGroupId+"' not found.");

		// Both groups must belong to the same org, and a null email group org is refused. The
		// message wording is misleading: it talks of local and external user groups.
		if (emailGroup.getOrgId() == null || !emailGroup.getOrgId().equals(userGroup.getOrgId()))
			throw new SecSignerException(
					"Cannot create mapping between between email group and generic user group. The org of local usergroup is different than the org of the external usergroup.");

		EMailGroupUserGrps emailGroupUserGrp = new EMailGroupUserGrps();
		emailGroupUserGrp.setEMailGroupId(emailGroupId);
		emailGroupUserGrp.setGenericUserGroupId(genericUserGroupId);

		try {
			// Duplicates are not checked here, so saving the same pair twice depends on the
			// database.
			save(emailGroupUserGrp, conn);
		} catch (BoException e) {
			throw new SecSignerException(
					"Cannot insert mapping between email group and generic user group: " + e.getMessage(), e);
		}
	}

	/**
	 * Deliver all GenericUserGroups for one Emailgroup
	 *
	 * @param emailGroupId
	 * @param conn
	 *            The SQL connection.
	 * @throws SecSignerException
	 *             The email group id is null or the mappings could not be
	 *             read.
	 * @throws SQLException
	 *             A database error occurred.
	 */
	public List<EMailGroupUserGrps> getMappings(Long emailGroupId, Connection conn) throws SecSignerException, SQLException {
		// Without this check an empty example would return the mappings of every email group.
		if (emailGroupId == null)
			throw new SecSignerException(
					"Cannot get mappings between email group and generic user group. EmailGroupId is null.");
		EMailGroupUserGrps emailGroupUserGrp = new EMailGroupUserGrps();
		emailGroupUserGrp.setEMailGroupId(emailGroupId);

		return findByExample(emailGroupUserGrp, conn);
	}
}
