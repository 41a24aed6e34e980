/*
 * Carries signature display flags, size limits, a label and a lock flag, plus workflow document,
 * template document and step ids and an AnnotationRect. No field has a default, so a new instance
 * is all null, which keeps unset apart from false or zero. TransferObject.toMap with its default
 * leaves such null fields out.
 */
package welroren.secsignersigg;

public class SettingsTo extends TransferObject {

    private static final long serialVersionUID = 20230418001L;

    private Boolean signVisible;
    private Boolean timestamped;
    private Boolean embedded;
    /**
     * maxSize and minSize are stored as given; this class checks neither their sign nor their
     * order.
     */
    private Long maxSize;
    private Long minSize;
    private String label;
    private Boolean locked;

    /**
     * Like every Boolean getter here, returns null when unset, so unboxing the result directly in
     * a condition throws NullPointerException.
     */
    public Boolean getSignVisible() {
        return signVisible;
    }

    public void setSignVisible(Boolean signVisible) {
        this.signVisible = signVisible;
    }

    public Boolean getTimestamped() {
        return timestamped;
    }

    public void setTimestamped(Boolean timestamped) {
        this.timestamped = timestamped;
    }

    public Boolean getEmbedded() {
        return embedded;
    }

    public void setEmbedded(Boolean embedded) {
        this.embedded = embedded;
    }

    public Long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Long maxSize) {
        this.maxSize = maxSize;
    }

    public Long getMinSize() {
        return minSize;
    }

    public void setMinSize(Long minSize) {
        this.minSize = minSize;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    /**
     * signStack, endorsement and initials are separate flags; nothing here keeps them mutually
     * exclusive.
     */
    private Boolean signStack;
    private Boolean endorsement;
    private Boolean initials;
    /**
     * Each id may be null; setting one neither clears nor checks the others.
     */
    private Long workflowDocId;
    private Long templateDocId;
    private Long stepId;
    /**
     * The rect is kept by reference, so later edits to that AnnotationRect show through getRect.
     */
    private AnnotationRect rect;

    public Boolean getSignStack() {
        return signStack;
    }

    public void setSignStack(Boolean signStack) {
        this.signStack = signStack;
    }

    public Boolean getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(Boolean endorsement) {
        this.endorsement = endorsement;
    }

    public Boolean getInitials() {
        return initials;
    }

    public void setInitials(Boolean initials) {
        this.initials = initials;
    }

    public Long getWorkflowDocId() {
        return workflowDocId;
    }

    public void setWorkflowDocId(Long workflowDocId) {
        this.workflowDocId = workflowDocId;
    }

    public Long getTemplateDocId() {
        return templateDocId;
    }

    public void setTemplateDocId(Long templateDocId) {
        this.templateDocId = templateDocId;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public AnnotationRect getRect() {
        return rect;
    }

    public void setRect(AnnotationRect rect) {
        this.rect = rect;
    }
}
