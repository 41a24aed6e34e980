/*
 * Exercises the SecPKI API's e-mail requests against a started server whose tables are filled by
 * SQL. One test queues a signed and an unsigned mail, then lists, counts, resets and deletes them,
 * including their recipient and part rows. Another test checks that setting the sign users of
 * senders replaces the stored list. The last test resets a changed template over the REST port
 * with Basic authentication and expects the shipped resource text back, both in the answer and in
 * the database.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.EmailSignUserId;

/**
 * The e-mail requests of the SecPKI API behind the access check: the queue of the SMTP signing
 * server and the users that sign the e-mails of a sender; and the built-in e-mail templates that a
 * template of the dashboard is reset to.
 */
class EmailSecAppServerTest {

    /**
     * Starts the server before each statement, so this helper can be the first call of any test.
     */
    private static long sql(String sql, Object... values) throws Exception {
        StartedServer.start();
        return StartedServer.sql(sql, values);
    }

    /**
     * Takes the highest email id as the new mail's id, then adds one recipient and one part under
     * it.
     */
    private static long queue(String subject, int signed, int failures) throws Exception {
        sql("INSERT INTO secpki.email(rootbodypart, header, mailfrom, subject, signed, datecreated, failurecount) VALUES (?, ?, ?, ?, ?, now(), ?)",
                "body", "hdr", "a@example.org", subject, signed, failures);
        long id = sql("SELECT max(emailid) FROM secpki.email");
        sql("INSERT INTO secpki.emailrecipient(emailid, recipient) VALUES (?, ?)", id, "b@example.org");
        sql("INSERT INTO secpki.emailpart(emailid, tobesigned, tbsfilename) VALUES (?, ?, ?)", id, "body", "signature");
        return id;
    }

    @Test
    void queueIsListedCountedResetAndDeleted() throws Exception {
        // the unsigned mail has used up its tries, so that the queue's signer leaves it alone until the reset
        long unsigned = queue("unsigned", 0, 11);
        // The signed mail keeps three failures, so the reset below has a counter to clear.
        queue("signed", 1, 3);

        EmailArrayResponse emails = (EmailArrayResponse) SecPkiApiRequestsTest.execute(new EmailsRequest(), null);
        assertEquals(0, emails.getStatusCode(), emails.getStatusMsg());
        // Exactly two rows must be listed: the signed mail and the unsigned one.
        assertEquals(2, emails.getEmails().length);

        LongPairResponse counts = (LongPairResponse) SecPkiApiRequestsTest.execute(new UnsignedEmailCountRequest(), null);
        // Both numbers of the pair are 1, with one unsigned mail that has used up its tries.
        assertEquals(1, counts.getStart());
        assertEquals(1, counts.getEnd());

        ErrorResponse reset = (ErrorResponse) SecPkiApiRequestsTest.execute(new ResetAllEmailFailureCountersRequest(), null);
        assertEquals(0, reset.getStatusCode(), reset.getStatusMsg());
        // (the signer may try the unsigned mail again at once)
        assertEquals(0, sql("SELECT count(*) FROM secpki.email WHERE signed = ? AND failurecount <> ?", 1, 0));

        DeleteEmailsRequest delete = new DeleteEmailsRequest();
        delete.setEmailIds(new long[] { unsigned });
        ValueResponse deleted = (ValueResponse) SecPkiApiRequestsTest.execute(delete, null);
        // The response value is the number of mails deleted; recipient and part rows must go with
        // the mail, and the signed mail stays.
        assertEquals(1, deleted.getValue());
        assertEquals(0, sql("SELECT count(*) FROM secpki.emailrecipient WHERE emailid = ?", unsigned)
                + sql("SELECT count(*) FROM secpki.emailpart WHERE emailid = ?", unsigned));
        assertEquals(1, sql("SELECT count(*) FROM secpki.email"));
    }

    @Test
    void signUsersOfTheSendersAreReplaced() throws Exception {
        // A row for another address exists beforehand; after the set only the new row is listed,
        // so the request replaces the list rather than adding to it.
        sql("INSERT INTO secpki.emailsignuserid(fromaddress, signuseridid) VALUES (?, ?)", "old@example.org", 1);
        EmailSignUserId signer = new EmailSignUserId();
        signer.setFromAddress("new@example.org");
        signer.setSignUserIdId(7L);
        SetEmailSignUserIdsRequest set = new SetEmailSignUserIdsRequest();
        set.setEmailSignUserIds(List.of(signer));
        ReceiptResponse2 saved = (ReceiptResponse2) SecPkiApiRequestsTest.execute(set, null);
        assertEquals(0, saved.getStatusCode(), saved.getStatusMsg());

        EmailSignUserIdListResponse list = (EmailSignUserIdListResponse) SecPkiApiRequestsTest.execute(new SignUserIdsRequest(), null);
        assertEquals(1, list.getUserIds().size());
        assertEquals("new@example.org", list.getUserIds().get(0).getFromAddress());
        assertEquals(7L, list.getUserIds().get(0).getSignUserIdId());
    }

    @Test
    void templateResetAsTheFirstEmailRequestAfterTheStartTakesTheShippedText() throws Exception {
        // the administrator with the right, the organisation's default group of the SecSign ID mails and in it a changed
        // sign-up invitation, written by SQL as the licensed path writes them
        RequestContext ctx = StartedServer.start();
        // The English language id is the one whose shipped file is compared at the end.
        int english = LanguageDao.getLanguageId("en");
        long pattern;
        Connection conn = ctx.openConnection();
        try {
            // This PIN is also the Basic password of the REST call below.
            StartedServer.insertPinAdmin(conn, "73194682");
            StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate");
            long group = StartedServer.sql(conn, "INSERT INTO secpki.emailgroup(orgid, emailgrouptypeid, defaultemailgroup) VALUES (?, ?, ?)"
                    + " RETURNING emailgroupid", 1, 2, 1);
            // Type 15 matches the shipped resource 15_signup_invitation_en read at the end.
            pattern = StartedServer.sql(conn, "INSERT INTO secpki.emailpattern(orgid, emailpttrntypeid, emailgroupid, languageid, subject, emailbody)"
                    + " VALUES (?, ?, ?, ?, ?, ?) RETURNING emailpatternid", 1, 15, group, english, "Mine", "My body".getBytes(StandardCharsets.UTF_8));
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(StartedServer.trustAll().getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        HttpURLConnection reset = (HttpURLConnection) new URL("https://127.0.0.1:" + ctx.getSettings().getSecSignIdPort() + "/rest/v1/EMailPattern/"
                + pattern + "?reset=1").openConnection();
        reset.setRequestMethod("POST");
        reset.setRequestProperty("Accept", "application/json");
        reset.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:73194682".getBytes(StandardCharsets.UTF_8)));
        reset.setDoOutput(true);
        // Opening and closing the output stream sends the POST with an empty body.
        reset.getOutputStream().close();
        int status = reset.getResponseCode();
        // At 400 and above getInputStream throws, so the error stream is read instead and its text
        // shows in the failed assertion.
        try (InputStream in = status < 400 ? reset.getInputStream() : reset.getErrorStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(200, status, answer);
            assertTrue(answer.contains("\"subject\":\"Signup invitation\""), answer);
        }
        String shipped;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("emailpattern/pattern/15_signup_invitation_en")) {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The shipped body is the text after the "=body" line, trimmed; the database row must now
        // hold it and the shipped subject.
        assertEquals(1, sql("SELECT count(*) FROM secpki.emailpattern WHERE emailpatternid = ? AND subject = ? AND emailbody = ?", pattern,
                "Signup invitation", shipped.substring(shipped.indexOf("=body\n") + 6).trim().getBytes(StandardCharsets.UTF_8)));
    }
}
