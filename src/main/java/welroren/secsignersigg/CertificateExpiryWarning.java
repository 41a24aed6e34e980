/*
 * Builds the active admin notification that warns of a certificate expiry; isActive reports true
 * here, while the matching info class reports false. Parameters hold the expiry instant as
 * ISO-8601 text, the property and the certificate name. renderBody turns them into a translated
 * message, and getMailContent wraps that same message with a subject marked as unread. The
 * reminder template is a deeplink item to the certificate service path.
 */
package welroren.secsignersigg;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificateExpiryWarning extends UserNotification {
    public CertificateExpiryWarning(Long orgId, Long userId, Instant expiryDate, String property, String cert) {
        super(orgId, userId, buildParams(expiryDate, property, cert), true);
    }

    private static Map<String, Object> buildParams(Instant expiryDate, String property, String cert) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiryDate));
        map.put("PROPERTY", property);
        map.put("CERT", cert);
        return map;
    }

    public boolean isDismissable() {
        return true;
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().
                setAdminsOnly(true).setFirstOrgAdminsOnly(true).
                setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS, ServiceOperation.GET_ID_SERVER_CERTIFICATE_CONFIGURATION).
                build();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
        String body = orgTheme.translateToLocale("50012346", locale);
        // The date is rendered in the JVM's default time zone, so the weekday shown can differ
        // from the UTC day stored in EXPIRY_DATE; it is empty, with no leading space, when the
        // parameter is absent.
        String expiryDate = getExpiryDate().map(e -> e.atZone(ZoneId.systemDefault())).map(dateTimeFormatter::format).map(s -> " " + s).orElse("");
        Optional<String> cert = getStringParameter("CERT");
        Optional<String> property = getStringParameter("PROPERTY");
        // replace treats both the placeholder and the replacement as plain text, so '$' or
        // '\' in a value is copied literally.
        String string = body.replace("%s1", cert.orElse("")).replace("%s2", property.orElse("")).replace("%s3", expiryDate);
        return new StringBuilder(string);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        String subject = orgTheme.translateToLocale("95000049", locale);
        String string = renderBody(locale, orgTheme).toString();
        return Optional.of(new ReminderMailContent(withUnreadMarker(subject), string));
    }

    private final Optional<Instant> getExpiryDate() {
        // Instant.parse throws DateTimeParseException if EXPIRY_DATE holds text not in ISO instant
        // form; buildParams writes that form.
        return getStringParameter("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        return Optional.of(new OpenDeeplinkItem( "/rest/v1/CertificateServiceManager", "95000018"));
    }
}
