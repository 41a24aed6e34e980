package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.cryptolib.SoftKey;
import welroren.secsigner.webstart.DocumentWebServer;

/**
 * The WebStart signer and verifier, started as the README starts them, on documents served by the
 * local web server; their windows are driven from the keyboard as a user would (on the display
 * that .ci/run starts; without a display the tests are skipped).
 */
class WebStartWindowsTest {

    @TempDir
    static File site;
    private static DocumentWebServer server;
    private static String url;
    private static SignerApplication verifier;
    private static Robot robot;

    @BeforeAll
    static void startTheWebServer() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        robot = new Robot();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new DocumentWebServer(port, site);
        url = "http://127.0.0.1:" + port + "/";
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("target/secsigner.properties")) {
            settings.load(in);
        }
        verifier = new SignerApplication(settings, new File("target").getAbsolutePath(), null);
    }

    @AfterAll
    static void stopTheWebServer() {
        if (null != server)
            server.stop();
    }

    /** A started program and what it prints. */
    static class Run {
        final Process process;
        final StringBuffer output = new StringBuffer();

        Run(String mainClass, String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of("java", "-cp",
                    "target/SecSigner.jar" + File.pathSeparator + Files.readString(new File("target/classpath.txt").toPath()).trim(),
                    mainClass));
            command.addAll(List.of(args));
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
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits until the program has printed the text the given number of times, then lets the window settle. */
        void await(String text, int times) throws Exception {
            for (int i = 0; i < 600 && count(text) < times; i++)
                Thread.sleep(100);
            assertTrue(count(text) >= times, "waiting for '" + text + "' in:\n" + output);
            Thread.sleep(1500);
        }

        int count(String text) {
            String all = output.toString();
            int n = 0;
            for (int p = all.indexOf(text); p >= 0; p = all.indexOf(text, p + 1))
                n++;
            return n;
        }

        void end() throws Exception {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running:\n" + output);
        }
    }

    private static void type(String text) {
        for (char c : text.toCharArray())
            press(KeyEvent.getExtendedKeyCodeForChar(c));
    }

    private static void press(int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
        robot.delay(50);
    }

    private static int verify(byte[] signature, byte[] document) {
        return verifier.verifySignature(signature, null, null, document, null, "document", null, null, null, null,
                false, 0, null, null, new Date()).getLevel();
    }

    /** Whether the path was called since the given number of calls. */
    private static boolean calledSince(int calls, String path) {
        List<String> all = server.getCalls();
        return all.subList(calls, all.size()).contains(path);
    }

    private static Map<String, String> lastPost() {
        List<Map<String, String>> posts = server.getPosts();
        return posts.get(posts.size() - 1);
    }

    @Test
    void signerSignsTwoServedDocumentsAndPostsTheSignatures() throws Exception {
        Files.writeString(new File(site, "first.txt").toPath(), "First document\n");
        Files.writeString(new File(site, "second.txt").toPath(), "Second document\n");
        int posts = server.getPosts().size(), calls = server.getCalls().size();
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL.0", url + "first.txt",
                "-DocumentURL.1", url + "second.txt", "-PostURL", url + "post", "-FinishURL", url + "finish");
        // the software key's password, then Next on the card page; the key signs without a PIN
        signer.await("SignUnit 0 will be displayed.", 1);
        type("softkey");
        press(KeyEvent.VK_ENTER);
        signer.await("SignUnit 0 will be displayed.", 2);
        press(KeyEvent.VK_SPACE);
        // Confirm on the page that shows the signatures
        signer.await("showSystemTimeThread terminated", 1);
        press(KeyEvent.VK_SPACE);
        signer.end();

        assertEquals(posts + 1, server.getPosts().size(), signer.output.toString());
        Map<String, String> post = lastPost();
        byte[] first = Base64Codec.decode(post.get("Signature.0"));
        assertEquals(1, verify(first, "First document\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, verify(Base64Codec.decode(post.get("Signature.1")), "Second document\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, verify(first, "First document!\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(calledSince(calls, "/finish"));
        // the signing page's summary of each document (<html>Document: ...) opens in the HTML view
        assertTrue(signer.output.toString().contains("Document of type 'text/html'"), signer.output.toString());
    }

    /** "Show report" opens the verification report (<!DOCTYPE HTML ...) in the HTML view, not as its source. */
    @Test
    void reportViewerShowsTheVerificationReportAsHtml() throws Exception {
        byte[] document = "Not signed\n".getBytes(StandardCharsets.UTF_8);
        String report = SignatureVerifier.toHtmlReport(verifier.verifySignature(document, null, null, document, null,
                "document", null, null, null, null, false, 0, null, null, new Date()).getCertList(), "en");
        // the viewer of the report dialog (ShowDocDialog)
        DocumentViewer viewer = new DocumentViewer(null);
        viewer.showDocuments(new DocumentContent[] {new DocumentContent(StringUtil.toUtf8Bytes(report), "UTF-8", "report.html")});
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("text/html", viewer.getCurrentMimeType());
    }

    /** Escape on the first page of the signing wizard cancels: the signer ends and calls the CancelURL. */
    @Test
    void signerCancelledInTheWizardCallsTheCancelUrl() throws Exception {
        Files.writeString(new File(site, "cancelled.txt").toPath(), "Cancelled document\n");
        int calls = server.getCalls().size();
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL", url + "cancelled.txt",
                "-CancelURL", url + "cancel", "-FinishURL", url + "finish");
        signer.await("SignUnit 0 will be displayed.", 1);
        press(KeyEvent.VK_ESCAPE);
        signer.end();
        assertTrue(calledSince(calls, "/cancel"), signer.output.toString());
    }

    /** Without a PostURL each signature is offered in a save dialog; the FinishURL follows the last one. */
    @Test
    void signerWithoutPostUrlSavesEachSignatureThenCallsTheFinishUrlOnce() throws Exception {
        Files.writeString(new File(site, "third.txt").toPath(), "Third document\n");
        Files.writeString(new File(site, "fourth.txt").toPath(), "Fourth document\n");
        int calls = server.getCalls().size();
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL.0", url + "third.txt",
                "-DocumentURL.1", url + "fourth.txt", "-FinishURL", url + "finish");
        signer.await("SignUnit 0 will be displayed.", 1);
        type("softkey");
        press(KeyEvent.VK_ENTER);
        signer.await("SignUnit 0 will be displayed.", 2);
        press(KeyEvent.VK_SPACE);
        signer.await("showSystemTimeThread terminated", 1);
        press(KeyEvent.VK_SPACE);
        signer.await("Closing SecSigner", 1);
        for (String name : new String[] {"third.txt.pkcs7", "fourth.txt.pkcs7"}) {
            assertFalse(calledSince(calls, "/finish"), signer.output.toString());
            File saved = new File(site, name);
            robot.keyPress(KeyEvent.VK_CONTROL);
            press(KeyEvent.VK_A);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            type(saved.getPath());
            press(KeyEvent.VK_ENTER);
            for (int i = 0; i < 100 && !saved.exists(); i++)
                Thread.sleep(100);
            Thread.sleep(1500);
        }
        signer.end();
        assertEquals(1, server.getCalls().subList(calls, server.getCalls().size()).stream().filter("/finish"::equals).count());
        assertEquals(1, verify(Files.readAllBytes(new File(site, "fourth.txt.pkcs7").toPath()), "Fourth document\n".getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs the verifier on the signature and document, commits its result with OK and returns what it printed. */
    private static String verifyInTheWindow(String document) throws Exception {
        Run run = new Run("welroren.secsigner.webstart.SecVerifierWebStart", "-SignatureURL", url + "signed.txt.pkcs7",
                "-DocumentURL", url + document, "-PostURL", url + "verified", "-FinishURL", url + "finish",
                "-ErrorURL", url + "error");
        run.await("trusted certificates in repository", 1);
        press(KeyEvent.VK_SPACE);
        run.end();
        return run.output.toString();
    }

    @Test
    void verifierAcceptsTheSignatureAndRejectsAChangedDocument() throws Exception {
        Files.writeString(new File(site, "signed.txt").toPath(), "Signed document\n");
        Files.writeString(new File(site, "changed.txt").toPath(), "Signed document!\n");
        verifier.signWithKey(new SoftKey(FileUtil.readFileBytes("target/softcert.p12"), null), "softkey", null);
        SoftSignUnit2 unit = (SoftSignUnit2) verifier.getCertificateEntries()[0];
        SignRequest2 request = new SignRequest2("Signed document\n".getBytes(StandardCharsets.UTF_8), null);
        request.setSelectionMode(new SignatureRecord().getHashAlgorithm());
        request.setPseudonymAllowed(true);
        request.setRsaPssRequested(true);
        unit.signRequests(new SignRequest2[] {request}, null, unit.getSignerCertChain(), null, false);
        Files.write(new File(site, "signed.txt.pkcs7").toPath(), request.getOcspData());

        int calls = server.getCalls().size();
        String output = verifyInTheWindow("signed.txt");
        assertTrue(output.contains("verifyCommit status=1"), output);
        assertEquals("Signed document\n", new String(Base64Codec.decode(lastPost().get("SignedData")), StandardCharsets.UTF_8));
        assertTrue(calledSince(calls, "/finish"));

        output = verifyInTheWindow("changed.txt");
        assertTrue(output.contains("verifyCommit status=2"), output);
    }

    @Test
    void signerShowsItsMessageForAnUnreachableDocumentAndCallsTheErrorUrl() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        int calls = server.getCalls().size();
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL",
                "http://127.0.0.1:" + port + "/missing.txt", "-PostURL", url + "post", "-ErrorURL", url + "error");
        // OK on the code's message dialog
        signer.await("Cannot load http://127.0.0.1:" + port + "/missing.txt", 1);
        press(KeyEvent.VK_SPACE);
        signer.end();
        assertTrue(signer.output.toString().contains("Von der URL http://127.0.0.1:" + port
                + "/missing.txt konnten keine Daten gelesen werden"), signer.output.toString());
        assertTrue(calledSince(calls, "/error"));
    }
}
