/*
 * Serves the SecService TLS port: the inherited TlsServerThread loop accepts connections and calls
 * createSessionThread, which wraps each TlsSocket in a TlsSecRequestHandler carrying the
 * configured service name; onStop clears the static instance after the loop ends.
 */
package welroren.secsignersigg;

import java.net.Socket;

/**
 * This class is used to receive and handle TLS client connections
 * for the SecService.<br>
 */
public class TlsSecServiceThread extends TlsServerThread {

    private String serviceName;
    private static TlsSecServiceThread instance = null;

    public TlsSecServiceThread(RequestContext context, TlsSessionCache tlsConfig,
                               int port, int backlog, String host, String serviceName) {
        super(context, tlsConfig, port, backlog, host);
        this.serviceName = serviceName;
    }

    @Override
    protected String getServiceName() {
        return "TLS SecService";
    }

    @Override
    public void onStop() {
        TlsSecServiceThread.instance = null;
    }

    @Override
    final Thread createSessionThread(Socket socket) {
        // The handler needs a TlsSocket for the handshake and peer certificates, so other sockets
        // are rejected; the accept loop logs the exception and closes the socket.
        if (!(socket instanceof TlsSocket)) {
            throw new IllegalArgumentException(
                    "Session socket in TLSSecServiceThread is not a TLSSocket.");
        }
        Thread t = new TlsSecRequestHandler(getContext(), (TlsSocket)socket, serviceName);
        t.setName("Tls-" + ThreadNameUtil.getThreadName(t) + ">" + ThreadNameUtil.getCurrentThreadName());
        return t;
    }

}
