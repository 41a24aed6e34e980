/*
 * Serves the automatic signature positions of the session's organisation: it lists them, shows
 * one, creates, updates, reorders and deletes them, and renders the results as HTML. doGet, doPost
 * and doDelete choose a handler by the number of path parameters, and each handler calls
 * requireRight with its own right name before it uses the DAO. Handlers store their map in the
 * inherited result field, which createHtml later reads. createHtml also reads workflowConf, and
 * only doGet sets that field. Request values become an AutoSigPos through buildPosition, and
 * stored positions become flat maps through positionToMap.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowConf;

public class AutoSigPosAction extends WorkflowServiceBase {

	/**
	 * Set only by doGet; createHtml reads its remote signature registration flag for the
	 * %useautosigpos% key.
	 */
	private WorkflowConf workflowConf;

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection conn)
			throws SQLException, SecSignerException, SecResultException {
		// One path parameter is a position id for the details view, none means the full list, and
		// any other count is rejected.
		if (getPathParamCount() == 1) {
			workflowConf = loadWorkflowConf(getSessionOrgId(), ctx, conn);
			result = loadPositionDetails(getPathParamLong(0), ctx, conn);
		} else if (getPathParamCount() == 0) {
			workflowConf = loadWorkflowConf(getSessionOrgId(), ctx, conn);
			result = listPositions(ctx, conn);
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection conn)
			throws SQLException, SecSignerException, SecResultException {
		if (getPathParamCount() == 1) {
			result = updatePosition(getPathParamLong(0), ctx, conn);
		} else if (getPathParamCount() == 0) {
			// Without an id, an "order" parameter means reorder instead of create; reordering
			// returns nothing, so result keeps its previous value.
			if (hasParameter("order")) {
				updatePositionOrder(getParamLongs("order"), ctx, conn);
			}
			else {
			result = createPosition(ctx, conn);
			}
		} else {
			throw wrongParameterCount();
		}
		// Runs only when the chosen POST branch returned without throwing.
		permissionChecker.refreshPermissions();
	}


	@Override
	protected void doDelete(RequestContext ctx, Connection conn)
			throws SQLException, SecSignerException, SecResultException {

		if (getPathParamCount() == 1) {
			// The single path parameter may hold several ids, and all of them are deleted in this
			// one call.
			deletePositions(getPathParamLongs(0), ctx, conn);
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	public StringBuilder createHtml() {
		final HashMap<String, Object> replacements = new HashMap<String, Object>();
		replacements.put("%useautosigpos%", String.valueOf(workflowConf.getAllowRemSigRegistration()));
		StringBuilder resultText = new StringBuilder(getPatternText(
				"pattern/pattern_autosigpos_create_update_dialog.html"));

		// The details view merges the flag with one position's item replacements. The list view
		// first annotates each row and then renders the whole map.
		if (getPathParamCount() == 1) {
			resultText.append(getPatternText("pattern/pattern_autosigpos_details.html"));
			final Map<String, Object> posData = MapHelper.merge(replacements, createItemReplacements(result));
			StringUtil.replaceKeysWithFlag(resultText, posData, false);
		} else {
			final Long orgId = this.getSessionOrgId();
			// Rows are changed in place. Each map gets an "action" entry before rendering, which
			// relies on result holding the maps built by listPositions.
			for(final Object entry : result.values()) {				
				final Map<String, Object> position = (Map<String, Object>)entry;
				String actionText = "80003005";
				
				// Non-sealing positions (false or null) get the text code followed by their
				// signature type message when one is set; only an exact true keeps the plain code.
				if(!SoapUtils.isExactlyTrue((Boolean) position.get("isautoseal"))) {
					// Without an action type only the text code is shown.
					final Long actionTypeId = (Long) position.get("wflactiontypeid");
					actionText = "80003006";
					if (actionTypeId != null) {
						// The Long id is narrowed to int for the message lookup, which also uses
						// the request language and the session organisation.
						final String actionTypeTexttext = SignatureMessages.getSignatureTypeMessage(actionTypeId.intValue(), getLanguage(), orgId);
						actionText = "80003006 " + actionTypeTexttext;
					}
				}
				
				position.put("action", actionText);
			}
					
			resultText.append(replaceMessages(renderMapListView(
					result, "autosigpos", true)));
			// Only the flag key is replaced on the list page, because each row's own keys were
			// already filled by renderMapListView.
			StringUtil.replaceKeysWithFlag(resultText, replacements, false);
		}
		return resultText;
	}
	
	/**
	 * Creates new AutoSigPos.
	 *
	 * @throws SecSignerException in case of errors.
	 * @throws SecResultException in case of errors.
	 */
	private final Map<String, Object> createPosition(RequestContext ctx, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		// The right is checked before any parameter is read, so a refused call builds and saves
		// nothing.
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos", ctx, conn);

		// Passing null marks this as a new entry: the creator and creation date are set, and the
		// id is left unset.
		AutoSigPos newPos = buildPosition(null);

		AutoSigPosDao dao = new AutoSigPosDao(ctx, getIdentityProvider());
		try {
			dao.saveEntry(newPos, conn);
		} catch (BoException ex) {
			Logger.logExceptionWithMessage(ex, "Cannot insert automatic signature position");
			throw internalError(
					"Cannot insert automatic signature position", ex);
		}

		// The map reflects newPos after saveEntry, so its id entry holds whatever the save left on
		// the object.
		return positionToMap(newPos);
	}

	/**
	 * Builds a fresh object from request values rather than changing existingPos. From an existing
	 * position it copies only the id and records the modifier and change time. The organisation
	 * always comes from the session.
	 */
	private final AutoSigPos buildPosition(AutoSigPos existingPos) {
		final AutoSigPos newPos = new AutoSigPos();

		final Date currentTime = new Date();

		if (existingPos == null) {
			newPos.setCreatedBy(getSessionUserIdId());
			newPos.setDateCreated(currentTime);
		} else {
			newPos.setId(existingPos.getId());
			newPos.setModifiedBy(getSessionUserIdId());
			newPos.setDateChanged(currentTime);
		}

		newPos.setOrgId(getSessionOrgId());

		final String searchPhrase = getFirstParamValue(new String[] { "searchphrase" });

		// These four values come from selected options named prefix plus value; for example, a
		// selected option "pagemode-X" yields "X".
		final Optional<String> xAlignment = findPrefixedValue("xalignment-");
		final Optional<String> yAlignment = findPrefixedValue("yalignment-");
		final Optional<String> pageMode = findPrefixedValue("pagemode-");
		final String pageIndices = getFirstParamValue(new String[] { "pageindices" });
		final Optional<Boolean> isAutoSeal = findPrefixedFlag("isautoseal-");
		final Long wflActionTypeId = getParamLong(new String[] { "wflactiontypeid" });
		final String teaserText = getFirstParamValue(new String[] { "teasertext" });
		final Boolean active = getParamBoolean(new String[] { "active" });

		newPos.setSearchPhrase(searchPhrase);
		// Optional.get throws NoSuchElementException when no matching option is selected, so
		// alignments, page mode and auto-seal must each be present.
		newPos.setXAlignment(xAlignment.get());
		newPos.setYAlignment(yAlignment.get());
		newPos.setPageMode(pageMode.get());
		newPos.setPageIndices(pageIndices);
		newPos.setIsAutoSeal(isAutoSeal.get());
		newPos.setWflActionTypeId(wflActionTypeId);
		newPos.setTeaserText(teaserText);
		newPos.setActive(active);

		// The names of optional fields that arrived null are handed to setUpdateNullAttributes in
		// their camel-case form. For example, a missing teasertext adds "teaserText".
		final List<String> missingFields = new ArrayList<>();

		if (wflActionTypeId == null) {
			missingFields.add("wflActionTypeId");
		}

		if (pageIndices == null) {
			missingFields.add("pageIndices");
		}

		if (teaserText == null) {
			missingFields.add("teaserText");
		}

		// When all three fields are present, setUpdateNullAttributes is not called at all.
		if (!missingFields.isEmpty()) {
			newPos.setUpdateNullAttributes(missingFields.toArray(new String[0]));
		}
		return newPos;
	}

	/**
	 * Returns the text after the prefix from the first selected option whose key starts with it.
	 * Unselected options are skipped, and when several match, the map's iteration order decides
	 * which one wins.
	 */
	private final Optional<String> findPrefixedValue(String prefix) {
		for (Map.Entry<String, Boolean> e : getSelectedOptions().entrySet()) {
			String p = e.getKey();
			if (p.startsWith(prefix) && e.getValue()) {
				return Optional.of(p.substring(prefix.length()));
			}
		}
		return Optional.empty();
	}

	private final Optional<Boolean> findPrefixedFlag(String prefix) {
		// Boolean.valueOf yields true only for "true" in any case, so "isautoseal-TRUE" gives true
		// and "isautoseal-yes" gives false.
		return findPrefixedValue(prefix).map(Boolean::valueOf);
	}

	/**
	 * Converts a single AutoSigPos into a map for use by the GUI.
	 *
	 * @param pos The data to convert.
	 * @return the map result.
	 */
	private final Map<String, Object> positionToMap(AutoSigPos pos) {
		// Keys are the lower-case request names read by buildPosition, plus id and priorityindex.
		// The active value goes through putActive instead of a plain put.
		Map<String, Object> map = new HashMap<>();
		map.put("id", pos.getId());
		map.put("searchphrase", pos.getSearchPhrase());
		map.put("xalignment", pos.getXAlignment());
		map.put("yalignment", pos.getYAlignment());
		map.put("pagemode", pos.getPageMode());
		map.put("pageindices", pos.getPageIndices());
		map.put("isautoseal", pos.getIsAutoSeal());
		map.put("priorityindex", pos.getPriorityIndex());
		map.put("wflactiontypeid", pos.getWflActionTypeId());
		map.put("teasertext", pos.getTeaserText());
		putActive(pos.getActive(),map);

		return map;
	}

	private final Map<String, Object> listPositions(RequestContext ctx, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", ctx, conn);
		final AutoSigPosDao dao = new AutoSigPosDao(ctx, getIdentityProvider());

		final AutoSigPos searchPos = new AutoSigPos();
		// Only the organisation is set on the search object, so every position of the session
		// organisation is returned.
		searchPos.setOrgId(getSessionOrgId());

		// LinkedHashMap keeps the order from findSorted for rendering. Keys are the ids as
		// strings.
		Map<String, Object> positionsMap = new LinkedHashMap<>();

		// Convert list to map of maps
		for (AutoSigPos pos : dao.findSorted(searchPos, conn)) {
			positionsMap.put(pos.getId().toString(), positionToMap(pos));
		}

		return positionsMap;
	}

	private final Map<String, Object> loadPositionDetails(Long posId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails", ctx,
				conn);
		final AutoSigPos pos = loadPosition(posId, ctx, conn);

		return positionToMap(pos);
	}

	private final AutoSigPos loadPosition(Long posId, RequestContext ctx, Connection conn)
			throws SecResultException, SQLException, SecSignerException {
		final AutoSigPosDao dao = new AutoSigPosDao(ctx, getIdentityProvider());
		// The lookup is scoped by the session organisation, so an id that belongs to another
		// organisation gives the same notFound as an unknown id.
		final AutoSigPos pos = dao.findByIdAndOrg(posId, getSessionOrgId(), conn);

		if (pos == null) {
			throw notFound("AutoSigPos", posId);
		}
		
		return pos;
	}

	private final Map<String, Object> updatePosition(Long posId, RequestContext ctx, Connection conn)
			throws SecSignerException, SQLException, SecResultException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", ctx, conn);

		final AutoSigPosDao dao = new AutoSigPosDao(ctx, getIdentityProvider());
		final AutoSigPos dbPos = dao.findByIdAndOrg(posId, getSessionOrgId(), conn );
		if (dbPos == null) {
			throw notFound("AutoSigPos", posId);
		}
		
		final AutoSigPos newPos;
		// With update=status only the active flag is written. A status of "1" gives true and any
		// other value gives false.
		if ("status".equals(getFirstParamValue(new String[] { "update" }))) {
			final Boolean newStatus = getFirstParamValue(new String[] { "status" }).equals("1");
			newPos = new AutoSigPos();
			newPos.setActive(newStatus);
		} else {
			newPos = buildPosition(dbPos);
		}

		// The where clause matches on the id alone; the organisation was already checked by the
		// lookup above.
		final AutoSigPos where = new AutoSigPos();
		where.setId(posId);
		try {
			dao.updateEntry(newPos, where, conn);
		} catch (BoException ex) {
			throw internalError(
					"Cannot update automatic signature position", ex);
		}

		// Reloads the stored row and checks the details right again, so the response shows what
		// was actually written.
		return loadPositionDetails(posId, ctx, conn);
	}

	private final void updatePositionOrder(List<Long> idList, RequestContext ctx, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", ctx, conn);

		Logger.logTrace("Update signature portal automatic signature position order.");

		if (CollectionUtils.isNotEmpty(idList)) {
			final AutoSigPosDao dao = new AutoSigPosDao(ctx, getIdentityProvider());
			// Priority indexes follow the order of the list, starting at 0. For example, ids [7,
			// 3, 9] get 0, 1 and 2.
			long order = 0;
			for (Long posId : idList) {

				// An unknown id throws after the ids before it in the list have already been
				// updated on this connection.
				if (dao.findByIdAndOrg(posId, getSessionOrgId(), conn) == null) {
					throw notFound("AutoSigPos", posId);
				}

				final AutoSigPos where = new AutoSigPos();
				where.setId(posId);
				where.setOrgId(getSessionOrgId());
				final AutoSigPos newPos = new AutoSigPos();
				newPos.setPriorityIndex(Long.valueOf(order++));
				try {
					long updatedCount = dao.updateEntry(newPos, where, conn);

					// Exactly one row must change: zero throws notFound, and more than one throws
					// an internal error.
					if (updatedCount == 0L) {
						throw notFound(
								"AutoSigPos", posId);
					} else if (updatedCount > 1L) {
						throw internalError("Updated " + updatedCount + " entries in AutoSigPos with ID '"
										+ posId + "'. Must be exactly 1!");
					}

				} catch (BoException ex) {
					throw internalError(
							"Cannot update automatic signature position order", ex);
				}
			}
		}
	}

	private final void deletePositions(Long[] positions, RequestContext ctx, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos", ctx, conn);

		// An empty or null list does nothing, but only after the right check has already run.
		if (positions == null || positions.length < 1) {
			return;
		}

		AutoSigPosDao dao = new AutoSigPosDao(ctx, getIdentityProvider());

		for (Long id : positions) {
			AutoSigPos pos = dao.findByIdAndOrg(id, this.getSessionOrgId(), conn);
			// The organisation is compared with the session organisation again after the scoped
			// lookup, before the row is deleted.
			if (pos == null || !pos.getOrgId().equals(getSessionOrgId())) {
				throw notFound("AutoSigPos", id);
			} else {
				dao.deleteById(id, conn);
			}
		}
	}
}
