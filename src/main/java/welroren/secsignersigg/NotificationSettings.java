/*
 * Holds one user's admin flags and operations, copied once from a NotificationSettingsBuilder, for
 * NotificationConfig.isApplicable to test against.
 */
package welroren.secsignersigg;

import java.util.HashSet;
import java.util.List;

public class NotificationSettings {

    private final boolean firstOrgAdmin;
    private final boolean admin;
    private final List<ServiceOperation> operations;

    public NotificationSettings(NotificationSettingsBuilder builder) {
        this.firstOrgAdmin = builder.isFirstOrgAdmin();
        this.admin = builder.isAdmin();
        this.operations = builder.getOperations();
    }

    public boolean isFirstOrgAdmin() {
        return firstOrgAdmin;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Builds a new set on each call, so callers cannot change the stored list through it, and
     * duplicate operations collapse into one.
     */
    public HashSet<ServiceOperation> getOperations() {
        return new HashSet<>(operations);
    }
    
}
