/*
 * Decrypts the key of an encrypted PKCS#8 file by reading the PBES2 parameter sequence, which
 * names a PBKDF2 key derivation and an AES-256 or Triple DES encryption scheme. The constructor
 * checks every algorithm and stores the salt, iteration count, key size and PRF digest, and throws
 * ParseException for anything it cannot handle. deriveCipherParams then uses these fields to run
 * PBKDF2 on a password and returns the IV with a cipher keyed for decryption. The constructor must
 * succeed before deriveCipherParams can be called.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * PBES2 parameters of an encrypted PKCS#8 private key: derives the key with PBKDF2
 * and sets up an AES-256 or Triple DES cipher.
 */
public class Pbes2Decryptor {

    /**
     * Kept whole because its parameters hold the IV that deriveCipherParams reads.
     */
    private AlgorithmIdentifier encryptionScheme;
    private ObjectIdentifier encryptionOid;
    private boolean usesAes;
    private boolean usesTripleDes;
    private int keySize;
    private byte[] salt;
    private int iterationCount;
    private HashAlgorithm prf;

    /** Parse the PBES2 parameters (key derivation function and encryption scheme). */
    public Pbes2Decryptor( Sequence params) throws ParseException {
        // Element 0 is the key derivation AlgorithmIdentifier and element 1 the encryption scheme;
        // an element of another type raises a ClassCastException rather than a ParseException.
        AlgorithmIdentifier keyDerivation =
                new AlgorithmIdentifier( (Sequence) params.getElement( 0));
        this.encryptionScheme =
                new AlgorithmIdentifier( (Sequence) params.getElement( 1));
        this.encryptionOid = this.encryptionScheme.getAlgorithm();
        // key size in bytes:
        if( encryptionOid.equals( ObjectIdentifier.fromDer( ObjectIdentifier.OID_2_16_840_1_101_3_4_1_42))) {
            usesAes = true;
            keySize = 32;
        } else if( this.encryptionOid.equals( ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_2_840_113549_3_7))) {
            usesTripleDes = true;
            keySize = 24;
        } else {
            throw new ParseException(
                    "Encryption scheme " + encryptionOid + " not supported in PBES2 in PKCS#8 decryption.", 0);
        }
        final ObjectIdentifier kdfOid = keyDerivation.getAlgorithm();
        if( ! kdfOid.matchesDer( ObjectIdentifier.OID_1_2_840_113549_1_5_12))
            throw new ParseException(
                    "Cannot decrypt the PKCS#8 file since" +
                    " the PBES2 key derivation function is not PBKDF2 but: " + kdfOid, 0);
        // PBKDF2 parameters are ordered as salt, iteration count, then an optional key length and
        // an optional PRF.
        final Sequence kdfParams = (Sequence) keyDerivation.getParameters();

        // the salt is expected as octet string
        final Asn1Object saltObj = kdfParams.getElement( 0);
        if( ! (saltObj instanceof OctetString))
            throw new ParseException(
                    "Cannot decrypt the PKCS#8 file since" +
                    " the PBKDF2 salt is of type: " + saltObj.getClass().getName(), 0);
        try {
            this.salt = saltObj.getContent();
        } catch( Exception ex) {
            throw new ParseException(
                    "Salt decoding error during PKCS#8 decryption with PBKDF2:" + ex, 0);
        }
        final BigInteger iterations = ((AsnInteger) kdfParams.getElement( 1)).toBigInteger();
        // The count must lie in 1..2^31-1 so that intValue is exact: 2048 has bitLength 12 and
        // passes, while 2^31 has bitLength 32 and is rejected.
        if( iterations.signum() <= 0 || iterations.bitLength() > 31)
            throw new ParseException(
                    "Invalid PBKDF2 iteration count in PKCS#8 decryption: " + iterations, 0);
        this.iterationCount = iterations.intValue();
        // optional key length and PRF follow; HMAC-SHA1 is the default PRF
        ObjectIdentifier prfOid  = ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_2_840_113549_2_7);
        // Optional entries are told apart by type rather than position; if several PRF sequences
        // appear, the last one wins, and unknown types are only logged.
        for( int idx = 2; idx < kdfParams.size(); idx++) {
            final Asn1Object param = kdfParams.getElement( idx);
            if( param instanceof AsnInteger) {
                final BigInteger keyLength = ((AsnInteger) param).toBigInteger();
                // A stated key length must equal the size the scheme fixed, such as 32 for
                // AES-256, so a mismatching length fails here instead of giving a wrong key later.
                if( keyLength.compareTo( BigInteger.valueOf( keySize)) != 0)
                    throw new ParseException(
                            "PBKDF2 key length " + keyLength
                            + " does not match the encryption scheme in PKCS#8 decryption.", 0);
                keySize = keyLength.intValue();
            } else if( param instanceof Sequence) {
                prfOid = new AlgorithmIdentifier( (Sequence) param).getAlgorithm();
            } else {
                Logger.logWarning( "Unknown parameter found in PBKDF2 in PKCS#8 decryption");
            }
        }
        // Only the HMAC-SHA256 and HMAC-SHA1 OIDs are accepted; the SHA1 OID, which is also the
        // default when no PRF is given, selects DigestCalculator.
        if( prfOid.matchesDer( ObjectIdentifier.OID_1_2_840_113549_2_9)) {
            this.prf = new Sha256Digest();
        } else if( prfOid.matchesDer( ObjectIdentifier.OID_1_2_840_113549_2_7)) {
            this.prf = new DigestCalculator();
        } else {
            throw new ParseException(
                    "PRF " + prfOid + " not supported in PKCS#8 decryption.", 0);
        }
    }

    /** Derive the key from the password and return the IV together with the
     * initialized block cipher.
     */
    public Pair<byte[], BlockCipher>
    deriveCipherParams( final String psw) throws ParseException, SecSignerCheckException {
        // PBKDF2 uses an HMAC over the chosen digest and the UTF-8 password bytes to produce
        // exactly keySize bytes: 32 for AES or 24 for Triple DES.
        final byte[] dk = KeyDerivation.pbkdf2( new Hmac( this.prf), 
                psw.getBytes( StandardCharsets.UTF_8), 
                this.salt, this.iterationCount, keySize);

        BlockCipher cc;
        byte[] iv;
        if( this.usesAes) {
            cc          = new CipherKey( dk);
            // encryptionScheme.getParameters() = AES IV
            try {
                iv = this.encryptionScheme.getParameters().getContent();
            } catch( Exception ex) {
                throw new ParseException( "PBES2 AES 256 IV:" + ex, 0);
            }
        } else if( this.usesTripleDes) {
            // Unlike the AES branch, the Triple DES cipher gets the derived key through
            // initDecrypt.
            cc          = new TripleDesCipher();
            ((TripleDesCipher) cc).initDecrypt( dk);
            // encryptionScheme.getParameters() = Triple DES IV
            try {
                iv = this.encryptionScheme.getParameters().getContent();
            } catch( Exception ex) {
                throw new ParseException( "PBES2 Triple DES IV:" + ex, 0);
            }
        } else {
            throw new ParseException(
                    "Encryption scheme " + encryptionOid + " not supported in PBES2 in PKCS#8 decryption.", 0);
        }
        // The caller receives the IV and the cipher separately.
        return new Pair<>( iv, cc);
    }
}
