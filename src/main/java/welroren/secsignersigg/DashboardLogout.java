package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * "DashboardLogout" REST request of the path rest/login/v1/DashboardLogout, which the dashboard's
 * menu links: ends the session of the request and sends the client to the dashboard login.
 */
public class DashboardLogout extends RestRequest implements RequestMarker
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPost;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
	{
		// The session is logged out before the redirect to the login page is set.
		logout(session, connection);
		result.put("sendredirect", HtmlPages.loginUrl());
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection)
	{
		// POST acts exactly like GET.
		doGet(requestContext, connection);
	}
}
