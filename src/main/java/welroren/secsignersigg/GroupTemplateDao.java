/*
 * Stores group templates per organisation together with their links to generic user groups, which
 * live in a separate link table handled by GroupTemplateGenericUserGroupDao. Reads in findById,
 * findAllByOrgId and create fill each template's generic user group objects and id list through
 * fillGenericUserGroups. Writes in create and update rewrite the link rows through
 * saveGenericUserGroupIds, which deletes all existing links and then inserts one row per id. Every
 * public method except delete requires an org id and throws SecSignerException without one, and
 * delete removes the link rows before the template row.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.GrpTmpltGenGrp;

/**
 * Business logic class for {@link GroupTemplate}.
 *
 */
public class GroupTemplateDao extends BaseDao<GroupTemplate> {

	public GroupTemplateDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected GroupTemplate createBo() {
		return new GroupTemplate();
	}

	/**
	 * Filters by both org id and template id, so a template id that belongs to another org yields
	 * null rather than that template.
	 */
	public GroupTemplate findById(Long groupTemplateId, Long applicableOrgId, Connection connection) throws SQLException, SecSignerException {
		if(applicableOrgId == null) {
			throw new SecSignerException("No orgId was provided.");
		}
		GroupTemplate example = new GroupTemplate();
		example.setOrgId(applicableOrgId);
		example.setId(groupTemplateId);
		List<GroupTemplate> groupTemplates = findByExample(example, connection);
		if(groupTemplates.isEmpty()) {
			return null;
		}
		// Only the first match is used, and it is filled with its linked generic user groups
		// before being returned.
		GroupTemplate groupTemplate = groupTemplates.get(0);
		fillGenericUserGroups(groupTemplate, connection);
		return groupTemplate;
	}

	/**
	 * Loads the generic user groups linked to the template through the link-table DAO and stores
	 * both the objects and their ids on the template, replacing whatever lists it held before.
	 */
	private final void fillGenericUserGroups(GroupTemplate groupTemplate, Connection connection) throws SQLException {
		List<GenericUserGroup> genericUserGroups = findAssociated(new GenericUserGroup(), groupTemplate.getId(), new GroupTemplateGenericUserGroupDao(context, session), connection);
		List<Long> genericUserGroupIds = genericUserGroups.stream().map(BusinessObject::getId).collect(Collectors.toList());
		groupTemplate.setGenericUserGroups(genericUserGroups);
		groupTemplate.setGenericUserGroupIdsList(genericUserGroupIds);
	}

	public List<GroupTemplate> findAllByOrgId(Long applicableUserIdId, Connection connection) throws SecSignerException, SQLException {
		if(applicableUserIdId == null) {
			throw new SecSignerException("No orgId was provided.");
		}

		GroupTemplate example = new GroupTemplate();
        example.setOrgId(applicableUserIdId);

        List<GroupTemplate> groupTemplates = findByExample(example, connection);

		// A null or empty result is handed back unchanged, so callers can receive null from this
		// method.
		if(groupTemplates == null || groupTemplates.isEmpty()) {
			return groupTemplates;
		}

		for(GroupTemplate groupTemplate : groupTemplates) {
			fillGenericUserGroups(groupTemplate, connection);
		}

		return groupTemplates;
	}

	public void update(GroupTemplate groupTemplate, Long applicableUserIdId, Connection connection) throws LengthLimitException, SecSignerException, SQLException, BoException {
		if(applicableUserIdId == null) {
			throw new SecSignerException("No orgId was provided.");
		}
		if(groupTemplate == null || groupTemplate.getId() == null) {
			throw new SecSignerException("No valid groupTemplate was provided.");
		}
		if(StringUtil.isNullOrEmpty(groupTemplate.getName())) {
			throw new SecSignerException("No name for the groupTemplate was provided.");
		}

		// The match pattern carries the template id and the given org id, which restricts the
		// update to that template's row within the org.
		GroupTemplate oldGroupTemplate = new GroupTemplate();
		oldGroupTemplate.setId(groupTemplate.getId());

		oldGroupTemplate.setOrgId(applicableUserIdId);

		// A null or empty description is registered through setUpdateNullAttributes, so the
		// description is named as an attribute to null in the update rather than left out.
		if(StringUtil.isNullOrEmpty(groupTemplate.getDescription())) {
			groupTemplate.setUpdateNullAttributes(new String[]{"description"});
		}

		update(groupTemplate, oldGroupTemplate, connection);
		// Runs after the row update and replaces all links with the template's current id list; a
		// null or empty list leaves the template with no links.
		saveGenericUserGroupIds(groupTemplate.getId(), groupTemplate, connection);
	}

	public GroupTemplate create(GroupTemplate groupTemplate, Long applicableUserIdId, Connection connection) throws SecSignerException, LengthLimitException, BoException, SQLException {
		if(applicableUserIdId == null) {
			throw new SecSignerException("No orgId was provided.");
		}

		if(groupTemplate == null) {
			throw new SecSignerException("No valid groupTemplate was provided.");
		}

		if(StringUtil.isNullOrEmpty(groupTemplate.getName())) {
			throw new SecSignerException("No name for the groupTemplate was provided.");
		}

		// The org id always comes from the parameter and overrides any value already on the
		// incoming object.
		groupTemplate.setOrgId(applicableUserIdId);
		insert(groupTemplate, connection);
		// The inserted row is read back using the template itself as the example in order to learn
		// its generated id; if several rows match, the first one's id is taken.
		List<GroupTemplate> groupTemplates = findByExample(groupTemplate, connection);

		GroupTemplate createdGroupTemplate = groupTemplates.get(0);
		Long groupTemplateId = createdGroupTemplate.getId();
		groupTemplate.setId(groupTemplateId);
		saveGenericUserGroupIds(groupTemplateId, groupTemplate, connection);

		// Reloads the links from the database so the returned template reflects the rows that were
		// actually saved.
		fillGenericUserGroups(groupTemplate, connection);

		return groupTemplate;
	}

	/**
	 * Deletes all link rows of the template id and then saves one row per id in the template's id
	 * list. A single GrpTmpltGenGrp object is reused, with only its generic user group id changing
	 * between iterations, and each save passes that object's isSingleKey() as the flag.
	 */
	private final void saveGenericUserGroupIds(Long groupTemplateId, GroupTemplate groupTemplate, Connection connection) throws SecSignerException, SQLException, LengthLimitException {
		if(groupTemplate == null) {
			throw new SecSignerException("No valid groupTemplate was provided.");
		}
		if(groupTemplateId == null) {
			throw new SecSignerException("No groupTemplateId was provided.");
		}

		GroupTemplateGenericUserGroupDao groupTemplateGenericUserGroupDao = BlFactory.getInstance(GroupTemplateGenericUserGroupDao.class);
		// Delete UserGroup Entries from groupTemplateGenericUserGroup table
		long numGeneticUserGroupEntries = groupTemplateGenericUserGroupDao.deleteByGroupTemplateId(groupTemplateId, connection);
		Logger.logDump("Deleted '" + numGeneticUserGroupEntries + "' UserGroup entries for the GroupTemplate of org '" + groupTemplate.getOrgId() + "' with the id '" + groupTemplate.getId() + "'.");

		List<Long> generticUserGroupIds = groupTemplate.getGenericUserGroupIdsList();
		// Returning after the delete means a null or empty id list clears every link of the
		// template.
		if(generticUserGroupIds == null || generticUserGroupIds.isEmpty()) {
			return;
		}

		GrpTmpltGenGrp groupTemplateGenericUserGroup = new GrpTmpltGenGrp();
		groupTemplateGenericUserGroup.setGroupTemplateId(groupTemplateId);

		for(Long genericUserGroupId : generticUserGroupIds) {
			groupTemplateGenericUserGroup.setGenericUserGroupId(genericUserGroupId);
			groupTemplateGenericUserGroupDao.saveBoFlagged(groupTemplateGenericUserGroup, connection, groupTemplateGenericUserGroup.isSingleKey());
		}
	}

	public void delete(Long groupTemplateId, Connection connection) throws SecSignerException, SQLException, LengthLimitException {
		if(groupTemplateId == null) {
			throw new SecSignerException("No groupTemplateId was provided.");
		}
		Logger.logInfo("Deleting group template with ID '" + groupTemplateId + "'.");
		// Link rows are removed first so no link row remains for the deleted template; the
		// template row itself is then deleted by id alone, without an org filter.
		BlFactory.getInstance(GroupTemplateGenericUserGroupDao.class).deleteByGroupTemplateId(groupTemplateId, connection);
		GroupTemplate example = new GroupTemplate();
		example.setId(groupTemplateId);
		delete(example, connection);
	}
}
