package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Notes on folders and documents.
 *
 * Notes contain texts a user can put on a folder
 * or document.
 */
public class Note extends BusinessObject {

    private static final long serialVersionUID = 100002L;

    /**
     * SecSign ID of the originator of this note.
     */
    private String ownerSecSignId;

    /**
     * ID of the folder this note is put into.
     */
    private Long folderId;

    /**
     * ID of the document this note is put on.
     */
    private Long sdeDocumentId;

    /**
     * Content of this note as text.
     */
    private byte[] textNote;

    /**
     * isRead and isMarked flags of this note.
     */
    private NoteFlags flags;

    /**
     * The names here are the attributes reported by defAttributes; the text of the note travels
     * under "TextNote", while the flags are not listed at all.
     */
    private static final String[] attributeNames = {
        "DateCreated",
        "OwnerSecSignId",
        "TextNote",
        "FolderId",
        "SdeDocumentId",
    };

    @Override
    public void validate() throws LengthLimitException {
        // Only the owner is checked here; folder, document and text may all be null when
        // validation passes.
        String secSignId = getOwnerSecSignId();
        if (null == secSignId)
            throw new LengthLimitException(this, "OwnerSecSignId", BoErrorType.REQUIRED);
        // An owner SecSign ID may have at most 255 characters; 256 is rejected as too long.
        if (secSignId.length() > 255)
            throw new LengthLimitException(this, "OwnerSecSignId", BoErrorType.TOO_LONG);
    }

    public String getOwnerSecSignId() {
        return this.ownerSecSignId;
    }

    public void setOwnerSecSignId(String ownerSecSignId) {
        this.ownerSecSignId = ownerSecSignId;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    public void setFolderId(Long id) {
        this.folderId = id;
    }

    public Long getSdeDocumentId() {
        return this.sdeDocumentId;
    }

    public void setSdeDocumentId(Long id) {
        this.sdeDocumentId = id;
    }

    public byte[] getTextNote() {
        return this.textNote;
    }

    public void setTextNote(byte[] textNote) {
        this.textNote = textNote;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * A note without flags, or with flags whose read value is null or false, counts as unread.
     */
    public boolean isRead() {
        return this.flags != null && Boolean.TRUE.equals(this.flags.getIsRead());
    }

    /**
     * The flags are held only on this object and are not among the attributes listed above.
     */
    public void setFlags(NoteFlags noteFlags) {
        this.flags = noteFlags;
    }


    /** When the note was created (attribute "DateCreated"). */
    private java.util.Date dateCreated;

    public java.util.Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(java.util.Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
