package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;

/**
 * The desktop programs started as the README starts them, their windows driven from the keyboard as a
 * user would (on the display that .ci/run starts; without a display the tests are skipped).
 */
abstract class DesktopWindowsTest {

    static Robot robot;

    @BeforeAll
    static void openTheDisplay() throws Exception {
        // Without a display, every test of a subclass is skipped rather than failed, since Robot
        // cannot be built headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        robot = new Robot();
    }

    /** A started program and what it prints. */
    static class Run {
        final Process process;
        /**
         * StringBuffer, because the reader thread appends while the test thread reads.
         */
        final StringBuffer output = new StringBuffer();

        Run(String mainClass, String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of("java", "-cp",
                    "target/SecSigner.jar" + File.pathSeparator + Files.readString(new File("target/classpath.txt").toPath()).trim(),
                    mainClass));
            command.addAll(List.of(args));
            // Error output is merged so that await sees it too.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;)
                        output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the process ended
                }
            });
            // A daemon thread, so it cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits until the program has printed the text the given number of times, then lets the window settle. */
        void await(String text, int times) throws Exception {
            // Up to 600 × 100 ms = 60 s.
            for (int i = 0; i < 600 && count(text) < times; i++)
                Thread.sleep(100);
            assertTrue(count(text) >= times, "waiting for '" + text + "' in:\n" + output);
            Thread.sleep(1500);
        }

        int count(String text) {
            String all = output.toString();
            int n = 0;
            // Searching on from p + 1 counts overlapping hits: "aa" occurs twice in "aaa".
            for (int p = all.indexOf(text); p >= 0; p = all.indexOf(text, p + 1))
                n++;
            return n;
        }

        void end() throws Exception {
            // Waits up to 60 s for the program to exit by itself; a program still running fails
            // the test and is left running.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running:\n" + output);
        }
    }

    /**
     * Each character is pressed as its key, without modifiers.
     */
    static void type(String text) {
        for (char c : text.toCharArray())
            press(KeyEvent.getExtendedKeyCodeForChar(c));
    }

    static void press(int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
        robot.delay(50);
    }

    /**
     * Signs with the software key on the card page that the program shows once more than the times given: its
     * password, then Next; the key signs without a PIN, up to the page that shows the signatures once more.
     */
    static void signWithTheSoftwareKey(Run run, int shown, int signed) throws Exception {
        // The counts cover the program's whole output, so shown is how often the card page
        // appeared before this signing.
        run.await("SignUnit 0 will be displayed.", shown + 1);
        type("softkey");
        press(KeyEvent.VK_ENTER);
        run.await("SignUnit 0 will be displayed.", shown + 2);
        press(KeyEvent.VK_SPACE);
        run.await("showSystemTimeThread terminated", signed + 1);
    }

    /** The signer application of the built settings, as the programs load it. */
    static SignerApplication signerApplication() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("target/secsigner.properties")) {
            settings.load(in);
        }
        return new SignerApplication(settings, new File("target").getAbsolutePath(), null);
    }

    /** The signature of the document by the first sign unit of the signer, as the signing job makes it. */
    static byte[] signature(SignerApplication signer, byte[] document) throws Exception {
        // The first certificate entry must be a SoftSignUnit2, or the cast throws.
        SoftSignUnit2 unit = (SoftSignUnit2) signer.getCertificateEntries()[0];
        SignableDocument request = new SignableDocument(document, null);
        // The hash algorithm that a new SignatureRecord carries.
        request.setSelectionMode(new SignatureRecord().getHashAlgorithm());
        request.setPseudonymAllowed(true);
        request.setRsaPssRequested(true);
        unit.signRequests(new SignableDocument[] {request}, null, unit.getSignerCertChain(), null, false);
        return request.getOcspData();
    }
}
