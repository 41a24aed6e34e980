/*
 * Extends WorkflowStep into a portfolio step with a portfolio id, processed and deleted flags, the
 * user who processed it, its signers and links to the previous and next steps, plus action option,
 * started and finished values. createDefault returns a fresh step with processed and deleted set
 * to FALSE and every other value null. toString prints only ids, so linked steps do not appear in
 * it.
 */
package welroren.workflow.bo;

import java.util.List;

public class WorkflPfStep extends WorkflowStep {
  private static final long serialVersionUID = 20240829001L;

  @Override
  public String[] defAttributes() {
    // This override returns attributeNames4 instead of the superclass list. signers, previousStep,
    // nextStep, actionOptionId and finished have no entry in it.
    return attributeNames4;
  }

  public Long getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(Long setPortfolioId) {
    this.portfolioId = setPortfolioId;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  public Long getWorkflowIndex2() {
    return workflowIndex2;
  }

  public void setWorkflowIndex2(Long workflowIndex) {
    this.workflowIndex2 = workflowIndex;
  }

  public Boolean getProcessed() {
    return processed;
  }

  public void setProcessed(Boolean processed) {
    this.processed = processed;
  }

  /** The attribute processedBy: the user who finished the step. */
  private Long processedBy;

  public Long getProcessedBy() {
    return processedBy;
  }

  public void setProcessedBy(Long processedBy) {
    this.processedBy = processedBy;
  }

  public List<WflPfStepSigner> getSigners() {
    return signers;
  }

  public void setSigners(List<WflPfStepSigner> signers) {
    this.signers = signers;
  }

  /**
   * previousStep and nextStep are plain references set independently. setNextStep does not set the
   * other step's previousStep, so callers must set both sides to keep the chain consistent.
   */
  public WorkflPfStep  getPreviousStep() {
    return previousStep;
  }

  public void setPreviousStep(WorkflPfStep previousStep) {
    this.previousStep = previousStep;
  }

  public WorkflPfStep getNextStep() {
    return nextStep;
  }

  public void setNextStep(WorkflPfStep nextStep) {
    this.nextStep = nextStep;
  }

  @Override
  @Deprecated
  public boolean isLegacy() {
    return false;
  }

  /**
   * processed and deleted are set explicitly so getProcessed and getDeleted return FALSE rather
   * than null, which avoids a NullPointerException where callers unbox them; started and finished
   * stay null.
   */
  public static WorkflPfStep createDefault() {
    WorkflPfStep ret = new WorkflPfStep();
    ret.setProcessed(Boolean.FALSE);
    ret.setDeleted(Boolean.FALSE);
    return ret;
  }

  @Override
  public String toString() {
    // Built from getters, with getWorkflowId and getWorkflowActionId taken from WorkflowStep.
    // Signers and linked steps are left out, so printing a step never recurses through
    // previousStep and nextStep.
    return "WorkflPfStep [id=" + getId() + ", portfolioId=" + getPortfolioId() + ", workflowId=" + getWorkflowId() + ", actionId=" + getWorkflowActionId() + "]";
  }

  private Long portfolioId;
  private Boolean deleted;
  private Long workflowIndex2;
  private Boolean processed;
  private static final String[] attributeNames4 = new String[] {"portfolioId",
        "workflowIndex",
        "shortName",
        "description",
        "note",
        "noteEdit",
        "welcomeNote",
        "dateCreated",
        "createdBy",
        "dateChanged",
        "modifiedBy",
        "processedBy",
        "processed",
        "workflowActionId",
        "deleted",
        "uploadNote", "started"};

  private List<WflPfStepSigner> signers;
  private WorkflPfStep previousStep;
  private WorkflPfStep nextStep;

    private Long actionOptionId;

    public Long getActionOptionId() {
        return actionOptionId;
    }

    public void setActionOptionId(Long actionOptionId) {
        this.actionOptionId = actionOptionId;
    }

  private Boolean finished;

  public Boolean getFinished() {
    return finished;
  }

  public void setFinished(Boolean finished) {
    this.finished = finished;
  }

  private Boolean started;

  public Boolean getStarted() {
    return started;
  }

  public void setStarted(Boolean started) {
    this.started = started;
  }

  public Boolean getDeleted() {
    return deleted;
  }
}
