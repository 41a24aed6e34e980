package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

public class RegistAuthManager extends BaseDao<RegistAuth> {

	public RegistAuthManager(RequestContext context, DaoConfig secSignerThread) {
		super(context, secSignerThread);
	}

	@Override
	protected RegistAuth createBo() {
		return new RegistAuth();
	}

	/**
	 * Retrieve the {@link GenericUserGroup}s for whose members the
	 * registration authorities of the given user are allowed to issue
	 * certificates.
	 *
	 * @param adminUserId
	 *            The local user's userId.
	 * @param orgId
	 *            The organization's ID.
	 * @param session
	 *            The server session.
	 * @param conn
	 *            The SQL connection.
	 * @return The list of user groups for which the local user is allowed to
	 *         write certificates.
	 * @throws SecSignerException
	 *             An error has occurred during any step of this process.
	 * @throws SQLException
	 *             An error has occurred while retrieving data in the database.
	 */
	public @NotNull List<GenericUserGroup> findUserGroupsForRegAuth(Long adminUserId, Long orgId, ServerSession session,
                                                                    Connection conn) throws SecSignerException, SQLException {
		// Org and session are checked before the user ID, so a call with several nulls reports the
		// org first.
		if (orgId == null)
			throw new SecSignerException(
					"Cannot get the list of user groups for whose members the registration authorities of user ID "
							+ adminUserId + " are allowed to issue certificates: Org ID is null.");
		if (session == null)
			throw new SecSignerException(
					"Cannot get the list of user groups for whose members the registration authorities of user ID "
							+ adminUserId + " are allowed to issue certificates: Session is null.");
		if (adminUserId == null)
			throw new SecSignerException(
					"Cannot get the list of user groups for whose members the registration authorities of user ID null are allowed to issue certificates: UserIdId is null.");
		Logger.logInfo("Get the list of user groups for whose members the registration authorities of user ID "
				+ adminUserId + " are allowed to issue certificates.");

		// find the groups the user is member of - this requires that the groups
		// of the user can be matched to the RAs
		DirectoryServiceManager adminDirMgr = DirectoryServiceManager.create(session, orgId).enableAllServices();
		// True asks the directory lookup for groups recursively, as the flag name suggests, so
		// inherited memberships count too.
		boolean groupsRec = true;
		Set<Long> groupIds = new HashSet<>();
		for (DirectoryUserGroup genericUserGroup : adminDirMgr.getGroupsForUserId(adminUserId, conn, groupsRec)) {
			Logger.logTrace("RA user group lookup: The userId " + adminUserId + " is member of the group "
					+ genericUserGroup + ".");
			// Groups without a reference ID cannot be matched to registration authorities, so they
			// are logged and skipped rather than failing the lookup.
			if (genericUserGroup.getReferenceId().isPresent())
				groupIds.add(genericUserGroup.getReferenceId().get());
			else
				Logger.logError("RA LDAP lookup: The userId " + adminUserId + " is member of the group "
						+ genericUserGroup + " which lacks a generic user group ID.");
		}

		// if no groups are found, set the groupId to a value that will not be
		// found in the database to find nothing
		if (groupIds.isEmpty())
			groupIds.add(Long.valueOf(-1));

		RegistAuth regAuth = new RegistAuth();

		// for normal registration authorities, only groups of which the user
		// itself is member are allowed; match mode 12 is the IN condition
		try {
			regAuth.addCondition("adminUserGroupID", 12, groupIds);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for adminUserGroupID to find user groups for whose members the registration authorities of user ID "
							+ adminUserId + " are allowed to issue certificates in org with ID '" + orgId + "': "
							+ e.getMessage(), e);
		}
		// The name is set because this example is nested as a subquery in the next condition.
		regAuth.setTableNameForNestedSelect("RegistAuth");

		// get only the regAuth that are below the system global context (which
		// have regAuthId = 1)
		RegistAuth regAuthParent = new RegistAuth();
		regAuthParent.setId(Long.valueOf(1));
		// Removing an example with ID 1 excludes the global registration authority from the
		// result.
		regAuth.remove(regAuthParent);

		RegAuthForUsrGrp usrGrp = new RegAuthForUsrGrp();
		usrGrp.setName("RegAuthForUsrGrp");
		try {
			// The conditions nest as subqueries: user groups, then registration authorities, then
			// group mappings, then groups.
			usrGrp.addCondition("registAuthId", 12, regAuth);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for registAuthId to find user groups for whose members the registration authorities of user ID "
							+ adminUserId + " are allowed to issue certificates in org with ID '" + orgId + "': "
							+ e.getMessage(), e);
		}
		// get only the authorizations that use a user group (genericUserGroupId
		// is not 1)
		RegAuthForUsrGrp usrGrpParent = new RegAuthForUsrGrp();
		usrGrpParent.setGenericUserGroupId(Long.valueOf(1));
		// Excludes mappings to generic user group 1, which, per the comment above, does not stand
		// for a real user group.
		usrGrp.remove(usrGrpParent);

		GenericUserGroup userGroup = new GenericUserGroup();
		userGroup.setTableNameForNestedSelect("GenericUserGroup");
		try {
			userGroup.addCondition("genericUserGroupId", 12, usrGrp);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for genericUserGroupId to find user groups for whose members the registration authorities of user ID "
							+ adminUserId + " are allowed to issue certificates in org with ID '" + orgId + "': "
							+ e.getMessage(), e);
		}

		GenericUserGroupRepository groupManager = new GenericUserGroupRepository(context, session);
		// An empty list is returned when nothing matches, never null, as the annotation declares.
		return groupManager.findByExample(userGroup, conn);
	}

	/**
	 * Retrieve the LDAP directories that the user may search.
	 *
	 * @param adminUserId
	 *            The local user's userId.
	 * @param orgId
	 *            The organization's ID.
	 * @param session
	 *            The server session.
	 * @param conn
	 *            The SQL connection.
	 * @return The list of LDAP directories that are available to the user.
	 * @throws SecSignerException
	 *             An error has occurred during any step of this process.
	 * @throws SQLException
	 *             An error has occurred while retrieving data in the database.
	 */
	public List<Long> findLdapDirectoriesForRegAuth(Long adminUserId, Long orgId, ServerSession session,
			Connection conn) throws SecSignerException, SQLException {
		if (orgId == null)
			throw new SecSignerException(
					"Cannot get the list of LDAP directories in which the registration authorities of user ID "
							+ adminUserId + " may search: Org ID is null.");
		if (session == null)
			throw new SecSignerException(
					"Cannot get the list of LDAP directories in which the registration authorities of user ID "
							+ adminUserId + " may search: Session is null.");
		if (adminUserId == null)
			throw new SecSignerException(
					"Cannot get the list of LDAP directories in which the registration authorities of user ID null are allowed to issue certificates: UserIdId is null.");
		Logger.logInfo(
				"Get the list LDAP directories in which the registration authorities of user ID " + adminUserId + " may search.");

		// find the groups the user is member of - this requires that the groups
		// of the user can be matched to the RAs
		DirectoryServiceManager adminDirMgr = DirectoryServiceManager.create(session, orgId).enableAllServices();
		boolean groupsRec = true;
		Set<Long> groupIds = new HashSet<>();
		for (DirectoryUserGroup genericUserGroup : adminDirMgr.getGroupsForUserId(adminUserId, conn, groupsRec)) {
			Logger.logTrace("RA LDAP lookup: The userId " + adminUserId + " is member of the group "
					+ genericUserGroup + ".");
			if (genericUserGroup.getReferenceId().isPresent())
				groupIds.add(genericUserGroup.getReferenceId().get());
			else
				Logger.logError("RA LDAP lookup: The userId " + adminUserId + " is member of the group "
						+ genericUserGroup + " which lacks a generic user group ID.");
		}

		// if no groups are found, set the groupId to a value that will not be
		// found in the database to find nothing
		if (groupIds.isEmpty())
			groupIds.add(Long.valueOf(-1));

		RegistAuth regAuth = new RegistAuth();

		// for normal registration authorities, only groups of which the user
		// itself is member are allowed; match mode 12 is the IN condition
		try {
			regAuth.addCondition("adminUserGroupID", 12, groupIds);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for adminUserGroupID to find LDAP directories in which the registration authorities of user ID "
							+ adminUserId + " may search in org with ID '" + orgId + "': " + e.getMessage(), e);
		}
		regAuth.setTableNameForNestedSelect("RegistAuth");

		// get only the regAuth that are below the system global context (which
		// have regAuthId = 1)
		RegistAuth regAuthParent = new RegistAuth();
		regAuthParent.setId(Long.valueOf(1));
		regAuth.remove(regAuthParent);

		RegAuthExtLdapDr ldapDr = new RegAuthExtLdapDr();
		ldapDr.setName("RegAuthExtLdapDr");
		try {
			ldapDr.addCondition("registAuthId", 12, regAuth);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for registAuthId to find LDAP directories in which the registration authorities of user ID "
							+ adminUserId + " may search in org with ID '" + orgId + "': " + e.getMessage(), e);
		}
		RegAuthExtLdapDr ldapDrParent = new RegAuthExtLdapDr();
		// Excludes directory mappings with generic user group 1, as done for user group mappings.
		ldapDrParent.setGenericUserGroupId(Long.valueOf(1));
		ldapDr.remove(ldapDrParent);

		ExtLdapDir userGroup = new ExtLdapDir();
		// Only active directories are returned.
		userGroup.setActive(Boolean.TRUE);
		userGroup.setName("ExtLdapDir");
		try {
			userGroup.addCondition("extLdapDirId", 12, ldapDr);
		} catch (BoException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for userGroupId to find LDAP directories in which the registration authorities of user ID "
							+ adminUserId + " may search in org with ID '" + orgId + "': " + e.getMessage(), e);
		}

		UserGroupDao regAuthLdapManager = new UserGroupDao(context, session);
		List<ExtLdapDir> mappingsList = regAuthLdapManager.findByExample(userGroup, conn);

		List<Long> ergList = new ArrayList<>();
		for (ExtLdapDir ldapdrMap : mappingsList) {
			// One ID per matching directory; order follows the query result.
			ergList.add(ldapdrMap.getId());
		}
		return ergList;
	}

	/**
	 * Returns the first matching registration authority, or null if none may use the profile; with
	 * several matches the choice depends on query order.
	 */
	public RegistAuth findRegAuthForCertProfile(Long certProfileId, Connection conn)
			throws SecSignerException, SQLException {
		RegAuthCrtProf regAuthcp = new RegAuthCrtProf();
		regAuthcp.setCertProfileId(certProfileId);
		regAuthcp.setName("RegAuthCrtProf");

		RegAuthCrtProf modRegAuthcpParent = new RegAuthCrtProf();
		modRegAuthcpParent.setRegistAuthId(Long.valueOf(0));
		// Mappings with registration authority 0 are left out of the subquery.
		regAuthcp.remove(modRegAuthcpParent);

		RegistAuth regAuth = new RegistAuth();
		try {
			regAuth.addCondition("registAuthId", 12, regAuthcp);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Cannot set pattern IN condition for registAuthId to find a registration authorities that can use the certificate profile with ID "
							+ certProfileId + "': " + e.getMessage(), e);
		}
		List<RegistAuth> results = findByExample(regAuth, conn);
		if (results.isEmpty())
			return null;
		return results.get(0);
	}

}
