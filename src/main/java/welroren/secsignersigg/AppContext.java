package welroren.secsignersigg;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import welroren.common.PropertyUtil;

/**
 * Exposes the frame, the controller and the service registry through the SecPkiServices interface;
 * the registry backs both getConfiguration and getStore.
 */
public class AppContext implements SecPkiServices {
    private AppController controller;

    private MainFrame mainFrame;
    private ServiceRegistry serviceRegistry;

    /**
     * Builds the admin client from its settings file: the window, the client of the SecPKI server
     * named there and the controller of the screens. The resource JAR that the settings name is
     * read from the class path, the secsigner.properties of the login key from the settings file's
     * folder.
     */
    public AppContext(File settingsFile) throws Exception {
        String dir = settingsFile.getAbsoluteFile().getParent();
        AppOptions options = new AppOptions();
        options.initWithProperties(new PropertyUtil(settingsFile.getAbsolutePath()));
        JFrame window = new JFrame("SecPKI Admin " + SecSignerVersion.getMajorRelease());
        window.getContentPane().setLayout(null);
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainFrame = new MainFrame(this, window);
        // the menu (200 wide) beside the pages as MainFrame lays them out
        mainFrame.setSize(1280, 1024);
        mainFrame.initContentPanel();
        serviceRegistry = new ServiceRegistry(options, dir, options.getResourceJarName(), mainFrame.getDialogFactory(), window, dir);
        serviceRegistry.setWindow(window);
        serviceRegistry.initSecCom();
        controller = new AppController(this);
        window.setVisible(true);
        controller.findScreen("login").display("InitSmardCard");
    }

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

    /**
     * Starts the admin client with its settings file, e.g. conf/secpkiadmin/secpkiadmin.properties.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                new AppContext(new File(args[0]));
            } catch (Exception e) {
                Logger.logException(e);
                Logger.logError("The admin client cannot start: " + e.getMessage());
                System.exit(1);
            }
        });
    }
}
