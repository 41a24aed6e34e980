/*
 * Converts UserNotification to the persisted Notification entity and back, storing the parameters
 * as JSON in details and the type and reference id as strings. toNotification wraps any failure in
 * a RuntimeException, while fromNotification logs it and returns empty. Timestamps pass through
 * java.util.Date, so anything finer than milliseconds is lost on a round trip.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import welroren.notifications.persistence.Notification;

public class NotificationMapper {
    public static Notification toNotification(UserNotification n) throws IOException {
        try {
            Notification notification = new Notification();
            notification.setPersistedId(n.getId());
            notification.setUserId(n.getUserId());
            notification.setOrgId(n.getOrgId());
            // getCreatedAt must not be null, because Date.from throws on null and the catch then
            // wraps the exception.
            notification.setStartDate(Date.from(n.getCreatedAt()));
            notification.setRefId(n.getNotificationKey().toString());
            notification.setNotificationType(n.getType().getKey());
            notification.setDetails(Json.toJson(n.getParameters()));
            // The flags are copied into the entity's own fields: active to requiredAction,
            // dismissable to periodicCheck, visible to read, displayed to archived, mailable to
            // reminderEmails and silent to resolved.
            notification.setRequiredAction(n.isActive());
            notification.setPeriodicCheck(n.isDismissable());
            notification.setRead(n.isVisible());
            notification.setArchived(n.isDisplayed());
            notification.setReminderEmails(n.isMailable());
            // An empty optional timestamp is stored as null.
            notification.setLastEmailSent(n.getLastSentAt().map(Date::from).orElse(null));
            notification.setResolved(n.isSilent());
            notification.setArchivedAt(n.getDisplayedAt().map(Date::from).orElse(null));
            notification.setReminderCount(n.getSendCount());

            return notification;
        } catch (Exception e) {
            throw new RuntimeException("Error mapping notification to entity: " + n, e);
        }
    }

    public static Optional<UserNotification> fromNotification(Notification notification) {
        try {
            // Reads the columns into the builder: archived to collapsible, archivedAt to due time,
            // reminderEmails to closeable, read to visible, lastEmailSent to expiry, resolved to
            // silent and reminderCount to count.
            return Optional.of(
                new NotificationBuilder(
                    notification.getId(), notification.getUserId(), notification.getOrgId(),
                    UserNotificationType.fromKey(notification.getNotificationType()),
                    NotificationRefId.fromString(notification.getRefId()))
                    .setParameters(JsonParser.parse(notification.getDetails()).toMap())
                    .setCreatedAt(Instant.ofEpochMilli(notification.getStartDate().getTime()))
                    .setCollapsible(notification.isArchived())
                    .setDueTime(notification.getArchivedAt() == null ? null : Instant.ofEpochMilli(notification.getArchivedAt().getTime()))
                    .setCloseable(notification.getReminderEmails())
                    .setVisible(notification.isRead())
                    .setExpiry(notification.getLastEmailSent() == null ? null : Instant.ofEpochMilli(notification.getLastEmailSent().getTime()))
                    .setSilent(notification.isResolved())
                    .setCount(notification.getReminderCount())
                    .build());
        } catch (Exception e) {
            // Any exception, including the one a null start date causes, is logged with the type
            // key, and the entity maps to empty.
            Logger.logError("Error mapping entity to notification: " + notification.getNotificationType() + " Error: " + e.getMessage());
        }

        return Optional.empty();
    }
}
