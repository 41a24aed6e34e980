package welroren.secsignersigg;

/**
 * Signature card of the Deutsche Rentenversicherung. The card describes its keys, certificates and PINs in PKCS#15 files, which
 * Pkcs15Token reads; the keys are chosen with an ISO 7816 MANAGE SECURITY ENVIRONMENT.
 */
public class SignatureCard extends Pkcs15Token {

    protected SignatureCard(SmartCardConnection connection) throws CardStatusException, SecSignerException {
        super(connection, (byte) 2);
    }

    /**
     * Opens the card.
     */
    public static AbstractCard openCard(SmartCardConnection connection) throws CardStatusException, SecSignerException {
        return new SignatureCard(connection);
    }

    /**
     * MSE:SET for the operation's template (0xB6 signature, 0xA4 authentication, 0xB8
     * decipherment) with the key reference under tag 84.
     */
    @Override
    protected void manageSecurityEnvironment(int operation, int digestLength, boolean preHashed, FilePath keyPath,
            int keyFileId) throws CardStatusException, SecSignerException {
        byte[] command = {0x00, 0x22, 0x41, (byte) operation, 0x03, (byte) 0x84, 0x01, (byte) keyFileId};
        byte[] response = encrypt(command);
        if (response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0x00) {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1],
                    getMessageWithArg(13000025, "" + keyFileId));
        }
    }

    /**
     * Signs with the authentication key.
     */
    @Override
    public byte[] sign(byte[] hash) throws CardStatusException, SecSignerException {
        return authenticate(hash);
    }

    /**
     * @return false, the card does not sign with RSA-PSS
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public String getProductName() {
        return "Deutsche Rentenversicherung";
    }

    @Override
    protected boolean needsLeTrailer() {
        return true;
    }

    @Override
    protected boolean isExtendedLength() {
        return false;
    }
}
