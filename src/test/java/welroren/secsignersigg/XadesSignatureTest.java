package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The XAdES signing time as a signed XML document read through PdfSignatureData gives it.
 */
class XadesSignatureTest {

    @Test
    void signingTimeFractionsAreReadAsPartsOfASecond() throws Exception {
        PdfSignatureData signatures = signedDocument("<xades:SigningTime>2024-01-02T03:04:05.123456Z</xades:SigningTime>");
        assertEquals(Instant.parse("2024-01-02T03:04:05.123Z"), signatures.getSigningTime(0).toInstant());
    }

    /** A certified role counts as the signer's only when its holder names the signer's issuer and serial number. */
    @Test
    void certifiedRolesOfTheSignerAreFoundByIssuerAndSerialNumber() throws Exception {
        X509Cert signer = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/eeA.der")));
        X509Cert sameSerialNumber = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/eeB.der")));
        String roles = "";
        // the last holder is named by its entity name alone, without base issuer and serial number
        for (byte[] role : new byte[][] {SoftKeySigningTest.attributeCertificate(signer.getIssuer(), signer.getSerialNumber()),
                SoftKeySigningTest.attributeCertificate(sameSerialNumber.getIssuer(), sameSerialNumber.getSerialNumber()),
                SoftKeySigningTest.attributeCertificate(signer.getSubject(), null)}) {
            roles += "<xades:CertifiedRole><xades:X509AttributeCertificate>" + Base64Codec.encode(role)
                + "</xades:X509AttributeCertificate></xades:CertifiedRole>";
        }
        PdfSignatureData signatures = signedDocument("<xades:SignerRoleV2><xades:CertifiedRolesV2>" + roles
            + "</xades:CertifiedRolesV2></xades:SignerRoleV2>");
        List<AltCertificateParser> signerRoles = signatures.getCertificateChain(signatures.getCertificate(0), 0);
        assertEquals(1, signerRoles.size());
        assertEquals(signer.getIssuer(), signerRoles.get(0).getBaseIssuer());
    }

    /** A certified role of XAdES 1.3.2 holds its attribute certificate as base64 text. */
    @Test
    void certifiedRoleOfBase64TextIsRead() throws Exception {
        X509Cert signer = new X509Cert(Files.readAllBytes(Path.of("src/test/resources/crl/eeA.der")));
        PdfSignatureData signatures = signedDocument("<xades:SignerRole><xades:CertifiedRoles><xades:CertifiedRole>"
            + Base64Codec.encode(SoftKeySigningTest.attributeCertificate(signer.getIssuer(), signer.getSerialNumber()))
            + "</xades:CertifiedRole></xades:CertifiedRoles></xades:SignerRole>");
        assertEquals(1, signatures.getCertificateChain(signatures.getCertificate(0), 0).size());
    }

    /** A signed XML document of the certificate eeA.der with the given signed signature properties. */
    private static PdfSignatureData signedDocument(String properties) throws Exception {
        String certificate = Base64Codec.encode(Files.readAllBytes(Path.of("src/test/resources/crl/eeA.der")));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc>"
            + "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"S1\"><ds:SignedInfo/>"
            + "<ds:SignatureValue>AAAA</ds:SignatureValue><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
            + certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo><ds:Object>"
            + "<xades:QualifyingProperties xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" Target=\"#S1\">"
            + "<xades:SignedProperties Id=\"SP1\"><xades:SignedSignatureProperties>"
            + properties
            + "</xades:SignedSignatureProperties></xades:SignedProperties></xades:QualifyingProperties>"
            + "</ds:Object></ds:Signature></doc>";
        return new PdfSignatureData(xml.getBytes(StandardCharsets.UTF_8));
    }
}
