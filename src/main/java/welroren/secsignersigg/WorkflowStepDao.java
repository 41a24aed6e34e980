/*
 * Manages workflow steps and the rows that depend on them. deleteByWorkflowId and deleteStep share
 * one order. They load the steps and capture their action ids, and deleteStepDependents passes
 * id-only objects for four dependent types to their DAOs. An example object for the steps then
 * goes to insertBo, and StepSignerResolver.deleteWithOptions runs for each action. The read
 * methods query by example, one ordered by workflowIndex and one requiring exactly one step with
 * index 0.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowStepDao extends BaseDao<WorkflowStep> {
  public WorkflowStepDao(RequestContext c, DaoConfig session) {
    super(c, session);
  }

  @Override
  protected WorkflowStep createBo() {
    return new WorkflowStep();
  }

  public void deleteByWorkflowId(Long workflowId, Connection _conn) throws SecSignerException, SQLException {
    if(workflowId == null) {
      throw new SecSignerException("Cannot delete entries from WorkflowStep. Workflow ID is null.");
    }
    WorkflowStep anExample = new WorkflowStep();
    anExample.setWorkflowId(workflowId);
    // Steps are listed first so that an empty workflow returns early, with no dependent or
    // resolver calls.
    List<WorkflowStep> listWfDocStep = findByExample(anExample, _conn);
    if(listWfDocStep.isEmpty()) {
      Logger.logTrace("Did not find any workflow step for workflow with ID '" + workflowId + "'.");
      return;
    }
    // Action ids are collected before the steps reach insertBo, and nulls are filtered out so
    // deleteWithOptions never gets a null id.
    List<Long> listActionIds = listWfDocStep.stream().map(WorkflowStep::getWorkflowActionId).filter(Objects::nonNull).collect(Collectors.toList());
    deleteStepDependents(getIdList(listWfDocStep), _conn);
    WorkflowStep workflowSetpUpdate = new WorkflowStep();
    workflowSetpUpdate.setWorkflowId(workflowId);
    // The object carries only workflowId, so it stands for every step of the workflow; the count
    // insertBo returns is what gets logged.
    long updatedElements = insertBo(workflowSetpUpdate, _conn);
    Logger.logTrace("Deleted " + updatedElements + " entries from WorkflowStep in workflow with ID " + workflowId);
    StepSignerResolver workflowActionDao = new StepSignerResolver(context, session);
    for(Long actionId: listActionIds) {
      workflowActionDao.deleteWithOptions(actionId, _conn);
    }
  }

  public void deleteStep (Long workflowStepId, Connection _conn) throws SecSignerException, SQLException {
    if (workflowStepId == null) {
      throw new SecSignerException("Cannot delete workflow step. Workflow step id is null.");
    }
    // The action id is fetched before the dependents and the step are processed, because the
    // resolver call at the end needs it.
    final Long actionId = getById(workflowStepId, _conn).getWorkflowActionId();
    deleteStepDependents(CollectionUtils.listOf(workflowStepId), _conn);
    WorkflowStep workflowSetpUpdate = new WorkflowStep();
    workflowSetpUpdate.setId(workflowStepId);
    long updatedElements = insertBo(workflowSetpUpdate, _conn);
    // Anything other than exactly one affected row throws before the resolver runs. By then the
    // dependents have already been processed, so whether they are undone depends on how the caller
    // manages _conn.
    if (updatedElements != 1) {
      throw new SecSignerException("Cannot delete workflow step with id " + workflowStepId + " because that would delete " + updatedElements + " objects instead of 1.");
    }
    StepSignerResolver workflowActionDao = new StepSignerResolver(context, session);
    workflowActionDao.deleteWithOptions(actionId, _conn);
  }

  /**
   * The four DAOs are created once and reused for every id. Each step id gets four calls in a
   * fixed order: document access, step signers, signature annotations, then form steps. Three ids
   * therefore give twelve calls, each logged with its count.
   */
  private final void deleteStepDependents(List<Long> listIds, Connection _conn) throws SecSignerException, SQLException {
    // Clear dependent objects
    WorkflDocAccessDao workflDocAccessDao = new WorkflDocAccessDao(context, session);
    WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(context, session);
    WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(context, session);
    FormWorkflowStepDao formWorkflowStepService = new FormWorkflowStepDao(context, session);
    for(Long workflowStepId: listIds) {
      WorkflDocAccess workflDocAccessUpdate = new WorkflDocAccess();
      workflDocAccessUpdate.setWorkflowStepId(workflowStepId);
      long updatedElements = workflDocAccessDao.insertBo(workflDocAccessUpdate, _conn);
      Logger.logTrace("Deleted " + updatedElements + " entries form WorkflDocAccess for workflow step " + workflowStepId);

      WorkflStepSigner workflStepSignerUpdate = new WorkflStepSigner();
      workflStepSignerUpdate.setWorkflowStepId(workflowStepId);
      updatedElements = stepSignerDao.insertBo(workflStepSignerUpdate, _conn);
      Logger.logTrace("Deleted " + updatedElements + " entries form WorkflStepSigner for workflow step " + workflowStepId);

      WflDocSigAnnot wflDocSigAnnotUpdate = new WflDocSigAnnot();
      wflDocSigAnnotUpdate.setWorkflowStepId(workflowStepId);
      updatedElements = wflDocSigAnnotDao.insertBo(wflDocSigAnnotUpdate, _conn);
      Logger.logTrace("Deleted " + updatedElements + " entries form WorkflDocSigAnnot for workflow step " + workflowStepId);

      FormWorkflowStep formWorkflowStepUpdate = new FormWorkflowStep();
      formWorkflowStepUpdate.setWorkflowStepId(workflowStepId);
      updatedElements = formWorkflowStepService.insertBo(formWorkflowStepUpdate, _conn);
      Logger.logTrace("Deleted " + updatedElements + " entries form FormWorkflowStep for workflow step " + workflowStepId);
    }
  }

  @NotNull
  public List<WorkflowStep> getStepsByWorkflowId(Long workflowId, Connection _conn) throws SecSignerException, SQLException {
    if (workflowId == null) {
      throw new SecSignerException("Cannot get entries from WorkflowStep. Workflow ID is null.");
    }
    WorkflowStep anExample = new WorkflowStep();
    // The code field carries the ordering text, so the steps come back sorted by ascending
    // workflowIndex.
    anExample.setCode("workflowIndex ASC");
    anExample.setWorkflowId(workflowId);
    return findByExample(anExample, _conn);
  }

  /**
   * @return If there are steps in the database with the specified workflowId and a workflowIndex of 0
   * then if there is more than one such step SecSignerException with an appropriate message is thrown, else the step.
   */
  public WorkflowStep getFirstTemplateStep(Long workflowId, Connection connectionTransaction) throws SecSignerException, SQLException {
    // Unlike the other methods, no null check is made on workflowId before querying.
    WorkflowStep anExample = new WorkflowStep();
    anExample.setWorkflowId(workflowId);
    anExample.setWorkflowIndex(0L);
    List<WorkflowStep> result = findByExample(anExample, connectionTransaction);
    // Both the empty case and the duplicate case throw, with messages that tell them apart.
    if (result.isEmpty()) {
      throw new SecSignerException("Error while determining the first template step for workflow id " + workflowId + ": no steps found");
    } else if (result.size() > 1) {
      throw new SecSignerException("Error while determining the first template step for workflow id " + workflowId + ": more than one step found");
    } else {
      return result.get(0);
    }
  }
}
