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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowPreset;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import org.jetbrains.annotations.NotNull;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflRevsnDoc;
import java.util.TreeSet;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflPfClosure;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflowHistory;
import java.net.InetAddress;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WorkflPfApproval;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import java.util.Comparator;

/**
 * handler for the portfolios rest service.
 */
public class PortfolioActionHandler extends WorkflowPortfolioBase {

    // Portfolio states checked before a workflow is cancelled.
    private static final int[] CONFIG_IDS = {1, 2, 6, 7};

    // Portfolio states checked before a portfolio is deleted.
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

        return urlBuilder.addParam("action", "download-portfolio").build();
    }

    /** {@inheritDoc} */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    /** {@inheritDoc} */
    @Override
    protected void doGet(final RequestContext requestContext, final Connection connection)
            throws SQLException, SecSignerException, SecResultException {
        checkDocumentAccess(requestContext, connection);

        if (getPathParamCount() == 0) {
            final Set<KeyValue<?>> filterKeys = collectFilterKeys();

            final PortfolioService portfolioService = requestContext.getPortfolioService();
            if (hasParameter("trash")) {
                this.result = portfolioService.getPortfolioDetails(
                        getSessionUserIdId(), filterKeys);
            } else {
                this.result = portfolioService.getSearchResults(filterKeys);
            }

        } else {
            if (hasParameter("WfPfAnnotOptions")) {
                this.result = getAnnotationOptions(requestContext, connection);
                return;
            }
            final String downloadprotocol = getFirstParamName(
                "PortfolioProcess", "Download", "DownloadProtocol");
            if (!StringUtil.isNullOrEmpty(downloadprotocol)) {
                this.result = dispatchAction(
                    downloadprotocol, getParams(), requestContext, connection);
            } else {
                final String creatorid = getFirstParamValue("Creator");
                String signerid = getFirstParamValue("Signer");
                if (signerid == null) {
                    signerid = getFirstParamValue("User");
                }
                final Set<KeyValue<?>> filterKeys = collectFilterKeys();

                if (StringUtil.isNotEmpty(signerid)) {
                    final Long userId = Long.valueOf(signerid);
                    final boolean pendingOnly = hasParameter("Pending");
                    this.result = requestContext.getPortfolioService()
                            .getPortfolioDetailsFiltered(userId, pendingOnly,
                                    filterKeys);

                } else if (StringUtil.isNotEmpty(creatorid)) {
                    final Long userId = Long.valueOf(creatorid);
                    this.result = requestContext.getPortfolioService().getPortfolioDetails(
                            userId, filterKeys);

                } else {
                    // handover of a remote signed document
                    final String signatureId = getFirstParamValue(
                        "SignatureProcess");
                    if (signatureId != null) {
                        this.result = checkRemoteSignProcess(
                            signatureId, requestContext, connection);
                    } else {
                        this.result = getPortfolioDetails(
                            getParamLong("SPPortfolio"), getParamLong("WorkflowStep"),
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
        final Long workflowId = getParamLong("WorkflowId");
        if (workflowId != null) {
            filterKeys.add(new KeyValue<>("WorkflowId", workflowId));
        }

        final Long statusId = getParamLong("WorkflPfStatusId");
        if (statusId != null) {
            filterKeys.add(new KeyValue<>("WorkflPfStatusId", statusId));
        }

        final String workflowName = getFirstParamValue("WorkflowName");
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
        final String responseType = getFirstParamName(
            "VerifySignedDocuments", "DenyPostalApproval",
            "ApproveSignedDocuments", "DenySignedDocuments",
            "AskForPostalApproval", "Cancel", "Refuse", "Resubmit", "Delete",
            "AddBack", "Finish", "Sign", "Approve", "Deny", "AllowInval",
            "DenyInval", "Delegate");
        if (!StringUtil.isNullOrEmpty(responseType)) {
            this.result = dispatchAction(
                responseType, getParams(), requestContext, connection);

            if (responseType.equals("Sign")) {
                final Long IDSPPortfolio = getParamLong("SPPortfolio");
                final WorkflPfStep currentStep = getPortfolioStep(
                    getParamLong("WorkflowStep"), requestContext, connection);
                requestContext.getPortfolioService().saveSteps(
                    IDSPPortfolio,
                    Collections.singletonList(currentStep),
                    null);
            }
        } else if (hasParameter("Signer")) {
            final Long IDSPPortfolio = getParamLong("SPPortfolio");
            final WorkflPortfolio portfolio = getPortfolio(
                IDSPPortfolio, requestContext, connection);
            this.result = updatePortfolio(
                portfolio, requestContext, connection, getParams());
            if (hasParameter("Start")) {
                startWorkflow(IDSPPortfolio, (List) null,
                        (List) null, requestContext, connection);
            }
        } else if (hasParameter("SecSignerWebRun")) {
            this.result = getPortfolioDetails(
                getParamLong("SPPortfolio"), getParamLong("WorkflowStep"),
                requestContext, connection);
        } else if (hasParameter("Resort")) {
            this.result = resortDocuments(
                getParamLong("SPPortfolio"), getParams(), requestContext, connection);
        } else if (hasParameter("Merge")) {
            this.result = mergeDocuments(
                getParamLong("SPPortfolio"), getParams(), requestContext, connection);
        } else if (hasParameter("WfPfAnnotOptions")) {
            this.result = updateAnnotationOptions(requestContext, connection);
        } else {
            this.result = signPortfolio(getParamLong("SPPortfolio"),
                getParamLong("WorkflowStep"), getParams(), requestContext, connection);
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
        if (hasParameter("WorkflowStep")) {
            final Long IDSPPortfolio = getParamLong("SPPortfolio");
            final Long IDWorkflowStep = getParamLong("WorkflowStep");

            checkPortfolioAndStep(IDSPPortfolio, IDWorkflowStep, requestContext, connection);
        } else {
            if (getPathParamCount() != 1) {
                throw wrongParameterCount();
            }
            final Long [] ids = getPathParamLongs(0);

            final boolean del = hasParameter("Delete");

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
            final WorkflPfStepDao stepDao = new WorkflPfStepDao(requestContext, getIdentityProvider());
            WorkflPfStep workflPfStep = null;
            if (portfolio.getCurrentStep() != null) {
                workflPfStep = portfolio.getCurrentStep();
            } else if (portfolio.getWorkflPfStepId() != null) {
                workflPfStep = stepDao.findById(
                    portfolio.getWorkflPfStepId(), connection);
            }
            if (workflPfStep == null) {
                throw new SecSignerException("Step of portfolio with ID " + portfolioId + " could not be found.");
            }

            if (responseType.equals("DenyInval")) {
                requestContext.getInvalidationService()
                    .reopenStep(portfolio, workflPfStep);
            } else {
                requestContext.getInvalidationService()
                    .revokeStep(portfolio, workflPfStep);
            }
            break;

        case "Cancel":
        case "Delete":
            portfolioId = resolveFlagId(responseType);
            portfolio = getPortfolio(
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
            workflPfStep = getPortfolioStep(workflPfStepId, requestContext, connection);
            if (workflPfStep == null) {
                throw new SecSignerException("Step could not be found.");
            }

            requestContext.getInvalidationService().refuseWorkflow(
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
            portfolio = getPortfolio(
                portfolioId, requestContext, connection);
            mapStepIds(portfolio, requestContext, connection);
            break;
        case "PortfolioProcess":
            if (getPathParamCount() != 2 && getPathParamCount() != 4) {
                throw wrongParameterCount();
            }
            return getPortfolioVerificationResults(
                getParamLong("SPPortfolio"), getParamLong("WorkflowStep"),
                requestContext, connection);
        case "Download":
        case "DownloadProtocol":
            portfolioId = resolveFlagId(responseType);
            return getPortfolioDetails(
                portfolioId, null, requestContext, connection);

        case "Delegate":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId = getParamLong("WorkflowStep");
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
            final Long currentStepId2 = getParamLong("WorkflowStep");
            final Long approvalId = getParamLong(responseType);
            return approveDelegation(
                portfolioId, currentStepId2, approvalId, requestContext, connection);
        case "Deny":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId3 = getParamLong("WorkflowStep");
            final Long approvalId2 = getParamLong(responseType);
            return denyDelegation(
                portfolioId, currentStepId3, approvalId2, requestContext, connection);

        case "Finish":
            final String isLast = getFirstParamValue(responseType);
            portfolioId = resolveFlagId(responseType);
            final String stepIdStr = getFirstParamValue("WorkflowStep");
            final Long stepId = stepIdStr != null ? Long.valueOf(stepIdStr) : null;
            return finishPortfolio(
                portfolioId, stepId, isLast, requestContext, connection);

        case "Sign":
            portfolioId = resolveFlagId(responseType);
            final Long currentStepId4 = getParamLong("WorkflowStep");
            return signAndFinishPortfolio(portfolioId, currentStepId4, requestParams, requestContext, connection);

        default:
            throw unknownPostedParameter();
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
            final WorkflowConf configuration = loadWorkflowConf(getSessionOrgId(), requestContext, connection);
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
            final WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
            checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);

            checkPortfolioAccess(
                portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
                false, true,
                requestContext, connection);

            final WorkflApprovDataDao approvalDao = new WorkflApprovDataDao(requestContext, getIdentityProvider());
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
            final WorkflPortfolio portfolio = getPortfolio(
                portfolioId, requestContext, connection);

            checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);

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
                step = insertCheckStepBefore(portfolioId, stepId, delegationInfo, requestContext, sqlConn);
                this.result.put("delegated", Boolean.TRUE);
                break;

            case DELEGATE_TO_OTHER_SIGNER:
                addDelegate(portfolioId, stepId, toSignerMap(delegationInfo), requestContext, sqlConn);
                this.result.put("delegated", Boolean.TRUE);
                break;

            case DELEGATE_ALSO_TO_SECOND_SIGNER:
                insertStepAfter(portfolioId, stepId, delegationInfo, requestContext, sqlConn);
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
            throw internalError(
                "Cannot process workflow portfolio. The ID of given portfolio is null.");
        }

        final WorkflPortfolio portfolio = getPortfolioWithFlag(portfolioId, false, requestContext, sqlConn);
        final Long userId = getSessionUserIdId();
        if (userId == null && !(this.session instanceof ExternalSession)) {
            throw internalError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }

        Logger.logInfo("Process portfolio with ID '" + portfolio.getId()
            + "' with session user '" + this.session.getUserDisplayName()
            + "' with useridid '" + getSessionUserIdId() + "'");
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
            getSessionOrgId(), requestContext, sqlConn);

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

        if (checkStepAgreement(getParams(), portfolio, step, requestContext, sqlConn) == false) {
            // report the state of an invalidated portfolio
            if (getFirstParamValue("invalidated") != null) {
                if (requestContext.getInvalidationService().isSignable(portfolio)) {
                    result.put("invalidation_needs_approval", Boolean.TRUE);
                } else if (!requestContext.getInvalidationService().isRejectable(portfolio)) {
                    result.put("terminated_after_invalidation", Boolean.FALSE);
                } else if (requestContext.getInvalidationService().isCompletable(portfolio)) {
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
            final int stepActionType = new WflActionOptionDao(requestContext, getIdentityProvider())
                .getActionTypeId(step.getWorkflowActionId(), sqlConn).intValue();
            if (!WorkflActionTypeDao.isNonFinalizingType(stepActionType)) {
                final String actionTypeName = WorkflActionTypeDao.getActionTypeName(
                    stepActionType);
                throw new SecResultException(
                    "The signing action '" + actionTypeName + "' cannot be done by an external signer.",
                    491);
            }
        } else {
            if (getStepSigner(portfolio, step, userId, requestContext, sqlConn) == null) {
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
        new WorkflPfStepDao(requestContext, getIdentityProvider()).markProcessed(step.getId(), userId, sqlConn);
        final List<Map<String, Object>> forms = MapHelper.getMapList(requestParams, "forms");
        final Map<String, Object> filledForms = MapHelper.getValue(requestParams, "filledForms");
        updateStepForms(step, portfolio,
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
            final String createTsp = getFirstParamValue("createtsp");
            boolean includeTimestampToken = SoapUtils.isExactlyTrue(configuration.getCreateTsp());
            if (createTsp != null) {
                includeTimestampToken = Boolean.parseBoolean(createTsp);
            }

            int stepActionType = new WflActionOptionDao(requestContext, getIdentityProvider())
                .getActionTypeId(step.getWorkflowActionId(), sqlConn).intValue();

            // the user may have performed another action type than the one of the step
            final Integer chosenType = getParamInt("chosenactiontype");
            if (chosenType != null) {
                if (chosenType.intValue() == 26) {
                    new WorkflPfStepDao(requestContext, getIdentityProvider())
                            .updateActionType(step, Long.valueOf(chosenType.longValue()), sqlConn);
                }

                Logger.logTrace("Workflow action type was supposed to be '"
                    + WorkflActionTypeDao.getActionTypeName(stepActionType)
                    + "'. The user has performed '"
                    + WorkflActionTypeDao.getActionTypeName(chosenType.intValue()) + "'.");
                stepActionType = chosenType.intValue();
            }

            Long softsignunit = getParamLong("softsignunit");
            if (hasParameter("sealcertid")) {
                softsignunit = getParamLong("sealcertid");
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
                result.putAll(startRemoteSignature(
                    portfolio, step, stepActionType, isSeal,
                    getParams(), requestContext, sqlConn));
                return result;

            case 20:
                if (!requestContext.getLicence().isFormFillLicensed()) {
                    throw new SecResultException("Action type not enabled by license: "
                            + stepActionType, 500);
                }
                fillForms(portfolio, (WorkflowStep) step, requestContext, sqlConn);
                moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                return result;

            case 22:
                if (!requestContext.getLicence().isActionType22Licensed()) {
                    throw new SecResultException("Action type not enabled by license: "
                            + stepActionType, 500);
                }
                moveToNextStep(ProcessedPortfolio.createList(portfolio, step, result), chosenType, requestContext, sqlConn);
                return result;

            case 23:
                if (!requestContext.getLicence().isActionType23Licensed()) {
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
	private static final int[] DEFAULT_IDS = {1, 2, 6, 7};

	// *** *** *** Overriden Methods *** *** ***

	protected void validateUploadDocs(final WorkflPortfolio workflowPortfolio, final WorkflPfStep workflowStep,
			final RequestContext context, final Connection conn) throws SecSignerException, SecResultException {
		// Without data processing permission the check is skipped and the step may finish.
		if (!context.getPermissionChecker().isDataProcessAllowed()) {
			return;
		}
		try {
			final List<SignedDocumentTo> signedDocumentTos = new UploadDocRequestDao(context, getIdentityProvider())
					.findSignedDocuments(workflowStep.getId(), workflowPortfolio.getId(), conn);
			if (CollectionUtils.isNotEmpty(signedDocumentTos)) {
				for (final SignedDocumentTo signedDocumentTo : signedDocumentTos) {
					// Only requests flagged complete need an attachment; a complete request
					// without one blocks the step.
					if (SoapUtils.isTrue(signedDocumentTo.getComplete())) {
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
			if (!ServerSession.isExternalSession(this.session)) {
				final String sigProcessClass = WorkflActionTypeDao
						.getSignatureClassNameLocal(new WflActionOptionDao(context, getIdentityProvider()).getActionTypeId(workflowStep.getWorkflowActionId(), conn).intValue());
				if (sigProcessClass != null) {
					requireRight(sigProcessClass, context, conn);
				}
			}
			// The checks run in this order and the first unmet one decides the status code:
			// password 488, then OTP and eID both 487.
			if (this.session.requiresPasswordForSigApproval(workflowPortfolio, workflowStep, context, conn)) {
				throw new SecResultException(
						"User must approve the signature creation or the workflow step with a password first.", 488);
			}
			if (this.session.requiresOtpForSigApproval(workflowPortfolio, workflowStep, context, conn)) {
				throw new SecResultException(
						"User must approve the signature creation or the workflow step with an OTP first.", 487);
			}
			if (this.session.requiresEidForSigApproval(workflowPortfolio, workflowStep, context, conn)) {
				throw new SecResultException(
						"User must approve the signature creation or the workflow step with an eID ident first.", 487);
			}
			return true;
		} else {
			// Declining clears any authentication the user already gave for this step.
			session.resetWorkflowAuth(workflowPortfolio, workflowStep);
			return false;
		}
	}
	
	protected Map<String, Object> updatePortfolio(final WorkflPortfolio workflowPortfolio, final RequestContext context,
			final Connection conn, final Map<String, Object> portfolioParam) throws SecResultException, SecSignerException, SQLException {
		checkPortfolioAccess(workflowPortfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
				false, true, context, conn);
		// Step changes are applied before unlocking, so the portfolio stays locked while steps are
		// rewritten.
		buildSigningTasks(updateSteps(workflowPortfolio, context, conn, portfolioParam), context, conn);
		
		try {
			// Unlocking happens only after every step was updated; if updating throws, the
			// portfolio stays locked.
			unlockPortfolio(workflowPortfolio, workflowPortfolio.getWorkflPfStepId(), true, context, conn);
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
					workflowStep = getPortfolioStep(getLong("id", step), context, conn);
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
					WorkflPfStep updatedWorkflowStep = getPortfolioStepWithFlag(workflowStep.getId(), false, context, conn);
					WflPfStepSigner updatedSigner = findSigner(workflowPortfolio, updatedWorkflowStep, true, context, conn);
					StepHolder step2;
					int eventType;
					if (isNew) {
						StepSignerBinding holder = new StepSignerBinding();
						holder.setAddedStep(updatedWorkflowStep);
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
					context.getHistoryService().recordHistoryWithAction(workflowPortfolio, workflowStep, step2, WorkflowTask.create(eventType), null);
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
						context.getHistoryService().recordHistoryWithAction(workflowPortfolio, workflowStep, task, WorkflowTask.create(taskType), null);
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
		if (SoapUtils.isExactlyFalse(addStepIfNew(workflowPortfolio, stepSettings, context, conn))) {
			return null;
		}
		
		final WorkflPfStep workflowStep;
		try {
			workflowStep = createPortfolioStep(workflowPortfolio, stepSettings, stepIndex, null, portfolioParam,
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
			context.getPortfolioService().linkPortfolio(workflowPortfolio.getId(), workflowStep.getId(),
					getSessionOrgId());
		} catch (SecSignerException | SQLException e) {
			throw new SecResultException("Cannot check workflow portfolio steps for same signer.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		return workflowStep;
	}

	protected void updateStep(final WorkflPfStep workflowStep, final Map<String, Object> stepParam,
			final RequestContext context, final Connection conn) throws SecSignerException {
		final PortfolioStepDao stepDao = new PortfolioStepDao(context, getIdentityProvider());
		
		final WorkflPfStep updMaskStep = new WorkflPfStep();
		// Every update of the step sets the start date to now and records the current user as
		// modifier.
		updMaskStep.setDateChanged(new Date());
		updMaskStep.setModifiedBy(getEffectiveUserId());
		updMaskStep.setNote((String) stepParam.get("note"));
		updMaskStep.setWelcomeNote((String) stepParam.get("welcomenote"));
		
		Long oldActionId;
		boolean replaceAction = false;
		final WflActionOptionDao wflDao = new WflActionOptionDao(context, getIdentityProvider());
		final StepSignerResolver wflActionDao = new StepSignerResolver(context, getIdentityProvider());
		
		oldActionId = workflowStep.getWorkflowActionId();
		try {
			Long oldAction = wflDao.getActionTypeId(workflowStep.getWorkflowActionId(), conn);
			Long oldAccess = wflDao.getAccessTypeId(workflowStep.getWorkflowActionId(), conn);
			Long newActionId = getLong("action", stepParam);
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
				Long newActionOptionId;
				try {
					newActionOptionId = wflActionDao.insertAction(newActionId, accessTypeId, conn);
				} catch (final LengthLimitException e) {
					throw new SecSignerException("Cannot insert the new action of WorkflPfStep " + workflowStep.getId() + ": " + e.getMessage(), e);
				}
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
		} catch (final SQLException e) {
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
		if(SoapUtils.isExactlyFalse(editStepIfModified(workflowPortfolio, stepMap, context, conn))){
			return false;
		}

		// The order matters: the auth update may replace the action option ID held in the step
		// object, which later helpers read.
		updateAccessProtection(workflowPortfolio, workflowPfStep, stepMap, events, context, conn);
		updateStepAuth(workflowPortfolio, workflowPfStep, stepMap, events, context, conn);
		updateDocumentAccess(workflowPfStep, stepMap, events, context, conn);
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
		
		final PortfolioStepDao stepDao = new PortfolioStepDao(context, getIdentityProvider());
		final WorkflPfStep updMaskStep = new WorkflPfStep();
		final WorkflPfStep selectMaskStep = new WorkflPfStep();
		selectMaskStep.setId(workflPfStep.getId());
		
		final WflActionOptionDao wflDao = new WflActionOptionDao(context, getIdentityProvider());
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
					final StepSignerResolver actionDao = new StepSignerResolver(context, getIdentityProvider());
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
				} catch (final SQLException | BoException e) {
					Logger.logException(e);
					throw new SecSignerException("Error while updating WorkflPfStep for workflpfstepid " + stepMap.get("id") + " "
							+ "and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
				}
				// only now read permission can be reset
				session.resetWorkflowAuth(workflowPortfolio, workflPfStep);
			}
			return;
		}

		final Boolean confirmed = getBoolean("confirm", newAuth);

		// The access change is applied only when the confirmed method differs from the stored
		// access type and the client sent confirm as true; a missing confirm flag is not handled
		// here.
		if (WorkflAccessTypeDao.codeToType(MapHelper.getValue(newAuth, new String[]{"methodconfirm"})) != oldAccessTypeId.intValue() && confirmed) {
			boolean modifySigApprov = false;
			final WflPfStepSigner signerMask = new WflPfStepSigner();
			final CountryDialingInfo dialCode = parsePhoneNumber("phonenumber", newAuth);
			if (dialCode != null) {
				modifySigApprov = true;
				signerMask.setMobilePhoneNr(dialCode.format());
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
					final StepSignerResolver actionDao = new StepSignerResolver(context, getIdentityProvider());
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
					session.resetWorkflowAuth(workflowPortfolio, workflPfStep);
				}
			} catch (final SQLException | BoException e) {
				Logger.logException(e);
				throw new SecSignerException("Error while updating WorkflPfStep for workflpfstepid " + stepMap.get("id") + " "
						+ "and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
			}
			// Contact details are written to every signer of this step, matched by step ID only.
			if (modifySigApprov) {
				final WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(context, getIdentityProvider());
				final WflPfStepSigner selSigner = new WflPfStepSigner();
				selSigner.setWorkflPfStepId(workflPfStep.getId());
				try {
					signerDao.update(selSigner, signerMask, conn);
				} catch (final BoException | SQLException e) {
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
		final WorkflPfStep step = getPortfolioStep(stepId, context, conn);
		// A step that is not found passes the check.
		if (step != null && SoapUtils.isTrue(step.getProcessed())) {
			throw new SecSignerException("Workflow step was already processed and cannot be modified. workflpfstepid " + stepId);
		}
		return true;
	}
	protected Boolean addStepIfNew(final WorkflPortfolio workflowPortfolio, 
			final Map<String, Object> stepMap, final RequestContext context, final Connection conn) throws SecSignerException, SQLException, SecResultException {
		final Boolean added = getBoolean("added", stepMap);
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
		final Long orgId = getSessionOrgId();
		final WorkflowConf workflowConf = loadWorkflowConf(orgId, context, conn);
		boolean assignSubstitute = false;
		for (final Map<String, Object> signerMap : signers) {
			// Signers without a "modified" marker and substitutes are not written here.
			if (signerMap.get("modified") == null || getBoolean("issubstitute", signerMap)) {
				// unmodified signers and substitutes are skipped
				continue;
			}
			final WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(context, getIdentityProvider());
			try {
				final Map<String, Object> originalState = MapHelper.getValue(signerMap, new String[]{"originalState"});
				final WorkflStepSigner oldSigner = this.buildStepSigner(workflPfStep, originalState, null, assignSubstitute, context, conn);
				WflPfStepSigner signerMask = new WflPfStepSigner();
				BaseDao.copyValues(oldSigner, signerMask);
				signerMask.setWorkflowStepId((Long) null);
				signerMask.setWorkflPfStepId(workflPfStep.getId());
				signerMask.setPortfolioId(workflPfStep.getPortfolioId());
				final Long selectId = getLong("signerid", signerMap);
				getLong("signerid", originalState);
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
				BaseDao.copyValues(newSigner, newSignerMask);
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
				long count = signerDao.update(selectMask, newSignerMask, conn);
				Logger.logTrace("Updated " + count + " workflow portfolio step signer.");
				// No event is raised when no row matched, or when neither the signer name nor the
				// signer type changed; other field changes are still written but not logged.
				if (count == 0L || SoapUtils.equalsNullSafe(oldSigner.getSignerName(), newSignerMask.getSignerName())
						&& SoapUtils.equalsNullSafe((Object) oldSigner.getWorkflSignerTypeId(),
								(Object) newSignerMask.getWorkflSignerTypeId())) {
					continue;
				}
				//Store external user if changed
				if (SignerType.isExternalSigner(newSignerMask)) {
					boolean anonymizeUsers = workflowConf.isAnonymizeExternalUser();
					ExternalUserDao externalUserDao = new ExternalUserDao(context, getIdentityProvider());
					externalUserDao.saveExternalUserDetails(newSignerMask.getSignerName(), newSignerMask.getMobilePhoneNr(), newSignerMask.getSignerTitle(), newSignerMask.getSignerFirstName(),
													 newSignerMask.getSignerLastName(), newSignerMask.getMailLanguage(), anonymizeUsers, orgId, conn);
				}
				if (newSigId != null) {
					newSignerMask.setId(newSigId);
				} else {
					newSignerMask.setId(signerMask.getId());
				}
				final StepSignerPair signerEvent = new StepSignerPair();
				signerEvent.setPortfolio(workflowPortfolio);
				signerEvent.setCurrentSigner(signerMask);
				signerEvent.setNextSigner(newSignerMask);
				signerEvent.setStep(workflPfStep);
				events.add(signerEvent);
			} catch (final SecResultException | SQLException | BoException e) {
				Logger.logException(e);
				throw new SecSignerException("Error while modifying WorkflPfStepSigner for name " +
						signerMap.get("name") + " Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}
	
	protected void updateSigPositions(final WorkflPfStep workflPfStep, final Map<String, Object> stepMap,
			final List<WorkflowTaskBase> events, final WorkflPortfolio workflowPortfolio, final RequestContext context, final Connection conn)
			throws SecSignerException, SecResultException {
		final WorkflowPfDocSigAnnotDao sigAnnotDao = new WorkflowPfDocSigAnnotDao(context, getIdentityProvider());
		try {
			final SigAnnotationTo defaultSigAnnotation = buildSigAnnotationEdit(stepMap, workflowPortfolio.getId(), context, conn);
			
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
						final SettingsTo updatedSettingsTo = buildSigAnnotation(defaultSigAnnotation, sigAnnot, null, null, false, context, conn);
						final WflPfDocSigAnnot newSigAnnot = new WflPfDocSigAnnot();
						newSigAnnot.setWorkflDocumentId(updatedSettingsTo.getMinSize());
						newSigAnnot.setSigAnnotation(updatedSettingsTo.getLabel());
						newSigAnnot.setSigAnnotationEdit(updatedSettingsTo.getLocked());
						newSigAnnot.setEndorsement(updatedSettingsTo.getSignVisible());
						newSigAnnot.setInitials(updatedSettingsTo.getTimestamped());
						newSigAnnot.setSignInStack(updatedSettingsTo.getEmbedded());
						
						newSigAnnot.setWorkflPfStepId(workflPfStep.getId());
						newSigAnnot.setWorkflPortfolioId(workflowPortfolio.getId());
						if (sigAnnot.get("modified") != null) {
							final WflPfDocSigAnnot oldSigAnnot = new WflPfDocSigAnnot();
							oldSigAnnot.setId(sigAnnotId);
							sigAnnotDao.update(oldSigAnnot, newSigAnnot, conn);
							final SigPositionUpdate sigEvent = new SigPositionUpdate(newSigAnnot.getId());
							sigEvent.setStep(workflPfStep);
							sigEvent.setPortfolio(workflowPortfolio);
							events.add(sigEvent);
						} else if (sigAnnot.get("added") != null) {
							sigAnnotDao.insert(newSigAnnot, conn);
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
				final List<WflPfDocSigAnnot> deletedSigPositions = sigAnnotDao.findByExample(deleteMask, conn);
				if (!deletedSigPositions.isEmpty()) {
					sigAnnotDao.delete(deleteMask, conn);
					for (final WflPfDocSigAnnot deleteSigPosition : deletedSigPositions) {
						final SigPositionRemove removeSigEvent = new SigPositionRemove(deleteSigPosition.getId());
						removeSigEvent.setStep(workflPfStep);
						removeSigEvent.setPortfolio(workflowPortfolio);
						events.add(removeSigEvent);
					}
				}
			}
		} catch (final SQLException | BoException ex ) {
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
			final List<Map<String, String>> newManagerMaps = toWorkflowManagers(MapHelper.getMapList(getParams(), "portfoliomanagers"));
			final List<String> newManagerNames = newManagerMaps.stream().map((Map<String, String> m) -> {
					return m.get("name");
				}).collect(Collectors.toList());
			// These DAOs get no session, unlike the others in this class.
			final WorkflPfManagerDao managersDao = new WorkflPfManagerDao(context, null);
			final List<WorkflPfManager> oldManagers = managersDao.findByPortfolioId(workflowPortfolio.getId(), conn);
			// Saving happens only if either the new or the stored list has entries; both empty
			// means there is nothing to replace.
			if(CollectionUtils.isNotEmpty(newManagerMaps) || CollectionUtils.isNotEmpty(oldManagers)){
				boolean conflicting = true;
				// Lists of different length are always treated as changed; with equal length they
				// differ unless every stored entry has a matching new entry of the same scope.
				if (CollectionUtils.size(newManagerNames) == CollectionUtils.size(oldManagers)) {
					conflicting = CollectionUtils.filterMatching(
							buildAccessEntries(newManagerMaps, WorkflPfManager::new, context, conn), oldManagers,
							ScopeKey::isSameScope).size() != oldManagers.size();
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
			final List<Map<String, String>> newObserverMaps = toWorkflowManagers(MapHelper.getMapList(getParams(), "portfolioobservers"));
			final List<String> newObserverNames = newObserverMaps.stream().map((Map<String, String> m) -> {
					return m.get("name");
				}).collect(Collectors.toList());
			final WorkflPfObserverDao observersDao = new WorkflPfObserverDao(context, null);
			final List<WorkflPfObserver> oldObservers = observersDao.getObserversByPortfolioId(workflowPortfolio.getId(), conn);
			if(CollectionUtils.isNotEmpty(newObserverMaps) || CollectionUtils.isNotEmpty(oldObservers)){
				boolean conflicting = true;
				// Same comparison as for managers: equal size plus a full scope match means no
				// change.
				if (CollectionUtils.size(newObserverNames) == CollectionUtils.size(oldObservers)) {
					conflicting = CollectionUtils.filterMatching(
							buildAccessEntries(newObserverMaps, WorkflPfObserver::new, context, conn), oldObservers,
							ScopeKey::isSameScope).size() != oldObservers.size();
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

	/*
 * Handles workflow portfolio actions: document access, access protection,
 * finishing and signing portfolios and moving portfolios to the next workflow step.
 */
	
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

		final WorkflPfDocAccessDao docAccessDao = new WorkflPfDocAccessDao(context, getIdentityProvider());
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
			docAccessDao.delete(where, con);
		} catch (SecSignerException | SQLException pse) {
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

				docAccessDao.save(docaccess, con);
			}
		} catch (BoException | SecSignerException | SQLException pse) {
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

		final PortfolioStepDao portfolioStepDao = new PortfolioStepDao(context, getIdentityProvider());
		final WorkflPfStep portfolioStep = new WorkflPfStep();
		final WorkflPfStep pfStepCriteria = new WorkflPfStep();
		pfStepCriteria.setId(step.getId());

		final WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(context, getIdentityProvider());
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
		if (access != null && getBoolean("access", access)) {
			final int accessTypeId = (currentAction != null) ? currentAction.intValue() : 1;

			final int type = WorkflAccessTypeDao.codeToType(MapHelper.getValue(access, new String[] { "methodaccess" }));
			// Unchanged access types skip all updates. This also skips the phone and mail update
			// below, which only happens on a type change.
			if (type != accessTypeId && getBoolean("access", access)) {
				// The "id" entry is removed before the error messages below read
				// parameters.get("id"), so those messages report null.
				parameters.remove("id");

				/*
				 * If the access type has changed, create a new workflowaction. If the access info for the person has changed, change it.
				 */
				boolean changedAuth = false;
				final WflPfStepSigner signer = new WflPfStepSigner();

				final CountryDialingInfo phoneNoInfo = parsePhoneNumber("phonenumber", access);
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
						final StepSignerResolver workflowActionDao = new StepSignerResolver(context, getIdentityProvider());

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
						final long n = portfolioStepDao.updateStep(portfolioStep, pfStepCriteria, con);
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
				catch (SQLException | BoException | SecSignerException re) {
					Logger.logException(re);
					throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid "
					                         + parameters.get("id") + " and setting new WorkflowAction Reason: "
					                         + re.getLocalizedMessage(), re);
				}

				if (changedAuth) {
					final WorkflowPfStepSignerDao portfolioStepSignerDao = new WorkflowPfStepSignerDao(context, getIdentityProvider());

					// This updates every signer row of the step. Only the phone and mail fields
					// set above are written.
					final WflPfStepSigner where = new WflPfStepSigner();
					where.setWorkflPfStepId(step.getId());

					try {
						final long n = portfolioStepSignerDao.update(where, signer, con);
						Logger.logTrace("Updated " + n + " workflow portfolio step signer.");
					}
					catch (BoException | SecSignerException | SQLException re) {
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
						final StepSignerResolver workflowActionDao = new StepSignerResolver(context, getIdentityProvider());
						if (wflActionOptionDao.hasMultipleOptions(actionIdToCopy, con)) {
							throw new ServiceException("Can't delete the access protection type of a WorkflPfStep because "
							                         + "it contains multiple alternative options and not just one.");
						}
						final Long actionId = workflowActionDao.copyAction(actionIdToCopy, null, null, Long.valueOf(1), con);

						portfolioStep.setWorkflowActionId(actionId);
						step.setWorkflowActionId(actionId);
						final long n = portfolioStepDao.updateStep(portfolioStep, pfStepCriteria, con);
						Logger.logTrace("Updated " + n + " workflow steps with ID '" + step.getId()
						          + "'.");

						workflowActionDao.deleteWithOptions(actionIdToCopy, con);
					}
					catch (SQLException | BoException | SecSignerException re) {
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
	private final Map<String,Object> finishPortfolio(final Long id, final Long stepId, final String action, final RequestContext context, final Connection con) throws SQLException, SecSignerException, SecResultException {

		final WorkflPortfolio portfolio = getPortfolio(id, context, con);

		// The finish check only accepts the caller's own signer session, and deleted portfolios
		// are refused.
		final boolean allowOwnSignerSessionOnly = true;
		final boolean allowDeletedPortfolios = false;

		final Long userId = getSessionUserIdId();

		// Without a session user ID only signer sessions may finish a portfolio.
		if (userId == null && !(session instanceof ExternalSession)) {
			throw new ServiceException("Session userid is null but the session is not an SignaturePortalExternSession instance.");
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
			if (session instanceof ExternalSession == true) {
				final ExternalSession pss =
					  (ExternalSession) session;

				indexUser = pss.getSecretHash();
			}
			else {
				indexUser = getSessionUserIdId();
			}

			final PortfolioStepDao portfolioStepDao = new PortfolioStepDao(context, getIdentityProvider());
			portfolioStepDao.markProcessed(processStepId, indexUser, con);

			final WorkflowPlainTask changeList = new WorkflowPlainTask(portfolio, 11, null);
			updatePortfolioStatus(portfolio, processStepId, changeList, context, con);
			context.getHistoryService().recordHistory(portfolio, step, changeList);

			final List<FinishedPortfolio> portfoliosAndSteps = FinishedPortfolio.createWithoutData(portfolio, step);

			finishPortfolioProtocols(portfoliosAndSteps, context, con);
			notifyStatusChanges(FinishedPortfolio.createList(portfolio, step, changeList), context, con);

			// Write history
			context.getHistoryService().recordHistory(portfolio, step, changeList);
		}
		else {
			// Only "postal" is supported. The checks above run before any other action is
			// rejected.
			throw unknownPostedValue("finish");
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
	                                                                                          throws SQLException, SecSignerException, SecResultException {

		WorkflPortfolio portfolio = getPortfolio(id, context, con);
		final WorkflowPreset preset = findPresetById(presetId, context, con);
		final WorkflowConf config = loadWorkflowConf(getSessionOrgId(), context, con);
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
		if (workflow.getWorkflowPresetId() == null) {
			throw new RestException("Cannot sign portfolio with direct signature as the preset is not a direct signature.");
		}

		checkPortfolioStateLists(portfolio, APPROVAL_ACTION_TYPES, new int[] { 7 });

		final Long userId = getSessionUserIdId();
		if (userId == null) {
			throw new ServiceException("Session userid is null. Cannot sign and finish portfolio with ID '" + id + "'.");
		}

		// Query the workflow portfolio steps and pick the first portfolio step.
		final PortfolioStepDao portfolioStepDao = new PortfolioStepDao(context, getIdentityProvider());

		final List<WorkflPfStep> pSteps = portfolioStepDao.findByPortfolio(portfolio.getId(), con);

		final WorkflPfStep portfolioStep;
		// Signing always targets the first step returned by findByPortfolio. Its order decides
		// which step that is.
		if (!pSteps.isEmpty() == true) {
			portfolioStep = pSteps.get(0);
		}
		else {
			throw new ServiceException("Cannot sign portfolio as no steps were found.");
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
		String wActionS = getFirstParamValue(new String[] { "action", "workflowaction" });
		if (StringUtil.isNullOrEmpty(wActionS) == true) {
			wActionS = getFirstParamValue("WorkflowAction");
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
			throw new RestException("Cannot sign documents. The action '" + WorkflActionTypeDao.getActionTypeName(wAction) + "' is not allowed by workflow config.", 493);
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
			throws SQLException, SecSignerException, SecResultException {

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
			throws SQLException, SecSignerException, SecResultException {

		final List<FinishedPortfolio> finished = new ArrayList<FinishedPortfolio>();
		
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
			if (WorkflPfStatusDao.isAwaitingAction(portfolioStatus) == false) {
				Logger.logError("Cannot process portfolio with ID '"
				             + portfolio.getId() + "' and move to next workflow step"
				             + " as this portfolio is in state " + portfolioStatus);
				continue;
			}

			final PortfolioStepDao pDao = new PortfolioStepDao(context, getIdentityProvider());

			final WorkflPfStep where = new WorkflPfStep();
			where.setId(step.getId());

			final WorkflPfStep bStep = new WorkflPfStep();

			//Mark the workflow portfolio step as processed.
			bStep.setProcessed(Boolean.TRUE);

			//Record who processed the step.
			if (session instanceof ExternalSession == true) {
				final ExternalSession pss =
				  (ExternalSession) session;

				bStep.setWorkflowIndex2(pss.getSecretHash());
			}
			else {
				bStep.setWorkflowIndex2(getSessionUserIdId());
			}

			//Set the date that the workflow portfolio step was processed.
			bStep.setDateChanged(new Date());

			final long n;
			try {
				n = pDao.updateStep(bStep, where, con);
			}
			catch (final SecSignerException | SQLException e) {
				throw new ServiceException("Could not set workflow step processed", e);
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
				switch (new WflActionOptionDao(context, getIdentityProvider()).getActionTypeId(step.getWorkflowActionId(), con).intValue()) {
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

			WorkflowTask changeList = new WorkflowTask(portfolio, taskType, null);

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
			session.getAttributeBag().markEntryDone(portfolio.getId(), step.getId());

			// This first update moves the portfolio to nextStepId, which may be null. The finish
			// task below is applied on top of it.
			updatePortfolioStatus(portfolio, nextStepId, changeList, context, con);
			
			// Notify about the step change
			context.getHistoryService().recordHistoryWithAction(portfolio, step, steps2, changeList, transactionId);

			if (lastStepProcessed == true) {
				final WorkflowPlainTask finishTask = new WorkflowPlainTask(portfolio, 3, null);
				updatePortfolioStatus(portfolio, null, finishTask, context, con);
				context.getHistoryService().recordHistory(portfolio, step, finishTask);

				// Task type 31 already stands for the observer notification, so a second type 31
				// notification for uploads is skipped.
				if (taskType != 31) {
					try {
						final UploadDocRequestDao pufDao = new UploadDocRequestDao(context, getIdentityProvider());

						if (CollectionUtils.isNotEmpty(pufDao.findSignedDocuments(step.getId(), portfolio.getId(), con)) == true) {
							final WorkflowTask sendObserverList = WorkflowTask.create(portfolio, 31);
							context.getHistoryService().recordHistoryAt(portfolio, step, sendObserverList, null);
						}
					}
					catch (final SQLException pse) {
						Logger.logException(pse);
						throw new RestException("Error while fetching upload documents for workflowPortfolioId "
				                        + portfolio.getId() + " Reason: "
				                        + pse.getLocalizedMessage(), pse);
					}
				}

				finished.add(FinishedPortfolio.create(portfolio, step, finishTask));
				// The history entry for a finished portfolio records the finish task instead of
				// the step task.
				changeList = finishTask;
			}
			else {
				// Inform the signers of the next step.
				informStepSigners(portfolio, nextStep, false, context, con);
			}

			// Write history
			context.getHistoryService().recordHistory(portfolio, step, changeList);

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
	                                                                     throws SQLException, SecSignerException, SecResultException {

		final WorkflDocumentDao docDao = new WorkflDocumentDao(context, getIdentityProvider());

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
					bytes = WorkflDocumentDao.readSignatureDataPrefix(document, 20);
				} catch (Exception e) {
					Logger.logException(e);
					throw new ServiceException("Could not read the workflow signature with ID " + document.getId() + " to copy it to the next workflow step: " + e.getMessage());
				}

				if (bytes != null) {

					Logger.logTrace("Workflow document with ID " + document.getId()
					          + " was signed. For next step use signature as document.");

					final WorkflDocument where = new WorkflDocument();
					where.setId(document.getId());

					final WorkflDocument newValues = new WorkflDocument();

					// Only PDF or XML signatures are used as documents
					if (StringUtil.isPdf(bytes) == false && StringUtil.isXml(bytes, null) == false) {
						continue;
					}

					final RequestFileContext requestContext = ThreadRequestHolder.getCurrent();
					
					byte[] fileBytes = null;
					File file = null;
					
					// When the request has file context, the signature goes to a temp file
					// referenced by path and fileBytes stays null. Otherwise the bytes go to the
					// database and the path stays null.
					if (null != requestContext) { // do not store document in database
						try {
							file = requestContext.createTempFile();
							
							final String fileName = document.getCode();
							
							if (null != fileName) { // copy source file
								Logger.logTrace("Copying the signature in workflow document " + document.getDocumentId() + " from the storage file " + fileName + " to the storage file " + file.getAbsolutePath() + " to use it as document in the next workflow step.");
								Files.copy(new File(fileName).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
							}
							else { // copy database field
								Logger.logTrace("Writing the the signature in workflow document " + document.getDocumentId() + " to the storage file " + file.getAbsolutePath() + " to use it as document in the next workflow step.");
								FileUtils.writeFile(file, document.getDocumentContent());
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
							final String fileName = document.getCode();
							
							if (null != fileName) { // copy source file
								Logger.logTrace("Copying the signature in workflow document " + document.getDocumentId() + " from the storage file " + fileName + " to the database use it as document in the next workflow step.");
								fileBytes = FileUtil.readFileBytes(fileName);
							}
							else { // copy database field
								Logger.logTrace("Copying the signature in workflow document " + document.getDocumentId() + " from the database to the database use it as document in the next workflow step.");
								fileBytes = document.getDocumentContent();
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
					newValues.setNote(document.getPath());

					try {
						// The row is matched by the document ID, so the document itself gets the
						// signature.
						docDao.updateDocumentFiles(newValues, where, con);
					}
					catch (IOException dae) {
						throw new ServiceException("Cannot insert workflow document to next workflow step for portfolio with ID '"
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
	private final void finishPortfolioProtocols(final List<FinishedPortfolio> finished, final RequestContext context, final Connection con) throws SQLException, SecSignerException, SecResultException {

		final WorkflDocumentDao docDao = new WorkflDocumentDao(context, getIdentityProvider());
		final RevsnDocDao revDao = new RevsnDocDao(context, getIdentityProvider());
		final WorkflowConf config = loadWorkflowConf(getSessionOrgId(), context, con);
		final WorkflProtConf pConfig = getProtocolConf(getSessionOrgId(), context, con);

		final boolean allowPartialFntionEid = SoapUtils.isExactlyTrue(config.getAllowPartialFnEid());
		
		// Some configuration flags
		final boolean addSimpleProtocol = config.getBooleanSetting("add_protocol_to_simple_signed_documents");
		final boolean addFullProtocol = config.getBooleanSetting("add_protocol_to_all_documents");

		final List<PortfolioDocuments> simpleData = new ArrayList<PortfolioDocuments>();
		final List<DocumentSigningContext> bulkData = new ArrayList<DocumentSigningContext>();
		
		for (final FinishedPortfolio entry : finished) {
			final WorkflPortfolio portfolio = entry.getPortfolio();
			final WorkflPfStep step = entry.getStep();
			
			// A seal protocol is needed either for remote same-signer portfolios or when any
			// document has a seal position.
			final boolean addSealProtocol = (WorkflowConfService.isSameSignerRemoteViaPortfolio(config, portfolio) || docDao.countWithSealPosition(portfolio.getId(), con) > 0);
			final boolean closeDocuments = WorkflowConfService.isSameSignerViaPortfolio(config, portfolio);
			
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

			DocumentContent completeProtocol = null;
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
    			bulkData.add(new DocumentSigningContext(portfolio, BaseDao.idOf(step), WorkflDocumentDao.newSealDocument(completeProtocol)));
    			
        		final List<WflPfStepSigner> signers = new WorkflowPfStepSignerDao(context, getIdentityProvider()).findByPortfolio(portfolio.getId(), con);

        		final PortfolioStepDao wflPfStepDao = new PortfolioStepDao(context, getIdentityProvider());
        		final List<WorkflPfStep> steps = wflPfStepDao.findByPortfolio(portfolio.getId(), con);
        		// An empty step list here means the just-finished portfolio has lost its steps,
        		// and the method fails.
        		if (steps.isEmpty()) {
        			throw new ServiceException("Did not get the list of workflow portfolio steps for the portfolio"
        			                 + " with ID '" + portfolio.getId()
        			                 + "' which was finished just now.");
        		}
        		
    			// Create a protocol for each external signer
        		for (final WflPfStepSigner signer : signers) {
	    			// Only external signers get their own protocol. Internal signers are covered
	    			// by the complete protocol.
	    			if (SignerType.isExternalSigner(signer) == true) {
	     				final DocumentContent signerProtocolResponse = WorkflowProtocolBuilder.generateSignerProtocol(portfolio, signer, config, pConfig, false, context, con);
	
	     				bulkData.add(new DocumentSigningContext(portfolio, signer.getWorkflPfStepId(), WorkflDocumentDao.newSignDocument(signerProtocolResponse)));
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
					final DocumentContent completeProtocol = WorkflowProtocolBuilder.generateCompleteProtocol(item.getPortfolio(), config, pConfig, false, false, context, con);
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
	private final void updateModifiedFields(final List<DocumentSigningContext> documents, final RequestContext context, final Connection con) throws SQLException, SecSignerException, SecResultException {
		// An empty list returns before configuration or annotations are loaded.
		if (CollectionUtils.isEmpty(documents) == true) {
			return;
		}

		final Map<String,Object> defaultParameters = new HashMap<>();

		final SigAnnotation sigAnnot = getSigAnnotation(4, context, con);
		final SigAnnotation bulkSigAnnot = getSigAnnotation(6, context, con);

		final PDFAnnotationDataItem currentAnnotation;
		currentAnnotation = new PDFAnnotationDataItem();
		currentAnnotation.setPdfDisplayAnnotation(false);
		final boolean create = true;
		
		for (final DocumentSigningContext document : documents) {
			// Documents with a seal signature annotation get full signature annotations. All
			// others share one hidden annotation.
			if (StringUtil.isNotEmpty(document.getDocument().getSealSigAnnotation()) == true) {
				final Long pfId = BaseDao.idOf(document.getPortfolio());
				document.setAnnotations(createSignatureAnnotations(document.getDocument(), null, null, null, create, sigAnnot, bulkSigAnnot, defaultParameters, pfId, context, con));
			}
			else {
				document.setAnnotations(Collections.singletonList(currentAnnotation));
			}
		}

		final WorkflowConf workflowConfig = loadWorkflowConf(getSessionOrgId(), context, con);
		
		final SignatureDataHolder results;		
		
		results = createSignatures(documents, workflowConfig.getSignatureTimeStamp(), workflowConfig.getSignatureExpiry(), true, false, SignatureFormat.DEFAULT,context, con);
		
		// Revision documents are built from both the signing results and the inputs, so both lists
		// have to stay aligned.
		storeSealedDocuments(results, documents, context, con);

		return;
	}

    /**
     * Seals the documents of the given groups and adds a task for each group.
     * @param docMap the document groups.
     */
    private void storeRemoteSigHistory(List<PortfolioDocuments> docMap, RequestContext context, Connection conn) throws SecSignerException, SecResultException, SQLException {
        if (CollectionUtils.isEmpty(docMap))
            return;

        // Get the workflow configuration.
        WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, conn);

        // Seal the documents of all groups.
        List<WorkflRevsnDoc> sealedDocs = sealDocuments(docMap, conf.getSignatureTimeStamp(), conf.getSignatureExpiry(), context, conn);

        // Add a task for each document group.
        for (PortfolioDocuments map : docMap) {
            context.getHistoryService().recordHistoryWithAction(map.getPortfolio(), map.getStep(), null, new WorkflowItemListTask(map.getPortfolio(), sealedDocs), null);
        }
    }

    //---------------------//
    // Document Processing
    //---------------------//

    /**
     * Seals the documents of the given groups and stores them as revision documents.
     */
    protected List<WorkflRevsnDoc> sealDocuments(List<PortfolioDocuments> docGroups, Long stepId, Long signStepDefId, RequestContext context, Connection conn) throws SecSignerException, SecResultException, SQLException {
        if (CollectionUtils.isEmpty(docGroups))
            return Collections.emptyList();

        SigAnnotation pageAnnotation = getSigAnnotation(4, context, conn);
        SigAnnotation ltvAnnotation = getSigAnnotation(6, context, conn);

        PDFAnnotationDataItem noAnnotation = new PDFAnnotationDataItem();
        noAnnotation.setPdfDisplayAnnotation(false);
        boolean displayLtvAnnotation = true;
        Map<String, Object> options = new HashMap<>();

        List<DocumentSigningContext> docMap = new ArrayList<>();
        // Create a signing context for each document.
        for (PortfolioDocuments docGroup : docGroups) {
            List<WorkflDocument> workflowDocList = docGroup.getDocuments();
            if (CollectionUtils.isEmpty(workflowDocList))
                continue;
            for (WorkflDocument doc : workflowDocList) {
                DocumentSigningContext documentSigningContext = new DocumentSigningContext(docGroup.getPortfolio(), docGroup.getRevisionKey(), doc);
                if (StringUtil.isNotEmpty(doc.getSealSigAnnotation())) {
                    documentSigningContext.setAnnotations(createSignatureAnnotations(doc, null, null, null, displayLtvAnnotation, pageAnnotation, ltvAnnotation, options, docGroup.getAnnotationData(), context, conn));
                } else {
                    documentSigningContext.setAnnotations(Collections.singletonList(noAnnotation));
                }

                docMap.add(documentSigningContext);
            }
        }

        // Sign all documents with the seal certificate.
        SignatureDataHolder signatureDataHolder = createSignatures(docMap, stepId, signStepDefId, true, false, SignatureFormat.DEFAULT, context, conn);

        // Adjust revision document data.
        return storeSealedDocuments(signatureDataHolder, docMap, context, conn);
    }

    /**
     * Updates and saves the workflow revision documents after sealing. Their raw data is also stored.
     * @param holder the data holder which contains the sealed documents.
     * @param docMap the list of all documents to adjust.
     * @param context the request context.
     * @param conn a SQL connection.
     * @return the list of stored revision documents.
     */
    private List<WorkflRevsnDoc> storeSealedDocuments(SignatureDataHolder holder, List<DocumentSigningContext> docMap, RequestContext context, Connection conn) throws SecResultException {
        if (holder == null || CollectionUtils.isEmpty(holder.getRevisionDocs()))
            throw new SecResultException("Cannot store sealed documents. No documents were found.");

        RevsnDocDao dao = new RevsnDocDao(context, getIdentityProvider());

        for (int i = 0; i < holder.getRevisionDocs().size(); i++) {
            byte[] signedData = holder.getHashes().get(i);
            byte[] hashData = holder.getTimestamps().get(i);
            WorkflRevsnDoc revsnDoc = holder.getRevisionDocs().get(i);
            File binaryFile = null;
            File hashFile = null;
            RequestFileContext fileContext = ThreadRequestHolder.getCurrent();
            if (fileContext != null) {
                try {
                    binaryFile = fileContext.createTempFile();
                    FileUtils.writeFile(binaryFile, signedData);
                    hashFile = fileContext.createTempFile();
                    FileUtils.writeFile(hashFile, hashData);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not write the workflow end seal to a storage file: " + e.getMessage());
                }
            }
            revsnDoc.setSignature(binaryFile == null ? signedData : null);
            revsnDoc.setSigStoredFileName(binaryFile == null ? null : binaryFile.getAbsolutePath());
            revsnDoc.setSignatureSize((long) signedData.length);
            revsnDoc.setWorkflDocTypeIdValue(docMap.get(i).getDocument().getWorkflDocTypeId() == null || docMap.get(i).getDocument().getWorkflDocTypeId() == 1 ? Integer.valueOf(10) : docMap.get(i).getDocument().getWorkflDocTypeId());
            revsnDoc.setDocument(hashFile == null ? hashData : null);
            revsnDoc.setDocStoredFileName(hashFile == null ? null : hashFile.getAbsolutePath());
            revsnDoc.setDocumentSize((long) hashData.length);
            WorkflPortfolio portfolio = docMap.get(i).getPortfolio();
            revsnDoc.setPortfolioId(Objects.toString(BaseDao.idOf(portfolio), null));
            revsnDoc.setTransactionId(portfolio.getTransactionId());
            revsnDoc.setWorkflPfStepId(docMap.get(i).getStepId());
            try {
                dao.save(revsnDoc, conn);
            } catch (Exception e) {
                Logger.logException(e);
                throw internalError("Cannot store document with name '" + revsnDoc.getDocumentName() + "' in revision table.", e);
            }
        }

        return holder.getRevisionDocs();
    }

    //---------------------//
    // Portfolio Management
    //---------------------//

    /**
     * Adds a deleted portfolio back and restores the status it had before the deletion.
     * @param portfolio WorkflPortfolio portfolio to add back
     * @param context The current context holder
     * @param conn current transaction
     */
    private void mapStepIds(WorkflPortfolio portfolio, RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {
        if (portfolio == null || portfolio.getId() == null)
            throw internalError("Cannot add back the workflow portfolio. The ID of given portfolio is null.");

        checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio", false, true, context, conn);

        // Get the previous status of the portfolio.
        WorkflowHistoryService historyService = new WorkflowHistoryService(context, getIdentityProvider());
        List<Integer> statuses = historyService.findOldStatuses(portfolio.getId(), conn);

        if (CollectionUtils.isEmpty(statuses))
            throw internalError("Cannot add back the workflow portfolio. The list of all portfolio status is empty or null.");
        else if (statuses.size() == 1) {
            if (WorkflPfStatusDao.isDeleted(statuses.get(0)))
                throw internalError("Cannot add back the workflow portfolio. The portfolio has just the state of being deleted. Cannot get the status before deletion.");
            else
                throw internalError("Cannot add back the workflow portfolio. The portfolio was not deleted.");
        } else if (!WorkflPfStatusDao.isDeleted(statuses.get(0))) {
            throw internalError("Cannot add back the workflow portfolio. The portfolio was not deleted.");
        }

        // The portfolio was deleted and we have the status before the deletion, so restore it.
        Integer newStatus = statuses.get(1);
        if (newStatus == 2 || newStatus == 24 || newStatus == 7)
            newStatus = 6;
        String name = "Added back portfolio to status " + newStatus;
        PortfolioEntry task = new PortfolioEntry(portfolio, newStatus, name);

        WorkflPfStep pfStep = getPortfolioStep(portfolio.getWorkflPfStepId(), context, conn);
        updatePortfolioStatus(portfolio, pfStep.getId(), task, context, conn);
        context.getHistoryService().recordHistoryWithAction(portfolio, pfStep, null, task, null);
        if (WorkflPfStatusDao.isAwaitingAction(WorkflPfStatusDao.toStatusCategory(newStatus))) {
            informStepSigners(portfolio, pfStep, false, context, conn);
        }
        context.getPortfolioService().cancelStep(portfolio, pfStep, task);
    }

    /**
     * Cancel or delete portfolio
     *
     * @param portfolio WorkflPortfolio portfolio for cancellation
     * @param soft true to delete the portfolio, false to cancel its workflow
     * @param context RequestContext context
     */
    private void cancelPortfolio(WorkflPortfolio portfolio, boolean soft, RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {

        if (portfolio == null || portfolio.getId() == null)
            throw internalError("Cannot cancel the workflow portfolio. The ID of given portfolio is null.");

        //Verify if the operation is allowed.
        boolean isList = false;
        boolean allowFreePin = true;
        if (soft)
            checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio", isList, allowFreePin, context, conn);
        else
            checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow", isList, allowFreePin, context, conn);

        //Get user session ID.
        Long userId = getSessionUserIdId();

        //If the session user is missing and it is not an external session, throw an Exception.
        if (userId == null && !(session instanceof ExternalSession)) {
            throw internalError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }

        if (soft) {
            checkPortfolioStateLists(portfolio, SIGNER_ACTION_TYPES_WITH_PROCESS, null);
        }
        else
            checkPortfolioStateLists(portfolio, CONFIG_IDS, null);

        //Get the current workflow portfolio step.
        WorkflPfStep pfStep = null;
        if (portfolio.getWorkflPfStepId() != null) {
            try {
                pfStep = getPortfolioStep(portfolio.getWorkflPfStepId(), context, conn);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        if (pfStep == null) {
            // Get the steps of the portfolio to find the current one.
            WorkflPfStepDao pfStepDao = new WorkflPfStepDao(context, getIdentityProvider());
            List<WorkflPfStep> pfStepList = pfStepDao.findOrderedByPortfolioId(portfolio.getId(), conn);
            if (pfStepList.isEmpty()) {
                // If the portfolio does not have any steps, set it to deleted directly.
                Logger.logWarning("The portfolio with ID '" + portfolio.getId() + "' shall be " + (soft ? "deleted" : "canceled") + " but does not have any steps. Will mark the portfolio as deleted directly.");
                WorkflowLabeledTask task = new WorkflowLabeledTask(portfolio, 8, "Portfolio is deleted as it does not have any steps.");
                updatePortfolioStatus(portfolio, null, task, context, conn);
                return;
            } else {
                // The last step which is not completed is taken as the current one.
                for (WorkflPfStep ele : pfStepList) {
                    if (!SoapUtils.isNotTrue(ele.getProcessed())) {
                        continue;
                    }
                    pfStep = ele;
                }
            }
        }

        //Get the declineReason to put this into the task of setStatus.
        String declineReason = getFirstParamValue(new String[]{"declinereasonfromsigner", "declinereasonfromstarter"});

        // Delete the portfolio or cancel its workflow.
        if (soft) {
            WorkflowTask pfStatus = WorkflowTask.create(portfolio, 8, declineReason);
            updatePortfolioStatus(portfolio, pfStep.getId(), pfStatus, context, conn);
        } else
            context.getPortfolioService().recordHistory(portfolio, pfStep, WorkflowTask.create(portfolio, WorkflPfStatusDao.CANCELED, declineReason));
    }


    //---------------------------//
    // Annotation Option Storage
    //---------------------------//

    /**
     * Insert annotation options for a specific portfolio and signature annotation.
     *
     * @param annotationOptions Object with the annotation options.
     * @param portfolioId       Portfolio ID to insert the annotation options for.
     */
    private void insertAnnotationOptions(@NotNull WfPfAnnotOptions annotationOptions, @NotNull Long portfolioId, RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        Objects.requireNonNull(annotationOptions, "Given annotation options object must not be null.");
        Long signatureAnnotationId = annotationOptions.getSigAnnotationID();
        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        try {
            WfPfAnnotOptionsDao dao = new WfPfAnnotOptionsDao(context, getIdentityProvider());
            annotationOptions.setId((Long) null);
            dao.saveAssignment(annotationOptions, null, portfolioId, null, connection);
        } catch (BoException e) {
            throw internalError("Cannot insert annotation options for portfolio ID '" + portfolioId + "' and signature annotation ID '" + signatureAnnotationId + "'.", e);
        }
    }

    /**
     * Update annotation options for a specific portfolio and signature annotation.
     *
     * @return an empty map.
     */
    private Map<String, Object> updateAnnotationOptions(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        Long portfolioId = getPathParamLong(1);
        Long workflowStepId = getPathParamLong(3);
        Long signatureAnnotationId = getPathParamLong(5);

        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        WorkflPortfolio portfolio = context.getPortfolioService().findPortfolio(portfolioId);
        SigAnnotationDao annotDao = new SigAnnotationDao(context, getIdentityProvider());
        SigAnnotation signatureAnnotation = annotDao.findById(signatureAnnotationId, connection);

        if (signatureAnnotation == null || Boolean.FALSE.equals(signatureAnnotation.getAllowWfOptions())) {
            throw new SecSignerException("Cannot set annotation options for signature annotation ID '" + signatureAnnotationId + "': not allowed.");
        }

        // Check if user is allowed to set the annotation options.
        if (!checkPortfolioAccess(portfolio, workflowStepId != null ? workflowStepId : portfolio.getWorkflPfStepId(), "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow", false, true, context, connection)) {
            throw new SecSignerException("User doesn't have the permission to set annotation options for signature annotation ID '" + signatureAnnotationId + "'.");
        }

        WfPfAnnotOptionsDao dao = new WfPfAnnotOptionsDao(context, getIdentityProvider());

        if (getFirstParamValue(new String[]{"showname"}) == null) {
            // Skip update

            Logger.logTrace("Given portfolio-wide annotation settings are null.");
            Logger.logTrace("No update will be performed.");

            return new HashMap<>();
        }

        // Get the new annotation settings.
        boolean showName = Boolean.parseBoolean(getFirstParamValue(new String[]{"showname"}));
        boolean showDate = Boolean.parseBoolean(getFirstParamValue(new String[]{"showdate"}));
        boolean showReason = Boolean.parseBoolean(getFirstParamValue(new String[]{"showreason"}));
        String reason = getFirstParamValue(new String[]{"reason"});

        WfPfAnnotOptions currentAnnotationData = new WfPfAnnotOptions();
        currentAnnotationData.setSigAnnotationID(signatureAnnotationId);
        currentAnnotationData.setShowName(showName);
        currentAnnotationData.setShowDate(showDate);
        currentAnnotationData.setShowReason(showReason);
        currentAnnotationData.setReason(reason);

        try {
            // Store the new settings.
            dao.saveAssignment(currentAnnotationData, null, portfolioId, null, connection);
        } catch (BoException e) {
            throw internalError("Cannot update annotation options for portfolio ID '" + portfolioId + "' and signature annotation ID '" + signatureAnnotationId + "'.", e);
        }

        return new HashMap<>();
    }

    /**
     * Gets the portfolio-wide annotation options for a specific portfolio and signature annotation.
     *
     * @return the annotation options.
     */
    private Map<String, Object> getAnnotationOptions(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        Long portfolioId = getPathParamLong(1);
        Long signatureAnnotationId = getPathParamLong(3);

        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        WfPfAnnotOptionsDao dao = new WfPfAnnotOptionsDao(context, getIdentityProvider());

        // Search for annotation options specific to the portfolio.
        List<WfPfAnnotOptions> fromPortfolioList = dao.getByAnyId((Long) null, (Long) null, portfolioId, connection);
        if (fromPortfolioList.isEmpty()) {
            // Search for annotation options specific to the portfolio's collection.
            WorkflPortfolio portfolio = context.getPortfolioService().findPortfolio(portfolioId);
            if (portfolio.getWorkflowId() != null) {
                WfPfAnnotOptions fromCollection = dao.getFirstByAnyId(null, portfolio.getWorkflowId(), null, connection);
                if (fromCollection != null) {
                    fromPortfolioList.add(fromCollection);
                    insertAnnotationOptions(fromCollection, portfolioId, context, connection);
                }
            }
        }

        if (fromPortfolioList.isEmpty()) {
            // None found? Take annotation options of signature annotation.
            SigAnnotationDao annotDao = new SigAnnotationDao(context, getIdentityProvider());
            SigAnnotation signatureAnnotation = annotDao.findById(signatureAnnotationId, connection);
            if (signatureAnnotation == null) {
                throw new SecResultException("Cannot find signature annotation with ID '" + signatureAnnotationId + "'.", 404);
            }

            Map<String, Object> portfolioData = new HashMap<>();
            portfolioData.put("showname", signatureAnnotation.getShowName());
            portfolioData.put("showdate", signatureAnnotation.getShowDate());
            portfolioData.put("showreason", signatureAnnotation.getShowReason());
            portfolioData.put("reason", signatureAnnotation.getReason());
            return portfolioData;
        } else {
            // We have found annotation options by portfolio or portfolio's collection. Filter them for the wanted signature annotation ID.
            List<WfPfAnnotOptions> foundAnnotationOpts = fromPortfolioList.stream().filter(e -> e.getSigAnnotationID().equals(signatureAnnotationId)).collect(Collectors.toList());
            if (foundAnnotationOpts.size() != 1) {
                throw new SecResultException("Expected to find one entry of annotation options for portfolio ID '" + portfolioId + "' and action ID '" + signatureAnnotationId + "', but found " + foundAnnotationOpts.size() + ".", 404);
            }

            Map<String, Object> portfolioData = new HashMap<>();
            portfolioData.put("showname", foundAnnotationOpts.get(0).getShowName());
            portfolioData.put("showdate", foundAnnotationOpts.get(0).getShowDate());
            portfolioData.put("showreason", foundAnnotationOpts.get(0).getShowReason());
            portfolioData.put("reason", foundAnnotationOpts.get(0).getReason());
            return portfolioData;
        }

    }

    /**
     * Returns detailed information about a specific workflow portfolio.
     *
     * @param portfolioId the portfolio id
     * @param workflowstepId the workflow step ID, may be null
     * @return the portfolio detailed information.
     * @throws SQLException if somethings goes wrong while processing db operations
     * @throws SecResultException in case of the user is not allowed to access portfolio details
     * @throws SecSignerException in case of unexpected service exceptions
     */
    private Map<String, Object> getPortfolioDetails(Long portfolioId, Long workflowstepId, RequestContext context, Connection conn) throws SQLException, SecResultException, SecSignerException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, conn);

        Long userId = getSessionUserIdId();
        boolean isPortfolioOwner = portfolio.isEffectiveUser(userId) || !isPortfolioMember(portfolio, userId, context, conn);

        boolean checkAccess = true;
        WorkflPfStep pfStep = null;
        if (workflowstepId != null) {
            pfStep = getPortfolioStep(workflowstepId, context, conn);
        } else if (WorkflPortfolioJob.isNewState(portfolio)) {
            // Take the first step of the portfolio, without access check.
            pfStep = new WorkflPfStepDao(context, getIdentityProvider()).findFirstByPortfolioId(portfolio.getId(), conn);
            checkAccess = false;
        } else if (!isPortfolioOwner) {
            pfStep = findPortfolioStep(portfolio, userId, context, conn);
            if (pfStep != null) {
                workflowstepId = pfStep.getId();
            }
        }

        // A portfolio member must have authenticated for the step.
        if (checkAccess && !isPortfolioOwner && !session.hasPin() && pfStep != null) {
            Logger.logTrace("Check workflow step access for portfolio with ID '" + portfolio.getId() + "' and current process workflow step with ID '" + pfStep.getId() + "'.");
            if (session.requiresOtpForStepAccess(portfolio, pfStep, context, conn)) {
                throw new SecResultException("User must authenticate with an OTP first.", 485);
            }
            if (session.requiresPasswordForStepAccess(portfolio, pfStep, context, conn)) {
                throw new SecResultException("User must authenticate with a password first.", 486);
            }
            if (session.requiresEidForStepAccess(portfolio, pfStep, context, conn)) {
                throw new SecResultException("User must authenticate with an eID first.", 485);
            }
        }

        String wf_action = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails";
        boolean isList = true;
        boolean allowFreePin = true;
        checkPortfolioAccess(portfolio, workflowstepId, wf_action, isList, allowFreePin, context, conn);

        boolean download = hasAnyParam(new String[]{"Download"});
        boolean downloadProtocol = hasAnyParam(new String[]{"DownloadProtocol"});
        boolean downloadOnly = isDownloadStep();
        boolean downloadGroupAttributeMismatch = !downloadOnly && hasAnyParam(
                "download-portfolio-extsig",
                "download-portfolio-before-revision",
                "download-portfolio-for-secsigner-webrun",
                "download-extsigned-docs"
        );
        if (downloadOnly || downloadGroupAttributeMismatch || download || downloadProtocol) {
            return createDownloadMap(portfolio, workflowstepId, context, conn, Boolean.TRUE);
        }

        WorkflDocumentDao docDao = new WorkflDocumentDao(context, getIdentityProvider());
        List<WorkflDocument> docList = docDao.findOrderedByPortfolio(portfolio.getId(), false, true, conn);

        // Restrict the documents to those of the step.
        if (portfolio.getSignDocumentSelection() != null && pfStep != null) {
            List<Long> documentIds = context.getStepService().listStepIds(pfStep.getId());
            if (CollectionUtils.isEmpty(documentIds))
                throw new SecResultException("There is no workflowdocument to be signed by the signer", 500);

            docList = docList.stream().filter(e -> documentIds.contains(e.getId())).collect(Collectors.toList());
        }

        // Get portfolio details.
        Logger.logTrace("Get portfolio details for portfolio with ID '" + portfolio.getId() + "'.");

        Map<String, Object> portfolioData = new LinkedHashMap<>(toMap(portfolio));
        buildPortfolioView(portfolio, portfolioData, context, conn);
        if (WorkflPortfolioJob.isNewState(portfolio)) {
            buildPortfolioData(portfolio, portfolioData, context, conn);
        }

        // Set the next signer.
        portfolioData.put("nextsigner", null);
        WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, conn);
        if (SoapUtils.isExactlyTrue(conf.getShowNextSigner()) && pfStep != null && !ServerSession.isExternalSession(session) && !WorkflPfStatusDao.isFinished(portfolio.getPortfolioState().intValue())) {
            WorkflPfStep nextPfStep = getNextStep(portfolio, pfStep, context, conn);
            if (nextPfStep != null) {
                portfolioData.put("nextsigner", portfolioStepDetails(nextPfStep, portfolio, context, conn));
            }
        }

        // Collect the documents that may be shown.
        List<? extends DocumentTemplate> permittedDocs = PortfolioDownloads.filterDocuments(docList, portfolio, workflowstepId, workflowstepId != null, false, context, conn);
        List<Map<String, Object>> docMapList = new LinkedList<>();
        if (permittedDocs != null) {
            // Check that the documents belong to the portfolio
            for (DocumentTemplate doc : permittedDocs) {

                if (!portfolioId.equals(doc.getOrgId()))
                    throw new SecResultException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.", 500);

                // Get document details
                docMapList.add(toDocumentMap(doc));
            }
        }
        portfolioData.put("docs", docMapList);

        addWorkflowDetails(portfolio, portfolioData, context, conn);

        // Get the list of all step IDs.
        List<Long> workflstepIds = new ArrayList<>();
        WorkflPfStepDao pfStepDao = new WorkflPfStepDao(context, getIdentityProvider());
        List<WorkflPfStep> pfStepList = pfStepDao.findOrderedByPortfolioId(portfolio.getId(), conn);
        if (!pfStepList.isEmpty()) {
            workflstepIds = pfStepList.stream().map(BusinessObject::getId).collect(Collectors.toList());
            if (!WorkflPortfolioJob.isNewState(portfolio)) {
                Long relevantStepId = (workflowstepId != null) ? workflowstepId : portfolio.getWorkflPfStepId();
                if ((relevantStepId != null) && !workflstepIds.contains(relevantStepId)) {
                    throw new SecResultException("Portfolio details are requested for portfolio with ID '" + portfolio.getId() + " and workflow portfolio step with ID '" + relevantStepId + "' which does not belong to the portfolios workflow.", 400);
                }
            }
        }
        portfolioData.put("steps", workflstepIds);

        // Add the processed steps.
        portfolioData.put("processedsteps", getPortfolioDocumentIds(portfolio, context, conn));

        if (workflowstepId == null) {
            portfolioData.put("workflowstepid", null);
            portfolioData.put("workflowstep", null);
        } else {
            pfStep = getPortfolioStep(workflowstepId, context, conn);

            if (isStepAccessible(portfolio, getSessionUserIdId(), pfStep, context, conn)) {
                // Check workflow step access before returning step details.
                Logger.logTrace("Check workflow step access for portfolio with ID '" + portfolioId + "' and current process workflow step with ID '" + pfStep.getId() + "'.");
                if (session.requiresOtpForStepAccess(portfolio, pfStep, context, conn)) {
                    throw new SecResultException("User must authenticate with an OTP first.", 485);
                }
                if (session.requiresPasswordForStepAccess(portfolio, pfStep, context, conn)) {
                    throw new SecResultException("User must authenticate with a password first.", 486);
                }
                portfolio.setCurrentStep(pfStep);
            }
            if (SoapUtils.isExactlyTrue(portfolio.getSigPosBySigner())) {
                portfolioData.put("sigposbysigner", Boolean.TRUE);
            }
            portfolioData.put("workflowstepid", pfStep.getId());
            portfolioData.put("workflowstep", getPortfolioStepDetails(pfStep, portfolio, context, conn));

            context.getPortfolioService().refreshPortfolios(Collections.singletonList(portfolio));
        }

        // Add the collection ID to the response.
        portfolioData.put("workflowcollectionid", portfolio.getOwnerInfo());
        portfolioData.put("collectionid", portfolio.getOwnerInfo());

        return portfolioData;
    }

	/*
 * Builds the download data for a workflow portfolio, decides which documents go
 * into each download, and records the download history.
 */

	/**
	 * This builds the map returned for a portfolio download. The keys hold the portfolio fields
	 * plus one entry per produced download ("download-portfolio", "download-protocol",
	 * "download-report" and others), insertion-ordered by the LinkedHashMap.
	 */
	private final Map<String, Object> createDownloadMap(WorkflPortfolio portfolio, Long stepId, RequestContext context,
			Connection connection, Boolean showAll) throws SecResultException, SQLException, SecSignerException {
		Map<String, Object> dataMap = new LinkedHashMap<>(toMap(portfolio));
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), context, connection);
		WorkflProtConf protocolConf = getProtocolConf(getSessionOrgId(), context, connection);
		boolean isStarter = Objects.equals(portfolio.getStartedBy(), getSessionUserIdId());
		// A starter counts as manager and observer too, so later checks on isManager or isObserver
		// also admit the starter.
		boolean isManager = isStarter || isPortfolioMember(portfolio, getSessionUserIdId(), context, connection);
		boolean isObserver = isStarter || isManager
				|| isPortfolioVisible(portfolio, getSessionUserIdId(), context, connection);
		boolean isSigner = false;
		boolean isExternalSession = ServerSession.isExternalSession(session);
		boolean signerAreOrdered = SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered());
		Long portfolioId = portfolio.getId();
		WflPfStepSigner stepSigner = null;
		WorkflPfStep step = null;
		int actionType;
		// The action type comes from the step's workflow action when a step is given. Otherwise
		// ordered portfolios use the preset's action type, and everything else falls back to 1
		// unless the webrun setting resolves it from the workflow configuration.
		if (stepId != null) {
			step = getPortfolioStep(stepId, context, connection);
			stepSigner = findSigner(portfolio, step, true, context, connection);
			isSigner = isStepAccessible(portfolio, getSessionUserIdId(), step, context, connection);
			actionType = new WflActionOptionDao(context, null)
					.getActionTypeId(step.getWorkflowActionId(), connection).intValue();
		} else if (signerAreOrdered) {
			actionType = 1;
			if (portfolio.getWorkflowPresetId() != null) {
				WorkflowPreset preset = findPresetById(portfolio.getWorkflowPresetId(), context, connection);
				if ((preset != null) && (preset.getAllowedActTypeId() != null)) {
					actionType = preset.getAllowedActTypeId().intValue();
				}
			}
		} else if (hasParameter("download-portfolio-for-secsigner-webrun")) {
			actionType = resolveWorkflowAction(portfolio, workflowConf);
		} else {
			actionType = 1;
		}
		boolean isProcessed = false;
		if (ExternalSession.isExternalSession(session)) {
			isProcessed = ((ExternalSession) session).isPortfolioProcessed(portfolio.getId());
		}
		boolean replaceUnsafeChars = true;
		// An explicit request parameter takes precedence over the setting. Any value other than
		// "true" (case-insensitive) disables replacement, and the default is true.
		if (hasAnyParam(new String[] { "ReplaceUnsafeFilenameChars" })) {
			replaceUnsafeChars = Boolean.parseBoolean(getFirstParamValue("ReplaceUnsafeFilenameChars"));
		} else if (hasParameter("ReplaceUnsafeFilenameChars")) {
			replaceUnsafeChars = Boolean.parseBoolean(getFirstParamValue(new String[] {
					"ReplaceUnsafeFilenameChars" }));
		}
		boolean signerRole = context.getDownloadPolicy().isAllowed(
				PortfolioDownloads.ProcessStatus.fromStatusCode(portfolio.getWorkflPfStatusId() == null ? 0 : portfolio.getWorkflPfStatusId().intValue()),
				PortfolioDownloads.SignerRole.resolveRole(isExternalSession, isObserver, isManager, isStarter), getSessionOrgId());
		boolean forceDownloadDocs = hasAnyParam(new String[] { "Download" })
				|| hasAnyParam("download-portfolio", "download-portfolio-consise", "download", "download-sig",
						"download-doc-or-sig");
		boolean forceDownloadProtocol = hasAnyParam(new String[] { "DownloadProtocol" })
				|| hasParameter("download-protocol");
		boolean forceDownloadReport = hasAnyParam(new String[] { "DownloadSigReport" })
				|| hasParameter("download-report");
		boolean hasDownloadPermission = false;
		boolean hasProtocolPermission = false;
		boolean hasReportPermission = false;
		// A set of (document ID, file name, kind) triples, so the same file reported twice by a
		// builder is recorded once.
		Set<Triple<Long, String, DocumentKind>> downloadHistory = new HashSet<>();
		// Only the branch-specific downloads below run when no explicit download parameter or flag
		// is set and the request is not a download request; exactly one of those settings applies,
		// checked in this order.
		if (!isDownloadStep() && !forceDownloadDocs && !forceDownloadProtocol && !forceDownloadReport) {
			if (hasParameter("download-portfolio-before-revision")) {
				if (!isStarter && !isManager) {
					throw new SecResultException("Cannot download documents for portfolio with ID '" + portfolio.getId()
							+ "'. The user isn't starter (or manager) of workflow with ID '" + portfolio.getWorkflowId()
							+ "'.", 403);
				}
				ExportOptions opts = new ExportOptions();
				opts.setDocuments(workflowConf.getBooleanSetting("adddocumentsinzip_starter"));
				opts.setSignatures(workflowConf.getBooleanSetting("addsignaturesinzip_starter"));
				opts.setVerificationReport(workflowConf.getBooleanSetting("addvrfyreportinzip_starter"));
				opts.setProtocol(workflowConf.getBooleanSetting("addprotocolinzip_starter"));
				opts.setAllowed(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				// The configuration option is negated, so enabling "genzipforsingledoc" yields
				// false here.
				boolean createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_starter");
				dataMap.put("download-portfolio", PortfolioDownloads.createPortfolioZipFromWorkflow(portfolio.getId(), stepId,
						stepSigner, opts, false, createZipForSingleDoc, downloadHistory, context, connection));
			} else if (hasParameter("download-portfolio-extsig")) {
				if (!isStarter && !isManager && !isSigner) {
					throw new SecResultException("Cannot download external signed documents for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is neither the starter (or manager) nor a signer in of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				List documents = new WorkflDocumentDao(context, null).findByPortfolio(portfolioId, true, connection);
				dataMap.put("download-portfolio-extsig", PortfolioDownloads.createZipFromDocuments(portfolio.getId(), stepId,
						documents, replaceUnsafeChars, downloadHistory, context, connection));
			} else if (hasParameter("download-portfolio-for-secsigner-webrun")) {
				if (!isStarter && !isManager && !isSigner) {
					throw new SecResultException("Cannot download documents to sign using SecSigner for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is neither the starter (or manager) nor a signer in of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				String externSecret = null;
				if (session instanceof ExternalSession) {
					externSecret = ((ExternalSession) session).getSecret();
				}
				String sessionId = session.getIdentifier();
				String baseUrl = getServerBaseUrl();
				SigAnnotation sigAnnotation = getSigAnnotation(WorkflActionTypeDao.getSignatureLevel(actionType), context,
						connection);
				SigAnnotation defaultAnnotation = getSigAnnotation(6, context, connection);
				List documents = new WorkflDocumentDao(context, getIdentityProvider()).findByPortfolio(portfolioId, false,
						connection);
				List documentsToSign;
				// Ordered portfolios put every document into the webrun file. Unordered ones keep
				// only the documents the current step is meant to sign.
				if (signerAreOrdered) {
					documentsToSign = documents;
				} else {
					documentsToSign = PortfolioDownloads.filterDocuments(documents, portfolio, stepId, true, true, context,
							connection);
				}
				IdProfile idProfile = null;
				if (session.isLoggedIn()) {
					if (isExternalSession) {
						idProfile = IdProfileDao.fromWorkflowStepSigner(((ExternalSession) session).getSigner());
					} else {
						idProfile = loadSessionIdProfile(context, connection);
					}
				}
				// Annotations are applied to external signers only when the workflow configuration
				// enables it.
				boolean annotateExternal = isExternalSession
						&& SoapUtils.isExactlyTrue(workflowConf.getAnnotateExternalSigner());
				// A single cache is shared across all documents, so repeated lookups while
				// building annotations are done once per request.
				Map lookupCache = new HashMap();
				List annotationData = new ArrayList<>();
				// A sorted set means the webrun file lists each URL once, in a stable order.
				TreeSet<String> downloadUrls = new TreeSet<>();
				for (DocumentTemplate document : (List<DocumentTemplate>) documentsToSign) {
					Logger.info("Workflow document '" + document.getDocumentName() + "' with ID " + document.getDocumentId()
							+ " will be put into the SecSigner webrun file.");
					String urlPrefix = baseUrl + "/rest/signatureportal/v1/SPWorkflowDocument/" + document.getDocumentId()
							+ "/Download/";
					// The download link authenticates with the external secret if there is one, else with the session ID
					String downloadUrl;
					// The external secret wins over the session ID. Without either, no download
					// URL can be built, so the request fails with 500.
					if (null != externSecret) {
						downloadUrl = urlPrefix + "ExternSecret/" + externSecret;
					} else {
						if (null == sessionId) {
							throw new SecResultException("Cannot generate a SecSigner document download URL since session ID and session external secret are both null. Portfolio ID '"
									+ portfolio.getId() + "', workflow ID '" + portfolio.getWorkflowId() + "'.", 500);
						}
						downloadUrl = urlPrefix + "SessionID/" + sessionId;
					}
					downloadUrls.add(downloadUrl);
					List annotationItems = getAnnotationItems(portfolio, step, document.getDocumentId(), true,
							lookupCache, context, connection);
					if (annotationItems != null) {
						for (PDFAnnotationDataItem item : (List<PDFAnnotationDataItem>) annotationItems) {
							annotationData.add(mergeAnnotationItem(item, sigAnnotation, defaultAnnotation, idProfile,
									annotateExternal, lookupCache, portfolio.getId(), context, connection));
						}
					}
				}
				String verifyUrlPrefix = baseUrl + "/rest/signatureportal/v1/SPPortfolio/" + portfolio.getId()
						+ "/VerifySignedDocuments/";
				String verifyUrl;
				// No null check on sessionId is needed here, because an empty document list skips
				// the loop above.
				if (null != externSecret) {
					verifyUrl = verifyUrlPrefix + "ExternSecret/" + externSecret;
				} else {
					verifyUrl = verifyUrlPrefix + "SessionID/" + sessionId;
				}
				// The action type is appended so the verification endpoint knows which action was
				// performed.
				String verifyUrlWithAction = verifyUrl + "/WorkflowAction/" + actionType;
				boolean createTimestamp = SoapUtils.isExactlyTrue(workflowConf.getCreateTsp());
				// A "createtsp" request parameter overrides the workflow configuration in either
				// direction.
				String createTspParam = getFirstParamValue(new String[] { "createtsp" });
				if (createTspParam != null) {
					createTimestamp = Boolean.parseBoolean(createTspParam);
				}
				dataMap.put("download-secsignerwr",
						buildWebrunFile(downloadUrls, annotationData, verifyUrlWithAction, createTimestamp));
			} else if (hasParameter("download-extsigned-docs")) {
				if (!isStarter && !isManager) {
					throw new SecResultException("Cannot download external signed documents for portfolio with ID '"
							+ portfolio.getId() + "'. The user is not the starter or a manager of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				WorkflRevsnDoc doc = new WorkflRevsnDoc();
				doc.setPortfolioId(Objects.toString(portfolio.getId(), null));
				doc.setRevision(portfolio.getRevision());
				doc.setExternallySigned(Boolean.TRUE);
				List revisionDocs = new RevsnDocDao(context, getIdentityProvider()).findByExample(doc, connection);
				// Document and signature bytes are loaded with no size limit before zipping. Any
				// read failure aborts the whole download.
				for (WorkflRevsnDoc revisionDoc : (List<WorkflRevsnDoc>) revisionDocs) {
					try {
						int maxSize = Integer.MAX_VALUE;
						revisionDoc.setDocument(WorkflDocumentDao.readDocumentDataPrefix(revisionDoc, maxSize));
						revisionDoc.setSignature(WorkflDocumentDao.readSignatureDataPrefix(revisionDoc, maxSize));
					} catch (Exception e) {
						Logger.error(e);
						throw new SecSignerException("Could not read the workflow revision document or signature with ID "
								+ revisionDoc.getId() + ": " + e.getMessage());
					}
				}
				boolean signatureReport = false;
				boolean createZipForSingleDoc = false;
				ExportOptions opts = new ExportOptions();
				opts.setSignatures(true);
				opts.setAllowed(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				dataMap.put("download-extsigned-docs",
						PortfolioDownloads.createZipFromDocumentList(portfolio.getId(), stepId, null, revisionDocs, opts,
								signatureReport, createZipForSingleDoc, downloadHistory, false, context, connection));
			}
		} else {
			// Users without a role in the portfolio need the matching permission for the requested download
			if (!isStarter && !isManager && !isObserver && !isSigner && !isProcessed) {
				if (!forceDownloadDocs && !hasAnyParam("download", "download-sig", "download-doc-or-sig")) {
					if (forceDownloadProtocol) {
						requireRight(
								"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
								context, connection);
						hasProtocolPermission = true;
					} else {
						if (!forceDownloadProtocol) {
							throw new SecResultException("Cannot download portfolio with ID '" + portfolio.getId()
									+ "'. The user is neither the starter nor a the signer of workflow.", 403);
						}
						requireRight(
								"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport",
								context, connection);
						hasReportPermission = true;
					}
				} else {
					requireRight("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
							context, connection);
					hasDownloadPermission = true;
				}
			}
			if (forceDownloadDocs) {
				boolean addDocuments = false;
				boolean addSignatures = true;
				boolean addReport = true;
				boolean addProtocol = false;
				boolean signatureReport = true;
				boolean createZipForSingleDoc = false;
				boolean excludeProtocol = hasParameter("download-portfolio-consise");
				// For finished unordered portfolios where the same signer signs across the
				// portfolio, a protocol is generated and stored once before zipping. Signers on
				// external sessions get their own signer protocol, while starters, managers and
				// permitted users get the complete protocol. The hasExternalSignerProtocol and
				// hasCompleteProtocol checks prevent duplicates on repeated downloads.
				if (!signerAreOrdered && WorkflowConfService.isSameSignerViaPortfolio(workflowConf, portfolio)
						&& WorkflPfStatusDao.isFinished(portfolio.getWorkflPfStatusId().intValue())) {
					RevsnDocDao revisionDocDao = new RevsnDocDao(context, null);
					if (!isStarter && !isManager && !hasDownloadPermission) {
						if (isSigner && isExternalSession
								&& !revisionDocDao.hasExternalSignerProtocol(portfolio, connection)) {
							storeRemoteSigHistory(PortfolioDocuments.create(portfolio, step,
									WorkflDocumentDao.newSignDocument(WorkflowProtocolBuilder.generateSignerProtocol(
											portfolio, stepSigner, workflowConf, protocolConf, false, context,
											connection))),
									context, connection);
						}
					} else if (!revisionDocDao.hasCompleteProtocol(portfolio, connection)) {
						storeRemoteSigHistory(PortfolioDocuments.create(portfolio, null,
								WorkflDocumentDao.newSealDocument(WorkflowProtocolBuilder.generateCompleteProtocol(
										portfolio, workflowConf, protocolConf, false, excludeProtocol, context,
										connection))),
								context, connection);
					}
				}
				// Zip contents come from the workflow configuration option set for the caller's
				// role. Ordered portfolios pick the option set by action type, where 1 selects the
				// sig-verification options and anything else the direct-sig options. Then, in
				// order, come signer (external or internal), observer, and
				// starter/manager/permitted.
				if (signerAreOrdered) {
					if (actionType == 1) {
						createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_sigverification");
						addReport = workflowConf.getBooleanSetting("addvrfyreportinzip_sigverification");
						addProtocol = workflowConf.getBooleanSetting("addprotocolinzip_sigverification");
						addSignatures = workflowConf.getBooleanSetting("addsignaturesinzip_sigverification");
						addDocuments = workflowConf.getBooleanSetting("adddocumentsinzip_sigverification");
					} else {
						createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_directsig");
						addReport = workflowConf.getBooleanSetting("addvrfyreportinzip_directsig");
						addProtocol = workflowConf.getBooleanSetting("addprotocolinzip_directsig");
						addSignatures = workflowConf.getBooleanSetting("addsignaturesinzip_directsig");
						addDocuments = workflowConf.getBooleanSetting("adddocumentsinzip_directsig");
					}
					signatureReport = false;
				} else if (isSigner) {
					if (isExternalSession) {
						createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_external");
						addReport = workflowConf.getBooleanSetting("addvrfyreportinzip_external");
						addProtocol = workflowConf.getBooleanSetting("addprotocolinzip_external");
						addSignatures = workflowConf.getBooleanSetting("addsignaturesinzip_external");
						addDocuments = workflowConf.getBooleanSetting("adddocumentsinzip_external");
					} else {
						createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_signer");
						addReport = workflowConf.getBooleanSetting("addvrfyreportinzip_signer");
						addProtocol = workflowConf.getBooleanSetting("addprotocolinzip_signer");
						addSignatures = workflowConf.getBooleanSetting("addsignaturesinzip_signer");
						addDocuments = workflowConf.getBooleanSetting("adddocumentsinzip_signer");
					}
				} else if (!isStarter && !isManager && !hasDownloadPermission) {
					if (isObserver) {
						createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_observer");
						addReport = workflowConf.getBooleanSetting("addvrfyreportinzip_observer");
						addProtocol = workflowConf.getBooleanSetting("addprotocolinzip_observer");
						addSignatures = workflowConf.getBooleanSetting("addsignaturesinzip_observer");
						addDocuments = workflowConf.getBooleanSetting("adddocumentsinzip_observer");
						signatureReport = false;
					}
				} else {
					createZipForSingleDoc = !workflowConf.getBooleanSetting("genzipforsingledoc_starter");
					addReport = workflowConf.getBooleanSetting("addvrfyreportinzip_starter");
					addProtocol = workflowConf.getBooleanSetting("addprotocolinzip_starter");
					addSignatures = workflowConf.getBooleanSetting("addsignaturesinzip_starter");
					addDocuments = workflowConf.getBooleanSetting("adddocumentsinzip_starter");
					signatureReport = false;
				}
				ExportOptions opts = new ExportOptions();
				opts.setDocuments(addDocuments);
				opts.setSignatures(addSignatures);
				opts.setVerificationReport(addReport);
				opts.setProtocol(addProtocol);
				opts.setAllowed(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				dataMap.put("download-portfolio", PortfolioDownloads.createPortfolioZipWithOptions(portfolio.getId(),
						stepId, stepSigner, opts, signatureReport, createZipForSingleDoc, downloadHistory,
						showAll.booleanValue(), excludeProtocol, isSigner, context, connection));
			} else if (forceDownloadProtocol) {
				if (!isStarter && !isManager && !isObserver && !hasProtocolPermission) {
					throw new SecResultException("Cannot download complete protocol for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is not the starter (or manager or observer) of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				// The complete protocol is stored into the revision history only once, for
				// finished portfolios signed remotely by the same signer. The copy returned to the
				// caller is generated separately.
				if (WorkflowConfService.isSameSignerRemoteViaPortfolio(workflowConf, portfolio)
						&& WorkflPfStatusDao.isFinished(portfolio.getWorkflPfStatusId().intValue())
						&& !new RevsnDocDao(context, null).hasCompleteProtocol(portfolio, connection)) {
					storeRemoteSigHistory(PortfolioDocuments.create(portfolio, null,
							WorkflDocumentDao.newSealDocument(WorkflowProtocolBuilder.generateCompleteProtocol(portfolio,
									workflowConf, protocolConf, false, false, context, connection))),
							context, connection);
				}
				DocumentContent content = WorkflowProtocolBuilder.generateCompleteProtocol(portfolio, workflowConf,
						protocolConf, true, false, context, connection);
				// The protocol has no document ID, so its history entry uses null.
				downloadHistory.add(new Triple<>(null, content.getName(), DocumentKind.WORKFLOW_PROTOCOL));
				dataMap.put("download-protocol", content);
			} else {
				// With neither documents nor protocol requested, only the signature report is
				// valid; any other request is rejected with 400.
				if (!forceDownloadReport) {
					throw new SecResultException("Cannot download a single document as this is for a portfolio. Use /rest/signatureportal/v1/SPWorkflowDocument/<workflowdocumentid>",
							400);
				}
				if (!isStarter && !isManager && !isObserver && !isSigner && !hasReportPermission) {
					throw new SecResultException("Cannot download signature verification reports for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is not the starter (or manager or observer) nor a signer of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				boolean signatureReport = true;
				boolean createZipForSingleDoc = true;
				ExportOptions opts = new ExportOptions();
				opts.setVerificationReport(true);
				opts.setAllowed(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				dataMap.put("download-report", PortfolioDownloads.createPortfolioZip(portfolio.getId(), stepId,
						stepSigner, opts, signatureReport, createZipForSingleDoc, downloadHistory, true, false, context,
						connection));
			}
		}
		// Runs after every branch, so each entry added to downloadHistory by any of the builders
		// above is persisted in the same request. If the set is empty, nothing is written.
		saveDownloadHistory(portfolioId, stepId, downloadHistory, context, connection);
		return dataMap;
	}

	private final void saveDownloadHistory(Long portfolioId, Long stepId,
			Set<Triple<Long, String, DocumentKind>> downloadHistory, RequestContext context, Connection connection)
			throws SecSignerException {
		String secSignId = null;
		String emailAddress = null;
		String externalRestKey = null;
		// Only one identity field is filled, depending on the session type. Unlisted types leave
		// all three null, and the history rows are still written.
		switch (session.getSessionType()) {
		case 1:
			secSignId = String.valueOf(session.getSecSignId());
			break;
		case 6:
		case 10:
			emailAddress = ((ExternalSession) session).getEmailAddress();
			break;
		case 19:
			externalRestKey = String.valueOf(session.getUserId().getPin().getExtAccountName());
			break;
		default:
			break;
		}
		PflDwnldHistoryService historyService = new PflDwnldHistoryService(context, null);
		Date currentDate = new Date();
		// Every entry shares one timestamp, so all files from a single download carry the same
		// download date.
		for (Triple<Long, String, DocumentKind> entry : downloadHistory) {
			PflDwnldHistory historyRecord = new PflDwnldHistory();
			historyRecord.setDateDownloaded(currentDate);
			historyRecord.setDocumentName(entry.getSecond());
			historyRecord.setDocumentType(entry.getThird());
			historyRecord.setSecSignId(secSignId);
			historyRecord.setEmailAddress(emailAddress);
			historyRecord.setApiUserName(externalRestKey);
			historyRecord.setPortfolioId(portfolioId);
			historyRecord.setWflPortfolioStepId(stepId);
			// The first failing insert aborts the loop, so entries after it are not saved.
			try {
				historyService.save(historyRecord, connection);
			} catch (SecSignerException | SQLException | BoException ex) {
				throw new SecSignerException("Cannot insert workflow portfolio download history entry.", ex);
			}
		}
	}

	private final Map<String, Object> buildPortfolioData(WorkflPortfolio portfolio, Map<String, Object> dataMap,
			RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		return context.getPortfolioService().applyPortfolioFields(portfolio, dataMap);
	}

	private final Map<String, Object> buildPortfolioView(WorkflPortfolio portfolio, Map<String, Object> dataMap,
			RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException {
		return context.getPortfolioService().mapPortfolioFields(portfolio, dataMap);
	}

	private final void addWorkflowDetails(WorkflPortfolio portfolio, Map<String, Object> dataMap,
			RequestContext context, Connection connection) throws SQLException, SecResultException, SecSignerException {
		if (portfolio.getWorkflowId() != null) {
			Workflow workflow = getWorkflow(portfolio.getWorkflowId(), context, connection);
			if (workflow != null) {
				dataMap.put("description", workflow.getDescription());
				dataMap.put("workflowname", workflow.getName());
				dataMap.put("workflownote", workflow.getNote());
				dataMap.put("sigposbyworkfluser", workflow.getSigPosByWorkflUser());
				// The workflow note is the fallback when the portfolio has no note of its own.
				if (portfolio.getNote() == null || portfolio.getNote().isEmpty()) {
					dataMap.put("note", workflow.getNote());
				}
				// Keys already taken from the portfolio are kept, and the workflow values only
				// fill gaps.
				if (!dataMap.containsKey("signerareordered")) {
					dataMap.put("signerareordered", workflow.getSignerAreOrdered());
				}
				if (!dataMap.containsKey("sigposbysigner")) {
					dataMap.put("sigposbysigner", workflow.getSigPosBySigner());
				}
			}
			List<WorkflClosure> workflowClosures = new WorkflClosureDao(context, getIdentityProvider())
					.findByWorkflowId(portfolio.getWorkflowId(), connection);
			if (!workflowClosures.isEmpty()) {
				List<Object> closureMaps = new ArrayList<>(workflowClosures.size());
				for (WorkflClosure workflowClosure : workflowClosures) {
					closureMaps.add(toMap(workflowClosure));
				}
				dataMap.put("workflowclosures", closureMaps);
			} else {
				dataMap.put("workflowclosures", Collections.emptyList());
			}
		}
		// The portfolio closures are written to the same "workflowclosures" key as the workflow
		// closures above. When both are present, this later value is the one kept.
		List<WorkflPfClosure> portfolioClosures = new WorkflPfClosureDao(context, getIdentityProvider())
				.findByPortfolioId(portfolio.getId(), connection);
		if (portfolioClosures.isEmpty()) {
			dataMap.put("workflowclosures", Collections.emptyList());
		} else {
			List<Object> closureMaps = new ArrayList<>(portfolioClosures.size());
			for (WorkflPfClosure portfolioClosure : portfolioClosures) {
				closureMaps.add(toMap(portfolioClosure));
			}
			dataMap.put("workflowclosures", closureMaps);
		}
		dataMap.put("portfoliomanagers",
				portfolioManagerList(portfolio.getWorkflowId(), portfolio.getId(), context, connection));
		dataMap.put("portfolioobservers", getPortfolioObserverDetails(portfolio.getId(), context, connection));
		// The configuration is reloaded here and not passed in, so this method can run on its own.
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), context, connection);
		Map<String, Object> closureConfig = new HashMap<>();
		closureConfig.put("closuresallowed", workflowConf.getAllowClosures());
		closureConfig.put("archiveemailaddress", workflowConf.getArchiveMailAddress());
		closureConfig.put("emailaddressonerror", workflowConf.getMailAddressOnError());
		closureConfig.put("emailaddressoncancel", workflowConf.getMailAddressOnCancel());
		dataMap.put("workflowclosureconfig", closureConfig);
	}

	private final List<WflPfStepSigner> findStepSigners(RequestContext context, Connection connection, Long stepId)
			throws SecSignerException, SQLException {
		return new WorkflowPfStepSignerDao(context, getIdentityProvider()).findByStep(stepId, connection);
	}

	/**
	 * Keys are the lowercase names the callers' maps expect. The access map is keyed by step ID as
	 * a string, and "workfldocaccess" is present but null when the document has no access map.
	 */
	public static Map<String, Object> toDocumentMap(DocumentTemplate doc) {
		Map<String, Object> docMap = new HashMap<>();
		docMap.put("documentid", doc.getDocumentId());
		docMap.put("documentname", doc.getDocumentName());
		docMap.put("documentsize", doc.getVersion());
		docMap.put("signaturename", doc.getCode());
		docMap.put("signaturesize", doc.getSortIndex());
		docMap.put("tobesigned", doc.isSigned());
		docMap.put("contextid", doc.getWorkflowId());
		docMap.put("docpatternid", doc.getWorkflowId());
		if (doc.getAccessMap() != null) {
			Map<Long, WorkflPfDocAccess> accessMap = doc.getAccessMap();
			HashMap<String, Object> accessMapFragment = new HashMap<>();
			// Step IDs become string keys because the map is serialized as a keyed object.
			accessMap.forEach(
					(stepId, docAccess) -> accessMapFragment.put(stepId.toString(), toMap(docAccess)));
			docMap.put("workfldocaccess", accessMapFragment);
		} else {
			docMap.put("workfldocaccess", null);
		}
		return docMap;
	}

	private final Long resolveFlagId(String flagName) {
		// This returns the ID of the other flag: a name matching flag 0 yields flag 1's ID, and
		// any other name, including null, yields flag 0's ID.
		if (getPathParam(0).equalsIgnoreCase(flagName)) {
			return getPathParamLong(1);
		}
		return getPathParamLong(0);
	}

	private final void deletePortfolios(Long[] portfolioIds, boolean hardDelete, RequestContext context,
			Connection connection) throws SecSignerException, SQLException, SecResultException {
		// The permission check runs before the input check, so a caller without delete permission
		// is rejected even when the IDs are null.
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio", context,
				connection);
		if (portfolioIds == null) {
			throw new SecResultException("Could not delete portfolios. Given ids are null.", 400);
		}
		WorkflowHistoryService historyService = new WorkflowHistoryService(context, getIdentityProvider());
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(context, getIdentityProvider());
		// Each portfolio is processed in turn, so a failure stops the loop and leaves the earlier
		// portfolios already cancelled or removed.
		for (Long portfolioId : portfolioIds) {
			WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
			// Portfolios that are not already deleted are cancelled first. A hard delete then
			// writes a history entry before removing the portfolio, so the record exists before
			// the data goes.
			if (!WorkflPfStatusDao.isDeleted(portfolio.getWorkflPfStatusId())) {
				cancelPortfolio(portfolio, 8, context, connection);
			}
			if (hardDelete) {
				historyService.createHistory(portfolio, 41, connection);
				portfolioJob.deletePortfolio(portfolio.getId(), connection);
			}
		}
	}
	
	// Deletes a pending workflow step from a portfolio
	private final void checkPortfolioAndStep(Long portfolioId, Long wfStepId, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {
		WorkflPortfolio portfolio = getPortfolio(portfolioId, rc, con);
		
		checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio", false, true, rc, con);
		
		WorkflPfStep wpfs = getPortfolioStep(wfStepId, rc, con);

		if (SoapUtils.isTrue(wpfs.getProcessed()))
			throw new SecResultException("Cannot delete workflow steps that have been processed", 403);

		WorkflPfStepDao wpsDao = new WorkflPfStepDao(rc, getIdentityProvider());
		boolean isCurrentStep = portfolio.getWorkflPfStepId().equals(wpfs.getId());
		boolean isLastStep = wpsDao.isLastStep(wpfs, con);
		
		// A started portfolio must keep at least one pending step, so its current step cannot be
		// deleted when it is also the last pending one. A portfolio that has not started may lose
		// all of its steps.
		if (portfolio.getDateStarted() != null && isCurrentStep && isLastStep)
			throw new SecResultException("Cannot delete the only pending workflow step", 403);


		WflPfStepSigner userSigner = getStepSigner(portfolio, wpfs, getEffectiveUserId(), rc, con);
		
		StepSignerAssignment assignment = new StepSignerAssignment();
		assignment.setPortfolio(portfolio);
		assignment.setDeletedStep(wpfs);
		assignment.setSigner(userSigner);
		assignment.setStep(wpfs);
		
		// Signer changes are applied before the portfolio advances or the deletion event fires, so
		// both already see the step marked as removed.
		applySignerChanges(Collections.singletonList(assignment), rc, con);
		
		WorkflowTask currentTask = WorkflowTask.create(portfolio, 22);
		// Only when the deleted step is the current step of a started portfolio does the portfolio
		// move on. In every other case only the step-deleted event is raised.
		if (portfolio.getDateStarted() != null && portfolio.getWorkflPfStepId().equals(wpfs.getId())) {
			advancePortfolios(ProcessedPortfolio.createList(portfolio, wpfs, getParams()), assignment, null, rc, con);
		} else {
			rc.getHistoryService().recordHistoryWithAction(portfolio, wpfs, assignment, currentTask, null);
		}

		try {

			// The row is deleted last, after the advance or the event, so that those still find
			// the step in the database.
			wpsDao.deleteById(wfStepId, con);

		} catch (BoException | SQLException e) {
			Logger.error(e);
			throw new SecSignerException("Error while deleting WorkflPfStep for workflowStepId " + wfStepId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}
	
	// Collects the processed steps of a portfolio with their signed and requested documents
	private final Map<String, Object> getPortfolioVerificationResults(Long portfolioId, Long wfStepId, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException {
		// External sessions are refused before anything is loaded.
		if (session instanceof ExternalSession)
			throw new SecResultException("Cannot get portfolio process results for external signer.", 403);
		
		Long userId = getEffectiveUserId();
		if (userId == null)
			throw new SecResultException("Cannot get portfolio verification details. A user must be logged in.", 401);
		
		WorkflPortfolio portfolio = getPortfolio(portfolioId, rc, con);
		
		checkPortfolioAccess(portfolio, wfStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults", true, true, rc, con);

		// The caller's id is set as owner or manager on the loaded portfolio object only, so that
		// the info added below treats the caller in that role.
		if (isPortfolioOwner(portfolio, userId)) {
			portfolio.setCreatedBy(userId);
		}
		
		if (isPortfolioMember(portfolio, userId, rc, con)) {
			portfolio.setManagerId(userId);
		}
		
		Map<String, Object> ret = new LinkedHashMap<>();
		buildPortfolioView(portfolio, ret, rc, con);
		// Verification info is added only for portfolios that were not created from a preset.
		if (portfolio.getWorkflowPresetId() == null) {
			addWorkflowDetails(portfolio, ret, rc, con);
		}

		Set<Object> validDocIds = null;
		WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), rc, con);
		if (wfStepId != null) {
			WorkflPfStep wpfs = getPortfolioStep(wfStepId, rc, con);
			
			WflPfStepSigner signer = getStepSigner(portfolio, wpfs, userId, rc, con);
			if (signer == null) {
				Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The user is not a signer of the workflow step with ID '" + wfStepId + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.");
				// Callers who are not signers of the given step get only the portfolio info, with
				// no "steps" entry.
				return ret;
			}
			
			// When process results, signer info and signer details are all switched off,
			// participants see nothing beyond the portfolio info.
			if (SoapUtils.isNotTrue(conf.getShowProcessResults()) && SoapUtils.isNotTrue(conf.getShowSignerInfo()) && SoapUtils.isNotTrue(conf.getShowSignerDetails())) {
				Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The information is switched off in the workflow config for a workflow participant.");
				return ret;
			}
			
			Long actionTypeId = new WflActionOptionDao(rc, null).getActionTypeId(wpfs.getWorkflowActionId(), con);
			// With signer info and signer details both off, only action types 1 and 19 may go on
			// to see step results.
			if (SoapUtils.isNotTrue(conf.getShowSignerInfo()) && SoapUtils.isNotTrue(conf.getShowSignerDetails()) && actionTypeId.intValue() != 1 && actionTypeId.intValue() != 19) {
				Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The workflow action type is null in the workflow step with ID '" + wfStepId + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.");
				return ret;
			}
	
			validDocIds = new HashSet<>(PortfolioDownloads.collectSignerDocumentIds(portfolio, signer, rc, con));
		}
		else {
			// The old status is reported only when no step id is given.
			ret.put("oldstatus", new WorkflowHistoryService(rc, getIdentityProvider()).findOldStatuses(portfolio.getId(), con));
		}

		List<WorkflPfStep> steps = new WorkflPfStepDao(rc, getIdentityProvider()).findProcessedByPortfolioId(portfolio.getId(), con);

		Map<String, Object> stepsResult = new LinkedHashMap<>();
		ret.put("steps", stepsResult);
		
		if (!steps.isEmpty()) {
			UploadDocRequestDao uplDao = new UploadDocRequestDao(rc, getIdentityProvider());
			WorkflowHistoryService wfhService = new WorkflowHistoryService(rc, getIdentityProvider());
			for (WorkflPfStep wpfs : steps) {
				Logger.debug("Get information for portfolio with ID '" + portfolio.getId() + "' about processed workflow step with ID '" + wpfs.getId() + "' for workflow with ID '" + wpfs.getWorkflowId() + "'.");
				Map<String, Object> stepResult = getPortfolioStepDetails(wpfs, portfolio, rc, con);
				
				List<SignedDocumentTo> docList = uplDao.findSignedDocuments(wpfs.getId(), portfolio.getId(), con);
				if (CollectionUtils.isNotEmpty(docList)) {
					List<Map<String, Object>> requestDocList = new ArrayList<>(docList.size());
					for (SignedDocumentTo doc : docList) {
						Map<String, Object> docData = new HashMap<>();
						docData.put("name", doc.getDocumentName());
						docData.put("required", doc.getComplete());
						requestDocList.add(docData);
					}
					stepResult.put("uploaddocuments", requestDocList);
				}
				
				List<WorkflDocHistory> history = wfhService.findDocHistories(portfolio, wpfs, new int[] { WorkflPfStatusDao.PROCESSED }, con);
				if (CollectionUtils.isNotEmpty(history)) {
					// Portfolio status and message are taken from the history record of the first
					// document history entry.
					WorkflowHistory wfsh = wfhService.getById(history.get(0).getWorkflowHistoryId(), con);
					if (wfsh != null) {
						stepResult.put("portfoliostatus", wfsh.getWorkflowPfStatusId());
						stepResult.put("portfoliostatusmsg", wfsh.getPortfolioStatusMsg());
					}
					
					List<WorkflDocHistory> filteredHistory = new ArrayList<>(history);
					// Document filtering applies only to step-scoped requests. A null set of valid
					// ids hides every document.
					if (wfStepId != null) {
						if (validDocIds == null) {
							// The signer may not see any of the documents
							filteredHistory.clear();
						}
						else {
							Iterator<WorkflDocHistory> it = filteredHistory.iterator();
							while (it.hasNext()) {
								WorkflDocHistory wfdh = it.next();
								if (!validDocIds.contains(wfdh.getDocumentId()))
									it.remove();
							}
						}
					}

					List<Map<String,Object>> signedDocs = filteredHistory.stream().map(docHistory -> toMap(docHistory)).collect(Collectors.toList());
					// Template portfolios further restrict the list to documents whose
					// "documentid" is disclosed for this step.
					if (portfolio.getWorkflowPresetId() != null) {
						List<Long> disclosedDocs = rc.getStepService().listStepIds(wpfs.getId());
						List<Map<String,Object>> templateDocs = signedDocs.stream().filter(m -> disclosedDocs.contains(m.get("documentid"))).collect(Collectors.toList());
						signedDocs = templateDocs;
					}
					stepResult.put("signeddocuments", signedDocs);
				}
				else {
					// The key is always present, so clients can tell "no documents" from a missing
					// step.
					stepResult.put("signeddocuments", null);
				}
				
				// Steps are keyed by their id as a string. The LinkedHashMap keeps the order
				// returned by getProcessedSteps.
				stepsResult.put(String.valueOf(wpfs.getId()), stepResult);
			}
		}
		
		ret.put("invalidationDetails", rc.getInvalidationService().getPortfolioSignerInfo(portfolio));
		ret.put("refuseDetails", rc.getInvalidationService().getPortfolioStepInfo(portfolio));

		return ret;
	}
	
	
	
		protected Map<String, Object> startRemoteSignature(WorkflPortfolio wfpf, WorkflPfStep wpfs, int actionTypeId, boolean invited, Map<String, Object> params, RequestContext rc, Connection con) throws SecSignerException, SecResultException, SQLException {
			List<SignatureDocument> signDocs = prepareSignatureDocuments(wfpf, wpfs, null, invited, actionTypeId, params, rc, con);
			
			Map<String, Object> ret = createRemoteSignatureProcess(signDocs, params, rc, con);
			
			// The encoded step id is added to the provider result so the client can refer back to
			// the step.
			ret.put("workflowstepid", BaseDao.idOf(wpfs));
			return ret;
		}
	
		protected Map<String, Object> createRemoteSignatureProcess(List<SignatureDocument> signDocs, Map<String, Object> params, RequestContext rc, Connection con) throws SecSignerException, SecResultException, SQLException {
			Long orgId = getSessionOrgId();
			boolean isExternal = session instanceof ExternalSession;
			IdProfile signer = getSignerProfile(rc, con);
			
			try {
				RemoteSigProv remSigProv = getRemoteSigProv(params, rc, con);
				
				if (remSigProv == null) {
					throw new SecResultException("Could not find a remote signature provider.", 404);
				}
				
				RemSigProvAccnt remSigAcc = null;
				// An explicitly given account is loaded within the caller's org. Without one, or
				// if it is not found, the session's default account for the provider type is used.
				Long remSigAccId = MapHelper.getLong(params, new String[] { "remsigaccountid" });
				if (remSigAccId != null) {
					remSigAcc = new RemSigProvAccntBo(rc, getIdentityProvider()).getAccount(remSigAccId, orgId, con);
				}
				
				if (remSigAcc == null) {
					remSigAcc = findDefaultRemSigAccount(remSigProv.getRemSigProvTypeId().intValue(), orgId, rc, con);
				}
				
				WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), rc, con);
				
				// Separate processes are kept only for external sessions, and only when the
				// workflow config asks for it.
				boolean keepProcSeparate = isExternal && SoapUtils.isTrue(conf.getSeparateExternalProcesses());
				
				Map<String, Object> resultMap = startRemoteSignature(rc, con, remSigProv.getId(), remSigAcc, keepProcSeparate, params, signDocs, signer);
				
				String remSigProcId = MapHelper.getString(resultMap, new String[] {"sigprocessid"});
				// The process id from the result must be registered in the session. Otherwise the
				// call fails with not found.
				SignatureProcessBase rsp = RemoteSignatureService.getSignatureProcess(session, remSigProcId);
				if (rsp == null)
					throw notFound("Remote signature process", remSigProcId);

				return resultMap;
				
			} catch (ConnectionException e) { 
				throw new SecResultException(e.getLocalizedMessage(), 400, e);
			} catch (ParseException | IOException e) {
				// External callers get the generic message without the exception text.
				throw new SecResultException(isExternal ? "Could not create remote signature process" : "Could not create remote signature process: " + e.getMessage(), 400, e);
			} catch (SignMeException e) {
				throw new SecResultException("Could not create remote signature process: the provider reported error " + e.getErrorCode() + ".", 400, e);
			}
		}

		protected IdProfile getSignerProfile(RequestContext rc, Connection con) throws SecSignerException, SecResultException {
			IdProfile signer = null;
			Long orgId = getSessionOrgId();
			
			// External signers get a profile built from their session data. Logged-in users get
			// their stored identity profile.
			if (session instanceof ExternalSession) {
				ExternalSession es = (ExternalSession)session;
				Logger.info("Create remote signature process on documents for external signature creation by user with email address '" + es.getEmailAddress() + "' in org " + OrgDao.findShortNameByOrgId(orgId, rc, con) + " (" + orgId + ")");
				
				signer = IdProfileDao.fromWorkflowStepSigner(es.getSigner());
			} else {
				Long userId = getEffectiveUserId();
				Logger.info("Create remote signature process on documents for user with userIdId '" + userId + "' in org " + OrgDao.findShortNameByOrgId(orgId, rc, con) + " (" + orgId + ")");
				
				signer = loadSessionIdProfile(rc, con);
			}
			
			return signer;
		}

		protected List<SignatureDocument> prepareSignatureDocuments(WorkflPortfolio wfpf, WorkflPfStep wpfs, WorkflowCollection collection, boolean invited, int actionTypeId, Map<String, Object> params, RequestContext rc, Connection con) throws SecSignerException, SecResultException, SQLException {
			List<SignatureDocument> result = new LinkedList<SignatureDocument>();
			
			List<WorkflDocument> wfDocs = new WorkflDocumentDao(rc, getIdentityProvider()).findByPortfolio(wfpf.getId(), true, con);
			if (CollectionUtils.isEmpty(wfDocs)) {
				throw new SecResultException("Cannot create remote signature process. Portfolio with ID '" + wfpf.getId() + "' does not contain any documents.", 500);
			}
			
			// The documents to sign can be a subset of the portfolio's documents. An empty subset
			// is rejected after the count has been logged.
			List<DocumentTemplate> docs = new ArrayList<>(PortfolioDownloads.filterDocuments(wfDocs, wfpf, wpfs.getId(), true, true, rc, con));
			
			Logger.info("Create remote signatures for " + docs.size() + " documents and total size of " + formatTotalSize(docs) + ".");
			
			if (CollectionUtils.isEmpty(docs))
				throw new SecResultException("Could not process portfolio with ID '" + wfpf.getId() + "' in workflow step with ID '"+wpfs.getId()+"' as no document shall be signed.", 500);
			
			checkNotAlreadySigned(wfpf, wpfs, docs, actionTypeId, rc, con);

			PortfolioStepAction action = new PortfolioStepAction();
			action.setPortfolio(wfpf);
			action.setStep(wpfs);
			action.setSequence(docs.size());
	
			if (collection != null) {
				action.setCollectionId(collection.getToken());
			}
			
			// Counter-signing starts from the invited flag. It is cleared for every document when
			// signature fields are disabled in the server config, because that setting is the same
			// for the whole loop.
			boolean doesCounterSign = invited;
			for (DocumentTemplate doc : docs) {
				Logger.debug("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '"+wfpf.getId()+"' to be signed.");
				
				byte[] content = doc.getDocumentContent();
				SignatureDocument signDoc = new SignatureDocument(content, doc.getName());
				signDoc.setPortfolioId(wfpf.getId());
				signDoc.setWorkflowStepId(wpfs.getId());
				signDoc.setActionTypeId(actionTypeId);
				signDoc.setDocumentId(doc.getDocumentId());
			
				signDoc.setHasDescriptors(CollectionUtils.isNotEmpty(getAnnotationItems(wfpf, wpfs, doc.getDocumentId(), true, params, rc, con)));
	
				FormFieldDataItem[] sigFields = null;
				
				if (rc.getSettings().isSignatureFieldsEnabled()) {
					if (doc instanceof WorkflDocument) {
						sigFields = getDocumentFormFields((WorkflDocument) doc, rc, con);
					}
				} else {
					doesCounterSign = false;
				}

				signDoc.setFields(sigFields);
				
				signDoc.setCounterSign(doesCounterSign);
				
				signDoc.setEntry(action);
				
				result.add(signDoc);
			}
			
			// Portfolio documents that were not selected for signing are marked as skipped.
			markDocumentsSkipped(wfpf, rc, con, wfDocs.stream().filter(d -> !docs.contains(d)).collect(Collectors.toList()));
			
			try {
				Long processUserId = getEffectiveUserId();
				// For external sessions the licence is checked against the portfolio initiator
				// rather than the session user. The check counts one unit per prepared document.
				if (session instanceof ExternalSession)
					processUserId = wfpf.getStartedBy();
				LicenceCounters.getInstance().recordOperation(actionTypeId, result.size(), processUserId, getSessionOrgId(), con);
				
			} catch (SecSignerException e) {
				Logger.error(e);
				
				throw new SecResultException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, e);
				
			}
			
			return result;
		}
		
		// Refuses documents that this user has already signed with the same kind of action
		private final void checkNotAlreadySigned(WorkflPortfolio wfpf, WorkflPfStep wpfs, List<? extends DocumentTemplate> signDocs, int actionTypeId, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {
			// The repeated-signature check runs only if the workflow config enables it for this
			// action type.
			boolean restrictPPE = WorkflowConfService.isSameSignerForbidden(loadWorkflowConf(getSessionOrgId(), rc, con), actionTypeId);
			if (!restrictPPE)
				return;
			 
			if (wfpf.getWorkflowPresetId() != null) {
				// Reads the signer data stored in the info dictionary of the PDF documents
				Long signerId = getEffectiveUserId();
				
				for (DocumentTemplate doc : signDocs) {
					byte[] content = doc.getDocumentContent();
					
					if (!StringUtil.isPdf(content))
						continue;
					
					try {
						PdfDocument pdf = new PdfDocument(content);
						
						if (pdf.getSignatureCount() <= 0 && pdf.getTimestampCount() <= 0)
							continue;
						
						boolean foundSig = false;
						for (PdfRevision rev : pdf) {
							PdfDictionary doc2 = rev.getDocument();
	
							PdfDictionary root = (PdfDictionary)doc2.resolveEntry("Root");
							if (root != null) {
								
								PdfDictionary info = (PdfDictionary)root.resolveEntry("Info");
								if (info != null) {
									for (String key : info.getKeys()) {
										// Only info entries whose key starts with "SecSignSP-" are
										// signer records. Keys starting with "SecSignSP-TAN-" are
										// skipped.
										if (!key.startsWith("SecSignSP-") || key.startsWith("SecSignSP-TAN-"))
											continue;
										
										JsonObject sigSignerData = JsonParser.parse(((PdfTextObject)info.resolveEntry(key)).getText());
										
										JsonValue2 signerVal = sigSignerData.getJsonValue("signer");
										JsonValue2 wfActionType = sigSignerData.getJsonValue("wflactiontype");
										
										int[] proposalTypes = WorkflActionTypeDao.getEquivalentActionTypes(actionTypeId);
										int[] signatureTypes = null;
										if (wfActionType != null)
											signatureTypes = WorkflActionTypeDao.getEquivalentActionTypes(wfActionType.getLong().intValue());
										
										// An entry without a stored action type counts as the same
										// kind of signature.
										boolean equal = true;
										if(signatureTypes != null) {
											equal = Arrays.equals(signatureTypes, proposalTypes);
										}
										
										// Signing is refused only when the signature types match
										// and the stored signer equals the current user id.
										if (equal && SoapUtils.equalsNullSafe(signerVal.getValue(), signerId))
											throw new SecResultException("Could not process portfolio with ID '" + wfpf.getId() + "' in workflow step with ID '"+wpfs.getId()+"' as the document '"+doc.getName()+"' is already signed by this user.", 500);
										foundSig = true;
									}
								}
							}
						}
						
						if (!foundSig) {
							int signatures = pdf.getSignatureCount();
						}
						
					} catch (ParseException | PdfException | JsonParseException e) {
						throw internalError("Cannot parse document " + doc.getName(), e);
					}
				}
			} else {
				// Counts the signatures already stored for these documents
				long signedDocCount = countSignedDocuments(wfpf, wpfs, signDocs, WorkflActionTypeDao.getEquivalentActionTypes(actionTypeId), rc, con);
				if (signedDocCount > 0)
					throw new SecResultException("Could not process portfolio with ID '" + wfpf.getId() + "' in workflow step with ID '"+wpfs.getId()+"' as " + signedDocCount + " document(s) are already signed by this user.", 500);
			}
		}
		
		private final Map<String, Object> checkRemoteSignProcess(String remSigProcId, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException {
			SignatureProcessBase spBase = RemoteSignatureService.getSignatureProcess(session, remSigProcId);
			// Only remote signature processes can be checked. Any other process type, or none, is
			// a bad request.
			if (!(spBase instanceof SignatureProcessState))
				throw new RestException("Cannot check remote signature process. The signature process is not of type remote signature process.");
			
			Map<String,Object> ret = new HashMap<>();
			ret.put("portfoliodid", spBase.getFirstDocumentId());
			ret.put("workflowstepid", spBase.getFirstDocumentRevision());
			
			// A locked process returns just the portfolio and step ids, without contacting the
			// provider.
			if (spBase.isLocked())
				return ret;
			
			Long orgId = getSessionOrgId();
			
			SignatureProcessState sp = (SignatureProcessState) spBase;
			String successURL = sp.getSuccessUrl();
			List<PortfolioStepAction> actions = sp.getEntries();
			
			// Processes that have already finished are answered from their stored state. Failed
			// preset portfolios also get a back link to the preset editor.
			if (spBase.hasLastError()) {
				ret.put("error", spBase.getLastError());
				if (CollectionUtils.isNotEmpty(actions) && actions.get(0).getPortfolio().getWorkflowPresetId() != null)
					ret.put("backurl", "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/" + actions.get(0).getPortfolio().getWorkflowPresetId() + "?pid=" + BaseDao.idOf(actions.get(0).getPortfolio()));
				return ret;
			} else if (spBase.isFinished()) {
				ret.put("success", Boolean.TRUE);
				if (session instanceof ExternalSession) {
					ExternalSession es = (ExternalSession)session;
					ret.put("sendredirect", ExternalSignaturePage2.buildSignatureUrlWithSecret(es.getPortfolioId(), es.getSecret(), "Done"));
				}
				else if (successURL != null) {
					ret.put("sendredirect", Url.appendQuery(successURL, "status=success"));
				}
				else {
					// Without a success URL, the redirect goes to the status page of the first
					// action's portfolio and step.
					ret.put("sendredirect", SignatureEditorPage.buildEditorUrl("SignatureStatus", actions.get(0).getPortfolio(), BaseDao.idOf(actions.get(0).getStep()), null, "success"));
				}
				return ret;
			}
			
			boolean lockRemSigProc = Boolean.parseBoolean(getFirstParamValue(new String[] {"locksigprocess"}));
			// The lock is taken only on request, and only if the process has not been locked
			// before.
			if (lockRemSigProc && sp.getLockedAt() == null) {
				spBase.lock();
			}
			
			try {
				Map<String, Object> checkDetails = checkSignatureProcess(remSigProcId, rc, con);
				ret.putAll(checkDetails);
			} catch (ConnectionException e) {
				throw new SecResultException(e.getLocalizedMessage(), 400, e);
			} catch (ParseException e) {
				throw new SecResultException("Could not check signature process: " + e.getMessage(), 400, e);
			} catch (SignMeException e) {
				throw new SecResultException("Could not check signature process: the provider reported error " + e.getErrorCode() + ".", 400, e);
			}
			
			if (isSignedState(MapHelper.getString(ret, new String[] { "signaturestate" }))) {
				try {
					Long processUserId = getEffectiveUserId();
					// Usage is counted for every action before completion. For external sessions
					// each action is charged to its portfolio initiator and the session email is
					// recorded.
					for(PortfolioStepAction action : actions) {
						int actionTypeId = action.findActionTypeId(con);
						int docCount = action.getSequence();
						
						String processUserEmail = null;
						if (session instanceof ExternalSession) {
							processUserId = action.getPortfolio().getStartedBy();
							processUserEmail = ((ExternalSession)session).getEmailAddress();
						}
						LicenceCounters.getInstance().dispatchOperation(actionTypeId, docCount, processUserId, orgId, processUserEmail);
					}
					
				} catch (SecSignerException e) {
					Logger.error(e);
					
					throw new SecResultException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, e);
					
				}
				
				try {
					// Completion happens first, then each portfolio moves to its next step, and
					// only then is the process marked succeeded. Any failure marks the process
					// failed. SecResultExceptions are rethrown unchanged, and all other exceptions
					// are wrapped as internal errors.
					copySignatureProcessDocuments(remSigProcId, rc, con);
					
					for(PortfolioStepAction action : actions) {
						moveToNextStep(ProcessedPortfolio.createList(action.getPortfolio(), action.getStep(), ret), null, rc, con);
					}
					
					spBase.markFinished();
					
					ret.put("success", Boolean.TRUE);
					if (session instanceof ExternalSession) {
						ExternalSession es = (ExternalSession)session;
						ret.put("sendredirect", ExternalSignaturePage2.buildSignatureUrlWithSecret(es.getPortfolioId(), es.getSecret(), "Done"));
					}
					else if (successURL != null) {
						ret.put("sendredirect", Url.appendQuery(successURL, "status=success"));
					}
					else {
						ret.put("sendredirect", SignatureEditorPage.buildEditorUrl("SignatureStatus", actions.get(0).getPortfolio(), BaseDao.idOf(actions.get(0).getStep()), null, "success"));
					}
				} catch (SecResultException e) {
					spBase.failWith(e.getMessage());
					
					throw e;
				} catch (Exception e) {
					spBase.failWith(e.getMessage());
					
					throw internalError("Could not move portfolio to next step", e);
				}
			}
			else {
				// An unsuccessful state sends the user to an "errorRemSig" page. External signers
				// go back to the signature editor instead of the status page.
				if (session instanceof ExternalSession) {
					ExternalSession es = (ExternalSession)session;
					ret.put("sendredirect", SignatureEditorPage.buildEditorUrl(orgId, es.getSecret(), "errorRemSig"));
				}
				else if (successURL != null) {
					ret.put("sendredirect", Url.appendQuery(successURL, "status=errorRemSig"));
				}
				else {
					ret.put("sendredirect", SignatureEditorPage.buildEditorUrl("SignatureStatus", actions.get(0).getPortfolio(), BaseDao.idOf(actions.get(0).getStep()), null, "errorRemSig"));
				}
			}
			
			return ret;
		}

	/*
 * Contains the signature specific parts of portfolio processing.
 *
 */

    /**
     * Creates local signatures of documents in a portfolio basing on a workflow step.
     * @param portfolio the portfolio
     * @param step workflow step of the portfolio
     * @param actionTypeSequenceNo sequence number of the workflow action type
     * @param signUnitId id of the signature unit to use or {@code null}
     * @param withTimestamp whether a timestamp shall be requested after signature
     * @param withTimestamping whether the documents shall only be timestamped instead of signed
     * @param withAnnotation whether annotations shall be enabled on the documents
     * @param annotations request parameters used for the annotations
     * @param ctx service context
     * @param dbConn JDBC connection to the database
     * @return key-value pairs to become http response arguments
     */
    protected Map<String, Object> startLocalSignature(WorkflPortfolio portfolio, WorkflPfStep step, int actionTypeSequenceNo,
                                                      Long signUnitId, boolean withTimestamp, boolean withTimestamping, boolean withAnnotation,
                                                      Map<String, Object> annotations, RequestContext ctx, Connection dbConn)
            throws SecSignerException, SecResultException, SQLException, TokenException {
        // Local signatures need the signer's own units or keys, so an external portal session is
        // refused before any work is done.
        if (session != null && session instanceof ExternalSession) {
            throw new SecResultException("Cannot create a local signature process in an external signature portal session.",
                    491);
        }
        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");

        Long userId = getEffectiveUserId();
        Logger.logInfo("Creating a " + (withTimestamping ? "timestamping" : "local signature") +
                " process on documents in portfolio with ID '" + portfolio.getId() + "' for userIdId '" + userId + "'");
        WorkflDocumentDao wflDocumentDao = new WorkflDocumentDao(ctx, getIdentityProvider());
        List<WorkflDocument> wflDocuments = wflDocumentDao.findOrderedByPortfolio(portfolio.getId(), true,
                true, dbConn);

        // An empty portfolio and a portfolio whose documents are all filtered out for this step
        // are rejected separately, each with status 500.
        if (wflDocuments.isEmpty()) {
            throw new SecResultException("Cannot create a " + (withTimestamping ? "timestamping" : "local signature") +
                    " process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.",
                    500);
        }

        List<DocumentTemplate> docTemplates = new ArrayList<>(PortfolioDownloads.filterDocuments(wflDocuments,
                portfolio, step.getId(), true, true, ctx, dbConn));

        Logger.logInfo("Creating a " + (withTimestamping ? "timestamping" : "local signature") + " process for " + docTemplates.size() +
                " documents having a total size of " + formatTotalSize(docTemplates) + ".");

        if (CollectionUtils.isEmpty(docTemplates)) {
            throw new SecResultException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with " +
                    "ID '" + step.getId() + "' as no document shall be " + (withTimestamping ? "timestamped" : "signed") + ".",
                    500);
        }
        // Documents are prepared for the step before any signature request is built from their
        // data.
        checkNotAlreadySigned(portfolio, step, docTemplates, actionTypeSequenceNo, ctx, dbConn);

        PortfolioStepAction entry = new PortfolioStepAction();
        entry.setPortfolio(portfolio);
        entry.setStep(step);
        LinkedList<SignatureDocument> sigRequests = new LinkedList<SignatureDocument>();
        for (DocumentTemplate template : docTemplates) {
            Logger.logTrace("Add document with ID '" + template.getDocumentId() + "' in portfolio with ID '" +
                    portfolio.getId() + "' to be " + (withTimestamping ? "timestamped." : "signed."));
            byte[] fileBytes = template.getDocumentData();
            FormFieldDataItem[] formFields = null;
            if (ctx.getSettings().isSignatureFieldsEnabled()) {
                if (template instanceof WorkflDocument) {
                    formFields = getDocumentFormFields((WorkflDocument)template, ctx, dbConn);
                }
            } else {
                // When signatures are disabled in the configuration, annotations are switched off
                // for every document. This overwrites the parameter for the rest of the method,
                // not just for this iteration.
                withAnnotation = false;
            }
            SignatureDocument sigReq = new SignatureDocument();
            sigReq.setFileBytes(fileBytes);
            sigReq.setFileName(template.getName());
            sigReq.setDocumentId(template.getDocumentId());
            sigReq.setSessionId(portfolio.getId());
            sigReq.setUserId(step.getId());
            sigReq.setPageNumber(actionTypeSequenceNo);
            sigReq.setFields(formFields);
            sigReq.setEnabled(withAnnotation);
            sigReq.setEntry(entry);
            sigRequests.add(sigReq);
        }

        // Licence counters are charged only for real signatures and before any signing starts. If
        // the licence is exhausted, no signature process is started.
        if (!withTimestamping) {
            try {
                LicenceCounters.getInstance().recordOperation(actionTypeSequenceNo, sigRequests.size(), userId,
                        getOrgIdOrDefault(), dbConn);
            } catch (SecSignerException e) {
                Logger.logException(e);
                throw new SecResultException("Licence is exhausted for a local signature type. " +
                        "Please contact the support to increase your licence limits", 400, e);
            }
        }

        SignatureProcessBase sigProcReq = new SignatureProcessBase(getSessionOrgId());
        sigProcReq.setSignerId(userId);
        sigProcReq.setDocuments(sigRequests);

        String sigProcessId = startSignatureProcess(sigProcReq, getSessionOrgId());

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("sigprocessid", sigProcessId);
        resultMap.put("signaturestate", "NONE");
        resultMap.put("workflowstepid", step.getId());
        Logger.logInfo("Processing a " + (withTimestamping ? "timestamping" : "local signature") +
                " process for signature process ID " + sigProcessId + ".");
        SecSignatureService sigService = new SecSignatureService(ctx, getIdentityProvider());

        int sigLevel;
        sigLevel = WorkflActionTypeDao.getSignatureLevel(actionTypeSequenceNo);

        // The action type decides how the signing unit is chosen. A qualified signature overrides
        // any signUnitId passed by the caller with the first usable smartcard unit found. An
        // advanced signature only checks that the user has at least one local softkey and keeps
        // the passed signUnitId.
        if (WorkflActionTypeDao.isQualifiedSignature(actionTypeSequenceNo)) {
            //find signature unit for signing
            SignUnit[] signUnits = ctx.getSignUnitManager().getSignUnits();
            Long qualifiedSignUnitId = null;
            if (signUnits != null) {
                for (SignUnit signUnit : signUnits) {
                    X509Cert certificate = signUnit.getSigningCert();
                    // A unit qualifies only if its smartcard is usable and its certificate is a
                    // signing certificate, is a CA certificate and is not lenient. The loop stops
                    // at the first match, so the order of the configured units decides which one
                    // is used.
                    if (!signUnit.isSoftKey() && signUnit.isSignReady() && certificate.isQualifiedCertificate() && certificate.isCaCertificate() && !signUnit.getSigningCert().isLenient()) {
                        qualifiedSignUnitId = Long.valueOf(signUnit.getSignUnitId());
                        break;
                    }
                }
            }
            // This is also reached when no sign units are configured at all, because the loop
            // above is skipped for a null array.
            if (qualifiedSignUnitId == null) {
                throw new SecResultException("No smartcard with qualified certificate available but requested. Cannot " +
                        "sign documents in portfolio with ID '" + portfolio.getId() + "' in the workflow step with " +
                        "ID '" + step.getId() + "'", 400);
            }
            signUnitId = qualifiedSignUnitId;
        } else if (WorkflActionTypeDao.isAdvancedSignature(actionTypeSequenceNo)) {
            //check for local softkeys
            SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(ctx, getIdentityProvider());
            List<SoftSignUnit> softSignUnits = softSignUnitDao.findByUserIdOrGroupId(userId, getSessionOrgId(), dbConn);
            if (CollectionUtils.isEmpty(softSignUnits)) {
                throw new SecResultException("Cannot sign the portfolio. Workflow action type is '" + actionTypeSequenceNo +
                        "' but no local softkey for user with ID '" + userId + "' set up.",
                        412);
            }
        }

        progress = 0;
        // Progress runs over one unit per document plus half as many again for verifying and
        // saving, rounded up through integer division; for 5 documents this is 5 + (6 / 2) = 8.
        progressMax = sigRequests.size() + (sigRequests.size() + 1) / 2;
        boolean addAnnotation = false;

        Date now = new Date();
        SigAnnotation annotation = getSigAnnotation(sigLevel, ctx, dbConn);
        // Level 6 is also loaded for the handwritten signature annotation, in addition to the
        // annotation for the actual signature level.
        SigAnnotation handwrittenSignatureAnnotation = getSigAnnotation(6, ctx, dbConn);
        IdProfile idProfile =
                loadSessionIdProfile(ctx, dbConn);

        final LinkedList<DocumentSig> documentSigs = new LinkedList<DocumentSig>();
        for (SignatureDocument sigRequest : sigRequests) {
            byte[] fileBytes = sigRequest.getFileBytes();
            Long pdfPageNumber = sigRequest.getPageNumber() == null ? null : Long.valueOf(sigRequest.getPageNumber().longValue());
            int docType = 0;
            // The type code follows the content rather than the file name. PDF is checked before
            // XML, and content that is neither keeps type 0.
            if (StringUtil.isPdf(fileBytes)) {
                docType = 3;
            } else if (StringUtil.isXml(fileBytes, null)) {
                docType = 4;
            }
            progressMessage = sigRequest.getFileName();
            progress++;
            // Cancellation is checked once per document, after the progress has moved forward.
            // Annotations saved for earlier documents stay stored when the process is cancelled.
            if (canceled) {
                //throw error
                throw new SecResultException("The local signature creation of " + progressMax + " document was canceled.", 422);
            }
            try {
                //apply annotation
                List<PDFAnnotationDataItem> documentAnnotations = null;
                // Timestamp-only processing adds no annotations. The document is stored with a
                // null annotation array.
                if (!withTimestamping) {
                    List<PDFAnnotationDataItem> documentAnnotationDataItems = getAnnotationItems(portfolio,
                            step, pdfPageNumber, true, annotations, ctx, dbConn);
                    if (documentAnnotationDataItems != null) {
                        documentAnnotations = new ArrayList<PDFAnnotationDataItem>(documentAnnotationDataItems.size());
                        for (PDFAnnotationDataItem documentAnnotationDataItem : documentAnnotationDataItems) {
                            PDFAnnotationDataItem documentAnnotation = mergeAnnotationItem(documentAnnotationDataItem, annotation, handwrittenSignatureAnnotation,
                                    idProfile, addAnnotation, annotations, portfolio.getId(),
                                    ctx, dbConn);
                            setSignatureInfo(portfolio, step, userId, now, documentAnnotation,
                                    false, ctx, dbConn);
                            documentAnnotations.add(documentAnnotation);
                        }
                    }
                }
                //add documentSig
                documentSigs.add(createDocumentSig(fileBytes, sigRequest.getFileName(), docType, pdfPageNumber,
                        CollectionUtils.toArray(documentAnnotations), sigRequest.getFields(),
                        Boolean.parseBoolean(sigRequest.getHashAlgorithm()), ctx));
            } catch (Exception e) {
                Logger.logException(e);
                throw internalError("Could not prepare document sig instance to sign document in portfolio with ID '" +
                        portfolio.getId() + "'", e);
            }
        } //end for all requests

        DocumentSig[] documentSigs2;
        // In timestamping mode every document is parsed as PDF, whatever docType was detected
        // above, so non-PDF content fails here with status 400.
        if (withTimestamping) {
            progressMessage = "Timestamping...";
            for (DocumentSig documentSig : documentSigs) {
                PdfDocument pdfDoc;
                try {
                    pdfDoc = new PdfDocument(documentSig.getDocument());
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not parse the PDF document to be timestamped: " + e.getMessage(),
                            400);
                }
                byte[] documentBytes;
                try {
                    // A placeholder for the timestamp is reserved in the document first. The token
                    // is requested over the bytes that have been prepared this way, and is then
                    // inserted into that same placeholder, so these three steps must stay in this
                    // order.
                    documentBytes = pdfDoc.addDocumentTimestamp(8000, null, null,
                            (FormFieldDataItem[]) (Object) documentSig.getPdfFormFields(),
                            SoapUtils.isExactlyTrue(documentSig.getPdfFormFieldsReadOnly()));
                } catch (OutOfMemoryError e) {
                    String message = "Cannot prepare the PDF document for timestamp insertion due to insufficent memory: " +
                            e.getMessage();
                    Logger.logExceptionWithMessage(e, message);
                    throw new SecResultException(message, 400);
                } catch (Exception e) {
                    String message = "Cannot prepare the PDF document for timestamp insertion: " + e.getMessage();
                    Logger.logExceptionWithMessage(e, message);
                    throw new SecResultException(message, 400);
                }
                ArchiveTimestamp timestamp;
                try {
                    timestamp = sigService.requestTimestamp(documentBytes, (byte[]) null);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not request a signature timestamp: " + e.getMessage(),
                            400);
                }
                try {
                    pdfDoc.insertSignature(timestamp.getEncoded());
                    documentSig.setSignature(pdfDoc.saveToBytes());
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not insert the signature timestamp just received into the document: " + e.getMessage(),
                            400);
                }
            }
            documentSigs2 = documentSigs.toArray(new DocumentSig[]{});
        } else { //end if: timestamping only
            ReqSign sigRequest = new ReqSign();
            //create request
            sigRequest.setWaitForCardAndPin(false);
            // An explicit sign unit takes priority. Without one, action type 5 is signed with a
            // seal and carries no user ID, while every other type is bound to the requesting user.
            if (signUnitId != null) {
                sigRequest.setSignUnitId(signUnitId);
            } else if (actionTypeSequenceNo != 5) {
                sigRequest.setUserId(userId.intValue());
            }
            sigRequest.setDocumentSig(documentSigs.toArray(new DocumentSig[]{}));
            if (actionTypeSequenceNo == 5) {
                sigRequest.setUseSeal(true);
            }
            if (withTimestamp) {
                Logger.logInfo("Will request a timestamp after signature.");
            }
            sigRequest.setGenerateTimestamp(withTimestamp);
            sigRequest.setRequestStartedByUserIdId(getEffectiveUserId());
            //sign
            progressMessage = "Signing...";

            SignatureResponse result = sigService.signDocuments(sigRequest,
                    getSessionOrgId(), dbConn);

            Logger.logInfo("Signature creation result: SecPKIStatus=" + result.getStatusCode());

            // This must pass before the signatures returned by the service are used. After that
            // they are verified in one batch and only then saved.
            checkResponse(result);
            documentSigs2 = result.getSignatures();
        }

        progressMessage = "Verifying...";
        // Verifying and saving each add a quarter of the extra units, computed by integer
        // division; for 5 documents each adds 6 / 4 = 1, and for a single document each adds 2 / 4
        // = 0.
        progress += (sigRequests.size() + 1) / 4;
        addSignatures(sigProcReq, documentSigs2, ctx, dbConn);

        progressMessage = "Saving Signatures...";
        progress += (sigRequests.size() + 1) / 4;

        copySignatureProcessDocuments(sigProcessId, ctx, dbConn);

        //save into DB
        Long sigProcOrgId = getSessionOrgId();
        // A session without an organisation falls back to the portfolio's organisation for storing
        // the process and the history.
        if (sigProcOrgId == null) {
            sigProcOrgId = portfolio.getOrgId();
        }
        saveSignatureProcess(sigProcessId, sigProcOrgId);

        // save the remote signature history entry
        RemoteSigHstryManager sigHstryManager = new RemoteSigHstryManager(ctx, getIdentityProvider());
        List<RemoteSigHstry> sigHstryItems = new ArrayList<RemoteSigHstry>();
        // One history entry is cloned from the master per prepared document, so every entry shares
        // the same date, address and step and differs only in the document name.
        if (!CollectionUtils.isEmpty(documentSigs)) {
            final InetAddress clientAddr = getClientAddress();
            String ipAddress = (clientAddr == null) ? null : clientAddr.getHostAddress();
            final String userAgent = getRequest().getUserAgent();

            RemoteSigHstry masterItem = sigHstryManager.loadWithOwner(userId, dbConn);
            masterItem.setOrgId(sigProcOrgId);
            masterItem.setRemoteSignProcId(String.valueOf(portfolio.getId()));
            masterItem.setRemSigProvTypeId(Long.valueOf(6L));
            masterItem.setRemSigActionTypeId(null);
            masterItem.setSignatureDate(new Date());
            masterItem.setDocumentName((String)null);
            masterItem.setLastName(ipAddress);               //IP address
            masterItem.setEmailAddress(userAgent);
            masterItem.setPortfolioId(portfolio.getId());
            masterItem.setSequenceNumber(actionTypeSequenceNo);
            masterItem.setWorkflowStepId(step.getId());
            for (DocumentTemplate documentTemplate : docTemplates) {
                RemoteSigHstry sigHstry;
                try {
                    sigHstry = (RemoteSigHstry) masterItem.clone();
                } catch (CloneNotSupportedException e) {
                    throw new SecResultException(e.getMessage(), 500, e);
                }
                sigHstry.setFirstName(documentTemplate.getName());
                sigHstryItems.add(sigHstry);
            }
        }
        try {
            sigHstryManager.filterVisibleFields(sigHstryItems, sigProcOrgId, dbConn);
        } catch (BoException e) {
            Logger.logException(e);
            throw new SecResultException("Cannot store remote signature history entry in database: " + e.getMessage(),
                    500, e);
        }

        // Documents that were found in the portfolio but filtered out of this step are passed on
        // for notification. This relies on WorkflDocument equality matching the filtered
        // instances.
        List<WorkflDocument> otherDocuments =
                wflDocuments.stream().filter(document -> !docTemplates.contains(document)).collect(Collectors.toList());
        notifyRemainingDocuments(portfolio, ctx, dbConn, otherDocuments);

        resultMap.put("signaturestate", "SIGNED");
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /**
     * Creates a copy of a refused portfolio for resubmission.
     * @param portfolio a portfolio to create a resubmission portfolio for
     * @param ctx a service context
     * @param dbConn JDBC connection to the database
     * @return the ID of the new portfolio
     */
    @NotNull
    protected Long resubmitPortfolio(@NotNull WorkflPortfolio portfolio, RequestContext ctx, Connection dbConn) throws SQLException, SecSignerException, SecResultException, BoException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        // Only portfolios in state 45 can be resubmitted. Any other state is refused with status
        // 403 before the copy is made.
        if (portfolio.getPortfolioState().intValue() != 45) {
            throw new SecResultException("The portfolio with ID '" + portfolio.getId() + "' is not in the correct state: " +
                    "only refused portfolios can be used for resubmission.", 403);
        }
        //make sure that the current user may use the portfolio for next steps
        if (!portfolio.isEffectiveUser(getEffectiveUserId()) && !isPortfolioMember(portfolio, getEffectiveUserId(), ctx, dbConn)) {
            throw new SecResultException("You don't have permission to use portfolio with ID '" + portfolio.getId() +
                    "' for resubmission.", 403);
        }
        WorkflPortfolio newPortfolio = copyPortfolio(portfolio, false, ctx, dbConn);

        final Map<String, Object> refusal = new HashMap<String, Object>();
        // The refusal is fetched into a new map before it is saved again, so a missing reason is
        // stored as null.
        refusal.putAll(ctx.getInvalidationService().getSigningState(portfolio, true));

        ctx.getInvalidationService().addComment(portfolio, (String) refusal.get("refreason"));

        return newPortfolio.getId();
    }

    /**
     * Creates simple signatures for the documents in a portfolio.
     * Submitters action is specified by action type sequence number.
     *
     * @param portfolio the portfolio to use
     * @param step the workflow step of the portfolio
     * @param actionTypeSequenceNo sequence number of the chosen action type
     * @param requestParams request parameters
     * @param ctx service context
     * @param dbConnection JDBC connection to the database
     * @return key-value pairs with the signature state and the workflow step ID
     */
    protected Map<String, Object> createSimpleSignatures(WorkflPortfolio portfolio, WorkflPfStep step, int actionTypeSequenceNo,
                                                         Map<String, Object> requestParams, RequestContext ctx, Connection dbConnection)
            throws SecSignerException, SecResultException, SQLException {

        Objects.requireNonNull(portfolio, "Cannot create simple signature on portfiolio. Portfolio is null.");
        Logger.logInfo("Create simple signatures on documents in portfolio with ID '" + portfolio.getId() + "' for user with userIdId '" + getEffectiveUserId() + "'");

        Long userId = getEffectiveUserId();
        Long orgId = getSessionOrgId();
        if (orgId == null)
            orgId = portfolio.getOrgId();

        int level = 0; //non-zero for an external signer
        IdProfile idProfile = null;
        // External signers use a profile built from the session's signer, and level 1 marks them.
        // Non-zero level switches licence accounting to the portfolio's effective user.
        if (session instanceof ExternalSession) {
            idProfile = IdProfileDao.fromWorkflowStepSigner(((ExternalSession) session).getSigner());
            level = 1;
        } else {
            idProfile = loadSessionIdProfile(ctx, dbConnection);
        }

        boolean onlyNewDocs = true;
        WorkflDocumentDao documentDao = new WorkflDocumentDao(ctx, getIdentityProvider());
        final List<WorkflDocument> allDocuments = documentDao.findByPortfolio(portfolio.getId(), onlyNewDocs,
                dbConnection);

        if (CollectionUtils.isEmpty(allDocuments)) {
            throw new SecResultException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId() + "' " +
                    "does not contain any documents.", 500);
        }

        Long stepId = (step == null) ? null : step.getId();
        int sigLevel;
        sigLevel = WorkflActionTypeDao.getSignatureLevel(actionTypeSequenceNo);
        if (session instanceof ExternalSession) {
            // External sessions load the annotation from a separate range offset by 1000; for
            // example level 2 becomes 1002.
            sigLevel = 1000 + sigLevel;
        }
        SigAnnotation annotation = getSigAnnotation(sigLevel, ctx, dbConnection);
        SigAnnotation handwrittenSignatureAnnotation = getSigAnnotation(6, ctx, dbConnection);

        boolean checkAsFilledIn = true;
        @SuppressWarnings("unchecked")
        List<WorkflDocument> docs = (List<WorkflDocument>) PortfolioDownloads.filterDocuments(allDocuments,
                portfolio,stepId, checkAsFilledIn, true, ctx, dbConnection);
        // Without a workflow step an empty selection is allowed, and the method then signs nothing
        // but still records the licence and history.
        if (CollectionUtils.isEmpty(docs) && step != null) {
            //fail signature process if there are no currently selected documents
            //to sign in portfolio in case of a workflow step
            throw new SecResultException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with " +
                    "ID '" + step.getId() + "' as no document shall be signed.",
                    500);
        }

        // In a bulk sign process only documents whose ID appears in the step's signer ID list are
        // kept.
        if (portfolio.getBulkSignProcessId() != null && step != null) {
            //remove documents which aren't in our scope of signers to sign
            List<Long> signerIds = ctx.getStepService().listStepIds(step.getId());
            docs = docs.stream().filter(item -> signerIds.contains(item.getId()))
                    .collect(Collectors.toList());
        }

        Logger.logInfo("Create simple signatures for " + docs.size() + " documents and total size of " + formatTotalSize(docs) + ".");

        checkNotAlreadySigned(portfolio, step, docs, actionTypeSequenceNo, ctx, dbConnection);

        //check licence counters before actually signing docs
        try {
            Long luserId = getEffectiveUserId();
            if (level != 0) {
                //external signer: use effective user ID
                luserId = portfolio.getEffectiveUserId();
            }
            LicenceCounters.getInstance().recordOperation(actionTypeSequenceNo, docs.size(), luserId,
                    getOrgIdOrDefault(), dbConnection);
        } catch (SecSignerException e) {
            Logger.logException(e);
            throw new SecResultException("Licence is exhausted for the simple signature type. " +
                    "Please contact the support to increase your licence limits",
                    400, e);
        }

        progress = 0;
        progressMax = docs.size();

        Date now = new Date();
        WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), ctx, dbConnection);
        // Annotations are persisted only for external signers, and only when document processing
        // is enabled in the workflow configuration.
        boolean persistAnnotation = level != 0 && SoapUtils.isExactlyTrue(conf.getDocProcEnabledSetting());
        String signerDisplayString = MapHelper.getString(requestParams, new String[]{"username"});
        for (DocumentTemplate doc : docs) {
            Logger.logTrace("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" +
                    portfolio.getId() + "' to be signed.");

            byte[] pdf = doc.getDocumentData();
            // Simple signatures are embedded as PDF annotations, so a single non-PDF document
            // aborts the whole batch. Documents already processed before it stay updated.
            if (!StringUtil.isPdf(pdf)) {
                throw new SecResultException("Cannot create simple signature for document with ID '" + doc.getDocumentId() + "' " +
                        "in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
            }

            progressMessage = doc.getName();
            progress++;
            if (canceled) {
                //throw error
                throw new SecResultException("The simple signature creation of " + progressMax + " document was canceled.", 422);
            }
            //apply annotation
            List<PDFAnnotationDataItem> documentAnnotations = getAnnotationItems(portfolio, step,
                    doc.getDocumentId(), true, requestParams, ctx, dbConnection);
            // When the profile has no display string, the user name from the request is used as
            // the contact info of the signature instead.
            if ((idProfile == null || StringUtil.isNullOrEmpty(idProfile.getDisplayString()))
                    && documentAnnotations != null) {
                for (PDFAnnotationDataItem documentAnnotation : documentAnnotations) {
                    documentAnnotation.setPdfSigContactInfo(signerDisplayString);
                }
            }
            List<PDFAnnotationDataItem> documentAnnotations2 = null;
            if (documentAnnotations != null) {
                documentAnnotations2 = new ArrayList<PDFAnnotationDataItem>(documentAnnotations.size());
                for (PDFAnnotationDataItem documentAnnotation : documentAnnotations) {
                    PDFAnnotationDataItem documentAnnotation2 = mergeAnnotationItem(documentAnnotation, annotation, handwrittenSignatureAnnotation,
                            idProfile, persistAnnotation, requestParams, portfolio.getId(),
                            ctx, dbConnection);
                    setSignatureInfo(portfolio, step, userId, now, documentAnnotation2,
                            true, ctx, dbConnection);
                    documentAnnotations2.add(documentAnnotation2);
                }
            } //end if: has annotation items
            //form fields, if any
            FormFieldDataItem[] fields = null;
            boolean useSeal = false;
            PdfDocument pdfDoc;
            try {
                pdfDoc = new PdfDocument(pdf);
                if (ctx.getSettings().isSignatureFieldsEnabled()) {
                    if (doc instanceof WorkflDocument) {
                        fields = getDocumentFormFields((WorkflDocument)doc, ctx, dbConnection);
                    }
                    // A seal is used only when the configuration allows it, a step exists and no
                    // further signer follows in the portfolio.
                    useSeal = SoapUtils.isExactlyTrue(conf.getAllowSecSignerCert()) && step != null &&
                            hasNoNextSigner(portfolio, step, ctx, dbConnection);
                }
            } catch (ParseException | PdfException e) {
                throw internalError("Cannot parse document with ID '" + doc.getDocumentId() + "' " +
                        "and name '" + doc.getName() + "'", e);
            }
            try {
                pdf = pdfDoc.addAnnotations(now, CollectionUtils.toArray(documentAnnotations2),
                        fields, useSeal);
            } catch (ParseException | IOException | PdfException e) {
                throw internalError("Cannot simple sign document with ID '" + doc.getDocumentId() + "' " +
                        "and name '" + doc.getName() + "'", e);
            }
            // An empty result is rejected here so that an empty document never replaces the stored
            // one.
            if (pdf == null || pdf.length < 1) {
                throw internalError("Cannot simple sign document with ID '" + doc.getDocumentId() + "' " +
                        "and name '" + doc.getName() + "'. Signed content is empty.");
            }

            //save the result in DB or storage files
            WorkflDocument oldDoc = new WorkflDocument();
            oldDoc.setId(doc.getDocumentId());
            WorkflDocument newDoc = new WorkflDocument();
            newDoc.setOrigDocStoredFile(truncateName(doc.getName(), 3));
            if (portfolio.getBulkSignProcessId() != null) {
                setDocumentSignerName(doc, idProfile, newDoc);
            }
            newDoc.setDateInvalidated((long)pdf.length); //to store file size
            TempUploadHandler uploadHandler = (TempUploadHandler) ThreadRequestHolder.getCurrent();
            // With an upload handler the result goes to a temporary file. Without one, the bytes
            // are stored directly in the database.
            if (null != uploadHandler) {
                //save the simple signature result as a non-related temporary storage file
                File file;
                try {
                    file = uploadHandler.createTempFile();
                    Logger.logTrace("Writing the simple signature in workflow document " + doc.getDocumentId() + " " +
                            "to the storage file " + file.getAbsolutePath() + ".");
                    FileUtils.writeFile(file, pdf);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecSignerException("Could not write the simple signature in workflow document " + doc.getDocumentId() +
                            " to a storage file: " + e.getMessage());
                }
                newDoc.setDocStoredFileName(file.getAbsolutePath());
                newDoc.setUpdateNullAttributes(new String[]{"signature"});
            } else {
                //store the simple signature in DB
                Logger.logTrace("Writing the simple signature in workflow document " + doc.getDocumentId() + " " +
                        "to the database.");
                newDoc.setSignedDocument(pdf);
                newDoc.setUpdateNullAttributes(new String[]{"sigStoredFileName"});
            }
            //remove the old signature storage file
            final String basisStorageFile = doc.getCode();
            if (null != basisStorageFile) {
                Logger.logTrace("Deleting the old signature storage file after a new simple signature was created " + basisStorageFile);
                (new File(basisStorageFile)).delete();
            }
            if (dbConnection instanceof PooledConnection) {
                ((PooledConnection)dbConnection).destroy();
            }
            try {
                final long update = documentDao.updateDocumentFiles(newDoc, oldDoc, dbConnection);
                // Exactly one row must change. Zero or several updated rows abort the method with
                // a server error.
                if (update != 1) {
                    throw internalError("Could not update workflow document with ID '" + oldDoc.getId() + "'. " +
                            update + " documents have been updated in database.");
                }
            } catch (IOException e) {
                throw internalError("Cannot update workflow document with ID '" + oldDoc.getId() + "'", e);
            }
        }

        try {
            Long luserId = getEffectiveUserId();
            String sigPartnerId = null;
            if (level != 0) {
                //external signer: use effective user ID
                luserId = portfolio.getEffectiveUserId();
                sigPartnerId = ((ExternalSession)session).getEmailAddress();
            }
            LicenceCounters.getInstance().dispatchOperation(actionTypeSequenceNo, docs.size(), luserId,
                    getOrgIdOrDefault(), sigPartnerId);
        } catch (SecSignerException e) {
            Logger.logException(e);
            throw new SecResultException("Licence is exhausted for the simple signature type. " +
                    "Please contact the support to increase your licence limits",
                    400, e);
        }

        // save the remote signature history entry
        RemoteSigHstryManager sigHstryManager = new RemoteSigHstryManager(ctx, getIdentityProvider());
        List<RemoteSigHstry> sigHstryItems = new ArrayList<RemoteSigHstry>();
        boolean isExternalUser = session instanceof ExternalSession;
        if (CollectionUtils.isNotEmpty(docs)) {
            RemoteSigHstry masterItem = sigHstryManager.loadWithOwner(userId, dbConnection);
            // An external signer without a stored user agent gets the session e-mail address in
            // that field.
            if (isExternalUser && masterItem.getBrowserUserAgent() == null) {
                //external signer without user agent: store the e-mail address
                masterItem.setBrowserUserAgent(((ExternalSession) session).getEmailAddress());
            }
            masterItem.setOrgId(orgId);
            masterItem.setRemoteSignProcId(String.valueOf(portfolio.getId()));
            masterItem.setRemSigProvTypeId(Long.valueOf(6L));
            masterItem.setRemSigActionTypeId(null);
            masterItem.setSignatureDate(new Date());
            masterItem.setDocumentName((String)null);
            masterItem.setPortfolioId(portfolio.getId());
            masterItem.setSequenceNumber(actionTypeSequenceNo);
            if (step != null) {
                masterItem.setWorkflowStepId(step.getId());
            }
            final InetAddress clientAddr = getClientAddress();
            String ipAddress = (clientAddr == null) ? null : clientAddr.getHostAddress();
            final String userAgent = getRequest().getUserAgent();
            masterItem.setLastName(ipAddress);               //IP address
            masterItem.setEmailAddress(userAgent);            //user agent
            for (DocumentTemplate documentTemplate : docs) {
                RemoteSigHstry sigHstry;
                try {
                    sigHstry = (RemoteSigHstry) masterItem.clone();
                } catch (CloneNotSupportedException e) {
                    throw new SecResultException(e.getMessage(), 500, e);
                }
                sigHstry.setFirstName(documentTemplate.getName());
                sigHstryItems.add(sigHstry);
            }
        } //end if: has signed docs
        try {
            sigHstryManager.filterVisibleFields(sigHstryItems, orgId, dbConnection);
        } catch (BoException e) {
            Logger.logException(e);
            throw new SecResultException("Cannot store remote signature history entry in database: " + e.getMessage(),
                    500, e);
        }
        final List<WorkflDocument> signedDocs = docs;
        List<WorkflDocument> otherDocuments = allDocuments.stream()
                .filter(document -> !signedDocs.contains(document)).collect(Collectors.toList());
        notifyRemainingDocuments(portfolio, ctx, dbConnection, otherDocuments);

        Map<String, Object> map = new HashMap<>();
        map.put("signaturestate", "SIGNED");
        map.put("workflowstepid", stepId);
        return map;
    }

    /**
     * Sets the document signer name.
     * @param doc the document to sign
     * @param idProfile identity profile used to create the signature
     * @param newDoc document properties copy which shall be updated with the actual signer name
     */
    private static void setDocumentSignerName(DocumentTemplate doc, IdProfile idProfile, WorkflDocument newDoc) {
        // The SecSign ID is preferred over first and last name, and no profile leaves the name
        // empty; "a.pdf" with ID 42 becomes "a-42".
        String signerName = "";
        if (idProfile != null) {
            signerName = ((idProfile.getSecSignId() != null) ? (idProfile.getSecSignId().toString()) :
                    (idProfile.getFirstName() + ' ' + idProfile.getLastName()));
        }
        String oldDocName = doc.getName();
        // Only a trailing ".pdf" is removed, in any case, so the signer name is placed before it
        // and the extension is not kept.
        if (oldDocName.toLowerCase().endsWith(".pdf"))
            oldDocName = oldDocName.substring(0, oldDocName.length() - 4);
        newDoc.setOrigDocStoredFile(truncateName(oldDocName + '-' + signerName,
                3));
    }

	/*
 * The portfolio action handler.
 */

    /**
     * Fill forms.
     * @param workflPortfolio portfolio
     * @param workflowStep current workflow step
     * @param context scope
     * @param conn DB connection
     */
    protected void fillForms(WorkflPortfolio workflPortfolio, WorkflowStep workflowStep, RequestContext context, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        Logger.logInfo("Create filled form on documents in portfolio with ID '" + workflPortfolio.getId()
                + "' for user with userIdId '" + getEffectiveUserId() + "'");

        // Form filling needs the 'form-editor' licence option, so the request is rejected with 403
        // before any document is read.
        if (!context.getLicence().isFormEditorEnabled()) {
            throw new SecResultException("Cannot fill form in document"
                    + " because the licence option 'form-editor' is not enabled!",
                403);
        }

        List<WorkflDocument> documents = new WorkflDocumentDao(context, getIdentityProvider()).findByPortfolio(
            workflPortfolio.getId(), true, conn);

        // An empty or null document list is a 500 error, not a silent no-op.
        if (CollectionUtils.isEmpty(documents)) {
            throw new SecResultException("Cannot create simple signatures."
                    + " Portfolio with ID '" + workflPortfolio.getId() + "' does not contain any documents.",
                500);
        }

        List<? extends DocumentTemplate> documentList = PortfolioDownloads.filterDocuments(
            documents, workflPortfolio, workflowStep.getId(), true, true, context, conn);
        // Only the documents picked for this workflow step are filled. If none are picked, the
        // call fails rather than leaving the portfolio unchanged without notice.
        if (CollectionUtils.isEmpty(documentList)) {
            throw new SecResultException("Could not process portfolio with ID '" + workflPortfolio.getId()
                    + "' in workflow step with ID '" + workflowStep.getId() + "' as no document shall be signed.",
                500);
        }

        Logger.logInfo("Create filled form for " + documentList.size()
                + " documents and total size of " + formatTotalSize(documentList) + ".");

        // The progress counters are reset per call. progress counts processed documents up to
        // progressMax.
        progress = 0;
        progressMax = documentList.size();

        fillDocumentForms(workflPortfolio, context, conn, documentList);
    }

    /**
     * Fill forms.
     * @param workflPortfolio portfolio
     * @param conn DB connection
     */
    private final void fillDocumentForms(WorkflPortfolio workflPortfolio, RequestContext context, Connection conn,
            List<? extends DocumentTemplate> workflDocuments) throws SecSignerException, SecResultException, SQLException {
        // This guard repeats the licence check so a direct call to this method also does nothing
        // without the option.
        if (!context.getLicence().isFormEditorEnabled()) {
            return;
        }
        WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(context, getIdentityProvider());

        // Fill forms on the given workflow documents.
        progress = 0;
        progressMax = workflDocuments.size();

        for (DocumentTemplate workflPortfolioDoc : workflDocuments) {
            Logger.logTrace("Add document with ID '" + workflPortfolioDoc.getDocumentId()
                    + "' in portfolio with ID '" + workflPortfolio.getId() + "' to be filled.");

            // Only WorkflDocument entries can be written back. Other DocumentTemplate types are
            // logged and skipped.
            if (workflPortfolioDoc instanceof WorkflDocument) {
                // A null modifier ID is taken to mean the document has no form. The document is
                // skipped before its data is read.
                if (workflPortfolioDoc.getModifierId() == null) {
                    Logger.logTrace("Skipping document with ID '" + workflPortfolioDoc.getDocumentId()
                            + "' in portfolio with ID '" + workflPortfolio.getId()
                            + "' to be filled, as no form was found.");
                    continue;
                }
                byte[] documentData = WorkflDocumentDao.readDocumentData(workflPortfolioDoc);
                // Only PDFs can be filled. A non-PDF document with a modifier aborts the whole
                // loop, and documents updated earlier in the loop stay updated.
                if (!StringUtil.isPdf(documentData)) {
                    throw new SecResultException("Cannot create filled form for document with ID '"
                            + workflPortfolioDoc.getDocumentId() + "' in portfolio with ID '"
                            + workflPortfolio.getId() + "' as document is not a PDF document.");
                }

                progressMessage = workflPortfolioDoc.getDocumentName();
                ++progress;
                // Cancellation is checked after the progress counter moves. A cancel aborts the
                // loop with 422 but keeps documents already written.
                if (canceled) {
                    throw new SecResultException("The simple signature creation of " + progressMax
                            + " document was canceled.", 422);
                }
                byte[] signedDocument = null;
                try {

                    WorkflDocument wfDocWithoutData = (WorkflDocument) workflPortfolioDoc;
                    FormFieldDataItem[] fieldData = getDocumentFormFields(wfDocWithoutData, context, conn);
                    // When there are no field values, or filling produced no incremental update,
                    // the stored document is left untouched and no database write happens.
                    if (ArrayUtils.isEmpty(fieldData)) {
                        continue;
                    }
                    PdfResult fillPdfResult =
                        PdfDocument.fillFormFields(documentData, fieldData);
                    if (!fillPdfResult.isIncremental()) {
                        continue;
                    }

                    signedDocument = fillPdfResult.getPdf().saveToBytes();

                } catch (ParseException | PdfException | IOException soapEx) {
                    throw internalError("Cannot parse or fill form for document with ID '"
                            + workflPortfolioDoc.getDocumentId() + "' and name '" + workflPortfolioDoc.getDocumentName() + "'",
                            soapEx);
                }

                WorkflDocument oldDocument = new WorkflDocument();
                oldDocument.setId(workflPortfolioDoc.getDocumentId());
                WorkflDocument newDocument = new WorkflDocument();
                newDocument.setOrigDocStoredFile(getFilledFileName(workflPortfolioDoc.getDocumentName()));
                newDocument.setDateInvalidated(Long.valueOf(signedDocument.length));
                
                // Get the upload handler of the current request. If there is one,
                // the filled form will be stored in a temporary storage file.
                // If not, it will be written to the database.
                TempUploadHandler tempFileHandler =
                        (TempUploadHandler) ThreadRequestHolder.getCurrent();
                
                // If no temporary storage folder has been declared,
                // the filled form will be stored in the database.
                // Otherwise a new temporary storage file will be created.
                File tempDow = null;
                // The filled bytes go either to a request temp file, with the attribute
                // "signature", or inline to the database, with the attribute "sigStoredFileName".
                // They are never stored both ways.
                if (null != tempFileHandler) {
                    try {
                        tempDow = tempFileHandler.createTempFile();
                        Logger.logTrace("Writing the filled form in workflow document "
                                + workflPortfolioDoc.getDocumentId()
                                + " to the storage file " + tempDow.getAbsolutePath() + ".");
                        FileUtils.writeFile(tempDow, signedDocument);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                        throw new SecSignerException("Could not write the filled form in workflow document "
                                + workflPortfolioDoc.getDocumentId() + " to a storage file: " + ex.getMessage());
                    }

                    // Set the storage file name and declare 'signature'
                    // as attribute name.
                    newDocument.setDocStoredFileName(tempDow.getAbsolutePath());
                    newDocument.setUpdateNullAttributes(new String[] {"signature"});
                } else {
                    
                    // Store the filled form in the database and declare
                    // 'sigStoredFileName' as attribute name.
                    Logger.logTrace("Writing the filled form in workflow document "
                            + workflPortfolioDoc.getDocumentId() + " to the database.");
                    newDocument.setSignedDocument(signedDocument);
                    newDocument.setUpdateNullAttributes(new String[] {"sigStoredFileName"});
                }

                if (conn instanceof PooledConnection) {
                    ((PooledConnection) conn).destroy();
                }

                try {
                    long nbUpdated = workflDocumentDao.updateDocumentFiles(newDocument, oldDocument, conn);
                    // The update is keyed by document ID, so exactly one row must change. Zero or
                    // several rows is treated as a server error.
                    if (nbUpdated != 1) {
                        throw internalError("Could not update workflow document with ID '" + oldDocument.getId()
                            + "'. " + nbUpdated + " documents have been updated in database.");
                    }
                } catch (IOException boe) {
                    throw internalError("Cannot update workflow document with ID '" + oldDocument.getId()
                                    + "'", boe);
                }

            } else {
                Logger.logTrace("Skipping document with ID '" + workflPortfolioDoc.getDocumentId()
                        + "' in portfolio with ID '" + workflPortfolio.getId()
                        + "' to be filled, as no form was found.");
            }
        }
    }

    /**
     * Remap the indexes of and resort a list of workflow documents.
     * @param conn DB Connection
     * @param responseMap Response map
     * @return the map of the resorted documents
     * @throws SecResultException SecResult
     */
    private final Map<String, Object> resortDocuments(Long workflPfId, Map<String, Object> responseMap, RequestContext context,
            Connection conn) throws SecResultException {

        WorkflDocumentDao workflowDocumentDao = new WorkflDocumentDao(context, getIdentityProvider());

        // Get the map of the document IDs with their new index.
        Map<String, Object> newOrderMap = MapHelper.getValue(responseMap, new String[] {"resortdocuments"});

        // Fill the list with the new index of the documents.
        List<BusinessObject> oldIdList = new ArrayList<>();
        List<BusinessObject> newIdList = new ArrayList<>();


        // The two lists are paired by position. Entry n of oldIdList carries the new index and
        // entry n of newIdList carries the document ID, so both must always be appended together.
        // A key that is not numeric makes Long.valueOf throw NumberFormatException.
        for (String documentId : newOrderMap.keySet()) {
            Map<String, Object> optionMap = MapHelper.getValue(newOrderMap, new String[] {documentId});
            Integer workflDocIndex = MapHelper.getInteger(optionMap, new String[] {"workflowdocindex"});

            WorkflDocument oldBusinessObject = new WorkflDocument();
            WorkflDocument newBusinessObject = new WorkflDocument();

            oldBusinessObject.setWorkflowDocIndex(workflDocIndex);
            newBusinessObject.setId(Long.valueOf(documentId));

            oldIdList.add(oldBusinessObject);
            newIdList.add(newBusinessObject);
        }

        // Update the document indexes in the database with
        // the new index values.

        try {
            workflowDocumentDao.updateBatch(oldIdList.iterator(), newIdList.iterator(), conn);
        } catch (BoException | SecSignerException | SQLException ex) {
            Logger.logException(ex);
            throw new SecResultException("Error while updating workflow document indexes for workflowPortfolioId "
                    + workflPfId + " Reason: " + ex.getLocalizedMessage(), ex);
        }

        // This returns the same "resortdocuments" sub-map that was read as input, not data
        // reloaded from the database.
        return MapHelper.getValue(responseMap, new String[] {"resortdocuments"});
    }

    /**
     * Merge the given documents into one signable document. Add the new document to the portfolio as workflow document.
     * @param conn DB Connection
     * @param responseMap Response map
     * @return response map of the created document
     * @throws SecResultException SecResult
     * @throws SecSignerException SecSigner
     */
    private final Map<String, Object> mergeDocuments(Long workflPfId, Map<String, Object> responseMap, RequestContext context,
            Connection conn) throws SecResultException, SecSignerException {

        try {
            // Merging is refused unless the workflow config enables "allow_pdf_document_merge".
            if (!loadWorkflowConf(getSessionOrgId(), context, conn).getBooleanSetting("allow_pdf_document_merge")) {
                String noAllowedMsg = "Document merge request received but PDF document merge was not allowed in workflow config.";
                Logger.logWarning(noAllowedMsg);
                throw new SecResultException(noAllowedMsg, 500);
            }

            List<Long> mergedDocumentIds = MapHelper.getValue(responseMap, "documentids");

            // A null list, or fewer than two IDs, is rejected with 400. For example, a list
            // holding one ID fails here.
            if (CollectionUtils.isEmpty(mergedDocumentIds) || mergedDocumentIds.size() < 2) {
                throw new SecResultException("At least two documents need to be selected for merging",
                    400);
            }

            WorkflDocument templateDoc = null;
            PdfDocument mergedDoc = null;
            for (Long docId : mergedDocumentIds) {
                WorkflDocument currentDoc = getWorkflowDocument(docId, true, context, conn);
                // The first ID in the list becomes the template. Its bytes start the merged PDF,
                // and its type and name are used for the new document. Every later document must
                // have the same type ID.
                if (templateDoc == null) {
                    templateDoc = currentDoc;
                    mergedDoc = new PdfDocument(templateDoc.getDocumentContent());
                    continue;
                }

                mergedDoc.getImageSize(currentDoc.getDocumentContent());

                if (!Objects.equals(templateDoc.getTypeId(), currentDoc.getTypeId())) {
                    String wrongTypeMsg = "Cannot merge documents with different document types";
                    throw new SecResultException(wrongTypeMsg, 400);
                }
            }

            List<DocumentContent> mergedDocs = new ArrayList<>();

            String newFilename = templateDoc.getDocumentName();
            String newFileNameAfterMerge = (String) responseMap.get("filenameaftermerge");
            // A non-empty "filenameaftermerge" overrides the template's name. An empty string
            // keeps the template name.
            if (newFileNameAfterMerge != null && !newFileNameAfterMerge.isEmpty()) {
                newFilename = newFileNameAfterMerge;
            }

            mergedDocs.add(new DocumentContent(mergedDoc.saveToBytes(), newFilename));

            @SuppressWarnings("unchecked")
            Map<String, String> patterns = (Map<String, String>) MapHelper.getValue(responseMap, "documentPatterns");
            // Missing patterns become an empty map, so createMergedDocuments never receives null.
            patterns = (patterns != null) ? patterns : Collections.emptyMap();

            Map<String, Object> responseMaps = createDocumentsForPortfolio(null, workflPfId, null, null,
                    templateDoc.getTypeId(), mergedDocs, patterns, context, conn);

            // Remove documents which are part of the new merged document from the portfolio
            deleteWorkflowDocuments(mergedDocumentIds, context, conn);

            return responseMaps;

        } catch (SQLException | ParseException | PdfException | IOException ex) {
            Logger.logException(ex);
            throw new SecResultException("Error while merging documents for workflowPortfolioId " + workflPfId
                    + " Reason: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Copy the SignatureDocument objects of a signature process to the related WorkflDocument
     * objects.
     * @param sigProcessId signatureProcessId
     * @param conn DB Connection
     * @throws SecResultException if process fails
     * @throws SecSignerException if process fails
     * @throws SQLException if process fails
     */
    private final void copySignatureProcessDocuments(String sigProcessId, RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {

        List<SignatureDocument> signatureProcessDocuments = RemoteSignatureService.getSignatureProcess(
            session, sigProcessId).getDocuments();

        SecSignatureService secSigService = new SecSignatureService(context, getIdentityProvider());
        WorkflDocumentDao workflowDocumentDao = new WorkflDocumentDao(context, getIdentityProvider());

        Map<Long, SignatureDocument> mapWorkflDocumentId = new HashMap<>();

        for (SignatureDocument signatureProcessDocument : signatureProcessDocuments) {
            Long workflDocumentId = signatureProcessDocument.getDocumentId();

            // Each process document must carry a workflow document ID. A null ID aborts the whole
            // copy.
            if (workflDocumentId == null) {
                throw internalError("Could not map SignatureDocument to WorkflDocument"
                        + " as signature process document ID is null");
            }

            mapWorkflDocumentId.put(workflDocumentId, signatureProcessDocument);

            // Get the current signature file of this document
            // which has to be deleted after the new signature is saved to the database
            WorkflDocument workflSearchBusinessObj = new WorkflDocument();
            workflSearchBusinessObj.setId(workflDocumentId);
            List<WorkflDocument> workflDocumentList = workflowDocumentDao.findByExample(workflSearchBusinessObj, conn);

            // Exactly one workflow document must exist per ID. Its stored file path is kept so the
            // replaced signature file can be deleted after the update.
            if (1 != workflDocumentList.size()) {
                throw internalError("Found " + workflDocumentList.size() + " workflow documents with ID '"
                        + workflDocumentId + "' instead of 1.");
            }

            String filepathExistingSignature = workflDocumentList.get(0).getCode();

            WorkflDocument oldDocument = new WorkflDocument();
            oldDocument.setId(workflDocumentId);

            WorkflDocument newDocument = new WorkflDocument();
            byte[] newSignature = null;
            byte[] content = signatureProcessDocument.getContentBytes();
            // PDF or XML content is treated as a complete signed document and replaces the stored
            // one as is. Any other content is treated as a separate signature and is merged with
            // the existing one.
            if (StringUtil.isPdf(content) || StringUtil.isXml(content, null)) {
                newDocument.setOrigDocStoredFile(signatureProcessDocument.getContentName());
                newSignature = content;
            } else {

                // Get old signature in order to merge with new.
                try {
                    WorkflDocument workflDocument = workflowDocumentDao.getById(workflDocumentId, conn);
                    final byte[] signature = workflDocument.getSignature();
                    final String fileName = workflDocument.getCode();
                    // If neither inline signature bytes nor a stored file name exist, there is
                    // nothing to merge, so the new signature is used unchanged.
                    if (signature != null || fileName != null) {
                        byte[] documentData;
                        byte[] oldOAOSignature;
                        try {
                            // Integer.MAX_VALUE means the prefix readers return the full data with
                            // no size limit.
                            int maxSizeToRead = Integer.MAX_VALUE;
                            documentData =
                                    WorkflDocumentDao.readDocumentDataPrefix(workflDocument, maxSizeToRead);
                            oldOAOSignature =
                                    WorkflDocumentDao.readSignatureDataPrefix(workflDocument, maxSizeToRead);
                        } catch (Exception ex) {
                            Logger.logException(ex);
                            throw new SecSignerException("Could not read the workflow document or signature with ID "
                                    + workflDocument.getId() + " from " + filepathExistingSignature + " to merge it with the new"
                                    + " signature: " + ex.getMessage());
                        }
                        ByteDataResponse mergeResponse = secSigService.mergeSignatures(
                                documentData, new byte[][] {oldOAOSignature, signatureProcessDocument.getContentBytes()});
                        // applySignatureResponse runs before the merged bytes are used, so the
                        // merge response is handled before its signature is taken.
                        checkResponse(mergeResponse);
                        newSignature = mergeResponse.getSignature();
                    } else {
                        newSignature = signatureProcessDocument.getContentBytes();
                    }
                } catch (Exception ex) {
                    throw internalError("Cannot get workflow document with ID '" + workflDocumentId
                            + "' from database", ex);
                }

                // Change the filename of the workflow document to the signature process document paragraph name
                newDocument.setOrigDocStoredFile(signatureProcessDocument.getContentName()); //replace filename
            }

            // The size of the new signature or document in bytes is recorded. For example, 2048
            // bytes gives 2048L.
            newDocument.setDateCreated(Long.valueOf(newSignature.length)); //replace signature size

            // Get the upload handler of the current request. If there is one,
            // the newSignature will be stored in a temporary storage file.
            // If not, the signature will be written to the database.
            TempUploadHandler tempFileHandler =
                    (TempUploadHandler) ThreadRequestHolder.getCurrent();

            // If no temporary storage folder has been declared,
            // the newSignature will be stored in the database.
            // Otherwise a new temporary storage file will be created.
            File tempDow = null;
            // The same storage rule applies as in form filling: use a temp file when the request
            // has an upload handler, otherwise store in the database.
            if (null != tempFileHandler) {
                try {
                    tempDow = tempFileHandler.createTempFile();
                    Logger.logTrace("Writing the (merged) signature to the storage file " + tempDow + ".");
                    FileUtils.writeFile(tempDow, newSignature);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecSignerException("Could not write the signature"
                            + " from the signature process in workflow document "
                            + workflDocumentId + " to a storage file: " + ex.getMessage());
                }

                // Set the storage file name of the signature file and
                // declare 'signature' as attribute name.
                newDocument.setDocStoredFileName(tempDow.getAbsolutePath());
                newDocument.setUpdateNullAttributes(new String[] {"signature"});
            } else {

                // Store the signature in the database and declare
                // 'sigStoredFileName' as attribute name.
                Logger.logTrace("Writing the (merged) signature to the database.");
                newDocument.setSignedDocument(newSignature);
                newDocument.setUpdateNullAttributes(new String[] {"sigStoredFileName"});
            }

            if (conn instanceof PooledConnection) {
                ((PooledConnection) conn).destroy();
            }

            try {
               long nbUpdated = workflowDocumentDao.updateDocumentFiles(newDocument, oldDocument, conn);
               if (nbUpdated != 1) {
                   throw internalError("Could not copy SignatureDocument"
                       + " to WorkflDocument. " + nbUpdated
                       + " documents have been updated in database.");
               }
            } catch (IOException boe) {
                throw internalError("Cannot update workflow document"
                    + " with ID '" + oldDocument.getId() + "'", boe);
            }

            // Delete the storage file of the replaced signature.
            if (null != filepathExistingSignature) {

                Logger.logTrace("Deleting the signature storage file"
                        + " after a new signature was created " + filepathExistingSignature);

                File oldSigFile = new File(filepathExistingSignature);
                oldSigFile.delete();
            }
        }
    }

    /**
     * Verify externally signed documents of a portfolio.
     * @param workflPfId value for query condition workflPfId
     * @param context scope
     * @param conn DB connection
     * @throws SecResultException
     * @throws SQLException
     * @throws SecSignerException
     */
    private final void verifyExternalSignatures(Long workflPfId, RequestContext context, Connection conn)
            throws SecResultException, SQLException, SecSignerException {
        HttpRequest httpRequest = getRequest();
        Object fileobj = httpRequest.getParameter("sig_file");
        // A String value here means no file part was uploaded under "sig_file".
        if (fileobj instanceof String) {
            throw new SecResultException("No documents are uploaded to verify the externally signed documents.",
                400);
        }

        List<DocumentContent> docs = httpRequest.getFiles("sig_file", false);
        int i=0;
        String signatureText;
        // Signatures are read from "Signature.0", "Signature.1", and so on, until the first
        // missing index. Only index 0 falls back to a plain "Signature" parameter. For example,
        // with .0 and .1 present, i ends at 2.
        while (true) {
            signatureText = httpRequest.getStringParameter("Signature." + i);
            if (i==0 && null == signatureText) {
                signatureText = httpRequest.getStringParameter("Signature");
            }
            if (null == signatureText) {
                break;
            }
            byte[] byteValue = Base64Codec.decode(signatureText);
            String fileName = null;
            Logger.logVerbose("Received a signature having " + byteValue.length + " bytes length from SecSigner.");
            // getFiles may return null, so the list is created only when a text signature needs to
            // be added.
            if (null == docs) {
                docs = new ArrayList<>();
            }
            docs.add(new DocumentContent(byteValue, fileName));
            i++;
        }
        // At least one uploaded file or text signature is required.
        if (CollectionUtils.isEmpty(docs)) {
            throw new SecResultException("No documents are uploaded to verify the externally signed documents.",
                400);
        }
        Long userId = getEffectiveUserId();
        // A missing user ID is allowed only for external sessions. Such sessions never get
        // certificates stored further below.
        if (userId == null && !(session instanceof ExternalSession)) {
            throw internalError("Session userid is null but "
                              + "the session is not an SignaturePortalExternSession instance.");
        }

        WorkflPortfolio portfolio = getPortfolio(workflPfId, context, conn);
        checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, new int[] {7});

        boolean allowLocalContentReference = true;
        WorkflDocumentDao workflowDocDao = new WorkflDocumentDao(context, getIdentityProvider());
        List<WorkflDocument> workflowDocs = workflowDocDao.findByPortfolio(
            workflPfId, allowLocalContentReference, conn);

        if (CollectionUtils.isEmpty(workflowDocs)) {
            throw new SecResultException("Cannot verify externally signed documents."
                    + " Portfolio with ID '" + workflPfId + "' does not contain any documents to verify against.",
                500);
        }

        WorkflowConf workflowConfig = loadWorkflowConf(getSessionOrgId(), context, conn);

        // Certificates are stored only for signatures sent as "Signature" parameters (i > 0).
        // Plain file uploads never trigger certificate storage.
        boolean storeToCertificateProfile = i > 0;
        boolean retrieveCertificate = workflowConfig.isAssignUserSecSignerCertificates();

        // File uploads always need approval. Parameter-sent signatures follow the workflow config
        // setting.
        boolean requireApproval = true;
        if (storeToCertificateProfile) {
            requireApproval = workflowConfig.isSecSignerSignedDocsMustBeApproved();
        }

        String createTspParam = getFirstParamValue(new String[] {"createtsp"});
        boolean createTsp = SoapUtils.isExactlyTrue(workflowConfig.getCreateTsp());
        // A "createtsp" setting from the request overrides the workflow config value.
        if (createTspParam != null) {
            createTsp = Boolean.parseBoolean(createTspParam);
        }

        // Get the current step of the portfolio and its action type.
        WflActionOptionDao wDao = new WflActionOptionDao(context, null);
        WorkflPfStep workflPortfolioStep = getPortfolioStep(portfolio.getWorkflPfStepId(), context, conn);
        int typeId = wDao.getActionTypeId(workflPortfolioStep.getWorkflowActionId(), conn).intValue();

        // Create one approval request for all documents (= signatures)
        // until this approval request is approved or denied, the portfolio is not forwarded.
        List<WorkflRevsnDoc> revisionDocs = new ArrayList<>(workflowDocs.size());
        SecSignatureService secSignatureService = new SecSignatureService(context, getIdentityProvider());
        Map<String, CertCheckResult> certificates = new HashMap<>();
        for (DocumentContent docContent : docs) {
            byte[] content;

            File file = null;
            if (docContent instanceof FileDocument) {
                file = ((FileDocument) docContent).getFile();
                try {
                    content = FileUtil.readFileBytes(file);
                } catch (Exception ex) {
                    throw internalError("Could not read the externally signed document from " + file);
                }
            } else {
                content = docContent.getContent();
            }

            // The document type codes are 0 for unrecognised content, 3 for PDF and 4 for XML. The
            // code is passed to getSignedFileName and to the timestamp request.
            int documentType = 0;
            if (StringUtil.isPdf(content)) {
                documentType = 3;
            } else if (StringUtil.isXml(content, null)) {
                documentType = 4;
            }

            Long wfDocumentId = null;
            String wfDocumentName = null;
            // An upload is matched to the first PDF workflow document whose bytes are identical.
            // Non-PDF workflow documents are never compared, so an upload without an identical PDF
            // fails below.
            for (WorkflDocument wfDocument : workflowDocs) {
                byte[] wfContent;
                if (allowLocalContentReference) {
                    wfContent = wfDocument.getDocumentContent();
                } else {
                    wfContent = readDocumentBytes(wfDocument, context);
                }
                if (!StringUtil.isPdf(wfContent)) {
                    // only PDF workflow documents are compared
                    continue;
                }
                if (ArrayUtils.areEqual(content, wfContent)) {
                    wfDocumentId = wfDocument.getId();
                    wfDocumentName = wfDocument.getDocumentName();
                    // The workflow document's name is used only when the upload came without a
                    // name.
                    if (docContent.getName() == null) {
                        docContent.setName(wfDocument.getDocumentName());
                    }
                    break;
                }
            }
            if (wfDocumentId == null) {
                throw new SecResultException("The uploaded document does not match any document from the workflow.");
            }

            // Verify signature niveau.
            if (!checkSignatureLevel(wfDocumentId, workflowDocs, content, typeId,
                    certificates, storeToCertificateProfile && retrieveCertificate, conn, context)) {

                String signatureType = "an advanced signature";
                if (WorkflActionTypeDao.isSealType(typeId)) {
                    signatureType = "a digital seal";
                } else if (WorkflActionTypeDao.isQualifiedType(typeId)) {
                    signatureType = "a qualified signature";
                }
                throw new SecResultException("The uploaded signature niveau does not match the requested"
                        + " signature niveau: " + signatureType + ".");
           }

            // Optionally add a timestamp to the signature.
            if (createTsp) {
                SignableDocument request = new SignableDocument(docContent.getContent(), conn);
                request.setRetryCount(documentType); // set the document type
                request.setTimestampData(content);

                SignatureResponse signResponse
                    = secSignatureService.timestampSignatures(new SignableDocument[] {request});

                if (signResponse != null && signResponse.getStatusCode() != 0) {
                    throw internalError(signResponse.getStatusMsg());
                }
                // From here on, content holds the timestamped bytes, so the stored signature and
                // certificate checks use them.
                content = request.getOcspData();

                // If original document was stored as a file, write the timestamp
                // to the original document temp-file.
                if (file != null) {
                    // The file is rewritten so that a revision document referring to it by path
                    // sees the timestamped data.
                    try {
                        FileUtils.writeFile(file, content);
                    } catch (Exception ex) {
                        throw internalError("Could not write the timestamp to the externally signed document from " + file);
                    }
                }
            }

            // If 'requireApproval' was set also a data entry for the user will
            // be created. The portfolio will not be forwarded until the signature
            // will be approved or denied.
            if (requireApproval) {
                String uploadFileName = docContent.getName();
                if (StringUtil.isNullOrEmpty(uploadFileName)) {
                    uploadFileName = wfDocumentName;
                }

                String documentName = getSignedFileName(uploadFileName, documentType);

                WorkflRevsnDoc revsnDoc = new WorkflRevsnDoc();
                revsnDoc.setPortfolioId(Objects.toString(portfolio.getId(), null));
                revsnDoc.setTransactionId(portfolio.getTransactionId());
                revsnDoc.setWorkflPfStepId(workflPortfolioStep.getId());
                revsnDoc.setToBeVerified(Boolean.TRUE);
                revsnDoc.setWorkflDocTypeIdValue(Integer.valueOf(10));
                revsnDoc.setExternEmailAddr(uploadFileName);
                revsnDoc.setDocumentName(uploadFileName);
                revsnDoc.setDocumentSize(Long.valueOf(docContent.getLength()));

                // Each revision document holds its data either inline or as a file path, depending
                // on whether the upload was file-backed.
                if (StringUtil.isPdf(content) || EnvPathUtils.isPkcs7File(docContent.getName())) {
                    // Store as signature document.
                    revsnDoc.setSignature(file == null ? content : null);
                    revsnDoc.setSigStoredFileName(file==null ? null : file.getAbsolutePath());
                    revsnDoc.setNote(documentName);
                    revsnDoc.setSignatureSize(Long.valueOf(docContent.getLength()));
                } else {
                    // Store as content document.
                    revsnDoc.setDocument(file == null ? content : null);
                    revsnDoc.setDocStoredFileName(file == null ? null : file.getAbsolutePath());
                    revsnDoc.setDocumentSize(Long.valueOf(content.length));
                }

                revsnDoc.setWorkflDocumentId(wfDocumentId);
                revisionDocs.add(revsnDoc);
            } else {
                // Write uploaded document as SignatureDocument to the workflow-document.
                String documentName = docContent.getName();
                if (StringUtil.isNullOrEmpty(documentName)) {
                    documentName = wfDocumentName;
                }

                documentName = getSignedFileName(documentName, documentType);

                try {
                    storeExternalSignature(wfDocumentId, documentName, content, workflowDocDao, conn);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw internalError("Could not write the external signature in workflow document "
                            + wfDocumentId + " to a storage file", ex);
                }
            }

            // Find signature certificate and store in profile.
            if (certificates.isEmpty() && storeToCertificateProfile && retrieveCertificate) {
                ResVerifySignature verificationResult = verifySignature(null, content, true, context, conn);
                if (verificationResult.getStatusCode() != 0) {
                    // A failed verification aborts with 400 even though the signature level check
                    // has already passed.
                    throw new SecResultException("Could not verify externally signed uploaded signature: "
                            + verificationResult.getStatusMsg(), 400);
                }
                Logger.logTrace("Verified externally signed document with status: " + verificationResult.getStatusCode()
                        + " (" + verificationResult.getStatusMsg() + ")");

                // Extract only the first encountered signing certificate.
                Logger.logTrace("Document was signed by SecSigner."
                        + " Extract the signing certificate and store in user profiles.");
                DocumentSigCheckResult[] sigCheckResults = verificationResult.getDocumentSigCheckResult();
                if (sigCheckResults != null && sigCheckResults.length > 0) {
                    CertificateCheckResult[] certResults = sigCheckResults[0].getSignerCertCheckResults();
                    if (certResults != null && certResults.length > 0) {
                        certificates.put(certResults[0].getCertificateId(), (CertCheckResult) certResults[0]);
                    }
                }
            }
        }

        // Certificates are never stored for external sessions. They are only logged.
        if (!certificates.isEmpty()) {
            if (session instanceof ExternalSession) {
                Logger.logTrace("Cannnot save signing certificate for external user.");
            } else {
                // If the certificate is not stored for the user, insert
                // the certificate data in the database.
                // If there is already a certificate stored, check if this
                // certificate is assigned to the current user.
                UserCertificateManager certManager = new UserCertificateManager(context, getIdentityProvider());
                UserCrtBelongsToDao belongsDao = new UserCrtBelongsToDao(context, getIdentityProvider());
                for (CertCheckResult certResult : certificates.values()) {
                    if (certResult.getCertificate() == null) {
                        Logger.logWarning("Signature verification did not return certificate."
                                + " Cannot store certificate as user certificate.");
                        continue;
                    }
                    UserCertificate userCert = new UserCertificate();
                    userCert.setCertificate(certResult.getCertificate());
                    userCert.setCertificateTypeId(1L);
                    userCert.setUserCertSourceId(2L);
                    Long certId = PemUtils.computeCertificateId(userCert);

                    UserCertificate userCertBo = new UserCertificate();
                    userCertBo.setId(certId);
                    // New certificates are registered for the user. The continue skips the
                    // organisation assignment for them, which is done only for certificates that
                    // already existed.
                    boolean containsCertificate = certManager.countBo(userCertBo, conn) > 0;
                    if (!containsCertificate) {
                        userCert.setUserIdId(userId);
                        boolean cm = SoapUtils.isExactlyTrue(loadWorkflowConf(getSessionOrgId(), context, conn).getInfrmWflStOnFinish());
                        try {
                            certManager.registerUserCertificate(userCert, cm, conn);
                            continue;
                        } catch (BoException boe) {
                            throw internalError("Cannot insert certificate"
                                + " for user", boe);
                        }
                    } else {
                        try {
                            certManager.update(userCertBo, userCert, conn);
                        } catch (BoException boe) {
                            throw internalError("Cannot update user certificate", boe);
                        }
                    }

                    UserCrtBelongsTo userCertBelongsTo = new UserCrtBelongsTo();
                    userCertBelongsTo.setHashCertificate(certId);
                    userCertBelongsTo.setOrgId(getSessionOrgId());
                    // The assignment is inserted only when none exists for this certificate and
                    // organisation, so repeated uploads do not duplicate it.
                    boolean existBelongsTo = belongsDao.countBo(userCertBelongsTo, conn) > 0;
                    if (!existBelongsTo) {
                        userCertBelongsTo.setUserIdId(userId);
                        userCertBelongsTo.setInformCount(0L);

                        try {
                            belongsDao.insert(userCertBelongsTo, conn);
                        } catch (BoException boe) {
                            throw internalError("Cannot assign certificate to user", boe);
                        }
                    }
                }
            }
        }

        // With approval required, the uploads are stored together for review, one approval is
        // created, and the portfolio waits. Otherwise the portfolio moves on at once.
        if (requireApproval && CollectionUtils.isNotEmpty(revisionDocs)) {

            // Insert all revisionDocuments at once
            RevsnDocDao revsnDocDao = new RevsnDocDao(context, getIdentityProvider());
            try {
                revsnDocDao.insertBatchList(revisionDocs, conn);
            } catch (BoException boe) {
                throw internalError("Cannot insert document for revision/verification of externally signed document", boe);
            }

            WorkflPfApproval approval = new WorkflPfApproval();
            approval.setPortfolioId(portfolio.getId());
            approval.setWorkflPfStepId(workflPortfolioStep.getId());
            approval.setWorkflApprTypeId(Long.valueOf(1L));

            ApprovalDao workflPfApprovalDao = new ApprovalDao(context, getIdentityProvider());
            try {
                workflPfApprovalDao.save(approval, conn);
            } catch (BoException boe) {
                throw internalError("Cannot insert workflow approval"
                                + " for revision/verification of externally signed document", boe);
            }

            // Inform about the required approval.
            WorkflowMailer mailer = new WorkflowMailer(workflowConfig, session);
            mailer.informStarterAboutApproval(portfolio, approval, context, conn);

            // Update the workflow portfolio status
            WorkflowTask workflowTask =
                WorkflowTask.create(portfolio, 10);

            updatePortfolioStatus(portfolio, workflPortfolioStep.getId(), workflowTask, context, conn);

            // Inform users about status change.
            notifyStatusChanges(FinishedPortfolio.createList(portfolio, workflPortfolioStep, workflowTask), context, conn);

        } else {
            // Forward the portfolio or finish it.
            moveToNextStep(ProcessedPortfolio.createList(
                portfolio, workflPortfolioStep, getParams()), (Integer) null, context, conn);
        }

    }

	private final boolean checkSignatureLevel(@NotNull Long documentId, @NotNull List<WorkflDocument> documents,
											  byte[] uploadedDocumentBytes, int actionTypeId,
											  Map<String, CertCheckResult> valueObjects, boolean sessionAvailable,
											  Connection connection, RequestContext context) throws SQLException, SecResultException, SecSignerException
	{
		Objects.requireNonNull(documentId, "Given document ID must not be null.");
		Objects.requireNonNull(documents, "Given document list must not be null.");

		// Fetch workflow configuration
		final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, connection);
		// the configuration may defer the signature level check to the approval
		if (conf.getUseWorkflowNameAsFile()) {
			Logger.logInfo("Signature niveau check will be performed at approval.");
			return true;
		}

		// The document must be present in the given list; an unknown ID is an error rather than a
		// silent pass.
		final WorkflDocument document = documents.stream().filter(wflDoc -> documentId.equals(wflDoc.getId())).findFirst()
			.orElseThrow(() -> new SecResultException("Given document list does not contain document with ID: " + documentId));

		// Only PDF uploads are accepted, because the signature offset is counted from a PDF
		// structure.
		if (!StringUtil.isPdf(uploadedDocumentBytes)) {
			throw new SecResultException("Uploaded document is not a PDF document.");
		}

		// Signatures already contained in the stored document are skipped when checking the upload.
		final byte[] documentBytes = document.getSignature() == null ? document.getDocumentContent() : document.getSignature();

		try {
			// The signature count of the stored version is the number of leading signatures to
			// ignore. For example, 2 stored signatures and 3 in the upload means only the third,
			// newest signature decides the level.
			int offset = new PdfDocument(documentBytes).getSignatureCount();
			// Check that the new signatures meet the level required by the action type.
			return checkSignatureRequirements(uploadedDocumentBytes, actionTypeId, offset, valueObjects, sessionAvailable, connection, context);
		} catch (PdfException | ParseException | IOException e) {
			throw new SecResultException("Could not parse PDF document: " + e.getMessage());
		}
	}

	/**
	 * Verifies all signatures of the uploaded document and checks that the signatures from the
	 * given index on meet the signature level required by the action type.
	 */
	@SuppressWarnings("ConstantConditions")
	private final boolean checkSignatureRequirements(byte[] uploadedDocumentBytes, int actionTypeId, int startSignatureIdx,
													 Map<String, CertCheckResult> valueObjects, boolean sessionAvailable,
													 Connection connection, RequestContext context) throws ParseException, SecResultException, IOException
	{
		boolean containsAdvancedSig = false, containsQualifiedSig = false, containsSeal = false;

		final CertificateCheckResult[] checkResults = verifyDocumentSignatures(uploadedDocumentBytes, valueObjects, sessionAvailable, connection, context);
		// Signatures are ordered by signing time so the index from the stored document skips
		// exactly the signatures it already held and only later ones are judged. If the upload
		// holds fewer signatures than the stored copy, the loop body never runs and every flag
		// stays false.
		Arrays.sort(checkResults, Comparator.comparing(CertificateCheckResult::getSigningTime));

		for (int i = startSignatureIdx; i < checkResults.length; i++) {
			final CertificateCheckResult result = checkResults[i];
			// Ensure signature exists.
			if (result == null) {
				throw new SecResultException("Could not retrieve certificate from uploaded signature.");
			}

			// Any verified signature counts as at least advanced, so this flag is true as soon as
			// one new signature exists.
			containsAdvancedSig = containsAdvancedSig || true;
			containsQualifiedSig = containsQualifiedSig || SoapUtils.isExactlyTrue(result.isQualifiedCert());
			containsSeal = containsSeal || result.isSeal();
		}

		// checking certificate level.

		final boolean isOk = (!WorkflActionTypeDao.isSealType(actionTypeId) || containsSeal) &&
			(!WorkflActionTypeDao.isQualifiedType(actionTypeId) || containsQualifiedSig) &&
			(!WorkflActionTypeDao.isAdvancedType(actionTypeId) || containsAdvancedSig);

		if (!isOk) {
			// Only the first unmet requirement is logged, checked in the order seal, qualified,
			// advanced.
			if(WorkflActionTypeDao.isSealType(actionTypeId) && !containsSeal){
				Logger.logInfo("Uploaded document does not contain a digital seal, but a digital seal was required.");
			} else if (WorkflActionTypeDao.isQualifiedType(actionTypeId) && !containsQualifiedSig) {
				Logger.logInfo("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
			}else if (WorkflActionTypeDao.isAdvancedType(actionTypeId) && !containsAdvancedSig){
				Logger.logInfo("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
			}
			return false;
		}
		return true;
	}

	@NotNull
	private final CertificateCheckResult[] verifyDocumentSignatures(byte[] documentBytes,
															 Map<String, CertCheckResult> valueObjectStorage,
															 boolean sessionAvailable,
															 Connection connection, RequestContext context)
		throws SecResultException
	{
		// An empty document is rejected with status 400 before verification is attempted.
		if (documentBytes.length == 0) {
			throw new SecResultException("Given document must not be empty.", 400);
		}

		final ResVerifySignature res = verifySignature(null, documentBytes, true, context, connection);

		// A non-zero status code means verification itself failed, which is a different case from
		// a signature that verified as invalid.
		if (res.getStatusCode() != 0) {
			throw new SecResultException("Could not verify signature: " + res.getStatusMsg(),
				400);
		}
		// One invalid signature rejects the whole document, whatever its level.
		if (!res.getValid()) {
			throw new SecResultException("At least one signature in the given document is not valid.");
		}

		final DocumentSigCheckResult[] documentSigCheckResult = res.getDocumentSigCheckResult();
		if (documentSigCheckResult == null || documentSigCheckResult.length == 0) {
			throw new SecResultException("Could not retrieve signer from given signature.");
		}

		// Only the signer certificate results of the first document signature result are returned
		// and later sorted. An empty array is an error here, so callers never receive an empty
		// result.
		final CertificateCheckResult[] certificateCheckResults = documentSigCheckResult[0].getSignerCertCheckResults();
		if (certificateCheckResults == null || certificateCheckResults.length == 0) {
			throw new SecResultException("Could not retrieve certificate from given signature.");
		}

		// Store the signer's certificate check result under its certificate key.
		if (sessionAvailable) {
			Logger.logInfo("Document was signed by SecSigner. Assigning certificates to user.");
			valueObjectStorage.put(certificateCheckResults[0].getCertificateId(), certificateCheckResults[0]);
		}

		return certificateCheckResults;
	}

	private final void completeDirectSigning(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		// The portfolio must be in one of the delegation action states before the step is
		// completed.
		checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);
		final WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), context, connection);

		// External signatures are imported before the status changes and before the move to the
		// next step, so the next step sees the signed documents.
		importExternalSignatures(portfolio, step, context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 15);

		updatePortfolioStatus(portfolio, step.getId(), task, context, connection);
		notifyStatusChanges(FinishedPortfolio.createList(portfolio, step, task), context, connection);

		moveToNextStep(ProcessedPortfolio.createList(portfolio, step, getParams()), (Integer) null, context, connection);

		// Revision entries are removed last, after the signatures were copied out of them.
		// Deleting them earlier would lose the external signatures.
		deleteRevisionEntries(portfolio, step, context, connection);
	}

	private final void completeDelegateSigning(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);
		final WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), context, connection);

		// Task 16 is also created by deleteSignatureEdits, so delegation and discarding edits
		// report the same status; the revision entries are removed only here.
		final WorkflowTask task = WorkflowTask.create(portfolio, 16, null);

		updatePortfolioStatus(portfolio, step.getId(), task, context, connection);
		notifyStatusChanges(FinishedPortfolio.createList(portfolio, step, task), context, connection);
		informStepSigners(portfolio, step, false, context, connection);

		deleteRevisionEntries(portfolio, step, context, connection);
	}

	/**
	 * Copies the externally signed revision documents of the given step into the matching workflow documents.
	 */
	private final void importExternalSignatures(WorkflPortfolio portfolio, WorkflowStep step, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
		{
			// These fields form a query-by-example and must match those used in
			// deleteRevisionEntries so that the same rows are found and later deleted. Only
			// entries still marked to be verified are taken.
			revisionDoc.setDateCreated(portfolio.getId());
			revisionDoc.setPortfolioId(portfolio.getTransactionId());
			revisionDoc.setWorkflPfStepId(step.getId());
			revisionDoc.setToBeVerified(TRUE);
		}
		final RevsnDocDao rdDao = new RevsnDocDao(context, getIdentityProvider());
		final List<WorkflRevsnDoc> revisionDocs = rdDao.findByExample(revisionDoc, connection);

		// Completing direct signing without any revision document is an error, not a no-op.
		if (revisionDocs.isEmpty()) {
			throw internalError("Did not find any revision documents in WorkflRevsnDoc"
				+ " for portfolio with ID '" + portfolio.getId()
				+ "' and workflow step ID '" + step + "'.");
		}

		final boolean DOCUMENT_STORED_IN_DB = true;
		final WorkflDocumentDao docDao = new WorkflDocumentDao(context, getIdentityProvider());
		final List<WorkflDocument> wfdocs = docDao.findByPortfolio(portfolio.getId(), DOCUMENT_STORED_IN_DB, connection);

		if (CollectionUtils.isEmpty(wfdocs)) throw new SecResultException("Cannot verify externally signed documents. " +
				"Portfolio with ID '" + portfolio.getId() + "' does not contain any documents to verify against.", 500);

		if (connection instanceof PooledConnection) ((PooledConnection) connection).destroy();

		for (WorkflRevsnDoc rdoc : revisionDocs) {
			final String rdocStoredFileName = rdoc.getSignatureFileName();

			// Get revision document content as byte array. Content may be stored either in database or in document storage.
			final byte[] rdocContent;
			if (null != rdocStoredFileName) {
				try {
					rdocContent = FileUtil.readFileBytes(rdocStoredFileName);
				} catch (IOException ioe) {
					Logger.logException(ioe);
					throw new SecSignerException("Could not read the externally signed document (workflow revision signature with ID " + rdoc.getId() + ") "
						+ "from " + rdocStoredFileName + ": " + ioe.getMessage());
				}
			} else {
				rdocContent = rdoc.getSignature();
			}

			// A revision entry with no content from either source is skipped quietly.
			if (rdocContent == null) {
				continue;
			}

			Long relatedDocumentId = null;

			for (WorkflDocument candidateDoc : wfdocs) {
				{
					// The constant is true, so document bytes always come from the database row
					// here.
					byte[] documentBytes = DOCUMENT_STORED_IN_DB ? candidateDoc.getDocumentContent() : readDocumentBytes(candidateDoc, context);

					// A PDF document matches an identical upload; other documents match a valid detached signature.
					if (StringUtil.isPdf(documentBytes)) {
						if (ArrayUtils.areEqual(rdocContent, documentBytes)) {
							relatedDocumentId = candidateDoc.getId();
							break;
						}
					} else if (StringUtil.isPdf(rdocContent)) {
						continue;
					} else {
						try {
							if (isSignatureValid(documentBytes, rdocContent, context, connection)) {
								relatedDocumentId = candidateDoc.getId();
								break;
							}
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				}
			}

			// A revision document that matches nothing is only logged; the remaining revision
			// documents are still processed.
			if (relatedDocumentId == null) {
				Logger.logWarning("Did not find a corresponding workflow "
					+ "document for revision document '" + rdoc.getStoredFileName() + "'.");
			} else {
				try {
					storeExternalSignature(relatedDocumentId, rdoc.getStoredFileName(), rdocContent, docDao, connection);
				} catch (Exception e) {
					Logger.logException(e);
					throw new ServiceException("Could not write the external signature in workflow document " + relatedDocumentId + " to a storage file", e);
				}
			}
		}
	}


	// ############ Methods for external session
	private final void acceptPostalRequest(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		if (portfolio == null){
			// A missing portfolio and a finished or canceled one are both refused with status 403.
			throw new SecResultException("The portfolio doesn't exist.", 403);
		}
		if(WorkflPfStatusDao.isFinished(portfolio.getPortfolioState().intValue())){
			throw new SecResultException("The portfolio with ID '" + portfolioId + "' is already finished or canceled.", 403);
		}

		// Only an external session may accept, and only for the portfolio that the session is
		// bound to.
		if(!(session instanceof ExternalSession)) {
			throw new SecResultException("Session is not an external session.", 403);
		}
		final ExternalSession ES = (ExternalSession)session;
		if(!ES.getPortfolioId().equals(portfolioId)) {
			throw new SecResultException("External user is not allowed to access portfolio "+portfolioId, 403);
		}
		final WorkflPfStep currentStep = ES.getWorkflowStep();
		final Long stepId = currentStep.getId();

		final WorkflPfApproval approval = new WorkflPfApproval();
		approval.setPortfolioId(portfolioId);
		approval.setWorkflPfStepId(stepId);
		// Approval type 3 marks a postal request; delegateSigner writes type 2 and
		// deleteRevisionEntries removes type 1.
		approval.setWorkflApprTypeId(Long.valueOf(3L));
		final ApprovalDao approvalDao = new ApprovalDao(context, getIdentityProvider());
		try {
			approvalDao.save((BusinessObject) approval, connection);
		} catch (BoException e) {
			throw new ServiceException("Cannot insert workflow approval for postal request.", e);
		}
		final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, connection);
		// inform about the approval
		final WorkflowMailer mailer = new WorkflowMailer(conf, session);
		mailer.informStarterAboutApproval(portfolio, approval, context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 43);

		updatePortfolioStatus(portfolio, stepId, task, context, connection);
		notifyStatusChanges(FinishedPortfolio.createList(portfolio, currentStep, task), context, connection);
	}

	private final void delegateSigner(Long portfolioId, Long workflowPresetId, DelegationInfo d, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		if (portfolio == null) {
			throw new SecResultException("The portfolio doesn't exist.", 403);
		}
		if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState().intValue())) {
			throw new SecResultException("The portfolio with ID '" + portfolioId + "' is already finished or canceled.", 403);
		}

		if (!(session instanceof ExternalSession)) {
			throw new SecResultException("Session is not an external session.", 403);
		}
		final ExternalSession ES = (ExternalSession) session;
		if (!ES.getPortfolioId().equals(portfolioId)) {
			throw new SecResultException("External user is not allowed to access portfolio " + portfolioId, 403);
		}
		final WorkflPfStep currentStep = ES.getWorkflowStep();
		final Long stepId = currentStep.getId();

		final WorkflPfApproval approval = new WorkflPfApproval();
		approval.setPortfolioId(portfolioId);
		approval.setWorkflPfStepId(stepId);
		approval.setWorkflApprTypeId(Long.valueOf(2L));
		final ApprovalDao approvalDao = new ApprovalDao(context, getIdentityProvider());
		try {
			approvalDao.save((BusinessObject) approval, connection);
		} catch (BoException e) {
			throw new ServiceException("Cannot insert workflow approval for signer delegate request.", e);
		}

		// approval data
		final WorkflApprovData approvalData = new WorkflApprovData();
		approvalData.setPortfolioId(portfolioId);
		approvalData.setWorkflPfStepId(stepId);
		// The approval must be saved first so that its generated ID can link the approval data to
		// it.
		approvalData.setWorkflPfApprovalId(approval.getId());

		// delegate's data
		approvalData.setEmailAddress(d.getDelegateCompany());
		// A phone number is stored only when both values it is parsed from are present.
		if (StringUtil.isNotEmpty(d.getDelegateStreet()) && StringUtil.isNotEmpty(d.getDelegateTitle())) {
			approvalData.setMobilePhoneNr("+" + PhoneNumberParser.parse(d.getDelegateStreet(), d.getDelegateTitle()).getSortKey());
		}
		approvalData.setSignerFirstName(d.getDelegateName());
		approvalData.setSignerLastName(d.getDelegateEmail());
		approvalData.setSignerTitle(d.getDelegatePhone());

		// The delegation mode must map to a known delegation type.
		approvalData.setDelegationTypeId(WorkflApprovDataDao.DelegationType.fromScenarioName(d.getDelegationMode()).getTypeId());
		final WorkflApprovDataDao approvalDataDao = new WorkflApprovDataDao(context, getIdentityProvider());
		try {
			approvalDataDao.insert(approvalData, connection);
		} catch (BoException e) {
			throw new ServiceException("Cannot insert workflow approval data for signer delegate request.", e);
		}

		final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, connection);
		// inform about the approval
		final WorkflowMailer mailer = new WorkflowMailer(conf, session);
		mailer.informStarterAboutApproval(portfolio, approval, context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 44);

		updatePortfolioStatus(portfolio, stepId, task, context, connection);
		notifyStatusChanges(FinishedPortfolio.createList(portfolio, currentStep, task), context, connection);
	}

	private final void deleteSignatureEdits(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);
		final WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 16, null);

		updatePortfolioStatus(portfolio, step.getId(), task, context, connection);
		notifyStatusChanges(FinishedPortfolio.createList(portfolio, step, task), context, connection);
		informStepSigners(portfolio, step, false, context, connection);
	}


	// ############ Static methods

	private static void storeExternalSignature(Long targetDocId, String doc_stored_filename, byte[] signature, WorkflDocumentDao dao, Connection conn)
		throws IOException, BoException, SecSignerException, SQLException, SecResultException
	{
		WorkflDocument where = new WorkflDocument();
		where.setId(targetDocId);

		WorkflDocument record = new WorkflDocument();
		record.setOrigDocStoredFile(doc_stored_filename);
		// The signature length is recorded on the target row together with the file name.
		record.setDateInvalidated((long) signature.length);

		TempUploadHandler transfsfer_handler = (TempUploadHandler) MimePart.getPartFactory();
		// When a temporary upload handler is available the signature goes to a storage file;
		// otherwise it is written to the database row.
		if (null != transfsfer_handler) {
			// Store external signature in a storage file.
			File the_siganture_file = transfsfer_handler.createTempFile();
			Logger.logTrace("Writing the externally created signature to the storage file " + the_siganture_file.getAbsolutePath() + ".");
			FileUtils.writeFile(the_siganture_file, signature);

			record.setDocStoredFileName(the_siganture_file.getAbsolutePath());
			record.setSelectedAttributes(new String[] { "signature" });
		} else {
			// Store external signature directly in the database.
			Logger.logTrace("Writing the externally created signature to the database.");

			record.setSignedDocument(signature);
			record.setSelectedAttributes(new String[] { "sigStoredFileName" });
		}

		final long affectedrecords = dao.updateDocumentFiles(record, where, conn);

		// Exactly one row must change. Zero means the target document was not found, and more than
		// one means the key was not unique; both are errors.
		if (affectedrecords != 1) {
			throw internalError("Could not copy revision document to WorkflDocument"
				+ ". " + affectedrecords + " documents have been updated in database.");
		}
	}

	private static byte[] readDocumentBytes(WorkflDocument wf_doc, RequestContext ctx) throws SecSignerException
	{
		try {
			// Integer.MAX_VALUE as the prefix length asks for the whole document.
			return WorkflDocumentDao.readDocumentDataPrefix(wf_doc, Integer.MAX_VALUE);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Could not read the document from document store. "
				+ "Workflow document ID " + wf_doc.getId() + ": " + e.getMessage());
		}
	}

	private final void deleteRevisionEntries(WorkflPortfolio portfolio, WorkflowStep step, RequestContext context, Connection conn)
		throws SecSignerException, SQLException
	{
		final WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
		{
			// These fields must stay identical to the example in importExternalSignatures so that
			// exactly the entries read there are deleted.
			revisionDoc.setDateCreated(portfolio.getId());
			revisionDoc.setPortfolioId(portfolio.getTransactionId());
			revisionDoc.setWorkflPfStepId(step.getId());
			revisionDoc.setToBeVerified(TRUE);
		}
		long affected = new RevsnDocDao(context,getIdentityProvider()).delete(revisionDoc, conn);
		Logger.logTrace("Deleted " + affected + " entries from table WorkflRevsnDoc"
			+ " for portfolio with ID '" + portfolio.getId()
			+ "' and workflow step ID '" + step + "'.");

		final WorkflPfApproval record = new WorkflPfApproval();
		{
			record.setPortfolioId(portfolio.getId());
			record.setWorkflowId(portfolio.getWorkflowId());
			record.setWorkflPfStepId(step.getId());
			// Only approvals of type 1 for this step are removed; postal (3) and delegation (2)
			// approvals stay in place.
			record.setWorkflApprTypeId(Long.valueOf(1L));
		}
		affected = new ApprovalDao(context, getIdentityProvider()).delete(record, conn);
		Logger.logTrace("Deleted " + affected + " entries from table WorkflApproval"
			+ " for portfolio with ID '" + portfolio.getId()
			+ "' and workflow step ID '" + step + "'.");
	}

	/**
	 * Creates a workflow with a single signing step for the given portfolio from the given preset.
	 */
	private final Workflow createWorkflow(WorkflPortfolio p, WorkflowPreset preset, Long workflowActionTypeId , WorkflowConf conf, RequestContext context, Connection connection)
		throws SecSignerException, SQLException, SecResultException
	{
		final WorkflowService wfService = new WorkflowService(context, getIdentityProvider());
		final WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(context, getIdentityProvider());
		final WorkflPfStepDao stepDao = new WorkflPfStepDao(context, getIdentityProvider());
		final WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(context, getIdentityProvider());

		// create workflow
		final Workflow workflow = WorkflowService.createWorkflow(p.getCreatedBy(), p.getOrgId());
		workflow.setUserCreated(TRUE);
		workflow.setDeleteWhenProc(Boolean.TRUE);
		workflow.setSigPosBySigner(TRUE);
		workflow.setWorkflowPresetId(preset.getId());
		workflow.setWorkflowPresetName(preset.getName());
		workflow.setInformWlfStrtAtEnd(preset.getDirectSignature());

		String workflowName = defaultWorkflowName(p.getId(), context, connection);
		workflow.setName(workflowName);
		try {
			wfService.save(workflow, connection);
		} catch (BoException e) {
			throw new ServiceException("Cannot insert workflow", e);
		}

		final WorkflPfStep wflStep = new WorkflPfStep();
		wflStep.setPortfolioId(p.getId());
		wflStep.setWorkflowId(workflow.getId());
		wflStep.setCreatedBy(p.getCreatedBy());
		wflStep.setProcessed(FALSE);
		wflStep.setDeleted(FALSE);
		wflStep.setFinished(FALSE);
		// The single step has step number 0.
		wflStep.setWorkflowIndex2(0L);

		// Find seal approval
		Long sealApproval = 1L;
		if (WorkflActionTypeDao.isSealType(workflowActionTypeId.intValue()) && conf.isSigApprovalForSealNotOne()) {
			if (conf.isSigApprovalForSealTwo()) {
				sealApproval = 2L;
			} else if (conf.isSigApprovalForSealThree()) {
				sealApproval = 3L;
			} else if (conf.isSigApprovalForSealFive()) {
				sealApproval = 5L;
			}
		}

		// create workflow action
		final Long wflActionId;
		try {
			wflActionId = new StepSignerResolver(context, null).insertAction(workflowActionTypeId, sealApproval, connection);
		} catch (BoException ex) {
			throw new ServiceException("Cannot insert WorkflowAction", ex);
		}
		wflStep.setWorkflowActionId(wflActionId);
		try {
			stepDao.save((BusinessObject) wflStep, connection);
		} catch (BoException ex) {
			throw new ServiceException("Cannot insert workflow portfolio step", ex);
		}

		// add signer
		final WflPfStepSigner signer = new WflPfStepSigner();
		signer.setWorkflPfStepId(wflStep.getId());
		signer.setPortfolioId(p.getId());
		signer.setWorkflSignerTypeId(Long.valueOf(1L));
		signer.setSignerName(session.getUserIdentity());
		signer.setUserIdId(getSessionUserIdId());
		signer.setIsExtern(FALSE);
		signer.setIsSubstitute(FALSE);
		signer.setIsDelegate(FALSE);
		signer.setIsPlaceholder(FALSE);
		signer.setInformSignerToSign(FALSE);
		signer.setInformSignerAtEnd(FALSE);
		signer.setActive(TRUE);
		try {
			signerDao.save(signer, connection);
		} catch (BoException ex) {
			throw new ServiceException("Cannot insert workflow portfolio step signer", ex);
		}

		// update portfolio
		p.setWorkflowId(workflow.getId());
		p.setWorkflPfStepId(wflStep.getId());
		p.setWorkflowPresetId(preset.getId());
		p.setWorkflowPresetName(preset.getName());
		p.setSignerAreOrdered(preset.getDirectSignature());
		p.setName(workflowName);
		p.setPdfOnly(TRUE);
		try {
			portfolioJob.save(p, connection);
		} catch (BoException ex) {
			throw new ServiceException("Cannot update workflow portfolio ", ex);
		}

		final Map paramsMap = new HashMap();
		savePortfolioSignatureAnnotations(wflStep, p.getId(), paramsMap, null, null, false, context, connection);

		final long lockTimeout = conf.getPortfolioLockDuration() == null ? WorkflowConfService.defaultDelayCount : conf.getPortfolioLockDuration();
		// A positive lock duration starts the portfolio in task 24 until the virus scan has
		// finished. Zero or less goes straight to task 2.
		WorkflowTask task = WorkflowTask.create(p, 0L < lockTimeout ? 24 : 2);

		updatePortfolioStatus(p, wflStep.getId(), task, context, connection);
		notifyStatusChanges(FinishedPortfolio.createList(p, wflStep, task), context, connection);

		// wait for the virus scan of the portfolio documents
		if (0L < lockTimeout) {
			final WorkflDocumentDao documentDao = new WorkflDocumentDao(context, getIdentityProvider());
			final List<WorkflDocument> wflDocs = documentDao.findOrderedByPortfolio(p.getId(), false, false, connection);

			// A portfolio without documents cannot be direct signed, so it is rejected before
			// waiting for the scan.
			if (wflDocs.isEmpty()) {
				throw internalError("Cannot direct sign a portfolio without any documents");
			}

			try {
				waitForVirusScan(lockTimeout, wflDocs);
			} catch (InterruptedException e) {
				throw new SecResultException("The request was interruped.", e);
			}

			// If the scanner removed any document, cancellation is announced and the request
			// fails, so signing never runs on an incomplete portfolio.
			if (checkRemovedDocumentFiles(p.getId(), context, connection)) {
				Logger.logInfo("The workflow portfolio " + p.getId() + " will be deleted since at least one of its documents "
					+ "has apparently been removed by the virus scanner.");

				WorkflowDisabledTask event = new WorkflowDisabledTask(p, 25, "The external virus scan has deleted documents of the portfolio.");
				notifyStatusChanges(FinishedPortfolio.createList(p, wflStep, event), context, connection);

				throw new SecResultException(getMessage("80000877"));
			}

			// After a clean scan the portfolio moves to the same task 2 that is used when no lock
			// is configured.
			final WorkflowTask t = WorkflowTask.create(p, 2);
			updatePortfolioStatus(p, wflStep.getId(), t, context, connection);
			notifyStatusChanges(FinishedPortfolio.createList(p, wflStep, t), context, connection);
		}

		// The workflow is loaded again so the returned object reflects the stored step, signer and
		// status.
		return getWorkflow(workflow.getId(), context, connection);
	}

	/**
	 * Returns the first of the given parameter names that the request has, or {@code null}.
	 */
	private String getFirstParamName(final String... names) {
		for (final String name : names) {
			if (hasParameter(name)) {
				return name;
			}
		}
		return null;
	}

	/** The longest file name that the document storage accepts. */
	private static final int MAX_FILE_NAME_LENGTH = 255;

	/**
	 * Marks the steps of the given signer assignments as deleted, so that the steps that follow and
	 * the history see them removed.
	 */
	private void applySignerChanges(final List<StepSignerAssignment> assignments, final RequestContext rc, final Connection con)
			throws SecSignerException, SQLException {
		final WorkflPfStepDao stepDao = new WorkflPfStepDao(rc, getIdentityProvider());
		for (final StepSignerAssignment assignment : assignments) {
			final WorkflPfStep step = assignment.getDeletedStep();
			Logger.logTrace("Remove workflow step with ID '" + step.getId() + "' of signer " + assignment.getSigner()
					+ " from portfolio with ID '" + BaseDao.idOf(assignment.getPortfolio()) + "'.");
			try {
				stepDao.markDeleted(step.getId(), con);
			} catch (final LengthLimitException e) {
				throw new SecSignerException("Cannot mark workflow step " + step.getId() + " as deleted: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Logs the documents of the portfolio that the current signature process leaves unsigned, because
	 * they were not selected for signing.
	 */
	private void markDocumentsSkipped(final WorkflPortfolio portfolio, final RequestContext rc, final Connection con,
			final List<WorkflDocument> skippedDocuments) {
		for (final WorkflDocument document : skippedDocuments) {
			Logger.logTrace("Document with ID '" + document.getId() + "' in portfolio with ID '" + portfolio.getId()
					+ "' is not signed in this signature process.");
		}
	}

	/**
	 * Logs the documents of the portfolio that remain for the other steps after the documents of the
	 * current step were signed.
	 */
	private void notifyRemainingDocuments(final WorkflPortfolio portfolio, final RequestContext ctx, final Connection conn,
			final List<WorkflDocument> remainingDocuments) {
		if (CollectionUtils.isNotEmpty(remainingDocuments)) {
			Logger.logInfo(remainingDocuments.size() + " document(s) of portfolio with ID '" + portfolio.getId()
					+ "' remain to be signed in other workflow steps.");
		}
	}

	/**
	 * Shortens a file name so that the given number of characters can still be added to it within the
	 * longest file name of the document storage. The extension of the name is kept.
	 */
	private static String truncateName(final String name, final int reserved) {
		final int maxLength = MAX_FILE_NAME_LENGTH - reserved;
		if (name == null || name.length() <= maxLength) {
			return name;
		}
		final int dot = name.lastIndexOf('.');
		final String extension = dot > 0 && name.length() - dot < maxLength ? name.substring(dot) : "";
		return name.substring(0, maxLength - extension.length()) + extension;
	}

	/**
	 * Binds a new signature process to the session. Its ID is its file name, by which the session
	 * finds it again.
	 */
	private String startSignatureProcess(final SignatureProcessBase process, final Long orgId) {
		final String processId = Long.toHexString(RequestContext.getRandom().nextLong() & Long.MAX_VALUE);
		process.setFileName(processId);
		session.setAccountBinding(process);
		Logger.logTrace("Started signature process " + processId + " in org " + orgId + ".");
		return processId;
	}

	/**
	 * Marks the signature process of the session as finished once its signed documents are stored.
	 */
	private void saveSignatureProcess(final String processId, final Long orgId) throws RestException {
		RemoteSignatureService.getSignatureProcess(session, processId).markFinished();
		Logger.logTrace("Finished signature process " + processId + " in org " + orgId + ".");
	}

	/**
	 * Returns the first remote signature account of the session user, or of the external signer,
	 * for the provider type, or {@code null} if there is none.
	 */
	private RemSigProvAccnt findDefaultRemSigAccount(final int remSigProvTypeId, final Long orgId, final RequestContext rc,
			final Connection con) throws SecSignerException, SQLException {
		final RemSigProvAccntBo accountBo = new RemSigProvAccntBo(rc, getIdentityProvider());
		final Long typeId = Long.valueOf(remSigProvTypeId);
		final List<RemSigProvAccnt> accounts = session instanceof ExternalSession
				? accountBo.findAccountsByExternalUserAndType(((ExternalSession) session).getEmailAddress(), typeId, orgId, con)
				: accountBo.findAccountsByUserIdAndType(getEffectiveUserId(), typeId, orgId, con);
		return accounts.isEmpty() ? null : accounts.get(0);
	}

	/**
	 * Returns the identity profile of the session user, with default values, reporting a
	 * configuration error as a server error.
	 */
	private IdProfile loadSessionIdProfile(final RequestContext ctx, final Connection conn) throws SecResultException {
		try {
			return getIdProfile(session.getUserIdentity(), true, ctx, conn);
		} catch (final ConfigException e) {
			throw new SecResultException("Cannot read the identity profile of the session user: " + e.getMessage(), e);
		}
	}
}
