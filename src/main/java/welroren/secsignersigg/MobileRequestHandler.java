package welroren.secsignersigg;

/**
 * This class is used to receive and handle TLS client connections
 * for the mobile service.<br>
 */
class MobileRequestHandler extends TlsRequestHandler {

    /**
     * Constructs a MobileRequestHandler object with the
     * connection socket (must not be null).<br>
     * This class is meant to run in its own thread and process an
     * TLS request / SSCD response.
     *
     * @param context the secsigner's business resources.
     * @param socket  the accepted connection socket (must not be null).
     */
    public MobileRequestHandler(RequestContext context, TlsSocket socket) {
        super(context, socket);
        // The log line runs in the constructor, so it is written on the accepting thread.
        Logger.logDebug("Incoming mobile device request from "
                + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    }

    @Override
    protected Thread createRequestThread(byte[] peerCert) throws ServiceException {
        // The socket and client certificate go to the request thread, which now owns the socket.
        Thread t = context.createMobileRequestThread(socket, peerCert);
        t.setName("MobileReq-" + ThreadNameUtil.getThreadName(t) + ">"
                + ThreadNameUtil.getCurrentThreadName());
        return t;
    }
}
