/*
 * Holds the in-memory state of one eID identification: client context, progress state, redirect
 * path, messages, the resulting EidData and a lock flag. Each session starts in NOT_YET_STARTED
 * with a 1800-second (30-minute) timeout and reports session type 21. EidSamlHandler reads and
 * moves its state and builds redirects from its identifier.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;

import org.jetbrains.annotations.Nullable;

/**
 * Server session holding the state of one eID identification.
 */
public class EidServerSession extends ServerSession {

    private AuthRequestBuilder clientContext;
    private EidData identityAttributes;
    private EidSessionState state;
    private String redirectPath;
    private String errorMessage;
    private boolean locked;
    private Long configId;
    private String statusMessage;
    private String errorDetail;

    public EidServerSession(String identifier, String secret, InetAddress peerAddress,
                            String displayText, Long orgId) {
        super(identifier, secret, peerAddress, displayText, orgId);
        // The timeout is 1800 seconds, so the whole identification must finish within 30 minutes.
        this.timeoutSeconds = 1800L;
        this.state = EidSessionState.NOT_YET_STARTED;
    }

    @Override
    public int getSessionType() {
        return 21;
    }

    public AuthRequestBuilder getClientContext() {
        return clientContext;
    }

    public void setClientContext(AuthRequestBuilder clientContext) {
        this.clientContext = clientContext;
    }

    public EidData getIdentityAttributes() {
        return identityAttributes;
    }

    public void setIdentityAttributes(EidData identityAttributes) {
        this.identityAttributes = identityAttributes;
    }

    public EidSessionState getState() {
        return state;
    }

    public void setState(EidSessionState state) {
        this.state = state;
    }

    public String getRedirectPath() {
        return redirectPath;
    }

    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }

    public String buildRedirectUrl() {
        // Adds eidSessionId=<identifier> to the stored redirect path through Url.appendQuery, so
        // the caller can find the session again.
        return Url.appendQuery(getRedirectPath(), "eidSessionId=" + getIdentifier());
    }

    protected String serializeData() {
        return null;
    }

    protected void saveData(Connection connection) {

    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String buildStatusUrl() {
        // For identifier "s1" this returns "/rest/v2/Eid/?eidSessionId=s1", a relative path with
        // no host.
        return "/rest/v2/Eid/?eidSessionId=" + getIdentifier();
    }

    /**
     * The flag is only ever set here; no member of this class clears it again.
     */
    public void lock() {
        locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Nullable
    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
