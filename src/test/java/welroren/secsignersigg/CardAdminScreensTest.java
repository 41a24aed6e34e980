/*
 * Builds a Signer, a process manager and a main frame from the SecCardAdmin settings in target. It
 * then asks the manager for screens by name and each screen for views by dialog id, and compares
 * the classes of the views it gets back. A one-element array lets the anonymous services hand over
 * a frame that is only created after the manager.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JFrame;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The card administration's screens as AdminApplication wires them: the process manager hands out
 * the card, certificate and utility screens, and each dialog id opens its page, also when another
 * screen forwards it. The pages need a window, so the test runs where there is a display (xvfb-run).
 */
class CardAdminScreensTest {

    @Test
    void dialogIdsOpenTheirPages() throws Exception {
        // An assumption skips the test on a headless JVM instead of failing it.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        File installDir = new File("target").getAbsoluteFile();
        AdminOptions options = new AdminOptions();
        options.initWithProperties(new PropertyUtil(new FileInputStream(new File(installDir, "SecCardAdmin.properties"))));
        Signer signer = new Signer(options, installDir.getPath(), new DialogFactoryImpl());
        JFrame window = new JFrame("SecCardAdmin");
        // The anonymous class needs an effectively final reference, but the frame is built after
        // the manager. getSettings therefore reads frame[0] at call time, and it must be set
        // before any screen is asked for.
        MainFrame[] frame = new MainFrame[1];
        ProcessManager processes = new ProcessManager(new SecPkiServices() {
            @Override public ContentView getSettings() { return frame[0]; }
            @Override public ScreenRegistry getContext() { return null; }
            @Override public SecPkiClient getConfiguration() { return signer; }
            @Override public SignerContext getStore() { return signer; }
        }, null);
        frame[0] = new MainFrame(null, window);
        frame[0].initContentPanel();

        AbstractScreen cards = processes.findScreen("searchcard");
        // A second lookup by the same name returns the same instance, so screens are kept per
        // name.
        assertSame(cards, processes.findScreen("searchcard"));
        // One screen yields a different page class for each dialog id.
        assertEquals(PinEntryPage.class, cards.createView("TransportPin").getClass());
        assertEquals(TransportPinPanel.class, cards.createView("TransPinEntry").getClass());
        assertEquals(PinStatusPage.class, cards.createView("PinCount").getClass());
        // The utilities screen serves both the card menu and the certificate viewer.
        assertEquals(CardMenuPanel.class, processes.findScreen("utilities").createView("ManageCard").getClass());
        assertEquals(CertificateFilePanel.class, processes.findScreen("utilities").createView("CertViewer").getClass());
        assertEquals(ManageCertsDialog.class, processes.findScreen("managecerts").createView("ManageCerts").getClass());
        // An unknown dialog id or screen name gives null, not an exception.
        assertNull(cards.createView("NoSuchDialog"));
        assertNull(processes.findScreen("nosuchscreen"));
        // Disposing the frame releases its native window resources once the checks are done.
        window.dispose();
    }
}
