/*
 * Fills the shared-access password template with the link's secret and with the read, write and
 * delete rights of the session's shared access. The message block is shown when the request has
 * messages.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessPasswordPage extends PortalPageBase
{
	// -------------------------------------------------------------------------
	// class fields.
	private String secret;
	
	// -------------------------------------------------------------------------
	// constructors.
	
	public SharedAccessPasswordPage(PortalRequestHandler2 handler, String secret, Connection connection)
	{
		super(handler, "portal_sharedaccesspwd.html", connection);
		this.secret = secret;
	}
	
	// -------------------------------------------------------------------------
	// implemented methods.
	
	@Override
	protected void fillPlaceholders(StringBuilder out)
	{
		// Request messages turn the message block's style to "block", otherwise "none".
		final boolean display = request.hasMessages();
		final ExtLinkPortalSession session = (ExtLinkPortalSession) getSession();
		// Without a link session all three rights are written as "false".
		final SharedAccess access = session != null ? session.getSharedAccess() : null;
		
		// Base placeholders are filled before this page's own keys.
		super.fillPlaceholders(out);

		// MapHelper pairs the two arrays by position, so a key added to one needs its value at the
		// same place in the other.
		StringUtil.replaceKeysWithFlag(out, MapHelper.fromArrays(new String[] {
				"%display%",
				"%request_mapped%",
				"%pwd_mapped%",
				"%secretsharedaccess_mapped%",
				"%read%",
				"%write%",
				"%delete%",
				"%viewsharedaccess_encr%",
				"%secret%",
				}, new String[] {
				display ? "block" : "none",
				"request",
				"pwd",
				"secret",
				access != null ? access.getCanRead().toString() : "false",
				access != null ? access.getCanWrite().toString() : "false",
				access != null ? access.getCanDelete().toString() : "false",
				"viewsharedcontent",
				secret,
				}), false);
	}
}
