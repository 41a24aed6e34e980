/*
 * Tests the local SecSign ID service that the server start creates, against the database of this
 * machine. The manager is started once for the class and shared by all its tests, and each test
 * runs inside StartedServer.rolledBack with its own context and connection. One test follows a
 * login from the service's request, through the device's acceptance and the app's state query, to
 * the dashboard. The other two check that a SecSign ID is refused without a licence, and that a
 * login of an unknown or a locked ID is refused with different error codes.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * The local SecSign ID service that the server start creates, against the PostgreSQL server of
 * this machine; the app's question for the session state goes to the handler that the app API runs
 * behind its licence check.
 */
class LocalSecSignIdManagerTest {

    /**
     * Set once in startServer and read by every test; it is static because JUnit calls a BeforeAll
     * method without an instance.
     */
    private static SecSignIdManager manager;

    @BeforeAll
    static void startServer() throws Exception {
        manager = StartedServer.start().getSecSignIdManager();
    }

    @Test
    void serviceLoginIsAcceptedOnTheDeviceAndReportedToTheService() throws Exception {
        // The start must have built the local manager and registered that same object as the
        // request context's auth session service.
        assertTrue(manager instanceof LocalSecSignIdManager);
        assertSame(manager, RequestContext.getInstance().getAuthSessionService());

        StartedServer.rolledBack((context, con) -> {
            // System.nanoTime makes the name differ between runs, so rows left by earlier runs do
            // not collide with it.
            String name = "login" + System.nanoTime() + "@example.com";
            SecSignID secSignId = StartedServer.insertSecSignIdWithDevice(manager, name, con);
            con.commit();

            // a service asks for a login of the SecSign ID
            SessionLookupResult requested = manager.requestAuthSession(name, 1L, "agent", InetAddress.getLoopbackAddress(), "Shop",
                    "https://shop.example", InetAddress.getLoopbackAddress(), "SecSign ID Api", "en", true, true, false, null, 0, null,
                    null, con);
            long sessionId = requested.getSession().getId();
            // A new session is in state 1; after the device accepts it, the app API reports state
            // 3 for it.
            assertEquals(1, requested.getSession().getState());
            assertTrue(requested.getSession().hasIcon(), "the web page shows the pass icon of the session");

            // the device finds the session and accepts it
            assertEquals(Long.toString(sessionId), manager.findPendingSession(name, 1L, 1L, con));
            MobileDevice device = manager.getMobileDevice(secSignId, 1L, con);
            assertTrue(manager.authenticateSession(sessionId, InetAddress.getLoopbackAddress(), secSignId, device, con));
            assertFalse(manager.denySession(sessionId, secSignId, device, null, con), "an answered session cannot be denied");
            con.commit();

            // the app's message to the handler of the app API
            Sequence state = StartedServer.answer(StartedServer.appMessage(5002, new AsnInteger(BigInteger.valueOf(65536)),
                    new AsnInteger(BigInteger.valueOf(sessionId))), socket -> new MobileDeviceRequestHandler(manager, socket, 1L, null));
            assertEquals(3, ((AsnInteger) state.getElement(1)).toBigInteger().intValue());
            assertEquals(name, state.getElement(2).toString());

            // the dashboard of the user's server session shows the login
            ServerSession session = new PortalServerSession("test", name, InetAddress.getLoopbackAddress(), "agent", 1L);
            session.setSecSignId(secSignId);
            assertNotNull(session.getLastLoginInfo(context, con).get("lastlogin"));
        });
    }

    @Test
    void secSignIdIsNotCreatedWithoutALicence() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            String name = "unlicensed" + System.nanoTime() + "@example.com";
            // Creation fails on the licence check, and the load that follows shows that no row was
            // left behind.
            AuthSessionException refused = assertThrows(AuthSessionException.class,
                    () -> manager.createSecSignId(name, 1L, null, true, null, false, null, true, null, null, con));
            assertTrue(refused.getMessage().contains("No valid licence is loaded"), refused.getMessage());
            assertNull(manager.loadSecSignId(name, 1L, false, con));
        });
    }

    @Test
    void loginOfUnknownOrLockedSecSignIdIsRefused() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            String name = "locked" + System.nanoTime() + "@example.com";
            AuthSessionException unknown = assertThrows(AuthSessionException.class, () -> manager.requestAuthSession(name, 1L, null,
                    null, "Shop", null, null, null, null, false, false, false, null, 0, null, null, con));
            // An unknown name fails with error code 2, and the same request after the ID is locked
            // fails with 11, so the two refusals can be told apart.
            assertEquals(2, unknown.getErrorCode());

            SecSignID secSignId = StartedServer.insertSecSignIdWithDevice(manager, name, con);
            manager.lockSecSignId(secSignId, null, null, null, "test", false, con);
            AuthSessionException locked = assertThrows(AuthSessionException.class, () -> manager.requestAuthSession(name, 1L, null,
                    null, "Shop", null, null, null, null, false, false, false, null, 0, null, null, con));
            assertEquals(11, locked.getErrorCode());
        });
    }
}
