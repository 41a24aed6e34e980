/*
 * Runs a TLS handshake between the program's server socket and its own client, once with the
 * client capped at TLS 1.2 and once at TLS 1.3. After the handshake the client sends "ping" and
 * the server answers "pong". The server accepts on a separate thread and hands what it read, or
 * its exception, to a future. The client side waits on that future, so a failure on the server
 * thread fails the test.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import welroren.cryptolib.SoftKey;

/**
 * The TLS server socket that the SecSign ID port and the TLS web server listen on, with the
 * program's own TLS client: the handshake completes and data goes both ways.
 */
class TlsHandshakeTest {

    @Test
    void clientAndServerCompleteTheHandshakeOfTls12And13() throws Exception {
        handshake(3);
        handshake(4);
    }

    /** One connection that offers at most the given version: 3 TLS 1.2, 4 TLS 1.3. */
    private static void handshake(int maxVersion) throws Exception {
        byte[] key = Files.readAllBytes(Path.of("conf/secsigner/softcert.p12"));
        // The server's key and certificate come from the configuration directory's software key
        // file. The same adapter is returned as ticket decryptor for any host name.
        TlsCryptoAdapter credentials = new TlsCryptoAdapter(new SoftKeyReader(new SoftKey(key, null), "softkey", new SecureRandom()));
        TlsSessionCache serverContext = new TlsSessionCache(new SecureRandomSource(new SecureRandom()), 300) {
            @Override
            public TlsTicketDecryptor getTicketDecryptor(String hostname) {
                return credentials;
            }

            @Override
            public byte[] selectAlpnProtocol(byte[][] protocols, String hostname) {
                return null;
            }
        };
        // Port 0 lets the system pick a free port, which the client reads back from the socket.
        TlsServerSocket server = new TlsServerSocket(serverContext, 0);
        CompletableFuture<String> received = new CompletableFuture<>();
        Thread serverThread = new Thread(() -> {
            try {
                // The server accepts versions 1 to 4, so the client's cap of 3 or 4 sets the upper
                // end of what is negotiated.
                TlsSocket socket = server.accept(1, 4, false);
                received.complete(new String(socket.read(), StandardCharsets.UTF_8));
                socket.write("pong".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                received.completeExceptionally(e);
            }
        });
        serverThread.start();
        try {
            TlsSocket client = new TlsSocket(new TlsClientSessionCache(new SecureRandomSource(new SecureRandom())), 1, maxVersion, "127.0.0.1",
                    server.getServerSocket().getLocalPort(), false, "localhost");
            client.write("ping".getBytes(StandardCharsets.UTF_8));
            // get() blocks until the server thread has read the message or failed, and rethrows
            // the server's exception here.
            assertEquals("ping", received.get());
            assertEquals("pong", new String(client.read(), StandardCharsets.UTF_8));
            client.close();
        } finally {
            // Closing in finally frees the listening socket even when an assertion or the
            // handshake fails.
            server.close();
        }
    }
}
