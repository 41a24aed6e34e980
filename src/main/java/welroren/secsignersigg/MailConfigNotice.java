/*
 * Reminds admins about mail configuration with fixed translated text. It carries no parameters. It
 * can be dismissed and is mailed to users allowed the admin-notification and mail-configuration
 * operations. Its reminder link opens the mail configuration section of the server settings.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class MailConfigNotice extends UserNotification {
    public MailConfigNotice(@NotNull Long notificationId, @NotNull Long userId) {
        // There are no parameters, because the body and title are fixed translations.
        super(notificationId, userId, new HashMap<>(), true);
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    @Override
    public boolean isActive() {
        // It reports inactive even though its audience rule enables mail.
        return false;
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().dismissable(true).sendMail(true)
                .setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS, ServiceOperation.GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION).build();
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String u = orgTheme.translateToLocale("95000027", locale);
        return new StringBuilder(u);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.translateToLocale("95000061", locale);
        String body = renderBody(locale, orgTheme).toString();

        return Optional.of(new ReminderMailContent(withUnreadMarker(title), body));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        // The query selects the mail configuration part of the server settings page.
        String action = "/rest/v1/ServerConfiguration?open=mailconfig";

        return Optional.of(new OpenDeeplinkItem(action, "95000026"));
    }
}
