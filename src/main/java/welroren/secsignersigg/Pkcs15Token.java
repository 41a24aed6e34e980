/*
 * Talks to a smart card laid out as a PKCS#15 file structure: the constructor calls selectPkcs15
 * and reads the card's directory files to learn which private keys, PINs, PUKs and certificates
 * exist, storing their file paths, key references and PIN encodings in fields. Later calls use
 * those fields to select a key file, send, change or unblock a PIN, and build signing,
 * authentication and decryption commands byte by byte, reading the status word from the last two
 * response bytes. Several operations for the authentication and decryption roles fall back toward
 * the signature key or PIN when the card has no dedicated one. Subclasses supply the
 * security-environment step and the command length layout, and may override key classification and
 * reselection. Once a file read in readPkcs15 or readFileBytes fails with one particular status
 * word, secure mode is switched on and passed to every later file access.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement manageSecurityEnvironment, needsLeTrailer and isExtendedLength, and
 * may override needsReselect, the three key-classification predicates and the two unblock-mode
 * flags; everything else works from the fields that readPkcs15 fills.
 */
public abstract class Pkcs15Token extends AbstractCard implements SignatureToken, PinCounterCard {
    // application identifier selected by selectApplication()
    private static final byte[] AID = {-24, 40, -67, 8, 15, -96, 0, 0, 1, 103, 69, 83, 73, 71, 78};
    /**
     * Bit length of the public key in the last certificate getAuthCertificate managed to parse;
     * stays 0 until such a parse succeeds.
     */
    protected int authCertKeySize;
    /**
     * These three paths are filled by the CDF pass of readPkcs15 when a certificate's ID equals
     * the ID of the key classified as signature, authentication or decryption key; each stays null
     * when no certificate matched.
     */
    private FilePath signCertificate;
    private FilePath authCertificate;
    private FilePath decryptCertificate;
    /**
     * Certificates flagged as authority in the CDF, plus every certificate whose ID matched none
     * of the three keys.
     */
    private Collection<FilePath> caCertificates = new LinkedList<>();
    /**
     * Every certificate path by its label; a later certificate with the same label replaces the
     * earlier entry, while certNames keeps both labels.
     */
    private Map<String, FilePath> certificatesByName = new Hashtable<>();
    /**
     * Cached signature certificate bytes; once set, getCertificate returns them without reading
     * the card again.
     */
    private byte[] certificateDer;
    /**
     * Filled by getCertificate from the getChallengePassword value of the certificate subject, or
     * null when the certificate has no subject.
     */
    protected String commonName;
    /**
     * Key references taken from the first integer in each key's class attributes; null when the
     * entry had none, in which case the signing, authentication and decryption commands use 0.
     */
    protected Byte signKeyId;
    protected Byte authKeyId;
    private Byte decryptKeyId;
    /**
     * Usage bit string of the key chosen as signature key, kept for subclasses.
     */
    protected AsnOctetStringWithTag signKeyUsage;
    /**
     * Key file paths from the [1]-tagged type attributes of each PrKDF entry; a null path makes
     * writeSignKey and writeAuthKey send nothing.
     */
    protected FilePath signKeyPath;
    protected FilePath authKeyPath;
    private FilePath decryptKeyPath;
    /**
     * PIN descriptions from the AODF, assigned by matching each auth object's ID against the
     * authIds of the three keys; lookups for the authentication and decryption roles fall back
     * toward signPin when their own PIN is null.
     */
    protected PinInfo signPin;
    private PinInfo decryptPin;
    protected PinInfo authPin;
    /**
     * Class byte and instruction byte used for every final file read; fixed by the constructor.
     */
    private byte cla;
    private byte ins;
    /**
     * Starts false and turns true, never back, when a first file read fails with status word
     * 25768; all later selections pass it on.
     */
    private boolean secureMode;
    /**
     * Placed in the third byte of the command built by sendCommandWithPath; defaults to 16 and is
     * protected so subclasses can change it before authenticate runs.
     */
    protected byte p2Value = 16;
    /**
     * Set by feed and accept after a PIN entry that did not throw, cleared only by resetSession;
     * canProceed reports it.
     */
    protected boolean canProceedFlag;
    /**
     * Set after the decryption PIN is entered through verifyPinInteractive or setPin(byte[]),
     * cleared by resetSession, reported by isAuthVerified.
     */
    private boolean decryptPinVerified;
    /**
     * Labels of all certificates from every CDF in read order, duplicates included.
     */
    private Collection<String> certNames = new LinkedList<>();
    /**
     * Label and serial from token info, each null when the token info lacks it.
     */
    private String tokenLabel;
    private byte[] tokenSerial;

    /**
     * With doInit the object is fully populated on return: selectPkcs15 runs first and readPkcs15
     * then fills every key, PIN and certificate field; without it these fields keep their initial
     * values.
     */
    protected Pkcs15Token(SmartCardConnection reader, byte newCla, byte newIns, boolean doInit) throws CardStatusException, SecSignerException {
        super(reader);
        this.cla = newCla;
        this.ins = newIns;
        if (doInit) {
            selectPkcs15();
            try {
                readPkcs15();
            } catch (Exception e2) {
                // Any failure of readPkcs15, including a SecSignerException for a missing
                // directory file, is logged and rethrown as a CardStatusException with status
                // bytes 106 and -127 and the original exception text.
                Logger.logException(e2);
                throw new CardStatusException(106, -127, e2.toString());
            }
        }
    }

    protected Pkcs15Token(SmartCardConnection reader, byte newCla) throws CardStatusException, SecSignerException {
        // Uses instruction byte 0 for final file reads and always runs the initial directory read.
        this(reader, newCla, (byte) 0, true);
    }

    /**
     * With the default false, writeFile, writeSignKey, writeAuthKey and getAuthCertificate select
     * their path without reselecting first; a subclass returning true makes each of them call
     * selectPkcs15 before the selection.
     */
    protected boolean needsReselect() {
        return false;
    }

    /**
     * Selects the given path with the token's class byte and instruction byte 12; a null or empty
     * path sends nothing and raises no error.
     */
    protected void writeFile(FilePath path) throws CardStatusException, SecSignerException {
        if (null != path && path.getPathIds().length > 0) {
            if (needsReselect()) {
                selectPkcs15();
            }
            selectFileFromList(path.getPathIds(), this.cla, (byte) 12, this.secureMode);
        }
    }

    /**
     * Same as writeFile for signKeyPath; every signature-PIN method calls it before building its
     * PIN command, so the key selection always precedes the PIN command.
     */
    protected void writeSignKey() throws CardStatusException, SecSignerException {
        if (null != this.signKeyPath && this.signKeyPath.getPathIds().length > 0) {
            if (needsReselect()) {
                selectPkcs15();
            }
            selectFileFromList(this.signKeyPath.getPathIds(), this.cla, (byte) 12, this.secureMode);
        }
    }

    protected void writeAuthKey() throws CardStatusException, SecSignerException {
        // The choice keys on authKeyId, not on authKeyPath: a card whose authentication key has a
        // reference but no path selects nothing, while one without an authentication key reference
        // selects the signature key path.
        FilePath authKey = this.authKeyId == null ? this.signKeyPath : this.authKeyPath;
        if (null != authKey && authKey.getPathIds().length > 0) {
            if (needsReselect()) {
                selectPkcs15();
            }
            selectFileFromList(authKey.getPathIds(), this.cla, (byte) 12, this.secureMode);
        }
    }

    /**
     * Picks the key the same way transmit does: the decryption key path when its reference exists,
     * else the authentication key path when its reference exists, else the signature key path.
     * Unlike the other selectors it always calls selectPkcs15 first and does not test for an empty
     * path.
     */
    protected void writeDecryptKey() throws CardStatusException, SecSignerException {
        FilePath decryptKey = this.decryptKeyPath;
        Byte keyFileIndex = this.decryptKeyId;
        if (null == keyFileIndex) {
            keyFileIndex = this.authKeyId;
            decryptKey = this.authKeyPath;
        }
        if (null == keyFileIndex) {
            decryptKey = this.signKeyPath;
        }
        if (null != decryptKey) {
            selectPkcs15();
            selectFileFromList(decryptKey.getPathIds(), this.cla, (byte) 12, this.secureMode);
        }
    }

    /**
     * Builds four header bytes, a length byte and the AID, so a 15-byte AID gives a 20-byte
     * command with length byte 15. Success requires the response to end in 0x90 0x00 (-112 and 0
     * as signed bytes); anything else throws with both status bytes and the AID in hex.
     */
    public void selectApplication() throws CardStatusException, SecSignerException {
        byte[] command = new byte[5 + AID.length];
        command[0] = 0;
        command[1] = -92;
        command[2] = 4;
        command[3] = 12;
        command[4] = (byte) AID.length;
        System.arraycopy(AID, 0, command, 5, AID.length);
        byte[] response = encrypt(command);
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            return;
        }
        throw new CardStatusException(response[response.length - 2], response[response.length - 1], CertificateMessages.formatMessage(13000069, HexUtil.toHex(AID)));
    }

    @Override
    public byte[] signHash(byte[] hash, byte[] DigestAlgorithmIdentifier, HashAlgorithm digest, boolean preHashed, byte[] secret) throws CardStatusException, SecSignerException {
        // Verifies the signature PIN from the given bytes first; signInternal is then called with
        // withSecureSecret false so the PIN is not requested a second time.
        setSecret(secret);
        return signInternal(hash, DigestAlgorithmIdentifier, digest, preHashed, false, null);
    }

    /**
     * With withSecureSecret the signature PIN is entered through the dialog before signing. The
     * key reference is the unsigned value of signKeyId, so a stored byte -127 is passed as 129,
     * and 0 is passed when no reference was found.
     */
    public byte[] signInternal(byte[] hash, byte[] DigestAlgorithmIdentifier, HashAlgorithm digest, boolean preHashed, boolean withSecureSecret, SecretDialog key) throws CardStatusException, SecSignerException {
        if (withSecureSecret) {
            setSecretWithCallback(key);
        }
        return signWithKey(hash, DigestAlgorithmIdentifier, preHashed, this.signKeyPath, this.signKeyId == null ? 0 : this.signKeyId.intValue() & 255, true);
    }

    /**
     * Same path as signHash except that the PIN comes from the dialog instead of a byte array.
     */
    @Override
    public byte[] signDocument(byte[] hash, byte[] DigestAlgorithmIdentifier, HashAlgorithm digest, boolean preHashed, SecretDialog key) throws CardStatusException, SecSignerException {
        return signInternal(hash, DigestAlgorithmIdentifier, digest, preHashed, true, key);
    }

    @Override
    public byte[] authenticate(byte[] challenge) throws CardStatusException, SecSignerException {
        // Selects the authentication key, or the signature key when no authentication key
        // reference exists, and sends the challenge through sendCommandWithPath with that key's
        // path and its reference as a signed byte value, 0 when neither reference exists.
        writeAuthKey();
        return sendCommandWithPath(challenge, this.authKeyId == null ? this.signKeyPath : this.authKeyPath, this.authKeyId == null ? this.signKeyId == null ? 0 : (int) this.signKeyId.byteValue() : (int) this.authKeyId.byteValue());
    }

    @Override
    public void setSecret(byte[] secret) throws CardStatusException, SecSignerException {
        // Selects the signature key and sends the PIN block through sendSecret; a wrong PIN
        // surfaces as an exception, nothing is returned.
        writeSignKey();
        sendSecret(this.signPin, secret);
    }

    /**
     * Dialog variant of setSecret: same key selection, PIN entry through sendSecureSecret.
     */
    protected void setSecretWithCallback(SecretDialog secret) throws CardStatusException, SecSignerException {
        writeSignKey();
        sendSecureSecret(this.signPin, secret);
    }

    @Override
    public void feed(byte[] secret) throws CardStatusException, SecSignerException {
        // Uses the authentication PIN when the AODF had one, else the signature PIN;
        // canProceedFlag is set only when sendSecret returned, since a rejected PIN throws first.
        writeAuthKey();
        sendSecret(this.authPin == null ? this.signPin : this.authPin, secret);
        this.canProceedFlag = true;
    }

    @Override
    public boolean accept(SecretDialog secret) throws CardStatusException, SecSignerException {
        // Returns true whenever it returns at all; a rejected entry arrives as an exception from
        // sendSecureSecret, never as false.
        writeAuthKey();
        sendSecureSecret(this.authPin == null ? this.signPin : this.authPin, secret);
        this.canProceedFlag = true;
        return true;
    }

    @Override
    public boolean canProceed() {
        return this.canProceedFlag;
    }

    /**
     * Returns the same array it received; getCertificate stores the bytes it read through this
     * call.
     */
    protected static byte[] identity(byte[] msg) {
        return msg;
    }

    /**
     * Starts a new session: a PIN verified before no longer counts.
     */
    protected void resetSession() throws CardStatusException, SecSignerException {
        // Only the two flags change; no command is sent to the card.
        this.canProceedFlag = false;
        this.decryptPinVerified = false;
    }

    /**
     * Hook used by getCertificate; the default reselects the application on every call.
     */
    protected void ensureSelected() throws SecSignerException, CardStatusException {
        selectPkcs15();
    }

    @Override
    public byte[] getCertificate() throws CardStatusException, SecSignerException {
        // The first call reads the file at signCertificate with its file type, parses it as an
        // X.509 certificate and keeps the bytes; later calls return the cached array. Without a
        // signature certificate path it throws before any card traffic.
        if (null == this.certificateDer) {
            if (null == this.signCertificate) {
                throw new SecSignerException(getMessage(13000047));
            }
            ensureSelected();
            byte[] certificate = readFileData(selectFileFromList(this.signCertificate.getPathIds(), this.cla, this.ins, this.secureMode), this.signCertificate.getFileType(), false);
            try {
                this.certificateDer = identity(certificate);
                DistinguishedName subjectDn = new X509Cert(this.certificateDer).getSubject();
                // commonName comes from getChallengePassword of the subject name, or null when
                // getSubject returns null.
                this.commonName = null == subjectDn ? null : subjectDn.getChallengePassword();
            } catch (Exception e3) {
                Logger.logException(e3);
                throw new SecSignerException(getMessage(13000048) + e3);
            }
        }
        return this.certificateDer;
    }

    @Override
    public byte[] getAuthCertificate() throws CardStatusException, SecSignerException {
        // Reads the certificate on every call with no cache, falling back to getCertificate when
        // no authentication certificate was found; as a side effect it updates authCertKeySize
        // whenever the bytes parse.
        byte[] certificate;
        if (null == this.authCertificate) {
            certificate = getCertificate();
        } else {
            if (needsReselect()) {
                selectPkcs15();
            }
            certificate = readFileData(selectFileFromList(this.authCertificate.getPathIds(), this.cla, this.ins, this.secureMode), this.authCertificate.getFileType(), false);
        }
        try {
            this.authCertKeySize = new X509Cert(certificate).getPublicKeyBitLength();
        } catch (Exception e) {
            // an unparsable certificate is still returned as read
        }
        return certificate;
    }

    /**
     * @return the authentication certificate, which holds the public key
     */
    @Override
    public byte[] getPublicKey() throws CardStatusException, SecSignerException {
        return getAuthCertificate();
    }

    /**
     * @return the decryption certificate, null if the card has none
     */
    public byte[] getData() throws CardStatusException, SecSignerException {
        return getDecryptCertificate();
    }

    public byte[] getDecryptCertificate() throws CardStatusException, SecSignerException {
        // Reselects the application and reads the decryption certificate; returns null without
        // card traffic when no CDF entry matched the decryption key.
        if (null != this.decryptCertificate) {
            selectPkcs15();
            return readFileData(selectFileFromList(this.decryptCertificate.getPathIds(), this.cla, this.ins, this.secureMode), this.decryptCertificate.getFileType(), false);
        }
        return null;
    }

    @Override
    public byte[] transmit(byte[] cryptogram) throws CardStatusException, SecSignerException {
        // writeDecryptKey selects the key, and the same fallback is repeated here to pick the path
        // and reference for sendInternalAuth. Example: a card with signature and authentication
        // keys but no decryption key decrypts with the authentication key reference; with only a
        // signature key it uses signKeyId, or 0 when that is null too.
        writeDecryptKey();
        FilePath keyPath = this.decryptKeyPath;
        Byte keyFileIndex = this.decryptKeyId;
        if (null == keyFileIndex) {
            keyFileIndex = this.authKeyId;
            keyPath = this.authKeyPath;
        }
        if (null == keyFileIndex) {
            keyFileIndex = this.signKeyId;
            keyPath = this.signKeyPath;
        }
        return sendInternalAuth(cryptogram, keyPath, keyFileIndex == null ? 0 : (int) keyFileIndex.byteValue());
    }

    @Override
    public void changePin(byte[] verify, byte[] newPin) throws CardStatusException, SecSignerException {
        // The new PIN must lie within the signature PIN's min and max lengths, which getKeyLength
        // and getHashLength return: with min 6 and max 8, a 5-byte PIN throws code 1034 and a
        // 9-byte one code 1035. The current PIN is not length-checked here.
        if (newPin.length < getKeyLength()) {
            throw new SecSignerException(1034, getMessage(13000015) + ": " + getKeyLength());
        }
        if (newPin.length > getHashLength()) {
            throw new SecSignerException(1035, getMessage(13000016) + ": " + getHashLength());
        }
        writeSignKey();
        sendChangePin(this.signPin, verify, newPin);
    }

    /**
     * Sets a new signature PIN after verifying the current one.
     */
    @Override
    public void setPin(byte[] oldPin, byte[] newPin) throws CardStatusException, SecSignerException {
        // Delegates to changePin, so the same length limits and signature-key selection apply.
        changePin(oldPin, newPin);
    }

    @Override
    public void submit(byte[] verify, byte[] newPin) throws CardStatusException, SecSignerException {
        // Same checks as changePin but for the authentication PIN, and without one it throws
        // before any check; getProgress and getRetries return that PIN's min and max length here,
        // since authPin is non-null at that point.
        if (null == this.authPin) {
            throw new CardStatusException(106, -127, getMessage(13000050));
        }
        if (newPin.length < getProgress()) {
            throw new SecSignerException(1034, getMessage(13000015) + ": " + getProgress());
        }
        if (newPin.length > getRetries()) {
            throw new SecSignerException(1035, getMessage(13000016) + ": " + getRetries());
        }
        writeAuthKey();
        sendChangePin(this.authPin, verify, newPin);
    }

    @Override
    public void cancel() throws CardStatusException, SecSignerException {
        // Runs the dialog-based two-block sequence of sendVerifyPin for the authentication PIN,
        // with -1 so both blocks take the stored length.
        if (null == this.authPin) {
            throw new CardStatusException(106, -127, getMessage(13000050));
        }
        writeAuthKey();
        sendVerifyPin(this.authPin, -1);
    }

    @Override
    public void verify(byte[] puk, byte[] newPin) throws CardStatusException, SecSignerException {
        // Unblocks the authentication PIN with the given PUK and sets newPin; no key file is
        // selected first, and sendUnblockPin throws when the authentication PIN has no linked PUK.
        PinInfo authPin = this.authPin;
        sendUnblockPin(authPin, authPin.getPuk(), puk, newPin);
    }

    @Override
    public void reset() throws CardStatusException, SecSignerException {
        // Dialog-based unblock of the authentication PIN; the flag is the inverse of
        // isAuthPinUnblockWithNewPin, so with the default true the command carries P1 0.
        if (null == this.authPin) {
            throw new CardStatusException(106, -127, getMessage(13000050));
        }
        PinInfo authPin = this.authPin;
        sendResetPin(authPin, authPin.getPuk(), !isAuthPinUnblockWithNewPin());
    }

    @Override
    public boolean isDone() {
        // True only when an authentication PIN exists and has a linked PUK; a missing
        // authentication PIN is logged and reported as false.
        if (null == this.authPin) {
            Logger.logInfo(getMessage(13000050));
            return false;
        }
        return this.authPin.getPuk() != null;
    }

    /** @return whether the token has a utility PIN (its authentication PIN), which the PIN menu offers */
    @Override
    public boolean isFailed() {
        return this.authPin != null;
    }

    @Override
    public boolean isWaiting() {
        // Always the inverse of isFailed.
        return this.authPin == null;
    }

    @Override
    public String getState() {
        // Label of the authentication PIN, or of the signature PIN when the AODF gave no
        // authentication PIN.
        return (this.authPin == null ? this.signPin : this.authPin).getLabel();
    }

    /**
     * @return the PIN of the key that transmit decrypts with: the decryption PIN, else the
     * authentication PIN, else the signature PIN
     */
    private PinInfo getDecryptPin() {
        return null != this.decryptPin ? this.decryptPin : null != this.authPin ? this.authPin : this.signPin;
    }

    @Override
    public String getName() {
        // getName, getMinPinLength and getMaxPinLength read the PIN chosen by getDecryptPin, whose
        // fallback follows which PINs the AODF gave, while writeDecryptKey follows which key
        // references the PrKDF gave; the two can therefore point at different roles.
        return getDecryptPin().getLabel();
    }

    @Override
    public int getMinPinLength() {
        return getDecryptPin().getMinLength();
    }

    @Override
    public int getMaxPinLength() {
        return getDecryptPin().getMaxLength();
    }

    @Override
    public boolean verifyPinInteractive(SecretDialog pinCallback) throws CardStatusException, SecSignerException {
        // Returns true through the assignment; a rejected entry throws from sendSecureSecret
        // before the flag is set.
        writeDecryptKey();
        sendSecureSecret(getDecryptPin(), pinCallback);
        return this.decryptPinVerified = true;
    }

    @Override
    public void setPin(byte[] pin) throws CardStatusException, SecSignerException {
        // Byte-array variant: the decryption PIN goes through sendSecret, which checks its length,
        // and the flag is set only when no exception was thrown.
        writeDecryptKey();
        sendSecret(getDecryptPin(), pin);
        this.decryptPinVerified = true;
    }

    @Override
    public boolean isAuthVerified() {
        return this.decryptPinVerified;
    }

    @Override
    public void unlock(byte[] puk, byte[] newPin) throws CardStatusException, SecSignerException {
        // Throws from sendUnblockPin when the decryption PIN has no PUK; a null or empty newPin
        // sends only the PUK block with P1 1.
        writeDecryptKey();
        PinInfo pin = getDecryptPin();
        sendUnblockPin(pin, pin.getPuk(), puk, newPin);
    }

    @Override
    public void setPinValue(byte[] oldPin, byte[] newPin) throws CardStatusException, SecSignerException {
        // No length checks are made here before sendChangePin, unlike changePin and submit.
        writeDecryptKey();
        sendChangePin(getDecryptPin(), oldPin, newPin);
    }

    @Override
    public void activate() throws CardStatusException, SecSignerException {
        // Passes false as the last argument, so the dialog-based unblock command carries P1 0.
        writeDecryptKey();
        PinInfo pin = getDecryptPin();
        sendResetPin(pin, pin.getPuk(), false);
    }

    @Override
    public void deactivate() throws CardStatusException, SecSignerException {
        // Passes -1 to sendVerifyPin, so both template blocks take the decryption PIN's stored
        // length.
        writeDecryptKey();
        sendVerifyPin(getDecryptPin(), -1);
    }

    /** @return whether the decryption PIN has a PUK, which activate needs */
    @Override
    public boolean isPinEnabled() {
        return isUnblockable();
    }

    @Override
    public boolean isPinActive() {
        return !isBlocked();
    }

    @Override
    public boolean isBlocked() {
        // An unknown count of -1 is not 0, so a card that reports nothing counts as not blocked
        // and isPinActive then returns true.
        return 0 == getPinRetryCount();
    }

    @Override
    public int getPinRetryCount() {
        // Probes the reference of the PIN getDecryptPin returns, after selecting the decryption
        // key.
        return readRetryCount(getDecryptPin());
    }

    @Override
    public int getPukRetryCount() {
        // Returns -1 when the decryption PIN has no PUK; otherwise the PUK's own P2 is probed with
        // the same data-less command.
        PinInfo puk = getDecryptPin().getPuk();
        return null == puk ? -1 : readRetryCount(puk);
    }

    /**
     * A VERIFY without data asks for the retry counter of the PIN: 63Cx leaves x tries, 6983 none,
     * 9000 all of them; -1 where the card tells nothing.
     */
    private final int readRetryCount(PinInfo pin) {
        // The decryption key is selected first, even when a PUK is probed. Example: a response
        // ending 63 C2 gives 0x63C2, which masks to 0x63C0, so 2 tries are left; 69 83 gives 0; 90
        // 00 gives getPinMaxRetries, 3 by default. Send failures are logged and turn into -1.
        try {
            writeDecryptKey();
            byte[] response = encrypt(new byte[] {0, 32, 0, pin.getP2()});
            // Each status byte is masked with 255 so that a signed byte such as -112 becomes 0x90
            // before the two are combined.
            int sw = ((response[response.length - 2] & 255) << 8) | (response[response.length - 1] & 255);
            return (sw & 0xfff0) == 0x63c0 ? sw & 15 : sw == 0x6983 ? 0 : sw == 0x9000 ? getPinMaxRetries() : -1;
        } catch (CardStatusException | SecSignerException e) {
            Logger.logInfo("Could not read the retry counter of " + pin.getLabel() + ": " + e);
            return -1;
        }
    }

    @Override
    public boolean isUnblockable() {
        // The PIN can be null when the AODF assigned no PIN to any role.
        PinInfo pin = getDecryptPin();
        return null != pin && null != pin.getPuk();
    }

    /**
     * Reads the directory in passes whose order matters: the ODF gives the directory paths, the
     * PrKDF fixes key roles with their IDs and authIds, the AODF matches PINs to those authIds,
     * and the CDFs match certificates to the key IDs; token info is read last. Later passes
     * compare against local variables filled by earlier ones, so moving a pass breaks the
     * matching.
     */
    protected void readPkcs15() throws CardStatusException, SecSignerException {
        int[] prkdfPath = null;
        int[] pukdfPath = null;
        List cdfPathList = new ArrayList();
        int[] aodfPath = null;
        try {
            byte[] data = null;
            try {
                // The first read uses the token's class and instruction bytes; on status word
                // 25768 secure mode is switched on and the read retried once, and it stays on for
                // all later reads.
                data = sendCommand(20529, this.cla, this.ins, this.secureMode);
            } catch (CardStatusException e) {
                if (e.getStatusWord() == 25768) {
                    this.secureMode = true;
                    data = sendCommand(20529, this.cla, this.ins, this.secureMode);
                }
            }
            // Each ODF entry is a context-tagged path: tag 0 gives the PrKDF, 1 the PuKDF, 4, 5
            // and 6 all go to the CDF list, 8 gives the AODF, and other tags are skipped. A
            // repeated tag 0, 1 or 8 keeps only the last path.
            ByteArrayInputStream is = new ByteArrayInputStream(readFileData(data, 0, true));
            // isEndOfData also stops at a 0x00 or 0xFF byte, so such trailing bytes after the last
            // entry end the loop without a parse error.
            while (is.available() > 0 && !isEndOfData(is)) {
                DERTaggedObject element = (DERTaggedObject) DerParser.readDerObject(is);
                FilePath fp = new FilePath((Sequence) element.asExplicit());
                switch (element.getTagNumber()) {
                    case 0:
                        prkdfPath = fp.getPathIds();
                        break;
                    case 1:
                        pukdfPath = fp.getPathIds();
                        break;
                    case 4:
                        cdfPathList.add(fp.getPathIds());
                        break;
                    case 5:
                        cdfPathList.add(fp.getPathIds());
                        break;
                    case 6:
                        cdfPathList.add(fp.getPathIds());
                        break;
                    case 8:
                        aodfPath = fp.getPathIds();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e2) {
            // ODF parse errors are only logged; paths found before the error are kept and the
            // checks below decide whether reading continues.
            Logger.logInfo("pkcs15 ODF: " + e2);
        }
        // Checked in this order: no PrKDF, then no CDF, then no AODF, each throwing with the
        // missing file's name; a missing PuKDF is allowed.
        if (null == prkdfPath) {
            throw new SecSignerException(getMessageWithArg(13000052, "PrKDF"));
        } else if (cdfPathList.isEmpty()) {
            throw new SecSignerException(getMessageWithArg(13000052, "CDF"));
        } else if (null == aodfPath) {
            throw new SecSignerException(getMessageWithArg(13000052, "AODF"));
        } else {
            // IDs and authIds of the keys chosen for each role; the AODF and CDF passes compare
            // against them, and Arrays.equals treats two nulls as equal but a null against an
            // array as different.
            byte[] signKeyIdentifier = null;
            byte[] authKeyIdentifier = null;
            byte[] decryptKeyIdentifier = null;
            byte[] signAuthId = null;
            byte[] authAuthId = null;
            byte[] decryptAuthId = null;
            try {
                ByteArrayInputStream is2 = new ByteArrayInputStream(readFileData(selectFileFromList(prkdfPath, this.cla, this.ins, this.secureMode), 0, true));
                int privKeyCount = 0;
                while (is2.available() > 0 && !isEndOfData(is2)) {
                    Asn1Object prkey = DerParser.readDerObject(is2);
                    // An entry can be a context-tagged object, read implicitly as a SEQUENCE (tag
                    // 16), or a plain SEQUENCE.
                    Sequence info = (Sequence) (prkey instanceof DERTaggedObject ? ((DERTaggedObject) prkey).asImplicit(16) : prkey);
                    // True only for the first entry when end of data follows it, so with the
                    // default isSigningKey a card with a single key always gets that key as
                    // signature key.
                    boolean onlyKey = privKeyCount == 0 && isEndOfData(is2);
                    Sequence seqObj = (Sequence) info.getElement(0);
                    Asn1Object prKey = seqObj.getElement(0);
                    String prKeyName = null;
                    // The label is kept only when the first common attribute is a TeletexString;
                    // otherwise prKey is set to null, and the skip log shows null.
                    if (prKey instanceof TeletexString) {
                        prKeyName = prKey.toString();
                        Logger.logInfo("prKey=" + prKeyName);
                    } else {
                        prKey = null;
                    }
                    // The key's authId is the first OCTET STRING among its first three common
                    // attributes; the AODF pass matches PIN objects against it.
                    byte[] keyAuthId = extractKeyId(seqObj);
                    if (null == keyAuthId) {
                        Logger.logInfo("pkcs15 authId null");
                    }
                    Sequence usageSeq = (Sequence) info.getElement(1);
                    // Element 0 is the key ID that certificate IDs are matched against in the CDF
                    // pass; element 1 holds the usage bits.
                    byte[] keyId = usageSeq.getElement(0).getContent();
                    AsnOctetStringWithTag keyUsage = (AsnOctetStringWithTag) usageSeq.getElement(1);
                    StringBuilder result = new StringBuilder();
                    // Logs the indices of set usage bits 0 to 19, e.g. "2 9 " for a key with bits
                    // 2 and 9 set.
                    for (int i = 0; i < 20; i++) {
                        if (keyUsage.getBit(i)) {
                            result.append(i + " ");
                        }
                    }
                    Logger.logInfo("PKCS#15 key usage bits " + result);
                    // Roles are exclusive and tested in priority order: a key passing isSigningKey
                    // is never auth or decryption key, and a decryption key must fail both earlier
                    // tests. When several keys qualify for a role, the last one read wins.
                    boolean isSignKey = isSigningKey(keyUsage, prKeyName, onlyKey);
                    boolean isAuthKey = !isSignKey && isAuthKey(keyUsage, prKeyName, onlyKey);
                    boolean isDecryptKey = (isSignKey || isAuthKey || !isDecryptKey(keyUsage, prKeyName, onlyKey)) ? false : true;
                    Byte prKeyId = null;
                    int i2 = 2;
                    // Scans from element 2 for the first integer and takes it as key reference; a
                    // value outside 0 to 255 is only logged and then truncated by the byte cast,
                    // so 300 becomes 44.
                    while (i2 < usageSeq.size()) {
                        Asn1Object element2 = usageSeq.getElement(i2);
                        if (!(element2 instanceof AsnInteger)) {
                            i2++;
                            continue;
                        }
                        int prKeyIdInt = ((AsnInteger) element2).toBigInteger().intValue();
                        if (prKeyIdInt > 255 || prKeyIdInt < 0) {
                            Logger.logTrace("prKeyID out of range " + prKeyIdInt);
                        }
                        prKeyId = (byte) prKeyIdInt;
                        break;
                    }
                    if (null == prKeyId) {
                        Logger.logTrace("prKeyID not found for " + prKeyName);
                    }
                    FilePath privKeyPath = null;
                    // The key path is the first element of a [1]-tagged type attribute when that
                    // element is a SEQUENCE; a later [1] attribute overwrites an earlier one.
                    for (int i3 = 2; i3 < info.size(); i3++) {
                        DERTaggedObject el = (DERTaggedObject) info.getElement(i3);
                        if (el.getTagNumber() == 1) {
                            Asn1Object elo = ((Sequence) el.asExplicit()).getElement(0);
                            if (elo instanceof Sequence) {
                                privKeyPath = new FilePath((Sequence) elo);
                            }
                        }
                    }
                    Logger.logInfo("Private key reference " + (prKeyId == null ? "null" : Integer.toHexString(prKeyId.byteValue() & 255)));
                    Logger.logInfo("Private key path " + privKeyPath);
                    if (isSignKey) {
                        signKeyIdentifier = keyId;
                        this.signKeyPath = privKeyPath;
                        this.signKeyId = prKeyId;
                        this.signKeyUsage = keyUsage;
                        signAuthId = keyAuthId;
                        Logger.logInfo("signAuthId = " + HexUtil.toHex(signAuthId));
                    } else if (isAuthKey) {
                        authKeyIdentifier = keyId;
                        this.authKeyPath = privKeyPath;
                        this.authKeyId = prKeyId;
                        authAuthId = keyAuthId;
                        Logger.logInfo("authAuthId = " + HexUtil.toHex(authAuthId));
                    } else if (isDecryptKey) {
                        decryptKeyIdentifier = keyId;
                        this.decryptKeyPath = privKeyPath;
                        this.decryptKeyId = prKeyId;
                        decryptAuthId = keyAuthId;
                        Logger.logInfo("decryptAuthId = " + HexUtil.toHex(decryptAuthId));
                    } else {
                        Logger.logInfo("skip prKey " + prKey);
                    }
                    privKeyCount++;
                }
            } catch (Exception e3) {
                Logger.logInfo("pkcs15 PrKDF: " + e3);
                Logger.logException(e3);
                throw new SecSignerException(e3.toString());
            }
            // PuKDF entries are decoded and discarded; nothing is kept, but a decode error aborts
            // the read.
            if (null != pukdfPath) {
                try {
                    ByteArrayInputStream is3 = new ByteArrayInputStream(readFileData(selectFileFromList(pukdfPath, this.cla, this.ins, this.secureMode), 0, true));
                    while (is3.available() > 0 && !isEndOfData(is3)) {
                        DerParser.readDerObject(is3);
                    }
                } catch (Exception e4) {
                    Logger.logInfo("pkcs15 PuKDF: " + e4);
                    Logger.logException(e4);
                    throw new SecSignerException(e4.toString());
                }
            }
            try {
                ByteArrayInputStream is4 = new ByteArrayInputStream(readFileData(selectFileFromList(aodfPath, this.cla, this.ins, this.secureMode), 0, true));
                // Auth objects matching none of the key authIds, stored under their own authId so
                // linkPuk can find them as PUKs.
                Hashtable<ByteArray, PinInfo> pukhas = new Hashtable<>();
                while (is4.available() > 0 && !isEndOfData(is4)) {
                    Asn1Object aop = DerParser.readDerObject(is4);
                    // Context-tagged auth objects are skipped; only plain SEQUENCE entries are
                    // read as PINs.
                    if (aop instanceof DERTaggedObject) {
                        Logger.logInfo("Ignoring auth object with tag " + ((DERTaggedObject) aop).getTagNumber());
                    } else {
                        Sequence info2 = (Sequence) aop;
                        // The PIN object's authId comes from its class attributes; the id set
                        // below is the first OCTET STRING in its common attributes, which linkPuk
                        // uses to find this PIN's PUK.
                        byte[] authId = ((OctetString) ((Sequence) info2.getElement(1)).getElement(0)).getContent();
                        Logger.logInfo("Read PIN with ID " + HexUtil.toHex(authId));
                        Sequence seqObj2 = (Sequence) info2.getElement(0);
                        PinInfo pi = new PinInfo(seqObj2.getElement(0).toString());
                        pi.setId(extractKeyId(seqObj2));
                        // Type attributes sit at element 2, or at element 3 when element 2 is not
                        // tagged [1]; element 3 is taken without checking its tag.
                        DERTaggedObject infoTag = (DERTaggedObject) info2.getElement(2);
                        if (infoTag.getTagNumber() != 1) {
                            infoTag = (DERTaggedObject) info2.getElement(3);
                        }
                        Sequence pinInfo = (Sequence) infoTag.asExplicit();
                        AsnOctetStringWithTag usage = (AsnOctetStringWithTag) pinInfo.getElement(0);
                        // Flag bit 5 makes the PIN padded to its stored length; bit 1 marks it
                        // local, which getP2 turns into the high bit of P2.
                        pi.setPadded(usage.getBit(5));
                        pi.setLocal(usage.getBit(1));
                        usage.getBit(6);
                        // CardOs5PinCard instances always use type 4; type 4 sets format2, types 1
                        // and 2 are taken as they are, and any other type aborts with an
                        // exception.
                        int pinType = ((AsnInteger) pinInfo.getElement(1)).toBigInteger().intValue();
                        if (this instanceof CardOs5PinCard) {
                            pinType = 4;
                        }
                        if (4 == pinType) {
                            pi.setFormat2(true);
                        } else if (1 != pinType && 2 != pinType) {
                            throw new SecSignerException("pkcs15 pinType " + pinType);
                        }
                        // Min length is element 2 and stored length element 3; the optional
                        // elements after them are read in fixed order with i4 as the next index:
                        // max length, a tagged P2 reference, a pad byte, a time value that is
                        // skipped, then a path.
                        pi.setMinLength(((AsnInteger) pinInfo.getElement(2)).toBigInteger().intValue());
                        int storedLength = ((AsnInteger) pinInfo.getElement(3)).toBigInteger().intValue();
                        pi.setStoredLength(storedLength);
                        int i4 = 4;
                        Asn1Object el2 = null;
                        boolean hasMaxLen = false;
                        if (i4 < pinInfo.size()) {
                            el2 = pinInfo.getElement(i4);
                            if (el2 instanceof AsnInteger) {
                                pi.setMaxLength(((AsnInteger) el2).toBigInteger().intValue());
                                hasMaxLen = true;
                                i4++;
                                if (i4 < pinInfo.size()) {
                                    el2 = pinInfo.getElement(i4);
                                } else {
                                    el2 = null;
                                }
                            }
                        }
                        // Without an explicit max length the stored length is the maximum, so
                        // stored length 8 allows PINs up to 8 bytes.
                        if (!hasMaxLen) {
                            pi.setMaxLength(storedLength);
                        }
                        boolean hasP2Byte = false;
                        if (null != el2 && (el2 instanceof DERTaggedObject)) {
                            // The reference is range checked before the byte cast; CardOs5PinCard
                            // replaces any value with 1, and a missing reference leaves P2 at 0.
                            long pinP2 = ((AsnInteger) ((DERTaggedObject) el2).asImplicit(2)).toBigInteger().longValue();
                            if (pinP2 > 254 || pinP2 < -255) {
                                throw new SecSignerException("pinP2 range " + pinP2);
                            }
                            if (this instanceof CardOs5PinCard) {
                                pinP2 = 1;
                            }
                            pi.setP2((byte) ((int) pinP2));
                            hasP2Byte = true;
                            i4++;
                            if (i4 < pinInfo.size()) {
                                el2 = pinInfo.getElement(i4);
                            } else {
                                el2 = null;
                            }
                        }
                        if (!hasP2Byte) {
                            pi.setP2((byte) 0);
                        }
                        if (null != el2 && (el2 instanceof OctetString)) {
                            // Only the first byte of the pad-character OCTET STRING is used.
                            pi.setPadByte(el2.getContent()[0]);
                            i4++;
                            if (i4 < pinInfo.size()) {
                                el2 = pinInfo.getElement(i4);
                            } else {
                                el2 = null;
                            }
                        }
                        if (null != el2 && (el2 instanceof AsnTime)) {
                            i4++;
                            if (i4 < pinInfo.size()) {
                                el2 = pinInfo.getElement(i4);
                            } else {
                                el2 = null;
                            }
                        }
                        if (null != el2 && (el2 instanceof Sequence)) {
                            pi.setPath(new FilePath((Sequence) el2));
                        }
                        // With no signature authId every PIN object becomes signPin in turn, so
                        // the last one wins and none reach pukhas; otherwise a PIN matching the
                        // signature, authentication or decryption authId fills that role and every
                        // other PIN becomes a PUK candidate.
                        if (null == signAuthId || Arrays.equals(signAuthId, authId)) {
                            this.signPin = pi;
                            Logger.logInfo("SignPIN " + pi);
                        } else if (Arrays.equals(authAuthId, authId)) {
                            this.authPin = pi;
                            Logger.logInfo("AuthPIN " + pi);
                        } else if (Arrays.equals(decryptAuthId, authId)) {
                            this.decryptPin = pi;
                            Logger.logInfo("DecryptPIN " + pi);
                        } else {
                            Logger.logInfo("Possible PUK " + pi + ", pinID=" + HexUtil.toHex(authId));
                            pukhas.put(new ByteArray(authId), pi);
                        }
                    }
                }
                // Linking runs only after all auth objects are read, so a PUK listed after its PIN
                // is still found.
                linkPuk(this.signPin, pukhas);
                linkPuk(this.authPin, pukhas);
                linkPuk(this.decryptPin, pukhas);
            } catch (Exception e5) {
                Logger.logException(e5);
                Logger.logInfo("pkcs15 AODF: " + e5);
                throw new SecSignerException(e5.toString());
            }
            try {
                // CDF paths are read in ODF order and all entries handled alike, so a later
                // certificate matching a role replaces an earlier one.
                for (int[] cdfPath : (List<int[]>) cdfPathList) {
                    ByteArrayInputStream is5 = new ByteArrayInputStream(readFileData(selectFileFromList(cdfPath, this.cla, this.ins, this.secureMode), 0, true));
                    while (is5.available() > 0 && !isEndOfData(is5)) {
                        Sequence cprop = (Sequence) DerParser.readDerObject(is5);
                        String certName = ((Sequence) cprop.getElement(0)).getElement(0).toString();
                        Logger.logInfo("Pkcs#15 cert: " + certName);
                        this.certNames.add(certName);
                        Sequence certAttr = (Sequence) cprop.getElement(1);
                        // The certificate ID is compared with the key IDs; an optional second
                        // class attribute that is a true BOOLEAN sends the certificate to
                        // caCertificates even when its ID matches a key.
                        byte[] certId = ((OctetString) certAttr.getElement(0)).getContent();
                        DERTaggedObject certTag = (DERTaggedObject) cprop.getElement(2);
                        // Same placement rule as in the AODF: element 2, or element 3 when element
                        // 2 is not tagged [1].
                        if (certTag.getTagNumber() != 1) {
                            certTag = (DERTaggedObject) cprop.getElement(3);
                        }
                        boolean trustedFlag = false;
                        if (certAttr.size() > 1) {
                            Asn1Object element3 = certAttr.getElement(1);
                            if ((element3 instanceof AsnBoolean) && ((AsnBoolean) element3).getValue()) {
                                trustedFlag = true;
                            }
                        }
                        Sequence commonObjectAttributes = (Sequence) certTag.asExplicit();
                        // The certificate path is the first element of the type attributes.
                        FilePath certPath = new FilePath((Sequence) commonObjectAttributes.getElement(0));
                        this.certificatesByName.put(certName, certPath);
                        if (trustedFlag) {
                            this.caCertificates.add(certPath);
                            Logger.logInfo("CA certificate: " + certName);
                        } else if (Arrays.equals(signKeyIdentifier, certId)) {
                            this.signCertificate = certPath;
                            Logger.logInfo("SigCert: " + certName);
                        } else if (Arrays.equals(authKeyIdentifier, certId)) {
                            this.authCertificate = certPath;
                            Logger.logInfo("AuthCert: " + certName);
                        } else if (Arrays.equals(decryptKeyIdentifier, certId)) {
                            this.decryptCertificate = certPath;
                            Logger.logInfo("DecrCert: " + certName);
                        } else {
                            this.caCertificates.add(certPath);
                            Logger.logInfo("OthrCert: " + certName);
                        }
                    }
                }
            } catch (Exception e6) {
                Logger.logException(e6);
                Logger.logInfo("pkcs15 CDF: " + e6);
                throw new SecSignerException(e6.toString());
            }
            // Token info is read only after every directory pass succeeded.
            readTokenInfo();
        }
    }

    /**
     * Parses token info as a SEQUENCE and skips element 0; element 1 becomes the serial when it is
     * an OCTET STRING, a following TeletexString is skipped, and the next element, when
     * context-tagged, is read implicitly with tag 12 as the label. Any parse or cast failure
     * aborts with the EFTokenInfo message.
     */
    private final void readTokenInfo() throws CardStatusException, SecSignerException {
        byte[] tr = readFileBytes(20530);
        try {
            Sequence toki = (Sequence) DerParser.parseDer(tr);
            int i = 1;
            Asn1Object serialEnc = toki.getElement(i);
            if (serialEnc instanceof OctetString) {
                this.tokenSerial = ((OctetString) serialEnc).getValue();
                i++;
            }
            if (toki.getElement(i) instanceof TeletexString) {
                i++;
            }
            Asn1Object labelEnc = toki.getElement(i);
            if (labelEnc instanceof DERTaggedObject) {
                this.tokenLabel = ((TeletexString) ((DERTaggedObject) labelEnc).asImplicit(12)).toString();
            }
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException(getMessageWithArg(13000053, "EFTokenInfo") + e);
        }
    }

    /**
     * The default role tests each read one usage bit: bit 9 or onlyKey for signature, bit 2 for
     * authentication, bit 1 for decryption; the label is unused here and passed on for subclasses.
     */
    protected boolean isSigningKey(AsnOctetStringWithTag keyUsage, String prKeyLabel, boolean onlyKey) {
        return onlyKey || keyUsage.getBit(9);
    }

    protected boolean isAuthKey(AsnOctetStringWithTag keyUsage, String prKeyLabel, boolean onlyKey) {
        return keyUsage.getBit(2);
    }

    protected boolean isDecryptKey(AsnOctetStringWithTag keyUsage, String prKeyLabel, boolean onlyKey) {
        return keyUsage.getBit(1);
    }

    /**
     * Same secure-mode retry as the ODF read in readPkcs15; the content comes from readFileData
     * with file type 0.
     */
    protected byte[] readFileBytes(int fileId) throws CardStatusException, SecSignerException {
        byte[] data = null;
        try {
            data = sendCommand(fileId, this.cla, this.ins, this.secureMode);
        } catch (CardStatusException e) {
            if (e.getStatusWord() == 25768) {
                this.secureMode = true;
                data = sendCommand(fileId, this.cla, this.ins, this.secureMode);
            }
        }
        return readFileData(data, 0, true);
    }

    protected byte[] getTokenSerial() {
        return this.tokenSerial;
    }

    protected String getTokenLabel() {
        return this.tokenLabel;
    }

    /**
     * Peeks one byte without consuming it, since mark and reset restore the position; a stream
     * starting with 0x30 continues, while end of stream or a next byte of 0x00 or 0xFF stops.
     */
    private static boolean isEndOfData(ByteArrayInputStream is) {
        is.mark(1);
        int b = is.read();
        is.reset();
        return b < 0 || b == 255 || b == 0;
    }

    /**
     * Only the first three elements are searched: a sequence of label, flags and OCTET STRING
     * returns the OCTET STRING contents, while one whose first OCTET STRING sits at index 3
     * returns null.
     */
    private static byte[] extractKeyId(Sequence keyInfo) throws IOException {
        int limit = keyInfo.size();
        if (limit > 3) {
            limit = 3;
        }
        for (int i = 0; i < limit; i++) {
            Asn1Object obj = keyInfo.getElement(i);
            if (obj instanceof OctetString) {
                return obj.getContent();
            }
        }
        return null;
    }

    /**
     * The pin's id, the authId from its common attributes, is looked up among the unassigned auth
     * objects; a hit becomes the pin's PUK, while a missing id or a miss is only logged.
     */
    private final void linkPuk(PinInfo pin, Hashtable<ByteArray, PinInfo> map) {
        if (null == pin) {
            return;
        }
        byte[] pukAuthId = pin.getId();
        if (null == pukAuthId) {
            Logger.logInfo("No PUK for " + pin);
            return;
        }
        PinInfo puk = map.get(new ByteArray(pukAuthId));
        if (null != puk) {
            pin.setPuk(puk);
            Logger.logInfo(puk.getLabel() + " is PUK for " + pin.getLabel());
        } else {
            Logger.logWarning("PUK not found for " + pin + ", pukAuthId=" + HexUtil.toHex(pukAuthId));
        }
    }

    protected byte[] signWithKey(byte[] input, byte[] digestAlgorithmIdentifier, boolean preHashed, FilePath keyPath, int keyFileId, boolean useDirectRead) throws CardStatusException, SecSignerException {
        // The data sent is the input itself when preHashed, else digestAlgorithmIdentifier; the
        // digest length passed on comes from verifyHashLength of both.
        return sendCommandData(preHashed ? input : digestAlgorithmIdentifier, verifyHashLength(input, digestAlgorithmIdentifier), preHashed, keyPath, keyFileId, useDirectRead);
    }

    /**
     * Rejects data over 249 bytes and sets the security environment with operation 182 before
     * building the command: four header bytes, the length as one byte or, with extended length, a
     * zero and two length bytes, the data, then one or two zero Le bytes when needsLeTrailer.
     * Example: 51 bytes in short form with trailer give 4 + 1 + 51 + 1 = 57 bytes.
     */
    protected byte[] sendCommandData(byte[] digestAlgorithmIdentifier, int digestLength, boolean preHashed, FilePath keyPath, int keyFileId, boolean useDirectRead) throws CardStatusException, SecSignerException {
        int len = digestAlgorithmIdentifier.length;
        if (len > 249) {
            throw new SecSignerException(getMessageWithArg(13000019, "" + digestAlgorithmIdentifier.length) + getMessageWithArg(13000020, "249"));
        }
        manageSecurityEnvironment(182, digestLength, preHashed, keyPath, keyFileId);
        ByteArrayOutputStream sout = new ByteArrayOutputStream();
        sout.write(0);
        sout.write(42);
        sout.write(158);
        sout.write(154);
        if (isExtendedLength()) {
            sout.write(0);
            sout.write((len >> 8) & 255);
            sout.write(len & 255);
        } else {
            sout.write(len);
        }
        sout.write(digestAlgorithmIdentifier, 0, len);
        if (needsLeTrailer()) {
            if (isExtendedLength()) {
                sout.write(0);
                sout.write(0);
            } else {
                sout.write(0);
            }
        }
        byte[] response = encrypt(sout.toByteArray());
        // Status 90 00 returns the response without its two status bytes; a first status byte of
        // 0x61 (97) fetches the number of bytes named by the second through readRecord, so 61 80
        // reads 128; anything else throws with both bytes.
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            byte[] signc = new byte[(response.length - 2)];
            System.arraycopy(response, 0, signc, 0, response.length - 2);
            return signc;
        } else if (response[response.length - 2] == 97) {
            return readRecord(response[response.length - 1] & 255);
        } else {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000022));
        }
    }

    /**
     * Limits data to 120 bytes and always writes a one-byte length; manageSecurityEnvironment gets
     * operation 164 and no digest length. Example: a 36-byte challenge with trailer gives 5 + 36 +
     * 1 = 42 bytes with length byte 36.
     */
    protected byte[] sendCommandWithPath(byte[] digestAlgorithmIdentifier, FilePath keyPath, int keyFileId) throws CardStatusException, SecSignerException {
        int len = digestAlgorithmIdentifier.length;
        if (len > 120) {
            throw new SecSignerException(getMessageWithArg(13000019, "" + len));
        }
        manageSecurityEnvironment(164, -1, false, keyPath, keyFileId);
        byte[] command = new byte[((needsLeTrailer() ? 1 : 0) + 5 + len)];
        command[0] = 0;
        command[1] = -120;
        command[2] = this.p2Value;
        command[3] = 0;
        command[4] = (byte) len;
        System.arraycopy(digestAlgorithmIdentifier, 0, command, 5, len);
        if (needsLeTrailer()) {
            command[5 + len] = 0;
        }
        byte[] response = encrypt(command);
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            byte[] signc = new byte[(response.length - 2)];
            System.arraycopy(response, 0, signc, 0, response.length - 2);
            return signc;
        } else if (response[response.length - 2] == 97) {
            return readRecord(response[response.length - 1] & 255);
        } else {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessageWithArg(13000021, "" + digestAlgorithmIdentifier.length));
        }
    }

    /**
     * The security environment is set with operation 184 before the command is built; the length
     * counts the cryptogram plus the indicator byte, so 255 bytes of cryptogram still fit the
     * short form and 256 need the extended one.
     */
    protected byte[] sendInternalAuth(byte[] digestAlgorithmIdentifier, FilePath keyPath, int keyFileIndex) throws CardStatusException, SecSignerException {
        manageSecurityEnvironment(184, -1, false, keyPath, keyFileIndex);
        int authLength = digestAlgorithmIdentifier.length;
        // data field: padding indicator byte followed by the cryptogram
        int dataLength = authLength + 1;
        // The header length counts every non-cryptogram byte: 4 header bytes, 1 or 3 length bytes,
        // the indicator byte and 0, 1 or 2 Le bytes. Example: a 256-byte cryptogram gives
        // dataLength 257, the extended form and, with trailer, a 266-byte command whose bytes 4 to
        // 6 are 0, 1 and 1.
        int headerLength;
        if (needsLeTrailer()) {
            if (dataLength < 256) {
                headerLength = 7;
            } else {
                headerLength = 10;
            }
        } else if (dataLength < 256) {
            headerLength = 6;
        } else {
            headerLength = 8;
        }
        byte[] authenticate = new byte[(headerLength + authLength)];
        authenticate[0] = 0;
        authenticate[1] = 42;
        authenticate[2] = -128;
        authenticate[3] = -122;
        int index;
        if (dataLength < 256) {
            authenticate[4] = (byte) dataLength;
            index = 5;
        } else {
            authenticate[4] = 0;
            authenticate[5] = (byte) (dataLength >> 8);
            authenticate[6] = (byte) (dataLength & 255);
            index = 7;
        }
        authenticate[index] = 0;
        System.arraycopy(digestAlgorithmIdentifier, 0, authenticate, index + 1, authLength);
        if (needsLeTrailer()) {
            authenticate[index + 1 + authLength] = 0;
            if (dataLength >= 256) {
                authenticate[index + 2 + authLength] = 0;
            }
        }
        byte[] response = encrypt(authenticate);
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            byte[] signc = new byte[(response.length - 2)];
            System.arraycopy(response, 0, signc, 0, response.length - 2);
            return signc;
        } else if (response[response.length - 2] == 97) {
            return readRecord(response[response.length - 1] & 255);
        } else {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000024));
        }
    }

    /**
     * Called first by each of the three send methods with its operation code (182, 164 or 184),
     * the digest length or -1, the prehash flag, and the chosen key's path and reference.
     */
    protected abstract void manageSecurityEnvironment(int operation, int digestLength, boolean preHashed, FilePath keyPath, int keyFileId) throws CardStatusException, SecSignerException;

    protected void sendSecret(PinInfo pin, byte[] secret) throws CardStatusException, SecSignerException {
        // All encoding settings come from the PIN description; the padded block length is its
        // stored length.
        sendPinBlock(pin.getP2(), pin.isPadded(), pin.getStoredLength(), pin.getPadByte(), pin.getMinLength(), pin.getMaxLength(), pin.isFormat2(), secret);
    }

    protected void sendPinBlock(byte p2, boolean isPadded, int storedLengthOrPinLength, byte padbyte, int minLength, int maxLength, boolean isFormat2, byte[] pinData) throws CardStatusException, SecSignerException {
        // Lengths are checked on the raw PIN before any format-2 prefix, so min and max count PIN
        // bytes only.
        if (pinData.length < minLength) {
            throw new SecSignerException(1034, getMessage(13000015) + ": " + minLength);
        }
        if (pinData.length > maxLength) {
            throw new SecSignerException(1035, getMessage(13000016) + ": " + maxLength);
        }
        if (isFormat2) {
            pinData = buildLengthPrefix(pinData);
        }
        int pinLength = pinData.length;
        byte[] paddedPin;
        // Padding copies the PIN into a block of stored length and fills the rest with the pad
        // byte: a 4-byte PIN with stored length 8 and pad 0xFF gives four PIN bytes, four 0xFF and
        // a 13-byte command with length byte 8.
        if (isPadded) {
            int pinLength2 = storedLengthOrPinLength;
            paddedPin = new byte[pinLength2];
            System.arraycopy(pinData, 0, paddedPin, 0, pinLength);
            if (pinLength < pinLength2) {
                for (int i = pinLength; i < pinLength2; i++) {
                    paddedPin[i] = padbyte;
                }
            }
        } else {
            paddedPin = pinData;
        }
        int pin2Length = paddedPin.length;
        byte[] command = new byte[(5 + pin2Length)];
        command[0] = 0;
        command[1] = 32;
        command[2] = 0;
        command[3] = p2;
        command[4] = (byte) pin2Length;
        System.arraycopy(paddedPin, 0, command, 5, pin2Length);
        byte[] response = encrypt(command);
        int sw1 = response[response.length - 2] & 255;
        int sw2 = response[response.length - 1] & 255;
        if (sw1 == 144 && sw2 == 0) {
            return;
        }
        // Any first status byte 0x63 is read as tries left from the low nibble of the second, so
        // 63 C1 gives 1 with code 603; 69 83 gives 603 with another message, and any other status
        // throws a CardStatusException.
        if (99 == sw1) {
            int counter = sw2 & 15;
            throw new SecSignerException(603, getMessageWithArg(13000017, "" + counter), counter);
        } else if (sw1 == 105 && sw2 == 131) {
            throw new SecSignerException(603, getMessage(12000006));
        } else {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000012));
        }
    }

    /**
     * The command carries no PIN bytes: it is a template handed with the dialog to
     * readBinaryOffset, together with offset 6, block format 2 for format-2 PINs or 1, and the max
     * length. A padded PIN's template body is stored-length pad bytes, starting with 32 for format
     * 2; an unpadded PIN sends only the four header bytes.
     */
    protected void sendSecureSecret(PinInfo pin, SecretDialog secret) throws CardStatusException, SecSignerException {
        byte[] command;
        if (pin.isPadded()) {
            int len = pin.getStoredLength();
            command = new byte[(5 + len)];
            command[4] = (byte) len;
            for (int i = 5; i < 5 + len; i++) {
                command[i] = pin.getPadByte();
            }
            if (pin.isFormat2()) {
                command[5] = 32;
            }
        } else {
            command = new byte[4];
        }
        command[0] = 0;
        command[1] = 32;
        command[2] = 0;
        command[3] = pin.getP2();
        byte pinsb = 1;
        if (pin.isFormat2()) {
            pinsb = 2;
        }
        byte[] response = readBinaryOffset(command, 6, pinsb, 0, pin.getMaxLength(), secret);
        int sw1 = response[response.length - 2] & 255;
        int sw2 = response[response.length - 1] & 255;
        if (sw1 == 144 && sw2 == 0) {
            return;
        }
        // Unlike sendPinBlock, a 0x63 status with no tries left gives its own message instead of a
        // count of 0.
        if (99 == sw1) {
            int counter = sw2 & 15;
            if (counter > 0) {
                throw new SecSignerException(603, getMessageWithArg(13000017, "" + counter), counter);
            }
            throw new SecSignerException(603, getMessage(12000001));
        } else if (sw1 == 105 && sw2 == 131) {
            throw new SecSignerException(603, getMessage(12000006));
        } else {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000012));
        }
    }

    /**
     * Padded PINs use the stored length for both blocks; unpadded blocks keep their own lengths.
     * Example: stored length 8, old PIN 4 bytes and new PIN 6 bytes give a 21-byte command with
     * length byte 16, the old PIN at bytes 5 to 8, pad at 9 to 12, the new PIN at 13 to 18 and pad
     * at 19 and 20.
     */
    protected void sendChangePin(PinInfo pin, byte[] actual, byte[] newPin) throws CardStatusException, SecSignerException {
        if (pin.isFormat2()) {
            actual = buildLengthPrefix(actual);
            newPin = buildLengthPrefix(newPin);
        }
        int lena = actual.length;
        int lenn = newPin.length;
        if (pin.isPadded()) {
            lenn = pin.getStoredLength();
            lena = lenn;
        }
        byte[] command = new byte[(5 + lena + lenn)];
        command[0] = 0;
        command[1] = 36;
        command[2] = 0;
        command[3] = pin.getP2();
        command[4] = (byte) (lena + lenn);
        int offset = 5;
        if (pin.isPadded()) {
            for (int i = offset; i < lena + lenn + offset; i++) {
                command[i] = pin.getPadByte();
            }
        }
        int offset2 = 0;
        while (offset2 < actual.length) {
            command[offset] = actual[offset2];
            offset2++;
            offset++;
        }
        int offset3 = 5 + lena;
        int i2 = 0;
        while (i2 < newPin.length) {
            command[offset3] = newPin[i2];
            i2++;
            offset3++;
        }
        byte[] response = encrypt(command);
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            return;
        }
        // Only 63Cx counts as a retry report here: the high nibble of the second byte must be C,
        // the signed byte -64 after masking with 240.
        if (99 == response[response.length - 2] && -64 == ((byte) (response[response.length - 1] & 240))) {
            int counter = response[response.length - 1] & 15;
            throw new SecSignerException(603, getMessageWithArg(13000017, "" + counter), counter);
        }
        throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000018));
    }

    /**
     * getKeyLength returns the signature PIN's min length and getHashLength its max length;
     * changePin checks new PINs against both.
     */
    @Override
    public int getKeyLength() {
        return this.signPin.getMinLength();
    }

    @Override
    public int getHashLength() {
        return this.signPin.getMaxLength();
    }

    /**
     * getProgress and getRetries return the authentication PIN's min and max length, or the
     * signature PIN's when there is no authentication PIN.
     */
    @Override
    public int getProgress() {
        return (this.authPin == null ? this.signPin : this.authPin).getMinLength();
    }

    @Override
    public int getRetries() {
        return (this.authPin == null ? this.signPin : this.authPin).getMaxLength();
    }

    /**
     * PUK length bounds of the signature PIN, -1 when it has no linked PUK.
     */
    public int getPukMinLength() {
        PinInfo puk = this.signPin.getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMinLength();
    }

    public int getPukMaxLength() {
        PinInfo puk = this.signPin.getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMaxLength();
    }

    /**
     * Same for the PUK of the authentication PIN, falling back to the signature PIN.
     */
    public int getAuthPukMinLength() {
        PinInfo puk = (this.authPin == null ? this.signPin : this.authPin).getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMinLength();
    }

    public int getAuthPukMaxLength() {
        PinInfo puk = (this.authPin == null ? this.signPin : this.authPin).getPuk();
        if (null == puk) {
            return -1;
        }
        return puk.getMaxLength();
    }

    /**
     * Starts the dialog-based two-block sequence of sendVerifyPin for the signature PIN with
     * newPinLenth as the first block's length; a negative value uses the stored length.
     */
    public void verifySignPin(int newPinLenth) throws CardStatusException, SecSignerException {
        writeSignKey();
        sendVerifyPin(this.signPin, newPinLenth);
    }

    /**
     * Same sequence as verifySignPin with -1, so both blocks take the stored length.
     */
    @Override
    public void initialize() throws CardStatusException, SecSignerException {
        writeSignKey();
        sendVerifyPin(this.signPin, -1);
    }

    /**
     * Builds a template with instruction byte 36; for a padded PIN the body holds a block of
     * currentPinLength bytes and one of storedLength bytes, both pad-filled and, for format 2,
     * each starting with 32. Example: stored length 8 and pinLength -1 give a 21-byte template,
     * length byte 16 and blockOffset 14, which writeDataOffset gets together with the max length.
     */
    private final void sendVerifyPin(PinInfo pin, int pinLength) throws CardStatusException, SecSignerException {
        int blockOffset = 0;
        byte[] command;
        if (pin.isPadded()) {
            int storedPinLength = pin.getStoredLength();
            int currentPinLength = pinLength >= 0 ? pinLength : storedPinLength;
            command = new byte[(5 + currentPinLength + storedPinLength)];
            command[4] = (byte) (currentPinLength + storedPinLength);
            for (int i = 5; i < 5 + currentPinLength + storedPinLength; i++) {
                command[i] = pin.getPadByte();
            }
            if (pin.isFormat2()) {
                command[5] = 32;
                command[5 + currentPinLength] = 32;
            }
            blockOffset = 6 + currentPinLength;
        } else {
            command = new byte[4];
        }
        command[0] = 0;
        command[1] = 36;
        command[2] = 0;
        command[3] = pin.getP2();
        byte[] response = writeDataOffset(command, 6, blockOffset, null, pin.isFormat2() ? (byte) 2 : (byte) 1, 0, pin.getMaxLength());
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            return;
        }
        if (99 == response[response.length - 2] && -64 == ((byte) (response[response.length - 1] & 240))) {
            int counter = response[response.length - 1] & 15;
            throw new SecSignerException(603, getMessageWithArg(13000017, "" + counter), counter);
        }
        throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000012));
    }

    @Override
    public void unblockSignPin(byte[] puk, byte[] newPin) throws CardStatusException, SecSignerException {
        writeSignKey();
        PinInfo signPin = this.signPin;
        sendUnblockPin(signPin, signPin.getPuk(), puk, newPin);
    }

    /**
     * Checks the PUK against its own min and max and any new PIN against the PIN's, each before
     * the format-2 prefix; each block is then padded separately to its own stored length. The body
     * is the PUK block followed by the PIN block. Example: an unpadded 8-byte PUK and a 6-byte PIN
     * padded to 8 give length byte 16 and a 21-byte command.
     */
    private final void sendUnblockPin(PinInfo pin, PinInfo puk, byte[] pukValue, byte[] newPin) throws CardStatusException, SecSignerException {
        if (null == puk) {
            throw new SecSignerException(getMessage(13000055));
        }
        int pukLength = pukValue.length;
        if (pukLength < puk.getMinLength()) {
            throw new SecSignerException(1034, getMessage(13000015) + ": " + puk.getMinLength());
        }
        if (pukLength > puk.getMaxLength()) {
            throw new SecSignerException(1035, getMessage(13000016) + ": " + puk.getMaxLength());
        }
        if (puk.isFormat2()) {
            pukValue = buildLengthPrefix(pukValue);
            pukLength = pukValue.length;
        }
        byte[] pukBlock;
        if (puk.isPadded()) {
            int storedLength = puk.getStoredLength();
            pukBlock = new byte[storedLength];
            System.arraycopy(pukValue, 0, pukBlock, 0, pukLength);
            if (pukLength < storedLength) {
                byte padByte = puk.getPadByte();
                for (int i = pukLength; i < storedLength; i++) {
                    pukBlock[i] = padByte;
                }
            }
        } else {
            pukBlock = pukValue;
        }
        int pukBlockLength = pukBlock.length;
        byte[] pinBlock;
        int pinBlockLength;
        // A null or empty newPin sends only the PUK block, and P1 then becomes 1 instead of 0.
        if (null != newPin && newPin.length > 0) {
            int newPinLength = newPin.length;
            if (newPinLength < pin.getMinLength()) {
                throw new SecSignerException(1034, getMessage(13000015) + ": " + pin.getMinLength());
            }
            if (newPinLength > pin.getMaxLength()) {
                throw new SecSignerException(1035, getMessage(13000016) + ": " + pin.getMaxLength());
            }
            if (pin.isFormat2()) {
                newPin = buildLengthPrefix(newPin);
                newPinLength = newPin.length;
            }
            if (pin.isPadded()) {
                int storedLength = pin.getStoredLength();
                pinBlock = new byte[storedLength];
                System.arraycopy(newPin, 0, pinBlock, 0, newPinLength);
                if (newPinLength < storedLength) {
                    byte padByte = pin.getPadByte();
                    for (int i = newPinLength; i < storedLength; i++) {
                        pinBlock[i] = padByte;
                    }
                }
            } else {
                pinBlock = newPin;
            }
            pinBlockLength = pinBlock.length;
        } else {
            pinBlockLength = 0;
            pinBlock = null;
        }
        byte[] command = new byte[(5 + pukBlockLength + pinBlockLength)];
        command[0] = 0;
        command[1] = 44;
        command[2] = (byte) (pinBlock == null ? 1 : 0);
        command[3] = pin.getP2();
        command[4] = (byte) (pukBlockLength + pinBlockLength);
        System.arraycopy(pukBlock, 0, command, 5, pukBlockLength);
        if (null != pinBlock) {
            System.arraycopy(pinBlock, 0, command, 5 + pukBlockLength, pinBlockLength);
        }
        byte[] response = encrypt(command);
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            return;
        }
        if (99 == response[response.length - 2] && -64 == ((byte) (response[response.length - 1] & 240))) {
            int counter = response[response.length - 1] & 15;
            throw new SecSignerException(603, getMessageWithArg(13000056, "" + counter), counter);
        }
        throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000057));
    }

    @Override
    public void resetPin() throws CardStatusException, SecSignerException {
        PinInfo signPin = this.signPin;
        sendResetPin(signPin, signPin.getPuk(), !isSignPinUnblockWithNewPin());
    }

    /**
     * Both PINs must share the format-2 setting because one block format, the PUK's, is passed for
     * the whole entry. Whether a body is built depends only on newPin.isPadded: the PUK block
     * comes first, the new PIN block second, and offset 6 plus the PUK's stored length marks the
     * second block. Example: both stored lengths 8 give a 21-byte template, length byte 16 and
     * offset 14.
     */
    public void sendResetPin(PinInfo newPin, PinInfo puk, boolean quit) throws CardStatusException, SecSignerException {
        if (null == puk) {
            throw new SecSignerException(getMessage(13000055));
        }
        if (newPin.isFormat2() != puk.isFormat2()) {
            throw new SecSignerException("Secure PIN entry for PIN unblocking not possible since the Format 2 PIN block setting is different for PUK and PIN.");
        }
        int offset = 0;
        byte[] command;
        if (newPin.isPadded()) {
            int newLength = newPin.getStoredLength();
            int pukLength = puk.getStoredLength();
            command = new byte[(5 + newLength + pukLength)];
            command[4] = (byte) (newLength + pukLength);
            for (int i = 5; i < 5 + pukLength; i++) {
                command[i] = puk.getPadByte();
            }
            for (int i2 = 5 + pukLength; i2 < 5 + newLength + pukLength; i2++) {
                command[i2] = newPin.getPadByte();
            }
            if (puk.isFormat2()) {
                command[5] = 32;
            }
            if (newPin.isFormat2()) {
                command[5 + pukLength] = 32;
            }
            offset = 6 + pukLength;
        } else {
            command = new byte[4];
        }
        command[0] = 0;
        command[1] = 44;
        command[2] = (byte) (quit ? 1 : 0);
        command[3] = newPin.getP2();
        byte[] response = writeDataOffset(command, 6, offset, null, puk.isFormat2() ? (byte) 2 : (byte) 1, 0, newPin.getMaxLength());
        if (response[response.length - 2] == -112 && response[response.length - 1] == 0) {
            return;
        }
        if (99 == response[response.length - 2] && -64 == ((byte) (response[response.length - 1] & 240))) {
            int counter = response[response.length - 1] & 15;
            throw new SecSignerException(603, getMessageWithArg(13000056, "" + counter), counter);
        }
        throw new CardStatusException(response[response.length - 2], response[response.length - 1], getMessage(13000012));
    }

    @Override
    public boolean supportsPinChange() {
        // True only when a signature PIN exists and has a linked PUK.
        return this.signPin != null && null != this.signPin.getPuk();
    }

    /**
     * Static and called by qualified name from PinInfo.getP2, so a subclass cannot replace it
     * there; with false, local PINs always get bit 0x80.
     */
    protected static boolean isPinFormatUnsupported() {
        return false;
    }

    /**
     * Each id but the last is sent with 1, or 0 for id 16128, as second argument and 12 as third;
     * the last id gets the caller's class and instruction bytes and, if that throws anything, is
     * sent again with 1 and 12. Example: ids 0x1234 and 0x5678 send 0x1234 with 1 and 12, then
     * 0x5678 with the caller's bytes, returning that response.
     */
    private final byte[] selectFileFromList(int[] paths, byte claValue, byte insValue, boolean secureMode2) throws CardStatusException, SecSignerException {
        for (int i = 0; i < paths.length - 1; i++) {
            int p1Byte = 1;
            if (paths[i] == 16128) {
                p1Byte = 0;
            }
            sendCommand(paths[i], (byte) p1Byte, (byte) 12, secureMode2);
        }
        try {
            return sendCommand(paths[paths.length - 1], claValue, insValue, secureMode2);
        } catch (Exception e) {
            return sendCommand(paths[paths.length - 1], (byte) 1, (byte) 12, secureMode2);
        }
    }

    /**
     * @return true when unblocking the signature PIN sets a new PIN as well
     */
    protected boolean isSignPinUnblockWithNewPin() {
        return true;
    }

    /**
     * @return true when unblocking the authentication PIN sets a new PIN as well
     */
    protected boolean isAuthPinUnblockWithNewPin() {
        return true;
    }

    /**
     * @return the number of wrong PIN entries after which the PKCS#15 cards block the PIN
     */
    @Override
    public int getPinMaxRetries() {
        return 3;
    }

    /**
     * Lets subclasses learn whether secure mode was switched on during the directory reads.
     */
    protected boolean isSecureModeActive() {
        return this.secureMode;
    }

    /**
     * Subclass choice whether commands end with zero Le bytes; all three send methods read it.
     */
    protected abstract boolean needsLeTrailer();

    /**
     * Subclass choice of a three-byte length field; only sendCommandData reads it, since
     * sendCommandWithPath always uses one byte and sendInternalAuth sizes the field from the data.
     */
    protected abstract boolean isExtendedLength();

    /**
     * Holds how one PIN from the AODF is encoded and addressed: lengths, reference, padding,
     * format and its linked PUK, which is itself a PinInfo. padded starts true, so an object
     * counts as padded until setPadded changes it.
     */
    class PinInfo {
        private int minLength;
        private int storedLength;
        private int maxLength;
        private byte p2Byte;
        private boolean local;
        private boolean padded = true;
        private byte padByte;
        private String label;
        private byte[] id;
        private PinInfo puk;
        private boolean format2;
        private FilePath path;

        public PinInfo(String newLabel) {
            this.label = newLabel;
        }

        public void setMinLength(int newMin) {
            this.minLength = newMin;
        }

        public int getMinLength() {
            return this.minLength;
        }

        public void setStoredLength(int newLen) {
            this.storedLength = newLen;
        }

        public int getStoredLength() {
            return this.storedLength;
        }

        public void setMaxLength(int newMax) {
            this.maxLength = newMax;
        }

        public int getMaxLength() {
            return this.maxLength;
        }

        public void setPadded(boolean pad) {
            this.padded = pad;
        }

        public boolean isPadded() {
            return this.padded;
        }

        public void setP2(byte newP2) {
            this.p2Byte = newP2;
        }

        /**
         * Local PINs get bit 0x80 set and non-local ones get it cleared, so a stored 0x01 gives
         * 0x81 when local, and a stored 0x81 gives 0x01 when not; the other seven bits pass
         * through.
         */
        public byte getP2() {
            byte b = this.p2Byte;
            if (this.local && !Pkcs15Token.isPinFormatUnsupported()) {
                b = (byte) (b | 128);
            }
            if (!this.local) {
                b = (byte) (b & Byte.MAX_VALUE);
            }
            return b;
        }

        public void setLocal(boolean newLocal) {
            this.local = newLocal;
        }

        public void setPadByte(byte newPad) {
            this.padByte = newPad;
        }

        public byte getPadByte() {
            return this.padByte;
        }

        public void setId(byte[] newId) {
            this.id = newId;
        }

        public byte[] getId() {
            return this.id;
        }

        public void setPuk(PinInfo newPuk) {
            this.puk = newPuk;
        }

        public PinInfo getPuk() {
            return this.puk;
        }

        public String getLabel() {
            return this.label;
        }

        public void setFormat2(boolean f2) {
            this.format2 = f2;
        }

        public boolean isFormat2() {
            return this.format2;
        }

        public void setPath(FilePath newPath) {
            this.path = newPath;
        }

        public FilePath getPath() {
            return this.path;
        }

        @Override
        public String toString() {
            // Shows P2 as stored, before getP2 adjusts the high bit.
            String retval = this.label + ": local=" + this.local + ", minLen=" + this.minLength + ", maxLen=" + this.maxLength + ", format2=" + this.format2 + ", P2=" + Integer.toHexString(this.p2Byte & 255);
            if (this.padded) {
                retval = retval + ", pad=" + Integer.toHexString(this.padByte);
            }
            if (null != this.path) {
                retval = retval + ", path=" + this.path;
            }
            return retval;
        }
    }

    /**
     * Decodes a path SEQUENCE: an OCTET STRING of big-endian two-byte file ids, then an optional
     * integer file type and an optional [2]-tagged integer index; fileType defaults to 0 and index
     * to -1.
     */
    protected class FilePath {
        private int[] pathIds;
        private int fileType;
        private int index = -1;

        public FilePath(Sequence fp) throws ParseException, IOException {
            byte[] pathEnc = ((OctetString) fp.getElement(0)).getContent();
            // An odd trailing byte is dropped: bytes 12 34 56 78 give ids 0x1234 and 0x5678, and
            // five bytes also give just those two ids.
            int count = pathEnc.length / 2;
            this.pathIds = new int[count];
            for (int i = 0; i < count; i++) {
                this.pathIds[i] = ((pathEnc[2 * i] & 255) << 8) | (pathEnc[2 * i + 1] & 255);
            }
            if (fp.size() > 1) {
                Asn1Object el2 = fp.getElement(1);
                if (el2 instanceof AsnInteger) {
                    this.fileType = ((AsnInteger) el2).toBigInteger().intValue();
                    if (fp.size() > 2) {
                        el2 = fp.getElement(2);
                    }
                }
                // Without an integer file type, element 1 itself is tested for the tag; with one,
                // element 2 is tested when present.
                if (el2 instanceof DERTaggedObject) {
                    this.index = ((AsnInteger) ((DERTaggedObject) el2).asImplicit(2)).toBigInteger().intValue();
                }
            }
        }

        public int[] getPathIds() {
            return this.pathIds;
        }

        public int getFileType() {
            return this.fileType;
        }

        @Override
        public String toString() {
            // Lists the ids in hex, each followed by a space, so a trailing space is always
            // present when there is at least one id.
            StringBuilder retval = new StringBuilder();
            if (null != this.pathIds) {
                for (int i : this.pathIds) {
                    retval.append(Integer.toHexString(i) + " ");
                }
            }
            return retval.toString();
        }
    }
}
