package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;

/**
 * The context, connection, server and administrator's session of the tests that run REST requests as
 * the server hands them on: the administrator is user 1 of the first organisation.
 */
abstract class AdminRequestTest {

    static RequestContext ctx;
    static Connection conn;
    static ServerSession admin;
    static WebServer server;

    /** Commits what the set-up wrote, logs the administrator in and keeps the server that the requests come in on. */
    static void login(WebServer started) throws Exception {
        // The commit comes before the login, so the rollback in closeConnection only undoes what
        // the tests write afterwards.
        ctx.commit(conn);
        admin = new SecSignIdSession(1L, ctx, conn, 1L);
        admin.login(conn);
        server = started;
    }

    @AfterAll
    static void closeConnection() throws Exception {
        // Discards whatever the tests wrote after the login's commit.
        ctx.rollback(conn, null);
        ctx.releaseConnection(conn);
        server.interrupt();
    }

    /** Runs a request of the session (or none) as the web server does, with the body of that type on a POST. */
    static Map<String, Object> call(ServerSession session, String method, String pathAndQuery, String type, String body) throws Exception {
        // Only a POST carries the body; other methods send none even when a body is passed.
        byte[] message = StartedServer.message(method, pathAndQuery, type, method.equals("POST") ? body : null);
        return StartedServer.process(conn, StartedServer.handler(server, message, 1L, session));
    }

    /** Runs a request of the session (or none) with an empty form on a POST, as {@link #call(ServerSession, String, String, String, String)} does. */
    static Map<String, Object> call(ServerSession session, String method, String pathAndQuery) throws Exception {
        // An empty urlencoded form, so a POST without fields still has a valid content type.
        return call(session, method, pathAndQuery, "application/x-www-form-urlencoded", "");
    }
}
