package welroren.secsignersigg;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowPreset;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

	/**
	 * Looks up the given step of the portfolio. If it is not found and the signers of the portfolio are not ordered,
	 * the last step the user may access is used instead.
	 */
	protected WorkflPfStep findPortfolioStep(WorkflPortfolio portfolio, Long stepId, RequestContext rs, Connection db) throws SQLException, SecResultException, SecSignerException {
		WorkflPfStep step = queryPortfolioStep(portfolio, stepId, false, rs, db);
		// The fallback search only applies when signers are not ordered; for ordered signers a
		// missing step yields null.
		if (step == null && SoapUtils.isNotTrue(portfolio.getSignerAreOrdered())) {
			step = findSignerStep(portfolio, stepId, false, rs, db);
		}
		return step;
	}
	
	protected WorkflPfStep queryPortfolioStep(WorkflPortfolio portfolio, Long stepId, boolean mandatory, RequestContext rs, Connection db)
		throws SQLException, SecResultException, SecSignerException {
		return rs.getPfStepService().findStep(portfolio, stepId, mandatory);
	}
	
	protected WorkflPfStep findSignerStep(WorkflPortfolio portfolio, Long stepId, boolean mandatory, RequestContext rs, Connection db) throws SQLException,
		SecResultException, SecSignerException {
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getDaoContext());
		List<WorkflPfStep> allSteps = workflPfStepDao.findAllByPortfolio(portfolio.getId(), db);
		// Walks the steps from last to first, so the last step the user may access wins when
		// several match.
		for (int index = allSteps.size() - 1; index >= 0; index--) {
			WorkflPfStep step = allSteps.get(index);
			
			if (isStepAccessible(portfolio, stepId, step, rs, db)) {
				return step;
			}
		}
		
		// Only a mandatory lookup fails when no step is accessible; otherwise null is returned and
		// the miss is only traced.
		if (mandatory) {
			throw new SecResultException("The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '"
				+ portfolio.getWorkflowId() + "'.", 500);
		} else {
			Logger.logTrace("The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '"
				+ portfolio.getWorkflowId() + "'.");
			return null;
		}
	}
	
	// ========================================================================
	
	protected WorkflPortfolio createPortfolio(final String subject, final Long presetId, final Long portfolioContextId, final Long processId,
		Long userid, RequestContext rs, Connection db) throws SecResultException, SecSignerException, SQLException {
		
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(rs, getDaoContext());
		WorkflPortfolio portfolio = WorkflPortfolioJob.createPortfolio(subject, processId, userid);
		
		if (presetId != null) {
			// Take over the settings of the preset
			WorkflowPreset preset = findPresetById(presetId, rs, db);
			portfolio.setPresetId(preset.getId());
			portfolio.setPresetName(preset.getName());
			portfolio.setPresetSettings(preset.getSettings());
		}
		
		if (portfolioContextId != null) {
			// Take over the settings of the portfolio context
			WorkflowContext currentPortfolioContext = findContextById(portfolioContextId, rs, db);
			portfolio.setContextId(currentPortfolioContext.getId());
			portfolio.setContextName(currentPortfolioContext.getName());
		}
		
		try {
			// Any signer entries already attached to the new portfolio are removed before it is
			// used.
			portfolioJob.deleteSignerEntries(portfolio, db);
		} catch (BoException e) {
			throw toResultException("Cannot create new portfolio", e);
		}
		
		Logger.logTrace("Created a new portfolio with ID " + portfolio.getId() + " and with transaction id '" + portfolio.getTransactionId() + "'.");
		
		// Mark the portfolio within the session as processed
		if (session instanceof ExternalSession) {
			((ExternalSession) session).markPortfolioProcessed(portfolio.getId());
		}
		
		// Record the creation of the portfolio in the history
		rs.getHistoryService().addHistory(portfolio, null, null, WorkflowTask.create(1), null);
		
		return portfolio;
	}
	
	// ========================================================================
	
	protected void startWorkflow(final Long portfolioId, final List<Map<String, Object>> formDataList, final List<String> addtParamList,
		RequestContext rs, Connection db) throws SecSignerException, SQLException, SecResultException {
		WorkflPortfolio portfolio = getPortfolio(portfolioId, rs, db), workflPortfolio;
		
		Long workflowId = portfolio.getWorkflowId();
		
		if (workflowId != null) {
			// Workflow has already been defined
			
			Workflow workflow = getWorkflow(workflowId, rs, db);
			Logger.logInfo("Starting workflow with ID '" + workflow + "' with portfolio width ID '" + portfolioId
				+ "' and short name '" + workflow.getShortName() + "'.");
			
			// A portfolio cannot be started in a deleted workflow; portfolios without a workflow
			// skip this check.
			if (Boolean.TRUE.equals(workflow.getDeleted())) {
				throw new SecResultException("Cannot start a portfolio in an already deleted workflow '"
					+ workflow.getShortName() + " (ID: " + workflow.getId() + ")", 400);
			}
		} else {
			Logger.logInfo("Starting workflow portfolio width ID '" + portfolioId + "' and short name '" + portfolio.getShortName() + "'.");
		}
		
		// The start right is checked only when signers are not ordered.
		if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered())) {
			// The caller must have the access right to start a workflow
			requireRightUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", addtParamList, rs, db);
		}
		
		// Get first step for workflow start
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getDaoContext());
		WorkflPfStep portfolioStep = workflPfStepDao.findFirstStep(portfolioId, db);
		if (portfolioStep == null) {
			throw new SecResultException("Cannot start workflow with portfolio with ID '" + portfolioId
				+ "' because no workflow portfolio step exist.", 412);
		}
		
		// Set the portfolio status
		WorkflowConf conf = loadWorkflowConf(getOrganisationId(), rs, db);
		long delaySeconds = conf.getVirusScanDelay() == null ? WorkflowConfService.defaultDelayCount : conf.getVirusScanDelay();
		// A positive virus scan delay starts the portfolio with task type 24, otherwise with type
		// 2; both types record the starter in updatePortfolioStatus.
		WorkflowTask task = WorkflowTask.createForPortfolio(portfolio, 0L < delaySeconds ? 24 : 2);
		updatePortfolioStatus(portfolio, portfolioStep.getId(), task, rs, db);
		
		// Check if all documents are available in the file system and build up map of documentId and document
		WorkflDocumentDao workflDocDao = new WorkflDocumentDao(rs, getDaoContext());
		// The file existence check runs only when a document path is configured; then a portfolio
		// without documents cannot start.
		if (rs.getConfig().getDocumentPath() != null) {
			List<WorkflDocument> documents = workflDocDao.findByPortfolio(portfolioId, false, db);
			
			if (CollectionUtils.isEmpty(documents)) {
				throw new SecResultException("Cannot start workflow. Could not find any document in portfolio with ID '" + portfolioId + "'.",
					500);
			} else {
				Map<Long, WorkflDocument> missingDocuments = new HashMap<Long, WorkflDocument>();
				
				for (WorkflDocument document : documents) {
					// Documents without a file path are not checked against the file system.
					if (document.getFilePath() != null && Files.notExists(Paths.get(document.getFilePath()))) {
						missingDocuments.put(document.getId(), document);
					}
				}
				
				if (!missingDocuments.isEmpty()) {
					String msg = getLocalizedText("80000799");
					// All missing documents are reported together, keyed by document ID.
					throw new SecResultException(msg, 492, missingDocuments, null, null);
				}
			}
		}
		
		// Reloaded after the status update so that history entries and notifications see the new
		// status and step.
		workflPortfolio = getPortfolio(portfolioId, rs, db);
		
		if (CollectionUtils.isNotEmpty(formDataList)) {
			// Add form history
			FormHistoryService formHistoryService = new FormHistoryService(rs, getDaoContext());
			WorkflowHistory history = null;
			
			for (Map<String, Object> formData : formDataList) {
				if (MapHelper.isTrue(formData, "added")) {
					// All added forms share one history entry, created lazily on the first form
					// flagged "added".
					if (history == null) {
						WorkflowTask workflowTask = WorkflowTask.createForPortfolio(portfolio, 34);
						history = rs.getHistoryService().addStepHistory(workflPortfolio, portfolioStep, workflowTask);
					}
					
					formHistoryService.addFormHistory(MapHelper.getLong(formData, new String[]{"formid"}), history, db);
				}
			}
		}
		// The start itself is recorded after any form history entries.
		rs.getHistoryService().addStepHistory(workflPortfolio, portfolioStep, task);
		
		// Without a delay the documents are updated and the signers are informed directly,
		// otherwise a background thread waits for the virus scan first
		if (0L >= delaySeconds) {
			try {
				updateDocumentForms(portfolio, rs, db);
			} catch (PdfException | ParseException | IOException | BoException e) {
				// A failed form update is only logged; the workflow still starts and signers are
				// informed.
				Logger.logExceptionWithMessage(e, "Cannot update workflow documents to current form for portfolio '" + portfolio.getWorkflowId() + "' before starting workflow.");
			}
			
			informStepSigners(workflPortfolio, portfolioStep, true, rs, db);
		} else {
			// The ordered document list is read now and handed to the background thread, which
			// does not use this connection.
			List<WorkflDocument> documents = workflDocDao.findOrderedByPortfolio(workflPortfolio.getId(), false, false, db);
			Thread thread = new Thread(new VirusScanStartTask(workflPortfolio, portfolioStep, documents, delaySeconds));
			thread.setName("VirScanWait-" + ThreadNameUtil.getThreadName(thread) + ">" + ThreadNameUtil.getCurrentThreadName());
			thread.start();
		}
	}
	
	// ========================================================================
	
	protected WorkflPortfolio updatePortfolioStatus(final WorkflPortfolio portfolio, final Long stepId, final WorkflowTask workflowTask, RequestContext rs, Connection db)
		throws SecResultException, SecSignerException, SQLException {
		if (portfolio == null) {
			throw new SecResultException("Cannot update portfolio status. Portfolio is null.");
		}
		
		int typeId = workflowTask.getType();
		int portfolioState = WorkflPfStatusDao.toStatusCategory(typeId);
		String messageKey = workflowTask.getValue();
		Logger.logTrace("Update portfolio with ID '" + portfolio.getId() + "' status to " + WorkflPfStatusDao.getStatusDescription(typeId) +
			" and to portfolio state " + WorkflPfStatusDao.getStatusDescription(portfolioState) + ".");
		
		Long currentUserId = getCurrentUserId();
		Date timestamp = new Date();
		List<String> statusProperties = new ArrayList<String>();
		
		WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
		
		portfolioUpdate.setModifiedAt(timestamp);
		portfolioUpdate.setPortfolioStatus(typeId);
		
		// Task types 2 and 24 both count as a start and record who started the portfolio and when.
		if (typeId == 2 || typeId == 24) {
			portfolioUpdate.setStartedBy(currentUserId);
			portfolioUpdate.setStartedAt(timestamp);
		}
		
		portfolioUpdate.setPortfolioState(portfolioState);
		if (StringUtil.isNullOrEmpty(messageKey)) {
			// An empty message key clears the stored status message instead of leaving the old
			// one.
			statusProperties.add("PortfolioStatusMsg");
		} else {
			// The message is cut to at most 1023 characters.
			portfolioUpdate.setPortfolioStatusMsg(StringUtil.truncate(messageKey, 1023));
		}
		
		if (session instanceof ExternalSession) {
			// External sessions have no user ID, so the secret hash is stored as the modifier.
			portfolioUpdate.setModifiedBy(((ExternalSession) session).getSecretHash());
		} else {
			portfolioUpdate.setModifiedBy(currentUserId);
		}
		
		if (stepId != null) {
			portfolioUpdate.setWorkflPfStepId(stepId);
		}
		
		if (!statusProperties.isEmpty()) {
			portfolioUpdate.setNullProperties(statusProperties.toArray(new String[0]));
		}
		
		WorkflPortfolio portfolioFilter = new WorkflPortfolio();
		portfolioFilter.setId(portfolio.getId());
		
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(rs, getDaoContext());
		portfolioJob.setTimestamp(timestamp);
		
		portfolioUpdate.setBulkSignProcessId(portfolio.getBulkSignProcessId());
		try {
			long recordCount = portfolioJob.update(portfolioUpdate, portfolioFilter, db);
			// The filter is the portfolio ID, so anything other than one updated row is an
			// internal error.
			if (recordCount != 1) {
				throw internalError("Updated " + recordCount + " entries in table WorkflPortfolio" + " for portfolio with ID '" + portfolio.getId() + "'. Must be exactly one!");
			}
		} catch (BoException e) {
			throw toResultException("Cannot update portfolio with ID '" + portfolio.getId() + "'", e);
		}
		
		// The freshly read portfolio is returned; the passed object is not modified.
		return getPortfolioWithFlag(portfolio.getId(), false, rs, db);
	}
	
	protected Map<String, Object> getPortfolioStatus(final Long portfolioId, RequestContext rs, Connection db) throws SQLException, SecResultException {
		return buildPortfolioStatus(portfolioId, (List<String>) null, rs, db);
	}
	
	protected Map<String, Object> buildPortfolioStatus(final Long portfolioId, List<String> addtParamList, RequestContext rs, Connection db) throws SQLException,
		SecResultException {
		WorkflPortfolio portfolio = getPortfolioWithFlag(portfolioId, false, rs, db);
		checkPortfolioAccessUnlessListed(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus", false,
			true, addtParamList, rs, db);
		int wfpfStatus = portfolio.getWorkflPfStatusId();
		int wfpfState = portfolio.getPortfolioState();
		
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("portfolioid", portfolio.getId());
		map.put("workflowid", portfolio.getWorkflowId());
		map.put("portfoliostate", wfpfStatus);
		map.put("portfoliostatename", WorkflPfStatusDao.getStatusDescription(wfpfStatus));
		map.put("portfoliostatus", wfpfState);
		map.put("portfoliostatusname", WorkflPfStatusDao.getStatusDescription(wfpfState));
		map.put("portfoliostatusmsg", portfolio.getPortfolioStatusMsg());
		map.put("portfolioerrormsg", portfolio.getPortfolioErrorMsg());
		
		boolean isEnded = WorkflPfStatusDao.isClosed(portfolio.getWorkflPfStatusId());
		boolean isError = WorkflPfStatusDao.isRemoved(portfolio.getPortfolioState());
		map.put("isended", isEnded);
		map.put("iserror", isError);
		
		map.put("sealdocsatend", portfolio.getSealDocsAtEnd());
		map.put("sealprotclatend", portfolio.getSealProtclAtEnd());
		map.put("informwlfstrtatend", portfolio.getInformWlfStrtAtEnd());
		
		Long stepId = portfolio.getWorkflPfStepId();
		map.put("workflowstepid", stepId);
		map.put("workflowstepurl", SignatureEditorPage.getEditorUrl(portfolio, stepId));
		return map;
	}
	
	protected void cancelPortfolio(WorkflPortfolio portfolio, int statusId, RequestContext rs, Connection db) throws SecResultException, SecSignerException, SQLException {
		WorkflPfStep portfolioStep = null;
		if (portfolio.getWorkflPfStepId() != null) {
			portfolioStep = getPortfolioStep(portfolio.getWorkflPfStepId(), rs, db);
		}
		// Cancellation runs as a disabled task; the step is null when the portfolio has no current
		// step.
		WorkflowDisabledTask workflowTask = new WorkflowDisabledTask(portfolio, statusId, "Canceled because portfolio is deleted");
		rs.getTaskExecutor().execute(portfolio, portfolioStep, workflowTask);
	}
	
	// =========================================================================
	
	protected WorkflDocument getWorkflowDocument(Long documentId, boolean withBytes, RequestContext rs, Connection db) throws SecResultException, SecSignerException, SQLException {
		return findWorkflowDocument(documentId, withBytes, true, rs, db);
	}
	
	protected WorkflDocument findWorkflowDocument(final Long documentId, boolean withBytes, boolean mandatory, RequestContext rs, Connection db) throws SecResultException,
		SecSignerException, SQLException {
		WorkflDocumentDao workflDocDao = new WorkflDocumentDao(rs, getDaoContext());
		
		WorkflDocument workflDocument = null;
		try {
			workflDocument = workflDocDao.findDocument(documentId, withBytes, db);
		} catch (SecSignerException e) {
			if (mandatory) {
				// Only status 2 and 4037 are translated into a not-found error; any other failure
				// is rethrown unchanged.
				if (e.getStatus() != 2 && e.getStatus() != 4037) {
					throw e;
				} else {
					throw itemNotFoundErrorWithCause("workflow document", documentId, e);
				}
			} else {
				// For optional lookups a failure is logged and null is returned.
				Logger.logException(e);
			}
		}
		
		if (workflDocument == null && mandatory) {
			throw itemNotFoundError("workflow document", documentId);
		}
		
		return workflDocument;
	}
	
	protected List<WorkflDocument> getWorkflowDocuments(final Long portfolioId, RequestContext rs, Connection db) {
		WorkflDocumentDao workflDocDao = new WorkflDocumentDao(rs, getDaoContext());
		
		try {
			return workflDocDao.findByPortfolio(portfolioId, true, db);
		} catch (SecSignerException | SQLException e) {
			// Checked exceptions are wrapped so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	// ========================================================================
	
	/**
	 * If {@link WorkflPortfolio#getSigPosBySigner()} is set, the next step is the successor of the current step.<br/>
	 * Otherwise the next step is the semi-randomly choosen unprocessed step.<br/>
	 * Returns null if there is no further step.
	 */
	protected WorkflPfStep getNextStep(WorkflPortfolio portfolio, WorkflPfStep currentStep, RequestContext rs, Connection db) throws SecSignerException,
		SQLException, SecResultException {
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getDaoContext());
		
		List<WorkflPfStep> allSteps = workflPfStepDao.findByPortfolio(portfolio.getId(), db);
		if (allSteps.isEmpty()) {
			throw new SecResultException("Could not get next workflow step. No workflow steps found in workflow with ID '" + portfolio.getWorkflowId() + "'.",
				500);
		}
		
		boolean lastSigner = false;
		WorkflPfStep nextStep = null;
		
		if (portfolio.getSigPosBySigner()) {
			// -----------------------------------------------------------------------------------
			// For ordered steps, the next step is the successor of the current step.
			
			Iterator<WorkflPfStep> iterator = allSteps.iterator();
			boolean foundCurrentStep = false;
			while (!foundCurrentStep && iterator.hasNext()) {
				// Advances the iterator past the current step; the next element, if any, is its
				// successor.
				foundCurrentStep = iterator.next().getId().equals(currentStep.getId());
			}
			
			// If the current step is not in the list, nextStep stays null and lastSigner stays
			// false, which triggers the error below.
			if (foundCurrentStep) {
				if (iterator.hasNext()) {
					// The current workflow step has been found and the following step will be used.
					nextStep = iterator.next();
				} else {
					lastSigner = true;
				}
			}
		} else {
			// ------------------------------------------------------------------------------------
			// For unordered steps, any step that is not processed can be used as next step.
			
			final Map<Long, WorkflPfStep> notYetSignedStepCandidates = new HashMap<Long, WorkflPfStep>();
			
			for (WorkflPfStep step : allSteps) {
				if (SoapUtils.isNotTrue(step.getProcessed())) {
					notYetSignedStepCandidates.put(step.getId(), step);
				}
			}
			
			// Remove the current step from the candidates
			notYetSignedStepCandidates.remove(currentStep.getId());
			
			// Get the next chosen step
			if (notYetSignedStepCandidates.isEmpty()) {
				lastSigner = true;
			} else {
				lastSigner = false;
				// HashMap iteration order is unspecified, so which unprocessed step comes next is
				// effectively arbitrary.
				nextStep = notYetSignedStepCandidates.values().iterator().next();
			}
		}
		
		// Null is returned only when the current step was the last one; any other miss is an
		// error.
		if (!lastSigner && nextStep == null) {
			throw new SecResultException("Could not get next workflow step. Did not find the current workflow step with ID ' " + currentStep.getId() +
				"' in the steps of workflow with ID '" + portfolio.getWorkflowId() + "'.", 500);
		}
		
		return nextStep;
	}
	
	protected boolean hasNoNextSigner(WorkflPortfolio portfolio, final WorkflPfStep currentStep, RequestContext rs, Connection db)
		throws SecSignerException, SQLException, SecResultException {
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getDaoContext());
		
		List<WorkflPfStep> allSteps = workflPfStepDao.findByPortfolio(portfolio.getId(), db);
		if (allSteps.isEmpty()) {
			throw new SecResultException("Could not get next workflow step. No workflow steps found in workflow with ID '" + portfolio.getWorkflowId() + "'.",
				500);
		}
		
		boolean noFurtherSignerFound = true;
		
		if (portfolio.getSigPosBySigner()) {
			// -----------------------------------------------------------------------------------
			// For ordered steps, look for a signing step after the current step.
			
			boolean foundCurrentStep = false;
			for (WorkflPfStep step : allSteps) {
				// Steps up to and including the current one are skipped; only later steps count
				// for the ordered case.
				if (!foundCurrentStep && step.getId().equals(currentStep.getId())) {
					foundCurrentStep = true;
					continue;
				}
				
				Long signerActionType = rs.getPfStepService().getActionTypeId(step.getActionId());
				
				//actions types which does  not sign can be ignored
				if (foundCurrentStep && Arrays.stream(WorkflActionTypeDao.workflowAllowedTypes).anyMatch(allowedType -> signerActionType == allowedType)) {
					// A following step with a signing action type exists.
					noFurtherSignerFound = false;
					break;
				}
			}
		} else {
			// ------------------------------------------------------------------------------------
			// For unordered steps, look for any other step that has not been signed yet.
			
			final Map<Long, WorkflPfStep> notYetSignedStepCandidates = new HashMap<Long, WorkflPfStep>();
			// Unlike getNextStep, all steps start as candidates regardless of their processed
			// flag; signed steps are removed through the history instead.
			for (WorkflPfStep step : allSteps) {
				notYetSignedStepCandidates.put(step.getId(), step);
			}
			
			// Remove the current step from the candidates
			notYetSignedStepCandidates.remove(currentStep.getId());
			
			// Search and delete already signed steps
			WorkflowHistoryService workflowHistoryService = new WorkflowHistoryService(rs, getDaoContext());
			// Any step with a history entry in one of the signed status IDs is treated as already
			// signed.
			for (Long stepId : workflowHistoryService.findStepIds(portfolio, WorkflPfStatusDao.signedStatusIds, db)) {
				notYetSignedStepCandidates.remove(stepId);
			}

			// check if remaining steps has typeid= sign
			Set<Map.Entry<Long, WorkflPfStep>> entries = notYetSignedStepCandidates.entrySet();
			// Steps whose action type is not in the allowed list do not count as pending signers.
			for (Map.Entry<Long, WorkflPfStep> entry : entries) {
				WorkflPfStep step = entry.getValue();
				Long signerActionType = rs.getPfStepService().getActionTypeId(step.getActionId());
				
				if (Arrays.stream(WorkflActionTypeDao.workflowAllowedTypes).anyMatch(allowedType -> signerActionType == allowedType)) {
					// A step with a signing action type has not been signed yet.
					noFurtherSignerFound = false;
					break;
				}
			}
		}

		return noFurtherSignerFound;
	}
	
	/**
	 * Inform the workflow starter and configured closures about this state change.
	 *
	 * @param finishedPortfolios List of workflow portfolios and their state changes
	 */
	protected void notifyStatusChanges(List<FinishedPortfolio> finishedPortfolios, RequestContext rs, Connection db)
		throws SQLException, SecSignerException, SecResultException {
		WorkflowConf workflowConf = loadWorkflowConf(getOrganisationId(), rs, db);
		WorkflPfClosureDao workflPfClosureDao = new WorkflPfClosureDao(rs, getDaoContext());
		
		for (FinishedPortfolio finishedPortfolio : finishedPortfolios) {
			WorkflPortfolio portfolio = finishedPortfolio.getPortfolio();
			WorkflPfStep step = finishedPortfolio.getStep();
			WorkflowTask workflowTask = finishedPortfolio.getTask();
			int statusId = workflowTask.getType();
			List closureSettings = null;
			
			if (SoapUtils.isExactlyTrue(workflowConf.getClosuresEnabled())) {
				// Determine which closures of the portfolio apply to this status
				Boolean statusCanceled = Boolean.FALSE, statusFinished = Boolean.FALSE;
				
				// Status IDs 5, 8, 9, 25 and 41 select closures flagged for cancellation; 4, 33
				// and 19 those for finishing; any other status passes both flags as false.
				if (statusId == 5 || statusId == 8 || statusId == 9 || statusId == 25 || statusId == 41) {
					
					statusCanceled = Boolean.TRUE;
				} else if (statusId == 4 || statusId == 33 || statusId == 19) {
					
					statusFinished = Boolean.TRUE;
				}
				
				Logger.logInfo("Call closures for portfolio with ID '" + portfolio.getId()
					+ "' for workflow portfolio status '" + WorkflPfStatusDao.getStatusDescription(statusId) + "'.");
				
				closureSettings = workflPfClosureDao.findByPortfolioIdAndFlags(portfolio.getId(), statusCanceled, statusFinished, db);
				
				if (closureSettings.isEmpty()) {
					Logger.logTrace("No closures defined for for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + WorkflPfStatusDao.getStatusDescription(statusId) + "'.");
				}
			} else {
				Logger.logInfo("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '"
					+ WorkflPfStatusDao.getStatusDescription(statusId) + "'.");
			}
			
			WorkflowMailer mailer = new WorkflowMailer(workflowConf, session);
			if (CollectionUtils.isNotEmpty(closureSettings)) {
				// Closures are dispatched only when enabled in the configuration and at least one
				// matches.
				dispatch(mailer.createClosureInformer(closureSettings, workflowTask, portfolio, step));
			}
			
			// Direct signatures with ordered signers never notify the starter; closures are still
			// called.
			if (SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
				// Direct signature
				Logger.logTrace("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
			} else {
				// Inform the workflow starter about the status change
				dispatch(mailer.createPortfolioStatusInformer(portfolio, step, workflowTask));
			}
		}
	}
	
	/**
	 * Send out invitation for portfolio step to the step signer if they have enabled invitation sending.
	 *
	 * @param portfolio      current workflow portfolio
	 * @param step           current workflow step
	 * @param informAllUsers if true in case of unordered signer the signers of the whole portfolio will be informed /
	 *                       if false in case of unordered signer nobody will be informed
	 */
	protected void informStepSigners(WorkflPortfolio portfolio, WorkflPfStep step, boolean informAllUsers, RequestContext rs,
		Connection db) throws SecSignerException, SecResultException, SQLException {
		// Direct signatures send no invitations at all.
		if (SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
			// Direct signature, the signer is not notified
			Logger.logTrace("Will not inform step signer as it's an direct signature");
			return;
		}
		
		List<WorkflStepSigner> allSignerList;
		if (SoapUtils.isNotTrue(portfolio.getSigPosBySigner())) {
			// -----------------------------------------------------------------------------------
			// For unordered steps, the signers are informed only once for all steps.
			
			if (!informAllUsers) {
				Logger.logTrace("The workflow steps are not ordered. Will not inform workflow step signer as they have been informed when workflow started.");
				return;
			} else {
				// ------------------------------------------------------------------------------------
				// Read all signers of the portfolio
				WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(rs, getDaoContext());
				
				// Reads the signers of the whole portfolio, not of the given step.
				allSignerList = workflowPfStepSignerDao.findByStep(portfolio.getId(), db);
				if (allSignerList.isEmpty()) {
					throw new SecResultException("Workflow portfolio with ID '" + portfolio.getId() + "' does not have any signer.",
						500);
				}
			}
		} else {
			// ------------------------------------------------------------------------------------
			// For ordered steps, only the signers of the specified step are read
			allSignerList = getStepSigners(step, portfolio.getId(), rs, db);
			if (allSignerList.isEmpty()) {
				throw new SecResultException("Workflow step with ID '" + step.getId() + "' does not have any signer.", 500);
			}
		}
		
		// -----------------------------------------------------------------------------------
		// Get all step signer to which an e-mail must be sent, use the replacement signer if available
		
		List<WorkflStepSigner> replacementSignerList = allSignerList.stream().filter(WorkflStepSigner::isDelegateEnabled).collect(Collectors.toList());
		
		// Create basic task list, use replacement signer if existing for the current step signer
		List basicTasks = (replacementSignerList.isEmpty() ? allSignerList : replacementSignerList).stream()
			.filter(WorkflStepSigner::isInformSignerToSign).map(setup -> new BasicTask(setup, portfolio)).collect(Collectors.toList());
		
		sendNotifications(basicTasks, rs, db);
	}
	
	protected void sendNotifications(List<Notification2> basicNotifications, RequestContext rs, Connection db) throws SecSignerException, SQLException, SecResultException {
		WorkflowConf workflowconf = loadWorkflowConf(getOrganisationId(), rs, db);
		WorkflowMailer mailer = new WorkflowMailer(workflowconf, session);
		dispatch(mailer.createSignerInformer(basicNotifications));
	}
	
	protected List<PDFAnnotationDataItem> createSignatureAnnotations(WorkflDocument document, List<Map<String, Object>> documentSignPosList, Boolean signDisplayAnnotation,
		String signSubFilter, boolean adminRegisteredAnnotation, SigAnnotation annotationPosition,
		SigAnnotation manualSignaturePosition, Map<String, Object> sealVisualization, Long portfolioId,
		RequestContext rs, Connection db) throws SQLException, SecSignerException, SecResultException {
		
		// Applying seal visualization for seal documents always has precedence
		if (StringUtil.isNotEmpty(document.getSealSigAnnotation())) {
			// A seal annotation on the document short-circuits all sign positions and always
			// yields exactly one annotation.
			PDFAnnotationDataItem sealItem = createAnnotationItem(document.getSealSigAnnotation(), sealVisualization);
			PDFAnnotationDataItem annotation = completeAnnotation(sealItem, annotationPosition, manualSignaturePosition, null,
				false, sealVisualization, portfolioId, rs, db);
			if (signSubFilter != null) {
				annotation.setPdfSigContactInfo(signSubFilter);
			}
			
			return CollectionUtils.listOf(new PDFAnnotationDataItem[]{annotation});
		}
		
		List<Map<String, Object>> signPositionList = documentSignPosList; // by default use the sign position list as provided
		List<PDFAnnotationDataItem> dataItemsList = new ArrayList<>();
		
		// ---------------------------------------------------------------------------------------------------------------------
		
		if (CollectionUtils.isNotEmpty(signPositionList)) {
			for (Map<String, Object> singleSignPos : signPositionList) {
				String documentName = MapHelper.getString(singleSignPos, new String[]{"docname"});
				// A position applies to this document when its name matches, or to every document
				// when "signinstack" is set.
				if (document.getFileName().equals(documentName) || MapHelper.isTrue(singleSignPos, "signinstack")) {
					// Create annotation data item only if the current document
					PDFAnnotationDataItem dataItem = createSignatureAnnotation(singleSignPos, annotationPosition, rs, db, document);
					if (dataItem != null) {
						if (signDisplayAnnotation != null) {
							dataItem.setPdfDisplayAnnotation(signDisplayAnnotation);
						}
						
						PDFAnnotationDataItem finalAnnotationDataItem = completeAnnotation(dataItem, annotationPosition, manualSignaturePosition, null, false, sealVisualization, portfolioId, rs, db);
						if (signSubFilter != null) {
							finalAnnotationDataItem.setPdfSigContactInfo(signSubFilter);
						}
						
						dataItemsList.add(finalAnnotationDataItem);
					} else {
						Logger.logVerbose("No signature annotation position was given for the document " + document.getFileName());
					}
				} else {
					Logger.logVerbose("Ignoring document " + document.getFileName() + " when processing signature position for document " + documentName);
				}

			}
		}
		
		// Explicitly supplied positions take precedence; registered automatic positions are
		// consulted only if none of them produced an annotation.
		if (CollectionUtils.isNotEmpty(dataItemsList)) {
			return dataItemsList;
		}
		
		// The visibility of the visual signature need to be determined in case of a document without any configured signature position
		
		WorkflowConf workflowConf = loadWorkflowConf(getOrganisationId(), rs, db);
		
		// Document types checked by isType4To6 with qualified remote signing allowed get no
		// annotation at all when no position was supplied.
		if (WorkflDocTypeDao.isType4To6(document) && SoapUtils.isExactlyTrue(workflowConf.getAllowRemSigQualified())) {
			// Qualified document and no signature position set --> no signature annotation shall be added
			return new ArrayList<>();
		}
		
		// ---------------------------------------------------------------------------------------------------------------------

		List<Map<String, Object>> autoSignPositionList = null;
		if (workflowConf.getAllowRemSigRegistration()) {
			AutoSigPosDao autoSigPosDao = new AutoSigPosDao(rs, getDaoContext());
			List autoSigPosList = autoSigPosDao.findByOrgFiltered(adminRegisteredAnnotation, getOrganisationId(), db);
			if (CollectionUtils.isNotEmpty(autoSigPosList)) {
				autoSignPositionList = new ArrayList<>(autoSigPosList.size());
				for (Iterator iterator = AutoSigPosDao.toMaps(autoSigPosList).iterator(); iterator.hasNext();) {
					Map autoSigPositionMap = (Map) iterator.next();
					Map<String, Object> singleSignPosMap = new HashMap<>();
					singleSignPosMap.put("autosignature", autoSigPositionMap);
					singleSignPosMap.put("docname", document.getFileName());
					// Each registered position is wrapped like a caller-supplied position and
					// bound to this document's file name, so the same creation path handles both.
					singleSignPosMap.put("globalkeyword", true);
					autoSignPositionList.add(singleSignPosMap);
				}
			}
		}
		
		// Calculate the signature position based on registered positions with keywords
		
		if (CollectionUtils.isNotEmpty(autoSignPositionList)) {
			for (Map<String, Object> singleSignPos : autoSignPositionList) {
				PDFAnnotationDataItem dataItem = createSignatureAnnotation(singleSignPos, annotationPosition, rs, db, document);
				if (dataItem != null) {
					PDFAnnotationDataItem finalAnnotationDataItem = completeAnnotation(dataItem, annotationPosition, manualSignaturePosition, null, false, sealVisualization, portfolioId, rs, db);
					
					if (signDisplayAnnotation != null) {
						finalAnnotationDataItem.setPdfDisplayAnnotation(signDisplayAnnotation);
					} else {
						// Set display annotation according to the configuration and whether it is a matched keyword -> Always visible
						if (StringUtil.isNotEmpty(dataItem.getSigPosKeyword())) {
							// Found the configured keyword in the document and create the signature annotation
							finalAnnotationDataItem.setPdfDisplayAnnotation(true);
							
							// Never render automatic page positions and return here
							dataItemsList = CollectionUtils.listOf(new PDFAnnotationDataItem[]{finalAnnotationDataItem});
							// A matched keyword overrides everything: the list is replaced by this
							// single annotation, so automatic page positions collected earlier are
							// dropped and later ones are never checked.
							break;
						} else {
							// Was a global automatic page position -> Use the configured visibility
							finalAnnotationDataItem.setPdfDisplayAnnotation(SoapUtils.isExactlyTrue(workflowConf.getAllowRemSigAdvanced()));
						}
					}
					
					if (signSubFilter != null) {
						finalAnnotationDataItem.setPdfSigContactInfo(signSubFilter);
					}
					
					dataItemsList.add(finalAnnotationDataItem);
				} else {
					Logger.logVerbose("No signature annotation position was given for the document " + document.getFileName());
				}
			}
		}
		
		return dataItemsList;
	}

}
