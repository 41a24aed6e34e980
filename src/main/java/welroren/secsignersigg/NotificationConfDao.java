/*
 * Loads, creates and updates the notification configuration stored for an organization and user.
 * Lookups fill a NotificationConf example with both ids, run the inherited findByExample, and
 * convert each row through NotificationConfMapper, dropping rows that map to empty. Writes go the
 * other way through the same mapper into insert or updateBoDefault. findOrCreateConfiguration
 * reads first and inserts a fresh configuration only when nothing is found.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import welroren.notifications.persistence.NotificationConf;

public class NotificationConfDao extends BaseDao<NotificationConf> {

    @Override
    protected NotificationConf createBo() {
        return new NotificationConf();
    }

    public NotificationConfDao(final RequestContext requestContext, final DaoConfig thread) {
        super(requestContext, thread);
    }

    public NotificationConfiguration findOrCreateConfiguration(final Long orgId, final Long user,
                                                               final Connection connection)
            throws SQLException, IOException, BoException, SecSignerException {
        // If no stored row maps successfully, a new NotificationConfiguration built from only the
        // two ids is inserted, and that in-memory object is returned rather than a reread row.
        Optional<NotificationConfiguration> configuration = findConfiguration(orgId, user, connection);

        if (configuration.isPresent()) {
            return configuration.get();
        } else {
            configuration = Optional.of(new NotificationConfiguration(orgId, user));
            insert(
                    NotificationConfMapper.toNotificationConf(configuration.get()),
                    connection
            );
            return configuration.get();
        }

    }

    public Optional<NotificationConfiguration> findConfiguration(final Long orgId,
                                                                 final Long technicalUserId,
                                                                 final Connection connection) throws SQLException {

        Objects.requireNonNull(technicalUserId, "OrgId is required and cannot be null.");

        final NotificationConf searchCriteria = new NotificationConf();

        searchCriteria.setOrgId(orgId);
        searchCriteria.setUserId(technicalUserId);

        // When several rows match, findFirst keeps the first in the order findByExample returns
        // them. Unconvertible rows are skipped, so a result made only of such rows gives an empty
        // Optional.
        return findByExample(searchCriteria, connection).stream()
                .map(NotificationConfMapper::toNotification)
                .filter(Optional::isPresent).map(Optional::get)
                .findFirst();
    }

    public void updateConfiguration(
            final NotificationConfiguration configuration,
            final Connection connection) throws SQLException, SecSignerException, LengthLimitException, IOException {

        // A null configuration fails here with NullPointerException from getOrgId, before anything
        // is mapped or written.
        Objects.requireNonNull(configuration.getOrgId(), "OrgId is required and cannot be null.");

        updateBoDefault(NotificationConfMapper.toNotificationConf(configuration), connection);
        // Logged only after updateBoDefault returns; an exception from it skips this line.
        Logger.logInfo("Successfully updated NotificationConfiguration " + configuration);
    }
}
