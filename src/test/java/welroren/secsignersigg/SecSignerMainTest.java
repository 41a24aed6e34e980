package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.cryptolib.SoftKey;

/**
 * SecSignerMain started as the README starts it, on files made for the run; its windows are driven
 * from the keyboard (on the display that .ci/run starts; without a display the tests are skipped).
 */
class SecSignerMainTest extends DesktopWindowsTest {

    /**
     * The class that each Run starts in its own process; every test here drives that process's
     * windows.
     */
    private static final String MAIN = "welroren.secsigner.ext.SecSignerMain";

    /**
     * Being static, one directory serves every test of the class, so each test writes under its
     * own file names and no test reads another's files.
     */
    @TempDir
    static File dir;
    /** Signs the file with the software key up to the page that shows the signature. */
    private static Run signUpToTheSignaturePage(File document, String... options) throws Exception {
        // The caller's options come first and -in with the document last; the list is copied
        // because List.of gives an immutable list.
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of("-in", document.getPath()));
        Run run = new Run(MAIN, args.toArray(new String[0]));
        // the software key's password, then Next on the card page
        signWithTheSoftwareKey(run, 0, 0);
        return run;
    }

    /**
     * Returns the verifier's level for the signature read from the file against the given text: 1
     * when the text is the signed one, 2 when it was changed, as the tests below expect.
     */
    private static int verify(File signatureFile, String document) throws Exception {
        return signerApplication().verifySignature(Files.readAllBytes(signatureFile.toPath()), null, null,
                document.getBytes(StandardCharsets.UTF_8), null, "document", null, null, null, null, false, 0, null,
                null, new Date()).getLevel();
    }

    @Test
    void signsAFileThatTheVerifierAccepts() throws Exception {
        File document = new File(dir, "letter.txt");
        Files.writeString(document.toPath(), "Hello text\n");
        Run run = signUpToTheSignaturePage(document);
        // Confirm
        press(KeyEvent.VK_SPACE);
        run.end();
        // The signature is written beside the document, under its name with .pkcs7 appended.
        assertEquals(1, verify(new File(dir, "letter.txt.pkcs7"), "Hello text\n"));
    }

    /** The signature page's Timestamp button asks the timestamp stand-in; the token goes into the signature. */
    @Test
    void timestampedSignatureIsAccepted() throws Exception {
        // Port 0 lets the system pick a free port; getPort gives the one that was taken.
        TimestampOcspHost host = new TimestampOcspHost(0);
        try {
            File document = new File(dir, "stamped.txt");
            Files.writeString(document.toPath(), "Stamped text\n");
            Run run = signUpToTheSignaturePage(document,
                    "-welroren.secsigner.timestampserver.url=http://127.0.0.1:" + host.getPort() + "/");
            robot.keyPress(KeyEvent.VK_ALT);
            press(KeyEvent.VK_I);
            robot.keyRelease(KeyEvent.VK_ALT);
            // Keys are pressed only after this text appears; pressed earlier, they would reach a
            // window that is not yet shown.
            run.await("Timestamp received.", 1);
            // Next on the page that shows the result
            press(KeyEvent.VK_SPACE);
            run.end();
            File signature = new File(dir, "stamped.txt.pkcs7");
            // The timestamped signature holds exactly one CRL.
            assertEquals(1, SignedDocumentFactory.open(Files.readAllBytes(signature.toPath()), null, false).getCrls(0).length);
            assertEquals(1, verify(signature, "Stamped text\n"));
            // The same signature over a changed text verifies at level 2.
            assertEquals(2, verify(signature, "Stamped text!\n"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            host.stop();
        }
    }

    /** Verifies the signature in the verifier window and returns what it committed. */
    private static String verifyWithTheStartCommand(File signature) throws Exception {
        Run run = new Run(MAIN, "-in", signature.getPath());
        // Waits for the verifier window's text before OK is pressed.
        run.await("trusted certificates in repository", 1);
        // OK commits the result
        press(KeyEvent.VK_SPACE);
        run.end();
        // The child's output holds the verifyCommit line the callers check.
        return run.output.toString();
    }

    /** A detached signature with the timestamp of its document beside it (.tsr), as the verify job reads them. */
    @Test
    void verifiesASignatureWithItsTimestampFile() throws Exception {
        SignerApplication signer = signerApplication();
        // The signer gets its key before signature(...) is called.
        signer.signWithKey(new SoftKey(FileUtil.readFileBytes("target/softcert.p12"), null), "softkey", null);
        byte[] text = "Record text\n".getBytes(StandardCharsets.UTF_8);
        File document = new File(dir, "record.txt");
        Files.write(document.toPath(), text);
        File signature = new File(dir, "record.txt.pkcs7");
        Files.write(signature.toPath(), signature(signer, text));

        TimestampOcspHost host = new TimestampOcspHost(0);
        try {
            Sha256Digest digest = new Sha256Digest();
            digest.update(text);
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/timestamp-query");
            // The request carries the digest of the document text, not of the signature, with the
            // digest's OID and nonce 10.
            post.getOutputStream().write(new TimeStampRequest(digest.doFinal(), digest.getOid(), BigInteger.TEN).getEncoded());
            // The token is stored as the document's name plus .tsr, where the verify run looks for
            // it next to the signature.
            Files.write(new File(dir, "record.txt.tsr").toPath(), post.getInputStream().readAllBytes());
        } finally {
            host.stop();
        }

        String output = verifyWithTheStartCommand(signature);
        assertTrue(output.contains("verifyCommit status=1"), output);
        // The text is changed after the timestamp was taken, so the same signature and token now
        // give status 2.
        Files.writeString(document.toPath(), "Record text!\n");
        output = verifyWithTheStartCommand(signature);
        assertTrue(output.contains("verifyCommit status=2"), output);
    }

    /**
     * A PDF signature first shows the page for the visible signature; its stamp carries the
     * labelled signer and signing date, and verifying the signed PDF ends without writing it.
     */
    @Test
    void signsAPdfWithItsStampAndVerifiesIt() throws Exception {
        File document = new File(dir, "paper.pdf");
        Files.write(document.toPath(), SoftKeySigningTest.pdf("Hello PDF"));
        Run run = new Run(MAIN, "-pdf", "-in", document.getPath());
        run.await("SignUnit 0 will be displayed.", 2);
        press(KeyEvent.VK_SPACE);
        signWithTheSoftwareKey(run, 2, 1);
        press(KeyEvent.VK_SPACE);
        run.end();
        // A PDF signed with -pdf is written as a new file with -signed before the extension; the
        // input stays as it was.
        File signed = new File(dir, "paper-signed.pdf");
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as a string
        // without decoding errors.
        String pdf = new String(Files.readAllBytes(signed.toPath()), StandardCharsets.ISO_8859_1);
        // Only the century digits of the signing date are matched, so the check does not depend on
        // the day of the run.
        assertTrue(pdf.contains("Signed by: Soft Key Signer, Security; Signed on: 20"), pdf);

        String output = verifyWithTheStartCommand(signed);
        // Verifying the signed PDF must not try to write it.
        assertTrue(output.contains("verifyCommit status=1") && !output.contains("Cannot write"), output);
    }

    /** Signed into the same PDF with removal of the document after a PDF signature, the signed PDF stays. */
    @Test
    void signingIntoTheSamePdfKeepsItWhenTheDocumentIsRemovedAfterSigning() throws Exception {
        File document = new File(dir, "same.pdf");
        Files.write(document.toPath(), SoftKeySigningTest.pdf("Hello PDF"));
        Run run = new Run(MAIN, "-welroren.secsigner.removedocumentafterpdfsignature=on", "-in",
                document.getPath() + "~!!!embedinsamepdf!!!");
        run.await("SignUnit 0 will be displayed.", 2);
        press(KeyEvent.VK_SPACE);
        signWithTheSoftwareKey(run, 2, 1);
        press(KeyEvent.VK_SPACE);
        run.end();
        // Despite the removal option, the document is the signed PDF itself and must still exist.
        assertTrue(document.exists(), run.output.toString());
        String pdf = new String(Files.readAllBytes(document.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("Signed by: Soft Key Signer"), pdf);
    }

    /** The PDF/A check shows the issues of a plain PDF (no metadata, no output intents). */
    @Test
    void pdfaCheckShowsTheComplianceIssues() throws Exception {
        File document = new File(dir, "plain.pdf");
        Files.write(document.toPath(), SoftKeySigningTest.pdf("Hello PDF"));
        // The ~!!!verifypdfa!!! suffix on the path selects the PDF/A check instead of signing.
        Run run = new Run(MAIN, "-in", document.getPath() + "~!!!verifypdfa!!!");
        run.await("document is not pdf/a-2b compliant", 1);
        assertTrue(run.output.toString().contains("document catalog does not contain a Metadata entry"), run.output.toString());
        press(KeyEvent.VK_SPACE);
        run.end();
    }

    @Test
    void missingFileShowsTheCodesMessage() throws Exception {
        Run run = new Run(MAIN, "-in", new File(dir, "missing.txt").getPath());
        // The system's own text for a missing file appears in the message.
        run.await("(No such file or directory)", 1);
        assertTrue(run.output.toString().contains("Cannot read '" + new File(dir, "missing.txt").getPath() + "'"));
        press(KeyEvent.VK_SPACE);
        run.end();
    }

    /** A last argument ending in .secsignerwr hands the file's -Key value lines to the WebStart signer. */
    @Test
    void secsignerwrFileStartsTheWebStartSigner() throws Exception {
        // Nothing listens on this port, so loading the document URL fails and the error dialog
        // appears.
        int port = StartedServer.freePort();
        File parameters = new File(dir, "job.secsignerwr");
        // The line starting with // is a comment in the parameter file; the next line is a -Key
        // "value" pair.
        Files.writeString(parameters.toPath(), "// the document to sign\n-DocumentURL \"http://127.0.0.1:" + port + "/missing.txt\"\n");
        Run run = new Run(MAIN, parameters.getPath());
        // OK on the WebStart signer's message dialog
        run.await("Cannot load http://127.0.0.1:" + port + "/missing.txt", 1);
        press(KeyEvent.VK_SPACE);
        run.end();
    }

    @Test
    void withoutAFileTheDragAndDropWindowOpens() throws Exception {
        Run run = new Run(MAIN);
        run.await("SecSignerFacade.dragAndDrop", 1);
        // The window stays open without input, so the process is still alive and is destroyed
        // instead of ended.
        assertTrue(run.process.isAlive());
        run.process.destroy();
    }
}
