package welroren.secsignersigg;

/**
 * A holder for the results of initializing the PACE.
 */
public class PaceResult {

    /** Data of the card's ephemeral public key. */
    private byte[] chat;
    /**
     * Passed in from the last GeneralAuthenticate response and kept without use here.
     */
    private byte[] authRef;
    private byte[] previousAuthRef;

    /** The content of EF.CardAccess. */
    private byte[] encKey;
    /** The encryption key. */
    private BlockCipher encKey2;
    /** The MAC key. */
    private BlockCipher macKey;


    /**
     * The second parameter is the EF.CardAccess content, not a key length.
     */
    public PaceResult(final byte[] chat, final byte[] encKeyLen, final BlockCipher encKey, final BlockCipher macKey, final byte[] authRef, final byte[] previousAuthRef) {
        this.chat = chat;
        this.encKey = encKeyLen;
        this.encKey2 = encKey;
        this.macKey = macKey;
        this.authRef = authRef;
        this.previousAuthRef = previousAuthRef;
    }

    public BlockCipher getEncKey() {
        return encKey2;
    }

    public BlockCipher getMacKey() {
        return macKey;
    }
}
