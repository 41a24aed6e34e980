/*
 * Tells admins about push notification settings and names one affected property. The constructor
 * stores the property under a single key. renderBody substitutes it into a translated template,
 * and getMailContent wraps that body with a translated title. The reminder link opens the push
 * notification settings.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class PushSettingsNotification extends UserNotification {
    public PushSettingsNotification(@NotNull Long notificationId, @NotNull Long userId, @NotNull String property) {
        super(notificationId, userId, buildParams(property), true);
    }

    private static Map<String, Object> buildParams(String property) {
        Map<String, Object> map = new HashMap<>();
        map.put("PROPERTY", property);
        return map;
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().dismissable(true).sendMail(true)
                .setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS).build();
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String u = orgTheme.translateToLocale("95000029", locale);
        Optional<String> osProperty = getStringParameter("PROPERTY");
        // replaceAll fills every %s with the property. A missing property gives "", so no
        // placeholder remains.
        u = u.replaceAll("%s", osProperty.orElse(""));
        return new StringBuilder(u);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        // The title reuses the translation key that NotificationConfigNotice uses for its body.
        String title = orgTheme.translateToLocale("95000047", locale);
        String body = renderBody(locale, orgTheme).toString();

        return Optional.of(new ReminderMailContent(withUnreadMarker(title), body));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        String action = "/rest/v2/PushNotificationSettings";

        // This notice links to a versioned push settings endpoint rather than the server
        // configuration page.
        return Optional.of(new OpenDeeplinkItem(action, "95000028"));
    }
}
