package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

/**
 * A class (and instantiable thread) that serves as the server socket to handle
 * incoming OCSP requests.
 */
public class OcspServer extends Thread {

    private int port;
    private String bindAddress;
    private int backlog;
    private RequestContext context;
    private HashSet<InetAddress> clientAddresses;

    /**
     * Create a new descendant of {@link Thread} that will serve incoming OCSP
     * requests.
     *
     * @param port            on this port the requests are accepted
     * @param backlog         size of the the accept backlog queue
     * @param bindAddress     the IP adress as String (nullable)
     * @param context         the context with shared resources
     * @param clientAddresses the client IP addresses handed to each request handler
     */
    public OcspServer(int port, int backlog, String bindAddress,
                      RequestContext context, HashSet<InetAddress> clientAddresses) {

        this.port = port;
        this.bindAddress = bindAddress;
        this.backlog = backlog;
        this.context = context;
        this.clientAddresses = clientAddresses;
    }

    /**
     * Binding the server socket and waiting for requests.
     */
    public void run() {
        // Assigned only in the try below; the catch returns, so the accept loop never sees an
        // unbound socket.
        ServerSocket ocspServerSocket;
        try {
            if (bindAddress == null) {
                ocspServerSocket = new ServerSocket(this.port, this.backlog);
            } else {
                ocspServerSocket = new ServerSocket(this.port, this.backlog, InetAddress
                        .getByName(this.bindAddress));
            }
            // Registered as soon as it is bound, so code holding the registry can reach this
            // socket while the loop runs.
            ServerSocketRegistry.register(ocspServerSocket);
        } catch (Exception e) {
            // A bind failure ends only this thread; the OCSP port stays closed and the process
            // keeps running.
            Logger.logError("Error when binding OCSP responderserver port: " + e);
            Logger.logException(e);
            return;
        }

        // Read once before the loop, so a changed timeout applies only after a restart.
        int soTimeout = this.context.getSettings().getSocketTimeoutMillis();
        // There is no stop flag, so the loop ends only when the thread dies.
        while (true) {
            Socket socket = null;
            try {
                socket = ocspServerSocket.accept();
                // The timeout is set before the handler starts, so a silent client cannot block
                // the handler thread forever.
                socket.setSoTimeout(soTimeout);
                createSessionThread(socket).start();
            } catch (Exception e) {
                Logger.logInfo("Error when accepting OCSP request connection: " + e);
                Logger.logException(e);
                // The socket is null when accept itself failed; it is non-null only when setting
                // up or starting the session failed.
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        Logger.logWarning("The OCSP responder could not close the socket that has" +
                                " thrown exception in accept(): " + e2.getMessage());
                        Logger.logException(e);
                        //Let's wait a while to give a chance to release resources.
                    }
                }
                // The 10 ms pause keeps a persistently failing accept from spinning the CPU and
                // flooding the log.
                try {
                    sleep(10L);
                } catch (InterruptedException ie) {
                    Logger.logWarning("Interrupted while waiting before the next" +
                            " time stamp server socket accept: " + ie.getMessage());
                }
            }
        }
    }

    /**
     * Create a new instance of {@link Thread} for the given client socket.
     *
     * @param clientSocket the client socket that has been accepted by the
     *                     OCSP server.
     * @return the new thread instantiated for serving the client request
     */
    public Thread createSessionThread(Socket clientSocket) {
        // Every handler receives the same set instance.
        Thread t = new OcspRequestHandler(clientSocket, clientAddresses, context);
        t.setName("OCSP-" + ThreadNameUtil.getThreadName(t) + ">" + ThreadNameUtil.getCurrentThreadName());
        return t;
    }
}
