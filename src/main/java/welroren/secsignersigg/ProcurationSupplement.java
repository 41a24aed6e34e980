/*
 * Serves create, read, update, reorder and delete requests for org-scoped WflProcurePttrn records,
 * each with a short name, display name and sort index, plus their links to generic user groups.
 * doGet, doPost and doDelete choose a handler by the number of path parameters and by certain
 * request parameters. Each handler checks a right or permission, calls ProcurePatternDao or
 * ProcureGroupDao, and turns the records into maps. Handlers store their map in the shared field
 * this.result, which createHtml later reads to render a details or list page, so a handler must
 * have run before rendering.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

public class ProcurationSupplement extends WorkflowServiceBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException,
			SecResultException {
		// Two or more path parameters select the portfolio/step route; either id may still come
		// back null.
		if (getPathParamCount() >= 2) {
			Long portfolioId = getPathParamLong("Portfolio");
			Long stepId = getPathParamLong("WorkflowStep");

			// Only an external session that supplies both ids is served by loadPortfolioOnly; an
			// external session missing either id falls through to the user-based branch below.
			if (portfolioId != null && stepId != null && ServerSession.isExternalSession(session)) {
				this.result = loadPortfolioOnly(portfolioId, stepId, ctx, conn);
			} else {
				// The user id may be null here; a null id with no portfolio ends in the parameter
				// error below.
				Long userId = this.getCurrentUserId(false, ctx, conn);

				if (portfolioId != null) {
					result = loadWithPortfolio(portfolioId, stepId, userId, ctx, conn);
				} else if (userId != null) {
					result = loadForUser(userId, ctx, conn);
				} else {
					throw this.parseParameterError("Cannot get procuration suplement pattern. userIdId is null or was not found.");
				}
			}
		} else if (getPathParamCount() == 1) {
			// One path parameter is the id of a single pattern, read under the request name, and
			// yields its details with linked groups.
			result = this.loadDetails(getPathParamLong(this.getRequestName()), ctx, conn);
		} else if (getPathParamCount() == 0) {
			// No path parameters returns every pattern of the session org, keyed by id.
			result = this.loadAbbreviationList(ctx, conn);
		} else {
			throw this.wrongParameterCountError();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection conn) throws SQLException, SecSignerException,
			SecResultException {
		if (getPathParamCount() == 1) {
			this.result = this.updatePattern(getPathParamLong(this.getRequestName()), ctx, conn);
		} else if (getPathParamCount() == 0) {
			// An "order" parameter means reorder. That branch sets no result, so this.result keeps
			// its previous value.
			if (hasParameter("order")) {
				this.reorderPatterns(getParamLongs("order"), ctx, conn);
			} else {
				this.result = this.createPattern(ctx, conn);
			}
		} else {
			throw this.wrongParameterCountError();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doDelete(RequestContext ctx, Connection conn) throws SQLException, SecSignerException,
			SecResultException {
		if (getPathParamCount() == 1) {
			// The single path parameter is read as an array, so one DELETE can remove several
			// patterns.
			this.deletePatterns(getPathParamLongs(0), ctx, conn);
		} else {
			throw this.wrongParameterCountError();
		}
	}

	private final Map<String, Object> loadAbbreviationList(RequestContext ctx, Connection conn)
			throws SecResultException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", ctx, conn);
		return loadAllPatterns(ctx, conn);
	}

	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadAllPatterns(RequestContext ctx, Connection conn)
			throws SQLException {
		WflProcurePttrn searchPattern = new WflProcurePttrn();
		searchPattern.setOrgId(this.getSessionOrgId());
		// Ascending index order is kept in the result because LinkedHashMap preserves insertion
		// order. Example: patterns 7 (index 0) and 3 (index 1) come back as keys "7" then "3".
		searchPattern.setOrderBy("procurePttrnIndex ASC");
		List<WflProcurePttrn> listFromDao =
				new ProcurePatternDao(ctx, getIdentityProvider())
					.findByExample(searchPattern, conn);

		Map<String, Object> listResult = new LinkedHashMap<>();
		for (WflProcurePttrn pattern : listFromDao) {
			listResult.put(pattern.getId().toString(), toMap(pattern));
		}
		return listResult;
	}

	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadForUser(Long userId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		// Reading your own patterns needs no extra right; reading another user's patterns needs
		// the list right.
		if (!this.getSessionUserIdId().equals(userId)) {
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", ctx, conn);
		}
		return loadPattern(userId, ctx, conn);
	}

	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadWithPortfolio(Long portfolioId, Long stepId, Long userId,
														RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		checkPortfolioAccess(getPortfolio(portfolioId, ctx, conn),
				stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", true, true, ctx, conn);
		// With a portfolio but no resolved user, all org patterns are returned instead of one
		// user's.
		if (userId == null) {
			return loadAllPatterns(ctx, conn);
		}
		return loadPattern(userId, ctx, conn);
	}

	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadPortfolioOnly(Long portfolioId, Long stepId,
															RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		checkPortfolioAccess(getPortfolio(portfolioId, ctx, conn),
				stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", true, true, ctx, conn);

		// When the workflow setting "externprocurabbrv" is off, the current this.result is
		// returned as is, so doGet's assignment does not change it.
		if (!loadWorkflowConf(getSessionOrgId(), ctx, conn).getBooleanSetting("externprocurabbrv")) {
			return this.result;
		}
		return this.loadAllPatterns(ctx, conn);
	}

	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadPattern(Long userId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {

		// No right is checked here; loadForUser and loadWithPortfolio check access before calling
		// this.
		return ctx.getService(SignatureInfoService.class)
					.getUserGroupPatterns(userId);
	}

	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadDetails(Long procAbbrId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails", ctx, conn);

		//Get procuration abbreviation of the current org
		WflProcurePttrn procureAbbrvPattern =
				findPattern(procAbbrId, ctx, conn);

		Map<String, Object> dtoMap = toMap(procureAbbrvPattern);

		Long orgId = getSessionOrgId();

		List<WflProcureGrps> listProcureGroups = new ProcureGroupDao(ctx, getIdentityProvider())
				.findMappings(procAbbrId, conn);

		// Each linked group is loaded and must belong to the session org. One foreign group fails
		// the whole request. With no links, "genericgroups" is still present with a null value,
		// and buildDetailsHtml passes that null on to renderGenericGroups.
		if (!listProcureGroups.isEmpty()) {
			Map<String, Object> genericGroupsMap = new HashMap<>();
			for (WflProcureGrps procureGroup : listProcureGroups) {
				GenericUserGroup genericGroup = BlFactory
						.getInstance(GenericUserGroupRepository.class)
						.getById(procureGroup.getGenericUserGroupId(), conn);

				if (!genericGroup.getOrgId().equals(orgId)) {
					throw internalError("Cannot get procuration abbreviation details as it is linked to another group of a different org.");
				}

				Map<String, Object> genericGroupsDTOMap = toMap(genericGroup, conn);
				genericGroupsMap
					.put(procureGroup.getGenericUserGroupId().toString(), genericGroupsDTOMap);
			}
			dtoMap.put("genericgroups", genericGroupsMap);
		} else {
			dtoMap.put("genericgroups", null);
		}
		return dtoMap;
	}

	private final Map<String, Object> createPattern(RequestContext ctx, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		// A missing permission becomes a SecResultException with status 403 that names the user.
		// Update and delete do the same.
		if (!permissionChecker.hasPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation", ctx, conn)) {
			throw new SecResultException("User '"
					+ permissionChecker.getUserName()
					+ "' is not allowed to create procuration supplement.",
					403);
		}
		// With false, an empty display name is stored as given and the index starts at 0.
		WflProcurePttrn pattern = parsePattern(false);
		ProcurePatternDao dao = new ProcurePatternDao(ctx, getIdentityProvider());

		try {
			dao.insert(pattern, conn);
		} catch (BoException ex) {
			throw internalError("Could not insert procuration supplement"
					+ ex);
		}

		return toMap(pattern);
	}

	private final Map<String, Object> updatePattern(Long procAbbId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		if (!permissionChecker.hasPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", ctx, conn)) {
			throw new SecResultException("User '"
					+ permissionChecker.getUserName()
					+ "' is not allowed to update procuration supplement.",
					403);
		}

		// The "update" parameter picks a sub-mode. Only "genericgroups" is handled specially.
		final String mode = getFirstParamValue(new String[] {"update"});

		// This branch replaces only the group links and returns early, so "shortname" is not
		// needed for it.
		if (hasParameter("genericgroupids") || "genericgroups".equals(mode)){
			return this.updateGenericGroups(procAbbId, ctx, conn);
		}

		// The stored record is read first so its index can be carried over; parsePattern always
		// sets index 0, and keeping it stops an edit from moving the pattern in the list.
		final WflProcurePttrn existingPattern =
				findPattern(procAbbId, ctx, conn);

		// With true, an empty display name is listed as an attribute to set to null, so the update
		// clears the stored value instead of skipping it.
		final WflProcurePttrn newPattern = parsePattern(true);
		newPattern.setIndex(existingPattern.getIndex());

		// oldPattern carries only the id, so it acts as the update filter. newPattern's org id,
		// short name, display name and the existing index are written.
		final WflProcurePttrn oldPattern = new WflProcurePttrn();
		oldPattern.setId(existingPattern.getId());

		final ProcurePatternDao dao = new ProcurePatternDao(ctx, getIdentityProvider());

		try {
			dao.update(newPattern, oldPattern, conn);
		} catch (BoException ex) {
			throw internalError("Could not update procuration supplement"
					+ ex);
		}
		return toMap(newPattern);
	}

	private final void reorderPatterns(List<Long> orderList, RequestContext ctx,
			Connection conn) throws SecResultException,
			SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", ctx, conn);

		Logger.log("Update signature portal procuration abbreviation pattern order.");

		// A null or empty order list changes nothing, but the right is still required.
		if (CollectionUtils.isNotEmpty(orderList)) {
			ProcurePatternDao procurePatternDao = new ProcurePatternDao(ctx, getIdentityProvider());
			// Indexes are assigned 0, 1, 2, and so on, in list order. Example: order [7, 3] gives
			// pattern 7 index 0 and pattern 3 index 1. The filter is by id and the caller's org.
			int index = 0;
			for (Long patternId : orderList) {
				WflProcurePttrn oldFilter = new WflProcurePttrn();
				oldFilter.setId(patternId);
				oldFilter.setOrgId(this.getSessionOrgId());
				WflProcurePttrn bo = new WflProcurePttrn();
				bo.setIndex(Long.valueOf(index++));
				try {
					procurePatternDao.update(bo, oldFilter, conn);
				} catch (BoException e) {
					throw internalError("Cannot update procuration abbreviation pattern order", e);
				}
			}
		}
	}

	private final Map<String, Object> updateGenericGroups(Long procAbbrId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		// An absent or empty "genericgroupids" leaves the pattern with no group links after the
		// delete below.
		List<Long> groupIds = getParamLongs("genericgroupids");
		WflProcurePttrn procureAbbrv =
				findPattern(procAbbrId, ctx, conn);
		// findPattern only finds patterns of the session org, so an id from another org ends here
		// too.
		if (procureAbbrv == null) {
			throw this.parseParameterError("Cannot get procuration suplement "
					+ "pattern. procAbbrvId was not found.");
		}
		ProcureGroupDao procGroupsDao = new ProcureGroupDao(ctx, getIdentityProvider());

		// Links are replaced wholesale: all existing mappings are removed, then one is created per
		// given id. Example: ids [4, 9] replace any earlier links with exactly 4 and 9.
		procGroupsDao.deleteByProcureId(procAbbrId, conn);

		if (CollectionUtils.isNotEmpty(groupIds)) {
			for (Long genericGroId : groupIds) {

				procGroupsDao.createMapping(procAbbrId, genericGroId, conn);
			}
		}
		// The pattern is read again after the mappings change, and that fresh copy is returned.
		procureAbbrv =
				findPattern(procAbbrId, ctx, conn);
		return toMap(procureAbbrv);
	}

	private final void deletePatterns(Long[] patternIds, RequestContext ctx, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		if (!permissionChecker.hasPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation", ctx,
				conn)) {
			throw new SecResultException("User '"
					+ permissionChecker.getUserName()
					+ "' is not allowed to delete procuration supplement.",
					403);
		}
		// A null or empty id array returns quietly, but only after the permission check has
		// passed.
		if (patternIds == null || patternIds.length < 1) {
			return;
		}
		final ProcurePatternDao dao = new ProcurePatternDao(ctx, getIdentityProvider());
		final ProcureGroupDao groupsDao = new ProcureGroupDao(ctx, getIdentityProvider());

		for (Long id : patternIds) {
			// Each id is checked within the session org before anything is deleted for it; an
			// unknown id throws.
			final WflProcurePttrn delete = findPattern(id, ctx, conn);
			if (delete == null) {
				throw this.parseParameterError("Cannot get procuration suplement "
						+ "pattern. procAbbrvId was not found.");
			}

			try {
				// Group mappings are deleted before the pattern they point to.
				groupsDao.deleteByProcureId(id, conn);
				dao.deleteByBo(delete, conn);
			} catch (BoException ex) {
				throw internalError("Could not delete procuration supplement"
						+ ex);
			}
		}
	}

	/**
	 * Searches for procuration supplement patterns in the database by id and orgId and returns it.
	 * @return	The pattern
	 * @throws SecResultException	if pattern id is null
	 * @throws SQLException			if an unexpected DB error occurs
	 * @throws SecSignerException
	 */
	private final WflProcurePttrn findPattern(Long id, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		// A null id is a parameter error. Otherwise the lookup is limited to the session org, and
		// callers treat a null return as not found.
		if (id == null) {
			throw this.parseParameterError("Cannot get procuration suplement "
					+ "pattern. procAbbrvId is null.");
		}
		final Long orgId = this.getSessionOrgId();
		final ProcurePatternDao dao = new ProcurePatternDao(ctx, getIdentityProvider());

		return dao.findByIdAndOrg(id, orgId, conn);
	}

	/**
	 * Parses the needed parameters from the request.
	 *
	 * @param isRequired  If true, an empty displayname is marked as a null field instead of being set.
	 * @return	The parsed procuration supplement pattern.
	 * @throws SecResultException	if a parameter error occurs
	 */
	private final WflProcurePttrn parsePattern(boolean isRequired)
			throws SecResultException {
		// The short name is required for both create and update; null or empty is rejected.
		final String shortName = getFirstParamValue(new String[]{"shortname"});

		if (StringUtil.isNullOrEmpty(shortName)) {
			throw this.parseParameterError("Shortname for procuration supplement is null.");
		}

		final WflProcurePttrn pattern = new WflProcurePttrn();
		pattern.setOrgId(this.getSessionOrgId());
		pattern.setShortName(shortName);

		final String name = getFirstParamValue(new String[]{"displayname"});

		if (isRequired && StringUtil.isNullOrEmpty(name)) {
			pattern.setUpdateNullAttributes(new String[]{"displayName"});
		} else {
			pattern.setDisplayName(name);
		}
		// The index always starts at 0 here; updatePattern replaces it with the stored index.
		pattern.setIndex(Long.valueOf(0l));

		return pattern;
	}

	@Override
	public String getPortalKey(RequestContext ctx, Connection conn) {
		return super.getPortalKey(ctx, conn);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StringBuilder createHtml() {
		// One URL parameter renders the details template from the map loadDetails built; any other
		// count renders the list view.
		if (this.getUrlParamCount() == 1) {
			return buildDetailsHtml();

		} else {
			return buildListHtml();
		}
	}

	/**
	 * Builds html for procuration supplement details page using the template 'pattern_procuresppl_details.html'.
	 * @return	The html
	 */
	@SuppressWarnings("unchecked")
	private final StringBuilder buildDetailsHtml() {
		final StringBuilder html = this.getPatternText("pattern/pattern_procuresppl_details.html");

		// Values from result fill the template keys through the escaping replace call.
		final Map<String, String> keyMap = toReplaceValues(result);

		StringUtil.replaceKeysEscaped(html, keyMap);

		// This may be null when the pattern has no linked groups.
		final StringBuilder genericGroupsHtml = PatternHtmlBuilder.renderGenericGroups(this, (Map<String, Object>) result
			.get("genericgroups"));

		final Map<String, Object> admingrouphtml = new HashMap<String, Object>();
		// The two header placeholders of the group block are filled with translated texts before
		// the block is put into the page.
		admingrouphtml.put("%genUserGroupListHeader%", translate("50011875"));
		admingrouphtml.put("%assignGenUserGroupHeader%", translate("50010799"));
		StringUtil.replaceKeysWithFlag(genericGroupsHtml, admingrouphtml, false);

		// The rendered group block fills the "%genericgroupsitem%" placeholder of the details
		// page.
		return StringUtil.replaceKeysWithFlag(html,
				Collections.singletonMap("%genericgroupsitem%", genericGroupsHtml.toString()), false);
	}

	/**
	 * Builds the html for the procuration supplement list page.
	 * @return	- The html
	 */
	private final StringBuilder buildListHtml() {
		// this.result is expected to be the map of patterns keyed by id that loadAllPatterns
		// builds.
		return PatternHtmlBuilder.renderMapListView(this, this.result,
				"procuresppl", true);
	}

}
