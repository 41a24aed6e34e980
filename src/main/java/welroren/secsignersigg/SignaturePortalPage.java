/*
 * Admin dashboard page under another type name; it only forwards its constructor arguments.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class SignaturePortalPage extends AdminDashboardPage {

	public SignaturePortalPage(SecSignWebRequest request, Connection conn) 
	{
		super(request, conn);
	}
}
