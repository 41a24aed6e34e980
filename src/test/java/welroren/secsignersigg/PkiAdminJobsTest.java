/*
 * Drives the PKI administration's REST endpoints for one administrator. A single setup opens a
 * server context and its database, inserts an administrator with ID 1, grants it the rights listed
 * below and logs it in. Each test then sends its requests with that administrator's session
 * through the call helpers and reads the answers as maps. All tests share the static context, the
 * one open connection and organisation 1, so rows a test leaves behind stay visible to later
 * tests. Rows for organisation 2, or for no organisation, are inserted with direct SQL to check
 * that lists and details keep to the administrator's organisation.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PKI administration's REST resources as the resolver finds them for their URL, run for a
 * logged-in administrator against the shipped tables in a database of their own on the PostgreSQL
 * server of this machine: seal and sign configurations, the certificate configuration, the
 * certificate service managers, trust centers, registration authorities, certificate profiles and
 * the certificate registry.
 */
class PkiAdminJobsTest extends AdminRequestTest {

    /** The rights of the administrators' group. */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
        "welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
        "welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails",
        "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
        "welroren.secsignid.rest.v1.SealConfig.deleteSealConfig",
        "welroren.secsignid.rest.v1.SignConfig.createSignConfig",
        "welroren.secsignid.rest.v1.SignConfig.getSignConfigList",
        "welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
        "welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration",
        "welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList",
        "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
        "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
        "welroren.secsignid.rest.v1.TrustCenter.importCertificateStack",
        "welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList",
        "welroren.secsignid.rest.v1.CertProfile.getCertProfileList",
        "welroren.secsignid.rest.v1.CertProfile.createCertProfile",
        "welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails",
        "welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList",
        "welroren.secsignid.rest.certocsp.v1.Cert.importCert",
        "welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList",
    };

    /**
     * Runs once before every test of the class. The administrator row and its rights are written
     * through the open connection before logging in, and the user-ID-1 lookup afterwards reads
     * that same row. ID 1 is also the value the tests later expect as modifiedby.
     */
    @BeforeAll
    static void openDatabaseWithAdministrator() throws Exception {
        // ctx is static and serves every test, including the explicit commit in the PIN-letter
        // test.
        ctx = StartedServer.open(StartedServer.settings("pkiresttest"));

        // This one connection stays open for the whole class. The direct inserts and deletes of
        // the tests go through it.
        conn = ctx.openConnection();
        StartedServer.insertAdmin(conn, "SysAdmin", 1, true, "ada.admin");
        StartedServer.grantRights(conn, 1, RIGHTS);
        login(new WebServer(false));
        // as after a SecSign ID login of the administrator
        admin.setSecSignId(new SecSignIdBL(ctx, null).getSecSignIdForUserIdId(1L, conn));
    }

    /** Runs a request as the web server does: the resolver's class for the path, the administrator's session. */
    private static Map<String, Object> call(String method, String pathAndQuery, String form) throws Exception {
        // Form parameters travel in the query string, so form is empty or null in every call here.
        // A list answer is a map keyed by each row's ID as text, and a single object is a map
        // keyed by field name.
        return call(admin, method, pathAndQuery, "application/x-www-form-urlencoded", form);
    }

    /**
     * Under multipart/form-data, parts are split on lines made of two dashes and this boundary, so
     * the caller's body must use the same string.
     */
    private static Map<String, Object> multipart(String path, String boundary, String body) throws Exception {
        return call(admin, "POST", path, "multipart/form-data; boundary=" + boundary, body);
    }

    @Test
    void sealAndSignConfigurationsAreStoredForTheOrgAndDeleted() throws Exception {
        // The create answer carries the new row's id. It is turned into text because list answers
        // key their rows by ID as a string.
        Object sealId = call("POST", "rest/v1/SealConfig?shortname=Seal1&description=company%20seal", "").get("id");
        Map<?, ?> seal = (Map<?, ?>) call("GET", "rest/v1/SealConfig", null).get(String.valueOf(sealId));
        assertNotNull(seal, "the seal configuration is listed for the administrator's organisation");
        assertEquals("Seal1", seal.get("shortname"));
        // assertEquals compares boxed values, so modifiedby must come back as a Long 1 (the
        // administrator from setup); an Integer 1 would fail.
        assertEquals(1L, seal.get("modifiedby"), seal.toString());

        call("DELETE", "rest/v1/SealConfig/" + sealId, null);
        // An empty list after the delete shows the only seal configuration of organisation 1 is
        // gone. Rows of organisation 2 that another test inserts do not appear here.
        assertTrue(call("GET", "rest/v1/SealConfig", null).isEmpty());

        // The sign configuration is not deleted, and no other test in this class lists sign
        // configurations.
        Object signId = call("POST", "rest/v1/SignConfig?shortname=Sign1&description=signer", "").get("id");
        assertEquals("Sign1", ((Map<?, ?>) call("GET", "rest/v1/SignConfig", null).get(String.valueOf(signId))).get("shortname"));
    }

    @Test
    void certificateConfigurationKeepsTheLtaShortNameAndItsModifier() throws Exception {
        // A POST with an empty body: the LTA short name is sent as a query parameter.
        call("POST", "rest/v1/CertificateConfig?orgshortnamelta=LTA1", "");
        Map<String, Object> config = call("GET", "rest/v1/CertificateConfig", null);
        assertEquals("LTA1", config.get("orgshortnamelta"), config.toString());
        assertEquals(1L, config.get("modifiedby"), config.toString());
        // Only the presence of datechanged is checked, because its value depends on the clock.
        assertNotNull(config.get("datechanged"), config.toString());
        // the generation of certificates stays behind the licence
        assertEquals(Boolean.FALSE, config.get("certGenEnabledByLicence"));
    }

    @Test
    void ldifCertificateOfAnUntrustedIssuerIsReportedAndNotImported() throws Exception {
        // The certificate is read from a PEM file as ASCII text, so only its base64 body needs to
        // be cut out.
        String pem = new String(Files.readAllBytes(new File("conf/secsigner/softcert.pem").toPath()), StandardCharsets.US_ASCII);
        // 27 is the length of the "-----BEGIN CERTIFICATE-----" marker, so the substring starts
        // right after it. Removing all whitespace joins the base64 body into one line for the LDIF
        // value.
        String der = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----") + 27, pem.indexOf("-----END CERTIFICATE-----"))
                .replaceAll("\\s", "");
        // In LDIF, the double colon after the attribute name marks a base64 value. CRLF separates
        // the multipart headers and boundaries, while the LDIF lines inside the part end in plain
        // newlines.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"cert\"; filename=\"certs.ldif\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\ndn: cn=Alice,o=Example\nuserCertificate:: " + der + "\n\r\n--XyZ--\r\n";
        Map<String, Object> imported = multipart("rest/certocsp/v1/Cert", "XyZ", body);
        // Both counts are compared as Long. One entry failing with nothing imported, plus the "was
        // not found" message, is the refusal expected for an issuer that is not found.
        assertEquals(0L, imported.get("numberOfCertsImported"), imported.toString());
        assertEquals(1L, imported.get("numberOfCertsError"), imported.toString());
        assertTrue(imported.get("importErrMsg").toString().contains("was not found"), imported.toString());
        // An overallResultCount of 0 confirms the refused certificate was not stored at all.
        assertEquals(0L, call("GET", "rest/certocsp/v1/Cert", null).get("overallResultCount"));
    }

    @Test
    void certificateProfilesAreListedAndAnIncompleteProfileIsRefused() throws Exception {
        assertTrue(call("GET", "rest/v1/CertProfile", null).isEmpty());
        // This create lacks hashalgid and every selection parameter. The refusal is expected as a
        // thrown SecResultException carrying HTTP 400.
        SecResultException incomplete = assertThrows(SecResultException.class,
                () -> call("POST", "rest/v1/CertProfile?profilename=Staff&rsakeybits=2048&validdays=365", ""));
        assertEquals(400, incomplete.getHttpStatus());
        // A refused create must leave no profile row behind.
        assertTrue(call("GET", "rest/v1/CertProfile", null).isEmpty());

        // the dashboard's profile of the organisation, without PIN letter, one without an organisation and one of another
        String own = String.valueOf(call("POST", "rest/v1/CertProfile?profilename=Staff&rsakeybits=2048&validdays=365&hashalgid=1"
                + "&commonnamesel=1&restrictionsel=0&ocspurlsel=0&crldistpointsel=0&sandnsnamesmax=0&givennamesel=0&surnamesel=0"
                + "&titlesel=0&countrynamesel=0&stateorprovincesel=0&localitynamesel=0&streetaddresssel=0&postalcodesel=0&orgnamesel=0"
                + "&orgunitnamesel=0&sanrfc822namesel=0&usrprinciplnamesel=0&csruploadsel=0&passwordsendmodeid=0&signmodeid=0", "").get("id"));
        // Inserted without orgid, so this profile belongs to no organisation. insert returns the
        // new key, which is turned into text to match the list's keys.
        String shared = String.valueOf(StartedServer.insert(conn, "INSERT INTO secpki.certprofile(profilename, active) VALUES (?, ?)", "Shared", 1));
        // A profile of organisation 2, which must not appear in either list.
        StartedServer.insert(conn, "INSERT INTO secpki.certprofile(orgid, profilename, active) VALUES (?, ?, ?)", 2, "Other", 1);
        // The full list answers the organisation's own profile together with the one that has no
        // organisation.
        assertEquals(Set.of(own, shared), call("GET", "rest/v1/CertProfile", null).keySet());
        // ActiveOnly is expected to answer only the organisation's own profile, even though the
        // shared row was inserted with active 1 as well.
        assertEquals(Set.of(own), call("GET", "rest/v1/CertProfile/ActiveOnly", null).keySet());
        assertEquals("Staff", call("GET", "rest/v1/CertProfile/" + own, null).get("profilename"));
    }

    @Test
    void profileDetailsNameThePinLetterOfTheProfile() throws Exception {
        // Letter and profile are written directly for organisation 1, so the details answer can be
        // checked for the letter fields joined to the profile.
        long letter = StartedServer.insert(conn, "INSERT INTO secpki.regauthpinletter(orgid, name, filename) VALUES (?, ?, ?)", 1, "Letter one", "letter1.pdf");
        long profile = StartedServer.insert(conn, "INSERT INTO secpki.certprofile(orgid, profilename, active, regauthpinletterid) VALUES (?, ?, ?, ?)",
                1, "Lettered", 1, letter);
        try {
            Map<String, Object> details = call("GET", "rest/v1/CertProfile/" + profile, null);
            // Both sides are turned into text, so the check holds whether the id comes back as a
            // number or as a string.
            assertEquals(String.valueOf(profile), String.valueOf(details.get("id")), details.toString());
            assertEquals("Lettered", details.get("profilename"));
            assertEquals(String.valueOf(letter), String.valueOf(details.get("regauthpinletterid")));
            assertEquals("Letter one", details.get("regauthpinlettername"), details.toString());
            assertEquals("letter1.pdf", details.get("regauthpinletterfilename"));
        } finally {
            // the profile list of the organisation starts empty in the other test
            StartedServer.sql(conn, "DELETE FROM secpki.certprofile WHERE certprofileid = ?", profile);
            StartedServer.sql(conn, "DELETE FROM secpki.regauthpinletter WHERE regauthpinletterid = ?", letter);
            // The commit makes the two deletes final on the shared connection before the next test
            // runs.
            ctx.commit(conn);
        }
    }

    @Test
    void managersTrustCentersAuthoritiesAndAlgorithmsOfANewOrganisationAreEmpty() throws Exception {
        // Each path is checked on its own and passed as the assertion message, so a failure names
        // the endpoint.
        for (String path : new String[] {"rest/v1/CertificateServiceManager",
                "rest/v1/RegistrationAuthority", "rest/certocsp/v1/CryptographicAlgorithm"}) {
            assertTrue(call("GET", path, null).isEmpty(), path);
        }
        // the trust centers are the server's: only the SAML root's that the init scripts ship
        assertEquals(Set.of("600"), call("GET", "rest/v1/TrustCenter", null).keySet());
    }

    @Test
    void certificateStackDownloadFromATls12ServerReachesTheServersCertificateCheck() throws Exception {
        // a TLS 1.2 server with the software key, whose CA no trust store here holds
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The PKCS12 store and its key use the same password, which serves both the load and the
        // key manager.
        try (InputStream in = new FileInputStream("conf/secsigner/softcert.p12")) {
            keys.load(in, "softkey".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "softkey".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        // Null trust managers and a null random source take the JSSE defaults. Only the key
        // managers matter here, because this side just presents its certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        // Try-with-resources closes the socket after the assertion.
        try (SSLServerSocket stackServer = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0)) {
            // Only TLS 1.2 is enabled, so the download must negotiate that version to get as far
            // as the certificate.
            stackServer.setEnabledProtocols(new String[] {"TLSv1.2"});
            // The handshake runs on its own thread because accept blocks until the resource under
            // test connects.
            Thread handshake = new Thread(() -> {
                try (Socket client = stackServer.accept()) {
                    ((SSLSocket) client).startHandshake();
                } catch (IOException e) {
                    // the client refuses the certificate
                }
            });
            // As a daemon, a thread still waiting in accept cannot keep the JVM alive if no
            // connection arrives.
            handshake.setDaemon(true);
            handshake.start();
            SecResultException refused = assertThrows(SecResultException.class,
                    () -> call("POST", "rest/v1/TrustCenter?certstackurl=https://127.0.0.1:" + stackServer.getLocalPort() + "/stack", ""));
            // The message shows the TLS 1.2 handshake got as far as validating the server's chain,
            // rather than failing on the protocol.
            assertTrue(refused.getMessage().contains("not accepted during certificate chain validation"), refused.getMessage());
        }
    }

    @Test
    void sealConfigurationOfAnotherOrgIsNotShown() throws Exception {
        // The row belongs to organisation 2, so asking for it by ID as organisation 1's
        // administrator must answer 404 instead of the row.
        long other = StartedServer.insert(conn, "INSERT INTO secpki.sealconfig(orgid, shortname) VALUES (?, ?)", 2, "OtherSeal");
        SecResultException refused = assertThrows(SecResultException.class, () -> call("GET", "rest/v1/SealConfig/" + other, null));
        assertEquals(404, refused.getHttpStatus());
    }
}
