/*
 * Fixes the results of buildSignatureFileName for a source name, a name mode, two flags, the
 * ".p7s" suffix and two optional strings.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The name of a signed file: PDF and TIFF documents keep their type, other files follow the name mode.
 */
class SignatureFileNamesTest {

    @Test
    void pdfAndTiffDocumentsGetTheirSignedSuffix() throws Exception {
        // With the first flag set, a PDF becomes "contract-signed.pdf"; with the second flag,
        // "scan.tif" becomes "scan-signed.tiff", with the extension written out in full.
        assertEquals("contract-signed.pdf",
                SignatureFileNames.buildSignatureFileName("contract.pdf", 0, true, false, ".p7s", null, null));
        assertEquals("scan-signed.tiff",
                SignatureFileNames.buildSignatureFileName("scan.tif", 2, false, true, ".p7s", null, null));
        // A sixth argument of "_sig.pdf" takes the place of "-signed.pdf" in the name.
        assertEquals("contract_sig.pdf",
                SignatureFileNames.buildSignatureFileName("contract.pdf", 0, true, true, ".p7s", "_sig.pdf", null));
    }

    @Test
    void nameModesOfOtherFiles() throws Exception {
        // For other files, mode 0 appends the suffix to the whole name, mode 1 drops the dot
        // before the extension and mode 2 replaces the extension.
        assertEquals("letter.txt.p7s",
                SignatureFileNames.buildSignatureFileName("letter.txt", 0, false, false, ".p7s", null, null));
        assertEquals("lettertxt.p7s",
                SignatureFileNames.buildSignatureFileName("letter.txt", 1, false, false, ".p7s", null, null));
        assertEquals("letter.p7s",
                SignatureFileNames.buildSignatureFileName("letter.txt", 2, false, false, ".p7s", null, null));
        // In mode 2, the leading dot of ".hidden" is not taken as the start of an extension, so
        // the whole name is kept.
        assertEquals(".hidden.p7s",
                SignatureFileNames.buildSignatureFileName(".hidden", 2, false, false, ".p7s", null, null));
    }

    @Test
    void unknownNameModeIsRefused() {
        // Mode 3 is outside the modes 0 to 2 accepted above and throws SecSignerException.
        assertThrows(SecSignerException.class,
                () -> SignatureFileNames.buildSignatureFileName("letter.txt", 3, false, false, ".p7s", null, null));
    }
}
