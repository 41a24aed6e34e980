/*
 * Reads and stores the session user's notification settings for the session organization. GET
 * finds the recipient through a NotificationMailJob and combines it with the user's configuration,
 * created if absent, into the result map. POST loads the same configuration, applies the posted
 * email option, selected notification types and reminder values, and writes it back. Both require
 * the same permission, and a missing permission is answered with a method-not-allowed error.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

public class NotificationConfigResource extends AbstractRestResource {

    @Override
    protected void doGet(RequestContext reqCtx, Connection dbConn) throws ServiceException, SQLException, RestException {
        // Check permission
        if (!permissionChecker.hasPermission("welroren.notifications.getAdminNotifications", reqCtx, dbConn))
            throw methodNotAllowed();

        if (isJsonRequest()) {
            getPathValue("config").map(Object::toString);
        }

        // Get config
        NotificationConfDao notifService = new NotificationConfDao(reqCtx, getIdentityProvider());
        // The job is built here only to find the notification recipient for this user and
        // organization.
        NotificationMailJob job = new NotificationMailJob(
                new NotificationDao(reqCtx, getIdentityProvider()),
                notifService,
                new OrgDao(reqCtx, getIdentityProvider()),
                reqCtx);
        // Load current settings
        try {
            result = NotificationSettingsMapper.toSettingsMap(job.findRecipient(getSessionOrgId(), getSessionUserIdId(), dbConn),
                    notifService.findOrCreateConfiguration(getSessionUserIdId(), getSessionOrgId(), dbConn));

        } catch (Exception e) {
            Logger.logWarning("Could not load the notification config for user " + getSessionUserIdId() + " and ord " + getSessionOrgId() + ": " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @SneakyThrows
    @Override
    protected void doPost(RequestContext reqCtx, Connection dbConn) throws RestException {
        // Check permission
        if (!permissionChecker.hasPermission("welroren.notifications.getAdminNotifications", reqCtx, dbConn))
            throw methodNotAllowed();

        // A non-JSON POST is accepted and changes nothing.
        if (!isJsonRequest()) {
            return;
        }

        // Save config
        NotificationConfDao confDao = new NotificationConfDao(reqCtx, getIdentityProvider());

        try {
            var config = confDao.findOrCreateConfiguration(getSessionUserIdId(), getSessionOrgId(), dbConn);

            // EmailSentOption.valueOf needs the exact constant name. An unknown or missing value
            // throws, and the error is handled by the catch below.
            config.getUserSettings().setEmailSentOption(NotificationUserSettings.EmailSentOption.valueOf(getFirstParamValue("email_sent_option")));
            config.getUserSettings().setCustomSelectedNotificationTypesFromNames(getParamStrings("custom_selected_notifications"));

            config.getUserSettings().setCustomSelectedNotificationTypesFromNames(getParamStrings("custom_selected_notifications"));

            // Reminder values are optional: a missing parameter keeps the stored value, while a
            // non-numeric one makes Long.valueOf throw.
            Optional.ofNullable(getFirstParamValue("email_reminder_frequency")).map(Long::valueOf)
                    .ifPresent(l -> config.getUserSettings().setReminderFrequency(l));

            Optional.ofNullable(getFirstParamValue("email_reminder_interval_in_days")).map(Long::valueOf)
                    .ifPresent(l -> config.getUserSettings().setReminderIntervalInDays(l));

            confDao.updateConfiguration(config, dbConn);
        } catch (Exception e) {
            Logger.logError("Loading notification configurations failed for user " + getSessionUserIdId() + " and org " + getSessionOrgId());
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doDelete(RequestContext reqCtx, Connection dbConn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }

}
