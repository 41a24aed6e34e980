/*
 * Wraps a SigAnnotation business object with a visibility flag, sort order, edit flag, and step
 * and portfolio ids; every field starts null.
 */
package welroren.secsignersigg;

import welroren.bo.SigAnnotation;

public class SigAnnotationTo extends TransferObject {

    private static final long serialVersionUID = 20230418001L;

    /**
     * Kept by reference. Edits made through getAnnotation change the caller's SigAnnotation, and
     * edits to the caller's object show up here.
     */
    private SigAnnotation annotation;
    private Boolean visible;
    /**
     * Stored as given; this class does not sort or renumber anything.
     */
    private Long sortOrder;

    public SigAnnotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(SigAnnotation annotation) {
        this.annotation = annotation;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Null until set, and unboxing an unset value throws NullPointerException.
     */
    private Boolean sigAnnotationEdit;
    private Long stepId;
    private Long portfolioId;

    public Boolean getSigAnnotationEdit() {
        return sigAnnotationEdit;
    }

    public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
        this.sigAnnotationEdit = sigAnnotationEdit;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }
}
