/*
 * Reads TR-ESOR requests the way the server does. A version 1.1 ArchiveSubmissionRequest is parsed
 * straight into the request object, and an eCard VerifyRequest carrying a version 1.1 XAIP goes
 * through the SOAP handler of a started server. The second test accepts a refusal but checks its
 * reason and the namespaces of the answer.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A TR-ESOR ArchiveSubmissionRequest read as the SOAP handler reads it.
 */
class ArchiveSubmissionRequestTest {

    @Test
    void version11XaipWithARetentionPeriodIsAccepted() throws Exception {
        // The package info unit points at data object D1, the only data object in the section, and
        // the version manifest carries a retention period in its preservation info.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<tr:ArchiveSubmissionRequest xmlns:tr=\"http://www.bsi.bund.de/tr-esor/api/1.1\""
            + " xmlns:xaip=\"http://www.bsi.bund.de/tr-esor/xaip/1.1\" RequestID=\"R1\"><xaip:XAIP>"
            + "<xaip:packageHeader packageID=\"P1\"><xaip:versionManifest VersionID=\"V001\">"
            + "<xaip:preservationInfo><xaip:retentionPeriod>2030-01-01T00:00:00Z</xaip:retentionPeriod></xaip:preservationInfo>"
            + "<xaip:packageInfoUnit packageUnitID=\"U1\"><xaip:protectedObjectPointer>D1</xaip:protectedObjectPointer>"
            + "</xaip:packageInfoUnit></xaip:versionManifest></xaip:packageHeader>"
            + "<xaip:dataObjectsSection><xaip:dataObject dataObjectID=\"D1\"><xaip:binaryData>aGVsbG8=</xaip:binaryData>"
            + "</xaip:dataObject></xaip:dataObjectsSection></xaip:XAIP></tr:ArchiveSubmissionRequest>";
        // The request is built from the parsed UTF-8 document; the test passes only if the
        // constructor throws nothing for this version and retention period, and the request ID
        // comes from the RequestID attribute.
        ArchiveSubmissionRequest request = new ArchiveSubmissionRequest(false, XmlParser.parseUtf8(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("R1", request.getRequestId());
    }

    @Test
    void eCardVerifyRequestWithAVersion11XaipPassesItsNamespaceAndTheResponseDeclaresIt() throws Exception {
        // The XAIP sits inline in the document of the VerifyRequest and declares the version 1.1
        // namespace on itself, not on the envelope.
        String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
            + "<dss:VerifyRequest xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" RequestID=\"R2\"><dss:OptionalInputs>"
            + "<dss:VerifyUnderSignaturePolicy><dss:DefaultPolicy><dss:SignaturePolicyIdentifier>"
            + "http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip</dss:SignaturePolicyIdentifier></dss:DefaultPolicy>"
            + "</dss:VerifyUnderSignaturePolicy></dss:OptionalInputs><dss:InputDocuments><dss:Document><dss:InlineXML>"
            + "<xaip:XAIP xmlns:xaip=\"http://www.bsi.bund.de/tr-esor/xaip/1.1\"><xaip:packageHeader packageID=\"P1\">"
            + "<xaip:versionManifest VersionID=\"V001\"><xaip:packageInfoUnit packageUnitID=\"U1\">"
            + "<xaip:protectedObjectPointer>D1</xaip:protectedObjectPointer></xaip:packageInfoUnit></xaip:versionManifest>"
            + "</xaip:packageHeader><xaip:dataObjectsSection><xaip:dataObject dataObjectID=\"D1\"><xaip:binaryData>aGVsbG8=</xaip:binaryData>"
            + "</xaip:dataObject></xaip:dataObjectsSection></xaip:XAIP></dss:InlineXML></dss:Document></dss:InputDocuments>"
            + "</dss:VerifyRequest></soapenv:Body></soapenv:Envelope>";
        byte[] bytes = soap.getBytes(StandardCharsets.UTF_8);
        StartedServer.start(); // the request is read behind the licence check of a started server
        ArchiveException refused = assertThrows(ArchiveException.class,
            () -> SoapHandler.parseSoapRequest(bytes, bytes.length, "UTF-8", null, null, null));
        String answer = new String(SoapHandler.buildSoapEnvelope(refused.getResponse()), StandardCharsets.UTF_8);
        // The refusal must not be about the XAIP version, and the envelope built from it must
        // declare the 1.1 XAIP namespace under the prefix tresorxaip, which shows the namespace
        // was carried over from the request.
        assertFalse(answer.contains("neither version 1.1 nor 1.2"), answer);
        assertTrue(answer.contains("xmlns:tresorxaip=\"http://www.bsi.bund.de/tr-esor/xaip/1.1\""), answer);
    }
}
