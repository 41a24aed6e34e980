package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Session of the SecSign ID server.
 */
public class SecSignIdSession extends ServerSession {
	protected SecSignIdSession(Long orgId, RequestContext context, Connection conn, Long userId) throws SecResultException {
		super(orgId, context, conn, userId);
	}

	/** {@inheritDoc} */
	@Override
	public int getSessionType() {
		// Type 19 has no case in createSession, so these sessions come only through the
		// constructor that takes a database connection.
		return(19);
	}

	@Override
	protected String getSessionIdParameterName() { return("secsign-server-session-id"); }

	/** A session built for one basic-authenticated or client certificate request carries no CSRF token. */
	@Override
	public boolean isCsrfExempt() { return true; }

	@Override protected void onLogin(Connection conn) {
		// Nothing to do for this session type.
	}
}
