package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A TR-ESOR ArchiveSubmissionRequest read as the SOAP handler reads it.
 */
class ArchiveSubmissionRequestTest {

    /**
     * Parsing succeeds for a version 1.1 XAIP whose only preservation info is a retention period,
     * and the request ID is taken from the root attribute.
     */
    @Test
    void version11XaipWithARetentionPeriodIsAccepted() throws Exception {
        // The single package unit's protectedObjectPointer names D1, the same ID as the one data
        // object, so pointer and object match.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<tr:ArchiveSubmissionRequest xmlns:tr=\"http://www.bsi.bund.de/tr-esor/api/1.1\""
            + " xmlns:xaip=\"http://www.bsi.bund.de/tr-esor/xaip/1.1\" RequestID=\"R1\"><xaip:XAIP>"
            + "<xaip:packageHeader packageID=\"P1\"><xaip:versionManifest VersionID=\"V001\">"
            + "<xaip:preservationInfo><xaip:retentionPeriod>2030-01-01T00:00:00Z</xaip:retentionPeriod></xaip:preservationInfo>"
            + "<xaip:packageInfoUnit packageUnitID=\"U1\"><xaip:protectedObjectPointer>D1</xaip:protectedObjectPointer>"
            + "</xaip:packageInfoUnit></xaip:versionManifest></xaip:packageHeader>"
            + "<xaip:dataObjectsSection><xaip:dataObject dataObjectID=\"D1\"><xaip:binaryData>aGVsbG8=</xaip:binaryData>"
            + "</xaip:dataObject></xaip:dataObjectsSection></xaip:XAIP></tr:ArchiveSubmissionRequest>";
        ArchiveSubmissionRequest request = new ArchiveSubmissionRequest(false, XmlParser.parseUtf8(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("R1", request.getRequestId());
    }
}
