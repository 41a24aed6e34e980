package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed document together with its attachments. The attachments list is mutable and returned
 * directly.
 */
public class SignedDocumentTo extends TransferObject {

    private static final long serialVersionUID = 20220324001L;

    /** Serial number of the signed document. */
    private Long documentSerial;

    /** Name of the signed document. */
    private String documentName;

    private Long totalSize;

    /**
     * The created and modified times have setters only.
     */
    private Long createdAt;

    private Long modifiedAt;

    private List<AttachmentTo> attachments = new ArrayList<>();

    private Boolean complete;

    public Boolean getComplete() {
        return complete;
    }

    public List<AttachmentTo> getAttachments() {
        return attachments;
    }

    public void setComplete(final Boolean complete) {
        this.complete = complete;
    }

    public String getDocumentName() {
        return documentName;
    }

    /**
     * Gets the signed document serial in long integer.
     * 
     * @return The signed document serial in long integer.
     */
    public Long getDocumentSerial() {
        return documentSerial;
    }

    /**
     * Sets the signed document created at moment.
     * 
     * @param createdAt The signed document created at moment.
     */
    public void setCreatedAt(final Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setModifiedAt(final Long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setDocumentName(final String documentName) {
        this.documentName = documentName;
    }

    public void setTotalSize(final Long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Attachments are stored in insertion order. Duplicates and nulls are not checked.
     */
    public void addAttachment(final AttachmentTo attachment) {
        attachments.add(attachment);
    }

    public void setDocumentSerial(final Long documentSerial) {
        this.documentSerial = documentSerial;
    }

    public Long getTotalSize() {
        return totalSize;
    }

}
