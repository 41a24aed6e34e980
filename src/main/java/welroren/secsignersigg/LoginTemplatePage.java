package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Base of the login pages: a template page that knows the requested target and the theme of the
 * organisation.
 */
public abstract class LoginTemplatePage extends TemplatePage {

    /** The target the login was requested for. */
    protected final RequestTarget target;

    /** The theme of the organisation, which translates the page's texts. */
    protected final OrgTheme theme;

    protected LoginTemplatePage(SecSignWebRequest request, String patternFileName, Connection connection) {
        super(request, patternFileName, connection);
        // The target is fixed once, from the request path at construction.
        this.target = request.getPath();
        // Reads the inherited brand after super() has run, so this field keeps the value it had at
        // that moment.
        this.theme = brand;
    }
}
