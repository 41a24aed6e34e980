/*
 * Handles the "none" format: no signature is checked, and the result is an unverified
 * CredentialInfo of type NONE.
 */
package welroren.secsignersigg;

public class NoneAttestation extends AttestationFormat {

    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean useTestRootCerts) {
        Logger.logTrace("Skipping verification of Attestation Statement because format is 'None'");
        CredentialInfo c = new CredentialInfo();
        c.setAttestation(AttestationType.NONE);
        c.setVerified(false);
        // A statement carrying a certificate list, a signature or both is rejected rather than
        // ignored.
        if (attStmt.getX5c() != null || attStmt.getSig() != null) {
            throw new IllegalArgumentException("Attestation Format is 'none' but the attestation statement contains a " +
                    "certificate and/or signature.");
        }
        return c;
    }
}
