package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The admin client as its start builds it from the shipped settings (target/secpkiadmin.properties),
 * here pointed at a port where no SecPKI server answers: it opens on the login screen's connection
 * test, and the controller hands out the screen of every menu entry. The window needs a display, so the test runs where there is one (xvfb-run).
 */
class AdminClientStartTest {

    @Test
    void adminClientOpensOnTheLoginScreen() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path settings = Files.createTempDirectory("secpkiadmin").resolve("secpkiadmin.properties");
        List<String> lines = Files.readAllLines(new File("target", "secpkiadmin.properties").toPath()).stream()
            .map(l -> l.startsWith("welroren.secappserverport.0=") ? "welroren.secappserverport.0=" + port : l)
            .collect(Collectors.toList());
        Files.write(settings, lines);
        // the client reads its resource archive from the class path, as when started from SecSigner.jar
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", new File("target", "SecSigner.jar").getAbsolutePath() + File.pathSeparator + classPath);
        AppContext[] app = new AppContext[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    app[0] = new AppContext(settings.toFile());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertEquals(ServerAdminPanel.class, app[0].getSettings().getCurrentFrame().getClass());
            AppController controller = (AppController) app[0].getContext();

            for (String screen : new String[] { "login", "benutzer", "dokumente", "rechte", "secappserver", "admin",
                    "mandant", "ca", "emailsig", "sigimport", "masssig" }) {
                assertNotNull(controller.findScreen(screen), screen);
                assertSame(controller.findScreen(screen), controller.getScreen(screen));
            }
            assertNull(controller.findScreen("nosuchscreen"));
            assertEquals(DatabaseSetupPanel.class, controller.findScreen("login").createView("CreateDbTables").getClass());
        } finally {
            System.setProperty("java.class.path", classPath);
            if (null != app[0]) {
                app[0].getSettings().getWindow().dispose();
            }
        }
    }
}
