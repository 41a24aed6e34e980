package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * The XAdES signing time as a signed XML document read through PdfSignatureData gives it.
 */
class XadesSignatureTest {

    @Test
    void signingTimeFractionsAreReadAsPartsOfASecond() throws Exception {
        // A real certificate is embedded so that the signature's KeyInfo holds a parsable X.509
        // certificate.
        String certificate = Base64Codec.encode(Files.readAllBytes(Path.of("src/test/resources/crl/eeA.der")));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc>"
            + "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"S1\"><ds:SignedInfo/>"
            + "<ds:SignatureValue>AAAA</ds:SignatureValue><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
            + certificate + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo><ds:Object>"
            + "<xades:QualifyingProperties xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" Target=\"#S1\">"
            + "<xades:SignedProperties Id=\"SP1\"><xades:SignedSignatureProperties>"
            + "<xades:SigningTime>2024-01-02T03:04:05.123456Z</xades:SigningTime>"
            + "</xades:SignedSignatureProperties></xades:SignedProperties></xades:QualifyingProperties>"
            + "</ds:Object></ds:Signature></doc>";
        PdfSignatureData signatures = new PdfSignatureData(xml.getBytes(StandardCharsets.UTF_8));
        // The six digits after the seconds are a fraction: .123456 gives 123 ms, not 123456 ms,
        // which would add 2 min 3.456 s.
        assertEquals(Instant.parse("2024-01-02T03:04:05.123Z"), signatures.getSigningTime(0).toInstant());
    }
}
