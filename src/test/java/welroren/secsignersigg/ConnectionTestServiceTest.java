package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The dashboard's server connection test (rest/v1/ServerConnection) of an administrator with its
 * right, over TLS at the SecSign ID server of the started server: the outgoing connection answers at
 * once, and the incoming one connects to the given base URL over TLS and reads its answer, here that
 * of the SecSign ID server, which is no connection test server.
 */
class ConnectionTestServiceTest {

    private static final String PIN = "73194682";

    @Test
    void serverConnectionIsTestedAtTheBaseUrlOverTls() throws Exception {
        RequestContext ctx = StartedServer.start();
        Connection conn = ctx.openConnection();
        try {
            // get authenticates as admin with this PIN over basic authentication.
            StartedServer.insertPinAdmin(conn, PIN);
            StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.ServerConnection");
            // Committed before the requests, which the server handles on connections of its own.
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        int port = ctx.getSettings().getSecSignIdPort();
        // The outgoing test needs no partner and reports success at once.
        assertEquals("{\"connectionSuccess\":true}", get(port, "internet"));
        // the base URL names a host, as IP addresses are refused
        assertEquals("{\"connectionSuccess\":false,\"error\":\"Received unexpected data from host.\"}",
                get(port, "internetpingback?baseurl=https://" + InetAddress.getLocalHost().getHostName() + ":" + port));
    }

    private static String get(int port, String mode) throws Exception {
        RequestContext ctx = RequestContext.getInstance();
        Map<String, String> headers = Map.of("Accept", "application/json",
                "Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + PIN).getBytes(StandardCharsets.UTF_8)));
        HttpClient http = new SocketHttpConnection("https://127.0.0.1:" + port + "/rest/v1/ServerConnection/" + mode, "GET",
                ctx.getTlsSessionCache(), ctx.getMinVersion(), ctx.getMaxVersion(), (certs, host) -> { }, false, 10000, headers, null, null, false);
        http.sendRequest();
        // Only the JSON body is compared, whatever the status.
        return new String(http.getResponse(false).getContent(), StandardCharsets.UTF_8);
    }
}
