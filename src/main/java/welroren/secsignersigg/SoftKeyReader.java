package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import welroren.common.GeneralOptions;
import welroren.cryptolib.SoftKey;

/**
 * A software key used like a signature card: the private key and its certificate chain come from
 * a PKCS#12 file or from a PKCS#8 key (PEM or DER, plain or password protected) with the
 * certificates beside it, and are used through the JDK's KeyStore and Signature.
 */
public class SoftKeyReader extends AbstractCard implements SignatureService, SecureReader {

    /**
     * Names the certificate files of a soft key configured in the settings: row 0 is the key's
     * own certificate, the rows after it its chain, up to the first row without a file.
     */
    public interface FileNameProvider {

        /**
         * @return the name of the setting that holds the certificate file of the row
         */
        String getKeyFileName(int row);

        /**
         * @return the certificate file of the row, null after the last one
         */
        String getCertFileName(int row);
    }

    private static final String PKCS8_ENCRYPTION = "PBEWithSHA1AndDESede";

    private PrivateKey privateKey;
    private X509Cert[] chain;
    private String password;
    private Random random;

    protected SoftKeyReader() {
        super(null);
    }

    /**
     * Opens a soft key from its bytes.
     * @param key PKCS#12 or PKCS#8 bytes, with the certificates for a PKCS#8 key
     * @param password the password of the key
     */
    public SoftKeyReader(final SoftKey key, final String password, final Random random) throws SecSignerException {
        this();
        loadKeyData(key.getEncryptedKey(), key.getCertificateChainDER(), password, null, false, null, random);
    }

    /**
     * Opens a soft key from files named in the settings.
     * @param names the certificate files, null if keyFile holds them (PKCS#12)
     * @param keyFile the PKCS#12 or PKCS#8 file
     */
    public SoftKeyReader(final FileNameProvider names, final String keyFile, final String password,
            final GeneralOptions options, final Random random) throws SecSignerException {
        this();
        this.password = password;
        loadFromSettings(names, keyFile, password, options, random);
    }

    /**
     * Reads the key file and the certificate files the provider names.
     * @param keyPassword the password, null to take getPlainPassword()
     */
    protected final void loadFromSettings(final FileNameProvider names, final String keyFile,
            final String keyPassword, final GeneralOptions options, final Random rnd) throws SecSignerException {
        final List<byte[]> certs = new ArrayList<byte[]>();
        for (int row = 0; null != names && null != names.getCertFileName(row); ++row) {
            try {
                certs.add(FileUtil.readFileBytes(names.getCertFileName(row)));
            } catch (Exception e) {
                throw new SecSignerException(600, "Certificate file " + names.getCertFileName(row) + " (setting "
                        + names.getKeyFileName(row) + ") not readable: " + e.getMessage());
            }
        }
        final byte[] keyData;
        try {
            keyData = FileUtil.readFileBytes(keyFile);
        } catch (Exception e) {
            throw new SecSignerException(600, "Key file " + keyFile + " not readable: " + e.getMessage());
        }
        loadKeyData(keyData, certs.isEmpty() ? null : certs.toArray(new byte[0][]),
                null != keyPassword ? keyPassword : getPlainPassword(), null, false, options, rnd);
    }

    /**
     * Opens the key and its certificates.
     * @param keyData PKCS#12, or a PKCS#8 key in PEM or DER
     * @param certData certificates in DER or PEM, for a PKCS#8 key
     * @param keyPassword the password of the key
     * @param alias the key entry of a PKCS#12 file to prefer, else the first one is taken
     * @param encryptedPassword take the password from getPlainPassword() instead
     */
    protected final void loadKeyData(final byte[] keyData, final byte[][] certData, final String keyPassword,
            final String alias, final boolean encryptedPassword, final GeneralOptions options, final Random rnd)
            throws SecSignerException {
        this.random = rnd;
        this.password = encryptedPassword ? getPlainPassword() : keyPassword;
        if (null == keyData) {
            throw new SecSignerException(600, "No soft key data");
        }
        final char[] pw = null == password ? new char[0] : password.toCharArray();
        final List<X509Cert> certs = new ArrayList<X509Cert>();
        try {
            final String pem = new String(keyData, StandardCharsets.ISO_8859_1);
            if (pem.contains("-----BEGIN")) {
                privateKey = readPkcs8(pemBlock(pem, "PRIVATE KEY"), pw);
                addCertificates(certs, keyData);
            } else if (!loadPkcs12(keyData, pw, alias, certs)) {
                privateKey = readPkcs8(keyData, pw);
            }
            if (null != certData) {
                for (byte[] c : certData) {
                    addCertificates(certs, c);
                }
            }
        } catch (SecSignerException e) {
            throw e;
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException(603, "Soft key not readable, wrong password or format: " + e.getMessage());
        }
        if (certs.isEmpty()) {
            throw new SecSignerException(600, "The soft key has no certificate");
        }
        this.chain = certs.toArray(new X509Cert[0]);
    }

    private boolean loadPkcs12(final byte[] data, final char[] pw, final String alias, final List<X509Cert> certs)
            throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(data), pw);
        } catch (java.io.IOException e) {
            // not PKCS#12, or a wrong password
            if (e.getCause() instanceof java.security.UnrecoverableKeyException) {
                throw new SecSignerException(603, "Wrong password of the soft key");
            }
            return false;
        }
        String entry = null;
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            final String name = e.nextElement();
            if (ks.isKeyEntry(name) && (null == entry || name.equalsIgnoreCase(alias))) {
                entry = name;
            }
        }
        if (null != entry) {
            privateKey = (PrivateKey) ks.getKey(entry, pw);
            for (java.security.cert.Certificate c : ks.getCertificateChain(entry)) {
                certs.add(new X509Cert(c.getEncoded()));
            }
            return true;
        }
        throw new SecSignerException(600, "The PKCS#12 file holds no key");
    }

    private static PrivateKey readPkcs8(final byte[] der, final char[] pw) throws Exception {
        if (null == der) {
            throw new SecSignerException(600, "The soft key holds no private key");
        }
        PKCS8EncodedKeySpec spec;
        try {
            final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            final AlgorithmParameters params = info.getAlgParameters();
            String alg = info.getAlgName();
            // PBES2 names its cipher and key derivation in the parameters
            if (null != params && ("1.2.840.113549.1.5.13".equals(alg) || "PBES2".equalsIgnoreCase(alg))) {
                alg = params.toString();
            }
            final Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pw)), params);
            spec = info.getKeySpec(cipher);
        } catch (java.io.IOException notEncrypted) {
            spec = new PKCS8EncodedKeySpec(der);
        }
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (java.security.spec.InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC").generatePrivate(spec);
        }
    }

    /**
     * @return the content of the first PEM block whose label ends with the given text, null if none
     */
    private static byte[] pemBlock(final String pem, final String label) {
        int from = 0;
        while ((from = pem.indexOf("-----BEGIN ", from)) >= 0) {
            final int labelEnd = pem.indexOf("-----", from + 11);
            final String name = pem.substring(from + 11, labelEnd);
            final int end = pem.indexOf("-----END " + name + "-----", labelEnd);
            if (name.endsWith(label) && end > 0) {
                return Base64.getMimeDecoder().decode(pem.substring(labelEnd + 5, end));
            }
            from = labelEnd;
        }
        return null;
    }

    private static void addCertificates(final List<X509Cert> certs, final byte[] data) throws Exception {
        if (!new String(data, StandardCharsets.ISO_8859_1).contains("-----BEGIN") || data.length == 0) {
            // the certificate stored beside a PKCS#12 key is already its first one: each certificate once in the chain
            for (X509Cert cert : certs) {
                if (java.util.Arrays.equals(cert.getEncoded(), data)) {
                    return;
                }
            }
            certs.add(new X509Cert(data));
            return;
        }
        final String pem = new String(data, StandardCharsets.ISO_8859_1);
        if (!pem.contains("-----BEGIN CERTIFICATE-----")) {
            return;
        }
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (java.security.cert.Certificate c : cf.generateCertificates(new ByteArrayInputStream(
                pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----")).getBytes(StandardCharsets.ISO_8859_1)))) {
            certs.add(new X509Cert(c.getEncoded()));
        }
    }

    /**
     * Opens a key with the given certificates and checks that the first certificate belongs to it.
     */
    public static SoftKeyReader importKey(final byte[][] certs, final byte[] key, final String password)
            throws SecSignerException {
        final SoftKeyReader reader = new SoftKeyReader(new SoftKey(key, certs), password, new SecureRandom());
        final byte[] probe = new byte[32];
        new SecureRandom().nextBytes(probe);
        boolean match;
        try {
            final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(reader.getCertificate()));
            final String alg = reader.privateKey instanceof ECKey ? "SHA256withECDSA" : "SHA256withRSA";
            final Signature signer = Signature.getInstance(alg);
            signer.initSign(reader.privateKey);
            signer.update(probe);
            final Signature verifier = Signature.getInstance(alg);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(probe);
            match = verifier.verify(signer.sign());
        } catch (Exception e) {
            Logger.logException(e);
            match = false;
        }
        if (!match) {
            throw new SecSignerException(600, "The certificate does not belong to the key");
        }
        return reader;
    }

    /**
     * @return the plain password of the key; subclasses keep it encrypted
     */
    protected String getPlainPassword() {
        return password;
    }

    protected String getEncryptedPassword() {
        return null == password ? null : PasswordUtil.encryptPassword(password);
    }

    public X509Cert getSignatureCert() {
        return chain[0];
    }

    /**
     * @return the key's certificate followed by its chain
     */
    @Override
    public X509Cert[] listSignatures() {
        return chain.clone();
    }

    /**
     * @return true for an elliptic curve key, which signs the hash itself
     */
    @Override
    public boolean hasEcKey() {
        return privateKey instanceof ECKey;
    }

    /**
     * Signs a hash: an EC key signs the hash with ECDSA, an RSA key the DigestInfo with PKCS#1
     * v1.5, or the hash with PSS.
     * @param hash the hash
     * @param digestInfo the DigestInfo of the hash, null to encode it here
     * @param digest the hash algorithm
     * @param pss RSA-PSS instead of PKCS#1 v1.5
     */
    public byte[] signWithKey(final byte[] hash, final byte[] digestInfo, final HashAlgorithm digest, final boolean pss)
            throws SecSignerException {
        try {
            final Signature signer;
            byte[] input = hash;
            if (privateKey instanceof ECKey) {
                signer = Signature.getInstance("NONEwithECDSA");
            } else if (pss) {
                return signPrehashed(hash, digest);
            } else {
                signer = Signature.getInstance("NONEwithRSA");
                input = null != digestInfo ? digestInfo : RsaPadding.encodeDigestInfo(hash, digest);
            }
            signer.initSign(privateKey, random instanceof SecureRandom ? (SecureRandom) random : new SecureRandom());
            signer.update(input);
            return signer.sign();
        } catch (SecSignerException e) {
            throw e;
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException(614, "Soft key signature failed: " + e.getMessage());
        }
    }

    /**
     * PSS of the JDK hashes its input itself; the given hash is encoded here as EMSA-PSS and
     * raised with the raw RSA operation.
     */
    private byte[] signPrehashed(final byte[] hash, final HashAlgorithm digest) throws Exception {
        final int bits = ((RSAKey) privateKey).getModulus().bitLength();
        final int emLen = (bits - 1 + 7) / 8;
        final java.security.MessageDigest md = java.security.MessageDigest.getInstance(digest.getDigestName());
        final byte[] salt = new byte[hash.length];
        (null == random ? new SecureRandom() : random).nextBytes(salt);
        md.update(new byte[8]);
        md.update(hash);
        final byte[] h = md.digest(salt);
        final byte[] db = new byte[emLen - h.length - 1];
        db[db.length - salt.length - 1] = 1;
        System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);
        final byte[] mask = new byte[db.length];
        for (int counter = 0, pos = 0; pos < mask.length; ++counter) {
            md.update(h);
            md.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
            final byte[] block = md.digest();
            final int n = Math.min(block.length, mask.length - pos);
            System.arraycopy(block, 0, mask, pos, n);
            pos += n;
        }
        for (int i = 0; i < db.length; ++i) {
            db[i] ^= mask[i];
        }
        db[0] &= (byte) (0xff >>> (8 * emLen - (bits - 1)));
        final ByteArrayOutputStream em = new ByteArrayOutputStream();
        em.write(db);
        em.write(h);
        em.write(0xbc);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        return rsa.doFinal(em.toByteArray());
    }

    @Override
    public byte[] signWithAuthenticationKey(final byte[] messageDigest, final byte[] digestInfo, final HashAlgorithm digestAlgorithm,
            final boolean pss, final boolean allowSoftwareKey) throws SecSignerException {
        return signWithKey(messageDigest, digestInfo, digestAlgorithm, pss);
    }

    @Override
    public byte[] computeSignature(final byte[] hash, final byte[] content, final HashAlgorithm digest, final boolean pss,
            final boolean isDigest, final SecretDialog pinCallback) throws SecSignerException {
        return signWithKey(hash, null, digest, pss);
    }

    @Override
    public byte[] signHash(final byte[] hash, final byte[] encoding, final HashAlgorithm digest, final boolean pss,
            final byte[] pin) throws SecSignerException {
        return signWithKey(hash, null, digest, pss);
    }

    @Override
    public byte[] signDocument(final byte[] hash, final byte[] content, final HashAlgorithm digest, final boolean pss,
            final SecretDialog pinCallback) throws SecSignerException {
        return signWithKey(hash, null, digest, pss);
    }

    /**
     * Signs data that is already encoded for the key: a DigestInfo for RSA, a hash for EC.
     */
    @Override
    public byte[] sign(final byte[] data) throws SecSignerException {
        try {
            final Signature signer = Signature.getInstance(privateKey instanceof ECKey ? "NONEwithECDSA" : "NONEwithRSA");
            signer.initSign(privateKey);
            signer.update(data);
            return signer.sign();
        } catch (Exception e) {
            throw new SecSignerException(614, "Soft key signature failed: " + e.getMessage());
        }
    }

    /**
     * Decrypts data that was encrypted with the key's RSA public key and PKCS#1 v1.5 padding, as a
     * TLS client encrypts its pre-master secret for the server.
     */
    public byte[] decrypt(final byte[] encrypted) throws SecSignerException {
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new SecSignerException(614, "Soft key decryption failed: " + e.getMessage());
        }
    }

    /**
     * @return the key and its certificate chain in a PKCS#12 key store, protected by the key's
     *         password (an empty one if the key has none)
     */
    public KeyStoreWithPassword getPkcs12Store() throws SecSignerException {
        final String pw = null == password ? "" : password;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final X509Certificate[] certs = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; ++i) {
                certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
            }
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("key", privateKey, pw.toCharArray(), certs);
            return new KeyStoreWithPassword(ks, pw);
        } catch (Exception e) {
            throw new SecSignerException("Cannot put the soft key into a PKCS#12 key store: " + e.getMessage(), e);
        }
    }

    /**
     * Exports key and certificate protected by a new password.
     * @param pkcs12 one PKCS#12 file; else an encrypted PKCS#8 key and the DER certificate
     */
    public byte[][] exportKey(final String newPassword, final boolean pkcs12) throws Exception {
        final char[] pw = newPassword.toCharArray();
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        if (pkcs12) {
            final X509Certificate[] certs = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; ++i) {
                certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
            }
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("key", privateKey, pw, certs);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, pw);
            return new byte[][] {out.toByteArray()};
        }
        final Cipher cipher = Cipher.getInstance(PKCS8_ENCRYPTION);
        final byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        final Key pbeKey = SecretKeyFactory.getInstance(PKCS8_ENCRYPTION).generateSecret(new PBEKeySpec(pw));
        cipher.init(Cipher.ENCRYPT_MODE, pbeKey, new javax.crypto.spec.PBEParameterSpec(salt, 10000));
        final byte[] encrypted = cipher.doFinal(privateKey.getEncoded());
        return new byte[][] {new EncryptedPrivateKeyInfo(cipher.getParameters(), encrypted).getEncoded(),
                chain[0].getEncoded()};
    }

    @Override
    public byte[] getCertificate() {
        return chain[0].getEncoded();
    }

    /**
     * @return the authentication certificate: a soft key authenticates and decrypts with its one certificate
     */
    @Override
    public byte[] getPublicKey() {
        return getCertificate();
    }

    /**
     * @return the minimum length of the password that a PIN dialog asks for
     */
    @Override
    public int getKeyLength() {
        return 1;
    }

    /**
     * @return the maximum length of the password that a PIN dialog asks for
     */
    @Override
    public int getHashLength() {
        return 64;
    }

    /**
     * A soft key is unlocked when it is opened: any number of signatures without a PIN.
     */
    @Override
    public int getMaxPinAttempts() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getPinMaxRetries() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void changePinInteractive(final SecretDialog pinCallback) {
        // opened with its password already
    }

    @Override
    public void logout() {
        // the key stays open while this object lives
    }

    @Override
    public void setSecret(final byte[] pin) {
        // opened with its password already
    }

    @Override
    public void initialize() {
        // nothing to select
    }

    /**
     * @return true for an RSA key, which signs with RSA-PSS when a request asks for it
     */
    @Override
    public boolean isLocked() {
        return privateKey instanceof RSAKey;
    }

    @Override
    public void setPin(final byte[] oldPin, final byte[] newPin) throws SecSignerException {
        throw new SecSignerException(getMessage(13000063));
    }

    @Override
    public byte[] transmit(final byte[] apdu) throws SecSignerException {
        throw new SecSignerException("A soft key has no chip to send commands to");
    }

    /**
     * @return random bytes of the given length, which a card draws from its chip: a soft key has
     *         none, so they come from a secure random source
     */
    @Override
    public byte[] readFile(final int length) {
        final byte[] bytes = new byte[length];
        (random instanceof SecureRandom ? random : new SecureRandom()).nextBytes(bytes);
        return bytes;
    }

    @Override
    public String getProductName() {
        return "Soft key";
    }

    /**
     * @return true: the key was opened with its password, so it signs with no PIN from the caller
     */
    @Override
    public boolean isCardPresent() {
        return true;
    }

    /**
     * @return the reader description of a soft key: its product name
     */
    @Override
    public String getSerialNumber() {
        return getProductName();
    }

    /**
     * @return the card description of a soft key: its product name
     */
    @Override
    public String getCardVersion() {
        return getProductName();
    }

    /**
     * @return null: a soft key sits in no card reader
     */
    @Override
    public SmartCardReader getCardInfo() {
        return null;
    }
}
