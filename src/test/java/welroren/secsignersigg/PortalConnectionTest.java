package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

/**
 * A portal desktop client on the mobile port of a server whose service is the portal's document
 * service: it logs in with a SecSign ID that the device accepts, checks its portal session and
 * logs out. The portal's authentication sessions are those of the local SecSign ID service here.
 */
class PortalConnectionTest {

    /** Sends one portal desktop message on its own connection and returns the body of the answer. */
    private static Sequence send(int type, byte[] sessionId, Asn1Object... fields) throws Exception {
        // The header that every portal desktop message of this test starts with.
        Sequence portalHeader = new Sequence(true);
        // an even version from 0x10000 on: a portal desktop client
        portalHeader.addElement(new AsnInteger(BigInteger.valueOf(0x10000)));
        // The login request (2000), its poll (2002) and the session check (2099) go without a
        // session; every other message carries the portal session in its header.
        if (sessionId != null) {
            portalHeader.addElement(new OctetString(sessionId));
        }
        // A new connection and request thread for each message, so no state is carried over
        // between messages except what the server keeps by session.
        return StartedServer.answer(StartedServer.appMessage(type, portalHeader, fields),
                socket -> RequestContext.getInstance().createMobileRequestThread(socket, null));
    }

    /**
     * Reads an integer of an answer body; the tests take index 1 as the status, which is 0 on
     * success.
     */
    private static int intAt(Sequence body, int index) {
        return ((AsnInteger) body.getElement(index)).toBigInteger().intValue();
    }

    private static RequestContext context;
    private static LocalSecSignIdManager manager;
    private static Object service;

    /** Makes the server a portal server: its database, its settings and its document service. */
    @BeforeAll
    static void portalServer() throws Exception {
        context = StartedServer.start();
        // the SecSign ID server that the portal asks for its logins, as its handler runs behind the
        // licence check of the SecPKI port: the local service, with a connection of its own
        manager = new LocalSecSignIdManager(context) {
            // The db passed in is left aside. A connection that cannot be opened ends the request
            // as an AuthSessionException with code 10, and the own connection is released whether
            // the request returns or throws.
            @Override
            public SessionLookupResult requestAuthSession(String secSignId, Long orgId, String mobileContext,
                    InetAddress browserAddress, String serviceName, String displayName, InetAddress serviceAddress,
                    String requestToken, String language, boolean requireConfirm, boolean allowAnonymous, boolean fake,
                    AuthMessage message, int mode, List<String> options, List<SecSignAction> actions, Connection db)
                    throws AuthSessionException {
                Connection own;
                try {
                    own = context.openConnection();
                } catch (java.sql.SQLException e) {
                    throw new AuthSessionException(e.getMessage(), 10);
                }
                try {
                    return super.requestAuthSession(secSignId, orgId, mobileContext, browserAddress, serviceName, displayName,
                            serviceAddress, requestToken, language, requireConfirm, allowAnonymous, fake, message, mode, options,
                            actions, own);
                } finally {
                    context.releaseConnection(own);
                }
            }
        };
        // Kept so that serverAsBefore can put the server's own service back.
        service = context.getService();
        // a portal database of this run's own with the tables of the shipped init scripts
        String database = "portal" + ProcessHandle.current().pid();
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + database);
        }
        // Dropped only when the JVM exits, after all test classes of the run, and not in
        // serverAsBefore.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                    Statement st = admin.createStatement()) {
                st.execute("DROP DATABASE " + database + " WITH (FORCE)");
            } catch (java.sql.SQLException e) {
                // the next run's own database has another name
            }
        }));
        // the portal's settings: its database, the folder of the transferred files, and the base URL
        // of the first organisation, which the portal desktop login needs
        PropertyUtil portalSettings = ConfigLoader.getConfiguration();
        // Each setting is stored as "portaldb." + its name, e.g. "portaldb.MaxConn" = "5".
        for (String[] setting : new String[][] { { "DBType", "postgresql" }, { "URLProtocol", "jdbc:postgresql://127.0.0.1:5432/" + database },
                { "UserName", "postgres" }, { "Password", "" }, { "Schema", "portal" }, { "MaxConn", "5" },
                { "initscriptdir", new File("conf/sql/portal").getAbsolutePath() } }) {
            portalSettings.setProperty("portaldb." + setting[0], setting[1]);
        }
        portalSettings.setProperty("secsignidportal.transferredfiles.contentdir", Files.createTempDirectory("portal").toString());
        portalSettings.setProperty("secsignidserver.baseurl", "https://127.0.0.1:" + context.getSettings().getSecSignIdPort());
        // The configuration is set before the portal database is first asked for.
        context.setConfiguration(portalSettings);
        AbstractSqlDatabase portalDb = context.getDatabase("portaldb");
        Connection tables = portalDb.openConnection();
        try {
            // Committed so that the tables are in place for the server's other connections.
            portalDb.importInitScripts(tables);
            tables.commit();
        } finally {
            portalDb.closeConnection(tables);
        }
        Connection con = context.openConnection();
        try {
            // An organisation is added only if there is none, so a database that already has one
            // is left as it is; the hostname cache is refreshed after the commit.
            if (StartedServer.sql(con, "SELECT count(*) FROM secpki.Org") == 0) {
                StartedServer.sql(con, "INSERT INTO secpki.Org (shortName, name) VALUES (?, ?)", "portal", "Portal test");
            }
            con.commit();
            OrgConfigDao.refreshHostnameCache(context, con);
        } finally {
            context.releaseConnection(con);
        }
        // Set last, once the portal database and an organisation are in place.
        context.setService(new DocumentFolderService(context, manager, context.getSettings().getStorageLocationType()));
    }

    @AfterAll
    static void serverAsBefore() throws Exception {
        context.setService(service);
        context.setConfiguration(ConfigLoader.getConfiguration());
    }

    /** Logs a new SecSign ID in as the portal desktop does, the device accepting, and returns the portal session. */
    private static byte[] login(String name, boolean checkPending) throws Exception {
        Connection con = context.openConnection();
        try {
            SecSignID secSignId = StartedServer.insertSecSignIdWithDevice(manager, name, con);
            con.commit();

            // The auth session id comes back at index 2 of the answer.
            Sequence requested = send(2000, null, new TeletexString(name));
            assertEquals(0, intAt(requested, 1));
            long authSessionId = ((AsnInteger) requested.getElement(2)).toBigInteger().longValue();
            if (checkPending) {
                Sequence pending = send(2002, null, new AsnInteger(BigInteger.valueOf(authSessionId)));
                assertEquals(1, intAt(pending, 2), "pending until the device answers");
            }
            // The device's acceptance is made through the manager directly, then committed so that
            // the server's connection finds it at the next poll.
            assertTrue(manager.authenticateSession(authSessionId, InetAddress.getLoopbackAddress(), secSignId,
                    manager.getMobileDevice(secSignId, 1L, con), con));
            con.commit();
            Sequence accepted = send(2002, null, new AsnInteger(BigInteger.valueOf(authSessionId)));
            assertEquals(3, intAt(accepted, 2));
            assertEquals(name, accepted.getElement(3).toString());
            return ((OctetString) accepted.getElement(4)).getValue();
        } finally {
            context.releaseConnection(con);
        }
    }

    /** The first folder that the portal desktop lists: the user's Home folder. */
    private static Folder home(byte[] portalSession) throws Exception {
        // The folder list is at index 2 of the answer.
        Sequence folders = send(2009, portalSession);
        assertEquals(0, intAt(folders, 1));
        return PortalRequestMessage.decodeFolder((Sequence) ((Sequence) folders.getElement(2)).getElement(0));
    }

    @Test
    void desktopLogsInWithTheAcceptedSecSignIdAndOut() throws Exception {
        byte[] portalSession = login("desktop" + System.nanoTime() + "@example.com", true);
        assertEquals(32, portalSession.length);
        // The session check takes the portal session in its body, not in its header: true while
        // logged in.
        assertTrue(((AsnBoolean) send(2099, null, new OctetString(portalSession)).getElement(2)).getValue());
        // the login created the user's system folders; the top one is listed
        assertEquals("Home", home(portalSession).getName());
        // After a logout (2093) the session check is false, and messages with the old session get
        // status 9000003.
        assertEquals(0, intAt(send(2093, portalSession), 1));
        assertFalse(((AsnBoolean) send(2099, null, new OctetString(portalSession)).getElement(2)).getValue());
        assertEquals(9000003, intAt(send(2093, portalSession), 1), "a second logout finds no session");
        assertEquals(9000003, intAt(send(2009, portalSession), 1), "no folders without a session");
    }

    @Test
    void documentUploadedIntoHomeIsDownloadedAgain() throws Exception {
        byte[] portalSession = login("documents" + System.nanoTime() + "@example.com", false);
        long homeId = home(portalSession).getId();
        byte[] content = "A document of the portal desktop".getBytes(java.nio.charset.StandardCharsets.UTF_8);

        // The fields in order: file name, content length, target folder id, an empty string, and
        // the content.
        Sequence uploaded = send(2055, portalSession, new TeletexString("note.txt"), new AsnInteger(BigInteger.valueOf(content.length)),
                new AsnInteger(BigInteger.valueOf(homeId)), new TeletexString(""), new OctetString(content));
        assertEquals(0, intAt(uploaded, 1));
        SdeDocument document = PortalRequestMessage.decodeDocument((Sequence) uploaded.getElement(2));
        assertEquals("note.txt", document.getName());
        assertEquals(homeId, document.getFolderId().longValue());

        Sequence downloaded = send(2101, portalSession, new AsnInteger(BigInteger.valueOf(document.getId())));
        assertEquals(0, intAt(downloaded, 1));
        assertArrayEquals(content, ((OctetString) downloaded.getElement(2)).getValue());
    }
}
