package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Abstract base class that implements a thread watching a TLS port for client
 * connections.<br>
 * Each accepted connection is passed to the thread created by
 * {@link #createSessionThread(Socket)}.
 */
public abstract class TlsServerThread extends Thread {

    private RequestContext context;

    private TlsSessionCache tlsConfig;
    private int port;
    private String host;
    private int backlog;
    /**
     * Not volatile and never set to true in this class, so the loop keeps running.
     */
    private boolean stopped;
    private TlsServerSocket serverSocket;
    private boolean clientCertRequested;

    /**
     * Constructs a TLSServerThread thread to open and
     * handle a TLS connection.
     *
     * @param context the secsigner's business context.
     * @param tlsConfig the TLS configuration for the server socket.
     * @param port    the port to listen.
     * @param backlog the length of the queue for incoming connections. If
     *                the queue is full, connections will be rejected.
     * @param host    the host to bind the server socket to if present or
     *                <code>null</code> to bind to all network interfaces.
     */
    TlsServerThread(RequestContext context, TlsSessionCache tlsConfig,
                           int port, int backlog, String host) {
        this.context = context;
        this.tlsConfig = tlsConfig;
        this.port = port;
        this.host = host;
        this.backlog = backlog;
        // Read once, so every connection on this port uses the same client certificate setting.
        this.clientCertRequested = context.getSettings().isTlsRequestClientAuth();
    }

    /**
     * A hook to run logic after the tls server was terminated/stopped.
     */
    public abstract void onStop();

    /**
     * Open the tls server socket for the port and handle
     * incoming connections within a new thread.
     */
    public void run() {
        try {
            if (host == null) {
                this.serverSocket = new TlsServerSocket(tlsConfig, this.port, this.backlog);
            } else {
                this.serverSocket = new TlsServerSocket(tlsConfig, this.port, this.backlog,
                        InetAddress.getByName(this.host));
            }
            // Registered under the service name so it can be looked up by service.
            ServerSocketRegistry.register(serverSocket.getServerSocket(), getServiceName());
        } catch (Exception e) {
            Logger.logError("Error when binding TLS server port " + this.port + ": " + e);
            Logger.logException(e);
            Logger.logError("SecPKI cannot proceed without its server port. SecPKI exits.");
            // Unlike the other servers, a bind failure here ends the whole process with exit code
            // 16.
            System.exit(16);
            return;
        }

        while (!stopped) {
            Socket socket = null;
            try {
                // Key and trust material are fetched on every accept, so changes reach new
                // connections.
                socket = serverSocket.accept(context.getMinVersion(), context.getMaxVersion(),
                        clientCertRequested);
                Logger.logTrace("Incoming TLS socket for port " + this.port + " accepted. Will " +
                        ((clientCertRequested) ? "" : "not ") + "request the client's certificate"
                        + " during the handshake.");
                createSessionThread(socket).start();
            } catch (Exception e) {
                Logger.logError("Error when accepting TLS connection: " + e);
                Logger.logException(e);
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        Logger.logWarning("The TLS server port could not close the socket that has" +
                                " thrown exception in accept(): " + e2.getMessage());
                        Logger.logException(e);
                        //Let's wait a while to give a chance to release resources.
                    }
                }
                // The 10 ms pause keeps repeated failures from becoming a busy loop.
                try {
                    sleep(10L);
                } catch (InterruptedException ie) {
                    Logger.logWarning("Interrupted while waiting before the next" +
                            " TLS server port accept: " + ie.getMessage());
                }
            }
        }

        Logger.logWarning("Closing the TLS server socket.");

        try {
            // Reached only when the loop ends.
            serverSocket.close();
        } catch (IOException ioe) {
            Logger.logWarning("Could not close the TLS server socket: " + ioe.getMessage());
        }

        // Called after the socket is closed, so a subclass can clean up once the port is released.
        onStop();
    }

    protected abstract String getServiceName();

    abstract Thread createSessionThread(Socket socket);

    protected RequestContext getContext() {
        return context;
    }
}
