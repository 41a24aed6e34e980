package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;

/**
 * The database, portal user and portfolio of the signature portal's handler tests, and their handlers as
 * the web server makes them for the user's session.
 */
abstract class PortalDatabaseTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /** A database of this run's own, so that builds side by side do not share it. */
    private static String database;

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
        database = name + ProcessHandle.current().pid();
        try (Connection server = DriverManager.getConnection(URL + "postgres", "postgres", "");
                Statement st = server.createStatement()) {
            st.execute("CREATE database " + database);
        }
        Properties settings = new Properties();
        try (FileReader in = new FileReader("conf/secappserver.properties")) {
            settings.load(in);
        }
        settings.setProperty("secpkidb.URLProtocol", URL + database);
        settings.setProperty("secpkidb.initscriptdir", new File("conf/sql/postgresql").getAbsolutePath());
        try (ServerSocket free = new ServerSocket(0)) {
            settings.setProperty("secwebserver.port", Integer.toString(free.getLocalPort()));
        }
        File file = Files.createTempFile(name, ".properties").toFile();
        file.deleteOnExit();
        try (Writer out = new FileWriter(file)) {
            settings.store(out, null);
        }
        ConfigLoader.setConfigFile(file.getPath());
        ctx = RequestContext.getInstance();
        ctx.setConfiguration(ConfigLoader.getConfiguration());
        SecAppServerStart.openDatabases(ctx, ctx.getSettings());
        conn = ctx.openConnection();
        orgId = StartedServer.insert(conn, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "portalhandlers", "Portal org");
        long person = StartedServer.insert(conn, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", "Manager", "Mia");
        userId = StartedServer.insert(conn, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", orgId, 1, person);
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
        // the user's group may list the templates
        long group = StartedServer.insert(conn, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", orgId, "Portal users");
        StartedServer.sql(conn, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", group, userId);
        for (String right : rights) {
            StartedServer.grantRights(conn, group, "welroren.secsignid.rest.signatureportal.v1." + right);
        }
        ctx.commit(conn);
        ctx.setAttribute(Connection.class, conn);
        user = new SecSignIdSession(userId, ctx, conn, orgId);
        ctx.setAttribute(ServerSession.class, user);
        user.login(conn);
        server = new WebServer(false);
    }

    @AfterAll
    static void closeDatabase() throws Exception {
        RequestContext.finishRequest();
        ctx.rollback(conn, null);
        ctx.releaseConnection(conn);
        server.interrupt();
        RequestContext.releaseResources();
        try (Connection server = DriverManager.getConnection(URL + "postgres", "postgres", "");
                Statement st = server.createStatement()) {
            st.execute("DROP database " + database + " WITH (FORCE)");
        }
    }

    /** The handler that the resolver finds for the path, for the user's session, as the web server makes it. */
    static RestRequest handler(String method, String pathAndQuery) throws Exception {
        String head = method + " /" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAccept: application/json\r\n\r\n";
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)));
        WebConnection web = new WebConnection(server, new Socket());
        web.setUserId(user.getUserId());
        RestRequest handler = RestRequestResolver.createRequestFromPath(RestRequestResolver.findRequestClassName(pathAndQuery.split("\\?")[0]),
                web, request, new RequestTarget(request), orgId, user);
        ctx.setAttribute(SecSignWebRequest.class, handler);
        return handler;
    }

    /** The handler for a post of a file in a multipart form, as a browser uploads it. */
    static RestRequest upload(String pathAndQuery, String field, String fileName, byte[] file) throws Exception {
        String part = "--XYZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        byte[] body = ArrayUtils.concat(ArrayUtils.concat(part.getBytes(StandardCharsets.ISO_8859_1), file),
                "\r\n--XYZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String head = "POST /" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: multipart/form-data; boundary=XYZ\r\nContent-Length: " + body.length + "\r\n\r\n";
        ByteArrayInputStream in = new ByteArrayInputStream(ArrayUtils.concat(head.getBytes(StandardCharsets.ISO_8859_1), body));
        HttpRequest request = new HttpRequest(in);
        request.decodeBody(in);
        WebConnection web = new WebConnection(server, new Socket());
        web.setUserId(user.getUserId());
        RestRequest handler = RestRequestResolver.createRequestFromPath(RestRequestResolver.findRequestClassName(pathAndQuery.split("\\?")[0]),
                web, request, new RequestTarget(request), orgId, user);
        ctx.setAttribute(SecSignWebRequest.class, handler);
        return handler;
    }
}
