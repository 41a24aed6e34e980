package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Runs the PACE protocol with a card.
 */
public class PaceProtocol {

    /**
     * The card whose application is selected and to which every PACE command is sent; its listener
     * receives the secure messaging once PACE succeeds.
     */
    private AbstractCard card;

    /** Determines which PIN has been used last, if the secure messaging state is still active. */
    private int activePinId = -1;

    /**
     * Constructor.
     *
     * @param card The card.
     */
    public PaceProtocol(AbstractCard card) {
        this.card = card;
    }


    /**
     * Runs the PACE protocol with the given password, without a CHAT or further data.
     *
     * @throws SecSignerException if PACE fails
     */
    public synchronized void establish(final PasswordType pwType)
            throws SecSignerException {
        // The result is discarded, so callers of this method only see whether PACE succeeded.
        performPace(null, pwType, null);
    }


    /**
     * Runs the PACE protocol with an optional CHAT.
     *
     * @see #generalAuthenticate
     * @param rir A CHAT to be sent during the establish, if given.
     * @param pwType The type of password to use.
     * @param ciphers Passed to the comfort card reader, if its PACE is used.
     * @return The result of establishing the PACE secure messaging, or null if it was running already.
     * @throws SecSignerException if PACE fails
     */
    public synchronized PaceResult performPace(
            final CertificateRequestBuilder rir, final PasswordType pwType, final byte[] ciphers)
            throws SecSignerException {
        // Skip if PACE with this PIN is active already
        if (this.activePinId == pwType.getCode()) {
            Logger.logInfo("PACE with PIN " + pwType.getName() + " is active already and does not to be restarted.");
            return null;
        }

        // The card info is cast to PcscCard without a check, so a card whose info is of another
        // type fails here with a ClassCastException, outside the try block.
        final PcscCard session = (PcscCard) this.card.getCardInfo();
        final boolean usePaceGenericMapping = session.isPaceGenericMapping();
        PaceResult paceResult;

        // Any failure, including a SecSignerException from runPace, is logged and rewrapped with
        // only its message, so the original exception type is not passed on.
        try {
            this.card.selectApplication();

            if (usePaceGenericMapping) {
                // Perform command through the tunnel of the comfort card reader.
                // This tunnel provides its own secure messaging, and all communications
                // are performed through it after that.
                paceResult = session.establishPace(rir, pwType, ciphers);
            } else {
                // Run PACE directly with the card.
                paceResult = runPace(rir, pwType);
            }

        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("PACE failed: " + e.getMessage());
        }

        if (usePaceGenericMapping) {
            // Do not start up secure messaging, since we will use the tunnel of the comfort card reader.
            Logger.logTrace("No secure messaging started after PACE, since the tunnel provided by the comfort card " +
                    "reader will be used.");
        } else {
            // Now start the secure messaging that has been negotiated by PACE.
            final SecureMessaging smr = new SecureMessaging(false, paceResult.getEncKey(), paceResult.getEncKey(), paceResult.getMacKey(), null, BigInteger.ZERO);

            this.card.setListener(smr);
        }
        // Recorded only after success, so a failed attempt leaves the previous value and a later
        // call with the same password type is not skipped.
        this.activePinId = pwType.getCode();
        return paceResult;
    }

    /**
     * Runs the PACE protocol directly with the card with an optional CHAT.
     * This method is used only, if the PACE of the comfort card reader is not used.
     *
     * @see #generalAuthenticate
     * @param rir A CHAT to be sent during the establish, if given.
     * @param pwType The type of password to use.
     * @return The result of establishing the PACE secure messaging.
     * @throws SecSignerException if PACE fails
     */
    private final PaceResult runPace(
            final CertificateRequestBuilder rir, final PasswordType pwType)
            throws SecSignerException {
        // EF.CardAccess
        final byte[] resp;
        // Parsed once and reused for the map domain parameters and the key agreement parameters
        // below.
        final CardAccessInfo data;
        try {
            resp = readCardAccess();
            data = new CardAccessInfo(resp);

        } catch (ParseException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not read EF.CardAccess: " + e.getMessage());
        }

        // MSE:Set AT
        try {
            // The template carries the PACE mechanism, the password type as key reference and, if
            // given, the CHAT; no SFI or extra key references are sent.
            sendSetAuthTemplate(
                    0xC1, // P1
                    0xA4, // P2
                    ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2, // mechanism reference
                    pwType.getCode(), // password type
                    null, null, -1, // no templates
                    rir, // template CHAT
                    null); // no raw data

        } catch (CardStatusException e) {
            throw new SecSignerException("Could not initialize PACE: " + e.getMessage());
        }

        // nonce
        GeneralAuthResponse data1;
        try {
            // Step 1 sends an empty dynamic authentication template and expects the encrypted
            // nonce in the reply.
            data1 = generalAuthenticate(false, new byte[0], 1);
        } catch (Exception e) {
            throw new SecSignerException("Could not get the encrypted nonce from the card during PACE: " + e.getMessage());
        }

        // This nonce multiplies the generator below, so a wrong password key gives a different
        // mapped generator and the final token check fails.
        byte[] encryptedNonce = data1.getEncryptedNonce();

        // Key for decrypting the nonce, derived from the password
        final CipherKey encKey;
        try {
            encKey = deriveKeyFromPassword(pwType);
        } catch (SecSignerCheckException e) {
            throw new SecSignerException("Could not derive a key from the password during PACE: " + e.getMessage());
        }
        // Decrypt the nonce, preceded by one block of zeros.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // One zero block is written before the nonce; the decrypted output covers both blocks and
        // is then read as one unsigned number.
        final AesOutputStream os = new AesOutputStream(baos, encKey, false, false);

        try {
            os.write(new byte[encKey.getBlockSize()]);
            os.write(encryptedNonce);
            os.finish();
        } catch (Exception e) {
            throw new SecSignerException("Could not decrypt the nonce from the card during PACE: " + e.getMessage());
        }
        // The signum 1 keeps the nonce positive even when its first byte has the top bit set.
        final BigInteger nonce = new BigInteger(1, baos.toByteArray());

        // ephemeral map keys
        final EcPrivateKey mapKeyPair;
        try {
            mapKeyPair = data.getPaceParams().generateKeyPair(new SecureRandom());
        } catch (RuntimeException e) {
            throw new SecSignerException("Could not generate an ephemeral map key pair during PACE: " + e.getMessage());
        }

        byte[] mapPublicKeyEncoded;
        try {
            mapPublicKeyEncoded = mapKeyPair.getPublicKey().getEncoded();
        } catch (RuntimeException e) {
            throw new SecSignerException("Could not encode the ephemeral map key pair during PACE: " + e.getMessage());
        }

        // wrap in tag 0x81
        final byte[] mapPublicKey = new byte[mapPublicKeyEncoded.length + 2];
        mapPublicKey[0] = (byte) 0x81;
        // For example, a 65-byte encoded point gives 0x81 0x41 followed by the 65 bytes, 67 bytes
        // in all.
        mapPublicKey[1] = (byte) mapPublicKeyEncoded.length;
        System.arraycopy(mapPublicKeyEncoded, 0, mapPublicKey, 2, mapPublicKeyEncoded.length);

        GeneralAuthResponse resp2;
        try {
            // Step 2 sends the mapping public key and receives the card's mapping key.
            resp2 = generalAuthenticate(false, mapPublicKey, 2);

        } catch (Exception e) {
            throw new SecSignerException("Could not send the ephemeral map key pair to the card during PACE: " + e.getMessage());
        }

        // map shared secret
        final EcParameters sharedSecret;
        try {
            final byte[] ephemeralPublicKey = resp2.getEphemeralPublicKey();
            final EcParameters cardEphemeralPublicKey = new EcParameters(data.getPaceParams(), ephemeralPublicKey);
            sharedSecret = data.getPaceParams().multiplyPoint(mapKeyPair.getPrivateValue(), cardEphemeralPublicKey);

        } catch (Exception e) {
            throw new SecSignerException("Could not perform key agreement with the map keys during PACE: " + e.getMessage());
        }

        // now do key agreement
        final EcPrivateKey keyPair;
        final byte[] keyPairEncoded;

        try {
            // The mapped generator is the nonce times the generator plus the shared point; both
            // sides must compute the same value for the tokens to match.
            final EcParameters keyParams = data.getPaceParams().getGenerator().multiply(nonce).add(sharedSecret);
            // Initialize the domain parameters with the mapped generator
            data.getPaceKeyParams().setParameters(keyParams);
            keyPair = data.getPaceKeyParams().generateKeyPair(new SecureRandom());
            keyPairEncoded = keyPair.getPublicKey().getEncoded();

        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not perform key agreement during PACE: " + e.getMessage());
        }

        // wrap in tag 0x83
        final byte[] keyPairEncoded2 = new byte[keyPairEncoded.length + 2];
        keyPairEncoded2[0] = (byte) 0x83;
        keyPairEncoded2[1] = (byte) keyPairEncoded.length;
        System.arraycopy(keyPairEncoded, 0, keyPairEncoded2, 2, keyPairEncoded.length);

        GeneralAuthResponse resp3;
        try {
            // Step 3 exchanges the ephemeral public keys on the mapped domain parameters.
            resp3 = generalAuthenticate(false, keyPairEncoded2, 4);

        } catch (Exception e) {
            throw new SecSignerException("Could not send the ephemeral key to the card during PACE: " + e.getMessage());
        }

        final EcParameters cardPublicKey;
        try {
            final byte[] cardKey = resp3.getAuthenticationToken();
            cardPublicKey = new EcParameters(data.getPaceKeyParams(), cardKey);

        } catch (Exception e) {
            throw new SecSignerException("Could not parse the card's ephemeral key during PACE: " + e.getMessage());
        }

        final byte[] sharedSecretForEnc;
        try {
            // Both session keys come from this one shared secret, with counter 1 for encryption
            // and counter 2 for the MAC.
            sharedSecretForEnc = data.getPaceKeyParams().deriveSecret(keyPair.getPrivateValue(), cardPublicKey);
        } catch (Exception e) {
            throw new SecSignerException("Could not perform last key agreement during PACE: " + e.getMessage());
        }

        final CipherKey encKey2;
        final CipherKey macKey;
        try {
            encKey2 = deriveEncKey(sharedSecretForEnc, null);
            macKey = deriveMacKey(sharedSecretForEnc, null);

        } catch (Exception e) {
            throw new SecSignerException("Secure messaging key derivation failed during PACE: " + e);
        }

        final MacCalculator mac;
        final byte[] dgToAuth;
        final byte[] chat;

        try {
            mac = new MacCalculator(macKey);
            dgToAuth = cardPublicKey.encodeWithOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2), false);
            chat = cardPublicKey.getEncoded();
        } catch (Exception e) {
            throw new SecSignerException("Could not prepare the auth token during PACE: " + e.getMessage());
        }
        // The token covers the card's public key with the PACE identifier and is cut to 8 bytes.
        final byte[] auth = mac.computeMac(dgToAuth, 8);

        // wrap in tag 0x85
        final byte[] auth2 = new byte[auth.length + 2];
        auth2[0] = (byte) 0x85;
        auth2[1] = (byte) auth.length;
        System.arraycopy(auth, 0, auth2, 2, auth.length);

        GeneralAuthResponse resp4;
        try {
            // Only this last step uses class byte 0x00; the earlier steps are chained with 0x10.
            resp4 = generalAuthenticate(true, auth2, 56);

        } catch (Exception e) {
            throw new SecSignerException("Could not send the auth token to the card during PACE: " + e.getMessage());
        }

        final byte[] auth3 = resp4.getEphemeralPublicKeyData();
        final byte[] authRef = resp4.getSignature();
        if (null != authRef) {
            Logger.logTrace("Ignored auth ref from card " + new String(authRef));
        }
        final byte[] previousAuthRef = resp4.getEphemeralPublicKeyX();
        if (null != previousAuthRef) {
            Logger.logTrace("Ignored previous auth ref from card " + new String(previousAuthRef));
        }

        final byte[] dgToAuth2;
        try {
            dgToAuth2 = keyPair.getPublicKey().encodeWithOid(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2), false);
        } catch (Exception e) {
            throw new SecSignerException("Could not prepare the card's auth token comparison card during PACE: " + e.getMessage());
        }

        // verification
        final byte[] auth4 = mac.computeMac(dgToAuth2, 8);

        // The card's token must be the MAC over our own public key; any mismatch aborts before
        // keys are returned.
        if (!Arrays.equals(auth4, auth3)) {
            throw new SecSignerException("Received wrong PACE auth token from the card.");
        }

        return new PaceResult(chat, resp, encKey2, macKey, authRef, previousAuthRef);
    }

    /**
     * Derives the encryption key with counter 1.
     */
    public static CipherKey deriveEncKey(final byte[] sharedSecret, final byte[] ri) throws SecSignerCheckException {
        final byte[] ks = deriveKeyMaterial(sharedSecret, ri, 1);
        return new CipherKey(ks);
    }

    /**
     * Derives the MAC key with counter 2.
     */
    public static CipherKey deriveMacKey(final byte[] sharedSecret, final byte[] ri) throws SecSignerCheckException {
        final byte[] km = deriveKeyMaterial(sharedSecret, ri, 2);
        return new CipherKey(km);
    }

    /**
     * Derives the nonce decryption key from the password encoding with counter 3.
     */
    private static CipherKey deriveKeyFromPassword(final PasswordType pwType) throws SecSignerCheckException {
        final byte[] km = deriveKeyMaterial(pwType.getEncoded(), null, 3);
        return new CipherKey(km);
    }

    /**
     * Hashes shared, then the optional RI, then a 4-byte big-endian counter; for example c = 2
     * ends the input with 00 00 00 02.
     */
    private static byte[] deriveKeyMaterial(final byte[] shared, final byte[] ri, final int c) {
        // A null secret fails at once; a null RI is treated as empty.
        Objects.requireNonNull(shared, "The shared secret for key derivation is null.");

        final int l1 = shared.length;
        final int l2 = null == ri ? 0 : ri.length;

        final byte[] input = new byte[l1 + l2 + 4];
        System.arraycopy(shared, 0, input, 0, l1);
        if (null != ri)
            System.arraycopy(ri, 0, input, l1, l2);

        // input =  shared (|| RI) || uint32

        // Only last byte is relevant
        input[input.length - 1] = (byte) (c & 0xFF);

        // Unused alternative with a 16-byte key
        if (false) {
            final DigestCalculator dgst = new DigestCalculator();
            dgst.update(input);
            final byte[] tmp = dgst.doFinal();
            final byte[] tmp2 = new byte[16];
            System.arraycopy(tmp, 0, tmp2, 0, 16);
            return tmp2;
        }

        final Sha256Digest dgst = new Sha256Digest();
        dgst.update(input);
        final byte[] tmp = dgst.doFinal();

        // 256 or 192 bit
        final int aes192 = 0;
        // With aes192 fixed at 0 the full 32-byte SHA-256 result is always returned.
        if (0 == aes192) {
            return tmp;

        } else {
            final byte[] tmp2 = new byte[24];
            System.arraycopy(tmp, 0, tmp2, 0, 24);
            return tmp2;
        }
    }

    /**
     * Reads EF.CardAccess and returns its returned response data.
     *
     * @return the response data
     * @throws SecSignerException If the selection or reading fails for any reason.
     */
    private final byte[] readCardAccess()
            throws SecSignerException {
        try {
            this.card.selectApplication();
            // Reads EF.CardAccess by reselecting the application first, so it works whatever file
            // was current.
            final byte[] resp1 = this.card.sendCommand(0xC011C, (byte) 0x2, (byte) 4, false);
            return this.card.readData(resp1);

        } catch (Exception ex) {
            throw new SecSignerException("Could not read EF.CardAccess: " + ex.getMessage());
        }
    }


    /**
     * Writes the MSE: Set AT command to the card and verifies the response.
     */
    private final void sendSetAuthTemplate(
            final int cla, // P1
            final int ins, // P2, A4 in PACE
            final byte[] mechanismRef, // tag 0x80
            final int keyRef, // tag 0x83, if > 0
            final byte[] keyRef2,
            final byte[] ckRef2,
            final int sfi, // tag 0x84, if > 0
            final CertificateRequestBuilder chat, // special wrap
            final byte[] optData) // command-specific templates
            throws CardStatusException, SecSignerException {

        final int keyRefLen;
        if (null == keyRef2)
            keyRefLen = 1;
        else
            keyRefLen = keyRef2.length;

        final byte[] ckRef;
        final int ckRefLen;
        if (null == chat) {
            ckRef = null;
            ckRefLen = 0;
        } else {
            ckRef = chat.buildRequest();
            ckRefLen = ckRef.length;
        }

        final byte[] ckRef2a;
        int ckRefLen2a;
        if (null == ckRef2) {
            ckRef2a = null;
            ckRefLen2a = 0;
        } else {
            final byte tag = (byte) 0x91;
            ckRef2a = new byte[ckRef2.length + 2];
            ckRef2a[0] = tag;
            ckRef2a[1] = (byte) ckRef2.length;
            System.arraycopy(ckRef2, 0, ckRef2a, 2, ckRef2.length);
            ckRefLen2a = ckRef2a.length;
        }

        final int optDataLen = null == optData ? 0 : optData.length;

        // Must match the bytes written below exactly, since it is sent as the length field.
        final int dataLen =
                (null == mechanismRef ? 0 : 2 + mechanismRef.length) +
                        (null == keyRef2 && keyRef <= 0 ? 0 : 2 + keyRefLen) +
                        ckRefLen2a +
                        ckRefLen +
                        optDataLen +
                        (sfi <= 0 ? 0 : 3);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // An extended-length header: class 0, MSE, P1, P2, then a zero byte and a two-byte length.
        baos.write(0);
        baos.write(0x22); // MSE
        baos.write(cla);
        baos.write(ins);
        baos.write(0);

        baos.write((dataLen >> 8) & 0xFF);
        baos.write(dataLen & 0xFF);

        // Key reference 0 or below writes no tag, so only positive password codes are sent.
        if (keyRef > 0) {
            // 0x83
            baos.write(0x83);
            baos.write(1);
            baos.write(keyRef);
        }

        if (null != keyRef2) {
            // 0x83
            baos.write(0x83);
            baos.write(keyRefLen);
            baos.write(keyRef2, 0, keyRefLen);
        }

        if (sfi > 0) {
            // 0x84
            baos.write(0x84);
            baos.write(1);
            baos.write(sfi);
        }

        if (null != mechanismRef) {
            // 0x80
            baos.write(0x80);
            baos.write(mechanismRef.length);
            try {
                baos.write(mechanismRef);
            } catch (IOException ex) {
                throw new SecSignerException("IOException from baos: " + ex.getMessage());
            }
        }

        if (optDataLen > 0) {
            // Some kind of reference template
            baos.write(optData, 0, optDataLen);
        }

        if (ckRefLen2a > 0) {
            // 0x91
            baos.write(ckRef2a, 0, ckRefLen2a);
        }

        if (ckRefLen > 0) {
            baos.write(ckRef, 0, ckRefLen);
        }
        final byte[] cmd = baos.toByteArray();

        final byte[] resp = this.card.encrypt(cmd);

        // The response must end in 90 00; a response shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        if ((resp[resp.length - 2] == (byte) 0x90) &&
                (resp[resp.length - 1] == (byte) 0x00)) {
            return;

        } else {
            throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], "MSE failed.");
        }

    }


    /**
     * Writes the GeneralAuthenticate command to the card.
     *
     * @param doMac True for a command with class byte 0x00, false for a chained command with class byte 0x10.
     * @param template The contents of the 0x7C template.
     * @param key Passed on to the parsed response.
     * @return The parsed response.
     * @throws CardStatusException if the card does not answer with 90 00
     * @throws SecSignerException if the command fails
     * @throws ParseException if the data cannot be parsed
     */
    public GeneralAuthResponse generalAuthenticate(final boolean doMac, final byte[] template, final int key)
            throws CardStatusException, SecSignerException, ParseException {
        // Add the 7C template tag.
        final TlvNode data = new TlvNode(0x7C, template);
        // The encoded 7C template must fit into one command, as no chaining of the data is done
        // here.
        final byte[] data2 = data.encode();

        final int dataLen = data2.length;

        // Expects the data to fit into a single command.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(doMac ? 0x00 : 0x10); // Cla
        baos.write(0x86); // General Authenticate
        baos.write(0);
        baos.write(0);
        baos.write(0);

        baos.write((dataLen >> 8) & 0xFF);
        baos.write(dataLen & 0xFF);
        baos.write(data2, 0, dataLen);
        // The trailing 7F FF is sent as the expected length of the response.
        baos.write(0x7F);
        baos.write(0xFF);

        final byte[] cmd = baos.toByteArray();

        final byte[] resp = this.card.encrypt(cmd);

        if ((resp[resp.length - 2] == (byte) 0x90) &&
                (resp[resp.length - 1] == (byte) 0x00)) {
            // The status word is stripped before the response is parsed.
            final byte[] resp2 = new byte[resp.length - 2];
            System.arraycopy(resp, 0, resp2, 0, resp.length - 2);
            return new GeneralAuthResponse(resp2, key);

        } else {
            throw new CardStatusException(resp[resp.length - 2], resp[resp.length - 1], "GeneralAuthenticate failed.");
        }

    }
}
