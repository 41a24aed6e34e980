package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The start page of the dashboard, shown for requests of a {@link StartPageRequest}.
 */
public class StartPage extends AdminDashboardPage {

	public StartPage(SecSignWebRequest request, Connection connection) {
		super(request, connection);
		setPatternFile("secsignid-admin-dashboard-start.html");
	}
}
