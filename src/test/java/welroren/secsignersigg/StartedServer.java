package welroren.secsignersigg;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Starts the application server once for the tests that run through its services: the shipped
 * settings on a free port, against the PostgreSQL server of this machine.
 */
final class StartedServer {

    private static boolean started;

    private StartedServer() {
    }

    /** Starts the server unless a test has started it already, and returns its context. */
    static synchronized RequestContext start() throws Exception {
        if (!started) {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Properties settings = new Properties();
            try (FileReader in = new FileReader("conf/secappserver.properties")) {
                settings.load(in);
            }
            settings.setProperty("secwebserver.port", Integer.toString(port));
            // the OCSP responder, the SecPKI socket servers, the SMTP servers and their relay on free ports as well
            for (String key : new String[] { "secappserver.ocspresponder.port", "secappserver.plain.port",
                    "secappserver.smtp.port", "secappserver.smtp.inbox.port", "secappserver.smtp.sendto.port", "secappserver.tls.port",
                    "secwebserver.tls.port", "secsignidserver.port" }) {
                try (ServerSocket free = new ServerSocket(0)) {
                    settings.setProperty(key, Integer.toString(free.getLocalPort()));
                }
            }
            settings.setProperty("secpkidb.initscriptdir", new File("conf/sql/postgresql").getAbsolutePath());
            // the SecPKI TLS server's key: the software key
            settings.setProperty("secappserver.tls.server.0.keyfilename", new File("conf/secsigner/softcert.p12").getAbsolutePath());
            settings.setProperty("secappserver.tls.server.0.privkeypasswd", "softkey");
            // a database of this run's own, so that the start creates the tables of this checkout
            // and builds side by side do not share them; it is dropped when the run ends
            String database = "startedserver" + ProcessHandle.current().pid();
            execute("CREATE DATABASE " + database);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> execute("DROP DATABASE " + database + " WITH (FORCE)")));
            settings.setProperty("secpkidb.URLProtocol", "jdbc:postgresql://127.0.0.1:5432/" + database);
            File file = Files.createTempFile("secappserver", ".properties").toFile();
            file.deleteOnExit();
            try (Writer out = new FileWriter(file)) {
                settings.store(out, null);
            }
            SecAppServerStart.start(file.getPath());
            // the use types that a new database gets from its init scripts
            Connection con = RequestContext.getInstance().openConnection();
            try (Statement st = con.createStatement()) {
                for (String sql : Files.readString(Path.of("conf/sql/postgresql/03-usetypes.sql")).split(";")) {
                    if (sql.contains("INSERT")) {
                        st.execute(sql.substring(sql.indexOf("INSERT")));
                    }
                }
                con.commit();
            } finally {
                RequestContext.getInstance().releaseConnection(con);
            }
            started = true;
        }
        return RequestContext.getInstance();
    }

    /**
     * Sets up an active SecSign ID of the first organisation with its user, status and profile in the
     * database, as the tests set up users: the program creates one only within a licence's user limit.
     */
    static void insertSecSignId(String name, Connection con) throws Exception {
        try (PreparedStatement user = con.prepareStatement("INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (1, 17) RETURNING useridid");
                ResultSet id = user.executeQuery()) {
            id.next();
            long userIdId = id.getLong(1);
            for (String sql : new String[] {
                    "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (1, ?, 0, now())",
                    "INSERT INTO secpki.idprofile(useridid) VALUES (?)",
                    "INSERT INTO secpki.secsignid(useridid, username, prioritycode, orgid, datecreated, istestaccount, passiconindex, freezecount,"
                            + " cancelcount) VALUES (?, ?, ?, 1, now(), 0, 0, 0, 0)" }) {
                try (PreparedStatement st = con.prepareStatement(sql)) {
                    st.setLong(1, userIdId);
                    if (sql.contains("username")) {
                        st.setString(2, name);
                        st.setString(3, "T" + userIdId);
                    }
                    st.execute();
                }
            }
        }
    }

    /** Runs a statement on the server's default database. */
    private static void execute(String sql) {
        try (Connection server = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement st = server.createStatement()) {
            st.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }
}
