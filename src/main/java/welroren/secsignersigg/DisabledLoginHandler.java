/*
 * Answers REST requests with no effect. A GET adds nothing to the result, a POST or DELETE throws
 * method-not-allowed, and createHtml returns null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

public class DisabledLoginHandler extends RestRequest implements RequestMarker
{

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
	{
		// nothing to fill in
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}

	@Override
	public TemplatePage createPage(RequestContext requestContext, Connection connection)
	{
		// Plain delegation, so the page built for this handler is whatever RestRequest produces
		// for it.
		return super.createPage(requestContext, connection);
	}

}
