/*
 * Starts the application server from a copy of the shipped settings written into a temporary
 * directory, and checks what is running afterwards. The first test sets every port key except the
 * web server's to -1, so start returns a single thread, and then probes an unknown REST path over
 * HTTP. The second test seeds secsignid rows through a RequestContext connection and commits them
 * before start. It then polls until the clean-up thread has removed the old test account or 30
 * seconds have passed.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the application server with the shipped settings, against the PostgreSQL server of
 * this machine, on a free port.
 */
class SecAppServerStartTest {

    @Test
    void startsWebServerThatAnswersUnknownRestPathWithItsError(@TempDir Path dir) throws Exception {
        int port = StartedServer.freePort();
        Properties settings = new Properties();
        // The relative path resolves against the working directory, so the test has to run from
        // the directory that holds conf/.
        try (java.io.FileReader in = new java.io.FileReader("conf/secappserver.properties")) {
            settings.load(in);
        }
        settings.setProperty("secwebserver.port", Integer.toString(port));
        // the web server alone: the OCSP responder, the SecPKI socket server and the SMTP servers have tests of their own
        settings.setProperty("secappserver.ocspresponder.port", "-1");
        settings.setProperty("secappserver.plain.port", "-1");
        settings.setProperty("secappserver.smtp.port", "-1");
        settings.setProperty("secappserver.smtp.inbox.port", "-1");
        settings.setProperty("secwebserver.tls.port", "-1");
        settings.setProperty("secsignidserver.port", "-1");
        // Stored as an absolute path, so the value keeps pointing at conf/sql/postgresql even
        // though the settings file itself now lives in the temporary directory.
        settings.setProperty("secpkidb.initscriptdir", new File("conf/sql/postgresql").getAbsolutePath());
        File file = dir.resolve("secappserver.properties").toFile();
        try (Writer out = new FileWriter(file)) {
            settings.store(out, null);
        }

        // start returns the server threads it launched; with every other port at -1, only the web
        // server's thread is expected.
        List<Thread> servers = SecAppServerStart.start(file.getPath());
        assertEquals(1, servers.size());
        assertTrue(servers.get(0) instanceof WebServer);
        // The shipped settings name a database, so the context must have connected rather than
        // running without one.
        assertFalse(RequestContext.getInstance().isNoDatabase());

        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/v1/NoSuchResource").openConnection();
        // Redirects are not followed, so getResponseCode sees the 3xx status and the Location
        // header stays readable.
        con.setInstanceFollowRedirects(false);
        int status = con.getResponseCode();
        // Without a session the code's answer to an unknown REST class is its login redirect.
        assertTrue(status >= 300 && status < 400, "status " + status);
        assertTrue(con.getHeaderField("Location").contains("login"), con.getHeaderField("Location"));
    }

    @Test
    void startsTheCleanUpsThatRemoveTheTestAccountsOlderThanTwelveHours() throws Exception {
        Properties settings = StartedServer.settings("startcleanups");
        RequestContext ctx = StartedServer.open(settings);
        Connection con = ctx.openConnection();
        try {
            StartedServer.insertAdmin(con, "SysAdmin", 4, false, null);
            // The three accounts cover the cases: oldtest is a test account and 13 hours old,
            // newtest is a test account but fresh, and oldreal is old but not a test account. Only
            // oldtest meets both conditions of the clean-up.
            for (String name : new String[] { "oldtest", "newtest", "oldreal" }) {
                StartedServer.insertSecSignId(name, con);
            }
            StartedServer.sql(con, "UPDATE secpki.secsignid SET istestaccount = ? WHERE username IN (?, ?)", 1, "oldtest", "newtest");
            StartedServer.sql(con, "UPDATE secpki.secsignid SET datecreated = now() - interval '13 hours' WHERE username IN (?, ?)", "oldtest", "oldreal");
            // Committed before start, so the rows are visible outside this connection when the
            // clean-up runs.
            ctx.commit(con);
        } finally {
            ctx.releaseConnection(con);
        }

        SecAppServerStart.start(StartedServer.store(settings));
        // Polls every 200 ms for up to 30 s because the clean-up runs on its own thread after
        // start has returned. If the deadline passes, the assertions below still decide the
        // result.
        long until = System.currentTimeMillis() + 30_000;
        while (StartedServer.sql("SELECT count(*) FROM secpki.secsignid WHERE username = ?", "oldtest") > 0 && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(2, StartedServer.sql("SELECT count(*) FROM secpki.secsignid WHERE username IN (?, ?)", "newtest", "oldreal"));
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.secsignid WHERE username = ?", "oldtest"));
        // Thread names are the only handle on the maintenance jobs here, and each job is
        // recognised by a name prefix.
        List<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).toList();
        assertTrue(threads.stream().anyMatch(name -> name.startsWith("AccessTokenCleanup")), threads.toString());
        // the licence has no FIDO: no FIDO maintenance
        assertFalse(threads.stream().anyMatch(name -> name.startsWith("FIDOCredentials")), threads.toString());
    }
}
