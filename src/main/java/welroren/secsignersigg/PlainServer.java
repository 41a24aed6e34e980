package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A class (and instantiable thread) that serves as the server socket to handle
 * incoming unencrypted (http) requests.
 */
public class PlainServer extends Thread {

    private int port;
    private String bindAddress;
    private int backlog;
    private RequestContext context;

    /**
     * Create a new instance of {@link Thread} that will serve incoming
     * unencrypted requests.
     *
     * @param port            on this port the requests are accepted
     * @param backlog         size of the the accept backlog queue
     * @param bindAddress     the IP adress as String (nullable)
     * @param context         the context with shared resources
     */
    public PlainServer(int port, int backlog, String bindAddress, RequestContext context) {
        this.port = port;
        this.bindAddress = bindAddress;
        this.backlog = backlog;
        this.context = context;
    }

    /**
     * Binding a socket and waiting for requests.
     */
    public void run() {
        // Despite its name this socket serves plain HTTP, not OCSP.
        ServerSocket ocspServerSocket;
        // Built once per server and handed to every session thread.
        String baseUrl;
        try {
            if (this.bindAddress == null) {
                Logger.logInfo("Start plain, UNENCRYPTED "+context.getServiceName()+" port " + this.port
                        + ", binding to all addresses");
                try {
                    baseUrl = "http://" + InetAddress.getLocalHost().getHostName()
                            + ":" + this.port + "/";
                } catch (UnknownHostException e) {
                    Logger.logError("Local host is unknown: " + e);
                    Logger.logException(e);
                    // Falls back to localhost so that a name lookup failure does not stop the port
                    // from binding.
                    baseUrl = "http://localhost:" + this.port + "/";
                }
                ocspServerSocket = new ServerSocket(this.port, this.backlog);
            } else {
                Logger.logInfo("Start plain, UNENCRYPTED "+context.getServiceName()+" port " + this.port
                        + ", binding to " + this.bindAddress);
                // The bind address is used as given, so an IPv6 literal ends up in the URL without
                // brackets.
                baseUrl = "http://" + this.bindAddress + ":" + this.port + "/";
                ocspServerSocket = new ServerSocket(this.port, this.backlog, InetAddress
                        .getByName(this.bindAddress));
            }
            ServerSocketRegistry.register(ocspServerSocket);
        } catch (Exception e) {
            Logger.logError("Error when binding the unencrypted server port: " + e);
            Logger.logException(e);
            // A bind failure ends only this thread; the plain port stays closed.
            return;
        }

        // Read once before the loop; a changed timeout needs a restart.
        int soTimeout = this.context.getSettings().getSocketTimeoutMillis();
        // There is no stop flag, so the loop ends only when the thread dies.
        while (true) {
            Socket socket = null;
            try {
                socket = ocspServerSocket.accept();
                socket.setSoTimeout(soTimeout);
                createSessionThread(socket, baseUrl).start();
            } catch (Exception e) {
                Logger.logError("Error when accepting an unencrypted request: " + e);
                Logger.logException(e);
                // The socket is non-null only if the failure came after accept returned.
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                        Logger.logWarning(
                                "The unencrypted server port could not close the socket that has" +
                                        " thrown exception in accept(): " + e2.getMessage());
                        Logger.logException(e);
                        //Let's wait a while to give a chance to release resources.
                    }
                }
                // The 10 ms pause keeps repeated accept failures from turning into a busy loop.
                try {
                    sleep(10L);
                } catch (InterruptedException ie) {
                    Logger.logWarning("Interrupted while waiting before the next" +
                            " unencrypted server socket accept: " + ie.getMessage());
                }
            }
        }
    }

    /**
     * Create a new instance of {@link Thread} for the given client socket.
     *
     * @param socket the client socket that has been accepted by this server.
     * @param baseUrl the base URL
     * @return the new thread instantiated for serving the client request
     */
    public Thread createSessionThread(Socket socket, String baseUrl) throws ServiceException {
        // The null argument is passed on to the context unchanged.
        Thread t = context.createPlainRequestThread(socket, null, baseUrl);
        t.setName("ReqPlain-" + ThreadNameUtil.getThreadName(t) + ">"
                + ThreadNameUtil.getCurrentThreadName());
        return t;
    }
}
