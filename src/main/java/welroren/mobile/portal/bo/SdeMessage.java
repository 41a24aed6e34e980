package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * A message exchanged between users.
 *
 * A message is sent from one user to one or multiple receivers.
 */
public class SdeMessage extends BusinessObject implements Comparable<SdeMessage> {

    private static final long serialVersionUID = 100016L;

    /**
     * SecSign ID of the user sending the message.
     */
    private String senderSecSignId;

    /**
     * Subject of the message.
     */
    private String subject;

    /**
     * Content of the text note of the message.
     */
    private byte[] textNote;

    /**
     * Notification mode for the sender, see NotificationMode.toModeName.
     */
    private Integer notifySenderMode;

    /**
     * Set of documents attached to this message.
     */
    private SdeDocument[] documents;

    /**
     * Set of receivers of this message.
     */
    private MessageReceiver[] receivers;

    /**
     * The folder this message is stored in.
     */
    private Long folderId;

    /**
     * Flag if the sender was informed that the message was opened.
     */
    private Boolean senderIsInformed;

    /**
     * ID of the message this one replies to.
     */
    private Long inReplyToMsgId;

    /**
     * Label type of this message.
     */
    private Integer labelTypeId;

    /**
     * Date at which the message was deleted.
     */
    private Date dateDeleted;

    /**
     * Flags this message the current user has.
     */
    private MessageFlags flags;

    /**
     * Link to the previous message in a thread.
     */
    private SdeMessage inReplyTo;

    /**
     * These are the attribute names reported for a message. The documents, the receivers, the
     * flags and the reply chain are not in this list.
     */
    private static final String[] attributeNames = {
        "DateCreated",
        "SenderSecSignId",
        "Subject",
        "TextNote",
        "NotifySenderMode",
        "folderId",
        "SenderIsInformed",
        "inReplyToMsgId",
        "LabelTypeId",
        "dateDeleted",
    };

    /**
     * Validate this message.
     */
    @Override
    public void validate() throws LengthLimitException {
        // The sender ID is required and may have at most 255 characters.
        String value = this.getSenderSecSignId();
        if (null == value)
            throw new LengthLimitException(this, "SenderSecSignId", BoErrorType.REQUIRED);
        if (value.length() > 255)
            throw new LengthLimitException(this, "SenderSecSignId", BoErrorType.TOO_LONG);

        // The subject is optional, but if it is set it may have at most 255 characters.
        value = this.getSubject();
        if (null != value && value.length() > 255)
            throw new LengthLimitException(this, "Subject", BoErrorType.TOO_LONG);

        if (null == this.getNotifySenderMode())
            throw new LengthLimitException(this, "NotifySenderMode", BoErrorType.REQUIRED);

        if (null == this.getFolderId())
            throw new LengthLimitException(this, "FolderId", BoErrorType.REQUIRED);

        if (null == this.getSenderIsInformed())
            throw new LengthLimitException(this, "SenderIsInformed", BoErrorType.REQUIRED);

        // A missing label type is reported under the attribute name "Label", not "LabelTypeId".
        if (null == this.getLabelTypeId())
            throw new LengthLimitException(this, "Label", BoErrorType.REQUIRED);

    }

    public String getSenderSecSignId() {
        return this.senderSecSignId;
    }

    public void setSenderSecSignId(String senderSecSignId) {
        this.senderSecSignId = senderSecSignId;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public byte[] getTextNote() {
        return this.textNote;
    }

    public void setTextNote(byte[] bs) {
        this.textNote = bs;
    }

    public Integer getNotifySenderMode() {
        return this.notifySenderMode;
    }

    public void setNotifySenderMode(Integer mode) {
        this.notifySenderMode = mode;
    }

    public SdeDocument[] getDocuments() {
        return this.documents;
    }

    public void setDocuments(SdeDocument[] documents) {
        this.documents = documents;
    }

    public MessageReceiver[] getReceivers() {
        return this.receivers;
    }

    public void setReceivers(MessageReceiver[] receivers) {
        this.receivers = receivers;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Boolean getSenderIsInformed() {
        return this.senderIsInformed;
    }

    public void setSenderIsInformed(Boolean senderIsInformed) {
        this.senderIsInformed = senderIsInformed;
    }

    public Long getInReplyToMsgId() {
        return this.inReplyToMsgId;
    }

    public void setInReplyToMsgId(Long id) {
        this.inReplyToMsgId = id;
    }

    public Integer getLabelTypeId() {
        return this.labelTypeId;
    }

    public void setLabelTypeId(Integer labelTypeId) {
        this.labelTypeId = labelTypeId;
    }

    public Date getDateDeleted() {
        return this.dateDeleted;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    public MessageFlags getFlags() {
        return this.flags;
    }

    /**
     * Set the status flags of this message.
     */
    public void setFlags(MessageFlags flags) {
        this.flags = flags;
    }

    /**
     * Insert a message into the chain of previous messages, newer
     * messages first.
     */
    public void insertByDate(SdeMessage msg) {
        // If the chain below this message is empty, msg simply becomes its first link.
        if (null == this.inReplyTo)
            this.inReplyTo = msg;
        else {
            // A message older than the current link is passed further down the chain.
            if (msg.compareTo(this.inReplyTo) < 0)
                this.inReplyTo.insertByDate(msg);
            else {
                // Otherwise msg takes the current link's place and the old link is reinserted
                // below it. Messages with equal dates are placed ahead of the existing link.
                msg.insertByDate(this.inReplyTo);
                this.inReplyTo = msg;
            }
        }
    }

    /**
     * Messages are ordered by start date, oldest first. A null other message, or one with no start
     * date, sorts before this one; a message with no date sorts first, and if both dates are
     * missing the result is 1.
     */
    @Override
    public int compareTo(SdeMessage other) {
        if (null == other)
            return 1;
        SdeMessage thisMessage = this;
        SdeMessage otherMessage = other;
        Date d1 = thisMessage.getStartDate();
        Date d2 = otherMessage.getStartDate();
        if (d2 == null)
            return 1;
        if (d1 == null)
            return -1;
        return d1.compareTo(d2);
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** When the object was created (attribute "DateCreated"). */
    private Date dateCreated;

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
