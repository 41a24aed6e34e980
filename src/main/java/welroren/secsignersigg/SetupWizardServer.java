package welroren.secsignersigg;

import java.net.Socket;

/**
 * Web server for the setup wizard.
 */
public class SetupWizardServer extends WebServer {
    /**
     * Constructor.
     *
     * @throws SecSignerException
     *             on failure
     */
    public SetupWizardServer() throws SecSignerException {
        // Unlike the connection test server, this one is always built without TLS.
        super(false, false);
    }

    /**
     * Creates and returns the server-name.
     *
     * @return The server-name
     */
    @Override
    public String getServerName() {
        return "SetupWizard";
    }

    /**
     * Creates a new web-connection-object for the given socket.
     *
     * @param socket
     *            The socket that is to be wrapped
     * @return The new web-connection-object
     */
    @Override
    protected WebConnection createConnection(final Socket socket) {
        Logger.logDump("Create new SetupWizardWebServer-connection-object (current active connections: "
                + getConnectionCount() + ")");
        // Create and return connection.
        return new SetupWizardHandler(this, socket);
    }
}
