/*
 * Starts one server on its own settings and a fresh log directory, adds a PIN administrator with
 * the rights in RIGHTS, and then each test asks the ServerConfiguration resource over HTTPS
 * through call. call sends Basic credentials "admin:" plus PIN and returns the body of an error
 * answer as well as of a success, so tests can check refusals as text. All tests share that server
 * and its secpki.secpkiloglevel table. One test deletes every row of that table, so each test that
 * reads a stored level first writes one itself, and the assertions do not depend on test order.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server configuration and licence sections of the dashboard (rest/v1/ServerConfiguration),
 * asked by an administrator's PIN account over the SecSign ID server of a start in a database of
 * this run's own: the server information, the log levels stored for this server, the init script
 * and the licence section, which without a licence shows the licence's refusal.
 */
class ServerConfigurationResourceTest {

    /**
     * The administrator's password: insertPinAdmin stores it, and call sends it in the Basic
     * credentials.
     */
    private static final String PIN = "73194682";
    /**
     * Granted to group 1 by grantRights; each entry names a method of the Licence or
     * ServerConfiguration sections that the account may call.
     */
    private static final String[] RIGHTS = { "welroren.secsignid.rest.v1.Licence.getLicenceInfo",
            "welroren.secsignid.rest.v1.ServerConfiguration.getServerConfiguration",
            "welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
            "welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration",
            "welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile",
            "welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration" };

    /**
     * Base URL of the section, set once the port is known; call appends the query directly, so ""
     * asks the plain section and "?loglevel" the log levels.
     */
    private static String resource;

    @BeforeAll
    static void startServerWithAdministrator() throws Exception {
        // log.dir is set on these properties before store, because start receives what store
        // returns, and later changes would not reach the server.
        Properties settings = StartedServer.settings("serverconfigurationtest");
        // the log files, which the server information names
        settings.setProperty("log.dir", Files.createTempDirectory("serverconfigurationtest").toString());
        SecAppServerStart.start(StartedServer.store(settings));
        // Read from the same properties the server was started with, so the URL hits that server's
        // port.
        resource = "https://127.0.0.1:" + settings.getProperty("secsignidserver.port") + "/rest/v1/ServerConfiguration";

        // the administrator's PIN account in the SysAdmin group, which holds the rights of the sections
        RequestContext ctx = RequestContext.getInstance();
        // The account and its rights are committed in one step, and the connection is released in
        // finally even when the insert or grant throws.
        Connection conn = ctx.openConnection();
        try {
            StartedServer.insertPinAdmin(conn, PIN);
            StartedServer.grantRights(conn, 1, RIGHTS);
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(StartedServer.trustAll().getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    @Test
    void serverInformationNamesThisServerAndItsRuntime() throws Exception {
        // "?serverinfo" asks for the full information, which includes the runtime, thread and log
        // file fields that the plain answer lacks.
        String info = call("GET", "?serverinfo", null);
        assertTrue(info.contains("\"serverid\":1") && info.contains("\"java.vm.version\"") && info.contains("\"threads\""), info);
        assertTrue(info.contains("\"logfile\":\"") && info.contains("\"version\":\"WelroRen SecSigner"), info);
        // without a section only the base information
        assertTrue(call("GET", "", null).startsWith("{\"serverid\":1,\"starttime\":"));
    }

    @Test
    void logLevelsAreStoredForThisServerAndReadBack() throws Exception {
        // "{}" is the answer to an accepted change; the form names the section to update and both
        // levels.
        assertEquals("{}", call("POST", "", "update=loglevel&loglevel=40&jdbcloglevel=1"));
        String levels = call("GET", "?loglevel", null);
        assertTrue(levels.contains("\"loglevel\":40") && levels.contains("\"jdbcloglevel\":1"), levels);
        // the second change updates the server's row
        assertEquals("{}", call("POST", "", "update=loglevel&loglevel=30&jdbcloglevel=0"));
        levels = call("GET", "?loglevel", null);
        assertTrue(levels.contains("\"loglevel\":30") && levels.contains("\"jdbcloglevel\":0"), levels);
        // The change also reaches the running Logger, not only the stored row.
        assertEquals(30, Logger.getInstance().getMaxLogType());
        // Server id 1 has exactly one row after two changes, so the second POST updated the row
        // instead of adding one.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.secpkiloglevel WHERE secpkiserverid = ?", 1));
    }

    @Test
    void initScriptRunsItsCommandsAndListsTheFailedOnes() throws Exception {
        // Sets 40 first, so a stored 50 afterwards can only come from the script.
        call("POST", "", "update=loglevel&loglevel=40&jdbcloglevel=0");
        // The script is URL-encoded because it holds newlines and spaces; the comment line is
        // skipped, the indented SET runs, and the last line is unknown.
        String answer = call("POST", "", "update=initscript&initscript="
                + URLEncoder.encode("# comment\n  SET loglevel=50\nbogus command\n", StandardCharsets.UTF_8));
        // error counts the failed commands, here 1, and tasks lists only the failed line with its
        // status.
        assertEquals("{\"error\":1,\"tasks\":[{\"status\":\"Unknown command 'bogus command'\",\"task\":\"bogus command\"}]}", answer);
        assertEquals(50, StartedServer.sql("SELECT maxloglevel FROM secpki.secpkiloglevel WHERE secpkiserverid = ?", 1));
    }

    @Test
    void licenceSectionShowsTheRefusalWithoutALicence() throws Exception {
        String answer = call("GET", "?licence", null);
        assertTrue(answer.startsWith("{\"error\":500") && answer.contains("No valid licence is loaded"), answer);
    }

    /** Asks the resource as the administrator for JSON; an error's answer is returned as well. */
    private static String call(String method, String query, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(resource + query).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(("admin:" + PIN).getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // For codes of 400 and above, the body is in getErrorStream, while getInputStream would
        // throw an IOException.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void logLevelOfANewDatabaseIsTheRunningOne() throws Exception {
        // no level stored, as on a new database
        RequestContext ctx = RequestContext.getInstance();
        Connection conn = ctx.openConnection();
        try (Statement st = conn.createStatement()) {
            // Removes the rows of every server and commits before the request, so the server reads
            // an empty table.
            st.execute("DELETE FROM secpki.secpkiloglevel");
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        String levels = call("GET", "?loglevel", null);
        // With no row, the answer falls back to the running Logger's level and a JDBC level of 0.
        assertTrue(levels.contains("\"loglevel\":" + Logger.getInstance().getMaxLogType()) && levels.contains("\"jdbcloglevel\":0"), levels);
    }
}
