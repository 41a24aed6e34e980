/*
 * Adds one PushSettingsNotification when either Apple push provider certificate file is set in the
 * server configuration; the notification names the whole secappserver.mobile.aps group by
 * wildcard.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PropertyChecker implements Checker {
    final RequestContext context;
    final Connection connection;

    public PropertyChecker(@NotNull RequestContext context, @NotNull Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    @Override
    public List<UserNotification> check(Long orgId, Long userId) {
        Logger.logTrace("Property Check started for Org " + orgId);

        ServerConfig settings = this.context.getSettings();
        List<UserNotification> notifications = new ArrayList<>();

        // Either property alone is enough, and both together still give only one notification.
        if (null != settings.getApsProviderCertFile() || null != settings.getApsOsxProviderCertFile()) {
            notifications.add(new PushSettingsNotification(userId, orgId, "secappserver.mobile.aps.*"));
        }

        Logger.logTrace("Property Check executed for Org " + orgId);

        return notifications;
    }

}
