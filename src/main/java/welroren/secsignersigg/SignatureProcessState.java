/*
 * Extends the base process with a signing reason, page number, sign request, request state,
 * settings and success URL. It widens release so the settings map and the sign request's data are
 * dropped as well.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class SignatureProcessState extends SignatureProcessBase {

    private String reason;
    private Long pageNumber;
    private SignRequest session;
    private RequestState appearance;
    private Map<String, Object> settings;

    public SignatureProcessState(Long orgId) {
        super(orgId);
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setAppearance(RequestState value) {
        this.appearance = value;
    }

    public RequestState getAppearance() {
        return this.appearance;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    /**
     * Copies the map, so later changes made by the caller do not show here; a null map throws
     * NullPointerException.
     */
    public void setSettings(Map<String, Object> settings) {
        this.settings = new HashMap<>(settings);
    }

    public SignRequest getSession() {
        return this.session;
    }

    public void setSession(SignRequest session) {
        this.session = session;
    }

    @Override
    public synchronized void release() {
        super.release();
        if (settings != null) {
            settings.clear();
            settings = null;
        }
        if (session != null) {
            session.clearData();
            session = null;
        }
    }

    private String successUrl;

    public String getSuccessUrl() {
        return successUrl;
    }

    public void setSuccessUrl(String successUrl) {
        this.successUrl = successUrl;
    }
}
