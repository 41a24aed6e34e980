package welroren.secsignersigg;

/**
 * The static field is never assigned here, so getContext returns null unless it is set elsewhere.
 */
public class ServerHolder {
    private static SignerService context;

    public static SignerService getContext() {
        return context;
    }
}
