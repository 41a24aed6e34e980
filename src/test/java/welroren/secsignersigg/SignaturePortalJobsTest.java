package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The signature portal's pages are reached at the links the server writes for them, a document
 * access query needs a filter, and the remote signature history export writes the configured
 * columns of each entry.
 */
class SignaturePortalJobsTest {

    /** An exported entry whose attribute names are mixed case, as the history view's are. */
    public static class Entry extends BusinessObject {
        private String userName;
        private Date dateCreated;

        /**
         * CsvWriter's column names are matched against these attribute names as written, mixed
         * case included.
         */
        @Override
        public String[] defAttributes() {
            return new String[] { "userName", "dateCreated" };
        }

        public String getUserName() { return userName; }
        public Date getDateCreated() { return dateCreated; }
    }

    @Test
    void linkedPagesResolveToTheirHandlers() throws Exception {
        // The trailing id segment takes no part in choosing the handler class.
        assertEquals(SignatureProcess.class.getName(),
                RestRequestResolver.findRequestClassName("rest/signatureportal/v1/ui/SignatureProcess/4711"));
        assertEquals(Dashboard.class.getName(),
                RestRequestResolver.findRequestClassName("rest/signatureportal/v1/ui/Dashboard/Signer"));
        assertEquals(FormEditor.class.getName(),
                RestRequestResolver.findRequestClassName("rest/signatureportal/v1/ui/FormEditor/3"));
    }

    @Test
    void documentAccessQueryWithoutPortfolioStepOrDeletedFilterIsRefused() throws Exception {
        // A bare query that has no portfolio, step or deleted filter.
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(
                "GET /rest/v1/PortfolioDocumentAccessResource HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.UTF_8)));
        PortfolioDocumentAccessResource resource = new PortfolioDocumentAccessResource();
        // A null context and connection suffice, because the refusal comes before either is used.
        resource.init(null, request, new RequestTarget(request), 1L, null);
        // The test begins behind the portal's licence check, which process() makes before every method.
        RestException e = assertThrows(RestException.class, () -> resource.doGet(null, null));
        assertEquals(400, e.getHttpStatus());
    }

    @Test
    void historyExportWritesTheConfiguredColumnsOfEachEntry() throws Exception {
        Entry entry = new Entry();
        entry.userName = "alice";
        // GregorianCalendar months count from 0, so 4 is May and the date is written as
        // 2024-05-01.
        entry.dateCreated = new GregorianCalendar(2024, 4, 1).getTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CsvWriter cw = new CsvWriter(out)) {
            // Columns are written in this order, not in the order defAttributes lists them.
            cw.setColumns("dateCreated", "userName");
            cw.setDatePattern("yyyy-MM-dd");
            cw.writeAll(List.of(entry));
        }
        // Every field is quoted, lines are separated by CRLF, and the last row has no line end.
        assertEquals("\"dateCreated\",\"userName\"\r\n\"2024-05-01\",\"alice\"", out.toString(StandardCharsets.UTF_8));
    }
}
