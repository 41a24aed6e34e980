/*
 * Limits a card to 100 counted signatures per PIN session. Setting or interactively changing the
 * PIN resets the count to 0, logout sets it back to 100, and sendCommandData refuses counted
 * signing once 100 is reached.
 */
package welroren.secsignersigg;

/**
 * D-Trust V4.1 M100 card: at most 100 counted signatures after setting the PIN.
 */
public class SignatureLimitedCard extends DTrustV41Card {

    /**
     * Because the count starts at 100, no counted signature is possible until a PIN has been set.
     */
    private int signaturesUsed = 100;

    protected SignatureLimitedCard(final SmartCardConnection crypto) throws CardStatusException, SecSignerException {
        super(crypto);
    }

    @Override
    public void setSecret(final byte[] pin) throws CardStatusException, SecSignerException {
        signaturesUsed = 0;
        // The count is cleared before the super call, so it stays 0 even if setting the PIN
        // throws.
        super.setSecret(pin);
    }

    @Override
    public void changePinInteractive(final SecretDialog skip) throws CardStatusException, SecSignerException {
        signaturesUsed = 0;
        super.changePinInteractive(skip);
    }

    @Override
    public void logout() throws CardStatusException, SecSignerException {
        signaturesUsed = 100;

        super.logout();
    }

    @Override
    protected byte[] sendCommandData(final byte[] hash256, final int dataLength, final boolean padding, final Pkcs15Token.FilePath signedFile,
                                        final int keyRefNo, final boolean possible) throws CardStatusException, SecSignerException {
        // counts the signature if requested and refuses more than 100
        if (possible) {
            // Only calls with the last flag true are counted. The count rises before the card is
            // used, so a signature that fails still uses one.
            if (signaturesUsed >= 100) {
                throw new SecSignerException(getMessageWithArg(12000014, "100"));
            }
            ++signaturesUsed;
        }

        return super.sendCommandData(hash256, dataLength, padding, signedFile, keyRefNo, possible);
    }

    @Override
    public int getMaxPinAttempts() {
        // Returns the signatures left, so after 3 counted signatures it returns 97.
        return 100 - signaturesUsed;
    }

    @Override
    public String getProductName() {
        return "D-Trust card V4.1 M100";
    }
}
