/*
 * Each test serializes objects through gzip and Java serialization, then reads them back, the way
 * a request travels between client and server. The write and read helpers are used in pairs: what
 * write produces, read restores. The first test checks that a change-PIN request keeps its class,
 * credentials and fields across the trip, that its success response survives, and that the error
 * response the received request builds is a ResChangePin. The second test checks equality and hash
 * code of PIN authentications across the trip, as a cache key needs.
 */
package welroren.secpki.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqPINAuthentication;
import welroren.pintan.bo.ResChangePin;
import welroren.pintan.bo.ResPINAuthentication;

/**
 * A SecPKI request as the client writes it (a gzipped serialized object) is read back by the
 * server as the same request, which names the handler and the type of the error response; the
 * response comes back the same way.
 */
class SecPKIRequestWireTest {

    private static byte[] write(Serializable object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream also finishes the GZIP stream and writes its trailer, so
        // toByteArray has to run after the try block; called earlier, it returns a truncated
        // stream that read cannot inflate.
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
    void changePinRequestAndResponseCrossTheWire() throws Exception {
        ReqChangePin request = new ReqChangePin();
        request.setNewPIN("5678");
        request.setPolicyTypeId(2L);
        // The account, PIN and organisation short name come back through getAccount, getPIN and
        // getOrgShortName on the received request.
        request.setApplicationPINAuthentication("app", "1234", "org");

        SecPKIRequest received = (SecPKIRequest) read(write(request));
        assertSame(ReqChangePin.class, received.getClass());
        // The request name is the fully qualified server method that handles the request; checking
        // it here ties the request class to its handler.
        assertEquals("welroren.secappserver.pintan.PINTANSecAppServer.changePin", received.getRequestName());
        assertEquals("app", received.getAccount());
        assertEquals("1234", received.getPIN());
        assertEquals("org", received.getOrgShortName());
        assertEquals("5678", ((ReqChangePin) received).getNewPIN());
        assertEquals(Long.valueOf(2L), ((ReqChangePin) received).getPolicyTypeId());

        SecPKIResponse answer = (SecPKIResponse) read(write(new ResChangePin(0, "OK")));
        assertSame(ResChangePin.class, answer.getClass());
        assertEquals(0, answer.getStatusCode());
        assertEquals("OK", answer.getStatusMsg());

        // The error response is built on the received copy, so this checks that the type of the
        // error response survives serialization: status 104 comes back inside a ResChangePin.
        SecPKIResponse errorAnswer = (SecPKIResponse) read(write(received.getErrorResponse(104, "No access rights")));
        assertSame(ResChangePin.class, errorAnswer.getClass());
        assertEquals(104, errorAnswer.getStatusCode());
        assertEquals("No access rights", errorAnswer.getStatusMsg());
    }

    @Test
    void pinAuthenticationsWithTheSameCredentialsAreOneCacheKey() throws Exception {
        ReqPINAuthentication cached = new ReqPINAuthentication("app", "1234", "org");
        ReqPINAuthentication received = (ReqPINAuthentication) read(write(new ReqPINAuthentication("app", "1234", "org")));
        // A freshly built request and one read back with the same account, PIN and organisation
        // are equal and share a hash code, so either one finds the same cache entry.
        assertEquals(cached, received);
        assertEquals(cached.hashCode(), received.hashCode());
        // Changing only the PIN, or only the organisation, gives an unequal request, so each
        // credential is part of the key.
        assertNotEquals(cached, new ReqPINAuthentication("app", "4321", "org"));
        assertNotEquals(cached, new ReqPINAuthentication("app", "1234", "other"));
        assertSame(ResPINAuthentication.class, cached.getErrorResponse(9, "wrong PIN").getClass());
    }
}
