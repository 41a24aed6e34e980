/*
 * Carries a portfolio, an org ID and a workflow document together for one signing run. These three
 * are fixed at construction, while the annotation list stays null until setAnnotations supplies it
 * and can be replaced afterwards.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

public class DocumentSigningContext {

    private final WorkflPortfolio portfolio;
    private final Long orgId;
    private final WorkflDocument document;
    /**
     * Null until setAnnotations is called; the getter hands out the stored list itself, so every
     * caller shares the same list.
     */
    private List<PDFAnnotationDataItem> annotations;

    public DocumentSigningContext(WorkflPortfolio portfolio, Long orgId, WorkflDocument document) {
        this.portfolio = portfolio;
        this.orgId = orgId;
        this.document = document;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Returns the ID of the portfolio step, which the callers give as the second constructor
     * argument.
     */
    public Long getStepId() {
        return orgId;
    }

    public WorkflDocument getDocument() {
        return document;
    }

    public List<PDFAnnotationDataItem> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<PDFAnnotationDataItem> annotations) {
        this.annotations = annotations;
    }
}
