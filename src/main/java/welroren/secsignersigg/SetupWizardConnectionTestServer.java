package welroren.secsignersigg;

import java.net.Socket;

/**
 * Web server for the setup wizard connection test.
 */
public class SetupWizardConnectionTestServer extends TlsWebServer {
    /**
     * Constructor.
     *
     * @param useTls
     *            whether TLS should be enabled for the server
     * @throws SecSignerException
     *             on failure
     */
    public SetupWizardConnectionTestServer(boolean useTls) throws SecSignerException {
        // Only the TLS flag is passed; the port is chosen by readPort.
        super(useTls);
    }

    /**
     * Creates and returns the server-name.
     *
     * @return The server-name
     */
    @Override
    public String getServerName() {
        return "SetupWizardConnectionTest";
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
        // The count is read before this connection is added, so it excludes the new one.
        Logger.logDump("Create new InstallerConnectionTestWebServer-connection-object (current active connections: "
                + getConnectionCount() + ")");
        // Create and return connection.
        return new SetupWizardConnectionTestHandler(this, socket);
    }

    /**
     * Reads the port for the server.
     *
     * @param config
     *            The server-configuration
     * @return The port for the server
     */
    @Override
    protected int readPort(final ServerConfig config) {
        // The test server listens on the SecSign ID port so that a successful connection proves
        // that port is reachable.
        return config.getSecSignIdPort();
    }
}
