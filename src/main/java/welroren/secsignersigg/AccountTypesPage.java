package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Portal page built from the template portal_account_types.html.
 */
public class AccountTypesPage extends PortalPageBase
{
	/**
	 * Constructor.
	 * 
	 */
	public AccountTypesPage (PortalRequestHandler2 handler, ServerSession session, Connection connection)
	{
		// The session argument is not used.
		super(handler, "portal_account_types.html", connection);
	}
}
