package welroren.secsignersigg;

import java.net.Socket;

/**
 * This class is used to receive and handle TLS client connections
 * for the mobile service.<br>
 */
public class TlsMobileServiceThread extends TlsServerThread {

    /**
     * Constructs a TLSMobileServiceThread thread to open and
     * handle a TLS connection.
     *
     * @param context   the secsigner's business context.
     * @param tlsConfig the TLS configuration for the server socket.
     * @param port      the port to listen.
     * @param backlog   the length of the queue for incoming connections. If
     *                  the queue is full, connections will be rejected.
     * @param host      the host to bind the server socket to if present or
     *                  <code>null</code> to bind to all network interfaces.
     */
    public TlsMobileServiceThread(RequestContext context, TlsSessionCache tlsConfig,
                                  int port, int backlog, String host) {
        super(context, tlsConfig, port, backlog, host);
    }

    @Override
    protected String getServiceName() {
        return "TLS Mobile Service";
    }

    /**
     * Empty because this service has no static state to clear when it stops.
     */
    @Override
    public void onStop() {
    }

    @Override
    final Thread createSessionThread(Socket socket) {
        // The handler needs an SslSocket, so the check rejects other sockets before any cast can
        // fail.
        if (!(socket instanceof TlsSocket)) {
            throw new IllegalArgumentException(
                    "Session socket in TLSMobileServiceThread is not a TLSSocket.");
        }
        // The handler does the handshake on its own thread, so a slow client does not block
        // accept.
        Thread t = new MobileRequestHandler(getContext(), (TlsSocket) socket);
        // The name shows the new thread and the thread that accepted it.
        t.setName("Tls-" + ThreadNameUtil.getThreadName(t) + ">" + ThreadNameUtil.getCurrentThreadName());
        return t;
    }

}
