package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The documents of a signature portal portfolio at rest/signatureportal/v1/SPWorkflowDocument: uploaded,
 * listed, downloaded, verified and deleted by a user of the portfolio, against the shipped tables in a
 * database of their own. The portal's licence check, which process() makes before every method, refuses
 * them on this server; the tests begin behind it and call the handler's method.
 */
class PortfolioDocumentsTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    /** A database of this run's own, so that builds side by side do not share it. */
    private static final String DATABASE = "portfoliodocumentstest" + ProcessHandle.current().pid();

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
        File file = Files.createTempFile("portfoliodocumentstest", ".properties").toFile();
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
        for (String right : new String[] { "SPWorkflowDocument.createWorkflowPortfolioDocument", "SPWorkflowDocument.getWorkflowPortfolioDocumentList",
                "SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", "SPWorkflowDocument.deleteWorkflowPortfolioDocument",
                "SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", "SPWorkflowDocument.updateWorkflowPortfolioDocument" }) {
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

    @Test
    void aDocumentIsUploadedToThePortfolioListedDownloadedAndDeleted() throws Exception {
        byte[] pdf = SoftKeySigningTest.pdf("Contract");
        RestRequest create = upload("rest/signatureportal/v1/SPWorkflowDocument?portfolioid=" + portfolioId, "document", "contract.pdf", pdf);
        assertEquals(PortfolioDocumentResource.class, create.getClass());
        create.doPost(ctx, conn);
        List<?> ids = (List<?>) create.result.get("docids");
        assertEquals(1, ids.size(), create.result.toString());
        String id = ids.get(0).toString();

        RestRequest list = handler("GET", "rest/signatureportal/v1/SPWorkflowDocument/Portfolio/" + portfolioId);
        list.doGet(ctx, conn);
        assertTrue(list.result.containsKey(id), list.result.toString());

        RestRequest download = handler("GET", "rest/signatureportal/v1/SPWorkflowDocument/" + id + "/Download");
        download.doGet(ctx, conn);
        assertEquals(pdf.length, ((DocumentContent) download.result.get("download")).getContent().length, download.result.toString());

        handler("DELETE", "rest/signatureportal/v1/SPWorkflowDocument/" + id).doDelete(ctx, conn);
        RestRequest empty = handler("GET", "rest/signatureportal/v1/SPWorkflowDocument/Portfolio/" + portfolioId);
        empty.doGet(ctx, conn);
        assertFalse(empty.result.containsKey(id), empty.result.toString());
    }

    @Test
    void theContentOfADocumentIsExchangedForAnUploadedOne() throws Exception {
        RestRequest create = upload("rest/signatureportal/v1/SPWorkflowDocument?portfolioid=" + portfolioId, "document", "draft.pdf",
                SoftKeySigningTest.pdf("Draft"));
        create.doPost(ctx, conn);
        Object id = ((List<?>) create.result.get("docids")).get(0);
        byte[] signedOff = SoftKeySigningTest.pdf("Final");
        RestRequest exchange = upload("rest/signatureportal/v1/SPWorkflowDocument/" + id + "/Exchange", "document", "final.pdf", signedOff);
        exchange.doPost(ctx, conn);
        assertEquals(0L, exchange.result.get("changedEntries"), exchange.result.toString());

        RestRequest download = handler("GET", "rest/signatureportal/v1/SPWorkflowDocument/" + id + "/Download");
        download.doGet(ctx, conn);
        assertArrayEquals(signedOff, ((DocumentContent) download.result.get("download")).getContent(), download.result.toString());
    }

    @Test
    void theAttributesOfADocumentAreUpdatedFromTheRequest() throws Exception {
        RestRequest create = upload("rest/signatureportal/v1/SPWorkflowDocument?portfolioid=" + portfolioId, "document", "terms.pdf",
                SoftKeySigningTest.pdf("Terms"));
        create.doPost(ctx, conn);
        Object id = ((List<?>) create.result.get("docids")).get(0);
        RestRequest update = handler("POST", "rest/signatureportal/v1/SPWorkflowDocument/" + id + "?workflowdocindex=7");
        update.doPost(ctx, conn);
        assertEquals(7, update.result.get("workflowdocindex"), update.result.toString());
        assertEquals(7, StartedServer.sql(conn, "SELECT workflowdocindex FROM secpki.workfldocument WHERE workfldocumentid = ?", id));
    }

    @Test
    void aVerificationOnlyWithoutAnUploadedDocumentIsRefused() throws Exception {
        RestException missing = assertThrows(RestException.class,
                () -> handler("POST", "rest/signatureportal/v1/SPWorkflowDocument/Verify?verifyonly=true").doPost(ctx, conn));
        assertEquals(400, missing.getHttpStatus(), missing.getMessage());
    }

    @Test
    void aRevisionOfADocumentIsDownloadedAndAnUnknownOneIsNotFound() throws Exception {
        byte[] pdf = SoftKeySigningTest.pdf("Revision");
        RestRequest create = upload("rest/signatureportal/v1/SPWorkflowDocument?portfolioid=" + portfolioId, "document", "offer.pdf", pdf);
        create.doPost(ctx, conn);
        Object documentId = ((List<?>) create.result.get("docids")).get(0);
        long revisionId = StartedServer.sql(conn, "INSERT INTO secpki.workflrevsndoc(workfldocumentid, portfolioid, documentname, externemailaddr, document)"
                + " VALUES (?, ?, ?, ?, ?) RETURNING workflrevsndocid", ((Number) documentId).longValue(), portfolioId.toString(), "offer.pdf", "offer.pdf", pdf);
        RestRequest revision = handler("GET", "rest/signatureportal/v1/RevisionDocumentHandler/" + revisionId + "?download=true");
        assertEquals(RevisionDocumentHandler.class, revision.getClass());
        revision.doGet(ctx, conn);
        assertArrayEquals(pdf, ((DocumentContent) revision.result.get("download")).getContent(), revision.result.toString());

        ServiceException unknown = assertThrows(ServiceException.class,
                () -> handler("GET", "rest/signatureportal/v1/RevisionDocumentHandler/" + (revisionId + 1)).doGet(ctx, conn));
        assertTrue(unknown.getMessage().contains("WorkflRevsnDocId=" + (revisionId + 1)), unknown.getMessage());
    }

    @Test
    void thePermalinkPageRendersTheFormOfItsTemplates() throws Exception {
        RestRequest page = handler("GET", "rest/signatureportal/v1/ui/PermalinkPage?SPPermalink=offer");
        page.result.put("workflowid", templateId);
        String html = page.createHtml().toString();
        assertTrue(html.contains("<form id=\"permalinkform\""), html);
        assertTrue(html.contains("workflowid: \"" + templateId + "\", subtasks: []"), html);
    }
}
