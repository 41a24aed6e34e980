package welroren.secsignersigg;

/**
 * Exposes the frame, the controller and the service registry through the SecPkiServices interface;
 * the registry backs both getConfiguration and getStore.
 */
public class AppContext implements SecPkiServices {
    private AppController controller;

    private MainFrame mainFrame;
    private ServiceRegistry serviceRegistry;

    @Override
    public ContentView getSettings() {
        return mainFrame;
    }

    @Override
    public ScreenRegistry getContext() {
        return controller;
    }

    @Override
    public SecPkiClient getConfiguration() {
        return serviceRegistry;
    }

    @Override
    public SignerContext getStore() {
        return serviceRegistry;
    }
}
