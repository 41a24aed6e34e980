/*
 * Answers a REST path that resolved to no request class. dispatch logs the carried exception and
 * opens a database connection. A caller with an active session then gets a 404 reply, and anyone
 * else is redirected to login with the original path and query. Any failure along the way becomes
 * a 500 reply followed by a rollback. Post callbacks run and the connection is released in the
 * finally block on every path.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

public class ClassNotFoundRequest extends RestRequest {

	/**
	 * Explains which lookup failed; its message lists the candidate class names or the path check
	 * that rejected the URL.
	 */
	private final ClassNotFoundException cnf;

	public ClassNotFoundRequest(WebConnection connection, HttpRequest request,
	    RequestTarget target, Long orgId, ServerSession session, ClassNotFoundException cnf) {
		
		super(connection, request, target, orgId, session);
		
		this.cnf = cnf;
	}

	@Override
	protected void dispatch() {

		Logger.logException(this.cnf);

		// get request context
		RequestContext reqContext = RequestContext.getInstance();

		// get a data base connection
		Connection conn = null;
		try {
			conn = reqContext.openConnection();
			ServerSession session = this.getSession();
			// A null or inactive session is sent to login instead of being told the URL is wrong.
			if(session != null && session.isActive()) {
				Logger.logError("REST url '" + StringUtil.truncate(path.toString(), 2048)
						+ "' is not valid because a corresponding class "  + this.cnf.getMessage() +
						" could not be found. Rollback SecPKI's data base during a SecSign ID REST request.");

				// The path is cut to 2048 characters in both the log line and the reply.
				this.handleError(404, "REST url '"
						+ StringUtil.truncate(path.toString(), 2048)
						+ "' is not valid. A corresponding class could not be found due to wrong name.", this.cnf, null, conn);
			} else {
				this.redirectToLogin(
						this.path.getPath(),
						this.path.getQuery(),
						this.getSessionOrgId(), conn);
			}
			reqContext.releaseConnection(conn);
		} catch (Throwable exc) {
			Logger.logException(exc);
			Logger.logError("REST url '" + this.path
					+ "' is not valid. Rollback SecPKI's data base during a SecSign ID REST request due to " + exc.getMessage());
			this.handleError(500, exc.getMessage(), exc, null, conn);
			// handleError runs before the rollback, so the 500 reply is built while the connection
			// is still held.
			reqContext.rollback(conn, exc);
		} finally {
			this.runPostCallbacks();
			reqContext.releaseConnection(conn);
		}
	}

	@Override
	protected Set<Integer> allowedMethods() {
		// No HTTP method is allowed; dispatch as overridden here does not call the do methods, and
		// each of them throws methodNotAllowed.
		return Collections.emptySet();
	}

	@Override
	protected void doGet(RequestContext reqContext, Connection conn)
			throws SQLException, ServiceException, RestException {
		throw this.methodNotAllowed();
	}

	@Override
	protected void doPost(RequestContext reqContext, Connection conn)
			throws SQLException, ServiceException, RestException {
		throw this.methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext reqContext, Connection conn)
			throws SQLException, ServiceException, RestException {
		throw this.methodNotAllowed();
	}

	@Override public StringBuilder createHtml() {
		return null;
	}
}
