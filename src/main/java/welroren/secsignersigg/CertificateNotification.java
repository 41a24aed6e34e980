/*
 * Builds an admin notice about a certificate from two string parameters: a property and the
 * certificate text. The constructor packs them into a parameter map. renderBody reads them back by
 * key and inserts them into a translated template. getMailContent reuses that same body under a
 * separately translated title. This notice offers no reminder link.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificateNotification extends UserNotification {
    public CertificateNotification(Long notificationId, Long userId, String property, String cert) {
        // The dismissable flag passed to the superclass matches isDismissable and the audience
        // rule, which all say true.
        super(notificationId, userId, buildParams(property, cert), true);
    }

    private static Map<String, Object> buildParams(String property, String cert) {
        Map<String, Object> map = new HashMap<>();
        map.put("PROPERTY", property);
        map.put("CERT", cert);
        return map;
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().dismissable(true).sendMail(true)
                .setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS, ServiceOperation.GET_ID_SERVER_CERTIFICATE_CONFIGURATION).build();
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
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        // The template carries two placeholders: %s1 takes the certificate and %s2 takes the
        // property. A missing parameter becomes an empty string, so no raw placeholder is left in
        // the text.
        String u = orgTheme.translateToLocale("50012345", locale);

        Optional<String> osCert = getStringParameter("CERT");
        Optional<String> osProperty = getStringParameter("PROPERTY");

        // replace treats both arguments as plain text, so a "$" or "\" in the certificate text is
        // copied literally.
        u = u.replace("%s1", osCert.orElse(""));
        u = u.replace("%s2", osProperty.orElse(""));
        return new StringBuilder(u);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.translateToLocale("95000051", locale);
        String body = renderBody(locale, orgTheme).toString();
        return Optional.of(new ReminderMailContent(withUnreadMarker(title), body));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        // Unlike most sibling notices, this one returns no deep link.
        return Optional.empty();
    }
}
