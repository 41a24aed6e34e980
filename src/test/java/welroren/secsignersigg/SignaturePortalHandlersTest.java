/*
 * Each test builds a request object with handler() or upload() from PortalDatabaseTest, which take
 * an HTTP method, a path with its query and, for upload(), a file part. The test then calls that
 * object's doGet, doPost or doDelete with the shared context and connection. Results are read from
 * the request's result map or from the tables through StartedServer.sql. Thrown RestException,
 * ServiceException and SecResultException values are checked for their HTTP status and message.
 * The portfolio, user and template ids that the paths use come from the base class.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The signature portal's REST handlers for portfolio managers, workflow collections and sealing, as
 * the resolver finds them for their URL, run for a user against the shipped tables in a database of
 * their own. The
 * portal's licence check, which process() makes before every method, refuses them on this server;
 * the tests begin behind it and call the handler's method.
 */
class SignaturePortalHandlersTest extends PortalDatabaseTest {

    @BeforeAll
    static void openDatabaseWithUserAndPortfolio() throws Exception {
        // Passes the database name and, after it, the handler method names that open() takes for
        // these tests.
        open("portalhandlerstest", "SPWorkflow.getWorkflowList", "SPWorkflow.getUnstartedWorkflowList", "SPWorkflowSigPos.getResult",
                "SPWorkflowContext.createSignaturePortalWorkflowContext");
    }

    /**
     * Counts the manager rows linking the base class's portfolio and user; these tests expect
     * either 0 or 1.
     */
    private static long managers() throws Exception {
        return StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflpfmanager WHERE portfolioid = ? AND useridid = ?", portfolioId, userId);
    }

    @Test
    void aUserIsAddedAsPortfolioManagerAndRemovedByThePathOfThePortfolioAndUser() throws Exception {
        // Query parameters name the portfolio, the user name and user_type=user; one manager row
        // results.
        handler("POST", "rest/signatureportal/v1/PortfolioManager?portfolioid=" + portfolioId + "&name=mia.manager&user_type=user")
                .doPost(ctx, conn);
        assertEquals(1, managers());
        // a second assignment of the same manager is refused
        assertThrows(ServiceException.class, () -> handler("POST", "rest/signatureportal/v1/PortfolioManager?portfolioid="
                + portfolioId + "&name=mia.manager&user_type=user").doPost(ctx, conn));

        // The delete path names the portfolio and the user id as path segments; without the
        // UserIdId segment, as in the next call, the handler answers 400.
        handler("DELETE", "rest/signatureportal/v1/PortfolioManager/Portfolio/" + portfolioId + "/UserIdId/" + userId).doDelete(ctx, conn);
        assertEquals(0, managers());
        RestException unknown = assertThrows(RestException.class,
                () -> handler("DELETE", "rest/signatureportal/v1/PortfolioManager/Portfolio/" + portfolioId).doDelete(ctx, conn));
        assertEquals(400, unknown.getHttpStatus());
    }

    @Test
    void aNewWorkflowContextStoresEachPermissionFlagFromItsOwnParameter() throws Exception {
        // Only allowuser is sent, and allowedwrkflaction is stored as 0, so a flag that is not
        // sent is not copied from another one.
        handler("POST", "rest/signatureportal/v1/SPWorkflowContext?contextname=Sales&allowuser=true").doPost(ctx, conn);
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.workflowcontext WHERE shortname = 'Sales'"
                + " AND allowuser = 1 AND allowedwrkflaction = 0"));
    }

    @Test
    void workflowCollectionsOfTheUserAreListedAndAnUnknownOneIsNotFound() throws Exception {
        // The user has no workflow collections, so the list is empty, and a token after the path
        // finds nothing and gives 404.
        RestRequest list = handler("GET", "rest/signatureportal/v1/WorkflowCollectionSigner");
        list.doGet(ctx, conn);
        assertTrue(list.result.isEmpty(), list.result.toString());
        RestException unknown = assertThrows(RestException.class,
                () -> handler("GET", "rest/signatureportal/v1/WorkflowCollectionSigner/nosuchtoken").doGet(ctx, conn));
        assertEquals(404, unknown.getHttpStatus());
    }

    @Test
    void sealingNeedsASealConfigOfTheOrg() throws Exception {
        // An unknown seal configuration name gives 404, with a message that names it and does not
        // mention a sign config.
        SecResultException missing = assertThrows(SecResultException.class,
                () -> handler("POST", "rest/signatureportal/v1/SealSignOperation/Seal?Seal=true&sealconfigname=nosuchseal").doPost(ctx, conn));
        assertEquals(404, missing.getHttpStatus(), missing.getMessage());
        assertTrue(missing.getMessage().contains("nosuchseal"), missing.getMessage());
        assertFalse(missing.getMessage().contains("sign config"), missing.getMessage());
    }

    @Test
    void theTemplatesOfTheOrgAreListedAndThoseWithPortfoliosInAStatus() throws Exception {
        // The unfiltered list has two entries, keyed by their ids as strings; portfoliostatus=1
        // narrows it to the template, whose entry reports workflpfstatusid 1.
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
        // a quote in a name escaped with a backslash, as CsvWriter writes it
        String csv = "E-Mail;Vorname;Nachname\r\nann.lee@example.com;Ann;Lee\r\nbob.ray@example.com;\"Robert \\\"Bob\\\"\";Ray\r\n";
        // The semicolon-separated file quotes the second first name and escapes the quotes inside
        // it with backslashes, so the row must still split into three fields for both addresses to
        // come back, in file order, under the E-Mail header. The resolver maps the upload to
        // BulkSignAction, and the same path with no file gives 422.
        RestRequest bulk = upload("rest/signatureportal/v1/Bulk/CSVImport", "csv_file", "signers.csv", csv.getBytes(StandardCharsets.UTF_8));
        assertEquals(BulkSignAction.class, bulk.getClass());
        bulk.doPost(ctx, conn);
        Map<?, ?> signers = (Map<?, ?>) bulk.result.get("bulkSignSignerCSVValuesMap");
        assertEquals(List.of("ann.lee@example.com", "bob.ray@example.com"), List.of((Object[]) signers.get("E-Mail")), signers.toString());

        SecResultException missing = assertThrows(SecResultException.class,
                () -> handler("POST", "rest/signatureportal/v1/Bulk/CSVImport").doPost(ctx, conn));
        assertEquals(422, missing.getHttpStatus(), missing.getMessage());
    }

    @Test
    void theSignaturePositionOfAKeywordIsFoundOnTheUploadedDocument() throws Exception {
        // The PDF carries the word "Signature"; with pageMode=first, exactly one position is found
        // for that keyword.
        RestRequest positions = upload("rest/signatureportal/v1/SPWorkflowSigPos?keyword=Signature&pageMode=first",
                "document", "contract.pdf", SoftKeySigningTest.pdf("Signature"));
        assertEquals(SigPosTemplateService.class, positions.getClass());
        positions.doPost(ctx, conn);
        List<?> found = (List<?>) positions.result.get("positions");
        assertEquals(1, found.size(), positions.result.toString());
    }

    @Test
    void thePermalinkPageChecksTheMailOneTimePasswordOfTheSigner() throws Exception {
        // The local SecSign ID manager is registered before the page runs; for an address with no
        // OTP, the page answers valid false and exists false.
        ctx.setService(new LocalSecSignIdManager(ctx));
        RestRequest page = handler("POST", "rest/signatureportal/v1/ui/PermalinkPage/VerifyOtp?emailaddress=ann.lee@example.com&otp=123456");
        assertEquals(PermalinkPage.class, page.getClass());
        page.doPost(ctx, conn);
        assertEquals(Boolean.FALSE, page.result.get("valid"), page.result.toString());
        assertEquals(Boolean.FALSE, page.result.get("exists"), page.result.toString());
    }
}
