package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class that serves as the server socket to handle SMTP requests.
 */
public class SmtpServer extends Thread {

    private int port;
    private String bindAddress;
    private int backlog;
    private RequestContext context;
    private HashSet<InetAddress> clientAddresses;
    private int requestLimit;
    private String domain;
    /**
     * Kept in a field so shutdown can close it from another thread.
     */
    private ServerSocket serverSocket;
    /**
     * Holds only the most recently accepted socket; earlier sessions are not tracked.
     */
    private Socket clientSocket;
    /**
     * Not volatile, so the accept loop may not see a change made by shutdown; closing the server
     * socket is what reliably ends the loop.
     */
    private boolean running = true;

    /**
     * Create new server socket to handle SMTP connections.
     * @param port the port for the server socket
     * @param backlog the backlog of TCP/IP connections
     * @param bindAddress an optional bindadress that constrains the
     *                    server socket to a (virtual) network interface.
     * @param requestLimit the value handed to the mail handler of each session
     * @param domain the mail domain handed to each SMTP session
     * @param context the context for server resources
     * @param clientAddresses the client addresses handed to each SMTP session
     */
    public SmtpServer (final @NotNull Integer port, final @NotNull Integer backlog,
                        final @Nullable String bindAddress,
                        final int requestLimit,
                        final String domain,
                        final RequestContext context,
                        final @Nullable HashSet<InetAddress> clientAddresses) {
        // A null Integer fails fast here with a message, rather than with an unboxing error later.
        this.port = Objects.requireNonNull(port, "Port must not be null").intValue();
        this.bindAddress = bindAddress;
        this.backlog = Objects.requireNonNull(backlog, "Listenbacklog must not be null").intValue();
        this.context = context;
        this.clientAddresses = clientAddresses;
        this.requestLimit = requestLimit;
        this.domain = domain;
    }

    /**
     * Binding the server socket and waiting for requests.
     */
    public void run() {
        try {
            if (bindAddress == null) {
                // With no bind address the socket listens on all interfaces.
                serverSocket = new ServerSocket(port, backlog);
            } else {
                serverSocket = new ServerSocket(port, backlog, InetAddress
                        .getByName(bindAddress));
            }
            ServerSocketRegistry.register(serverSocket);
        } catch (Exception e) {
            Logger.logError("Error when binding SMTP server port: " + e);
            Logger.logException(e);
            // A bind failure ends only this thread; shutdown still works because it checks for
            // null sockets.
            return;
        }

        int soTimeout = context.getSettings().getSocketTimeoutMillis();
        while (running) {
            try {
                try {
                    // A SocketException from accept ends the thread only once the server socket
                    // has been closed or the server stopped.
                    clientSocket = serverSocket.accept();
                } catch (SocketException se) {
                    // thrown by serverSocket.accept if serverSocket.close has been called
                    if (!running || serverSocket.isClosed()) {
                        Logger.logInfo("SMTP session is being closed");
                        return;
                    }
                    Logger.logWarning("Error when accepting SMTP connection: " + se);
                    continue;
                }
                clientSocket.setSoTimeout(soTimeout);
                createSessionThread(clientSocket).start();
            } catch (Exception e) {
                Logger.logError("Error when accepting SMTP connection: " + e);
                Logger.logException(e);
                // This may also be a socket from an earlier round that a session thread is using,
                // because the field is never cleared.
                if (null != clientSocket) {
                    try {
                        clientSocket.close();
                    } catch (IOException e2) {
                        Logger.logWarning("The SMTP server could not close the socket that has" +
                                " thrown exception in accept(): " + e2.getMessage());
                        Logger.logException(e);
                        //Let's wait a while to give a chance to release resources.
                    }
                }
                // The 10 ms pause stops repeated failures from spinning the CPU.
                try {
                    sleep(10L);
                } catch (InterruptedException ie) {
                    Logger.logWarning("Interrupted while waiting before the next" +
                            " SMTP server socket accept: " + ie.getMessage());
                }
            }
        }
    }

    /**
     * Close the server and client socket
     */
    public void shutdown() {
        // terminate the server
        this.running = false;
        try {
            // This closes only the latest client socket, which a session thread may still be
            // serving.
            if (null != clientSocket) {
                clientSocket.close();
            }
            // makes a pending serverSocket.accept throw a SocketException
            if (null != serverSocket) {
                serverSocket.close();
            }
        } catch (IOException e2) {
            Logger.logWarning("The SMTP server could not close the socket that has" +
                    " thrown exception in close(): " + e2.getMessage());
            Logger.logException(e2);
        }
    }

    /**
     * Create a new instance of {@link Thread} for the client socket.
     *
     * @param clientSocket the client socket that has been accepted by the
     *                     SMTP server.
     * @return the new thread instantiated for serving the client request
     */
    public Thread createSessionThread(Socket clientSocket) {
        // Each session gets its own handler thread, and all of them share the server's settings.
        Thread t = new SmtpRequestHandler(clientSocket, clientAddresses, requestLimit, domain, context);
        t.setName("Smtp-" + ThreadNameUtil.getThreadName(t) + ">" + ThreadNameUtil.getCurrentThreadName());
        return t;
    }

}
