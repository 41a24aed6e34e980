/*
 * Warns admins that only a certain quota remains for a license type. The type is stored as the
 * enum constant's name and the remaining amount as a Long. renderBody and getMailContent each
 * restore the type with LicenseType.valueOf; if it is absent, they log a warning and return empty
 * output. Otherwise the translated type name replaces %t and the remaining amount replaces %s. The
 * mail title uses a separate template.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class RemainingQuotaNotification extends UserNotification {
    /**
     * Private, unlike the public key in the exceeded notice. It is the one name returned by
     * getIgnoredParameterNames.
     */
    private static String KEY_REMAINING_QUOTA = "REMAINING_QUOTA";

    public RemainingQuotaNotification(@NotNull Long notificationId, @NotNull Long userId, LicenseType licenseType, Long remainingQuota) {
        super(notificationId, userId, buildParams(licenseType, remainingQuota), true);
    }

    private static Map<String, Object> buildParams(LicenseType licenseType, Long remainingQuota) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_REMAINING_QUOTA, remainingQuota);
        // A name that matches no constant makes valueOf throw IllegalArgumentException during
        // rendering.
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
        // The type code's translation goes into every %t, then the amount into every %s. A
        // remaining quota of 0 prints "0"; a missing one prints "".
        u = orgTheme.translateToLocale("95000108", locale).replaceAll("%t", u);
        Optional<String> osQuota = getLongParameter(KEY_REMAINING_QUOTA).map(Object::toString);
        u = u.replaceAll("%s", osQuota.orElse(""));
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
        String title = orgTheme.translateToLocale("95000057", locale).replaceAll("%t", t);
        // The body repeats the type lookup, which has already succeeded above.
        String body = renderBody(locale, orgTheme).toString();

        return Optional.of(new ReminderMailContent(withUnreadMarker(title), body));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        return Optional.of(new OpenDeeplinkItem("/rest/v1/ServerConfiguration?licence", "95000058"));
    }

    @Override
    public List<String> getIgnoredParameterNames() {
        return Collections.singletonList(KEY_REMAINING_QUOTA);
    }
}
