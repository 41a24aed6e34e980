package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Provides support for the German electronic identity card (nPA).
 * A comfort card reader is required to create electronic signatures
 * using the ID card.
 */
public class NpaPaceCard extends
        Pkcs15Token implements CardChannel {

    /** Default PIN length. */
    protected static int pinLengthDefault = 5;

    /** 1 if the nPA applet is selected, 0 otherwise. */
    private int selectionState = 0;

    /** AID of the nPA application on the card. */
    private static final byte[] applicationAid = new byte[] {
        (byte) 0xa0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49,
        0x47, 0x4e,
    };
    
    /**
     * Initializes the nPA card.
     * PACE is performed if a signature has to be created.
     * 
     * @param   reader  Card terminal to communicate with the ID card
     * @param   sign    True if an electronic signature has to be created
     * @param   password    Password used for PACE
     * @param   notifier    Used to show messages to the user.
     * @throws  CardStatusException If the ID card returns an error status
     * @throws  SecSignerException If a non-specific error occurs
     */
    public NpaPaceCard(SmartCardConnection reader, boolean sign, String password,
            SigningNotifier notifier)
            throws CardStatusException, SecSignerException {
        // The two byte arguments are passed through unchanged to Pkcs15Token; readCardAccess sends
        // the same pair 0x02, 0x04.
        super(reader, (byte) 0x02, (byte) 0x04, false);

        PcscCard comfortReader = (PcscCard) getCardInfo();
        boolean paceWithSecureEntry = comfortReader.isPaceGenericMapping();
        boolean paceIds = comfortReader.isPaceIntegratedMapping();
        boolean paceSign = comfortReader.isPaceChipAuth();
        
        Logger.logInfo("Reader supports PACE with secure PIN entry: " + paceWithSecureEntry);
        Logger.logInfo("Reader supports the eID function by itself: " + paceIds);
        Logger.logInfo("Reader supports the eSign function: " + paceSign);

        // PACE and the session reset run only when a signature is requested; otherwise the object
        // is built without contacting the card beyond the superclass constructor.
        if (sign) {
            // Only the eSign capability of the reader is checked here, while performPace chooses
            // its path by the generic-mapping flag, so the two flags can disagree.
            if (!paceSign) {
                throw new SecSignerException(
                        "A comfort card reader is required to create electronic "
                                + "signatures using the ID card.");
            }
            
            if (null != notifier) {
                notifier.showMessage(CertificateMessages.getMessage(10280112));
            }

            // The password is always treated as a CAN on this path, whatever the caller intended.
            CanPassword passwd = new CanPassword(password);
            CertificateRequestBuilder apduBuilder = new CertificateRequestBuilder();
            performPace(apduBuilder, passwd, null);
            
            if (null != notifier) {
                notifier.onDone();
            }

            // Selecting the application drops the secure messaging listener that performPace may
            // have just installed, and resetSession then forgets the applet selection; this order
            // leaves a fresh session before loadCardState.
            selectApplication();
            resetSession();
            readPkcs15();
        }
    }
    
    /** Performs the PACE authentication with the nPA card
     * using the specified key type and value.
     * 
     * @param   countCert   Builder for the certificate request
     *   used by some card readers.
     * @param   key Password for the authentication
     * @param   caDer   Passed to the comfort card reader, may be {@code null}.
     * @throws  SecSignerException 
     */
    public PaceResult performPace(CertificateRequestBuilder  countCert,
                             PasswordType key, byte[] caDer) throws SecSignerException {
        PcscCard comfortReader = (PcscCard) getCardInfo();
        boolean paceWithSecureEntry = comfortReader.isPaceGenericMapping();
        PaceResult answer;
        try {
            // With secure PIN entry the reader runs PACE itself and holds the secure channel, so
            // no SecureMessaging is installed on this object.
            if (paceWithSecureEntry) {
                /* PACE is done by the comfort reader, which provides
                 * a secure channel to the card
                 */
                answer = comfortReader.establishPace(countCert, key, caDer);
            } else {
                answer =  runPace(countCert, key);
            }
        } catch (Exception e) {
            // Every failure, including CardStatusException and parse errors, is logged and
            // rethrown as a SecSignerException carrying only the message text.
            Logger.logException(e);
            throw new SecSignerException("PACE failed: " + e.getMessage());
        }
        
        /* If we did use the secure entry function of the comfort reader
         * we do not create a tunnel because we can already communicate
         * securely with the nPa.
         */
        if (paceWithSecureEntry) {
            Logger.logTrace("No secure messaging started after PACE,"
                    + " since the tunnel provided by the comfort card reader"
                    + " will be used.");
        }
        else {
            // The encryption key is passed twice and the send sequence counter starts at zero; the
            // roles of the first two key arguments are defined by SecureMessaging.
            SecureMessaging sm = new SecureMessaging(false,
                    answer.getEncKey(), answer.getEncKey(), answer.getMacKey(),
                    null, BigInteger.ZERO);
            // From here on every command sent through encrypt is wrapped by this listener until
            // selectApplication clears it.
            setListener(sm);
        }
        return answer;
    }

    /**
     * Software PACE: read the parameters, set the authentication template, then run four GENERAL
     * AUTHENTICATE rounds (nonce, mapping, key agreement, mutual authentication). The steps depend
     * on each other and must keep this order.
     */
    private final PaceResult runPace(CertificateRequestBuilder  countCert,
            PasswordType pin) throws  SecSignerException {

        byte[] efCardAccess;
        CardAccessInfo cai;
        
        /* Process EF.CardAccess */
        {
            try {
                efCardAccess = readCardAccess();
                cai = new CardAccessInfo(efCardAccess);
            } catch (ParseException je) {
                Logger.logException(je);
                throw new SecSignerException("Could not read EF.CardAccess: " + je.getMessage());
            }
        }
       
        /* Formulate MSE: SET AT command */
        {
            try {
                // P1/P2 0xC1/0xA4 select the authentication template; the password's code is sent
                // as the explicitly referenced key, and the builder supplies the extra request
                // data some readers use.
                sendMseCommand(this,
                               0xC1,
                               0xA4,
                               ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2,
                               pin.getCode(),
                               null,
                               null,
                               -1,
                               countCert,
                               null
                              );
            }
            catch (CardStatusException bw) {
                throw new SecSignerException("Could not initialize PACE: " + bw.getMessage());
            }
        }

        /* Request encrypted nonce */
        GeneralAuthResponse genAuthResponse1;
        try {
            // The first step sends an empty dynamic authentication template and expects only the
            // encrypted nonce back.
            genAuthResponse1 = sendGeneralAuthenticate(this, false, new byte[0], 1);
        }
        catch (Exception e) {
            throw new SecSignerException("Could not get the encrypted nonce " 
                + "from the card during PACE: "
                + e.getMessage());
        }
        byte[] encryptedNonce = genAuthResponse1.getEncryptedNonce();

        
        /* Derive symmetric key from the password */
        CipherKey key = null;
        try {
            // The key is derived from the password's encoded form with counter 3, separated from
            // the session keys that use counters 1 and 2.
            key = deriveKeyFromPin(pin);
        } catch (SecSignerCheckException aj) {
            throw new SecSignerException("Could not derive a key from the password during PACE: "
                    + aj.getMessage());
        }
        
        /* Decrypt nonce with symmetric key */
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        AesOutputStream aos = new AesOutputStream(result, key, false, false);
        try {
            /* Zero IV */
            aos.write(new byte[key.getBlockSize()]);
            aos.write(encryptedNonce);
            aos.finish();
        }
        catch (Exception e1) {
            throw new SecSignerException("Could not decrypt the nonce " 
                + "from the card during PACE: "
                + e1.getMessage());
        }
        // The signum 1 makes the nonce non-negative even when its top bit is set; for example the
        // byte 0xFF is read as 255, not -1.
        BigInteger nonce = new BigInteger(1, result.toByteArray());

        /* Generate ephemeral map key pair */
        EcPrivateKey ephemeralKeyPairMappingKey = null;
        ephemeralKeyPairMappingKey = cai.getPaceParams().generateKeyPair(new SecureRandom());

        byte[] ephemeralMappingPublicKey;
        ephemeralMappingPublicKey = ephemeralKeyPairMappingKey.getPublicKey().getEncoded();
        
        // A single length byte is used, so this encoding holds only for keys up to 127 bytes; a
        // longer key would need the multi-byte BER length form.
        byte[] tlvEphemeralMappingPublicKeyTlv = new byte[ephemeralMappingPublicKey.length+2];
        tlvEphemeralMappingPublicKeyTlv[0] = (byte) 0x81;
        tlvEphemeralMappingPublicKeyTlv[1] = (byte) ephemeralMappingPublicKey.length;
        System.arraycopy(ephemeralMappingPublicKey, 0,
                         tlvEphemeralMappingPublicKeyTlv, 2, ephemeralMappingPublicKey.length);

        GeneralAuthResponse genAuthResponse2;
        try {
            genAuthResponse2 = sendGeneralAuthenticate(this, false, tlvEphemeralMappingPublicKeyTlv, 2);
        }
        catch (Exception e) {
            throw new SecSignerException("Could not send the ephemeral map key pair " 
                + "to the card during PACE: "
                + e.getMessage());
        }


        // Key agreement with the map keys
        EcParameters tpoint2;
        EcParameters dk;
        try {
            tpoint2 = new EcParameters(cai.getPaceParams(), genAuthResponse2.getEphemeralPublicKey());
            dk = cai.getPaceParams().multiplyPoint(ephemeralKeyPairMappingKey.getPrivateValue(), tpoint2);
        }
        catch (Exception e) {
            throw new SecSignerException("Could not perform key agreement with the map keys during PACE: "
                + e.getMessage());
        }
        
        
        // Map the generator with the nonce and generate the ephemeral key pair
        EcPrivateKey ephemeralPairKey;
        byte[] sKagreedKey;
        EcParameters secondnewgenerator;
        try {
            // Generic mapping: the new generator is the nonce times the base generator plus the
            // shared mapping point. It is stored in the key parameters so the next key pair is
            // created on the mapped curve.
            secondnewgenerator = cai.getPaceParams().getGenerator().multiply(nonce).add(dk);
            cai.getPaceKeyParams().setParameters(secondnewgenerator);
            ephemeralPairKey = cai.getPaceKeyParams().generateKeyPair(new SecureRandom());    
            sKagreedKey = ephemeralPairKey.getPublicKey().getEncoded();
        }
        catch (Exception e) {
            throw new SecSignerException("Could not perform key agreement during PACE: "
                + e.getMessage());
        }       
        // Tag 0x83 carries the ephemeral public key built on the mapped generator, and the same
        // single-byte length limit applies.
        byte[] tlvEphemeralPairKeyTlv = new byte[sKagreedKey.length+2];
        tlvEphemeralPairKeyTlv[0] = (byte) 0x83;
        tlvEphemeralPairKeyTlv[1] = (byte) sKagreedKey.length;
        System.arraycopy(sKagreedKey, 0,
                tlvEphemeralPairKeyTlv, 2, sKagreedKey.length);

        /* Send the ephemeral public key */
        GeneralAuthResponse genAuthResponse3;
        try {
            genAuthResponse3 = sendGeneralAuthenticate(this, false, tlvEphemeralPairKeyTlv, 4);
        }
        catch (Exception e) {
            throw new SecSignerException("Could not send the ephemeral key to the card during PACE: "
                + e.getMessage());
        }
               
        EcParameters cardEphemeral;
        try {
            cardEphemeral = new EcParameters(cai.getPaceKeyParams(),
                    genAuthResponse3.getAuthenticationToken());
        } catch (Exception e) {
            throw new SecSignerException("Could not parse the card's ephemeral key during PACE: "
                + e.getMessage());
        }
        byte[] kas;
        try {
            // kas is the shared secret from both ephemeral keys; both session keys below are
            // derived from it.
            kas = cai.getPaceKeyParams().deriveSecret(ephemeralPairKey.getPrivateValue(), cardEphemeral);
        } catch (Exception e) {
            throw new SecSignerException("Could not perform last key agreement during PACE: "
                + e.getMessage());
        }
        
            
        /* Derive the encryption and message authentication keys. */
        CipherKey encryptionKey;
        CipherKey macKey;
        try {
            // Counter 1 gives the encryption key and counter 2 the MAC key, with no nonce, so both
            // sides derive the same pair.
            encryptionKey = deriveEncryptionKey(kas, null);
            macKey = deriveMacKey(kas, null);
        }
        catch (Exception e) {
            throw new SecSignerException("Secure messaging key derivation failed during PACE: " + e);
        }
        
        /* Prepare the authentication token. */
        MacCalculator mac;
        byte[] authInput;
        byte[] chat;
        try {
            mac = new MacCalculator(macKey);
            authInput = cardEphemeral.encodeWithOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2),
                     false);
            chat = cardEphemeral.getEncoded();
        }
        catch (Exception e) {
            throw new SecSignerException("Could not prepare the auth token during PACE: " + e.getMessage());
        }
        // The authentication token is the MAC over the card's ephemeral key, truncated to 8 bytes.
        byte[] authToken = mac.computeMac(authInput, 8);
        

        /* General Authenticate: Mutual Authentication */

        byte[] tlvAuthToken = new byte[authToken.length+2];
        tlvAuthToken[0] = (byte) 0x85;
        tlvAuthToken[1] = (byte) authToken.length;
        System.arraycopy(authToken, 0,
                         tlvAuthToken, 2, authToken.length);
        GeneralAuthResponse genAuthResponse4;
        try {
            // The last round sets the secure messaging flag, which changes the CLA byte from 0x10
            // (command chaining) to 0x00 and ends the chain.
            genAuthResponse4 = sendGeneralAuthenticate(this, true,
                    tlvAuthToken, 0x38);
        }
        catch (Exception e) {
            throw new SecSignerException("Could not send the auth token to the card during PACE: "
                + e.getMessage());
        }
                
        /* Compare authentication token of the card. */
        byte[] card_auth_tok = genAuthResponse4.getEphemeralPublicKeyData();
        byte[] authRef = genAuthResponse4.getSignature();
        
        // These references are only logged, yet they are still returned in the PaceResult.
        if (null != authRef) {
            Logger.logTrace("Ignored auth ref from card " + new String(authRef));
        }
        byte[] prevAuthRef = genAuthResponse4.getEphemeralPublicKeyX();
        
        if (null != prevAuthRef) {
            Logger.logTrace("Ignored previous auth ref from card " + new String(prevAuthRef));
        }
         
        byte[] authInCard;
        try {
            authInCard = ephemeralPairKey.getPublicKey().encodeWithOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2),
                    false);
        }
        catch (Exception e) {
            throw new SecSignerException("Could not prepare the card's auth "
                    + "token comparison card during PACE: "
                    + e.getMessage());
        }
        // The card's token must equal our MAC over our own ephemeral public key. Any mismatch
        // aborts before secure messaging is set up.
        if (!Arrays.equals(  mac.computeMac(authInCard
                                     , 8)
                         , card_auth_tok)) {
            throw new SecSignerException("Received wrong PACE auth token from the card.");
        }

        return new PaceResult(chat, efCardAccess, encryptionKey, macKey, authRef, prevAuthRef);
    }
    
    /** Derives a symmetric key for encryption from a shared secret.
     * 
     * @param   kas     Shared secret
     * @param   nonce   Optional nonce. May be {@code null}, if not desired.
     * @return  Key derived from the secret
     * @throws  SecSignerCheckException if no valid key can be derived
     */
    public static CipherKey deriveEncryptionKey(byte[] kas, byte[] nonce)
            throws SecSignerCheckException {
        byte[] keyBytes = deriveKeyBytes(kas, nonce, 1);
        return new CipherKey(keyBytes);
    }
    
    /** Derives a symmetric key for message authentication from a shared secret.
     * 
     * @param   kas     Shared secret
     * @param   nonce   Optional nonce. May be {@code null}, if not desired.
     * @return  Key derived from the secret
     * @throws  SecSignerCheckException if no valid key can be derived
     */
    public static CipherKey deriveMacKey(byte[] kas, byte[] nonce)
            throws SecSignerCheckException {
        byte[] keyBytes = deriveKeyBytes(kas, nonce, 2);
        return new CipherKey(keyBytes);
    }
    
    /** Derives a symmetric key for decryption from a password.
     * 
     * @param   pin     Password
     * @return  Key derived from the password
     * @throws  SecSignerCheckException if no valid key can be derived
     */
    private static CipherKey deriveKeyFromPin(PasswordType pin)
            throws SecSignerCheckException {
        byte[] keyBytes = deriveKeyBytes(pin.getEncoded(), (byte[]) null, 3);
        return new CipherKey(keyBytes);
    }
    
    /* Derives 16-byte symmetric key from a shared secret.
     * 
     * @param   secret  Shared secret
     * @param   nonce   Optional nonce. May be {@code null}, if not desired.
     * @param   c   Counter value
     * @return  Key derived from the secret
     */
    private static byte[] deriveKeyBytes(byte[] secret, byte[] nonce, int c) {
        // The key input is the secret, then the optional nonce, then a 4-byte big-endian counter
        // whose first three bytes stay zero. Example: a 32-byte secret, no nonce and c=2 give 36
        // bytes ending in 00 00 00 02.
        int postfixLen = 4;
        
        // A null secret fails fast with a NullPointerException; a null nonce is allowed and adds
        // nothing.
        Objects.requireNonNull(secret, "The shared secret for key derivation is null.");

        int sl = secret.length;
        int nl = (null == nonce) ? 0 : nonce.length;
        
        byte[] kmi = new byte[sl + nl + postfixLen];
        System.arraycopy(secret, 0, kmi, 0, sl);
        if (null != nonce) {
            System.arraycopy(nonce, 0, kmi, sl, nl);
        }
        
        kmi[kmi.length - 1] = (byte) c;
        
        byte[] d;
        DigestCalculator dc = new DigestCalculator();
        dc.update(kmi);
        d = dc.doFinal();
        
        // Only the first 16 bytes of the digest are kept, which gives a 128-bit AES key whatever
        // the digest length.
        byte[] keyBytes = new byte[16];
        System.arraycopy(d, 0, keyBytes, 0, 16);
        return keyBytes;
    }
    
    /** Reads the EF.CardAccess file from the card.
     * 
     * @return  Contents of the EF.CardAccess file.
     * @throws SecSignerException 
     */
    private final byte[] readCardAccess() throws SecSignerException {
        
        try {
            // The file identifier is packed into an int and passed as is to sendCommand together
            // with the constructor's byte pair.
            int fileReference = 0x000c011c;
            return readData(sendCommand(fileReference, (byte) 0x02, (byte) 0x04, false));
        }
        catch (Exception e) {
            throw new SecSignerException("Could not read EF.CardAccess: "
                + e.getMessage());
        }
    }

    /**
     * Sends the SELECT FILE command to select the application.
     */
    @Override
    public void selectApplication() throws CardStatusException,
            SecSignerException {
        // The selection flag is cleared first so the applet is selected again after the
        // application changes.
        selectionState = 0;
        setListener(null); /* Drop secure messaging before selecting the application. */
        super.selectApplication();
    }
    
    @Override
    protected void selectPkcs15() throws CardStatusException, SecSignerException {
        selectApplication();
        resetSession();
    }
    
    /** Selects the applet on the card, if it is not selected yet.
     */
    private final void selectApplet() throws CardStatusException,
            SecSignerException {
        // selectionState is a cache; when it is 1 no SELECT is sent.
        if (selectionState == 1) {
            return;
        }

        // This is a SELECT by AID with P2 0x0C (no response data) and a short Lc of one byte,
        // which is enough for the 10-byte AID.
        byte[] apdu = new byte[5 + applicationAid.length];
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0xa4;
        apdu[2] = (byte) 0x04;
        apdu[3] = (byte) 0x0c;
        apdu[4] = (byte) applicationAid.length;
        System.arraycopy(applicationAid, 0, apdu, 5, applicationAid.length);

        // The command goes through encrypt, so it is secure messaging-wrapped whenever a listener
        // is active.
        byte[] response = encrypt(apdu);
        if (response[response.length - 2] != (byte) 0x90
                || response[response.length - 1] != (byte) 0x00) {
            throw new CardStatusException(response[response.length - 2],
                    response[response.length - 1],
                    CertificateMessages.formatMessage(13000069,
                            HexUtil.toHex(applicationAid)));
        }
        // The flag is set only after a 9000 status, so a failed select is tried again on the next
        // call.
        selectionState = 1;
    }

    /** Resets the session and forgets the applet selection. */
    @Override
    protected void resetSession() throws CardStatusException, SecSignerException {
        super.resetSession();
        selectionState = 0;
    }

    /** Selects the nPA applet. */
    @Override
    protected void ensureSelected() throws SecSignerException, CardStatusException {
        selectApplet();
    }

    /** Sets a new value of a PIN.
     * The old value of the PIN has to be verified using PACE before using this
     * function.
     * 
     * @param   type    Password type of the PIN for which a new value
     *  shall be set.
     * @throws  CardStatusException 
     */
    private final void setNewPinValue(PasswordType type)
            throws CardStatusException, SecSignerException {
        Logger.logInfo("Setting a new " + type.getName());

        byte[] pwd;

        pwd = type.getEncoded();

        int len = pwd.length;
        // The APDU uses extended length: a zero byte followed by a two-byte Lc. Example: an 8-byte
        // PIN gives 00 2C 02 code 00 00 08 and then the PIN.
        byte[] apdu = new byte[7 + len];

        apdu[0] = 0x00;
        apdu[1] = 0x2c;
        apdu[2] = 0x02;
        apdu[3] = (byte) type.getCode();
        apdu[4] = 0x00;
        apdu[5] = (byte) ((len >> 8) & 0xff);
        apdu[6] = (byte) (len & 0xff);

        System.arraycopy(pwd, 0, apdu, 7, len);

        byte[] response = encrypt(apdu);
        if (response[response.length - 2] != (byte) 0x90
                || response[response.length - 1] != (byte) 0x00) {
            throw new CardStatusException(response[response.length - 2],
                    response[response.length - 1], "Reset retry counter failed");
        }
    }

    /** Sets a new value of a PIN with the use of the secure entry facility of the
     * comfort card reader.
     * The old value of the PIN has to be verified using PACE before using this
     * function.
     */
    private final void setPinWithSecureEntry(PasswordType type)
            throws CardStatusException, SecSignerException {
        Logger.logInfo("Setting a new " + type.getName() + " with secure PIN entry.");

        // The reader collects the new PIN itself; lcOffset and lcLength tell it where in the
        // command to place the length.
        byte[] dataPattern = {
            0x00, 0x2c, 02, (byte) type.getCode(),
        };

        int lcOffset = 6;
        byte lcLength = 1;
        byte[] response = readBinaryOffset(dataPattern, lcOffset,
                lcLength, 8, 8, null);

        if (response[response.length - 2] != (byte) 0x90
                || response[response.length - 1] != (byte) 0x00) {
            // Status 63Cx, where 99 is 0x63 and -64 is 0xC0 as a signed byte, means the PIN was
            // wrong; the low nibble x is the number of remaining retries and is passed on with
            // code 603.
            if (99 == response[response.length - 2]
                    && -64 == (byte) (response[response.length - 1] & 0xf0)) {
                int c = response[response.length - 1] & 0xf;
                throw new SecSignerException(603, 
                        CertificateMessages.formatMessage(13000017, "" + (c)), c);
            }
            throw new CardStatusException(response[response.length - 2],
                    response[response.length - 1], CertificateMessages.getMessage(13000012));
        }
    }
    
    /** Not supported by the nPA. */
    @Override
    public byte[] signHash(byte[] hash, byte[] keyId, HashAlgorithm digest, boolean signatureWithPss, byte[] paramSpec)
            throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }
    
    @Override
    protected byte[] signWithKey(byte[] paddedHash, 
                final byte[] keyRef, final boolean usePss, final Pkcs15Token.FilePath root,
                final int keyLength, final boolean noDigest)
                    throws CardStatusException, SecSignerException {
        if (usePss) {
            throw new SecSignerException("Cannot use RSA-PSS padding with an ECC key.");
        }
        // The key reference is replaced by -1, so the key selected in the security environment is
        // used.
        return super.sendCommandData(paddedHash, -1, usePss, root, keyLength, noDigest);
    }

    @Override
    public byte[] sign(byte[] data) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    /**
     * There is no auth cert on the nPA.
     */
    @Override
    public byte[] getPublicKey() {
        Logger.logInfo("nPA never has an auth cert.");
        return null;
    }

    @Override
    public void setSecret(byte[] data) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    @Override
    public void feed(byte[] data) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    @Override
    public boolean canProceed() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public byte[] transmit(byte[] arg1) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    @Override
    public void setPin(byte[] data, byte[] prompt) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    /** Verifies the old PIN using PACE and sets the new PIN value.
     */
    @Override
    public void submit(byte[] pin, byte[] value) throws SecSignerException {
        // ISO-8859-1 maps each byte to one char, so the PIN bytes survive the round trip through a
        // String.
        PinPassword oldPin = new PinPassword(new String(pin, StandardCharsets.ISO_8859_1));
        // The old PIN is verified by running PACE with it; on the software path this also installs
        // secure messaging for the change command.
        performPace(
                null,
                oldPin, null);
        
        PinPassword newPin = new PinPassword(new String(value, StandardCharsets.ISO_8859_1));
        try {
            setNewPinValue(newPin);
        }
        catch (Exception je) {
            Logger.logException(je);
            throw new SecSignerException("Setting a new PIN failed: " + je.getMessage());
        }
    }

    @Override
    public void cancel() throws SecSignerException {
        // A null PIN value is passed both times, leaving entry of the old and new PIN to the
        // reader's keypad.
        performPace(null, new PinPassword(null), null);
        try {
            // Set a new PIN
            PasswordType newPin = new PinPassword(null);
            setPinWithSecureEntry(newPin);
        }
        catch (Exception je) {
            Logger.logException(je);
            throw new SecSignerException("Setting a new PIN failed: " + je.getMessage());
        }
    }

    @Override
    public void verify(byte[] oid, byte[] arg1) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000063));
    }

    @Override
    public void reset() throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000063));
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean isFailed() {
        return true;
    }

    @Override
    public boolean isWaiting() {
        return false;
    }

    @Override
    public String getState() {
        return "PIN";
    }

    @Override
    public void finishUpdate(byte[] pin, byte[] arg1) throws SecSignerException {
        submit(pin, arg1);
    }

    @Override
    public void beginUpdate(byte[] data, byte[] format) throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    @Override
    public void stop() throws SecSignerException {
        cancel();
    }

    /** Verifies the signature PIN with secure PIN entry. */
    @Override
    public void start() throws CardStatusException, SecSignerException {
        // The signature PIN reference has to be known before the VERIFY command can be built.
        if (null == signPin) {
            throw new SecSignerException("ID of the signature PIN is unknown.");
        }
        // The applet is selected first because VERIFY with the signature PIN is addressed to it.
        selectApplet();
        
        // VERIFY with P1 01; the PIN digits come from the reader's keypad, and the retry handling
        // matches setPinWithSecureEntry.
        byte[] dataPattern = {
            0x00, 0x20, 01, signPin.getP2(),
        };

        int lcOffset = 6;
        byte lcLength = 1;
        byte[] response = readBinaryOffset(dataPattern, lcOffset,
                lcLength, 8, 8, null);

        if (response[response.length - 2] != (byte) 0x90
                || response[response.length - 1] != (byte) 0x00) {
            if (99 == response[response.length - 2]
                    && -64 == (byte) (response[response.length - 1] & 0xf0)) {
                int c = response[response.length - 1] & 0xf;
                throw new SecSignerException(603, 
                        CertificateMessages.formatMessage(13000017, "" + (c)), c);
            }
            throw new CardStatusException(response[response.length - 2],
                    response[response.length - 1], CertificateMessages.getMessage(13000012));
        }
    }

    /**
     * Sends an MSE: SET command to the card.
     */
    public static void sendMseCommand(AbstractCard card,
            int mseP1, int mseP2, byte[] algorithm, int explicitlyReferencedKeys, byte[] referencedKeys, byte[] modifyTag,
            int explicitlyReferencedKeysType, CertificateRequestBuilder  keyHandle,
            byte[] algParams) throws CardStatusException, SecSignerException {
        
        // When no referenced keys are given the length defaults to 1, which counts the single
        // value byte written for explicitlyReferencedKeys.
        int referencedKeysLenght = 1;
        if (null != referencedKeys) {
            referencedKeysLenght = referencedKeys.length;
        }

        int keyLen = 0;
        byte[] keyTlv = null;
        if (null != keyHandle) {
            keyTlv = keyHandle.buildRequest();
            keyLen = keyTlv.length;
        }
        
        int modifyLenght = 0;
        byte[] modifyRequest = null;
        if (null != modifyTag) {
            modifyLenght = 2 + modifyTag.length;
            modifyRequest = new byte[modifyLenght];
            modifyRequest[0] = (byte) (0x91 & 0xff);
            modifyRequest[1] = (byte) (modifyTag.length & 0xff);
            System.arraycopy(modifyTag, 0, modifyRequest, 2, modifyTag.length);
        }
        
        int algParLen = 0;
        if (null != algParams) algParLen = algParams.length;

        // dataLen must equal the bytes written below; each TLV counts tag plus length plus value.
        // If explicitlyReferencedKeys and referencedKeys are both set, two 0x83 TLVs are written
        // but only one is counted.
        int dataLen = (algorithm == null ? 0 : 2 + algorithm.length)
                + (null == referencedKeys && explicitlyReferencedKeys <= 0 ? 0 : 2 + referencedKeysLenght)
                + modifyLenght + keyLen + algParLen
                + (explicitlyReferencedKeysType > 0 ? 3 : 0);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);
        baos.write(0x22);
        baos.write(mseP1);
        baos.write(mseP2);
        // An extended Lc follows: a zero byte and then two length bytes.
        baos.write(0);
        baos.write((dataLen >> 8) & 0xff);
        baos.write(dataLen & 0xff);

        if (algorithm != null) {
            baos.write(0x80);
            baos.write(algorithm.length);
            try {
                baos.write(algorithm);
            }
            catch (IOException e) {
                throw new SecSignerException("IOException from baos: " + e.getMessage());
            }
        }
        if (explicitlyReferencedKeys > 0) {
            baos.write(0x83);
            baos.write(1);
            baos.write(explicitlyReferencedKeys);
        }
        if (referencedKeys != null) {
            baos.write(0x83);
            baos.write(referencedKeysLenght);
            baos.write(referencedKeys, 0, referencedKeysLenght);
        }
        if (explicitlyReferencedKeysType > 0) {
            baos.write(0x84);
            baos.write(1);
            baos.write(explicitlyReferencedKeysType);
        }
        // algParams, modifyTag and the key request are appended as already-encoded bytes, and only
        // their own lengths are counted in dataLen.
        if (algParLen > 0) {
            baos.write(algParams, 0, algParLen);
        }
        if (modifyLenght > 0) {
            baos.write(modifyRequest, 0, modifyLenght);
        }
        if (keyLen > 0) {
            baos.write(keyTlv, 0, keyLen);
        }
        byte[] apdu = baos.toByteArray();
        byte[] response = card.encrypt(apdu);
        if (response[response.length - 2] != (byte) 0x90
                || response[response.length - 1] != (byte) 0x00) {
            throw new CardStatusException(response[response.length - 2],
                    response[response.length - 1], "MSE failed.");
        }
    }

    /**
     * Sends MSE: SET with P1 0x41 and the given key reference as P2.
     */
    @Override
    protected void manageSecurityEnvironment(final int recipentKeyRef, final int mode,
            final boolean zeroPadding, final Pkcs15Token.FilePath root, final int hashLength)
            throws CardStatusException, SecSignerException {
        // hashLength is sent in a 0x84 TLV as the key type when positive; mode, zeroPadding and
        // root are not used.
        sendMseCommand(this, 0x41,
                       recipentKeyRef, null,
                       -1, null, null, hashLength,
                       null, null);
    }
    
    /** Sends a GENERAL AUTHENTICATE command with the given data
     * wrapped in tag 7C.
     */
    public static GeneralAuthResponse sendGeneralAuthenticate(AbstractCard card,
            final boolean secMessaging, final byte[] data, final int internalResponseType)
            throws CardStatusException, SecSignerException, ParseException {
        TlvNode gaDiscHdr = new TlvNode(0x7c, data);
        byte[] gaRequest = gaDiscHdr.encode(); // TAG '7C'
        int requestLength = gaRequest.length;
        ByteArrayOutputStream gaCmdBa = new ByteArrayOutputStream();
        // CLA 0x10 sets the command-chaining bit for the intermediate rounds of PACE.
        int cla = 16; // 0b00010000
        if (secMessaging) {
            cla = 0b00000000;
        }
        gaCmdBa.write(cla); // CLA
        gaCmdBa.write(0x86); // INS
        gaCmdBa.write(0); // P1
        gaCmdBa.write(0); // P2
        // An extended Lc is used here, and the trailing 7F FF is the expected response length
        // (Le).
        gaCmdBa.write(0);
        gaCmdBa.write((requestLength >> 8) & 0xff);
        gaCmdBa.write(requestLength & 0xff);
        gaCmdBa.write(gaRequest, 0, requestLength);
        gaCmdBa.write(0x7f);
        gaCmdBa.write(0xff);
        byte[] gaCommand = gaCmdBa.toByteArray();
        byte[] response = card.encrypt(gaCommand);
        if (response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != (byte) 0x00) {
            throw new CardStatusException(response[response.length - 2], response[response.length - 1],
                    "GeneralAuthenticate failed.");
        }

        // The two status bytes are stripped; the parser then reads the response according to
        // internalResponseType.
        byte[] responseData = new byte[response.length - 2];
        System.arraycopy(response, 0, responseData, 0, response.length - 2);
        return new GeneralAuthResponse(responseData, internalResponseType);
    }

    @Override
    public byte[] encrypt(final byte[] command) throws SecSignerException {
        return super.encrypt(command);
    }

    @Override
    public String getProductName() {
        return "Personalausweis";
    }

    @Override
    public int getKeyLength() {
        return 6;
    }

    @Override
    public int getHashLength() {
        return 8;
    }

    @Override
    public int getProgress() {
        return 6;
    }

    @Override
    public int getRetries() {
        return 8;
    }

    @Override
    public int getBlockSize() {
        return pinLengthDefault;
    }

    @Override
    public int getOffset() {
        return pinLengthDefault;
    }

    @Override
    public int getLength() {
        return pinLengthDefault;
    }

    @Override
    public int getStatus() {
        return pinLengthDefault;
    }
    
    /** Not supported by the nPA.
     * 
     * @throws SecSignerException always
     */
    @Override
    public void initialize() throws SecSignerException {
        throw new SecSignerException(CertificateMessages.getMessage(13000074));
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    /** True if the reader is a comfort reader supporting PACE with secure PIN entry. */
    @Override
    public boolean isCardPresent() {
        SmartCardReader reader = getCardInfo();
        // This reports whether the reader can run PACE with secure entry, not whether a card is
        // inserted.
        return (reader instanceof PcscCard
                && ((PcscCard) reader).isPaceGenericMapping());
    }
    
    @Override
    protected boolean isSecureModeActive() {
        return true;
    }
    
    @Override
    public boolean supportsSecureEntry() {
        return true;
    }

    /** The nPA takes extended length commands. */
    @Override
    protected boolean isExtendedLength() {
        return true;
    }

    @Override
    protected boolean needsLeTrailer() {
        return true;
    }
}
