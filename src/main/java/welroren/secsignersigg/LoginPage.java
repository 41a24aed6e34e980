package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Portal login page, built from the template portal_login.html.
 */
public class LoginPage extends PortalPageBase
{
    /**
     * Constructor.
     *
     * @param connection the database connection.
     */
    public LoginPage(PortalRequestHandler2 handler, Connection connection)
    {
        super(handler, "portal_login.html", connection);
    }

    @Override
    protected void fillPlaceholders(StringBuilder buf)
    {
        // This only delegates to the base class; the login page adds no placeholders of its own.
        super.fillPlaceholders(buf);
    }
}
