package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

/**
 * Reusable WorkflowService functions base class
 */
public abstract class WorkflowServiceBase extends RemoteSignatureService {
    
    /**
     * cached workflow protocol configuration
     */
    private WorkflProtConf protocolConf;
    
    /**
     * Is the service method allowed currently?
     * The signature portal licence option is required in addition to the checks of the parent class.
     * @return is this method allowed for the current configuration?
     * @see welroren.secsignersigg.RestRequest#isRequestMethodAllowed()
     */
    @Override
    protected boolean isRequestMethodAllowed() {
        // The licence check runs before the parent checks, so a missing portal option denies every
        // method even when the parent would allow it.
        if (!RequestContext.getInstance().getLicence().isSignaturePortalEnabled()) {
            Logger.logError("No user is allowed to access the Example Signing Suite Signature Portal. Licence option is missing. Inform the administrator.");
            return false;
        }
        
        // Reached only when the portal licence option is present; the parent's own checks still
        // decide the result.
        return super.isRequestMethodAllowed();
    }
    
    /**
     * Ensure a certain access right
     * @param rightId access right ID
     * @param service service context
     * @param connection database connection
     * @throws RestException no right assigned to user
     */
    protected void requireRight(String rightId, RequestContext service, Connection connection) throws RestException {
        // The session's data process rights decide, as for every REST request.
        super.requireRight(rightId, service, connection);
    }
    
    /**
     * Ensure a certain access right, with exceptions
     * @param rightId access right ID
     * @param exceptionRightIds exceptional right IDs which also allow this operation
     * @param service service context
     * @param connection database connection
     * @throws RestException no right assigned to user
     */
    protected void requireRightUnlessListed(String rightId, List<String> exceptionRightIds, RequestContext service, Connection connection) throws RestException {
        // A listed right skips the check entirely, so putting a right into the exception list
        // grants the operation without any assignment. A null list means no exceptions.
        if (exceptionRightIds != null && exceptionRightIds.contains(rightId))
            return;
        
        requireRight(rightId, service, connection);
    }

    /**
     * At least one of the given data access rights is required.
     * @param rightIds array of right IDs
     * @param service service context
     * @param connection database connection
     * @throws RestException error, e.g. if none of the right IDS are assigned
     */
    protected void requireAnyDataRight(String[] rightIds, RequestContext service, Connection connection) throws RestException {
        // Passes if any single right in the array is assigned to the session user.
        if (!session.hasAnyDataProcess(rightIds, service, connection)) {
            // The message lists the rights without their REST package prefixes and as a set, so
            // duplicates collapse and the order is not kept.
            Set<String> allowedRights = Arrays.stream(rightIds)
                    .map(rightId -> StringUtil.removeAnyPrefix(rightId, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."}))
                    .collect(Collectors.toSet());
            // HTTP 403 is used so callers see a permission failure rather than a bad request.
            throw new RestException("User '" + session.getUserDisplayName() + "' has none of the data access rights " + allowedRights, 403);
        }
    }
    
    /**
     * All data access rights are required.
     * @param rightIds array of right IDs
     * @param service service context
     * @param connection database connection
     * @throws RestException one of the data access rights is not assigned
     */
    protected void requireAllDataRights(String[] rightIds, RequestContext service, Connection connection) throws RestException {
        // Every right in the array must be assigned.
        if (!session.hasAllDataProcesses(rightIds, service, connection)) {
            throw new RestException("User '" + session.getUserDisplayName() + "' has not all of the data access rights " + Arrays.toString(rightIds), 403);
        }
    }

    /**
     * Check whether the requested operation is allowed for this user. This method also checks rights 
     * for workflow templates by their specific IDs.
     * @param templateId ID of the checked workflow template
     * @param rightId ID of access right which must be assigned to the user
     * @param considerRightsForTemplates check the workflow templates returned by {@linkplain #getTemplatesByOthers(Long, RequestContext, Connection)}
     * @param considerRightsForOthers check the workflow templates returned by {@linkplain #getTemplatesByRights(Long, RequestContext, Connection)}
     * @param forceConsideringDetailedRights check the templates even if the data access right is assigned
     * @param service service context object
     * @param connection database connection
     * @return is the operation allowed for the user?
     * @throws RestException access check failed, no rights to perform the operation on the resource (HTTP 403)
     */
    protected boolean checkDataAccess(Long templateId, String rightId, 
            boolean considerRightsForTemplates, boolean considerRightsForOthers, boolean forceConsideringDetailedRights,
            RequestContext service, Connection connection) throws RestException {
        
        // The general data right grants access to every template unless the caller forces the
        // per-template checks.
        if (session.hasDataProcess(rightId, service, connection) && !forceConsideringDetailedRights)
            return true;

        List<Workflow> accessTemplates = null;
        // The template checks below are always evaluated for the session user, not for any user
        // named in the request.
        Long userId = getSessionUserIdId();

        try {
            // A database error here is only logged; accessTemplates stays null and the creator
            // check is skipped rather than failing the request.
            accessTemplates = getUserCreatedTemplates(userId, service, connection);
        } catch (SQLException ex3) {
            Logger.logException(ex3);
        }
        
        // Templates created by the user count for both flags, so the creator check is repeated in
        // each branch.
        if (considerRightsForOthers) {
            if (accessTemplates != null && accessTemplates.stream().map(Workflow::getId).collect(Collectors.toSet()).contains(templateId))
                return true;

            List<Workflow> rightsTemplates = null;
            try {
                // Lookup failures are logged and treated as "no templates", so an error can only
                // deny access, never grant it.
                rightsTemplates = getTemplatesByRights(userId, service, connection);
            } catch (RestException | SQLException | ServiceException ex3) {
                Logger.logException(ex3);
            }

            if (rightsTemplates != null && rightsTemplates.stream().map(Workflow::getId).collect(Collectors.toSet()).contains(templateId))
                return true;
        }
        
        // With both flags false only the general right (checked above) can allow access, and the
        // method throws instead.
        if (considerRightsForTemplates) {
            if (accessTemplates != null && accessTemplates.stream().map(Workflow::getId).collect(Collectors.toSet()).contains(templateId))
                return true;

            List<Workflow> otherTemplates = null;
            try {
                otherTemplates = getTemplatesByOthers(userId, service, connection);
            } catch (RestException | SQLException | ServiceException ex3) {
                Logger.logException(ex3);
            }

            if (otherTemplates != null && otherTemplates.stream().map(Workflow::getId).collect(Collectors.toSet()).contains(templateId))
                return true;
        }

        // This method never returns false: it returns true or throws a 403.
        String operation = StringUtil.removeAnyPrefix(rightId, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
        String errorText = "User '" + session.getUserDisplayName() + "' has not the data access right '" + operation + "'";
        throw new RestException(errorText, 403);
    }

    /**
     * Check whether the requested operation is allowed for this user on the given workflow portfolio.
     * @param portfolio workflow portfolio object
     * @param portfolioStepId portfolio step ID
     * @param rightId ID of access right which must be assigned to the user
     * @param considerRightsForTemplates check specific template rights rather than basic rights
     * @param considerRightsForOthers check rights for accessing workflows of other users
     * @param service service context object
     * @param connection database connection
     * @return is the operation allowed for the user?
     * @throws RestException access check failed, no rights to perform the operation on the resource (HTTP 403)
     */
    protected boolean checkPortfolioAccess(WorkflPortfolio portfolio, Long portfolioStepId, String rightId, 
            boolean considerRightsForTemplates, boolean considerRightsForOthers, 
            RequestContext service, Connection connection) throws RestException {
        // Delegates fully to the access checker; the boolean result is passed through unchanged.
        try {
            return service.getAccessChecker().hasDataAccess(portfolio, portfolioStepId, rightId, considerRightsForTemplates, considerRightsForOthers);
        } catch (RestException e) {
            throw e;
        } catch (SecResultException e) {
            throw new RestException(e.getMessage(), e.getCode(), e);
        }
    }

    /**
     * Check whether the requested operation is allowed for this user on the given workflow portfolio
     * unless the operation is listed as an exception.
     * @param portfolio workflow portfolio object
     * @param portfolioStepId portfolio step ID
     * @param operationName ID of access right which must be assigned to the user
     * @param considerRightsForTemplates check specific template rights rather than basic rights
     * @param considerRightsForOthers check rights for accessing workflows of other users
     * @param exceptionRightIds exceptional right IDs which also allow the operation
     * @param service service context object
     * @param connection database connection
     * @return is the operation allowed for the user?
     * @throws RestException access check failed, no rights to perform the operation on the resource (HTTP 403)
     */
    protected boolean checkPortfolioAccessUnlessListed(WorkflPortfolio portfolio, Long portfolioStepId,
            String operationName, boolean considerRightsForTemplates, boolean considerRightsForOthers, List<String> exceptionRightIds, 
            RequestContext service, Connection connection) throws RestException {
        // Check access rights for the operation
        if (exceptionRightIds != null && exceptionRightIds.contains(operationName)) {
            // A listed operation name allows access without any portfolio check.
            return true;
        } 
        
        // Reached only when the operation is not listed in the exceptions.
        return checkPortfolioAccess(portfolio, portfolioStepId, operationName, considerRightsForTemplates, considerRightsForOthers, service, connection);
    }

    /**
     * Get a list of visible document IDs depending on the requested operation.
     * @param portfolio workflow portfolio object
     * @param portfolioStepId portfolio step ID (optional)
     * @param documentIds list of requested workflow document IDs
     * @param requestedOperation ID of the requested operation
     * @param considerTemplateRights if the operation is defined per workflow template then this flag should be true, else it must be false
     * @param considerOtherRights check rights for accessing workflows of other users
     * @param service service context
     * @param connection database connection
     * @return list of visible document IDs within the given portfolio
     * @throws SQLException DB error
     * @throws RestException no document is visible to the portal user
     * @throws ServiceException error finding workflow documents
     */
    protected List<Long> getVisibleDocumentIds(WorkflPortfolio portfolio, Long portfolioStepId, List<Long> documentIds, String requestedOperation,
            boolean considerTemplateRights, boolean considerOtherRights, 
            RequestContext service, Connection connection) throws SQLException, RestException, ServiceException {
        // First check whether access is explicitly allowed for all documents
        checkPortfolioAccess(portfolio, portfolioStepId, requestedOperation, considerTemplateRights, considerOtherRights, service, connection);
        if (session.hasDataProcess(requestedOperation, service, connection))
            return documentIds;

        // All documents of an unstarted workflow are visible if the user may list unstarted workflows
        if (WorkflPortfolioJob.isNewState(portfolio) && checkPortfolioAccess(portfolio, portfolioStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", considerTemplateRights, considerOtherRights, service, connection))
            return documentIds;
        // If user is portfolio owner or portfolio member then allow access
        if (portfolioStepId == null && (isPortfolioOwner(portfolio, getSessionUserIdId())
                || isPortfolioMember(portfolio, getSessionUserIdId(), service, connection)))
            return documentIds;

        // Without a step ID there is no step to filter documents by, so a user who is neither
        // owner nor member is refused here.
        if (portfolioStepId == null)
            throw new RestException("User '" + session.getUserDisplayName() + "' has not the data access right '" 
                    + StringUtil.removeAnyPrefix(requestedOperation, new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."}) + "' (portfolioid="+BaseDao.idOf(portfolio)+", workflow portfoliostepid="+portfolioStepId+")", 403);
        
        // Filtering is per step; the false argument is passed for the rights of other users even
        // when considerOtherRights was true.
        List<Long> visibleDocumentIds = PortfolioDownloads.filterDocumentIds(portfolio, portfolioStepId, documentIds,
                considerTemplateRights, false, session, service, connection);

        // An empty result is an error, so callers never receive an empty list from this method.
        if (visibleDocumentIds.isEmpty())
            throw new RestException("None of the workflow documents with IDs '" + documentIds + "' is visible or accessible.", 403);

        // Holds only IDs from the requested list that are visible in the given step.
        return visibleDocumentIds;
    }
    
    /**
     * Every workflow service reports the dashboard path as its portal key; the workflow
     * services override it.
     */
    public String getPortalKey(RequestContext service, Connection connection) {
        // The service and connection parameters are not used.
        return Dashboard.dashboardPath;
    }

    /**
     * Get the workflow defaults configuration for the current organization.<br/>
     * The configuration settings are also copied into the given map, see {@linkplain WorkflowConf#getSettings()}.
     * Additionally these settings are copied:
     *  <ul>
     *  <li><b>sealexists</b>: {@code true} if a seal is defined, else {@code false}</li>
     *  </ul>
     * @param config the workflow conf settings are copied to this map. Set to {@code null} to ignore
     * @param service service context
     * @param connection database connection
     * @return database workflow configuration
     * @throws SQLException database error
     * @throws ServiceException error reading the configuration
     * @throws RestException error
     */
    protected WorkflowConf loadWorkflowConf(Map<String, Object> config, RequestContext service, Connection connection) throws ServiceException, SQLException, RestException {
        // The configuration is always that of the current organization.
        WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), service, connection);
        
        if (config != null) {
            // Order matters: the settings map is added after the converted object, so a settings
            // key with the same name wins.
            config.putAll(BaseDao.getBoAsMap(workflowConf));
            config.putAll(workflowConf.getSettings());
            // sealexists is true when either a signature time stamp or a signature expiry is set.
            config.put("sealexists", workflowConf.getSignatureTimeStamp() != null || workflowConf.getSignatureExpiry() != null);
        }

        return workflowConf;
    }
    
    /**
     * Get the ID of the context selected by ID or name
     * @param service service context
     * @param connection database connection
     * @return contextId
     * @throws SQLException database error
     * @throws ServiceException error reading workflow context
     */
    protected Long getContextId(RequestContext service, Connection connection) throws SQLException, ServiceException {
        // The numeric ID takes precedence; the name is only read when no ID is given.
        Long contextId = getParamLong("contextid", "contextId");
        
        if (contextId != null)
            return contextId;
        
        String contextName = getFirstParamValue(new String[]{"contextname"});
        // An empty name or an unknown name both yield null rather than an error.
        if (StringUtil.isNotEmpty(contextName)) {
            WorkflowContext context = lookup(() -> new WorkflowContextService(service, getIdentityProvider()).findContextByName(contextName, getSessionOrgId(), connection));
            if (context != null)
                return context.getId();
        }

        // Callers must handle a null ID when neither parameter resolves.
        return null;
    }
    
    /**
     * Get the ID of the preset selected by ID or name
     * @param service service context
     * @param connection database connection
     * @return presetId
     * @throws SQLException database error
     * @throws ServiceException error reading workflow preset
     */
    protected Long getPresetId(RequestContext service, Connection connection) throws SQLException, ServiceException {
        // The numeric ID takes precedence over the preset name.
        Long presetId = getParamLong("presetid", "presetId");
        
        if (presetId != null)
            return presetId;
        
        String presetName = getFirstParamValue(new String[]{"presetname"});
        // An empty or unknown preset name yields null.
        if (StringUtil.isNotEmpty(presetName)) {
            WorkflowPreset preset = findPresetByName(presetName, service, connection);
            if (preset != null)
                return preset.getId();
        }

        return null;
    }
    
    /**
     * Find a workflow preset by name or ID.
     * The preset needs to belong to the current organization.
     * @param name workflow preset name or ID
     * @param service service context
     * @param connection database connection
     * @return database object
     * @throws SQLException database error
     * @throws ServiceException error finding preset
     */
    protected WorkflowPreset findPresetByName(String name, RequestContext service, Connection connection) throws SQLException, ServiceException {
        // A name consisting only of digits is taken as an ID, so a preset whose name is an integer
        // cannot be found by name.
        if (StringUtil.isInteger(name))
            return findPresetById(Long.valueOf(name), service, connection);

        WorkflowPresetService workflowPresetService = BlFactory.getInstance(WorkflowPresetService.class);
        // The search is limited to the current organization.
        return lookup(() -> workflowPresetService.findPresetByName(name, getSessionOrgId(), connection));
    }
    
    /**
     * Find the workflow preset with the given ID.
     * The preset needs to belong to the current organization.
     * @param presetId preset ID
     * @param service service context
     * @param connection database connection
     * @return workflow preset or {@code null}
     * @throws ServiceException error finding preset
     * @throws SQLException database error
     */
    protected WorkflowPreset findPresetById(Long presetId, RequestContext service, Connection connection) throws ServiceException, SQLException {
        WorkflowPresetService workflowPresetService = BlFactory.getInstance(WorkflowPresetService.class);
        // An ID from another organization is looked up only within the current organization.
        return lookup(() -> workflowPresetService.findPresetById(presetId, getSessionOrgId(), connection));
    }

    /**
     * Get the protocol configuration. The {@linkplain #protocolConf cached workflow protocol configuration} is used
     * if it belongs to the requested organization.
     * @param orgId organization ID
     * @param service service context
     * @param connection database connection
     * @return workflow protocol configuration
     * @throws ServiceException error getting workflow protocol configuration
     * @throws SQLException database error
     */
    protected WorkflProtConf getProtocolConf(Long orgId, RequestContext service, Connection connection) throws ServiceException, SQLException {
        // A null organization ID falls back to the session organization or the default.
        if (orgId == null)
            orgId = getOrgIdOrDefault();
        
        // The cache holds one organization at a time; asking for another organization discards and
        // reloads it.
        if (protocolConf != null && !orgId.equals(protocolConf.getOrgId())) {
            protocolConf = null;
        }

        if (protocolConf == null) {
            Logger.logTrace("Getting workflow protocol config for org ID '"+orgId+"'.");
            WorkflProtConfService workflowProtocolService = BlFactory.getInstance(WorkflProtConfService.class);
            // The loaded value is cached in this instance even when it is null, and a null result
            // is reloaded on the next call.
            final Long protocolOrgId = orgId;
            protocolConf = lookup(() -> workflowProtocolService.findProtConf(protocolOrgId, connection));
        } else {
            Logger.logTrace("Workflow protocol config for org ID '"+orgId+"' already set.");
        } // endif
        
        // Callers share the cached object, so changes to it are seen by later calls on this
        // instance.
        return protocolConf;
    }

    /**
     * Get a workflow or workflow template by ID and check that it belongs to the current organization
     * @param workflowId workflow ID
     * @param service service context
     * @param connection database connection
     * @return workflow
     * @throws SQLException database error
     * @throws RestException error, e.g. invalid workflow ID
     */
    protected Workflow getWorkflow(Long workflowId, RequestContext service, Connection connection) throws SQLException, RestException {
        // Check workflow ID
        if (workflowId == null)
            throw new RestException("Cannot get workflow. Workflow ID is null.", 400);
        
        // The cache is per thread and per service class, so repeated lookups within one request
        // avoid the database.
        Cache requestCache = CacheManager.getInstance().getThreadCache(this.getClass(), Long.class, Workflow.class);
        // Only workflows that passed the organization check are ever cached, so a cache hit needs
        // no second check.
        if (requestCache.get(workflowId) != null)
            return (Workflow) requestCache.get(workflowId);
        
        // Read the workflow from the database
        WorkflowService workflowService = BlFactory.getInstance(WorkflowService.class);
        
        Workflow workflow;
        try {
            workflow = workflowService.findById(workflowId, connection);
        } catch (SecSignerException ex) {
            // A service error is reported as "not found", with the original exception kept as
            // cause.
            throw notFound("workflow/workflow template", workflowId, ex);
        } // endtry
        
        if (workflow == null)
            throw notFound("workflow/workflow template", (Object) workflowId);
        // Check whether workflow belongs to the same organization as the user
        if (!SoapUtils.equalsNullSafe(workflow.getOrgId(), getSessionOrgId()))
            // It is not allowed to e.g. change another organization's workflow
            throw new RestException("Cannot get workflow template with ID '" + workflowId + ".", 403);
        
        // Cached after the organization check so a foreign workflow is never returned from the
        // cache.
        requestCache.put(workflowId, workflow);
        return workflow;
    }
    
    /**
     * Get the portfolio data from the database
     * @param portfolioId portfolio ID
     * @param service service context
     * @param connection database connection
     * @return portfolio from database
     * @throws SQLException database error
     * @throws RestException error
     */
    protected WorkflPortfolio getPortfolio(Long portfolioId, RequestContext service, Connection connection) throws SQLException, RestException {
        // No organization or null checks are done here; the portfolio service decides.
        try {
            return service.getPortfolioService().findPortfolio(portfolioId);
        } catch (RestException e) {
            throw e;
        } catch (SecResultException e) {
            throw new RestException(e.getMessage(), e.getCode(), e);
        }
    }
    
    /**
     * Get the portfolio data from the database, database errors are thrown as service exception
     * @param portfolioId portfolio ID
     * @param service service context
     * @param connection database connection
     * @return portfolio from database
     * @throws RestException error
     * @throws ServiceException Service error
     */
    protected WorkflPortfolio getPortfolioOrFail(Long portfolioId, RequestContext service, Connection connection) throws RestException, ServiceException {
        // Turns a database error into a ServiceException for callers that do not declare
        // SQLException.
        try {
            return getPortfolio(portfolioId, service, connection);
        } catch (SQLException e) {
        	Logger.logException(e);
            // The message says workflowId but carries the portfolio ID.
            throw new ServiceException("Error while fetching Workflow for workflowId " + portfolioId + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Get the portfolio data from the database
     * @param portfolioId portfolio ID
     * @param fetchDocs should all documents and their templates also be fetched?
     * @param service service context
     * @param connection database connection
     * @return portfolio from database
     * @throws SQLException database error
     * @throws RestException error
     */
    protected WorkflPortfolio getPortfolioWithFlag(Long portfolioId, boolean fetchDocs, RequestContext service, Connection connection) throws SQLException, RestException {
        // fetchDocs makes the service also load the documents and their templates.
        try {
            return service.getPortfolioService().loadPortfolio(portfolioId, fetchDocs);
        } catch (RestException e) {
            throw e;
        } catch (SecResultException e) {
            throw new RestException(e.getMessage(), e.getCode(), e);
        }
    }
    
    /**
     * Get workflow step from database
     * @param workflowStepId workflow step ID
     * @param service service context
     * @param connection database connection
     * @return workflow step
     * @throws SQLException database error
     * @throws RestException error
     */
    protected WorkflowStep getWorkflowStep(Long workflowStepId, RequestContext service, Connection connection) throws SQLException, RestException {
        // A null ID is a client error (HTTP 400) rather than a not-found error.
        if (workflowStepId == null)
            throw new RestException("Cannot get workflow step. Workflow Step ID is null.", 400);
        
        // Per-thread cache keyed by step ID, separate from the workflow cache.
        Cache requestCache = CacheManager.getInstance().getThreadCache(this.getClass(), Long.class, WorkflowStep.class);
        if (requestCache.get(workflowStepId) != null)
            return (WorkflowStep) requestCache.get(workflowStepId);
        
        // Workflow template workflow step
        WorkflowStepDao dao = new WorkflowStepDao(service, getIdentityProvider());
        
        WorkflowStep workflowStep;
        try {
            // Unlike getWorkflow, no organization check is applied to the step.
            workflowStep = dao.getById(workflowStepId, connection);
        } catch (ServiceException ex) {
            throw notFound("workflow step", workflowStepId, ex);
        }
        
        if (workflowStep == null) {
            throw notFound("workflow step", (Object) workflowStepId);
        }

        // Only found steps are cached; a missing step is looked up again next time.
        requestCache.put(workflowStepId, workflowStep);
        return workflowStep;
    }
    
    /**
     * Get portfolio step data from the database
     * @param portfolioStepId portfolio step ID
     * @param service service context
     * @param connection database connection
     * @return portfolio step
     * @throws SQLException database error
     * @throws RestException error
     */
    protected WorkflPfStep getPortfolioStep(Long portfolioStepId, RequestContext service, Connection connection) throws SQLException, RestException {
        try {
            return new WorkflPfStepDao(service, getIdentityProvider()).findById(portfolioStepId, connection);
        } catch (SecSignerException e) {
            throw new RestException(e.getMessage(), e.getStatus(), e);
        }
    }
    
    /**
     * Get portfolio step from the database
     * @param portfolioStepId portfolio step ID
     * @param fetchPortfolio {@code true} if deeper levels and visible documents are fetched as well
     * @param service service context
     * @param connection database connection
     * @return portfolio step
     * @throws SQLException database error
     * @throws RestException error
     */
    protected WorkflPfStep getPortfolioStepWithFlag(Long portfolioStepId, boolean fetchPortfolio, RequestContext service, Connection connection) throws SQLException, RestException {
        try {
            // The step row is read by its ID, as in getPortfolioStep.
            return new WorkflPfStepDao(service, getIdentityProvider()).findById(portfolioStepId, connection);
        } catch (SecSignerException e) {
            throw new RestException(e.getMessage(), e.getStatus(), e);
        }
    }

    /**
     * Get document access permission entry for a given workflow template document.
     * @param templateDocumentId workflow template document ID
     * @param service service context
     * @param connection database connection
     * @return workflow document access entry or {@code null}
     * @throws RestException error
     * @throws SQLException database error
     */
    protected WorkflDocAccess getDocAccessEntry(Long templateDocumentId, RequestContext service, Connection connection) throws RestException, SQLException {
        // A null ID is rejected with 400 before any database access.
        if (templateDocumentId == null)
            throw new RestException("Cannot get workflow template document access entry. The workflow template document ID is null.", 400);

        WorkflDocAccessDao dao = new WorkflDocAccessDao(service, getIdentityProvider());

        WorkflDocAccess accessPattern = new WorkflDocAccess();
        accessPattern.setWorkflDocTmplId(templateDocumentId);
        
        // The lookup is by example, so only the template document ID is used as filter.
        List<WorkflDocAccess> foundPatterns = dao.findByExample(accessPattern, connection);
        // No entry means no specific access rule and yields null instead of an error.
        if (foundPatterns.isEmpty()) {
            return null;
        } else if (foundPatterns.size() != 1) {
            // More than one entry breaks the one-per-template rule and is reported as a server
            // error (HTTP 500).
            throw new RestException("Found " + foundPatterns.size()+ " workflow template doc access entries for ID. Must be exactly 1! (workflDocTmpltId="+templateDocumentId+")", 500);
        } else {
            return foundPatterns.get(0);
        }
    }
    
    /**
     * Get the status of all workflow action types
     * @param service service context
     * @param connection database connection
     * @return action type information by action type ID
     * @throws SQLException database error
     */
    protected Map<Integer, Object> getActionTypeStatus(RequestContext service, Connection connection) throws SQLException {
        // A linked map keeps the order in which the action types were returned.
        Map<Integer, Object> actionTypeMap = new LinkedHashMap<>();
        DateUtil2 licence = service.getLicence();
        
        List<WorkflActionType> actionTypes = BlFactory.getInstance(WorkflActionTypeDao.class).readAllBos(connection);
        // A null list gives an empty map, not an error.
        if (actionTypes == null)
            return actionTypeMap;
        
        String language = getLanguage();

        // Each type gets "enabled" (allowed by licence or configuration) and "available" (usable
        // now); both default to false.
        for (WorkflActionType actionType : actionTypes) {
            Map<String, Object> typeMap = BaseDao.getBoAsMap(actionType);
            // The map key is this business ID, not the database row ID.
            int actionTypeId = actionType.getActionTypeId(); // business ID

            boolean isAvailable = false;
            boolean isEnabled = false;
            
            switch (actionTypeId) {
            case 1:
            case 2:
            case 21:
            case 26:
                isEnabled = isAvailable = true;
                break;
                
            case 3:
                isEnabled = isAvailable = true;
                break;

            case 4:
                isEnabled = isAvailable = true;
                break;

            case 5:
                isAvailable = isEnabled = true;
                break;

                // Cloud signatures
            case 8:
            case 9:
            case 17:
            case 18:
                // Without the signature service licence the type stays unavailable and no provider
                // lookup is made.
                isEnabled = licence.isSignatureServiceEnabled();
                if (isEnabled)
                    try {
                        RemoteSigProvManager cloudProviderService = BlFactory.getInstance(RemoteSigProvManager.class);
                        // Available only when the current organization has at least one provider
                        // of exactly this type.
                        isAvailable = cloudProviderService.countByType(actionTypeId, getSessionOrgId(), connection) > 0;
                    } catch (Exception ex) {
                        // A lookup error is logged and leaves the type enabled but unavailable.
                        Logger.logException(ex);
                    }
                break;

            case 19:
                isEnabled = true;
                // Always enabled, but available only when a time stamp server URL is configured.
                isAvailable = service.getSettings().getOversigTimeStampServerUrl() != null;
                break;

            case 20:
                isEnabled = isAvailable = licence.isSealingEnabled();
                break;
                
            case 22:
                isEnabled = isAvailable = licence.isRemoteSignatureEnabled();
                break;
            case 23:
                isEnabled = isAvailable = licence.isQualifiedSignatureEnabled();
                break;
                
            case 24:
                isEnabled = true;
                isAvailable = true;
                break;
            case 25:
                isEnabled = true;
                isAvailable = true;
                break;
            default:
                // Unknown IDs stay in the result with both flags false.
                Logger.logTrace("Unknown WorkflActionType found: " + actionTypeId);
                break;
            } // endswitch
            
            // Put the information into map
            typeMap.put("enabled", isEnabled);
            typeMap.put("available", isAvailable);
            // The display name is localized per request language and organization.
            typeMap.put("wflactiontypename", SignatureMessages.getSignatureTypeMessage(actionTypeId, language, getSessionOrgId()));

            // A duplicate action type ID overwrites the earlier entry.
            actionTypeMap.put(actionType.getActionTypeId(), typeMap);
        } // endfor
        
        return actionTypeMap;
    }

    /**
     * Get {@linkplain WorkflDocTmplt workflow template document} from database by templateId
     * @param templateId template document ID
     * @param fetchTemplates should the document templates also or only the document be fetched
     * @param service service context
     * @param connection database connection
     * @return workflow document template
     * @throws SQLException database error
     * @throws ServiceException error reading the template document
     * @throws RestException template document not found
     */
    protected WorkflDocTmplt getDocTemplate(Long templateId, boolean fetchTemplates, RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        WorkflDocTmpltDao workflDocTmpltService = BlFactory.getInstance(WorkflDocTmpltDao.class);

        // fetchTemplates decides whether the related document templates are loaded as well.
        WorkflDocTmplt workflDocTmplt = lookup(() -> workflDocTmpltService.getTemplate(templateId, fetchTemplates, connection));

        // Validate the document
        if (workflDocTmplt == null) {
            // A missing template document becomes a not-found error rather than a null result.
            throw notFound("workflow template document", (Object) templateId);
        }
        return workflDocTmplt;
    }
    
    /**
     * Get a workflow document by ID.
     * @param id workflow document ID
     * @param fetchSignatures should signatures also be fetched?
     * @param service service context
     * @param connection database connection
     * @return workflow document
     * @throws SQLException database error
     * @throws ServiceException error reading the document
     * @throws RestException document not found
     */
    protected WorkflDocument getDocument(Long id, boolean fetchSignatures, RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        WorkflDocumentDao workflDocumentService = new WorkflDocumentDao(service, getIdentityProvider());
        
        // Signatures are loaded only when fetchSignatures is true.
        WorkflDocument workflDocument = lookup(() -> workflDocumentService.findDocument(id, fetchSignatures, connection));
        // Never returns null; a missing document is thrown as not found.
        if (workflDocument == null)
            throw notFound("workflow document", (Object) id);
        
        return workflDocument;
    }

    /**
     * Check whether the given user is the portfolio owner
     * @param portfolio workflow portfolio
     * @param userId user ID
     * @return is the user the portfolio owner?
     */
    protected boolean isPortfolioOwner(WorkflPortfolio portfolio, Long userId) {
        // The user is owner if matching either the effective user or the owner user; null
        // arguments always give false.
        if (portfolio != null && userId != null)
            return SoapUtils.equalsNullSafe((Object) userId, (Object) portfolio.getEffectiveUserId())
                    || SoapUtils.equalsNullSafe((Object) userId, (Object) portfolio.getCreatedBy());
        else
            return false;
    }
    
    /**
     * Is the user a participant in one of the portfolio steps?
     * @param portfolio workflow portfolio
     * @param userId user ID
     * @param service service context
     * @param connection database connection
     * @return is the user signer in one of the portfolio steps?
     * @throws SQLException database error
     * @throws ServiceException error evaluating additional conditions
     * @throws RestException error
     */
    protected boolean isPortfolioMember(WorkflPortfolio portfolio, Long userId, RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        // Membership is decided by the portfolio service of the context: the user manages the
        // portfolio, directly or through a group.
        return lookup(() -> service.getPortfolioService().hasStepForOrg(portfolio, userId));
    }
    
    /**
     * Test whether the workflow portfolio is visible for the user.
     * @param portfolio workflow portfolio
     * @param userId user ID
     * @param service service/resource context 
     * @param connection database connection
     * @return is the portfolio visible for the user?
     * @throws SQLException SQL error
     * @throws ServiceException error
     * @throws RestException error
     */
    protected boolean isPortfolioVisible(WorkflPortfolio portfolio, Long userId, RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        // Visibility is decided by the portfolio service of the context: the user observes the
        // portfolio, directly or through a group.
        return lookup(() -> service.getPortfolioService().isOwnedBy(portfolio, userId));
    }

    /**
     * Test whether the portfolio step is accessible for the user.
     * @param portfolio portfolio data
     * @param userId user ID
     * @param portfolioStep portfolio step
     * @param service service/resource context 
     * @param connection database connection
     * @return should the step be accessible?
     * @throws SQLException SQL error
     * @throws ServiceException error
     * @throws RestException error
     */
    protected boolean isStepAccessible(WorkflPortfolio portfolio, Long userId, WorkflPfStep portfolioStep,
            RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        // Step accessibility is decided by the portfolio service of the context: the user is a
        // signer of the step.
        return lookup(() -> service.getPortfolioService().isStepPending(portfolio, userId, portfolioStep));
    }

    /**
     * Find the workflow portfolio step signer of the current user for a given portfolio and step.
     * A matching delegate signer is preferred, otherwise the last matching signer is returned.
     * @param portfolio portfolio object
     * @param step portfolio step object
     * @param defaultPortfolioStep use first signer if current user has no signer object in this step?
     * @param service service context
     * @param connection database connection
     * @return workflow portfolio step signer
     * @throws RestException error, e.g. no step found for given user
     * @throws ServiceException error reading step signer object
     * @throws SQLException database error
     */
    protected WflPfStepSigner findSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean defaultPortfolioStep,
            RequestContext service, Connection connection) throws RestException, ServiceException, SQLException {
        // Get the signers from the database
        WorkflowPfStepSignerDao dao = new WorkflowPfStepSignerDao(service, getIdentityProvider());
        // All signers of the step in this portfolio; an empty list is a 404 below.
        List<WflPfStepSigner> stepSigners = lookup(() -> dao.findByStepAndPortfolio(step.getId(), portfolio.getId(), connection));

        if (stepSigners.isEmpty()) {
            throw new RestException("Found no signer in database for workflow portfolio step with ID '" + step.getId()
                    + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);
        }
        
        // Find the correct signer object: flat org signer or to a signer in a user group
        WflPfStepSigner signer = null;
        // External session with email address
        if (session instanceof ExternalSession) {
            // External sessions are matched by email address, ignoring case, and only against
            // external signer types.
            String emailAddress = ((ExternalSession) session).getEmailAddress();
            for (WflPfStepSigner stepSigner : stepSigners) {
                if (new SignerType(stepSigner).isExternal()
                        && stepSigner.getEmailAddress() != null) {
                    if (stepSigner.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                        // A later match replaces an earlier one, so without a delegate the last
                        // matching signer wins.
                        signer = stepSigner;

                        // A delegate is taken at once and ends the search.
                        if (stepSigner.getIsDelegate())
                            break; // break loop instead of continue if this is the delegate user
                    } else {
                        Logger.logWarning("Found external signer in workflow step with ID '"+step.getId()+"' but it does not match the email address from external session '"+emailAddress+"'.");
                    } // endif
                }
            }
        } else {
            // Check for organizational signer
            Long userId = getSessionUserIdId();
            // Group IDs are loaded lazily, at most once, and only if a signer refers to a user
            // group.
            Set<Long> userGroupIds = null;

            for (WflPfStepSigner stepSigner : stepSigners) {
                // Check whether the user or his user group is the relevant signer in this step
                if (stepSigner.getUserIdId() != null && stepSigner.getUserIdId().equals(userId)) {
                    // The user is the signer
                    signer = stepSigner;
                    // A direct delegate match ends the search; a plain match may still be
                    // replaced.
                    if (stepSigner.getIsDelegate())
                        break;
                } else if (stepSigner.getUserGroupId() != null) { // Check whether one of the signer user group is assigned to the user
                    if (userGroupIds == null) {
                        UserGroupDao userService = new UserGroupDao(service, getIdentityProvider());
                        userGroupIds = lookup(() -> userService.findIdsByUserId(userId, connection));
                    } // endif

                    if (userGroupIds.contains(stepSigner.getUserGroupId())) {
                        signer = stepSigner;
                        if (stepSigner.getIsDelegate())
                            break;
                    }
                } else if (stepSigner.getGenericUserGroupId() != null) { // Signer is an LDAP group or an Azure AD group

                    // Get groups of type LDAP and Azure AD that belongs to the user
                    List<DirectoryUserGroup> groups = lookup(() -> DirectoryServiceManager.create(session, getSessionOrgId())
                            .enableServicesOfType(DirectoryServiceType.LDAP, 14)
                            .enableServiceType(DirectoryServiceType.AZUREAD)
                            .getGroupsForUserId(userId, connection, false));

                    if (!CollectionUtils.isEmpty((Collection<?>) groups)) {
                        Long genericGroupId = stepSigner.getGenericUserGroupId();
                        // Groups without a reference ID are ignored for the comparison.
                        boolean isSameGroup = groups.stream()
                                .map(DirectoryUserGroup::getReferenceId)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .anyMatch(genericGroupId::equals);

                        if (isSameGroup) {
                            signer = stepSigner;
                            if (stepSigner.getIsDelegate())
                                break;
                        }
                    }
                }
            } // endfor
        } // endif
        
        if (signer == null) {
            // With the default flag the first signer in the list is used for users who are not
            // signers.
            if (defaultPortfolioStep)
                return stepSigners.get(0);
            else {
                String user;
                if (session instanceof ExternalSession) {
                    user = ((ExternalSession) session).getEmailAddress();
                } else {
                    // The user name is only fetched to build the error message.
                    UserId sessionUser = lookup(() -> new UserIdService(service, getIdentityProvider()).findUserId(getSessionUserIdId(), connection));
                    user = sessionUser != null ? sessionUser.getName() : String.valueOf(getSessionUserIdId());
                } // endif
                
                // A 404 tells the caller that the user has no signer entry in this step.
                throw new RestException("Found no signer workflow step with ID '" + step.getId()
                + "' in portfolio with ID '" + portfolio.getId() + "' for user '" + user + "'. The user is not a signer of the step in this portfolio.", 404);
            } // endif
        } else {
            return signer;
        } // endif
    }

    /**
     * Get the workflow portfolio step signers.
     * @param portfolioStep portfolio step object
     * @param userId user ID aka portfolio session user ID
     * @param service service context
     * @param connection database connection
     * @return workflow portfolio step signers
     * @throws SQLException database error
     * @throws ServiceException error reading step signer object
     * @throws RestException error
     */
    protected List<WflPfStepSigner> getStepSigners(WorkflPfStep portfolioStep, Long userId, RequestContext service, Connection connection) throws ServiceException, SQLException, RestException {
        // Signer lookup is delegated to the portfolio step service.
        return service.getStepService().getStepSigners(portfolioStep, userId);
    }
    
    /**
     * Get the workflow portfolio step signer or null if the given user is not a signer of the given step
     * @param portfolio responsible portfolio object
     * @param portfolioStep portfolio step object
     * @param userId user ID aka portfolio session user ID
     * @param service service context
     * @param connection database connection
     * @return workflow portfolio step signer or null
     * @throws SQLException database error
     * @throws ServiceException error reading step signer object
     * @throws RestException error
     */
    protected WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep portfolioStep, Long userId, RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        // Returns null instead of throwing when the user is not a signer of the step.
        return service.getStepService().getStepSigner(portfolio, portfolioStep, userId);
    }

    /**
     * Get the signer groups for the given SecSignID object.
     * @param secSignId SecSignID object
     * @param userSession the internal user session object
     * @param userId user ID
     * @param service service context
     * @param factory DAO configuration object
     * @param connection database connection
     * @return list of user groups
     * @throws RestException error
     */
    public static List<? extends DirectoryUserGroup> getSignerGroups(SecSignID secSignId, ServerSession userSession, Long userId, RequestContext service, DaoConfig factory, Connection connection) throws RestException {
        // Only the SecSignID and user ID are passed on; the session, factory and connection
        // arguments are not used.
        return service.getGroupService().getUserGroups(secSignId, userId);
    }
    
    /**
     * Find the external user group with the name
     * @param name group name
     * @param service service context
     * @param connection database connection
     * @return first matching external user group or {@code null}
     * @throws ServiceException error finding the groups
     */
    protected DirectoryUserGroup findExternalUserGroup(String name, RequestContext service, Connection connection) throws ServiceException {
        // Only LDAP and Azure AD group services are searched.
        List<DirectoryUserGroup> externalUserGroups;
        try {
            externalUserGroups = DirectoryServiceManager.create(session, getSessionOrgId())
                .enableServicesOfType(DirectoryServiceType.LDAP, 14)
                .enableServiceType(DirectoryServiceType.AZUREAD)
                .findGroupsByName(name, connection, false);
        } catch (ServiceException e) {
            throw e;
        } catch (SecSignerException e) {
            throw new ServiceException("Cannot search the external user group '" + name + "': " + e.getMessage(), e);
        }

        if (CollectionUtils.isNotEmpty((Collection<?>) externalUserGroups)) {
            // With several matches the first is used and only a warning is logged.
            if (externalUserGroups.size() > 1)
                Logger.logWarning("Found more than one matching external user group for name '"+name+"'");

            return externalUserGroups.get(0);
        }

        // No match gives null, not an error.
        return null;
    }

    /**
     * Get those templates which have rights defined for the user's SecSignID or for one of his user groups
     * @param userId user ID
     * @param service service context
     * @param connection database connection
     * @return list of workflow templates
     * @throws RestException error getting user object
     * @throws SQLException database error
     * @throws ServiceException error
     */
    protected List<Workflow> getTemplatesByRights(Long userId, RequestContext service, Connection connection) throws RestException, SQLException, ServiceException {
        SecSignID secSignId = resultLookup(() -> getSecSignId(userId, service, connection));

        // Limited to the current organization.
        return resultLookup(() -> WorkflowTemplateService.getAccessWorkflows(secSignId, session, getSessionOrgId(), service, getIdentityProvider(), connection));
    }

    /**
     * Get those templates of the {@link #getSessionOrgId() current organization} which have been created by the given user and are not deleted.
     * The result is cached in the session.
     * @param userId user ID
     * @param service service context
     * @param connection database connection
     * @return list of workflow templates
     * @throws RestException internal error
     * @throws SQLException database error
     */
    protected List<Workflow> getUserCreatedTemplates(Long userId, RequestContext service, Connection connection) throws RestException, SQLException {
        // The same key is used for every call, so the cache entry is per user only.
        String key = "UserCreated";
        // In session cache?
        Optional<List<Workflow>> accessTemplates = session.getTemplatesForUser(userId, key);
        // A cached list is returned as is, even if templates were created in the meantime.
        if (accessTemplates.isPresent()) {
            Logger.logTrace("Found workflow templates created by user "+userId+" in session cache.");
            return accessTemplates.get();
        }

        UserId user;
        try {
            user = new UserIdService(service, getIdentityProvider()).findUserId(userId, connection);
        } catch (SecSignerException e) {
            throw new RestException("Cannot read the user with ID " + userId + ": " + e.getMessage(), e.getStatus(), e);
        }
        Logger.logInfo("Get workflow templates created by user " + user);
        
        WorkflowService workflowService = new WorkflowService(service, getIdentityProvider());
        Workflow workflowExample = new Workflow();
        workflowExample.setOrgId(getSessionOrgId());
        workflowExample.setCreatedBy(userId);
        // Only non-deleted templates of the current organization are matched, not running
        // workflows.
        workflowExample.setIsTemplate(Boolean.TRUE);
        workflowExample.setDeleted(Boolean.FALSE);
        
        List<Workflow> foundTemplates = workflowService.findByExample(workflowExample, connection);
        // cache for 30 minutes
        session.cacheTemplatesForUser(userId, key, foundTemplates, 1800000L);
        
        Logger.logInfo("Found " + CollectionUtils.size((Collection<?>) foundTemplates) + " workflow templates created by user " + user);
        return foundTemplates;
    }
    
    /**
     * Get further workflow templates which the given user is allowed to access.
     * @param userId user ID
     * @param service service context
     * @param connection database connection
     * @return list of workflow templates
     * @throws RestException error getting user object
     * @throws SQLException database error
     * @throws ServiceException error
     */
    protected List<Workflow> getTemplatesByOthers(Long userId, RequestContext service, Connection connection) throws RestException, SQLException, ServiceException {
        SecSignID secSignId = resultLookup(() -> getSecSignId(userId, service, connection));

        // Limited to the current organization.
        return resultLookup(() -> WorkflowTemplateService.getAdminWorkflows(secSignId, session, getSessionOrgId(), service, getIdentityProvider(), connection));
    }
    
    /**
     * Render the given meta data as a map.<br/>
     * Besides all meta data fields these attributes are added:
     * {@code label, isredirectdata, iscustomerdata, isappdata}.
     * @param metaData portfolio meta data
     * @return meta data field as a map
     * @throws ServiceException database error or bad object structure
     */
    protected static Map<String, Object> getPortfolioMetaDataMap(WorkflPfMetaData metaData) throws SecSignerException {
        // All fields of the meta data object are copied first; the added keys overwrite fields
        // with the same name.
        Map<String, Object> map = BaseDao.getBoAsMap(metaData);
        if (metaData.getWflMetaDataType() != null) {
            // Only set when a meta data type exists, so "label" may be missing from the map.
            map.put("label", WorkflowMetaDataTypeDao.toDisplayMap(metaData.getWflMetaDataType()).get("name"));
        }

        // All three flags are derived from the value, not from the field name.
        map.put("isredirectdata", WorkflPfMetaDataDao.isRedirectToApplication(metaData.getValue()));
        map.put("iscustomerdata", WorkflPfMetaDataDao.isReservedName(metaData.getValue()));
        map.put("isappdata", WorkflPfMetaDataDao.isRedirectSetting(metaData.getValue()));

        return map;
    }

    /**
     * Get document information using the workflow context of the document pattern.<br/>
     * The document access of the current user is checked first.
     * @param docBlob document blob information
     * @param position signature position
     * @param checkDate date when the certificate should be valid
     * @param checkSignatures check the signatures?
     * @param checkCades test CAdES signatures
     * @param checkOcsp check the OCSP status?
     * @param service service context
     * @param connection database connection
     * @return document information properties
     * @throws RestException create requested document information failed or not authorized
     * @throws SQLException database error
     * @throws ServiceException verification failed fatally
     */
    protected Map<String, Object> getDocumentInfo(DocumentTemplate docBlob, Number position, Float checkDate, 
            boolean checkSignatures, boolean checkCades, boolean checkOcsp, 
            RequestContext service, Connection connection) throws RestException, SQLException, ServiceException {
        // Get the secured document template 
        checkDocumentAccess(docBlob, service, connection);

        // Find the workflow context of the document pattern
        WorkflowContextService ctxFilterURL = new WorkflowContextService(service, getIdentityProvider());
        // The context is looked up only after the access check has passed.
        WorkflowContext ctx = lookup(() -> ctxFilterURL.findContextByDocPattern(docBlob.getWorkflowId(), getSessionOrgId(), connection));
        
        // The context may be null when no context matches the document pattern.
        return getDocumentInfo(docBlob, ctx, position, checkDate, 
                checkSignatures, checkCades, checkOcsp,
                service, connection);
    }

    /**
     * Get basic document information of a portfolio document.<br/>
     * The document access of the current user is checked first.
     * @param document document blob information
     * @param service service context
     * @param connection database connection
     * @return common document information properties
     * @throws RestException create requested document information failed or not authorized
     * @throws SQLException database error
     * @throws ServiceException verification failed fatally
     */
    protected Map<String, Object> getDocumentInfoBasic(DocumentTemplate document, 
            RequestContext service, Connection connection) throws RestException, SQLException, ServiceException {
        // Get the secured document template 
        checkDocumentAccess(document, service, connection);
        
        // No signature, CAdES or OCSP checks are done for the basic information.
        return getDocumentVerificationInfo(document, false, null, false, service, connection);
    }
    
    /**
     * Does the current user have access to the document template?
     * @param docBlob document blob information
     * @param service service context
     * @param connection database connection
     * @throws SQLException database error
     * @throws ServiceException error reading the document pattern
     * @throws RestException no session or access denied
     */
    private final void checkDocumentAccess(DocumentTemplate docBlob, RequestContext service, Connection connection) throws SQLException, ServiceException, RestException {
        // A missing session is a server error, not an access denial.
        if (session == null) {
            throw internalError("Cannot get document information. Session is null.");
        }

        // Get the workflow document pattern in order to check access permissions
        if (docBlob != null && docBlob.getWorkflowId() != null) {
            WorkflDocPatternDao workflDocPatternService = new WorkflDocPatternDao(service, null);
            WorkflDocPattern workflowDocument = workflDocPatternService.getById(docBlob.getWorkflowId(), connection);
            
            if (workflowDocument != null) {
                // External sessions need external document access on the pattern
                if (ServerSession.isExternalSession(session) && !workflowDocument.getExternDocAccess())
                    throw new RestException("The user is not allowed to get document information.", 403);
            }
        } // endif
    }

    /**
     * Get a user group ID by its name
     * @param groupName user group name
     * @param ignoreCase should the group also be searched case-insensitively if no exact match is found?
     * @param service service context
     * @param connection database connection
     * @return user group ID or {@code null}
     * @throws SQLException database error
     * @throws RestException error 
     */
    protected Long getUserGroupId(String groupName, boolean ignoreCase, RequestContext service, Connection connection) throws SQLException, RestException {
        Long userGroupId = null;

        UserGroupDao userGroupService = new UserGroupDao(service, getIdentityProvider());
        
        // First find exact match
        try {
            // Lookup errors are logged and treated as "not found", so the case-insensitive search
            // may still run.
            userGroupId = userGroupService.findIdByName(groupName, getSessionOrgId(), connection);
        } catch (Exception ex) {
            Logger.logException(ex);
        } // endtry
        
        // Second find the group ignoring character case
        if (userGroupId == null && ignoreCase) {
            // The name is lowercased and compared against a lower function on the name column.
            String lowercaseGroupName = groupName.toLowerCase();

            UserGroup userGroup = new UserGroup();
            try {
                userGroup.addWhereFunctionPattern("name", 23);
            } catch (DisallowedAttributeException ex) {
                // Failing to set the pattern is a server error, not an empty result.
                throw internalError("Cannot set QBE pattern 'func lower' for user groups", ex);
            } // endtry
            userGroup.setName(lowercaseGroupName);
            userGroup.setOrgId(getSessionOrgId());
            List<UserGroup> foundGroups = userGroupService.findByExample(userGroup, connection);
            if (!foundGroups.isEmpty()) {
                Logger.logTrace("Found " + foundGroups.size() + " usergroups with lower case name '" + lowercaseGroupName + "'");

                // With several case-insensitive matches the first one found is returned.
                return foundGroups.get(0).getId();
            }
        } // endif

        return userGroupId;
    }

    /**
     * Get the user ID from the request parameters, either directly or by the user's SecSignID name
     * @param requiredId is the user ID required?
     * @param service service context
     * @param connection database connection
     * @return (internal) user ID
     * @throws RestException error getting SecSignID
     */
    protected Long getCurrentUserId(boolean requiredId, RequestContext service, Connection connection) throws RestException {
        // A numeric user ID takes precedence over the SecSignID name.
        Long userId = getParamLong("User");
        
        if (userId == null) {
            String userSecSignIdName = getFirstParamValue("SecSignId");
            if (StringUtil.isNotEmpty(userSecSignIdName)) {
                // Get user object by SecSignID name
                SecSignID userSecSignId;
                try {
                    userSecSignId = getSecSignId(userSecSignIdName, service, connection);
                } catch (RestException e) {
                    throw e;
                } catch (SecResultException e) {
                    throw new RestException(e.getMessage(), e.getCode(), e);
                }
                // An unknown SecSignID name is a not-found error even when the ID is not required.
                if (userSecSignId == null)
                    throw notFound("SecSignID", (Object) userSecSignIdName);
                
                userId = userSecSignId.getUserIdId();
            }
        }
        
        // Without either parameter, a required ID raises a parameter error; otherwise null is
        // returned.
        if (userId == null && requiredId)
            throw unknownParameter();
        
        return userId;
    }

    /** A lookup of the DAO layer, which reports its failures as SecSignerException. */
    private interface DaoLookup<R> {
        R get() throws SecSignerException, SQLException;
    }

    /** Runs a DAO lookup and passes its SecSignerException on as the ServiceException these methods declare. */
    private static <R> R lookup(DaoLookup<R> call) throws ServiceException, SQLException {
        try {
            return call.get();
        } catch (ServiceException e) {
            throw e;
        } catch (SecSignerException e) {
            ServiceException se = new ServiceException(e.getStatus(), e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    /** A lookup that reports its result errors as SecResultException. */
    private interface ResultLookup<R> {
        R get() throws SecResultException, SecSignerException, SQLException;
    }

    /** Runs a lookup and passes a SecResultException on as RestException, a SecSignerException as ServiceException. */
    private static <R> R resultLookup(ResultLookup<R> call) throws RestException, ServiceException, SQLException {
        try {
            return call.get();
        } catch (RestException | ServiceException e) {
            throw e;
        } catch (SecResultException e) {
            throw new RestException(e.getMessage(), e.getCode(), e);
        } catch (SecSignerException e) {
            ServiceException se = new ServiceException(e.getStatus(), e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    /** The types of the sessions that may use this page; <code>null</code> allows every type. */
    protected Set<Integer> allowedSessionTypes;

    /** @return the types of the sessions that may use this page, <code>null</code> for every type */
    protected Set<Integer> getAllowedSessionTypes() {
        return allowedSessionTypes;
    }

    /** @return whether the request has a session of one of the allowed types */
    protected boolean isSessionValid() {
        Set<Integer> types = getAllowedSessionTypes();
        return session != null && (types == null || types.contains(session.getSessionType()));
    }

    /** @return the error for a request without a session that may use this page */
    protected SecResultException createSessionError() {
        if (session == null) {
            return new SecResultException("The request has no session.", 401);
        }
        return new SecResultException("A session of the type " + ServerSession.describeSessionType(session.getSessionType())
                + " cannot use this page.", 403);
    }

    /**
     * Turns the settings of a page into its placeholders ("%key%" to the value as text). The given keys get an
     * empty placeholder when the settings lack them, so that none of them is left in the page.
     */
    protected Map<String, Object> prepareSettings(Map<String, Object> settings, String... requiredKeys) {
        Map<String, Object> placeholders = new HashMap<>(DashboardRequests.toStringMap(settings));
        for (String key : requiredKeys) {
            placeholders.putIfAbsent("%" + key + "%", "");
        }
        return placeholders;
    }

    /** @return the message with the ID in the language of the request */
    protected String getMessage(String messageId) {
        return LocalizationUtil.getMessage(messageId, getLanguage(), false);
    }

    /** @return the number of path parameters, which selects what a request works on */
    protected int getMode() {
        return getPathParamCount();
    }

    /** @return the error for a parameter that is missing or cannot be used, with the given text and status 400 */
    protected RestException parseParameterError(String message) {
        return new RestException(message, 400);
    }

    /**
     * @return each request parameter with its value as flag, e.g. "xalignment-left" to {@code true}
     *         for a selected option; a value that is no flag counts as {@code false}
     */
    protected Map<String, Boolean> getSelectedOptions() {
        Map<String, Boolean> options = new LinkedHashMap<>();
        for (String name : getParams().keySet()) {
            options.put(name, getBoolean(name, getParams()));
        }
        return options;
    }
}
