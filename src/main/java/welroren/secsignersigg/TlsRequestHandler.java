package welroren.secsignersigg;

import java.io.EOFException;

/**
 * Base thread that completes the TLS handshake of an accepted client
 * connection and then starts the thread serving the request.<br>
 */
abstract class TlsRequestHandler extends Thread {

    protected RequestContext context;
    protected TlsSocket socket;

    /**
     * Constructs a TLSRequestHandler object with the
     * connection socket (must not be null).<br>
     * This class is meant to run in its own thread and process an
     * TLS request / SSCD response.
     *
     * @param context the secsigner's business resources.
     * @param socket    the accepted connection socket (must not be null).
     */
    protected TlsRequestHandler(RequestContext context, TlsSocket socket) {
        this.socket = socket;
        this.context = context;
    }

    /**
     * Handles the TLS handshake over the given socket and starts the request thread.
     */
    public void run() {
        try {
            Logger.logDebug("incoming TLS request from " + socket.getInetAddress().getHostAddress()
                    + ":" + socket.getPort());
            TlsForwarder forwarder = context.getTlsForwarder();
            // Register the forwarder as handshake listener if one is configured.
            if (null != forwarder) {
                // The listener is set before the handshake starts, so it sees the handshake from
                // the start.
                socket.setHandshakeListener(forwarder);
            }
            try {
                // This call drives the handshake, and a failed handshake surfaces here.
                socket.getSession();
            } catch (TlsConnectionException tce) {
                // Assumes a forwarder is configured whenever this exception is thrown; if none is,
                // this throws a NullPointerException, which is caught below.
                forwarder.forward(tce.getData(), tce.getDetail(), tce.getInputStream(),
                        tce.getOutputStream());
                // The socket is not closed here, since the forwarder has taken its streams.
                return;
            }
            byte[] peerCert = null;
            CertificateBase[] certChain = socket.getPeerCertificates();
            if (null != certChain) {
                // Only the first certificate of the chain, the client's own, is encoded and passed
                // on.
                peerCert = certChain[0].getEncoded();
            }
            // The request thread takes over the socket, so it is not closed here on success.
            createRequestThread(peerCert).start();
        } catch (EOFException e) {
            Logger.logDebug("Incomplete request: " + e.getMessage());
            try {
                socket.close();
            } catch (Exception e2) {
                Logger.logError("Could not close TLS connection: " + e2);
                Logger.logException(e2);
            }
        } catch (Exception e) {
            Logger.logError("Error when processing TLS connection: " + e);
            Logger.logException(e);
            try {
                socket.close();
            } catch (Exception e2) {
                Logger.logError("Error when closing TLS connection: " + e2);
                Logger.logException(e2);
            }
        }
    }

    /**
     * Create the thread for serving the client request.
     * @param peerCert authenticated client certificate (may be null)
     * @return the instantiated thread.
     */
    protected abstract Thread createRequestThread(byte[] peerCert) throws ServiceException;

}
