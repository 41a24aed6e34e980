package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serializes a signed JSON Web Signature (JWS).
 */
public class JwsSerializer {

    /**
     * Returns the given JSON header and payload, both given as maps, as a
     * signed JWS serialization (in compact or flattened format).
     *
     * @param header  header to sign
     * @param payload payload to sign
     * @param manualJsonSerialization use the manual JSON serialization of the maps?
     * @param compact use compact or flattened serialization?
     * @param signatureService the signature service to use
     * @param pss     use PSS padding?
     * @return signed JWS serialization
     * @throws ParseException if the signing key uses ECC or signing fails
     */
    public static String serializeSignedJws(
            Map<String, Object> header,
            Map<String, Object> payload,
            boolean manualJsonSerialization,
            boolean compact,
            SignatureService signatureService,
            boolean pss) throws ParseException {
        // digest payload and header
        byte[] headerMap = null;
        // Header and payload must use the same serializer choice, since the signature covers
        // exactly these bytes.
        if(manualJsonSerialization)
        {
            headerMap = Json.toJson(header, true, true).getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            headerMap = Json.toJson(header, true, true).getBytes(StandardCharsets.UTF_8);
        }
        // header compact encoding
        String headerBase64 = Base64Codec.encodeUrlSafe(headerMap);

        byte[] payloadBytes = null;
        if(manualJsonSerialization)
        {
            payloadBytes = Json.toJson(payload, true, true).getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            payloadBytes = Json.toJson(payload, true, true).getBytes(StandardCharsets.UTF_8);
        }
        // payload compact encoding
        String payloadBase64 = Base64Codec.encodeUrlSafe(payloadBytes);

        Sha256Digest md = new Sha256Digest();
        // The signing input is base64url(header) + "." + base64url(payload), as JWS requires.
        md.update((headerBase64 + "." + payloadBase64).getBytes(StandardCharsets.UTF_8));

        byte digestBytes[] = md.doFinal();

        // create signature
        try {
            // A true result is taken to mean an ECC key, which this method refuses before signing.
            if(signatureService.hasEcKey())
            {
                throw new ParseException("JWS signing with ECC key not supported yet.", 0);
            }
        }
        catch (SecSignerException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not determine whether the JWS signing key uses ECC: " + ex.getMessage(), 0);
        }
        byte[] sig;
        try {
            // The digest is wrapped in a DigestInfo for RSA signing; both the raw digest and the
            // wrapped form go to the service.
            byte[] signable = RsaPadding.encodeDigestInfo(digestBytes, md);
            sig = signatureService.signWithAuthenticationKey(digestBytes, signable, md, pss, false);
        }
        catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException("Padding failed in JWS signature: " + ex, 0);
        }
        String signatureBase64 = Base64Codec.encodeUrlSafe(sig);

        // return compact yor flattened serialization
        if (compact)
            return headerBase64 + "." + payloadBase64 + "." + signatureBase64;
        else {
            // Flattened JSON form uses the JWS member names payload, protected and signature.
            Map<String, Object> signedJws = new HashMap<>();
            signedJws.put("payload", payloadBase64);
            signedJws.put("protected", headerBase64);
            signedJws.put("signature", signatureBase64);
            return Json.toJson(signedJws, true, true);
        }
    }

    /**
     * Returns a public RSA key in JWK format as a map.
     * 
     * @param key RSA public key
     * @param use specify the intended use of the public key ("sig" for signatures, "enc" for 
     *            encryption) as a String value.
     * @param kid the "kid" (key id) parameter can be used to match a specific key
     * @param omitMetaData "true" to omit meta data (alg, kid, use) in JWK
     * @return JWK format of the given key
     */
    public static Map<String, Object> toRsaJwk(RsaPublicKey key, String use, String kid, boolean omitMetaData) {
        // TreeMap keeps keys in sorted order, so the JWK serializes deterministically.
        Map<String, Object> jwk = new TreeMap<>();
        if (!omitMetaData) jwk.put("alg", "RS256");
        // BigInteger.toByteArray may add a leading zero byte for a positive value with the top bit
        // set, which is dropped here.
        jwk.put("e", Base64Codec.encodeUrlSafe(stripLeadingZero(key.getPublicExponent().toByteArray())));
        if (!omitMetaData && null != kid) jwk.put("kid", kid);
        jwk.put("kty", "RSA");
        jwk.put("n", Base64Codec.encodeUrlSafe(stripLeadingZero(key.getModulus().toByteArray())));
        if (!omitMetaData && null != use) jwk.put("use", use);
        return jwk;
    }

    private static byte[] stripLeadingZero(byte[] b) {
        if (b.length > 1 && b[0] == 0) return Arrays.copyOfRange(b, 1, b.length);
        return b;
    }
}
