package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The desktop programs' start as SecSignerSoap makes it: the signer from the program archive
 * target/SecSigner.jar and the settings beside it, through the crypto self test, secure.properties
 * and the OID names of the archive, with the licence check still refusing what the maker did not sign.
 */
class SignerApplicationStartTest {

    @Test
    void signerStartsFromTheShippedArchiveAndSettings() throws Exception {
        // The build must have put secsigner.properties into target, and the same directory serves
        // as the signer's install directory.
        File installDir = new File("target").getAbsoluteFile();
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(installDir, "secsigner.properties"))) {
            settings.load(in);
        }

        SecSigner signer = new SecSigner(null, settings, installDir.getPath());
        try {
            assertEquals("commonName", OidResolver.lookupOid("2.5.4.3"));
            // Bytes that are not a signed licence are refused with SecSignerException.
            assertThrows(SecSignerException.class,
                () -> signer.setLicence("no licence".getBytes(StandardCharsets.UTF_8)));
        } finally {
            // The signer is closed in finally so that a failed assertion does not leave it open.
            signer.close();
        }
    }
}
