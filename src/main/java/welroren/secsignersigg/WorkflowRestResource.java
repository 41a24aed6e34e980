package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * REST resource for workflow templates and portfolios. GET reads templates and annotation options,
 * POST creates, starts or resubmits portfolios or sets annotation options, and DELETE marks
 * templates as deleted.
 */
public class WorkflowRestResource extends WorkflowPortfolioBase {

	@Override
	protected Set<Integer> allowedMethods(){
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext serviceContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
		// Dispatch depends only on the number of path segments. With 2 or 4 segments only segments
		// 1 and 3 are read, so segments 0 and 2 are free. A count of 3 or more than 4 is rejected.
		switch (getPathParamCount()) {
			case 0: result = getWorkflowList(serviceContext, connection); break;
			case 1: result = getWorkflowDetails(getPathParamLong(0), serviceContext, connection); break;
			case 2: result = getSignatureAnnotations(getPathParamLong(1), serviceContext, connection); break;
			case 4: result = getAnnotationOptions(getPathParamLong(1), getPathParamLong(3), serviceContext, connection); break;
			default: throw wrongParameterCount();
		}
	}

	@Override
	protected void doPost(RequestContext sc, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// Resubmission and annotation options are handled before template lookup and both return
		// early, so such a request never creates a new portfolio, even if "Start" is also given.
		if (hasAnyParam("Resubmission")) {
			Long oldID = getPathParamLong(0);
			try {
				resubmitPortfolio(oldID, sc, conn);
				return; // means we are finished
			} catch (DatabaseException ex) {
				// Only DatabaseException is wrapped here; RestException and the other declared
				// exceptions pass through unchanged.
				throw new ServiceException("Cannot resubmit portfolio with ID '" + oldID + "': ", ex);
			}
		}

		// set SPWorkflowAnnotationOptions values
		if(hasAnyParam("WfPfAnnotOptions")){
			this.result = setWorkflowAnnotationOptions(sc, conn);
			return;
		}

		// Context and preset IDs are read once and used on both the ad-hoc path and the template
		// path.
		Long contextId = getContextId(sc, conn);
		Long presetId = getPresetId(sc, conn);

		/*
		1. find workflow template
		2. find or create portfolio (from template, or ad-hoc if no template is given)
		3. save documents and metadata
		   If Start was given, actually start the workflow.
		 */

		// the first argument is the template shortname or ID -> findWorkflowFromArgument() will take care of that
		Workflow workflow = findWorkflowFromArgument(sc, conn);
		// A null workflow selects the ad-hoc path: no first path segment, "Start" as the first
		// segment, or no template matching the name.
		Long workflowId = workflow == null ? null : workflow.getId();

		// find or create portfolio
		Long portfolioId = resolvePortfolioId(workflowId, contextId, presetId, null, false, sc, conn);

		// newly created/found portfolio is not started yet
		if (workflow == null) {
			createAdhocWorkflow(portfolioId, contextId, presetId, false, false, sc, conn);
		} else {
			createPortfolioFromTemplate(workflowId, portfolioId, contextId, presetId, (CardRequest) null, sc, conn);
		}

		// if the portfolio shall be started, start it and save given steps
		try { // try-catch cases where documents have disappeared from the document processing server
			// Without "Start" the portfolio stays unstarted, and the creator is only informed
			// through the callback registered below.
			if (hasAnyParam("Start")) {
				startWorkflow(portfolioId, MapHelper.getMapList(getParams(), "forms"), null, sc, conn);

				// Steps go to the document processing server only for started ad-hoc workflows. A
				// failure there is logged and swallowed, so the started workflow still returns its
				// status.
				if (workflow == null && hasParameter("steps")) {
					try {
						sc.getService(DocumentSubmitter.class).submitDocuments(portfolioId,
								MapHelper.getMapList(getParams(), "steps"),
								getSessionOrgId());
					} catch (Exception ex) {
						Logger.logError("Cannot save documents at document processing server:" + ex.getMessage());
						Logger.logException(ex);
					}
				}
			} else {
				WorkflPortfolio portfolio = getPortfolio(portfolioId, sc, conn);
				WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), sc, conn);
				WorkflowMailer workflowMailer = new WorkflowMailer(workflowConf, session);
				addPostCallback(workflowMailer.createCreatorInformer(portfolio));
			}
		} catch (ServiceException se) {
			// 4037 is the status this code treats as vanished uploads. The client gets only the
			// translated text, without the cause. Any other ServiceException is rethrown as it is.
			if (se.getStatus() == 4037) {
				// means documents have disappeared from the document processing server ...
				Logger.logError("The workflow cannot be created/started since uploaded documents have disappeared: "
						+ se.getMessage());
				Logger.logException(se);
				String msg = translate("80000799");
				throw new ServiceException(msg);
			} else
				throw se;
		}

		// return id and current portfolio status
		result = getPortfolioStatus(portfolioId, sc, conn);
	}

	/**
	 * Builds an unsaved portfolio from request parameters. Each getFirstParamValue call lists
	 * alternative names for one field. Despite the names, workflowId is used as a workflow context
	 * ID and contextId as a preset ID, which matches the order createAdhocWorkflow passes them in.
	 */
	@Override
	protected WorkflPortfolio buildPortfolioFromParams(Long workflowId, Long contextId, RequestContext sc, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		WorkflPortfolio portfolio = new WorkflPortfolio();
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), sc, conn);

		portfolio.setName(getFirstParamValue("portfolioname", "workflowname", "shortname"));
		String startedByName = getFirstParamValue("portfoliostartername", "startedbyname");
		if (StringUtil.isNotEmpty(startedByName)) {
			portfolio.setStartedByName(startedByName);
		}

		// set context
		if (workflowId != null) {
			// An unknown context ID is rejected with 400 before any other field is read.
			WorkflowContext context = BlFactory.getInstance(WorkflowContextService.class).findContextById(workflowId, getUserOrgId(), conn);
			if (context == null) {
				throw new RestException("Could not find a context with ID '" + workflowId + "'.", 400);
			}
			portfolio.setWorkflowContextId(workflowId);
			portfolio.setWorkflowContextName(context.getName());
		} else {
			// An email group is taken only when no context is given. A group ID takes precedence
			// over a group name.
			String emailGroupId = getFirstParamValue("emailgroup", "emailgroupid");
			String emailGroupName = getFirstParamValue("emailgroupname");

			Long param = null;
			if (emailGroupId != null) {
				param = parseId(emailGroupId);
				BlFactory.getInstance(EMailGroupDao.class).getByIdAndOrg(param, getSessionOrgId(), conn);
			} else if (StringUtil.isNotEmpty(emailGroupName)) {
				EMailGroup emailGroup = BlFactory.getInstance(EMailGroupDao.class).findByShortName(emailGroupName, getSessionOrgId(),
						conn);
				if (emailGroup == null) {
					// A name that matches no group in the session's organization is a client
					// error, not a silent skip.
					throw new RestException("Could not find an email group with name '" + emailGroupName + "'.", 400);
				}
				param = emailGroup.getId();
			}

			if (param != null) {
				portfolio.setEMailGroupId(param);
			}
		}

		// set preset
		if (contextId != null) {
			WorkflowPreset preset = findPresetById(contextId, sc, conn);
			if (preset == null) {
				throw new RestException("Could not find a preset with ID '" + contextId + "'.", 400);
			}
			portfolio.setWorkflowPresetId(preset.getId());
			portfolio.setWflPresetDirectSig(preset.getDirectSignature());
			portfolio.setWorkflowPresetName(preset.getShortName());
		}

		// set signer areordered
		String param = getFirstParamValue("isordered", "signerareordered");
		// Without the parameter the value comes from the organization's workflow config. With it,
		// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" means false.
		if (param == null) {
			// set the value from the workflow config
			portfolio.setSignerAreOrdered(workflowConf.getAllowInitials());
		} else {
			portfolio.setSignerAreOrdered(Boolean.valueOf(param));
		}

		// set pdf only
		param = getFirstParamValue("pdfonly");
		if (param == null) {
			portfolio.setPdfOnly(workflowConf.getPdfOnly());
		} else {
			portfolio.setPdfOnly(Boolean.valueOf(param));
		}

		// set description
		param = getFirstParamValue("description");
		if (StringUtil.isNotEmpty(param)) {
			portfolio.setDescription(param);
		}

		// portfolioNote
		param = getFirstParamValue("note");
		if (StringUtil.isNotEmpty(param)) {
			portfolio.setNote(param);
		}

		// portfolioNote can be edited
		param = getFirstParamValue("noteedit");
		// Boolean.valueOf(null) is false, so a missing noteedit always makes the note not
		// editable. The same holds for departmentedit below.
		portfolio.setNoteEdit(Boolean.valueOf(param));

		// department
		param = getFirstParamValue("department");
		if (StringUtil.isNotEmpty(param)) {
			portfolio.setDepartment(param);
		}

		// department can be edited
		param = getFirstParamValue("departmentedit");
		portfolio.setDepartmentEdit(Boolean.valueOf(param));

		// get up-to-date workflow configuration
		workflowConf = loadWorkflowConf(getSessionOrgId(), sc, conn);

		// add setting to dynamically alter the seal config settings
		Boolean useWorkflowSettingSeal = getParamBoolean("useworkflowsetting__seal");
		Boolean sealDocsAtEnd = getParamBoolean("sealdocsatend");
		// Only an explicit useworkflowsetting__seal=false discards the value. If that flag is
		// absent, sealdocsatend is still honored.
		if (Boolean.FALSE.equals(useWorkflowSettingSeal)) {
			// set param back to "NULL" (no setting)
			sealDocsAtEnd = null;
		}
		// Sealing is overridden only when the parameter is present and non-null. API sessions and
		// interactive starters are checked against different config flags, and a denied override
		// fails with 489 instead of being ignored.
		if (hasParameter("sealdocsatend") && sealDocsAtEnd != null) {
			// check permissions
			if (permissionChecker.isApiSession()) {
				if (!workflowConf.getBooleanSetting("signature_portal_api_overrides_seal_config")) {
					throw new RestException("Cannot set value 'sealdocsatend' in API session. This must be allowed in the workflow config.", 489);
				}
			} else {
				if (!workflowConf.getBooleanSetting("workflow_starter_overrides_seal_config")) {
					throw new RestException("Cannot set value 'sealdocsatend' by workflow starter. This must be allowed in the workflow config.", 489);
				}
			}

			portfolio.setSealDocsAtEnd(sealDocsAtEnd);
		}

		// add setting to dynamically alter the seal config settings
		Boolean sealProtocolAtEnd = getParamBoolean("sealprotclatend");
		if (Boolean.FALSE.equals(useWorkflowSettingSeal)) {
			// set param back to "NULL" (no setting)
			sealProtocolAtEnd = null;
		}
		// Uses the same flag pair and rules as sealdocsatend, and is also reset by
		// useworkflowsetting__seal.
		if (hasParameter("sealprotclatend") && sealProtocolAtEnd != null) {
			// check permissions
			if (permissionChecker.isApiSession()) {
				if (!workflowConf.getBooleanSetting("signature_portal_api_overrides_seal_config")) {
					throw new RestException("Cannot set value 'sealprotclatend' in API session. This must be allowed in the workflow config.", 489);
				}
			} else {
				if (!workflowConf.getBooleanSetting("workflow_starter_overrides_seal_config")) {
					throw new RestException("Cannot set value 'sealprotclatend' by workflow starter. This must be allowed in the workflow config.", 489);
				}
			}
			portfolio.setSealProtclAtEnd(sealProtocolAtEnd);
		}

		// add setting to dynamically send email to workflow starter
		Boolean useWorkflowSettingWorkflowStarter = getParamBoolean("useworkflowsetting__wflstarter");
		Boolean informWorkflowStarterAtEnd = getParamBoolean("informwlfstrtatend");
		// Same scheme as sealing, but with its own pair of config flags for the starter mail.
		if (Boolean.FALSE.equals(useWorkflowSettingWorkflowStarter)) {
			// set param back to "NULL" (no setting)
			informWorkflowStarterAtEnd = null;
		}
		if (hasParameter("informwlfstrtatend") && informWorkflowStarterAtEnd != null) {
			// check permissions
			if (permissionChecker.isApiSession()) {
				if (!workflowConf.getBooleanSetting("signature_portal_api_overrides_wrflstarter_mail_config")) {
					throw new RestException("Cannot set value 'informwlfstrtatend' in API session. This must be allowed in the workflow config.", 489);
				}
			} else {
				if (!workflowConf.getBooleanSetting("workflow_starter_overrides_wrflstarter_mail_config")) {
					throw new RestException("Cannot set value 'informwlfstrtatend' by workflow starter. This must be allowed in the workflow config.", 489);
				}
			}

			portfolio.setInformWlfStrtAtEnd(informWorkflowStarterAtEnd);
		}

		// add setting to overwrite signature position assignment for workflow
		boolean useSigPosBySignerVBO = Boolean.parseBoolean(getFirstParamValue("sigposbysigner"));
		portfolio.setSigPosBySigner(useSigPosBySignerVBO);

		// add settings for minimum and maximum number of documents
		String tmpStr = getFirstParamValue("minnumofdocs");
		// Empty or absent values leave the limit unset. "3" sets 3, while "3.5" or "abc" is
		// rejected as unparsable.
		if (!StringUtil.isNullOrEmpty(tmpStr))
			try {
				portfolio.setMinNumOfDocs(Integer.valueOf(tmpStr));
			} catch (Exception ex) {
				throw unparsableParameter("minnumofdocs", ex);
			}

		tmpStr = getFirstParamValue("maxnumofdocs");
		if (!StringUtil.isNullOrEmpty(tmpStr))
			try {
				portfolio.setMaxNumOfDocs(Integer.valueOf(tmpStr));
			} catch (Exception ex) {
				throw unparsableParameter("maxnumofdocs", ex);
			}

		return portfolio;
	}

	/**
	 * The portfolio from path segment 0 must be in state 1, and the session user must be its
	 * effective user or a member of it. Every failure here is a 403. That same portfolio ID is
	 * then filled and started again.
	 */
	private final void resubmitPortfolio(Long oldID, @NotNull RequestContext sc, @NotNull Connection conn)
			throws SQLException, SecResultException, SecSignerException, DatabaseException {
		// check if the old portfolio ID refers to a portfolio in the correct state
		// and if the logged in user is allowed to use it to issue a new portfolio
		WorkflPortfolio portfolio = getPortfolio(oldID, sc, conn);
		if (portfolio == null) {
			throw new RestException("The portfolio with ID " + oldID + " doesn't exist.", 403);
		} else {
			if (portfolio.getPortfolioState().intValue() != 1) {
				throw new RestException("The portfolio with ID '" + oldID + "' is not in the correct state: "
						+ "only workflows created from refused portfolios can be used for resubmission.", 403);
			} else {
				if (!portfolio.isEffectiveUser(getSessionUserIdId()) && !isPortfolioMember(portfolio, getSessionUserIdId(), sc, conn)) {
					throw new RestException("You don't have permission to use portfolio with ID '" + oldID
							+ "' for resubmission.", 403);
				}
			}
		}

		// gather all contextual information
		Long workflowId = getContextId(sc, conn);
		Long workflowPresetId = getPresetId(sc, conn);

		// check if the portfolio given by 'oldpid' exists
		String idParam = getFirstParamValue("oldpid");
		// A non-numeric oldpid fails in Long.valueOf with NumberFormatException, not with the 403
		// below.
		WorkflPortfolio oldPortfolio = idParam != null ? getPortfolio(Long.valueOf(idParam), sc, conn) : null;
		if (oldPortfolio == null) {
			throw new RestException("No portfolio with ID '" + idParam + "' found. Resubmission failed.", 403);
		}

		// now the standard workflow creation steps, just without template creation
		createAdhocWorkflow(oldID, workflowId, workflowPresetId, true, sc, conn);
		startWorkflow(oldID, MapHelper.getMapList(getParams(), "forms"), null, sc, conn);
	}

	/**
	 * Resolves path segment 0. If it is absent or "Start" in any case, the result is null and the
	 * request takes the ad-hoc path. Digits are looked up by ID, and anything else by shortname.
	 */
	@Override
	protected Workflow findWorkflowFromArgument(RequestContext sc, Connection conn)
			throws SQLException, SecResultException {
		String workflowNameOrId = getPathParam(0);

		if (workflowNameOrId == null)
			// means there has been no template in the URL
			return null;
		else if ("Start".equalsIgnoreCase(workflowNameOrId))
			return null;

		// dereference given signature template name/ID
		if (StringUtil.isInteger(workflowNameOrId)) {
			// For example, "/42" loads template 42 while "/contract" is looked up by shortname. A
			// shortname made only of digits can therefore never be matched.
			Workflow template = getWorkflow(Long.valueOf(workflowNameOrId), sc, conn);
			Logger.logTrace("Found workflow with shortname '" + template.getShortName() + "' and ID '"
					+ template.getId() + "'.");
			return template;
		} else {
			// get service for workflows
			WorkflowService workflowRF = new WorkflowService(sc, getIdentityProvider());

			// deref by shortname
			List<Workflow> workflows = workflowRF.findTemplatesByName(workflowNameOrId, Boolean.TRUE, getSessionOrgId(), conn);
			if (!workflows.isEmpty()) {
				// If several templates share the shortname, the first one returned wins.
				Workflow template = workflows.get(0);
				Logger.logTrace("Found workflow with shortname '" + template.getShortName() + "' and ID '"
						+ template.getId() + "'.");
				return template;
			}
		}

		// nothing found
		return null;
	}

	/**
	 * Uses path segments 1 and 3 like the 4-segment GET. The order is: annotation check, then data
	 * access check, then parameter check. So a forbidden request fails even when it carries no
	 * options.
	 */
	private final Map<String, Object> setWorkflowAnnotationOptions(RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		// get IDs from URL paramters
		Long workflowId = getPathParamLong(1);
		Long annotationActionId = getPathParamLong(3);

		// check if workflow ID is null
		Objects.requireNonNull(workflowId, "Workflow ID must not be null.");
		// check if sig annotation ID is null
		Objects.requireNonNull(annotationActionId, "Signature Annotation ID must not be null.");

		// for workflow-wide annotation options,
		// signature annotation from database is needed
		SigAnnotationDao sigAnnotationDao = new SigAnnotationDao(serviceContext, getIdentityProvider());
		SigAnnotation sigAnnotation = sigAnnotationDao.findById(annotationActionId, connection);

		// annotation is missing or doesn't allow workflow-wide options
		if(sigAnnotation == null || Boolean.FALSE.equals(sigAnnotation.getAllowWfOptions())) {
			throw new ServiceException("Cannot set annotation options for signature annotation ID '"
					+ annotationActionId + "': not allowed.");
		}

		// check permission for data access
		if(!checkDataAccess(workflowId,
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
				false,
				true,
				false,
				serviceContext,
				connection)){
			throw new ServiceException("User doesn't have the permission to set annotation options for signature annotation ID '"
					+ annotationActionId + "'.");
		}

		// setup dao for annotation options
		WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(serviceContext, getIdentityProvider());

		// get parameter showname,
		// if no value exists (parameter == null), then annotation options are not given
		String showNameParam = getFirstParamValue("showname");
		// showname acts as the marker that options were sent. A request carrying only showdate or
		// reason changes nothing and returns an empty map.
		if(showNameParam == null) {
			Logger.logTrace("Given workflow-wide annotation settings are null.");
			Logger.logTrace("No update will be performed.");
			return new HashMap<>();
		}

		// get parameter values
		boolean showName = Boolean.parseBoolean(getFirstParamValue("showname"));
		boolean showDate = Boolean.parseBoolean(getFirstParamValue("showdate"));
		boolean showReason = Boolean.parseBoolean(getFirstParamValue("showreason"));
		String reason = getFirstParamValue("reason");

		// build workflow portfolio annotation option
		WfPfAnnotOptions options = new WfPfAnnotOptions();
		options.setSigAnnotationID(annotationActionId);
		options.setShowName(showName);
		options.setShowDate(showDate);
		options.setShowReason(showReason);
		options.setReason(reason);

		// set annotation options for workflow
		try {
			wfPfAnnotOptionsDao.saveAssignment(options, null, null, workflowId, connection);
		} catch (BoException e) {
			// A storage failure surfaces as an internal error that names both IDs.
			throw internalError("Cannot update annotation options for workflow ID '" + workflowId
					+ "' and action ID '" + annotationActionId + "'.", e);
		}

		// return resultMap
		return new HashMap<>();
	}

	/**
	 * Create / save an ad-hoc workflow portfolio from the REST parameters.
	 *
	 * @param portfolioId              ID of the portfolio to update
	 * @param workflowId              ID of the workflow context
	 * @param workflowPresetId            ID of the preset
	 * @param isResubmission Whether this is a resubmission and allow duplicate workflow names
	 */
	protected void createAdhocWorkflow(Long portfolioId, Long workflowId, Long workflowPresetId, boolean isResubmission,
									   RequestContext sc, Connection con) throws SecSignerException, SecResultException, SQLException {
		// The portfolio must already exist, because it is updated, never inserted. Its ID comes
		// from resolvePortfolioId or the resubmitted portfolio.
		Objects.requireNonNull(portfolioId, "Cannot create adhoc workflow portfolio. Portfolio ID is null");

		WorkflPortfolio portfolio = buildPortfolioFromParams(workflowId, workflowPresetId, sc, con);

		// the portfolio's signer setting decides whether the create permission is checked
		if (SoapUtils.isTrue(portfolio.getSignerAreOrdered()))
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow", sc, con);

		// compute temporary name, because it's not given per template
		if (StringUtil.isNullOrEmpty(portfolio.getName())) {
			// A generated name is used only when none of the name parameters was given.
			String tmp = defaultWorkflowName(portfolioId, sc, con);
			Logger.logTrace("Created workflow name for temporary workflow '" + tmp + "'.");
			portfolio.setName(tmp);
		}

		// get frequently needed service objects
		WorkflPortfolioJob portfolioDao = new WorkflPortfolioJob(sc, getIdentityProvider());
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), sc, con);

		// reject duplicate portfolio names unless this is a resubmission
		if (SoapUtils.isTrue(workflowConf.getAllowWorkflowAction()) && !isResubmission
				&& portfolioDao.countPortfoliosByName(portfolio.getName(), getSessionOrgId(),
				con) > 0) {
			String text = translate("80000878",
					Collections.singletonMap("%name%", portfolio.getName()));
			throw new RestException(text, 400);
		}

		// Applied after buildPortfolioFromParams, so portfolionote replaces a value given as
		// "note".
		String portfolioNote = getFirstParamValue("portfolionote");
		if (portfolioNote != null && !portfolioNote.isEmpty()) {
			portfolio.setNote(portfolioNote);
		}

		// save portfolio
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setId(portfolioId);
		long rowsAffected;

		try {
			rowsAffected = portfolioDao.update(portfolio, pattern, con);
		} catch (BoException ex) {
			throw internalError("Cannot update adhoc workflow portfolio", ex);
		}

		// 0 rows means no portfolio with that ID, and more than 1 means the pattern matched
		// several. Both abort before any managers, observers, closures or steps are written.
		if (rowsAffected != 1) {
			throw internalError("Could not update the portfolio. Updated " + rowsAffected + " instances in database "
					+ "with ID '" + portfolioId + "'.");
		}

		// subobjects
		Map<String, Object> reqParameters = getParams();

		// save the workflow managers
		savePortfolioManagers(portfolioId, toStringMapList(MapHelper.getMapList(reqParameters, "portfoliomanagers")), false, sc, con);
		savePortfolioObservers(portfolioId, toStringMapList(MapHelper.getMapList(reqParameters, "portfolioobservers")), false, sc, con);
		// Managers and observers are converted to string maps before saving, while closures are
		// passed through unchanged.
		saveClosures(portfolioId, MapHelper.getMapList(reqParameters, "closures"), false, sc, con);

		// store all workflow steps and document summaries for them
		List<Map<String, Object>> documents = MapHelper.getMapList(reqParameters, "steps");
		List<Map<String, Object>> forms = MapHelper.getMapList(reqParameters, "forms");

		// save and attach the signature forms needed for the document steps
		savePortfolioForms(portfolioId, documents, forms, reqParameters, sc, con);

		// then save the steps and the previously saved signature forms
		Map<String, Object> filledForms = MapHelper.getValue(reqParameters, "filledForms");
		savePortfolioSteps(portfolioId, documents, forms,
				reqParameters, filledForms, isResubmission, true, sc, con);

		// get the steps as well
		WorkflPfStepDao stepDao = new WorkflPfStepDao(sc, getIdentityProvider());
		// The steps are read back after saving, so preparePortfolioToStart works with the stored
		// order and IDs.
		List steps = stepDao.findOrderedByPortfolioId(portfolioId, con);

		// set its values (check redirects first)
		WorkflPortfolio updatedPortfolio = getPortfolioWithFlag(portfolioId, false, sc, con);
		updateFilledFormValues(updatedPortfolio, true, false, false, false, filledForms, sc, con);
		storePortfolioRedirectInfo(portfolioId, sc, con);

		// save metadata
		List<Map<String, Object>> metadata = MapHelper.getMapList(reqParameters, "metadata");
		sc.getMetaDataService().storeMetaData(metadata, portfolioId);

		// set workflow steps
		boolean overridesSealConfig;
		// Uses the same flag pair as sealdocsatend. Unlike that parameter, autosealpos is silently
		// ignored when not permitted rather than rejected.
		if (permissionChecker.isApiSession()) {
			overridesSealConfig = workflowConf.getBooleanSetting("signature_portal_api_overrides_seal_config");
		} else {
			overridesSealConfig = workflowConf.getBooleanSetting("workflow_starter_overrides_seal_config");
		}

		Map<String, Object> autoSealPos = null;

		if (overridesSealConfig) {
			Logger.logTrace("Workflow portfolio starter is allowed to override the seal config. "
					+ "Check for auto seal signature positions.");
			autoSealPos = MapHelper.getValue(reqParameters, "autosealpos");
		} else {
			Logger.logTrace("Workflow portfolio starter is not allowed to override the seal config. "
					+ "Do not check auto seal signature positions.");
		}

		preparePortfolioToStart(portfolioId, steps, documents, autoSealPos, reqParameters, sc, con);
	}

	@Override
	protected void doDelete(RequestContext serviceContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
		// DELETE is served only with REST defaults. Path segment 0 carries the list of IDs, and an
		// unparsable list gives 400.
		if (isUsingRestDefaults()) {
			Long[] aIDs = getPathParamLongs(0); // process 'ArchiveIDs'

			if (aIDs == null)
				throw new RestException(
						"Could not get IDs from url parameter in REST url '" + getFullPath() + "'.",
						400);

			deleteWorkflows(aIDs, serviceContext, connection);
		} else {
			throw wrongParameterCount();
		}
	}

	private final void deleteWorkflows(Long[] workflowIDs, RequestContext sc, Connection conn)
			throws SecResultException, SecSignerException, SQLException {
		// One right check covers the whole batch. Per ID, only templates that are both
		// user-created and delete-when-processed are marked deleted, and the others are skipped
		// without error.
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow", sc, conn);

		if (workflowIDs != null) {
			WorkflowService workflowService = new WorkflowService(sc, getIdentityProvider());
			Long orgId = getSessionOrgId();
			for (Long workflowID : workflowIDs) {
				Workflow workflow = getWorkflow(workflowID, sc, conn);
				if (workflow.getUserCreated() && workflow.getDeleteWhenProc())
					workflowService.markDeleted(workflowID, orgId, conn);
			}
		}
	}

	private final Map<String, Object> getSignatureAnnotations(Long workflowId, RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		// check workflow ID for null
		Objects.requireNonNull(workflowId, "Workflow ID must not be null.");

		// check permission
		requireRight("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", serviceContext, connection);

		// setup result map
		Map<String, Object> resultMap;

		// get all annotation options for given workflow ID
		WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(serviceContext, getIdentityProvider());
		// The workflow ID goes in the second slot of getByAnyId. With no options the map has no
		// "annotationOptions" key at all, rather than an empty list.
		List<WfPfAnnotOptions> options = wfPfAnnotOptionsDao.getByAnyId((Long) null, workflowId, (Long) null, connection);

		// if option list is empty, return empty map
		if(options.isEmpty()) {
			return new HashMap<>();
		}

		// otherwise, setup result map and put options in
		resultMap = new HashMap<>();
		resultMap.put("annotationOptions", options);

		// return result map
		return resultMap;
	}

	private final Map<String, Object> getAnnotationOptions(Long workflowId, Long actionId, RequestContext serviceContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		// check workflow ID for null
		Objects.requireNonNull(workflowId, "Workflow ID must not be null.");
		// check action ID for null
		Objects.requireNonNull(actionId, "Action ID must not be null.");

		// check permission
		requireRight("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", serviceContext, connection);

		// setup result map
		Map<String, Object> resultMap;

		// get all annotation options for given workflow ID
		WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(serviceContext, getIdentityProvider());
		List<WfPfAnnotOptions> options = wfPfAnnotOptionsDao.getByAnyId((Long) null, workflowId, (Long) null, connection);
		// filter for signature annotation ID
		options = options.stream()
				.filter(it -> it.getSigAnnotationID().equals(actionId))
				.collect(Collectors.toList());

		// if option list is empty, meaning the annotation has no settings set for the workflow,
		// return signature annotation instance
		if(options.isEmpty()) {

			// find annotation with given ID
			SigAnnotationDao sigAnnotationDao = new SigAnnotationDao(serviceContext, getIdentityProvider());
			SigAnnotation sigAnnotation = sigAnnotationDao.findById(actionId, connection);

			// if annotation is null, throw 404
			if(sigAnnotation == null) {
				// 404 only when there are neither workflow options nor the annotation itself.
				throw new RestException("Cannot find signature annotation with ID '" + actionId + "'.",
						404);
			}

			// otherwise, setup result map and put annotation values into it
			resultMap = new HashMap<>();
			resultMap.put("showname", sigAnnotation.getShowName());
			resultMap.put("showdate", sigAnnotation.getShowDate());
			resultMap.put("showreason", sigAnnotation.getShowReason());
			resultMap.put("reason", sigAnnotation.getReason());

			// return result map
			return resultMap;
		}

		// if there is more than one entry, throw an exception
		if(options.size() > 1) {
			// More than one stored entry for the pair is also reported as 404, so clients cannot
			// tell it apart from a missing annotation.
			throw new RestException("Expected to find one entry of annotation options for workflow ID '" + workflowId
					+ "' and action ID '" + actionId + "', but found " + options.size() + ".",
					404);
		}

		// otherwise, setup result map and put options in
		resultMap = new HashMap<>();
		resultMap.put("showname", options.get(0).getShowName());
		resultMap.put("showdate", options.get(0).getShowDate());
		resultMap.put("showreason", options.get(0).getShowReason());
		resultMap.put("reason", options.get(0).getReason());

		// return result map
		return resultMap;
	}

	private final Map<String, Object> getWorkflowDetails(Long id, RequestContext sc, Connection conn) throws SQLException, SecSignerException, SecResultException {
		// get workflow template
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails", sc, conn);

		Workflow workflow = getWorkflow(id, sc, conn);
		return workflowToMap(workflow, false, sc, conn);
	}

	/**
	 * Generate the list of the workflow templates of the user's organization, or, if the parameter
	 * 'portfoliostatus' is given, the list of templates with portfolios in that status.
	 */
	private final Map<String, Object> getWorkflowList(RequestContext sc, Connection conn) throws SecResultException, SQLException, SecSignerException {
		// get service
		if (hasParameter("portfoliostatus")) {
			// When portfoliostatus is given, a different right is required and only templates
			// having portfolios in that status are returned. A non-numeric or empty value throws
			// NumberFormatException from Integer.parseInt.
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", sc, conn);

			int portfolioStatus = Integer.parseInt(getFirstParamValue("portfoliostatus"));
			return getPortfoliosByStatus(portfolioStatus, getSessionOrgId(), sc, conn);
		} else {
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList", sc, conn);
		}

		// search pattern for the organization's templates, without user created ones
		Workflow searchPattern = new Workflow();
		// Lists only the organization's templates, excluding user-created ones and those marked
		// delete-when-processed.
		searchPattern.setUserCreated(Boolean.FALSE);
		searchPattern.setDeleteWhenProc(Boolean.FALSE);
		searchPattern.setOrgId(getSessionOrgId());

		// get service for workflows
		WorkflowService workflowRF = new WorkflowService(sc, getIdentityProvider());

		// search for all workflow (templates), using the previously configured search pattern and store result
		List<Workflow> workflows = workflowRF.findByExample(searchPattern, conn);

		Map<String, Object> resultMap = new HashMap<>();
		for (Workflow workflow : workflows) {
			// Entries are keyed by template ID as a string, e.g. "42".
			resultMap.put(workflow.getId().toString(), workflowToMap(workflow, true, sc, conn));
		}

		return resultMap;
	}

	/**
	 * The caller passes the session organization ID as workflowId, and it is used as an
	 * organization ID in both search patterns.
	 */
	private final Map<String, Object> getPortfoliosByStatus(int portfolioStatus,
															Long workflowId, RequestContext sc, Connection conn) throws SecResultException, SQLException, SecSignerException {
		// get list of all workflow portfolios according to the given portfolio status
		Integer workflPfStatusId = portfolioStatus;
		// states as list (IN)
		WorkflPortfolio tmpStateCondition = new WorkflPortfolio();
		tmpStateCondition.setWorkflowId(1L);

		// now create search pattern for the real workflow portfolios
		WorkflPortfolio portfolioSearchPattern = new WorkflPortfolio();
		portfolioSearchPattern.setWorkflPfStatusId(workflPfStatusId);
		portfolioSearchPattern.setOrgId(workflowId);
		portfolioSearchPattern.remove(tmpStateCondition);
		// The portfolio pattern becomes a nested select: templates match when their workflowId is
		// among those of portfolios with this status in this organization.
		portfolioSearchPattern.setTableNameForNestedSelect("WorkflPortfolio");

		// get workflows from database
		Workflow searchPattern = new Workflow();
		searchPattern.setUserCreated(Boolean.FALSE);
		searchPattern.setDeleteWhenProc(Boolean.FALSE);
		searchPattern.setOrgId(workflowId);
		try {
			// 12 is the IN condition of the search pattern
			searchPattern.addCondition("workflowId", 12, portfolioSearchPattern);
		} catch (DatabaseException e) {
			throw new RestException("Cannot set QBEPattern.IN in workflow pattern: " + e.getMessage(), e);
		}
		WorkflowService workflowService = new WorkflowService(sc, getIdentityProvider());
		List<Workflow> workflows = workflowService.findByExample(searchPattern, conn);

		// put workflows in the Map and return it
		Map<String, Object> resultMap = new HashMap<>();
		for (Workflow workflow : workflows) {
			Map<String, Object> details = workflowToMap(workflow, true, sc, conn);
			// The requested status is echoed into every entry, because the template details
			// themselves do not carry it.
			details.put("workflpfstatusid", workflPfStatusId);
			resultMap.put(workflow.getId().toString(), details);
		}

		return resultMap;
	}

	@Override
	public StringBuilder createHtml() {
		// This resource answers with data maps only and produces no HTML.
		return null;
	}
}
