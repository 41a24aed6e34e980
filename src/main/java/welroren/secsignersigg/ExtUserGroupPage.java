/*
 * REST resource that lists, shows, creates, updates and deletes external user groups of the
 * session's organisation, and renders their create and detail dialogs. The HTTP handlers branch on
 * isUsingRestDefaults: with a path id they act on one group, otherwise on the collection. Creation
 * and deletion run through a list of hooks, which are asked for permission before a group is
 * saved, notified after saving and notified before deletion, so dependent objects such as the
 * linked generic user group follow the external group's lifetime. The handlers fill the inherited
 * result map, which createHtml later reads and, for the detail dialog, partly empties. The
 * operations check a named permission, and most also check that the group's org matches the
 * session org.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtAppUser;
import welroren.mobile.bo.ExtUserGroup;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.SoftSignUserGrp;

/**
 * Resource mapper for external user group specific operations.
 */
public class ExtUserGroupPage extends AbstractResourceMapper {

	/**
	 * Different Hooks for ExtUserGroup Creation/Deletion, based on Variant.
	 */
	private interface ExtUserGroupHook {
		/**
		 * Called before the request is parsed or anything is saved; throwing here aborts creation
		 * with nothing written.
		 */
		void checkCreatePermission(RequestContext context, Connection conn) throws SecResultException;

		/**
		 * Receives the dialog built so far and returns the one to use next; renderCreateDialog
		 * chains the hooks through this, so a hook may hand back its input or a different builder.
		 */
		StringBuilder appendDialogPart(StringBuilder baseDialog);

		/**
		 * Runs after the group has been saved on the same connection; createExtUserGroup turns any
		 * exception thrown here into a 500 RestException.
		 */
		void onCreated(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) throws SecResultException, SecSignerException, SQLException, BoException;

		/**
		 * Runs after the local group mappings are removed and before the group row itself is
		 * deleted, so dependents can still be found by the group's id.
		 */
		void onDeleting(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) throws SecSignerException;
	}

	/**
	 * Hooks run in list order in each phase; the list is built with List.of and cannot be changed
	 * afterwards.
	 */
	private List<ExtUserGroupHook> hooks;

	/**
	 * Each external user group gets its generic user group of type 2, as the external groups
	 * that the directories and identity providers create do.
	 */
	public ExtUserGroupPage() {
		// The hook reads the permission checker, session org and identity provider through owner,
		// so owner must be set before the hook is used.
		GenericUserGroupHook genericHook = new GenericUserGroupHook();
		genericHook.owner = this;
		hooks = List.of(genericHook);
	}

	/**
	 * The NoOp variant - does nothing
	 */
	private class NoOpHook implements ExtUserGroupHook {

		/**
		 * Every phase is empty and the dialog is passed through unchanged, so this hook has no
		 * effect on creation or deletion.
		 */
		@Override
		public void checkCreatePermission(RequestContext context, Connection conn) { }

		@Override
		public StringBuilder appendDialogPart(StringBuilder baseDialog) {
			return baseDialog;
		}

		@Override
		public void onCreated(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) {	}

		@Override
		public void onDeleting(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) { }
	}

	/**
	 * The Pin Account variant - user of this ext group get a PIN account
	 */
	private class PinAccountHook implements ExtUserGroupHook {
		/**
		 * Must be set before any method that does work is called; those methods read the session,
		 * request parameters and permission checker through it.
		 */
		ExtUserGroupPage owner;

		@Override
		public void checkCreatePermission(RequestContext context, Connection conn) throws SecResultException {
			// Both permissions are needed because onCreated creates a PIN account and then adds it
			// to local user groups.
			if (!owner.permissionChecker.hasPermission("welroren.secsignid.rest.v1.PINAccount.createPINAccount", context, conn)) {
				throw new RestException("User '" + owner.permissionChecker.getUserName() + "' is not allowed to create pin account.", 403);
			}
			if (!owner.permissionChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers", context, conn)) {
				throw new RestException("User '" + owner.permissionChecker.getUserName() + "' is not allowed to update members of user groups.", 403);
			}
		}

		@Override
		public StringBuilder appendDialogPart(StringBuilder baseDialog) {
			return owner.loadTemplate("pattern/pattern_extusergroup_dialog_create_update_pinaccount.html");
		}

		@Override
		public void onDeleting(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) { }

		/**
		 * Create PIN account to go with this ExtUserGroup.
		 */
		@Override
		public void onCreated(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) throws SecResultException, SecSignerException, SQLException, BoException {
			// create pin, add user to group
			UserRoleDao uga = new UserRoleDao(context, owner.getIdentityProvider());
			// The PIN account is created first because its user id is what joins the mapped local
			// groups and the external app users below.
			Pin pin = createPinAccount(group, context, conn);
			Long orgId = owner.getSessionOrgId();

			// One membership is added per local group mapped to this external group, and each add
			// is checked; with no mapping the PIN user joins no group.
			List<Long> localUserGroupIds = new UserGroupExtGroupMapDao(context, owner.getIdentityProvider()).findUserGroupIds(group.getId(), conn);
			if (CollectionUtils.isNotEmpty(localUserGroupIds)) {
				for (Long localUserGroupId : localUserGroupIds) {
					checkResponse(uga.addGroupToUser(pin.getUserIdId(), localUserGroupId, orgId, conn));
				}
			}
			// Each comma-separated piece of the extuserattributes parameter becomes one external
			// app user on the same PIN.
			addExtAppUsers(pin, group, StringUtil.splitOnChar(owner.getParameter("extuserattributes"), ','), context, conn);
		}

		/**
		 * Create PIN account for ExtAppUser of specified ExtUserGroup
		 */
		private final Pin createPinAccount(ExtUserGroup group, RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
			ReqCreateAccount account = buildAccountRequest(group, context, conn);

			UserId caller = new UserId();
			// The session user is recorded as the caller and the session org as the org of the new
			// account.
			caller.setId(owner.getSessionUserId());

			Long orgId = owner.getSessionOrgId();

			PinAccountService pinAccountCreator = new PinAccountService(context, owner.getIdentityProvider());
			ResCreateAccount result;
			try {
				result = pinAccountCreator.createAccount(conn, caller, orgId, account);
				checkResponse(result);
			} catch (BoException | SQLException e) {
				Logger.logException(e);
				throw new ServiceException("Error while creating new pin account", e);
			}
			return result.getPin();
		}

		/**
		 * Build ReqCreateAccount for specified ext group.
		 */
		private final ReqCreateAccount buildAccountRequest(ExtUserGroup group, RequestContext context, Connection conn) throws SQLException, SecSignerException {
			// The account name is derived from the group's key, and the PIN comes from
			// generateUniqueId with length argument 28.
			String accountKey = group.buildKey();
			String password = SecSignIdManager.generateUniqueId(null, 28);

			ReqCreateAccount account = new ReqCreateAccount();
			account.setAccount(accountKey);
			account.setPIN(password);
			// The org short name is looked up from the session org id.
			account.setOrgShortName(new OrgDao(context, null).getShortNameByOrgId(conn, owner.getSessionOrgId()));
			return account;
		}

		/**
		 * create new extapp users on the pin
		 */
		private final void addExtAppUsers(Pin pin, ExtUserGroup group, String[] attributes, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException {
			// An empty attribute list is rejected; at this point the PIN account and its group
			// memberships from onCreated have already been written.
			if(attributes.length == 0){
				throw  new ServiceException("Mandatory field extUserAttributes must not be empty");
			}
			List<ExtAppUser> users = new ArrayList<>();

			for(String attr : attributes) {
				ExtAppUser user = new ExtAppUser();
				user.setUserIdId(pin.getUserIdId());
				// Only the id for the provider kind the group belongs to is set; a group that is
				// neither an LDAP directory nor an OIDC provider leaves both unset.
				if(group.isLdapDir()) {
					user.setExtLdapDirId(group.getExtUserGroupProvId());
				}
				if(group.isOidcIdentityProv()) {
					user.setOidcIdentityProvId(group.getExtUserGroupProvId());
				}
				user.setExtUserAttribute(attr);
				users.add(user);
			}
			new ExtAppUserService(context, owner.getIdentityProvider()).saveAll(new ArrayList<>(users), conn);
		}
	}

	/**
	 * The generic variant creates a genericusergroup linked to the external user group
	 * and deletes it again when the external user group is deleted.
	 */
	private class GenericUserGroupHook implements ExtUserGroupHook {
		/**
		 * Must be set before the hook is used; every method that does work reads the session org
		 * or permission checker through it.
		 */
		ExtUserGroupPage owner;

		@Override
		public void checkCreatePermission(RequestContext context, Connection conn) throws SecResultException {
			if(!owner.permissionChecker.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup", context, conn)) {
				throw new RestException("User '" + owner.permissionChecker.getUserName() + "' is not allowed to create a generic user group.", 403);
			}
		}

		@Override
		public StringBuilder appendDialogPart(StringBuilder baseDialog) {
			return baseDialog;
		}

		@Override
		public void onCreated(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) throws SecSignerException, BoException, SQLException {
			GenericUserGroupRepository genericUserGroupService = new GenericUserGroupRepository(context, cfg);

			// The generic group is keyed by type 2 and the external group's id and takes the
			// external group's name and the session org.
			genericUserGroupService.findOrCreateGroup(
					Long.valueOf(2L), group.getId(),
					group.getName(), owner.getSessionOrgId(),
					conn);
		}

		@Override
		public void onDeleting(ExtUserGroup group, RequestContext context, DaoConfig cfg, Connection conn) throws SecSignerException {
			GenericUserGroupRepository genericUserGroupService = new GenericUserGroupRepository(context, owner.getIdentityProvider());
			try {
				// Failures are wrapped in ServiceException, so deleteExtUserGroup stops before
				// deleting the external group itself.
				genericUserGroupService.deleteExternalGroup(group.getId(), owner.getSessionOrgId(), conn);
			} catch (BoException | SQLException e) {
				throw new ServiceException("Error while deleting dependent generic user group: " + e.getMessage(), e);
			}
		}
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException, ConfigException {
		// With a path id the result holds the details plus seal data, which renderDetailsDialog
		// later takes out again; without one it holds the list of groups.
		if (isUsingRestDefaults()) {
			Long id = getPathId(0);
			result = getExtUserGroupDetails(id, context, conn);
			result.putAll(getSoftSealsData(id, context, conn));
		} else {
			result = getExtUserGroupList(context,conn);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if(isUsingRestDefaults()) {
			// The update writes nothing to result, so result keeps its previous content.
			updateExtUserGroup(getPathId(0), context, conn);
		}
		else {
			result = createExtUserGroup(context, conn);
		}
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
		if (isUsingRestDefaults()) {
			// The path may carry several ids; each is deleted in turn with its own permission and
			// org check, and an exception stops the loop after the earlier ids were processed.
			Long[] separateIds = getPathParamLongs(0);

			if (separateIds != null) {
				for (Long id : separateIds) {
					deleteExtUserGroup(id, context, conn);
				}
			}
			// The directory and permissions are refreshed once after all deletions, even when no
			// id was given.
			context.getDirectoryService().update(getSessionOrgId(), null, false);
			permissionChecker.refreshPermissions();
		} else {
			throw wrongParameterCount();
		}

	}

	/**
	 * Updates either the local user group mapping of an ExtUserGroup (parameter update=groups)
	 * or the ExtUserGroup itself.
	 */
	private final void updateExtUserGroup(Long id, RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update ext group mapping.", 403);
		}
		// update=groups replaces the group's local mappings; any other value edits the group's own
		// fields.
		if("groups".equals(getFirstParamValue("update"))){

			ExtUserGroup extGroup = new ExtUserGroupService(context, getIdentityProvider()).loadExtUserGroup(id, true, conn);
			// A group that cannot be loaded is answered like a group of another org, with 403.
			if (extGroup == null || !getSessionOrgId().equals(extGroup.getUserGroupId())) {
				throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update ext group mapping of another org.", 403);
			}

			UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(context, getIdentityProvider());

			// Existing mappings are removed first so the request's list becomes the whole new
			// mapping; sending neither groups nor groupid leaves the group with no mapping.
			extGroupMapDao.deleteByExtUserGroupId(id, conn);

			List<String> groupnames = getParamStrings("groups");
			List<Long> groupids = getParamLongs("groupid");

			// Names take precedence, and groupid is read only when no name is given; names with no
			// matching group in the session org are skipped.
			if(CollectionUtils.isNotEmpty(groupnames)){
				Long orgId = getSessionOrgId();
				UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());
				for(String username : groupnames) {
					UserGroup group = userGroupDao.findByNameAndOrg(username, orgId, conn);
					if(group != null) {
						extGroupMapDao.createMapping(group.getId(), id, conn);
					}
				}
			}
			else if(CollectionUtils.isNotEmpty(groupids)){
				for(Long groupid : groupids){
					extGroupMapDao.createMapping(groupid, id, conn);
				}
			}

			// Permissions, directory and directory cache are refreshed because mapping changes
			// alter what members may do.
			permissionChecker.refreshPermissions();
			context.getDirectoryService().update(getSessionOrgId(), null, true);
			updateDirectory((Long[])null);
		} else {

			// The same parsing as creation is used, so the name is required and the provider id
			// must be numeric.
			ExtUserGroup modifiedGroup = parseExtUserGroup();

			ExtUserGroup condGroup = new ExtUserGroup();
			condGroup.setId(id);
			// The condition carries the session org, so the update only matches a group of that
			// org.
			condGroup.setUserGroupId(getSessionOrgId());

			ExtUserGroupService extUserGroupDao = new ExtUserGroupService(context, getIdentityProvider());
			try {
				extUserGroupDao.update(modifiedGroup, condGroup, conn);
				context.getDirectoryService().update(getSessionOrgId(), null, true);

			} catch (BoException e) {
				throw new RestException("External user group could not be updated: " + e.getMessage(),
						500, e);
			}
		}
	}

	/**
	 * Delete an ExtUserGroup.
	 * Its mappings to local user groups are removed and the hooks are notified before deletion.
	 */
	private final void deleteExtUserGroup(Long id, RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an external user group.", 403);
		}

		// The group is loaded before anything is removed because the hooks need the full object.
		Logger.logInfo("Deleting external user group with ID '" + id + "'.");

		try {
			ExtUserGroupService extUserGroupDao = new ExtUserGroupService(context, getIdentityProvider());

			// Note: Not needed for the delete operation - but variants need the actual instance.
			ExtUserGroup extGroup = extUserGroupDao.getById(id, conn);

			// First check that current session user is allowed to delete this group
			// Note: the test is based on DB data, not session data.
			if(!extGroup.getUserGroupId().equals(getSessionOrgId())) {
				throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to delete an external user group of another org.", 403);
			}

			UserGroupExtGroupMapDao llugDao = new UserGroupExtGroupMapDao(context, getIdentityProvider());
			// Mappings are removed before the hooks and the delete so no local group keeps
			// pointing at the deleted id.
			llugDao.deleteByExtUserGroupId(id, conn);

			// This calls the variants onDeleting:
			for (ExtUserGroupHook hook : hooks) {
				hook.onDeleting(extGroup, context, getIdentityProvider(), conn);
			}

			// Deleting the row comes last, after every hook has removed its dependents.
			extUserGroupDao.deleteByBo(extGroup, conn);
			context.getDirectoryService().update(getSessionOrgId(), null, true);

		} catch (BoException e) {
			Logger.logException(e);
			// Business failures become a 500 with the underlying message; permission failures keep
			// their 403.
			throw new RestException("External user group cannot be deleted: " + e.getMessage(), 500, e);
		}

	}

	/**
	 * Returns the details of an ExtUserGroup including its mapped local user groups.
	 */
	private final Map<String, Object> getExtUserGroupDetails(Long id, RequestContext context, Connection conn) throws SecResultException, SQLException, SecSignerException, ConfigException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a external user group.", 403);
		}

		ExtUserGroupService extUserGroupDao = new ExtUserGroupService(context, getIdentityProvider());
		ExtUserGroup group = extUserGroupDao.loadExtUserGroup(id,true,conn);

        // The org check uses the stored group, not request data.
        if(!group.getUserGroupId().equals(getSessionOrgId())) {
            throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a external user group of another org.", 403);
        }

		// The base map is built first; the mapped local groups are added under one extra key.
		Map<String, Object> map = extUserGroupToMap(group, extUserGroupDao, conn);

		UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(context, getIdentityProvider());
		List<UserGroup> mappedUserGroups = extGroupMapDao.findMappedUserGroups(id, getSessionOrgId(), conn);
		if (!mappedUserGroups.isEmpty()) {
			UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());

			// Keyed by local group name; a later group with the same name replaces an earlier one.
			Map<String, Map<String, Object>> u = new HashMap<>();
			for (UserGroup userGroup : mappedUserGroups) {
				Map<String, Object> m = toMap(userGroup, userGroupDao, extGroupMapDao, conn);
				u.put(userGroup.getName(), m);
			}
			map.put("mappedlocalusergroups", u);
		}
		else {
			// the key is always present, null if no local user group is mapped
			map.put("mappedlocalusergroups", null);
		}
		return map;
	}

	/**
	 * Returns info about the linkage with soft seals as a map.
	 * The map contains three keys:
	 *  - "seals": Map of sealID -> sealAttributes, the seals usable for the user group
	 *  - "links": Map of linkID -> linkAttributes, the seals already linked
	 *  - "usergroupID": ID of the user group linked to this external group
	 * An empty map is returned if there are neither usable nor linked seals.
	 */
	@NotNull
	private final Map<String, Object> getSoftSealsData(@NotNull Long groupId, RequestContext context, Connection conn) throws SecSignerException {
		// Fails fast with a clear message instead of an NPE deeper in the lookup.
		Objects.requireNonNull(groupId, "Given group ID must not be null.");

		// Seal links belong to the generic user group of type 2 that GenericUserGroupHook creates
		// for this external group, not to the external group itself.
		Long usergroupId = new GenericUserGroupRepository(context,null).findGroup(Long.valueOf(2L),groupId,getSessionOrgId(),conn).getId();

		SoftSignUnitDao unitDao = new SoftSignUnitDao(context, null);
		SoftSignUserGrpDao linkDao = new SoftSignUserGrpDao(context, null);

		List<SoftSignUnit> usableSeals = unitDao.findSealUnits(getSessionOrgId(), false, conn);
		List<SoftSignUserGrp> linkedSeals = linkDao.findByUserGroupId(usergroupId, conn);
		// With no usable and no linked seals the map is empty, which renderDetailsDialog reads as
		// no seal data.
		if (usableSeals.isEmpty() && linkedSeals.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Long, Map<String, Object>> usable = buildSealMap(usableSeals, context);
		// Only the outer map is copied; its inner maps are shared with usable, so the linked,
		// linkID and main entries written below also show up in usable.
		Map<Long, Map<String, Object>> available = new HashMap<>(usable); // be aware of shallow copy !
		Map<Long, Map<String, Object>> linked = new HashMap<>();
		for (SoftSignUserGrp slink : linkedSeals) {
			// Each link gets its own copy of its seal's attributes plus softSignUnitID and main,
			// keyed by link id; e.g. link 7 to seal 3 yields links[7] with seal 3's subject, dates
			// and active flag and softSignUnitID 3.
			Map<String, Object> tmp = new HashMap<>(usable.get(slink.getSoftSignUnitId()));
			tmp.put("softSignUnitID", slink.getSoftSignUnitId());
			tmp.put("main", slink.getMain());
			linked.put(slink.getId(), tmp);

			available.get(slink.getSoftSignUnitId()).put("linked", true);
			available.get(slink.getSoftSignUnitId()).put("linkID", slink.getId());
			available.get(slink.getSoftSignUnitId()).put("main", slink.getMain());
		}
		available.entrySet()
				.removeIf(e -> {
					Map<String, Object> mapEntry = e.getValue();
					// Inactive seals are dropped from the offered list unless already linked; a
					// seal whose active value is null stays in it.
					return mapEntry.containsKey("active") && Boolean.FALSE.equals(mapEntry.get("active")) && !mapEntry.containsKey("linked");
				});
		Map<String, Object> result = new HashMap<>();
		result.put("seals", available);
		result.put("links", linked);
		// The generic group's id is returned so the dialog can address links to it.
		result.put("usergroupID", usergroupId);
		return result;
	}

	/**
	 * Returns usable Seals as a map.
	 * The map contains unitIDs as keys to map containing cert information, validity, active state.
	 */
	private final Map<Long, Map<String, Object>> buildSealMap(List<SoftSignUnit> seals, RequestContext context) {
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (SoftSignUnit seal : seals) {
			Map<String, Object> tmpMap = new HashMap<>();
			try {
				// A seal whose name cannot be read is still listed, with subject "Unknown".
				tmpMap.put("subject", context.getSoftSignUnitInfo().getSealName(seal));
			} catch (IllegalStateException e) {
				Logger.logError("Could not parse certificate for seal with ID " + seal.getId());
				tmpMap.put("subject", "Unknown"); // hardcoded, maybe better have a message here.
			}
			tmpMap.put("validnotbefore", seal.getCertValidNotAfter());
			tmpMap.put("validnotafter", seal.getActivationDate());
			tmpMap.put("active", seal.getActive());

			// Keyed by seal unit id, which is how the links look their seal up.
			result.put(seal.getId(), tmpMap);
		}
		return result;
	}

	/**
	 * Returns map of map (returned by getSoftSealsData) as a list of maps.
	 */
	private final List<Map<String, Object>> toGroupList(@NotNull Map<Long, Object> groups) {
		Objects.requireNonNull(groups, "Given map must not be null.");

		List<Map<String, Object>> groupList = new ArrayList<>();
		for (Map.Entry<Long, Object> child : groups.entrySet()) {
			Long softSignUserGrpID = child.getKey();
			// Values are cast unchecked and must be the attribute maps built by getSoftSealsData;
			// each map is copied and gets its key, the link id, as softSignUserGrpID.
			Map<String, Object> params = (Map<String, Object>) child.getValue();
			Map<String, Object> list = new HashMap<>(params);
			list.put("softSignUserGrpID", softSignUserGrpID);
			groupList.add(list);
		}
		return groupList;
	}

	/**
	 * Creates the linked seals portlet from the list returned by getSoftSealsData.
	 */
	private final StringBuilder renderSealList(@NotNull List<Map<String, Object>> links) {
		Objects.requireNonNull(links, "Given list must not be null.");

		StringBuilder builder = new StringBuilder(getPatternText("pattern/pattern_listview_start.html"));

		builder.append(getPatternText("pattern/pattern_usergroup_details_seals_listhead.html"));

		StringBuilder linkLine = getPatternText("pattern/pattern_usergroup_details_seals_listitem.html");

		for (Map<String, Object> map : links) {
			Map<String, String> changedEntries = new HashMap<>();
			// Each link map must hold subject, validnotbefore and validnotafter; a missing date
			// makes toString throw a NullPointerException.
			changedEntries.put("%subject%", (String) map.get("subject"));
			changedEntries.put("%validfrom%", map.get("validnotbefore").toString());
			changedEntries.put("%validto%", map.get("validnotafter").toString());
			// The main flag marks the row's checkbox; anything other than Boolean.TRUE leaves it
			// unchecked.
			changedEntries.put("%checked%", Boolean.TRUE.equals(map.get("main")) ? "checked" : "");
			changedEntries.put("%details_url%", "/rest/v1/SoftKey/" + map.get("softSignUnitID"));


			// Each row starts from a fresh copy of the item template so replacements from earlier
			// rows do not carry over.
			StringBuilder line = new StringBuilder(linkLine);
			StringUtil.replaceKeysEscaped(line, changedEntries);
			builder.append(line);
		}
		builder.append(getPatternText("pattern/pattern_listview_end.html"));
		return builder;
	}

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	/**
	 * Create a new {@link ExtUserGroup} in Database.
	 * Request parameters:
	 *    - extusergroupname mandatory
	 *    - extusergrouptypeid optional
	 *    - extusergroupprovid
	 *    - usergroupid optional, local user group the new group is mapped to
	 *    - extuserattributes, used by the PIN account hook
	 * The hooks are asked for permission before and notified after the group is saved.
	 *
	 * @return the newly created group as a map
	 * @throws RestException if permissions are missing or the group cannot be created
	 */
	private final Map<String, Object> createExtUserGroup(RequestContext context, Connection conn) throws SecResultException {
		// The caller's own create permission is checked before the hooks add theirs.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create an external user group.", 403);
		}

		// Every hook must grant its permission before the request is parsed or anything is saved.
		for (ExtUserGroupHook hook : hooks) {
			hook.checkCreatePermission(context, conn);
		}

		ExtUserGroup group = parseExtUserGroup();

		ExtUserGroupService extUserGroupDao = new ExtUserGroupService(context, getIdentityProvider());
		try {
			// The group is saved before the hooks run because they key their dependents on the
			// stored group's id.
			extUserGroupDao.save(group, conn);
			Logger.logTrace("New external user group " + group.getName() + " was created explicitly");

			// Call the hooks onCreated
			for (ExtUserGroupHook hook : hooks) {
				hook.onCreated(group, context, getIdentityProvider(), conn);
			}

			// The optional mapping is created after the hooks run, so a hook looking up this
			// group's mappings does not see it.
			Long ugId = getParamLong("usergroupid");
			if (ugId != null) {
				UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(context, getIdentityProvider());
				extGroupMapDao.createMapping(ugId, group.getId(), conn);
			}

			// The directory is refreshed so the new group is visible.
			context.getDirectoryService().update(getSessionOrgId(), null, true);
			return toMap(group);

		} catch (Exception e) {
			Logger.logException(e);
			throw new RestException("External user group could not be created: " + e.getMessage(),
					500, e);
		}
	}

	/**
	 * Parse parameters from the request and fill an ExtUserGroup object with them
	 * @throws RestException if the type id cannot be parsed or the name is missing
	 */
	private final ExtUserGroup parseExtUserGroup() throws SecResultException {
		Long extUserGroupTypeId = null;

		try {
			// the type id is optional
			String extUserGroupTypeIdParam = getFirstParamValue("extusergrouptypeid");
			if(!StringUtil.isNullOrEmpty(extUserGroupTypeIdParam)) {
				// A non-numeric type id is answered with 400 and the parse message; an empty or
				// missing one leaves the type null.
				extUserGroupTypeId = Long.valueOf(extUserGroupTypeIdParam);
			}
		} catch (Exception e) {
			Logger.logException(e);
			throw new RestException("Cannot parse extusergrouptypeid value: " + e.getMessage(),
					400, e);
		}

		String name = getFirstParamValue("extusergroupname");
		if (StringUtil.isNullOrEmpty(name)) {
			throw new RestException("No group name for external user group given", 400);
		}

		String extUserGroupProvId = getFirstParamValue("extusergroupprovid");

		ExtUserGroup group = new ExtUserGroup();
		group.setUserGroupId(getSessionOrgId());
		group.setExtUserGroupTypeId(extUserGroupTypeId);
		// A missing or non-numeric provider id makes Long.valueOf throw NumberFormatException,
		// outside the 400 mapping above.
		group.setExtUserGroupProvId(Long.valueOf(extUserGroupProvId));
		group.setName(name);

		return group;
	}

	/**
	 * Returns the {@link ExtUserGroup}s of the current org, or of one provider if
	 * extusergroupprovid and extusergrouptypeid are given, each with its mapped local user groups.
	 */
	private final Map<String, Object> getExtUserGroupList(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException, ConfigException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", context, conn)) {
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get a list of external user groups.", 403);
		}

		Map<String, Object> map = new HashMap<>();

		ExtUserGroupService extUserGroupDao = new ExtUserGroupService(context, getIdentityProvider());

		List<ExtUserGroup> extUserGroupList;

		// Filtering by provider needs both provider and type; type 1 lists LDAP groups and any
		// other type OIDC groups, e.g. provid=5 with typeid=1 lists the LDAP groups of provider 5.
		if (getFirstParamValue("extusergroupprovid") != null && getFirstParamValue("extusergrouptypeid") != null) {

			Long extUserGroupProvId = Long.valueOf(getFirstParamValue("extusergroupprovid"));
			Long extUserGroupTypeId = Long.valueOf(getFirstParamValue("extusergrouptypeid"));

			if (extUserGroupTypeId.equals(1L)) {
				extUserGroupList = extUserGroupDao.listLdapGroups(extUserGroupProvId, conn);
			} else {
				extUserGroupList = extUserGroupDao.listOidcGroups(extUserGroupProvId, conn);
			}
		} else {
			extUserGroupList = extUserGroupDao.listByOrg(getSessionOrgId(), conn);
		}

		if (extUserGroupList != null) {
			for (ExtUserGroup group : extUserGroupList) {
				// Groups of other orgs are skipped, which matters when listing by provider instead
				// of by org.
				if (!getSessionOrgId().equals(group.getUserGroupId())) {
					continue;
				}
				Map<String, Object> m = extUserGroupToMap(group, extUserGroupDao, conn);

				UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(context, getIdentityProvider());
				List<UserGroup> mappedUserGroups = extGroupMapDao.findMappedUserGroups(group.getId(), getSessionOrgId(), conn);
				if(!mappedUserGroups.isEmpty()) {
					UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());

					Map<String, Map<String, Object>> u = new HashMap<>();
					for (UserGroup userGroup : mappedUserGroups) {
						Map<String, Object> m1 = toMap(userGroup, userGroupDao, extGroupMapDao, conn);
						u.put(userGroup.getName(), m1);
					}
					m.put("mappedlocalusergroups", u);
				}
				else {
					// the key is always present, null if no local user group is mapped
					m.put("mappedlocalusergroups", null);
				}
				// The outer map is keyed by the group id as a string.
				map.put(String.valueOf(group.getId()), m);
			}
		}
		return map;
	}

	@Override
	public StringBuilder createHtml() {
		// The dialog follows the request shape: with a path id the detail view, otherwise the
		// create form.
		if (isUsingRestDefaults()) {
			return renderDetailsDialog();
		}
		else {
			return renderCreateDialog();
		}
	}

	/**
	 * Render HTML code for dialog create ext group
	 */
	private final StringBuilder renderCreateDialog() {
		StringBuilder content = getPatternText("pattern/pattern_extusergroup_dialog_create_update.html");

		for (ExtUserGroupHook hook : hooks) {
			// Each hook may replace the dialog, so the builder returned by the last hook is the
			// one used.
			content = hook.appendDialogPart(content);
		}

		// The inherited result map supplies the values for the extusergroup form item.
		Map<String, Object> emptyFormValues = result;
		content.append(renderItem(emptyFormValues, "extusergroup", true));

		return content;
	}

	/**
	 * Render detail view for usergroup. Shows linked SoftSeals if seal data is present.
	 * NOTE: result object is modified!
	 *
	 * @return StringBuilder with HTML code.
	 */
	private final StringBuilder renderDetailsDialog() {

		StringBuilder content = getPatternText("pattern/pattern_extusergroup_dialog_create_update.html");
		content.append(getPatternText("pattern/pattern_extusergroup_details.html"));

		StringBuilder availableSeals = null;
		Map<String, String> dialogItems = new HashMap<>();
		// Seal data is present only when getSoftSealsData returned a non-empty map.
		if (!result.containsKey("links")) {
			// no seal data: remove the seal part from the template
			StringUtil.removeBracketed(content, "%linkedseal%");
		}
		else {
			// The seal keys are removed from result so they do not reach the generic key
			// replacement below; a second render would find no seal data.
			Map<Long, Object> seals = (Map<Long, Object>) result.remove("seals");
			Map<Long, Object> links = (Map<Long, Object>) result.remove("links");
			Long groupId = (Long) result.remove("usergroupID");
			availableSeals = renderSealList(toGroupList(links));

			// The usable seals are embedded as JSON together with the generic group's id.
			dialogItems.put("%usableSeals%", Json.toJson(seals));
			dialogItems.put("%usergroupID%", groupId.toString());
		}

		// The mapped local groups are rendered before result is used for replacement.
		StringBuilder groups = PatternHtmlBuilder.renderUserGroups(this,(Map<String, Object>)result.get("mappedlocalusergroups"));

		// Replacement runs in two passes: first the group's own values, then the rendered group
		// list and seal parts.
		StringUtil.replaceKeysWithFlag(content, toReplaceValues(result), false);

		Map<String, String> values = new HashMap<>();

		values.put("%groupsitem%", groups.toString());

		if (availableSeals != null) {
			values.put("%seals%", availableSeals.toString());
			values.putAll(dialogItems);
		}
		StringUtil.replaceKeysWithFlag(content, values, false);
		return content;
	}
}
