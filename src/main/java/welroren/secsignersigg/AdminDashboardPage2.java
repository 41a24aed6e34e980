/*
 * Page that behaves exactly like the external admin dashboard; it only forwards its constructor
 * arguments.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class AdminDashboardPage2 extends AdminDashboardExternalPage
{
	public AdminDashboardPage2(SecSignWebRequest request, Connection conn)
	{
		super(request, conn);
	}
}
