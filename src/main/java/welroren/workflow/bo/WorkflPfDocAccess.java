/*
 * Records what one portfolio step may do with one workflow document: view it, sign it, download it
 * and print it. The key is made of the document, step and portfolio ids, and the object reports
 * itself as not persistent. WorkflDocument keeps these objects in a map keyed by
 * getWorkflPfStepId, so each document holds at most one per step.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfDocAccess extends BusinessObject {
    private static final long serialVersionUID = 20231205001L;

    private final static String[] attributeNames = {
            "workflPfStepId", "workflPortfolioId", "workflDocumentId", "workflowDocAccess", "workflowDocSign", "downloadAllowed", "printAllowed"
    };

    private Long workflPfStepId;
    private Long workflPortfolioId;
    private Long workflDocumentId;
    /**
     * Boolean wrappers, so view and sign rights, like downloadAllowed and printAllowed, are null
     * until they are set.
     */
    private Boolean workflowDocAccess;// view
    private Boolean workflowDocSign;// signable

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getIdName() {
        return "workflDocumentId,workflPfStepId,workflPortfolioId";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }

    public Long getWorkflPfStepId() {
        return workflPfStepId;
    }

    public void setWorkflPfStepId(Long workflPfStepId) {
        this.workflPfStepId = workflPfStepId;
    }

    public Long getWorkflPortfolioId() {
        return workflPortfolioId;
    }

    public void setWorkflPortfolioId(Long workflPortfolioId) {
        this.workflPortfolioId = workflPortfolioId;
    }

    public Long getWorkflDocumentId() {
        return workflDocumentId;
    }

    public void setWorkflDocumentId(Long workflDocumentId) {
        this.workflDocumentId = workflDocumentId;
    }

    public Boolean getWorkflowDocAccess() {
        return workflowDocAccess;
    }

    public void setWorkflowDocAccess(Boolean workflowAccess) {
        this.workflowDocAccess = workflowAccess;
    }

    public Boolean getWorkflowDocSign() {
        return workflowDocSign;
    }

    public void setWorkflowDocSign(Boolean workflowSign) {
        this.workflowDocSign = workflowSign;
    }

    @Override
    public String toString() {
        return "WorkflPfDocAccess (workflpfstep=" + workflPfStepId +
                ", doc=" + workflDocumentId +
                " > access= " + workflowDocAccess +
                ", signable=" + workflowDocSign +
                ")";
    }

    private Boolean downloadAllowed;

    public Boolean getDownloadAllowed() {
        return downloadAllowed;
    }

    public void setDownloadAllowed(Boolean downloadAllowed) {
        this.downloadAllowed = downloadAllowed;
    }

    private Boolean printAllowed;

    public Boolean getPrintAllowed() {
        return printAllowed;
    }

    public void setPrintAllowed(Boolean printAllowed) {
        this.printAllowed = printAllowed;
    }
}
