/*
 * Starts the shared test server and checks that a signature submitted through the server's context
 * is refused with a message about the licence. The context from StartedServer.start must be the
 * very object that ServerHolder.getContext() returns, because the submission is made through the
 * holder and not through the local variable. The signed bytes come from a fixed Base64 constant,
 * so no key or signing happens in the test itself.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The plug-ins that the signature server runs for each signature it creates (SignerApi hands the
 * signed data to ServerHolder's service): the licence counts the signers.
 */
class SignerPlugInTest {

    /** A PKCS#7 signature of "hello" by a self-signed RSA certificate. */
    private static final String SIGNED = "MIIDIwYJKoZIhvcNAQcCoIIDFDCCAxACAQExDTALBglghkgBZQMEAgEwFAYJKoZIhvcNAQcBoAcEBWhlbGxvoIICDDCCAggwggFxoAMCAQICFA8ZU/AONwrOsPhIVY2PLrL/X0lxMA0GCSqGSIb3DQEBCwUAMBYxFDASBgNVBAMMC1Rlc3QgU2lnbmVyMB4XDTI2MTIxMjE5MTQyNFoXDTM2MTIwOTE5MTQyNFowFjEUMBIGA1UEAwwLVGVzdCBTaWduZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALejxYLYAuUQMw8vRnUmnpN/uOQHlv1cY7w00l3cyLizO1kdN1nNZzpRGlUrH+9w+sO3NUaPfI6jtgiTS1S75ET8kNEOrq0vla5b0r/q03HEweh5E+cbAI9lRzEZdrT+1vO/4kmIalHGDY3r+mej2l9wWLhKmABGdEpeBzjMTX3zAgMBAAGjUzBRMB0GA1UdDgQWBBTAfA+Q7cD5zOdj2qnMSXg4RJgt5zAfBgNVHSMEGDAWgBTAfA+Q7cD5zOdj2qnMSXg4RJgt5zAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4GBAC5dR9w4EgWOarQxRvUA2LGOf6EEXhVTvURdpGLimK4/DjrrccnO5YeoXLKwBMT9rpN6Y+b1RubBNo8JTZYhTieEeNjPbAi5hoxbTRRm4wW6uziD824uHNZ/xmCGIj1HS8DLFyw8KwZtfDpdDBAjbm4WQMwi7Kh09ByZzdu9e6XnMYHVMIHSAgEBMC4wFjEUMBIGA1UEAwwLVGVzdCBTaWduZXICFA8ZU/AONwrOsPhIVY2PLrL/X0lxMAsGCWCGSAFlAwQCATANBgkqhkiG9w0BAQEFAASBgGrv87M3+Mm5WxBCmIGTZ66s3/BZYrOk0bK06/zL8OZGf3OMzbPgB5mgfKOrQFSxUEZyez8hRHKAp3mgTtBylFZnG5lyIDW9Uvvw0iMCF7iO6ZIKguWLE9c+V3Bm6BCEOmVCuemBJSAPiy6ui/Oi9X1meQA+cL7ppvtarPiL0sXP";

    @Test
    void signatureOfTheServerIsRefusedWithoutLicence() throws Exception {
        RequestContext context = StartedServer.start();
        // assertSame checks identity, not equality, so a second context built by the holder would
        // fail here.
        assertSame(context, ServerHolder.getContext());

        // The Base64 text is decoded before SignedData reads it, outside assertThrows, so a bad
        // constant fails the test as an error rather than passing as a refusal.
        SignedData signed = new SignedData(Base64.getDecoder().decode(SIGNED));
        // The lambda covers both the holder lookup and the submission, with 5L and the two nulls
        // passed as they stand.
        ServiceException refused = assertThrows(ServiceException.class,
                () -> ServerHolder.getContext().submitSignature(signed, 5L, null, null));
        // The message is also the failure text, so a refusal for another reason shows what was
        // said.
        assertTrue(refused.getMessage().contains("licence"), refused.getMessage());
    }
}
