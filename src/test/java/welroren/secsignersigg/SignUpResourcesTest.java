package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sign-up resources as the resolver finds them for their URL: the administrator's list of
 * open invites, each with the link of the sign-up page, and the public sign-up page, which a
 * disabled sign-up refuses; the invitations of a sign-up configuration; the external user groups
 * (of a directory) that users join by; and the administrator's import of users from a CSV file.
 * An invitation's link hands its sign-up session to the browser, whose form goes on with it.
 */
class SignUpResourcesTest extends AdminRequestTest {

    @BeforeAll
    static void openDatabaseWithAdministrator() throws Exception {
        ctx = StartedServer.open(StartedServer.settings("signuptest"));
        // the local SecSign ID service, as the start registers it
        ctx.setService(new LocalSecSignIdManager(ctx));

        conn = ctx.openConnection();
        StartedServer.insertAdmin(conn, "SysAdmin", 1, true, "ada.admin");
        // the rights to list the invites, to configure the sign-up and invite, to list the external user groups, and to import users
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
                "welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
                "welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", "welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile");
        // Organization 1's group, which the external user group listing must show.
        StartedServer.sql(conn, "INSERT INTO secpki.extusergroup(name, extusergrouptypeid, orgid, externalid) VALUES (?, ?, ?, ?)",
                "Sales", 1, 1, "cn=sales");
        // an open invite, as the administrator's invite mail leaves it
        StartedServer.sql(conn, "INSERT INTO secpki.signupinvite(orgid, otp, emailaddress, signupinvitestate, datecreated) VALUES (?, ?, ?, ?, now())",
                1, "S3cret", "new.user@example.com", 0);
        login(new WebServer(false));
    }

    /** Runs a GET as the web server does: the resolver's class for the path, the given session. */
    private static Map<String, Object> get(String pathAndQuery, ServerSession session) throws Exception {
        return call(StartedServer.message("GET", pathAndQuery, null, null), session);
    }

    /** Runs a request as the web server does; what it wrote is rolled back afterwards. */
    private static Map<String, Object> call(byte[] message, ServerSession session) throws Exception {
        // Every request runs on the shared connection. The rollback in finally undoes its writes
        // even when it throws, so tests don't see each other's data.
        RestRequest rest = StartedServer.handler(server, message, 1L, session);
        try {
            return rest.process(ctx, conn);
        } finally {
            ctx.rollback(conn, null);
        }
    }

    @Test
    void openInvitesAreListedWithTheLinkOfTheSignUpPage() throws Exception {
        Map<String, Object> list = get("rest/v1/SignUp/invites", admin);
        Map<?, ?> invite = (Map<?, ?>) ((Map<?, ?>) list.get("activeinvites")).get("new.user@example.com");
        assertTrue(((String) invite.get("inviteurl")).endsWith("/rest/onboarding/v1/Signup?secret=S3cret"), invite.toString());
        // 19 characters fits a stamp to the second such as yyyy-MM-dd HH:mm:ss, with no fraction.
        assertEquals(19, ((String) invite.get("datecreated")).length(), invite.toString());
    }

    @Test
    void signUpPageIsRefusedWhileNoSignUpIsConfigured() throws Exception {
        // a public page: the web server asks for no login first
        assertTrue(RequestMarker.class.isAssignableFrom(Class.forName(RestRequestResolver.findRequestClassName("rest/onboarding/v1/Signup"))));
        // A null session: the page is reached without any login.
        SecResultException refused = assertThrows(SecResultException.class, () -> get("rest/onboarding/v1/Signup", null));
        assertTrue(refused.getMessage().contains("not allowed"), refused.getMessage());
    }

    @Test
    void invitationWithoutIdReuseLeavesOutAnAddressThatIsASecSignId() throws Exception {
        // the sign-up configuration as the dashboard saves it: the e-mail address alone is the user name, no SecSign ID is reused
        String config = "{\"usecase\":\"loginsignup\",\"inviteduration\":\"12\",\"enableidreuse\":\"false\","
                + "\"signupitems\":[{\"field\":{\"name\":\"email\",\"mandatory\":true,\"username\":true}}]}";
        // Processed directly, not through call(), so the configuration stays on the connection for
        // the invitation below. The rollback after that request also removes it.
        StartedServer.handler(server, StartedServer.message("POST", "rest/v1/SignUp/config", "application/json", config), 1L, admin).process(ctx, conn);
        // The only address to invite is now an existing SecSign ID, which the configuration keeps
        // out.
        StartedServer.insertSecSignId("old.user@example.com", conn);
        // the only address is left out, so nothing is mailed; what was written is rolled back
        SecResultException refused = assertThrows(SecResultException.class, () -> call(StartedServer.message("POST",
                "rest/v1/SignUp/emailinvite", "application/json", "{\"emailtoinvite\":\"old.user@example.com\"}"), admin));
        assertEquals(400, refused.getHttpStatus());
        assertTrue(refused.getMessage().contains("filtered out"), refused.getMessage());
    }

    @Test
    void invitationLinkHandsItsSignUpSessionToTheBrowserForTheForm() throws Exception {
        // the sign-up configuration and the administrator's invite, committed for the server's own connections
        String config = "{\"usecase\":\"loginsignup\",\"inviteduration\":\"12\",\"signupitems\":[{\"field\":{\"name\":\"email\",\"mandatory\":true,\"username\":true}}]}";
        // Committed, because the SecSign ID server reads through its own connections and would not
        // see uncommitted rows.
        StartedServer.process(conn, StartedServer.handler(server, StartedServer.message("POST", "rest/v1/SignUp/config", "application/json", config), 1L, admin));
        StartedServer.sql(conn, "INSERT INTO secpki.signupinvite(orgid, otp, emailaddress, signupinvitestate, datecreated, createdby) VALUES (?, ?, ?, ?, now(), ?)",
                1, "L1nk", "linked.user@example.com", 0, 1);
        ctx.commit(conn);
        // the SecSign ID server that the browser reaches
        SecSignIdServer web = StartedServer.secSignIdServer();
        web.start();
        String signUp = "http://127.0.0.1:" + ctx.getSettings().getSecSignIdPort() + "/rest/onboarding/v1/Signup";
        HttpURLConnection link = (HttpURLConnection) new URL(signUp + "?secret=L1nk").openConnection();
        assertEquals(200, link.getResponseCode());
        // the browser sends the cookie of the link's answer with the form
        HttpURLConnection form = (HttpURLConnection) new URL(signUp).openConnection();
        // split keeps the name=value part and drops the cookie's attributes. valueOf turns a
        // missing header into "null" instead of a NullPointerException.
        form.setRequestProperty("Cookie", String.valueOf(link.getHeaderField("Set-Cookie")).split(";")[0]);
        form.setDoOutput(true);
        // %40 is the form-encoded @.
        form.getOutputStream().write("email=linked.user%40example.com&pw=Secret-123x".getBytes(StandardCharsets.UTF_8));
        // The form ends at the licence check, and the test expects exactly that refusal.
        assertEquals(400, form.getResponseCode());
        String refusal = new String(form.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(refusal.contains("No valid licence"), refusal);
        web.interrupt();
    }

    @Test
    void externalUserGroupsOfTheOrganisationAreListed() throws Exception {
        Map<String, Object> list = get("rest/v1/ExtUserGroup", admin);
        assertTrue(list.toString().contains("Sales"), list.toString());
    }

    @Test
    void usersOfACsvFileAreImportedUnderTheMappedNames() throws Exception {
        // A header row naming the columns, then one user, with CRLF line ends.
        String csv = "mail,first\r\nnew.user@example.com,Nia\r\n";
        // Boundary XyZ. The closing --XyZ-- ends the multipart body.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"csv_file\"; filename=\"users.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--XyZ--\r\n";
        // Maps profile fields to CSV column names. It is URL-encoded because it travels in the
        // query.
        String mapping = java.net.URLEncoder.encode("{\"IdProfile.emailAddress\":\"mail\",\"IdProfile.firstName\":\"first\"}", StandardCharsets.UTF_8);
        // %25mail%25 decodes to %mail%, the mail column used as the user name. body.length()
        // counts characters, which equals bytes here since the body is all ASCII.
        String message = "POST /rest/v1/Enrollment/CSVImport?username=%25mail%25&mapping=" + mapping + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        // behind the licence's user limit, the SecSign ID set up in the database takes the file's values
        StartedServer.insertSecSignId("new.user@example.com", conn);
        // skip-dataset=true is put first among the query parameters. The rest of the request stays
        // as built.
        Map<String, Object> result = call(message.replace("CSVImport?", "CSVImport?skip-dataset=true&").getBytes(StandardCharsets.UTF_8), admin);
        // A Long, so the expected value is 1L.
        assertEquals(1L, result.get("numOfImportedUsers"), result.toString());
    }
}
