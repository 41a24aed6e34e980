/*
 * Builds the settings map for a user's notification preferences: the offerable notification types,
 * the types the user chose, the mail option, the reminder interval and frequency, and the
 * recipient address when one is known.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class NotificationSettingsMapper {
    public static Map<String, Object> toSettingsMap(@NotNull Optional<NotificationMailJob.Recipient> recipient, @NotNull NotificationConfiguration notificationConfig) {

        // Offered types are the immediate ones, named by their enum constants in declaration
        // order.
        List<String> immediateNotifications = Arrays.stream(UserNotificationType.values())
                .filter(UserNotificationType::isImmediate)
                .map(Enum::name)
                .collect(Collectors.toList());

        Map map = new HashMap();
        map.put("notifications_types", immediateNotifications);
        map.put("selected_notification_types", notificationConfig.getUserSettings().getCustomSelectedNotificationTypes().stream().map(Enum::name).collect(Collectors.toList()));
        map.put("email_sent_option", notificationConfig.getUserSettings().getEmailSentOption().toString());
        // The email_recipient key is left out entirely, rather than set to null, when no recipient
        // is present.
        recipient.ifPresent(x -> map.put("email_recipient", x.getEmail()));
        map.put("email_reminder_interval_in_days", notificationConfig.getUserSettings().getReminderIntervalInDays());
        map.put("email_reminder_frequency", notificationConfig.getUserSettings().getReminderFrequency());

        return map;
    }
}
