package welroren.secsignersigg;

/**
 * An email that {@link EmailBuilder} has sent: the entry built for its last recipient (subject as
 * name, text as reason, sender address as location).
 */
public class SentEmail
{
    private final SignatureEntryTo entry;

    public SentEmail(SignatureEntryTo entry)
    {
        this.entry = entry;
    }

    public SignatureEntryTo getEntry()
    {
        return entry;
    }

    /**
     * The mail transport generates the Message-ID header itself and does not hand it back, so
     * the ID is not known here.
     *
     * @return null
     */
    public String getMessageId()
    {
        return null;
    }
}
