package welroren.secsignersigg;

/**
 * Base class of the supported smart cards.
 */
public abstract class AbstractCard {

    /**
     * The card talks to the chip only through this connection; a null connection makes getAtr
     * return null and isCardPresent return false.
     */
    private SmartCardConnection transport;


    protected AbstractCard(final SmartCardConnection commPipe) {
        this.transport = commPipe;
    }

    /**
     * Sets the secure messaging listener on the connection.
     * @param listener secure messaging callback object
     */
    public void setListener(final SecureMessaging listener) {
        transport.setSecureMessaging(listener);
    }

    /**
     * Sets PIN value.
     * @param pin PIN
     */
    public abstract void setSecret(final byte[] pin) throws CardStatusException, SecSignerException;

    /**
     * Signs the given hash.
     * @param hash hash to be signed
     */
    public abstract byte[] sign(final byte[] hash) throws CardStatusException, SecSignerException;

    /**
     * Signs a hash.
     */
    public abstract byte[] signHash(final byte[] plain, final byte[] encoding, final HashAlgorithm signedAttributes, final boolean digestInSignature, final byte[] pageId) throws CardStatusException, SecSignerException;

    /**
     * Signs a document.
     */
    public abstract byte[] signDocument(final byte[] envelope, final byte[] plain, final HashAlgorithm libWorker, final boolean digestInSignature, final SecretDialog lastResort) throws CardStatusException, SecSignerException;

    /**
     * Signs an array of documents; not supported by default.
     */
    public void signDocuments(final SignableDocument[] docs) throws SecSignerException {
        // Subclasses that support batch signing override this; the default always throws.
        throw new SecSignerException("Signature of an array of documents not supported with this card type.");
    }

    /**
     * Sends general APDU to card.
     */
    public abstract byte[] transmit(final byte[] expression) throws CardStatusException, SecSignerException;

    /**
     * Returns the card certificate.
     */
    public abstract byte[] getCertificate() throws CardStatusException, SecSignerException;

    /**
     * Returns the public key.
     */
    public abstract byte[] getPublicKey() throws CardStatusException, SecSignerException;

    /**
     * Certificate chain. Null by default.
     */
    public byte[][] getCertificateChain() {
        // Subclasses without a chain leave this as null, so callers must check for null.
        return (byte[][]) null;
    }

    public String getHashAlgorithm() {
        return "SHA256";
    }

    public abstract boolean isLocked();

    /**
     * Sets PIN.
     */
    public abstract void setPin(final byte[] atr, final byte[] pin) throws CardStatusException, SecSignerException;

    public abstract void initialize() throws CardStatusException, SecSignerException;

    /**
     * Change PIN. Results in error if not supported.
     * @param oldPin old PIN code
     * @param newPin new PIN code
     * @throws SecSignerException if PIN change not supported
     */
    public void changePin(final byte[] oldPin, final byte[] newPin) throws CardStatusException, SecSignerException {
        // Always fails unless a subclass supports PIN change; supportsPinChange also returns false
        // by default.
        throw new SecSignerException(getMessage(13000063));
    }

    /**
     * Reset PIN. Results in error if not supported.
     * @throws SecSignerException if not supported
     */
    public void resetPin() throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000063));
    }

    /**
     * Check whether this card supports PIN change.
     * @return true if card supports changing PIN, false otherwise
     */
    public boolean supportsPinChange() {
        return false;
    }

    /**
     * Check whether this card supports resetting the PIN.
     * @return true if card supports resetting the PIN, false otherwise
     */
    public boolean supportsPinReset() {
        return false;
    }

    /**
     * Check whether this card supports key generation.
     * @return true if card supports key generation, false otherwise
     */
    public boolean supportsKeyGen() {
        return false;
    }

    /**
     * @return <code>false</code>
     */
    public static boolean isSecureMessaging() {
        // Static, so subclasses cannot override it; it always reports no secure messaging.
        return false;
    }

    /**
     * Sets second PIN; not supported by default.
     */
    public void setPin2(final byte[] atr, final byte[] pin) throws CardStatusException, SecSignerException {
        throw new SecSignerException("PIN2 not supported");
    }

    /**
     * Always throws, PIN2 is not supported.
     */
    public static void requirePin2() throws SecSignerException {
        throw new SecSignerException("PIN2 not supported");
    }

    /**
     * Unblocks second PIN; not supported by default.
     */
    public void unblockPin2(final byte[] puk, final byte[] pin) throws CardStatusException, SecSignerException {
        throw new SecSignerException("PIN2 not supported");
    }

    /**
     * Unblocks the signature PIN; not supported by default.
     */
    public void unblockSignPin(final byte[] puk, final byte[] newPin) throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000074));
    }

    /**
     * Signs a challenge with the authentication key; not supported by default.
     */
    public byte[] authenticate(final byte[] challenge) throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000074));
    }

    /**
     * @return the authentication certificate; by default the signature certificate
     */
    public byte[] getAuthCertificate() throws CardStatusException, SecSignerException {
        return getCertificate();
    }

    public int getPin2RetryCounter() throws SecSignerException {
        throw new SecSignerException("PIN2 not supported");
    }

    public int getPin2MaxRetries() throws SecSignerException {
        throw new SecSignerException("PIN2 not supported");
    }

    /**
     * These capability checks throw instead of returning false, so callers must catch or use a
     * card type that overrides them.
     */
    public boolean supportsTemporaryPin() throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000074));
    }

    public boolean supportsPinUnblock() throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000074));
    }

    public boolean hasSecureKeyStore() throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000074));
    }

    public boolean supportsCardSigning() throws CardStatusException, SecSignerException {
        throw new SecSignerException(getMessage(13000074));
    }

    public boolean supportsSigning() {
        return true;
    }

    /**
     * Writes PIN digits as BCD nibbles into a PIN block.
     * @param voh PIN block
     * @param posInBlock start pos in PIN block
     * @param pinBcd PIN as ASCII digits
     */
    protected static void writeBcdPin(final byte[] voh, final int posInBlock, final byte[] pinBcd)
            throws SecSignerException {
        final int pinLength = pinBcd.length;

        for (int h = 0; h < pinLength; ++h) {
            // Digits are ASCII, so '0' to '9' map to 0 to 9; anything else throws before that byte
            // gets written.
            int digit = pinBcd[h] - 0x30;

            if (0 > digit || digit > 9) {
                throw new SecSignerException(603, getMessage(13000064));
            }

            // Even positions fill the high nibble and odd ones the low nibble, leaving the other
            // nibble alone, e.g. "123" at pos 1 gives 12 3F over an 0xFF block.
            if (h % 2 == 0) { // high nibble
                voh[posInBlock + h / 2] &= 0xf;
                voh[posInBlock + h / 2] |= (digit << 4);
            } else { // low nibble
                voh[posInBlock + h / 2] &= 0xf0;
                voh[posInBlock + h / 2] |= digit;
            }
        }
    }

    /**
     * Reads a file.
     */
    public byte[] readFile(final int recordNumber) throws CardStatusException, SecSignerException {
        // Reads in blocks of getRandomBlockSize bytes, 8 unless overridden.
        return transport.getRandom(recordNumber, getRandomBlockSize());
    }

    public int getRandomBlockSize() {
        return 8;
    }

    /**
     * Sends an APDU to the card.
     */
    public byte[] encrypt(final byte[] cryptogram) throws SecSignerException {
        return transport.transmit(cryptogram);
    }

    public boolean isCardPresent() throws SecSignerException {
        // Presence here depends on the connection supporting a secure PIN, not on a chip query.
        return (null != transport && transport.supportsSecurePin());
    }

    /**
     * @return whether the PIN may be entered on the reader's PIN pad
     */
    public boolean supportsSecureEntry() {
        return null != transport && transport.supportsSecurePin();
    }

    public boolean isAvailable() throws SecSignerException {
        return isCardPresent();
    }

    public SmartCardReader getCardInfo() {
        return transport.getReader();
    }

    protected byte[] readBinary(final byte[] f8, final int f7f, final int secureEncipherFidMaybe, final SecretDialog cl) throws SecSignerException {
        return readBinaryOffset(f8, f7f, (byte) 1, 0, secureEncipherFidMaybe, cl);
    }

    protected byte[] readBinaryOffset(final byte[] f8, final int f7f, final byte p1, final int p2, final int secureEncipherFidMaybe, final SecretDialog cl) throws SecSignerException {
        return transport.secureVerifyPin(f8, f7f, p1, p2, secureEncipherFidMaybe, cl);
    }

    protected byte[] writeData(final byte[] f8, final int f7f, final int secureEncipherFidMaybe, final byte[] cl, final int length) throws SecSignerException {
        return writeDataOffset(f8, f7f, secureEncipherFidMaybe, cl, (byte) 1, 0, length);
    }

    protected byte[] writeDataOffset(final byte[] f8, final int f7f, final int secureEncipherFidMaybe, final byte[] cl, final byte p1, final int p2, final int length) throws SecSignerException {
        return transport.secureChangePin(f8, f7f, secureEncipherFidMaybe, cl, p1, p2, length);
    }

    public final byte[] readData(final byte[] sendableRef) throws CardStatusException, SecSignerException {
        return readFileData(sendableRef, 0, false);
    }

    protected final byte[] readFileData(final byte[] sendableRef, final int responseSizeMaybe, final boolean changeFci) throws CardStatusException, SecSignerException {
        return transport.readFileData(sendableRef, responseSizeMaybe, changeFci);
    }

    protected static byte[] parseAid(final byte[] appId) {
        return SmartCardConnection.parseAid(appId);
    }

    public final byte[] sendCommand(final int appId, final byte ss, final byte infoTag, final boolean cos)
            throws CardStatusException, SecSignerException {
        return sendCommandRaw(appId, ss, infoTag, false, cos);
    }

    protected final byte[] sendCommandRaw(final int chunkId, final byte autoRecord, final byte infoTag,
                                          final boolean omitRequest, final boolean cos)
            throws CardStatusException, SecSignerException {
        return transport.selectFileById(chunkId, autoRecord, infoTag, omitRequest, cos);
    }

    /**
     * P2 0x0C asks the card for no response data.
     */
    public void selectApplication() throws CardStatusException, SecSignerException {
        // select master file 3F00
        sendCommand(0x3f00, (byte) 0, (byte) 0xc, false);
    }

    /**
     * Selects the master file 3F00, also where a subclass selects its own application instead.
     */
    protected void selectMasterFile() throws CardStatusException, SecSignerException {
        sendCommand(0x3f00, (byte) 0, (byte) 0xc, false);
    }

    /**
     * Selects the PKCS#15 application by its AID.
     */
    protected void selectPkcs15() throws CardStatusException, SecSignerException {
        // 5 header bytes plus the 12-byte AID give 17 bytes; Lc is 0x0C.
        final byte[] selectPkcs15 = new byte[17];

        // SELECT by AID A0 00 00 00 63 "PKCS-15"
        selectPkcs15[0] = 0;
        selectPkcs15[1] = (byte) 0xa4;
        selectPkcs15[2] = 4;
        selectPkcs15[3] = 0xc;
        selectPkcs15[4] = 0xc;
        // -96 is the byte 0xA0, the first AID byte.
        selectPkcs15[5] = -96;
        selectPkcs15[6] = 0;
        selectPkcs15[7] = 0;
        selectPkcs15[8] = 0;
        selectPkcs15[9] = 'c';
        selectPkcs15[10] = 'P';
        selectPkcs15[11] = 'K';
        selectPkcs15[12] = 'C';
        selectPkcs15[13] = 'S';
        selectPkcs15[14] = '-';
        selectPkcs15[15] = '1';
        selectPkcs15[16] = '5';

        final byte[] response = encrypt(selectPkcs15);

        int result = response.length;
        // accept 90 00 or 61 xx
        if ((response[result - 2] == (byte) 0x90 && response[result - 1] == 0)
            || response[result - 2] == 0x61) {
            return;
        }
        throw new CardStatusException(response[result - 2], response[result - 1],
                                      getMessage(13000046));
    }

    protected byte[] readRecord(final int offset) throws SecSignerException, CardStatusException {
        return transport.getResponse(offset);
    }

    public final byte[] readFileRange(final int offset, final int pathBytes, final boolean breakCode)
            throws CardStatusException, SecSignerException {
        return transport.readBinaryLong(offset, pathBytes, breakCode);
    }

    protected final byte[] readFileRangeSecure(final int slot, final int maxSize, final boolean singleTag)
            throws CardStatusException, SecSignerException {
        return transport.readBinarySfid(slot, maxSize, singleTag);
    }

    public final byte[] readSlot(final int maxSize, final int offset)
            throws CardStatusException, SecSignerException {
        return transport.readBinaryChunk(maxSize, offset);
    }

    public void setRetryLimit(final int minimumLeft) throws CardStatusException, SecSignerException {
        transport.increase(minimumLeft);
    }

    public String getSerialNumber() {
        return transport.getReaderName();
    }

    public String getIssuer() {
        return transport.getReaderInfo();
    }

    public String getCardVersion() {
        return transport.getCardLabel();
    }

    public String getAtr() {
        return null == transport ? null : transport.getGdoHex();
    }

    public abstract String getProductName();

    /**
     * Closes the connection, if any.
     */
    public void releaseSession() throws SecSignerException {
        if (null != transport) {
            transport.close();
        }
    }

    public abstract int getKeyLength();

    /**
     * @return the maximum length of the signature PIN, as getKeyLength gives its minimum
     */
    public abstract int getHashLength();

    public abstract int getPinMaxRetries();

    public boolean isExtended() {
        final SmartCardReader channel = getCardInfo();

        return null != channel && channel.isResettable();
    }

    /**
     * Builds an 8 byte PIN block: 0x20 | length, BCD digits, padded with 0xF.
     * @param pin numeric pin code
     * @return PIN block
     */
    protected static byte[] buildLengthPrefix(final byte[] pin) throws SecSignerException {
        final byte[] result = new byte[8];

        // High nibble 2 with the PIN length in the low nibble; this works only up to 14 digits,
        // since 7 bytes hold 14 nibbles and longer PINs write past the end of the block.
        result[0] = (byte) (0x20 | pin.length);
        // Bytes 1 to 7 start as 0xFF, so unused nibbles stay 0xF after writeBcdPin.
        for (int i = 1; i < 8; ++i) {
            result[i] = (byte) 0xff;
        }

        writeBcdPin(result, 1, pin);
        return result;
    }

    public byte[] getSessionKey() {
        return transport.getGdoData();
    }

    /**
     * Returns PUK designator.
     */
    public String getPukName() {
        return "PUK";
    }

    /**
     * Returns PIN designator.
     */
    public String getPinName() {
        return "PIN";
    }

    public String getLocalizedName() {
        return getMessage(92000212);
    }

    public static String getMessage(final int index) {
        return CertificateMessages.getMessage(index);
    }

    public static String getMessageWithArg(final int index, final String nameValue) {
        return CertificateMessages.formatMessage(index, nameValue);
    }

    /**
     * Maps the hash length to a hash type code; 20 byte hashes are checked against an alternative OID.
     */
    protected static int verifyHashLength(final byte[] plain, final byte[] algOid) throws SecSignerException {
        final int hashLength = plain.length;

        // The default code 1 is kept only for 20-byte hashes that do not match the alternate OID.
        int oidCode = 1;

        // 32, 48 and 64 byte hashes map to codes 3, 4 and 5; other lengths except 20 throw.
        switch (hashLength) {
            case 48:
                oidCode = 4;
                break;

            case 32:
                oidCode = 3;
                break;

            case 64:
                oidCode = 5;
                break;

            case 20:
                // A parse failure is not an error, it only means the hash keeps code 1 instead of
                // 6.
                try {
                    RsaPadding.parseDigestInfo(algOid, ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_3_2_1));
                    oidCode = 6;
                } catch (Exception misc) {
                    // keep code 1
                }
                break;

            default:
                throw new SecSignerException("Unsupported hash length " + hashLength);
        }
        return oidCode;
    }
}
