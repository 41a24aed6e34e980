/*
 * Serves the same statistics endpoint shape but returns no data: GET only checks the request form,
 * POST and DELETE are refused, and createHtml gives null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

public class SignaturePortalStatisticFallback extends WorkflowServiceBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}
	
	@Override
	public boolean isAuthenticated() {
		
		// An ExternalSession counts as authenticated without the logged-in check; any other
		// session must be non-null and logged in.
		if (session instanceof ExternalSession)
		{
			return true;
		}
		
		return (session != null && session.isLoggedIn());
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SecResultException {
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		} else {
			return;
		}
	}
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
        return null;
	}

}
