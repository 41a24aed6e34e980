/*
 * Holds a portal server session that carries a request ID in addition to the data passed to the
 * parent constructor, and reports session type 9.
 */
package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * A portal server session that additionally holds a request ID.
 */
public class AuthSessionRequest extends PortalServerSession {

	/**
	 * Null until setRequestId is called, because the constructor does not set it.
	 */
	private String requestId;

	public AuthSessionRequest(String secSignIDUserName, String sessionId,
			InetAddress clientEndpoint, String uid, Long contextId) {
		super(secSignIDUserName, sessionId, clientEndpoint, uid, contextId);
	}

	@Override
	public int getSessionType() {
		return 9;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

}
