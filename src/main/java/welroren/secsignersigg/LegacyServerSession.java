package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * Legacy session.
 * <br/>
 * Overrides the session type only.
 */
public class LegacyServerSession extends SecSignLoginSession {
	public LegacyServerSession(String sessionIdDigest, String userId, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionIdDigest, userId, clientAddress, userAgent, orgId);
	}

	/** {@inheritDoc} */
	@Override public int getSessionType() {
		// Inherits all behaviour from SecSignLoginSession and only reports type 18, which
		// createSession maps back to this class.
		return(18);
	}
}
