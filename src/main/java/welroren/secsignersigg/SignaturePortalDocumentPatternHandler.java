/*
 * Serves the signature portal's document patterns over GET, POST and DELETE, and picks the action
 * from getMode(): list, read, create, update, reorder or delete, all through WorkflDocPatternDao.
 * Reads and creates store their answer in the inherited result field. createHtml later turns that
 * field into a details page in mode 1 or a list view otherwise, so createHtml depends on a
 * do-method having run first. Every pattern sent back passes through toPatternMap, which adds name
 * aliases and the resolved context. Writes build their row with buildPatternFromRequest; the
 * delete path detaches templates and workflow documents from each pattern and re-applies external
 * document access for the affected portfolio steps.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

public class SignaturePortalDocumentPatternHandler extends WorkflowServiceBase {


	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		// Mode 0 lists patterns, optionally by context; mode 1 reads one pattern by its first path
		// id; mode 4 lists patterns by portfolio step; any other mode is rejected as a wrong
		// parameter count.
		if(getMode() == 0){
			result = loadPatternsForContextOrAll(requestContext, connection);
		}else if (getMode() == 1){
			Long patternId = getPathParamLong(0);
			result = getPatternDetails(patternId, requestContext, connection);
		}else if(getMode() == 4){
			Long portfolioId = getParamLong("Portfolio");
			Long stepNr = getParamLong("WorkflowStep");
			// Mode 4 needs both the Portfolio and the WorkflowStep query parameters; if either is
			// missing the request fails before any database access.
			if(portfolioId == null || stepNr == null){
				throw unknownParameter();	
			}
			
			result = listPatternsForPortfolioStep(portfolioId, stepNr, requestContext, connection);
		}else{
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		if (getMode() == 0) {

			// In mode 0 the presence of an order parameter switches from creating a pattern to
			// reordering existing ones; a reorder leaves result unset.
			if (hasParameter("order")) {
				List<Long> order = getParamLongs("order");
				updatePatternOrder(order, requestContext, connection);
			} else {
				result = createPattern(requestContext, connection);
			}

		} else if (getMode() == 1) {
			Long patternId = getPathParamLong(0);
			// Mode 1 updates the pattern whose id is the first path segment; result is not set, so
			// an update returns no body.
			updatePattern(patternId, requestContext, connection);
		} else {
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		if (getMode() == 1) {
			// Path segment 0 may carry several ids, so one DELETE can handle a batch.
			Long[] ids = getPathParamLongs(0);
			deletePatterns(ids, requestContext, connection);
		} else {
			throw wrongParameterCount();
		}
		
	}
	
	private final Map<String, Object> loadPatternsForContextOrAll(
			RequestContext requestContext, Connection connection)
			throws SQLException, SecResultException, SecSignerException {
		final Map<String, Object> entityMap;
		// Without a context parameter, all patterns of the session organisation are returned; a
		// context parameter that is present but empty selects the patterns that have no context.
		if (hasParameter("context")) {
			String contextName = getFirstParamValue(new String[] { "context" });
			entityMap = listPatternsByContextName(contextName, requestContext,
					connection);
		} else {
			entityMap = listAllPatterns(requestContext, connection);
		}
		return entityMap;
	}

	private final Map<String, Object> listAllPatterns(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException {
		Logger.logTrace("Get list of signature portal document pattern.");
		WorkflDocPatternDao dao = new WorkflDocPatternDao(requestContext, getIdentityProvider());

		// The example object serves as both filter and sort spec: dateCreated carries the session
		// org id, and rows come grouped by context, then ordered by index.
		WorkflDocPattern pattern = new WorkflDocPattern();
		pattern.setOrderBy("workflowContextId, wrkflContextIndex ASC");
		pattern.setDateCreated(getSessionOrgId());

		// LinkedHashMap keeps the database order, keyed by the pattern id as a string; no patterns
		// gives an empty map, not an error.
		Map<String, Object> entityMap = new LinkedHashMap<>();

		List<WorkflDocPattern> patternList = dao.findByExample(pattern, connection);
		if (!patternList.isEmpty()){

			String baseUrl = getServerBaseUrl();
			for(WorkflDocPattern docPattern:patternList){

				entityMap.put(docPattern.getId().toString(), toPatternMap(docPattern, baseUrl, requestContext, connection));
			}

		}

		return entityMap;
	}
	
	private final Map<String, Object> listPatternsByContextName(String contextName, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
		
		if (StringUtil.isNullOrEmpty(contextName)) {
			// no context-name set => get the entries with no workflow-context-id
			Logger.logTrace("Get list of signature portal document pattern which are not connected to a context.");
			return listPatternsByContextId(null, requestContext, connection);
		} else {

			Logger.logTrace("Get list of signature portal document pattern for context " + contextName);

			// resolve workflow context
			WorkflowContext workflowContext = BlFactory.getInstance(WorkflowContextService.class).findContextByName(contextName, getUserOrgId(), connection);
			// An unknown context name is reported as 404 with the name attached, not as an empty
			// list.
			if (workflowContext == null) {
				throw new SecResultException("Could not find a context with name '" + contextName + "'.", 404, contextName);
			}

			return listPatternsByContextId(workflowContext.getId(), requestContext, connection);
		}
	}

	private final Map<String, Object> listPatternsByContextId(Long contextId,
			RequestContext requestContext, Connection connection) throws SQLException, SecSignerException {

		WorkflDocPatternDao dao = new WorkflDocPatternDao(requestContext, getIdentityProvider());

		WorkflDocPattern pattern = new WorkflDocPattern();
		pattern.setOrderBy("wrkflContextIndex ASC");
		pattern.setDateCreated(getSessionOrgId());
		
		// A null id does not match everything: it marks WorkflowContextId as a null attribute, so
		// only patterns without a context come back; otherwise createdBy holds the context id to
		// match.
		if(contextId == null){
			pattern.setUpdateNullAttributes(new String[] { "WorkflowContextId" });
		}else{
			pattern.setCreatedBy(contextId);
		}

		Map<String, Object> entityMap = new LinkedHashMap<>();

		List<WorkflDocPattern> patternList = dao.findByExample(pattern, connection);
		if (!patternList.isEmpty()){
			String baseUrl = getServerBaseUrl();
		
			
			for(WorkflDocPattern docPattern:patternList){
				entityMap.put(docPattern.getId().toString(), toPatternMap(docPattern, baseUrl, requestContext, connection));
				
			}
		}

		return entityMap;
	}
	
	private final Map<String, Object> listPatternsForPortfolioStep(Long portfolioId, Long stepNr, RequestContext requestContext, Connection connection)
			throws SecResultException, SQLException, SecSignerException {

		WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
		// The step access check runs first, and the listing then uses the portfolio's own context
		// instead of one taken from a request parameter.
		checkPortfolioAccess(portfolio, stepNr,
				"welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
				true, true, requestContext, connection);
		
		return listPatternsByContextId(portfolio.getWorkflowContextId(), requestContext, connection);
	}


	private final Map<String, Object> getPatternDetails(Long patternId, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails",
				requestContext, connection);
		Logger.logTrace("Get details of signature portal document pattern with ID '" + patternId +"'");

		WorkflDocPatternDao dao = new WorkflDocPatternDao(requestContext, getIdentityProvider());

		WorkflDocPattern pattern;
		// Any exception from getById, not only a missing row, is reported as not found; a null
		// return gets the same answer without a cause.
		try{
			pattern = dao.getById(patternId, connection);
		}catch(Exception ex){
			throw notFound("WorkflDocPattern", patternId, ex);
		}

		if(pattern == null){
			throw notFound("WorkflDocPattern", patternId);
		}

		return toPatternMap(pattern, getServerBaseUrl(), requestContext, connection);
	}

	private final Map<String, Object> createPattern(RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {

		requireRight("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern",
				requestContext, connection);
		Logger.logTrace("Create new signature portal document pattern");

		// With isUpdate false, empty optional fields are not marked for clearing; they are simply
		// absent from the new row.
		WorkflDocPattern pattern = buildPatternFromRequest(false, requestContext, connection);
		WorkflDocPatternDao dao = new WorkflDocPatternDao(requestContext, getIdentityProvider());
		try {
			dao.save(pattern, connection);
		} catch (BoException e) {
			throw internalError("Cannot insert workflow document pattern", e);
		}
		// The saved object itself is mapped, so the response reflects whatever save left in it.
		return toPatternMap(pattern, getServerBaseUrl(), requestContext, connection);
	}

	private final void updatePattern(Long patternId, RequestContext requestContext, Connection connection)throws SecResultException, SecSignerException, SQLException {

		requireRight("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
				requestContext, connection);
		Logger.logTrace("Update signature portal document pattern with ID '" + patternId + "'");
		WorkflDocPatternDao dao = new WorkflDocPatternDao(requestContext, getIdentityProvider());
		
		WorkflDocPattern pattern;
		// The load only proves that the pattern exists; its stored values are not merged into the
		// update.
		try{
			pattern = dao.getById(patternId, connection);
		}catch(Exception ex){
			throw notFound("WorkflDocPattern", patternId, ex);
		}
		
		if(pattern == null){
			throw notFound("WorkflDocPattern", patternId);
		}


		// pattern2 is the filter (id only) and patternNew holds the values; patternNew always sets
		// active, orgId and dateCreated, so without wrkflcontextindex the update writes index 0.
		WorkflDocPattern pattern2 = new WorkflDocPattern();
		pattern2.setId(patternId);

		// With isUpdate true, a missing context or note is listed as a null attribute, so the
		// update clears the stored value instead of keeping it.
		WorkflDocPattern patternNew = buildPatternFromRequest(true, requestContext, connection);

		try {
			dao.update(patternNew, pattern2, connection);
		} catch (BoException e) {
			throw internalError("Cannot update workflow document pattern", e);
		}
	}
	
	/**
	 * Setzt die Reihenfolge der Dokumentvorlagen gemäß der Reihenfolge der übergebenen IDs.
	 */
	private final void updatePatternOrder(List<Long> ids, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {

		requireRight("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
				requestContext, connection);
		Logger.logTrace("Update signature portal document pattern order.");
		
		// A null or empty order list does nothing once the right check has passed.
		if (CollectionUtils.isNotEmpty(ids)) {

			WorkflDocPatternDao dao = new WorkflDocPatternDao(requestContext, getIdentityProvider());
			
			// Position counter: each id gets its zero-based position in the list, written through
			// setOrgId, the same field buildPatternFromRequest fills from wrkflcontextindex. For
			// order [7, 3, 9], pattern 7 gets 0, 3 gets 1 and 9 gets 2. Each id is a separate
			// update, and a failure stops the loop at that id.
			int orgId = 0;
			
			for (Long id : ids) {
				WorkflDocPattern patternFilter = new WorkflDocPattern();
				patternFilter.setId(id);

				WorkflDocPattern pattern = new WorkflDocPattern();
				pattern.setOrgId(Long.valueOf(orgId++));

				try {
					dao.update(pattern, patternFilter, connection);
				} catch (BoException e) {
					throw internalError("Cannot update workflow document pattern order", e);
				}
			}
		}
	}

	private final void deletePatterns(Long[] ids, RequestContext requestContext, Connection connection)
			throws SecResultException, SecSignerException, SQLException {

		requireRight("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern",
				requestContext, connection);

		// ArrayUtils.length counts null as 0, so a null or empty id array only logs and returns
		// without error.
		if (ArrayUtils.length(ids) == 0) {
			Logger.logTrace("Cannot delete signature portal document pattern. Array of document pattern ids is null or empty.");
		} else {
			Logger.logTrace("Delete signature portal document pattern with ID '" + Arrays.toString(ids) + "'");

			WorkflDocPatternDao workflDocPattDao = new WorkflDocPatternDao(requestContext, getIdentityProvider());
			WorkflDocTmpltDao workflDocTmplDao = new WorkflDocTmpltDao(requestContext, getIdentityProvider());
			WorkflDocumentDao workflDocDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
			WorkflPortfolioJob workflPfDao = new WorkflPortfolioJob(requestContext, getIdentityProvider());
			WorkflPfDocAccessDao accessDao = new WorkflPfDocAccessDao(requestContext, getIdentityProvider());
			WorkflPfStepDao pfStepDao = new WorkflPfStepDao(requestContext, getIdentityProvider());
			
			String[] docPatternMissingFields = { "workflDocPatternId" };
			WorkflDocPattern patternToFind = new WorkflDocPattern();

			try {
				patternToFind.addCondition("workflDocPatternId", 12, Arrays.asList(ids));
			} catch (BoException e1) {
				throw new SecSignerException(
						"Cannot set QBE pattern for workflDocPatternId in WorkflDocPattern pattern: " + e1.getMessage(),
						e1);
			}

			// Only ids that exist are processed: if none match, the call fails with 500, while a
			// partly matching list goes ahead with the matches.
			List<WorkflDocPattern> patterns = workflDocPattDao.findByExample(patternToFind, connection);
			if (patterns.isEmpty()) {
				throw new SecResultException("Cannot delete document pattern. No document pattern found for documetn pattern id list: " + Arrays.toString(ids), 500);
			}

			// Each pattern goes through the same steps: detach its templates, handle its workflow
			// documents and their portfolios, then check its id.
			for (WorkflDocPattern pattern : patterns) {

				Long documentPatternId = pattern.getId();

				// find templates with documentPatternId
				WorkflDocTmplt tmpltPattern = new WorkflDocTmplt();
				tmpltPattern.setWorkflowId(documentPatternId);

				WorkflDocTmplt markerStatusPattern = new WorkflDocTmplt();
				markerStatusPattern.setId(Long.valueOf(1L));
				tmpltPattern.remove(markerStatusPattern);

				List<WorkflDocTmplt> templateDocs = workflDocTmplDao.findByExample(tmpltPattern, connection);

				// Templates that reference the pattern get that reference set to null; the example
				// object that found them is reused as the update filter.
				if (!templateDocs.isEmpty()) {

					// templateDocuments found
					// set documentPatternId to null

					WorkflDocTmplt tmpltPatternUpdate = new WorkflDocTmplt();
					tmpltPatternUpdate.setUpdateNullAttributes(docPatternMissingFields);

					// update
					try {
						workflDocTmplDao.update(tmpltPatternUpdate, tmpltPattern, connection);
					} catch (BoException | SecSignerException | SQLException e) {
						throw new SecResultException("Cannot update template document and set document pattern id ("
								+ documentPatternId + ") to null.", 500);
					}
				}

				// find workflow documents with documentPatternId
				
				WorkflDocument docPattern = new WorkflDocument();
				docPattern.setWorkflDocPatternId(documentPatternId);

				WorkflDocument markerStatusDoc = new WorkflDocument();
				markerStatusDoc.setId(Long.valueOf(1L));
				markerStatusDoc.setPortfolioId(Long.valueOf(1L));
				docPattern.remove(markerStatusDoc);
				
				// These are the workflow documents still pointing at the pattern; if there are
				// none, the portfolio pass and the document update are skipped.
				List<WorkflDocument> docZumPortfolioList = workflDocDao.findByExample(docPattern, connection);

				if (CollectionUtils.isNotEmpty(docZumPortfolioList)) {

					// workflow documents found
					// set documentPatternId to null
					
					Set<Long> portfolioIds = docZumPortfolioList.stream()
							.map(WorkflDocument::getOrgId)
							.collect(Collectors.toSet());					
					
					// The set drops duplicates, so a portfolio holding several documents on this
					// pattern is visited once; the ids come from each document's getOrgId.
					WorkflPortfolio portfolioPattern = new WorkflPortfolio();
					try {
						portfolioPattern.addCondition("workflPortfolioId", 12, portfolioIds);
					} catch (BoException e1) {
						throw new SecSignerException("Cannot set QBE pattern for workflPortfolioId in WorkflPortfolio pattern: " + e1.getMessage(), e1);
					}
					
					// find portfolios
					List<WorkflPortfolio> portfolios = workflPfDao.findByExample(portfolioPattern, connection);
					
					// Steps are taken in the order findOrderedByPortfolioId returns them.
					for (WorkflPortfolio portfolio : portfolios) {
						
						// Für alle Schritte eines Aktes:
						// nur wenn Externe als Signierer vorhanden sind,
						// Dokumentenzugriff gemäß der Dokumentvorlage setzen
						
						List<WorkflPfStep> portfolioSteps = pfStepDao.findOrderedByPortfolioId(portfolio.getId(), connection);

						for (WorkflPfStep step : portfolioSteps) {

							final List<WflPfStepSigner> signerList = getStepSigners(step, portfolio.getId(),
									requestContext, connection);

							// Steps without signers are skipped; for the rest, the scan stops at
							// the first signer whose type is external.
							if (!signerList.isEmpty()) {
								boolean hasExternSigner = false;
								SignerType signerType;

								for (WflPfStepSigner stepSigner : signerList) {
									signerType = new SignerType(stepSigner.getWorkflSignerTypeId().intValue());
									if(signerType.isExternal()){
										hasExternSigner = true;
										break;
									}
								}

								if (hasExternSigner) {
									// Access is set on every document of the portfolio returned by
									// findByPortfolio, not only those tied to this pattern, using
									// this pattern's externDocAccess and externDocSign flags for
									// the step.
									List<WorkflDocument> documents = workflDocDao.findByPortfolio(portfolio.getId(), false, connection);

									for (WorkflDocument doc : documents) {
										accessDao.setDocAccess(portfolio.getId(), step.getId(), doc.getId(), pattern.getExternDocAccess(), pattern.getExternDocSign(), false, connection);
									}
								}
							}
						}
					}
					

					// This runs after the access pass; the docPattern example, still holding the
					// pattern id, selects the rows whose reference is cleared.
					WorkflDocument documentPatternUpdate = new WorkflDocument();
					documentPatternUpdate.setUpdateNullAttributes(docPatternMissingFields);

					// update
					try {
						workflDocDao.update(documentPatternUpdate, docPattern, connection);
					} catch (BoException | SecSignerException | SQLException e) {
						throw new SecResultException("Cannot update workflow document and set document pattern id (" + documentPatternId + ") to null.", 500);
					}
				}

				// delete document pattern
				WorkflDocPattern patternToDelete = new WorkflDocPattern();
				patternToDelete.setId(documentPatternId);

				// A count of zero for the id ends the whole request as not found, and later
				// patterns in the list are not processed.
				if (workflDocPattDao.countBo(patternToDelete, connection) == 0) {
					throw notFound("WorkflDocPattern", documentPatternId);
				}
			}
		}
	}

	/**
	 * Builds a detached pattern from request parameters for both save and update. The name may
	 * come from documentpatternname, shortname or name, and it is mandatory (400 if empty).
	 * Example: an update with name A but no workflowcontext and no note ends with missingFields
	 * [workflowContextId, note].
	 */
	private final WorkflDocPattern buildPatternFromRequest(boolean isUpdate, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException{
		WorkflDocPattern pattern = new WorkflDocPattern();
		// dateCreated carries the session org id, as in the list filters; orgId starts at 0 until
		// wrkflcontextindex overrides it.
		pattern.setDateCreated(getSessionOrgId());
		pattern.setActive(Boolean.TRUE);
		pattern.setOrgId(Long.valueOf(0));

		pattern.setName(getFirstParamValue("documentpatternname", "shortname", "name"));

		if (StringUtil.isNullOrEmpty(pattern.getName())) {
			throw new SecResultException("No name for document pattern given.", 400);
		}

		List<String> missingFields = new ArrayList<>();

		String contextIdString = getFirstParamValue(new String[] { "workflowcontext" });
		if(!StringUtil.isNullOrEmpty(contextIdString)){
			// Long.valueOf throws NumberFormatException on a non-numeric value; an id that
			// resolves to no context leaves createdBy unset instead of failing.
			WorkflowContext context = BlFactory.getInstance(WorkflowContextService.class).findContextById(Long.valueOf(contextIdString), getUserOrgId(), connection);		
			if (context != null) {
				pattern.setCreatedBy(context.getId());
			}
		}

		if(isUpdate && pattern.getCreatedBy() == null){
			missingFields.add("workflowContextId");
		}

		String contextIndex = getFirstParamValue(new String[] { "wrkflcontextindex" });
		if(!StringUtil.isNullOrEmpty(contextIndex)){
			pattern.setOrgId(Long.valueOf(contextIndex));
		}

		pattern.setNote(getFirstParamValue(new String[] { "note" }));

		if(isUpdate && StringUtil.isNullOrEmpty(pattern.getNote())){
			missingFields.add("note");
		}

		// Trennung der Anhänge vor der Signatur


		pattern.setSeparateUpload(Boolean.valueOf(getFirstParamValue(new String[] { "separateupload" })));

		// Dokumentenzugriff für Externe
		pattern.setExternDocAccess(Boolean.valueOf(getFirstParamValue(new String[] { "externdocaccess" })));
		// Signierbarkeit auch
		pattern.setExternDocSign(Boolean.valueOf(getFirstParamValue(new String[] { "externdocsign" })));

		// The three flags above come from Boolean.valueOf, which gives true only for the text true
		// in any letter case, so an omitted flag is stored as false on both create and update.
		// Null attributes are set only on update, and only when a field was missing.
		if(isUpdate && ! missingFields.isEmpty()){
			pattern.setUpdateNullAttributes(missingFields.toArray(new String[] {}));
		}

		return pattern;
	}

	private final Map<String, Object> toPatternMap(WorkflDocPattern pattern, String baseUrl, RequestContext requestContext, Connection connection) throws SQLException, SecSignerException {
		// toMap supplies the base fields; the name is also copied under documentpatternname, and
		// createdBy is resolved as a context id.
		Map<String, Object> entityMap = toMap(pattern);
		entityMap.put("name", pattern.getName());
		entityMap.put("documentpatternname", pattern.getName());
		
		WorkflowContext context = null;
		if(pattern.getCreatedBy() != null){
			WorkflowContextService contextService = new WorkflowContextService(requestContext, getIdentityProvider());
			context = contextService.findContextById(pattern.getCreatedBy(), getSessionOrgId(), connection);
		}
		
		// The contextname and contextid keys are always present; both are null when there is no
		// createdBy or no context is found for the session org.
		if (context != null) {
			entityMap.put("contextname", context.getShortNameValue());
			entityMap.put("contextid", context.getId());
		}else{
			entityMap.put("contextname", null);
			entityMap.put("contextid", null);
		}

		return entityMap;
	}

	@Override
	public String getPortalKey(RequestContext requestContext, Connection connection) {
		return super.getPortalKey(requestContext, connection);
	}

	@Override
	public StringBuilder createHtml() {
		// The create/update dialog is always written first; what follows depends on the mode and
		// on the result filled by the preceding do-method.
		StringBuilder dialogHtml = new StringBuilder(
				getPatternText("pattern/pattern_workflow_document_pattern_create_update_dialog.html"));

		if (getMode() == 1) {
			dialogHtml.append(getPatternText("pattern/pattern_workflow_document_pattern_details.html"));
			// In mode 1, result is a single pattern map, and its values fill the placeholders of
			// the details template.
			Map<String, String> replacementMap = toReplaceValues(result);
			StringUtil.replaceKeysWithFlag(dialogHtml, replacementMap, false);
		} else {
			// In other modes, result is the id-keyed map of pattern maps, rendered as a list.
			dialogHtml.append(PatternHtmlBuilder.renderMapListView(this, result, "workflow_document_pattern", true));
		}

		return dialogHtml;
	}
}
