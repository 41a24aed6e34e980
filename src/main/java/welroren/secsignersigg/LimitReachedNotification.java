/*
 * Tells admins that a license limit of a given type has been reached. The only parameter is the
 * enum constant's name, restored with LicenseType.valueOf. renderBody and getMailContent each
 * repeat that lookup; if it is absent, they log a warning and return an empty body or no mail.
 * Otherwise the type's translated name replaces %t in the body template and in a separate title
 * template.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class LimitReachedNotification extends UserNotification {
    public LimitReachedNotification(@NotNull Long notificationId, @NotNull Long userId, LicenseType licenseType) {
        super(notificationId, userId, buildParams(licenseType), true);
    }

    private static Map<String, Object> buildParams(LicenseType licenseType) {
        Map<String, Object> map = new HashMap<>();
        // Stored by name; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        map.put("LIMIT_TYPE", licenseType.name());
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
                .setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS, ServiceOperation.LICENSE_DETAILS).build();
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        Optional<LicenseType> osLimitType = getStringParameter("LIMIT_TYPE").map(LicenseType::valueOf);

        if (!osLimitType.isPresent()) {
            Logger.logWarning("Limit Type could not be parsed.");
            return new StringBuilder();
        }

        String u = orgTheme.translateToLocale(osLimitType.get().getCode(), locale);
        // The type's code is translated first, then placed into every %t of the body template.
        // There is no numeric placeholder here, unlike the exceeded and remaining-quota notices.
        u = orgTheme.translateToLocale("95000109", locale).replaceAll("%t", u);
        return new StringBuilder(u);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        Optional<LicenseType> osLimitType = getStringParameter("LIMIT_TYPE").map(LicenseType::valueOf);

        if (!osLimitType.isPresent()) {
            Logger.logWarning("Limit Type could not be parsed.");
            return Optional.empty();
        }

        String t = orgTheme.translateToLocale(osLimitType.get().getCode(), locale);
        // The title uses its own template key, while the body comes from renderBody.
        String title = orgTheme.translateToLocale("95000056", locale).replaceAll("%t", t);
        String body = renderBody(locale, orgTheme).toString();

        return Optional.of(new ReminderMailContent(withUnreadMarker(title), body));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        // This is the same license deep link shared with the exceeded and remaining-quota notices.
        return Optional.of(new OpenDeeplinkItem("/rest/v1/ServerConfiguration?licence", "95000058"));
    }
}
