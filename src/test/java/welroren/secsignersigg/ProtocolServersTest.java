/*
 * Starts the application server once with its timestamp, mobile, card-admin REST and RADIUS ports
 * set to free local ports, fills its database with one organisation and one user, then talks to
 * each port as a client would. startServers must run before any test: the tests share the static
 * ports, the TLS context and the row ids 1 it inserts. The timestamp test expects the quota to
 * drop from 5 to 4, so no other test may take a timestamp. The RADIUS helper builds and checks
 * packets byte by byte, and two tests build a handler or a cleaner directly instead of going
 * through a port.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;

/**
 * The protocol servers that a start runs when their ports are set, in a database of this run's own:
 * the timestamp server (TLS) hands on a timestamp of the stand-in timestamp server to a user with a
 * quota, the mobile service (TLS) answers the app's question for a session state, the RADIUS proxy
 * (UDP) answers an Access-Request of its client, and SecCardAdmin's REST port answers the dashboard's
 * preflight.
 */
class ProtocolServersTest {

    /**
     * One value serves as the user's password for basic authentication and as the password of the
     * PIN account the RADIUS proxy logs in with; the same hash and salt are stored for both.
     */
    private static final String PASSWORD = "73194682";
    /**
     * Registered as client 0's secret; the helper uses it to hide the password and to check each
     * reply's authenticator.
     */
    private static final byte[] RADIUS_SECRET = "radius secret".getBytes(StandardCharsets.UTF_8);

    /**
     * Answers the timestamp queries the server forwards; its port goes into the forwarding URL, so
     * it is created before the settings are stored.
     */
    private static TimestampOcspHost forwardTimestampServer;
    private static int timestampPort;
    private static int mobilePort;
    private static int radiusPort;
    private static int cardAdminPort;
    private static SSLContext trustAll;

    @BeforeAll
    static void startServers() throws Exception {
        forwardTimestampServer = new TimestampOcspHost(0);
        Properties settings = StartedServer.settings("protocolserverstest");
        timestampPort = StartedServer.freePort();
        mobilePort = StartedServer.freePort();
        cardAdminPort = StartedServer.freePort();
        // The RADIUS port is UDP, so a free one is found by binding a datagram socket to port 0
        // and releasing it at once; the server binds it later in start.
        try (DatagramSocket free = new DatagramSocket(0)) {
            radiusPort = free.getLocalPort();
        }
        settings.setProperty("secappserver.timestamp.port", Integer.toString(timestampPort));
        settings.setProperty("oversig.timestampserver.url", "http://127.0.0.1:" + forwardTimestampServer.getPort() + "/");
        settings.setProperty("secappserver.mobile.port", Integer.toString(mobilePort));
        settings.setProperty("secappserver.cardadmin.rest.port", Integer.toString(cardAdminPort));
        settings.setProperty("secappserver.radius.port", Integer.toString(radiusPort));
        settings.setProperty("secappserver.radius.client.0.address", "127.0.0.1");
        settings.setProperty("secappserver.radius.client.0.secret", new String(RADIUS_SECRET, StandardCharsets.UTF_8));
        settings.setProperty("secappserver.radius.client.0.name", "SecSign ID log-in");
        settings.setProperty("secappserver.radius.usernameformat", "%username%");
        // the password check at this server's SecSign ID server, with the user's PIN account
        settings.setProperty("secappserver.radius.secsignidserver.url", "https://127.0.0.1:" + settings.getProperty("secsignidserver.port"));
        settings.setProperty("secappserver.radius.pinaccount.user", "radius");
        settings.setProperty("secappserver.radius.pinaccount.password", PASSWORD);
        // Every port setting must be in place before start, which receives the stored settings.
        SecAppServerStart.start(StartedServer.store(settings));

        // the organisation (named by the host name localhost) and its user with a SecSign ID, a
        // password and a timestamp quota of 5
        RequestContext ctx = RequestContext.getInstance();
        // The literal ids 1 below assume these are the first rows of each table in this run's own
        // database: organisation 1 and user id 1, which later rows refer to.
        Connection conn = ctx.openConnection();
        try {
            StartedServer.sql(conn, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "test", "Test org");
            byte[] salt = "sixteen byte slt".getBytes(StandardCharsets.UTF_8);
            // The stored password is the Base64 of PBKDF2 with HMAC-SHA256 over the password and
            // the 16-byte salt, 2048 rounds and 32 bytes of output; the server must derive the
            // same value to accept it.
            String hash = new String(Base64Codec.encode(KeyDerivation.pbkdf2(new Hmac(new Sha256Digest()),
                    PASSWORD.getBytes(StandardCharsets.UTF_8), salt, 2048, 32), false), StandardCharsets.UTF_8);
            String saltText = new String(Base64Codec.encode(salt, false), StandardCharsets.UTF_8);
            StartedServer.sql(conn, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?)", 1, 4);
            StartedServer.sql(conn, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())", 1, 1, 0);
            StartedServer.sql(conn, "INSERT INTO secpki.secsignid(username, useridid, orgid, datecreated, password, salt) VALUES (?, ?, ?, now(), ?, ?)",
                    "stamper", 1, 1, hash, saltText);
            StartedServer.sql(conn, "INSERT INTO secpki.pin(orgid, useridid, extaccountname, password, salt) VALUES (?, ?, ?, ?, ?)", 1, 1, "radius", hash,
                    saltText);
            StartedServer.sql(conn, "INSERT INTO secpki.orgconfig(orgid, baseurl) VALUES (?, ?)", 1, "https://localhost:" + settings.getProperty("secsignidserver.port"));
            long day = 86_400_000L;
            // The quota window runs from a day before to a day after now, so it is valid whenever
            // the test runs; 20 in total with 5 remaining.
            StartedServer.sql(conn, "INSERT INTO secpki.timestampquota(authuseridid, validfrom, validuntil, totalquota, remainingquota) VALUES (?, ?, ?, ?, ?)",
                    1, new Timestamp(System.currentTimeMillis() - day), new Timestamp(System.currentTimeMillis() + day), 20, 5);
            // The commit comes before the cache refresh so the refresh reads the new organisation
            // config with its localhost base URL.
            ctx.commit(conn);
            OrgConfigDao.refreshHostnameCache(ctx, conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        trustAll = StartedServer.trustAll();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        forwardTimestampServer.stop();
        RequestContext.releaseResources();
    }

    /** Connects over TLS, naming the host localhost, and sends the bytes. */
    private static SSLSocket sendOverTls(int port, byte[] request) throws Exception {
        // The socket dials the loopback address but sends localhost as the SNI host name, so the
        // server sees that name in the handshake.
        SSLSocket socket = (SSLSocket) trustAll.getSocketFactory().createSocket("127.0.0.1", port);
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setServerNames(List.of(new SNIHostName("localhost")));
        socket.setSSLParameters(parameters);
        // Reads block for at most 30 seconds, so a silent server fails the test instead of hanging
        // it.
        socket.setSoTimeout(30_000);
        // The first write starts the TLS handshake; the caller reads the answer and closes the
        // socket.
        socket.getOutputStream().write(request);
        socket.getOutputStream().flush();
        return socket;
    }

    /** Posts a timestamp query with basic authentication and returns the whole HTTP answer. */
    private static byte[] postTimestampQuery(String password, byte[] query) throws Exception {
        // Content-Length must equal the query's byte count; the user name is always stamper and
        // only the password varies.
        String head = "POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/timestamp-query\r\nAuthorization: Basic "
                + Base64.getEncoder().encodeToString(("stamper:" + password).getBytes(StandardCharsets.UTF_8))
                + "\r\nContent-Length: " + query.length + "\r\n\r\n";
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(head.getBytes(StandardCharsets.US_ASCII));
        request.write(query);
        try (SSLSocket socket = sendOverTls(timestampPort, request.toByteArray())) {
            // readAllBytes returns only when the server closes the connection, so one answer is
            // expected per connection.
            return socket.getInputStream().readAllBytes();
        }
    }

    private static long remainingQuota() throws Exception {
        RequestContext ctx = RequestContext.getInstance();
        Connection conn = ctx.openConnection();
        // The table holds a single quota row, so the first row is the user's.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT remainingquota FROM secpki.timestampquota")) {
            rs.next();
            return rs.getLong(1);
        } finally {
            ctx.releaseConnection(conn);
        }
    }

    @Test
    void timestampServerAnswersAUserWithQuotaAndChallengesAWrongPassword() throws Exception {
        Sha256Digest digest = new Sha256Digest();
        digest.update("the document".getBytes(StandardCharsets.UTF_8));
        byte[] imprint = digest.doFinal();
        // The query carries the SHA-256 imprint of the text together with the digest's OID.
        byte[] query = new TimeStampRequest(imprint, new Sha256Digest().getOid(), BigInteger.valueOf(4711)).getEncoded();

        byte[] answer = postTimestampQuery(PASSWORD, query);
        String text = new String(answer, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("HTTP/1.1 200 OK\r\n") && text.contains("Content-Type: application/timestamp-reply\r\n"), text);
        // The DER reply starts right after the blank line ending the HTTP head; ISO-8859-1 keeps
        // one char per byte, so the index found in the text is the byte offset.
        byte[] reply = Arrays.copyOfRange(answer, text.indexOf("\r\n\r\n") + 4, answer.length);
        TimeStampResponse2 response = new TimeStampResponse2(reply);
        // Status 0 is granted, and the token's imprint must echo the one in the query.
        assertEquals(0, response.getStatusCode());
        assertArrayEquals(imprint, new TimeStampToken(response.getTimeStampToken()).getImprintHash());
        // One timestamp took one unit of the quota: 5 became 4.
        assertEquals(4, remainingQuota());

        // A wrong password gets 401 with a basic challenge and leaves the quota at 4.
        String refused = new String(postTimestampQuery("11111111", query), StandardCharsets.ISO_8859_1);
        assertTrue(refused.startsWith("HTTP/1.1 401 ") && refused.contains("WWW-Authenticate: Basic realm=SecPKI\r\n"), refused);
        assertEquals(4, remainingQuota());
    }

    @Test
    void mobileServiceAnswersTheStateOfAnAcceptedSession() throws Exception {
        SecSignIdManager manager = RequestContext.getInstance().getSecSignIdManager();
        RequestContext context = RequestContext.getInstance();
        // nanoTime keeps the name unique among the IDs already in the database.
        String name = "mobile" + System.nanoTime() + "@example.com";
        long sessionId;
        Connection con = context.openConnection();
        try {
            SecSignID secSignId = StartedServer.insertSecSignIdWithDevice(manager, name, con);
            // The session is requested and accepted on the user's first device on this connection,
            // then committed so the mobile service, on its own connection, can see it.
            sessionId = manager.requestAuthSession(name, 1L, "agent", InetAddress.getLoopbackAddress(), "Shop", "https://shop.example",
                    InetAddress.getLoopbackAddress(), "SecSign ID Api", "en", true, true, false, null, 0, null, null, con).getSession().getId();
            assertTrue(manager.authenticateSession(sessionId, InetAddress.getLoopbackAddress(), secSignId,
                    manager.getMobileDevice(secSignId, 1L, con), con));
            con.commit();
        } finally {
            context.releaseConnection(con);
        }

        // The second integer of the app message is the id of the session just accepted.
        try (SSLSocket socket = sendOverTls(mobilePort, StartedServer.appMessage(5002, new AsnInteger(BigInteger.valueOf(65536)),
                new AsnInteger(BigInteger.valueOf(sessionId))))) {
            // the service reads the message up to the end of its input
            socket.shutdownOutput();
            // The reply is DER inside a gzip stream; element 1 is the state sequence, whose
            // element 1 is the state code, 3 for the accepted session, and element 2 the ID's
            // name.
            Sequence reply = (Sequence) DerParser.readDerObject(new GZIPInputStream(socket.getInputStream()));
            Sequence state = (Sequence) reply.getElement(1);
            assertEquals(3, ((AsnInteger) state.getElement(1)).toBigInteger().intValue());
            assertEquals(name, state.getElement(2).toString());
        }

        // a session that does not exist gets a result message with the service's error code
        try (SSLSocket socket = sendOverTls(mobilePort, StartedServer.appMessage(5002, new AsnInteger(BigInteger.valueOf(65536)),
                new AsnInteger(BigInteger.valueOf(999_999_999L))))) {
            socket.shutdownOutput();
            Sequence reply = (Sequence) DerParser.readDerObject(new GZIPInputStream(socket.getInputStream()));
            // For the unknown id the result sequence's first element reads 0 and the state code is
            // 5.
            assertEquals("0", ((Sequence) reply.getElement(0)).getElement(0).toString());
            assertEquals(5, ((AsnInteger) ((Sequence) reply.getElement(1)).getElement(1)).toBigInteger().intValue());
        }
    }

    /** Sends an Access-Request of the user, with the password unless null, from the given address and returns the answer. */
    private static byte[] sendAccessRequest(String from, String user, String password) throws Exception {
        // A fresh random request authenticator for each packet; the reply's authenticator is
        // checked against it below.
        byte[] authenticator = new byte[16];
        RequestContext.getRandom().nextBytes(authenticator);
        byte[] name = user.getBytes(StandardCharsets.UTF_8);
        // the User-Password attribute: the password padded to 16 bytes, XORed with MD5(secret, authenticator)
        byte[] hidden = new byte[password == null ? 0 : 16];
        if (password != null) {
            MD5Digest md5 = new MD5Digest();
            md5.update(RADIUS_SECRET);
            md5.update(authenticator);
            byte[] mask = md5.doFinal();
            byte[] plain = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 16);
            for (int i = 0; i < 16; i++) {
                hidden[i] = (byte) (plain[i] ^ mask[i]);
            }
        }
        // 20 header bytes, the User-Name attribute of 2 plus the name's bytes, and with a password
        // the User-Password attribute of 2 plus 16; for stamper with a password 20 + 2 + 7 + 18 =
        // 47.
        byte[] packet = new byte[20 + 2 + name.length + (password == null ? 0 : 2 + hidden.length)];
        // Code 1 is Access-Request; 42 is the identifier the reply must echo.
        packet[0] = 1;
        packet[1] = 42;
        // The length goes in the low byte with the high byte left 0, which holds for packets under
        // 256 bytes, as with these short names.
        packet[3] = (byte) packet.length;
        System.arraycopy(authenticator, 0, packet, 4, 16);
        // Attribute type 1, User-Name, whose length counts its two header bytes.
        packet[20] = 1;
        packet[21] = (byte) (2 + name.length);
        System.arraycopy(name, 0, packet, 22, name.length);
        if (password != null) {
            // Attribute type 2, User-Password, placed right after the name.
            packet[22 + name.length] = 2;
            packet[23 + name.length] = (byte) (2 + hidden.length);
            System.arraycopy(hidden, 0, packet, 24 + name.length, hidden.length);
        }
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
            // Three seconds without a reply throw SocketTimeoutException, which the tests read as
            // an ignored request.
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), radiusPort));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            socket.receive(answer);
            byte[] reply = Arrays.copyOf(answer.getData(), answer.getLength());
            // the response authenticator: MD5 over the reply with the request's authenticator, and the secret
            MD5Digest md5 = new MD5Digest();
            // The MD5 input is code, identifier and length from the reply, the request's
            // authenticator in place of the reply's, the attributes, then the secret; a match
            // shows the reply was made with the shared secret.
            md5.update(Arrays.copyOf(reply, 4));
            md5.update(authenticator);
            md5.update(Arrays.copyOfRange(reply, 20, reply.length));
            md5.update(RADIUS_SECRET);
            assertArrayEquals(md5.doFinal(), Arrays.copyOfRange(reply, 4, 20));
            return reply;
        }
    }

    @Test
    void radiusProxyRejectsEachRequestWithoutPasswordChallengesTheCorrectOneAnswersAfterAFailedLogInAndIgnoresAnUnknownClient() throws Exception {
        // Without a password the proxy rejects at once with code 3 and echoes identifier 42.
        byte[] reply = sendAccessRequest("127.0.0.1", "stamper", null);
        assertEquals(3, reply[0], "Access-Reject");
        assertEquals(42, reply[1]);
        // the rejected request leaves no session behind: the user's next request is answered
        assertEquals(3, sendAccessRequest("127.0.0.1", "stamper", null)[0], "Access-Reject");

        // the correct password passes the check at the SecSign ID server (over TLS, whose certificate
        // secpki.properties trusts): the client is challenged while the SecSign ID log-in runs
        assertEquals(11, sendAccessRequest("127.0.0.1", "stamper", PASSWORD)[0], "Access-Challenge");
        // the log-in fails (secpki.properties names no SecPKI server) and its error ends the session:
        // the user's next request is answered, not ignored
        byte[] next = null;
        // Up to five tries of three seconds each: while the log-in is still pending the request
        // gets no reply and times out; once the failure has ended the session the next one is
        // rejected.
        for (int i = 0; next == null && i < 5; i++) {
            try {
                next = sendAccessRequest("127.0.0.1", "stamper", null);
            } catch (SocketTimeoutException e) {
                // the log-in has not failed yet
            }
        }
        // 0 in place of a missing reply makes the assertion fail with its message rather than a
        // NullPointerException.
        assertEquals(3, next == null ? 0 : next[0], "Access-Reject");

        // 127.0.0.2 has no shared secret: its request gets no answer
        assertThrows(SocketTimeoutException.class, () -> sendAccessRequest("127.0.0.2", "other", null));
    }

    @Test
    void cardAdminRestPortAnswersThePreflight() throws Exception {
        // A CORS preflight: OPTIONS on a REST path must answer 200 and allow any origin, with no
        // credentials sent.
        HttpURLConnection preflight = (HttpURLConnection) new URL("http://127.0.0.1:" + cardAdminPort + "/rest/v1/Smartcard/Init").openConnection();
        preflight.setRequestMethod("OPTIONS");
        assertEquals(200, preflight.getResponseCode());
        assertEquals("*", preflight.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    void timestampServerRefusesAClientOutsideItsAddressesBeforeCheckingThePassword() throws Exception {
        // Content-Length 0, since the request is refused by address before its body or password
        // would count.
        byte[] request = ("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/timestamp-query\r\nAuthorization: Basic "
                + Base64.getEncoder().encodeToString("stamper:11111111".getBytes(StandardCharsets.UTF_8))
                + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        RequestContext ctx = RequestContext.getInstance();
        Connection conn = ctx.openConnection();
        try {
            assertThrows(java.io.IOException.class, () -> new TimestampHttpHandler(new java.io.ByteArrayInputStream(request), answer,
                    InetAddress.getByName("127.0.0.2"), List.of(InetAddress.getByName("127.0.0.1")), 1L, ctx, conn));
        } finally {
            ctx.releaseConnection(conn);
        }
        String text = answer.toString(StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("HTTP/1.1 403 "), text);
    }

    @Test
    void expiryCleanerOfTheRadiusProxyDropsTheSessionsAndDecisionsOlderThanTheirTimeouts() throws Exception {
        HashSet<PendingSession> sessions = new HashSet<>(List.of(new PendingSession("stamper")));
        HashMap<ByteKey, AccessDecision> decisions = new HashMap<>();
        decisions.put(new ByteKey(new byte[] { 1 }), new AccessDecision(new LinkedList<>(), false));
        // The 5 ms pause makes the session strictly older than the zero timeout by the cleaner's
        // first pass.
        Thread.sleep(5);
        // sessions time out at once, decisions after an hour
        ExpiryCleaner cleaner = new ExpiryCleaner(new HashSet<>(), 60, sessions, 0, decisions, 3600);
        // A daemon thread, so the cleaner, which keeps running, does not hold the JVM open after
        // the tests.
        cleaner.setDaemon(true);
        cleaner.start();
        // Polls up to five seconds for the cleaner's first pass.
        for (int i = 0; !sessions.isEmpty() && i < 50; i++) {
            Thread.sleep(100);
        }
        assertTrue(sessions.isEmpty());
        assertEquals(1, decisions.size());
        // The single decision, younger than an hour, survives, and the cleaner is still running
        // after its pass.
        assertTrue(cleaner.isAlive());
    }
}
