/*
 * Login template page bound to the login.html pattern, with no behavior of its own.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class LoginHtmlPage extends LoginTemplatePage
{
	public LoginHtmlPage(SecSignWebRequest request, Connection conn)
	{
		super(request, "login.html", conn);
	}
}
