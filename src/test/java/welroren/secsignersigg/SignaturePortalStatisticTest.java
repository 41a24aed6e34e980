package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The signature portal's statistic (rest/signatureportal/v1/SPStatistic) for a user with its right,
 * behind the portal's licence check: the templates and the portfolios of the org by status.
 */
class SignaturePortalStatisticTest {

    @Test
    void statisticCountsTheTemplatesAndPortfoliosOfTheOrg() throws Exception {
        RequestContext ctx = StartedServer.start();
        Connection con = ctx.openConnection();
        try {
            long org = StartedServer.insert(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "statistic", "Statistic org");
            long person = StartedServer.insert(con, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", "Manager", "Mia");
            long user = StartedServer.insert(con, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", org, 1, person);
            long group = StartedServer.insert(con, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", org, "Managers");
            StartedServer.sql(con, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", group, user);
            StartedServer.grantRights(con, group, "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic");
            StartedServer.sql(con, "INSERT INTO secpki.workflow(orgid, shortname, active, istemplate) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                    org, "Contract", 1, 1, org, "Started", 1, 0);
            // one portfolio not started, two finished
            StartedServer.sql(con, "INSERT INTO secpki.workflportfolio(orgid, workflpfstatusid, portfoliostate, datecreated) VALUES (?, ?, ?, now()), (?, ?, ?, now()), (?, ?, ?, now())",
                    org, 1, 1, org, 3, 1, org, 11, 1);
            ServerSession manager = new SecSignIdSession(user, ctx, con, org);
            manager.login(con);
            ctx.commit(con);

            HttpRequest request = new HttpRequest(new ByteArrayInputStream(
                    "GET /rest/signatureportal/v1/SPStatistic HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.UTF_8)));
            SignaturePortalStatistic statistic = (SignaturePortalStatistic) Class.forName(
                    RestRequestResolver.findRequestClassName("rest/signatureportal/v1/SPStatistic")).getDeclaredConstructor().newInstance();
            // the web server that the started server runs
            WebServer server = (WebServer) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof WebServer).findFirst().get();
            WebConnection web = new WebConnection(server, new Socket());
            web.setUserId(manager.getUserId());
            statistic.init(web, request, new RequestTarget(request), org, manager);
            statistic.doGet(ctx, con);
            Map<String, Object> result = statistic.result;
            assertEquals(1L, ((Number) result.get("numberoftemplates")).longValue());
            assertEquals(3L, result.get("numOfAllPortfolios"));
            assertEquals(1L, result.get("numOfNotStartedPortfolios"));
            assertEquals(2L, result.get("numOfFinishedPortfolios"));
        } finally {
            ctx.releaseConnection(con);
        }
    }
}
