/*
 * Answers portfolio queries for a signature workflow and turns the results into response maps. One
 * path lists portfolios a user started, created, manages or observes. Another lists portfolios
 * where the user is a step signer. Both build query-by-example patterns, run them through
 * WorkflPortfolioJob, filter the lists in memory and pass them to the shared detail builder, which
 * relies on resolveStep and mapPortfolioFields. The rest loads and caches single portfolios,
 * records status changes, and validates steps against the same-signer rules of the workflow
 * configuration. It also deletes signature annotations that fall on pages an altered document no
 * longer has.
 */
package welroren.secsignersigg;

import static welroren.secsignersigg.CollectionUtils.concat;
import static welroren.secsignersigg.CollectionUtils.isEmpty;
import static welroren.secsignersigg.CollectionUtils.isNotEmpty;
import static welroren.secsignersigg.CollectionUtils.size;
import static welroren.secsignersigg.SoapUtils.asLong;
import static welroren.secsignersigg.SoapUtils.equalsNullSafe;
import static welroren.secsignersigg.SoapUtils.isExactlyFalse;
import static welroren.secsignersigg.SoapUtils.isExactlyTrue;
import static welroren.secsignersigg.SoapUtils.isNotFalse;
import static welroren.secsignersigg.SoapUtils.isNotTrue;
import static welroren.secsignersigg.StringUtil.isNullOrEmpty;
import static welroren.secsignersigg.StringUtil.truncate;
import static welroren.secsignersigg.Url.appendQuery;
import static welroren.secsignersigg.WorkflowConfService.anyOptionEnabled;
import static welroren.secsignersigg.WorkflowConfService.isSameSignerForbidden;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Holds no request state of its own: every query goes through the injected connection, and session
 * data comes from the injected session. Per-user results such as manager checks, signer checks and
 * resolved step IDs are cached in session attributes or session-named caches. The cache for whole
 * portfolios is per thread.
 */
@ServiceComponent
public class PortfolioQueryService implements PortfolioService {
    @InjectDependency
    private RequestContext userService;
    @InjectDependency
    private Connection connection;
    @InjectDependency
    private SignerRequestContext requestParams;
    @InjectDependency
    private WorkflowConfProvider workflowConfigs;
    @InjectDependency
    private SecSignIdProvider secSignIdResolver;
    @InjectDependency
    private IdProfileService profileService;
    @InjectDependency
    private ServerSession session;
    @InjectDependency
    private UserIdLookupService userIdLookup;
    @InjectDependency
    private DataAccessChecker accessChecker;
    @InjectDependency
    private UserGroupIdProvider userGroupResolver;
    @InjectDependency
    private WorkflowStepService stepService;

    /**
     * Data-process names checked by getSearchResults. A session holding any of them may search all
     * portfolios of its organization instead of only its own.
     */
    private static final String[] restrictedEndpoints = {
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowOrphanList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList"
    };

    /**
     * Fails with 401 when no user is logged in. A caller asking for another user's list must pass
     * the data-access check for the portfolio list endpoint. The deleted and started flags come
     * from the request settings and the organization from the session, so the caller controls only
     * the user and the filters.
     */
    @Override
    public Map<String, Object> getPortfolioDetails(Long userId, Set<KeyValue<?>> filters) throws SQLException, SecResultException, SecSignerException {
        Long callingUserId = session.getUserIdValue();

        if (callingUserId == null) {
            throw new SecResultException("Cannot get portfolio details list. A user must be logged in.", HttpURLConnection.HTTP_UNAUTHORIZED);
        }
        if (!callingUserId.equals(userId)) {
            accessChecker.requireDataAccess("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
        }
        return getPortfolioListForUser(userId, filters, requestParams.hasSettings("deleted"), requestParams.hasSettings("started"), session.getOrgId());
    }

    /**
     * Runs one owner query and, when a user is given, adds portfolios the user manages or observes
     * through separate nested queries. A null userId gives the organization-wide list, with no
     * owner condition and no manager or observer merge. The three-valued flags matter: showStarted
     * null or true selects by startedBy, and only an exactly false value selects by createdBy. The
     * merged list is filtered, with duplicates dropped by equality, and built into details without
     * resolving steps or filtering documents.
     */
    public Map<String, Object> getPortfolioListForUser(Long userId, Set<KeyValue<?>> filters, Boolean showDeleted, Boolean showStarted, Long orgId) throws SecResultException, SQLException, SecSignerException {
        long start = System.currentTimeMillis();
        UserId user = null;
        if (userId == null) {
            Logger.logInfo("Get portfolio list");
        } else {
            user = userIdLookup.findUserId(userId);
            Logger.logInfo("Get portfolios created by user " + user);
        }
        WorkflPortfolioJob job = BlFactory.getInstance(WorkflPortfolioJob.class);

        // Filter by portfolio owner (started by)
        WorkflPortfolio portfolioPattern = new WorkflPortfolio();
        if (userId != null) {
            if (isNotFalse(showStarted)) {
                // Portfolio list of started workflows only.
                portfolioPattern.setStartedBy(userId);
            } else {
                // Portfolio list of created workflows only.
                portfolioPattern.setCreatedBy(userId);
            }
        }
        portfolioPattern.setOrgId(orgId);
        portfolioPattern.setTableNameForNestedSelect("WorkflPortfolio");

        // showDeleted exactly true wins over showStarted. Example: showDeleted true with
        // showStarted false restricts the state to 8, not 1. When both flags are null, no state
        // condition is set.
        if (isExactlyTrue(showDeleted)) {
            portfolioPattern.setPortfolioState(Integer.valueOf(8));
        } else if (isExactlyFalse(showStarted)) {
            portfolioPattern.setPortfolioState(Integer.valueOf(1));
        }

        // applyFilters throws when the pattern has no organization ID, so setOrgId must run before
        // this call. Every pattern built below sets its organization before applyFilters for the
        // same reason.
        try {
            applyFilters(filters, portfolioPattern);
        } catch (BoException ex) {
            throw RestRequest.internalError("Cannot set workflow filter set to get portfolios of user for workflow pattern " + portfolioPattern, ex);
        }

        WorkflowConf conf = workflowConfigs.getWorkflowConf(orgId);
        // The unstarted union is used only when the configuration enables it and neither flag was
        // given. The extra pattern restricts to creator and state 1 instead of the started-by
        // condition. Both patterns are saved into a fresh pattern, the unstarted one first, and
        // portfolioPattern is replaced only after both saves succeed.
        if (conf.getBooleanSetting("show_unstarted_workflows_in_startedworklow_list") && showStarted == null && showDeleted == null) {
            // Portfolio pattern of unstarted workflows
            WorkflPortfolio unstartedPattern = new WorkflPortfolio();
            if (userId != null) {
                unstartedPattern.setCreatedBy(userId);
            }
            unstartedPattern.setOrgId(orgId);
            unstartedPattern.setTableNameForNestedSelect("WorkflPortfolio");
            unstartedPattern.setPortfolioState(Integer.valueOf(1));

            try {
                applyFilters(filters, unstartedPattern);
            } catch (BoException ex) {
                throw RestRequest.internalError("Cannot set workflow filter set to get portfolios of user for workflow pattern " + portfolioPattern, ex);
            }

            // Create union of created and unsubmitted workflows
            WorkflPortfolio unionPortfolioPattern = new WorkflPortfolio();
            try {
                unionPortfolioPattern.save(unstartedPattern);
                unionPortfolioPattern.save(portfolioPattern);
                portfolioPattern = unionPortfolioPattern;
            } catch (BoException ex) {
                throw RestRequest.internalError("Cannot set created union pattern to get portfolios of user for workflow pattern " + portfolioPattern, ex);
            }
        }

        // fetch portfolios
        List<WorkflPortfolio> allPortfolios = new ArrayList<>(job.findByExample(portfolioPattern, connection));

        // Add portfolios the user manages or observes, directly or via user groups.
        if (userId != null) {
            {
                // Group membership comes from two sources: the user group table keyed by user ID,
                // and the group IDs the resolver derives from the user's SecSign ID. Each
                // non-empty source adds its own sub-patterns to the manager and observer patterns.
                SecSignID secSignID = secSignIdResolver.findByUserId(userId);
                Set<Long> userGroupIds = BlFactory.getInstance(UserGroupDao.class).findIdsByUserId(userId, connection);
                Set<Long> groupPermissionContextIds = userGroupResolver.getUserGroupIds(secSignID);

                // Every manager and observer sub-pattern below is passed to remove together with
                // one of these two patterns, whose only set value is portfolio ID 1.
                WorkflPfManager patternCancelManager = new WorkflPfManager();
                patternCancelManager.setPortfolioId(Long.valueOf(1));

                WorkflPfObserver patternCancelObserver = new WorkflPfObserver();
                patternCancelObserver.setPortfolioId(Long.valueOf(1));

                WorkflPfManager patternPfManager = new WorkflPfManager();
                WorkflPfObserver patternPfObserver = new WorkflPfObserver();

                WorkflPfManager patternUserPfManager = new WorkflPfManager();
                patternUserPfManager.setUserId(userId);
                patternUserPfManager.remove(patternCancelManager);
                patternUserPfManager.setName("WorkflPfManager");

                WorkflPfObserver patternUserPfObserver = new WorkflPfObserver();
                patternUserPfObserver.setUserId(userId);
                patternUserPfObserver.remove(patternCancelObserver);
                patternUserPfObserver.setName("WorkflPfObserver");

                // With neither source non-empty, the user's own patterns are used as they are.
                // Otherwise each group adds one manager and one observer sub-pattern, and the
                // user's own patterns are saved last. Example: user groups {7, 9} and no resolver
                // groups give three manager sub-patterns: portfolio ID 7, portfolio ID 9, then the
                // user ID.
                if (!isNotEmpty(userGroupIds) && !isNotEmpty(groupPermissionContextIds)) {
                    // user is not member of any user group
                    patternPfManager = patternUserPfManager;
                    patternPfObserver = patternUserPfObserver;
                } else {
                    // Create in pattern in listpattern!
                    if (isNotEmpty(userGroupIds)) {
                        for (Long userGroupId : userGroupIds) {
                            WorkflPfManager patternUserGroupPfManager = new WorkflPfManager();
                            // Groups from the user group table are put into the portfolio ID field
                            // of the sub-pattern. Resolver groups in the next loop use the
                            // organization ID field. isUserPortfolioManagerOrObserver checks
                            // manager and observer entries against the same two fields.
                            patternUserGroupPfManager.setPortfolioId(userGroupId);
                            patternUserGroupPfManager.remove(patternCancelManager);
                            patternUserGroupPfManager.setName("WorkflPfManager");
                            try {
                                patternPfManager.save(patternUserGroupPfManager);
                            } catch (BoException e) {
                                throw RestRequest.internalError("Cannot add portfolio manager usergroup union pattern", e);
                            }

                            WorkflPfObserver patternUserGroupPfObserver = new WorkflPfObserver();
                            patternUserGroupPfObserver.setPortfolioId(userGroupId);
                            patternUserGroupPfObserver.remove(patternCancelObserver);
                            patternUserGroupPfObserver.setName("WorkflPfObserver");
                            try {
                                patternPfObserver.save(patternUserGroupPfObserver);
                            } catch (BoException e) {
                                throw RestRequest.internalError("Cannot add portfolio observer usergroup union pattern", e);
                            }
                        }
                    }

                    if (isNotEmpty(groupPermissionContextIds)) {
                        for (Long groupPermissionContextId : groupPermissionContextIds) {
                            WorkflPfManager patternUserGroupPfManager = new WorkflPfManager();
                            patternUserGroupPfManager.setOrgId(groupPermissionContextId);
                            patternUserGroupPfManager.remove(patternCancelManager);
                            patternUserGroupPfManager.setName("WorkflPfManager");
                            try {
                                patternPfManager.save(patternUserGroupPfManager);
                            } catch (BoException e) {
                                throw RestRequest.internalError("Cannot add portfolio manager generic usergroup union pattern", e);
                            }

                            WorkflPfObserver patternUserGroupPfObserver = new WorkflPfObserver();
                            patternUserGroupPfObserver.setOrgId(groupPermissionContextId);
                            patternUserGroupPfObserver.remove(patternCancelObserver);
                            patternUserGroupPfObserver.setName("WorkflPfObserver");
                            try {
                                patternPfObserver.save(patternUserGroupPfObserver);
                            } catch (BoException e) {
                                throw RestRequest.internalError("Cannot add portfolio observer generic usergroup union pattern", e);
                            }
                        }
                    }

                    try {
                        patternPfManager.save(patternUserPfManager);
                    } catch (BoException e) {
                        throw RestRequest.internalError("Cannot add portfolio manager user union pattern", e);
                    }

                    try {
                        patternPfObserver.save(patternUserPfObserver);
                    } catch (BoException e) {
                        throw RestRequest.internalError("Cannot add portfolio observer user union pattern", e);
                    }
                }


                // The managed query sets no owner and no started or created condition. It
                // restricts the state only when showDeleted is exactly true, so in every other
                // case managed portfolios of any state are merged in.
                WorkflPortfolio portfolioPatternPmanaged = new WorkflPortfolio();
                portfolioPatternPmanaged.setOrgId(orgId);
                portfolioPatternPmanaged.setTableNameForNestedSelect("WorkflPortfolio");

                if (isExactlyTrue(showDeleted)) {
                    portfolioPatternPmanaged.setPortfolioState(Integer.valueOf(8));
                }

                try {
                    // pfMgmtPattern is the same object as patternPfManager. When the user has no
                    // groups, that object is patternUserPfManager, so setName and remove act on
                    // the user's own pattern.
                    WorkflPfManager pfMgmtPattern = patternPfManager;
                    pfMgmtPattern.setName("WorkflPfManager");
                    pfMgmtPattern.remove(patternCancelManager);
                    portfolioPatternPmanaged.addCondition("workflPortfolioId", 12, pfMgmtPattern);
                    applyFilters(filters, portfolioPatternPmanaged);
                } catch (BoException ex) {
                    throw RestRequest.internalError("Cannot set QBE IN pattern fort portfolios managed by user", ex);
                }
                List<WorkflPortfolio> pfManagedList = job.findByExample(portfolioPatternPmanaged, connection);
                if (isNotEmpty(pfManagedList)) {
                    // Mark the portfolios as managed by the user
                    for (WorkflPortfolio managedPortfolio : pfManagedList) {
                        // Marks the in-memory result, not the database row. mapPortfolioFields
                        // later reports getModifiedBy as "managedby", which tells the client that
                        // the portfolio is listed because the user manages it.
                        managedPortfolio.setModifiedBy(userId);
                    }

                    // A portfolio that is both started by and managed by the user is now in the
                    // list twice. filterPortfolios drops repeats with distinct, which relies on
                    // WorkflPortfolio equality.
                    allPortfolios = concat(allPortfolios, pfManagedList);

                }

                WorkflPortfolio portfolioPatternPobserved = new WorkflPortfolio();
                portfolioPatternPobserved.setOrgId(orgId);
                portfolioPatternPobserved.setTableNameForNestedSelect("WorkflPortfolio");

                if (isExactlyTrue(showDeleted)) {
                    portfolioPatternPobserved.setPortfolioState(Integer.valueOf(8));
                }

                try {
                    WorkflPfObserver pfObservedPattern = patternPfObserver;
                    pfObservedPattern.setName("WorkflPfObserver");
                    pfObservedPattern.remove(patternCancelObserver);
                    portfolioPatternPobserved.addCondition("workflPortfolioId", 12, pfObservedPattern);
                    applyFilters(filters, portfolioPatternPobserved);
                } catch (BoException ex) {
                    throw RestRequest.internalError("Cannot set QBE IN pattern fort portfolios observed by user", ex);
                }
                List<WorkflPortfolio> pfObservedList = job.findByExample(portfolioPatternPobserved, connection);
                if (!pfObservedList.isEmpty()) {
                    // Mark the portfolios as observed by the user
                    for (WorkflPortfolio observedPortfolio : pfObservedList) {
                        // Observed portfolios are marked through the resubmission ID, which
                        // mapPortfolioFields reports under "observedby". A portfolio returned by
                        // both queries is a separate instance in each list, so each copy carries
                        // only its own mark.
                        observedPortfolio.setResubmissionId(userId);
                    }

                    allPortfolios = concat(allPortfolios, pfObservedList);

                }
            }
        }
        long transactionTime = System.currentTimeMillis() - start;
        Logger.logInfo("Found " + allPortfolios.size() + " portfolios " + (userId != null ? "created (or can be managed) by user " + user : "") + "in " + transactionTime + "ms.");

        // Deleted portfolios are removed unless showDeleted is exactly true. Example: showDeleted
        // null makes isNotTrue return true, so the filter for state-deleted portfolios is applied.
        List<WorkflPortfolio> filteredPortfolios = filterPortfolios(allPortfolios, isNotTrue(showDeleted));

        boolean putDocName = conf.getBooleanSetting("showdocname_in_startedworkflow_list");
        boolean setSteps = false;
        boolean skipFilter = true;
        start = System.currentTimeMillis();
        // skipFilter is passed as withGivenDocs, so documents are used without a visibility check.
        // With setSteps false, no portfolio is dropped for lacking a current step.
        Map<String, Object> details = getPortfolioDetails(filteredPortfolios, skipFilter, putDocName, setSteps);
        transactionTime = System.currentTimeMillis() - start;
        Logger.logTrace("Getting details for created portfolios including steps took " + transactionTime + "ms.");
        return details;
    }

    /**
     * Get the portfolios in which the given user is a signer, either all of them or only the ones the user
     * currently has to sign, as a map of portfolio details including the step to be signed.
     */
    @Override
    public Map<String, Object> getPortfolioDetailsFiltered(Long userId, boolean sigForCurrentUserPortfolios, Set<KeyValue<?>> filters) throws SecResultException, SQLException, SecSignerException {

        Long orgId = session.getOrgId();

        // Same login and data-access rule as the owner list: 401 without a user, and a data-access
        // check when the caller asks about another user.
        Long callingUserId = session.getUserIdValue();

        if (callingUserId == null) {
            throw new SecResultException("Cannot get portfolio details list. A user must be logged in.", HttpURLConnection.HTTP_UNAUTHORIZED);
        }
        if (!callingUserId.equals(userId)) {
            accessChecker.requireDataAccess("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
        }


        long start = System.currentTimeMillis();
        UserId user = userIdLookup.findUserId(userId);

        if (sigForCurrentUserPortfolios) {
            Logger.logInfo("Get portfolios user '" + user + "' must sign in org '" + OrgDao.findShortNameByOrgId(orgId, userService, connection) + "' (" + orgId + ")");
        } else {
            Logger.logInfo("Get portfolios user '" + user + "' is signer in org '" + OrgDao.findShortNameByOrgId(orgId, userService, connection) + "' (" + orgId + ")");
        }

        SecSignID secSignID = secSignIdResolver.findByUserId(userId);
        Set<Long> userGroupIds = BlFactory.getInstance(UserGroupDao.class).findIdsByUserId(userId, connection);
        Set<Long> groupPermissionContextIds = userGroupResolver.getUserGroupIds(secSignID);

        // Every signer sub-pattern below is passed to remove together with this pattern, whose
        // only set value is step ID 1. All of them also require an active signer.
        WflPfStepSigner patternCancelSigner = new WflPfStepSigner();
        patternCancelSigner.setWorkflPfStepId(Long.valueOf(1L));

        WflPfStepSigner patternPfSigner = new WflPfStepSigner();
        // Matches the user directly, with signer type 1 and the user's ID.
        WflPfStepSigner patternUserPfSigner = new WflPfStepSigner();
        patternUserPfSigner.setUserIdId(userId);
        patternUserPfSigner.setWorkflSignerTypeId(Long.valueOf(1));
        patternUserPfSigner.setActive(Boolean.TRUE);
        patternUserPfSigner.remove(patternCancelSigner);
        patternUserPfSigner.setName("WflPfStepSigner");

        // Additional signer pattern for the name of the user's SecSign ID
        WflPfStepSigner patternUserPfSigner2 = null;
        // Added only when the user has a SecSign ID with a name. The name is lowercased before it
        // is matched against the external user name, so the match does not depend on how the name
        // was typed at login.
        if (secSignID != null && secSignID.getUserName() != null) {
            patternUserPfSigner2 = new WflPfStepSigner();
            patternUserPfSigner2.setExtUserName(secSignID.getUserName().toLowerCase());
            patternUserPfSigner2.setWorkflSignerTypeId(Long.valueOf(1));
            patternUserPfSigner2.setActive(Boolean.TRUE);
            patternUserPfSigner2.remove(patternCancelSigner);
            patternUserPfSigner2.setName("WflPfStepSigner");
        }

        // The combined signer pattern is built the same way as the manager pattern: group
        // sub-patterns first with signer type 2, then the direct user pattern, then the SecSign ID
        // name pattern if there is one. A user without groups and without a SecSign ID name uses
        // the direct pattern alone.
        if (!isNotEmpty(userGroupIds) && !isNotEmpty(groupPermissionContextIds) && patternUserPfSigner2 == null) {
            // user is not member of any user group and has no SecSign ID name
            patternPfSigner = patternUserPfSigner;
        } else {
            // Create in pattern in listpattern!
            if (isNotEmpty(userGroupIds)) {
                for (Long userGroupId : userGroupIds) {
                    WflPfStepSigner patternUserGroupPfSigner = new WflPfStepSigner();
                    patternUserGroupPfSigner.setUserGroupId(userGroupId);
                    patternUserGroupPfSigner.setWorkflSignerTypeId(Long.valueOf(2));
                    patternUserGroupPfSigner.setActive(Boolean.TRUE);
                    patternUserGroupPfSigner.remove(patternCancelSigner);
                    patternUserGroupPfSigner.setName("WflPfStepSigner");
                    try {
                        patternPfSigner.save(patternUserGroupPfSigner);
                    } catch (BoException e) {
                        throw RestRequest.internalError("Cannot add signer usergroup portfolio union pattern", e);
                    }
                }
            }
            if (isNotEmpty(groupPermissionContextIds)) {
                for (Long groupPermissionContextId : groupPermissionContextIds) {
                    WflPfStepSigner patternUserGroupPfSigner = new WflPfStepSigner();
                    patternUserGroupPfSigner.setGenericUserGroupId(groupPermissionContextId);
                    patternUserGroupPfSigner.setWorkflSignerTypeId(Long.valueOf(2));
                    patternUserGroupPfSigner.setActive(Boolean.TRUE);
                    patternUserGroupPfSigner.remove(patternCancelSigner);
                    patternUserGroupPfSigner.setName("WflPfStepSigner");
                    try {
                        patternPfSigner.save(patternUserGroupPfSigner);
                    } catch (BoException e) {
                        throw RestRequest.internalError("Cannot add signer usergroup portfolio union pattern", e);
                    }
                }
            }
            try {
                patternPfSigner.save(patternUserPfSigner);
            } catch (BoException e) {
                throw RestRequest.internalError("Cannot add signer portfolio union pattern", e);
            }
            if (patternUserPfSigner2 != null) {
                try {
                    patternPfSigner.save(patternUserPfSigner2);
                } catch (BoException e) {
                    throw RestRequest.internalError("Cannot add extusername signer portfolio union pattern", e);
                }
            }
        }

        // Two query shapes. The all-signer view joins through non-deleted steps that have a
        // matching signer, whatever the portfolio state. The must-sign view matches the
        // portfolio's current step ID against the signer pattern and keeps only pending states. It
        // then adds portfolios whose signature positions are not set by signer and that have an
        // unprocessed step for the user.
        boolean callerAsOwner = !sigForCurrentUserPortfolios;
        List<WorkflPortfolio> allPortfolios;
        WorkflPortfolioJob job = BlFactory.getInstance(WorkflPortfolioJob.class);
        if (callerAsOwner) {
            // fetch portfolios
            WorkflPortfolio portfolioPattern = new WorkflPortfolio();
            try {
                WorkflPfStep patternCancelStep = new WorkflPfStep();
                patternCancelStep.setPortfolioId(Long.valueOf(1L));

                WorkflPfStep stepPattern = new WorkflPfStep();
                // The signer pattern is nested inside the step pattern, which is nested inside the
                // portfolio pattern, so one query goes from portfolio through step to signer.
                stepPattern.addCondition("workflPfStepId", 12, patternPfSigner);
                stepPattern.setDeleted(Boolean.FALSE);
                stepPattern.setName("WorkflPfStep");
                stepPattern.remove(patternCancelStep);
                portfolioPattern.setOrgId(orgId);
                portfolioPattern.addCondition("WorkflPortfolioId", 12, stepPattern);
                portfolioPattern.setTableNameForNestedSelect("WorkflPortfolio");
                applyFilters(filters, portfolioPattern);
            } catch (BoException ex) {
                throw RestRequest.internalError("Cannot get portfolios for user as signer for nested pattern", ex);
            }

            allPortfolios = new ArrayList<>(job.findByExample(portfolioPattern, connection));

        } else {
            WorkflPortfolio portfolioPattern = new WorkflPortfolio();
            portfolioPattern.setOrgId(orgId);
            try {
                patternPfSigner.setName("WflPfStepSigner");
                portfolioPattern.addCondition("workflPfStepId", 12, patternPfSigner);
                portfolioPattern.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.pendingStatusIds));
                applyFilters(filters, portfolioPattern);
            } catch (BoException ex) {
                throw RestRequest.internalError("Cannot get portfolios user is signer in workflow portfolio steps for pattern list", ex);
            }

            // fetch portfolios
            allPortfolios = new ArrayList<>(job.findByExample(portfolioPattern, connection));

            // Add pending portfolios whose signature positions are not set by the signer
            WorkflPortfolio portfolioPattern2 = new WorkflPortfolio();
            portfolioPattern2.setSigPosBySigner(Boolean.FALSE);
            portfolioPattern2.setOrgId(orgId);
            try {
                portfolioPattern2.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.pendingStatusIds));
            } catch (BoException ex) {
                throw RestRequest.internalError("Cannot get number of unordered portfolios in org", ex);
            }
            // A count over the whole organization decides whether the more expensive nested third
            // query runs at all. When the count is zero the query is skipped.
            long unsignedPortfolioCount = job.countBo(portfolioPattern2, connection);
            if (unsignedPortfolioCount > 0) {
                WorkflPortfolio portfolioPattern3 = new WorkflPortfolio();
                portfolioPattern3.setOrgId(orgId);
                try {
                    WorkflPfStep patternCancelStep = new WorkflPfStep();
                    patternCancelStep.setPortfolioId(Long.valueOf(1L));

                    WorkflPfStep stepPattern = new WorkflPfStep();
                    stepPattern.addCondition("workflPfStepId", 12, patternPfSigner);
                    stepPattern.setDeleted(Boolean.FALSE);
                    stepPattern.setProcessed(Boolean.FALSE);
                    stepPattern.setName("WorkflPfStep");
                    stepPattern.remove(patternCancelStep);

                    portfolioPattern3.setTableNameForNestedSelect("WorkflPortfolio");
                    portfolioPattern3.setSigPosBySigner(Boolean.FALSE);
                    portfolioPattern3.addCondition("workflPortfolioId", 12, stepPattern);
                    portfolioPattern3.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.pendingStatusIds));
                    applyFilters(filters, portfolioPattern3);
                } catch (BoException ex) {
                    throw RestRequest.internalError("Cannot get portfolios for user as signer for nested pattern", ex);
                }

                List<WorkflPortfolio> additionalPortfolios = job.findByExample(portfolioPattern3, connection);
                if (!additionalPortfolios.isEmpty()) {
                    // The third query can return portfolios already found by the first, so the
                    // list may hold duplicates until filterPortfolios applies distinct.
                    allPortfolios.addAll(additionalPortfolios);
                }
            }
        }


        if (sigForCurrentUserPortfolios) {
            Logger.logInfo("Found " + size(allPortfolios)
                    + " portfolios user '" + user
                    + "' must sign in org '" + OrgDao.findShortNameByOrgId(orgId, userService, connection)
                    + "' (" + orgId + ") in " + (System.currentTimeMillis() - start) + "ms.");
        } else {
            Logger.logInfo("Found " + size(allPortfolios)
                    + " portfolios user '" + user
                    + "' is signer in org '" + OrgDao.findShortNameByOrgId(orgId, userService, connection)
                    + "' (" + orgId + ") in " + (System.currentTimeMillis() - start) + "ms.");
        }

        // Removes entries from allPortfolios in place, so the list must be mutable; both branches
        // create it as an ArrayList. The check resolves each portfolio's current step, which later
        // steps reuse from the portfolio object.
        filterForbiddenSameSigner(allPortfolios, callingUserId, orgId);
        // Portfolios in a final status are removed first. Deleted portfolios are then removed only
        // in the must-sign view, because sigForCurrentUserPortfolios is passed as callerAsSigner.
        List<WorkflPortfolio> filteredPortfolios = filterPortfolios(filterSignablePortfolios(allPortfolios), sigForCurrentUserPortfolios);
        // Despite its name, this call registers each remaining portfolio with its current step in
        // the session's workflow collection. It does not delete anything.
        deletePortfolios(filteredPortfolios);

        boolean putDocName = workflowConfigs.getWorkflowConf(orgId).getBooleanSetting("showdocname_in_sigrequest_list");
        // Signer lists need the step to sign, so steps are resolved and portfolios without one are
        // dropped. Documents are filtered for visibility because skipFilter is false.
        boolean setSteps = true;
        boolean skipFilter = false;
        start = System.currentTimeMillis();
        Map<String, Object> details = getPortfolioDetails(filteredPortfolios, skipFilter, putDocName, setSteps);
        long transactionTime = System.currentTimeMillis() - start;
        Logger.logTrace("Getting details for portfolios to be signed including steps took " + transactionTime + "ms.");
        return details;
    }

    /**
     * Get workflow portfolio parameters as a map for each workflow portfolio in list, keyed by portfolio ID.
     *
     * @param portfolios    List of portfolios.
     * @param withGivenDocs If true, all documents of the portfolio are used without checking visibility and signability.
     * @param showDocName   If true, the documents of the portfolios are added.
     * @param withSteps     If true, the current step is resolved and added as "workflowstep" and "workflowstepidtosign".
     *                      Portfolios without current step are skipped.
     * @return Map of portfolio ID to portfolio details.
     */
    public Map<String, Object> getPortfolioDetails(List<WorkflPortfolio> portfolios, boolean withGivenDocs,
                                                   boolean showDocName, boolean withSteps) throws SQLException, SecResultException, SecSignerException {

        // Null or empty input returns an immutable empty map, so callers must not add to the
        // result in that case.
        if (isEmpty(portfolios)) {
            return Collections.emptyMap();
        }
        Logger.logTrace("Get portfolio details for " + portfolios.size() + " portfolios in list.");

        // Both flags stay false for every call made here, so the document filter never runs in
        // signable or visible mode from this method.
        boolean isSignable = false, isVisible = false;

        // Steps and, when requested, documents are loaded in one query each for all portfolio IDs
        // and then looked up per portfolio. This avoids a query per portfolio.
        Set<Long> allIds = portfolios.stream().map(BusinessObject::getId).collect(Collectors.toSet());

        WorkflDocumentDao docDao = BlFactory.getInstance(WorkflDocumentDao.class);
        WorkflPfStepDao portfolioStepDao = BlFactory.getInstance(WorkflPfStepDao.class);

        boolean filterVisibleAndSignable = !withGivenDocs;
        boolean enforceAccess = true;

        final Map<Long, List<WorkflPfStep>> portfolioSteps = portfolioStepDao.findByPortfolioIds(allIds, connection);


        Map<Long, List<WorkflDocument>> documents = null;
        if (showDocName) {
            // Documents are loaded only when document names are shown. Otherwise
            // getPortfolioDocDetails receives a null list and, when useGivenDocs is true, reports
            // an empty "docs" list.
            documents = docDao.findByPortfolioIds(allIds, false, connection);
        }

        Map<String, Object> portfolioList = new HashMap<>();

        for (WorkflPortfolio portfolio : portfolios) {
            List<WorkflDocument> givenDocuments = null;
            Long stepId = null;
            WorkflPfStep portfolioStep = null;
            if (withSteps) {
                // resolveStep stores the step on the portfolio object, so steps already resolved
                // by filterForbiddenSameSigner cost nothing here. A portfolio without a current
                // step is left out of the result.
                portfolioStep = resolveStep(portfolio);
                if (portfolioStep == null) {
                    continue;
                }
                stepId = portfolioStep.getId();
            }

            if (showDocName && documents != null) {
                if (!withGivenDocs) {
                    // When documents are not taken as given, the access checker is consulted for
                    // the portfolio document list endpoint with the current step, in
                    // visible-and-signable mode and with access enforced. Only then are the
                    // documents attached.
                    accessChecker.hasDataAccess(portfolio,
                            stepId,
                            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
                            filterVisibleAndSignable,
                            enforceAccess);
                }
                givenDocuments = documents.get(portfolio.getId());
            }

            Map<String, Object> portfolioField = getPortfolioDocDetails(portfolio, givenDocuments, stepId, withGivenDocs, isSignable,
                    isVisible);
            // Holds the step list from the batch query, or null when the portfolio has no steps.
            portfolioField.put("steps", portfolioSteps.get(portfolio.getId()));
            if (withSteps && portfolioStep != null) {
                Map<String, Object> stepMap = stepService.toStepMap(portfolioStep, portfolio,
                        false, false, false, false, false);
                portfolioField.put("workflowstepidtosign", portfolioStep.getId());
                portfolioField.put("workflowstep", stepMap);
            }
            // Keyed by the portfolio ID as a string. Two entries for the same ID overwrite each
            // other, so duplicates that distinct did not remove still yield one entry.
            portfolioList.put(portfolio.getId().toString(), portfolioField);
        }
        return portfolioList;
    }

    /**
     * Returns a new list and keeps the input order. Deleted portfolios are removed only when
     * callerAsSigner is true. Portfolios with ordered signers are removed in every case, and
     * distinct then drops repeated entries by equality.
     */
    public static List<WorkflPortfolio> filterPortfolios(List<WorkflPortfolio> allPortfolios, boolean callerAsSigner) {
        Stream<WorkflPortfolio> filtered = allPortfolios.stream();

        if (callerAsSigner) {
            // Do not return deleted portfolios
            filtered = filtered.filter(portfolio -> !WorkflPfStatusDao.isDeleted(portfolio.getPortfolioState()));
        }

        // Skip portfolios whose signers are ordered
        filtered = filtered.filter(p -> isNotTrue(p.getSignerAreOrdered()));

        return filtered.distinct().collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> getSearchResults(Set<KeyValue<?>> filters) throws SQLException, SecResultException, SecSignerException {
        // A session holding none of the restricted data processes gets only its own list, through
        // the access-checked owner query. Otherwise the search covers the whole organization, with
        // userId null.
        if (!session.hasAnyDataProcess(restrictedEndpoints, userService, connection)) {
            return getPortfolioDetails(session.getUserIdValue(), filters);
        }
        return getPortfolioListForUser(null, filters, requestParams.hasSettings("deleted"), requestParams.hasSettings("started"), session.getOrgId());
    }

    /**
     * Keeps portfolios whose state is not a final status. Every portfolio must have a non-null
     * state, because the state is unboxed with intValue.
     */
    public static List<WorkflPortfolio> filterSignablePortfolios(List<WorkflPortfolio> portfolios) {
        return portfolios.stream().filter(portfolio -> !WorkflPfStatusDao.isFinalStatus(portfolio.getPortfolioState().intValue())).collect(Collectors.toList());
    }

    /**
     * Checks whether the user is a manager and/or observer of the given portfolio, directly or via a user group.
     * The result is cached in the session.
     *
     * @param getGroupManagers If true, the portfolio managers are checked.
     * @param getGroupObserver If true, the portfolio observers are checked.
     * @return true if the user is one of the checked managers or observers.
     */
    public boolean isUserPortfolioManagerOrObserver(WorkflPortfolio portfolio, Long userId, boolean getGroupManagers, boolean getGroupObserver) throws SQLException, SecSignerException {

        // The cache key covers portfolio, user and both flags, so each combination is cached
        // separately for the session. Example: portfolio 42, user 7, managers only gives
        // "isUserPortfolioManagerOrObserver::42::userIdId::7::true::false". A cached answer does
        // not change within the session, even when managers or observers are later added or
        // removed.
        if (portfolio == null) {
            return false;
        }

        if (userId == null) {
            return false;
        }

        String key = "isUserPortfolioManagerOrObserver::" + portfolio.getId() + "::userIdId::" + userId + "::" + getGroupManagers + "::" + getGroupObserver;

        if (session.hasAttribute(key)) {
            return (Boolean) session.getAttribute(key);
        }

        List<ScopeKey> scopeKeys = new ArrayList<>();
        if (getGroupManagers) {
            scopeKeys.addAll(BlFactory.getInstance(WorkflPfManagerDao.class).findByPortfolioId(portfolio.getId(), connection));
        }

        if (getGroupObserver) {
            scopeKeys.addAll(BlFactory.getInstance(WorkflPfObserverDao.class).getObserversByPortfolioId(portfolio.getId(), connection));
        }

        // With both flags false no scope keys are loaded, so the result is false and is cached as
        // false.
        if (CollectionUtils.isEmpty(scopeKeys)) {
            session.putAttribute(key, Boolean.FALSE);
            return false;
        }

        SecSignID secSignID = secSignIdResolver.findByUserId(userId);
        UserGroupDao userGroupDao = BlFactory.getInstance(UserGroupDao.class);

        Set<Long> myGroupIds = null;

        // The first matching scope key decides the result. A key matches directly when its
        // organization ID field equals the user ID, or through the user group table when its user
        // ID field holds a group the user belongs to. It also matches when its portfolio ID field
        // is one of the resolver's group IDs.
        for (ScopeKey scopeKey : scopeKeys) {
            if (userId.equals(scopeKey.getOrgId())) {
                session.putAttribute(key, Boolean.TRUE);
                return true;
            } else if (scopeKey.getUserId() != null) {
                // indirect permission via group membership
                if (userGroupDao.isUserInGroup(userId, scopeKey.getUserId(), connection)) {
                    session.putAttribute(key, Boolean.TRUE);
                    return true;
                }
            } else if (scopeKey.getPortfolioId() != null) {
                // The resolver's group IDs are fetched at most once per call, and only when a key
                // needs them.
                if (myGroupIds == null) {
                    myGroupIds = userGroupResolver.getUserGroupIds(secSignID);
                }
                if (myGroupIds.contains(scopeKey.getPortfolioId())) {
                    session.putAttribute(key, Boolean.TRUE);
                    return true;
                }
            }
        }

        session.putAttribute(key, Boolean.FALSE);
        return false;
    }

    /**
     * Resolve current portfolio step. May return null.
     */
    public WorkflPfStep resolveStep(WorkflPortfolio portfolio) throws SQLException, SecResultException, SecSignerException {
        // The resolved step is stored on the portfolio object, so later calls with the same
        // instance skip the lookup. When the lookup returned null, it runs again on the next call.
        if (portfolio.getCurrentStep() != null) {
            return portfolio.getCurrentStep();
        }

        WorkflPfStep step;

        // When signers set their own signature positions, the step is the portfolio's own step ID.
        // Otherwise the step is searched for the session user, and its ID is kept in a
        // session-named cache keyed by portfolio ID. A null search result is not cached.
        if (isExactlyTrue(portfolio.getSigPosBySigner())) {
            step = stepService.getStepForSigner(portfolio.getWorkflPfStepId());
        } else {
            // the step ID per portfolio is cached for this session
            final Cache<Long, Long> idCache = CacheManager.getInstance().getOrCreateNamedCache(PortfolioService.class, session.getIdentifier(), Long.class, Long.class);
            Long stepId = idCache.get(portfolio.getId());
            if (stepId != null) {
                step = stepService.getStepForSigner(stepId);
            } else {
                step = stepService.getPortfolioStep(portfolio, session.getUserIdValue(), false);
                if (step != null) {
                    idCache.put(portfolio.getId(), step.getId());
                }
            }
        }
        portfolio.setCurrentStep(step);
        return step;

    }
    /**
     * Get portfolio entry as a map including its documents.
     *
     * @param portfolio     Portfolio to be adapted.
     * @param documents     Documents of the portfolio.
     * @param currentStepId Step used to filter the documents. If null, the portfolio's step is used.
     * @param useGivenDocs  If true, the given documents are used without filtering.
     * @return Map of the portfolio entry.
     */
    public Map<String, Object> getPortfolioDocDetails(WorkflPortfolio portfolio,
                                                      List<WorkflDocument> documents,
                                                      Long currentStepId,
                                                      boolean useGivenDocs,
                                                      boolean isSignable, boolean isVisible)
            throws SQLException, SecResultException, SecSignerException {
        // The map starts from the generic bean conversion of the portfolio. mapPortfolioFields
        // then adds its keys to the same map, overwriting any bean key with the same name.
        // Approvals are added only for end states.
        Long portfolioId = portfolio.getId();
        Map<String, Object> attrs = RestRequest.toMap(portfolio);
        mapPortfolioFields(portfolio, attrs);

        // approvals are added for portfolios in an end state
        if (WorkflPortfolioJob.isEndState(portfolio)) {
            applyPortfolioFields(portfolio, attrs);
        }

        // Without an explicit step, documents are filtered for the step stored on the portfolio.
        if (currentStepId == null) {
            currentStepId = portfolio.getWorkflPfStepId();
        }
        List<WorkflDocument> visibleDocs;
        if (useGivenDocs) {
            visibleDocs = documents;
        } else {
            visibleDocs = (List<WorkflDocument>) PortfolioDownloads.filterDocumentsForStep(documents, portfolio, currentStepId, isSignable, isVisible, false, userService, connection);
        }

        List<Map<String, Object>> docDetails = new LinkedList<>();
        if (isNotEmpty(visibleDocs)) {
            for (DocumentTemplate document : visibleDocs) {
                // Each document's organization ID must equal the portfolio ID, or the whole call
                // fails with 500 instead of leaving that document out.
                if (!portfolioId.equals(document.getOrgId())) {
                    throw new SecResultException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR);
                }

                docDetails.add(PortfolioActionHandler.toDocumentMap(document));
            }
        }

        // "docs" is always present. It is an empty list when no document is given or none passes
        // the filter.
        attrs.put("docs", docDetails);
        return attrs;
    }

    @Override
    public WorkflPortfolio findPortfolio(Long portfolioId) throws SQLException, SecResultException {
        // Reads through the caches, so repeated lookups in one thread or bulk process return the
        // same instance.
        return loadPortfolio(portfolioId, true);
    }


    @Override
    public WorkflPortfolio loadPortfolio(Long portfolioId, boolean withStepCache) throws SQLException, SecResultException {
        // Two caches are consulted in order when withStepCache is true. The session-named cache
        // answers only for portfolios in a bulk sign process, and the thread cache answers for all
        // others. A fresh load must match the session organization or fails with 403. The loaded
        // portfolio is stored in the thread cache in every case, and also in the session cache
        // when it belongs to a bulk process.
        if (portfolioId == null) {
            throw new SecResultException("Cannot get workflow portfolio. Workflow portfolio ID is null.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        final Cache<Long, WorkflPortfolio> portfolioCache = CacheManager.getInstance().getThreadCache(getClass(), Long.class,
                WorkflPortfolio.class);
        final Cache<Long, WorkflPortfolio> portfolioCache2 = CacheManager.getInstance().getOrCreateNamedCache(getClass(), session.getIdentifier(),
                Long.class, WorkflPortfolio.class);
        if (withStepCache && portfolioCache2.get(portfolioId) != null && portfolioCache2.get(portfolioId).getBulkSignProcessId() != null) {
            // portfolios in a bulk sign process are taken from the session cache
            return portfolioCache2.get(portfolioId);
        }
        if (withStepCache && portfolioCache.get(portfolioId) != null) {
            return portfolioCache.get(portfolioId);
        }

        WorkflPortfolio portfolio;
        try {
            // A SecSignerException during loading is reported as not found, like a missing row, so
            // callers see 404 for both.
            portfolio = BlFactory.getInstance(WorkflPortfolioJob.class).getPortfolio(portfolioId, connection);
        } catch (SecSignerException e) {
            throw RestRequest.notFound("workflow portfolio", portfolioId, e);
        }
        if (portfolio == null) {
            throw RestRequest.notFound("workflow portfolio", portfolioId);
        }

        if (!SoapUtils.equalsNullSafe(portfolio.getOrgId(), session.getOrgId())) {
            throw new SecResultException("Cannot get portfolio with ID '" + portfolioId + ".", HttpURLConnection.HTTP_FORBIDDEN);
        }

        portfolioCache.put(portfolioId, portfolio);
        if (portfolio.getBulkSignProcessId() != null) {
            portfolioCache2.put(portfolioId, portfolio);
        }

        return portfolio;
    }

    /**
     * Removes a portfolio from the pending list when the current step's action type forbids the
     * same signer twice, and the user already has a step of that action type covering changed
     * documents. Any exception, including the configuration and step lookups, is rethrown as an
     * internal error.
     */
    private final void filterForbiddenSameSigner(List<WorkflPortfolio> portfolios, Long userId, Long orgId) throws SecSignerException, SecResultException {
        try {
            if (isEmpty(portfolios)) {
                return;
            }

            WorkflowConf conf = workflowConfigs.getWorkflowConf(orgId);
            // With no same-signer option enabled in the configuration, the list is left untouched
            // and no step is resolved.
            if (!WorkflowConfService.anyOptionEnabled(conf)) {
                // workflow config doesn't forbid same signer
                return;
            }

            List<Long> ids = new ArrayList<>();
            WorkflPfStepDao stepDao = BlFactory.getInstance(WorkflPfStepDao.class);
            WorkflDocumentDao docDao = BlFactory.getInstance(WorkflDocumentDao.class);
            for (final WorkflPortfolio portfolio : portfolios) {

                final WorkflPfStep currentStep = resolveStep(portfolio);
                if (currentStep == null) {
                    continue;
                }
                // The action type is compared, not the action itself, so two different actions of
                // the same type count as the same kind of step.
                Long actionTypeId = stepService.getActionId(currentStep.getWorkflowActionId());

                if (!WorkflowConfService.isSameSignerForbidden(conf, actionTypeId.intValue())) {
                    // same signer allowed for this action type
                    continue;
                }

                // steps of this portfolio for the user with the same action type
                List<WorkflPfStep> stepsForUser = stepDao.findByPortfolioAndUser(portfolio.getId(), userId, connection);
                if (isEmpty(stepsForUser)) {
                    continue;
                }

                List<WorkflPfStep> relevantSteps = new ArrayList<>();
                for (WorkflPfStep step : stepsForUser) {
                    Long id = stepService.getActionId(step.getWorkflowActionId());
                    if (id.equals(actionTypeId)) {
                        relevantSteps.add(step);
                    }
                }
                if (relevantSteps.isEmpty()) {
                    continue;
                }

                List<WorkflDocument> allDocuments = docDao.findByPortfolio(portfolio.getId(), false, connection);

                // A portfolio is marked when any earlier step of the same type shares changed
                // documents with the current step. One portfolio can be added to ids more than
                // once, which removeIf handles through contains.
                for (WorkflPfStep previousStep : relevantSteps) {
                    Collection<?> changedDocuments = stepService.filterDocuments(portfolio, allDocuments, currentStep, previousStep);
                    if (!changedDocuments.isEmpty()) {
                        ids.add(portfolio.getId());
                    }
                }

            }

            // Sizes are taken around the removal only to log how many portfolios were filtered.
            int sizeBefore = portfolios.size();

            if (!ids.isEmpty()) {
                portfolios.removeIf(p -> ids.contains(p.getId()));
            }

            int sizeAfter = portfolios.size();
            Logger.logDump((sizeBefore - sizeAfter) + " portfolios filtered from pending view");
        } catch (Exception e) {
            throw RestRequest.internalError("Error while filtering portfolios from pending view because forbidSameSinger workflow config is switched on", e);
        }

    }

    /**
     * Assign the given portfolios with a current step to the workflow collection of the session.
     *
     * @param portfolios Portfolios to be assigned.
     */
    @Override
    public void deletePortfolios(List<WorkflPortfolio> portfolios) throws SQLException, SecResultException, SecSignerException {
        // Portfolios without a current step are skipped, because the collection registry takes a
        // portfolio together with its step.
        if (CollectionUtils.isEmpty(portfolios)) {
            return;
        }
        long start = System.currentTimeMillis();
        final WorkflowCollectionRegistry collectionRegistry = session.getAttributeBag();
        for (WorkflPortfolio portfolio : portfolios) {
            final WorkflPfStep currentStep = resolveStep(portfolio);
            if (currentStep == null) {
                continue;
            }
            collectionRegistry.addPortfolio(portfolio, currentStep, userService, connection);
        }

        long duration = System.currentTimeMillis() - start;
        Logger.logTrace("Assigning " + size(portfolios) + " workflow portfolios to a workflow collection took " + duration + "ms.");
    }

    /**
     * Store workflow portfolio parameters in the return map.
     *
     * @param portfolio Portfolio to be adapted.
     * @param map       If non-null, the parameters will be stored in this map.
     * @return Map of workflow portfolio parameters.
     */
    @Override
    public Map<String, Object> mapPortfolioFields(WorkflPortfolio portfolio, Map<String, Object> map) throws SecSignerException, SQLException {
        // A null map is replaced by a new HashMap, and the given map is filled in place. Both
        // "workflowcollectionid" and "collectionid" carry the owner info. "modifiedby" comes from
        // the tertiary ID, while "managedby" and "observedby" report the in-memory marks set by
        // the list query.
        Long portfolioId = portfolio.getId();

        if (map == null) {
            map = new HashMap<>();
        }

        map.put("portfolioid", portfolioId);
        map.put("portfolioname", portfolio.getName());
        map.put("portfolionote", portfolio.getNote());
        map.put("workflowcontextid", portfolio.getWorkflowContextId());
        map.put("workflowcollectionid", portfolio.getOwnerInfo());
        map.put("collectionid", portfolio.getOwnerInfo());
        if (portfolio.getBulkSignProcessId() != null) {
            map.put("bulkSignProcessId", portfolio.getBulkSignProcessId());
        }

        // Each user field sits in its own try block, so a failing lookup drops only that field.
        // The exception is "createdby" and "modifiedby", which share one block: a failure for the
        // creator also skips the modifier. addUserFields writes the ID key before the lookup, so a
        // failed field can leave partial keys.
        try {
            addUserFields("createdby", portfolio.getCreatedBy(), map);
            addUserFields("modifiedby", portfolio.getTertiaryId(), map);
        } catch (Exception e) {
            // ignored
        }

        try {
            addUserFields("startedby", portfolio.getStartedBy(), map);
            map.put("startedbyname", portfolio.getStartedByName());

        } catch (Exception e) {
            // ignored
        }

        try {
            addUserFields("lockedby", portfolio.getLockedBy(), map);
        } catch (Exception e) {
            // ignored
        }

        try {
            addUserFields("managedby", portfolio.getModifiedBy(), map);
        } catch (Exception e) {
            // ignored
        }

        try {
            addUserFields("observedby", portfolio.getResubmissionId(), map);
        } catch (Exception e) {
            // ignored
        }

        // external sessions report their secret hash instead of a user ID
        Long exthash;
        // External sessions report their secret hash, and other sessions their user ID. This
        // matches the value recordHistory and transitionPortfolio store as handler and modifier.
        if (session instanceof ExternalSession) {
            exthash = ((ExternalSession) session).getSecretHash();
        } else {
            exthash = session.getUserIdValue();
        }
        map.put("exthash", exthash);


        // Metadata is read for the session organization with the types included. Redirect keys are
        // added only when the enabled entry parses as true. Boolean.parseBoolean accepts "true" in
        // any case and treats null or any other text as false. Example: "TRUE" enables the
        // redirect, while "yes" does not.
        List<WorkflPfMetaData> metaData = BlFactory.getInstance(WorkflPfMetaDataDao.class).findByPortfolioWithTypes(portfolioId, session.getOrgId(), true, connection);
        if (!metaData.isEmpty()) {
            List<Map<String, Object>> metaList = new ArrayList<>();
            for (WorkflPfMetaData wflPfMeta : metaData) {
                metaList.add(WorkflowPortfolioBase.getPortfolioMetaDataMap(wflPfMeta));
            }
            map.put("metadata", metaList);

            Map<String, String> metaMap = WorkflPfMetaDataDao.toMetaDataMap(metaData);
            if (Boolean.parseBoolean(metaMap.get("redirectToApplicationAtWorkflowEnd.Enabled"))) {
                String redirectUrl = metaMap.get("redirectToApplicationAtWorkflowEnd.Url");
                String declineRedirectUrl = metaMap.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
                String redirectName = metaMap.get("redirectToApplicationAtWorkflowEnd.Name");
                String redirectMessage = metaMap.get("redirectToApplicationAtWorkflowEnd.Message");
                String redirectTimeout = metaMap.get("redirectToApplicationAtWorkflowEnd.Timeout");

                // When the configuration asks for it, the portfolio ID is appended as a query
                // parameter to both the normal and the decline redirect URL. The timeout string is
                // converted with asLong.
                boolean addPortfolioId = workflowConfigs.getWorkflowConf(session.getOrgId()).getBooleanSetting("redirecturl_add_portfolioid");
                if (addPortfolioId) {
                    redirectUrl = appendQuery(redirectUrl, "portfolioid=" + portfolioId);
                    declineRedirectUrl = appendQuery(declineRedirectUrl, "portfolioid=" + portfolioId);
                }

                map.put("redirect", Boolean.TRUE);
                map.put("redirecturl", redirectUrl);
                map.put("redirectdeclineurl", declineRedirectUrl);
                map.put("redirectname", redirectName);
                map.put("redirectmessage", redirectMessage);
                map.put("redirecttimeout", asLong(redirectTimeout));
            }
        }
        return map;
    }

    /**
     * Add the approvals of the portfolio and their data to the given map.
     */
    @Override
    public Map<String, Object> applyPortfolioFields(WorkflPortfolio portfolio, Map<String, Object> map) throws SQLException, SecSignerException {


        // Two queries: approvals by portfolio, then approval data by the list of approval IDs. The
        // second query runs only when approvals exist. "workflowapprovaldata" is added only when
        // data rows come back, so clients must allow it to be missing.
        WorkflPfApproval approvalPattern = new WorkflPfApproval();
        approvalPattern.setPortfolioId(portfolio.getId());

        List<WorkflPfApproval> approvals = BlFactory.getInstance(ApprovalDao.class).findByExample(approvalPattern, connection);
        if (!approvals.isEmpty()) {
            WorkflApprovData approvalDataPattern = new WorkflApprovData();
            List<Long> ids = approvals.stream().map(BusinessObject::getId).collect(Collectors.toList());
            try {
                approvalDataPattern.addCondition("workflPfApprovalId", 12, ids);
            } catch (BoException ex) {
                throw new SecSignerException("Error while adding workflPfApprovalId List condition", ex);
            }

            List<WorkflApprovData> approvalDataList = BlFactory.getInstance(WorkflApprovDataDao.class).findByExample(approvalDataPattern, connection);

            List<Map<String, Object>> approvalList = new ArrayList<>();
            for (WorkflPfApproval approval : approvals) {
                approvalList.add(RestRequest.toMap(approval));
            }
            map.put("workflowapproval", approvalList);
            if (!approvalDataList.isEmpty()) {
                map.put("workflowapprovaldata", approvalDataList.stream().map(data -> RestRequest.toMap(data)).collect(Collectors.toList()));
            }
        }


        return map;
    }

    /**
     * Writes three keys per prefix. Example: prefix "createdby" gives "createdby",
     * "createdbyuserid" and "createdbyusername". Null gives an empty map and null values. A
     * negative ID is treated as the secret hash of an external session and resolved to the login
     * name of the first matching session in the organization, or null. A positive ID is looked up
     * as a user.
     */
    public void addUserFields(String prefix, Long userId, Map<String, Object> map) throws SQLException, SecSignerException, SecResultException {
        if (userId == null) {
            map.put(prefix, Collections.emptyMap());
            map.put(prefix + "userid", null);
            map.put(prefix + "username", null);
            return;
        }

        if (userId < 0) {
            map.put(prefix, Collections.emptyMap());
            map.put(prefix + "userid", userId);

            // negative IDs are secret hashes of external sessions
            String loginName = null;
            // Only external sessions are compared, and Long.equals requires the same value. The
            // first match sets the login name and ends the search.
            Iterator<ServerSession> it = this.requestParams.getEntries(session.getOrgId());
            while (it.hasNext()) {
                ServerSession entry = it.next();
                if (ServerSession.isExternalSession(entry)) {
                    if (((ExternalSession) entry).getSecretHash().equals(userId)) {
                        loginName = entry.getLoginName();
                        break;
                    }
                }
            }
            map.put(prefix + "username", loginName);
            return;
        }

        map.put(prefix + "userid", userId);

        UserId user = userIdLookup.findUserId(userId);
        String userName = profileService.getUserIdLabel(userId);

        // Users of type 17 get the full profile details through findStepSigner. Other users get a
        // signer map built from the label alone.
        if (user.getUserIdTypeId().intValue() == 17) {
            WorkflStepSigner user2 = findStepSigner(userName, user.getOrgId());
            Map<String, Object> userMap = WorkflowPortfolioBase.signerToMap(user2, false);
            map.put(prefix, userMap);
            map.put(prefix + "username", userName);
        } else {
            WorkflStepSigner signer = new WorkflStepSigner();
            signer.setSignerName(userName);
            Map<String, Object> userMap = WorkflowPortfolioBase.signerToMap(signer, false);
            map.put(prefix, userMap);
            map.put(prefix + "username", userName);
        }
    }

    @Override
    public WorkflStepSigner findStepSigner(String userName, Long orgId) throws SecSignerException, SecResultException {
        WorkflStepSigner signer = new WorkflStepSigner();
        signer.setSignerName(userName);
        IdProfile profile = profileService.getIdProfileByUserName(userName, orgId, true);
        if (profile != null) {
            signer.setSignerTitle(profile.getTitle());
            signer.setSignerFirstName(profile.getFirstName());
            signer.setSignerLastName(profile.getLastName());
            signer.setMobilePhoneNr(profile.getMobilPhoneNr());
            signer.setEmailAddress(profile.getEmailAddress());
        }
        return signer;
    }

    /**
     * Determine, if the user is a signer of the given portfolio step. Without user ID, an external session
     * must be bound to this step and portfolio. The result is cached in the session.
     *
     * @param portfolio     Portfolio to be checked.
     * @param userId        User to be checked.
     * @param portfolioStep Step to be checked.
     * @return {@code true} if user is a signer for this step, {@code false} otherwise.
     */
    @Override
    public boolean isStepPending(WorkflPortfolio portfolio, Long userId, WorkflPfStep portfolioStep) throws SQLException, SecSignerException {
        // The checks run in order. A missing portfolio or step gives false. Without a user, only
        // an external session bound to both this step and this portfolio passes. A portfolio in a
        // bulk sign process only needs to own the step, and that answer is not cached. Otherwise
        // the signer lookup result is cached per session.
        if (portfolio == null || portfolioStep == null) {
            return false;
        } else if (userId == null) {
            if (session instanceof ExternalSession) {
                Long finalStepIdFromSession = ((ExternalSession) session).getWorkflowStepId();
                Long finalPortfolioIdFromSession = ((ExternalSession) session).getPortfolioId();
                if (!portfolioStep.getId().equals(finalStepIdFromSession)) {
                    return false;
                }
                return portfolio.getId().equals(finalPortfolioIdFromSession);
            }
            return false;
        } else if (portfolio.getBulkSignProcessId() != null) {
            // in a bulk sign process the step only has to belong to the portfolio
            return portfolio.getId().equals(portfolioStep.getPortfolioId());
        }

        // The key includes the step ID, unlike the manager cache, so one portfolio can hold
        // different answers for different steps.
        String key = "isUserSignerInPortfolio" + "::" + portfolio.getId() + "::" + "userIdId" + "::" + userId + "::" + "workflowPortfolioStep" + "::" + portfolioStep.getId();

        if (session.hasAttribute(key)) {
            return (Boolean) session.getAttribute(key);
        }
        boolean signerFound = stepService.getStepSigner(portfolio, portfolioStep, userId) != null;
        session.putAttribute(key, signerFound);
        return signerFound;
    }

    /**
     * Finish the given step with the given status, update the portfolio and record the history entry.
     *
     * @param portfolio  Current portfolio.
     * @param step       Step of status change.
     * @param statusData Status to be set.
     * @return The recorded history entry.
     */
    @Override
    public WorkflowHistory recordHistory(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask statusData) throws SecResultException, SecSignerException,
            SQLException {
        // The order of steps matters. The step is marked processed first, recording the handler
        // only when the task is enabled. The session entry is then marked done, the portfolio row
        // is updated and reloaded, and the history is written. Closures and status mails follow,
        // and approvals of a closed portfolio are deleted last. An exception part way stops the
        // later steps.
        WorkflPfStepDao stepDao = BlFactory.getInstance(WorkflPfStepDao.class);
        Long handlerId = ServerSession.isExternalSession(session) ? ((ExternalSession) session).getSecretHash() : session.getUserIdValue();
        stepDao.markProcessed(step.getId(), statusData.isEnabled() ? handlerId : null, connection);
        session.getAttributeBag().markEntryDone(portfolio.getId(), step.getId());
        transitionPortfolio(portfolio, step.getId(), statusData);
        WorkflowHistory history = userService.getHistoryService().recordHistory(portfolio, step, statusData);
        callClosures(FinishedPortfolio.createList(portfolio, step, statusData));
        cancelStep(portfolio, step, statusData);
        return history;
    }

    @Override
    public void cancelStep(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask statusData) throws SQLException, SecSignerException {
        // Maps the detailed status to its category. Approval rows are deleted only when that
        // category counts as closed, and the deleted count is logged.
        int statusId = statusData.getType();
        int portfolioState = WorkflPfStatusDao.toStatusCategory(statusId);

        // approval entries are removed once the portfolio is closed
        if (WorkflPfStatusDao.isClosed(portfolioState)) {
            long rowsAffected = BlFactory.getInstance(ApprovalDao.class).deleteByPortfolio(portfolio.getId(), connection);
            Logger.logTrace("Deleted " + rowsAffected + " workflow approval entries for portfolio with ID '" + portfolio.getId() + "' as portfolio was set into status " + WorkflPfStatusDao.getStatusDescription(statusId));
        }
    }

    /**
     * Closures are looked up only when the configuration flag is exactly true. Otherwise the
     * closure list stays null and none are run. Closure and status-mail callables are handed to
     * requestParams.execute, per the existing note asynchronously. Portfolios with ordered signers
     * get no status mail to signers and starter.
     */
    public void callClosures(List<FinishedPortfolio> processedPortfolios) throws SQLException, SecSignerException, SecResultException {
        WorkflowConf conf = workflowConfigs.getWorkflowConf(session.getOrgId());
        WorkflPfClosureDao dao = BlFactory.getInstance(WorkflPfClosureDao.class);
        for (FinishedPortfolio processedPortfolio : processedPortfolios) {
            final WorkflPortfolio portfolio = processedPortfolio.getPortfolio();
            final WorkflPfStep step = processedPortfolio.getStep();
            final WorkflowTask statusData = processedPortfolio.getTask();
            int statusId = statusData.getType();

            List closures = null;
            if (isExactlyTrue(conf.getVerifyStepsInCheck())) {

                Boolean informOnSign = false, informOnFinish = false;

                // A status in neither set leaves both flags false, and the closure query still
                // runs with those flags. Example: status 5 asks for finish closures only, and
                // status 4 for sign closures only.
                if (statusId == 5 || statusId == 8 || statusId == 9 || statusId == 25 || statusId == 41) {
                    informOnFinish = true;
                } else if (statusId == 4 || statusId == 33 || statusId == 19) {
                    informOnSign = true;
                }

                Logger.logInfo("Call closures for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + WorkflPfStatusDao.getStatusDescription(statusId) + "'.");

                closures = dao.findByPortfolioIdAndFlags(
                        portfolio.getId(),
                        informOnFinish,
                        informOnSign,
                        connection);
                if (closures.isEmpty()) {
                    Logger.logTrace("No closures defined for for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + WorkflPfStatusDao.getStatusDescription(statusId) + "'.");
                }
            } else {
                Logger.logInfo("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '" + WorkflPfStatusDao.getStatusDescription(statusId) + "'.");
            }

            WorkflowMailer notifications = new WorkflowMailer(conf, session);
            if (isNotEmpty(closures)) {
                // Call closures asynchronous.
                Callable<Void> callable = notifications.createClosureInformer(closures, statusData, portfolio, step);
                requestParams.execute(callable);
            }

            if (isExactlyTrue(portfolio.getSignerAreOrdered())) {
                Logger.logTrace("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
                continue;
            }

            // Notify workflow signer and workflow starter of the status change.
            final Callable<Void> finalizeCallback = notifications.createPortfolioStatusInformer(portfolio, step, statusData);
            requestParams.execute(finalizeCallback);
        }
    }

    /**
     * Update the status of the portfolio and reload it.
     *
     * @param portfolio  Current portfolio.
     * @param stepId     If not null, the portfolio's step is set to this step.
     * @param statusData Status to be set.
     * @return The reloaded portfolio.
     */
    @Override
    public WorkflPortfolio transitionPortfolio(@NotNull WorkflPortfolio portfolio, Long stepId, WorkflowTask statusData) throws SecResultException, SecSignerException, SQLException {
        // Writes only the attributes set on initializedPortfolio into the row matched by ID.
        // Statuses 2 and 24 also set the starter and start date. An empty message leaves the
        // message unset but names PortfolioStatusMsg as a selected attribute. Any other message is
        // truncated to at most 1023 characters. The update must touch exactly one row, and a
        // BoException is reported as SQLException.
        Objects.requireNonNull(portfolio, "Cannot update portfolio status. Portfolio is null.");

        int statusId = statusData.getType();
        int newStatus = WorkflPfStatusDao.toStatusCategory(statusId);
        String message = statusData.getValue();

        Logger.logTrace("Update portfolio with ID '" + portfolio.getId() + "' status to " + WorkflPfStatusDao.getStatusDescription(statusId) + " and to portfolio state " + WorkflPfStatusDao.getStatusDescription(newStatus) + ".");

        Long userId = session.getUserIdValue();
        Date now = new Date();

        List<String> selectedAttributes = new ArrayList<>();
        WorkflPortfolio initializedPortfolio = new WorkflPortfolio();
        initializedPortfolio.setDateChanged(now);
        initializedPortfolio.setPortfolioState(Integer.valueOf(newStatus));
        if (statusId == 2 || statusId == 24) {
            initializedPortfolio.setStartedBy(userId);
            initializedPortfolio.setDateStarted(now);
        }
        initializedPortfolio.setWorkflPfStatusId(Integer.valueOf(statusId));


        if (isNullOrEmpty(message)) {
            selectedAttributes.add("PortfolioStatusMsg");
        } else {
            initializedPortfolio.setPortfolioStatusMsg(truncate(message, 1023));
        }

        // External sessions store their secret hash as modifier. addUserFields later resolves such
        // a negative ID back to a login name.
        if (ServerSession.isExternalSession(session)) {
            initializedPortfolio.setModifiedBy(((ExternalSession) session).getSecretHash());
        } else {
            initializedPortfolio.setModifiedBy(userId);
        }

        if (stepId != null) {
            initializedPortfolio.setWorkflPfStepId(stepId);
        }

        if (!selectedAttributes.isEmpty()) {
            initializedPortfolio.setSelectedAttributes(selectedAttributes.toArray(new String[0]));
        }

        WorkflPortfolio whereConditionPortfolio = new WorkflPortfolio();
        whereConditionPortfolio.setId(portfolio.getId());

        WorkflPortfolioJob portfolioJob = BlFactory.getInstance(WorkflPortfolioJob.class);
        portfolioJob.setTimestamp(now);
        try {
            long rowsAffected = portfolioJob.update(initializedPortfolio, whereConditionPortfolio, connection);

            if (rowsAffected != 1) {
                throw new SQLException("Updated " + rowsAffected + " entries in table WorkflPortfolio for portfolio with ID '" + portfolio.getId() + "'. Must be exactly one!");
            }
        } catch (BoException ex) {
            throw new SQLException("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
        }

        // Passing false skips both cache reads, so the caller gets the updated row. The fresh copy
        // also replaces the thread cache entry, and the bulk cache entry when the portfolio is in
        // a bulk process.
        return loadPortfolio(portfolio.getId(), false);
    }

    /**
     * Populates pattern with transferred filters
     *
     * @param filters          Filter list
     * @param portfolioPattern Business object pattern to be populated with filter attributes
     * @throws SecResultException if the pattern has no organization ID
     * @throws BoException
     */
    public void applyFilters(Set<KeyValue<?>> filters, WorkflPortfolio portfolioPattern) throws SecResultException, BoException {
        // A null pattern is ignored, but a pattern without an organization ID throws. Each known
        // filter key is saved as a sub-pattern into the given pattern, and unknown keys are
        // ignored. Filter values are compared with Long.equals, so the special values -2 and -1
        // match only when given as Long.
        if (portfolioPattern == null) {
            return;
        }

        if (portfolioPattern.getOrgId() == null) {
            throw new SecResultException("The workflow portfolio pattern has not orgId set.");
        }

        if (isNotEmpty(filters)) {
            for (KeyValue<?> filterObj : filters) {
                String key = filterObj.getKey();

                switch (key) {
                    case "WorkflowId":
                        WorkflPortfolio workflowPattern = new WorkflPortfolio();

                        // Value -2 selects every non-template workflow of the session organization
                        // through a nested workflow pattern, instead of one workflow ID. Any other
                        // value must be a Long workflow ID.
                        if (filterObj.getValue().equals(-2L)) {
                            Workflow wflPattern1 = new Workflow();
                            wflPattern1.setId(Long.valueOf(1L));

                            Workflow wflPattern2 = new Workflow();
                            wflPattern2.setIsTemplate(Boolean.FALSE);
                            wflPattern2.setName("Workflow");
                            wflPattern2.setOrgId(session.getOrgId());
                            wflPattern2.remove(wflPattern1);

                            workflowPattern.addCondition("workflowId", 12, wflPattern2);
                        } else {
                            workflowPattern.setWorkflowId((Long) filterObj.getValue());
                        }

                        portfolioPattern.save(workflowPattern);
                        break;

                    case "WorkflowName":
                        WorkflPortfolio namePattern = new WorkflPortfolio();
                        // The name filter is lowercased and wrapped in wildcards. Example:
                        // "Contract" becomes "%contract%". The function pattern applied to the
                        // name column uses code 23.
                        namePattern.addWhereFunctionPattern("name", 23);
                        namePattern.addCondition("name", 5, "%" + filterObj.getValue().toString().toLowerCase() + "%");

                        portfolioPattern.save(namePattern);
                        break;

                    case "WorkflPfStatusId":
                        // Value -1 adds no condition. Status 6 is matched against the detailed
                        // status ID, and every other value against the portfolio state.
                        if (!filterObj.getValue().equals(-1L)) {
                            int statusId = ((Long) filterObj.getValue()).intValue();

                            WorkflPortfolio portfolioStartDatePattern = new WorkflPortfolio();
                            if (6 == statusId) {
                                portfolioStartDatePattern.setWorkflPfStatusId(Integer.valueOf(statusId));
                            } else {
                                portfolioStartDatePattern.setPortfolioState(Integer.valueOf(statusId));
                            }

                            portfolioPattern.save(portfolioStartDatePattern);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the new document has fewer pages than the original document, the signature annotations of the original
     * document on the removed pages are deleted. Returns the number of deleted annotations, 0 if no pages have been removed.
     *
     * @param originalDocument Original document.
     * @param alteredDocument  Altered document which replaces the document that has been annotated.
     */
    @Override
    public int compareDocuments(@NotNull WorkflPortfolio portfolio, @NotNull WorkflDocument originalDocument, @NotNull WorkflDocument alteredDocument) throws SecSignerException, SQLException {
        // Returns 0 when the altered document has as many pages or more. Otherwise it deletes the
        // original document's annotations that lie beyond the new page count and returns how many
        // were deleted.
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        Objects.requireNonNull(originalDocument, "Given old document must not be null.");
        Objects.requireNonNull(alteredDocument, "Given new document must not be null.");

        int pageNr = comparePageCounts(originalDocument, alteredDocument);
        if (pageNr == -1) {
            // no page has been removed. Return.
            return 0;
        }

        WorkflowPfDocSigAnnotDao docAnnotDao = new WorkflowPfDocSigAnnotDao(userService, null);
        List<WflPfDocSigAnnot> sigAnnotations = docAnnotDao.findByDocId(originalDocument.getId(), connection);

        return countAnnotationsBeyondPage(sigAnnotations, pageNr);
    }

    /**
     * Delete all annotations whose page lies beyond the given page number.
     *
     * @param annotations List of annotations to be analysed.
     * @param page        Page limit.
     * @return Number of deleted annotations.
     */
    private final int countAnnotationsBeyondPage(@NotNull List<WflPfDocSigAnnot> annotations, int page) throws SecSignerException {
        // The stored page is zero-based, so one is added before comparing. Example: a new page
        // count of 3 deletes an annotation on stored page 3 (page 4), but keeps one on stored page
        // 2. Annotations without a page key are kept. A parse error stops the loop after any
        // deletions already made in it.
        Objects.requireNonNull(annotations, "Given annotations list must not be null.");

        WorkflowPfDocSigAnnotDao docAnnotDao = new WorkflowPfDocSigAnnotDao(userService, null);
        int corruptingAnnots = 0;

        for (WflPfDocSigAnnot annotion : annotations) {
            String sigAnnotion = annotion.getSigAnnotation();
            Map<String, Object> sigAnnotionMap = null;
            try {
                sigAnnotionMap = JsonParser.parse(sigAnnotion).toMap();
            } catch (JsonParseException ex) {
                throw new SecSignerException("Error while parsing sigannotation string: ", ex);
            }

            if (sigAnnotionMap.containsKey("page")) {
                int pageNr = ((Long) sigAnnotionMap.get("page")).intValue();
                pageNr = pageNr + 1;

                if (pageNr > page) {
                    docAnnotDao.deleteById(annotion.getId(), connection);
                    corruptingAnnots++;
                }
            }
        }
        return corruptingAnnots;
    }

    /**
     * Get number of pages of the given old document and this altered document.
     *
     * @param documentOld     Original document.
     * @param alteredDocument Altered document which replaces the document that has been annotated.
     * @return The page count of the new document if the old document has more pages than the new document. -1
     * otherwise.
     */
    private final int comparePageCounts(@NotNull WorkflDocument documentOld, @NotNull WorkflDocument alteredDocument) throws SecSignerException {
        Objects.requireNonNull(documentOld, "Given old document must not be null.");
        Objects.requireNonNull(alteredDocument, "Given new document must not be null.");

        try {
            // The old page count is taken from the signature bytes when they are present and
            // non-empty, otherwise from the plain content, so a signed original is measured as
            // signed.
            PdfDocument signedDoc = new PdfDocument(documentOld.getSignature() != null && documentOld.getSignature().length > 0 ? documentOld.getSignature() : documentOld.getDocumentContent());

            PdfDocument newDoc = new PdfDocument(alteredDocument.getDocumentContent());

            int pageNrOld = signedDoc.getPageCount();

            int pageNrNew = newDoc.getPageCount();
            if (pageNrOld > pageNrNew) {
                return pageNrNew;
            } else {
                return -1;
            }
        } catch (PdfException | ParseException ex) {
            throw new SecSignerException("Error while parsing document: ", ex);
        }
    }

    @Override
    public boolean hasStepForOrg(WorkflPortfolio portfolio, Long userId) throws SQLException, SecSignerException {
        // Checks managers only, directly or through groups, with the result cached for the
        // session.
        return isUserPortfolioManagerOrObserver(portfolio, userId, true, false);
    }

    @Override
    public boolean isOwnedBy(WorkflPortfolio portfolio, Long userId) throws SQLException, SecSignerException {
        // Checks observers only, through the same cached lookup with the flags swapped.
        return isUserPortfolioManagerOrObserver(portfolio, userId, false, true);
    }

    /**
     * Validates that every step has signers and a visible or signable document, and that no signature position is
     * set for an external signer on a document restricted by its document pattern.
     */
    @Override
    public void saveSteps(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents) throws SQLException, SecResultException, SecSignerException {
        // Every step needs at least one signer (404 otherwise) and at least one visible or
        // signable document (409 otherwise). For steps with an external signer of type 3, each
        // document's pattern is checked. Unless the pattern allows both external signing and
        // external access, an annotation for that step and document fails with 409.
        WorkflPortfolio portfolio = findPortfolio(portfolioId);

        Map<Long, WorkflDocPattern> docPatternMap = new HashMap<>();
        WorkflowPfStepSignerDao stepSignerDao = BlFactory.getInstance(WorkflowPfStepSignerDao.class);
        WorkflDocPatternDao docPatternDao = BlFactory.getInstance(WorkflDocPatternDao.class);

        WorkflowPfDocSigAnnotDao annotationDao = BlFactory.getInstance(WorkflowPfDocSigAnnotDao.class);

        for (WorkflPfStep step : steps) {
            List<WflPfStepSigner> signers = stepSignerDao.findByStepAndPortfolio(step.getId(), portfolioId, connection);

            if (signers.isEmpty()) {
                throw new SecResultException("Found no portfolio tep signer in database for workflow portfolio step with ID '" + step.getId() + "'.", HttpURLConnection.HTTP_NOT_FOUND);
            }

            // Check visibility and signability
            List<WorkflDocument> visibleDocuments = (List<WorkflDocument>) PortfolioDownloads.filterDocuments(documents, portfolio, step.getId(), true, false, userService, connection);
            if (isEmpty(visibleDocuments)) {
                throw new SecResultException("Cannot start workflow portfolio. In workflow portfolio step with ID '" + step.getId()
                        + "' with signer '" + WorkflowPfStepSignerDao.joinSignerNames(signers)
                        + "' no document is visible or signable.", HttpURLConnection.HTTP_CONFLICT);
            }

            boolean anyExternalSigner = signers.stream().anyMatch(signer -> signer.getWorkflSignerTypeId().intValue() == 3);
            if (anyExternalSigner && !isEmpty(documents)) {
                for (WorkflDocument newDocument : documents) {
                    Long pattern = newDocument.getWorkflowId();
                    if (pattern == null) {
                        continue;
                    }

                    // Check document pattern definition
                    WorkflDocPattern docPattern = docPatternMap.get(newDocument.getWorkflowId());
                    // Document patterns are looked up once per call and kept in a map keyed by
                    // pattern ID.
                    if (docPattern == null) {
                        docPattern = docPatternDao.getById(newDocument.getWorkflowId(), connection);
                        docPatternMap.put(docPattern.getId(), docPattern);
                    }

                    if (docPattern.getExternDocSign() && docPattern.getExternDocAccess()) {
                        continue;
                    }
                    WflPfDocSigAnnot lookup = new WflPfDocSigAnnot();
                    lookup.setWorkflPfStepId(step.getId());
                    lookup.setWorkflDocumentId(newDocument.getId());

                    long annotationCount = annotationDao.countBo(lookup, connection);
                    if (annotationCount > 0) {
                        throw new SecResultException("Cannot start workflow. Document '" + newDocument.getDocumentName()
                                + "' is restricted by document pattern. But a signature position was set for an external signer '"
                                + WorkflowPfStepSignerDao.joinSignerNames(signers) + "'.", HttpURLConnection.HTTP_CONFLICT);
                    }
                }
            }
        }
    }

    /**
     * Validates that a signer is not assigned to steps of the same action type on the same documents, if the
     * workflow configuration forbids the same signer for that action type.
     */
    @Override
    public void saveStepsForOrg(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents, Long orgId) throws SQLException, SecResultException, SecSignerException {
        // Remembers, per user ID or external signer name, the first step where the signer appears
        // under a same-signer-forbidden action type. Each later appearance is compared with that
        // first step. Equal action types with overlapping changed documents fail with 400. Nothing
        // is checked when the configuration enables no same-signer option.
        WorkflowConf workflowConf = workflowConfigs.getWorkflowConf(orgId);

        if (!anyOptionEnabled(workflowConf)) {
            return;
        }


        WorkflPortfolio portfolio = findPortfolio(portfolioId);

        Map<Long, WorkflPfStep> userIdMap = new HashMap<>();
        Map<String, WorkflPfStep> externalSignerMap = new HashMap<>();
        WflActionOptionDao optionDao = new WflActionOptionDao(userService, null);

        for (WorkflPfStep step : steps) {
            Long stepActionId = stepService.getActionId(step.getWorkflowActionId());

            // Steps whose action type allows repeated signers are skipped, so their signers are
            // not recorded and are never compared.
            if (!isSameSignerForbidden(workflowConf, stepActionId.intValue())) {
                // This action id can be assigned to the same signer
                continue;
            }

            List<WflPfStepSigner> signers = stepService.getStepSignersByIds(step.getId(), portfolioId);
            for (WflPfStepSigner signer : signers) {
                SignerType type = new SignerType(signer.getWorkflSignerTypeId().intValue());

                WorkflPfStep previousStep = null;
                if (signer.getUserIdId() != null) {
                    if (userIdMap.get(signer.getUserIdId()) != null) {
                        previousStep = userIdMap.get(signer.getUserIdId());


                        // A delegate entry on the same step as the recorded one is skipped. A
                        // delegate in a different step is still compared.
                        if (isExactlyTrue(signer.getIsDelegate()) && equalsNullSafe(previousStep.getId(), step.getId())) {
                            continue;
                        }

                    } else {
                        userIdMap.put(signer.getUserIdId(), step);
                    }
                } else if (type.isExternal()) {
                    if (externalSignerMap.get(signer.getSignerName()) != null) {
                        previousStep = externalSignerMap.get(signer.getSignerName());


                        if (isExactlyTrue(signer.getIsDelegate()) && equalsNullSafe(previousStep.getId(), step.getId())) {
                            continue;
                        }

                    } else {
                        externalSignerMap.put(signer.getSignerName(), step);
                    }
                }

                if (previousStep != null) {
                    // obtain action type of previous step
                    Long previousActionId = optionDao.getActionTypeId(previousStep.getWorkflowActionId(), connection);

                    if (stepActionId.equals(previousActionId)) {
                        // the signer already has a step of the same type on the same documents
                        Collection<?> updatedDocuments = stepService.filterDocuments(portfolio, documents, step, previousStep);

                        if (isNotEmpty(updatedDocuments)) {
                            throw new SecResultException("The " + (type.isExternal() ? "external signer" : "user") + " '" + signer.getSignerName() + "'" +
                                    " for action '" + WorkflActionTypeDao.getActionTypeName(stepActionId.intValue()) + "' was assigned as a signer for '" +
                                    WorkflActionTypeDao.getActionTypeName(previousActionId.intValue()) + "' in another step. This is not allowed according the workflow config.", HttpURLConnection.HTTP_BAD_REQUEST);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the documents and steps of the portfolio and validates them for the same signer, after checking that
     * the given step belongs to the portfolio.
     */
    @Override
    public void linkPortfolio(Long portfolioId, Long startStepId, Long orgId) throws SQLException, SecResultException, SecSignerException {
        // Requires the portfolio to have active steps and the start step to be one of them (500
        // otherwise) before running the same-signer validation. The configuration check is
        // repeated inside saveStepsForOrg.
        WorkflowConf workflowConf = workflowConfigs.getWorkflowConf(orgId);

        if (!anyOptionEnabled(workflowConf)) {
            return;
        }

        List<WorkflDocument> documents = BlFactory.getInstance(WorkflDocumentDao.class).findByPortfolio(portfolioId, false, connection);

        WorkflPfStepDao stepDao = BlFactory.getInstance(WorkflPfStepDao.class);

        List<WorkflPfStep> steps = stepDao.findActiveByPortfolioId(portfolioId, connection);
        if (steps.isEmpty()) {
            throw new SecResultException("Cannot check portfolio step list for same signer. The portfolio with ID '" + portfolioId + "' does not have any workflow portfolio steps.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        } else if (steps.stream().noneMatch(step -> step.getId().equals(startStepId))) {
            throw new SecResultException("Cannot check portfolio step list for same signer. The portfolio step with ID '" + startStepId + "' does not belong to the portfolio with ID '" + portfolioId + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        // run steps verification
        saveStepsForOrg(portfolioId, steps, documents, orgId);
    }

    @Override
    public Map<String, Object> getPortfolioSummary(Long portfolioId, Long stepId) throws SQLException, SecResultException, SecSignerException {
        // Without a step ID, the annotations of all active steps are returned grouped by step ID.
        // With a step ID, the annotations of that step are returned keyed by document ID. Both use
        // strings as keys and display maps as values.
        if (stepId == null) {
            return getAllDocumentAnnotations(portfolioId);
        }

        WorkflPortfolio portfolio = findPortfolio(portfolioId);
        WorkflPfStep step = stepService.getStepForSigner(stepId);

        Map<String, Object> data = new LinkedHashMap<>();

        Map<Long, List<WflPfDocSigAnnot>> docAnnotations = stepService.getSignatureAnnotations(portfolio, step);
        if (docAnnotations != null) {
            for (Map.Entry<Long, List<WflPfDocSigAnnot>> entry : docAnnotations.entrySet()) {
                List<Map<String, Object>> entryValue = new ArrayList<>();
                for (WflPfDocSigAnnot annotation : entry.getValue()) {
                    entryValue.add(WorkflowPfDocSigAnnotDao.toDisplayMap(annotation));
                }
                data.put(String.valueOf(entry.getKey()), entryValue);
            }
        }

        return data;
    }

    public Map<String, Object> getAllDocumentAnnotations(Long portfolioId) throws SQLException, SecResultException, SecSignerException {
        // Keeps the access and organization checks of findPortfolio even though only the ID is
        // used below.
        WorkflPortfolio portfolio = findPortfolio(portfolioId);

        List<WorkflPfStep> steps = BlFactory.getInstance(WorkflPfStepDao.class).findActiveByPortfolioId(portfolioId, connection);
        if (steps.isEmpty()) {
            return Collections.emptyMap();
        }


        List<Map<Long, List<WflPfDocSigAnnot>>> data = new ArrayList<>();
        for (WorkflPfStep step : steps) {
            Map<Long, List<WflPfDocSigAnnot>> docAnnotations = stepService.getSignatureAnnotations(portfolio, step);
            data.add(docAnnotations);
        }


        // Flattens the per-document annotation lists of all steps and regroups them by each
        // annotation's own step ID. The grouping map sets the key order, which the LinkedHashMap
        // below keeps.
        Map<Long, List<WflPfDocSigAnnot>> entries = data.stream().flatMap(map -> map.values().stream().flatMap(Collection::stream))
                .collect(Collectors.groupingBy(WflPfDocSigAnnot::getWorkflPfStepId));
        Map<String, Object> annotations = new LinkedHashMap<>();


        if (entries != null) {
            for (Map.Entry<Long, List<WflPfDocSigAnnot>> entry : entries.entrySet()) {
                List<Map<String, Object>> annotationList = new ArrayList<>();
                for (WflPfDocSigAnnot annotation : entry.getValue()) {
                    annotationList.add(WorkflowPfDocSigAnnotDao.toDisplayMap(annotation));
                }

                annotations.put(String.valueOf(entry.getKey()), annotationList);
            }
        }

        return annotations;
    }

    @Override
    public void refreshPortfolios(List<WorkflPortfolio> portfolios) {
        // Fills the same caches loadPortfolio reads. Later findPortfolio calls in this thread, or
        // in the session for bulk sign portfolios, return these instances without reloading them.
        final Cache<Long, WorkflPortfolio> portfolioCache = CacheManager.getInstance().getThreadCache(getClass(), Long.class,
                WorkflPortfolio.class);
        final Cache<Long, WorkflPortfolio> portfolioCache2 = CacheManager.getInstance().getOrCreateNamedCache(getClass(), session.getIdentifier(),
                Long.class, WorkflPortfolio.class);
        for (WorkflPortfolio portfolio : portfolios) {
            portfolioCache.put(portfolio.getId(), portfolio);
            if (portfolio.getBulkSignProcessId() != null) {
                portfolioCache2.put(portfolio.getId(), portfolio);
            }
        }
    }
}
