/*
 * Adds a list of AlertAdmin entries to the SecPKIResponse base, set and read through one accessor
 * pair.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.bo.AlertAdmin;
import welroren.secpki.api.SecPKIResponse;

public class AlertAdminListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    /**
     * Null until setAlerts runs; the getter returns this same list object, so a caller's edits
     * change the response.
     */
    private List<AlertAdmin> alerts;

    public AlertAdminListResponse() {
        super();
    }

    public AlertAdminListResponse(int e, String em) {
        super(e, em);
    }

    public List<AlertAdmin> getAlerts() {
        return this.alerts;
    }

    public void setAlerts(List<AlertAdmin> alerts) {
        this.alerts = alerts;
    }
}
