package welroren.secsignersigg;

/**
 * A card with a decryption PIN beside its signature PIN: the PIN is verified, changed and unblocked,
 * also on the reader's PIN pad, and its state is read here.
 */
public interface PinCounterCard {

    /**
     * @return the name of the decryption PIN shown to the user
     */
    String getName();

    String getPinName();

    int getMinPinLength();

    int getMaxPinLength();

    /**
     * Verifies the decryption PIN through the callback or the reader's PIN pad.
     * @return true if the PIN was verified
     */
    boolean verifyPinInteractive(final KeySpec2 pinCallback) throws CardStatusException, SecSignerException;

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
     * Unblocks the decryption PIN with PUK and new PIN entered on the reader's PIN pad.
     */
    void activate() throws CardStatusException, SecSignerException;

    /**
     * Changes the decryption PIN with old and new PIN entered on the reader's PIN pad.
     */
    void deactivate() throws CardStatusException, SecSignerException;

    /**
     * @return whether the card has a decryption PIN that may be used
     */
    boolean isPinEnabled() throws CardStatusException, SecSignerException;

    /**
     * @return whether the decryption PIN is not blocked
     */
    boolean isPinActive() throws CardStatusException, SecSignerException;

    boolean isBlocked() throws CardStatusException, SecSignerException;

    boolean isUnblockable();
}
