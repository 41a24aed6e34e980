package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Sign unit that holds no key of its own: every signature is forwarded to a remote SecPKI
 * server through {@link SignUnitSecPKIConnector#requestRemoteSignature}. It is the only sign
 * unit when signature requests are forwarded to another SecPKI server.
 */
public class SignatureProcessor extends SoftCertSignUnit {

    protected SignatureProcessor(
        int id,
        String label,
        boolean ocspEnabled,
        boolean autoSelectEnabled,
        boolean certChainValidationEnabled,
        SmartCardUnitFactory factory,
        Connection conn
        ) throws SignerException {
        // No key data: the ID serves as sign unit ID and reference ID.
        super(id, label, certChainValidationEnabled, ocspEnabled, autoSelectEnabled, factory, conn);
    }

    /**
     * Returning true marks this unit as one that forwards every request to another server.
     */
    @Override
    public boolean isRemote() {
        return true;
    }

    /**
     * The remote SecPKI server chooses the key, so every request may be forwarded; the
     * certificate checks of the local units do not apply to this unit.
     */
    @Override
    public boolean checkAccess(Long userId, Long orgId, Long userGroupId, Boolean seal, boolean pseudonym) {
        return true;
    }

    /**
     * Has the remote SecPKI server sign the hash; no PIN is entered here.
     */
    @Override
    public byte[] signData(byte[] hashToSign, byte[] hashToInclude, HashAlgorithm digestAlgorithm,
            boolean pseudonymAllowed, boolean authCert, String pin, boolean useSecuredPinEntry)
        throws SignerException {
        // Only the hash and its algorithm reach the server; hashToInclude, authCert, pin and
        // useSecuredPinEntry are not used, and no user or user group is sent.
        return this.signSupport.requestRemoteSignature(hashToSign, digestAlgorithm, false,
                toString(), null, null, pseudonymAllowed);
    }

    /**
     * Forwards each request to the remote SecPKI server, which signs it for the request's user
     * and user group; the signatures are stored in the requests.
     */
    @Override
    protected void signRequestsInternal(SignableDocument[] signRequestArray, String pin, boolean allowSecureEntry,
            X509Cert[] validationCA, SignProgressListener progressListener, boolean testLicense)
        throws SignerException {
        // Requests are sent one at a time in array order; an exception from one leaves the earlier
        // requests signed and the later ones unsigned.
        for (SignableDocument request : signRequestArray) {
            request.setSignature(this.signSupport.requestRemoteSignature(request.getData(),
                    request.getTimestampSource(), request.isRsaPssRequested(), request.getDisplayName(),
                    request.getUserId(), request.getUserGroupId(), request.isPseudonymAllowed()));
        }
    }
}
