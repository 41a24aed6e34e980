package welroren.secpki.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import welroren.pintan.bo.ReqPINAuthentication;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * A SecPKI request as the client writes it (a gzipped serialized object) is read back by the
 * server as the same request, which names the handler and the type of the error response; the
 * response comes back the same way.
 */
class SecPKIRequestWireTest {

    private static byte[] write(Serializable object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    private static Object read(byte[] bytes) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return in.readObject();
        }
    }

    @Test
    void verifyRequestAndResponseCrossTheWire() throws Exception {
        DocumentSig sig = new DocumentSig();
        sig.setDocument(new byte[] { 1, 2, 3 });
        sig.setSignature(new byte[] { 4, 5 });
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(new DocumentSig[] { sig });
        request.setRequireQualifiedCert(true);
        request.setApplicationPINAuthentication("app", "1234", "org");

        SecPKIRequest received = (SecPKIRequest) read(write(request));
        assertSame(ReqVerifySignature.class, received.getClass());
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.verifySignature", received.getRequestName());
        assertEquals("app", received.getAccount());
        assertEquals("1234", received.getPIN());
        assertEquals("org", received.getOrgShortName());
        ReqVerifySignature verify = (ReqVerifySignature) received;
        assertTrue(verify.getRequireQualifiedCert());
        assertArrayEquals(new byte[] { 4, 5 }, verify.getDocumentSig()[0].getSignature());

        DocumentSigCheckResult result = new DocumentSigCheckResult();
        result.setValid(true);
        ResVerifySignature response = new ResVerifySignature();
        response.setDocumentSigCheckResult(new DocumentSigCheckResult[] { result });
        ResVerifySignature answer = (ResVerifySignature) read(write(response));
        assertEquals(0, answer.getStatusCode());
        assertTrue(answer.getDocumentSigCheckResult()[0].isValid());

        SecPKIResponse error = received.getErrorResponse(104, "No access rights");
        SecPKIResponse errorAnswer = (SecPKIResponse) read(write(error));
        assertSame(ResVerifySignature.class, errorAnswer.getClass());
        assertEquals(104, errorAnswer.getStatusCode());
        assertEquals("No access rights", errorAnswer.getStatusMsg());
    }

    @Test
    void pinAuthenticationsWithTheSameCredentialsAreOneCacheKey() throws Exception {
        ReqPINAuthentication cached = new ReqPINAuthentication("app", "1234", "org");
        ReqPINAuthentication received = (ReqPINAuthentication) read(write(new ReqPINAuthentication("app", "1234", "org")));
        assertEquals(cached, received);
        assertEquals(cached.hashCode(), received.hashCode());
        assertNotEquals(cached, new ReqPINAuthentication("app", "4321", "org"));
        assertNotEquals(cached, new ReqPINAuthentication("app", "1234", "other"));
        assertSame(ResPINAuthentication.class, cached.getErrorResponse(9, "wrong PIN").getClass());
    }
}
