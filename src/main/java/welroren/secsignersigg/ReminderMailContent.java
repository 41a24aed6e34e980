/*
 * Immutable subject and body pair that a notification returns for a reminder mail.
 * NotificationMailJob copies them into the %SUBJECT% and %BODY% mail parameters.
 */
package welroren.secsignersigg;

/**
 * Wrapping class for mail content
 */
public class ReminderMailContent {

    private final String subject;
    private final String body;

    public ReminderMailContent(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "ReminderMailContent{" +
                "subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
    
}
