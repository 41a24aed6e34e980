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
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import welroren.forms.bo.Form;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;
import java.util.Arrays;
import welroren.workflow.bo.WorkflPfUpldDoc;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.function.Function;
import welroren.bo.DataType;
import welroren.forms.bo.Field;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WorkflDocTmplt;
import java.util.Collection;
import java.util.LinkedHashMap;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WrkflSgnrPattern;
import java.net.InetAddress;
import org.jetbrains.annotations.NotNull;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.WorkflRevsnDoc;
import java.nio.file.Files;
import java.nio.file.Paths;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowHistory;
import java.nio.charset.StandardCharsets;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflDocAccess;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.Locale;
import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfMetaData;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.DateFormat;
import java.util.Comparator;
import welroren.forms.bo.FormFieldValue;
import welroren.workflow.bo.WflSigPos;
import welroren.workflow.bo.WflSigPosObj;
import welroren.workflow.bo.WflSigPosObjType;
import welroren.workflow.bo.WorkflPfDocAccess;
import java.util.function.Consumer;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocPattern;
import java.net.MalformedURLException;
import java.nio.file.StandardCopyOption;
import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WorkflPfDocCheck;
import org.jetbrains.annotations.Nullable;
import welroren.workflow.bo.WorkflPfRefuse;

/**
 * Base for signature-portal endpoints that handle workflow portfolios: external signer sessions,
 * document access checks, the portfolio lock and building a workflow from request parameters.
 */
public abstract class WorkflowPortfolioBase extends BaseRestResource {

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
    public boolean isAuthenticated() {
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
     * Fails unless the signature service answered with status 0 (success).
     */
    private static void checkSignatureResponse(SignatureResponse response) throws SecSignerException {
        if (response == null) {
            throw new SecSignerException("The signature service gave no response.");
        }
        if (response.getStatusCode() != 0) {
            throw new SecSignerException("The signature service could not create the signatures. Status " + response.getStatusCode() + ": " + response.getStatusMsg());
        }
    }

    /**
     * Returns the SecSign ID of a user, or null when the user has none.
     */
    protected SecSignID findSecSignId(Long userIdId, RequestContext ctx, Connection connection) throws SQLException {
        return new SecSignIdBL(ctx, getIdentityProvider()).getSecSignIdForUserIdId(userIdId, connection);
    }

    /**
     * Returns a user group of the current organisation, or null when there is none with the ID.
     */
    protected UserGroup findUserGroup(Long userGroupId, RequestContext ctx, Connection connection) throws SQLException, ServiceException {
        try {
            return new UserGroupDao(ctx, getIdentityProvider()).findByIdAndOrg(userGroupId, getSessionOrgId(), connection);
        } catch (ServiceException e) {
            throw e;
        } catch (SecSignerException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Copies maps of request data into maps of strings; values are turned into their text.
     */
    @SuppressWarnings("rawtypes")
    protected static List<Map<String, String>> toStringMapList(List<Map> maps) {
        List<Map<String, String>> result = new ArrayList<>();
        if (maps == null) {
            return result;
        }
        for (Map<?, ?> map : maps) {
            Map<String, String> stringMap = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                stringMap.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
            result.add(stringMap);
        }
        return result;
    }

    /** Stores the form instance ID on a portfolio document or a workflow template document. */
    private static void setFormInstanceIdOf(DocumentTemplate document, Long formInstanceId) {
        if (document instanceof WorkflDocument) {
            ((WorkflDocument) document).setFormInstanceId(formInstanceId);
        } else if (document instanceof WorkflDocTmplt) {
            ((WorkflDocTmplt) document).setFormInstanceId(formInstanceId);
        } else {
            throw new IllegalArgumentException("Cannot store a form instance on "
                    + (document == null ? "null" : document.getClass().getName()));
        }
    }

    /**
     * Puts new content into a workflow document or template: into the signed document when there
     * is one, else into the document itself. Returns whether the content changed, so the caller
     * saves the row only then.
     */
    private static boolean updateDocumentContent(DocumentTemplate document, byte[] content) {
        if (document instanceof WorkflDocument) {
            WorkflDocument workflDocument = (WorkflDocument) document;
            if (workflDocument.getSignature() != null) {
                if (Arrays.equals(workflDocument.getSignature(), content)) {
                    return false;
                }
                workflDocument.setSignedDocument(content);
                return true;
            }
            if (Arrays.equals(workflDocument.getDocumentData(), content)) {
                return false;
            }
            workflDocument.setOrigDocument(content);
            return true;
        }
        if (document instanceof WorkflDocTmplt) {
            WorkflDocTmplt template = (WorkflDocTmplt) document;
            if (Arrays.equals(template.getDocumentData(), content)) {
                return false;
            }
            template.setDocument(content);
            return true;
        }
        return false;
    }

    /**
     * Returns the ID of an action type given by its ID or by the name of its constant.
     */
    private static Long actionIdOf(Object action) throws ServiceException {
        try {
            return WorkflActionTypeDao.parseActionTypeId(String.valueOf(action));
        } catch (SecSignerException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Parses the ID given in a request parameter; a value that is no number is refused with 400.
     */
    protected static Long parseId(String value) throws RestException {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new RestException("The value '" + value + "' is not a valid ID.", 400);
        }
    }

    /**
     * Parses a number given in a request parameter; a value that is no number is refused with 400.
     */
    private static Long parseNumber(String value) throws RestException {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new RestException("The value '" + value + "' is not a valid number.", 400);
        }
    }

    /**
     * Returns the external secret, given either as a parameter name in a known secret format
     * or as value of the parameter 'ExternSecret'.
     */
    protected String findExternSecret() {
        // A secret can arrive as a bare parameter name, so every parameter name is checked before
        // falling back to the named value. The first matching name wins, so a request carrying two
        // secret-like names is resolved by parameter order.
        for (String paramName : getRequest().getParameterNames()) {
            if (ExternalSession.isCurrentSecretFormat(paramName) || paramName.startsWith("V3_") || paramName.startsWith("V2_")) {
                return paramName;
            }
        }
        return getFirstParamValue("ExternSecret");
    }

    /**
     * Binds the request to an external signer session for the secret in the request. Does nothing
     * when there is no secret. Fails with 409 when a normal user session is active, and with 404
     * when the secret matches no signer or ticket.
     */
    protected void processExternSignature(RequestContext requestContext, Connection c) throws SecSignerException, RestException, SQLException, ServiceException {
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
                        new String[] {session.getSessionDescription()});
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
            WflPfStepSigner signer = new WorkflowPfStepSignerDao(requestContext, getIdentityProvider()).findBySecret(secret, c);
            if (signer != null) {
                portfolioId = signer.getPortfolioId();
                stepId = signer.getWorkflPfStepId();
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
            ExternalSession externalSession;
            try {
                externalSession = (ExternalSession) startSession(null, externSecret, 6, true);
            } catch (SecResultException e) {
                throw new RestException("Cannot start the external session: " + e.getMessage(), e);
            }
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
                    if (SignerType.isExternalSigner(signer) &&
                            (StringUtil.equalsIgnoreCaseNullSafe(signer.getContactEmailAddr(), externalSession.getEmailAddress()) ||
                                    StringUtil.equalsIgnoreCaseNullSafe(signer.getEmailAddress(), externalSession.getEmailAddress()))) {
                        externalSession.bindSigner(signer);
                        if (SoapUtils.isExactlyTrue(step.getProcessed())) {
                            break;
                        }
                    }
                }

                externalSession.setExternalUser(
                        new ExternalUserDao(requestContext, getIdentityProvider()).findUser(externalSession.getEmailAddress(),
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
        if (SoapUtils.isNotTrue(externSession.getSigner().getFalseFlag())) {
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
            throw internalError("Cannot get the portfolio", e);
        }
        if (portfolio == null) {
            throw new RestException("The portfolio does not exist any longer.", 404);
        }
        WorkflPfStep step;
        try {
            step = getPortfolioStep(aStepId, requestContext, c);
        } catch (SQLException e) {
            throw internalError("Cannot get the workflow step", e);
        }
        if (step == null) {
            throw new RestException("The workflow portfolio step does not exist any longer.", 404);
        }
    }

    /**
     * Returns the registry that holds the running signature processes by ID and organization.
     */
    private static SecSignIdManager getSignatureProcessDao() {
        return RequestContext.getInstance().getSecSignIdManager();
    }

    /**
     * Rejects a request whose document, revision document, signature process or portfolio
     * parameters point to a portfolio other than the one bound to the external session. Sessions
     * that are not external pass without any check here.
     */
    protected void checkDocumentAccess(RequestContext requestContext, Connection c) throws SecSignerException, SecResultException, RestException, ServiceException, SQLException {
        if (session == null) {
            throw new RestException("Cannot access workflow document for portfolio from " + session.getSessionDescription()
                    + " in extern signature portal session. No session.", 401);
        } else if (session instanceof ExternalSession) {
            ExternalSession externSession = (ExternalSession) session;
            // Sessions of type 10 may cover several portfolios, so each document only has to
            // belong to a portfolio this session has already processed.
            if (externSession.getSessionType() == 10) {
                String spName = getFirstParamValue("SPWorkflowDocument");
                if (spName != null) {
                    // The parameter may list several IDs separated by commas, for example "12,15";
                    // every listed document must pass, and one failure rejects the whole request.
                    Long[] docIds = ArrayUtils.toLongArray(StringUtil.splitOnChar(spName, ','));
                    for (Long docId : docIds) {
                        if (!externSession.isPortfolioProcessed(
                                getWorkflowDocument(docId, false, requestContext, c).getOrgId())) {
                            throw new RestException("Cannot access workflow document for portfolio from " + session.getSessionDescription()
                                    + " in extern signature portal session. Portfolio does not belong to gthis session.",
                                    403);
                        }
                    }
                }
            } else {
                // Single-portfolio sessions first confirm that their own portfolio and step still
                // exist.
                checkPortfolioAndStep(externSession.getPortfolioId(), externSession.getWorkflowStepId(), requestContext, c);
                String spName = getFirstParamValue("SPWorkflowDocument");
                if (spName != null) {
                    Long[] docIds = ArrayUtils.toLongArray(StringUtil.splitOnChar(spName, ','));
                    for (Long docId : docIds) {
                        if (!getWorkflowDocument(docId, false, requestContext, c).getOrgId()
                                .equals(externSession.getPortfolioId())) {
                            throw new RestException("Cannot access workflow document for portfolio from " + session.getSessionDescription()
                                    + " in extern signature portal session. Portfolio ID is different.",
                                    403);
                        }
                    }
                }
                String annotSpName = getFirstParamValue("SPRevisionDocument");
                if (annotSpName != null) {
                    Long[] docIds = ArrayUtils.toLongArray(StringUtil.splitOnChar(annotSpName, ','));
                    for (Long docId : docIds) {
                        if (!new RevsnDocDao(requestContext, getIdentityProvider()).getRevisionDoc(docId, false, c).getOrgId()
                                .equals(externSession.getPortfolioId())) {
                            throw new RestException("Cannot access workflow document for portfolio from " + session.getSessionDescription()
                                    + " in extern signature portal session. Portfolio ID is different.",
                                    403);
                        }
                    }
                }
                String procName = getFirstParamValue("SignatureProcess");
                if (procName != null) {
                    // A signature process with no portfolio gives a null ID and is rejected with
                    // 403.
                    Long portId = getSignatureProcessDao().findProcess(procName, getSessionOrgId()).getPortfolioId();
                    if (portId == null || !portId.equals(externSession.getPortfolioId())) {
                        throw new RestException("Cannot access portfolio from " + session.getSessionDescription()
                                + " in extern signature portal session. Portfolio ID is different.", 403);
                    }
                } else {
                    // SPPortfolio takes precedence over Portfolio when both are given.
                    String secret = getFirstParamValue("SPPortfolio");
                    if (secret == null) {
                        secret = getFirstParamValue("Portfolio");
                    }
                    // No portfolio parameter, or one equal to the session secret, needs no further
                    // check.
                    if (StringUtil.isNullOrEmpty(secret) || externSession.getSecret().equals(secret)) {
                        return;
                    }
                    // SPPortfolio may be the secret or the portfolio ID.
                    if (!permissionChecker.hasAnyPermission(new String[] {"WfPfAnnotOptions"}, requestContext, c)) {
                        Long portfId = null;
                        try {
                            // A value that is not a number leaves portfId null and ends in 403
                            // instead of a parse error.
                            portfId = Long.valueOf(secret);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                        if (portfId == null || !portfId.equals(externSession.getPortfolioId())) {
                            throw new RestException("Cannot access portfolio from " + session.getSessionDescription()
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
            throws SecResultException, SecSignerException, RestException, ServiceException, SQLException {
        if (WorkflPortfolioJob.isNewState(portfolio)) {
            // Do not lock a portfolio in NEW state.
            return;
        }
        Long runningStepId = null;
        if (runningStep != null) {
            WorkflPortfolio set = new WorkflPortfolio();
            set.setWorkflPfStepId(runningStep.getId());
            WorkflPortfolio where = new WorkflPortfolio();
            where.setId(portfolio.getId());
            WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, getIdentityProvider());
            try {
                long updated = portfolioJob.update(set, where, c);
                // The update is keyed on the portfolio ID, so more than one changed row means the
                // data is inconsistent and the request fails.
                if (updated > 1L) {
                    throw internalError("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '"
                            + portfolio.getId() + "'. Must be exactly one!");
                }
            } catch (DatabaseException ex) {
                throw internalError("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
            } catch (BoException ex) {
                throw internalError("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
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
            throws SecSignerException, SecResultException, RestException, ServiceException, SQLException {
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
            lockedBy = ((ExternalSession) session).getSecretHash();
        } else {
            lockedBy = getSessionUserIdId();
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
        set.setDateChanged(now);
        set.setDateLocked(now);
        set.setModifiedBy(lockedBy);
        set.setLockedBy(lockedBy);
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolioId);
        where.setWorkflPfStatusId(Integer.valueOf(6));
        WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, getIdentityProvider());
        try {
            long updated = portfolioJob.update(set, where, c);
            if (updated > 1L) {
                throw internalError("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (DatabaseException ex) {
            throw internalError("Cannot update portfolio with ID '" + portfolioId + "'", ex);
        } catch (BoException ex) {
            throw internalError("Cannot update portfolio with ID '" + portfolioId + "'", ex);
        }
        // Kept in the session so the lock holder, portfolio and step are known in later requests;
        // unlockPortfolio removes it.
        session.putAttribute("signaturePortalPortfolioLock", new PortfolioLock(lockedBy, portfolioId, stepId));
    }

    /**
     * Checks access, clears the lock in the database and then drops the lock state from the
     * session.
     */
    protected void unlockPortfolio(WorkflPortfolio portfolio, Long stepId, boolean updateWflStep, RequestContext requestContext, Connection c)
            throws SecSignerException, SecResultException, RestException, ServiceException, SQLException {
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
            throws SecSignerException, SecResultException, RestException, ServiceException, SQLException {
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
        set.setDateChanged(new Date());
        if (session instanceof ExternalSession) {
            set.setModifiedBy(((ExternalSession) session).getSecretHash());
        } else {
            set.setModifiedBy(getSessionUserIdId());
        }

        // DateLocked and LockedBy are listed so that they are reset as well.
        set.setUpdateNullAttributes("DateLocked", "LockedBy");
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolioId);
        where.setWorkflPfStatusId(Integer.valueOf(7));
        WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(requestContext, getIdentityProvider());
        try {
            long updated = portfolioJob.update(set, where, c);
            if (updated > 1L) {
                throw internalError("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolioId + "'. Must be exactly one!");
            }
        } catch (DatabaseException ex) {
            throw internalError("Cannot update portfolio with ID '" + portfolioId + "'", ex);
        } catch (BoException ex) {
            throw internalError("Cannot update portfolio with ID '" + portfolioId + "'", ex);
        }
    }


    /**
     * Builds a Workflow from request parameters, usually accepting two alternative parameter names
     * for each field. On create, every field left unset is listed in missingFields, including
     * optional ones.
     */
    protected Workflow buildWorkflow(boolean create, boolean fromWorkflowStarter, RequestContext requestContext, Connection c)
            throws SecSignerException, RestException, ServiceException, SQLException, LengthLimitException, DatabaseException {
        List<String> missingFields = new ArrayList<>();
        Workflow workflow;
        WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), requestContext, c);
        if (create) {
            workflow = new Workflow();
            workflow.setOrgId(getSessionOrgId());
            // A new workflow starts at version 0.
            workflow.setWrkflContextIndex(Long.valueOf(0));
            workflow.setModifiedBy(getSessionUserIdId());
            workflow.setDateChanged(new Date());
        } else {
            workflow = WorkflowService.createWorkflow(getSessionUserIdId(), getSessionOrgId());
        }
        workflow.setShortName(getFirstParamValue(new String[] {"shortname", "workflowname"}));
        WorkflowContext context = null;
        String ctxId = getFirstParamValue(new String[] {"contextid", "contextId"});
        String contextName = getFirstParamValue(new String[] {"contextname"});
        Long contextId = null;
        // An explicit context ID takes precedence over the context name.
        if (ctxId != null) {
            contextId = parseId(ctxId);
        } else if (StringUtil.isNotEmpty(contextName)) {
            context = new WorkflowContextService(requestContext, getIdentityProvider()).findContextByName(contextName, getSessionOrgId(), c);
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
                context = new WorkflowContextService(requestContext, getIdentityProvider()).findContextById(contextId, getSessionOrgId(), c);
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
        String contextIndex = getFirstParamValue(new String[] {"wrkflcontextindex"});
        if (!StringUtil.isNullOrEmpty(contextIndex)) {
            // context stays null when a context ID was given together with a context name, or when
            // no context was given at all; an index passed in either case fails with a
            // NullPointerException.
            context.setWrkflContextIndex(Long.valueOf(contextIndex));
        }
        // An email group is read only when no context was given.
        if (contextId == null) {
            String groupIdStr = getFirstParamValue(new String[] {"emailgroup", "emailgroupid"});
            String groupName = getFirstParamValue(new String[] {"emailgroupname"});
            Long emailGroupId = null;
            if (groupIdStr != null) {
                emailGroupId = parseId(groupIdStr);
                // The lookup result is not used; the call only makes the lookup run for this ID
                // and organisation before the ID is stored.
                new EMailGroupDao(requestContext, getIdentityProvider()).getByIdAndOrg(emailGroupId, getSessionOrgId(), c);
            } else if (StringUtil.isNotEmpty(groupName)) {
                EMailGroup group =
                        new EMailGroupDao(requestContext, getIdentityProvider()).findByShortName(groupName, getSessionOrgId(), c);
                if (group == null) {
                    throw new RestException("Could not find an email group with name '" + groupName + "'.", 400);
                }
                emailGroupId = group.getId();
            }
            if (emailGroupId != null) {
                workflow.setEMailGroupId(emailGroupId);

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

        String tmpStr = getFirstParamValue(new String[] {"isordered", "signerareordered"});
        if (tmpStr == null) {
            // Without an explicit value, the signer order defaults to the organisation's
            // allow-initials setting.
            workflow.setSignerAreOrdered(loadWorkflowConf(getSessionOrgId(), requestContext, c).getAllowInitials());
        } else {
            workflow.setSignerAreOrdered(Boolean.valueOf(tmpStr));
        }
        tmpStr = getFirstParamValue(new String[] {"pdfonly"});
        if (tmpStr == null) {
            workflow.setPdfOnly(loadWorkflowConf(getSessionOrgId(), requestContext, c).getPdfOnly());
        } else {
            workflow.setPdfOnly(Boolean.valueOf(tmpStr));
        }

        String description = getFirstParamValue(new String[] {"description"});
        if (StringUtil.isNullOrEmpty(description)) {
            // Optional field
            missingFields.add("description");
        } else {
            workflow.setDescription(description);
        }
        String note = getFirstParamValue(new String[] {"note"});
        if (StringUtil.isNullOrEmpty(note)) {
            // Optional field
            missingFields.add("note");
        } else {
            workflow.setNote(note);
        }
        // A missing or empty value parses to false.
        workflow.setNoteEdit(Boolean.valueOf(getFirstParamValue(new String[] {"noteedit"})));

        String department = getFirstParamValue(new String[] {"department"});
        if (StringUtil.isNullOrEmpty(department)) {
            // Optional field
            missingFields.add("department");
        } else {
            workflow.setDepartment(department);
        }
        workflow.setDepartmentEdit(Boolean.valueOf(getFirstParamValue(new String[] {"departmentedit"})));
        Boolean useWorkflowSetting = getParamBoolean(new String[] {"useworkflowsetting__seal"});
        Boolean sealAtEnd = getParamBoolean(new String[] {"sealdocsatend"});
        // A use-workflow-setting flag of false discards the explicit seal value, so the workflow
        // keeps its configured default.
        if (Boolean.FALSE.equals(useWorkflowSetting)) {
            sealAtEnd = null;
        }
        if (hasParameter("sealdocsatend") && sealAtEnd != null) {
            // A session with a PIN counts as an API session and needs the API override setting.
            // Other sessions need the starter override setting unless the call comes from the
            // workflow starter itself.
            if (permissionChecker.isApiSession()) {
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
        sealAtEnd = getParamBoolean(new String[] {"sealprotclatend"});
        if (Boolean.FALSE.equals(useWorkflowSetting)) {
            sealAtEnd = null;
        }
        if (hasParameter("sealprotclatend") && sealAtEnd != null) {
            if (permissionChecker.isApiSession()) {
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
        useWorkflowSetting = getParamBoolean(new String[] {"useworkflowsetting__wflstarter"});
        // The variable named for sealing is reused here for the "inform workflow starter at end"
        // flag.
        sealAtEnd = getParamBoolean(new String[] {"informwlfstrtatend"});
        if (Boolean.FALSE.equals(useWorkflowSetting)) {
            sealAtEnd = null;
        }
        if (hasParameter("informwlfstrtatend") && sealAtEnd != null) {
            if (permissionChecker.isApiSession()) {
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

        workflow.setSigPosBySigner(Boolean.valueOf(Boolean.parseBoolean(getFirstParamValue(new String[] {"sigposbysigner"}))));
        workflow.setSigPosByWorkflUser(Boolean.valueOf(Boolean.parseBoolean(getFirstParamValue(new String[] {"sigposbyworkfluser"}))));

        String numStr = getFirstParamValue(new String[] {"minnumofdocs"});
        if (!StringUtil.isNullOrEmpty(numStr)) {
            try {
                // A value that is not a number is reported as a parameter error for this field,
                // not as a server error.
                workflow.setMinNumOfDocs(Integer.valueOf(numStr));
            } catch (Exception e) {
                throw unparsableParameter("minnumofdocs", e);
            }
        } else {
            missingFields.add("minnumofdocs");
        }
        numStr = getFirstParamValue(new String[] {"maxnumofdocs"});
        if (!StringUtil.isNullOrEmpty(numStr)) {
            try {
                workflow.setMaxNumOfDocs(Integer.valueOf(numStr));
            } catch (Exception e) {
                throw unparsableParameter("maxnumofdocs", e);
            }
        } else {
            missingFields.add("maxnumofdocs");
        }
        // Only checks whether the address is present; the address itself is not stored on the
        // workflow here.
        if (StringUtil.isNullOrEmpty(getFirstParamValue(new String[] {"mailinboxaddress"}))) {
            // Optional field
            missingFields.add("mailinboxaddress");
        }
        if (hasParameter("permalinkconf")) {
            Map<String, Object> params = getParams();
            Map<String, Object> plParams = MapHelper.getValue(params, new String[] {"permalinkconf"});
            MailBatch pl = TransferObject.fromMap(plParams, new MailBatch());
            // The permalink configuration is added to the request's cache, and only its batch ID
            // is kept on the workflow.
            requestContext.getService(PermalinkWorkflowService.class).savePermalinkConfig(pl);
            workflow.setPermalinkConfId(pl.getBatchId());
        } else {
            missingFields.add("permalinkconfid");
        }
        // missingFields is attached only when creating, so updates leave that property unchanged.
        if (create && !missingFields.isEmpty()) {
            workflow.setUpdateNullAttributes(missingFields.toArray(new String[0]));
        }
        return workflow;
    }

    /**
     * Stores notification closures for a workflow, one row for each email address. clearClosures
     * first deletes the existing rows; a null list then leaves the workflow with none.
     */
    protected void saveWorkflowClosures(Long workflowId, List<Map<String, Object>> closures, boolean clearClosures,
            RequestContext requestContext, Connection c)
            throws BoException, SecSignerException, ServiceException, SQLException, RestException {
        if (workflowId == null) {
            throw new RestException("Cannot insert or update workflow closures. Workflow ID is null.",
                    400);
        }
        Logger.logTrace("Insert or update workflow closures for workflow with ID '" + workflowId + "'");
        WorkflClosureDao closureDao = new WorkflClosureDao(requestContext, getIdentityProvider());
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
                    closure.setSendWhenRejected(getBoolean("sendwhenrejected", xClosure));
                    closure.setSendWhenError(getBoolean("sendwhenerror", xClosure));
                    closure.setSendDoc(getBoolean("senddoc", xClosure));
                    closure.setSendSignedDoc(getBoolean("sendsigneddoc", xClosure));
                    closure.setSendReport(getBoolean("sendreport", xClosure));
                    closure.setSendPubProtocol(getBoolean("sendpubprotocol", xClosure));
                    closure.setSendCompltProtocol(getBoolean("sendcompltprotocol", xClosure));
                    try {
                        closureDao.insert(closure, c);
                    } catch (DatabaseException ex) {
                        // A failed insert ends the loop; rows already inserted, and the deletion
                        // above, are kept or rolled back only as the connection's transaction
                        // decides.
                        throw internalError("Cannot insert workflow closure", ex);
                    }
                }
            }
        }
    }

	/*
 * Base class for persisting workflow templates and portfolios: their closures, steps, forms,
 * accessors, managers, observers and signature annotations. Every save method writes through the
 * given connection, so the caller decides the transaction boundaries.
 */

	protected void saveClosures(final Long portfolioId, final List<Map<String, Object>> closureList, boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		if( portfolioId == null ) {
			throw new SecResultException("Cannot insert or update workflow portfolio closures. Portfolio ID is null.", 400);
		}
		Logger.logTrace("Insert or update workflow portfolio closures for portfolio with ID '" + portfolioId + "'");
		final WorkflPfClosureDao closureDao = new WorkflPfClosureDao(rc, getIdentityProvider());
		if( deleteOldData ) {
			closureDao.deleteByPortfolioId(portfolioId, con);
		}
		// A null list after deleteOldData removes all closures. An empty list has the same effect.
		if( closureList == null ) {
			return; // nothing more to do
		}
		for( Map<String, Object> dataMap : closureList ) {
			// One closure row is written per address in the semicolon-separated list. Blank
			// entries are skipped and the rest are trimmed. Example: "a@x; ;b@y" gives two rows,
			// for "a@x" and "b@y".
			String[] emails = StringUtil.splitOnChar(MapHelper.getString(dataMap, "emailaddress"), ';');
			if (emails != null) {
			for (String emailaddress : emails) {
			if( StringUtil.isNullOrEmpty(emailaddress) ) {
				continue;
			}
			emailaddress=emailaddress.trim();
			final String mailSubject = StringUtil.nonNullOrEmpty(MapHelper.getString(dataMap, "mailsubject"));
			final String mailSender = StringUtil.nonNullOrEmpty(MapHelper.getString(dataMap, "mailsender"));
			final String mailContent = StringUtil.nonNullOrEmpty(MapHelper.getString(dataMap, "mailtext"));
			final WorkflPfClosure closure = new WorkflPfClosure();
			closure.setPortfolioId(portfolioId);
			closure.setEmailAddress(emailaddress);
			closure.setMailSubject(mailSubject);
			closure.setMailSender(mailSender);
			closure.setMailText(mailContent);
			closure.setSendWhenRejected(getBoolean("sendwhenrejected", dataMap));
			closure.setSendWhenError(getBoolean("sendwhenerror", dataMap));
			closure.setSendDoc(getBoolean("senddoc", dataMap));
			closure.setSendSignedDoc(getBoolean("sendsigneddoc", dataMap));
			closure.setSendReport(getBoolean("sendreport", dataMap));
			closure.setSendPubProtocol(getBoolean("sendpubprotocol", dataMap));
			closure.setSendCompltProtocol(getBoolean("sendcompltprotocol", dataMap));
			try {
				closureDao.save(closure, con);
			} catch( BoException e ) {
				throw new ServiceException("Cannot insert portfolio closure", e);
			}
			}
			}

		}
	}
	
	protected void saveWorkflowSteps(final Long workflowDocTemplateId, final List<Map<String, Object>> wflSteps, final List<Map<String, Object>> signers, final Map<String, Object> requestData, boolean deleteOldData, boolean createPortfolio, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update workflow steps and workflow signers for workflow with ID '" + workflowDocTemplateId + "'.");
		if( CollectionUtils.isEmpty(wflSteps) ) {
			return;
		}
		
		if( deleteOldData ) {
			final WorkflowStepDao stepDao = new WorkflowStepDao(rc, getIdentityProvider());
			stepDao.deleteByWorkflowId(workflowDocTemplateId, con);
		}
		boolean isOrdered = true;
	
		int order = 0;
		WorkflowStep newStep;
		final Map<String, Object> filledForms = MapHelper.getValue(requestData, "filledForms");
		boolean signersAreOrdered = true;
		for( Map<String, Object> stepMap : wflSteps ) {
			// Steps are numbered 0, 1, 2 in list order. Both ordering flags are always true on
			// this path.
			newStep = createWorkflowStep(workflowDocTemplateId, stepMap, order, isOrdered, signersAreOrdered, rc, con);
			Map<String, Long> wflPfStepMap = Collections.emptyMap();
			updateForms(newStep, null, stepMap, wflPfStepMap, signers, filledForms, signersAreOrdered, deleteOldData, false, false, rc, con);
			order++;
		}
		// Filled form values are written once, after all steps, so every step's forms exist first.
		updateFilledFormValues(null, false, false, false, true, filledForms, rc, con);
	}
	
	protected void savePortfolioSteps(final Long portfolioId, final List<Map<String, Object>> wflSteps, final List<Map<String, Object>> signers, final Map<String, Object> requestData , Map<String, Object> wflPfUploads, boolean deleteOldData, boolean createPortfolio, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Objects.requireNonNull(portfolioId, "Cannot insert workflow portfolio steps and signer. PortfiolioID is null.");
		Logger.logTrace("Insert or update workflow portfolio steps and workflow portfolio signers for portfolio with ID '" + portfolioId + "'.");
		if( CollectionUtils.isEmpty(wflSteps) ) {
			return;
		}
		
		if( deleteOldData ) {
			final WorkflPfStepDao stepDao = new WorkflPfStepDao(rc, getIdentityProvider());
			stepDao.deleteByPortfolioId(portfolioId, false, con);

		}

		final WorkflDocumentDao wflDocDao = new WorkflDocumentDao(rc, getIdentityProvider());
		// Document names are resolved to portfolio document IDs once, and the same map is used for
		// every step.
		Map<String, Long> docNamePfDocumentIds = wflDocDao.findNamesByPortfolio(portfolioId, con);

		int order = 0;
		WorkflPortfolio wflPf = getPortfolio(portfolioId, rc, con);
		for( Map<String, Object> stepMap : wflSteps ) {

			// Keep old data.
			if( !isSaveable(deleteOldData, stepMap) ) {
				continue;
			}
			
			createPortfolioStep(wflPf, stepMap, order, docNamePfDocumentIds, requestData, signers, wflPfUploads, createPortfolio, rc, con);

			order++;
		}
		// signersAreOrdered counts as true only when the portfolio exists and its flag is exactly
		// TRUE. Null counts as false.
		updateFilledFormValues(wflPf, createPortfolio, wflPf != null && SoapUtils.isExactlyTrue(wflPf.getSignerAreOrdered()), false, false, wflPfUploads, rc, con);
	}
	
	private final boolean isSaveable(boolean deleteOldSettings, Map<String, Object> stepData) {
		if( deleteOldSettings ) {
			return true;
		}
		return true;
	}

	
	protected void saveForms(final List<Map<String, Object>> wflPfFormRequestList, Map<String, Object> uploads, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException {
		if( CollectionUtils.isEmpty(wflPfFormRequestList) ) {
			return;
		}
		
		try {
			final List<Map<String, Object>> steps = MapHelper.getMapList(uploads, "steps");
			// No documents are available here, so added forms never update any document status.
			final List<WorkflDocument> workflDocuments = Collections.emptyList();
			for( Map<String, Object> wflPfFormRequest : wflPfFormRequestList ) {
				saveForm(wflPfFormRequest, steps, workflDocuments, uploads, rc, con);
			}
		} catch( BoException | SecSignerException | SQLException e ) {
			throw new SecSignerException("Error while inserting form and fields from request data", e);
		}
	}
	
	protected void savePortfolioForms(final Long portfolioId, final List<Map<String, Object>> formList, final List<Map<String, Object>> stepList, final Map<String, Object> uploads, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException {
		Objects.requireNonNull(portfolioId, "Cannot insert or update portfolio forms. PortFolio ID is null.");
		if( CollectionUtils.isEmpty(stepList) ) {
			return;
		}
		
		try {
			final WorkflPortfolio wpf = getPortfolio(portfolioId, rc, con);
			// Throws NullPointerException if getPortfolio finds no portfolio for portfolioId.
			final List<WorkflDocument> workflDocuments = new WorkflDocumentDao(rc, getIdentityProvider()).findByPortfolio(wpf.getId(), false, con);
			// Each entry of stepList is handled as a form request, and formList serves as the
			// steps whose forms are rewritten. Nothing happens when stepList is empty, even if
			// formList is not.
			for( Map<String, Object> form : stepList ) {
				saveForm(form, formList, workflDocuments, uploads, rc, con);
			}
		} catch( BoException | SecSignerException | SQLException e ) {
			throw new SecSignerException("Error while inserting form and fields from request data", e);
		}
	}
	
	protected void saveForm(final Map<String, Object> formRequestData, final List<Map<String, Object>> steps, final List<WorkflDocument> workflDocuments, final Map<String, Object> uploads, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException, SQLException, BoException {
		final FormDao formDao = new FormDao(rc, getIdentityProvider());
		final WorkflDocumentDao worflDocumentDao = new WorkflDocumentDao(rc, getIdentityProvider());
		final Object formIdRefObj = formRequestData.get("formidref");
		String formIdRef = null;
		Long formId = null;
		if( formIdRefObj != null ) {
			formIdRef = String.valueOf(formIdRefObj);
			// Throws NumberFormatException if "formidref" is not numeric. The string form is kept
			// as well, because step forms are compared by string.
			Long formIdRefAsLong = Long.valueOf(formIdRef);
			// For an added form, the new form is persisted and its ID is written back into the
			// request map as "formid".
			if( MapHelper.isTrue(formRequestData, "added") ) {
				Form newForm = formDao.fromMap(formRequestData, getSessionOrgId(), con);
				formRequestData.put("formid", newForm.getId());
				if( formRequestData.get("docname") != null ) {
					// Only the first document with a matching "docname" is considered. Its derived
					// documents (sourceDocumentId equal to its ID) are set to status 2.
					Optional<WorkflDocument> workflDocument = workflDocuments.stream().filter(e -> { return formRequestData.get("docname").equals(e.getDocumentName()); }).findFirst();
					if( workflDocument.isPresent() ) {
						final WorkflDocument existingDoc = workflDocument.get();
						final WorkflDocument docExample = new WorkflDocument();
						docExample.setSourceDocumentId(existingDoc.getId());
						final WorkflDocument newDoc = new WorkflDocument();
						newDoc.setDocumentStatus(Integer.valueOf(2));
						try {
							worflDocumentDao.updateDocumentFiles(newDoc, docExample, con);
						} catch (IOException e) {
							throw new ServiceException("Cannot update the documents derived from document with ID " + existingDoc.getId(), e);
						}
					}
				}
				formId = newForm.getId();
			} else if( formIdRefAsLong < 100000000 ) {
				Logger.logTrace("Won't create form, since it already exists: formIdRef was " + formIdRef);
				formId = formIdRefAsLong;
			}
		}
		// Jetz steht die formId in dem Request. Jetzt noch in den Steps das Verwendungsformular herausbekommen bzw. das Formular und die Form Id tauschen
		for( Map<String, Object> step : steps ) {
			List<Map> forms = MapHelper.getMapList(step, "forms");
			if( forms != null ) {
				for( Map form : forms ) {
					if( 
						(
							form.get("formid") != null && form.get("formid").toString().equals(formIdRef) || 
							form.get("formidref") != null && form.get("formidref").toString().equals(formIdRef)
						)
						||
						(
							form.get("formid") != null && form.get("formid").toString().equals("" + formId) || 
							form.get("formidref") != null && form.get("formidref").toString().equals("" + formId)
						)
					) {
						form.put("formid", formId);
					}
				}
			}
		}
		
		
	}
	
	protected WorkflStepSigner getDefaultSigner(final RequestContext rc, Connection con) throws SecSignerException, SecResultException {
		return findStepSigner(session.getLoginName(), rc, con);
	}
	
	protected WorkflStepSigner findStepSigner(String signerID, final RequestContext rc, Connection con) throws SecSignerException, SecResultException {
		return rc.getPortfolioService().findStepSigner(signerID, getSessionOrgId());
	}
	
	protected void saveAccessors(final Long workflowId, List<Map<String ,String>> accList, boolean deleteOldData, final RequestContext rc, final Connection con)throws SecResultException, SecSignerException, SQLException {
		Logger.logTrace("Insert or update workflow template accessor/users for workflow with ID '" + workflowId + "': " + accList);
		if( deleteOldData ) {
			deleteSignatureEdits(workflowId, rc, con);
		}
		if( CollectionUtils.isNotEmpty(accList) ) {
			final WorkflAccessDao accessDao = new WorkflAccessDao(rc, getIdentityProvider());
			WorkflAccess newEntry;
			String username;
			String usertype;
			// Duplicate names are skipped even if their user_type differs. Only the first entry
			// for a name is inserted.
			final Set<String> insertedUsernames = new HashSet<>();
			for (Map<String,String> map : accList) {
				usertype = map.get("user_type");
				username = map.get("name");
				if( insertedUsernames.contains(username) ) {
					continue;
				}
				insertedUsernames.add(username);
				newEntry = fillAccessor(new WorkflAccess(), workflowId, username, usertype, rc, con);
				
				try {
					accessDao.insert(newEntry, con);
				} catch( BoException e ) {
					throw new ServiceException("Cannot save workflAccess", e);
				}
			}
		}
	}
	
	private final <T extends WorkflowIdHandler> T fillAccessor(final T wflAcc, Long workflowId, String username, String signerType, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException, SQLException {
		if (wflAcc == null) {
			return null;
		}
		wflAcc.setTemplateId(workflowId);
		
		Long id = null;
		// A user's ID goes into setOrgId. A local group's ID goes into setUserId. An external or
		// remote group's ID goes into setPortfolioId. These setters are reused as slots for the
		// accessor's principal.
		if( "user".equals(signerType) ) {
			id = findSecSignId(username, getSessionOrgId(), true, rc, con).getUserIdId();
			wflAcc.setOrgId(id);
		} else if ("group".equals(signerType)) {
			id = getUserGroupId(username, true, rc, con);
			if( id == null ) {
				DirectoryUserGroup dug = findExternalUserGroup(username, rc, con);
				if (dug != null){
					wflAcc.setPortfolioId(dug.getUserGroupId(con));
				}else {
					ExtUserGroup extug =  new ExtUserGroupService(rc, getIdentityProvider()).findByName(username, getSessionOrgId(), con);
					if (extug !=null) {
						// The lookup is for an ext group with type 2.
						GenericUserGroup guug = new GenericUserGroupRepository(rc, getIdentityProvider()).lookupGroup(Long.valueOf(2L), extug.getId(), getSessionOrgId(), con);
						if (guug !=null) {
							wflAcc.setPortfolioId(guug.getId());
						}else {
							throw new SecResultException("Did not find a remote usergroup for usergroup name '" + username +  "' to add as template editor or admin", 404, username);
						}
					}
				}
			} else {
				wflAcc.setUserId(id);
			}
		} else  {
			throw new SecResultException("Cannot insert or update template editor or admin with unknown user_type '" +  signerType  + "'.", 400);
		}
		return wflAcc;
	}
	protected void saveEditors(final Long workflowId,List<Map<String ,String>> editorList, boolean deleteOldData, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException, SQLException {
		Logger.logTrace("Insert or update workflow template editors for workflow with ID '" + workflowId + "': " + editorList);
		if( deleteOldData ) {
			deleteSignRequests(workflowId, rc, con);
		}
		if( CollectionUtils.isNotEmpty(editorList) ) {
		final WorkflAdminDao editorDao = new WorkflAdminDao(rc, getIdentityProvider());
		WorkflAdmin newEntry;
		String username;
		String usertype;
		final Set<String> insertedUsernames = new HashSet<>();
		for (Map<String,String> map : editorList) {
			usertype =map.get("user_type");
			username = map.get("name");
			if( insertedUsernames.contains(username) ) {
				continue;
			}
			insertedUsernames.add(username);
			newEntry = fillAccessor(new WorkflAdmin(), workflowId, username, usertype, rc, con);
			try {
				editorDao.insert(newEntry, con);
			} catch( BoException e ) {
				throw new ServiceException("Cannot save workflAdmin", e);
			}
		}
		}
	}
	
	protected void saveWorkflowManagers(final Long workflowId, final List<Map<String, String>> dataList, final boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update workflow/portfolio manager workflow with ID '" + workflowId + "': " + dataList);
		if( deleteOldData ) {
			deleteUploadDocuments(workflowId, rc, con);
		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			final WorkflowManagerService workflowManagerService = new WorkflowManagerService(rc, getIdentityProvider());
			// distinct() relies on the entity's equals. With default identity equality, no
			// duplicates are removed.
			final List<WorkflowManager> workflowManagerToSave = buildAccessEntries(dataList, () -> { final WorkflowManager wm = new WorkflowManager(); wm.setWorkflowId(workflowId); return wm; }, rc, con).stream().distinct().collect(Collectors.toList());
			for( WorkflowManager manager : workflowManagerToSave ) {
				try {
					workflowManagerService.insert(manager, con);
				} catch( BoException e ) {
					throw new ServiceException("Cannot save workflowManager", e);
				}
			}
		}
	}
	
	protected void savePortfolioManagers(final Long portfolioId, final List<Map<String, String>> dataList, final boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update portfolio manager for Portfolio ID '" + portfolioId + "': " + dataList);
		if( deleteOldData ) {
			deleteDocumentAccess(portfolioId, rc, con);

		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			final WorkflPfManagerDao workflPfManagerDao = new WorkflPfManagerDao(rc, getIdentityProvider());
			final List<WorkflPfManager> workflPfManagerToInsert = buildAccessEntries(dataList, () -> { final WorkflPfManager wpm = new WorkflPfManager(); wpm.setManagedPortfolioId(portfolioId); return wpm; }, rc, con).stream().distinct().collect(Collectors.toList());
			for( WorkflPfManager manager : workflPfManagerToInsert ) {
				try {
					workflPfManagerDao.save(manager, con);
				} catch( BoException e ) {
					throw new ServiceException("Cannot save workflowPortfolioManager", e);
				}
			}
		}
	}
	
	protected void savePortfolioObservers(final Long portfolioId, final List<Map<String, String>> dataList, final boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update portfolio observer for Portfolio ID '" + portfolioId + "': " + dataList);
		if( deleteOldData ) {
			deleteStepAssignments(portfolioId, rc, con);

		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			final WorkflPfObserverDao workflPfObserverDao = new WorkflPfObserverDao(rc, getIdentityProvider());
			final List<WorkflPfObserver> workflPfObserverToInsert = buildAccessEntries(dataList, () -> { final WorkflPfObserver wpm = new WorkflPfObserver(); wpm.setPortfolioId3(portfolioId); return wpm; }, rc, con).stream().distinct().collect(Collectors.toList());
			for( WorkflPfObserver observer : workflPfObserverToInsert ) {
				try {
					workflPfObserverDao.save(observer, con);
				} catch( BoException e ) {
					throw new ServiceException("Cannot save workflowPortfolioObserver", e);
				}
			}
		}
	}
	
	protected void saveObservers(final Long workflowId, final List<Map<String, String>> dataList, final boolean deleteObserversFirst, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		WorkflowObserverService workflowObsService = new WorkflowObserverService(rc, getIdentityProvider());
		
		if( deleteObserversFirst ) {
			Logger.logTrace("Observer information for workflow with ID '" + workflowId + "' will be deleted.");
			workflowObsService.deleteByWorkflowId(workflowId, con);;

		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			Logger.logTrace("Database table WorkflowObserver for workflow with ID '" + workflowId + "' will be filled with: " + dataList);
			// Observers are not de-duplicated. Repeated entries are inserted repeatedly.
			for( Map<String, String> observer : dataList ) {
				WorkflowObserver wfo = createObserver(observer.get("name"), observer.get("user_type"), rc, con);
				wfo.setWorkflowId(workflowId);
				workflowObsService.saveObserver(wfo, con);
			}
		}
	}
	
	protected WorkflowObserver createObserver(String name, String usertype, final RequestContext rc, final Connection con) throws SecResultException, SQLException, SecSignerException {
		WorkflowObserver observer = new WorkflowObserver();
		// A null usertype throws NullPointerException here, not the 400 result below.
		if( usertype.equals("user") ) {
			observer.setUserId(findSecSignId(name, getSessionOrgId(), true, rc, con).getUserIdId());
		} else if ( usertype.equals("group") ) {
			Long groupId = getUserGroupId(name, true, rc, con);
			if( groupId == null) {
				DirectoryUserGroup eug = findExternalUserGroup(name, rc, con);
				if( eug == null ) {
					throw new SecResultException("Couldn't find remote usergroup for usergroup name '" + name + "'", 404, name);
				} else {
				observer.setOrgId(eug.getUserGroupId(con));
				}
			} else {
				observer.setPortfolioId(groupId);
			}
		} else {
			throw new SecResultException("Generating entry for WorkflowObserver failed due to unknown user_type '" + usertype, 400);
		}
	
		return observer;
	}
	
	/**
	 * Builds a list of {@link ScopeKey} entries from the given user and group data.
	 * @param dataList Maps holding the entries "name" and "user_type".
	 * @param insertScopeKeyFn A Function returning an empty object of {@link WorkflowManager}, {@link WorkflPfManager} or {@link WorkflPfObserver}, which gets filled here.
	 * @param rc The request context.
	 */
	protected <T extends ScopeKey> List<T> buildAccessEntries(final List<Map<String, String>> dataList, final Supplier<T> insertScopeKeyFn, final RequestContext rc, final Connection con) throws SecResultException, SQLException, SecSignerException {
		final List<T> baseAccesses = new ArrayList<>();
		// A null or empty input gives an empty, mutable list.
		if( CollectionUtils.isEmpty(dataList) ) {
			return baseAccesses;
		}
		for( Map<String, String> managerMap : dataList ) {
			final T toInsert = insertScopeKeyFn.get();
			// T of WorkflowManager, WorkflPfManager, WorkflPfObserver, ...
			final String name = managerMap.get("name");
			final String userType = managerMap.get("user_type");
			// A user's ID goes to setUserId. A directory group's ID goes to setOrgId. A local
			// group's ID goes to setPortfolioId. The setter names on ScopeKey act only as slots.
			if( "user".equals(userType) ) {
				toInsert.setUserId(findSecSignId(name, getSessionOrgId(), true, rc, con).getUserIdId());
			} else if ("group".equals(userType)) {
				Long groupId = getUserGroupId(name, true, rc, con);
				if( groupId == null )  {
					final DirectoryUserGroup dug = findExternalUserGroup(name, rc, con);
					if( dug == null ) {
						throw new SecResultException("Did not find a remote usergroup for usergroup name '" + name + "'", 404, name);
					} else {
						toInsert.setOrgId(dug.getUserGroupId(con));
					}
				} else {
					toInsert.setPortfolioId(groupId);
				}
			}  else {
				throw new SecResultException("Cannot insert or update workflow/portfolio manager with unknown user_type '" + userType  +  "'.", 400);
			}
			baseAccesses.add(toInsert);
		}
		return baseAccesses;
	}
		
	
	/**
	 * Load the data from the confInfo map and store them into the database for this specific workflow step.
	 */
	protected List<WflDocSigAnnot> saveSignatureAnnotations(final WorkflowStep sigStep, final Map<String, Object> confInfo, final RequestContext rc, final Connection con) throws SecSignerException, SecResultException, SQLException {
		final List<WflDocSigAnnot> savedAnnotations = new ArrayList<WflDocSigAnnot>();
		final List<Map> sigPositions = MapHelper.getMapList(confInfo, "sigpos");
		if( !CollectionUtils.isEmpty(sigPositions) ) {
			final Long workflowStepId = getLong("workflowstepid", confInfo);
			// A mismatching "workflowstepid" is only logged. The annotations are always attached
			// to sigStep.
			if( workflowStepId != null && !workflowStepId.equals(sigStep.getId()) ) {
				Logger.logWarning("Caller send workflow step id '" + workflowStepId + "' which does not match id of given workflow step (id: " + sigStep.getId() + ")");
			}
			final SigAnnotationTo parentSigAnnotation = buildSigAnnotationEdit(confInfo, (Long)null, rc, con);
			int visibleCounter = 0;
			WflDocSigAnnot wflDocSigAnnot;
			final WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(rc, getIdentityProvider());
			for( Map sigPositionInfo : sigPositions ) {
				if( CollectionUtils.isEmpty(sigPositionInfo) ) {
					// Empty position entry. Skip this.
					continue;
				}
				final SettingsTo settings = buildSigAnnotation(parentSigAnnotation, sigPositionInfo, null, null, true, rc, con);
				final boolean inSignatureStack = SoapUtils.isExactlyTrue(settings.getEmbedded());
				final boolean isEndorsement = SoapUtils.isExactlyTrue(settings.getSignVisible());
				final boolean initials = SoapUtils.isExactlyTrue(settings.getTimestamped());
				// A position with no label from buildSigAnnotation is skipped, not rejected, so
				// the returned list can be shorter than "sigpos".
				if( settings.getLabel() == null ) {
					Logger.logTrace("Could not get a signature pdf annotation data item for signature position map: " + sigPositionInfo);
					continue;
				}
				wflDocSigAnnot = new WflDocSigAnnot();
				wflDocSigAnnot.setEndorsement(Boolean.valueOf(isEndorsement));
				wflDocSigAnnot.setInitials(Boolean.valueOf(initials));
				wflDocSigAnnot.setSignInStack(Boolean.valueOf(inSignatureStack));
				wflDocSigAnnot.setWorkflowStepId(sigStep.getId());
				if( settings.getMinSize() != null) {
					wflDocSigAnnot.setWorkflDocTmpltId(settings.getMinSize());
				} else {
					Logger.logTrace("Given template docid " + settings.getMinSize() + " cannot be used to insert signature annotation position for workflowstep " + sigStep.getId());
				}
				// We do not need a document id for signature in the stack, but if we have a document id, we can save it
				if( !inSignatureStack && settings.getMinSize() == null && settings.getMaxSize() == null ) {
					throw new SecResultException("Signature annotation needs to have a document reference.", 400);
				}
				// Once a position with inSignatureStack is seen, the counter becomes 1 and stays 1
				// for the rest of the loop. Example: positions not-in-stack, in-stack,
				// not-in-stack give counter values 0, 1, 1.
				visibleCounter = visibleCounter == 0 && inSignatureStack == false ? 0 : 1;
				wflDocSigAnnot.setSigAnnotation(settings.getLabel());
				wflDocSigAnnot.setSigAnnotationEdit(parentSigAnnotation.getVisible());
				savedAnnotations.add(wflDocSigAnnot);
				try {
					wflDocSigAnnotDao.save(wflDocSigAnnot, con);
					Logger.logTrace("Inserted workflow doc sig annots for workflow step ID " + sigStep.getId() + " and template document with ID " + settings.getMinSize());
				} catch( BoException e ) {
					throw new ServiceException("Cannot save workflow document signature annotation", e);
				}
			}
		}
		return savedAnnotations;
	}



	/**
	 * Save signature annotations per portfolio step. Without a portfolio ID, the portfolio ID of the step is used.
	 */
	protected List<WflPfDocSigAnnot> savePortfolioSignatureAnnotations(final WorkflPfStep portfolioStep, Long portfolioId, final Map<String, Object> sigAnnotMap, Map<String, Long> pfdocIdsWithoutFlags, Map<Long, Long> flagFormDocIds, boolean keepAccess, final RequestContext rc, final Connection con) throws SecSignerException, SecResultException, SQLException {
		// If no portfolio ID is given, the one from the step is used. Every annotation and access
		// row written below uses this resolved ID.
		if( portfolioId == null) {
			portfolioId = portfolioStep.getPortfolioId();
		}
		final List<WflPfDocSigAnnot> savedAnnotations = new ArrayList<WflPfDocSigAnnot>();
		final List<Map> sigPositions = MapHelper.getMapList(sigAnnotMap, "sigpos");
		if( !CollectionUtils.isEmpty(sigPositions) ) {
			final SigAnnotationTo parentSigAnnotation = buildSigAnnotationEdit(sigAnnotMap, portfolioId, rc, con);
			int positionsFound = 1;
			int visibleCounter = 0;
			WflPfDocSigAnnot wflPfDocSigAnnot;
			final WorkflowPfDocSigAnnotDao wflPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(rc, getIdentityProvider());
			final Set<Long> docIdsWithSigToInsert = new HashSet<>();
			final Long workflPfStepId = portfolioStep.getId();
			for( Map sigPositionInfo : sigPositions ) {
				if( CollectionUtils.isEmpty(sigPositionInfo) ) {
					// Empty position entry. Skip this.
					continue;
				}
				final SettingsTo settings = buildSigAnnotation(parentSigAnnotation, sigPositionInfo, pfdocIdsWithoutFlags, flagFormDocIds, keepAccess, rc, con);
				final Long signatureAnnotationId = MapHelper.getLong(sigPositionInfo, "sigannotid", "id");
				final boolean inSignatureStack = SoapUtils.isExactlyTrue(settings.getEmbedded());
				final boolean isEndorsement = SoapUtils.isExactlyTrue(settings.getSignVisible());
				final boolean initials = SoapUtils.isExactlyTrue(settings.getTimestamped());
				if( settings.getLabel() == null ) {
					Logger.logTrace("Could not get a signature pdf annotation data item for signature position map: " + sigPositionInfo);
					continue;
				}
				wflPfDocSigAnnot = new WflPfDocSigAnnot();
				wflPfDocSigAnnot.setEndorsement(Boolean.valueOf(isEndorsement));
				wflPfDocSigAnnot.setInitials(Boolean.valueOf(initials));
				wflPfDocSigAnnot.setSignInStack(Boolean.valueOf(inSignatureStack));
				wflPfDocSigAnnot.setWorkflPfStepId(workflPfStepId);
				// Either we get the docid, or a template docid that is mapped to a portfolio document
				wflPfDocSigAnnot.setWorkflPortfolioId(portfolioId);
				// The explicit document id (getMaxSize) wins over a template document id
				// (getMinSize). A template id is used only when flagFormDocIds maps it to a
				// portfolio document. Otherwise the annotation is stored without a document id.
				if( settings.getMaxSize() != null ) {
					docIdsWithSigToInsert.add(settings.getMaxSize());
					wflPfDocSigAnnot.setWorkflDocumentId(settings.getMaxSize());
				} else if( settings.getMinSize() != null ) {
					// This map lookup throws NullPointerException if flagFormDocIds is null and a
					// position carries only a template document id.
					final Long wflPfDocId = flagFormDocIds.get(settings.getMinSize());
					if( wflPfDocId != null ) {
						docIdsWithSigToInsert.add(wflPfDocId);
						
						wflPfDocSigAnnot.setWorkflDocumentId(wflPfDocId);
					}
				} else {
					Logger.logTrace("Given docid " + settings.getMaxSize() + " cannot be used to insert signature annotation position for workflow portfolio step " + workflPfStepId);
				}
				// We do not need a document id for signature in the stack, but if we have a document id, we can save it
				if( !inSignatureStack && settings.getMinSize() == null && settings.getMaxSize() == null ) {
					throw new SecResultException("Signature annotation needs to have a document reference.", 400);
				}
				// Once a position with inSignatureStack is seen, the counter becomes 1 and stays
				// 1. The document access block below runs only while it is still 0, that is, when
				// no stack signature was seen in any position.
				visibleCounter = visibleCounter == 0 && inSignatureStack == false ? 0 : 1;
				wflPfDocSigAnnot.setSigAnnotation(settings.getLabel());
				wflPfDocSigAnnot.setSigAnnotationEdit(parentSigAnnotation.getVisible());
				// A position carrying "sigannotid" or "id" updates that existing row. Only newly
				// inserted annotations go into the returned list, so updated ones are left out of
				// it.
				if( signatureAnnotationId != null ) {
					final WflPfDocSigAnnot updateExample = new WflPfDocSigAnnot();
					updateExample.setId(signatureAnnotationId);
					try {
						final long updates = wflPfDocSigAnnotDao.update(wflPfDocSigAnnot, updateExample, con);
						Logger.logTrace("Updated " + updates + " portfolio doc sig annots for workflow portfolio step ID " + workflPfStepId + " and portfolio with ID " + portfolioId + " and document with ID " + settings.getMaxSize() + " and template document with ID " + settings.getMinSize());
					} catch( BoException e ) {
						throw new ServiceException("Cannot save workflow document signature annotation", e);
					}
				} else {
					savedAnnotations.add(wflPfDocSigAnnot);
					try {
						wflPfDocSigAnnotDao.save(wflPfDocSigAnnot, con);
						Logger.logTrace("Inserted portfolio doc sig annots for workflow portfolio step ID " + workflPfStepId + " and portfolio with ID " + portfolioId + " and document with ID " + settings.getMaxSize());
					} catch( BoException e ) {
						throw new ServiceException("Cannot save workflow document signature annotation", e);
					}
				}
			}
			// Positions were set for this step.
			// Now it's is time to allow the signer of this step to access the document if certain requirements are met
			if( !keepAccess ) {
				// positionsFound starts at 1 and is never changed, so this condition depends on
				// visibleCounter alone. Access is granted only when no position was in the
				// signature stack.
				if( positionsFound != 0 && visibleCounter == 0 ) {
					// Signature annotation exists, but not in stack signature.
					// Set the document access of this signer for the portfolio documents without own annotation
					final WorkflDocumentDao pfDocumentDao = new WorkflDocumentDao(rc, getIdentityProvider());
					final WorkflPfDocAccessDao pfDocAccessDao = new WorkflPfDocAccessDao(rc, getIdentityProvider());
					final List<WorkflDocument> docs = pfDocumentDao.findByPortfolio(portfolioId, false, con);
					if( !CollectionUtils.isEmpty(docs) ) {
						for( WorkflDocument doc : docs ) {
							// Documents that received an annotation in this call keep their
							// current access. Every other portfolio document becomes accessible to
							// this step's signer.
							if( docIdsWithSigToInsert.contains(doc.getId()) ) {
								// There is an annotation for this document, nothing to set here
							} else {
								// No signature annotation exists for this document
								pfDocAccessDao.setDocAccess(portfolioId, workflPfStepId, doc.getId(), Boolean.TRUE, Boolean.FALSE, false, con);
							}
						}
					}
				}
			}
		}
		return savedAnnotations;
	}
	
	
	/**
	 * Builds the edit settings of a signature annotation for one step; "action" may be given
	 * either as a numeric action ID or as an action name, and both forms end up as the same ID.
	 */
	protected SigAnnotationTo buildSigAnnotationEdit(Map<String, Object> sigDescr, Long stepId,
			RequestContext ush, Connection conn) throws ServiceException, SQLException {
		SigAnnotationTo retval = new SigAnnotationTo();
		retval.setSigAnnotationEdit(getBoolean("sigannotationedit", sigDescr));
		Long annottype;
		if (MapHelper.isLong(sigDescr, "action")) {
			annottype = MapHelper.getLong(sigDescr, "action");
		} else {
			annottype = actionIdOf(MapHelper.getValue(sigDescr, "action"));
		}
		retval.setAnnotation(getSigAnnotation(WorkflActionTypeDao.getSignatureLevel(annottype.intValue()), ush, conn)); // annotation configured for the signature level
		retval.setStepId(stepId);
		return retval;
	}
	
	/**
	 * Resolves which document a signature position refers to and builds its settings. For
	 * portfolios "docid" names a template document; otherwise it names a workflow document unless
	 * it matches "tmpltdocid".
	 */
	protected SettingsTo buildSigAnnotation(SigAnnotationTo retval, Map<String,Object> inparm,
			Map<String,Long> wrkfldocmap, Map<Long, Long> tmpltdocmap, boolean isportfolio, RequestContext ush, Connection conn) throws SecSignerException, SecResultException, RestException, SQLException, ServiceException {
		SettingsTo sett = new SettingsTo();
		sett.setSignStack(Boolean.valueOf(SoapUtils.isTrue(getBoolean("signstack", inparm)))); // signature stack
		sett.setEndorsement(Boolean.valueOf(SoapUtils.isTrue(MapHelper.getBoolean(inparm,"endorsement", "isEndorsement"))));
		sett.setInitials(Boolean.valueOf(SoapUtils.isTrue(MapHelper.getBoolean(inparm, "initials", "isInitials"))));
		
		Long wrkfldocid = null;
		Long tmpltdocid = null;
		DocumentTemplate templ = null;
		boolean templável = false;
		
		if (isportfolio) {
			//in this case "docid" specifies a template ID and wrkfldocid is null
			tmpltdocid = MapHelper.getLong(inparm,"tmpltdocid","docid");
			if (tmpltdocid != null) {
				templ = getDocTemplate(tmpltdocid,true,ush,conn);
				templável = true;
			}
		} else {
			Long tmpltdocid2 = MapHelper.getLong(inparm,"tmpltdocid");
			Long wrkfldocid2 = MapHelper.getLong(inparm,"docid");
			// The template branch is taken only when "tmpltdocid" is set and "docid" is absent or
			// carries the same value; any other combination treats the position as referring to a
			// workflow document.
			if ((tmpltdocid2 != null) && ((wrkfldocid2 == null) || (tmpltdocid2.equals(wrkfldocid2)))) {
				tmpltdocid = MapHelper.getLong(inparm,"tmpltdocid");
				if (tmpltdocid != null) {
					templ = getDocTemplate(tmpltdocid,true,ush,conn);
					templável = true;
				}
			} else {
				wrkfldocid = MapHelper.getLong(inparm,"wrkfldocid","docid");
				// Without an explicit ID the document is looked up by "docname" among the files
				// sent with the request; if no name is given or it is not in the map, the ID stays
				// null and the settings fall back to a stack signature below.
				if ((wrkfldocid == null) && (wrkfldocmap != null)) { //get the document ID from the file name
					String docname = MapHelper.getValue(inparm, "docname");
					if (!StringUtil.isNullOrEmpty(docname))
						wrkfldocid = wrkfldocmap.get(docname);
					if (wrkfldocid == null)
						Logger.warn("Did not find a document mapped to the filename '"+docname+"' in files which have been sent:" + wrkfldocmap);
				}
				if (wrkfldocid != null) {
					// When the workflow document was created from a template document, the mapped
					// ID replaces the one from the request before the document is loaded.
					if ((tmpltdocmap != null) && (tmpltdocmap.get(wrkfldocid) != null))
						wrkfldocid = tmpltdocmap.get(wrkfldocid);
					templ = findWorkflowDocument(wrkfldocid,true,true,ush,conn);
				}
			}
		}
		// The portfolio check applies only to workflow documents: template documents are exempt,
		// and so is a target whose portfolio ID is still null. A document from another portfolio
		// is rejected with status 400 before any settings are returned.
		if (!isportfolio && !templável && (retval.getPortfolioId() != null) && (templ != null) && !Objects.equals(templ.getOrgId(), retval.getPortfolioId())) {
			throw new RestException("Try to set a signature annotation position for a document '"+templ.getName()+"' "+
					"from portfolio '"+templ.getOrgId()+"' which does not belong to the portfolio with ID '"+retval.getPortfolioId()+"'.",400);			
		}
		// With neither ID set, the settings carry no document and the annotation is treated as
		// part of the signature stack; the rectangle and step ID are still filled in.
		if ((wrkfldocid == null) && (tmpltdocid == null)) {
			Logger.debug("No document ID found in signature position map. Assume stack signature.");
		} else {
			sett.setWorkflowDocId(wrkfldocid);
			sett.setTemplateDocId(tmpltdocid);
		}
		// The position is computed against the loaded document, which is null when no document ID
		// was resolved.
		sett.setRect(AnnotationRect.fromPosition(createSigAnnotation(inparm,retval.getAnnotation(),ush, conn, templ), true));
		sett.setStepId(retval.getStepId());
		return sett;
	}
	
	
	private final void deleteSignatureEdits(Long workflowId, RequestContext ush, Connection conn) throws SecSignerException, SQLException {
		WorkflAccessDao sigdao = new WorkflAccessDao(ush, getIdentityProvider());
		sigdao.deleteByWorkflowId(workflowId, conn);
	}
	
	private final void deleteSignRequests(Long workflowId, RequestContext ush, Connection conn) throws SecSignerException, SQLException {
		WorkflAdminDao sigdao = new WorkflAdminDao(ush, getIdentityProvider());
		sigdao.deleteByWorkflowId(workflowId, conn);
	}
	
	private final void deleteUploadDocuments(Long workflowId, RequestContext ush, Connection conn) throws SecSignerException, SQLException {
		WorkflowManagerService updao = new WorkflowManagerService(ush, getIdentityProvider());
		updao.deleteByWorkflowId(workflowId, conn);
	}

	
	private final void deleteDocumentAccess(Long portfolioId, RequestContext ush, Connection conn) throws SecSignerException {
		WorkflPfManagerDao rstdao = new WorkflPfManagerDao(ush, getIdentityProvider());
		rstdao.deleteManagers(portfolioId, conn);
	}
	
	
	private final void deleteStepAssignments(Long portfolioId, RequestContext ush, 
			Connection conn) throws SecSignerException, SQLException {
		WorkflPfObserverDao assobo = new WorkflPfObserverDao(ush,getIdentityProvider());
		assobo.deleteByPortfolioId(portfolioId, conn);
	}
	
	
	/**
	 * Creates and stores a workflow step from a request map. An empty or null map yields null
	 * without touching the database; a missing "action" fails with 400, an action not allowed by
	 * the tenant config with 493.
	 */
	protected WorkflowStep createWorkflowStep(Long workflowid, Map<String,Object> stepdesc, int position, 
			boolean excludeRealizations, boolean excludeDocuments, RequestContext ush, Connection conn) 
	throws SecResultException, SecSignerException, RestException, ServiceException, SQLException {
		WorkflowStep retval = null;
		if ((stepdesc == null) || stepdesc.isEmpty())
			return retval;
		if (stepdesc.get("action") == null) {
			throw new RestException("No 'action' is specified for workflow step " +stepdesc+".", 400);
		}
		Long annottype;
		if (MapHelper.isLong(stepdesc, "action")) {
			annottype = MapHelper.getLong(stepdesc, "action");
		} else {
			annottype = actionIdOf(MapHelper.getValue(stepdesc, "action"));
		}
		Workflow wf = getWorkflow(workflowid,ush,conn);
		if (!WorkflActionTypeDao.isEnabledInConfig(annottype.intValue(), loadWorkflowConf(getSessionOrgId(), ush, conn))) {
			throw new RestException(
					"Cannot create workflow step. Workflow step action '" + 
							WorkflActionTypeDao.getActionTypeName(annottype.intValue())
					+"' is not allowed by workflow config.", 493);
		}
		Long realization = getStepAccessMethod(stepdesc);
		Long access = getSigApprovalMethod(stepdesc);
		List<String> confirmMethods = null;
		Map<String,Object> auth = MapHelper.getValue(stepdesc, "auth");
		if ((auth != null) && auth.containsKey("methodconfirmalternatives")) {
			confirmMethods = (List<String>)auth.get("methodconfirmalternatives");
		}
		String actionalternatives = null;
		if (stepdesc.containsKey("actionalternatives"))
			actionalternatives = MapHelper.getValue(stepdesc, "actionalternatives");
		List<String> accessMethods = null;
		if ((auth != null) && auth.containsKey("methodaccessalternatives")) {
			accessMethods = (List<String>)auth.get("methodaccessalternatives");
		}
		Long actionno;
		// A single action row is stored only when no alternatives of any kind are given; as soon
		// as one list is present, the missing lists default to a single entry holding the plain
		// value.
		if ((actionalternatives == null) && (confirmMethods == null) && (accessMethods == null)){
			try {
				actionno = new StepSignerResolver(ush, getIdentityProvider()).insertActionWithOption(realization, annottype, 
						access,true,conn);
			} catch (BoException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		} else {
			List<Long> actiontypes;
			if (actionalternatives != null) {
				// Alternatives arrive as a comma separated list of numeric IDs, e.g. "3, 7"
				// becomes [3, 7]; a non-numeric entry throws NumberFormatException.
				String[] act = actionalternatives.split(",");
				actiontypes = Arrays.stream(act).map(m -> Long.valueOf(m.trim())).collect(Collectors.toList());
			} else {
				actiontypes = Collections.singletonList(annottype);
			}
			List<Long> methodstype;
			if (confirmMethods != null) {
				methodstype = confirmMethods.stream().map(m -> (long) WorkflAccessTypeDao.codeToType(m)).collect(Collectors.toList());
			} else {
				methodstype = Collections.singletonList(access);
			}
			List<Long> accesstype;
			if (accessMethods != null) {
				accesstype = accessMethods.stream().map(m -> (long) WorkflAccessTypeDao.codeToType(m)).collect(Collectors.toList());
			} else {
				accesstype = Collections.singletonList(realization);
			}
			try {
				actionno = new StepSignerResolver(ush, getIdentityProvider()).insertActions(accesstype, actiontypes, 
						methodstype,conn);
			} catch (BoException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		}
		WorkflowStepDao stepbo = new WorkflowStepDao(ush, getIdentityProvider());
		retval = new WorkflowStep();
		retval.setWorkflowId(wf.getId());
		retval.setWorkflowIndex(Long.valueOf(position));
		Date creationtime = new Date();
		Long createdby = getEffectiveUserId();
		retval.setDateCreated(creationtime); //creationtime;
		retval.setCreatedBy(createdby); //createdby
		retval.setModifiedBy(createdby); //updatedby
		retval.setDateChanged(creationtime); //updatetime	
		retval.setWorkflowActionId(actionno);
		retval.setDescription(MapHelper.getValue(stepdesc,"description"));
		
		
		
		
		retval.setWelcomeNote(MapHelper.getValue(stepdesc,"welcomenote"));
		retval.setNote(MapHelper.getValue(stepdesc,"note"));
		retval.setNoteEdit(getBoolean("noteedit",stepdesc));

		retval.setUploadNote(MapHelper.getValue(stepdesc,"uploadnote"));
		try {
			stepbo.insert(retval, conn);
		} catch (BoException e) {
			throw new ServiceException("Cannot save the workflow step", e);
		}
		// Realizations are added only when the flag is true, and the same holds for document
		// access further down.
		if (excludeRealizations)
			saveSignatureAnnotations(retval,stepdesc,ush,conn);
		final List<Map<String,Object>> signers = (List<Map<String,Object>>) MapHelper.getValue(stepdesc, "signers");
		if (signers != null){
			// direct signature
			if ((signers.size() > 1) && SoapUtils.isTrue(wf.getWflPresetDirectSig())) {
				throw new RestException("Direct sign requests cannot contain more than one signer",400);
			}
			final String mailsender = MapHelper.getValue(stepdesc,"mailsender");
			final String mailsubject = MapHelper.getValue(stepdesc, "mailsubject");
			final String mailtext = MapHelper.getValue(stepdesc, "mailtext");

			// The step level mail fields are copied into every signer map, overwriting any
			// per-signer values, and the caller's maps are changed in place.
			for (Map<String,Object> signer : signers) {
				signer.put("mailsender", mailsender);
				signer.put("mailsubject", mailsubject);
				signer.put("mailtext", mailtext);
				saveStepSigner(retval,null,signer,null,ush,conn);
			}
		}
		if (excludeDocuments)
			setStepDocRestrictions(retval,stepdesc,ush,conn);
		return retval;
	}
	
	/**
	 * Portfolio counterpart of createWorkflowStep: the step is stored inactive and additionally
	 * gets upload requests, signature annotations, a procuration and the document map.
	 */
	protected WorkflPfStep createPortfolioStep(WorkflPortfolio portfolio, Map<String,Object> stepdesc, 
			int position, Map<String, Long> wrkfldocmap, 
			Map<String,Object> loginparms, List<Map<String, Object>> remappedUsers, Map<String,Object> dowloadoutput, boolean excludedocs,
			RequestContext ush, Connection conn) throws SecResultException, SecSignerException, RestException, ServiceException, SQLException {
		WorkflPfStep retval = null;
		if ((stepdesc == null) || stepdesc.isEmpty())
			return retval;
		if (stepdesc.get("action") == null) {
			throw new RestException("No 'action' is specified for workflow step " +stepdesc+".", 400);
		}
		Long annottype;
		if (MapHelper.isLong(stepdesc, "action")) {
			annottype = MapHelper.getLong(stepdesc, "action");
		} else {
			annottype = actionIdOf(MapHelper.getValue(stepdesc, "action"));
		}
		if (!WorkflActionTypeDao.isEnabledInConfig(annottype.intValue(), loadWorkflowConf(getSessionOrgId(), ush, conn))) {
			throw new RestException(
					"Cannot create workflow step. Workflow step action '" + 
							WorkflActionTypeDao.getActionTypeName(annottype.intValue())
					+"' is not allowed by workflow config.", 493);
		}
		Long realization = getStepAccessMethod(stepdesc);
		Long access = getSigApprovalMethod(stepdesc);
		List<String> confirmMethods = null;
		Map<String,Object> auth = MapHelper.getValue(stepdesc, "auth");
		if ((auth != null) && auth.containsKey("methodconfirmalternatives")) {
			confirmMethods = (List<String>)auth.get("methodconfirmalternatives");
		}
		String actionalternatives = null;
		if (stepdesc.containsKey("actionalternatives")) {
			// Unlike the workflow variant, any non-null value is accepted here and turned into
			// text, so a numeric single alternative also works.
			Object val = stepdesc.get("actionalternatives");
			if (val != null)
				actionalternatives = val.toString();
		}
		List<String> accessMethods = null;
		if ((auth != null) && auth.containsKey("methodaccessalternatives")) {
			accessMethods = (List<String>)auth.get("methodaccessalternatives");
		}
		Long actionno;
		if ((actionalternatives == null) && (confirmMethods == null) && (accessMethods == null)){
			try {
				actionno = new StepSignerResolver(ush, getIdentityProvider()).insertActionWithOption(realization, annottype, 
						access,true,conn);
			} catch (BoException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		} else {
			List<Long> actiontypes;
			if (actionalternatives != null) {
				String[] act = actionalternatives.split(",");
				actiontypes = Arrays.stream(act).map(m -> Long.valueOf(m.trim())).collect(Collectors.toList());
			} else {
				actiontypes = Collections.singletonList(annottype);
			}
			List<Long> methodstype;
			if (confirmMethods != null) {
				methodstype = confirmMethods.stream().map(m -> (long) WorkflAccessTypeDao.codeToType(m)).collect(Collectors.toList());
			} else {
				methodstype = Collections.singletonList(access);
			}
			List<Long> accesstype;
			if (accessMethods != null) {
				accesstype = accessMethods.stream().map(m -> (long) WorkflAccessTypeDao.codeToType(m)).collect(Collectors.toList());
			} else {
				accesstype = Collections.singletonList(realization);
			}
			try {
				actionno = new StepSignerResolver(ush, getIdentityProvider()).insertActions(accesstype, actiontypes, 
						methodstype,conn);
			} catch (BoException e1) {
				Logger.error(e1);
				throw new SQLException("Can't insert WorkflowAction: " + e1.getMessage());
			}
		}
		
		Date creationtime = new Date();
		Long createdby = getEffectiveUserId();		
		WorkflPfStepDao pfstepdao = new WorkflPfStepDao(ush, getIdentityProvider());
		retval = new WorkflPfStep();
		retval.setWorkflowIndex(Long.valueOf(position));
		retval.setDateCreated(creationtime); //creationtime;
		retval.setCreatedBy(createdby); //createdby
		retval.setModifiedBy(createdby); //updatedby
		retval.setDateChanged(creationtime); //updatetime	
		retval.setWorkflowActionId(actionno);
		retval.setDescription(MapHelper.getValue(stepdesc,"description"));
						
		retval.setWelcomeNote(MapHelper.getValue(stepdesc,"welcomenote"));
		retval.setNote(MapHelper.getValue(stepdesc,"note"));
		retval.setNoteEdit(getBoolean("noteedit",stepdesc));

		retval.setUploadNote(MapHelper.getValue(stepdesc,"uploadnote"));
		try {
			retval.setPortfolioId(portfolio.getId());
			retval.setActive(Boolean.FALSE);
			pfstepdao.insert((BusinessObject)retval, conn);
		} catch (BoException e) {
			throw new ServiceException("Cannot save the workflow step", e);
		}
		final List<Map<String,Object>> uploaddocs;
		try {
			uploaddocs = (List<Map<String, Object>>) MapHelper.getValue(stepdesc, "uploaddocuments");
			if (CollectionUtils.isNotEmpty(uploaddocs)) {
				// Upload documents are numbered in list order starting at 0.
				int i = 0;
				for (Map<String, Object> updoc : uploaddocs) {
					UploadDocRequestDao updao = new UploadDocRequestDao(ush, getIdentityProvider());
					WorkflPfUpldDoc udoc = new WorkflPfUpldDoc();
					String docname = String.valueOf(updoc.get("name"));
					// Only the text "true" in any letter case makes a document required; a missing
					// value becomes "null" and so false.
					Boolean required = Boolean.valueOf(String.valueOf(updoc.get("required")));
					udoc.setWorkflPortfolioId(retval.getPortfolioId());
					udoc.setWorkflPfStepId(retval.getId());
					udoc.setName(docname);
					udoc.setDocumentIndex(Long.valueOf(i++));
					udoc.setUploadRequired(required);
					updao.save(udoc, conn);
				}
			} else {
				// A step without upload documents is refused when the action's rights include 22.
				if (new WflActionOptionDao(ush, getIdentityProvider()).getActionTypeIds(retval.getWorkflowActionId(), conn).contains(22L)) {
					throw new RestException(translate("82042000"),400);
				}
			}
			
		} catch (BoException e) {
			throw new ServiceException("Cannot save the workflow step", e);
		}

		savePortfolioSignatureAnnotations(retval,portfolio.getId(),stepdesc,wrkfldocmap,null,false,ush,conn);
		
		boolean isexternal = true;
		final List<Map<String,Object>> signers = (List<Map<String,Object>>) MapHelper.getValue(stepdesc, "signers");
		if (signers != null){
			// direct signature
			if ((signers.size() > 1) && SoapUtils.isTrue(portfolio.getWflPresetDirectSig())) {
				throw new RestException("Direct sign requests cannot contain more than one signer",400);
			}
			final String mailsender = MapHelper.getValue(stepdesc,"mailsender");
			final String mailsubject = MapHelper.getValue(stepdesc, "mailsubject");
			final String mailtext = MapHelper.getValue(stepdesc, "mailtext");
			final String maillanguage = MapHelper.getValue(stepdesc, "maillanguage");
			Long procurationid = MapHelper.getLong(stepdesc,"procurationid");
			// A given procuration ID is only loaded to check it exists; otherwise a procuration
			// name is resolved to its ID. Either way the ID, or null, is passed to every signer.
			if (procurationid != null) {
				ProcurePatternDao prcdao = new ProcurePatternDao(ush, getIdentityProvider());
				prcdao.findByIdAndOrg(procurationid, getSessionOrgId(), conn);
			} else if (stepdesc.get("procuration") != null) {
				ProcurePatternDao prcdao = new ProcurePatternDao(ush, getIdentityProvider());
				procurationid = prcdao.findByShortName(MapHelper.getValue(stepdesc,"procuration"), getSessionOrgId(), conn).getId();
			}
			for (Map<String,Object> signer : signers) {
				signer.put("mailsender", mailsender);
				signer.put("mailsubject", mailsubject);
				signer.put("mailtext", mailtext);
				signer.put("maillanguage", maillanguage);
				signer.put("procurationid",procurationid);
				// The step counts as external only if every signer added is external; one internal
				// signer clears the flag.
				if (!SignerType.isExternalSigner(saveStepSigner((WorkflowStep)retval,portfolio.getId(),signer,(WorkflStepSigner)null,ush,conn))) isexternal = false;
			}
			// Upload requests combined with any internal signer are rejected after all signers
			// have been stored.
			if (CollectionUtils.isNotEmpty(uploaddocs) && !isexternal) {
				throw new RestException("Upload requests are currently only available for external workflow participants",
						400);
			}
		}
		setPfStepDocRestrictions(retval,portfolio.getId(),stepdesc,wrkfldocmap,ush,conn);
		updateStepForms(retval,portfolio,stepdesc,wrkfldocmap,remappedUsers,dowloadoutput,false,false,excludedocs,ush,conn);
		return retval;
	}


	/**
	 * Points form entries at workflow documents before adding the step details. A form docid that
	 * is not a value of wrkfldocmap but is a key of tmpltdocmap is swapped for its mapped ID; all
	 * other docids stay as they are. Both maps must be non-null.
	 */
	protected void remapFormDocuments(WorkflowStep standardStep,
			WorkflPortfolio template, Map<String, Object> stepdesc,
			Map<String, Long> wrkfldocmap, Map<Long, Long> tmpltdocmap,
			List<Map<String, Object>> remappedUsers,
			Map<String, Object> dowloadoutput, boolean excludeRealizations,
			boolean excludeTemplates, boolean excludeDocuments, RequestContext ush,
			Connection conn) throws SQLException, SecSignerException, SecResultException {
		// a form docid that is no mapped workflow document but a key of tmpltdocmap is replaced by its mapped ID
		for (Map fd : (List<Map>)MapHelper.getValue(stepdesc, "forms")) {
			Long wrkfldocid = MapHelper.getLong(fd, "docid");
			boolean was_wrkfldocid = wrkfldocmap.containsValue(wrkfldocid);
			boolean was_tmpltdocid = tmpltdocmap.containsKey(wrkfldocid);
			if (!was_wrkfldocid && was_tmpltdocid) {
				fd.put("docid", tmpltdocmap.get(wrkfldocid));
			}
		}
		updateStepForms(standardStep, template, stepdesc, wrkfldocmap, remappedUsers, dowloadoutput,
				excludeRealizations, excludeTemplates, excludeDocuments, ush, conn);
	}

	/**
	 * Maps the form requests of a step onto documents, form instances and component associations,
	 * then optionally fills the posted field values. Nothing happens when forms are disabled for
	 * the session.
	 */
	protected void updateStepForms(WorkflowStep step, WorkflPortfolio portfolio, Map<String, Object> documentMap,
			Map<String, Long> responseDocuments, List<Map<String, Object>> newForms,
			Map<String, Object> mappedFormFieldValues, boolean doSave, boolean setFilledValues, boolean allowMissingDocument,
			RequestContext connectionInfo, Connection connection) throws SQLException, SecSignerException, SecResultException {

		if (!connectionInfo.getLicence().isFormsEnabled()) {
			return;
		}

		FormDao formDao = new FormDao(connectionInfo, getIdentityProvider());
		FieldDao fieldDao = new FieldDao(connectionInfo, getIdentityProvider());
		FormInstanceService formInstanceService = new FormInstanceService(connectionInfo, getIdentityProvider());

		FormComponentDao formComponentDao = new FormComponentDao(connectionInfo, getIdentityProvider());

		FormWorkflowStepDao formWorkflowStepService = new FormWorkflowStepDao(connectionInfo, getIdentityProvider());
		FormWorkflPfStepDao formWorkflPfStepService = new FormWorkflPfStepDao(connectionInfo, getIdentityProvider());
		WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(connectionInfo, getIdentityProvider());

		Long portfolioId = null;
		List<WorkflDocument> portfolioDocuments = null;
		List<WorkflDocument> portfolioSignedDocuments = Collections.emptyList();
		if (portfolio != null) {
			portfolioId = portfolio.getId();
			portfolioDocuments = workflDocumentDao.findOrderedByPortfolio(portfolioId, false, false, connection);
			portfolioSignedDocuments = portfolioDocuments.stream().filter(WorkflDocTypeDao::isType2).collect(Collectors.toList());
		}

		List<Map<String, Object>> formsParam = MapHelper.getMapList(documentMap, "forms", "form");
		// Each request carries docid (or documentid) in lastLogin, formid in userId, sequence in
		// orgId, documentname in email, fieldname in userName and required in active.
		List<SessionInfo> formRequests = buildFormRefs(formsParam);

		// For ordered signers, every signed portfolio document that already has a form instance is
		// added as a request by name, with document id 0.
		if (portfolio != null && SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
			for (WorkflDocument portfolioDoc : portfolioSignedDocuments) {
				if (portfolioDoc.getRevision() == null) {
					continue;
				}

				formRequests.add(new SessionInfo(portfolioDoc.getDocumentName(), 0L));
			}
		}

		// considerem només els que tenen seqüència
		List<SessionInfo> formRequestsBySequence = new ArrayList<>();
		// considerem només els que tenen docid
		List<SessionInfo> formRequestsByDocId = new ArrayList<>();

		// A request can land in both lists. It is resolved by document when it has a name or a
		// document id. It is associated by sequence when it has a form or name, and also a
		// sequence or field name.
		for (SessionInfo formRequest : formRequests) {
			if (formRequest.getEmail() != null || formRequest.getLastLogin() != null) {
				formRequestsByDocId.add(formRequest);
			}

			if ((formRequest.getUserId() != null || formRequest.getEmail() != null)
					&& (formRequest.getOrgId() != null || formRequest.getUserName() != null)) {
				formRequestsBySequence.add(formRequest);
			}
		}

		List<WorkflDocument> portfolioDocumentsFromRequest = null;
		if (portfolioId != null && CollectionUtils.isNotEmpty(portfolioDocuments)) {
			portfolioDocumentsFromRequest = portfolioDocuments.stream().filter(WorkflDocTypeDao::isType2)
					.collect(Collectors.toList());

			List<WorkflDocument> automaticPortfolioDocuments = portfolioDocuments.stream().filter(WorkflDocTypeDao::isType3)
					.collect(Collectors.toList());

			if (CollectionUtils.isNotEmpty(automaticPortfolioDocuments)) {

			}
		}

		for (SessionInfo formRequest : formRequestsByDocId) {
			String formRequestKey = formRequest.getEmail();
			Long targetSpecifier = formRequest.getLastLogin();

			// without a document id, resolve the document by its name
			if (targetSpecifier == null) {
				if (responseDocuments != null && !responseDocuments.isEmpty()) {
					targetSpecifier = responseDocuments.get(formRequestKey);
				} else if (portfolioId != null && portfolioDocumentsFromRequest != null) {
					Optional<WorkflDocument> docFound = portfolioDocumentsFromRequest.stream()
							.filter(currDoc -> currDoc.getDocumentName().equals(formRequestKey)).findFirst();

					if (docFound.isPresent()) {
						targetSpecifier = docFound.get().getId();
					}
				}

			}

			// An unresolved name ends the whole method silently if no response documents were
			// given. With response documents, the same case is an error.
			if (targetSpecifier == null) {
				if (CollectionUtils.isEmpty(responseDocuments)) {
					return;
				}

				throw new SecResultException(
						"Cannot update forms for workflow step with ID " + step.getId() + ": Cannot find document with name \""
								+ formRequestKey + "\"");
			}

			boolean allowCreate = true;
			WorkflDocBase document;
			try {
				document = workflDocumentDao.findDocument(targetSpecifier, allowCreate, connection);
			} catch (SecSignerException e) {

				// Only status 2 is rewrapped, so the message also lists the name-to-id map. Other
				// failures propagate unchanged.
				if (e.getStatus() == 2) {
					Logger.logException(e);
					StringBuilder byNameBuilder = new StringBuilder("Error while resolving document with document id ");
					byNameBuilder.append(targetSpecifier).append(".");
					if (responseDocuments != null && !responseDocuments.isEmpty()) {
						byNameBuilder.append(" Given document map: ");
						Iterator<Entry<String, Long>> iterator = responseDocuments.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<String, Long> entry = iterator.next();
							String key = entry.getKey();
							Long value = entry.getValue();
							byNameBuilder.append(value).append(" -> ").append(key);
						}
					}
					byNameBuilder.append(" Reason: ").append(e.getLocalizedMessage());
					throw new SecResultException(byNameBuilder.toString(), e);
				}

				throw e;
			}

			// There are three cases: no form instance yet but new forms posted, no instance and
			// nothing posted, or an instance already present.
			if (document.getRevision() == null && CollectionUtils.isNotEmpty(newForms)) {
				Map<Long, TrackedItems> pdfFormSpecs = new HashMap<>();
				byte[] data = WorkflDocumentDao.readSignatureData(document);

				if (data == null) {
					data = WorkflDocumentDao.readDocumentData(document);
				}
				PdfDocument pdfDocument;
				try {
					pdfDocument = new PdfDocument(data);
				} catch (ParseException | PdfException e) {
					throw new ServiceException("Error while parsing workflow document as pdf document", e);
				}
				for (Map<String, Object> newForm : newForms) {
					// A posted form applies when either its docid or its docname matches this
					// document.
					if (!document.getDocumentId().equals(newForm.get("docid")) && !document.getName().equals(newForm.get("docname"))) {
						continue;
					}

					// A new form is persisted first, so its id is available to the request and to
					// the lookup by formid below.
					if (newForm.get("formid") == null) {

						try {
							Form postedForm = formDao.fromMap(newForm, MapHelper.getLong(newForm, "orgid"), connection);

							newForm.put("formid", postedForm.getId());
						} catch (SecResultException | SecSignerException | BoException | SQLException e) {
							Logger.logException(e);
							throw new SecResultException("Error while  Reason: " + e.getLocalizedMessage(), e);
						}
					}

					formRequest.setUserId((Long) newForm.get("formid"));

					TrackedItems documentSpec = buildFormSpec(newForm,
							(List<Map<String, Object>>) newForm.get("formcomponents"));

					// Keyed by document id, so only the last matching posted form for this
					// document is kept.
					pdfFormSpecs.put(document.getDocumentId(), documentSpec);
				}

				if (pdfFormSpecs.isEmpty()) {
					continue;
				}

				for (Entry<Long, TrackedItems> pdfFormSpec : pdfFormSpecs.entrySet()) {
					if (!pdfFormSpec.getKey().equals(document.getDocumentId())) {
						continue;
					}

					try {
						TrackedItems itemsWithNewFields = pdfFormSpec.getValue();

						Long formid = itemsWithNewFields.getRecordId();

						// Every posted form must carry formid and formidref by now. Otherwise
						// toString or get() throws.
						String formidref = newForms.stream()
								.filter(currMap -> currMap.get("formid").toString().equals(formid.toString()))
								.map(currMap -> currMap.get("formidref").toString()).findAny().get();

						Map<Integer, String> formFieldsFromRest = new HashMap<>();

						if (mappedFormFieldValues != null && !mappedFormFieldValues.isEmpty()) {
							List<Map<String, Object>> docVals = MapHelper.getMapList(mappedFormFieldValues, formidref);

							if (CollectionUtils.isNotEmpty(docVals)) {
								// Field values are keyed by component sequence so they can be
								// placed into the new PDF fields.
								for (Map<String, Object> mapp : docVals) {
									formFieldsFromRest.put(MapHelper.getInteger(mapp, "sequence"),
											MapHelper.getValue(mapp, "fieldValue", "fieldvalue"));
								}
							}
						}

						PdfResult fillFormResult = PdfDocument.fillFormFields(pdfDocument, AutoSignatureHelper
								.createFormFields(itemsWithNewFields, pdfDocument, formFieldsFromRest, RequestContext.getInstance().getLocale().getLanguage()));

						// The form instance and document update happen only when filling produced
						// an incremental PDF. Otherwise just a trace is logged.
						if (fillFormResult.isIncremental()) {
							PdfDocument filledPdf = fillFormResult.getPdf();
							FormInstance formInstance = formInstanceService.createFormInstance(formid, connection);

							document.setSortIndex(formInstance.getId());
							if (doSave && document == null) {
								((WorkflDocTmplt) document).setDateCreated(formid);
							} else {
								document.setVersion(2);

								// The updated document replaces its older entry in the list, so
								// the form instance lookups further down see the new instance id.
								assert portfolioDocumentsFromRequest != null;
								// replace the listed entry of this document by the updated one
								portfolioDocumentsFromRequest = portfolioDocumentsFromRequest.stream()
										.filter(doc -> !Objects.equals(doc.getId(), document.getDocumentId()))
										.collect(Collectors.toList());
								portfolioDocumentsFromRequest.add((WorkflDocument) document);

							}

							try {
								if (updateDocumentContent(document, filledPdf.saveToBytes())) {
									workflDocumentDao.save((BusinessObject) document, connection);
								}
							} catch (SecSignerException | ParseException | IOException | BoException | SQLException e) {
								throw new SecSignerException("Error while updating the workflow document from the pdf document", e);
							}

							if (mappedFormFieldValues != null) {
								// The loop iterates over a copy of the keys because entries are
								// re-keyed inside it. Iterating the live key set would fail on
								// modification.
								Iterator<String> iterator = new ArrayList<>(mappedFormFieldValues.keySet()).iterator();
								while (iterator.hasNext()) {
									String docId = iterator.next();
									List<Map<String, Object>> docVals = MapHelper.getMapList(mappedFormFieldValues, docId);

									// Keys must be numeric strings, since each one is parsed as a
									// Long. Keys below the threshold are left as they are.
									if (CollectionUtils.isEmpty(docVals) || Long.valueOf(docId) < 100000000L) {
										continue;
									}

									// Values posted under the form reference or form id move to
									// the new form instance id.
									if (docId.equals(formidref) || docId.equals(String.valueOf(formid))) {
										mappedFormFieldValues.put(formInstance.getId().toString(), docVals);
										mappedFormFieldValues.remove(docId);
									}
								}

								mappedFormFieldValues.remove(formidref);
							}
						} else {
							Logger.logTrace("New form fields were not added to PDF document '" + formRequestKey + "'");
						}
					} catch (ParseException | PdfException | IOException | BoException e) {
						Logger.logException(e);
						throw new SecResultException(
								"Error while adding form fields to file " + pdfDocument.getFileName() + ". Reason: "
										+ e.getLocalizedMessage(),
								e);
					}
				}

			} else if (document.getRevision() == null && CollectionUtils.isEmpty(newForms)) {
				// Without posted forms, the id returned by getCreatorId is taken as the form to
				// instantiate.
				Long formId = document.getCreatorId();

				if (formId != null) {
					try {
						FormInstance formInstance = formInstanceService.createFormInstance(formId, connection);

						document.setSortIndex(formInstance.getId());

						formRequest.setUserId(formId);
					} catch (BoException | SecSignerException | SQLException e) {
						Logger.logException(e);
						throw new SecResultException(
								"Error while creating form instance id for form " + formId + ". Reason: " + e.getLocalizedMessage(),
								e);
					}
				}

			} else {
				FormInstance formInstance = formInstanceService.getFormInstance(document.getRevision(), connection);
				formRequest.setUserId(formInstance.getFormId());
			}

		}

		Map<Long, List<FormComponent>> formComponentCache = new HashMap<>();
		// This runs before the association loop. It rewrites formRequestsBySequence, expanding
		// "all" requests into one request per component.
		updateRequiredState(formRequestsBySequence, formComponentCache, connectionInfo, connection);

		try {
			updateModifiedFields(newForms, connectionInfo, connection);
		} catch (SQLException | SecResultException | SecSignerException | BoException e) {
			Logger.logException(e);
			throw new SecSignerException("Error while updating posted forms.  Reason: " + e.getLocalizedMessage(), e);
		}

		if (portfolioId != null) {
			List<FormInstance> formInstances;
			// Instances are only read from documents that came from the request. Automatic
			// documents contribute none.
			if (portfolioDocumentsFromRequest == null) {
				formInstances = Collections.emptyList();
			} else {
				List<Long> formInstanceIds = portfolioDocumentsFromRequest.stream().map(WorkflDocument::getRevision)
						.filter(Objects::nonNull).collect(Collectors.toList());

				formInstances = new ArrayList<>();
				for (Long formInstanceId : formInstanceIds) {
					formInstances.add(formInstanceService.getFormInstance(formInstanceId, connection));
				}
			}

			// Entries have the form formId:sequence:stepId. They hold associations already stored
			// for this step, so they are not inserted twice.
			Set<String> ids = new HashSet<>();
			Set<Long> formIds = new HashSet<>();
			for (SessionInfo formRequest : formRequestsBySequence) {
				Long formId = formRequest.getUserId();
				String field = formRequest.getUserName();
				Long sequence = formRequest.getOrgId();

				// Existing associations are read once per form, even when several requests name
				// the same form.
				if (!formIds.contains(formId)) {
					FormWorkflPfStep sqlFormWorkflPfStep = new FormWorkflPfStep();
					sqlFormWorkflPfStep.setFormId(formId);
					sqlFormWorkflPfStep.setWorkflPfStepId(step.getId());

					List<FormWorkflPfStep> formWorkflPfSteps = formWorkflPfStepService.findByExample(sqlFormWorkflPfStep, connection);

					for (FormWorkflPfStep workflPfStepAssociation : formWorkflPfSteps) {
						ids.add(formId + ":" + workflPfStepAssociation.getSequence() + ":" + step.getId());
					}
					formIds.add(formId);
				}

				boolean alreadySaved = formInstances.stream().anyMatch(currInst -> currInst.getFormId().equals(formId));

				// This fails only when the portfolio has no form instances at all. A form without
				// its own instance is skipped silently below.
				if (formInstances.isEmpty() && !alreadySaved) {
					throw new SecSignerException("Form with id " + formId + " for workflow step " + step.getId()
							+ " does not exist or is not accessible in this workflow!");
				}

				List<FormComponent> components = formComponentCache.get(formId);
				if (components == null) {
					components = formComponentDao.findByFormId(formId, connection);
					// A form without components is cached as null, so it is read again on the next
					// lookup.
					formComponentCache.put(formId, components.isEmpty() ? null : components);
				}

				List<Long> componentIds = resolveFormComponentIds(components, sequence, field, fieldDao, formRequest.getEmail(),
						connection);

				try {
					Optional<FormInstance> optFormInstance = formInstances.stream().filter(n -> n.getFormId().equals(formId))
							.findFirst();

					if (optFormInstance.isPresent()) {
						FormInstance formInstance = optFormInstance.get();
						for (Long componentId : componentIds) {
							String id = formId + ":" + componentId + ":" + step.getId();
							if (ids.contains(id)) {
								continue;
							}

							// Portfolio steps store the association with the form instance id.
							// Other steps store it without one.
							if (step instanceof WorkflPfStep) {
								formWorkflPfStepService.insertStep(step.getId(), formId, formInstance.getId(), componentId.intValue(),
										connection);
								Logger.logTrace("Inserting FormWorkflPfStep for formInstanceId " + formInstance.getId()
										+ ", formId " + formId + ", workflPfStepId " + step.getId() + ", sequence " + componentId);
							} else {
								formWorkflowStepService.insertStep(step.getId(), formId, componentId.intValue(), connection);
								Logger.logTrace("Inserting FormWorkflowStep for formId " + formId + ", workflPfStepId "
										+ step.getId() + ", sequence " + componentId);
							}

							ids.add(id);
						}
					}
				} catch (BoException | SQLException e) {
					Logger.logException(e);
					throw new SecSignerException("Error while saving association for workflowStepId " + step.getId() + " and formId "
							+ formId + " Reason: " + e.getLocalizedMessage(), e);
				}
			}

		}

		if (setFilledValues) {
			// Ordered portfolios reset the filled values before applying the new ones.
			boolean reset = portfolio != null && SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered());

			updateFilledFormValues(portfolio, allowMissingDocument, reset, false, doSave, mappedFormFieldValues, connectionInfo,
					connection);
		}
	}

	/**
	 * Turns the posted "form" entries into requests. A null or empty list gives an empty, mutable
	 * list.
	 */
	private final List<SessionInfo> buildFormRefs(List<Map<String, Object>> requestedFormRefs) {
		List<SessionInfo> result = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(requestedFormRefs)) {
			for (Map<String, Object> currRequestedFormRef : requestedFormRefs) {
				SessionInfo requestedFormRef = new SessionInfo();

				if (MapHelper.getLong(currRequestedFormRef, "docid") != null) {
					requestedFormRef.setLastLogin(MapHelper.getLong(currRequestedFormRef, "docid"));
				} else {
					requestedFormRef.setLastLogin(MapHelper.getLong(currRequestedFormRef, "documentid"));
				}

				requestedFormRef.setUserId(MapHelper.getLong(currRequestedFormRef, "formid"));
				requestedFormRef.setOrgId(MapHelper.getLong(currRequestedFormRef, "sequence"));
				requestedFormRef.setEmail(MapHelper.getValue(currRequestedFormRef, "documentname"));
				requestedFormRef.setUserName(MapHelper.getValue(currRequestedFormRef, "fieldname"));
				requestedFormRef.setActive(MapHelper.getBoolean(currRequestedFormRef, "required"));

				result.add(requestedFormRef);
			}
		}
		return result;
	}

	/**
	 * Builds the fields to add to the PDF. Only components flagged "added" that have a field map
	 * are used, and only with the form-plus option.
	 */
	private final TrackedItems buildFormSpec(Map<String, Object> parentMap, List<Map<String, Object>> formComponents)
			throws SecSignerException {

		TrackedItems result = new TrackedItems();
		result.setRecordId(MapHelper.getLong(parentMap, "formid"));

		for (Map<String, Object> formComponent : formComponents) {
			if (!MapHelper.isTrue(formComponent, "added")) {
				continue;
			}

			if (!RequestContext.getInstance().getLicence().isFormPlusEnabled()) {
				Logger.logWarning("New form fields may not be added to the form without the form-plus licence option!");
				continue;
			}

			Map<String, Object> fieldMap = MapHelper.getValue(formComponent, "field");
			if (fieldMap == null) {
				continue;
			}

			FormField3 formField = buildFormField(formComponent);

			result.addItem(formField);
		}
		return result;
	}

	/**
	 * Expects a "field" map, which the caller has checked for. Label entries are copied only when
	 * present and non-empty.
	 */
	private final FormField3 buildFormField(Map<String, Object> componentMap) throws SecSignerException {

		Map<String, Object> fieldMap = MapHelper.getValue(componentMap, "field");

		FormField3 result = new FormField3();
		result.setName(MapHelper.getValue(componentMap, "name"));
		result.setSequence(MapHelper.getInteger(componentMap, "sequence"));

		DataType dataType = new DataType();
		dataType.setTypeIdFromString(MapHelper.getValue(fieldMap, "datatype"));
		result.setDataType(dataType);
		result.setPage(MapHelper.getInteger(componentMap, "page"));
		result.setPositionX(MapHelper.getInteger(componentMap, "posx"));
		result.setPositionY(MapHelper.getInteger(componentMap, "posy"));
		result.setWidth(MapHelper.getInteger(componentMap, "width"));
		result.setHeight(MapHelper.getInteger(componentMap, "height"));

		Map<String, Object> formFieldTextValues = MapHelper.getValue(fieldMap, "label");

		if (formFieldTextValues != null) {
			Map<String, String> formFieldTextMap = new HashMap<>();
			for (String key : formFieldTextValues.keySet()) {
				formFieldTextMap.put(key, MapHelper.getValue(formFieldTextValues, key));
			}
			if (!formFieldTextMap.isEmpty()) {
				result.setLabel(new StringMapTo(formFieldTextMap));
			}
		}

		return result;
	}

	/**
	 * The PDF of the template document with the given ID.
	 */
	protected PdfDocument buildTemplatePdf(RequestContext requestContext, Connection connection, Long templateDocId)
			throws SecSignerException, SQLException, SecResultException {
		WorkflDocTmplt template = new WorkflDocTmpltDao(requestContext, getIdentityProvider()).getTemplate(templateDocId, true, connection);
		return loadPdfDocument(WorkflDocumentDao.readDocumentData(template));
	}

	/**
	 * Links a form to the template: the stored form if there is one, otherwise a form built from
	 * the PDF fields. Nothing happens for a PDF without fields and without a stored form.
	 */
	protected void createFormForTemplate(WorkflDocTmplt template, List<Map<String, Object>> formFieldValues,
			RequestContext connectionInfo, Connection connection)
			throws BoException, SecSignerException, SQLException, SecResultException, IOException, ParseException, PdfException {

		FormDao formDao = new FormDao(connectionInfo, getIdentityProvider());

		long start = System.currentTimeMillis();

		PdfDocument pdfDocument = buildTemplatePdf(connectionInfo, connection, template.getId());

		Form form = null;
		if (template.getOwnerId() != null) {
			form = formDao.getById(template.getOwnerId(), connection);
		}

		if (pdfDocument.hasFormFields() && form == null) {
			form = buildForm(pdfDocument, connectionInfo, connection);
		}

		if (form != null) {
			// create the form instance
			fillTemplateForm(form, template, pdfDocument, formFieldValues, connectionInfo, connection);
		}

		Logger.logTrace("Creating a form for document '" + template.getName() + " took " + (System.currentTimeMillis() - start)
				+ "ms.");
	}

	private final void fillTemplateForm(Form form, WorkflDocTmplt template, PdfDocument pdfDocument,
			List<Map<String, Object>> formFieldValues, RequestContext connectionInfo, Connection connection)
			throws BoException, SecSignerException, SQLException, SecResultException, IOException, ParseException, PdfException {

		FormInstanceService formInstanceService = new FormInstanceService(connectionInfo, getIdentityProvider());

		WorkflDocTmpltDao workflDocTmpltDao = new WorkflDocTmpltDao(connectionInfo, getIdentityProvider());

		FormInstance formInstance;
		// An existing form instance of the template is reused. Only a template without one gets a
		// new instance.
		Long formInstanceId = template.getModifierId();
		if (formInstanceId == null) {
			formInstance = formInstanceService.createFormInstance(form.getId(), connection);
		} else {
			formInstance = formInstanceService.getFormInstance(formInstanceId, connection);
		}

		WorkflDocTmplt sourceTmplt = new WorkflDocTmplt();
		sourceTmplt.setDateCreated(form.getId());
		sourceTmplt.setFormInstanceId(formInstance.getId());

		WorkflDocTmplt targetTmplt = new WorkflDocTmplt();
		targetTmplt.setId(template.getId());

		// The source carries the new form and instance ids. The target selects the rows by
		// template id.
		workflDocTmpltDao.update(targetTmplt, sourceTmplt, connection);

		// The posted values must be stored before they are read back as a name-to-value map for
		// filling.
		updateFormFieldValues(formInstance, formFieldValues, connectionInfo, connection);

		FormFieldDataItem[] formFieldValuesMap = formInstanceService.getFormValues(formInstance.getId(), false, connection);

		PdfResult fillFormResult = PdfDocument.fillFormFields(pdfDocument, formFieldValuesMap);

		template.setDateCreated(form.getId());
		template.setFormInstanceId(formInstance.getId());

		// if this succeeded, store the new pdf document as a template document
		if (fillFormResult.isIncremental()) {
			workflDocTmpltDao.updateDocumentData(template.getId(), fillFormResult.getPdf().saveToBytes(), connection);
			template.setDocument(fillFormResult.getPdf().saveToBytes());
		} else {
			Logger.logTrace("Form of template document '" + template.getName() + "' was not updated with field values.");
		}
	}

	/**
	 * Sets the required flag of components from the requests. Only changed sequences are written,
	 * in at most two batch updates per form.
	 */
	private final void updateRequiredState(List<SessionInfo> formsBySequence, Map<Long, List<FormComponent>> formComponentCache,
			RequestContext connectionInfo, Connection connection) throws SQLException, SecResultException {

		FormComponentDao formComponentDao = new FormComponentDao(connectionInfo, getIdentityProvider());

		// A sequence of 0 or less means "all components". Each form may have at most one such
		// request, because toMap throws on duplicate keys. A null form id fails the grouping.
		Map<Long, SessionInfo> formRequestsById = formsBySequence.stream().filter(currForm -> currForm.getOrgId() != null
				&& currForm.getOrgId() <= 0).collect(Collectors.toMap(SessionInfo::getUserId, Function.identity()));

		Map<Long, List<SessionInfo>> formRequestsByFormId = formsBySequence.stream()
				.collect(Collectors.groupingBy(SessionInfo::getUserId));

		// remove forms with "all" indicator
		formsBySequence.removeAll(formRequestsById.values());

		for (Entry<Long, List<SessionInfo>> entry : formRequestsByFormId.entrySet()) {
			Long formId = entry.getKey();

			List<Integer> requireSequenceList = new LinkedList<>();
			List<Integer> unrequireSequenceList = new LinkedList<>();

			// These sets hold the sequences and field names requested explicitly. The "all"
			// expansion leaves them untouched.
			Set<Long> allowedUserIds = formsBySequence.stream()
					.filter(currFormRequest -> formId.equals(currFormRequest.getUserId())).map(SessionInfo::getOrgId)
					.collect(Collectors.toSet());
			Set<String> allowedOrgIds = formsBySequence.stream().filter(currFormRequest -> formId.equals(currFormRequest.getUserId()))
					.map(SessionInfo::getUserName).collect(Collectors.toSet());

			List<FormComponent> formComponents = formComponentDao.findByFormId(formId, connection);
			formComponentCache.put(formId, CollectionUtils.isEmpty(formComponents) ? null : formComponents);

			if (CollectionUtils.isEmpty(formComponents)) {
				Logger.logTrace("Form components were not persisted in database for formId " + formId);
				continue;
			}

			List<SessionInfo> listToIterate = entry.getValue();
			for (SessionInfo formReq : listToIterate) {
				Long formReqOrgId = formReq.getOrgId();
				String formReqUserName = formReq.getUserName();

				FormComponent currentFormComponent = null;
				for (FormComponent formComponent : formComponents) {
					Long componentSequence = null;
					if (formComponent.getSequence() != null) {
						componentSequence = formComponent.getSequence().longValue();
					}
					String componentFieldName = null;
					if (formComponent.getFieldId() != null && formComponent.getName() != null) {
						componentFieldName = formComponent.getName();
					}

					// A component matches by field name, but only if it has a field id, or by
					// sequence.
					if ((componentFieldName != null && componentFieldName.equals(formReqUserName))
							|| (componentSequence != null && componentSequence.equals(formReqOrgId))) {
						currentFormComponent = formComponent;
						break;
					}
				}

				boolean shouldBeRequired = formReq.isActive();
				if (formReqOrgId != null && formReqOrgId <= 0L) {
					// handle all components at once
					for (FormComponent formComponent : formComponents) {
						// Components without a sequence or field name are skipped, and so are
						// components that were named explicitly.
						if (formComponent.getSequence() == null || allowedUserIds.contains(formComponent.getSequence().longValue())
								|| formComponent.getName() == null || allowedOrgIds.contains(formComponent.getName())) {
							continue;
						}

						formsBySequence.add(new SessionInfo(formId, formComponent.getSequence().longValue(), shouldBeRequired));

						// In the "all" case, components with an unset required flag are not
						// changed.
						boolean mustUpdate = formComponent.getIsRequired() != null && formComponent.getIsRequired() != shouldBeRequired;

						if (!mustUpdate) {
							continue;
						}

						formComponent.setIsRequired(shouldBeRequired);

						if (shouldBeRequired) {
							requireSequenceList.add(formComponent.getSequence());
						} else {
							unrequireSequenceList.add(formComponent.getSequence());
						}
					}
				} else {

					// An explicit request must match a component, since currentFormComponent is
					// dereferenced here.
					boolean mustUpdate = !Boolean.valueOf(shouldBeRequired).equals(currentFormComponent.getIsRequired());

					if (!mustUpdate) {
						continue;
					}

					currentFormComponent.setIsRequired(shouldBeRequired);

					if (shouldBeRequired) {
						requireSequenceList.add(currentFormComponent.getSequence());
					} else {
						unrequireSequenceList.add(currentFormComponent.getSequence());
					}
				}
			}

			try {
				if (!requireSequenceList.isEmpty()) {
					formComponentDao.setRequired(true, formId, requireSequenceList, connection);
				}

				if (!unrequireSequenceList.isEmpty()) {
					formComponentDao.setRequired(false, formId, unrequireSequenceList, connection);
				}
			} catch (BoException | SecSignerException | SQLException e) {
				Logger.logException(e);
				throw new SecResultException("Error while updating required state of form components Reason: " + e.getLocalizedMessage(),
						e);
			}
		}
	}

	/**
	 * Persists posted fields flagged "modified". Only a field with a fieldid is replaced in place.
	 */
	private final void updateModifiedFields(List<Map<String, Object>> forms, RequestContext connectionInfo, Connection connection)
			throws SQLException, SecResultException, SecSignerException, BoException {

		if (CollectionUtils.isEmpty(forms)) {
			return;
		}

		Long orgId = getSessionOrgId();

		FieldDao fieldDao = new FieldDao(connectionInfo, getIdentityProvider());

		for (Map<String, Object> formData : forms) {

			MapHelper.getLong(formData, "formid");

			List<Map<String, Object>> formComponents = MapHelper.getMapList(formData, "formcomponents");

			for (Map<String, Object> formComponent : formComponents) {

				if (!MapHelper.isTrue(formComponent, "modified")) {
					continue;
				}

				Map<String, Object> fieldSpec = MapHelper.getValue(formComponent, "field");
				if (fieldSpec == null) {
					continue;
				}

				Long fieldId = MapHelper.getLong(fieldSpec, "fieldid");
				Field currentField = fieldDao.fromMap(fieldSpec, orgId, connection);

				if (fieldId != null) {
					Field updateField = new Field();
					updateField.setId(fieldId);

					fieldDao.update(currentField, updateField, connection);
				}
			}
		}
	}

	/* Abstract base class with some helper methods related to the management of step signers.
 */
	/** Builds a step signer from the given receiver map, validates it against the workflow config and saves it for the step.
	 * @param step WorkflowStep or WorkflPfStep
	 * @param workflowPortfolioId the portfolio of the step
	 * @param receiver map with the signer information
	 * @param signerBeforeEdit optional signer which is replaced by the new one
	 * @param ctx the service context
	 * @param connection the database connection
	 * @return the saved signer
	 * @throws SQLException
	 * @throws SecSignerException
	 * @throws SecResultException
	 */
	protected WorkflStepSigner saveStepSigner(final WorkflowStep step,
		final Long workflowPortfolioId,
		final Map<String, Object> receiver,
		final WorkflStepSigner signerBeforeEdit,
		final RequestContext ctx,
		final Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		// The organisation id is read once so the config lookup and the external user record refer
		// to the same organisation.
		final Long ORG_ID = getSessionOrgId();

		final WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(ctx, getIdentityProvider());
		final WorkflowPfStepSignerDao pfStepSignerDao = new WorkflowPfStepSignerDao(ctx, getIdentityProvider());
		// The signer is built with config checks enabled, so inform settings that the config
		// forbids are rejected here before any other validation runs.
		final WorkflStepSigner signer = buildStepSigner(step, receiver, null, true, ctx, connection);

		final WorkflowConf conf = loadWorkflowConf(ORG_ID, ctx, connection);

		// Computed once and reused for the access type checks, the secret, the contact checks and
		// the external user record below.
		final boolean isExternalSigner = SignerType.isExternalSigner(signer);
		//check if external users are allowed as signers
		if((conf.getAllowPlaceHolder() == null || !conf.getAllowPlaceHolder()) && isExternalSigner)
			throw new SecResultException("External users have been disabled as signer but '" + signer.getSignerName() + "' is an external user with email address'" + signer.getEmailAddress() + "'.", 400);

		//check if usergroups are allowed as signers
		if((conf.getAllowWorkflowMsgsSetting() == null || conf.getAllowWorkflowMsgsSetting().intValue() == 0) && (signer.getWorkflSignerTypeId().intValue() == 2 || signer.getUserGroupId() != null))
			throw new SecResultException("Usergroups have been disabled as signer but '" + signer.getSignerName() + "' is usergroup with ID '"+ signer.getUserGroupId() + "'.", 400);
		//check if placeholders are allowed as signers
		if((conf.getAllowDelegates() == null || !conf.getAllowDelegates()) && SignerType.isPlaceholderSigner(signer))
			throw new SecResultException("Placeholder users have been disabled as signer but '" + signer + "' is a palceholder.", 400);

		// A missing setting counts as not allowed, so substitutes are rejected unless the setting
		// is explicitly true.
		if(SoapUtils.isNotTrue(conf.getAllowClosures()) && SoapUtils.isExactlyTrue(signer.getIsSubstitute()))
			throw new SecResultException("Signer substitutes have been disabled but '" + signer.getSignerName() + "' is set a substitute.", 400);
		// As above, a null setting is treated as disabled and a signer flagged as delegate is
		// rejected.
		if(SoapUtils.isNotTrue(conf.getForbidSameSigner()) && SoapUtils.isExactlyTrue(signer.getIsDelegate()))
			throw new SecResultException("Signer delegates have been disabled but '" + signer.getSignerName() + "' is set a delegate.", 400);

		//validate specific settings are possible for all allowed action options

		final WflActionOptionDao actionOptionDao = new WflActionOptionDao(ctx, getIdentityProvider());
		// Every access type of the step action is checked, so a single action option with another
		// access type fails the whole signer.
		final List<Long> accessTypes = actionOptionDao.getAccessTypeIds(step.getWorkflowActionId(), connection);

		//placeholders don't correspond to users and thus cannot authenticate
		if(SoapUtils.isNotTrue(signer.getIsPlaceholder()) && SoapUtils.isNotTrue(signer.getIsDelegate()))
		{
			// These access checks apply only to signers that are neither placeholders nor
			// delegates, since those cannot authenticate themselves.
			if(isExternalSigner)
			{
				// The SMS setting is checked first; when it is true the mail OTP setting is not
				// looked at.
				if(SoapUtils.isExactlyTrue(conf.getAllowPartialLnEid()))
				{
                    // Any access type other than 3 is rejected; an empty list passes because
                    // anyMatch is false for an empty stream.
                    if(accessTypes.stream().anyMatch((type) -> type.intValue() != 3))
                        throw new SecResultException("The SMS OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via SMS OTP.", 400);
				}
				else if(SoapUtils.isExactlyTrue(conf.getEnableDocProc()))
				{
					// Same rule for mail OTP: only access type 2 may appear on the action options.
					if(accessTypes.stream().anyMatch((type) -> type.intValue() != 2))
					    throw new SecResultException("The Mail OTP workflow step access is null for the external user '" + signer.getEmailAddress() + "'. But it is required via config, that the external user must authenticate via Mail OTP.", 400);
				}
			}

			//check the approval types of the action options against the config settings
			for(WflActionOption accessOption : actionOptionDao.getActionOptions(step.getWorkflowActionId(), connection))
			{
				final Long actionType = accessOption.getWflActionTypeId();
				final Long approvedTypeId = accessOption.getSigApprovalId();

				//seal actions must be approved with the configured approval type
				if(conf.isSigApprovalForSealNotOne() && WorkflActionTypeDao.isSealType(actionType.intValue()))
				{
					// A missing approval type and approval type 1 are both rejected for seal
					// actions.
					if (approvedTypeId == null || approvedTypeId.equals(1L))
					{
						throw new SecResultException("Workflow signer must approve seal action with "+ WorkflAccessTypeDao.typeToCode(conf.getIntSetting("sig_approval_for_seal")), 412);
					}
					else if (approvedTypeId.intValue() != conf.getIntSetting("sig_approval_for_seal")) //compare as int values
					{
						throw new SecResultException("Workflow signer must approve seal action with " +
							   	WorkflAccessTypeDao.typeToCode(conf.getIntSetting("sig_approval_for_seal")) + " " +
								"but " + WorkflAccessTypeDao.typeToCode(approvedTypeId.intValue()) + " is configured.", 412);
					}
				}
			}
		}

		// Only non legacy steps produce a WflPfStepSigner, so this branch covers portfolio steps.
		if(signer instanceof WflPfStepSigner)
		{
			final WflPfStepSigner pfSigner = (WflPfStepSigner)signer;
			//Set the step id for each signer - important to save every signer to the corresponding portfolio
			pfSigner.setWorkflPfStepId(step.getId());
			pfSigner.setPortfolioId(workflowPortfolioId);
			pfSigner.setActive(true);
			// Each external signer gets a new secret when saved, so a replacement signer never
			// inherits the secret of the one it replaces.
			if(isExternalSigner)
				pfSigner.setExtUserName2(ExternalSession.generateSecret());

			// On edit, every signer of this step is set inactive before the new signer is
			// inserted; the new one stays active because setActive(true) was called on it above.
			if (signerBeforeEdit != null)
			{
				//remember the replaced signer and set the signers of this step inactive
				pfSigner.setReplacedSignerId(signerBeforeEdit.getId());

				final WflPfStepSigner signerToReplace = new WflPfStepSigner();
				signerToReplace.setWorkflPfStepId(step.getId());

				final WflPfStepSigner values = new WflPfStepSigner();
				values.setActive(false);

				try
                {
                    // The first argument holds the values to write and the second the match
                    // criteria, here the step id, so all signers of the step are affected.
                    pfStepSignerDao.update(values, signerToReplace, connection);
                }
                catch(DatabaseException e)
                {
                    throw new ServiceException("Cannot set workflow portfolio step signer inactive in step "+ step.getId(), e);
                }
                catch(SecSignerException | SQLException | BoException e)
                {
                    throw new ServiceException("Cannot set workflow portfolio step signer inactive in step "+ step.getId(), e);
                }
			}
		}
		else
		{
			//Set the step id for each signer - important to save every signer to the corresponding portfolio
			signer.setWorkflowStepId(step.getId());
		}

		final String mailRecipient = signer.getEmailAddress();
		final String mobileMailRecipient = signer.getMobilePhoneNr();
		if(isExternalSigner)
		{
			// getAllowPartialLnEid is unboxed here, so a null setting throws a
			// NullPointerException for external signers.
			if(conf.getAllowPartialLnEid() && StringUtil.isNullOrEmpty(mobileMailRecipient))
				throw new SecResultException("The mobile phone number for the external user '" + signer.getEmailAddress() + "' is empty. But it is required via config, that the external user must authenticate via SMS OTP.", 400);

			// getEnableDocProc is also unboxed and a null value throws in the same way.
			if(conf.getEnableDocProc() && StringUtil.isNullOrEmpty(mailRecipient))
            {
                throw new SecResultException("The email address for the external user is empty. But it is required via config, that the external user must authenticate via email OTP.", 400);
            }

			if(!StringUtil.isNullOrEmpty(mailRecipient))
			{
				// getIsSubstitute is unboxed; the signer was built from getBooleanParam, so a null
				// value would throw here.
				if(!signer.getIsSubstitute())
				{
					// mailRecipient was read from the same getter, so this comparison only fails
					// if the address changes between the two reads.
					if (signer.getEmailAddress() != null && !signer.getEmailAddress().equalsIgnoreCase(mailRecipient))
					{
						throw new SecResultException("The email address for mail OTP differs from the email address of the external user.", 400);
					}

				}

			}
			else if(signer.getIsDelegate())
			{
				// For delegates without an email address, the signer name is compared with the
				// email address ignoring case.
				if(signer.getSignerName() != null && !signer.getSignerName().equalsIgnoreCase(signer.getEmailAddress()))
				{
					throw new SecResultException("The email address for mail OTP differs from the email address of the delegated external user.", 400);
				}
			}
		}

		if(isExternalSigner)
		{
			// The anonymize flag comes from the organisation config and is passed on when the
			// external user is stored.
			boolean anonymize = conf.isAnonymizeExternalUser();

			final ExternalUserDao extUserDao = new ExternalUserDao(ctx, getIdentityProvider());
			// The external user is stored before the limit is checked, so the count below already
			// includes this user.
			extUserDao.saveExternalUserDetails(signer.getSignerName(),
					signer.getMobilePhoneNr(),
					signer.getSignerTitle(),
					signer.getSignerFirstName(),
					signer.getSignerLastName(),
					signer.getMailLanguage(),
					anonymize,
					ORG_ID,
					connection);
			//check whether the maximum of external users is exceeded
			long maxExtUsers = ctx.getLicence().getExternalUserLimit();
			// A limit of 0 or less disables the check; the count must exceed the limit, so
			// reaching it exactly is still allowed.
			if(maxExtUsers > 0 && extUserDao.countAll(connection) > maxExtUsers)
				throw new SecResultException("Cannot create workflow step signer for external user '" + signer.getSignerName() + "'. Maximum number of allowed external users is exceeded.", 500);
		}

		try
		{
			// Legacy steps go to the step signer table; portfolio steps go to the portfolio step
			// signer table.
			if (step.isLegacy())
			{
				stepSignerDao.insert(signer, connection);
			}
			else
			{
				pfStepSignerDao.insert(signer, connection);
			}

		}
		catch(final DatabaseException e)
		{
			throw new ServiceException("Cannot save the signer for workflow step", e);
		}
		catch(final BoException e)
		{
			throw new ServiceException("Cannot save the signer for workflow step", e);
		}

		return signer;
	}

	/**
	 * Builds an unsaved signer from the request map. rootInfo may be null and supplies the phone
	 * number and email address only when signerInfo lacks them. With checkConfig set, inform flags
	 * that the config forbids either throw or are dropped.
	 */
	protected WorkflStepSigner buildStepSigner(final WorkflowStep step, final Map<String, Object> signerInfo, final Map<String, Object> rootInfo, final boolean checkConfig, final RequestContext ctx, final Connection connection) throws SecResultException, SQLException, SecSignerException
	{
        // The config is loaded here as well as in saveStepSigner, because this method can be
        // called on its own.
        final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), ctx, connection);

        String signerTitle = null;
        // When the workflow or portfolio flag is set, the name of the current session user
        // replaces the name given in the map.
        if(step.isLegacy())
        {
            if(SoapUtils.isExactlyTrue(getWorkflow(step.getWorkflowId(), ctx, connection).getAllowInitials()))
            {
                signerTitle = session.getLoginName();
            }
        }
        else
        {
            if(SoapUtils.isExactlyTrue(getPortfolio(((WorkflPfStep)step).getPortfolioId(), ctx, connection).getAllowClosures()))
            {
                signerTitle = session.getLoginName();
            }
        }


		// A name is required only when no session user name was taken above.
		if(signerInfo.get("name") == null && signerTitle == null)
			throw new SecResultException("No name is specified for signer " + signerInfo + ".", 400);

		if(signerTitle == null)
			signerTitle = String.valueOf(signerInfo.get("name"));

		if(signerInfo.get("signer_type") == null)
			throw new SecResultException("No signer_type is specified for signer " + signerInfo + ".", 400);

		//use the referenced signer pattern if there is one, otherwise the given signer type
		WrkflSgnrPattern pattern = null;
		final Long wrkflSgnrPatternId = getLong("wrkflsgnrpatternid", signerInfo);
		// A pattern id that matches no pattern falls back to the signer_type value below.
		if(wrkflSgnrPatternId != null)
		{
			pattern = new SignerPatternDao(ctx, getIdentityProvider()).getById(wrkflSgnrPatternId, connection);
		}

		final SignerType st;
		if(pattern != null)
		{
            st = new SignerType(pattern);
		}
		else
		{
            st = new SignerType(MapHelper.getString(signerInfo, new String[]{"signer_type"}));
		}

		final WorkflStepSigner s;
		if(step.isLegacy())
			s = new WorkflStepSigner();
		else
		{
			s = new WflPfStepSigner();
			((WflPfStepSigner) s).setPortfolioId(((WorkflPfStep) step).getPortfolioId());
		}

		s.setSignerName(signerTitle);

		if(signerInfo.get("signerid") != null)
			s.setId(getLong("signerid", signerInfo));

		//as first: Procuration short name (overrides the procuration id, if both sent)
		final String procurationName = getFirstParamValue(new String[]{"procuration"});
		if(!StringUtil.isNullOrEmpty(procurationName))
		{
			// The id found for the short name is overwritten further down by procurationid from
			// the map, which may be null.
			s.setProcurementId(new ProcurePatternDao(ctx, getIdentityProvider()).findByShortName(procurationName, getSessionOrgId(), connection).getId());
		}
		else
		{
			//as next: Procuration id
			if(signerInfo.get("procurationid") != null)
			{
				final Long procurationId = MapHelper.getLong(signerInfo, new String[]{"procurationid"});
				//Check if the procuration exists
				new ProcurePatternDao(ctx, getIdentityProvider()).exists(procurationId, getSessionOrgId(), connection);
				s.setProcurementId(procurationId);
			}
		}

		s.setIsSubstitute(getBoolean("issubstitute", signerInfo));
		s.setIsDelegate(getBoolean("isdelegate", signerInfo));
		// The extern flag follows the signer type: only the user type counts as extern.
		s.setIsExtern(st.isUser());
		s.setWorkflSignerTypeId(Long.valueOf(st.getTypeCode()));
		s.setMailsender(MapHelper.getString(signerInfo, new String[]{"mailsender"}));
		s.setMailsubject(MapHelper.getString(signerInfo, new String[]{"mailsubject"}));
		s.setMailtext(MapHelper.getString(signerInfo, new String[]{"mailtext"}));
		// This runs unconditionally and replaces the procuration id set above with the map value,
		// or with null if the map has none.
		s.setProcurementId(MapHelper.getLong(signerInfo, new String[]{"procurationid"}));

		final String mailLanguage = MapHelper.getString(signerInfo, new String[]{"maillanguage"});

		// The mail language is kept only if LanguageDao knows it, which it signals with a non zero
		// id; otherwise it stays unset.
		if (LanguageDao.getLanguageId(mailLanguage) != 0)
			s.setMailLanguage(mailLanguage);

		// A signer is a placeholder if its type is a placeholder or if the map flags it as one.
		s.setIsPlaceholder(st.isPlaceholder() || getBoolean("isplaceholder", signerInfo));

		final Long tmpPatternId = getLong("wrkflsgnrpatternid", signerInfo);
		if(tmpPatternId != null)
			s.setWrkflSgnrPatternId(tmpPatternId);

		// With originalState present, a forbidden inform flag is silently dropped instead of
		// rejected, so stored values can be resent without error.
		final boolean originalStateSet = signerInfo.containsKey("originalState");

		final Boolean signerSpecificInformSetting = MapHelper.getBoolean(signerInfo, new String[]{"signerspecificinformsetting"});

		Boolean informMeToSign = MapHelper.getBooleanOrNull(signerInfo, "informsignertosign");
		// An explicit false in signerspecificinformsetting discards the per signer inform flag,
		// and null is stored instead.
		if(Boolean.FALSE.equals(signerSpecificInformSetting))
			informMeToSign = null;
		if(informMeToSign != null)
		{
			if(checkConfig)
			{
				// API sessions and interactive sessions are governed by different config switches.
				if(permissionChecker.isApiSession())
				{
					if(!conf.getBooleanSetting("signature_portal_api_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeToSign = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsignertosign' in API session. This must be allowed in the workflow config.", 489);
						}
					}
				}
				else
				{
					if(!conf.getBooleanSetting("workflow_starter_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeToSign = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsignertosign' by template editor or workflow starter. This must be allowed in the workflow config.", 489);
						}
					}
				}
			}
			s.setInformSignerToSign(informMeToSign);
		}
		else
			s.setInformSignerToSign((Boolean)null);

		// Same rules as informsignertosign: dropped by the signer specific switch, and either
		// checked against config or ignored when originalState is set.
		Boolean informMeAtEnd = MapHelper.getBooleanOrNull(signerInfo, "informsigneratend");
		if(Boolean.FALSE.equals(signerSpecificInformSetting))
			informMeAtEnd = null;

		if(informMeAtEnd != null)
		{
			if(checkConfig)
			{
				if(permissionChecker.isApiSession())
				{
					if(!conf.getBooleanSetting("signature_portal_api_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeAtEnd = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsigneratend' in API session. This must be allowed in the workflow config.", 489);
						}
					}
				}
				else
				{
					if(!conf.getBooleanSetting("workflow_starter_overrides_signer_mail_config"))
					{
						if (originalStateSet)
						{
							informMeAtEnd = null;
						}
						else
						{
							throw new SecResultException("Cannot set value 'informsigneratend' by template editor or workflow starter. This must be allowed in the workflow config.", 489);
						}
					}
				}
			}
			s.setInformSignerAtEnd(informMeAtEnd);
		}
		else
			s.setInformSignerAtEnd((Boolean)null);

		// The user is looked up by SecSign ID first, then in Azure AD when the session came
		// through Azure, then in LDAP; the first match wins.
		if(st.isGroup() || st.isUser())
		{
			//create a local signer either with the secsignid or with the user name of an external system
			SecSignID secsignid = getSecSignId(signerTitle, false, ctx, connection);
			if(secsignid == null)
			{
				Logger.logTrace("No SecSign ID found with username '" + signerTitle + "'. Check external systems connected to the SecSign ID Server.");
				boolean userFound = false;

				if(session instanceof ExternalUserLinkRequest)
				{
					//Search in Azure AD for this user
					Logger.logTrace("Search for user '" + signerTitle + "' in Azure AD since the current user has logged in via Azure.");
					ExternalUserLinkRequest perm = (ExternalUserLinkRequest)session;
					if(perm.isMicrosoftOnline())
					{
						GraphApiClient graphClient = perm.getGraphClient();
						//check, if there is one user found
						try
						{
							String[] aadMailaddresses = graphClient.searchUserEmails(signerTitle);
							// A null result and an empty result both mean that no user was found.
							if(aadMailaddresses == null || aadMailaddresses.length < 1)
							{
								Logger.logTrace("Found no user for '" + signerTitle + "' in Azure AD.");
							}
							else
							{
								userFound = true;
							}
						}
						catch(SecSignerException | ParseException e)
						{
							throw new ServiceException("Cannot search for user with name '" + signerTitle + "'", e);
						}
					}
				}
				else
				{
					Logger.logTrace("No identity broker session. Cannot check Azure AD whether username '" + signerTitle + "' exists.");
				}
				//if not found in Azure AD, check LDAP if active
				if(!userFound)
				{
					ExtLdapDirService directoryDao = new ExtLdapDirService(ctx, getIdentityProvider());
					ExtLdapDir directory = session.getLdapDir();
					if(directory != null)
					{
						LdapConnector entry = directoryDao.getConnectorById(directory.getId(), getSessionOrgId(), true, connection);
						// The session's LDAP directory is used only if it is enabled for use case
						// 14 or 3.
						if(isOtpValid(entry.getLdapDir().getUseCases(), 14, connection) ||
								isOtpValid(entry.getLdapDir().getUseCases(), 3, connection))
						{
							//search in LDAP
							if(entry.userExists(signerTitle))
								userFound = true;
							else
								Logger.logTrace("Found no user for '" + signerTitle + "' in Active Directory/LDAP " + entry.getServerUrl() + ".");
						}
						else
							Logger.logTrace("Cannot check username in Active Directory/LDAP " + entry.getServerUrl() + " as the Active Directory/LDAP is not suitable for the usecases 'dashboard login' or 'signature portal search'.");
					}
					else if(permissionChecker.isLdapAvailable())
					{
						//Check the defaults for the organization
						final Set<LdapConnector> directories = directoryDao.getConnectorsForUseCases(
								new int[]{14, 3},
								getSessionOrgId(),
								connection);
						// Without a session directory, the organisation's connectors for the same
						// use cases are searched, and the search stops at the first match.
						if(CollectionUtils.isNotEmpty(directories))
						{
							for(LdapConnector entry : directories)
							{
								if(entry.userExists(signerTitle))
								{
									userFound = true;
									break;
								}
								else
									Logger.logTrace("Found no user for '" + signerTitle + "' in Active Directory/LDAP " + entry.getServerUrl() + ".");
							}
						}
						else
							Logger.logTrace("No external LDAP directory found. Cannot check LDAP directory whether username '" + signerTitle + "' exists.");
					}
				}
				// Remote users found this way are stored by lowercase user name; SecSign ID users
				// are stored by user id instead.
				if(!userFound)
					throw new SecResultException("Did not find a SecSign ID nor a remote user for user name '" + signerTitle + "'", 404, signerTitle);
				else
					s.setExtUserName(signerTitle.toLowerCase());
			}
			else
			{
				s.setUserIdId(secsignid.getUserIdId());
			}
		}
		else if(st.isRemoteUser() || st.isRemoteGroup())
		{
			//remote user or remote group:
			//create an internal usergroup signer with this group
			Long signerGroupId = getUserGroupId(signerTitle, true, ctx, connection);

			// An internal group is preferred; a generic external group mapping is only the
			// fallback.
			if(signerGroupId == null)
			{
				//no normal group found with this title. Try if there is a generic user group mapping
				//search for external signer group
				DirectoryUserGroup userGroup = findExternalUserGroup(signerTitle, ctx, connection);
				if(userGroup == null)
				{
					throw new SecResultException("Did not find a remote usergroup for usergroup name '" + signerTitle + "'", 404, signerTitle);
				}
				else
				{
					s.setExtUserGroup(signerTitle);
					s.setGenericUserGroupId(userGroup.getUserGroupId(connection));
				}
			}
			else
			{
				s.setUserGroupId(signerGroupId);
				final String contactEmailAddress = MapHelper.getString(signerInfo, new String[]{"contactemailaddress"});
				if(!StringUtil.isNullOrEmpty(contactEmailAddress))
					s.setContactEmailAddr(contactEmailAddress);
			}
		}
		else if(st.isUser())
		{
			s.setEmailAddress(signerTitle);
			// For external users the name must be a valid email address, with a DNS check if the
			// config asks for one.
			if(!EmailAddressValidator.isValidEmailAddress(signerTitle, conf.getBooleanSetting("dnscheck_email_address"), true))
			{
				throw new SecResultException("The given email address '" + signerTitle + "' for the external signer is not a valid email address.", 400, signerTitle);
			}
		}

		//set values
		s.setMobilePhoneNr(getPhoneNumber(signerInfo));
		if(!st.isUser())
		{
			// The user type keeps its name as email address; every other type takes the address
			// from the map.
			s.setEmailAddress(getEmailAddress(signerInfo));
		}
		if(rootInfo != null)
		{
			if(StringUtil.isNullOrEmpty(s.getMobilePhoneNr()))
			{
				s.setMobilePhoneNr(getPhoneNumber(rootInfo));
			}
			if(StringUtil.isNullOrEmpty(s.getEmailAddress()))
			{
				s.setEmailAddress(getEmailAddress(rootInfo));
			}
		}
		final Object firstname = signerInfo.get("firstname");
		if(firstname != null)
			s.setSignerFirstName(String.valueOf(firstname));
		final Object lastname = signerInfo.get("lastname");
		if(lastname != null)
			s.setSignerLastName(String.valueOf(lastname));
		final Object title = signerInfo.get("title");
		if(title != null)
			s.setSignerTitle(String.valueOf(title));

		return s;
	}

	/**
	 * @return true when one of the directory's use cases has the given use case type id; false
	 *         for a directory without use cases
	 */
	private static boolean isOtpValid(List<ExtLdapUseCase> useCases, int useCaseTypeId, Connection connection)
	{
		if(useCases != null)
		{
			for(ExtLdapUseCase useCase : useCases)
			{
				if(useCase.getLdapUseCaseTypeId() != null && useCase.getLdapUseCaseTypeId().intValue() == useCaseTypeId)
					return true;
			}
		}
		return false;
	}

	/**
	 * User, placeholder and delegated signers are skipped; only the other signer types are
	 * recorded through the manager DAO.
	 */
	protected void saveSigner(WflPfStepSigner s, Long workflowId, RequestContext ctx, Connection connection) throws SecSignerException, SQLException
	{
		final SignerType st = new SignerType(s);
		if(st.isUser() || st.isPlaceholder() || st.isDelegated())
			return;

		final WorkflPfManagerDao managerDao = new WorkflPfManagerDao(ctx, getIdentityProvider());
		managerDao.setSignerAsManager(s, workflowId, connection);
	}

	/**
	 * The same signer types are skipped here, so only the others become observers of the
	 * portfolio.
	 */
	protected void saveSignerForPortfolio(WflPfStepSigner s, Long portfolioId, RequestContext ctx, Connection connection) throws SecSignerException, SQLException
	{
		final SignerType st = new SignerType(s);
		if(st.isUser() || st.isPlaceholder() || st.isDelegated())
			return;

		final WorkflPfObserverDao observerDao = new WorkflPfObserverDao(ctx, getIdentityProvider());
		observerDao.setSignerAsObserver(s, portfolioId, connection);
	}

	/**
	 * Returns a map with portfolioid, docids and docinfo. An empty or null file list gives an
	 * empty map and no portfolio is created. A missing portfolio id creates a new portfolio.
	 */
	protected Map<String, Object> createDocumentsForPortfolio(Long workflowId,
		Long workflowPortfolioId,
		Long folderId,
		Long templateId,
		Long layeredDocId,
		List<DocumentContent> uploadedFiles,
		Map<String, String> docpatterns,
		RequestContext ctx,
		Connection connection) throws SecResultException, SecSignerException, SQLException
	{
		final Map<String, Object> map = new HashMap<>();
		if (CollectionUtils.isEmpty(uploadedFiles))
		{
			Logger.logTrace("Cannot create workflow documents and add to portfolio. File list is null.");
			return map;
		}

		final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), ctx, connection);
		if(conf.getBooleanSetting("decrypt_purview_pdfs"))
			decryptDocuments(uploadedFiles, ctx);

		final WorkflDocumentDao documentDao = new WorkflDocumentDao(ctx, getIdentityProvider());

		final List<Long> wrkflDocIds = new ArrayList<>(uploadedFiles.size());
		final List<Map<String, Object>> wrkflDocInfolost = new LinkedList<>();

		//map the documents names and their selected patterns
		final Map<String, String> calculatedDocumentPatterns;
		if(docpatterns != null)
		{
			// Patterns are checked before anything is created, so an invalid pattern fails without
			// leaving any documents behind.
			validateDocumentPatterns(docpatterns, uploadedFiles, ctx, connection);
			calculatedDocumentPatterns = docpatterns;
		}
		else
		{
			calculatedDocumentPatterns = Collections.emptyMap();
		}

		WorkflPortfolio portfolio = null;

		if(workflowPortfolioId == null)
		{
			portfolio = createPortfolio(defaultWorkflowName(null, ctx, connection), folderId, templateId, getSessionUserIdId(), getSessionOrgId(), ctx, connection);
			workflowPortfolioId = portfolio.getId();
		}
		else
			portfolio = getPortfolio(workflowPortfolioId, ctx, connection);

		//check that the user has access to the data and uploading documents to the portfolio
		checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument", false, true, ctx, connection);

		// This starts as the org setting, but when a workflow is given, the workflow flag replaces
		// it in both directions.
		boolean pdfOnly = conf.getBooleanSetting("enforcepdfonly");

		if(workflowId != null)
		{
			final Workflow workflow = getWorkflow(workflowId, ctx, connection);

			final long numDocsAlreadyInPF = documentDao.countByPortfolio(workflowPortfolioId, connection);
			final long numDocsUploaded = uploadedFiles.size();

			long maxNumOfDocs = 0;
			long minNumOfDocs = 0;

			final long numOfDocsAfterUpload = numDocsUploaded + numDocsAlreadyInPF;

			if (workflow.getMinNumOfDocs() != null)
				minNumOfDocs = workflow.getMinNumOfDocs().intValue();

			if(workflow.getMaxNumOfDocs() != null)
			{
				maxNumOfDocs = workflow.getMaxNumOfDocs().intValue();
				// A maximum of 0 disables the limit. For example, max 5 with 3 stored and 3
				// uploaded gives 6 and is rejected. The minimum is read but never enforced here.
				if (maxNumOfDocs > 0 && maxNumOfDocs < numOfDocsAfterUpload)
				{
					throw new SecResultException("Cannot process uploaded documents. To many documents uploaded or already in the portfolio. Max " + maxNumOfDocs + " documents allowed.", 400);
				}
			}

			pdfOnly = workflow.getPdfOnly();
		}

		final List<DocumentContent> initial = new ArrayList<>();
		// A LinkedHashMap keeps upload order, so document indexes follow the order of the uploaded
		// files.
		final Map<String, LinkedList<Pair<DocumentContent, DocumentContent>>> documents = new LinkedHashMap<>();

		//Pass 1:
		//Group all documents with the same name together and collect the .p7s and DER signature files to be processed in pass 2
		for(DocumentContent file : uploadedFiles)
		{
			// Files detected as PKCS#7 by name or as DER by content are treated as signatures and
			// paired in the second pass.
			if(EnvPathUtils.isPkcs7File(file.getName()) || StringUtil.isDerSequence(file.getContent()))
			{
				initial.add(file);
			}
			else
			{
				documents.computeIfAbsent(file.getName(), k -> new LinkedList<>())
					.add(Pair.of(file, null));
			}
		}

		//Pass 2:
		//attach each signature to the document with the same name without extension
		if(!initial.isEmpty())
		{
			for(DocumentContent signature : initial)
			{
				// A signature named "a.pdf.p7s" pairs with the document "a.pdf".
				final String signatureFileNameWithoutExtension = EnvPathUtils.stripExtension(signature.getName());

				final LinkedList<Pair<DocumentContent, DocumentContent>> pairs = documents.get(signatureFileNameWithoutExtension);

				// if we don't have a matching document, the signature is added on its own
				if(pairs != null && !pairs.isEmpty())
				{
					// With a single document of that name, the signature is attached without
					// checking that it verifies.
					if(pairs.size() == 1)
					{
						pairs.getFirst().setValue(signature);
					}
					else
					{
						// With several documents of the same name, the signature goes to the first
						// one it verifies against. If none matches, it is stored on its own under
						// its own name.
						try
						{
	                        boolean found = false;
							final SignatureContainer sig = SignedDocumentFactory.open(signature.getContent());
							for(final Pair<DocumentContent, DocumentContent> pair : pairs)
							{
								// the pair should always have a document. we check anyway.
								if(pair.getKey() != null && sig.verifyDetached(0, pair.getKey().getContent(), new Date(), false, new ArrayList<CertEntry>()))
								{
									pair.setValue(signature);
                                    //the signature belongs to this document, stop searching
                                    found = true;
									break;
								}
							}

                            if(!found)
                            {
                                documents.computeIfAbsent(signature.getName(), k -> new LinkedList<>())
                                    .add(Pair.of(null, signature));
                            }
						}
						catch(Exception e)
						{
							Logger.logException(e);
							// If opening or verifying fails, the signature is added as a
							// standalone entry to the same name group.
							pairs.add(Pair.of(null, signature));
						}
					}
				}
				else
				{
				    documents.computeIfAbsent(signature.getName(), k -> new LinkedList<>())
				    	.add(Pair.of(null, signature));
				}
			}
		}

		//final Pass: Create documents from pairs
		final List<Pair<DocumentContent, DocumentContent>> finalLoop = documents.values().stream()
			.flatMap(Collection::stream)
			.collect(Collectors.toList());

        //counter for the document index in the portfolio
		int docIndex = 0;

		for(final Pair<DocumentContent, DocumentContent> tuple : finalLoop)
		{
			final DocumentContent os = tuple.getKey();
			final DocumentContent sig = tuple.getValue();

			//case: neither the document nor the signature is set
			if(os == null && sig == null)
			{
				Logger.logTrace("Found a tupel in uploaded document where neither the document is set nor the signature.");
				continue;
			}

            final WorkflDocument document;

			if(os == null && sig != null)
			{
				//the tuple has a p7s or DER signature file with no matching document
				Logger.logTrace(verifySignature(null, sig.getContent(), false, ctx, connection).toString());

				// os is null here, so a document is created from the signature alone.
				document = createTemplateDocument(workflowPortfolioId, layeredDocId, os, sig, docIndex, ctx, connection);

				//collect the document information and the document id
				wrkflDocInfolost.add(toMap(document));
				wrkflDocIds.add(document.getId());

				//increase the document index
				docIndex++;
			}
			else
			{
				//case where there is no signature
				if(sig == null)
				{
					//get the filename and extension of the current document
					final String filename = os.getName();
					// A name without a dot yields the whole name as the extension, because
					// lastIndexOf returns -1.
					final String fileExt = filename.substring(filename.lastIndexOf('.') + 1);

					//get all convertible extensions
					final String[] convertibleExtensions = ctx.getSettings().getLibreOfficeFileTypesToConvert();
					boolean autoConvertForExt = false;
					for (final String extension : convertibleExtensions)
					{
						if(extension.equalsIgnoreCase(fileExt))
						{
							autoConvertForExt = true;
							break;
						}
					}

					final boolean autoConvertEnabled;
					final boolean convertDocuments;

					autoConvertEnabled = ctx.getSettings().getLibreOfficeLocation() != null;
					convertDocuments = conf.getBooleanSetting("convert_documents");

					//convert the document to pdf if conversion is enabled and the file extension is convertible
					if (autoConvertEnabled && convertDocuments && autoConvertForExt)
					{
						final DocumentConverter converter = new DocumentConverterImpl(ctx);
						final String sourceFileNameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));
						final byte[] targetDocument = converter.convert(os.getContent(), fileExt, "pdf");

						os.setContent(targetDocument);
						os.setName(sourceFileNameWithoutExtension + ".pdf");
					}
				}

				//if only pdf documents are allowed, check the header of the document
				if (pdfOnly)
				{
					final boolean hasValidHeader = os.hasValidHeader();
					if (!hasValidHeader)
					{
						throw new SecResultException("Cannot process uploaded documents. Only pdf documents are allowed.",400, Collections.singletonMap(os.getName(),os.getName()),null,null);
					}
				}

				//get and check the chosen docpattern
				final String selectedpattern = calculatedDocumentPatterns.get(os.getName());
				if(selectedpattern != null)
				{
					// A matching pattern replaces layeredDocId for this file and for all later
					// files too, since the parameter itself is reassigned.
					layeredDocId = new WorkflDocPatternDao(ctx, getIdentityProvider()).findPattern(selectedpattern, getSessionOrgId(), connection).getId();
				}

				document = createTemplateDocument(workflowPortfolioId, layeredDocId, os, sig, docIndex, ctx, connection);

				//collect the document information and the document id
				wrkflDocInfolost.add(toMap(document));
				wrkflDocIds.add(document.getId());

				//increase the document index
				docIndex++;
			}

			// Uploads into a completed portfolio are recorded as an access event with the document
			// hash.
			if (WorkflPortfolioJob.isCompletedState(portfolio))
			{
				final WorkflPfStep portfolioStep = getPortfolioStep(portfolio.getWorkflPfStepId(), ctx, connection);
				// os is null for a signature-only entry, so this line throws when the portfolio is
				// completed.
				final String docName = os.getName();
				final Sha256Digest digest = ctx.getDocumentHasher().hashDocument(document);
				final String docHash = HexUtil.toHex(digest.doFinal());
				final String docHashAlgo = digest.getDigestName();
				final DocAccessEvent docAccessEvent = new DocAccessEvent(docName, docHash, docHashAlgo);
				ctx.getHistoryService().recordHistoryWithAction(portfolio, portfolioStep, docAccessEvent, WorkflowTask.create(35), null);
			}
		}

		map.put("portfolioid", workflowPortfolioId);
		map.put("docids", wrkflDocIds);
		map.put("docinfo", wrkflDocInfolost);
		return map;
	}

	/*
 * <p>Processing of signature and related files.</p>
 */

	protected SignatureDataHolder createSignatures(List<DocumentSigningContext> docContexts, Long remoteSigProvId, Long sigCertUserId, boolean useSeal, boolean generateTimestamp, SignatureFormat sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SecResultException, SQLException {
		return remoteSigProvId != null ? createExternalSignatures(docContexts, remoteSigProvId, sigFormat, p_oContext, p_oConn) : createInternalSignatures(docContexts, sigCertUserId, useSeal, generateTimestamp, sigFormat, p_oContext, p_oConn);
	}

	private final SignatureDataHolder createInternalSignatures(List<DocumentSigningContext> docContexts, Long sigCertUserId, boolean useSeal, boolean generateTimestamp, SignatureFormat sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SecResultException, SQLException {
		if (CollectionUtils.isEmpty(docContexts)) {
			Logger.logTrace("Cannot sign documents internally. No workflow documents available.");
			return SignatureDataHolder.getInstance();
		}
		final List<WorkflDocument> wflDocs = toWorkflDocuments(docContexts, getSessionOrgId());
		Logger.logInfo("Create internal signatures with digital seal for " + docContexts.size() + " documents and total size of " + formatTotalSize(wflDocs) + ".");
		Logger.logVerbose("Given sigCertUserIdId: " + sigCertUserId);

		final List<DocumentSig> docSigs = buildDocumentSigs(docContexts, sigFormat);

		final ReqSign signRequest = buildSignRequest(sigCertUserId, useSeal, generateTimestamp, docSigs);
		
		final SecSignatureService signService = new SecSignatureService(p_oContext, getIdentityProvider());
		final SignatureResponse sigResp = signService.signDocuments(signRequest, getSessionOrgId(), p_oConn);
		Logger.logTrace("Workflow protocol and documents signature creation result: SecPKIStatus=" + sigResp.getStatusCode());
		checkSignatureResponse(sigResp);
		DocumentSig[] outgoingSignatures = sigResp.getSignatures();

		// The verification request carries only the signature bytes of each created signature, not
		// the document content.
		DocumentSig[] prepVerSigsReq = new DocumentSig[outgoingSignatures.length];
		for (int i = 0; i < outgoingSignatures.length; i++) {
			prepVerSigsReq[i] = new DocumentSig();
			prepVerSigsReq[i].setSignature(outgoingSignatures[i].getSignature());
		}
		final DocumentSigCheckResult[] verifyResponses = verifyCreatedSignatures(prepVerSigsReq, signService, p_oConn);
		// The verification results are read by document index. The service must return at least
		// one result per created signature, in the same order as the request.
		outgoingSignatures = applyAugmentedSignatures(wflDocs, outgoingSignatures, verifyResponses);

		return buildSignatureData(wflDocs, docSigs, outgoingSignatures, sigFormat, p_oContext, p_oConn);
	}

	/**
	 * Contexts without a portfolio skip the organization check. A portfolio from another
	 * organization aborts the whole list before anything is signed.
	 */
	private static List<WorkflDocument> toWorkflDocuments(List<DocumentSigningContext> docContexts, Long orgId) throws SecResultException{
		final List<WorkflDocument>   wflDocs = new ArrayList<>();
		for (DocumentSigningContext context : docContexts) {
			if (context.getPortfolio() != null && !(orgId != null && orgId.equals(context.getPortfolio().getOrgId()))) {
				throw new SecResultException("Cannot sign workflow documents of portfolio. The portfolio belongs to a different org.");
			}
			wflDocs.add(context.getDocument());
		}
		return wflDocs;
	}

	private final SignatureDataHolder createExternalSignatures(List<DocumentSigningContext> docContexts, Long remoteSigProvId, SignatureFormat sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SecResultException, SQLException {
		// Sign documents and protocols
		if (CollectionUtils.isEmpty(docContexts)) {
			Logger.logTrace("Cannot sign documents externally. No workflow documents available.");
			return SignatureDataHolder.getInstance();
		}
		Logger.logVerbose("Given remoteSigProvId: " + remoteSigProvId);
		// The remote provider ID is checked only after the empty-list return, so an empty list
		// never raises this error.
		if (null == remoteSigProvId) {
			throw new SecResultException("A remote signature provider has not been configured to sign workflow documents and protocols.", 500);
		}
		final List<WorkflDocument> wflDocs = toWorkflDocuments(docContexts, getSessionOrgId());
		Logger.logInfo("Create external signatures with digital seal for " + wflDocs.size() + " documents and total size of " + formatTotalSize(wflDocs) + ".");
		final Pair<List<SignableDocument>, List<PdfDocument>> prep = prepareExternalSealing(docContexts, remoteSigProvId, p_oContext, sigFormat, p_oConn);
		Boolean realSealing = Boolean.TRUE;
		RemoteSigner wflAutomation = new RemoteSigner();
		List<byte[]> sealSignatures = wflAutomation.signHashesRemotely(prep.getKey(), remoteSigProvId, getSessionOrgId(), realSealing, p_oConn);
		// prepareExternalSealing skips documents that have neither signed nor original bytes, so
		// fewer hashes than documents may be sent. A count mismatch is rejected here before any
		// index-based pairing below.
		if (wflDocs.size() != sealSignatures.size()) {
			throw new SecSignerException("The sealing processs has returned " + sealSignatures.size() + " signatures whereas the documents list has " + wflDocs.size() + " entries.");
		}
		CertificateChainValidator chainValidator = createChainValidator(p_oContext, p_oConn);
		final List<PdfDocument> preparedPdfs = prep.getValue();
		
		// verify signatures just after having obtained them
		final List<DocumentSig> docSigs = buildDocumentSigs(docContexts, sigFormat);
		byte[] sealedPdf;
		// All four lists (wflDocs, preparedPdfs, sealSignatures, docSigs) are paired by index.
		// This only holds because the size check above rules out skipped entries.
		for (int i = 0; i < wflDocs.size(); i++) {
			// Only PAdES passes the prepared PDF, so the signature goes into its reserved gap.
			// Other formats keep the raw signature as a detached result. Under PAdES, a non-PDF
			// document still has a null entry and is handled as detached.
			sealedPdf = embedSealSignature(sigFormat == SignatureFormat.PADES ? preparedPdfs.get(i) : null,
					sealSignatures.get(i), docSigs.get(i));
			// Each seal is checked right after embedding, before any history entry is stored. The
			// first invalid seal aborts the whole batch.
			verifySealSignature(preparedPdfs.get(i), sealedPdf, sealSignatures.get(i), chainValidator, docContexts.get(i).getDocument());
		}

		List<RemoteSigHstry> historyEntries = new ArrayList<RemoteSigHstry>();
		for (DocumentSigningContext context : docContexts) {
			historyEntries.add(createRemoteSigHistory(context.getPortfolio(), context.getStepId(), wflAutomation, context.getDocument().getDocumentData(), context.getDocument().getDocumentName(), sigFormat, p_oContext, p_oConn));
		}
		storeRemoteSigHistory(historyEntries, p_oContext, p_oConn);
		
		// docSigs is passed as the signature data because embedSealSignature wrote the sealed
		// bytes and format type into these same objects.
		return buildSignatureData(wflDocs, docSigs, docSigs.toArray(new DocumentSig[0]), sigFormat, p_oContext, p_oConn);
	}

	/**
	 * Builds the result in input order. hashes receives the signature bytes for every format. Only
	 * PAdES fills the PDF list and only detached CAdES fills the prepared documents. The
	 * timestamps list is filled with the document bytes from docSigs.
	 */
	private final SignatureDataHolder buildSignatureData(List<WorkflDocument> docContexts, List<DocumentSig> docSigs, DocumentSig[] sigData, SignatureFormat sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecResultException, SQLException {
		try {
			SignatureDataHolder holder = new SignatureDataHolder();
			holder.setRevisionDocs(createRevisionDocs(docContexts, docSigs, p_oContext, p_oConn));
			final List<DocumentContent> preparedDocs = new ArrayList<>();
			final List<PdfDocument> pdfDocs = new ArrayList<>();
			final List<byte[]> hashes = new ArrayList<>();
			// i only advances alongside sigData and is used to look up the document name for
			// detached CAdES. This requires sigData and docContexts to be in the same order.
			int i = 0;
			for (DocumentSig docSig : sigData) {
				if (sigFormat == SignatureFormat.PADES) {
					PdfDocument pdf = new PdfDocument(docSig.getSignature());
					pdfDocs.add(pdf);
					pdf.setFileName(docSig.getDescription());
				} 
				if (sigFormat == SignatureFormat.CADES_DETACHED) {
					String docName = docContexts.get(i).getDocumentName();
					// The detached signature file name is the document name plus the first
					// configured file suffix.
					final String fileName = docName + p_oContext.getSettings().getFileSignaturePkcs7Suffix(0);
					preparedDocs.add(new DocumentContent(docSig.getSignature(), fileName));
				}
				hashes.add(docSig.getSignature());
				++i;
			}
			holder.setPreparedDocuments(preparedDocs);
			holder.setSignatures(pdfDocs);
			holder.setHashes(hashes);
			final List<byte[]> docs = new ArrayList<>();
			for (DocumentSig docSig : docSigs) {
				docs.add(docSig.getDocument());
			}
			holder.setTimestamps(docs);
			return holder;
		} catch (ParseException | PdfException e) {
			Logger.logException(e);
			throw new SecResultException("Error while creating pdf list from document sig list", e);
		}
	}

	/**
	 * Each signature whose verification returned an augmented form has its bytes replaced in
	 * place. A null augmented signature keeps the original and only logs a warning. The array is
	 * indexed by document count, so it must have at least wflDocs.size() entries.
	 */
	private static DocumentSig[] applyAugmentedSignatures(List<WorkflDocument> docContexts, DocumentSig[] outgoingSignatures, DocumentSigCheckResult[] verifyResponses) {
		for (int i = 0; i < docContexts.size(); i++) {
			byte[] augSig = verifyResponses[i].getAugmentedSignature();
			if (augSig == null) {
				Logger.logWarning("No augmented signature for the just created signature available. Hence the signature may not be in long term validation format.");
			} else {
				Logger.logVerbose("Replacing the just created signature of " + outgoingSignatures[i].getSignature().length + " bytes with the augmented signature of " + augSig.length + " bytes.");
				outgoingSignatures[i].setSignature(augSig);
			}
		}
		return outgoingSignatures;
	}

	/**
	 * Rejects a null signature for any document. Without a prepared PDF, the raw signature becomes
	 * the result with format type 0. Otherwise it is inserted into the PDF and the document's
	 * bytes become the result with format type 3. These are the same two values buildDocumentSigs
	 * uses for non-PDF and PDF.
	 */
	private static byte[] embedSealSignature(PdfDocument preparedPdf, byte[] sealSignature, DocumentSig docSig) throws SecResultException {
		if (sealSignature == null) {
			throw internalError("Signature is null. Did not sign the document '" + docSig.getDescription());
		}
		final byte[] sealedPdf;
		if (preparedPdf == null) {
			sealedPdf = sealSignature;
			docSig.setSignature(sealedPdf);
			docSig.setSignatureFormatType(0);
			return sealSignature;
		} else {
			try {
				((PdfDocumentBase)preparedPdf).insertSignature(sealSignature);
				preparedPdf.setFileName(docSig.getDescription());
				sealedPdf = preparedPdf.getDocumentBytes();
				docSig.setSignature(sealedPdf);
				docSig.setSignatureFormatType(3);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecResultException("Could not set the signature into prepared gap: " + e.getMessage(), 500, e);
			}
			return sealedPdf;								
		}
	}

	/**
	 * A sealed PDF is checked through its signature at index 0 against the given chain validator.
	 * A detached seal is checked against the original document bytes. Exceptions and a false
	 * result both end as SecSignerException.
	 */
	private static void verifySealSignature(PdfDocument preparedPdf, byte[] sealedPdf, byte[] sealSignature, CertificateChainValidator chainValidator, WorkflDocument wflDoc) throws SecSignerException {
		boolean valid;
		try {
			if (preparedPdf != null) {
				valid = new SignablePdf(sealedPdf).verifySignature(0, null, chainValidator, false, false, null);
			} else {
				valid = DetachedSignatureVerifier.verify(wflDoc.getDocumentData(), sealSignature);
			}
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Sealing validation failed: " + e.getMessage());
		}
		if (!valid) {
			throw new SecSignerException("Signature check failed for the seal of the document '" + wflDoc.getDocumentName() + "'.");
		}
	}

	/**
	 * The request sets algorithm suitability and the non-repudiation flag to false and verifyAll
	 * to true. An empty result array is treated as a server error.
	 */
	private final DocumentSigCheckResult[] verifyCreatedSignatures(DocumentSig[] prepVerSigReqs, SecSignatureService p_oSignatureSrv,
			Connection p_oConn) throws SecResultException {
		DocumentSigCheckResult[] verifyResponses;
		ReqVerifySignature oReqVerifySig = new ReqVerifySignature();
		oReqVerifySig.setDocumentSig(prepVerSigReqs);
		oReqVerifySig.setEnforceAlgSuitability(false);
		oReqVerifySig.setRequireNonRepudiationFlag(false);
		oReqVerifySig.setVerifyAll(true);
		ResVerifySignature oResVeifySig;
		try {
			oResVeifySig = p_oSignatureSrv.verifyDocumentSignatures(oReqVerifySig, getSessionOrgId(), false, p_oConn);
		} catch (Exception e) {
			throw new SecResultException("Could not verify the created signature: " + e.getMessage(), 500, e);
		}
		Logger.logTrace("Verification result of the created signatures: SecPKIStatus=" + oResVeifySig.getStatusCode());
		verifyResponses = oResVeifySig.getDocumentSigCheckResult();
		if (ArrayUtils.isEmpty(verifyResponses)) {
			throw new SecResultException("Verifying the created signatures doesn't return any results for signature verification.",
					500);
		}
		return verifyResponses;
	}

	/**
	 * The user ID is narrowed with intValue, so an ID outside the int range would wrap. The seal
	 * flag is only set when true, otherwise it stays at the request default.
	 */
	private static ReqSign buildSignRequest(Long sigCertUserIdId, boolean useSeal, boolean generateTimestamp, List<DocumentSig> docSigs) {
		ReqSign oReqSign = new ReqSign();
		oReqSign.setWaitForCardAndPin(false);
		if (sigCertUserIdId != null) {
			oReqSign.setUserId(sigCertUserIdId.intValue());
		}
		if(useSeal) {
			oReqSign.setUseSeal(Boolean.TRUE);
		}
		DocumentSig[] dataHashes;
		dataHashes = docSigs.toArray(new DocumentSig[0]);
		oReqSign.setDocumentSig(dataHashes);
		oReqSign.setGenerateTimestamp(generateTimestamp);
		return oReqSign;
	}

	/**
	 * <p>Documents are going to be signed externally by a remote signature provider.</p>
	 * @return the hash requests to be sealed and the prepared PDFs (null entries for non-PDF documents)
	 */
	private final Pair<List<SignableDocument>, List<PdfDocument>> prepareExternalSealing(List<DocumentSigningContext> docContexts, Long remoteSigProvId, RequestContext p_oContext, SignatureFormat sigFormat, Connection p_oConn) throws SecSignerException, SQLException, SecResultException {
		Logger.logInfo("Use remote signature provider with ID '" + remoteSigProvId + "' for external signing of documents and protocols.");
		final PDFAnnotationDataItem sealPDFAnn = new PDFAnnotationDataItem();
		sealPDFAnn.setPdfDisplayAnnotation(false);// Set each seal to default not visible
		final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), p_oContext, p_oConn);
		final int pdfSignatureLen = conf.getSignaturePdfEstSigByteLen();
		final Date now = new Date();
		final List<PdfDocument> preparedPdfs = new ArrayList<>(docContexts.size());
		final List<SignableDocument> externalSignRequests = new ArrayList<>(docContexts.size());
		for (DocumentSigningContext context : docContexts) {
			WorkflDocument wflDoc = context.getDocument();
			byte[] toBeSealedBytes;
			if (wflDoc.getSignature() == null && wflDoc.getDocumentData() == null) {
				Logger.logError("The workflow document in revision info does not contain a signature nor a document. Will skip this document " + wflDoc.getDocumentName());
				continue;
			}
			
			byte[] signedDoc = wflDoc.getSignature();
			byte[] docBytes = StringUtil.isPdf(signedDoc) ? signedDoc : wflDoc.getDocumentData();

			boolean hasPermissions = shouldSetFormsReadOnly(context, conf, p_oConn, p_oContext);

			if (sigFormat == SignatureFormat.PADES && StringUtil.isPdf(docBytes)) {
				try {
					PdfDocument pdfDoc = new PdfDocument(docBytes);
					FormFieldDataItem[] formfields = getDocumentFormFields(wflDoc, p_oContext, p_oConn);
					PDFAnnotationDataItem[] pdfAnns;
					// Documents without their own annotations get the shared invisible seal
					// annotation.
					if (CollectionUtils.isEmpty(context.getAnnotations())) {
						pdfAnns = new PDFAnnotationDataItem[] {sealPDFAnn};
					} else {
						pdfAnns = context.getAnnotations().toArray(new PDFAnnotationDataItem[0]);
					}
					// For a PDF, only the byte range returned by signDocument is hashed, with a
					// gap of the configured estimated signature length reserved. For other
					// documents, the whole document is hashed.
					toBeSealedBytes = pdfDoc.signDocument(pdfSignatureLen, now, pdfAnns, formfields, hasPermissions);
					preparedPdfs.add(pdfDoc);
				} catch (Exception e) {
					throw new SecSignerException("Could not get the parts to be signed with a seal from the PDF: " + e.getMessage(),
							e);
				}
			} else {
				toBeSealedBytes = docBytes;
				// A null entry keeps this list index-aligned with the hash requests.
				preparedPdfs.add(null);
			}

			final Sha256Digest hashBuilder = new Sha256Digest();
			hashBuilder.update(toBeSealedBytes);
			final SignableDocument databaseDocument = new DatabaseDocument(hashBuilder.doFinal(), p_oConn);
			databaseDocument.setReason(wflDoc.getDocumentName());
			// The template is selected from the document bytes, not from the prepared PDF.
			databaseDocument.setIssuer(SignatureProfiles.selectTemplate(docBytes, sigFormat, true, true, false));
			externalSignRequests.add(databaseDocument);
		}
		return Pair.of(externalSignRequests, preparedPdfs);
	}

	/**
	 * Read Permissions for forms and decide if they should be set to readOnly.
	 * @param context (RevisionInfo) of the Docoment to be checked.
	 * @param conf (WorkflowConf) of the portfolio.
	 * @param connection (Connection)
	 * @return (boolean) true if forms should be set to readOnly.
	 * @throws SQLException on database errors
	 * @throws SecResultException if only one of portfolio and step ID is set
	 */
	private final boolean shouldSetFormsReadOnly(@NotNull DocumentSigningContext context, @NotNull WorkflowConf conf,
			Connection connection, RequestContext p_oContext) throws SQLException, SecResultException, SecSignerException {
		Objects.requireNonNull(context, "RevisionInfo must not be null.");
		Objects.requireNonNull(conf, "Workflow Config must noch be null.");

		if (context.getPortfolio() == null && context.getStepId() == null) {
			return p_oContext.getLicence().isFormsEnabled() && conf.getAllowSecSignerCert();
		} else if (context.getPortfolio() != null && context.getStepId() != null) {
			return p_oContext.getLicence().isFormsEnabled() && conf.getAllowSecSignerCert() &&
					findPortfolioStep(context.getPortfolio(), context.getStepId(), p_oContext, connection) != null;
		} else {
			throw new SecResultException(
					"Portfolio or StepID must be set in RevisionInfo to check if forms should be set to readOnly.");
		}
	}

	/**
	 * The signed document is used when it is a PDF, with its description. Otherwise the original
	 * document and its name are used, with format type 3 only if that original is a PDF. Detached
	 * CAdES always forces type 0 and clears the annotations after they were set above.
	 */
	private static List<DocumentSig> buildDocumentSigs(List<DocumentSigningContext> docContexts, SignatureFormat sigFormat) {
		final List<DocumentSig> docSigs = new ArrayList<>();
		final PDFAnnotationDataItem sealPDFAnn = new PDFAnnotationDataItem();
		sealPDFAnn.setPdfDisplayAnnotation(false);// Set each seal to default not visible
		for (DocumentSigningContext context : docContexts) {
			WorkflDocument wflDoc = context.getDocument();
			final byte[] docBytes;
			final String desc;
			int sigFormatType;
					
			if (!StringUtil.isPdf(wflDoc.getSignature())) {
				docBytes = wflDoc.getDocumentData();
				desc = wflDoc.getDocumentName();
				sigFormatType = StringUtil.isPdf(docBytes) ? 3 : 0;
			} else {
				docBytes = wflDoc.getSignature();
				desc = wflDoc.getDescription();
				sigFormatType = 3;
			}
			
			if (sigFormat == SignatureFormat.CADES_DETACHED) {
				sigFormatType = 0;
			}

			final DocumentSig docSig = new DocumentSig();
			docSig.setDocument(docBytes);
			docSig.setSignatureFormatType(sigFormatType);
			docSig.setDescription(desc);
			if (CollectionUtils.isEmpty(context.getAnnotations())) {
				docSig.setPDFAnnotations(new PDFAnnotationDataItem[] { sealPDFAnn });
			} else {
				docSig.setPDFAnnotations(context.getAnnotations().toArray(new PDFAnnotationDataItem[0]));
			}

			if (sigFormat == SignatureFormat.CADES_DETACHED) {
				docSig.setPDFAnnotations(null);
			}

			docSigs.add(docSig);
		}
		return docSigs;
	}

	final private CertificateChainValidator createChainValidator(RequestContext p_oContext, Connection p_oConn) throws SecSignerException {
		try {
			return p_oContext.getCertificateValidator(p_oConn).getChainValidator(getSessionOrgId(), p_oConn);
		} catch (Exception e) {
			throw new SecSignerException("Cannot get a certificate chain validator to validate the workflow seal signer's certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * History entries are handed to filterVisibleFields on the manager. Business and signer errors
	 * are rethrown with status 500.
	 */
	private final void storeRemoteSigHistory(List<RemoteSigHstry> historyEntries, RequestContext p_oContext, Connection p_oConn) throws SecResultException, SQLException {
		final RemoteSigHstryManager manager = new RemoteSigHstryManager(p_oContext, getIdentityProvider());
		try {
			manager.filterVisibleFields(historyEntries, getSessionOrgId(), p_oConn);
		} catch (BoException | SecSignerException e) {
			Logger.logException(e);
			throw new SecResultException("Cannot store remote signature history entries from sealing in database: " + e.getMessage(),
					500, e);
		}
	}

	final private RemoteSigHstry createRemoteSigHistory(WorkflPortfolio portfolio, Long digCertId,
			RemoteSigner wflAutomation, byte[] hash, String docName, SignatureFormat sigFormat,
			RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SQLException {
		final InetAddress oClientAddress = getClientAddress();
		// The external user's email address is used only when the session is an ExternalSession,
		// and only if the loaded entry has no browser user agent yet.
		String externUserEmailAddr = session instanceof ExternalSession ? ((ExternalSession) session).getEmailAddress() : null;

		final RemoteSigHstryManager manager = new RemoteSigHstryManager(p_oContext, getIdentityProvider());
		final RemoteSigHstry historyEntry = manager.loadWithOwner(getSessionUserIdId(), p_oConn);

		if (historyEntry.getBrowserUserAgent() == null) {
			historyEntry.setBrowserUserAgent(externUserEmailAddr);
		}
		historyEntry.setOrgId(getSessionOrgId());
		historyEntry.setRemoteSignProcId(wflAutomation.getProcessId());
		historyEntry.setRemSigActionTypeId((Long) null);
		historyEntry.setRemSigProvTypeId(wflAutomation.getSigProvider().getRemSigProvTypeId());
		historyEntry.setSignatureDate(new Date());
		// A missing client address stores null.
		historyEntry.setLastName(oClientAddress == null ? null : oClientAddress.getHostAddress());
		historyEntry.setEmailAddress(getSignerProfile().getEmailAddress());
		historyEntry.setSequenceNumber(Integer.valueOf(17));
		if (portfolio != null) {
			historyEntry.setPortfolioId(portfolio.getId());
		}
		if (digCertId != null) {
			historyEntry.setWflActionTypeId(digCertId);
		}
		historyEntry.setDocumentName(SignatureProfiles.selectTemplate(hash, sigFormat, true, true, false));
		historyEntry.setFirstName(docName);

		return historyEntry;
	}

	/**
	 * An external signer's profile is built from the signer of the session; a logged-in user gets
	 * the stored identity profile of the session user.
	 */
	protected IdProfile getSignerProfile() throws SecSignerException {
		if (session instanceof ExternalSession) {
			return IdProfileDao.fromWorkflowStepSigner(((ExternalSession) session).getSigner());
		}
		try {
			return getIdProfile(session.getUserIdentity(), true, RequestContext.getInstance(), null);
		} catch (ConfigException | SecResultException e) {
			throw new SecSignerException("Cannot read the identity profile of the session user: " + e.getMessage(), e);
		}
	}

	/**
	 * Loads the remote signature provider whose ID is given in the request values.
	 * @param requestValues Map (requestValues)
	 * @return the remote signature provider
	 * @throws SQLException if there is a problem accessing the database
	 * @throws SecResultException if no provider ID was given or the remote signature provider was not found
	 */
	protected RemoteSigProv getRemoteSigProv(Map<String, Object> requestValues, RequestContext p_oContext, Connection p_oConn) throws SQLException, SecSignerException, SecResultException {
		Long remoteSigProviderId;
		// Either of the two request keys may carry the provider ID.
		remoteSigProviderId = MapHelper.getLong(requestValues, "remotesigprovid", "remsigproviderid");
		final RemoteSigProv remoteSigProvider;
		if(remoteSigProviderId == null) {
			throw new SecResultException("No remote signature provider specified in request data.", 400);
		}
		final RemoteSigProvManager manager = new RemoteSigProvManager(p_oContext, getIdentityProvider());
		remoteSigProvider =	manager.getProvider(remoteSigProviderId, true, getSessionOrgId(), p_oConn); 

		// A missing provider or one outside the organization ends with the same error.
		if (remoteSigProvider == null) {
			throw new SecResultException("Cannot start identity verification process. No remote signature provider specified.");
		}

		return remoteSigProvider;
	}

	/**
	 * Pairs documents and document signatures by index, so docSigs needs at least as many entries
	 * as docContexts.
	 */
	private final List<WorkflRevsnDoc> createRevisionDocs(List<WorkflDocument> docContexts, List<DocumentSig> docSigs, RequestContext p_oContext, Connection p_oConn) throws SQLException, SecResultException {
		List<WorkflRevsnDoc> revisionDocs = new ArrayList<>();
		// Build revision docs by both lists in parallel
		for (int i=0; i < docContexts.size(); i++) {
			DocumentSig docSig = docSigs.get(i);
			WorkflDocument wflDoc = docContexts.get(i);
			WorkflRevsnDoc revDoc = createRevisionDoc(wflDoc, docSig.getDescription(), docSig.getSignatureFormatType(), p_oContext, p_oConn);
			revisionDocs.add(revDoc);
		}
		return revisionDocs;
	}

	private final WorkflRevsnDoc createRevisionDoc(WorkflDocument wflDoc, String fileName, int sigFormatType, RequestContext p_oContext, Connection p_oConn) throws SQLException, SecResultException {
		WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
		revisionDoc.setTimestamp(new Date());
		revisionDoc.setExternEmailAddr(fileName);
		revisionDoc.setDocumentName(fileName);
		revisionDoc.setNote(getSignedFileName(fileName, sigFormatType));
		revisionDoc.setPortfolioId(wflDoc.getDocumentName());
		revisionDoc.setWorkflowDocIndex(wflDoc.getWorkflowDocIndex());
		revisionDoc.setDocStoredFileName(wflDoc.getCode());
		revisionDoc.setToBeVerified(Boolean.FALSE);
		// The portfolio values override those set above only when the portfolio can be loaded.
		if (wflDoc.getOrgId() != null) {
			WorkflPortfolio portfolio = getPortfolio(wflDoc.getOrgId(), p_oContext, p_oConn);
			if (portfolio != null) {
				revisionDoc.setDateCreated(portfolio.getId());
				revisionDoc.setPortfolioId(portfolio.getTransactionId());
			}
		}
		// A document without a type gets the default value 10.
		revisionDoc.setVersion(wflDoc.getWorkflDocTypeId() != null ? wflDoc.getWorkflDocTypeId() : Integer.valueOf(10));
		return revisionDoc;
	}

	/**
	 * Contents with an invalid header are skipped. Only PDFs with an MSIP label are replaced in
	 * place with their decrypted bytes.
	 */
	private final void decryptDocuments(List<DocumentContent> incomingDocs, RequestContext p_oContext) throws SecResultException {
		for (DocumentContent documentContent : incomingDocs) {
			if (!documentContent.hasValidHeader()) {
				continue;
			}
			
			PdfDocument pdfDocument;
			try {
				pdfDocument = new PdfDocument(documentContent.getContent());
			} catch (ParseException | PdfException e) {
				throw new SecResultException("Error in parsing pdf", e);
			}
			
			if (PdfDocument.hasMsipLabel(pdfDocument)) {
				documentContent.setContent(decryptPdf(pdfDocument, p_oContext));
			}
		}
	}
	
	private final byte[] decryptPdf(PdfDocument pdfDocument, RequestContext p_oContext) throws SecResultException {
		// Decryption requires an external link session logged in through Microsoft online. The
		// access token is refreshed before each decryption.
		if (!(session instanceof ExternalUserLinkRequest) || !((ExternalUserLinkRequest)session ).isMicrosoftOnline()) {
			throw new SecResultException("User needs to be logged in via Azure AD to use purview encrypted documents");
		}
		
		ExternalUserLinkRequest externalLink = (ExternalUserLinkRequest)session ;
		try {
			externalLink.getGraphClient().refreshAccessToken();
			return externalLink.getGraphClient().decryptPurviewPdf(pdfDocument, externalLink.getLoginName());
		} catch (IOException | ParseException e) {
			throw new SecResultException("Error while decrypting the pdf", e);
		}
	}

	private final void validateDocumentPatterns(Map<String, String> documentPatterns, List<DocumentContent> docs, RequestContext p_oContext, Connection p_oConn) throws SecSignerException {
		// Every file name key must match an uploaded document name. An empty pattern map passes
		// and duplicate names collapse into one.
		if (!docs.stream().map(DocumentContent::getName).collect(Collectors.toSet()).containsAll(documentPatterns.keySet())) {
			throw new SecSignerException("The parameter 'documentPatterns' references a filename that does not exist in this request.");
		}
		WorkflDocPatternDao dao = new WorkflDocPatternDao(p_oContext, getIdentityProvider());
		for (String pattern : documentPatterns.values()) {
			if (dao.findPattern(pattern, getSessionOrgId(), p_oConn) == null) {
				throw new SecSignerException("The parameter 'documentPatterns' references the document type '" + pattern + "' which does not exist in the database for orgId '" + getSessionOrgId() + "'.");
			}
		}
	}

	private final WorkflDocument createTemplateDocument(Long portfolioId, Long pdfFormTemplateId, DocumentContent incomingDoc, DocumentContent originalDoc, int wflDocIndex, RequestContext p_oContext, Connection p_oConn) throws SecResultException {
		// -1 marks a size as unknown. Byte or file lengths are stored only when positive, so empty
		// content leaves the fields unset.
		long dateCreated = -1L;
		long dateInvalidated = -1L;
		final byte[] incomingDocBytes;
		final String modifiedFileRef;
		if (null == incomingDoc) {
			incomingDocBytes = null;
			modifiedFileRef = null;
		} else if (incomingDoc instanceof FileDocument) {
			incomingDocBytes = null;
			FileDocument wflDocContFile = (FileDocument) incomingDoc;
			modifiedFileRef = wflDocContFile.getFile().getAbsolutePath();
			dateCreated = wflDocContFile.getFile().length();
		} else {
			incomingDocBytes = incomingDoc.getContent();
			dateCreated = incomingDocBytes.length;
			modifiedFileRef = null;
		}
		String description = incomingDoc == null ? null : incomingDoc.getName();

		final byte[] originalDocBytes;
		final String signedFileRef;
		if (null == originalDoc) {
			originalDocBytes = null;
			signedFileRef = null;
		} else if (originalDoc instanceof FileDocument) {
			originalDocBytes = null;
			FileDocument wflDocContFile = (FileDocument) originalDoc;
			signedFileRef = wflDocContFile.getFile().getAbsolutePath();
			dateInvalidated = wflDocContFile.getFile().length();
		} else {
			originalDocBytes = originalDoc.getContent();
			signedFileRef = null;
			dateInvalidated = originalDocBytes.length;
		}
		String docStoredFileName = originalDoc == null ? null : originalDoc.getName();

		// An empty name for the incoming document falls back to the name of the original document.
		if (StringUtil.isNullOrEmpty(description)) {
			description = docStoredFileName;
		}
		
		final WorkflDocument wflDoc = createWorkflowDocument(pdfFormTemplateId, false, p_oContext, p_oConn);
		wflDoc.setToBeSigned(Boolean.TRUE); 
		wflDoc.setOrigDocument(incomingDocBytes);
		wflDoc.setModifiedBy(modifiedFileRef);
		wflDoc.setDocument(incomingDocBytes);
		wflDoc.setNote(modifiedFileRef);
		if (dateCreated > 0) {
			wflDoc.setDateCreated(Long.valueOf(dateCreated));
		}
		wflDoc.setOrigDocName(description);
		wflDoc.setDocumentName(description);
		wflDoc.setWorkflowDocIndex(Integer.valueOf(wflDocIndex));
		wflDoc.setPortfolioId(portfolioId);
		wflDoc.setSignedDocument(originalDocBytes);
		if (dateInvalidated > 0) {
			wflDoc.setDateInvalidated(Long.valueOf(dateInvalidated));
		}
		wflDoc.setDocStoredFileName(signedFileRef);
		wflDoc.setOrigDocStoredFile(docStoredFileName);
		
		// A form is built only when the user has form access and the incoming content has a valid
		// PDF header. Type 2 is set only when a form was saved.
		if (p_oContext.getLicence().isFormsEnabled() && incomingDoc != null && incomingDoc.hasValidHeader()) {
			try {
				long start = System.currentTimeMillis();
				PdfDocument doc = new PdfDocument(incomingDoc.getContent());
				doc.setFileName(incomingDoc.getName());
				if(doc.hasFormFields()) {
					Form form = buildForm(doc, p_oContext, p_oConn);
					if(form != null) {
						FormInstance formInstance = saveFormValues(form, p_oContext, p_oConn);
						wflDoc.setFormInstanceId(formInstance.getId());
						wflDoc.setWorkflDocTypeId(Integer.valueOf(2));
					}
				}
				Logger.logTrace("Creating a form for document '" + incomingDoc.getName() + " took " + (System.currentTimeMillis() - start) + "ms.");
			} catch (PdfException | ParseException | BoException | SQLException | SecSignerException e) {
				Logger.logException(e);
				throw internalError("Cannot insert workflow template document", e);
			}
		}
		
		// A TrackedConnection is destroyed here, before the document is saved on the same
		// connection.
		if (p_oConn instanceof PooledConnection) {
			((PooledConnection)p_oConn).destroy();
		}
		try {
			final WorkflDocumentDao wflDocumentDao = new WorkflDocumentDao(p_oContext, getIdentityProvider());
			wflDocumentDao.save(wflDoc, p_oConn);
		} catch (BoException | SQLException | SecSignerException e) {
			Logger.logException(e);
			throw internalError("Cannot insert workflow template document", e);
		}

		return wflDoc;
	}

	protected WorkflDocument createWorkflowDocument(Long parentId, boolean validate, RequestContext p_oContext, Connection p_oConn) {
		WorkflDocument wflDoc = new WorkflDocument();
		wflDoc.setPortfolioId(parentId);
		wflDoc.setOwnerId(getSessionUserIdId());
		final List<String> missingParameters = new ArrayList<>();
		String note = getFirstParamValue(new String[]{"note"});
		if (note != null) {
			wflDoc.setNote(note);
		} else {
			missingParameters.add("note");
		}
		String description = getFirstParamValue(new String[]{"description"});
		if (description != null) {
			wflDoc.setDescription(description);
		} else {
			missingParameters.add("description");
		}
		// Missing note or description is only recorded when validate is set.
		if (validate && !missingParameters.isEmpty()) {
			wflDoc.setUpdateNullAttributes(missingParameters.toArray(new String[0]));
		}
		String docTypeId = getFirstParamValue(new String[]{"workflowDocumentTypeId"});
		if (docTypeId != null) {
			// A non-numeric workflowDocumentTypeId throws NumberFormatException. A missing one
			// defaults to type 1.
			wflDoc.setWorkflDocTypeId(Integer.valueOf(docTypeId));
		} else {
			Logger.logTrace("Param workflowDocumentTypeId not provided, assuming workflow document type");
			wflDoc.setWorkflDocTypeId(Integer.valueOf(1));
		}
		return wflDoc;
	}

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
		return rs.getStepService().getPortfolioStep(portfolio, stepId, mandatory);
	}
	
	protected WorkflPfStep findSignerStep(WorkflPortfolio portfolio, Long stepId, boolean mandatory, RequestContext rs, Connection db) throws SQLException,
		SecResultException, SecSignerException {
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getIdentityProvider());
		List<WorkflPfStep> allSteps = workflPfStepDao.findOrderedByPortfolioId(portfolio.getId(), db);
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
		
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(rs, getIdentityProvider());
		WorkflPortfolio portfolio = WorkflPortfolioJob.createPortfolio(subject, processId, userid);
		
		if (presetId != null) {
			// Take over the settings of the preset
			WorkflowPreset preset = findPresetById(presetId, rs, db);
			portfolio.setWorkflowPresetId(preset.getId());
			portfolio.setWorkflowPresetName(preset.getName());
			portfolio.setPresetSettings(preset.getSettings());
		}
		
		if (portfolioContextId != null) {
			// Take over the settings of the portfolio context
			WorkflowContext currentPortfolioContext = new WorkflowContextService(rs, getIdentityProvider()).findContextById(portfolioContextId, getSessionOrgId(), db);
			portfolio.setWorkflowContextId(currentPortfolioContext.getId());
			portfolio.setWorkflowContextName(currentPortfolioContext.getName());
		}
		
		try {
			// Any signer entries already attached to the new portfolio are removed before it is
			// used.
			portfolioJob.deleteSignerEntries(portfolio, db);
		} catch (SecSignerException e) {
			throw internalError("Cannot create new portfolio", e);
		}
		
		Logger.logTrace("Created a new portfolio with ID " + portfolio.getId() + " and with transaction id '" + portfolio.getTransactionId() + "'.");
		
		// Mark the portfolio within the session as processed
		if (session instanceof ExternalSession) {
			((ExternalSession) session).markPortfolioProcessed(portfolio.getId());
		}
		
		// Record the creation of the portfolio in the history
		rs.getHistoryService().recordHistoryWithAction(portfolio, null, null, WorkflowTask.create(1), null);
		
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
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getIdentityProvider());
		WorkflPfStep portfolioStep = workflPfStepDao.findFirstByPortfolioId(portfolioId, db);
		if (portfolioStep == null) {
			throw new SecResultException("Cannot start workflow with portfolio with ID '" + portfolioId
				+ "' because no workflow portfolio step exist.", 412);
		}
		
		// Set the portfolio status
		WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), rs, db);
		long delaySeconds = conf.getPortfolioLockDuration() == null ? WorkflowConfService.defaultDelayCount : conf.getPortfolioLockDuration();
		// A positive virus scan delay starts the portfolio with task type 24, otherwise with type
		// 2; both types record the starter in updatePortfolioStatus.
		WorkflowTask task = WorkflowTask.create(portfolio, 0L < delaySeconds ? 24 : 2);
		updatePortfolioStatus(portfolio, portfolioStep.getId(), task, rs, db);
		
		// Check if all documents are available in the file system and build up map of documentId and document
		WorkflDocumentDao workflDocDao = new WorkflDocumentDao(rs, getIdentityProvider());
		// The file existence check runs only when a document path is configured; then a portfolio
		// without documents cannot start.
		if (rs.getSettings().getDocumentPath() != null) {
			List<WorkflDocument> documents = workflDocDao.findByPortfolio(portfolioId, false, db);
			
			if (CollectionUtils.isEmpty(documents)) {
				throw new SecResultException("Cannot start workflow. Could not find any document in portfolio with ID '" + portfolioId + "'.",
					500);
			} else {
				Map<Long, WorkflDocument> missingDocuments = new HashMap<Long, WorkflDocument>();
				
				for (WorkflDocument document : documents) {
					// Documents without a file path are not checked against the file system.
					if (document.getStoredFileName() != null && Files.notExists(Paths.get(document.getStoredFileName()))) {
						missingDocuments.put(document.getId(), document);
					}
				}
				
				if (!missingDocuments.isEmpty()) {
					String msg = translate("80000799");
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
			FormHistoryService formHistoryService = new FormHistoryService(rs, getIdentityProvider());
			WorkflowHistory history = null;
			
			for (Map<String, Object> formData : formDataList) {
				if (MapHelper.isTrue(formData, "added")) {
					// All added forms share one history entry, created lazily on the first form
					// flagged "added".
					if (history == null) {
						WorkflowTask workflowTask = WorkflowTask.create(portfolio, 34);
						history = rs.getHistoryService().recordHistory(workflPortfolio, portfolioStep, workflowTask);
					}
					
					formHistoryService.addFormHistory(MapHelper.getLong(formData, new String[]{"formid"}), history, db);
				}
			}
		}
		// The start itself is recorded after any form history entries.
		rs.getHistoryService().recordHistory(workflPortfolio, portfolioStep, task);
		
		// Without a delay the documents are updated and the signers are informed directly,
		// otherwise a background thread waits for the virus scan first
		if (0L >= delaySeconds) {
			try {
				updateDocumentForms(portfolio, rs, db);
			} catch (FormUpdateException | ParseException | IOException | BoException e) {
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
		
		Long currentUserId = getEffectiveUserId();
		Date timestamp = new Date();
		List<String> statusProperties = new ArrayList<String>();
		
		WorkflPortfolio portfolioUpdate = new WorkflPortfolio();
		
		portfolioUpdate.setDateChanged(timestamp);
		// The state keeps the status itself and the status ID its category, as everywhere else.
		portfolioUpdate.setPortfolioState(Integer.valueOf(typeId));
		
		// Task types 2 and 24 both count as a start and record who started the portfolio and when.
		if (typeId == 2 || typeId == 24) {
			portfolioUpdate.setStartedBy(currentUserId);
			portfolioUpdate.setDateStarted(timestamp);
		}
		
		portfolioUpdate.setWorkflPfStatusId(Integer.valueOf(portfolioState));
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
			portfolioUpdate.setUpdateNullAttributes(statusProperties.toArray(new String[0]));
		}
		
		WorkflPortfolio portfolioFilter = new WorkflPortfolio();
		portfolioFilter.setId(portfolio.getId());
		
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(rs, getIdentityProvider());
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
			throw internalError("Cannot update portfolio with ID '" + portfolio.getId() + "'", e);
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
		rs.getPortfolioService().cancelStep(portfolio, portfolioStep, workflowTask);
	}
	
	// =========================================================================
	
	protected WorkflDocument getWorkflowDocument(Long documentId, boolean withBytes, RequestContext rs, Connection db) throws SecResultException, SecSignerException, SQLException {
		return findWorkflowDocument(documentId, withBytes, true, rs, db);
	}
	
	protected WorkflDocument findWorkflowDocument(final Long documentId, boolean withBytes, boolean mandatory, RequestContext rs, Connection db) throws SecResultException,
		SecSignerException, SQLException {
		WorkflDocumentDao workflDocDao = new WorkflDocumentDao(rs, getIdentityProvider());
		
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
					throw notFound("workflow document", documentId, e);
				}
			} else {
				// For optional lookups a failure is logged and null is returned.
				Logger.logException(e);
			}
		}
		
		if (workflDocument == null && mandatory) {
			throw notFound("workflow document", documentId);
		}
		
		return workflDocument;
	}
	
	protected List<WorkflDocument> getWorkflowDocuments(final Long portfolioId, RequestContext rs, Connection db) {
		WorkflDocumentDao workflDocDao = new WorkflDocumentDao(rs, getIdentityProvider());
		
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
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getIdentityProvider());
		
		List<WorkflPfStep> allSteps = workflPfStepDao.findOrderedByPortfolioId(portfolio.getId(), db);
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
		WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(rs, getIdentityProvider());
		
		List<WorkflPfStep> allSteps = workflPfStepDao.findOrderedByPortfolioId(portfolio.getId(), db);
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
				
				Long signerActionType = new WflActionOptionDao(rs, getIdentityProvider()).getActionTypeId(step.getWorkflowActionId(), db);
				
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
			WorkflowHistoryService workflowHistoryService = new WorkflowHistoryService(rs, getIdentityProvider());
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
				Long signerActionType = new WflActionOptionDao(rs, getIdentityProvider()).getActionTypeId(step.getWorkflowActionId(), db);
				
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
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), rs, db);
		WorkflPfClosureDao workflPfClosureDao = new WorkflPfClosureDao(rs, getIdentityProvider());
		
		for (FinishedPortfolio finishedPortfolio : finishedPortfolios) {
			WorkflPortfolio portfolio = finishedPortfolio.getPortfolio();
			WorkflPfStep step = finishedPortfolio.getStep();
			WorkflowTask workflowTask = finishedPortfolio.getTask();
			int statusId = workflowTask.getType();
			List closureSettings = null;
			
			if (SoapUtils.isExactlyTrue(workflowConf.getAllowClosures())) {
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
				addPostCallback(mailer.createClosureInformer(closureSettings, workflowTask, portfolio, step));
			}
			
			// Direct signatures with ordered signers never notify the starter; closures are still
			// called.
			if (SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
				// Direct signature
				Logger.logTrace("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
			} else {
				// Inform the workflow starter about the status change
				addPostCallback(mailer.createPortfolioStatusInformer(portfolio, step, workflowTask));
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
		
		List<? extends WorkflStepSigner> allSignerList;
		if (SoapUtils.isNotTrue(portfolio.getSigPosBySigner())) {
			// -----------------------------------------------------------------------------------
			// For unordered steps, the signers are informed only once for all steps.
			
			if (!informAllUsers) {
				Logger.logTrace("The workflow steps are not ordered. Will not inform workflow step signer as they have been informed when workflow started.");
				return;
			} else {
				// ------------------------------------------------------------------------------------
				// Read all signers of the portfolio
				WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(rs, getIdentityProvider());
				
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
		
		List<WorkflStepSigner> replacementSignerList = allSignerList.stream().filter(WorkflStepSigner::isDelegateEnabled).collect(Collectors.<WorkflStepSigner>toList());
		
		// Create basic task list, use replacement signer if existing for the current step signer
		List basicTasks = (replacementSignerList.isEmpty() ? allSignerList : replacementSignerList).stream()
			.filter(WorkflStepSigner::isInformSignerToSign).map(setup -> new BasicTask(setup, portfolio)).collect(Collectors.toList());
		
		sendNotifications(basicTasks, rs, db);
	}
	
	protected void sendNotifications(List<BasicTask> basicNotifications, RequestContext rs, Connection db) throws SecSignerException, SQLException, SecResultException {
		WorkflowConf workflowconf = loadWorkflowConf(getSessionOrgId(), rs, db);
		WorkflowMailer mailer = new WorkflowMailer(workflowconf, session);
		addPostCallback(mailer.createSignerInformer(basicNotifications));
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
			PDFAnnotationDataItem annotation = mergeAnnotationItem(sealItem, annotationPosition, manualSignaturePosition, null,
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
				if (document.getName().equals(documentName) || MapHelper.isTrue(singleSignPos, "signinstack")) {
					// Create annotation data item only if the current document
					PDFAnnotationDataItem dataItem = createSigAnnotation(singleSignPos, annotationPosition, rs, db, document);
					if (dataItem != null) {
						if (signDisplayAnnotation != null) {
							dataItem.setPdfDisplayAnnotation(signDisplayAnnotation);
						}
						
						PDFAnnotationDataItem finalAnnotationDataItem = mergeAnnotationItem(dataItem, annotationPosition, manualSignaturePosition, null, false, sealVisualization, portfolioId, rs, db);
						if (signSubFilter != null) {
							finalAnnotationDataItem.setPdfSigContactInfo(signSubFilter);
						}
						
						dataItemsList.add(finalAnnotationDataItem);
					} else {
						Logger.logVerbose("No signature annotation position was given for the document " + document.getName());
					}
				} else {
					Logger.logVerbose("Ignoring document " + document.getName() + " when processing signature position for document " + documentName);
				}

			}
		}
		
		// Explicitly supplied positions take precedence; registered automatic positions are
		// consulted only if none of them produced an annotation.
		if (CollectionUtils.isNotEmpty(dataItemsList)) {
			return dataItemsList;
		}
		
		// The visibility of the visual signature need to be determined in case of a document without any configured signature position
		
		WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), rs, db);
		
		// Document types checked by isType4To6 with qualified remote signing allowed get no
		// annotation at all when no position was supplied.
		if (WorkflDocTypeDao.isType4To6(document) && SoapUtils.isExactlyTrue(workflowConf.getAllowRemSigQualified())) {
			// Qualified document and no signature position set --> no signature annotation shall be added
			return new ArrayList<>();
		}
		
		// ---------------------------------------------------------------------------------------------------------------------

		List<Map<String, Object>> autoSignPositionList = null;
		if (workflowConf.getAllowRemSigRegistration()) {
			AutoSigPosDao autoSigPosDao = new AutoSigPosDao(rs, getIdentityProvider());
			List autoSigPosList = autoSigPosDao.findByOrgFiltered(adminRegisteredAnnotation, getSessionOrgId(), db);
			if (CollectionUtils.isNotEmpty(autoSigPosList)) {
				autoSignPositionList = new ArrayList<>(autoSigPosList.size());
				for (Iterator iterator = AutoSigPosDao.toMaps(autoSigPosList).iterator(); iterator.hasNext();) {
					Map autoSigPositionMap = (Map) iterator.next();
					Map<String, Object> singleSignPosMap = new HashMap<>();
					singleSignPosMap.put("autosignature", autoSigPositionMap);
					singleSignPosMap.put("docname", document.getName());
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
				PDFAnnotationDataItem dataItem = createSigAnnotation(singleSignPos, annotationPosition, rs, db, document);
				if (dataItem != null) {
					PDFAnnotationDataItem finalAnnotationDataItem = mergeAnnotationItem(dataItem, annotationPosition, manualSignaturePosition, null, false, sealVisualization, portfolioId, rs, db);
					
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
					Logger.logVerbose("No signature annotation position was given for the document " + document.getName());
				}
			}
		}
		
		return dataItemsList;
	}

	/**
	 * Fills the PDF form fields of every document in the portfolio with current values and stores
	 * a document only when its form content really changed.
	 */
	protected void updateDocumentForms(WorkflPortfolio portfolio, final RequestContext caller, final Connection conn)
			throws SecSignerException, ServiceException, SQLException, FormUpdateException, ParseException, IOException,
			LengthLimitException {
		// Only update PDF forms if this is enabled in the configuration.
		if (!caller.getSettings().isFormUpdateEnabled()) {
			return;
		}
		WorkflDocumentDao wfDocDao = new WorkflDocumentDao(caller, getIdentityProvider());
		// The list is loaded without content; the content of each document is loaded one at a time
		// below, so only one PDF is kept in memory per iteration.
		List<WorkflDocument> documents = wfDocDao.findByPortfolio(portfolio.getId(), false, conn);
		for (WorkflDocument document : documents) {
			if (document.getStoredFileName() == null && document.getDocumentData() == null) {
				// Document not found. Move on.
				continue;
			}
			// Get the latest version of the PDF document.
			WorkflDocument docWithContent = wfDocDao.findDocument(document.getId(), true, conn);
			// The current content is the latest signed or edited version; the original upload is
			// used only when no such version exists yet.
			byte[] pdf = docWithContent.getCurrentContent();
			if (pdf == null) {
				pdf = docWithContent.getContent();
			}
			Map<String, String> formFieldValues = buildFormFieldValues(document, caller, conn);
			final PdfResult pdfResult;
			try {
				pdfResult = PdfDocument.fillFormFields(pdf, formFieldValues.entrySet().stream()
						.map(e -> new FormFieldDataItem(e.getKey(), e.getValue())).toArray(FormFieldDataItem[]::new));
			} catch (PdfException e) {
				throw new FormUpdateException("Cannot fill the form fields of PDF document '" + document.getName() + "': " + e.getMessage(), 500);
			}
			if (pdfResult.isIncremental()) {
				// Writes to the database only when updateFormValues accepts the new bytes, so an
				// unchanged fill never touches the stored record.
				if (updateFormValues(docWithContent, pdfResult.getPdf().getDocumentBytes())) {
					wfDocDao.updateDocument(docWithContent, conn);
				}
			} else {
				Logger.logTrace("Form of PDF document '" + document.getName()
						+ "' was not updated. All field values are up-to-date.");
			}
		}
	}

	/**
	 * The stored values of the form instance of the document, by PDF field name; empty when the
	 * document has no form instance.
	 */
	private Map<String, String> buildFormFieldValues(WorkflDocument document, final RequestContext caller, final Connection conn)
			throws ServiceException, SQLException {
		Map<String, String> values = new LinkedHashMap<>();
		if (document.getRevision() == null) {
			return values;
		}
		FormInstanceService formInstanceService = new FormInstanceService(caller, getIdentityProvider());
		FormInstance formInstance = formInstanceService.getFormInstance(document.getRevision(), conn);
		for (FormFieldDataItem item : formInstanceService.getFilledValues(formInstance, conn)) {
			values.put(item.getName(), String.valueOf(item.getValue()));
		}
		return values;
	}

	/**
	 * Puts the filled PDF in place of the current content of the document (the signed file if
	 * there is one, else the upload). False when the bytes are the same as before.
	 */
	private boolean updateFormValues(WorkflDocument document, byte[] filledPdf) {
		if (filledPdf == null) {
			return false;
		}
		if (document.getCurrentContent() != null) {
			if (Arrays.equals(document.getCurrentContent(), filledPdf)) {
				return false;
			}
			document.setSignedDocument(filledPdf);
		} else {
			if (Arrays.equals(document.getContent(), filledPdf)) {
				return false;
			}
			document.setDocument(filledPdf);
		}
		return true;
	}

	/**
	 * Builds the SecSigner start file for the given document URLs. Each document may carry an
	 * annotation item that controls the look and position of its visible signature.
	 */
	protected DocumentContent buildWebrunFile(final Set<String> documentUrls,
			List<PDFAnnotationDataItem> documtntAnnotationDataItems, final String postUrl, boolean createtsp) {
		// An empty set fails here as well as a null one, because a webrun file without any
		// document URL is of no use; both cases raise a NullPointerException.
		if (CollectionUtils.isEmpty(documentUrls)) {
			throw new NullPointerException("documentUrls is empty when creating the webrun file for SecSigner start.");
		}
		Objects.requireNonNull(postUrl, "postUrl is null when creating the webrun file for SecSigner start.");
		// Each option is one line of the form "-Name value" ended by CRLF; per-document options
		// carry the document index as a suffix, e.g. "-DocumentURL.0 <url>".
		StringBuilder webrunB = new StringBuilder();
		int cntDoc = 0;
		for (String docUrl : documentUrls) {
			webrunB.append("-DocumentURL." + cntDoc + " " + docUrl + "\r\n");
			// Annotation items are matched to documents by position; a shorter list leaves the
			// remaining documents with only their URL line, and extra items are ignored.
			if (null != documtntAnnotationDataItems && documtntAnnotationDataItems.size() > cntDoc) {
				PDFAnnotationDataItem dataItem = documtntAnnotationDataItems.get(cntDoc);
				// PDF annotation displaying
				webrunB.append(
						"-PDFAnnotation.displayAnnotation." + cntDoc + " " + (dataItem.getPdfDisplayAnnotation() ? "on" : "off") + "\r\n");
				webrunB.append(
						"-PDFAnnotation.transparentBackground." + cntDoc + " " + (dataItem.getPdfTransparentBackground() ? "on" : "off") + "\r\n");
				String reason = dataItem.getPdfSigReason();
				// Free-text values are Base64-encoded so that spaces or line breaks in them cannot
				// break the one-option-per-line format; null or empty values produce no line at
				// all.
				if (null != reason && !reason.isEmpty()) {
					webrunB.append("-PDFAnnotation.reasonBase64." + cntDoc + " "
							+ Base64Codec.encode(reason) + "\r\n");
				}
				String contactInfo = dataItem.getPdfSigContactInfo();
				if (null != contactInfo && !contactInfo.isEmpty()) {
					webrunB.append("-PDFAnnotation.contactInfoBase64." + cntDoc + " "
							+ Base64Codec.encode(contactInfo) + "\r\n");
				}
				String initial = dataItem.getPdfSigUserInitial();
				if (null != initial && !initial.isEmpty()) {
					webrunB.append("-PDFAnnotation.userInitialBase64." + cntDoc + " "
							+ Base64Codec.encode(initial) + "\r\n");
				}
				String plaSignerNameAddition = dataItem.getProcurationSignerNameAddition();
				if (null != plaSignerNameAddition && !plaSignerNameAddition.isEmpty()) {
					webrunB.append("-PDFAnnotation.procurationNameAdditionBase64."
							+ cntDoc + " " + Base64Codec.encode(plaSignerNameAddition) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.showdate." + cntDoc + " "
						+ (dataItem.getPdfSigShowDate() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.showtime." + cntDoc + " "
						+ (dataItem.getPdfSigShowTime() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.showContactInfo." + cntDoc + " "
						+ (dataItem.getPdfSigShowContactInfo() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.contactInfoType." + cntDoc + " "
						+ dataItem.getPdfSigAnnotContactInfoTypeId() + "\r\n");

				String sigDesc = dataItem.getPdfSigDescription();
				if (null != sigDesc && !sigDesc.isEmpty()) {
					webrunB.append("-PDFAnnotation.sigDescriptionBase64." + cntDoc + " "
							+ Base64Codec.encode(sigDesc) + "\r\n");
				}
				String sigLoc = dataItem.getPdfSigLocation();
				if (null != sigLoc && !sigLoc.isEmpty()) {
					webrunB.append("-PDFAnnotation.locationBase64." + cntDoc + " "
							+ Base64Codec.encode(sigLoc) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.position." + cntDoc + " "
						+ dataItem.getPdfSigPosition() + "\r\n");
				final int[] posArray = dataItem.getPdfSigPositionArray();
				if (null != posArray) {
					// The position array must hold exactly page, x and y; any other length is
					// logged and skipped, and the signature position falls back to the scalar
					// position line written above.
					if (posArray.length != 3) {
						Logger.logError(
								"Cannot put the PDF signature position array into the SecSigner webrun file since it has the illegal length "
										+ posArray.length);
					} else {
						webrunB.append("-PDFAnnotation.sigPositionArray."
								+ cntDoc + ".page " + posArray[0] + "\r\n"); // Page
						webrunB.append(
								"-PDFAnnotation.sigPositionArray." + cntDoc + ".x "
										+ posArray[1] + "\r\n"); // X-Position
						webrunB.append(
								"-PDFAnnotation.sigPositionArray." + cntDoc + ".y "
										+ posArray[2] + "\r\n"); // Y-Position
					}
				}
				webrunB.append("-PDFAnnotation.width." + cntDoc + " "
						+ dataItem.getPdfSigWidth() + "\r\n");
				webrunB.append("-PDFAnnotation.height." + cntDoc + " "
						+ dataItem.getPdfSigHeight() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPadding." + cntDoc + " "
						+ dataItem.getPdfSigPadding() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingLeft." + cntDoc + " "
						+ dataItem.getPaddingLeft() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingTop." + cntDoc + " "
						+ dataItem.getPaddingTop() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingRight." + cntDoc + " "
						+ dataItem.getPaddingRight() + "\r\n");
				webrunB.append("-PDFAnnotation.sigPaddingBottom." + cntDoc + " "
						+ dataItem.getPaddingBottom() + "\r\n");
				webrunB.append("-PDFAnnotation.scaleSigAnnotationElements." + cntDoc + " "
						+ (dataItem.isPdfSigScaleAnnotElements() ? "on" : "off") + "\r\n");
				final String sigPositionInFormField = dataItem.getPdfSigPositionInFormField();
				// Unlike the other text fields, an empty string here is still written, because
				// only null is filtered.
				if (null != sigPositionInFormField) {
					webrunB.append("-PDFAnnotation.sigPositionInFormFieldNameBase64."
							+ cntDoc + " " + Base64Codec.encode(sigPositionInFormField) + "\r\n");
				}
				final String sigPositionInOutlineName = dataItem.getPdfSigPositionInOutlineName();
				if (null != sigPositionInOutlineName) {
					webrunB.append("-PDFAnnotation.sigPositionInOutlineNameBase64."
							+ cntDoc + " " + Base64Codec.encode(sigPositionInOutlineName) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.fontSize." + cntDoc + " "
						+ dataItem.getPdfSigFontSize() + "\r\n");
				webrunB.append("-PDFAnnotation.initialFontSize." + cntDoc + " "
						+ dataItem.getPdfSigInitialFontSize() + "\r\n");
				webrunB.append("-PDFAnnotation.initialHandwritingFontface." + cntDoc + " "
						+ (dataItem.isPdfSigInitialHandwritingFontFace() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.sigAnnotationLabels." + cntDoc + " "
						+ (dataItem.isPdfSigAnnotLabels() ? "on" : "off") + "\r\n");
				final byte[] sigIcon = dataItem.getPdfSignatureSignerIcon();
				if (null != sigIcon && sigIcon.length > 0) {
					webrunB.append("-PDFAnnotation.signerIconBase64." + cntDoc + " "
							+ Base64Codec.encode(sigIcon) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.showSignerIcon." + cntDoc + " "
						+ (dataItem.isPdfShowSignerIcon() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.showSignerIconAsHighAsAnnotation." + cntDoc
						+ " "
						+ (dataItem.isPdfShowSignerIconAsHighAsAnnotation() ? "on" : "off") + "\r\n");
				final byte[] bgImage = dataItem.getPdfSigBackgroundImage();
				if (null != bgImage && bgImage.length > 0) {
					webrunB.append("-PDFAnnotation.imageBase64." + cntDoc + " "
							+ Base64Codec.encode(bgImage) + "\r\n");
				}
				final byte[] userSigImage = dataItem.getPdfSigUserSignatureImage();
				if (null != userSigImage && userSigImage.length > 0) {
					webrunB.append("-PDFAnnotation.userSigImageBase64." + cntDoc + " "
							+ Base64Codec.encode(userSigImage) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.userSigImageAsBackgroundImage." + cntDoc + " "
						+ (dataItem.isPdfSigUserSignatureImageAsBackgroundImage() ? "on" : "off") + "\r\n");
				webrunB.append("-PDFAnnotation.sigBackgroundImageTextOverlay." + cntDoc + " "
						+ (dataItem.isPdfSigBackgroundImageTextOverlay() ? "on" : "off")
						+ "\r\n");
				final float[] fontColor = dataItem.getPdfSigFontColor();
				if (null != fontColor) {
					// Colors need exactly three components (red, green, blue); a wrong length is
					// logged and no color line is written, so the document still gets its other
					// settings.
					if (fontColor.length != 3) {
						Logger.logError(
								"Cannot put the PDF signature font color array into the SecSigner webrun file since it has the illegal length "
										+ fontColor.length);
					} else {
						webrunB.append("-PDFAnnotation.sigFontColor."
								+ cntDoc + ".r " + fontColor[0] + "\r\n"); // r: red
						webrunB.append(
								"-PDFAnnotation.sigFontColor." + cntDoc + ".g "
										+ fontColor[1] + "\r\n"); // g: green
						webrunB.append(
								"-PDFAnnotation.sigFontColor." + cntDoc + ".b "
										+ fontColor[2] + "\r\n"); // b: blue
					}
				}
				final float[] bgColor = dataItem.getPdfSigBackgroundColor();
				if (null != bgColor) {
					// Same three-component rule as the font color; a malformed background color is
					// dropped with an error log instead of failing the whole webrun file.
					if (bgColor.length != 3) {
						Logger.logError(
								"Cannot put the PDF signature background color array into the SecSigner webrun file since it has the illegal length "
										+ bgColor.length);
					} else {
						webrunB.append("-PDFAnnotation.sigBackgroundColor."
								+ cntDoc + ".r " + bgColor[0] + "\r\n"); // r: red
						webrunB.append("-PDFAnnotation.sigBackgroundColor."
								+ cntDoc + ".g " + bgColor[1] + "\r\n"); // g: green
						webrunB.append("-PDFAnnotation.sigBackgroundColor."
								+ cntDoc + ".b " + bgColor[2] + "\r\n"); // b: blue
					}
				}
				webrunB.append("-PDFAnnotation.sigPositionOnPage." + cntDoc + " "
						+ dataItem.getPdfSignaturePositionOnPage() + "\r\n");
				webrunB.append(
						"-PDFAnnotation.sigPositionUsesPercent." + cntDoc + " "
								+ (dataItem.isPdfSignaturePositionUsesPercent() ? "on" : "off") + "\r\n");
				String sigPosKeyword = dataItem.getSigPosKeyword();
				if (null != sigPosKeyword && !sigPosKeyword.isEmpty()) {
					webrunB.append("-PDFAnnotation.sigPositionKeywordBase64." + cntDoc + " "
							+ Base64Codec.encode(sigPosKeyword) + "\r\n");
				}
				webrunB.append("-PDFAnnotation.sigPositionAlignment." + cntDoc + " "
						+ dataItem.getSigPosAlignment() + "\r\n");
				webrunB.append("-PDFAnnotation.estimatedAnnotationSize." + cntDoc + " "
						+ dataItem.getEstimatedAnnotSize() + "\r\n");
			}
			// The counter advances for every URL, even when it has no annotation item, so the nth
			// annotation item always pairs with the nth URL in iteration order of the set; if the
			// set's order is not stable, items can attach to the wrong document.
			cntDoc++;
		}
		// The global options follow the per-document block; the CSRF token and the createtsp flag
		// are listed under PostParams so that they are sent back with the signed result.
		webrunB.append("-welroren.secsigner.allowpdfannotationdataediting off\r\n");
		webrunB.append("-SignatureFormatType 3\r\n");
		webrunB.append("-PostURL " + postUrl + "\r\n");
		webrunB.append("-PostSignedData off\r\n");
		webrunB.append("-PostFileName on\r\n");
		webrunB.append("-PostParams X-CSRF-token,createtsp\r\n");
		webrunB.append("-X-CSRF-token " + getCsrfToken()
		+ "\r\n");
		webrunB.append("-createtsp " + createtsp + "\r\n");
		webrunB.append("-welroren.secsigner.autocommit on\r\n");
		// The file is encoded as UTF-8 so that non-ASCII characters in URLs survive; the Base64
		// values are ASCII anyway.
		return new DocumentContent(webrunB.toString().getBytes(StandardCharsets.UTF_8),
				"sig-portal.secsignerwr");
	}

	/**
	 * Converts a workflow template into a map for the REST response. A short layout leaves out
	 * documents, closures, editors, users, managers and observers, and keeps only the steps, in
	 * reduced form, plus the mail inbox and email template.
	 */
	protected Map<String, Object> workflowToMap(Workflow workflow, boolean shortLayout, final RequestContext caller,
			final Connection connection) throws SecSignerException, SecResultException, SQLException, ServiceException, RestException {
		Map<String, Object> map = toMap(workflow);
		Long workflowId = workflow.getId();

		// Get all workflow document templates.
		if (!shortLayout) {
			WorkflDocTmpltDao dao = new WorkflDocTmpltDao(caller, getIdentityProvider());
			List<WorkflDocTmplt> docTmplts = dao.findTemplates(workflowId, false, connection);
			List<Map<String, Object>> doclist = new LinkedList<>();
			for (WorkflDocTmplt docTmplt : docTmplts) {
				Map<String, Object> docmap = new HashMap<>();
				docmap.put("documentid", docTmplt.getId());
				docmap.put("documentname", docTmplt.getName());
				docmap.put("documentsize", WorkflDocumentDao.fileSize(docTmplt));
				doclist.add(docmap);
			}
			map.put("docs", doclist);
		}

		// Get all workflow closures.
		if (!shortLayout) {
			WorkflClosureDao closureDao = new WorkflClosureDao(caller, getIdentityProvider());
			WorkflClosure search = new WorkflClosure();
			search.setWorkflowId(workflowId);
			List<WorkflClosure> workflowClosures = closureDao.findByExample(search, connection);
			List<Map<String, Object>> closureList = new LinkedList<>();
			for (WorkflClosure closure : workflowClosures) {
				Map<String, Object> closureMap = toMap(closure);
				closureList.add(closureMap);
			}
			map.put("closures", closureList);
		}

		// Get all workflow template editors/admins.
		if (!shortLayout) {
			WorkflAdminDao adminDao = new WorkflAdminDao(caller, getIdentityProvider());
			WorkflAdmin search = new WorkflAdmin();
			search.setTemplateId(workflowId);
			List<WorkflAdmin> wfAdmins = adminDao.findByExample(search, connection);
			List<Map<String, Object>> editorsUsis = new LinkedList<>();
			List<String> editorNamesUser = new LinkedList<>();
			List<String> editorNamesGroup = new LinkedList<>();
			for (WorkflAdmin wfUser : wfAdmins) {
				Map<String, Object> editorMap = new HashMap<>();
				// An admin entry names a user, a group or a generic group; the first non-null id
				// decides the type. An entry with none of them is dropped.
				if (wfUser.getUserId() != null) {
					SecSignID userId = findSecSignId(wfUser.getUserId(), caller, connection);
					if(userId == null) {
						// A dangling id means inconsistent stored data, so the request fails with
						// status 500 rather than returning a partial editor list.
						throw new RestException("Could not find user editor/admin for useridid '" + wfUser.getUserId() + "' for workflow template '" + workflowId + "'", 500);
					}
					editorNamesUser.add(userId.getUserName());
					editorMap.put("name", userId.getUserName());
					editorMap.put("user_type", "user");
				} else if (wfUser.getUserGroupId() != null) {
					UserGroup userGroup = findUserGroup(wfUser.getUserGroupId(), caller, connection);
					if(userGroup == null) {
						throw new RestException("Could not find user editor/admin group for group id '" + wfUser.getUserGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					editorNamesGroup.add(userGroup.getName());
					editorMap.put("name", userGroup.getName());
					editorMap.put("user_type", "group");
				} else if (wfUser.getGenericUserGroupId() != null) {
					GenericUserGroup userGroup
							= new GenericUserGroupRepository(caller, getIdentityProvider()).getById(wfUser.getGenericUserGroupId(), connection);
					if(userGroup == null) {
						throw new RestException("Could not find user editor/admin generic group for generic group id '" + wfUser.getGenericUserGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					// Generic groups appear only in the combined editor list, not in the separate
					// name lists used for users and groups.
					editorMap.put("name", userGroup.getName());
					editorMap.put("user_type", "group");
				}
				if (!editorMap.isEmpty()) {
					editorsUsis.add(editorMap);
				}
			}
			map.put("templateeditors_users", editorNamesUser);
			map.put("templateeditors_groups", editorNamesGroup);
			map.put("templateeditors", editorsUsis);
		}

		// Get all workflow users.
		if (!shortLayout) {
			WorkflAccessDao wfAccessDao = new WorkflAccessDao(caller, getIdentityProvider());
			WorkflAccess search = new WorkflAccess();
			search.setTemplateId(workflowId);
			List<WorkflAccess> wfAccess = wfAccessDao.findByExample(search, connection);
			List<Map<String, Object>> usiList = new LinkedList<>();
			List<String> userNamesUsers = new LinkedList<>();
			List<String> userNamesGroups = new LinkedList<>();
			List<String> userNamesExtGroups = new LinkedList<>();
			for (WorkflAccess item : wfAccess) {
				Map<String, Object> usiMap = new HashMap<>();
				if (item.getUserId() != null) {
					SecSignID userId = findSecSignId(item.getUserId(), caller, connection);
					if(userId == null) {
						throw new RestException("Could not find workflow template user for useridid '" + item.getUserId() + "' for workflow template '" + workflowId + "'", 500);
					}
					userNamesUsers.add(userId.getUserName());
					usiMap.put("name", userId.getUserName());
					usiMap.put("user_type", "user");
				} else if (item.getUserGroupId() != null) {
					UserGroup userGroup = findUserGroup(item.getUserGroupId(), caller, connection);
					if(userGroup == null) {
						throw new RestException("Could not find workflow template user group for group id '" + item.getUserGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					userNamesGroups.add(userGroup.getName());
					usiMap.put("name", userGroup.getName());
					usiMap.put("user_type", "group");
				} else if (item.getGenericUserGroupId() != null) {
					GenericUserGroup userGroup
							= new GenericUserGroupRepository(caller, getIdentityProvider()).getById(item.getGenericUserGroupId(), connection);
					if(userGroup == null) {
						throw new RestException("Could not find workflow template generic group for generic group id '" + item.getGenericUserGroupId() + "' for workflow template '" + workflowId + "'", 500);
					}
					// As with editors, generic groups appear only in the combined list; external
					// groups get both a name-list entry and a combined entry.
					usiMap.put("name", userGroup.getName());
					usiMap.put("user_type", "group");
				} else if (item.getExtUserGroup() != null) {
					userNamesExtGroups.add(item.getExtUserGroup());
					usiMap.put("name", item.getExtUserGroup());
					usiMap.put("user_type", "group");
				}
				if (!usiMap.isEmpty()) {
					usiList.add(usiMap);
				}
			}
			map.put("templateusers_users", userNamesUsers);
			map.put("templateusers_groups", userNamesGroups);
			map.put("templateusers_extgroups", userNamesExtGroups);
			map.put("templateusers", usiList);
		}

		// Get all portfolio managers and portfolio observers.
		if (!shortLayout) {
			map.put("portfoliomanagers", portfolioManagerList(workflowId, null, caller, connection));
			map.put("portfolioobservers", getDetailsList(workflowId, null, caller, connection));
		}

		// Put workflow steps and all their data into the result map
		WorkflowStepDao workflowStepDao = new WorkflowStepDao(caller, getIdentityProvider());
		List<WorkflowStep> workflowSteps = workflowStepDao.getStepsByWorkflowId(workflowId, connection);
		// All step details follow the layout, so a short layout gives steps without logging data,
		// numbers, document access or template names.
		final boolean loggable = !shortLayout;
		final boolean withDocAccess = !shortLayout;
		final boolean withDocTmplNames = !shortLayout;
		final boolean withStepNumber = !shortLayout;
		List<Map<String, Object>> steps = new LinkedList<>();
		for (WorkflowStep step : workflowSteps) {
			Map<String, Object> stepmap = stepToMap(step,
					loggable, withStepNumber,
					withDocAccess, withDocTmplNames, caller, connection);
			steps.add(stepmap);
		}
		map.put("steps", steps);

		// Add mail inbox address
		final Long mailBoxId = workflow.getEmailInboxId();
		// The inbox is looked up by id and its address read directly, so the id must refer to an
		// existing inbox.
		if (mailBoxId != null) {
			String portfManagerMailBoxAddr =
					new InboxService(caller, getIdentityProvider()).getById(mailBoxId, connection).getEmailAddress();
			map.put("mailinboxaddress", portfManagerMailBoxAddr);
		}

		// Add email template.
		if (workflow.getEmailTemplateId() != null) {
			// The template fields are merged into the top level of the map, so a key they share
			// with the workflow data replaces the earlier value.
			map.putAll(TransferObject.toMap(caller.getEmailTemplates().getTemplate(workflow.getEmailTemplateId())));
		}
		return map;
	}

	/**
	 * Returns null, not an empty list, when the step has no signers, so callers have to check for
	 * null.
	 */
	protected List<Map<String, Object>> stepSignersToMaps(WorkflowStep workflowStep, final RequestContext caller,
			final Connection connection) throws SecSignerException, SecResultException, RestException, SQLException, ServiceException {
		WorkflStepSignerDao signerDao = new WorkflStepSignerDao(caller, getIdentityProvider());
		List<WorkflStepSigner> stepSigners = signerDao.findByStep(workflowStep, connection);
		if (stepSigners.isEmpty()) {
			return null;
		}
		List<Map<String, Object>> signersList = new ArrayList<>(stepSigners.size());
		for (WorkflStepSigner signer : stepSigners) {
			Map<String, Object> stepSigner = signerToMap(signer);
			String name;
			// A signer is a user, a group, or otherwise identified only by a free-text name; only
			// user signers get title and name fields from their profile.
			if (signer.getUserIdId() != null) {
				SecSignID signerId = getSecSignId(signer.getUserIdId(), caller, connection);
				if(signerId == null) {
					throw new RestException("Could not find workflow step signer for useridid '" + signer.getUserIdId() + "' for workflow template '" + workflowStep.getWorkflowId() + "'", 500);
				}
				name = signerId.getUserName();
				// Looks up the profile by the SecSign ID; the returned profile is used without a
				// null check.
				IdProfile signerIdProfile = new IdProfileDao(caller, getIdentityProvider()).findBySecSignId(signerId, connection);
				stepSigner.put("title", signerIdProfile.getTitle());
				stepSigner.put("firstname", signerIdProfile.getFirstName());
				stepSigner.put("lastname", signerIdProfile.getLastName());
			} else if (signer.getUserGroupId() != null) {
				UserGroup signerUserGroup = findUserGroup(signer.getUserGroupId(), caller, connection);
				if(signerUserGroup == null) {
					throw new RestException("Could not find workflow step signer group for group id '" + signer.getUserGroupId() + "' for workflow template '" + workflowStep.getWorkflowId() + "'", 500);
				}
				name = signerUserGroup.getName();
			} else {
				name = signer.getSignerName();
			}
			stepSigner.put("name", name);
			signersList.add(stepSigner);
		}
		return signersList;
	}

	protected List<Map<String, Object>> portfolioStepDetails(WorkflPfStep pfStep, WorkflPortfolio portfolio,
			final RequestContext caller, final Connection connection)
					throws RestException, SQLException, ServiceException, SecResultException, SecSignerException {
		return caller.getStepService().toSignerMaps(pfStep, portfolio);
	}

	protected List<Map<String, Object>> stepDocAccessToMaps(WorkflowStep workflowStep, final RequestContext caller,
			final Connection connection)
					throws RestException, SQLException {
		// Rejects a step that has not been saved yet, since access entries are found by the step
		// id.
		if (workflowStep == null || workflowStep.getId() == null) {
			throw new RestException("Cannot get workflow step document access entry. The workflow step is null.", 400);
		}
		WorkflDocAccessDao docAccessDao = new WorkflDocAccessDao(caller, getIdentityProvider());
		WorkflDocAccess docAccess = new WorkflDocAccess();
		docAccess.setWorkflowStepId(workflowStep.getId());
		List<WorkflDocAccess> accesses = docAccessDao.findByExample(docAccess, connection);
		// As with signers, no access entries yields null rather than an empty list.
		if (accesses.isEmpty()) {
			return null;
		}
		List<Map<String, Object>> accessList = new ArrayList<>(accesses.size());
		for (WorkflDocAccess access : accesses) {
			Map<String, Object> accessMap = toMap(access);
			accessMap.put("docid", access.getWorkflDocTmplId());
			accessMap.put("visible", access.getWorkflowDocAccess());
			accessMap.put("signable", access.getWorkflowDocSign());
			accessList.add(accessMap);
		}
		return accessList;
	}

	/**
	 * Gets portfolio managers.
	 * 
	 * @param workflowId   - workflow id.
	 * @param portfolioId  - optional portfolio id.
	 * @param caller       - the context.
	 * @param conn         - Database connection.
	 * @return List of maps.
	 * @throws SQLException     if anything goes wrong while calling the database.
	 * @throws RestException    if both ids are null or a lookup fails.
	 * @throws ServiceException if building the result fails.
	 */
	protected List<Map<String, Object>> portfolioManagerList(Long workflowId, Long portfolioId,
			final RequestContext caller, final Connection conn)
			throws SecSignerException, SecResultException, SQLException, RestException, ServiceException {
		List<? extends ScopeKey> portfMgrs;
		// At least one id is required. When both are given, the portfolio id wins and its own
		// managers are returned instead of those from the template.
		if (workflowId == null && portfolioId == null) {
			throw new RestException("Cannot get portfolio manager details list. Workflow ID and portfolio ID is null.", 400);
		}
		if (portfolioId == null) {
			WorkflowManagerService mgrService = new WorkflowManagerService(caller, getIdentityProvider());
			WorkflowManager search = new WorkflowManager();
			search.setWorkflowId(workflowId);
			portfMgrs = mgrService.findByExample(search, conn);
		} else {
			WorkflPfManagerDao pfMgrDao = new WorkflPfManagerDao(caller, getIdentityProvider());
			portfMgrs = pfMgrDao.findByPortfolioId(portfolioId, conn);
		}
		return toUserEntries(portfMgrs, caller, conn);
	}

	protected List<Map<String, Object>> getDetailsList(Long workflowId, Long portfolioId, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		// At least one ID is required; when both are given, the portfolio ID wins and the workflow
		// ID is ignored.
		if (workflowId == null && portfolioId == null) {
			throw internalError("Cannot get details list. Workflow ID and portfolio ID are both null.");
		}
		List<? extends ScopeKey> fromList;
		if (portfolioId == null) {
			WorkflowObserverService service = new WorkflowObserverService(ctx, getIdentityProvider());
                    WorkflowObserver example = new WorkflowObserver();
			example.setWorkflowId(workflowId);
			fromList = service.findByExample(example, conn);
		} else {
			WorkflPfObserverDao dao = new WorkflPfObserverDao(ctx, getIdentityProvider());
                    WorkflPfObserver example = new WorkflPfObserver();
			example.setPortfolioId3(portfolioId);
			fromList = dao.findByExample(example, conn);
		}
		return toUserEntries(fromList, ctx, conn);
	}
	
	
	protected List<Map<String, Object>> getPortfolioObserverDetails(Long pfId, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		if (pfId == null) {
			throw internalError("Cannot get portfolio observer details list. Portfolio ID is null.");
		}
		WorkflPfObserverDao dao = new WorkflPfObserverDao(ctx, getIdentityProvider());
            WorkflPfObserver example = new WorkflPfObserver();
		example.setPortfolioId3(pfId);
		return toUserEntries(dao.findByExample(example, conn), ctx, conn);
	}
	
	/**
	 * Each key contributes the first ID that is set, checked in the order user, user group,
	 * generic group; keys with none of them are dropped. A user or group that cannot be found
	 * aborts the whole list with a server error.
	 */
	private final List<Map<String, Object>> toUserEntries(
            List<? extends ScopeKey> keys,
            RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		List<Map<String, Object>> details = new LinkedList<>();
		for (ScopeKey key : keys) {
			Map<String, Object> map = new HashMap<>();
			if (key.getUserId() != null) {
				SecSignID secSignId = findSecSignId(key.getUserId(), ctx, conn);
				if (secSignId == null) {
					throw new SecResultException("Could not find workflow manager/observer user for useridid '" + key.getUserId() + "'", HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
				map.put("name", secSignId.getUserName());
				map.put("user_type", "user");
				// Only user entries carry the "manager" flag; group entries never have it.
				map.put("manager", isManager(findUser(secSignId.getUserName(), ctx, conn)));
			} else if (key.getPortfolioId() != null) {
				UserGroup group = findUserGroup(key.getPortfolioId(), ctx, conn);
				if (group == null) {
					throw new SecResultException("Could not find workflow manager/observer user group for group id '" + key.getPortfolioId() + "'", HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
				map.put("name", group.getName());
				map.put("user_type", "group");
			} else if (key.getOrgId() != null) {
				map.put("name", new GenericUserGroupRepository(ctx, getIdentityProvider()).getReferencedGroupName(key.getOrgId(), conn));
				map.put("user_type", "group");
				map.put("generic", "true");
			}
			if (!map.isEmpty()) {
				details.add(map);
			}
		}
		return details;
	}

	/**
	 * Returns the SecSign ID with the given name in the current organisation, or null when there is none.
	 */
	private SecSignID findUser(String userName, RequestContext ctx, Connection conn) throws SQLException, SecSignerException {
		return new SecSignIdBL(ctx, getIdentityProvider()).getSecSignIdForUsername(userName, getSessionOrgId(), false, conn);
	}

	/**
	 * Returns whether the user of the SecSign ID is a manager of at least one workflow template.
	 */
	private boolean isManager(SecSignID user) throws SQLException {
		if (user == null || user.getUserIdId() == null) {
			return false;
		}
		WorkflowManager search = new WorkflowManager();
		search.setUserId(user.getUserIdId());
		RequestContext ctx = RequestContext.getInstance();
		Connection conn = ctx.openConnection();
		try {
			return !new WorkflowManagerService(ctx, getIdentityProvider()).findByExample(search, conn).isEmpty();
		} finally {
			ctx.releaseConnection(conn);
		}
	}
	
	
	/**
	 * Returns a Map with the signature annotations for the given workflow portfolio step,
	 * as provided by the portfolio service of the request context.
	 * 
	 * @param pf the workflow portfolio
	 * @param step the workflow portfolio step
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return Map of IDs to lists of portfolio document signature annotations
	 * @throws SQLException if a database failed
	 * @throws SecResultException if texts are missing or invalid data is found
	 */
	protected Map<Long, List<WflPfDocSigAnnot>> getPortfolioStepAnnotations(WorkflPortfolio pf, WorkflPfStep step, RequestContext ctx, Connection conn) throws SQLException, SecResultException {
		return ctx.getStepService().getSignatureAnnotations(pf, step);
	}
	
	/**
	 * Returns a Map with the signature annotations for the given workflow step.
	 * Annotations without signature annotation data are skipped.
	 * 
	 * @param step the workflow step
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return Map of workflow step IDs to lists of signature annotations
	 * @throws SQLException if a database failed
	 */
	protected Map<Long, List<WflDocSigAnnot>> getStepSignatureAnnotations(WorkflowStep step, RequestContext ctx, Connection conn) throws SQLException {
		Objects.requireNonNull(step, "Cannot get signature annotation for worklflow step. Workflow step is null.");
		WflDocSigAnnotDao dao = new WflDocSigAnnotDao(ctx, getIdentityProvider());
            WflDocSigAnnot example = new WflDocSigAnnot();
		example.setWorkflowStepId(step.getId());
		List<WflDocSigAnnot> annotList = dao.findByExample(example, conn);	
            Map<Long, List<WflDocSigAnnot>> map = new LinkedHashMap<>();
		for (WflDocSigAnnot wdsa : annotList) {
			// Annotations without annotation data are skipped, so a step with only such entries
			// yields an empty map.
			if(wdsa.getSigAnnotation() == null) {
				continue;
			}
			// Entries are grouped by step ID in query order; the query is by one step, so at most
			// one key results.
			List<WflDocSigAnnot> sublist = map.computeIfAbsent(wdsa.getWorkflowStepId(),  k -> new ArrayList<>());
			sublist.add(wdsa);
		}

		Logger.logTrace("Found " + map.size() + " signature annotation positions for workflow step with ID '" + step.getId() + "'.");
		return map;
	}
	
	/**
	 * The label comes from the metadata type's "name" entry and is left out when no type is set.
	 */
	public static Map<String, Object> getPortfolioMetaDataMap(WorkflPfMetaData wpmd) throws ServiceException {
		Map<String, Object> map;
		try {
			map = toMap(wpmd);
			if(wpmd.getWflMetaDataType() != null) {
				map.put("label", dataTypeToMap(wpmd.getWflMetaDataType()).get("name"));
			}
		} catch (ServiceException e) {
			throw e;
		} catch (SecSignerException e) {
			throw new ServiceException(e.getMessage(), e);
		}
            map.put("isredirectdata",    WorkflPfMetaDataDao.isRedirectToApplication(wpmd.getName()));
            map.put("iscustomerdata",    WorkflPfMetaDataDao.isReservedName(wpmd.getName()));
            map.put("isappdata", WorkflPfMetaDataDao.isRedirectSetting(wpmd.getName()));
		return map;
	}
	
	protected static Map<String, Object> dataTypeToMap(WflMetaDataType wmtd) throws SecSignerException {
		Map<String, Object> map = toMap(wmtd);
		map.put("datatype", DataTypeBl.getDataTypeName(wmtd.getDataTypeId().intValue()));
		return map;
	}
	
    protected Map<String, Object> getStepDetails(WorkflowStep step, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException {
		return stepToMap(step, true, true, true, true, ctx, conn);
	}
	
    protected Map<String, Object> stepToMap(WorkflowStep step, boolean addSigners, boolean addForm, boolean addAuth, boolean addSigPos, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException {
		Map<String, Object> map = toMap(step);
		// The first action name is the primary action; any further names are joined into
		// "actionalternatives", so a list of ["a","b"] gives "b, a"... rather "a, b". An empty
		// list fails here.
		List<String> actionNames = new ArrayList<>();
		for (Long actionTypeId : new WflActionOptionDao(ctx, getIdentityProvider()).getActionTypeIds(step.getWorkflowActionId(), conn)) {
			actionNames.add(WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue()));
		}
		map.put("action", actionNames.get(0));
		map.put("wflactiontypeid", actionNames.get(0)); 
		map.put("processedbyusername", null);
		if(actionNames.size() > 1) {
			map.put("actionalternatives", actionNames.stream().map(s -> s.toString()).collect(Collectors.joining(", ")));
		} 
		
		if(addAuth) {
			List<Long> auths = BlFactory.getInstance(WflActionOptionDao.class).getAccessTypeIds(step.getWorkflowActionId(), conn);
			// Duplicate access type IDs are removed so the single-entry check below and the
			// alternatives list each see every type once.
			auths = auths.stream().distinct().collect(Collectors.toList());
			// a single access type 1 is left unset
			if(auths.size() == 1 && auths.get(0).intValue() == 1) {
				map.put("auth", null);
			} else {
				Map<String, Object> authMap = new HashMap<>();
				authMap.put("deprecated", Boolean.TRUE);
				// The first access type becomes the primary method; with more than one, all of
				// them, including the first, are listed as alternatives.
				authMap.put("accesstype", auths.get(0));
				authMap.put("access", Boolean.TRUE);
				authMap.put("method", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				authMap.put("methodaccess", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				if(auths.size() > 1) {
					authMap.put("methodaccessalternatives", auths.stream().map(id -> WorkflAccessTypeDao.typeToCode(id.intValue())).collect(Collectors.toList()));
				}
				map.put("auth", authMap);
			}
			// The approval types are not deduplicated, unlike the access types above, so repeated
			// IDs reach the alternatives list.
			auths = BlFactory.getInstance(WflActionOptionDao.class).getSigApprovalTypeIds(step.getWorkflowActionId(), conn);
			// a single approval type 1 is left unset
			if (auths.size() == 1 && auths.get(0).intValue() == 1) {
				map.put("sigapproval", null); 
			} else {
				Map<String, Object> sigAuthMap = new HashMap<>();
				sigAuthMap.put("deprecated", Boolean.TRUE);
				sigAuthMap.put("accesstype", auths.get(0));
				sigAuthMap.put("method", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				sigAuthMap.put("methodconfirm", WorkflAccessTypeDao.typeToCode(auths.get(0).intValue()));
				sigAuthMap.put("confirm", Boolean.TRUE);
				if(auths.size() > 1) {
					sigAuthMap.put("methodconfirmalternatives", auths.stream().map(id -> WorkflAccessTypeDao.typeToCode(id.intValue())).collect(Collectors.toList()));
				}
				map.put("sigapproval", sigAuthMap);
			}
			
			// With only a signature approval, it also serves as the auth entry; with both set, the
			// auth entry is marked as confirmed.
			if(map.get("auth") == null && map.get("sigapproval") != null) {
				map.put("auth", map.get("sigapproval"));
			} else if (map.get("auth") != null && map.get("sigapproval") != null) {
				// if both items are set, it implies confirmation
				Map<String, Object> authMap = MapHelper.getValue(map, "auth");
				authMap.put("confirm", Boolean.TRUE);	
			}
		}

		if(addSigPos) {
			List<Map<String, Object>> list = new ArrayList<>();
			Map<Long, List<WflDocSigAnnot>> annotMap = getStepSignatureAnnotations(step, ctx, conn);		
			if(annotMap != null) { 
	                for (Map.Entry<Long, List<WflDocSigAnnot>> e : annotMap.entrySet()) {	
	                	for(WflDocSigAnnot wdsa : e.getValue()) {
	                		list.add(annotToMap(wdsa));
	                	}
	                }
			}
			// An empty position list is stored as null rather than as an empty list.
			if(CollectionUtils.isEmpty(list)) {
				map.put("sigpos", null);
			} else {
				map.put("sigpos", list);
			}
		}
		
		if(addSigners) {
			map.put("signers", stepSignersToMaps(step, ctx, conn));
			map.put("docrestrictions",  stepDocAccessToMaps(step, ctx, conn));
		}
		if(addForm) {
			FormWorkflowStepDao service = new FormWorkflowStepDao(ctx, getIdentityProvider());
			List<Map<String, Object>> formAssociatioData = service.getSignerFormAssociations(step.getId(), conn);
			map.put("form", formAssociatioData);
		} 
		return map;
	}
	
	protected Map<String, Object> getPortfolioStepDetails(WorkflPfStep step, WorkflPortfolio workflPortfolio, RequestContext ctx, Connection conn) throws SecResultException, SQLException, SecSignerException {
		return ctx.getStepService().toStepMap(step, workflPortfolio, true, true, true, true, true);
	}
	
	public static Map<String, Object> messageToMap(WorkflPfMessage wpm, RequestContext ctx, Connection conn) {
		Map<String, Object> map = new HashMap<>();
            map.put("workflpfmessageid",  wpm.getId());
            // A failed name lookup is logged and leaves the full name null, so the message map is
            // still returned.
            String fullName = null;
            try {
                fullName = PortfolioDownloads.describeUser(wpm.getCreatedBy(), ctx, conn);
            } catch (SQLException | SecResultException | SecSignerException ex) {
                    Logger.logException(ex);
                    Logger.logError("Error while determining full name for message creator for message " + wpm);
            }
            map.put("createdbyfullname", fullName);
            map.put("createdby",         wpm.getCreatedBy());
            map.put("datecreated",       wpm.getDateCreated());
            // Reset so a failed lookup for the modifier does not reuse the creator's name.
            fullName = null;
            try {
                fullName = PortfolioDownloads.describeUser(wpm.getModifiedBy(), ctx, conn);
            } catch (SQLException | SecResultException | SecSignerException ex) {
                    Logger.logException(ex);
                    Logger.logError("Error while determining full name for message author for message " + wpm);
            }
            map.put("modifiedbyfullname", fullName);
            map.put("modifiedby",         wpm.getModifiedBy());
            map.put("datechanged",        wpm.getDateChanged());
            map.put("workflportfolioid",  wpm.getWorkflPortfolioId());
            map.put("workflpfstepid",     wpm.getWorkflPfStepId());
            map.put("messagebody",        wpm.getMessageBody());
		return map;
	}
	
	public static Map<String, Object> signerToMap(WorkflStepSigner signer) {
            return signerToMap(signer, true);
	}
	
	public static Map<String, Object> signerToMap(WorkflStepSigner signer, boolean addBaseData) {
		// Without base data only the signer fields below are set, starting from an empty map.
		Map<String, Object> map = addBaseData ? toMap(signer) : new HashMap<>();
		map.put("signerid", signer.getId());
		map.put("name", signer.getSignerName());
            map.put("title",            signer.getSignerTitle());
            map.put("company",          signer.getSignerCompany());
            map.put("firstname",        signer.getSignerFirstName());
            map.put("lastname",         signer.getSignerLastName());
            map.put("emailaddress",     signer.getEmailAddress());
		Long s_type_id = signer.getWorkflSignerTypeId();
		// The type ID and type name are added only when a signer type is set.
		if(s_type_id != null) {
                map.put("signer_type_id",    s_type_id);
                map.put("signer_type",       SignerType.typeNameOf(s_type_id.intValue()));
		}
		return map;
	}

    protected Map<String, Object> annotToMap(WflDocSigAnnot annot) throws SecSignerException, SecResultException {
        Map<String, Object> map = WorkflowPfDocSigAnnotDao.buildSigPositionMap(annot.getSigAnnotation());
            map.put("tmpltdocid", annot.getWorkflDocTmpltId());
		map.put("signstack", Boolean.FALSE);
		// The annotation ID is added only for stored annotations, so unsaved ones carry no
		// "wfldocsigannotid" key.
		if(annot.getId() != null) {
                map.put("wfldocsigannotid",  annot.getId());
		}
		// An annotation without a document template is a sign-stack position, so "docid" is null
		// and "signstack" is true.
		if(annot.getWorkflDocTmpltId() != null) {
                map.put("docid", annot.getWorkflDocTmpltId());
		} else {
                map.put("docid",     null);
                map.put("signstack", Boolean.TRUE);
		}
		return map;
	}

    /**
     * Converts a signature annotation into a map; with {@code hideIcons} the signer icon and the
     * background image are left out.
     */
    protected Map<String, Object> annotationToMap(SigAnnotation annotation, boolean hideIcons) {
        Map<String, Object> map = toMap(annotation);
        if (hideIcons) {
            map.remove("signericonimg");
            map.remove("backgroundimg");
        }
        return map;
    }

    /** @return the first value of the request parameter as Long */
    protected Long getLongParamValue(String name) {
        return getParamLong(name);
    }
    
    
    /**
     * Return a list of {@linkplain PDFAnnotationDataItem} based on the given signature positions,
     * the annotations of the given step or a default annotation.
     * 
     * @param pf the portfolio
     * @param step the portfolio step
     * @param docId the docId of the document to annotate
     * @param addDefaultIfEmpty if <code>true</code> a default annotation is added when no other was found
     * @param params the default annotation parameters.  
     * @param ctx the request context for data access
     * @param conn the current DB connection to use
     * @return a list of {@linkplain PDFAnnotationDataItem}
     * @throws SecSignerException if annotation data could not be processed
     * @throws SQLException if a database failed
     * @throws SecResultException if texts are missing or invalid data is found
     */
    protected List<PDFAnnotationDataItem> getAnnotationItems(WorkflPortfolio pf, WorkflPfStep step, Long docId, 
                boolean addDefaultIfEmpty, Map<String, Object> params, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
        
        // find the ActionType
        int actionTypeValue = -1;
        // With a step, the signature level comes from the step's action; without one, it comes
        // from the "action" parameter. If neither yields a level of zero or more, the request is
        // rejected as a bad request.
        if(step != null) {
            WflActionOptionDao optionDao = new WflActionOptionDao(ctx, null);
            Long actionOptionValue = optionDao.getActionTypeId(step.getWorkflowActionId(), conn);
            actionTypeValue = WorkflActionTypeDao.getSignatureLevel(actionOptionValue.intValue());
        } else {
            Integer type = getInteger("action", params);
             if (type != null) {
                 actionTypeValue = WorkflActionTypeDao.getSignatureLevel(type);
            } 
        }
        if(actionTypeValue < 0 ) {
            throw new SecResultException("Could not get signature annotation type. Neither sent nor found in workflow step.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        SigAnnotation sigAnnotation = getSigAnnotation(actionTypeValue, ctx, conn);  

        List<PDFAnnotationDataItem> items = new ArrayList<>();
        List<Map<String, Object>> sigPosData = MapHelper.getMapList(params, "sigpos");
        
        // Signature positions from the caller take precedence over those stored on the step; the
        // stored ones are used only when the caller sends none.
        if(!CollectionUtils.isEmpty(sigPosData)) {
            // -- use the annotations provided by the caller that refer to the requested document or to no document
            WorkflDocument doc = getWorkflowDocument(docId, true, ctx, conn);
            for (Map<String, Object> sigPos : sigPosData) {
                if(CollectionUtils.isEmpty(sigPos)) {
                    continue;
                }
                Long reqDocId = MapHelper.getLong(sigPos, "wrkfldocid", "docid");
                // A position with no document ID applies to every document; one with a document ID
                // applies only to the requested document.
                if(reqDocId == null || reqDocId.equals(docId)) {
                    PDFAnnotationDataItem d = createSigAnnotation(sigPos, sigAnnotation, ctx, conn, doc);
                    if(d!= null) {
                        items.add(d);
                    }
                }
            }
        } else if(step != null){
            // check if this is a step that already has annotations
            Map<Long, List<WflPfDocSigAnnot>> annMap = getPortfolioStepAnnotations(pf, step, ctx, conn);
            List<WflPfDocSigAnnot> annotations = annMap.get(step.getId());
            if(CollectionUtils.isNotEmpty(annotations)) {
                PDFAnnotationDataItem item = null;
                for (WflPfDocSigAnnot ann : annotations) {
                    if(ann.getSigAnnotation() == null) {
                        continue;
                    }
                    // A stored annotation tied to a specific document, and not signed in stack, is
                    // used only for that document. Stack annotations, and annotations without a
                    // document, apply to every document.
                    if(!ann.getSignInStack() && ann.getWorkflDocumentId() != null) {
                        if(ann.getWorkflDocumentId().equals(docId)) {
                            item = createAnnotationItem(ann.getSigAnnotation(), params);
                            item.setIsEndorsement(ann.getEndorsement());
                            item.setIsInitials(ann.getInitials());
                            items.add(item);
                        }
                    } else {
                        items.add(createAnnotationItem(ann.getSigAnnotation(), params)); 
                    }
                }
            }
        }

        // fall-back w/o restriction we create an annotation 
        // and potentially apply the default values
        if(items.isEmpty()) {
            if(addDefaultIfEmpty) {
                items.add(createDefaultAnnotationItem(params));
            }
        }
        return items;
    }

	/**
	 * Returns a signature annotation with the default values of a new annotation item; the
	 * request gives no position for it.
	 */
	protected static PDFAnnotationDataItem createDefaultAnnotationItem(Map<String, Object> params) {
		return new PDFAnnotationDataItem();
	}

	/**
	 * Returns a signature annotation based on the given data.
	 * If the data is <code>null</code> a default one is returned.
	 * 
	 * @param data the serialized signature annotation to use
	 * @param params the default values to use
	 * @return a parsed PDFAnnotationDataItem or a default one if data is <code>null</code>
	 * @throws SecResultException if texts are missing or invalid data is found
	 * @throws SecSignerException if data could not be parsed
	 */
	protected static PDFAnnotationDataItem createAnnotationItem(String data, Map<String, Object> params) throws SecSignerException, SecResultException {
	    // A null serialized annotation falls back to the default built from params instead of
	    // failing to parse.
	    if(data == null) {
            return createDefaultAnnotationItem(params);
	    }

        return PdfAnnotationDataMapper.parseItem(data);
	}
	
	/**
	 * Returns the number of documents that have been signed by the current user and are included in the
	 * given documents list and whose history has one of the given states
	 * <p>
	 * The documents must all belong to a workflow portfolio.
	 * 
	 * 
	 * @param wflPortfolio the workflow portfolio.
	 * @param workflPfStep the workflow portfolio step
	 * @param docs the documents. No signatures on other documents will be taken.
         * @param statusIds the states of the history entries
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return the number of total signed documents.
	 * @throws SecSignerException if the query pattern could not be set
	 * @throws SQLException if a database failed
	 */
	protected long countSignedDocuments(WorkflPortfolio wflPortfolio, WorkflPfStep workflPfStep, List<? extends DocumentTemplate> docs, int[] statusIds, RequestContext ctx, Connection conn) throws SecSignerException, SQLException {
            // find the history entries in which the current user has signed a document
            WorkflowHistoryService hService =  new WorkflowHistoryService(ctx, getIdentityProvider());
            List<WorkflowHistory> histList;
            // External sessions count signatures by the signer's user ID, all other sessions by
            // the current user's ID.
            if(session instanceof ExternalSession) {
                WflPfStepSigner signer = ((ExternalSession)session).getSigner();
                histList = hService.findHistoriesForUser(
                                wflPortfolio.getId(), 
                                signer.getUserIdId(), 
                                statusIds, 
                                WorkflPfStatusDao.signedStatusIds,
                                conn);
            } else {
                Long userID = getEffectiveUserId();
                histList = hService.findHistoriesForUser(wflPortfolio.getId(), userID, statusIds, WorkflPfStatusDao.signedStatusIds, conn);
            }
            // With no matching history entries the document query is skipped and the count is
            // zero.
            if(histList.isEmpty()) {
                return 0;
            }

            WorkflDocHistoryDao service = new WorkflDocHistoryDao(ctx, getIdentityProvider());
            List<Long> historyIds = BaseDao.idsOf(histList);

            WorkflDocHistory w = new WorkflDocHistory();
            w.setWflStepDocSign(Boolean.TRUE);
            try {
                // The history ID condition limits the count to documents signed in the histories
                // found above.
                w.addCondition("workflowHistoryId", 12, historyIds);
            } catch (BoException ex) {
                throw new SecSignerException("Cannot set QBE pattern for workflowHistoryId in WorkflDocHistory: " + ex.getMessage(), ex);
            }
            // we only count the documents that were signed and belong to the given documents
            if(!CollectionUtils.isEmpty(docs)) {
                Set<Long> ids = docs.stream().map(doc -> doc.getDocumentId()).collect(Collectors.toSet());
                try {
                    w.addCondition("documentId", 12, ids);
                } catch (BoException ex) {
                    throw new SecSignerException("Cannot set QBE pattern for workflDocumentId in WorkflSignedDoc pattern: " + ex.getMessage(), ex);
                }
            }
            return service.countBo(w, conn);   
	}
	
	/**
	 * Returns a list of document IDs belonging to the given workflow portfolio.
	 * @param pf the workflow portfolio
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return a list of documents
	 * @throws SecSignerException if the IDs could not be determined
	 * @throws SQLException on database access error
	 */
	protected List<Long> getPortfolioDocumentIds(WorkflPortfolio pf, RequestContext ctx, Connection conn) throws SecSignerException, SQLException {
            // Despite the method name, the result is the IDs of the portfolio steps found for the
            // portfolio.
            WorkflPfStepDao dao = new WorkflPfStepDao(ctx, getIdentityProvider());
            List<WorkflPfStep> portfolioSteps =  dao.findOrderedByPortfolioId(pf.getId(), conn);
		List<Long> stepIds = BaseDao.idsOf(portfolioSteps); 
		return stepIds;
	}
	
	
	/**
	 * Checks if the given workflow portfolio has the given status.
	 * <p>
	 * If the state is not the required one a HTTP status code 500 SecResultExcepiton
	 * is thrown, explaining the portfolio state.
	 * 
	 * @param pf the workflow portfolio
	 * @param allowedState the status the portfolio must have
	 * @throws SecResultException if the portfolio has not the required status.
	 */
	protected void checkPortfolioState(WorkflPortfolio pf, int allowedState) throws SecResultException {
		// -1 disables the owner-specific state, so only allowedState is accepted.
		checkPortfolioStateAllowed(pf, allowedState, -1);
	}
	
	/**
	 * Checks if the given workflow portfolio has the given status or a status relevant for the owner of the portfolio.
	 * <p>
	 * If the state is not the required one or the portfolio is owned by the current user and in the allowed user state
	 * a HTTP status code 500 SecResultExcepiton is thrown, explaining the portfolio state.
	 * 
	 * @param pf the workflow portfolio
	 * @param allowedState the state the portfolio must have
	 * @param userAllowedState the state that is allowed for the owner of the portfolio. -1 if none exists.
	 * @throws SecResultException if the portfolio has not the allowed status of if the current user is the owner and has not the user allowed state.
	 */
	protected void checkPortfolioStateAllowed(WorkflPortfolio pf, int allowedState, int userAllowedState) throws SecResultException {
		int id = pf.getId().intValue(); 	
		int status =  pf.getPortfolioState();
		int state = pf.getWorkflPfStatusId();
		Logger.logTrace("Check status of portfolio with ID '" + id + "' with state '" + WorkflPfStatusDao.getStatusDescription(state) + "' and status '" + WorkflPfStatusDao.getStatusDescription(status) + "' for allowed " + allowedState + " and user allowed " + userAllowedState +" states.");
		// A state of zero or below never passes the general check, even when allowedState matches
		// it.
		if(state  > 0 && state == allowedState) {
			return;
		}
		// Passing -1 or any value of zero or below turns off the owner check, which is how
		// checkPortfolioState limits itself to allowedState.
		if(userAllowedState > 0) {
			// check if current user is responsible for portfolio
			Long userId = pf.getCreatedBy();
			if(session instanceof ExternalSession) {
				if(userId != null && userId.equals(((ExternalSession)session).getSecretHash())) {
					if(state == userAllowedState) {
						return;
					}
				}
			} else {
				if(userId != null && userId.equals(getEffectiveUserId())) {
					if(state == userAllowedState) {
						return;
					}
				}
			}
		}
		// Reached when neither check returned; the portfolio ID, state and status go into the
		// error message.
		throwPortfolioStateError(id, state, status);
	}
	
	/**
	 * Checks if the given workflow portfolio has one of the allowed status.	
	 * <p>
	 * If the state is not the required one a HTTP status code 500 SecResultExcepiton
	 * is thrown, explaining the portfolio state.
	 * 
	 * @param pf the workflow portfolio
	 * @param allowedStates array with allowed states
	 * @param userAllowedStates array with allowed states in case the current user is the portfolio owner
	 * @throws SecResultException if the portfolio has not the required status.
	 */
	protected void checkPortfolioStateLists(WorkflPortfolio pf, int[] allowedStates, int[] userAllowedStates) throws SecResultException {
		int id = pf.getId().intValue(); 	
		int status =  pf.getPortfolioState();
		int state = pf.getWorkflPfStatusId();
		Logger.logTrace("Check status of portfolio with ID '" + id + "' with state '" + WorkflPfStatusDao.getStatusDescription(state) + "' and status '" + WorkflPfStatusDao.getStatusDescription(status) + "' for allowed " + Arrays.toString(allowedStates) + " and user allowed " + Arrays.toString(userAllowedStates) +" states.");
		// A null allowed-states array skips the general check, so only the owner check below can
		// pass the portfolio.
		if(allowedStates != null) {
			for(int a : allowedStates) {
				if(state  == a) {
					return;
				}
			}
		}
		// Owner states apply only when the portfolio owner matches the current user; external
		// sessions compare against the session user, other sessions against the current user ID.
		if(userAllowedStates != null) {
			// check if current user is responsible for portfolio
			Long userId = pf.getCreatedBy();
			if(session instanceof ExternalSession) {
				if(userId != null && userId.equals(((ExternalSession)session).getSecretHash())) {
					for(int a : userAllowedStates) {
						if(state  == a) {
							return;
						}
					}
				}
			} else {
				Long currentUserId = getEffectiveUserId();
				if(userId != null && userId.equals(currentUserId)) {
					for(int a : userAllowedStates) {
						if(state  == a) {
							return;
						}
					}
				}
			}
		}
		
		throwPortfolioStateError(id, state, status);
	}

	/**
	 * Throws a HTTP status code 500 SecResultException with an adequate message.
	 * <p>
	 * Normally this method implies an error and so it is not necessary to check in before calling this method.
	 * 
	 * @param id the worklfow portfolio ID
	 * @param state the worklfow portfolio state
	 * @param status the worklfow portfolio status
	 * @throws SecResultException with an adequate message for the given parameters
	 */
	private static void throwPortfolioStateError(int id, int state, int status) throws SecResultException {
		// Known states get a specific message; every other state reports both the state and the
		// status descriptions. Every branch throws, so the method never returns normally.
		switch(state) {
		case 1:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' was not yet started.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		case 3:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is already finished or was rejected/denied/canceled.", HttpURLConnection.HTTP_INTERNAL_ERROR);
		case 6:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is already pending." , HttpURLConnection.HTTP_INTERNAL_ERROR);
		case 7:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is locked."  , HttpURLConnection.HTTP_INTERNAL_ERROR);
		default:
			throw new SecResultException("Workflow portfolio with ID '" + id + "' is in state '" + WorkflPfStatusDao.getStatusDescription(state) + "' and status '" + WorkflPfStatusDao.getStatusDescription(status) +"'" , HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}
	
	
	/**
	 * Checks if the given signature is valid for the given document.
	 * 
	 * @param document the document that was signed
	 * @param signature a signature of the document
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return <code>true</code> if the signature can be verified. <code>false</code> otherwise.
	 */
	protected boolean isSignatureValid(byte[] document, byte[] signature, RequestContext ctx, Connection conn) {
		ResVerifySignature res = verifySignature(document, signature, false, ctx, conn);
		// Only status code 0 counts as valid; a null result or the -1 error result from
		// verifySignature both give false.
		if(res == null || res.getStatusCode() != 0) {
			return false;
		}
		return true;	
	}
	
	/**
	 * Verifies a document signature and returns the result object.
	 * 
	 * @param document the document that was signed
	 * @param signature a signature of the document
	 * @param returnCertificate if <code>true</code> the signers certificates are returned.
	 * @param ctx the request context for data access
	 * @param conn the current DB connection to use
	 * @return the verification result; on failure a result with status code -1 and the error message
	 */
	protected ResVerifySignature verifySignature(byte[] document, byte[] signature, boolean returnCertificate, RequestContext ctx, Connection conn) {
		DocumentSig ds = new DocumentSig();
		ds.setSignature(signature);
		ds.setDocument(document);
		ReqVerifySignature rvs = new ReqVerifySignature();
		rvs.setDocumentSig(new DocumentSig[]{ds});
		rvs.setReturnSignersCert(returnCertificate);
		rvs.setEnableSignatureEvidencePreservation(true);
		rvs.setEnforceAlgSuitability(false);
		rvs.setGenerateVerifyReportsPDF(false);
		rvs.setGenerateOverallVerifyReportPDF(false);
		rvs.setRequireNonRepudiationFlag(false);
		rvs.setVerifyAll(true);
		SecSignatureService service = new SecSignatureService(ctx, getIdentityProvider());
		WorkflowSettingsDao wsDao = new WorkflowSettingsDao(ctx, getIdentityProvider());
		try {
			// The single setting "verifyacceptqualsigonly" drives both the qualified certificate
			// and the qualified signature creation device requirement; a missing or non-"true"
			// value parses to false.
			boolean requirePrivKeyInQualifiedSignatureCreationDevice = Boolean.parseBoolean(wsDao.getSettingValue("verifyacceptqualsigonly", getSessionOrgId(), conn));
			rvs.setRequireQualifiedCert(requirePrivKeyInQualifiedSignatureCreationDevice);
			rvs.setRequirePrivKeyInQualifiedSignatureCreationDevice(requirePrivKeyInQualifiedSignatureCreationDevice);
			ResVerifySignature res = service.verifyDocumentSignatures(rvs, getSessionOrgId(), false, conn);
			Logger.logInfo("Signature verification result: SecPKIStatus=" + res.getStatusCode());
			return res;
		}
		catch(Exception ex) {
			Logger.logExceptionWithMessage(ex, "Could not verify the workflow signature: " + ex.getMessage());
			return new ResVerifySignature(-1, "Could not verify the workflow signature: " + ex.getMessage());
		}
	}
	
	/**
	 * Returns a list of maps each representing the workflow document relevant data.
	 * <p>
	 * Each entry of the list represents a document and includes the information of the document
	 * itself, as well as the signature data that applies for the document. An augmented signature
	 * found in the signature data is stored for the document.
	 * 
	 * @param signedDocuments a list of documents which are all signed.
         * @param ctx the request context for data access
         * @param conn the current DB connection to use
	 * @return list of maps with document information and signature data.
	 *
	 * @throws SecSignerException if the document data could not be processed
	 * @throws SecResultException if text is missing or data is wrong
	 * @throws SQLException if a database failed
	 */
	protected List<Map<String, Object>> getSignedDocumentDetails(List<? extends DocumentTemplate> signedDocuments, RequestContext ctx, Connection conn) throws SQLException, SecResultException, SecSignerException {
		// find all the documents and their signatures
		List<Map<String, Object>> docList = new ArrayList<>(signedDocuments.size());
		for(DocumentTemplate doc : signedDocuments) {
			Map<String, Object> map = toMap((BusinessObject) doc);
			Map<String, Object> docInfo = getDocumentInfoBasic(doc, ctx, conn);
			byte[] newSig = null;
			Map<String, Object> sigInfo = MapHelper.getValue(docInfo, "sigcheck");
			if(sigInfo != null && sigInfo.containsKey("augmentedSig")) {
				// The augmented signature bytes are removed from the signature info before it is
				// merged into the returned map, so the raw bytes are persisted but not returned to
				// the caller.
				newSig = (byte[])sigInfo.remove("augmentedSig");
			}
			// This runs for every document, including those with no augmented signature, in which
			// case it returns at once.
			updateAugmentedSignature(newSig, doc, ctx, conn);
			map.putAll(docInfo);
			docList.add(map);
		}
		return docList;
	}
	
	private final void updateAugmentedSignature(byte[] newSig, DocumentTemplate template, RequestContext ctx, Connection conn) throws SecSignerException, SQLException, SecResultException {
		// A null signature means verification produced no augmented signature, so nothing is
		// written.
		if(newSig == null) {
			return;
		}
		// Only workflow documents can be written back; other template types get a warning and keep
		// their old signature.
		if(!(template instanceof WorkflDocument)) {
			Logger.logWarning("Could not update the augmented signature in workflow document " + template.getDocumentId() + " since it is of type " + template.getClass().getName());
		} else {
			try {
				WorkflDocumentDao dao = new WorkflDocumentDao(ctx, getIdentityProvider());
				// update only if the new signature has the same format as the stored signature or document
				if(StringUtil.isPdf(template.getSignature()) && StringUtil.isPdf(newSig)
					|| StringUtil.isDerSequence(template.getSignature()) && StringUtil.isDerSequence(newSig)) {
					dao.updateSignatureData(template.getDocumentId(), newSig, conn);
				} else if(StringUtil.isPdf(template.getDocumentData()) && StringUtil.isPdf(newSig)) {
					dao.updateDocumentData(template.getDocumentId(), newSig, conn);	
				} else {
					Logger.logWarning("Could not update the augmented signature in workflow document " + template.getDocumentId() + " since the augmented signature is another document type as signature or document." );
				}
			} catch (IOException ex) {
				throw internalError("Cannot update signature data for workflow document", ex);
			}
		}
	}
	
	/**
	 * Returns the total size of the byte[] of all documents as a String with trailing MB
	 * 
	 * @param docs the documents
         * @return the total size of the byte[] of all documents as a String with trailing MB
	 */
	protected static String formatTotalSize(List<? extends DocumentTemplate> docs) {
		long bytes =  WorkflDocumentDao.sumFileSizes(docs);
		NumberFormat numFormat = NumberFormat.getNumberInstance(Locale.ROOT);
		numFormat.setMaximumFractionDigits(2);
		numFormat.setGroupingUsed(false);
		// Bytes are divided by 1024*1024 and printed with at most two decimals and no grouping
		// under Locale.ROOT, so 3670016 bytes gives "3.5 MB" and 1000 bytes gives "0 MB".
		return numFormat.format(bytes / (1024f*1024f)) + " MB"; 
	}

	/*
 * Base class for classes dealing with workflow portfolios.
 *
 */

    /**
     * Converts keyword based signature position annotations on the steps of the portfolio into
     * actual annotations.
     *
     * @param pf         the portfolio
     * @param rc         the request context
     * @param connection connection to the database
     */
    protected void convertSigPosAnnotations(WorkflPortfolio pf, final RequestContext rc, final Connection connection)
            throws SecSignerException, SQLException, SecResultException {
        PortfolioStepDao psd = new PortfolioStepDao(rc, getIdentityProvider());
        WorkflowPfDocSigAnnotDao wpsad = new WorkflowPfDocSigAnnotDao(rc, getIdentityProvider());

        // Process each portfolio step.
        final List<WorkflPfStep> steps = psd.findByPortfolio(pf.getId(), connection);
        for (WorkflPfStep step : steps) {
            // Get the signature annotations.
            final Map<Long, List<WflPfDocSigAnnot>> stepAnnosMap = getPortfolioStepAnnotations(pf, step, rc, connection);
            // Steps without annotations in the returned map are skipped. A null map is also
            // accepted.
            if (stepAnnosMap == null || !stepAnnosMap.containsKey(step.getId())) {
                continue;
            }

            List<WflPfDocSigAnnot> stepAnnos = stepAnnosMap.get(step.getId());
            if (CollectionUtils.isEmpty(stepAnnos)) {
                continue;
            }

            for (final WflPfDocSigAnnot stepAnno: stepAnnos) {
                // Each annotation string is decoded into a map. An empty map means there is
                // nothing to convert.
                Map<String, Object> sigPositionMap = WorkflowPfDocSigAnnotDao.buildSigPositionMap(stepAnno.getSigAnnotation());
                if (CollectionUtils.isEmpty(sigPositionMap)) {
                    continue;
                }

                String sigType = MapHelper.getString(sigPositionMap, new String[]{"sigtype"});
                // Only keyword-based signature types are converted; all other annotations are left
                // untouched.
                if (sigType == null || (!sigType.equals("predefinedKeyword") && !sigType.equals("predefinedAdvancedKeyword"))) {
                    continue;
                }

                // Get parameters.
                int pageidx = 0;

                Integer ival = getInteger("page", sigPositionMap);
                if (ival != null) {
                    pageidx = ival;
                }

                // A positive "pageidxoffset" is subtracted from the page index and the result is
                // clamped at 0. For example, page 3 with offset 5 becomes page 0, not -2. A zero
                // or negative offset is ignored.
                ival = getInteger("pageidxoffset", sigPositionMap);
                if (ival != null && ival.intValue() > 0) {
                    int pageidxoffset = ival;
                    pageidx = Math.max(0, pageidx - pageidxoffset);
                }

                String xpos = sigPositionMap.get("left") != null ? String.valueOf(sigPositionMap.get("left")) : null;
                String ypos = sigPositionMap.get("top") != null ? String.valueOf(sigPositionMap.get("top")) : null;
                String width = sigPositionMap.get("width") != null ? String.valueOf(sigPositionMap.get("width")) : null;
                String height = sigPositionMap.get("height") != null ? String.valueOf(sigPositionMap.get("height")) : null;

                // Parse.
                CoordinatePair coordinates = CoordinatePair.parse(xpos, ypos);
                // -1 marks a width or height that is not given in the map. It is passed on
                // unchanged to the position method and the annotation item.
                int awidth = -1;
                if (width != null) {
                    awidth = parseNumber(width).intValue();
                }
                int aheight = -1;
                if (height != null) {
                    aheight = parseNumber(height).intValue();
                }

                // check if a sig pos template is defined and of which type
                final Long sigPosTemplateId = getLong("sigPosTemplateId", sigPositionMap);
                final String keyword = sigPositionMap.get("sigPosKeyword") != null ? String.valueOf(sigPositionMap.get("sigPosKeyword")) : null;
                final String hSpec = sigPositionMap.get("sigPosHorizontalAlignment") != null ? String.valueOf(sigPositionMap.get("sigPosHorizontalAlignment")) : null;
                final String vSpec = sigPositionMap.get("sigPosVerticalAlignment") != null ? String.valueOf(sigPositionMap.get("sigPosVerticalAlignment")) : null;

                // Unknown or missing alignment specs fall back to CENTER on both axes.
                HorizontalAlignment keywordOption = HorizontalAlignment.fromKeyword(hSpec);
                keywordOption = (null == keywordOption) ? HorizontalAlignment.CENTER : keywordOption;
                Alignment alignment = Alignment.fromString(vSpec);
                alignment = (null == alignment) ? Alignment.CENTER : alignment;

                // Annotations without a document ID cannot be converted, and the whole conversion
                // stops here with an error instead of skipping the annotation.
                if (stepAnno.getWorkflDocumentId() == null) {
                    throw internalError("Stack-Signing is not avaiable with SigPos annotations");
                }
                WorkflDocument doc = getWorkflowDocument(stepAnno.getWorkflDocumentId(), true, rc, connection);
                if (doc == null) {
                    throw internalError("No workflow document provided while converting SigPos annotations");
                }
                if (doc.getDocumentContent() == null) {
                    throw internalError("Workflow document bytes not retrieved from database while converting SigPos annotation");
                }

                final PositionMethod posMethod;
                // A missing template ID and an ID of 0 both mean "no template". In either case the
                // position is searched by keyword alone; any other ID loads the stored layout.
                if (sigPosTemplateId == null || sigPosTemplateId == 0L) {
                    posMethod = new KeywordPositionMethod(keyword);
                }
                else {
                    posMethod = loadSigPosLayout(rc, connection, sigPosTemplateId);
                }

                // set signature dimensions and alignment (to each type of position-method)
                posMethod.configure(awidth, aheight, keywordOption, alignment);

                byte[] bytes = doc.getDocumentContent();

                if (!StringUtil.isPdf(bytes)) {
                    throw internalError("Workflow document does not contain a PDF");
                }
                PdfDocument pdf;
                try {
                    pdf = new PdfDocument(bytes);
                } catch (ParseException | PdfException e) {
                    throw internalError("Internal parse or PDF exception", e);
                }
                PdfPositionFinder pdfPositionFinder = new PdfPositionFinder(pdf);

                // apply position method to pdf and eventually find some result
                PlacementCandidate candidate;
                try {
                    pdfPositionFinder.applyToAll(posMethod);
                    candidate = posMethod.getBest();
                } catch (ParseException e) {
                    throw internalError("Internal parse or PDF exception", e);
                }
                // The finder and the PDF are released only after a successful search. If a
                // ParseException is thrown above, this line is skipped.
                pdfPositionFinder.release();
                pdf.releaseResources(true);

                // Put together and save the new annotations.
                if (candidate != null) {
                    // A found candidate overrides both the page index and the coordinates taken
                    // from the map. Without a candidate, the original page (after the offset) and
                    // the parsed left/top values are kept.
                    pageidx = candidate.getPage();
                    coordinates = new CoordinatePair(candidate.getBounds());
                }

                final PDFAnnotationDataItem annotationItem = buildAnnotationItem(null, pageidx,
                        coordinates.offsetX, coordinates.offsetY, coordinates.relative, awidth,
                        aheight, false, false, null, false);
                // The horizontal and vertical alignment flags are OR-ed into one value, so the two
                // enums must use separate bits.
                annotationItem.setSigPosAlignment(keywordOption.getFlag() | alignment.getFlag());

                final String annots = PdfAnnotationDataMapper.toEncodedString(annotationItem, true);
                try {
                    final WflPfDocSigAnnot wpsa = new WflPfDocSigAnnot();
                    wpsa.setId(stepAnno.getId());
                    final WflPfDocSigAnnot wpsaupd = new WflPfDocSigAnnot();
                    wpsaupd.setSigAnnotation(annots);
                    // Only the signature annotation of the row with this ID is overwritten. The
                    // second object carries the new value and the first selects the row.
                    wpsad.update(wpsaupd, wpsa, connection);
                } catch (BoException e) {
                    throw internalError("Could not update WorkflPfDocSigAnnot while " +
                            "converting SigPos annotations", e);
                }
            }
        }
    }

    /**
     * Collects signature and follow-up notification tasks from the step-related tasks and sends
     * them. In one-step mode, only tasks of the portfolio's current step are taken; otherwise all
     * of them are. Tasks that are not StepHolders are ignored.
     */
    protected void buildSigningTasks(final List<WorkflowTaskBase> tasks, final RequestContext rc, final Connection connection)
            throws SecSignerException, SQLException, SecResultException {
        // A null or empty list sends no notifications at all.
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        List taskList = new ArrayList<>();

        for (WorkflowTaskBase t : tasks) {
            if (t instanceof StepHolder) {
                StepHolder task = (StepHolder) t;
                WorkflowStep step = task.getStep();
                if (task instanceof StepSignerPair) {
                    StepSignerPair pair = (StepSignerPair) task;
                    boolean oneStepMode = SoapUtils.isExactlyTrue(pair.getPortfolio().getSignerAreOrdered());
                    if (oneStepMode && oneStepMode && pair.getPortfolio().getWorkflPfStepId().equals(step.getId())) {
                        // A signer pair yields two tasks: the signature task for the current
                        // signer and a basic task for the next signer.
                        taskList.add(new SignatureTaskWithFlag(pair.getCurrentSigner(), pair.getPortfolio(), task));
                        taskList.add(new BasicTask(pair.getNextSigner(), pair.getPortfolio()));
                    } else if (!oneStepMode) {
                        taskList.add(new SignatureTaskWithFlag(pair.getCurrentSigner(), pair.getPortfolio(), task));
                        taskList.add(new BasicTask(pair.getNextSigner(), pair.getPortfolio()));
                    }
                } else if (task instanceof SignerRef) {
                    SignerRef signerRef = (SignerRef) task;
                    boolean oneStepMode = SoapUtils.isExactlyTrue(signerRef.getPortfolio().getSignerAreOrdered());
                    if (oneStepMode && oneStepMode && signerRef.getPortfolio().getWorkflPfStepId().equals(step.getId())) {
                        taskList.add(new SignatureTaskWithFlag(signerRef.getSigner(), signerRef.getPortfolio(), task));
                    } else if (!oneStepMode) {
                        taskList.add(new SignatureTaskWithFlag(signerRef.getSigner(), signerRef.getPortfolio(), task));
                    }
                } else if (task instanceof StepSignerAssignment) {
                    StepSignerAssignment assignment = (StepSignerAssignment) task;
                    boolean oneStepMode = SoapUtils.isExactlyTrue(assignment.getPortfolio().getSignerAreOrdered());
                    if (oneStepMode && oneStepMode && assignment.getPortfolio().getWorkflPfStepId().equals(step.getId())) {
                        taskList.add(new SignatureTaskWithFlag(assignment.getSigner(), assignment.getPortfolio(), task));
                    } else if (!oneStepMode) {
                        taskList.add(new SignatureTaskWithFlag(assignment.getSigner(), assignment.getPortfolio(), task));
                    }
                }
            }
        }
        sendNotifications(taskList, rc, connection);
    }

    /**
     * Loads the signature position template and its objects and uses the data to build a position
     * method that can be used for finding positions on documents.
     *
     * @param rc       the request context
     * @param connection connection to the database
     * @param sigPosId   sig pos template ID
     * @return method
     * @throws SecSignerException              on error
     * @throws SQLException                  on DB error
     * @throws SecResultException           on error
     */
    protected KeywordPosMethod loadSigPosLayout(RequestContext rc, Connection connection, Long sigPosId) throws SecSignerException, SQLException, SecResultException {
        // Builds a position method from a stored template. Objects of type TYPE_2 become text
        // blocks holding their text, and all others become plain boxes with -1 as the second
        // argument.
        SigPosDao sigPosDao = new SigPosDao(rc, getIdentityProvider());
        SigPosObjDao sigPosObjDao = new SigPosObjDao(rc, getIdentityProvider());
        WflSigPos sigPos = sigPosDao.findById(sigPosId, false, connection);
        if (sigPos == null) {
            // An unknown template ID is reported as a not-found error rather than falling back to
            // keyword search.
            throw notFound("WflSigPos", (Object) sigPosId);
        }

        List<WflSigPosObj> sigPosObjs = sigPosObjDao.findBySigPosId(sigPosId, connection);

        List<BoundingBox> stamps = new ArrayList<>();
        for (WflSigPosObj m: sigPosObjs) {
            Rectangle2D r2d = new Rectangle2D.Double();
            r2d.setRect(m.getPosX().doubleValue(), m.getPosY().doubleValue(), m.getWidth().doubleValue(), m.getHeight().doubleValue());

            BoundingBox stamp;
            if (m.getTypeId2().equals(WflSigPosObjType.TYPE_2)) {
                stamp = new TextBlock(m.getAdditionalData(), r2d);
            }
            else {
                stamp = new BoundingBox(r2d, -1);
            }
            stamps.add(stamp);
        }

        return new KeywordPosMethod(sigPos.getWidth().intValue(), sigPos.getHeight().intValue(), stamps);
    }

    /**
     * Build a default workflow name from the workflow starters name, the portfolio ID,
     * the organization's name and the current time.
     *
     * @param pfDocId portfolio ID
     * @param rc      request context
     * @param cn      connection to the database
     * @return workflow name
     * @throws SecSignerException on error
     * @throws SQLException       on error
     * @throws SecResultException on error
     */
    protected String defaultWorkflowName(final Long pfDocId, final RequestContext rc, final Connection cn)
            throws SecSignerException, SQLException, SecResultException {
        // Builds the default workflow name from the configured pattern. Placeholders are replaced
        // one after another, and the result is cut to 255 characters.
        final WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), rc, cn);
        String wfName;
        Date now = new Date();
        // The workflow starter is the user of the session.
        final UserId user = session.getUserId();
        String pattern = conf.getSetting("default_workflow_name_pattern");
        if (StringUtil.isNullOrEmpty(pattern)) {
            // Without a pattern, the name is the user's name followed by the date in the default
            // locale, for example "Name (date)".
            String date = DateFormat.getDateTimeInstance().format(now);
            wfName = user.getName() + " (" + date + ")";
        }
        else {
            pattern = pattern.replace("%workflowstarter%", StringUtil.nonNullOrEmpty(user.getName()));
            // A null portfolio ID becomes an empty string in the name.
            pattern = pattern.replace("%portfolio%", Objects.toString(pfDocId, ""));
            pattern = pattern.replace("%org%", new OrgDao(rc, getIdentityProvider()).getOrg(getSessionOrgId(), cn).getName());
            DateFormat dfEN = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("en"));
            // "%date%" is replaced before "%date_en%" and "%date_de%". Because "%date%" does not
            // occur inside those longer placeholders, all three are resolved independently; both
            // English variants get the same text.
            pattern = pattern.replace("%date%", dfEN.format(now));
            pattern = pattern.replace("%date_en%", dfEN.format(now));
            DateFormat dfDE = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("de"));
            pattern = pattern.replace("%date_de%", dfDE.format(now));

            wfName = pattern;
        }

        return StringUtil.truncate(wfName, 255);
    }

    /**
     * Converts the list of WorkflowManager API definitions to the format used by the internal workflows.
     *
     * @param managers the input maps, with the name and type data
     * @return list of maps with the name and type data in a different format
     * @throws SecResultException if a manager has no name or type
     */
    protected static List<Map<String, String>> toWorkflowManagers(final List<Map<String, Object>> managers)
            throws SecResultException {
        // A null or empty input list yields an empty list. Any entry missing "name" or "user_type"
        // rejects the whole list with status 400.
        List<Map<String, String>> mapped = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(managers)) {
            for (final Map<String, Object> man : managers) {
                if (man.get("name") == null || man.get("user_type") == null) {
                    throw new SecResultException("The workflow/portfolio manager " + man +
                            " has not specified a name or a type.", 400);
                }
                Map<String, String> manMap = new HashMap<>();
                manMap.put("name", MapHelper.getString(man, new String[]{"name"}));
                manMap.put("user_type", MapHelper.getString(man, new String[]{"user_type"}));
                mapped.add(manMap);
            }
        }
        return mapped;
    }

    /**
     * Updates filled form fields after the upload of a signature portfolio.
     * <p>
     * Afterwards it updates the shared attributes of the portfolio, if a portfolio is given.
     *
     * @param workflPfDoc     the workflow portfolio
     * @param stepValidated   boolean flag if step was previously validated
     * @param docViewerReturn boolean flag if doc viewer return
     * @param dryRun          boolean flag if storing the values should be skipped
     * @param update          boolean flag if the update is executed (skips the check for empty mandatory fields)
     * @param filledForms     the filled form values per form instance ID
     * @param rc              the request context
     * @param connection      the connection to the database
     * @throws SQLException       on error
     * @throws SecResultException on error
     */
    protected void updateFilledFormValues(final WorkflPortfolio workflPfDoc, final boolean stepValidated, final boolean docViewerReturn, final boolean dryRun, final boolean update, final Map<String, Object> filledForms, final RequestContext rc, final Connection connection)
            throws SQLException, SecResultException, SecSignerException {

        // Stores submitted form field values. Nothing happens when no forms are given or when
        // forms are disabled. When a portfolio is given together with the update flag, this method
        // returns without doing anything.
        if (filledForms == null) return;

        if (!rc.getLicence().isFormsEnabled()) {
            return;
        }

        if (workflPfDoc != null && update) return;

        try { //NOSONAR (squid:S2221)

            final FormWorkflPfStepDao formWorkflPfStepDao = new FormWorkflPfStepDao(rc, getIdentityProvider());
            final FormFieldValueDao formFieldValueDao = new FormFieldValueDao(rc, getIdentityProvider());
            final FormComponentDao formComponentDao = new FormComponentDao(rc, getIdentityProvider());
            final FieldDao fieldDao = new FieldDao(rc, getIdentityProvider());
            final FormInstanceService formInstanceService = new FormInstanceService(rc, getIdentityProvider());

            final List<FormFieldValue> fieldsToInsert = new ArrayList<>();
            final List<FormFieldValue> fieldsToUpdate = new ArrayList<>();

            // We assume the filledForms map has key = FormInstanceId and value = Array of HashMap objects with fieldName and fieldValue keys.
            // fill forminstance field values if calling entry point is portfolio document upload
            final boolean backwardsMapping = stepValidated || docViewerReturn;

            for (final Map.Entry<String, Object> formInstanceHashmap : filledForms.entrySet()) {

                String formInstanceIdStr = String.valueOf(formInstanceHashmap.getKey());
                Long formInstanceId = null;
                List<Integer> stepIdFormCompList = new ArrayList<>();

                // Keys must be integer strings. Any other key aborts processing with an error,
                // because formInstanceId stays null.
                if (StringUtil.isInteger(formInstanceIdStr)) {
                    formInstanceId = Long.valueOf(formInstanceIdStr);
                }

                if (formInstanceId == null) {
                    throw new SecResultException("Error while processing form field input data. forminstanceid or formidref missing in filledForms array.");
                }

                // form fields can only be filled if they are bound to the workflow step
                if (workflPfDoc != null && !backwardsMapping) {
                    // fetch the sequences of the form fields of this form instance that are bound to the step
                    final List<Integer> stepIds = formWorkflPfStepDao.findStepIds(workflPfDoc.getWorkflPfStepId(), formInstanceId, connection); // NOSONAR
                    stepIdFormCompList = stepIds;
                }

                FormInstance formInstance;

                if (formInstanceHashmap.getValue() instanceof ArrayList) {

                    final ArrayList<?> valueList = (ArrayList<?>) formInstanceHashmap.getValue();

                    try {
                        formInstance = formInstanceService.getFormInstance(formInstanceId, connection);
                    } catch (SecSignerException e) {
                        // Status 2 from the form instance lookup is turned into an input error;
                        // any other status is rethrown unchanged.
                        if (e.getStatus() == 2) {
                            throw new SecResultException("Error while resolving form instance id: " + formInstanceId + ". Reason: " + e.getLocalizedMessage(), e);
                        } else {
                            throw e;
                        }
                    }

                    // Fields are indexed by sequence. Two fields with the same sequence would make
                    // toMap throw.
                    final Map<Integer, FieldMetadata> fieldMap = formInstanceService.buildFormData(
                        formInstance, this, getLanguage(),
                        formComponentDao, fieldDao, connection).getFields()
                        .stream().collect(Collectors.toMap(FieldMetadata::getSequence, Function.identity()));

                    final Long formId = formInstance.getFormId();

                    // mandatory fields that were left empty
                    final List<FieldMetadata> missingFields = new ArrayList<>();

                    // Iterate all fields to update values
                    for (Object field : valueList) {
                        if (field instanceof HashMap) { // NOSONAR

                            final Map<String, Object> fieldMetaData = (Map<String, Object>) field;

                            // Each entry needs either a sequence or a fieldName, plus a fieldValue
                            // key; the value itself may be null.
                            if (!fieldMetaData.containsKey("sequence") && !fieldMetaData.containsKey("fieldName")) {
                                throw new SecResultException("Cannot parse filled forms: Missing sequence or fieldName", 500);
                            }

                            if (!fieldMetaData.containsKey("fieldValue")) {
                                throw new SecResultException("Cannot parse filled forms: Missing fieldValue", 500);
                            }

                            final String fieldName = MapHelper.getString(fieldMetaData, new String[]{"fieldName"});
                            final Long sequence = MapHelper.getLong(fieldMetaData, new String[]{"sequence"});
                            // A null value is stored as a single blank, which is not treated as
                            // empty by the mandatory check below.
                            final String fieldValue = fieldMetaData.get("fieldValue") == null ? " " : MapHelper.getString(fieldMetaData, new String[]{"fieldValue"});

                            List<Long> sequences;
                            if (sequence != null) {
                                sequences = Collections.singletonList(sequence);
                            } else {
                                // Without a sequence, the sequences are looked up by field name,
                                // so one name can resolve to several sequences.
                                final List formComponents = formComponentDao.findByFormId(formId, connection);
                                if (formComponents.isEmpty()) {
                                    throw new SecSignerException("No FormComponents found in form with ID " + formId);
                                }
                                sequences = resolveFormComponentIds(formComponents, sequence, fieldName, fieldDao, (String) fieldMetaData.get("docname"), connection);
                            }

                            // Iterate all found sequences. A field that exists multiple times in a form, may be updated in multiple sequences at the same time.
                            for (final Long seq : sequences) {

                                // Every resolved sequence must exist in the form instance;
                                // otherwise processing fails.
                                final FieldMetadata fieldMetadata = fieldMap.get(seq.intValue());
                                if (fieldMetadata == null) {
                                    throw new SecSignerException("Form component with sequence " + seq + " wasn't found in form instance " + formInstanceId);
                                }

                                boolean isFreeTextField = false;
                                if (fieldMetadata instanceof FormField3) {
                                    DataType datatype = ((FormField3) fieldMetadata).getDataType();
                                    if (datatype != null) {
                                        // Multiline string fields are stored as UTF-8 bytes in the
                                        // LOB column; all other types go in the plain value
                                        // column.
                                        isFreeTextField = datatype.getId().equals(DataTypeBl.MULTILINE_STRING_TYPE.longValue());
                                    }
                                }

                                // skip fields that are not bound to the step
                                if (!backwardsMapping && workflPfDoc != null && !stepIdFormCompList.contains(seq.intValue())) {
                                    continue;
                                }

                                final FormFieldValue formFieldValueDbObj = formFieldValueDao.findByFieldAndSequence(formInstanceId, seq.intValue(), connection);

                                if (formFieldValueDbObj != null) {
                                    // We assume here that the old fieldValue was set in accordance with the rules of the given datatype
                                    // since we only convert from given datatype to String/bytea, then again the same datatype
                                    String existingValue = null;
                                    if (isFreeTextField) {
                                        if (formFieldValueDbObj.getValueLob() != null) {
                                            //As blobs are only used for textfields, it is sufficient to convert the value like this
                                            existingValue = new String(formFieldValueDbObj.getValueLob(), StandardCharsets.UTF_8);
                                        }
                                    } else {
                                        existingValue = StringUtil.nonNullOrEmpty(formFieldValueDbObj.getValue());
                                    }

                                    // A row is only updated when the value really changed. Null
                                    // and empty count as equal for non-text fields.
                                    if (!Objects.equals(existingValue, StringUtil.nonNullOrEmpty(fieldValue))) {
                                        if (isFreeTextField) {
                                            formFieldValueDbObj.setValueLob(fieldValue.getBytes(StandardCharsets.UTF_8));
                                        } else {
                                            formFieldValueDbObj.setValue(fieldValue);
                                        }
                                        fieldsToUpdate.add(formFieldValueDbObj);
                                    }
                                } else {
                                    FormFieldValue insertFormFieldValueDbObj = new FormFieldValue();
                                    insertFormFieldValueDbObj.setFormInstanceId(formInstanceId);
                                    insertFormFieldValueDbObj.setFormId(formInstance.getFormId());

                                    insertFormFieldValueDbObj.setSequence(seq.intValue());
                                    if (isFreeTextField) {
                                        insertFormFieldValueDbObj.setValueLob(fieldValue.getBytes(StandardCharsets.UTF_8));
                                    } else {
                                        insertFormFieldValueDbObj.setValue(fieldValue);
                                    }
                                    fieldsToInsert.add(insertFormFieldValueDbObj);
                                }

                                final Boolean mandatory = fieldMetadata.getRequired();

                                // A mandatory field counts as missing when its value is empty,
                                // unless it is a boolean field. Only FormField3 entries are
                                // checked.
                                if (StringUtil.isNullOrEmpty(fieldValue) && Boolean.TRUE.equals(mandatory) && (fieldMetadata instanceof FormField3) && !((FormField3) fieldMetadata).getDataType().getId().equals(DataTypeBl.BOOLEAN_TYPE.longValue())) {
                                    missingFields.add(fieldMetadata);
                                }
                            }
                        } else {
                            throw new SecResultException("Cannot parse filled forms", 500);
                        }
                    }

                    // Missing mandatory fields reject the form instance with status 400, but not
                    // in back-mapping or update mode.
                    if (!missingFields.isEmpty() && !backwardsMapping && !update) {
                        String missingFieldNames = missingFields.stream()
                            .map(FieldMetadata::getName)
                            .collect(Collectors.joining(", "));
                        throw new SecResultException("Error while updating form values for form instance " + formInstanceIdStr + ". Expected non-empty values for the following form fields: " + missingFieldNames, 400);
                    }
                } else {
                    throw new SecResultException("Cannot parse filled forms", 500);
                }
            }

            // Insert/update changed form field values
            if (!dryRun) {
                for (FormFieldValue formFieldValueDbObj : fieldsToInsert) {
                    formFieldValueDao.save(formFieldValueDbObj, connection, false);
                }
                for (FormFieldValue formFieldValueDbObj : fieldsToUpdate) {
                    // Changed existing rows are written through insert, and new rows through save.
                    formFieldValueDao.insert(formFieldValueDbObj, connection);
                }

                if (workflPfDoc != null) {
                    updateSharedAttributes(workflPfDoc, rc, connection);
                }
            }

        } catch (BoException | PdfException | ParseException | IOException e) {
            throw internalError("Cannot update form db and workflow documents to filled form field values", e);
        }
    }

    /**
     * Brings the PDF documents of the portfolio up to the form field values just stored; a failed
     * form update is reported as a PDF error.
     */
    private void updateSharedAttributes(final WorkflPortfolio portfolio, final RequestContext rc, final Connection connection)
            throws SQLException, SecSignerException, BoException, PdfException, ParseException, IOException {
        try {
            updateDocumentForms(portfolio, rc, connection);
        } catch (FormUpdateException e) {
            throw new PdfException("Cannot update the forms of the documents of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Check whether one or more of the given workflow's document files contained in {@link WorkflDocument#getDirectDiskstore()} or {@link WorkflDocument#getSignatureDiskstore()}
     * have been removed (e.g. by an external virus scanner).
     *
     * @param workflowId the ID of the workflow
     * @param rc the request context
     * @param connection an open connection to the database
     * @return {@code true} if any of the document files has been removed, otherwise {@code false}
     * @throws SQLException a database error occured
     */
    protected static boolean checkRemovedDocumentFiles(final Long workflowId, final RequestContext rc, final Connection connection) throws SQLException {
        // Reports true if any stored document or signature file of the portfolio no longer exists
        // on disk. Every missing file is logged, not only the first one.
        final WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(rc, null);
        boolean documentFileRemoved = false;
        final WorkflDocument template = new WorkflDocument();
        template.setPortfolioId(workflowId);
        // The return-field template limits the query to the two storage paths and the name.
        final WorkflDocument retVals = new WorkflDocument();
        retVals.setDirectDiskstore("");
        retVals.setSignatureDiskstore("");
        retVals.setDocumentName("");
        template.setReturnFields(retVals);
        List<WorkflDocument> workflowDocuments = workflDocumentDao.findByExample(template, connection);
        for (final WorkflDocument workflowDocument : workflowDocuments) {
            final String directDiskstore = workflowDocument.getDirectDiskstore();
            // A document without a storage path is not checked.
            if (null != directDiskstore) {
                final File diskstoreFile = new File(directDiskstore);
                if (diskstoreFile.exists()) {
                    Logger.info("Document storage file " + directDiskstore + " of workflow portfolio " + workflowId + " was not removed by the external virus scanner.");
                } else {
                    Logger.error("Document storage file " + directDiskstore + " of workflow portfolio " + workflowId + " has apparently been removed by the external virus scanner.");
                    documentFileRemoved = true;
                }
            }
            final String signatureDiskstore = workflowDocument.getSignatureDiskstore();
            if (null != signatureDiskstore) {
                final File diskstoreFile = new File(signatureDiskstore);
                if (diskstoreFile.exists()) {
                    Logger.info("Signature storage file " + signatureDiskstore + " of workflow portfolio " + workflowId + " was not removed by the external virus scanner.");
                } else {
                    Logger.error("Signature storage file " + signatureDiskstore + " of workflow portfolio " + workflowId + " has apparently been removed by the external virus scanner.");
                    documentFileRemoved = true;
                }
            }
        }
        return documentFileRemoved;
    }

    /**
     * Possibly waits, depending on the given parameters, until the external virus scan takes place.
     *
     * @param virusScanTimeDelay the time to wait for the scan, in milliseconds
     * @param workflowDocuments the documents
     * @throws InterruptedException the thread is interrupted
     */
    protected static void waitForVirusScan(final long virusScanTimeDelay, final List<WorkflDocument> workflowDocuments) throws InterruptedException {
        // Waits until the newest document's start date is at least the given delay in the past.
        // For example, with a 5000 ms delay and the last upload 2000 ms ago, it sleeps 3000 ms. An
        // empty list returns at once.
        final Optional<WorkflDocument> maxValue = workflowDocuments.stream().max(Comparator.comparing(WorkflDocument::getStartDate));
        if (!maxValue.isPresent()) {
            Logger.debug("No waiting for virus scan needed as no workflow document given.");
            return;
        }
        final long currentTimeDiff = System.currentTimeMillis() - maxValue.get().getStartDate().getTime();
        if (virusScanTimeDelay > currentTimeDiff) {
            Logger.info("Waiting " + (virusScanTimeDelay - currentTimeDiff) + "ms for virus scan.");
            Thread.sleep(virusScanTimeDelay - currentTimeDiff);
        } else {
            Logger.info("No waiting for virus scan needed as last document was uploaded " + currentTimeDiff + "ms ago and virus scan time is " + virusScanTimeDelay + "ms.");
        }
    }

    /**
     * Transform the given <code>observers</code>-List to the format of the internal workflows.
     *
     * @param observers  is a {@link List<Map<String, Object>>}, i.e. as given by the API
     * @return  list of maps with string-data
     * @throws SecResultException     if an observer-object has no name or user type
     */
    @NotNull
    protected static List<Map<String, String>> toObservers(@NotNull final List<Map<String, Object>> observers) throws SecResultException {
        List<Map<String, String>> mapped = new ArrayList<>();
        // Unlike toWorkflowManagers, a null list is not accepted here. Any entry without "name" or
        // "user_type" rejects the list with status 400.
        for (final Map<String, Object> obs : observers) {
            if (obs.get("name") == null || obs.get("user_type") == null) {
                throw new SecResultException("The observer map " + obs + " is incomplete: missing name or user-type.", 400);
            }
            Map<String, String> newObs = new HashMap<>();
            newObs.put("name", MapHelper.getString(obs, new String[]{"name"}));
            newObs.put("user_type", MapHelper.getString(obs, new String[]{"user_type"}));
            mapped.add(newObs);
        }
        return mapped;
    }

    /**
     * Checks the right for the operation and keeps those of the given document IDs of the portfolio
     * that the session may reach in the given step (visible and/or signable ones only, as asked).
     */
    private List<Long> filterPermittedDocumentIds(final WorkflPortfolio portfolio, final Long portfolioStepId, final List<Long> documentIds,
            final String rightId, final boolean visibleOnly, final boolean signableOnly, final RequestContext rc, final Connection connection)
            throws SecResultException, SecSignerException, SQLException {
        requireRight(rightId, rc, connection);
        return PortfolioDownloads.filterDocumentIds(portfolio, portfolioStepId, documentIds, visibleOnly, signableOnly, session, rc, connection);
    }

    /**
     * Deletes the given list of workflow documents.
     *
     * @param workflowDocumentIds the list of workflow document IDs
     * @param rc the request contest
     * @param connection an open connection to the database
     * @throws SecResultException input error
     * @throws SecSignerException error
     * @throws SQLException error
     */
    protected void deleteWorkflowDocuments(final List<Long> workflowDocumentIds, final RequestContext rc, final Connection connection) throws SecResultException, SecSignerException, SQLException {
        // With no IDs given, only the right is checked and nothing is deleted.
        if (CollectionUtils.isEmpty(workflowDocumentIds)) {
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument", rc, connection);
        } else {
            // The portfolio is taken from the first document alone, and all given IDs are filtered
            // against that portfolio.
            final WorkflDocument firstWorkflDocument = getWorkflowDocument(workflowDocumentIds.get(0), false, rc, connection);
            final WorkflPortfolio workflPortfolio = getPortfolio(firstWorkflDocument.getOrgId(), rc, connection);
            final List<Long> workflowDocumentIdList = filterPermittedDocumentIds(workflPortfolio, null, workflowDocumentIds,
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
                    false, true, rc, connection);
            if (workflowDocumentIdList != null) {
                final WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(rc, getIdentityProvider());
                final WorkflPfDocAccessDao workflPfDocAccessDao = new WorkflPfDocAccessDao(rc, getIdentityProvider());
                for (final Long workflDocumentId: workflowDocumentIdList) {
                    try {
                        // Access entries and signature annotations of the document are removed
                        // before the document row itself.
                        deleteDocumentAccess(workflDocumentId, workflPfDocAccessDao, connection, rc);
                        final WorkflDocument workflDocument = new WorkflDocument();
                        workflDocument.setId(workflDocumentId);
                        workflDocumentDao.deleteByBo(workflDocument, connection);
                        if (WorkflPortfolioJob.isActiveState(workflPortfolio)) {
                            final WorkflPfStep workflPfStep = getPortfolioStep(workflPortfolio.getWorkflPfStepId(), rc, connection);
                            // The audit record always uses the name and hash of the first
                            // document, whichever document was just deleted.
                            final String documentName = firstWorkflDocument.getName();
                            final Sha256Digest hash = rc.getDocumentHasher().hashDocument(firstWorkflDocument);
                            final String documentHash = HexUtil.toHex(hash.doFinal());
                            final String documentHashAlgorithm = hash.getDigestName();
                            rc.getHistoryService().recordHistoryWithAction(workflPortfolio, workflPfStep,
                                    new DocAccessEventAlt(documentName, documentHash, documentHashAlgorithm),
                                    WorkflowTask.create(36), null);
                        }
                    } catch (BoException e) {
                        throw internalError("Cannot delete workflow document with ID '" + workflDocumentId +"'", e);
                    }
                }
            }
        }
    }

    /**
     * Deletes all access entries and signature annotations that reference the given document ID.
     */
    private final void deleteDocumentAccess(final Long workflDocumentId, final WorkflPfDocAccessDao workflPfDocAccessDao, final Connection connection, final RequestContext rc) throws BoException, SecSignerException, SQLException {
        final WorkflPfDocAccess workflPfDocAccess = new WorkflPfDocAccess();
        workflPfDocAccess.setWorkflDocumentId(workflDocumentId);
        workflPfDocAccessDao.deleteByBo(workflPfDocAccess, connection);
        final WorkflowPfDocSigAnnotDao workflowPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(rc, getIdentityProvider());
        final WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
        wflPfDocSigAnnot.setWorkflDocumentId(workflDocumentId);
        workflowPfDocSigAnnotDao.deleteByBo(wflPfDocSigAnnot, connection);
    }

	/*
 * Workflow Portfolio class base
 */

	/**
	 * Loads the components of the forms that the given entries name (their form ID is the user ID
	 * of the entry) into the cache, keyed by form ID; forms already cached are not loaded again.
	 */
	private void loadFormComponents(List<SessionInfo> sessionInfos, Map<Long, List<FormComponent>> cache,
			RequestContext requestContext, Connection connection) throws SQLException {
		FormComponentDao formComponentDao = new FormComponentDao(requestContext, getIdentityProvider());
		for (SessionInfo sessionInfo : sessionInfos) {
			Long formId = sessionInfo.getUserId();
			if (formId != null && !cache.containsKey(formId)) {
				cache.put(formId, formComponentDao.findByFormId(formId, connection));
			}
		}
	}

	/**
	 * The fields of a posted form with the given components, as form fields with their page,
	 * position, size and type; the record ID is the form ID.
	 */
	private TrackedItems buildFormItems(Map<String, Object> formInfo, List<Map<String, Object>> formComponents) throws ServiceException {
		Map<String, Object> form = new HashMap<>(formInfo);
		form.put("formcomponents", formComponents);
		FieldGroup fieldGroup = FormInstanceService.mapToFormData(form, null, getLanguage());
		TrackedItems items = new TrackedItems();
		items.setRecordId(MapHelper.getLong(formInfo, "formid"));
		for (FieldMetadata field : fieldGroup.getFields()) {
			items.addItem(field);
		}
		return items;
	}

	/**
	 * Update forms used in the workflow step for a portfolio.
	 *
	 * @param workflowStep The workflow step.
	 * @param workflPortfolio Workflow portfolio (can be null if it is a template).
	 * @param requestParams All request parameters of the current request.
	 * @param templateIdToDocumentIdMap Map of template ID to document ID.
	 * @param formsList Posted forms.
	 * @param forms Filled form values (can be null if not set).
	 * @param isInitiator If set, the filled form values are updated afterwards.
	 * @param requestContext Request context of the current request.
	 * @param connection Database connection.
	 */
	protected void updateForms(WorkflowStep workflowStep, WorkflPortfolio workflPortfolio, Map<String, Object> requestParams, Map<String, Long> templateIdToDocumentIdMap, 
			List<Map<String, Object>> formsList, Map<String, Object> forms, boolean checkStepViewsForms, boolean isRequestFromInitiatorOrAdmin, 
			boolean isInitiator, boolean isAdmin, RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
		FormDao formDao = new FormDao(requestContext, getIdentityProvider());
		FormInstanceService formInstanceService = new FormInstanceService(requestContext, getIdentityProvider());
		FormComponentDao formComponentDao = new FormComponentDao(requestContext, getIdentityProvider());
		FieldDao fieldDao = new FieldDao(requestContext, getIdentityProvider());
		FormWorkflowStepDao formWorkflowStepService = new FormWorkflowStepDao(requestContext, getIdentityProvider());
		FormWorkflPfStepDao formWorkflPfStepService = new FormWorkflPfStepDao(requestContext, getIdentityProvider());
		
		WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
		WorkflDocTmpltDao templateDao = new WorkflDocTmpltDao(requestContext, getIdentityProvider());
		
		Long portfolioId= null;
		List<WorkflDocument> documents = null;
		if( workflPortfolio != null ) {
			portfolioId = workflPortfolio.getId();
			
			documents = documentDao.findByPortfolio(portfolioId, false, connection);
		}
		
		List<Map<String, Object>> formsTmp = MapHelper.getValue(requestParams, "forms", "form");
		List<SessionInfo> sessionInfoList = buildFormRefs(formsTmp);
		List<SessionInfo> finalSessionInfoList = new ArrayList<>();
		
		for (SessionInfo sessionInfo : sessionInfoList) {
			// Only entries that name a form or a document and also carry a reference are kept for
			// association. Both conditions are needed to link fields to the step.
			if ( (sessionInfo.getUserId() != null || sessionInfo.getEmail() != null) && (sessionInfo.getOrgId() != null || sessionInfo.getUserName() != null) ) {
				finalSessionInfoList.add(sessionInfo);
			}
		}
		
		Map formComponentsCache = new HashMap<>();
		loadFormComponents(finalSessionInfoList, formComponentsCache, requestContext, connection);
		
		List<WorkflDocument> documentsWithTmpl = null;
		List<WorkflDocTmplt> workflDocTmplts = null;
		// With a portfolio, its documents are used; otherwise the workflow's templates stand in.
		// Exactly one of the two lists is filled.
		if(portfolioId != null && CollectionUtils.isNotEmpty(documents)){
			documentsWithTmpl = documents.stream()
					.filter(WorkflDocTypeDao::isType2).collect(Collectors.toList());
			List<WorkflDocument> workflDocument = documents.stream()
					.filter(WorkflDocTypeDao::isType3).collect(Collectors.toList());
			if(CollectionUtils.isNotEmpty(workflDocument)){
			}
		} else {
			workflDocTmplts = templateDao.findTemplates(workflowStep.getWorkflowId(), true, connection);
		}

		// With nothing posted, an empty list replaces a null one, so later isEmpty checks and
		// updateModifiedFields get a list.
		if( CollectionUtils.isEmpty(forms)  && CollectionUtils.isEmpty(formsList)) {
			formsList = new ArrayList<>();
		}

		try {
			// The template loop runs only when forms is empty. In that case the key loop has
			// nothing to iterate over, or throws on a null map.
			if( CollectionUtils.isEmpty(forms) ) {
				for( WorkflDocTmplt workflDocTmplt : CollectionUtils.orEmpty(workflDocTmplts) ) {
					for( String key : forms.keySet() ) {
						Long keyId = Long.valueOf(key);
						if( keyId.equals(workflDocTmplt.getOwnerId()) || keyId.equals(workflDocTmplt.getModifierId()) ) {
							List<Map<String, Object>> values = MapHelper.getValue(forms, key);
							createFormForTemplate(workflDocTmplt, values, requestContext, connection);
						}
					}
				}
			}
		}
		catch( BoException | ParseException |PdfException |IOException e ) {
			Logger.error(e);
			throw new SecResultException("Error while updating form field values in template documents. Reason: " + e.getLocalizedMessage(), e);
		}
		
		// Step 1 = Assign form instance IDs to session-infos and create new form instances if needed
		List<SessionInfo> finalSessionInfoList2 = new ArrayList<>();
		
		for( SessionInfo sessionInfo : sessionInfoList) {
			if( sessionInfo.getEmail() != null || sessionInfo.getLastLogin() != null ) {
				finalSessionInfoList2.add(sessionInfo);
			}
		}
		
		for( SessionInfo sessionInfo : finalSessionInfoList2) {
			String documentName = sessionInfo.getEmail();
			Long documentId = sessionInfo.getLastLogin();
			DocumentTemplate documentTemplate = null;
			if(portfolioId != null && documentsWithTmpl != null) {
				for(WorkflDocument workflDocument : documentsWithTmpl) {
					if(!workflDocument.getName().equals(documentName) && workflDocument.getDocumentId().equals(documentId)) {
					}
				}
				// Templates are searched here; passing null as the document list makes
				// findDocument skip the portfolio's documents.
				documentTemplate = findDocument(sessionInfo.getLastLogin(), sessionInfo.getEmail(), null, workflDocTmplts, requestContext, connection);
			} else {
				if(workflDocTmplts != null)
					documentTemplate = findDocument(sessionInfo.getLastLogin(), sessionInfo.getEmail(), documentsWithTmpl, workflDocTmplts, requestContext, connection);
			}
			
			// When the configuration lists caller IDs, an unknown document ends the whole update
			// silently. No association and no filled-value update is done after that point.
			if( documentTemplate == null ) {
				List callerIds = RequestContext.getInstance().getSettings().getCallerIds();
				if(callerIds != null && !callerIds.isEmpty())
					return;
				throw new SecResultException("Cannot update forms for workflow step with ID " + workflowStep.getId() +
						": Cannot find document with name \"" + documentName + "\"");
			}
			if( documentTemplate.getRevision() == null && CollectionUtils.isNotEmpty(formsList) ) {
				// Document does not have a form instance ID
				// => Check whether modified form fields are included
				Map<Long, TrackedItems> trackedItemsMap = new HashMap<>();
				
				// The current content is preferred; the original upload is used when no current
				// version exists yet.
				byte[] content = WorkflDocumentDao.readSignatureData(documentTemplate);
				if( content == null ) {
					content = WorkflDocumentDao.readDocumentData(documentTemplate);
				}
				PdfDocument pdfDocument = null;

				// Add form fields to existing form instances and to newly created form instances
				try {
					pdfDocument = new PdfDocument(content);
				}
				catch( ParseException | PdfException e ) {
					throw internalError("Error while parsing workflow document as pdf document", e);
				}
				
				for( Map<String, Object> formInfo : formsList) {
					if(documentTemplate.getDocumentId().equals(formInfo.get("docid")) || documentTemplate.getName().equals(formInfo.get("docname"))) {
						// A posted form without an ID is stored first, so that every later step
						// has a real form ID to work with.
						if( formInfo.get("formid") == null ) {
							try {
								formInfo.put("formid", formDao.createForm(formInfo, MapHelper.getLong(formInfo, "orgid"), connection).getId());
							}
							catch( SecSignerException | BoException | SQLException e ) {
								Logger.error(e);
								throw new SecResultException("Error while  Reason: " + e.getLocalizedMessage(), e);
							}
						}
						sessionInfo.setUserId((Long) formInfo.get("formid"));
						TrackedItems trackedItems = buildFormItems(formInfo, (List<Map<String, Object>>) formInfo.get("formcomponents"));
						// Entries are keyed by document ID, so when several posted forms match the
						// same document, only the last one is kept.
						trackedItemsMap.put(documentTemplate.getDocumentId(), trackedItems);
					}
				}
				if(!trackedItemsMap.isEmpty()) {
					for(Map.Entry<Long, TrackedItems> entry : trackedItemsMap.entrySet()) {
						if(entry.getKey().equals(documentTemplate.getDocumentId())) {
							try {
								TrackedItems formInstanceItems = entry.getValue();
								Long addedFormInstanceId = formInstanceItems.getRecordId();
								// Finds the reference string posted with this form ID. get()
								// throws if no posted entry carries that ID, and toString() fails
								// on an entry without "formid" or "formidref".
								String formIdReference = formsList.stream().filter(f -> f.get("formid").toString().equals(addedFormInstanceId.toString())).map(f -> f.get("formidref").toString()).findAny().get();
								Map<Integer, Object> formFieldsSequenceValuePair = new HashMap<>();
								if(forms != null && !forms.isEmpty()) {
									List<Map<String, Object>> formFields = MapHelper.getValue(forms, formIdReference);
									
									if(CollectionUtils.isNotEmpty(formFields)) {
										for( Map<String, Object> field : formFields ) {
											// Field values are keyed by sequence, so two posted
											// fields with the same sequence keep only the last
											// value.
											Integer sequence = MapHelper.getInteger(field, "sequence");
											Object value = MapHelper.getValue(field, "fieldValue", "fieldvalue");
											formFieldsSequenceValuePair.put(sequence, value);
										}
									}
								}
								
								// New PDF fields are built from the posted form items; the field
								// values found above are used for matching sequences.
								PdfResult pdfResult = PdfDocument.fillFormFields(pdfDocument, AutoSignatureHelper.createFormFields(formInstanceItems, pdfDocument,
										formFieldsSequenceValuePair.entrySet().stream().collect(HashMap<Integer, String>::new,
												(m, e) -> m.put(e.getKey(), Objects.toString(e.getValue(), null)), HashMap::putAll), getLanguage()));
								
								if( pdfResult.isIncremental() ) {
									PdfDocument pdfDocumentNew = pdfResult.getPdf();
									// A new form instance is created only after the PDF accepted
									// the fields, so a failed merge leaves the document without an
									// instance ID.
									FormInstance newFormInstance = formInstanceService.createFormInstance(addedFormInstanceId, connection);
									setFormInstanceIdOf(documentTemplate, newFormInstance.getId());
									((WorkflDocTmplt) documentTemplate).setFormId(addedFormInstanceId);

									try {
										// The document or template row is saved only when the
										// content actually changed; which DAO is used depends on
										// the runtime type.
										if( updateDocumentContent(documentTemplate, pdfDocumentNew.saveToBytes()) ) {
											if( documentTemplate instanceof WorkflDocument ) {
												documentDao.save((BusinessObject) documentTemplate, connection);
											} else if( documentTemplate instanceof WorkflDocTmplt ) {
												templateDao.save((BusinessObject) documentTemplate, connection);
											}
										}
									} catch( SecSignerException | ParseException | IOException  | BoException | SQLException e ) {
										throw new SecSignerException("Error while updating the workflow document from the pdf document", e);
									}
									if(forms != null) {
										// The keys are copied first because the loop changes the
										// map while iterating over its keys.
										List<String> formInstancesKeySet = new ArrayList<>(forms.keySet());
										for( String keyToRemove : formInstancesKeySet ) {
											List<Map<String, Object>> formFields = MapHelper.getValue(forms, keyToRemove);
											// Only keys of at least 100000000 whose field list is
											// not empty are moved, and only when they match the
											// posted reference or the new form ID. The values are
											// then stored under the new instance ID so the later
											// call to updateFilledFormValues finds them.
											if(CollectionUtils.isNotEmpty(formFields) && Long.valueOf(keyToRemove) >= 100000000L && (keyToRemove.equals(formIdReference) || keyToRemove.equals(String.valueOf(addedFormInstanceId)))) {
												forms.put(newFormInstance.getId().toString(), formFields);
												forms.remove(keyToRemove);
											}
										}
										// The posted reference key is removed even if it did not
										// meet the moving conditions, so its values are not
										// written a second time.
										forms.remove(formIdReference);
									}
								} else {
									Logger.warn("New form fields were not added to PDF document '" + documentName + "'");
								}
							}
							catch( ParseException |PdfException |IOException | BoException e ) {
								Logger.error(e);
								throw new SecResultException("Error while adding form fields to file " + pdfDocument.getFileName() + ". Reason: " + e.getLocalizedMessage(), e);
							}
						}
					}
				}
			} else if( documentTemplate.getRevision() == null && CollectionUtils.isEmpty(formsList) ) {
				// Document does not have a form instance ID
				// => Check whether form fields are defined
					Long formId = documentTemplate.getOwnerId();
					if(formId != null) {
						try {
							FormInstance formInstance = formInstanceService.createFormInstance(formId, connection);
							setFormInstanceIdOf(documentTemplate, formInstance.getId());
							sessionInfo.setUserId(formId);
						}
						catch( BoException | SecSignerException | SQLException e ) {
							Logger.error(e);
							throw new SecResultException("Error while creating form instance id for form " + formId + ". Reason: " + e.getLocalizedMessage(), e);
						}
					}
			}else {
				// Document has a form instance ID
				// => No modified form fields
				FormInstance formInstance = formInstanceService.getFormInstance(documentTemplate.getRevision(), connection);
				sessionInfo.setUserId(formInstance.getFormId());
			}
			// The reference is cleared once a real form ID is assigned, so the later association
			// steps do not resolve fields by the temporary reference.
			sessionInfo.setUserName((String) null);
		}
		
		// Step 3 = Update form instances
		try {
			updateModifiedFields(formsList, requestContext, connection);
		}
		catch( SQLException | SecResultException | SecSignerException | BoException e ) {
			Logger.error(e);
			throw new SecSignerException("Error while updating posted forms.  Reason: " + e.getLocalizedMessage(), e);
		}
		
		// Step 4 = Assign forms to workflow step
		if(portfolioId != null) {
			// documentsWithTmpl is only set when the portfolio has documents, so a portfolio with
			// no documents reaches this line with a null list.
			List<Long> formIds = documentsWithTmpl.stream().map(WorkflDocument::getRevision).filter(Objects::nonNull).collect(Collectors.toList()); 
			List<FormInstance> formInstances = new ArrayList<>();
			for(Long documentrequestids : formIds) {
				FormInstance formInstance = formInstanceService.getFormInstance(documentrequestids, connection);
				formInstances.add(formInstance);
			}
			
			Set<String> savedAssociations = new HashSet<>();
			Set<Long> formsSaved = new HashSet<>();
			for( SessionInfo sessionInfo : finalSessionInfoList) {
				Long formInstanceId = sessionInfo.getUserId();
				String formIdReference = sessionInfo.getUserName();
				Long documentId = sessionInfo.getOrgId();
				
				if(!formsSaved.contains(formInstanceId)) {
					FormWorkflPfStep formWorkflPfStep = new FormWorkflPfStep();
					formWorkflPfStep.setFormId(formInstanceId);
					formWorkflPfStep.setWorkflPfStepId(workflowStep.getId());
					List<FormWorkflPfStep> formsWfStep = CollectionUtils.orEmpty(formWorkflPfStepService.findByExample(formWorkflPfStep, connection));
					// Associations already stored for this form and step are read once per form,
					// so the insert loop below adds only field links that are not yet in the
					// database.
					formsWfStep.forEach(f -> savedAssociations.add(formInstanceId+":"+f.getSequence()+":"+workflowStep.getId()));
					formsSaved.add(formInstanceId);
				}
				
				// The check only applies when the portfolio has form instances; with none loaded,
				// the lookup below finds nothing and get() throws.
				boolean insertedformInstancesContainsCurrent = formInstances.stream().anyMatch(f -> f.getFormId().equals(formInstanceId));
				
				if(!formInstances.isEmpty()) {
					if(!insertedformInstancesContainsCurrent) {
						throw new SecSignerException("Form with id " + formInstanceId + " for workflow step " + workflowStep.getId() + 
								" does not exist or is not accessible in this workflow!");
					}
				}
				try {
					FormInstance formInstance = formInstances.stream().filter(f -> f.getFormId().equals(formInstanceId)).findFirst().get();
					
					List formComponents = (List) formComponentsCache.get(formInstanceId);
					if( formComponents == null ) {
						formComponents = formComponentDao.findByFormId(formInstanceId, connection);
						formComponentsCache.put(formInstanceId, formComponents);
					}
					List<Long> fieldIds = resolveFormComponentIds(formComponents, documentId, formIdReference, fieldDao, sessionInfo.getEmail(), connection);
					for( Long fieldId : fieldIds ) {
						// The key joins form ID, field ID and step ID with colons, the same format
						// used when preloading stored associations, so both sets can be compared
						// directly.
						String associActionPair = formInstanceId+":"+fieldId +":"+workflowStep.getId();
						if(savedAssociations.contains(associActionPair))
							continue;
						
						if(workflowStep instanceof WorkflPfStep)
							formWorkflPfStepService.insertStep(workflowStep.getId(), formInstanceId, formInstance.getId(), fieldId.intValue(), connection);
						else
							formWorkflowStepService.insertStep(workflowStep.getId(), formInstanceId, fieldId.intValue(), connection);
						savedAssociations.add(associActionPair);
					}
				}
				catch( BoException | SQLException e ) {
					Logger.error(e);
					throw new SecSignerException("Error while saving association for workflowStepId "+ workflowStep.getId() +" and formId "+ formInstanceId +" Reason: " + e.getLocalizedMessage(), e);
				}
			}
		} else {
			if(workflDocTmplts == null) {
				return;
			}
			List<Long> templateIds = workflDocTmplts.stream().map(WorkflDocTmplt::getOwnerId).filter(Objects::nonNull).collect(Collectors.toList());
			Set<Integer> savedAssociations = new HashSet<>();
			for( SessionInfo sessionInfo : finalSessionInfoList) {
				Long formInstanceId = sessionInfo.getUserId();
				String formIdReference = sessionInfo.getUserName();
				Long documentId = sessionInfo.getOrgId();
				
				// Without a portfolio, every posted form must belong to one of the workflow's
				// templates, otherwise the whole update fails.
				if(!templateIds.contains(formInstanceId))
					throw new SecSignerException("Form with id " + formInstanceId + " for workflow step " + workflowStep.getId() + 
								" does not exist or is not accessible in this workflow!");
				
				// Components are cached by form ID, so a form referenced by several session
				// entries is loaded from the database once and reused for every later entry.
				List formComponents = (List) formComponentsCache.get(formInstanceId);
				if( formComponents == null ) {
					formComponents = formComponentDao.findByFormId(formInstanceId, connection);
					formComponentsCache.put(formInstanceId, formComponents);
				}
				List<Long> fieldIds = resolveFormComponentIds(formComponents, documentId, formIdReference, fieldDao, sessionInfo.getEmail(), connection);
				try {
					for( Long fieldId : fieldIds ) {
						// Portfolio steps get no association from template forms; only plain
						// workflow steps are linked here.
						if(workflowStep instanceof WorkflPfStep)
							continue;
						// The key is the hash of form ID and field ID, so a pair already inserted
						// in this call is skipped; two different pairs with equal hashes would
						// also be skipped.
						if(savedAssociations.contains(Objects.hash(formInstanceId, fieldId)))
							continue;
						formWorkflowStepService.insertStep(workflowStep.getId(), formInstanceId, fieldId.intValue(), connection);
						savedAssociations.add(Objects.hash(formInstanceId, fieldId));
					}
				}
				catch( BoException | SQLException e ) {
					Logger.error(e);
					throw new SecSignerException("Error while saving association for workflowStepId "+ workflowStep.getId() +" and formId "+ formInstanceId +" Reason: " + e.getLocalizedMessage(), e);
				}
			}

		}
		
		if(isInitiator) {
			// The values flag applies only with a portfolio; a template update passes false.
			updateFilledFormValues(workflPortfolio, false, workflPortfolio != null && SoapUtils.isTrue(workflPortfolio.getFormValuesFlag()), false, true, forms, requestContext, connection);
		}
	}
	
	/**
	 * A document name, when given, takes precedence over the ID for matching. The document list is
	 * searched instead of the templates whenever it is not null, even if it is empty.
	 */
	private final DocumentTemplate findDocument(Long documentId, String documentName, List<WorkflDocument> documentsList, List<WorkflDocTmplt> workflDocTmplts, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException {
		if( documentsList != null) {
				Optional<WorkflDocument> workflDocumentFound = documentsList.stream().filter(f -> documentName != null ? f.getName().equals(documentName) : f.getDocumentId().equals(documentId)).findFirst();
				if(!workflDocumentFound.isPresent()) {
					return null;
				}
				return workflDocumentFound.get();

		} else if(workflDocTmplts != null){
			Optional<WorkflDocTmplt> docTmplt = workflDocTmplts.stream().filter(document -> documentName != null ? document.getName().equals(documentName) : document.getDocumentId().equals(documentId)).findFirst();
			if(docTmplt.isPresent()) {
				return docTmplt.get();
			}
		}
		return null;
	}
	
	/**
	 * Add delegate to workflow step
	 *
	 * @param portfolioId ID of the portfolio.
	 * @param workflowStepId ID of the workflow step.
	 * @param requestParameter New or updated step signer as map.
	 * @param requestContext Request context of the current request.
	 * @param connection Database connection.
	 */
	protected void addDelegate(Long portfolioId, Long workflowStepId, Map<String, Object> requestParameter,
			RequestContext requestContext, Connection connection) throws SecSignerException, SecResultException, SQLException {
		if( portfolioId == null || workflowStepId == null ) {
			throw new SecResultException("Either portfolio ID is null or the workflow step ID is null. Both are required to add a delegate. " +
					"(portfolioId="  + portfolioId + ", workflowStepId=" + workflowStepId + ").", 400);

		}

		// Fetch current portfolio and workflow step
		WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
		WorkflPfStep workflowStep = getPortfolioStep(workflowStepId, requestContext, connection);

		// Check access and validate portfolio, workflow step, and signer data
		checkPortfolioAccess(portfolio, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", true, true, requestContext, connection);
		checkPortfolioStateLists(portfolio, DEFAULT_STEP_TYPES, null);
		validateStepAuthUpdate(workflowStep, requestParameter, requestContext, connection);

		// Transform input parameter data to signer information
		Map<String, Object> signerFields = new HashMap<>();
		signerFields.put("signer_type", requestParameter.get("signer_type"));
		signerFields.put("name", requestParameter.get("name"));
		signerFields.put("emailaddress", getEmailAddress(requestParameter));
		signerFields.put("title", requestParameter.get("title"));
		signerFields.put("firstname", requestParameter.get("firstname"));
		signerFields.put("lastname", requestParameter.get("lastname"));
		signerFields.put("mobilephonenr", requestParameter.get("authphonenumber"));
		signerFields.put("mobilephonenrcountrycode", requestParameter.get("authphonenumbercountrycode"));
		signerFields.put("mobilephonenrtrailing", requestParameter.get("authphonenumbertrailing"));
		// Marks the new signer as a delegate of the current main signer, not as a replacement.
		signerFields.put("isdelegate", Boolean.TRUE);

		// Load current signers of the workflow step
		WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(requestContext, getIdentityProvider());
		List<? extends WorkflStepSigner> signers = signerDao.findByStepAndPortfolio(workflowStep.getId(), portfolio.getId(), connection);
		if( CollectionUtils.isEmpty(signers) ) {
			throw new SecResultException("Cannot delegate user for workflow step with ID '" + workflowStep.getId() +
					"' in portfolio with ID '" + portfolio.getId() + "'. The workflow step does not have any signer.", 500);
		}

		WorkflStepSigner mainSigner = null;
		// The last signer that is active and not delegated wins; if there is none, the first
		// signer loaded is used.
		for( WorkflStepSigner signer : signers ) {
			if( SoapUtils.isTrue(signer.getFalseFlag()) &&
					SoapUtils.isExactlyFalse(signer.getIsDelegate()) ) {
				mainSigner = signer;
			}
		}
		if( mainSigner == null ) {
			mainSigner = signers.get(0);
		}
		WorkflStepSigner currentSigner = mainSigner;

		// Add signer as delegate to the workflow step
		WorkflStepSigner delegateSigner = saveStepSigner(workflowStep, portfolioId, signerFields, currentSigner, requestContext, connection);
		// The step cache is refreshed right after saving, so later reads see the new signer.
		requestContext.getStepCache().update(portfolioId, workflowStep.getId(), getDbName());

		// Session or portfolio signer storage only applies to portfolio step signers; the
		// configuration decides which one is used.
		if(delegateSigner instanceof WflPfStepSigner) {
			WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), requestContext, connection);
			if(workflowConf.isSignerRoleWorkflowManager())
				saveSigner((WflPfStepSigner)delegateSigner, portfolioId, requestContext, connection);
			else if(workflowConf.isSignerRoleWorkflowObserver())
				saveSignerForPortfolio((WflPfStepSigner)delegateSigner, portfolioId, requestContext, connection);
		}
		
		// Add notification for workflow step delegates and current workflow step signer about workflow step delegation.
		StepSignerPair stepSignerPair = new StepSignerPair();
		// The casts assume both signers are portfolio step signers; any other type throws
		// ClassCastException.
		stepSignerPair.setCurrentSigner((WflPfStepSigner)currentSigner);
		stepSignerPair.setNextSigner((WflPfStepSigner)delegateSigner);

		WorkflowTask task = WorkflowTask.create(26);
		requestContext.getHistoryService().recordHistoryWithAction(portfolio, workflowStep,
				stepSignerPair, task, null);

		List tasks = new ArrayList<>();
		// Once the portfolio has started, notices go out only if the delegated step is the current
		// one. Before it starts, they are always sent.
		if( WorkflPortfolioJob.isActiveState(portfolio) ) {
			if( portfolio.getWorkflPfStepId().equals(workflowStepId) ) {
				tasks.add(new BasicTask(delegateSigner, portfolio));
				tasks.add(new SignatureTaskWithStep(currentSigner, portfolio, stepSignerPair));
			}
		}
		else {
			tasks.add(new BasicTask(delegateSigner, portfolio));
			tasks.add(new SignatureTaskWithStep(currentSigner, portfolio, stepSignerPair));
		}
		sendNotifications(tasks, requestContext, connection);
	}

	/**
	 * Returns the connection ID of the database that holds the workflow portfolios.
	 */
	private String getDbName() {
		return ServerConfig.getSecPkiDbName();
	}

	/**
	 * Insert a new check step before the given step.
	 *
	 * @param portfolioId Portfolio id.
	 * @param workflowStepId Workflow step id.
	 * @param stepSignerInfo Step signer infos.
	 * @param requestContext Request context of the current request.
	 * @param connection Connection.
	 * @return The new workflow step id.
	 */
	protected Long insertCheckStepBefore(Long portfolioId, Long workflowStepId, DelegationInfo stepSignerInfo,
				RequestContext requestContext, Connection connection) throws SecResultException {
		try {
			WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
			WorkflPfStep checkStep = getPortfolioStep(workflowStepId, requestContext, connection);

			Map<Long, Long> newActionsToOldActionsMap = new HashMap<>();

			List processPathsInNewPortfolio = null;
			List signers = null;
			// The new check step takes the current sequence number. Shifting from this number
			// first moves the original step behind it.
			Long nextStepId = checkStep.getWorkflowIndex();

			new WorkflPfStepDao(requestContext, getIdentityProvider()).increaseIndexesFrom(portfolioId, nextStepId, connection);

			StepSignerResolver actionDao = new StepSignerResolver(requestContext, getIdentityProvider());

			// The action is copied as view-and-check, so the inserted step only reviews and does
			// not sign.
			Long newActionId = actionDao.copyAction(checkStep.getWorkflowActionId(), null, WorkflActionType.Type.VIEW_AND_CHECK.getId(), null, connection);
			newActionsToOldActionsMap.put(checkStep.getWorkflowActionId(), newActionId);

			final WflPfStepSigner oldStepSigner = new WflPfStepSigner();
			final WflPfStepSigner newStepSigner = new WflPfStepSigner();

			WorkflPfStep newStep = copyWorkflPfStep(portfolio, portfolio, checkStep, newActionsToOldActionsMap,
					processPathsInNewPortfolio, signers, false, true,
					null, stepSigner -> {
						// The external ID is taken before copying into oldStepSigner and restored
						// afterwards, so the new signer keeps it unless it is external and gets a
						// fresh one.
						String newStepSignerId = stepSigner.getExtUserName2();
						BaseDao.copyValues(stepSigner, oldStepSigner);

						stepSigner.setExtUserName2(newStepSignerId);
						stepSigner.setEmailAddress(stepSignerInfo.getDelegateCompany());
						stepSigner.setExtUserName(stepSignerInfo.getDelegateCompany());
						stepSigner.setSignerTitle(stepSignerInfo.getDelegatePhone());
						stepSigner.setSignerFirstName(stepSignerInfo.getDelegateName());
						stepSigner.setSignerLastName(stepSignerInfo.getDelegateEmail());

						if (StringUtil.isNotEmpty(stepSignerInfo.getDelegateCity())) {
							stepSigner.setMobilePhoneNr(stepSignerInfo.getDelegateCity());
						}
						// A country code with a number overrides a plain mobile phone value set
						// just before.
						if (StringUtil.isNotEmpty(stepSignerInfo.getDelegateTitle()) && StringUtil.isNotEmpty(stepSignerInfo.getDelegateStreet())) {
							stepSigner.setMobilePhoneNr(PhoneNumberParser.parse(stepSignerInfo.getDelegateStreet(), stepSignerInfo.getDelegateTitle()).format());
						}
						if (SignerType.isExternalSigner(stepSigner)) {
							stepSigner.setExtUserName2(ExternalSession.generateSecret());
						}

						BaseDao.copyValues(stepSigner, newStepSigner);
					}, requestContext, connection);
			WorkflowNode workflowNode = new WorkflowNode();
			workflowNode.setStep(newStep);
			workflowNode.setSigner(newStepSigner);

			WorkflowTask task = WorkflowTask.create(portfolio, 29, "82040322");
			requestContext.getHistoryService().recordHistoryWithAction(portfolio, checkStep,
					workflowNode, task, null);
			List tasks = new ArrayList<>();
			tasks.add(new BasicTask(newStepSigner, portfolio));
			tasks.add(new SignatureTaskWithStep(oldStepSigner, portfolio, null));

			sendNotifications(tasks, requestContext, connection);
			// The new check step is activated at once, so it runs before the original step.
			new WorkflPortfolioJob(requestContext, getIdentityProvider()).reassignPortfolio(portfolioId, newStep.getId(), connection);
			return newStep.getId();
		} catch (SQLException | SecResultException | BoException | SecSignerException e) {
			Logger.error(e);
			throw new SecResultException("Error while inserting new check step before current step. Reason: " + e.getLocalizedMessage(), e);
		}
	}

	protected void insertStepAfter(Long portfolioId, Long workflowStepId, DelegationInfo stepSignerInfo, RequestContext requestContext, Connection connection) throws SecResultException {
		try {
			WorkflPortfolio targetPortfolio = getPortfolio(portfolioId, requestContext, connection);
			WorkflPfStep srcStep = getPortfolioStep(workflowStepId, requestContext, connection);

			Map<Long, Long> newOldActionIdMap = mapStepIds(targetPortfolio, requestContext, connection);

			final WflPfStepSigner newStepSigner = new WflPfStepSigner();

			Consumer<WflPfStepSigner> stepSignerModifier = (Consumer<WflPfStepSigner>) s -> {
				s.setEmailAddress(stepSignerInfo.getDelegateCompany());
				s.setExtUserName(stepSignerInfo.getDelegateCompany());
				s.setSignerTitle(stepSignerInfo.getDelegatePhone());
				s.setSignerFirstName(stepSignerInfo.getDelegateName());
				s.setSignerLastName(stepSignerInfo.getDelegateEmail());

				if (StringUtil.isNotEmpty(stepSignerInfo.getDelegateCity())) {
					s.setMobilePhoneNr(stepSignerInfo.getDelegateCity());
				}
				if (StringUtil.isNotEmpty(stepSignerInfo.getDelegateTitle()) && StringUtil.isNotEmpty(stepSignerInfo.getDelegateStreet())) {
					s.setMobilePhoneNr(PhoneNumberParser.parse(stepSignerInfo.getDelegateStreet(), stepSignerInfo.getDelegateTitle()).format());
				}
				if (SignerType.isExternalSigner(s)) {
					s.setExtUserName2(ExternalSession.generateSecret());
				}

				BaseDao.copyValues(s, newStepSigner);
			};

			// Steps from the following position are shifted first, so the copy can take the number
			// right after the source step without a clash.
			Long nextStepId = srcStep.getWorkflowIndex() + 1L;

			new WorkflPfStepDao(requestContext, getIdentityProvider()).increaseIndexesFrom(portfolioId, nextStepId, connection);

			 Consumer<WorkflPfStep> stepModifier = step -> {
				 step.setWorkflowIndex(nextStepId);
			 };
			WorkflPfStep step = copyWorkflPfStep(targetPortfolio, targetPortfolio, srcStep, newOldActionIdMap, null, null, false,
					stepSignerInfo.isDelegatingToSecondSigner(), stepModifier, stepSignerModifier, requestContext, connection);

			WorkflowNode workflowNode = new WorkflowNode();
			workflowNode.setStep(step);
			workflowNode.setSigner(newStepSigner);

			WorkflowTask task = WorkflowTask.create(targetPortfolio, 29, "82040325");
			requestContext.getHistoryService().recordHistoryWithAction(targetPortfolio, srcStep,
					workflowNode, task, null);

			// The main database configuration decides whether signers are notified, not the one
			// from getDbName.
			WorkflowConf workflowSettings = loadWorkflowConf(getSessionOrgId(), requestContext, connection);
			if( !workflowSettings.notificationsDisabled) {
				informStepSigners(targetPortfolio, srcStep, false, requestContext, connection);
			}
		}
		catch( SQLException | SecResultException | BoException | SecSignerException e ) {
			Logger.error(e);
			throw new SecResultException("Error while inserting new step after current step. Reason: " + e.getLocalizedMessage(), e);
		}
	}

    /**
     * Start workflow in the given portfolio.
     * <p>
     * The method will copy the workflow template documents into the workflow portfolio.
     */
    protected void startWorkflow(Long workflowId, Long portfolioId, Long contextId, Long presetId, //NOSONAR
            List<WorkflowStep> pfSteps, List<Map<String, Object>> sigPositions,
            List<Map<String, Object>> fieldDefinitions, Map<String, Object> params, CardRequest loginRequest,
            RequestContext requestContext, Connection conn)
            throws SecSignerException, SQLException, SecResultException {
        // A portfolio must exist beforehand; documents are uploaded into it before the workflow is
        // started.
        if (portfolioId == null) {
            throw new SecResultException("Workflow with ID '" + workflowId + "' shall be started but no portfolio is "
                    + "known. Portfolio ID is null.", 400);
        }

        Workflow workflow = getWorkflow(workflowId, requestContext, conn);
        WorkflowConf conf = loadWorkflowConf(getParams(), requestContext, conn);

        // Steps supplied by the caller take precedence; only a null or empty list falls back to
        // the steps stored for the workflow, and if both are empty the start fails.
        if (pfSteps == null || pfSteps.isEmpty()) {
            // load the steps of the given workflow.
            pfSteps = new WorkflowStepDao(requestContext, getIdentityProvider()).getStepsByWorkflowId(workflowId, conn);
        }
        if (CollectionUtils.isEmpty(pfSteps)) {
            throw new SecResultException("Workflow does not have any steps.", 500);
        }

        WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, conn);
        boolean isLoggedIn = true;
        Map<String, Object> filledForms = MapHelper.getValue(params, new String[] {"filledForms" });
        // Called with the logged-in flag always true in this method; the filled forms are passed
        // so the state check can take them into account.
        checkPortfolioState(portfolio, WorkflPfStatusDao.CREATED);

        storePortfolioRedirectInfo(portfolioId, requestContext, conn);

        // store the custom email pattern (if given)
        if (MapHelper.hasKey(params, "customemailpattern")) {
            String customEmailPattern = MapHelper.getValue(params, new String[] {"customemailpattern" });
            try {
                WorkflPfMailPattrnDao emailDao = new WorkflPfMailPattrnDao(requestContext, getIdentityProvider());
                emailDao.importPatterns(customEmailPattern, portfolioId, conn);
            } catch (BoException | SecSignerException | SQLException e) {
                Logger.error(e);
                throw new SecResultException("Failed to add the provided custom email pattern into the database!",
                        500);
            }
        }

        // Templates are loaded up front because their count is needed for the document limits and
        // the index offset below.
        List<WorkflDocTmplt> templateDocs = getUsableTemplateDocuments(workflow, requestContext, conn);

        WorkflPortfolio updatePortfolio = new WorkflPortfolio();
        updatePortfolio.setWorkflowId(workflow.getId());
        updatePortfolio.setTenantId(workflow.getTenantId());
        updatePortfolio.setDisplayName(workflow.getDisplayName());
        // write email config of workflow into portfolio if allowed by workflow configuration
        boolean isAllowedToOverrideWflMail = permissionChecker.isApiSession()
                ? conf.getBooleanSetting("signature_portal_api_overrides_wrflstarter_mail_config")
                : conf.getBooleanSetting("workflow_starter_overrides_wrflstarter_mail_config");
        if (isAllowedToOverrideWflMail) {
            updatePortfolio.setSendStarterMail(workflow.getSendStarterMail());
        } else {
            updatePortfolio.setSendStarterMail(null);
        }
        // write autoseal config into portfolio if allowed by workflow configuration
        boolean isAllowedToOverrideConfig = permissionChecker.isApiSession()
                ? conf.getBooleanSetting("signature_portal_api_overrides_seal_config")
                : conf.getBooleanSetting("workflow_starter_overrides_seal_config");
        if (isAllowedToOverrideConfig) {
            updatePortfolio.setAutoSeal(workflow.getAutoSeal());
            updatePortfolio.setAutoSealTimestamp(workflow.getAutoSealTimestamp());
        } else {
            updatePortfolio.setAutoSeal(null);
            updatePortfolio.setAutoSealTimestamp(null);
        }
        updatePortfolio.setExpiryDays(workflow.getExpiryDays());
        // use the note parameter if given, else the note of the workflow
        String note = getFirstParamValue(new String[] {"note" });
        if (StringUtil.isNotEmpty(note)) {
            updatePortfolio.setNote(note);
        } else {
            updatePortfolio.setNote(workflow.getNote());
        }
        // set workflow starter
        if (loginRequest != null && !loginRequest.isPending()) {
            updatePortfolio.setStarterUserId(UserIdService.UNSET_ID);
            String starterName = "";
            ProfileData loginUserProfile = loginRequest.getSmartcard();
            if (loginUserProfile != null) {
                starterName = StringUtil.joinNonEmpty(" ",
                        new String[] {loginUserProfile.getFirstName(), loginUserProfile.getLastName() });
            }
            updatePortfolio.setStartedByName(starterName);
        }

        String startedByName = getFirstParamValue(new String[] {"portfoliostartername", "startedbyname" });
        if (StringUtil.isNotEmpty(startedByName)) {
            updatePortfolio.setStartedByName(startedByName);
        }

        if (loginRequest != null) {
            updatePortfolio.setStartedByName("Server");
        }

        String portfolioName = getFirstParamValue(new String[] {"portfolioname", "workflowname" });
        if (StringUtil.isNotEmpty(portfolioName)) {
            updatePortfolio.setName(portfolioName);
        } else {
            updatePortfolio.setName(workflow.getName());
        }

        // A context ID given by the caller must match the workflow's context if the workflow has
        // one; the loaded context also overrides the tenant ID taken from the workflow.
        if (contextId != null || workflow.getWorkflowContextId() != null) {
            if (contextId != null && workflow.getWorkflowContextId() != null //
                    && !contextId.equals(workflow.getWorkflowContextId())) {
                throw new SecResultException(
                        "Cannot start signature portal workflow. The given context id does not match the workflow" //
                                + " context id.");
            }
            Long contextIdToLoad = contextId != null ? contextId : workflow.getWorkflowContextId();
            WorkflowContext contextToEmbed = new WorkflowContextService(requestContext, getIdentityProvider()).findContextById(contextIdToLoad, getSessionOrgId(), conn);
            if (contextToEmbed != null) {
                updatePortfolio.setWorkflowContextId(contextToEmbed.getId());
                updatePortfolio.setTenantId(contextToEmbed.getTenantId());
            }
        }

        if (workflow.getWorkflowContextId() != null) {
            if (contextId != null //
                    && !contextId.equals(workflow.getWorkflowContextId())) {
                throw new SecResultException(
                        "Cannot start signature portal workflow. The given context id does not match the workflow" //
                                + " context id.");
            }

            Long contextIdToLoad = contextId != null ? contextId : workflow.getWorkflowContextId();
            WorkflowContext contextToEmbed = new WorkflowContextService(requestContext, getIdentityProvider()).findContextById(contextIdToLoad, getSessionOrgId(), conn);
            if (contextToEmbed != null) {
                updatePortfolio.setWorkflowContextId(contextToEmbed.getId());
                updatePortfolio.setTenantId(contextToEmbed.getTenantId());
            }
        }

        // An explicit preset must match the workflow's preset when both are set; a found preset
        // replaces the display name taken from the workflow.
        if (presetId != null || workflow.getWorkflowPresetId() != null) {
            if (presetId != null && workflow.getWorkflowPresetId() != null //
                    && !presetId.equals(workflow.getWorkflowPresetId())) {
                throw new SecResultException(
                        "Cannot start signature portal workflow. The given context id does not match the workflow" //
                                + " context id.");
            }
            Long presetIdToLoad = presetId != null ? presetId : workflow.getWorkflowPresetId();
            WorkflowPreset presetToEmbed = findPresetById(presetIdToLoad, requestContext, conn);
            if (presetToEmbed != null) {
                updatePortfolio.setWorkflowPresetId(presetToEmbed.getId());
                updatePortfolio.setPresetSettings(presetToEmbed.getSettings());
                updatePortfolio.setDisplayName(presetToEmbed.getName());
            }
        }

        // Now we can update the portfolio and its signature steps within the workflow again.
        WorkflPortfolio filter = new WorkflPortfolio();
        filter.setId(portfolio.getId());
        WorkflPortfolioJob job = new WorkflPortfolioJob(requestContext, getIdentityProvider());
        long updateCount;
        try {
            updateCount = job.update(updatePortfolio, filter, conn);
        } catch (BoException boe) {
            throw new ServiceException("Could not update the portfolio name for portfolio with ID '" + portfolio.getId() + "'",
                    boe);
        }
        // Exactly one row must change; any other count means the ID did not single out this
        // portfolio.
        if (updateCount != 1) {
            throw internalError("Could not update the portfolio name. Updated " + updateCount
                    + " instances in database with ID '" + portfolio.getId() + "'.");
        }

        // The portfolio is reloaded under a lock after the update, so the state check and document
        // counting below work on current data.
        portfolio = getPortfolio(portfolioId, requestContext, conn);

        checkPortfolioStateAllowed(portfolio, 1, -1);

        WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
        WorkflDocPatternDao patternDao = new WorkflDocPatternDao(requestContext, getIdentityProvider());
        WflDocSigAnnotDao annotDao = new WflDocSigAnnotDao(requestContext, getIdentityProvider());
        WorkflStepSignerDao signerDao = new WorkflStepSignerDao(requestContext, getIdentityProvider());

        List<WorkflDocument> portfolioDocs = docDao.findByPortfolio(portfolio.getId(), false, conn);
        // Zero means no limit: a null min or max in the workflow leaves the matching check off.
        int minRequiredNumberOfDocuments = 0;
        int maxNumberOfDocumentsAllowed = 0;
        if (workflow.getMinNumOfDocs() != null) {
            minRequiredNumberOfDocuments = workflow.getMinNumOfDocs().intValue();
        }
        if (workflow.getMaxNumOfDocs() != null) {
            maxNumberOfDocumentsAllowed = workflow.getMaxNumOfDocs().intValue();
        }

        // Both uploaded and template documents count, e.g. 1 upload and 2 templates against a
        // minimum of 3 pass.
        int numberOfAllDocuments = portfolioDocs.size() + templateDocs.size();
        if (minRequiredNumberOfDocuments > 0 && minRequiredNumberOfDocuments > numberOfAllDocuments) {
            throw new SecResultException("Cannot start signature workflow. Not enough documents uploaded in the"
                    + " portfolio with ID '" + portfolio.getId() + "'. Min " + minRequiredNumberOfDocuments
                    + " documents required.", 400);
        }
        if (maxNumberOfDocumentsAllowed > 0 && maxNumberOfDocumentsAllowed < numberOfAllDocuments) {
            throw new SecResultException("Cannot start signature workflow. To many documents in the portfolio with ID '"
                    + portfolio.getId() + "'. Max " + maxNumberOfDocumentsAllowed + " documents allowed.", 400);
        }

        if (workflow.getPdfOnly()) {
            for (WorkflDocument doc : portfolioDocs) {
                // Uploaded documents are checked by file extension only; template documents are
                // checked by content in verifyTemplatePdf.
                if (!EnvPathUtils.hasExtensionInList(doc.getName(), ".pdf")) {
                    throw new SecResultException("Cannot start signature workflow. Only pdf documents are allowed"
                            + " but portfolio document '" + doc.getName() + "' is not a pdf document.", 400);
                }
            }
        }

        // Commits the portfolio update and checks so far before the per-document and per-step work
        // starts.
        if (conn instanceof DbConnection) {
            conn.commit();
        }

        Map<String, Object> autoSealSigPositions = null;

        if (isAllowedToOverrideConfig) {
            Logger.info("Workflow starter is allowed to override the seal config. Check for auto seal signature positions.");
            autoSealSigPositions = MapHelper.getValue(getParams(), new String[] {"autosealpos" });
        } else {
            Logger.info("Workflow starter is not allowed to override the seal config. Do not check auto seal signature positions.");
        }

        // Handle the metadata
        List<Map<String, Object>> metadata = MapHelper.getValue(getParams(),
                "metadata");
        requestContext.getMetaDataService().storeMetaData(metadata, portfolioId);

        // Get the default auto seal image.
        SigAnnotation defaultAutoSealImage = null;
        // The default seal image is loaded only when no positions were given by the request.
        if (CollectionUtils.isEmpty(autoSealSigPositions)) {
            defaultAutoSealImage = getSigAnnotation(4, requestContext, conn);
        }

        List<Long> docIds = new ArrayList<>();
        Map<String, Long> docNames = new HashMap<>();

        if (CollectionUtils.isNotEmpty(portfolioDocs)) {
            // the portfolio documents are indexed after the template documents
            int index = templateDocs.size();
            for (WorkflDocument portfolioDoc : portfolioDocs) {
                WorkflDocument filterDoc = new WorkflDocument();
                filterDoc.setId(portfolioDoc.getId());

                WorkflDocument indexUpdate = new WorkflDocument();
                indexUpdate.setIndex(Long.valueOf(index));

                // Generate seal (if autoseal is set)
                if (autoSealSigPositions != null
                        && autoSealSigPositions.containsKey(String.valueOf(portfolioDoc.getId()))) {
                    // Get the position data and sigtype from the auto seal sig position parameters

                    Map<String, Object> autoSealSigPosition = new HashMap<>();
                    Map<String, Object> autoSealSigPositiondata = MapHelper.getValue(autoSealSigPositions,
                            new String[] {String.valueOf(portfolioDoc.getId()) });

                    // Copy position values (but leave out signature description etc.)
                    autoSealSigPosition.put("top", autoSealSigPositiondata.get("top"));
                    autoSealSigPosition.put("left", autoSealSigPositiondata.get("left"));
                    autoSealSigPosition.put("width", autoSealSigPositiondata.get("width"));
                    autoSealSigPosition.put("height", autoSealSigPositiondata.get("height"));
                    autoSealSigPosition.put("page", autoSealSigPositiondata.get("page"));
                    autoSealSigPosition.put("sigtype", "autoseal");

                    // Add the new autoseal and sign annotation to the annotations on the document
                    indexUpdate.setSigAnnotations(PdfAnnotationDataMapper.toEncodedString(createSigAnnotation(
                            autoSealSigPosition, defaultAutoSealImage, requestContext, conn, portfolioDoc), true));
                }

                portfolioDoc.setIndex(Long.valueOf(index));
                docIds.add(portfolioDoc.getId());
                docNames.put(portfolioDoc.getName(), portfolioDoc.getId());
                index++;
                try {
                    long updatedIndex = docDao.update(indexUpdate, filterDoc, conn);
                    // Each index update must hit exactly one document row.
                    if (updatedIndex != 1) {
                        throw internalError("Updated " + updatedIndex + " documents index. Must be exactly 1!");
                    }
                } catch (BoException | SQLException | SecSignerException e) {
                    Logger.error(e);
                    throw new ServiceException("Cannot udpate index of workflow document", e);
                }
            }
        }

        Map<String, WorkflowStep> visibleStepsByEmailOfExternalSigners = new HashMap<>();
        Map<Long, WorkflowStep> visibleStepsByIdOfIntSigners = new HashMap<>();
        Map<Long, WorkflDocPattern> patterns = new HashMap<>();

        for (WorkflowStep pfStep : pfSteps) {
            List<WorkflStepSigner> signers = signerDao.findByStep(pfStep, conn);
            if (signers.isEmpty()) {
                throw new SecResultException(
                        "Found no signer in database for workflow step with ID '" + pfStep.getId() + "'.", 404);
            }
            WorkflStepSigner signer = signers.get(0);

            // fail workflow start if a signer was assigned who should then not be able to view or sign any of the documents
            List<WorkflDocument> documentsVisibleByStep = (List<WorkflDocument>) PortfolioDownloads.filterDocuments(portfolioDocs,
                    portfolio, pfStep.getId(), true, false, requestContext, conn);
            // A step fails only when it sees no uploaded document and there are no template
            // documents at all; templates get access for steps later.
            if (CollectionUtils.isEmpty(documentsVisibleByStep) && CollectionUtils.isEmpty(templateDocs)) {
                throw new SecResultException("Cannot start workflow. In workflow step with ID '"
                        + pfStep.getId() + "' with signer '" + signer.getEmailAddress() + "' no document is visible or " //
                        + "signable.", 409);
            }

            // Signer type 3 is handled as external here; the check runs for a step as soon as any
            // of its signers has that type.
            if (signers.stream().anyMatch(s -> s.getWorkflSignerTypeId().intValue() == 3)) {
                // external signers must not get signature positions on documents restricted by a document pattern
                if (!CollectionUtils.isEmpty(portfolioDocs)) {
                    WflDocSigAnnot filterAnnotsOfTemplate = new WflDocSigAnnot();
                    // The step ID 1 on this sub filter is used as is in the annotation count.
                    filterAnnotsOfTemplate.setWorkflowStepId(Long.valueOf(1L));
                    for (WorkflDocument doc : portfolioDocs) {
                        if (doc.getWorkflowId() != null) {
                            WorkflDocPattern pattern = patterns.get(doc.getWorkflowId());
                            // Patterns are cached by ID so each is loaded once across all steps
                            // and documents.
                            if (pattern == null) {
                                pattern = patternDao.getById(doc.getWorkflowId(), conn);
                                patterns.put(pattern.getId(), pattern);
                            }
                            // Documents whose pattern allows both signing and external signers
                            // need no further check.
                            if (SoapUtils.isExactlyTrue(pattern.getExternDocSign()) && SoapUtils.isExactlyTrue(pattern.getExternDocAccess())) {
                                continue;
                            }
                            WflDocSigAnnot filterAnnotOfCurrentStep = new WflDocSigAnnot();
                            filterAnnotOfCurrentStep.setWorkflowStepId(pfStep.getId());
                            filterAnnotOfCurrentStep.setSubFilter(filterAnnotsOfTemplate);
                            long signAnnotCount = annotDao.countBo(filterAnnotOfCurrentStep, conn);
                            if (signAnnotCount > 0) {
                                throw new SecResultException("Cannot start workflow. Document '" + doc.getName()
                                + "' is restricted by document pattern. But a signature position was set for an external signer '"
                                + signer.getEmailAddress() + "'.", 409);
                            }
                        }
                    }
                }
            }

            Long actionType = new WflActionOptionDao(requestContext, getIdentityProvider()).getActionTypeId(pfStep.getWorkflowActionId(), conn);
            // Only action types restricted by the workflow config are checked for the same signer
            // in several steps.
            if (WorkflowConfService.isSameSignerForbidden(conf, actionType.intValue())) {
                // a signer must not sign the same document for the same action in several steps
                List<WorkflDocument> signableDocs = (List<WorkflDocument>) PortfolioDownloads.filterDocuments(portfolioDocs,
                        portfolio, pfStep.getId(), false, true, requestContext, conn);
                for (WorkflStepSigner signerToCheck : signers) {
                    SignerType signerType = new SignerType(signerToCheck.getWorkflSignerTypeId().intValue());

                    WorkflowStep stepWithSameSigner = null;
                    // check whether the signer is assigned to another step
                    if (signerToCheck.getUserIdId() != null) {
                        // internal signers
                        if (visibleStepsByIdOfIntSigners.get(signerToCheck.getUserIdId()) != null) {
                            stepWithSameSigner = visibleStepsByIdOfIntSigners.get(signerToCheck.getUserIdId());
                        } else {
                            // remember the step of this signer
                            visibleStepsByIdOfIntSigners.put(signerToCheck.getUserIdId(), pfStep);
                        }
                    } else {
                        // external signers
                        if (signerType.isExternal()
                                && (visibleStepsByEmailOfExternalSigners.get(signerToCheck.getEmailAddress()) != null)) {
                            stepWithSameSigner = visibleStepsByEmailOfExternalSigners.get(signerToCheck.getEmailAddress());
                        } else {
                            // remember the step of this signer
                            if (signerType.isExternal()) {
                                visibleStepsByEmailOfExternalSigners.put(signerToCheck.getEmailAddress(),
                                        pfStep);
                            }
                        }
                    }
                    if (stepWithSameSigner != null) {
                        Long actionTypeOfOtherStep = new WflActionOptionDao(requestContext, getIdentityProvider())
                                .getActionTypeId(stepWithSameSigner.getWorkflowActionId(), conn);
                        // The same signer in another step is allowed when that step has a
                        // different action type.
                        if (!actionType.equals(actionTypeOfOtherStep)) {
                            continue;
                        }

                        List<WorkflDocument> otherDocsSigning = (List<WorkflDocument>) PortfolioDownloads.filterDocuments(
                                portfolioDocs, portfolio, stepWithSameSigner.getId(), false, true, requestContext,
                                conn);
                        // Documents are compared by document ID; one shared signable document is
                        // enough to reject the start.
                        List<WorkflDocument> commonDocs = otherDocsSigning.stream().filter(
                                other -> signableDocs.stream()
                                        .anyMatch(my -> my.getDocumentId().equals(other.getDocumentId())))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(commonDocs)) {
                            throw new SecResultException(
                                    "The " + (signerType.isExternal() ? "external signer" : "user") + " '"
                                            + signerToCheck.getEmailAddress() + "' for action '"
                                            + WorkflActionTypeDao.getActionTypeName(actionType.intValue())
                                            + "' was assigned as a signer for '"
                                            + WorkflActionTypeDao.getActionTypeName(actionTypeOfOtherStep.intValue())
                                            + "' in another step. This is not allowed according the workflow config.",
                                    400);
                        }
                    }
                }
            }

        }

        // Copy closure of workflow
        WorkflClosureDao workflClosureDao = new WorkflClosureDao(requestContext, getIdentityProvider());
        WorkflPfClosureDao pfClosureDao = new WorkflPfClosureDao(requestContext, getIdentityProvider());

        List<WorkflClosure> closures = workflClosureDao.findByWorkflowId(workflowId, conn);
        for (WorkflClosure closure : closures) {
            WorkflPfClosure pfClosure = new WorkflPfClosure();
            // All closure properties except the workflow ID are copied, and the portfolio ID is
            // set instead.
            BaseDao.copyValuesExcluding(closure, pfClosure, new String[] {"getWorkflowId" });
            pfClosure.setPortfolioId(portfolioId);

            try {
                pfClosureDao.insert(pfClosure, conn);
            } catch (BoException boEx) {
                throw new ServiceException("Cannot copy workflow closure into portfolio closures", boEx);
            }
        }

        // create the portfolio steps of the workflow steps.
        Map<Long, WorkflPfStep> pfStepsByStepId = copyWorkflowStepsToPortfolio(portfolio, pfSteps, docIds, docNames,
                templateDocs, sigPositions, fieldDefinitions, loginRequest, requestContext, conn);

        List<WorkflPfStep> portfolioSteps = new ArrayList<>(pfStepsByStepId.values());
        // copyTemplateDocuments runs as an argument here, so the template documents are created
        // before the custom fields are stored.
        persistPortfolioCustomFields(portfolioId, sigPositions, portfolioSteps,
                copyTemplateDocuments(templateDocs, pfStepsByStepId, portfolio, sigPositions, filledForms,
                        requestContext, conn), fieldDefinitions, isLoggedIn,
                params, requestContext, conn);

        // The portfolio state changes only after all documents, steps and closures are in place.
        updatePortfolioState(portfolio, requestContext, conn);
        storePortfolioUserFields(portfolioId, sigPositions, portfolioSteps, requestContext, conn);
    }

    /**
     * Stores the form values filled in for the new portfolio once its documents and steps exist.
     * The values are taken from the "filledForms" parameter; without them nothing is stored.
     */
    private void persistPortfolioCustomFields(Long portfolioId, List<Map<String, Object>> sigPositions,
            List<WorkflPfStep> portfolioSteps, Map<Long, Long> docIdsByTemplateId,
            List<Map<String, Object>> fieldDefinitions, boolean isLoggedIn, Map<String, Object> params,
            RequestContext requestContext, Connection conn) throws SQLException, SecResultException, SecSignerException {
        Map<String, Object> filledForms = MapHelper.getValue(params, new String[] {"filledForms" });
        Logger.logTrace("Store the filled form values of portfolio with ID '" + portfolioId + "' ("
                + docIdsByTemplateId.size() + " template documents).");
        // Without a portfolio and with the update flag the values are stored after all steps, as in
        // savePortfolioSteps.
        updateFilledFormValues(null, false, false, false, true, filledForms, requestContext, conn);
    }

    /**
     * Sets the portfolio to started, recording who started it and when.
     */
    private void updatePortfolioState(WorkflPortfolio portfolio, RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException, SecSignerException {
        Date now = new Date();
        WorkflPortfolio update = new WorkflPortfolio();
        update.setPortfolioState(Integer.valueOf(WorkflPfStatusDao.STARTED));
        update.setWorkflPfStatusId(Integer.valueOf(WorkflPfStatusDao.toStatusCategory(WorkflPfStatusDao.STARTED)));
        update.setStartedBy(getEffectiveUserId());
        update.setDateStarted(now);
        update.setDateChanged(now);
        WorkflPortfolio filter = new WorkflPortfolio();
        filter.setId(portfolio.getId());
        try {
            new WorkflPortfolioJob(requestContext, getIdentityProvider()).update(update, filter, conn);
        } catch (BoException boe) {
            throw new ServiceException("Could not set the state of portfolio with ID '" + portfolio.getId() + "' to started", boe);
        }
    }

    /**
     * Stores the signature positions given per step ("sigpos") on the portfolio steps; the list of
     * positions is in the order of the steps.
     */
    private void storePortfolioUserFields(Long portfolioId, List<Map<String, Object>> sigPositions,
            List<WorkflPfStep> portfolioSteps, RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException, SecSignerException {
        if (sigPositions == null) {
            return;
        }
        // Positions name their documents by ID or by name.
        Map<String, Long> docIdsByName = new WorkflDocumentDao(requestContext, getIdentityProvider())
                .findNamesByPortfolio(portfolioId, conn);
        for (int i = 0; i < sigPositions.size() && i < portfolioSteps.size(); i++) {
            savePortfolioSignatureAnnotations(portfolioSteps.get(i), portfolioId, sigPositions.get(i),
                    docIdsByName != null ? docIdsByName : new HashMap<String, Long>(), new HashMap<Long, Long>(), true,
                    requestContext, conn);
        }
    }

    /**
     * Template documents take the indexes from 0 on; this is the first one.
     */
    private Integer getDocumentIndexDefault() {
        return Integer.valueOf(0);
    }

    /**
     * Collects the IDs of the workflow document signature annotations referenced by the given signature positions.
     *
     * @param sigPositions The signature positions of the steps.
     *
     * @return The referenced signature annotation IDs.
     */
    private final Set<Long> collectSignAnnotationIds(List<Map<String, Object>> sigPositions) {

        // A null list yields an empty set, so no template annotation is skipped.
        if (sigPositions == null) {
            return Collections.emptySet();
        }

        Set<Long> sigAnnots = new HashSet<>();
        for (Map<String, Object> stepSigPos : sigPositions) {
            // now gather the sig annots.
            List<Map<String, Object>> sigPosList = MapHelper.getValue(stepSigPos,
                    "sigpos");
            for (Map<String, Object> sigPos : sigPosList) {
                // Only positions carrying a template annotation ID are collected; others are new
                // positions without a template counterpart.
                if (sigPos.containsKey("wfldocsigannotid")) {
                    sigAnnots.add(MapHelper.getLong(sigPos, new String[] {
                        "wfldocsigannotid" }));
                }
            }
        }
        return sigAnnots;
    }

    /**
     * For each template document create a real document into the given portfolio
     * and bind the signature steps.
     *
     * @return A map. Template doc ID to portfolio doc ID.
     */
    private final Map<Long, Long> copyTemplateDocuments(List<WorkflDocTmplt> tmplDocs,
            Map<Long, WorkflPfStep> pfSteps, WorkflPortfolio portfolio, //NOSONAR
            List<Map<String, Object>> sigPositions, Map<String, Object> filledForms,
            RequestContext requestContext, Connection conn)
            throws SecResultException, SQLException, SecSignerException {

        // The set is built once for all templates; with null sigPositions it is empty and every
        // template annotation gets copied.
        Set<Long> sigAnnots = collectSignAnnotationIds(sigPositions);

        // Create a mapping. The template doc ID to the newly created portfolio doc ID.
        Map<Long, Long> tmplIdToPfDocId = new HashMap<>();
        if (CollectionUtils.isEmpty(tmplDocs)) {
            return tmplIdToPfDocId;
        }

        WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
        Workflow workflow = getWorkflow(portfolio.getWorkflowId(), requestContext, conn);
        // Template documents take indexes 0 to n-1 in list order, while portfolio uploads in
        // startWorkflow continue from n, e.g. 2 templates and 3 uploads give indexes 0,1 for
        // templates and 2,3,4 for uploads.
        int index = 0;
        for (WorkflDocTmplt tmpl : tmplDocs) {
            if (workflow.getPdfOnly()) {
                verifyTemplatePdf(tmpl);
            }

            Pair docAndContentInfo = prepareTemplateDocument(tmpl, requestContext, conn);
            WorkflDocument doc = new WorkflDocument();
            doc.setDocumentIndexDefault(getDocumentIndexDefault());
            doc.setPortfolioId(portfolio.getId());
            doc.setDocument((byte[]) docAndContentInfo.getKey());
            doc.setDocStoredFileName((String) docAndContentInfo.getValue());
            doc.setOrigDocument((byte[]) docAndContentInfo.getKey());
            doc.setOrigDocStoredFile((String) docAndContentInfo.getValue());
            doc.setDocumentName(tmpl.getName());
            doc.setOrigDocName(tmpl.getName());
            doc.setWorkflDocTypeId(tmpl.getWorkflDocTypeId());
            doc.setWorkflDocPatternId(tmpl.getWorkflDocPatternId());
            doc.setPdfState(Integer.valueOf(1));
            doc.setIndex(Long.valueOf(index));
            index++;
            doc.setDownloadAllowed(tmpl.getDownloadAllowed());

            try {
                // The form must be filled before the insert so the form instance ID and the
                // changed PDF state are stored with the document row.
                fillTemplateDocument(tmpl, doc, pfSteps, filledForms, requestContext, conn);

                docDao.insert(doc, conn);
            } catch (BoException | SQLException | SecSignerException e) {
                Logger.error(e);
                throw new ServiceException("Cannot insert workflow template document", e);
            }

            // the WorkflDocument is persisted and an ID is generated.
            tmplIdToPfDocId.put(tmpl.getId(), doc.getId());

            copyDocAccess(tmpl, portfolio, doc, pfSteps, requestContext, conn);
            copySigAnnotations(tmpl, portfolio, doc, pfSteps, sigAnnots, requestContext, conn);
        }

        return tmplIdToPfDocId;
    }

    private final void verifyTemplatePdf(WorkflDocTmplt template) throws SecResultException {
        byte[] firstBytesOfTmpl;
        try {
            // Only the first 10 bytes are read, which is enough to check the file signature
            // without loading the whole template.
            firstBytesOfTmpl = WorkflDocumentDao.readDocumentDataPrefix(template, 10);
        } catch (Exception e) {
            throw new SecResultException(
                    "Could not read the workflow template document with ID " + template.getDocumentId()
                            + " to recognize its file type: " + e.getMessage(),
                    500, e);
        }
        if (!StringUtil.isPdf(firstBytesOfTmpl)) {
            // The check looks at content, so a template with a PDF name but other content is still
            // rejected with 400.
            throw new SecResultException("Cannot start signature workflow. Only PDF documents are allowed but template"
                    + " document '" + template.getName() + "' is not a PDF document.", 400);
        }
    }

    /**
     * Copy the signature annotations of the given template doc into the given portfolio doc.
     */
    private final void copySigAnnotations(WorkflDocTmplt tmpl, WorkflPortfolio portfolio, WorkflDocument document,
            Map<Long, WorkflPfStep> pfSteps, Set<Long> sigAnnots, RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException, SecSignerException {
        // Annotations referenced by the given signature positions are skipped.
        WflDocSigAnnot filter = new WflDocSigAnnot();
        filter.setWorkflDocTmpltId(tmpl.getId());
        WorkflowPfDocSigAnnotDao daoPfSigAnno = new WorkflowPfDocSigAnnotDao(requestContext,
                getIdentityProvider());
        WflDocSigAnnotDao daoTmplSigAnno = new WflDocSigAnnotDao(requestContext, getIdentityProvider());
        List<WflDocSigAnnot> annotList = daoTmplSigAnno.findByExample(filter, conn);
        for (WflDocSigAnnot templSigAnnot : annotList) {
            // Annotations whose IDs appear in the request's signature positions are skipped here,
            // so a position supplied by the caller replaces the template's stored one instead of
            // being copied twice.
            if (sigAnnots.contains(templSigAnnot.getId())) {
                continue;
            }
            // The template annotation points at a workflow step; it must resolve to a portfolio
            // step from createPortfolioSteps, otherwise the start fails with 500.
            WorkflPfStep portfolioStep = pfSteps.get(templSigAnnot.getWorkflowStepId());
            if (portfolioStep == null) {
                throw new SecResultException("Did not find a mapped portfolio step to workflow "
                        + "step with ID '" + templSigAnnot.getWorkflowStepId() + "'", 500);
            }

            WflPfDocSigAnnot create = new WflPfDocSigAnnot();
            create.setWorkflDocumentId(document.getId());
            // This version's annotation rows carry the encoded annotation and its flags.
            create.setSigAnnotation(templSigAnnot.getSigAnnotation());
            create.setDescription(templSigAnnot.getDescription());
            create.setSigAnnotationEdit(templSigAnnot.getSigAnnotationEdit());
            create.setEndorsement(templSigAnnot.getEndorsement());
            create.setInitials(templSigAnnot.getInitials());
            create.setSignInStack(templSigAnnot.getSignInStack());
            create.setWorkflPfStepId(portfolioStep.getId());
            create.setWorkflPortfolioId(portfolio.getId());
            try {
                daoPfSigAnno.insert(create, conn);
            } catch (BoException boEx) {
                throw new ServiceException(
                        "Cannot update workflow portfolio doc sig annot for document with ID "
                                + document.getId() + " from template document with ID " + tmpl.getId(),
                        boEx);
            }
        }
    }

    /**
     * Copy document access from the given template into the portfolio.
     */
    private final void copyDocAccess(WorkflDocTmplt tmpl, WorkflPortfolio portfolio,
            WorkflDocument document, Map<Long, WorkflPfStep> pfSteps, RequestContext requestContext,
            Connection conn) throws ServiceException, SecResultException {

        WorkflPfDocAccessDao docAccessDao = new WorkflPfDocAccessDao(requestContext,
                getIdentityProvider());

        if (tmpl.getDocAccess() != null) {
            // Document access information of template doc set. Identify the correct workflow step.
            WorkflDocAccess templDocAccess = tmpl.getDocAccess();
            // Template access entries refer to workflow step IDs; the map translates them to the
            // portfolio step created for that workflow step, and a missing mapping aborts the
            // start with 500.
            WorkflPfStep portfolioStep = pfSteps.get(templDocAccess.getWorkflowStepId());
            if (portfolioStep == null) {
                throw new SecResultException("Did not find a mapped portfolio step to workflow "
                        + "step with ID '" + templDocAccess.getWorkflowStepId() + "'", 500);
            }

            WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
            docAccess.setWorkflPfStepId(portfolioStep.getId());
            docAccess.setWorkflPortfolioId(portfolio.getId());
            docAccess.setWorkflDocumentId(document.getId());
            docAccess.setWorkflowDocAccess(templDocAccess.getWorkflowDocAccess());
            docAccess.setWorkflowDocSign(templDocAccess.getWorkflowDocSign());
            try {
                docAccessDao.insert(docAccess, conn);
            } catch (BoException | SecSignerException | SQLException boEx) {
                Logger.error(boEx);
                throw new ServiceException(
                        "Cannot update workflow portfolio doc access for document with ID "
                                + document.getId() + " from template document with ID " + tmpl.getId(),
                        boEx);
            }
        } else {
            // no document access set on the template: create the doc access for all pf steps of this pf
            for (WorkflPfStep step : pfSteps.values()) {
                WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
                docAccess.setWorkflPfStepId(step.getId());
                docAccess.setWorkflPortfolioId(portfolio.getId());
                docAccess.setWorkflDocumentId(document.getId());
                // Download permission is taken from the template as is, and print permission is
                // granted whenever download is, so a template that allows download but not print
                // still ends up with both allowed on every portfolio step.
                boolean templateDocDownloadAllowed = SoapUtils.isTrue(tmpl.getDownloadAllowed());
                boolean templateDocPrintAllowed = SoapUtils.isTrue(tmpl.getPrintAllowed());
                boolean downloadAllowed = templateDocDownloadAllowed;
                // Printing follows from downloading here: true || x is true, so printAllowed can
                // only be false when both template flags are false.
                boolean printAllowed = templateDocPrintAllowed || downloadAllowed;
                docAccess.setDownloadAllowed(Boolean.valueOf(downloadAllowed));
                docAccess.setPrintAllowed(Boolean.valueOf(printAllowed));
                try {
                    docAccessDao.insert(docAccess, conn);
                } catch (BoException | SecSignerException | SQLException boEx) {
                    Logger.error(boEx);
                    throw new ServiceException(
                            "Cannot update workflow portfolio doc access for document with ID "
                                    + document.getId() + " from template document with ID " + tmpl.getId(),
                            boEx);
                }
            }
        }
    }

    private final void fillTemplateDocument(WorkflDocTmplt tmplDoc, WorkflDocument newDoc,
            Map<Long, WorkflPfStep> pfSteps, Map<String, Object> filledForms,
            RequestContext requestContext, Connection conn) throws BoException, SecSignerException, SQLException {
        // Templates without a form are left untouched, so their PDF state stays as set by the
        // caller.
        if (tmplDoc.getOwnerId() == null) {
            return;
        }
        final FormInstanceService formInstanceService = new FormInstanceService(requestContext, getIdentityProvider());
        if (tmplDoc.getOwnerId() == null) {
            FormInstance formInstance = formInstanceService.createFormInstance(tmplDoc.getOwnerId(), conn);
            newDoc.setFormInstanceId(formInstance.getId());
        } else {
            FormWorkflPfStepDao formWorkflPfStepService = new FormWorkflPfStepDao(requestContext,
                    getIdentityProvider());
            FormWorkflPfStep filter = new FormWorkflPfStep();
            filter.setFormId(tmplDoc.getOwnerId());
            // Limits the lookup to form bindings of the portfolio steps created for this start;
            // the operator code 12 is passed through as is.
            try {
                filter.addCondition("workflPfStepId", 12,
                        pfSteps.values().stream().map(BusinessObject::getId).collect(Collectors.toList()));
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot set QBE pattern IN for portfolio steps: " + e.getMessage(), e);
            }

            List<FormWorkflPfStep> workflPfSteps = formWorkflPfStepService.findByExample(filter, conn);
            // If a step already holds a form instance for this form, its data is merged with the
            // filled forms; otherwise a new instance is created from the template field config and
            // the filled forms.
            if (!workflPfSteps.isEmpty()) {
                Optional<Long> formInstanceId = workflPfSteps.stream().map(FormWorkflPfStep::getFormInstanceId)
                        .findAny();

                if (formInstanceId.isPresent()) {
                    FormInstance formInstance = formInstanceService.getById(formInstanceId.get(), conn);
                    // A new instance of the same form gets the values of the step's instance merged
                    // with the filled forms.
                    newDoc.setFormInstanceId(formInstanceService.saveFormInstance(formInstance.getId(), filledForms,
                            conn).getId());
                }
            } else {
                FormInstance formInstance = formInstanceService.createFormInstance(tmplDoc.getOwnerId(), conn);
                newDoc.setFormInstanceId(formInstanceService.fillFormInstance(formInstance.getId(), filledForms,
                        formInstance, conn).getId());
            }
        }

        // Only documents bound to a form reach this line, so only they get PDF state 2 instead of
        // the 1 set on creation.
        newDoc.setPdfState(Integer.valueOf(2));
    }

    /**
     * With a temporary upload handler on the thread, the template goes into a new temp file and
     * the returned byte array is null. Without one, the bytes are returned and the path is null.
     * Exactly one side of the pair is set.
     */
    private final Pair<byte[], String> prepareTemplateDocument(WorkflDocTmplt tmplt, RequestContext requestContext, Connection connection) throws SecSignerException {
        byte[] document;
        File storeFile;
        TempUploadHandler tempUploadHandler = (TempUploadHandler) ThreadRequestHolder.getCurrent();
        if (tempUploadHandler != null) {
            document = null;
            try {
                storeFile = tempUploadHandler.createTempFile();
                String existingFile = tmplt.getStoredFileName();
                // A template stored as a file is copied file to file. Otherwise its in-memory
                // bytes are written out.
                if (existingFile != null) {
                    Logger.logTrace("Copying the template document " + tmplt.getDocumentName() + " from the storage file " + existingFile + " to the storage file " + storeFile.getAbsolutePath() + " to use it in the new workflow.");
                    Files.copy(
                            new File(existingFile).toPath(),
                            storeFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Logger.logTrace("Writing the the template document " + tmplt.getDocumentName() + " to the storage file " + storeFile.getAbsolutePath() + " to use it in the new workflow.");
                    FileUtils.writeFile(storeFile, tmplt.getDocumentData());
                }
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Could not write the template document " + tmplt.getDocumentName() + " to a storage file to use it in the new workflow: " + e.getMessage());
            }
        } else {
            storeFile = null;
            try {
                String storedFileName = tmplt.getStoredFileName();
                if (storedFileName != null) {
                    Logger.logTrace("Copying the workflow document " + tmplt.getDocumentName() + " from the storage file " + storedFileName + " to the database use it in the new workflow.");
                    document = FileUtil.readFileBytes(new File(storedFileName), Integer.MAX_VALUE);
                } else {
                    Logger.logTrace("Copying the template document " + tmplt.getDocumentName() + " from the database to the database use it in the new workflow.");
                    document = tmplt.getDocumentData();
                }
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Could not read the template document " + tmplt.getDocumentName() + " from a storage file to use it in the new workflow: " + e.getMessage());
            }
        }
        // The path is absolute so it still resolves regardless of the working directory.
        return Pair.of(document, storeFile == null ? null : storeFile.getAbsolutePath());
    }


    /**
     * Copies workflow steps to portfolio steps.
     *
     * @param portfolio         Portfolio where steps should be added.
     * @param steps             List of steps to be added to portfolio.
     * @param documentIds       List of documents added to portfolio.
     * @param documentIdsByName Document IDs by document name.
     * @param templates         List of templates added to portfolio.
     * @param stepDefinitions   List of all step definitions provided by user.
     * @param documentForms     Links of workflow documents to forms.
     * @return The portfolio steps by the IDs of their workflow steps.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final Map<Long, WorkflPfStep> copyWorkflowStepsToPortfolio(
            WorkflPortfolio portfolio,
            List<WorkflowStep> steps,
            List<Long> documentIds,
            Map<String, Long> documentIdsByName,
            List<WorkflDocTmplt> templates,
            List<Map<String, Object>> stepDefinitions,
            List<Map<String, Object>> documentForms,
            CardRequest cardRequest,
            final RequestContext requestContext, Connection connection)
            throws SecSignerException, SecResultException {
        try {
            WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(requestContext, getIdentityProvider());
            WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(
                    requestContext, getIdentityProvider());
            WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(requestContext, getIdentityProvider());
            WorkflowPfDocSigAnnotDao workflowPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(
                    requestContext, getIdentityProvider());
            FormWorkflowStepDao formWorkflowStepService = new FormWorkflowStepDao(
                    requestContext, getIdentityProvider());
            FormWorkflPfStepDao formWorkflPfStepService = new FormWorkflPfStepDao(
                    requestContext, getIdentityProvider());
            FormInstanceService formInstanceService = new FormInstanceService(requestContext,
                    getIdentityProvider());
            FormComponentDao formComponentDao = new FormComponentDao(requestContext, getIdentityProvider());
            FieldDao fieldDao = new FieldDao(requestContext, getIdentityProvider());
            final Map<Long, Long> workflowStepIdByFormId = new HashMap<>();

            WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(requestContext, getIdentityProvider());
            Map<Long, WorkflPfStep> pfStepsById = new LinkedHashMap<>();
            // Copies each step to a portfolio step
            for (WorkflowStep workflowStep : steps) {
                // indexOf returns the first match, so if the same step object appears twice in the
                // list, both copies use the first one's index and its step definition.
                int stepIndex = steps.indexOf(workflowStep);

                Map<String, Object> stepDefinition = null;

                // The request may define fewer steps than the workflow has
                if (CollectionUtils.isNotEmpty(stepDefinitions) && stepIndex < stepDefinitions.size()) {
                    stepDefinition = stepDefinitions.get(stepIndex);
                }


                WorkflPfStep workflPfStep = WorkflPfStepDao.createDefault();

                BaseDao.copyValuesExcluding(workflowStep, workflPfStep, new String[]{"isWorkflowStep",
                        "getWorkflPfSigApprov"});

                if (stepDefinition != null) {


                    // A note that is absent or empty clears the copied note. Welcome and upload
                    // notes, by contrast, keep the copied value unless a non-empty one is given.
                    if (stepDefinition.get("note") != null) {
                        String note = (String) stepDefinition.get("note");
                        if (StringUtil.isNotEmpty(note)) {
                            workflPfStep.setNote(note);
                        } else {
                            workflPfStep.setNote((String) null);
                        }
                    } else {
                        workflPfStep.setNote((String) null);
                    }
                    if (stepDefinition.get("welcomenote") != null) {
                        String welcomenote = (String) stepDefinition.get("welcomenote");
                        if (StringUtil.isNotEmpty(welcomenote)) {
                            workflPfStep.setWelcomeNote(welcomenote);
                        }
                    }
                    if (stepDefinition.get("uploadnote") != null) {
                        String uploadnote = (String) stepDefinition.get("uploadnote");
                        if (StringUtil.isNotEmpty(uploadnote)) {
                            workflPfStep.setUploadNote(uploadnote);
                        }
                    }
                }
                workflPfStep.setPortfolioId(portfolio.getId());


                StepSignerResolver workflowActionDao = new StepSignerResolver(RequestContext.getInstance(), null);


                Long approvalSigner = null;
                // Approval and access methods override the copied action only when the definition
                // has a "signers" key. Otherwise null is passed for both.
                if (stepDefinition != null && stepDefinition.containsKey("signers")) {
                    approvalSigner = getSigApprovalMethod(stepDefinition);
                }
                Long accessSigner = null;
                if (stepDefinition != null && stepDefinition.containsKey("signers")) {
                    accessSigner = getStepAccessMethod(stepDefinition);
                }


                workflPfStep.setWorkflowActionId(workflowActionDao.copyAction(workflowStep.getWorkflowActionId(), approvalSigner, null, accessSigner, connection));

                // The step must be saved first so that its ID exists for the signers, annotations,
                // form links and upload records created below.
                workflPfStepDao.save(workflPfStep, connection);
                pfStepsById.put(workflowStep.getId(), workflPfStep);
                WorkflStepSigner filter = new WorkflStepSigner();
                filter.setWorkflowStepId(workflowStep.getId());
                List<WorkflStepSigner> signerList = stepSignerDao.findByExample(filter, connection);
                if (!signerList.isEmpty()) {
                    List<WflPfStepSigner> signers = new ArrayList<>();
                    for (WorkflStepSigner signer : signerList) {
                        WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
                        BaseDao.copyValuesExcluding(signer, wflPfStepSigner, new String[]{"getWorkflowStepSignerName", "isWorkflow", "getUniqueIdentifier"});
                        wflPfStepSigner.setWorkflPfStepId(workflPfStep.getId());
                        wflPfStepSigner.setPortfolioId(portfolio.getId());
                        wflPfStepSigner.setActive(Boolean.TRUE);
                        // Every external signer gets a fresh secret. A permalink signer's secret
                        // may be replaced below.
                        if (SignerType.isExternalSigner(signer)) {
                            wflPfStepSigner.setExtUserName2(ExternalSession.generateSecret());
                        }
                        if (SignerType.isPermalinkSigner(signer)) {
                            // Only the first step of a portfolio with signature positions by
                            // signer turns off delegation for permalink signers. Later steps and
                            // other portfolios keep the copied value.
                            boolean isFirstStepWithSequentialPlaceholder = stepIndex == 0 && portfolio.getSigPosBySigner();
                            if (isFirstStepWithSequentialPlaceholder) {
                                wflPfStepSigner.setIsDelegate(Boolean.FALSE);
                            }
                            workflowPfStepSignerDao.applyStepSigner(wflPfStepSigner, cardRequest);
                            // The card request is shared across all steps and signers. Only its
                            // first reference is kept, but each pending permalink signer still
                            // gets its own secret as computed here.
                            if (cardRequest.isPending()) {
                                String reference = null;
                                // In the first step with signature positions by signer, the card
                                // request's label becomes the signer secret and the request is
                                // marked revoked. In every other case a fresh secret is generated.
                                if (stepIndex == 0 && portfolio.getSigPosBySigner()) {
                                    reference = cardRequest.getLabel();
                                    cardRequest.setRevoked(true);
                                } else {
                                    reference = ExternalSession.generateSecret();
                                }

                                if (cardRequest.getReference() == null) {
                                    cardRequest.setReference(reference);
                                }
                                wflPfStepSigner.setExtUserName2(reference);
                            }
                        }
                        if (stepDefinition != null) {
                            // A procuration short name takes precedence over "procurationid". An
                            // empty name sets neither.
                            if (stepDefinition.get("procuration") != null) {
                                String procuration = (String) stepDefinition.get("procuration");
                                if (StringUtil.isNotEmpty(procuration)) {
                                    Long procuratorId = new ProcurePatternDao(requestContext, getIdentityProvider())
                                            .findByShortName(procuration, getSessionOrgId(), connection).getId();
                                    wflPfStepSigner.setProcurementId(procuratorId);
                                }
                            } else if (stepDefinition.get("procurationid") != null) {
                                Long procurationId = MapHelper.getLong(stepDefinition, new String[]{"procurationid"});
                                new ProcurePatternDao(requestContext, getIdentityProvider()).exists(procurationId, getSessionOrgId(), connection);
                                wflPfStepSigner.setProcurementId(procurationId);
                            }
                        }


                        signers.add(wflPfStepSigner);
                        Logger.logTrace("Portfolio " + portfolio.getName() + "(" + portfolio.getId() + ") has signer " + wflPfStepSigner);
                    }
                    for (WflPfStepSigner stepSigner : signers) {
                        workflowPfStepSignerDao.save(stepSigner, connection);
                    }
                }
                WflDocSigAnnot filterAnnots = new WflDocSigAnnot();
                filterAnnots.setWorkflowStepId(workflowStep.getId());
                filterAnnots.setSearchFields(new String[]{"WorkflDocTmpltId"});
                List<WflDocSigAnnot> sigAnnotsList = wflDocSigAnnotDao.findByExample(filterAnnots, connection);
                if (!sigAnnotsList.isEmpty()) {
                    List<WflPfDocSigAnnot> sigAnnots = new ArrayList<>();
                    for (WflDocSigAnnot wflDocSigAnnot : sigAnnotsList) {
                        WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
                        BaseDao.copyValuesExcluding(wflDocSigAnnot, wflPfDocSigAnnot, new String[]{"isWorkflowDocSigAnnot",
                                "getWorkflStepId"});
                        wflPfDocSigAnnot.setWorkflPfStepId(workflPfStep.getId());
                        wflPfDocSigAnnot.setWorkflPortfolioId(portfolio.getId());
                        Long wflDocTmpltId = wflDocSigAnnot.getWorkflDocTmpltId();
                        // Templates and documentIds are matched by position. The annotation takes
                        // the document ID at the same index as its template. If documentIds is
                        // shorter, the annotation keeps no document ID.
                        if (wflDocTmpltId != null && templates != null) {
                            int idx = 0;
                            for (WorkflDocTmplt tmplt : templates) {
                                if (tmplt.getId().equals(wflDocTmpltId)) {
                                    if (documentIds.size() > idx) {
                                        wflPfDocSigAnnot.setWorkflDocumentId(documentIds.get(idx));
                                    }
                                    break;
                                }
                                idx++;
                            }
                        }
                        sigAnnots.add(wflPfDocSigAnnot);
                    }
                    for (WflPfDocSigAnnot sigAnnot : sigAnnots) {
                        workflowPfDocSigAnnotDao.save(sigAnnot, connection);
                    }
                }

                FormWorkflowStep filterFormWorkflowStep = new FormWorkflowStep();
                filterFormWorkflowStep.setWorkflowStepId(workflowStep.getId());
                List<FormWorkflowStep> formWorkflStepList = formWorkflowStepService
                        .findByExample(filterFormWorkflowStep, connection);
                if (!formWorkflStepList.isEmpty()) {
                    List<FormWorkflPfStep> formWorkflPfStepList = new ArrayList<>();
                    for (FormWorkflowStep formWorkflowStep : formWorkflStepList) {
                        FormWorkflPfStep formWorkflPfStep = FormWorkflPfStepDao.createDefault();
                        BaseDao.copyValuesExcluding(formWorkflowStep, formWorkflPfStep,
                                new String[]{"getWorkflowStepId"});
                        final Long formId = formWorkflowStep.getFormId();
                        // Each form ID maps to one form instance for the whole call, so later
                        // steps that use the same form share the instance chosen or created here.
                        if (!workflowStepIdByFormId.containsKey(formId)) {
                            FormInstance formInstance = null;
                            // The loop takes the first document whose form instance belongs to
                            // this form. If none matches, formInstance may still hold the last
                            // instance it looked at, which then gets reused. A new instance is
                            // created only when no document has a form instance at all.
                            for (Long documentId : documentIds) {
                                WorkflDocument document = getWorkflowDocument(documentId, false, requestContext, connection);
                                if (document != null && document.getRevision() != null) {
                                    formInstance = formInstanceService.getFormInstance(document.getRevision(), connection);
                                    if (formInstance != null && formInstance.getFormId().equals(formId)) {
                                        break;
                                    }
                                }
                            }
                            if (formInstance == null) {
                                Logger.logTrace("Creating new form instance for formId " + formId);
                                formInstance = formInstanceService.createFormInstance(formId, connection);
                            }
                            workflowStepIdByFormId.put(formId, formInstance.getId());
                        }

                        formWorkflPfStep.setFormInstanceId(workflowStepIdByFormId.get(formId));
                        formWorkflPfStep.setWorkflPfStepId(workflPfStep.getId());
                        formWorkflPfStepList.add(formWorkflPfStep);
                    }
                    formWorkflPfStepService.saveAll(formWorkflPfStepList, connection);
                    // Document-to-form links are reprocessed for every step that has form links.
                    // Each pass relinks with the instances known so far, and a form not yet seen
                    // yields a null instance ID.
                    if (CollectionUtils.isNotEmpty(documentForms)) {
                        WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
                        for (Map<String, Object> documentForm : documentForms) {
                            Object documentId = documentForm.get("workflowdocumentid");
                            Object formId = documentForm.get("formid");
                            if (documentId != null && formId != null) {
                                Long wfDocumentId = Long.valueOf(documentId.toString());
                                Long newFormInstanceId = workflowStepIdByFormId.get(Long.valueOf(formId.toString()));
                                docDao.relinkToPortfolio(wfDocumentId, newFormInstanceId, connection);
                                // Only type-3 documents have their stored data replaced with a PDF
                                // rendered from the current form instance values.
                                if (WorkflDocTypeDao.isType3(docDao.getById(wfDocumentId, connection))) {
                                    /*
                                     * fill in the values from the form instance
                                     */
                                    FormInstance formInstance = formInstanceService.getFormInstance(newFormInstanceId,
                                            connection);
                                    FieldGroup rootFieldGroup = formInstanceService.buildFormData(formInstance, this, getLocale().getLanguage(),
                                            formComponentDao, fieldDao, connection);
                                    try {
                                        byte[] formData = FormInstanceService.toPdfDocument(rootFieldGroup).getDocumentBytes();
                                        docDao.updateDocumentData(wfDocumentId, formData, connection);
                                    } catch (SecSignerException | ParseException | PdfException | IOException e) {
                                        Logger.logException(e);
                                        throw new SecSignerException(
                                                "Error creating PDF from form instance " + newFormInstanceId
                                                        + " Reason: " + e.getLocalizedMessage(),
                                                e);
                                    }
                                }
                            }
                        }
                    }
                }
                if (stepDefinition != null) {
                    if (stepDefinition.get("uploaddocuments") != null) {
                        boolean canUpload = true;
                        // A step without signers allows uploads. Otherwise every signer must be
                        // external, or a non-empty upload list is rejected with status 400.
                        if (!signerList.isEmpty()) {
                            canUpload = signerList.stream().allMatch(WorkflStepSigner::getIsExtern);
                        }
                        List<Map<String, Object>> uploadList = MapHelper.getMapList(stepDefinition,
                                "uploaddocuments");
                        if (CollectionUtils.isNotEmpty(uploadList) && !canUpload) {
                            throw new SecResultException(
                                    "Upload requests are currently only available for external workflow participants",
                                    400);
                        }
                        if (CollectionUtils.isNotEmpty(uploadList)) {
                            int idx = 0;
                            for (Map<String, Object> documentUpload : uploadList) {
                                UploadDocRequestDao dao = new UploadDocRequestDao(
                                        requestContext, getIdentityProvider());
                                WorkflPfUpldDoc workflPfUpldDoc = new WorkflPfUpldDoc();
                                String docname = String
                                        .valueOf(documentUpload.get("name"));
                                Boolean required = Boolean.valueOf(
                                        String.valueOf(documentUpload.get("required")));
                                workflPfUpldDoc.setWorkflPortfolioId(workflPfStep.getPortfolioId());
                                workflPfUpldDoc.setWorkflPfStepId(workflPfStep.getId());
                                workflPfUpldDoc.setDocumentName(docname);
                                // The upload index counts from 0 within this step, in list order.
                                workflPfUpldDoc.setDocumentIndex(Long.valueOf(idx++));
                                workflPfUpldDoc.setUploadRequired(required);
                                dao.save(workflPfUpldDoc, connection);
                            }
                        }
                    }
                    if (stepDefinition.get("checkdocuments") != null) {
                        List<Map<String, Object>> checkDocsList = MapHelper.getMapList(stepDefinition,
                                "checkdocuments");
                        if (CollectionUtils.isNotEmpty(checkDocsList)) {
                            for (Map<String, Object> checkDoc : checkDocsList) {
                                WorkflPfDocCheckDao dao = new WorkflPfDocCheckDao(requestContext,
                                        getIdentityProvider());
                                WorkflPfDocCheck workflPfDocCheck = new WorkflPfDocCheck();
                                String docname = String.valueOf(checkDoc.get("docname"));
                                Long docId = documentIdsByName.get(docname);
                                // Check documents are found by exact name among the portfolio
                                // documents. An unknown name aborts the copy.
                                if (docId == null) {
                                    throw new SecResultException("Document with name '" + docname
                                            + "' could not be found while processing the list 'checkdocuments'");
                                }
                                workflPfDocCheck.setWorkflPortfolioId(workflPfStep.getPortfolioId());
                                workflPfDocCheck.setWorkflPfStepId(workflPfStep.getId());
                                workflPfDocCheck.setWorkflDocumentId(docId);
                                dao.save(workflPfDocCheck, connection);
                            }
                        }
                    }
                }
            }

            // Portfolio managers are taken from the request parameters after all steps are copied,
            // then passed along with the portfolio's IDs to
            // WorkflowPortfolioCopier.copyToPortfolios.
            List<Map<String, String>> managerData = toWorkflowManagers(
                    MapHelper.getMapList(getParams(), "portfoliomanagers"));
            List<WorkflowManager> managers = buildAccessEntries(managerData, () -> {
                WorkflowManager workflowManager = new WorkflowManager();
                workflowManager.setWorkflowId(portfolio.getWorkflowId());
                return workflowManager;
            }, requestContext, connection);

            WorkflowPortfolioCopier.copyToPortfolios(portfolio.getWorkflowId(), portfolio.getId(), managers, connection);

            return pfStepsById;
        } catch (SQLException | BoException e) {
            throw new SecResultException("Error while copying workflow steps to portfolio steps: " + e.getMessage(),
                    500, e);
        }
    }

    /**
     * Returns all workflow document templates flagged and marked explicitly for workflow use with document access or with document signing.
     * Found templates without signature or document access are added if the workflow has a sequential signature.
     *
     * @param workflow       The workflow used for processing.
     * @param requestContext The request context.
     * @param connection     A connection to the database.
     * @return List of found workflow templates with at least one of the use or sign flags set.
     */
    private final List<WorkflDocTmplt> getUsableTemplateDocuments(Workflow workflow, RequestContext requestContext, Connection connection)
            throws SQLException, SecResultException {
        WorkflDocTmpltDao templateDao = new WorkflDocTmpltDao(requestContext, getIdentityProvider());
        List<WorkflDocTmplt> templates = templateDao.findTemplates(workflow.getId(),
                true, connection);
        List<WorkflDocTmplt> usableTemplates = new ArrayList<>();
        for (WorkflDocTmplt tmplt : templates) {
            // A template with neither bytes nor a stored file is skipped, because there is nothing
            // to copy.
            if (tmplt.getDocumentData() == null && tmplt.getStoredFileName() == null) {
                Logger.logTrace("Found workflow template document with ID '" + tmplt.getId()
                        + "' which does not have a document. Will not add it into the workflow.");
            } else if (!tmplt.getUseInWorkflow() && !tmplt.getSignInWorkflow()) {
                Logger.logTrace("Found workflow template document with ID '" + tmplt.getId()
                        + "' which shall not be used or signed in workflow. Will not add it into the workflow.");

            } else {
                // Apply the document access entry of the template, if any
                WorkflDocAccess docAccess = getDocAccessEntry(tmplt.getId(), requestContext, connection);
                if (docAccess != null) {
                    // Without sequential signing, skip templates that are neither accessible nor signable
                    if (SoapUtils.isNotTrue(workflow.getSigPosBySigner()) && !docAccess.getWorkflowDocAccess() && !docAccess.getWorkflowDocSign()) {
                        Logger.logTrace("Found workflow template document with ID '" + tmplt.getId()
                                + "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                        continue;
                    }
                    // Keep the access entry based on the template for further checks
                    tmplt.setDocAccess(docAccess);
                }
                usableTemplates.add(tmplt);
            }
        }
        return usableTemplates;
    }


    /**
     * Inserts the placeholders from the step definitions into the workflow steps, checks that
     * all placeholders are set to a signer and saves the signers in their configured roles.
     *
     * @param portfolioId     The ID of the portfolio.
     * @param stepDefinitions The step definitions.
     * @param workflowSteps   The workflow steps belonging to the portfolio.
     */
    protected void prepareWorkflowSigners(Long portfolioId, List<Map<String, Object>> stepDefinitions,
                                          List<WorkflPfStep> workflowSteps, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
        setPlaceholderSigners(portfolioId, stepDefinitions, workflowSteps, requestContext, connection);
        WorkflowPfStepSignerDao workflowStepSignerDao = new WorkflowPfStepSignerDao(
                requestContext, getIdentityProvider());
        WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), requestContext, connection);
        if (workflowConf.getVisibleWorkflowAction()) {
            // Placeholder check runs only when the workflow action is visible. A placeholder
            // counts as resolved when a flagged signer that is not of type 4 points to it through
            // getUserGroupId2.
            List<WflPfStepSigner> withPlaceholders = workflowStepSignerDao.findCompletedByStep(portfolioId, connection);
            if (!withPlaceholders.isEmpty()) {
                Map<Long, WflPfStepSigner> placeholders = new HashMap<>();
                // Collect the placeholder signers
                for (WflPfStepSigner signer : ((List<WflPfStepSigner>) (List) withPlaceholders)) {
                    placeholders.put(signer.getId(), signer);
                }
                // Remove the placeholders which are set to a signer
                List<WflPfStepSigner> flaggedSigners = workflowStepSignerDao.findFlaggedByStep(portfolioId, connection);
                for (WflPfStepSigner signer : flaggedSigners) {
                    if (signer.getWorkflSignerTypeId().intValue() != 4) {
                        if (signer.getUserGroupId2() != null) {
                            placeholders.remove(signer.getUserGroupId2());
                        }
                    }
                }
                if (!placeholders.isEmpty()) {
                    // The error names only the first unresolved placeholder that the HashMap
                    // yields, which is arbitrary.
                    String name = placeholders.values().iterator().next().getSignerName();
                    throw new SecResultException("Cannot start workflow as there are placeholder which are not set to a signer: " + name, 412);
                }
            }
        }
        if (workflowConf.isSignerRoleWorkflowManager() || workflowConf.isSignerRoleWorkflowObserver()) {
            List<WflPfStepSigner> signerList = workflowStepSignerDao.findByStep(portfolioId, connection);
            if (CollectionUtils.isNotEmpty(signerList)) {
                @SuppressWarnings("unchecked")
                List<WflPfStepSigner> signers =
                        (List<WflPfStepSigner>) (List) signerList.stream()
                                .filter(SoapUtils.distinctBy(WorkflStepSigner::describeKeyFields))
                                .collect(Collectors.toList());
                for (WflPfStepSigner signer : signers) {
                    // When both roles are configured, the manager role wins.
                    if (workflowConf.isSignerRoleWorkflowManager()) {
                        saveSigner(signer, portfolioId, requestContext, connection);
                    } else {
                        saveSignerForPortfolio(signer, portfolioId, requestContext, connection);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    final void setPlaceholderSigners(Long portfolioId, List<Map<String, Object>> stepDefinitions, List<WorkflPfStep> workflowSteps, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
        // Checks whether signer definitions have been provided
        if (!CollectionUtils.isEmpty(stepDefinitions)) {
            // Step definitions are matched to workflow steps by position. A definition beyond the
            // last step that has placeholders causes an IndexOutOfBoundsException.
            int currentStepIndex = 0;
            for (Map<String, Object> stepDefinition : stepDefinitions) {
                // Check whether the placeholders shall be used
                List<Map<String, Object>> placeholders = MapHelper.getMapList(stepDefinition,
                        "placeholder");
                if (!CollectionUtils.isEmpty(placeholders)) {
                    String extMxSender = MapHelper.getString(stepDefinition,
                            new String[]{"mailsender"});
                    String extMxSubject = MapHelper.getString(stepDefinition,
                            new String[]{"mailsubject"});
                    String extMxText = MapHelper.getString(stepDefinition, new String[]{"mailtext"});
                    // Iterate through placeholders of step
                    for (Map<String, Object> placeholder : placeholders) {
                        WorkflowStep workflowStep = workflowSteps.get(currentStepIndex);
                        String signerType = (String) placeholder.get("signer_type");
                        String placeholderName = (String) placeholder.get("name");
                        String firstName = (String) placeholder.get("firstname");
                        String lastName = (String) placeholder.get("lastname");
                        String title = (String) placeholder.get("title");
                        String tempPhoneNumber = getPhoneNumber(placeholder);

                        String tempSignerUserID = getEmailAddress(placeholder);
                        // For external signers, use the placeholder name as email when no other email is available
                        if (signerType.equalsIgnoreCase("external") && StringUtil.isNullOrEmpty(tempSignerUserID)) {
                            tempSignerUserID = placeholderName;
                        }
                        // Check the step access of the workflow step against the placeholder definition
                        validateStepAuthUpdate(workflowStep, placeholder, requestContext, connection);
                        String reference = (String) placeholder.get("placeholder_name");
                        TextFields fields = new TextFields();
                        fields.setText1(reference);
                        fields.setText2(placeholderName);
                        fields.setText3(signerType);
                        fields.setText6(title);
                        fields.setText4(firstName);
                        fields.setText5(lastName);
                        fields.setText8(tempSignerUserID);
                        fields.setText9(tempPhoneNumber);
                        fields.setText11(extMxSender);
                        fields.setText10(extMxSubject);
                        fields.setText12(extMxText);
                        createPlaceholderSigner(workflowStep, portfolioId, fields, requestContext, connection);
                    }
                } else {
                    Logger.logTrace("No placeholder to set in workflow step " + currentStepIndex);
                }
                currentStepIndex++;
            }
        }
    }


    /**
     * Inserts the signature positions provided with the step definitions into the
     * given steps.
     *
     * @param portfolioId         The portfolio ID where the steps belong to.
     * @param stepDefinitions     The step definitions holding the signature
     *                            positions.
     * @param workflowSteps       The workflow steps provided with the workflow
     *                            template.
     * @param templateIdsToDocIds Maps IDs of document templates to document IDs
     *                            already copied into the workflow.
     */
    final private void insertStepSignaturePositions(Long portfolioId, List<Map<String, Object>> stepDefinitions,
                                                    List<WorkflPfStep> workflowSteps, Map<Long, Long> templateIdsToDocIds,
                                                    List<Map<String, Object>> documentForm, boolean pfsavepdf,
                                                    Map<String, Object> pdfparams2, RequestContext requestContext, Connection connection)
            throws SecResultException, SecSignerException, SQLException {
        Logger.logInfo("Insert portfolio step signature positions for portfolio width ID '" + portfolioId + "'.");
        if (CollectionUtils.isEmpty(stepDefinitions)) {
            return;
        }
        // Gets the form values of the portfolio documents
        Map metaDatas = new WorkflDocumentDao(requestContext, getIdentityProvider()).findNamesByPortfolio(portfolioId,
                connection);
        WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);

        int matchingStep = 0;
        for (Map<String, Object> stepDefinition : stepDefinitions) {
            // Check whether more steps were defined than the workflow has
            if (matchingStep > workflowSteps.size() - 1) {
                throw new SecSignerException(
                        "Error while starting workflow. Reason: More steps were defined in the request than are configured in the workflow template."
                );
            }
            // This flag is always false, so annotations are saved as if a document preview exists.
            boolean noDocPreviewStep = false;


            WorkflPfStep workflowStep = workflowSteps.get(matchingStep);

            // Save signature annotations
            List<WflPfDocSigAnnot> annotations = savePortfolioSignatureAnnotations(
                    workflowStep, portfolioId, stepDefinition, metaDatas,
                    templateIdsToDocIds, noDocPreviewStep, requestContext, connection
            );

            // Save document access
            Map<Long, WorkflPfDocAccess> docAccesses = setPfStepDocRestrictions(workflowStep, portfolioId,
                    stepDefinition, metaDatas, requestContext, connection);
            // Check whether all annotations may be set on the document
            if (!CollectionUtils.isEmpty(annotations) && !CollectionUtils.isEmpty(docAccesses)) {
                for (WflPfDocSigAnnot annotation : annotations) {
                    if (annotation.getWorkflDocumentId() != null) {
                        WorkflPfDocAccess docAccess = docAccesses.get(annotation.getWorkflDocumentId());
                        if (docAccess != null) {
                            // Only an explicit false blocks signing. A null sign flag allows it.
                            if (Boolean.FALSE.equals(docAccess.getWorkflowDocSign())) {
                                // Read the document from the database for exception meta-data
                                WorkflDocument document = getWorkflowDocument(annotation.getWorkflDocumentId(), false, requestContext, connection);
                                throw new SecResultException(
                                        "The document '" + document.getDocumentName()
                                                + "' with ID '" + annotation.getWorkflDocumentId() + "' shall be signed but is set invisible. The user cannot sign the document.",
                                        409);
                            }
                        }
                    }
                }
            }
            remapFormDocuments(workflowStep, portfolio, stepDefinition, metaDatas,
                    templateIdsToDocIds, documentForm, pdfparams2, pfsavepdf, true, false,
                    requestContext, connection);
            matchingStep++;
        }
    }


    /**
     * Extracts values from the portfolio creation request and adds them to the
     * portfolio meta-data.
     *
     * @param portfolioId    The ID of the portfolio to be stored.
     * @param requestContext The request context to read HTTP request data such as query and http parameters.
     * @param connection     The connection to the database.
     * @throws SecResultException If a redirect URL is malformed.
     * @throws SQLException       From failing interactions with the database.
     */
    protected void storePortfolioRedirectInfo(Long portfolioId, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {
        WorkflPfMetaDataDao metaDataDao = new WorkflPfMetaDataDao(requestContext, getIdentityProvider());
        Long orgUnitId = getSessionOrgId();
        String partnerNumber = getFirstParamValue(new String[]{"partnerNumber", "partnernumber"});
        if (StringUtil.isNotEmpty(partnerNumber)) {
            metaDataDao.addMetaData(portfolioId, "partnerNumber", partnerNumber, orgUnitId, connection);
        }
        String contractNumber = getFirstParamValue(new String[]{"contractNumber", "contractnumber"});
        if (StringUtil.isNotEmpty(contractNumber)) {
            metaDataDao.addMetaData(portfolioId, "contractNumber", contractNumber, orgUnitId, connection);
        }
        String infoData = getFirstParamValue(new String[]{"portfolioinfo"});
        if (StringUtil.isNotEmpty(infoData)) {
            metaDataDao.addMetaData(portfolioId, "infoData", infoData, orgUnitId, connection);
        }
        /*
         * Handle redirect enabling, URLs, timeout, message and name
         */
        boolean redirectEnabled = false;
        String redirectUrl = getFirstParamValue(new String[]{"redirectUrl", "redirecturl"});
        // A parameter that is present but empty still enables redirect and is validated. The other
        // notes used empty checks instead.
        if (redirectUrl != null) {
            redirectEnabled = true;
            try {
                new Url(redirectUrl);
                metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Url"
                        , redirectUrl, orgUnitId, connection);
            } catch (MalformedURLException e) {
                Logger.logExceptionWithMessage(e, "The redirect url is malformed");
                throw new SecResultException("The redirect url is malformed: " + e.getMessage());
            }
        }
        String redirectDeclineUrl = getFirstParamValue(new String[]{"redirectDeclineUrl", "redirectdeclineurl"});
        if (redirectDeclineUrl != null) {
            redirectEnabled = true;
            try {
                new Url(redirectDeclineUrl);
                metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.DeclineUrl"
                        , redirectDeclineUrl, orgUnitId, connection);
            } catch (MalformedURLException e) {
                Logger.logExceptionWithMessage(e, "The redirect decline url is malformed");
                throw new SecResultException("The redirect decline url is malformed: " + e.getMessage());
            }
        }
        String redirectName = getFirstParamValue(new String[]{"redirectName", "redirectname"});
        if (redirectName != null) {
            redirectEnabled = true;
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Name"
                    , redirectName, orgUnitId, connection);
        }
        String redirectMessage = getFirstParamValue(new String[]{"redirectMessage", "redirectmessage"});
        if (redirectMessage != null) {
            redirectEnabled = true;
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Message"
                    , redirectMessage, orgUnitId, connection);
        }
        Long redirectTimeout = getParamLong("redirectTimeout", "redirecttimeout");
        if (redirectTimeout != null) {
            redirectEnabled = true;
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Timeout"
                    , redirectTimeout.toString(), orgUnitId, connection);
        } else if (redirectEnabled) {
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Timeout"
                    , Long.valueOf(10L).toString(), orgUnitId, connection);
        }
        if (redirectEnabled) {
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Enabled"
                    , Boolean.TRUE.toString(), orgUnitId, connection);
        }
    }

    /**
     * Creates a new portfolio in the default scope with the same owner, then copies managers,
     * observers, closures, documents, the refusal, steps with their related rows, metadata and
     * settings. All writes go through the given connection, so the caller decides whether they
     * form one transaction.
     */
    protected WorkflPortfolio copyPortfolio(@NotNull final WorkflPortfolio workflPf, final boolean includeOwnObserver, final RequestContext ctx, final Connection connection)
            throws SQLException, SecResultException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        final SecAppServerThread serverThread = getIdentityProvider();
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        // Create the clone portfolio.
        final String uniquePfName = uniquePortfolioName(workflPf.getName(), getSessionOrgId(), connection, ctx);
        final WorkflPortfolio workflPfClone = createPortfolio(uniquePfName, null, null, workflPf.getCreatedBy(), getSessionOrgId(), ctx, connection);

        copyWorkflPfManagerTo(workflPf, workflPfClone, ctx, connection, serverThread);
        copyWorkflPfObserverTo(workflPf, workflPfClone, includeOwnObserver, ctx, connection, serverThread);
        copyWorkflPfClosureTo(workflPf, workflPfClone, ctx, connection, serverThread);
        // The signer pattern mapping has to be built before the steps are copied, because every
        // copied step looks up its new pattern ID in it. Steps in turn need the documents and the
        // refusal copied first, and copyWorkflPfStepsToClone does that.
        copyWorkflPfStepsToClone(workflPf, workflPfClone, mapStepIds(workflPf, ctx, connection), ctx, connection, serverThread);
        copyWorkflPfMetaDataTo(workflPf, workflPfClone, ctx, connection);
        // This has to run last. It writes the clone row itself, including the first step ID set
        // while copying the steps.
        copyPfPropertiesTo(workflPf, workflPfClone, ctx, connection);

        return workflPfClone;
    }

    private String uniquePortfolioName(String initialName, Long ws, Connection connection, RequestContext ctx) throws SecSignerException, SQLException, SecResultException {
        // Without a name, the current date and time as text is used as the base name.
        String name = initialName == null ? new Date().toString() : initialName;
        WorkflPortfolioJob wsj = new WorkflPortfolioJob(ctx, getIdentityProvider());
        // Counter suffixes are only added when the workflow has a scheme name. Otherwise the name
        // is used as given, even if a portfolio with that name already exists.
        if (StringUtil.isNotEmpty(getWorkflow(ws, ctx, connection).getSchemeName())) {
            // Append a counter until no portfolio of that name exists.
            final String baseName = name;
            int i = 2;
            while (wsj.countPortfoliosByName(name, ws, connection) > 0L) {
                // The counter starts at 2 and is always appended to the base name. For example,
                // "Offer" becomes "Offer (2)", then "Offer (3)", and never "Offer (2) (3)".
                name = baseName + " (" + i + ")";
                ++i;
            }
        }
        return name;
    }

    /**
     * Maps the signer pattern IDs referenced by the steps of the portfolio to the IDs the clone uses:
     * patterns of the organisation keep their ID, all others are copied.
     *
     * @param workflPf - The portfolio to map IDs for
     * @return Map with key: old signer pattern ID, value: signer pattern ID for the clone
     */
    private Map<Long, Long> mapStepIds(@NotNull final WorkflPortfolio workflPf, final RequestContext ctx, final Connection connection) throws SQLException, BoException, SecSignerException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        final StepSignerResolver appw = new StepSignerResolver(ctx, getIdentityProvider());
        List<WorkflPfStep> workflPfSteps = new WorkflPfStepDao(ctx, getIdentityProvider()).findOrderedByPortfolioId(workflPf.getId(), connection);
        Map<Long, Long> stepIds = new HashMap<>();
        final List<Long> orgPatternIds = collectSignerPatternIds(getSessionOrgId(), connection, ctx, getIdentityProvider());
        for (final WorkflPfStep workflPfStep : workflPfSteps) {
            Long worPfOldId = workflPfStep.getWorkflowActionId();
            // Several steps can share one pattern, and each shared pattern is copied only once.
            // For example, three steps that use pattern 7 all get the same new pattern ID.
            if (stepIds.containsKey(worPfOldId)) {
                continue;
            }

            // Patterns that belong to the organisation are reused as they are. Only patterns
            // outside the organisation are duplicated for the clone.
            if (orgPatternIds.contains(worPfOldId)) {
                stepIds.put(worPfOldId, worPfOldId);
            } else {
                final Long worPfNewId = appw.copyAction(worPfOldId, null, null, null, connection);
                stepIds.put(worPfOldId, worPfNewId);
            }
        }
        return stepIds;
    }

    private List<Long> collectSignerPatternIds(@NotNull final Long orgId, Connection connection, RequestContext ctx, SecAppServerThread serverThread) throws SQLException {
        Objects.requireNonNull(orgId, "Given org ID must not be null.");
        List<WrkflSgnrPattern> orgWrkflSgnrPatterns = new SignerPatternDao(ctx, serverThread).findByOrgId(orgId, connection);
        List<Long> signerPatternsIds = new ArrayList<>();
        for (WrkflSgnrPattern orgWrkflSgnrPattern : orgWrkflSgnrPatterns) {
            final Long patternId = orgWrkflSgnrPattern.getWorkflowActionId();
            // Null IDs and duplicates are dropped, so each ID appears once in the list.
            if (patternId != null && !signerPatternsIds.contains(patternId)) {
                signerPatternsIds.add(patternId);
            }
        }
        return signerPatternsIds;
    }

    private void copyWorkflPfStepsToClone(
            @NotNull final WorkflPortfolio workflPf,
            @NotNull final WorkflPortfolio workflPfClone,
            @NotNull final Map<Long, Long> stepIds,
            final RequestContext ctx,
            final Connection connection,
            final SecAppServerThread serverThread
    ) throws SQLException, BoException, SecSignerException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        Objects.requireNonNull(stepIds, "Given map must not be null.");

        final WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(ctx, serverThread);
        final List<WorkflDocument> workflDocuments = workflDocumentDao.findByPortfolio(workflPf.getId(), true, connection);
        final List<Long> workflDocumentCloneIds = copyWorkflDocumentsTo(workflPfClone, workflDocuments, workflDocumentDao, connection);

        copyWorkflPfRefuseTo(workflPf, workflPfClone, workflDocuments, workflDocumentCloneIds, ctx, connection);
        copyWorkflPfStepsTo(workflPf, workflPfClone, workflDocuments, workflDocumentCloneIds, stepIds, connection, ctx);
    }

    private void copyWorkflPfRefuseTo(
            final WorkflPortfolio workflPf,
            final WorkflPortfolio workflPfClone,
            final List<WorkflDocument> workflDocuments,
            final List<Long> workflDocumentCloneIds,
            final RequestContext ctx,
            final Connection connection
    ) throws SQLException, SecSignerException, BoException {
        final WorkflPfRefuseDao worPfRefBl = new WorkflPfRefuseDao(ctx, getIdentityProvider());

        // The refusal is looked up by portfolio ID alone, and its fields are used without a null
        // check, so the original portfolio is expected to have one.
        final WorkflPfRefuse refuse = worPfRefBl.getByPortfolioId(workflPf.getId(), true, connection);

        int index = -1;
        for (int i = 0; i < workflDocuments.size(); i++) {
            if (workflDocuments.get(i).getId().equals(refuse.getOldDocumentId())) {
                index = i;
                break;
            }
        }

        // The refusal is copied only when its document is among the portfolio's documents.
        // Otherwise the whole copy fails with an exception, so a refusal has to point at one of
        // those documents.
        if (index == -1) {
            throw new SecSignerException("Error while copying refusal information: old document ID has not been refused.");
        } else {
            refuse.setNewPortfolioId(workflPfClone.getId());
            // The same list position gives the clone of the refused document. For example, if the
            // refusal points at the second original document, the second new ID is used.
            refuse.setNewDocumentId(workflDocumentCloneIds.get(index));
            worPfRefBl.save(refuse, connection);
        }
    }

    /**
     * Clones the WorkflPfSteps of workflPf to
     * workflPfClone by using the given stepIds and their relating signer patterns.
     *
     * @param workflPf - The given portfolio to clone the steps
     * @param workflPfClone - The portfolio to clone the steps
     * @param workflDocuments - The list of documents that will be copied
     * @param workflDocumentCloneIds - A list of the document IDs that were copied with the same index as the original document (e.g. first document of workflDocuments will be presented from first document ID of workflDocumentCloneIds)
     * @param stepIds - Map of signer pattern ID <-> new signer pattern IDs (needed to map related signer patterns between original step and copied step of portfolio)
     */
    private void copyWorkflPfStepsTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                     @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                     @NotNull final Map<Long, Long> stepIds,
                                     final Connection connection, final RequestContext ctx) throws BoException, SecSignerException, SQLException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
        Objects.requireNonNull(workflDocumentCloneIds, "Given list must not be null.");
        Objects.requireNonNull(stepIds, "Given map must not be null.");

        final WorkflPfStepDao worStepBl = new WorkflPfStepDao(ctx, getIdentityProvider());

        List<WorkflPfStep> workflPfSteps = worStepBl.findOrderedByPortfolioId(workflPf.getId(), connection);

        // ID of the first cloned step
        Long firstStepId = 0L;

        for (final WorkflPfStep workflPfStep : workflPfSteps) {
            final Long scid = copyWorkflPfStep(workflPf, workflPfClone, workflPfStep, stepIds, workflDocuments, workflDocumentCloneIds, true, false, null, null, ctx, connection).getId();
            if (scid == null) {
                throw new BoException("Error while copying workflow portfolio step: new step ID is null.");
            }
            // The first step that comes back from the query becomes the clone's first step. The
            // value 0 only marks that no step has been seen yet. With no steps, the first step ID
            // stays 0.
            if (firstStepId.equals(0L)) {
                firstStepId = scid;
            }
        }
        // This is set on the in-memory clone only. It reaches the database through the update in
        // copyPfPropertiesTo, which runs after the steps are copied.
        workflPfClone.setWorkflPfStepId(firstStepId);
    }

    /**
     * Inserts a copy of one step and then its related rows. A null clone portfolio keeps the
     * original portfolio IDs on the copies. With resetState the copy starts as neither started nor
     * finished.
     */
    protected WorkflPfStep copyWorkflPfStep(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, final WorkflPfStep workflPfStep,
                                            final Map<Long, Long> stepIds, final List<WorkflDocument> workflDocuments, final List<Long> workflDocumentCloneIds,
                                            final boolean resetState, final boolean skipAnnotations,
                                            @Nullable final Consumer<WorkflPfStep> workflPfStepModifier,
                                            @Nullable final Consumer<WflPfStepSigner> workflPfStepSignerModifier,
                                            final RequestContext ctx, final Connection connection) throws BoException, SecSignerException, SQLException {
        final WorkflPfStep workflPfStepClone = new WorkflPfStep();
        BaseDao.copyValues(workflPfStep, workflPfStepClone);
        final WorkflPfStepDao worStepBl = new WorkflPfStepDao(ctx, getIdentityProvider());
        if (workflPfClone != null) {
            workflPfStepClone.setPortfolioId(workflPfClone.getId());
        }
        if (stepIds != null) {
            // If the pattern ID is missing from the map, the clone gets a null signer pattern.
            workflPfStepClone.setWorkflowActionId(stepIds.get(workflPfStep.getWorkflowActionId()));
        }
        // The modifier runs before the state is reset, so resetState overrides any started or
        // finished flags the modifier sets.
        if (workflPfStepModifier != null) {
            workflPfStepModifier.accept(workflPfStepClone);
        }
        if (resetState) {
            workflPfStepClone.setProcessed(Boolean.FALSE);
            workflPfStepClone.setStarted(Boolean.FALSE);
            workflPfStepClone.setProcessedBy((Long) null);
        }
        // The insert is expected to set the clone's ID. The related rows below are written with
        // that new step ID.
        worStepBl.insert((BusinessObject) workflPfStepClone, connection);
        final Long oldWorkflPfStepID = workflPfStep.getId();
        final Long newWorkflPfStepID = workflPfStepClone.getId();
        copyAllWorkflPfStepRelatedObjects(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
        copyWorkflPfMessageTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, ctx, connection);
        copyWorkflPfStepSignerTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflPfStepSignerModifier, ctx, connection);
        if (!skipAnnotations) {
            copyWorkflPfAnnotationsTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
        }
        return workflPfStepClone;
    }

    private void copyWorkflPfMetaDataTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                        final RequestContext ctx, final Connection connection) throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfMetaDataDao worMetaBl = new WorkflPfMetaDataDao(ctx, getIdentityProvider());

        List<WorkflPfMetaData> datas = worMetaBl.findByPortfolio(workflPf.getId(), getSessionOrgId(), connection);

        for (final WorkflPfMetaData data : datas) {
            data.setWorkflPortfolioId(workflPfClone.getId());
            worMetaBl.insert(data, connection);
        }
    }

    private void copyWorkflPfAnnotationsTo(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                           @NotNull final Long newWorkflPfStepID, @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                           final RequestContext ctx, final Connection connection) throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(oldWorkflPfStepID, "Given ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given ID must not be null.");

        final WorkflowPfDocSigAnnotDao wbl = new WorkflowPfDocSigAnnotDao(ctx, getIdentityProvider());

        final List<WflPfDocSigAnnot> workflPfDocSigAnnots = wbl.findAllByPortfolio(workflPf.getId(), oldWorkflPfStepID, connection);
        for (final WflPfDocSigAnnot workflPfDocSigAnnot : workflPfDocSigAnnots) {
            if (workflPfClone != null) {
                workflPfDocSigAnnot.setWorkflPortfolioId(workflPfClone.getId());
            }
            workflPfDocSigAnnot.setWorkflPfStepId(newWorkflPfStepID);
            if (workflDocuments != null) {
                for (WorkflDocument workflDocument : workflDocuments) {
                    if (workflDocument.getId().equals(workflPfDocSigAnnot.getWorkflDocumentId())) {
                        // An annotation whose document is not among the copied documents keeps its
                        // original document ID.
                        workflPfDocSigAnnot.setWorkflDocumentId(workflDocumentCloneIds.get(workflDocuments.indexOf(workflDocument)));
                        break;
                    }
                }
            }
            wbl.insert(workflPfDocSigAnnot, connection);
        }
    }

    private void copyAllWorkflPfStepRelatedObjects(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                                   @NotNull final Long newWorkflPfStepID, @Nullable final List<WorkflDocument> workflDocuments, @Nullable final List<Long> workflDocumentCloneIds,
                                                   final RequestContext ctx, final Connection connection)
            throws BoException, SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");

        // Document access and check rows are only copied when a document list is given, because
        // their document IDs have to be remapped. Uploads have no document ID and are always
        // copied.
        if (workflDocuments != null) {
            Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
            Objects.requireNonNull(workflDocumentCloneIds, "Given list must not be null.");
            copyWorkflPfDocAccessTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
            copyWorkflPfDocCheckTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, workflDocuments, workflDocumentCloneIds, ctx, connection);
        }
        copyWorkflPfUploadDocTo(workflPf, workflPfClone, oldWorkflPfStepID, newWorkflPfStepID, ctx, connection);
    }

    private void copyWorkflPfDocAccessTo(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                         @NotNull final Long newWorkflPfStepID, @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                         final RequestContext ctx, final Connection connection) throws BoException, SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");

        final WorkflPfDocAccessDao worDocBl = new WorkflPfDocAccessDao(ctx, getIdentityProvider());

        List<WorkflPfDocAccess> docAccesses = worDocBl.findByPortfolioAndStep(workflPf.getId(), oldWorkflPfStepID, connection);
        for (final WorkflPfDocAccess workflPfDocAccess : docAccesses) {
            if (workflPfClone != null) {
                workflPfDocAccess.setWorkflPortfolioId(workflPfClone.getId());
            }
            workflPfDocAccess.setWorkflPfStepId(newWorkflPfStepID);
            if (workflDocuments != null) {
                for (WorkflDocument workflDocument : workflDocuments) {
                    if (workflDocument.getId().equals(workflPfDocAccess.getWorkflDocumentId())) {
                        workflPfDocAccess.setWorkflDocumentId(workflDocumentCloneIds.get(workflDocuments.indexOf(workflDocument)));
                        break;
                    }
                }
            }
            worDocBl.insert(workflPfDocAccess, connection);
        }
    }

    private void copyWorkflPfDocCheckTo(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                        @NotNull final Long newWorkflPfStepID, @NotNull final List<WorkflDocument> workflDocuments, @NotNull final List<Long> workflDocumentCloneIds,
                                        final RequestContext ctx, final Connection connection) throws BoException, SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
        Objects.requireNonNull(workflDocumentCloneIds, "Given list must not be null.");

        final WorkflPfDocCheckDao worDocBl = new WorkflPfDocCheckDao(ctx, getIdentityProvider());

        List<WorkflPfDocCheck> docChecks = worDocBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfDocCheck workflPfDocCheck : docChecks) {
            // All checks of the portfolio are loaded and filtered by step here, so each step copy
            // reads the whole list again.
            if (workflPfDocCheck.getWorkflPfStepId().equals(oldWorkflPfStepID)) {
                if (workflPfClone != null) {
                    workflPfDocCheck.setWorkflPortfolioId(workflPfClone.getId());
                }
                workflPfDocCheck.setWorkflPfStepId(newWorkflPfStepID);
                for (WorkflDocument workflDocument : workflDocuments) {
                    if (workflDocument.getId().equals(workflPfDocCheck.getWorkflDocumentId())) {
                        workflPfDocCheck.setWorkflDocumentId(workflDocumentCloneIds.get(workflDocuments.indexOf(workflDocument)));
                        break;
                    }
                }
                worDocBl.insert(workflPfDocCheck, connection);
            }
        }
    }

    private void copyWorkflPfUploadDocTo(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                         @NotNull final Long newWorkflPfStepID, final RequestContext ctx, final Connection connection)
            throws BoException, SecSignerException, LengthLimitException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");

        final UploadDocRequestDao worDocBl = new UploadDocRequestDao(ctx, getIdentityProvider());

        List<WorkflPfUpldDoc> uploadDocs = worDocBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfUpldDoc workflPfUpldDoc : uploadDocs) {
            if (workflPfUpldDoc.getWorkflPfStepId().equals(oldWorkflPfStepID)) {
                if (workflPfClone != null) {
                    workflPfUpldDoc.setWorkflPortfolioId(workflPfClone.getId());
                }
                workflPfUpldDoc.setWorkflPfStepId(newWorkflPfStepID);
                worDocBl.insert(workflPfUpldDoc, connection);
            }
        }
    }

    private void copyWorkflPfMessageTo(@NotNull final WorkflPortfolio workflPf, @Nullable final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                       @NotNull final Long newWorkflPfStepID, final RequestContext ctx, final Connection connection)
            throws SecSignerException, BoException, SQLException {
        Objects.requireNonNull(oldWorkflPfStepID, "Given old step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given new step ID must not be null.");

        final WorkflPfMessageDao worMessageBl = new WorkflPfMessageDao(ctx, getIdentityProvider());

        List<WorkflPfMessage> messages = worMessageBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfMessage workflPfMessage : messages) {
            // Only messages of the step being copied are inserted again. Each loaded message
            // object is changed in place and then inserted as a new row.
            if (!workflPfMessage.getWorkflPfStepId().equals(oldWorkflPfStepID)) {
                continue;
            }
            if (workflPfClone != null) {
                workflPfMessage.setWorkflPortfolioId(workflPfClone.getId());
            }
            workflPfMessage.setWorkflPfStepId(newWorkflPfStepID);
            worMessageBl.insert(workflPfMessage, connection);
        }
    }

    /**
     * Copies the documents to the clone portfolio and returns the new document IDs in the order of the given list.
     * The given documents keep their old IDs.
     */
    @NotNull
    private List<Long> copyWorkflDocumentsTo(@NotNull final WorkflPortfolio workflPfClone, @NotNull final List<WorkflDocument> workflDocuments,
                                             @NotNull final WorkflDocumentDao workflDocumentDao, final Connection connection)
            throws BoException, SecSignerException, SQLException {
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        Objects.requireNonNull(workflDocuments, "Given document list must not be null.");
        Objects.requireNonNull(workflDocumentDao, "Given BL must not be null.");

        List<Long> workflDocumentCloneIds = new ArrayList<>();
        for (final WorkflDocument workflDocument : workflDocuments) {
            final Long oldDocumentId = workflDocument.getId();
            workflDocument.setPortfolioId(workflPfClone.getId());
            // The clone is detached from any parent document. The parent ID would point at a
            // document of the original portfolio.
            workflDocument.setParentDocumentId((Long) null);
            // A document that has a storage or file path gets its content written to a new file,
            // so the clone does not share the original's file. If that write fails, the warning is
            // logged and the content stays on the object and is inserted into the database.
            if (workflDocument.getStoragePath() != null || workflDocument.getFilePath() != null) {
                try {
                    storeDocumentOnFilesystem(workflDocument);
                } catch (IOException e) {
                    Logger.logWarning("Storing document in DB. Document was supposed to be stored on the filesystem, but an error occurred: "
                            + e);
                }
            }
            // Each new ID is appended in loop order, so index i of the returned list belongs to
            // index i of the given documents. The per-step copies rely on this when they map a
            // document ID to its clone.
            workflDocumentDao.insert(workflDocument, connection);
            final Long newDocumentId = workflDocument.getId();
            if (newDocumentId == null) {
                throw new BoException("Error while copying documents to portfolio: new document ID is null.");
            }
            workflDocumentCloneIds.add(newDocumentId);
            // The same document objects are later matched by their old IDs in the refusal, access,
            // check and annotation copies, so the old ID has to be restored after the insert gives
            // the copy a new one.
            workflDocument.setId(oldDocumentId);
        }
        return workflDocumentCloneIds;
    }

    private void storeDocumentOnFilesystem(final WorkflDocument workflDocument) throws IOException {
        final FileStore fileStore = StorageRegistry.getFileStore();
        // If there is no file store, the document keeps its content in memory and is saved to the
        // database by the caller's insert.
        if (fileStore == null) {
            Logger.logWarning("Document was supposed to be stored on the filesystem, but no filesystem store is available. Storing in DB instead.");
            return;
        }
        final File file = fileStore.createFile();
        final String absolutePath = file.getAbsolutePath();
        Logger.logDebug("Writing document's clone to the storage file " + absolutePath + ".");
        FileUtil.writeBytes(file, workflDocument.getDocumentContent());
        // Content and data are cleared once the bytes are on disk, so the insert stores only the
        // path. Both path fields point to the same new file.
        workflDocument.setContent((DocumentContent) null);
        workflDocument.setDocument((byte[]) null);
        workflDocument.setStoragePath(absolutePath);
        workflDocument.setFilePath(absolutePath);
    }

    private void copyWorkflPfStepSignerTo(@NotNull final WorkflPortfolio workflPf, final WorkflPortfolio workflPfClone, @NotNull final Long oldWorkflPfStepID,
                                          @NotNull final Long newWorkflPfStepID, @Nullable final Consumer<WflPfStepSigner> workflPfStepSignerModifier, final RequestContext ctx, final Connection connection)
            throws BoException, SecSignerException, SQLException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(oldWorkflPfStepID, "Given step ID must not be null.");
        Objects.requireNonNull(newWorkflPfStepID, "Given step ID must not be null.");
        final WorkflowPfStepSignerDao wbl = new WorkflowPfStepSignerDao(ctx, getIdentityProvider());
        final List<WflPfStepSigner> workflPfStepSigners = wbl.findByStepAndPortfolio(oldWorkflPfStepID, workflPf.getId(), connection);
        for (final WflPfStepSigner workflPfStepSigner : workflPfStepSigners) {
            if (workflPfClone != null) {
                workflPfStepSigner.setPortfolioId(workflPfClone.getId());
            }
            workflPfStepSigner.setWorkflPfStepId(newWorkflPfStepID);
            if (workflPfStepSignerModifier != null) {
                workflPfStepSignerModifier.accept(workflPfStepSigner);
            }
            wbl.insert(workflPfStepSigner, connection);
        }
    }

    private void copyWorkflPfClosureTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                       final RequestContext ctx, final Connection connection, final SecAppServerThread serverThread) throws SQLException, BoException, SecSignerException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfClosureDao worClosureBl = new WorkflPfClosureDao(ctx, serverThread);

        List<WorkflPfClosure> wrkflClosures = worClosureBl.findByPortfolioId(workflPf.getId(), connection);
        for (final WorkflPfClosure wrkflPfClosure : wrkflClosures) {
            wrkflPfClosure.setPortfolioId(workflPfClone.getId());
            worClosureBl.insert(wrkflPfClosure, connection);
        }
    }

    private void copyWorkflPfObserverTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                        final boolean includeOwnObserver, final RequestContext ctx, final Connection connection,
                                        final SecAppServerThread serverThread)
            throws BoException, SQLException, SecSignerException, LengthLimitException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfObserverDao worObserverBl = new WorkflPfObserverDao(ctx, serverThread);

        final WorkflPfObserver workflPfObserver = new WorkflPfObserver();
        workflPfObserver.setPortfolioId(workflPf.getId());
        List<WorkflPfObserver> wrkflObservers = worObserverBl.findByExample(workflPfObserver, connection);

        for (final WorkflPfObserver wrkflPfObserver : wrkflObservers) {
            // The current user's observer entry is only copied when requested.
            if (!includeOwnObserver && wrkflPfObserver.getUserId().equals(serverThread.getUserId())) {
                continue;
            }
            wrkflPfObserver.setPortfolioId(workflPfClone.getId());
            worObserverBl.insert(wrkflPfObserver, connection);
        }
    }

    private void copyWorkflPfManagerTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone,
                                       final RequestContext ctx, final Connection connection, final SecAppServerThread serverThread) throws BoException, SQLException, SecSignerException, LengthLimitException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");

        final WorkflPfManagerDao wpmBl = new WorkflPfManagerDao(ctx, serverThread);

        final WorkflPfManager workflPfManager = new WorkflPfManager();
        workflPfManager.setPortfolioId(workflPf.getId());
        List<WorkflPfManager> wrkflManagers = wpmBl.findByExample(workflPfManager, connection);

        for (final WorkflPfManager wrkflPfManager : wrkflManagers) {
            wrkflPfManager.setPortfolioId(workflPfClone.getId());
            wpmBl.insert(wrkflPfManager, connection);
        }
    }

    private void copyPfPropertiesTo(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPortfolio workflPfClone, @NotNull RequestContext ctx, @NotNull Connection connection) throws SQLException, SecSignerException, BoException {
        Objects.requireNonNull(workflPf, "Given portfolio must not be null.");
        Objects.requireNonNull(workflPfClone, "Given portfolio clone must not be null.");
        // A comment is carried over only from a portfolio that has not been archived.
        workflPfClone.setComment(workflPf.getArchivedAt() == null ? workflPf.getComment() : null);
        workflPfClone.setLanguage(workflPf.getLanguage());
        workflPfClone.setDeadline(workflPf.getDeadline());
        workflPfClone.setReminderEnabled(workflPf.getReminderEnabled());
        workflPfClone.setNotificationText(workflPf.getNotificationText());
        workflPfClone.setReminderDays(workflPf.getReminderDays());
        workflPfClone.setPriority(workflPf.getPriority());
        workflPfClone.setReminderInterval(workflPf.getReminderInterval());
        workflPfClone.setSignatureLevel(workflPf.getSignatureLevel());
        workflPfClone.setCategoryId(workflPf.getCategoryId());
        workflPfClone.setSequential(workflPf.getSequential());


        // Records which portfolio this clone came from.
        workflPfClone.setSourcePortfolioId(workflPf.getId());
        WorkflPortfolioJob wsj = new WorkflPortfolioJob(ctx, getIdentityProvider());

        // An object with only the ID set is passed as the old values for the update.
        final WorkflPortfolio oldValues = new WorkflPortfolio();
        oldValues.setId(workflPfClone.getId());
        wsj.update(workflPfClone, oldValues, connection);
    }

    protected Long resolvePortfolioId(Long wrkflDesignID, Long workflWorkflowID, Long customerId,
                                      Long portfolioId, Boolean addParticipants, RequestContext ctx, Connection connection) throws SQLException,
            SecResultException, SecSignerException {
        final Map params = getParams();
        // An explicit portfolio ID takes priority over the "portfolioid" request parameter.
        Long finPortfolioID = portfolioId == null ? MapHelper.getLong(params, new String[]{"portfolioid"}) : portfolioId;
        // The document patterns in force are the active ones of the organisation.
        WorkflDocPattern patternFilter = new WorkflDocPattern();
        patternFilter.setOrgId(getSessionOrgId());
        patternFilter.setActive(Boolean.TRUE);
        final List documentPatterns = new WorkflDocPatternDao(ctx, getIdentityProvider()).findByExample(patternFilter, connection);
        if (!CollectionUtils.isEmpty((Collection) documentPatterns)) {
            Map modelParams = createDocumentsFromPatterns(wrkflDesignID, finPortfolioID, customerId, workflWorkflowID,
                    MapHelper.getLong(params, new String[]{"docpatternid"}), documentPatterns, MapHelper.getValue(params, "documentPatterns"), ctx, connection);
            // When no ID is known yet, the portfolio created from the document patterns provides
            // one.
            if (finPortfolioID == null) {
                finPortfolioID = MapHelper.getLong(modelParams, new String[]{"portfolioid"});
            }
        }
        if (finPortfolioID != null) {
            return finPortfolioID;
        } else {
            String portfolioName;
            // A new portfolio is named after the design, or gets the default workflow name when
            // there is no design.
            if (wrkflDesignID != null) {
                portfolioName = findPresetById(wrkflDesignID, ctx, connection).getName();
            } else {
                portfolioName = defaultWorkflowName(null, ctx, connection);
            }
            return createPortfolio(portfolioName, customerId, workflWorkflowID, getSessionUserIdId(), getSessionOrgId(), ctx, connection).getId();
        }
    }

    /**
     * Stores the documents given per document pattern ("documentPatterns": a list of maps with
     * "docpatternid", "name" and the Base64 "document") in the portfolio, which is created first
     * when no ID is given. A document without a pattern ID takes docPatternId. Only the given
     * patterns are accepted.
     *
     * @return A map with the "portfolioid" the documents were stored in.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Object> createDocumentsFromPatterns(Long wrkflDesignID, Long portfolioId, Long customerId,
            Long workflWorkflowID, Long docPatternId, List documentPatterns, Object patternDocuments,
            RequestContext ctx, Connection connection) throws SQLException, SecResultException, SecSignerException {
        Map<String, Object> result = new HashMap<>();
        if (!(patternDocuments instanceof List) || ((List) patternDocuments).isEmpty()) {
            result.put("portfolioid", portfolioId);
            return result;
        }
        if (portfolioId == null) {
            String portfolioName = wrkflDesignID != null ? findPresetById(wrkflDesignID, ctx, connection).getName()
                    : defaultWorkflowName(null, ctx, connection);
            portfolioId = createPortfolio(portfolioName, customerId, workflWorkflowID, getSessionUserIdId(), getSessionOrgId(),
                    ctx, connection).getId();
        }
        Set<Long> patternIds = new HashSet<>();
        for (Object pattern : documentPatterns) {
            patternIds.add(((WorkflDocPattern) pattern).getId());
        }
        WorkflDocumentDao docDao = new WorkflDocumentDao(ctx, getIdentityProvider());
        for (Map<String, Object> patternDocument : (List<Map<String, Object>>) patternDocuments) {
            Long patternId = MapHelper.getLong(patternDocument, new String[] {"docpatternid" });
            if (patternId == null) {
                patternId = docPatternId;
            }
            if (!patternIds.contains(patternId)) {
                throw new SecResultException("Unknown document pattern ID '" + patternId + "'.", 400);
            }
            String name = MapHelper.getValue(patternDocument, new String[] {"name" });
            WorkflDocument doc = new WorkflDocument();
            doc.setPortfolioId(portfolioId);
            doc.setWorkflDocPatternId(patternId);
            doc.setDocumentName(name);
            doc.setOrigDocName(name);
            doc.setDocument(Base64Codec.decode((String) MapHelper.getValue(patternDocument, new String[] {"document" })));
            try {
                docDao.insert(doc, connection);
            } catch (BoException e) {
                throw new ServiceException("Cannot insert the document of pattern " + patternId, e);
            }
        }
        result.put("portfolioid", portfolioId);
        return result;
    }

    protected void createPortfolioFromTemplate(Long workflPfId, Long portfolioId, Long customerId, Long workflDesignID, CardRequest workflDesign, RequestContext ctx, Connection connection) throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(workflPfId, "Cannot create workflow portfolio from template. Workflow template ID is null");
        Objects.requireNonNull(portfolioId, "Cannot create workflow portfolio from template. Portfolio ID is null");
        final Map params = getParams();
        final List formParams = MapHelper.getValue(params, "forms");

        startWorkflow(workflPfId, portfolioId, customerId, workflDesignID, new WorkflowStepDao(ctx, getIdentityProvider()).getStepsByWorkflowId(workflPfId, connection),
                MapHelper.getValue(params, "steps"), formParams, params, workflDesign, ctx, connection);
    }

    public PdfDocument loadTemplatePdf(RequestContext ctx, Connection connection, Long wrkflDocumentID)
            throws SecResultException, SQLException, SecSignerException {
        final WorkflDocTmplt template = getDocTemplate(wrkflDocumentID, true, ctx, connection);
        byte[] content;
        try {
            // Integer.MAX_VALUE is passed as the limit so the whole template content can be read.
            content = WorkflDocumentDao.readDocumentDataPrefix(template, Integer.MAX_VALUE);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not read the template document with ID " + template.getDocumentId() + " to parse a PDF document from it: " + e.getMessage());
        }
        return loadPdfDocument(content);
    }

	/*
 * Base for portal handlers that build, list and start workflow portfolios. Every query and check
 * is scoped to the organisation returned by getSessionOrgId().
 */

  /**
   * Merges all rights (flag iseditor, iscreator, isuser) of rightsToAdd into the existing entry of
   * resource if both maps hold an entry with the same key. Otherwise it just adds the entry to
   * resource.
   *
   * @param resource The object at which data is copied. Must not be null.
   * @param rightsToAdd Contains the additional rights.
   */
  protected void mergeRoleFlags(Map<String, Object> resource, Map<String, Object> rightsToAdd) {
    for (Map.Entry<String, Object> entry : rightsToAdd.entrySet()) {
      if (resource.containsKey(entry.getKey())) {
        Map<String, Object> toChange = (Map<String, Object>) resource.get(entry.getKey());
        Map<String, Object> toInsert = (Map<String, Object>) entry.getValue();
        toChange.put(
            "iseditor",
            SoapUtils.or(
                MapHelper.getBoolean(toChange, "iseditor"),
                MapHelper.getBoolean(toInsert, "iseditor")));
        toChange.put(
            "iscreator",
            SoapUtils.or(
                MapHelper.getBoolean(toChange, "iscreator"),
                MapHelper.getBoolean(toInsert, "iscreator")));
        toChange.put(
            "isuser",
            SoapUtils.or(
                MapHelper.getBoolean(toChange, "isuser"),
                MapHelper.getBoolean(toInsert, "isuser")));
      } else {
        resource.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Returns the templates the user created, keyed by the text form of getId3(). Asking for another
   * user's list, or having no session user, requires the template-list right.
   */
  protected Map<String, Object> getCreatedWorkflows(
      Long userId, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException, SecResultException {
    Long sessionUserId = this.getSessionUserIdId();
    // The right check runs before the null check. With a null userId and a logged-in session, the
    // caller therefore needs the right before getting the 400 response.
    if (sessionUserId == null || !sessionUserId.equals(userId)) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          requestContext,
          con);
    }

    if (userId == null) {
      throw new SecResultException(
          "Cannot get list of all templates/workflows the user has created. Creator user id is null.",
          400);
    }

    Map<String, Object> workflows = new HashMap<>();
    List<Workflow> allTemplates = this.getUserCreatedTemplates(userId, requestContext, con);
    for (Workflow tmpl : allTemplates) {
      String wflIdStr = String.valueOf(tmpl.getId());
      // A template id seen twice keeps its first converted map, so workflowToMap runs at most once
      // per id.
      Map<String, Object> wflMap = MapHelper.getValue(workflows, wflIdStr);
      if (wflMap == null) wflMap = workflowToMap(tmpl, true, requestContext, con);
      // The iscreator flag is recomputed from ownership rather than assumed from the query, so it
      // can still be false.
      boolean isCreator = WorkflowService.isOwnedBy(userId, tmpl);
      wflMap.put("iscreator", isCreator);
      workflows.put(wflIdStr, wflMap);
    }

    return workflows;
  }

  /**
   * Returns templates from getTemplatesByOthers. Each is marked iseditor=true, and iscreator comes
   * from ownership. Access follows the same rules as getCreatedWorkflows.
   */
  protected Map<String, Object> getEditableWorkflows(
      Long userId, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException, SecResultException {
    Long sessionUserId = this.getSessionUserIdId();
    if (sessionUserId == null || !sessionUserId.equals(userId)) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          requestContext,
          con);
    }

    if (userId == null) {
      throw new SecResultException(
          "Cannot get list of all templates/workflows the user is editor. Editor user id is null.",
          400);
    }

    Map<String, Object> workflows = new HashMap<>();
    List<Workflow> allTemplates = this.getTemplatesByOthers(userId, requestContext, con);
    for (Workflow tmpl : allTemplates) {
      String wflIdStr = String.valueOf(tmpl.getId());

      Map<String, Object> wflMap = MapHelper.getValue(workflows, wflIdStr);
      if (wflMap == null) wflMap = workflowToMap(tmpl, true, requestContext, con);
      wflMap.put("iseditor", Boolean.TRUE);
      boolean isCreator = WorkflowService.isOwnedBy(userId, tmpl);
      wflMap.put("iscreator", isCreator);

      workflows.put(wflIdStr, wflMap);
    }

    return workflows;
  }

  /**
   * Returns templates the user may use through rights. Each is marked isuser=true, and iscreator
   * comes from ownership. The three lists are meant to be combined with mergeRoleFlags.
   */
  protected Map<String, Object> getAccessibleWorkflows(
      Long userId, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException, SecResultException {
    Long sessionUserId = this.getSessionUserIdId();
    if (sessionUserId == null || !sessionUserId.equals(userId)) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          requestContext,
          con);
    }

    if (userId == null) {
      throw new SecResultException(
          "Cannot get list of all templates/workflows the user is accessor/user. Accessor user id is null.",
          400);
    }

    Map<String, Object> workflows = new HashMap<>();
    List<Workflow> allTemplates = this.getTemplatesByRights(userId, requestContext, con);
    for (Workflow tmpl : allTemplates) {
      String wflIdStr = String.valueOf(tmpl.getId());

      Map<String, Object> wflMap = MapHelper.getValue(workflows, wflIdStr);
      if (wflMap == null) wflMap = workflowToMap(tmpl, true, requestContext, con);
      wflMap.put("isuser", Boolean.TRUE);

      boolean isCreator = WorkflowService.isOwnedBy(userId, tmpl);
      wflMap.put("iscreator", isCreator);

      workflows.put(wflIdStr, wflMap);
    }

    return workflows;
  }

  /**
   * Rejects input that StringUtil does not recognise as PDF before parsing. Parse failures are
   * wrapped in a result error with the cause kept.
   */
  public static PdfDocument loadPdfDocument(byte[] document) throws SecResultException {
    if (!StringUtil.isPdf(document)) throw internalError("Workflow document does not contain a PDF");

    try {

      return new PdfDocument(document);
    } catch (ParseException | PdfException e) {
      throw internalError("Internal parse or PDF exception", e);
    }
  }

  /**
   * Resolves the first path argument to a template. It returns null for no argument, for "Start"
   * in any letter case, and for an unknown short name.
   */
  protected Workflow findWorkflowFromArgument(RequestContext requestContext, Connection con)
      throws SQLException, SecResultException {
    String argument = getPathParam(0);
    if (argument == null) {
      return null;
    }

    if ("Start".equalsIgnoreCase(argument)) {
      return null;
    }

    Workflow template = null;

    // A numeric argument is always treated as an id, never as a short name. So a template whose
    // short name is all digits can only be found by its id.
    if (StringUtil.isInteger(argument)) {
      template = this.getWorkflow(Long.valueOf(argument), requestContext, con);
      Logger.logTrace(
          "Found workflow with shortname '"
              + template.getShortName()
              + "' and ID '"
              + template.getId()
              + "'.");
      return template;
    }

    // Otherwise the argument is the short name of the workflow
    List<Workflow> templates = new WorkflowService(requestContext, getIdentityProvider())
        .findTemplatesByName(argument, Boolean.TRUE, getSessionOrgId(), con);
    // When several templates share the short name, the first one returned by the query is used.
    if (!templates.isEmpty()) {
      template = templates.get(0);
      Logger.logTrace(
          "Found workflow with shortname '"
              + template.getShortName()
              + "' and ID '"
              + template.getId()
              + "'.");
      return template;
    }
    return null;
  }

  /**
   * Fills an already existing portfolio row from the request and prepares it for starting. The row
   * must exist: the update has to touch exactly one record, or the call fails.
   */
  protected void createAdhocWorkflow(
      Long portfolioId,
      Long emailGroupId,
      Long presetId,
      boolean deleteExisting,
      boolean importingDocument,
      RequestContext requestContext,
      Connection con)
      throws SecSignerException, SecResultException, SQLException {
    Objects.requireNonNull(portfolioId, "Cannot create adhoc workflow portfolio. Portfolio ID is null");

    WorkflPortfolio portfolio = buildPortfolioFromParams(emailGroupId, presetId, requestContext, con);

    // Unordered portfolios need the create-workflow right. Portfolios whose signer order is set to
    // true skip this check.
    if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered())) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
          requestContext,
          con);
    }

    // A missing name is filled in before the duplicate-name check, so the generated name is
    // checked too.
    if (StringUtil.isNullOrEmpty(portfolio.getName())) {
      String workflowName = defaultWorkflowName(portfolioId, requestContext, con);
      Logger.logTrace("Created workflow name for temporary workflow '" + workflowName + "'.");
      portfolio.setName(workflowName);
    }

    // check if a workflow with the same name already exists
    WorkflPortfolioJob job = new WorkflPortfolioJob(requestContext, getIdentityProvider());
    WorkflowConf wflConf = loadWorkflowConf(getSessionOrgId(), requestContext, con);
    // Duplicate names are rejected only when the configuration allows workflow actions and
    // deleteExisting is false.
    if (SoapUtils.isExactlyTrue(wflConf.getAllowWorkflowAction())) {
      if (!deleteExisting && job.countPortfoliosByName(portfolio.getName(), getSessionOrgId(), con) > 0) {
        throw new SecResultException(
            translate(
                "80000878", Collections.singletonMap("%name%", portfolio.getName())),
            400);
      }
    }

    WorkflPortfolio idObj = new WorkflPortfolio();
    idObj.setId(portfolioId);
    long updatedPortfolios;
    try {
      updatedPortfolios = job.update(portfolio, idObj, con);
    } catch (BoException e) {
      throw internalError("Cannot update adhoc workflow portfolio", e);
    }
    if (updatedPortfolios != 1L)
      throw internalError(
          "Could not update the portfolio. Updated "
              + updatedPortfolios
              + " instances in database with ID '"
              + portfolioId
              + "'.");

    Map<String, Object> reqData = this.getParams();
    savePortfolioManagers(
        portfolioId,
        toStringMapList(MapHelper.getMapList(reqData, "portfoliomanagers")),
        false,
        requestContext,
        con);
    savePortfolioObservers(
        portfolioId,
        toStringMapList(MapHelper.getMapList(reqData, "portfolioobservers")),
        false,
        requestContext,
        con);
    saveClosures(portfolioId, MapHelper.getMapList(reqData, "closures"), false, requestContext, con);

    List<Map<String, Object>> allSteps = MapHelper.getMapList(reqData, "steps");
    List<Map<String, Object>> allForms = MapHelper.getMapList(reqData, "forms");

    savePortfolioForms(portfolioId, allSteps, allForms, reqData, requestContext, con);

    Map<String, Object> allFilledForms = MapHelper.getValue(reqData, "filledForms");

    // Steps are saved after the forms, because the step data is saved together with the form list.
    // The steps are then read back from the database so that later stages see stored ids.
    savePortfolioSteps(
        portfolioId,
        allSteps,
        allForms,
        reqData,
        allFilledForms,
        deleteExisting,
        true,
        requestContext,
        con);

    List<WorkflPfStep> newlyAddedSteps =
        new WorkflPfStepDao(requestContext, getIdentityProvider()).findOrderedByPortfolioId(portfolioId, con);

    // Filled form values are applied to a freshly loaded portfolio, after the steps exist.
    WorkflPortfolio filledFormPortfolio =
        getPortfolioWithFlag(portfolioId, false, requestContext, con);
    updateFilledFormValues(
        filledFormPortfolio,
        true,
        false,
        false,
        false,
        allFilledForms,
        requestContext,
        con);

    storePortfolioRedirectInfo(portfolioId, requestContext, con);

    // Meta data of the portfolio
    List<Map<String, Object>> metaData = MapHelper.getMapList(reqData, "metadata");
    requestContext.getMetaDataService().storeMetaData(metaData, portfolioId);

    // Check if workflow portfolio starter is allowed to set the info about auto seal positions on
    // portfolio level.
    boolean starterAllowedToOverrideSealConf = false;
    // API sessions and interactive starters are governed by separate configuration switches. If
    // the matching switch is off, any autosealpos data in the request is ignored.
    if (permissionChecker.isApiSession())
      starterAllowedToOverrideSealConf =
          wflConf.getBooleanSetting("signature_portal_api_overrides_seal_config");
    else
      starterAllowedToOverrideSealConf =
          wflConf.getBooleanSetting("workflow_starter_overrides_seal_config");

    Map<String, Object> startData = null;
    if (starterAllowedToOverrideSealConf) {
      Logger.logTrace(
          "Workflow portfolio starter is allowed to override the seal config. Check for auto"
              + " seal signature positions.");
      startData = MapHelper.getValue(reqData, "autosealpos");
    } else {
      Logger.logTrace(
          "Workflow portfolio starter is not allowed to override the seal config. Do not"
              + " check auto seal signature positions.");
    }
    preparePortfolioToStart(
        portfolioId,
        newlyAddedSteps,
        allSteps,
        startData,
        reqData,
        requestContext,
        con);
  }

  /**
   * Builds an unsaved portfolio from request parameters. It does not write to the database, but it
   * throws 400 for an unknown context, email group or preset.
   */
  protected WorkflPortfolio buildPortfolioFromParams(Long emailGroupId, Long presetId, RequestContext rc, Connection c)
      throws SecResultException, SecSignerException, SQLException {
    WorkflPortfolio portfolio = new WorkflPortfolio();

    WorkflowConf wflConf = loadWorkflowConf(getSessionOrgId(), rc, c);

    // The first parameter that is present among these names wins. For example, portfolioname beats
    // workflowname.
    String portfolioName = getFirstParamValue("portfolioname", "workflowname", "shortname");
    portfolio.setName(portfolioName);

    // Portfolio setting startedbyname
    String startedBy = getFirstParamValue("portfoliostartername", "startedbyname");
    if (StringUtil.isNotEmpty(startedBy)) {
      portfolio.setStartedByName(startedBy);
    }

    // An explicit context id takes precedence. In that case the emailgroup parameters are not read
    // at all.
    if (emailGroupId != null) {
      WorkflowContext context = new WorkflowContextService(rc, getIdentityProvider()).findContextById(emailGroupId, getSessionOrgId(), c);
      if (context == null)
        throw new SecResultException(
            "Could not find a context with ID '" + emailGroupId + "'.", 400);
      portfolio.setWorkflowContextId(emailGroupId);
      portfolio.setWorkflowContextName(context.getShortName());
    } else {
      String emailGroupIdStr = getFirstParamValue("emailgroup", "emailgroupid");
      String emailGroupName = getFirstParamValue("emailgroupname");
      Long usingEmailGroupId = null;
      // An email group id must belong to the current organisation. The name is only used when no
      // id is given.
      if (emailGroupIdStr != null) {
        usingEmailGroupId = parseId(emailGroupIdStr);
        EMailGroup emailGroup =
            new EMailGroupDao(rc, getIdentityProvider()).getByIdAndOrg(usingEmailGroupId, getSessionOrgId(), c);
        if (emailGroup == null)
          throw new SecResultException(
              "Could not find an email group with ID '" + usingEmailGroupId + "'.", 400);
      } else if (StringUtil.isNotEmpty(emailGroupName)) {
        EMailGroup eGrpt = new EMailGroupDao(rc, getIdentityProvider())
            .findByShortName(emailGroupName, this.getOrgId(), c);
        if (eGrpt == null)
          throw new SecResultException(
              "Could not find an email group with name '" + emailGroupName + "'.", 400);
        usingEmailGroupId = eGrpt.getId();
      }
      if (usingEmailGroupId != null) portfolio.setEMailGroupId(usingEmailGroupId);
    }

    if (presetId != null) {
      WorkflowPreset preset = findPresetById(presetId, rc, c);
      if (preset == null) {
        throw new SecResultException("Could not find a preset with ID '" + presetId + "'.", 400);
      }
      portfolio.setWorkflowPresetId(preset.getId());
      // A preset overrides signer ordering with its direct-signature flag.
      portfolio.setSignerAreOrdered(preset.getDirectSignature());
      portfolio.setWorkflowPresetName(preset.getShortName());
    }

    String orderOfSignersStr = getFirstParamValue("isordered", "signerareordered");
    if (orderOfSignersStr == null) {
      portfolio.setSigPosBySigner(wflConf.getAllowInitials());
    } else {
      portfolio.setSigPosBySigner(Boolean.valueOf(orderOfSignersStr));
    }

    String pdfOnlyStr = getFirstParamValue("pdfonly");
    // The pdfonly value is kept in the deleted field. preparePortfolioToStart reads getDeleted()
    // to require .pdf document names, so both places must change together. When the parameter is
    // absent, the value comes from the configuration.
    if (pdfOnlyStr == null) portfolio.setDeleted(wflConf.getPdfOnly());
    else portfolio.setDeleted(Boolean.valueOf(pdfOnlyStr));

    String description = getFirstParamValue("description");
    if (StringUtil.isNotEmpty(description)) portfolio.setDescription(description);

    String note = getFirstParamValue("note");
    if (StringUtil.isNotEmpty(note)) portfolio.setNote(note);

    String noteEditableStr = getFirstParamValue("noteedit");
    // A missing parameter yields false, because Boolean.valueOf(null) is false.
    portfolio.setNoteEdit(Boolean.valueOf(noteEditableStr));

    String department = getFirstParamValue("department");
    if (StringUtil.isNotEmpty(department)) portfolio.setDepartment(department);

    String departmentEditableStr = getFirstParamValue("departmentedit");
    portfolio.setDepartmentEdit(Boolean.valueOf(departmentEditableStr));

    WorkflowConf wfconf = loadWorkflowConf(this.getOrgId(), rc, c);

    // Seal settings given by the workflow starter. They are ignored if useworkflowsetting__seal
    // is false, and overriding them must be allowed in the workflow configuration.
    Boolean useWorkflowSetting__seal_bool = getParamBoolean("useworkflowsetting__seal");
    Boolean sealDocsAtEndParam = getParamBoolean("sealdocsatend");

    // An explicit useworkflowsetting__seal=false discards sealdocsatend, so the override checks
    // below are skipped. Absent or true leaves the value in effect.
    if (Boolean.FALSE.equals(useWorkflowSetting__seal_bool)) {
      sealDocsAtEndParam = null;
    }

    // Setting the value is only allowed when the configuration switch for this session type is on.
    // Otherwise the call fails with 489 rather than silently ignoring the value.
    if (hasParameter("sealdocsatend") && sealDocsAtEndParam != null) {
      if (permissionChecker.isApiSession()) {
        if (wfconf.getBooleanSetting("signature_portal_api_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealdocsatend' in API session. This must be allowed in the "
                  + "workflow config.";
          throw new SecResultException(msg, 489);
        }
      } else {
        // The flag is set in session of the workflow starter.
        if (wfconf.getBooleanSetting("workflow_starter_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealdocsatend' by workflow starter. This must be allowed in"
                  + " the workflow config.";
          throw new SecResultException(msg, 489);
        }
      }
      portfolio.setSealDocsAtEnd(sealDocsAtEndParam);
    }

    Boolean sealDocsProtclAtEndParam = getParamBoolean("sealprotclatend");

    // Same rule as sealdocsatend, driven by the same useworkflowsetting__seal parameter.
    if (Boolean.FALSE.equals(useWorkflowSetting__seal_bool)) {
      sealDocsProtclAtEndParam = null;
    }

    if (hasParameter("sealprotclatend") && sealDocsProtclAtEndParam != null) {
      if (permissionChecker.isApiSession()) {
        if (wfconf.getBooleanSetting("signature_portal_api_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealprotclatend' in API session. This must be allowed in the "
                  + "workflow config.";
          throw new SecResultException(msg, 489);
        }
      } else {
        // The flag is set in session of the workflow starter.
        if (wfconf.getBooleanSetting("workflow_starter_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealprotclatend' by workflow starter. This must be allowed in"
                  + " the workflow config.";
          throw new SecResultException(msg, 489);
        }
      }
      portfolio.setSealProtclAtEnd(sealDocsProtclAtEndParam);
    }

    // Workflow setting inform the workflow starter after the workflow is finished. It is ignored
    // if useworkflowsetting__wflstarter is false, and overriding it must be allowed in the
    // workflow configuration.
    Boolean useWorkflowSetting__wflstarter_bool = getParamBoolean("useworkflowsetting__wflstarter");
    Boolean informWlfStrtAtEndParam = getParamBoolean("informwlfstrtatend");

    // Controlled by useworkflowsetting__wflstarter, and checked against the mail-config switches
    // rather than the seal-config switches.
    if (Boolean.FALSE.equals(useWorkflowSetting__wflstarter_bool)) {
      informWlfStrtAtEndParam = null;
    }

    if (hasParameter("informwlfstrtatend") && informWlfStrtAtEndParam != null) {
      if (permissionChecker.isApiSession()) {
        if (wfconf.getBooleanSetting("signature_portal_api_overrides_wrflstarter_mail_config") == false) {
          String msg =
                  "Cannot set value 'informwlfstrtatend' in API session. This must be allowed in "
                  + "the workflow config.";
          throw new SecResultException(msg, 489);
        }
      } else {
        // The flag is set in session of the workflow starter
        if (wfconf.getBooleanSetting("workflow_starter_overrides_wrflstarter_mail_config")
            == false) {
          String msg =
                  "Cannot set value 'informwlfstrtatend' by workflow starter. This must be allowed"
                  + " in the workflow config.";
          throw new SecResultException(msg, 489);
        }
      }
      portfolio.setInformWlfStrtAtEnd(informWlfStrtAtEndParam);
    }

    boolean sigPosBySigner = Boolean.parseBoolean(getFirstParamValue("sigposbysigner"));
    portfolio.setPdfOnly(Boolean.valueOf(sigPosBySigner));

    // Check number of uploaded documents
    String stringValue = getFirstParamValue("minnumofdocs");
    // A value that is not an integer raises a parameter error naming the field. An empty value
    // leaves the limit unset.
    if (!StringUtil.isNullOrEmpty(stringValue)) {
      try {
        portfolio.setMinNumOfDocs(Integer.valueOf(stringValue));
      } catch (Exception ex) {
        throw unparsableParameter("minnumofdocs", ex);
      }
    }

    stringValue = getFirstParamValue("maxnumofdocs");
    if (!StringUtil.isNullOrEmpty(stringValue)) {
      try {
        portfolio.setMaxNumOfDocs(Integer.valueOf(stringValue));
      } catch (Exception ex) {
        throw unparsableParameter("maxnumofdocs", ex);
      }
    }

    return portfolio;
  }

  /**
   * Validates document counts and types, assigns document indexes and seal positions, then stores
   * steps and signers. The portfolio must pass checkPortfolioState with state 1.
   */
  final void preparePortfolioToStart(
      Long portfolioId,
      List<WorkflPfStep> newlyAddedSteps,
      List<Map<String, Object>> steps,
      Map<String, Object> startData,
      Map<String, Object> reqData,
      RequestContext requestContext,
      Connection con)
      throws SecSignerException, SQLException, SecResultException {
    if (portfolioId == null)
      throw new SecResultException(
          "Cannot prepare portfolio to be started. Portfolio ID is null.",
          400);
    // Needs at least one stored step. An empty list is a 500 error, because the steps should
    // already have been saved by the caller.
    if (CollectionUtils.isEmpty(newlyAddedSteps))
      throw new SecResultException(
          "Workflow portfolio does not have any portfolio steps.",
          500);

    Long orgId = this.getOrgId();
    WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, con);

    loadWorkflowConf(orgId, requestContext, con);

    // Import a custom email pattern from client - if given
    if (MapHelper.hasKey(reqData, "customemailpattern")) {
      String customMailPattern = MapHelper.getValue(reqData, "customemailpattern");
      try {
        new WorkflPfMailPattrnDao(requestContext, getIdentityProvider())
            .importPatterns(customMailPattern, portfolioId, con);
      } catch (BoException | SecSignerException | SQLException e) {
        Logger.logException(e);
        throw new SecResultException(
            "Failed to add the provided custom email pattern into the database!", 500);
      }
    }

    checkPortfolioState(portfolio, 1);

    // check that min/max number of docs is met
    WorkflDocumentDao wflDocDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
    List<WorkflDocument> list = wflDocDao.findByPortfolio(portfolio.getId(), false, con);
    int sizeOfDocs = CollectionUtils.size(list);
    if (portfolio.getMinNumOfDocs() != null) {
      long minNumDocs = portfolio.getMinNumOfDocs();
      // Zero or negative limits mean no limit. For example, min=2 with 1 document fails, and max=3
      // with 4 documents fails.
      if (minNumDocs > 0 && minNumDocs > sizeOfDocs)
        throw new SecResultException(
            "Cannot start signature workflow. Not enough documents uploaded in the portfolio with"
                + " ID '"
                + portfolio.getId()
                + "'. Min "
                + minNumDocs
                + " documents required.",
            400);
    }
    if (portfolio.getMaxNumOfDocs() != null) {
      long maxNumDocs = portfolio.getMaxNumOfDocs();
      if (maxNumDocs > 0 && maxNumDocs < sizeOfDocs)
        throw new SecResultException(
            "Cannot start signature workflow. To many documents in the portfolio with ID '"
                + portfolio.getId()
                + "'. Max "
                + maxNumDocs
                + " documents allowed.",
            400);
    }

    // Check if all documents are PDF
    if (portfolio.getDeleted() && list != null) {
      for (WorkflDocument doc : list) {
        // Only the file name suffix is checked here, not the content.
        if (EnvPathUtils.endsWithAny(doc.getDocumentName(), ".pdf") == false)
          throw new SecResultException(
              "Cannot start signature workflow. Only pdf documents are allowed but portfolio"
                  + " document '"
                  + doc.getDocumentName()
                  + "' is not a pdf document.",
              400);
      }
    }

    if (con instanceof PooledConnection) {
      ((PooledConnection) con).destroy();
    }

    SigAnnotation sa = null;
    // The seal annotation template is only loaded when auto-seal positions were given.
    if (CollectionUtils.isNotEmpty(startData)) {
      sa = getSigAnnotation(4, requestContext, con);
    }

    if (!CollectionUtils.isEmpty(list)) {
      int docCount = 0;
      Map<String, Long> workflowDocNameMapping = new HashMap<>();
      List<Long> uploadedDocIds = new ArrayList<>();
      for (WorkflDocument doc : list) {
        WorkflDocument keyWflDoc = new WorkflDocument();
        keyWflDoc.setId(doc.getId());
        WorkflDocument updateWflDoc = new WorkflDocument();
        // Indexes follow the order of findByPortfolio, starting at 0. For example, three documents
        // get 0, 1 and 2.
        updateWflDoc.setWorkflowDocIndex(Integer.valueOf(docCount));

        // Seal positions are keyed by the text form of the document id. Documents without an entry
        // get no seal annotation.
        if (startData != null && startData.containsKey(String.valueOf(doc.getId()))) {
          Map<String, Object> tmpCopy = new HashMap<>();
          Map<String, Object> m =
              MapHelper.getValue(startData, String.valueOf(doc.getId()));
          tmpCopy.put("top", m.get("top"));
          tmpCopy.put("left", m.get("left"));
          tmpCopy.put("width", m.get("width"));
          tmpCopy.put("height", m.get("height"));
          tmpCopy.put("page", m.get("page"));
          tmpCopy.put("sigtype", "autoseal");
          String saString = PdfAnnotationDataMapper.toEncodedString(
              createSigAnnotation(tmpCopy, sa, requestContext, con, doc), true);
          updateWflDoc.setSealSigAnnotation(saString);
        }

        doc.setWorkflowDocIndex(Integer.valueOf(docCount));
        uploadedDocIds.add(doc.getId());
        workflowDocNameMapping.put(doc.getDocumentName(), doc.getId());

        docCount++;
        try {
          // Each document update must touch exactly one row. Anything else aborts the whole start.
          long updateCount = wflDocDao.update(updateWflDoc, keyWflDoc, con);
          if (updateCount != 1) {
            throw internalError("Updated " + updateCount + " documents index. Must be exactly 1!");
          }
        } catch (DatabaseException e) {
          Logger.logException(e);
          throw internalError("Cannot udpate index of workflow document", e);
        } catch (BoException | SQLException | SecSignerException e) {
          Logger.logException(e);
          throw internalError("Cannot udpate index of workflow document", e);
        }
      }
    }

    PortfolioService portfolioService = requestContext.getPortfolioService();
    // Steps are stored once generally and once for the organisation, both with the indexed
    // document list.
    portfolioService.saveSteps(portfolioId, newlyAddedSteps, list);
    portfolioService.saveStepsForOrg(portfolioId, newlyAddedSteps, list, orgId);
    convertSigPosAnnotations(portfolio, requestContext, con);

    prepareWorkflowSigners(portfolioId, steps, newlyAddedSteps, requestContext, con);
  }

  protected List<WflPfStepSigner> getSigners(
      Long portfoliStepId, RequestContext requestContext, Connection con)
      throws SecSignerException, SQLException {
    return new WorkflowPfStepSignerDao(requestContext, getIdentityProvider())
        .findByStep(portfoliStepId, con);
  }

  protected void insertDocument(
      WorkflDocument document, RequestContext requestContext, Connection con)
      throws BoException, SecSignerException, SQLException {
    new WorkflDocumentDao(requestContext, getIdentityProvider()).insertDocument(document, con);
  }

  protected void updateDocument(
      WorkflDocument document, RequestContext requestContext, Connection con)
      throws BoException, SecSignerException, SQLException, LengthLimitException {
    new WorkflDocumentDao(requestContext, getIdentityProvider()).save(document, con);
  }

  protected void setPortfolioGroup(
      Long portfolioId, Long bulkSignProcessId, RequestContext requestContext, Connection con)
      throws SecSignerException, SQLException, LengthLimitException, SecResultException {
    WorkflPortfolioJob wflPfJ =
        new WorkflPortfolioJob(requestContext, getIdentityProvider());
    WorkflPortfolio portfolio = wflPfJ.getPortfolio(portfolioId, con);
    portfolio.setBulkSignProcessId(bulkSignProcessId);

    wflPfJ.deletePortfolioDependents(portfolio, con);
  }

  /**
   * Runs outside the request. It waits for the virus scanner, then either disables the portfolio
   * or starts it, using its own context and connection.
   */
  class VirusScanStartTask implements Runnable {

    private WorkflPortfolio portfolio;
    private WorkflPfStep step;
    private List<WorkflDocument> docs;
    private long waitLimitInMillis;

    VirusScanStartTask(
        WorkflPortfolio portfolio,
        WorkflPfStep step,
        List<WorkflDocument> docs,
        long waitLimitInMillis) {
      this.portfolio = portfolio;
      this.step = step;
      this.docs = docs;
      this.waitLimitInMillis = waitLimitInMillis;
    }

    @Override
    public void run() {
      try {
        // Interruption is only logged. Processing continues, so the start may happen before the
        // scan has finished.
        waitForVirusScan(waitLimitInMillis, docs);
      } catch (InterruptedException ex) {
        Logger.logError(
            "The thread to start the workflow portfolio "
                + portfolio.getId()
                + " has been interrupted while waiting for the virus scan. Hence, the workflow"
                + " will be started too early. "
                + ex.getMessage());
      }

      // A new context is needed because this runs on another thread after the request has ended.
      RequestContext requestContext = RequestContext.getInstance();
      Connection con = null;
      try {
        con = requestContext.openConnection();
        Logger.logVerbose(
            "The wait time for the virus scanner on the workflow portfolio "
                + portfolio.getId()
                + " is up. Will check if the virus scanner has deleted any uploaded documents.");
        boolean filesRemoved =
            checkRemovedDocumentFiles(portfolio.getId(), requestContext, con);

        // fetch current state of portfolio step
        final WorkflPfStep currentStep = getPortfolioStep(
            portfolio.getWorkflPfStepId(), requestContext, con);

        if (filesRemoved) {
          Logger.logInfo(
              "The workflow portfolio "
                  + portfolio.getId()
                  + " will be deleted since at least one of its documents has apparently been"
                  + " removed by the virus scanner.");
          final WorkflowDisabledTask deletedPortfolio
                      = new WorkflowDisabledTask(portfolio,
                                                 25,
                                                 "The external virus scan has deleted documents of "
                                                      + "the portfolio.");

          requestContext.getPortfolioService().recordHistory(
            portfolio, currentStep, deletedPortfolio);
        } else {
          Logger.logInfo(
              "The workflow portfolio "
                  + portfolio.getId()
                  + " will be started since the configured "
                  + (waitLimitInMillis / 1000)
                  + " seconds waiting time for the virus scanner are up and no file has been"
                  + " removed by the virus scanner.");

          // If the form update fails, the error is logged and the workflow still starts.
          try {
            updateDocumentForms(portfolio, requestContext, con);
          } catch (FormUpdateException | ParseException | IOException | BoException ex) {
            Logger.logExceptionWithMessage(
                ex,
                "Cannot update workflow documents to current form for portfolio '"
                    + portfolio.getWorkflowId()
                    + "' before starting workflow.");
          }
          WorkflowTask task =
              WorkflowTask.create(
                  portfolio,
                  2,
                  "Started since the configured "
                      + (waitLimitInMillis / 1000)
                      + " seconds waiting time for the virus scanner are up and no file has been"
                      + " removed by the virus scanner.");

          updatePortfolioStatus(portfolio, currentStep.getId(), task, requestContext, con);

          // Record the start in the step history
          requestContext.getHistoryService().recordHistory(portfolio, currentStep, task);

          // Signers are informed for the step captured at creation, while the status update uses
          // the reloaded step.
          informStepSigners(portfolio, step, true, requestContext, con);
          runPostCallbacks();
        }
        // One commit covers either branch. Any exception is passed to handleError, and the
        // connection is always released.
        requestContext.commit(con);
      } catch (Exception ex) {
        Logger.logError(
            "Error in thread to inform workflow step signers after the virus scan: "
                + ex.getMessage());
        Logger.logException(ex);
        requestContext.rollback(con, ex);
        return;
      } finally {
        requestContext.releaseConnection(con);
      }
    }
  }
}
