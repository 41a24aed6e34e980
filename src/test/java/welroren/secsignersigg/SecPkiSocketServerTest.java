/*
 * Connects to the two socket ports of the started server. The plain port takes a gzipped
 * serialized request and answers in the same form, and the TLS port takes an HTTP GET for the
 * WSDL. Both tests share the server from StartedServer.start and read the ports from its settings.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

/**
 * The SecPKI socket servers that the start opens answer the serialized requests of the clients
 * (secappserver.plain.port) and, over TLS (secappserver.tls.port), the SOAP clients' WSDL request.
 */
class SecPkiSocketServerTest {

    @Test
    void aSerializedStatusRequestIsAnswered() throws Exception {
        RequestContext ctx = StartedServer.start();
        try (Socket socket = new Socket("127.0.0.1", ctx.getSettings().getPlainPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(SoapUtils.serializeGzip(new SecPKIServerStatusRequest()));
            out.flush();
            // readGzipObject reads a single answer object, and the socket stays open until the
            // session closes it.
            SignProfileResponse status = (SignProfileResponse) SoapUtils.readGzipObject(socket.getInputStream());
            assertEquals(0, status.getStatusCode());
            assertEquals("OK", status.getStatusMsg());
            // The database is captured before the session finishes, so the checks below can show
            // that releasing the request's resources leaves the shared database in place.
            AbstractSqlDatabase database = ctx.getDatabase();
            // the session closes the socket after it has released the request's resources
            socket.getInputStream().readAllBytes();
            // readAllBytes returns only at end of stream, that is once the session has closed its
            // side, so these checks run after the release.
            assertTrue(ctx.isRunning());
            assertSame(database, ctx.getDatabase());
        }
    }

    @Test
    void theTlsPortAnswersAGetWithTheWsdlOfThisPort() throws Exception {
        RequestContext ctx = StartedServer.start();
        // The last argument, localhost, is the name that the answer's https location is expected
        // to carry together with the TLS port, even though the Host header says 127.0.0.1.
        TlsSocket socket = new TlsSocket(new TlsClientSessionCache(new SecureRandomSource(new SecureRandom())), 3, 4, "127.0.0.1",
                ctx.getSettings().getTlsPort(), false, "localhost");
        try {
            socket.getOutputStream().write("GET /?wsdl HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // readAllBytes waits until the server closes the connection after its single answer.
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer.startsWith("HTTP/1.1 200 OK"), answer);
            assertTrue(answer.contains("https://localhost:" + ctx.getSettings().getTlsPort() + "/\""), answer);
        } finally {
            socket.close();
        }
    }
}
