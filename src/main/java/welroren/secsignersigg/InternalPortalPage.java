/*
 * Fills the internal portal template from the current portal session: optional intro and profile
 * dialogs, the session's attributes and history, the user's id and identity, and whether a portal
 * data directory is set. The page's own keys are replaced first, then the base placeholders and
 * patterns, and the session's attributes are cleared last.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Portal page built from the template portal_internal.html, filled with the
 * data of the current portal session.
 */
public class InternalPortalPage extends PortalPageBase
{
	/**
	 * Constructor.
	 * 
	 * @param connection the database connection.
	 */
	public InternalPortalPage (PortalRequestHandler2 handler, Connection connection)
	{
		super(handler, "portal_internal.html", connection);
	}
	
	@Override
	protected void fillPlaceholders (StringBuilder buf)
	{
		PortalSession session = (PortalSession)getSession();

		// Without a session or a buffer the template is left untouched.
		if(session == null || buf == null) return;
		
		final HttpRequest context = getRequestContext();
		final String qaDir = services.getSettings().getPortalDataDir();

		// The intro dialog is shown only to non-mobile clients.
		final boolean showIntro = !context.isMobile() && session.getBooleanAttribute("showportalintrodialog");
		final boolean showFillProfile = session.getBooleanAttribute("showfillprofiledialog");
		
		Map<String, String> rep = new HashMap<String, String>();
		// Both dialog keys get null unless their dialog template is loaded.
		rep.put("%showportalintrodialog%", null);
		rep.put("%showfillprofiledialog%", null);

		if(showIntro)
			rep.put("%showportalintrodialog%", loadTemplate("portal_intro.html").toString());
		if(showFillProfile)
			rep.put("%showfillprofiledialog%", loadTemplate("portal_fillprofile.html").toString());

		rep.put("%sessiondata%", session.attributesToString());
		rep.put("%historydata%", session.formatEntries());
		rep.put("%rootnode_encr%", String.valueOf(session.getUserDbId()));
		rep.put("%secsignid_encr%", session.getUserIdentity());
		// qualsigned is true only when the portal data directory is set and not empty.
		rep.put("%qualsigned%", Boolean.toString(qaDir != null && !qaDir.isEmpty()));

		StringUtil.replaceKeysWithFlag(buf, rep, false);
		
		super.fillPlaceholders(buf);
		super.replacePatterns(buf);

		// The attributes are cleared only after being written into the page.
		session.clearAttributes();
	}
}
