/*
 * A short-lived server session for downloading one softkey, backed by a SoftkeyDownloadData. Login
 * name, display name, organisation and description are all answered from that data, and the ticket
 * serves as the description. The session has its own cookie name and session type, a 600-second
 * timeout and no post-login work.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A session to download a softkey, identified by a download ticket.
 */
public class SoftkeyDownloadSession extends ServerSession {
    private final SoftkeyDownloadData downloadData;

    private final Long sessionNumber;

    public SoftkeyDownloadSession(String sessionId, SoftkeyDownloadData downloadData, InetAddress clientAddress, String sessionInfo, Long currentTime) {
        super(sessionId, null, clientAddress, sessionInfo, currentTime);
        this.downloadData = downloadData;
        this.timeoutSeconds = 600L; // 10 min. to download a softkey
        // Derived from the creation time: shifted right by 4 (divided by 16), cut to its low 32
        // bits as an int, then negated. For example, a creation time of 160 gives 10 and then -10.
        sessionNumber = (long) (-1 * (int) (getCreationTime() >> 4));
    }

    @Override
    public int getSessionType() {
        return 22;
    }

    @Override
    protected String getSessionCookieName() {
        return "secsign-server-softkey-download-session-id";
    }

    @Override
    protected void afterLogin(Connection conn) {
        // nothing to do
    }

    @Override
    public Map<String, Object> getLastLoginInfo(RequestContext context, Connection conn) {
        // A new empty map is returned on each call, so there is never any last-login information.
        return new HashMap<>();
    }

    @NotNull
    public final String getTicket() {
        return downloadData.getTicket();
    }

    @Override
    public @NotNull String getSessionDescription() {
        return getTicket();
    }

    @Override
    public Long getOrgId() {
        return downloadData.getOrgId();
    }

    @Override
    public String getLoginName() {
        return downloadData.getOwnerUsername();
    }

    @Override
    public String getUserDisplayName() {
        return downloadData.getOwnerUsername();
    }

    public SoftkeyDownloadData getDownloadData() {
        return downloadData;
    }
}
