/*
 * Error page that uses the signature portal error pattern. Without a session, it first inserts the
 * dashboard body at its placeholder, then lets the parent fill the template.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class SignaturePortalErrorPage extends ErrorPage {
	public SignaturePortalErrorPage(SecSignWebRequest request, Throwable throwable, Connection conn) 
	{
		super(request, throwable, conn);
		this.setErrorPattern("signatureportal/signatureportal_error.html");
	}
	@Override
	protected void fillPlaceholders(StringBuilder template)
	{
		if (getSession() != null) {
			super.fillPlaceholders(template);
		}
		else {
			StringBuilder dashboardTemplate = this.loadTemplateBuilder();
			replacePlaceholder(dashboardTemplate, template, "%dashboard_template%");
			super.fillPlaceholders(template);
		}
	}
}
