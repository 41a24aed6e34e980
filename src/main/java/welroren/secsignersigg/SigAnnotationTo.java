package welroren.secsignersigg;

import welroren.bo.SigAnnotation;

/**
 * Transfer object for a signature annotation, its visibility flag and its sort position. Any field
 * may be null.
 */
public class SigAnnotationTo extends TransferObject {

    private static final long serialVersionUID = 20230418001L;

    private SigAnnotation annotation;
    private Boolean visible;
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

}
