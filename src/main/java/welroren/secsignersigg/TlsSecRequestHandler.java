package welroren.secsignersigg;

/**
 * This class is used to receive and handle TLS client connections
 * for the SecService.<br>
 */
class TlsSecRequestHandler extends TlsRequestHandler {

    private String serviceName;

    /**
     * Constructs a TLSSecRequestHandler object with the
     * connection socket (must not be null).<br>
     * This class is meant to run in its own thread and process an
     * TLS request / SSCD response.
     *
     * @param context   the SecPKI's business resources.
     * @param socket    the accepted connection socket (must not be null).
     * @param ltsConfig the value handed on to the request thread.
     */
    public TlsSecRequestHandler(RequestContext context, TlsSocket socket, String ltsConfig) {
        super(context, socket);
        // The constructor argument ltsConfig is stored as serviceName and passed on unchanged.
        this.serviceName = ltsConfig;
    }

    @Override
    protected Thread createRequestThread(byte[] peerCert) throws ServiceException {
        Thread t = context.createTlsRequestThread(socket, peerCert, serviceName);
        t.setName("Req-" + ThreadNameUtil.getThreadName(t) + ">" + ThreadNameUtil.getCurrentThreadName());
        return t;
    }
}
