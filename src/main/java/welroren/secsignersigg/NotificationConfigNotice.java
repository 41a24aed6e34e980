/*
 * Shows admins a fixed, translated prompt about notification configuration. It sends no mail. It
 * cannot be dismissed: the constructor flag, isDismissable and the audience rule all say false.
 * Its only action is a deep link to the notification configuration settings.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class NotificationConfigNotice extends UserNotification {
    public NotificationConfigNotice(@NotNull Long notificationId, @NotNull Long userId) {
        // false here agrees with isDismissable and with dismissable(false) in the audience rule.
        super(notificationId, userId, new HashMap<>(), false);
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String u = orgTheme.translateToLocale("95000047", locale);
        return new StringBuilder(u);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        // No mail is built, which matches sendMail(false) in the audience rule.
        return Optional.empty();
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().dismissable(false).sendMail(false)
                .setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS).build();
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        String action = "/rest/v1/ServerConfiguration?open=notification-config";

        return Optional.of(new OpenDeeplinkItem(action, "95000048"));
    }
}
