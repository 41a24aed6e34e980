package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;

/**
 * The REST resources of the XS2A two-step authentication, the SAML authentication session and the
 * identity verification, as the resolver finds them for their URL, run for a logged-in user of a
 * TPP in the started server.
 */
class AuthSessionResourcesTest extends AdminRequestTest {

    /**
     * Only the three XS2A methods are granted to user 1.
     */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.AIStwoStepAuthentication",
        "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.getTwoStepAuthenticationState",
        "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.cancelTwoStepAuthentication",
    };
    private static final String PASSWORD = "Correct-Horse-7";

    private static ServerSession tpp;

    @BeforeAll
    static void startServerWithUser() throws Exception {
        ctx = StartedServer.start();
        conn = ctx.openConnection();
        // The first inserted admin is user 1, the ID that all later rows and sessions refer to.
        StartedServer.insertAdmin(conn, "TPP", 17, false, "ada");
        StartedServer.sql(conn, "INSERT INTO secpki.idprofile(useridid, emailaddress) VALUES (?, ?)", 1, "ada@example.org");
        // the phone that the authentication sessions wait for, and the base URL the tokens name as audience
        StartedServer.sql(conn, "INSERT INTO secpki.mobiledevice(datecreated, active, deviceindex, devicename, secsignidid) VALUES (now(), ?, ?, ?, ?)",
                1, 1, "phone", 1);
        StartedServer.sql(conn, "INSERT INTO secpki.orgconfig(orgid, baseurl) VALUES (?, ?)", 1, "http://127.0.0.1");
        StartedServer.grantRights(conn, 1, RIGHTS);
        ctx.commit(conn);
        OrgConfigDao.refreshHostnameCache(ctx, conn);
        SecSignIdBL ids = new SecSignIdBL(ctx, null);
        SecSignID ada = ids.getSecSignIdForUserIdId(1L, conn);
        // The password is set through the business layer, so the stored form is the one the XS2A
        // login checks PASSWORD against.
        ids.updatePassword(ada, PASSWORD, false, conn);
        // Committed before the session logs in, so the login sees the new password.
        ctx.commit(conn);
        tpp = new SecSignIdSession(1L, ctx, conn, 1L);
        tpp.login(conn);
        server = StartedServer.secSignIdServer();
    }

    /** Creates the request as the web server does: the resolver's class for the path, with the session. */
    private static RestRequest request(ServerSession session, String method, String pathAndQuery, String headers, String type,
            String body) throws Exception {
        // Content-Length counts characters, which equals the UTF-8 byte count only because every
        // body here is ASCII. GET requests carry no Content-Type, so their callers pass a null
        // type. The empty line ends the head.
        String head = method + " /" + pathAndQuery + " HTTP/1.1\r\nHost: 127.0.0.1\r\nAccept: application/json\r\n" + headers
                + (method.equals("POST") ? "Content-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n" : "") + "\r\n";
        return StartedServer.handler(server, (head + body).getBytes(StandardCharsets.UTF_8), 1L, session);
    }

    private static Map<String, Object> call(ServerSession session, String method, String pathAndQuery, String headers, String type,
            String body) throws Exception {
        return StartedServer.process(conn, request(session, method, pathAndQuery, headers, type, body));
    }

    @Test
    void xs2aPasswordGivesAShortTermTokenThatStartsTheAisConsent() throws Exception {
        String form = "application/x-www-form-urlencoded";
        // A wrong password answers pwdcorrect false instead of throwing.
        assertEquals(Boolean.FALSE, call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth?secsignid=ada&password=wrong", "", form, "")
                .get("pwdcorrect"));
        Map<String, Object> login = call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth?secsignid=ada&password=" + PASSWORD, "", form, "");
        assertEquals(Boolean.TRUE, login.get("pwdcorrect"), login.toString());
        // The header ends in CRLF because it is spliced unchanged into the request head.
        String bearer = "Authorization: Bearer " + login.get("authorizationToken") + "\r\n";

        // A validUntil far ahead keeps the consent from expiring while the test runs.
        String consent = "{\"tppName\":\"Book shop\",\"xs2aResourceId\":\"AIS 1\",\"accounts\":[\"all-accounts\"],"
                + "\"validUntil\":\"2099-04-15T14:47:14.889+01:00\"}";
        Map<String, Object> started = call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth/ais-consent", bearer, "application/json", consent);
        Object id = started.get("authsessionid");
        assertNotNull(id, started.toString());
        assertEquals("Book shop", started.get("servicename"));
        // the same consent again reuses the pending session; its state is asked with the token
        assertEquals(id, call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth/ais-consent", bearer, "application/json", consent).get("authsessionid"));
        Map<String, Object> state = call(tpp, "GET", "rest/xs2a/v1/XS2ATwoStepAuth/" + id, bearer, null, "");
        // State 1 is what a just-started session answers.
        assertEquals(1, state.get("authsessionstate"), state.toString());
        assertEquals("ada", state.get("secsignidusername"));

        // another consent under the same token is refused, and so is a request without the token
        String other = consent.replace("AIS 1", "AIS 2");
        // 400 here means the token stays tied to its first consent.
        assertEquals(400, assertThrows(SecResultException.class,
                () -> call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth/ais-consent", bearer, "application/json", other)).getHttpStatus());
        assertEquals(400, assertThrows(SecResultException.class,
                () -> call(tpp, "GET", "rest/xs2a/v1/XS2ATwoStepAuth/" + id, "", null, "")).getHttpStatus());
    }

    @Test
    void xs2aCancelEndsTheAuthenticationSessionOfTheToken() throws Exception {
        String form = "application/x-www-form-urlencoded";
        Map<String, Object> login = call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth?secsignid=ada&password=" + PASSWORD, "", form, "");
        String bearer = "Authorization: Bearer " + login.get("authorizationToken") + "\r\n";
        // A new login and another resource ID keep this session apart from the one the other XS2A
        // test leaves pending.
        String consent = "{\"tppName\":\"Bank\",\"xs2aResourceId\":\"AIS 3\",\"accounts\":[\"DE02120300000000202051\"],"
                + "\"validUntil\":\"2099-04-15T14:47:14.889+01:00\"}";
        Object id = call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth/ais-consent", bearer, "application/json", consent).get("authsessionid");
        Map<String, Object> canceled = call(tpp, "POST", "rest/xs2a/v1/XS2ATwoStepAuth/cancel/" + id, bearer, form, "");
        // Cancelling answers state 6, and the manager must store 6 as well, not only report it.
        assertEquals(6, canceled.get("authsessionstate"), canceled.toString());
        assertEquals(6, ctx.getSecSignIdManager().getSessionState((Long) id, 1L).getStatus());
    }

    @Test
    void samlAuthSessionAnswersTheStateOfItsOwnAuthenticationSession() throws Exception {
        SamlServerSession saml = new SamlServerSession("saml-session-1", "ada", InetAddress.getLoopbackAddress(), "test", 1L);
        // The pending authentication session is created directly in the manager for ada and then
        // bound to the SAML session.
        AuthSession pending = ctx.getSecSignIdManager().requestAuthSession("ada", 1L, null, null, "SAML", "SAML", null, null, null,
                false, false, false, null, 0, null, null, conn).getSession();
        saml.setAuthSession(pending);
        Map<String, Object> state = call(saml, "GET", "rest/v1/SAMLAuthSession/" + pending.getId(), "", null, "");
        assertEquals(1, state.get("authsessionstate"), state.toString());
        assertEquals("ada", state.get("secsignidusername"));
        // only the session's own authentication session is answered, and only to a session
        assertEquals(404, assertThrows(SecResultException.class,
                () -> call(saml, "GET", "rest/v1/SAMLAuthSession/" + (pending.getId() + 1), "", null, "")).getHttpStatus());
        // Without a session, doGet is called directly and also answers 404.
        assertEquals(404, assertThrows(SecResultException.class,
                () -> request(null, "GET", "rest/v1/SAMLAuthSession/" + pending.getId(), "", null, "").doGet(ctx, conn)).getHttpStatus());
        // a log-in step of another session than a SAML one is sent back to the start
        assertEquals(400, assertThrows(SecResultException.class,
                () -> call(tpp, "POST", "rest/v1/SAMLAuthSession/1", "", "application/x-www-form-urlencoded", "secsignid=ada&password=x"))
                .getHttpStatus());
    }

    @Test
    void identityVerificationListsTheProvidersBehindThePortalLicence() throws Exception {
        // without the signature portal option of a licence the resource refuses every method
        assertEquals(405, assertThrows(SecResultException.class,
                () -> call(tpp, "GET", "rest/v1/IdentityVerificationHandler?workflowAction=21", "", null, "")).getHttpStatus());
        // the signature portal's session of the user
        ServerSession portal = new PortalSession("portal-1", "ada", InetAddress.getLoopbackAddress(), "test", null, 1L);
        // The portal session acts for the same user 1.
        portal.setUserId(tpp.getUserId());
        RestRequest behindLicence = request(portal, "GET", "rest/v1/IdentityVerificationHandler?workflowAction=21", "", null, "");
        // as the web server's handling keeps them for the services of the request
        ctx.setAttribute(Connection.class, conn);
        ctx.setAttribute(ServerSession.class, portal);
        // doGet is run directly so the result map can be read afterwards.
        behindLicence.doGet(ctx, conn);
        // no provider is configured for the org: empty lists and the workflow configuration's defaults
        Map<String, Object> state = behindLicence.getResultMap();
        assertEquals(java.util.List.of(), state.get("userremsigprovlist"), state.toString());
        assertTrue(state.get("config").toString().contains("___external=false"), state.toString());
        // An unknown query action answers 400.
        RestRequest unknown = request(tpp, "POST", "rest/v1/IdentityVerificationHandler?Other", "", "application/x-www-form-urlencoded", "");
        assertEquals(400, assertThrows(SecResultException.class, () -> unknown.doPost(ctx, conn)).getHttpStatus());
    }
}
