/*
 * Queries and changes stored notifications, always scoped by organization id. Each finder fills a
 * Notification example object with criteria, runs the inherited findByExample, and maps rows to
 * UserNotification through NotificationMapper, silently dropping rows the mapper returns empty
 * for. The state-change methods load one notification by reference id through getNotification,
 * apply a UserNotification transition and write it back through update, so an unknown id raises
 * NotificationNotFoundException before any write. incrementReminder and disableMailReminder run
 * that same flow but report failure as false, and persistAll logs each failed insert and
 * continues.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.notifications.persistence.Notification;

public class NotificationDao extends BaseDao<Notification> {

    @Override
    protected Notification createBo() {
        return new Notification();
    }

    public NotificationDao(final RequestContext requestContext, final DaoConfig thread) {
        super(requestContext, thread);
    }

    public List<UserNotification> findNotifications(
            final Connection connection,
            final Long lTechnicalUserId,
            final NotificationFilter filter,
            Long lOrgId
    ) throws SQLException {

        // Only the org id is enforced. The filter must be non-null because its getters are called
        // directly.
        Objects.requireNonNull(lOrgId, "OrgId is required and cannot be null.");

        final Notification searchCriteria = new Notification();

        searchCriteria.setUserId(lTechnicalUserId);
        searchCriteria.setOrgId(lOrgId);

        // Each optional filter value is applied only when present, so an empty filter narrows by
        // user and org alone. For example, acknowledged = true with no type sets read to true and
        // leaves archived and notification type unset.
        filter.getArchived().ifPresent(searchCriteria::setArchived);
        filter.getAcknowledged().ifPresent(searchCriteria::setRead);
        // The criterion takes the type's key string from UserNotificationType.getKey, not the enum
        // value.
        filter.getType().map(UserNotificationType::getKey).ifPresent(searchCriteria::setNotificationType);

        // The sort order is applied on every call, even when no optional filter value is present.
        searchCriteria.setOrderBy(filter.getSortOrder().getOrderClause());

        return findByExample(searchCriteria, connection).stream()
                .map(NotificationMapper::fromNotification).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    public UserNotification getNotification(
            NotificationRefId refId, Long lOrgId, final Connection connection
    ) throws SQLException, NotificationNotFoundException {
        // Turns the Optional lookup into a checked exception, so the state-change methods can call
        // a transition directly on the result.
        Optional<UserNotification> optionalApiNotification = findNotification(refId, lOrgId, connection);
        if (optionalApiNotification.isPresent()) {
            return optionalApiNotification.get();
        } else {
            throw new NotificationNotFoundException("Notification with ref id "
                    + refId + " could not be found.");
        }
    }

    public Optional<UserNotification> findNotification(
            final NotificationRefId refId, Long lOrgId,
            final Connection connection
    ) throws SQLException {

        Objects.requireNonNull(lOrgId, "OrgId is required and cannot be null.");

        final Notification searchCriteria = new Notification();

        // The ref id is matched by its string form. No user id is set, so a matching notification
        // of any user in the org can be returned.
        searchCriteria.setRefId(refId.toString());
        searchCriteria.setOrgId(lOrgId);

        // If several rows share a ref id, findFirst takes the first under this order:
        // requiredAction descending, then newest dateCreated.
        searchCriteria.setOrderBy("requiredAction DESC, dateCreated DESC");

        return findByExample(searchCriteria, connection).stream()
                .map(NotificationMapper::fromNotification).filter(Optional::isPresent).map(Optional::get).findFirst();
    }

    public List<UserNotification> findPendingNotifications(
            Long lOrgId,
            final Connection connection
    ) throws SQLException {

        Objects.requireNonNull(lOrgId, "OrgId is required and cannot be null.");

        final Notification searchCriteria = new Notification();

        // Pending here means unread, not archived, unresolved and with reminder e-mails on, across
        // every user of the org, since no user id is set.
        searchCriteria.setRead(false);
        searchCriteria.setArchived(false);

        // Unresolved and with reminder e-mails enabled
        searchCriteria.setResolved(false);
        searchCriteria.setReminderEmails(true);

        searchCriteria.setOrgId(lOrgId);

        return findByExample(searchCriteria, connection).stream()
                .map(NotificationMapper::fromNotification).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    public List<UserNotification> findVisibleNotifications(
            final Long technicalUserId,
            Long lOrgId,
            final Connection connection
    ) {

        Objects.requireNonNull(lOrgId, "OrgId is required and cannot be null.");

        final Notification searchCriteria = new Notification();

        // Same read, archived and resolved criteria as the pending query, but limited to one user
        // and without the reminder e-mail condition.
        searchCriteria.setUserId(technicalUserId);
        searchCriteria.setRead(false);
        searchCriteria.setArchived(false);
        searchCriteria.setResolved(false);
        searchCriteria.setOrgId(lOrgId);

        // A database failure is logged as a warning and returned as an empty list, so callers
        // cannot tell an error from having no notifications.
        try {
            return findByExample(searchCriteria, connection).stream()
                    .map(NotificationMapper::fromNotification).filter(Optional::isPresent).map(Optional::get)
                    .collect(Collectors.toList());
        } catch (SQLException e) {
            Logger.logWarning("Notifications could not be loaded. " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Finds the unresolved notifications with periodic check of the given user and organization.
     *
     * @param lUserId id of expected user owner
     * @param lOrgId id of the organization
     * @param connection database connection
     * @return the matching notifications
     */
    public List<UserNotification> findArchivedNotifications(
            final Long lUserId, Long lOrgId,
            final Connection connection
    ) throws SQLException {

        Objects.requireNonNull(lOrgId, "OrgId is required and cannot be null.");

        Notification searchCriteria = new Notification();

        searchCriteria.setUserId(lUserId);
        // Archived state is not one of the criteria; selection rests on the periodic-check flag
        // being true and resolved being false.
        searchCriteria.setPeriodicCheck(true);
        searchCriteria.setResolved(false);
        searchCriteria.setOrgId(lOrgId);

        return findByExample(searchCriteria, connection).stream()
                .map(NotificationMapper::fromNotification).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    public List<UserNotification> findActiveNotifications(
            final Long lUserId, Long lOrgId,
            final Connection connection
    ) throws SQLException {

        Objects.requireNonNull(lOrgId, "OrgId is required and cannot be null.");

        Notification searchCriteria = new Notification();

        searchCriteria.setUserId(lUserId);
        // Counterpart of the periodic-check query: every notification of the user with periodic
        // check off, whatever its read, archived or resolved state.
        searchCriteria.setPeriodicCheck(false);
        searchCriteria.setOrgId(lOrgId);

        return findByExample(searchCriteria, connection).stream()
                .map(NotificationMapper::fromNotification).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    public void archive(
            NotificationRefId refId, Long lOrgId,
            final Connection connection)
            throws SQLException, SecSignerException, LengthLimitException, IOException, NotificationNotFoundException {
        // A null refId throws NullPointerException here, before any lookup.
        Logger.logInfo("Archiving initiated for Notification " + refId.toString());
        // Archiving calls show() on the loaded notification; the naming of the two methods does
        // not line up, so check the UserNotification methods before swapping them.
        update(getNotification(refId, lOrgId, connection).show(), connection);
    }

    public void unarchive(
            NotificationRefId refId, Long lOrgId,
            final Connection connection)
            throws SQLException, SecSignerException, LengthLimitException, IOException, NotificationNotFoundException {
        Logger.logInfo("Unarchiving initiated for Notification " + refId.toString());
        // Mirror of archive: the loaded notification goes through hide() and the result is written
        // back.
        update(getNotification(refId, lOrgId, connection).hide(), connection);
    }

    public void markAsRead(
            NotificationRefId refId, Long lOrgId,
            final Connection connection)
            throws SQLException, SecSignerException, LengthLimitException, IOException, NotificationNotFoundException {
        Logger.logInfo("Marking as read initiated for Notification " + refId.toString());
        // markAsRead writes the result of makeVisible and unmarkAsRead that of makeInvisible;
        // neither writes if getNotification throws.
        update(getNotification(refId, lOrgId, connection).makeVisible(), connection);
    }

    public void unmarkAsRead(
            NotificationRefId refId, Long lOrgId,
            final Connection connection)
            throws SQLException, SecSignerException, LengthLimitException, IOException, NotificationNotFoundException {
        Logger.logInfo("Unmarking as read initiated for Notification " + refId.toString());
        update(getNotification(refId, lOrgId, connection).makeInvisible(), connection);
    }

    public void resolve(
            NotificationRefId refId, Long lOrgId,
            final Connection connection)
            throws SQLException, SecSignerException, LengthLimitException, IOException, NotificationNotFoundException {
        Logger.logInfo("Resolving initiated for Notification " + refId.toString());
        // Resolving writes back the result of markSilent on the loaded notification.
        update(getNotification(refId, lOrgId, connection).markSilent(), connection);
    }

    public void applyFix(
            NotificationRefId refId, Long lOrgId,
            final Connection connection)
            throws SQLException, SecSignerException, LengthLimitException, IOException, NotificationNotFoundException {
        Logger.logInfo("Application of Fix initiated for Notification " + refId.toString());
        // Nothing is written here. The chain runs the Trigger only if the notification, its
        // reminder template and that template's target are all present, so an unknown ref id is a
        // silent no-op rather than NotificationNotFoundException.
        findNotification(refId, lOrgId, connection)
                .flatMap(UserNotification::getReminderTemplate)
                .flatMap(SignatureRequestBase::getOptionalTarget)
                .ifPresent(Trigger::run);
    }

    public boolean incrementReminder(
            NotificationRefId refId, Long lOrgId,
            final Connection connection) {
        // Any exception, including NotificationNotFoundException and runtime errors, is logged and
        // returned as false. True means update returned normally after recordSend.
        try {
            Logger.logInfo("Increment Reminder for Notification " + refId.toString());
            update(getNotification(refId, lOrgId, connection).recordSend(), connection);
            return true;
        } catch (Exception e) {
            Logger.logError("Reminder counter for notification " + refId + " and org " + lOrgId
                    + " could not be incremented. " + e.getMessage());
            return false;
        }
    }

    public boolean disableMailReminder(
            NotificationRefId refId, Long lOrgId,
            final Connection connection) {
        try {
            Logger.logInfo("Disable Mail Reminder for Notification " + refId.toString());
            // Same catch-all pattern as incrementReminder, writing the result of disableMail.
            update(getNotification(refId, lOrgId, connection).disableMail(), connection);
            return true;
        } catch (Exception e) {
            Logger.logError("Mail Reminder for notification " + refId + " and org " + lOrgId
                    + " could not be disabled. " + e.getMessage());
            return false;
        }
    }

    public void update(
            final UserNotification apiNotification,
            final Connection connection) throws SQLException, SecSignerException, LengthLimitException, IOException {

        // A null org id throws NullPointerException before mapping, so nothing is written.
        Objects.requireNonNull(apiNotification.getOrgId(), "OrgId is required and cannot be null.");

        updateBoDefault(NotificationMapper.toNotification(apiNotification), connection);
        Logger.logInfo("Successfully updated notification " + apiNotification.getNotificationKey());
    }

    public void persistAll(List<UserNotification> notifications, final Connection connection) {

        // Each notification is inserted on its own over the shared connection. A failure is logged
        // and the loop moves on, so part of the list can be stored while the caller gets no
        // failure signal.
        notifications.forEach(notification -> {
            try {
                persist(notification, connection);
            } catch (Exception e) {
                Logger.logError("Persisting new Notification {} was unsuccessful. " + notification);
            }
        });
    }

    public void persist(
            final UserNotification apiNotification,
            final Connection connection
    ) throws IOException, BoException, SecSignerException, SQLException {

        // Same org id precondition as update. The success log comes only after insert returns.
        Objects.requireNonNull(apiNotification.getOrgId(), "OrgId is required and cannot be null.");

        insert(NotificationMapper.toNotification(apiNotification), connection);
        Logger.logInfo("Successfully persisted notification " + apiNotification.getNotificationKey());
    }
}
