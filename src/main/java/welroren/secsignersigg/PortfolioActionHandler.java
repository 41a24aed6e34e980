package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * handler for the portfolios rest service.
 */
public class PortfolioActionHandler extends WorkflowPortfolioBase {

    private static final int[] CONFIG_IDS = {1, 2, 6, 7};

    private static final int[] SIGNER_ACTION_TYPES_WITH_PROCESS = {24, 1, 6, 7, 3};

    private static final int[] DELEGATION_ACTION_TYPES = {1, 6};

    private static final int[] APPROVAL_ACTION_TYPES = {2, 6};

    /**
     * Builds the download url of a portfolio.
     *
     * @param targetPortfolio the portfolio for which the parameters are needed
     * @param currentStepId the step id for the given portfolio, may be null
     * @param session the user name to add to the url, may be null
     * @return the download url.
     */
    public static String buildDownloadUrl(final WorkflPortfolio targetPortfolio, final Long currentStepId, final String session) {

        final UrlBuilder urlBuilder = UrlBuilder
            .forOrg(targetPortfolio.getOrgId())
            .appendPath("/rest/signatureportal/v1/SPPortfolio/")
            .appendPath(targetPortfolio.getId());

        if (currentStepId != null) {
            urlBuilder.appendPath("WorkflowStep").appendPath(currentStepId);
        }

        if (session != null) {
            urlBuilder.addParam("username", session);
        }

        return urlBuilder.action("download-portfolio").build();
    }

    /** {@inheritDoc} */
    @Override
    protected Set<Integer> allowedMethods() {
        return supportedMethods;
    }

    /** {@inheritDoc} */
    @Override
    protected void doGet(final RequestContext requestContext, final Connection connection)
            throws SQLException, SecSignerException, SecResultException {
        checkDocumentAccess(requestContext, connection);

        if (getListMode() == 0) {
            final Set<KeyValue<?>> filterKeys = collectFilterKeys();

            final PortfolioService portfolioService = requestContext.getPortfolioService();
            if (SoapUtils.isExactlyTrue(hasFlag("trash"))) {
                this.result = portfolioService.getPortfolioDetails(
                        getSessionUserId(), filterKeys);
            } else {
                this.result = portfolioService.getSearchResults(filterKeys);
            }

        } else {
            if (hasParamValue("WfPfAnnotOptions")) {
                this.result = getAnnotationOptions(requestContext, connection);
                return;
            }
            final String downloadprotocol = this.configuration.getFirstValue(
                "PortfolioProcess", "Download", "DownloadProtocol");
            if (!StringUtil.isNullOrEmpty(downloadprotocol)) {
                this.result = dispatchAction(
                    downloadprotocol, getRequestParams(), requestContext, connection);
            } else {
                final String creatorid = getStringParam("Creator");
                String signerid = getStringParam("Signer");
                if (signerid == null) {
                    signerid = getStringParam("User");
                }
                final Set<KeyValue<?>> filterKeys = collectFilterKeys();

                if (StringUtil.isNotEmpty(signerid)) {
                    final Long userId = Long.valueOf(signerid);
                    final boolean pendingOnly = hasParamValue("Pending");
                    this.result = requestContext.getPortfolioService()
                            .getPortfolioDetailsFiltered(userId, pendingOnly,
                                    filterKeys);

                } else if (StringUtil.isNotEmpty(creatorid)) {
                    final Long userId = Long.valueOf(creatorid);
                    this.result = requestContext.getPortfolioService().getPortfolioDetails(
                            userId, filterKeys);

                } else {
                    // handover of a remote signed document
                    final String signatureId = getStringParam(
                        "SignatureProcess");
                    if (signatureId != null) {
                        this.result = checkRemoteSignProcess(
                            signatureId, requestContext, connection);
                    } else {
                        this.result = getPortfolioDetails(
                            getLongValue("SPPortfolio"), getLongValue("WorkflowStep"),
                            requestContext, connection);
                    }
                }
            }
        }
    }

    /**
     * Collects the keys according to the filter options.
     *
     * @return the filtered keys
     */
    private final Set<KeyValue<?>> collectFilterKeys() {
        final Set<KeyValue<?>> filterKeys = new HashSet<>();
        final Long workflowId = getLongValue("WorkflowId");
        if (workflowId != null) {
            filterKeys.add(new KeyValue<>("WorkflowId", workflowId));
        }

        final Long statusId = getLongValue("WorkflPfStatusId");
        if (statusId != null) {
            filterKeys.add(new KeyValue<>("WorkflPfStatusId", statusId));
        }

        final String workflowName = getStringParam("WorkflowName");
        if (workflowName != null) {
            filterKeys.add(new KeyValue<>("WorkflowName", workflowName));
        }
        return filterKeys;
    }

    /** {@inheritDoc} */
    @Override
    protected void doPost(final RequestContext requestContext, final Connection connection)
            throws SQLException, SecSignerException, SecResultException {
        processExternSignature(requestContext, connection);
        checkDocumentAccess(requestContext, connection);
        final String responseType = this.configuration.getFirstValue(
            "VerifySignedDocuments", "DenyPostalApproval",
            "ApproveSignedDocuments", "DenySignedDocuments",
            "AskForPostalApproval", "Cancel", "Refuse", "Resubmit", "Delete",
            "AddBack", "Finish", "Sign", "Approve", "Deny", "AllowInval",
            "DenyInval", "Delegate");
        if (!StringUtil.isNullOrEmpty(responseType)) {
            this.result = dispatchAction(
                responseType, getRequestParams(), requestContext, connection);

            if (responseType.equals("Sign")) {
                final Long IDSPPortfolio = getLongValue("SPPortfolio");
                final Map<String, Object> currentStepProperties = getRequestParams();
                requestContext.getPortfolioSaver().saveSteps(
                    IDSPPortfolio,
                    Collections.singletonList(currentStepProperties),
                    getConfigIds());
            }
        } else if (hasParamValue("Signer")) {
            final Long IDSPPortfolio = getLongValue("SPPortfolio");
            final WorkflPortfolio portfolio = findPortfolio(
                IDSPPortfolio, requestContext, connection);
            this.result = handleSignerRequest(
                portfolio, requestContext, connection, getRequestParams());
            if (hasParamValue("Start")) {
                startWorkflow(IDSPPortfolio, (List) null,
                        (List) null, requestContext, connection);
            }
        } else if (hasParamValue("SecSignerWebRun")) {
            this.result = getPortfolioDetails(
                getLongValue("SPPortfolio"), getLongValue("WorkflowStep"),
                requestContext, connection);
        } else if (hasParamValue("Resort")) {
            this.result = resortDocuments(
                getLongValue("SPPortfolio"), getRequestParams(), requestContext, connection);
        } else if (hasParamValue("Merge")) {
            this.result = mergeDocuments(
                getLongValue("SPPortfolio"), getRequestParams(), requestContext, connection);
        } else if (hasParamValue("WfPfAnnotOptions")) {
            this.result = updateAnnotationOptions(requestContext, connection);
        } else {
            this.result = signPortfolio(getLongValue("SPPortfolio"),
                getLongValue("WorkflowStep"), getRequestParams(), requestContext, connection);
        }
    }

    /**
     * Checks a portfolio step or deletes portfolios.
     *
     * @param requestContext
     *            the current RequestContext
     * @param connection
     *            a transactional database connection.
     * @throws SQLException
     *             if a {@link SQLException} occurred while accessing the
     *             database.
     * @throws SecResultException
     *             if an error occurred while generating the response.
     * @throws SecSignerException
     *             if any security exception occurred.
     */
    @Override
    protected void doDelete(final RequestContext requestContext, final Connection connection)
            throws SQLException, SecSignerException, SecResultException {
        if (hasParamValue("WorkflowStep")) {
            final Long IDSPPortfolio = getLongValue("SPPortfolio");
            final Long IDWorkflowStep = getLongValue("WorkflowStep");

            checkPortfolioAndStep(IDSPPortfolio, IDWorkflowStep, requestContext, connection);
        } else {
            if (isDeleteAllowed() == false) {
                throw newInvalidModeError();
            }
            final Long [] ids = getIdsParam(0);

            final boolean del = hasParamValue("Delete");

            deletePortfolios(ids, del, requestContext, connection);
        }
    }

    /**
     * dispatch the action returned as parameter in response.
     *
     * @param responseType
     *            the action type
     * @param requestParams
     *            input parameters
     * @param requestContext
     *            the current RequestContext
     * @param connection
     *            an active database connection.
     * @return the result for response
     * @throws SecResultException
     *             if a {@link SecResultException} occurred while generating the
     *             response.
     * @throws SecSignerException
     *             a security exception occurred.
     */
    private final Map<String, Object> dispatchAction(final String responseType,
            final Map<String, Object> requestParams,
            final RequestContext requestContext,
            final Connection connection)
            throws SecResultException, SQLException, SecSignerException {
        Long portfolioId;
        WorkflPortfolio portfolio;

        switch (responseType) {
        case "VerifySignedDocuments":
            portfolioId = resolveFlagId(responseType);
            verifyExternalSignatures(portfolioId, requestContext, connection);
            break;
        case "ApproveSignedDocuments":
            portfolioId = resolveFlagId(responseType);
            completeDirectSigning(portfolioId, requestContext, connection);
            break;
        case "DenySignedDocuments":
            portfolioId = resolveFlagId(responseType);
            completeDelegateSigning(portfolioId, requestContext, connection);
            break;

        case "AskForPostalApproval":
            portfolioId = resolveFlagId(responseType);
            acceptPostalRequest(portfolioId, requestContext, connection);
            break;
        case "DenyPostalApproval":
            portfolioId = resolveFlagId(responseType);
            deleteSignatureEdits(portfolioId, requestContext, connection);
            break;

        case "DenyInval":
        case "AllowInval":
            portfolioId = resolveFlagId(responseType);
            portfolio = requestContext.getPortfolioService()
                .loadPortfolio(portfolioId, false);
            final WorkflPfStepDao stepDao = new WorkflPfStepDao(requestContext, getDbAdapter());
            WorkflPfStep workflPfStep = null;
            if (portfolio.getCurrentStep() != null) {
                workflPfStep = portfolio.getCurrentStep();
            } else if (portfolio.getWorkflPfStepId() != null) {
                workflPfStep = stepDao.findStep(
                    portfolio.getWorkflPfStepId(), connection);
            }
            if (workflPfStep == null) {
                throw new SecSignerException("Step of portfolio with ID " + portfolioId + " could not be found.");
            }

            if (responseType.equals("DenyInval")) {
                requestContext.getPortfolioStateService()
                    .denyInvalidation(portfolio, workflPfStep);
            } else {
                requestContext.getPortfolioStateService()
                    .allowInvalidation(portfolio, workflPfStep);
            }
            break;

        case "Cancel":
        case "Delete":
            portfolioId = resolveFlagId(responseType);
            portfolio = findPortfolio(
                portfolioId, requestContext, connection);
            cancelPortfolio(portfolio, "Delete".equals(responseType), requestContext, connection);
            break;
        case "Refuse":
            portfolioId = resolveFlagId(responseType);
            portfolio = requestContext.getPortfolioService()
                .loadPortfolio(portfolioId, false);
            if (portfolio == null) {
                throw new SecSignerException("Portfolio could not be found.");
            }
            final Long workflPfStepId = portfolio.getWorkflPfStepId();
            workflPfStep = requestContext.getStepService()
                .findById(workflPfStepId);
            if (workflPfStep == null) {
                throw new SecSignerException("Step could not be found.");
            }

            requestContext.getPortfolioStateService().refusePortfolio(
                portfolio, workflPfStep);
            break;
        case "Resubmit":
            portfolioId = resolveFlagId(responseType);
            portfolio = requestContext.getPortfolioService()
                .loadPortfolio(portfolioId, false);
            try {
                this.result.put(
                    "clonepid",
                    resubmitPortfolio(portfolio, requestContext, connection));
            } catch (final BoException ex) {
                throw new SecSignerException(
                    "Could not create a clone of portfolio " + portfolioId + ": ",
                    ex);
            }
            break;
        case "AddBack":
            portfolioId = resolveFlagId(responseType);
            portfolio = findPortfolio(
                portfolioId, requestContext, connection);
            mapStepIds(portfolio, requestContext, connection);
            break;
        case "PortfolioProcess":
            if (getListMode() != 2 && getListMode() != 4) {
                throw newInvalidModeError();
            }
            return getPortfolioVerificationResults(
                getLongValue("SPPortfolio"), getLongValue("WorkflowStep"),
                requestContext, connection);
        case "Download":
        case "DownloadProtocol":
            portfolioId = resolveFlagId(responseType);
            return getPortfolioDetails(
                portfolioId, null, requestContext, connection);

        case "Delegate":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId = getLongValue("WorkflowStep");
            final DelegationInfo delegationInfo = parseDelegateUserInfo(
                requestParams);
            final Map<String, Object> result = delegateToSigner(
                portfolioId, currentStepId, delegationInfo, requestContext, connection);
            if (this.session instanceof ExternalSession && Objects.equals(result.get("delegated"), Boolean.TRUE)) {
                ((ExternalSession) this.session).setBooleanFlag(
                    "delegated", Boolean.TRUE);
            }
            return result;

        case "Approve":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId2 = getLongValue("WorkflowStep");
            final Long approvalId = getLongValue(responseType);
            return approveDelegation(
                portfolioId, currentStepId2, approvalId, requestContext, connection);
        case "Deny":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId3 = getLongValue("WorkflowStep");
            final Long approvalId2 = getLongValue(responseType);
            return denyDelegation(
                portfolioId, currentStepId3, approvalId2, requestContext, connection);

        case "Finish":
            final String isLast = getStringParam(responseType);
            portfolioId = resolveFlagId(responseType);
            final String stepIdStr = getStringParam("WorkflowStep");
            final Long stepId = stepIdStr != null ? Long.valueOf(stepIdStr) : null;
            return finishPortfolio(
                portfolioId, stepId, isLast, requestContext, connection);

        case "Sign":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId4 = getCurrentStepId(requestContext, connection);
            return signAndFinishPortfolio(portfolioId, currentStepId4, requestParams, requestContext, connection);

        default:
            throw newUnknownActionError();
        }
        return this.result;
    }

    /**
     * Delegates the signing action in the current workflow step of the
     * portfolio.
     *
     * @param portfolioId
     *            the ID of the portfolio
     * @param stepId
     *            the ID of the workflow step
     * @param delegationInfo
     *            the delegate to add
     * @param requestContext
     *            the current RequestContext
     * @param connection
     *            a transactional database connection.
     * @return the result for response
     * @throws SecResultException
     *             if the delegation could not be added.
     */
    private final Map<String, Object> delegateToSigner(final Long portfolioId, final Long stepId, final DelegationInfo delegationInfo,
            final RequestContext requestContext, final Connection connection)
            throws SecResultException {

        try {
            final WorkflowConf configuration = loadWorkflowConf(getConfigIds(), requestContext, connection);
            if (!configuration.getRemoteSigEnabled()) {
                throw new SecSignerException("Signers may not delegate their workflow step action, see workflowconf.allowsignerdelegat");
            }

            validateDelegateRequest(portfolioId, stepId, delegationInfo, requestContext, connection);
            if (configuration.getAdvSigEnabled() != false) {
                insertSignerDelegate(portfolioId, stepId, delegationInfo, requestContext, connection);
            } else {
                delegateSigner(portfolioId, stepId, delegationInfo, requestContext, connection);
                this.result.put("delegated", Boolean.TRUE);
            }
        } catch (final SecSignerException | SQLException | SecResultException e) {
            Logger.logException(e);
            final String message = "Error while handling signer delegation request. Reason: " + e.getLocalizedMessage();
            if (e instanceof SecResultException) {
                throw new SecResultException(message, ((SecResultException) e).getCode(), e);
            }
            throw new SecResultException(message, e);
        }
        return this.result;
    }

    /**
     * Ensure that a delegation request is backed up by the required data.
     *
     * @param portfolioId the ID of the portfolio
     * @param stepId the ID of the workflow step in the portfolio to be processed
     * @param delegationInfo the delegate information as provided by the frontend
     * @param requestContext the current RequestContext
     * @param sqlConn a database connection
     * @throws SecResultException if the delegate information is incomplete
     */
    private final void validateDelegateRequest(final Long portfolioId, final Long stepId,
            final DelegationInfo delegationInfo, final RequestContext requestContext,
            final Connection sqlConn) throws SecResultException {
        try {
            if (StringUtil.isNullOrEmpty(delegationInfo.getDelegateCompany())) {
                throw new SecResultException("user email was empty", 400);
            }
            final WorkflPfStep step = getPortfolioStep(stepId, requestContext, sqlConn);
            final Long accessType = new WflActionOptionDao(requestContext, null)
                    .getAccessTypeId(step.getWorkflowActionId(), sqlConn);
            // access type 3 requires a complete phone number
            if (accessType != null && accessType.intValue() == 3) {
                final boolean phoneCompleted =
                        StringUtil.isNotEmpty(delegationInfo.getDelegateCity()) ||
                        StringUtil.isNotEmpty(delegationInfo.getDelegateTitle())
                        && StringUtil.isNotEmpty(delegationInfo.getDelegateStreet());
                if (!phoneCompleted) {
                    throw new SecResultException("user phone number was empty or incomplete", 400);
                }
            }
        } catch (final SQLException | SecResultException e) {
            int errorCode = 500;
            if (e instanceof SecResultException) {
                errorCode = ((SecResultException) e).getCode();
            }
            throw new SecResultException("Error while validating delegate request. Reason: " + e.getLocalizedMessage(), errorCode, e);
        }
    }

    /**
     * Approves the delegation of a signer delegate request. Afterwards, the
     * status of the portfolio is updated.
     *
     * @param portfolioId
     *            the ID of the portfolio
     * @param stepId
     *            the ID of the workflow step
     * @param approvalId
     *            the ID of the approval data (i.e, the signer delegate request)
     * @param requestContext
     *            the current RequestContext
     * @param connection
     *            a transactional database connection.
     * @return the result for response
     * @throws SecResultException
     *             is the approval could not be applied.
     */
    private final Map<String, Object> approveDelegation(final Long portfolioId, final Long stepId, final Long approvalId,
            final RequestContext requestContext, final Connection connection)
            throws SecResultException {

        try {
            final WorkflPortfolio portfolio = findPortfolio(portfolioId, requestContext, connection);
            ensurePortfolioStateList(portfolio, DELEGATION_ACTION_TYPES, null);

            checkPortfolioAccess(
                portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
                false, true,
                requestContext, connection);

            final WorkflApprovDataDao approvalDao = new WorkflApprovDataDao(requestContext, getDbAdapter());
            final WorkflApprovData model = new WorkflApprovData();
            model.setWorkflPfApprovalId(approvalId);
            final List<WorkflApprovData> approvalList = approvalDao.findByExample(model, connection);
            if (approvalList.isEmpty()) {
                throw new SecResultException("Error while trying to approve a signer delegate request with no approval data", 404);
            }
            final WorkflApprovData approvalData = approvalList.get(0);
            final DelegationInfo delegationInfo = new DelegationInfo();
            delegationInfo.setDelegateCompany(approvalData.getEmailAddress());
            delegationInfo.setDelegatePhone(approvalData.getSignerTitle());
            delegationInfo.setDelegateName(approvalData.getSignerFirstName());
            delegationInfo.setDelegateEmail(approvalData.getSignerLastName());
            delegationInfo.setDelegateCity(approvalData.getMobilePhoneNr());
            delegationInfo.setDelegationMode(WorkflApprovDataDao.getScenarioName(approvalData.getDelegationTypeId()));

            final Long nextStepId = insertSignerDelegate(portfolioId, stepId, delegationInfo, requestContext, connection);
            updatePortfolioStatus(portfolio, nextStepId, WorkflowTask.create(portfolio, 17, null), requestContext, connection);
        } catch (final SecSignerException | SQLException | SecResultException e) {
            Logger.logException(e);
            throw new SecResultException("Error while handling approval of delegation request. Reason: " + e.getLocalizedMessage(), e);
        }
        return this.result;
    }

    /**
     * Denies the delegation of a signer delegate request. Afterwards, the
     * status of the portfolio is updated, the denial is recorded and the
     * signers of the step are informed.
     *
     * @param portfolioId
     *            the ID of the portfolio
     * @param stepId
     *            the ID of the workflow step
     * @param approvalId
     *            the ID of the approval data (i.e, the signer delegate request)
     * @param requestContext
     *            the current RequestContext
     * @param connection
     *            a transactional database connection.
     * @return the result for response
     * @throws SecResultException
     *             is the denial could not be applied.
     */
    private final Map<String, Object> denyDelegation(final Long portfolioId, final Long stepId, final Long approvalId,
            final RequestContext requestContext, final Connection connection)
            throws SecResultException {

        try {
            final WorkflPortfolio portfolio = findPortfolio(
                portfolioId, requestContext, connection);

            ensurePortfolioStateList(portfolio, DELEGATION_ACTION_TYPES, null);

            checkPortfolioAccess(
                portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
                false, true,
                requestContext, connection);

            final WorkflPfStep currentStep = getPortfolioStep(stepId, requestContext, connection);
            final WorkflowTask task = WorkflowTask.create(portfolio, 18, null);
            updatePortfolioStatus(portfolio, currentStep.getId(), task, requestContext, connection);
            requestContext.getHistoryService().recordHistory(portfolio, currentStep, task);
            informStepSigners(portfolio, currentStep, false, requestContext, connection);
        } catch (final SecSignerException | SQLException | SecResultException e) {
            Logger.logException(e);
            throw new SecResultException("Error while handling denial of delegation request. Reason: " + e.getLocalizedMessage(), e);
        }
        return this.result;
    }

    /**
     * Inserts a signer delegate into a portfolio according to the delegation
     * scenario: the signer delegate is either delegated to another signer,
     * delegated to a first checker, or added as a second signer.
     *
     * @param portfolioId
     *            the ID of the portfolio
     * @param stepId
     *            the ID of the workflow step
     * @param delegationInfo
     *            the information of the signing
     * @param requestContext
     *            the current RequestContext
     * @param sqlConn
     *            a database connection.
     * @return the Id of the new Step
     * @throws SecSignerException
     *             if the delegate could not be inserted.
     */
    private final Long insertSignerDelegate(final Long portfolioId, final Long stepId,
            final DelegationInfo delegationInfo, final RequestContext requestContext, final Connection sqlConn)
            throws SecSignerException {
        Long step = stepId;
        try {
            switch (WorkflApprovDataDao.DelegationType
                .fromScenarioName(delegationInfo.getDelegationMode())) {
            case DELEGATE_FIRST_TO_CHECKER:
                step = delegateFirstToChecker(portfolioId, stepId, delegationInfo, requestContext, sqlConn);
                this.result.put("delegated", Boolean.TRUE);
                break;

            case DELEGATE_TO_OTHER_SIGNER:
                delegateToOtherSigner(portfolioId, stepId, toSignerMap(delegationInfo), requestContext, sqlConn);
                this.result.put("delegated", Boolean.TRUE);
                break;

            case DELEGATE_ALSO_TO_SECOND_SIGNER:
                addSecondSignerDelegate(portfolioId, stepId, delegationInfo, requestContext, sqlConn);
                break;
            default:
                break;
            }
        } catch (SecSignerException | SecResultException | SQLException e) {
            throw new SecSignerException("Error while inserting signer delegate. Reason: " + e.getLocalizedMessage(), e);
        }
        return step;
    }

    /**
     * Converts an object representing a signer delegate into a map representing
     * a signer, suitable for inviting it to sign.
     *
     * @param delegationInfo
     *            the object representing the signer delegate
     * @return the signer delegate as a signer to be invited
     */
    private static Map<String, Object> toSignerMap(final DelegationInfo delegationInfo) {
        final Map<String, Object> params = new HashMap<>();
        params.put("signer_type", "external");
        params.put("name", delegationInfo.getDelegateCompany());
        params.put("emailaddress", delegationInfo.getDelegateCompany());
        params.put("authphonenumber", delegationInfo.getDelegateCity());
        params.put("authphonenumbercountrycode", delegationInfo.getDelegateTitle());
        params.put("authphonenumbertrailing", delegationInfo.getDelegateStreet());
        params.put("firstname", delegationInfo.getDelegateName());
        params.put("lastname", delegationInfo.getDelegateEmail());
        params.put("title", delegationInfo.getDelegatePhone());
        return params;
    }

    /**
     * Parses a map, which had been filled via a user request, and creates an
     * object representing a signer delegate.
     *
     * @param requestParams
     *            the map containing information about the delegate
     * @return the object representing the signer delegate
     */
    private static DelegationInfo parseDelegateUserInfo(final Map<String, Object> requestParams) {
        final DelegationInfo delegationInfo = new DelegationInfo();
        delegationInfo.setDelegateName(MapHelper.getValue(requestParams, "userfirstname"));
        delegationInfo.setDelegateEmail(MapHelper.getValue(requestParams, "userlastname"));
        delegationInfo.setDelegatePhone(MapHelper.getValue(requestParams, "usertitle"));
        delegationInfo.setDelegateCompany(MapHelper.getValue(requestParams, "useremail"));
        delegationInfo.setDelegateTitle(MapHelper.getValue(requestParams, "userphonenumbercountrycode"));
        delegationInfo.setDelegateStreet(MapHelper.getValue(requestParams, "userphonenumbertrailing"));
        delegationInfo.setDelegationMode(MapHelper.getValue(requestParams, "delegationscenario"));
        return delegationInfo;
    }

    /**
     * Signs a portfolio.
     *
     * @param portfolioId
     *            ID of the portfolio which shall be signed
     * @param stepId
     *            ID of the workflow step, may be null
     * @param requestParams
     *            the request parameters
     * @param requestContext
     *            the current RequestContext
     * @param sqlConn
     *            a database connection
     * @return the result for response.
     * @throws SecSignerException
     *             if the portfolio could not be processed
     * @throws SQLException
     *             if a database error occurred
     * @throws SecResultException
     *             if the request is not allowed or the processing failed
     */
    private final Map<String, Object> signPortfolio(
        final Long portfolioId, final Long stepId, final Map<String, Object> requestParams,
        final RequestContext requestContext, final Connection sqlConn)
            throws SecSignerException, SQLException, SecResultException {
        if (portfolioId == null) {
            throw newError(
                "Cannot process workflow portfolio. The ID of given portfolio is null.");
        }

        final WorkflPortfolio portfolio = getPortfolioWithFlag(portfolioId, false, requestContext, sqlConn);
        final Long userId = getSessionUserId();
        if (userId == null && !(this.session instanceof ExternalSession)) {
            throw newError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }

        Logger.logInfo("Process portfolio with ID '" + portfolio.getId()
            + "' with session user '" + this.session.getUserDisplayName()
            + "' with useridid '" + getSessionUserId() + "'");
        checkPortfolioStateAllowed(portfolio, 6, 7);
        // For sure, we do not want to sign the portfolio if it is currently waiting for approval!
        if (portfolio.getPortfolioState().equals(47)) {
            throw new SecResultException(
                "Workflow portfolio with ID '" + portfolioId
                    + "' is currently waiting for approval.", 500);
        }
        final Map<String, Object> result = new HashMap<>();

        result.put("success", Boolean.FALSE);
        result.put("movedtonextstep", Boolean.FALSE);
        final WorkflowConf configuration = loadWorkflowConf(
            getConfigIds(), requestContext, sqlConn);

        WorkflPfStep step;
        if (stepId != null) {
            step = getPortfolioStep(stepId, requestContext, sqlConn);
        } else {
            step = queryPortfolioStep(portfolio, userId, true, requestContext, sqlConn);
        }

        checkPortfolioAccess(
            portfolio, step.getId(), "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
            true, false,
            requestContext, sqlConn);

        if (validateFormsForStep(getRequestParams(), portfolio, step, requestContext, sqlConn) == false) {
            // report the state of an invalidated portfolio
            if (getParamValue("invalidated") != null) {
                if (requestContext.getPortfolioStateService().needsInvalidationApproval(portfolio)) {
                    result.put("invalidation_needs_approval", Boolean.TRUE);
                } else if (!requestContext.getPortfolioStateService().isTerminated(portfolio)) {
                    result.put("terminated_after_invalidation", Boolean.FALSE);
                } else if (requestContext.getPortfolioStateService().isRefused(portfolio)) {
                    result.put("refused_after_invalidation", Boolean.TRUE);
                }
            }
            result.put("success", Boolean.FALSE);
            return result;
        }

        if (this.session instanceof ExternalSession) {
            // check if the step is the signer step
            if (!(step.getId().equals(((ExternalSession) this.session).getWorkflowStepId()))) {
                throw new SecResultException("Cannot sign portfolio with ID '"
                    + portfolio.getId() + "' in external page. The user is not a signer of "
                            + "the workflow step with ID '" + step.getId()
                            + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.",
                    400);
            }
            final int stepActionType = requestContext.getStepService()
                .getStepActionType(step.getWorkflowActionId()).intValue();
            if (!WorkflActionTypeDao.isNonFinalizingType(stepActionType)) {
                final String actionTypeName = WorkflActionTypeDao.getActionTypeName(
                    stepActionType);
                throw new SecResultException(
                    "The signing action '" + actionTypeName + "' cannot be done by an external signer.",
                    491);
            }
        } else {
            if (!isSignerOfStep(portfolio, userId, step, requestContext, sqlConn)) {
                throw new SecResultException(
                    "Cannot sign portfolio with ID '" + portfolio.getId() + "'. The user is not a signer of "
                    + "the workflow step with ID '" + step.getId()
                    + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.", 400);
            }
        }
        if (SoapUtils.isExactlyTrue(step.getProcessed())) {
            throw new SecResultException(
                    "Could not process portfolio with ID '" + portfolio.getId()
                    + "' in workflow step with ID '" + step.getId()
                    + "' as the workflow step was already processed.",
                    500);
        }
        markStepProcessed(portfolio, step, requestContext, sqlConn);
        final List<Map<String, Object>> forms = MapHelper.getMapList(requestParams, "forms");
        final Map<String, String> filledForms = MapHelper.getValue(requestParams, "filledForms");
        updateStepFormValues(step, portfolio,
                requestParams, null, forms, filledForms, false, false, true, requestContext, sqlConn);

        updatePortfolioStep(portfolio, step, requestContext, sqlConn);

        // commit the step parameters if the signers are not ordered
        if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered())) {
            sqlConn.commit();
        }

        if (!MapHelper.isEmpty(filledForms)) {
            updateFilledFormValues(portfolio, true,
                    SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered()), false, false,
                    filledForms, requestContext, sqlConn);
        }

        try {
            final String createTsp = getParamValue("createtsp");
            boolean includeTimestampToken = SoapUtils.isExactlyTrue(configuration.getCreateTsp());
            if (createTsp != null) {
                includeTimestampToken = Boolean.parseBoolean(createTsp);
            }

            int stepActionType = requestContext.getStepService()
                .getStepActionType(step.getWorkflowActionId()).intValue();

            // the user may have performed another action type than the one of the step
            final Integer chosenType = getIntParam("chosenactiontype");
            if (chosenType != null) {
                if (chosenType.intValue() == 26) {
                    new WorkflPfStepDao(requestContext, getDbAdapter())
                            .saveStepAction(step, Long.valueOf(chosenType.longValue()), sqlConn);
                }

                Logger.logTrace("Workflow action type was supposed to be '"
                    + WorkflActionTypeDao.getActionTypeName(stepActionType)
                    + "'. The user has performed '"
                    + WorkflActionTypeDao.getActionTypeName(chosenType.intValue()) + "'.");
                stepActionType = chosenType.intValue();
            }

            Long softsignunit = getLongParam("softsignunit");
            if (hasParam("sealcertid")) {
                softsignunit = getLongParam("sealcertid");
            }

            final boolean isSeal = SoapUtils.isExactlyTrue(configuration.getAllowSecSignerCert()) &&
                    hasNoNextSigner(portfolio, step, requestContext, sqlConn);

            switch (stepActionType) {
            case 1:
            case 26:
                moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                return result;

            case 2:
            case 24: {
                final Map<String, Object> signatureResult = createSimpleSignatures(
                    portfolio, step, stepActionType, requestParams, requestContext,
                    sqlConn);
                result.putAll(signatureResult);
                // If the signature result is "SIGNED", move portfolio to next step.
                if ("SIGNED".equalsIgnoreCase((String) signatureResult.get("signaturestate"))) {
                    moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                }
                return result;
            }

            case 3:
            case 4:
            case 5:
            case 19: {
                final boolean serverDriven = (stepActionType == 19);
                final Map<String, Object> signaturePath = startLocalSignature(
                    portfolio, step, stepActionType, softsignunit, includeTimestampToken,
                    serverDriven, isSeal, requestParams, requestContext, sqlConn);
                result.putAll(signaturePath);
                // If the signature result is "SIGNED", move portfolio to next step.
                if ("SIGNED".equalsIgnoreCase((String) signaturePath.get("signaturestate"))) {
                    moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                }
                return result;
            }

            case 8:
            case 9:
            case 17:
            case 18:
                result.putAll(createRemoteSignProcessResult(
                    portfolio, step, stepActionType, isSeal,
                    getRequestParams(), requestContext, sqlConn));
                return result;

            case 20:
                if (!requestContext.getLicense().isFormFillLicensed()) {
                    throw new SecResultException("Action type not enabled by license: "
                            + stepActionType, 500);
                }
                fillForms(portfolio, (WorkflowStep) step, requestContext, sqlConn);
                moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                return result;

            case 22:
                if (!requestContext.getLicense().isAction22Licensed()) {
                    throw new SecResultException("Action type not enabled by license: "
                            + stepActionType, 500);
                }
                moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                return result;

            case 23:
                if (!requestContext.getLicense().isAction23Licensed()) {
                    throw new SecResultException("Action type not enabled by license: "
                            + stepActionType, 500);
                }
                moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                break;

            default:
                throw new SecResultException("Unknown workflow action type "
                    + WorkflActionTypeDao.getActionTypeName(stepActionType),
                    500);
            }
            return result;
        } catch (final Exception e) {
            sqlConn.rollback();
            updatePortfolioStatus(portfolio, null, new WorkflowLabeledTask(
                portfolio, 6, e.getMessage()),
                requestContext, sqlConn);
            sqlConn.commit();
            throw e;
        }
    }
}
