/*
 * Builds an inactive, dismissable admin notification about an expiry date for a push type. The
 * expiry instant is kept as ISO-8601 text and the type as plain text. renderBody formats the date
 * for the caller's locale in the system default zone and fills two placeholders of a translated
 * template. getMailContent sends that same body under a subject marked unread, and the deeplink
 * item points to the push settings path.
 */
package welroren.secsignersigg;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class PushExpiryInfo extends UserNotification {

    public PushExpiryInfo(Long orgId, Long userId, Instant expiryDate, String type) {
        super(orgId, userId, buildParams(expiryDate, type), true);
    }

    private static Map<String, Object> buildParams(Instant expiryDate, String type) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiryDate));
        map.put("PUSH_TYPE", type);
        return map;
    }

    @Override
    public boolean isDismissable() {
        return true;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().setAdminsOnly(true).setFirstOrgAdminsOnly(true).setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS, ServiceOperation.GET_ID_SERVER_CERTIFICATE_CONFIGURATION).build();
    }

    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        String subject = orgTheme.translateToLocale("95000053", locale);
        String string = renderBody(locale, orgTheme).toString();
        return Optional.of(new ReminderMailContent(withUnreadMarker(subject), string));
    }

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
        String body = orgTheme.translateToLocale("53000033", locale);
        // Without EXPIRY_DATE the date part is empty, with no leading space.
        String expiryDate = getExpiryDate().map(e -> e.atZone(ZoneId.systemDefault())).map(dateTimeFormatter::format).map(s -> " " + s).orElse("");
        Optional<String> type = getStringParameter("PUSH_TYPE");
        // replaceAll reads its replacement as a regex replacement string, so '$' or '\' in the
        // type or date text is interpreted rather than copied; the placeholders themselves hold no
        // regex metacharacters.
        String string = body.replaceAll("%s1", type.orElse("")).replaceAll("%s2", expiryDate);
        return new StringBuilder(string);
    }

    private final Optional<Instant> getExpiryDate() {
        return this.getStringParameter("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        return Optional.of(new OpenDeeplinkItem("/rest/v2/PushNotificationSettings", "95000018"));
    }
}
