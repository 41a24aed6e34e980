/*
 * Runs the trust center requests of the SecPKI API through SecPkiApiRequestsTest.execute as an
 * administrator made by SecPkiRequester.admin, after seeding the secpki tables directly with
 * StartedServer.sql, and checks status codes, returned lists and the rows left behind. The CRL
 * tests call CrlImporter inside StartedServer.rolledBack, so their imports share the test's
 * connection and are undone afterwards. One test drives dashboard REST requests through rest(), on
 * the same connection as its direct inserts. Certificates and CRLs are DER fixtures read by
 * testFile.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.RevokedCertificat;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.user.bo.UserId;

/**
 * The trust center requests of the SecPKI API, run by their handler behind the access check.
 */
class PKITrustcenterSecAppServerTest {

    @Test
    void trustedCasAreListedWithTheirCertificatesAndGrantedToTheOrganisation() throws Exception {
        // Every test takes its administrator from SecPkiRequester.admin under a name of its own,
        // and its rows use ids no other test in this class seeds.
        UserId admin = SecPkiRequester.admin("trustca");
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name) VALUES (?, ?)", 601, "Test CA");
        StartedServer.sql("INSERT INTO secpki.trustedcaurl(trustedcaurlid, trustedcaid, trustedcaurltypeid, url) VALUES (?, ?, ?, ?)",
                701, 601, 1, "http://crl.example/test.crl");
        // with a certificate, as every stored one has (a CRL import reads them all)
        StartedServer.sql("INSERT INTO secpki.trustedcacerts(trustedcacertsid, trustedcaid, holder, trustedcacert) VALUES (?, ?, ?, ?)",
                801, 601, "CN=Test CA", testFile("eeA"));

        // The list can hold CAs other than 601, so the one under test is picked by name below
        // rather than by position.
        TrustedCaListResponse list = (TrustedCaListResponse) SecPkiApiRequestsTest.execute(new ReadTrustedCAListRequest(), admin);
        assertEquals(0, list.getStatusCode(), list.getStatusMsg());
        TrustedCA ca = list.getTrustedCas().stream().filter(c -> "Test CA".equals(c.getName())).findFirst().orElseThrow();
        // The single CRL URL is the trustedcaurl row 701 inserted above.
        assertEquals(1, ca.getCrlUrls().size());

        ReadTrustedCACertsRequest certs = new ReadTrustedCACertsRequest();
        certs.setTrustCenterId(601);
        // Only the certificates of trust center 601 are read, so the list holds just row 801.
        TrustedCaCertsListResponse certList = (TrustedCaCertsListResponse) SecPkiApiRequestsTest.execute(certs, admin);
        assertEquals(0, certList.getStatusCode(), certList.getStatusMsg());
        assertEquals(1, certList.getCaCerts().size());
        // Ids come back as Long, so the expected value is boxed as Long for assertEquals to match.
        assertEquals(Long.valueOf(801), certList.getCaCerts().get(0).getId());

        InsertTrustedCaAccessRequest grant = new InsertTrustedCaAccessRequest();
        // The number granted here is 601, and the access list below reports that same number as
        // the organisation id.
        grant.setAccessUserIds(new Integer[] { 601 });
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(grant, admin)).getStatusCode());
        TrustedCaAccessListResponse access = (TrustedCaAccessListResponse) SecPkiApiRequestsTest.execute(new ReadTrustedCAMandantAccessRequest(), admin);
        assertEquals(0, access.getStatusCode(), access.getStatusMsg());
        // Mapping the accesses to their org ids and comparing with a one-element list also checks
        // that no other access was listed.
        assertEquals(List.of(601L), access.getCaAccesses().stream().map(a -> a.getOrgId()).collect(Collectors.toList()));

        // the customer CAs are those of the licence: without one there are none
        IntegerArrayResponse bounds = (IntegerArrayResponse) SecPkiApiRequestsTest.execute(new CustomerTrustedCaIdBoundsRequest(), admin);
        // An empty count array with status 0 is the normal answer without a licence, not an error.
        assertEquals(0, bounds.getStatusCode(), bounds.getStatusMsg());
        assertEquals(0, bounds.getCounts().length);

        OrgCaCheckConfRequest check = new OrgCaCheckConfRequest();
        check.setCheckConfId(601);
        // Before any orgcacheckconf row exists for 601, the check configuration is null.
        assertNull(((StatusCodeResponse) SecPkiApiRequestsTest.execute(check, admin)).getCaCheckConf());
        StartedServer.sql("INSERT INTO secpki.orgcacheckconf(orgid, certstatchktypeid, trustedcaid) VALUES (?, ?, ?)", admin.getOrgId(), 3, 601);
        // After the row for the admin's organisation, the answer carries that row's
        // certstatchktypeid, 3.
        assertEquals(Integer.valueOf(3), ((StatusCodeResponse) SecPkiApiRequestsTest.execute(check, admin)).getCaCheckConf());
    }

    @Test
    void aCaCertificateIsStoredForItsTrustedCaAndTheLastBatchIsNamed() throws Exception {
        UserId admin = SecPkiRequester.admin("cacerts");
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name) VALUES (?, ?)", 605, "Soft CA");
        StartedServer.sql("INSERT INTO secpki.certstackdownld(certstackname, certstacknameurl, certstackurl) VALUES (?, ?, ?)",
                "batch-7", "http://stack.example/name", "http://stack.example/stack");
        // The soft certificate's keystore is opened with its password only to take a real
        // certificate to store.
        KeyStore softkey = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("conf/secsigner/softcert.p12")) {
            softkey.load(in, "softkey".toCharArray());
        }
        TrustedCACerts cert = new TrustedCACerts();
        // The keystore's first alias is taken, so the file's first entry decides which certificate
        // is inserted.
        cert.setCertificate(softkey.getCertificate(softkey.aliases().nextElement()).getEncoded());
        cert.setTrustedCAId(605L);
        InsertTrustedCaCertsRequest insert = new InsertTrustedCaCertsRequest();
        // The request is given a mutable ArrayList holding the one certificate.
        insert.setCerts(new ArrayList<>(List.of(cert)));
        SecPKIResponse inserted = (SecPKIResponse) SecPkiApiRequestsTest.execute(insert, admin);
        assertEquals(0, inserted.getStatusCode(), inserted.getStatusMsg());
        // Exactly one trustedcacerts row under 605 shows the insert stored it for its trusted CA
        // and only once.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.trustedcacerts WHERE trustedcaid = ?", 605));

        StringResponse batch = (StringResponse) SecPkiApiRequestsTest.execute(new LastImportedCertBatchRequest(), admin);
        assertEquals(0, batch.getStatusCode(), batch.getStatusMsg());
        // The last imported batch name is the certstackname of the certstackdownld row seeded
        // above.
        assertEquals("batch-7", batch.getValue());
    }

    @Test
    void trustedCasAreChangedAndThoseMissingFromTheReplacementAreRemoved() throws Exception {
        UserId admin = SecPkiRequester.admin("replace");
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name) VALUES (?, ?)", 603, "Kept CA");
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name) VALUES (?, ?)", 604, "Dropped CA");
        // Only the id and the new name are set; the id decides which stored CA the update changes.
        TrustedCA kept = new TrustedCA();
        kept.setId(603L);
        kept.setName("Renamed CA");
        UpdateTrustedCARequest update = new UpdateTrustedCARequest();
        update.setTrustedCA(kept);
        SecPKIResponse updated = (SecPKIResponse) SecPkiApiRequestsTest.execute(update, admin);
        assertEquals(0, updated.getStatusCode(), updated.getStatusMsg());
        // Counting on both id and name checks that row 603 now has the new name.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.trustedca WHERE trustedcaid = ? AND name = ?", 603, "Renamed CA"));

        ReplaceTrustedCasRequest replace = new ReplaceTrustedCasRequest();
        // The replacement is the current list with 604 left out, so 603 and every other listed CA
        // are kept and only 604 is missing.
        replace.setTrustedCas(((TrustedCaListResponse) SecPkiApiRequestsTest.execute(new ReadTrustedCAListRequest(), admin)).getTrustedCas()
                .stream().filter(ca -> ca.getId() != 604L).toArray(TrustedCA[]::new));
        SecPKIResponse replaced = (SecPKIResponse) SecPkiApiRequestsTest.execute(replace, admin);
        assertEquals(0, replaced.getStatusCode(), replaced.getStatusMsg());
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.trustedca WHERE trustedcaid = ?", 603));
        // 604 is gone because it was absent from the replacement; 603 is still there.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.trustedca WHERE trustedcaid = ?", 604));
    }

    @Test
    void theCrlScheduleOfATrustedCaStartsOnlyWithItsLicence() throws Exception {
        UserId admin = SecPkiRequester.admin("crlstart");
        // The schedule starts inactive (active 0), so the final check shows that the refused start
        // did not switch it on.
        StartedServer.sql("INSERT INTO secpki.schedule(scheduleid, serverprocess, description, active) VALUES (?, ?, ?, ?)",
                951, "CrlDownload", "CRL download", 0);
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name, scheduleid) VALUES (?, ?, ?)", 606, "Scheduled CA", 951);
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name) VALUES (?, ?)", 607, "Unscheduled CA");
        StartCRLDownloadsRequest start = new StartCRLDownloadsRequest();
        // CA 607 has no schedule; starting it with the flag false answers status 0.
        start.setIds(new Integer[] { 607 });
        // The flags array runs parallel to the ids array, one flag per CA id.
        start.setFlags(new Boolean[] { Boolean.FALSE });
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(start, admin)).getStatusCode());
        start.setIds(new Integer[] { 606 });
        // The same request reused for 606, whose schedule 951 is tied to the trusted CA, is
        // refused because no licence covers that schedule.
        SecPKIResponse refused = (SecPKIResponse) SecPkiApiRequestsTest.execute(start, admin);
        assertTrue(refused.getStatusMsg().contains("Licence missing for schedule thread 'CRL download'"), refused.getStatusMsg());
        // A refused start leaves the schedule inactive.
        assertEquals(0, StartedServer.sql("SELECT active FROM secpki.schedule WHERE scheduleid = ?", 951));
    }

    @Test
    void importedCrlsOfATrustedCaAreListedWithTheirRevokedCertificates() throws Exception {
        UserId admin = SecPkiRequester.admin("crls");
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name) VALUES (?, ?)", 602, "CRL CA");
        StartedServer.sql("INSERT INTO secpki.trustedcaurl(trustedcaurlid, trustedcaid, trustedcaurltypeid, url) VALUES (?, ?, ?, ?)",
                702, 602, 1, "http://crl.example/crl.crl");
        // Two CRLs for the same URL 702: "old" with number 1 and "new" with number 2, each
        // imported the day after its thisupdate.
        StartedServer.sql("INSERT INTO secpki.crlhistory(crlhistoryid, crlhash, thisupdate, nextupdate, import, crlnumber, trustedcaurlid) VALUES (?, ?, ?, ?, ?, ?, ?)",
                901, "old", "2026-01-01", "2026-02-01", "2026-01-02", 1, 702);
        StartedServer.sql("INSERT INTO secpki.crlhistory(crlhistoryid, crlhash, thisupdate, nextupdate, import, crlnumber, trustedcaurlid) VALUES (?, ?, ?, ?, ?, ?, ?)",
                902, "new", "2026-02-01", "2026-03-01", "2026-02-02", 2, 702);
        // The one revoked serial belongs only to CRL 902, so reading 901 would not list it.
        StartedServer.sql("INSERT INTO secpki.revokedcert(serialnumber, revocationdate, crlhistoryid) VALUES (?, ?, ?)", "0A1B", "2026-01-15", 902);

        ReadCrlHistoryListRequest history = new ReadCrlHistoryListRequest();
        history.setTrustCenterId(602);
        CrlHistoryListResponse crls = (CrlHistoryListResponse) SecPkiApiRequestsTest.execute(history, admin);
        assertEquals(0, crls.getStatusCode(), crls.getStatusMsg());
        // Hashes are sorted before the comparison so the check does not depend on the order the
        // history comes back in.
        assertEquals(List.of("new", "old"), crls.getCrlHistory().stream().map(CRLHistory::getCrlHash).sorted().collect(Collectors.toList()));

        ReadLastCRLHistoryRequest last = new ReadLastCRLHistoryRequest();
        last.setTrustCenterId(602);
        CrlHistoryResponse latest = (CrlHistoryResponse) SecPkiApiRequestsTest.execute(last, admin);
        assertEquals(0, latest.getStatusCode(), latest.getStatusMsg());
        // Of the two rows, the later one, "new" with crlnumber 2, is returned as the last CRL.
        assertEquals("new", latest.getLatestCrl().getCrlHash());

        ReadLastCRLDownloadListRequest downloads = new ReadLastCRLDownloadListRequest();
        // The dates come back in the order of the ids, one per id, so index 0 is 602 and index 1
        // is 603.
        downloads.setIds(new Long[] { 602L, 603L });
        DatesResponse dates = (DatesResponse) SecPkiApiRequestsTest.execute(downloads, admin);
        assertEquals(0, dates.getStatusCode(), dates.getStatusMsg());
        // 602's date is the import date of its latest CRL, 2026-02-02, not its thisupdate.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-02-02"), dates.getDates()[0]);
        // 603 has no CRL history behind a URL, so its slot is null rather than missing.
        assertNull(dates.getDates()[1]);

        ReadCrlRequest read = new ReadCrlRequest();
        read.setTrustCenterId(602);
        read.setCrlId(902);
        RevokedCertificatesResponse revoked = (RevokedCertificatesResponse) SecPkiApiRequestsTest.execute(read, admin);
        assertEquals(0, revoked.getStatusCode(), revoked.getStatusMsg());
        // Only the serial listed under CRL 902 is returned for that CRL.
        assertEquals(List.of("0A1B"), revoked.getRevokedCertificates().stream().map(RevokedCertificat::getSerialNumber).collect(Collectors.toList()));
    }

    @Test
    void aCrlFileThatIsNoCrlIsRefused() throws Exception {
        // The count before the request is the baseline, since other tests may already have stored
        // CRL history.
        long crls = StartedServer.sql("SELECT count(*) FROM secpki.crlhistory");
        InsertCrlRequest insert = new InsertCrlRequest();
        insert.setCrlData(new byte[] { 1, 2, 3 });
        SecPKIResponse answer = (SecPKIResponse) SecPkiApiRequestsTest.execute(insert, SecPkiRequester.admin("badcrl"));
        // Three arbitrary bytes cannot be parsed as a CRL, so any non-zero status is accepted.
        assertTrue(answer.getStatusCode() != 0, answer.getStatusMsg());
        // An unchanged count shows the refused file left no CRL history row behind.
        assertEquals(crls, StartedServer.sql("SELECT count(*) FROM secpki.crlhistory"));
    }

    @Test
    void aCertificateIsRevokedOnlyByTheCrlOfItsOwnCa() throws Exception {
        UserId admin = SecPkiRequester.admin("twocas");
        // CA A and CA B have each issued a certificate with the serial 0x1001; the CRL of B revokes its own
        StartedServer.sql("INSERT INTO secpki.trustedca(trustedcaid, name, sigcontexttypeid) VALUES (?, ?, ?), (?, ?, ?)",
                608, "Test CA A", 2, 609, "Test CA B", 2);
        List<TrustedCACerts> cas = new ArrayList<>();
        for (String name : new String[] { "caA", "caB" }) {
            TrustedCACerts ca = new TrustedCACerts();
            ca.setCertificate(testFile(name));
            // cas is empty on the first pass, so caA goes to 608 and caB to 609.
            ca.setTrustedCAId(cas.isEmpty() ? 608L : 609L);
            cas.add(ca);
        }
        InsertTrustedCaCertsRequest insert = new InsertTrustedCaCertsRequest();
        insert.setCerts(cas);
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(insert, admin)).getStatusCode());
        InsertTrustedCaAccessRequest grant = new InsertTrustedCaAccessRequest();
        // Both CAs are granted so the revocation check below can consider either of them.
        grant.setAccessUserIds(new Integer[] { 608, 609 });
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(grant, admin)).getStatusCode());
        // Only CA B gets a CRL URL; its CRL is the one imported.
        StartedServer.sql("INSERT INTO secpki.trustedcaurl(trustedcaurlid, trustedcaid, trustedcaurltypeid, url) VALUES (?, ?, ?, ?)",
                709, 609, 1, "http://crl.example/b.crl");

        // Everything inside runs on one connection that is rolled back afterwards, so the imported
        // CRL never reaches other tests.
        StartedServer.rolledBack((ctx, con) -> {
            // imported for its URL, as the dashboard's trust center upload does
            new CrlImporter(ctx, null).importCrl(testFile("crlB"), null, false, 709L, admin.getOrgId(), con);
            List<Boolean> revoked = new ArrayList<>();
            for (String name : new String[] { "A", "B" }) {
                X509Cert cert = new X509Cert(testFile("ee" + name));
                CertStatusRequest check = new CertStatusRequest(cert);
                // setCheckEnabled(false) is set on each request before checkRevocation runs.
                check.setCheckEnabled(false);
                // Each chain is the end-entity certificate followed by the certificate of its own
                // CA, so the issuer is known to the check.
                revoked.add(new CrlImporter(ctx, null).checkRevocation(check, List.<CertificateBase>of(cert, new X509Cert(testFile("ca" + name))), 0,
                        admin.getOrgId(), con));
            }
            // Both end-entity certificates carry serial 0x1001, yet only B's is revoked, so the
            // match must take the issuer into account as well as the serial.
            assertEquals(List.of(false, true), revoked);
        });
    }

    @Test
    void theCrlStatusFilterOfTheCertificateRegistryListsWhatTheImportedCrlRevokes() throws Exception {
        StartedServer.rolledBack((ctx, con) -> {
            // The permission names are the REST methods the session calls below; ids[0] is then
            // used as the organisation id and ids[1] as the user.
            long[] ids = StartedServer.insertUser(con, "crlfilter", "CRL filter org", "Admin", "Ada", "Admins",
                    "welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", "welroren.secsignid.rest.certocsp.v1.Cert.importCert",
                    "welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList", "welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp");
            ServerSession admin = new SecSignIdSession(ids[1], ctx, con, ids[0]);
            admin.login(con);
            // The server is stopped in the finally block so a failing assertion does not leave it
            // running.
            WebServer server = StartedServer.secSignIdServer();
            try {
                // CA C (of its own: the assignment commits), assigned to the organisation, with its imported CRL,
                // which revokes the certificate then imported into the registry
                StartedServer.sql(con, "INSERT INTO secpki.trustedca(trustedcaid, name, sigcontexttypeid) VALUES (?, ?, ?)", 612, "Test CA C", 2);
                // hashsubject is stored from keyIdToInt of CA C's certificate, next to the
                // certificate itself.
                StartedServer.sql(con, "INSERT INTO secpki.trustedcacerts(trustedcaid, holder, trustedcacert, hashsubject) VALUES (?, ?, ?, ?)",
                        612, "CN=Test CA C", testFile("caC"), TrustedCaCertService.keyIdToInt(new X509Cert(testFile("caC"))));
                // Assigning the trust center to the organisation goes through the REST endpoint,
                // on the same connection as the inserts.
                rest(server, admin, "POST", "rest/v1/TrustCenter/612", "application/x-www-form-urlencoded", "update=status&assign=1", con);
                StartedServer.sql(con, "INSERT INTO secpki.trustedcaurl(trustedcaurlid, trustedcaid, trustedcaurltypeid, url) VALUES (?, ?, ?, ?)",
                        712, 612, 1, "http://crl.example/c.crl");
                // The CRL is imported for URL 712 and organisation ids[0], the organisation of the
                // session.
                new CrlImporter(ctx, null).importCrl(testFile("crlC"), null, false, 712L, ids[0], con);
                // In LDIF a double colon marks a base64 value, so the DER certificate is encoded
                // as it is placed in the file.
                String ldif = "dn: cn=Holder,o=Example\nuserCertificate:: " + Base64.getEncoder().encodeToString(testFile("eeC")) + "\n";
                // The multipart body is built by hand: boundary XyZ, CRLF line ends and a closing
                // boundary followed by two dashes.
                Map<String, Object> imported = rest(server, admin, "POST", "rest/certocsp/v1/Cert", "multipart/form-data; boundary=XyZ",
                        "--XyZ\r\nContent-Disposition: form-data; name=\"cert\"; filename=\"certs.ldif\"\r\n"
                                + "Content-Type: application/octet-stream\r\n\r\n" + ldif + "\r\n--XyZ--\r\n", con);
                // Numbers in the returned map are compared as Long, hence 1L.
                assertEquals(1L, imported.get("numberOfCertsImported"), imported.toString());

                // 102: revoked in the CRL, 103: not listed in it
                Map<String, Object> revoked = rest(server, admin, "GET", "rest/certocsp/v1/Cert?crlCertStatus=102", null, null, con);
                // Filter 102 finds the one certificate the imported CRL revokes.
                assertEquals(1L, revoked.get("overallResultCount"), revoked.toString());
                // Filter 103 finds none, because the only certificate in the registry is the
                // revoked one.
                assertEquals(0L, rest(server, admin, "GET", "rest/certocsp/v1/Cert?crlCertStatus=103", null, null, con).get("overallResultCount"));

                // an OCSP response prepared for it is revoked at the CRL's revocation date
                String key = revoked.keySet().stream().filter(k -> !k.equals("overallResultCount")).findFirst().orElseThrow();
                rest(server, admin, "POST", "rest/certocsp/v1/OcspResp/" + key, "application/json",
                        "{\"produced_at\":\"2030-01-01T00:00:00+00:00\",\"this_update\":\"2030-01-01T00:00:00+00:00\",\"next_update\":\"2030-01-08T00:00:00+00:00\"}", con);
                // The join on the serial number checks that the stored OCSP response has status 1
                // and takes its revocation time from the CRL imported for URL 712.
                assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.certocspresp o JOIN secpki.revokedcert r ON r.serialnumber = o.certserialnumber "
                        + "WHERE o.ocspcertstatus = 1 AND o.ocsprevocationtime = r.revocationdate AND r.crlhistoryid IN (SELECT crlhistoryid FROM secpki.crlhistory WHERE trustedcaurlid = ?)", 712));
            } finally {
                // Runs on success or failure, so the server thread is stopped before the
                // transaction is rolled back.
                server.interrupt();
            }
        });
    }

    @Test
    void aCrlImportWithNewRevocationsIsUndoneWithTheTransactionOfItsCaller() throws Exception {
        UserId admin = SecPkiRequester.admin("crlrollback");
        // CA B's certificate under a trust center and URL of their own, in the transaction that is then rolled back
        StartedServer.rolledBack((ctx, con) -> {
            // The CA, certificate and URL are inserted on the transaction's connection, so they
            // are rolled back with the import.
            StartedServer.sql(con, "INSERT INTO secpki.trustedca(trustedcaid, name, sigcontexttypeid) VALUES (?, ?, ?)", 614, "Test CA B rolled back", 2);
            StartedServer.sql(con, "INSERT INTO secpki.trustedcacerts(trustedcaid, holder, trustedcacert) VALUES (?, ?, ?)", 614, "CN=Test CA B", testFile("caB"));
            StartedServer.sql(con, "INSERT INTO secpki.trustedcaurl(trustedcaurlid, trustedcaid, trustedcaurltypeid, url) VALUES (?, ?, ?, ?)",
                    714, 614, 1, "http://crl.example/rolledback.crl");
            // Unlike the other imports, this call passes true as its third argument.
            new CrlImporter(ctx, null).importCrl(testFile("crlB"), null, true, 714L, admin.getOrgId(), con);
            // Inside the transaction the new CRL history row is visible.
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.crlhistory WHERE trustedcaurlid = ?", 714));
        });
        // After the rollback the CRL history is gone, because the import used the caller's
        // connection and did not commit on its own.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.crlhistory WHERE trustedcaurlid = ?", 714));
        // The trusted CA inserted in the same transaction is gone too.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.trustedca WHERE trustedcaid = ?", 614));
    }

    /** Runs a dashboard request of the session on the connection as the web server hands it on, without committing it. */
    private static Map<String, Object> rest(WebServer server, ServerSession session, String method, String pathAndQuery, String type, String body,
            Connection con) throws Exception {
        // The message is built from method, path, content type and body, and the handler is run
        // for the session's organisation on the caller's connection.
        return StartedServer.handler(server, StartedServer.message(method, pathAndQuery, type, body), session.getOrgId(), session)
                .process(RequestContext.getInstance(), con);
    }

    private static byte[] testFile(String name) throws Exception {
        // Fixtures are DER files named after the argument, under src/test/resources/crl.
        return Files.readAllBytes(Path.of("src/test/resources/crl", name + ".der"));
    }
}
