package welroren.secsignersigg;

/**
 * An email that {@link EmailBuilder} has sent: the entry built for its last recipient (subject as
 * name, text as reason, sender address as location).
 */
public class SentEmail
{
    private final SignatureEntryTo entry;
    /**
     * This is read once, when the record is built, so later mails sent in the same thread do not
     * change it.
     */
    private final String messageId;

    public SentEmail(SignatureEntryTo entry)
    {
        this.entry = entry;
        // the mails are sent in the thread that builds this record
        this.messageId = MailMessage.getLastMessageId();
    }

    public SignatureEntryTo getEntry()
    {
        return entry;
    }

    /**
     * @return the Message-ID header of the sent mail, or null if the mail had none (its sender
     *         address has no domain)
     */
    public String getMessageId()
    {
        return messageId;
    }
}
