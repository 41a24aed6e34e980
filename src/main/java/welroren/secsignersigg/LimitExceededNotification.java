/*
 * Tells admins that a license limit of a given type was exceeded and by how much. The limit type
 * is stored as the enum constant's name and restored with LicenseType.valueOf. The excess is
 * stored as a Long. renderBody and getMailContent each re-derive the type; if it is absent, they
 * log a warning and return empty output. The type's translated name fills %t in both the body and
 * the mail title.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class LimitExceededNotification extends UserNotification {
    /**
     * A public, non-final static key. It is also the one name returned by
     * getIgnoredParameterNames.
     */
    public static String KEY_EXCEEDED_BY = "EXCEEDED_BY";

    public LimitExceededNotification(@NotNull Long notificationId, @NotNull Long userId, LicenseType licenseType, Long exceededBy) {
        super(notificationId, userId, buildParams(licenseType, exceededBy), true);
    }

    private static Map<String, Object> buildParams(LicenseType licenseType, Long exceededBy) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_EXCEEDED_BY, exceededBy);
        // The type is stored by name so valueOf can restore it. A name that matches no constant
        // makes valueOf throw IllegalArgumentException instead of yielding an empty Optional.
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
        // The type's own code is translated first, and that text replaces every %t in the
        // template. Next, %s receives the excess as a decimal string: an excess of 5 gives "5",
        // and a missing value gives "".
        u = orgTheme.translateToLocale("95000110", locale).replaceAll("%t", u);

        Optional<String> osExceededBy = getLongParameter(KEY_EXCEEDED_BY).map(Object::toString);
        u = u.replaceAll("%s", osExceededBy.orElse(""));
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
        String title = orgTheme.translateToLocale("95000055", locale).replaceAll("%t", t);
        // renderBody repeats the type lookup. Since the check above passed, the body goes through
        // the same successful path.
        String body = renderBody(locale, orgTheme).toString();

        return Optional.of(new ReminderMailContent(withUnreadMarker(title), body));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        // The reminder opens the same license configuration link and label key as the other limit
        // notices.
        return Optional.of(new OpenDeeplinkItem("/rest/v1/ServerConfiguration?licence", "95000058"));
    }

    @Override
    public List<String> getIgnoredParameterNames() {
        return Collections.singletonList(KEY_EXCEEDED_BY);
    }
}
