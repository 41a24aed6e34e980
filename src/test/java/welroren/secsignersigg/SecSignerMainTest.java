package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.WebStartWindowsTest.Run;

/**
 * SecSignerMain started as the README starts it, on files made for the run; its windows are driven
 * from the keyboard (on the display that .ci/run starts; without a display the tests are skipped).
 */
class SecSignerMainTest {

    private static final String MAIN = "welroren.secsigner.ext.SecSignerMain";

    @TempDir
    static File dir;
    private static Robot robot;

    @BeforeAll
    static void openTheDisplay() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        robot = new Robot();
    }

    private static void press(int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
        robot.delay(50);
    }

    @Test
    void signsAFileThatTheVerifierAccepts() throws Exception {
        File document = new File(dir, "letter.txt");
        Files.writeString(document.toPath(), "Hello text\n");
        Run run = new Run(MAIN, "-in", document.getPath());
        // the software key's password, then Next on the card page, then Confirm
        run.await("SignUnit 0 will be displayed.", 1);
        for (char c : "softkey".toCharArray())
            press(KeyEvent.getExtendedKeyCodeForChar(c));
        press(KeyEvent.VK_ENTER);
        run.await("SignUnit 0 will be displayed.", 2);
        press(KeyEvent.VK_SPACE);
        run.await("showSystemTimeThread terminated", 1);
        press(KeyEvent.VK_SPACE);
        run.end();

        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("target/secsigner.properties")) {
            settings.load(in);
        }
        SignerApplication verifier = new SignerApplication(settings, new File("target").getAbsolutePath(), null);
        byte[] signature = Files.readAllBytes(new File(dir, "letter.txt.pkcs7").toPath());
        assertEquals(1, verifier.verifySignature(signature, null, null, "Hello text\n".getBytes(StandardCharsets.UTF_8),
                null, "letter.txt", null, null, null, null, false, 0, null, null, new Date()).getLevel());
    }

    /** The PDF/A check shows the issues of a plain PDF (no metadata, no output intents). */
    @Test
    void pdfaCheckShowsTheComplianceIssues() throws Exception {
        File document = new File(dir, "plain.pdf");
        Files.write(document.toPath(), SoftKeySigningTest.pdf("Hello PDF"));
        Run run = new Run(MAIN, "-in", document.getPath() + "~!!!verifypdfa!!!");
        run.await("document is not pdf/a-2b compliant", 1);
        assertTrue(run.output.toString().contains("document catalog does not contain a Metadata entry"), run.output.toString());
        press(KeyEvent.VK_SPACE);
        run.end();
    }

    @Test
    void missingFileShowsTheCodesMessage() throws Exception {
        Run run = new Run(MAIN, "-in", new File(dir, "missing.txt").getPath());
        run.await("(No such file or directory)", 1);
        assertTrue(run.output.toString().contains("Cannot read '" + new File(dir, "missing.txt").getPath() + "'"));
        press(KeyEvent.VK_SPACE);
        run.end();
    }
}
