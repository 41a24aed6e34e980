/*
 * Holds one attachment's raw bytes, file extension and sequence number, together with the
 * SignedDocumentTo passed in at construction, and builds a file name from them.
 */
package welroren.secsignersigg;

public class AttachmentTo extends TransferObject {

    private static final long serialVersionUID = 20220324001L;

    private byte[] content;

    private String extension;

    private Long sequence;
    
    private SignedDocumentTo document;

    public AttachmentTo(final SignedDocumentTo document) {
        super();
        this.document = document;
    }

    /**
     * Returns null while no extension is set; otherwise the document and sequence must also be
     * set. Example: document name "contract", sequence 0 and extension "PDF" give
     * "contract_1.pdf", because the sequence counts from zero while the name counts from one.
     */
    public String getFileName() {
        if (this.extension == null) {
            return null;
        }
        return this.document.getDocumentName() + "_" + (sequence.intValue() + 1) + "." + extension.toLowerCase();
    }

    public DocumentContent toFile() {
        return new DocumentContent(this.content, getFileName());
    }

    public void setContent(final byte[] content) {
        this.content = content;
    }

    public void setExtension(final String extension) {
        this.extension = extension;
    }

    public void setSequence(final Long sequence) {
        this.sequence = sequence;
    }

}
