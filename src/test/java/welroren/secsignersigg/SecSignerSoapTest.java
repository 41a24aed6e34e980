package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import welroren.cryptolib.SoftKey;

/**
 * The SOAP signing service started as the README starts it, with its SOAP dumps: a sign request is
 * signed in the signing wizard with the software key, a verify request shows the verifier's result
 * window; both windows are driven from the keyboard (on the display that .ci/run starts; without a
 * display the tests are skipped). One service answers both, the sign request first, as it serves
 * one request after another with one signer.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SecSignerSoapTest extends DesktopWindowsTest {

    private static final String DOCUMENT = "Hello SOAP\n";

    @TempDir
    static File dumps;
    /**
     * One service process serves every test; counts of its messages are taken before each request.
     */
    private static Run service;
    private static int port;
    private static SignerApplication verifier;

    @BeforeAll
    static void startTheService() throws Exception {
        port = StartedServer.freePort();
        service = new Run("welroren.secsigner.soap.SecSignerSoap", "-port", String.valueOf(port),
                "-debugfolder", dumps.getPath(), "-debugsoap");
        verifier = signerApplication();
        verifier.signWithKey(new SoftKey(FileUtil.readFileBytes("target/softcert.p12"), null), "softkey", null);
    }

    @AfterAll
    static void stopTheService() {
        // Null if startup failed before the assignment.
        if (null != service)
            service.process.destroy();
    }

    /** A signature record of the document and, if given, its signature. */
    private static String record(String document, byte[] signature) {
        // The Signature element is left out for sign requests, which carry only the document.
        return "<SignatureRecordElem><Document>" + Base64Codec.encode(document.getBytes(StandardCharsets.UTF_8))
                + "</Document><DocumentFileName>hello.txt</DocumentFileName>"
                + (null == signature ? "" : "<Signature>" + Base64Codec.encode(signature) + "</Signature>")
                + "</SignatureRecordElem>";
    }

    /** Sends the operation with the signature records and returns the answer once it comes. */
    private static CompletableFuture<String> call(String operation, String... records) {
        String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
                + operation + "><" + operation + "Req><SignatureRecord>" + String.join("", records)
                + "</SignatureRecord></" + operation + "Req></" + operation
                + "></soapenv:Body></soapenv:Envelope>";
        // The service answers only after its window is driven, so the call runs on another thread
        // while this one presses keys.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // body.length() counts chars. It equals the UTF-8 byte count only while the body
                // is ASCII, as the Base64 records and tags keep it.
                socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/xml; charset=utf-8"
                        + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                // Returns only when the service closes the connection; the callers bound the wait
                // with get's timeout.
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        assertTrue(start >= 0, xml);
        // Takes the first element of the name, without attributes; start + 9 + 2 skips
        // "<Signature>", which is 11 chars.
        return xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
    }

    /** The SOAP dumps whose names end with the suffix. */
    private static List<String> dumped(String suffix) throws IOException {
        List<String> contents = new ArrayList<>();
        for (File file : dumps.listFiles((dir, name) -> name.startsWith("SOAP-") && name.endsWith(suffix)))
            contents.add(Files.readString(file.toPath()));
        return contents;
    }

    /**
     * Runs first: method-name order puts "signs…" before "verifies…", as the one service requires.
     */
    @Test
    void signsTheDocumentWithTheSoftwareKeyAndDumpsTheExchange() throws Exception {
        // Counted before the call, so the waits below are for this request's messages.
        int shown = service.count("SignUnit 0 will be displayed."), signed = service.count("showSystemTimeThread terminated");
        CompletableFuture<String> answer = call("sign", record(DOCUMENT, null));
        // the software key's password, then Next on the card page; the key signs without a PIN, then Confirm
        signWithTheSoftwareKey(service, shown, signed);
        press(KeyEvent.VK_SPACE);
        String response = answer.get(60, TimeUnit.SECONDS);

        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
        byte[] signature = Base64Codec.decode(element(response, "Signature"));
        assertEquals(1, verifier.verifySignature(signature, null, null, DOCUMENT.getBytes(StandardCharsets.UTF_8), null,
                "document", null, null, null, null, false, 0, null, null, new Date()).getLevel());
        // The dump holds the whole HTTP response, status line included, as the client received it.
        assertTrue(dumped("-Response.xml").contains(response));
        assertTrue(dumped("-Request.xml").stream().anyMatch(request -> request.startsWith("POST / HTTP/1.1")
                && request.contains("<sign><signReq>")));
    }

    /** Sends the verify request, commits the result window with OK and returns the answer's result code. */
    private static String verifyInTheWindow(String... records) throws Exception {
        // Each verify window adds one "free mem" line; waiting for one more than before ties the
        // wait to this request.
        int dialogs = service.count("free mem");
        CompletableFuture<String> answer = call("verify", records);
        service.await("free mem", dialogs + 1);
        // A press may come before the window takes keys. Pressing every 2 s, at most 30 times
        // (about 60 s), stops once the answer is in.
        for (int i = 0; i < 30 && !answer.isDone(); i++) {
            press(KeyEvent.VK_SPACE);
            Thread.sleep(2000);
        }
        String response = answer.get(10, TimeUnit.SECONDS);
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
        return element(response, "ResultCode");
    }

    @Test
    void verifiesTheSignatureAndRejectsItForAChangedDocument() throws Exception {
        byte[] signature = signature(verifier, DOCUMENT.getBytes(StandardCharsets.UTF_8));

        assertEquals("1", verifyInTheWindow(record(DOCUMENT, signature)));
        assertEquals("2", verifyInTheWindow(record("Hello SOAP!\n", signature)));
        // two records, the first of a changed document: the summary verifies both
        assertEquals("2", verifyInTheWindow(record("Hello SOAP!\n", signature), record(DOCUMENT, signature)));
    }
}
