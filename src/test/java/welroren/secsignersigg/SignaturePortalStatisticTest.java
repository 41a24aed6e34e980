/*
 * Creates, inside a rolled-back run, a user whose org has one template, one other workflow and
 * three portfolios, and logs that user in before committing. The test finds the running WebServer
 * among the live threads and builds the statistic handler for the SPStatistic path. It then calls
 * doGet and reads the counts from the result map.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The signature portal's statistic (rest/signatureportal/v1/SPStatistic) for a user with its right,
 * behind the portal's licence check: the templates and the portfolios of the org by status.
 */
class SignaturePortalStatisticTest {

    @Test
    void statisticCountsTheTemplatesAndPortfoliosOfTheOrg() throws Exception {
        StartedServer.rolledBack((ctx, con) -> {
            // The returned array holds the org id first and the user id second; the user id is the
            // one the session is built for.
            long[] ids = StartedServer.insertUser(con, "statistic", "Statistic org", "Manager", "Mia", "Managers",
                    "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic");
            long org = ids[0];
            // Only "Contract" has istemplate 1, which gives a template count of 1; "Started" is
            // left out of that count.
            StartedServer.sql(con, "INSERT INTO secpki.workflow(orgid, shortname, active, istemplate) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                    org, "Contract", 1, 1, org, "Started", 1, 0);
            // one portfolio not started, two finished
            StartedServer.sql(con, "INSERT INTO secpki.workflportfolio(orgid, workflpfstatusid, portfoliostate, datecreated) VALUES (?, ?, ?, now()), (?, ?, ?, now()), (?, ?, ?, now())",
                    org, 1, 1, org, 3, 1, org, 11, 1);
            ServerSession manager = new SecSignIdSession(ids[1], ctx, con, org);
            manager.login(con);
            ctx.commit(con);

            // the web server that the started server runs
            WebServer server = (WebServer) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof WebServer).findFirst().get();
            // The thread search throws NoSuchElementException from get() if no WebServer thread is
            // running.
            SignaturePortalStatistic statistic = (SignaturePortalStatistic) StartedServer.handler(server,
                    StartedServer.message("GET", "rest/signatureportal/v1/SPStatistic", null, null), org, manager);
            statistic.doGet(ctx, con);
            Map<String, Object> result = statistic.result;
            // The template count is read as a Number and converted, while the portfolio counts are
            // compared as Long. Status 1 is counted as not started, and statuses 3 and 11 are
            // counted as finished, which gives 1, 2 and 3 in all.
            assertEquals(1L, ((Number) result.get("numberoftemplates")).longValue());
            assertEquals(3L, result.get("numOfAllPortfolios"));
            assertEquals(1L, result.get("numOfNotStartedPortfolios"));
            assertEquals(2L, result.get("numOfFinishedPortfolios"));
        });
    }
}
