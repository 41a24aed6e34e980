package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The signature portal's REST handlers for portfolio managers, workflow collections and sealing, as
 * the resolver finds them for their URL, run for a user against the shipped tables in a database of
 * their own. The
 * portal's licence check, which process() makes before every method, refuses them on this server;
 * the tests begin behind it and call the handler's method.
 */
class SignaturePortalHandlersTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /** A database of this run's own, so that builds side by side do not share it. */
    private static final String DATABASE = "portalhandlerstest" + ProcessHandle.current().pid();

    private static RequestContext ctx;
    private static Connection conn;
    private static ServerSession user;
    private static WebServer server;
    private static long userId;
    private static Long portfolioId;
    private static long templateId;
    private static long orgId;

    @BeforeAll
    static void openDatabaseWithUserAndPortfolio() throws Exception {
        try (Connection server = DriverManager.getConnection(URL + "postgres", "postgres", "");
                Statement st = server.createStatement()) {
            st.execute("CREATE DATABASE " + DATABASE);
        }
        Properties settings = new Properties();
        try (FileReader in = new FileReader("conf/secappserver.properties")) {
            settings.load(in);
        }
        settings.setProperty("secpkidb.URLProtocol", URL + DATABASE);
        settings.setProperty("secpkidb.initscriptdir", new File("conf/sql/postgresql").getAbsolutePath());
        try (ServerSocket free = new ServerSocket(0)) {
            settings.setProperty("secwebserver.port", Integer.toString(free.getLocalPort()));
        }
        File file = Files.createTempFile("portalhandlerstest", ".properties").toFile();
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
        portfolioId = StartedServer.insert(conn, "INSERT INTO secpki.workflportfolio(orgid, workflowid, name, startedby, workflpfstatusid, datestarted) VALUES (?, ?, ?, ?, ?, now())",
                orgId, templateId, "Contract", userId, 1);
        // the user's group may list the templates
        long group = StartedServer.insert(conn, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", orgId, "Portal users");
        StartedServer.sql(conn, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", group, userId);
        for (String right : new String[] { "SPWorkflow.getWorkflowList", "SPWorkflow.getUnstartedWorkflowList", "SPWorkflowSigPos.getResult" }) {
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
            st.execute("DROP DATABASE " + DATABASE + " WITH (FORCE)");
        }
    }

    /** The handler that the resolver finds for the path, for the user's session, as the web server makes it. */
    private static RestRequest handler(String method, String pathAndQuery) throws Exception {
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
    private static RestRequest upload(String pathAndQuery, String field, String fileName, byte[] file) throws Exception {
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

    private static long managers() throws Exception {
        return StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflpfmanager WHERE portfolioid = ? AND useridid = ?", portfolioId, userId);
    }

    @Test
    void aUserIsAddedAsPortfolioManagerAndRemovedByThePathOfThePortfolioAndUser() throws Exception {
        handler("POST", "rest/signatureportal/v1/PortfolioManager?portfolioid=" + portfolioId + "&name=mia.manager&user_type=user")
                .doPost(ctx, conn);
        assertEquals(1, managers());
        // a second assignment of the same manager is refused
        assertThrows(ServiceException.class, () -> handler("POST", "rest/signatureportal/v1/PortfolioManager?portfolioid="
                + portfolioId + "&name=mia.manager&user_type=user").doPost(ctx, conn));

        handler("DELETE", "rest/signatureportal/v1/PortfolioManager/Portfolio/" + portfolioId + "/UserIdId/" + userId).doDelete(ctx, conn);
        assertEquals(0, managers());
        RestException unknown = assertThrows(RestException.class,
                () -> handler("DELETE", "rest/signatureportal/v1/PortfolioManager/Portfolio/" + portfolioId).doDelete(ctx, conn));
        assertEquals(400, unknown.getHttpStatus());
    }

    @Test
    void workflowCollectionsOfTheUserAreListedAndAnUnknownOneIsNotFound() throws Exception {
        RestRequest list = handler("GET", "rest/signatureportal/v1/WorkflowCollectionSigner");
        list.doGet(ctx, conn);
        assertTrue(list.result.isEmpty(), list.result.toString());
        RestException unknown = assertThrows(RestException.class,
                () -> handler("GET", "rest/signatureportal/v1/WorkflowCollectionSigner/nosuchtoken").doGet(ctx, conn));
        assertEquals(404, unknown.getHttpStatus());
    }

    @Test
    void sealingNeedsASealConfigOfTheOrg() throws Exception {
        SecResultException missing = assertThrows(SecResultException.class,
                () -> handler("POST", "rest/signatureportal/v1/SealSignOperation/Seal?Seal=true&sealconfigname=nosuchseal").doPost(ctx, conn));
        assertEquals(404, missing.getHttpStatus(), missing.getMessage());
        assertTrue(missing.getMessage().contains("nosuchseal"), missing.getMessage());
        assertFalse(missing.getMessage().contains("sign config"), missing.getMessage());
    }

    @Test
    void theTemplatesOfTheOrgAreListedAndThoseWithPortfoliosInAStatus() throws Exception {
        RestRequest list = handler("GET", "rest/signatureportal/v1/SPWorkflow");
        list.doGet(ctx, conn);
        assertEquals(2, list.result.size(), list.result.toString());
        assertTrue(list.result.containsKey(Long.toString(templateId)), list.result.toString());

        RestRequest started = handler("GET", "rest/signatureportal/v1/SPWorkflow?portfoliostatus=1");
        started.doGet(ctx, conn);
        assertEquals(1, started.result.size(), started.result.toString());
        assertEquals(1, ((Map<?, ?>) started.result.get(Long.toString(templateId))).get("workflpfstatusid"));
    }

    @Test
    void signersOfABulkSignatureAreImportedFromAnUploadedCsvFile() throws Exception {
        String csv = "E-Mail;Vorname;Nachname\r\nann.lee@example.com;Ann;Lee\r\n";
        RestRequest bulk = upload("rest/signatureportal/v1/Bulk/CSVImport", "csv_file", "signers.csv", csv.getBytes(StandardCharsets.UTF_8));
        assertEquals(BulkSignAction.class, bulk.getClass());
        bulk.doPost(ctx, conn);
        Map<?, ?> signers = (Map<?, ?>) bulk.result.get("bulkSignSignerCSVValuesMap");
        assertEquals(List.of("ann.lee@example.com"), List.of((Object[]) signers.get("E-Mail")), signers.toString());

        SecResultException missing = assertThrows(SecResultException.class,
                () -> handler("POST", "rest/signatureportal/v1/Bulk/CSVImport").doPost(ctx, conn));
        assertEquals(422, missing.getHttpStatus(), missing.getMessage());
    }

    @Test
    void theSignaturePositionOfAKeywordIsFoundOnTheUploadedDocument() throws Exception {
        RestRequest positions = upload("rest/signatureportal/v1/SPWorkflowSigPos?keyword=Signature&pageMode=first",
                "document", "contract.pdf", SoftKeySigningTest.pdf("Signature"));
        assertEquals(SigPosTemplateService.class, positions.getClass());
        positions.doPost(ctx, conn);
        List<?> found = (List<?>) positions.result.get("positions");
        assertEquals(1, found.size(), positions.result.toString());
    }

    @Test
    void thePermalinkPageChecksTheMailOneTimePasswordOfTheSigner() throws Exception {
        ctx.setService(new LocalSecSignIdManager(ctx));
        RestRequest page = handler("POST", "rest/signatureportal/v1/ui/PermalinkPage/VerifyOtp?emailaddress=ann.lee@example.com&otp=123456");
        assertEquals(PermalinkPage.class, page.getClass());
        page.doPost(ctx, conn);
        assertEquals(Boolean.FALSE, page.result.get("valid"), page.result.toString());
        assertEquals(Boolean.FALSE, page.result.get("exists"), page.result.toString());
    }
}
