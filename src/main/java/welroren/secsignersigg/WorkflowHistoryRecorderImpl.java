/*
 * Records one workflow action as a history entry plus related audit rows, with every insert going
 * through the single injected connection. The two shorter entry points call
 * recordHistoryWithAction with no caller object. That method first works out who acted: an
 * external session's signer profile or an internal user's ID profile. Depending on the caller
 * object's runtime type, it then writes before and after snapshots of steps or signers, or copies
 * event details onto the entry. It adds org, user, browser, current signer, action type and access
 * and approval data, inserts the entry and then a notes entry pointing at it. For signing action
 * codes, it also writes one document history row for each document that has an id.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfSgnrChange;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrflPfStepChange;

/**
 * Implements HistoryRecorder. The two short entry points pass no caller object, so only a direct
 * call to recordHistoryWithAction with a caller can produce step or signer snapshot rows.
 */
@ServiceComponent
public class WorkflowHistoryRecorderImpl implements HistoryRecorder {
    /**
     * Supplies the settings that hold the version label for document lookup, the DocumentHasher
     * service, and the context for the WflActionOptionDao instances created during each call.
     */
    @InjectDependency
    private RequestContext appContext;

    /**
     * Every DAO insert and lookup in this class is given this connection, so all rows for one
     * action are written through it.
     */
    @InjectDependency
    private Connection connection;

    /**
     * Source of the browser user agent and client address stored on each history entry.
     */
    @InjectDependency
    private SignerRequestContext requestContext;

    @InjectDependency
    private SecSignIdProvider secSignIdService;

    @InjectDependency
    private IdProfileService idProfileService;

    /**
     * Session of the acting user. It gives the org id, user id, external-session data and
     * SecSignID use, plus the OTP values and eID data captured for step access and signature
     * approval.
     */
    @InjectDependency
    private ServerSession currentUser;

    /**
     * Maps an external user's email and org to a serial number, which then replaces the session
     * user id.
     */
    @InjectDependency
    private UserIdLookupService portfolioAccessLookup;

    @InjectDependency
    private WorkflowStepService stepService;

    /**
     * Getter names given to BaseDao.copyValuesExcluding as the exclusion list whenever a step is
     * copied into a WrflPfStepChange snapshot.
     */
    private static final String[] stepCopiedGetters = new String[]{
            "getProcessed", "getProcessedBy", "getModifiedBy",
            "getWorkflowStepSigner", "isWorkflowStep", "getWorkflowStep",
            "getPrevStep", "getNextStep", "getWorkflStepAccess",
            "getWorkflSigApproval", "getWorkflPfSigApprov",
            "getDefaultWorkflPfStep", "getUploadNote", "getChildrenAsList"
    };
    /**
     * Exclusion list for copyValuesExcluding whenever a step signer is copied into a
     * WflPfSgnrChange snapshot.
     */
    private static final String[] signerCopiedGetters = new String[]{
            "getWflPfStepSignerRef", "getWorkflowStepId", "getExtSignerSecret",
            "getSignerId", "getInformSignerToSign", "getInformSignerAtEnd"
    };

    /**
     * Passes no caller and no action id, so no snapshot rows are written. For a single-option step
     * action, the performed action id then equals the step's action type id.
     */
    @Override
    public WorkflowHistory recordHistory(
            WorkflPortfolio portfolio, WorkflPfStep step,
            WorkflowTask extra)
            throws SecSignerException, SQLException, SecResultException {
        return recordHistoryWithAction(portfolio, step, null, extra, null);
    }

    /**
     * Same as recordHistory, except that actionId overrides the performed action id when the step
     * action has a single option.
     */
    @Override
    public WorkflowHistory recordHistoryAt(
            WorkflPortfolio portfolio, WorkflPfStep step,
            WorkflowTask extra, Integer actionId)
            throws SecSignerException, SQLException, SecResultException {
        return recordHistoryWithAction(portfolio, step, null, extra, actionId);
    }

    /**
     * Inserts the history entry, then its notes entry, then for signing actions the document rows,
     * and returns the inserted entry. The caller picks extra snapshot work by its runtime type.
     * extra supplies the action code and display name, and optionally the documents or the
     * invalidated ids. portfolio and extra are dereferenced unconditionally; a null step skips
     * current-signer, action-type and access data.
     */
    @Override
    public WorkflowHistory recordHistoryWithAction(
            WorkflPortfolio portfolio,
            WorkflPfStep step,
            WorkflowTaskBase caller,
            WorkflowTask extra,
            Integer actionId2)
            throws SecSignerException, SQLException, SecResultException {

        final String userAgent = requestContext.getSignerProfile().getUserAgent();
        final InetAddress remoteAddr = requestContext.getClientAddress();
        // A request with no client address records a null IP instead of failing.
        final String ipAddress =
                remoteAddr == null ? null : remoteAddr.getHostAddress();
        final Long orgId = currentUser.getOrgId();

        String firstName = null;
        String lastName = null;
        // One timestamp shared as the end date of every snapshot row written for this action, so
        // their end dates match.
        final Date operationTime = new Date();
        SecSignIDUse secSignIdUse = null;

        Long userId;

        String email = null;
        String mobilPhoneNr = null;

        String username = null;

        // Starts from the session user id, which is null without a session user; an external
        // session may replace it below.
        userId = currentUserId();
        // External sessions cast currentUser to ExternalSession, so any session reported
        // as external must implement that type or a ClassCastException follows.
        if(ServerSession.isExternalSession(currentUser)) {
            email = ((ExternalSession)currentUser).getEmailAddress();
            // The phone is taken from the session's signer and stays null when the session has no
            // signer.
            mobilPhoneNr = ((ExternalSession)currentUser).getSigner() != null ? ((ExternalSession)currentUser).getSigner().getMobilePhoneNr() : null;
            username=email;
            // Looks up the external user's serial number by email and org. When one is found, it
            // becomes the recorded user id, and the profile data overrides email and phone and
            // supplies the names. username stays the session email either way.
            SerialNumberTo serialNrInfo = this.portfolioAccessLookup
                    .getExternalUserId(email, currentUser.getOrgId());
            if ((serialNrInfo != null)&&(serialNrInfo.getSerialNumber()!=null)) {
                ProfileData signerData = this.idProfileService
                        .getProfileData(serialNrInfo.getSerialNumber());
                userId = serialNrInfo.getSerialNumber();
                email = signerData.getEmailAddress();
                mobilPhoneNr = signerData.getMobilPhoneNr();
                firstName = signerData.getFirstName();
                lastName = signerData.getLastName();
            }

        } else {
            // For an internal user with a SecSignID, the ID profile supplies contact data and
            // names, and username stays null. Without a SecSignID, only a username label is
            // recorded.
            SecSignID secSignIdEntry = this.secSignIdService
                    .findByUserId(userId);
            if (secSignIdEntry != null) {
                IdProfile idProfileEntry = this.idProfileService
                        .getIdProfileByUserName(secSignIdEntry.getUserName(), currentUser.getOrgId(), true);
                email = idProfileEntry.getEmailAddress();
                mobilPhoneNr = idProfileEntry.getMobilPhoneNr();
                firstName = idProfileEntry.getFirstName();
                lastName = idProfileEntry.getLastName();
            } else {
                username =
                        this.idProfileService.getUserIdLabel(userId);
            }

            // Only internal sessions record a SecSignID use; external ones leave those entry
            // fields unset.
            secSignIdUse = currentUser.getSecSignIdUse();
        }

        // The action code taken here later decides whether document history rows are written at
        // all.
        int actionCode = extra.getType();
        String documentDisplayName = extra.getDocumentDisplayName();

        final WorkflowHistory eventRecord = new WorkflowHistory();

        // The caller's runtime type picks at most one branch. Checks run in this order, so a
        // caller implementing several of these types takes the first match.
        if (caller != null) {
            // These three caller types share one path, which writes a before and an after step
            // snapshot.
            if (
                    (caller instanceof StepPair)
                            ||
                            (caller instanceof SignerPortfolioIds)
                            ||
                            (caller instanceof PortfolioStepIds)
                    ) {
                WorkflowStep from;
                WorkflowStep to;
                // Only StepPair supplies two distinct steps; the other two types snapshot the step
                // argument as both before and after.
                if (caller instanceof StepPair) {
                    StepPair pair = (StepPair) caller;
                    from = pair.getCurrentStep();
                    to = pair.getNextStep();
                } else {
                    from = step;
                    to = from;
                }

                PfStepChangeDao stepChangeDao =
                        BlFactory.getInstance(PfStepChangeDao.class);
                WrflPfStepChange serFrom = new WrflPfStepChange();
                BaseDao.copyValuesExcluding(from, serFrom, WorkflowHistoryRecorderImpl.stepCopiedGetters);
                // getActionId is declared @NotNull in WorkflowStepService, so
                // from.getWorkflowActionId() must not be null.
                serFrom.setWrflPfStepChgRefId(this.stepService.getActionId(from.getWorkflowActionId()));


                // A SignerPortfolioIds caller sets only the signer id, even if it also implements
                // PortfolioStepIds. A null id leaves the field as copied.
                if (caller instanceof SignerPortfolioIds) {
                    Long signerId = ((SignerPortfolioIds)caller).getSignerId();
                    if (signerId != null) {
                        serFrom.setSignerId(signerId);
                    }
                } else if (caller instanceof PortfolioStepIds) {
                    Long portfolioId = ((PortfolioStepIds)caller).getPortfolioId();
                    if (portfolioId != null) {
                        serFrom.setPortfolioId(portfolioId);
                    }
                }

                // Snapshot metadata: the acting user id, the shared operation time, the step
                // argument's id, and the changed and archived flags.
                serFrom.setStepAccWflATypeId(userId);
                serFrom.setEndDate(operationTime);
                serFrom.setWorkflPfStepId(step.getId());
                serFrom.setChanged(true);
                serFrom.setArchived(true);

                // Insert failures are rethrown as RestException, which stops the method before the
                // history entry itself is inserted.
                try {
                    stepChangeDao.insert(serFrom, this.connection);
                } catch (BoException | ServiceException | SQLException ex) {
                    throw new RestException("Cannot insert workflow step change instance with old values", ex);
                }

                WrflPfStepChange serTo = new WrflPfStepChange();
                BaseDao.copyValuesExcluding(to, serTo, WorkflowHistoryRecorderImpl.stepCopiedGetters);
                // The after snapshot's reference id comes from the action of the "to" step, which
                // differs from the "from" step only for StepPair.
                serTo.setWrflPfStepChgRefId(this.stepService.getActionId(to.getWorkflowActionId()));

                if (caller instanceof SignerPortfolioIds) {
                    Long signerId = ((SignerPortfolioIds)caller).getSignerId();
                    if (signerId != null) {
                        serTo.setSignerId(signerId);
                    }
                } else if (caller instanceof PortfolioStepIds) {
                    Long portfolioId = ((PortfolioStepIds)caller).getPortfolioId();
                    if (portfolioId != null) {
                        serTo.setPortfolioId(portfolioId);
                    }
                }

                // The before snapshot was inserted first, so its id is available here to link the
                // after snapshot back to it.
                serTo.setChangedBy(serFrom.getId());

                serTo.setStepAccWflATypeId(userId);
                serTo.setEndDate(operationTime);
                serTo.setWorkflPfStepId(step.getId());
                serTo.setChanged(true);
                serTo.setArchived(true);

                try {
                    stepChangeDao.insert(serTo, this.connection);
                } catch (BoException | ServiceException | SQLException ex) {
                    throw new RestException("Cannot insert workflow step change instance with new values", ex);
                }

                eventRecord.setStepChangeBeforeId(serFrom.getId());
                eventRecord.setStepChangeAfterId(serTo.getId());
            } else if (caller instanceof StepSignerAssignment) {
                StepSignerAssignment pair = (StepSignerAssignment) caller;
                WorkflowStep from = pair.getStep();

                Long stepIdChange = (new WflActionOptionDao(this.appContext, null)).getActionTypeId(
                        from.getWorkflowActionId(), this.connection);

                PfStepChangeDao stepChangeDao =
                        BlFactory.getInstance(PfStepChangeDao.class);
                WrflPfStepChange stepChange = new WrflPfStepChange();
                BaseDao.copyValuesExcluding(from, stepChange, WorkflowHistoryRecorderImpl.stepCopiedGetters);
                stepChange.setStepAccWflATypeId(userId);
                stepChange.setEndDate(operationTime);
                stepChange.setWorkflPfStepId(step.getId());
                stepChange.setChanged(true);
                stepChange.setArchived(true);
                stepChange.setWrflPfStepChgRefId(stepIdChange);

                try {
                    stepChangeDao.insert(stepChange, this.connection);
                } catch (BoException | ServiceException | SQLException ex) {
                    throw new RestException("Cannot insert workflow step change instance with old values", ex);
                }

                WorkflStepSigner signer = pair.getSigner();

                WorkflowPfSignerChangeDao signerChangeDao =
                        BlFactory.getInstance(WorkflowPfSignerChangeDao.class);
                WflPfSgnrChange signerChange = new WflPfSgnrChange();
                BaseDao.copyValuesExcluding(signer, signerChange, WorkflowHistoryRecorderImpl.signerCopiedGetters);
                signerChange.setChanged(true);
                // For signer snapshots, changedBy holds the acting user id; the snapshot is tied
                // to the signer's own id and the step argument's id.
                signerChange.setChangedBy(userId);
                signerChange.setEndDate(operationTime);
                signerChange.setWflPfStepSignerId(signer.getId());
                signerChange.setWorkflPfStepId(step.getId());

                try {
                    signerChangeDao.insert(signerChange, this.connection);
                } catch (BoException | ServiceException | SQLException ex) {
                    throw new RestException("Cannot insert workflow step signer change instance with old values", ex);
                }

                // The entry links to both before snapshots and leaves the after ids unset.
                eventRecord.setStepChangeBeforeId(stepChange.getId());
                eventRecord.setSgnrChangeBeforeId(signerChange.getId());
            } else if (caller instanceof StepSignerBinding) {
                StepSignerBinding pair = (StepSignerBinding) caller;

                if (caller instanceof WorkflowNode) {
                    WorkflowNode node = (WorkflowNode) caller;
                    eventRecord.setDescription(node.getSigner().getDisplayName());
                    // This step id is replaced by the later setWorkflowStepId call, which uses the
                    // step argument's id, or null when there is no step.
                    eventRecord.setWorkflowStepId(node.getStep().getId());
                } else {

                    WorkflPfStep from = pair.getStep();

                    PfStepChangeDao stepChangeDao =
                            BlFactory.getInstance(PfStepChangeDao.class);
                    WrflPfStepChange stepChange = new WrflPfStepChange();
                    BaseDao.copyValuesExcluding(from, stepChange, WorkflowHistoryRecorderImpl.stepCopiedGetters);
                    stepChange.setStepAccWflATypeId(userId);
                    stepChange.setEndDate(operationTime);
                    stepChange.setWorkflPfStepId(step.getId());
                    Long stepIdChange = (new WflActionOptionDao(this.appContext, null)).getActionTypeId(
                            from.getWorkflowActionId(), this.connection);
                    stepChange.setWrflPfStepChgRefId(stepIdChange);
                    stepChange.setChanged(true);
                    stepChange.setArchived(true);
                    stepIdChange = BlFactory.getInstance(WflActionOptionDao.class)
                            .getActionTypeId(from.getWorkflowActionId(), this.connection);
                    stepChange.setWrflPfStepChgRefId(stepIdChange);

                    try {
                        stepChangeDao.insert(stepChange, this.connection);
                    } catch (BoException | ServiceException | SQLException ex) {
                        throw new RestException("Cannot insert workflow step change instance with new values", ex);
                    }

                    WorkflStepSigner signer = pair.getSigner();

                    WorkflowPfSignerChangeDao signerChangeDao =
                            BlFactory.getInstance(WorkflowPfSignerChangeDao.class);
                    WflPfSgnrChange signerChange = new WflPfSgnrChange();
                    BaseDao.copyValuesExcluding(signer, signerChange, WorkflowHistoryRecorderImpl.signerCopiedGetters);
                    signerChange.setChanged(true);
                    signerChange.setChangedBy(userId);
                    signerChange.setEndDate(operationTime);
                    signerChange.setWflPfStepSignerId(signer.getId());
                    signerChange.setWorkflPfStepId(step.getId());

                    try {
                        signerChangeDao.insert(signerChange, this.connection);
                    } catch (BoException | ServiceException | SQLException ex) {
                        throw new RestException("Cannot insert workflow step signer change instance with old values", ex);
                    }

                    // Only the after ids are set for this caller type.
                    eventRecord.setStepChangeAfterId(stepChange.getId());
                    eventRecord.setSgnrChangeAfterId(signerChange.getId());
                }
            } else if (caller instanceof StepSignerPair) {
                StepSignerPair pair = (StepSignerPair) caller;

                WorkflStepSigner from = pair.getCurrentSigner();

                WorkflowPfSignerChangeDao signerChangeDao =
                        BlFactory.getInstance(WorkflowPfSignerChangeDao.class);
                WflPfSgnrChange signerChangeFrom = new WflPfSgnrChange();
                BaseDao.copyValuesExcluding(from, signerChangeFrom, WorkflowHistoryRecorderImpl.signerCopiedGetters);
                signerChangeFrom.setChanged(true);
                signerChangeFrom.setChangedBy(userId);
                signerChangeFrom.setEndDate(operationTime);
                signerChangeFrom.setWflPfStepSignerId(from.getId());
                signerChangeFrom.setWorkflPfStepId(step.getId());

                try {
                    signerChangeDao.insert(signerChangeFrom, this.connection);
                } catch (BoException | ServiceException | SQLException ex) {
                    throw new RestException("Cannot insert workflow step signer change instance with old values", ex);
                }

                WorkflStepSigner to = pair.getNextSigner();

                WflPfSgnrChange signerChangeTo = new WflPfSgnrChange();
                BaseDao.copyValuesExcluding(to, signerChangeTo, WorkflowHistoryRecorderImpl.signerCopiedGetters);
                signerChangeTo.setWflPfSgnrChgRefId(signerChangeFrom.getId());
                signerChangeTo.setChanged(true);
                signerChangeTo.setChangedBy(userId);
                signerChangeTo.setEndDate(operationTime);
                signerChangeTo.setWflPfStepSignerId(to.getId());
                signerChangeTo.setWorkflPfStepId(step.getId());

                try {
                    signerChangeDao.insert(signerChangeTo, this.connection);
                } catch (BoException | ServiceException | SQLException ex) {
                    throw new RestException("Cannot insert workflow step signer change instance with new values", ex);
                }

                // The entry links to both signer snapshots and to no step snapshot.
                eventRecord.setSgnrChangeBeforeId(signerChangeFrom.getId());
                eventRecord.setSgnrChangeAfterId(signerChangeTo.getId());
            } else if (caller instanceof DocAccessEvent) {
                DocAccessEvent docAccessEvent = (DocAccessEvent)caller;
                eventRecord.setDocumentName(docAccessEvent.getAccessedDocument());
                eventRecord.setDocumentHashAlg(docAccessEvent.getAccessType());
                eventRecord.setDocumentHash(docAccessEvent.getAccessDetail());
            } else if (caller instanceof DocAccessEventAlt) {
                DocAccessEventAlt docAccessEvent = (DocAccessEventAlt)caller;
                eventRecord.setDocumentName(docAccessEvent.getAccessedDocument());
                eventRecord.setDocumentHashAlg(docAccessEvent.getAccessType());
                eventRecord.setDocumentHash(docAccessEvent.getAccessDetail());
            } else if (caller instanceof NameListHolder) {
                NameListHolder node = (NameListHolder)caller;
                // Joins the names with ", " and caps the description at 255 characters. For
                // example, a 300-character join keeps its first 252 characters plus "...", which
                // makes 255.
                final String fromList = String.join(", ", node.getNames());
                eventRecord.setDescription(
                        fromList.length() > 255
                                ? fromList.substring(0, 252) + "..."
                                : fromList
                );
            }
        }

        // store user name and email address in lower case
        if (username != null) {
            username = username.toLowerCase();
        }
        if (email != null) {
            email = email.toLowerCase();
        }

        // From here on step may be null, while portfolio is read unconditionally.
        final Long workflowStepId = step != null?step.getId():null;
        final Long workflowId = portfolio.getId();
        final String sessionId = portfolio.getTransactionId();

        eventRecord.setOrgId(orgId);
        eventRecord.setUserId(userId);
        eventRecord.setUserName(username);
        eventRecord.setFirstName(firstName);
        eventRecord.setLastName(lastName);
        eventRecord.setPhoneNumber(mobilPhoneNr);
        eventRecord.setEmailAddress(email);

        // Set only for internal sessions that have a SecSignID use.
        if (secSignIdUse != null) {
            eventRecord.setSecSignIdUseReference(secSignIdUse.getId());
            eventRecord.setSecSignIdUseType(secSignIdUse.getSecSignIDUseTypeId());
        }

        eventRecord.setBrowserIpAddr(ipAddress);
        eventRecord.setBrowserUserAgent(userAgent);

        WorkflStepSigner stepSigner = null;
        // With no step, no current signer is fetched, so every signer field and the access and
        // approval data below stay unset.
        if (step != null) {
            // Requests signer info. A null result leaves all the signer fields unset.
            stepSigner = this.stepService.getCurrentSigner(portfolio, step, true);
            if (stepSigner != null) {
                eventRecord.setSignerRole(stepSigner.getSignerRole());
                eventRecord.setSignerTypeId(stepSigner.getWorkflSignerTypeId());
                eventRecord.setSignerAddress(stepSigner.getEmailAddress());
                eventRecord.setSignerName(stepSigner.getSignerName());
                eventRecord.setSignerOrder(stepSigner.getSignerOrder());
                eventRecord.setSignerLanguage(stepSigner.getMailLanguage());
                eventRecord.setSignerCompany(stepSigner.getSignerCompany());
            }
        }

        eventRecord.setPortfolioName(portfolio.getName());
        eventRecord.setWorkflowStepId(workflowStepId);
        eventRecord.setWorkflowId(workflowId);
        eventRecord.setSessionId(sessionId);
        // Widens the portfolio's status id to Long and keeps null as null.
        eventRecord.setWorkflPfStatusId(portfolio.getWorkflPfStatusId() == null ? null : Long.valueOf(portfolio.getWorkflPfStatusId().longValue()));
        eventRecord.setPortfolioOwner(portfolio.getOwnerInfo());

        WflActionOptionDao sessionIdDao =
                new WflActionOptionDao(this.appContext, null);

        // Action type ids are recorded only when the step action has a single option; otherwise
        // both fields stay null. For example, actionId2 = 7 gives a performed action id of 7L,
        // while a null actionId2 copies the action type id.
        if (step != null
                &&
                !sessionIdDao.hasMultipleOptions(step.getWorkflowActionId(), this.connection)) {
            Long actionId =
                    sessionIdDao.getActionTypeId(step.getWorkflowActionId(), this.connection);

            eventRecord.setWflActionTypeId(actionId);
            eventRecord.setPerformedActionId(actionId2 != null ? Long.valueOf(actionId2) : actionId);
        }

        eventRecord.setActionCode(Long.valueOf(actionCode));
        // fall back to the portfolio's value when none was given
        if (documentDisplayName == null) {
            documentDisplayName = portfolio.getDisplayName();
        }
        eventRecord.setDocumentDisplayName(documentDisplayName);

        // Org-level protocol settings decide which eID fields are copied. Boolean.TRUE.equals
        // treats a null setting as off.
        if (step != null) {
            final WorkflProtConf authorization = WorkflProtConfService
                    .getProtConf(this.currentUser.getOrgId(), this.connection);
            Long conditionId = null;
            // The access type is read only for single-option actions, matching the action type
            // check above.
            if (!sessionIdDao.hasMultipleOptions(step.getWorkflowActionId(), this.connection)) {
                conditionId = sessionIdDao
                        .getAccessTypeId(step.getWorkflowActionId(), this.connection);
            }
            // Step access data needs both an access type and a current signer. The OTP and eID
            // data come from the session, keyed by portfolio id and step id.
            if (conditionId != null
                    && stepSigner != null) {
                eventRecord.setWflStepAccessType(WorkflAccessTypeDao.typeToCode(conditionId.intValue()));
                eventRecord.setWflStepAccessOtp(
                        this.currentUser.getOtpValueForStepAccess(
                                workflowId, workflowStepId));
                // The current signer's display name goes into the access mail field, and its
                // mobile number into the phone field.
                eventRecord.setWflStepAccessMail(stepSigner.getDisplayName());
                eventRecord.setWflStepAccessPhone(stepSigner.getMobilePhoneNr());

                final EidData eidData =
                        this.currentUser.getStepAccessEidData(workflowId, workflowStepId);
                if (eidData != null) {
                    if (Boolean.TRUE.equals(authorization.getAddFullName())) {
                        eventRecord.setAccEidGivenName(eidData.getGivenNames());
                        eventRecord.setAccEidFamilyName(eidData.getFamilyNames());
                    }
                    if (Boolean.TRUE.equals(authorization.getAddDateOfBirth())) {
                        eventRecord.setAccEidDateBirth(eidData.getDateOfBirth());
                    }
                    if (Boolean.TRUE.equals(authorization.getAddPlaceOfBirth())) {
                        eventRecord.setAccEidPlaceBirth(eidData.getPlaceOfBirth());
                    }
                    if (Boolean.TRUE.equals(authorization.getAddAcademicTitle())) {
                        eventRecord.setAccEidAcadTitle(eidData.getAcademicTitle());
                    }
                }
            }
            // Follows the same pattern for signature approval, using the approval type and the
            // session's approval OTP and eID data.
            Long otpConditionId = null;
            if (!sessionIdDao.hasMultipleOptions(step.getWorkflowActionId(), this.connection)) {
                otpConditionId = sessionIdDao.getSigApprovalTypeId(
                        step.getWorkflowActionId(), this.connection);
            }

            if (otpConditionId != null && stepSigner != null) {
                eventRecord.setSigApprovalType(WorkflAccessTypeDao.typeToCode(otpConditionId.intValue()));
                eventRecord.setSigApprovalOtp(this.currentUser.getOtpValueForSigApproval(workflowId, workflowStepId));
                eventRecord.setSigApprovalMail(stepSigner.getDisplayName());
                eventRecord.setSigApprovalPhone(stepSigner.getMobilePhoneNr());

                final EidData eidData =
                        this.currentUser.getSigApprovalEidData(workflowId, workflowStepId);
                if (eidData != null) {
                    if (Boolean.TRUE.equals(authorization.getAddFullName())) {
                        eventRecord.setSigEidGivenName(eidData.getGivenNames());
                        eventRecord.setSigEidFamilyName(eidData.getFamilyNames());
                    }
                    if (Boolean.TRUE.equals(authorization.getAddDateOfBirth())) {
                        eventRecord.setSigEidDateBirth(eidData.getDateOfBirth());
                    }
                    if (Boolean.TRUE.equals(authorization.getAddPlaceOfBirth())) {
                        eventRecord.setSigEidPlaceBirth(eidData.getPlaceOfBirth());
                    }
                    if (Boolean.TRUE.equals(authorization.getAddAcademicTitle())) {
                        eventRecord.setSigEidAcadTitle(eidData.getAcademicTitle());
                    }
                }
            }
        }

        // The history entry is inserted before the notes and document rows because both of them
        // take its id.
        try {
            BlFactory.getInstance(WorkflowHistoryService.class)
                    .insert(eventRecord, this.connection);
        } catch (ServiceException | BoException ex) {
            throw new RestException(
                    "Cannot insert workflow history entry", ex);
        }

        final WorkflNotesHistory notesHistoryEntry = new WorkflNotesHistory();

        // The notes entry references the history entry just inserted. A null step leaves the step
        // note unset.
        notesHistoryEntry.setWorkflowHistoryId(eventRecord.getId());
        notesHistoryEntry.setPortfolioNote(portfolio.getNote());

        if (step != null) {
            notesHistoryEntry.setWorkflowStepNote(step.getNote());
        }

        notesHistoryEntry.setNotesModifiedBy(portfolio.getModifiedBy());
        // Previous notes are taken from the same portfolio.getNote() value as the notes
        // themselves.
        notesHistoryEntry.setPreviousNotes(portfolio.getNote());
        notesHistoryEntry.setNotesModifiedAt(portfolio.getDateChanged());

        try {
            BlFactory.getInstance(NotesHistoryDao.class).insert(
                    notesHistoryEntry, this.connection);
        } catch (BoException ex) {
            throw new RestException(
                    "Cannot insert workflow notes history entry", ex);
        }

        // document history entries are only written for matching action codes
        if (!WorkflActionTypeDao.isSigningType(actionCode)){
            // Non-signing actions end here, with only the history and notes entries written.
            return eventRecord;
        }

        // A WorkflowItemListTask supplies the documents directly; otherwise they are loaded by
        // portfolio id.
        List<? extends DocumentTemplate> workflDocumentList = null;
        if (extra instanceof WorkflowItemListTask) {
            workflDocumentList =
                    ((WorkflowItemListTask)extra).getItems();
        }

        if (workflDocumentList == null) {
            // A non-empty version label in the settings makes the document lookup
            // version-specific.
            final boolean versionSpecific =
                    StringUtil.isNotEmpty(
                            this.appContext.getSettings().getVersionLabel());
            workflDocumentList =
                    BlFactory.getInstance(WorkflDocumentDao.class)
                            .findByPortfolio(
                                    workflowId,
                                    versionSpecific,
                                    this.connection
                            );
        }

        final WorkflDocHistoryDao workflDocHistoryDao =
                BlFactory.getInstance(WorkflDocHistoryDao.class);

        for (DocumentTemplate workflDocumentEntry : workflDocumentList) {
            // Documents without an id get no history row.
            if (workflDocumentEntry.getDocumentId() == null) {
                continue;
            }

            final WorkflDocHistory workflDocHistoryEntry =
                    new WorkflDocHistory();

            // Defaults are not invalidated and access and signing allowed. Non-null flags from the
            // step's document access override the two allowed flags.
            workflDocHistoryEntry.setInvalidated(false);
            workflDocHistoryEntry.setWorkflowHistoryId(eventRecord.getId());
            workflDocHistoryEntry.setWflStepDocAccess(true);
            workflDocHistoryEntry.setWflStepDocSign(true);

            WorkflPfDocAccess docAccess = null;
            // A failing access lookup is logged and the defaults are kept, so an access error on
            // one document does not stop the loop.
            try {
                docAccess =
                        this.stepService.getDocumentAccess(
                                workflDocumentEntry.getDocumentId(), step
                        );
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            if (docAccess != null) {
                if (docAccess.getWorkflowDocAccess() != null) {
                    workflDocHistoryEntry.setWflStepDocAccess(docAccess.getWorkflowDocAccess());
                }
                if (docAccess.getWorkflowDocSign() != null) {
                    workflDocHistoryEntry.setWflStepDocSign(docAccess.getWorkflowDocSign());
                }
            }
            workflDocHistoryEntry.setDocumentName(
                    workflDocumentEntry.getName()
            );
            workflDocHistoryEntry.setDocumentId(
                    workflDocumentEntry.getDocumentId()
            );
            workflDocHistoryEntry.setOrigDocName(
                    workflDocumentEntry.getDocumentName()
            );
            workflDocHistoryEntry.setMimeType(
                    workflDocumentEntry.getMimeType()
            );
            workflDocHistoryEntry.setTitle(
                    workflDocumentEntry.getTitle()
            );
            workflDocHistoryEntry.setDocumentSize(
                    workflDocumentEntry.getSize()
            );

            // A signed document is marked invalidated. Any other document is marked only when its
            // id is in the WorkflowIdListTask's id list.
            if (Boolean.TRUE.equals(workflDocumentEntry.isSigned())) {
                workflDocHistoryEntry.setInvalidated(true);
            } else if (extra
                    instanceof WorkflowIdListTask){
                if (((WorkflowIdListTask)extra)
                        .getIds().contains
                                (workflDocumentEntry.getDocumentId())) {
                    workflDocHistoryEntry.setInvalidated(true);
                }
            }

            Date signingDate = null;
            // Hash of the document itself. It is stored as hex together with the digest name.
            final Sha256Digest docHash =
                    this.appContext.getService(DocumentHasher.class)
                            .hashDocument(workflDocumentEntry);
            final byte[] unsignedDocHashValue = docHash.doFinal();
            Sha256Digest sigDocHash =
                    null;
            byte[] sigDocHashValue = null;
            byte[] signerCert = null;
            String signerCertHashAlgorithm = null;
            Integer cmsVersion = null;
            final byte[] signatureData;
            PdfDocumentBase pdfDoc;

            try {
                // Reads the signature data with no practical length limit (Integer.MAX_VALUE). A
                // failure ends the method with ServiceException, so this document and every later
                // one get no row.
                signatureData =
                        WorkflDocumentDao.readSignatureDataPrefix(
                                workflDocumentEntry, Integer.MAX_VALUE
                        );
                pdfDoc = null;
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new ServiceException(
                        "Could not read the workflow signature with ID "
                                + workflDocumentEntry.getDocumentId()
                                + ": " + ex.getMessage()
                );
            }

            // A null result means there is no signature data, and only the stored content is
            // checked for PDF. Errors in this block are logged and the row is still written with
            // whatever fields were gathered.
            try {
                if (signatureData != null){
                    // The signature data gets its own SHA-256 hash, separate from the document
                    // hash above.
                    sigDocHash =
                            new Sha256Digest();
                    sigDocHash.update(signatureData);
                    sigDocHashValue = sigDocHash.doFinal();

                    assert step != null;
                    // The first signer's (index 0) certificate, digest algorithm, signing time and
                    // CMS version are read only when some signature type of the step action is not
                    // delegatable, or when the action code equals 42. Otherwise the data is only
                    // checked for PDF.
                    if (this.stepService.getSignatureTypes(
                            step.getWorkflowActionId()
                    ).stream().anyMatch(
                            id -> !WorkflActionTypeDao.isDelegatableType(id.intValue())
                    ) || actionCode == 42) {
                        final SignatureContainer sig =
                                SignedDocumentFactory.open(signatureData, null, false);
                        signerCert =
                                sig.getSigningCertificateBytes(0);
                        signerCertHashAlgorithm =
                                sig.getDigestAlgorithm(0).getName();
                        signingDate =
                                sig.getSigningTime(0);
                        cmsVersion =
                                sig.getVersion();

                        // Only a PDF signature container yields a parsed document for the file id.
                        if (sig instanceof PdfSignature) {
                            pdfDoc =
                                    new PdfDocumentBase(signatureData);
                        } else {
                            pdfDoc = null;
                        }
                    } else {
                        // Signature data that is not opened as a container still gives a parsed
                        // document when it is itself a PDF.
                        if (StringUtil.isPdf(signatureData)) {
                            pdfDoc =
                                    new PdfDocumentBase(
                                            signatureData
                                    );
                        } else {
                            pdfDoc = null;
                        }
                    }
                } else {
                    // Without signature data, the stored document content is checked for PDF
                    // instead.
                    if (StringUtil
                            .isPdf(workflDocumentEntry.getDocumentContent())) {
                        pdfDoc =
                                new PdfDocumentBase(
                                        workflDocumentEntry.getDocumentContent());
                    } else {
                        pdfDoc = null;
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            // Stores the first entry of the PDF file id as hex, then releases the parsed document.
            if (pdfDoc != null) {
                byte[] docId;
                if ((docId = pdfDoc.getFileIdFirst()) != null) {
                    workflDocHistoryEntry.setPdfDocumentId(
                            HexUtil.toHex(docId));
                }
                pdfDoc.releaseResources(true);
            }

            workflDocHistoryEntry.setDocumentHash(
                    HexUtil.toHex(unsignedDocHashValue)
            );
            workflDocHistoryEntry.setDocumentHashAlg(
                    docHash.getDigestName()
            );

            if (sigDocHashValue != null) {
                workflDocHistoryEntry.setSignatureHash(
                        HexUtil.toHex(sigDocHashValue)
                );
                workflDocHistoryEntry.setSignatureHashAlg(
                        sigDocHash.getDigestName()
                );
            }
            if (signerCert != null) {
                workflDocHistoryEntry.setSignerCertificate(
                        HexUtil.toHex(signerCert)
                );
                workflDocHistoryEntry.setSignerCertDigestAlgorithm(
                        signerCertHashAlgorithm
                );
                workflDocHistoryEntry.setCmsVersion(cmsVersion);
            }

            // Without a signing time from the signature, the current time is taken here instead of
            // the shared operation time.
            if (signingDate == null) {
                signingDate = new Date();
            }
            workflDocHistoryEntry.setSigningTime(signingDate);

            try {
                // Each row is inserted inside the loop, so an insert failure ends the method and
                // later documents get no row.
                workflDocHistoryDao.insert(
                        workflDocHistoryEntry,
                        this.connection
                );
            } catch (BoException ex) {
                throw new RestException(
                        "Cannot insert workflow documents history entry", ex
                );
            }
        }
        return eventRecord;
    }

    /**
     * Returns null when there is no session or its user id is null. Otherwise it returns
     * getUserIdValue(), which is a different getter from the getUserId() used in the check.
     */
    private final Long currentUserId() {
        if (this.currentUser != null
                &&
                this.currentUser.getUserId() != null) {
            return this.currentUser.getUserIdValue();
        }
        return null;
    }
}
