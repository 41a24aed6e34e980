/*
 * Runs the ID REST resources end to end against a started server, finding each by its URL. A
 * one-time setup creates an administrator with user id 1 and a profile, grants group 1 the rights
 * in RIGHTS and logs in. Each test then sends requests through call, either with the admin session
 * or with null for no session, and checks the returned map or the HTTP status of the thrown
 * SecResultException. All tests share the static ctx and conn, so the rows a test commits stay in
 * place for the tests after it. Several tests grant group 1 further rights before their request.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

/**
 * The SecSign ID REST resources (details and status of an ID, the password login and two-step login,
 * the onboarding state, timestamp quotas, server sessions, the lock and device requests, the SAML log-in
 * and identity providers) as the resolver
 * finds them for their URL, run for a logged-in administrator or without a session in the started server.
 */
class SecSignIdResourcesTest extends AdminRequestTest {

    /** The rights of the administrators' group. */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
        "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        "welroren.secsignid.rest.v2.Login.login",
        "welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth",
        "welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState",
        "welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode",
        "welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota",
        "welroren.secsignid.rest.v2.SDK.getDeviceList",
        "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
        "welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider",
        "welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails",
        "welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems",
        "welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumber",
        "welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumberForAllUsers",
    };

    @BeforeAll
    static void startServerWithAdministrator() throws Exception {
        // the whole start: the SecSign ID service and its server sessions, the directory services
        ctx = StartedServer.start();
        // One connection is opened for the whole class and reused by every insert and commit
        // below, so all setup rows go through the same connection.
        conn = ctx.openConnection();
        // the ids are the ones generated in the empty tables: 1, 2, ...
        StartedServer.insertAdmin(conn, "SysAdmin", 1, true, "ada.admin");
        // The email and phone number stored for user 1 are the exact values that the details test
        // and the mobile phone test expect back.
        StartedServer.sql(conn, "INSERT INTO secpki.idprofile(useridid, emailaddress, mobilphonenr) VALUES (?, ?, ?)",
                1, "ada@example.org", "+4940123456");
        // the base URL that the tokens name as their audience
        StartedServer.sql(conn, "INSERT INTO secpki.orgconfig(orgid, baseurl) VALUES (?, ?)", 1, "http://127.0.0.1");
        // The rights go to group 1, the administrators' group, so every request sent with the
        // admin session is checked against this list.
        StartedServer.grantRights(conn, 1, RIGHTS);
        // The hostname cache is refreshed only after the orgconfig row is inserted, so the cache
        // holds the base URL that the tokens name as their audience.
        OrgConfigDao.refreshHostnameCache(ctx, conn);
        // Logging in comes last, once the user, the profile and the rights all exist.
        login(StartedServer.secSignIdServer());
    }

    @Test
    void detailsAndStatusOfTheSecSignIdAreShown() throws Exception {
        // The details map is keyed by the login name, and the profile sits under that key as
        // idprofile.
        Map<String, Object> details = call(admin, "GET", "rest/v1/SecSignId/ada.admin");
        Map<?, ?> profile = (Map<?, ?>) ((Map<?, ?>) details.get("ada.admin")).get("idprofile");
        assertEquals("ada@example.org", profile.get("email"), details.toString());
        Map<String, Object> status = call(admin, "GET", "rest/v1/SecSignId/ada.admin/status");
        assertTrue(status.toString().contains("statustext=active"), status.toString());
        // An ID that does not exist makes call throw instead of returning an empty map.
        assertThrows(SecResultException.class, () -> call(admin, "GET", "rest/v1/SecSignId/nobody.here"));
    }

    @Test
    void loginChecksThePasswordAndTellsTheOnboardingState() throws Exception {
        // The password is set directly through the business layer and committed before any login
        // request checks it.
        setPassword("Correct-Horse-7");
        // A wrong password still returns a normal answer, with pwdcorrect false rather than an
        // error status.
        assertEquals(Boolean.FALSE, call(admin, "POST", "rest/v2/Login?secsignid=ada.admin&password=wrong").get("pwdcorrect"));
        Map<String, Object> login = call(admin, "POST", "rest/v2/Login?secsignid=ada.admin&password=Correct-Horse-7");
        assertEquals(Boolean.TRUE, login.get("pwdcorrect"), login.toString());
        // The administrator has no device registered, so a correct login reports that onboarding
        // is still pending.
        assertEquals("ONBOARDING_PENDING", login.get("status"), login.toString());
        // two-step: a wrong password ends the request, a right one asks for the onboarding by call
        assertEquals(401, assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v2/TwoStepAuth?secsignid=ada.admin&password=wrong")).getHttpStatus());
        // With the right password, the two-step login answers with callonboarding true instead of
        // completing.
        assertEquals(Boolean.TRUE, call(admin, "POST", "rest/v2/TwoStepAuth?secsignid=ada.admin&password=Correct-Horse-7")
                .get("callonboarding"));
        Map<String, Object> state = call(admin, "GET", "rest/v2/OnBoarding/ada.admin");
        assertEquals("ONBOARDING_PENDING", state.get("status"), state.toString());
        // hasdevice is false because no device row was inserted for user 1.
        assertEquals(Boolean.FALSE, state.get("hasdevice"));
    }

    @Test
    void theLastLoginIsFoundAmongUsesOfBothLoginTypes() throws Exception {
        // a login with the SecSign ID (3) and one through a service (28)
        StartedServer.sql(conn, "INSERT INTO secpki.secsigniduse(secsignidid, datecreated, secsignidusetypeid, servicestatedaddr) VALUES"
                + " (?, now() - CAST(? AS interval), ?, ?), (?, now() - CAST(? AS interval), ?, ?)", 1, "2 days", 3, "portal.example", 1, "1 day", 28, "wiki.example");
        // The commit makes both use rows visible to the details request that follows.
        ctx.commit(conn);
        // lastlogin must be present whichever of the two rows wins: use type 3 from 2 days ago or
        // use type 28 from 1 day ago.
        Map<?, ?> statistics = (Map<?, ?>) ((Map<?, ?>) call(admin, "GET", "rest/v1/SecSignId/ada.admin").get("ada.admin")).get("statistics");
        assertNotNull(statistics.get("lastlogin"), statistics.toString());
    }

    private static void setPassword(String password) throws Exception {
        // The null second argument is passed as it stands; only the ctx and the shared conn are
        // used here.
        SecSignIdBL ids = new SecSignIdBL(ctx, null);
        SecSignID ada = ids.getSecSignIdForUserIdId(1L, conn);
        ids.updatePassword(ada, password, false, conn);
        // Committing makes the new password visible to the REST calls that follow.
        ctx.commit(conn);
    }

    @Test
    void timestampQuotaIsPutAndListed() throws Exception {
        // This stores a quota of 5 timestamps for the administrator's ID.
        call(admin, "POST", "rest/timestamp/v1/TimestmpQuota/ada.admin?action=putquota&numtimestamps=5");
        Map<String, Object> quotas = call(admin, "GET", "rest/timestamp/v1/TimestmpQuota/ada.admin");
        // Only a substring is checked, so any 5 in the listed quotas passes the test.
        assertTrue(quotas.toString().contains("5"), quotas.toString());
        // An unknown action value such as grow is answered with 400.
        assertEquals(400, assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/timestamp/v1/TimestmpQuota/ada.admin?action=grow")).getHttpStatus());
    }

    @Test
    void serverSessionsAreListedOnlyWithTheRight() throws Exception {
        // a log-in session that a request starts is listed with the address it came from
        assertThrows(RestException.class, () -> call(null, "GET", "rest/login/v1/SAML?SAMLRequest=none&org=1"));
        Map<String, Object> sessions = call(admin, "GET", "rest/v1/ServerSession");
        assertTrue(sessions.toString().contains("127.0.0.1"), sessions.toString());
        // A request without a session gets 403, because listing sessions needs the
        // getServerSessionList right.
        assertEquals(403, assertThrows(SecResultException.class, () -> call(null, "GET", "rest/v1/ServerSession")).getHttpStatus());
    }

    @Test
    void fidoStaysBehindTheLicence() throws Exception {
        // The FIDO resource answers 503 even for the administrator, which the test ties to the
        // licence.
        assertEquals(503, assertThrows(SecResultException.class,
                () -> call(admin, "GET", "rest/v2/FIDO/ada.admin")).getHttpStatus());
    }

    @Test
    void lockAndDeviceRequestsRefuseBadTickets() throws Exception {
        // A lock email confirmation with an invalid V value throws, even though no session is
        // needed to reach it.
        assertThrows(SecResultException.class, () -> call(null, "GET", "rest/v2/SecSignLock/EmailConfirmation?V=wrong"));
        // The device list request with only the ID parameter is answered with 400, although group
        // 1 holds the getDeviceList right.
        assertEquals(400, assertThrows(SecResultException.class,
                () -> call(admin, "GET", "rest/v2/SDK/DeviceList?secsignid=ada.admin")).getHttpStatus());
    }

    @Test
    void samlLogInNeedsAReadableRequestAndIdpInitiatedLogInListsTheAllowedProviders() throws Exception {
        RestException refused = assertThrows(RestException.class, () -> call(null, "GET", "rest/login/v1/SAML?SAMLRequest=none&org=1"));
        // The message text is checked so that this refusal is told apart from other REST errors.
        assertTrue(refused.getMessage().contains("failed to create a session"), refused.getMessage());
        StartedServer.sql(conn, "INSERT INTO secpki.samlserviceprov(orgid, name, issuer, assertconsumerurl, nameidsrcattrname) VALUES (?, ?, ?, ?, ?)",
                1, "Wiki", "https://wiki.example/saml", "https://wiki.example/acs", "mail");
        // Linking the provider to group 1 is what makes it show up for the administrator.
        StartedServer.sql(conn, "INSERT INTO secpki.samlspusergroup(usergroupid, samlserviceprovid) VALUES (?, ?)", 1, 1);
        ctx.commit(conn);
        // The key set is compared as a string, so exactly one provider named Wiki must be listed.
        assertEquals("[Wiki]", call(admin, "GET", "rest/v1/IdPInitiatedSAML").keySet().toString());
    }

    @Test
    void samlIdentityProviderIsCreatedWithItsGroupsAndShown() throws Exception {
        // The generic group references group 1 by its name and id, and its row id is what the JSON
        // list names in autoGroupSAML.
        StartedServer.sql(conn, "INSERT INTO secpki.genericusergroup(orgid, name, referenceid, genusergrouptypeid) VALUES (?, ?, ?, ?)",
                1, "SysAdmin", 1, 1);
        ctx.commit(conn);
        // the dashboard sends the provider as JSON, its groups as a list
        Map<String, Object> created = call(admin, "POST", "rest/v1/SAMLIdentityProvider", "application/json", "{\"nameSAML\": \"Keycloak\", \"nameIdPolicy\": \"emailAddress\","
                + " \"ssoServiceUrl\": \"https://idp.example/sso\", \"active\": \"true\", \"autoGroupSAML\": [\"1\"]}");
        // The id returned by the create request is used to fetch the same provider again.
        Object id = created.get("id");
        assertNotNull(id, created.toString());
        Map<String, Object> shown = call(admin, "GET", "rest/v1/SAMLIdentityProvider/" + id);
        // The shown provider must carry both its own name and the name of its linked group.
        assertTrue(shown.toString().contains("Keycloak") && shown.toString().contains("SysAdmin"), shown.toString());
    }

    @Test
    void confirmationItemsAndThePhoneNumberAreShownWithTheirRights() throws Exception {
        Map<String, Object> items = call(admin, "GET", "rest/v1/ConfirmationItem");
        // The userstatus key must be present with a null value, so a missing key and a null value
        // are told apart.
        assertTrue(items.containsKey("userstatus") && items.get("userstatus") == null, items.toString());
        assertEquals(403, assertThrows(SecResultException.class, () -> call(null, "GET", "rest/v1/ConfirmationItem")).getHttpStatus());
        // The returned number must equal the one stored in the profile during setup.
        assertEquals("+4940123456", call(admin, "GET", "rest/v2/MobilePhoneOnBoarding?secsignid=ada.admin").get("mobilephonenumber"));
    }

    @Test
    void samlMetadataIsLoadedFromAServerThatAnswersOnlyGet() throws Exception {
        // This takes the first IPv4 address that is neither loopback nor link-local, because the
        // loader is expected to refuse a loopback URL.
        InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                .findFirst().orElse(null);
        // Without such an address the test is skipped rather than failed.
        assumeTrue(outside != null, "this machine has no network address of its own");
        HttpServer metadata = metadataServer();
        try {
            Map<String, Object> loaded = call(admin, "GET", "rest/v1/SAMLSetup/loadmetadataxml?metadataUrl=http://"
                    + outside.getHostAddress() + ":" + metadata.getAddress().getPort() + "/metadata.xml");
            // The loaded XML must equal the served descriptor exactly, byte for byte once decoded.
            assertEquals(METADATA, loaded.get("xml"), loaded.toString());
        } finally {
            // The server is stopped with no delay even when the assertion fails, so its port is
            // freed.
            metadata.stop(0);
        }
    }

    @Test
    void samlMetadataIsNotLoadedFromAnInternalAddress() throws Exception {
        HttpServer metadata = metadataServer();
        try {
            // A metadata URL on the loopback address is answered with 400, even though the local
            // server would serve it.
            assertEquals(400, assertThrows(SecResultException.class, () -> call(admin, "GET",
                    "rest/v1/SAMLSetup/loadmetadataxml?metadataUrl=http://127.0.0.1:" + metadata.getAddress().getPort() + "/metadata.xml")).getHttpStatus());
        } finally {
            metadata.stop(0);
        }
    }

    @Test
    void samlProviderOfAnotherOrganisationIsNotMadeTheAutoRedirectTarget() throws Exception {
        // The insert right is granted first, so the 404 below comes from the provider's
        // organisation and not from a missing right.
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin");
        // A second organisation is created, so the provider below does not belong to the
        // administrator's organisation 1.
        long other = StartedServer.insert(conn, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "samlother", "Other SAML org");
        long foreign = StartedServer.insert(conn, "INSERT INTO secpki.samlidentityprov(orgid, name) VALUES (?, ?)", other, "Foreign");
        ctx.commit(conn);
        assertEquals(404, assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v1/LoginConfiguration?identityProvId=" + foreign + "&protocol=SAML")).getHttpStatus());
        // Counting rows confirms that the refused request stored no global login setting pointing
        // at the foreign provider.
        assertEquals(0, StartedServer.sql(conn, "SELECT count(*) FROM secpki.globloginsetting WHERE autoredirsamlprvid = ?", foreign));
    }

    /**
     * One string is both the body the test server sends and the value the loading test expects
     * back.
     */
    private static final String METADATA = "<EntityDescriptor entityID=\"https://wiki.example/saml\"/>";

    /** A web server on all addresses of this machine that answers a GET with a service provider's metadata, another method with 405. */
    private static HttpServer metadataServer() throws Exception {
        // Each server start grants the SAML setup right again and commits it, so loading metadata
        // is allowed in both tests.
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups");
        ctx.commit(conn);
        // Port 0 on the wildcard address binds all local addresses to a free port, which the tests
        // read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            byte[] xml = METADATA.getBytes(StandardCharsets.UTF_8);
            boolean get = exchange.getRequestMethod().equals("GET");
            // For GET the length is the exact byte count; for other methods -1 means no body is
            // sent at all.
            exchange.sendResponseHeaders(get ? 200 : 405, get ? xml.length : -1);
            if (get) {
                exchange.getResponseBody().write(xml);
            }
            // The exchange is closed in both branches, which completes the response.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void aTemporaryPasswordResetAndAStatusOtherThanBlockOrUnblockNeedTheirRights() throws Exception {
        StartedServer.insertSecSignId("bob.reset", conn);
        ctx.commit(conn);
        // RIGHTS holds no resetUserPassword right, so the administrator gets 403 for an OTP reset.
        assertEquals(403, assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v1/SecSignId/bob.reset/password/reset?type=otp&action=none")).getHttpStatus());
        // Setting status 0, which is neither block nor unblock, also needs a right that group 1
        // lacks.
        assertEquals(403, assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v1/SecSignId/bob.reset/status?status=0&justification=none")).getHttpStatus());
    }

    @Test
    void aConfirmedPasswordResetStoresTheShadowsHashAndSalt() throws Exception {
        StartedServer.insertSecSignId("bob.confirmed", conn);
        SecSignIdBL ids = new SecSignIdBL(ctx, null);
        SecSignID bob = ids.getSecSignIdForUsername("bob.confirmed", 1L, true, conn);
        // as the confirmation of a reset stores what the reset put in the shadow table
        SecSignIDShadow shadow = SecSignIDShadowDao.fillFromSecSignId(new SecSignIDShadow(), "Reset-Pass-9");
        ids.updatePasswordHashAndSalt(bob, shadow.getPassword(), shadow.getSalt(), conn);
        // The ID is loaded again before the check, so verification uses the stored hash and salt
        // and not the object in memory.
        assertTrue(ids.verifyPassword(ids.getSecSignIdForUsername("bob.confirmed", 1L, true, conn), "Reset-Pass-9", false, conn));
        ctx.commit(conn);
    }

    @Test
    void aTemporaryPasswordIsAnsweredWhenNoMailIsAskedFor() throws Exception {
        StartedServer.insertSecSignId("bob.temp", conn);
        // A separate user is created in organisation 1, with a status row and zero PIN errors, so
        // that a session can log in for it.
        long user = StartedServer.insert(conn, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?)", 1, 1);
        StartedServer.sql(conn, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, pinerrorcount, statuschangedate) VALUES (?, ?, ?, now())", 1, user, 0);
        long group = StartedServer.insert(conn, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", 1, "PasswordResetters");
        StartedServer.sql(conn, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", group, user);
        // Only this new group holds the reset right, so the request succeeds through the
        // resetter's session alone.
        StartedServer.grantRights(conn, group, "welroren.secsignid.rest.v1.SecSignId.resetUserPassword");
        ctx.commit(conn);
        // The session is built for the new user on the shared connection and logged in before the
        // request.
        ServerSession resetter = new SecSignIdSession(user, ctx, conn, 1L);
        resetter.login(conn);
        // No action parameter is sent, so no mail is requested and the temporary password comes
        // back in the answer as pwd.
        Map<String, Object> reset = call(resetter, "POST", "rest/v1/SecSignId/bob.temp/password/reset?type=otp");
        assertEquals("success", reset.get("status"), reset.toString());
        assertNotNull(reset.get("pwd"), reset.toString());
    }

    @Test
    void aConfirmationSmsForAnotherUserNeedsTheRightToUpdateItsProfile() throws Exception {
        StartedServer.insertSecSignId("bob.sms", conn);
        ctx.commit(conn);
        // Sending a confirmation SMS for another user's ID needs the right to update that user's
        // profile, which group 1 lacks, so the answer is 403.
        assertEquals(403, assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v1/SecSignId/bob.sms?update=sendconfirmsms")).getHttpStatus());
    }
}
