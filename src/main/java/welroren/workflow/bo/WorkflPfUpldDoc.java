/*
 * Describes one document slot in a portfolio: its name, the ids of its portfolio and step, its
 * position index and whether an upload is required. The slot's own id is the BusinessObject id,
 * which the deprecated legacy setter writes through setId.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfUpldDoc extends BusinessObject {
  private static final long serialVersionUID = 20231018001L;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  /**
   * Writes the inherited id through setId, so getId afterwards returns this value; no field of
   * this class holds it.
   */
  @Deprecated
  public void setWorkflPfUpldDocIdLegacy(Long workflPfUpldDocId) {
    setId(workflPfUpldDocId);
  }

  public Long getWorkflPortfolioId() {
    return workflPortfolioId;
  }

  public void setWorkflPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public Long getWorkflPfStepId() {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public String getDocumentName() {
    return documentName;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  public Long getDocumentIndex() {
    return documentIndex;
  }

  public void setDocumentIndex(Long documentIndex) {
    this.documentIndex = documentIndex;
  }

  /**
   * uploadRequired is a Boolean, so null is distinct from FALSE, and unboxing a null value
   * directly throws NullPointerException.
   */
  public Boolean getUploadRequired() {
    return uploadRequired;
  }

  public void setUploadRequired(Boolean uploadRequired) {
    this.uploadRequired = uploadRequired;
  }

  private Long workflPortfolioId;
  private Long workflPfStepId;
  private String documentName;
  private Long documentIndex;
  private Boolean uploadRequired;

  private static final String[] attributeNames = new String[] {"documentName", "workflPortfolioId", "workflPfStepId", "documentIndex", "uploadRequired"};
}
