/*
 * Serves the signature portal dashboard. doGet only runs the base request handling. createHtml
 * picks one static template by the request code and renders it through buildPage.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

public class Dashboard extends SignaturePageBase
{
    /// Path of the dashboard page.
    public static String dashboardPath = "/rest/signatureportal/v1/ui/Dashboard";

    @Override
    protected void doGet(RequestContext request, Connection db) throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(request, db);
    }

    @Override
    public StringBuilder createHtml()
    {
        // This is the default when no known request code matches. The checks below run in order,
        // so the first matching code decides; for example, a request coded Trash gets the trash
        // template.
        String roleTemplate = "signatureportal/signatureportal_dashboard.html";

        if (matchesRequestCode("Signer"))
        {
            roleTemplate = "signatureportal/signatureportal_dashboard_signer.html";
        }
        else if (matchesRequestCode("Creator"))
        {
            roleTemplate = "signatureportal/signatureportal_dashboard_creator.html";
        }
        else if (matchesRequestCode("Templates"))
        {
            roleTemplate = "signatureportal/signatureportal_dashboard_templates.html";
        }
        else if (matchesRequestCode("Trash"))
        {
            roleTemplate = "signatureportal/signatureportal_dashboard_trash.html";
        }
        else if (matchesRequestCode("Unstarted"))
        {
            roleTemplate = "signatureportal/signatureportal_dashboard_unstarted.html";
        }

        return buildPage(roleTemplate);
    }
}
