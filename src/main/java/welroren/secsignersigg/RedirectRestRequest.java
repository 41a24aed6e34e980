/*
 * Answers a legacy REST path by redirecting to a fixed replacement path with a given status,
 * without opening a database connection. The resolver builds it with status 301 and one of the two
 * login dashboard paths.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

public class RedirectRestRequest extends RestRequest {

	/**
	 * Target of the redirect, an absolute path such as "/rest/login/v1/DashboardLogin" as passed
	 * by the resolver.
	 */
	private final String path3;
	private final int statusCode;

	public RedirectRestRequest(WebConnection connection, HttpRequest request,
	    RequestTarget target, Long orgId, ServerSession session, String path3, int statusCode) {
		
		super(connection, request, target, orgId, session);
		
		this.path3 = path3;
		this.statusCode = statusCode;
	}

	@Override
	protected void dispatch() {

		try {

			this.redirect(this.path3, this.statusCode, null);

		} catch (Throwable exc) {
			// A failed redirect is only logged; nothing else is sent from this method.
			Logger.logException(exc);
			Logger.logError("REST url '" + this.path
					+ "' is not valid. Rollback SecPKI's data base during a SecSign ID REST request due to " + exc.getMessage());
		}
	}

	@Override
	protected Set<Integer> allowedMethods() {
		// No HTTP method is accepted and each do method throws; dispatch does not reach them.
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
