/*
 * Finds the org IDs of OrgLTAAccess rows whose user-group name field, a semicolon-separated list,
 * shares at least one group with a given set of names, ignoring case. The set comes either from
 * the groups returned by UserGroupDao for an ID or from a list of names. Both paths lowercase the
 * names before calling findAccessIds, which reads every access row and matches in memory. Save
 * goes through saveBoFlagged with ignoreError false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import welroren.secpki.bo.OrgLTAAccess;
import welroren.user.bo.UserGroup;

public class OrgLtaAccessManager extends BaseDao<OrgLTAAccess> {

	public OrgLtaAccessManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OrgLTAAccess createBo() {
		return new OrgLTAAccess();
	}

	@Override
	public void save(BusinessObject bo, Connection conn)
				throws SecSignerException, SQLException, LengthLimitException
	{
		saveBoFlagged(bo, conn, /* ignoreError */ false);
	}

	public List<Long> findAccessIdsByOrg(Long orgId, Connection dbConn) throws SQLException, SecSignerException
	{
		// The orgId is handed to findByUserIdWithOptions as the ID whose groups are read, with
		// both option flags false. No groups yields an empty list without reading access rows.
		UserGroupDao ugMgr = new UserGroupDao(context, session);
		boolean exclSysGrps = false, allowLimited = false;
		List<UserGroup> groups = ugMgr.findByUserIdWithOptions(orgId, exclSysGrps, allowLimited, dbConn);
		if (groups.isEmpty()) {
			return Collections.emptyList();
		}
		else {
			HashSet<String> groupNames = new HashSet<>();
			for (UserGroup g : groups)
				groupNames.add(g.getName().toLowerCase());

			return findAccessIds(groupNames, /* alreadyLowerCase */ true, dbConn);
		}
	}

	public List<Long> findAccessIdsByGroupNames(List<String> groups, Connection dbConn) throws SQLException
	{
		if (groups == null) {
			return Collections.emptyList();
		}
		else {
			// Duplicate names, including ones differing only in case, collapse into one set entry.
			HashSet<String> groupNames = new HashSet<>(groups.size());
			for (String g : groups)
				groupNames.add(g.toLowerCase());
			return findAccessIds(groupNames, /* alreadyLowerCase */ true, dbConn);
		}
	}

	/** @param groupNames group names as set, lowercased here unless alreadyLowerCase is set */
	private final List<Long> findAccessIds(HashSet<String> groupNames, boolean alreadyLowerCase, Connection dbConn) throws SQLException
	{
		if (groupNames == null)
			return Collections.emptyList();

		// Every call reads the whole table; no filtering happens in the database.
		List<OrgLTAAccess> accessList = readAllBos(dbConn);
		if (CollectionUtils.isEmpty(accessList))
			return Collections.emptyList();

		if (!alreadyLowerCase) {
			HashSet<String> lowerCaseSet = new HashSet<>(groupNames.size());
			for (String g : groupNames)
				lowerCaseSet.add(g.toLowerCase());
			groupNames = lowerCaseSet;
		}

		HashSet<Long> foundAccessIds = new HashSet<>();

		for (OrgLTAAccess lta : accessList) {

			String userGroupName = lta.getUserGroupName();
			if (userGroupName == null || userGroupName.isEmpty())
				continue;

			// A field such as "Admins;Signers" matches the set {signers} through its second part.
			// The break stops after the first matching part, since the org is already recorded.
			String[] partArr = StringUtil.splitOnChar(userGroupName, ';');
			if (partArr == null || partArr.length < 1)
				continue;

			for (String part : partArr) {
				if (groupNames.contains(part.toLowerCase())) {
					foundAccessIds.add(lta.getOrgId());
					break;
				}
			}
		}

		// The set drops repeats, so two matching rows for one org give one ID. The order of the
		// returned list is not defined.
		return new ArrayList<>(foundAccessIds);
	}
}
