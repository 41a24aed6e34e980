/*
 * Defines the verify contract shared by the attestation formats, plus a factory that maps a format
 * name to the verifier that handles it. A caller gets a verifier from forFormat and then passes it
 * the parsed statement, the authenticator data and the client data hash.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

public abstract class AttestationFormat {

    public abstract CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean useTestRootCerts) throws ParseException, JsonException, IOException, VerificationException;


    /**
     * Matching ignores case because the name is lowercased first, so "Packed" yields a
     * PackedAttestation. Each call returns a new instance. A null name throws
     * NullPointerException, and an unlisted name throws IllegalArgumentException.
     */
    public static AttestationFormat forFormat(String format) {
        AttestationFormat attFormat;
        Objects.requireNonNull(format);
        String lowerCaseFormat = format.toLowerCase();
        switch (lowerCaseFormat) {
            case "android-key":
                attFormat = new AndroidKeyStoreAttestationVerifier();
                break;
            case "android-safetynet":
                attFormat = new AndroidSafetynetAttestationVerifier();
                break;
            case "apple":
                attFormat = new AppleAttestation();
                break;
            case "fido-u2f":
                attFormat = new FidoU2fAttestation();
                break;
            case "none":
                attFormat = new NoneAttestation();
                break;
            case "packed":
                attFormat = new PackedAttestation();
                break;
            case "tpm":
                attFormat = new TpmAttestationVerifier();
                break;
            default:
                throw new IllegalArgumentException("Could not verify the attestation statement as the format '" + lowerCaseFormat + "' is unknown.");
        }

        return attFormat;
    }
}
