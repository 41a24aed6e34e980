/*
 * Reports a MailConfigNotice while the admin SMTP host name is still the placeholder domain; in
 * every other case it returns an empty list.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mail.SmtpHostPort;

public class MailConfigChecker implements Checker {
    final RequestContext context;
    final Connection connection;

    public MailConfigChecker(@NotNull RequestContext context, @NotNull Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    @Override
    public List<UserNotification> check(Long orgId, Long userId) {
        Logger.logTrace("Mail Config Check started for Org " + orgId);
        List<UserNotification> notifications = new ArrayList<>();

        // if value from properties is equal the default value - show a information that the mail settings are not configured
        SmtpHostPort adminSmtp = context.getSettings().getMailAdminSmtpServer();
        // A missing SMTP setting gives no notice. The host comparison is exact and case-sensitive,
        // and the port is not examined.
        if (null != adminSmtp
            && "mail.your-mail-domain-here.com".equals(adminSmtp.getHostName())) {
            notifications.add(new MailConfigNotice(userId, orgId));
        }

        return notifications;
    }
}
