package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import welroren.common.PropertyUtil;
import welroren.mobile.bo.SecSignID;

/**
 * Starts the application server once for the tests that run through its services: the shipped
 * settings on a free port, against the PostgreSQL server of this machine.
 */
final class StartedServer {

    /**
     * Read and set only inside the synchronized start().
     */
    private static boolean started;

    private StartedServer() {
    }

    /** Starts the server unless a test has started it already, and returns its context. */
    static synchronized RequestContext start() throws Exception {
        if (!started) {
            // a new database: the start creates its tables and their rows from the init scripts
            SecAppServerStart.start(store(settings("startedserver")));
            // This is set only after the start returns, so a start that throws is tried again by
            // the next caller.
            started = true;
        }
        return RequestContext.getInstance();
    }

    /** Work on a connection of the started server. */
    interface Work {
        void run(RequestContext context, Connection con) throws Exception;
    }

    /** Runs the work on a connection of the started server and rolls back what it wrote. */
    static void rolledBack(Work work) throws Exception {
        RequestContext context = start();
        Connection con = context.openConnection();
        try {
            work.run(context, con);
        } finally {
            // Rolls back before the connection is released, so the pool gets the connection back
            // without the work's rows.
            context.rollback(con, null);
            context.releaseConnection(con);
        }
    }

    /**
     * The shipped settings with a database of this run's own named after the test, so that a start creates the
     * tables of this checkout and builds side by side do not share them (it is dropped when the run ends), and
     * the servers on free ports: the shipped ones may be taken by a server of another run.
     */
    static Properties settings(String name) throws Exception {
        Properties settings = new Properties();
        try (FileReader in = new FileReader("conf/secappserver.properties")) {
            settings.load(in);
        }
        // the web servers, the OCSP responder, the SecPKI socket servers, the SMTP servers and their relay
        for (String key : new String[] { "secwebserver.port", "secappserver.ocspresponder.port", "secappserver.plain.port",
                "secappserver.smtp.port", "secappserver.smtp.inbox.port", "secappserver.smtp.sendto.port", "secappserver.tls.port",
                "secwebserver.tls.port", "secsignidserver.port" }) {
            // Each call answers a different port, because nextPort only grows.
            settings.setProperty(key, Integer.toString(freePort()));
        }
        settings.setProperty("secpkidb.initscriptdir", new File("conf/sql/postgresql").getAbsolutePath());
        // the SecPKI TLS server's key: the software key
        settings.setProperty("secappserver.tls.server.0.keyfilename", new File("conf/secsigner/softcert.p12").getAbsolutePath());
        settings.setProperty("secappserver.tls.server.0.privkeypasswd", "softkey");
        // The host and port here must be those of the server that execute() creates the database
        // on.
        settings.setProperty("secpkidb.URLProtocol", "jdbc:postgresql://127.0.0.1:5432/" + database(name));
        return settings;
    }

    /** Creates a database of this run's own named after the test, dropped when the run ends, and answers its name. */
    static String database(String name) {
        // The name goes into the SQL unquoted: it must be a plain identifier, and PostgreSQL folds
        // it to lower case; for example "startedserver" with pid 4321 gives startedserver4321.
        String database = name + ProcessHandle.current().pid();
        execute("CREATE DATABASE " + database);
        // FORCE ends the sessions that the started server still holds open, without which the DROP
        // would fail.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> execute("DROP DATABASE " + database + " WITH (FORCE)")));
        return database;
    }

    /** Writes the settings to a temporary file and answers its path. */
    static String store(Properties settings) throws Exception {
        File file = Files.createTempFile("secappserver", ".properties").toFile();
        // The file is deleted when the JVM exits, which is after the server has read it.
        file.deleteOnExit();
        try (Writer out = new FileWriter(file)) {
            settings.store(out, null);
        }
        return file.getPath();
    }

    /** Opens the databases of the settings in the context, as the start does before it starts the servers. */
    static RequestContext open(Properties settings) throws Exception {
        // The config file is set before the context is released and taken again, and the context
        // then gets the configuration read from it.
        ConfigLoader.setConfigFile(store(settings));
        RequestContext.releaseResources();
        RequestContext ctx = RequestContext.getInstance();
        ctx.setConfiguration(ConfigLoader.getConfiguration());
        SecAppServerStart.openDatabases(ctx, ctx.getSettings());
        return ctx;
    }

    /** The next port that {@link #freePort()} tries: below the range that the system gives outgoing connections. */
    private static int nextPort = 20000 + (int) (ProcessHandle.current().pid() % 100) * 100;

    /**
     * A port that no server of this machine listens on, and that no connection of the start (the database's)
     * takes as its own port before the server listens on it, as one of the system's range could.
     */
    static synchronized int freePort() throws Exception {
        while (true) {
            // The socket is closed at once, so the port is free again for the server; since
            // nextPort has moved past it, this run never hands it out twice.
            try (ServerSocket free = new ServerSocket(nextPort++)) {
                return free.getLocalPort();
            } catch (java.io.IOException taken) {
                // a server of another run listens there
            }
        }
    }

    /** A TLS context that trusts every server, for the self-signed key of the started servers. */
    static SSLContext trustAll() throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered, and any server chain is
        // accepted.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return trustAll;
    }

    /** A request as a browser sends it, with the body of that type unless it is null. */
    static byte[] message(String method, String pathAndQuery, String type, String body) {
        String content = body == null ? "" : body;
        return (method + " /" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAccept: application/json\r\n"
                + (body == null ? "" : "Content-Type: " + type + "\r\nContent-Length: " + content.getBytes(StandardCharsets.UTF_8).length
                        + "\r\n") + "\r\n" + content).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The handler that the resolver finds for the path of the request, for the session (or none) in the
     * organisation, as the web server makes it: the head read, then the body decoded.
     */
    static RestRequest handler(WebServer server, byte[] message, long orgId, ServerSession session) throws Exception {
        String head = new String(message, StandardCharsets.ISO_8859_1);
        // The text between the first '/' and the next space, without the slash: "GET /a/b?x
        // HTTP/1.1" gives "a/b?x". The method holds no '/'.
        String pathAndQuery = head.substring(head.indexOf('/') + 1, head.indexOf(' ', head.indexOf('/')));
        ByteArrayInputStream in = new ByteArrayInputStream(message);
        HttpRequest request = new HttpRequest(in);
        // The body is read from the same stream, which the constructor has left just past the
        // head.
        request.decodeBody(in);
        // a connection from this machine, as the sessions that the requests start record its address
        WebConnection web = new WebConnection(server, new Socket() {
            @Override
            public InetAddress getInetAddress() {
                return InetAddress.getLoopbackAddress();
            }
        });
        if (session != null) {
            web.setUserId(session.getUserId());
        }
        // The query is cut off only for the lookup of the handler class.
        return RestRequestResolver.createRequestFromPath(RestRequestResolver.findRequestClassName(pathAndQuery.split("\\?")[0]), web,
                request, new RequestTarget(request), orgId, session);
    }

    /** Runs the request as the web server does: what it changed is committed, and a refused request leaves nothing of its work behind. */
    static Map<String, Object> process(Connection conn, RestRequest rest) throws Exception {
        RequestContext ctx = RequestContext.getInstance();
        try {
            Map<String, Object> result = rest.process(ctx, conn);
            // Commits only after process returns; on any exception the rollback runs and the same
            // exception goes on.
            ctx.commit(conn);
            return result;
        } catch (Exception e) {
            ctx.rollback(conn, null);
            throw e;
        }
    }

    /** Starts a SecSign ID server beside the started one, on a free port, whose connections the dashboard's REST requests come in on. */
    static SecSignIdServer secSignIdServer() throws Exception {
        PropertyUtil settings = ConfigLoader.getConfiguration();
        // The port is set in the shared configuration before the server is constructed.
        settings.setProperty("secsignidserver.port", Integer.toString(freePort()));
        RequestContext.getInstance().setConfiguration(settings);
        return new SecSignIdServer(false);
    }

    /**
     * A message of an app or the portal desktop client: its type, then its body, the version (the portal's header)
     * and the fields, GZIP-compressed as the client sends it.
     */
    static byte[] appMessage(int type, Asn1Object version, Asn1Object... fields) throws Exception {
        Sequence header = new Sequence(true);
        header.addElement(new AsnEnumerated(BigInteger.valueOf(type)));
        // The header is the enumerated message type followed by the integer 1.
        header.addElement(new AsnInteger(BigInteger.ONE));
        Sequence body = new Sequence(true);
        body.addElement(version);
        for (Asn1Object field : fields) {
            body.addElement(field);
        }
        Sequence message = new Sequence(true);
        message.addElement(header);
        message.addElement(body);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, which must happen before toByteArray.
        try (GZIPOutputStream gzip = new GZIPOutputStream(request)) {
            gzip.write(message.getEncoded());
        }
        return request.toByteArray();
    }

    /** The handler of the messages on a connection. */
    interface MessageHandler {
        Thread on(Socket socket) throws Exception;
    }

    /** Hands the message to the handler on a connection from this machine and answers the body of its GZIP-compressed answer. */
    static Sequence answer(byte[] message, MessageHandler handler) throws Exception {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        handler.on(new ByteStreamSocket(new ByteArrayInputStream(message), answer) {
            @Override
            public InetAddress getInetAddress() {
                return InetAddress.getLoopbackAddress();
            }
        }).run();
        Sequence reply = (Sequence) DerParser.readDerObject(new GZIPInputStream(new ByteArrayInputStream(answer.toByteArray())));
        // Element 0 of the reply is its header, and element 1 is its body.
        return (Sequence) reply.getElement(1);
    }

    /**
     * Sets up an active SecSign ID of the first organisation with its user, status and profile in the
     * database, as the tests set up users: the program creates one only within a licence's user limit.
     */
    static void insertSecSignId(String name, Connection con) throws Exception {
        long userIdId = sql(con, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?) RETURNING useridid", 1, 17);
        sql(con, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())", 1, userIdId, 0);
        sql(con, "INSERT INTO secpki.idprofile(useridid) VALUES (?)", userIdId);
        // The priority code comes from the new key: useridid 42 gives "T42".
        sql(con, "INSERT INTO secpki.secsignid(useridid, username, prioritycode, orgid, datecreated, istestaccount, passiconindex, freezecount,"
                + " cancelcount) VALUES (?, ?, ?, ?, now(), ?, ?, ?, ?)", userIdId, name, "T" + userIdId, 1, 0, 0, 0, 0);
    }

    /**
     * Sets up the SecSign ID of {@link #insertSecSignId}, adds one active mobile device through the service and
     * answers the SecSign ID as the service loads it.
     */
    static SecSignID insertSecSignIdWithDevice(SecSignIdManager manager, String name, Connection con) throws Exception {
        insertSecSignId(name, con);
        manager.createSecSignId(name, null, "phone", 2L, InetAddress.getLoopbackAddress(), 1, "model", 4, "14", 1, "app", null,
                null, true, new byte[] { 4, 1, 2 }, null, new byte[] { 9, 9 }, null, 0, Boolean.FALSE, false, false, false, null,
                null, false, null, null, null, 1L, con);
        return manager.loadSecSignId(name, 1L, true, con);
    }

    /**
     * Sets up the first organisation ('test', id 1) behind the licence check, as the tests set up their
     * administrator: the user status types 0 to 3, the organisation's group of that name (id 1) and in it
     * its active user (id 1) of that user ID type, with the person Ada Admin (id 1) when asked for and
     * the SecSign ID of that name when one is given.
     */
    static void insertAdmin(Connection con, String group, int userIdType, boolean person, String secSignId) throws SQLException {
        sql(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "test", "Test org");
        // The status types must exist before the userstatus row of type 1 below.
        for (int type = 0; type < 4; type++) {
            sql(con, "INSERT INTO secpki.userstatustype(userstatustypeid) VALUES (?)", type);
        }
        sql(con, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", 1, group);
        if (person) {
            sql(con, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", "Admin", "Ada");
        }
        // The fixed ids 1 hold only while the sequences of these tables have handed out nothing;
        // PostgreSQL does not give sequence values back on a rollback.
        sql(con, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", 1, userIdType, person ? 1 : null);
        sql(con, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", 1, 1);
        sql(con, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())", 1, 1, 0);
        if (secSignId != null) {
            sql(con, "INSERT INTO secpki.secsignid(username, useridid, orgid, datecreated) VALUES (?, ?, ?, now())", secSignId, 1, 1);
        }
    }

    /**
     * Sets up the administrator of {@link #insertAdmin} in the group SysAdmin with the PIN account 'admin'
     * of that PIN, stored with the salted hash that a PIN change stores; answers that hash and its salt.
     */
    static String[] insertPinAdmin(Connection con, String pin) throws SQLException {
        insertAdmin(con, "SysAdmin", 4, false, null);
        // Exactly 16 bytes in UTF-8.
        byte[] salt = "sixteen byte slt".getBytes(StandardCharsets.UTF_8);
        // PBKDF2 with HMAC-SHA-256, 2048 iterations and a 32-byte key; Base64 turns the 32-byte
        // hash into 44 chars and the 16-byte salt into 24.
        String[] hash = { new String(Base64Codec.encode(KeyDerivation.pbkdf2(new Hmac(new Sha256Digest()), pin.getBytes(StandardCharsets.UTF_8),
                salt, 2048, 32), false), StandardCharsets.UTF_8), new String(Base64Codec.encode(salt, false), StandardCharsets.UTF_8) };
        sql(con, "INSERT INTO secpki.pin(orgid, useridid, extaccountname, password, salt) VALUES (?, ?, ?, ?, ?)", 1, 1, "admin", hash[0], hash[1]);
        return hash;
    }

    /**
     * Sets up an organisation of that short name and name, and in it the person of that last and first name
     * as a user in the group of that name with the rights; answers the ids of the organisation and the user.
     */
    static long[] insertUser(Connection con, String org, String orgName, String lastName, String firstName, String group, String... rights)
            throws SQLException {
        long orgId = insert(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", org, orgName);
        long person = insert(con, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", lastName, firstName);
        long user = insert(con, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", orgId, 1, person);
        long groupId = insert(con, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", orgId, group);
        sql(con, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", groupId, user);
        grantRights(con, groupId, rights);
        return new long[] { orgId, user };
    }

    /**
     * Gives the group the rights: the leaves of the tree of data processes, one node per name segment,
     * with access to their children.
     */
    static void grantRights(Connection con, long group, String... rights) throws SQLException {
        for (String right : rights) {
            Long parent = null;
            for (String segment : right.split("\\.")) {
                // IS NOT DISTINCT FROM also matches a NULL parent at the root, where "=" would
                // match no row; 0 stands for no row, so no node may have id 0.
                long node = sql(con, "SELECT dataprocessid FROM secpki.dataprocess WHERE shortname = ? AND parentid IS NOT DISTINCT FROM ?", segment, parent);
                // Existing nodes are reused, so "a.b" and "a.c" share the node "a".
                parent = node != 0 ? node : sql(con, "INSERT INTO secpki.dataprocess(shortname, parentid) VALUES (?, ?) RETURNING dataprocessid", segment, parent);
            }
            // Only the leaf is granted, and includechildren 1 extends the grant to the nodes below
            // it.
            sql(con, "INSERT INTO secpki.processaccess(dataprocessid, usergroupid, includechildren) VALUES (?, ?, ?)", parent, group, 1);
        }
    }

    /**
     * Runs a statement with its values as parameters and answers the number in the first column of its
     * first row (a count, the key of an INSERT ... RETURNING; 0 without a row), or else the rows it changed.
     */
    static long sql(Connection con, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // text without a type, as a literal in the statement, so that its column reads it (a date, bytes)
                if (values[i] instanceof String) {
                    // With Types.OTHER the server gives the text the type of its column, so a
                    // String can fill a date or bytea column.
                    st.setObject(i + 1, values[i], Types.OTHER);
                } else {
                    st.setObject(i + 1, values[i]);
                }
            }
            // false means the statement produced no result set, only an update count.
            if (!st.execute()) {
                return st.getUpdateCount();
            }
            try (ResultSet rs = st.getResultSet()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /** Runs the INSERT of {@link #sql(Connection, String, Object...)} and answers the key that it generated. */
    static long insert(Connection con, String sql, Object... values) throws SQLException {
        sql(con, sql, values);
        // lastval() is the last value taken from a sequence in this session, which is the new key
        // only if the INSERT's table draws its key from a sequence.
        return sql(con, "SELECT lastval()");
    }

    /** Runs the statement of {@link #sql(Connection, String, Object...)} on a connection of the running server and commits. */
    static long sql(String sql, Object... values) throws Exception {
        RequestContext ctx = RequestContext.getInstance();
        Connection con = ctx.openConnection();
        try {
            long answer = sql(con, sql, values);
            ctx.commit(con);
            return answer;
        } finally {
            ctx.releaseConnection(con);
        }
    }

    /** Runs a statement on the server's default database. */
    private static void execute(String sql) {
        // CREATE and DROP DATABASE have to run outside the database they name, and outside a
        // transaction; a new DriverManager connection is in autocommit.
        try (Connection server = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement st = server.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            // Unchecked, so that the Runnable of the shutdown hook can throw it.
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }
}
