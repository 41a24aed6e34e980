package welroren.secsignersigg;

/**
 * A card with a decryption PIN beside its signature PIN: the PIN is verified, changed, switched
 * on and off, and its retry counters are read here.
 */
public interface PinCounterCard {

    /**
     * @return the name of the decryption PIN shown to the user
     */
    String getName();

    /**
     * The label of the decryption PIN itself, beside the name that getName returns.
     */
    String getPinName();

    /**
     * Lower and upper bound on the length of the decryption PIN, for checking a new PIN before
     * setPinValue or unlock.
     */
    int getMinPinLength();

    int getMaxPinLength();

    /**
     * Verifies the decryption PIN through the callback or the reader's PIN pad.
     * @return true if the PIN was verified
     */
    boolean verifyPinInteractive(final SecretDialog pinCallback) throws CardStatusException, SecSignerException;

    /**
     * Verifies the given decryption PIN.
     */
    void setPin(final byte[] pin) throws CardStatusException, SecSignerException;

    /**
     * @return whether the decryption PIN has been verified in this session
     */
    boolean isAuthVerified();

    /**
     * @return whether the decryption PIN may be entered on the reader's PIN pad
     */
    boolean supportsSecureEntry();

    /**
     * Unblocks the decryption PIN with the PUK and sets the new PIN.
     */
    void unlock(final byte[] puk, final byte[] newPin) throws CardStatusException, SecSignerException;

    /**
     * Changes the decryption PIN.
     */
    void setPinValue(final byte[] oldPin, final byte[] newPin) throws CardStatusException, SecSignerException;

    /**
     * Switches the decryption PIN on; isPinEnabled tells whether the card allows switching at all.
     */
    void activate() throws CardStatusException, SecSignerException;

    /**
     * Switches the decryption PIN off; isPinActive reports the resulting state.
     */
    void deactivate() throws CardStatusException, SecSignerException;

    /**
     * @return whether the decryption PIN can be switched on and off
     */
    boolean isPinEnabled();

    /**
     * @return whether the decryption PIN is switched on
     */
    boolean isPinActive() throws SecSignerException;

    boolean isBlocked() throws SecSignerException;

    boolean isUnblockable();

    /**
     * The retry counters the interface names: the attempts left for the decryption PIN and for the
     * PUK that unlock takes.
     */
    int getPinRetryCount();

    int getPukRetryCount();
}
