package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import welroren.bo.EMailGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Base for signature-portal endpoints that handle workflow portfolios: external signer sessions,
 * document access checks, the portfolio lock and building a workflow from request parameters.
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

    /**
     * Getter names kept as plain strings so other code can look them up by name; changing a name
     * here changes which getter that code finds.
     */
    private static final String[] workflowGetterNames = new String[] {"getProcessed", "getProcessedBy", "getModifiedBy"
            , "getWorkflowStepSigner", "isWorkflowStep", "getWorkflowStep", "getPrevStep", "getNextStep"
            , "getWorkflStepAccess", "getWorkflSigApproval", "getWorkflPfSigApprov", "getDefaultWorkflPfStep"
            , "getUploadNote", "getChildrenAsList"};

    private static final String[] signerGetterNames = new String[] {"getWflPfStepSignerRef", "getWorkflowStepId"
            , "getExtSignerSecret", "getSignerId", "getInformSignerToSign", "getInformSignerAtEnd"};

    /**
     * Step types used when no other types are given; the same two numbers, 6 and 7, are used below
     * as the unlocked and locked portfolio states.
     */
    protected static final int[] DEFAULT_STEP_TYPES =
            new int[] {6, 7};

    @Override
    public boolean hasLoggedInUser() {
        if (session == null) {
            return false;
        }
        // An external session counts as logged in even though no user logged in with a password;
        // only the secret identifies it.
        if (ServerSession.isExternalSession(session)) {
            return true;
        }
        return session.isLoggedIn();
    }

    /**
     * Returns the external secret, given either as a parameter name in a known secret format
     * or as value of the parameter 'ExternSecret'.
     */
    protected String findExternSecret() {
        // A secret can arrive as a bare parameter name, so every parameter name is checked before
        // falling back to the named value. The first matching name wins, so a request carrying two
        // secret-like names is resolved by parameter order.
        for (String paramName : requestContext.getParamNames()) {
            if (ExternalSession.isCurrentSecretFormat(paramName) || paramName.startsWith("V3_") || paramName.startsWith("V2_")) {
                return paramName;
            }
        }
        return getStringParam("ExternSecret");
    }

    /**
     * Binds the request to an external signer session for the secret in the request. Does nothing
     * when there is no secret. Fails with 409 when a normal user session is active, and with 404
     * when the secret matches no signer or ticket.
     */
    protected void processExternSignature(RequestContext requestContext, Connection c) throws RestException, SQLException, ServiceException {
        String externSecret = findExternSecret();
        if (externSecret == null) {
            return;
        }
        if (session != null) {
            if (session instanceof ExternalSession) {
                ExternalSession externSession = (ExternalSession) session;
                // The same secret as the current session means the session is reused and nothing
                // is loaded again. For a converted step signer the signer is checked again on each
                // request.
                if (externSession.getSecret().equals(externSecret)) {
                    if (externSession instanceof StepSignerSession) {
                        StepSignerSession stepSignerSession = (StepSignerSession) externSession;
                        if (stepSignerSession.isConverted()) {
                            checkSignerCanSign(externSession);
                        }
                    }
                    return;
                } else {
                    // Logged in with a different external session.
                    session = null;
                }
            } else {
                throw new RestException("You must logout first to process the external signature request", 409,
                        getSessionDescription());
            }
        }
        Long portfolioId, stepId;
        // V5 secrets carry no portfolio or step, so the method returns at the null check below
        // without creating a session.
        if (externSecret.startsWith("V5_")) {
            portfolioId = null;
            stepId = null;
        } else if (externSecret.startsWith("V4_")) {
            // Drops the three-character "V4_" prefix, so "V4_abc" is looked up as "abc".
            String secret = externSecret.substring(3);
            WflPfStepSigner signer = new WorkflowPfStepSignerDao(requestContext, getMandator()).findBySecret(secret, c);
            if (signer != null) {
                portfolioId = signer.getPortfolioId();
                stepId = signer.getStepId();
            } else {
                throw new RestException("Could not find signer for secret '" + externSecret + "'", 404);
            }
        } else {
            // Older formats carry portfolio and step IDs inside the ticket itself; an empty map
            // means it could not be decoded.
            Map<String, Object> params = ExternalSession.decodeTicket(externSecret);
            if (params.isEmpty()) {
                throw new RestException("Could not find resource '" + externSecret + "'", 404);
            }
            // The casts require the decoded ticket to hold Long values; any other type fails with
            // a ClassCastException.
            portfolioId = (Long) params.get("portfolioId");
            stepId = (Long) params.get("workflowStepId");
        }
        if (portfolioId == null) {
            return;
        }
        if (session == null) {
            ExternalSession externalSession = (ExternalSession) createSession(null, externSecret, 6, true);
            // Secrets in an older format do not name the signer directly, so the signer is found
            // by matching the session's email address against the step's external signers.
            if (!externalSession.hasCurrentSecretFormat()) {
                WorkflPfStep step = getPortfolioStep(stepId, requestContext, c);
                externalSession.bindWorkflowStep(step);
                List<WflPfStepSigner> signers = getStepSigners(step, portfolioId, requestContext, c);

                // Matching is case-insensitive on either the external signer email or the signer
                // email. Later matches replace earlier ones in the session, except that the loop
                // stops at the first signer that has already signed, so that signer stays bound.
                for (WflPfStepSigner signer : signers) {
                    if (SignerTypeChecks.isExternalSigner(signer) &&
                            (StringUtil.equalsIgnoreCaseNullSafe(signer.getExtSignerEmail(), externalSession.getEmailAddress()) ||
                                    StringUtil.equalsIgnoreCaseNullSafe(signer.getEmailAddress(), externalSession.getEmailAddress()))) {
                        externalSession.bindSigner(signer);
                        if (signer.hasSigned()) {
                            break;
                        }
                    }
                }

                externalSession.setExternalUser(
                        new ExternalUserDao(requestContext, getMandator()).findUser(externalSession.getEmailAddress(),
                                externalSession.getOrgId(), c));
            } else {
                externalSession.loadSigner(requestContext, c);
            }
            // Fails the request before the new session is stored, so a session with no signer or
            // an inactive signer is never kept.
            checkSignerCanSign(externalSession);
            session = externalSession;
        }
        // Runs for both new and reused-with-new-secret sessions; a portfolio or step deleted since
        // the link was issued gives 404.
        checkPortfolioAndStep(portfolioId, stepId, requestContext, c);
    }

    /**
     * Returns 500 when no signer could be bound, and also when the signer's active flag is not
     * true.
     */
    private static void checkSignerCanSign(ExternalSession externSession) throws RestException {
        if (externSession.getSigner() == null) {
            throw new RestException("Did not find email address of signer or external signer for workflow step with ID "
                    + externSession.getWorkflowStepId() + ".", 500);
        }
        if (SoapUtils.isNotTrue(externSession.getSigner().getActive())) {
            throw new RestException("The signer '" + externSession.getSigner().getEmailAddress()
                    + "' is not active and not allowed to sign the request.", 500);
        }
    }


    /**
     * Only checks that the portfolio and step still exist; it gives 404 for either one that is
     * gone and does not return them.
     */
    private final void checkPortfolioAndStep(Long aPortfolioId, Long aStepId, RequestContext requestContext, Connection c) throws RestException {
        WorkflPortfolio portfolio;
        try {
            portfolio = getPortfolioWithFlag(aPortfolioId, false, requestContext, c);
        } catch (SQLException e) {
            throw serverErrorWithCause("Cannot get the portfolio", e);
        }
        if (portfolio == null) {
            throw new RestException("The portfolio does not exist any longer.", 404);
        }
        WorkflPfStep step;
        try {
            step = getPortfolioStep(aStepId, requestContext, c);
        } catch (SQLException e) {
            throw serverErrorWithCause("Cannot get the workflow step", e);
        }
        if (step == null) {
            throw new RestException("The workflow portfolio step does not exist any longer.", 404);
        }
    }

    /**
     * Rejects a request whose document, revision document, signature process or portfolio
     * parameters point to a portfolio other than the one bound to the external session. Sessions
     * that are not external pass without any check here.
     */
    protected void checkDocumentAccess(RequestContext requestContext, Connection c) throws RestException, ServiceException, SQLException {
        if (session == null) {
            throw new RestException("Cannot access workflow document for portfolio from " + getSessionDescription()
                    + " in extern signature portal session. No session.", 401);
        } else if (session instanceof ExternalSession) {
            ExternalSession externSession = (ExternalSession) session;
            // Sessions of type 10 may cover several portfolios, so each document only has to
            // belong to a portfolio this session has already processed.
            if (externSession.getSessionType() == 10) {
                String spName = getStringParam("SPWorkflowDocument");
                if (spName != null) {
                    // The parameter may list several IDs separated by commas, for example "12,15";
                    // every listed document must pass, and one failure rejects the whole request.
                    Long[] docIds = ArrayUtils.toLongArray(StringUtil.splitOnChar(spName, ','));
                    for (Long docId : docIds) {
                        if (!externSession.isPortfolioProcessed(
                                getWorkflowDocument(docId, false, requestContext, c).getPortfolioId())) {
                            throw new RestException("Cannot access workflow document for portfolio from " + getSessionDescription()
                                    + " in extern signature portal session. Portfolio does not belong to gthis session.",
                                    403);
                        }
                    }
                }
            } else {
                // Single-portfolio sessions first confirm that their own portfolio and step still
                // exist.
                checkPortfolioAndStep(externSession.getPortfolioId(), externSession.getWorkflowStepId(), requestContext, c);
                String spName = getStringParam("SPWorkflowDocument");
                if (spName != null) {
                    Long[] docIds = ArrayUtils.toLongArray(StringUtil.splitOnChar(spName, ','));
                    for (Long docId : docIds) {
                        if (!getWorkflowDocument(docId, false, requestContext, c).getPortfolioId()
                                .equals(externSession.getPortfolioId())) {
                            throw new RestException("Cannot access workflow document for portfolio from " + getSessionDescription()
                                    + " in extern signature portal session. Portfolio ID is different.",
                                    403);
                        }
                    }
                }
                String annotSpName = getStringParam("SPRevisionDocument");
                if (annotSpName != null) {
                    Long[] docIds = ArrayUtils.toLongArray(StringUtil.splitOnChar(annotSpName, ','));
                    for (Long docId : docIds) {
                        if (!new RevsnDocDao(requestContext, getMandator()).getRevisionDoc(docId, false, c).getPortfolioId()
                                .equals(externSession.getPortfolioId())) {
                            throw new RestException("Cannot access workflow document for portfolio from " + getSessionDescription()
                                    + " in extern signature portal session. Portfolio ID is different.",
                                    403);
                        }
                    }
                }
                String procName = getStringParam("SignatureProcess");
                if (procName != null) {
                    // A signature process with no portfolio gives a null ID and is rejected with
                    // 403.
                    Long portId = getSignatureProcessDao().findByNameAndOrgId(procName, getOrgId2()).getPortfolioId();
                    if (portId == null || !portId.equals(externSession.getPortfolioId())) {
                        throw new RestException("Cannot access portfolio from " + getSessionDescription()
                                + " in extern signature portal session. Portfolio ID is different.", 403);
                    }
                } else {
                    // SPPortfolio takes precedence over Portfolio when both are given.
                    String secret = getStringParam("SPPortfolio");
                    if (secret == null) {
                        secret = getStringParam("Portfolio");
                    }
                    // No portfolio parameter, or one equal to the session secret, needs no further
                    // check.
                    if (StringUtil.isNullOrEmpty(secret) || externSession.getSecret().equals(secret)) {
                        return;
                    }
                    // SPPortfolio may be the secret or the portfolio ID.
                    if (!hasDataRights(new String[] {"WfPfAnnotOptions"})) {
                        Long portfId = null;
                        try {
                            // A value that is not a number leaves portfId null and ends in 403
                            // instead of a parse error.
                            portfId = Long.valueOf(secret);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        if (portfId == null || !portfId.equals(externSession.getPortfolioId())) {
                            throw new RestException("Cannot access portfolio from " + getSessionDescription()
                                    + " in extern signature portal session. Portfolio ID is different.",
                                    403);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the running step as the portfolio's current step, then takes or renews the lock. With
     * no running step only the lock is taken, with a null step ID.
     */
    protected void updatePortfolioStep(WorkflPortfolio portfolio, WorkflPfStep runningStep, RequestContext requestContext, Connection c)
            throws RestException, ServiceException, SQLException {
        if (WorkflPortfolioJob.isNewState(portfolio)) {
            // Do not lock a portfolio in NEW state.
            return;
        }
        Long runningStepId = null;
        if (runningStep != null) {
            WorkflPortfolio set = new WorkflPortfolio();
            set.setCurrentWorkflStepId(runningStep.getId());
            WorkflPortfolio where = new WorkflPortfolio();
            where.setId(portfolio.getId());
            WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, getMandator());
            try {
                long updated = portfolioJob.updatePortfolios(set, where, c);
                // The update is keyed on the portfolio ID, so more than one changed row means the
                // data is inconsistent and the request fails.
                if (updated > 1L) {
                    throw serverError("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '"
                            + portfolio.getId() + "'. Must be exactly one!");
                }
            } catch (DatabaseException ex) {
                throw serverErrorWithCause("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
            }
            runningStepId = runningStep.getId();
        }
        lockPortfolio(portfolio, runningStepId, requestContext, c);
    }

    /**
     * Moves the portfolio from state 6 to state 7 and records who holds the lock. The update
     * matches only rows still in state 6, so when two requests race, only one of them changes the
     * row.
     */
    protected void lockPortfolio(WorkflPortfolio portfolio, Long stepId, RequestContext requestContext, Connection c)
            throws RestException, ServiceException, SQLException {
        // The access check runs before the NEW and finished shortcuts, so those portfolios are
        // still checked even though they are not locked.
        checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio", true, true,
                requestContext, c);
        if (WorkflPortfolioJob.isNewState(portfolio)) {
            // Do not lock a portfolio in NEW state.
            return;
        }
        if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState().intValue())) {
            // Do not lock a finished portfolio.
            return;
        }
        checkPortfolioStateAllowed(portfolio, 6, 7);

        Long lockedBy;
        // External signers lock under the ID their session supplies, not under a user account.
        if (session instanceof ExternalSession) {
            lockedBy = ((ExternalSession) session).getLockedBy();
        } else {
            lockedBy = getSessionUserId();
        }
        Long portfolioId = portfolio.getId();
        Date now = new Date();
        // Renewing an existing lock is allowed only for the same holder; a null holder or a
        // different holder gives 500.
        if (WorkflPortfolioJob.isCompletedState(portfolio)) {
            Logger.logTrace("Check and update locked portfolio with ID '" + portfolioId + "'.");
            if (lockedBy == null || !lockedBy.equals(portfolio.getLockedBy())) {
                throw new RestException("The locked portfolio with ID '" + portfolio.getId()
                        + "' was locked by another user. Cannot check and update the lock on portfolio.",
                        500);
            }
        } else {
            Logger.logTrace("Lock portfolio with ID '" + portfolioId + "'.");
        }
        WorkflPortfolio set = new WorkflPortfolio();
        set.setWorkflPfStatusId(Integer.valueOf(7));
        set.setDateModified(now);
        set.setDateLocked(now);
        set.setModifiedBy(lockedBy);
        set.setLockedBy(lockedBy);
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolioId);
        where.setWorkflPfStatusId(Integer.valueOf(6));
        WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, getMandator());
        try {
            long updated = portfolioJob.updatePortfolios(set, where, c);
            if (updated > 1L) {
                throw serverError("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (DatabaseException ex) {
            throw serverErrorWithCause("Cannot update portfolio with ID '" + portfolioId + "'", ex);
        }
        // Kept in the session so the lock holder, portfolio and step are known in later requests;
        // unlockPortfolio removes it.
        session.putAttribute("signaturePortalPortfolioLock", new PortfolioLockState(lockedBy, portfolioId, stepId));
    }

    /**
     * Checks access, clears the lock in the database and then drops the lock state from the
     * session.
     */
    protected void unlockPortfolio(WorkflPortfolio portfolio, Long stepId, boolean updateWflStep, RequestContext requestContext, Connection c)
            throws RestException, ServiceException, SQLException {
        checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio", true, true,
                requestContext, c);
        clearPortfolioLock(portfolio, updateWflStep, requestContext, c);
        session.removeAttribute("signaturePortalPortfolioLock");
    }

    /**
     * Moves the portfolio from state 7 back to 6. Only rows in state 7 match, so a portfolio that
     * is not locked is left as it is without an error.
     */
    protected void clearPortfolioLock(WorkflPortfolio portfolio, boolean updateWflStep, RequestContext requestContext, Connection c)
            throws RestException, ServiceException, SQLException {
        if (WorkflPortfolioJob.isNewState(portfolio)) {
            // Do not unlock a portfolio in NEW state.
            return;
        }
        if (updateWflStep) {
            // The state check runs only when the caller asks to update the workflow step;
            // otherwise any state except NEW is unlocked.
            checkPortfolioStateAllowed(portfolio, 6, 7);
        }
        Long portfolioId = portfolio.getId();
        Logger.logTrace("Unlock portfolio with ID '" + portfolioId + "'.");
        WorkflPortfolio set = new WorkflPortfolio();
        set.setWorkflPfStatusId(Integer.valueOf(6));
        set.setDateModified(new Date());
        if (session instanceof ExternalSession) {
            set.setModifiedBy(((ExternalSession) session).getLockedBy());
        } else {
            set.setModifiedBy(getSessionUserId());
        }

        // DateLocked and LockedBy are listed so that they are reset as well.
        set.setModifiedFields(new String[] {"DateLocked", "LockedBy"});
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolioId);
        where.setWorkflPfStatusId(Integer.valueOf(7));
        WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, getMandator());
        try {
            long updated = portfolioJob.updatePortfolios(set, where, c);
            if (updated > 1L) {
                throw serverError("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (DatabaseException ex) {
            throw serverErrorWithCause("Cannot update portfolio with ID '" + portfolioId + "'", ex);
        }
    }


    /**
     * Builds a Workflow from request parameters, usually accepting two alternative parameter names
     * for each field. On create, every field left unset is listed in missingFields, including
     * optional ones.
     */
    protected Workflow buildWorkflow(boolean create, boolean fromWorkflowStarter, RequestContext requestContext, Connection c)
            throws RestException, ServiceException, SQLException, LengthLimitException, DatabaseException {
        List<String> missingFields = new ArrayList<>();
        Workflow workflow;
        WorkflowConf workflowConf = loadWorkflowConf(getOrgId2(), requestContext, c);
        if (create) {
            workflow = new Workflow();
            workflow.setOrgId(getOrgId2());
            // A new workflow starts at version 0.
            workflow.setVersion(Long.valueOf(0));
            workflow.setModifiedBy(getSessionUserId());
            workflow.setModifiedDate(new Date());
        } else {
            workflow = WorkflowService.createWorkflow(getSessionUserId(), getOrgId2());
        }
        workflow.setWorkflowName(getParamValue(new String[] {"shortname", "workflowname"}));
        WorkflowContext context = null;
        String ctxId = getParamValue(new String[] {"contextid", "contextId"});
        String contextName = getParamValue(new String[] {"contextname"});
        Long contextId = null;
        // An explicit context ID takes precedence over the context name.
        if (ctxId != null) {
            contextId = parseId(ctxId);
        } else if (StringUtil.isNotEmpty(contextName)) {
            context = findContextByName(contextName, requestContext, c);
            if (context == null) {
                throw new RestException("Could not find a context with name '" + contextName + "'.", 400);
            }
            contextId = context.getId();
        }

        if (contextId != null) {
            workflow.setWorkflowContextId(contextId);
            // The workflow name comes from the context found by ID, or from the name that was
            // given. A preset found later overwrites it.
            if (StringUtil.isNullOrEmpty(contextName)) {
                context = findContextById(contextId, requestContext, c);
                if (context == null) {
                    throw new RestException("Could not find a context with ID '" + contextId + "'.", 400);
                }
                workflow.setName(context.getName());
            } else {
                workflow.setName(contextName);
            }
        } else {
            missingFields.add("workflowContextId");
            missingFields.add("workflowContxtName");
        }
        String contextIndex = getParamValue(new String[] {"wrkflcontextindex"});
        if (!StringUtil.isNullOrEmpty(contextIndex)) {
            // context stays null when a context ID was given together with a context name, or when
            // no context was given at all; an index passed in either case fails with a
            // NullPointerException.
            context.setContextIndex(Long.valueOf(contextIndex));
        }
        // An email group is read only when no context was given.
        if (contextId == null) {
            String groupIdStr = getParamValue(new String[] {"emailgroup", "emailgroupid"});
            String groupName = getParamValue(new String[] {"emailgroupname"});
            Long emailGroupId = null;
            if (groupIdStr != null) {
                emailGroupId = parseId(groupIdStr);
                // The lookup result is not used; the call only makes the lookup run for this ID
                // and organisation before the ID is stored.
                new EMailGroupDao(requestContext, getMandator()).getByIdAndOrg(emailGroupId, getOrgId2(), c);
            } else if (StringUtil.isNotEmpty(groupName)) {
                EMailGroup group =
                        new EMailGroupDao(requestContext, getMandator()).findByShortName(groupName, getOrgId2(), c);
                if (group == null) {
                    throw new RestException("Could not find an email group with name '" + groupName + "'.", 400);
                }
                emailGroupId = group.getId();
            }
            if (emailGroupId != null) {
                workflow.setEmailGroupId(emailGroupId);

            } else {
                missingFields.add("emailGroupId");
            }
        }
        Long presetId = getPresetId(requestContext, c);
        if (presetId != null) {
            WorkflowPreset preset = findPresetById(presetId, requestContext, c);
            if (preset == null) {
                throw new RestException("Could not find a preset with ID '" + presetId + "'.", 400);
            }
            workflow.setWorkflowPresetId(preset.getId());
            workflow.setWflPresetDirectSig(preset.getDirectSignature());
            workflow.setName(preset.getName());
        } else {
            missingFields.add("workflowPresetId");
            missingFields.add("wflPresetDirectSig");
            missingFields.add("workflowPresetName");
        }

        String tmpStr = getParamValue(new String[] {"isordered", "signerareordered"});
        if (tmpStr == null) {
            // Without an explicit value, the signer order defaults to the organisation's
            // allow-initials setting.
            workflow.setSignersOrdered(loadWorkflowConf(getOrgId2(), requestContext, c).getAllowInitials());
        } else {
            workflow.setSignersOrdered(Boolean.valueOf(tmpStr));
        }
        tmpStr = getParamValue(new String[] {"pdfonly"});
        if (tmpStr == null) {
            workflow.setPdfOnly(loadWorkflowConf(getOrgId2(), requestContext, c).getPdfOnly());
        } else {
            workflow.setPdfOnly(Boolean.valueOf(tmpStr));
        }

        String description = getParamValue(new String[] {"description"});
        if (StringUtil.isNullOrEmpty(description)) {
            // Optional field
            missingFields.add("description");
        } else {
            workflow.setDescription(description);
        }
        String note = getParamValue(new String[] {"note"});
        if (StringUtil.isNullOrEmpty(note)) {
            // Optional field
            missingFields.add("note");
        } else {
            workflow.setNote(note);
        }
        // A missing or empty value parses to false.
        workflow.setNoteEditable(Boolean.valueOf(getParamValue(new String[] {"noteedit"})));

        String department = getParamValue(new String[] {"department"});
        if (StringUtil.isNullOrEmpty(department)) {
            // Optional field
            missingFields.add("department");
        } else {
            workflow.setDepartment(department);
        }
        workflow.setDepartmentEditable(Boolean.valueOf(getParamValue(new String[] {"departmentedit"})));
        Boolean useWorkflowSetting = getBooleanParam(new String[] {"useworkflowsetting__seal"});
        Boolean sealAtEnd = getBooleanParam(new String[] {"sealdocsatend"});
        // A use-workflow-setting flag of false discards the explicit seal value, so the workflow
        // keeps its configured default.
        if (Boolean.FALSE.equals(useWorkflowSetting)) {
            sealAtEnd = null;
        }
        if (hasParameter("sealdocsatend") && sealAtEnd != null) {
            // A session with a PIN counts as an API session and needs the API override setting.
            // Other sessions need the starter override setting unless the call comes from the
            // workflow starter itself.
            if (session.hasPin()) {
                if (!workflowConf.getBooleanSetting("signature_portal_api_overrides_seal_config")) {
                    throw new RestException("Cannot set value 'sealdocsatend' in API session."
                            + " This must be allowed in the workflow config.", 489);
                }
            } else if (!fromWorkflowStarter && !workflowConf.getBooleanSetting("workflow_starter_overrides_seal_config")) {
                throw new RestException("Cannot set value 'sealdocsatend' by workflow starter."
                        + " This must be allowed in the workflow config.", 489);
            }
            workflow.setSealDocsAtEnd(sealAtEnd);
        } else {
            missingFields.add("SealDocsAtEnd");
        }
        sealAtEnd = getBooleanParam(new String[] {"sealprotclatend"});
        if (Boolean.FALSE.equals(useWorkflowSetting)) {
            sealAtEnd = null;
        }
        if (hasParameter("sealprotclatend") && sealAtEnd != null) {
            if (session.hasPin()) {
                if (!workflowConf.getBooleanSetting("signature_portal_api_overrides_seal_config")) {
                    throw new RestException("Cannot set value 'sealprotclatend' in API session."
                            + " This must be allowed in the workflow config.", 489);
                }
            } else if (!fromWorkflowStarter && !workflowConf.getBooleanSetting("workflow_starter_overrides_seal_config")) {
                throw new RestException("Cannot set value 'sealprotclatend' by workflow starter."
                        + " This must be allowed in the workflow config.", 489);
            }
            workflow.setSealProtclAtEnd(sealAtEnd);
        } else {
            missingFields.add("SealProtclAtEnd");
        }
        useWorkflowSetting = getBooleanParam(new String[] {"useworkflowsetting__wflstarter"});
        // The variable named for sealing is reused here for the "inform workflow starter at end"
        // flag.
        sealAtEnd = getBooleanParam(new String[] {"informwlfstrtatend"});
        if (Boolean.FALSE.equals(useWorkflowSetting)) {
            sealAtEnd = null;
        }
        if (hasParameter("informwlfstrtatend") && sealAtEnd != null) {
            if (session.hasPin()) {
                if (!workflowConf.getBooleanSetting("signature_portal_api_overrides_wrflstarter_mail_config")) {
                    throw new RestException("Cannot set value 'informwlfstrtatend' in API session."
                            + " This must be allowed in the workflow config.", 489);
                }
            } else if (!fromWorkflowStarter
                    && !workflowConf.getBooleanSetting("workflow_starter_overrides_wrflstarter_mail_config")) {
                throw new RestException("Cannot set value 'informwlfstrtatend' by workflow starter."
                        + " This must be allowed in the workflow config.", 489);
            }
            workflow.setInformWlfStrtAtEnd(sealAtEnd);
        } else {
            missingFields.add("InformWlfStrtAtEnd");
        }

        workflow.setSigPosBySigner(Boolean.valueOf(Boolean.parseBoolean(getParamValue(new String[] {"sigposbysigner"}))));
        workflow.setSigPosByWorkflUser(Boolean.valueOf(Boolean.parseBoolean(getParamValue(new String[] {"sigposbyworkfluser"}))));

        String numStr = getParamValue(new String[] {"minnumofdocs"});
        if (!StringUtil.isNullOrEmpty(numStr)) {
            try {
                // A value that is not a number is reported as a parameter error for this field,
                // not as a server error.
                workflow.setMinNumOfDocs(Integer.valueOf(numStr));
            } catch (Exception e) {
                throw parameterErrorWithCause("minnumofdocs", e);
            }
        } else {
            missingFields.add("minnumofdocs");
        }
        numStr = getParamValue(new String[] {"maxnumofdocs"});
        if (!StringUtil.isNullOrEmpty(numStr)) {
            try {
                workflow.setMaxNumOfDocs(Integer.valueOf(numStr));
            } catch (Exception e) {
                throw parameterErrorWithCause("maxnumofdocs", e);
            }
        } else {
            missingFields.add("maxnumofdocs");
        }
        // Only checks whether the address is present; the address itself is not stored on the
        // workflow here.
        if (StringUtil.isNullOrEmpty(getParamValue(new String[] {"mailinboxaddress"}))) {
            // Optional field
            missingFields.add("mailinboxaddress");
        }
        if (hasParameter("permalinkconf")) {
            Map<String, Object> params = getParams();
            Map<String, Object> plParams = MapHelper.getValue(params, new String[] {"permalinkconf"});
            MailBatch pl = TransferObject.fromMap(plParams, new MailBatch());
            // The permalink configuration is added to the request's cache, and only its batch ID
            // is kept on the workflow.
            requestContext.getPermalinkCache().add(pl);
            workflow.setPermalinkConfId(pl.getBatchId());
        } else {
            missingFields.add("permalinkconfid");
        }
        // missingFields is attached only when creating, so updates leave that property unchanged.
        if (create && !missingFields.isEmpty()) {
            workflow.setMissingFields(missingFields.toArray(new String[0]));
        }
        return workflow;
    }

    /**
     * Stores notification closures for a workflow, one row for each email address. clearClosures
     * first deletes the existing rows; a null list then leaves the workflow with none.
     */
    protected void saveWorkflowClosures(Long workflowId, List<Map<String, Object>> closures, boolean clearClosures,
            RequestContext requestContext, Connection c)
            throws ServiceException, SQLException, RestException {
        if (workflowId == null) {
            throw new RestException("Cannot insert or update workflow closures. Workflow ID is null.",
                    400);
        }
        Logger.logTrace("Insert or update workflow closures for workflow with ID '" + workflowId + "'");
        WorkflClosureDao closureDao = new WorkflClosureDao(requestContext, getMandator());
        if (clearClosures) {
            closureDao.deleteByWorkflowId(workflowId, c);
        }

        if (closures == null) {
            return;
        }
        for (Map<String, Object> xClosure : closures) {
            // Several addresses separated by semicolons, such as "a@x;b@y", create one closure
            // each with the same subject, sender, text and flags.
            String[] emails = StringUtil.splitOnChar(MapHelper.getValue(xClosure, new String[] {"emailaddress"}), ';');
            if (emails == null) {
                continue;
            }
            for (String email : emails) {
                // Empty entries, such as the one produced by a trailing semicolon, are skipped.
                if (!StringUtil.isNullOrEmpty(email)) {
                    email = email.trim();
                    String mailSubject = StringUtil.nonNullOrEmpty(MapHelper.getValue(xClosure, new String[] {"mailsubject"}));
                    String mailFrom = StringUtil.nonNullOrEmpty(MapHelper.getValue(xClosure, new String[] {"mailsender"}));
                    String mailText = StringUtil.nonNullOrEmpty(MapHelper.getValue(xClosure, new String[] {"mailtext"}));
                    WorkflClosure closure = new WorkflClosure();
                    closure.setWorkflowId(workflowId);
                    closure.setEmailAddress(email);
                    closure.setMailSubject(mailSubject);
                    closure.setMailSender(mailFrom);
                    closure.setMailText(mailText);
                    closure.setSendWhenRejected(getBooleanFlag("sendwhenrejected", xClosure));
                    closure.setSendWhenError(getBooleanFlag("sendwhenerror", xClosure));
                    closure.setSendDoc(getBooleanFlag("senddoc", xClosure));
                    closure.setSendSignedDoc(getBooleanFlag("sendsigneddoc", xClosure));
                    closure.setSendReport(getBooleanFlag("sendreport", xClosure));
                    closure.setSendPubProtocol(getBooleanFlag("sendpubprotocol", xClosure));
                    closure.setSendCompltProtocol(getBooleanFlag("sendcompltprotocol", xClosure));
                    try {
                        closureDao.insertClosure(closure, c);
                    } catch (DatabaseException ex) {
                        // A failed insert ends the loop; rows already inserted, and the deletion
                        // above, are kept or rolled back only as the connection's transaction
                        // decides.
                        throw serverErrorWithCause("Cannot insert workflow closure", ex);
                    }
                }
            }
        }
    }


}
