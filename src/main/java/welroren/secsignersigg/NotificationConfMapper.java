/*
 * Converts between the persisted notification configuration entity and the
 * NotificationConfiguration model, in both directions. Nullable Date columns become empty
 * Optionals and back, and user settings travel as a JSON string built from, and read into, a
 * settings map.
 */
package welroren.secsignersigg;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import welroren.notifications.persistence.NotificationConf;

public class NotificationConfMapper {

    public static Optional<NotificationConfiguration> toNotification(NotificationConf entity) {
        // Always returns a present Optional. A null timestamp maps to empty; otherwise its epoch
        // milliseconds become an Instant.
        return Optional.of(new NotificationConfiguration(
                entity.getOrgId(),
                entity.getUserId(),
                (entity.getLastPeriodicJob() == null)
                        ? Optional.empty()
                        : Optional.of(Instant.ofEpochMilli(entity.getLastPeriodicJob().getTime())),
                (entity.getLastEmailJobRun() == null)
                        ? Optional.empty()
                        : Optional.of(Instant.ofEpochMilli(entity.getLastEmailJobRun().getTime())),
                parseSettings(entity.getUserSettings())));
    }

    /**
     * Null or unparseable JSON both yield default settings; only a parse failure is logged.
     */
    private static NotificationUserSettings parseSettings(String userSettings) {
        try {
            return (userSettings != null)
                    ? NotificationUserSettings.fromMap(JsonParser.parse(userSettings).toMap())
                    : new NotificationUserSettings();
        } catch (JsonParseException e) {
            Logger.logWarning("UserSetting for could not be parsed.");
            return new NotificationUserSettings();
        }
    }

    public static NotificationConf toNotificationConf(NotificationConfiguration notification) {
        // Empty run timestamps are stored as null, which toNotification reads back as empty.
        return new NotificationConf(
                notification.getUserId(),
                notification.getOrgId(),
                Json.toJson(notification.getUserSettings().toMap()),
                notification.getLastPeriodicCheckJobRun().map(Date::from).orElse(null),
                notification.getLastEmailJobRun().map(Date::from).orElse(null)
        );
    }
}
