package welroren.secsignersigg;

import java.net.Socket;

/**
 * A connection of the setup wizard server.
 */
public class SetupWizardHandler extends WebConnection {
    /**
     * Constructor.
     *
     * @param server
     *            the server
     * @param socket
     *            the socket
     */
    public SetupWizardHandler(SetupWizardServer server, Socket socket) {
        super(server, socket);

        // The prefix keeps these connection ids apart from those of the connection test server.
        this.connectionId = "SetupWizard-Conn-" + connectionCounter;
        setName(server.getName() + ">" + getConnectionId());
    }

    /**
     * Creates a new web-server-request.
     *
     * @return The new web-server-request
     */
    @Override
    protected WebServerRequest createRequest() {
        // Create and return request.
        return new InstallerRequestHandler(this);
    }
}
