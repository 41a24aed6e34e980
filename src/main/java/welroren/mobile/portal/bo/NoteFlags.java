/*
 * Holds one SecSign ID's read and marked flags for one note. Callers fill the four values through
 * the setters, then validate requires the note ID, a SecSign ID of at most 255 characters, and
 * both flags to be non-null, checked in that order so the first failing value is the one reported.
 * getIdName names the two fields that form the key, and isPersistent reports false to the base
 * class.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Read/marked flags for a note of a particular SecSign ID.
 */
public class NoteFlags extends BusinessObject {

    private static final long serialVersionUID = 100001L;

    /**
     * ID of note these flags refer to.
     */
    private Long noteId;

    /**
     * SecSignID these flags refer to.
     */
    private String secSignId;

    /**
     * Flag if the note was seen by the specific SecSign ID.
     */
    private Boolean isRead;

    /**
     * Flag if the note was marked by the specific SecSign ID.
     */
    private Boolean isMarked;

    /**
     * Shared static array returned as is by defAttributes, so every instance hands out the same
     * one.
     */
    private static final String[] attributeNames = {
        "NoteId",
        "SecSignId",
        "IsRead",
        "IsMarked"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        // An object missing both the note ID and the flags reports only NoteId.
        if (null == this.getNoteId())
            throw new LengthLimitException(this, "NoteId", BoErrorType.REQUIRED);
        String secSignId2 = this.getSecSignId();
        if (null == secSignId2)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.REQUIRED);
        if (secSignId2.length() > 255)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);
        // Boolean.FALSE passes and only null is rejected, so an unread note must still carry an
        // explicit false.
        if (null == this.getIsRead())
            throw new LengthLimitException(this, "IsRead", BoErrorType.REQUIRED);
        if (null == this.getIsMarked())
            throw new LengthLimitException(this, "IsMarked", BoErrorType.REQUIRED);
    }

    public Long getNoteId() {
        return this.noteId;
    }

    public void setNoteId(Long id) {
        this.noteId = id;
    }

    public String getSecSignId() {
        return this.secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public Boolean getIsRead() {
        return this.isRead;
    }

    public void setIsRead(Boolean flag) {
        this.isRead = flag;
    }

    public Boolean getIsMarked() {
        return this.isMarked;
    }

    public void setIsMarked(Boolean flag) {
        this.isMarked = flag;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getIdName() {
        return "NoteId,secSignId";
    }

}
