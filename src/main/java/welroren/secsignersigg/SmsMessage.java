/*
 * Immutable SMS value holding the recipient and the text, stamped with the moment it was created.
 */
package welroren.secsignersigg;

import java.util.Date;

public class SmsMessage
{
    private String recipient;
    private String text;
    private Date sentAt;

    public SmsMessage(
            String recipient,
            String text)
    {
        this.recipient = recipient;
        this.text = text;
        // Records the construction time, not the moment of delivery.
        this.sentAt = new Date();
    }

    public String getRecipient()
    {
        return this.recipient;
    }

    public String getText()
    {
        return this.text;
    }

    public Date getSentAt()
    {
        return this.sentAt;
    }
}
