/*
 * Checked exception that NotificationDao.getNotification throws when a reference id matches no
 * notification.
 */
package welroren.secsignersigg;

public class NotificationNotFoundException extends Exception {
    public NotificationNotFoundException(String message) {
        super(message);
    }
}
