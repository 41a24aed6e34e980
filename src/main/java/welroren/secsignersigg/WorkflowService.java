/*
 * Reads, creates, soft-deletes and hard-deletes workflow records through the query-by-example
 * methods inherited from BaseDao. Lookups build a Workflow pattern with only the fields to match
 * set and pass it to findByExample. markDeleted renames and flags a row in place. deleteWorkflow
 * removes the dependent rows through other DAOs before the workflow row itself, reading the
 * workflow in between for its permalink configuration id. Static helpers build a new unsaved
 * workflow with defaults and test ownership, and hasAdvancedSignatureStep combines step signers,
 * steps and action options.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowStep;

/**
 * DataAccessObject for BO Workflow.
 */
public class WorkflowService extends BaseDao<Workflow> {

    public WorkflowService(RequestContext rc, DaoConfig secsignerSession) {
        super(rc, secsignerSession);
    }

    @Override
    protected Workflow createBo() {
        return new Workflow();
    }

    public List<Workflow> findByNameAndOrg(String wflName, Long orgId, Connection con) throws SQLException {
        // orgId is mandatory; the name and orgId are both set on the pattern and matched together.
        Objects.requireNonNull(orgId, "Cannot get workflow list by name. OrgId is null.");

        Workflow workflow = new Workflow();
        workflow.setOrgId(orgId);
        workflow.setName(wflName);
        return this.findByExample(workflow, con);
    }

    public List<Workflow> findTemplatesByName(String wflName, Boolean forbidMultiTemplate, Long orgId, Connection con) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get workflow template list by name. OrgId is null.");

        Workflow workflow = new Workflow();
        workflow.setOrgId(orgId);
        workflow.setName(wflName);
        workflow.setIsTemplate(true);

        // When given, forbidMultiTemplate is stored negated as the deleted flag: true selects
        // deleted=false and false selects deleted=true. When null, deleted is left off the
        // pattern.
        if(forbidMultiTemplate != null)
            workflow.setDeleted(!forbidMultiTemplate);

        return this.findByExample(workflow, con);
    }

    public List<Workflow> findByIds(Set<Long> workflowIds, Long orgId, Connection con) throws SQLException, SecSignerException {
        Objects.requireNonNull(orgId, "Cannot get workflows by set of IDs. OrgId is null.");

        // An empty id set returns an immutable empty list without querying.
        if(CollectionUtils.isEmpty(workflowIds))
            return Collections.emptyList();

        Workflow workflow = new Workflow();
        workflow.setOrgId(orgId);
        try {
            // The whole id set becomes one condition on workflowId; a BoException from building it
            // is rethrown as SecSignerException.
            workflow.addCondition("workflowId", Types.VARCHAR, workflowIds);
        }
        catch (BoException e) {
            throw new SecSignerException("Cannot set workflow id set as QBE pattern: " + e.getMessage(), e);
        }

        return this.findByExample(workflow, con);
    }

    public Workflow findById(Long workflowId, Connection con) throws SQLException, SecSignerException {
        return this.getById(workflowId, con);
    }

    public void markDeleted(Long workflowId, Long orgId, Connection con) throws SecSignerException, SQLException {
        Objects.requireNonNull(workflowId, "Cannot set workflow as deleted. Given workflow id is null.");
        Objects.requireNonNull(orgId, "Cannot set workflow as deleted. Given org id is null.");

        // The row is read first because the new name is built from its short name.
        Workflow oldWorkflow = getById(workflowId, con);

        // The name becomes "deleted@" plus the current millis plus "@" plus the short name; for
        // example, short name "Invoice" at 1700000000000 becomes "deleted@1700000000000@Invoice",
        // so a lookup by the old name no longer matches the row.
        String pattern = "deleted@" + System.currentTimeMillis() + "@" + oldWorkflow.getShortName();

        // The key has both id and orgId set, so a workflow of another org is not updated; that
        // gives a count of 0, which is only logged.
        Workflow updatePattern = new Workflow();
        updatePattern.setId(workflowId);
        updatePattern.setOrgId(orgId);

        Workflow newValues = new Workflow();
        newValues.setDeleted(true);
        newValues.setName(pattern);
        // The current session user is recorded as the modifier.
        newValues.setModifiedBy(this.session.getUserId().getId());
        newValues.setDateChanged(new Date());

        long count = 0;
        try {
            count = this.updateBo(newValues, updatePattern, con);
        }
        catch (BoException e) {
            throw new SecSignerException("Cannot set workflow as deleted: " + e.getMessage(), e);
        }

        // A count above one means the id matched several rows and throws; since the update has
        // already run, the exception is raised only after those rows were changed on this
        // connection.
        if(count > 1)
            throw new SecSignerException("Set " + count + " workflows as deleted " +
                    "with ID '" + workflowId + "'. Only 1 workflow should have existed with that ID.");

        Logger.logTrace("Set " + count + " workflow(s) as deleted.");
    }

    /**
     * Deletes a workflow.
     *
     * @param workflowId - ID of workflow to delete
     * @param deletePortfolios - whether the portfolios of the workflow are deleted as well
     * @param con - current db connection
     */
    public void deleteWorkflow(Long workflowId, boolean deletePortfolios, Connection con) throws SecSignerException, SQLException {
        if(workflowId == null)
            throw new SecSignerException("Cannot delete workflow. Given workflow id is null.");

        // Portfolios go first and only on request; the dependent tables follow, each cleared by
        // its own DAO keyed on workflowId.
        if(deletePortfolios)
            new WorkflPortfolioJob(context, session).deletePortfoliosOfWorkflow(workflowId, con);

        new WorkflAdminDao(context, session).deleteByWorkflowId(workflowId, con);
        new WorkflowManagerService(context, session).deleteByWorkflowId(workflowId, con);
        new WorkflAccessDao(context, session).deleteByWorkflowId(workflowId, con);
        new WorkflClosureDao(context, session).deleteByWorkflowId(workflowId, con);
        new WorkflDocTmpltDao(context, session).deleteByWorkflowId(workflowId, con);
        new WorkflowStepDao(context, session).deleteByWorkflowId(workflowId, con);

        // The workflow row still exists at this point and is read to obtain its permalink
        // configuration id.
        Workflow workflow = findById(workflowId, con);
        // The permalink configuration is deleted first and its items second, both through that
        // same id.
        new PermalinkConfService(context, session).deletePermalinkConf(workflow.getPermalinkConfId(), con);
        new PermalinkConfItemService(context, session).deleteItems(workflow.getPermalinkConfId(), con);

        Workflow workflowDeletionPattern = new Workflow();
        workflowDeletionPattern.setId(workflowId);
        // The pattern has only the id set; a count of 0 is not treated as an error and is just
        // logged.
        long count = delete(workflowDeletionPattern, con);
        if(count > 1)
            throw new SecSignerException("Deleted " + count + " workflows " +
                    "with ID '" + workflowId + "'. Only 1 workflow should have existed with that ID.");
        Logger.logTrace("Deleted " + count + " workflow(s).");
    }

    /**
     * Builds an unsaved workflow with context index 0, the creation time as start date, active,
     * not a template, ordered signers, and signature positions chosen by both signer and workflow
     * user.
     */
    public static Workflow createWorkflow(Long userId, Long orgId) throws SecSignerException {
        if(userId == null)
            throw new SecSignerException("Cannot create a new workflow. UserIdId is null.");
        if(orgId == null)
            throw new SecSignerException("Cannot create a new workflow. OrgId is null.");

        Workflow workflow = new Workflow();
        workflow.setOrgId(orgId);
        workflow.setWrkflContextIndex(0L);
        workflow.setCreatedBy(userId);
        workflow.setStartDate(new Date());
        workflow.setActive(true);
        workflow.setDeleted(false);
        workflow.setDeleteWhenProc(false);
        workflow.setUserCreated(false);
        workflow.setIsTemplate(false);
        workflow.setSignerAreOrdered(true);
        workflow.setPdfOnly(false);
        workflow.setSigPosBySigner(true);
        workflow.setSigPosByWorkflUser(true);
        workflow.setNoteEdit(false);
        workflow.setDepartmentEdit(false);

        return workflow;
    }

    public static boolean isOwnedBy(Long userId, Workflow workflow) {
        if(workflow == null || userId == null)
            return false;

        // Ownership is judged by comparing the user id with the creator id stored on the workflow.
        return userId.equals(workflow.getCreatedBy());
    }

    /**
     * Exactly one match is required. Errors from the query, from the pattern, and this method's
     * own "none" or "more than one" errors are all rethrown as a SecResultException that names the
     * permalink.
     */
    public Workflow findTemplateByPermalink(String permalinkName, Connection con) throws SecResultException {
        Objects.requireNonNull(permalinkName, "Permalink name is missing");

        try {
            final PermalinkConf lookupValue = new PermalinkConf();
            lookupValue.setPermalink(permalinkName);
            lookupValue.setName("PermalinkConf");

            final PermalinkConf compareValue = new PermalinkConf();
            compareValue.setId(1L);
            lookupValue.remove(compareValue);

            final Workflow pattern = new Workflow();
            // The workflow pattern matches on permalinkConfId through a condition built from
            // lookupValue, not through a plain field value.
            pattern.addCondition("permalinkConfId", Types.VARCHAR, lookupValue);

            final List<Workflow> foundRemoteTemplates = this.findByExample(pattern, con);
            if(foundRemoteTemplates.size() > 1)
                throw new SecResultException("Received more than one template: " + foundRemoteTemplates.size());

            if(foundRemoteTemplates.isEmpty())
                throw new SecResultException("Couldn't find a template");

            return foundRemoteTemplates.get(0);
        }
        catch (SQLException | SecResultException | BoException e) {
            throw new SecResultException("Error while fetching template via permalink '" + permalinkName + "'. Reason: " +
                    e.getLocalizedMessage(), e);
        }
    }

    /**
     * Collects the ids of the steps that have step signers found for this workflow with 7L, and
     * keeps only the workflow's steps with those ids. For each such step it checks the access type
     * ids and then the signature approval type ids of the step's action, returning true at the
     * first id equal to 3. No matching step or id gives false.
     */
    public boolean hasAdvancedSignatureStep(Long workflowId, Connection con) throws SecSignerException, SQLException {
        WorkflowStepDao workflStepDao = new WorkflowStepDao(context, session);
        WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(context, session);
        Set<Long> workflStepIdsWithRemoteSigner = stepSignerDao.findByStepAndSigner(workflowId, 7L, con).stream().map(WorkflStepSigner::getWorkflowStepId)
                .collect(Collectors.toSet());

        List<WorkflowStep> workflowSteps = workflStepDao.getStepsByWorkflowId(workflowId, con);
        List<WorkflowStep> workflStepsWithRemoteSigner = workflowSteps.stream().filter(workflowStep -> workflStepIdsWithRemoteSigner.contains(workflowStep.getId())).collect(Collectors.toList());


        WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(context, session);
        for (WorkflowStep workflowStep : workflStepsWithRemoteSigner) {
            List<Long> accessTypeIds = wflActionOptionDao.getAccessTypeIds(workflowStep.getWorkflowActionId(), con);
            // check if access type is advanced signature
            if(accessTypeIds.stream().anyMatch(id -> id.intValue() == 3)) return true;

            List<Long> sigApprovalTypeIds = wflActionOptionDao.getSigApprovalTypeIds(workflowStep.getWorkflowActionId(), con);
            // check if sig approval type is advanced signature
            if(sigApprovalTypeIds.stream().anyMatch(id -> id.intValue() == 3)) return true;
        }

        return false;
    }


}
