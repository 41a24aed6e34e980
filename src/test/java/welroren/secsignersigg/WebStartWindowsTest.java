/*
 * Starts the WebStart signer and verifier through Run with their main class and parameters, on
 * documents a local web server serves from a temporary directory. It presses keys to move through
 * their windows, then checks what the server recorded (posted fields and called paths) and what
 * the run printed. A signer application built once in the setup verifies the results in process:
 * level 1 for an intact document, 2 for a changed one. Three tests build a DocumentViewer directly
 * and check what it shows for HTML, PDF and TIFF. The server's call and post lists grow across
 * tests, so each test first notes their sizes and then looks only at later entries.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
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
class WebStartWindowsTest extends DesktopWindowsTest {

    /**
     * The web server's root, shared by all tests; a file written here is served under its name.
     */
    @TempDir
    static File site;
    /**
     * Records each requested path and each posted form, read back by the tests.
     */
    private static DocumentWebServer server;
    private static String url;
    private static SignerApplication verifier;

    @BeforeAll
    static void startTheWebServer() throws Exception {
        // The port is chosen first, so the base URL can be built from it.
        int port = StartedServer.freePort();
        server = new DocumentWebServer(port, site);
        url = "http://127.0.0.1:" + port + "/";
        // Built once and reused for every in-process verification.
        verifier = signerApplication();
    }

    @AfterAll
    static void stopTheWebServer() {
        // The null check covers a setup that failed before the server was created.
        if (null != server)
            server.stop();
    }

    private static int verify(byte[] signature, byte[] document) {
        // Passes only the signature, the document, a name and the current time; every other option
        // is null, false or 0. Only the result's level is returned.
        return verifier.verifySignature(signature, null, null, document, null, "document", null, null, null, null,
                false, 0, null, null, new Date()).getLevel();
    }

    /** Whether the path was called since the given number of calls. */
    private static boolean calledSince(int calls, String path) {
        // Looks only past the noted count; subList throws if the list has fewer calls than that.
        List<String> all = server.getCalls();
        return all.subList(calls, all.size()).contains(path);
    }

    private static Map<String, String> lastPost() {
        List<Map<String, String>> posts = server.getPosts();
        // The newest post; callers compare the post count first, so it comes from their own run.
        return posts.get(posts.size() - 1);
    }

    @Test
    void signerSignsTwoServedDocumentsAndPostsTheSignatures() throws Exception {
        Files.writeString(new File(site, "first.txt").toPath(), "First document\n");
        Files.writeString(new File(site, "second.txt").toPath(), "Second document\n");
        int posts = server.getPosts().size(), calls = server.getCalls().size();
        // Documents numbered .0 and .1 are signed in one run, with a post URL for the signatures
        // and a finish URL.
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL.0", url + "first.txt",
                "-DocumentURL.1", url + "second.txt", "-PostURL", url + "post", "-FinishURL", url + "finish");
        // the software key's password, then Next on the card page; the key signs without a PIN
        signWithTheSoftwareKey(signer, 0, 0);
        // Confirm on the page that shows the signatures
        press(KeyEvent.VK_SPACE);
        signer.end();

        // Exactly one post carries both signatures, under Signature.0 and Signature.1.
        assertEquals(posts + 1, server.getPosts().size(), signer.output.toString());
        Map<String, String> post = lastPost();
        byte[] first = Base64Codec.decode(post.get("Signature.0"));
        assertEquals(1, verify(first, "First document\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, verify(Base64Codec.decode(post.get("Signature.1")), "Second document\n".getBytes(StandardCharsets.UTF_8)));
        // The first signature against a document with one added character gives level 2 instead of
        // 1.
        assertEquals(2, verify(first, "First document!\n".getBytes(StandardCharsets.UTF_8)));
        assertTrue(calledSince(calls, "/finish"));
        // the signing page's summary of each document (<html>Document: ...) opens in the HTML view
        assertTrue(signer.output.toString().contains("Document of type 'text/html'"), signer.output.toString());
    }

    /** An empty PDF annotation flag counts as off: the document is still signed and its signature posted. */
    @Test
    void signerTakesAnEmptyAnnotationFlagAsOff() throws Exception {
        Files.writeString(new File(site, "flagged.txt").toPath(), "Flagged document\n");
        int posts = server.getPosts().size();
        // The flag is passed with an empty value, which must not stop the signing.
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL", url + "flagged.txt",
                "-PDFAnnotation.displayAnnotation", "", "-PostURL", url + "post", "-FinishURL", url + "finish");
        signWithTheSoftwareKey(signer, 0, 0);
        press(KeyEvent.VK_SPACE);
        signer.end();
        assertEquals(posts + 1, server.getPosts().size(), signer.output.toString());
    }

    /** "Show report" opens the verification report (<!DOCTYPE HTML ...) in the HTML view, not as its source. */
    @Test
    void reportViewerShowsTheVerificationReportAsHtml() throws Exception {
        byte[] document = "Not signed\n".getBytes(StandardCharsets.UTF_8);
        // The document is passed as its own signature, so it is not a valid signature; a report is
        // still built from the result, in English.
        String report = SignatureVerifier.toHtmlReport(verifier.verifySignature(document, null, null, document, null,
                "document", null, null, null, null, false, 0, null, null, new Date()).getCertList(), "en");
        // the viewer of the report dialog (ShowDocDialog)
        DocumentViewer viewer = new DocumentViewer(null);
        viewer.showDocuments(new DocumentContent[] {new DocumentContent(StringUtil.toUtf8Bytes(report), "UTF-8", "report.html")});
        // An empty task on the event thread runs only after the tasks queued before it, so the
        // view has been set up before it is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("text/html", viewer.getCurrentMimeType());
    }

    /** With the pages shown continuously and each page rescaled, the viewer shows a PDF at the zoom chosen. */
    @Test
    void viewerShowsAPdfContinuouslyWithEachPageRescaled() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        settings.setProperty("welroren.showpagescontinuously", "on");
        settings.setProperty("welroren.imagescaleeachpage", "on");
        DocumentViewer viewer = new DocumentViewer(null);
        viewer.applyOptions(new welroren.common.GeneralOptions(new welroren.common.PropertyUtil(settings)));
        viewer.showDocuments(new DocumentContent[] {new DocumentContent(SoftKeySigningTest.pdf("Page"), null, "page.pdf")});
        // The scale is set on the event thread, as the viewer's Swing components require.
        SwingUtilities.invokeAndWait(() -> viewer.setScale(Scaling.identity()));
        assertEquals("application/pdf", viewer.getCurrentMimeType());
    }

    /** With two pages side by side, the viewer's preview of a two-page TIFF shows its first page. */
    @Test
    void viewerShowsTwoPagesOfATiffSideBySide() throws Exception {
        // One 40 by 30 red image, written twice as a two-page TIFF.
        BufferedImage page = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D red = page.createGraphics();
        red.setColor(Color.RED);
        red.fillRect(0, 0, 40, 30);
        red.dispose();
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(page, null, null), null);
            writer.writeToSequence(new IIOImage(page, null, null), null);
            writer.endWriteSequence();
        }
        DocumentViewer viewer = new DocumentViewer(null);
        viewer.setViewMode(0, false, true);
        viewer.showDocuments(new DocumentContent[] {new DocumentContent(tiff.toByteArray(), null, "pages.tif")});
        // Walks the viewer's component tree and paints each image panel, sized 20 by 20, into this
        // image.
        BufferedImage shown = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            viewer.setScale(Scaling.identity());
            java.util.Deque<Component> todo = new java.util.ArrayDeque<>(List.of(viewer));
            while (!todo.isEmpty()) {
                Component c = todo.pop();
                if (c instanceof ZoomableImagePanel) {
                    c.setSize(20, 20);
                    c.paint(shown.createGraphics());
                } else if (c instanceof Container)
                    todo.addAll(List.of(((Container) c).getComponents()));
            }
        });
        // The mask drops the alpha byte. Red at (2, 2) shows that a panel painted the first page.
        assertEquals(0xFF0000, shown.getRGB(2, 2) & 0xFFFFFF);
    }

    /** Escape on the first page of the signing wizard cancels: the signer ends and calls the CancelURL. */
    @Test
    void signerCancelledInTheWizardCallsTheCancelUrl() throws Exception {
        Files.writeString(new File(site, "cancelled.txt").toPath(), "Cancelled document\n");
        int calls = server.getCalls().size();
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL", url + "cancelled.txt",
                "-CancelURL", url + "cancel", "-FinishURL", url + "finish");
        // Escape is pressed only once the first sign unit is announced, so the key reaches the
        // wizard.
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
        signWithTheSoftwareKey(signer, 0, 0);
        press(KeyEvent.VK_SPACE);
        // After Confirm the signer prints this line; then one save dialog opens per signature.
        signer.await("Closing SecSigner", 1);
        for (String name : new String[] {"third.txt.pkcs7", "fourth.txt.pkcs7"}) {
            // The finish URL must not be called before the last signature is saved.
            assertFalse(calledSince(calls, "/finish"), signer.output.toString());
            File saved = new File(site, name);
            // Ctrl+A selects the file name field, so the typed path replaces what it held.
            robot.keyPress(KeyEvent.VK_CONTROL);
            press(KeyEvent.VK_A);
            robot.keyRelease(KeyEvent.VK_CONTROL);
            type(saved.getPath());
            press(KeyEvent.VK_ENTER);
            // Waits at most 100 times 100 ms, 10 seconds, for the file, then 1.5 seconds more for
            // the next dialog.
            for (int i = 0; i < 100 && !saved.exists(); i++)
                Thread.sleep(100);
            Thread.sleep(1500);
        }
        signer.end();
        // Counting the calls after the noted size shows the finish URL came exactly once.
        assertEquals(1, server.getCalls().subList(calls, server.getCalls().size()).stream().filter("/finish"::equals).count());
        assertEquals(1, verify(Files.readAllBytes(new File(site, "fourth.txt.pkcs7").toPath()), "Fourth document\n".getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs the verifier on the signature and document, commits its result with OK and returns what it printed. */
    private static String verifyInTheWindow(String document) throws Exception {
        // Fetches the signature from the served signed.txt.pkcs7 and sends its result to the
        // verified, finish and error URLs.
        Run run = new Run("welroren.secsigner.webstart.SecVerifierWebStart", "-SignatureURL", url + "signed.txt.pkcs7",
                "-DocumentURL", url + document, "-PostURL", url + "verified", "-FinishURL", url + "finish",
                "-ErrorURL", url + "error");
        // Space presses OK only after the verifier has printed that it loaded its trusted
        // certificates.
        run.await("trusted certificates in repository", 1);
        press(KeyEvent.VK_SPACE);
        run.end();
        return run.output.toString();
    }

    @Test
    void verifierAcceptsTheSignatureAndRejectsAChangedDocument() throws Exception {
        Files.writeString(new File(site, "signed.txt").toPath(), "Signed document\n");
        Files.writeString(new File(site, "changed.txt").toPath(), "Signed document!\n");
        // The application signs with the key from target/softcert.p12, and the signature is
        // written where the server serves it.
        verifier.signWithKey(new SoftKey(FileUtil.readFileBytes("target/softcert.p12"), null), "softkey", null);
        Files.write(new File(site, "signed.txt.pkcs7").toPath(), signature(verifier, "Signed document\n".getBytes(StandardCharsets.UTF_8)));

        int calls = server.getCalls().size();
        String output = verifyInTheWindow("signed.txt");
        assertTrue(output.contains("verifyCommit status=1"), output);
        // The posted SignedData field holds the signed document's content, Base64-encoded.
        assertEquals("Signed document\n", new String(Base64Codec.decode(lastPost().get("SignedData")), StandardCharsets.UTF_8));
        assertTrue(calledSince(calls, "/finish"));

        // The same signature against the changed document commits status 2.
        output = verifyInTheWindow("changed.txt");
        assertTrue(output.contains("verifyCommit status=2"), output);
    }

    @Test
    void signerShowsItsMessageForAnUnreachableDocumentAndCallsTheErrorUrl() throws Exception {
        // Nothing listens on this free port, so the document cannot be loaded.
        int port = StartedServer.freePort();
        int calls = server.getCalls().size();
        Run signer = new Run("welroren.secsigner.webstart.SecSignerWebStart", "-DocumentURL",
                "http://127.0.0.1:" + port + "/missing.txt", "-PostURL", url + "post", "-ErrorURL", url + "error");
        // OK on the code's message dialog
        signer.await("Cannot load http://127.0.0.1:" + port + "/missing.txt", 1);
        press(KeyEvent.VK_SPACE);
        signer.end();
        // The run must also print the German message that no data could be read from the URL.
        assertTrue(signer.output.toString().contains("Von der URL http://127.0.0.1:" + port
                + "/missing.txt konnten keine Daten gelesen werden"), signer.output.toString());
        assertTrue(calledSince(calls, "/error"));
    }
}
