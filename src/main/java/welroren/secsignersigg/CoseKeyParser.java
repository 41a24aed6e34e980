/*
 * Decodes a CBOR-encoded COSE public key into a map from integer labels to Long or byte[] values,
 * renders such a map as a readable summary, and checks a signature against it. parseCoseKey wraps
 * the bytes in a CborReader and hands it to parseCoseMap, and the resulting map is the input to
 * describePublicKey and verifyWithKey. verifyWithKey chooses a path by key type. OKP keys go
 * straight to the EdDSA helper. EC2 and RSA keys are turned into key objects and passed to
 * verifyCoseSignature, which first hashes the signed input with the digest from getHashFunction.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class with utility functions for parsing a COSE formatted public key and verifying signatures.
 */
public class CoseKeyParser {
    /**
     * Labels -1 and -2 mean curve and x-coordinate for elliptic keys but modulus and exponent for
     * RSA keys, so KEY_CURVE equals KEY_RSA_MODULUS and KEY_X equals KEY_RSA_EXPONENT. Which
     * meaning applies is decided only by the key type read from label 1.
     */
    public static final Long KEY_TYPE = 1L;
    public static final Long KEY_ALGORITHM = 3L;
    public static final Long KEY_CURVE = -1L;
    public static final Long KEY_X = -2L;
    public static final Long KEY_Y = -3L;
    public static final Long KEY_RSA_MODULUS = -1L;
    public static final Long KEY_RSA_EXPONENT = -2L;

    /**
     * Reads one top-level CBOR map from the start of raw; any bytes after that map are never read.
     */
    public static Map<Long, Object> parseCoseKey(byte[] raw) throws IOException {
        ByteArrayInputStream bs = new ByteArrayInputStream(raw);
        CborReader ms = new CborReader(bs);
        return parseCoseMap(ms);
    }

    /**
     * Reads a map header, then for each entry an integer label followed by its value. Unsigned and
     * negative integers (major types 0 and 1) are stored as Long and byte strings (major type 2)
     * as byte[]. Any other value type, such as a text string or nested map, aborts the whole parse
     * with IllegalArgumentException. A repeated label keeps the value read last, and a map of
     * length zero yields an empty map.
     */
    public static Map<Long, Object> parseCoseMap(CborReader ms) throws IOException {
        long cnt = ms.readMapLength();
        Map<Long, Object> map = new HashMap<Long, Object>();

        for(int i = 0; i < cnt; i++) {
            Long key = ms.readLong();
            MajorType type = ms.readMajorType();
            if(type.getValue() == 0 || type.getValue() == 1) {
                map.put(key, ms.readLong());
            }
            else if(type.getValue() == 2) {
                map.put(key, ms.readByteString());
            }
            else {
                throw new IllegalArgumentException("Can't parse public Key because type for value " + key +" is not implemented: " + MajorType.fromValue(type.getValue()));
            }
        }
        return map;
    }

    /**
     * Builds one line: the algorithm name from label 3, then the key type from label 1 with its
     * type-specific fields Base64-encoded. A map without label 1 or 3, or an EC2 or OKP map
     * without label -1, fails with NullPointerException when the Long is unboxed. Example: kty 2,
     * ES256, crv 1 gives "Algorithm: ECDSA w/ SHA-256, Type: Elliptic Curve (EC2), Curve:
     * secp256r1 (NIST P-256), X-Pos: …, Y-Pos: …".
     */
    public static String describePublicKey(Map<Long, Object> map) {
        int kty = ((Long) map.get(KEY_TYPE)).intValue();
        int alg = ((Long) map.get(KEY_ALGORITHM)).intValue();
        String ret = "Algorithm: ";

        if(alg == CoseAlgorithm.ES256.getValue()) {
            ret += "ECDSA w/ SHA-256";
        }
        else if(alg == CoseAlgorithm.ES384.getValue()) {
            ret += "ECDSA w/ SHA-384";
        }
        else if(alg == CoseAlgorithm.ES512.getValue()) {
            ret += "ECDSA w/ SHA-512";
        }
        else if(alg == CoseAlgorithm.PS256.getValue()) {
            ret += "RSASSA-PSS w/ SHA-256";
        }
        else if(alg == CoseAlgorithm.PS384.getValue()) {
            ret += "RSASSA-PSS w/ SHA-384";
        }
        else if(alg == CoseAlgorithm.PS512.getValue()) {
            ret += "RSASSA-PSS w/ SHA-512";
        }
        else if(alg == CoseAlgorithm.RS256.getValue()) {
            ret += "RSASSA-PKCS1-v1_5 w/ SHA-256";
        }
        else if(alg == CoseAlgorithm.RS384.getValue()) {
            ret += "RSASSA-PKCS1-v1_5 w/ SHA-384";
        }
        else if(alg == CoseAlgorithm.RS512.getValue()) {
            ret += "RSASSA-PKCS1-v1_5 w/ SHA-512";
        }
        else if(alg == CoseAlgorithm.RS1.getValue()) {
            ret += "RSASSA-PKCS1-v1_5 w/ SHA-1";
        }
        else if(alg == CoseAlgorithm.EdDSA.getValue()) {
            ret += "EdDSA";
        }
        else {
            // Unrecognized algorithm numbers are printed rather than rejected, so describing a key
            // does not fail on them.
            ret += "Unknown (" + alg +")";
        }
        ret += ", Type: ";
        if(kty == 2) {
            ret += "Elliptic Curve (EC2)";
            int crv = ((Long) map.get(KEY_CURVE)).intValue();
            if(crv == 1) {
                ret += ", Curve: secp256r1 (NIST P-256)";
            }
            else if(crv == 2) {
                ret += ", Curve: secp384r1 (NIST P-384)";
            }
            else if(crv == 3) {
                ret += ", Curve: secp521r1 (NIST P-521)";
            }
            else if(crv == 8) {
                ret += ", Curve: secp256k1";
            }
            else {
                ret += ", Curve: Unknown (" + crv +")";
            }

            byte[] x = (byte[]) map.get(KEY_X);
            byte[] y = (byte[]) map.get(KEY_Y);

            ret += ", X-Pos: " + Base64Codec.encode(x);
            ret += ", Y-Pos: " + Base64Codec.encode(y);
        }
        else if(kty == 1) {
            // OKP keys carry only an x value; label -3 is not read on this path.
            ret += "Elliptic Curve (OKP)";
            int crv = ((Long) map.get(KEY_CURVE)).intValue();
            if(crv == 6) {
                ret += ", Scheme: Ed25519 (Curve25519 w/ SHA-512)";
            }
            else {
                ret += ", Curve: Unknown (" + crv +")";
            }
            byte[] x = (byte[]) map.get(KEY_X);

            ret += ", X-Pos: " + Base64Codec.encode(x);
        }
        else if(kty == 3) {
            // Here the same labels -1 and -2 are read as the modulus and exponent bytes.
            ret += "RSA";
            byte[] n = (byte[]) map.get(KEY_RSA_MODULUS);
            byte[] e = (byte[]) map.get(KEY_RSA_EXPONENT);
            ret += ", Modulus: " + Base64Codec.encode(n);
            ret += ", Exponent: " + Base64Codec.encode(e);
        }
        else {
            ret += "Unknown (" + kty + ")";
        }
        return ret;
    }

    /**
     * Returns a new digest object on each call, so the caller can feed it data on its own. EdDSA
     * is grouped with the SHA-512 family, and RS1 gets a DigestCalculator. Null is rejected up
     * front because switching on a null enum would throw NullPointerException.
     */
    public static HashAlgorithm getHashFunction(CoseAlgorithm alg) {
        if(alg == null) {
            throw new IllegalArgumentException("Can't get hash algorithm because COSE alg is null");
        }
        switch(alg) {
            case ES256:
            case PS256:
            case RS256: return new Sha256Digest();
            case ES384:
            case PS384:
            case RS384: return new Sha384Digest();
            case EdDSA:
            case ES512:
            case PS512:
            case RS512: return new Sha512Digest();
            case RS1:
                return new DigestCalculator();
        }
        throw new IllegalArgumentException("Can't get hash algorithm because COSE alg has the unknown value " + alg);
    }

    /**
     * Hashes signInput with the algorithm's digest and then dispatches. ECDSA algorithms use pub
     * and expect sign to be a DER sequence. PSS and PKCS#1 v1.5 algorithms build an RSA key from
     * the unsigned big-endian bytes n and e. The key arguments a branch does not use may be null,
     * as verifyWithKey passes them. EdDSA reaches the final else and throws, because verifyWithKey
     * sends Ed25519 keys elsewhere. A mismatch is logged in hex and returned as false.
     */
    public static boolean verifyCoseSignature(CoseAlgorithm alg, EcParameters pub, byte[] n, byte[] e, byte[] signInput, byte[] sign) throws ParseException {
        if(alg == null) {
            throw new IllegalArgumentException("Can't verify COSE signature because alg is null");
        }
        HashAlgorithm digest = getHashFunction(alg);
        digest.update(signInput);
        byte[] expectedHash = digest.doFinal();
        boolean res = false;
        if (alg == CoseAlgorithm.ES256 || alg == CoseAlgorithm.ES384 || alg == CoseAlgorithm.ES512) {
            EcdsaVerifier verifier = new EcdsaVerifier(pub.getCurve());
            //signature is a sequence!
            Sequence seq01 = (Sequence) DerParser.parseDer(sign);
            res = verifier.verify(seq01, expectedHash, pub);
        }
        else if(alg == CoseAlgorithm.PS256 || alg == CoseAlgorithm.PS384 ||alg == CoseAlgorithm.PS512 ||
                alg == CoseAlgorithm.RS256 || alg == CoseAlgorithm.RS384 ||alg == CoseAlgorithm.RS512 ||
                alg == CoseAlgorithm.RS1) {
            // Salt length handed to the RSA verifier. For PSS it is the digest length, for example
            // 32 for PS256 since SHA-256 yields 32 bytes; for the PKCS#1 v1.5 variants it stays 0.
            int slen = 0;
            if(alg == CoseAlgorithm.PS256 || alg == CoseAlgorithm.PS384 ||alg == CoseAlgorithm.PS512) {
                slen = digest.getDigestLength();
            }
            RsaPublicKey rpub = new RsaPublicKey(new BigInteger(1,n), new BigInteger(1,e)); //1,n for positive -> in two's complement form
            res = RsaSignatureAlgorithm.verify(sign, expectedHash, slen, digest.getOid(), rpub);
        }
        else {
            throw new IllegalArgumentException("Can't verify COSE signature because alg has the unknown value " + alg);
        }
        if(!res) {
            Logger.logError("Can't verify signature because the sig " +  HexUtil.toHex(sign) + " doesn't match the expected hash " + HexUtil.toHex(expectedHash));
        }
        return res;
    }

    /**
     * Entry point for a parsed key map: it requires labels 1 and 3, resolves the algorithm and
     * branches on the key type. For OKP keys the algorithm label is not consulted and only curve 6
     * is verified. For EC2 keys the curve label selects the curve object and x and y become
     * unsigned BigIntegers. RSA modulus and exponent bytes are passed on unchanged. An unsupported
     * key type or curve throws rather than returning false.
     */
    public static boolean verifyWithKey(Map<Long, Object> pubKey, byte[] signInput, byte[] sign) throws ParseException {
        if(pubKey == null || !pubKey.containsKey(KEY_TYPE) || !pubKey.containsKey(KEY_ALGORITHM)) {
            throw new IllegalArgumentException("Can't parse COSE public key because it's null or missing the kty or alg parameter");
        }

        int kty = ((Long) pubKey.get(KEY_TYPE)).intValue();
        CoseAlgorithm alg = CoseAlgorithm.fromValue(((Long) pubKey.get(KEY_ALGORITHM)).intValue());

        switch(kty) {
            case 1: // OKP
                byte[] pubBytes = (byte[]) pubKey.get(KEY_X);
                int crv = ((Long) pubKey.get(KEY_CURVE)).intValue();
                if(crv == 6) {
                    // Only "Ed25519" is currently supported, see Note from RFC8152:
                    // "Note that while the key parameters for "Ed25519" and "Ed448" are defined in this document and in [RFC8037], respectively,
                    // the algorithm is fully defined in [RFC8032]"
                    return EdDsaSupport.verifyEdDsa(pubBytes, signInput, sign);
                }
                throw new IllegalArgumentException("Can't parse COSE public key because OKP curveType is not supported: " +  crv);
            case 2: // EC2
                // crv reuses the variable declared in the OKP case, since a switch body is a
                // single scope.
                crv = ((Long) pubKey.get(KEY_CURVE)).intValue();
                EcCurve curve;
                switch(crv) {
                    case 1: curve = new P256Curve();
                        break;
                    case 2: curve = new P384Curve();
                        break;
                    case 3: curve = new Secp521r1Curve();
                        break;
                    // Curve 8 is recognized but refused with its own message instead of the
                    // generic unsupported-curve one.
                    case 8: // Secp521k1
                        throw new IllegalArgumentException("Can't parse COSE public key because EC curveType SecP521k1 is not yet supported.");
                    default:
                        throw new IllegalArgumentException("Can't parse COSE public key because EC curveType is not supported: " +  crv);

                }
                byte[] x = (byte[]) pubKey.get(KEY_X);
                byte[] y = (byte[]) pubKey.get(KEY_Y);
                EcParameters pub = new EcParameters(curve, new BigInteger(1, x), new BigInteger(1, y)); //1 for positive -> in two's complement form
                return verifyCoseSignature(alg, pub, null, null, signInput, sign);
            case 3: // RSA
                byte[] modulus = (byte[]) pubKey.get(KEY_RSA_MODULUS);
                byte[] exponent = (byte[]) pubKey.get(KEY_RSA_EXPONENT);
                return verifyCoseSignature(alg, null, modulus, exponent, signInput, sign);
            default:
                throw new IllegalArgumentException("Can't parse COSE public key because kty has the unknown value " + kty);
        }
    }
}
