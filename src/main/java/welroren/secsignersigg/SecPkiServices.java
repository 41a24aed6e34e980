package welroren.secsignersigg;

/**
 * The services of an application that works with a SecPKI server: its content view, its screens,
 * its client of the SecPKI server and its signer context.
 */
public interface SecPkiServices {

    /**
     * The getters are matched to services by return type, not by name: getSettings returns the
     * content view.
     */
    ContentView getSettings();

    ScreenRegistry getContext();

    SecPkiClient getConfiguration();

    SignerContext getStore();
}
