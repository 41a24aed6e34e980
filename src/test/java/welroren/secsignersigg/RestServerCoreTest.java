package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server core under the REST jobs, on the shipped tables in a database of this run's own: a
 * path reaches the class the code names for it, a PIN account logs in by HTTP basic
 * authentication, the PIN account list keeps its conditions, the start links the default user
 * groups to the dashboard login, and a connection released twice is handed out once.
 */
class RestServerCoreTest {

    /**
     * Eight digits; the wrong PIN below is also eight digits, so only the value differs.
     */
    private static final String PIN = "73194682";

    private static RequestContext ctx;
    private static WebServer server;

    @BeforeAll
    static void openDatabaseWithPinAccounts() throws Exception {
        ctx = StartedServer.open(StartedServer.settings("restcoretest"));

        Connection conn = ctx.openConnection();
        // the administrator (user 1, active) and a plug-in's account (user 2, locked), with the
        // salted hash of the PIN that a PIN change stores, and the right to list the PIN accounts
        String[] hash = StartedServer.insertPinAdmin(conn, PIN);
        long plugin = StartedServer.sql(conn, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?) RETURNING useridid", 1, 4);
        // The plug-in account reuses the administrator's hash and salt and so has the same PIN;
        // its PLUGIN_ prefix is what the default list filter excludes.
        StartedServer.sql(conn, "INSERT INTO secpki.pin(orgid, useridid, extaccountname, password, salt) VALUES (?, ?, ?, ?, ?)",
                1, plugin, "PLUGIN_app", hash[0], hash[1]);
        StartedServer.sql(conn, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())",
                2, plugin, 0);
        // Without this right, the list requests below would be refused.
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.PINAccount.getPINAccountList");
        // Committed before release so the later connections see the rows; the tests roll back
        // their own work.
        ctx.commit(conn);
        ctx.releaseConnection(conn);
        server = new WebServer(false);
    }

    @AfterAll
    static void closeDatabase() throws Exception {
        // Stopped before the database resources are released, while they are still open.
        server.interrupt();
        RequestContext.releaseResources();
    }

    /** Reads a request as a connection of the SecSign ID server does, with the session it logs in. */
    private static PortalRequestHandler read(String pathAndQuery, String user, String pin) throws Exception {
        // Basic authentication is user:pin in Base64 over UTF-8; Accept asks for a JSON answer.
        String head = "GET /" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAccept: application/json\r\n"
                + "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + pin).getBytes(StandardCharsets.UTF_8))
                + "\r\n\r\n";
        // The socket stays unconnected because the request is read from the byte stream.
        PortalRequestHandler request = new PortalRequestHandler(new WebConnection(server, new Socket()));
        request.readRequest(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    /** Runs a request of the administrator as the dispatcher hands it to its REST class. */
    private static Map<String, Object> call(String pathAndQuery) throws Exception {
        // Each call rolls back, so every test sees the data exactly as the setup left it.
        RestRequest rest = (RestRequest) RequestDispatcher.createHandler(read(pathAndQuery, "admin", PIN));
        Connection conn = ctx.openConnection();
        try {
            return rest.process(ctx, conn);
        } finally {
            ctx.rollback(conn, null);
            ctx.releaseConnection(conn);
        }
    }

    @Test
    void restPathsReachTheClassesTheCodeNamesThem() throws Exception {
        // The resource path leaves out the id segment.
        RestRequest pinAccounts = (RestRequest) RequestDispatcher.createHandler(read("rest/v1/PINAccount/1", "admin", PIN));
        assertInstanceOf(PinAccountResource.class, pinAccounts);
        assertEquals("/rest/v1/PINAccount", pinAccounts.getResourcePath());
        assertInstanceOf(SecSignIdStatisticResource.class, RequestDispatcher.createHandler(read("rest/v1/Statistic/ada", "admin", PIN)));
        assertInstanceOf(UserContingentHistoryHandler.class,
                RequestDispatcher.createHandler(read("rest/v2/UserContingentHistory/ada", "admin", PIN)));
        assertInstanceOf(TransactionRestHandler.class, RequestDispatcher.createHandler(read("rest/hpp/v1/Transaction/7", "admin", PIN)));
        // the dashboard login and the login and onboarding steps, as the login session names them
        assertInstanceOf(DashboardLoginHandler.class, RequestDispatcher.createHandler(read("rest/login/v1/DashboardLogin", "admin", PIN)));
        assertInstanceOf(PasswordLoginHandler.class, RequestDispatcher.createHandler(read("rest/login/v1/Password", "admin", PIN)));
        assertInstanceOf(OnboardingTotpStep.class, RequestDispatcher.createHandler(read("rest/onboarding/v1/TOTP", "admin", PIN)));
        assertInstanceOf(ClassNotFoundRequest.class, RequestDispatcher.createHandler(read("rest/v1/NoSuchResource", "admin", PIN)));
    }

    @Test
    void pinAccountLogsInByHttpBasicAuthentication() throws Exception {
        ServerSession session = read("rest/v1/PINAccount", "admin", PIN).getSession();
        assertNotNull(session);
        assertEquals(1L, session.getUserId().getId());
        // A wrong PIN gives no session, not an exception.
        assertNull(read("rest/v1/PINAccount", "admin", "11111111").getSession());
    }

    @Test
    void pinAccountListKeepsItsFiltersAndTheStatusSubquery() throws Exception {
        // by default the plug-ins' accounts (NOT LIKE 'PLUGIN_%') are not listed
        assertEquals("[1]", call("rest/v1/PINAccount?json").keySet().toString());
        assertEquals("[2]", call("rest/v1/PINAccount?json&showpluginaccounts=true").keySet().toString());
        // the name in any case (LOWER(name) LIKE ?), ANDed with the plug-in filter
        assertEquals("[2]", call("rest/v1/PINAccount?json&showpluginaccounts=true&name=Plug").keySet().toString());
        // the users of a status: userIdId IN (SELECT userIdId FROM userStatus WHERE ...)
        assertEquals("[]", call("rest/v1/PINAccount?json&showpluginaccounts=true&status=1").keySet().toString());
    }

    @Test
    void startLinksTheDefaultUserGroupsToTheDashboardLoginOnce() throws Exception {
        Connection conn = ctx.openConnection();
        try {
            // Run twice to show a second start adds no links; the count check then shows no login
            // type is linked twice.
            DefaultUserGroup.checkDefaultUserGroups(ctx, conn);
            DefaultUserGroup.checkDefaultUserGroups(ctx, conn);
            assertFalse(new GrpLoginMethodRepository(ctx, null).findGroupIdsByUseCase("DASHBOARD", conn).isEmpty());
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT count(*), count(DISTINCT loginTypeId) FROM secpki.GrpLoginMethod")) {
                rs.next();
                assertEquals(rs.getLong(2), rs.getLong(1));
            }
        } finally {
            ctx.rollback(conn, null);
            ctx.releaseConnection(conn);
        }
    }

    @Test
    void connectionReleasedTwiceIsHandedOutOnce() throws Exception {
        Connection conn = ctx.openConnection();
        ctx.releaseConnection(conn);
        // If the pool kept this connection twice, the eight opens below would hand it out twice
        // and the identity set would reject it.
        ctx.releaseConnection(conn);
        // the pool hands out its idle connections first, oldest first
        Set<Connection> handedOut = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (int i = 0; i < 8; i++) {
                assertTrue(handedOut.add(ctx.openConnection()));
            }
        } finally {
            // Every connection goes back, or later tests could run out of connections.
            handedOut.forEach(ctx::releaseConnection);
        }
    }

    @Test
    void pinChangeWithoutTheOldPinIsRefused() throws Exception {
        welroren.pintan.bo.ReqChangePin request = new welroren.pintan.bo.ReqChangePin();
        request.setNewPIN("51827364");
        welroren.user.bo.UserId admin = new welroren.user.bo.UserId();
        admin.setId(1L);
        Connection conn = ctx.openConnection();
        try {
            PinAccountService pins = new PinAccountService(ctx, read("rest/v1/PINAccount", "admin", PIN).getSession());
            // The refusal comes back as a status code in the answer; the rollback discards
            // anything the call wrote.
            assertEquals(1032, pins.changePin(conn, admin, request, true).getStatusCode());
        } finally {
            ctx.rollback(conn, null);
            ctx.releaseConnection(conn);
        }
    }
}
