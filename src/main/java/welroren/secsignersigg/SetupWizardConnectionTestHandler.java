package welroren.secsignersigg;

import java.net.Socket;

/**
 * A connection of the setup wizard connection test server.
 */
public class SetupWizardConnectionTestHandler extends WebConnection {
    /**
     * Constructor.
     *
     * @param server
     *            the server
     * @param socket
     *            the socket
     */
    public SetupWizardConnectionTestHandler(SetupWizardConnectionTestServer server, Socket socket) {
        super(server, socket);

        // The counter is kept by the base class; the id is also used as the thread name below.
        this.connectionId = "SetupWizardConnectionTest-Conn-" + connectionCounter;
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
        return new SetupWizardConnectionTestWorker(this);
    }
}
