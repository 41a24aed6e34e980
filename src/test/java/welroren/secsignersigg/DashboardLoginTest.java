/*
 * Starts the application servers once, seeds an organisation with an administrator who can log in
 * with the PIN, either by HTTP basic authentication or through the two-step login form, then
 * drives the servers over HTTP and TLS as a browser or REST client would. Console output is copied
 * into startLog only while the start runs, so a test can inspect it afterwards. Requests go
 * through open, which builds a connection that follows no redirect and may carry basic
 * credentials; call adds method, JSON Accept, body and extra header lines and returns an Answer
 * even on error statuses; post submits a form and collects session cookies into a caller's map
 * that later requests send back. All tests share one server and database, so rows they create
 * persist, and the tests that create groups each use group names of their own.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The servers of a start with the SecSign ID port and the TLS web server on, in a database of this
 * run's own: the SecSign ID server sends a browser to the dashboard login over TLS, the
 * administrator's PIN account sees the dashboard and logs out, a wrong PIN is refused, the login form
 * logs the administrator in with user name and password, and the TLS web server serves beside the
 * plain one; the administrator's REST requests on user groups, settings export, SecSign ID details
 * and server configuration.
 */
class DashboardLoginTest {

    /**
     * Serves as the administrator's PIN and, through the hash stored in setup, as the login form
     * password; the tests use 11111111 as the wrong value.
     */
    private static final String PIN = "73194682";

    /**
     * Read from the settings in setup; static so the static helpers can build URLs on the right
     * ports.
     */
    private static int webPort;
    private static int tlsWebPort;
    private static int secSignIdPort;
    /** What the start writes to the standard output, its log. */
    private static final ByteArrayOutputStream startLog = new ByteArrayOutputStream();

    /** The rights of the administrators' group. */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.UserGroup.createUserGroup",
        "welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
        "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
        "welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
        "welroren.secsignid.rest.v1.ServerConfiguration.getServerConfiguration",
        "welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
        "welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration",
        "welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile",
        "welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration",
        "welroren.secsignid.rest.custom.v1.DashboardSettings.updateOrganizationConfiguration",
    };

    /**
     * Runs once before all tests, so everything seeded here is shared by every test in the class.
     */
    @BeforeAll
    static void startServersWithAdministrator() throws Exception {
        // The returned properties are also passed, via StartedServer.store, to the start, so the
        // ports read here are the ones the servers bind.
        Properties settings = StartedServer.settings("dashboardlogintest");
        webPort = Integer.parseInt(settings.getProperty("secwebserver.port"));
        tlsWebPort = Integer.parseInt(settings.getProperty("secwebserver.tls.port"));
        secSignIdPort = Integer.parseInt(settings.getProperty("secsignidserver.port"));
        PrintStream out = System.out;
        // The tee writes each byte both to the real console and to startLog; autoflush makes
        // println output reach startLog at once rather than staying buffered.
        System.setOut(new PrintStream(new TeeOutputStream(out, startLog), true));
        try {
            // Restoring the original stream in finally keeps later test output out of startLog
            // even when the start throws.
            SecAppServerStart.start(StartedServer.store(settings));
        } finally {
            System.setOut(out);
        }

        // the first organisation and its administrator's PIN account, with the salted hash that a
        // PIN change stores (the account service creates accounts only within a licence's limit)
        RequestContext ctx = RequestContext.getInstance();
        // The connection is released in finally whether or not the inserts succeed.
        Connection conn = ctx.openConnection();
        try {
            // The returned array holds the stored hash at index 0 and its salt at index 1; they
            // are reused below so the login form accepts the PIN as the password.
            String[] hash = StartedServer.insertPinAdmin(conn, PIN);
            // the same user's SecSign ID with that password, for the login form, and the org's base URL
            StartedServer.sql(conn, "INSERT INTO secpki.secsignid(username, useridid, orgid, datecreated, password, salt) VALUES (?, ?, ?, now(), ?, ?)",
                    "admin", 1, 1, hash[0], hash[1]);
            StartedServer.sql(conn, "INSERT INTO secpki.idprofile(useridid) VALUES (?)", 1);
            // The organisation's base URL points at the server's own TLS port on the loopback
            // address.
            StartedServer.sql(conn, "INSERT INTO secpki.orgconfig(orgid, baseurl) VALUES (?, ?)", 1, "https://127.0.0.1:" + secSignIdPort);
            // Grants organisation 1 each right in RIGHTS so the administrator's REST calls below
            // are allowed.
            StartedServer.grantRights(conn, 1, RIGHTS);
            // Committing before refreshing the hostname cache means the refresh runs after the
            // orgconfig row has been committed.
            ctx.commit(conn);
            OrgConfigDao.refreshHostnameCache(ctx, conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        // Process-wide defaults: every HttpsURLConnection opened after this, including all the
        // tests' https requests, uses this socket factory and this hostname verifier.
        HttpsURLConnection.setDefaultSSLSocketFactory(StartedServer.trustAll().getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    @Test
    void secSignIdServerLogsTheAdministratorInToTheDashboardOverTls() throws Exception {
        // Without credentials the root answers 303; open disables redirect following, so the
        // Location header can be checked instead of being followed.
        HttpURLConnection index = open("https://127.0.0.1:" + secSignIdPort + "/", null);
        assertEquals(303, index.getResponseCode());
        assertEquals("/rest/login/v1/DashboardLogin", index.getHeaderField("Location"));

        HttpURLConnection login = open("https://127.0.0.1:" + secSignIdPort + "/rest/login/v1/DashboardLogin", null);
        assertEquals(200, login.getResponseCode());
        assertTrue(read(login).contains("PIN account"));

        // The same root with basic credentials of user admin and the PIN returns the dashboard
        // page itself.
        HttpURLConnection dashboard = open("https://127.0.0.1:" + secSignIdPort + "/", "admin:" + PIN);
        assertEquals(200, dashboard.getResponseCode());
        String page = read(dashboard);
        assertTrue(page.contains("(test)") && page.contains("/rest/login/v1/DashboardLogout"), page);

        HttpURLConnection logout = open("https://127.0.0.1:" + secSignIdPort + "/rest/login/v1/DashboardLogout", "admin:" + PIN);
        assertEquals(303, logout.getResponseCode());
        assertEquals("/rest/login/v1/DashboardLogin", logout.getHeaderField("Location"));

        // a wrong PIN logs no one in: the browser is sent to the login again
        HttpURLConnection wrongPin = open("https://127.0.0.1:" + secSignIdPort + "/", "admin:11111111");
        // The wrong PIN gets the same 303 to the login page as a request with no credentials.
        assertEquals(303, wrongPin.getResponseCode());
        assertEquals("/rest/login/v1/DashboardLogin", wrongPin.getHeaderField("Location"));
    }

    @Test
    void basicAuthenticatedPostNeedsNoCsrfToken() throws Exception {
        // With null headers, call sends basic credentials and no cookie, so the POST carries no
        // CSRF token and must still succeed.
        assertEquals(200, call("POST", "/rest/v1/UserGroup", "group=Auditors", null).code);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.usergroup WHERE orgid = ? AND name = ?", 1, "Auditors"));
    }

    @Test
    void aGroupNameIsTakenOnceAndADeletedGroupIsGone() throws Exception {
        // The group is created through the usergroupname parameter, and the duplicate below
        // through group; a 409 shows that both parameters name the same group.
        Answer created = call("POST", "/rest/v1/UserGroup", "usergroupname=Reviewers", null);
        assertEquals(200, created.code, created.body);
        assertEquals(409, call("POST", "/rest/v1/UserGroup", "group=Reviewers", null).code);
        long id = StartedServer.sql("SELECT usergroupid FROM secpki.usergroup WHERE name = ?", "Reviewers");
        // DELETE with a null body writes nothing; the id comes from the row the first POST
        // inserted.
        Answer deleted = call("DELETE", "/rest/v1/UserGroup/" + id, null, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.usergroup WHERE name = ?", "Reviewers"));
    }

    @Test
    void formSessionPostsWithTheTokenOfItsPage() throws Exception {
        String server = "https://127.0.0.1:" + secSignIdPort;
        Map<String, String> cookies = new HashMap<>();
        // The two posts fill cookies with the session the form login sets; keys are cookie names,
        // so a repeated name replaces the earlier value.
        post(server + "/rest/login/v1/DashboardLogin", "username=admin", cookies);
        post(server + "/rest/login/v1/Password", "password=" + PIN, cookies);
        HttpURLConnection dashboard = open(server + "/", null);
        dashboard.setRequestProperty("Cookie", String.join("; ", cookies.values()));
        String page = read(dashboard);
        String marker = "name=\"csrf-token\" content=\"";
        // For a page containing name="csrf-token" content="abc", at points just past the opening
        // quote and the substring up to the next quote yields abc.
        int at = page.indexOf(marker) + marker.length();
        String token = page.substring(at, page.indexOf('"', at));
        // Because the header lines contain Cookie, call sends no basic credentials: a cookie-only
        // POST without the token is refused with 401.
        assertEquals(401, call("POST", "/rest/v1/UserGroup", "group=Formers", "Cookie: " + String.join("; ", cookies.values())).code);
        // The two header lines are separated by a newline, which call splits into separate request
        // properties.
        Answer withToken = call("POST", "/rest/v1/UserGroup", "group=Formers",
                "Cookie: " + String.join("; ", cookies.values()) + "\nX-CSRF-Token: " + token);
        assertEquals(200, withToken.code, withToken.body);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.usergroup WHERE name = ?", "Formers"));
    }

    @Test
    void anUnchangedSettingsExportImports() throws Exception {
        // a workflow preset of the groups whose other values are left empty
        StartedServer.sql("INSERT INTO secpki.workflowpreset(orgid, createdby, shortname) VALUES (?, ?, ?)", 1, 1, "Readers");
        // The export is asked for as JSON through call's Accept header; its body is reused
        // unchanged as the import file.
        String exported = call("GET", "/rest/v1/SettingsImportExport/x?Configuration=UserGroup", null, null).body;
        assertTrue(exported.contains("Readers"), exported);
        String boundary = "settingsboundary";
        String upload = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"import_settings\"; filename=\"settings.json\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + exported + "\r\n--" + boundary + "--\r\n";
        Answer imported = call("POST", "/rest/v1/SettingsImportExport/x/Import?Import", upload,
                "Content-Type: multipart/form-data; boundary=" + boundary);
        assertTrue(imported.body.contains("\"success\":true"), imported.body);
        // The lazy .*? takes the digits after the first "id": in the import answer; that id names
        // the pending import the Confirm request applies.
        String id = imported.body.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
        assertEquals("{\"success\":true}", call("POST", "/rest/v1/SettingsImportExport/x/Confirm?Confirm&id=" + id, "", null).body);
        // A count of one after import and confirm shows that importing the unchanged export adds
        // no second Readers preset.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.workflowpreset WHERE shortname = ?", "Readers"));
    }

    @Test
    void secSignIdOfAUserWithoutPersonShowsItsDetails() throws Exception {
        Answer details = call("GET", "/rest/v1/SecSignId/admin", null, null);
        assertEquals(200, details.code, details.body);
        assertTrue(details.body.contains("\"secsignid\":\"admin\""), details.body);
    }

    @Test
    void aRegistrationAuthorityAdminListsOnlyTheSecSignIdsOfItsAuthoritiesLdapDirectories() throws Exception {
        // the administrators' group administers no registration authority: no LDAP directory, no SecSign ID
        Answer list = call("GET", "/rest/v1/SecSignId?name=admin", null, null);
        assertEquals(200, list.code, list.body);
        // An empty JSON object is the expected list when the administrators' group has no
        // registration authority.
        assertEquals("{}", list.body);
    }

    @Test
    void serverInfoAndLogLevelNameTheLogFile() throws Exception {
        Answer info = call("GET", "/rest/v1/ServerConfiguration?serverinfo", null, null);
        assertTrue(info.code == 200 && info.body.contains("\"logdir\""), info.code + " " + info.body);
        // Sets the log level to 20 by form POST; the GET below must then report that level
        // together with a log file name.
        assertEquals(200, call("POST", "/rest/v1/ServerConfiguration", "update=loglevel&loglevel=20&jdbcloglevel=10", null).code);
        Answer level = call("GET", "/rest/v1/ServerConfiguration?loglevel", null, null);
        assertTrue(level.code == 200 && level.body.contains("\"loglevel\":20") && level.body.contains("\"logfilename\""), level.code + " " + level.body);
    }

    @Test
    void smsDeliveryReportIsAnsweredWithSuccess() throws Exception {
        // The Content-Type header line replaces the form type call sets first, because
        // setRequestProperty overwrites a property of the same name.
        Answer answer = call("POST", "/websms-at-notification-callback", "{\"senderAddress\":\"436761234567\","
                + "\"deliveryReportMessageStatus\":\"delivered\",\"sentOn\":\"2026-01-01T10:00:00Z\",\"deliveredOn\":\"2026-01-01T10:00:05Z\"}",
                "Content-Type: application/json");
        assertEquals(200, answer.code, answer.body);
    }

    @Test
    void startLogsNoMissingAccessorOfABusinessObject() {
        // Reads what the start printed during setup; the tests only read startLog, so its content
        // stays the start's output.
        String log = startLog.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("All BLs match"), log);
        assertFalse(log.contains("Could not find method for attribute"), log);
    }

    /** An answer: its status and body. */
    private static final class Answer {
        /**
         * The HTTP status; values from 400 up come with the error stream's body.
         */
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * A REST request of the administrator, with HTTP basic authentication unless the header lines
     * name a cookie; a body without a Content-Type line is a form.
     */
    private static Answer call(String method, String path, String body, String headers) throws Exception {
        // Any header text containing Cookie switches off basic credentials, so the request
        // authenticates only through the session cookies it names.
        HttpURLConnection con = open("https://127.0.0.1:" + secSignIdPort + path, headers != null && headers.contains("Cookie") ? null : "admin:" + PIN);
        // Overrides the text/html Accept that open sets, so REST endpoints answer with JSON.
        con.setRequestProperty("Accept", "application/json");
        con.setRequestMethod(method);
        // A default that a Content-Type line in headers replaces, as with JSON and multipart
        // bodies.
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        for (String line : headers == null ? new String[0] : headers.split("\n")) {
            // Each line is split at its first colon and the value trimmed: "Content-Type:
            // application/json" gives name Content-Type and value application/json.
            con.setRequestProperty(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
        }
        // A null body writes no output, which GET and DELETE requests rely on; an empty string
        // still sends a zero-length body.
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // Statuses from 400 up are read from the error stream, since getInputStream would throw; a
        // null error stream yields an empty body.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        return new Answer(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void loginFormTakesTheUserNameThenThePassword() throws Exception {
        String server = "https://127.0.0.1:" + secSignIdPort;
        Map<String, String> cookies = new HashMap<>();
        // The user name step answers with a JSON redirect to the password step instead of an HTTP
        // redirect.
        assertTrue(post(server + "/rest/login/v1/DashboardLogin", "username=admin", cookies).contains("\"sendredirect\":\"/rest/login/v1/Password\""));
        // a wrong password gets the password step's refusal, and the login goes on
        assertTrue(post(server + "/rest/login/v1/Password", "password=11111111", cookies).contains("\"usrpwdinvalid\":true"));
        // the login begun again from the user name form goes on to the password step
        assertTrue(post(server + "/rest/login/v1/DashboardLogin", "username=admin", cookies).contains("\"sendredirect\":\"/rest/login/v1/Password\""));
        // Only after the correct password does the redirect point to the dashboard root.
        assertTrue(post(server + "/rest/login/v1/Password", "password=" + PIN, cookies).contains("\"sendredirect\":\"/\""));

        HttpURLConnection dashboard = open(server + "/", null);
        dashboard.setRequestProperty("Cookie", String.join("; ", cookies.values()));
        assertEquals(200, dashboard.getResponseCode());
        String page = read(dashboard);
        assertTrue(page.contains("admin (test)") && page.contains("/rest/login/v1/DashboardLogout"), page);

        // the session is the SecSign ID's: its SMS history answers for it
        HttpURLConnection sms = open(server + "/rest/v2/SmsHistory", null);
        sms.setRequestProperty("Cookie", String.join("; ", cookies.values()));
        sms.setRequestProperty("Accept", "application/json");
        assertTrue(read(sms).contains("\"smshistoryuser\":\"admin\""));
    }

    /** Posts a form and keeps the cookies that the answer sets. */
    private static String post(String url, String form, Map<String, String> cookies) throws Exception {
        // A null user keeps open from adding basic credentials, so the form post relies only on
        // the cookies given.
        HttpURLConnection con = open(url, null);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (!cookies.isEmpty()) {
            con.setRequestProperty("Cookie", String.join("; ", cookies.values()));
        }
        con.setDoOutput(true);
        con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // A non-200 status fails the test here, before any cookie is taken from the answer.
        assertEquals(200, con.getResponseCode());
        for (String cookie : con.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
            // Each Set-Cookie value must contain a semicolon; for sid=abc; Path=/ the pair is
            // sid=abc and the key sid.
            String pair = cookie.substring(0, cookie.indexOf(';'));
            cookies.put(pair.substring(0, pair.indexOf('=')), pair);
        }
        return read(con);
    }

    @Test
    void dashboardPageCarriesTheMetaTagsWithTheFaviconTheyName() throws Exception {
        // The ServerConfiguration path with basic credentials and text/html Accept returns the
        // dashboard page rather than JSON.
        HttpURLConnection dashboard = open("https://127.0.0.1:" + secSignIdPort + "/rest/v1/ServerConfiguration", "admin:" + PIN);
        assertEquals(200, dashboard.getResponseCode());
        String page = read(dashboard);
        assertTrue(page.contains("<link rel=\"icon\" href=\"/favicon.ico\">"), page);
        // the icon that the template names is read as the organisation's favicon
        String favicon = RequestContext.getInstance().getOrgTheme(1L).getCustomLogoDataUri();
        assertTrue(favicon != null && favicon.startsWith("data:image/x-icon;base64,"), favicon);
        // The favicon is also fetched on the plain web server port, without credentials.
        assertEquals(200, open("http://127.0.0.1:" + webPort + "/favicon.ico", null).getResponseCode());
    }

    @Test
    void tlsWebServerServesBesideThePlainOne() throws Exception {
        HttpURLConnection tls = open("https://127.0.0.1:" + tlsWebPort + "/css/main.css", null);
        assertEquals(200, tls.getResponseCode());
        assertEquals("TLSWebServer", tls.getHeaderField("Server"));
        HttpURLConnection plain = open("http://127.0.0.1:" + webPort + "/css/main.css", null);
        assertEquals(200, plain.getResponseCode());
        // Both reads consume each connection's body once; equal bodies show both servers serve the
        // same stylesheet.
        assertEquals(read(tls), read(plain));
    }

    @Test
    void savedColoursAndHeadingStyleReachTheStylesheetsOfTheLoginPageAndTheDashboard() throws Exception {
        String json = "Content-Type: application/json";
        // The first save sets --primary and --login-bg; the second sets only --primary, so the
        // expected CSS has --primary #778899 from the second and --login-bg #445566 still from the
        // first.
        assertEquals(200, call("POST", "/rest/custom/v1/Theme", "{\"colors\":{\"--primary\":\"#112233\",\"--login-bg\":\"#445566\"}}", json).code);
        assertEquals(200, call("POST", "/rest/custom/v1/Theme", "{\"colors\":{\"--primary\":\"#778899\"}}", json).code);
        assertEquals(200, call("POST", "/rest/custom/v1/Theme",
                "{\"styles\":{\"H1\":{\"stylename\":\"H1\",\"color\":\"#abcdef\",\"fontsize\":\"3rem\",\"fontweight\":\"800\"}}}", json).code);
        // The login page is read without credentials and the dashboard with them; both must link
        // stylesheets carrying the saved theme.
        for (String page : new String[] { read(open("https://127.0.0.1:" + secSignIdPort + "/rest/login/v1/DashboardLogin", null)),
                read(open("https://127.0.0.1:" + secSignIdPort + "/rest/v1/ServerConfiguration", "admin:" + PIN)) }) {
            String css = stylesheetsOf(page);
            assertTrue(css.contains("--primary: #778899;") && css.contains("--login-bg: #445566;") && css.contains("--fs-h1: 3rem;")
                    && css.contains("color: var(--primary)") && css.contains("var(--fs-h1"), css);
        }
    }

    @Test
    void theSecondFontMadeTheDashboardFontIsTheStylesheetsFontFace() throws Exception {
        // Short ASCII markers stand in for the font files so the decoded font face can be compared
        // as text.
        byte[][] fonts = { "FONT-ONE".getBytes(StandardCharsets.UTF_8), "FONT-TWO".getBytes(StandardCharsets.UTF_8) };
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            String upload = "--fontboundary\r\nContent-Disposition: form-data; name=\"font_file\"; filename=\"font" + i + ".ttf\"\r\n\r\n"
                    + new String(fonts[i], StandardCharsets.UTF_8) + "\r\n--fontboundary--\r\n";
            // The greedy leading .* makes the regex keep the digits of the last orgthemefontid in
            // the upload answer.
            ids[i] = call("POST", "/rest/custom/v1/LogoFont", upload, "Content-Type: multipart/form-data; boundary=fontboundary").body
                    .replaceAll("(?s).*\"orgthemefontid\":(\\d+).*", "$1");
        }
        // The page is read once; each iteration's stylesheetsOf fetches the linked sheets again,
        // so the CSS reflects the font chosen just before.
        String page = read(open("https://127.0.0.1:" + secSignIdPort + "/rest/v1/ServerConfiguration", "admin:" + PIN));
        // the second, then the first font made the dashboard font: the font face carries its bytes
        for (int i = 1; i >= 0; i--) {
            assertEquals(200, call("POST", "/rest/custom/v1/DashboardSettings?dashboardfontid=" + ids[i], "", null).code);
            String css = stylesheetsOf(page);
            assertTrue(css.contains("@font-face"), css);
            // The greedy .* selects the last @font-face block, and the capture takes the base64
            // text up to the closing parenthesis of its data URI.
            String src = css.replaceAll("(?s).*@font-face[^}]*base64,([^)]*)\\).*", "$1");
            assertEquals(new String(fonts[i], StandardCharsets.UTF_8), new String(Base64.getDecoder().decode(src), StandardCharsets.UTF_8));
        }
        // the page's favicon is still the favicon
        String favicon = RequestContext.getInstance().getOrgTheme(1L).getCustomLogoDataUri();
        assertTrue(favicon != null && favicon.startsWith("data:image/x-icon;base64,"), favicon);
    }

    /** The stylesheets that the page links, one after the other. */
    private static String stylesheetsOf(String page) throws Exception {
        StringBuilder css = new StringBuilder();
        // Matches only link tags written exactly in this attribute order and quoting.
        Matcher link = Pattern.compile("<link rel=\"stylesheet\" href=\"([^\"]+)\">").matcher(page);
        while (link.find()) {
            css.append(read(open("https://127.0.0.1:" + secSignIdPort + link.group(1), null)));
        }
        return css.toString();
    }

    /** A browser's request: it asks for HTML and follows no redirect. */
    private static HttpURLConnection open(String url, String user) throws Exception {
        // openConnection does not connect yet, so callers can still set method and headers before
        // the first response read.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Without this, 303 answers would be followed and their Location could not be asserted.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Accept", "text/html");
        if (user != null) {
            // The credentials are name:secret encoded in Base64 for HTTP basic authentication,
            // e.g. admin and the PIN as admin:PIN.
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws Exception {
        // getInputStream throws for error statuses, so read is used only where a success status is
        // expected.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void loginFormOfAUserWithAMobileDeviceGetsItsNextStep() throws Exception {
        RequestContext ctx = RequestContext.getInstance();
        Connection conn = ctx.openConnection();
        try {
            // RETURNING makes the insert yield the new row's id, which the SecSign ID and device
            // rows below refer to.
            long user = StartedServer.sql(conn, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?) RETURNING useridid", 1, 1);
            long id = StartedServer.sql(conn, "INSERT INTO secpki.secsignid(username, useridid, orgid, datecreated) VALUES (?, ?, ?, now()) RETURNING secsignidid",
                    "mobile", user, 1);
            StartedServer.sql(conn, "INSERT INTO secpki.idprofile(useridid) VALUES (?)", user);
            // An active device row for the new identity makes the login form send it to the
            // AccessPass step instead of the password step.
            StartedServer.sql(conn, "INSERT INTO secpki.mobiledevice(secsignidid, active, deviceindex, datecreated) VALUES (?, ?, ?, now())", id, 1, 1);
            ctx.commit(conn);
        } finally {
            ctx.releaseConnection(conn);
        }
        // A fresh cookie map is enough, as only the first login step is checked.
        String answer = post("https://127.0.0.1:" + secSignIdPort + "/rest/login/v1/DashboardLogin", "username=mobile", new HashMap<>());
        assertTrue(answer.contains("\"sendredirect\":\"/rest/login/v1/AccessPass\""), answer);
    }

    @Test
    void aGroupHierarchyRowIsExportedAndImportedAgain() throws Exception {
        assertEquals(200, call("POST", "/rest/v1/UserGroup", "group=HierarchyParent", null).code);
        assertEquals(200, call("POST", "/rest/v1/UserGroup", "group=HierarchyChild", null).code);
        // Maps a user group name to its generic group id through referenceid; it is used twice,
        // bound to the child name first and the parent name second.
        String groups = "(SELECT g.genericusergroupid FROM secpki.genericusergroup g JOIN secpki.usergroup u ON u.usergroupid = g.referenceid WHERE u.name = ?)";
        StartedServer.sql("INSERT INTO secpki.gengrphierarchy(genericusergrpid, parentgenusrgrpid) VALUES (" + groups + ", " + groups + ")",
                "HierarchyChild", "HierarchyParent");
        Answer exported = call("GET", "/rest/v1/SettingsImportExport/x?Configuration=UserGroup", null, null);
        assertEquals(200, exported.code, exported.body);
        // the row is gone, and the import brings it back
        StartedServer.sql("DELETE FROM secpki.gengrphierarchy");
        String boundary = "settingsboundary";
        String upload = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"import_settings\"; filename=\"settings.json\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + exported.body + "\r\n--" + boundary + "--\r\n";
        Answer imported = call("POST", "/rest/v1/SettingsImportExport/x/Import?Import", upload,
                "Content-Type: multipart/form-data; boundary=" + boundary);
        // As in the settings round trip, the first id in the import answer names the import that
        // Confirm applies.
        String id = imported.body.replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
        assertEquals("{\"success\":true}", call("POST", "/rest/v1/SettingsImportExport/x/Confirm?Confirm&id=" + id, "", null).body);
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.gengrphierarchy"));
    }
}
