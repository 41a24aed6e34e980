/*
 * Collects a user's admin flags and operation list through chained setters. build passes this
 * builder to NotificationSettings, which reads the values back through the getters.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

public class NotificationSettingsBuilder {
	
    private boolean firstOrgAdmin;
    private boolean admin;
    /**
     * Empty by default, so these settings fail any config that requires at least one operation.
     */
    private List<ServiceOperation> operations = Collections.emptyList();
	
    public NotificationSettingsBuilder setFirstOrgAdmin(boolean firstOrgAdmin) {
        this.firstOrgAdmin = firstOrgAdmin;
        return this;
    }

    public NotificationSettingsBuilder setAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

	/**
	 * Keeps the given list itself, not a copy; passing null makes
	 * NotificationSettings.getOperations throw NullPointerException when it builds its HashSet.
	 */
	public NotificationSettingsBuilder setOperations(List<ServiceOperation> operations) {
        this.operations = operations;
        return this;
    }

    public NotificationSettings build() {
        return new NotificationSettings(this);
    }

    public boolean isFirstOrgAdmin() {
		return firstOrgAdmin;
	}

	public List<ServiceOperation> getOperations() {
		return operations;
	}

	public boolean isAdmin() {
		return admin;
	}
}
