/*
 * Reads and writes user groups through the BaseDao example queries and decides whether a group may
 * use a data process. Lookups by user go through UserRoleDao membership rows and can add the one
 * group named Anonymous. Item and process maps from DataItemService or DataProcessService are
 * turned by allowedItemNames into a map of permitted labels, with wildcard keys for active links.
 * hasAccessRight climbs from a process through its parents, checking ProcessAccess rows, an
 * optional shared cache and the group's IP ranges. Deletion removes dependent rows in other tables
 * before the group row, then clears directory caches.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AccessAssociation;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAgent;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;

public class UserGroupDao extends BaseDao<UserGroup>
{

	
	public UserGroupDao(RequestContext ctx, DaoConfig session)
	{
		super(ctx, session);
	}

	@Override
	protected UserGroup createBo()
	{
		return new UserGroup();
	}	
	
	@NotNull
	public List<UserGroup> findByUserId(Long userId, Connection con) throws SQLException, SecSignerException
	{
		// Includes the anonymous group but loads no data items, so the returned groups carry no
		// item maps.
		return findByUserIdWithOptions(userId, true, false, con);
	}

	/**
	 * A null userId skips the membership query. With includeAnonymous true the result is then at
	 * most the anonymous group; with it false the result is an empty list. The anonymous group is
	 * appended after the user's own groups, and only when exactly one group named Anonymous
	 * exists.
	 */
	@NotNull
	public List<UserGroup> findByUserIdWithOptions(Long userId, boolean includeAnonymous, boolean includeItems, Connection con) throws SQLException, SecSignerException
	{
		List<UserGroup> groups = null;
		if (null != userId)
		{
			UserRoleDao daoLink = new UserRoleDao(context, session); 
			// The UserRoleDao link and the USERIDID column tell findAssociatedList to reach groups
			// through membership rows for this user.
			groups = findAssociatedList(new UserGroup(), userId, null, null, daoLink, "USERIDID", con);
		}
		if (includeAnonymous)
		{
			UserGroup anonymousGroup = findAnonymousGroup(con);
			if (null != anonymousGroup)
			{
				if (null == groups)
				{
					// groups is still null when userId was null, so a list is created here before
					// appending.
					groups = new ArrayList<>();
				}
				groups.add(anonymousGroup);
			}
		}
		if (includeItems)
		{
			// loadDataItems accepts a null list, which occurs when userId was null and no
			// anonymous group was added.
			loadDataItems(groups, con);
		}
		// The null case becomes an empty list so that the @NotNull contract holds.
		return groups == null ? Collections.emptyList() : groups;
	}

	/**
	 * Collects the IDs of the user's own groups and leaves out the anonymous group. Duplicate IDs
	 * collapse in the set, and a null userId yields an empty set.
	 */
	public Set<Long> findIdsByUserId(Long userId, Connection con) throws SQLException, SecSignerException
	{
		boolean includeAnonymous = false;
		List<UserGroup> groups = findByUserIdWithOptions(userId, includeAnonymous, /* includeItems */ false, con);

		Set<Long> ids = new HashSet<>();
		for (UserGroup group : groups)
		{
			ids.add(group.getId());
		}
		return ids;
	}
	
	/**
	 * Fills each group's item map and its allowed-name map, making one DataItemService query per
	 * group. A null list is ignored.
	 */
	public void loadDataItems(List<UserGroup> userGroups, Connection con) throws SQLException, SecSignerException
	{
		if (userGroups != null)
		{
			DataItemService dataItemService = new DataItemService(context, session);
			for (UserGroup userGroup : userGroups)
			{
				Map dataItemsMap = dataItemService.getUserGroupDataItems(userGroup.getId(), con);
				// The group receives a new HashMap built from the service map, while
				// allowedItemNames reads the service map itself.
				userGroup.setDataItems(new HashMap<>(dataItemsMap));
				userGroup.setDataItemsAllowed(allowedItemNames(dataItemsMap));
			}
		}
	}
	
	@NotNull
	private static Map<String, String> allowedItemNames(Map<? extends BusinessObject, ? extends AccessAssociation> dataItemsMap)
	{
		Map<String, String> allowedNames = new HashMap<>(10);
		for (Map.Entry<? extends BusinessObject, ? extends AccessAssociation> entry : dataItemsMap.entrySet())
		{
			BusinessObject dataItem = entry.getKey();
			AccessAssociation link = entry.getValue();
			String dataItemLabel3 = dataItem.getLabel();
			allowedNames.put(dataItemLabel3, "");
			if (link.getActive())
			{
				//TODO: Achtung: Wird hier auf passive Elternelemente getestet?
				addDescendantKeys(allowedNames, dataItem);
				StringBuilder childKey = new StringBuilder(dataItemLabel3);
				if (!dataItemLabel3.endsWith("/"))
				{
					childKey.append('.');
				}
				childKey.append("*");
				allowedNames.put(childKey.toString(), "");
			}
		}
		return allowedNames;
	}
	
	/**
	 * Recurses depth first through getChildren and adds every descendant's label. A branch ends at
	 * an item with no children.
	 */
	protected static void addDescendantKeys(Map<String, String> allowedNames, BusinessObject dataItem)
	{
		for (BusinessObject child : dataItem.getChildren())
		{
			allowedNames.put(child.getLabel(), "");
			addDescendantKeys(allowedNames, child);
		}
	}
	
	/**
	 * Searches by the exact name Anonymous. Returns null both when no such group exists and when
	 * more than one does, and logs a warning for duplicates. Callers therefore treat an ambiguous
	 * match the same as a missing one.
	 */
	private final UserGroup findAnonymousGroup(Connection con)
			throws SQLException
	{
		UserGroup anonymousGroupToSearch = new UserGroup();
		anonymousGroupToSearch.setName("Anonymous");
		List<UserGroup> anonymousGroups = findByExample(anonymousGroupToSearch, con);
		if (anonymousGroups.isEmpty())
		{
			Logger.logTrace("No group Anonymous found in data base.");
			return null;
		}
		if (anonymousGroups.size() > 1)
		{
			Logger.logWarning("Found " + anonymousGroups.size() + " usergroups " + "Anonymous" + " in data base.");
			return null;
		}
		return anonymousGroups.get(0);
	}	
	
	
	/**
	 * True, if user is in group.
	 * 
	 * @param grpId
	 * @param userId
	 */
	public boolean isUserInGroup(Long grpId, Long userId, Connection con) throws SecSignerException, SQLException
	{
		UserRoleDao urDao = new UserRoleDao(context, session);
		return urDao.isMember(grpId, userId, con);
	}

	/**
	 * Checks, if the given user group has access to the given process. Access
	 * to the entire process tree will be considered.
	 * 
	 * @param userGroup
	 *            the user group
	 * @param dataProcess
	 *            the process to which to check access rights
	 * @param ipAddress The client's IP address or null if this is not known (e.g. when calling from within a TXN).
	 * @param cachedObjects A cache for DataProcess, ProcessAccess objects that is used to avoid repeated database queries. 
	 * @param con
	 *            an open DB connection
	 * @return true, if the user group has access rights to the process tree.
	 */
	public boolean hasAccessRight(UserGroup userGroup, DataProcess dataProcess, InetAddress ipAddress,
			Map<String, BusinessObject> cachedObjects, Connection con)
			throws SQLException, BoException
	{
		if (dataProcess == null)
		{
			Logger.logWarning("No data process given. -> No access rights.");
			return false;
		}
		// A null group stands for an anonymous caller and is replaced by the anonymous group. If
		// that group cannot be found, access is denied.
		if (userGroup == null)
		{
			userGroup = findAnonymousGroup(con);
			if (null == userGroup)
			{
				Logger.logWarning("No group Anonymous found in data base. -> No access rights for anonymous users.");
				return false;
			}
		}
		Long userGroupId = userGroup.getId();
		Long orgId = userGroup.getOrgId();
		ProcessAccessDao processAccessDao = new ProcessAccessDao(context, session);
		UserGroupIpRangeDao ipRangeDao = new UserGroupIpRangeDao(context, session);
		// The walk starts at the requested process and moves to its parent after each level that
		// grants nothing. Example: process C under B under A, with an active link only on A and no
		// IP known. C and B have no link, A's active link grants access, and true is returned.
		DataProcess nextDataProcess = dataProcess;
		
		while (true)
		{
			Long dataProcessId = nextDataProcess.getId();
			DataProcess parentProcess = (DataProcess) nextDataProcess.getParent();
			// A process that has neither an ID nor a parent can be neither looked up nor climbed
			// from.
			if (dataProcessId == null && parentProcess == null)
			{
				return false;
			}
			ProcessAccess link;
			// The key combines process ID and group ID, for example procaccess-42-7, so one cache
			// map can be shared across groups and across calls.
			String processAccessKey = "procaccess-" + dataProcessId + "-" + userGroupId; 
			// containsKey is needed because a cached null records that no link exists. Repeated
			// checks can then skip the query without mistaking that null for a key that was never
			// cached.
			if (cachedObjects != null && cachedObjects.containsKey(processAccessKey))
			{
				link = (ProcessAccess) cachedObjects.get(processAccessKey);
				if (link == null)
				{
					if (null == parentProcess)
					{
						return false;
					}
					nextDataProcess = parentProcess;
					continue;
				}
			}
			else
			{	
				ProcessAccess linkToSearch = new ProcessAccess();
				linkToSearch.setDataProcessId(dataProcessId);
				linkToSearch.setUserGroupId(userGroupId);
				// Active is left unset in the example, so active and inactive links both match.
				linkToSearch.setActive((Boolean) null);
				List<ProcessAccess> links = processAccessDao.findByExample(linkToSearch, con);
				if (links.isEmpty())
				{
					if (cachedObjects != null)
					{
						// Caching null marks this process and group pair as checked and without a
						// link.
						cachedObjects.put(processAccessKey, null);
					}
					if (null == parentProcess)
					{
						return false;
					}
					nextDataProcess = parentProcess;
					continue;
				}
				if (links.size() > 1)
				{
					// Several links for one process and group abort the whole check with an
					// exception instead of picking one.
					throw new BoException("Found " + links.size() + " ProcessAccess entries for " + nextDataProcess
							+ " (" + dataProcessId + ") , " + userGroupId);
				}
				link = links.get(0);
				if (cachedObjects != null)
				{
					cachedObjects.put(processAccessKey, link);
				}
			}

			// An active link grants the process and everything beneath it, so it counts at any
			// level of the walk. An inactive link grants access only on the requested process
			// itself, and only when that process is active. It never grants access to a descendant
			// reached by climbing.
			boolean granted;
			// Attribute des Linkobjects geben das Recht bis hier wo nevierte Rechte ausgelesen werden. -> In Weiterbearbeitung einbauen.
			if (link.getActive())
			{
				Logger.logTrace("Access right (incl. children) '" + nextDataProcess + "' granted for user group '"
						+ userGroup + "' in org " + orgId);
				granted = true;
			}
			else if (nextDataProcess == dataProcess && nextDataProcess.isActive())
			{
				Logger.logTrace("Access right '" + nextDataProcess + "' granted for user group '" + userGroup
						+ "' in org " + orgId);
				granted = true;
			}
			else
			{
				granted = false;
			}
			if (granted)
			{
				// If the client's IP address is not known, we give access.
				if (ipAddress == null)
				{
					return true;
				}

				// If the user's IP address is known, we let defined ranges restrict access rights
				UserGroupIpRange ipRangeToSearch = new UserGroupIpRange();
				// Only this group's ranges are fetched, and one matching range is enough.
				ipRangeToSearch.setUserGroupId(userGroupId);
				List<UserGroupIpRange> ipRanges = ipRangeDao.findByExample(ipRangeToSearch, con);
				
				// Undefined range or range defined to limit access to empty set?
				if (ipRanges.isEmpty())
				{
					return true;
				}
				
				// We have defined ranges that may deny access!
				boolean ipMatch = false;
				for (UserGroupIpRange range : ipRanges)
				{
					// Ranges that IpNetwork.parse cannot read are skipped and cannot grant access.
					IpNetwork ipNetwork = IpNetwork.parse(range.getIpRange());
					if (ipNetwork != null)
					{
						ipMatch = ipNetwork.matches(ipAddress);
					}
					if (ipMatch)
					{
						// Allow access
						break;
					}
				}
				if (ipMatch)
				{
					return true;
				}
					
				// A denial by IP does not end the check. The walk goes on to the parent, where
				// another link may still grant access.
				Logger.logTrace("Access right: dataProcess " + dataProcessId + ", userGroup " + userGroupId + ", org " + orgId
					+ " would have been generally granted, but will be denied because of the client's IP address.");
			}
			if (null == parentProcess)
			{
				break;
			}
			nextDataProcess = parentProcess;
		}
		// Reached only after the top process has been checked without any grant.
		return false;
	}

	/**
	 * Checks whether a userGroup has access right for the given dataProcessName.
	 * Converts dataProcess name to process and calls hasAccessRight(userGroup, process).
	 *
	 * @param userGroup 	the UserGroup to which a right is tested
	 * @param dataProcessName Test this process
	 * @param ipAddress The client's IP address or null if this is not known (e.g. when calling from within a TXN).
	 * @param cachedObjects
	 * @param con an open DB Connection
	 * @return true, if the usergroup has the right, false otherwise.
	 */
	public boolean hasAccessRightByName(UserGroup userGroup, String dataProcessName, InetAddress ipAddress, Map<String, BusinessObject> cachedObjects, Connection con)
			throws SQLException, BoException
	{
		// The name is resolved with the same cache that hasAccessRight uses. A null result makes
		// hasAccessRight return false.
		DataProcess dataProcess = (DataProcess) new DataProcessService(context, session).resolveDotComName(dataProcessName, cachedObjects, con);
		return hasAccessRight(userGroup, dataProcess, ipAddress, cachedObjects, con);
	}

	
	/**
	 * The arguments are in a different order from findByOrgIdWithItems: the connection comes
	 * first, then the org ID. No items are loaded.
	 */
	public @NotNull List<UserGroup> findByOrgId(Connection arg_con, Long orgId) throws SQLException, SecSignerException
	{
		return findByOrgIdWithItems(orgId, false, arg_con);
	}

	/**
	 * A null orgId is rejected before any query runs. An org with no groups returns the shared
	 * empty list, even when includeItems is true.
	 */
	public @NotNull List<UserGroup> findByOrgIdWithItems(Long orgId, boolean includeItems, Connection arg_con) throws SQLException, SecSignerException
	{
		if (orgId == null)
		{
			throw new SecSignerException("Cannot get usergroups for org. OrgID is null.");
		}
		UserGroup selectBo = new UserGroup();
		selectBo.setOrgId(orgId);
		List<UserGroup> groups = findByExample(selectBo, arg_con);
		if (groups.isEmpty())
		{
			return Collections.emptyList();
		}
		else if (includeItems)
		{
			// Each group gets its item map and allowed names, with one service query per group, as
			// in loadDataItems.
			DataItemService dataItemService = new DataItemService(context, session);
			for (UserGroup userGroup : groups)
			{
				Map dataItemsMap = dataItemService.getUserGroupDataItems(userGroup.getId(), arg_con);
				userGroup.setDataItems(dataItemsMap);
				userGroup.setDataItemsAllowed(allowedItemNames(dataItemsMap));
			}
		}
		return groups;
	}

	/**
	 * Inserts the user group of the request, or updates it if it already has an ID, and writes an audit entry.
	 * 
	 * @param arg_con
	 * @param arg_req
	 * @return
	 * @throws welroren.secsignersigg.SecSignerException
	 * @throws welroren.secsignersigg.BoException
	 * @throws java.sql.SQLException
	 */
	public UserGroupResponse insertUserGroup(Connection arg_con, InsertUserGroupRequest arg_req)
			throws SecSignerException, BoException, LengthLimitException, SQLException
	{

		UserGroup reqGroup;
		UserGroupResponse data = new UserGroupResponse();
		// The request must carry either a group object or a name. When both are missing, status
		// 1300 is returned before any other check.
		if (null == arg_req.getUserGroup() && null == arg_req.getName())
		{
			data.setStatusCode(1300);
			data.setStatusMsg("missing UserGroup in request");
			Logger.logTrace("missing UserGroup in request");
			return data;
		}

		// check if orgId is set
		Long orgId = arg_req.getOrgId();
		// The request's orgId takes precedence, and the session's org is only a fallback. Status
		// 1200 results when both are null.
		if (orgId == null)
		{
			Logger.logTrace("OrgId missing in request data ReqInsertUserGroup. Will check secSession object.");
			orgId = session.getSessionOrgId();
		}
		if (orgId == null)
		{
			data.setStatusCode(1200);
			data.setStatusMsg("missing request data: orgId not found");
			return data;
		}

		// check if an id is set
		reqGroup = arg_req.getUserGroup();
		if (reqGroup == null)
		{
			// Without a group object, a new group is built from the name alone. An empty name also
			// yields status 1300.
			String groupName = arg_req.getName();
			if (StringUtil.isNullOrEmpty(groupName))
			{
				data.setStatusCode(1300);
				data.setStatusMsg("missing request data: userGroup and userGroupName not found");
				return data;
			}
			else
			{
				reqGroup = new UserGroup();
				reqGroup.setName(groupName);
			}
		}
		// The resolved orgId overwrites whatever org the request's group carried.
		reqGroup.setOrgId(orgId);

		// insert or update data base
		if (null == reqGroup.getId())
		{
			// Whether the group has an ID decides between insert and update. Each path writes an
			// audit event with its own event code and message. After an insert, the event uses the
			// newly assigned ID.
			insert(reqGroup, arg_con);
			getSettings().logEventFull(arg_con, reqGroup.getOrgId(), 2400, "Neuanlage Benutzergruppe '" + reqGroup.getName() + "'", reqGroup.getId(), "userGroup", 0L, null);
		}
		else
		{
			updateBoDefault(reqGroup, arg_con);
			getSettings().logEventFull(arg_con, reqGroup.getOrgId(), 2402, "Aenderung Benutzergruppe '" + reqGroup.getName() + "'", reqGroup.getId(), "userGroup", 0L, null);
		}

		// Status 0 with message OK marks success, and the response carries the written group.
		data.setGroup(reqGroup);
		data.setStatusMsg("OK");
		data.setStatusCode(0);

		return data;
	}

	public Long findIdByName(String name, Long orgId, Connection con) throws SQLException, SecSignerException
	{
		// Returns null when the org has no group with this name. findByNameAndOrg throws on null
		// arguments or on duplicate names.
		UserGroup ug = findByNameAndOrg(name, orgId, con);
		if (ug != null)
		{
			return ug.getId();
		}
		return null;
	}

	/**
	 * Finds the groups with the given id and name; a null value matches any.
	 */
	public List<UserGroup> findByIdAndName(Long userGroupId, String name, Connection con) throws SQLException
	{
		UserGroup ug = new UserGroup();
		ug.setId(userGroupId);
		ug.setName(name);
		return findByExample(ug, con);
	}

	/**
	 * Both arguments are required. No match gives null, and more than one match is reported as an
	 * SQLException.
	 */
	public UserGroup findByNameAndOrg(String name, Long orgId, Connection con)
			throws SecSignerException, SQLException
	{
		if (null == name)
		{
			throw new SecSignerException("No name given for UserGroup query.");
		}
		if (null == orgId)
		{
			throw new SecSignerException("No org ID given for UserGroup query.");
		}
		UserGroup request = new UserGroup();
		request.setName(name);
		request.setOrgId(orgId);
		List<UserGroup> userGroups = findByExample(request, con);
		if (userGroups.isEmpty())
		{
			return null;
		}
		if (userGroups.size() > 1)
		{
			throw new SQLException("There are several UserGroup entries with name '" + name + "' and orgId " + orgId + " in SecPKI's data base.");
		}
		return userGroups.get(0);
	}

	public UserGroup findByIdAndOrg(Long userGroupId, Long orgId, Connection con) throws SQLException, SecSignerException
	{
		return findByIdAndOrgWithOptions(userGroupId, orgId, false, false, con);
	}

	/**
	 * The ID and the org must match together, so a group belonging to another org yields null. The
	 * two flags attach the process map and the item map along with their allowed-name maps.
	 * Process labels follow the same wildcard rules as item labels.
	 */
	public UserGroup findByIdAndOrgWithOptions(Long userGroupId, Long orgId, boolean includeDataProcesses, boolean includeDataItems, Connection con) throws SQLException, SecSignerException
	{
		if (null == userGroupId)
		{
			throw new SecSignerException("No user group id given for UserGroup query.");
		}
		if (null == orgId)
		{
			throw new SecSignerException("No org id given for UserGroup query.");
		}
		UserGroup request = new UserGroup();
		request.setId(userGroupId);
		request.setOrgId(orgId);
		List<UserGroup> userGroups = findByExample(request, con);
		if (userGroups.isEmpty())
		{
			return null;
		}
		if (userGroups.size() > 1)
		{
			throw new SQLException("There are several UserGroup entries with id '" + userGroupId + "' and orgId " + orgId + " in SecPKI's data base.");
		}
		UserGroup userGroup = userGroups.get(0);
		if (includeDataProcesses)
		{
			Map dataProcessesMap = new DataProcessService(context, session).getUserGroupDataProcesses(userGroupId, con);
			userGroup.setDataProcesses(dataProcessesMap);
			userGroup.setDataProcessesAllowed(allowedItemNames(dataProcessesMap));
		}
		if (includeDataItems)
		{
			Map dataItemsMap = new DataItemService(context, session).getUserGroupDataItems(userGroup.getId(), con);
			userGroup.setDataItems(dataItemsMap);
			userGroup.setDataItemsAllowed(allowedItemNames(dataItemsMap));
		}
		return userGroup;
	}

	/**
	 * Returns null rather than an empty array when the group has no members. Otherwise it returns
	 * one UserId per membership row, each fetched by a separate UserIdService lookup, in the order
	 * the rows come back.
	 */
	public UserId[] findUserIds(Long userGroupId, Connection con) throws SQLException, SecSignerException
	{
		UserRoleDao urDao = new UserRoleDao(context, session);
		UserRole urToFind = new UserRole();
		urToFind.setUserGroupId(userGroupId);
		List<UserRole> userRoles = urDao.findByExample(urToFind, con);
		if (userRoles.isEmpty())
		{
			return null;
		}
		UserId[] userIds = new UserId[userRoles.size()];
		int i = 0;
		for (UserRole userRole : userRoles)
		{
			UserId userId = new UserIdService(context, session).findUserId(userRole.getUserIdId(), con);
			userIds[i] = userId;
			i++;
		}
		return userIds;
	}

	/**
	 * Like findUserIds, but returns only the raw user ID values with no further lookups. Also
	 * returns null when there are no members.
	 */
	public Long[] findUserIdValues(Long userGroupId, Connection con) throws SQLException
	{
		UserRoleDao urDao = new UserRoleDao(context, session);
		UserRole urToFind = new UserRole();
		urToFind.setUserGroupId(userGroupId);
		List<UserRole> userRoles = urDao.findByExample(urToFind, con);
		if (userRoles.isEmpty())
		{
			return null;
		}
		return userRoles.stream().map(UserRole::getUserIdId).toArray(Long[]::new);
	}

	/**
	 * Deletes the usergroup and all associated data.
	 * According to the foreign keys, the TXN stops if there are some references to this group.
	 * This methods avoids this by deleting the group from all tables that refer to it if necessary. 
	 * @param userGroupId The user group ID
	 * @param orgId The organisations ID of the group. 
	 */
	public long deleteUserGroup(Long userGroupId, Long orgId, Connection con) throws BoException, SecSignerException, SQLException
	{
		if (userGroupId == null)
		{
			throw new SecSignerException("Cannot delete usergroup. UserGoupId is null.");
		}
		if (orgId == null)
		{
			throw new SecSignerException("Cannot delete usergroup with ID '" + userGroupId + "'. OrgId is null.");
		}
		// Every SecPKIAdmin row whose default group is this group is updated with an object whose
		// default group ID is null. Those admin rows stay in place.
		SecPKIAdmin secPkiAdminToUpdate = new SecPKIAdmin();
		secPkiAdminToUpdate.setDefaultUserGroupId(userGroupId);
		SecPKIAdminDao secPkiAdminDao = new SecPKIAdminDao(context, session);
		List<SecPKIAdmin> secPkiAdmins = secPkiAdminDao.findByExample(secPkiAdminToUpdate, con);
		for (SecPKIAdmin secPkiAdmin : secPkiAdmins)
		{
			SecPKIAdmin emptySecPkiAdmin = new SecPKIAdmin();
			emptySecPkiAdmin.setDefaultUserGroupId((Long) null);
			secPkiAdminDao.update(secPkiAdmin, emptySecPkiAdmin, con);
		}
		// Dependent rows are removed before the group row: workflow data, item and process access,
		// memberships, agents, attributes, external group mappings and the generic local group.
		deleteWorkflowData(userGroupId, con);
		DataItemAccess link = new DataItemAccess();
		link.setUserGroupId(userGroupId);
		UserGroupDataItemAccessService accessDao = new UserGroupDataItemAccessService(context, session);
		accessDao.deleteByBo(link, con);

		ProcessAccess processAccess = new ProcessAccess();
		processAccess.setUserGroupId(userGroupId);
		new ProcessAccessDao(context, session).deleteByBo(processAccess, con);

		UserRole role = new UserRole();
		role.setUserGroupId(userGroupId);
		new UserRoleDao(context, session).deleteByBo(role, con);

		UserGroupAgent userGroupAgent = new UserGroupAgent();
		userGroupAgent.setUserGroupId(userGroupId);
		new UserGroupAgentDao(context, session).deleteByBo(userGroupAgent, con);

		UserGroupAttribute userGroupAttribute = new UserGroupAttribute();
		userGroupAttribute.setUserGroupID(userGroupId);
		new UserGroupAttributeDao(context, session).deleteByBo(userGroupAttribute, con);

		new UserGroupExtGroupMapDao(context, session).deleteByUserGroupId(userGroupId, con);
		new GenericUserGroupRepository(context, session).deleteLocalGroup(userGroupId, orgId, con);
		UserGroup userGroup = new UserGroup();
		userGroup.setId(userGroupId);
		userGroup.setOrgId(orgId);
		// The delete matches both ID and org. The returned count is the number of group rows
		// removed by this statement alone.
		long rowsModified = super.delete(userGroup, con);
		// Directory caches are cleared afterwards for the session's org.
		context.getDirectoryServiceManager(session.getSessionOrgId()).clearCaches();

		return rowsModified;
	}
	
	/**
	 * Removes workflow rows tied to the group ID, and throws on a null ID. For signer entries, the
	 * signer rows are read first to learn which steps to delete, and are removed only after those
	 * steps. Workflow steps are deleted one at a time; portfolio steps are deleted in one batch of
	 * IDs.
	 */
	private final void deleteWorkflowData(Long userGroupId, Connection con)
			throws BoException, SecSignerException, SQLException
	{
		if (userGroupId == null)
		{
			throw new SecSignerException("Cannot delete workflow data for usergroup. UserGoupId is null.");
		}

		WorkflAccess workflAccess = new WorkflAccess();
		workflAccess.setUserId(userGroupId);
		new WorkflAccessDao(context, session).deleteByBo(workflAccess, con);

		WorkflAdmin w = new WorkflAdmin();
		w.setPortfolioId(userGroupId);
		new WorkflAdminDao(context, session).deleteByBo(w, con);

		WorkflowManager wm = new WorkflowManager();
		wm.setPortfolioId(userGroupId);
		new WorkflowManagerService(context, session).deleteByBo(wm, con);

		WorkflPfManager wpm = new WorkflPfManager();
		wpm.setPortfolioId(userGroupId);
		new WorkflPfManagerDao(context, session).deleteByBo(wpm, con);

		WorkflPfObserver pfOp = new WorkflPfObserver();
		pfOp.setPortfolioId(userGroupId);
		new WorkflPfObserverDao(context, session).deleteByBo(pfOp, con);

		WorkflStepSigner stepUg = new WorkflStepSigner();
		stepUg.setUserGroupId(userGroupId);
		WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(context, session);
		List<WorkflStepSigner> signers = stepSignerDao.findByExample(stepUg, con);
		if (!signers.isEmpty())
		{
			WorkflowStepDao stepDao = new WorkflowStepDao(context, session);
			for (WorkflStepSigner signer : signers)
			{
				stepDao.deleteStep(signer.getWorkflowStepId(), con);
			}
			stepSignerDao.deleteByBo(stepUg, con);
		}

		WflPfStepSigner pfStepSigner = new WflPfStepSigner();
		pfStepSigner.setUserGroupId(userGroupId);
		WorkflowPfStepSignerDao pfStepSignerDao = new WorkflowPfStepSignerDao(context, session);
		List<WflPfStepSigner> pfStepSigners = pfStepSignerDao.findByExample(pfStepSigner, con);
		if (!pfStepSigners.isEmpty())
		{
			new WorkflPfStepDao(context, session).deleteByIds(
				pfStepSigners.stream().map(WflPfStepSigner::getWorkflPfStepId).collect(Collectors.toList()), con);
			pfStepSignerDao.deleteByBo(pfStepSigner, con);
		}
	}

	/**
	 * Returns the names of the given user's groups that belong to the given org.
	 * 
	 * @param userId
	 * @param orgId
	 * @param includeAnonymousGroup
	 * @param conn
	 * @throws java.sql.SQLException
	 * @throws welroren.secsignersigg.SecSignerException
	 * @return
	 */
	public String[] findNames(Long userId, Long orgId, boolean includeAnonymousGroup, Connection conn) throws SQLException, SecSignerException
	{
		// findByUserId already includes the anonymous group. It is fetched separately here only so
		// that it can be filtered out.
		List<UserGroup> groups = findByUserId(userId, conn);
		UserGroup anonymousGroup = findAnonymousGroup(conn);
		if (!groups.isEmpty())
		{
			ArrayList<String> names = new ArrayList<> (groups.size() + 1);
			for (UserGroup g : groups)
			{
				// Skips a group whose org differs from orgId, and also the anonymous group when
				// includeAnonymousGroup is false. A user with no groups gets the shared empty
				// array.
				if (!g.getOrgId().equals(orgId) || g.equals(anonymousGroup) && !includeAnonymousGroup)
				{
					continue;
				}
				names.add(g.getName());
			}
			return names.toArray(new String[0]);
		}
		return StringUtil.EMPTY_STRINGS;
	}

	/**
	 * Creates a user group for the given org and flushes the org cache.
	 * 
	 * @param name group name
	 * @param orgId the group's org
	 * @param arg_con
	 * @return
	 * @throws welroren.secsignersigg.SecSignerException
	 * @throws welroren.secsignersigg.BoException
	 * @throws java.sql.SQLException
	 */
	public UserGroup createUserGroup(String name, Long orgId, Connection arg_con)
			throws SecSignerException, BoException, SQLException
	{
		// Always clears the org's directory caches after creation.
		return createUserGroupInternal(name, orgId, arg_con, false);
	}

	/**
	 * Validates name and org, saves the group, then registers a matching generic group that refers
	 * to the new group's ID. When skip_flush is true, the org's directory caches are left
	 * untouched.
	 */
	public UserGroup createUserGroupInternal(String name, Long orgId, Connection arg_con, boolean skip_flush)
			throws SecSignerException, BoException, SQLException, LengthLimitException
	{
		// check name
		if (StringUtil.isNullOrEmpty(name))
		{
			throw new SecSignerException("Cannot create user group for org. User group name is null or empty.");
		}
		// check orgId
		if (orgId == null)
		{
			throw new SecSignerException("Cannot create user group for org. OrgID is null.");
		}

		// save
		UserGroup grp = new UserGroup();
		// The stored name is trimmed, but the emptiness check above ran on the untrimmed value.
		grp.setName(name.trim());
		grp.setOrgId(orgId);
		// grp.getId() is read only after save, and the linked generic group needs that ID.
		save(grp, arg_con);

		// Now write linked User Group
		GenericUserGroupRepository genGroups = new GenericUserGroupRepository(context, session);
		// TODO Put real GroupId
		genGroups.findOrCreateGroup(Long.valueOf(1), grp.getId(), grp.getName(), orgId, arg_con);

		if (!skip_flush)
		{
			context.getDirectoryServiceManager(orgId).clearCaches();
		}
		return grp;
	}

}
