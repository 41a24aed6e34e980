package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.MailAdminConfig;

/**
 * The SMTP servers that the start opens with the shipped settings: the signing server forwards a
 * mail that no condition asks to sign to the configured relay, the inbox server stores a mail for
 * a recipient with an inbox.
 */
class SmtpServersTest {

    private static RequestContext ctx;

    @BeforeAll
    static void orgWithInbox() throws Exception {
        // All tests share the one started server and its settings.
        ctx = StartedServer.start();
        StartedServer.sql("INSERT INTO secpki.Org (shortName, name) VALUES (?, ?)", "mail", "Mail test");
        // Bob has an inbox and Carol has none until her test adds one, so the recipients take
        // different paths.
        StartedServer.sql("INSERT INTO secpki.EmailInbox (emailAddress) VALUES (?)", "bob@example.org");
        // as at the next start: the settings file's mail settings are stored for the new organisation and loaded
        MailConfigService.loadStoredSettings(ctx);
    }

    /** Runs an SMTP dialog and returns the server's answers, one line each. */
    private static String dialog(int port, String... commands) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A silent server fails the test after 20 seconds instead of hanging it.
            socket.setSoTimeout(20000);
            // ISO-8859-1 maps each byte to one char both ways, so no byte of the dialog is
            // altered.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            // The server speaks first, so its greeting is read before any command is sent.
            StringBuilder answers = new StringBuilder(in.readLine()).append('\n');
            for (String command : commands) {
                out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String line;
                // Reads a multiline reply until the first line whose fourth char is not '-'. For
                // example, "250-SIZE" is followed by "250 OK".
                do {
                    line = in.readLine();
                    answers.append(line).append('\n');
                } while (line.length() > 3 && line.charAt(3) == '-');
            }
            return answers.toString();
        }
    }

    /**
     * The whole DATA section is one command. After its final "." line, dialog appends the CRLF
     * that ends the data.
     */
    private static final String[] MAIL = { "HELO client", "MAIL FROM:<alice@example.org>", "RCPT TO:<bob@example.org>", "DATA",
            "From: alice@example.org\r\nTo: bob@example.org\r\nSubject: hello\r\n\r\nHello Bob\r\n.", "QUIT" };

    @Test
    void aMailToTheInboxPortIsStoredInTheRecipientsInbox() throws Exception {
        String answers = dialog(ctx.getSettings().getInboxPort(), MAIL);
        // The reply to the end of the data must be followed directly by QUIT's 221.
        assertTrue(answers.contains("250 OK\n221"), answers);
        Connection con = ctx.openConnection();
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT e.Subject, r.Recipient FROM secpki.Email e JOIN secpki.EmailRecipient r"
                        + " ON r.EmailId = e.EmailId JOIN secpki.EmailInbox i ON i.EmailInboxId = e.EmailInboxId")) {
            assertTrue(rs.next());
            assertEquals("hello", rs.getString(1));
            assertEquals("bob@example.org", rs.getString(2));
        } finally {
            ctx.releaseConnection(con);
        }
    }

    @Test
    void aRecipientWithoutInboxIsSkippedForTheLaterOnes() throws Exception {
        // Everything inserted here is rolled back after the test.
        StartedServer.rolledBack((context, con) -> {
            long carol = StartedServer.insert(con, "INSERT INTO secpki.EmailInbox (emailAddress) VALUES (?)", "carol@example.org");
            SmtpSignMailHandler handler = new SmtpSignMailHandler(context, null);
            handler.setMode(3);
            String mail = "From: alice@example.org\r\nTo: dave@example.org, carol@example.org\r\nSubject: two\r\n\r\nHello\r\n";
            // Dave has no inbox and comes first. Carol's copy must still be stored, so a missing
            // inbox does not stop the recipients after it.
            handler.send("alice@example.org", null, new String[] { "dave@example.org", "carol@example.org" },
                    mail.getBytes(StandardCharsets.ISO_8859_1), con);
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.Email WHERE EmailInboxId = ?", carol));
        });
    }

    @Test
    void aMailToTheSigningPortIsForwardedToTheRelay() throws Exception {
        StringBuilder relayed = new StringBuilder();
        // The stub relay must be bound before the dialog starts, or the forwarded mail finds no
        // listener.
        try (ServerSocket relay = new ServerSocket(ctx.getSettings().getSmtpSendToPort())) {
            Thread relayThread = new Thread(() -> {
                try (Socket s = relay.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    OutputStream out = s.getOutputStream();
                    out.write("220 relay\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    boolean data = false;
                    for (String line; (line = in.readLine()) != null;) {
                        relayed.append(line).append('\n');
                        // Data lines get no reply until the lone "." line, which gets "250
                        // queued". DATA gets 354, QUIT gets 221 and every other command gets 250.
                        String reply = data ? (".".equals(line) ? "250 queued" : null)
                                : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                        data = data ? !".".equals(line) : line.startsWith("DATA");
                        if (reply != null) {
                            out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        }
                    }
                } catch (Exception e) {
                    // A failure in the relay thread shows up in the assertion messages below.
                    relayed.append(e);
                }
            });
            relayThread.start();
            String answers = dialog(ctx.getSettings().getSmtpPort(), MAIL);
            assertTrue(answers.contains("250 OK\n221"), answers);
            // The join ensures the relay thread has finished writing to relayed before it is read.
            relayThread.join(20000);
        }
        // The forwarder writes a space after "RCPT TO:", unlike the test client.
        assertTrue(relayed.toString().contains("RCPT TO: <bob@example.org>"), relayed.toString());
        assertTrue(relayed.toString().contains("Hello Bob"), relayed.toString());
    }

    @Test
    void aChangedPlainTextSettingOfTheFileIsStored() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            long org = StartedServer.sql(con, "SELECT OrgId FROM secpki.Org WHERE shortName = ?", "mail");
            MailAdminConfigManager dao = new MailAdminConfigManager(context, null);
            MailAdminConfig file = dao.buildFromProperties(org);
            // Boolean.TRUE.equals treats null as false, so a null flag becomes true and the value
            // always changes.
            file.setPrvPlaintextProp(!Boolean.TRUE.equals(file.getPrvPlaintextProp()));
            dao.updateFromProperties(dao.findByOrgId(org, con), file, con);
            assertEquals(file.getPrvPlaintextProp(), dao.findByOrgId(org, con).getPrvPlaintextProp());
        });
    }

    @Test
    void aRecipientWithoutDomainGetsTheServersAnswer() throws Exception {
        String answers = dialog(ctx.getSettings().getInboxPort(), "HELO client", "MAIL FROM:<alice@example.org>", "RCPT TO:<bob>");
        assertTrue(answers.contains("553 Recipient must contain an '@'."), answers);
        // A bare MAIL is answered with 553, and the dialog goes on, so the next MAIL FROM is still
        // answered.
        answers = dialog(ctx.getSettings().getInboxPort(), "HELO client", "MAIL", "MAIL FROM:<alice@example.org>", "RCPT");
        assertTrue(answers.contains("553 MAIL arguments") && answers.contains("553 RCPT arguments"), answers);
    }
}
