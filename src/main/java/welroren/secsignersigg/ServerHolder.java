package welroren.secsignersigg;

/**
 * Holds the signature service whose plug-ins run for new signatures; the server start sets it, elsewhere getContext returns null.
 */
public class ServerHolder {
    private static SignerService context;

    public static SignerService getContext() {
        return context;
    }

    /** Sets the signature service whose plug-ins run for the signatures of the server. */
    public static void setContext(SignerService service) {
        context = service;
    }
}
