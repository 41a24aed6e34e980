package welroren.secsignersigg;

import java.sql.Connection;

/**
 * A worker for handling the SetupWizard connection test.
 */
public class SetupWizardConnectionTestWorker extends SecSignWebRequest {
    /**
     * Constructor.
     *
     * @param conn
     *            the web connection
     */
    public SetupWizardConnectionTestWorker(WebConnection conn) {
        super(conn);
    }

    /**
     * Sets the request code.
     */
    @Override
    protected void dispatch() {
        // Every request is tagged with the same code regardless of path or parameters.
        sendText("SECSIGNCONNECTIONTEST");
    }

    /**
     * Create the HTML template page.
     *
     * @param ctx
     *            the database-connection
     * @return Always {@code null}
     */
    protected TemplatePage createTemplate(final Connection ctx) {
        // No template page is rendered for this test.
        return null;
    }

    /**
     * Create the error template page.
     *
     * @param ctx
     *            the database-connection
     * @return Always {@code null}
     */
    protected TemplatePage createErrorTemplate(final Connection ctx) {
        return null;
    }

    /**
     * Returns the SecSign ID server.
     *
     * @return Always {@code null}
     */
    @Override
    protected AuthSessionService getSecSignIdServer() {
        return null;
    }

    /**
     * Returns the session-cookie name.
     *
     * @return Always {@code null}
     */
    @Override
    protected String getSessionCookieName() {
        return null;
    }

    /**
     * Checks the given request if it is valid.
     *
     * @param request
     *            the request as part of the URL without any request parameters
     * @param ctx
     *            the database connection
     * @return Always {@code false}
     */
    protected boolean checkRequest(final String request, final Connection ctx) {
        // Every request is reported as invalid, so no further request handling takes place.
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    protected void refreshSession() {
    }
}
