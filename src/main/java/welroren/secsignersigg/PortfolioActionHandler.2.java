package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioActionHandler extends WorkflowPortfolioBase {
	private static final int[] DEFAULT_IDS = {1, 2, 6, 7};

	// *** *** *** Overriden Methods *** *** ***

	@Override
	protected void validateUploadDocs(final WorkflPortfolio workflowPortfolio, final WorkflPfStep workflowStep,
			final RequestContext context, final Connection conn) throws SecSignerException, SecResultException {
		// Without data processing permission the check is skipped and the step may finish.
		if (!context.getPermissionChecker().isDataProcessAllowed()) {
			return;
		}
		try {
			final List<SignedDocumentTo> signedDocumentTos = new UploadDocRequestDao(context, getDaoSession())
					.findByPortfolioStep(workflowPortfolio.getId(), workflowStep.getId(), conn);
			if (CollectionUtils.isNotEmpty(signedDocumentTos)) {
				for (final SignedDocumentTo signedDocumentTo : signedDocumentTos) {
					// Only requests flagged complete need an attachment; a complete request
					// without one blocks the step.
					if (ValueUtils.isTrue(signedDocumentTo.getComplete())) {
						if (signedDocumentTo.getAttachments() == null) {
							throw new SecResultException(
									"Cannot finish workflow step " + workflowStep.getId()
											+ " as there is a missing requested document: "
											+ signedDocumentTo.getDocumentName(),
									HttpURLConnection.HTTP_INTERNAL_ERROR);
						}
					}
				}
			}
		} catch (final SQLException e) {
			Logger.logException(e);
			throw new SecResultException(
					"Error while validating upload documents for workflowPortfolioId " + workflowPortfolio.getId() + " "
							+ "Reason: " + e.getLocalizedMessage(),
					e);
		}
	}

	@Override
	protected boolean checkStepAgreement(final Map<String, Object> portfolioStep, final WorkflPortfolio workflowPortfolio,
			final WorkflPfStep workflowStep, final RequestContext context, final Connection conn)
			throws SecSignerException, SQLException, SecResultException {
		final Boolean userAgreed = MapHelper.isTrue(portfolioStep, "agree");
		// A missing "agree" value is a client error, distinct from declining.
		if (userAgreed == null) {
			throw new SecResultException("Did not send whether the user agreed or declined the portfolio with ID '"
					+ workflowPortfolio.getId() + "' in the workflow step with ID '" + workflowStep.getId()
					+ "' in workflow with ID '" + workflowPortfolio.getWorkflowId() + "'.",
					HttpURLConnection.HTTP_BAD_REQUEST);
		}
		if (userAgreed) {
			// External sessions skip the action type's signature process class.
			if (!(this.permissionChecker instanceof ExternalSession)) {
				final String sigProcessClass = WorkflActionTypeDao
						.getSignatureClassNameLocal(context.getActionCache().getActionTypeId(workflowStep.getWorkflowActionId()).intValue());
				if (sigProcessClass != null) {
					processActionType(sigProcessClass, context, conn);
				}
			}
			// The checks run in this order and the first unmet one decides the status code:
			// password 488, then OTP and eID both 487.
			if (this.permissionChecker.isPasswordRequired(workflowPortfolio, workflowStep, context, conn)) {
				throw new SecResultException(
						"User must approve the signature creation or the workflow step with a password first.", 488);
			}
			if (this.permissionChecker.isOtpRequired(workflowPortfolio, workflowStep, context, conn)) {
				throw new SecResultException(
						"User must approve the signature creation or the workflow step with an OTP first.", 487);
			}
			if (this.permissionChecker.isEidRequired(workflowPortfolio, workflowStep, context, conn)) {
				throw new SecResultException(
						"User must approve the signature creation or the workflow step with an eID ident first.", 487);
			}
			return true;
		} else {
			// Declining clears any authentication the user already gave for this step.
			context.getSession().resetWorkflowAuth(workflowPortfolio, workflowStep);
			return false;
		}
	}
	
	@Override
	protected Map<String, Object> updatePortfolio(final WorkflPortfolio workflowPortfolio, final RequestContext context,
			final Connection conn, final Map<String, Object> portfolioParam) throws SecResultException, SecSignerException, SQLException {
		buildDownloadUrl(workflowPortfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
				false, true, context, conn);
		// Step changes are applied before unlocking, so the portfolio stays locked while steps are
		// rewritten.
		mapStepIds(updateSteps(workflowPortfolio, context, conn, portfolioParam), context, conn);
		
		try {
			// Unlocking happens only after every step was updated; if updating throws, the
			// portfolio stays locked.
			unlockPortfolio(workflowPortfolio, workflowPortfolio.getWflPfStepId(), true, context, conn);
		} catch (SecResultException | SecSignerException | SQLException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Error while unlocking WorkflPortfolio for workflowPortfolioId " + workflowPortfolio.getId() + " "
							+ "Reason: " + e.getLocalizedMessage(),
					e);
		}
		
		Map<String, Object> res = new HashMap<>();
		res.put("success", Boolean.TRUE);
		return res;
	}
	
	protected List<WorkflowTaskBase> updateSteps(WorkflPortfolio workflowPortfolio, RequestContext context,
			Connection conn, final Map<String, Object> portfolioParam) throws SecSignerException {
		List<WorkflowTaskBase> result = new ArrayList<>();
		List<Map<String, Object>> steps = MapHelper.getMapList(portfolioParam, "steps");
		// A missing "steps" list is treated as empty, so the portfolio is only unlocked.
		if (steps == null) {
			steps = new ArrayList<>();
		}
		int stepIndex = 0;
		for (final Map<String, Object> step : steps) {
			try {
				List<WorkflowTaskBase> tasks = new ArrayList<>();
				boolean isNew = false;
				boolean isModified = false;
				
				WorkflPfStep workflowStep = createStep(workflowPortfolio, step, portfolioParam, context, conn, stepIndex);
				// A null result means the step was not flagged as added, so it is loaded by ID and
				// edited only while it is still unprocessed.
				if (workflowStep == null) {
					workflowStep = findStepById(getLongParam("id", step), context, conn);
					if (!workflowStep.getProcessed()) {
						isModified = updateStepDetails(workflowPortfolio, workflowStep, step, tasks, context, conn);
					}
				} else {
					isNew = true;
				}
				// Newly added and existing steps alike get note, welcome note and action updated
				// here.
				if (workflowStep.getId() != null) {
					updateStep(workflowStep, step, context, conn);
				}
				
				if (!tasks.isEmpty()) {
					result.addAll(tasks);
				}
				// Events are logged only for new or modified steps, using a freshly loaded copy so
				// the event shows the stored state.
				if (isNew || isModified) {
					WorkflPfStep updatedWorkflowStep = loadStepById(workflowStep.getId(), false, context, conn);
					WflPfStepSigner updatedSigner = findSignerForStep(workflowPortfolio, updatedWorkflowStep, true, context, conn);
					StepHolder step2;
					int eventType;
					if (isNew) {
						StepSignerBinding holder = new StepSignerBinding();
						holder.setStep2(updatedWorkflowStep);
						holder.setSigner(updatedSigner);
						step2 = holder;
						eventType = 29;
					} else {
						StepPair holder = new StepPair();
						holder.setCurrentStep(workflowStep);
						holder.setNextStep(updatedWorkflowStep);
						step2 = holder;
						eventType = 28;
						
					}
					context.getEventLogger().logPortfolioEvent(workflowPortfolio, workflowStep, step2, WorkflowTask.create(eventType), null);
					for (final WorkflowTaskBase task : tasks) {
						int taskType;
						if (task instanceof StepSignerPair) {
							taskType = 13;
						} else if (task instanceof SignerPortfolioIds || task instanceof PortfolioStepIds) {
							taskType = 28;
						} else if (task instanceof SigPositionAdd) {
							taskType = 37;
						} else if (task instanceof SigPositionUpdate) {
							taskType = 38;
						} else if (task instanceof SigPositionRemove) {
							taskType = 39;
						} else if (task instanceof DocAccessEvent) {
							taskType = 35;
						} else if (task instanceof DocAccessEventAlt) {
							taskType = 36;
						} else if (task instanceof NameListHolder || task instanceof NameListParam) {
							taskType = 40;
						} else {
							continue;
						}
						context.getEventLogger().logPortfolioEvent(workflowPortfolio, workflowStep, task, WorkflowTask.create(taskType), null);
					}
				}
				// The index counts only steps handled without error; any exception aborts the
				// whole update.
				stepIndex++;
			} catch (final Exception e) {
				Logger.logException(e);
				throw new SecSignerException(
						"Error while updating WorkflPortfolio for workflowPortfolioId " + workflowPortfolio.getId() + " "
								+ "Reason: " + e.getLocalizedMessage(),
						e);
			}
		}
		return result;
	}
	
	
	protected WorkflPfStep createStep(final WorkflPortfolio workflowPortfolio, final Map<String, Object> stepSettings,
			final Map<String, Object> portfolioParam, final RequestContext context,
			final Connection conn, final int stepIndex) throws SecSignerException, SecResultException, SQLException {
		// A step not flagged as added returns null, which the caller reads as an existing step.
		if (ValueUtils.isFalse(addStepIfNew(workflowPortfolio, stepSettings, context, conn))) {
			return null;
		}
		
		final WorkflPfStep workflowStep;
		try {
			workflowStep = addStepToPortfolio(workflowPortfolio, stepSettings, stepIndex, null, portfolioParam,
					MapHelper.getMapList(portfolioParam, "forms"),
					MapHelper.getValue(portfolioParam, new String[]{"filledForms"}), true, context, conn);
		} catch (SecResultException | SecSignerException | SQLException e) {
			Logger.logException(e);
			throw new SecSignerException(
					"Error while addind a step to WorkflPortfolio for workflowPortfolioId " + workflowPortfolio.getId() + " "
							+ "Reason: " + e.getLocalizedMessage(),
					e);
		}
		try {
			// Checks the new step against the other steps for the same signer; any check failure
			// is reported as a server error.
			context.getPortfolioStepChecker().checkSameSigner(workflowPortfolio.getId(), workflowStep.getId(),
					getOrgId());
		} catch (SecSignerException | SQLException e) {
			throw new SecResultException("Cannot check workflow portfolio steps for same signer.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		return workflowStep;
	}

	protected void updateStep(final WorkflPfStep workflowStep, final Map<String, Object> stepParam,
			final RequestContext context, final Connection conn) throws SecSignerException {
		final PortfolioStepDao stepDao = new PortfolioStepDao(context, getDaoSession());
		
		final WorkflPfStep updMaskStep = new WorkflPfStep();
		// Every update of the step sets the start date to now and records the current user as
		// modifier.
		updMaskStep.setDateStarted(new Date());
		updMaskStep.setModifiedBy(getCurrentUserId());
		updMaskStep.setNote((String) stepParam.get("note"));
		updMaskStep.setWelcomeNote((String) stepParam.get("welcomenote"));
		
		Long oldActionId;
		boolean replaceAction = false;
		final WorkflPfStepDao wflDao = new WorkflPfStepDao(context, getDaoSession());
		final WorkflActionDao wflActionDao = new WorkflActionDao(context, getDaoSession());
		
		oldActionId = workflowStep.getWorkflowActionId();
		try {
			Long oldAction = wflDao.getActionTypeId(workflowStep.getWorkflowActionId(), conn);
			Long oldAccess = wflDao.getAccessTypeId(workflowStep.getWorkflowActionId(), conn);
			Long newActionId = getLongParam("action", stepParam);
			// Only a changed action type creates a new action option; the access type of the old
			// option is carried over.
			if (!oldAction.equals(newActionId)) {
				// Replacing the action is refused when the old action has several alternative
				// options, since only a single option can be swapped.
				if (wflDao.hasMultipleOptions(oldActionId, conn)) {
					throw new SecSignerException("Can't update update the action type of a WorkflPfStep because it " +
							"contains multiple alternative options and not just one.");
				}
				Long accessTypeId = oldAccess;
				Long newActionOptionId = wflActionDao.insertAction(newActionId, accessTypeId, conn);
				updMaskStep.setWorkflowActionId(newActionOptionId);
				replaceAction = true;
				workflowStep.setWorkflowActionId(newActionOptionId);
			}
		} catch (final SQLException | DatabaseException e) {
			Logger.logException(e);
			throw new SecSignerException("Error while updating WorkflPfStep for workflpfstepid " + stepParam.get("id") + " "
					+ "and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
		}

		final WorkflPfStep selectMaskStep = new WorkflPfStep();
		selectMaskStep.setId(workflowStep.getId());
		try {
			final long countUpd = stepDao.updateStep(updMaskStep, selectMaskStep, conn);
			Logger.logTrace("Updated " + countUpd + " workflow steps with ID '" + workflowStep.getId() + "'.");
			// The old action option is deleted only after the step row points at the new one, so a
			// failed step update never leaves the step referencing a deleted action.
			if (replaceAction) {
				// Only after successful save of the step:
				wflActionDao.deleteWithOptions(oldActionId, conn);
			}
		} catch (final DatabaseException | SQLException e) {
			Logger.logException(e);
			throw new SecSignerException("Error while updating WorkflPfStep for workflpfstepid " + stepParam.get("id") + " "
					+ "Reason: " + e.getLocalizedMessage(), e);
		}
	}
	
	/*
	 * Returns false if the step was not modified.
	 */
	protected boolean updateStepDetails(final WorkflPortfolio workflowPortfolio,
			final WorkflPfStep workflowPfStep, final Map<String, Object> stepMap, final List<WorkflowTaskBase> events,
			final RequestContext context, final Connection conn) throws SecSignerException, SQLException, SecResultException {		
		// Only steps marked "modified" are edited; each helper below may append events to the
		// shared list.
		if(ValueUtils.isFalse(editStepIfModified(workflowPortfolio, stepMap, context, conn))){
			return false;
		}

		// The order matters: the auth update may replace the action option ID held in the step
		// object, which later helpers read.
		updateStepSettings(workflowPortfolio, workflowPfStep, stepMap, events, context, conn);
		updateStepAuth(workflowPortfolio, workflowPfStep, stepMap, events, context, conn);
		updateDocAccessRights(workflowPfStep, stepMap, events, context, conn);
		updateSigners(workflowPfStep, stepMap, events, workflowPortfolio, context, conn);
		updateSigPositions(workflowPfStep, stepMap, events, workflowPortfolio, context, conn);
		updateManagersAndObservers(workflowPfStep, stepMap, events, workflowPortfolio, context, conn);
		return true;
	}

	protected void updateStepAuth(final WorkflPortfolio workflowPortfolio, final WorkflPfStep workflPfStep,
			final Map<String, Object> stepMap, final List<WorkflowTaskBase> events, final RequestContext context,
			final Connection conn) throws SecSignerException {
		Long actionTypeId;
		Long oldAccessTypeId;
		
		final PortfolioStepDao stepDao = new PortfolioStepDao(context, getDaoSession());
		final WorkflPfStep updMaskStep = new WorkflPfStep();
		final WorkflPfStep selectMaskStep = new WorkflPfStep();
		selectMaskStep.setId(workflPfStep.getId());
		
		final WorkflPfStepDao wflDao = new WorkflPfStepDao(context, getDaoSession());
		try {
			actionTypeId = wflDao.getActionTypeId(workflPfStep.getWorkflowActionId(), conn);
			oldAccessTypeId = wflDao.getAccessTypeId(workflPfStep.getWorkflowActionId(), conn);
		} catch (SQLException e) {
			Logger.logException(e);
			throw new SecSignerException("Can't get WorkflowAction: " + e.getMessage(), e);
		}

		final Map<String, Object> newAuth = MapHelper.getValue(stepMap, new String[]{"auth"});
		// A missing "auth" block means the step should have no signature approval, so any other
		// access type is replaced by type 1.
		if (newAuth == null) {
			// Access type 1 means no sig approval
			if (oldAccessTypeId.intValue() != 1) {
				try {
					final Long oldActionOpt = workflPfStep.getWorkflowActionId();
					final WorkflActionDao actionDao = new WorkflActionDao(context, getDaoSession());
					if (wflDao.hasMultipleOptions(oldActionOpt, conn)) {
						throw new SecSignerException("Can't delete the sig approval type of a WorkflPfStep because it " +
								"contains multiple alternative options and not just one.");
					}
					final Long newActionOptId = actionDao.insertAction(actionTypeId,
							Long.valueOf(1L), conn);
					updMaskStep.setWorkflowActionId(newActionOptId);
					workflPfStep.setWorkflowActionId(newActionOptId);
					long count = stepDao.updateStep(updMaskStep, selectMaskStep, conn);
					Logger.logTrace("Updated " + count + " workflow steps with ID '" + workflPfStep.getId() + "'.");
					// Deleting the old option comes after the step update so the step never
					// references a removed action if the update throws.
					actionDao.deleteWithOptions(oldActionOpt, conn);
				} catch (final SQLException | DatabaseException e) {
					Logger.logException(e);
					throw new SecSignerException("Error while updating WorkflPfStep for workflpfstepid " + stepMap.get("id") + " "
							+ "and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
				}
				// only now read permission can be reset
				this.permissionChecker.resetAuthentication(workflowPortfolio, workflPfStep);
			}
			return;
		}

		final Boolean confirmed = getBooleanParam("confirm", newAuth);

		// The access change is applied only when the confirmed method differs from the stored
		// access type and the client sent confirm as true; a missing confirm flag is not handled
		// here.
		if (WorkflAccessTypeDao.codeToType(MapHelper.getValue(newAuth, new String[]{"methodconfirm"})) != oldAccessTypeId.intValue() && confirmed) {
			boolean modifySigApprov = false;
			final WflPfStepSigner signerMask = new WflPfStepSigner();
			final CountryDialingInfo dialCode = getPhoneNumberParam("phonenumber", newAuth);
			if (dialCode != null) {
				modifySigApprov = true;
				signerMask.setPhoneNumber(dialCode.getDialingCode());
			}
			final String email = (String) newAuth.get("mail");
			if (StringUtil.isNotEmpty(email)) {
				modifySigApprov = true;
				signerMask.setEmailAddress(email);
			}

			Long newAccessTypeId;
			newAccessTypeId = (long) WorkflAccessTypeDao.codeToType((String) newAuth.get("method"));
			final PortfolioStepIds stepEvent = new PortfolioStepIds();
			stepEvent.setPortfolio(workflowPortfolio);
			stepEvent.setStep(workflPfStep);
			events.add(stepEvent);
			try {
				// The event is queued even when the access type stays the same; its action and
				// access IDs are filled only when it changes.
				if (!oldAccessTypeId.equals(newAccessTypeId)) {
					final Long oldActionOpt = workflPfStep.getWorkflowActionId();
					final WorkflActionDao actionDao = new WorkflActionDao(context, getDaoSession());
					if (wflDao.hasMultipleOptions(oldActionOpt, conn)) {
						throw new SecSignerException("Can't update the sig approval type of a WorkflPfStep because it " +
								"contains multiple alternative options and not just one.");
					}
					final Long newActionOptId2 = actionDao.insertAction(actionTypeId, newAccessTypeId, conn);
					updMaskStep.setWorkflowActionId(newActionOptId2);
					workflPfStep.setWorkflowActionId(newActionOptId2);
					long count = stepDao.updateStep(updMaskStep, selectMaskStep, conn);
					Logger.logTrace("Updated " + count + " workflow steps with ID '" + workflPfStep.getId() + "'.");
					
					// Same order as above: insert the new option, repoint the step, then drop the
					// old option.
					actionDao.deleteWithOptions(oldActionOpt, conn);
	
					stepEvent.setActionId(oldAccessTypeId);
					stepEvent.setAccessId(newAccessTypeId);
					// Earlier approvals were granted under the old access type, so they are
					// discarded once the new one is saved.
					this.permissionChecker.resetAuthentication(workflowPortfolio, workflPfStep);
				}
			} catch (final SQLException | DatabaseException e) {
				Logger.logException(e);
				throw new SecSignerException("Error while updating WorkflPfStep for workflpfstepid " + stepMap.get("id") + " "
						+ "and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
			}
			// Contact details are written to every signer of this step, matched by step ID only.
			if (modifySigApprov) {
				final WorkflPfStepSignerDao signerDao = new WorkflPfStepSignerDao(context, getDaoSession());
				final WflPfStepSigner selSigner = new WflPfStepSigner();
				selSigner.setWorkflPfStepId(workflPfStep.getId());
				try {
					signerDao.updateBo(signerMask, selSigner, conn);
				} catch (final DatabaseException | SQLException e) {
					Logger.logException(e);
					throw new SecSignerException(
							"Error while saving WorkflPfStepSigner (WorkflPfSigApprov changed) Reason: " + e.getLocalizedMessage(),
							e);
				}
			}
		}
	}
	protected Boolean checkStepNotProcessed(final Map<String, Object> stepMap,
			final WorkflPortfolio workflowPortfolio, final RequestContext context, final Connection conn)
			throws SecSignerException, SQLException, SecResultException {
		final Long stepId = MapHelper.getLong(stepMap, new String[]{"id"});
		// Without an ID the step is new, so there is nothing processed to check.
		if (stepId == null) {
			return false;
		}
		final WorkflPfStep step = findStepById(stepId, context, conn);
		// A step that is not found passes the check.
		if (step != null && ValueUtils.isTrue(step.getProcessed())) {
			throw new SecSignerException("Workflow step was already processed and cannot be modified. workflpfstepid " + stepId);
		}
		return true;
	}
	protected Boolean addStepIfNew(final WorkflPortfolio workflowPortfolio, 
			final Map<String, Object> stepMap, final RequestContext context, final Connection conn) throws SecSignerException, SQLException, SecResultException {
		final Boolean added = getBooleanParam("added", stepMap);
		// A missing "added" flag would fail on unboxing here, so the caller must always send it.
		if (!added) {
			Logger.logTrace("Update portfolio has skipped adding the already existing step " + stepMap.get("id"));
			return false;
		}
		checkStepNotProcessed(stepMap, workflowPortfolio, context, conn);
		return true;
	}
	protected Boolean editStepIfModified(final WorkflPortfolio workflowPortfolio, 
			final Map<String, Object> stepMap, final RequestContext context,
			final Connection conn) throws SecSignerException, SQLException, SecResultException {
		Object modified = stepMap.get("modified");

		if (modified == null) {
			Logger.logTrace("Update portfolio has skipped editing the unmodified step " + stepMap.get("id"));
			return false;
		}
		checkStepNotProcessed(stepMap, workflowPortfolio, context, conn);
		return true;
	}

	protected void updateSigners(final WorkflPfStep workflPfStep, final Map<String, Object> stepMap,
			final List<WorkflowTaskBase> events, final WorkflPortfolio workflowPortfolio,
			final RequestContext context, final Connection conn) throws SecSignerException, SQLException, SecResultException {
		final Map<String, Object> stepAuth = MapHelper.getValue(stepMap, new String[]{"auth"});
		final List<Map<String, Object>> signers = MapHelper.getMapList(stepMap, "signers");
		final Long orgId = getOrgId();
		final WorkflowConf workflowConf = loadWorkflowConf(orgId, context, conn);
		boolean assignSubstitute = false;
		for (final Map<String, Object> signerMap : signers) {
			// Signers without a "modified" marker and substitutes are not written here.
			if (signerMap.get("modified") == null || getBooleanParam("issubstitute", signerMap)) {
				// unmodified signers and substitutes are skipped
				continue;
			}
			final WorkflPfStepSignerDao signerDao = new WorkflPfStepSignerDao(context, getDaoSession());
			try {
				final Map<String, Object> originalState = MapHelper.getValue(signerMap, new String[]{"originalState"});
				final WorkflStepSigner oldSigner = this.buildStepSigner(workflPfStep, originalState, null, assignSubstitute, context, conn);
				WflPfStepSigner signerMask = new WflPfStepSigner();
				BaseDao.copyFromBo(oldSigner, signerMask);
				signerMask.setWorkflowStepId((Long) null);
				signerMask.setWorkflPfStepId(workflPfStep.getId());
				signerMask.setPortfolioId(workflPfStep.getPortfolioId());
				final Long selectId = getLongParam("signerid", signerMap);
				getLongParam("signerid", originalState);
				WflPfStepSigner selectMask;
				// With a signer ID the row is matched by ID alone; without one the match uses
				// every field of the original state, so a stale original state matches no row and
				// count stays 0.
				if (selectId != null) {
					selectMask = new WflPfStepSigner();
					selectMask.setId(selectId);
				} else {
					selectMask = signerMask;
				}
				
				final WorkflStepSigner newSigner = this.buildStepSigner(workflPfStep, signerMap, stepAuth, assignSubstitute, context, conn);
				WflPfStepSigner newSignerMask = new WflPfStepSigner();
				BaseDao.copyFromBo(newSigner, newSignerMask);
				newSignerMask.setWorkflowStepId((Long) null);
				newSignerMask.setWorkflPfStepId(workflPfStep.getId());
				newSignerMask.setPortfolioId(workflPfStep.getPortfolioId());
				// The ID is taken out of the update values so the update never rewrites the
				// primary key; it is restored afterwards for the event.
				Long newSigId = newSignerMask.getId();
				newSignerMask.setId((Long) null);
				// These columns are left out of the update, so an edit never changes a signer's
				// active flag or external secret.
				signerDao.excludeColumns(newSignerMask, Arrays.asList("active", "extSignerSecret"));
				long count = signerDao.updateBo(newSignerMask, selectMask, conn);
				Logger.logTrace("Updated " + count + " workflow portfolio step signer.");
				// No event is raised when no row matched, or when neither the signer name nor the
				// signer type changed; other field changes are still written but not logged.
				if (count == 0L || ValueUtils.equalsNullSafe(oldSigner.getSignerName(), newSignerMask.getSignerName())
						&& ValueUtils.equalsNullSafe((Object) oldSigner.getWorkflSignerTypeId(),
								(Object) newSignerMask.getWorkflSignerTypeId())) {
					continue;
				}
				//Store external user if changed
				if (SignerTypeChecks.isExternalSigner(newSignerMask)) {
					boolean anonymizeUsers = workflowConf.isAnonymizeExternalUser();
					ExternalUserDao externalUserDao = new ExternalUserDao(context, getDaoSession());
					externalUserDao.saveExternalUser(newSignerMask.getSignerName(), newSignerMask.getMobilePhoneNr(), newSignerMask.getSignerLastName(), newSignerMask.getSignerFirstName(),
													 newSignerMask.getSignerTitle(), newSignerMask.getMailLanguage(), anonymizeUsers, orgId, conn);
				}
				if (newSigId != null) {
					newSignerMask.setId(newSigId);
				} else {
					newSignerMask.setId(signerMask.getId());
				}
				final StepSignerPair signerEvent = new StepSignerPair();
				signerEvent.setPortfolio(workflowPortfolio);
				signerEvent.setCurrent(signerMask);
				signerEvent.setNext(newSignerMask);
				signerEvent.setStep(workflPfStep);
				events.add(signerEvent);
			} catch (final SecResultException | SQLException | DatabaseException e) {
				Logger.logException(e);
				throw new SecSignerException("Error while modifying WorkflPfStepSigner for name " +
						signerMap.get("name") + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}
	
	protected void updateSigPositions(final WorkflPfStep workflPfStep, final Map<String, Object> stepMap,
			final List<WorkflowTaskBase> events, final WorkflPortfolio workflowPortfolio, final RequestContext context, final Connection conn)
			throws SecSignerException, SecResultException {
		final WflPfDocSigAnnotDao sigAnnotDao = new WflPfDocSigAnnotDao(context, getDaoSession());
		try {
			final SigAnnotationTo defaultSigAnnotation = buildSigAnnotation(stepMap, workflowPortfolio.getId(), context, conn);
			
			final List<Map<String, Object>> sigPosList = MapHelper.getMapList(stepMap, "sigpos");
			final Set<Long> currentAnnotIds = new HashSet<>();
			if (CollectionUtils.isNotEmpty(sigPosList)) {
				for (final Map<String, Object> sigAnnot : sigPosList) {
					final Long sigAnnotId = MapHelper.getLong(sigAnnot, new String[]{"wflpfdocsigannotid"});
					// Only annotations that carry an ID can be kept; entries without one count
					// only if they are inserted below.
					if (sigAnnotId != null) {
						// We need to remove database records that were not send by User anymore
						// That's what we will keep track of in this set...
						currentAnnotIds.add(sigAnnotId);
					}
					if (sigAnnot.get("added") != null || sigAnnot.get("modified") != null) {
						final SettingsTo updatedSettingsTo = createSignatureAnnotation(defaultSigAnnotation, sigAnnot, null, null, false, context, conn);
						final WflPfDocSigAnnot newSigAnnot = new WflPfDocSigAnnot();
						newSigAnnot.setWorkflDocumentId(updatedSettingsTo.getMinSize());
						newSigAnnot.setSigAnnotation(updatedSettingsTo.getLabel());
						newSigAnnot.setSigAnnotationEdit(updatedSettingsTo.getLocked());
						newSigAnnot.setSigAnnotation(updatedSettingsTo.getAnnotation());
						newSigAnnot.setInitials(updatedSettingsTo.getTimestamped());
						newSigAnnot.setSignInStack(updatedSettingsTo.getMaxSize());
						
						newSigAnnot.setWorkflPfStepId(workflPfStep.getId());
						newSigAnnot.setWorkflPortfolioId(workflowPortfolio.getId());
						if (sigAnnot.get("modified") != null) {
							final WflPfDocSigAnnot oldSigAnnot = new WflPfDocSigAnnot();
							oldSigAnnot.setWflPfDocSigAnnotId(sigAnnotId);
							sigAnnotDao.updateBo(newSigAnnot, oldSigAnnot, conn);
							final SigPositionUpdate sigEvent = new SigPositionUpdate(newSigAnnot.getId());
							sigEvent.setStep(workflPfStep);
							sigEvent.setPortfolio(workflowPortfolio);
							events.add(sigEvent);
						} else if (sigAnnot.get("added") != null) {
							sigAnnotDao.insertBo(newSigAnnot, conn);
							// Newly inserted annotations join the kept set so the delete below
							// does not remove them again.
							currentAnnotIds.add(newSigAnnot.getId());
							final SigPositionAdd addSigEvent = new SigPositionAdd(newSigAnnot.getId());
							addSigEvent.setStep(workflPfStep);
							addSigEvent.setPortfolio(workflowPortfolio);
							events.add(addSigEvent);
						}
					}
				} 
			}
			// When the request sends no existing or newly added annotation IDs, nothing is
			// deleted, so an empty or missing "sigpos" list keeps every stored annotation of the
			// step.
			if (!currentAnnotIds.isEmpty()) {
				// Delete the annotations of this step that were not sent anymore
				final WflPfDocSigAnnot deleteMask = new WflPfDocSigAnnot();
				deleteMask.setWorkflPfStepId(workflPfStep.getId());
				deleteMask.setWorkflPortfolioId(workflowPortfolio.getId());
				deleteMask.addCondition("wflPfDocSigAnnotId", 13, currentAnnotIds);
				// The rows are loaded before deleting so each removed annotation can still be
				// reported as a remove event afterwards.
				final List<WflPfDocSigAnnot> deletedSigPositions = sigAnnotDao.findAllByPortfolio(deleteMask, conn);
				if (!deletedSigPositions.isEmpty()) {
					sigAnnotDao.deleteById(deleteMask, conn);
					for (final WflPfDocSigAnnot deleteSigPosition : deletedSigPositions) {
						final SigPositionRemove removeSigEvent = new SigPositionRemove(deleteSigPosition.getId());
						removeSigEvent.setStep(workflPfStep);
						removeSigEvent.setPortfolio(workflowPortfolio);
						events.add(removeSigEvent);
					}
				}
			}
		} catch (final SQLException | DatabaseException ex ) {
			Logger.logException(ex);
			throw new SecSignerException("Error while modifying WflPfDocSigAnnot for step " +
					stepMap.get("name") + " Reason: " + ex.getLocalizedMessage(), ex);
		}
	}

	protected void updateManagersAndObservers(final WorkflPfStep workflPfStep, final Map<String, Object> stepMap,
			final List<WorkflowTaskBase> events, final WorkflPortfolio workflowPortfolio, final RequestContext context, final Connection conn)
					throws SecSignerException, SecResultException {
		
		try {
			// Managers:
			final List<Map<String, Object>> newManagerMaps = toWorkflowManagers(MapHelper.getMapList(getDetails(), "portfoliomanagers"));
			final List<String> newManagerNames = newManagerMaps.stream().map((Map<String, Object> m) -> {
					return (String) m.get("name");
				}).collect(Collectors.toList());
			// These DAOs get no session, unlike the others in this class.
			final WorkflPfManagerDao managersDao = new WorkflPfManagerDao(context, null);
			final List<WorkflPfManager> oldManagers = managersDao.countByPortfolioId(workflowPortfolio.getId(), conn);
			// Saving happens only if either the new or the stored list has entries; both empty
			// means there is nothing to replace.
			if(CollectionUtils.isNotEmpty(newManagerMaps) || CollectionUtils.isNotEmpty(oldManagers)){
				boolean conflicting = true;
				// Lists of different length are always treated as changed; with equal length they
				// differ unless every stored entry has a matching new entry of the same scope.
				if (CollectionUtils.size(newManagerNames) == CollectionUtils.size(oldManagers)) {
					conflicting = CollectionUtils.filterMatching(
							findMatchingManagers(newManagerMaps, WorkflPfManager::new, context, conn), oldManagers,
							DelegationInfo::isSameScope).size() != oldManagers.size();
				}
				if (conflicting) {
					savePortfolioManagers(workflowPortfolio.getId(), newManagerMaps, true, context, conn);
					NameListHolder managerEvent = new NameListHolder(newManagerNames);
					managerEvent.setPortfolio(workflowPortfolio);
					managerEvent.setStep(workflPfStep);
					events.add(managerEvent);
				}
			}

			// Observers:
			final List<Map<String, Object>> newObserverMaps = toWorkflowManagers(MapHelper.getMapList(getDetails(), "portfolioobservers"));
			final List<String> newObserverNames = newObserverMaps.stream().map((Map<String, Object> m) -> {
					return (String) m.get("name");
				}).collect(Collectors.toList());
			final WorkflPfObserverDao observersDao = new WorkflPfObserverDao(context, null);
			final List<WorkflPfObserver> oldObservers = observersDao.getObserversByPortfolioId(workflowPortfolio.getId(), conn);
			if(CollectionUtils.isNotEmpty(newObserverMaps) || CollectionUtils.isNotEmpty(oldObservers)){
				boolean conflicting = true;
				// Same comparison as for managers: equal size plus a full scope match means no
				// change.
				if (CollectionUtils.size(newObserverNames) == CollectionUtils.size(oldObservers)) {
					conflicting = CollectionUtils.filterMatching(
							findMatchingManagers(newObserverMaps, WorkflPfObserver::new, context, conn), oldObservers,
							DelegationInfo::isSameScope).size() != oldObservers.size();
				}
				if (conflicting) {
					savePortfolioObservers(workflowPortfolio.getId(), newObserverMaps, true, context, conn);
					NameListParam observerEvent = new NameListParam(newObserverNames);
					observerEvent.setPortfolio(workflowPortfolio);
					observerEvent.setStep(workflPfStep);
					events.add(observerEvent);
				}
			}
		} catch (SQLException ex) {
			Logger.logException(ex);
			
			throw new SecSignerException("Error while modifying WorkflPfManager for step " +
					stepMap.get("name") + " Reason: " + ex.getLocalizedMessage(), ex);
		}
	}
}
