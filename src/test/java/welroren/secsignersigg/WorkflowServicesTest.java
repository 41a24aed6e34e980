/*
 * Starts a server context on its own settings, seeds an organisation, a person, a user and a
 * signature image, and builds a logged-in user's web request so that services reached through the
 * context act for that user. Every test shares one static context and connection. The seed rows
 * are committed in setup, the tests then write through the same connection, and the closing method
 * rolls back whatever is still uncommitted before it releases the connection and stops the web
 * server. Most assertions read the tables back with plain SQL through StartedServer.sql.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;

/**
 * The services that the workflow asks the request for (ServiceComponent classes), as a request of a
 * logged-in user gets them, against the shipped tables in a database of their own.
 */
class WorkflowServicesTest {

    private static RequestContext ctx;
    /**
     * One connection for all tests, so rows a test inserts without committing stay visible to
     * tests that run after it in the same transaction.
     */
    private static Connection conn;
    private static WebServer web;

    @BeforeAll
    static void openRequestOfAUser() throws Exception {
        ctx = StartedServer.open(StartedServer.settings("wflservicestest"));
        conn = ctx.openConnection();
        StartedServer.sql(conn, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "test", "Test org");
        StartedServer.sql(conn, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", "Signer", "Sam");
        // The user row points at organisation 1 and person 1, and the tests refer to org and user
        // by id 1 throughout, so the seed rows are expected to receive id 1.
        StartedServer.sql(conn, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", 1, 1, 1);
        StartedServer.sql(conn, "INSERT INTO secpki.sigimg(sigimgtypeid, useridid, sigtext, datecreated) VALUES (?, ?, ?, now())", 1, 1, "S. Signer");
        // Committing here keeps the seed rows out of the rollback in closeDatabase, which discards
        // only later, uncommitted work.
        ctx.commit(conn);
        // the request of the user, as the web server hands it to the services: its connection, session and web request
        ServerSession session = new SecSignIdSession(1L, ctx, conn, 1L);
        // Its User-Agent value is the one the history test expects to find stored with the history
        // entry.
        String head = "GET /rest/v1/User/1 HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: ServicesTest/1.0\r\n\r\n";
        web = new WebServer(false);
        RestRequest request = StartedServer.handler(web, head.getBytes(StandardCharsets.UTF_8), 1L, session);
        // The connection, session and web request are registered under their classes; the history
        // test's checks of org, user and user agent depend on these three entries.
        ctx.setAttribute(Connection.class, conn);
        ctx.setAttribute(ServerSession.class, session);
        ctx.setAttribute(SecSignWebRequest.class, request);
    }

    @AfterAll
    static void closeDatabase() throws Exception {
        // The request is finished and the connection is rolled back before it is released, so
        // uncommitted test rows are dropped rather than handed back with the connection.
        RequestContext.finishRequest();
        ctx.rollback(conn, null);
        ctx.releaseConnection(conn);
        web.interrupt();
        RequestContext.releaseResources();
    }

    @Test
    void creationOfAPortfolioIsRecordedInTheHistoryForTheUserOfTheRequest() throws Exception {
        WorkflPortfolio portfolio = WorkflPortfolioJob.createPortfolio("Contract", 1L, 1L);
        WorkflowHistory entry = ctx.getHistoryService().recordHistoryWithAction(portfolio, null, null, WorkflowTask.create(1), null);
        // This commit also makes lasting any rows that earlier tests left pending on the shared
        // connection.
        ctx.commit(conn);

        assertNotNull(entry.getId());
        // The count is 1 only if the history row has exactly one joined notes row and carries org
        // 1, user 1 and the request's user agent, none of which is passed to
        // recordHistoryWithAction.
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflowhistory h JOIN secpki.workflnoteshistory n"
                + " ON n.workflowhistoryid = h.workflowhistoryid WHERE h.workflowhistoryid = ? AND h.orgid = ? AND h.useridid = ?"
                + " AND h.browseruseragent = ?", entry.getId(), 1, 1, "ServicesTest/1.0"));
    }

    @Test
    void thePortfolioListOfAUserIsFilteredByNameWithinTheOrganisation() throws Exception {
        for (Object[] row : new Object[][] { { "Lease A", 1 }, { "Offer", 1 }, { "Lease B", 2 } }) {
            StartedServer.sql(conn, "INSERT INTO secpki.workflportfolio(name, orgid, createdby, startedby, portfoliostate, workflpfstatusid)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", row[0], row[1], 1, 1, 1, 1);
        }
        // The filter value "lease" is lower case, yet "Lease A" is expected back, so the name
        // match has to ignore case; "Lease B" is left out because it belongs to organisation 2.
        Map<String, Object> list = ctx.getPortfolioService().getPortfolioDetails(1L, Set.of(new KeyValue<>("WorkflowName", "lease")));
        // the own organisation's portfolio whose name holds the filter: the pattern's name is its table, the filter an AND
        assertEquals(1, list.size(), list.toString());
        assertEquals("Lease A", ((Map<?, ?>) list.values().iterator().next()).get("portfolioname"));
    }

    @Test
    void signatureImagesOfAUserAreListed() throws Exception {
        // The one image listed is the one seeded for user 1 in setup; its text comes back under
        // the key "sigimagetext".
        Map<String, Object> images = ctx.getService(SignatureInfoService.class).getSigImgList(1L);
        assertEquals(1, images.size(), images.toString());
        assertEquals("S. Signer", ((Map<?, ?>) images.values().iterator().next()).get("sigimagetext"));
    }

    @Test
    void aSignerSetAsPortfolioManagerIsStoredAndFoundInItsColumns() throws Exception {
        WorkflPfManagerDao dao = new WorkflPfManagerDao(ctx, null);
        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setUserIdId(1L);
        signer.setGenericUserGroupId(7L);
        // The signer carries a user and a generic group but no user group, so the stored row
        // should have usergroupid left NULL.
        dao.setSignerAsManager(signer, 42L, conn);

        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflpfmanager WHERE portfolioid = ? AND useridid = ?"
                + " AND usergroupid IS NULL AND genericusergroupid = ?", 42, 1, 7));
        assertEquals(1, dao.countByPortfolioId(42L, conn));
        // read back in the slots that the portfolio query reads: the user under getOrgId, the generic group under getPortfolioId
        List<WorkflPfManager> managers = dao.findByPortfolioId(42L, conn);
        assertEquals(1, managers.size());
        assertEquals(1L, managers.get(0).getOrgId());
        assertEquals(null, managers.get(0).getUserId());
        assertEquals(7L, managers.get(0).getPortfolioId());
        // deleteManagers returns the number of rows removed, 1 here, which also cleans up the row
        // for later tests.
        assertEquals(1, dao.deleteManagers(42L, conn));
    }

    @Test
    void theUploadRequestsOfAPortfolioAreFoundByItsId() throws Exception {
        StartedServer.sql(conn, "INSERT INTO secpki.workflpfuplddoc(documentname, workflportfolioid, workflpfstepid) VALUES (?, ?, ?)", "ID card", 44, 45);
        // The upload request is inserted with plain SQL, so this checks only that the DAO looks
        // rows up by the workflportfolioid column.
        assertEquals(1, new UploadDocRequestDao(ctx, null).findByPortfolioId(44L, conn).size());
    }

    @Test
    void aWorkflowManagerIsStoredWithItsUser() throws Exception {
        WorkflowManager manager = new WorkflowManager();
        manager.setWorkflowId(43L);
        manager.setUserId(1L);
        new WorkflowManagerService(ctx, null).insert(manager, conn);

        // The selected useridid must equal 1, the user set on the manager, which shows insert
        // writes the user into that column.
        assertEquals(1, StartedServer.sql(conn, "SELECT useridid FROM secpki.workflowmanager WHERE workflowid = ?", 43));
    }

    @Test
    void theCreatorOfAPortfolioNotYetStartedIsItsUser() throws Exception {
        // startedby is left out, so the portfolio has no starter; the three checks below show the
        // creator stands in as its user.
        Long id = StartedServer.sql(conn, "INSERT INTO secpki.workflportfolio(name, orgid, createdby, portfoliostate, workflpfstatusid)"
                + " VALUES (?, ?, ?, ?, ?) RETURNING workflportfolioid", "Draft", 1, 1, 1, 1);
        WorkflPortfolio portfolio = ctx.getPortfolioService().findPortfolio(id);

        // the access checks, the info map and the portfolio list all name the creator
        assertTrue(portfolio.isEffectiveUser(1L));
        assertEquals(1L, portfolio.toInfoMap().get("createdby"));
        assertEquals(1L, ctx.getPortfolioService().mapPortfolioFields(portfolio, null).get("createdbyuserid"));
    }

    @Test
    void theProtocolConfigKeepsThePhoneNumberAndItsMaskLength() throws Exception {
        WorkflProtConf conf = new WorkflProtConf();
        conf.setOrgId(1L);
        conf.setAddTelephoneNumber(Boolean.TRUE);
        conf.setMaskTelephoneNumber(Integer.valueOf(4));
        WorkflProtConfService service = new WorkflProtConfService(ctx, null);
        service.insert(conf, conn);

        // The config is read back by organisation id 1, the org set on it before insert.
        WorkflProtConf stored = service.findProtConf(1L, conn);
        assertEquals(Boolean.TRUE, stored.getAddTelephoneNumber());
        assertEquals(4, stored.getMaskTelephoneNumber());
    }

    @Test
    void aStatusTransitionStoresTheStatusAndItsCategoryAsState() throws Exception {
        Long id = StartedServer.sql(conn, "INSERT INTO secpki.workflportfolio(name, orgid, createdby, portfoliostate, workflpfstatusid)"
                + " VALUES (?, ?, ?, ?, ?) RETURNING workflportfolioid", "Transit", 1, 1, 1, 1);
        // Only the id is set, so the new status and state must be written from the task alone; the
        // row starts at status 1 and state 1, so both changes show.
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setId(id);
        // 10 = STEP_SIGNED, of the category 2 = STARTED
        ctx.getPortfolioService().transitionPortfolio(portfolio, null, WorkflowTask.create(10));

        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflportfolio WHERE workflportfolioid = ?"
                + " AND workflpfstatusid = ? AND portfoliostate = ?", id, 10, 2));
    }

    @Test
    void deletingAWorkflowRemovesItsPermalinkColumns() throws Exception {
        welroren.workflow.bo.PermalinkConf permalink = new welroren.workflow.bo.PermalinkConf();
        permalink.setPermalink("Orders");
        new PermalinkConfService(ctx, null).insert(permalink, conn);
        // insert sets the generated id on the permalink object, which is why getId can be read
        // right after it.
        long conf = permalink.getId();
        StartedServer.sql(conn, "INSERT INTO secpki.permalinkconfitem(permalinkconfid, columnname) VALUES (?, ?)", conf, "Name");
        long workflow = StartedServer.insert(conn, "INSERT INTO secpki.workflow(orgid, shortname, active, permalinkconfid) VALUES (?, ?, ?, ?)", 1, "Ordered", 1, conf);
        new WorkflowService(ctx, null).deleteWorkflow(workflow, false, conn);
        // Both counts are summed in one query, so 0 means the workflow row and every item of its
        // permalink config are gone.
        assertEquals(0, StartedServer.sql(conn, "SELECT (SELECT count(*) FROM secpki.workflow WHERE workflowid = ?)"
                + " + (SELECT count(*) FROM secpki.permalinkconfitem WHERE permalinkconfid = ?)", workflow, conf));
    }
}
