/*
 * Collects notification restrictions through chained setters and passes itself to
 * NotificationConfig. The NotificationConfig constructor reads back the first-org-admin flag, the
 * admin flag and the operation list through the getters.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationConfigBuilder {

    private boolean firstOrgAdminsOnly;
    private boolean adminsOnly;
    /**
     * Empty by default, so a config built without setOperations requires no operations.
     */
    private List<ServiceOperation> operations = Collections.emptyList();
    private boolean dismissable;
    private boolean sendMail;

    public NotificationConfigBuilder setFirstOrgAdminsOnly(boolean firstOrgAdminsOnly) {
        this.firstOrgAdminsOnly = firstOrgAdminsOnly;
        return this;
    }

    public NotificationConfigBuilder setAdminsOnly(boolean adminsOnly) {
        this.adminsOnly = adminsOnly;
        return this;
    }

    public NotificationConfigBuilder setOperations(ServiceOperation ... operation) {
        // Arrays.asList gives a fixed-size list backed by the varargs array; calling this with no
        // arguments yields an empty list, so the config then requires no operations.
        this.operations = Arrays.asList(operation);
        return this;
    }

    public NotificationConfigBuilder dismissable(boolean dismissable) {
        this.dismissable = dismissable;
        return this;
    }

    public NotificationConfigBuilder sendMail(boolean sendMail) {
        this.sendMail = sendMail;
        return this;
    }

    public NotificationConfig build() {
        return new NotificationConfig(this);
    }

    public boolean isFirstOrgAdminsOnly() {
        return firstOrgAdminsOnly;
    }

    public boolean isAdminsOnly() {
        return adminsOnly;
    }

    public List<ServiceOperation> getOperations() {
        return operations;
    }
}
