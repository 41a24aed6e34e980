/*
 * Tests the OCSP responder that the server start opens by sending raw HTTP requests over a socket
 * to its port. The BeforeAll method runs once and commits its setup: the responder's organisation,
 * the CA it trusts, its software sign unit from conf/secsigner, and the software key's certificate
 * with its issuer hashes and a valid owner. The static fields hold the context, the two
 * certificates and the schema for all tests. post writes a request and reads the whole answer,
 * body cuts off the HTTP head, and the tests parse what is left as an OCSP response. The cases are
 * an unknown issuer, a certificate imported through the REST call, untrusted or ownerless
 * certificates, and a request of the wrong content type.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;

/**
 * The OCSP responder that the start opens (secappserver.ocspresponder.port) answers with fresh
 * responses signed by the organisation's OCSP sign unit.
 */
class OcspServerTest {

    /**
     * Shared by all tests and filled once by signUnit, which must run before any request is
     * posted.
     */
    private static RequestContext ctx;
    private static X509Cert cert;
    private static X509Cert ca;
    private static String schema;

    @BeforeAll
    static void signUnit() throws Exception {
        ctx = StartedServer.start();
        String pem = Files.readString(Path.of("conf/secsigner/softcert.pem"));
        // 27 is the length of the begin marker, so the substring is the Base64 body between the
        // two markers; the MIME decoder skips its line breaks.
        pem = pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----") + 27, pem.indexOf("-----END CERTIFICATE-----"));
        cert = new X509Cert(Base64.getMimeDecoder().decode(pem));
        byte[] caDer;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of("src/main/resources/certStack.zip")))) {
            // Advances entry by entry to the one whose name ends in ca.der, so readAllBytes then
            // reads only that entry.
            while (!zip.getNextEntry().getName().endsWith("ca.der")) {
            }
            caDer = zip.readAllBytes();
        }
        ca = new X509Cert(caDer);
        schema = ctx.getSettings().getDbSchema(SecAppServerStart.MAIN_DATABASE);
        Connection con = ctx.openConnection();
        try {
            // the responder's organisation as the setup leaves it, and its OCSP sign unit: the software key
            long orgId = insert(con, "Org (shortName, name) VALUES (?, ?)", ctx.getSettings().getOcspResponderOrg(), "OCSP test");
            // the organisation trusts the CA of the software key, whose id is not the organisation's
            long caId = orgId + 100;
            insert(con, "TrustedCA (trustedCAId, name, sigContextTypeId) VALUES (?, ?, ?)", caId, "Security Project CA", 2L);
            // The HashSubject column holds the CA's key id, as TrustedCaCertService turns it into
            // a number, written as decimal text.
            insert(con, "TrustedCACerts (TrustedCACert, TrustedCAId, HashSubject) VALUES (?, ?, ?)", caDer, caId, TrustedCaCertService.keyIdToInt(ca).toString());
            // assigned to the organisation as the dashboard's trust center list does (rest/v1/TrustCenter/{id}, assign=1)
            InsertTrustedCaAccessRequest assign = new InsertTrustedCaAccessRequest();
            assign.setAccessUserIds(new Integer[] { (int) caId });
            new TrustedCAAccessDao(ctx, null).processAccessRequest(assign, orgId, con);
            SoftSignUnit unit = new SoftSignUnit();
            unit.setKey(Files.readAllBytes(Path.of("conf/secsigner/softcert.p12")));
            unit.setEncrPassword("softkey");
            unit.setActive(Boolean.TRUE);
            unit.setOrgId(orgId);
            unit.setHolder("OCSP signer");
            unit.setIsSeal(Boolean.FALSE);
            unit.setAuthPwdIsInitial(Boolean.FALSE);
            // saveSignUnits takes the id that this insert gave the unit, so the two calls must
            // keep this order.
            new SoftSignUnitDao(ctx, null).insert(unit, con);
            new ActiveSoftSignDao(ctx, null).saveSignUnits(null, null, unit.getId(), null, null, null, orgId, con);
            // the software key's certificate as the registry holds it: its issuer's hashes, its owner and the owner's status "valid"
            register(con, ca, cert, orgId);
            // The setup is committed and never rolled back, so it stays in place for every test of
            // the class.
            ctx.commit(con);
        } finally {
            ctx.releaseConnection(con);
        }
    }

    /**
     * Registers the certificate of that CA as the registry holds it: its issuer's hashes (SHA-1 and SHA-256 of the name and
     * key, by which OCSP requests and rest/certocsp/v1/Cert find the issuer), its owner in the organisation and the owner's
     * status "valid"; answers the owner.
     */
    private static long register(Connection con, X509Cert ca, X509Cert cert, long orgId) throws Exception {
        // The request is encoded and parsed back to take its one CertID, whose issuer name and key
        // hashes are the SHA-1 values that OCSP requests for this certificate carry. The SHA-256
        // values are computed here over the CA's encoded subject and public key.
        OcspCertId certId = new OcspRequest(new java.io.ByteArrayInputStream(new OcspRequest(ca, cert).getEncoded())).getRequest(0);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        long issuerId = insert(con, "OcspCertIDIssuer (issuerNameSha1, issuerKeySha1, issuerNameSha256, issuerKeySha256) VALUES (?, ?, ?, ?)",
                Base64Codec.encode(certId.getIssuerNameHash()), Base64Codec.encode(certId.getIssuerKeyHash()),
                Base64Codec.encode(sha256.digest(ca.getSubject().getEncoded())), Base64Codec.encode(sha256.digest(ca.getEncodedPublicKey())));
        long userId = insert(con, "UserId (orgId) VALUES (?)", orgId);
        UserCertificate row = new UserCertificate();
        row.setCertificate(cert.getEncoded());
        row.setCertificateTypeId(1L);
        // Fills in the certificate's hash on the row; that hash is used below as the row's id, as
        // its hashCertificate and as the link in the ownership row.
        PemUtils.computeCertificateId(row);
        insert(con, "UserCertificate (userCertificateId, hashCertificate, certificateTypeId, certificate, serialNumber, ocspCertIdIssuerId,"
                + " userIdId) VALUES (?, ?, ?, ?, ?, ?, ?)", row.getHashCertificate(), row.getHashCertificate(), 1L, cert.getEncoded(),
                cert.getSerialNumber().toString(10), issuerId, userId);
        insert(con, "UserCrtBelongsTo (hashCertificate, userIdId) VALUES (?, ?)", row.getHashCertificate(), userId);
        insert(con, "UserStatus (userStatusTypeId, userIdId, statusChangeDate) VALUES (?, ?, ?)", 1L, userId,
                new Timestamp(System.currentTimeMillis()));
        return userId;
    }

    /** Inserts a row into the table of the server's schema and returns the key that it generated. */
    private static long insert(Connection con, String table, Object... values) throws Exception {
        // table holds the rest of the statement after INSERT INTO, columns and VALUES included,
        // and gets the schema as its prefix.
        return StartedServer.insert(con, "INSERT INTO " + schema + "." + table, values);
    }

    /**
     * Sends one HTTP/1.1 POST with the given content type and body to the responder's port and
     * returns the raw answer, head and body together. transferTo reads until the responder closes
     * the connection, so the call blocks until then.
     */
    private static byte[] post(String contentType, byte[] body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", ctx.getSettings().getOcspResponderPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: " + contentType
                    + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            return answer.toByteArray();
        }
    }

    private static byte[] body(byte[] answer) {
        // ISO-8859-1 maps each byte to one char, so the index found in the text is also the byte
        // offset in the answer; adding 4 skips the blank line that ends the head.
        String text = new String(answer, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        return java.util.Arrays.copyOfRange(answer, start, answer.length);
    }

    @Test
    void aCertificateOfAnUnknownIssuerIsAnsweredSignedAsUnknown() throws Exception {
        // The certificate is named as its own issuer, so the issuer hashes in the request match no
        // registered issuer, and the single response carries status 2.
        OcspRequest request = new OcspRequest(cert, cert);
        byte[] answer = post("application/ocsp-request", request.getEncoded());
        assertTrue(new String(answer, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200 OK"));
        OcspResponse response = new OcspResponse(body(answer));
        assertEquals(0, response.getResponseStatusCode());
        assertTrue(response.verify((X509Cert) null));
        assertEquals(2, response.getSingleResponses()[0].getStatus());
    }

    @Test
    void aKnownCertificateOfAValidUserAlsoPostedToTheRegistryIsAnsweredSignedAsGood() throws Exception {
        // posted by a user of the responder's organisation to rest/certocsp/v1/Cert, which looks its issuer up by the SHA-256 hashes
        Connection con = ctx.openConnection();
        // The SecSign ID web server handles the REST import; it is interrupted in the finally
        // block whether or not the import succeeds.
        WebServer server = StartedServer.secSignIdServer();
        try {
            long orgId = StartedServer.sql(con, "SELECT orgId FROM " + schema + ".Org WHERE shortName = ?", ctx.getSettings().getOcspResponderOrg());
            long group = insert(con, "UserGroup (orgId, name) VALUES (?, ?)", orgId, "Registry");
            long user = insert(con, "UserId (orgId, userIdTypeId) VALUES (?, ?)", orgId, 1L);
            insert(con, "UserRole (userGroupId, userIdId) VALUES (?, ?)", group, user);
            // The group gets the right for the import call, and the user gets that right through
            // membership in the group.
            StartedServer.grantRights(con, group, "welroren.secsignid.rest.certocsp.v1.Cert.importCert");
            ServerSession session = new SecSignIdSession(user, ctx, con, orgId);
            session.login(con);
            String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
            // The certificate is posted as PEM in a multipart form field named cert, with a file
            // name, as an upload form would send it.
            Map<String, Object> imported = StartedServer.process(con, StartedServer.handler(server, StartedServer.message("POST", "rest/certocsp/v1/Cert",
                    "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"cert\"; filename=\"cert.pem\"\r\n\r\n"
                            + pem + "\r\n--XyZ--\r\n"), orgId, session));
            assertEquals(1L, imported.get("numberOfCertsImported"), imported.toString());
        } finally {
            server.interrupt();
            ctx.releaseConnection(con);
        }
        // After the import, a request that names the real CA as issuer gets status 0 in a signed
        // answer.
        OcspResponse response = new OcspResponse(body(post("application/ocsp-request", new OcspRequest(ca, cert).getEncoded())));
        assertEquals(0, response.getResponseStatusCode());
        assertTrue(response.verify((X509Cert) null));
        assertEquals(0, response.getSingleResponses()[0].getStatus());
    }

    @Test
    void aKnownCertificateOfAnUnassignedCaOrWithoutOwnerGetsAnInternalErrorAndItsSignUnitIsClosed() throws Exception {
        // a certificate registered for a valid user, whose CA the organisation does not trust, and one without its owner
        X509Cert otherCa = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/caA.der")));
        X509Cert other = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/eeA.der")));
        X509Cert ownerlessCa = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/caB.der")));
        X509Cert ownerless = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/eeB.der")));
        Connection con = ctx.openConnection();
        try {
            long orgId = StartedServer.sql(con, "SELECT orgId FROM " + schema + ".Org WHERE shortName = ?", ctx.getSettings().getOcspResponderOrg());
            register(con, otherCa, other, orgId);
            // register returns the owner's id; deleting its ownership row leaves the second
            // certificate without an owner, while its issuer and status rows stay.
            StartedServer.sql(con, "DELETE FROM " + schema + ".UserCrtBelongsTo WHERE userIdId = ?", register(con, ownerlessCa, ownerless, orgId));
            ctx.commit(con);
        } finally {
            ctx.releaseConnection(con);
        }
        for (OcspRequest request : new OcspRequest[] { new OcspRequest(otherCa, other), new OcspRequest(ownerlessCa, ownerless) }) {
            // The threads present before the request are remembered, so only threads started while
            // it is answered are checked.
            java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
            OcspResponse response = new OcspResponse(body(post("application/ocsp-request", request.getEncoded())));
            assertEquals(OcspResponse.INTERNAL_ERROR, response.getResponseStatusCode());
            // the request's sign unit is closed: its sign thread and its clearance checks end
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Each new sign or clearance thread gets up to ten seconds to end before the test
                // fails on it.
                if (!running.contains(thread) && thread.getName().matches("(Sign-|GetSigClearance|CheckSigClearance).*")) {
                    thread.join(10000);
                    assertFalse(thread.isAlive(), thread.getName());
                }
            }
        }
    }

    @Test
    void aRequestOfAnotherTypeGetsTheResponderError() throws Exception {
        // Plain text is not an OCSP request, so the responder answers with HTTP 500 and its error
        // text instead of an OCSP response.
        String answer = new String(post("text/plain", "hello".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertTrue(answer.startsWith("HTTP/1.1 500"), answer);
        assertTrue(answer.contains("Expected a HTTP POST with Content-Type application/ocsp-request."), answer);
    }
}
