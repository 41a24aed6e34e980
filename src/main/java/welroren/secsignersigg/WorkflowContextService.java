package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Service for workflow context rows. All lookups require an org ID, so callers never get contexts
 * from another organization.
 */
public class WorkflowContextService extends BaseDao<WorkflowContext> {
    /**
     * Create business logic for {@link WorkflowContext} service.
     *
     * @param context The request context.
     * @param session The app server session.
     */
    public WorkflowContextService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflowContext createBo() {
        return new WorkflowContext();
    }

    /**
     * Returns all contexts that match the given name.
     *
     * @param name       name
     * @param orgId      organization ID
     * @param connection The database connection.
     * @return contexts
     * @throws SecSignerException Query failed.
     */
    public List<WorkflowContext> findContextsByName(String name, Long orgId, Connection connection) throws SQLException, SecSignerException {
        // Both checks run before any query so a null never becomes a missing filter that would
        // match every context.
        if (null == orgId) {
            throw new SecSignerException("Cannot get list of workflow contexts by name. Org ID is null.");
        }
        if (null == name) {
            throw new SecSignerException("Cannot get list of workflow contexts by name. Context short name is null.");
        }
        WorkflowContext context = new WorkflowContext();
        context.setShortName(name);
        context.setOrgId(orgId);
        // The query-by-example matches on every attribute set on the pattern, here short name and
        // org.
        return findByExample(context, connection);
    }

    /**
     * Find first context with given name.
     *
     * @param name       context name
     * @param orgId      org ID
     * @param connection db connection
     * @return context; <code>null</code>, if no such context
     * @throws SecSignerException Query failed.
     */
    public WorkflowContext findContextByName(String name, Long orgId, Connection connection) throws SQLException, SecSignerException {
        List<WorkflowContext> contexts = findContextsByName(name, orgId, connection);
        // Several contexts may share a name, and only the first returned row is used. Without an
        // order clause, which one comes first is left to the database.
        if (!contexts.isEmpty()) {
            return contexts.get(0);
        }
        return null;
    }

    /**
     * Returns context with given ID.
     *
     * @param wrkflContextId context ID
     * @return workflow context bo
     * @throws SecSignerException DB query failed.
     */
    public WorkflowContext findContextById(Long wrkflContextId, Long orgId, Connection connection) throws SQLException, SecSignerException {
        if (wrkflContextId == null) {
            throw new SecSignerException("Cannot get workflow context. Workflow context ID is null.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot get workflow context. Org ID is null.");
        }
        // The org ID is matched together with the context ID, so an ID from another org yields
        // null rather than that context.
        WorkflowContext context = new WorkflowContext();
        context.setId(wrkflContextId);
        context.setOrgId(orgId);
        List<WorkflowContext> contexts = findByExample(context, connection);
        if (contexts.isEmpty()) {
            return null;
        }
        // More than one row for one ID means inconsistent data, so this throws rather than picking
        // one.
        if (contexts.size() > 1) {
            throw new SecSignerException("Could not get workflow context. Found " + contexts.size() + " instances with ID '" + wrkflContextId + "' in database. Must be exactly 1.");
        }
        return contexts.get(0);
    }

    /**
     * Returns all workflow contexts for the given organization, ordered by their context index.
     *
     * @param orgId organization ID
     * @return sorted workflow contexts
     * @throws SecSignerException DB query failed.
     */
    @NotNull
    public List<WorkflowContext> findContextsByOrg(Long orgId, Connection connection) throws SQLException, SecSignerException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get a list of contexts for an organization. Org ID is null.");
        }
        WorkflowContext context = new WorkflowContext();
        context.setOrgId(orgId);
        // The code attribute carries the order clause, so results come sorted by context index.
        context.setCode("wrkflContextIndex ASC");

        return findByExample(context, connection);
    }

    /**
     * Returns context that are assigned to given user.
     *
     * @param userID     user ID
     * @param orgID      organization
     * @param session    app server session
     * @param connection db connection
     * @return workflow contexts
     * @throws SecSignerException             Logical error or query failed.
     * @throws BoException                    Query could not be build.
     * @throws SQLException                   Query failed.
     */
    @NotNull
    public List<WorkflowContext> findContextsForUser(Long userID, Long orgID, IdentifiedSession session, Connection connection) throws SQLException, SecSignerException, BoException {
        // The org is checked before the user, so when both are null the message names the org.
        if (orgID == null) {
            throw new SecSignerException("Cannot get a list of contexts for a user in an organization. Org ID is null.");
        }
        if (userID == null) {
            throw new SecSignerException("Cannot get a list of contexts for a user in an organization. UserID ID is null.");
        }


        // contexts of the org, linked to WflContextGrps with pattern type 13:
        WorkflowContext qbeWorkflContext = new WorkflowContext();
        qbeWorkflContext.setName("WorkflowContext");
        qbeWorkflContext.setOrgId(orgID);

        WflContextGrps qbeWorkflContextGrps = new WflContextGrps();
        // The 1L here marks the attribute in the pattern; no context with ID 1 is looked up.
        qbeWorkflContextGrps.setWorkflowContextId(1L);
        WflContextGrps existanceLink = new WflContextGrps();
        existanceLink.setName("WflContextGrps");
        existanceLink.remove(qbeWorkflContextGrps);
        // Condition type 13 links the context to its group rows, per the comment above.
        qbeWorkflContext.addCondition("WorkflowContextId", 13, existanceLink);
        qbeWorkflContext.setCode("wrkflContextIndex ASC");

        List<WorkflowContext> contextiesForSingnersOnly = findByExample(qbeWorkflContext, connection);


        // contexts linked to one of the generic groups the user is a member of:
        DirectoryServiceManager mgr = DirectoryServiceManager.create(session, orgID).enableAllServices();
        Logger.logVerbose("Getting all generic user group ids for useridid to build workflowcontext list for user in org");
        List<Long> userGroupIDList = mgr.getGroupIdsForUser(userID, connection, false);

        // A user in no generic group gets only the first list, and the second query is skipped.
        if (userGroupIDList.isEmpty()) {
            return contextiesForSingnersOnly;
        }

        WflContextGrps qbeUserGroupIDs = new WflContextGrps();
        qbeUserGroupIDs.setWorkflowContextId(1L);
        WflContextGrps nonExistingSubRecord = new WflContextGrps();
        nonExistingSubRecord.setName("WflContextGrps");
        nonExistingSubRecord.remove(qbeUserGroupIDs);
        // Condition type 12 takes a list of values, here the user's group IDs.
        nonExistingSubRecord.addCondition("genericUserGroupId", 12, userGroupIDList);

        WorkflowContext qbeWorkflContextIDs = new WorkflowContext();
        qbeWorkflContextIDs.setOrgId(orgID);
        qbeWorkflContextIDs.addCondition("workflowContextId", 12, nonExistingSubRecord);
        qbeWorkflContextIDs.setCode("wrkflContextIndex ASC");

        List<WorkflowContext> contextiesForSigners = findByExample(qbeWorkflContextIDs, connection);

        // The group-linked contexts come first. A context found by both queries is not removed and
        // can appear twice.
        return CollectionUtils.concat(contextiesForSigners, contextiesForSingnersOnly);
    }

    /**
     * Delete workflow context operation.
     *
     * @param wrkflContextId workflow context id
     */
    public void deleteContext(Long wrkflContextId, Connection connection) throws SecSignerException, SQLException {
        if (wrkflContextId == null) {
            throw new SecSignerException("Cannot delete workflow context. Given workflow context id is null.");
        }

        // Both updateWhere calls pass this attribute list as the columns to change on the matched
        // rows.
        final String[] wrkflContextId_attriName = {"workflowContextId"};

        //1 remove reference for document patterns:
        WorkflDocPattern attribsToRemove = new WorkflDocPattern();
        attribsToRemove.setSelectedAttributes(wrkflContextId_attriName);

        WorkflDocPattern contextId_attributeValue = new WorkflDocPattern();
        // The context ID goes into the createdBy field, and findContextByDocPattern reads it back
        // from that field as the context ID.
        contextId_attributeValue.setCreatedBy(wrkflContextId);

        long numRowsUpdated = 0;
        WorkflDocPatternDao workflDocPatternDao = new WorkflDocPatternDao(context, session);
        try {
            numRowsUpdated = workflDocPatternDao.update(attribsToRemove, contextId_attributeValue, connection);
        } catch (BoException e) {
            throw new SecSignerException("Cannot remove reference in WorkflDocPattern to workflow context with ID '" + wrkflContextId + "': " + e.getMessage(), e);
        }
        Logger.logTrace("Updated " + numRowsUpdated + " WorkflDocPattern entries in database to remove reference to workflow context with ID '" + wrkflContextId + "'.");


        //2 remove reference for signer patterns:
        WrkflSgnrPattern sgnrAttribsToRemove = new WrkflSgnrPattern();
        sgnrAttribsToRemove.setSelectedAttributes(wrkflContextId_attriName);

        WrkflSgnrPattern sgnrContextId_attrVal = new WrkflSgnrPattern();
        // For signer patterns the context ID is kept in the orgId field of the match pattern.
        sgnrContextId_attrVal.setOrgId(wrkflContextId);

        numRowsUpdated = 0;
        SignerPatternDao wrkflSgnrPattDao = new SignerPatternDao(context, session);
        try {
            numRowsUpdated = wrkflSgnrPattDao.update(sgnrAttribsToRemove, sgnrContextId_attrVal, connection);
        } catch (BoException e) {
            throw new SecSignerException("Cannot remove reference in WrkflSgnrPattern to workflow context with ID '" + wrkflContextId + "': " + e.getMessage(), e);
        }
        Logger.logTrace("Updated " + numRowsUpdated + " WrkflSgnrPattern entries in database to remove reference to workflow context with ID '" + wrkflContextId + "'.");


        //3 remove wflContextGrps:
        WflContextGrpsDao wflContextGrpsDao = new WflContextGrpsDao(context, session);
        long deletedMappings = wflContextGrpsDao.deleteByContextId(wrkflContextId, connection);
        Logger.logTrace("Deleted " + deletedMappings + " generic usergroup mappings in order to delete workflow context with ID '" + wrkflContextId + "'.");


        //4 remove all annotations:
        final SigAnnotationDao sigAnnotationDao = new SigAnnotationDao(context, session);
        long deleteAnnos = sigAnnotationDao.deleteForWorkflowContext(wrkflContextId, connection);
        Logger.logTrace("Deleted " + deleteAnnos + " entries in SigAnnotation in order to delete workflow context with ID '" + wrkflContextId + "'.");


        //5 finally, delete context itself:
        WorkflowContext contextToDelete = new WorkflowContext();
        contextToDelete.setId(wrkflContextId);
        // The row count returned here is used as the number of deleted contexts. Zero rows means
        // the context did not exist, which is logged but not treated as an error.
        long numRowsDeleted = insertBo(contextToDelete, connection);
        if (numRowsDeleted > 1) {
            throw new SecSignerException("Deleted " + numRowsDeleted + " workflow contexts with ID '" + wrkflContextId + "'. Only 1 workflow context should have existed with that ID.");
        }
        Logger.logTrace("Deleted " + numRowsDeleted + " workflow context(s).");
    }

    /**
     * Find the workflow context that contains given document pattern.
     *
     * @param docPatternId document pattern bo id
     * @return workflow context bo; <code>null</code>, if there is no such pattern in the database
     */
    public WorkflowContext findContextByDocPattern(Long docPatternId, Long orgId, Connection connection) throws SQLException, SecSignerException {
        // A null pattern ID returns null instead of throwing, unlike the ID lookups in this class.
        if (null == docPatternId) {
            return null;  //none
        }

        WorkflDocPatternDao docPatternDao = new WorkflDocPatternDao(context, session);
        WorkflDocPattern docPattern = docPatternDao.getById(docPatternId, connection);
        if (null == docPattern || docPattern.getCreatedBy() == null) {
            return null;
        }

        // The dateCreated field holds the pattern's org ID. A different org throws rather than
        // returning null.
        if (!SoapUtils.equalsNullSafe(docPattern.getDateCreated(), orgId)) {  // compared against the org ID
            throw new SecSignerException("Cannot get workflow document pattern with ID '" + docPatternId + "'. It belongs to a different org.");
        }

        // createdBy holds the context ID, as set in deleteContext.
        return findContextById(docPattern.getCreatedBy(), orgId, connection);
    }
}
