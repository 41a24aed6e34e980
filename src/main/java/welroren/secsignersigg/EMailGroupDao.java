/*
 * Reads, lists, checks access to and deletes email group records, and converts a group's look and
 * texts to and from a ContactData theme. Lookups build an example EMailGroup filter and pass it to
 * findByExample; access checks join the group's generic user group mappings with the user's groups
 * from DirectoryServiceManager. Deletion removes mappings and patterns and detaches workflow
 * references before the group row itself goes. Theme code reuses ContactData fields as carriers:
 * buildTheme fills them from translations and layout attributes, fillDefaultTheme supplies org
 * texts for any still null, and saveTheme writes layout first, then per-language texts.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.bo.OrgConfig;
import welroren.user.bo.SmsProvConfig;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

public class EMailGroupDao extends BaseDao<EMailGroup> {
	public EMailGroupDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected EMailGroup createBo() {
		return new EMailGroup();
	}

	@NotNull
	public EMailGroup getByIdAndOrg(Long emailGroupId, Long orgId, Connection con)
			throws ServiceException, SQLException {
		// Both ids are required, so a lookup never runs across orgs or over every group.
		if (emailGroupId == null)
			throw new ServiceException("Cannot get email group. "
					+ "The email group id is null.");

		if (orgId == null)
			throw new ServiceException("Cannot get email group. "
					+ "The org id is null.");

		EMailGroup filter = new EMailGroup();
		filter.setOrgId(orgId);
		filter.setId(emailGroupId);
		List<EMailGroup> groups = findByExample(filter, con);
		// Exactly one match is the only non-throwing outcome, so callers always get a non-null
		// group.
		if (groups.isEmpty())
			throw new ServiceException("Did not find an email group with ID "
					+ "'" + emailGroupId + "' in org with ID '" + orgId + "'.");
		else if (groups.size() > 1)
			throw new ServiceException("Found " + groups.size()
					+ " entries for email group " + "id '" + emailGroupId
					+ "' in org with ID '" + orgId + "'. Must be exactly 1!");
		else
			return groups.get(0);
	}

	public EMailGroup findByShortName(String shortName, Long orgId,
			Connection con) throws ServiceException, SQLException {

		if (shortName == null) {
			throw new ServiceException("Cannot get email group. "
					+ "The email group shortname is null.");
		} else if (orgId == null) {
			throw new ServiceException("Cannot get email group. "
					+ "The org id is null.");
		}
		EMailGroup emailgroup = new EMailGroup();
		emailgroup.setOrgId(orgId);
		emailgroup.setShortName(shortName);

		// Unlike getByIdAndOrg, no match yields null and several matches are not reported; the
		// first element wins.
		final List<EMailGroup> groups = findByExample(emailgroup, con);
		if (groups.isEmpty())
			return null;

		return groups.get(0);
	}

	@NotNull
	public List<EMailGroup> listByType(Long orgId, Long typeId, Connection con)
			throws SQLException, ServiceException {
		if (orgId == null) {
			throw new ServiceException("Cannot get a list of email groups for "
					+ "a type and organization. Org ID is null.");
		}

		EMailGroup filter = new EMailGroup();
		filter.setOrgId(orgId);
		// A null typeId leaves the type out of the filter, so every group of the org is listed.
		if (typeId != null) {
			filter.setEMailGroupTypeId(typeId);
		}
		filter.setCode("eMailGroupTypeId DESC, name");
		return findByExample(filter, con);
	}

	@NotNull
	public List<EMailGroup> listForUser(Long userId, Long orgId, Long typeId,
			boolean byType, IdentifiedSession config, Connection con)
			throws SQLException, SecSignerException, DatabaseException {
		if (orgId == null) {
			throw new ServiceException("Cannot get a list of email groups for "
					+ "a user in an organization. Org ID is null.");
		}

		if (userId == null) {
			throw new ServiceException("Cannot get a list of email groups for "
					+ "a user in an organization. UserID ID is null.");
		}

		// Stays null unless byType is true; later returns pass it through CollectionUtils.orEmpty,
		// which is expected to turn null into an empty list.
		List<EMailGroup> emailGroups = null;
		if (byType) {
			// Builds a nested select over EMailGroupUserGrps, trimmed by remove() with a template
			// whose only value is emailGroupId, and attaches it to emailGroupId with condition
			// code 13; the same shape with code 12 is used below for the user's groups.
			EMailGroup filter = new EMailGroup();
			filter.setTableNameForNestedSelect("EMailGroup");
			filter.setOrgId(orgId);
			// typeId is set even when null here, unlike listByType, which skips it.
			filter.setEMailGroupTypeId(typeId);
			EMailGroupUserGrps userGroups = new EMailGroupUserGrps();
			userGroups.setEMailGroupId(Long.valueOf(1L));
			EMailGroupUserGrps selection = new EMailGroupUserGrps();
			selection.setName("EMailGroupUserGrps");
			selection.remove(userGroups);
			filter.addCondition("emailGroupId", 13, selection);
			filter.setCode("eMailGroupTypeId DESC, name");

			emailGroups = findByExample(filter, con);
		}

		DirectoryServiceManager admins = DirectoryServiceManager.create(config, orgId)
				.enableAllServices();
		List<Long> userGroups = admins.getGroupIdsForUser(userId, con, false);

		// A user without any generic user group gets only the byType result, or an empty list when
		// byType is false.
		if (userGroups.isEmpty())
			return CollectionUtils.orEmpty(emailGroups);

		EMailGroupUserGrps userGroupsFilter = new EMailGroupUserGrps();
		userGroupsFilter.setEMailGroupId(Long.valueOf(1L));
		EMailGroupUserGrps selection = new EMailGroupUserGrps();
		selection.setName("EMailGroupUserGrps");
		selection.remove(userGroupsFilter);
		// Narrows the mapping select to rows whose genericUserGroupId is one of the user's groups,
		// so only groups linked to those come back.
		selection.addCondition("genericUserGroupId", 12, userGroups);

		EMailGroup filter = new EMailGroup();
		filter.setOrgId(orgId);
		filter.setEMailGroupTypeId(typeId);
		filter.addCondition("emailGroupId", 12, selection);
		filter.setCode("eMailGroupTypeId DESC, name");

		final List<EMailGroup> result = findByExample(filter, con);
		if (result.isEmpty())
			return CollectionUtils.orEmpty(emailGroups);
		// Groups matched through the user's groups come first, followed by the byType result.
		if (CollectionUtils.isNotEmpty(emailGroups))
			return CollectionUtils.concat(result, emailGroups);
		else
			return result;
	}

	/**
	 * A group with no assignments is open by default. When checkDefaultMode is false, only groups
	 * that are not a default group are accessible; otherwise defaultAccessor decides. A group
	 * that has assignments needs the user to share one of its generic user groups.
	 */
	public boolean isAccessibleByUser(Long userId, Long emailGroupId,
			boolean checkDefaultMode, boolean defaultAccessor, Long orgId,
			IdentifiedSession serviceConfig, Connection con)
			throws SecSignerException, SQLException {
		if (emailGroupId == null) {
			throw new ServiceException("Cannot check if email group is "
					+ "accessible by user. EmailGroupId is null.");
		}

		if (userId == null) {
			throw new ServiceException("Cannot check if email group is "
					+ "accessible by user. UserIdId is null.");
		}

		if (orgId == null) {
			throw new ServiceException("Cannot check if email group is "
					+ "accessible by user. OrgId is null.");
		}

		EMailGroupUserGrpsManager eMailGroupUserGrpsManager = new EMailGroupUserGrpsManager(
				this.context, this.session);
		List<EMailGroupUserGrps> assignments = eMailGroupUserGrpsManager
				.getMappings(emailGroupId, con);
		// An unmapped group is checked by loading it, which also throws when it is not in orgId.
		if (assignments.isEmpty()) {
			EMailGroup eMailGroup = getByIdAndOrg(emailGroupId, orgId, con);
			if (!checkDefaultMode)
				return !Boolean.TRUE.equals(eMailGroup.getDefaultEMailGroup());
			else {
				return defaultAccessor;
			}
		}

		DirectoryServiceManager userGroupLookup = DirectoryServiceManager.create(
				serviceConfig, orgId).enableAllServices();
		List<Long> orgGroups = userGroupLookup.getGroupIdsForUser(userId,
				con, false);
		if (orgGroups.isEmpty()) {
			return false;
		}

		// One shared group is enough; for example assignments for generic groups 4 and 9 and a
		// user in groups [9] give true on the second mapping.
		for (EMailGroupUserGrps grp : assignments) {
			if (orgGroups.contains(grp.getGenericUserGroupId())) {
				return true;
			}
		}

		return false;
	}

	public void deleteEMailGroup(Long emailGroupId, Long orgId, boolean all,
			Connection con) throws SecSignerException, SQLException {
		if (emailGroupId == null) {
			throw new ServiceException("Cannot delete email group. "
					+ "EmailGroupId is null.");
		}

		// getByIdAndOrg throws when the group is missing in orgId, so a missing group fails before
		// anything is removed.
		EMailGroup eMailGroup = getByIdAndOrg(emailGroupId, orgId, con);
		if (!eMailGroup.getOrgId().equals(orgId)) {
			throw new ServiceException("Cannot delete email group with ID '"
					+ emailGroupId + "'. The email "
					+ "group belongs to a different org.");
		}

		// A default group can only be deleted when all is true.
		if ((!all) && Boolean.TRUE.equals(eMailGroup.getDefaultEMailGroup())) {
			throw new ServiceException("Cannot delete default email group '"
					+ eMailGroup.getName() + "'.");
		}

		EMailGroupUserGrpsManager eMailGroupUserGrpsManager = new EMailGroupUserGrpsManager(
				this.context, this.session);
		// Dependent rows are removed and references cleared before deleteByBo at the end, so the
		// group row is the last thing deleted; a failing step throws and skips the group deletion.
		eMailGroupUserGrpsManager.deleteByEmailGroupId(emailGroupId, con);

		EMailPatternManager eMailPatternManager = new EMailPatternManager(
				this.context, this.session);

		EMailPattern eMailPattern = new EMailPattern();
		eMailPattern.setEMailGroupId(emailGroupId);
		long countDeleted = eMailPatternManager.delete(eMailPattern,
				con);
		Logger.logTrace("Deleted " + countDeleted
				+ " email templates in order to delete email group '"
				+ eMailGroup.getName() + "' with ID '"
				+ eMailGroup.getId() + "'.");

		// Each update below pairs a template that selects only eMailGroupId and carries no value
		// for it with a filter matching rows that refer to this group; the same pattern is applied
		// to WorkflowContext, Workflow and WorkflPortfolio in turn.
		String[] updateAttributes = { "eMailGroupId" };

		WorkflowContext workflowContextWithEmptyEmailGroupId = new WorkflowContext();
		workflowContextWithEmptyEmailGroupId
				.setSelectedAttributes(updateAttributes);

		WorkflowContext workflowContextsWithGivenEmailGroupId = new WorkflowContext();
		workflowContextsWithGivenEmailGroupId.setEMailGroupId(emailGroupId);

		WorkflowContextService workflowContextService = new WorkflowContextService(
				this.context, this.session);
		// Reused for the three update counts, which are only logged.
		long countUpdated;
		try {
			countUpdated = workflowContextService.update(
					workflowContextWithEmptyEmailGroupId,
					workflowContextsWithGivenEmailGroupId, con);
		} catch (BoException e) {
			throw new ServiceException("Cannot remove reference in "
					+ "WorkflowContext to email group with ID '" + emailGroupId
					+ "': " + e.getMessage(), e);
		}
		Logger.logTrace("Updated " + countUpdated + " WorkflowContext entries "
				+ "in database to remove reference to email group " + "with ID '"
				+ emailGroupId + "'.");

		Workflow workflowWithEmptyEmailGroupId = new Workflow();
		workflowWithEmptyEmailGroupId.setSelectedAttributes(updateAttributes);

		Workflow workflowsWithGivenEmailGroupId = new Workflow();
		workflowsWithGivenEmailGroupId.setEMailGroupId(emailGroupId);

		WorkflowService workflowService = new WorkflowService(this.context,
				this.session);
		try {
			countUpdated = workflowService.update(
					workflowWithEmptyEmailGroupId,
					workflowsWithGivenEmailGroupId, con);
		} catch (BoException e) {
			throw new ServiceException("Cannot remove reference in Workflow to "
					+ "email group with ID '" + emailGroupId + "': "
					+ e.getMessage(), e);
		}
		Logger.logTrace("Updated " + countUpdated + " Workflow entries in database "
				+ "to remove reference to email group with ID '" + emailGroupId
				+ "'.");

		WorkflPortfolio workflPortfolioWithEmptyEmailGroupId = new WorkflPortfolio();
		workflPortfolioWithEmptyEmailGroupId
				.setSelectedAttributes(updateAttributes);

		WorkflPortfolio portfoliosWithGivenEmailGroupId = new WorkflPortfolio();
		portfoliosWithGivenEmailGroupId.setEMailGroupId(emailGroupId);

		WorkflPortfolioJob portfolioDao = new WorkflPortfolioJob(this.context, this.session);
		try {
			countUpdated = portfolioDao.update(
					workflPortfolioWithEmptyEmailGroupId,
					portfoliosWithGivenEmailGroupId, con);
		} catch (BoException e) {
			throw new ServiceException("Cannot remove reference in "
					+ "WorkflPortfolio to email group with ID '" + emailGroupId
					+ "': " + e.getMessage(), e);
		}
		Logger.logTrace("Updated " + countUpdated + " WorkflPortfolio entries "
				+ "in database to remove reference to email group " + "with ID '"
				+ emailGroupId + "'.");
		try {
			deleteByBo(eMailGroup, con);
		} catch (LengthLimitException e) {
			throw new ServiceException("Cannot delete email group '"
					+ eMailGroup.getName() + "' with ID '" + eMailGroup.getId()
					+ "'", e);
		}
	}

	public static Map<String, Object> getThemeMap(EMailGroup eMailGroup,
			String lang, RequestContext context, Connection con) {
		if (eMailGroup == null)
			return Collections.emptyMap();

		ContactData contactData;

		// Only a group flagged as default is built from its own texts and layout; any other group
		// gets the org's logo and font, a fixed logo position and fixed colours.
		if ((eMailGroup.getDefaultEMailGroup() != null)
				&& (eMailGroup.getDefaultEMailGroup().booleanValue()))
			contactData = buildTheme(eMailGroup, lang, context, con);
		else {
			contactData = new ContactData();
			OrgConfig orgConf = context.getOrgTheme(eMailGroup.getOrgId()).getOrgConfig(con);
			contactData.setCompanyId(orgConf.getServiceLogoId());
			// Stored in the same comma-separated form that themeToGroup splits into horizontal and
			// vertical parts.
			contactData.setMobile("center,top");
			// active and deleted carry showSummary and addReceiverName, as buildTheme and
			// themeToGroup map them.
			contactData.setActive(Boolean.TRUE);
			contactData.setDeleted(Boolean.TRUE);
			contactData.setDepartmentId(orgConf.getDashboardFontId());
			contactData.setPosition("#FFFFFF");
			contactData.setNote("#15181E");
			contactData.setWebsite("#E8EFFD");
		}

		// Texts are never set in the non-default branch, so there every text field comes from the
		// org translations in fillDefaultTheme.
		fillDefaultTheme(contactData, lang, eMailGroup.getOrgId(), context);

		return TransferObject.toMap(contactData);
	}

	public static ContactData getTheme(EMailGroup eMailGroup, String lang,
			Long orgId, RequestContext context, Connection con) {
		ContactData contactData = buildTheme(eMailGroup, lang, context, con);
		return fillDefaultTheme(contactData, lang, orgId, context);
	}

	public static ContactData buildTheme(EMailGroup eMailGroup, String lang,
			RequestContext context, Connection con) {

		ContactData contactData = new ContactData();
		// Each text field is resolved from the group's translation id; a null id or a failed
		// lookup leaves it null, for fillDefaultTheme to fill.
		contactData.setTitle(resolveThemeText(eMailGroup.getSalutationId(),
				lang, context, con));
		contactData.setStreet(resolveThemeText(eMailGroup.getClosingId(), lang,
				context, con));
		contactData.setZip(resolveThemeText(eMailGroup.getSupportPhraseId(),
				lang, context, con));
		contactData.setCity(resolveThemeText(eMailGroup.getSupportLinkId(),
				lang, context, con));
		contactData.setCountry(resolveThemeText(
				eMailGroup.getSupportLinkLablId(), lang, context, con));
		contactData.setPhone(resolveThemeText(eMailGroup.getSupportEmailId(),
				lang, context, con));
		contactData.setFax(resolveThemeText(
				eMailGroup.getSupportEmailLablId(), lang, context, con));
		contactData.setEmail(resolveThemeText(eMailGroup.getSupportPhoneNrId(),
				lang, context, con));
		contactData.setNickname(resolveThemeText(
				eMailGroup.getPrevSgnrPhraseId(), lang, context, con));
		contactData.setDepartment(resolveThemeText(
				eMailGroup.getNextSgnrPhraseId(), lang, context, con));

		contactData.setSalutation(resolveThemeText(
				eMailGroup.getMailAttchPhraseId(), lang, context, con));
		contactData.setFirstName(resolveThemeText(
				eMailGroup.getDwnldLinkPhraseId(), lang, context, con));
		contactData.setLastName(resolveThemeText(
				eMailGroup.getDwnldLinkLabelId(), lang, context, con));

		contactData.setActive(eMailGroup.getShowSummary());
		contactData.setDeleted(eMailGroup.getAddReceiverName());

		contactData.setCompanyId(eMailGroup.getEmailLogoId());
		// The alignment and position ids become the "horizontal,vertical" string that themeToGroup
		// parses back.
		contactData.setMobile(AlignmentTypeBl.toCssPosition(
				eMailGroup.getEmailLogoAlignm(),
				eMailGroup.getEmailLogoPosition()));
		contactData.setDepartmentId(eMailGroup.getEmailFontId());

		contactData.setPosition(eMailGroup.getBgColor());
		contactData.setNote(eMailGroup.getFontColor());
		contactData.setWebsite(eMailGroup.getSummaryBgColor());

		// The language is carried in fullName.
		contactData.setFullName(lang);
		return contactData;
	}

	public static ContactData fillDefaultTheme(ContactData theme,
			String lang, Long orgId, RequestContext context) {
		OrgTheme orgTemplate = context.getOrgTheme(orgId);

		// Only null fields are replaced, so texts the group already has are kept.
		if (theme.getTitle() == null)
			theme.setTitle(orgTemplate.translate("70004727", lang));
		if (theme.getStreet() == null)
			theme.setStreet(orgTemplate.translate("89200004", lang));
		if (theme.getZip() == null)
			theme.setZip(orgTemplate.translate("70004728", lang));
		if (theme.getCity() == null)
			theme.setCity(orgTemplate.translate("89200001", lang));
		if (theme.getCountry() == null)
			theme.setCountry(orgTemplate.translate("70004730", lang));
		if (theme.getPhone() == null)
			theme.setPhone(orgTemplate.translate("89200003", lang));
		if (theme.getFax() == null)
			theme.setFax(orgTemplate.translate("70004729", lang));
		// Email is the one text field without an org translation fallback.
		if (theme.getEmail() == null) {
			theme.setEmail("");
		}
		if (theme.getNickname() == null)
			theme.setNickname(orgTemplate.translate("70004777", lang));
		if (theme.getDepartment() == null)
			theme.setDepartment(orgTemplate.translate("70004778", lang));
		if (theme.getSalutation() == null)
			theme.setSalutation(orgTemplate.translate("70004731", lang));
		// buildTheme never sets middleName, so this field always comes from the org translation.
		if (theme.getMiddleName() == null)
			theme.setMiddleName(orgTemplate.translate("70004779", lang));
		if (theme.getFirstName() == null)
			theme.setFirstName(orgTemplate.translate("70004732", lang));
		if (theme.getLastName() == null) {
			theme.setLastName(orgTemplate.translate("70004733", lang));
		}

		return theme;
	}

	/**
	 * Copies only the layout part of a theme; text fields are handled separately by
	 * saveThemeTexts.
	 */
	public static EMailGroup themeToGroup(ContactData theme) {
		EMailGroup eMailGroup = new EMailGroup();

		eMailGroup.setShowSummary(theme.getActive());
		eMailGroup.setAddReceiverName(theme.getDeleted());

		eMailGroup.setEmailLogoId(theme.getCompanyId());
		eMailGroup.setEmailFontId(theme.getDepartmentId());

		String[] alignment;
		// A missing position falls back to the same "center,top" used in getThemeMap; otherwise
		// "left,bottom", for example, becomes ["left", "bottom"].
		if (theme.getMobile() == null) {
			alignment = new String[] { "center", "top" };
		} else
			alignment = theme.getMobile().split(",");

		eMailGroup.setEmailLogoAlignm(AlignmentTypeBl
				.horizontalAlignToId(alignment[0]));
		eMailGroup.setEmailLogoPosition(AlignmentTypeBl
				.verticalAlignToId(alignment[1]));

		eMailGroup.setBgColor(theme.getPosition());
		eMailGroup.setFontColor(theme.getNote());
		eMailGroup.setSummaryBgColor(theme.getWebsite());

		return eMailGroup;
	}

	public static ContactData themeFromMap(Map<String, Object> map) {
		return TransferObject.fromMap(map, new ContactData());
	}

	private static String resolveThemeText(Long translId, String lang,
			RequestContext context, Connection con) {
		// A null id means the group has no text of its own, and null tells fillDefaultTheme to use
		// the org text.
		if (translId == null)
			return null;
		try {
			TranslationDao translationDao = new TranslationDao(context, null);
			return translationDao.findTranslation(translId, lang, false, con);
		} catch (ServiceException | SQLException e) {
			Logger.logException(e);
		}

		return null;
	}

	public void updateTheme(Long emailGroupId, ContactData theme, Long orgId,
			Connection con) throws SecSignerException, SQLException {
		// These checks throw NullPointerException, not ServiceException like the other methods
		// here.
		Objects.requireNonNull(emailGroupId,
				"Cannot update the email group. EmailgroupId is null.");
		Objects.requireNonNull(orgId,
				"Cannot update the email group. OrgId is null.");
		Objects.requireNonNull(theme, "Cannot update the email group. "
				+ "Email theme with valiues is null.");

		EMailGroup eMailGroup = themeToGroup(theme);
		// Saving a theme marks the group as default, so getThemeMap afterwards builds it from the
		// group's own texts and layout.
		eMailGroup.setDefaultEMailGroup(Boolean.TRUE);

		EMailGroup filter = new EMailGroup();
		filter.setId2(emailGroupId);
		try {
			long countUpdated = update(eMailGroup, filter, con);
			// Zero rows means no such group; more than one means the filter matched several rows;
			// both abort.
			if (countUpdated == 0L)
				throw new ServiceException("Did not find an email group with ID "
						+ "'" + emailGroupId + "' in org with ID '" + orgId + "'.");
			if (countUpdated > 1L)
				throw new ServiceException("Updated " + countUpdated
						+ " email groups with ID '" + emailGroupId
						+ "'. Must be exactly 1!");
		} catch (BoException e) {
			throw new ServiceException("Cannot update email group: "
					+ e.getMessage(), e);
		}
	}

	public void saveThemeTexts(Long emailGroupId, String lang,
			ContactData theme, Long orgId, Connection con)
			throws SecSignerException, SQLException {
		TextService textService = new TextService(this.context, this.session);
		TranslationDao translationManager = new TranslationDao(this.context,
				this.session);

		EMailGroup currentGroup = getByIdAndOrg(emailGroupId, orgId, con);
		EMailGroup updateGroup = new EMailGroup();
		// The empty update group's hash is the baseline; each missing text id set below changes
		// it, so the row is updated only when at least one new text was created.
		int hashBeforeUpdate = getHashCode(updateGroup);

		Long salutationId = currentGroup.getSalutationId();
		// Each text slot follows the same steps: reuse the group's text id or create a new text
		// and record its id, then save the translation for lang.
		if (salutationId == null) {
			salutationId = textService.createText(con).getId();
			updateGroup.setSalutationId(salutationId);
		}
		// The title field holds the salutation, matching the field pairs used in buildTheme.
		translationManager.saveTranslation(salutationId, lang,
				theme.getTitle(), con);

		Long closingId = currentGroup.getClosingId();
		if (closingId == null) {
			closingId = textService.createText(con).getId();
			updateGroup.setClosingId(closingId);
		}
		translationManager.saveTranslation(closingId, lang,
				theme.getStreet(), con);

		Long supportPhraseId = currentGroup.getSupportPhraseId();
		if (supportPhraseId == null) {
			supportPhraseId = textService.createText(con).getId();
			updateGroup.setSupportPhraseId(supportPhraseId);
		}
		translationManager.saveTranslation(supportPhraseId, lang,
				theme.getZip(), con);

		Long supportLinkId = currentGroup.getSupportLinkId();
		if (supportLinkId == null) {
			supportLinkId = textService.createText(con).getId();
			updateGroup.setSupportLinkId(supportLinkId);
		}
		translationManager.saveTranslation(supportLinkId, lang,
				theme.getCity(), con);

		Long supportLinkLablId = currentGroup.getSupportLinkLablId();
		if (supportLinkLablId == null) {
			supportLinkLablId = textService.createText(con).getId();
			updateGroup.setSupportLinkLablId(supportLinkLablId);
		}
		translationManager.saveTranslation(supportLinkLablId, lang,
				theme.getCountry(), con);

		Long supportEmailId = currentGroup.getSupportEmailId();
		if (supportEmailId == null) {
			supportEmailId = textService.createText(con).getId();
			updateGroup.setSupportEmailId(supportEmailId);
		}
		translationManager.saveTranslation(supportEmailId, lang,
				theme.getPhone(), con);

		Long supportEmailLablId = currentGroup.getSupportEmailLablId();
		if (supportEmailLablId == null) {
			supportEmailLablId = textService.createText(con).getId();
			updateGroup.setSupportEmailLablId(supportEmailLablId);
		}
		translationManager.saveTranslation(supportEmailLablId, lang,
				theme.getFax(), con);

		Long supportPhoneNrId = currentGroup.getSupportPhoneNrId();
		if (supportPhoneNrId == null) {
			supportPhoneNrId = textService.createText(con).getId();
			updateGroup.setSupportPhoneNrId(supportPhoneNrId);
		}
		translationManager.saveTranslation(supportPhoneNrId, lang,
				theme.getEmail(), con);

		Long mailAttchPhraseId = currentGroup.getMailAttchPhraseId();
		if (mailAttchPhraseId == null) {
			mailAttchPhraseId = textService.createText(con).getId();
			updateGroup.setMailAttchPhraseId(mailAttchPhraseId);
		}
		translationManager.saveTranslation(mailAttchPhraseId, lang,
				theme.getSalutation(), con);

		Long prevSgnrPhraseId = currentGroup.getPrevSgnrPhraseId();
		if (prevSgnrPhraseId == null) {
			prevSgnrPhraseId = textService.createText(con).getId();
			updateGroup.setPrevSgnrPhraseId(prevSgnrPhraseId);
		}
		translationManager.saveTranslation(prevSgnrPhraseId, lang,
				theme.getNickname(), con);

		Long nextSgnrPhraseId = currentGroup.getNextSgnrPhraseId();
		if (nextSgnrPhraseId == null) {
			nextSgnrPhraseId = textService.createText(con).getId();
			updateGroup.setNextSgnrPhraseId(nextSgnrPhraseId);
		}
		translationManager.saveTranslation(nextSgnrPhraseId, lang,
				theme.getDepartment(), con);

		Long dwnldLinkPhraseId = currentGroup.getDwnldLinkPhraseId();
		if (dwnldLinkPhraseId == null) {
			dwnldLinkPhraseId = textService.createText(con).getId();
			updateGroup.setDwnldLinkPhraseId(dwnldLinkPhraseId);
		}
		translationManager.saveTranslation(dwnldLinkPhraseId, lang,
				theme.getFirstName(), con);

		Long dwnldLinkLabelId = currentGroup.getDwnldLinkLabelId();
		if (dwnldLinkLabelId == null) {
			dwnldLinkLabelId = textService.createText(con).getId();
			updateGroup.setDwnldLinkLabelId(dwnldLinkLabelId);
		}
		translationManager.saveTranslation(dwnldLinkLabelId, lang,
				theme.getLastName(), con);

		int hashAfterUpdate = getHashCode(updateGroup);
		// For example, if only salutationId was null, a new text id is set, the hash differs and a
		// single update writes that id; if all ids existed, no row update runs.
		if (hashAfterUpdate != hashBeforeUpdate) {
			EMailGroup filter = new EMailGroup();
			filter.setId(emailGroupId);
			try {
				long countUpdated = update(updateGroup, filter, con);
				// Anything other than one updated row aborts.
				if (countUpdated != 1L)
					throw new ServiceException("Updated " + countUpdated
							+ " email groups with ID '" + emailGroupId
							+ "'. Must be exactly 1!");
			} catch (BoException e) {
				throw new ServiceException("Cannot update the email group "
						+ "with ID '" + emailGroupId + "': " + e.getMessage(), e);
			}
		}
	}

	public void updateThemeFromMap(Long emailGroupId, String lang,
			Map<String, Object> map, Long orgId, Connection con)
			throws SecSignerException, SQLException {

		ContactData theme = themeFromMap(map);
		saveTheme(emailGroupId, lang, theme, orgId, con);
	}

	public void saveTheme(Long emailGroupId, String lang, ContactData theme,
			Long orgId, Connection con) throws SecSignerException, SQLException {
		// Layout and the default flag are written first; if the group row is not found that step
		// throws before any text is created.
		updateTheme(emailGroupId, theme, orgId, con);
		saveThemeTexts(emailGroupId, lang, theme, orgId, con);
	}

	public static Map<String, Object> getEMailGroupMap(EMailGroup group,
			String lang, RequestContext context, Connection con) {
		// Bo fields come first and putAll lets theme entries overwrite any key both maps share.
		Map<String, Object> data = new LinkedHashMap(getBoAsMap(group));

		Map<String, Object> themeMap = getThemeMap(group, lang, context, con);
		data.putAll(themeMap);

		data.put("defaultsenderaddress",
				getDefaultSender(group.getOrgId(), context, con));
		data.put("defaultsendersms",
				getDefaultSmsSender(group.getOrgId(), context, con));
		// The type label mirrors defaultEMailGroup, which updateTheme sets to true on every theme
		// save.
		if (Boolean.TRUE.equals(group.getDefaultEMailGroup()))
			data.put("emailgrouptype", "defaultemailgroup");
		else {
			data.put("emailgrouptype", "emailgroup");
		}
		return data;
	}

	private static String getDefaultSmsSender(Long orgId,
			RequestContext context, Connection con) {
		// Any failure, including a missing config, is logged and yields null, so building the
		// group map never fails on SMS settings.
		try {
			SmsProvConfigDao dao = new SmsProvConfigDao(context, null);
			SmsProvConfig config = dao.getByOrgId(orgId, con);
			if (config.getSenderNameOrNmbr() == null)
				return null;
			return config.getSenderNameOrNmbr();
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("Can't get SMS Provider Config to read "
					+ "default sender: " + e.getMessage());
		}
		return null;
	}

	private static String getDefaultSender(Long orgId,
			RequestContext context, Connection con) {
		// The sender address comes from the shared mail settings.
		return context.getComponentHolder().getMailSettings().getFromAddress();
	}
}
