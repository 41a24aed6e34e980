package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Performs cryptographic operations regarding the PrivateKeyInfo 
 * structure (PKCS #8).
 */
public class PrivateKeyInfoCrypto {

    /**
     * Reads and decrypts an encrypted private key info structure.
     * @param in
     * @param password 
     * @return 
     * @throws java.text.ParseException 
     * @throws java.io.IOException 
     * @throws welroren.secsignersigg.SecSignerCheckException 
     */
    public static Sequence parseEncryptedKeyInfo(InputStream in, String password) throws ParseException, IOException, 
            SecSignerCheckException {
        // Reads exactly one DER object. Anything other than a Sequence is rejected before
        // decryption.
        Asn1Object encrpObject = DerParser.readDerObject(in);
        if (!(encrpObject instanceof Sequence))
            throw new ParseException("Invalid encrPrivKeyInfo class: " + 
                    encrpObject.getClass().getName(), 0);
        return decryptKeyInfo((Sequence) encrpObject, password);
    }
    
    /**
     * Decrypts an encrypted private key info structure (PKCS #8).
     * @param encrpKeyInfo
     * @param password 
     * @return  
     * @throws java.text.ParseException 
     * @throws java.io.IOException 
     * @throws welroren.secsignersigg.SecSignerCheckException
     */
    public static Sequence decryptKeyInfo(Sequence encrpKeyInfo, String password) 
            throws ParseException, IOException, SecSignerCheckException {
        // Element 0 is the encryption AlgorithmIdentifier and element 1 the encrypted octet
        // string. Exactly one of the four flags below ends up set, and any other OID is rejected.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier((Sequence) encrpKeyInfo.getElement(0));
        boolean desEngine = false, tripleDesCipher = false, cipherKey = false;
        boolean pbes = false;
        
        ObjectIdentifier algOid = algorithm.getAlgorithm();
        if (algOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_5_3))
            desEngine = true;
        else if (algOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_12_1_3))
            tripleDesCipher = true;
        else if (algOid.matchesDer(ObjectIdentifier.PBE_SHA256_CIPHER_KEY))
            cipherKey = true;
        else if (algOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_5_13))
            pbes = true;
        else
            throw new ParseException("unsupported algorithm: " + algOid, 0);       
        byte[] encrKeyData = ((OctetString) encrpKeyInfo.getElement(1)).getContent();
        
        // First try the standard password encoding; if decryption fails,
        // retry once with the legacy encoding.
        boolean wrongEncoding = false;
        Asn1Object privObject;
        // do until the correct password byte[] encoding fits
        for (;;) {
            Sequence derParams = (Sequence) algorithm.getParameters();
            // the cipher key data
            BlockCipher keyDataCipher;
            // the cipher iv data
            byte[] ivData;
            if (pbes) {
                // The key and IV come from the PBES2 parameters. The Pair carries the IV as its
                // key and the cipher as its value.
                Pbes2Decryptor pbes2 = new Pbes2Decryptor(derParams);
                Pair keyIVData;
                try {
                    keyIVData = pbes2.deriveCipherParams(password);
                } catch (CryptoException exc) {
                    throw new ParseException("key derivation:" + exc, 0);
                }
                ivData = (byte[]) keyIVData.getKey();
                keyDataCipher = (BlockCipher) keyIVData.getValue();
            }
            else {
                byte[] salt;
                try {
                    // The parameters hold the salt at index 0 and the iteration count at index 1.
                    // A missing or unreadable salt becomes a ParseException.
                    salt = derParams.getElement(0).getContent();
                } catch (Exception exc) {
                    throw new ParseException("salt:" + exc, 0);
                }
                int iter = ((AsnInteger) derParams.getElement(1)).toBigInteger().intValue();
                byte[] pwBytes = Pkcs12Keystore.passwordToBytes(password);

                // the cipher key data
                DesEngine keyCipher = null;
                TripleDesCipher keyDataCipher2 = null;
                // the iv data of the cipher
                byte[] ivData2;
                // the key data
                byte[] keyData2;
                if (tripleDesCipher) {
                    keyDataCipher2 = new TripleDesCipher();
                    // Same derivation twice with different id bytes: 2 yields the IV (one cipher
                    // block) and 1 yields the 24-byte triple-DES key.
                    ivData2 = Pkcs12Keystore.deriveKey(pwBytes,
                            (byte) 2, salt, iter, new DigestCalculator(), keyDataCipher2.getBlockSize());
                    keyData2 = Pkcs12Keystore.deriveKey(pwBytes,
                            (byte) 1, salt, iter, new DigestCalculator(), 24);
                    keyDataCipher = keyDataCipher2;
                }
                else if (cipherKey) {
                    byte[] saltedKey;
                    if (wrongEncoding)
                        saltedKey = deriveKey(pwBytes, salt, iter);
                    else 
                        saltedKey = deriveKey(password.getBytes(StandardCharsets.UTF_8), salt, iter);
                    // The 32-byte SHA-256 result is split: bytes 0-15 become the key and bytes
                    // 16-31 the IV.
                    keyData2 = new byte[16];
                    System.arraycopy(saltedKey, 0, keyData2, 0, keyData2.length);
                    ivData2 = new byte[16];
                    System.arraycopy(saltedKey, keyData2.length, ivData2, 0, keyData2.length);
                    keyDataCipher = new CipherKey(keyData2);
                }
                else {
                    keyCipher = new DesEngine();
                    byte[] keyAndIV;
                    if (wrongEncoding)
                        keyAndIV = KeyDerivation.deriveIterated(
                            new MD5Digest(), pwBytes, salt, iter);
                    else
                        keyAndIV = KeyDerivation.deriveIterated(
                            new MD5Digest(), password.getBytes(StandardCharsets.UTF_8), salt, iter);
                    // The derivation must yield at least 16 bytes. The first 8 are the DES key and
                    // the next 8 the IV.
                    keyData2 = new byte[8];
                    System.arraycopy(keyAndIV, 0, keyData2, 0, keyData2.length);
                    ivData2 = new byte[8];
                    System.arraycopy(keyAndIV, ivData2.length, ivData2, 0, ivData2.length);
                    keyDataCipher = keyCipher;
                }
                try {
                    // Only the DES-family ciphers are initialised here, because CipherKey already
                    // received its key in its constructor. Any init failure is reported as a bare
                    // IOException.
                    if (tripleDesCipher)
                        keyDataCipher2.initDecrypt(keyData2);
                    else if (desEngine)
                        keyCipher.initDecrypt(keyData2);
                } catch (Exception exc) {
                    throw new IOException("key error");
                }
                ivData = ivData2;
            }
            // Decrypt key data
            try {
                // decrypt the private key info
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The IV is written ahead of the ciphertext into the same stream. Any failure
                // while decrypting or parsing the result falls through to the retry below.
                AesOutputStream aos = 
                    new AesOutputStream(baos, keyDataCipher, false, false);
                aos.write(ivData);
                aos.write(encrKeyData);
                aos.close();
                privObject = DerParser.parseDer(baos.toByteArray());
            } catch (Exception ex) {
                // Retry once with the legacy password encoding
                if (wrongEncoding)
                    throw new SecSignerCheckException(
                            "Wrong password for PKCS#8 private key supplied or invalid key format.");
                Logger.logTrace("Maybe the PKCS#8 password is wrong. Will try "
                        + "the wrong password encoding before SecPKI 13.2 now.");
                wrongEncoding = true;
                continue;
            }
            // Reached only when decryption and DER parsing both succeeded.
            break;
        } 
        
        if (!(privObject instanceof Sequence))
            throw new ParseException("Invalid privKeyInfo class: " + 
                    privObject.getClass().getName(), 0);
        return (Sequence) privObject;
    }
    
    /**
     * Derives a key by iterated hashing of the password and the salt.
     * @param pw
     * @param salt The salt (optional).
     * @param iter The number of iterations.
     * @return The derived / salted key with the size of the hash function used.
     */
    public static byte[] deriveKey(byte[] pw, byte[] salt, int iter) {
        // Returns SHA-256(pw || salt) rehashed iter - 1 more times, always 32 bytes. An iter of 1
        // or less gives the single hash. A null salt hashes the password alone. Example: iter = 3
        // yields H(H(H(pw || salt))).
        Sha256Digest od = new Sha256Digest();
        od.update(pw);
        if (salt != null)
            od.update(salt);
        byte[] key = od.doFinal();
        for (int i = 1; i < iter; ++i) {
            od.reset();
            od.update(key);
            key = od.doFinal();
        }
        return key;
    }
    
    /**
     * Parses the private key out of a PrivateKeyInfo object.
     *
     * @param keyInfo The PrivateKeyInfo data structure.
     *
     * @return The private key object (EC or RSA).
     *
     * @throws java.io.IOException
     * @throws java.text.ParseException
     */
    public static KeyFilter parseKeyData(Sequence keyInfo) 
            throws IOException, ParseException {
        KeyFilter key;
        // Element 0 (the version) is not read. Element 1 is the AlgorithmIdentifier and element 2
        // the octet string with the encoded key.
        OctetString asn1Obj = (OctetString) keyInfo.getElement(2);
        AlgorithmIdentifier algId = new AlgorithmIdentifier((Sequence) keyInfo.getElement(1));
        ObjectIdentifier algOid = algId.getAlgorithm();
        // Only the EC OID is checked; every other algorithm is parsed as an RSA key.
        if (algOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1)) {
            EcCurve c = EcCurve.fromAsn1(algId.getParameters());
            Sequence amo = (Sequence) DerParser.parseDer(asn1Obj.getContent());
            key = new EcPrivateKey(c, amo);
        }
        else {
            // construct the RSA private key object out of the key data
            ByteArrayInputStream bais = new ByteArrayInputStream(asn1Obj.getContent());        
            RsaPrivateKey rsaPrivKey = new RsaPrivateKey(bais);
            // Rebuilt from the public exponent, private exponent and the two primes only.
            key = new RsaPrivateKey2(rsaPrivKey.getPublicExponent(),
                    rsaPrivKey.getPrivateExponent(), rsaPrivKey.getPrime1(), rsaPrivKey.getPrime2());
        }
        return key;
    }
    
    /**
     * Translates a private key object into a PrivateKeyInfo Sequence.
     * @param aKey
     * @return
     * @throws ParseException 
     */
    public static Sequence toKeyInfo(KeyFilter aKey)
            throws ParseException {
        // The order must stay version, AlgorithmIdentifier, key octet string, because parseKeyData
        // reads the elements back by index.
        Sequence keyInfo = new Sequence(true);
        
        // create and insert the version
        AsnInteger version = new AsnInteger(BigInteger.valueOf(0));
        keyInfo.addElement(version);
        
        // find out the algorithm
        Sequence aid = new Sequence(true);
        byte[] encKey;
        if (aKey instanceof RsaPrivateKey2) {
            RsaPrivateKey2 rsaKey = (RsaPrivateKey2) aKey;
            aid.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.RSA_ENCRYPTION));
            // The RSA AlgorithmIdentifier carries a NULL parameter.
            aid.addElement(AsnNull.INSTANCE);
            RsaPrivateKey rsaPrivKey = new RsaPrivateKey(rsaKey.getModulus(), rsaKey.getPublicExponent(), 
                    rsaKey.getPrivateExponent(), rsaKey.getPrimeP(), rsaKey.getPrimeQ(),
                    rsaKey.getPrimeExponentP(), rsaKey.getPrimeExponentQ(), rsaKey.getCrtCoefficient());
            encKey = rsaPrivKey.getEncoded();
        }
        else {
            // Any key that is not an RsaPrivateKey2 is cast here, so other key types fail with a
            // ClassCastException.
            EcPrivateKey ecKey = (EcPrivateKey) aKey;
            aid.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_10045_2_1));
            // the curve name
            byte[] cName = ecKey.getPublicKey().getCurve().getOid();
            // A named curve OID is required; without one no PrivateKeyInfo is built.
            if (null == cName)
                throw new ParseException("Only named elliptic curves are supported to create a PKCS#8 "
                        + "PrivateKeyInfo.", 0);
            aid.addElement(ObjectIdentifier.fromDer(cName));
            encKey = new OcspNonceValue(ecKey.getPrivateValue()).getEncoded();
        }
        keyInfo.addElement(aid);      
        
        // insert the key
        keyInfo.addElement(new OctetString(encKey));
        return keyInfo;
    }
    
    /**
     * Encrypts a converted KeyInfo structure (EncryptedPrivateKeyInfo).
     * @param aKey
     * @param pw
     * @param salt
     * @param iter
     * @return
     * @throws java.io.IOException
     * @throws java.text.ParseException
     * @throws welroren.secsignersigg.SecSignerCheckException
     */
    public static byte[] encryptKeyInfo(KeyFilter aKey, String pw, byte[] salt, int iter) 
            throws IOException, ParseException, SecSignerCheckException {
        Sequence encrKeyInfo = new Sequence(true);
        // add the algorithm identifier (filled below)
        Sequence aid = new Sequence(true);
        encrKeyInfo.addElement(aid);
        
        // Determine content encryption algorithm:
        aid.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_12_1_3));
        // prepare parameters
        Sequence ae = new Sequence(true);
        ae.addElement(new OctetString(salt));
        ae.addElement(new AsnInteger(BigInteger.valueOf(iter)));
        aid.addElement(ae);

        // Encode password and create keys of the password byte[]...
        byte[] pwBytes = Pkcs12Keystore.passwordToBytes(pw);
        TripleDesCipher cipher = new TripleDesCipher();
        // Must match decryptKeyInfo: id byte 2 for the IV, id byte 1 for the 24-byte key, with the
        // same salt and iteration count.
        byte[] ivData = Pkcs12Keystore.deriveKey(
                pwBytes, (byte) 2, salt, iter, new DigestCalculator(), cipher.getBlockSize());
        byte[] keyData = Pkcs12Keystore.deriveKey(
                pwBytes, (byte) 1, salt, iter, new DigestCalculator(), 24);
        
        // encrypt the data...
        byte[] rawDataKeyInfo;
        rawDataKeyInfo = toKeyInfo(aKey).getEncoded();
        try {
            cipher.initEncrypt(keyData);
        } catch (Exception exc) {
            throw new IOException("PKCS#8 key error: " + exc.getMessage());
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        EncryptingStream eos = new EncryptingStream(baos, cipher, ivData, false, false);
        eos.write(rawDataKeyInfo);
        eos.close();
        // append the EncrPrivKeyInfo to the seq. 
        byte[] encKeyInfo = baos.toByteArray();
        encrKeyInfo.addElement(new OctetString(encKeyInfo));

        // finally return the bytes of the EncrPrivKeyInfo
        return encrKeyInfo.getEncoded();
    }
}
