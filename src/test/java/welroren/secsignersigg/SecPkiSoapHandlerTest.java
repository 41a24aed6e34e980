/*
 * Calls SecPkiSoapHandler.handleRequest directly with a raw HTTP request in a byte stream,
 * collecting everything it writes in a byte array, so no socket or server is involved. post builds
 * a POST whose Content-Length is counted over UTF-8 bytes, and envelope wraps an operation in a
 * SOAP 1.1 body. Passing null as the signer makes sign and verify fail after their parameters have
 * been parsed, which is what the fault test relies on.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The SecSigner SOAP service's handler as SecSignerSoap runs it: the WSDL, the sign and verify
 * operations and the refusal of a malformed request.
 */
class SecPkiSoapHandlerTest {

    /**
     * The handler writes this endpoint into the WSDL's service location; nothing listens on it.
     */
    private static final String ENDPOINT = "http://localhost:8090/";

    private static String call(String httpRequest, SecSigner signer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call uses a fresh handler, and out receives the complete HTTP response, status line
        // first.
        new SecPkiSoapHandler(false).handleRequest(
            new ByteArrayInputStream(httpRequest.getBytes(StandardCharsets.UTF_8)), out, ENDPOINT, null, null, signer);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String post(String body) {
        // Content-Length counts UTF-8 bytes, not characters, so a body with non-ASCII text still
        // matches the bytes that are written.
        return "POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
            + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private static String envelope(String operation) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + operation + "</soapenv:Body></soapenv:Envelope>";
    }

    @Test
    void wsdlDescribesSignAndVerifyAtTheEndpoint() throws Exception {
        String wsdl = call("GET /?wsdl HTTP/1.1\r\nHost: localhost\r\n\r\n", null);
        assertTrue(wsdl.startsWith("HTTP/1.1 200 OK\r\n"), wsdl);
        assertTrue(wsdl.contains("<wsdl:operation name=\"sign\""), wsdl);
        assertTrue(wsdl.contains("<wsdl:operation name=\"verify\""), wsdl);
        assertTrue(wsdl.contains("location=\"" + ENDPOINT + "\""), wsdl);
        // The namespace is matched together with its leading space, so the check hits an attribute
        // rather than a substring somewhere else.
        assertTrue(wsdl.contains(" xmlns:tns=\"http://welroren.de/ws/SecPKI/\""), wsdl);
    }

    @Test
    void signAndVerifyThatFailAreAnsweredWithSoapFaults() throws Exception {
        // Without a signer both operations fail after their parameters were read.
        String record = "<SignatureRecord><SignatureRecord><Document>aGVsbG8=</Document>"
            + "<DocumentFileName>hello.txt</DocumentFileName></SignatureRecord></SignatureRecord>";
        // Modal appears only in the sign request; both operations get the same nested
        // SignatureRecord with an encoded document and a file name.
        String sign = call(post(envelope("<sign><signReq>" + record + "<Modal>true</Modal></signReq></sign>")), null);
        assertTrue(sign.startsWith("HTTP/1.1 500 Internal Server Error\r\n"), sign);
        // The fault code carries the -1 status of the failed call.
        assertTrue(sign.contains("<faultcode>-1</faultcode>"), sign);
        assertTrue(sign.contains("SecSigner.sign() failed"), sign);

        String verify = call(post(envelope("<verify><verifyReq>" + record + "</verifyReq></verify>")), null);
        assertTrue(verify.startsWith("HTTP/1.1 500 Internal Server Error\r\n"), verify);
        assertTrue(verify.contains("SecSigner.verify() failed"), verify);
    }

    @Test
    void malformedRequestsAreRefusedBeforeAnyAnswer() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The three malformed bodies are an envelope without a Body, a sign without its signReq,
        // and an operation the WSDL does not list.
        for (String body : new String[] {
                "<Envelope><Header/></Envelope>",
                envelope("<sign/>"),
                envelope("<encrypt><encryptReq/></encrypt>") }) {
            // Each case must throw rather than answer with a fault; the shared out collects any
            // bytes written in all three cases.
            assertThrows(OperationException.class, () -> new SecPkiSoapHandler(false).handleRequest(
                new ByteArrayInputStream(post(body).getBytes(StandardCharsets.UTF_8)), out, ENDPOINT, null, null, null));
        }
        // Zero bytes after all three cases shows that nothing, not even a status line, was written
        // before the exception.
        assertEquals(0, out.size());
    }
}
