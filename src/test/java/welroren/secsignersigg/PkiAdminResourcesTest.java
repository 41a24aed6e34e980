/*
 * Checks parts of the PKI administration that need neither a database nor a login. These are the
 * resolver's mapping of URL paths to handler classes, the refusals of a certificate-profile dialog
 * built from a raw HTTP request, the type check of a certificate service manager, LDIF parsing,
 * and the argument checks of timestamp signing. Every input is built in memory, and each expected
 * failure surfaces as a SecResultException whose HTTP status is asserted.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.CertServiceMgr;

/**
 * The PKI administration's REST resources are reached at the URLs their permissions name; a
 * certificate service manager needs a known type; the certificate import reads folded LDIF values;
 * a timestamp is signed only with an uploaded soft key and its PIN.
 */
class PkiAdminResourcesTest {

    @Test
    void resourcesResolveAtTheUrlsTheirPermissionsName() throws Exception {
        // Each row pairs a path with the simple name of the class expected for it. Paths with a
        // trailing ID or segment, such as /3 or /all, must still name the resource's class.
        String[][] urls = {
            { "rest/v1/TrustCenter", "TrustCenterAction" },
            { "rest/v1/RegistrationAuthority/3", "RegistAuthRestResource" },
            { "rest/v1/RegistrationAuthorityPinLetter", "RegAuthPinLetterResource" },
            { "rest/v1/CertificateServiceManager/1", "CertServiceMgrResource" },
            { "rest/v1/LongTermArchiveAccess", "LtaAccessResource" },
            { "rest/v1/Signature", "TrustedListSignHandler" },
            { "rest/v1/SealConfig", "SealConfigResource" },
            { "rest/v1/CertProfile/ActiveOnly", "CertProfileResource" },
            { "rest/v1/CertificateConfig", "CertificateConfigResource" },
            { "rest/certocsp/v1/Cert/all", "CertOcspRestHandler" },
            { "rest/certocsp/v1/CRL", "CrlHandler" },
            { "rest/certocsp/v1/OcspResp/all", "OcspResponseRestHandler" },
            { "rest/certocsp/v1/CryptographicAlgorithm/5", "CryptoAlgResource" },
            { "rest/certocsp/v1/Timestamp/all", "TimestampCreateHandler" },
            { "rest/certocsp/v1/UserCertificateNameAttribute", "UserCertNameAttrHandler" },
        };
        for (String[] url : urls) {
            // The package is prefixed here, so the resolver is expected to answer fully qualified
            // class names.
            assertEquals("welroren.secsignersigg." + url[1], RestRequestResolver.findRequestClassName(url[0]));
        }
    }

    /**
     * The path is appended after /rest/v1/CertProfile, so an empty path targets the collection.
     * The blank line after the Host header ends the header block, as HTTP requires, before the
     * request is parsed from the bytes.
     */
    private static CertProfileResource certProfileDialog(String method, String path) throws Exception {
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(
                (method + " /rest/v1/CertProfile" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
        CertProfileResource dialog = new CertProfileResource();
        dialog.init(null, request, new RequestTarget(request), 1L, null);
        return dialog;
    }

    @Test
    void certificateProfileDialogRefusesRequestsWithoutRightOrProfile() throws Exception {
        // Without a logged-in user the list is refused by the right check of its handler.
        SecResultException list = assertThrows(SecResultException.class, () -> certProfileDialog("GET", "").process(null, null));
        // 403 comes from the right check, since no logged-in user reaches the handler.
        assertEquals(403, list.getHttpStatus());
        // DELETE needs the IDs of the profiles to delete.
        SecResultException delete = assertThrows(SecResultException.class, () -> certProfileDialog("DELETE", "").process(null, null));
        assertEquals(400, delete.getHttpStatus());
    }

    @Test
    void certificateServiceManagerOfUnknownTypeIsRefused() throws Exception {
        CertServiceMgr csm = new CertServiceMgr();
        csm.setTypeId(1L);
        // With type 1, the check passes even with null further arguments. It leaves the value set
        // through setTypeId readable through getCertSrvMgrTypeId.
        CertServiceMgrResource.checkConnection(csm, null, null);
        assertEquals(Long.valueOf(1L), csm.getCertSrvMgrTypeId());
        csm.setTypeId(7L);
        SecResultException e = assertThrows(SecResultException.class,
                () -> CertServiceMgrResource.checkConnection(csm, null, null));
        // Type 7 is refused with 501, the HTTP status for something not implemented.
        assertEquals(501, e.getHttpStatus());
    }

    @Test
    void ldifJoinsFoldedLinesOfBase64Values() throws Exception {
        // A line starting with a space continues the previous one, so AAEC and AwQ= join into
        // AAECAwQ=, which decodes to the bytes 0, 1, 2, 3, 4. The empty line ends the first entry.
        String ldif = "dn: cn=Alice,o=Example\nuserCertificate:: AAEC\n AwQ=\n\ndn: cn=Bob,o=Example\ncn: Bob\n";
        LdapEntry[] entries = LdifParser.parse(new ByteArrayInputStream(ldif.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, entries.length);
        assertEquals("cn=Alice,o=Example", entries[0].getDn());
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4 }, entries[0].getAttribute("userCertificate").getValueBytes());
        assertEquals("cn=Bob,o=Example", entries[1].getDn());
    }

    @Test
    void timestampNeedsTheSoftKeyAndItsPin() {
        byte[] data = "document".getBytes(StandardCharsets.UTF_8);
        // Null key bytes give 400 even though a PIN is given.
        SecResultException noKey = assertThrows(SecResultException.class,
                () -> TimestampSigner.signTimestamp(data, new Sha256Digest(), null, "softkey", null));
        assertEquals(400, noKey.getHttpStatus());
        // An empty PIN gives 400 even though key bytes are present.
        SecResultException noPin = assertThrows(SecResultException.class,
                () -> TimestampSigner.signTimestamp(data, new Sha256Digest(), new byte[] { 1 }, "", null));
        assertEquals(400, noPin.getHttpStatus());
    }
}
