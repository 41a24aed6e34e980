/*
 * Runs the authentication REST resources end to end through their URLs against a database prepared
 * once for the class: one administrator with the rights listed below, an organisation base URL and
 * a logged-in session. Calls are made either with that administrator's session or with none, and
 * results are checked both in the returned maps and directly in the secpki tables. The tests share
 * one connection and commit what they insert, so rows added by one test stay visible to the
 * others.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserCertificate;

/**
 * The authentication REST resources (password token, password policy, TOTP, the login steps) as the
 * resolver finds them for their URL, run for a logged-in administrator or without a session against the
 * shipped tables in a database of their own on the PostgreSQL server of this machine.
 */
class AuthenticationResourcesTest extends AdminRequestTest {

    /** The rights of the administrators' group. */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy",
        "welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails",
        "welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList",
        "welroren.secsignid.rest.v2.Token.createPasswordToken",
        "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
        "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
        "welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim",
        "welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList",
        "welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider",
        "welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList",
    };

    @BeforeAll
    static void openDatabaseWithAdministrator() throws Exception {
        ctx = StartedServer.open(StartedServer.settings("authresttest"));
        // as the start does: the local SecSign ID service
        ctx.setService(new LocalSecSignIdManager(ctx));

        conn = ctx.openConnection();
        // the ids are the ones generated in the empty tables: 1, 2, ...
        StartedServer.insertAdmin(conn, "SysAdmin", 1, true, "ada.admin");
        // the base URL that the tokens name as their audience
        StartedServer.sql(conn, "INSERT INTO secpki.orgconfig(orgid, baseurl) VALUES (?, ?)", 1, "http://127.0.0.1");
        // Group 1, the administrators' group, receives each right in RIGHTS; a resource method
        // whose right is not listed needs its own grant, as the delete test does.
        StartedServer.grantRights(conn, 1, RIGHTS);
        // The hostname cache is refreshed after the orgconfig insert so that the base URL just
        // stored is known before the login.
        OrgConfigDao.refreshHostnameCache(ctx, conn);
        // The login comes last, after the administrator, the rights and the base URL exist.
        login(new WebServer(false));
    }

    @Test
    void passwordPolicyListHoldsTheTypesOfTheInitScripts() throws Exception {
        // The listing is a map keyed by policy type as text plus a policytypes entry; in a TreeSet
        // the digit keys sort before policytypes because digits precede letters, and type 7 is
        // expected to be absent.
        Map<String, Object> list = call(admin, "GET", "rest/v1/PasswordPolicyResource");
        // a policy of each type, the organisation's default where it stored none
        assertEquals("[1, 2, 3, 4, 5, 6, 8, 9, policytypes]", new TreeSet<>(list.keySet()).toString());
        // The descriptions come from the policy types of the init scripts; types 1 and 9 are
        // checked by their text.
        assertEquals("PIN & Account", ((Map<?, ?>) list.get("1")).get("description"), list.toString());
        assertEquals("Remote Signature", ((Map<?, ?>) list.get("9")).get("description"), list.toString());
    }

    @Test
    void passwordPolicyIsStoredOnceAndShown() throws Exception {
        // Posting type 2 twice with different minimum lengths must update one stored policy rather
        // than add a second row.
        call(admin, "POST", "rest/v1/PasswordPolicyResource/2?minlength=10&maxlength=40&locklimit=5");
        call(admin, "POST", "rest/v1/PasswordPolicyResource/2?minlength=12&maxlength=40&locklimit=5");
        Map<String, Object> policy = call(admin, "GET", "rest/v1/PasswordPolicyResource/2");
        assertEquals(12, policy.get("minlength"), policy.toString());
        // The database confirms it: exactly one pintanadmin row for type 2, holding the later
        // minimum of 12.
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.pintanadmin WHERE policytypeid = ?", 2));
        assertEquals(12, StartedServer.sql(conn, "SELECT max(minpinlength) FROM secpki.pintanadmin WHERE policytypeid = ?", 2));
    }

    @Test
    void passwordTokenIsIssuedForTheRightPasswordAndVerified() throws Exception {
        // The password is set directly through the business layer and committed, so the REST call
        // below sees it.
        SecSignIdBL ids = new SecSignIdBL(ctx, null);
        SecSignID ada = ids.getSecSignIdForUserIdId(1L, conn);
        ids.updatePassword(ada, "Correct-Horse-7", false, conn);
        ctx.commit(conn);
        // a password token issued in the second of the password change would count as older than it
        Thread.sleep(1100);

        // A wrong password is refused with HTTP 400 and yields no token.
        SecResultException wrong = assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v1/JwtUtil/PWD?secsignid=ada.admin&password=wrong"));
        assertEquals(400, wrong.getHttpStatus());

        Map<String, Object> issued = call(admin, "POST", "rest/v1/JwtUtil/PWD?secsignid=ada.admin&password=Correct-Horse-7");
        String token = (String) issued.get("pwdToken");
        assertNotNull(token, issued.toString());
        // Verification needs no session, so it is called with null; the answer's valid field is a
        // Boolean.
        assertEquals(Boolean.TRUE, call(null, "POST", "rest/v1/JwtUtil/Verify?token=" + token).get("valid"));
        // Replacing the last four characters alters the token's signature part, and the server
        // must answer valid false instead of throwing.
        String forged = token.substring(0, token.length() - 4) + "AAAA";
        assertEquals(Boolean.FALSE, call(null, "POST", "rest/v1/JwtUtil/Verify?token=" + forged).get("valid"));
    }

    @Test
    void totpStaysBehindTheLicence() throws Exception {
        // The TOTP resource is refused with a RestException carrying HTTP 503, which the test
        // takes as the licence not covering it.
        RestException refused = assertThrows(RestException.class,
                () -> call(admin, "POST", "rest/v1/TotpRest/ada.admin?otp=123456"));
        assertEquals(503, refused.getHttpStatus());
    }

    @Test
    void loginStepsNeedNoLoginButOtherRequestsDo() throws Exception {
        // Without a session the password login step answers with a redirect to the dashboard login
        // rather than refusing the call.
        assertEquals("/rest/login/v1/DashboardLogin",
                call(null, "POST", "rest/login/v1/PasswordLoginHandler?password=x").get("sendredirect"));
        // the TOTP step without a login session sends the browser to the start
        assertEquals("/", call(null, "GET", "rest/login/v1/TotpLoginHandler").get("sendredirect"));
        // requiresLogin is asked of the resolved request object: false for the TOTP login step,
        // true for a policy resource.
        assertFalse(request("rest/login/v1/TotpLoginHandler").requiresLogin(conn));
        assertTrue(request("rest/v1/PasswordPolicyResource/2").requiresLogin(conn));
    }

    private static RestRequest request(String path) throws Exception {
        // A raw GET request with a Host header is parsed from bytes; the resolver maps the path to
        // a class name and builds the request on an unconnected socket, so no network traffic is
        // involved.
        HttpRequest get = new HttpRequest(new ByteArrayInputStream(("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8)));
        return RestRequestResolver.createRequestFromPath(RestRequestResolver.findRequestClassName(path),
                new WebConnection(server, new Socket()), get, new RequestTarget(get), 1L, null);
    }

    @Test
    void samlServiceProvidersAreListedWithTheGroupsAllowedToUseThem() throws Exception {
        // The provider row is inserted directly, RETURNING gives its generated id, and the link
        // row grants group 1 access to it.
        long id = StartedServer.sql(conn, "INSERT INTO secpki.samlserviceprov(orgid, name, issuer, assertconsumerurl, nameidsrcattrname) VALUES (?, ?, ?, ?, ?)"
                + " RETURNING samlserviceprovid", 1, "Wiki", "https://wiki.example/saml", "https://wiki.example/acs", "mail");
        StartedServer.sql(conn, "INSERT INTO secpki.samlspusergroup(usergroupid, samlserviceprovid) VALUES (?, ?)", 1, id);
        ctx.commit(conn);
        // The listing is keyed by provider id as text; allowedgroups renders the names of the
        // linked groups, here SysAdmin.
        Map<?, ?> wiki = (Map<?, ?>) call(admin, "GET", "rest/v1/SamlServiceProviderResource").get(String.valueOf(id));
        assertNotNull(wiki);
        assertEquals("SysAdmin", wiki.get("allowedgroups").toString(), wiki.toString());
    }

    @Test
    void samlServiceProvidersWithNewKeysGetCertificatesOfTheSamlRoot() throws Exception {
        // now is taken before the providers are created, so each certificate's notBefore can be
        // compared against it within a two-minute window.
        long now = System.currentTimeMillis();
        X509Certificate[] certs = new X509Certificate[2];
        for (int i = 0; i < 2; i++) {
            // the dashboard's form without a soft key: a new key, certified by the SAML root that the first one creates
            Map<String, Object> created = call(admin, "POST", "rest/v1/SamlServiceProviderResource", "application/json", "{\"name\": \"Sp" + i
                    + "\", \"issuer\": \"https://sp" + i + ".example\", \"consumerurl\": \"https://sp" + i + ".example/acs\","
                    + " \"relaystateidp\": \"r\", \"srcattrname\": \"mail\", \"audiencerestrict\": \"sp\", \"authncontext\": \"c\","
                    + " \"allowedGroup\": [\"1\"]}");
            // softkeyid in the answer names the new softsignunit row whose certificate is read
            // back.
            certs[i] = certificate("SELECT cert FROM secpki.softsignunit WHERE softsignunitid = " + created.get("softkeyid"));
        }
        // the root, stored once under the trusted CA of the init scripts
        X509Certificate root = certificate("SELECT trustedcacert FROM secpki.trustedcacerts WHERE trustedcaid = 600");
        // Each certificate must be valid now, begin within 120000 ms of the start, name the root
        // as issuer and verify with the root's public key.
        for (X509Certificate cert : certs) {
            cert.checkValidity();
            assertTrue(Math.abs(cert.getNotBefore().getTime() - now) < 120_000, cert.getNotBefore().toString());
            assertEquals(root.getSubjectX500Principal(), cert.getIssuerX500Principal());
            cert.verify(root.getPublicKey());
        }
        // The two providers must not share a key pair.
        assertFalse(certs[0].getPublicKey().equals(certs[1].getPublicKey()));
    }

    @Test
    void idpInitiatedSamlResponseNamesTheProvidersNameIdFormat() throws Exception {
        // format 2 of SamlAttrFrmtType, the e-mail address; the NameID is the SecSign ID of the session
        Map<String, Object> created = call(admin, "POST", "rest/v1/SamlServiceProviderResource", "application/json", "{\"name\": \"Mail\","
                + " \"issuer\": \"https://mail.example\", \"consumerurl\": \"https://mail.example/acs\", \"relaystateidp\": \"r\","
                + " \"srcattrname\": \"secSignID\", \"audiencerestrict\": \"mail\", \"authncontext\": \"c\", \"attrfrmttype\": \"2\","
                + " \"allowedGroup\": [\"1\"]}");
        // behind the licence check, which counts the users that a sign unit's new certificate would add: its certificate belongs to the administrator
        X509Certificate cert = certificate("SELECT cert FROM secpki.softsignunit WHERE softsignunitid = " + created.get("softkeyid"));
        // A usercertificate row for the provider's certificate, linked to user 1, is written
        // before the sign units load.
        UserCertificate row = new UserCertificate();
        row.setCertificate(cert.getEncoded());
        // computeCertificateId fills the certificate hash, which the inserts below use both as the
        // row id and as hashcertificate.
        PemUtils.computeCertificateId(row);
        StartedServer.sql(conn, "INSERT INTO secpki.usercertificate(usercertificateid, hashcertificate, certificatetypeid, certificate, serialnumber, useridid)"
                + " VALUES (?, ?, ?, ?, ?, ?)", row.getHashCertificate(), row.getHashCertificate(), 1, cert.getEncoded(), cert.getSerialNumber().toString(10), 1);
        StartedServer.sql(conn, "INSERT INTO secpki.usercrtbelongsto(hashcertificate, useridid) VALUES (?, ?)", row.getHashCertificate(), 1);
        ctx.commit(conn);
        // as the start does: the sign units with which the server signs by itself
        SecAppServerStart.loadSignUnits(ctx);
        // the session of a SecSign ID password login, which names its SecSign ID
        SecSignLoginSession login = new SecSignLoginSession(null, "ada.admin", null, null, 1L);
        // The session gets the administrator's user id and SecSign ID before login, so the NameID
        // taken from it is the administrator's SecSign ID.
        login.setUserId(admin.getUserId());
        login.setSecSignId(admin.getSecSignId());
        login.login(conn);
        Map<String, Object> answer = call(login, "GET", "rest/v1/IdPInitiatedSAML/Mail");
        assertEquals("https://mail.example/acs", answer.get("samlServicePostUrl"), answer.toString());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // samlResp is the SAML response XML in Base64; it is parsed namespace-aware because the
        // NameID and Assertion lookups below go by namespace.
        Document response = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode((String) answer.get("samlResp"))));
        Element nameId = (Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0);
        // Format and text are joined into one string so that a single assertion checks both.
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress ada.admin", nameId.getAttribute("Format") + " " + nameId.getTextContent());
        // the assertion, signed with the provider's key over the element that its reference names by ID
        ((Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0)).setIdAttribute("ID", true);
        // Marking the assertion's ID attribute as an XML ID just above is what lets the
        // signature's same-document reference resolve during validation; without it the referenced
        // element is not found.
        Node signature = response.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        assertEquals("Assertion", signature.getParentNode().getLocalName());
        // Validation uses the public key of the provider certificate read earlier, so it also
        // shows the assertion was signed with the provider's own key.
        DOMValidateContext validation = new DOMValidateContext(cert.getPublicKey(), signature);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation).validate(validation));
    }

    /**
     * Reads one certificate column from a query that must return exactly one row; zero rows or a
     * second row fail the test with the query as message.
     */
    private static X509Certificate certificate(String select) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(select)) {
            assertTrue(rs.next(), select);
            // Column 1 holds the encoded certificate, which the X.509 CertificateFactory decodes.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rs.getBytes(1)));
            assertFalse(rs.next(), select);
            return cert;
        }
    }

    @Test
    void oidcIdTokenClaimIsCreatedAndListed() throws Exception {
        // A claim is created from query parameters; its id in the answer is its key in the
        // listing.
        Map<String, Object> created = call(admin, "POST", "rest/v1/OidcIdTokenClaimResource?name=email&srcattrname=mail");
        Object id = created.get("id");
        assertNotNull(id, created.toString());
        Map<?, ?> claim = (Map<?, ?>) call(admin, "GET", "rest/v1/OidcIdTokenClaimResource").get(String.valueOf(id));
        assertEquals("mail", claim.get("srcattrname"), claim.toString());
        // Without a name, the creation is refused with a SecResultException.
        assertThrows(SecResultException.class, () -> call(admin, "POST", "rest/v1/OidcIdTokenClaimResource?srcattrname=mail"));
    }

    @Test
    void oidcIdentityProviderIsCreatedWithItsFlagsAndListed() throws Exception {
        // the administrators' group as a generic group, which the provider's new users join
        StartedServer.sql(conn, "INSERT INTO secpki.genericusergroup(orgid, name, referenceid, genusergrouptypeid) VALUES (?, ?, ?, ?)",
                1, "SysAdmin", 1, 1);
        // The generic group with reference id 1 must exist and be committed before the provider
        // names it in autoGroupOIDC.
        ctx.commit(conn);
        // the dashboard sends the provider as JSON, its groups as a list
        call(admin, "POST", "rest/v1/OidcIdentityProviderHandler", "application/json", "{\"name\": \"Azure\","
                + " \"authorizationUrl\": \"https://login.example/authorize\", \"tokenUrl\": \"https://login.example/token\","
                + " \"clientId\": \"c1\", \"clientSecret\": \"s1\", \"redirectUri\": \"https://127.0.0.1/cb\","
                + " \"active\": \"true\", \"onBoarding\": \"false\", \"graphAPI\": \"false\", \"autoGroupOIDC\": [\"1\"]}");
        Map<String, Object> providers = call(admin, "GET", "rest/v1/IdentityProvRestHandler");
        // The first provider in the listing is taken; idptype OIDC and the authorization URL
        // identify it as the one just created.
        Map<?, ?> azure = (Map<?, ?>) providers.values().iterator().next();
        assertEquals("OIDC", azure.get("idptype"), providers.toString());
        assertEquals("https://login.example/authorize", azure.get("url"), azure.toString());
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT active, onboarding, usegraphapi FROM secpki.oidcidentityprov")) {
            rs.next();
            // The string flags true, false and false are stored as the integers 1, 0 and 0.
            assertEquals("1 0 0", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }
    }

    @Test
    void oidcIdentityProviderIsDeletedByTheKeyItIsListedUnder() throws Exception {
        // Deletion needs a right that is not in RIGHTS, so it is granted here; the provider is
        // inserted with the fixed id 7.
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider");
        StartedServer.sql(conn, "INSERT INTO secpki.oidcidentityprov(oidcidentityprovid, orgid, name) VALUES (?, ?, ?)", 7, 1, "Old");
        ctx.commit(conn);
        // The delete path uses the listing key, type OIDC followed by the id, so OIDC7 removes row
        // 7.
        call(admin, "DELETE", "rest/v1/IdentityProvRestHandler/OIDC7");
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*) FROM secpki.oidcidentityprov WHERE oidcidentityprovid = 7")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void onlyPendingSessionsAreFetchedAndOpen() {
        // The third argument is the starting state; after setFetched, the session created with 1
        // reports state 7 and counts as both pending and open.
        AuthSession pending = new AuthSession(1L, 1L, 1, "s", "d", null, "t", "ada", false, false, null, null, null, false, 60);
        pending.setFetched(true);
        assertEquals(7, pending.getState());
        assertTrue(AuthSession.isPending(pending) && AuthSession.isOpen(pending));
        AuthSession done = new AuthSession(1L, 2L, 3, "s", "d", null, "t", "ada", false, false, null, null, null, false, 60);
        done.setFetched(true);
        // A session created with state 3 keeps state 3 after fetching and is not pending; null is
        // not pending either.
        assertEquals(3, done.getState());
        assertFalse(AuthSession.isPending(done) || AuthSession.isPending(null));
    }

    @Test
    void passwordPolicyWithTheMinimumAboveTheMaximumIsRefusedAsBadInput() {
        // A minimum length of 12 above a maximum of 8 is refused as bad input with HTTP 400.
        SecResultException refused = assertThrows(SecResultException.class,
                () -> call(admin, "POST", "rest/v1/PasswordPolicyResource/2?minlength=12&maxlength=8"));
        assertEquals(400, refused.getHttpStatus(), refused.getMessage());
    }
}
