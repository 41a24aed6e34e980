/*
 * Renders an error page. loadTemplateBuilder starts from the error pattern text. For a REST
 * request carrying a redirect, it either returns only the rendered redirect for HTML output or
 * appends it to the error text. fillPlaceholders fills the error template with status code and
 * error first, then the base placeholders.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public class ErrorPage extends AdminDashboardPage {
    private Throwable error;
    private String errorPattern;
    private int statusCode;

    public ErrorPage(SecSignWebRequest request, Throwable error, Connection connection) {
        // Without an explicit status code the page uses 500.
        this(request, 500, error, connection);
    }

    public ErrorPage(SecSignWebRequest request, int statusCode, Throwable error, Connection connection) {
        super(request, connection);
        this.error = error;
        this.errorPattern = "pattern/pattern_error.html";
        this.statusCode = statusCode;
    }

    /**
     * Returns the error pattern path, pattern/pattern_error.html unless setErrorPattern changed it
     * before rendering.
     */
    protected String getLogoutUrl() {
        return this.errorPattern;
    }

    protected void setErrorPattern(String errorPattern) {
        this.errorPattern = errorPattern;
    }
    @Override
    protected StringBuilder loadTemplateBuilder() {
        StringBuilder builder = new StringBuilder(this.request.getPatternText(getLogoutUrl()));

        if (isAdminRequest()) {
            RestRequest admReq = getAdminRequest();
            Redirect redirect = admReq.getRedirect();
            // The redirect page is rendered only when the REST request has a redirect.
            StringBuilder dashboardRedirect = redirect == null ? null : new RedirectPage(admReq, redirect).render();

            if (dashboardRedirect != null) {
                if (admReq.isHtml()) {
                    // For html output only the redirect content is returned.
                    return dashboardRedirect;
                } else {
                    builder.append(dashboardRedirect);
                }
            }
        }

        return builder;
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        // The call stack is shown only when there is an error, a session, and that session's user
        // is a system admin.
        boolean showCallStack = this.error != null && session != null && session.isSysAdmin(services, connection);
        ErrorPage2.fillErrorTemplate(html, this.request, this.brand, getLanguage(), this.statusCode, this.error, showCallStack);
        super.fillPlaceholders(html);
    }
}
