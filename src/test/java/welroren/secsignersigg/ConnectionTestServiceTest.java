package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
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
        try (Statement st = conn.createStatement()) {
            st.execute("INSERT INTO secpki.org(shortname, name) VALUES ('test', 'Test org')");
            byte[] salt = "sixteen byte slt".getBytes(StandardCharsets.UTF_8);
            String hash = new String(Base64Codec.encode(KeyDerivation.pbkdf2(new Hmac(new Sha256Digest()),
                    PIN.getBytes(StandardCharsets.UTF_8), salt, 2048, 32), false), StandardCharsets.UTF_8);
            st.execute("INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (1, 4)");
            st.execute("INSERT INTO secpki.pin(orgid, useridid, extaccountname, password, salt) VALUES (1, 1, 'admin', '"
                    + hash + "', '" + new String(Base64Codec.encode(salt, false), StandardCharsets.UTF_8) + "')");
            st.execute("INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (1, 1, 0, now())");
            st.execute("INSERT INTO secpki.usergroup(orgid, name) VALUES (1, 'SysAdmin')");
            st.execute("INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (1, 1)");
            String[] path = { "welroren", "secsignid", "rest", "v1", "ServerConnection" };
            for (int i = 0; i < path.length; i++) {
                st.execute("INSERT INTO secpki.dataprocess(shortname, parentid) VALUES ('" + path[i] + "', " + (i == 0 ? "NULL" : i) + ")");
            }
            st.execute("INSERT INTO secpki.processaccess(dataprocessid, usergroupid, includechildren) VALUES (5, 1, 1)");
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        int port = ctx.getSettings().getSecSignIdPort();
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
        return new String(http.getResponse(false).getContent(), StandardCharsets.UTF_8);
    }
}
