package welroren.secsignersigg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Handles workflow portfolio actions: document access, access protection,
 * finishing and signing portfolios and moving portfolios to the next workflow step.
 */
public class PortfolioActionHandler extends WorkflowPortfolioBase {

	private static final int[] CONFIG_IDS = { 1, 2, 6, 7 };
	
	private static final int[] APPROVAL_ACTION_TYPES = { 2, 6 };
	
	/**
	 * Resets the document access entries of a workflow step and inserts the
	 * entries given in the "docrestrictions" parameter.
	 *
	 * @param step    the portfolio step to update
	 * @param parameters    the parameter map containing the document restrictions
	 * @param changeList        the list of changed objects
	 * @param context The session context for this call.
	 * @param con     The shared database connection for this call.
	 *
	 * @throws ServiceException              Common Server error
	 */
	protected void updateDocumentAccess(final WorkflPfStep step,
	                                    final Map<String,Object> parameters,
	                                    final List<WorkflowTaskBase> changeList,
	                                    final RequestContext context,
	                                    final Connection con)
	                                                     throws ServiceException {

		@SuppressWarnings("unchecked")
		final List<Map<String,Object>> listOfGrants = MapHelper.getMapList(parameters, "docrestrictions");

		final WorkflPfDocAccessDao docAccessDao = new WorkflPfDocAccessDao(context, getDbAdapter());
		WorkflPfDocAccess where = null;
		Map<String,Object> mapdocaccess = null;

		// Reset all document access entries of the step
		try {
			where = new WorkflPfDocAccess();
			where.setWorkflPortfolioId(step.getPortfolioId());
			where.setWorkflPfStepId(step.getId());
			// Every existing grant of this step is cleared before the new list is inserted, so the
			// request replaces the whole set instead of merging with it. A missing or null list
			// leaves the step with no access entries at all.
			docAccessDao.resetAccess(where, con);
		} catch (SQLException pse) {
			Logger.logException(pse);
			throw new ServiceException("Error while modifying all WorkflPfDocAccess Reason: "
			                         + pse.getLocalizedMessage(), pse);
		}

		// Returning here after the reset is deliberate. A request without "docrestrictions"
		// removes every document restriction of the step.
		if (listOfGrants == null) {
			return;
		}

		// Insert the given document access entries
		try {
			for (final Map<String,Object> param : listOfGrants) {
				// This keeps the current entry so the error message can name the docid that
				// failed. Entries saved before the failure stay written on the shared connection.
				mapdocaccess = param;

				final WorkflPfDocAccess docaccess = new WorkflPfDocAccess();
				docaccess.setWorkflPortfolioId(step.getPortfolioId());
				docaccess.setWorkflPfStepId(step.getId());
				// The casts require "docid" to be a Long and "visible" and "signable" to be
				// Booleans. Any other type throws ClassCastException, which the catch below does
				// not handle.
				docaccess.setWorkflDocumentId((Long) param.get("docid"));
				docaccess.setWorkflowDocAccess((Boolean) param.get("visible"));
				docaccess.setWorkflowDocSign((Boolean) param.get("signable"));

				docAccessDao.saveEntry(docaccess, con);
			}
		} catch (DatabaseException | SQLException pse) {
			Logger.logException(pse);
			throw new ServiceException("Error while modifying all WorkflPfDocAccess for docid "
		                         + mapdocaccess.get("docid")
		                         + " Reason: " + pse.getLocalizedMessage(), pse);
		}

		// Does not make any change in change list. No need to log.

		return;
	}

	/**
	 * Changes the protection of the access to the workflow portfolio step.
	 *
	 * @param portfolio
	 *            The workflow portfolio to change.
	 * @param step
	 *            The workflow portfolio step to change.
	 * @param parameters
	 *            The parameter map containing the object parameters to change.
	 * @param changeList
	 *            The list where to add all objects which have changed.
	 * @param context
	 *            The session context for this call.
	 * @param con
	 *            The shared database connection for this call.
	 *
	 * @throws ServiceException
	 *             Common Server error
	 */
	protected void updateAccessProtection(final WorkflPortfolio portfolio,
	                                      final WorkflPfStep step,
	                                      final Map<String,Object> parameters,
	                                      final List<WorkflowTaskBase> changeList,
	                                      final RequestContext context,
	                                      final Connection con)
	                                                        throws ServiceException {
		/*
		 * If the access parameter is missing, the workflow action is replaced by one with access type 1.
		 */

		final PortfolioStepDao portfolioStepDao = new PortfolioStepDao(context, getDbAdapter());
		final WorkflPfStep portfolioStep = new WorkflPfStep();
		final WorkflPfStep pfStepCriteria = new WorkflPfStep();
		pfStepCriteria.setId(step.getId());

		final WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(context, getDbAdapter());
		Long currentAction = null;
		try {
			// This may return null when the step's action has no access type. The "auth" branch
			// treats null as type 1 for its comparison.
			currentAction = wflActionOptionDao.getAccessTypeId(step.getWorkflowActionId(), con);
		}
		catch (final SQLException e) {
			Logger.logException(e);
			throw new ServiceException("Can't get WorkflowAction: " + e.getMessage() ,e);
		}

		@SuppressWarnings("unchecked")
		final Map<String,Object> access = MapHelper.getValue(parameters, new String[] { "auth" });

		// The rest of the method keys off an "auth" map flagged with "access". Without it, the
		// step falls back to access type 1.
		if (access != null && hasEntryFlag("access", access)) {
			final int accessTypeId = (currentAction != null) ? currentAction.intValue() : 1;

			final int type = WorkflAccessTypeDao.codeToType(MapHelper.getValue(access, new String[] { "methodaccess" }));
			// Unchanged access types skip all updates. This also skips the phone and mail update
			// below, which only happens on a type change.
			if (type != accessTypeId && hasEntryFlag("access", access)) {
				// The "id" entry is removed before the error messages below read
				// parameters.get("id"), so those messages report null.
				removeEntry("id", parameters);

				/*
				 * If the access type has changed, create a new workflowaction. If the access info for the person has changed, change it.
				 */
				boolean changedAuth = false;
				final WflPfStepSigner signer = new WflPfStepSigner();

				final CountryDialingInfo phoneNoInfo = getPhoneNumberInfo("phonenumber", access);
				if (phoneNoInfo != null) {
					signer.setMobilePhoneNr(phoneNoInfo.getSortKey());
					changedAuth = true;
				}
				final String mail = (String) access.get("mail");
				if (mail != null) {
					signer.setEmailAddress(mail);
					changedAuth = true;
				}

				// The new type comes from the "method" key, while the comparison above used
				// "methodaccess". The action is copied only when this value differs from the
				// current type.
				final Long newAction = (long) WorkflAccessTypeDao.codeToType((String) access.get("method"));
				final SignerPortfolioIds changedType = new SignerPortfolioIds();
				changedType.setPortfolio(portfolio);
				changedType.setStep(step);
				// The change entry is added before the database work. If that work throws, the
				// entry stays in the caller's list.
				changeList.add(changedType);

				try {
					// currentAction can be null when the step action has no access type. In that
					// case this call throws NullPointerException, which the catch below does not
					// handle.
					if (!currentAction.equals(newAction)) {
						final Long currentActionId = step.getWorkflowActionId();
						final StepSignerResolver workflowActionDao = new StepSignerResolver(context, getDbAdapter());

						// Only an action with a single option can be replaced. Copying an action
						// with several alternatives and deleting the old one would drop the other
						// options.
						if (wflActionOptionDao.hasMultipleOptions(currentActionId, con)) {
							throw new ServiceException("Can't delete the access protection type of a WorkflPfStep because "
							                         + "it contains multiple alternative options and not just one.");
						}

						// The old action is copied with the new access type before the step is
						// repointed, and it is deleted only afterwards. This order keeps the step
						// from ever referring to a missing action.
						final Long actionId = workflowActionDao.copyAction(currentActionId, null, null, newAction, con);

						portfolioStep.setWorkflowActionId(actionId);
						step.setWorkflowActionId(actionId);
						// The update matches on the step ID alone, and portfolioStep carries only
						// the new action ID. No other column is changed.
						final long n = portfolioStepDao.updateSteps(portfolioStep, pfStepCriteria, con);
						Logger.logTrace("Updated " + n + " workflow steps with ID '" + step.getId()
						          + "'.");

						// Deletion comes after the repoint. Deleting first would leave the step
						// row pointing at a removed action.
						workflowActionDao.deleteWithOptions(currentActionId, con);
						session.resetWorkflowAuth(portfolio, step);

						// The change entry reuses its signer and portfolio ID fields to carry the
						// old and new access type.
						changedType.setSignerId(currentAction);
						changedType.setPortfolioId(newAction);
					}
				}
				catch (SQLException | DatabaseException re) {
					Logger.logException(re);
					throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "
					                         + parameters.get("id") + " and setting new WorkflowAction Reason: "
					                         + re.getLocalizedMessage(), re);
				}

				if (changedAuth) {
					final WorkflowPfStepSignerDao portfolioStepSignerDao = new WorkflowPfStepSignerDao(context, getDbAdapter());

					// This updates every signer row of the step. Only the phone and mail fields
					// set above are written.
					final WflPfStepSigner where = new WflPfStepSigner();
					where.setWorkflPfStepId(step.getId());

					try {
						final long n = portfolioStepSignerDao.updateSigner(signer, where, con);
						Logger.logTrace("Updated " + n + " workflow portfolio step signer.");
					}
					catch (DatabaseException | SQLException re) {
						Logger.logException(re);
						throw new ServiceException("Error while saving WorkflPfStepSigner (WorkflPfStepAccess changed) Reason: "
						                         + re.getLocalizedMessage(), re);
					}
				}
			}
		}
		else {
			// Replace the current workflow action by one with access type 1
			// if the current access type is a different one.
			if (currentAction != null) {
				// Type 1 needs no replacement. Any other type is swapped for a copy of the action
				// that carries type 1.
				if (currentAction.intValue() != 1) {
					final Long actionIdToCopy = step.getWorkflowActionId();
					try {
						final StepSignerResolver workflowActionDao = new StepSignerResolver(context, getDbAdapter());
						if (wflActionOptionDao.hasMultipleOptions(actionIdToCopy, con)) {
							throw new ServiceException("Can't delete the access protection type of a WorkflPfStep because "
							                         + "it contains multiple alternative options and not just one.");
						}
						final Long actionId = workflowActionDao.copyAction(actionIdToCopy, null, null, Long.valueOf(1), con);

						portfolioStep.setWorkflowActionId(actionId);
						step.setWorkflowActionId(actionId);
						final long n = portfolioStepDao.updateSteps(portfolioStep, pfStepCriteria, con);
						Logger.logTrace("Updated " + n + " workflow steps with ID '" + step.getId()
						          + "'.");

						workflowActionDao.deleteWithOptions(actionIdToCopy, con);
					}
					catch (SQLException | DatabaseException re) {
						Logger.logException(re);
						throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "
						                         + parameters.get("id") + " and setting new WorkflowAction Reason: "
						                         + re.getLocalizedMessage(), re);
					}
				}
			}

			// The session's workflow authentication for this step is reset even when no action was
			// replaced.
			session.resetWorkflowAuth(portfolio, step);
		}

		return;
	}

	
	/**
	 * Actual implementation of the "finish" action handling.
	 * 
	 * @param id The workflow portfolio ID.
	 * @param stepId Optional workflow portfolio step ID.
	 * @param action The action name.
	 * @param context The session context for this call.
	 * @param con The database connection.
	 * 
	 * @return A map with the success flag.
	 * 
	 * @throws RestException Common REST error.
	 * @throws SQLException Common database error.
	 * @throws ServiceException Common SecSign*d error.
	 */
	private final Map<String,Object> finishPortfolio(final Long id, final Long stepId, final String action, final RequestContext context, final Connection con) throws RestException,
	                                                                                                                                                                    SQLException,
	                                                                                                                                                                    ServiceException {

		final WorkflPortfolio portfolio = getPortfolio(id, context, con);

		// The finish check only accepts the caller's own signer session, and deleted portfolios
		// are refused.
		final boolean allowOwnSignerSessionOnly = true;
		final boolean allowDeletedPortfolios = false;

		final Long userId = getSessionUserId();

		// Without a session user ID only signer sessions may finish a portfolio.
		if (userId == null && !(session instanceof PortfolioSignerDefaults)) {
			throw errorOf("Session userid is null but the session is not an SignaturePortalExternSession instance.");
		}

		checkPortfolioStateAllowed(portfolio, 6, 7);
		checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio", allowDeletedPortfolios, allowOwnSignerSessionOnly, context, con);

		// Fetch the current step.
		WorkflPfStep step = queryPortfolioStep(portfolio, userId, false, context, con);

		final Long stepCriteria = portfolio.getWorkflPfStepId();
		// For "postal" the current step is taken from the portfolio itself rather than from the
		// session user's query.
		if (action.equalsIgnoreCase("postal")) {
			step = getPortfolioStep(stepCriteria, context, con);
		}

		if (step == null) {
			throw new RestException("Cannot process and finish portfolio with ID '"
			                         + portfolio.getId() + "'. No current processed portfolio step.", 400);
		}
		else if (action.equalsIgnoreCase("postal") == false && step.getId().equals(stepId) == false) {
			throw new RestException("Cannot process and finish portfolio with ID '"
			                         + portfolio.getId() + "'. The workflow step id is not the current "
			                         + "process step to be processed.", 400);
		}

		// A null stepId falls back to the portfolio's current step, e.g. stepId=null with
		// portfolio step 42 gives 42.
		final Long processStepId = (stepId == null ? stepCriteria : stepId);

		// Set the processed attribute of the portfolio step to true.
		if (action.equalsIgnoreCase("postal")) {
			final Long indexUser;
			// Signer sessions record their secret hash as the processor. User sessions record the
			// user ID.
			if (session instanceof PortfolioSignerDefaults == true) {
				final PortfolioSignerDefaults pss =
					  (PortfolioSignerDefaults) session;

				indexUser = pss.getSecretHash();
			}
			else {
				indexUser = getSessionUserId();
			}

			final PortfolioStepDao portfolioStepDao = new PortfolioStepDao(context, getDbAdapter());
			portfolioStepDao.markProcessed(processStepId, indexUser, con);

			final WorkflowPlainTask changeList = new WorkflowPlainTask(portfolio, 11, null);
			updatePortfolioStatus(portfolio, processStepId, changeList, context, con);
			context.getNotifier().notifyPortfolio(portfolio, step, changeList);

			final List<PortfolioStatusEntry> portfoliosAndSteps = PortfolioStatusEntry.createWithoutData(portfolio, step);

			finishPortfolioProtocols(portfoliosAndSteps, context, con);
			notifyStatusChanges(PortfolioStatusEntry.createList(portfolio, step, changeList), context, con);

			// Write history
			context.getHistoryService().addEntry(portfolio, step, changeList);
		}
		else {
			// Only "postal" is supported. The checks above run before any other action is
			// rejected.
			throw unknownActionError("finish");
		}

		final Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", Boolean.TRUE);
		return result;
	}

	
	/**
	 * Actual implementation of the "sign" action handling of a signer session handle.
	 * 
	 * @param id The workflow portfolio ID.
	 * @param presetId A workflow preset id.
	 * @param parameters The parameter map.
	 * @param context The session context for this call.
	 * @param con The database connection.
	 * 
	 * @return The result of signing the first portfolio step.
	 * 
	 * @throws ServiceException Common processing error.
	 * @throws SQLException Common database error.
	 * @throws RestException Common web service error.
	 */
	private final Map<String,Object> signAndFinishPortfolio(final Long id,
	                                                          final Long presetId,
	                                                          final Map<String,Object> parameters,
	                                                          final RequestContext context,
	                                                          final Connection con)
	                                                                                          throws ServiceException,
	                                                                                                 SQLException,
	                                                                                                 RestException {

		WorkflPortfolio portfolio = getPortfolio(id, context, con);
		final WorkflowPreset preset = findPresetById(presetId, context, con);
		final WorkflowConf config = loadConf(getConfigId(), context, con);
		final int wAction = resolveWorkflowAction(portfolio, config);

		// Check if the workflow is already assigned to the portfolio.
		Workflow workflow = null;
		if (portfolio.getWorkflowId() != null) {
			workflow = getWorkflow(portfolio.getWorkflowId(), context, con);
		}
		else {
			// A workflow is only created when none is assigned yet. The portfolio is reloaded
			// afterwards so that later checks see the new workflow ID.
			workflow = createWorkflow(portfolio, preset, Long.valueOf(wAction), config, context, con);
			portfolio = getPortfolioWithFlag(id, false, context, con);
		}

		// Only presets marked for direct signature can be signed through this path.
		if (SoapUtils.isNotTrue(workflow.getWorkflowPresetId())) {
			throw new RestException("Cannot sign portfolio with direct signature as the preset is not a direct signature.");
		}

		checkPortfolioState(portfolio, APPROVAL_ACTION_TYPES, new int[] { 7 });

		final Long userId = getSessionUserId();
		if (userId == null) {
			throw errorOf("Session userid is null. Cannot sign and finish portfolio with ID '" + id + "'.");
		}

		// Query the workflow portfolio steps and pick the first portfolio step.
		final PortfolioStepDao portfolioStepDao = new PortfolioStepDao(context, getDbAdapter());

		final List<WorkflPfStep> pSteps = portfolioStepDao.findByPortfolio(portfolio.getId(), con);

		final WorkflPfStep portfolioStep;
		// Signing always targets the first step returned by findByPortfolio. Its order decides
		// which step that is.
		if (!pSteps.isEmpty() == true) {
			portfolioStep = pSteps.get(0);
		}
		else {
			throw errorOf("Cannot sign portfolio as no steps were found.");
		}

		return signPortfolio(id, portfolioStep.getId(), parameters, context, con);
	}

	/**
	 * Resolves the workflow action for a signer session.
	 *
	 * @param portfolio The portfolio.
	 * @param config The workflow configuration.
	 * @return The workflow action type.
	 *
	 * @throws RestException Common REST error.
	 */
	private final int resolveWorkflowAction(final WorkflPortfolio portfolio, final WorkflowConf config) throws RestException {
		// The action type is read first from "action" or "workflowaction", then from the URL. A
		// non-numeric value throws NumberFormatException.
		String wActionS = getFirstParameter(new String[] { "action", "workflowaction" });
		if (StringUtil.isNullOrEmpty(wActionS) == true) {
			wActionS = getUrlParameter("WorkflowAction");
			if (StringUtil.isNullOrEmpty(wActionS) == true) {
				throw new RestException("Did not send the workflow action type neither as parameter nor in url to set the signature type for portfolio with ID '"
				                        + portfolio.getId() + "'.", 400);
			}
		}
		final int wAction = Integer.parseInt(wActionS);

		// Even a well-formed action type is rejected with code 493 when the workflow config does
		// not enable it.
		final boolean isAllowedByConfig = config.isFlagEnabledInOther(wAction);
		if (isAllowedByConfig == false) {
			throw new RestException("Cannot sign documents. The action '" + SignerStatusIds.getActionTypeName(wAction) + "' is not allowed by workflow config.", 493);
		}
		
		return wAction;
	}

	/**
	 * Marks the given workflow portfolio steps as processed and moves their
	 * portfolios to the next workflow step or finishes them.
	 *
	 * @param steps
	 *            The processed portfolio steps.
	 * @param transactionId
	 *            Optional transaction ID.
	 * @param context
	 *            The session context for this call.
	 * @param con
	 *            The shared database connection for this call.
	 *
	 * @throws ServiceException
	 *             Common Server error
	 * @throws SQLException
	 *             Common database error
	 * @throws RestException
	 *             Common REST error
	 */
	protected void moveToNextStep(final List<ProcessedPortfolio> steps,
	                              final Integer transactionId,
	                              final RequestContext context,
	                              final Connection con)
			throws ServiceException, SQLException, RestException {

		advancePortfolios(steps, null, transactionId, context, con);

		return;
	}

	/**
	 * Advances portfolio steps to the next step.
	 *
	 * @param steps           The processed steps.
	 * @param steps2          Optional step information passed to the notifier.
	 * @param transactionId   Optional transaction ID.
	 * @param context         The session context for this call.
	 * @param con             The shared database connection for this call.
	 *
	 * @throws ServiceException    Common server error.
	 * @throws SQLException        Common database error.
	 * @throws RestException       Common REST error.
	 */
	private final void advancePortfolios(final List<ProcessedPortfolio> steps,
	                                 final StepHolder steps2,
	                                 final Integer transactionId,
	                                 final RequestContext context,
	                                 final Connection con)
			throws ServiceException, SQLException, RestException {

		final List<PortfolioStatusEntry> finished = new ArrayList<PortfolioStatusEntry>();
		
		for (final ProcessedPortfolio item : steps) {
			final WorkflPortfolio portfolio = item.getPortfolio();
			final WorkflPfStep step = item.getStep();

			//Check if the workflow portfolio step was already processed!
			if (SoapUtils.isExactlyTrue(step.getProcessed()) == true) {
				throw new RestException("Could not move portfolio with ID '"
				                        + portfolio.getId()
				                        + "' in workflow step with ID '"
				                        + step.getId()
				                        + "' to next workflow portfolio step "
				                        + "as the workflow step was already processed.",
				                        500);
			}

			// Skip portfolios whose status does not allow moving to the next step.
			final int portfolioStatus = portfolio.getWorkflPfStatusId();
			// Portfolios that are not awaiting action are logged and skipped, not rejected. The
			// remaining items are still processed.
			if (PortfolioStatusUtil.isAwaitingAction(portfolioStatus) == false) {
				Logger.logError("Cannot process portfolio with ID '"
				             + portfolio.getId() + "' and move to next workflow step"
				             + " as this portfolio is in state " + portfolioStatus);
				continue;
			}

			final PortfolioStepDao pDao = new PortfolioStepDao(context, getDbAdapter());

			final WorkflPfStep where = new WorkflPfStep();
			where.setId(step.getId());

			final WorkflPfStep bStep = new WorkflPfStep();

			//Mark the workflow portfolio step as processed.
			bStep.setProcessed(Boolean.TRUE);

			//Record who processed the step.
			if (session instanceof PortfolioSignerDefaults == true) {
				final PortfolioSignerDefaults pss =
				  (PortfolioSignerDefaults) session;

				bStep.setWorkflowIndex2(pss.getSecretHash());
			}
			else {
				bStep.setWorkflowIndex2(getSessionUserId());
			}

			//Set the date that the workflow portfolio step was processed.
			bStep.setDateProcessed(new Date());

			final long n;
			try {
				n = pDao.updateSteps(bStep, where, con);
			}
			catch (final DatabaseException | ServiceException | SQLException e) {
				throw wrapError("Could not set workflow step processed", e);
			}
			// This ID is expected to be unique, hence must affect only one row!
			if (n != 1) {
				throw new RestException("Could not set workflow step processed. "
				                        + "Updated " + n + " steps in database. Should have been "
				                        + "exactly one.", 500);
			}

			// Now find the next portfolio step to move to if the portfolio signers are not ordered.
			WorkflPfStep nextStep = null;
			// Only portfolios whose signers are not ordered look up a next step. Ordered ones
			// always take the finish path below.
			if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered()) == true) {
				nextStep = getNextStep(portfolio, step, context, con);
			}
			final boolean lastStepProcessed = (nextStep == null);
			if (lastStepProcessed == true) {
				Logger.logTrace("Finish portfolio with ID '" + portfolio.getId()
				          + "' as workflow step '"
				          + step.getId() + "' was last workflow step.");
			}
			else {
				Logger.logTrace("Move portfolio with ID '" + portfolio.getId()
				      + "' from workflow step '"
				      + step.getId() + "' to next workflow step '"
				      + nextStep.getId() + "'.");
			}

			final int taskType;
			// A StepSignerAssignment always gives task type 21, regardless of the step's action
			// type.
			if (steps2 instanceof StepSignerAssignment) {
				taskType = 21;
			}
			else {
				// The step's action type code is mapped to a task type. Unknown codes give 20. A
				// null code throws NullPointerException on intValue().
				switch (context.getActionTypes().getActionTypeCode(step.getWorkflowActionId()).intValue()) {
					case 1:
						taskType = 21;
						break;
					case 19:
						taskType = 23;
						break;
					case 20:
						taskType = 30;
						break;
					case 22:
						taskType = 31;
						break;
					case 23:
						taskType = 32;
						break;
					default:
						taskType = 20;
				}
			}

			PortfolioExtra changeList = new PortfolioExtra(portfolio, taskType, null);

			final Long nextStepId;
			if (nextStep != null) {
				nextStepId = nextStep.getId();
			}
			else {
				nextStepId = null;
			}

			if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered()) == true) {
				// Signed documents only replace the originals when a next step can exist. The copy
				// must run before the status update moves the portfolio on.
				copyWorkflowSignatures(portfolio.getId(), step.getId(), nextStepId, context, con);
			}
			session.getAttributeBag().clearForStep(portfolio.getId(), step.getId());

			// This first update moves the portfolio to nextStepId, which may be null. The finish
			// task below is applied on top of it.
			updatePortfolioStatus(portfolio, nextStepId, changeList, context, con);
			
			// Notify about the step change
			context.getNotifier().notifyPortfolio(portfolio, step, steps2, changeList, transactionId);

			if (lastStepProcessed == true) {
				final WorkflowPlainTask finishTask = new WorkflowPlainTask(portfolio, 3, null);
				updatePortfolioStatus(portfolio, null, finishTask, context, con);
				context.getNotifier().notifyPortfolio(portfolio, step, finishTask);

				// Task type 31 already stands for the observer notification, so a second type 31
				// notification for uploads is skipped.
				if (taskType != 31) {
					try {
						final WorkflPfUploadDocDao pufDao = new WorkflPfUploadDocDao(context, getDbAdapter());

						if (CollectionUtils.isNotEmpty(pufDao.findByPortfolioAndStep(portfolio.getId(), step.getId(), con)) == true) {
							final PortfolioExtra sendObserverList = PortfolioExtra.create(portfolio, 31);
							context.getNotifier().notifyPortfolio(portfolio, step, sendObserverList, null);
						}
					}
					catch (final SQLException pse) {
						Logger.logException(pse);
						throw new RestException("Error while fetching upload documents for workflowPortfolioId "
				                        + portfolio.getId() + " Reason: "
				                        + pse.getLocalizedMessage(), pse);
					}
				}

				finished.add(PortfolioStatusEntry.create(portfolio, step, finishTask));
				// The history entry for a finished portfolio records the finish task instead of
				// the step task.
				changeList = finishTask;
			}
			else {
				// Inform the signers of the next step.
				informStepSigners(portfolio, nextStep, false, context, con);
			}

			// Write history
			context.getHistoryService().addEntry(portfolio, step, changeList);

			item.putResult("portfolioid", portfolio.getId());
			item.putResult("movedtonextstep", Boolean.TRUE);
			item.putResult("processedworkflowstep", step.getId());
			// This result key ends with a trailing space, so readers must use "nextworkflowstep "
			// exactly.
			item.putResult("nextworkflowstep ", nextStepId);
		}

		// Protocols are created once for all finished portfolios after the loop. That lets a batch
		// share configuration and signing.
		if (finished.isEmpty() == false) {
			finishPortfolioProtocols(finished, context, con);
			notifyStatusChanges(finished, context, con);
		}

		return;
	}

	
	/**
	 * Replaces the documents of a workflow portfolio by their signatures so
	 * that the signatures are used as documents in the next workflow step.
	 *
	 * @param portfolioId
	 *            The portfolio id.
	 * @param portfolioStepId
	 *            The processed portfolio step id.
	 * @param stepId
	 *            The next workflow step id or null if there is none.
	 * @param context
	 *            The session context for this call.
	 * @param con
	 *            The shared database connection for this call.
	 *
	 * @throws ServiceException
	 *             Common server error
	 */
	private final void copyWorkflowSignatures(final Long portfolioId,
	                                          final Long portfolioStepId,
	                                          final Long stepId,
	                                          final RequestContext context,
	                                          final Connection con)
	                                                                     throws ServiceException,
	                                                                            SQLException,
	                                                                            RestException {

		final DocumentDao docDao = new DocumentDao(context, getDbAdapter());

		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, con);

		final List<WorkflDocument> documents = docDao.findByPortfolio(portfolioId, true, con);
		// A portfolio without documents is an error even when nothing would be copied.
		if (CollectionUtils.isEmpty(documents) == true) {
			throw new RestException("Workflow portfolio with ID '"
			                        + portfolioId + "' and workflow step with ID '" + portfolioStepId
			                        + "' in workflow  with ID '" + portfolio.getWorkflowId()
			                        + "' is empty.", 500);
		}

		// Only copy if there is a next workflow step or a bulk sign process.
		if (stepId != null || portfolio.getBulkSignProcessId() != null) {

			for (final WorkflDocument document : documents) {

				byte[] bytes = null;
				try {
					// Only a 20-byte prefix is read. A null result means the document has no
					// signature.
					bytes = DocumentDao.readSignatureDataPrefix(document, 20);
				} catch (Exception e) {
					Logger.logException(e);
					throw new ServiceException("Could not read the workflow signature with ID " + document.getId() + " to copy it to the next workflow step: " + e.getMessage());
				}

				if (bytes != null) {

					Logger.logTrace("Workflow document with ID " + document.getId()
					          + " was signed. For next step use signature as document.");

					final WorkflDocument where = new WorkflDocument();
					where.setSourceId(document.getId());

					final WorkflDocument newValues = new WorkflDocument();

					// Only PDF or XML signatures are used as documents
					if (StringUtil.isPdf(bytes) == false && StringUtil.isXml(bytes, null) == false) {
						continue;
					}

					final RequestFileContext requestContext = ThreadRequestHolder.getRequestFileContext();
					
					byte[] fileBytes = null;
					File file = null;
					
					// When the request has file context, the signature goes to a temp file
					// referenced by path and fileBytes stays null. Otherwise the bytes go to the
					// database and the path stays null.
					if (null != requestContext) { // do not store document in database
						try {
							file = requestContext.createTempFile();
							
							final String fileName = document.getDocStoredFileName();
							
							if (null != fileName) { // copy source file
								Logger.logTrace("Copying the signature in workflow document " + document.getDocumentId() + " from the storage file " + fileName + " to the storage file " + file.getAbsolutePath() + " to use it as document in the next workflow step.");
								Files.copy(new File(fileName).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
							}
							else { // copy database field
								Logger.logTrace("Writing the the signature in workflow document " + document.getDocumentId() + " to the storage file " + file.getAbsolutePath() + " to use it as document in the next workflow step.");
								DocumentFileWriter.writeFile(file, document.getDocument());
							}
						}
						catch (final Exception e) {
							Logger.logException(e);
							throw new ServiceException("Could not write the signature in workflow document " + document.getDocumentId() + " to a storage file to use it as document in the next workflow step: " + e.getMessage());
						}
					}
					else { // store document in database
						file = null;
						try {
							final String fileName = document.getDocStoredFileName();
							
							if (null != fileName) { // copy source file
								Logger.logTrace("Copying the signature in workflow document " + document.getDocumentId() + " from the storage file " + fileName + " to the database use it as document in the next workflow step.");
								fileBytes = DocumentFileReader.readFile(fileName);
							}
							else { // copy database field
								Logger.logTrace("Copying the signature in workflow document " + document.getDocumentId() + " from the database to the database use it as document in the next workflow step.");
								fileBytes = document.getDocument();
							}
						}
						catch (final Exception e) {
							Logger.logException(e);
							throw new ServiceException("Could not read the signature in workflow document " + document.getDocumentId() + " from a storage file to use it as document in the next workflow step: " + e.getMessage());
						}
					}
						
					newValues.setOrigDocument(fileBytes); // null or byte array
					newValues.setModifiedBy(file == null ? null : file.getAbsolutePath()); // null or absolute file path
					
					newValues.setDocumentName(document.getDocumentName());
					newValues.setNote(document.getNote());

					try {
						// Rows are matched by source ID, so every document derived from this one
						// gets the signature.
						docDao.updateDocumentFiles(newValues, where, con);
					}
					catch (DatabaseException dae) {
						throw wrapError("Cannot insert workflow document to next workflow step for portfolio with ID '"
						              + portfolioId + "'.", dae);
					}
				}
				else {
					Logger.logTrace("Workflow document with ID " + document.getId()
					            + " does not have a signature. Leave unchanged.");
				}
			}
		}

		return;
	}

	/**
	 * Creates and stores the protocols of finished portfolios.
	 * 
	 * @param finished
	 *            The finished portfolios.
	 * @param context
	 *            The session context.
	 * @param con
	 *            The shared database connection.
	 * 
	 * @throws RestException
	 *             Common REST error.
	 * @throws ServiceException
	 *             Common creator error.
	 * @throws SQLException
	 *             Common database error.
	 */
	private final void finishPortfolioProtocols(final List<PortfolioStatusEntry> finished, final RequestContext context, final Connection con) throws RestException, ServiceException, SQLException {

		final DocumentDao docDao = new DocumentDao(context, getDbAdapter());
		final RevsnDocDao revDao = new RevsnDocDao(context, getDbAdapter());
		final WorkflowConf config = loadConf(getConfigId(), context, con);
		final WorkflProtConf pConfig = getProtocolConf(getConfigId(), context, con);

		final boolean allowPartialFntionEid = SoapUtils.isExactlyTrue(config.getAllowPartialFnEid());
		
		// Some configuration flags
		final boolean addSimpleProtocol = config.getBooleanSetting("add_protocol_to_simple_signed_documents");
		final boolean addFullProtocol = config.getBooleanSetting("add_protocol_to_all_documents");

		final List<PortfolioDocuments> simpleData = new ArrayList<PortfolioDocuments>();
		final List<DocumentSigningContext> bulkData = new ArrayList<DocumentSigningContext>();
		
		for (final PortfolioStatusEntry entry : finished) {
			final WorkflPortfolio portfolio = entry.getPortfolio();
			final WorkflPfStep step = entry.getStep();
			
			// A seal protocol is needed either for remote same-signer portfolios or when any
			// document has a seal position.
			final boolean addSealProtocol = (ServiceConstants.isSameSignerRemoteViaPortfolio(config, portfolio) || docDao.countWithSealPosition(portfolio.getId(), con) > 0);
			final boolean closeDocuments = ServiceConstants.isSameSignerViaPortfolio(config, portfolio);
			
			List<WorkflDocument> documents = null;
			
			if (addSealProtocol == true || addSimpleProtocol == true || addFullProtocol == true) {
	            try {
	            	documents = docDao.findByPortfolio(portfolio.getId(), true, con);
	            } catch (SQLException e) {
	            	throw new RestException("Cannot finish workflow portfolio with ID '" + portfolio.getId() + " because workflow documents cannot be read from the database: " + e.getMessage(), 500, e);
	            }
	
	    		// Whenever any protocol is to be added, the portfolio must have documents. An
	    		// empty portfolio aborts the whole batch.
	    		if (CollectionUtils.isEmpty(documents) == true) {
	    			throw new RestException("Cannot finish workflow portfolio with ID '" + portfolio.getId() + "' because the portfolio does not contain any documents.", 500);
	    		}
			}
			
			if (addSealProtocol == true) {
				simpleData.add(PortfolioDocuments.create(portfolio, step, documents));
			}

			HttpResponse completeProtocol = null;
			if (closeDocuments == true || allowPartialFntionEid == true || addSimpleProtocol == true || addFullProtocol == true) {
				// The portfolio state is set to 42 on the in-memory object before the protocol is
				// generated.
				portfolio.setPortfolioState(Integer.valueOf(42));
				completeProtocol = WorkflowProtocolBuilder.generateCompleteProtocol(portfolio, config, pConfig, false, false, context, con);
			}

			// Seal-protocol portfolios get their annotations later, after the remote signature
			// history is stored.
			if (addSealProtocol == false) {
				if (addSimpleProtocol == true || addFullProtocol == true) {
					docDao.applySealAnnotations(documents, completeProtocol, addSimpleProtocol, addFullProtocol, con);
				}
			}

			if (closeDocuments == true) {
    			bulkData.add(new DocumentSigningContext(portfolio, BoUtils.getBoId(step), DocumentDao.newSealDocument(completeProtocol)));
    			
        		final List<WflPfStepSigner> signers = searchSigners(context, con, portfolio.getId());

        		final PortfolioStepDao wflPfStepDao = new PortfolioStepDao(context, getDbAdapter());
        		final List<WorkflPfStep> steps = wflPfStepDao.findByPortfolio(portfolio.getId(), con);
        		// An empty step list here means the just-finished portfolio has lost its steps,
        		// and the method fails.
        		if (steps.isEmpty()) {
        			throw errorOf("Did not get the list of workflow portfolio steps for the portfolio"
        			                 + " with ID '" + portfolio.getId()
        			                 + "' which was finished just now.");
        		}
        		
    			// Create a protocol for each external signer
        		for (final WflPfStepSigner signer : signers) {
	    			// Only external signers get their own protocol. Internal signers are covered
	    			// by the complete protocol.
	    			if (SignerTypeChecks.isExternalSigner(signer) == true) {
	     				final HttpResponse signerProtocolResponse = WorkflowProtocolBuilder.generateSignerProtocol(portfolio, signer, config, pConfig, false, context, con);
	
	     				bulkData.add(new DocumentSigningContext(portfolio, signer.getWorkflPfStepId(), DocumentDao.newSignDocument(signerProtocolResponse)));
	     			}
    			}
			}
			else if (allowPartialFntionEid == true) {
				// Just store the protocol without signature in the database table WorkflRevsnDoc
				Logger.logTrace("The signature portal workflow protocol shall"
				          + " not be signed at the end of a portfolio according"
				          + " to the workflow config. Save the unsigned protocol"
				          + " in revision database table WorkflRevsnDoc.");

				revDao.storeProtocol(portfolio, completeProtocol, con);
			}
		}
		
		if (simpleData.isEmpty() == false) {
			storeRemoteSigHistory(simpleData, context, con);

			if (addSimpleProtocol == true || addFullProtocol == true) {
				// Now add protocols to the documents again
				for (final PortfolioDocuments item : simpleData) {
					// The protocol is generated again here so that it includes the remote
					// signature history stored just above.
					final HttpResponse completeProtocol = WorkflowProtocolBuilder.generateCompleteProtocol(item.getPortfolio(), config, pConfig, false, false, context, con);
					docDao.applySealAnnotations(item.getDocuments(), completeProtocol, addSimpleProtocol, addFullProtocol, con);
				}
			}
		}
		
		if (bulkData.isEmpty() == false) {
			updateModifiedFields(bulkData, context, con);
		}
		
		return;
	}

	/**
	 * Signs the given protocol documents and creates their revision documents.
	 *
	 * @param documents The target documents.
	 * @param context The service context.
	 * @param con The shared connection.
	 *
	 * @throws SQLException Common internal error.
	 * @throws RestException Common web service error.
	 * @throws ServiceException Common signing error.
	 */
	private final void updateModifiedFields(final List<DocumentSigningContext> documents, final RequestContext context, final Connection con) throws ServiceException, RestException, SQLException {
		// An empty list returns before configuration or annotations are loaded.
		if (CollectionUtils.isEmpty(documents) == true) {
			return;
		}

		final Map<String,Object> defaultParameters = defaultSigningParams();

		final SigAnnotation sigAnnot = loadSigAnnotation(4, context, con);
		final SigAnnotation bulkSigAnnot = loadSigAnnotation(6, context, con);

		final PDFAnnotationDataItem currentAnnotation;
		currentAnnotation = new PDFAnnotationDataItem();
		currentAnnotation.setPdfDisplayAnnotation(false);
		final boolean create = true;
		
		for (final DocumentSigningContext document : documents) {
			// Documents with a seal signature annotation get full signature annotations. All
			// others share one hidden annotation.
			if (StringUtil.isNotEmpty(document.getDocument().getSealSigAnnotation()) == true) {
				final Long pfId = BoUtils.getBoId(document.getPortfolio());
				document.setAnnotations(createSignatureAnnotations(document.getDocument(), null, null, null, create, sigAnnot, bulkSigAnnot, defaultParameters, pfId, context, con));
			}
			else {
				document.setAnnotations(Collections.singletonList(currentAnnotation));
			}
		}

		final WorkflowConf workflowConfig = loadConf(getConfigId(), context, con);
		
		final List<DocumentSigningContext> results;		
		
		results = signWorkflowDocuments(documents, workflowConfig.getSignatureTimeStamp(), workflowConfig.getSignatureExpiry(), true, false, SignatureFormat.DEFAULT,context, con);
		
		// Revision documents are built from both the signing results and the inputs, so both lists
		// have to stay aligned.
		createRevisionDocs(results, documents, context, con);

		return;
	}
}
