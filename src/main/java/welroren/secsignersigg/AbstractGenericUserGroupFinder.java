/*
 * Exposes a service's generic user groups that reference external user groups of one group type
 * and provider, with subclasses supplying both type IDs and building each group object.
 * getGenericGroups loads the external groups and their linked generic groups. listGroupsMatching
 * tests those groups for filter and membership and adds the generic groups mapped beneath each
 * match. getGroupHierarchy uses the same mapping table to build a parent-to-children map of
 * generic group IDs. Each repository or DAO is created fresh per call from the current
 * RequestContext, and SQL failures are rethrown as SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

public abstract class AbstractGenericUserGroupFinder extends AbstractDirectoryService {

	protected AbstractGenericUserGroupFinder(DirectoryServiceManager dsm, Long serviceId, IdentifiedSession identifiedSession) {
		super(dsm, serviceId, identifiedSession);
	}

	/**
	 * Keeps groups that pass the filter (a null filter accepts all) and contain the user, in set
	 * iteration order. With first set, the loop stops after the first match, and that group's
	 * nested groups are not added. Nested groups are appended without filter or membership checks,
	 * so they can appear more than once. Every group from getGenericGroups must be an
	 * AbstractExtUserGroup, or the cast below throws ClassCastException.
	 */
	@Override
	public List<? extends DirectoryUserGroup> listGroupsMatching(String userId, String userDN, Predicate<DirectoryUserGroup> filter, boolean first, Connection conx, boolean fullReference) throws SecSignerException {
		try {
			// Created once outside the loop and reused for every matching group.
			UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(RequestContext.getInstance(), null);
			Set<? extends DirectoryUserGroup> genericGroups = getGenericGroups(conx, fullReference);
			List<DirectoryUserGroup> result = new ArrayList<>();
			for (DirectoryUserGroup group : genericGroups) {
				if ((filter == null || filter.test(group)) && group.checkMembership(userId, userDN, conx)) {
					result.add(group);
					if (first)
						break;

					// the generic user groups nested in a matching group are added as well
					List<Long> extGroupIds = extGroupMapDao.findUserGroupIds(((AbstractExtUserGroup) group).getExtUserGroupId(), conx);
					// A null or empty list means the matched external group has no mapped
					// children.
					if (CollectionUtils.isNotEmpty(extGroupIds)) {
						List<GenericUserGroup> mappedGroups = new GenericUserGroupRepository(RequestContext.getInstance(), null).findByReferenceIds(extGroupIds, serviceId, conx);
						if (!mappedGroups.isEmpty()) {
							SecSignDirectoryService ds = context.getSecSignDirectoryService();
							for (GenericUserGroup genericUserGroup : mappedGroups) {
								// The child's reference ID, as a string, becomes the group ID of a
								// SecSignDirectoryServiceGroup in the service-wide directory
								// service.
								result.add(new SecSignDirectoryServiceGroup(ds, genericUserGroup.getReferenceId().toString(), genericUserGroup.getName(), genericUserGroup.getOrgId()));
							}
						}
					}
				}
			}
			return result;
		} catch (SQLException ex) {
			throw new SecSignerException("Error while getting all generic user groups for user " + userId + " with DN='" + userDN + "'.", ex);
		}
	}

	protected abstract Long getProviderTypeId();

	protected abstract Long getGroupTypeId();

	protected abstract DirectoryUserGroup createGroup(GenericUserGroup genericUserGroup, ExtUserGroup extUserGroup, Connection conx);

	/**
	 * Keys the map by a parent's generic group ID, with the set of generic group IDs mapped under
	 * it as the value. Parents without mapped children get no key, and a query with no rows
	 * returns an empty, mutable map.
	 */
	@Override
	public Map<Long, Set<Long>> getGroupHierarchy(Connection conn, boolean fullReference) throws SecSignerException {
		try {
			GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(RequestContext.getInstance(), null);

			GenericUserGroup ugTmpl = new GenericUserGroup();
			ugTmpl.setOrgId(serviceId);
			// Type 2 is the same generic group type that getGenericGroups and the loop below
			// require.
			ugTmpl.setGenUserGroupTypeId(Long.valueOf(2L));
			ugTmpl.setAlias("GenericUserGroup");

			// join with the external user groups of this group type and provider
			ExtUserGroup extUgTmpl = new ExtUserGroup();
			ExtUserGroup items = new ExtUserGroup();
			// An empty attribute list keeps the joined external group's columns out of the
			// selection, so the join only restricts rows.
			items.setSelectedAttributes(new String[0]);
			extUgTmpl.setSelectTemplate(items);
			extUgTmpl.setAlias("ExtUserGroup");
			// Limits the join to external groups of this finder's group type and provider.
			extUgTmpl.addCondition("extUserGroupTypeId", 0, getGroupTypeId());
			extUgTmpl.addCondition("extUserGroupProvId", 0, getProviderTypeId());

			// Joins each generic group's referenceId to the external group's extUserGroupId.
			ugTmpl.addRelation(extUgTmpl, new String[] {"referenceId"}, new String[] {"extUserGroupId"});

			List<GenericUserGroup> entries = genericUserGroupRepository.findByExample(ugTmpl, conn);
			Map<Long, Set<Long>> matchMap = new HashMap<>();

			if (entries.isEmpty())
				return matchMap;

			UserGroupExtGroupMapDao extGroupMapDao = new UserGroupExtGroupMapDao(RequestContext.getInstance(), null);
			for (GenericUserGroup entry : entries) {
				// Skips any row whose type is not 2, even though the template already asked for
				// type 2.
				if (entry.getGenUserGroupTypeId().intValue() == 2) {
					List<Long> childRefids = extGroupMapDao.findUserGroupIds(entry.getReferenceId(), conn);
					if (CollectionUtils.isNotEmpty(childRefids)) {
						List<GenericUserGroup> genUserGroups = genericUserGroupRepository.findByReferenceIds(childRefids, serviceId, conn);
						if (!genUserGroups.isEmpty()) {
							for (GenericUserGroup child : genUserGroups) {
								// computeIfAbsent creates the child set only once a child exists,
								// so parents with no children stay out of the map.
								Set<Long> children = matchMap.computeIfAbsent(entry.getGenericUserGroupId(), k -> new HashSet<>());
								children.add(child.getGenericUserGroupId());
							}
						}
					}
				}
			}
			return matchMap;

		} catch (SQLException | BoException ex) {
			throw new SecSignerException("Error while getting user group hierarchy for services " + this, ex);
		}
	}


	/**
	 * Runs one generic-group query per external group, so the cost grows with the number of
	 * external groups. The HashSet drops any groups that compare equal.
	 */
	@Override
	public Set<? extends DirectoryUserGroup> getGenericGroups(Connection conn, boolean fullReference) throws SecSignerException {
		try {
			ExtUserGroupService extUserGroupService = new ExtUserGroupService(RequestContext.getInstance(), null);

			ExtUserGroup ugTmpl = new ExtUserGroup();
			ugTmpl.setExtUserGroupTypeId(getGroupTypeId());
			ugTmpl.setExtUserGroupProvId(getProviderTypeId());
			// The external group's user group ID must equal this service's ID.
			ugTmpl.setUserGroupId(serviceId);

			List<ExtUserGroup> extUserGroups = extUserGroupService.findByExample(ugTmpl, conn);
			Logger.logTrace("ExtUserGroups with group type ID " + getGroupTypeId() + " and provider type ID " + getProviderTypeId() + " are: " + extUserGroups);
			GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(RequestContext.getInstance(), null);

			Set<DirectoryUserGroup> result = new HashSet<>();
			for (ExtUserGroup extUserGroup : extUserGroups) {
				GenericUserGroup genUserGroup = new GenericUserGroup();
				genUserGroup.setGenUserGroupTypeId(Long.valueOf(2L));
				genUserGroup.setOrgId(serviceId);
				// Links the generic group to the external group through referenceId, which matches
				// the join used in getGroupHierarchy.
				genUserGroup.setReferenceId(extUserGroup.getId());

				for (GenericUserGroup item : genericUserGroupRepository.findByExample(genUserGroup, conn)) {
					// createGroup receives both records, so a subclass can read fields from the
					// generic and the external group.
					DirectoryUserGroup ugg = createGroup(item, extUserGroup, conn);
					Logger.logTrace("Generic user group matching external user group ID " + extUserGroup.getId() + " is " + ugg);
					result.add(ugg);
				}
			}
			return result;
		} catch (SQLException ex) {
			throw new SecSignerException("Error while getting all generic user groups for service " + this, ex);
		}
	}

	/**
	 * Reports the provider type ID as this service's provider ID.
	 */
	@Override
	public Long getProviderId() {
		return getProviderTypeId();
	}


}
