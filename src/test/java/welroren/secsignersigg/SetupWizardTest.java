/*
 * Starts the server with settings that name only a web port, so the start runs the setup wizard in
 * this JVM. The tests reach it over plain HTTP through get and post, which both fail the test on
 * any status other than 200. The setup test posts database and organization fields, and the wizard
 * writes the settings into the same file. A second JVM then started on that file must answer as
 * the web server.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The setup wizard that the start serves when the settings name no database: its pages, its
 * connection test and the setup against a database of this run's own on this machine's PostgreSQL.
 */
class SetupWizardTest {

    /**
     * Name returned by StartedServer.database; it is used both in the JDBC URL sent to the wizard
     * and in the check of the created tables.
     */
    private static String database;
    /**
     * Shared by both starts: the wizard writes the database settings into it, and the second
     * process reads them.
     */
    private static Path settingsFile;
    private static int port;

    @BeforeAll
    static void startWizard() throws Exception {
        port = StartedServer.freePort();
        settingsFile = Files.createTempFile("wizard", ".properties");
        // No database is named, so start returns the wizard; the first thread must be the
        // SetupWizardServer.
        Files.writeString(settingsFile, "secwebserver.port=" + port + "\n");
        database = StartedServer.database("setupwizard");
        List<Thread> servers = SecAppServerStart.start(settingsFile.toString());
        assertTrue(servers.get(0) instanceof SetupWizardServer);
    }

    @Test
    void servesTheWizardPageAndScript() throws Exception {
        assertTrue(get("/").contains("name=\"secpkidb.DBType\""));
        assertTrue(get("/installer_index.html").contains("name=\"orgname\""));
        assertTrue(get("/js/secsignid_installer.js").contains("function installerPost"));
    }

    @Test
    void connectionTestAnswersForRightAndWrongUser() throws Exception {
        // User postgres with an empty password must connect.
        assertEquals("{\"connectionSuccess\":true}", post("/connectiontest", settings("postgres")));
        String wrong = post("/connectiontest", settings("nosuchuser"));
        // A user that does not exist must fail, and the error text must name that user.
        assertTrue(wrong.startsWith("{\"connectionSuccess\":false,\"error\":") && wrong.contains("nosuchuser"), wrong);
    }

    @Test
    void setupWritesTheSettingsCreatesTheTablesAndTheSecondStartRunsTheServer() throws Exception {
        String answer = post("/setup", settings("postgres") + "&orgname=Example&orgshortname=EX&firstname=Ada&lastname=Admin");
        assertTrue(answer.contains("\"settingsSaved\":true") && answer.contains("\"tablesCreated\":true"), answer);
        // the first organization is made only as the root admin request makes it: not without a licence
        assertTrue(answer.contains("\"orgCreated\":false") && answer.contains("licence"), answer);
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "")) {
            // More than 300 tables in the secpki schema show that the init scripts ran, not just
            // that the schema exists.
            long tables = StartedServer.sql(con, "SELECT count(*) FROM information_schema.tables WHERE table_schema = ?", "secpki");
            assertTrue(tables > 300, "tables: " + tables);
        }

        // the second start, as the user runs it, reads the written settings and starts the web server
        Properties written = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile)) {
            written.load(in);
        }
        assertEquals("postgresql", written.getProperty("secpkidb.DBType"));
        int second = StartedServer.freePort();
        // The wizard in this JVM still holds the first port, so the second process gets a new free
        // port, which is written into the saved file.
        Files.writeString(settingsFile, Files.readString(settingsFile).replace("secwebserver.port=" + port, "secwebserver.port=" + second));
        // Uses the same Java binary and class path as this test, with output discarded, so the
        // process runs the settings file just as a user start would.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), SecAppServerStart.class.getName(), settingsFile.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String serverName = null;
            // Polls up to 120 times, 500 ms apart, which is about a minute; an IOException only
            // means the server is not listening yet.
            for (int i = 0; i < 120 && serverName == null; i++) {
                Thread.sleep(500);
                try {
                    serverName = new URL("http://127.0.0.1:" + second + "/").openConnection().getHeaderField("Server");
                } catch (IOException notYet) {
                    // not listening yet
                }
            }
            assertEquals("WebServer", serverName);
        } finally {
            // waitFor after destroy, so the process has exited before the test ends.
            server.destroy();
            server.waitFor();
        }
    }

    private static String settings(String user) {
        // The password is left empty; initscriptdir is made absolute, so it does not depend on the
        // directory the server resolves relative paths from.
        return "secpkidb.DBType=postgresql&secpkidb.URLProtocol=jdbc:postgresql://127.0.0.1:5432/" + database
                + "&secpkidb.UserName=" + user + "&secpkidb.Password=&secpkidb.Schema=secpki&secpkidb.autotablecreate=on"
                + "&secpkidb.initscriptdir=" + new File("conf/sql/postgresql").getAbsolutePath();
    }

    private static String get(String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(200, con.getResponseCode(), path);
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(String path, String form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The stream is closed before getResponseCode, so the whole form is sent before the answer
        // is read.
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode(), path);
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
