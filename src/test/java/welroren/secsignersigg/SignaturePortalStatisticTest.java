package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The signature portal's statistic (rest/signatureportal/v1/SPStatistic) for a user with its right,
 * behind the portal's licence check: the templates and the portfolios of the org by status.
 */
class SignaturePortalStatisticTest {

    private static long insert(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql + " RETURNING 1")) {
            rs.next();
        }
        try (ResultSet rs = st.executeQuery("SELECT lastval()")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void statisticCountsTheTemplatesAndPortfoliosOfTheOrg() throws Exception {
        RequestContext ctx = StartedServer.start();
        Connection con = ctx.openConnection();
        try (Statement st = con.createStatement()) {
            long org = insert(st, "INSERT INTO secpki.org(shortname, name) VALUES ('statistic', 'Statistic org')");
            long person = insert(st, "INSERT INTO secpki.person(lastname, firstname) VALUES ('Manager', 'Mia')");
            long user = insert(st, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (" + org + ", 1, " + person + ")");
            long group = insert(st, "INSERT INTO secpki.usergroup(orgid, name) VALUES (" + org + ", 'Managers')");
            st.execute("INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (" + group + ", " + user + ")");
            Long parent = null;
            for (String segment : "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic".split("\\.")) {
                parent = insert(st, "INSERT INTO secpki.dataprocess(shortname, parentid) VALUES ('" + segment + "', " + parent + ")");
            }
            st.execute("INSERT INTO secpki.processaccess(dataprocessid, usergroupid, includechildren) VALUES (" + parent + ", " + group + ", 1)");
            st.execute("INSERT INTO secpki.workflow(orgid, shortname, active, istemplate) VALUES (" + org + ", 'Contract', 1, 1), (" + org + ", 'Started', 1, 0)");
            // one portfolio not started, two finished
            st.execute("INSERT INTO secpki.workflportfolio(orgid, workflpfstatusid, portfoliostate, datecreated) VALUES (" + org + ", 1, 1, now()), ("
                    + org + ", 3, 1, now()), (" + org + ", 11, 1, now())");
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
