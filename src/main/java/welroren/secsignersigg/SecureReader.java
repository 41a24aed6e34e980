package welroren.secsignersigg;

/**
 * A card that keeps its signature PIN verified between signatures, until it is logged out.
 */
public interface SecureReader {

    /**
     * @return how many signatures one PIN entry allows; below 1 every signature needs the PIN
     */
    int getMaxPinAttempts();

    /**
     * Signs with the PIN that was verified before, or asks for it through the callback.
     */
    byte[] computeSignature(final byte[] hash, final byte[] content, final HashAlgorithm digest, final boolean pss,
            final boolean isDigest, final SecretDialog pinCallback) throws CardStatusException, SecSignerException;

    /**
     * Verifies the signature PIN, through the callback or the reader's PIN pad.
     */
    void changePinInteractive(final SecretDialog pinCallback) throws CardStatusException, SecSignerException;

    /**
     * Resets the verified state of the signature PIN.
     */
    void logout() throws CardStatusException, SecSignerException;
}
