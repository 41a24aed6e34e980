/*
 * Decides whether a notification applies to a user by checking that user's NotificationSettings
 * against restrictions copied from a NotificationConfigBuilder.
 */
package welroren.secsignersigg;

import java.util.List;

/**
 * Restricts a notification to first org admins, to admins and/or to users of certain operations.
 */
public class NotificationConfig {

    private final boolean firstOrgAdminsOnly;
    private final boolean adminsOnly;
    private final List<ServiceOperation> operations;

    public NotificationConfig(NotificationConfigBuilder builder) {
        firstOrgAdminsOnly = builder.isFirstOrgAdminsOnly();
        adminsOnly = builder.isAdminsOnly();
        operations = builder.getOperations();
    }

    /**
     * The checks run in order, and the first unmet restriction returns false. The user must hold
     * every configured operation, so an empty operation list passes anyone who clears the admin
     * checks.
     */
    public boolean isApplicable(NotificationSettings notificationSettings) {
        if (firstOrgAdminsOnly && !notificationSettings.isFirstOrgAdmin()) {
            Logger.logTrace("Not applicable as Notifications is restricted to first org admins.");
            return false;
        }
        if (adminsOnly && !notificationSettings.isAdmin()) {
            Logger.logTrace("Not applicable as Notifications is restricted to admins.");
            return false;
        }
        if (!notificationSettings.getOperations().containsAll(operations)) {
            return false;
        }
        return true;
    }


}
