package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;

/**
 * This class is used to receive and handle TLS client connections
 * for the time stamp service.
 */
public class TlsTimestampServiceThread extends TlsServerThread {

    /**
     * Shadows the base class field with the same object, so getContext() and this field agree.
     */
    private RequestContext context;
    private HashSet<InetAddress> clientAddresses;

    /**
     * Constructs a TSTlsServiceThread thread to open and
     * handle a TLS connection.
     *
     * @param context   The secsigner's business context.
     * @param tlsConfig The TLS configuration for the server socket.
     * @param port      the port to listen.
     * @param backlog   the length of the queue for incoming connections. If
     *                  the queue is full, connections will be rejected.
     * @param host      the host to bind the server socket to if present or
     *                  <code>null</code> to bind to all network interfaces.
     * @param clientAddresses the client IP addresses handed to each request handler.
     */
    public TlsTimestampServiceThread(RequestContext context, TlsSessionCache tlsConfig,
                                     int port, int backlog, String host,
                                     HashSet<InetAddress> clientAddresses) {
        super(context, tlsConfig, port, backlog, host);
        this.context = context;
        this.clientAddresses = clientAddresses;
    }

    @Override
    protected String getServiceName() {
        return "TLS timestamp service";
    }

    @Override
    public void onStop() {
    }

    @Override
    public Thread createSessionThread(Socket socket) {
        // Checked for consistency with the other TLS services, although the handler takes a plain
        // Socket.
        if (!(socket instanceof TlsSocket)) {
            throw new IllegalArgumentException(
                    "Session socket in TLS timestamp service thread is not a TLSSocket.");
        }
        // The handler also accepts non-TLS sockets and then passes a null protocol name.
        Thread t = new TimestampRequestHandler(socket, clientAddresses, context);
        t.setName("TSP-" + ThreadNameUtil.getThreadName(t) + ">" + ThreadNameUtil.getCurrentThreadName());
        return t;
    }
}
