package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserCertificate;

/**
 * The soft key REST resource (rest/v1/SoftKey) as the resolver finds it, run for an administrator in
 * the started server: the details of a soft key and the download of its certificate chain; a request that
 * its certificate profile refuses waits in the registration authority's queue (rest/v1/CertSignReq).
 */
class SoftKeyResourceTest extends AdminRequestTest {

    /**
     * Rights granted to group 1 at startup. Tests that need more rights grant them themselves, and
     * a second grant of the same right is refused.
     */
    private static final String[] RIGHTS = {
        "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
        "welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert",
        "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
        "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
        "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
        "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits",
        "welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList",
        "welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq",
    };
    /** The certificate of the soft key: the project's software signing certificate. */
    private static byte[] certificate;
    /** A request for a 2048-bit key of CN=Bob, made with openssl req. */
    private static final String CSR_2048 = "-----BEGIN CERTIFICATE REQUEST-----\n"
            + "MIICUzCCATsCAQAwDjEMMAoGA1UEAwwDQm9iMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxPXgLLjOw7v8mnK0oLDFmG5N6Ie+1QBLtuFXxwOc"
            + "KA/aDktx5W8l5zz18cHbLsEw6SXWN/MjYdMbrZ1Au/sHwLpOHPi6l8rMsJ1/KV3WwJ2yuGdB9aK9fJgS99eSD+mFG8gzRo++pTERZpKrXU19NFfL4jraChx6"
            + "7YgKfk9HZg4lmUc6vlyAK0AhBhbk0yWpnRCtjLubNniDMta75Lq0rtVgAM1DyG9PuuLj+Lz0yTNz1J52KmLPXRAucF57Q4taWxQ0DPM0kwZKAqQnXE0h3kJK"
            + "bEYSeriP55j2yKZ93M8OQpD/RpS4IDnqMpMrZ6nDiIYL6H4tOP2badMoBJyfEwIDAQABoAAwDQYJKoZIhvcNAQELBQADggEBAG06zg9GMSRmOIHKIodCUi9d"
            + "B7wIGgrYIxcvixnK/mMYC93rLAQ99JGhqR1vFKqu8ZSGx5E0WCfBqptyhNqaTSlMk7GgPM5W1Cqu1S2qOTMcDc6/xqxREyZvny3T9gp0INLWfx2VNSOV8mmM"
            + "sRwBro90/ar/a6fsH2AHoQd4+FR6rNLeRgtiXznK4UCNk93VcoaYTSwtuTTVzbY01cJ5W8Wzzy3cyF1aRibz25VfZX86cgiucpCvevjNby02ePfxe3Yqior3"
            + "C0ifJ2Fn2IKo5zYpbgO2S6Bpmpd14Yn5GWgGzn70F6DycG8XtXksV8a3iDXh+quwiRQQPaSzuzByaOE="
            + "\n-----END CERTIFICATE REQUEST-----\n";
    /** The organisation's CA certificate, once {@link #orgCa()} has issued it. */
    private static java.security.cert.X509Certificate orgCa;

    @BeforeAll
    static void startServerWithSoftKey() throws Exception {
        ctx = StartedServer.start();
        String pem = Files.readString(Path.of("conf/secsigner/softcert.pem"));
        // Anything before the first certificate header is dropped. Only the first certificate is
        // used, because indexOf finds the first END line.
        pem = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----"));
        // 27 is the length of "-----BEGIN CERTIFICATE-----" (5 + 17 + 5). The MIME decoder skips
        // the line breaks inside the PEM body.
        certificate = Base64.getMimeDecoder().decode(pem.substring(27, pem.indexOf("-----END CERTIFICATE-----")));
        conn = ctx.openConnection();
        // The login name "ada" is what the queue later reports as the submitter's SecSign ID.
        StartedServer.insertAdmin(conn, "SysAdmin", 17, false, "ada");
        // The tests address this unit as rest/v1/SoftKey/1, so this holds only while it is the
        // first row of the table.
        StartedServer.sql(conn, "INSERT INTO secpki.softsignunit(orgid, useridid, holder, cert, active, isseal, authpwdisinitial, activationdate)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, now())", 1, 1, "Ada", certificate, 1, 0, 0);
        StartedServer.grantRights(conn, 1, RIGHTS);
        login(StartedServer.secSignIdServer());
    }

    private static Map<String, Object> call(String method, String pathAndQuery) throws Exception {
        return call(admin, method, pathAndQuery);
    }

    @Test
    void detailsAndCertificateChainOfTheSoftKeyAreShown() throws Exception {
        Map<String, Object> key = call("GET", "rest/v1/SoftKey/1");
        // Arrays.equals because equals on byte arrays compares identity, not contents.
        assertTrue(java.util.Arrays.equals(certificate, (byte[]) key.get("certificate")), key.toString());
        assertEquals("Soft Key Signer, Security", key.get("certsubject"));
        assertEquals(Boolean.TRUE, key.get("isvalid"));
        // the chain file holds the certificate (alone where its chain is not validated) as PEM
        Map<String, Object> chain = call("GET", "rest/v1/SoftKey/1/certchain");
        assertEquals("Ada.p7b", chain.get("export"), chain.toString());
        String p7b = new String((byte[]) chain.get("certchain"), StandardCharsets.UTF_8);
        // Skips the dashes that open the BEGIN line and finds the ones that close it. This holds
        // only when the PEM starts within the first five characters of the file.
        String body = p7b.substring(p7b.indexOf("-----", 5) + 5, p7b.lastIndexOf("-----END"));
        // The decoded DER of the p7b contains the certificate's DER as a byte run, so comparing
        // hex strings finds it.
        String der = HexUtil.toHex(Base64.getMimeDecoder().decode(body.trim()));
        assertTrue(der.contains(HexUtil.toHex(certificate)), p7b);
        // An id with no unit gives 404, not an empty map.
        assertEquals(404, assertThrows(SecResultException.class, () -> call("GET", "rest/v1/SoftKey/99")).getHttpStatus());
    }

    @Test
    void uploadedSoftKeyIsCheckedUnderItsIdAndStoredOnlyWhenItsChainIsTrusted() throws Exception {
        // the key's certificate belongs to Ada (a user for it would need a licence)
        UserCertificate row = new UserCertificate();
        row.setCertificate(certificate);
        row.setCertificateTypeId(1L);
        // The id the program derives is used both as the row id and as the hash. ON CONFLICT lets
        // an earlier insert of the same certificate stand.
        long hash = PemUtils.computeCertificateId(row);
        // under the id that the program gives it, its hash (the mail signer's test may have stored it)
        StartedServer.sql(conn, "INSERT INTO secpki.usercertificate(usercertificateid, hashcertificate, certificatetypeid, certificate, useridid)"
                + " VALUES (?, ?, ?, ?, ?) ON CONFLICT DO NOTHING", hash, hash, 1, certificate, 1);
        StartedServer.sql(conn, "INSERT INTO secpki.usercrtbelongsto(hashcertificate, useridid) VALUES (?, ?)", hash, 1);
        byte[] key = Files.readAllBytes(Path.of("conf/secsigner/softcert.p12"));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(key), "softkey".toCharArray());
        // Index 1 of the chain is the certificate above the key's own, so the PKCS#12 must hold a
        // chain of at least two.
        byte[] ca = p12.getCertificateChain(p12.aliases().nextElement())[1].getEncoded();
        // no organisation trusts the key's CA (another test's access to it, as the dashboard stores it, is taken back)
        StartedServer.sql(conn, "DELETE FROM secpki.trustedcaaccess a USING secpki.trustedcacerts c WHERE c.trustedcacert = ?"
                + " AND c.trustedcaid IN (a.trustedcaid, a.orgid)", ca);
        ctx.commit(conn);
        // Reloaded after the commit, so the refusal below rests on the changed trust list.
        ctx.getCertificateValidator(conn).reload(conn);
        long units = StartedServer.sql(conn, "SELECT count(*) FROM secpki.softsignunit");
        SecSignIdManager manager = ctx.getSecSignIdManager();
        // The set is a snapshot, so any thread missing from it was started by the call below.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        AuthSessionException refused = assertThrows(AuthSessionException.class, () -> manager.createSoftSignUnit(null, key, null, "softkey",
                null, null, 1L, 1L, false, null, 1, null, null, null, null, null, null, null, conn));
        assertTrue(refused.getMessage().endsWith("Certificate cannot be validated."), refused.getMessage());
        // the refused key's unit is closed: its sign thread ends, and with the unit its clearance checks
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new sign threads are checked. A thread still alive after the 5 second join
            // fails the test.
            if (!running.contains(thread) && thread.getName().startsWith("Sign-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
        // the request's rollback leaves nothing of the refused key
        ctx.rollback(conn, null);
        assertEquals(units, StartedServer.sql(conn, "SELECT count(*) FROM secpki.softsignunit"));

        // The same key and CA, now trusted by a new CA row with access for organisation 1. Only
        // that trust differs from the refused call.
        long caId = StartedServer.sql(conn, "INSERT INTO secpki.trustedca(name, sigcontexttypeid) VALUES (?, ?) RETURNING trustedcaid", "Security Project CA", 2);
        StartedServer.sql(conn, "INSERT INTO secpki.trustedcacerts(trustedcacert, trustedcaid, hashsubject) VALUES (?, ?, ?)", ca, caId,
                TrustedCaCertService.keyIdToInt(new X509Cert(ca)).toString());
        new TrustedCAAccessDao(ctx, null).grantAccessIfMissing(caId, 1L, conn);
        ctx.commit(conn);
        ctx.getCertificateValidator(conn).reload(conn);
        running = Thread.getAllStackTraces().keySet();
        Long id = manager.createSoftSignUnit(null, key, null, "softkey", null, null, 1L, 1L, false, null, 1, null, null, null, null, null, null,
                null, conn).getId();
        // Committed before the count so the row is visible as stored, not only as pending in this
        // transaction.
        ctx.commit(conn);
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.softsignunit WHERE softsignunitid = ? AND useridid = ?", id, 1));
        // the accepted key's unit, built only for the check, is closed as well: its sign thread and clearance checks end
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The accepted unit also starts clearance threads, so they are matched too and given a
            // longer join.
            if (!running.contains(thread) && thread.getName().matches("(Sign-|GetSigClearance|CheckSigClearance).*")) {
                thread.join(10000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void softKeyOfACertificateOfNoUserIsRefusedAndItsUnitClosed() throws Exception {
        // the key's certificate belongs to no user (another test may have given it to Ada: taken back until the rollback)
        StartedServer.sql(conn, "DELETE FROM secpki.usercrtbelongsto b USING secpki.usercertificate c WHERE c.certificate = ?"
                + " AND b.hashcertificate = c.hashcertificate", certificate);
        StartedServer.sql(conn, "DELETE FROM secpki.usercertificate WHERE certificate = ?", certificate);
        byte[] key = Files.readAllBytes(Path.of("conf/secsigner/softcert.p12"));
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        try {
            AuthSessionException refused = assertThrows(AuthSessionException.class, () -> ctx.getSecSignIdManager().createSoftSignUnit(null, key,
                    null, "softkey", null, null, 1L, 1L, false, null, 1, null, null, null, null, null, null, null, conn));
            assertTrue(refused.getMessage().contains("Failed to create a UserID for the inserted smart card"), refused.getMessage());
            // the refused key's unit is closed: its sign thread and its clearance checks end
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(thread) && thread.getName().matches("(Sign-|GetSigClearance|CheckSigClearance).*")) {
                    thread.join(10000);
                    assertFalse(thread.isAlive(), thread.getName());
                }
            }
        } finally {
            // Rolling back the uncommitted deletions gives Ada's certificate rows back to the
            // other tests.
            ctx.rollback(conn, null);
        }
    }

    @Test
    void softKeyWithoutCertificateProfileIsListedUnderItsId() throws Exception {
        // Ada's key (as an uploaded one) has no certificate profile
        Map<String, Object> keys = call("GET", "rest/v1/SoftKey");
        // The list is keyed by unit id as a string.
        assertTrue(keys.containsKey("1"), keys.toString());
    }

    @Test
    void refusedCertificateRequestIsQueuedForTheRegistrationAuthorityAndRejected() throws Exception {
        // a profile of 2048-bit keys, handled by the authority whose administrators are the group SysAdmin
        long profile = StartedServer.insert(conn, "INSERT INTO secpki.certprofile(orgid, profilename, active, rsakeybits, allowforsoftkeys,"
                + " allowforsmartcards, passwordsendmodeid, csruploadsel, genrandompwd) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 1, "Staff", 1, 2048, 1, 0, 1, 2, 0);
        long admins = StartedServer.insert(conn, "INSERT INTO secpki.genericusergroup(orgid, name, referenceid, genusergrouptypeid) VALUES (?, ?, ?, ?)",
                1, "SysAdmin", 1, 1);
        long authority = StartedServer.insert(conn, "INSERT INTO secpki.registauth(orgid, name, active, adminusergroupid) VALUES (?, ?, ?, ?)", 1, "RA", 1, admins);
        StartedServer.sql(conn, "INSERT INTO secpki.regauthcrtprof(registauthid, certprofileid) VALUES (?, ?)", authority, profile);
        String csr = "-----BEGIN CERTIFICATE REQUEST-----\n"
                + "MIHHMHMCAQAwDjEMMAoGA1UEAwwDQm9iMFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMdVAyPzR1QzeC0A3HC27QXyO3uVrrh3IbW6tqAX+nN4FYYosCG9yR9xeLSnN6Hd"
                + "TwNhrYGBSzJn7H8vvHx0iksCAwEAAaAAMA0GCSqGSIb3DQEBCwUAA0EADDgoCJTWZxIZ5xni0UHEVde1GsZ+5Fezh3190c6l4vp+Tv/yABpadIbGSTSY3HWj1WNhb5X1"
                + "a2c9Ia32l8GFrA==\n-----END CERTIFICATE REQUEST-----\n";
        // the request's 512-bit key is refused, and with a reason the request goes to the queue
        Map<String, Object> refused = call(admin, "POST", "rest/v1/SoftKey", "application/x-www-form-urlencoded", "cert_profile=" + profile
                + "&submit_req_for_authorization=true&submitter_email_addr=bob%40example.org&reason_for_violation=legacy&csr_pem="
                + URLEncoder.encode(csr, StandardCharsets.UTF_8));
        // Refused, yet queued because the submit flag and a reason for the violation were sent.
        assertEquals(Boolean.TRUE, refused.get("csr_inserted_into_auth_queue"), refused.toString());
        Map<String, Object> queue = call("GET", "rest/v1/CertSignReq");
        // Exactly one entry only while no other test leaves a request queued. The authorize test
        // removes its own.
        assertEquals(1, queue.size(), queue.toString());
        Map<?, ?> request = (Map<?, ?>) queue.values().iterator().next();
        assertEquals("bob@example.org", request.get("submitteremail"));
        assertEquals("ada", request.get("submittersecsignid"));
        assertEquals(Boolean.FALSE, request.get("generatenewkeypair"));
        assertNotNull(request.get("datecreated"), request.toString());
        // the rejection, whose note to the submitter names the request's date, takes it from the queue
        call(admin, "POST", "rest/v1/CertSignReq/" + request.get("id") + "/Reject", "application/x-www-form-urlencoded", "csr_reject_reason=too+short");
        assertTrue(call("GET", "rest/v1/CertSignReq").isEmpty());
    }

    /**
     * A certificate profile of the organisation for soft keys of that many bits, a CA's (signed by the built-in CA, sign mode 3,
     * its chain not validated) or not (sign mode 1: a new key's chain is validated as the settings say, a certificate's not).
     */
    private static long profile(String name, int bits, boolean ca) throws Exception {
        return StartedServer.insert(conn, "INSERT INTO secpki.certprofile(orgid, profilename, active, rsakeybits, allowforsoftkeys, allowforsmartcards,"
                + " passwordsendmodeid, csruploadsel, genrandompwd, signmodeid, sendprkeydwnldlink, basicconstraintsca) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                1, name, 1, bits, 1, 0, 1, 2, 0, ca ? 3 : 1, 0, ca ? 1 : 0);
    }

    /**
     * The organisation's CA: a new key of a CA profile, issued by itself while the organisation has none, its PKCS#12
     * opened with its PIN; then made the organisation's root.
     */
    private static synchronized X509Certificate orgCa() throws Exception {
        // The CA is built once and shared by every test that calls this. Synchronized so tests run
        // in parallel cannot build two.
        if (orgCa == null) {
            Map<String, Object> key = call(admin, "POST", "rest/v1/SoftKey", "application/x-www-form-urlencoded", "cert_profile="
                    + profile("CA", 2048, true) + "&pin=ca-pin-1&subject_cn=Org+CA");
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(new ByteArrayInputStream((byte[]) key.get("p12file")), "ca-pin-1".toCharArray());
            String alias = p12.aliases().nextElement();
            // A key entry shows the private key itself came back, not only the certificate.
            assertTrue(p12.isKeyEntry(alias), alias);
            orgCa = (X509Certificate) p12.getCertificate(alias);
            // Found by holder, which the subject CN supplies. This stays unique because the CA is
            // created only once.
            long unit = StartedServer.sql(conn, "SELECT softsignunitid FROM secpki.softsignunit WHERE holder = ?", "Org CA");
            new ActiveSoftSignDao(ctx, null).saveSignUnits(unit, null, null, null, null, null, 1L, conn);
            ctx.commit(conn);
        }
        return orgCa;
    }

    /** Posts the request to the profile, with the grant flag if asked, and answers the certificate of the p7b that comes back. */
    private static X509Certificate issue(long profile, boolean grant) throws Exception {
        Map<String, Object> issued = call(admin, "POST", "rest/v1/SoftKey", "application/x-www-form-urlencoded", "cert_profile=" + profile
                + (grant ? "&grant_auth_for_low_cert_profile_limits=true" : "") + "&csr_pem=" + URLEncoder.encode(CSR_2048, StandardCharsets.UTF_8));
        assertNotNull(issued.get("p7bfile"), issued.toString());
        // The first certificate of the p7b is taken to be the issued one.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream((byte[]) issued.get("p7bfile"))).iterator().next();
    }

    @Test
    void requestIsIssuedByTheOrganisationsCaAndItsUnitListed() throws Exception {
        X509Certificate ca = orgCa();
        X509Certificate cert = issue(profile("Staff 2048", 2048, false), false);
        // signed by the CA's key over the certificate as it is encoded
        cert.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals("CN=Bob", cert.getSubjectX500Principal().getName());
        // In Java's key usage array, 0 is digitalSignature, 1 is nonRepudiation and 5 is
        // keyCertSign. A basic constraints value of -1 means not a CA.
        assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[1], cert.toString());
        assertEquals(-1, cert.getBasicConstraints());
        assertTrue(ca.getBasicConstraints() >= 0 && ca.getKeyUsage()[5], ca.toString());
        // the certificate, without a key, is stored as the organisation's unit
        assertEquals(1, StartedServer.sql(conn, "SELECT count(*) FROM secpki.softsignunit WHERE holder = ? AND softkey IS NULL AND cert = ?",
                "Bob", cert.getEncoded()));
        assertTrue(call("GET", "rest/v1/SoftKey").toString().contains("holder=Bob"));
    }

    @Test
    void requestBelowItsProfileIsIssuedOnlyWithTheGrantFlag() throws Exception {
        X509Certificate ca = orgCa();
        long strict = profile("Strict 4096", 4096, false);
        Map<String, Object> refused = call(admin, "POST", "rest/v1/SoftKey", "application/x-www-form-urlencoded", "cert_profile=" + strict
                + "&csr_pem=" + URLEncoder.encode(CSR_2048, StandardCharsets.UTF_8));
        assertEquals("The key of the certificate signing request has 2048 bits, the profile requires 4096.", refused.get("rejectreason0"));
        assertFalse(refused.containsKey("p7bfile"), refused.toString());
        // The same 2048-bit CSR that was refused above is issued once the grant flag is sent.
        issue(strict, true).verify(ca.getPublicKey());
    }

    @Test
    void queuedRequestIsAuthorizedWithTheStartThatItAsked() throws Exception {
        X509Certificate ca = orgCa();
        // the CA's unit made the organisation's root as an administrator does it, in the root's slot
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
                "welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit");
        long caUnit = StartedServer.sql(conn, "SELECT softsignunitid FROM secpki.softsignunit WHERE holder = ?", "Org CA");
        ctx.commit(conn);
        call(admin, "POST", "rest/v1/SoftKey/" + caUnit, "application/x-www-form-urlencoded", "update=activeprofile&activeprofile=Root");
        Map<String, Object> active = call("GET", "rest/v1/SoftKey/ActiveSignUnits");
        assertEquals(caUnit, ((Number) active.get("root-signunit")).longValue(), active.toString());
        // Only the root slot was set, so the CRL slot stays empty.
        assertNull(active.get("crl-signunit"), active.toString());
        long profile = profile("Queued 4096", 4096, false);
        Map<String, Object> queued = call(admin, "POST", "rest/v1/SoftKey", "application/x-www-form-urlencoded", "cert_profile=" + profile
                + "&submit_req_for_authorization=true&submitter_email_addr=bob%40example.org&reason_for_violation=legacy"
                + "&valid_not_before=2030-01-15T00:00:00%2B00:00&csr_pem=" + URLEncoder.encode(CSR_2048, StandardCharsets.UTF_8));
        assertEquals(Boolean.TRUE, queued.get("csr_inserted_into_auth_queue"), queued.toString());
        // The profile is new, so its request is the only one with this profile id.
        long request = StartedServer.sql(conn, "SELECT certsignreqid FROM secpki.certsignreq WHERE certprofileid = ?", profile);
        call(admin, "POST", "rest/v1/CertSignReq/" + request + "/Authorize", "application/x-www-form-urlencoded", "");
        // the request's certificate, issued by the CA although its key is below the profile, starts when the request asked
        X509Certificate cert;
        // Closing the statement also closes its result set.
        try (java.sql.PreparedStatement st = conn.prepareStatement("SELECT cert FROM secpki.softsignunit WHERE certprofileid = ?")) {
            st.setLong(1, profile);
            java.sql.ResultSet unit = st.executeQuery();
            assertTrue(unit.next());
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(unit.getBytes(1)));
        }
        cert.verify(ca.getPublicKey());
        assertEquals(java.time.Instant.parse("2030-01-15T00:00:00Z"), cert.getNotBefore().toInstant());
        // Authorization removes the request from the queue, which keeps the queue count in the
        // rejection test at one.
        assertEquals(0, StartedServer.sql(conn, "SELECT count(*) FROM secpki.certsignreq WHERE certsignreqid = ?", request));
    }
    @Test
    void softKeyOfAProfileNamingAWindowsCaIsActivatedWithoutARevocationThere() throws Exception {
        // the right to update units, unless another case has granted it (twice it would be refused)
        if (0 == StartedServer.sql(conn, "SELECT count(*) FROM secpki.processaccess a JOIN secpki.dataprocess d USING (dataprocessid)"
                + " WHERE d.shortname = ? AND a.usergroupid = ?", "updateSoftSignUnit", 1)) {
            StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit");
        }
        long profile = profile("Windows CA", 2048, false);
        // The Java literal holds a single backslash: ca-host\Windows CA.
        StartedServer.sql(conn, "UPDATE secpki.certprofile SET wincaconfigname = ? WHERE certprofileid = ?", "ca-host\\Windows CA", profile);
        long unit = StartedServer.insert(conn, "INSERT INTO secpki.softsignunit(orgid, useridid, holder, cert, active, isseal, authpwdisinitial,"
                + " activationdate, certprofileid) VALUES (?, ?, ?, ?, ?, ?, ?, now(), ?)", 1, 1, "Eve", certificate, 0, 0, 0, profile);
        ctx.commit(conn);
        // an activation revokes nothing at the Windows CA (none can be reached here: a revocation would fail the request)
        call(admin, "POST", "rest/v1/SoftKey/" + unit, "application/x-www-form-urlencoded", "update=status&status=1");
        assertEquals(1, StartedServer.sql(conn, "SELECT active FROM secpki.softsignunit WHERE softsignunitid = ?", unit));
    }

    @Test
    void csvImportOfTwoUsersGivesTwoUnitsAndMailsTheirInitialPasswords() throws Exception {
        // Called only for its effect: the new keys need the organisation's CA to certify them.
        orgCa();
        StartedServer.grantRights(conn, 1, "welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList",
                "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate");
        StartedServer.sql(conn, "INSERT INTO secpki.certprofile(orgid, profilename, active, rsakeybits, allowforsoftkeys, allowforsmartcards,"
                + " passwordsendmodeid, csruploadsel, genrandompwd, signmodeid, sendprkeydwnldlink) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                1, "Imported", 1, 2048, 1, 0, 1, 2, 1, 1, 0);
        // the organisation's default group of the SecSign ID mails, as a licensed organisation gets it, with the initial password's template
        new SecSignIdEmailGroup(ctx).ensureDefaultGroup(1L, conn);
        long group = StartedServer.sql(conn, "SELECT emailgroupid FROM secpki.emailgroup WHERE orgid = ? AND emailgrouptypeid = ?", 1, 2);
        ctx.commit(conn);
        call(admin, "POST", "rest/v1/EMailPattern", "application/x-www-form-urlencoded", "emailpttrntypeid=14&emailgroupid=" + group
                + "&languagecode=en&subject=Initial+password&body=Your+password%3A+%25INITIAL_PASSWORD%25");
        // the mails go to the server's inbox SMTP server, which keeps them for the two addresses
        MailSettings mail = ctx.getComponentHolder().getMailSettings();
        mail.setProvider("127.0.0.1");
        mail.setPrvPort(ctx.getSettings().getInboxPort());
        mail.setFromAddress("ca@example.org");
        // The inbox server keeps mail only for the addresses listed here.
        StartedServer.sql(conn, "INSERT INTO secpki.EmailInbox (emailAddress) VALUES (?), (?)", "anna@example.org", "carl@example.org");
        ctx.commit(conn);
        // Semicolon-separated with CRLF line ends: one header row, then one row per user.
        String csv = "user_counter;subject_email_addr;subject_given_name;subject_surname;subject_org;amtlicher_gemeinde_schluessel;"
                + "subject_username_ok_fis;subject_ext_customer_id\r\n1;anna@example.org;Anna;Berg;Imported;05315000;aberg;C-1\r\n"
                + "2;carl@example.org;Carl;Dorn;Imported;05315000;cdorn;C-2\r\n";
        // in a request's objects, as the web server keeps them for the mails' builders
        ctx.beginRequest();
        ctx.setAttribute(java.sql.Connection.class, conn);
        try {
            // Each part starts with "--b", and "--b--" ends the body.
            call(admin, "POST", "rest/v1/SoftKey", "multipart/form-data; boundary=b", "--b\r\nContent-Disposition: form-data; name=\"csv_file\";"
                    + " filename=\"users.csv\"\r\n\r\n" + csv + "\r\n--b--\r\n");
        } finally {
            // Finished in finally so the request's objects do not stay on this thread for later
            // tests.
            RequestContext.finishRequest();
        }
        // each user has a unit with a new key, certified by the organisation's CA
        for (String holder : new String[] { "Anna Berg", "Carl Dorn" }) {
            long unit = StartedServer.sql(conn, "SELECT softsignunitid FROM secpki.softsignunit WHERE holder = ? AND softkey IS NOT NULL"
                    + " AND authpwdisinitial = 1", holder);
            assertTrue(unit != 0, holder);
            Map<String, Object> key = call("GET", "rest/v1/SoftKey/" + unit);
            assertEquals("Org CA", key.get("certissuer"), key.toString());
            assertEquals(Boolean.TRUE, key.get("privkeyindb"), key.toString());
        }
        // One mail per imported user.
        assertEquals(2, StartedServer.sql(conn, "SELECT count(*) FROM secpki.Email WHERE Subject = ?", "Initial password"));
    }
}
