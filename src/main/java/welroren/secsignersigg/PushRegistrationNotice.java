/*
 * Builds an inactive, dismissable admin notice that carries only a push type. renderBody fills the
 * %s1 placeholder of a translated template with that type, or with an empty string when it is
 * absent. getMailContent reuses the result as the mail body under a subject marked unread, and the
 * deeplink item targets the push settings path.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class PushRegistrationNotice extends UserNotification {

    public PushRegistrationNotice(Long orgId, Long userId, String type) {
        super(orgId, userId, buildParams(type), true);
    }

    private static Map<String, Object> buildParams(String type) {
        HashMap<String, Object> map = new HashMap<>();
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

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String body = orgTheme.translateToLocale("53000031", locale);
        String type = getStringParameter("PUSH_TYPE").orElse("");
        // replaceAll treats the type as a regex replacement string, so a '$' or '\' in it is
        // interpreted rather than copied literally.
        String string = body.replaceAll("%s1", type);
        return new StringBuilder(string);
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        String subject = orgTheme.translateToLocale("95000054", locale);
        String string = renderBody(locale, orgTheme).toString();
        return Optional.of(new ReminderMailContent(withUnreadMarker(subject), string));
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        return Optional.of(new OpenDeeplinkItem("/rest/v2/PushNotificationSettings", "95000018"));
    }
}
