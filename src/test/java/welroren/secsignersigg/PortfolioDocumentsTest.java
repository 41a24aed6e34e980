/*
 * Drives the portfolio document handlers through whole lifecycles against the database of the base
 * class. Each test uploads a PDF as a multipart post, reads the new document ID from the result's
 * docids list, and then lists, downloads, exchanges, updates or deletes it through handlers built
 * for further paths. All tests share one database, user and portfolio, which the base class rolls
 * back only after the last test, so each test asserts only on the document it created itself.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The documents of a signature portal portfolio at rest/signatureportal/v1/SPWorkflowDocument: uploaded,
 * listed, downloaded, verified and deleted by a user of the portfolio, against the shipped tables in a
 * database of their own. The portal's licence check, which process() makes before every method, refuses
 * them on this server; the tests begin behind it and call the handler's method.
 */
class PortfolioDocumentsTest extends PortalDatabaseTest {

    /**
     * Grants the user's group one right per document operation called below; the base class puts
     * the signature portal's package name in front of each.
     */
    @BeforeAll
    static void openDatabaseWithUserAndPortfolio() throws Exception {
        open("portfoliodocumentstest", "SPWorkflowDocument.createWorkflowPortfolioDocument",
                "SPWorkflowDocument.getWorkflowPortfolioDocumentList", "SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "SPWorkflowDocument.deleteWorkflowPortfolioDocument", "SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
                "SPWorkflowDocument.updateWorkflowPortfolioDocument");
    }

    @Test
    void aDocumentIsUploadedToThePortfolioListedDownloadedAndDeleted() throws Exception {
        byte[] pdf = SoftKeySigningTest.pdf("Contract");
        RestRequest create = upload("rest/signatureportal/v1/SPWorkflowDocument?portfolioid=" + portfolioId, "document", "contract.pdf", pdf);
        assertEquals(PortfolioDocumentResource.class, create.getClass());
        create.doPost(ctx, conn);
        List<?> ids = (List<?>) create.result.get("docids");
        // The result map is the failure message, so a failing assertion shows what the handler
        // returned.
        assertEquals(1, ids.size(), create.result.toString());
        String id = ids.get(0).toString();

        // The list result is keyed by document ID as a string, which is why the ID was turned into
        // a string above.
        RestRequest list = handler("GET", "rest/signatureportal/v1/SPWorkflowDocument/Portfolio/" + portfolioId);
        list.doGet(ctx, conn);
        assertTrue(list.result.containsKey(id), list.result.toString());

        RestRequest download = handler("GET", "rest/signatureportal/v1/SPWorkflowDocument/" + id + "/Download");
        download.doGet(ctx, conn);
        // Only the length is compared here; the exchange test compares the bytes themselves.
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
        // The download below confirms the exchange; this count is 0 even though the content was
        // swapped.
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
        // The new index comes only from the query string; this post carries no body.
        RestRequest update = handler("POST", "rest/signatureportal/v1/SPWorkflowDocument/" + id + "?workflowdocindex=7");
        update.doPost(ctx, conn);
        assertEquals(7, update.result.get("workflowdocindex"), update.result.toString());
        // Reads the column straight from the table, showing that the value was written and not
        // only echoed in the result.
        assertEquals(7, StartedServer.sql(conn, "SELECT workflowdocindex FROM secpki.workfldocument WHERE workfldocumentid = ?", id));
    }

    @Test
    void aVerificationOnlyWithoutAnUploadedDocumentIsRefused() throws Exception {
        // With verifyonly set and no uploaded part, the handler throws instead of returning a
        // result, and status 400 marks it as a bad request.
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
        // No upload makes a revision, so the row is inserted directly and its ID is taken from
        // RETURNING; the portfolio ID is bound as a string here.
        long revisionId = StartedServer.sql(conn, "INSERT INTO secpki.workflrevsndoc(workfldocumentid, portfolioid, documentname, externemailaddr, document)"
                + " VALUES (?, ?, ?, ?, ?) RETURNING workflrevsndocid", ((Number) documentId).longValue(), portfolioId.toString(), "offer.pdf", "offer.pdf", pdf);
        RestRequest revision = handler("GET", "rest/signatureportal/v1/RevisionDocumentHandler/" + revisionId + "?download=true");
        assertEquals(RevisionDocumentHandler.class, revision.getClass());
        revision.doGet(ctx, conn);
        assertArrayEquals(pdf, ((DocumentContent) revision.result.get("download")).getContent(), revision.result.toString());

        // The ID after the newest revision is taken as one that no row has; the error must name
        // the ID that was looked up.
        ServiceException unknown = assertThrows(ServiceException.class,
                () -> handler("GET", "rest/signatureportal/v1/RevisionDocumentHandler/" + (revisionId + 1)).doGet(ctx, conn));
        assertTrue(unknown.getMessage().contains("WorkflRevsnDocId=" + (revisionId + 1)), unknown.getMessage());
    }

    @Test
    void thePermalinkPageRendersTheFormOfItsTemplates() throws Exception {
        RestRequest page = handler("GET", "rest/signatureportal/v1/ui/PermalinkPage?SPPermalink=offer");
        // The page is rendered without running doGet, so the template ID is put into the result by
        // hand, and the form's script data must echo it with an empty subtask list.
        page.result.put("workflowid", templateId);
        String html = page.createHtml().toString();
        assertTrue(html.contains("<form id=\"permalinkform\""), html);
        assertTrue(html.contains("workflowid: \"" + templateId + "\", subtasks: []"), html);
    }
}
