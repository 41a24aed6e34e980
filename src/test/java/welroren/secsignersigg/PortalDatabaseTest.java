package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;

/**
 * The database, portal user and portfolio of the signature portal's handler tests, and their handlers as
 * the web server makes them for the user's session.
 */
abstract class PortalDatabaseTest {

    /**
     * Shared by all tests of a subclass; each subclass opens its own database once, and
     * closeDatabase undoes it after the class.
     */
    static RequestContext ctx;
    static Connection conn;
    static ServerSession user;
    static WebServer server;
    static long userId;
    static Long portfolioId;
    static long templateId;
    static long orgId;

    /**
     * Opens a database of its own named after the test, with the shipped tables, a portal user in its
     * organisation, two templates, a started portfolio and a group of the user with the portal's rights.
     */
    static void open(String name, String... rights) throws Exception {
        // The database is named after the test, so each subclass gets its own.
        ctx = StartedServer.open(StartedServer.settings(name));
        conn = ctx.openConnection();
        // the user's group may list the templates
        long[] ids = StartedServer.insertUser(conn, "portalhandlers", "Portal org", "Manager", "Mia", "Portal users",
                Stream.of(rights).map(right -> "welroren.secsignid.rest.signatureportal.v1." + right).toArray(String[]::new));
        orgId = ids[0];
        userId = ids[1];
        // The status types 0 to 3 exist first; the user then gets status 1 with no PIN errors.
        StartedServer.sql(conn, "INSERT INTO secpki.userstatustype(userstatustypeid) VALUES (?), (?), (?), (?)", 0, 1, 2, 3);
        StartedServer.sql(conn, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())",
                1, userId, 0);
        StartedServer.sql(conn, "INSERT INTO secpki.secsignid(username, useridid, orgid, datecreated) VALUES (?, ?, ?, now())",
                "mia.manager", userId, orgId);
        templateId = StartedServer.insert(conn, "INSERT INTO secpki.workflow(orgid, shortname, usercreated, deletewhenproc, istemplate, active, datecreated) VALUES (?, ?, ?, ?, ?, ?, now())",
                orgId, "Purchase", 0, 0, 1, 1);
        StartedServer.insert(conn, "INSERT INTO secpki.workflow(orgid, shortname, usercreated, deletewhenproc, istemplate, active, datecreated) VALUES (?, ?, ?, ?, ?, ?, now())",
                orgId, "Leave request", 0, 0, 1, 1);
        portfolioId = StartedServer.insert(conn, "INSERT INTO secpki.workflportfolio(orgid, workflowid, name, startedby, workflpfstatusid, datestarted, sigposbysigner) VALUES (?, ?, ?, ?, ?, now(), ?)",
                orgId, templateId, "Contract", userId, 1, 0);
        // Committed before the session is made and logged in on the same connection.
        ctx.commit(conn);
        ctx.setAttribute(Connection.class, conn);
        user = new SecSignIdSession(userId, ctx, conn, orgId);
        ctx.setAttribute(ServerSession.class, user);
        user.login(conn);
        server = new WebServer(false);
    }

    @AfterAll
    static void closeDatabase() throws Exception {
        // The request is finished before the connection is rolled back and released.
        RequestContext.finishRequest();
        ctx.rollback(conn, null);
        ctx.releaseConnection(conn);
        server.interrupt();
        RequestContext.releaseResources();
    }

    /** The handler that the resolver finds for the path, for the user's session, as the web server makes it. */
    static RestRequest handler(String method, String pathAndQuery) throws Exception {
        return session(StartedServer.message(method, pathAndQuery, null, null));
    }

    /** The handler for a post of a file in a multipart form, as a browser uploads it. */
    static RestRequest upload(String pathAndQuery, String field, String fileName, byte[] file) throws Exception {
        // A single file part between boundaries "--XYZ" and "--XYZ--"; the file name is put in as
        // it is.
        String part = "--XYZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        // ISO-8859-1 makes one byte of each char, so Content-Length is body.length.
        byte[] body = ArrayUtils.concat(ArrayUtils.concat(part.getBytes(StandardCharsets.ISO_8859_1), file),
                "\r\n--XYZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String head = "POST /" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: multipart/form-data; boundary=XYZ\r\nContent-Length: " + body.length + "\r\n\r\n";
        return session(ArrayUtils.concat(head.getBytes(StandardCharsets.ISO_8859_1), body));
    }

    /** The handler for the request in the user's session, kept as the request's. */
    private static RestRequest session(byte[] message) throws Exception {
        // Registered as the request's SecSignWebRequest; each new handler replaces the one before.
        RestRequest handler = StartedServer.handler(server, message, orgId, user);
        ctx.setAttribute(SecSignWebRequest.class, handler);
        return handler;
    }
}
