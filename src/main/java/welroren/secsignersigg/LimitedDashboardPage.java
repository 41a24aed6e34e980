package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The dashboard of sessions that may only do one thing, such as a smartcard renewal or a softkey
 * download: it has no menu of the other dashboard pages.
 */
public class LimitedDashboardPage extends AdminDashboardPage {

	/**
	 * The same data as the full dashboard, shown with another pattern file.
	 */
	public LimitedDashboardPage(SecSignWebRequest request, Connection connection) {
		super(request, connection);
		// Set after the super constructor has run.
		setPatternFile("secsignid-admin-dashboard-limited.html");
	}
}
