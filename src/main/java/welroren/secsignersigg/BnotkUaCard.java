/*
 * Talks to a smart card over ISO 7816 APDUs and uses a TLS session to obtain signatures from a
 * remote signature service. The card-side methods build SELECT, VERIFY, CHANGE REFERENCE DATA and
 * RESET RETRY COUNTER commands byte by byte. They turn status words other than 9000 into
 * ServiceException or CardStatusException, while signHash, signDocument and the six-argument
 * computeSignature throw. The remote flow needs authenticate to run first: it gets an ID token
 * through the injected tlsContextProvider, creates an ephemeral secp521r1 key and lists the usable
 * certificates. signHashes then exchanges the ID token for a SAD token and sends ECDSA-signed
 * batches of hashes, writing each returned signature back into its SignData. idToken, ephemeralKey
 * and ephemeralPublicKey carry state from authenticate to signHashes, and verified records a
 * successful PIN check.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Card commands go through the inherited encrypt, readSlot, readBinaryOffset and writeDataOffset;
 * each response from them is read as ending with the two status bytes SW1 SW2, taken from its last
 * two positions.
 */
public class BnotkUaCard extends AbstractCard implements LockableCardChannel, SignatureToken, SecureReader {
    /**
     * Inclusive length bounds for the secret sent by verify, checked before any APDU is built;
     * they are stricter at the low end than the 6 used for PIN verification.
     */
    private static final int MIN_SIGN_LENGTH = 8;
    private static final int MAX_SIGN_LENGTH = 15;

    protected BnotkUaCard(SmartCardConnection rw) throws CardStatusException, SecSignerException {
        super(rw);
        // The application is selected before anything else, so a card without it fails here with
        // CardStatusException carrying the status words.
        selectUaApplication();
        throw new ServiceException("Bitte kontaktieren Sie Beispielsoft unter vertrieb@beispielsoft.example, um die SecSigner-Edition mit Unterstützung der BNotK-Fernsignatur zu erhalten.");
    }

    @Override
    public void selectApplication() {
        // Only logs; the application selection that matters happens in selectUaApplication.
        Logger.logInfo("Select master file not possible and not necessary on BNotK UA card.");
    }

    protected void selectUaApplication() throws CardStatusException, SecSignerException {
        // SELECT by AID of the BNotK UA application
        final byte[] cmd = new byte[] { (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C,
                                        (byte) 0x0B, (byte) 0xE8, (byte) 0x2B, 
                                        (byte) 0x06, (byte) 0x01, (byte) 0x04, 
                                        (byte) 0x01, (byte) 0x81, (byte) 0xC3, (byte) 0x1F, 
                                        (byte) 0x02, (byte) 0x01 };
        byte[] sw = encrypt(cmd);
        // Only 9000 counts as success; any other pair of status bytes is passed into the exception
        // unchanged.
        if ((sw[sw.length - 2] != (byte) 0x90) || (sw[sw.length - 1] != 0)) {
            throw new CardStatusException(sw[sw.length - 2], sw[sw.length - 1], "Cannot select the BNotK UA application.");
        }
    }

    @Override
    public byte[] signHash(byte[] alg, byte[] hash, HashAlgorithm digestAlg, boolean decrypt, byte[] result) throws SecSignerException {
        throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
    }

    @Override
    public byte[] computeSignature(byte[] alg, byte[] hash, HashAlgorithm digestAlg, boolean decrypt, boolean computeHash, SecretDialog pinCallback) throws SecSignerException {
        throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
    }

    @Override
    public byte[] signDocument(byte[] alg, byte[] data, HashAlgorithm digestAlg, boolean computeHash, SecretDialog pinCallback) throws SecSignerException {
        throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
    }

    @Override
    public byte[] sign(byte[] hash) throws CardStatusException, SecSignerException {
        // Calls the two-argument computeSignature with key reference 1, not the throwing
        // six-argument overload; Java picks it from the int argument.
        return computeSignature(hash, 1);
    }

    @Override
    public void setSecret(byte[] secret) throws SecSignerException {
        throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
    }

    @Override
    public void changePinInteractive(SecretDialog callBack) throws SecSignerException{
        throw new ServiceException("The BNotK UA card cannot sign document hashes, it can only do TLS client authentication at the BNotK remote signature service.");
    }

    @Override
    public void logout() {
        // Clears only the local flag that canProceed reports; no APDU is sent from here.
        verified = false;
    }

    @Override
    public byte[] getCertificate() throws CardStatusException, SecSignerException {
        return getPublicKey();
    }

    @Override
    public byte[] getPublicKey() throws CardStatusException, SecSignerException {
        // getCertificate and getPublicKey both return the DER certificate read from file reference
        // 0xCE01.
        return readCertificateFile(0xCE01);
    }

    private final byte[] readCertificateFile(int fileRef) throws SecSignerException, CardStatusException {
        // The first read at offset 0 must return at least the four-byte DER header for the check
        // below to pass.
        byte[] header = readSlot(fileRef, 0);
        // DER SEQUENCE with a two-byte length: read on until the whole certificate is there
        if (header.length >= 4 && header[0] == 0x30 && header[1] == (byte) 0x82) {
            // Total length is the 4 header bytes plus the big-endian two-byte length; e.g. header
            // 30 82 05 1A gives 4 + 0x051A = 1310 bytes. Only this 0x82 length form is accepted,
            // and any other header falls through to the exception below.
            final int totalLen = 4 + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
            int offset = header.length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(header);
                // Each fragment is appended and the offset advanced by the fragment's own length,
                // so the card may answer with chunks of any size; the loop stops once offset
                // reaches or passes totalLen.
                while (offset < totalLen) {
                    byte[] fragment = readSlot(fileRef, offset);
                    baos.write(fragment);
                    offset += fragment.length;
                }
            } catch (IOException e) {
                throw new ServiceException("IOEx in getCertificateFromImplicitlySelectedFile BNotK UA: "
                        + e.getMessage());
            }
            return baos.toByteArray();
        }
        throw new ServiceException(
                "The cert EF does not contain DER: " + HexUtil.toHex(header));
    }

    @Override
    public void setPin(byte[] puk, byte[] pin) throws CardStatusException, SecSignerException {
        // Forwards directly, so the PUK takes the old-PIN position in submit and goes through the
        // same length checks on the new PIN.
        submit(puk, pin);
    }

    @Override
    public void submit(byte[] oldPin, byte[] newPin) throws CardStatusException, SecSignerException {
        // Bounds come from getProgress and getRetries, which return 6 and 15, so the new PIN must
        // be 6 to 15 bytes; e.g. a 5-byte PIN fails with code 1034 and a 16-byte one with 1035.
        // The old PIN is not length-checked here.
        if (newPin.length < getProgress()) {
            throw new ServiceException(1034,
                CertificateMessages.getMessage(13000015) + ": " + getProgress());
        }

        if (newPin.length > getRetries()) {
            throw new ServiceException(1035,
                CertificateMessages.getMessage(13000016) + ": " + getRetries());
        }
        // Both secrets go to the card in a single CHANGE REFERENCE DATA command for reference
        // 0x81, in the order passed.
        resetPin(oldPin, newPin, 0x81);
    }

    @Override
    public void cancel() throws CardStatusException, SecSignerException {
        // cancel, start, stop and initialize all end in this same resetPinState call for reference
        // 0x81.
        resetPinState(0x81);
    }

    protected void verifyPin(byte[] pin, byte pinQualifier) throws CardStatusException, SecSignerException {
        // Bounds come from getKeyLength (6) and getHashLength (15), both inclusive, and are
        // checked before any command is sent.
        if (pin.length < getKeyLength()) {
            throw new ServiceException(1034,
                CertificateMessages.getMessage(13000015) + ": " + getKeyLength());
        }

        if (pin.length > getHashLength()) {
            throw new ServiceException(1035,
                CertificateMessages.getMessage(13000016) + ": " + getHashLength());
        }
        // VERIFY APDU 00 20 00 P2, then Lc set to the PIN length, then the PIN bytes; e.g. a
        // 6-byte PIN gives an 11-byte command with Lc 0x06.
        byte[] cmd = new byte[5 + pin.length];
        cmd[0] = 0x00;
        cmd[1] = 0x20;
        cmd[2] = 0x00;
        cmd[3] = pinQualifier;
        cmd[4] = (byte) pin.length;
        System.arraycopy(pin, 0, cmd, 5, pin.length);

        byte[] sw = encrypt(cmd);
        // Both status bytes are masked to 0..255 so they can be compared with hex literals such as
        // 0x90, which as Java bytes would be negative.
        final int retL = sw[sw.length - 2] & 0xff;
        final int retS = sw[sw.length - 1] & 0xff;
        if ((retL == 0x90) && (retS == 0x00)) {
            return;
        }
        // Status 63 Cx: the low nibble is the number of tries left, passed on with code 603; e.g.
        // 63 C2 reports 2 tries.
        if (0x63 == retL) {
            final int retry = retS & 0x0f;
            throw new ServiceException(603,
                CertificateMessages.formatMessage(13000017, "" + retry), retry);
        }
        // 6A 80 and 69 83 map to code 603 with their own messages, 69 84 to code 611, and any
        // other status falls through to CardStatusException at the end.
        if ((retL == 0x6a) && (retS == 0x80)) {
            throw new ServiceException(603, CertificateMessages.getMessage(13000012));
        }
        if ((retL == 0x69) && (retS == 0x83)) {
            throw new ServiceException(603, CertificateMessages.getMessage(12000006));
        }
        if ((retL == 0x69) && (retS == 0x84)) {
            throw new ServiceException(611, "Signatur-PIN: " + CertificateMessages.getMessage(12000012));
        }
        throw new CardStatusException(retL, retS, CertificateMessages.getMessage(13000012));
    }

    protected void verifyPinSecure(byte pinQualifier, SecretDialog pinCallback) throws CardStatusException, SecSignerException {
        // Only the four-byte VERIFY header is built here, with no Lc or PIN data; readBinaryOffset
        // gets the header, pinCallback and the values 6 and 15, which equal the PIN length bounds
        // used elsewhere.
        byte[] verifyStart = new byte[4];
        verifyStart[0] = 0x00;
        verifyStart[1] = 0x20;
        verifyStart[2] = 0x00;
        verifyStart[3] = pinQualifier;
        byte[] sw = readBinaryOffset(verifyStart, 6, (byte) 0x01, 0, 15, pinCallback);
        // From here on, the mapping of status words to exceptions is identical to verifyPin.
        final int retL = sw[sw.length - 2] & 0xff;
        final int retS = sw[sw.length - 1] & 0xff;
        if ((retL == 0x90) && (retS == 0x00)) {
            return;
        }
        if (0x63 == retL) {
            final int retry = retS & 0x0f;
            throw new ServiceException(603,
                CertificateMessages.formatMessage(13000017, "" + retry), retry);
        }
        if ((retL == 0x6a) && (retS == 0x80)) {
            throw new ServiceException(603, CertificateMessages.getMessage(13000012));
        }
        if ((retL == 0x69) && (retS == 0x83)) {
            throw new ServiceException(603, CertificateMessages.getMessage(12000006));
        }
        if ((retL == 0x69) && (retS == 0x84)) {
            throw new ServiceException(611, "Signatur-PIN: " + CertificateMessages.getMessage(12000012));
        }
        throw new CardStatusException(retL, retS, CertificateMessages.getMessage(13000012));
    }

    private final void resetPin(byte[] newPin, byte[] oldPin, int cardAction) throws CardStatusException, SecSignerException {
        // Command data is the first array followed by the second, with Lc their combined length;
        // e.g. a 6-byte and an 8-byte array give Lc 0x0E and a 19-byte command. Lc is a single
        // byte, so the sum is cast to byte.
        byte[] cmd = new byte[5 + newPin.length + oldPin.length];
        cmd[0] = 0x00;
        cmd[1] = 0x24;
        cmd[2] = 0x00;
        cmd[3] = (byte) cardAction;
        cmd[4] = (byte) (newPin.length + oldPin.length);
        System.arraycopy(newPin, 0, cmd, 5, newPin.length);
        System.arraycopy(oldPin, 0, cmd, 5 + newPin.length, oldPin.length);

        byte[] sw = encrypt(cmd);
        if ((sw[sw.length - 2] == (byte) 0x90) && (sw[sw.length - 1] == 0)) {
            return;
        }
        // 0x63 is below 0x80, so the signed byte compares equal directly; every other status that
        // is not 9000 becomes CardStatusException.
        if (0x63 == sw[sw.length - 2]) {
            final int retry = sw[sw.length - 1] & 0x0f;
            throw new ServiceException(603,
                CertificateMessages.formatMessage(13000017, "" + retry), retry);
        }
        throw new CardStatusException(sw[sw.length - 2], sw[sw.length - 1], CertificateMessages.getMessage(13000012));
    }


    protected byte[] computeSignature(byte[] data, int keyId) throws CardStatusException, SecSignerException {
        byte[] hash;
        try {
            // Unwraps a DigestInfo to its raw digest; if parsing throws for any reason the input
            // is sent unchanged, so callers may pass either form.
            hash = RsaPadding.parseDigestInfo(data, null).getData();
        } catch (Exception e) {
            Logger.logWarning("No hash OID found in digest for BNotK UA card. Will use the digest as hash directly.");
            hash = data;
        }
        // Extended-length APDU: 4 header bytes, a zero byte, two length bytes, the hash and a
        // two-byte Le of 00 00; e.g. a 32-byte hash gives 9 + 32 = 41 bytes with 00 00 20 after
        // the header.
        byte[] cmd = new byte[9 + hash.length];
        cmd[0] = (byte) 0x80;
        cmd[1] = 0x68;
        // P1 carries the key reference, which is 1 when called from sign.
        cmd[2] = (byte) keyId;
        cmd[3] = 0x30;
        cmd[4] = 0;
        cmd[5] = (byte) (hash.length  >> 8);
        cmd[6] = (byte) (hash.length  & 0xFF);
        System.arraycopy(hash, 0, cmd, 7, hash.length);
        cmd[7 + hash.length] = 0;
        cmd[7 + hash.length + 1] = 0;

        // On 9000 the response without its two trailing status bytes is returned as the signature;
        // any other status throws with message 13000022.
        byte[] sw = encrypt(cmd);
        if ((sw[sw.length - 2] == (byte) 0x90) && (sw[sw.length - 1] == 0)) {
            byte[] result = new byte[sw.length - 2];
            System.arraycopy(sw, 0, result, 0, sw.length - 2);
            return result;
        }
        throw new CardStatusException(sw[sw.length - 2], sw[sw.length - 1], CertificateMessages.getMessage(13000022));
    }

    protected static byte[] decryptRaw(byte[] data, int keyId) throws SecSignerException {
        throw new ServiceException("decrypt not implemented yet with BNotK UA card");
    }

    @Override
    public byte[] transmit(byte[] data) throws SecSignerException {
        return decryptRaw(data, 130);
    }

    @Override
    public int getKeyLength() {
        // Minimum PIN length used by verifyPin and setTransportPin.
        return 6;
    }

    @Override
    public int getHashLength() {
        // Maximum PIN length used by verifyPin and setTransportPin.
        return 15;
    }

    @Override
    public int getProgress() {
        // getProgress and getRetries serve as the lower and upper length bounds in submit.
        return 6;
    }

    @Override
    public int getRetries() {
        return 15;
    }

    @Override
    public int getBlockSize() {
        return 6;
    }

    @Override
    public int getOffset() {
        return 6;
    }

    @Override
    public int getLength() {
        return 6;
    }

    @Override
    public int getStatus() {
        return 6;
    }

    @Override
    public void setPin2(byte[] puk, byte[] pin) throws CardStatusException, SecSignerException {
        // setPin2, unblockPin2, beginUpdate and finishUpdate all change reference 0x81 through
        // setTransportPin, each passing its two arrays in the order it received them.
        setTransportPin(puk, pin, (byte) 0x81);
    }

    @Override
    public void unblockPin2(byte[] newSecret, byte[] puk) throws CardStatusException, SecSignerException {
        setTransportPin(newSecret, puk, (byte) 0x81);
    }

    /**
     * Replaces the transport PIN of the signature PIN with the new PIN.
     */
    @Override
    public void beginUpdate(byte[] transportPin, byte[] newPin) throws CardStatusException, SecSignerException {
        setTransportPin(transportPin, newPin, (byte) 0x81);
    }

    @Override
    public void finishUpdate(byte[] transportPin, byte[] newPin) throws CardStatusException, SecSignerException {
        setTransportPin(transportPin, newPin, (byte) 0x81);
    }

    private final void setTransportPin(byte[] oldPin, byte[] newPin, byte pinQualifier) throws CardStatusException, SecSignerException {
        // The first array must be exactly 6 bytes and the second 6 to 15 bytes; e.g. a 5-byte
        // first array fails with code 1034 before any APDU is sent.
        if (oldPin.length != 6) {
            throw new ServiceException(1034, "Transport PIN length must be exactly 6");
        }

        if (newPin.length < getKeyLength()) {
            throw new ServiceException(1034, "minimal PIN length: " + getKeyLength());
        }
        if (newPin.length > getHashLength()) {
            throw new ServiceException(1035,  "maximal PIN length: " + getHashLength());
        }
        // Arguments keep their order, so the first array leads the command data built in resetPin.
        resetPin(oldPin, newPin, pinQualifier);
    }

    @Override
    public void initialize()  throws CardStatusException, SecSignerException {
        // Delegates to stop and thus to resetPinState for reference 0x81.
        stop();
    }

    @Override
    public void start() throws CardStatusException, SecSignerException {
        resetPinState(0x81);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    // 0x6984: PIN is blocked / unusable
    private final boolean checkPinStatus(byte pinQualifier) throws SecSignerException {
        int ret = getStatusWord(pinQualifier);
        // True only when the combined status of the bare VERIFY is exactly 0x6984.
        return ((ret & 0xffff) == 0x6984);
    }

    @Override
    public boolean isSignaturePinLocked() throws SecSignerException {
        // isSignaturePinLocked and isBusy give the same answer, and both query the card again on
        // every call.
        return isBusy();
    }

    @Override
    public boolean isBusy() throws SecSignerException {
        return checkPinStatus((byte) 0x81);
    }

    @Override
    public void stop() throws CardStatusException, SecSignerException {
        resetPinState(0x81);
    }

    private final void resetPinState(int pinQualifier) throws CardStatusException, SecSignerException {
        // Header 00 24 00 P2 with no data; writeDataOffset gets this header together with 6, 0,
        // null, 0x01, 0 and 15, and its response is read as ending in the status words.
        final byte[] cmd = new byte[4];
        cmd[0] = 0x00;
        cmd[1] = 0x24;
        cmd[2] = 0x00;
        cmd[3] = (byte) pinQualifier;

        final byte[] sw = writeDataOffset(cmd, 6, 0, null, (byte) 0x01, 0, 15);
        if ((sw[sw.length - 2] == (byte) 0x90) && (sw[sw.length - 1] == 0)) {
            return;
        }
        // Uses the same retry-count mapping as resetPin; other failures carry message 13000018
        // instead of 13000012.
        if (0x63 == sw[sw.length - 2]) {
            final int retry = sw[sw.length - 1] & 0x0f;
            throw new ServiceException(603,
                CertificateMessages.formatMessage(13000017, "" + retry), retry);
        }
        throw new CardStatusException(sw[sw.length - 2], sw[sw.length - 1], CertificateMessages.getMessage(13000018));
    }

    @Override
    public void feed(byte[] pin) throws SecSignerException, CardStatusException {
        // The flag is set only when verifyPin returns normally; any status other than 9000 throws
        // first and leaves the flag as it was.
        verifyPin(pin, (byte) 0x81);
        verified = true;
    }

    /**
     * Set by feed and accept after a successful VERIFY, cleared by logout, and read only by
     * canProceed.
     */
    private boolean verified;
    @Override
    public boolean accept(SecretDialog cb) throws SecSignerException, CardStatusException {
        // Returns true whenever it returns; a failed or rejected PIN entry surfaces as an
        // exception from verifyPinSecure instead.
        verifyPinSecure((byte) 0x81, cb);
        verified = true;
        return true;
    }

    @Override
    public boolean canProceed() {
        return verified;
    }

    @Override
    public void changePin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecSignerException {
        verify(oldPin, newPin);
    }

    @Override
    public void resetPin() throws SecSignerException {
        throw new ServiceException(CertificateMessages.getMessage(13000063));
    }

    @Override
    public boolean supportsTemporaryPin() throws SecSignerException {
        // supportsTemporaryPin and hasSecureKeyStore share this status query on reference 0x81.
        return checkSignaturePinOk((byte) 0x81);
    }

    // 0x63C0: no retries left, 0x6983: authentication method blocked
    private final boolean checkSignaturePinOk(byte pinQualifier) throws SecSignerException {
        int ret = getStatusWord(pinQualifier);
        return ((ret == 0x63C0) || (ret == 0x6983));
    }

    // VERIFY without PIN data only queries the PIN status word
    private final int getStatusWord(byte pinQualifier) throws SecSignerException {
        byte[] getStatusCmd = new byte[4];
        getStatusCmd[0] = 0x00;
        getStatusCmd[1] = 0x20;
        getStatusCmd[2] = 0x00;
        getStatusCmd[3] = pinQualifier;
        byte[] sw = encrypt(getStatusCmd);
        // SW1 goes into the high byte and SW2 into the low byte; e.g. 63 C0 becomes 0x63C0 and 69
        // 84 becomes 0x6984.
        return ((sw[sw.length - 2] & 0xFF & 0xFF) << 8) | (sw[sw.length - 1] & 0xFF & 0xFF);
    }
    
    @Override
    public boolean supportsSigning() {
        return false;
    }

    @Override
    public boolean hasSecureKeyStore() throws SecSignerException {
        return checkSignaturePinOk((byte) 0x81);
    }

    public static int getMinSignLength() {
        return MIN_SIGN_LENGTH;
    }
    
    public static int getMaxSignLength() {
        return MAX_SIGN_LENGTH;
    }

    @Override
    public void verify(byte[] pinOrPuk, byte[] puk) throws SecSignerException, CardStatusException {
        // Limits here are 8 to 15 bytes from the static getters; e.g. a 6-byte secret that
        // verifyPin would accept is rejected here with code 1034.
        if (pinOrPuk.length < getMinSignLength()) {
            throw new ServiceException(1034, CertificateMessages.getMessage(13000015) + ": " + getMinSignLength());
        }

        if (pinOrPuk.length > getMaxSignLength()) {
            throw new ServiceException(1035, CertificateMessages.getMessage(13000016) + ": " + getMaxSignLength());
        }

        // RESET RETRY COUNTER 00 2C 01 81: under ISO 7816-4, P1 0x01 means the data field holds
        // only the resetting code, here for reference 0x81, with Lc set to its length.
        byte[] cmd = new byte[5 + pinOrPuk.length];
        cmd[0] = 0x00;
        cmd[1] = 0x2c;
        cmd[2] = 0x01;
        cmd[3] = (byte) 0x81;
        cmd[4] = (byte) pinOrPuk.length;
        System.arraycopy(pinOrPuk, 0, cmd, 5, pinOrPuk.length);

        final byte[] sw = encrypt(cmd);
        final int retL = sw[sw.length - 2] & 0xff;
        final int retS = sw[sw.length - 1] & 0xff;
        if ((retL == 0x90) && (retS == 0x00)) {
            return;
        }
        // Same mapping as verifyPin, except that 6A 80 has no special case and falls through to
        // CardStatusException.
        if (0x63 == retL) {
            final int retry = retS & 0x0f;
            throw new ServiceException(603,
                CertificateMessages.formatMessage(13000017, "" + retry), retry);
        }
        if ((retL == 0x69) && (retS == 0x83)) {
            throw new ServiceException(603, CertificateMessages.getMessage(12000006));
        }
        if ((retL == 0x69) && (retS == 0x84)) {
            throw new ServiceException(611, "Signatur-PIN: " + CertificateMessages.getMessage(12000012));
        }

        throw new CardStatusException(retL, retS, CertificateMessages.getMessage(13000012));
    }


    @Override
    public void reset() throws SecSignerException {
        // reset and resetPin both throw with message 13000063 and send nothing to the card.
        throw new ServiceException(CertificateMessages.getMessage(13000063));
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public boolean isWaiting() {
        return true;
    }

    @Override
    public String getState() {
        return "PIN";
    }

    @Override
    public int getRandomBlockSize() {
        return 80;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public int getMaxPinAttempts() {
        return Integer.MAX_VALUE;
    }

    /**
     * @return 3, the card blocks the PIN after three wrong entries
     */
    @Override
    public int getPinMaxRetries() {
        return 3;
    }

    @Override
    public String getProductName() {
        return "BNotK UA";
    }

    /**
     * Must be set before authenticate, fetchCertificates, requestSadToken or sendSignatureRequest;
     * each of them throws TokenException while it is null.
     */
    public void setTlsContextProvider(final TlsSessionCacheHolder tlsContextProvider) {
        this.tlsContextProvider = tlsContextProvider;
    }
    private TlsSessionCacheHolder tlsContextProvider;
    
    /**
     * Base64 of the identity provider's response body, set by authenticate and sent both as the
     * Bearer token and as the idToken JSON field.
     */
    private String idToken;

    /**
     * Per-authentication secp521r1 key: its public part goes into the SAD request and its private
     * part signs every batch; each run of authenticate replaces it.
     */
    private EcPrivateKey ephemeralKey;

    private byte[] ephemeralPublicKey;

    private final SignatureKeyInfo[] fetchCertificates() throws TokenException {
        final String uri = "https://eid.bnotk.de/KeyManager/api/resources/certificates?application=RemoteSignature";
        DocumentContent res = null;
        if (null != tlsContextProvider) {
            // The certificate listing is authorized by the ID token from authenticate, sent as a
            // Bearer header.
            Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer " + idToken);
            try {
                res = HttpClient.httpRequest(uri, "GET", headers, null, "application/json", false, false, tlsContextProvider.getSessionCache(), 0, Integer.MAX_VALUE, null, false);
            } catch (Exception ex2) {
                Logger.logException(ex2);
                throw new TokenException(false, "Could not query the certificates at the BNotK key manager at " + uri + ": " + ex2.getMessage());
            }
        } else {
            throw new TokenException(false, "Could not send a message to the BNotK key manager at " + uri + " since no TLS client context provider has been set.");
        }

        ArrayList<SignatureKeyInfo> result = new ArrayList<>();
        String jsonResponse = null;

        try {
            final String encoding = res.getEncoding();
            // The declared encoding is used when present, otherwise UTF-8; an unknown charset name
            // raises UnsupportedEncodingException, which is handled below.
            jsonResponse = new String(res.getContent(), (encoding == null) ? "UTF-8" : encoding);
            final JsonObject jo = JsonParser.parse(jsonResponse);
            final JsonArray array = jo.getArray("array");
            if (null == array) {
                throw new TokenException(false, "Missing 'array' in BNotK get-certificates response at " + uri + ": " + jsonResponse);
            }
            // An empty array is reported apart from a missing one, with a user-facing hint in its
            // message.
            if (array.size() < 1)
            {
                throw new TokenException(false, "Die BNotK hat Ihren Fernsignaturzugang evtl. noch nicht aktiviert. Sie k\u00f6nnen es sp\u00e4ter erneut versuchen oder bei der BNotK nachfragen. Details: The 'array' in the BNotK get-certificates response at " + uri + " is empty: " + jsonResponse); 
            }
            Logger.logInfo("The BNotK remote signature service reports " + array.size() + " signature certificates.");
            // TokenExceptions thrown inside this try are not caught by the two handlers below and
            // propagate unchanged.
            for (int i1 = 0; i1 < array.size(); i1++) {
                final JsonObject joCert1 = array.getObject(i1);
                final JsonArray jaLinks1 = joCert1.getArray("links");
                if (null == jaLinks1) {
                    throw new TokenException(false, "The first certificate in the BNotK get-certificates response at " + uri + " does not contain links: " + jsonResponse);
                }
                String wrappedKeyId = null;
                // Every link is scanned; if several have type hsm-wrapped-key the last one wins,
                // and the id always comes from the same link object as the type.
                for (int i2 = 0; i2 < jaLinks1.size(); i2++) {
                    final JsonObject link1 = jaLinks1.getObject(i2);
                    final String locWrappedKeyId = link1.getString("id");
                    final String linksKey1 = link1.getString("type");
                    if ("hsm-wrapped-key".equals(linksKey1)) {
                        wrappedKeyId = locWrappedKeyId;
                    }
                }
                final String derBase64 = joCert1.getString("value");
                if (null == derBase64) {
                    throw new TokenException(false, "The first certificate in the BNotK get-certificates response at " + uri + " does not contain a value: " + jsonResponse);
                }
                final byte[] derData = Base64Codec.decode(derBase64);
                X509Cert cert = null;
                try {
                    cert = new X509Cert(derData);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new TokenException(false, "The first certificate in the BNotK get-certificates response at " + uri + " does not contain a value that cannot be parsed as DER encoded X.509 certificate: " + ex.getMessage() + ": " + jsonResponse);
                }
                final Date bestBefore = cert.getNotAfter();
                // Expired certificates are skipped before the key-id check, so an expired entry
                // without a wrapped-key link does not abort the listing, while an unexpired one
                // without it does.
                if (bestBefore.before(new Date())) {
                    Logger.logWarning("Skipping the BNotK offered signature certificate of " + cert.getSubjectShortName() + " since it has expired on " + cert.getNotAfter() + " already.");
                    continue;
                }
                if (null == wrappedKeyId) {
                    throw new TokenException(false, "No hsm-wrapped-key found in the BNotK get-certificates response from " + uri + ": " + jsonResponse);
                }
                result.add(new SignatureKeyInfo(cert, wrappedKeyId));
            }

        } catch (JsonParseException jpe) {
            final String msg = "Unparseable response for the BNotK get-certificates request from " + uri + ": " + jsonResponse;
            Logger.logError(msg);
            Logger.logException(jpe);
            throw new TokenException(false, msg + ": " + jpe.getMessage());
        } catch (UnsupportedEncodingException uee) {
            final String msg = "Unsupported encoding of the BNotK get-certificates response from " + uri + ": " + jsonResponse;
            Logger.logError(msg);
            Logger.logException(uee);
            throw new TokenException(false, msg + ": " + uee.getMessage());
        }

        // Reached when every listed certificate had expired; e.g. two entries both past notAfter
        // leave result empty.
        if (result.isEmpty()) {
            throw new TokenException(false, "No valid signature certificate found in the BNotK get-certificates response from " + uri + ".");
        }
        return result.toArray(new SignatureKeyInfo[0]);
    }


    private static EcPrivateKey generateEphemeralKey(Random rng) throws TokenException {
        try {
            // The key is drawn from the caller's Random; any failure during generation is
            // rewrapped as TokenException.
            return new Secp521r1Curve().generateKeyPair(rng);
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new TokenException(false, "Ephemeral ECDH secp521r1 key generation for BNotK remote signature failed: " + ex.getMessage());
        }
    }

    private static byte[] encodeEphemeralPublicKey(EcPrivateKey key) throws TokenException {
        try {
            // The outer SEQUENCE holds an inner SEQUENCE with only the curve OID, followed by the
            // tagged string carrying the encoded point.
            final Sequence entries = new Sequence(true);
            final Sequence algSeq = new Sequence(true);
            entries.addElement(algSeq);
            algSeq.addElement(ObjectIdentifier.fromDer(key.getPublicKey().getCurve().getOid()));
            final byte[] pointDer = key.getPublicKey().getEncoded();
            // leading zero byte: number of unused bits of the BIT STRING
            final byte[] pointBits = new byte[1 + pointDer.length];
            System.arraycopy(pointDer, 0, pointBits, 1, pointDer.length);
            entries.addElement(new AsnOctetStringWithTag(pointBits));
            return entries.getEncoded();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new TokenException(false, "Ephemeral ECDH secp521r1 key encoding for BNotK remote signature failed: " + ex.getMessage());
        }
    }

    /**
     * Posts the JSON object {idToken, sadPublicKey}, where sadPublicKey is the Base64 of the
     * encodeEphemeralPublicKey output, and expects a DER SEQUENCE back, which becomes the first
     * element of every signing request.
     */
    private final Sequence requestSadToken(String idToken, byte[] ephemeralPublicKey) throws TokenException {
        final String uri = "https://login.bnotk.de/auth/realms/RemoteSignature/id-token/sad";

        final Map<String, String> jsonArgs = new HashMap<>();
        jsonArgs.put("idToken", idToken);
        jsonArgs.put("sadPublicKey", Base64Codec.encode(ephemeralPublicKey));
        final byte[] postData = Json.toJson(jsonArgs).getBytes(StandardCharsets.UTF_8);

        DocumentContent res;
        if (null != tlsContextProvider) {
            try {
                res = HttpClient.httpRequest(uri, "POST", null, postData, "application/json", false, true, tlsContextProvider.getSessionCache(), 0, Integer.MAX_VALUE, null, false);
            } catch (Exception ex2) {
                Logger.logException(ex2);
                throw new TokenException(false, "BNotK extend ID token request at " + uri + " failed: " + ex2.getMessage());
            }
        } else {
            throw new TokenException(false, "Could not send a message to the BNotK at " + uri + " since no TLS client context provider has been set.");
        }

        final byte[] derData = res.getContent();
        try {
            final Sequence sadToken = (Sequence) DerParser.parseDer(derData);
            return sadToken;
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new TokenException(false, "The received extended BNotK ID token " + HexUtil.toHex(derData) + " is no DER encoded ASN.1 sequence: " + ex.getMessage());
        }
    }


    public void signHashes(SignableDocument[] documents, SignatureKeyInfo signer, HashAlgorithm digestType, Random rng) throws TokenException {
        // A null signer gives a null hsmKeyId, which requireNonNull below reports as
        // NullPointerException rather than TokenException.
        final String hsmKeyId = (null == signer) ? null : signer.getHsmWrappedSigKeyId();
        // All four checks fail unless authenticate has completed on this instance and a signer is
        // given.
        Objects.requireNonNull(idToken, "The BNotK ID token is still null. Cannot sign.");
        Objects.requireNonNull(ephemeralKey, "Our ephemeral secp521r1 key is still null. Cannot sign at BNotK.");
        Objects.requireNonNull(ephemeralPublicKey, "Our public ephemeral secp521r1 key is still null. Cannot sign at BNotK.");
        Objects.requireNonNull(hsmKeyId, "The BNotK HSM wrapped key ID is still null. Cannot sign at BNotK.");

        // One SAD token is requested per call and reused for every batch; it is requested even
        // when documents is empty.
        Sequence sadToken = requestSadToken(idToken, ephemeralPublicKey);
        // at most 100 documents per request
        for (int i = 0; ; ) {
            // e.g. 250 documents give batches of 100, 100 and 50, after which numHashes is 0 and
            // the method returns. A batch counts documents, not hashes, so documents with several
            // data items send more than 100 hashes.
            final int numHashes = Math.min(100, documents.length - i);
            if (numHashes < 1) {
                return;
            }
            sendSignatureRequest( sadToken, hsmKeyId, ephemeralKey, documents, i, numHashes, digestType, rng);
            i += numHashes;
        }
    }

    public SignatureKeyInfo[] authenticate(Random rng) throws TokenException {
        Logger.logInfo("Will authenticate at the BNotK remote signature service using the inserted authentication smartcard.");
        final String uri = "https://login.bnotk.de/auth/realms/RemoteSignature/auth/tls";
        DocumentContent res;
        if (null != tlsContextProvider) {
            // Clearing cached sessions keeps this request from resuming an earlier TLS session, so
            // a new handshake takes place.
            tlsContextProvider.getSessionCache().clearSessions();
            try {
                res = HttpClient.httpRequest(uri, "GET", null, null, "application/json", false, false, tlsContextProvider.getSessionCache(), 0, 3, null, false);
            } catch (Exception ex2) {
                Logger.logException(ex2);
                throw new TokenException(false, "Could not send a message to the BNotK IdP at " + uri + ": " + ex2.getMessage());
            }
        } else {
            throw new TokenException(false, "Could not send a message to the BNotK IdP at " + uri + " since no TLS client context provider has been set.");
        }

        // The raw response body is Base64-encoded and kept as the ID token; it is not parsed as
        // JSON.
        idToken = Base64Codec.encode(res.getContent());
        // The new key and its encoding are set right after the ID token, so a later signHashes
        // finds all three fields filled.
        ephemeralKey = generateEphemeralKey(rng);
        ephemeralPublicKey = encodeEphemeralPublicKey(ephemeralKey);
        // Each returned entry pairs an unexpired certificate with its wrapped-key id and is meant
        // to be passed as signer to signHashes.
        return fetchCertificates();
    }

    private final void sendSignatureRequest(Sequence sad, String hsmKeyId, EcPrivateKey key, SignableDocument[] documents, int offset, int numSignData, HashAlgorithm digestType, Random rng) throws TokenException {

        // Request layout: the SAD sequence, the key id as PrintableString, an AlgorithmIdentifier
        // of the digest OID without parameters, then a SEQUENCE of OCTET STRINGs.
        final Sequence asnDsaSignRequest = new Sequence(true);

        asnDsaSignRequest.addElement(sad);

        asnDsaSignRequest.addElement(new AsnPrintableString(hsmKeyId));
        final ObjectIdentifier sigToTbsOid = digestType.getOid();

        asnDsaSignRequest.addElement(new AlgorithmIdentifier(sigToTbsOid, null));

        final Sequence arrayOfHashes = new Sequence(true);
        asnDsaSignRequest.addElement(arrayOfHashes);
        // Every data item of every document in the batch is flattened into one list, in document
        // order and then item order, which the response loop below repeats exactly.
        for (int i = offset; i < offset + numSignData; i++) {
            for (SignData signData : documents[i].getDataItems()) {
                arrayOfHashes.addElement(new OctetString(signData.getSignedInfo()));
            }
        }
        Logger.logInfo("Sending " + arrayOfHashes.size() + " hashes to the BNotK remote signature service.");

        // The DER encoding of the request is hashed with SHA-256 and signed with the ephemeral
        // private key, and the signature is checked against the public key before anything is
        // sent.
        final EcdsaVerifier ecdsa = new EcdsaVerifier(key.getPublicKey().getCurve());
        final byte[] requestSignature;
        try {
            final Sha256Digest sha256 = new Sha256Digest();
            sha256.update(asnDsaSignRequest.getEncoded());
            final byte[] requestDigest = sha256.doFinal();
            requestSignature = ecdsa.signAsn1(key.getPrivateValue(), requestDigest, rng).getEncoded();
            if (!ecdsa.verify((Sequence) DerParser.parseDer(requestSignature), requestDigest, key.getPublicKey())) {
                throw new ServiceException("Could not verify my own ephemeral key's signature for the BNotK SAD.");
            }
        } catch (Exception e) {
            Logger.logException(e);
            throw new TokenException(false, "ECDSA signature of BNotK signature authentication data failed: " + e.getMessage());
        }

        // Posted body: a SEQUENCE of the signed request followed by the signature in a string with
        // tag 0 as passed.
        final Sequence asnContainer = new Sequence(true);
        asnContainer.addElement(asnDsaSignRequest);
        asnContainer.addElement(new AsnOctetStringWithTag((byte) 0, requestSignature));
        final byte[] singlePostData = asnContainer.getEncoded();

        final String uri = "https://eid.bnotk.de/ServerSigningApplication/api/signing";
        DocumentContent res;
        if (null != tlsContextProvider) {
            try {
                res = HttpClient.httpRequest(uri, "POST", null, singlePostData, "application/octet-stream", false, false, tlsContextProvider.getSessionCache(), 0, Integer.MAX_VALUE, null, false);
            } catch (Exception ex2) {
                Logger.logException(ex2);
                throw new TokenException(false, "BNotK signature request at " + uri + " failed: " + ex2.getMessage());
            }
        } else {
            throw new TokenException(false, "Could not send a signature request to the BNotK at " + uri + " since no TLS client context provider has been set.");
        }

        String jsonResponse = null;
        try {
            final String encoding = res.getEncoding();
            jsonResponse = new String(res.getContent(), (encoding == null) ? "UTF-8" : encoding);
            final JsonObject jo = JsonParser.parse(jsonResponse);
            final JsonArray array = jo.getArray("array");
            if (null == array) {
                throw new TokenException(false, "Missing signature 'array' in the BNotK signature response from " + uri + ": " + jsonResponse);
            }
            // The count is compared with hashes, not documents; e.g. 3 documents with 2 items each
            // need 6 entries.
            if (array.size() != arrayOfHashes.size()) {
                throw new TokenException(false, "The 'array' in the BNotK signature response at " + uri + " contains " + array.size() + " entries but we had sent " + arrayOfHashes.size() + " hashes to be signed there. Response: " + jsonResponse);
            }
            Logger.logInfo("The BNotK remote signature service has returned " + array.size() + " signatures.");
            // the signatures come back in the order in which the hashes were sent
            int k = 0;
            for (int i = offset; i < offset + numSignData; i++) {
                for (SignData signData : documents[i].getDataItems()) {
                    // Each entry is a Base64 string decoded into the matching SignData, and k runs
                    // across all documents of the batch.
                    signData.setEncryptedDigest(Base64Codec.decode(array.getValue(k).getString()));
                    k++;
                }
            }

        } catch (JsonParseException jpe) {
            final String msg = "Unparseable response for the BNotK signature request at " + uri + ": " + jsonResponse;
            Logger.logError(msg);
            Logger.logException(jpe);
            throw new TokenException(false, msg + ": " + jpe.getMessage());
        } catch (UnsupportedEncodingException uee) {
            final String msg = "Unsupported encoding of the BNotK signature response at " + uri + ": " + jsonResponse;
            Logger.logError(msg);
            Logger.logException(uee);
            throw new TokenException(false, msg + ": " + uee.getMessage());
        }
    }
    
}
