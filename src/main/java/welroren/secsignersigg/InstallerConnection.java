package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * A session of the installer.
 */
public class InstallerConnection extends ServerSession {
    /**
     * The connection-ID.
     */
    private String connectionId;
    /**
     * Constructor.
     *
     * @param sessionId
     *            the session-ID
     * @param peerAddress
     *            the peer-address
     */
    public InstallerConnection(final String sessionId, final String peerAddress, final InetAddress addr, final String userAgent,
          final Long wtsServerId) {
        
        super(sessionId, peerAddress, addr, userAgent, wtsServerId);
        // The timeout comes from the SecSign ID session setting of the current service context,
        // which must exist when the session is built.
        this.timeoutSeconds = RequestContext.getInstance().getSettings().
                getSecSignIdSessionTimeoutSeconds();
    }

    /**
     * Returns the session-type.
     *
     * @return The session-type
     */
    @Override
    public int getSessionType() {
        // Fixed type code that identifies installer sessions.
        return 17;
    }

    /**
     * Overrides the 'afterLogin'-method.
     *
     * @param aConnection
     *            the database-connection
     * @see ServerSession#afterLogin(java.sql.Connection)
     */
    @Override
    protected void afterLogin(final Connection aConnection) {
    }

    /**
     * Returns the session-cookie name.
     *
     * @return Always {@code null}
     */
    @Override
    protected String getSessionCookieName() {
        // Null means this session uses no session cookie.
        return null;
    }

    /**
     * @return the connectionId
     */
    public String getConnectionId() {
        return this.connectionId;
    }

    /**
     * @param connectionId the connection ID to set
     */
    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }
}
