package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * The session of an API client that authenticates each request itself, e.g. by HTTP basic
 * authentication. It carries the ID of the client's user, needs no CSRF token and ends with its
 * request.
 */
public class ApiSession extends ServerSession {

	/**
	 * Stored as given and may be null.
	 */
	private final Long userIdId;

	public ApiSession(String identifier, String identity, InetAddress clientAddress, String userAgent, Long orgId, Long userIdId) {
		super(identifier, identity, clientAddress, userAgent, orgId);
		this.userIdId = userIdId;
	}

	@Override
	public int getSessionType() {
		return 25;
	}

	/** Returns the ID of the user the API client acts for. */
	public Long getUserIdId() {
		return userIdId;
	}

	@Override
	public boolean isCsrfExempt() {
		// Each request carries its own authentication, so no CSRF token is checked for this
		// session.
		return true;
	}

	@Override
	public boolean hasPin() {
		return true;
	}
}
